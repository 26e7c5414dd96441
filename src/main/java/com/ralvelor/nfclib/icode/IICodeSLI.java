/*
 * Adds only fastInventoryRead to IICode; the SLI-L and SLI-S interfaces extend IICode directly,
 * not this one.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * ICODE SLI.
 */
public interface IICodeSLI extends IICode {

    byte[] fastInventoryRead(byte flags, byte mask, byte maskValue, byte[] uid, byte offset, byte length)
            throws IOException, SmartCardException;
}
