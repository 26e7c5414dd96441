/*
 * Extends IICode directly, not IICodeSLIX, so it redeclares the shared SLIX commands with its own
 * parameter lists. Passwords come in set, write and lock triples for EAS/AFI, destroy, privacy,
 * read and write. The signature password has only a setter here.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * ICODE SLIX2: passwords, privacy and destroy, page protection, the 16-bit counter and the
 * originality signature.
 */
public interface IICodeSLIX2 extends IICode {

    byte[] writeEasId(byte[] easId) throws IOException, SmartCardException;

    void setPasswordEasAfi(byte[] password) throws IOException, SmartCardException;

    void setPasswordDestroy(byte[] password) throws IOException, SmartCardException;

    void setPasswordPrivacy(byte[] password) throws IOException, SmartCardException;

    void setPasswordRead(byte[] password) throws IOException, SmartCardException;

    void setPasswordWrite(byte[] password) throws IOException, SmartCardException;

    void setPasswordSignature(byte[] password) throws IOException, SmartCardException;

    void writePasswordRead(byte[] password) throws IOException, SmartCardException;

    void writePasswordWrite(byte[] password) throws IOException, SmartCardException;

    void lockPasswordRead() throws IOException, SmartCardException;

    void lockPasswordWrite() throws IOException, SmartCardException;

    void writePasswordEasAfi(byte[] password) throws IOException, SmartCardException;

    void writePasswordDestroy(byte[] password) throws IOException, SmartCardException;

    void writePasswordPrivacy(byte[] password) throws IOException, SmartCardException;

    void lockPasswordEasAfi() throws IOException, SmartCardException;

    void lockPasswordDestroy() throws IOException, SmartCardException;

    void lockPasswordPrivacy() throws IOException, SmartCardException;

    /**
     * Unlike the SLIX form, it takes the AFI, mask length and mask, an option flag and option
     * byte, and pstr, instead of a UID, offset and length.
     */
    byte[] inventoryRead(byte flags, byte afi, boolean optionFlag, byte maskLength, byte[] mask, byte option,
            byte pstr) throws IOException, SmartCardException;

    /**
     * Has the same shape as inventoryRead, minus the boolean option flag.
     */
    byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte option, byte pstr)
            throws IOException, SmartCardException;

    /**
     * This call and readMultipleBlocks take the first block, then the count.
     */
    byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlock, int numBlocks)
            throws IOException, SmartCardException;

    byte[] readMultipleBlocks(byte flags, int firstBlock, int numBlocks) throws IOException, SmartCardException;

    byte[] passwordProtectAfi() throws IOException, SmartCardException;

    /**
     * This call and enablePrivacy take the current password and return a byte array.
     */
    byte[] destroy(byte[] currentPassword) throws IOException, SmartCardException;

    byte[] enablePrivacy(byte[] currentPassword) throws IOException, SmartCardException;

    void sixtyfourbitPasswordProtection() throws IOException, SmartCardException;

    boolean doOriginalityCheck() throws IOException, SmartCardException;

    void protectPage(byte pageProtection, byte blockNumber) throws IOException, SmartCardException;

    byte[] lockPageProtectionCondition(byte data) throws IOException, SmartCardException;

    /**
     * Takes the count first and the first block second, the reverse of
     * getMultipleBlockSecurityStatus and readMultipleBlocks. A swap still compiles, since both
     * arguments are ints.
     */
    byte[] getMultipleBlockProtectionStatus(int numBlocks, int firstBlock) throws IOException, SmartCardException;

    byte[] readSignature() throws IOException, SmartCardException;

    /**
     * The counter travels as a Java int in both directions, wider than the 16 bits the interface
     * describes, so range limits are left to the implementation.
     */
    int readCounter() throws IOException, SmartCardException;

    void incrementCounter(int count) throws IOException, SmartCardException;

    /**
     * Overloads IICode's argument-less easAlarm, adding options, a protection byte and the current
     * password.
     */
    byte[] easAlarm(byte options, byte protection, byte[] currentPassword) throws IOException, SmartCardException;
}
