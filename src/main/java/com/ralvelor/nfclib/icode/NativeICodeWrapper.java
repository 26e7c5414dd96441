/*
 * Wraps a tag for the SLI-L interface and marks the wrapped ICode as SLI_L on construction.
 */
package com.ralvelor.nfclib.icode;

/**
 * An ICODE SLI-L without the advanced licence.
 */
public class NativeICodeWrapper extends BaseICodeWrapper implements IICodeSLIL {

    public NativeICodeWrapper(ICode icode) {
        super(icode);
        icode.setmType(ICode.Icodetype.SLI_L);
    }
}
