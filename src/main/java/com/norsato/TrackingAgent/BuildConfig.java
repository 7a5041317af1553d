package com.norsato.TrackingAgent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.norsato.trackingAgent";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "norsato";
    public static final int VERSION_CODE = 32;
    public static final String VERSION_NAME = "3.2";
}
