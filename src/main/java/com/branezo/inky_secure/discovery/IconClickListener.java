package com.branezo.inky_secure.discovery;

////////////////////////////////////////////////////////////////////////

// An interface that receives a message when an icon has been clicked in the list view
public interface IconClickListener {

    /**
     * resId is the clicked entry's value and resName is its key.
     */
    void onIconClicked(int resId, String resName);
}
