/*
 * Hosts every screen of the mail client as fragment pages inside one activity. Each PageType maps
 * to an InboxFragmentManager in the static fragmentPages map, and the fragment objects sit in
 * static fields that survive activity recreation. Navigation drawer picks, list callbacks and
 * local broadcasts all come in here and turn into page switches, while InboxFragmentManager keeps
 * a static page-type stack that onBackPressed, syncDualPane and the close helpers pop. Work for
 * the core goes out as InkyInterfaceService intents tagged with a CoreRequestType. The first
 * onCreate must run createFragment for every page type before it builds the page map; later
 * creations restore fragments by tag.
 */
package com.branezo.inky_secure;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.branezo.inky_secure.apps.AccountFolderListFragment;
import com.branezo.inky_secure.apps.AccountFolderListener;
import com.branezo.inky_secure.apps.NavDrawerFragment;
import com.branezo.inky_secure.apps.NavItem;
import com.branezo.inky_secure.apps.NavListener;
import com.branezo.inky_secure.calendar.CalendarFragment;
import com.branezo.inky_secure.calendar.CalendarListFragment;
import com.branezo.inky_secure.composer.AttachmentLoader;
import com.branezo.inky_secure.composer.BodyFormat;
import com.branezo.inky_secure.composer.OutgoingMessage;
import com.branezo.inky_secure.composer.RecipientType;
import com.branezo.inky_secure.contact.ContactFragment;
import com.branezo.inky_secure.contact.ContactListFragment;
import com.branezo.inky_secure.contact.ContactProfileListener;
import com.branezo.inky_secure.contact.ContactUpdateListener;
import com.branezo.inky_secure.core.CoreView;
import com.branezo.inky_secure.core.Dispatcher;
import com.branezo.inky_secure.core.InkyCoreService;
import com.branezo.inky_secure.discovery.AddEmailSelectionPage;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.AutoSlideView;
import com.branezo.inky_secure.helper.CompletionCallback;
import com.branezo.inky_secure.helper.DialogActivity;
import com.branezo.inky_secure.helper.SlideDirection;
import com.branezo.inky_secure.mailbox.MailboxCatalog;
import com.branezo.inky_secure.msg.FolderSettingsFragment;
import com.branezo.inky_secure.msg.ListCallback;
import com.branezo.inky_secure.msg.MailboxSaveListener;
import com.branezo.inky_secure.msg.MailboxSettingsFragment;
import com.branezo.inky_secure.msg.MapCardFragment;
import com.branezo.inky_secure.msg.Message;
import com.branezo.inky_secure.msg.MessageActionListener;
import com.branezo.inky_secure.msg.MessageFragment;
import com.branezo.inky_secure.msg.MessageListFragment;
import com.branezo.inky_secure.msg.MessagePool;
import com.branezo.inky_secure.msg.MessageType;
import com.branezo.inky_secure.msg.Refreshable;
import com.branezo.inky_secure.msg.SearchCallback;
import com.branezo.inky_secure.msg.SearchScope;
import com.branezo.inky_secure.settings.AccountSettingsFragment;
import com.branezo.inky_secure.settings.AccountSettingsListener;
import com.branezo.inky_secure.settings.GeneralSettingsFragment;
import com.branezo.inky_secure.settings.SettingsFragment;
import com.branezo.inky_secure.settings.SettingsListener;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The main activity is an empty shell that holds fragments
 */
