/*
 * Callbacks from the folder list: selection toggles and plain row clicks.
 */
package com.branezo.inky_secure.msg;

public interface MessageSelectionListener {
    void onSelectionToggled(boolean isAdd, int position);

    void onItemClicked(int position);
}
