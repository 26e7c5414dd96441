/*
 * Wraps one block cipher and one chaining mode, both fixed at construction. encrypt and decrypt
 * build a fresh javax.crypto Cipher on every call through cipher(), so the object holds no key and
 * can be reused with different keys. getCMAC builds its own ECB cipher, derives the two CMAC
 * subkeys with cmacSubkey, pads the last block with addPadding and chains the blocks itself. The
 * block size, 16 for AES and 8 otherwise, drives padding, zero IVs and the subkey constant.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.ICrypto.CryptAlgoMode;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.utils.Utilities;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES or triple DES in ECB or CBC mode through javax.crypto, without padding. A triple-DES key
 * may be 8 bytes (single DES), 16 bytes (two keys) or 24 bytes (three keys).
 */
public class CryptoGram implements ICryptoGram {

    public static final String AES = "AES";
    public static final String TRIPLE_DES = "DESede";

    private final String algorithm;
    private final CryptAlgoMode mode;
    private final int blockSize;

    public CryptoGram(String algorithm, CryptAlgoMode mode) {
        this.algorithm = algorithm;
        this.mode = mode;
        // Any algorithm name other than AES counts as an 8-byte-block cipher.
        this.blockSize = AES.equals(algorithm) ? 16 : 8;
    }

    @Override
    public byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        // With no padding, data must be a whole number of blocks, or doFinal throws
        // IllegalBlockSizeException.
        return cipher(Cipher.ENCRYPT_MODE, mode, key, iv).doFinal(data);
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, mode, key, iv).doFinal(data);
    }

    @Override
    public byte[] getCMAC(byte[] key, byte[] data) throws GeneralSecurityException {
        return getCMAC(key, data, null);
    }

    @Override
    public byte[] getCMAC(byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
        Cipher ecb = cipher(Cipher.ENCRYPT_MODE, CryptAlgoMode.ECB, key, null);
        // K1 comes from enciphering an all-zero block; K2 is derived from K1 only on the padded
        // branch.
        byte[] k1 = cmacSubkey(ecb.doFinal(new byte[blockSize]));
        byte[] last;
        int blocks = (data.length + blockSize - 1) / blockSize;
        // Example with AES: 32 bytes give two full blocks, so the second is XORed with K1; 20
        // bytes give blocks = 2, and the last 4 bytes are padded with 0x80 and zeros to 16 and
        // XORed with K2. Empty data takes the padded branch as a single block.
        if (blocks > 0 && data.length % blockSize == 0) {
            last = xor(Arrays.copyOfRange(data, data.length - blockSize, data.length), k1);
        } else {
            blocks = Math.max(blocks, 1);
            byte[] padded = addPadding(Arrays.copyOfRange(data, (blocks - 1) * blockSize, data.length),
                    PaddingMethod.METHOD2, 0);
            last = xor(padded, cmacSubkey(k1));
        }
        // Chaining starts from a zero block or a copy of the given iv; the loop enciphers every
        // block except the last, which is finished on return.
        byte[] mac = iv == null ? new byte[blockSize] : iv.clone();
        for (int i = 0; i < blocks - 1; i++) {
            mac = ecb.doFinal(xor(mac, Arrays.copyOfRange(data, i * blockSize, (i + 1) * blockSize)));
        }
        return ecb.doFinal(xor(mac, last));
    }

    @Override
    public byte[] addPadding(byte[] data, PaddingMethod method, int blockSize) {
        int size = blockSize > 0 ? blockSize : this.blockSize;
        int length = method == PaddingMethod.METHOD2 ? data.length + 1 : data.length;
        // Rounds up to a whole block: with size 8, five bytes under METHOD2 count as 6 and become
        // 8, with 0x80 at index 5, while eight bytes become 16. Other methods add only zeros, so a
        // full block is left as it is.
        byte[] padded = Arrays.copyOf(data, (length + size - 1) / size * size);
        if (method == PaddingMethod.METHOD2) {
            padded[data.length] = (byte) 0x80;
        }
        return padded;
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    private Cipher cipher(int opMode, CryptAlgoMode cipherMode, byte[] key, byte[] iv)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm + "/" + cipherMode + "/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(AES.equals(algorithm) ? key : tripleDesKey(key), algorithm);
        if (cipherMode == CryptAlgoMode.CBC) {
            cipher.init(opMode, keySpec, new IvParameterSpec(iv == null ? new byte[blockSize] : iv));
        } else {
            cipher.init(opMode, keySpec);
        }
        return cipher;
    }

    // javax.crypto takes 24-byte DESede keys: K1 K2 becomes K1 K2 K1, K1 becomes K1 K1 K1
    private static byte[] tripleDesKey(byte[] key) {
        if (key.length == 8) {
            return Utilities.append(key, key, key);
        }
        if (key.length == 16) {
            return Utilities.append(key, Arrays.copyOf(key, 8));
        }
        return key;
    }

    // CMAC subkey: shifted left one bit, with the reduction constant folded in when the top bit
    // was set
    private byte[] cmacSubkey(byte[] key) {
        byte[] subkey = Utilities.shiftOneBitLeft(key);
        if ((key[0] & 0x80) != 0) {
            subkey[blockSize - 1] ^= blockSize == 16 ? (byte) 0x87 : (byte) 0x1b;
        }
        return subkey;
    }

    private static byte[] xor(byte[] first, byte[] second) {
        return Utilities.xor(first, second);
    }
}
