/*
 * Handles the contact toolbar menu, where only the delete action is acted on. Delete first checks
 * that the contact still exists. It then deletes at once if ContactListFragment.initialized is
 * set; otherwise it shows a confirmation dialog whose answer returns to
 * ContactFragment.onActivityResult under the fragment's requestCode.
 */
package com.branezo.inky_secure.contact;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.DialogActivity;

import java.util.ArrayList;

class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
    final ContactFragment fragment;

    ToolbarMenuListener(ContactFragment f) {
        fragment = f;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                VCard contact = ContactPool.getContact(fragment.contactId);
                if(contact != null) {
                    // Here initialized acts as the don't-show-again flag, set when the dialog's
                    // checkbox was ticked.
                    if(ContactListFragment.initialized) {
                        ArrayList<Integer> cids = new ArrayList<Integer>(1);
                        cids.add(fragment.contactId);

                        fragment.deleteContacts(cids);
                    } else {
                        DialogActivity.showDialogWithDontShowText(fragment.getActivity(),
                                fragment,
                                fragment.requestCode,
                                fragment.getString(R.string.remove_all_prompt),
                                fragment.getString(R.string.delete_prompt_single, contact.label),
                                null,
                                fragment.getString(R.string.delete_text),
                                fragment.getString(R.string.cancel),
                                true, false,
                                fragment.getString(R.string.dont_show_again));
                    }
                }
                // The delete item counts as handled even when the contact is gone and nothing
                // happens.
                return true;

            default:
                break;
        }

        // Returning false reports every other item as not handled.
        return false;
    }
}
