package com.reporting.analytics;

/**
 * Stand-in for the user-reporting analytics client, which no package registry serves. It records
 * nothing; it only lets the app's calls run.
 */
public final class UserReporter {
    private UserReporter() {}

    public static void setUserId(String id) {}
    public static void setUserName(String name) {}
    public static void setUserEmail(String email) {}
}
