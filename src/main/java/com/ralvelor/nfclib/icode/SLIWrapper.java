/*
 * Wraps a tag as an ICODE SLI and marks the wrapped ICode as SLI on construction;
 * fastInventoryRead is overridden so that it throws what notLicensed() gives instead of reaching
 * the tag.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * An ICODE SLI without the advanced licence: its own commands are refused.
 */
public class SLIWrapper extends BaseICodeWrapper implements IICodeSLI {

    public SLIWrapper(ICode icode) {
        super(icode);
        icode.setmType(ICode.Icodetype.SLI);
    }

    @Override
    public byte[] fastInventoryRead(byte flags, byte mask, byte maskValue, byte[] uid, byte offset, byte length)
            throws IOException, SmartCardException {
        throw notLicensed();
    }
}
