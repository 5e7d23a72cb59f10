/*
 * Starts the forgotten-password flow. A non-empty user id is sent as a RESET_PASSWORD request to
 * InkyInterfaceService while a progress spinner is shown. The reply arrives as a local
 * PASSWORD_RESET_STATUS broadcast, and the receiver listens for it only between onResume and
 * onPause. InboxPage's overlay depth is raised in onStart and lowered in onStop.
 */
package com.branezo.inky_secure.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.discovery.ResetPasswordPage;
import com.branezo.inky_secure.helper.AppHelper;

/**
 * Asks for the user id whose password is forgotten. The id alone is sent as a password reset, and
 * an OK status carries the account's security question; ResetPasswordPage then takes the answer and
 * the new password.
 */
public class ForgotPasswordPage extends AppCompatActivity {
    EditText userIdInput;

    /**
     * Any Result other than "OK" counts as an unknown user, including a missing extra. On OK, the
     * id passed on is read from the input field at that moment, not the value captured when the
     * request was sent.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.branezo.inky_secure.PASSWORD_RESET_STATUS".equals(intent.getAction())) {
                AppHelper.hideProgressSpinner(ForgotPasswordPage.this);
                if ("OK".equals(intent.getStringExtra("Result"))) {
                    Intent reset = new Intent(ForgotPasswordPage.this, ResetPasswordPage.class);
                    reset.putExtra("UserId", userIdInput.getText().toString());
                    reset.putExtra("Question", intent.getStringExtra("Question"));
                    startActivity(reset);
                    finish();
                } else
                    AppHelper.showToastRes(ForgotPasswordPage.this, R.string.forgot_password_unknown_user, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_forgot_password);
        userIdInput = (EditText) findViewById(R.id.forgot_password_user_input);
        findViewById(R.id.forgot_password_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is refused; an id made only of spaces passes and is sent as
                // typed.
                if (userIdInput.getText().toString().isEmpty()) {
                    AppHelper.showToastRes(ForgotPasswordPage.this, R.string.msg_login_username_missing, true);
                    return;
                }
                AppHelper.showProgressSpinner(ForgotPasswordPage.this);
                Intent intent = new Intent(ForgotPasswordPage.this, InkyInterfaceService.class);
                intent.putExtra("CoreRequestType", ServiceRequest.RESET_PASSWORD);
                intent.putExtra("UserId", userIdInput.getText().toString());
                startService(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Hides the spinner so it does not outlive the activity when no status broadcast arrived.
        AppHelper.hideProgressSpinner(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter matches only the reset status action, and the receiver checks that action
        // again.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("com.branezo.inky_secure.PASSWORD_RESET_STATUS"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
