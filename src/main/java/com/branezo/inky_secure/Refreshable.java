/*
 * Declares one no-argument refresh call for implementers to define.
 */
package com.branezo.inky_secure;

public interface Refreshable {
    void refresh();
}
