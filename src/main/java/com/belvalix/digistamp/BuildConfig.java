package com.belvalix.digistamp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
