package com.cymedor.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cymedor.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean PAYMENTS_ENABLED = false;
    public static final boolean PAYMENT_DEMO = true;
    public static final String WECHAT_APP_ID = "";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.1.2";
}
