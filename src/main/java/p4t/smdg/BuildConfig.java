package p4t.smdg;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
