/*
 * Reader that sends frames to NfcA.transceive and reports the NFC-A ATQA, SAK and maximum frame
 * length.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import java.io.IOException;

/**
 * Reader over an NFC-A tag.
 */
public class NfcAReader extends TagReader {

    private final NfcA nfcA;

    public NfcAReader(NfcA nfcA) {
        super(nfcA);
        this.nfcA = nfcA;
    }

    /**
     * @param timeout the time the tag may take to answer, in milliseconds
     */
    public void setTimeout(long timeout) {
        // NfcA.setTimeout takes an int, so the timeout must fit in the int range, because the cast
        // truncates a larger long.
        nfcA.setTimeout((int) timeout);
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException {
        return nfcA.transceive(data);
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        ProtocolDetails details = newDetails();
        details.atqa = nfcA.getAtqa();
        details.sak = nfcA.getSak();
        details.maxTransceiveLength = nfcA.getMaxTransceiveLength();
        return details;
    }
}
