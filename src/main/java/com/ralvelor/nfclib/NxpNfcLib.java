/*
 * Identifies the kind of contactless card behind an Android Tag and hands a typed card object to
 * one method of a registered Inxpnfclibcallback. A tag arrives through filterIntent, or through
 * reader mode, where the reader callback stores it in currentTag and a Handler replays it into
 * detectCard. detectCard tries the IsoDep detectors, then the NfcA detectors, then the NfcV
 * detector. Each detector points the shared LibraryManager at a fresh AndroidApduHandler and
 * ProtocolDetails, asks a factory for a card object, and throws CardDispatchedException once a
 * callback has fired. registerActivity must run first, and most literal strings are rebuilt at run
 * time by stringDecodeED.
 */
package com.ralvelor.nfclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.clonedetection.UltralightCloneDetection;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.desfire.IDESFireConstants;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.desfire.IDESFireEV2;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.icode.ICodeFactory;
import com.ralvelor.nfclib.icode.ICodeSLI;
import com.ralvelor.nfclib.icode.ICodeSLIL;
import com.ralvelor.nfclib.icode.ICodeSLIS;
import com.ralvelor.nfclib.icode.ICodeSLIX;
import com.ralvelor.nfclib.icode.ICodeSLIX2;
import com.ralvelor.nfclib.icode.ICodeSLIXL;
import com.ralvelor.nfclib.icode.ICodeSLIXS;
import com.ralvelor.nfclib.icode.IICode;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyStoreFactory;
import com.ralvelor.nfclib.keystore.hardware.HardwareKeyStore;
import com.ralvelor.nfclib.ntag.INTag;
import com.ralvelor.nfclib.ntag.NTAGI2Cplus;
import com.ralvelor.nfclib.ntag.NTag203x;
import com.ralvelor.nfclib.ntag.NTag210;
import com.ralvelor.nfclib.ntag.NTag213215216;
import com.ralvelor.nfclib.ntag.NTag213F216F;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ntag.NTagI2C;
import com.ralvelor.nfclib.plus.IPlusS;
import com.ralvelor.nfclib.plus.IPlusSE;
import com.ralvelor.nfclib.plus.IPlusX;
import com.ralvelor.nfclib.plus.PlusFactory;
import com.ralvelor.nfclib.plus.PlusSL1;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.Ultralight;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightFactory;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.File;
import java.io.IOException;

/**
 * Entry point of the library: detects NFC cards and dispatches them to the registered callback.
 */
public final class NxpNfcLib {

    /**
     * Public constant; getLibraryVersion builds its own string with stringDecodeED and does not
     * read this field.
     */
    public static final String LIB_VERSION = "4.1.1552";

    // Encoded string table, read by stringDecodeED; must be initialized before the fields below use it.
    private static final byte[] stringData = {51, -31, -74, -42, -33, -5, 84, -69, -17, 69, -10, 8, -15, 17, 8, 3, -28, 19, 3,
            7, -16, 17, -17, -7, 4, 3, 5, -17, 13, 37, -35, -41, 11, -18, 0, 10, 6, 67, -8, -37, -28, 2, -1, -12, 84,
            -78, -1, -5, 84, -66, -3, 69, -83, -2, 5, 0, 1, -3, -2, 15, 1, 68, -73, -5, 78, -78, -1, 1, 65, -33, -10, 8,
            48, -67, -12, 1, -6, 2, 3, 3, 0, 7, -13, 73, -51, 12, -3, 8, 68, -41, 5, 10, 26, 4, 3, 5, -17, 13, 37, -48,
            -28, -9, 2, -28, -7, -2, 85, -51, 7, 27, 4, 3, 5, -17, 13, 37, -53, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84,
            -37, -17, 37, -33, -5, 84, -65, -1, -10, 7, 69, -84, 5, 79, -71, 2, -15, 84, -84, 12, 3, 69, -82, 13, -12,
            -4, 16, -14, -1, 15, 1, 68, -80, 11, -13, 5, 4, -10, 0, 10, -6, 1, -5, 69, -6, 19, -6, 21, 1, -5, -16, 15,
            -7, -13, 10, -14, 3, 6, 5, 5, -10, 5, -15, 5, 43, -51, -22, -17, 21, 43, 26, -6, 19, -6, 21, 2, -3, -40, 6,
            -5, 7, 71, -84, 5, 79, -67, 2, -11, 0, 76, -66, 1, -2, -8, 75, -80, 4, -9, 2, -6, 19, -6, 39, -41, 23, -17,
            35, -80, 4, -9, 2, -33, -5, 84, -65, -1, -10, 7, 69, -84, 5, 79, -65, -2, 0, -2, -14, 0, 83, -84, 12, 3, 69,
            -48, -17, -2, -8, 10, -6, 2, 69, -41, -37, 8, -9, 65, -30, -11, 0, 10, 1, -2, -8, 75, -83, -2, 18, 0, -2,
            -14, 0, -41, 11, -18, 0, 10, 6, 14, 12, 5, -13, 10, -14, 3, 6, 5, 54, -66, 11, -13, 5, 4, -10, 0, 10, -6, 1,
            64, -19, -2, 0, -2, -14, 0, -12, 17, 9, -15, -3, 8, -3, 7, -20, 12, -1, 19, -19, 15, -23, -8, 2, 17, -11, 3,
            2, -1, -12, 84, 0, -51, 21, -2, -11, -4, 11, -6, 1, 52, 26, -1, -15, 15, 2, -17, 11, -5, 7, 71, -83, -1, 19,
            -17, -2, -26, -12, 11, -1, 69, -68, -1, -15, 15, 2, -17, 11, -6, 1, 78, -23, -15, -3, 8, -3, 7, 75, -80, 11,
            -13, 5, 4, -10, 0, 10, -6, 1, -5, 83, -82, 13, -12, -4, 12, -9, 13, 1, 0, 0, -1, 1, -1, 7, -7, 6, -6, 3, -1,
            -46, 48, -3, 1, -43, -3, 51, -3, -5, -40, 49, -7, 1, -46, 46, -45, 2, -2, 51, 0, 6, -12, 11, -1, 37, -51, 7,
            3, -28, 7, 4, -18, 14, 69, -44, -35, 14, -3, 68, -84, 12, 3, 69, -43, -26, -20, 89, -51, -33, 5, -3, 13,
            -28, 7, 4, -18, 14, 69, -50, -19, -2, -2, -10, -1, 15, -13, 82, -89, 10, -6, 3, 82, -33, -34, -17, 11, -13,
            13, -11, -5, 89, -66, -3, -1, -9, -3, 13, 69, -67, 2, -11, 0, 3, -5, 7, 71, -65, -13, -11, 89, -33, -15, 7,
            -42, 69, -41, -3, 1, 9, 69, -68, -1, -15, 15, 2, -17, 15, 1, 54, -23, -8, 2, 17, -11, 3, 2, -1, -12, 47,
            -17, 37, 17, -68, -1, -15, 15, 2, -17, 15, 1, -17, -2, -8, 10, -6, 2, 69, -46, -19, -12, 8, 69, -46, -33,
            -5, 84, -70, -9, -6, 7, 10, 54, 6, -3, 3, -3, -4, 0, 3, 6, -12, 11, -1, 37, -51, 7, 3, 28, -38, -21, -24,
            20, -13, 62, 20, -68, -1, -15, 15, 2, -17, 11, -6, 1, 78, -41, 11, -18, 0, 10, 6, 67, -37, -17, 37, 17, -20,
            -23, 43, -35, -30, -17, 14, 68, -68, -1, -15, 15, 2, -17, 15, 1, -6, 19, -6, 21, 1, -5, 4, 3, 5, -17, 13,
            37, -53, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -35, -6, 19, -6, 21, 1, -4, 4, 3, 5, -17, 13, 37, -36, -1,
            -14, 13, -35, -9, 13, 69, -37, -17, 37, -6, 19, -6, 21, 1, -2, 4, 3, 5, -17, 13, 37, -53, -23, -8, 2, 17,
            -11, 3, 2, -1, -12, 6, -12, 11, -1, 37, -51, 7, 3, 28, -31, -6, 19, -6, 21, 1, 1, -1, -15, 15, 2, -17, 11,
            -5, 7, 71, -73, 6, -12, 11, -1, -3, 9, 7, 1, 68, -79, -6, 1, 84, -36, -1, -14, 13, -35, -9, 13, 68, 0, 1,
            -45, 10, -14, 3, 6, 5, 68, -41, 5, 10, 26, -41, 11, -18, 0, 10, 6, 67, -37, -17, 37, 17, -17, -26, 43, -35,
            -30, -17, 14, 68, -68, -1, -15, 15, 2, -17, 15, 1, 6, -12, 11, -1, 37, -51, 7, 3, -15, 38, 4, 3, 5, -17, 13,
            37, -48, -28, -9, 2, 83, -51, 14, 19, -6, 71, -79, 13, -8, 5, 2, -17, 84, -67, 2, -13, 0, -1, -5, 84, -66,
            -3, 69, -78, -7, 9, 0, 7, 3, 30, -17, 37, 17, -79, 13, -8, 5, 2, -17, 84, -73, -10, 83, -78, -7, 9, 0, -13,
            10, -14, 3, 6, 5, 54, -64, 8, 3, 53, -51, -2, -17, 11, -6, 1, 64, -32, 10, -1, -1, -25, 27, -5, -10, 16,
            -12, -7, 17, -13, 13, 1, -47, 13, 4, -19, 11, -5, 7, 71, -80, 4, -9, 2, 83, -79, 13, -8, 5, 2, -17, 6, -12,
            11, -1, 37, -51, 7, 3, -15, 43, -38, -6, 19, -6, 39, -41, 23, -17, -6, 19, -6, 21, 1, -2, -19, -48, -28, -9,
            2, 83, -51, 14, 6, -12, 11, -1, 37, -51, 7, 3, -15, 43, -31, 6, -12, 11, -1, 37, -51, 7, 3, -15, -28, -6,
            19, -6, 21, 2, -3, -19, -13, 10, -14, 3, 6, 5, 54, -64, 8, 3, 53, -55, -19, 4, 2, 17, 51, -38, 19, -6, 4, 3,
            5, -17, 13, -14, 15, -7, 43, -46, -10, 8, 66, -53, -12, 2, -2, 13, -14, 14, -9, 11, -2, -13, 10, -14, 3, 6,
            5, 54, -64, 8, 3, 53, -51, -2, -17, 11, -6, 1, 64, -38, 19, -6, -24, 27, -5, -10, 16, -12, -7, 17, -13, 13,
            1, -28, 7, 4, -18, 14, 69, -69, -9, 13, -1, -10, 7, 69, -70, -9, 3, 0, -3, -8, 14, -5, 7, 71, -80, 11, -13,
            5, 4, -10, 0, 10, -6, 1, -5, 83, -73, -5, 78, -65, -13, 10, -14, 3, 6, 5, 68, -77, 12, -13, 5, 3, 1, -14,
            -1, 84, -65, -13, 10, 68, -82, 13, 3, -19, 12, -3, 8, 54, 14, 22, -39, 8, 9, -65, -13, 10, -14, 3, 6, 5, 54,
            -66, 11, -13, 5, 4, -10, 0, 10, -6, 1, 64, -19, -2, 0, -2, -14, 0, -12, 17, 9, -15, -3, 8, -3, 7, -20, 12,
            -1, 19, -19, 15, 37, 22, -22, 0, -11, 11, -18, 9, 9, -65, -13, 10, -14, 3, 6, 5, 54, -66, 11, -13, 5, 4,
            -10, 0, 10, -6, 1, 64, -27, -5, -6, 15, -13, 4, 9, -15, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -37, -17,
            37, 17, -67, -5, 3, 2, -8, -13, 10, -14, 3, 6, 5, 54, -64, 8, 3, 53, -51, -2, -17, 11, -6, 1, 64, -38, 15,
            2, -5, -23, 27, -5, -10, 16, -12, -7, 17, -13, 13, 1, -9, 13, -1, -10, 7, 19, -19, 4, -3, -1, -13, 37, -34,
            11, -1, 69, -33, -15, 7, 41, -73, -10, 83, -46, -33, -5, 84, -51, -34, 5, 0, 1, -3, -2, 15, 1, 68, -66, -3,
            -7, -3, -8, 87, -33, -15, 7, 41, -44, 7, -17, 17, -7, 44, -17, -8, -41, -3, 1, 9, 69, -36, -33, -15, 15, 2,
            -17, 15, 1};

