package com.telreno.spades;

/**
 * Build constants (Gradle generates this class in an Android build). Only the build type is read.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
}
