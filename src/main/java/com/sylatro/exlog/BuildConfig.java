package com.sylatro.exlog;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "com.sylatro.exlog";
    public static final String BUILD_TYPE = "debug";
}
