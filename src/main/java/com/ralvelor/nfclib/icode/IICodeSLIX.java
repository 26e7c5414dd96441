/*
 * Extends IICode directly. Its inventoryRead and fastInventoryRead share one parameter list
 * (flags, mask, mask value, UID, offset, length), unlike the SLIX2 forms. The multiple-block
 * commands address blocks by int, not by the byte that readSingleBlock uses.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * ICODE SLIX: adds the EAS/AFI password, multiple-block commands and inventory read.
 */
public interface IICodeSLIX extends IICode {

    void setPasswordEasAfi(byte[] password) throws IOException, SmartCardException;

    void writePasswordEasAfi(byte[] password) throws IOException, SmartCardException;

    void lockPasswordEasAfi() throws IOException, SmartCardException;

    byte[] readMultipleBlocks(byte flags, int firstBlock, int numberOfBlocks) throws IOException, SmartCardException;

    byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlock, int numberOfBlocks)
            throws IOException, SmartCardException;

    /**
     * Takes no password argument, unlike the SLIX2 destroy and privacy calls.
     */
    byte[] passwordProtectAfi() throws IOException, SmartCardException;

    byte[] inventoryRead(byte flags, byte mask, byte maskValue, byte[] uid, byte offset, byte length)
            throws IOException, SmartCardException;

    byte[] fastInventoryRead(byte flags, byte mask, byte maskValue, byte[] uid, byte offset, byte length)
            throws IOException, SmartCardException;
}
