/*
 * Holds the two status bytes of a SAM reply; both stay 0 until parse runs.
 */
package com.ralvelor.nfclib.keystore.hardware;

/**
 * The status word of a SAM response.
 */
final class ApduResponse {

    byte sw1;
    byte sw2;

    /**
     * Takes SW1 and SW2 from the last two bytes of the raw response.
     */
    void parse(byte[] rawResp) {
        // The raw response must hold at least two bytes, or indexing throws
        // ArrayIndexOutOfBoundsException. Any data before the status bytes is ignored.
        sw1 = rawResp[rawResp.length - 2];
        sw2 = rawResp[rawResp.length - 1];
    }
}
