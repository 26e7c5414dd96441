/*
 * Reader that sends raw frames to the platform's MifareClassic object and reports the tag's UID,
 * ATQA, SAK and maximum frame length.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import java.io.IOException;

/**
 * Reader over a MIFARE Classic tag.
 */
public class MifareClassicReader extends TagReader {

    private final MifareClassic classic;

    public MifareClassicReader(MifareClassic classic) {
        super(classic);
        this.classic = classic;
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException {
        return classic.transceive(data);
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        ProtocolDetails details = newDetails();
        // MifareClassic does not give the ATQA and SAK, so they come from the tag's NfcA
        // technology. When NfcA.get returns null they stay at the ProtocolDetails defaults: a null
        // ATQA and a SAK of 0.
        NfcA nfcA = NfcA.get(classic.getTag());
        if (nfcA != null) {
            details.atqa = nfcA.getAtqa();
            details.sak = nfcA.getSak();
        }
        details.maxTransceiveLength = classic.getMaxTransceiveLength();
        return details;
    }
}
