package com.brimeria.crowdsourcedcaller;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
