/*
 * Lists the key types a key-store entry can have; SoftwareKeyInfo maps each one to a key length
 * and gives KEYSTORE_KEY_TYPE_INVALID a length of 0.
 */
package com.ralvelor.nfclib.keystore.common;

public interface IKeyConstants {

    enum KeyType {
        KEYSTORE_KEY_TYPE_DES,
        KEYSTORE_KEY_TYPE_2K3DES,
        KEYSTORE_KEY_TYPE_3K3DES,
        KEYSTORE_KEY_TYPE_AES128,
        KEYSTORE_KEY_TYPE_AES192,
        KEYSTORE_KEY_TYPE_AES256,
        KEYSTORE_KEY_TYPE_MIFARE,
        KEYSTORE_KEY_TYPE_INVALID
    }
}
