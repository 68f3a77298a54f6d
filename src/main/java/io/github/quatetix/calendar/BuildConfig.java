package io.github.quatetix.calendar;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.github.quatetix.calendar";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.6";
    public static final int VERSION_CODE = 15;
}
