package com.normenex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.normenex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "0.17.0-beta";
    public static final String REPORT_API_BASE_URL = "https://normenex-api.example";
}
