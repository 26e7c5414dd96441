/*
 * Reader for an NFC-V tag. Frames go straight to NfcV.transceive, and the details carry the DSFID
 * and response flags from NfcV, while the ATQA and SAK stay at their defaults.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import java.io.IOException;

/**
 * Reader over an NFC-V (ISO/IEC 15693) tag.
 */
public class NfcVReader extends TagReader {

    private final NfcV nfcV;

    public NfcVReader(NfcV nfcV) {
        super(nfcV);
        this.nfcV = nfcV;
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException {
        return nfcV.transceive(data);
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        ProtocolDetails details = newDetails();
        details.dsfid = nfcV.getDsfId();
        details.nfcVResponseFlags = nfcV.getResponseFlags();
        details.maxTransceiveLength = nfcV.getMaxTransceiveLength();
        return details;
    }
}
