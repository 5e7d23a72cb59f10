/*
 * Picks the margin AutoSlideView animates: UP the bottom, DOWN the top, LEFT the right, RIGHT the
 * left.
 */
package com.branezo.inky_secure.helper;

public enum SlideDirection {
    UP, DOWN, LEFT, RIGHT
}
