/*
 * Signals that an attachment copy thread has finished running.
 */
package com.branezo.inky_secure.composer;

public interface CopyCallback {
    void onCopyDone();
}
