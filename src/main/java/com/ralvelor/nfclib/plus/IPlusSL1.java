/*
 * Declares the two ways a Security Level 1 card is raised to Level 3, by a key-store entry or by a
 * key passed in, along with the originality check.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A MIFARE Plus card in Security Level 1, where it works as a MIFARE Classic card: the switch to
 * Security Level 3 and the originality check. PlusSL1 implements it.
 */
public interface IPlusSL1 {

    /**
     * Switches with the key held in the library's key store at keyNo, version choice.
     */
    void switchToSL3(int keyNo, byte choice)
            throws IOException, GeneralSecurityException, AuthenticationException, SmartCardException;

    /**
     * Takes the raw key itself rather than a reference to the key store.
     */
    void switchToSL3(byte[] sl1Key) throws IOException, GeneralSecurityException, SmartCardException;

    boolean doOriginalityCheck() throws SmartCardException;
}
