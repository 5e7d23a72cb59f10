/*
 * Collects the old passphrase, the new passphrase and its confirmation, and checks them locally
 * before asking InkyInterfaceService to change the passphrase. The outcome comes back as a local
 * broadcast, handled by a receiver that is registered only between onResume and onPause. On
 * success the page asks the service to save the new passphrase and closes; on failure it clears
 * every field for re-entry. The same receiver also shows alerts sent by broadcast. onStart and
 * onStop keep InboxPage's overlay depth paired with this page's visibility.
 */
package com.branezo.inky_secure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branezo.inky_secure.core.ChangeState;
import com.branezo.inky_secure.helper.AppHelper;

public class ChangePasswordPage extends AppCompatActivity {

    private BroadcastReceiver passwordStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.branezo.inky_secure.PASSWORD_STATUS_RCVD".equals(action)) {
                AppHelper.hideProgressSpinner(ChangePasswordPage.this);
                // A missing or unrecognized Result extra is not CHANGED, so it takes the failure
                // branch.
                ChangeState result = (ChangeState) intent.getSerializableExtra("Result");
                if (result == ChangeState.CHANGED) {
                    AppHelper.showToastRes(ChangePasswordPage.this, R.string.password_changed, false);
                    Intent i = new Intent(ChangePasswordPage.this, InkyInterfaceService.class);
                    i.putExtra("CoreRequestType", ServiceRequest.SAVE_PASSWORD);
                    // The new passphrase is read from the field again, so this relies on the field
                    // still holding the submitted text.
                    i.putExtra("NewPassphrase", newPasswordField.getText().toString());
                    startService(i);
                    ChangePasswordPage.this.finish();
                } else {
                    AppHelper.showToastRes(ChangePasswordPage.this, R.string.invalid_password, true);
                    // All three fields are cleared so the user retypes everything, starting from
                    // the old passphrase.
                    oldPasswordField.getText().clear();
                    newPasswordField.getText().clear();
                    confirmPasswordField.getText().clear();
                    oldPasswordField.requestFocusFromTouch();
                    oldPasswordField.setSelection(0);
                }
            } else if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                // The message is converted from HTML markup to plain text before display.
                AppHelper.showAlert(ChangePasswordPage.this, intent.getStringExtra("Style"), intent.getStringExtra("Title"), Html.fromHtml(intent.getStringExtra("Message")).toString());
            }
        }
    };

    EditText oldPasswordField, newPasswordField, confirmPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        oldPasswordField = (EditText)findViewById(R.id.old_password);
        newPasswordField = (EditText)findViewById(R.id.new_password);
        confirmPasswordField = (EditText)findViewById(R.id.confirm_password);

        Button cancel = (Button)findViewById(R.id.cancel_change_password);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordPage.this.finish();
            }
        });

        Button ok = (Button)findViewById(R.id.change_password);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs())
                    submitPasswordChange();
            }
        });

        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles either the keyboard's Done action or a hardware Enter key; event is null
                // for pure IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Returns true on failed validation to consume the action and keep focus where
                    // validateInputs placed it; after submitting it returns false so default
                    // handling still runs.
                    if (validateInputs()) {
                        submitPasswordChange();
                        return false;
                    } else
                        return true;
                } else
                    return false;
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, which shows a toast and moves focus to
     * the offending field. Example: new "abc" with confirm "" fails only the match check.
     */
    final boolean validateInputs() {
        if (oldPasswordField.getText().length() == 0) {
            AppHelper.showToastRes(ChangePasswordPage.this, R.string.enter_old_password, false);
            oldPasswordField.requestFocusFromTouch();
            oldPasswordField.setSelection(0);
            return false;
        } else if (newPasswordField.getText().length() == 0) {
            AppHelper.showToastRes(ChangePasswordPage.this, R.string.passwords_empty, false);
            newPasswordField.requestFocusFromTouch();
            newPasswordField.setSelection(0);
            return false;
        } else if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
            AppHelper.showToastRes(ChangePasswordPage.this, R.string.passwords_do_not_match, true);
            confirmPasswordField.requestFocusFromTouch();
            // Selects the whole confirmation text so that typing replaces it.
            confirmPasswordField.setSelection(0, confirmPasswordField.getText().length());
            return false;
        } else
            return true;
    }

    final void submitPasswordChange() {
        // The spinner stays up until the status broadcast arrives or the page is destroyed.
        AppHelper.showProgressSpinner(this);
        AppHelper.setProgressStatusMessage(ChangePasswordPage.this, getString(R.string.changing_password));

        Intent i = new Intent(ChangePasswordPage.this, InkyInterfaceService.class);
        i.putExtra("CoreRequestType", ServiceRequest.CHANGE_PASSPHRASE);
        i.putExtra("OldPassphrase", oldPasswordField.getText().toString());
        i.putExtra("NewPassphrase", newPasswordField.getText().toString());
        startService(i);
    }

    @Override
    protected void onDestroy() {
        // Hides any spinner still showing so it does not outlive the page.
        AppHelper.hideProgressSpinner(ChangePasswordPage.this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordStatusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.branezo.inky_secure.PASSWORD_STATUS_RCVD");
        filter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        // Registered here and removed in onPause, so status broadcasts sent while the page is
        // paused are not handled by it.
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordStatusReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the depth counts this page only while it is
        // started.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