    /**
     * Base for many lengthKey arguments below, and nothing in this class assigns it. With 142, an
     * argument of stringSeed - 5 is 137, so stringDecodeED returns 148 - 137 = 11 characters.
     */
    private static int stringSeed = 142;

    /**
     * Created once in getInstance. Every detector reconfigures its APDU handler and logger and
     * passes its support modules to the card factories.
     */
    private static LibraryManager libraryManager;
    /**
     * Support modules taken from libraryManager in getInstance; detectDesfireCard passes them to
     * initializeSAM.
     */
    private static CustomModules customModules;
    /**
     * Created and attached only in registerActivity, and only when the required permission is
     * found.
     */
    private static CryptoHelper cryptoHelper;
    /**
     * Set by registerActivity. Reader mode, dialogs and foreground dispatch need it, and
     * detectCard needs it together with appKey before it does anything.
     */
    private static Activity activity = null;
    private static NxpNfcLib instance = null;
    /**
     * Seeded from CustomModules in getInstance and replaceable through loadKeyStore. Its type
     * decides whether detectDesfireCard runs initializeSAM.
     */
    private static IKeyStore keyStore = null;
    /**
     * Decoded once during class initialisation and returned unchanged by getSignature.
     */
    private static String signature = stringDecodeED((byte) -stringData[1101], 131, 309);

    /**
     * Package-visible. registerActivity sets it before any check, so isActivityRegistered depends
     * only on it and activity being non-null.
     */
    static String appKey = null;

    /**
     * Static, so the callback passed most recently to filterIntent or the deprecated
     * setNfcControllerMode receives every later detection, including the one from the static
     * checkClassicEV1.
     */
    private static Inxpnfclibcallback callback = null;
    /**
     * True from a successful setNfcControllerMode until resetNfcControllerMode. While it is set,
     * filterIntent(Intent) stores the tag but runs no detection.
     */
    private static boolean readerModeEnabled = false;
    static String debugTag = stringDecodeED((byte) stringData[231], 116, 897);
    /**
     * Filled only when registerActivity finds the required permission: a Settings.Secure value at
     * index 0 and Build.SERIAL at index 1.
     */
    static String[] deviceIds = null;
    /**
     * Decimal string from getApkLength, set in the same branch as deviceIds.
     */
    static String apkSize = null;


    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private NxpNfcLib() {
    }

    public final String getSignature() { return signature; }
    /**
     * <p>Returns the singleton instance of the NxpNfcLib class, creating it on first use.
     */
    public static NxpNfcLib getInstance() {
        // The first call builds the LibraryManager, its support modules and the default key store
        // before the instance exists. Later calls return the same object and leave these static
        // fields as they are.
        if (instance == null) {
            libraryManager = new LibraryManager();
            customModules = libraryManager.getSupportModules();
            keyStore = CustomModules.getKeyStore();
            instance = new NxpNfcLib();

        }
        return instance;
    }


