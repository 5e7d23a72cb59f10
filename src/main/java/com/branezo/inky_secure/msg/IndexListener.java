package com.branezo.inky_secure.msg;

/**
 * Defines the interface to provide callbacks for index selection.
 */
public interface IndexListener {

    /**
     * Index selected event for an item.
     * @param position the item position
     */
    public void onIndexSelected(int position);

}
