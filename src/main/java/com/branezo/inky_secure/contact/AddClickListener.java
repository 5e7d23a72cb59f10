/*
 * Handles taps on the add-email and add-phone buttons of a contact screen. It looks up the shown
 * contact, adds a blank entry of type OTHER, and asks the fragment to show a row bound to that new
 * entry.
 */
package com.branezo.inky_secure.contact;

import android.util.Log;
import android.view.View;

import com.branezo.inky_secure.R;

class AddClickListener implements View.OnClickListener {
    final ContactFragment fragment;

    AddClickListener(ContactFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View view) {
        VCard contact = ContactPool.getContact(fragment.contactId);

        // If no contact exists for the ID, the tap is only logged and nothing is added.
        if(contact == null)
            Log.e("ContactFragment::addClickListener",
                    "Invalid contact for CID: " + fragment.contactId);

        else
            switch(view.getId()) {
                case R.id.add_email_button:
                    VCardUrl url = contact.addUrl(AddressType.OTHER, "");
                    fragment.addEmailFragment(url);
                    break;
                case R.id.add_phone_button:
                    VCardPhone phone = contact.addPhone(PhoneType.OTHER, "");
                    fragment.addPhoneFragment(phone);
                    break;
            }
    }
}
