/*
 * Takes queued intents, each tagged with a ServiceRequest value under coreRequestTypeKey, and
 * turns them into calls on the shared Dispatcher, local power-state updates or analytics events.
 * IntentService runs every intent in turn on one worker thread, and each one runs under a partial
 * wake lock. A request is handled only once InkyCoreService reports the core ready. Until then,
 * the call only starts the core service. After the switch, each pass compares the power flags set
 * by the battery and power requests with the state last seen, then sets this thread's priority,
 * the core priority and, when needed, a CPU usage limit. setPollInterval keeps one repeating
 * wake-up alarm that sends CHECK_EMAIL requests back through InkySysEventReceiver.
 */
package com.branezo.inky_secure;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.branezo.inky_secure.core.Dispatcher;
import com.branezo.inky_secure.core.InkyCoreService;
import com.branezo.inky_secure.discovery.DiscoverRequest;
import com.flurry.android.FlurryAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every field that holds state is static, so it lasts across intents and across service instances
 * for as long as the process lives. A new process starts again from the initial values below.
 */
public class InkyInterfaceService extends IntentService {

    /**
     * Battery-low state recorded the last time the CPU limit step saw a power change. It starts
     * false, so a first pass with battery okay and no charger counts as unchanged.
     */
    private static boolean wasLowBattery;
    /**
     * Charging state recorded at the last CPU limit decision. It is compared with pluggedIn on
     * each pass, and a mismatch forces a new limit to be pushed.
     */
    private static boolean wasCharging;
    /**
     * Written and compared only by updateThrottleInterval. It is separate from pollInterval, which
     * drives the actual alarm.
     */
    private static long currentPollInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    /**
     * Interval of the repeating mail-check alarm. setPollInterval reschedules only when it is
     * given a different value or no alarm is set yet.
     */
    private static long pollInterval = AlarmManager.INTERVAL_HALF_HOUR;
    /**
     * Set by BATT_LOW and cleared by BATT_OKAY. Until one of those arrives, the battery is treated
     * as okay.
     */
    private static boolean batteryLow = false;
    /**
     * Read by updateThrottleInterval, where it takes part in the zero-interval case only together
     * with pluggedIn.
     */
    private static boolean appInForeground = false;
    /**
     * Set by PWR_CONNECTED and cleared by PWR_DISCONNECTED. It starts false, so the device counts
     * as unplugged until a power event says otherwise.
     */
    private static boolean pluggedIn = false;
    /**
     * Starts true, so the inbox branch of the CPU step does nothing until a power change has
     * cleared it.
     */
    private static boolean inboxPriorityApplied = true;

    /**
     * Public and static, so every handler below reaches the same instance. Each case that calls it
     * needs it to be non-null. A NullPointerException from a null value ends up in the outer catch
     * of onHandleIntent.
     */
    public static Dispatcher dispatcher = null;

    /**
     * Built once and then reused, so later getBroadcast calls describe the same broadcast: same
     * receiver class, same action, same CHECK_EMAIL extra.
     */
    private static Intent receiverIntent = null;
    /**
     * Stays null until the first scheduling in this process. A null value makes setPollInterval
     * schedule even when the interval is unchanged.
     */
    private static PendingIntent alarmIntent = null;

