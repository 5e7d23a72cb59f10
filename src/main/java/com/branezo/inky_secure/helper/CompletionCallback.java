/*
 * Single-method callback interface whose method takes no arguments and returns nothing.
 */
package com.branezo.inky_secure.helper;

public interface CompletionCallback {
    void onComplete();
}
