/*
 * Cancel button of the address block: leaves edit mode without saving and refills the fields from
 * the contact.
 */
package com.branezo.inky_secure.contact;

import android.view.View;

class DetailsCancelClickListener implements View.OnClickListener {
    final ContactFragment fragment;

    DetailsCancelClickListener(ContactFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.toggleDetailsEdit(false);
    }
}
