/*
 * Runs ICodeSLI's constructor first, then sets mType, so SLI_L replaces whatever type the parent
 * constructor left.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;

/**
 * ICODE SLI-L: the SLI commands, with the type set to SLI_L.
 */
public class ICodeSLIL extends ICodeSLI implements IICodeSLIL {

    public ICodeSLIL(CustomModules customModules, ProtocolDetails protocol) {
        super(customModules, protocol);
        mType = Icodetype.SLI_L;
    }
}
