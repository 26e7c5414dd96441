/*
 * Wraps an ICode as an SLIX-S tag and forwards the common commands through the base wrapper. Its
 * own commands throw UnsupportedOperationException, which is unchecked and lies outside the
 * declared throws.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * An ICODE SLIX-S without the advanced licence: its own commands are refused.
 */
public class AuxiliaryICodeWrapper extends BaseICodeWrapper implements IICodeSLIXS {

    public AuxiliaryICodeWrapper(ICode icode) {
        super(icode);
        // Changes the wrapped card object itself, so a caller still holding that ICode sees SLIX_S
        // as well.
        icode.setmType(ICode.Icodetype.SLIX_S);
    }

    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException {
        throw notLicensed();
    }

    @Override
    public byte[] destroy(byte[] password) throws IOException, SmartCardException {
        throw notLicensed();
    }

    @Override
    public byte[] enablePrivacy(byte[] password) throws IOException, SmartCardException {
        throw notLicensed();
    }
}
