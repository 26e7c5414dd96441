/*
 * An entry is first given a type with formatKeyEntry, and setKey then stores keys under version
 * bytes. getKey, getKeyEntry and getDiversifiedKey read the entry back by its number. In
 * getDiversifiedKey's divType, 0x81 means method 0x01 with the two-key flag set, and 0x01 means
 * the same method without the flag.
 */
package com.ralvelor.nfclib.keystore.common;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;

import java.security.GeneralSecurityException;

/**
 * Key entries by number, each of one key type, holding keys by version.
 */
public interface IKeyStore {

    /**
     * Makes the entry an empty one of the given type.
     */
    void formatKeyEntry(int keyNo, KeyType type) throws SmartCardException;

    void setKey(int keyNo, byte keyVersion, KeyType type, byte[] key) throws SmartCardException;

    KeyInfo getKeyEntry(int keyNo) throws SmartCardException;

    byte[] getKey(int keyNo, byte keyVersion) throws SmartCardException;

    /**
     * @param divType the diversification method (low 7 bits) and, in the top bit, the two-key
     *            flag
     * @param divInput the diversification input
     */
    byte[] getDiversifiedKey(int keyNo, byte keyVersion, byte divType, byte[] divInput)
            throws GeneralSecurityException, SmartCardException;
}
