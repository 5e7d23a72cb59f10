/*
 * Cancel button of the name field: leaves edit mode without saving and puts the stored name back.
 */
package com.branezo.inky_secure.contact;

import android.view.View;

class NameCancelClickListener implements View.OnClickListener {
    final ContactFragment fragment;

    NameCancelClickListener(ContactFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.toggleNameEdit(false);
    }
}
