package com.galvovik.remotedesk;

/**
 * Automatski generisana klasa (read-only). Daje pristup build vremenskim
 * konstantama specificnim za ovaj flavor/build type par.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.galvovik.remotedesk";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "combo";
    public static final int VERSION_CODE = 30038;
    public static final String VERSION_NAME = "3.0.38";
    public static final String ROLE = "combo";
}
