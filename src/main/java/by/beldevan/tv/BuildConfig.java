package by.beldevan.tv;

/**
 * Build-time flags consumed by app code.
 */
public final class BuildConfig {
    public static final String  APPLICATION_ID = "by.beldevan.tv";
    public static final String  BUILD_TYPE     = "release";
    public static final String  FLAVOR         = "sideload";
    public static final int     VERSION_CODE   = 483760;
    public static final String  VERSION_NAME   = "2.0.0";
    public static final boolean DEBUG          = false;
    public static final boolean SELF_UPDATE    = true;
}
