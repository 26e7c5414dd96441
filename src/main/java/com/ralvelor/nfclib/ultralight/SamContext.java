/*
 * Holds the shared state that ExternalAuth reads: the modules used for card exchange and logging,
 * and the SAM.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;

/**
 * The Ultralight C card and the SAM that ExternalAuth authenticates with, set by
 * UltralightFactory.initializeSAM. Being static, they serve one card and SAM pair at a time.
 */
final class SamContext {

    /**
     * All three fields start as null, so initializeSAM must run before any SAM authentication.
     */
    static UltralightC ultralightC = null;
    static CustomModules customModules = null;
    static ISamAV2 samAV2 = null;

    private SamContext() {
    }
}
