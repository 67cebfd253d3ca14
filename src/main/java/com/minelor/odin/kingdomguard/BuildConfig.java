package com.minelor.odin.kingdomguard;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.minelor.odin.kingdomguard";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 8973;
    public static final String VERSION_NAME = "1.0.604";
}
