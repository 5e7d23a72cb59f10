package com.raltaria;

/**
 * The animation that AnimatorUpdateListener is called for on each frame.
 */
public class TimedAnimation
{
}
