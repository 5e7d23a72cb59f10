package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api descriptor (not served by any package registry). It only
 * names an API that a GoogleApiClient is built with.
 */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
