package com.sytera.rexracer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
