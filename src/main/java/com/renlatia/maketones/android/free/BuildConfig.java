package com.renlatia.maketones.android.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
