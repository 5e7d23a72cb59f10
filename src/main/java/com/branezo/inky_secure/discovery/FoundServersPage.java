/*
 * Lists the servers in DiscoveryManager.accountStateList, starts discovery when created, and
 * reacts to DISCOVERY_RESULT broadcasts while visible. Servers marked TRUST_CERT get a yes/no
 * certificate trust dialog one at a time, in list order, and each answer is sent through
 * submitAnswers. Success opens AddEmailSuccessPage, and failure shows a dialog whose result closes
 * the page. Closing, back and failure all set AddEmailAccountPage.needsRediscovery. onResume
 * replays the latest DiscoveryManager.status, because broadcasts sent while the page was paused
 * are lost.
 */
package com.branezo.inky_secure.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;
import com.branezo.inky_secure.helper.DialogActivity;

////////////////////////////////////////////////////////////////////////

// Shows the servers found by account discovery and asks the user whether to trust their certificates
public class FoundServersPage extends AppCompatActivity {

    /**
     * Used for the failure and invalid-email dialogs; any result for this code marks the account
     * added and finishes the page.
     */
    static final int REQUEST_CODE_RESULT = 1;

    DiscoveryAdapter serversAdapter;
    Button closeButton;
    TextView manualSetupLink;

    /**
     * Set by promptTrustCert before the dialog opens; onActivityResult writes the user's choice
     * into this server.
     */
    private DiscoveredServer selectedServer;

    // Runs the delayed retry after a cancelled trust dialog
    private final Handler retryHandler = new Handler();

    // Set when a trust dialog result arrives, so onResume does not ask the same question again
    private boolean trustResultReturned;

