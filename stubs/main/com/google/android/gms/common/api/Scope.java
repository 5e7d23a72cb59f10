package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OAuth scope (not served by any package registry): holds the
 * scope text.
 */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
