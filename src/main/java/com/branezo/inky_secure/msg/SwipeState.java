/*
 * Four swipe states: idle, moving left or right, and open.
 */
package com.branezo.inky_secure.msg;

enum SwipeState {
    IDLE,
    MOVING_LEFT,
    MOVING_RIGHT,
    OPEN,
}
