/*
 * Dispatches toolbar menu items for the message shown in the fragment. The message is looked up in
 * the pool first, and if it is gone the click is logged and reported as unhandled. Each handled
 * item returns true, while a null item or an unknown id returns false. Several actions pass the
 * single GUID as a one-item list. Archive and got-it first show a tip dialog when the user profile
 * asks for it; the choice returns to the fragment by request code.
 */
package com.branezo.inky_secure.msg;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.helper.DialogActivity;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

class OptionsMenuListener implements Toolbar.OnMenuItemClickListener {

    final MessageFragment owner;

    OptionsMenuListener(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A null item falls straight through to return false.
        if (item != null) {
            Message instance = MessagePool.getMessage(owner.messageGuid);
            if (instance == null) {
                Log.e("MessageFragment::onOptionsItemSelected", "Invalid guid: " + owner.messageGuid);
                // The lookup runs before the switch, so reply, forward and delete also fail while
                // the message is missing from the pool.
                return false;
            }
            final Activity activity = owner.inboxPage;
            // Built once before the switch and shared by the move, spam, flag and new-message
            // cases.
            ArrayList<Integer> guids = new ArrayList<>(1);
            guids.add(owner.messageGuid);
            switch (item.getItemId()) {
                case R.id.action_reply:
                    // The two flags select reply all and forward: (false, false) replies, (true,
                    // false) replies to all, (false, true) forwards.
                    owner.startReplyOrForward(owner.messageGuid, false, false);
                    return true;
                case R.id.action_reply_all:
                    owner.startReplyOrForward(owner.messageGuid, true, false);
                    return true;
                case R.id.action_forward:
                    owner.startReplyOrForward(owner.messageGuid, false, true);
                    return true;
                case R.id.action_move:
                    // Without an origin there is no account UUID for the folder picker. The item
                    // still counts as handled but nothing opens.
                    if (instance.origin != null) {
                        Intent intent = new Intent(owner.inboxPage, FolderSelectionPage.class);
                        intent.putExtra("AllowEdit", false);
                        intent.putExtra("AccountUUID", instance.origin.accountUuid);
                        intent.putIntegerArrayListExtra("GUIDs", guids);
                        // The picker result returns to the fragment under REQUEST_MOVE.
                        owner.startActivityForResult(intent, MessageFragment.REQUEST_MOVE);
                    }
                    return true;
                case R.id.action_delete:
                    owner.deleteMessage();
                    return true;
                case R.id.action_archive:
                    // When the archive tip should be shown, a confirmation dialog comes first and
                    // the fragment handles the answer. Otherwise the status is toggled at once.
                    if (UserProfile.shouldShowArchiveTip()) {
                        DialogActivity.showOptionsDialog(activity, owner, MessageFragment.REQUEST_REPLY_CONFIRM, owner.getString(R.string.str_archive_confirm_title), owner.getString(R.string.txt_archive), "", owner.getString(R.string.btn_forward2), owner.getString(R.string.btn_cancel), true, false);
                    } else
                        owner.toggleMessageStatus();
                    return true;
                case R.id.action_spam:
                    Intent spam = new Intent(owner.inboxPage, InkyInterfaceService.class);
                    spam.putExtra("CoreRequestType", ServiceRequest.MARK_MESSAGES_AS_SPAM);
                    spam.putIntegerArrayListExtra("GUIDs", guids);
                    // After the service request is started, the listener is told about this GUID
                    // through onItemSelected.
                    activity.startService(spam);
                    owner.actionListener.onItemSelected(owner.messageGuid);
                    return true;
                case R.id.action_flag:
                    // The pool call receives the activity, the fragment and a request code. The
                    // listener is then told that the GUID was deleted, without waiting for any
                    // answer.
                    MessagePool.markAsSpam(activity, owner, MessageFragment.REQUEST_FLAG_CONFIRM, guids);
                    owner.actionListener.onItemsDeleted(guids);
                    return true;
                case R.id.action_newmsg:
                    // Sets the "seen" flag to false on this message.
                    MessagePool.updateFlag(guids, "seen", false);
                    return true;
                case R.id.action_got_it:
                    // This uses the same tip-first pattern as archive. Without the tip, an
                    // analytics event is logged and a fixed reply text is sent as a quick reply.
                    if (UserProfile.shouldShowGotItTip())
                        DialogActivity.showOptionsDialog(activity, owner, Constants.REQUEST_GOT_IT, owner.getString(R.string.ttl_got_it), owner.getString(R.string.txt_gotit), "", owner.getString(R.string.btn_forward2), owner.getString(R.string.btn_cancel), true, false);
                    else {
                        FlurryAgent.logEvent("Got_It_Message");
                        owner.sendQuickReply(owner.messageGuid, owner.getString(R.string.txt_gotit_send));
                    }
                    return true;
                case R.id.action_quick_reply:
                    Intent intent = new Intent(activity, QuickReplyPage.class);
                    intent.putExtra("GUID", owner.messageGuid);
                    // The quick reply page reports back under REQUEST_QUICK_REPLY.
                    owner.startActivityForResult(intent, MessageFragment.REQUEST_QUICK_REPLY);
                    return true;
            }
        }
        return false;
    }
}
