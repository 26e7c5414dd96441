/*
 * Declares what a Classic card object offers. This covers geometry queries (sector, block and
 * per-sector counts and the conversions between them), key A or key B authentication per sector,
 * block and value-block commands, raw transceive, and identity data (UID, ATQA, SAK and
 * manufacturer data). The store operations all take a rootAppSize and master keys. Authentication
 * and the store operations can also throw CloneDetectedException, besides the I/O and card
 * exceptions.
 */
package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.exceptions.ClassicException;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * A MIFARE Classic card: the platform's block operations, and a small store kept in one sector
 * (personalize, authenticate, write, read, updateApplicationMasterKey, format).
 */
public interface IMFClassic {

    int getType();

    int getSize();

    String getTagDeliveryType();

    int getSectorCount();

    int getBlockCount();

    int getBlockCountInSector(int sectorIndex);

    int blockToSector(int blockIndex);

    int sectorToBlock(int sectorIndex);

    /**
     * Authentication is per sector, and the key comes as a byte array that is passed on as it is.
     */
    void authenticateSectorWithKeyA(int sectorIndex, byte[] key)
            throws IOException, ClassicException, CloneDetectedException;

    void authenticateSectorWithKeyB(int sectorIndex, byte[] key)
            throws IOException, ClassicException, CloneDetectedException;

    byte[] readBlock(int blockIndex) throws IOException;

    void writeBlock(int blockIndex, byte[] data) throws IOException;

    /**
     * increment, decrement and restore act on a value block, and transfer writes the result to the
     * block index it is given.
     */
    void increment(int blockIndex, int value) throws IOException;

    void decrement(int blockIndex, int value) throws IOException;

    void transfer(int blockIndex) throws IOException;

    void restore(int blockIndex) throws IOException;

    byte[] transceive(byte[] data) throws IOException;

    int getMaxTransceiveLength();

    /**
     * The arguments are key A, the access bytes and key B, which are the three parts of a sector
     * trailer, for the given block.
     */
    void setAuthConfig(int block, byte[] keyA, byte[] accessBytes, byte[] keyB) throws IOException;

    String getTagName();

    void personalizedUid(byte vendorId) throws IOException;

    byte[] getUID();

    byte[] getATQA();

    short getSAK();

    byte[] getManufacturerData() throws SmartCardException;

    void personalize(byte rootAppSize, byte[] masterKey, byte[] appMasterKey)
            throws SmartCardException, CloneDetectedException;

    void write(byte[] data) throws SmartCardException;

    byte[] read(int length) throws SmartCardException;

    void authenticate(byte rootAppSize, byte[] masterKey, byte[] appMasterKey)
            throws SmartCardException, CloneDetectedException;

    void updateApplicationMasterKey(byte rootAppSize, byte[] masterKey, byte[] appMasterKey)
            throws SmartCardException, CloneDetectedException;

    MFClassic.CardDetails getCardDetails();

    void format(byte rootAppSize, byte[] appMasterKey) throws SmartCardException, CloneDetectedException;

    /**
     * Gives the IReader beneath the card, which controls the connection outside the card
     * operations.
     */
    IReader getReader();
}
