package gov.talteren.dabus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