    /**
     * <p> Returns the names of the supported cards.
     *
     * @return String[]
     */
    public final String[] getSupportedCards() {
        // Fixed 24 slots, each decoded from a different offset. The list depends on neither the
        // card nor registration.
        String list[] = new String[24];

        list[0] = stringDecodeED((byte) -stringData[438], (short) (stringSeed & 0x3e3), 634);
        list[1] = stringDecodeED((byte) -stringData[438], (short) (stringSeed - 5), 1216);
        list[2] = stringDecodeED((byte) -stringData[438], (short) (stringSeed & 0x3f7), 498);
        list[3] = stringDecodeED((byte) -stringData[438], 131, 611);
        list[4] = stringDecodeED((byte) -stringData[438], 129, 658);
        // The lengthKey for this entry is derived from the decoded start byte itself, so the start
        // and the length both follow the table entry at index 438.
        byte b = (byte) -stringData[438];
        list[5] = stringDecodeED(b, (short) (b | 0x52), (short) (stringSeed | 0x421));
        list[6] = stringDecodeED((byte) stringData[437], (short) (stringSeed - 1), 1111);
        list[7] = stringDecodeED((byte) stringData[437], (short) (stringSeed - 2), 378);
        list[8] = stringDecodeED((byte) stringData[437], 135, 1083);
        list[9] = stringDecodeED((byte) -stringData[438], (short) stringData[1296], 1285);
        list[10] = stringDecodeED((byte) stringData[437], (short) (stringSeed - 2), 336);
        list[11] = stringDecodeED((byte) stringData[437], (short) (stringSeed - 1), 585);
        list[12] = stringDecodeED((byte) stringData[437], (short) (stringSeed - 1), 617);
        list[13] = stringDecodeED((byte) stringData[437], (short) (stringSeed - 1), 640);
        list[14] = stringDecodeED((byte) stringData[437], (short) (stringSeed - 1), 664);
        list[15] = stringDecodeED((byte) stringData[437], (short) (stringSeed - 2), 371);
        list[16] = stringDecodeED((byte) stringData[437], (short) (stringSeed - 2), 1138);
        list[17] = stringDecodeED((byte) stringData[1273], (short) (stringSeed - 3), 866);
        list[18] = stringDecodeED((byte) stringData[1273], (short) (stringSeed - 5), 595);
        // Same pattern: the offsetKey is derived from the lengthKey s, so one change to stringSeed
        // shifts both.
        byte b1 = (byte) stringData[1273];
        short s = (short) (stringSeed - 5);
        list[19] = stringDecodeED(b1, s, (short) (s | 0x244));
        list[20] = stringDecodeED((byte) stringData[1273], (short) (stringSeed - 4), 346);
        list[21] = stringDecodeED((byte) stringData[1273], (short) (stringSeed & 0x3f8), 357);
        list[22] = stringDecodeED((byte) stringData[1273], (short) (stringSeed & 0x3f8), 389);
        list[23] = stringDecodeED((byte) stringData[1273], (short) (stringSeed - 5), 508);


        return list;
    }

    /**
     * <p>Loads the key store used by the library.
     *
     * @param keyStore
     */
    public final void loadKeyStore(final IKeyStore keyStore) {
        // Replaces the static key store, so the change affects every later detection and every
        // getKeyStoreType call.
        this.keyStore = keyStore;
    }

    /**
     * <p>Returns the currently configured key store; throws NullPointerException when none is set.
     *
     * @return IKeyStore The configured KeyStore.
     */
    public final IKeyStore getKeyStore() {
        // Throws NullPointerException with a decoded message instead of returning null.
        if (null == keyStore) {
            byte b = (byte) stringData[72];
            throw new NullPointerException(stringDecodeED(b, (short) (b | 0x4b), 858));
        }
        return keyStore;
    }

    /**
     * <p>Returns the type of the currently configured key store.
     *
     * @return KeyStoreType
     */
    public final KeyStoreFactory.KeyStoreType getKeyStoreType() {
        // Only a HardwareKeyStore counts as hardware. Any other implementation, and also a null
        // key store, reports SOFTWARE.
        if (keyStore instanceof HardwareKeyStore) {
            return KeyStoreFactory.KeyStoreType.HARDWARE;
        } else {
            return KeyStoreFactory.KeyStoreType.SOFTWARE;
        }
    }

    /**
     * <p>
     * Enables reader mode on the registered activity and passes discovered tags to the given callback.
     * <p>
     * This method must be called after registerActivity method.
     */
    @Deprecated
    public final void setNfcControllerMode(final int extraValue, Inxpnfclibcallback callback) throws SmartCardException {
        // enableReaderMode exists only from API level 19, so older devices get SmartCardException
        // with code 2 instead.
        if (Build.VERSION.SDK_INT < 19) {
            throw new SmartCardException(stringDecodeED((byte) stringData[9], 92, (short) -stringData[991]), 2);
        }

        // The activity from registerActivity is needed both to obtain the adapter and as the owner
        // of reader mode.
        if (activity == null)
            throw new RuntimeException(stringDecodeED((byte) stringData[72], 94, 834));

        this.callback = callback;
        // The Handler binds to the Looper of the calling thread, so detectCard later runs on that
        // thread and not on the thread that delivers onTagDiscovered.
        handler = new Handler(handlerCallback);
        Bundle bundle = new Bundle();
        // extraValue travels in the reader-mode extras bundle under a decoded key.
        bundle.putInt(stringDecodeED((byte) -stringData[159], (short) (stringSeed - 2), 293), extraValue);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);

