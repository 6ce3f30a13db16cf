package net.bribetra.smartmallmobilehospital;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
