package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * An ICODE SLIX-L without the advanced licence: its own commands are refused.
 */
public class AuxiliaryNativeWrapper extends BaseICodeWrapper implements IICodeSLIXL {

    public AuxiliaryNativeWrapper(ICode icode) {
        super(icode);
        // Changes the wrapped card object itself, so a caller still holding that ICode sees SLIX_L
        // as well.
        icode.setmType(ICode.Icodetype.SLIX_L);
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
