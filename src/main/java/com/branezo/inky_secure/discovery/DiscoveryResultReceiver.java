/*
 * Handles the local broadcasts AddEmailAccountPage registers for while resumed. DISCOVERY_RESULT
 * carries a DiscoveryEvent in its Result extra, and each event moves the page on by reading and
 * setting the page's shared flags and fields and calling DiscoveryManager. SHOW_ALERT displays an
 * alert built from its Style, Title and Message extras. Classification, OAuth and discovery are
 * chained here: OAUTH_DATA starts Google sign-in, OAUTH_TOKENS asks for classification, and a
 * classify result with providerPending set starts discovery.
 */
package com.branezo.inky_secure.discovery;

import com.branezo.inky_secure.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.branezo.inky_secure.Constants;
import com.branezo.inky_secure.HelpMessage;
import com.branezo.inky_secure.helper.AppHelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

class DiscoveryResultReceiver
extends BroadcastReceiver {
    final AddEmailAccountPage page;

    DiscoveryResultReceiver(AddEmailAccountPage addEmailAccountPage) {
        this.page = addEmailAccountPage;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.branezo.inky_secure.DISCOVERY_RESULT".equals(action)) {
            DiscoveryEvent result = (DiscoveryEvent)intent.getSerializableExtra("Result");
            if (result != null) {
                Log.d("AddEmailAccountPage::_receiver", "Got discovery result of " + result.toString());
                // credentialsChecked is set before branching, so the resubmit below passes
                // validation. With an OAuth attempt pending, discovery starts; after a
                // submit-triggered request, the submit is retried; a repeated result with neither
                // resets the page. A first result with neither, as after EmailFocusChangeListener,
                // only sets the flag.
                if (result == DiscoveryEvent.CLASSIFY_RESULT) {
                    boolean previouslyChecked = this.page.credentialsChecked;
                    this.page.credentialsChecked = true;
                    if (this.page.providerPending) {
                        AppHelper.hideProgressSpinner(this.page);
                        AppHelper.showProgressSpinner(this.page);
                        AppHelper.setProgressStatusMessage(this.page, this.page.getString(R.string.discoverystatus_searching));
                        DiscoveryManager.requestDiscovery();
                    } else if (this.page.discoveryStarted) {
                        this.page.discoveryStarted = false;
                        AppHelper.hideProgressSpinner(this.page);
                        this.page.submitCredentials();
                    } else if (previouslyChecked) {
                        AppHelper.hideProgressSpinner(this.page);
                        AppHelper.showToastRes(this.page, R.string.discovery_already_classified, true);
                        this.page.resetState();
                    }
                } else if (result == DiscoveryEvent.HELP) {
                    ArrayList<HelpMessage> messages = DiscoveryManager.helpMessages;
                    if (messages != null) {
                        // The help text is rebuilt from scratch. Each message's text is followed
                        // by two line breaks, and a non-empty URL adds a link with two more; for
                        // two messages where only the first has a URL, the result is text, link,
                        // text, each followed by two breaks.
                        this.page.helpHtml = "";
                        for (HelpMessage helpMessage : messages) {
                            this.page.helpHtml = this.page.helpHtml + helpMessage.getText() + "<br><br>";
                            String url = helpMessage.getUrl();
                            if (url.isEmpty()) continue;
                            AddEmailAccountPage addEmailAccountPage = this.page;
                            addEmailAccountPage.helpHtml = addEmailAccountPage.helpHtml + "<a href=\"" + url + "\">" + url + "</a><br><br>";
                        }
                        Log.d("AddEmailAccountPage::_receiver", "HELP: " + this.page.helpHtml);
                        Intent helpIntent = new Intent(this.page, AddEmailInfoPage.class);
                        this.page.startActivity(helpIntent.putExtra("Content", this.page.helpHtml));
                    }
                } else if (result == DiscoveryEvent.DUPLICATE) {
                    // Clearing the email field also fires EmailTextWatcher, which resets again and
                    // disables continue.
                    AppHelper.showToastRes(context, R.string.account_already_added, true);
                    this.page.resetState();
                    this.page.passwordInput.getText().clear();
                    this.page.emailInput.getText().clear();
                } else if (result == DiscoveryEvent.DISCOVERY_FAILURE) {
                    AppHelper.hideProgressSpinner(this.page);
                    AppHelper.showDialogTitleRes(this.page, R.string.discovery_failed_title, this.page.getString(R.string.discovery_failed_message, DiscoveryManager.failureMessage));
                } else if (result == DiscoveryEvent.DISCOVERY_SUCCESS) {
                    // Discovery has finished, so the success page opens and this page finishes.
                    Intent successIntent = new Intent(this.page, AddEmailSuccessPage.class);
                    this.page.startActivity(successIntent);
                    AppHelper.hideProgressSpinner(this.page);
                    this.page.finish();
                } else if (result == DiscoveryEvent.OAUTH_DATA) {
                    // Without a client ID no sign-in can be built, so the user is told OAuth is
                    // unavailable and the page resets.
                    if (DiscoveryManager.oauthClientId == null || DiscoveryManager.oauthClientId.isEmpty()) {
                        AppHelper.showDialogTitleRes(this.page, R.string.oauth_unavailable_title, this.page.getString(R.string.oauth_unavailable_message, DiscoveryManager.getProviderName()));
                        this.page.resetState();
                        Log.e("AddEmailAccountPage::OAUTH_DATA", "Invalid client ID");
                        return;
                    }
                    // The scope string is split on single spaces, one Scope per part, so "a b"
                    // gives two; the first is passed as the required scope and the whole array as
                    // the extra ones.
                    String[] scopeNames = DiscoveryManager.oauthScope.split(" ");
                    GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail();
                    Scope[] scopes = new Scope[scopeNames.length];
                    int index = 0;
                    for (String scopeName : scopeNames) {
                        scopes[index] = new Scope(scopeName);
                        ++index;
                    }
                    if (scopes.length > 1) {
                        builder.requestScopes(scopes[0], scopes);
                    } else {
                        builder.requestScopes(scopes[0]);
                    }
                    // Asks for a server auth code for the discovered client ID with the
                    // force-refresh flag true; onActivityResult hands that code to
                    // DiscoveryManager.
                    builder.requestServerAuthCode(DiscoveryManager.oauthClientId, true);
                    GoogleSignInOptions options = builder.build();
                    GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this.page).addConnectionCallbacks(this.page).addOnConnectionFailedListener(this.page).addApi(Auth.GOOGLE_SIGN_IN_API, options);
                    this.page.apiClient = clientBuilder.build();
                    // Cleared before sign-in, so the connection that follows takes onConnected's
                    // sign-out-and-disconnect path.
                    this.page.signInRequired = false;
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.page.apiClient);
                    this.page.startActivityForResult(signInIntent, Constants.AEA_RESULT_OAUTH_SIGNIN);
                    if (this.page.apiClient.isConnected()) {
                    }
                    AppHelper.showProgressSpinner(this.page);
                    AppHelper.setProgressStatusMessage(this.page, this.page.getString(R.string.discoverystatus_connecting, this.page.getString(R.string.google_provider_name)));
                } else if (result == DiscoveryEvent.OAUTH_TOKENS) {
                    // With OAuth tokens available, classification is requested; if providerPending
                    // is still set, its result starts discovery.
                    DiscoveryManager.requestClassify();
                } else if (result == DiscoveryEvent.QUESTIONS) {
                    // Server trust questions are asked one dialog at a time by showQuestionDialog.
                    this.page.showQuestionDialog();
                }
            } else {
                // A result broadcast without a Result extra only shows a toast.
                AppHelper.showToastRes(this.page, R.string.discovery_invalid_result, true);
            }
        } else if ("com.branezo.inky_secure.SHOW_ALERT".equals(action)) {
            // The Message extra is HTML, reduced to plain text for the alert.
            AppHelper.showAlert(this.page, intent.getStringExtra("Style"), intent.getStringExtra("Title"), Html.fromHtml(intent.getStringExtra("Message")).toString());
        }
    }
}
