/*
 * Dispatches the app's broadcast actions to the inbox page by testing the intent's action against
 * a chain of known strings; each handled branch returns. A settings change restores the home
 * state. New-mail and connection-status updates pass the nested negations and reach one home
 * adapter refresh at the end. Reply or forward readiness opens the composer, first hiding the
 * compose button if it is shown. Other branches cover message selection, alerts, send-log
 * progress, sending, unsend and delivery results, mailboxes, maps and the token editor. An unknown
 * action does nothing.
 */
package com.branezo.inky_secure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;

import com.branezo.inky_secure.composer.Composer;
import com.branezo.inky_secure.composer.OutgoingMessage;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;
import com.branezo.inky_secure.msg.MessagePool;

import java.util.ArrayList;
import java.util.HashMap;

class InboxBroadcastReceiver extends BroadcastReceiver {
    final InboxPage page;

    InboxBroadcastReceiver(InboxPage page) {
        this.page = page;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.branezo.inky_secure.SETTINGS_CHANGED".equals(action)) {
            this.page.restoreHomeState();
        }
        else {
            // These two negations send new-mail and connection-status actions past every branch
            // below, straight to the adapter refresh after this block.
            if(!"com.branezo.inky_secure.NEW_MAIL_UPDATED".equals(action)) {
                if(!"com.branezo.inky_secure.CONN_STATUS_RCVD".equals(action)) {
                    if("com.branezo.inky_secure.REPLY_FORWARD_RCVD".equals(action)) {
                        // The spinner is hidden first. If the compose button is shown, it is
                        // animated out and this intent goes to the callback; otherwise the
                        // composer starts at once.
                        Intent composeIntent = new Intent(this.page, Composer.class);
                        AppHelper.hideProgressSpinner(this.page);
                        if(InboxPage.composeButtonVisible) {
                            InboxPage.showComposeButton(false, new OpenComposerCallback(this, composeIntent));
                            return;
                        }

                        this.page.startActivity(composeIntent);
                        return;
                    }

                    // Selections are ignored while the page is not resumed. A DraftUUID extra
                    // marks a draft or outbox item, which is shown through the settings draft
                    // path; anything else is shown as a normal message.
                    if(InboxPage.messageSelectedAction.equals(action)) {
                        if(!InboxPage.resumed) {
                            return;
                        }

                        if(intent.hasExtra("DraftUUID")) {
                            this.page.showSettingsDraftMessage(intent.getStringExtra("DraftUUID"), intent.getBooleanExtra("IsOutboxMsg", false));
                            return;
                        }

                        // Missing extras fall back to GUID 0, not a basis, message index 0 and
                        // basis count 1; the conversation list is null when the extra is absent.
                        this.page.showMessage(intent.getIntExtra("GUID", 0), intent.getBooleanExtra("IsBasis", false), intent.getIntExtra("MessageIndex", 0), intent.getIntExtra("BasisCount", 1), intent.getIntegerArrayListExtra("ConversationGuids"), false);
                        return;
                    }

                    if("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                        String approvalId = intent.getStringExtra("ApprovalID");
                        String title = intent.getStringExtra("Title");
                        // The message extra is HTML and is flattened to plain text for the dialog.
                        String message = Html.fromHtml(intent.getStringExtra("Message")).toString();
                        // A style of "critical" gives 1; any other style, or none, gives 0.
                        int critical = !"critical".equals(intent.getStringExtra("Style")) ? 0 : 1;
                        boolean approvalRequired = intent.getBooleanExtra("ApprovalRequired", false);
                        // A yes/no confirm dialog carrying the approval id is shown only when an
                        // id exists and approval is required; otherwise a critical alert or a
                        // plain dialog is shown.
                        if(approvalId == null || !approvalRequired) {
                            if(critical != 0) {
                                AppHelper.showAlert(this.page, "critical", title, message);
                                return;
                            }

                            AppHelper.showDialog(this.page, title, message, -1);
                            return;
                        }

                        AppHelper.showConfirmDialog(this.page, title, message, R.string.button_yes, R.string.button_no, approvalId, new CoreRequestApprovalCallback(this));
                        return;
                    }

                    if("com.branezo.inky_secure.SEND_LOGS_RESULT".equals(action)) {
                        // Complete defaults to true, so a result without that extra hides the
                        // spinner and shows the status as a toast; an incomplete result only
                        // updates the spinner's status text.
                        boolean complete = intent.getBooleanExtra("Complete", true);
                        intent.getBooleanExtra("Success", true);
                        String status = intent.getStringExtra("Status");
                        if(complete) {
                            AppHelper.hideProgressSpinner(this.page);
                            AppHelper.showToast(this.page, status, true);
                            return;
                        }

                        AppHelper.setProgressStatusMessage(this.page, status);
                        return;
                    }

                    if("com.branezo.inky_secure.DRAFT_SENDING_RCVD".equals(action)) {
                        // Progress text for a draft being sent replaces the page title.
                        InboxPage.titleView.setText(intent.getStringExtra("Message"));
                        return;
                    }

                    // Past these two negations, an unsend status reaches the dialog block that
                    // closes this inner branch, and a delivery result reaches the handling after
                    // it.
                    if(!"com.branezo.inky_secure.DRAFT_DELIVERY_RCVD".equals(action)) {
                        if(!"com.branezo.inky_secure.UNSEND_STATUS_RCVD".equals(action)) {
                            if(Constants.newMailboxAction.equals(action)) {
                                // The mailbox id is null when the extra is absent; the mailbox
                                // appears only after the delay that the runnable posts, not at
                                // once.
                                String newMailboxUuid = intent.hasExtra("NewMailboxUUID") ? intent.getStringExtra("NewMailboxUUID") : null;
                                new NewMailboxRunnable(this.page, newMailboxUuid).run();
                                return;
                            }

                            if(Constants.dismissMessageListAction.equals(action)) {
                                this.page.closeMessageList();
                                return;
                            }

                            if(Constants.showMapAction.equals(action)) {
                                this.page.showMapLocation(intent.getIntExtra("GUID", 0), intent.getIntExtra("StreetInfoIndex", -1));
                                return;
                            }

                            if(Constants.tokenEditorAction.equals(action)) {
                                // Opens the token editor on a freshly created mailbox, seeded with
                                // the sent tokens or with null when none were sent.
                                ArrayList<String> initialTokens = intent.hasExtra("InitialTokens") ? intent.getStringArrayListExtra("InitialTokens") : null;
                                this.page.onResults(UserProfile.createMailbox(), false, true, initialTokens);
                                return;
                            }

                            // Any action not matched so far stops here without effect.
                            if(!Constants.goToMailboxAction.equals(action)) {
                                return;
                            }

                            String mailboxUuid = intent.hasExtra("MailboxUUID") ? intent.getStringExtra("MailboxUUID") : null;
                            this.page.showAccountFolder(mailboxUuid);
                            return;
                        }

                        // Unsend status: whatever the outcome, the slider is scheduled if
                        // collapsed and the title and description are shown in a dialog.
                        intent.getBooleanExtra("Successful", false);
                        String title = intent.getStringExtra("Title");
                        String description = intent.getStringExtra("Description");
                        this.page.slider.scheduleIfCollapsed();
                        AppHelper.showDialog(this.page, title, description, -1);
                        return;
                    }

                    // Delivery result. When the slider exists and the warning check passes with
                    // false, a successful send by a signed-in user may lead to the rating prompt.
                    boolean successful = intent.getBooleanExtra("Successful", false);
                    if(this.page.slider != null && (InboxPage.canShowOldInkyWarning(false))) {
                        this.page.slider.scheduleIfCollapsed();
                        if(successful) {
                            int ratingShown = 0;
                            if(UserProfile.signedIn) {
                                SharedPreferences preferences = this.page.getSharedPreferences(Constants.preferencesName, 0);
                                // The stored flag is set before the dialog appears, so the prompt
                                // is shown at most once; clearing signedIn also skips this check
                                // on later sends until it is set again.
                                if((preferences.contains("ComposeRatingShown")) && (preferences.getBoolean("ComposeRatingShown", false))) {
                                    ratingShown = 1;
                                }

                                UserProfile.signedIn = false;
                                if(!TipManager.isTipDismissed(TipType.RATE_US) && ratingShown == 0) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("ComposeRatingShown", true);
                                    editor.apply();
                                    DialogActivity.showOptionsDialog(this.page, null, Constants.rateUsTipRequest, this.page.getString(R.string.rating_title), this.page.getString(R.string.rating_after_compose), this.page.getString(R.string.rating_sub_content), this.page.getString(R.string.rating_rate), this.page.getString(R.string.rating_later), true, false);
                                }
                            }
                        }
                    }

                    // Success always ends in the sent toast, whether or not the rating prompt was
                    // shown.
                    if(successful) {
                        AppHelper.showToastRes(this.page, R.string.message_sent, true);
                        return;
                    }

                    // On failure, if the check passes with true, the message is looked up by UUID
                    // in the pool index, queued for retry, and a retry or cancel dialog shows its
                    // bounce text. An unknown UUID shows nothing.
                    if(InboxPage.canShowOldInkyWarning(true)) {
                        String uuid = intent.getStringExtra("UUID");
                        HashMap<String, OutgoingMessage> index = MessagePool.getIndex(false);
                        if(index.containsKey(uuid)) {
                            OutgoingMessage message = index.get(uuid);
                            MessagePool.enqueueRetry(message);
                            DialogActivity.showOptionsDialog(this.page, null, Constants.pendingReplyRequest, this.page.getString(R.string.delivery_failed_title), message.bounceDescription, message.bounceMessage, this.page.getString(R.string.delivery_failed_retry), this.page.getString(R.string.delivery_failed_cancel), false, false);
                        }

                        return;
                    }

                    return;
                }
            }

            // New mail or connection status update: refresh the home view
            InboxPage.homeFragment.notifyAdapterChanged();
        }
    }
}
