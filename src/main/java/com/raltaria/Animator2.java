/*
 * Base for animators: subclasses supply duration, start delay, interpolation and running state,
 * while this class keeps the listener list and copying. The start, cancel, end, pause, resume and
 * setTarget methods do nothing unless a subclass overrides them.
 */
package com.raltaria;

import android.view.animation.Interpolator;

import java.util.ArrayList;

public abstract class Animator2 implements Cloneable
{
    /**
     * Null whenever empty, since removeListener and removeAllListeners set it back to null, so
     * getListeners can return null.
     */
    ArrayList<AnimatorListener> listeners = null;

    public abstract long getDuration();

    public abstract Animator2 setDuration(long duration);

    public abstract long getStartDelay();

    public abstract void setStartDelay(long startDelay);

    public abstract void setInterpolator(Interpolator value);

    public void start() {}

    public void cancel() {}

    public void end() {}

    public void pause() {}

    public void resume() {}

    public abstract boolean isRunning();

    /**
     * Started means running here unless a subclass says otherwise.
     */
    public boolean isStarted()
    {
        return isRunning();
    }

    public void addListener(AnimatorListener listener)
    {
        if (listeners == null)
            listeners = new ArrayList<AnimatorListener>();
        listeners.add(listener);
    }

    public void removeListener(AnimatorListener listener)
    {
        if (listeners == null)
            return;
        listeners.remove(listener);
        if (listeners.size() == 0)
            listeners = null;
    }

    public ArrayList<AnimatorListener> getListeners()
    {
        return listeners;
    }

    public void removeAllListeners()
    {
        if (listeners != null)
        {
            listeners.clear();
            listeners = null;
        }
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    /**
     * The copy gets its own list holding the same listener objects, so adding or removing
     * listeners on one leaves the other's list alone.
     */
    public Animator2 copy()
    {
        try {
            Animator2 anim = (Animator2) super.clone();
            if (listeners != null) {
                ArrayList<AnimatorListener> oldListeners = listeners;
                anim.listeners = new ArrayList<AnimatorListener>();
                int numListeners = oldListeners.size();
                for (int i = 0; i < numListeners; ++i) {
                    anim.listeners.add(oldListeners.get(i));
                }
            }
            return anim;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, as this class implements Cloneable.
            throw new AssertionError();
        }
    }

    public void setTarget(Object target)
    {
    }
}
