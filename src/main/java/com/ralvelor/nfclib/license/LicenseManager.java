/*
 * Answers licence questions through static methods only. isLicenseValid returns false, and every
 * permission check returns its value, so each of them is false as well. The private constructor
 * prevents instances.
 */
package com.ralvelor.nfclib.license;

/**
 * The library's licence. A licence is valid only once CryptoHelper has validated the key given to
 * NxpNfcLib.registerActivity with the licence server. No licence server can be reached from this
 * build, so CryptoHelper refuses every key: no licence is valid, and the card factories'
 * getInstance() throws.
 */
public final class LicenseManager {

    /**
     * Shared by all threads; only incrementCounter changes it, and it does so under the class
     * lock.
     */
    private static int counter = 0;

    private LicenseManager() {
    }

    public static boolean isLicenseValid() {
        return false;
    }

    /**
     * @return whether the licence grants the full card classes rather than the reduced ones
     */
    public static boolean isAdvanced() {
        return isLicenseValid();
    }

    public static boolean isDESFireEV1Allowed() {
        return isLicenseValid();
    }

    public static boolean isDESFireEV2Allowed() {
        return isLicenseValid();
    }

    public static boolean isNtagAllowed() {
        return isLicenseValid();
    }

    public static boolean isUltralightAllowed() {
        return isLicenseValid();
    }

    /**
     * Counts one authentication with a card.
     */
    public static synchronized void incrementCounter() {
        // counter++ is a read followed by a write, so synchronized keeps concurrent increments
        // from being lost.
        counter++;
    }
}
