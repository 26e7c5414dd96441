/*
 * Declares the MIFARE Plus card that the lite library hands out. It reads and writes the card's
 * small data store, authenticates to a sector, updates a key given the current and new key,
 * formats a sector, switches the card to Security Level 1, and reports the UID, card details and
 * originality.
 */
package com.ralvelor.nfcliblite.cards;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.plus.IPlusS;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A MIFARE Plus card as the lite library offers it: a store of up to 45 bytes in one sector behind
 * a 3-byte prefix, opened with a sector key, and the switch of the card to Security Level 1.
 */
public interface IPlus {

    /**
     * The 16-byte AES key that personalizeCardToSL1 writes to each card key block 0x9000 to
     * 0x9004: the same all-0xFF key with which the lite card opens its sectors.
     */
    byte[] KEY_CONFIG = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    void personalizeCardToSL1() throws IOException, SmartCardException;

    /**
     * read and write declare exception types from org.apache.http, ProtocolException and
     * AuthenticationException, so callers must import those rather than the library's own.
     */
    byte[] read(int length) throws GeneralSecurityException, SmartCardException, ProtocolException;

    void write(byte[] data) throws SmartCardException, AuthenticationException, GeneralSecurityException;

    IReader getReader();

    byte[] getUID() throws SmartCardException;

    /**
     * Answers with a boolean and declares no exception.
     */
    boolean doOriginalityCheck();

    void authenticate(byte sector, byte[] data, byte[] key)
            throws SmartCardException, AuthenticationException, GeneralSecurityException;

    /**
     * Takes the current key alongside the new one.
     */
    void updateApplicationMasterKey(byte sector, byte[] data, byte[] currentKey, byte[] newKey)
            throws SmartCardException, AuthenticationException, GeneralSecurityException;

    void formatSector(byte sector, byte[] data, byte[] key)
            throws SmartCardException, GeneralSecurityException, IOException, AuthenticationException;

    /**
     * The card details come as the full library's IPlusS.CardDetails type.
     */
    IPlusS.CardDetails getCardDetails() throws SmartCardException;
}
