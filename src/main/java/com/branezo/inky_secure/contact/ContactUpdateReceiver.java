/*
 * Routes local broadcasts to the contact fragment. A contact-info update refreshes the fields and
 * rows, then either requests the sender profile or, when no request was needed, redraws the
 * avatar. A received sender profile only redraws the avatar.
 */
package com.branezo.inky_secure.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ContactUpdateReceiver extends BroadcastReceiver {
    final ContactFragment fragment;

    ContactUpdateReceiver(ContactFragment f) {
        fragment = f;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if("com.branezo.inky_secure.CONTACT_INFO_UPDATED".equals(intent.getAction())) {
            Log.d("ContactFragment::_receiver", "Info Update intent rcvd");
            fragment.updateFromContacts();
            if(!fragment.requestAvatar())
                fragment.updateAvatar();
        } else if("com.branezo.inky_secure.SENDER_PROFILE_RDVD".equals(intent.getAction()))
            fragment.updateAvatar();
    }
}
