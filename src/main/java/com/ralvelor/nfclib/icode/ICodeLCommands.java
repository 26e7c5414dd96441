package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * The custom commands of the ICODE -L tags: EAS/AFI, destroy and privacy passwords, EAS ID,
 * inventory page read and the EAS alarm with its ID mask.
 */
interface ICodeLCommands {

    void setPasswordEasAfi(byte[] xorPassword) throws IOException, SmartCardException;

    void setPasswordDestroy(byte[] xorPassword) throws IOException, SmartCardException;

    void setPasswordPrivacy(byte[] xorPassword) throws IOException, SmartCardException;

    void writePasswordEasAfi(byte[] password) throws IOException, SmartCardException;

    void writePasswordDestroy(byte[] password) throws IOException, SmartCardException;

    void writePasswordPrivacy(byte[] password) throws IOException, SmartCardException;

    void lockPasswordEasAfi() throws IOException, SmartCardException;

    void lockPasswordDestroy() throws IOException, SmartCardException;

    void lockPasswordPrivacy() throws IOException, SmartCardException;

    byte[] writeEasId(byte[] easId) throws IOException, SmartCardException;

    byte[] inventoryPageRead(byte flags, byte afi, byte firstBlockNo, byte noOfBlocks, byte maskLength,
            byte[] maskValue) throws IOException, SmartCardException;

    byte[] fastinventoryPageRead(byte flags, byte afi, byte firstBlockNo, byte noOfBlocks, byte maskLength,
            byte[] maskValue) throws IOException, SmartCardException;

    byte[] easAlarm(byte flags, byte easIdMaskLength, byte[] easIdValue) throws IOException, SmartCardException;
}
