/*
 * Wraps an Android IsoDep so the library can exchange APDUs with an ISO-DEP tag and report its
 * protocol parameters. IsoDep does not expose the NFC-A ATQA and SAK, so they are taken at
 * construction. The maximum frame length is read from IsoDep on every call.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * Reader over an ISO-DEP (ISO/IEC 14443-4) tag.
 */
public class IsoDepReader extends TagReader {

    private final IsoDep isoDep;
    private final byte[] atqa;
    private final short sak;

    /**
     * @param atqa the ATQA of the tag's NFC-A layer (null when it has none)
     * @param sak the SAK of the tag's NFC-A layer (-1 when it has none)
     */
    public IsoDepReader(IsoDep isoDep, byte[] atqa, short sak) {
        // Handing the IsoDep to TagReader lets the base class handle connect, close and the UID.
        super(isoDep);
        this.isoDep = isoDep;
        this.atqa = atqa;
        this.sak = sak;
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException {
        return isoDep.transceive(data);
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        ProtocolDetails details = newDetails();
        details.atqa = atqa;
        details.sak = sak;
        // The historical bytes are read from IsoDep on every call, and the platform returns null
        // for tags not based on NFC-A, which leaves the field null.
        details.historicalBytes = isoDep.getHistoricalBytes();
        details.maxTransceiveLength = isoDep.getMaxTransceiveLength();
        return details;
    }
}
