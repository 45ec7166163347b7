package com.lordedor.office.service;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
