package com.elvevia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
