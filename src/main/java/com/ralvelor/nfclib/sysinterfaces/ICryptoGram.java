/*
 * Declares one block cipher bound to its algorithm and mode. The key is passed afresh to every
 * encrypt, decrypt and CMAC call, so one instance can serve many keys, and addPadding brings data
 * to whole blocks before it is enciphered.
 */
package com.ralvelor.nfclib.sysinterfaces;

import java.security.GeneralSecurityException;

/**
 * One block cipher (AES or triple DES) in one mode, without padding. The key is given with each
 * call.
 */
public interface ICryptoGram {

    /**
     * ISO/IEC 9797-1 padding: METHOD1 appends zero bytes, METHOD2 appends 0x80 and then zero bytes.
     */
    enum PaddingMethod {
        METHOD1,
        /**
         * With a 16-byte block, 16 bytes of data under METHOD2 become 32 bytes: 0x80 is appended,
         * then fifteen zero bytes.
         */
        METHOD2
    }

    /**
     * @param iv the initial vector in CBC mode (null: all zeros); ECB mode does not use it
     * @param data a whole number of blocks
     */
    byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException;

    byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException;

    /**
     * @return the CMAC (NIST SP 800-38B) of the data, one block long
     */
    byte[] getCMAC(byte[] key, byte[] data) throws GeneralSecurityException;

    /**
     * @param iv the chaining value the CMAC starts from (null: all zeros)
     */
    byte[] getCMAC(byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException;

    /**
     * Pads the data up to a multiple of the block size (METHOD2 always adds at least one byte).
     *
     * @param blockSize the multiple to pad to; 0 takes the cipher's block size
     */
    byte[] addPadding(byte[] data, PaddingMethod method, int blockSize);

    /**
     * The block size in bytes, 16 for AES and 8 for triple DES, which addPadding uses when it is
     * given 0.
     */
    int getBlockSize();
}
