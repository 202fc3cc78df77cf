/*
 * Compile-time build settings: package name, debug flag, build type, environment, version code and
 * name, and the server host from which Constants builds its endpoint URLs.
 */
package com.netease.mobidroid;

public final class BuildConstants {

    public static final String PACKAGE_NAME = "com.netease.mobidroid";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String ENVIRONMENT = "Prod";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "2.2.8";
    public static final String SERVER_HOST = "analytics.example";

}
