// Stand-in: the app's build flags, which the Android build generates; written by hand here.
package so.rework.app.desktop;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
