package ru.jalsator.easycamera;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
