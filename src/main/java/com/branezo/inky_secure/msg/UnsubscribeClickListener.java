/*
 * Opens the unsubscribe link of the shown message with a view intent. The link is the subject
 * field of the message's unsubscribe info, parsed as a URI. Nothing happens when the message is
 * gone from the pool or has no unsubscribe info.
 */
package com.branezo.inky_secure.msg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

class UnsubscribeClickListener implements View.OnClickListener {

    final MessageFragment owner;

    UnsubscribeClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Message instance = MessagePool.getMessage(owner.messageGuid);
        if (instance != null && instance.unsubscribeInfo != null) {
            try {
                // Uri.parse accepts any string, so a bad link fails only as a missing handler.
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(instance.unsubscribeInfo.subject));
                owner.startActivity(browser);
            } catch (ActivityNotFoundException e) {
                Log.e("updateUnsubscribeCard:onViaWebClicked", e.toString());
                AppHelper.showDialogRes(owner.inboxPage, R.string.ttl_failed, R.string.err_browser);
            }
        }
    }
}
