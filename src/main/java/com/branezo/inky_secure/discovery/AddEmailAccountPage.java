/*
 * Collects an email address and password, or a Google sign-in, for the Provider passed in the
 * launching intent, and walks the shared static DiscoveryManager session through classification,
 * server discovery and certificate or server-trust questions. User input reaches the page through
 * the small listener classes in this package, each holding a page reference and calling its
 * package-private members and fields. Asynchronous discovery outcomes arrive as local broadcasts
 * to a DiscoveryResultReceiver registered only between onResume and onPause. Dialogs, manual entry
 * and Google resolutions report back through onActivityResult by request code. Flags such as
 * credentialsChecked, discoveryStarted and providerPending are shared with those listeners and
 * decide which step runs next.
 */
package com.branezo.inky_secure.discovery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Implements the Google API client callbacks because DiscoveryResultReceiver registers this page
 * as both connection listener and failure listener on the client it builds.
 */
public class AddEmailAccountPage extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener {


    EditText emailInput;
    EditText passwordInput;
    LinearLayout continueLayout;
    ImageView statusIcon;
    private Button nextButton;
    private Button cancelButton;
    TextView providerTitle;
    private ImageView headerImage;
    private String pendingMessage = "";
    String helpHtml = "";
    /**
     * Set by DiscoveryResultReceiver when a classify result arrives, and cleared whenever the
     * typed address differs from the one stored in DiscoveryManager; validateInput passes only
     * once it is true.
     */
    boolean credentialsChecked;
    /**
     * True while a classify request started by validateInput is outstanding, so repeated taps send
     * one request; the receiver clears it and calls submitCredentials again.
     */
    boolean discoveryStarted;
    /**
     * Server whose trust question dialog is currently open; onActivityResult records the answer on
     * it.
     */
    private DiscoveredServer selectedServer;
    /**
     * True when the last resolvable connection failure reported SIGN_IN_REQUIRED; it chooses
     * between the two onConnected paths and decides whether an OK resolution reconnects with the
     * default account cleared.
     */
    boolean signInRequired;
    GoogleApiClient apiClient;
    /**
     * Set when the Google sign-in button starts OAuth; it blocks a second start and makes a
     * classify result go on to discovery, and it is cleared by resetState and by connection
     * failures.
     */
    boolean providerPending;
    /**
     * Copied from the provider in applyProvider; when true, validation skips the password and
     * continueSetup opens manual entry instead of discovery.
     */
    private boolean noPasswordRequired;
    /**
     * Set when discovery is requested; together with providerPending it makes onBackPressed only
     * cancel instead of leaving.
     */
    private boolean connectingInProgress;

    /**
     * When set, the next onResume discards the DiscoveryManager session, rebuilds it from the
     * current field text, then clears the flag.
     */
    public static boolean needsRediscovery = false;

