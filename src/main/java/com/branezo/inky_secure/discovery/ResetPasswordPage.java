/*
 * Lets the user set a new password, answering a security question first when one is passed in.
 * Submitting sends a RESET_PASSWORD request to InkyInterfaceService with the user id, the new
 * password, and the answer only when the question is shown. The outcome comes back as a
 * PASSWORD_RESET_STATUS broadcast. OK shows a dialog whose result closes the page, and DENIED
 * shows an invalid-password dialog. Any other value only hides the spinner.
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
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.ServiceRequest;
import com.branezo.inky_secure.helper.AppHelper;

public class ResetPasswordPage extends AppCompatActivity {

    /**
     * Request code of the success dialog; its result, whatever it is, finishes the page.
     */
    static int REQUEST_CODE_RESET = 1;
    String userId;
    /**
     * Defaults to empty, so the isEmpty check in onCreate works when no question extra is passed.
     */
    private String question = "";
    boolean submitted;
    EditText answerInput;
    EditText passwordInput;
    EditText confirmInput;
    View submitButton;
    private ImageView questionIcon;

    // Password reset status broadcasts
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("com.branezo.inky_secure.PASSWORD_RESET_STATUS".equals(action)) {
                    // The spinner is hidden for every status, including ones with no dialog.
                    String result = intent.getStringExtra("Result");
                    AppHelper.hideProgressSpinner(ResetPasswordPage.this);
                    // Only the success dialog uses a request code, so only it closes the page once
                    // dismissed.
                    if ("OK".equals(result))
                        AppHelper.showDialogResType(ResetPasswordPage.this,
                                R.string.passwordResetHeading,
                                R.string.passwordResetMessage,
                                REQUEST_CODE_RESET);
                    else if ("DENIED".equals(result))
                        AppHelper.showDialogRes(ResetPasswordPage.this,
                                R.string.appName, R.string.invalidPassword);
                }
            }
        }
    };
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The answer counts as given when it is non-empty or hidden, and both password fields
            // must be non-empty. For example, with the question hidden, password "a" and confirm
            // "", the button stays disabled. Whether the passwords match is checked only on
            // submit.
            submitButton.setEnabled(
                    (answerInput.length() > 0 || (answerInput.getVisibility() != View.VISIBLE))
                            && ( passwordInput.length() > 0 &&
                            confirmInput.length() > 0 ));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_RESET ){
            // Reached after the success dialog, whatever its result code.
            finish();
        } else { // Unknown result
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_page);
        // Callers see RESULT_CANCELED unless a result is set later.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        userId = intent.getStringExtra("UserId");
        // A missing or null question extra leaves question empty, which hides the question block.
        if (intent.hasExtra("Question") && intent.getStringExtra("Question") != null)
            question = intent.getStringExtra("Question");
        answerInput = (EditText) findViewById(R.id.et_answer);
        passwordInput = (EditText) findViewById(R.id.et_password1);
        confirmInput = (EditText) findViewById(R.id.et_password2);
        submitButton = findViewById(R.id.bt_change);
        // All three fields share one watcher, so editing any of them re-checks the whole form.
        answerInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        confirmInput.addTextChangedListener(inputWatcher);
        TextView tvQuestion = (TextView) findViewById(R.id.tv_question);
        // If there's a question associated with the account reset, show it
        if (question.isEmpty()) {
            // The answer field is hidden rather than removed; the watcher and submit handler check
            // its visibility to decide whether an answer is needed or sent.
            tvQuestion.setVisibility(View.GONE);
            answerInput.setVisibility(View.GONE);
            findViewById(R.id.iv_questionIcon).setVisibility(View.GONE);
        } else {
            tvQuestion.setText(question);
        }
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact string comparison, so a trailing space makes the passwords differ and
                // nothing is sent.
                if (!passwordInput.getText().toString().equals(confirmInput.getText().toString())) {
                    AppHelper.showToastRes(ResetPasswordPage.this, R.string.passwordDifferHint, false);
                } else {
                    submitted = true;
                    AppHelper.showProgressSpinner(ResetPasswordPage.this);
                    AppHelper.setProgressStatusMessage(ResetPasswordPage.this, getString(R.string.passwordReset));
                    Intent pushMessage = new Intent(ResetPasswordPage.this, InkyInterfaceService.class);
                    pushMessage.putExtra("CoreRequestType", ServiceRequest.RESET_PASSWORD);
                    pushMessage.putExtra("UserId",  userId);
                    // The Answer extra is left out entirely when the question is hidden.
                    if (answerInput.getVisibility() == View.VISIBLE)
                        pushMessage.putExtra("Answer",  answerInput.getText().toString());
                    pushMessage.putExtra("Password", passwordInput.getText().toString());
                    startService(pushMessage);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A status sent while the page is paused is not delivered to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.branezo.inky_secure.PASSWORD_RESET_STATUS");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The overlay depth goes up here and down in onStop; the two must stay paired.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