        // The flags value 15 is 1|2|4|8, the NfcAdapter reader flags for NFC-A, NFC-B, NFC-F and
        // NFC-V. Other technologies are not polled.
        nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                NxpLogUtils.d("NXP_NFC_LIBRARY", "TAG is Discovered from ReaderCallBack...");
                // The tag is kept in the instance field because the empty message carries no
                // payload; handlerCallback reads it back from there.
                currentTag = tag;
                handler.sendEmptyMessage(0);
            }
        }, 15, bundle);

        // Marks reader mode as active, so filterIntent(Intent) stops running detection for intents
        // it receives.
        readerModeEnabled = true;
    }

    /**
     * <p>
     * Enables reader mode on the registered activity with the given reader callback and flags.
     * <p>
     * This method must be called after registerActivity method.
     */
    public final void setNfcControllerMode(final int extraValue,
                                           final NfcAdapter.ReaderCallback callback,
                                           final int pollingFlags)
            throws SmartCardException {
        // Same API-level guard and exception code as the deprecated overload.
        if (Build.VERSION.SDK_INT < 19) {
            throw new SmartCardException(stringDecodeED((byte) stringData[9], 92, (short) -stringData[991]),
                    2);
        }

        if (activity == null)
            throw new RuntimeException(stringDecodeED((byte) stringData[72], 94, 834));

        // Unlike the deprecated overload, this one sets up no Handler, and the caller's
        // ReaderCallback receives tags directly. This class then runs detectCard only when that
        // callback passes the tag to filterIntent(Tag).
        Bundle bundle = new Bundle();
        bundle.putInt(stringDecodeED((byte) -stringData[159], (short) (stringSeed - 2), 293), extraValue);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // pollingFlags goes to the platform unchanged, and readerModeEnabled is set exactly as in
        // the deprecated overload.
        nfcAdapter.enableReaderMode(activity, callback, pollingFlags, bundle);
        readerModeEnabled = true;
    }

    /**
     * <p>
     * Disables reader mode on the registered activity.
     */
    public final void resetNfcControllerMode() {
        // Below API 19 the call does nothing, including no activity check.
        if (Build.VERSION.SDK_INT >= 19) {

            if (activity == null)
                throw new RuntimeException(stringDecodeED((byte) stringData[72], 94, 834));

            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);

            nfcAdapter.disableReaderMode(activity);

            // Cleared only after disableReaderMode returns; from then on filterIntent(Intent) runs
            // detection again.
            readerModeEnabled = false;
        }
    }

    /**
     * <p>Filters the intent based on the action of the intent.
     */
    public final void filterIntent(final Intent intent, final Inxpnfclibcallback callback) throws
            CloneDetectedException {
        // Only three decoded action names are accepted. For any other action, an intent without
        // the tag extra, or active reader mode, the callback is stored and nothing else happens.
        String action = intent.getAction();
        this.callback = callback;
        byte b = (byte) stringData[68];
        if (stringDecodeED((byte) stringData[68], 114, (short) (stringData[469] - 1)).equals(action)
                || stringDecodeED(b, (short) (b | 0x32), 286).equals(action)
                || stringDecodeED((byte) stringData[68], 114, 441).equals(action)) {
            if (intent.hasExtra(stringDecodeED(b, (short) (b | 0x3e), 329))) {
                // The extra is read under the same decoded name that hasExtra tested, and cast to
                // Tag.
                currentTag = (Tag) intent.getParcelableExtra(stringDecodeED(b, (short) (b | 0x3e), 329));

                // detectCard returns normally only when no detector claimed the tag, which is the
                // one case that reaches onCardNotSupported. A dispatch jumps to the catch instead.
                if (!readerModeEnabled) {
                    try {
                        detectCard();
                        callback.onCardNotSupported(currentTag);
                    } catch (CardDispatchedException e) {
                        // CardDispatchedException means a callback method already ran, so only a
                        // debug line is logged.
                        NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                                stringDecodeED((byte) stringData[233], (short) (stringSeed & 0x3f5), 1036));
                    }
                    // Reached whether or not a card was recognised. CloneDetectedException is not
                    // caught here and propagates to the caller.
                    return;
                }
            }

        }
    }

    /**
     * <p>Detects the card behind the given tag and reports it to the callback.
     */
    public final void filterIntent(final Tag tag, final Inxpnfclibcallback callback) throws
            CloneDetectedException {
        // A null tag is rejected before any state changes, so currentTag and callback keep their
        // previous values.
        if (tag == null)
            throw new IllegalArgumentException(stringDecodeED((byte) stringData[6], 123, 485));

        // Both are stored before detection because detectCard and the detectors read them from the
        // fields, not from parameters.
        currentTag = tag;
        this.callback = callback;

        try {
            detectCard();
            callback.onCardNotSupported(currentTag);
        } catch (CardDispatchedException e) {
            NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                    stringDecodeED((byte) stringData[233], (short) (stringSeed & 0x3f5), 1036));
        }
    }

    private ProtocolDetails protocolDetails = null;
    private Tag currentTag = null;
    private Handler handler = null;
    /**
     * Runs on the Looper that setNfcControllerMode was called on, once for each
     * sendEmptyMessage(0).
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            NxpLogUtils.d("NXP_NFC_LIBRARY", "TAG is Discovered and Got Message...");

            try {
                detectCard();
                callback.onCardNotSupported(currentTag);
            } catch (CardDispatchedException e) {
                NxpLogUtils.d("NXP_NFC_LIBRARY", "callback complete");
            } catch (CloneDetectedException ex) {
                NxpLogUtils.e("NXP_NFC_LIBRARY", ex.getMessage(), ex);
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing for a plain Handler.
            return false;
        }
    };

    // Each detector throws CardDispatchedException once it has reported a card to the callback.
    private void detectCard() throws CardDispatchedException, CloneDetectedException {

        // Without registerActivity this returns at once, and every caller then reports
        // onCardNotSupported, even for supported cards.
        if (!NxpNfcLib.getInstance().isActivityRegistered())
            return;

        // Despite its name, this holds the ATQA from NfcA, and it is handed on to the IsoDep
        // readers.
        byte[] historicalBytes = null;
        // -1 marks that no SAK was read, as when the tag has no NfcA technology.
        short sak = -1;

        NfcA nfca = NfcA.get(currentTag);
        if (nfca != null) {
            try {
                historicalBytes = nfca.getAtqa();
                sak = nfca.getSak();
                // A clone found here is thrown past the catch blocks below, which handle only
                // NullPointerException and ArrayIndexOutOfBoundsException, so detection ends.
                if (UltralightCloneDetection.detectMikron(nfca)) {
                    throw new CloneDetectedException(stringDecodeED((byte) stringData[233], 133, 781));
                }
            } catch (NullPointerException ex) {
                Log.i(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
                try {
                    nfca.close();
                } catch (IOException e) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.i(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
                try {
                    nfca.close();
                } catch (IOException e1) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e1.getMessage(), e1);
                }
            }
        }

        // IsoDep tags are tried first. When neither IsoDep detector dispatches, the return below
        // skips the NfcA and NfcV detectors entirely.
        IsoDep isodep = IsoDep.get(currentTag);
        if (isodep != null) {
            NxpLogUtils.d(stringDecodeED((byte) stringData[1306], 131, 707), stringDecodeED((byte) stringData[61], 133, 953));
            try {
                detectDesfireCard(isodep, historicalBytes, sak);
                NxpLogUtils.d(stringDecodeED((byte) stringData[1306], 131, 707),
                        stringDecodeED((byte) stringData[489], (short) (stringSeed & 0x3e0), 565));
                detectPlusCard(isodep, historicalBytes, sak);
                // Reached when the tag supports IsoDep but matched neither detector, so the caller
                // reports it as unsupported.
                return;
            }
            catch (NullPointerException ex) {
                // Control falls through to the NfcA block only after one of these two exceptions,
                // for example when detectPlusCard meets a missing NfcA view.
                Log.i(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
                try {
                    isodep.close();
                } catch (IOException e1) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e1.getMessage(), e1);
                }
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                Log.i(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
                try {
                    isodep.close();
                } catch (IOException e1) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e1.getMessage(), e1);
                }
            }
        }

        // Order matters. detectNfcACard acts only on tags that MFClassic.isClassic accepts, and
        // detectNtagCard returns for unknown types. detectUltralight dispatches every
        // MifareUltralight tag that reaches it, so it runs last.
        if (nfca != null) {
            // One reader is shared by detectNtagCard and detectUltralight; detectNfcACard works on
            // nfca directly.
            NfcAReader nfcAReader = new NfcAReader(nfca);
            try {
                detectNfcACard(nfca, currentTag);
                detectNtagCard(nfcAReader);
                detectUltralight(nfcAReader, currentTag);
            } catch (NullPointerException ex) {
                // An exception from one detector also skips the remaining NfcA detectors, not only
                // the one that failed.
                Log.i(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
                try {
                    nfca.close();
                } catch (IOException e1) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e1.getMessage(), e1);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.i(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
                try {
                    nfca.close();
                } catch (IOException e1) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e1.getMessage(), e1);
                }
            }
        }

        // NfcV tags get here only if no earlier block dispatched, threw a clone, or returned.
        NfcV nfcIcode = NfcV.get(currentTag);
        if (nfcIcode != null) {
            try {
                NxpLogUtils.d(stringDecodeED((byte) stringData[1273], (short) (stringSeed & 0x3f5), 939),
                        stringDecodeED((byte) stringData[61], 133, 579));
                detectIcodeCard(new NfcVReader(nfcIcode));
            } catch (NullPointerException ex) {
                Log.i(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
                try {
                    nfcIcode.close();
                } catch (IOException e1) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e1.getMessage(), e1);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.i(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
                try {
                    nfcIcode.close();
                } catch (IOException e1) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e1.getMessage(), e1);
                }
            }
        }
    }

    /**
     * Same setup as every detector: point the shared LibraryManager at a handler over this tag's
     * reader, then give the factory fresh ProtocolDetails, which here carry only the UID.
     */
    private void detectIcodeCard(NfcVReader nfcVReader) throws CardDispatchedException {
        AndroidApduHandler apduHandler = new AndroidApduHandler(nfcVReader);
        libraryManager.setApduHandler(apduHandler);
        libraryManager.setLogger(new NxpLogUtils());
        protocolDetails = new ProtocolDetails();
        byte[] uid = currentTag.getId();
        protocolDetails.uid = uid;

        IICode iicode = ICodeFactory.getInstance().get(libraryManager.getSupportModules(), protocolDetails);
        // A null result means the factory did not recognise the tag. Returning lets detectCard
        // report it as unsupported.
        if (iicode == null) {
            return;
        }
        // The probe connection is closed before the object is handed to the callback, and a
        // ReaderException on close is ignored.
        if (iicode.getReader().isConnected()) {
            try {
                iicode.getReader().close();
            } catch (ReaderException e) {
            }
        }
        // Checks run in this fixed order and the first matching type wins, so an object that is an
        // instance of several of these types goes to the earliest branch. An object matching none
        // of them returns normally.
        if (ICodeSLIS.class.isInstance(iicode)) {
            callback.onICodeSLISDetected((ICodeSLIS) iicode);
            throw new CardDispatchedException();
        } else if (ICodeSLIXS.class.isInstance(iicode)) {
            callback.onICodeSLIXSDetected((ICodeSLIXS) iicode);
            throw new CardDispatchedException();
        } else if (ICodeSLIXL.class.isInstance(iicode)) {
            callback.onICodeSLIXLDetected((ICodeSLIXL) iicode);
            throw new CardDispatchedException();
        } else if (ICodeSLIX.class.isInstance(iicode)) {
            callback.onICodeSLIXDetected((ICodeSLIX) iicode);
            throw new CardDispatchedException();
        } else if (ICodeSLIX2.class.isInstance(iicode)) {
            callback.onICodeSLIX2Detected((ICodeSLIX2) iicode);
            throw new CardDispatchedException();
        }else if (ICodeSLIL.class.isInstance(iicode)) {
            callback.onICodeSLILDetected((ICodeSLIL) iicode);
            throw new CardDispatchedException();
        } else if (ICodeSLI.class.isInstance(iicode)) {
            callback.onICodeSLIDetected((ICodeSLI) iicode);
            throw new CardDispatchedException();
        }

    }

    private void detectNfcACard(NfcA nfca, Tag tag)
            throws CardDispatchedException, CloneDetectedException {
        IMFClassic mfClassic;

        // Tags that isClassic rejects return before any I/O, leaving them to the later NfcA
        // detectors.
        if (!MFClassic.isClassic(tag)) {
            return;
        }

        if (nfca == null) {
            return;
        }

        try {
            // A three-byte probe, of which only the first reply byte selects the branch.
            nfca.connect();
            // An empty reply makes resp[0] throw ArrayIndexOutOfBoundsException. detectCard
            // catches it, which also skips detectNtagCard and detectUltralight.
            byte[] resp = nfca.transceive(new byte[]{(byte) 0x76, (byte) 0x04, (byte) 0x90});
            NxpLogUtils.d(stringDecodeED((byte) stringData[72], (short) (stringSeed - 2), 1206),
                    Utilities.dumpBytes(new byte[]{resp[0]}));
            if ((resp[0] ==  (byte)0x90)) { // a 0x90 reply is reported as a Plus card in SL1
                NxpLogUtils.d(stringDecodeED((byte) stringData[72], (short) (stringSeed - 2), 1206),
                        Utilities.dumpBytes(resp));
                // nfca is closed before PlusSL1.get and the callback, as in the other detectors,
                // which close their link before dispatching.
                nfca.close();
                NfcAReader reader = new NfcAReader(nfca);
                AndroidApduHandler apduHandler = new AndroidApduHandler(reader);
                libraryManager.setApduHandler(apduHandler);
                libraryManager.setLogger(new NxpLogUtils());
                protocolDetails = new ProtocolDetails();
                callback.onPlusSL1CardDetected(PlusSL1.get(tag));
                throw new CardDispatchedException();
            }
            // Any other first byte leads to the classic path. The clone check may throw,
            // checkClassicEV1 may dispatch an EV1 card itself, and only if neither happens is a
            // plain classic card reported.
            nfca.close();
            mfClassic = MFClassic.get(tag);
            checkClassicClone(mfClassic);
            checkClassicEV1(nfca, tag);
            callback.onClassicCardDetected(mfClassic);
            throw new CardDispatchedException();
        } catch (IOException ex) {
            try {
                nfca.close();
            } catch (IOException e) {
                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
            }

            mfClassic = MFClassic.get(tag);
            checkClassicClone(mfClassic);
            checkClassicEV1(nfca, tag);
            callback.onClassicCardDetected(mfClassic);
            throw new CardDispatchedException();
        } catch (CloneDetectedException e) {
            throw new CloneDetectedException(stringDecodeED((byte) stringData[233], (short) (stringSeed & 0x3f7),
                    (short) stringData[34]));
        }
    }


    private static void checkClassicClone(IMFClassic mfClassic) throws CloneDetectedException {
        // Authenticates sector 0 with a fixed six-byte key of 0xFF bytes, first as key A and then
        // as key B, reads block 0, and judges the card from the UID and block 0.
        try {
            mfClassic.getReader().connect();

            byte key[] = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
            try {
                mfClassic.authenticateSectorWithKeyA(0, key);
            } catch (Exception e) {
                mfClassic.authenticateSectorWithKeyB(0, key);
            }
            byte block0[] = mfClassic.readBlock(0);
            byte[] uid = mfClassic.getUID();
            NxpLogUtils.d(stringDecodeED((byte) stringData[233], (short) (stringSeed - 4), 1021), Utilities.dumpBytes(uid));
            // A 7-byte UID that checkNxpCard accepts counts as a clone; otherwise the block 0
            // contents decide. For a 4-byte UID only detectCloneCard is consulted.
            if ((uid.length == 7) && ClassicCloneDetection.checkNxpCard(uid)) {
                throw new CloneDetectedException(stringDecodeED((byte) stringData[233], (short) (stringSeed & 0x3f7),
                        (short) stringData[34]));
            } else if (ClassicCloneDetection.detectCloneCard(block0)) {
                throw new CloneDetectedException(stringDecodeED((byte) stringData[233], (short) (stringSeed & 0x3f7),
                        (short) stringData[34]));
            }

            try {
                mfClassic.getReader().close();
            } catch (ReaderException e) {
                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
            }
        } catch (Exception ex) {
            try {
                mfClassic.getReader().close();
            } catch (ReaderException e) {
                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
            }
            if (ex instanceof CloneDetectedException) {
                throw new CloneDetectedException(stringDecodeED((byte) stringData[233], (short) (stringSeed & 0x3f7),
                        (short) stringData[34]));
            } else
                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
        }
    }

    private static void checkClassicEV1(NfcA mfClassic, Tag tag) throws CardDispatchedException,
            CloneDetectedException {
        // A null result is only logged in the else branch below, and the caller then reports a
        // plain classic card.
        IMFClassicEV1 mfEV1 = MFClassicEV1.getClassicEV1(tag);
        try {
            if (mfEV1 != null) {
                // Only the sizes 1024 and 4096 are examined. Any other size returns normally, and
                // the reader is not closed here.
                int memsize = mfEV1.getSize();
                if (memsize == 1024) {
                    // The CardDispatchedException below jumps to the catch block, which closes the
                    // reader and reports the EV1 card.
                    boolean doOriginalityCheck = mfEV1.doOriginalityCheck();
                    if (doOriginalityCheck) {
                        NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                                stringDecodeED((byte) stringData[233], 120, 535));
                        throw new CardDispatchedException();
                    }
                } else if (memsize == 4096) {
                    boolean is4ByteUID = false;
                    int gpbosition = 0;

                    // The UID length decides where the byte is read from block 0: index 8 for a
                    // 4-byte UID, otherwise index 10.
                    byte[] tagId = mfClassic.getTag().getId();
                    if (tagId.length == 4) {
                        is4ByteUID = true;
                    }

                    ((MFClassicEV1) mfEV1).getReader().connect();
                    // Only key A is tried here, unlike in checkClassicClone. A failed
                    // authentication lands in the generic catch, and the card is then reported as
                    // plain classic.
                    byte key[] = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
                    ((MFClassicEV1) mfEV1).authenticateSectorWithKeyA(0, key);
                    byte block0[] = mfEV1.readBlock(0);
                    if (ClassicCloneDetection.detectCloneCard(block0)) {
                        throw new CloneDetectedException(stringDecodeED((byte) stringData[233],
                                (short) (stringSeed & 0x3f7), (short) stringData[34]));
                    }

                    // A null block 0, or one shorter than 16 bytes, leaves gpbosition at 0, which
                    // matches neither value below.
                    if (block0 != null && block0.length >= 16) {

                        if (is4ByteUID)
                            gpbosition = block0[8] & 0xff;
                        else
                            gpbosition = block0[10] & 0xff;
                    }
                    // Example: a 4-byte UID with block0[8] = 0xE3 gives gpbosition 0xE3, and the
                    // card is reported as EV1. A 0x00 there falls through to closing the reader,
                    // and the card is reported as plain classic.
                    if (gpbosition == 0xe3 || gpbosition == 0xe5) {
                        NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                                stringDecodeED((byte) stringData[233], 120, 691));
                        throw new CardDispatchedException();
                    }

                    try {
                        ((MFClassicEV1) mfEV1).getReader().close();
                    } catch (ReaderException e) {
                        Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                    }
                }
            } else {
                byte b = (byte) -stringData[1101];
                NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299), stringDecodeED(b, (short) (b | 0x32), 461));
            }
        } catch (CardDispatchedException ex) {
            // The single place that reports an EV1 card, for both sizes. It closes the reader
            // first and rethrows, so detectNfcACard skips onClassicCardDetected.
            try {
                ((MFClassicEV1) mfEV1).getReader().close();
            } catch (ReaderException e) {
                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
            }
            callback.onClassicEV1CardDetected(mfEV1);
            throw new CardDispatchedException();
        } catch (CloneDetectedException ex) {
            // A clone found in block 0 is rethrown with the same fixed message that
            // checkClassicClone uses.
            try {
                ((MFClassicEV1) mfEV1).getReader().close();
            } catch (ReaderException e) {
                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
            }

            throw new CloneDetectedException(stringDecodeED((byte) stringData[233], (short) (stringSeed & 0x3f7),
                    (short) stringData[34]));
        } catch (Exception ex) {
            // Other failures are logged and swallowed, and returning normally lets the caller
            // report a plain classic card.
            Log.d(stringDecodeED((byte) stringData[437], 133, 1299), ex.getMessage(), ex);
            if (mfEV1 != null) {
                try {
                    ((MFClassicEV1) mfEV1).getReader().close();
                } catch (ReaderException e) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                }
            }
        }
    }

    private void detectUltralight(NfcAReader nfcAReader, Tag tag) throws CardDispatchedException {
        // Tags without the platform's MifareUltralight technology return before any setup.
        MifareUltralight mifareUltralight = MifareUltralight.get(tag);
        if (mifareUltralight == null) {
            return;
        }

        // Bounds how long each probe command below may wait on the tag.
        nfcAReader.setTimeout(500L);
        AndroidApduHandler apduHandler = new AndroidApduHandler(nfcAReader);
        libraryManager.setApduHandler(apduHandler);
        libraryManager.setLogger(new NxpLogUtils());
        protocolDetails = new ProtocolDetails();

        // check for UltraLight EV1
        try {
            NxpLogUtils.d(stringDecodeED((byte) stringData[0], (short) (stringSeed + 3), 1131),
                    stringDecodeED((byte) stringData[878], (short) (stringSeed & 0x3e0), 107));
            // The EV1 probe runs first. Its exceptions are only logged, so the plain Ultralight
            // path still runs.
            UltralightEV1 ultralightEV1 = UltralightFactory.getInstance().getUltralightEV1(libraryManager
                    .getSupportModules());
            if (ultralightEV1 != null) {
                NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                        stringDecodeED((byte) stringData[878], 126, 767));
                ultralightEV1.getReader().close();
                callback.onUltraLightEV1CardDetected(ultralightEV1);
                throw new CardDispatchedException();
            }
        } catch (UltralightException e) {
            Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
        } catch (IOException e) {
            Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
        } catch (ReaderException e) {
            Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
        }

        NxpLogUtils.d(stringDecodeED((byte) stringData[0], (short) (stringSeed + 3), 1131),
                stringDecodeED((byte) stringData[437], (short) (stringSeed - 1), 1305));
        // Reconnects between the EV1 probe and the plain probe. A failure is logged, and detection
        // continues.
        try {
            nfcAReader.close();
            nfcAReader.connect();
        } catch (ReaderException e) {
            Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
        }

        // The result is reported without a type check, cast to Ultralight. A null result would
        // throw NullPointerException at getReader, which detectCard catches.
        IUltralight ultraLight = UltralightFactory.getInstance().getUltralight(libraryManager.getSupportModules());
        byte b = (byte) stringData[878];
        short s1 = (short) (stringSeed & 0x3f8);
        NxpLogUtils.d(stringDecodeED((byte) stringData[0], (short) (stringSeed + 3), 1131),
                stringDecodeED(b, s1, (short) (s1 | 0x346)));
        try {
            ultraLight.getReader().close();
        } catch (ReaderException e) {
            Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
        }
        callback.onUltraLightCardDetected((Ultralight) ultraLight);
        throw new CardDispatchedException();
    }

    private void detectPlusCard(IsoDep isoDep,
                                byte[] historicalBytes, short sak) throws CardDispatchedException {
        // historicalBytes here is the ATQA read in detectCard, while protocolDetails takes the
        // real historical bytes from IsoDep.
        IsoDepReader isoDepReader = new IsoDepReader(isoDep, historicalBytes, sak);
        AndroidApduHandler apduHandler = new AndroidApduHandler(isoDepReader);
        libraryManager.setApduHandler(apduHandler);
        libraryManager.setLogger(new NxpLogUtils());
        protocolDetails = new ProtocolDetails();
        protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
        protocolDetails.uid = isoDep.getTag().getId();
        // NfcA.get returns null for an IsoDep tag without NfcA. getSak then throws
        // NullPointerException, which detectCard catches.
        NfcA nfca = NfcA.get(isoDep.getTag());
        protocolDetails.sak = nfca.getSak();

        byte b = (byte) stringData[233];
        short s2 = (short) (stringSeed & 0x3e0);
        NxpLogUtils.d(stringDecodeED((byte) stringData[0], (short) (stringSeed + 3), 1131),
                stringDecodeED(b, s2, (short) (s2 | 0x118)));
        // All three card views are built from the same protocolDetails before any decision, and
        // only the one passed to the callback is used afterwards.
        IPlusX plusX = PlusFactory.getInstance().getPlusX(libraryManager.getSupportModules(),
                protocolDetails);
        NxpLogUtils.d(stringDecodeED((byte) stringData[0], (short) (stringSeed + 3), 1131),
                stringDecodeED((byte) stringData[229], 125, 1105));
        IPlusS plusS = PlusFactory.getInstance().getPlusS(libraryManager.getSupportModules(),
                protocolDetails);
        IPlusSE plusSE = PlusFactory.getInstance().getPlusSE(libraryManager.getSupportModules(),
                protocolDetails);
        try {
            apduHandler.getReader().close();
        } catch (ReaderException e) {
            Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
        }

        // isCardPlus gates the whole method. A card that is not Plus has its reader closed and
        // returns normally, so detectCard reports it as unsupported.
        if (plusX.isCardPlus()) {
            if (plusX.isCardPlusX()) {
                try {
                    isoDepReader.close();
                } catch (ReaderException e) {
                    Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                }
                callback.onPlusXCardDetected(plusX);
                throw new CardDispatchedException();
            } else {
                // The first 7 historical bytes are compared with expectedHistoricalBytes: one
                // mismatch reports a PlusS card, and seven equal bytes report PlusSE. With fewer
                // than 7 bytes, data[i] throws ArrayIndexOutOfBoundsException, which detectCard
                // catches.
                int len = 7;
                byte[] data = isoDep.getHistoricalBytes();
                if ((data != null) && (data.length != 0)) {
                    NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                            Utilities.byteToHexString(expectedHistoricalBytes));
                    for (int i = 0; i < len; i++) {
                        if (data[i] == expectedHistoricalBytes[i]) {
                            continue;
                        } else {
                            try {
                                apduHandler.getReader().close();
                            } catch (ReaderException e) {
                                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                            }

                            callback.onPlusSCardDetected(plusS);
                            throw new CardDispatchedException();
                        }
                    }
                    try {
                        apduHandler.getReader().close();
                    } catch (ReaderException e) {
                        Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                    }
                    byte b1 = (byte) stringData[34];
                    NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                            stringDecodeED(b1, (short) (b1 | 0x8c), 364));
                    callback.onPlusSECardDetected(plusSE);
                    throw new CardDispatchedException();
                } else {
                    // With no historical bytes at all, the card is reported as PlusX, even though
                    // isCardPlusX returned false.
                    try {
                        apduHandler.getReader().close();
                    } catch (ReaderException e) {
                        Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                    }
                    callback.onPlusXCardDetected(plusX);
                    throw new CardDispatchedException();
                }
            }
        } else {
            try {
                apduHandler.getReader().close();
            } catch (ReaderException e) {
                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
            }
        }
    }

    private void detectDesfireCard(IsoDep isoDep,
                                   byte[] historicalBytes, short sak) throws CardDispatchedException {
        // Same setup as detectPlusCard: a fresh IsoDepReader, handler and ProtocolDetails carrying
        // the historical bytes, UID and SAK.
        IsoDepReader isoDepReader = new IsoDepReader(isoDep, historicalBytes, sak);
        AndroidApduHandler apduHandler = new AndroidApduHandler(isoDepReader);
        libraryManager.setApduHandler(apduHandler);
        libraryManager.setLogger(new NxpLogUtils());
        protocolDetails = new ProtocolDetails();
        protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
        protocolDetails.uid = isoDep.getTag().getId();
        NfcA nfca = NfcA.get(isoDep.getTag());
        protocolDetails.sak = nfca.getSak();

        DESFireFactory desfireFactory = DESFireFactory.getInstance();
        try {
            // EV1 is tried before EV2. An EV1 object dispatches only when its type is DESFIRE_EV1
            // and isCardDESFireEV1 confirms it; otherwise the EV2 probe follows.
            IDESFireEV1 idesFireEV1 = desfireFactory.getDESFire(libraryManager.getSupportModules(), protocolDetails);
            if (idesFireEV1 != null) {
                IDESFireConstants.Type type = idesFireEV1.getType();
                if ((type == IDESFireConstants.Type.DESFIRE_EV1) && (idesFireEV1.isCardDESFireEV1())) {
                    // With a hardware key store, initializeSAM runs for this card before the
                    // callback. getKeyStore cannot throw here, because HARDWARE implies a non-null
                    // store.
                    if (getInstance().getKeyStoreType() == KeyStoreFactory.KeyStoreType
                            .HARDWARE) {
                        desfireFactory.initializeSAM(((HardwareKeyStore) getInstance().getKeyStore()).getSamHardware(),
                                idesFireEV1, customModules);
                    }
                    try {
                        idesFireEV1.getReader().close();
                    } catch (ReaderException e) {
                        Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage());
                    }
                    callback.onDESFireEV1CardDetected(idesFireEV1);
                    throw new CardDispatchedException();
                }
            }

            IDESFireEV2 idesFireEV2 = desfireFactory.getDESFireEV2(libraryManager
                    .getSupportModules(), protocolDetails);
            if (idesFireEV2 != null) {
                IDESFireConstants.Type type = idesFireEV2.getType();
                if ((type == IDESFireConstants.Type.DESFIRE_EV2) && (idesFireEV2.isCardDESFireEV2())) {
                    try {
                        idesFireEV2.getReader().close();
                    } catch (ReaderException e) {
                        Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                    }
                    callback.onDESFireEV2CardDetected(idesFireEV2);
                    throw new CardDispatchedException();
                } else {
                    // A non-matching EV2 object still has its reader closed before detectPlusCard
                    // runs.
                    try {
                        idesFireEV2.getReader().close();
                    } catch (ReaderException e) {
                        Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                    }
                }
            }
            isoDepReader.close();
        } catch (ReaderException e1) {
            Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e1.getMessage());
        }
        // Closes the reader if it is still connected, whichever path was taken.
        try {
            if (isoDepReader.isConnected()) {
                isoDepReader.close();
            }
        } catch (ReaderException e2) {
            //ignore
        }
    }

    private void detectNtagCard(NfcAReader nfcAReader) throws CardDispatchedException {
        AndroidApduHandler apduHandler = new AndroidApduHandler(nfcAReader);
        libraryManager.setApduHandler(apduHandler);
        libraryManager.setLogger(new NxpLogUtils());
        protocolDetails = new ProtocolDetails();
        // A null type means the factory found no INTag.NTagType for the tag, and detection moves
        // on to detectUltralight.
        INTag.NTagType type = NTagFactory.getNTagType(libraryManager.getSupportModules(), protocolDetails);
        if (type == null) {
            return;
        }
        INTag iNtag = NTagFactory.getInstance().getNTAG(libraryManager.getSupportModules(),
                protocolDetails, type);
        try {
            // Every dispatching case closes a reader before calling back. Cases that break or
            // return do not dispatch and leave the tag to detectUltralight.
            switch (type) {
                case NTAG203:
                case NTAG203F:
                    // The type alone does not settle these two cases. Up to two exchanges choose
                    // between UltralightC, NTag203x and no dispatch.
                    try {
                        apduHandler.getReader().close();

                        byte[] response = null;
                        try {
                            // The first exchange sends 0x1a 0x00. If it throws IOException, the
                            // reader is closed and 0x30 0x20 is sent; a reply of at least 2 bytes
                            // then means NTag203x, and anything else returns.
                            response = apduHandler.apduExchange(CustomModules.getUtility()
                                    .append((byte) 0x1a, (byte) 0x00));
                        } catch (IOException e) {
                            apduHandler.getReader().close();
                            try {
                                response = apduHandler.apduExchange(CustomModules.getUtility()
                                        .append((byte) 0x30, (byte) 0x20));
                            } catch (IOException e2) {
                                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                            }
                            if ((null != response) && (response.length >= 2)) {
                                apduHandler.getReader().close();
                                callback.onNTag203xCardDetected((NTag203x) iNtag);
                                throw new CardDispatchedException();
                            } else {
                                apduHandler.getReader().close();
                                return;
                            }
                        }
                        // A reply of exactly 9 bytes starting with 0xAF means UltralightC. Any
                        // other reply of 2 or more bytes breaks out without dispatching; for
                        // example, 9 bytes starting with 0x00 leave the tag to detectUltralight.
                        if ((null != response) && (response.length >= 2)) {
                            if (response.length != 9) {
                                break;
                            }
                            if (!(response[0] == (byte) 0xaf)) {
                                break;
                            }
                            IUltralightC ultralightC = UltralightFactory.getInstance().getUltralightC(libraryManager
                                    .getSupportModules());
                            ultralightC.getReader().close();
                            callback.onUltraLightCCardDetected(ultralightC);
                            throw new CardDispatchedException();
                        } else {
                            // A null or 1-byte reply gets the same second exchange as the
                            // IOException path.
                            apduHandler.getReader().close();
                            try {
                                response = apduHandler.apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 0x20));
                            } catch (IOException e) {
                                Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                            }
                            if ((null != response) && (response.length >= 2)) {
                                apduHandler.getReader().close();
                                callback.onNTag203xCardDetected((NTag203x) iNtag);
                                throw new CardDispatchedException();
                            } else {
                                apduHandler.getReader().close();
                                return;
                            }
                        }
                    } catch (ReaderException e) {
                        // A ReaderException from any close in this case is logged after one more
                        // close attempt, and the case then breaks.
                        apduHandler.getReader().close();
                        Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
                    }
                    break;
                case NTAG210:
                    apduHandler.getReader().close();
                    callback.onNTag210CardDetected((NTag210) iNtag);
                    throw new CardDispatchedException();
                case NTAG212:
                    // Recognised but not reported; returning normally hands the tag on to
                    // detectUltralight.
                    return;
                case NTAG213:
                case NTAG215:
                case NTAG216:
                    // This case closes the reader of iNtag rather than the reader of apduHandler.
                    iNtag.getReader().close();
                    callback.onNTag213215216CardDetected((NTag213215216) iNtag);
                    throw new CardDispatchedException();
                case NTAG213F:
                case NTAG216F:
                    apduHandler.getReader().close();
                    callback.onNTag213F216FCardDetected((NTag213F216F) iNtag);
                    throw new CardDispatchedException();
                case NTAGI2C1K:
                case NTAGI2C2K:
                    apduHandler.getReader().close();
                    callback.onNTagI2CCardDetected((NTagI2C) iNtag);
                    throw new CardDispatchedException();
                case NTAGI2CPLUS_1K:
                case NTAGI2CPLUS_2K:
                    apduHandler.getReader().close();
                    callback.onNTagI2CplusCardDetected((NTAGI2Cplus) iNtag);
                    throw new CardDispatchedException();
                default:
                    break;
            }
        } catch (ReaderException e) {
            Log.d(stringDecodeED((byte) stringData[437], 133, 1299), e.getMessage(), e);
        }

        try {
            // Final close for the cases that broke out, or that failed with a ReaderException,
            // while the reader was still connected.
            if (apduHandler.getReader().isConnected()) {
                apduHandler.getReader().close();
            }
        } catch (ReaderException e2) {
            //ignore
        }
    }

    /**
     * Seven bytes that detectPlusCard compares with the start of the IsoDep historical bytes to
     * tell PlusSE from PlusS.
     */
    private static final byte[] expectedHistoricalBytes = {(byte) 0xC1, (byte) 0x05,
            (byte) 0x21, (byte) 0x30, (byte) 0x00, (byte) 0x77, (byte) 0xC1
    };

    public final boolean isActivityRegistered() {
        // Counts as registered when both fields are non-null, whether or not the permission check
        // in registerActivity passed.
        return ((activity != null) && (appKey != null));
    }

    public final void registerActivity(Activity act, String key) {
        // Both fields are set before any check, so even an early return below leaves the library
        // registered for detection.
        activity = act;
        appKey = key;
        boolean configurationOK = false;

        try {
            final PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_PERMISSIONS);

            // These early returns skip the device-id, APK-size and crypto setup, and show no
            // dialog.
            if (info == null) {
                NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                        stringDecodeED((byte) stringData[437], 112, 1071));
                return;
            }
            if (info.requestedPermissions == null) {
                NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                        stringDecodeED((byte) stringData[437], 106, 1179));
                return;
            }
            byte b = (byte) stringData[68];
            // Scans the requested permissions for one decoded name, and the first match sets
            // configurationOK.
            for (final String p : info.requestedPermissions) {
                if (p.equals(stringDecodeED(b, (short) (b | 0x2c), 1012))) {
                    configurationOK = true;
                    break;
                }
            }

            // A missing permission shows a non-cancelable dialog whose button finishes the
            // activity and ends the process.
            if (!configurationOK) {
                byte b1 = (byte) stringData[72];
                short s1 = (short) stringData[34];
                showAlert(stringDecodeED(b1, s1, (short) (s1 | 0xfe)), true,
                        stringDecodeED((byte) stringData[437], 120, 924));
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // A missing own package is only logged. configurationOK stays false, so the setup
            // below is skipped.
            byte b = (byte) stringData[72];
            NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299), stringDecodeED(b, (short) (b | 0x4d), 746));
        }

        // Everything below runs only after the permission was found.
        if (configurationOK) {

            // Both identifiers are logged at debug level right after they are read.
            deviceIds = new String[]{
                    Settings.Secure.getString(activity.getContentResolver(),
                            stringDecodeED((byte) stringData[68], (short) (stringSeed - 4), 1129))
                    , Build.SERIAL
            };

            NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                    stringDecodeED((byte) -stringData[4], (short) (stringSeed & 0x3f8), 546) + deviceIds[0]);
            NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                    stringDecodeED((byte) -stringData[496], (short) (stringSeed - 4), 1225) + deviceIds[1]);
            apkSize = getApkLength(activity);
            NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299),
                    stringDecodeED((byte) -stringData[4], (short) (stringSeed - 4), 1120) + apkSize);

            // The helper wraps an AES cipher in CBC mode taken from the support modules.
            cryptoHelper = new CryptoHelper(
                    libraryManager.getSupportModules().getCrypto().getAESCrypto
                            (ICrypto.CryptAlgoMode.CBC));

            // An init failure is only logged, and attach still runs on the same helper.
            try {
                cryptoHelper.init();
            } catch (Exception e) {
                NxpLogUtils.d(
                        stringDecodeED((byte) stringData[437], 133, 1299),
                        stringDecodeED((byte) stringData[29], (short) (stringSeed - 5), 963)
                                + e.getMessage());
            }

            cryptoHelper.attach(activity);
        }
    }

    /**
     * Package-visible wrapper whose dialog ends the process when its button is pressed.
     */
    static void showExitDialog(String message, String title) {
        showAlert(message, true, title);
    }

    /**
     * Package-visible wrapper whose button only closes the dialog.
     */
    static void showNotice(String message, String title) {
        showAlert(message, false, title);
    }

    private static void showAlert(final String msg, final boolean exitOnClose, String title) {
        AlertDialog.Builder builder;
        AlertDialog simpleAlert;
        // Uses the static activity as the dialog context, so it needs registerActivity to have
        // run. setCancelable(false) leaves the single button as the only way to close the dialog.
        builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg).setTitle(title);
        builder.setCancelable(false);

        builder.setPositiveButton(stringDecodeED((byte) stringData[551], (short) (stringSeed + 4), 337),
                new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                // Exit path: finish the activity, kill the own process, and call System.exit(1)
                // last.
                if (exitOnClose) {
                    activity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            }
        });
        simpleAlert = builder.create();
        simpleAlert.show();
    }

    /**
     * Size in bytes of the installed APK file, as a decimal string. A missing package gives "0",
     * and so does File.length for a path that does not exist.
     */
    private static String getApkLength(Activity act) {
        long apk;
        try {
            apk = new File(act.getPackageManager().getApplicationInfo
                    (act
                            .getPackageName(), 0).publicSourceDir).length
                    ();
        } catch (final PackageManager.NameNotFoundException e) {
            byte b = (byte) stringData[72];
            NxpLogUtils.d(stringDecodeED((byte) stringData[437], 133, 1299), stringDecodeED(b, (short) (b | 0x4d), 746));
            apk = 0L;
        }

        return String.valueOf(apk);
    }

    public final void startForeGroundDispatch() {
        // Does nothing without a registered activity. The intent targets the activity's own class
        // with FLAG_ACTIVITY_SINGLE_TOP, so a tag intent goes to the running instance when it is
        // on top, and that instance can pass it to filterIntent.
        if (activity != null) {
            Intent intent = new Intent(activity, activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


            // The checker runs on its own thread, but its adapter is read on this thread right
            // after the start. A null adapter skips enabling dispatch.
            NfcStateChecker nfcStateChecker = new NfcStateChecker(activity);
            new Thread((nfcStateChecker)).start();
            NfcAdapter mAdapter = nfcStateChecker.getNfcAdapter();


            if (mAdapter != null) {
                PendingIntent pendingIntent = PendingIntent.getActivity(activity
                                .getApplicationContext(), 0,
                        intent, 0);
                // Null filters and tech lists make the foreground activity receive every tag the
                // platform dispatches.
                mAdapter.enableForegroundDispatch(activity, pendingIntent, null,
                        null);
            }
        }
    }

    public final void stopForeGroundDispatch() {
        if (activity != null) {
            // Looks up the adapter again instead of reusing the one from startForeGroundDispatch.
            // Without an adapter there is nothing to disable.
            NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
            if (mAdapter != null) {
                mAdapter.disableForegroundDispatch(activity);
            }
        }
    }

    /**
     * <p>Returns the library version as a string.<p>
     */
    public static String getLibraryVersion() {
        // Built by stringDecodeED rather than read from LIB_VERSION.
        return stringDecodeED((byte) stringData[604], (short) (stringSeed - 2), 724);
    }

    // Rebuilds a string from stringData: each character is the previous one minus the next table entry.
    private static String stringDecodeED(byte start, int lengthKey, int offsetKey)
    {
        // Both keys are stored as complements: the result length is 148 - lengthKey, and reading
        // starts at stringData[1309 - offsetKey]. Example: lengthKey 131 and offsetKey 309 give 17
        // bytes. The first is start + 32, and the other 16 take one entry each from data[1000]
        // through data[1015].
        byte[] data = stringData;
        int length = 148 - lengthKey;
        byte[] result = new byte[length];
        int index = 1309 - offsetKey;
        int value = start + 32;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            // Each value is truncated to a byte when stored, so sums outside the byte range wrap
            // around.
            result[pos] = (byte) value;
            // With a length of 1, the method returns after storing only start + 32 and reads no
            // table entry.
            if (next == length) {
                // The two-argument String constructor maps each byte, taken as 0 to 255, to one
                // char with a zero high byte. intern makes repeated decodes of the same string
                // share one instance.
                return new String(result, 0).intern();
            }
            int delta = -data[index];
            index++;
            value += delta;
            pos = next;
        }
    }


}
