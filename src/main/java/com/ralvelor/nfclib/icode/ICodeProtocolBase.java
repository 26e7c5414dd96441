/*
 * Abstract and adds nothing beyond ICode's constructor; the modules and protocol details pass
 * straight to it.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;

/**
 * Base of the ICODE tags whose own commands go out directly through rawCmd.
 */
public abstract class ICodeProtocolBase extends ICode {

    public ICodeProtocolBase(CustomModules modules, ProtocolDetails details) {
        super(modules, details);
    }
}
