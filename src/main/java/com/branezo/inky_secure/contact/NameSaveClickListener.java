/*
 * Name toggle icon: starts name editing, or ends it and saves the text as the contact's name and
 * label.
 */
package com.branezo.inky_secure.contact;

import android.view.View;

class NameSaveClickListener implements View.OnClickListener {
    final ContactFragment fragment;

    NameSaveClickListener(ContactFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.toggleNameEdit(true);
    }
}
