package com.ixdavex.plugin;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
