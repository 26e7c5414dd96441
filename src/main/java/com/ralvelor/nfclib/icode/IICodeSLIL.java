package com.ralvelor.nfclib.icode;

/**
 * ICODE SLI-L.
 */
public interface IICodeSLIL extends IICode {
}
