/*
 * Declares the cipher factory and the signature check that the card code relies on. Each getter
 * returns an ICryptoGram fixed to one algorithm and one mode, and checkEcdaSignature verifies a
 * card's originality signature.
 */
package com.ralvelor.nfclib.sysinterfaces;

import java.security.NoSuchAlgorithmException;

/**
 * Hands out the block ciphers and checks originality signatures.
 */
public interface ICrypto {

    /**
     * ECB enciphers each block on its own, while CBC chains the blocks and takes an initial vector
     * in the ICryptoGram calls.
     */
    enum CryptAlgoMode {
        ECB,
        CBC
    }

    ICryptoGram getAESCrypto(CryptAlgoMode mode);

    ICryptoGram getTrippleDESCrypto(CryptAlgoMode mode);

    /**
     * Verifies a card's originality signature: the raw r and s values (16 bytes each) over the
     * data, with ECDSA on the secp128r1 curve.
     *
     * @param publicKey the uncompressed public key in hex: "04", then x and y
     * @throws NoSuchAlgorithmException when the platform has no EC support
     */
    boolean checkEcdaSignature(String publicKey, byte[] signature, byte[] data)
            throws NoSuchAlgorithmException;
}
