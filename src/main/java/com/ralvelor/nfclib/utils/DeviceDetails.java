package com.ralvelor.nfclib.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * This class can be used to provide device related information which can be useful for logging
 */
public class DeviceDetails {

    /**
     * Used by getAppDetails; getCountryLocation uses its own argument instead.
     */
    public Context ctxDevice;

    /**
     *
     * Initialize the context
     *
     * @param gActivity
     */
    public DeviceDetails(Context gActivity) {
        ctxDevice = gActivity;
    }

    /**
     * Get device locale information as ISO code
     *
     * @param gActivity Activity
     * @return country name as in ISO format
     */
    public String getCountryLocation(Activity gActivity) {
        // The code comes from the current mobile network, not the locale settings.
        return ((TelephonyManager) gActivity.getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkCountryIso();
    }

    /**
     *
     * Get current date time as per device settings in
     * DateFormat.getDateTimeInstance()
     *
     * @return date time
     */
    public String getDate() {
        return DateFormat.getDateTimeInstance().format(
                Calendar.getInstance().getTime());
    }

    /**
     * Get application name string as provided in its project manifest file
     *
     * @return application name as provided in its project manifest file
     */
    public String getAppDetails() {
        // labelRes is 0 when the label is not a string resource; the package name is then
        // returned.
        int str = ctxDevice.getApplicationInfo().labelRes;
        if (str != 0)
            return ctxDevice.getString(str);

        return ctxDevice.getApplicationInfo().packageName;
    }

    /**
     * Get device name
     *
     * @return device name
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix test. It avoids repeating the maker, e.g. manufacturer "abc" with
        // model "abc X1" gives "Abc X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * null or empty gives ""; only the first character is changed.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Get sdk version number
     *
     * @return sdk version number
     */
    public String getSdkVersion() {
        String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
        return sdkVersion;
    }
}