public class InboxPage extends android.support.v7.app.AppCompatActivity
        implements ContactUpdateListener,
        ContactProfileListener,
        AccountFolderListener,
        NavListener,
        MessageActionListener,
        SearchCallback,
        ListCallback,
        AccountSettingsListener,
        SettingsListener {
    public static String returnToInboxAction = "com.branezo.inky_secure.RETURN_TO_INBOX";
    /**
     * True while a show or hide of the compose button is under way. startNewDraft ignores taps
     * while it is set, so a tap during the animation does not start a draft; showComposeButton
     * sets and clears it.
     */
    static boolean composeButtonAnimating = false;

    /**
     * Append stream for the stats file. Null means recording is off, and toggleBatteryStats uses
     * this null check to decide whether to open or close the file.
     */
    private FileOutputStream batteryStatsStream = null;

    /**
     * Records whether the last showMessage call was a basis-list event. It is written to the saved
     * instance state under "BasisListShowing" and read back in onRestoreInstanceState.
     */
    private boolean basisListShowing;
    /**
     * When true, canShowOldInkyWarning(true) returns false, so onResume skips the
     * installed-package warning dialog.
     */
    public static boolean suppressOldInkyWarning;
    /**
     * Points at the activity from the latest onCreate, and logoutOrRemoveAccount nulls it. The
     * static entry points showComposeButton, showNotice, refreshDraftView, switchBatteryStats and
     * incrementOverlayDepth reach the live activity through this field.
     */
    private static InboxPage instance;
    /**
     * Stays false until the first complete onCreate has built fragmentPages. Once it is true,
     * later creations restore fragments by tag instead of rebuilding the map.
     * logoutOrRemoveAccount and resetState set it back to false.
     */
    private static boolean initialized;

    /**
     * Static so that other classes can reach the toolbars through getPrimaryToolbar and
     * getSecondaryToolbar. The secondary toolbar belongs to the detail pane, and its menu is
     * cleared when a detail page closes in dual pane mode.
     */
    private static Toolbar primaryToolbar;
    private static Toolbar secondaryToolbar;
    private CoordinatorLayout coordinatorLayout;

    /**
     * These fragment references are static and shared by every activity instance. createFragment
     * and restoreFragment assign them, resetState nulls them, and the page managers in
     * fragmentPages hold the same objects.
     */
    static MessageFragment messageFragment;
    static CalendarFragment calendarFragment;
    static CalendarListFragment calendarListFragment;
    static MessageListFragment messageListFragment;
    static MessageListFragment draftListFragment;
    static MessageListFragment outboxListFragment;
    static MessageListFragment basisListFragment;
    static AccountFolderListFragment acctFolderListFragment;
    static SettingsFragment settingsFragment;
    static GeneralSettingsFragment generalSettingsFragment;
    static MailboxSettingsFragment mailboxSettingsFragment;
    static FolderSettingsFragment folderSettingsFragment;
    static AccountSettingsFragment accountSettingsFragment;
    static ContactFragment contactFragment;
    static ContactListFragment contactListFragment;
    static NavDrawerFragment homeFragment;
    static MapCardFragment mapFragment;
    /**
     * Links each PageType to the manager that shows its fragment, sets its title and saves its
     * state. It is filled once in the first onCreate, so a get for a type that was never put
     * returns null, which is why most callers check the result.
     */
    private static HashMap<PageType, InboxFragmentManager> fragmentPages = new HashMap<>();

    /**
     * Keeps the pane mode of the previous activity instance; onCreate copies dualPane here before
     * it measures the new layout.
     */
    private static boolean wasDualPane;
    /**
     * True when the inflated layout contains the left container, meaning list and detail panes are
     * shown side by side. It selects which toolbar menu gets cleared and whether list rows are
     * selected to match the detail page.
     */
    static boolean dualPane;
    /**
     * Set in onResume and cleared in onPause. restoreHomeState does nothing while it is false, so
     * a settings change that arrives in the background is applied on the next resume.
     */
    static boolean resumed;
    private static boolean statsPending;
    /**
     * Toggled together with batteryStatsStream by toggleBatteryStats, and cleared before the
     * stream is flushed and closed.
     */
    private static boolean batteryStatsActive;
    /**
     * Static so that showOverlay can reach the overlay from anywhere. It stays null until onCreate
     * has inflated the layout, which is why showOverlay checks it.
     */
    private static View overlayView;
    private View detailView;
    AutoSlideView slider;
    static ImageView composeButton;
    /**
     * The compose button's logical shown state. It can differ from the view's own visibility;
     * showComposeButton compares the two to choose between an animation and an immediate change.
     */
    static boolean composeButtonVisible;
    static TextView titleView;
    private Thread batteryStatsThread;
    private RandomAccessFile cpuStatsFile;
    private RandomAccessFile pidStatsFile;

    /**
     * Local broadcast action listed in the receiver's filter. broadcastReceiver passes it on to
     * pageReceiver.
     */
    public static String messageSelectedAction = "com.branezo.inky_secure.MESSAGE_SELECTED";

    /**
     * Each tag below is used both to find an already attached fragment through findFragmentByTag
     * and as the page's fragment name in onCreate. Renaming one use without the other breaks the
     * lookup after recreation.
     */
    private static String appsFragmentTag = "AppsFragment";
    private static String calendarListFragmentTag = "CalendarListFragment";
    private static String calendarFragmentTag = "CalendarFragment";
    private static String msgListFragmentTag = "MsgListFragment";
    private static String draftListFragmentTag = "DraftListFragment";
    private static String outboxListFragmentTag = "OutboxListFragment";
    private static String basisListFragmentTag = "BasisListFragment";
    private static String msgFragmentTag = "MsgFragment";
    private static String settingsFragmentTag = "SettingsFragment";
    private static String generalSettingsFragmentTag = "GeneralSettingsFragment";
    private static String mailboxSettingsFragmentTag = "MailboxSettingsFragment";
    private static String folderSettingsFragmentTag = "FolderSettingsFragment";
    private static String accountSettingsFragmentTag = "AccountSettingsFragment";
    private static String contactsListFragmentTag = "ContactsListFragment";
    private static String contactFragmentTag = "ContactFragment";
    private static String mapsFragmentTag = "MapsFragment";
    private static String acctFolderListFragmentTag = "AcctFolderListFragment";

    /**
     * Incremented in every onStart and decremented in every onStop, so it is positive while the
     * activity is started. The decrement is guarded and never takes the count below zero.
     */
    private static int overlayDepth = 0;

    // Permission pending state data
    private Mailbox pendingMailbox;
    /**
     * Holds the arguments of an onResults(Mailbox, ...) call that was held back because the open
     * mailbox settings had unsaved changes. onActivityResult applies them once the
     * moveMessagesRequest dialog is answered with save or discard.
     */
    private boolean pendingFlagA;
    private boolean pendingFlagB;
    private ArrayList<String> pendingNames;

    /**
     * Holds the two values given to onPositionsChanged while the location permission is requested.
     * onRequestPermissionsResult sends them out as the "GUID" and "StreetInfoIndex" extras.
     */
    private int pendingX;
    private int pendingY;

    /**
     * The text of the most recent slide notice, written by showSlideNotice.
     */
    String noticeText;

    /**
     * UUID of the sent draft that the slide notice offers to unsend
     */
    String pendingUuid;

    /**
     * Created in onCreate; it requests a thread update and re-posts itself on refreshHandler, and
     * onDestroy removes it from the handler.
     */
    Runnable refreshRunnable;

    /**
     * Handler that posts refreshRunnable
     */
    private Handler refreshHandler;

    /**
     * Restored the basis
     */
    private boolean restoredState;

    /**
     * Leaves the mailbox settings once a mailbox was saved
     */
    private MailboxSaveListener messageListener = new MailboxSaveListener() {
        @Override
        public void onMailboxSaved(String mailboxUuid) {
            // Leaves the settings page and, when the uuid is not null, opens the saved mailbox
            // through handleBackTarget.
            handleBackTarget(mailboxUuid);
        }
    };

    /**
     * Leaves the mailbox settings once a mailbox was removed
     */
    private Refreshable mailboxListener = new MailboxSettingsRefresher(this);

    /**
     * Re-queries the open folder when its limit, basis or criterion changes
     */
    private com.branezo.inky_secure.msg.SettingsListener folderListener = new FolderViewSettingsListener(this);

    /**
     * Handles the broadcasts that broadcastReceiver does not handle itself
     */
    private BroadcastReceiver pageReceiver = new InboxBroadcastReceiver(this);

    /**
     * Receiver that listens for events
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent has no action to compare, so it is dropped.
            if (intent == null)
                return;
            String action = intent.getAction();
            if ("com.branezo.inky_secure.SETTINGS_CHANGED".equals(action)) {
                // Set before restoreHomeState, which clears the flag again only while the activity
                // is resumed. When not resumed it stays true, and onResume calls restoreHomeState
                // later.
                Dispatcher.settingsLoaded = true;
                restoreHomeState();
            } else if (messageSelectedAction.equals(action)) {
                // Handled by pageReceiver, as are all actions the chain below does not match.
                pageReceiver.onReceive(context, intent);
            } else if (Constants.dismissMailboxSettingsAction.equals(action)) {
                // A null "NewMailboxUUID" extra only returns to the message list; a uuid opens
                // that mailbox.
                handleBackTarget(intent.getStringExtra("NewMailboxUUID"));
            } else if (Constants.showMapAction.equals(action)) {
                // Both extras default to 0 when missing.
                showMapLocation(intent.getIntExtra("GUID", 0), intent.getIntExtra("StreetInfoIndex", 0));
            } else if (Constants.createNewMailboxAction.equals(action)) {
                // Opens the mailbox settings for a freshly created mailbox: changed is false,
                // newMailbox is true and there is no name list.
                onResults(UserProfile.createMailbox(), false, true, null);
            } else {
                pageReceiver.onReceive(context, intent);
            }
        }
    };

    /**
     * Restore the home state
     */
    final void restoreHomeState() {
        // Returns early while the activity is paused. Dispatcher.settingsLoaded is left set, so
        // onResume runs this method again.
        if (!resumed) return;

        Dispatcher.settingsLoaded = false;

        // Always refresh to be sure the data is current
        if (homeFragment != null) homeFragment.populateList();

        // Has the state already been reloaded
        if (homeFragment != null) {
            PageType current = InboxFragmentManager.currentPageType();
            // The home page is shown when the profile settings have not been marked loaded yet, or
            // when the page stack holds no page at all. Otherwise an already open home page is
            // only repopulated, and any other open page is left as it is.
            if (!UserProfile.settingsLoaded || current == PageType.UNDEFINED) {
                showHomePage();
            } else if (current == PageType.HOME_PAGE) {
                homeFragment.populateList();
            }
        }
        // Marks the settings as loaded, so a later call repopulates instead of resetting to the
        // home page.
        UserProfile.settingsLoaded = true;
        InboxPage.showSecurityPromptIfNeeded(this);
    }

    /**
     * Handle an intent that was pending while the profile loaded
     */
    private void handlePendingIntent() {
        // settingsIntent is an intent kept on the profile while the profile loaded; it runs once
        // here after creation or on a new intent.
        if (UserProfile.settingsIntent != null) {
            if (UserProfile.getAccounts().size() > 0) {
                final String action = UserProfile.settingsIntent.getAction();
                // Share, sendto and view intents are turned into a new draft by handleShareIntent.
                // Any other action is started as an activity as it stands.
                if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action)
                        || Intent.ACTION_VIEW.equals(action)) {
                    handleShareIntent(UserProfile.settingsIntent);
                } else {
                    startActivity(UserProfile.settingsIntent);
                }
            } else {
                // No account, tell the user to create an account
                AppHelper.showToastRes(this, R.string.add_account_first, true);
            }
            // Clean up
            UserProfile.settingsIntent = null;
        }
    }

    /**
     * Request core to update the threads
     */
    final void requestThreadUpdate() {
        // Only sends the request to the service; the result arrives later through the broadcasts
        // handled by the receivers.
        Intent intent = new Intent(this, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.UPDATE_THREADS);
        startService(intent);
    }

    /**
     * Start a new draft message
     */
    final void startNewDraft() {
        // Taps are ignored while the button is animating or logically hidden.
        if (!composeButtonAnimating && composeButtonVisible) {
            if (UserProfile.getAccounts().size() == 0) {
                // No account, tell the user to create an account
                AppHelper.showToastRes(this, R.string.add_account_first, true);
            } else {
                // Ask core to create a new draft
                Intent intent = new Intent(this, InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.CREATE_NEW_DRAFT);

                // Track this message
                OutgoingMessage newMessage = new OutgoingMessage();
                newMessage.type = com.branezo.inky_secure.composer.MessageType.NEW;
                // The outgoing message is queued in MessagePool before the CREATE_NEW_DRAFT
                // request is started.
                MessagePool.enqueueDelivery(newMessage);

                // Send the message to core
                startService(intent);
                AppHelper.hideProgressSpinner(this);
            }
        }
    }

    /**
     * Launch the draft message list
     */
    final void showDraftList() {
        // Clearing the mailbox keeps the draft list from being filtered by a mailbox set earlier.
        // draftListFragment is set by createFragment during the first onCreate.
        InboxPage.draftListFragment.setMailbox((Mailbox) null);
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.DRAFT_LIST);
        if (pageManager != null) pageManager.showFragment(false);
    }

    /**
     * Launch the outbox message list
     */
    private void showOutboxList() {
        // Same pattern as showDraftList, for the outbox list.
        InboxPage.outboxListFragment.setMailbox((Mailbox) null);
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.OUTBOX_LIST);
        if (pageManager != null) pageManager.showFragment(false);
    }

    /**
     * Show settings
     */
    private void showSettings() {
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.SETTINGS);
        if (pageManager != null) pageManager.showFragment(false);
    }

    /**
     * Show the contact List
     */
    private void showContactList() {
        // Returns early so that tapping contacts again does not push a second contact list page.
        if (InboxFragmentManager.currentPageType() == PageType.CONTACT_LIST) return;

        final InboxFragmentManager pageManager = fragmentPages.get(PageType.CONTACT_LIST);
        if (pageManager != null) pageManager.showFragment(false);
    }

    /**
     * Create the fragment that corresponds to the specified page
     *
     * @param pageType page
     * @return fragment for this page
     */
    private Fragment createFragment(PageType pageType) {
        // Each case first reuses a fragment the FragmentManager already holds under the page's
        // tag, and only creates a new one when none is attached. For list, detail and settings
        // pages the previous static instance is first saved into a bundle and restored into the
        // returned one, so its state carries over to a new object. An empty bundle means there was
        // no previous instance, and the list pages then fall back to their default namespace,
        // search scope and refreshable flag. The default case returns null.
        Fragment targetFragment = null;
        Fragment currentFragment;
        // The returned fragment is also stored in the matching static field, so callers can use
        // either one.
        switch (pageType) {
            case HOME_PAGE: {
                currentFragment = getSupportFragmentManager().findFragmentByTag(appsFragmentTag);
                if (currentFragment == null) {
                    targetFragment = homeFragment = new NavDrawerFragment();
                } else {
                    targetFragment = homeFragment = (NavDrawerFragment) currentFragment;
                }
                break;
            }
            case CALENDAR_LIST: {
                currentFragment = getSupportFragmentManager().findFragmentByTag(calendarListFragmentTag);
                if (currentFragment == null) {
                    targetFragment = calendarListFragment = new CalendarListFragment();
                } else {
                    targetFragment = calendarListFragment = (CalendarListFragment) currentFragment;
                }
                break;
            }
            case CALENDAR: {
                Bundle bundle = new Bundle();
                // Save the state of the previous fragment
                if (calendarFragment != null) calendarFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(calendarFragmentTag);
                if (currentFragment == null) {
                    targetFragment = calendarFragment = new CalendarFragment();
                } else {
                    targetFragment = calendarFragment = (CalendarFragment) currentFragment;
                }
                if (bundle.size() > 0) calendarFragment.restoreState(bundle);
                break;
            }
            case MESSAGE_LIST: {
                Bundle bundle = new Bundle();
                // Save the state of the previous fragment
                if (messageListFragment != null) messageListFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(msgListFragmentTag);
                if (currentFragment == null) {
                    targetFragment = messageListFragment = new MessageListFragment();
                } else {
                    targetFragment = messageListFragment = (MessageListFragment) currentFragment;
                }
                // A non-empty bundle means an earlier list existed and its state was copied over.
                // A new list instead gets the mail namespace, the search-and-mailbox scope and
                // pull-to-refresh.
                if (bundle.size() > 0) {
                    messageListFragment.restoreState(bundle);
                } else {
                    messageListFragment.setNamespace(CoreView.mailNamespace);
                    messageListFragment.setFilterViewType(SearchScope.SEARCH_AND_MAILBOX);
                    messageListFragment.setPullToRefreshEnabled(true);
                }
                break;
            }
            case DRAFT_LIST: {
                Bundle bundle = new Bundle();
                // Save the state of the previous fragment
                if (draftListFragment != null) draftListFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(draftListFragmentTag);
                if (currentFragment == null) {
                    targetFragment = draftListFragment = new MessageListFragment();
                } else {
                    targetFragment = draftListFragment = (MessageListFragment) currentFragment;
                }
                // The draft flag is set on every call, whether the fragment is new or reused,
                // before any state is restored.
                draftListFragment.draftList = true;
                if (bundle.size() > 0) {
                    draftListFragment.restoreState(bundle);
                } else {
                    // The draft and outbox lists get a null namespace and no search scope.
                    draftListFragment.setNamespace((String) null);
                    draftListFragment.setFilterViewType(SearchScope.NONE);
                    draftListFragment.setPullToRefreshEnabled(true);
                }
                break;
            }
            case OUTBOX_LIST: {
                Bundle bundle = new Bundle();
                // Save the state of the previous fragment
                if (outboxListFragment != null) outboxListFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(outboxListFragmentTag);
                if (currentFragment == null) {
                    targetFragment = outboxListFragment = new MessageListFragment();
                } else {
                    targetFragment = outboxListFragment = (MessageListFragment) currentFragment;
                }
                outboxListFragment.outboxList = true;
                if (bundle.size() > 0) {
                    outboxListFragment.restoreState(bundle);
                } else {
                    outboxListFragment.setNamespace((String) null);
                    outboxListFragment.setFilterViewType(SearchScope.NONE);
                    outboxListFragment.setPullToRefreshEnabled(true);
                }
                break;
            }
            case BASIS_LIST: {
                Bundle bundle = new Bundle();
                // Save the state of the previous fragment
                if (basisListFragment != null) basisListFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(basisListFragmentTag);
                if (currentFragment == null) {
                    targetFragment = basisListFragment = new MessageListFragment();
                } else {
                    targetFragment = basisListFragment = (MessageListFragment) currentFragment;
                }
                if (bundle.size() > 0) {
                    basisListFragment.restoreState(bundle);
                } else {
                    // The basis list uses the bundle namespace and is the only list that starts
                    // with pull-to-refresh off.
                    basisListFragment.setNamespace(CoreView.bundleNamespace);
                    basisListFragment.setFilterViewType(SearchScope.NONE);
                    basisListFragment.setPullToRefreshEnabled(false);
                }
                break;
            }
            case MESSAGE: {
                // Save the state before disconnecting
                Bundle bundle = new Bundle();
                if (messageFragment != null) messageFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(msgFragmentTag);
                if (currentFragment == null) {
                    targetFragment = messageFragment = new MessageFragment();
                } else {
                    targetFragment = messageFragment = (MessageFragment) currentFragment;
                }
                if (bundle.size() > 0) messageFragment.restoreState(bundle);
                break;
            }
            case MAP: {
                // Save the state before disconnecting
                Bundle bundle = new Bundle();
                if (mapFragment != null) mapFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(mapsFragmentTag);
                if (currentFragment == null) {
                    targetFragment = mapFragment = new MapCardFragment();
                } else {
                    targetFragment = mapFragment = (MapCardFragment) currentFragment;
                }
                if (bundle.size() > 0) mapFragment.restoreState(bundle);
                break;
            }
            case CONTACT_LIST: {
                currentFragment = getSupportFragmentManager().findFragmentByTag(contactsListFragmentTag);
                if (currentFragment == null) {
                    targetFragment = contactListFragment = new ContactListFragment();
                } else {
                    targetFragment = contactListFragment = (ContactListFragment) currentFragment;
                }
                break;
            }
            case CONTACT: {
                currentFragment = getSupportFragmentManager().findFragmentByTag(contactFragmentTag);
                if (currentFragment == null) {
                    targetFragment = contactFragment = new ContactFragment();
                } else {
                    targetFragment = contactFragment = (ContactFragment) currentFragment;
                }
                break;
            }
            case ACCT_FOLDER_LIST: {
                currentFragment = getSupportFragmentManager().findFragmentByTag(acctFolderListFragmentTag);
                if (currentFragment == null) {
                    targetFragment = acctFolderListFragment = new AccountFolderListFragment();
                } else {
                    targetFragment = acctFolderListFragment = (AccountFolderListFragment) currentFragment;
                }
                break;
            }
            case SETTINGS: {
                currentFragment = getSupportFragmentManager().findFragmentByTag(settingsFragmentTag);
                if (currentFragment == null) {
                    targetFragment = settingsFragment = new SettingsFragment();
                } else {
                    targetFragment = settingsFragment = (SettingsFragment) currentFragment;
                }
                break;
            }
            case GENERAL_SETTINGS: {
                currentFragment = getSupportFragmentManager().findFragmentByTag(generalSettingsFragmentTag);
                if (currentFragment == null) {
                    targetFragment = generalSettingsFragment = new GeneralSettingsFragment();
                } else {
                    targetFragment = generalSettingsFragment = (GeneralSettingsFragment) currentFragment;
                }
                break;
            }
            case MAILBOX_SETTINGS: {
                // Save the state before disconnecting
                Bundle bundle = new Bundle();
                if (mailboxSettingsFragment != null) mailboxSettingsFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(mailboxSettingsFragmentTag);
                if (currentFragment == null) {
                    targetFragment = mailboxSettingsFragment = new MailboxSettingsFragment();
                } else {
                    targetFragment = mailboxSettingsFragment = (MailboxSettingsFragment) currentFragment;
                }
                if (bundle.size() > 0) mailboxSettingsFragment.restoreState(bundle);
                // Listeners are attached on every call because a newly constructed fragment has
                // none; onCreate attaches them again after restoring.
                mailboxSettingsFragment.setSaveListener(messageListener);
                mailboxSettingsFragment.setRemoveListener(mailboxListener);
                break;
            }
            case FOLDER_SETTINGS: {
                // Save the state before disconnecting
                Bundle bundle = new Bundle();
                if (folderSettingsFragment != null) folderSettingsFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(folderSettingsFragmentTag);
                if (currentFragment == null) {
                    targetFragment = folderSettingsFragment = new FolderSettingsFragment();
                } else {
                    targetFragment = folderSettingsFragment = (FolderSettingsFragment) currentFragment;
                }
                if (bundle.size() > 0) folderSettingsFragment.restoreState(bundle);
                // folderListener re-queries the open folder when its settings change.
                folderSettingsFragment.setListener(folderListener);
                break;
            }
            case ACCOUNT_SETTINGS: {
                // Save the state before disconnecting
                Bundle bundle = new Bundle();
                if (accountSettingsFragment != null) accountSettingsFragment.saveState(bundle);

                currentFragment = getSupportFragmentManager().findFragmentByTag(accountSettingsFragmentTag);
                if (currentFragment == null) {
                    targetFragment = accountSettingsFragment = new AccountSettingsFragment();
                } else {
                    targetFragment = accountSettingsFragment = (AccountSettingsFragment) currentFragment;
                }
                if (bundle.size() > 0) accountSettingsFragment.restoreState(bundle);
                break;
            }
            default:
                break;
        }
        return targetFragment;
    }

    /**
     * Restore the fragment
     *
     * @param tag      fragment tag
     * @param pageType page of the fragment
     * @return the restored fragment
     */
    private Fragment restoreFragment(String tag, PageType pageType) {
        // A fragment that the FragmentManager re-attached after recreation has priority: it is
        // written into the page, so the page and the static field point to the same object. When
        // the FragmentManager has none, the fragment the page already holds is returned. This runs
        // only on creations after the first, when fragmentPages already holds an entry for each
        // type.
        Fragment targetFragment = getSupportFragmentManager().findFragmentByTag(tag);
        final InboxFragmentManager pageManager = fragmentPages.get(pageType);
        if (targetFragment != null) {
            pageManager.setFragment(targetFragment);
        } else {
            targetFragment = pageManager.getFragment();
        }
        return targetFragment;
    }

    /**
     * Close the identified message if it is displayed
     */
    private void showMessageDraft(int guid, String uuid) {
        // Despite its name, this method closes the detail page when it shows the given message. A
        // guid of 0 or a null uuid turns that half of the match off, so callers pass (guid, null)
        // or (0, uuid).
        if (messageFragment != null && messageFragment.isVisible()) {
            if ((guid != 0 && messageFragment.getMessageGuid() == guid)
                    || (uuid != null && uuid.equals(messageFragment.getDraftUuid()))) {
                // Pops the message page.
                fragmentPages.get(PageType.MESSAGE).popBackStack();
                // Clears the menu of the toolbar that hosted the message: the detail toolbar in
                // dual pane mode, the main toolbar otherwise.
                final Menu menu = (dualPane ? getSecondaryToolbar() : getPrimaryToolbar()).getMenu();
                if (menu != null) menu.clear();
            }
        }
    }

    /**
     * Display the message view
     *
     * @param guid identifier of the message
     */
    final void showMessage(int guid, boolean isBasisEvent, int index, int size, ArrayList<Integer> guids,
            boolean highlight) {
        // A guid of 0 never names a message; callers that only have a draft uuid use
        // showSettingsDraftMessage.
        if (guid == 0) {
            Log.e("InboxPage::showMessage", "Invalid guid with value 0");
            return;
        }
        if (!MessagePool.hasMessage(guid)) {
            Log.e("InboxPage::showMessage", "Non-Existant message with GUID: " + guid);
            return;
        }
        final PageType current = InboxFragmentManager.currentPageType();
        // Normal selection opens the message page; a basis event instead shows the basis list for
        // that guid.
        if (!isBasisEvent) {
            final Message message = MessagePool.getMessage(guid);
            if (message == null) {
                Log.e("showMessage", "NULL Message for guid: " + guid);
                return;
            }

            final boolean draft = message.isDraft();
            if (current == PageType.MESSAGE) {
                InboxFragmentManager.previousPageType();
                // Selecting the draft that is already shown, without highlighting, asks core to
                // resume the draft and keeps the current page.
                if (draft && !highlight) {
                    // Selecting the shown draft again resumes it
                    if (guid == messageFragment.getMessageGuid()) {
                        Intent intent = new Intent(this, InkyInterfaceService.class);
                        intent.putExtra("CoreRequestType", ServiceRequest.RESUME_IMAP_DRAFT);
                        intent.putExtra("GUID", guid);
                        startService(intent);
                        return;
                    }
                }

                final InboxFragmentManager pageManager = fragmentPages.get(PageType.MESSAGE);
                // When a message is already shown, its page is popped and createFragment builds
                // the replacement. createFragment copies the old fragment's saved state into the
                // new one before the source is changed.
                pageManager.popCurrent();
                createFragment(PageType.MESSAGE);
                pageManager.setFragment(messageFragment);
                messageFragment.setMessageSource(draft ? MessageType.IMAP_DRAFT : MessageType.NORMAL_MSG, null, guid);
                final PageType currentPage = InboxFragmentManager.currentPageType();
                // The fromBasis flag is tested against the page current after the pop. With index
                // 2 and size 5 the message is numbered 3 of 5 and keeps the conversation's guids;
                // a size of 1 leaves fromBasis false.
                messageFragment.fromBasis = (currentPage == PageType.BASIS_LIST && size > 1);
                if (messageFragment.fromBasis) {
                    messageFragment.setMessageNumber(index + 1);
                    messageFragment.setTotalMessages(size);
                    messageFragment.setConversationGuids(guids);
                }
                final InboxFragmentManager fragmentManager = fragmentPages.get(PageType.MESSAGE);
                if (fragmentManager != null) {
                    fragmentManager.showFragment(true);
                    // Mark the message as seen
                    if (message.isUnread()) {
                        ArrayList<Integer> seenGuids = new ArrayList<>(1);
                        seenGuids.add(guid);
                        MessagePool.updateFlag(seenGuids, "seen", true);
                    }
                }
            } else {
                // No message is shown yet, so the existing fragment is reused without popping
                // anything.
                messageFragment.setMessageSource(draft ? MessageType.IMAP_DRAFT : MessageType.NORMAL_MSG, null, guid);
                messageFragment.fromBasis = (current == PageType.BASIS_LIST && size > 1);
                if (messageFragment.fromBasis) {
                    messageFragment.setMessageNumber(index + 1);
                    messageFragment.setTotalMessages(size);
                    messageFragment.setConversationGuids(guids);
                }
                final InboxFragmentManager fragmentManager = fragmentPages.get(PageType.MESSAGE);
                if (fragmentManager != null) {
                    fragmentManager.showFragment(true);
                    // Mark the message as seen
                    if (message.isUnread()) {
                        ArrayList<Integer> seenGuids = new ArrayList<>(1);
                        seenGuids.add(guid);
                        MessagePool.updateFlag(seenGuids, "seen", true);
                    }
                }

                // Highlighting is applied only on this path, where no message page was replaced.
                if (highlight) messageFragment.setHighlight(true);
            }

            // In dual pane mode, the row of the shown message is selected in whichever list lies
            // under the message page.
            if (dualPane) {
                final PageType lastPage = InboxFragmentManager.previousPageType();
                if (lastPage == PageType.MESSAGE_LIST) {
                    messageListFragment.selectMessage(guid, null);
                } else if (lastPage == PageType.DRAFT_LIST) {
                    draftListFragment.selectMessage(guid, null);
                } else if (lastPage == PageType.OUTBOX_LIST) {
                    outboxListFragment.selectMessage(guid, null);
                } else if (lastPage == PageType.BASIS_LIST) {
                    basisListFragment.selectMessage(guid, null);
                }
            }
        } else {                                // Basis list event
            // Basis events switch the active view to the bundle namespace. refreshView returning
            // true means a query was started, so the list shows its loading state.
            CoreView.setActiveView(CoreView.bundleNamespace);
            if (CoreView.getActiveView().refreshView(guid)) {
                basisListFragment.showLoading();
            }

            // Close the message if visible
            if (InboxFragmentManager.currentPageType() == PageType.MESSAGE) {
                // Pops any open message so that the basis list ends up on top.
                fragmentPages.get(PageType.MESSAGE).popCurrent();
            }
            // Update the basis list
            final InboxFragmentManager bundles = fragmentPages.get(PageType.BASIS_LIST);
            if (bundles != null) {
                // The title comes from the mail namespace view, which holds the name of the
                // displayed basis.
                bundles.setActionBarTitle(CoreView.forNamespace(CoreView.mailNamespace).getDisplayedBasisName());
                bundles.showFragment(false);
            }
        }
        // Saved in onSaveInstanceState.
        basisListShowing = isBasisEvent;
    }

    /**
     * Display alert or security prompt if needed
     */
    public static void showSecurityPromptIfNeeded(Context context) {
        // The prompt is held back while the profile is forced to reload, and cleared after it is
        // shown so that it appears only once.
        if (Dispatcher.getSecurityPromptNeeded() && !UserProfile.forceReload) {
            AppHelper.showLoginPage(context, UserProfile.idPrefix);
            Dispatcher.clearSecurityPrompt();
        }
    }

    /**
     * Keeps the list and detail panes in sync when a detail page is closed in dual pane mode
     */
    private void syncDualPane(PageType closingPage, PageType targetPage) {
        // Does nothing in single pane mode, where list and detail never share the screen.
        if (dualPane) {
            // Each condition pairs a detail page with the list it belongs to. When the back target
            // is that list, one more page type and fragment transaction are popped and the list is
            // refreshed. super.onBackPressed is used so that this activity's own back handling is
            // not run again.
            if (closingPage == PageType.MESSAGE && targetPage == PageType.MESSAGE_LIST
                    || closingPage == PageType.MESSAGE && targetPage == PageType.DRAFT_LIST
                    || closingPage == PageType.MESSAGE && targetPage == PageType.OUTBOX_LIST
                    || closingPage == PageType.MESSAGE && targetPage == PageType.BASIS_LIST
                    || closingPage == PageType.CALENDAR && targetPage == PageType.CALENDAR_LIST
                    || closingPage == PageType.CONTACT && targetPage == PageType.CONTACT_LIST
                    || closingPage == PageType.ACCOUNT_SETTINGS && targetPage == PageType.SETTINGS
                    || closingPage == PageType.GENERAL_SETTINGS && targetPage == PageType.SETTINGS) {
                InboxFragmentManager.popPageType();
                super.onBackPressed();
                if (targetPage == PageType.BASIS_LIST && basisListFragment != null) {
                    basisListFragment.refreshList();
                } else if (targetPage == PageType.MESSAGE_LIST && messageListFragment != null) {
                    messageListFragment.refreshList();
                } else if (targetPage == PageType.DRAFT_LIST && draftListFragment != null) {
                    draftListFragment.refreshList();
                } else if (targetPage == PageType.OUTBOX_LIST && outboxListFragment != null) {
                    outboxListFragment.refreshList();
                } else if (targetPage == PageType.CONTACT_LIST && contactListFragment != null) {
                    contactListFragment.restoreList();
                }
            }
            // The detail toolbar still carries the menu of the closing detail page, so it is
            // cleared.
            if (closingPage == PageType.MESSAGE || closingPage == PageType.CONTACT || closingPage == PageType.MAP
                    || closingPage == PageType.CALENDAR || closingPage == PageType.MAILBOX_SETTINGS) {
                Menu menu = secondaryToolbar.getMenu();
                if (menu != null) {
                    menu.clear();
                }
            }
        }
    }

    /**
     * Display the messages of a mailbox
     */
    void showMailbox(Mailbox mailbox) {
        // Core is first told that the mailbox is opened; onBackPressed sends the matching "Opened"
        // false when the list is left.
        Intent intent = new Intent(this, InkyInterfaceService.class);
        intent.putExtra("CoreRequestType", ServiceRequest.MAILBOX_STATE_UPDATE);
        intent.putExtra("MailboxUUID", mailbox.uuid);
        intent.putExtra("Opened", true);
        startService(intent);
        CoreView.setActiveView(CoreView.mailNamespace);
        final CoreView viewController = CoreView.getActiveView();
        viewController.setSearchTokens(mailbox.searchTokens);
        viewController.setBasisKey(mailbox.basis);
        viewController.setCriterionKey(mailbox.criterion);
        viewController.setPresentation(mailbox.presentation);
        // sendViewRequest returning true means a new query is running, so the list shows its
        // loading state; otherwise the list is redrawn from the current data.
        if (viewController.sendViewRequest(false, false, false)) {
            messageListFragment.showLoading();
        } else {
            messageListFragment.refreshList();
        }
        messageListFragment.setFilterViewType(SearchScope.SEARCH_AND_MAILBOX);
        messageListFragment.setMailbox(mailbox);
        // The account and folder are cleared, so the list acts as a mailbox view and not as an
        // account folder view from onAccountFolderSelected.
        messageListFragment.accountUuid = null;
        messageListFragment.folderUuid = null;
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.MESSAGE_LIST);
        pageManager.setActionBarTitle(mailbox.viewLabel);
        pageManager.showFragment(false);
    }

    /**
     * Display a draft or outbox message
     */
    void showSettingsDraftMessage(String uuid, boolean outbox) {
        // A null or empty uuid cannot name a draft.
        if (uuid == null || uuid.isEmpty()) {
            Log.e("showSettingsDraftMessage", "Invalid draft UUID");
            return;
        }
        // The index is chosen by !outbox: a draft is looked up in getIndex(true) and an outbox
        // message in getIndex(false).
        final OutgoingMessage message = MessagePool.getIndex(!outbox).get(uuid);
        if (message == null) {
            Log.e("showSettingsDraftMessage", "NULL Draft Message");
            return;
        }
        if (InboxFragmentManager.currentPageType() == PageType.MESSAGE) {
            // When the same draft is already shown in dual pane mode, it is queued for retry and
            // the REPLY_FORWARD_RCVD broadcast redraws the page, which avoids rebuilding the
            // fragment.
            if (uuid.equals(messageFragment.getDraftUuid()) && dualPane) {
                MessagePool.enqueueRetry(message);
                Intent intent = new Intent("com.branezo.inky_secure.REPLY_FORWARD_RCVD");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return;
            }
            // Any other shown message is replaced by a fresh fragment, as in showMessage.
            fragmentPages.get(PageType.MESSAGE).popCurrent();
            createFragment(PageType.MESSAGE);
            fragmentPages.get(PageType.MESSAGE).setFragment(messageFragment);
        }
        // The guid is 0 because these messages are identified only by uuid.
        messageFragment.setMessageSource(outbox ? MessageType.OUTBOX_MSG : MessageType.SETTINGS_DRAFT, uuid, 0);
        messageFragment.fromBasis = false;
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.MESSAGE);
        if (pageManager != null) {
            pageManager.showFragment(true);
        }
        if (dualPane) {
            final PageType lastPage = InboxFragmentManager.previousPageType();
            if (lastPage == PageType.MESSAGE_LIST) {
                // Rows are selected by uuid, with a guid of 0.
                messageListFragment.selectMessage(0, uuid);
            } else if (lastPage == PageType.DRAFT_LIST) {
                draftListFragment.selectMessage(0, uuid);
            } else if (lastPage == PageType.OUTBOX_LIST) {
                outboxListFragment.selectMessage(0, uuid);
            } else if (lastPage == PageType.BASIS_LIST) {
                basisListFragment.selectMessage(0, uuid);
            }
        }
    }

    /**
     * Show or hide the compose button, animated when its state changes
     */
    public static void showComposeButton(final boolean show, final CompletionCallback callback) {
        // Without an activity there is no button to animate. The flag is cleared so that
        // startNewDraft is not blocked forever.
        if (instance == null) {
            composeButtonAnimating = false;
            Log.e("InboxPage:showComposeButton", "No Inbox Instance");
            return;
        }
        // The view's visibility is read before it may be set below.
        boolean visible = composeButton.getVisibility() == View.VISIBLE;
        // When showing, the view is made visible first so the show animation can be seen.
        if (show) {
            composeButtonAnimating = true;
            composeButton.setVisibility(View.VISIBLE);
        }
        // Nothing happens when the view already matches the request, apart from clearing the flag.
        if (visible != show) {
            // Animates only when the logical state also changes. For example, a GONE button with
            // composeButtonVisible false and show true animates in, while a request that matches
            // composeButtonVisible but not the view's visibility is applied at once.
            if (show != composeButtonVisible) {
                Animation animation = AnimationUtils.loadAnimation(instance, show ? R.anim.compose_button_show : R.anim.compose_button_hide);
                composeButton.setAnimation(animation);
                animation.setAnimationListener(new ComposeButtonAnimationListener(show, callback));
                composeButton.startAnimation(animation);
            } else {
                // The immediate path resets the scale to 1 and sets clickability and the enabled
                // state together with visibility.
                composeButton.setScaleX(1.0F);
                composeButton.setScaleY(1.0F);
                composeButton.setVisibility(show ? View.VISIBLE : View.GONE);
                composeButtonVisible = show;
                composeButton.setClickable(show);
                composeButton.setLongClickable(show);
                composeButton.setEnabled(show);
                composeButtonAnimating = false;
            }
        } else {
            composeButtonAnimating = false;
        }
    }

    /**
     * Show or hide the overlay
     */
    public static void showOverlay(boolean visible, boolean alternate) {
        // Does nothing until onCreate has inflated the overlay. With alternate set, the settings
        // button is hidden and the folder-view text is shown instead of the filtered-mailbox text.
        if (overlayView != null) {
            overlayView.findViewById(R.id.overlay_settings).setVisibility(alternate ? View.GONE : View.VISIBLE);
            ((TextView) overlayView.findViewById(R.id.overlay_text)).setText(alternate ? R.string.overlay_folder_view : R.string.overlay_filtered_mailbox);
            overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Open the map for the location
     */
    final void showMapLocation(int guid, int streetInfoIndex) {
        // The indices are set on the map fragment before its page is shown.
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.MAP);
        if (pageManager != null) {
            mapFragment.setIndices(guid, streetInfoIndex);
            pageManager.showFragment(false);
        }
        if (dualPane) {
        }
    }

    /**
     * Pass the mailbox settings to the fragment
     */
    private void applyMailboxSettings(Mailbox mailbox, boolean flagA, boolean flagB, ArrayList<String> names) {
        // flagB becomes newMailbox and flagA becomes changed.
        mailboxSettingsFragment.setMailbox(mailbox);
        mailboxSettingsFragment.newMailbox = flagB;
        mailboxSettingsFragment.changed = flagA;
        mailboxSettingsFragment.names = names;
        mailboxSettingsFragment.updateViews();
        // Only a visible fragment has views to populate. updateViews runs both before and after,
        // so the views match the new mailbox in either case.
        if (mailboxSettingsFragment.isVisible()) {
            mailboxSettingsFragment.populate();
        }
        mailboxSettingsFragment.updateViews();
    }

    /**
     * Handle the actions of the notifications
     */
    private void handleNotificationIntent(Intent intent) {
        // Handles the open, archive and delete actions from notifications; any other action is
        // ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        if (Constants.notificationOpenAction.equals(action)) {
            ArrayList<Integer> guids = intent.getIntegerArrayListExtra("GUIDs");
            // Unless there is exactly one GUID, the first mailbox with a read-only "unified:inbox"
            // token is opened. If no mailbox has one, nothing is shown.
            if (guids.size() != 1) {
                // Several messages, so open the unified inbox
                for (Mailbox mailbox : UserProfile.getMailboxes().values()) {
                    for (ExpressionField token : mailbox.searchTokens) {
                        if (token.readonly && "unified:inbox".equals(token.expression)) {
                            showMailbox(mailbox);
                            return;
                        }
                    }
                }
                return;
            }
            // A single message opens with index 0 and size 1, so it is never treated as coming
            // from a basis list.
            showMessage(guids.get(0), false, 0, 1, null, false);
        } else if (Constants.processMessageAction.equals(action)) {
            int guid = intent.getIntExtra("GUID", 0);
            ArrayList<Integer> guids = new ArrayList<>(1);
            guids.add(guid);
            // archiveMessages returns whether to confirm with a toast. The list is checked again
            // after the call, so nothing is closed when it comes back empty.
            boolean confirm = MessagePool.archiveMessages(this, guids, null);
            if (guids.size() != 0) {
                onSelectionConfirmed(guids, confirm);
            }
        } else if (Constants.deleteMessageAction.equals(action)) {
            int guid = intent.getIntExtra("GUID", 0);
            Message message = MessagePool.getMessage(guid);
            if (message == null) {
                AppHelper.showToastRes(this, R.string.problem_retrieving_data, true);
            } else {
                String fromName = message.senderName;
                String fromAddress = message.fromAddresses.isEmpty() ? null : message.fromAddresses.get(0).address;
                Intent deleteIntent = new Intent(this, InkyInterfaceService.class);
                // Core deletes the message, onItemSwiped closes and redraws it, and a toast names
                // the sender.
                deleteIntent.putExtra("CoreRequestType", ServiceRequest.DELETE_MESSAGE);
                ArrayList<Integer> guids = new ArrayList<>();
                guids.add(guid);
                deleteIntent.putIntegerArrayListExtra("GUIDs", guids);
                startService(deleteIntent);
                onItemSwiped(guid);
                AppHelper.showToast(this, getString(R.string.deleted_star, fromName) + " " + getString(R.string.messages), true);
            }
        }
    }

    /**
     * Start a draft from a shared or mailto intent
     */
    private void handleShareIntent(Intent intent) {
        // Each field starts from the matching standard extra and stays null when the extra is
        // missing.
        String[] to = intent.hasExtra(Intent.EXTRA_EMAIL) ? intent.getStringArrayExtra(Intent.EXTRA_EMAIL) : null;
        String[] cc = intent.hasExtra(Intent.EXTRA_CC) ? intent.getStringArrayExtra(Intent.EXTRA_CC) : null;
        String[] bcc = intent.hasExtra(Intent.EXTRA_BCC) ? intent.getStringArrayExtra(Intent.EXTRA_BCC) : null;
        String subject = intent.hasExtra(Intent.EXTRA_SUBJECT) ? intent.getStringExtra(Intent.EXTRA_SUBJECT) : null;
        String body = intent.hasExtra(Intent.EXTRA_TEXT) ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;

        // A mailto link overrides the extras
        Uri data = intent.getData();
        // A mailto URI replaces only the fields it carries. Its To and Cc values are split on
        // commas, so two comma-separated addresses become two recipients.
        if (data != null && MailTo.isMailTo(data.toString())) {
            MailTo mailTo = MailTo.parse(data.toString());
            String mailToTo = mailTo.getTo();
            if (mailToTo != null) {
                to = mailToTo.split(",");
            }
            String mailToCc = mailTo.getCc();
            if (mailToCc != null) {
                cc = mailToCc.split(",");
            }
            String mailToSubject = mailTo.getSubject();
            if (mailToSubject != null) {
                subject = mailToSubject;
            }
            String mailToBody = mailTo.getBody();
            if (mailToBody != null) {
                body = mailToBody;
            }
        }

        // The draft request is built now but is started only on one of the two paths below.
        final OutgoingMessage message = new OutgoingMessage();
        message.type = com.branezo.inky_secure.composer.MessageType.NEW;
        final Intent draftIntent = new Intent(this, InkyInterfaceService.class);
        draftIntent.putExtra("CoreRequestType", ServiceRequest.CREATE_NEW_DRAFT);
        if (to != null) {
            for (String address : to) {
                message.addRecipient(RecipientType.TO, address);
            }
        }
        if (cc != null) {
            for (String address : cc) {
                message.addRecipient(RecipientType.CC, address);
            }
        }
        if (bcc != null) {
            for (String address : bcc) {
                message.addRecipient(RecipientType.BCC, address);
            }
        }
        if (subject != null) {
            message.subject = subject;
        }
        if (body != null) {
            message.setBody(body, BodyFormat.INITIAL);
        }
        boolean loadingAttachment;
        // With an attachment, a progress dialog replaces the spinner and the message is queued at
        // once. The loader's listener gets the draft intent and starts it after loading.
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            Uri stream = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A stream extra that is not a URI ends the method without a draft.
            if (stream == null) {
                Log.e("Composer::processAttachmentIntent", "Invalid URI");
                return;
            }
            AppHelper.hideProgressSpinner(this);
            AppHelper.showProgress(this, getString(R.string.loading_attachment));
            MessagePool.enqueueDelivery(message);
            // The draft is sent to core once the attachment was loaded
            new AttachmentLoader(this, stream, new SharedAttachmentListener(this, message, draftIntent)).start();
            loadingAttachment = true;
        } else {
            loadingAttachment = false;
        }
        // Without an attachment, a draft is created only when at least one field was found; an
        // intent that carries nothing starts no draft.
        if (!loadingAttachment && (to != null || cc != null || bcc != null || subject != null || body != null)) {
            MessagePool.enqueueDelivery(message);
            startService(draftIntent);
        }
    }

    /**
     * @return true if the activity is started and the warning is not suppressed
     */
    public static boolean canShowOldInkyWarning(boolean checkSuppressed) {
        // For example, with a depth of 1 and the warning suppressed, a call with checkSuppressed
        // true returns false and a call with false returns true. A depth of 0 always gives false.
        return overlayDepth > 0 && (!suppressOldInkyWarning || !checkSuppressed);
    }

    /**
     * Handle the back target
     *
     * @param uuid mailbox to show
     */
    private void handleBackTarget(String uuid) {
        // Return from the mailbox settings fragment
        if (mailboxSettingsFragment != null &&
                InboxFragmentManager.currentPageType() == PageType.MAILBOX_SETTINGS) {
            // The settings page is popped from both the page-type stack and the fragment back
            // stack. In dual pane mode syncDualPane also clears the detail toolbar menu.
            syncDualPane(InboxFragmentManager.currentPageType(),
                    InboxFragmentManager.previousPageType());
            InboxFragmentManager.popPageType();
            super.onBackPressed();
        }

        // A uuid opens that mailbox; null only restores the message list.
        if (uuid != null) {
            showAccountFolder(uuid);
        } else if (messageListFragment != null) {
            messageListFragment.restoreList(false);
        }
    }

    /**
     * Log the user off
     */
    private void logoutOrRemoveAccount(boolean remove) {
        // accountsLoaded follows the remove flag, and mailboxesLoaded is always set.
        UserProfile.mailboxesLoaded = true;
        UserProfile.accountsLoaded = remove;

        // Tell the core service to logout
        Intent intent = new Intent(this, InkyInterfaceService.class);
        // The same intent carries either the account removal or the logout, always with the user
        // id.
        if (remove) {
            intent.putExtra("CoreRequestType", ServiceRequest.REMOVE_INKY_ACCOUNT);
        } else {
            intent.putExtra("CoreRequestType", ServiceRequest.LOGOUT);
        }
        intent.putExtra("Username", UserProfile.idPrefix);
        startService(intent);

        // Now display the login page
        Intent loadingIntent = new Intent(this, LoadingPage.class);
        // The "Logout" action tells LoadingPage why it was started.
        loadingIntent.setAction("Logout");
        loadingIntent.putExtra("Username", UserProfile.idPrefix);
        startActivity(loadingIntent);

        // Reset the page state. No inbox is left, so the logging-out page's start requests no
        // thread update, which would start the stopping core again.
        instance = null;
        InboxFragmentManager.clearStacks();
        InboxPage.fragmentPages.clear();
        InboxPage.initialized = false;

        // finish comes last, after the static state was reset.
        finish();
    }

    /**
     * Display the identified mailbox
     *
     * @param uuid mailbox
     */
    void showAccountFolder(final String uuid) {
        // The selection is cleared and the overlay hidden before the pages are closed.
        if (messageListFragment != null) {
            messageListFragment.clearSelection();
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        // The message list is closed before the account folder list. A stack that ends with folder
        // list then message list loses both, because each close acts only on the current page.
        closeMessageList();
        closeAcctFolderList();
        // An unknown uuid still leaves the closed pages popped but shows nothing. The known
        // mailbox is shown through runOnUiThread.
        if (UserProfile.getMailboxes().containsKey(uuid)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMailbox(UserProfile.getMailboxes().get(uuid));
                }
            });
        }
    }

    /**
     * Reset the static state
     */
    public static void resetState() {
        // A new map replaces the old one instead of clearing it, and every fragment reference is
        // dropped. instance and the pane flags are left unchanged.
        fragmentPages = new HashMap<>();
        messageListFragment = null;
        calendarFragment = null;
        calendarListFragment = null;
        draftListFragment = null;
        outboxListFragment = null;
        basisListFragment = null;
        messageFragment = null;
        accountSettingsFragment = null;
        generalSettingsFragment = null;
        mailboxSettingsFragment = null;
        folderSettingsFragment = null;
        settingsFragment = null;
        acctFolderListFragment = null;
        homeFragment = null;
        mapFragment = null;
        contactListFragment = null;
        contactFragment = null;
        initialized = false;
    }

    /**
     * Slide in the notice view, it is hidden again after 10 seconds
     */
    private void showSlideNotice(String noticeText) {
        this.noticeText = noticeText;
        // The text goes to the notice view, and the slider schedules its slide only through
        // scheduleIfExpanded.
        titleView.setText(noticeText);
        slider.scheduleIfExpanded();
        // The notice view is hidden again after 10000 ms, which is 10 seconds, unless it was
        // hidden earlier.
        new Handler().postDelayed(new HideNoticeRunnable(this), 10000L);
    }

    /**
     * Show a notice on the current inbox
     */
    public static void showNotice(String noticeText) {
        // Needs a live instance; it dereferences instance without a check.
        instance.showSlideNotice(noticeText);
    }

    /**
     * Close the sent draft if it is displayed, and offer to unsend it in the slide notice
     */
    public static void refreshDraftView(String uuid) {
        if (instance == null) return;
        // Closes a shown page for the draft, matched by uuid alone, and keeps the uuid for the
        // notice's unsend button.
        instance.showMessageDraft(0, uuid);
        instance.pendingUuid = uuid;
        instance.showSlideNotice(instance.getString(R.string.draft_sending_notice));
    }

    /**
     * Show the home title without a back arrow while the home page is current
     */
    public static void setDefaultNavHeader(Context context) {
        // Other pages keep their own title and navigation icon.
        if (primaryToolbar != null && InboxFragmentManager.currentPageType() == PageType.HOME_PAGE) {
            primaryToolbar.setNavigationIcon(null);
            primaryToolbar.setTitle(context.getString(R.string.title_home));
        }
    }

    /**
     * Toggle the battery stats of the current inbox
     */
    public static void switchBatteryStats() {
        // Needs a live instance, like showNotice.
        instance.toggleBatteryStats();
    }

    /**
     * Refresh the identified message
     *
     * @param guid identifier of the message
     */
    private void refreshMessageRow(int guid) {
        // The list is picked by the active namespace. The calendar namespace matches neither, so
        // no row is redrawn then.
        final String namespace = CoreView.getActiveView().getNamespace();
        if (CoreView.mailNamespace.equals(namespace)) {
            messageListFragment.refreshRow(guid);
        } else if (CoreView.bundleNamespace.equals(namespace)) {
            basisListFragment.refreshRow(guid);
        }
    }

    /**
     * Counts the started activities and requests a fast refresh
     */
    public static void incrementOverlayDepth() {
        // Each start of this activity also asks core for a thread update, when an instance exists.
        overlayDepth++;

        // Request a fast refresh
        if (instance != null) instance.requestThreadUpdate();
    }

    /**
     * Counts the stopped activities
     */
    public static void decrementOverlayDepth() {
        // The guard keeps the count at zero or above even when stops outnumber starts.
        if (overlayDepth > 0) overlayDepth--;
    }

    /**
     * @return application bar
     */
    public static Toolbar getPrimaryToolbar() {
        return primaryToolbar;
    }

    /**
     * @return application bar of the detail pane
     */
    public static Toolbar getSecondaryToolbar() {
        return secondaryToolbar;
    }

    /**
     * @return pane mode
     */
    public static boolean isDualPane() {
        return dualPane;
    }

    /**
     * @return Return the fragment pages
     */
    public static HashMap<PageType, InboxFragmentManager> getFragmentPages() {
        // Returns the live map, not a copy.
        return fragmentPages;
    }

    /**
     * Navigates backwards if the mailbox settings menu is currently selected,
     * this menu must refresh because the mailbox it is parameterized for may no longer exist.
     */
    final void refreshMailboxSettings() {
        // The mailbox settings or message list may refer to a mailbox that no longer exists. The
        // list's mailbox is cleared and handleBackTarget(null) pops the settings page, if it is on
        // top.
        if (InboxFragmentManager.currentPageType() == PageType.MAILBOX_SETTINGS ||
                InboxFragmentManager.currentPageType() == PageType.MESSAGE_LIST) {
            if (InboxPage.messageListFragment != null)
                messageListFragment.setMailbox((Mailbox) null);
            handleBackTarget(null);

            // After that, a basis list or message list left on top is popped too. For example,
            // home, message list, mailbox settings ends at home.
            if (InboxFragmentManager.currentPageType() == PageType.BASIS_LIST) {
                fragmentPages.get(PageType.BASIS_LIST).popBackStack();
            }
            if (InboxFragmentManager.currentPageType() == PageType.MESSAGE_LIST) {
                fragmentPages.get(PageType.MESSAGE_LIST).popBackStack();
            }
        }
    }

    /**
     * Close the message list if open
     */
    final void closeMessageList() {
        // Acts only while the message list is the current page. The overlay is hidden because it
        // belongs to the list.
        if (messageListFragment != null && InboxFragmentManager.currentPageType() == PageType.MESSAGE_LIST) {
            messageListFragment.clearSelection();
            syncDualPane(InboxFragmentManager.currentPageType(), InboxFragmentManager.previousPageType());
            InboxFragmentManager.popPageType();
            overlayView.setVisibility(View.GONE);
            super.onBackPressed();
        }
    }

    /**
     * Close the account folder list
     */
    private void closeAcctFolderList() {
        // Same as closeMessageList, for the account folder list.
        if (acctFolderListFragment != null && InboxFragmentManager.currentPageType() == PageType.ACCT_FOLDER_LIST) {
            syncDualPane(InboxFragmentManager.currentPageType(), InboxFragmentManager.previousPageType());
            InboxFragmentManager.popPageType();
            super.onBackPressed();
        }
    }

    /**
     * Display the home page
     */
    private void showHomePage() {
        // Resets the title each time before the home page is shown.
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.HOME_PAGE);
        if (pageManager != null) {
            pageManager.setActionBarTitle(getString(R.string.title_home));
            pageManager.showFragment(false);
        }
    }

    /**
     * Display the map of the location, asking for the location permission first
     */
    @Override
    public void onPositionsChanged(int latitude, int longitude) {
        // Ignored while the map is already the current page.
        if (InboxFragmentManager.currentPageType() != PageType.MAP) {
            // Save the pending state
            pendingX = latitude;
            pendingY = longitude;

            // Request permissions if needed
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Both the coarse and the fine permission are requested, though only the coarse
                // one is checked. onRequestPermissionsResult needs both to be granted and then
                // broadcasts showMapAction, which the receiver routes to showMapLocation.
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        Constants.locationPermissionRequest);
            } else {
                showMapLocation(latitude, longitude);
            }
        }
    }

    /**
     * A new selection was made
     */
    @Override
    public void onResults(int guid, int index, int size, ArrayList<Integer> guids) {
        // A selection from the list always asks for the message to be highlighted.
        showMessage(guid, false, index, size, guids, true);
    }

    /**
     * Handle the selected drawer item
     */
    @Override
    public void onItemSelected(NavItem item) {
        switch (item.type) {
            case ADD_ACCOUNT: {
                startActivity(new Intent(this, AddEmailSelectionPage.class));
                break;
            }
            case ACCOUNT: {
                // Pop the calendar fragment if we're in it and we're in tablet view
                if (dualPane && InboxFragmentManager.currentPageType() == PageType.CALENDAR) {
                    onBackPressed();
                }

                // The account is set statically before the folder list page is shown, so the page
                // can read it.
                AccountFolderListFragment.setAccount(item.account);

                final InboxFragmentManager pageManager = fragmentPages.get(PageType.ACCT_FOLDER_LIST);
                pageManager.setActionBarTitle(item.account.label);
                pageManager.showFragment(false);
                FlurryAgent.logEvent("Show_Account_Folders");
                break;
            }
            case MAILBOX: {
                showMailbox(item.mailbox);
                break;
            }
            case CALENDAR: {
                CoreView viewController;
                ArrayList<ExpressionField> expressions;

                // The calendar query runs in its own namespace with the "calendar" presentation.
                CoreView.setActiveView(CoreView.calendarNamespace);
                viewController = CoreView.getActiveView();
                viewController.setPresentation("calendar");
                expressions = new ArrayList<>();

                final ExpressionField afterExpression = new ExpressionField();
                Calendar start = GregorianCalendar.getInstance();
                // The window runs from one month before now to one month after. The dates are
                // formatted as MM/dd/yyyy with the US locale, so the digits and order do not
                // depend on the device locale.
                start.add(Calendar.MONTH, -1);
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                afterExpression.expression = "occursafter:" + sdf.format(start.getTime());
                expressions.add(afterExpression);

                final ExpressionField beforeExpression = new ExpressionField();
                Calendar stop = GregorianCalendar.getInstance();
                stop.add(Calendar.MONTH, 1);
                beforeExpression.expression = "occursbefore:" + sdf.format(stop.getTime());
                expressions.add(beforeExpression);

                // The calendar view must be unified
                final ExpressionField unifiedExpression = new ExpressionField();
                unifiedExpression.expression = "unified:calendar";
                expressions.add(unifiedExpression);
                viewController.setSearchTokens(expressions);

                // Calendar views are sorted based on time
                viewController.setBasisKey("$mid");
                viewController.setCriterionKey("time");
                viewController.sendViewRequest(true, true, false);

                // In dual pane mode the calendar list is shown first and the calendar after it.
                if (dualPane) {
                    fragmentPages.get(PageType.CALENDAR_LIST).showFragment(false);
                }
                final InboxFragmentManager pageManager = fragmentPages.get(PageType.CALENDAR);
                pageManager.setActionBarTitle(getString(R.string.title_calendar));
                pageManager.showFragment(false);
                FlurryAgent.logEvent("Show_Calendar");
                final SharedPreferences preferences = getSharedPreferences(Constants.preferencesName, 0);
                // The flag is written before the rating dialog opens, so the dialog appears at
                // most once and only while the rate-us tip has not been dismissed. Its answer
                // returns as calendarRatingRequest and is handled together with rateUsTipRequest.
                boolean shown = preferences.contains("CalendarRatingShown") && preferences.getBoolean("CalendarRatingShown", false);
                if (!TipManager.isTipDismissed(TipType.RATE_US) && !shown) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("CalendarRatingShown", true);
                    editor.apply();
                    DialogActivity.showOptionsDialog(this, null, Constants.calendarRatingRequest, getString(R.string.rating_title),
                            getString(R.string.rating_after_calendar), getString(R.string.rating_sub_content), getString(R.string.rating_rate),
                            getString(R.string.rating_later), true, false);
                }
                break;
            }
            case SETTINGS: {
                // Make sure it's not already showing
                if (InboxFragmentManager.currentPageType() != PageType.SETTINGS) {
                    // Pop the calendar fragment if we're in it and we're in tablet view
                    if (dualPane && InboxFragmentManager.currentPageType() == PageType.CALENDAR) {
                        onBackPressed();
                    }

                    showSettings();
                }
                break;
            }
            case CONTACTS: {
                showContactList();
                break;
            }
            case DRAFT_LIST: {
                showDraftList();
                FlurryAgent.logEvent("Show_Drafts");
                break;
            }
            case OUTBOX_LIST: {
                showOutboxList();
                FlurryAgent.logEvent("Show_Outbox");
                break;
            }
            case SEND_FEEDBACK: {
                // Ask core to send the logs without a status report
                Intent inkyCoreIntent = new Intent(this, InkyInterfaceService.class);
                inkyCoreIntent.putExtra("CoreRequestType", ServiceRequest.SEND_LOGS);
                inkyCoreIntent.putExtra("ReportStatus", false);
                startService(inkyCoreIntent);
                FlurryAgent.logEvent("Send_Feedback");

                // Without an account there is no sender for the feedback draft, so a dialog
                // explains this instead.
                if (UserProfile.getAccounts().size() == 0) {
                    AppHelper.showDialogRes(this, R.string.feedback_no_account_title, R.string.feedback_no_account_message);
                } else {
                    Intent intent = new Intent(this, InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType", ServiceRequest.CREATE_NEW_DRAFT);

                    OutgoingMessage outgoingMessage = new OutgoingMessage();
                    outgoingMessage.type = com.branezo.inky_secure.composer.MessageType.NEW;
                    outgoingMessage.subject = getString(R.string.feedback_subject, UserProfile.idPrefix, new Date().toString());
                    outgoingMessage.addRecipient(RecipientType.TO, getString(R.string.feedback_address));

                    String versionName = "Unknown";
                    try {
                        // The version stays "Unknown" when the package lookup fails.
                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException ex) {
                        Log.e("InboxPage:Feedback", ex.toString());
                    }

                    // Get the system version
                    String androidVersion = Build.VERSION.RELEASE + " - " + Build.VERSION.INCREMENTAL;

                    // Get the screen metrics
                    Configuration configuration = getResources().getConfiguration();
                    // -1 marks a metric that this API level cannot report.
                    int density = -1;
                    int screenWidth = -1;
                    int screenHeight = -1;
                    int smallestWidth = -1;
                    if (AppHelper.supportsJellyBeanMr1()) {
                        density = configuration.densityDpi;
                    }
                    if (AppHelper.supportsHoneycombMr2()) {
                        screenWidth = configuration.screenWidthDp;
                        screenHeight = configuration.screenHeightDp;
                        smallestWidth = configuration.smallestScreenWidthDp;
                    }

                    // Each step appends a parenthesized tag when its condition holds. For example,
                    // with no default signature, notifications enabled, no pending sync, empty
                    // display name and account uuid, online, and an empty default account name,
                    // the result is "Unknown (Required) (Valid) ".
                    final String defaultUuid = (UserProfile.defaultSignature != null) ? UserProfile.defaultSignature : "Unknown";
                    final String optional = (UserProfile.notificationsEnabled) ? defaultUuid + " (Required) " : defaultUuid + " (Not Required) ";
                    final String trialText = (UserProfile.hasPendingSync) ? optional + "(Trial Active) " : optional;
                    final String accountText = (UserProfile.displayName != null && !UserProfile.displayName.isEmpty()) ? trialText + "(Email - " + UserProfile.displayName + ") " : trialText;
                    final String seatText = (UserProfile.accountUuid != null && !UserProfile.accountUuid.isEmpty()) ? accountText + "(Seat - " + UserProfile.accountUuid + ") " : accountText;
                    final String validText = (UserProfile.offlineMode) ? seatText + "(Invalid) " : seatText + "(Valid) ";
                    final String expiryText = (UserProfile.defaultAccountName != null && !UserProfile.defaultAccountName.isEmpty()) ? validText + "(Expires " + UserProfile.defaultAccountName + ")" : validText;
                    outgoingMessage.setBody(getString(R.string.feedback_body,
                            UserProfile.idPrefix,
                            versionName,
                            UserProfile.lastError,
                            androidVersion,
                            Build.MODEL,
                            configuration.screenLayout,
                            density,
                            configuration.fontScale,
                            screenWidth,
                            screenHeight,
                            smallestWidth,
                            expiryText),
                            BodyFormat.INITIAL);
                    // As in startNewDraft, the message is queued before the draft request is
                    // started.
                    MessagePool.enqueueDelivery(outgoingMessage);
                    startService(intent);
                }
                break;
            }
            case SEND_LOGS: {
                // The answer returns to onActivityResult as sendLogsRequest, where a positive
                // choice sends the logs with a status report.
                DialogActivity.showOptionsDialog(this, null, Constants.sendLogsRequest, getString(R.string.send_logs_title),
                        getString(R.string.send_logs_message), null, getString(R.string.button_yes), getString(R.string.button_no), false, false);
                break;
            }
            case RATE_INKY: {
                // The store's app scheme is tried first; when no activity handles it, the store's
                // web page for the package is opened.
                Uri rateUri = Uri.parse("market://details?id=" + getPackageName());
                final Intent rateIntent = new Intent(Intent.ACTION_VIEW, rateUri);
                try {
                    startActivity(rateIntent);
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                FlurryAgent.logEvent("Rate_Inky");
                break;
            }
            case SOCIAL_SHARE: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getPackageName()));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                // The share intent goes through a chooser with a plain-text body.
                startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
                FlurryAgent.logEvent("Share_Inky");
                break;
            }
            case HELP: {
                // The negative button of this dialog resets the tips in onActivityResult.
                DialogActivity.showOptionsDialog(this, null, Constants.helpDialogRequest, getString(R.string.help_title),
                        getString(R.string.help_message), null, getString(R.string.help_close), getString(R.string.help_reset_tips), false, false);
                break;
            }
            case LOGOUT: {
                // Logout runs only after the dialog is answered positively in onActivityResult.
                DialogActivity.showOptionsDialog(this, null, Constants.logoutRequest, getString(R.string.logout_title),
                        getString(R.string.logout_message), null, getString(R.string.button_yes), getString(R.string.button_no), false, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * A folder of an account was selected
     */
    @Override
    public void onAccountFolderSelected(FolderItem item) {
        // The mail namespace becomes active before the account is looked up, so an unknown account
        // leaves it active but shows nothing.
        CoreView.setActiveView(CoreView.mailNamespace);
        final CoreView viewController = CoreView.getActiveView();
        final FolderManager manager = UserProfile.getAccounts().get(item.accountUid);
        if (manager == null) {
            Log.e("onAccountFolderSelected", "Invalid Account UUID: " + item.accountUid);
        } else {
            ArrayList<ExpressionField> expressions = new ArrayList<>();
            final ExpressionField expressionField = new ExpressionField();
            // For an account labelled Work and a folder named Inbox, the token is "in:Work:Inbox".
            expressionField.expression = "in:" + manager.label + ":" + item.name;
            expressions.add(expressionField);
            viewController.setSearchTokens(expressions);
            viewController.setBasisKey(item.parentUuid);
            viewController.setCriterionKey(item.sourceUuid);
            viewController.setPresentation(item.presentation);

            // The list remembers the account and folder and drops any mailbox, the reverse of
            // showMailbox.
            messageListFragment.accountUuid = item.accountUid;
            messageListFragment.folderUuid = item.name;
            // Clear the mailbox selection
            messageListFragment.setMailbox((Mailbox) null);

            if (viewController.sendViewRequest(false, true, false)) {
                messageListFragment.showLoading();
            } else {
                messageListFragment.refreshList();
            }

            // Account folders use the search-and-account scope instead of the mailbox scope.
            messageListFragment.setFilterViewType(SearchScope.SEARCH_AND_ACCOUNT);
            final InboxFragmentManager pageManager = fragmentPages.get(PageType.MESSAGE_LIST);
            pageManager.setActionBarTitle(item.name);
            pageManager.showFragment(false);
        }
    }

    /**
     * Open the mailbox settings, asking first whether pending changes are kept
     */
    @Override
    public void onResults(Mailbox mailbox, boolean flagA, boolean flagB, ArrayList<String> names) {
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.MAILBOX_SETTINGS);
        if (pageManager != null) {
            // While the open settings have unsaved changes, the arguments are held in the pending
            // fields and a save or discard dialog opens. The moveMessagesRequest result applies
            // them later; the page is already visible, so it is not shown again.
            if (mailboxSettingsFragment.isVisible() &&
                    mailboxSettingsFragment.hasUnsavedChanges()) {
                pendingMailbox = mailbox;
                pendingFlagA = flagA;
                pendingFlagB = flagB;
                pendingNames = names;
                DialogActivity.showOptionsDialog(this,
                        null,
                        Constants.moveMessagesRequest,
                        getString(R.string.mailbox_unsaved_title),
                        getString(R.string.mailbox_unsaved_message),
                        null,
                        getString(R.string.button_save),
                        getString(R.string.button_discard), false, false);
            } else {
                // The settings are applied before the page is shown.
                applyMailboxSettings(mailbox, flagA, flagB, names);
                pageManager.showFragment(false);
            }
        }
    }

    /**
     * Close the basis list when its namespace changed
     */
    public void onBasisChanged(String basis) {
        // Acts only when the bundle namespace changed while the basis list is the current page.
        if (basis.equals(CoreView.bundleNamespace) && InboxFragmentManager.currentPageType() == PageType.BASIS_LIST) {
            final InboxFragmentManager pageManager = fragmentPages.get(PageType.BASIS_LIST);
            if (pageManager != null) pageManager.popBackStack();
        }
    }

    // Open the folder settings
    @Override
    public void onSearchSubmitted(String account, String folders, boolean dirty) {
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.FOLDER_SETTINGS);
        if (pageManager != null) {
            // The folder is set and the dirty flag copied before the page is shown. A visible
            // fragment redraws its fields at once.
            folderSettingsFragment.setFolder(account, folders);
            folderSettingsFragment.dirty = dirty;
            if (folderSettingsFragment.isVisible())
                folderSettingsFragment.refreshFields();
            pageManager.showFragment(false);
        }
    }

    /**
     * Close the identified drafts if displayed
     */
    @Override
    public void onSuggestionsReady(ArrayList<String> draftUuids) {
        // Each draft is matched by uuid alone.
        for (String uuid : draftUuids)
            showMessageDraft(0, uuid);
    }

    /**
     * Close the identified messages and show a confirmation
     */
    @Override
    public void onSelectionConfirmed(ArrayList<Integer> guids, boolean confirm) {
        // Closes each message by guid, then shows one toast. One guid gives the singular text,
        // several the plural; an empty list or a false confirm shows nothing.
        for (Integer guid : guids) showMessageDraft(guid, null);

        // Display the confirmation msg
        if (confirm && guids.size() > 0) {
            AppHelper.showToastRes(this, guids.size() == 1 ? R.string.message_archived : R.string.messages_archived, true);
        }
    }

    /**
     * Remove the identified message from the outbox
     */
    @Override
    public void onFolderSelected(String selection) {
        // Looks up the entry for the selection in getIndex(true) and takes it off the outbox if it
        // is queued there, then redraws the draft list.
        final HashMap<String, OutgoingMessage> unsentReplies = MessagePool.getIndex(true);
        if (unsentReplies != null) {
            final OutgoingMessage message = unsentReplies.get(selection);
            if (message != null && MessagePool.getOutbox().contains(message)) {
                MessagePool.getOutbox().remove(message);
            }
        }

        if (draftListFragment != null) {
            draftListFragment.refreshList();
        }
    }

    /**
     * Refresh and close the deleted messages
     */
    @Override
    public void onItemsDeleted(ArrayList<Integer> candidates) {
        // Each candidate is unboxed to an int, its row redrawn and any open page for it closed.
        for (Integer candidate : candidates) {
            int guid = candidate;
            refreshMessageRow(guid);
            showMessageDraft(guid, null);
        }
    }

    /**
     * Refresh the contact list
     */
    @Override
    public void onContactUpdated(int identifier) {
        // Only a visible contact list is refreshed.
        if (InboxFragmentManager.currentPageType() == PageType.CONTACT_LIST) {
            contactListFragment.refreshContacts();
        }
    }

    /**
     * Close and refresh the swiped message
     */
    @Override
    public void onItemSwiped(int guid) {
        // Closes the message before its row is redrawn; the next methods follow the same pattern.
        showMessageDraft(guid, null);
        refreshMessageRow(guid);
    }

    /**
     * Open the account details
     */
    @Override
    public void onItemSelected(String candidate) {
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.ACCOUNT_SETTINGS);
        // The account is set before the page is shown.
        accountSettingsFragment.setAccount(candidate);
        if (pageManager != null) {
            pageManager.showFragment(false);
        }
    }

    /**
     * Close the revealed message
     */
    @Override
    public void onItemRevealed(int guid) {
        showMessageDraft(guid, null);
    }

    /**
     * Delete the account
     */
    @Override
    public void onAccountRemoved(String candidate) {
        // Acts only while account settings is the current page. The page is popped, the account is
        // dropped from the profile map, and the settings list is redrawn through its fragment.
        if (InboxFragmentManager.currentPageType() == PageType.ACCOUNT_SETTINGS) {
            // Close the account details fragment
            fragmentPages.get(PageType.ACCOUNT_SETTINGS).popBackStack();

            // Delete the account from the map
            UserProfile.getAccounts().remove(candidate);

            // Refresh the account data
            ((SettingsFragment) fragmentPages.get(PageType.SETTINGS).getFragment()).refreshAccounts();
        }
    }

    /**
     * Close and refresh the selected message
     */
    @Override
    public void onItemSelected(int guid) {
        showMessageDraft(guid, null);
        refreshMessageRow(guid);
    }

    /**
     * Open the mailbox catalog
     */
    @Override
    public void onMenuAction() {
        // The catalog's result returns as mailboxCatalogRequest.
        startActivityForResult(new Intent(this, MailboxCatalog.class), Constants.mailboxCatalogRequest);
    }

    /**
     * Close and refresh the dismissed message
     */
    @Override
    public void onItemDismissed(int guid) {
        showMessageDraft(guid, null);
        refreshMessageRow(guid);
    }

    /**
     * Open the page of the tapped contact
     */
    @Override
    public void showContactProfile(int identifier) {
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.CONTACT);
        if (pageManager != null) {
            // A page that was closed (or whose contact was deleted) gets a new fragment, with new views.
            pageManager.setFragment(createFragment(PageType.CONTACT));
            // The id is set after the new fragment is placed in the page.
            contactFragment.setContactId(identifier);
            pageManager.showFragment(false);
        }
    }

    @Override
    public void onSearchCleared() {
        // Returns from settings or lists that may refer to a changed mailbox.
        refreshMailboxSettings();
    }

    /**
     * Remove the identified contact
     */
    @Override
    public void onContactDeleted(int identifier) {
        // Acts only when the shown contact is the deleted one and its fragment is still attached.
        if (contactFragment != null && contactFragment.getContactId() == identifier
                && getSupportFragmentManager().getFragments().contains(contactFragment)) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(contactFragment);
            transaction.commit();
            // The removal is executed at once, so the page stacks are changed only after the
            // fragment is gone. The next showContactProfile builds a new one.
            getSupportFragmentManager().executePendingTransactions();
            final InboxFragmentManager pageManager = fragmentPages.get(PageType.CONTACT);
            InboxFragmentManager.removeTopPage();
            InboxFragmentManager.popPageType();
            contactListFragment.restoreList();
        }
    }

    /**
     * Toggle the recording of battery stats
     */
    public void toggleBatteryStats() {
        // The file sits at the root of external storage, is created when missing and is opened for
        // appending.
        if (batteryStatsStream == null) {
            try {
                String logFileLoc = Environment.getExternalStorageDirectory() + "/pidstats";
                File statsFile = new File(logFileLoc);
                if (!statsFile.exists()) statsFile.createNewFile();
                batteryStatsStream = new FileOutputStream(statsFile, true);
                batteryStatsActive = true;
                Log.e("Starting battery stats", "NOW");
            } catch (Exception e) {
                // When opening fails, the stream stays null and the next toggle tries again.
                Log.e("Unable to create battery stats file", e.toString());
            }
        } else {
            try {
                // The active flag is cleared before the stream is flushed and closed.
                batteryStatsActive = false;
                batteryStatsStream.flush();
                batteryStatsStream.close();
                batteryStatsStream = null;
                Log.e("Stopping battery stats", "NOW");
            } catch (Exception e) {
                Log.e("Error closing battery stats file", e.toString());
            }
        }
    }

    /**
     * Open the general settings
     */
    @Override
    public void onDismiss() {
        // Opens the general settings page.
        final InboxFragmentManager pageManager = fragmentPages.get(PageType.GENERAL_SETTINGS);
        if (pageManager != null) pageManager.showFragment(false);
    }

    /**
     * Handle the results of the dialogs and the mailbox catalog
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch tests one request code. Most act only on RESULT_OK with the "Selection"
        // extra naming the button that was pressed.
        if (requestCode == Constants.sendLogsRequest) {
            if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                // Show the progress while the logs are sent
                AppHelper.hideProgressSpinner(this);
                AppHelper.showProgress(this, getString(R.string.sending_logs));

                // Ask core to send the logs
                Intent intent = new Intent(this, InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.SEND_LOGS);
                intent.putExtra("ReportStatus", true);
                startService(intent);
            }
        } else if (requestCode == Constants.removeAccountRequest) {
            if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                // Removes the account.
                logoutOrRemoveAccount(true);
            }
        } else if (requestCode == Constants.logoutRequest) {
            if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                // Logs out.
                logoutOrRemoveAccount(false);
            }
        } else if (requestCode == Constants.trustCertificateRequest) {
            // The dialog's positive button removes the account, its negative one accepts the
            // certificate.
            if (resultCode == RESULT_OK && "Negative".equals(data.getStringExtra("Selection"))
                    && NavDrawerFragment.pendingCertificate != null) {
                // Ask core to trust this certificate
                Intent connSettingsIntent = new Intent(this, InkyInterfaceService.class);
                connSettingsIntent.putExtra("CoreRequestType", ServiceRequest.SEND_TRUSTED_CERT);
                connSettingsIntent.putExtra("Fingerprint", NavDrawerFragment.pendingCertificate.fingerprint);
                connSettingsIntent.putExtra("Version", NavDrawerFragment.pendingCertificate.version);
                connSettingsIntent.putExtra("CommonName", NavDrawerFragment.pendingCertificate.commonName);
                connSettingsIntent.putExtra("IssuerText", NavDrawerFragment.pendingCertificate.issuerText);
                connSettingsIntent.putExtra("SubjectText", NavDrawerFragment.pendingCertificate.subjectText);
                connSettingsIntent.putExtra("NotBefore", NavDrawerFragment.pendingCertificate.notBefore);
                connSettingsIntent.putExtra("NotAfter", NavDrawerFragment.pendingCertificate.notAfter);
                startService(connSettingsIntent);
            } else if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))
                    && NavDrawerFragment.pendingCertificate != null) {
                // Ask core to remove the account whose certificate failed
                for (FolderManager account : UserProfile.getAccounts().values()) {
                    // The account is matched by object identity with the pending certificate, and
                    // every match gets its own removal request.
                    if (account.getCertFailure() == NavDrawerFragment.pendingCertificate) {
                        Intent removeIntent = new Intent(this, InkyInterfaceService.class);
                        removeIntent.putExtra("CoreRequestType", ServiceRequest.REMOVE_ACCOUNT);
                        removeIntent.putExtra("UUID", account.accountName);
                        startService(removeIntent);
                    }
                }
            }

            // Clean up the certificate
            NavDrawerFragment.pendingCertificate = null;
        } else if (requestCode == Constants.REQUEST_REAUTHENTICATE) {
            // The account signs in again through the add-account pages
            if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                startActivity(new Intent(this, AddEmailSelectionPage.class));
            }
        } else if (requestCode == Constants.aliasEditorRequest) {
            // A new alias from the account settings is added to that account and sent to core
            if (resultCode == RESULT_OK && accountSettingsFragment != null && accountSettingsFragment.getAccount() != null) {
                // The alias is added to the account's list on this side first, then core is told
                // to update that account's alias list.
                final FolderManager account = accountSettingsFragment.getAccount();
                account.secondaryIdentity.aliases.add(new AliasAddressInfo(data.getStringExtra("Name"),
                        data.getStringExtra("Email"), data.getStringExtra("Signature")));
                Intent aliasIntent = new Intent(this, InkyInterfaceService.class);
                aliasIntent.putExtra("CoreRequestType", ServiceRequest.SEND_ALIAS_LIST_UPDATE);
                aliasIntent.putExtra("AccountUUID", account.accountName);
                startService(aliasIntent);
            }
        } else {
            if (requestCode == Constants.resetConnectionRequest) {
                if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                    // Reset the connection
                    Intent intent = new Intent(this, InkyInterfaceService.class);
                    intent.putExtra("CoreRequestType", ServiceRequest.ACCOUNT_CONN_STATE_UPDATE);
                    intent.putExtra("InboundEnabled", true);
                    intent.putExtra("OutboundEnabled", true);
                    // The account uuid comes from the dialog's SidecarData bundle, and both
                    // inbound and outbound connections are turned back on. The snackbar shows
                    // white text for 8000 ms.
                    intent.putExtra("UUID", data.getBundleExtra("SidecarData").getString("UUID"));
                    startService(intent);
                    final SpannableString ss = new SpannableString(getString(R.string.reconnecting_account));
                    ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss.length(), 0);
                    Snackbar.make(coordinatorLayout, ss, 8000).show();
                }
            } else if (requestCode == Constants.helpDialogRequest) {
                if (resultCode == RESULT_OK && "Negative".equals(data.getStringExtra("Selection"))) {
                    TipManager.resetTips(this);
                    AppHelper.showToastRes(this, R.string.tips_reset, false);
                }
            } else if (requestCode == Constants.confirmDialogRequest) {
                if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                    // Nothing to do
                }
            } else {
                if (requestCode == Constants.pendingReplyRequest) {
                    if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                        // The oldest entry, at index 0 of the retry queue, loses its bounced mark
                        // and the reply views are redrawn. The return skips
                        // super.onActivityResult.
                        final OutgoingMessage oldestEntry = MessagePool.getRetryQueue().get(0);
                        if (oldestEntry != null) {
                            oldestEntry.bounced = false;

                            // Refresh the ui
                            Intent intent = new Intent("com.branezo.inky_secure.REPLY_FORWARD_RCVD");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                    }
                    return;
                }
                // A positive answer saves and goes on only when saveChanges succeeds; any other
                // selection discards and goes on. A result other than RESULT_OK does nothing.
                if (requestCode == Constants.saveMailboxRequest || requestCode == Constants.moveMessagesRequest) {
                    if (resultCode == RESULT_OK) {
                        String result = data.getStringExtra("Selection");
                        boolean retry = false;
                        if ("Positive".equals(result)) {
                            if (mailboxSettingsFragment.saveChanges()) {
                                retry = true;
                            }
                        } else {
                            retry = true;
                        }

                        if (retry) {
                            // A held-back mailbox switch now applies its pending arguments.
                            if (requestCode == Constants.moveMessagesRequest) {
                                applyMailboxSettings(pendingMailbox, pendingFlagA, pendingFlagB, pendingNames);
                                return;
                            }
                            // Refresh the mailbox list
                            Intent intent = new Intent(Constants.dismissMailboxSettingsAction);
                            if (mailboxSettingsFragment.newMailbox)
                                intent.putExtra("NewMailboxUUID", mailboxSettingsFragment.getMailboxUuid());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                    }
                    return;
                }
                if (requestCode == Constants.saveListChangesRequest) {
                    if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                        // Saving is announced by broadcast; discarding resets the list's filters.
                        Intent intent = new Intent(Constants.listChangesSavedAction);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (resultCode == RESULT_OK && "Negative".equals(data.getStringExtra("Selection"))) {
                        messageListFragment.resetFilters();
                    }
                } else if (requestCode == Constants.tipDialogRequest) {
                    // The tip type comes from SidecarData, and the tip is dismissed only by the
                    // negative button.
                    boolean dismiss = resultCode == RESULT_OK && "Negative".equals(data.getStringExtra("Selection"));
                    final Bundle bundle = data.getBundleExtra("SidecarData");
                    final TipType tipType = (TipType) bundle.getSerializable("TipType");
                    TipManager.dismissTip(tipType, this, dismiss);
                } else if (requestCode != Constants.rateUsTipRequest && requestCode != Constants.calendarRatingRequest) {
                    // The catalog either asks for a new mailbox, which leads to onResults through
                    // the receiver, or returns the chosen uuids. Each chosen uuid gets its own
                    // ADD_MAILBOX request.
                    if (requestCode == Constants.mailboxCatalogRequest && resultCode == RESULT_OK) {
                        // Was the create new mailbox selected
                        if (data.hasExtra("CreateNewMailbox")) {
                            Intent intent = new Intent(Constants.createNewMailboxAction);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        } else {
                            ArrayList<String> uuids = data.getStringArrayListExtra("SelectedMailboxes");
                            for (String uuid : uuids) {
                                Intent intent = new Intent(this, InkyInterfaceService.class);
                                intent.putExtra("CoreRequestType", ServiceRequest.ADD_MAILBOX);
                                intent.putExtra("MailboxUUID", uuid);
                                startService(intent);
                            }
                        }
                    }
                } else {
                    // The rate-us tip and the calendar rating share this path: a positive answer
                    // opens the store page, as the drawer item does.
                    if (resultCode == RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                        Uri rateUri = Uri.parse("market://details?id=" + getPackageName());
                        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, rateUri);
                        try {
                            startActivity(rateIntent);
                        } catch (ActivityNotFoundException ex) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                        FlurryAgent.logEvent("Rate_Inky_Tip");
                    }

                    // A checked box dismisses the rate-us tip whatever button was pressed.
                    if (data.getBooleanExtra("Checkbox", false)) {
                        TipManager.dismissTip(TipType.RATE_US, this, false);
                    }
                }
            }
            // Only the branches in this outer else reach the super call, except those that return
            // early.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back button
     */
    @Override
    public void onBackPressed() {
        // Let the message view handle the back press first
        if (messageFragment != null && messageFragment.isVisible() && messageFragment.closeTokenPanel()) {
            return;
        }
        // An open search in a list is closed before anything else happens.
        if (messageListFragment != null && messageListFragment.isSearchOpen()) {
            messageListFragment.closeSearch();
        } else if (draftListFragment != null && draftListFragment.isSearchOpen()) {
            draftListFragment.closeSearch();
        } else if (basisListFragment != null && basisListFragment.isSearchOpen()) {
            basisListFragment.closeSearch();
        } else {
            // A visible list may take the back press itself through handleBack.
            if ((messageListFragment != null &&
                    messageListFragment.isVisible() &&
                    messageListFragment.handleBack()) ||
                    (basisListFragment != null &&
                            basisListFragment.isVisible() &&
                            basisListFragment.handleBack())) {
                return;
            }

            // Unselect all selected rows in the lists
            if ((messageListFragment != null &&
                    messageListFragment.finishActionMode()) ||
                    (basisListFragment != null &&
                            basisListFragment.finishActionMode()) ||
                    (draftListFragment != null &&
                            draftListFragment.finishActionMode()))
                return;

            // Determine if the user was editing a mailbox and wants to save
            if (mailboxSettingsFragment != null &&
                    mailboxSettingsFragment.isVisible() &&
                    mailboxSettingsFragment.hasUnsavedChanges()) {
                DialogActivity.showOptionsDialog(this,
                        null,
                        Constants.saveMailboxRequest,
                        getString(mailboxSettingsFragment.newMailbox ? R.string.new_mailbox_unsaved_title : R.string.mailbox_unsaved_title),
                        getString(mailboxSettingsFragment.newMailbox ? R.string.new_mailbox_unsaved_message : R.string.mailbox_unsaved_message),
                        null,
                        getString(mailboxSettingsFragment.newMailbox ? R.string.button_create : R.string.button_save),
                        getString(R.string.button_discard), false, false);
                return;
            }

            // Determine if the user changed the message list and wants to save
            if (messageListFragment != null &&
                    messageListFragment.isVisible() &&
                    messageListFragment.hasModifications()) {
                DialogActivity.showOptionsDialog(this,
                        null,
                        Constants.saveListChangesRequest,
                        getString(R.string.list_changes_title),
                        getString(R.string.list_changes_message),
                        null,
                        getString(R.string.list_changes_save),
                        getString(R.string.button_discard), false, false);
                return;
            }

            final PageType currentPage = InboxFragmentManager.currentPageType();

            // Tell core that the mailbox was closed
            if (currentPage == PageType.MESSAGE_LIST &&
                    messageListFragment != null &&
                    messageListFragment.getMailbox() != null) {
                Intent inkyCoreServiceIntent = new Intent(this, InkyInterfaceService.class);
                inkyCoreServiceIntent.putExtra("CoreRequestType", ServiceRequest.MAILBOX_STATE_UPDATE);
                inkyCoreServiceIntent.putExtra("MailboxUUID", messageListFragment.getMailbox().uuid);
                inkyCoreServiceIntent.putExtra("Opened", false);
                startService(inkyCoreServiceIntent);
            }

            // Only pages other than home are popped, and never when the stack holds exactly one
            // page.
            if (currentPage != PageType.HOME_PAGE && currentPage != PageType.UNDEFINED &&
                    InboxFragmentManager.stackSize() != 1) {
                // An empty stack pops the current page, clears the main toolbar menu and shows
                // home.
                if (InboxFragmentManager.stackSize() <= 1) {
                    fragmentPages.get(currentPage).popBackStack();
                    getPrimaryToolbar().getMenu().clear();
                    fragmentPages.get(PageType.HOME_PAGE).showFragment(false);
                } else {
                    // The type is popped before syncDualPane, which sees the new top as the
                    // target.
                    InboxFragmentManager.popPageType();
                    syncDualPane(currentPage, InboxFragmentManager.currentPageType());
                    final PageType pageType = InboxFragmentManager.currentPageType();

                    // In single pane mode, returning from folder settings to the message list
                    // restores the list with true.
                    if (currentPage == PageType.FOLDER_SETTINGS &&
                            pageType == PageType.MESSAGE_LIST &&
                            !dualPane) {
                        messageListFragment.restoreList(true);
                    }

                    // Restore the namespace of the list being returned to
                    boolean basisPage = (currentPage == PageType.BASIS_LIST);
                    boolean messagePage = (currentPage == PageType.MESSAGE);
                    boolean contactPage = (currentPage == PageType.CONTACT);
                    if (messagePage) {
                        if (messageFragment != null && messageFragment.fromBasis) {
                            CoreView.setActiveView(CoreView.bundleNamespace);
                        } else {
                            CoreView.setActiveView(CoreView.mailNamespace);
                        }
                    } else if (basisPage) {
                        CoreView.setActiveView(CoreView.mailNamespace);
                    }

                    super.onBackPressed();

                    final InboxFragmentManager backPage = fragmentPages.get(pageType);
                    if (backPage != null) {
                        // A page whose fragment was lost is given a new one from createFragment
                        // before it is shown.
                        if (backPage.isFragmentMissing()) {
                            backPage.setFragment(createFragment(pageType));
                        }
                        backPage.showFragment(false);
                    }
                }
            } else if (messageFragment != null && messageFragment.isVisible()) {
                showMessageDraft(messageFragment.getMessageGuid(), messageFragment.getDraftUuid());
            } else {
                // Otherwise the home screen is brought to the front and this activity is not
                // finished.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        }
    }

    /**
     * Create the main activity
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The bundle, calendar and mail views are created before anything asks for the active
        // view.
        CoreView.forNamespace(CoreView.bundleNamespace);
        CoreView.forNamespace(CoreView.calendarNamespace);
        CoreView.forNamespace(CoreView.mailNamespace);

        // Periodically request a thread update
        final Handler handler = new Handler();
        // The runnable re-posts itself, so a thread update is requested every 1800000 ms, which is
        // 30 minutes, until onDestroy removes it. The first run comes 30 minutes
        // after creation, not immediately.
        refreshRunnable = new ThreadUpdateRunnable(this, handler);
        refreshHandler = handler;
        handler.postDelayed(refreshRunnable, 1800000L);

        instance = this;

        // The UI is built only when the core service runs and a user id is known; otherwise
        // LoadingPage starts and this activity finishes.
        if (InkyCoreService.isRunning() && UserProfile.idPrefix != null && !UserProfile.idPrefix.isEmpty()) {
            // Add filters to the broadcast receiver
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction("com.branezo.inky_secure.SETTINGS_CHANGED");
            broadcastFilter.addAction("com.branezo.inky_secure.CONN_STATUS_RCVD");
            broadcastFilter.addAction(messageSelectedAction);
            broadcastFilter.addAction("com.branezo.inky_secure.SHOW_ALERT");
            broadcastFilter.addAction("com.branezo.inky_secure.SHOW_SECURITY_QUEST");
            broadcastFilter.addAction("com.branezo.inky_secure.SEND_LOGS_RESULT");
            broadcastFilter.addAction("com.branezo.inky_secure.REPLY_FORWARD_RCVD");
            broadcastFilter.addAction("com.branezo.inky_secure.DRAFT_SENDING_RCVD");
            broadcastFilter.addAction("com.branezo.inky_secure.DRAFT_DELIVERY_RCVD");
            broadcastFilter.addAction("com.branezo.inky_secure.UNSEND_STATUS_RCVD");
            broadcastFilter.addAction("com.branezo.inky_secure.NEW_MAIL_UPDATED");
            broadcastFilter.addAction(Constants.dismissMailboxSettingsAction);
            broadcastFilter.addAction(Constants.listChangesSavedAction);
            broadcastFilter.addAction(Constants.showMapAction);
            broadcastFilter.addAction(Constants.createNewMailboxAction);
            broadcastFilter.addAction(Constants.settingsReloadAction);
            broadcastFilter.addAction(Constants.newMailboxAction);
            broadcastFilter.addAction(Constants.tokenEditorAction);
            // The receiver is registered with LocalBroadcastManager and is removed in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, broadcastFilter);

            setContentView(R.layout.activity_inbox);

            // Hide the contextual action bar views where needed
            View view = findViewById(R.id.action_mode_select_all);
            // On API levels that supportsIceCreamSandwich accepts, these contextual bar views are
            // hidden, but their click listeners are attached in every case.
            if (view != null && AppHelper.supportsIceCreamSandwich())
                view.setVisibility(View.GONE);
            if (view != null) view.setOnClickListener(new SelectAllToggleClickListener(this));
            View closeButton = findViewById(R.id.action_mode_close);
            if (closeButton != null && AppHelper.supportsIceCreamSandwich())
                closeButton.setVisibility(View.GONE);
            if (closeButton != null) closeButton.setOnClickListener(new EditModeCloseClickListener(this));
            View barContainer = findViewById(R.id.action_mode_apply);
            if (barContainer != null && AppHelper.supportsIceCreamSandwich())
                barContainer.setVisibility(View.GONE);
            if (barContainer != null) barContainer.setOnClickListener(new SelectionActionClickListener(this));

            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.inbox_coordinator);

            titleView = (TextView) findViewById(R.id.slide_notice_text);
            detailView = findViewById(R.id.slide_notice);
            // The notice slides up over 500.
            slider = new AutoSlideView(detailView, SlideDirection.UP, 500);
            findViewById(R.id.slide_notice_unsend).setOnClickListener(new NoticeUnsendClickListener(this));
            overlayView = findViewById(R.id.inbox_overlay);
            // Every overlay button hides the overlay first. Refresh then asks core for threads,
            // and settings opens the settings page.
            overlayView.findViewById(R.id.overlay_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlayView.setVisibility(View.GONE);
                    requestThreadUpdate();
                }
            });
            overlayView.findViewById(R.id.overlay_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlayView.setVisibility(View.GONE);
                    showSettings();
                }
            });
            overlayView.findViewById(R.id.overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlayView.setVisibility(View.GONE);
                }
            });
            overlayView.setVisibility(View.GONE);
            // Laid out but unseen, so the slider can measure the notice before it hides it
            detailView.setVisibility(View.INVISIBLE);

            // Setup the compose button
            composeButton = (ImageView) findViewById(R.id.compose_button);
            // A click starts a draft and a long click opens the draft list, according to the
            // listener classes.
            composeButton.setOnClickListener(new ComposeClickListener(this));
            composeButton.setOnLongClickListener(new DraftListLongClickListener(this));

            // Setup the action bars
            primaryToolbar = (Toolbar) findViewById(R.id.inbox_toolbar);
            secondaryToolbar = (Toolbar) findViewById(R.id.inbox_detail_toolbar);
            primaryToolbar.setNavigationOnClickListener(new NavigationBackClickListener(this));
            primaryToolbar.setTitleTextColor(getResources().getColor(R.color.White));

            if (!InboxPage.initialized) {
                // This is first creation
                final PageType[] pageTypes = PageType.values();
                // Every PageType goes through createFragment so each static fragment field is set
                // before the page entries below read it.
                for (PageType pageType : pageTypes) {
                    createFragment(pageType);
                }

                // Add the pages to the mapping
                InboxFragmentManager fragmentPage = new InboxFragmentManager();
                // Each page gets its fragment, tag, type and LIST or DETAIL view mode, and some a
                // title. The map, settings, contact list and contact pages start with visible set
                // to false.
                fragmentPage.setFragment(homeFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_home_page));
                fragmentPage.setFragmentName(appsFragmentTag);
                fragmentPage.setPageType(PageType.HOME_PAGE);
                fragmentPage.setViewMode(ViewMode.LIST);
                fragmentPages.put(PageType.HOME_PAGE, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(calendarListFragment);
                fragmentPage.setFragmentName(calendarListFragmentTag);
                fragmentPage.setPageType(PageType.CALENDAR_LIST);
                fragmentPage.setViewMode(ViewMode.LIST);
                fragmentPages.put(PageType.CALENDAR_LIST, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(calendarFragment);
                fragmentPage.setFragmentName(calendarFragmentTag);
                fragmentPage.setPageType(PageType.CALENDAR);
                fragmentPage.setViewMode(ViewMode.DETAIL);
                fragmentPages.put(PageType.CALENDAR, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(messageListFragment);
                fragmentPage.setFragmentName(msgListFragmentTag);
                fragmentPage.setPageType(PageType.MESSAGE_LIST);
                fragmentPage.setViewMode(ViewMode.LIST);
                fragmentPages.put(PageType.MESSAGE_LIST, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(draftListFragment);
                fragmentPage.setFragmentName(draftListFragmentTag);
                fragmentPage.setActionBarTitle(getString(R.string.drafts));
                fragmentPage.setPageType(PageType.DRAFT_LIST);
                fragmentPage.setViewMode(ViewMode.LIST);
                fragmentPages.put(PageType.DRAFT_LIST, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(outboxListFragment);
                fragmentPage.setFragmentName(outboxListFragmentTag);
                fragmentPage.setActionBarTitle(getString(R.string.outbox));
                fragmentPage.setPageType(PageType.OUTBOX_LIST);
                fragmentPage.setViewMode(ViewMode.LIST);
                fragmentPages.put(PageType.OUTBOX_LIST, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(acctFolderListFragment);
                fragmentPage.setFragmentName(acctFolderListFragmentTag);
                fragmentPage.setPageType(PageType.ACCT_FOLDER_LIST);
                fragmentPage.setViewMode(ViewMode.LIST);
                fragmentPages.put(PageType.ACCT_FOLDER_LIST, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(basisListFragment);
                fragmentPage.setFragmentName(basisListFragmentTag);
                fragmentPage.setPageType(PageType.BASIS_LIST);
                fragmentPage.setViewMode(ViewMode.LIST);
                fragmentPages.put(PageType.BASIS_LIST, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(messageFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_message));
                fragmentPage.setFragmentName(msgFragmentTag);
                fragmentPage.setPageType(PageType.MESSAGE);
                fragmentPage.setViewMode(ViewMode.DETAIL);
                fragmentPages.put(PageType.MESSAGE, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(mapFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_map));
                fragmentPage.setFragmentName(mapsFragmentTag);
                fragmentPage.setPageType(PageType.MAP);
                fragmentPage.setViewMode(ViewMode.DETAIL);
                fragmentPage.visible = false;
                fragmentPages.put(PageType.MAP, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(settingsFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_settings));
                fragmentPage.setFragmentName(settingsFragmentTag);
                fragmentPage.setPageType(PageType.SETTINGS);
                fragmentPage.setViewMode(ViewMode.LIST);
                fragmentPage.visible = false;
                fragmentPages.put(PageType.SETTINGS, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(generalSettingsFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_general_settings));
                fragmentPage.setFragmentName(generalSettingsFragmentTag);
                fragmentPage.setPageType(PageType.GENERAL_SETTINGS);
                fragmentPage.setViewMode(ViewMode.DETAIL);
                fragmentPage.visible = false;
                fragmentPages.put(PageType.GENERAL_SETTINGS, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(mailboxSettingsFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_mailbox_settings));
                fragmentPage.setFragmentName(mailboxSettingsFragmentTag);
                fragmentPage.setPageType(PageType.MAILBOX_SETTINGS);
                fragmentPage.setViewMode(ViewMode.DETAIL);
                fragmentPage.visible = false;
                fragmentPages.put(PageType.MAILBOX_SETTINGS, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(folderSettingsFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_folder_settings));
                fragmentPage.setFragmentName(folderSettingsFragmentTag);
                fragmentPage.setPageType(PageType.FOLDER_SETTINGS);
                fragmentPage.setViewMode(ViewMode.DETAIL);
                fragmentPage.visible = false;
                fragmentPages.put(PageType.FOLDER_SETTINGS, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(accountSettingsFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_account));
                fragmentPage.setFragmentName(accountSettingsFragmentTag);
                fragmentPage.setPageType(PageType.ACCOUNT_SETTINGS);
                fragmentPage.setViewMode(ViewMode.DETAIL);
                fragmentPage.visible = false;
                fragmentPages.put(PageType.ACCOUNT_SETTINGS, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(contactListFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_contacts));
                fragmentPage.setFragmentName(contactsListFragmentTag);
                fragmentPage.setPageType(PageType.CONTACT_LIST);
                fragmentPage.setViewMode(ViewMode.LIST);
                fragmentPage.visible = false;
                fragmentPages.put(PageType.CONTACT_LIST, fragmentPage);

                fragmentPage = new InboxFragmentManager();
                fragmentPage.setFragment(contactFragment);
                fragmentPage.setActionBarTitle(getString(R.string.title_contact));
                fragmentPage.setFragmentName(contactFragmentTag);
                fragmentPage.setPageType(PageType.CONTACT);
                fragmentPage.setViewMode(ViewMode.DETAIL);
                fragmentPage.visible = false;
                fragmentPages.put(PageType.CONTACT, fragmentPage);
            } else {
                // Restore the fragments
                homeFragment = (NavDrawerFragment) restoreFragment(appsFragmentTag, PageType.HOME_PAGE);
                calendarListFragment = (CalendarListFragment) restoreFragment(calendarListFragmentTag, PageType.CALENDAR_LIST);
                calendarFragment = (CalendarFragment) restoreFragment(calendarFragmentTag, PageType.CALENDAR);
                messageListFragment = (MessageListFragment) restoreFragment(msgListFragmentTag, PageType.MESSAGE_LIST);
                draftListFragment = (MessageListFragment) restoreFragment(draftListFragmentTag, PageType.DRAFT_LIST);
                outboxListFragment = (MessageListFragment) restoreFragment(outboxListFragmentTag, PageType.OUTBOX_LIST);
                basisListFragment = (MessageListFragment) restoreFragment(basisListFragmentTag, PageType.BASIS_LIST);
                messageFragment = (MessageFragment) restoreFragment(msgFragmentTag, PageType.MESSAGE);
                acctFolderListFragment = (AccountFolderListFragment) restoreFragment(acctFolderListFragmentTag, PageType.ACCT_FOLDER_LIST);
                settingsFragment = (SettingsFragment) restoreFragment(settingsFragmentTag, PageType.SETTINGS);
                generalSettingsFragment = (GeneralSettingsFragment) restoreFragment(generalSettingsFragmentTag, PageType.GENERAL_SETTINGS);
                mailboxSettingsFragment = (MailboxSettingsFragment) restoreFragment(mailboxSettingsFragmentTag, PageType.MAILBOX_SETTINGS);
                folderSettingsFragment = (FolderSettingsFragment) restoreFragment(folderSettingsFragmentTag, PageType.FOLDER_SETTINGS);
                accountSettingsFragment = (AccountSettingsFragment) restoreFragment(accountSettingsFragmentTag, PageType.ACCOUNT_SETTINGS);
                contactListFragment = (ContactListFragment) restoreFragment(contactsListFragmentTag, PageType.CONTACT_LIST);
                contactFragment = (ContactFragment) restoreFragment(contactFragmentTag, PageType.CONTACT);
                mapFragment = (MapCardFragment) restoreFragment(mapsFragmentTag, PageType.MAP);
            }
            // Configure the fragments
            mailboxSettingsFragment.setSaveListener(messageListener);
            mailboxSettingsFragment.setRemoveListener(mailboxListener);
            folderSettingsFragment.setListener(folderListener);

            // Each page is pointed at this activity, because the one it held before may have been
            // destroyed.
            for (InboxFragmentManager pageManager : fragmentPages.values())
                pageManager.setActivity(this);
            if (settingsFragment != null)
                settingsFragment.setListener(this);

            // Determine if we're tablet size
            wasDualPane = dualPane;
            // The pane mode is read from the inflated layout each time, so it follows
            // configuration changes.
            dualPane = findViewById(R.id.inbox_left_container) != null;

            // Check if this the first time the activity was created
            if (!InboxPage.initialized) {
                // The first creation with a saved bundle marks the state as restored, so onResume
                // scrolls the lists to their selections. Without a bundle, the default mail view
                // query is sent and home is shown when the settings are loaded.
                if (bundle != null && bundle.size() != 0) {
                    restoredState = true;
                } else {
                    // Setup the view controller for the default mailbox
                    CoreView.setActiveView(CoreView.mailNamespace);
                    CoreView.getActiveView().sendViewRequest(true, true, false);

                    if (UserProfile.settingsLoaded) showHomePage();
                }
            }

            InboxPage.initialized = true;

            // The dirty flag is cleared before the add-email page starts, so the page opens once.
            if (UserProfile.dirty) {
                UserProfile.dirty = false;

                // Spawn the email selection page
                startActivity(new Intent(this, AddEmailSelectionPage.class));
            }

            // A notification that started this activity carries its GUIDs in the start intent
            if (bundle == null) handleNotificationIntent(getIntent());
            // Runs after the pages exist, so a stored share intent can open a draft.
            handlePendingIntent();
        } else {
            // Load the loading page
            startActivity(new Intent(this, LoadingPage.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Also removes the repeating refresh, so it does not run after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (refreshHandler != null) refreshHandler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A reused activity gets the notification actions and the stored intent here, not in
        // onCreate.
        handleNotificationIntent(intent);
        handlePendingIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Makes restoreHomeState wait until the next resume.
        resumed = false;
    }

    /**
     * Always show the icon
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Rebuilds the options menu once creation has finished.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the pending map location once both location permissions were granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions,
            @android.support.annotation.NonNull int[] grantResults) {
        // Both requested permissions must be granted. The pending values go out as the
        // showMapAction broadcast, which the receiver routes to showMapLocation.
        if (requestCode == Constants.locationPermissionRequest
                && grantResults.length == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Constants.showMapAction);
            intent.putExtra("GUID", pendingX);
            intent.putExtra("StreetInfoIndex", pendingY);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Read before the pages are restored.
            basisListShowing = savedInstanceState.getBoolean("BasisListShowing");
        }

        // Restore the pages
        for (InboxFragmentManager pageManager : fragmentPages.values())
            pageManager.restoreInstanceState(savedInstanceState);

        // Display the last visible fragment
        CoreView.restoreState(savedInstanceState);
        // Views and stacks are restored before the current page is looked up and shown.
        InboxFragmentManager.restoreStacks(savedInstanceState);
        PageType currentPage = InboxFragmentManager.currentPageType();
        if (currentPage != PageType.UNDEFINED) {
            InboxFragmentManager pageManager = fragmentPages.get(currentPage);
            if (pageManager != null) {
                // Check if this fragment needs to be recreated
                if (pageManager.isFragmentMissing()) {
                    pageManager.setFragment(createFragment(currentPage));
                }

                pageManager.showFragment(false);
            }
        }
    }

    /**
     * When the activity becomes visible, the inbox is refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // Is the old inky application installed
        Intent oldInkyIntent = getPackageManager().getLaunchIntentForPackage("com.branezo.inky");
        if (oldInkyIntent != null) {
            List<ResolveInfo> possibleLaunchers =
                    getPackageManager().queryIntentActivities(oldInkyIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (possibleLaunchers != null && possibleLaunchers.size() > 0) {
                final SharedPreferences prefs = getSharedPreferences(Constants.preferencesName, 0);
                long lastShownTime = prefs.getLong("LastOldInkyDetectedTime", 0L);
                long currentTime = Calendar.getInstance().getTimeInMillis();
                int counter = prefs.getInt("OldInkyDetectedCounter", 0);

                // Show the warning at most 5 times and not within 60s
                if (currentTime > lastShownTime + 60000L && canShowOldInkyWarning(true) && counter < 5) {
                    AppHelper.showDialogRes(this, R.string.old_app_installed_title, R.string.old_app_installed_message);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("LastOldInkyDetectedTime", currentTime);
                    editor.putInt("OldInkyDetectedCounter", ++counter);
                    editor.apply();
                }
            }
        }

        // Refresh the current page
        final InboxFragmentManager fragmentManager = fragmentPages.get(InboxFragmentManager.currentPageType());
        // The current page is shown again, because paused pages may be out of date.
        if (fragmentManager != null) fragmentManager.reshowFragment();

        // Runs once after restoring a saved state, then the flag is cleared.
        if (restoredState) {
            // Let the mailbox and basis lists verify their scroll positions
            restoredState = false;
            if (basisListFragment != null)
                basisListFragment.scrollToSelection(true);
            if (messageListFragment != null)
                messageListFragment.scrollToSelection(true);
        }

        Dispatcher.clearNotifications();

        // Applies a settings change that arrived while paused.
        if (Dispatcher.settingsLoaded)
            restoreHomeState();
    }

    /**
     * Save the list of open fragments
     *
     * @param outState saved state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state holds the basis flag, each page's state, the views and the page stacks;
        // onRestoreInstanceState reads them back.
        outState.putBoolean("BasisListShowing", basisListShowing);
        for (InboxFragmentManager pageManager : fragmentPages.values())
            pageManager.saveInstanceState(outState);
        CoreView.saveState(outState);
        InboxFragmentManager.saveStacks(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counts this start and requests a thread update.
        incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Balances the count from onStart.
        decrementOverlayDepth();
    }
}
