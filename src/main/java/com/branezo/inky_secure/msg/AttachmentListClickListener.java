/*
 * Collects the warning text for every category in the message's suspicious info and shows it in
 * one dialog under the warnings title.
 */
package com.branezo.inky_secure.msg;

import android.view.View;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

class AttachmentListClickListener implements View.OnClickListener {

    final MessageFragment owner;
    final Message message;

    AttachmentListClickListener(MessageFragment owner, Message message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void onClick(View view) {
        String warnings = "";
        // Entries are joined with a newline and none follows the last, so three categories give
        // two newlines. With no categories the dialog body is empty.
        for (int i = 0; i < message.suspiciousInfo.categories.size(); i += 1) {
            Category c = message.suspiciousInfo.categories.get(i);
            warnings += owner.getWarningText(c.name, c.items);
            if (i < message.suspiciousInfo.categories.size() - 1)
                warnings += "\n";
        }
        AppHelper.showDialogTitleRes(owner.inboxPage, R.string.ttl_warnings, warnings);
    }
}
