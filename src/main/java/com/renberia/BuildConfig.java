package com.renberia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
