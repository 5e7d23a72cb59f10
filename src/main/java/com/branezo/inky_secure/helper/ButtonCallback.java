/*
 * Receives the button choice of a confirm dialog together with the caller's tag.
 */
package com.branezo.inky_secure.helper;

public interface ButtonCallback {
    void onResult(String tag, boolean posButton); }
