/*
 * Activity for writing a new message, a reply, a forward or an edited draft, which it hands to a
 * background service to send or to save. Recipients sit in three token fields, and the body sits
 * in a web-view editor whose HTML comes back asynchronously through encryptionResultCallback. That
 * callback decides whether to send, to save, or to ask about discarding. The flags sendInProgress,
 * saveAsDraft, savingDraft and keepOpenAfterSave pick the callback's branch and decide whether the
 * activity finishes. Local broadcasts registered in onResume feed sender, contact and invite
 * suggestions back into the screen, and the snapshot taken by saveDraftState tells whether leaving
 * needs a confirmation.
 */
package com.branezo.inky_secure.composer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxFragmentManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.LoadingPage;
import com.branezo.inky_secure.PageType;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.AliasAddressInfo;
import com.branezo.inky_secure.DraftAddressInfo;
import com.branezo.inky_secure.InviteAddressInfo;
import com.branezo.inky_secure.core.InkyCoreService;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.AutoSlideView;
import com.branezo.inky_secure.helper.ButtonCallback;
import com.branezo.inky_secure.helper.ProgressListener;
import com.branezo.inky_secure.helper.ResultCallback;
import com.branezo.inky_secure.helper.SlideDirection;
import com.branezo.inky_secure.helper.StatusListener;
import com.branezo.inky_secure.helper.TokenScrollView;
import com.branezo.inky_secure.helper.WebViewEditor;
import com.branezo.inky_secure.msg.Attachment;
import com.branezo.inky_secure.msg.Message;
import com.branezo.inky_secure.msg.MessageFragment;
import com.branezo.inky_secure.msg.MessagePool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Most fields are package-visible so the anonymous listeners below can read and write them. The
 * view fields are assigned only after onCreate passes its readiness check, so code reached
 * earlier, such as restoreState, relies on the null guards in the update methods.
 */
