/*
 * Gives the type of one key-store entry; SoftwareKeyInfo implements it for the software store.
 */
package com.ralvelor.nfclib.keystore.common;

/**
 * One key entry of a key store.
 */
public interface KeyInfo {

    IKeyConstants.KeyType getKeyType();
}
