/*
 * Static typed getters and setters over one private SharedPreferences file, keyed by the constants
 * here, so callers never open the file themselves.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and session values, kept in SharedPreferences under the keys below. Safe to
 * call from background threads.
 */
public class Preferences {

    /**
     * Renaming this file points every getter at a new, empty store, so all saved values fall back
     * to their defaults.
     */
    private static final String FILE_NAME = "pt.telnotec.accesscontrolapp.preferences";

    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String USERNAME = "USERNAME";
    public static final String CHOSEN_SESSION_ID = "CHOSEN_SESSION_ID";
    public static final String ACCESS_LEVEL = "ACCESS_LEVEL";
    /** JSON of an EventListBundle. */
    public static final String EVENT_LIST = "EVENT_LIST";
    /** JSON of the chosen Event. */
    public static final String EVENT = "EVENT";
    /** Milliseconds. */
    public static final String VALIDATION_SCREEN_TIMEOUT = "VALIDATION_SCREEN_TIMEOUT";
    /** Milliseconds. */
    public static final String TIME_BETWEEN_UPDATES_OFFLINE_READS = "TIME_BETWEEN_UPDATES_OFFLINE_READS";
    public static final String ONLY_OFFLINE_READS = "ONLY_OFFLINE_READS";

    private static SharedPreferences get(Context ctx) {
        // The system hands back the same SharedPreferences object for a given name, so repeated
        // calls share one in-memory copy.
        return ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String defaultValue) {
        return get(ctx).getString(key, defaultValue);
    }

    /**
     * apply returns at once and writes to disk later. The value can be read right after the call,
     * but a failed write is never reported.
     */
    public static void saveString(Context ctx, String key, String value) {
        get(ctx).edit().putString(key, value).apply();
    }

    /**
     * Reading a key saved with another type, such as a string read through getInt, throws
     * ClassCastException.
     */
    public static int getInt(Context ctx, String key, int defaultValue) {
        return get(ctx).getInt(key, defaultValue);
    }

    public static void saveInt(Context ctx, String key, int value) {
        get(ctx).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context ctx, String key, boolean defaultValue) {
        return get(ctx).getBoolean(key, defaultValue);
    }

    public static void saveBoolean(Context ctx, String key, boolean value) {
        get(ctx).edit().putBoolean(key, value).apply();
    }
}
