/*
 * Declares the calls an application makes on a Plus card in Security Level 3; most of them take
 * flags that choose whether the exchange is enciphered and MACed. In the SAM path of
 * PlusHardwareBridge, authenticateSL3 runs a two-step exchange with the SAM, and the read, write
 * and value calls each send one frame protected by the SAM. In that path resetAuth sends a single
 * byte.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A MIFARE Plus card in Security Level 3 (AES): personalisation, authentication, MACed and
 * enciphered block and value operations, key changes and card information. PlusCardImpl
 * implements it; the Plus X, S and SE cards are reached through its sub-interfaces.
 */
public interface IPlus {

    /**
     * Historical bytes of a Plus X card's ATS: C1 05 2F 2F 01 BC D6.
     */
    byte[] MF_PLUS_X_ATS = {(byte) 0xC1, (byte) 0x05, (byte) 0x2F, (byte) 0x2F, (byte) 0x01,
            (byte) 0xBC, (byte) 0xD6};

    /**
     * Historical bytes of a Plus S card's ATS, as long as MF_PLUS_X_ATS: C1 05 2F 2F 00 35 C7.
     */
    byte[] MF_PLUS_S_ATS = {(byte) 0xC1, (byte) 0x05, (byte) 0x2F, (byte) 0x2F, (byte) 0x00,
            (byte) 0x35, (byte) 0xC7};

    /**
     * UNKNOWN covers any card that is neither of the two variants.
     */
    enum Type {
        PLUS_S, PLUS_X, UNKNOWN
    }

    enum MemSize {
        TwoK, FourK, UNKNOWN
    }

    /**
     * Only levels 0 and 3 are listed; Security Level 1 cards go through IPlusSL1, which does not
     * extend this interface.
     */
    enum SecurityLevel {
        SL0, SL3
    }

    enum AuthType {
        AES
    }

    /**
     * The value of a value block and the block address stored with it.
     */
    class ValueBlockInfo {

        /**
         * Both fields are set once in the constructor and never change.
         */
        private final int value;
        private final int blockNo;

        public ValueBlockInfo(int value, int blockNo) {
            this.value = value;
            this.blockNo = blockNo;
        }

        public int getDataValue() {
            return value;
        }

        public int getDestBlockNo() {
            return blockNo;
        }
    }

    IReader getReader();

    boolean writePerso(int block, byte[] blockData) throws IOException, PlusException;

    void commitPerso() throws IOException, PlusException;

    /**
     * In the SAM path, first selects the first-authentication frame and mode bit, keyIndex and
     * keyVersion pick the SAM key, the key array is not used, and the last argument is sent as the
     * reader's capabilities.
     */
    void authenticateSL3(boolean first, int block, int keyIndex, byte keyVersion, byte[] key,
                         byte[] diversificationData)
            throws IOException, GeneralSecurityException, SmartCardException;

    /**
     * In the SAM path the three flags set bits of the command byte, and numberOfBlocks may be 0 to
     * 256.
     */
    byte[] multiBlockRead(boolean encrypt, boolean mac, boolean align, int startingBlock,
                          int numberOfBlocks)
            throws IOException, GeneralSecurityException, SAMException, PlusException;

    /**
     * In the SAM path only fewer than 4 blocks and fewer than 49 bytes are accepted.
     */
    void multiBlockWrite(boolean encrypt, boolean mac, int startingBlock, int numberOfBlocks,
                         byte[] data)
            throws IOException, PlusException, GeneralSecurityException, SAMException;

    void write(boolean encrypt, boolean mac, int address, byte[] data)
            throws GeneralSecurityException, IOException, PlusException, SAMException;

    byte[] read(boolean encrypt, boolean mac, boolean align, int block)
            throws IOException, GeneralSecurityException, PlusException, SAMException;

    void increment(boolean encrypt, int address, int value)
            throws GeneralSecurityException, IOException, PlusException, SAMException;

    void decrement(boolean encrypt, int address, int value)
            throws GeneralSecurityException, IOException, PlusException, SAMException;

    /**
     * In the frame the SAM path builds, block1 and then block2 follow the command byte, and the
     * value travels as 4 bytes.
     */
    void incrementTransfer(boolean encrypt, int block1, int block2, int value)
            throws GeneralSecurityException, IOException, PlusException, SAMException;

    void decrementTransfer(boolean encrypt, int block1, int block2, int value)
            throws GeneralSecurityException, IOException, PlusException, SAMException;

    void transfer(boolean encrypt, int block)
            throws GeneralSecurityException, IOException, PlusException, SAMException;

    void restore(boolean encrypt, int block)
            throws GeneralSecurityException, IOException, PlusException, SAMException;

    void changeKey(boolean encrypt, int block, int keyIndex, byte keyVersion,
                   byte[] diversificationData)
            throws GeneralSecurityException, IOException, SmartCardException;

    void resetAuth() throws IOException, PlusException;

    String getTagName();

    byte[] getUID() throws PlusException, SAMException, IOException, GeneralSecurityException;

    /**
     * Returns the S variant's details class for every Plus card.
     */
    IPlusS.CardDetails getCardDetails();

    boolean doOriginalityCheck() throws SmartCardException;

    boolean isCardPlusX();

    String getTagDeliveryType();

    byte[] getManufacturerData() throws SmartCardException;
}
