package com.branezo.inky_secure.msg;

/**
 * Defines the interface to provide click callbacks from the folder menu items.
 */
public interface SelectionListener {

    /**
     * Click event for a folder menu item.
     * @param position the item position
     */
    public void onRowClick(int position);

    /**
     * Click event for the folder menu item icon.
     * @param isHeader True if the item is the header
     * @param position the item position
     */
    public void onIconClick(boolean isHeader, int position);

}
