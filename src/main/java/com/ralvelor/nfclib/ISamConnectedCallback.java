/*
 * Callback pair for the SAM factory, which reports the SAM it connected through the method for
 * that SAM's version.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.hardware.SamAV1;
import com.ralvelor.nfclib.keystore.hardware.SamAV2;

/**
 * Told which SAM the SAM factory connected.
 */
public interface ISamConnectedCallback {

    /**
     * @param samAv2 the SAM, or null when there is none
     */
    void onSAMAv2Connected(SamAV2 samAv2);

    /**
     * Receives an AV1 SAM that the factory connected.
     */
    void onSAMAv1Connected(SamAV1 samAv1);
}
