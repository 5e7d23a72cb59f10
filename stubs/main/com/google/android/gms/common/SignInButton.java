package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play services' sign-in button (not served by any package registry): a plain
 * button labelled for Google sign-in that keeps the scopes it is given.
 */
public final class SignInButton extends Button {
    private Scope[] scopes = new Scope[0];

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }

    public void setScopes(Scope[] scopes) {
        this.scopes = scopes;
    }

    public Scope[] getScopes() {
        return scopes;
    }
}