    /**
     * Enables or disables the view. When an icon is given, it is also tinted with the accent or
     * background colour and nextButton follows the same state, so nextButton must be looked up
     * before any call with a non-null icon. Passing null, as for the cancel button, leaves
     * nextButton alone.
     */
    final void setActionEnabled(View view, ImageView icon, boolean on) {

        view.setEnabled(on);
        if(icon != null) {
            icon.setColorFilter(on ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.HeaderFooterBackground));
            nextButton.setEnabled(on);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so discovery results broadcast while the
     * page is paused never reach it.
     */
    private BroadcastReceiver resultReceiver = new DiscoveryResultReceiver(this);

    private android.view.View.OnClickListener alternateProviderClickListener = new AlternateProviderClickListener(this);

    // Handle click action on provider icons
    private android.view.View.OnClickListener providerClickListener = new ProviderSignInClickListener(this);

    /**
     * Starts a fresh DiscoveryManager session for the provider and rebuilds the form: OAuth
     * providers show the provider list and sign-in button and hide the email and password fields,
     * others the reverse. It runs from onCreate and again from the alternate-provider link. Click,
     * focus and editor listeners are replaced on each call, but text watchers are added, so each
     * call registers one more watcher on the fields.
     */
    final void applyProvider(Provider p, int providerListId) {
        DiscoveryManager.reset();
        DiscoveryManager.clearEmail();
        DiscoveryManager.isEws = p.isEws;

        providerTitle =(TextView) findViewById(R.id.provider_title);
        providerTitle.setText(getString(R.string.addaccountselectauth_login_into_provider, p.name));

        emailInput = (EditText) findViewById(R.id.email_input);
        passwordInput = (EditText) findViewById(R.id.password_input);

        View _providerList = findViewById(R.id.provider_list);
        View _providerButton = null;

        // A providerListId of 0 means there is no sign-in button to configure; otherwise the view
        // must be a SignInButton, and the provider is stored as its tag for
        // ProviderSignInClickListener to read.
        if(providerListId != 0) {
            _providerButton = findViewById(providerListId);
            _providerButton.setTag(p);

            _providerButton.setOnClickListener(providerClickListener);
            _providerButton.setVisibility(p.usesOAuth ? android.view.View.VISIBLE : android.view.View.GONE);

            ((SignInButton) _providerButton).setScopes(new Scope[0]);
        }

        _providerList.setVisibility(p.usesOAuth ? android.view.View.VISIBLE : android.view.View.GONE);
        emailInput.setVisibility(p.usesOAuth ? android.view.View.GONE : android.view.View.VISIBLE);

        continueLayout = (LinearLayout)findViewById(R.id.conf_layout);
        nextButton = (Button)findViewById(R.id.next_page_button);
        statusIcon = (ImageView)findViewById(R.id.next_page_img);

        cancelButton = (Button)findViewById(R.id.cancel_button);
        noPasswordRequired = p.noPasswordRequired;

        // Continue starts disabled; EmailTextWatcher enables it once the address is non-empty and
        // a password is entered or not required.
        setActionEnabled(continueLayout, statusIcon, false);

        continueLayout.setOnClickListener(new ContinueClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));
        setActionEnabled(cancelButton,null,true);

        emailInput.addTextChangedListener(new EmailTextWatcher(this, p));
        // For providers needing no password, the password field keeps its layout visibility and
        // gets no watcher.
        if(!p.noPasswordRequired) {
            passwordInput.setVisibility(p.usesOAuth ? android.view.View.GONE : View.VISIBLE);
            passwordInput.addTextChangedListener(new PasswordTextWatcher(this));
        }

        emailInput.setOnFocusChangeListener(new EmailFocusChangeListener(this));


        emailInput.setOnEditorActionListener(new EmailEditorActionListener(this));
        passwordInput.setOnEditorActionListener(new PasswordEditorActionListener(this));
        // Only non-OAuth providers show the email field, so focus goes there only for them.
        if(!p.usesOAuth) {
            emailInput.requestFocusFromTouch();
        }
    }

    /**
     * Returns true only when the provider is known, the address is non-empty, so is the password
     * unless isOauth says none is needed, and a classify result exists for this address. Otherwise
     * it shows a toast, or starts classification with a spinner, and returns false. The classify
     * result then calls submitCredentials again.
     */
    private boolean validateInput(boolean isOauth) {

        // A different address, or a session that an edit closed (resetState), invalidates the
        // earlier classification.
        if(!emailInput.getText().toString().equals(DiscoveryManager.getEmailAddress()) || DiscoveryManager.uuid == null) {
            credentialsChecked = false;
            DiscoveryManager.setEmailAddress(emailInput.getText().toString());
        }

        String providerName = DiscoveryManager.getProviderName();
        if((providerName == null || providerName.isEmpty())) {
            AppHelper.showToastRes(AddEmailAccountPage.this, R.string.error_invalid_provider, true);
            return false;
        } else if (emailInput.getText().toString().isEmpty()) {
            AppHelper.showToastRes(AddEmailAccountPage.this, R.string.error_invalid_email, true);
            return false;
        } else if (!isOauth && passwordInput.getText().toString().isEmpty()) {
            AppHelper.showToastRes(AddEmailAccountPage.this, R.string.error_invalid_password, true);
            return false;
        } else if (!credentialsChecked) {
            if(!discoveryStarted) {
                discoveryStarted = true;
                DiscoveryManager.requestClassify();
            }
            AppHelper.showProgressSpinner(this);
            AppHelper.setProgressStatusMessage(this, getString(R.string.discoverystatus_connecting_verifying, providerName));
            return false;
        }
        return true;
    }

