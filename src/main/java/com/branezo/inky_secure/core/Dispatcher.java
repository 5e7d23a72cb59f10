/*
 * Connects the native mail core to the Android UI. Outgoing requests are built as JSON and handed
 * to NativeInterface.jniOutSendUIJsonToCore under a command name. Core replies come in through
 * dispatchCoreResponse, which calls the private handle<Type> method by reflection. Handlers parse
 * the reply, update static state in UserProfile, MessagePool, ContactPool and CoreView, and
 * announce changes as local broadcasts or listener callbacks. broadcastIntent holds intents while
 * InboxPage.canShowOldInkyWarning reports false, and onReceive drains them one at a time. New-mail
 * ids gathered by handleNewMail feed showNotifications, whose action buttons come back to
 * onReceive.
 */
package com.branezo.inky_secure.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;

import com.a.a.b_2;
import com.branezo.inky_secure.ActionAdapter;
import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.ContactInfo;
import com.branezo.inky_secure.ContactTags;
import com.branezo.inky_secure.CountedText;
import com.branezo.inky_secure.ExpressionField;
import com.branezo.inky_secure.FolderItem;
import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.InkySysEventReceiver;
import com.branezo.inky_secure.Mailbox;
import com.branezo.inky_secure.NameValuePair;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.UserProfile;
import com.branezo.inky_secure.AliasAddressInfo;
import com.branezo.inky_secure.DraftAddressInfo;
import com.branezo.inky_secure.InviteAddressInfo;
import com.branezo.inky_secure.calendar.Appointment;
import com.branezo.inky_secure.composer.AddressSuggestion;
import com.branezo.inky_secure.composer.BodyFormat;
import com.branezo.inky_secure.composer.MessageType;
import com.branezo.inky_secure.composer.OutgoingMessage;
import com.branezo.inky_secure.composer.RecipientType;
import com.branezo.inky_secure.contact.ContactPool;
import com.branezo.inky_secure.contact.VCard;
import com.branezo.inky_secure.contact.VCardPhone;
import com.branezo.inky_secure.contact.VCardUrl;
import com.branezo.inky_secure.discovery.DiscoveryAnswer;
import com.branezo.inky_secure.discovery.DiscoveryManager;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.msg.Attachment;
import com.branezo.inky_secure.msg.Message;
import com.branezo.inky_secure.msg.MessagePool;
import com.branezo.inky_secure.msg.SerializableAccount;
import com.branezo.inky_secure.settings.CertificateCheckResult;
import com.branezo.inky_secure.settings.CertificateInfo;
import com.branezo.inky_secure.settings.ServerProtocol;
import com.branezo.inky_secure.settings.VerificationState;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Notification actions target Dispatcher.class through PendingIntent.getBroadcast, so the system
 * may create instances with the no-argument constructor. Those instances have no nativeInterface
 * and depend on the static context set earlier by the Context constructor.
 */
public class Dispatcher extends BroadcastReceiver {
    /**
     * Action strings for local broadcasts sent to the UI. Receivers match on these exact values,
     * so changing a string disconnects its listeners even when the constant name stays the same.
     */
    public static final String NEW_MAIL_UPDATED_ACTION = "com.branezo.inky_secure.NEW_MAIL_UPDATED";
    public static final String LICENSE_UPDATED_ACTION = "com.branezo.inky_secure.LICENSE_UPDATED";
    public static final String EMAIL_TAGS_UPDATED_ACTION = "com.branezo.inky_secure.EMAIL_TAGS_UPDATED";
    public static final String VIEW_FACETS_UPDATED_ACTION = "com.branezo.inky_secure.VIEW_FACETS_UPDATED";
    public static final String PWORD_STR_UPDATED_ACTION = "com.branezo.inky_secure.PWORD_STR_UPDATED";
    public static final String ATTACHMENT_CACHED_ACTION = "com.branezo.inky_secure.ATTACHMENT_CACHED";
    public static final String BANDWIDTH_UPDATED_ACTION = "com.branezo.inky_secure.BANDWIDTH_UPDATED";
    public static final String ALL_TAGS_UPDATED_ACTION = "com.branezo.inky_secure.ALL_TAGS_UPDATED";
    public static final String CATALOG_UPDATED_ACTION = "com.branezo.inky_secure.CATALOG_UPDATED";
    public static final String INVITE_LIST_UPDATED_ACTION = "com.branezo.inky_secure.INVITE_LIST_UPDATED";
    public static final String LOGIN_RESULT_ACTION = "com.branezo.inky_secure.LOGIN_RESULT";
    public static final String CREATE_ACCOUNT_RESULT_ACTION = "com.branezo.inky_secure.CREATE_ACCOUNT_RESULT";
    public static final String CORE_STARTUP_RESULT_ACTION = "com.branezo.inky_secure.CORE_STARTUP_RESULT";
    public static final String INSTALL_TASKS_ACTION = "com.branezo.inky_secure.INSTALL_TASKS";
    public static final String DISCOVERY_RESULT_ACTION = "com.branezo.inky_secure.DISCOVERY_RESULT";
    public static final String VIEW_UPDATE_REQUEST_ACTION = "com.branezo.inky_secure.VIEW_UPDATE_REQUEST";
    public static final String MESSAGES_UPDATED_ACTION = "com.branezo.inky_secure.MESSAGES_UPDATED";
    public static final String SETTINGS_CHANGED_ACTION = "com.branezo.inky_secure.SETTINGS_CHANGED";
    public static final String SHOW_ALERT_ACTION = "com.branezo.inky_secure.SHOW_ALERT";
    public static final String DELIVERY_STATUS_ACTION = "com.branezo.inky_secure.DELIVERY_STATUS";
    public static final String CONTACTS_RECEIVED_ACTION = "com.branezo.inky_secure.CONTACTS_RECEIVED";
    public static final String CONTACT_INFO_UPDATED_ACTION = "com.branezo.inky_secure.CONTACT_INFO_UPDATED";
    public static final String SENDER_PROFILE_RCVD_ACTION = "com.branezo.inky_secure.SENDER_PROFILE_RDVD";
    public static final String REPLY_FORWARD_RCVD_ACTION = "com.branezo.inky_secure.REPLY_FORWARD_RCVD";
    public static final String DRAFT_SENDING_RCVD_ACTION = "com.branezo.inky_secure.DRAFT_SENDING_RCVD";
    public static final String DRAFT_DELIVERY_RCVD_ACTION = "com.branezo.inky_secure.DRAFT_DELIVERY_RCVD";
    public static final String PASSWORD_STATUS_RCVD_ACTION = "com.branezo.inky_secure.PASSWORD_STATUS_RCVD";
    public static final String NOTIFICATION_CLEARED_ACTION = "com.branezo.inky_secure.NOTIFICATION_CLEARED";
    public static final String SEND_SUGGESTION_RCVD_ACTION = "com.branezo.inky_secure.SEND_SUGGESTION_RCVD";
    public static final String LOGOUT_RESULT_ACTION = "com.branezo.inky_secure.LOGOUT_RESULT";
    public static final String SHOW_SECURITY_QUEST_ACTION = "com.branezo.inky_secure.SHOW_SECURITY_QUEST";
    public static final String SEND_LOGS_RESULT_ACTION = "com.branezo.inky_secure.SEND_LOGS_RESULT";
    public static final String USERNAME_LIST_ACTION = "com.branezo.inky_secure.USERNAME_LIST";
    public static final String PASSWORD_RESET_STATUS_ACTION = "com.branezo.inky_secure.PASSWORD_RESET_STATUS";
    public static final String CONN_STATUS_RCVD_ACTION = "com.branezo.inky_secure.CONN_STATUS_RCVD";
    public static final String UNSEND_STATUS_RCVD_ACTION = "com.branezo.inky_secure.UNSEND_STATUS_RCVD";
    /**
     * Set from the core's userid in handleJNICoreReady and sent as the UserName extra of every
     * core-startup broadcast. sendLogout clears it to null.
     */
    public static String userName;
    /**
     * Set by handleSettings together with UserProfile.settingsLoaded once a non-default settings
     * reply has been processed. Nothing in this class resets it.
     */
    public static boolean settingsLoaded;
    /**
     * A single listener slot that each sendParseAddressLine call overwrites. Results from
     * handleParseAddressLine reach only the latest listener, and while the slot is null the reply
     * is not parsed at all.
     */
    public static AddressListener addressParseCallback;
    /**
     * Private action used only between broadcastIntent and onReceive to drain queuedIntents. It is
     * registered with LocalBroadcastManager, so it never leaves the app.
     */
    private static final String QUEUED_INTENTS_ACTION = "com.branezo.inky_secure.QUEUED_INTENTS";
    /**
     * One fixed id is used for every new-mail notification. Each displayNotification therefore
     * replaces the previous one, and clearNotifications cancels it by the same id.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The application context stored by the Context constructor. Static helpers and system-created
     * receiver instances all read it, so that constructor must run before any of them.
     */
    static Context context;
    /**
     * The raw JSON of the last Login reply. handleLogin stores it before parsing so that
     * attemptLoginIfNeeded can later replay the same text through issueLoginIntent.
     */
    private static String loginResponse;
    /**
     * Raised by processDeviceSettings on the first settings load when no key suppresses the
     * prompt. The UI reads it through getSecurityPromptNeeded and resets it with
     * clearSecurityPrompt.
     */
    private static boolean securityPromptNeeded;
    /**
     * Holds the value of UserProfile.idPrefix at the moment processDeviceSettings decided a
     * security prompt is needed.
     */
    private static String pendingPrompt;
    /**
     * The earliest time in milliseconds at which the new-mail sound may play again.
     * displayNotification and handleNewMail both set it to five seconds past the moment they play,
     * so at most one sound plays per five seconds across both paths.
     */
    private static long lastNotificationTime;
    /**
     * True once handleNewMail has queued at least one id. showNotifications does nothing until it
     * is set, and clearing the notification resets it.
     */
    static boolean hasNewMessages;
    /**
     * Set while a notification waits for the sender's avatar; NotificationAvatarCallback posts it once.
     */
    static boolean awaitingAvatar;
    /**
     * The audio stream type passed both to NotificationCompat.Builder.setSound and to
     * MediaPlayer.setAudioStreamType, so the two sound paths use the same stream.
     */
    private static final int NOTIFICATION_STREAM = 5;
    /**
     * Pre-incremented by sendSuggestionRequest. handleSendingSuggestionResults ignores replies
     * whose id differs. Example: after requests 1 and 2, a late reply for 1 is dropped and only
     * the reply for 2 is broadcast.
     */
    private static int suggestionId;
    /**
     * Guards the one-time registration of this receiver for QUEUED_INTENTS_ACTION.
     * displayNotification and broadcastIntent both check it, so whichever runs first registers and
     * the other skips.
     */
    private static boolean intentFilterRegistered;
    /**
     * Single-slot listeners, each replaced by the request method that sets it. A reply to an older
     * request is delivered to whichever listener is current at the time, and replies are dropped
     * while the slot is null.
     */
    private static ResultListener autoCompleteCallback;
    private static EntriesListener tagListCallback;
    private static EntriesListener annotationsCallback;
    /**
     * Pre-incremented before each TagAutoComplete request, so the first id sent is "1".
     * requestTagAutoComplete returns the new value for callers to match against the reply id.
     */
    private static int requestCounter = 0;
    /**
     * A FIFO of intents held back by broadcastIntent. onReceive only ever sends or removes the
     * head, so order is kept: a stuck head intent delays everything behind it.
     */
    private static ArrayList<Intent> queuedIntents = new ArrayList<Intent>();
    /**
     * True until broadcastCoreStartup runs. rebroadcastCoreStartup repeats the startup broadcast
     * only after it is false, and setCoreStartPending sets it back to true.
     */
    private static boolean coreStartPending = true;
    /**
     * While true, attemptLoginIfNeeded returns false without replaying the stored login.
     * issueLoginIntent clears it, and getLoginNeeded sets it again.
     */
    private static boolean loginNeeded = true;
    /**
     * Ids from new-mail events that are waiting for a notification, kept in arrival order without
     * duplicates. Insertion order matters because showNotifications lists the newest ids first by
     * walking this set in reverse.
     */
    private static LinkedHashSet<Integer> pendingMessageIds = new LinkedHashSet<Integer>();
    /**
     * Ids already shown in a notification. A later post that covers the same ids is made silent,
     * so updating the notification does not replay the sound.
     */
    private static LinkedHashSet<Integer> notifiedMessageIds = new LinkedHashSet<Integer>();
    /**
     * Shared counter for the request id in addRequestDefaults and the name in getContactHeaders.
     * It is post-incremented, so the first value is "0" and the two callers never reuse a number
     * between them.
     */
    private static int clientRequestId = 0;
    private static Integer cachedId = 0;
    /**
     * The JNI bridge built in the Context constructor. Every send method goes through it, so it
     * stays null on instances made by the no-argument constructor.
     */
    public NativeInterface nativeInterface;

    static {
        // Loads the native libraries when the class is first initialized, before any JNI method
        // can be called. stlport_shared is loaded ahead of inkyCoreUiJni.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("inkyCoreUiJni");
    }

    /**
     * Constructor used when the system instantiates the receiver for a broadcast. It sets neither
     * context nor nativeInterface, so only onReceive branches that rely on the static context work
     * on such instances.
     */
    public Dispatcher() {
    }

    /**
     * Stores the context statically and passes it to the pools and views that keep their own copy.
     * This must happen before any static method here or any notification action is handled.
     */
    public Dispatcher(Context appContext) {
        context = appContext;

        nativeInterface = new NativeInterface(this);
        MessagePool.setContext(context);
        Message.setAppContext(context);
        ContactPool.setContext(context);
        VCard.setAppContext(context);
        CoreView.setContext(context);
        DiscoveryManager.setContext(context);
    }

    /**
     * Although named like a getter, it sets loginNeeded, which stops attemptLoginIfNeeded from
     * replaying the stored login reply until issueLoginIntent clears the flag again.
     */
    public static void getLoginNeeded() {
        loginNeeded = true;
    }

    public static boolean getSecurityPromptNeeded() {
        return securityPromptNeeded;
    }

    public static void clearSecurityPrompt() {
        securityPromptNeeded = false;
    }

    /**
     * Returns the idPrefix value captured when processDeviceSettings raised the security prompt,
     * or null if no prompt has been raised.
     */
    public static String getPendingPrompt() {
        return pendingPrompt;
    }

    /**
     * Resets all new-mail notification state and removes the posted notification. The archive and
     * trash actions in onReceive call it after they act on the message.
     */
    public static void clearNotifications() {

        pendingMessageIds.clear();
        hasNewMessages = false;
        notifiedMessageIds.clear();

        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    /**
     * Sends CORE_STARTUP_RESULT directly rather than through the queue, then clears
     * coreStartPending and tells InkyCoreService the core is ready. Both rebroadcastCoreStartup
     * and handleJNICoreReady end here.
     */
    private static void broadcastCoreStartup() {
        Intent readyIntent = new Intent(CORE_STARTUP_RESULT_ACTION);
        readyIntent.putExtra("UserName", userName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(readyIntent);
        coreStartPending = false;
        InkyCoreService.setCoreReady();
    }

    /**
     * Parses loginResponse and broadcasts LOGIN_RESULT with a ResultCode and the remote flag. It
     * returns true only when the broadcast was sent; any parse failure, including a null stored
     * response, returns false.
     */
    private static boolean issueLoginIntent() {
        boolean result = false;

        try {
            JSONObject json = new JSONObject(loginResponse);

            String loginResult = json.getString("result");

            Intent loginIntent = new Intent(LOGIN_RESULT_ACTION);
            ResultCode resultCode = ResultCode.UNKNOWN;

            if (loginResult == null) {
                Log.e("issueLoginIntent", "NULL result");
                return result;
            }

            boolean remoteAccount;

            // A reply without the "remote" key counts as a local account.
            if (json.has("remote")) {
                remoteAccount = json.getBoolean("remote");
            } else {
                remoteAccount = false;
            }

            // Only a local OK login sets UserProfile.idPrefix. FlurryAgent receives the decimal
            // text of the id's hashCode rather than the id itself.
            if ("OK".equals(loginResult)) {
                resultCode = ResultCode.OK;

                if (!remoteAccount) {
                    UserProfile.idPrefix = json.getString("userid");

                    FlurryAgent.setUserId(Integer.toString(UserProfile.idPrefix.hashCode()));
                    b_2.b(Integer.toString(UserProfile.idPrefix.hashCode()));
                    b_2.c(UserProfile.idPrefix);
                }
            } else if ("DENIED".equals(loginResult)) {
                // Result strings outside this chain leave resultCode at UNKNOWN, and the broadcast
                // still goes out with that value.
                resultCode = ResultCode.DENIED;

            } else if ("ERROR".equals(loginResult)) {
                resultCode = ResultCode.ERROR;

            } else if ("TIMEOUT".equals(loginResult)) {
                resultCode = ResultCode.TIMEOUT;

            } else if ("UNAVAILABLE".equals(loginResult)) {
                resultCode = ResultCode.UNAVAILABLE;

            } else if ("UNLICENSED".equals(loginResult)) {
                resultCode = ResultCode.UNLICENSED;

            } else if ("VERSION".equals(loginResult)) {
                resultCode = ResultCode.VERSION;

            }

            loginIntent.putExtra("Result", resultCode);
            loginIntent.putExtra("Remote", remoteAccount);

            // Sent directly, not through broadcastIntent, so a login result is never held in
            // queuedIntents.
            LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);
        } catch (Exception ex) {
            // A missing "result" key or malformed JSON lands here. The method returns false
            // without broadcasting, and loginNeeded keeps its value.
            Log.e("Dispatcher::handleLogin exception", ex.toString());
            return result;
        }

        // loginNeeded is cleared only when InboxPage.canShowOldInkyWarning(true) returns false,
        // which lets attemptLoginIfNeeded replay this same response later.
        if (!InboxPage.canShowOldInkyWarning(true)) {
            loginNeeded = false;
        }

        return true;
    }

    /**
     * Builds the new-mail notification from pendingMessageIds. With one id it shows a big-text
     * preview, account styling and per-message actions. With more it shows an inbox-style list of
     * up to six lines and default styling. handleMessages calls this after each Messages reply.
     */
    private void showNotifications() {
        // An empty pending set or a cleared hasNewMessages flag means nothing to show, and the
        // method returns without touching the posted notification.
        if (hasNewMessages && pendingMessageIds.size() != 0) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            int count = pendingMessageIds.size();
            boolean archiveEnabled = false;
            int accountColor = 0;
            boolean alreadyNotified = false;
            int smallIcon = R.drawable.ic_inbox_white_24dp;
            final ArrayList<Integer> guids = new ArrayList<Integer>();

            Bitmap largeIcon;
            NotificationCompat.Style style;
            final String summary;
            final String title;

            // Single-message path. The sender becomes the title, and the account label or an
            // address becomes the summary.
            if (count == 1) {
                int guid = pendingMessageIds.iterator().next();

                // If this guid was already shown, the repost is made silent.
                if (!notifiedMessageIds.isEmpty() && notifiedMessageIds.contains(guid)) {
                    alreadyNotified = true;
                }

                notifiedMessageIds.add(guid);

                // The message comes from MessagePool, which handleMessages fills after
                // handleNewMail requests the ids.
                Message message = MessagePool.getMessage(guid);

                // Returns until the message exists and either its details were requested or an
                // HTML snippet has arrived. The next Messages reply calls this method again, so
                // the notification is only deferred.
                if (message == null || !message.detailsRequested && message.htmlSnippet == null) {
                    return;
                }

                final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

                // The preview text is taken from the snippet when present, otherwise from the full
                // HTML body.
                if (message.htmlBody != null || message.htmlSnippet != null) {
                    String text;

                    // Encrypted messages only show their content when the account allows it
                    if (message.origin != null && message.origin.accountUuid != null
                            && UserProfile.getAccounts().containsKey(message.origin.accountUuid)
                            && message.smimeInfo != null && message.smimeInfo.overall != null
                            && message.smimeInfo.overall.encrypted
                            && !UserProfile.getAccounts().get(message.origin.accountUuid).dirty) {
                        // The account's dirty flag is loaded from the
                        // "<uuid>-AllowEncryptedNotifications" local_storage entry in
                        // processDeviceSettings.
                        text = context.getString(R.string.notification_encrypted_message);
                    } else {
                        text = "";
                    }

                    // Jsoup.parse(...).text() strips the markup and collapses whitespace, so the
                    // notification shows plain text.
                    if (text.isEmpty()) {
                        if (message.htmlSnippet != null) {
                            text = Jsoup.parse(message.htmlSnippet).text();
                        } else if (message.htmlBody != null) {
                            text = Jsoup.parse(message.htmlBody).text();
                        }
                    }

                    // The subject is placed on its own first line above the preview text.
                    String bigText = message.subject + "\n";

                    // Long previews are cut to 512 characters followed by "...". Example: 600
                    // characters of text give the first 512 and "...", while 300 characters are
                    // kept whole.
                    if (text.length() > 512) {
                        bigText = bigText + text.substring(0, 512) + "...";
                    } else {
                        bigText = bigText + text;
                    }

                    bigTextStyle.bigText(bigText);
                }

                title = message.senderName;

                // The summary falls back from the account's label to the first To address, and
                // then to the message's recipient field when the account is unknown.
                FolderManager account = UserProfile.getAccounts().get(message.origin.accountUuid);

                if (account != null) {
                    summary = account.label;
                } else if (message.toAddresses.size() > 0) {
                    summary = message.toAddresses.get(0).address;
                } else {
                    summary = message.recipient;
                }

                bigTextStyle.setSummaryText(summary);
                guids.add(guid);

                // Per-account appearance: the archive action comes from primaryIdentity.isVisible,
                // the color from sortOrder and the small icon from totalCount, each read as
                // stored.
                if (account != null) {
                    archiveEnabled = account.primaryIdentity.isVisible;
                    accountColor = account.sortOrder;
                    smallIcon = account.totalCount;
                }

                // Only a non-empty avatar URL takes the asynchronous path. An empty URL falls
                // through to the letter icon below.
                if (message.senderImageUrl != null && !message.senderImageUrl.isEmpty()) {
                    final int notifyIcon = smallIcon;
                    final boolean notifyArchive = archiveEnabled;
                    final int notifyColor = accountColor;
                    final boolean notifySilent = alreadyNotified;

                    // Post the notification once the sender's avatar is loaded
                    awaitingAvatar = true;
                    // The values are handed to NotificationAvatarCallback, and this method returns
                    // without posting. The callback receives all inputs that displayNotification
                    // needs.
                    UserProfile.avatarLoader.loadBitmap(message.senderImageUrl, new NotificationAvatarCallback(this, builder, title, summary,
                            notifyIcon, bigTextStyle, guids, notifyArchive, notifyColor, notifySilent));

                    return;
                }

                // Picks a letter drawable from the first letter of the lowercased sender name.
                // Example: sender "Support" gives
                // "com.branezo.inky_secure:drawable/ic_avatar_character_s_icon".
                String iconName = "com.branezo.inky_secure:drawable/ic_avatar_character_"
                        + message.senderName.toLowerCase().substring(0, 1) + "_icon";

                // getIdentifier returns 0 when no drawable has that name, and the inbox icon is
                // used instead.
                int identifier = context.getResources().getIdentifier(iconName, null, null);

                largeIcon = identifier != 0 ? BitmapFactory.decodeResource(context.getResources(), identifier)
                        : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_inbox_white_24dp);
                style = bigTextStyle;
            } else {
                // Multi-message path. The title is the count plus a localized label, for example
                // "3 " followed by R.string.notification_new_messages.
                title = Integer.toString(count) + " " + context.getString(R.string.notification_new_messages);
                summary = context.getString(R.string.notification_new_mail);
                largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_inbox_white_24dp);

                int lineCount = 0;
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                style = inboxStyle;

                ArrayList<String> lines = new ArrayList<String>();

                // Counts are compared, not contents. Example: 3 pending and 3 notified make this
                // post silent, while 4 pending and 3 notified make it sound.
                if (pendingMessageIds.size() == notifiedMessageIds.size()) {
                    alreadyNotified = true;
                }

                // notifiedMessageIds is replaced with a copy of the pending set, so the next
                // comparison is against what this notification shows.
                notifiedMessageIds.clear();

                for (Integer id : pendingMessageIds) {
                    notifiedMessageIds.add(id);
                }

                // Newest messages first, at most six lines
                Iterator<Integer> iterator = new LinkedList<Integer>(pendingMessageIds).descendingIterator();

                // Every id goes into guids, even past the sixth line, so opening the notification
                // covers all pending messages. Example: 8 pending ids give 6 text lines and 8
                // guids.
                while (iterator.hasNext()) {
                    Integer id = iterator.next();
                    guids.add(id);

                    if (lineCount++ < 6) {
                        Message message = MessagePool.getMessage(id.intValue());

                        // A message missing from the pool adds no line but still uses one of the
                        // six slots.
                        if (message != null) {
                            String prefix = message.senderName + " - ";
                            lines.add(message.subject.isEmpty() ? prefix + context.getString(R.string.no_subject)
                                    : prefix + message.subject);
                        }
                    }
                }

                for (String line : lines) {
                    inboxStyle.addLine(line);
                }

                // Multiple messages use the default icon and no account color. No archive or trash
                // action is added, because displayNotification adds actions only when guids holds
                // one entry.
                smallIcon = R.drawable.ic_inbox_white_24dp;
                accountColor = 0;
                archiveEnabled = false;
            }

