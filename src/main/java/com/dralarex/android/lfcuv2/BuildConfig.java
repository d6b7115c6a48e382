package com.dralarex.android.lfcuv2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
