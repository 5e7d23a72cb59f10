/*
 * Shows a loading screen while a background core service starts, logs the user in and loads
 * settings, then opens InboxPage or returns to StartupInfoActivity. Core events arrive as local
 * broadcasts, handled by a receiver that is registered in onResume and removed in onPause. The
 * core startup result supplies the user name and arms a 45 second login timeout, and an accepted
 * login result can arm a 45 second settings timeout. The inbox opens only once settings are loaded
 * and a local login has passed, while either timeout offers a dialog whose cancel choice logs out
 * and restarts. A "Logout" launch action takes a separate path that waits for the logout result
 * and clears cached state.
 */
package com.branezo.inky_secure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branezo.inky_secure.contact.ContactPool;
import com.branezo.inky_secure.core.CopyState;
import com.branezo.inky_secure.core.Dispatcher;
import com.branezo.inky_secure.core.InkyCoreService;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;
import com.branezo.inky_secure.msg.MessagePool;
import com.flurry.android.FlurryAgent;
import com.reporting.analytics.UserReporter;

import java.util.GregorianCalendar;

public class LoadingPage extends android.support.v7.app.AppCompatActivity {
    //region Constants...
    private static int startupRequestCode = 1;
    //endregion

    //region Action constants...
    public final String actionStartup = "com.branezo.inky_secure.loading.STARTUP";
    public final String actionReadMsg = "com.branezo.inky_secure.loading.READ_MSG";
    public final String actionComposeNew = "com.branezo.inky_secure.loading.COMPOSE_NEW";
    public final String actionComposeReply = "com.branezo.inky_secure.loading.COMPOSE_REPLY";
    //endregion

    //region Members...
    private TextView statusText;
    /**
     * Set from the core startup result, and sent with the logout request if the user cancels after
     * a timeout (as "" when it was never set).
     */
    private String userName;
    /**
     * Becomes true only after a local login result passes the strict check; goToInboxIfReady needs
     * it.
     */
    private boolean loginPending;
    /**
     * Text shown before a copy began, so showStatus can put it back once the copy state is no
     * longer COPYING.
     */
    private String savedStatusText = "";
    /**
     * Created lazily on the main looper by whichever code first posts the login timeout; null
     * until then, hence the null checks before every removeCallbacks.
     */
    private Handler loginTimeoutHandler;
    private Runnable loginTimeoutTask;
    private Handler settingsTimeoutHandler;
    private Runnable settingsTimeoutTask;
    Handler logoutTimeoutHandler;
    /**
     * Fallback for when no LOGOUT_RESULT arrives within 30 seconds of a logout launch: it opens
     * the startup info page and then ends the process.
     */
    Runnable logoutTimeoutTask = new Runnable() {
        @Override
        public void run() {
            startActivityAndFinish(StartupInfoActivity.class);
            System.exit(0);
        }
    };
    /**
     * Set when a timeout fires but canShowOldInkyWarning(true) returns false; onResume then shows
     * the dialog, and showTimeoutDialog clears the flag.
     */
    boolean loginTimedOut;
    /**
     * Last CORE_STARTUP_RESULT broadcast; kept so handleVersionCheck and onActivityResult can read
     * it later.
     */
    Intent startupIntent;
    //endregion