    /**
     * Opens a dialog for the first server in accountStateList that is unanswered and at
     * TRUST_CERT, remembering it in selectedServer; the break limits this to one dialog. The
     * answer handler calls this again, so matching servers are asked one at a time, and nothing is
     * shown once none match.
     */
    final void showQuestionDialog() {
        for(DiscoveredServer svr : DiscoveryManager.accountStateList){
            if(!svr.answersSubmitted && svr.trust == TrustLevel.TRUST_CERT) {
                selectedServer = svr;
                DialogActivity.showOptionsDialog(this,
                        null,
                        Constants.AEA_ACTION_APPROVE_SERVER_AND_REDISCOVER,
                        getString(R.string.alert_error_text),
                        getString(R.string.addaccounterror_server_needs_cert_approval, svr.host, svr.port, svr.security.toString(), svr.serverLabel),
                        getString(R.string.question_allow_server_trust),
                        getString(R.string.answer_yes),
                        getString(R.string.answer_no),
                        false,
                        false);
                break;
            }
        }
    }

    /**
     * Returns the page to idle: spinner hidden, both busy flags cleared, continue disabled and the
     * DiscoveryManager session reset. Every change to the email text calls it through
     * EmailTextWatcher.
     */
    final void resetState() {
        AppHelper.hideProgressSpinner(this);
        providerPending = false;
        connectingInProgress = false;
        setActionEnabled(continueLayout, statusIcon, false);
        DiscoveryManager.reset();
    }


