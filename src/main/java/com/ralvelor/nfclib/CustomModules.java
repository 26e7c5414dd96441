/*
 * Bundles the services a card class uses. The utility, crypto and internal logger are static and
 * shared by every instance. The key store is also process-wide but is built on first request. The
 * APDU handler and logger belong to each instance and are package-private, so LibraryManager
 * writes them directly and any card class holding the same CustomModules sees later changes.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.software.SoftwareKeyStore;
import com.ralvelor.nfclib.os.java.Crypto;
import com.ralvelor.nfclib.os.java.Utilities;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;
import com.ralvelor.nfclib.utils.NxpLogUtils;

/**
 * What a card class works with: the exchange with the card, the logger, the crypto, the byte
 * utilities and the key store. A LibraryManager hands out its modules and keeps them up to date.
 */
public class CustomModules {

    private static final IUtility utility = new Utilities();
    private static final ICrypto crypto = new Crypto();
    private static final ILogger internalLogger = new NxpLogUtils();
    private static SoftwareKeyStore keyStore = null;

    /**
     * Stays null until LibraryManager.setApduHandler runs, so getTransceive returns null before
     * that.
     */
    IApduHandler apduHandler = null;
    /**
     * Starts as the shared internal logger, so getLogger and getInternalLogger return the same
     * object until setLogger replaces it.
     */
    ILogger logger = internalLogger;

    CustomModules() {
    }

    public static IUtility getUtility() {
        return utility;
    }

    /**
     * @return the process-wide software key store
     */
    public static synchronized IKeyStore getKeyStore() {
        // Because the method is synchronized, two threads that ask at the same time still create
        // only one SoftwareKeyStore. It is built from the shared logger, utility and crypto.
        if (keyStore == null) {
            keyStore = new SoftwareKeyStore(internalLogger, utility, crypto);
        }
        return keyStore;
    }

    /**
     * @return the exchange with the current card (null until one is set)
     */
    public IApduHandler getTransceive() {
        return apduHandler;
    }

    public ILogger getLogger() {
        return logger;
    }

    /**
     * @return the library's own logger, for what the library notes for itself
     */
    public ILogger getInternalLogger() {
        return internalLogger;
    }

    public ICrypto getCrypto() {
        return crypto;
    }
}
