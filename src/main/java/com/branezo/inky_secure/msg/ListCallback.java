package com.branezo.inky_secure.msg;

import java.util.ArrayList;

/**
 * Defines the interface to request a list of items through a callback function.
 */
public interface ListCallback {

    /**
     * Interface function to show the result of the requested list.
     *
     * @param from the position within the list to start
     * @param until the position within the list to end
     * @param total the total number of items in the list
     * @param list the list of requested indexes
     */
    public void onResults(int from, int until, int total, ArrayList<Integer> list);

}