    /**
     * Entry point for continue, the password editor action, and the receiver's resubmit after
     * classification; it hides the focused view's soft keyboard before validating.
     */
    final void submitCredentials() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // noPasswordRequired is passed as isOauth, so the password check is skipped exactly for
        // providers that need none.
        if (validateInput(noPasswordRequired)) {
            // A freemium warning must be confirmed first; its positive answer returns as
            // AEA_ACTION_PROCEED and then runs continueSetup.
            if(DiscoveryManager.hasFreemiumWarning) {
                DialogActivity.showOptionsDialog(AddEmailAccountPage.this,
                        null,
                        Constants.AEA_ACTION_PROCEED,
                        getString(R.string.warning),
                        DiscoveryManager.freemiumWarning, null,
                        getString(R.string.prompt_continue),
                        getString(R.string.action_cancel),
                        false,
                        false);
            } else
                continueSetup();
        }
    }


    /**
     * Chooses the next step: manual entry when no password is required, server discovery when the
     * session is trusted or EWS, and otherwise a certificate warning whose answer returns as
     * AEA_ACTION_CERT_APPROVE.
     */
    private void continueSetup() {
        if (noPasswordRequired) {
            // The manual entry result comes back as AEA_RESULT_MANUAL_ADD with the server settings
            // it collected.
            Intent manualEntryIntent = new Intent(AddEmailAccountPage.this, AddEmailManualEntryPage.class);
            manualEntryIntent.setAction("com.branezo.inky_secure.SHOW_MANUAL_ENTRY");
            manualEntryIntent.putExtra("Password", passwordInput.getText().toString());
            startActivityForResult(manualEntryIntent, Constants.AEA_RESULT_MANUAL_ADD);
        } else {
            if(DiscoveryManager.trusted || DiscoveryManager.isEws) {
                AppHelper.showProgressSpinner(this);
                AppHelper.setProgressStatusMessage(this, getString(R.string.discoverystatus_searching_for_servers));
                connectingInProgress = true;
                DiscoveryManager.requestDiscovery();
            }
            else
                DialogActivity.showOptionsDialog(AddEmailAccountPage.this,
                    null,
                    Constants.AEA_ACTION_CERT_APPROVE,
                    getString(R.string.error_cannot_verify_certificate_title),
                    getString(R.string.error_cannot_verify_certificate_msg),
                    null,
                    getString(R.string.button_continue),
                    getString(R.string.button_check_settings),
                    false,
                    false);
        }
    }
    /**
     * Dispatches by request code. Dialogs report the button pressed in the Selection extra, and
     * only the value Positive counts as agreement.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A MANUAL_ENTRY_RESULTS reply copies its eight extras into the incoming and outgoing
        // settings, marks security as required and opens FoundServersPage; any result other than
        // OK closes this page as well.
        if (requestCode == Constants.AEA_RESULT_MANUAL_ADD) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("AddEmailAccountPage::onActivityResult", "received result back from man entry");
                String action = data.getAction();
                if("com.branezo.inky_secure.MANUAL_ENTRY_RESULTS".equals(action)) {
                    DiscoveryManager.userIncomingSettings.user = data.getStringExtra("IncUser");
                    DiscoveryManager.userIncomingSettings.password = data.getStringExtra("IncPass");
                    DiscoveryManager.userIncomingSettings.port = data.getStringExtra("IncPort");
                    DiscoveryManager.userIncomingSettings.server = data.getStringExtra("IncServer");

                    DiscoveryManager.userOutgoingSettings.user = data.getStringExtra("OutUser");
                    DiscoveryManager.userOutgoingSettings.password = data.getStringExtra("OutPass");
                    DiscoveryManager.userOutgoingSettings.port = data.getStringExtra("OutPort");
                    DiscoveryManager.userOutgoingSettings.server = data.getStringExtra("OutServer");
                    DiscoveryManager.secureRequired = true;
                    startActivity(new Intent(AddEmailAccountPage.this, FoundServersPage.class));
                }
            } else {
                finish();
            }
        } else if(requestCode == Constants.AEA_ACTION_CERT_APPROVE) {
            // The trust test is repeated here: when it still fails, the user's consent skips
            // discovery and goes straight to FoundServersPage. A negative or cancelled answer
            // leaves the page as it is.
            if (resultCode == Activity.RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                if (DiscoveryManager.trusted || DiscoveryManager.isEws) {
                    AppHelper.showProgressSpinner(this);
                    AppHelper.setProgressStatusMessage(this, getString(R.string.discoverystatus_searching_for_servers));
                    connectingInProgress = true;
                    DiscoveryManager.requestDiscovery();
                } else {
                    Intent i = new Intent(AddEmailAccountPage.this, FoundServersPage.class);
                    startActivity(i);
                }
            }
        } else if(requestCode == Constants.AEA_ACTION_PROCEED) {
            if (resultCode == Activity.RESULT_OK && "Positive".equals(data.getStringExtra("Selection"))) {
                continueSetup();
            }
        } else if(requestCode == Constants.AEA_ACTION_APPROVE_SERVER_AND_REDISCOVER) {
            // Either answer is recorded on selectedServer and submitted, then the next unanswered
            // server is looked for; a dismissed dialog instead restarts the question loop after
            // 5000 ms through QuestionRetryRunnable.
            if (resultCode == Activity.RESULT_OK) {
                String response = data.getStringExtra("Selection");
                if("Positive".equals(response)) {
                    selectedServer.positiveChoice = true;
                    selectedServer.submitAnswers(true);

                } else {
                    selectedServer.positiveChoice = false;
                    selectedServer.submitAnswers(true);
                }
                showQuestionDialog();
            } else {
                Handler h = new Handler();
                h.postDelayed(new QuestionRetryRunnable(this), 5000);
            }


        } else if (requestCode == Constants.AEA_RESULT_OAUTH_CONNECT) {
            // Result of a Play services resolution started in onConnectionFailed. On success the
            // client connects; if it is already connected and sign-in was not the cause, it
            // reconnects with its default account cleared.
            if (resultCode != RESULT_OK) {
                AppHelper.showToastRes(this, R.string.error_cannot_access_google, false);
                resetState();
            } else {
                if (!apiClient.isConnected()) {
                    apiClient.connect();
                } else {
                    if (!signInRequired)
                        apiClient.clearDefaultAccountAndReconnect();
                }
            }
        } else if (requestCode == Constants.AEA_RESULT_OAUTH_SIGNIN) {
            // A successful sign-in passes the server auth code to DiscoveryManager and restarts
            // the client connection, which lands in onConnected; a failure resets the page.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {

                GoogleSignInAccount acct = result.getSignInAccount();
                String authToken = acct.getServerAuthCode();
                DiscoveryManager.sendAuthCode(authToken);
                if (apiClient.isConnected())
                    apiClient.disconnect();
                apiClient.connect();

            } else {
                Log.e("OAUTHSignIn", "Error signing in");
                AppHelper.showToastRes(this, R.string.error_cannot_access_google, false);
                resetState();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // busy is read before resetState clears the flags. While classification, OAuth or
        // discovery is running, back only cancels it and the page stays; otherwise it also leaves.
        boolean busy = providerPending || connectingInProgress;
        resetState();
        DiscoveryManager.clearEmail();
        if(!busy)
            super.onBackPressed();
    }


    /// GOOGLE APIS CLIENT
    @Override
    public void onConnected(Bundle connectionHint)
    {
        // Both paths sign the Google account out of the client after each connection; the client
        // is also disconnected when sign-in was not required and it is connected.
        if(!signInRequired && apiClient != null && apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient);
            apiClient.disconnect();
        } else {
            Auth.GoogleSignInApi.signOut(apiClient);
        }
    } // End of onConnected()




    /** Implementation for OnConnectionFailedListener **/
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure starts its resolution, answered as AEA_RESULT_OAUTH_CONNECT, after
        // recording whether the cause was SIGN_IN_REQUIRED. If launching fails, the OAuth attempt
        // is abandoned with an error toast.
        if(connectionResult.hasResolution()) {
            try {
                signInRequired = (connectionResult.getErrorCode() == CommonStatusCodes.SIGN_IN_REQUIRED);
                connectionResult.startResolutionForResult(this, Constants.AEA_RESULT_OAUTH_CONNECT);
            } catch (Exception e) {

                Log.e("AddEmailAccountPage:onConnectionFailed:startResolution", e.toString());
                providerPending = false;
                AppHelper.showToast(AddEmailAccountPage.this, getString(R.string.error) + ": " + e.toString(), true);
                AppHelper.hideProgressSpinner(this);
                signInRequired = false;
            }
        } else {
            // Without a resolution the attempt ends: providerPending is cleared so the sign-in
            // button works again, a message matching the error code is shown, and the spinner is
            // hidden after the switch in every case.
            providerPending = false;
            int errCode = connectionResult.getErrorCode();
            switch (errCode) {
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_DISABLED:
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    // Play services problems get the library's own error dialog, which reports
                    // back under the same request code.
                    GoogleApiAvailability.getInstance().getErrorDialog(this, errCode, Constants.AEA_RESULT_OAUTH_CONNECT).show();
                    break;

                case ConnectionResult.NETWORK_ERROR:
                    AppHelper.showToastRes(this, R.string.error_network_error, true);
                    break;

                case ConnectionResult.SERVICE_INVALID:
                    AppHelper.showToastRes(this, R.string.gms_service_invalid, true);
                    break;

                case 19: // ConnectionResult.SERVICE_MISSING_PERMISSION
                case ConnectionResult.SIGN_IN_REQUIRED:
                    try {
                        connectionResult.startResolutionForResult(this, Constants.AEA_RESULT_OAUTH_CONNECT);
                    } catch (Exception e) {
                        Log.e("AddEmailAccountPage:onConnectionFailed:SigInRequired", e.toString());
                    }
                    break;
                case ConnectionResult.INTERNAL_ERROR:
                    AppHelper.showToastRes(this, R.string.error, true);
                    break;

                case ConnectionResult.API_UNAVAILABLE:
                    AppHelper.showToastRes(this, R.string.gms_api_unavailable, true);
                    break;

                case ConnectionResult.SERVICE_UPDATING:
                    AppHelper.showToastRes(this, R.string.gms_service_updating, true);
                    break;

                case ConnectionResult.SIGN_IN_FAILED:
                    AppHelper.showToastRes(this, R.string.error_google_signin_failed, true);
                    break;

                default:
                    AppHelper.showToast(this, getString(R.string.error_connection_failed, errCode), true);
                    break;
            }
            AppHelper.hideProgressSpinner(this);
        }
    }


    @Override
    public void onConnectionSuspended(int index) {
        Log.d("OAUTH Connection Suspended", "Indx:" + index);
    }

