/*
 * Collects a user name and password, starts the login service, and opens InboxPage once a login
 * result passes the strict check and settings are loaded. Core broadcasts reach a receiver
 * registered in onResume and removed in onPause; a passing LOGIN_RESULT sets loginSucceeded, and
 * SETTINGS_CHANGED or onResume then retry the inbox check. Each attempt arms a 30 second timeout
 * that offers a dialog, whose cancel choice logs out and ends the process. If a user is already
 * known in onCreate, the form is never built and the inbox opens at once. The activity result
 * stays RESULT_CANCELED unless openInbox sets RESULT_OK.
 */
package com.branezo.inky_secure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branezo.inky_secure.apps.ForgotPasswordPage;
import com.branezo.inky_secure.core.Dispatcher;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;

public class LoginPage extends android.support.v7.app.AppCompatActivity {
    //region Members...
    EditText userNameInput;
    EditText passwordInput;
    LinearLayout loginContainer;
    Button loginButton;
    ImageView accentIcon;
    /**
     * Created on the first attemptLogin; it is null before that, so every use other than in
     * onActivityResult checks for null.
     */
    Handler timeoutHandler;
    /**
     * Set only by a local LOGIN_RESULT that passes isResultStrict; a remote success never sets it.
     */
    boolean loginSucceeded;
    /**
     * True when the timeout fired but the dialog could not be shown; onResume shows it later and
     * showTimeoutDialog clears it.
     */
    boolean timedOut;
    //endregion

