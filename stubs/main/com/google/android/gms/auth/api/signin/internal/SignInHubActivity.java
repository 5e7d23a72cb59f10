package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for Google Play services' sign-in screen (not served by any package registry). It
 * answers at once as a user who picks an account and agrees: RESULT_OK with a fresh one-time server
 * auth code for the requested client id.
 */
public class SignInHubActivity extends Activity {
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    public static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(EXTRA_SERVER_CLIENT_ID, getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID));
        result.putExtra(EXTRA_SERVER_AUTH_CODE, "4/" + UUID.randomUUID().toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