/////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an active discovery phase the page finishes before any layout is set; finishing
        // inside onCreate skips onStart and onResume, so onResume does not touch the unset fields.
        if(DiscoveryManager.requestState == DiscoveryPhase.UNKNOWN) {
            finish();
        } else {
            setContentView(R.layout.activity_add_email);
            // The launching intent must carry a Provider; its signInButtonId selects the sign-in
            // button, and 0 means none.
            Provider p = this.getIntent().getParcelableExtra("Provider");
            applyProvider(p, p.signInButtonId);
            findViewById(R.id.alternate_provider).setOnClickListener(alternateProviderClickListener);
        }
    }



    @Override
    protected void onDestroy() {
        // Hides a spinner that would otherwise outlive the page.
        AppHelper.hideProgressSpinner(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.branezo.inky_secure.DISCOVERY_RESULT");
        filter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        if(needsRediscovery) {
            DiscoveryManager.reset();
            DiscoveryManager.clearEmail();
            // The rebuilt session takes the current address and passes the password text as
            // clientHint.
            DiscoveryManager.setEmailAddress(emailInput.getText().toString());
            DiscoveryManager.clientHint = passwordInput.getText().toString();
            needsRediscovery = false;
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        // The overlay depth counts this page while it is visible; onStop undoes the increment, so
        // the two must stay paired.
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }




}