            // useAccountColor is false on this path, so the large icon is tinted with InkyBlue.
            displayNotification(builder, title, summary, smallIcon, largeIcon, style, guids, archiveEnabled,
                    accountColor, false, alreadyNotified);
        }
    }

    /**
     * Builds a comma-separated list with no trailing comma. Example: [3, 7, 12] gives "3,7,12", an
     * empty list gives "", and a null element appears as "null".
     */
    public static String joinIds(ArrayList<Integer> ids) {
        int numIds = ids.size();
        String result = "";

        for (int i = 0; i < numIds; i++) {
            result += String.valueOf(ids.get(i));

            if (i != numIds - 1) {
                result += ",";
            }
        }

        return result;
    }

    /**
     * Builds one {path, value} entry of the form used by SaveSetting and collected into
     * SaveSettingsBatch in sendMailboxSettings.
     */
    private JSONObject buildArraySetting(String name, JSONArray jArray) throws JSONException {
        JSONObject jb = new JSONObject();

        jb.put("path", name);
        jb.put("value", jArray);

        return jb;
    }

    /**
     * Fills the builder and posts it under NOTIFICATION_ID. Single-message posts get archive or
     * trash, reply and quick-reply actions plus a wearable extension. Every post gets a delete
     * intent that resets the notification state, and the sound is limited to one per five seconds.
     */
    final void displayNotification(NotificationCompat.Builder builder, String title, String summary, int smallIcon,
                                   Bitmap largeIcon, NotificationCompat.Style style, ArrayList<Integer> guids,
                                   boolean archiveEnabled, int accountColor, boolean useAccountColor, boolean silent) {
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(title);
        builder.setContentText(summary);

        // A null large icon skips scaling and tinting, and the notification shows no large icon.
        if (largeIcon != null) {
            int iconSize;

            // On Honeycomb and later the platform's large-icon width is used. Otherwise 64 dp is
            // converted to pixels, for example 128 px at density 2.0.
            if (AppHelper.supportsHoneycomb()) {
                iconSize = context.getResources()
                        .getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            } else {
                iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0F,
                        context.getResources().getDisplayMetrics());
            }

            // The icon is scaled to a square and then tinted with the account color or InkyBlue.
            Bitmap scaledIcon = Bitmap.createScaledBitmap(largeIcon, iconSize, iconSize, true);
            builder.setLargeIcon(AppHelper.tintBitmap(context, scaledIcon,
                    useAccountColor ? accountColor : context.getResources().getColor(R.color.InkyBlue)));
        }

        builder.setStyle(style);

        // Registers here as well as in broadcastIntent so that the queue drain works whichever of
        // the two runs first.
        if (!intentFilterRegistered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(QUEUED_INTENTS_ACTION));
            intentFilterRegistered = true;
        }

        Intent openIntent = new Intent(context, InboxPage.class);
        openIntent.setAction(Constants.notificationOpenAction);
        openIntent.putIntegerArrayListExtra("GUIDs", guids);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the GUIDs list always matches the latest notification.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The archive or trash action, reply and quick reply are added only for a single message.
        if (guids.size() == 1) {
            Intent removeIntent = new Intent(context, Dispatcher.class);

            // The account flag chooses between an archive action and a trash action; both carry
            // the same GUID extra.
            if (archiveEnabled) {
                removeIntent.setAction(Constants.notificationArchiveKey);
                removeIntent.putExtra("GUID", guids.get(0));
                // All these PendingIntents share request code 0 but differ in action string, which
                // keeps them distinct. FLAG_UPDATE_CURRENT refreshes the GUID extra on each post.
                PendingIntent removePending = PendingIntent.getBroadcast(context, 0, removeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.notification_archive_icon, context.getString(R.string.notification_archive), removePending);
            } else {
                removeIntent.setAction(Constants.notificationTrashKey);
                removeIntent.putExtra("GUID", guids.get(0));
                PendingIntent removePending = PendingIntent.getBroadcast(context, 0, removeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.notification_delete_icon, context.getString(R.string.notification_delete), removePending);
            }

            // The reply action opens the composer through onReceive without the one-click choices.
            Intent replyIntent = new Intent(context, Dispatcher.class);
            replyIntent.setAction(Constants.notificationReplyKey);
            replyIntent.putExtra("GUID", guids.get(0));
            PendingIntent replyPending = PendingIntent.getBroadcast(context, 0, replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.notification_reply_icon, context.getString(R.string.notification_reply), replyPending);

            // onReceive reads the typed or chosen text from this intent through RemoteInput.
            Intent quickReplyIntent = new Intent(context, Dispatcher.class);
            quickReplyIntent.setAction(Constants.notificationQuickReplyKey);
            quickReplyIntent.putExtra("GUID", guids.get(0));
            PendingIntent quickReplyPending = PendingIntent.getBroadcast(context, 0, quickReplyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // One-click replies are offered as voice reply choices
            String[] choices = new String[UserProfile.folderList.size()];
            // The choices are the html of each one-click reply, as stored by
            // processOneClickReplies. An empty folderList gives an empty choices array.
            for (int i = 0; i < UserProfile.folderList.size(); i++) {
                choices[i] = UserProfile.folderList.get(i).key;
            }

            // The entered text is stored under voiceReplyResultKey, the key onReceive reads back.
            RemoteInput remoteInput = new RemoteInput.Builder(Constants.voiceReplyResultKey)
                    .setLabel(context.getString(R.string.notification_quick_reply)).setChoices(choices).build();
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.notification_quick_reply_icon,
                    context.getString(R.string.notification_quick_reply), quickReplyPending).addRemoteInput(remoteInput).build();

            // The wearable extender carries its own quick-reply and archive or trash actions,
            // separate from the phone actions added above.
            NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
            extender.addAction(replyAction);

            Intent wearIntent = new Intent(context, Dispatcher.class);
            int wearIcon;
            String wearLabel;

            // Mirrors the phone action choice, but uses the wearable icons.
            if (archiveEnabled) {
                wearIntent.setAction(Constants.notificationArchiveKey);
                wearLabel = context.getString(R.string.notification_archive);
                wearIcon = R.drawable.wear_archive_icon;
            } else {
                wearIntent.setAction(Constants.notificationTrashKey);
                wearLabel = context.getString(R.string.notification_delete);
                wearIcon = R.drawable.wear_delete_icon;
            }

            wearIntent.putExtra("GUID", guids.get(0));
            PendingIntent wearPending = PendingIntent.getBroadcast(context, 0, wearIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            extender.addAction(new NotificationCompat.Action.Builder(wearIcon, wearLabel, wearPending).build());

            builder.extend(extender);
            // The account color is used for single-message posts; multi-message posts use the
            // status bar color instead.
            builder.setColor(accountColor);
        } else {
            builder.setColor(context.getResources().getColor(R.color.system_status_bar_color));
        }

        // Swiping the notification away sends NOTIFICATION_CLEARED_ACTION back to this receiver,
        // which resets the pending and notified sets. FLAG_ONE_SHOT with FLAG_CANCEL_CURRENT makes
        // a fresh PendingIntent on each post.
        Intent clearIntent = new Intent(context, Dispatcher.class);
        clearIntent.setAction(NOTIFICATION_CLEARED_ACTION);
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, clearIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // A silent post skips the sound check entirely, so it does not move lastNotificationTime
        // forward.
        if (!silent) {
            try {
                long currentTime = Calendar.getInstance().getTimeInMillis();

                // Example: a post at t=10000 ms plays the sound and sets the limit to 15000. A
                // post at 12000 is quiet, and one at 15001 may sound again.
                if (currentTime > lastNotificationTime) {
                    lastNotificationTime = currentTime + 5000;

                    // When the new-mail sound setting is off the time is still pushed forward, but
                    // no sound is attached.
                    if (UserProfile.settings.newMailSound) {
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                                NOTIFICATION_STREAM);
                    }
                }
            } catch (Exception ex) {
                Log.e("Dispatcher::displayNotification", ex.toString());
            }
        }

        // Reposting under the same id replaces any earlier new-mail notification.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Broadcasts a password change outcome directly; handlePasswordChanged and
     * handlePasswordNotChanged are its only callers.
     */
    private void sendPasswordStatus(ChangeState state) {
        Intent statusIntent = new Intent(PASSWORD_STATUS_RCVD_ACTION);
        statusIntent.putExtra("Result", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
    }

    /**
     * Walks an asset path. An empty listing is taken as a file and copied into cacheDir, while a
     * non-empty one creates the directory and recurses into each child. An IOException from list()
     * also falls back to copying the path as a file.
     */
    private void copyAssetDirectory(String path, AssetManager assetManager, File cacheDir, byte[] buffer) {
        try {
            String[] assets = assetManager.list(path);

            if (assets.length == 0) {
                copyAssetFile(path, assetManager, cacheDir, buffer);
            }

            new File(cacheDir, path).mkdirs();

            for (String asset : assets) {
                copyAssetDirectory(path + "/" + asset, assetManager, cacheDir, buffer);
            }
        } catch (IOException e) {
            copyAssetFile(path, assetManager, cacheDir, buffer);
        }
    }

    private void validateEntries(@NonNull JSONArray smimeAddresses) throws JSONException {
        for (int i = 0; i < smimeAddresses.length(); i++) {
            if (smimeAddresses.getJSONObject(i) != null) {
            }
        }
    }

    /**
     * Loads outgoing messages from a settings array. Valid entries are inserted sorted; then any
     * pooled message of this kind whose uuid is absent from the list is dropped, and the index is
     * rebuilt. Example: 5 entries with 1 failing loadFromJson give a messageCount of 4 and a
     * warning for 1.
     */
    private void processDrafts(@NonNull JSONArray draftList, boolean isDraftItem) throws JSONException {
        int validItems = 0;
        HashSet<String> validUuids = new HashSet<String>();

        if (draftList.length() > 0) {
            for (int i = 0; i < draftList.length(); i++) {
                JSONObject msgJson = draftList.getJSONObject(i);

                OutgoingMessage oMsg = new OutgoingMessage();
                // loadFromJson returning false leaves the entry out of the pool and out of the
                // count.
                boolean processed = oMsg.loadFromJson(msgJson);

                if (processed) {
                    MessagePool.insertSorted(oMsg, isDraftItem);

                    validUuids.add(oMsg.getUuid());

                    validItems++;
                }
            }
        }

        // Retaining by uuid must come after every insert, otherwise just-inserted messages would
        // be missing from validUuids and get removed.
        MessagePool.retainOutgoing(isDraftItem, validUuids);
        MessagePool.rebuildIndex(isDraftItem);

        // The flag chooses which mailbox count is updated, matching the list that retainOutgoing
        // and rebuildIndex worked on.
        if (isDraftItem) {
            UserProfile.draftsMailbox.messageCount = validItems;
        } else {
            UserProfile.outboxMailbox.messageCount = validItems;
        }

        // Issue a warning if not everything processed correctly
        if (draftList.length() != validItems) {
            Log.w("Dispatcher", "Bad draft data for " + (draftList.length() - validItems) + " messages");
        }

    }

    /**
     * Attaches a spec with fresh request defaults and a locator. Example: ids [4, 9] with a null
     * operator give {"ids":"4,9"}, because JSONObject.put with a null value removes the key. Each
     * call uses up one clientRequestId.
     */
    private void addLocatorSpec(JSONObject json, ArrayList<Integer> ids, String operator) throws JSONException {
        JSONObject spec = new JSONObject();
        addRequestDefaults(spec);

        JSONObject idObject = new JSONObject();
        idObject.put("ids", joinIds(ids));
        idObject.put("operator", operator);

        spec.put("locator", idObject);

        json.put("spec", spec);
    }

    /**
     * Copies both tag lists into the request without each tag's first character. It returns false
     * and adds nothing when either list is null, and callers then skip sending.
     */
    private boolean addTagLists(JSONObject trainTagger, ArrayList<String> alwaysTags, ArrayList<String> neverTags) throws JSONException {

        boolean result = false;

        if (alwaysTags == null || neverTags == null) {
            Log.e("TrainTagger Error", "Must set always and never tags to something");
        } else {
            result = true;

            // Tags need to let the # go...
            JSONArray alwaysTagsJson = new JSONArray();
            for (String tag : alwaysTags) {
                // Example: "#work" is sent as "work". handleTagAutoCompleteSuggestions adds the
                // "#" back on the way in.
                alwaysTagsJson.put(tag.substring(1));
            }

            trainTagger.put("always_tags", alwaysTagsJson);

            JSONArray neverTagJson = new JSONArray();
            for (String tag : neverTags) {
                neverTagJson.put(tag.substring(1));
            }

            trainTagger.put("never_tags", neverTagJson);
        }

        return result;
    }

    /**
     * Float counterpart of buildIntSetting; it is not used by sendFloatSetting, which builds its
     * own object.
     */
    private JSONObject buildFloatSetting(String name, float val) throws JSONException {
        JSONObject jb = new JSONObject();

        jb.put("path", name);
        jb.put("value", val);

        return jb;
    }

    /**
     * Streams the asset into cacheDir/path through the caller's buffer, so one buffer can serve
     * many files. A read returning 0 or -1 ends the copy. An IOException is logged, and nothing is
     * returned to the caller.
     */
    private void copyAssetFile(String path, AssetManager assetManager, File cacheDir, byte[] buffer) {
        File dstFile = new File(cacheDir, path);

        try {
            InputStream in = assetManager.open(path);
            OutputStream out = new FileOutputStream(dstFile);
            int numRead;

            while ((numRead = in.read(buffer)) > 0)
                out.write(buffer, 0, numRead);

            in.close();

            out.close();
        } catch (IOException e) {
            Log.e("Dispatcher::copyFileAsset", e.toString());
        }
    }

    /**
     * Broadcasts an alert request through the queue. If an identical alert is still waiting in
     * queuedIntents, the new one is dropped.
     */
    private void showAlert(String caption, String message, String style,
                           boolean isApprovalNeeded, String approvalId) {
        Intent alertRequest = new Intent(SHOW_ALERT_ACTION);
        alertRequest.putExtra("Title", caption);
        alertRequest.putExtra("Message", message);
        alertRequest.putExtra("Style", style);
        alertRequest.putExtra("ApprovalRequired", isApprovalNeeded);
        alertRequest.putExtra("ApprovalID", approvalId);


        // Only alerts still queued are compared; an alert already delivered does not block a
        // repeat.
        if (queuedIntents != null) {
            // Skip alerts that are already queued
            for (Intent tempIntent : queuedIntents) {
                if (SHOW_ALERT_ACTION.equals(tempIntent.getAction())) {
                    String queuedCaption = tempIntent.getStringExtra("Title");
                    String queuedMessage = tempIntent.getStringExtra("Message");
                    String queuedStyle = tempIntent.getStringExtra("Style");
                    boolean queuedIsApprovalNeeded = tempIntent.getBooleanExtra("ApprovalRequired", false);

                    // Two alerts match on title, message, style and approval flag; the approval id
                    // is not compared.
                    if (queuedCaption.equals(caption) && queuedMessage.equals(message) && queuedStyle.equals(style)
                            && queuedIsApprovalNeeded == isApprovalNeeded) {
                        return;
                    }
                }
            }

            // Alerts use normal priority, so they may wait in the queue like any other
            // broadcastIntent call.
            broadcastIntent(alertRequest, true);
        } else {
            broadcastIntent(alertRequest, true);
        }
    }

    /**
     * Updates each account that has a UUID, then prunes any account missing from the list. An
     * exception from any entry skips pruneAccounts for the whole pass.
     */
    private void processAccounts(JSONArray accounts) {
        if (accounts != null) {
            try {
                ArrayList<String> activeAccounts = new ArrayList<String>();

                for (int i = 0; i < accounts.length(); i++) {
                    // Null slots and entries without a UUID are skipped, and they are not counted
                    // as active accounts.
                    if (!accounts.isNull(i)) {
                        JSONObject account = accounts.getJSONObject(i);

                        if (account.isNull("UUID")) {
                            continue;
                        } else {
                            activeAccounts.add(account.getString("UUID"));
                            InkyCoreService.userProfile.updateAccount(account);
                        }
                    }
                }

                InkyCoreService.userProfile.pruneAccounts(activeAccounts);
            } catch (Exception ex) {
                Log.e("Dispatcher::processAccountSettings", ex.toString());
            }
        }
    }

    /**
     * Replaces UserProfile.identities from "email_addresses" and UserProfile.contactTags from
     * "messages". Each list is cleared just before it is refilled.
     */
    private void processAddresses(JSONObject annotations) throws JSONException {
        if (annotations != null) {

            JSONArray arEntries = annotations.getJSONArray("email_addresses");

            UserProfile.identities.clear();

            if (arEntries != null) {
                for (int i = 0; i < arEntries.length(); i++) {
                    ContactInfo ci = new ContactInfo();
                    ci.fromJson(arEntries.getJSONObject(i));

                    UserProfile.identities.add(ci);
                }
            }

            arEntries = annotations.getJSONArray("messages");

            UserProfile.contactTags.clear();

            if (arEntries != null) {
                for (int i = 0; i < arEntries.length(); i++) {
                    ContactTags tags = new ContactTags();
                    tags.fromJson(arEntries.getJSONObject(i));

                    UserProfile.contactTags.add(tags);
                }
            }
        }
    }

    /**
     * Replaces the set of approved remote-content senders with lowercased addresses when the key
     * is present; otherwise the old set stays. It also sets UserProfile.multiAccount.
     */
    private void processMessageDisplaySettings(JSONObject messageDisplay) throws JSONException {
        if (messageDisplay != null) {
            if (!messageDisplay.isNull("approved_remote_content_senders")) {
                UserProfile.seenAddresses = new HashSet<String>();

                JSONArray approvedRemoteSenders = messageDisplay.getJSONArray("approved_remote_content_senders");

                for (int i = 0; i < approvedRemoteSenders.length(); i++) {
                    String emailAddress = approvedRemoteSenders.getString(i);
                    // Lowercasing here means lookups in seenAddresses must also use lowercase
                    // addresses.
                    UserProfile.seenAddresses.add(emailAddress.toLowerCase());
                }
            }

            // multiAccount becomes true when "ask_before_displaying_remote_images" is missing or
            // false. sendRemoteImagesSetting writes that key as the inverse of its argument.
            UserProfile.multiAccount = (messageDisplay.isNull("ask_before_displaying_remote_images")
                    || !messageDisplay.getBoolean("ask_before_displaying_remote_images"));
        }
    }

    /**
     * Builds the {path, value} object that sendLocalStorageSetting sends and that
     * sendMailboxSettings puts into its batch.
     */
    private JSONObject buildIntSetting(String name, int value) throws JSONException {
        JSONObject jb = new JSONObject();

        jb.put("path", name);
        jb.put("value", value);

        return jb;
    }

    /**
     * An alert with no approval and no approval id.
     */
    private void showSimpleAlert(String caption, String message, String style) {
        showAlert(caption, message, style, false, null);
    }

    private void processDefaultBasis(JSONObject messageList) {
        if (!messageList.isNull("default_basis")) {
        }
    }

    /**
     * Rebuilds the one-click reply list only when the "oneclick" key is present. Each entry
     * becomes NameValuePair(html, name), the order that sendReplyOptions writes back.
     */
    private void processOneClickReplies(JSONObject oneClick) throws JSONException {
        if (!oneClick.isNull("oneclick")) {
            UserProfile.folderList.clear();

            JSONArray oneclicks = oneClick.getJSONArray("oneclick");

            if (oneclicks != null) {
                for (int i = 0; i < oneclicks.length(); i++) {
                    JSONObject entry = oneclicks.getJSONObject(i);

                    if (entry != null) {
                        // A missing "name" or "html" gives an empty string instead of skipping the
                        // entry.
                        String id = "";
                        String label = "";

                        if (!entry.isNull("name")) {
                            label = entry.getString("name");
                        }

                        if (!entry.isNull("html")) {
                            id = entry.getString("html");
                        }

                        UserProfile.folderList.add(new NameValuePair(id, label));
                    }
                }
            }
        }
    }

    /**
     * Applies device settings, decides whether a security prompt is needed, and loads per-account
     * flags from local_storage. Any exception stops the remaining steps, but settings.fromJson has
     * already been applied by then.
     */
    private void processDeviceSettings(JSONObject device) {
        // Check if we need to suppress security question
        try {
            UserProfile.settings.fromJson(device.toString());

            // The prompt starts as needed. "have_security_question", "trusted" or
            // "suppress_security_prompt" set to true turns it off, and once off, later keys are
            // not read. Example: {"have_security_question":false,"trusted":true} means no prompt.
            boolean displaySecurityPrompt = true;

            if (!device.isNull("have_security_question")) {
                displaySecurityPrompt = !device.getBoolean("have_security_question");
            }

            if (displaySecurityPrompt && !device.isNull("trusted")) {
                displaySecurityPrompt = !device.getBoolean("trusted");
            }

            if (displaySecurityPrompt && !device.isNull("suppress_security_prompt")) {
                displaySecurityPrompt = !device.getBoolean("suppress_security_prompt");
            }

            // UserProfile.settingsLoaded is set by handleSettings only after this runs, so only
            // the first settings load can raise the prompt.
            if (displaySecurityPrompt && !UserProfile.settingsLoaded) {
                securityPromptNeeded = true;
                pendingPrompt = UserProfile.idPrefix;
            }

            // UserProfile.getAccounts() is checked per key, so processAccounts must already have
            // loaded the accounts; handleSettings calls it first.
            if (!device.isNull("local_storage")) {
                // Keys look like "<account>-AllowEncryptedNotifications"
                JSONArray arConfigs = device.getJSONArray("local_storage");

                for (int i = 0; i < arConfigs.length(); i++) {
                    JSONObject configDatum = arConfigs.getJSONObject(i);

                    // Entries missing a key or a value are skipped.
                    if (configDatum == null || configDatum.isNull("key") || configDatum.isNull("value")) {
                        continue;
                    }

                    String key = configDatum.getString("key");

                    if (key.contains("-AllowEncryptedNotifications")) {
                        // Splitting at the last hyphen keeps hyphens that belong to the uuid.
                        // Example: "1-2-3-AllowEncryptedNotifications" gives uuid "1-2-3".
                        int pos = key.lastIndexOf('-');
                        String uuid = key.substring(0, pos);

                        if (UserProfile.getAccounts().containsKey(uuid)) {
                            FolderManager acc = UserProfile.getAccounts().get(uuid);
                            // Any non-zero value sets the account's dirty flag, which
                            // showNotifications reads when deciding what an encrypted message
                            // shows.
                            acc.dirty = (configDatum.getInt("value") != 0);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("processDeviceSettings", ex.toString());
        }


    }

    /**
     * Converts each address with its own toJson, in list order.
     */
    private JSONArray draftAddressesToJson(ArrayList<DraftAddressInfo> infos) throws JSONException {
        JSONArray jArray = new JSONArray();

        for (DraftAddressInfo di : infos) {
            jArray.put(di.toJson());
        }

        return jArray;
    }

    /**
     * Updates the folders of one account from an origin entry. It copies names, flags and sort
     * order, sets icons, and reads three per-folder view preferences. Then it re-sorts the
     * account's folders. The "feeds" account is skipped, and any exception stops the rest of this
     * origin.
     */
    private void processOrigin(JSONObject originInfo) {
        try {
            String account_uid = originInfo.getString("account_uid");
            JSONArray info = originInfo.getJSONArray("info");

            if (account_uid == null || info == null || account_uid.equals("feeds")) {
                return;
            }

            for (int j = 0; j < info.length(); j++) {
                JSONObject entry = info.getJSONObject(j);

                // Entries without a "folder" name are skipped silently.
                if (entry != null && !entry.isNull("folder")) {
                    String folderName = entry.getString("folder");

                    FolderItem folderItem = UserProfile.getFolder(account_uid, folderName);

                    if (folderItem != null) {

                        // A missing "label" becomes an empty string, but a missing "delimiter"
                        // throws and ends this origin.
                        folderItem.label = entry.has("label") ? entry.getString("label") : "";
                        folderItem.delimiter = entry.getString("delimiter");
                        folderItem.accountUid = account_uid;
                        folderItem.name = folderName;

                        // Folders without "sort_index" get 100.
                        if (entry.isNull("sort_index")) {
                            folderItem.sortPriority = 100;
                        } else {
                            folderItem.sortPriority = entry.getInt("sort_index");
                        }

                        // Without "flags", every flag resets to false except selectable.
                        if (entry.isNull("flags")) {
                            // Default all flags to false except selectable
                            folderItem.selectable = true;
                            folderItem.collapsed = false;
                            folderItem.isArchive = false;
                            folderItem.isAllMail = false;
                            folderItem.isSent = false;
                            folderItem.isArchiveLike = false;
                            folderItem.pinned = false;
                        } else {
                            JSONObject flags = entry.getJSONObject("flags");

                            // Default selectable to true
                            folderItem.selectable = flags == null || flags.isNull("selectable") ||
                                    flags.getInt("selectable") == 1;
                            // collapsed mirrors the "drafts" flag and pinned mirrors the
                            // "calendar" flag, as stored.
                            folderItem.collapsed = flags != null && !flags.isNull("drafts") && flags.getInt("drafts") == 1;

                            folderItem.isArchive = flags != null && !flags.isNull("archive") && flags.getInt("archive") == 1;
                            folderItem.isAllMail = flags != null && !flags.isNull("allmail") && flags.getInt("allmail") == 1;

                            // isSent is true if any one of "sent", "sent2" or "sent3" equals 1.
                            folderItem.isSent = flags != null && (
                                    (!flags.isNull("sent") && flags.getInt("sent") == 1) ||
                                            (!flags.isNull("sent2") && flags.getInt("sent2") == 1) ||
                                            (!flags.isNull("sent3") && flags.getInt("sent3") == 1)
                            );

                            // Derived after isAllMail and isArchive are assigned, so it must stay
                            // below those two lines.
                            folderItem.isArchiveLike = folderItem.isAllMail || folderItem.isArchive;
                            folderItem.pinned = flags != null && !flags.isNull("calendar") && flags.getInt("calendar") == 1;
                        }

                        // visible becomes true only for special_name "inbox". When special_name is
                        // missing, visible keeps its previous value.
                        if (!entry.isNull("special_name")) {
                            String specialName = entry.getString("special_name");

                            folderItem.setIconByName(specialName);

                            folderItem.visible = "inbox".equals(specialName);
                        } else {
                            folderItem.setIconByName(null);
                        }

                        // Per-folder view preferences are stored locally under
                        // "<folderSettingKey>:<key>:<account>:<folder>". Example: account "acc1"
                        // and folder "Work" use "<folderSettingKey>:<limitKey>:acc1:Work".
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                Constants.preferencesName, Context.MODE_PRIVATE);

                        // Defaults to 0 when the preference has never been saved.
                        folderItem.count = sharedPref.getInt(
                                Constants.folderSettingKey + ":" + Constants.limitKey +
                                        ":" + account_uid + ":" + folderName, 0);

                        // Defaults to Constants.conversationKey.
                        folderItem.parentUuid = sharedPref.getString(
                                Constants.folderSettingKey + ":" + Constants.basisKey + ":" + account_uid + ":" + folderName,
                                Constants.conversationKey);

                        // Defaults to Constants.timeKey.
                        folderItem.sourceUuid = sharedPref.getString(
                                Constants.folderSettingKey + ":" + Constants.criteriaKey + ":" + account_uid + ":" + folderName,
                                Constants.timeKey);
                    } else {
                        // A folder name that UserProfile.getFolder does not know is logged and
                        // skipped.
                        Log.e("Dispatcher::processOrigin", "Rcvd null folder for acct: " +
                                account_uid + ", folder: " + entry.getString("folder"));
                    }
                }
            }

            FolderManager account = UserProfile.getAccounts().get(account_uid);

            if (account != null) {
                // Sorting once after all entries means the order reflects every sort_index from
                // this origin.
                account.sortFolders();
            }
        } catch (Exception ex) {
            Log.e("Dispatcher::processOrigin", ex.toString());
        }


    }

    /**
     * Builds one display address for a draft recipient. A non-null "addrSpec" is used as is. A
     * non-blank friendly name gives "Name <address>". Otherwise the bare "address" is used.
     */
    private static String formatAddress(JSONObject recipient) throws JSONException {
        String address;

        if (!recipient.isNull("addrSpec")) {
            address = recipient.getString("addrSpec");
        } else if (!recipient.isNull("friendlyName") && !recipient.getString("friendlyName").trim().isEmpty()) {
            // A name containing a comma and no quote is wrapped in quotes so the comma is not read
            // as a separator. Example: "Sales, East" gives "\"Sales, East\" <addr>".
            if (!recipient.getString("friendlyName").contains("\"") && recipient.getString("friendlyName").contains(",")) {
                address = "\"" + recipient.getString("friendlyName").trim() + "\" <" + recipient.getString("address") + ">";
            } else {
                address = recipient.getString("friendlyName").trim() + " <" + recipient.getString("address") + ">";
            }
        } else {
            address = recipient.getString("address");
        }

        return address;

    }

    /**
     * Shows an alert only when the action failed. The core's action id is passed as ApprovalID,
     * the same kind of id that sendApproval sends back with the user's decision.
     */
    private void handleActionStatus(String json) throws JSONException {
        JSONObject alertData = new JSONObject(json);

        String id = alertData.getString("id");
        boolean actionSuccess = alertData.getBoolean("success");
        boolean actionApproval = alertData.getBoolean("approval");

        Log.d("Action Status Data is", ":" + json);

        if (!actionSuccess) {
            JSONObject errorData = alertData.getJSONObject("alert");
            String caption = errorData.getString("caption");
            String message = errorData.getString("html");
            String dialogStyle = errorData.getString("dialog_style");

            // The approval flag comes from the reply's top level, while caption, text and style
            // come from its "alert" object.
            showAlert(caption, message, dialogStyle, actionApproval, id);
        }
    }

    /**
     * Shows a plain alert with the caption, HTML text and dialog style from the reply.
     */
    private void handleAlert(String json) throws JSONException {
        JSONObject alertData = new JSONObject(json);

        Log.d("Alert JSON Data is", ":" + json);

        String caption = alertData.getString("caption");
        String message = alertData.getString("html");
        String dialogStyle = alertData.getString("dialog_style");

        showSimpleAlert(caption, message, dialogStyle);
    }

    /**
     * Turns an AutoComplete reply into AddressSuggestion entries for the current
     * autoCompleteCallback. A reply missing "id" or "suggestions" is reported as an error with id
     * 0 and a null list.
     */
    private void handleAutoCompleteSuggestions(String json) throws JSONException {
        JSONObject acData = new JSONObject(json);

        int id = 0;
        ArrayList<AddressSuggestion> addressSuggestions = null;

        ArrayList<String> addresses = new ArrayList<String>();

        boolean isError = (acData.isNull("id") || acData.isNull("suggestions"));

        if (!isError) {
            // The id is sent as a string and parsed back to an int; a non-numeric id throws out of
            // the handler.
            id = Integer.parseInt(acData.getString("id"));

            JSONArray suggestions = acData.getJSONArray("suggestions");

            addressSuggestions = new ArrayList<AddressSuggestion>(suggestions.length());

            for (int i = 0; i < suggestions.length(); i++) {
                JSONObject suggestion = suggestions.getJSONObject(i);

                if (suggestion != null) {
                    String address = suggestion.getString("address");

                    // Duplicate addresses keep only the first entry. Example: [(addr1, Ann),
                    // (addr1, Bob)] gives one suggestion named Ann.
                    if (!addresses.contains(address)) {
                        // The name falls back to R.string.unknown when "full_name" is missing,
                        // empty, or the literal text "null".
                        String name = context.getString(R.string.unknown);

                        if (!suggestion.isNull("full_name")) {
                            String tempName = suggestion.getString("full_name");

                            if (tempName != null && !tempName.isEmpty() && !"null".equals(tempName)) {
                                name = tempName;
                            }
                        }

                        addressSuggestions.add(new AddressSuggestion(name, address));
                        addresses.add(address);
                    }
                }
            }

        }

        // With no listener set, the parsed suggestions are dropped.
        if (autoCompleteCallback != null) {
            autoCompleteCallback.onResultReady(id, isError, addressSuggestions);
        }
    }

    /**
     * Stores bandwidth figures on known accounts and on UserProfile, then broadcasts
     * BANDWIDTH_UPDATED. Missing numbers become 0, and estimates for unknown accounts are skipped.
     */
    private void handleBandwidth(String json) throws JSONException {
        JSONObject bandwidthJson = new JSONObject(json);

        if (!bandwidthJson.isNull("estimates")) {
            JSONArray estimates = bandwidthJson.getJSONArray("estimates");

            for (int i = 0; i < estimates.length(); i++) {
                JSONObject estimate = estimates.getJSONObject(i);

                if (estimate != null && !estimate.isNull("account_uid")) {
                    String accountId = estimate.getString("account_uid");

                    if (UserProfile.getAccounts().containsKey(accountId)) {
                        FolderManager account = UserProfile.getAccounts().get(accountId);

                        if (account == null) {
                            continue;
                        }

                        // incoming_bps goes to lastUpdateTime and outgoing_bps to lastFetchTime,
                        // as the fields are named in FolderManager.
                        account.lastUpdateTime = estimate.isNull("incoming_bps") ? 0 : estimate.getInt("incoming_bps");
                        account.lastFetchTime = estimate.isNull("outgoing_bps") ? 0 : estimate.getInt("outgoing_bps");
                    }
                }
            }
        }

        // "fetchers" is stored in UserProfile.maxAttachmentSize, or 0 when missing.
        UserProfile.maxAttachmentSize = bandwidthJson.isNull("fetchers") ? 0 : bandwidthJson.getInt("fetchers");

        // The global figures go to lastSyncTime (incoming) and lastUpdateTime (outgoing) on
        // UserProfile.
        if (!bandwidthJson.isNull("global")) {
            JSONObject globalData = bandwidthJson.getJSONObject("global");

            UserProfile.lastSyncTime = globalData.isNull("incoming_bps") ? 0 : globalData.getInt("incoming_bps");
            UserProfile.lastUpdateTime = globalData.isNull("outgoing_bps") ? 0 : globalData.getInt("outgoing_bps");
        }

        // The broadcast is sent even when no account matched.
        Intent sysBandwidth = new Intent(BANDWIDTH_UPDATED_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sysBandwidth);
    }

    /**
     * Records a connection check for one account and protocol in a CertificateCheckResult, then
     * broadcasts CONN_STATUS_RCVD. The result is reused across calls for the same protocol.
     */
    private void handleConnectionStatus(String json) {
        try {
            JSONObject verificationJson = new JSONObject(json);

            String accountUUID = verificationJson.getString("account_uid");
            ServerProtocol protocol = ServerProtocol.parseProtocol(verificationJson.getString("protocol"));
            boolean success = verificationJson.getBoolean("success");

            FolderManager accountData = UserProfile.getAccounts().get(accountUUID);

            // An unknown account returns from inside the try, so no broadcast is sent for it.
            if (accountData == null) {
                Log.e("handleConnectionStatus", "NULL Account Data for UUID: " + accountUUID);

                return;
            }

            CertificateCheckResult ccr;

            // One CertificateCheckResult per protocol is created on first use and then updated in
            // place.
            if (accountData.statuses.containsKey(protocol)) {
                ccr = accountData.statuses.get(protocol);
            } else {
                ccr = new CertificateCheckResult();

                accountData.statuses.put(protocol, ccr);
            }

            // The server name goes to description and the port number to errorCode, as stored.
            ccr.description = verificationJson.getString("server");
            ccr.errorCode = verificationJson.getInt("port");
            // Messages are replaced on every check, so text from an earlier failure does not carry
            // over.
            ccr.messages = new ArrayList<String>();

            if (success) {
                ccr.state = VerificationState.GOOD;
            } else {
                // A failed check must carry "problems"; without it a JSONException leaves state
                // unchanged, but the broadcast below is still sent.
                JSONObject problems = verificationJson.getJSONObject("problems");

                // The first matching case wins: policy violation, disabled, OAuth failure, auth
                // failure, certificate failure, deferred, auth problem, and otherwise a general
                // failure. Example: both "disabled" and "auth_failure" true give DISABLED.
                if (!verificationJson.isNull("best_attempt") && !verificationJson.getJSONObject("best_attempt").isNull("policy_violation") &&
                        verificationJson.getJSONObject("best_attempt").getBoolean("policy_violation")) {
                    ccr.state = VerificationState.POLICY_VIOLATION;

                    ccr.messages.add(verificationJson.getJSONObject("best_attempt").getString("error_message"));
                } else if (!problems.isNull("disabled") && problems.getBoolean("disabled")) {
                    ccr.state = VerificationState.DISABLED;
                } else if (!problems.isNull("oauth_failure") && problems.getBoolean("oauth_failure")) {
                    ccr.state = VerificationState.OAUTH_FAIL;
                } else if (!problems.isNull("auth_failure") && problems.getBoolean("auth_failure")) {
                    ccr.state = VerificationState.AUTH_FAIL;
                } else if (!problems.isNull("cert_validation_failure") && problems.getBoolean("cert_validation_failure")) {
                    ccr.state = VerificationState.CERT_FAIL;
                    // The certificate is cleared first and set again only when the best attempt
                    // carries one with a fingerprint.
                    ccr.certificate = null;

                    if (!verificationJson.isNull("best_attempt")) {
                        JSONObject attemptObj = verificationJson.getJSONObject("best_attempt");

                        if (!attemptObj.isNull("validation_error")) {
                            ccr.messages.add(attemptObj.getString("validation_error"));
                            // hostname is filled from the attempt's "transport" field.
                            ccr.hostname = attemptObj.getString("transport");

                            if (!attemptObj.isNull("certificate")) {
                                JSONObject certificate = attemptObj.getJSONObject("certificate");

                                if (!certificate.isNull("fingerprint")) {
                                    ccr.certificate = new CertificateInfo(certificate);
                                }
                            }
                        }
                    }
                } else if (!problems.isNull("deferred") && problems.getBoolean("deferred")) {
                    ccr.state = VerificationState.DEFERRED;
                } else if (!problems.isNull("auth_problem") && problems.getBoolean("auth_problem")) {
                    // An auth problem can collect several messages, one per true flag, in the
                    // order checked below.
                    ccr.state = VerificationState.AUTH_PROBLEM;

                    if (!problems.isNull("command_failure") && problems.getBoolean("command_failure")) {
                        ccr.messages.add(context.getString(R.string.login_error_command_failure));
                    }

                    if (!problems.isNull("auth_requires_user_permission") && problems.getBoolean("auth_requires_user_permission")) {
                        ccr.messages.add(context.getString(R.string.login_error_user_permission_required));
                    }

                    if (!problems.isNull("connection_failure") && problems.getBoolean("connection_failure")) {
                        ccr.messages.add(context.getString(R.string.login_error_connection_failure));
                    }

                    if (!problems.isNull("internal_error") && problems.getBoolean("internal_error")) {
                        ccr.messages.add(context.getString(R.string.login_error_internal_error));
                    }

                    if (!problems.isNull("unavailable") && problems.getBoolean("unavailable")) {
                        ccr.messages.add(context.getString(R.string.login_error_temporarily_unavailable));
                    }

                    if (!problems.isNull("deactivated") && problems.getBoolean("deactivated")) {
                        ccr.messages.add(context.getString(R.string.login_error_account_deactivated));
                    }

                    if (!problems.isNull("expired_password") && problems.getBoolean("expired_password")) {
                        ccr.messages.add(context.getString(R.string.login_error_password_expired));
                    }

                    if (!problems.isNull("suspicious_activity") && problems.getBoolean("suspicious_activity")) {
                        ccr.messages.add(context.getString(R.string.login_error_suspicious_activity));
                    }

                    if (!problems.isNull("server_error") && problems.getBoolean("server_error")) {
                        ccr.messages.add(context.getString(R.string.login_error_server_error));
                    }

                    if (!problems.isNull("connection_limit") && problems.getBoolean("connection_limit")) {
                        ccr.messages.add(context.getString(R.string.login_error_connection_limit));
                    }

                    if (!problems.isNull("login_limit") && problems.getBoolean("login_limit")) {
                        ccr.messages.add(context.getString(R.string.login_error_login_limit));
                    }

                    if (!problems.isNull("provider_settings") && problems.getBoolean("provider_settings")) {
                        ccr.messages.add(context.getString(R.string.login_error_bad_provider_settings));
                    }

                    if (!problems.isNull("nxdomain") && problems.getBoolean("nxdomain")) {
                        ccr.messages.add(context.getString(R.string.login_error_nxdomain));
                    }

                } else {
                    ccr.state = VerificationState.GENERAL_FAIL;
                }

                // Every failure ends with at least one message; a generic connection error is
                // added when no case supplied one.
                if (ccr.messages.isEmpty()) {
                    ccr.messages.add(context.getString(R.string.error_general_connection));
                }
            }
        } catch (Exception ex) {
            Log.e("handleConnectionStatusException", ex.toString());
        }

        // Sent after any exception too, except for the unknown-account return above.
        Intent statusIntent = new Intent(CONN_STATUS_RCVD_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
    }

    /**
     * Applies full details to contacts already in ContactPool and broadcasts CONTACT_INFO_UPDATED
     * with the cids it updated. Cids not in the pool are logged and left out.
     */
    private void handleContactDetails(String json) throws JSONException {
        ArrayList<Integer> cids = new ArrayList<Integer>();

        JSONObject contactJson = new JSONObject(json);

        if (!contactJson.isNull("contacts")) {
            JSONArray contacts = contactJson.getJSONArray("contacts");

            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);

                if (contact != null) {
                    int cid = contact.getInt("cid");
                    String contactUuid = contact.getString("UUID");

                    // A contact must already be in the pool, normally from handleContactViewInfo,
                    // before its details can be applied.
                    VCard vcard = ContactPool.getContact(cid);

                    if (vcard != null) {
                        cids.add(cid);

                        // The UUID is stored before loadFromJson, which is the same order the JSON
                        // is read.
                        ContactPool.setUuid(cid, contactUuid);

                        vcard.loadFromJson(contact);

                    } else {
                        Log.e("Dispatcher::handleContactDetails", "NULL contact for CID: " + cid);
                    }
                } else {
                    Log.e("Dispatcher::handleContactDetails", "Invalid CID for entry " + i);
                }
            }
        }

        // Broadcast even when the list is empty, so a waiting screen still hears back.
        Intent contactInfoIntent = new Intent(CONTACT_INFO_UPDATED_ACTION);
        contactInfoIntent.putIntegerArrayListExtra("CIDs", cids);
        LocalBroadcastManager.getInstance(context).sendBroadcast(contactInfoIntent);

    }

    /**
     * Adds header-only VCards for a contact list and broadcasts their cids with the reply's name.
     * Entries missing "cid" or "name" are skipped.
     */
    private void handleContactViewInfo(String json) throws JSONException {
        JSONObject contactJson = new JSONObject(json);

        // Read outside the try: a reply without "name" throws out of the handler, and no broadcast
        // is sent.
        String name = contactJson.getString("name");
        ArrayList<Integer> cids = new ArrayList<Integer>();

        try {
            if (!contactJson.isNull("contacts")) {
                JSONArray contacts = contactJson.getJSONArray("contacts");

                if (contacts != null && contacts.length() > 0) {
                    for (int j = 0; j < contacts.length(); j++) {
                        JSONObject contact = contacts.getJSONObject(j);

                        if (contact != null && !contact.isNull("cid") && !contact.isNull("name")) {
                            int cid = contact.getInt("cid");
                            String contactName = contact.getString("name");

                            // Only cid and name are known at this point; handleContactDetails
                            // fills in the rest later.
                            ContactPool.addContact(new VCard(cid, contactName));
                            cids.add(cid);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure inside the list still ends in a broadcast carrying the cids gathered
            // before it.
            Log.e("Dispatcher::handleContactViewInfo", ex.toString());
        }

        // getContactHeaders sends its counter value as "name", and this broadcast passes the
        // reply's name on as the Name extra.
        Intent contactListIntent = new Intent(CONTACTS_RECEIVED_ACTION);
        contactListIntent.putExtra("Name", name);
        contactListIntent.putIntegerArrayListExtra("CIDs", cids);
        LocalBroadcastManager.getInstance(context).sendBroadcast(contactListIntent);
    }

    /**
     * Answers the core's ready message with UIReady, which carries fixed view and search limits
     * plus the icon mapping and character list. One second later it asks for a license refresh.
     */
    private void handleCoreReady(String coreReadyStr) throws JSONException {
        JSONObject coreInfo = new JSONObject(coreReadyStr);

        String gitDescription = coreInfo.getString("git_descriptor");

        // The core's "git_descriptor" is stored in UserProfile.lastError, as that field is named.
        UserProfile.lastError = gitDescription;

        JSONObject iconIdMapper = new JSONObject();

        JSONArray featureArray = new JSONArray();


        // Create a json object for our icons
        for (Map.Entry<String, String> icon : UserProfile.providerIcons.entrySet()) {
            // Provider icon pairs are copied key to value into a JSON object.
            iconIdMapper.put(icon.getKey(), icon.getValue());
        }

        // Create a json array for our features
        for (Map.Entry<String, Boolean> entry : UserProfile.characterIconFlags.entrySet()) {
            // Only the keys of characterIconFlags are sent; their Boolean values are not used.
            featureArray.put(entry.getKey());
        }

        // These strings are nested as values of uiReadyStr, whose own serialization escapes their
        // quotes. That is why no manual escaping is done here, unlike in startCore.
        String iconConfigStr = iconIdMapper.toString();
        String featureStr = featureArray.toString();

        JSONObject uiReadyStr = new JSONObject();
        uiReadyStr.put("local_file_scheme", "file");
        uiReadyStr.put("enforce_action_limits", true);
        uiReadyStr.put("view_limit", 1000);
        uiReadyStr.put("search_limit", 250);
        uiReadyStr.put("providerid_icon_mapping_json", iconConfigStr);
        uiReadyStr.put("available_character_icons_json", featureStr);
        uiReadyStr.put("maximum_unread_count", 99);
        uiReadyStr.put("faceted_search_enabled", false);
        uiReadyStr.put("maximum_facet_count", 99);

        // Now time to respond back to the server
        nativeInterface.jniOutSendUIJsonToCore("UIReady", uiReadyStr.toString());

        // Small delay for intents
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception from the delayed call is logged and does not reach the core
                    // thread.
                    sendRefreshLicenses();
                } catch (Exception ex) {
                    Log.e("Dispatcher::handleCoreReady", ex.toString());
                }
            }
        }, 1000);
    }

    /**
     * Maps the CreateAccount reply to an AvailabilityState and broadcasts it with the userid
     * through the queue. Results other than UNAVAILABLE, AVAILABLE and OK stay UNKNOWN.
     */
    private void handleCreateAccount(String json) throws JSONException {
        JSONObject accountStr = new JSONObject(json);

        String resultStr = accountStr.getString("result");

        AvailabilityState availability = AvailabilityState.UNKNOWN;

        if (resultStr == null) {
            Log.e("Dispatcher::handleCreateAccount", "NULL result");
        } else {
            if ("UNAVAILABLE".equals(resultStr)) {
                availability = AvailabilityState.UNAVAILABLE;
            } else if ("AVAILABLE".equals(resultStr)) {
                availability = AvailabilityState.AVAILABLE;
            } else if ("OK".equals(resultStr)) {
                availability = AvailabilityState.OK;
            }

            Intent availIntent = new Intent(CREATE_ACCOUNT_RESULT_ACTION);
            // A reply without "userid" throws here, before anything is broadcast.
            availIntent.putExtra("UserId", accountStr.getString("userid"));
            availIntent.putExtra("Result", availability);

            broadcastIntent(availIntent, true);
        }
    }

    /**
     * Logs the full reply and shows its "message" under the localized critical-failure title with
     * style "critical".
     */
    private void handleCriticalFailure(String json) throws JSONException {
        JSONObject alertStr = new JSONObject(json);

        String message = alertStr.getString("message");

        Log.e("Critical Core Failure", json);

        showSimpleAlert(context.getString(R.string.alert_critical_failure), message, "critical");
    }

    private void handleDefaultVCard(String unused) {
    }

    /**
     * Copies the queued, running and attempts state of one outgoing message onto its sender.
     * Drafts are searched first, then the outbox, and only the first match is updated. An unknown
     * uuid changes nothing.
     */
    private void handleDraftActionStatus(String json) throws JSONException {
        JSONObject statusStr = new JSONObject(json);

        String uuid = statusStr.getString("uuid");

        boolean running = false;
        boolean queued = false;
        int attempts = 0;

        // Missing flags read as false and missing attempts as 0.
        queued = (!statusStr.isNull("queued") && statusStr.getBoolean("queued"));
        running = (!statusStr.isNull("running") && statusStr.getBoolean("running"));
        attempts = statusStr.isNull("attempts") ? 0 : statusStr.getInt("attempts");

        for (OutgoingMessage msg : MessagePool.getDrafts()) {
            if (msg.getUuid().equals(uuid)) {

                // Update draft status with server data
                msg.sender.queued = queued;
                msg.sender.attempts = attempts;
                msg.sender.running = running;

                return;
            }
        }

        for (OutgoingMessage msg : MessagePool.getOutbox()) {
            if (msg.getUuid().equals(uuid)) {

                // Update draft status with server data
                msg.sender.queued = queued;
                msg.sender.attempts = attempts;
                msg.sender.running = running;

                return;
            }
        }
    }

    /**
     * Reports the final delivery result for a uuid through the queue, so it can wait until the UI
     * gate opens.
     */
    private void handleDraftDeliveryStatus(String json) throws JSONException {
        JSONObject statusStr = new JSONObject(json);

        String uuid = statusStr.getString("uuid");
        boolean successful = statusStr.getBoolean("success");

        Intent statusIntent = new Intent(DRAFT_DELIVERY_RCVD_ACTION);
        statusIntent.putExtra("Successful", successful);
        statusIntent.putExtra("UUID", uuid);

        broadcastIntent(statusIntent, true);
    }

    /**
     * Unlike the delivery status, this is sent directly. A missing "message" becomes an empty
     * string.
     */
    private void handleDraftSendingStatus(String json) throws JSONException {
        Intent statusIntent;

        JSONObject statusStr = new JSONObject(json);

        String uuid = statusStr.getString("uuid");

        boolean successful = statusStr.getBoolean("success");
        String dmessage = statusStr.isNull("message") ? "" : statusStr.getString("message");

        statusIntent = new Intent(DRAFT_SENDING_RCVD_ACTION);
        statusIntent.putExtra("Successful", successful);
        statusIntent.putExtra("Message", dmessage);
        statusIntent.putExtra("UUID", uuid);

        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
    }

    /**
     * Passes an address's tags to annotationsCallback. A reply without annotations gives the
     * requested address (or "") and a null list. Otherwise each tag object becomes a
     * SerializableAccount around a CountedText.
     */
    private void handleEmailAddressAnnotationsLookup(String json) throws JSONException {
        JSONObject lookupJson = new JSONObject(json);

        if (lookupJson.isNull("annotations")) {

            if (annotationsCallback != null) {
                String emailAddrStr = lookupJson.isNull("email_address") ? "" : lookupJson.getString("email_address");

                annotationsCallback.onEntriesReceived(emailAddrStr, null);
            }

        } else {
            JSONObject annotations = lookupJson.getJSONObject("annotations");

            String emailAddressStr = annotations.getString("email_address");
            ArrayList<SerializableAccount> tags = new ArrayList<SerializableAccount>();

            if (!annotations.isNull("tags")) {
                JSONArray tagArray = annotations.getJSONArray("tags");

                if (tagArray.length() > 0) {

                    for (int i = 0; i < tagArray.length(); i++) {
                        JSONObject tagStr = tagArray.getJSONObject(i);
                        CountedText tagInfo;

                        if (tagStr != null) {
                            tagInfo = new CountedText(tagStr);

                            tags.add(new SerializableAccount(tagInfo));
                        }
                    }
                }
            }

            // With no listener set, the parsed tags are dropped.
            if (annotationsCallback != null) {
                annotationsCallback.onEntriesReceived(emailAddressStr, tags);
            }
        }
    }

    /**
     * Records whether an address can receive encrypted mail and whether it was invited, keyed by
     * address, then broadcasts INVITE_LIST_UPDATED. A reply without "email_address" is ignored
     * with no broadcast.
     */
    private void handleEmailAddressEncryptionResults(String json) throws JSONException {
        JSONObject encryptionJson = new JSONObject(json);

        if (!encryptionJson.isNull("email_address")) {
            String emailAddr = encryptionJson.getString("email_address");
            boolean canEncrypt = !encryptionJson.isNull("can_encrypt") && encryptionJson.getBoolean("can_encrypt");
            boolean invited = !encryptionJson.isNull("invited") && encryptionJson.getBoolean("invited");
            boolean success = !encryptionJson.isNull("success") && encryptionJson.getBoolean("success");

            // can_encrypt is stored in hasPublicKey, invited in enabled, and success in verified.
            // Missing flags read as false.
            InviteAddressInfo invite = new InviteAddressInfo();
            invite.address = emailAddr;
            invite.hasPublicKey = canEncrypt;
            invite.enabled = invited;
            invite.verified = success;

            // A later result for the same address replaces the earlier one.
            UserProfile.inviteAddresses.put(emailAddr, invite);

            Intent inviteUpdated = new Intent(INVITE_LIST_UPDATED_ACTION);
            LocalBroadcastManager.getInstance(context).sendBroadcast(inviteUpdated);
        }
    }

    private void handleIncomingCommandStatus(String unused) {
    }

    /**
     * Appends to UserProfile.characterIds from "strings" and to UserProfile.providers from
     * "origins". Neither list is cleared here, so repeated replies add to what is already there.
     */
    private void handleInterns(String json) throws JSONException {
        JSONObject internsJson = new JSONObject(json);

        JSONArray stringArray;
        JSONArray origins;

        stringArray = internsJson.isNull("strings") ? null : internsJson.getJSONArray("strings");

        if (stringArray != null) {
            for (int i = 0; i < stringArray.length(); i++) {
                UserProfile.characterIds.add(stringArray.getString(i));
            }
        }

        origins = internsJson.isNull("origins") ? null : internsJson.getJSONArray("origins");

        if (origins != null && origins.length() > 0) {
            for (int j = 0; j < origins.length(); j++) {
                JSONObject origin = origins.getJSONObject(j);

                if (origin != null) {
                    // Missing fields become empty strings instead of skipping the origin.
                    String protocol = origin.isNull("protocol") ? "" : origin.getString("protocol");
                    String accountUid = origin.isNull("account_uid") ? "" : origin.getString("account_uid");
                    String folder = origin.isNull("folder") ? "" : origin.getString("folder");
                    String uid = origin.isNull("uid") ? "" : origin.getString("uid");

                    ActionAdapter act = new ActionAdapter(protocol, accountUid, folder, uid);

                    UserProfile.providers.add(act);
                }
            }
        }
    }

    private void handleInviteView(String unused) {
    }

    /**
     * Records the core's userid and announces startup; userName must be set first because
     * broadcastCoreStartup sends it.
     */
    private void handleJNICoreReady(String json) throws JSONException {
        JSONObject coreReadyStr = new JSONObject(json);

        userName = coreReadyStr.getString("userid");

        broadcastCoreStartup();
    }

    /**
     * Stores the license fields on UserProfile under the field names shown, then broadcasts
     * LICENSE_UPDATED through the queue. Missing booleans read as false, numbers as 0 and strings
     * as "".
     */
    private void handleLicenseStatus(String json) throws JSONException {
        JSONObject licenseStr = new JSONObject(json);

        UserProfile.hasPendingSync = (!licenseStr.isNull("trial") && licenseStr.getBoolean("trial"));
        UserProfile.syncIntervalMinutes = licenseStr.isNull("trial_days_remaining") ? 0 : licenseStr.getInt("trial_days_remaining");
        UserProfile.notificationsEnabled = (!licenseStr.isNull("license_required") && licenseStr.getBoolean("license_required"));
        UserProfile.offlineMode = (!licenseStr.isNull("unlicensed") && licenseStr.getBoolean("unlicensed"));
        UserProfile.defaultSignature = licenseStr.isNull("license_description") ? "" : licenseStr.getString("license_description");
        UserProfile.sourceUuid = licenseStr.isNull("license_long_description") ? "" : licenseStr.getString("license_long_description");
        UserProfile.selectedUuid = licenseStr.isNull("freemium_description") ? "" : licenseStr.getString("freemium_description");
        // A valid-until value of 0 means open-ended.
        long licenseValidUntilTimestamp = licenseStr.isNull("license_valid_until") ? 0 : licenseStr.getLong("license_valid_until");

        if (licenseValidUntilTimestamp == 0) {
            UserProfile.defaultAccountName = context.getString(R.string.open_ended);
        } else {
            Calendar licenseValidUntil = GregorianCalendar.getInstance();
            // The value is multiplied by 1000 before setTimeInMillis, so it is taken as seconds.
            // The result is shown with Date.toString in the device's default zone.
            licenseValidUntil.setTimeInMillis(licenseValidUntilTimestamp * 1000);

            UserProfile.defaultAccountName = licenseValidUntil.getTime().toString();
        }

        UserProfile.displayName = licenseStr.isNull("license_customer") ? "" : licenseStr.getString("license_customer");

        UserProfile.accountUuid = licenseStr.isNull("license_seat_holder") ? "" : licenseStr.getString("license_seat_holder");

        if (UserProfile.accountUuid != null) {
            b_2.d(UserProfile.accountUuid);
        }

        // Receivers read the updated UserProfile fields, which are all assigned before this
        // broadcast.
        Intent licenseIntent = new Intent(LICENSE_UPDATED_ACTION);
        broadcastIntent(licenseIntent, true);
    }

    private void handleLoadingStatus(String unused) {
    }

    /**
     * Handles the Login reply; the broadcast itself is built by issueLoginIntent.
     */
    private void handleLogin(String json) throws JSONException {
        // The raw reply is stored before parsing, so issueLoginIntent reads the same text here and
        // later from attemptLoginIfNeeded.
        loginResponse = json;

        JSONObject loginStr = new JSONObject(json);

        if (loginStr.has("result") && UserProfile.currentAccountEmail != null) {
            if ("OK".equals(loginStr.getString("result"))) {
                saveToFile(loginStr.getString("userid"), UserProfile.currentAccountEmail);
                UserProfile.currentAccountEmail = null;
            }
        }

        issueLoginIntent();
    }

    /**
     * Broadcasts the logout result, closes the core socket and sends the UI an "exit" command.
     * These steps sit in finally, so they run even when the reply cannot be parsed; the result is
     * then "".
     */
    private void handleLogout(String json) {
        String result = "";

        try {
            JSONObject logoutJson = new JSONObject(json);
            result = logoutJson.getString("result");
        } catch (Exception ex) {
            Log.e("handleLogout", ex.toString());
        } finally {
            Intent logoutIntent = new Intent(LOGOUT_RESULT_ACTION);
            logoutIntent.putExtra("LogoutResult", result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(logoutIntent);

            nativeInterface.jniOutCloseCoreSocket();

            String[] args = {"exit"};
            nativeInterface.jniOutSendUICmdToUI(args);
        }
    }

    /**
     * Refreshes the mailbox list and the duplicate-source uuid list, then broadcasts
     * CATALOG_UPDATED. A reply without "mailboxes" changes nothing and sends no broadcast.
     */
    private void handleMailboxCatalog(String json) throws JSONException {
        JSONObject mailboxJson = new JSONObject(json);

        if (!mailboxJson.isNull("mailboxes")) {
            JSONArray mailboxes = mailboxJson.getJSONArray("mailboxes");

            if (!mailboxJson.isNull("duplicate_source_uuids")) {
                JSONArray duplicatesJson = mailboxJson.getJSONArray("duplicate_source_uuids");

                // pinnedUuids is replaced only when the reply carries "duplicate_source_uuids".
                UserProfile.pinnedUuids.clear();
                for (int i = 0; i < duplicatesJson.length(); i++) {
                    UserProfile.pinnedUuids.add(duplicatesJson.getString(i));
                }
            }

            UserProfile.refreshMailboxes(mailboxes);

            // Send a broadcast to the app to notify it of the catalog update
            Intent messagesIntent = new Intent();
            messagesIntent.setAction(CATALOG_UPDATED_ACTION);

            LocalBroadcastManager.getInstance(context).sendBroadcast(messagesIntent);
        }
    }

    /**
     * Applies a batch of message updates to MessagePool, broadcasts the changed ids, and may
     * refresh the new-mail notification. An exception on any message stops the remaining ones and
     * the broadcast.
     */
    private void handleMessages(String json) {
        try {
            JSONObject messageJson = new JSONObject(json);

            JSONArray arMessages = messageJson.getJSONArray("message");

            // "update_only" true reaches updateMessage as false through the negation below.
            boolean isNewMessage = !messageJson.isNull("update_only") && messageJson.getBoolean("update_only");
            boolean includesParts = !messageJson.isNull("parts") && messageJson.getBoolean("parts");
            boolean includesSnippets = (!messageJson.isNull("snippets") && messageJson.getBoolean("snippets"));
            int i = 0;

            JSONObject tempJson;
            int mid;

            ArrayList<Integer> processedGuids = new ArrayList<Integer>();

            while (i < arMessages.length()) {
                tempJson = arMessages.getJSONObject(i);

                mid = tempJson.getInt("mid");
                // The flags for parts and snippets tell the pool which fields this reply carries.
                MessagePool.updateMessage(mid, tempJson, !isNewMessage, includesParts, includesSnippets);

                processedGuids.add(mid);

                i++;
            }

            // An empty batch sends no MESSAGES_UPDATED broadcast.
            if (processedGuids.size() > 0) {
                // Send a broadcast to the app to notify it of the message changes
                Intent messagesIntent = new Intent(MESSAGES_UPDATED_ACTION);
                messagesIntent.putIntegerArrayListExtra("UpdatedGUIDs", processedGuids);

                broadcastIntent(messagesIntent, true);

            }

            // Runs after every reply, even an empty one.
            MessagePool.init();

            // Notifications are posted only when the gate reports false. Each reply can fill in a
            // message that showNotifications was waiting for.
            if (!InboxPage.canShowOldInkyWarning(false)) {
                showNotifications();
            }

        } catch (Exception ex) {
            Log.e("Dispatcher::handleMessages", ex.toString());
        }
    }

    private void handleMessageToSend(String json) {
        Log.e("handleMessageToSend", "This legacy method should never be called");
    }

    /**
     * Builds an OutgoingMessage for a reply, forward or resumed draft from the core's NewDraft
     * data, queues it with MessagePool.enqueueRetry, and broadcasts REPLY_FORWARD_RCVD with any
     * bounce details. Any parse error drops the whole draft and is logged.
     */
    private void handleNewDraft(String json) {
        try {
            JSONObject response = new JSONObject(json);

            OutgoingMessage oMsg = new OutgoingMessage();

            JSONObject messageJson = response.getJSONObject("message");

            String uuid = messageJson.getString("uuid");

            // The uuid ties this message to later draft status replies, which match on uuid.
            oMsg.setUuid(uuid);

            if (!messageJson.isNull("account_uid")) {
                oMsg.accountUid = messageJson.getString("account_uid");
            }

            if (messageJson.has("alias")) {
                oMsg.alias = messageJson.getInt("alias");
            }

            // A missing "msgtype" makes the draft NEW.
            if (messageJson.has("msgtype")) {
                oMsg.type = MessageType.fromValue(messageJson.getString("msgtype"));
            } else {
                oMsg.type = MessageType.NEW;
            }

            // Each recipient is formatted by formatAddress, so a quoted friendly name survives
            // into the composer.
            if (!messageJson.isNull("to_infos")) {
                JSONArray to_infos = messageJson.getJSONArray("to_infos");

                for (int i = 0; i < to_infos.length(); i++) {
                    JSONObject recepient = to_infos.getJSONObject(i);

                    oMsg.addRecipient(RecipientType.TO, formatAddress(recepient));
                }
            }

            if (!messageJson.isNull("cc_infos")) {
                JSONArray cc_infos = messageJson.getJSONArray("cc_infos");
                for (int i = 0; i < cc_infos.length(); i++) {
                    JSONObject recepient = cc_infos.getJSONObject(i);

                    oMsg.addRecipient(RecipientType.CC, formatAddress(recepient));
                }
            }

            if (!messageJson.isNull("bcc_infos")) {
                JSONArray bcc_infos = messageJson.getJSONArray("bcc_infos");
                for (int i = 0; i < bcc_infos.length(); i++) {
                    JSONObject recepient = bcc_infos.getJSONObject(i);

                    oMsg.addRecipient(RecipientType.BCC, formatAddress(recepient));
                }
            }

            if (!messageJson.isNull("reply_all_cc_infos")) {
                JSONArray reply_all_cc_infos = messageJson.getJSONArray("reply_all_cc_infos");
                for (int i = 0; i < reply_all_cc_infos.length(); i++) {
                    JSONObject recepient = reply_all_cc_infos.getJSONObject(i);

                    oMsg.addRecipient(RecipientType.REPLY_ALL_CC, formatAddress(recepient));
                }
            }

            // "other_headers" is required, as an array of [name, value] pairs; without it the
            // draft is dropped.
            JSONArray other_headers = messageJson.getJSONArray("other_headers");
            for (int i = 0; i < other_headers.length(); i++) {
                JSONArray headerPair = other_headers.getJSONArray(i);

                oMsg.addOtherHeader(headerPair.getString(0), headerPair.getString(1));
            }

            // A missing subject becomes the localized "no subject" text.
            oMsg.subject = messageJson.isNull("subject") ? context.getString(R.string.no_subject) :
                    messageJson.getString("subject");

            // A missing body becomes an empty string in FULL format.
            oMsg.setBody(messageJson.isNull("body_html") ? "" : messageJson.getString("body_html"),
                    BodyFormat.FULL);

            // Attachments
            if (!messageJson.isNull("attachments")) {
                JSONArray attachments = messageJson.getJSONArray("attachments");
                // isHtml ends up true only when at least one attachment failed to parse. When
                // "attachments" is missing, isHtml keeps its default.
                boolean shouldConvertBody = true;
                boolean attachmentsParsed;

                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject attachment = attachments.getJSONObject(i);

                    Attachment att = new Attachment();

                    attachmentsParsed = att.loadFromJson(attachment);

                    if (attachmentsParsed) {
                        oMsg.addAttachment(att);
                    } else {
                        shouldConvertBody = false;
                    }
                }

                oMsg.isHtml = !shouldConvertBody;
            }

            if (!messageJson.isNull("signature_div_id")) {
                oMsg.signatureDivId = messageJson.getString("signature_div_id");
            }

            // "original_signed" is stored in isDirty and "original_encrypted" in isLocked.
            oMsg.isDirty = messageJson.has("original_signed") && messageJson.getBoolean("original_signed");
            oMsg.isLocked = messageJson.has("original_encrypted") && messageJson.getBoolean("original_encrypted");

            MessagePool.enqueueRetry(oMsg);

            Intent messageIntent = new Intent(REPLY_FORWARD_RCVD_ACTION);

            // Any non-null "bounced" value marks the draft bounced. The message and description
            // are added when present.
            if (!messageJson.isNull("bounced")) {
                messageIntent.putExtra("Bounced", true);
                oMsg.bounced = true;

                if (!messageJson.isNull("bounce_message")) {
                    String bounceMessage = messageJson.getString("bounce_message");

                    messageIntent.putExtra("BounceMessage", bounceMessage);
                    oMsg.bounceMessage = bounceMessage;
                }

                if (!messageJson.isNull("bounce_description")) {
                    String bounceInfo = messageJson.getString("bounce_description");

                    messageIntent.putExtra("BounceDescription", bounceInfo);
                    oMsg.bounceDescription = bounceInfo;
                }
            }

            // Sent directly, not through the queue.
            LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);

        } catch (Exception ex) {
            Log.e("Exception is", ex.toString());
        }
    }

    /**
     * Handles a new-mail event in one of two ways. When the gate reports true, it plays the sound
     * at most once per five seconds and posts a toast. Otherwise, unless secure mode is on, it
     * records the ids for the notification and asks the core for their data.
     */
    private void handleNewMail(String json) {
        try {
            // This path neither records ids nor posts a notification.
            if (InboxPage.canShowOldInkyWarning(false)) {
                long currentTime = Calendar.getInstance().getTimeInMillis();

                // Shares lastNotificationTime with displayNotification, so the two sound paths
                // together play at most once per five seconds.
                if (currentTime > lastNotificationTime) {
                    lastNotificationTime = currentTime + 5000;

                    if (UserProfile.settings.newMailSound) {
                        try {
                            Uri notificationTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // Any failure in the media setup is printed and skipped; the toast is
                            // still posted.
                            MediaPlayer mp = MediaPlayer.create(context, notificationTone);
                            mp.reset();
                            mp.setAudioStreamType(NOTIFICATION_STREAM);
                            mp.setLooping(false);
                            mp.setDataSource(context, notificationTone);
                            mp.prepare();
                            mp.start();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    new Handler(Looper.getMainLooper()).post(new NewMailToastRunnable(this));
                }
            } else if (!UserProfile.settings.isSecureMode()) {
                // Secure mode skips both the notification and the fetch.
                JSONObject messageJson = new JSONObject(json);

                JSONArray messageIds = messageJson.getJSONArray("messages");
                String idsToFetch = "";
                JSONObject entry;
                int mid;


                int msgCount = messageIds.length();

                // Example: [{"mid":5},{"mid":9}] adds 5 and 9 to the pending set and builds "5,9"
                // to fetch.
                for (int i = 0; i < msgCount; i++) {
                    entry = messageIds.getJSONObject(i);

                    if (entry != null && !entry.isNull("mid")) {
                        mid = entry.getInt("mid");


                        // The set drops duplicates, so a repeated mid keeps its first position in
                        // the order.
                        pendingMessageIds.add(mid);
                        hasNewMessages = true;


                        idsToFetch += Integer.toString(mid);

                        if (i < msgCount - 1) {
                            idsToFetch += ",";
                        }
                    }
                }

                // Parts are requested only when exactly one message is pending, the case where
                // showNotifications shows a body preview.
                sendMessagesRequest(idsToFetch, pendingMessageIds.size() == 1, false, false);
            }
        } catch (Exception ex) {
            Log.e("HandleNewMail", ex.toString());
        }
    }

    private void handleNotification(String unused) {
    }

    /**
     * Passes each origin in the list to processOrigin. A malformed origin is logged there and does
     * not stop the others.
     */
    private void handleOrigins(String json) throws JSONException {
        JSONObject originsStr = new JSONObject(json);

        JSONArray originList = originsStr.getJSONArray("origins");

        for (int i = 0; i < originList.length(); i++) {
            processOrigin(originList.getJSONObject(i));
        }
    }

    /**
     * Passes parsed addresses to addressParseCallback with the reply's id. When no listener is
     * set, the reply is not parsed.
     */
    private void handleParseAddressLine(String json) throws JSONException {
        JSONObject addressJson = new JSONObject(json);

        if (addressParseCallback != null) {

            ArrayList<Message.AddressInfo> addresses = new ArrayList<Message.AddressInfo>();

            JSONArray jAddress = addressJson.getJSONArray("addresses");

            if (jAddress != null) {
                for (int i = 0; i < jAddress.length(); i++) {
                    JSONObject tempObject = jAddress.getJSONObject(i);

                    if (tempObject != null) {
                        // A missing name or address becomes an empty string.
                        addresses.add(new Message.AddressInfo(tempObject.isNull("friendlyName") ? "" : tempObject.getString("friendlyName"),
                                tempObject.isNull("address") ? "" : tempObject.getString("address")));
                    }
                }
            }

            // The reply's id is passed back so the listener can match it to the id it sent with
            // sendParseAddressLine.
            addressParseCallback.onAddressesReceived(addressJson.getString("id"), addresses);
        }
    }

    private void handlePasswordChanged(String unused) {
        sendPasswordStatus(ChangeState.CHANGED);
    }

    private void handlePasswordNotChanged(String unused) {
        sendPasswordStatus(ChangeState.NOT_CHANGED);
    }

    /**
     * Broadcasts the PasswordReset result, the userid when present, and the security question only
     * when the result is OK.
     */
    private void handlePasswordReset(String json) throws JSONException {
        JSONObject responseJson = new JSONObject(json);

        Intent resetIntent = new Intent(PASSWORD_RESET_STATUS_ACTION);

        String result = responseJson.getString("result");

        resetIntent.putExtra("Result", result);

        if (!responseJson.isNull("userid")) {
            resetIntent.putExtra("UserId", responseJson.getString("userid"));
        }

        if ("OK".equals(result) && !responseJson.isNull("question")) {
            String question = responseJson.getString("question");

            resetIntent.putExtra("Question", question);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(resetIntent);
    }

    /**
     * Stores password-strength results on UserProfile.addressBook under the field names shown,
     * then broadcasts PWORD_STR_UPDATED.
     */
    private void handlePasswordStrength(String json) throws JSONException {
        JSONObject strengthJson = new JSONObject(json);

        // Missing flags read as false, missing text as "" and a missing score as 0.
        UserProfile.addressBook.allowed = (!strengthJson.isNull("allowed") && strengthJson.getBoolean("allowed"));

        UserProfile.addressBook.invalid = (!strengthJson.isNull("invalid") && strengthJson.getBoolean("invalid"));
        UserProfile.addressBook.invalidReason = strengthJson.isNull("invalid_reason") ? "" : strengthJson.getString("invalid_reason");
        UserProfile.addressBook.crackTimeDisplay = strengthJson.isNull("crack_time_display") ? "" : strengthJson.getString("crack_time_display");
        UserProfile.addressBook.score = strengthJson.isNull("score") ? 0 : strengthJson.getInt("score");

        Intent strengthIntent = new Intent(PWORD_STR_UPDATED_ACTION);

        LocalBroadcastManager.getInstance(context).sendBroadcast(strengthIntent);
    }

    /**
     * Broadcasts where the core cached an attachment, using the same mid and part_number keys that
     * sendPreviewAttachment sends.
     */
    private void handlePreviewAttachment(String json) throws JSONException {
        JSONObject attachmentsJson = new JSONObject(json);

        int guid = attachmentsJson.getInt("mid");
        int partNumber = attachmentsJson.getInt("part_number");
        String data = attachmentsJson.getString("pathname");

        Intent attachmentIntent = new Intent(ATTACHMENT_CACHED_ACTION);
        attachmentIntent.putExtra("MID", guid);
        attachmentIntent.putExtra("PartNumber", partNumber);
        attachmentIntent.putExtra("PathName", data);

        LocalBroadcastManager.getInstance(context).sendBroadcast(attachmentIntent);
    }

    /**
     * Broadcasts log-upload progress. "message" is required; missing flags read as false.
     */
    private void handleSendLogStatus(String json) throws JSONException {
        JSONObject statusJson = new JSONObject(json);

        String details = statusJson.getString("message");

        boolean isComplete = (!statusJson.isNull("complete") && statusJson.getBoolean("complete"));
        boolean isSuccess = (!statusJson.isNull("success") && statusJson.getBoolean("success"));

        Intent statusIntent = new Intent(SEND_LOGS_RESULT_ACTION);
        statusIntent.putExtra("Status", details);
        statusIntent.putExtra("Complete", isComplete);
        statusIntent.putExtra("Success", isSuccess);

        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
    }

    /**
     * Sets the image URL as the label of the contact URL entries whose address equals the reply's
     * address, then broadcasts SENDER_PROFILE_RCVD. The address match is exact and case-sensitive.
     */
    private void handleSenderProfile(String json) throws JSONException {
        JSONObject contactJson = new JSONObject(json);

        if (!contactJson.isNull("UUID") && !contactJson.isNull("email_address")) {
            String uuidStr = contactJson.getString("UUID");

            // The contact is found by the UUID that sendSenderProfile sent.
            VCard contact = ContactPool.getContactByUuid(uuidStr);

            if (contact == null) {
                Log.e("Dispatcher::handleSenderProfile", "Invalid contact for UUID: " + uuidStr);
            } else {
                String emailStr = contactJson.getString("email_address");

                for (VCardUrl uri : contact.urls) {
                    if (uri.address.equals(emailStr)) {
                        // A non-empty image URL replaces the label, a null one clears it, and an
                        // empty string leaves the label unchanged.
                        if (!contactJson.isNull("image_url")) {
                            if (!contactJson.getString("image_url").isEmpty()) {
                                uri.label = contactJson.getString("image_url");
                            }
                        } else {
                            uri.label = "";
                        }
                    }
                }

                Intent responseIntent = new Intent(SENDER_PROFILE_RCVD_ACTION);
                LocalBroadcastManager.getInstance(context).sendBroadcast(responseIntent);
            }
        } else {
            Log.e("Dispatcher::handleSenderProfile", "NULL UUID or Email Address");
        }
    }

    /**
     * Broadcasts sending suggestions for the latest request only, with the sender suggestion,
     * addresses to add, and first-time recipients. Any parse error drops the whole reply.
     */
    private void handleSendingSuggestionResults(String json) {
        try {
            JSONObject receivedSuggestions = new JSONObject(json);

            // Only the latest suggestion request is answered
            if (Integer.valueOf(receivedSuggestions.getString("id")) == suggestionId) {
                Intent suggestionIntent = new Intent(SEND_SUGGESTION_RCVD_ACTION);
                suggestionIntent.putExtra("SenderSuggestion", receivedSuggestions.getString("sender_suggestion"));

                if (!receivedSuggestions.isNull("add_suggestions")) {
                    ArrayList<Message.AddressInfo> infos = new ArrayList<Message.AddressInfo>();

                    JSONArray suggestArray = receivedSuggestions.getJSONArray("add_suggestions");

                    for (int i = 0; i < suggestArray.length(); i++) {
                        JSONObject jObject = suggestArray.getJSONObject(i);

                        // Both "full_name" and "address" are required for every suggested address.
                        Message.AddressInfo info = new Message.AddressInfo(jObject.getString("full_name"), jObject.getString("address"));

                        infos.add(info);
                    }

                    suggestionIntent.putParcelableArrayListExtra("AddSuggestions", infos);
                }

                // Present only when the core sends "first_time_recipient_emails"; otherwise the
                // extra is missing.
                if (!receivedSuggestions.isNull("first_time_recipient_emails")) {
                    ArrayList<String> emails = new ArrayList<String>();

                    JSONArray firstArray = receivedSuggestions.getJSONArray("first_time_recipient_emails");

                    for (int i = 0; i < firstArray.length(); i++) {
                        emails.add(firstArray.getString(i));
                    }

                    suggestionIntent.putStringArrayListExtra("FirstTimeEmails", emails);
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(suggestionIntent);
            }
        } catch (Exception ex) {
            Log.e("handleSendingSuggestionResults", ex.toString());
        }
    }

    /**
     * Applies a full Settings reply in a fixed order: accounts, mailboxes, drafts and outbox,
     * annotations, general settings, then device settings. It then marks settings as loaded and
     * broadcasts SETTINGS_CHANGED. A reply flagged "defaults" is ignored entirely.
     */
    private void handleSettings(String json) throws JSONException {
        JSONObject settings = new JSONObject(json);

        // Skip defaults if they're received
        if (settings.isNull("defaults") || !settings.getBoolean("defaults")) {
            try {
                // Accounts come first because later steps, such as the per-account flags in
                // processDeviceSettings, look accounts up by uuid.
                processAccounts(settings.getJSONArray("accounts"));

                // The S/MIME addresses are only walked here; nothing from them is stored.
                if (!settings.isNull("smime_addresses")) {
                    validateEntries(settings.getJSONArray("smime_addresses"));
                }

                UserProfile.updateAccountMailboxes(settings.getJSONArray("mailboxes"));

                // The outbox is emptied before the drafts and outbox lists are reloaded. If
                // "outbox" is absent it stays empty. MessagePool keeps outbox mail in its drafts
                // list and drafts in its outbox list (the flag passed by processDrafts).
                MessagePool.getDrafts().clear();

                // A missing "drafts" key leaves the drafts list and count as they were.
                // processDrafts only prunes lists it is given.
                if (!settings.isNull("drafts")) {
                    processDrafts(settings.getJSONArray("drafts"), true);
                }

                if (!settings.isNull("outbox")) {
                    processDrafts(settings.getJSONArray("outbox"), false);
                }

                if (!settings.isNull("annotations")) {
                    processAddresses(settings.getJSONObject("annotations"));
                }

                // "message_display" is required inside "general"; a missing one throws and skips
                // everything after it in this try.
                if (!settings.isNull("general")) {
                    JSONObject general = settings.getJSONObject("general");

                    processMessageDisplaySettings(general.getJSONObject("message_display"));

                    if (!general.isNull("message_list")) {
                        processDefaultBasis(general.getJSONObject("message_list"));
                    }

                    if (!general.isNull("reply")) {
                        processOneClickReplies(general.getJSONObject("reply"));
                    }

                    // Only the first predefined signature is used, stored as NameValuePair(html,
                    // name). An empty "predefined" array leaves the previous value.
                    if (!general.isNull("signature")) {
                        JSONObject signatureSettings = general.getJSONObject("signature");
                        JSONArray signatureArray = signatureSettings.getJSONArray("predefined");
                        JSONObject signatureObject;

                        if (signatureArray.length() > 0) {
                            signatureObject = signatureArray.getJSONObject(0);

                            String html = "";

                            if (!signatureObject.isNull("html")) {
                                html = signatureObject.getString("html");
                            }

                            String name = "";

                            if (!signatureObject.isNull("name")) {
                                name = signatureObject.getString("name");
                            }

                            UserProfile.folderInfo = new NameValuePair(html, name);

                            Log.d("Dispatcher::processMessageDisplaySettings", "Default Signature: " + UserProfile.folderInfo.key);
                        }
                    }
                }

                // Device settings run last, so UserProfile.settingsLoaded is still false for the
                // first reply when processDeviceSettings checks it.
                if (!settings.isNull("device")) {
                    processDeviceSettings(settings.getJSONObject("device"));
                }

                // Set before the broadcast: its receivers run on the main thread and read them.
                UserProfile.settingsLoaded = true;
                settingsLoaded = true;
                broadcastIntent(new Intent(SETTINGS_CHANGED_ACTION), true);
            } catch (Exception ex) {
                Log.e("Dispatcher:handleSettings", ex.toString());
            }

            // Set again after the try, so the flags become true even when parsing failed partway.
            UserProfile.settingsLoaded = true;
            settingsLoaded = true;

            // Each non-default settings reply also re-checks network and battery state.
            InkySysEventReceiver.checkConnectivity(context);
            InkySysEventReceiver.checkBattery(context);
        }
    }

    /**
     * The whole reply is passed to DiscoveryManager unparsed.
     */
    private void handleSettingsDiscovery(String json) throws JSONException {
        DiscoveryManager.handleResponse(json);
    }

    /**
     * Asks the core again for messages it marked stale that the pool still holds. Messages whose
     * details were requested are fetched with parts, and the rest are fetched without.
     */
    private void handleStaleMessages(String json) throws JSONException {
        JSONObject staleMessages = new JSONObject(json);

        String staleMessagesData = staleMessages.getString("mids");
        String detailField = "";
        String summaryField = "";

        // Example: "3, 8,x" tries 3 and 8 after trimming; "x" fails to parse and is skipped
        // silently.
        String[] messageIds = staleMessagesData.split(",");

        Message tempMessage;

        for (String messageId : messageIds) {
            try {
                int mid = Integer.parseInt(messageId.trim());

                if (MessagePool.hasMessage(mid)) {
                    tempMessage = MessagePool.getMessage(mid);

                    if (tempMessage != null) {
                        // Each id goes into one of the two lists depending on whether its details
                        // were requested.
                        if (tempMessage.detailsRequested) {
                            if (!detailField.isEmpty()) {
                                detailField += ",";
                            }

                            detailField += mid;
                        } else {
                            if (!summaryField.isEmpty()) {
                                summaryField += ",";
                            }

                            summaryField += mid;
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }

        // At most two requests are sent, and none when no listed id is in the pool.
        if (!detailField.isEmpty()) {
            sendMessagesRequest(detailField, true, false, false);
        }

        if (!summaryField.isEmpty()) {
            sendMessagesRequest(summaryField, false, false, false);
        }
    }

    /**
     * Passes tag suggestions to tagListCallback with the reply's id, each tag restored to "#name"
     * form and wrapped as SerializableAccount.
     */
    private void handleTagAutoCompleteSuggestions(String json) throws JSONException {
        JSONObject tagJson = new JSONObject(json);

        String id = tagJson.getString("id");

        CountedText tagInfo;

        ArrayList<SerializableAccount> tags = new ArrayList<SerializableAccount>();

        if (!tagJson.isNull("suggestions")) {

            JSONArray tagArray = tagJson.getJSONArray("suggestions");

            for (int i = 0; i < tagArray.length(); i++) {
                String tagStr = tagArray.getString(i);

                // Empty strings are skipped.
                if (tagStr != null && !tagStr.isEmpty()) {
                    tagInfo = new CountedText("#" + tagStr);

                    tags.add(new SerializableAccount(tagInfo));
                }
            }

        }

        // requestTagSuggestions swaps in its own listener, so replies may go to it instead of an
        // earlier requestTagAutoComplete caller.
        if (tagListCallback != null) {
            tagListCallback.onEntriesReceived(id, tags);
        }
    }

    private void handleUI(String unused) {
    }

    /**
     * Updates the new-mail flag of each known mailbox and marks the listed new-mail messages, then
     * broadcasts NEW_MAIL_UPDATED through the queue. A reply without "statuses" is ignored with no
     * broadcast.
     */
    private void handleUIMailboxes(String json) throws JSONException {
        JSONObject mailboxes = new JSONObject(json);

        if (!mailboxes.isNull("statuses")) {

            Mailbox mailbox;
            String accountId;

            JSONObject entry;
            JSONArray mailboxesJson = mailboxes.getJSONArray("statuses");

            for (int i = 0; i < mailboxesJson.length(); i++) {
                entry = mailboxesJson.getJSONObject(i);

                if (!entry.isNull("UUID")) {
                    accountId = entry.getString("UUID");

                    // Statuses for mailboxes UserProfile does not know are skipped.
                    if (UserProfile.getMailboxes().containsKey(accountId)) {
                        mailbox = UserProfile.getMailbox(accountId);
                        // A missing "newmail" reads as false, so it clears the flag.
                        mailbox.newMail = (!entry.isNull("newmail") && entry.getBoolean("newmail"));

                        if (!entry.isNull("newmail_mids")) {
                            JSONArray unreadMessagesJson = entry.getJSONArray("newmail_mids");
                            Message message;

                            for (int j = 0; j < unreadMessagesJson.length(); j++) {
                                message = MessagePool.getMessage(unreadMessagesJson.getInt(j));

                                if (message != null) {
                                    // Sets isLocal on each listed message that is in the pool, as
                                    // stored. Nothing here sets it back to false.
                                    message.isLocal = true;
                                }
                            }
                        }
                    }
                }
            }

            Intent newMailIntent = new Intent(NEW_MAIL_UPDATED_ACTION);
            broadcastIntent(newMailIntent, true);
        }
    }

    /**
     * Broadcasts the result of an UnsendDraft request with the core's title and description text;
     * missing text becomes "".
     */
    private void handleUnsendDraft(String json) throws JSONException {
        JSONObject statusStr = new JSONObject(json);

        String uuid = statusStr.getString("uuid");
        boolean successful = statusStr.getBoolean("success");
        String title = statusStr.isNull("unsend_title") ? "" : statusStr.getString("unsend_title");
        String desc = statusStr.isNull("unsend_description") ? "" : statusStr.getString("unsend_description");

        Intent statusIntent = new Intent(UNSEND_STATUS_RCVD_ACTION);
        statusIntent.putExtra("Successful", successful);
        statusIntent.putExtra("Title", title);
        statusIntent.putExtra("Description", desc);
        statusIntent.putExtra("UUID", uuid);

        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
    }

    /**
     * A single origin update goes through the same processOrigin path as the full list in
     * handleOrigins.
     */
    private void handleUpdateOriginList(String json) throws JSONException {
        JSONObject updateOrigin = new JSONObject(json);

        processOrigin(updateOrigin);
    }

    /**
     * Broadcasts the stored usernames as a string list. A reply without "usernames" sends nothing.
     */
    private void handleUsernameList(String json) throws JSONException {
        JSONObject usernameStr = new JSONObject(json);

        if (!usernameStr.isNull("usernames")) {
            JSONArray usernamesStr = usernameStr.getJSONArray("usernames");

            ArrayList<String> usernames = new ArrayList<String>();

            for (int i = 0; i < usernamesStr.length(); i++) {
                usernames.add(usernamesStr.getString(i));
            }

            Intent unameIntent = new Intent(USERNAME_LIST_ACTION);

            unameIntent.putStringArrayListExtra("UserNames", usernames);

            LocalBroadcastManager.getInstance(context).sendBroadcast(unameIntent);
        }
    }

    /**
     * Replaces the facets of the view matching the namespace and broadcasts VIEW_FACETS_UPDATED.
     * The broadcast is sent even when no view matches.
     */
    private void handleViewFacetInfo(String json) throws JSONException {
        JSONObject viewJson = new JSONObject(json);

        String namespace = viewJson.getString("namespace");

        if (namespace != null) {
            CoreView view = CoreView.forNamespace(namespace);

            JSONArray facets;

            if (view != null) {
                // Facets are cleared first, so a reply with no facets leaves the view with none.
                view.facets.clear();

                facets = viewJson.isNull("facets") ? null : viewJson.getJSONArray("facets");

                if (facets != null && facets.length() > 0) {
                    for (int i = 0; i < facets.length(); i++) {
                        JSONObject facet = facets.getJSONObject(i);

                        Facet tempFacet = new Facet(facet);

                        view.facets.add(tempFacet);
                    }
                }
            }
        }

        Intent viewFacets = new Intent(VIEW_FACETS_UPDATED_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(viewFacets);
    }

    /**
     * Lets the view for the namespace apply the info, and broadcasts VIEW_UPDATE_REQUEST through
     * the queue only when it reports a change.
     */
    private void handleViewInfo(String json) {
        try {
            JSONObject viewJson = new JSONObject(json);

            String namespace = viewJson.getString("namespace");

            // If CoreView.forNamespace returns null, the next call throws and is logged, and no
            // broadcast is sent.
            CoreView view = CoreView.forNamespace(namespace);

            Intent viewUpdate;

            if (view.processViewInfo(viewJson)) {
                viewUpdate = new Intent(VIEW_UPDATE_REQUEST_ACTION);
                viewUpdate.putExtra("Namespace", namespace);
                broadcastIntent(viewUpdate, true);

                Log.d("Dispatcher::handleViewInfo", "View " + namespace + " requires update");
            } else {
                Log.d("Dispatcher::handleViewInfo", "View " + namespace + " no update");
            }

        } catch (Exception ex) {
            Log.e("Dispatcher::handleViewInfo", ex.toString());
        }
    }

    /**
     * Builds the {path, value} object of the form SaveSetting uses; sendMailboxSettings collects
     * these into its batch.
     */
    private JSONObject buildBooleanSetting(String name, boolean value) throws JSONException {
        JSONObject jb = new JSONObject();

        jb.put("path", name);
        jb.put("value", value);

        return jb;
    }

    private JSONObject buildStringSetting(String name, String value) throws JSONException {
        JSONObject jb = new JSONObject();

        jb.put("path", name);
        jb.put("value", value);

        return jb;
    }

    /**
     * Repeats the startup broadcast for late listeners, but only once startup has completed. It
     * returns whether anything was sent.
     */
    public static boolean rebroadcastCoreStartup() {
        if (!coreStartPending) {
            broadcastCoreStartup();
            return true;
        }

        return false;
    }

    /**
     * Marks startup as pending again, so rebroadcastCoreStartup sends nothing until the next
     * core-ready message arrives.
     */
    public static void setCoreStartPending() {
        coreStartPending = true;
    }

    /**
     * Replays the stored login result only while loginNeeded is false. The result is true only
     * when issueLoginIntent actually broadcast.
     */
    public static boolean attemptLoginIfNeeded() {
        return !loginNeeded && issueLoginIntent();
    }

    public void onStartup() {
    }

    /**
     * Sends a Contact update built from the pooled VCard. An unknown cid is logged and nothing is
     * sent.
     */
    public void sendContactUpdate(int cid) throws JSONException {
        VCard contact = ContactPool.getContact(cid);

        if (contact == null) {
            Log.e("Dispatcher::sendContactDetailsUpdate", "Invalid contact for " + cid);
        } else {
            JSONObject contactUpdate = new JSONObject();
            contactUpdate.put("UUID", contact.uuid);
            contactUpdate.put("cid", cid);

            // All three flags are sent as false on every update, whatever the contact's current
            // state.
            JSONObject flags = new JSONObject();
            flags.put("important", false);
            flags.put("collective", false);
            flags.put("invited", false);

            contactUpdate.put("flags", flags);

            JSONObject vcard = new JSONObject();
            vcard.put("full_name", contact.fullName);

            JSONArray street = new JSONArray();
            // Empty and null street lines are left out.
            for (String streetField : contact.street) {
                if (streetField != null && streetField.length() > 0) {
                    street.put(streetField);
                }
            }

            vcard.put("street", street);
            vcard.put("city", contact.city);
            vcard.put("region", contact.region);
            vcard.put("zip", contact.zip);
            vcard.put("country", contact.country);

            JSONArray online = new JSONArray();
            // URL and phone types are converted to text labels by VCard.toLabel and
            // VCard.toPhoneLabel.
            for (VCardUrl url : contact.urls) {
                JSONObject urlObject = new JSONObject();
                urlObject.put("type", VCard.toLabel(url.type));
                urlObject.put("address", url.address);

                online.put(urlObject);
            }

            vcard.put("online", online);

            JSONArray phones = new JSONArray();
            for (VCardPhone phone : contact.phones) {
                JSONObject phoneObject = new JSONObject();
                phoneObject.put("type", VCard.toPhoneLabel(phone.type));
                phoneObject.put("number", phone.number);

                phones.put(phoneObject);
            }

            vcard.put("phone", phones);

            contactUpdate.put("vcard", vcard);

            nativeInterface.jniOutSendUIJsonToCore("Contact", contactUpdate.toString());
        }
    }

    /**
     * Asks the core to cache one attachment part. handlePreviewAttachment reads replies with the
     * same mid and part_number keys.
     */
    public void sendPreviewAttachment(int id, int partNumber) throws JSONException {
        JSONObject json = new JSONObject();

        JSONObject spec = new JSONObject();
        addRequestDefaults(spec);
        json.put("spec", spec);

        json.put("mid", id);
        json.put("part_number", partNumber);

        nativeInterface.jniOutSendUIJsonToCore("PreviewAttachment", json.toString());
    }

    /**
     * Sends a meeting response for one message, located through the same spec that other message
     * actions use.
     */
    public void sendMeetingResponse(int guid, String responeSTr) throws JSONException {
        JSONObject json = new JSONObject();

        ArrayList<Integer> guids = new ArrayList<Integer>();
        guids.add(guid);

        // A null operator means the locator carries only the ids.
        addLocatorSpec(json, guids, null);

        json.put("response", responeSTr);

        nativeInterface.jniOutSendUIJsonToCore("RespondToMeeting", json.toString());
    }

    /**
     * Asks for specific parts of one message. The part numbers are comma-joined, for example [1,
     * 3] gives "1,3".
     */
    public void sendRetrieve(int messageId, ArrayList<Integer> parts) throws JSONException {
        JSONObject json = new JSONObject();

        JSONObject spec = new JSONObject();
        addRequestDefaults(spec);

        spec.put("GUID", messageId);
        spec.put("parts", joinIds(parts));

        json.put("spec", spec);
        // send_to_ui and legacy are fixed here; replies carry the data back to this UI.
        json.put("send_to_ui", true);
        json.put("legacy", false);

        nativeInterface.jniOutSendUIJsonToCore("Retrieve", json.toString());
    }

    /**
     * Requests a reply or forward draft for one message. handleNewDraft turns the answer into an
     * OutgoingMessage.
     */
    public void sendReply(int guid, boolean replyAll, boolean forward, String oneclick) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("all_recipients", replyAll);
        json.put("forward", forward);
        json.put("legacy", false);

        ArrayList<Integer> guids = new ArrayList<Integer>();
        guids.add(guid);

        addLocatorSpec(json, guids, null);

        // The one-click reply html is included only when given.
        if (oneclick != null) {
            json.put("oneclick_reply", oneclick);
        }

        nativeInterface.jniOutSendUIJsonToCore("ReplyForward", json.toString());
    }

    /**
     * Delivers a local broadcast now, or queues it. The normalPriority flag is stored in the
     * intent as MessageBoxBackgrounded, and onReceive passes it to the same gate when draining.
     */
    public void broadcastIntent(Intent intent, boolean normalPriority) {
        intent.putExtra("MessageBoxBackgrounded", normalPriority);

        // A false result from the gate holds the intent back. The order of held intents is kept.
        if (!InboxPage.canShowOldInkyWarning(normalPriority)) {

            queuedIntents.add(intent);

            // The drain runs in onReceive, registered once for QUEUED_INTENTS_ACTION.
            if (!intentFilterRegistered) {
                LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(QUEUED_INTENTS_ACTION));
                intentFilterRegistered = true;
            }

            // Each queued intent schedules its own start runnable one second later.
            new Handler(Looper.getMainLooper()).postDelayed(new QueueDrainStartRunnable(this), 1000);

        } else {
            // Sent immediately when the gate is open; the MessageBoxBackgrounded extra is still
            // attached.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    intent);
        }
    }

    /**
     * Sends one invitation, wrapped as a one-element "suggestions" array.
     */
    public void sendInvitation(InviteAddressInfo emailToInvite) throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray suggestions = new JSONArray();
        suggestions.put(emailToInvite.toJson());

        json.put("suggestions", suggestions);

        nativeInterface.jniOutSendUIJsonToCore("SendInvitations", json.toString());
    }

    /**
     * The core answers with EmailAddressEncryptionResults for each address it suggests inviting;
     * an InviteView reply is ignored by handleInviteView.
     */
    public void getInviteSuggestions() {
        nativeInterface.jniOutSendUIJsonToCore("InviteView", "{}");
    }

    /**
     * Starts discovery for an account. It always sends the address and password hint, adds OAuth
     * fields only with a refresh token, and adds user-entered server settings only when
     * secureRequired is set.
     */
    public void sendDiscoverRequest(com.branezo.inky_secure.discovery.DiscoverRequest request) throws JSONException {

        JSONObject setupJson = new JSONObject();
        setupJson.put("UUID", request.uuid);
        setupJson.put("state", "DISCOVER");

        JSONObject accountJson = new JSONObject();
        accountJson.put("email_address", request.emailAddress);
        accountJson.put("service", "email");

        // The OAuth block is included only when the request carries a refresh token.
        if (request.hasRefreshToken) {
            JSONObject oAuthJson = new JSONObject();
            oAuthJson.put("refresh_token", request.refreshToken);
            oAuthJson.put("client_id", request.oauthClientId);
            oAuthJson.put("client_secret", request.oauthClientSecret);
            oAuthJson.put("token_url", request.oauthTokenUrl);
            oAuthJson.put("provider", request.provider);

            accountJson.put("oauth", oAuthJson);
        }

        // setupJson keeps a reference to accountJson, so the fields added to it below still appear
        // in the sent text. Passing null as "mode" removes the key, so trusted requests carry no
        // mode at all.
        setupJson.put("account", accountJson);

        // mode can be null or UNTRUSTED
        setupJson.put("mode", request.trusted ? null : "UNTRUSTED");

        // "skip_EWS" is the inverse of DiscoveryManager.isEws, as in every SettingsDiscovery
        // request here.
        setupJson.put("skip_EWS", !DiscoveryManager.isEws);

        if (request.secureRequired) {
            accountJson.put("incoming", request.userIncomingSettings.toJson());
            accountJson.put("outgoing", request.userOutgoingSettings.toJson());
        }

        accountJson.put("password", request.clientHint);

        nativeInterface.jniOutSendUIJsonToCore("SettingsDiscovery", setupJson.toString());
    }

    /**
     * Saves every mailbox field in one SaveSettingsBatch, each under "mailboxes.<uuid>.<field>".
     * Example: uuid "m1" writes "mailboxes.m1.label" and the other fields beside it.
     */
    public void sendMailboxSettings(Mailbox mailbox) throws JSONException {
        JSONArray setSettings = new JSONArray();

        String baseKey = "mailboxes." + mailbox.uuid + ".";

        setSettings.put(buildStringSetting(baseKey + "UUID", mailbox.uuid));
        setSettings.put(buildStringSetting(baseKey + "label", mailbox.viewLabel));
        setSettings.put(buildStringSetting(baseKey + "description", mailbox.description));

        // An icon that resolves to the default inbox drawable is replaced by "misc-all-messages"
        // on the mailbox object itself, not only in the request.
        if (UserProfile.getIconResource(mailbox.iconId) == R.drawable.ic_inbox_white_24dp) {
            mailbox.iconId = "misc-all-messages";
        }

        setSettings.put(buildStringSetting(baseKey + "icon_id", mailbox.iconId));
        setSettings.put(buildStringSetting(baseKey + "color_name", mailbox.colorName));

        JSONArray tokens = new JSONArray();

        for (ExpressionField token : mailbox.searchTokens) {
            tokens.put(token.toJson());
        }

        // Each search token is serialized by its own toJson into the array value.
        setSettings.put(buildArraySetting(baseKey + "search_tokens", tokens));
        setSettings.put(buildStringSetting(baseKey + "criterion", mailbox.criterion));
        setSettings.put(buildStringSetting(baseKey + "basis", mailbox.basis));

        // presentation is sent only when set; the other string fields are sent even when null.
        if (mailbox.presentation != null) {
            setSettings.put(buildStringSetting(baseKey + "presentation", mailbox.presentation));
        }

        // Example for the sort index: a shown sortIndex of 15 is saved as 5.
        setSettings.put(buildIntSetting(baseKey + "limit", mailbox.limit));
        // UserProfile shows the core's index shifted by 10; the core gets its own index back.
        setSettings.put(buildIntSetting(baseKey + "sort_index", mailbox.sortIndex - 10));

        setSettings.put(buildBooleanSetting(baseKey + "enabled", mailbox.enabled));
        setSettings.put(buildBooleanSetting(baseKey + "notify", mailbox.notify));
        setSettings.put(buildStringSetting(baseKey + "source_UUID", mailbox.sourceUuid));

        JSONObject json = new JSONObject();
        json.put("save_settings", setSettings);

        nativeInterface.jniOutSendUIJsonToCore("SaveSettingsBatch", json.toString());
    }

    /**
     * Writes a mailbox's uuid under its own path, "mailboxes.<uuid>.UUID".
     */
    public void sendMailboxUUID(String uuid) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + uuid + ".UUID");
        json.put("value", uuid);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Single-path setters like this one each send their own SaveSetting message; they are not
     * batched.
     */
    public void sendFloatSetting(String path, float value) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", path);
        json.put("value", value);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    public void sendIntSetting(String path, int value) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", path);
        json.put("value", value);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());

    }

    /**
     * Saves a trusted certificate as seven separate settings under
     * "general.security.trusted_certificates.<fingerprint>.". A null or empty fingerprint sends
     * nothing and logs a warning.
     */
    public void sendTrustedCertificate(String fingerprint, int version, String commonName, String issuerText,
                                       String subjectText, float notBefore, float notAfter) throws JSONException {
        if (fingerprint != null && !fingerprint.isEmpty()) {
            String pathPrefix = "general.security.trusted_certificates." + fingerprint + ".";

            // Each field travels in its own SaveSetting call, in the order shown.
            sendSetting(pathPrefix + "fingerprint", fingerprint);
            sendIntSetting(pathPrefix + "version", version);
            sendSetting(pathPrefix + "common_name", commonName);
            sendSetting(pathPrefix + "issuer_text", issuerText);
            sendSetting(pathPrefix + "subject_text", subjectText);
            sendFloatSetting(pathPrefix + "not_before", notBefore);
            sendFloatSetting(pathPrefix + "not_after", notAfter);

        } else {
            Log.w("Invalid Fingerprint", "NULL Fingerprint for trusted cert");
        }

    }

    /**
     * The listener is replaced before sending, so the reply goes to this caller unless another
     * lookup starts first.
     */
    public void requestEmailAnnotations(String emailAddress, EntriesListener listener) throws JSONException {
        annotationsCallback = listener;


        JSONObject json = new JSONObject();
        json.put("email_address", emailAddress);

        nativeInterface.jniOutSendUIJsonToCore("EmailAddressAnnotationsLookup", json.toString());
    }

    /**
     * A null Boolean leaves that direction unchanged. Each non-null value saves
     * "<direction>.disabled" as its inverse, and enabling also sends an Undefer for that
     * direction. Example: enableIncoming=true and enableOutgoing=null send incoming.disabled=false
     * plus one Undefer.
     */
    public void sendAccountDisabled(String accountUuid, Boolean enableIncoming, Boolean enableOutgoing) throws JSONException {
        if (enableIncoming != null) {
            JSONObject json = new JSONObject();

            json.put("path", "accounts." + accountUuid + ".incoming.disabled");
            json.put("value", !enableIncoming);

            nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());

            // Undefer goes only with an enable, never with a disable.
            if (enableIncoming) {
                json = new JSONObject();
                json.put("account_uid", accountUuid);
                json.put("direction", "incoming");

                nativeInterface.jniOutSendUIJsonToCore("Undefer", json.toString());
            }
        }

        if (enableOutgoing != null) {
            JSONObject json = new JSONObject();

            json.put("path", "accounts." + accountUuid + ".outgoing.disabled");
            json.put("value", !enableOutgoing);

            nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());

            if (enableOutgoing) {
                json = new JSONObject();
                json.put("account_uid", accountUuid);
                json.put("direction", "outgoing");

                nativeInterface.jniOutSendUIJsonToCore("Undefer", json.toString());
            }
        }
    }

    /**
     * Tells the core a view's namespace and name.
     */
    public void sendViewEstablished(String viewNamespace, String viewName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("namespace", viewNamespace);
        json.put("name", viewName);

        nativeInterface.jniOutSendUIJsonToCore("ViewEstablished", json.toString());
    }

    /**
     * The listener is replaced on every call, so only the latest caller hears back.
     */
    public void requestAutoComplete(String requestId, String text, ResultListener listener) throws JSONException {
        autoCompleteCallback = listener;

        JSONObject json = new JSONObject();

        json.put("id", requestId);
        json.put("service", "Email");
        json.put("prefix", text);
        // limit is sent as 0.
        json.put("limit", 0);

        nativeInterface.jniOutSendUIJsonToCore("AutoComplete", json.toString());
    }

    /**
     * The caller's id comes back in the reply and is handed to the listener.
     */
    public void sendParseAddressLine(String addressLine, String id, AddressListener listener) throws JSONException {
        addressParseCallback = listener;

        JSONObject json = new JSONObject();

        json.put("id", id);
        json.put("text", addressLine);

        nativeInterface.jniOutSendUIJsonToCore("ParseAddressLine", json.toString());
    }

    /**
     * A null password leaves that direction's stored password unchanged.
     */
    public void sendAccountPasswords(String uuid, String newIncomingPwd, String newOutgoingPwd) throws JSONException {
        if (newIncomingPwd != null) {
            JSONObject json = new JSONObject();

            json.put("path", "accounts." + uuid + ".incoming.password");
            json.put("value", newIncomingPwd);

            nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
        }

        if (newOutgoingPwd != null) {
            JSONObject json = new JSONObject();

            json.put("path", "accounts." + uuid + ".outgoing.password");
            json.put("value", newOutgoingPwd);

            nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
        }
    }

    /**
     * Sends the security question, its answer and the transport key as "response" in one message.
     */
    public void sendSecurityQuestion(String username, String question, String answer, String transportKey) throws JSONException {

        JSONObject json = new JSONObject();

        json.put("userid", username);
        json.put("question", question);
        json.put("answer", answer);
        json.put("response", transportKey);

        nativeInterface.jniOutSendUIJsonToCore("SecurityQuestion", json.toString());
    }

    /**
     * Starts discovery for a new account with its color and icon. When newsletterSignup is set, it
     * also schedules the signup runnable.
     */
    public void sendAccountAdd(String accountUuid, String colorName, String iconName, boolean newsletterSignup, final String realAddress) throws JSONException {
        JSONObject addJson = new JSONObject();

        addJson.put("UUID", accountUuid);
        addJson.put("state", "ADD");
        // Same icon fallback as sendMailboxSettings, but only the request is changed; no object is
        // modified.
        addJson.put("icon_id", UserProfile.getIconResource(iconName) == R.drawable.ic_inbox_white_24dp ?
                "misc-all-messages" : iconName);
        addJson.put("color_name", colorName);
        addJson.put("skip_EWS", !DiscoveryManager.isEws);

        Log.d("requestAccountDiscoveryAdd", "Issuing acct discovery ADD json: " + addJson.toString());

        nativeInterface.jniOutSendUIJsonToCore("SettingsDiscovery", addJson.toString());

        // With the newsletter sign-up chosen, a MailchimpSignup for the address follows 10 seconds
        // later.
        if (newsletterSignup) {
            // The delayed signup runs on the main looper whether or not discovery has finished.
            new Handler(Looper.getMainLooper()).postDelayed(new MailchimpSignupRunnable(this, realAddress), 10000);
        }
    }

    /**
     * Sends the CLASSIFY step with the account's address.
     */
    public void sendAccountClassify(String accountUuid, String realAddress, boolean isTrusted) throws JSONException {
        JSONObject classifyJson = new JSONObject();
        classifyJson.put("UUID", accountUuid);
        classifyJson.put("state", "CLASSIFY");

        JSONObject accountJson = new JSONObject();
        accountJson.put("email_address", realAddress);
        accountJson.put("service", "email");

        classifyJson.put("account", accountJson);
        classifyJson.put("skip_EWS", !DiscoveryManager.isEws);

        nativeInterface.jniOutSendUIJsonToCore("SettingsDiscovery", classifyJson.toString());
    }

    /**
     * Sends the user's answers to discovery questions, one {key, answer} object each, in list
     * order.
     */
    public void sendDiscoveryAnswers(String accountUuid, ArrayList<DiscoveryAnswer> answers) throws JSONException {
        JSONObject answersJson = new JSONObject();
        answersJson.put("UUID", accountUuid);
        answersJson.put("state", "ANSWERS");

        JSONArray answersArray = new JSONArray();

        for (DiscoveryAnswer answer : answers) {
            JSONObject answerJson = new JSONObject();
            answerJson.put("key", answer.key);
            answerJson.put("answer", answer.answer);

            answersArray.put(answerJson);
        }

        answersJson.put("answers", answersArray);
        answersJson.put("skip_EWS", !DiscoveryManager.isEws);

        nativeInterface.jniOutSendUIJsonToCore("SettingsDiscovery", answersJson.toString());
    }

    /**
     * Trains the tagger on a sender. The locator is built before the tag lists are checked, so a
     * rejected call still uses up one request id.
     */
    public void sendTrainSender(String emailAddress, ArrayList<String> alwaysTags,
                                ArrayList<String> neverTags, ArrayList<Integer> messageIds) throws JSONException {
        JSONObject trainTagger = new JSONObject();

        addLocatorSpec(trainTagger, messageIds, null);

        trainTagger.put("tag_sender", true);
        trainTagger.put("email_address", emailAddress);
        trainTagger.put("user_initiated", true);

        // Null tag lists stop the request, and nothing is sent.
        if (addTagLists(trainTagger, alwaysTags, neverTags)) {
            nativeInterface.jniOutSendUIJsonToCore("TrainTagger", trainTagger.toString());
        }
    }

    /**
     * Answers an approval request by its id.
     */
    public void sendApproval(String approvalId, boolean shouldApprove) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", approvalId);
        json.put("approved", shouldApprove);

        nativeInterface.jniOutSendUIJsonToCore("Approval", json.toString());
    }

    /**
     * Asks for messages by a comma-separated id string, for example "5,9". The flags choose parts,
     * snippets and HTML snippets; thumbnails are not requested.
     */
    public void sendMessagesRequest(String messagesToFetch, boolean requestParts, boolean requestSnippets,
                                    boolean requestHtmlSnippets) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("GUIDs", messagesToFetch);
        json.put("parts", requestParts);
        json.put("snippets", requestSnippets);
        json.put("html_snippets", requestHtmlSnippets);
        json.put("thumbnails", false);

        nativeInterface.jniOutSendUIJsonToCore("Messages", json.toString());
    }

    /**
     * Sends a relevance label for the given messages, marked as user-initiated.
     */
    public void sendTrainRelevance(ArrayList<Integer> messageIds, String relevanceLabel) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("label", relevanceLabel);
        json.put("user_initiated", true);

        addLocatorSpec(json, messageIds, null);

        nativeInterface.jniOutSendUIJsonToCore("TrainRelevance", json.toString());
    }

    /**
     * Moves messages to an account folder. The mailbox uuid rides in the locator's operator field,
     * and copy and create_if_necessary are both false.
     */
    public void sendMove(ArrayList<Integer> mids, String accountUuid, String folderName, String mailboxUuid)
            throws JSONException {
        JSONObject json = new JSONObject();

        addLocatorSpec(json, mids, mailboxUuid);

        json.put("destination_account_uid", accountUuid);
        json.put("destination_folder", folderName);
        json.put("copy", false);
        json.put("create_if_necessary", false);

        nativeInterface.jniOutSendUIJsonToCore("Move", json.toString());
    }

    /**
     * Sets or clears one flag. Example: flagName "x" with newState true sends
     * {"value":"on","x":true,...}.
     */
    public void sendFlag(ArrayList<Integer> messageIds, String flagName, boolean newState) throws JSONException {
        JSONObject flag = new JSONObject();

        flag.put("value", newState ? "on" : "off");
        flag.put(flagName, true);

        addLocatorSpec(flag, messageIds, null);

        nativeInterface.jniOutSendUIJsonToCore("Flag", flag.toString());
    }

    /**
     * Like sendTrainSender, but it trains on the messages rather than on their sender.
     */
    public void sendTrainTagger(ArrayList<Integer> messageIds, ArrayList<String> alwaysTags,
                                ArrayList<String> neverTags) throws JSONException {
        JSONObject trainTagger = new JSONObject();

        addLocatorSpec(trainTagger, messageIds, null);
        trainTagger.put("tag_sender", false);
        trainTagger.put("user_initiated", true);
        if (addTagLists(trainTagger, alwaysTags, neverTags)) {
            nativeInterface.jniOutSendUIJsonToCore("TrainTagger", trainTagger.toString());
        }
    }

    /**
     * Adds a request id, zero defer and non-verbose output. The id is the string form of
     * clientRequestId before the increment.
     */
    public void addRequestDefaults(JSONObject json) throws JSONException {
        json.put("id", Integer.toString(clientRequestId++));
        json.put("defer", 0);
        json.put("verbose", false);
    }

    /**
     * The stored setting asks before showing remote images, so it is saved as the inverse of the
     * argument.
     */
    public void sendRemoteImagesSetting(boolean enableRemoteImages) throws JSONException {
        JSONObject setting = new JSONObject();
        setting.put("path", "general.message_display.ask_before_displaying_remote_images");
        setting.put("value", !enableRemoteImages);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", setting.toString());
    }

    /**
     * Replaces tagListCallback and returns the id used, so the caller can match it to the id in
     * the reply.
     */
    public int requestTagAutoComplete(String prefix, EntriesListener callback) throws JSONException {
        tagListCallback = callback;

        String reqIdStr = Integer.toString(++requestCounter);

        JSONObject request = new JSONObject();
        request.put("id", reqIdStr);
        request.put("prefix", prefix);
        request.put("limit", 20);

        nativeInterface.jniOutSendUIJsonToCore("TagAutoComplete", request.toString());

        return requestCounter;
    }

    public void onShutdown() {
    }

    /**
     * The value is sent as given, in megabytes, under "device.storage_limit".
     */
    public void sendStorageLimit(int storageLimitMb) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", "device.storage_limit");
        json.put("value", storageLimitMb);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Replaces the predefined signature list with one entry that has html but no name.
     * handleSettings then reads the name back as "".
     */
    public void sendSignature(String newSignature) throws JSONException {
        JSONObject sigJson = new JSONObject();
        sigJson.put("path", "general.signature.predefined");

        JSONArray jsonArray = new JSONArray();
        JSONObject jObj = new JSONObject();

        jObj.put("html", newSignature);
        jsonArray.put(jObj);

        sigJson.put("value", jsonArray);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", sigJson.toString());
    }

    /**
     * Writes an int under "device.local_storage.<path>". Example: path "k" and 30 send
     * {"path":"device.local_storage.k","value":30}.
     */
    public void sendLocalStorageSetting(String path, int timeDuration) throws JSONException {
        JSONObject json = buildIntSetting("device.local_storage." + path, timeDuration);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Asks the core to create an account. The password is sent only when non-empty, and
     * public_computer is false.
     */
    public void sendCreateAccount(String username, String password) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("userid", username);

        if (password != null && !password.isEmpty()) {
            json.put("password", password);
        }

        json.put("public_computer", false);

        nativeInterface.jniOutSendUIJsonToCore("CreateAccount", json.toString());
        UserProfile.currentAccountEmail = password;
    }

    /**
     * Sends an OAuth authorization code for the account at the OAUTH_PRE_CLASSIFY discovery state.
     */
    public void sendOauthAuthorization(String accountUID, String oauth, String authorizationCode) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("UUID", accountUID);
        json.put("state", "OAUTH_PRE_CLASSIFY");

        JSONObject account = new JSONObject();
        account.put("service", "email");

        json.put("account", account);
        json.put("skip_EWS", !DiscoveryManager.isEws);

        JSONObject oAuthInfo = new JSONObject();
        oAuthInfo.put("authorization_code", authorizationCode);
        oAuthInfo.put("provider", oauth);
        json.put("oauth_info", oAuthInfo);

        nativeInterface.jniOutSendUIJsonToCore("SettingsDiscovery", json.toString());
    }

    /**
     * Replaces a mailbox's search tokens, wrapping each string as {"expression": token}.
     */
    public void sendSearchTokens(String mailboxUuid, ArrayList<String> searchTokens) throws JSONException {
        JSONObject soloSetting = new JSONObject();
        soloSetting.put("path", "mailboxes." + mailboxUuid + ".search_tokens");

        JSONArray jsonArray = new JSONArray();

        for (String token : searchTokens) {
            JSONObject field = new JSONObject();
            field.put("expression", token);

            jsonArray.put(field);
        }

        soloSetting.put("value", jsonArray);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", soloSetting.toString());
    }

    /**
     * Reports a mailbox being opened or closed.
     */
    public void sendMailboxOpenState(String mailboxUuid, boolean isOpened) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", isOpened ? "open" : "close");
        json.put("mailbox_uuid", mailboxUuid);

        nativeInterface.jniOutSendUIJsonToCore("MailboxOpenedClosed", json.toString());
    }

    /**
     * Asks the core to inline remote content for the given messages.
     */
    public void sendInlineRemoteContent(ArrayList<Integer> messageIds) throws JSONException {
        JSONObject json = new JSONObject();

        addLocatorSpec(json, messageIds, null);

        nativeInterface.jniOutSendUIJsonToCore("InlineRemoteContent", json.toString());
    }

    /**
     * Moves messages to the trash. The branch id rides in the locator's operator field.
     */
    public void sendTrash(ArrayList<Integer> messageIds, String branchId) throws JSONException {
        JSONObject json = new JSONObject();

        addLocatorSpec(json, messageIds, branchId);

        nativeInterface.jniOutSendUIJsonToCore("Trash", json.toString());
    }

    /**
     * Requests sending suggestions for a draft's recipients. Null lists go as empty arrays, the id
     * increments suggestionId, and at most 5 suggestions are asked for.
     */
    public void sendSuggestionRequest(ArrayList<DraftAddressInfo> toInfos, ArrayList<DraftAddressInfo> ccInfos,
                                      ArrayList<DraftAddressInfo> bccInfos) throws JSONException {
        JSONObject suggestionReq = new JSONObject();

        suggestionReq.put("id", Integer.toString(++suggestionId));

        if (toInfos != null) {
            suggestionReq.put("to_infos", draftAddressesToJson(toInfos));
        } else {
            suggestionReq.put("to_infos", new JSONArray());
        }

        if (ccInfos != null) {
            suggestionReq.put("cc_infos", draftAddressesToJson(ccInfos));
        } else {
            suggestionReq.put("cc_infos", new JSONArray());
        }

        if (bccInfos != null) {
            suggestionReq.put("bcc_infos", draftAddressesToJson(bccInfos));
        } else {
            suggestionReq.put("bcc_infos", new JSONArray());
        }

        suggestionReq.put("limit", 5);

        nativeInterface.jniOutSendUIJsonToCore("SendingSuggestions", suggestionReq.toString());
    }

    public void sendMeteredBandwidth(boolean enableMobileBandwidth) throws JSONException {
        JSONObject setting = new JSONObject();
        setting.put("path", "device.allow_metered_bandwidth");
        setting.put("value", !enableMobileBandwidth);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", setting.toString());
    }

    public void onSuspend() {
    }

    /**
     * Sends one Bandwidth message per account, with the account's accountName as account_uid and
     * the argument under "seconds", as stored.
     */
    public void sendBandwidth(int bps) throws JSONException {
        for (FolderManager account : UserProfile.getAccounts().values()) {
            JSONObject json = new JSONObject();

            json.put("account_uid", account.accountName);
            json.put("seconds", bps);

            nativeInterface.jniOutSendUIJsonToCore("Bandwidth", json.toString());
        }
    }

    /**
     * The argument is sent as the import "location".
     */
    public void sendImportContacts(String contactDetails) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("location", contactDetails);

        nativeInterface.jniOutSendUIJsonToCore("ImportContacts", json.toString());
    }

    /**
     * Saves a mailbox's item limit.
     */
    public void sendMailboxLimit(String uuid, int newLimit) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + uuid + ".limit");
        json.put("value", newLimit);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Runs a SaveToFile command on the UI side through the native bridge, not through the core
     * JSON channel.
     */
    public void saveToFile(String filename, String data) {
        String[] args = {"SaveToFile", filename, data};

        nativeInterface.jniOutSendUICmdToUI(args);
    }

    /**
     * Sends the new password and the security answer for the user in one PasswordReset message.
     */
    public void sendPasswordReset(String username, String newPassword, String secAnswer) throws JSONException {
        JSONObject request = new JSONObject();

        request.put("userid", username);
        request.put("password", newPassword);
        request.put("answer", secAnswer);

        nativeInterface.jniOutSendUIJsonToCore("PasswordReset", request.toString());
    }

    /**
     * Replaces an account's outgoing aliases; the argument is used as the account uuid in the
     * path.
     */
    public void sendAliases(String mailboxUuid, ArrayList<AliasAddressInfo> aliases) throws JSONException {
        JSONObject aliasJson = new JSONObject();

        JSONArray aliasesJson = new JSONArray();
        for (AliasAddressInfo alias : aliases) {
            aliasesJson.put(alias.toJson());
        }

        aliasJson.put("path", "accounts." + mailboxUuid + ".outgoing.aliases");
        aliasJson.put("value", aliasesJson);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", aliasJson.toString());
    }

    /**
     * Saves whether a mailbox is enabled.
     */
    public void sendMailboxEnabled(String uuid, boolean enabled) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + uuid + ".enabled");
        json.put("value", enabled);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Reports the given messages as spam.
     */
    public void sendSpam(ArrayList<Integer> messageIds) throws JSONException {
        JSONObject json = new JSONObject();

        addLocatorSpec(json, messageIds, null);

        nativeInterface.jniOutSendUIJsonToCore("Spam", json.toString());
    }

    /**
     * Archives messages. The mailbox uuid rides in the locator's operator field.
     */
    public void sendArchive(ArrayList<Integer> messageIds, String mailboxUuid) throws JSONException {
        JSONObject json = new JSONObject();

        addLocatorSpec(json, messageIds, mailboxUuid);

        nativeInterface.jniOutSendUIJsonToCore("Archive", json.toString());
    }

    public void sendNewMailSound(boolean enableSound) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", "device.new_mail_sound");
        json.put("value", !enableSound);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    public void onResume() {
    }

    /**
     * Resumes one draft; handleNewDraft receives the rebuilt message data.
     */
    public void sendResumeDraft(int guid) throws JSONException {
        ArrayList<Integer> guids = new ArrayList<Integer>(1);
        guids.add(guid);

        JSONObject request = new JSONObject();

        addLocatorSpec(request, guids, null);
        request.put("legacy", false);

        nativeInterface.jniOutSendUIJsonToCore("ResumeDraft", request.toString());
    }

    /**
     * Removes an account by UUID.
     */
    public void sendRemoveAccount(String accountUid) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("UUID", accountUid);

        nativeInterface.jniOutSendUIJsonToCore("RemoveAccount", json.toString());
    }

    /**
     * Generic string setting; sendTrustedCertificate uses it for each text field.
     */
    public void sendSetting(String setting, String value) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", setting);
        json.put("value", value);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Saves whether an account is included in the unified view.
     */
    public void sendIncludeInUnified(String accountUuid, boolean includeInUnified) throws JSONException {
        JSONObject mailboxJson = new JSONObject();

        mailboxJson.put("path", "accounts." + accountUuid + ".include_in_unified");
        mailboxJson.put("value", includeInUnified);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", mailboxJson.toString());
    }

    /**
     * Example: [2, 5] gives "2,5", the same text joinIds would produce.
     */
    public void sendContactDelete(ArrayList<Integer> contactIds) throws JSONException {
        String cidsStr = "";

        for (Integer cid : contactIds) {
            if (!cidsStr.isEmpty()) {
                cidsStr += ",";
            }

            cidsStr += cid;
        }

        JSONObject json = new JSONObject();
        json.put("cids", cidsStr);

        nativeInterface.jniOutSendUIJsonToCore("ContactDelete", json.toString());
    }

    /**
     * Asks for the contact list headers, narrowed by filter when it is not null. The core answers
     * with ContactViewInfo.
     */
    public void getContactHeaders(String filter) throws JSONException {
        JSONObject json = new JSONObject();
        // The counter is sent as the view "name", and handleContactViewInfo broadcasts the reply's
        // name as the Name extra. A null filter removes the "filter" key.
        json.put("name", Integer.toString(clientRequestId++));
        json.put("filter", filter);

        nativeInterface.jniOutSendUIJsonToCore("ContactView", json.toString());
    }

    /**
     * Asks for the full details of the given contacts. The core answers with ContactDetails.
     */
    public void getContactInfo(ArrayList<Integer> contactIds) throws JSONException {
        JSONObject json = new JSONObject();
        // The reply is applied by handleContactDetails, which updates only cids already in
        // ContactPool.
        json.put("cids", joinIds(contactIds));

        nativeInterface.jniOutSendUIJsonToCore("ContactDetails", json.toString());
    }

    /**
     * Starts a log upload; handleSendLogStatus reports its progress.
     */
    public void sendLogReport(boolean performReport) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("report_status", performReport);

        nativeInterface.jniOutSendUIJsonToCore("SendLog", request.toString());
    }

    public void onAlarm() {
    }

    /**
     * recursive true asks for the whole "mailboxes.<uuid>" subtree to be removed.
     */
    public void sendRemoveMailbox(String mailboxUuid) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + mailboxUuid);
        json.put("recursive", true);

        nativeInterface.jniOutSendUIJsonToCore("RemoveSetting", json.toString());
    }

    /**
     * Strips the "-dock-list-item" suffix before saving. Example: "blue-dock-list-item" is saved
     * as "blue".
     */
    public void sendMailboxColor(String mailboxId, String colorName) throws JSONException {
        JSONObject json = new JSONObject();

        String tempName = colorName;
        if (colorName.contains("-dock-list-item")) {
            tempName = colorName.replace("-dock-list-item", "");
        }

        json.put("path", "mailboxes." + mailboxId + ".color_name");
        json.put("value", tempName);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Saves the per-account default for S/MIME signing.
     */
    public void sendSmimeSignDefault(String accountUid, boolean signByDefault) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "accounts." + accountUid + ".outgoing.smime.sign_by_default");
        json.put("value", signByDefault);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    public void onDeliveredIds(ArrayList<Integer> messageIds) {
    }

    /**
     * Sends an AdjustPriority UI command with "19", or "10" when high is true.
     */
    public void setCorePriority(boolean high) {
        String[] args = {"AdjustPriority", "19"};

        if (high) {
            args[1] = "10";
        }

        nativeInterface.jniOutSendUICmdToUI(args);
    }

    public void onRefresh() {
    }

    /**
     * Passes the battery status string to the core.
     */
    public void sendBatteryStatus(String status) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", status);

        nativeInterface.jniOutSendUIJsonToCore("UIBatteryStatus", json.toString());
    }

    /**
     * Same icon fallback as sendAccountIcon, applied to a mailbox path.
     */
    public void sendMailboxIcon(String mailboxId, String iconName) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + mailboxId + ".icon_id");
        json.put("value", UserProfile.getIconResource(iconName) == R.drawable.ic_inbox_white_24dp ?
                "misc-all-messages" : iconName);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Saves the per-account default for S/MIME encryption.
     */
    public void sendSmimeEncryptDefault(String accountUid, boolean encryptByDefault) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "accounts." + accountUid + ".outgoing.smime.encrypt_by_default");
        json.put("value", encryptByDefault);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Sends one DeleteDraft message per uuid, in list order.
     */
    public void sendDraftDeletes(ArrayList<String> draftUuids) throws JSONException {
        for (String uuid : draftUuids) {
            JSONObject json = new JSONObject();
            json.put("uuid", uuid);

            nativeInterface.jniOutSendUIJsonToCore("DeleteDraft", json.toString());
        }
    }

    /**
     * Writes folderList back as one-click replies, the inverse of processOneClickReplies: each key
     * becomes "html" and each value becomes "name".
     */
    public void sendReplyOptions() throws JSONException {
        JSONObject json = new JSONObject();

        JSONObject reply = new JSONObject();

        JSONArray oneclick = new JSONArray();
        for (int i = 0; i < UserProfile.folderList.size(); i++) {
            NameValuePair nvp = UserProfile.folderList.get(i);

            JSONObject clickItem = new JSONObject();
            clickItem.put("html", nvp.key);
            clickItem.put("name", nvp.value);

            oneclick.put(clickItem);
        }
        reply.put("oneclick", oneclick);

        json.put("reply", reply);

        nativeInterface.jniOutSendUIJsonToCore("SaveReplyOptions", json.toString());
    }

    /**
     * Asks the core to profile the named component.
     */
    public void sendProfilerComponent(String componentName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("component", componentName);

        nativeInterface.jniOutSendUIJsonToCore("Profiler", json.toString());
    }

    /**
     * Saves a mailbox's label.
     */
    public void sendMailboxLabel(String mailboxUuid, String labelText) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + mailboxUuid + ".label");
        json.put("value", labelText);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Saves whether a mailbox raises new-mail notifications.
     */
    public void sendMailboxNotify(String uuid, boolean notify) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + uuid + ".notify");
        json.put("value", notify);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Sends the head of MessagePool's send queue as a QuickMessage. An empty queue or any
     * exception broadcasts DELIVERY_STATUS with Success false and a reason.
     */
    public void sendNextQuickMessage() {
        boolean queueProcessed = false;
        String statusMessage = "";

        try {
            LinkedList<OutgoingMessage> queue = MessagePool.getSendQueue();

            if (queue.size() > 0) {
                // pop removes the message from the head of the queue.
                OutgoingMessage oMsg = queue.pop();

                JSONObject messageJson = oMsg.toJson();

                JSONObject msg = new JSONObject();
                msg.put("message", messageJson);

                nativeInterface.jniOutSendUIJsonToCore("QuickMessage", msg.toString());

                queueProcessed = true;
            } else {
                statusMessage = context.getString(R.string.error_no_messages_to_send);
            }
        } catch (Exception e) {
            statusMessage = e.toString();
        } finally {
            // Only the failure path broadcasts here; success is reported later by the core's
            // status replies.
            if (!queueProcessed) {
                Intent statusIntent = new Intent(DELIVERY_STATUS_ACTION);
                statusIntent.putExtra("Success", false);
                statusIntent.putExtra("StatusMessage", statusMessage);
                statusIntent.putExtra("Message", context.getString(R.string.error_general_connection));

                LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
            }
        }
    }

    /**
     * Asks the core for a new mailbox based on the given source mailbox.
     */
    public void sendAddMailbox(String masterMailboxUuid) throws JSONException {
        JSONObject json = new JSONObject();

        JSONObject spec = new JSONObject();
        addRequestDefaults(spec);
        json.put("spec", spec);
        json.put("mailbox_source_uuid", masterMailboxUuid);

        nativeInterface.jniOutSendUIJsonToCore("AddMailbox", json.toString());
    }

    /**
     * Saves a mailbox's description.
     */
    public void sendMailboxDescription(String uuid, String desc) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + uuid + ".description");
        json.put("value", desc);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Tells the UI side to log out first, then asks the core to log out the user. Permanent
     * account deletion is marked only when clearAccount is true.
     */
    public void sendLogout(String username, boolean clearAccount) throws JSONException {
        String[] args = {"Logout"};

        nativeInterface.jniOutSendUICmdToUI(args);

        JSONObject json = new JSONObject();
        json.put("userid", username);

        json.put("mark_account_for_permanent_deletion", clearAccount);

        nativeInterface.jniOutSendUIJsonToCore("Logout", json.toString());

        // After this, a rebroadcastCoreStartup would send a null UserName.
        userName = null;
    }

    /**
     * Reports high processor use to the core at level 100.
     */
    public void sendHighProcUsage() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("level", 100);

        nativeInterface.jniOutSendUIJsonToCore("LogHighProcUsage", json.toString());
    }

    /**
     * Closes the discovery session for an account.
     */
    public void sendDiscoveryClose(String uniqueAccountId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("UUID", uniqueAccountId);
        json.put("state", "CLOSE");
        json.put("skip_EWS", !DiscoveryManager.isEws);

        nativeInterface.jniOutSendUIJsonToCore("SettingsDiscovery", json.toString());
    }

    /**
     * Saves a mailbox's criterion.
     */
    public void sendMailboxCriterion(String uuid, String criterion) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + uuid + ".criterion");
        json.put("value", criterion);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Creates the pending appointment. An id and defaults are added at the top level here, not
     * inside a spec. Without a pending appointment, nothing is sent.
     */
    public void sendMeetingCreation() throws JSONException {
        if (UserProfile.pendingAppointment == null) {
            Log.e("sendMeetingCreation", "Invalid active appointment");
        } else {
            Appointment activeAppointment = UserProfile.pendingAppointment;

            JSONObject json = new JSONObject();

            addRequestDefaults(json);

            json.put("appointment", activeAppointment.toJson());

            nativeInterface.jniOutSendUIJsonToCore("CreateAppointment", json.toString());
        }
    }

    public void onRawError(String message) {
    }

    /**
     * Saves a mailbox's basis.
     */
    public void sendMailboxBasis(String mailboxId, String basisName) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "mailboxes." + mailboxId + ".basis");
        json.put("value", basisName);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Sends the device settings as UserProfile.settings.toJson returns them, without wrapping.
     */
    public void sendDeviceSettings() throws JSONException {
        nativeInterface.jniOutSendUIJsonToCore("DeviceSettings", UserProfile.settings.toJson());
    }

    /**
     * Runs a Log command on the UI side with the given text.
     */
    public void sendLogCommand(String message) {
        String[] args = {"Log", message};

        nativeInterface.jniOutSendUICmdToUI(args);
    }

    /**
     * An icon that resolves to the default inbox drawable is saved as "misc-all-messages".
     */
    public void sendAccountIcon(String accountUid, String iconName) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "accounts." + accountUid + ".icon_id");
        json.put("value", UserProfile.getIconResource(iconName) == R.drawable.ic_inbox_white_24dp ?
                "misc-all-messages" : iconName);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Asks the core to check mail now, using a spec with fresh request defaults.
     */
    public void sendCheckMail() throws JSONException {
        JSONObject spec = new JSONObject();
        addRequestDefaults(spec);

        JSONObject json = new JSONObject();
        json.put("spec", spec);

        nativeInterface.jniOutSendUIJsonToCore("CheckMail", json.toString());
    }

    /**
     * Asks the core to unsend a draft by uuid; handleUnsendDraft reports the result.
     */
    public void sendUnsendDraft(String uuid) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);

        nativeInterface.jniOutSendUIJsonToCore("UnsendDraft", json.toString());
    }

    /**
     * Saves an account's color name as given, without the suffix stripping that sendMailboxColor
     * does.
     */
    public void sendAccountColor(String accountUuid, String colorName) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "accounts." + accountUuid + ".color_name");
        json.put("value", colorName);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    public void onReset() {
    }

    public void sendViewRequest(String viewName) {
        // The view name itself is the payload, not wrapped in JSON.
        nativeInterface.jniOutSendUIJsonToCore("View", viewName);
    }

    /**
     * Saves the outgoing display name for an account.
     */
    public void sendAccountName(String accountUid, String name) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", "accounts." + accountUid + ".outgoing.name");
        json.put("value", name);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", json.toString());
    }

    /**
     * Requests the mailbox catalog with an empty payload; handleMailboxCatalog applies the answer.
     */
    public void sendMailboxCatalog() {
        nativeInterface.jniOutSendUIJsonToCore("MailboxCatalog", "{}");
    }

    /**
     * Replaces an account's predefined signature with one html-only entry.
     */
    public void sendAccountSignature(String accountUid, String newAcctSigHtml) throws JSONException {
        JSONObject sigJson = new JSONObject();

        sigJson.put("path", "accounts." + accountUid + ".outgoing.signature.predefined");

        JSONArray jsonArray = new JSONArray();
        JSONObject jObj = new JSONObject();

        jObj.put("html", newAcctSigHtml);
        jsonArray.put(jObj);

        sigJson.put("value", jsonArray);

        nativeInterface.jniOutSendUIJsonToCore("SaveSetting", sigJson.toString());
    }

    /**
     * Same queue and failure reporting as sendNextQuickMessage, but the message is saved as a
     * draft and the uuid is sent along.
     */
    public void saveNextDraft() {
        boolean queueProcessed = false;
        String statusMessage = "";

        try {
            LinkedList<OutgoingMessage> queue = MessagePool.getSendQueue();

            if (queue.size() > 0) {
                OutgoingMessage oMsg = queue.pop();

                JSONObject messageJson = oMsg.toJson();

                JSONObject msg = new JSONObject();
                msg.put("message", messageJson);
                msg.put("uuid", oMsg.getUuid());

                nativeInterface.jniOutSendUIJsonToCore("SaveDraft", msg.toString());

                queueProcessed = true;
            } else {
                statusMessage = context.getString(R.string.error_no_messages_to_send);
            }
        } catch (Exception e) {
            statusMessage = e.toString();
        } finally {
            if (!queueProcessed) {
                Intent statusIntent = new Intent(DELIVERY_STATUS_ACTION);
                statusIntent.putExtra("Success", false);
                statusIntent.putExtra("StatusMessage", statusMessage);
                statusIntent.putExtra("Message", context.getString(R.string.error_general_connection));

                LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
            }
        }
    }

    /**
     * Sends the network type and Wi-Fi name as given.
     */
    public void sendNetworkStatus(String networkType, String networkSsid) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", networkType);
        json.put("wifiSSID", networkSsid);

        nativeInterface.jniOutSendUIJsonToCore("UINetworkStatus", json.toString());
    }

    /**
     * Handles notification actions and the internal queue drain. Static context is used throughout
     * because system-created instances never receive it through a constructor.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The notification is already gone when this arrives, so only the state is reset here.
        if (NOTIFICATION_CLEARED_ACTION.equals(action)) {

            pendingMessageIds.clear();
            hasNewMessages = false;
            notifiedMessageIds.clear();
        } else if (Constants.notificationArchiveKey.equals(action)) {
            int guid = intent.getIntExtra("GUID", 0);

            ArrayList<Integer> guids = new ArrayList<Integer>(1);
            guids.add(guid);

            // Archives the message quietly. The notification is cleared and a toast shown only
            // when archiving reports success.
            boolean archived = MessagePool.archiveMessagesQuiet(Dispatcher.context, guids, null);

            if (archived && guids.size() > 0) {
                int resId = R.string.message_archived;

                if (guids.size() != 1) {
                    resId = R.string.messages_archived;
                }

                AppHelper.showToastRes(Dispatcher.context, resId, true);
                clearNotifications();
            }
        } else if (Constants.notificationReplyKey.equals(action)) {
            // Issue a reply message
            Dispatcher.context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            // The system dialogs are closed before InboxPage opens in a new task; then the service
            // starts a plain reply, not reply-all and not a forward.
            Intent pageIntent = new Intent(Dispatcher.context, InboxPage.class);
            pageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Dispatcher.context.startActivity(pageIntent);

            Intent serviceIntent = new Intent(Dispatcher.context, InkyInterfaceService.class);
            serviceIntent.putExtra("CoreRequestType", ServiceRequest.REPLY_FORWARD);
            serviceIntent.putExtra("GUID", intent.getIntExtra("GUID", 0));
            serviceIntent.putExtra("ReplyAll", false);
            serviceIntent.putExtra("Forward", false);

            Dispatcher.context.startService(serviceIntent);
        } else if (Constants.notificationTrashKey.equals(action)) {
            // Delete the item and fire a toast
            final int guid = intent.getIntExtra("GUID", 0);

            // Notification state is cleared before the lookup, so it goes away even when the
            // message is missing.
            clearNotifications();

            Message notificationsMessage = MessagePool.getMessage(guid);
            if (notificationsMessage == null) {
                AppHelper.showToastRes(Dispatcher.context, R.string.problem_retrieving_data, true);
            } else {
                String senderName = notificationsMessage.senderName;
                String messageSubject = notificationsMessage.subject;

                Intent serviceIntent = new Intent(Dispatcher.context, InkyInterfaceService.class);
                serviceIntent.putExtra("CoreRequestType", ServiceRequest.DELETE_MESSAGE);

                ArrayList<Integer> guids = new ArrayList<Integer>();
                guids.add(guid);

                serviceIntent.putIntegerArrayListExtra("GUIDs", guids);

                Dispatcher.context.startService(serviceIntent);

                // The toast names the sender from the pooled message. The delete itself runs in
                // the service.
                String actionStr = Dispatcher.context.getString(R.string.deleted_star, senderName);
                actionStr += (" " + Dispatcher.context.getString(R.string.messages));

                AppHelper.showToast(Dispatcher.context, actionStr, true);
            }
        } else if (Constants.notificationQuickReplyKey.equals(action)) {
            try {
                int guid = intent.getIntExtra("GUID", 0);

                // The typed or chosen one-click text arrives as a RemoteInput result under
                // voiceReplyResultKey. It is passed to the service as QuickReplyText for a plain
                // reply.
                Bundle resultBundle = RemoteInput.getResultsFromIntent(intent);
                if (resultBundle == null) {
                    Log.e(Constants.notificationQuickReplyKey, "Invalid voice text");
                } else {
                    CharSequence replyStr = resultBundle.getCharSequence(Constants.voiceReplyResultKey);

                    if (replyStr == null) {
                        Log.e(Constants.notificationQuickReplyKey, "Invalid voice text char seq");
                    } else {
                        Intent serviceIntent = new Intent(Dispatcher.context, InkyInterfaceService.class);
                        serviceIntent.putExtra("CoreRequestType", ServiceRequest.REPLY_FORWARD);
                        serviceIntent.putExtra("GUID", guid);
                        serviceIntent.putExtra("ReplyAll", false);
                        serviceIntent.putExtra("Forward", false);
                        serviceIntent.putExtra("QuickReplyText", replyStr.toString());

                        Dispatcher.context.startService(serviceIntent);
                    }
                }
            } catch (Exception ex) {
                Log.e(Constants.notificationQuickReplyKey, ex.toString());
            }
        } else if (QUEUED_INTENTS_ACTION.equals(action)) {
            // Sends at most the head intent per call. Example: with three queued and the gate
            // open, the head is sent and a retry comes in 500 ms; with the gate closed, nothing is
            // sent and the retry comes in 5000 ms.
            if (queuedIntents.size() > 0) {
                Intent queuedIntent = queuedIntents.get(0);

                boolean messageBoxBackgrounded = false;

                // Each intent is tested against the gate with the priority flag that
                // broadcastIntent stored in it.
                if (queuedIntent.hasExtra("MessageBoxBackgrounded") && queuedIntent.getBooleanExtra("MessageBoxBackgrounded", false)) {
                    messageBoxBackgrounded = true;
                }

                if (InboxPage.canShowOldInkyWarning(messageBoxBackgrounded)) {
                    queuedIntents.remove(0);
                    LocalBroadcastManager.getInstance(Dispatcher.context).sendBroadcast(queuedIntent);
                }

                // The delay is decided by calling the gate a second time, so it can differ from
                // the result of the send decision above.
                if (queuedIntents.size() > 0) {
                    new Handler(Looper.getMainLooper()).postDelayed(new QueueDrainRetryRunnable(this),
                            InboxPage.canShowOldInkyWarning(messageBoxBackgrounded) ? 500 : 5000);
                }
            }
        }
    }

    public void onRestore() {
    }

    /**
     * Asks the core to rate a password for a user; handlePasswordStrength stores the answer.
     */
    public void sendPasswordStrength(String username, String passwordStr) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("password", passwordStr);
        json.put("userid", username);

        nativeInterface.jniOutSendUIJsonToCore("PasswordStrength", json.toString());
    }

    public void requestTagSuggestions() throws JSONException {
        // Replaces the tag callback, so TagAutoComplete replies after this call fill
        // UserProfile.accountUuids and are announced as ALL_TAGS_UPDATED instead of reaching an
        // earlier listener.
        tagListCallback = new TagSuggestionsListener(this);

        // Prefix "#" with limit 0 requests tags in general rather than a typed prefix.
        String reqIdStr = Integer.toString(++requestCounter);

        JSONObject request = new JSONObject();
        request.put("id", reqIdStr);
        request.put("prefix", "#");
        request.put("limit", 0);

        nativeInterface.jniOutSendUIJsonToCore("TagAutoComplete", request.toString());
    }

    /**
     * Starts OAuth for the account at the OAUTH_START discovery state with the provider name.
     */
    public void sendOauthStart(String uuid, String oauth) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("UUID", uuid);
        json.put("state", "OAUTH_START");

        JSONObject account = new JSONObject();
        account.put("service", "email");

        json.put("account", account);
        json.put("skip_EWS", !DiscoveryManager.isEws);

        JSONObject oAuthInfo = new JSONObject();
        oAuthInfo.put("provider", oauth);

        json.put("oauth_info", oAuthInfo);

        nativeInterface.jniOutSendUIJsonToCore("SettingsDiscovery", json.toString());
    }

    /**
     * Sends the head of the send queue as SendDraft with its uuid, reports a failure as
     * sendNextQuickMessage does, and logs a Send_Message event with the outcome.
     */
    public void sendNextDraft() {
        boolean queueProcessed = false;
        String statusMessage = "";

        try {
            LinkedList<OutgoingMessage> queue = MessagePool.getSendQueue();

            if (queue.size() > 0) {
                OutgoingMessage oMsg = queue.pop();

                JSONObject messageJson = oMsg.toJson();

                JSONObject msg = new JSONObject();
                msg.put("message", messageJson);
                msg.put("uuid", oMsg.getUuid());

                nativeInterface.jniOutSendUIJsonToCore("SendDraft", msg.toString());

                queueProcessed = true;
            } else {
                statusMessage = context.getString(R.string.error_no_messages_to_send);
            }
        } catch (Exception e) {
            statusMessage = e.toString();
        } finally {
            if (!queueProcessed) {
                Intent statusIntent = new Intent(DELIVERY_STATUS_ACTION);
                statusIntent.putExtra("Success", false);
                statusIntent.putExtra("StatusMessage", statusMessage);
                statusIntent.putExtra("Message", context.getString(R.string.error_general_connection));

                LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
            }
        }

        // The event is logged after either outcome, with "Success" as "true" or "false".
        Map<String, String> successMap = new HashMap<String, String>();
        successMap.put("Success", Boolean.toString(queueProcessed));
        FlurryAgent.logEvent("Send_Message", successMap);
    }

    public void sendSenderProfile(String email, String uuid) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("email_address", email);
        request.put("UUID", uuid);

        nativeInterface.jniOutSendUIJsonToCore("SenderProfile", request.toString());
    }

    /**
     * Uses the delivery queue rather than the send queue, and opens the draft in the core with
     * NewDraft. A failure reports R.string.no_draft_to_open, and a New_Draft event records the
     * outcome.
     */
    public void sendNewDraft() {
        boolean queueProcessed = false;
        String statusMessage = "";

        try {
            LinkedList<OutgoingMessage> queue = MessagePool.getDeliveryQueue();

            if (queue.size() > 0) {
                OutgoingMessage oMsg = queue.pop();

                JSONObject messageJson = oMsg.toJson();

                JSONObject msg = new JSONObject();
                msg.put("message", messageJson);

                nativeInterface.jniOutSendUIJsonToCore("NewDraft", msg.toString());

                queueProcessed = true;
            } else {
                statusMessage = context.getString(R.string.no_draft_to_open);
            }
        } catch (Exception e) {
            statusMessage = e.toString();
        } finally {
            if (!queueProcessed) {
                Intent statusIntent = new Intent(DELIVERY_STATUS_ACTION);
                statusIntent.putExtra("Success", false);
                statusIntent.putExtra("StatusMessage", statusMessage);
                statusIntent.putExtra("Message", context.getString(R.string.error_general_connection));

                LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
            }
        }

        Map<String, String> successMap = new HashMap<String, String>();
        successMap.put("Success", Boolean.toString(queueProcessed));
        FlurryAgent.logEvent("New_Draft", successMap);
    }

    /**
     * Logs in with the given password hash; handleLogin processes the reply. public_computer is
     * false, as in sendCreateAccount.
     */
    public void sendLogin(String username, String passwordHash) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userid", username);
        json.put("password", passwordHash);

        json.put("public_computer", false);

        UserProfile.currentAccountEmail = passwordHash;

        nativeInterface.jniOutSendUIJsonToCore("Login", json.toString());
    }

    public void onStandby() {
    }

    /**
     * Sends the current and new passphrase in one SaveNewPassphrase message.
     */
    public void sendPassphraseChange(String oldPassphrase, String newPassphrase) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("current_passphrase", oldPassphrase);
        json.put("new_passphrase", newPassphrase);

        nativeInterface.jniOutSendUIJsonToCore("SaveNewPassphrase", json.toString());
    }

    /**
     * Requests stored usernames; handleUsernameList broadcasts them.
     */
    public void sendUsernameList() {
        nativeInterface.jniOutSendUIJsonToCore("UsernameList", "{}");
    }

    /**
     * Routes a core reply to the handle<Type> method found by reflection.
     */
    public void dispatchCoreResponse(String json, String messageType) {
        // Core responses are routed to the matching handle<Type> method
        String methodName = "handle" + messageType;

        try {
            // A thread gets its looper once; one that already has a looper keeps it.
            if (Looper.myLooper() == null) Looper.prepare();
            // getDeclaredMethod finds private methods, so handlers need no public access but must
            // keep their exact names and single String parameter. Example: messageType "Login"
            // calls handleLogin.
            Method execMethod = getClass().getDeclaredMethod(methodName, String.class);
            // An exception inside a handler reaches the catch below wrapped in
            // InvocationTargetException, so the log shows the wrapper.
            execMethod.invoke(this, json);

            Log.d("jniCallbackCoreResponse", "Called method: " + methodName);
        } catch (Exception ex) {
            // An unknown message type fails with NoSuchMethodException and is only logged under
            // the method name it looked for.
            Log.e(methodName, ex.toString());
        }
    }

    /**
     * Asks the core to refresh licenses; handleCoreReady schedules this one second after UIReady.
     */
    public void sendRefreshLicenses() {
        nativeInterface.jniOutSendUIJsonToCore("RefreshLicenses", "{}");
    }

    /**
     * Prepares files and starts the native core. It unpacks assets.zip into the files directory
     * when the stored marker differs from the bundled one, and deletes leftover reply*.orig files
     * from the cache. Then it lowers the thread priority and calls jniOutStartCore with paths,
     * icon data and platform strings.
     */
    public void startCore() {
        // If the md5 file exists, compare it to the one in assets; if they're different
        // then we'll unpack assets.zip
        boolean unpackAssets = true;

        // Assets are unpacked when the marker file is missing, when the two first lines differ, or
        // when reading either one throws IOException.
        String oldMD5Hash = "";

        String newMD5Hash = "";

        File tmpFile = new File(context.getFilesDir(), "inky_md5");

        if (tmpFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("inky_md5")));
                newMD5Hash = reader.readLine();

                reader = new BufferedReader(new FileReader(tmpFile));
                oldMD5Hash = reader.readLine();

                // Only the first line of each marker file is compared.
                unpackAssets = !oldMD5Hash.equals(newMD5Hash);
            } catch (IOException e) {
            }
        }

        if (unpackAssets) {
            FlurryAgent.logEvent("Unzipping_Resources");

            // COPYING and COMPLETE broadcasts bracket the unpack so the UI can show progress.
            Intent copyingIntent = new Intent(INSTALL_TASKS_ACTION);
            copyingIntent.putExtra("Status", CopyState.COPYING);
            LocalBroadcastManager.getInstance(context).sendBroadcast(copyingIntent);

            File destFolder = context.getFilesDir();

            byte[] buffer = new byte[1024];

            try {
                // Entries are written relative to the files directory using the names stored in
                // the archive.
                ZipInputStream zis = new ZipInputStream(context.getAssets().open("assets.zip"));
                ZipEntry zipEntry = zis.getNextEntry();

                while (zipEntry != null) {
                    String fileName = zipEntry.getName();

                    // Directory entries only create folders; file entries stream through a 1 KB
                    // buffer.
                    if (!zipEntry.isDirectory()) {
                        OutputStream outputStream = new FileOutputStream(new File(destFolder, fileName));
                        int len = 0;

                        while ((len = zis.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, len);
                        }

                        outputStream.close();
                    } else {
                        new File(destFolder, fileName).mkdirs();
                    }

                    zipEntry = zis.getNextEntry();
                }
            } catch (Exception ex) {
                Log.e("Dispatcher::startCore:Zip Archive", ex.toString());
            }

            // The marker is copied after the unpack, so the next start compares against the marker
            // of this install.
            copyAssetFile("inky_md5", context.getAssets(), context.getFilesDir(), buffer);

            Intent completeIntent = new Intent(INSTALL_TASKS_ACTION);
            completeIntent.putExtra("Status", CopyState.COMPLETE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(completeIntent);
        }

        try {
            File[] cacheFiles = context.getCacheDir().listFiles();

            if (cacheFiles != null) {
                for (File f : cacheFiles) {
                    String filename = f.getName();
                    // Example: "reply12.orig" is deleted, while "reply12.tmp" is kept.
                    if (filename.startsWith("reply") && filename.endsWith(".orig")) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Dispatcher::startCore", "ReplyCleanup EXC: " + ex.toString());
        }

        int coreNice = android.os.Process.THREAD_PRIORITY_LOWEST;

        // Lowers the priority of the calling thread, which then runs jniOutStartCore below.
        android.os.Process.setThreadPriority(coreNice);

        try {
            JSONObject json = new JSONObject();

            JSONArray json2 = new JSONArray();

            for (Map.Entry<String, String> entry : UserProfile.providerIcons.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, Boolean> entry : UserProfile.characterIconFlags.entrySet()) {
                json2.put(entry.getKey());
            }

            String iconConfigStr = json.toString();
            // Quotes are escaped before the strings cross JNI. Example: {"a":"b"} becomes
            // {\"a\":\"b\"}.
            iconConfigStr = iconConfigStr.replace("\"", "\\\"");
            String iconFlagsStr = json2.toString();
            iconFlagsStr = iconFlagsStr.replace("\"", "\\\"");

            // We need to build the string, ie, Android Phone(ish), device model
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

            String platformStr = "";

            // PHONE_TYPE_NONE is taken as a tablet. Example: "AndroidPhone; " followed by
            // Build.MODEL.
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // Tablet
                platformStr += "AndroidTablet; ";
            } else {
                platformStr += "AndroidPhone; ";
            }

            platformStr += Build.MODEL;

            // OS version string
            String osStr = Build.VERSION.RELEASE + " - " + Build.VERSION.INCREMENTAL;

            // App version string
            String versionStr = "";
            try {
                // The version string is versionName, an underscore and versionCode, with a ":"
                // added after it. A missing package gives "Unknown:".
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionStr = pInfo.versionName + "_" + Integer.toString(pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Dispatcher:getVersion", e.toString());

                versionStr = "Unknown";
            }
            versionStr += ":";

            // "android_id" is passed as a literal string in that argument position.
            nativeInterface.jniOutStartCore(context.getFilesDir().toString(), context.getCacheDir().toString(), iconConfigStr, iconFlagsStr, platformStr,
                    "android_id", osStr, versionStr);

            // The Core_Stopped event is logged only after jniOutStartCore has returned.
            FlurryAgent.logEvent("Core_Stopped");
        } catch (Exception ex) {
            Log.e("Dispatcher::startCore", ex.toString());
        }
    }
}
