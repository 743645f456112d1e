package com.example.flymestatusbarsizer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.fiyme.statusbarsizer";
    public static final String VERSION_NAME = "202612091307";
    public static final int VERSION_CODE = 2026120913;
    public static final String BUILD_DATE = "2026-12-09 13:07:11";
    public static final String BUILD_TYPE = "release";
    public static final boolean ENABLE_LAUNCHER_TRACE = false;
    public static final boolean DEBUG = false;
}
