/*
 * Drives a SAM through a fixed sequence: it authenticates the host, changes key entry 0 and issues
 * a lock/unlock call; getVersion reads the SAM version. All work goes through the
 * HostAuthenticator passed to the constructor, which holds the session state. Every log tag and
 * message, and the error text in getVersion, is built at run time by decodeString from the signed
 * byte table stringTable.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SamAV1 {

    /**
     * The shared session: switchFromAV1ToAV2Mode authenticates it first, and changeKey and
     * lockUnlock run on it afterwards.
     */
    private HostAuthenticator session = null;
    public SamAV1(HostAuthenticator hostAuthenticator){
        session = hostAuthenticator;
    }

    /**
     * Order matters. The key store is loaded and entry 0 is set as a 2K3DES key before
     * getFirstReader, which reads key 0 version 0. The entry is then switched to AES128 with
     * keyData before the key change and the lock/unlock call.
     */
    public void switchFromAV1ToAV2Mode() throws SmartCardException, IOException, GeneralSecurityException {
        NxpLogUtils.d(decodeString(stringTable[18], stringTable[17], (short) 262),
                decodeString(stringTable[165], (byte) (stringTable[93] + 1), (short) (stringTable[87] - 1)));
        byte[] keyData = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

        IKeyStore keyStore = LibraryManager.getKeyStore();
        // Hands this instance to the library before entry 0 is written; getFirstReader later reads
        // its key through NxpNfcLib.getInstance().getKeyStore().
        NxpNfcLib.getInstance().loadKeyStore(keyStore);
        NxpLogUtils.d(decodeString(stringTable[18], stringTable[17], (short) 262),
                decodeString((byte) (stringTable[87] - 1), (byte) (stringTable[93] + 1),
                        (short) ((byte) (stringTable[93] + 1) | 0xc8)));

        keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_2K3DES);
        keyStore.setKey(0, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_2K3DES, new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});

        // authenticates the host with the default key
        session.getFirstReader();
        NxpLogUtils.d(decodeString(stringTable[18], stringTable[17], (short) 262),
                decodeString((byte) (stringTable[8] + 1), (byte) (stringTable[93] + 1), (short) (tableOffset & 0x3f0)));

        NxpLogUtils.d(decodeString(stringTable[18], stringTable[17], (short) 262),
                decodeString(stringTable[247], (byte) (stringTable[93] + 1), stringTable[18]));
