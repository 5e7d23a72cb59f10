/*
 * Toggle button of the address block: enters edit mode, or leaves it and saves the address to the
 * contact.
 */
package com.branezo.inky_secure.contact;

import android.view.View;

class DetailsSaveClickListener implements View.OnClickListener {
    final ContactFragment fragment;

    DetailsSaveClickListener(ContactFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.toggleDetailsEdit(true);
    }
}
