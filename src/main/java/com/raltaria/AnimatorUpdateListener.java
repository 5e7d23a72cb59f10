/*
 * One callback, given a TimedAnimation and two frame times on each update.
 */
package com.raltaria;

public interface AnimatorUpdateListener
{
    void onAnimationUpdate(TimedAnimation animation, long currentFrameTime, long totalFrameTime);
}
