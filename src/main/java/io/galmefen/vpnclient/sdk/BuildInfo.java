/*
 * Holds fixed build settings as compile-time constants: a debug flag, application id, build type,
 * flavor, API base address, build timestamp and version name.
 */
package io.galmefen.vpnclient.sdk;

/**
 * Compile-time build metadata.
 */
public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.galmefen.vpnclient";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final String BASE_URL = "https://api.vpn-sdk.example/api/v1/";
    public static final long TIMESTAMP = 1707603193924L;
    public static final String VERSION_NAME = "1.0.0-beta02";
}
