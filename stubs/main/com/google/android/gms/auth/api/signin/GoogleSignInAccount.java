package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' signed-in account (not served by any package registry): the
 * account's address and the one-time server auth code the sign-in produced.
 */
public final class GoogleSignInAccount {
    private final String email;
    private final String serverAuthCode;

    public GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