    public static Dispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Replaces the repeating CHECK_EMAIL alarm with one at newInterval. Passing the current value
     * does nothing once an alarm is set: the old alarm is kept as it is.
     */
    public static void setPollInterval(Context context, long newInterval) {
        // For example, the first call with the default 1800000 ms (half an hour) still schedules,
        // because alarmIntent is null. A second call with 1800000 ms does nothing, while a call
        // with 900000 ms cancels the old alarm and sets a new one.
        if(newInterval != pollInterval || alarmIntent == null){
            pollInterval = newInterval;
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The old PendingIntent is cancelled before the new alarm is set, so only one
            // repeating alarm stays active for this broadcast.
            if(alarmIntent != null){
                alarmManager.cancel(alarmIntent);
            }
            // CHECK_EMAIL is put under the same key that onHandleIntent reads. The receiver can
            // therefore pass it back here as the request type.
            if(receiverIntent == null){
                receiverIntent = new Intent(context, InkySysEventReceiver.class);
                receiverIntent.setAction(InkySysEventReceiver.checkEmailAction);
                receiverIntent.putExtra(InkyInterfaceService.coreRequestTypeKey, ServiceRequest.CHECK_EMAIL);
            }

            // Request code 0 with no flags returns the existing PendingIntent when an equal
            // broadcast intent is already registered. Otherwise it creates a new one.
            alarmIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);
            // The first trigger is INTERVAL_FIFTEEN_MINUTES / 15 = 900000 / 15 = 60000 ms, about
            // one minute after scheduling. After that the alarm repeats every pollInterval ms.
            // ELAPSED_REALTIME_WAKEUP wakes the device, and the inexact variant lets the system
            // batch the deliveries.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15),
                    pollInterval, alarmIntent);
        }
    }

    /**
     * Picks a throttle interval from the static power flags and returns true only when it differs
     * from the value held before the call. Example: with battery low and not in the foreground, it
     * moves from 1800000 to 300000 ms and returns true. A second call with the same flags returns
     * false.
     */
    private boolean updateThrottleInterval(){
        boolean changed = false;
        long previousInterval = currentPollInterval;
        // The checks run in order. Plugged in and in the foreground wins even when the battery is
        // low, giving an interval of 0.
        if(pluggedIn && appInForeground) {
            currentPollInterval = 0;
        }
        else if (batteryLow) {
            // 900000 / 3 = 300000 ms, i.e. five minutes.
            currentPollInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3;
        }
        else {
            // With neither condition true, it falls back to AlarmManager.INTERVAL_HALF_HOUR,
            // 1800000 ms.
            currentPollInterval = AlarmManager.INTERVAL_HALF_HOUR;
        }

        if(previousInterval != currentPollInterval){
            changed = true;
        }
        return changed;
    }

    /**
     * Extra name for the ServiceRequest enum in each intent this service handles. It is also
     * written into the alarm broadcast built by setPollInterval.
     */
    public static final String coreRequestTypeKey = "CoreRequestType";

    /**
     * IntentService uses the string passed here as the name of its worker thread.
     */
    public InkyInterfaceService() {
        super("InkyInterfaceService");
    }

    @Override
    public void onCreate() {
        // IntentService.onCreate starts the worker thread and its handler, so the super call must
        // stay for onHandleIntent to be called at all.
        super.onCreate();

    }

    /**
     * Handles one queued request under a partial wake lock. Requests are dispatched only while
     * InkyCoreService.isCoreReady() returns true. Otherwise the call only makes sure the core
     * service is started. After dispatch, the charging flag, thread priority and CPU limit step
     * runs on every pass, whatever the request type.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing: no wake lock is taken and no power step runs.
        if(intent != null){
            if(intent.getAction() != null){
                Log.d("INKY", "Received core intent with action: " + intent.getAction());
            }

            // A new wake lock object is created for each intent and never shared, so each pass
            // acquires and releases only its own.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            //PowerManager.PARTIAL_WAKE_LOCK - The CPU remains on, screen and keyboard may go off
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "InkyInterfaceWakeLock");
            // The lock is acquired with no timeout. It is held until one of the two explicit
            // release calls below.
            wakeLock.acquire();
            Log.w("INKY", "InkyInterfaceService::onHandleIntent");
            try {
                // The extra must hold a ServiceRequest. Any other Serializable type makes the cast
                // throw, and the outer catch logs that.
                ServiceRequest requestReason = (ServiceRequest)intent.getSerializableExtra(coreRequestTypeKey);
                // A missing request type skips both the readiness check and the switch, but the
                // power and CPU step below still runs.
                if(requestReason != null){
                    Log.w("INKY", "InkyInterfaceService::onHandleIntent::Reason: " + requestReason.toString());
                    // When the core is not ready, the request itself is not handled. The core
                    // service is started if it is not running, and the method leaves without
                    // touching power state or CPU limit.
                    if(!InkyCoreService.isCoreReady()){
                        if(!InkyCoreService.isRunning()){
                            Intent serviceIntent = new Intent(this, InkyCoreService.class);
                            startService(serviceIntent);
                        }
                        // This return bypasses the release after the catch, so the lock must be
                        // released here. Any other early exit added inside this try needs the
                        // same, and so does the receiver's wakeful lock.
                        wakeLock.release();
                        InkySysEventReceiver.completeWakefulIntent(intent);
                        return;
                    }
                    else {
                        // The result goes out through LocalBroadcastManager, so only receivers
                        // inside this process see it. It carries the dispatcher's current user
                        // name. The STARTUP case in the switch then does nothing more.
                        if(requestReason == ServiceRequest.STARTUP){
                            Intent resultIntent = new Intent("com.branezo.inky_secure.CORE_STARTUP_RESULT");
                            resultIntent.putExtra("UserName", Dispatcher.userName);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
                        }
                    }

                    // Each case reads its own extras by fixed key names. The sender must use the
                    // same keys and value types, or the getters return null or the given default.
                    switch(requestReason){
                        case INVALID:
                            Log.e("INKY", "InkyInterfaceService::onHandleIntent::Received INVALID");
                            break;
                        case USR_REQ_CHECK_EMAIL:
                            // The user-started mail check goes straight to the core and is counted
                            // as an analytics event.
                            dispatcher.sendCheckMail();
                            FlurryAgent.logEvent("Req_Mail_Refresh");
                            break;
                        // The periodic alarm request has no work of its own here. Its effect is
                        // the core start when the core is not ready, plus the power and CPU step
                        // at the end of the pass.
                        case CHECK_EMAIL:
                            break;
                        // The current interval is passed, so this only schedules when no alarm
                        // exists yet in this process. It does not change an alarm that is already
                        // set.
                        case BOOT_UP:
                            setPollInterval(this, pollInterval);
                            break;
                        case EXIT:
                            break;
                        case DEBUG:
                            break;
                        case STARTUP:
                            break;
                        case BATT_LOW:
                            // The flag is set before the rest of the pass, so the CPU step below
                            // sees the change in this same pass and picks the low-battery limit.
                            batteryLow = true;
                            dispatcher.sendBatteryStatus("LOW");
                            break;
                        case BATT_OKAY:
                            // The status reported depends on pluggedIn at this moment: CHARGING if
                            // a charger was seen last, UNPLUGGED otherwise.
                            batteryLow = false;
                            if(pluggedIn) {
                                dispatcher.sendBatteryStatus("CHARGING");
                            }
                            else {
                                dispatcher.sendBatteryStatus("UNPLUGGED");
                            }
                            break;
                        case PWR_CONNECTED:
                            // The status is sent before the flag changes, but the CPU step later
                            // in this pass reads the new value.
                            dispatcher.sendBatteryStatus("CHARGING");
                            pluggedIn = true;
                            break;
                        case PWR_DISCONNECTED:
                            dispatcher.sendBatteryStatus("UNPLUGGED");
                            pluggedIn = false;
                            break;
                        case UPDATE_THREADS:
                            break;
                        case GET_CONTACT_HEADERS: {
                            // A missing SearchFilter extra is passed as null, not as an empty
                            // string.
                            String searchFilter = null;
                            if(intent.hasExtra("SearchFilter")){
                                searchFilter = intent.getStringExtra("SearchFilter");
                            }
                            dispatcher.getContactHeaders(searchFilter);
                            break;
                        }
                        case GET_CONTACT_LIST:
                            break;
                        case GET_CONTACT_INFO: {
                            ArrayList<Integer> cids = intent.getIntegerArrayListExtra("CIDs");
                            dispatcher.getContactInfo(cids);
                            break;
                        }
                        case GET_AUTO_COMPLETE:
                            break;
                        case GET_SENDER_PROFILE: {
                            String emailAddress = intent.getStringExtra("EmailAddress");
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendSenderProfile(emailAddress, accountUid);
                            break;
                        }
                        case IMPORT_CONTACTS: {
                            // The file goes in the app cache directory, named from the prefix
                            // "vcard", a generated part and the suffix "tmp" as given, with no dot
                            // added. Only the file path, not the text, goes to the dispatcher.
                            File temp = File.createTempFile("vcard", "tmp", getCacheDir());
                            String vCardString = intent.getStringExtra("VCardString");
                            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));
                            // VCardString must be present: its length is read to write the whole
                            // string.
                            writer.write(vCardString, 0, vCardString.length());
                            writer.close();
                            dispatcher.sendImportContacts(temp.getAbsolutePath());
                            break;
                        }
                        case UPDATE_CONTACT_DETAILS:{
                            // -1 is passed when no CID extra is given.
                            int nCID = intent.getIntExtra("CID", -1);
                            dispatcher.sendContactUpdate(nCID);
                            break;
                        }
                        case DELETE_CONTACTS: {
                            ArrayList<Integer> cids = intent.getIntegerArrayListExtra("CIDs");
                            dispatcher.sendContactDelete(cids);
                            break;
                        }
                        case LOGIN: {
                            String userName = intent.getStringExtra("UserName");
                            String password = intent.getStringExtra("Password");
                            dispatcher.sendLogin(userName, password);
                            FlurryAgent.logEvent("Login");
                            break;
                        }
                        case LOGOUT: {
                            // Reads the key "Username", not the "UserName" key that LOGIN reads.
                            // The false flag marks this apart from REMOVE_INKY_ACCOUNT, which
                            // calls the same method with true.
                            String userAgent = intent.getStringExtra("Username");
                            dispatcher.sendLogout(userAgent, false);
                            FlurryAgent.logEvent("Logout");
                            break;
                        }
                        case REQUEST_VIEW: {
                            String viewLabel = intent.getStringExtra("JSON");
                            dispatcher.sendViewRequest(viewLabel);
                            break;
                        }
                        case UPDATE_PROFILE:
                            break;
                        case VIEW_ESTABLISHED: {
                            String viewLabel = intent.getStringExtra("Namespace");
                            String value = intent.getStringExtra("Name");
                            dispatcher.sendViewEstablished(viewLabel, value);
                            break;
                        }
                        case ACTION:
                            break;
                        case REQUEST_MESSAGE_INFO: {
                            // All four extras must be present. Because of that, the false defaults
                            // in the boolean getters below never apply. If one is missing, the
                            // request is only logged as invalid.
                            if(intent.hasExtra("GUIDs") && intent.hasExtra("RequestParts") && intent.hasExtra("RequestSnippets") && intent.hasExtra("RequestHtmlSnippets")) {
                                String guidString = intent.getStringExtra("GUIDs");
                                // A present but null or empty GUIDs string is logged as a warning
                                // and nothing is sent.
                                if(guidString != null && !guidString.isEmpty()){
                                    boolean requestParts = intent.getBooleanExtra("RequestParts", false);
                                    boolean requestSnippets = intent.getBooleanExtra("RequestSnippets", false);
                                    boolean requestHtmlSnippets = intent.getBooleanExtra("RequestHtmlSnippets", false);
                                    dispatcher.sendMessagesRequest(guidString, requestParts, requestSnippets, requestHtmlSnippets);
                                }
                                else {
                                    Log.w("InkyInterface", "Empty GUID set");
                                }
                            }
                            else {
                                Log.e("InkyInterface", "Invalid REQUEST_MESSAGE_INFO data");
                            }
                            break;
                        }
                        case REQUEST_MESSAGE_PARTS:{
                            // -1 is passed when the GUID extra is missing. A missing Parts list is
                            // passed as null.
                            int nGUID = intent.getIntExtra("GUID", -1);
                            ArrayList<Integer> partNumbers = intent.getIntegerArrayListExtra("Parts");
                            dispatcher.sendRetrieve(nGUID, partNumbers);
                            break;
                        }
                        case REQUEST_ATTACHMENT_CACHE:{
                            int nGUID = intent.getIntExtra("GUID", -1);
                            // Part number 0 is used when PartNumber is absent.
                            int partNumber = intent.getIntExtra("PartNumber", 0);
                            dispatcher.sendPreviewAttachment(nGUID, partNumber);
                            break;
                        }
                        case MESSAGE_TAG_UPDATE:{
                            // Message ids are read from an integer list under GUIDs, while
                            // REQUEST_MESSAGE_INFO reads GUIDs as a string.
                            ArrayList<Integer> messageIds = intent.getIntegerArrayListExtra("GUIDs");
                            ArrayList<String> alwaysTags = intent.getStringArrayListExtra("AlwaysTags");
                            ArrayList<String> neverTags = intent.getStringArrayListExtra("NeverTags");
                            dispatcher.sendTrainTagger(messageIds, alwaysTags, neverTags);
                            FlurryAgent.logEvent("Message_Tag_Update");
                            break;
                        }
                        case SENDER_TAG_UPDATE:{
                            String emailAddress = intent.getStringExtra("EmailAddress");
                            ArrayList<String> alwaysTags = intent.getStringArrayListExtra("AlwaysTags");
                            ArrayList<String> neverTags = intent.getStringArrayListExtra("NeverTags");
                            // The GUIDs list is passed as the last argument, after the two tag
                            // lists.
                            ArrayList<Integer> affectedTags = intent.getIntegerArrayListExtra("GUIDs");
                            dispatcher.sendTrainSender(emailAddress, alwaysTags, neverTags, affectedTags);
                            FlurryAgent.logEvent("Sender_Tag_Update");
                            break;
                        }
                        case MSG_TO_SEND:
                            break;
                        case SEND_MESSAGE:
                            // No extras are read. The dispatcher works out which draft to send by
                            // itself.
                            dispatcher.sendNextDraft();
                            break;
                        case SAVE_DRAFT:
                            dispatcher.saveNextDraft();
                            break;
                        case RESUME_IMAP_DRAFT:
                            dispatcher.sendResumeDraft(intent.getIntExtra("GUID", 0));
                            FlurryAgent.logEvent("Resume_Draft");
                            break;
                        case DELETE_DRAFT:
                            // The draft ids come as a string list under DraftUUIDs.
                            dispatcher.sendDraftDeletes(intent.getStringArrayListExtra("DraftUUIDs"));
                            break;
                        case UNSEND_DRAFT:
                            dispatcher.sendUnsendDraft(intent.getStringExtra("DraftUUID"));
                            FlurryAgent.logEvent("Unsend_Draft");
                            break;
                        case DELETE_MESSAGE:{
                            ArrayList<Integer> guids = intent.getIntegerArrayListExtra("GUIDs");
                            String displayBasis = null;
                            // DisplayedBasis is optional and passed as null when absent.
                            // ARCHIVE_MESSAGES and MOVE_ITEMS handle it the same way.
                            if(intent.hasExtra("DisplayedBasis")){
                                displayBasis = intent.getStringExtra("DisplayedBasis");
                            }
                            dispatcher.sendTrash(guids, displayBasis);
                            break;
                        }
                        case INLINE_REMOTE_CONTENT:{
                            ArrayList<Integer> guids = intent.getIntegerArrayListExtra("GUIDs");
                            dispatcher.sendInlineRemoteContent(guids);
                            break;
                        }
                        case SET_READ_FLAG:
                            break;
                        case REQUEST_ALL_TAGS:
                            dispatcher.requestTagSuggestions();
                            break;
                        case APPROVE_CORE_REQUEST:{
                            String requestId = intent.getStringExtra("ID");
                            boolean approved = intent.getBooleanExtra("Approved", false);
                            dispatcher.sendApproval(requestId, approved);
                            break;
                        }
                        case APPROVE_REMOTE_CONTENT_SENDER:
                            break;
                        case ALLOW_REMOTE_CONTENT_UPDATE:{
                            // The primitive result is boxed so that toString() can format it for
                            // the analytics map as "true" or "false".
                            Boolean allowRemote = intent.getBooleanExtra("AllowRemoteContent", false);
                            dispatcher.sendRemoteImagesSetting(allowRemote);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Allow", allowRemote.toString());
                            FlurryAgent.logEvent("Remote_Content_Update", params);
                            break;
                        }
                        case DOWNLOAD_WIFI_ONLY_UPDATE:{
                            // Defaults to true, so a missing extra means downloads are limited to
                            // Wi-Fi.
                            Boolean onWifiOnly = intent.getBooleanExtra("DownloadOnWifiOnly", true);
                            dispatcher.sendMeteredBandwidth(onWifiOnly);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("WifiOnly", onWifiOnly.toString());
                            FlurryAgent.logEvent("Download_Wifi_Only_Update", params);
                            break;
                        }
                        case SAVE_NEW_MAIL_SOUNDS:{
                            Boolean disable = intent.getBooleanExtra("DisableSounds", false);
                            dispatcher.sendNewMailSound(disable);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Disabled", disable.toString());
                            FlurryAgent.logEvent("Notification_Sounds_Update", params);
                            break;
                        }
                        case MAILBOX_COLOR_UPDATE:{
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            String colorName = intent.getStringExtra("ColorName");
                            dispatcher.sendMailboxColor(mailboxUid, colorName);
                            HashMap<String, String> params = new HashMap<String, String>();
                            // The mailbox must already exist in UserProfile, because its label is
                            // read for the event after the dispatch. The other mailbox update
                            // cases that read viewLabel have the same need.
                            params.put("Name", UserProfile.getMailbox(mailboxUid).viewLabel);
                            params.put("Color", colorName);
                            FlurryAgent.logEvent("Mailbox_Color_Update", params);
                            break;
                        }
                        case MAILBOX_ICON_UPDATE:{
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            String iconName = intent.getStringExtra("IconName");
                            dispatcher.sendMailboxIcon(mailboxUid, iconName);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Name", UserProfile.getMailbox(mailboxUid).viewLabel);
                            params.put("Icon", iconName);
                            FlurryAgent.logEvent("Mailbox_Icon_Update", params);
                            break;
                        }
                        case MAILBOX_NAME_UPDATE:{
                            String mailboxName = intent.getStringExtra("MailboxName");
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            dispatcher.sendMailboxLabel(mailboxUid, mailboxName);
                            HashMap<String, String> params = new HashMap<String, String>();
                            // The old name comes from the sender's intent, since this code does
                            // not look up the mailbox before the rename.
                            params.put("OldName", intent.getStringExtra("OldName") );
                            params.put("NewName", mailboxName);
                            FlurryAgent.logEvent("Mailbox_Name_Update", params);
                            break;
                        }
                        case MAILBOX_DESCRIPTION_UPDATE:{
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            String mailboxDescription = intent.getStringExtra("MailboxDescription");
                            dispatcher.sendMailboxDescription(mailboxUid, mailboxDescription);
                            FlurryAgent.logEvent("Mailbox_Description_Update");
                            break;
                        }
                        case MAILBOX_TAG_UPDATE:{
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            ArrayList<String> mailboxTags = intent.getStringArrayListExtra("Tags");
                            dispatcher.sendSearchTokens(mailboxUid, mailboxTags);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Name", UserProfile.getMailbox(mailboxUid).viewLabel);
                            // The tag list must be present. Its toString() output, such as "[a,
                            // b]", is logged as one parameter.
                            params.put("Tags", mailboxTags.toString());
                            FlurryAgent.logEvent("Mailbox_Tags_Update", params);
                            break;
                        }
                        case MAILBOX_ENABLED_UPDATE:{
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            // A missing Enabled extra counts as enabled.
                            Boolean enabled = intent.getBooleanExtra("Enabled", true);
                            dispatcher.sendMailboxEnabled(mailboxUid, enabled);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Name", UserProfile.getMailbox(mailboxUid).viewLabel);
                            params.put("Enabled", enabled.toString());
                            FlurryAgent.logEvent("Mailbox_Enabled_Update", params);
                            break;
                        }
                        case MAILBOX_CRITERION_UPDATE:{
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            String criterion = intent.getStringExtra("Criterion");
                            dispatcher.sendMailboxCriterion(mailboxUid, criterion);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Name", UserProfile.getMailbox(mailboxUid).viewLabel);
                            params.put("Criterion", criterion);
                            FlurryAgent.logEvent("Mailbox_Criterion_Update", params);
                            break;
                        }
                        case MAILBOX_LIMIT_UPDATE:{
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            // A missing Limit is sent as 0.
                            int limit = intent.getIntExtra("Limit", 0);
                            dispatcher.sendMailboxLimit(mailboxUid, limit);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Limit", Integer.toString(limit));
                            FlurryAgent.logEvent("Mailbox_Limit_Update", params);
                            break;
                        }
                        case MAILBOX_BASIS_UPDATE:{
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            String basis = intent.getStringExtra("Basis");
                            dispatcher.sendMailboxBasis(mailboxUid, basis);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Name", UserProfile.getMailbox(mailboxUid).viewLabel);
                            params.put("Basis", basis);
                            FlurryAgent.logEvent("Mailbox_Basis_Update", params);
                            break;
                        }
                        case MAILBOX_REMOVE:{
                            String mailboxUid = intent.getStringExtra("MailboxUuid");
                            dispatcher.sendRemoveMailbox(mailboxUid);
                            HashMap<String, String> params = new HashMap<String, String>();
                            // The event name comes from the MailboxName extra, not from
                            // UserProfile.
                            params.put("Name", intent.getStringExtra("MailboxName"));
                            FlurryAgent.logEvent("Mailbox_Removed", params);
                            break;
                        }
                        case MAILBOX_FULL_UPDATE:{
                            Mailbox mailbox = null;

                            // A true IsNewMailbox selects the pending mailbox and ignores
                            // MailboxUuid.
                            if(intent.hasExtra("IsNewMailbox") && intent.getBooleanExtra("IsNewMailbox", false)){
                                mailbox = UserProfile.getPendingMailbox();
                            }
                            else if(intent.hasExtra("MailboxUuid")){
                                String mailboxUid = intent.getStringExtra("MailboxUuid");
                                // Unlike the single-field mailbox cases, this one checks the map
                                // first. An unknown id leaves mailbox null, so nothing is sent and
                                // no event is logged.
                                if(UserProfile.getMailboxes().containsKey(mailboxUid)) {
                                    mailbox = UserProfile.getMailbox(mailboxUid);
                                }
                            }

                            if(mailbox != null) {
                                dispatcher.sendMailboxSettings(mailbox);
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("Name", mailbox.viewLabel);
                                FlurryAgent.logEvent("Save_Full_Mailbox", params);
                            }
                            break;
                        }
                        case CHANGE_PASSPHRASE:{
                            String oldPassphrase = intent.getStringExtra("OldPassphrase");
                            String newPassphrase = intent.getStringExtra("NewPassphrase");
                            dispatcher.sendPassphraseChange(oldPassphrase, newPassphrase);
                            FlurryAgent.logEvent("Change_Password");
                            break;
                        }
                        case SAVE_PASSWORD:{
                            // The user key comes from UserProfile.idPrefix, not from the intent.
                            // Only the passphrase is read from extras.
                            String userHash = UserProfile.idPrefix;
                            String password = intent.getStringExtra("NewPassphrase");
                            dispatcher.saveToFile(userHash, password);
                            break;
                        }
                        case ACCOUNT_SHOW_IN_UNIFIED_UPDATE:{
                            Boolean showInUnified = intent.getBooleanExtra("ShowInUnified", true);
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendIncludeInUnified(accountUid, showInUnified);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Show", showInUnified.toString());
                            FlurryAgent.logEvent("Show_In_Unified", params);
                            break;
                        }
                        case ACCOUNT_SIGN_BY_DEFAULT_UPDATE:{
                            Boolean signByDefault = intent.getBooleanExtra("SignByDefault", false);
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendSmimeSignDefault(accountUid, signByDefault);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Value", signByDefault.toString());
                            FlurryAgent.logEvent("SMIME_Sign_By_Default", params);
                            break;
                        }
                        case ACCOUNT_ENCRYPT_BY_DEFAULT_UPDATE:{
                            Boolean encryptByDefault = intent.getBooleanExtra("EncryptByDefault", false);
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendSmimeEncryptDefault(accountUid, encryptByDefault);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Value", encryptByDefault.toString());
                            FlurryAgent.logEvent("SMIME_Encrypt_By_Default", params);
                            break;
                        }
                        case ACCOUNT_CONN_STATE_UPDATE:{
                            // Boolean objects are used so that a missing extra is passed as null,
                            // keeping "not given" apart from an explicit true or false. The true
                            // default in the getter applies only when the key exists.
                            Boolean inboundEnabled = null;
                            if(intent.hasExtra("InboundEnabled")){
                                inboundEnabled = intent.getBooleanExtra("InboundEnabled", true);
                            }
                            Boolean outboundEnabled = null;
                            if(intent.hasExtra("OutboundEnabled")){
                                outboundEnabled = intent.getBooleanExtra("OutboundEnabled", true);
                            }
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendAccountDisabled(accountUid, inboundEnabled, outboundEnabled);
                            break;
                        }
                        case ACCOUNT_ICON_UPDATE:{
                            String icon = intent.getStringExtra("IconName");
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendAccountIcon(accountUid, icon);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Name", icon);
                            FlurryAgent.logEvent("Account_Icon_Updated", params);
                            break;
                        }
                        case ACCOUNT_COLOR_UPDATE:{
                            String color = intent.getStringExtra("ColorName");
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendAccountColor(accountUid, color);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Name", color);
                            FlurryAgent.logEvent("Account_Color_Updated", params);
                            break;
                        }
                        case ACCOUNT_PASSWORD_UPDATE:{
                            String newInbound = null;
                            // Each password is optional, and a missing one is passed as null.
                            if(intent.hasExtra("InboundPassword")){
                                newInbound = intent.getStringExtra("InboundPassword");
                            }
                            String newOutbound = null;
                            if(intent.hasExtra("OutboundPassword")){
                                newOutbound = intent.getStringExtra("OutboundPassword");
                            }
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendAccountPasswords(accountUid, newInbound, newOutbound);
                            FlurryAgent.logEvent("Account_Password_Updated");
                            break;
                        }
                        case DEVICE_LCL_STORAGE_PAIR_UPDATE:{
                            String key = intent.getStringExtra("Key");
                            int value = intent.getIntExtra("Value", 0);
                            dispatcher.sendLocalStorageSetting(key, value);
                            break;
                        }
                        case SEND_MEETING_RESPONSE: {
                            int guid = intent.getIntExtra("GUID", 0);
                            String response = intent.getStringExtra("Response");
                            dispatcher.sendMeetingResponse(guid, response);
                            break;
                        }
                        case SEND_MEETING_CREATION:{
                            dispatcher.sendMeetingCreation();
                            break;
                        }
                        case SEND_INKY_INVITE:{
                            // The three address fields are copied from extras into one
                            // InviteAddressInfo before dispatch.
                            InviteAddressInfo info = new InviteAddressInfo();
                            info.accountUid = intent.getStringExtra("AccountUID");
                            info.friendlyName = intent.getStringExtra("FriendlyName");
                            info.address = intent.getStringExtra("EmailAddress");
                            dispatcher.sendInvitation(info);
                            break;
                        }
                        case REQUEST_CONVERSATION_VIEW:
                            break;
                        case REPLY_FORWARD:{
                            int guid = intent.getIntExtra("GUID", 0);
                            // Both flags default to false, so a bare GUID with no other extras
                            // means a plain reply to the sender.
                            Boolean replyAll = intent.getBooleanExtra("ReplyAll", false);
                            Boolean forward = intent.getBooleanExtra("Forward", false);
                            String snippetHtml = null;
                            if(intent.hasExtra("QuickReplyText")){
                                snippetHtml = intent.getStringExtra("QuickReplyText");
                            }
                            dispatcher.sendReply(guid, replyAll, forward, snippetHtml);
                            // Event choice: quick reply text wins over forward, and forward wins
                            // over reply. Example: replyAll true, forward false and no text gives
                            // Reply_Forward with ReplyAll "true".
                            if(snippetHtml != null){
                                FlurryAgent.logEvent("Quick_Reply_Start");
                            }
                            else if(forward) {
                                FlurryAgent.logEvent("Forward_Message");
                            }
                            else {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("ReplyAll", replyAll.toString());
                                FlurryAgent.logEvent("Reply_Forward", params);
                            }
                            break;
                        }
                        case ARCHIVE_MESSAGES:{
                            ArrayList<Integer> guids = intent.getIntegerArrayListExtra("GUIDs");
                            String displayedBasis = null;
                            if(intent.hasExtra("DisplayedBasis")){
                                displayedBasis = intent.getStringExtra("DisplayedBasis");
                            }
                            dispatcher.sendArchive(guids, displayedBasis);
                            HashMap<String, String> params = new HashMap<String, String>();
                            // The GUIDs list must be present, because its size is read for the
                            // event after the dispatch. The other cases that count guids do the
                            // same.
                            params.put("Count", Integer.toString(guids.size()));
                            // A missing basis is recorded as "None" in the event.
                            params.put("Basis", displayedBasis == null ? "None" : displayedBasis);
                            FlurryAgent.logEvent("Archive_Messages", params);
                            break;
                        }
                        case SET_RELEVANCE:{
                            Boolean increase = intent.getBooleanExtra("Increase", false);
                            // Increase true trains the messages as "ham", and false or missing
                            // trains them as "spam".
                            String category = increase ? "ham" : "spam";
                            ArrayList<Integer> guids = intent.getIntegerArrayListExtra("GUIDs");
                            dispatcher.sendTrainRelevance(guids, category);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Increasing", increase.toString());
                            params.put("Count", Integer.toString(guids.size()));
                            FlurryAgent.logEvent("Set_Relevance", params);
                            break;
                        }
                        case UPDATE_FLAG:{
                            String flagName = intent.getStringExtra("FlagName");
                            Boolean flagged = intent.getBooleanExtra("Flagged", false);
                            ArrayList<Integer> guids = intent.getIntegerArrayListExtra("GUIDs");
                            dispatcher.sendFlag(guids, flagName, flagged);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Flag", flagName);
                            params.put("Enabled", flagged.toString());
                            params.put("Count", Integer.toString(guids.size()));
                            FlurryAgent.logEvent("Flag_Updated", params);
                            break;
                        }
                        case SAVE_QUICK_REPLIES:{
                            dispatcher.sendReplyOptions();
                            FlurryAgent.logEvent("Quick_Replies_Updated");
                            break;
                        }
                        case SEND_QUICK_REPLY:{
                            dispatcher.sendNextQuickMessage();
                            FlurryAgent.logEvent("Send_Quick_Reply");
                            break;
                        }
                        case MARK_MESSAGES_AS_SPAM:{
                            ArrayList<Integer> guids = intent.getIntegerArrayListExtra("GUIDs");
                            dispatcher.sendSpam(guids);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Count", Integer.toString(guids.size()));
                            FlurryAgent.logEvent("Mark_As_Spam", params);
                            break;
                        }
                        case MOVE_ITEMS:{
                            ArrayList<Integer> guids = intent.getIntegerArrayListExtra("GUIDs");
                            String displayedBasis = null;
                            if(intent.hasExtra("DisplayedBasis")){
                                displayedBasis = intent.getStringExtra("DisplayedBasis");
                            }

                            String destAccount = intent.getStringExtra("AccountUUID");
                            String destFolder = intent.getStringExtra("FolderUUID");

                            dispatcher.sendMove(guids, destAccount, destFolder, displayedBasis);

                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Count", Integer.toString(guids.size()));
                            FlurryAgent.logEvent("Move_Messages", params);
                            break;
                        }
                        case CREATE_ACCOUNT:{
                            String userName = intent.getStringExtra("UserName");
                            String password = intent.getStringExtra("Password");
                            dispatcher.sendCreateAccount(userName, password);
                            FlurryAgent.logEvent("Create_Account");
                            break;
                        }
                        case SEC_QUEST_ANSWER:{
                            String userHash = intent.getStringExtra("UserName");
                            String question = intent.getStringExtra("Question");
                            String answer = intent.getStringExtra("Answer");
                            String response = intent.getStringExtra("Response");
                            dispatcher.sendSecurityQuestion(userHash, question, answer, response);
                            HashMap<String, String> params = new HashMap<String, String>();
                            // Response must be non-null, since isEmpty() is called on it. An empty
                            // response is recorded as "ANSWERED", and any other text is recorded
                            // as it is.
                            params.put("Response", response.isEmpty() ? "ANSWERED" : response);
                            FlurryAgent.logEvent("Sec_Quest_Answered", params);
                            break;
                        }
                        case ACCOUNT_DISCOVERY_CLASSIFY: {
                            String accountUid = intent.getStringExtra("UUID");
                            String emailAddress = intent.getStringExtra("EmailAddress");
                            boolean isEws = intent.getBooleanExtra("IsEWS", false);
                            dispatcher.sendAccountClassify(accountUid, emailAddress, isEws);
                            break;
                        }
                        // The discovery and OAuth cases have their own try blocks. An exception
                        // there is logged under a case-specific tag, and the pass still goes on to
                        // the power and CPU step.
                        case ACCOUNT_DISCOVERY_REQUEST:
                            try{
                                DiscoverRequest request = intent.getParcelableExtra("DiscoverRequest");
                                dispatcher.sendDiscoverRequest(request);
                            }
                            catch(Exception e){
                                Log.e("ACCOUNT_DISCOVERY_REQUEST", e.toString());
                            }
                            break;
                        case ACCOUNT_DISCOVERY_OAUTH_DATA:
                            try {
                                String oauthUuid = intent.getStringExtra("UUID");
                                String oauthProvider = intent.getStringExtra("Provider");
                                dispatcher.sendOauthStart(oauthUuid, oauthProvider);
                            }
                            catch(Exception e){
                                Log.e("ACCOUNT_DISCOVERY_OAUTH", e.toString());
                            }
                            break;
                        case ACCOUNT_DISCOVERY_OAUTH_AUTH_CODE:
                            try {
                                String oauthUuid = intent.getStringExtra("UUID");
                                String oauthProvider = intent.getStringExtra("Provider");
                                String oauthAuthCode = intent.getStringExtra("AuthCode");
                                dispatcher.sendOauthAuthorization(oauthUuid, oauthProvider, oauthAuthCode);
                            }
                            catch(Exception e){
                                Log.e("ACCOUNT_DISCOVERY_OAUTH_DATA", e.toString());
                            }
                            break;
                        case ACCOUNT_DISCOVERY_ANSWERS: {
                            String accountUid = intent.getStringExtra("UUID");
                            // Read as a raw ArrayList, so the element type is not checked here but
                            // passed on to the dispatcher as it is.
                            ArrayList answers = intent.getParcelableArrayListExtra("Answers");
                            dispatcher.sendDiscoveryAnswers(accountUid, answers);
                            break;
                        }
                        case ACCOUNT_DISCOVERY_ADD: {
                            String accountUid = intent.getStringExtra("UUID");
                            String accountColor = intent.getStringExtra("ColorName");
                            String iconName = intent.getStringExtra("IconName");
                            Boolean newsletterSignup = intent.getBooleanExtra("NewsletterSignup", false);
                            String emailAddress = intent.getStringExtra("EmailAddress");
                            dispatcher.sendAccountAdd(accountUid, accountColor, iconName, newsletterSignup, emailAddress);
                            break;
                        }
                        case ACCOUNT_DISCOVERY_CLOSE: {
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendDiscoveryClose(accountUid);
                            break;
                        }
                        case DEVICE_SETTINGS_UPDATE:
                            dispatcher.sendDeviceSettings();
                            break;
                        case SETTINGS_STORAGE_LIMIT_UPDATE:{
                            // 24 months is sent when MonthsBackToFetch is absent.
                            Integer monthsBackToFetch = intent.getIntExtra("MonthsBackToFetch", 24);
                            dispatcher.sendStorageLimit(monthsBackToFetch);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("MonthsToFetch", Integer.toString(monthsBackToFetch));
                            FlurryAgent.logEvent("Storage_Limit_Updated", params);
                            break;
                        }
                        case REMOVE_ACCOUNT:{
                            String accountUid = intent.getStringExtra("UUID");
                            dispatcher.sendRemoveAccount(accountUid);
                            FlurryAgent.logEvent("Remove_Email_Account");
                            break;
                        }
                        case REMOVE_INKY_ACCOUNT:{
                            String userUid = intent.getStringExtra("Username");
                            // Uses the same logout call as LOGOUT with the second argument true,
                            // and logs the same "Logout" event.
                            dispatcher.sendLogout(userUid, true);
                            FlurryAgent.logEvent("Logout");
                            break;
                        }
                        case GET_INVITE_SUGGESTIONS:
                            dispatcher.getInviteSuggestions();
                            break;
                        case GET_SENDER_SUGGESTIONS:
                            // This request type only logs an error. Nothing is sent to the
                            // dispatcher.
                            Log.e("Should not be calling this!", "Dispatch instantly");
                            break;
                        case SEND_ACCOUNT_FULLNAME_UPDATE: {
                            String accountUid = intent.getStringExtra("AccountUUID");
                            String fullName = intent.getStringExtra("FullName");
                            dispatcher.sendAccountName(accountUid, fullName);
                            break;
                        }
                        case SEND_ACCOUNT_SIGNATURE_UPDATE:{
                            String accountUid = intent.getStringExtra("AccountUUID");
                            String signatureHtml = intent.getStringExtra("SignatureHtml");
                            dispatcher.sendAccountSignature(accountUid, signatureHtml);
                            FlurryAgent.logEvent("Account_Signature_Updated");
                            break;
                        }
                        case SEND_DEFAULT_SIGNATURE_UPDATE:{
                            String signatureHtml = intent.getStringExtra("SignatureHtml");
                            dispatcher.sendSignature(signatureHtml);
                            FlurryAgent.logEvent("Default_Signature_Updated");
                            break;
                        }
                        case SAVE_SETTING:{
                            String valueType = intent.getStringExtra("ValueType");
                            // String comparison on the literal is null-safe. A missing ValueType,
                            // or a value other than "String" or "Integer", sends nothing.
                            if("String".equals(valueType)){
                                String dottedPath = intent.getStringExtra("DottedPath");
                                String stringValue = intent.getStringExtra("Value");
                                dispatcher.sendSetting(dottedPath, stringValue);
                            }
                            else if("Integer".equals(valueType)){
                                String dottedPath = intent.getStringExtra("DottedPath");
                                int intValue = intent.getIntExtra("Value", 0);
                                dispatcher.sendIntSetting(dottedPath, intValue);
                            }
                            break;
                        }
                        case NETWORK_STATE_CHANGE:{
                            String status = intent.getStringExtra("Status");
                            String ssid = intent.getStringExtra("SSID");
                            dispatcher.sendNetworkStatus(status, ssid);
                            break;
                        }
                        case SEND_LOGS:{
                            // ReportStatus defaults to true when absent.
                            Boolean removeOldData = intent.getBooleanExtra("ReportStatus", true);
                            dispatcher.sendLogReport(removeOldData);
                            FlurryAgent.logEvent("Send_Logs");
                            break;
                        }
                        case SEND_HIGH_PROC_USG:{
                            dispatcher.sendHighProcUsage();
                            break;
                        }
                        case REQUEST_USERNAMES:
                            dispatcher.sendUsernameList();
                            FlurryAgent.logEvent("Request_Usernames");
                            break;
                        case SEND_MAILBOX_NOTIFICATION_UPDATE:{
                            Boolean notify = intent.getBooleanExtra("Notify", false);
                            String mailboxUuid = intent.getStringExtra("MailboxUUID");
                            dispatcher.sendMailboxNotify(mailboxUuid, notify);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Enabled", notify.toString());
                            FlurryAgent.logEvent("Mailbox_Notification_Update", params);
                            break;
                        }
                        case SEND_ALIAS_LIST_UPDATE:{
                            String accountUid = intent.getStringExtra("AccountUUID");
                            // The alias list comes from the stored account, not from the intent.
                            // The account id must be a key in UserProfile.getAccounts().
                            ArrayList<AliasAddressInfo> list = UserProfile.getAccounts().get(accountUid).secondaryIdentity.aliases;
                            dispatcher.sendAliases(accountUid, list);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Count", Integer.toString(list.size()));
                            FlurryAgent.logEvent("Alias_List_Update", params);
                            break;
                        }
                        case RESET_PASSWORD:{
                            String userId = intent.getStringExtra("UserId");
                            String password = intent.getStringExtra("Password");
                            String answer = intent.getStringExtra("Answer");
                            dispatcher.sendPasswordReset(userId, password, answer);
                            FlurryAgent.logEvent("Reset_Password");
                            break;
                        }
                        case SEND_TO_INKY_LOG: {
                            String logMessage = intent.getStringExtra("LogMessage");
                            dispatcher.sendLogCommand(logMessage);
                            break;
                        }
                        case MAILBOX_STATE_UPDATE:{
                            String mailboxUuid = intent.getStringExtra("MailboxUUID");
                            Boolean opened = intent.getBooleanExtra("Opened", false);
                            dispatcher.sendMailboxOpenState(mailboxUuid, opened);
                            HashMap<String, String> params = new HashMap<String, String>();
                            // The mailbox must exist in UserProfile for its label to be read.
                            params.put("Name", UserProfile.getMailbox(mailboxUuid).viewLabel);
                            params.put("Opened", opened.toString());
                            FlurryAgent.logEvent("Mailbox_State_Update", params);
                            break;
                        }
                        case CREATE_NEW_DRAFT:{
                            dispatcher.sendNewDraft();
                            FlurryAgent.logEvent("Create_New_Draft");
                            break;
                        }
                        case REFRESH_LICENSE_STATUS:{
                            dispatcher.sendRefreshLicenses();
                            FlurryAgent.logEvent("Refresh_License");
                            break;
                        }
                        case PASSWORD_STRENGTH:{
                            String userId = intent.getStringExtra("UserId");
                            String password = intent.getStringExtra("Password");
                            dispatcher.sendPasswordStrength(userId, password);
                            break;
                        }
                        case REQUEST_BANDWIDTH:{
                            // A missing Period is sent as 5.
                            int period = intent.getIntExtra("Period", 5);
                            dispatcher.sendBandwidth(period);
                            break;
                        }
                        case ADD_MAILBOX:{
                            String mailboxUuid = intent.getStringExtra("MailboxUUID");
                            dispatcher.sendAddMailbox(mailboxUuid);
                            break;
                        }
                        case GET_CATALOG:{
                            dispatcher.sendMailboxCatalog();
                            break;
                        }
                        case SEND_TRUSTED_CERT:{
                            String fingerprint = intent.getStringExtra("Fingerprint");
                            int version = intent.getIntExtra("Version", 0);
                            String commonName = intent.getStringExtra("CommonName");
                            String issuerText = intent.getStringExtra("IssuerText");
                            String subjectText = intent.getStringExtra("SubjectText");
                            // The validity bounds are read as floats, with 0 when absent.
                            float notBefore = intent.getFloatExtra("NotBefore", 0);
                            float notAfter = intent.getFloatExtra("NotAfter", 0);
                            dispatcher.sendTrustedCertificate(fingerprint, version, commonName, issuerText, subjectText, notBefore, notAfter);
                            FlurryAgent.logEvent("Trust_Cert");
                            break;
                        }
                        // Reached for enum values with no case above. requestReason is known to be
                        // non-null here, so toString() is safe to call.
                        default:
                            Log.e("INKY", "InkyInterfaceService::onHandleIntent::BadValue: " + requestReason.toString());
                            break;
                    }
                }
                // 20 is the limit used when plugged in, or when canShowOldInkyWarning(false)
                // returns true.
                int maxCpu = 20;
                // The CPU limit is pushed only if the checks below leave this true.
                boolean updateCpuUsage = true;
                // Priority follows InboxPage.canShowOldInkyWarning(false): lowest when false,
                // default 0 when true. myTid() is passed as the thread id, so the setting targets
                // this worker thread.
                if(!InboxPage.canShowOldInkyWarning(false)){
                    android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_LOWEST);
                }
                else {
                    android.os.Process.setThreadPriority(android.os.Process.myTid(), 0);
                }

                // Core priority follows the charging flag on every pass, even when nothing
                // changed.
                if(pluggedIn) {
                    dispatcher.setCorePriority(true);
                }
                else {
                    dispatcher.setCorePriority(false);
                }

                // only push a new CPU limit when the power state changed or the inbox became visible
                if(wasLowBattery == batteryLow && wasCharging == pluggedIn){
                    updateCpuUsage = false;
                    // With no power change, a limit of 20 is pushed once when
                    // canShowOldInkyWarning(false) returns true and the flag is clear. The flag is
                    // then set, so later unchanged passes push nothing.
                    if(InboxPage.canShowOldInkyWarning(false) && !inboxPriorityApplied){
                        updateCpuUsage = true;
                        inboxPriorityApplied = true;
                    }
                }
                else {
                    // The new power state is recorded and the inbox flag cleared, so the next
                    // unchanged pass can apply the inbox limit.
                    wasCharging = pluggedIn;
                    wasLowBattery = batteryLow;
                    inboxPriorityApplied = false;

                    // Example: unplugged with battery low and canShowOldInkyWarning(false) false
                    // gives maxCpu 2. Unplugged with battery okay gives 5. If the method returns
                    // true, maxCpu stays 20.
                    if(!InboxPage.canShowOldInkyWarning(false)){
                        if (pluggedIn) {
                            // keep the default limit
                        }
                        else if (batteryLow) {
                            maxCpu = 2;
                        }
                        else {
                            maxCpu = 5;
                        }
                    }
                }

                // The limit is sent through the integer setting path under a fixed dotted key.
                if(updateCpuUsage) {
                    dispatcher.sendIntSetting("device.cpu_usage_limit", maxCpu);
                }
            }
            catch (Exception e){
                // Any exception from a case or from the power step lands here. The rest of that
                // pass's steps are skipped, but the wake lock release below still runs.
                Log.e("INKY", "InkyInterfaceService::onHandleIntent::Exception: " + e.toString());
            }
            Log.w("INKY", "Release InkyInterfaceWakeLock");
            // This is the release for the normal path and for any exception caught above. The
            // not-ready path releases the lock on its own.
            wakeLock.release();
            // Runs only after the wake lock is released. The early return above does the same.
            InkySysEventReceiver.completeWakefulIntent(intent);
        }
    }
}
