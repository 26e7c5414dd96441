/*
 * Wraps a tag for the SLI-S interface and marks the wrapped ICode as SLI_S on construction.
 */
package com.ralvelor.nfclib.icode;

/**
 * An ICODE SLI-S without the advanced licence.
 */
public class ISOICodeWrapper extends BaseICodeWrapper implements IICodeSLIS {

    public ISOICodeWrapper(ICode icode) {
        super(icode);
        icode.setmType(ICode.Icodetype.SLI_S);
    }
}
