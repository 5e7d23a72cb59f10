package com.raltaria;

import java.util.ArrayList;

/**
 * One value animation as AnimationHandler steps it: it starts at once or after startDelay, moves
 * one frame per handler message and ends once a frame reaches its duration.
 */
class ValueAnimator2
{
    static final ThreadLocal<ArrayList<ValueAnimator2>> activeAnimations = newList();
    static final ThreadLocal<ArrayList<ValueAnimator2>> pendingAnimations = newList();
    static final ThreadLocal<ArrayList<ValueAnimator2>> delayedAnimations = newList();
    static final ThreadLocal<ArrayList<ValueAnimator2>> readyAnimations = newList();
    static final ThreadLocal<ArrayList<ValueAnimator2>> endingAnimations = newList();

    /**
     * Time between two frame messages, in ms.
     */
    static long frameDelay = 10;

    long startDelay;
    boolean started;
    private long duration = 300;
    private long delayStartTime = -1;
    private long startTime = -1;

    private static ThreadLocal<ArrayList<ValueAnimator2>> newList()
    {
        return new ThreadLocal<ArrayList<ValueAnimator2>>()
        {
            @Override
            protected ArrayList<ValueAnimator2> initialValue()
            {
                return new ArrayList<ValueAnimator2>();
            }
        };
    }

    void startAnimation()
    {
        startTime = -1;
        activeAnimations.get().add(this);
    }

    /**
     * The first call starts the delay; true once startDelay has passed since then.
     */
    boolean shouldStart(long currentTime)
    {
        if (delayStartTime < 0)
            delayStartTime = currentTime;
        return currentTime - delayStartTime >= startDelay;
    }

    /**
     * Returns true when this frame is the last one.
     */
    boolean animateFrame(long currentTime)
    {
        if (startTime < 0)
            startTime = currentTime;
        return currentTime - startTime >= duration;
    }

    void endAnimation()
    {
        activeAnimations.get().remove(this);
        pendingAnimations.get().remove(this);
        delayedAnimations.get().remove(this);
        started = false;
        delayStartTime = -1;
    }
}
