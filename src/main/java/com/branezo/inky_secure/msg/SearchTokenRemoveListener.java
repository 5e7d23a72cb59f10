/*
 * Reacts to the outcome of removing a search token: on success it drops the token from the token
 * view and from the owner's token list, shows the empty label once none remain and saves the
 * tokens. On failure it toggles the token view's label formatting, and when done it toggles the
 * search keyboard.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

import com.branezo.inky_secure.helper.ProgressListener;

class SearchTokenRemoveListener implements ProgressListener {
    final MessageListFragment owner;

    SearchTokenRemoveListener(MessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDone() {
        owner.toggleSearchKeyboard();
    }

    @Override
    public void onSuccess(String objectId) {
        // A null id changes nothing and saves nothing.
        if (objectId != null) {
            owner.tokenScrollView.removeToken(objectId);

            // Delete the search item matching the ID
            for (SerializableAccount serializableAccount : owner.tokenItems) {
                if (objectId.equals(serializableAccount.getAccount().text)) {
                    owner.tokenItems.remove(serializableAccount);
                    // Only the first matching item is removed, and the loop stops at once rather
                    // than going on over the list it just changed.
                    break;
                }
            }
            if (owner.tokenItems.size() == 0) {
                owner.emptyLabel.setVisibility(View.VISIBLE);
            }
            owner.saveSearchTokens();
        }
    }

    // Handle the failure
    @Override
    public void onFailure(String message) {
        owner.tokenScrollView.toggleLabelFormatting();
    }
}
