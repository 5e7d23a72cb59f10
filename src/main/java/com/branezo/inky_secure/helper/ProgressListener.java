/*
 * Callback contract reporting completion, success with result text, or failure with a reason.
 */
package com.branezo.inky_secure.helper;

public interface ProgressListener {
    public void onDone();
    public void onSuccess(String results);
    public void onFailure(String reason);
}
