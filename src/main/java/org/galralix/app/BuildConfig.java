package org.galralix.app;

/**
 * Automatic generated {@link BuildConfig}
 * */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    /**
     * Application ID used to uniquely identify the application
     * */
    public static final String APPLICATION_ID = "com.raccoongang.roboticsystems";
    /**
     * Build type used to distinguish between different build variants (e.g., debug, release)
     * */
    public static final String BUILD_TYPE = "debug";
    /**
     * Flavor used to distinguish between different build variants (e.g., dev, staging, prod)
     * */
    public static final String FLAVOR = "develop";

    /**
     * Marketing or user-facing version of the app (e.g., "1.0.1", "2.0.0-beta")
     * */
    public static final String VERSION_NAME = "1.0.1";
    /**
     * Unique integer used internally for versioning (must increase with each release)
     * */
    public static final int VERSION_CODE = 2;
}
