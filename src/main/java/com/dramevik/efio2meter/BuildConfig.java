package com.dramevik.efio2meter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
