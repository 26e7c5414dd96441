/*
 * Declares the Ultralight C card: 3DES authentication with either a raw key or a key entry in a
 * SAM, programming the key and its memory access setting, the block lock bits and the 16-bit
 * counter.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A MIFARE Ultralight C card: 3DES authentication, the lock bits of page 40 and a 16-bit counter.
 */
public interface IUltralightC extends IUltralightBase {

    void authenticate(byte[] key) throws IOException, GeneralSecurityException, SmartCardException;

    /**
     * The keyId and keyVer form matches ExternalAuth.authenticate, which answers the card through
     * the SAM held in SamContext.
     */
    void authenticate(int keyId, byte keyVer) throws IOException, GeneralSecurityException, SmartCardException;

    boolean isBlockOfPageLocked(int pageAddress) throws IOException;

    void lockBlockOfPage(int pageAddress) throws IOException;

    void program3DESkey(byte[] key) throws IOException;

    void config3desMemaccess(int keyNumber, byte keyData) throws IOException;

    int counterRead() throws IOException;

    void counterIncrement(int amount) throws IOException;

    void makeCardReadOnly() throws IOException, SmartCardException;

    void disableLockingAndConfiguration() throws IOException, SmartCardException;

    void lockTheBlockingOfAllDynamicPages() throws IOException, SmartCardException;

    boolean isTagUltralightC();
}
