package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' sign-in result (not served by any package registry): a
 * success carries the signed-in account.
 */
public final class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
