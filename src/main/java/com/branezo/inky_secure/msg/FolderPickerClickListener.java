/*
 * Toggles a drop-down folder picker: a click while it is showing closes it, otherwise it builds a
 * grouped folder list from the unified folders and every account, shows it under the anchor view
 * and wires its callbacks. Picking a folder replaces the owner's search tokens with that folder's
 * key, so the message list switches to it.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.mailbox.FolderItem;
import com.branezo.inky_secure.mailbox.FolderListAdapter;

class FolderPickerClickListener implements View.OnClickListener {
    final MessageListFragment owner;
    final PopupWindow popupWindow;
    final ExpandableListView listView;
    final View anchorView;


    FolderPickerClickListener(MessageListFragment owner, PopupWindow p, ExpandableListView l, View a) {
        this.owner = owner;
        this.popupWindow = p;
        this.listView = l;
        this.anchorView = a;
    }

    public void onClick(View view) {

        // A second click on the same control closes the picker without rebuilding anything.
        if (this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
        else {
            // Set up the group adapter
            FolderListAdapter groupAdapter =  new FolderListAdapter(owner.inboxPage);

            // The unified group is built first, so it is group 0; it is the group expanded once
            // the popup appears.
            groupAdapter.addGroup("UNIFIED FOLDERS");
            FolderItem unifiedItem = groupAdapter.addItem(0);
            unifiedItem.label =  "Unified Inbox";
            unifiedItem.key = "unified:inbox";

            unifiedItem =  groupAdapter.addItem(0);
            unifiedItem.label = "Unified Sent";
            unifiedItem.key = "unified:sent";

            unifiedItem =  groupAdapter.addItem(0);
            unifiedItem.label = "Unified Trash";
            unifiedItem.key = "unified:trash";

            unifiedItem =  groupAdapter.addItem(0);
            unifiedItem.label = "Unified Archive";
            unifiedItem.key = "unified:archive";

            unifiedItem =  groupAdapter.addItem(0);
            unifiedItem.label = "Unified Junk";
            unifiedItem.key = "unified:junk";



            // The visible folders below are added with the group argument 1, which is the position
            // right after the unified group.
            groupAdapter.addGroup("INBOXES");

            for (FolderManager fm: UserProfile.getAccounts().values()) {

                // Each account gets its own group, titled with its upper-cased label; the returned
                // group value is used to file that account's folders.
                int folderGrandParent = groupAdapter.addGroup(fm.label.toUpperCase());

                for (com.branezo.inky_secure.FolderItem folderItem : fm.folders.values())  {

                    if (folderItem.visible) {
                        // Visible folders are also listed in the INBOXES group
                        FolderItem ii = groupAdapter.addItem(1);
                        // The INBOXES entry shows the account label, not the folder name, while
                        // its key still names the folder.
                        ii.label = fm.label;
                        // Counts come from the account, so every folder of one account shows the
                        // same message count and, as unread count, its sortOrder.
                        ii.messageCount = fm.totalCount;
                        ii.unreadCount = fm.sortOrder;
                        ii.key = "in:" + fm.label + ":" + folderItem.name;
                    }
                    // Every folder, visible or not, is listed under its account's group.
                    FolderItem ii = groupAdapter.addItem(folderGrandParent);
                    ii.label = folderItem.name;
                    ii.messageCount = fm.totalCount;
                    ii.unreadCount = fm.sortOrder;
                    ii.key = "in:" +  fm.label + ":" + folderItem.name;
                }
            }

            // Set up the popup window
            listView.setAdapter(groupAdapter);
            // The popup is shown before the group is expanded.
            this.popupWindow.showAsDropDown(anchorView);
            listView.expandGroup(0);
            owner.tokenLimit = 0;

            // Each opening installs fresh listeners, replacing those from the previous opening.
            listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                int previousGroup = -1;

                @Override
                public void onGroupExpand(int groupPosition) {
                    previousGroup = groupPosition;
                }
            });

            // Shows only the adapter items. Groups are just for separation
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                // This callback reads from the adapter built in this opening, so it always matches
                // the list on screen.
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    FolderItem item = (FolderItem) groupAdapter.getChild(groupPosition, childPosition);

                    popupWindow.dismiss();
                    // The item key becomes the list's only token, e.g. "unified:inbox" or
                    // "in:Work:Sent", so the list shows that folder's mail.
                    owner.tokenItems.clear();
                    owner.tokenScrollView.clearTokens();
                    owner.addSearchToken(item.key);
                    // Returning true marks the child click as handled.
                    return true;
                }
            });
        }
    }
}
