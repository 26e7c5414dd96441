/*
 * Checks the key held in NxpNfcLib.appKey when init is called, while attach only logs a warning
 * that names the activity's package. init throws GeneralSecurityException on every path, with one
 * message for a null or empty key and another for any other key.
 */
package com.ralvelor.nfclib;

import android.app.Activity;

import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.security.GeneralSecurityException;

/**
 * Validates the licence key given to NxpNfcLib.registerActivity. Only the licence server can
 * validate a key, and none can be reached from this build: every key is refused, and
 * LicenseManager reports no valid licence.
 */
class CryptoHelper {

    /**
     * @param crypto the cipher of the exchange with the licence server
     */
    CryptoHelper(ICryptoGram crypto) {
    }

    /**
     * @throws GeneralSecurityException when the key is not validated (always, here)
     */
    void init() throws GeneralSecurityException {
        if (NxpNfcLib.appKey == null || NxpNfcLib.appKey.isEmpty()) {
            throw new GeneralSecurityException("No licence key was given");
        }
        throw new GeneralSecurityException("The licence key is not validated: no licence server can be reached");
    }

    void attach(Activity activity) {
        // The warning goes to the library log under NxpNfcLib.debugTag, and nothing else about the
        // activity is read or changed.
        NxpLogUtils.w(NxpNfcLib.debugTag, activity.getPackageName()
                + " holds no valid licence: the card factories stay locked");
    }
}