    // Discovery results and alerts broadcast while this page is visible
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every result first refreshes the list, because the adapter shows the shared
            // accountStateList, which other code changes.
            if ("com.branezo.inky_secure.DISCOVERY_RESULT".equals(action)) {
                DiscoveryEvent result = (DiscoveryEvent) intent.getSerializableExtra("Result");
                if (result != null) {
                    Log.d("FoundServersPage::_receiver", "Got discovery result of " + result.toString());
                    if (serversAdapter != null)
                        serversAdapter.notifyDataSetChanged();
                    // No further questions are coming, so the spinner is hidden and manual setup
                    // becomes available.
                    if (result == DiscoveryEvent.NO_MORE_QUESTIONS) {
                        ((ProgressBar) findViewById(R.id.pb_wait)).setVisibility(View.INVISIBLE);
                        manualSetupLink.setEnabled(true);
                    } else if (result == DiscoveryEvent.DISCOVERY_SUCCESS) {
                        Intent resultIntent = new Intent(FoundServersPage.this, AddEmailSuccessPage.class);
                        startActivity(resultIntent);
                        // Finishing keeps the back button from returning to this list after
                        // success.
                        finish();
                    } else if (result == DiscoveryEvent.DISCOVERY_FAILURE) {
                        Log.d("FoundServersPage::onReceive", "Value: " + DiscoveryManager.failureMessage);
                        AppHelper.showDialogTitleResType(FoundServersPage.this,
                                R.string.failHeading,
                                getString(R.string.failMessage, DiscoveryManager.failureMessage),
                                REQUEST_CODE_RESULT);
                        // The failure message has already been formatted into the dialog text
                        // before reset is called.
                        DiscoveryManager.reset();
                    } else if (result == DiscoveryEvent.QUESTIONS) {
                        promptTrustCert();
                    }
                }
            } else if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
                String style = intent.getStringExtra("Style");
                String title = intent.getStringExtra("Title");
                String message = intent.getStringExtra("Message");
                // Alert messages arrive as HTML and are shown as plain text.
                AppHelper.showAlert(FoundServersPage.this, style, title, Html.fromHtml(message).toString());
            }
        }
    };

    /**
     * Picks the first server in list order that needs certificate trust and has not submitted its
     * answers. For example, with [A TRUST_HOST, B TRUST_CERT submitted, C TRUST_CERT], C is
     * chosen. With no match, no dialog opens.
     */
    final void promptTrustCert() {
        DiscoveredServer server;
        for (int i = 0; i < DiscoveryManager.accountStateList.size(); i++) {
            server = DiscoveryManager.accountStateList.get(i);
            if (!server.answersSubmitted && server.trust == TrustLevel.TRUST_CERT) {
                selectedServer = server;
                DialogActivity.showOptionsDialog(FoundServersPage.this, null,
                        Constants.REQUEST_TRUST_CERT,
                        getString(R.string.certTrustHeading),
                        getString(R.string.certTrustMessage, server.host, server.port,
                                server.security.toString(), server.serverLabel),
                        getString(R.string.certTrustThirdChoiceDescription),
                        getString(R.string.yes), getString(R.string.no),
                        false, false);
                // Only one dialog is open at a time; the next server is prompted after this one's
                // answer arrives.
                break;
            }
        }
    }

    final void markAccountAdded() {
        // Set on every exit path: close, back and the result dialogs.
        AddEmailAccountPage.needsRediscovery = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_RESULT) {
            markAccountAdded();
            finish();
        } else {
            if (requestCode == Constants.REQUEST_TRUST_CERT) {
                // Read by onResume, which runs after this callback, so the QUESTIONS status is not
                // replayed into a second dialog.
                trustResultReturned = true;
                if (resultCode == RESULT_OK) { // User chose some option
                    String selection = data.getStringExtra("Selection");
                    // Both choices are final submissions and differ only in positiveChoice.
                    // answersSubmitted then keeps this server out of the next scan, so the call
                    // below moves on to the next server.
                    if ("Positive".equals(selection)) {
                        selectedServer.positiveChoice = true;
                        selectedServer.submitAnswers(true);
                    } else {
                        selectedServer.positiveChoice = false;
                        selectedServer.submitAnswers(true);
                    }
                    promptTrustCert();
                } else { // User canceled dialog; retry in a few seconds
                    // After a cancel, the same server is picked again after 5000 ms because its
                    // answers are still unsubmitted; onDestroy drops any pending retry.
                    Handler handler = retryHandler;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            promptTrustCert();
                        }
                    }, 5_000);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        markAccountAdded();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no discovery request in progress, the page closes at once and builds nothing.
        if (DiscoveryManager.requestState == DiscoveryPhase.UNKNOWN) {
            finish();
        } else {
            setContentView(R.layout.activity_found_servers_page);
            Intent intent = getIntent();
            if (intent != null) {
                if ("ManualDiscovery".equals(intent.getAction())) { //Manual server settings
                    Intent servicePayload = intent.getParcelableExtra("ManualIntent");
                }
            }

            // Setup list of servers
            ListView serversList = (ListView) findViewById(R.id.lv_servers);
            // The adapter is given the shared list itself, not a copy, so notifyDataSetChanged
            // shows changes made elsewhere.
            serversAdapter = new DiscoveryAdapter(this, 0, DiscoveryManager.accountStateList);
            serversList.setAdapter(serversAdapter);

            // Show email address of account being setup
            String emailAddress = DiscoveryManager.getEmailAddress();
            TextView tvEmail = (TextView) findViewById(R.id.tv_emailAddress);
            // Closing this dialog finishes the page through REQUEST_CODE_RESULT, but discovery is
            // still requested below.
            if (emailAddress == null || emailAddress.isEmpty()) { // Could not find email address
                AppHelper.showDialogResType(FoundServersPage.this,
                        R.string.notFoundHeading, R.string.invalidEmailAddress,
                        REQUEST_CODE_RESULT);
            } else {
                tvEmail.setText(emailAddress);
            }

            // Configure manual setup link
            manualSetupLink = (TextView) findViewById(R.id.tv_manualSettings);
            manualSetupLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FoundServersPage.this, AddEmailServerDetailsPage.class);
                    startActivity(intent);
                }
            });

            // Configure close link
            closeButton = (Button) findViewById(R.id.bt_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing ends the discovery session and also marks the account added.
                    finish();
                    DiscoveryManager.closeSession();
                    markAccountAdded();
                }
            });
            // Start discovery
            DiscoveryManager.requestDiscovery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is active only between onResume and onPause; onResume replays what was
        // missed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(discoveryReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.branezo.inky_secure.DISCOVERY_RESULT");
        intentFilter.addAction("com.branezo.inky_secure.SHOW_ALERT");
        LocalBroadcastManager.getInstance(this).registerReceiver(discoveryReceiver, intentFilter);

        // Handle results we missed while paused
        boolean trustPromptHandled = trustResultReturned;
        trustResultReturned = false;
        if (DiscoveryManager.requestState == DiscoveryPhase.DISCOVER_REQUEST_SENT &&
                !(trustPromptHandled && DiscoveryManager.status == DiscoveryEvent.QUESTIONS) &&
                (DiscoveryManager.status == DiscoveryEvent.DISCOVERY_SUCCESS ||
                DiscoveryManager.status == DiscoveryEvent.DISCOVERY_FAILURE ||
                DiscoveryManager.status == DiscoveryEvent.QUESTIONS ||
                DiscoveryManager.status == DiscoveryEvent.NO_MORE_QUESTIONS ||
                DiscoveryManager.status == DiscoveryEvent.REPROBE)) {
            // The replay goes through the local broadcast, so the receiver registered just above
            // handles it like a live result.
            Intent hermessage = new Intent("com.branezo.inky_secure.DISCOVERY_RESULT");
            hermessage.putExtra("Result", DiscoveryManager.status);
            LocalBroadcastManager.getInstance(this).sendBroadcast(hermessage);
        }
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

    @Override
    protected void onDestroy() {
        // Removes a pending trust retry so promptTrustCert cannot run after the page is destroyed.
        retryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
