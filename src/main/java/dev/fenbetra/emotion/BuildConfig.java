package dev.fenbetra.emotion;

/**
 * Injected build variant metadata.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.samplemaker.emotion.qa";
    public static final String BUILD_TYPE = "qa";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.6.0-dev-qa";

    public static final boolean AD_MONETIZATION_ENABLED = false;
    public static final boolean AD_DIRECT_MINOR_ENABLED = false;
    public static final boolean AD_QA_TEST_SUITE = false;
    public static final String BANNER_AD_UNIT = "";
    public static final String INTERSTITIAL_AD_UNIT = "";
    public static final String REWARDED_AD_UNIT = "";
    public static final String DIRECT_MINOR_BANNER_UNIT = "";
    public static final String LEVELPLAY_APP_KEY = "";
}
