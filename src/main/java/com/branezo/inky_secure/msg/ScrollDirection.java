/*
 * Axis of a gesture; swipe animation listeners reset it to IDLE.
 */
package com.branezo.inky_secure.msg;

enum ScrollDirection {
    IDLE,
    SCROLL_X,
    SCROLL_Y,
}
