/*
 * Opens the phone field of the ContactInfo as a URI in a view intent. When no activity can handle
 * it, the error is logged and a failure dialog is shown.
 */
package com.branezo.inky_secure.msg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

class TrackPackageClickListener implements View.OnClickListener {

    final MessageFragment owner;
    final ContactInfo info;

    TrackPackageClickListener(MessageFragment owner, ContactInfo info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        try {
            // Uri.parse does not throw on malformed text, so the only failure caught here is a
            // missing matching activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.phone));
            owner.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("MessageFragment:TrackPackage:onClick", e.toString());
            AppHelper.showDialogRes(owner.inboxPage, R.string.ttl_failed, R.string.err_browser);
        }
    }
}
