/*
 * Owns one CustomModules and writes into its fields in place, so every card object built from
 * getSupportModules sees a handler or logger set later. Nothing is copied. getKeyStore only
 * forwards to the shared static store.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

/**
 * Holds the modules for the card classes. The modules it hands out follow each later
 * setApduHandler and setLogger.
 */
public class LibraryManager {

    private final CustomModules modules = new CustomModules();

    public LibraryManager() {
    }

    public void setApduHandler(IApduHandler apduHandler) {
        modules.apduHandler = apduHandler;
    }

    public void setLogger(ILogger logger) {
        modules.logger = logger;
    }

    public CustomModules getSupportModules() {
        return modules;
    }

    /**
     * @return the process-wide software key store (the one CustomModules.getKeyStore returns)
     */
    public static IKeyStore getKeyStore() {
        return CustomModules.getKeyStore();
    }
}
