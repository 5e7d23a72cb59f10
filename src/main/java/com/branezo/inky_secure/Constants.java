/*
 * Gathers the app's shared names and numbers: keys for stored settings and JSON fields, intent
 * action strings, and request codes for activities, dialogs and permissions. Every field is public
 * static but not final, so any code can reassign it at run time, and none can serve as a switch
 * case label. Callers therefore compare with if, as StartupInfoActivity does with
 * REQUEST_CREATE_ACCOUNT and REQUEST_LOGIN. Several fields hold the same number but are separate
 * variables, so changing one leaves the others as they are.
 */
package com.branezo.inky_secure;

public class Constants {
    public static String serviceKey = "YOUR_SERVICE_KEY";
    /**
     * Each of these strings is a lookup key, so code that writes a value and code that reads it
     * must use the same field; changing the text loses access to anything already stored under the
     * old text.
     */
    public static String preferencesName = "UserPreferencesData";
    public static String installedVersionKey = "InstalledAppVersion";
    public static String notificationsDisabledKey = "NotificationsDisabled";
    public static String folderSettingKey = "FolderSetting";
    public static String limitKey = "Limit";
    public static String basisKey = "Basis";
    public static String criteriaKey = "Criteria";

    /**
     * The leading $ is part of the key text, so it must be kept wherever this key is compared or
     * looked up.
     */
    public static String conversationKey = "$conversation";
    public static String timeKey = "time";

    /**
     * These six strings all differ from each other, so code that branches on which one it received
     * can always tell them apart.
     */
    public static String notificationReadKey = "NotificationRead";
    public static String notificationTrashKey = "NotificationTrash";
    public static String notificationArchiveKey = "NotificationArchive";
    public static String notificationReplyKey = "NotificationReply";
    public static String notificationQuickReplyKey = "NotificationQuickReply";
    public static String voiceReplyResultKey = "VoiceReplyResult";

    /**
     * StartupInfoActivity's onActivityResult tells sign-up results from login results only by
     * these two values, so they must stay different; a result for any other code is passed to the
     * superclass.
     */
    public static int REQUEST_CREATE_ACCOUNT = 16;
    public static int REQUEST_LOGIN = 40;

    /**
     * Each action starts with the package name, and a receiver registered for an action only gets
     * intents whose action text matches exactly, as with the alert action in StartupInfoActivity.
     */
    public static String dismissMailboxSettingsAction = "com.branezo.inky_secure.DISMISS_MAILBOX_SETTINGS";
    public static String dismissMessageListAction = "com.branezo.inky_secure.DISMISS_MESSAGE_LIST";
    public static String showMapAction = "com.branezo.inky_secure.SHOW_MAP";
    public static String createNewMailboxAction = "com.branezo.inky_secure.CREATE_NEW_MAILBOX";
    public static String messageCountUpdateAction = "com.branezo.inky_secure.MESSAGE_COUNT_UPDATE";
    public static String goToMailboxAction = "com.branezo.inky_secure.GO_TO_MAILBOX";

    /**
     * VALUE_17 and VALUE_20 equal REQUEST_CODE_17 and REQUEST_CODE_20 in value but are separate
     * fields, so reassigning one does not change the other.
     */
    public static int VALUE_17 = 17;
    public static int VALUE_20 = 20;
    public static int VALUE_45 = 45;
    public static int VALUE_5000 = 5000;

    // Activity request codes.
    public static int REQUEST_CODE_1 = 1;
    public static int REQUEST_CODE_2 = 2;
    public static int REQUEST_CODE_3 = 3;
    public static int REQUEST_CODE_4 = 4;
    public static int REQUEST_CODE_5 = 5;
    public static int REQUEST_CODE_6 = 6;
    public static int REQUEST_CODE_7 = 7;
    public static int REQUEST_CODE_8 = 8;

