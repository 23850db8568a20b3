package com.evvelia.goons;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
