package com.samsung.groupcast;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
