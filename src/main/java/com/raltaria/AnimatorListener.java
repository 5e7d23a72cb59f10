package com.raltaria;

/**
 * Listener that an Animator2 keeps in its listener list.
 */
public interface AnimatorListener
{
}
