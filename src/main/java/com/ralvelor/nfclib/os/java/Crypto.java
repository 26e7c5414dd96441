/*
 * Hands out a fresh CryptoGram per call for AES or triple DES in the requested mode, and passes
 * signature checks on to Utilities; it keeps no state between calls.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;

import java.security.NoSuchAlgorithmException;

/**
 * The library's ICrypto, on javax.crypto and java.security.
 */
public class Crypto implements ICrypto {

    @Override
    public ICryptoGram getAESCrypto(CryptAlgoMode mode) {
        return new CryptoGram(CryptoGram.AES, mode);
    }

    @Override
    public ICryptoGram getTrippleDESCrypto(CryptAlgoMode mode) {
        return new CryptoGram(CryptoGram.TRIPLE_DES, mode);
    }

    @Override
    public boolean checkEcdaSignature(String publicKey, byte[] signature, byte[] data)
            throws NoSuchAlgorithmException {
        // Delegates to the static secp128r1 check in this package's Utilities.
        return Utilities.checkEcdaSignature(publicKey, signature, data);
    }
}
