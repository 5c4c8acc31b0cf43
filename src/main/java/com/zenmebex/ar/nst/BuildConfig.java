package com.zenmebex.ar.nst;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
