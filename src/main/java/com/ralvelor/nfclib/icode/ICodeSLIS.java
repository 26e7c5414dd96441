/*
 * Runs ICodeSLI's constructor first, then sets mType, so SLI_S replaces whatever type the parent
 * constructor left.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;

/**
 * ICODE SLI-S: the SLI commands, with the type set to SLI_S.
 */
public class ICodeSLIS extends ICodeSLI implements IICodeSLIS {

    public ICodeSLIS(CustomModules customModules, ProtocolDetails protocol) {
        super(customModules, protocol);
        mType = Icodetype.SLI_S;
    }
}