    //region Services...
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (action != null) {
                if ("com.branezo.inky_secure.SETTINGS_CHANGED".equals(action)) {
                    proceedIfReady();
                } else if ("com.branezo.inky_secure.LOGIN_RESULT".equals(action)) {
                    handleLoginResult(data);
                } else if ("com.branezo.inky_secure.CORE_STARTUP_RESULT".equals(action)) {
                    // Stored before the call, because handleVersionCheck reads this field rather
                    // than taking the intent as an argument.
                    startupIntent = data;
                    handleVersionCheck();
                } else if ("com.branezo.inky_secure.INSTALL_TASKS".equals(action)) {
                    showStatus(data);
                } else if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                    // The message extra is HTML, so it is rendered to plain text before it is
                    // shown in the alert.
                    AppHelper.showAlert(LoadingPage.this, data.getStringExtra("Style"), data.getStringExtra("Title"), Html.fromHtml(data.getStringExtra("Message")).toString());
                } else if ("com.branezo.inky_secure.LOGOUT_RESULT".equals(action)) {
                    handleLogoutResult();
                }
            }
        }
    };

    /**
     * The login timeout is cancelled first for every result. Once mailboxes are loaded, the result
     * is otherwise ignored. A remote result only needs isResultOk and just arms the settings
     * timeout; a local one must pass isResultStrict and then sets loginPending and tries the
     * inbox.
     */
    final void handleLoginResult(Intent data) {
        // Starts true, so every path that does not clear it (a failed check of either kind) falls
        // through to the startup info page.
        boolean troubleshoot = true;

        if (loginTimeoutHandler != null)
            loginTimeoutHandler.removeCallbacks(loginTimeoutTask);

        if (UserProfile.mailboxesLoaded)
            Dispatcher.getLoginNeeded();
        else {
            // A remote success never sets loginPending, so on its own it cannot move this page to
            // the inbox.
            if (data.getBooleanExtra("Remote", false)) {
                if (AppHelper.isResultOk(data, this)) {
                    statusText.setText(R.string.status_loading_data);
                    startSettingsTimeout();
                    troubleshoot = false;
                }
            } else {
                if (AppHelper.isResultStrict(data, this)) {
                    // The settings timeout is armed only if settings are still missing; otherwise
                    // goToInboxIfReady below can navigate at once.
                    if (!UserProfile.settingsLoaded) {
                        statusText.setText(R.string.status_loading_data);
                        startSettingsTimeout();
                    }
                    loginPending = true;
                    goToInboxIfReady();
                    troubleshoot = false;
                }
            }

            // On failure the pending settings timeout is cancelled so it cannot raise a dialog
            // after this page has finished.
            if (troubleshoot) {
                if (settingsTimeoutHandler != null)
                    settingsTimeoutHandler.removeCallbacks(settingsTimeoutTask);
                AppHelper.hideProgressSpinner(LoadingPage.this);
                startActivity(new Intent(LoadingPage.this, StartupInfoActivity.class));
                finish();
            }
        }
    }

    /**
     * Records the first-install time once, passes the startup result on to handleUserName, and
     * then stores the current versionCode.
     */
    final void handleVersionCheck() {
        SharedPreferences preferences = getSharedPreferences(Constants.preferencesName, MODE_PRIVATE);
        preferences.getInt(Constants.installedVersionKey, 0);

        // If this is the first run store the current time in preferences (used to determine time the app was first installed)
        if (!preferences.contains(TipManager.prefKeyPrefix + "FirstInstallTime")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(TipManager.prefKeyPrefix + "FirstInstallTime", GregorianCalendar.getInstance().getTimeInMillis());
            editor.apply();
        }

        // Let the app proceed if a valid username is passed back
        handleUserName(startupIntent);

        // Store build number
        int newVersion = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            newVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("LoadingPage:handleVersionCheck", "The universe is toast");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Constants.installedVersionKey, newVersion);
        editor.apply();
    }

    /**
     * Called for SETTINGS_CHANGED and from onResume whenever settings are already loaded.
     */
    final void proceedIfReady() {
        goToInboxIfReady();
    }

    /**
     * The cleanup runs on a new thread because it spins until the core service reports that it has
     * stopped, which would otherwise block the UI thread. initViews is then posted back to the
     * main looper, since it calls setContentView and starts the service again for a fresh login.
     */
    final void handleLogoutResult() {
        final Handler handler = new Handler(getMainLooper());
        Runnable disconnectTask = new Runnable() {
            @Override
            public void run() {
                // Clear cached data and wait for the core to stop
                MessagePool.reset();
                ContactPool.reset();
                UserProfile.reset();
                InboxPage.resetState();
                // There is no limit on this loop; if it lasts past 30 seconds, the logout timeout
                // task ends the process.
                while (InkyCoreService.isRunning())
                    Thread.yield();

                if (logoutTimeoutHandler != null)
                    logoutTimeoutHandler.removeCallbacks(logoutTimeoutTask);
                // Cleared after the reset so that handleLoginResult stops ignoring login results
                // for the next session.
                UserProfile.mailboxesLoaded = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initViews();
                    }
                });
            }
        };
        new Thread(disconnectTask).start();
    }

    private void startActivityAndFinish(Class newIntent) {
        // Open the given activity and close this one
        startActivity(new Intent(this, newIntent));
        finish();
    }

    /**
     * Example: settings load first and onResume calls this while loginPending is false, so nothing
     * happens; a later local login result sets loginPending and calls it again, and the inbox
     * opens. Both timeouts are cancelled before leaving.
     */
    private void goToInboxIfReady() {
        // Don't go to inbox until settings are loaded and a login attempt is made
        // If inbox is already completely loaded, login results can be ignored.
        if (UserProfile.settingsLoaded && loginPending && !UserProfile.mailboxesLoaded) {
            if (loginTimeoutHandler != null)
                loginTimeoutHandler.removeCallbacks(loginTimeoutTask);

            if (settingsTimeoutHandler != null)
                settingsTimeoutHandler.removeCallbacks(settingsTimeoutTask);

            startActivityAndFinish(InboxPage.class);
        }
    }

    /**
     * Driven by INSTALL_TASKS. COPYING saves the current text and shows the copying message; any
     * other non-null state restores the saved text, and a missing Status extra is ignored.
     */
    private void showStatus(Intent data) {
        CopyState status = (CopyState) data.getSerializableExtra("Status");
        if (status != null) {
            if (status == CopyState.COPYING) {
                savedStatusText = statusText.getText().toString();
                statusText.setText(getText(R.string.status_loading_copying));
            } else
                statusText.setText(savedStatusText);
        }
    }

    /**
     * setCoreStartPending is called on every path. A missing or empty name goes back to the
     * startup info page and cancels both timeouts; otherwise the status reads "<preface> <name>"
     * and the login timeout is armed.
     */
    private void handleUserName(Intent data) {

        Dispatcher.setCoreStartPending();

        // Get user name from startup request intent
        userName = data.getStringExtra("UserName");
        if (userName == null || userName.length() == 0) {
            startActivityAndFinish(StartupInfoActivity.class);
            if (loginTimeoutHandler != null)
                loginTimeoutHandler.removeCallbacks(loginTimeoutTask);
            if (settingsTimeoutHandler != null)
                settingsTimeoutHandler.removeCallbacks(settingsTimeoutTask);
        } else {
            // Update the loading text to show who is logging in
            String loadingText = getString(R.string.status_loading_preface) + " " + userName;
            statusText.setText(loadingText);

            if (loginTimeoutHandler == null)
                loginTimeoutHandler = new Handler(getMainLooper());
            // The core gets 45 seconds to send a login result; handleLoginResult and
            // goToInboxIfReady remove this callback.
            loginTimeoutHandler.postDelayed(loginTimeoutTask, 45000L);
        }
    }

    /**
     * The flag is cleared first so that onResume does not show the dialog again. The user's choice
     * comes back to onActivityResult under DIALOG_REQUEST.
     */
    final void showTimeoutDialog() {
        loginTimedOut = false;
        DialogActivity.showOptionsDialog(LoadingPage.this, null,
                Constants.DIALOG_REQUEST, getString(R.string.complete_login_fail_title), getString(R.string.complete_login_fail_message),
                null, getString(R.string.valid_ok), getString(R.string.valid_canel), false, false);
    }

    /**
     * Armed after a login is accepted while settings are still loading, using the same 45 seconds
     * and the same dialog behaviour as the login timeout.
     */
    private void startSettingsTimeout() {
        if (settingsTimeoutHandler == null)
            settingsTimeoutHandler = new Handler(getMainLooper());
        settingsTimeoutHandler.postDelayed(settingsTimeoutTask, 45000L);
    }

    /**
     * Used by onCreate and after logout cleanup; it starts the core service, whose
     * CORE_STARTUP_RESULT drives the rest of the flow.
     */
    final void initViews() {
        // Show loading page
        setContentView(R.layout.page_loading);

        // Get view pointers
        statusText = (TextView) findViewById(R.id.loading_text);
        ProgressBar loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

        loadingSpinner.setVisibility(View.VISIBLE);
        AppHelper.startInkyService(this);
    }
    //endregion

    //region Result handling...
    @Override
    protected void onNewIntent(Intent intent) {
        // Only calls super, so an intent delivered to a running instance is not examined; the
        // action handling in onCreate sees only the launching intent.
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super.onActivityResult is skipped for this request code.
        if (requestCode == startupRequestCode)
            handleUserName(startupIntent);
        else {
            if (requestCode == Constants.DIALOG_REQUEST) {
                // "Negative" is the cancel choice. It sends a LOGOUT request to the interface
                // service, hides the spinner, and after 2 seconds opens the startup info page and
                // exits.
                if (resultCode == RESULT_OK && "Negative".equals(data.getStringExtra("Selection"))) {
                    // Stop core, then restart from the startup page and exit
                    Intent stop = new Intent(LoadingPage.this, InkyInterfaceService.class);
                    stop.putExtra("CoreRequestType", ServiceRequest.LOGOUT);
                    stop.putExtra("Username", userName == null ? "" : userName);
                    startService(stop);

                    AppHelper.hideProgressSpinner(LoadingPage.this);

                    Handler restartHandler = new Handler(getMainLooper());
                    // The 2000 ms delay gives the service time to receive the logout request
                    // before System.exit ends the process.
                    restartHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityAndFinish(StartupInfoActivity.class);
                            System.exit(0);
                        }
                    }, 2000);
                }

                // The login timeout is re-armed for every dialog result, so choosing OK waits
                // another 45 seconds and can prompt again.
                if (loginTimeoutHandler == null)
                    loginTimeoutHandler = new Handler(getMainLooper());
                loginTimeoutHandler.postDelayed(loginTimeoutTask, 45000L);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    //endregion

    //region Android lifecycle...
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both timeout tasks are built before any branch, because every path below may cancel or
        // post them.
        super.onCreate(savedInstanceState);
        loginPending = false;

        // Init handler and task
        loginTimeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.e("LoginTimeout", "Loading Page Timed out waiting for core to login");

                if (InboxPage.canShowOldInkyWarning(true))
                    showTimeoutDialog();
                else
                    loginTimedOut = true;
            }
        };

        // Same behaviour as the login timeout; only the log message differs.
        settingsTimeoutTask = new Runnable() {
            @Override
            public void run() {
                Log.e("SettingsTimeout", "Loading Page Timed out waiting for good settings");

                if (InboxPage.canShowOldInkyWarning(true))
                    showTimeoutDialog();
                else
                    loginTimedOut = true;
            }
        };

        // Show loading page
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // The logout path arms the 30 second fallback, resets the analytics user ids to
            // "LOGGED_OUT" and shows a logging-out message. It then returns before initViews, so
            // no core start happens here and the rest waits for LOGOUT_RESULT.
            if ("Logout".equals(action)) {
                // Set timeout in case something goes wrong during logout
                if (logoutTimeoutHandler == null)
                    logoutTimeoutHandler = new Handler(getMainLooper());
                logoutTimeoutHandler.postDelayed(logoutTimeoutTask, 30 * 1000);

                // Reset user identifier to default for analytics
                UserProfile.idPrefix = null;
                // onResume must not replay the last login reply, which would set it again
                Dispatcher.getLoginNeeded();
                FlurryAgent.setUserId("LOGGED_OUT");
                UserReporter.setUserId("LOGGED_OUT");
                UserReporter.setUserName("LOGGED_OUT");
                UserReporter.setUserEmail("LOGGED_OUT");

                // Show loading page
                setContentView(R.layout.page_loading);

                // Get view pointers
                statusText = (TextView) findViewById(R.id.loading_text);
                statusText.setText(getString(R.string.logging_out, intent.getStringExtra("Username")));
                ProgressBar loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

                loadingSpinner.setVisibility(View.VISIBLE);
                return;
            } else if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action))
                UserProfile.settingsIntent = intent;
        }

        // Send, send-to and view intents were stored in UserProfile.settingsIntent above. When the
        // core is ready and a user is known, login and settings loading are skipped and the inbox
        // opens immediately.
        if (InkyCoreService.isCoreReady() && UserProfile.idPrefix != null) {
            // Skip the login & settings load process if the core is ready and a user is known
            if (loginTimeoutHandler != null)
                loginTimeoutHandler.removeCallbacks(loginTimeoutTask);
            if (settingsTimeoutHandler != null)
                settingsTimeoutHandler.removeCallbacks(settingsTimeoutTask);
            startActivityAndFinish(InboxPage.class);
            Dispatcher.getLoginNeeded();
            Dispatcher.setCoreStartPending();
        } else {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending login and settings timeouts are removed so they cannot run against a destroyed
        // activity.
        if (loginTimeoutHandler != null)
            loginTimeoutHandler.removeCallbacks(loginTimeoutTask);
        if (settingsTimeoutHandler != null)
            settingsTimeoutHandler.removeCallbacks(settingsTimeoutTask);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Broadcasts sent while the page is paused are not received, which is why onResume calls
        // Dispatcher again.
        super.onPause();
        // unregister a receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        // The receiver is registered before the Dispatcher calls below, so any broadcast those
        // calls produce is caught. If attemptLoginIfNeeded returns false, rebroadcastCoreStartup
        // is called instead, and a timeout deferred while paused is shown last.
        super.onResume();

        // register a receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.branezo.inky_secure.SETTINGS_CHANGED");
        filter.addAction("com.branezo.inky_secure.LOGIN_RESULT");
        filter.addAction("com.branezo.inky_secure.CORE_STARTUP_RESULT");
        filter.addAction("com.branezo.inky_secure.INSTALL_TASKS");
        filter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        filter.addAction("com.branezo.inky_secure.LOGOUT_RESULT");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // If caught up waiting for settings to load, then check now if settings are loaded
        if (UserProfile.settingsLoaded)
            proceedIfReady();

        // Send login or get login result intent as needed
        if (!Dispatcher.attemptLoginIfNeeded())
            Dispatcher.rebroadcastCoreStartup();
        Dispatcher.getLoginNeeded();

        if (loginTimedOut)
            showTimeoutDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the InboxPage depth count goes back down when
        // this page stops.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
    //endregion
}
