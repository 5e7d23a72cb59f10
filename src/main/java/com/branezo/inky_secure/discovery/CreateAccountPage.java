/*
 * Keeps its receiver registered only while the page is in the foreground. onResume adds it for the
 * create result and SHOW_ALERT, and onPause removes it, so a result broadcast sent while paused is
 * not seen here. A submit shows the progress spinner, which a result, an alert or onDestroy hides.
 * One text watcher shared by all three fields gates the Create button, and onStart and onStop
 * adjust InboxPage's overlay depth.
 */
package com.branezo.inky_secure.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.core.AvailabilityState;
import com.branezo.inky_secure.core.Dispatcher;
import com.branezo.inky_secure.helper.AppHelper;

/**
 * Sign-up page: the user picks a user name and a password, which go to the core as CREATE_ACCOUNT.
 * The CREATE_ACCOUNT_RESULT broadcast decides: OK closes the page with RESULT_OK, UNAVAILABLE
 * reports the name as taken, anything else as a failure. Leaving without an account returns
 * RESULT_CANCELED.
 */
public class CreateAccountPage extends AppCompatActivity {

    EditText userInput;
    EditText passwordInput;
    EditText confirmInput;
    TextView statusText;
    View createButton;

    /**
     * Handles only the two actions registered in onResume; both first hide the spinner that the
     * Create click showed.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Dispatcher.CREATE_ACCOUNT_RESULT_ACTION.equals(action)) {
                AppHelper.hideProgressSpinner(CreateAccountPage.this);
                // A missing or unknown Result value matches neither constant and falls through to
                // the failure toast.
                AvailabilityState result = (AvailabilityState) intent.getSerializableExtra("Result");
                if (result == AvailabilityState.OK) {
                    CreateAccountPage.this.setResult(RESULT_OK);
                    finish();
                } else if (result == AvailabilityState.UNAVAILABLE) {
                    // The page stays open here so the user can edit the name; the next edit clears
                    // this text through the watcher.
                    statusText.setText(R.string.create_account_unavailable);
                } else {
                    AppHelper.showToastRes(CreateAccountPage.this, R.string.create_account_failed, true);
                }
            } else if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                AppHelper.hideProgressSpinner(CreateAccountPage.this);
                // The alert's message arrives as HTML and is shown with its markup stripped to
                // plain text.
                AppHelper.showAlert(CreateAccountPage.this, intent.getStringExtra("Style"), intent.getStringExtra("Title"), Html.fromHtml(intent.getStringExtra("Message")).toString());
            }
        }
    };

    /**
     * Create needs all three fields filled; a mismatch is caught on click.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit in any of the three fields clears the previous availability or status
            // message.
            statusText.setText("");
            // For example, a filled name and password with an empty confirmation leaves Create
            // disabled.
            createButton.setEnabled(userInput.length() > 0 && passwordInput.length() > 0 && confirmInput.length() > 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_page);
        // Set first so that every exit before an OK result, including the back arrow, reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        userInput = (EditText) findViewById(R.id.et_userid);
        passwordInput = (EditText) findViewById(R.id.et_password1);
        confirmInput = (EditText) findViewById(R.id.et_password2);
        statusText = (TextView) findViewById(R.id.tv_availability);
        createButton = findViewById(R.id.bt_create);
        userInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        confirmInput.addTextChangedListener(inputWatcher);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compared exactly, with no trimming, so passwords that differ only by trailing
                // spaces count as a mismatch.
                if (!passwordInput.getText().toString().equals(confirmInput.getText().toString())) {
                    AppHelper.showToastRes(CreateAccountPage.this, R.string.passwordDifferHint, false);
                } else {
                    AppHelper.showProgressSpinner(CreateAccountPage.this);
                    AppHelper.setProgressStatusMessage(CreateAccountPage.this, getString(R.string.create_account_progress));
                    Intent request = new Intent(CreateAccountPage.this, InkyInterfaceService.class);
                    request.putExtra("CoreRequestType", ServiceRequest.CREATE_ACCOUNT);
                    // Only the user name is trimmed; the password is sent exactly as typed.
                    request.putExtra("UserName", userInput.getText().toString().trim());
                    request.putExtra("Password", passwordInput.getText().toString());
                    startService(request);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Hides a spinner left showing if the page closes before any result arrives.
        AppHelper.hideProgressSpinner(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume's registration, so no receiver stays registered while the page is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Dispatcher.CREATE_ACCOUNT_RESULT_ACTION);
        filter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Balanced by onStop for InboxPage's overlay depth.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
