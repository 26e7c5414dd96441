/*
 * Gives INTag.writeNDEF the bytes of any NDEF message implementation.
 */
package com.ralvelor.nfclib.ndef;

public interface INdefMessage {

    /**
     * @return the NDEF message as it is written on a tag (without the TLV header)
     */
    byte[] toByteArray();
}
