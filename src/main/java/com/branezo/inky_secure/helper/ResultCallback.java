/*
 * Callback that receives a result string, a raw string and two boolean flags.
 */
package com.branezo.inky_secure.helper;

public interface ResultCallback {
    void onResult(String result, String rawResult, boolean add, boolean copy);
}
