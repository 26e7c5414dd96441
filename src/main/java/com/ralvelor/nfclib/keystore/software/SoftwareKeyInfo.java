/*
 * Keeps one software key-store entry: a fixed key type and a map from version byte to key bytes.
 * Keys are copied both on the way in and on the way out, so neither the caller's array nor a
 * returned array shares storage with the entry.
 */
package com.ralvelor.nfclib.keystore.software;

import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.keystore.common.KeyInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * A key entry of the software key store: its key type and its keys by version.
 */
public class SoftwareKeyInfo implements KeyInfo {

    private final KeyType keyType;
    /**
     * Holds one key per version; a second setKey with the same version replaces the first.
     */
    private final Map<Byte, byte[]> keys = new HashMap<>();

    /**
     * @param version the version the entry starts with (it holds no key yet)
     * @param keyNo the entry's number in the store
     */
    public SoftwareKeyInfo(KeyType keyType, int version, int keyNo) {
        this.keyType = keyType;
    }

    @Override
    public KeyType getKeyType() {
        return keyType;
    }

    /**
     * @return the length of a key of this entry's type; DES keys are held as 16 bytes (the key
     *         twice)
     */
    public int getKeySize() {
        // Example: an AES192 entry gives 24, a MIFARE entry gives 6, and KEYSTORE_KEY_TYPE_INVALID
        // falls through to the default of 0.
        switch (keyType) {
            case KEYSTORE_KEY_TYPE_DES:
            case KEYSTORE_KEY_TYPE_2K3DES:
            case KEYSTORE_KEY_TYPE_AES128:
                return 16;
            case KEYSTORE_KEY_TYPE_3K3DES:
            case KEYSTORE_KEY_TYPE_AES192:
                return 24;
            case KEYSTORE_KEY_TYPE_AES256:
                return 32;
            case KEYSTORE_KEY_TYPE_MIFARE:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * A null key throws NullPointerException at clone. The key's length is not checked against
     * getKeySize.
     */
    public void setKey(byte version, byte[] key) {
        keys.put(version, key.clone());
    }

    /**
     * @return the key of that version, or null when none was set
     */
    public byte[] getKey(byte version) {
        byte[] key = keys.get(version);
        // The array is cloned so that a caller who changes the returned array cannot alter the
        // stored key.
        return key == null ? null : key.clone();
    }
}
