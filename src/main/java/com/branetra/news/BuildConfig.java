package com.branetra.news;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.branetra.news.oz";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "oz";
    public static final int VERSION_CODE = 311;
    public static final String VERSION_NAME = "3.4.1";
}
