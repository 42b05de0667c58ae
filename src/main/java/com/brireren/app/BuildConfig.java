package com.brireren.app;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.0.5";
    public static final int VERSION_CODE = 4;

    public static final String DOMAIN_POOL_API =
            "https://api.domainpool.example/v1/api/app_domain_pool/";

    public static final String APP_HOST = "https://app.example/";
    public static final String APP_DOMAINS = "https://app.example/";
    public static final String UPDATE_MANIFEST_URL = "https://updates.example/app/king/android.json";
    public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
    public static final String ERROR_THEME = "cn";
    public static final String DOMAIN_MARKER = "";

    public static final String FLAVOR = "king";

    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lutra4.king";

    public static final int MIN_WEBVIEW_MAJOR = 111;
}