    /**
     * The run from 1 to 38 leaves out 16, so none of these equals REQUEST_CREATE_ACCOUNT, and
     * REQUEST_LOGIN's 40 is also outside it; VALUE_1 and VALUE_2 repeat 1 and 2 as separate
     * fields.
     */
    public static int REQUEST_CODE_9 = 9;
    public static int REQUEST_CODE_10 = 10;
    public static int REQUEST_CODE_11 = 11;
    public static int REQUEST_CODE_12 = 12;
    public static int REQUEST_CODE_13 = 13;
    public static int REQUEST_CODE_14 = 14;
    public static int REQUEST_CODE_15 = 15;
    public static int REQUEST_CODE_17 = 17;
    public static int REQUEST_CODE_18 = 18;
    public static int REQUEST_CODE_19 = 19;
    public static int REQUEST_CODE_20 = 20;
    public static int REQUEST_CODE_21 = 21;
    public static int REQUEST_CODE_22 = 22;
    public static int REQUEST_CODE_23 = 23;
    public static int REQUEST_CODE_24 = 24;
    public static int REQUEST_CODE_25 = 25;
    public static int REQUEST_CODE_26 = 26;
    public static int REQUEST_CODE_27 = 27;
    public static int REQUEST_CODE_28 = 28;
    public static int REQUEST_CODE_29 = 29;
    public static int REQUEST_CODE_30 = 30;
    public static int REQUEST_CODE_31 = 31;
    public static int REQUEST_CODE_32 = 32;
    public static int REQUEST_CODE_33 = 33;
    public static int REQUEST_CODE_34 = 34;
    public static int REQUEST_CODE_35 = 35;
    public static int REQUEST_CODE_36 = 36;
    public static int REQUEST_CODE_37 = 37;
    public static int REQUEST_CODE_38 = 38;
    public static int VALUE_1 = 1;
    public static int VALUE_2 = 2;

    // Dialog, permission and activity request codes; each distinct and within 16 bits.
    public static int DIALOG_REQUEST = 100;
    public static int REQUEST_DIALOG = 101;
    public static int sendLogsRequest = 102;
    public static int removeAccountRequest = 103;
    public static int logoutRequest = 104;
    public static int trustCertificateRequest = 105;
    public static int resetConnectionRequest = 106;
    public static int helpDialogRequest = 107;
    public static int confirmDialogRequest = 108;
    public static int pendingReplyRequest = 109;
    public static int saveMailboxRequest = 110;
    public static int moveMessagesRequest = 111;
    public static int saveListChangesRequest = 112;
    public static int tipDialogRequest = 113;
    public static int rateUsTipRequest = 114;
    public static int calendarRatingRequest = 115;
    public static int mailboxCatalogRequest = 116;
    public static int locationPermissionRequest = 117;
    public static int aliasEditorRequest = 118;
    public static int REQUEST_REAUTHENTICATE = 119;
    public static int REQUEST_CREATE_EVENT = 120;
    public static int REQUEST_DELIVERY_RECEIPT = 121;
    public static int REQUEST_GOT_IT = 122;
    public static int REQUEST_READ_STORAGE_PERMISSION = 123;
    public static int REQUEST_SECURITY = 124;
    public static int REQUEST_TRUST_CERT = 125;
    public static int mailboxRemoveRequest = 126;
    public static int mailboxRenameRequest = 127;
    /**
     * The AEA codes continue the 100 series from 128 to 133, so every value from 100 to 133 is
     * used exactly once in this block.
     */
    public static int AEA_RESULT_MANUAL_ADD = 128;
    public static int AEA_ACTION_CERT_APPROVE = 129;
    public static int AEA_ACTION_PROCEED = 130;
    public static int AEA_ACTION_APPROVE_SERVER_AND_REDISCOVER = 131;
    public static int AEA_RESULT_OAUTH_CONNECT = 132;
    public static int AEA_RESULT_OAUTH_SIGNIN = 133;

    // Delays in milliseconds before a pull-to-refresh spinner is hidden.
    public static int FETCH_TIMEOUT = 5000;
    /**
     * 5000 ms is five seconds; this field, FETCH_TIMEOUT and VALUE_5000 are set independently.
     */
    public static int refreshDelayMs = 5000;

    /**
     * A second group of actions under the same package prefix; none repeats a string from the
     * first group.
     */
    public static String notificationOpenAction = "com.branezo.inky_secure.OPEN_MESSAGES";
    public static String processMessageAction = "com.branezo.inky_secure.PROCESS_MESSAGE";
    public static String deleteMessageAction = "com.branezo.inky_secure.DELETE_MESSAGE";
    public static String listChangesSavedAction = "com.branezo.inky_secure.LIST_CHANGES_SAVED";
    public static String settingsReloadAction = "com.branezo.inky_secure.SETTINGS_RELOAD";
    public static String tokenEditorAction = "com.branezo.inky_secure.TOKEN_EDITOR";
    public static String newMailboxAction = "com.branezo.inky_secure.NEW_MAILBOX";

}
