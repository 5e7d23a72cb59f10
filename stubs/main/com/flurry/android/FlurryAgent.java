package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which no package registry serves. It records nothing
 * and sends nothing; it only lets the app's calls run.
 */
public final class FlurryAgent {
    private FlurryAgent() {}

    public static void init(Context context, String apiKey) {}
    public static void setLogEnabled(boolean enabled) {}
    public static void setCaptureUncaughtExceptions(boolean capture) {}
    public static void setReportLocation(boolean report) {}
    public static void setVersionName(String versionName) {}
    public static void setUserId(String userId) {}
    public static void logEvent(String event) {}
    public static void logEvent(String event, Map<String, String> params) {}
    public static void logEvent(String event, Map<String, String> params, boolean timed) {}
    public static void endTimedEvent(String event, Map<String, String> params) {}
}
