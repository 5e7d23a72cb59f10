/*
 * Declares callbacks a message list reports to its owner: swipes, reveals, dismissals, folder
 * picks, deletions, position moves and selections, keyed by list position or message uid string.
 */
package com.branezo.inky_secure.msg;

import java.util.ArrayList;

public interface MessageActionListener {

    public void onItemSwiped(int position);

    public void onItemRevealed(int position);

    public void onItemDismissed(int position);

    public void onFolderSelected(String msg_uid);

    public void onItemsDeleted(ArrayList<Integer> positions);

    public void onPositionsChanged(int oldPosition, int currentPosition);

    public void onSelectionConfirmed(ArrayList<Integer> positions, boolean on);

    public void onItemSelected(int position);

}
