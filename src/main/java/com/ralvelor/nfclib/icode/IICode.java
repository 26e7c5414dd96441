/*
 * BaseICodeWrapper implements every method here by forwarding it to an ICode. Most ISO commands
 * take the request flags byte as their first argument; resetEas, lockEas and easAlarm take none.
 * All card commands declare IOException and SmartCardException, apart from the getters, transceive
 * and isPresent.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Operations common to every ICODE (ISO/IEC 15693) tag: the mandatory and optional ISO commands,
 * EAS and NDEF.
 */
public interface IICode {

    ICode.CardDetails getCardDetails() throws SmartCardException;

    IReader getReader();

    String getTagName();

    String getTagDeliveryType();

    /**
     * Sends a raw frame to the tag and returns its reply unchanged.
     */
    byte[] transceive(byte[] data) throws IOException;

    /**
     * Takes the mask length apart from the mask bytes; nothing in the signature ties the two
     * together.
     */
    byte[] inventory(byte flags, byte afi, byte maskLen, byte[] mask) throws IOException, SmartCardException;

    void stayQuiet(byte flags) throws IOException, SmartCardException;

    /**
     * Block numbers are signed Java bytes, so blocks 128 to 255 are passed as negative values; for
     * example block 200 is (byte) 200, which is -56.
     */
    byte[] readSingleBlock(byte flags, byte block) throws IOException, SmartCardException;

    void writeSingleBlock(byte flags, byte block, byte[] data) throws IOException, SmartCardException;

    byte[] lockBlock(byte flags, byte block) throws IOException, SmartCardException;

    void select(byte flags) throws IOException, SmartCardException;

    void resetToReady(byte flags) throws IOException, SmartCardException;

    void writeAfi(byte flags, byte afi) throws IOException, SmartCardException;

    void lockAfi(byte flags) throws IOException, SmartCardException;

    void writeDsfid(byte flags, byte dsfid) throws IOException, SmartCardException;

    void lockDsfid(byte flags) throws IOException, SmartCardException;

    /**
     * Declares only SmartCardException, not IOException.
     */
    boolean isPresent() throws SmartCardException;

    byte[] getSystemInfo(byte flags) throws IOException, SmartCardException;

    /**
     * This and getNumBlocks declare no checked exceptions, so callers can use them without a try
     * block.
     */
    int getBlocksize();

    int getNumBlocks();

    void setEas(byte flags) throws IOException, SmartCardException;

    void resetEas() throws IOException, SmartCardException;

    void lockEas() throws IOException, SmartCardException;

    byte[] easAlarm() throws IOException, SmartCardException;

    /**
     * Declares no exceptions, so it cannot report a failed read through its signature.
     */
    byte[] getUID();

    boolean isNXP();

    ICode.Icodetype getType();

    void formatT2T() throws IOException, SmartCardException;

    boolean isT2T() throws IOException, SmartCardException;

    boolean writeNDEF(INdefMessage message) throws IOException, SmartCardException;

    /**
     * Besides card and I/O errors, declares FormatException for the NDEF content.
     */
    INdefMessage readNDEF() throws IOException, SmartCardException, FormatException;

    void clear() throws IOException, SmartCardException;
}
