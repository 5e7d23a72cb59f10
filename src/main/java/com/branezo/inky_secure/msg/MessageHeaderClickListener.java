/*
 * Opens the full-header screen for the shown message by copying its sender, date, account, folder,
 * subject, reply-to and recipients into intent extras. The avatar bitmap goes through a static
 * setter on the target class instead of an extra. Unknown values get the not-ready string. If the
 * message is no longer pooled, the error is logged and nothing opens.
 */
package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.AppHelper;

class MessageHeaderClickListener implements View.OnClickListener {

    final MessageFragment owner;

    MessageHeaderClickListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(owner.inboxPage, MsgFullHeader.class);
        Message instance = MessagePool.getMessage(owner.messageGuid);
        if (instance != null) {
            MsgFullHeader.setAvatarBitmap(owner.avatarBitmap);
            intent.putExtra("AvatarResId", owner.avatarResId);
            intent.putExtra("FullName", instance.senderName);
            intent.putExtra("GUID", owner.messageGuid);
            // headerText is reused for several extras in turn. The sender address set here also
            // serves as the reply-to fallback further down.
            String headerText = "";
            if (instance.fromAddresses.size() > 0)
                headerText = instance.fromAddresses.get(0).address;
            else
                headerText = owner.getString(R.string.err_not_ready);
            intent.putExtra("FromEmail", headerText);
            intent.putExtra("LongDate", instance.formattedDate);
            FolderManager match = UserProfile.getAccounts().get(instance.origin.accountUuid);
            // The account label is looked up by the message's account UUID; an unknown account
            // shows the not-ready string.
            String account = match != null ? match.label : owner.getString(R.string.err_not_ready);
            intent.putExtra("AccountName", account);
            intent.putExtra("Folder", instance.origin.folder);
            intent.putExtra("Subject", instance.subject);
            // Without a Reply-To address the sender address is shown
            if (instance.replyToAddresses != null && instance.replyToAddresses.size() > 0)
                headerText = instance.replyToAddresses.get(0).address;
            // The emptiness check also covers a sender or reply-to address that is itself an empty
            // string.
            intent.putExtra("ReplyTo", headerText.isEmpty() ? owner.getString(R.string.err_not_ready) : headerText);
            headerText = "";
            // Each formatted recipient is joined with ", ": two recipients give "A, B". With no
            // recipients ToRecips is still put, as an empty string.
            for (Message.AddressInfo info : instance.toAddresses) {
                if (!headerText.isEmpty())
                    headerText += ", ";
                headerText += AppHelper.formatAddress(info);
            }
            intent.putExtra("ToRecips", headerText);
            headerText = "";
            for (Message.AddressInfo info : instance.ccAddresses) {
                if (!headerText.isEmpty())
                    headerText += ", ";
                headerText += AppHelper.formatAddress(info);
            }
            // Unlike ToRecips, the CC extra is left out entirely when there are no CC addresses.
            if (!headerText.isEmpty())
                intent.putExtra("CCRecips", headerText);
            owner.startActivity(intent);
        } else
            Log.e("MessageHeaderClick", "NULL Message for guid " + owner.messageGuid);
    }
}
