package com.telnedor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
