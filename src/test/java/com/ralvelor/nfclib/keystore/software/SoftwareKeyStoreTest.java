/*
 * Exercises the software key store through IKeyStore. A slot is formatted for a key type before
 * setKey, keys are read back by slot and version, sizes are checked against the type, and
 * diversified keys come from a stored master key.
 */
package com.ralvelor.nfclib.keystore.software;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoftwareKeyStoreTest {

    /**
     * Each test formats its own slot, 20, 21 or 22, so none of them reads a key another test left
     * behind.
     */
    private final IKeyStore store = LibraryManager.getKeyStore();

    @Test
    public void keySetForASlotIsReadBackAndAKeyOfTheWrongSizeIsRefused() throws Exception {
        byte[] key = Utilities.stringToBytes("00112233445566778899AABBCCDDEEFF");
        store.formatKeyEntry(20, KeyType.KEYSTORE_KEY_TYPE_AES128);
        store.setKey(20, (byte) 1, KeyType.KEYSTORE_KEY_TYPE_AES128, key);

        assertArrayEquals(key, store.getKey(20, (byte) 1));
        // Eight bytes are refused for an AES-128 slot, which took the 16-byte key above.
        assertThrows(SmartCardException.class,
                () -> store.setKey(20, (byte) 1, KeyType.KEYSTORE_KEY_TYPE_AES128, new byte[8]));
    }

    @Test
    public void aesKeyIsDiversifiedByCmac() throws Exception {
        // NXP AN10922, AES-128 example: master key, diversification input, diversified key
        store.formatKeyEntry(21, KeyType.KEYSTORE_KEY_TYPE_AES128);
        store.setKey(21, (byte) 0, KeyType.KEYSTORE_KEY_TYPE_AES128,
                Utilities.stringToBytes("00112233445566778899AABBCCDDEEFF"));

        // The call takes slot 21, version 0 and a 17-byte diversification input, and the result
        // must match the 16 bytes asserted below exactly.
        byte[] key = store.getDiversifiedKey(21, (byte) 0, (byte) 2,
                Utilities.stringToBytes("04782E21801D803042F54E585020416275"));

        assertArrayEquals(Utilities.stringToBytes("A8DD63A3B89D54B37CA802473FDA9175"), key);
    }

    @Test
    public void tripleDesKeyDiversifiedByEncryptionDependsOnTheInput() throws Exception {
        store.formatKeyEntry(22, KeyType.KEYSTORE_KEY_TYPE_2K3DES);
        store.setKey(22, (byte) 0, KeyType.KEYSTORE_KEY_TYPE_2K3DES,
                Utilities.stringToBytes("00112233445566778899AABBCCDDEEFF"));

        // Both calls share the master key and options and differ only in the 8-byte input.
        byte[] first = store.getDiversifiedKey(22, (byte) 0, (byte) 1, Utilities.stringToBytes("0102030405060708"));
        byte[] second = store.getDiversifiedKey(22, (byte) 0, (byte) 1, Utilities.stringToBytes("1112131415161718"));

        // Only inequality is asserted, so no expected 3DES key is fixed here.
        assertFalse(Arrays.equals(first, second));
    }
}
