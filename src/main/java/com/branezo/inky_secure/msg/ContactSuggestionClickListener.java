/*
 * When a contact suggestion is picked, adds the chosen account's text as a tag, then empties the
 * input and puts focus back in it for the next entry.
 */
package com.branezo.inky_secure.msg;

import android.view.View;
import android.widget.AdapterView;

class ContactSuggestionClickListener implements AdapterView.OnItemClickListener {

    final MessageFragment owner;

    ContactSuggestionClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the fragment's token adapter, which must hold SerializableAccount
        // items for this cast to succeed.
        SerializableAccount match = (SerializableAccount) owner.tokenAdapter.getItem(position);
        owner.addTag(match.getAccount().text);
        owner.tokenView.getAutoCompleteTextView().getText().clear();
        owner.tokenView.getAutoCompleteTextView().requestFocusFromTouch();
    }
}