public class Composer extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult and told apart again in onActivityResult: one
     * for the attachment list, one for the draft options page.
     */
    private static final int REQUEST_ATTACHMENT = 0;
    private static final int REQUEST_DRAFT_OPTIONS = 1;
    /**
     * Set by the encryption banner's dismiss button and kept across recreation; while true,
     * updateEncryptBanner keeps the banner hidden.
     */
    boolean ignoreEncryptSuggestion;
    /**
     * Set by confirmDiscard and cleared when the draft options page is cancelled. While true,
     * encryptionResultCallback compares the body instead of sending, and onSaveInstanceState skips
     * its background draft save.
     */
    boolean sendInProgress;
    /**
     * True only during the background save started by onSaveInstanceState. It keeps
     * encryptionResultCallback on the send path, and closeComposer clears it instead of finishing.
     */
    boolean savingDraft;
    private ViewGroup accountRowContainer;
    AutoSlideView slideAnimator;
    TextView fromAccountLabel;
    TokenScrollView toTokens;
    TokenScrollView ccTokens;
    TokenScrollView bccTokens;
    EditText subjectField;
    WebViewEditor bodyEditor;
    TextView ccBccToggle;
    private ImageView attachmentIcon;
    ImageView encryptIcon;
    /**
     * When true, the next dispatchSend issues a save-draft request instead of a send; dispatchSend
     * resets it after every dispatch.
     */
    boolean saveAsDraft;
    private LinearLayout editorContainer;
    private CoordinatorLayout snackbarParent;
    private TextView senderSuggestionName;
    private LinearLayout suggestionContainer;
    LinearLayout inviteSuggestionContainer;
    LinearLayout addSuggestionContainer;
    LinearLayout senderSuggestionContainer;
    private RelativeLayout encryptBanner;
    private RelativeLayout signBanner;
    private ImageView encryptToggleIcon;
    private View senderSuggestionView;
    /**
     * Address, alias or primary label, shown in the current sender suggestion. The suggestion's
     * tap handler uses it to find the matching row, and dismissing the suggestion adds it to
     * dismissedSuggestions.
     */
    String lastSuggestedAddress;
    private View replySuggestionView;
    /**
     * Becomes true once saveDraftState has captured the previous* fields that confirmDiscard
     * compares against.
     */
    private boolean draftSnapshotSaved;
    boolean isDraftLoaded;
    /**
     * Copied from the loaded message's isHtml flag; a return from the delivery receipt request
     * shows the enqueued snackbar only when it is set.
     */
    private boolean pendingDeliveryReceipt;
    private MessageType messageType;
    OutgoingMessage outgoingMessage;
    private ImageView activeAccountIcon;
    Handler mainHandler;
    private String signatureDivId;
    /**
     * Set only by onSaveInstanceState, so the dispatch from the background save does not finish
     * the activity.
     */
    private boolean keepOpenAfterSave;
    Handler uiHandler;
    private boolean bodyRestored;
    /**
     * Guards startSend against a second tap while a send is in flight; sendMessage, closeComposer
     * and the ten second timeout all clear it.
     */
    boolean sendPending;
    private Handler sendTimeoutHandler;
    /**
     * Once the user changes encryption by hand, selectAccount stops replacing encryptionEnabled
     * with the account default; signingModified does the same for signing.
     */
    private boolean encryptionModified;
    boolean signingModified;
    /**
     * True when the loaded message was encrypted; turning encryption off then brings up the
     * encryption banner.
     */
    private boolean originalEncrypted;
    boolean signingEnabled;
    private boolean encryptionEnabled;
    boolean ignoreSigningSuggestion;
    // Snapshot of composer state for discard confirmation.
    private String previousSubject = "";
    String previousBody = "";
    private String previousFromAccount = "";
    private String previousToRecipients = "";
    private String previousCcRecipients = "";
    private String previousBccRecipients = "";
    /**
     * Null for a new message. Loaded messages and restored state set it, and dispatchSend stamps
     * it on the outgoing message so a save or send refers to the same draft.
     */
    String draftUuid = null;
    /**
     * Body restored from a saved bundle. onCreate loads it into the editor once and then sets it
     * to null.
     */
    String messageBody = "";
    /**
     * Addresses the user dismissed from the sender suggestion rows, stored lowercased and trimmed
     * so that later suggestion lists skip them.
     */
    ArrayList<String> ignoredAddSuggestions = new ArrayList<>();
    /**
     * Lowercased, trimmed addresses whose invite revert button was pressed; sending an invite to
     * an address removes it again.
     */
    private ArrayList<String> inviteResetAddresses = new ArrayList<>();
    // Outgoing Identity
    String outgoingAccountUuid = null;
    /**
     * Zero means the account's primary identity; a value n above zero means aliases.get(n - 1) of
     * that account.
     */
    private int outgoingAliasIndex = 0;
    // Sender Suggestion State
    private ArrayList<String> dismissedSuggestions = new ArrayList<>();
    /**
     * Account rows keyed by their folder; aliases share the key, as explained in addAccountRow.
     */
    HashMap<FolderManager, View> accountRows = new HashMap<>();
    /**
     * Last body HTML read from the editor by encryptionResultCallback, or an empty string when the
     * editor returned null. sendMessage trims it before its checks, and onSaveInstanceState stores
     * it.
     */
    String bodyText = "";
    String subjectText = "";

    /**
     * Receives the local broadcasts registered in onResume and unregistered in onPause, so it acts
     * only while the composer is in the foreground, and each action leads to one UI refresh.
     */
    private BroadcastReceiver deliveryStatusReceiver = new BroadcastReceiver() {

        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.branezo.inky_secure.DELIVERY_STATUS".equals(action)
                    || "com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                AppHelper.hideProgressSpinner(Composer.this);
            } else if ("com.branezo.inky_secure.CONTACT_INFO_UPDATED".equals(action)) {
                rebuildAccountRows();
            } else if ("com.branezo.inky_secure.SENDER_PROFILE_RDVD".equals(action)) {
                String identity = intent.getStringExtra("Identity");
                if (identity != null) {
                    showSenderSuggestion(identity.trim());
                }
            } else if ("com.branezo.inky_secure.REPLY_FORWARD_RCVD".equals(action)) {
                loadOutgoingMessage();
            } else if ("com.branezo.inky_secure.SEND_SUGGESTION_RCVD".equals(action)) {
                // A suggestion broadcast can carry up to three optional extras; each one is
                // checked and applied on its own, so any subset may be present.
                ArrayList<Message.AddressInfo> suggestions =
                        (ArrayList<Message.AddressInfo>) intent.getSerializableExtra("AddSuggestions");
                if (suggestions != null) {
                    updateSenderSuggestions(suggestions);
                }
                if (intent.getStringArrayListExtra("FirstTimeEmails") != null) {
                    updateAddSuggestions(intent.getStringArrayListExtra("FirstTimeEmails"));
                }
                if (intent.getStringExtra("SenderSuggestion") != null) {
                    showSenderSuggestion(intent.getStringExtra("SenderSuggestion").trim());
                }
            } else if ("com.branezo.inky_secure.INVITE_LIST_UPDATED".equals(action)) {
                refreshInviteRecipients();
            } else if (InboxPage.returnToInboxAction.equals(action)) {
                closeComposer();
            }
        }
    };

    /**
     * Posted with a ten second delay by startSend. If the send has not been released by then, it
     * hides the spinner and lets the user send again; once sendPending is false it does nothing.
     */
    private Runnable sendTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Releases a send that never completed.
            if (sendPending) {
                AppHelper.hideProgressSpinner(Composer.this);
                sendPending = false;
            }
        }
    };
    /**
     * Done adds the typed text as a token of its field and clears it. Returning false lets the
     * default action handling still run.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (view.getText().toString().trim().length() > 0) {
                    tokenFieldOf(view).addToken(view.getText().toString().trim());
                }
                view.setText("");
            }

            return false;
        }
    };
    /**
     * Returning false leaves the delete key's normal editing in place.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Deleting recipients refreshes the sender suggestions.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                requestSenderSuggestions();
            }

            return false;
        }
    };
    /**
     * Any token change, whether success, failure or done, runs the same refresh: sender
     * suggestions are requested again and the invite rows are rebuilt against the current
     * recipients.
     */
    private StatusListener tokenChangeListener = new StatusListener() {

        @Override
        public void onSuccess(String changedAddress) {
            requestSenderSuggestions();
            refreshInviteRecipients();
        }

        @Override
        public void onFailure(String changedAddress) {
            onSuccess(changedAddress);
        }

        @Override
        public void onDone() {
            onSuccess(null);
        }

    };
    /**
     * Shared by all three auto-complete fields; each field's SuggestionAdapter remembers its own
     * view, so the click can be routed back to the right token field.
     */
    AdapterView.OnItemClickListener suggestionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The picked address becomes a token of the field the list belongs to.
            AutoCompleteTextView field = ((SuggestionAdapter) parent.getAdapter()).getAutoCompleteView();
            tokenFieldOf(field).addToken(((AddressSuggestion) parent.getItemAtPosition(position)).address);
            field.setText("");
            requestSenderSuggestions();
        }
    };
    /**
     * Losing focus after typing counts as a recipient edit, so suggestions are requested again.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                requestSenderSuggestions();
            }
        }
    };
    ResultCallback bodyLoadedListener = new ResultCallback() {

        @Override
        public void onResult(String value, String text, boolean wantHtml, boolean wantText) {
            // Remember the loaded body to detect later edits.
            previousBody = value;
            isDraftLoaded = true;
        }
    };
    /**
     * Receives the editor's body HTML for every send, save and discard. With sendInProgress set by
     * confirmDiscard, and neither kind of draft save running, it compares the body with the
     * snapshot. Otherwise it calls sendMessage, and a draft save passes true for both checks so no
     * empty field dialog appears.
     */
    ResultCallback encryptionResultCallback = new ResultCallback() {
        @Override
        public void onResult(String value, String text, boolean wantHtml, boolean wantText) {
            // subjectText and bodyText are refreshed on every callback, so a later
            // onSaveInstanceState stores the latest body that was read.
            subjectText = subjectField.getText().toString();
            bodyText = value != null ? value : "";

            if (sendInProgress && !saveAsDraft && !savingDraft) {
                // Leaving the composer: only the body is left to compare.
                if (bodyText.equals(previousBody)) {
                    closeComposer();
                } else {
                    openDraftOptions();
                }
            } else {
                sendMessage(saveAsDraft, saveAsDraft);
            }
        }
    };
    /**
     * Posted ten seconds after onResume, so suggestions are requested even if the user never edits
     * a recipient.
     */
    private Runnable pendingStatusRunnable = new Runnable() {
        @Override
        public void run() {
            requestSenderSuggestions();
        }
    };

    /**
     * Builds a display label for an account, incorporating the alias when one is selected.
     */
    private String getAccountLabel(FolderManager folder, int aliasIndex) {
        // Produces one of four shapes. With no primary name and alias k it gives the alias
        // friendly name, or the folder label when that is empty, followed by the alias address in
        // brackets. With no name and no alias it gives the bare label. With a name and alias k it
        // gives the alias friendly name, or the primary name, followed by the alias address. With
        // a name and no alias it gives the name followed by the label. An aliasIndex past the
        // alias list is treated as the primary identity.
        String primaryName = folder.secondaryIdentity.name;
        boolean hasPrimaryName = primaryName != null && !primaryName.isEmpty();

        if (!hasPrimaryName) {
            // No primary name: fall back to address (or alias display)
            if (aliasIndex > 0 && aliasIndex <= folder.secondaryIdentity.aliases.size()) {
                AliasAddressInfo alias = folder.secondaryIdentity.aliases.get(aliasIndex - 1);
                String displayName = (alias.friendlyName != null && !alias.friendlyName.isEmpty())
                        ? alias.friendlyName : folder.label;
                return displayName + " (" + alias.address + ")";
            }
            return folder.label;
        }

        if (aliasIndex > 0 && aliasIndex <= folder.secondaryIdentity.aliases.size()) {
            // Named account, alias
            AliasAddressInfo alias = folder.secondaryIdentity.aliases.get(aliasIndex - 1);
            String displayName = (alias.friendlyName != null && !alias.friendlyName.isEmpty())
                    ? alias.friendlyName : primaryName;
            return displayName + " (" + folder.secondaryIdentity.aliases.get(aliasIndex - 1).address + ")";
        }
        // Named account, primary identity
        return primaryName + " (" + folder.label + ")";
    }

    /**
     * Maps a view back to its token field by comparing references with the cc and bcc
     * auto-complete views. Any other view, including the To field's own input, resolves to
     * toTokens.
     */
    final TokenScrollView tokenFieldOf(View field) {
        return field == ccTokens.getAutoCompleteTextView() ? ccTokens
                : field == bccTokens.getAutoCompleteTextView() ? bccTokens : toTokens;
    }

    /**
     * Converts a field's tokens into DraftAddressInfo entries in token order. For a token "Name
     * <addr>" the address is the text between the first '<' and the last '>', the friendly name is
     * the trimmed text before '<', and the whole token is kept as addressSpec. A bare token fills
     * only the address. Three tokens get sortIndex 0, 1 and 2.
     */
    private ArrayList<DraftAddressInfo> collectDraftAddresses(TokenScrollView scrollView) {
        // Tokens are either "Name <addr>" or bare addresses.
        ArrayList<String> tokens = scrollView.getTokens();
        ArrayList<DraftAddressInfo> result = new ArrayList<>();

        int sortIdx = 0;
        for (String token : tokens) {
            DraftAddressInfo info = new DraftAddressInfo();
            if (token.contains("<") && token.contains(">")) {
                // addressSpec: "Name <addr>"
                int startIdx = token.indexOf('<');
                int endIdx = token.lastIndexOf('>');
                info.address = token.substring(startIdx + 1, endIdx);
                info.friendlyName = token.substring(0, startIdx).trim();
                info.addressSpec = token;
            } else {
                info.address = token;
            }
            info.sortIndex = sortIdx++;
            result.add(info);
        }
        return result;
    }

    /**
     * Restores the fields written by onSaveInstanceState; a null bundle leaves every default as it
     * is. The key names must match the ones written there. It runs from onCreate before the layout
     * exists and again from onRestoreInstanceState once the views are set.
     */
    private void restoreState(Bundle bundle) {

        if (bundle != null) {
            previousSubject = bundle.getString("PrevSubject");
            previousBody = bundle.getString("PrevDraftContent");
            previousFromAccount = bundle.getString("PrevFromAcct");
            previousToRecipients = bundle.getString("PrevToRecips");
            previousCcRecipients = bundle.getString("PrevCcRecips");
            previousBccRecipients = bundle.getString("PrevBccRecips");
            draftUuid = bundle.getString("DraftUUID");
            signatureDivId = bundle.getString("SignatureDivId");
            outgoingAccountUuid = bundle.getString("OutGoingAccountUUID");
            outgoingAliasIndex = bundle.getInt("OutgoingAliasIndex");
            messageType = (MessageType) bundle.getSerializable("MessageType");

            // bodyRestored tells onCreate to reload this body into the editor; the check on the
            // key keeps a bundle without a body from setting the flag.
            if (bundle.containsKey("MessageBody")) {
                messageBody = bundle.getString("MessageBody");
                bodyRestored = true;
            }

            encryptionEnabled = bundle.getBoolean("EncryptionEnabled");
            encryptionModified = bundle.getBoolean("EncryptionStateModified");
            originalEncrypted = bundle.getBoolean("OriginalEncrypted");
            signingEnabled = bundle.getBoolean("SigningEnabled");
            signingModified = bundle.getBoolean("SigningStateModified");

            ignoreSigningSuggestion = bundle.getBoolean("IgnoredSigningSuggestion");
            ignoreEncryptSuggestion = bundle.getBoolean("IgnoredEncryptSuggestion");

            ignoredAddSuggestions = bundle.getStringArrayList("IgnoredAddSuggestions");
            inviteResetAddresses = bundle.getStringArrayList("InviteResetAddresses");

            // These updates check their views for null, so they do nothing when called from
            // onCreate before setContentView, and they refresh the banners when called later.
            updateSecurityIcon();
            updateSignBanner();
            updateEncryptBanner();

        }
    }

    /**
     * Makes the row's account and alias the sender: it updates the outgoing identity fields and
     * the message, moves the active icon, relabels the from field, applies the account's security
     * defaults and swaps in its signature. The icon and text views may be passed as null and are
     * then looked up in the row. Rows without a folder, or whose account is no longer in the
     * profile, are ignored.
     */
    private void selectAccount(View row, ImageView acctIcon, TextView acctText) {
        AccountRowTag tag = (AccountRowTag) row.getTag();
        if (tag.folder == null || tag.folder.accountName == null) {
            return;
        }

        String acctId = tag.folder.accountName;
        // Any reply hint belongs to the previously selected account, so it is removed before
        // showDraftHint may add a new one.
        removeReplySuggestion();

        if (acctIcon == null) {
            acctIcon = (ImageView) row.findViewById(R.id.acct_added_icon);
        }

        if (UserProfile.getAccounts().containsKey(acctId)) {
            FolderManager activeFolder = (FolderManager) UserProfile.getAccounts().get(acctId);
            outgoingAccountUuid = acctId;
            outgoingAliasIndex = tag.aliasIndex;
            outgoingMessage.accountUid = acctId;
            outgoingMessage.alias = tag.aliasIndex;

            // Only the selected account/alias shows the active icon.
            if (activeAccountIcon != null) {
                activeAccountIcon.setVisibility(View.INVISIBLE);
            }

            acctIcon.setVisibility(View.VISIBLE);
            // After a 250 ms delay the account list collapses, if it is open, so that picking a
            // row closes it.
            slideAnimator.setCollapsedDelay(250);
            slideAnimator.scheduleIfCollapsed();
            activeAccountIcon = acctIcon;

            fromAccountLabel.setText(getAccountLabel(activeFolder, tag.aliasIndex));

            if (acctText == null) {
                acctText = (TextView) row.findViewById(R.id.acct_text_view);
            }
            showDraftHint(tag, acctText);

            String sig = activeFolder.secondaryIdentity.signature;
            if (sig == null || sig.isEmpty()) {
                // An account without its own signature uses the profile default, which onCreate
                // fills in when it is empty.
                sig = UserProfile.folderInfo.key;
            }

            // Encryption and signing follow the account unless the user changed them.
            encryptToggleIcon.setTag(acctId);
            if (!encryptionModified) {
                encryptionEnabled = activeFolder.secondaryIdentity.hasKeys
                        && activeFolder.secondaryIdentity.encryptByDefault;
                updateSecurityIcon();
            }

            if (!signingModified) {
                signingEnabled = activeFolder.secondaryIdentity.hasKeys
                        && activeFolder.secondaryIdentity.signByDefault;
                updateSignBanner();
            }

            if (sig == null) {
                sig = "Sent with <a href=\"http://securemail.example\">SecureMail</a> for Android";
            }

            // signatureDivId comes from the loaded message or the restored bundle, and it tells
            // the editor which element holds the signature to replace.
            bodyEditor.setSignature2(signatureDivId, sig);
        }
    }

    /**
     * Gives each auto-complete field its own adapter that knows its view, which
     * suggestionClickListener relies on to route a picked address.
     */
    private void setupSuggestions(AutoCompleteTextView autoView) {
        SuggestionAdapter tokenAdapter = new SuggestionAdapter(this, 0);
        tokenAdapter.setAutoCompleteView(autoView);
        autoView.setAdapter(tokenAdapter);
        autoView.setOnItemClickListener(suggestionClickListener);
    }

    /**
     * Adds a hint naming the first of the account's folder names, but only for the primary
     * identity of an account that is not pinned, has no display name and has at least one folder
     * name. Tapping the hint writes that value into the row text and the from label and then
     * removes the hint; the dismiss icon only removes it.
     */
    private void showDraftHint(final AccountRowTag tag, final TextView acctText) {
        final FolderManager activeFolder = tag.folder;
        if (outgoingAliasIndex > 0) {
            return;
        }

        if (activeFolder == null || activeFolder.pinned
                || activeFolder.secondaryIdentity.name != null
                && !activeFolder.secondaryIdentity.name.isEmpty()) {
            return;
        }

        if (activeFolder.folderNames.isEmpty() || suggestionContainer == null) {
            return;
        }

        final String replyTo = activeFolder.folderNames.get(0);
        replySuggestionView = getLayoutInflater().inflate(R.layout.send_suggestion_view,
                suggestionContainer, false);
        suggestionContainer.addView(replySuggestionView);

        TextView suggestField = (TextView) replySuggestionView.findViewById(R.id.suggestion_field);
        suggestField.setText(R.string.used_in_reply_to);
        TextView suggestName = (TextView) replySuggestionView.findViewById(R.id.suggest_name);
        suggestName.setText(replyTo);

        ImageView removeButton = (ImageView) replySuggestionView.findViewById(R.id.suggest_dismiss);
        removeButton.setTag(activeFolder);
        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeReplySuggestion();
            }
        });

        replySuggestionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acctText.setText(replyTo);
                fromAccountLabel.setText(replyTo);
                removeReplySuggestion();
            }
        });
    }

    /**
     * Removes every token that equals the given address, contains it, or is contained in it.
     * Matches are collected first so the token list is not changed while it is being iterated.
     */
    private void removeMatchingTokens(TokenScrollView tScroll, String matchAddress) {
        ArrayList<String> toRemove = new ArrayList<>();
        ArrayList<String> tList = tScroll.getTokens();
        for (String dest : tList) {
            if (dest.equals(matchAddress) || dest.contains(matchAddress)
                    || matchAddress.contains(dest)) {
                toRemove.add(dest);
            }
        }
        for (String dead : toRemove) {
            tScroll.removeToken(dead);
        }
    }

    /**
     * Offers to switch the sender to the account or alias that owns the suggested address. A
     * primary label match ends the scan of accounts at once, while an alias match ends only that
     * account's alias loop. Nothing is shown when no account owns the address, when the user
     * already dismissed it, or when it already belongs to the outgoing account.
     */
    private void showSenderSuggestion(String suggestedAddress) {
        // Scan the accounts and look for an address or alias match.
        FolderManager folderSuggestion = null;
        AliasAddressInfo aliasSuggestion = null;
        String foundAccountUid = null;
        for (FolderManager folder : UserProfile.getAccounts().values()) {
            if (suggestedAddress.equals(folder.label)) {
                foundAccountUid = folder.accountName;
                folderSuggestion = folder;
                break;
            }

            for (int i = 0; i < folder.secondaryIdentity.aliases.size(); i++) {
                AliasAddressInfo aliasInfo = folder.secondaryIdentity.aliases.get(i);
                if (!suggestedAddress.equals(aliasInfo.address)) {
                    continue;
                }

                foundAccountUid = folder.accountName;
                aliasSuggestion = aliasInfo;
                folderSuggestion = folder;
                break;
            }
        }

        if (foundAccountUid == null) {
            return;
        }

        if (dismissedSuggestions.contains(suggestedAddress)) {
            return;
        }

        if (foundAccountUid.equals(outgoingAccountUuid)) {
            return;
        }

        if (foundAccountUid.equals(outgoingAccountUuid)) {
            return;
        }

        String aliasFriendlyName = null;
        String emailAddress = null;
        if (aliasSuggestion != null) {
            aliasFriendlyName = aliasSuggestion.friendlyName;
            emailAddress = aliasSuggestion.address;
        }

        // An alias without its own friendly name, or a primary match, falls back to the account's
        // display name when one is set.
        if (aliasFriendlyName == null && folderSuggestion.secondaryIdentity.name != null && !folderSuggestion.secondaryIdentity.name.isEmpty()) {
            aliasFriendlyName = folderSuggestion.secondaryIdentity.name;
        }

        // At this point it is a non-aliased based address.
        if (emailAddress == null) {
            emailAddress = folderSuggestion.label;
        }

        lastSuggestedAddress = emailAddress;
        String displaySuggest;
        // With a name the text reads "Name (address)", otherwise it is the address alone.
        if (aliasFriendlyName != null && !aliasFriendlyName.isEmpty()) {
            displaySuggest = aliasFriendlyName + " (" + emailAddress + ")";
        } else {
            displaySuggest = emailAddress;
        }

        // The suggestion view is created once and then reused: a null senderSuggestionName means
        // none is on screen, and dismissSenderSuggestion sets it back to null so the next
        // suggestion inflates a new view.
        if (senderSuggestionName == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            senderSuggestionView = inflater.inflate(R.layout.send_suggestion_view,
                    suggestionContainer, false);
            TextView suggestField = (TextView) senderSuggestionView.findViewById(R.id.suggestion_field);
            suggestField.setText(R.string.send_new_suggest);
            TextView suggestName = (TextView) senderSuggestionView.findViewById(R.id.suggest_name);
            suggestionContainer.addView(senderSuggestionView);
            senderSuggestionName = suggestName;

            // Dismiss Suggestions
            ImageView iconField = (ImageView) senderSuggestionView.findViewById(R.id.suggest_dismiss);
            iconField.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dismissSenderSuggestion();
                }
            });

            // Tapping the suggestion switches the from account to the suggested one.
            senderSuggestionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View row = accountRows.get(v.getTag());
                    // Aliases share the folder key, so the row whose address was suggested is looked up.
                    for (int i = 0; i < accountRowContainer.getChildCount(); i++) {
                        View candidate = accountRowContainer.getChildAt(i);
                        AccountRowTag rowTag = (AccountRowTag) candidate.getTag();
                        if (rowTag.folder != v.getTag()) {
                            continue;
                        }
                        String rowAddress = rowTag.aliasIndex > 0
                                ? rowTag.folder.secondaryIdentity.aliases.get(rowTag.aliasIndex - 1).address
                                : rowTag.folder.label;
                        if (rowAddress != null && rowAddress.equals(lastSuggestedAddress)) {
                            row = candidate;
                            break;
                        }
                    }
                    if (row != null) {
                        selectAccount(row, null, null);
                    }
                    dismissSenderSuggestion();
                }
            });
        }

        senderSuggestionName.setText(displaySuggest);
        // The view's tag is the suggested folder, which the tap handler compares with each row's
        // folder.
        senderSuggestionView.setTag(folderSuggestion);
    }

    /**
     * Brings the add-contact rows in line with the names given. The first loop removes rows whose
     * name is absent, stepping i back after each removal because the remaining children shift
     * down, and strips the names already shown from the list it was passed. The second loop
     * inflates rows for the rest. For rows a and b with the names b and c, a is removed, b is kept
     * and c is added. The caller's list is changed.
     */
    private void updateAddSuggestions(ArrayList<String> senderNames) {
        if (addSuggestionContainer == null) {
            return;
        }

        for (int i = 0; i < addSuggestionContainer.getChildCount(); i++) {
            // Each child is tagged with its name when it is added below, and the cast relies on
            // the inflated layout's root being a RelativeLayout.
            RelativeLayout subContainer = (RelativeLayout) addSuggestionContainer.getChildAt(i);
            String existingName = (String) subContainer.getTag();
            if (!senderNames.contains(existingName)) {
                addSuggestionContainer.removeView(subContainer);
                i--;
                continue;
            }

            senderNames.remove(existingName);
        }

        for (final String name : senderNames) {
            View suggestButton = getLayoutInflater().inflate(R.layout.send_invite_suggestion_view,
                    addSuggestionContainer, false);

            TextView textView = (TextView) suggestButton.findViewById(R.id.add_suggestion_message);
            textView.setText(getString(R.string.suggestion_add_contact, name));
            // Accept and dismiss both just remove the row from the container.
            suggestButton.findViewById(R.id.suggest_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSuggestionContainer.removeView((View) v.getParent());
                }
            });

            suggestButton.findViewById(R.id.add_suggest_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSuggestionContainer.removeView((View) v.getParent());
                }
            });

            suggestButton.setTag(name);
            addSuggestionContainer.addView(suggestButton);
        }
    }

    /**
     * Adds one selectable row for an account's primary identity (aliasIndex 0) or for one alias.
     * If an outgoing account is known, the row whose account and alias both match becomes
     * selected; otherwise only a row added with firstRun set is selected. Each click goes through
     * selectAccount.
     */
    private void addAccountRow(boolean firstRun, FolderManager folder, int aliasIndex) {
        AccountRowTag tag = new AccountRowTag(this);
        tag.folder = folder;
        tag.aliasIndex = aliasIndex;

        // The row is inflated without a parent and then added, so its own layout parameters are
        // not applied from the container.
        View row = getLayoutInflater().inflate(R.layout.account_row_item, null);
        accountRowContainer.addView(row);
        // Aliases share their account's folder as the key, so the last row added for an account
        // replaces the earlier ones here. The sender suggestion tap therefore looks up the row by
        // its address.
        accountRows.put(folder, row);

        final TextView acctText = (TextView) row.findViewById(R.id.acct_text_view);
        acctText.setText(getAccountLabel(folder, aliasIndex));
        row.setTag(tag);
        final ImageView acctIcon = (ImageView) row.findViewById(R.id.acct_added_icon);

        if (outgoingAccountUuid != null) {
            // Aliases of the same account share the same accountName so both checks are required.
            if (outgoingAccountUuid.equals(folder.accountName)
                    && outgoingAliasIndex == aliasIndex) {
                selectAccount(row, acctIcon, acctText);
            }
        } else if (firstRun) {
            selectAccount(row, acctIcon, acctText);
        }

        RelativeLayout rowConstraint = (RelativeLayout) row.findViewById(R.id.acct_row_container);
        rowConstraint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row tag sits on the parent of the clicked container.
                selectAccount((View) v.getParent(), acctIcon, acctText);
            }
        });
    }

    /**
     * Asks the editor for the current body HTML; the answer reaches encryptionResultCallback,
     * which then sends, saves or compares it. Every send, draft save and discard goes through this
     * call.
     */
    void refreshEditorSecurity(boolean encryptEnabled, boolean updateEncryption) {
        bodyEditor.requestHtml(encryptionResultCallback, encryptEnabled, updateEncryption);
    }

    /**
     * Keeps the invite row for one address and one token field in step with that address's invite
     * state, and returns false on every path. A verified address without a public key either has
     * its existing row updated or gets a new row, the latter only when the address appears in this
     * field's tokens. Any other address loses its row, with a toast. Rows are found by matching
     * the address, without case, against the row's message text.
     */
    private boolean updateInviteSuggestion(InviteAddressInfo addressInfo, TokenScrollView tokenScroll) {
        if (inviteSuggestionContainer == null) {
            Log.e("updateInviteSuggestions", "NULL Recipient Container");
        } else if (addressInfo.verified && !addressInfo.hasPublicKey) {
            // Update an existing invite suggestion for this address.
            for (int i = 0; i < inviteSuggestionContainer.getChildCount(); i++) {
                RelativeLayout subContainer = (RelativeLayout) inviteSuggestionContainer.getChildAt(i);
                if (subContainer == null) {
                    continue;
                }

                TextView textView = (TextView) subContainer.findViewById(R.id.invite_suggestion_message);
                if (textView == null) {
                    continue;
                }

                if (!textView.getText().toString().toLowerCase().contains(addressInfo.address.toLowerCase())) {
                    continue;
                }

                Button suggestButton = (Button) subContainer.findViewById(R.id.tokenscroll_button);
                // Once an invite has been sent (enabled is true) the button is disabled and shows
                // the preview label instead of the invite label.
                suggestButton.setEnabled(!addressInfo.enabled);
                suggestButton.setText(addressInfo.enabled ? R.string.preview : R.string.invite);
                return false;
            }

            // Only display invite suggestions for addresses present in the token field.
            boolean addressActive = false;
            // Matching uses contains, so a token such as "Name <addr>" also counts for addr.
            for (String address : tokenScroll.getTokens()) {
                if (address.toLowerCase().trim().contains(addressInfo.address.toLowerCase().trim())) {
                    addressActive = true;
                }
            }

            if (addressActive) {
                View suggestButton = getLayoutInflater().inflate(R.layout.invite_suggestion_view,
                        inviteSuggestionContainer, false);
                TextView textView = (TextView) suggestButton.findViewById(R.id.invite_suggestion_message);
                textView.setText(getString(R.string.invite_pregenerated, addressInfo.address));

                Button button = (Button) suggestButton.findViewById(R.id.tokenscroll_button);
                button.setTag(addressInfo);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the invite as sent before asking the service to send it. The
                        // refresh that follows then finds this row and switches it to the disabled
                        // preview state.
                        InviteAddressInfo taggedInfo = (InviteAddressInfo) v.getTag();
                        taggedInfo.enabled = true;
                        Intent intent = new Intent(Composer.this, InkyInterfaceService.class);
                        intent.putExtra("CoreRequestType", ServiceRequest.SEND_INKY_INVITE);
                        intent.putExtra("AccountUID", taggedInfo.accountUid);
                        intent.putExtra("FriendlyName", taggedInfo.friendlyName);
                        intent.putExtra("EmailAddress", taggedInfo.address);
                        startService(intent);
                        inviteResetAddresses.remove(taggedInfo.address.toLowerCase().trim());
                        refreshInviteRecipients();
                    }
                });

                button.setEnabled(addressInfo.enabled ? false : true);
                button.setText(!addressInfo.enabled ? R.string.invite : R.string.preview);
                Button revertButton = (Button) suggestButton.findViewById(R.id.invite_revert_button);
                revertButton.setTag(addressInfo.address);
                revertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The address is stored lowercased and trimmed, the same form the invite
                        // button removes, and it is kept across recreation.
                        String address = ((String) v.getTag()).trim().toLowerCase();
                        if (!inviteResetAddresses.contains(address)) {
                            inviteResetAddresses.add(address);
                        }
                    }
                });
                inviteSuggestionContainer.addView(suggestButton);
            }
        } else {
            // Remove the invite suggestion for this address.
            for (int i = 0; i < inviteSuggestionContainer.getChildCount(); i++) {
                RelativeLayout subContainer = (RelativeLayout) inviteSuggestionContainer.getChildAt(i);
                if (subContainer == null) {
                    continue;
                }

                TextView textView = (TextView) subContainer.findViewById(R.id.invite_suggestion_message);
                if (textView == null) {
                    continue;
                }

                if (!textView.getText().toString().toLowerCase().contains(addressInfo.address.toLowerCase())) {
                    continue;
                }

                inviteSuggestionContainer.removeView(subContainer);
                AppHelper.showToast(this, getString(R.string.invite_expired, addressInfo.address), true);
                return false;
            }
        }

        return false;
    }

    /**
     * The body is loaded 1500 ms later, through a Handler on the calling thread's looper. The
     * editor escapes it for JavaScript itself.
     */
    private void loadBodyDelayed(String fullBody) {
        String escapedBody = fullBody;
        new Handler().postDelayed(new DelayedBodyLoader(this, bodyEditor, escapedBody, bodyLoadedListener, true, true), 1500L);
    }

    /**
     * Keeps the sender suggestion rows in step with the new list, in the same way as
     * updateAddSuggestions. Rows whose address tag has no entry are removed, with i stepped back
     * after each removal. Entries that already have a row are removed from the list, and the rest
     * get new rows unless the address is empty or was dismissed earlier. The caller's list is
     * changed.
     */
    private void updateSenderSuggestions(ArrayList<Message.AddressInfo> senderSuggestions) {
        if (senderSuggestionContainer == null) {
            return;
        }

        for (int i = 0; i < senderSuggestionContainer.getChildCount(); i++) {
            RelativeLayout subContainer = (RelativeLayout) senderSuggestionContainer.getChildAt(i);

            String existingAddress = (String) subContainer.getTag();
            ArrayList<Message.AddressInfo> matched = new ArrayList<>();
            boolean containerMatched = false;
            for (Message.AddressInfo addressInfo : senderSuggestions) {
                if (!addressInfo.address.equals(existingAddress)) {
                    continue;
                }

                matched.add(addressInfo);
                containerMatched = true;
            }

            if (!containerMatched) {
                senderSuggestionContainer.removeView(subContainer);
                i--;
                continue;
            }

            // removeAll relies on Message.AddressInfo equality to drop the matched entries before
            // new rows are built.
            senderSuggestions.removeAll(matched);
        }

        for (Message.AddressInfo senderInfo : senderSuggestions) {
            if (senderInfo.address == null || senderInfo.address.isEmpty()
                    || ignoredAddSuggestions.contains(senderInfo.address.toLowerCase().trim())) {
                continue;
            }

            View suggestButton = getLayoutInflater().inflate(R.layout.suggestion_invite_background_view,
                    senderSuggestionContainer, false);

            TextView textView = (TextView) suggestButton.findViewById(R.id.sender_suggestion_message);
            String tag;
            // The row text holds the address alone or "Friendly (address)"; the tag is always the
            // bare address, which is what the reconciliation loop compares.
            if (senderInfo.friendlyName == null || senderInfo.friendlyName.isEmpty()) {
                tag = senderInfo.address;
            } else {
                tag = senderInfo.friendlyName + " (" + senderInfo.address + ")";
            }
            textView.setText(getString(R.string.sender_suggestion_text, tag));
            // Accept and resend only remove the row, while dismiss also records the address so
            // later lists skip it.
            suggestButton.findViewById(R.id.sender_suggest_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    senderSuggestionContainer.removeView((View) v.getParent());
                }
            });

            suggestButton.findViewById(R.id.sender_suggest_resend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    senderSuggestionContainer.removeView((View) v.getParent());
                }
            });

            suggestButton.findViewById(R.id.sender_suggest_dismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View row = (View) v.getParent();
                    ignoredAddSuggestions.add(((String) row.getTag()).toLowerCase().trim());
                    senderSuggestionContainer.removeView(row);
                }
            });

            suggestButton.setTag(senderInfo.address);
            senderSuggestionContainer.addView(suggestButton);
        }
    }

    /**
     * bodyText is filled by encryptionResultCallback, so this must run after that callback. Each
     * confirmation dialog calls back with both checks skipped, and the negative button means the
     * user cancelled.
     */
    final void sendMessage(boolean skipSubjectCheck, boolean skipBodyCheck) {
        try {
            String body = getBodyText();
            // The checks run in a fixed order: an empty subject and empty body together give one
            // combined dialog, then an empty subject alone, then an empty body alone. Each
            // positive answer calls back with both checks skipped, so only one dialog is shown per
            // send.
            int subjectLength = subjectField.length();

            if (subjectLength == 0 && !skipSubjectCheck && body.isEmpty() && !skipBodyCheck) {
                AppHelper.showConfirmDialogRes(this, R.string.send_empty_subject,
                        R.string.send_empty_text, R.string.yes, R.string.cancel,
                        new ButtonCallback() {
                            @Override
                            public void onResult(String tag, boolean posButton) {
                                if (!posButton) {
                                    return;
                                }

                                sendMessage(true, true);
                            }
                        });
                return;
            }

            if (subjectLength == 0 && !skipSubjectCheck) {
                AppHelper.showConfirmDialogRes(this, R.string.send_empty_subject_only,
                        R.string.send_empty_subject_text, R.string.yes, R.string.cancel,
                        new ButtonCallback() {
                            @Override
                            public void onResult(String tag, boolean posButton) {
                                if (!posButton) {
                                    return;
                                }

                                sendMessage(true, true);
                            }
                        });
                return;
            }

            if (body.isEmpty() && !skipBodyCheck) {
                AppHelper.showConfirmDialogRes(this, R.string.send_empty_text_only,
                        R.string.send_empty_body_text, R.string.yes, R.string.cancel,
                        new ButtonCallback() {
                            @Override
                            public void onResult(String tag, boolean posButton) {
                                if (!posButton) {
                                    return;
                                }

                                sendMessage(true, true);
                            }
                        });
                return;
            }

            // The keyboard is hidden before the hand-off, since dispatchSend may finish the
            // activity.
            View focusGrip = this.getCurrentFocus();
            if (focusGrip != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusGrip.getWindowToken(), 0);
            }

            // Recipients are rebuilt from the token fields on every call, for a send and a draft save.
            outgoingMessage.clearRecipients();
            outgoingMessage.type = messageType;
            outgoingMessage.subject = subjectField.getText().toString();
            outgoingMessage.setBody(body, BodyFormat.FULL);
            outgoingMessage.encrypt = encryptionEnabled;
            outgoingMessage.sign = signingEnabled;
                for (String dest : toTokens.getTokens()) {
                    outgoingMessage.addRecipient(RecipientType.TO, dest);
                }

                for (String dest : ccTokens.getTokens()) {
                    outgoingMessage.addRecipient(RecipientType.CC, dest);
                }

                for (String dest : bccTokens.getTokens()) {
                    outgoingMessage.addRecipient(RecipientType.BCC, dest);
                }

                dispatchSend();
        } catch (Exception e) {
            // Display the message on failure and do not close the window.
            AppHelper.showDialogTitleRes(this, R.string.failure, getString(saveAsDraft ? R.string.save_draft_failed : R.string.send_app_failed) + e.toString());
            Log.e("Composer::_sendMessage", e.toString());
        } finally {
            // Cleared even while a confirmation dialog is still open (its branch returns early), so
            // the user can start another send.
            sendPending = false;
        }
    }

    /**
     * Escapes backslashes first and then single quotes, so that the added escapes are not doubled,
     * and drops line breaks so the HTML fits in one single-quoted script string.
     */
    private String escapeForJs(String html) {
        return html.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "")
                .replace("\r", "");
    }

    /**
     * Rebuilds the invite rows from the profile's invite addresses, checking each against the To,
     * Cc and Bcc fields in turn. For an address only in Cc, the To pass adds nothing and the Cc
     * pass adds the row. For an address in To, the To pass adds it and the later passes find and
     * update that same row, so there is one row per address.
     */
    final void refreshInviteRecipients() {
        // Invite suggestions only apply to encrypted messages.
        if (!encryptionEnabled) {
            inviteSuggestionContainer.removeAllViews();
        } else {
            for (Map.Entry<String, InviteAddressInfo> pair : UserProfile.inviteAddresses.entrySet()) {
                updateInviteSuggestion(pair.getValue(), toTokens);
                updateInviteSuggestion(pair.getValue(), ccTokens);
                updateInviteSuggestion(pair.getValue(), bccTokens);
            }
        }
    }

    /**
     * Records the dismissed address so showSenderSuggestion will not offer it again until
     * saveDraftState clears the list.
     */
    final void dismissSenderSuggestion() {
        if (suggestionContainer != null && senderSuggestionView != null) {
            suggestionContainer.removeView(senderSuggestionView);
            senderSuggestionName = null;
            if (lastSuggestedAddress != null) {
                dismissedSuggestions.add(lastSuggestedAddress);
            }
        }
    }

    /**
     * Runs for back and for the cancel icon. Setting sendInProgress makes the editor callback
     * compare the body instead of sending. The recipients are joined in the same comma form as
     * saveDraftState, so tokens A and B give "A,B". When the subject, sender and all three
     * recipient strings match the snapshot, the body is fetched and compared in the callback; any
     * difference opens the draft options at once.
     */
    final void confirmDiscard() {
        sendInProgress = true;
        if (!draftSnapshotSaved) {
            closeComposer();
        }

        String currentToRecipients = "";
        String currentCcRecipients = "";
        String currentBccRecipients = "";
        for (String dest : toTokens.getTokens()) {
            currentToRecipients += dest + ",";
        }

        if (currentToRecipients.length() > 0) {
            currentToRecipients = currentToRecipients.substring(0, currentToRecipients.length() - 1);
        }

        for (String dest : ccTokens.getTokens()) {
            currentCcRecipients += dest + ",";
        }

        if (currentCcRecipients.length() > 0) {
            currentCcRecipients = currentCcRecipients.substring(0, currentCcRecipients.length() - 1);
        }

        for (String dest : bccTokens.getTokens()) {
            currentBccRecipients += dest + ",";
        }

        if (currentBccRecipients.length() > 0) {
            currentBccRecipients = currentBccRecipients.substring(0, currentBccRecipients.length() - 1);
        }

        // If none of the draft fields changed, the confirmation isn't required.
        if (subjectField.getText().toString().equals(previousSubject)
                && outgoingAccountUuid.equals(previousFromAccount)
                && currentToRecipients.equals(previousToRecipients)
                && currentCcRecipients.equals(previousCcRecipients)
                && currentBccRecipients.equals(previousBccRecipients)) {
            refreshEditorSecurity(true, true);
        } else {
            openDraftOptions();
        }
    }

    /**
     * The page's choice returns through onActivityResult as the "Result" extra: "Delete", "Save",
     * or a cancel.
     */
    final void openDraftOptions() {
        startActivityForResult(new Intent(this, DraftOptionsPage.class), REQUEST_DRAFT_OPTIONS);
    }

    /**
     * Marking the change as manual stops a later account switch from replacing it with that
     * account's default.
     */
    final void toggleEncryption() {
        encryptionEnabled = !encryptionEnabled;
        updateSecurityIcon();
        AppHelper.showToastRes(
                this,
                encryptionEnabled ? R.string.message_to_encrypt
                        : R.string.message_to_no_encrypt, false);
        encryptionModified = true;
    }

    /**
     * Shown only when the original message was encrypted, this one is not, and the user has not
     * dismissed the banner.
     */
    private void updateEncryptBanner() {
        if (encryptBanner != null) {
            boolean refreshNeeded = ((!encryptionEnabled && originalEncrypted) && !ignoreEncryptSuggestion)
                    ? true : false;
            encryptBanner.setVisibility(refreshNeeded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shown only when encrypting without signing and the user has not dismissed the banner.
     */
    private void updateSignBanner() {
        if (signBanner != null) {
            boolean refreshNeeded = (!signingEnabled && encryptionEnabled
                    && !ignoreSigningSuggestion) ? true : false;
            signBanner.setVisibility(refreshNeeded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The icon takes the accent colour while at least one attachment is present and the list
     * colour otherwise; a null list leaves it unchanged.
     */
    private void updateAttachmentIcon() {
        if (outgoingMessage.getAttachments() != null) {
            attachmentIcon.setColorFilter(outgoingMessage.getAttachments().size() > 0 ? getResources().getColor(R.color.AccentColor)
                    : getResources().getColor(R.color.MessageListIconColor));
        }
    }

    /**
     * Ends any pending send state and cancels the timeout. During a background draft save only the
     * savingDraft flag is cleared and the activity stays open. Otherwise, if no inbox page is
     * showing, the inbox is started before finishing so the user has somewhere to return to.
     */
    final void closeComposer() {
        AppHelper.hideProgressSpinner(this);
        sendPending = false;
        if (sendTimeoutHandler != null) {
            sendTimeoutHandler.removeCallbacks(sendTimeoutRunnable);
        }

        if (savingDraft) {
            savingDraft = false;
        } else {
            if (InboxFragmentManager.currentPageType() == PageType.UNDEFINED) {
                startActivity(new Intent(this, InboxPage.class));
            }

            finish();
        }
    }

    /**
     * Ignored while a send is already pending. It posts the ten second timeout first, then either
     * rejects a message with no To recipients, releasing the pending flag at once, or fetches the
     * body so that encryptionResultCallback can call sendMessage with both checks active.
     */
    final void startSend() {
        if (!sendPending) {
            sendPending = true;

            // Create the timeout handler if necessary and start it.
            if (sendTimeoutHandler == null) {
                sendTimeoutHandler = new Handler(getMainLooper());
            }

            sendTimeoutHandler.postDelayed(sendTimeoutRunnable, 10000L);

            if (toTokens.getTokenCount() == 0) {
                AppHelper.showToastRes(this, R.string.no_suggestions, true);
                sendPending = false;
            } else {
                saveAsDraft = false;
                refreshEditorSecurity(false, false);
                UserProfile.messageSendRequested = true;
            }
        }
    }

    /**
     * Loads the message left in the pool's retry queue. The queue is drained and only the last
     * entry popped is used; with an empty queue nothing changes. Attachments, sender, recipients,
     * subject, type, body and security state are copied into the composer, and saveDraftState then
     * takes the snapshot, so a message left untouched can be closed without a prompt.
     */
    final void loadOutgoingMessage() {
        AppHelper.hideProgressSpinner(this);
        OutgoingMessage oMsg = null;
        while (MessagePool.getRetryQueue().size() > 0) {
            oMsg = (OutgoingMessage) MessagePool.getRetryQueue().pop();
        }

        if (oMsg == null) {
            return;
        }

        ArrayList<Attachment> attachments = oMsg.getAttachments();
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                outgoingMessage.copyAttachment(attachment);
            }
        }

        updateAttachmentIcon();

        if (oMsg.accountUid != null && !oMsg.accountUid.isEmpty()) {
            outgoingAccountUuid = oMsg.accountUid;
        }

        outgoingAliasIndex = oMsg.alias;
        // Rows are rebuilt after the account and alias are set, so addAccountRow selects the
        // loaded identity.
        rebuildAccountRows();

        ArrayList<String> toRecipients = oMsg.getRecipients(RecipientType.TO);
        if (toRecipients != null) {
            for (String token : toRecipients) {
                if (toTokens != null) {
                    toTokens.addToken(token);
                }
            }
        }

        ArrayList<String> ccRecipients = oMsg.getRecipients(RecipientType.CC);
        if (ccRecipients != null) {
            for (String token : ccRecipients) {
                if (ccTokens != null) {
                    ccTokens.addToken(token);
                }
            }
        }

        ArrayList<String> bccRecipients = oMsg.getRecipients(RecipientType.BCC);
        if (bccRecipients != null) {
            for (String token : bccRecipients) {
                if (bccTokens != null) {
                    bccTokens.addToken(token);
                }
            }
        }

        // Opens the hidden Cc/Bcc section when the loaded message uses either field.
        if (ccTokens.getTokenCount() > 0 || bccTokens.getTokenCount() > 0) {
            ccBccToggle.performClick();
        }

        if (oMsg.subject != null && !oMsg.subject.isEmpty()) {
            subjectField.setText(oMsg.subject);
        }

        messageType = oMsg.type;

        // A line break is put before the loaded body, and the editor receives it after the delay
        // in loadBodyDelayed.
        loadBodyDelayed("<br>" + oMsg.getBody(BodyFormat.FULL));
        if (messageType != MessageType.DRAFT) {
            // Drafts keep their focus; replies start in the body, others in the To field.
            if (messageType != MessageType.REPLY && messageType != MessageType.REPLY_ALL) {
                toTokens.getAutoCompleteTextView().requestFocusFromTouch();
            } else {
                bodyEditor.requestFocusFromTouch();
            }
        }

        draftUuid = oMsg.getUuid();
        signatureDivId = oMsg.signatureDivId;
        originalEncrypted = oMsg.isLocked;
        saveDraftState();
        pendingDeliveryReceipt = oMsg.isHtml;

        // A bounced message shows the resend warning; otherwise an HTML-flagged message shows the
        // enqueued notice. Both snackbars stay for 8000 ms.
        if (oMsg.bounced) {
            SpannableString displayString = new SpannableString(getString(R.string.bounce_resend_warning));
            displayString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, displayString.length(), 0);
            Snackbar sn = Snackbar.make(snackbarParent, displayString, 8000);
            sn.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The snackbar dismisses itself.
                }
            });
            sn.show();
        } else if (oMsg.isHtml) {
            showSendSnackbar();
        }

    }

    private void showSendSnackbar() {
        SpannableString displayString = new SpannableString(getString(R.string.message_enqueued_notice));
        displayString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, displayString.length(), 0);
        Snackbar sn = Snackbar.make(snackbarParent, displayString, 8000);
        sn.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snackbar dismisses itself.
            }
        });
        sn.show();
    }

    /**
     * Records the fields confirmDiscard compares against. The recipients are joined with commas
     * and the trailing comma dropped, so tokens A and B give "A,B" and no tokens give "". It also
     * clears the sender suggestion history and re-enables each field's drop-down list.
     */
    private void saveDraftState() {
        // Snapshot the current fields for discard detection.
        previousSubject = subjectField.getText().toString();
        previousFromAccount = outgoingAccountUuid;
        previousToRecipients = "";
        for (String dest : toTokens.getTokens()) {
            previousToRecipients += dest + ",";
        }
        if (previousToRecipients.length() > 0) {
            previousToRecipients = previousToRecipients.substring(0, previousToRecipients.length() - 1).trim();
        }

        previousCcRecipients = "";
        for (String dest : ccTokens.getTokens()) {
            previousCcRecipients += dest + ",";
        }
        if (previousCcRecipients.length() > 0) {
            previousCcRecipients = previousCcRecipients.substring(0, previousCcRecipients.length() - 1).trim();
        }

        previousBccRecipients = "";
        for (String dest : bccTokens.getTokens()) {
            previousBccRecipients += dest + ",";
        }
        if (previousBccRecipients.length() > 0) {
            previousBccRecipients = previousBccRecipients.substring(0, previousBccRecipients.length() - 1).trim();
        }

        // Reset the sender auto-suggest state.
        lastSuggestedAddress = null;
        dismissedSuggestions.clear();
        toTokens.getAutoCompleteTextView().setDropdownListEnabled(true);
        ccTokens.getAutoCompleteTextView().setDropdownListEnabled(true);
        bccTokens.getAutoCompleteTextView().setDropdownListEnabled(true);
        draftSnapshotSaved = true;
    }

    /**
     * Sends the current To, Cc and Bcc addresses to the service dispatcher. The answer comes back
     * as a suggestion broadcast handled in deliveryStatusReceiver, and a JSON error is only
     * logged.
     */
    final void requestSenderSuggestions() {
        try {
            InkyInterfaceService.getDispatcher().sendSuggestionRequest(collectDraftAddresses(toTokens),
                    collectDraftAddresses(ccTokens), collectDraftAddresses(bccTokens));
        } catch (JSONException e) {
            Log.e("requestSenderSuggestions", e.toString());
        }
    }

    private String getBodyText() {
        return bodyText.trim();
    }

    private String getSubjectText() {
        return subjectText.trim();
    }

    /**
     * Stamps the draft id, queues the message in the pool and asks the service to save or send it.
     * A send also tells the inbox to refresh that draft's view. The activity finishes unless the
     * dispatch came from the background save in onSaveInstanceState.
     */
    private void dispatchSend() {
        outgoingMessage.setUuid(draftUuid);
        MessagePool.enqueueSend(outgoingMessage);

        Intent intent = new Intent(this, InkyInterfaceService.class);
        if (saveAsDraft) {
            outgoingMessage.type = MessageType.DRAFT;
            intent.putExtra("CoreRequestType", ServiceRequest.SAVE_DRAFT);
        } else {
            intent.putExtra("CoreRequestType", ServiceRequest.SEND_MESSAGE);
            InboxPage.refreshDraftView(draftUuid);
        }

        startService(intent);
        // keepOpenAfterSave is set only by onSaveInstanceState, and it is reset after every
        // dispatch, with the background save's flags, so the next send or back closes the composer.
        if (!keepOpenAfterSave) {
            finish();
        }

        keepOpenAfterSave = false;
        saveAsDraft = false;
        savingDraft = false;
    }

    /**
     * Besides the icon, this also refreshes both banners and the invite rows, since all of them
     * depend on encryptionEnabled. Before the layout exists it does nothing.
     */
    private void updateSecurityIcon() {
        if (encryptToggleIcon != null) {
            encryptToggleIcon.setImageResource(encryptionEnabled ? R.drawable.lock_icon
                    : R.drawable.open_lock_icon);
            encryptToggleIcon.setColorFilter(ContextCompat.getColor(this,
                    encryptionEnabled ? R.color.PositiveTextColor : R.color.SendIconColor));
            updateEncryptBanner();
            updateSignBanner();
            refreshInviteRecipients();
        }
    }

    /**
     * The field is cleared even when no view was on screen, so a later showDraftHint starts from a
     * clean state.
     */
    final void removeReplySuggestion() {
        if (suggestionContainer != null && replySuggestionView != null) {
            suggestionContainer.removeView(replySuggestionView);
        }

        replySuggestionView = null;
    }

    /**
     * Rebuilds every row from the profile's accounts, sorted by primary label with
     * String.compareTo, so the order is case-sensitive. Each account gives its primary row
     * followed by its aliases numbered from 1. Accounts b and a, with a having two aliases, give
     * a(0), a(1), a(2), b(0). Only the first primary row is passed firstRun, so with no outgoing
     * account it becomes the sender.
     */
    public void rebuildAccountRows() {
        accountRowContainer.removeAllViews();
        accountRows.clear();

        Hashtable<String, FolderManager> accounts = UserProfile.getAccounts();
        List<Map.Entry<String, FolderManager>> accountList = new LinkedList<>(accounts.entrySet());
        Collections.sort(accountList, new Comparator<Map.Entry<String, FolderManager>>() {
            @Override
            public int compare(Map.Entry<String, FolderManager> accountA, Map.Entry<String, FolderManager> accountB) {
                // Sort accounts on the primary label.
                return (accountA.getValue().label).compareTo(accountB.getValue().label);
            }
        });

        boolean firstAccount = true;
        for (Map.Entry<String, FolderManager> account : accountList) {
            FolderManager folder = account.getValue();
            // Add the primary account row first, followed by alias rows.
            addAccountRow(firstAccount, folder, 0);
            firstAccount = false;

            int aliasIndex = 1;
            for (AliasAddressInfo alias : folder.secondaryIdentity.aliases) {
                addAccountRow(false, folder, aliasIndex);
                aliasIndex++;
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Returning from the attachment list refreshes the icon whatever the result code, since
        // the list edits the pending message directly.
        if (request == REQUEST_ATTACHMENT) {
            updateAttachmentIcon();
        } else if (request == REQUEST_DRAFT_OPTIONS) {
            if (result == RESULT_OK) {
                AppHelper.showProgressSpinner(this);
                // The spinner shown here is hidden when the activity closes or when a delivery
                // status or alert broadcast arrives.
                String draftOption = data.getStringExtra("Result");

                // Deleting asks the service to remove the draft by id, tells any open message view
                // to dismiss, and closes the composer.
                if ("Delete".equals(draftOption)) {
                    Intent intent = new Intent(this, InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType", ServiceRequest.DELETE_DRAFT);
                    ArrayList<String> uuids = new ArrayList<>(1);
                    uuids.add(draftUuid);
                    intent.putExtra("DraftUUIDs", uuids);

                    startService(intent);

                    Intent dismissIntent = new Intent(MessageFragment.DISMISS_ACTION);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(dismissIntent);

                    closeComposer();
                } else if ("Save".equals(draftOption)) {
                    // The body is read from the editor again, so the save holds the current text.
                    saveAsDraft = true;
                    refreshEditorSecurity(true, true);
                }
            } else {
                // Cancelling the options clears sendInProgress, so later sends take the normal
                // path again.
                sendInProgress = false;
            }
        } else if (request == Constants.REQUEST_DELIVERY_RECEIPT && pendingDeliveryReceipt) {
            // Returning from the delivery receipt request shows the enqueued notice only when the
            // loaded message set pendingDeliveryReceipt.
            showSendSnackbar();
        }
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent accountIntent = getIntent();

        // Without a ready core, an id prefix and at least one account, the composer cannot build
        // its rows. Instead the intent is parked in the profile with its action cleared and the
        // loading page takes over.
        if (!InkyCoreService.isCoreReady()
                || UserProfile.idPrefix == null
                || UserProfile.idPrefix.isEmpty()
                || UserProfile.getAccounts().size() <= 0) {
            Intent loadingIntent = new Intent(this, LoadingPage.class);
            accountIntent.setAction(null);
            UserProfile.settingsIntent = accountIntent;
            startActivity(loadingIntent);
            finish();
            return;
        }

        // Restored before the layout exists; the view updates it calls are no-ops until the fields
        // below are assigned.
        restoreState(savedInstanceState);

        setContentView(R.layout.compose_page);

        // Hide the logo bar.
        View logoLayout = findViewById(R.id.nav_header);
        if (logoLayout != null && AppHelper.supportsLollipop()) {
            logoLayout.setVisibility(View.GONE);
        }

        snackbarParent = (CoordinatorLayout) findViewById(R.id.inbox_cl);
        final Toolbar toolBar = (Toolbar) findViewById(R.id.composer_toolbar);
        toolBar.inflateMenu(R.menu.composer_menu);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDiscard();
            }

        });

        toolBar.setNavigationIcon(R.drawable.ic_navigation_cancel);
        // Save draft skips the empty field checks through the save path, delete opens the draft
        // options, and compose starts a normal send.
        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_save_draft:
                        saveAsDraft = true;
                        refreshEditorSecurity(true, true);
                        break;
                    case R.id.delete_draft:
                        openDraftOptions();
                        break;
                    case R.id.compose_message:
                        startSend();
                        break;
                }

                return false;
            }
        });

        outgoingMessage = new OutgoingMessage();
        bodyEditor = (WebViewEditor) findViewById(R.id.compose_text_body);
        bodyEditor.loadEditor();
        editorContainer = (LinearLayout) findViewById(R.id.editor_container);
        if (accountIntent.hasExtra("Type")) {
            messageType = (MessageType) accountIntent.getSerializableExtra("Type");
            // Only the draft type shows the delete and save menu entries; any type other than the
            // five listed is treated as a new message.
            switch (messageType) {
                case NEW:
                case REPLY:
                case REPLY_ALL:
                case FORWARD:
                    break;
                case DRAFT:
                    // Drafts can be deleted or saved from the menu.
                    Menu tbMenu = toolBar.getMenu();
                    tbMenu.findItem(R.id.delete_draft).setVisible(true);
                    tbMenu.findItem(R.id.menu_save_draft).setVisible(true);
                    break;
                default:
                    messageType = MessageType.NEW;
                    break;
            }
        } else {
            messageType = MessageType.NEW;
        }

        fromAccountLabel = (TextView) findViewById(R.id.from_account_label);
        suggestionContainer = (LinearLayout) findViewById(R.id.suggestion_container);
        inviteSuggestionContainer = (LinearLayout) findViewById(R.id.invite_suggestion_container);
        addSuggestionContainer = (LinearLayout) findViewById(R.id.add_suggestion_container);
        senderSuggestionContainer = (LinearLayout) findViewById(R.id.sender_suggestion_container);
        encryptBanner = (RelativeLayout) findViewById(R.id.encryption_suggestion);
        signBanner = (RelativeLayout) findViewById(R.id.signing_suggestion);

        // Accepting a suggestion counts as a manual change, so an account switch will not undo it.
        encryptBanner.findViewById(R.id.encrypt_suggest_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                encryptionEnabled = true;
                encryptionModified = true;
                updateSecurityIcon();
            }
        });

        encryptBanner.findViewById(R.id.encrypt_suggest_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ignoreEncryptSuggestion = true;
                updateEncryptBanner();
            }
        });

        signBanner.findViewById(R.id.sign_suggest_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signingEnabled = true;
                signingModified = true;
                updateSignBanner();
            }
        });

        signBanner.findViewById(R.id.sign_suggest_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ignoreSigningSuggestion = true;
                updateSignBanner();
            }
        });

        encryptToggleIcon = (ImageView) findViewById(R.id.encryption_toggle_icon);
        encryptToggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEncryption();
            }
        });

        attachmentIcon = (ImageView) findViewById(R.id.attachment_icon);
        attachmentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AttachmentList.setPendingMessage(outgoingMessage);
                startActivityForResult(new Intent(Composer.this, AttachmentList.class).putExtra("Type", AttachmentType.OUTGOING), REQUEST_ATTACHMENT);
            }
        });

        toTokens = (TokenScrollView) findViewById(R.id.to_token_scroll_field);
        toTokens.showAutoComplete();
        toTokens.setTokenResId(R.layout.compose_token_view);
        toTokens.setOnTokenChangeListener(tokenChangeListener);
        // For each token field, the tap callbacks are: done focuses that field's input, success
        // removes the reported token, failure does nothing.
        toTokens.setOnClickListener(new ProgressListener() {

            @Override
            public void onDone() {
                Composer.this.toTokens.getAutoCompleteTextView().requestFocusFromTouch();
            }

            @Override
            public void onSuccess(String token) {
                Composer.this.toTokens.removeToken(token);
            }

            @Override
            public void onFailure(String token) {
            }

        });

        ccTokens = (TokenScrollView) findViewById(R.id.cc_token_scroll_field);
        ccTokens.showAutoComplete();
        ccTokens.setTokenResId(R.layout.compose_token_view);
        ccTokens.setOnTokenChangeListener(tokenChangeListener);
        ccTokens.setOnClickListener(new ProgressListener() {

            @Override
            public void onDone() {
                Composer.this.ccTokens.getAutoCompleteTextView().requestFocusFromTouch();
            }

            @Override
            public void onSuccess(String token) {
                Composer.this.ccTokens.removeToken(token);
            }

            @Override
            public void onFailure(String token) {
            }

        });

        bccTokens = (TokenScrollView) findViewById(R.id.bcc_token_scroll_field);
        bccTokens.showAutoComplete();
        bccTokens.setTokenResId(R.layout.compose_token_view);
        bccTokens.setOnTokenChangeListener(tokenChangeListener);
        bccTokens.setOnClickListener(new ProgressListener() {

            @Override
            public void onDone() {
                Composer.this.bccTokens.getAutoCompleteTextView().requestFocusFromTouch();
            }

            @Override
            public void onSuccess(String token) {
                Composer.this.bccTokens.removeToken(token);
            }

            @Override
            public void onFailure(String token) {
            }

        });

        // Set auto-complete fields on the initial views.
        setupSuggestions(toTokens.getAutoCompleteTextView());
        setupSuggestions(ccTokens.getAutoCompleteTextView());
        setupSuggestions(bccTokens.getAutoCompleteTextView());

        toTokens.getAutoCompleteTextView().setOnFocusChangeListener(focusChangeListener);
        ccTokens.getAutoCompleteTextView().setOnFocusChangeListener(focusChangeListener);
        bccTokens.getAutoCompleteTextView().setOnFocusChangeListener(focusChangeListener);

        toTokens.getAutoCompleteTextView().setOnEditorActionListener(editorActionListener);
        ccTokens.getAutoCompleteTextView().setOnEditorActionListener(editorActionListener);
        bccTokens.getAutoCompleteTextView().setOnEditorActionListener(editorActionListener);

        toTokens.getAutoCompleteTextView().setOnKeyListener(keyListener);
        ccTokens.getAutoCompleteTextView().setOnKeyListener(keyListener);
        bccTokens.getAutoCompleteTextView().setOnKeyListener(keyListener);

        toTokens.getAutoCompleteTextView().setHorizontallyScrolling(false);
        toTokens.getAutoCompleteTextView().setMaxLines(Integer.MAX_VALUE);
        ccTokens.getAutoCompleteTextView().setHorizontallyScrolling(false);
        ccTokens.getAutoCompleteTextView().setMaxLines(Integer.MAX_VALUE);
        bccTokens.getAutoCompleteTextView().setHorizontallyScrolling(false);
        bccTokens.getAutoCompleteTextView().setMaxLines(Integer.MAX_VALUE);

        subjectField = (EditText) findViewById(R.id.subject_text_field);
        subjectField.setHorizontallyScrolling(false);
        subjectField.setMaxLines(Integer.MAX_VALUE);
        subjectField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        ccBccToggle = (TextView) findViewById(R.id.cc_bcc_toggle);
        final LinearLayout secondaryRecipLayout = (LinearLayout) findViewById(R.id.secondary_recipient_layout);
        // Each tap switches the Cc/Bcc section between visible and gone.
        ccBccToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                secondaryRecipLayout.setVisibility(secondaryRecipLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }

        });

        encryptIcon = (ImageView) findViewById(R.id.encrypt_layout_container);
        encryptIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppHelper.showToastRes(Composer.this,
                        encryptionEnabled ? R.string.message_to_encrypt : R.string.message_to_no_encrypt,
                        false);
            }

        });

        ((RelativeLayout) findViewById(R.id.from_acct_container)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                slideAnimator.scheduleTransition();
            }

        });

        accountRowContainer = (LinearLayout) findViewById(R.id.from_account_row);

        RelativeLayout accountButton = (RelativeLayout) findViewById(R.id.from_acct_container);
        ImageView indicator = (ImageView) findViewById(R.id.acct_indicator);

        // The account list slides down over 200 ms, and the indicator arrow switches between its
        // down and up drawables.
        slideAnimator = new AutoSlideView(accountRowContainer, SlideDirection.DOWN, 200);
        slideAnimator.setIndicator(indicator, R.drawable.ic_hardware_keyboard_arrow_down,
                R.drawable.ic_hardware_keyboard_arrow_up);

        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideAnimator.scheduleTransition();
            }
        });

        // Populate existing content.
        if (MessagePool.getRetryQueue().size() > 0) {
            loadOutgoingMessage();
        }

        if (bodyRestored) {
            // After recreation, the body stored in the pool for this draft is preferred to the
            // bundled copy, unless the pooled body is null.
            if (draftUuid != null && MessagePool.getIndex(true).containsKey(draftUuid)) {
                String displayContent = ((OutgoingMessage) MessagePool.getIndex(true).get(draftUuid)).getBody(BodyFormat.FULL);
                loadBodyDelayed(displayContent == null ? messageBody : displayContent);
            } else {
                loadBodyDelayed(messageBody);
            }

            messageBody = null;
            bodyRestored = false;
        }

        // Ensure a default signature is always present.
        if (UserProfile.folderInfo.key == null || UserProfile.folderInfo.key.isEmpty()) {
            UserProfile.folderInfo.key = "Sent with <a href=\"http://securemail.example\">SecureMail</a> for Android";
        }

        // Order matters: building the rows selects the sender, the snapshot then records that
        // sender as the unchanged state, and the icon refresh applies the encryption state the
        // selection set.
        rebuildAccountRows();
        saveDraftState();
        updateSecurityIcon();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        AppHelper.hideProgressSpinner(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        AppHelper.hideProgressSpinner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts stop while the composer is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deliveryStatusReceiver);
        if (AppHelper.supportsKitKat()) {
            // The same KitKat check as in onResume, which is where uiHandler is created.
            uiHandler.removeCallbacks(pendingStatusRunnable);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs once the layout exists, so this second restore also refreshes the banners and the
        // icon.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(InboxPage.returnToInboxAction);
        filter.addAction("com.branezo.inky_secure.DELIVERY_STATUS");
        filter.addAction("com.branezo.inky_secure.CONTACT_INFO_UPDATED");
        filter.addAction("com.branezo.inky_secure.SENDER_PROFILE_RDVD");
        filter.addAction("com.branezo.inky_secure.REPLY_FORWARD_RCVD");
        filter.addAction("com.branezo.inky_secure.SEND_SUGGESTION_RCVD");
        filter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        filter.addAction("com.branezo.inky_secure.INVITE_LIST_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(deliveryStatusReceiver, filter);
        // The invite list (addresses that cannot get encrypted mail yet) comes back as
        // INVITE_LIST_UPDATED, so it is asked for once the receiver is registered.
        startService(new Intent(this, InkyInterfaceService.class).putExtra("CoreRequestType", ServiceRequest.GET_INVITE_SUGGESTIONS));

        // The ten second delay gives the screen time to fill before the first suggestion request.
        if (AppHelper.supportsKitKat()) {
            uiHandler = new Handler(getMainLooper());
            uiHandler.postDelayed(pendingStatusRunnable, 10000L);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Unless the user is leaving, a background draft save starts: the flags keep the activity
        // open and send the callback straight to sendMessage, and dispatchSend resets them
        // afterwards.
        if (!sendInProgress) {
            saveAsDraft = true;
            savingDraft = true;
            keepOpenAfterSave = true;
            refreshEditorSecurity(true, true);
        }

        if (savedInstanceState != null) {
            // These keys must match the ones read in restoreState. MessageBody (the body last read
            // from the editor) is always written, so restoreState sees the key whenever this
            // method stored the state.
            savedInstanceState.putString("PrevSubject", previousSubject);
            savedInstanceState.putString("PrevDraftContent", previousBody);
            savedInstanceState.putString("PrevFromAcct", previousFromAccount);
            savedInstanceState.putString("PrevToRecips", previousToRecipients);
            savedInstanceState.putString("PrevCcRecips", previousCcRecipients);
            savedInstanceState.putString("PrevBccRecips", previousBccRecipients);
            savedInstanceState.putString("DraftUUID", draftUuid);
            savedInstanceState.putString("SignatureDivId", signatureDivId);
            savedInstanceState.putString("OutGoingAccountUUID", outgoingAccountUuid);
            savedInstanceState.putInt("OutgoingAliasIndex", outgoingAliasIndex);
            savedInstanceState.putSerializable("MessageType", messageType);
            savedInstanceState.putString("MessageBody", bodyText);

            savedInstanceState.putBoolean("EncryptionEnabled", encryptionEnabled);
            savedInstanceState.putBoolean("EncryptionStateModified", encryptionModified);
            savedInstanceState.putBoolean("OriginalEncrypted", originalEncrypted);
            savedInstanceState.putBoolean("SigningEnabled", signingEnabled);
            savedInstanceState.putBoolean("SigningStateModified", signingModified);

            savedInstanceState.putBoolean("IgnoredSigningSuggestion", ignoreSigningSuggestion);
            savedInstanceState.putBoolean("IgnoredEncryptSuggestion", ignoreEncryptSuggestion);

            savedInstanceState.putStringArrayList("IgnoredAddSuggestions", ignoredAddSuggestions);
            savedInstanceState.putStringArrayList("InviteResetAddresses", inviteResetAddresses);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the inbox's overlay count includes this composer
        // only while it is started.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