//        Change key Data
        keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.setKey(0, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, keyData);

        // Sends the change through the authenticated session with a three-byte key data array, a
        // set flag built by getSetFlag from 32, and three new protection key version bytes.
        session.changeKey(new byte[]{0x00,0x00,0x00}, session.getSetFlag((short) 32), new byte[]{0x00,0x01,0x02});

        NxpLogUtils.d(decodeString(stringTable[18], stringTable[17], (short) 262),
                decodeString(stringTable[87], (byte) (stringTable[93] + 1), (short) 105));
        NxpLogUtils.d(decodeString(stringTable[18], stringTable[17], (short) 262),
                decodeString((byte) 42, (short) 39, stringTable[49]));
        // Formats entry 0 and sets it to AES128 again with the same keyData before lockUnlock.
        keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.setKey(0, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, keyData);

        // Calls lockUnlock with mode byte 0x03, all numeric arguments 0 and a three-byte array.
        session.lockUnlock((byte)0x03, 0x00, 0x00,0x00,0x00,0x00,0x00,new byte[]{0x00,0x00,0x00});
        NxpLogUtils.d(decodeString(stringTable[18], stringTable[17], (short) 262),
                decodeString((byte) 40, (short) 39, (short) 168));

    }

    /**
     * Sends INS 0x60 with P1 0, checks the status word and accepts only a response of at least 30
     * bytes; a shorter one raises SAMException with code 2. The raw response is returned without
     * parsing.
     */
    public byte[] getVersion() throws SAMException {
        NxpLogUtils.d(decodeString(stringTable[18], stringTable[17], (short) 262),
                decodeString((byte) -stringTable[33], (byte) ((byte) -stringTable[33] | 0x10), (short) 122));

        SamCommand getVersionCmd = new SamCommand((byte) 0x60, (byte) 0x00);
        ApduResponse response = new ApduResponse();
        byte[] responseData = session.sendAndCheck(getVersionCmd, response);
        session.checkStatus(response);
        if (responseData.length < 30) {
            throw new SAMException(decodeString(stringTable[51], stringTable[18], (short) (stringTable[18] | 0xb3)), 2);
        }
        NxpLogUtils.d(decodeString(stringTable[18], stringTable[17], (short) 262),
                decodeString((byte) -stringTable[33], (byte) ((byte) -stringTable[33] | 0x10), (short) 256));
        return responseData;
    }
    /**
     * Signed deltas read by decodeString, starting at 266 minus the caller's index seed; that
     * start plus the string length must stay inside the table.
     */
    private static final byte[] stringTable = { (byte) 69, (byte) 77, (byte) 12, (byte) 77, -17, (byte) 13, -44, (byte) 34, (byte) 22, -36, -1, (byte) 16, -29, (byte) 16, (byte) 14, (byte) 2, -9, (byte) 7, (byte) 0, -77, (byte) 52, (byte) 35, -17, (byte) 1, (byte) 3, (byte) 15, (byte) 1, (byte) 2, -14, (byte) 12, -79, (byte) 18, -4, -11, (byte) 81, -10, (byte) 14, -11, (byte) 10,

            (byte) 4, -4, -3, (byte) 6, -6, -70, (byte) 66, (byte) 22, -68, -16, (byte) 73, (byte) 8, (byte) 5, (byte) 2, -83, (byte) 66, (byte) 21, (byte) 0, -11, (byte) 2, -14, (byte) 12, -79, (byte) 18, -4, -11, (byte) 66, (byte) 22, -68, -16, (byte) 73, (byte) 8, (byte) 5, (byte) 2, -83, (byte) 66, (byte) 21, (byte) 0, -11, -59, -11, (byte) 84,

            (byte) 3, -17, (byte) 1, (byte) 3, (byte) 15, (byte) 1, (byte) 26, (byte) 10, -6, (byte) 14, -11, -71, (byte) 38, (byte) 46, (byte) 1, -2, (byte) 4, (byte) 2, -14, (byte) 12, -79, (byte) 20, -6, -11, (byte) 77, (byte) 4, -11, (byte) 9, -74, (byte) 86, -6, -1, (byte) 4, -11, (byte) 9, -74, (byte) 88, -13, (byte) 12, -11, -71, (byte) 84, -2, -10, -1, (byte) 7, -2,

            (byte) 4, -5, -66, (byte) 78, (byte) 3, -10, (byte) 2, -56, -11, (byte) 84, (byte) 3, -17, (byte) 1, (byte) 3, (byte) 15, (byte) 1, -1, (byte) 16, -29, (byte) 16, (byte) 14, (byte) 2, -9, (byte) 7, (byte) 0, -77, (byte) 13, -11, (byte) 84, (byte) 2, -18, (byte) 18, (byte) 3, (byte) 2, -14, (byte) 12, -79, (byte) 19, -5, -11, (byte) 68, (byte) 6, -6, (byte) 14, -6,

            -1, -68, (byte) 76, -5, (byte) 21, -88, (byte) 70, (byte) 10, (byte) 7, -1, (byte) 8, -76, -11, (byte) 84, (byte) 3, -17, (byte) 1, (byte) 3, (byte) 15, (byte) 1, (byte) 2, -14, (byte) 12, -79, (byte) 20, -6, -11, (byte) 81, -10, (byte) 14, -11, (byte) 10, (byte) 4, -4, -3, (byte) 6, -6, -70, (byte) 77, (byte) 4, -11, (byte) 9, -74, (byte) 86, -6, -1, (byte) 4, -11, (byte) 9, -74, (byte) 88, -13, (byte) 12,

            -11, -71, (byte) 84, -2, -10, -1, (byte) 7, -2, (byte) 4, -5, -66, (byte) 78, (byte) 3, -10, (byte) 2, (byte) 5, -13, (byte) 12, -16, (byte) 6, -19, (byte) 28, -45, (byte) 54, -67, (byte) 28, (byte) 35, -10, (byte) 2, -30, (byte) 45, -2, -1, -43, (byte) 54, -68, (byte) 29, (byte) 35, -10, (byte) 2, (byte) 2, -14, (byte) 12, -79, (byte) 19, -5, -11, (byte) 81, -10, (byte) 14, -11, (byte) 10, (byte) 4, -4,

            -3, (byte) 6, -6, -70, (byte) 68, (byte) 6, -6, (byte) 14, -6, -1, -68, (byte) 76, -5, (byte) 21, -88, (byte) 70, (byte) 10, (byte) 7, -1, (byte) 8 };


    /**
     * A static value read only as an index seed for one log message, masked with 0x3f0 (222 &
     * 0x3f0 = 208).
     */
    private static int tableOffset = 222;

    // Rebuilds an interned string from the delta-encoded table
    private static String decodeString(byte lengthSeed, short valueSeed, short indexSeed) {
        // The output length is lengthSeed + 7, so lengthSeed -6 yields one byte and values below
        // -7 throw NegativeArraySizeException.
        byte[] decoded = new byte[lengthSeed + 7];
        byte[] table = stringTable;
        int j = decoded.length - 1;
        int i = 0;
        // Reading starts at table index 266 - indexSeed; for example, an indexSeed of 262 starts
        // at index 4.
        int k = 266 - indexSeed;
        // The first output byte is valueSeed + 76. Each later byte adds the next table entry minus
        // one to a running 16-bit sum, and each byte keeps only the low 8 bits.
        valueSeed = (short)(valueSeed + 76);
        while (true) {
            decoded[i] = (byte)valueSeed;
            if (i != j) {
                valueSeed = (short)(valueSeed + table[k] - 1);
                k++;
                i++;
                continue;
            }
            // The String(byte[], int) constructor with a high byte of 0 maps each byte to the
            // character with that unsigned value; intern returns one shared instance for equal
            // strings.
            return (new String(decoded, 0)).intern();
        }
    }
}
