package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.hardware.HardwareKeyStore;

/**
 * Told the hardware key store once its SAM is connected.
 */
public interface IHardwareKeystoreConnectedCallback {

    /**
     * @param keyStore the key store, or null when there is no SAM AV2
     */
    void onHardwareKeyStoreConnected(HardwareKeyStore keyStore);
}
