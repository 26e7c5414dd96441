/*
 * Static helpers for logcat and file logging, for returning to the login screen and for reading a
 * device identifier, plus two public millisecond defaults that any class can change.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.telnotec.accesscontrolapp.activities.LoginActivity;

public class Utils {

    private static final String TAG = "AccessControlApp";

    /** Default time, in milliseconds, before a result screen closes by itself. */
    public static int timeoutScreenExit = 5000;

    /** Default time, in milliseconds, between two syncs of the offline reads. */
    public static int timeBetweenUpdatesOffline = 60000;

    public static void logMessage(String message) {
        Log.d(TAG, message);
    }

    /**
     * Appends a line to the day's file in BlueCAfullCAH/Logs on external storage, the folder that
     * ReportLogActivity lists. Called from background threads too.
     */
    public static synchronized void logToFile(String tag, String message) {
        Log.i(tag, message);
        File folder = new File(Environment.getExternalStorageDirectory(), "BlueCAfullCAH/Logs");
        // If the folder is missing and can't be created, the line is dropped silently; it has
        // already gone to logcat above.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return;
        }
        // One Date feeds both the file name and the line stamp, so a line written across midnight
        // lands in the file of its own day.
        Date now = new Date();
        File file = new File(folder, "log_" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".txt");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Could not write to " + file, e);
        }
    }

    /**
     * Opens the login screen on a new task, clearing the others. Works from any context and
     * thread.
     */
    public static void gotToLogin(Context ctx) {
        Intent i = new Intent(ctx, LoginActivity.class);
        // NEW_TASK lets a context that isn't an activity start the screen, and CLEAR_TASK drops
        // the back stack so Back can't return to earlier screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
    }

    /**
     * The device's serial number, or its Android id where the system hides the serial.
     */
    public static String getDeviceSerialNumber(Context ctx) {
        String serial = Build.SERIAL;
        // Only a null or UNKNOWN serial leads to ANDROID_ID, so callers can't tell which of the
        // two sources the value came from.
        if (serial == null || Build.UNKNOWN.equals(serial)) {
            serial = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return serial;
    }
}
