package com.ralvelor.nfclib.icode;

/**
 * ICODE SLI-S.
 */
public interface IICodeSLIS extends IICode {
}
