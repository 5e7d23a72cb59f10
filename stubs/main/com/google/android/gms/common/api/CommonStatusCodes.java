package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' common status codes (not served by any package registry);
 * the values are the library's.
 */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int CANCELED = 16;
}
