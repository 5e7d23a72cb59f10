/*
 * Enumerates four attachment states, from queued for sending to ready to view.
 */
package com.branezo.inky_secure.msg;

public enum  AttachmentState {
    QUEUE_FOR_SEND,
    READY_TO_GET,
    DOWNLOADING,
    READY_TO_VIEW
}
