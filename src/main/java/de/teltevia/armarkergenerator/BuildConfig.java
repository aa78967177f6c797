package de.teltevia.armarkergenerator;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
