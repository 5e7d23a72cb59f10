package com.branezo.inky_secure;

/**
 * Defines a build version and a flag signifying if this is a debug or release build.
 */
public final class BuildInfo {
    /**
     * Fixed values for a release build with no flavor. VERSION_CODE is the integer paired with
     * VERSION_NAME.
     */
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "com.branezo.inky_secure";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 2052;
    public static final String VERSION_NAME = "3.2.1";
}
