package com.branezo.inky_secure.msg;

/**
 * Enum which defines the keyboard navigation state.
 */
enum NavState {
    /** Ready state. */
    IDLE,

    /** Moving to the next item (down arrow) required. */
    MOVE_NEXT,

    /** Moving to the previous item (up arrow) required. */
    MOVE_PREV
}
