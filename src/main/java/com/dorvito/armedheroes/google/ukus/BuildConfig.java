package com.dorvito.armedheroes.google.ukus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
