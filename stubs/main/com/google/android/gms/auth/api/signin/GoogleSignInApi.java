package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' sign-in API (not served by any package registry). The sign-in
 * intent opens SignInHubActivity, which answers as a user who signs in: it returns a server auth
 * code for the client id the options asked for. A result without that code is a failed sign-in.
 */
public final class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
        Object options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options instanceof GoogleSignInOptions)
            intent.putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, ((GoogleSignInOptions) options).getServerClientId());
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String authCode = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_SERVER_AUTH_CODE);
        if (authCode == null)
            return new GoogleSignInResult(null);
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_EMAIL), authCode));
    }

    public void signOut(GoogleApiClient client) {
    }
}
