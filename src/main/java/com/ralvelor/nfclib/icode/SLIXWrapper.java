/*
 * Wraps a tag as an ICODE SLIX and marks the wrapped ICode as SLIX on construction. Every SLIX
 * method it overrides throws what notLicensed() gives instead of reaching the tag. That covers the
 * EAS/AFI password commands, AFI protection, the multi-block reads and both inventory reads.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * An ICODE SLIX without the advanced licence: its own commands are refused.
 */
public class SLIXWrapper extends BaseICodeWrapper implements IICodeSLIX {

    public SLIXWrapper(ICode icode) {
        super(icode);
        icode.setmType(ICode.Icodetype.SLIX);
    }

    @Override
    public void setPasswordEasAfi(byte[] password) throws IOException, SmartCardException {
        throw notLicensed();
    }

    @Override
    public void writePasswordEasAfi(byte[] password) throws IOException, SmartCardException {
        throw notLicensed();
    }

    @Override
    public void lockPasswordEasAfi() throws IOException, SmartCardException {
        throw notLicensed();
    }

    /**
     * The arguments are never read, so no block range is checked, and out-of-range values end the
     * same way as valid ones.
     */
    @Override
    public byte[] readMultipleBlocks(byte flags, int firstBlock, int numberOfBlocks)
            throws IOException, SmartCardException {
        throw notLicensed();
    }

    @Override
    public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlock, int numberOfBlocks)
            throws IOException, SmartCardException {
        throw notLicensed();
    }

    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException {
        throw notLicensed();
    }

    /**
     * Both inventory overrides here take a mask, a mask value, a UID, an offset and a length,
     * unlike the SLIX2 versions; none of these arguments is read.
     */
    @Override
    public byte[] inventoryRead(byte flags, byte mask, byte maskValue, byte[] uid, byte offset, byte length)
            throws IOException, SmartCardException {
        throw notLicensed();
    }

    @Override
    public byte[] fastInventoryRead(byte flags, byte mask, byte maskValue, byte[] uid, byte offset,
            byte length)
            throws IOException, SmartCardException {
        throw notLicensed();
    }
}
