package com.welrenor.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.welrenor.mobile.trial";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 70;
    public static final String VERSION_NAME = "0.3.16";

    public static final boolean TRIAL_MODE = true;
    public static final boolean IN_PLACE_TRIAL = false;
    public static final String SERVER_BASE_URL = "https://os.server.example";
    public static final String OAUTH_RETURN_SCHEME = "welrenor-trial";
    public static final boolean NATIVE_PROBE = false;
}