    //region Core services...
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (action != null) {
                if ("com.branezo.inky_secure.SETTINGS_CHANGED".equals(action))
                    goToInboxIfLoggedIn();
                else if ("com.branezo.inky_secure.LOGIN_RESULT".equals(action)) {
                    // The pending timeout is cancelled for any login result, whether it passed or
                    // failed.
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacks(timeoutTask);
                        timedOut = false;
                    }
                    // Remote results only have their failure handled (the spinner is hidden); a
                    // remote success leaves the page waiting.
                    if (data.getBooleanExtra("Remote", false)) {
                        if (!AppHelper.isResultOk(data, LoginPage.this))
                            AppHelper.hideProgressSpinner(LoginPage.this);
                    } else if (!AppHelper.isResultStrict(data, LoginPage.this))
                        AppHelper.hideProgressSpinner(LoginPage.this);
                    else {
                        loginSucceeded = true;
                        goToInboxIfLoggedIn();
                    }
                } else if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                    AppHelper.showAlert(LoginPage.this, data.getStringExtra("Style"), data.getStringExtra("Title"), Html.fromHtml(data.getStringExtra("Message")).toString());
                }
            }
        }
    };
    /**
     * Runs 30 seconds after an attempt unless a login result or openInbox removes it first.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.e("LoginTimeout", "Timed out waiting for core to login");

            if (InboxPage.canShowOldInkyWarning(true))
                showTimeoutDialog();
            else
                timedOut = true;
        }
    };

    /**
     * Both conditions must hold, and both a successful login and SETTINGS_CHANGED call this, so
     * the inbox opens on whichever arrives second.
     */
    final void goToInboxIfLoggedIn() {
        if (UserProfile.settingsLoaded && loginSucceeded)
            openInbox();
    }

    /**
     * Cancels the timeout and hides the spinner before leaving, then reports RESULT_OK to whatever
     * started this page.
     */
    private void openInbox() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timedOut = false;
        }
        AppHelper.hideProgressSpinner(LoginPage.this);
        startActivity(new Intent(LoginPage.this, InboxPage.class));
        setResult(RESULT_OK);
        LoginPage.this.finish();
    }

    /**
     * An empty name or password produces a toast and sends nothing. Otherwise it shows the
     * spinner, arms the timeout and passes the raw field text to the login service; exceptions are
     * logged and not rethrown.
     */
    final void attemptLogin() {
        try {
            // Hide keyboard
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // Validate the user name and password
            if (userNameInput.getText().toString().isEmpty())
                AppHelper.showToastRes(this, R.string.msg_login_username_missing, true);
            else if (passwordInput.getText().toString().isEmpty())
                AppHelper.showToastRes(this, R.string.msg_login_password_missing, true);
            else {
                AppHelper.showProgressSpinner(this);

                if (timeoutHandler == null)
                    timeoutHandler = new Handler(getMainLooper());
                // 30 seconds for the core to answer, after which timeoutTask offers the dialog.
                timeoutHandler.postDelayed(timeoutTask, 30 * 1000);

                AppHelper.startLoginService(this, userNameInput.getText().toString(), passwordInput.getText().toString());
            }
        } catch (Exception e) {
            // catch any errors
            Log.e("CreateAccountPage::_btnNext::onClick" , e.toString());
        }
    }

    final void showTimeoutDialog() {
        DialogActivity.showOptionsDialog(LoginPage.this, null,
                Constants.DIALOG_REQUEST, getString(R.string.complete_login_fail_title), getString(R.string.complete_login_fail_message),
                null, getString(R.string.valid_ok), getString(R.string.valid_canel), false, false);
        // Cleared so that onResume does not show the same dialog a second time.
        timedOut = false;
    }

    //endregion

    //region Result handling...
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // "Negative" sends LOGOUT with the typed name (or "" if the form was never built), then
        // after 2 seconds hides the spinner, finishes and exits. Any dialog result re-arms the 30
        // second timeout.
        if (requestCode == Constants.DIALOG_REQUEST) {
            if (resultCode == RESULT_OK && "Negative".equals(data.getStringExtra("Selection"))) {
                // Stop core, then close the app
                Intent stop = new Intent(LoginPage.this, InkyInterfaceService.class);
                stop.putExtra("CoreRequestType", ServiceRequest.LOGOUT);
                stop.putExtra("Username", userNameInput == null ? "" : userNameInput.getText().toString());
                startService(stop);

                Handler inkyDeathHandler = new Handler(getMainLooper());
                inkyDeathHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.hideProgressSpinner(LoginPage.this);
                        LoginPage.this.finish();
                        System.exit(0);
                    }
                }, 2000);
            }
            timeoutHandler.postDelayed(timeoutTask, 30 * 1000);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Activity life cycle...
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set result for errors
        setResult(RESULT_CANCELED);
        loginSucceeded = false;

        // If already logged in, go directly to inbox.
        if (UserProfile.idPrefix != null) {
            // The layout is never inflated on this path, so the view fields stay null; that is why
            // onActivityResult checks userNameInput for null.
            openInbox();
            Dispatcher.getLoginNeeded();
            Log.d("LoginPage::onCreate", "Called after logged in already, go straight to inbox");
        } else {
            setContentView(R.layout.page_login);

            // Get view pointers
            userNameInput = (EditText) findViewById(R.id.login_user_name_input);
            passwordInput = (EditText) findViewById(R.id.login_password_input);
            loginContainer = (LinearLayout) findViewById(R.id.login_button_container);
            loginButton = (Button) findViewById(R.id.login_button);
            accentIcon = (ImageView) findViewById(R.id.login_accent_image);

            // Set listeners
            // Forgot password
            View forgotPasswordButton = findViewById(R.id.forgot_password_button);

            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent n = new Intent(LoginPage.this, ForgotPasswordPage.class);
                    startActivity(n);
                }
            });

            // Login button
            loginContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    attemptLogin();
                }
            });

            // Clear inputs and disable login button
            userNameInput.setText("");
            passwordInput.setText("");
            // The login controls start disabled with a gray accent and stay that way until the
            // watcher sees text in both fields.
            loginContainer.setEnabled(false);
            loginButton.setEnabled(false);
            accentIcon.setColorFilter(getResources().getColor(R.color.inky_gray));

            // Enable login button
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // One watcher serves both fields and re-reads both lengths on each change; for
                    // example, a name "a" with an empty password keeps the controls disabled.
                    boolean haveUserName = userNameInput.length() > 0, havePassword = passwordInput.length() > 0;
                    boolean enabled = haveUserName && havePassword;
                    loginContainer.setEnabled(enabled);
                    loginButton.setEnabled(enabled);
                    accentIcon.setColorFilter(enabled ? getResources().getColor(R.color.inky_primary) : getResources().getColor(R.color.inky_gray));
                }
            };

            userNameInput.addTextChangedListener(textWatcher);
            passwordInput.addTextChangedListener(textWatcher);

            // Move to password input on next
            userNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done action or an Enter key moves focus to the password field, and
                    // returning true consumes the event.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        passwordInput.requestFocusFromTouch();
                        return true;
                    }
                    return false;
                }
            });

            // Attempt login on next from password box
            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The same keys on the password field start a login; if a field is empty,
                    // attemptLogin only shows a toast.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the spinner and removes any pending timeout so the timeout task cannot run after
        // the page is gone.
        AppHelper.hideProgressSpinner(this);
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister a receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register a receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.branezo.inky_secure.SETTINGS_CHANGED");
        filter.addAction("com.branezo.inky_secure.LOGIN_RESULT");
        filter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Settings or a login may have completed while the page was paused, so the inbox check
        // runs straight after registering the receiver.
        goToInboxIfLoggedIn();
        Dispatcher.attemptLoginIfNeeded();
        Dispatcher.getLoginNeeded();

        // Shows the timeout dialog that was deferred because it could not be shown when the
        // timeout fired.
        if (timedOut)
            showTimeoutDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the InboxPage depth count returns to its earlier
        // value once this page stops.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
    //endregion
}
