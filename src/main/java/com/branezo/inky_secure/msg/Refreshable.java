package com.branezo.inky_secure.msg;

/**
 * Defines the interface to request a refresh of the data.
 */
public interface Refreshable {

    /**
     * Callback function to request data.
     */
    public void refresh();

}
