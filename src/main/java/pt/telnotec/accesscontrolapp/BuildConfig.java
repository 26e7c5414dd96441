package pt.telnotec.accesscontrolapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "pt.telnotec.accesscontrolapp.fullhibrid";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "fullCAH";
    public static final int VERSION_CODE = 63;
    public static final String VERSION_NAME = "2.30";
    public static final boolean offlineMod = true;
    public static final String ENDPOINT = "http://backend.example/";
    public static final int appTypeId = 7;
    public static final EnumAppFeatures APP_FEATURES = EnumAppFeatures.FULL;
}
