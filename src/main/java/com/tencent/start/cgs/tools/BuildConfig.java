package com.tencent.start.cgs.tools;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION = "2.1";
    public static final String BUILD_TYPE = "Release";
    public static final String BUILD_NO = "257422";
    public static final String BUILD_TIME = "2024/11/22 15:46:14";
}
