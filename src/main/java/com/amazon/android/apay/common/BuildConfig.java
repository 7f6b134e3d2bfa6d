package com.amazon.android.apay.common;

public final class BuildConfig
{
    // The name of the package
    public static final String LIBRARY_PACKAGE_NAME = "com.amazon.android.apay.common";

    // Build specific config settings
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
