/*
 * Gives the platform's IUtility by passing each call through to the static helpers of
 * com.ralvelor.nfclib.utils.Utilities, and adds the static originality check that Crypto uses.
 * checkEcdaSignature turns the hex public key into an ECPublicKeySpec on fixed curve parameters.
 * verifySignature then turns the 32-byte raw signature into DER before handing it and the data to
 * a java.security Signature. The class holds no state, so one instance or the static method can be
 * used from anywhere.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.IUtility;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * The library's IUtility, on com.ralvelor.nfclib.utils.Utilities, and the originality signature
 * check that the card classes share.
 */
public class Utilities implements IUtility {

    /**
     * Log tag for the failures caught in verifySignature.
     */
    private static final String TAG = "OriginalityCheck";

    /**
     * Verifies a card's originality signature: the raw r and s values (16 bytes each) over the
     * data, with ECDSA on the secp128r1 curve.
     *
     * @param publicKeyHex the uncompressed public key in hex: "04", then x and y (66 digits)
     * @throws NoSuchAlgorithmException when the platform has no EC support
     */
    public static boolean checkEcdaSignature(String publicKeyHex, byte[] signature, byte[] data)
            throws NoSuchAlgorithmException {
        ECPublicKeySpec publicKeySpec = null;
        // Only a 66-digit string starting with 04 is parsed; otherwise publicKeySpec stays null
        // and is still passed on to verifySignature.
        if (publicKeyHex != null && publicKeyHex.length() == 66 && publicKeyHex.startsWith("04"))
        {
            // Digits 2 to 33 hold x and digits 34 to 65 hold y, 32 hex digits or 16 bytes each; a
            // non-hex digit makes BigInteger throw NumberFormatException, which is not caught
            // here.
            String xHex = publicKeyHex.substring(2, 34);
            String yHex = publicKeyHex.substring(34, 66);

            BigInteger x = new BigInteger(xHex, 16);
            BigInteger y = new BigInteger(yHex, 16);

            ECPoint publicPoint = new ECPoint(x, y);

            // Fixed domain parameters of the curve named in the method comment: the field prime,
            // the coefficients a and b, the generator and, below, its order.
            BigInteger prime = new BigInteger("fffffffdffffffffffffffffffffffff", 16);
            ECFieldFp field = new ECFieldFp(prime);
            BigInteger a = new BigInteger("fffffffdfffffffffffffffffffffffc", 16);
            BigInteger b = new BigInteger("e87579c11079f43dd824993c2cee5ed3", 16);
            EllipticCurve curve = new EllipticCurve(field, a, b);
            BigInteger gx = new BigInteger("161ff7528b899b2d0c28607ca52c5b86", 16);
            BigInteger gy = new BigInteger("cf5ac8395bafeb13c02da292dded7a83", 16);

            ECPoint generator = new ECPoint(gx, gy);

            BigInteger order = new BigInteger("fffffffe0000000075a30d1b9038a115", 16);

            // Cofactor 1; these parameters go with the public point into the key spec.
            ECParameterSpec playerSpecs = new ECParameterSpec(curve, generator, order, 1);
            publicKeySpec = new ECPublicKeySpec(publicPoint, playerSpecs);
        }
        return verifySignature(publicKeySpec, signature, data);
    }

    private static boolean verifySignature(ECPublicKeySpec keySpec, byte[] signature, byte[] data) throws NoSuchAlgorithmException
    {

        KeyFactory keyFactory;

        try
        {

            // Tries the provider name EC first and falls back to ECDSA; if both are missing, the
            // second NoSuchAlgorithmException reaches the caller.
            keyFactory  = KeyFactory.getInstance("EC");

        }
        catch(NoSuchAlgorithmException e)
        {
            keyFactory  = KeyFactory.getInstance("ECDSA");
        }

        if (keyFactory != null)
            try
            {
                PublicKey publicKey = keyFactory.generatePublic(keySpec);
                // NONEwithECDSA checks the bytes passed in as they are, with no digest step in
                // between.
                Signature verifier = Signature.getInstance("NONEwithECDSA");
                verifier.initVerify(publicKey);
                verifier.update(data);
                // r is bytes 0 to 15 and s is bytes 16 to 31. Bytes past 32 are ignored, a shorter
                // array is zero-filled up to each end, and an array shorter than 16 bytes makes
                // the second copy throw ArrayIndexOutOfBoundsException.
                byte[] rBytes = Arrays.copyOfRange(signature, 0, 16);
                byte[] sBytes = Arrays.copyOfRange(signature, 16, 32);
                int rLength = rBytes.length;
                int sLength = sBytes.length;
                // A leading zero is needed when the high bit is set (DER INTEGER)
                if ((0x80 & rBytes[0]) != 0)
                    rLength++;
                if ((0x80 & sBytes[0]) != 0)
                    sLength++;
                // DER SEQUENCE { INTEGER r, INTEGER s }
                byte[] derSignature = new byte[6 + (rLength + sLength)];
                derSignature[0] = 48;
                derSignature[1] = ((byte)(4 + (rLength + sLength)));
                derSignature[2] = 2;
                derSignature[3] = ((byte)rLength);
                derSignature[(4 + rLength)] = 2;
                derSignature[(1 + (4 + rLength))] = ((byte)sLength);
                // The zero bytes at 4 and at 6 + rLength are written first, then overwritten by
                // the copies below whenever no leading zero is needed.
                derSignature[4] = 0;
                derSignature[(2 + (4 + rLength))] = 0;
                // Each value is copied right-aligned in its slot, so it lands after the leading
                // zero only when one was added.
                System.arraycopy(rBytes, 0, derSignature, 4 + rLength - rBytes.length, rBytes.length);
                System.arraycopy(sBytes, 0, derSignature, 2 + (4 + rLength) + sLength - sBytes.length, sBytes.length);
                boolean bool = verifier.verify(derSignature);

                return bool;

            }
            catch (SignatureException signatureException)
            {
                // Signature, key spec and key errors are logged under TAG and reported as a failed
                // check; other exceptions from this block propagate.
                NxpLogUtils.e(TAG, signatureException.getMessage(), signatureException);
                return false;
            }
            catch (InvalidKeySpecException invalidKeySpecException)
            {
                NxpLogUtils.e(TAG, invalidKeySpecException.getMessage(), invalidKeySpecException);
                return false;
            }
            catch (InvalidKeyException invalidKeyException)
            {
                NxpLogUtils.e(TAG, invalidKeyException.getMessage(), invalidKeyException);
                return false;
            }

        return false;
    }

    /**
     * Every IUtility method from here down passes its arguments unchanged to the same-named static
     * method of com.ralvelor.nfclib.utils.Utilities and returns its result; the fully qualified
     * name is needed because this class has the same simple name.
     */
    @Override
    public byte[] append(byte[]... arrays) {
        return com.ralvelor.nfclib.utils.Utilities.append(arrays);
    }

    @Override
    public byte[] append(byte single) {
        return com.ralvelor.nfclib.utils.Utilities.append(single);
    }

    @Override
    public byte[] append(byte first, byte second) {
        return com.ralvelor.nfclib.utils.Utilities.append(first, second);
    }

    @Override
    public byte[] append(byte first, byte[]... arrays) {
        return com.ralvelor.nfclib.utils.Utilities.append(first, arrays);
    }

    @Override
    public byte[] append(byte[] array, byte last) {
        return com.ralvelor.nfclib.utils.Utilities.append(array, last);
    }

    @Override
    public byte[] append(byte first, byte second, byte[] array) {
        return com.ralvelor.nfclib.utils.Utilities.append(first, second, array);
    }

    @Override
    public byte[] concat(byte[] first, byte[] second) {
        return com.ralvelor.nfclib.utils.Utilities.concat(first, second);
    }

    @Override
    public int bytesToInt(byte[] bytes) {
        return com.ralvelor.nfclib.utils.Utilities.bytesToInt(bytes);
    }

    @Override
    public byte[] intToBytes(int value, int length) {
        return com.ralvelor.nfclib.utils.Utilities.intToBytes(value, length);
    }

    @Override
    public String byteToHexString(byte[] data) {
        return com.ralvelor.nfclib.utils.Utilities.byteToHexString(data);
    }

    @Override
    public String dumpBytes(byte[] data) {
        return com.ralvelor.nfclib.utils.Utilities.dumpBytes(data);
    }

    @Override
    public String dumpBytesAscii(byte[] data) {
        return com.ralvelor.nfclib.utils.Utilities.dumpBytesAscii(data);
    }

    @Override
    public String dumpHex(byte[] data, String label, String separator) {
        return com.ralvelor.nfclib.utils.Utilities.dumpHex(data, label, separator);
    }

    @Override
    public String dumpHex(byte data, String label) {
        return com.ralvelor.nfclib.utils.Utilities.dumpHex(data, label);
    }

    @Override
    public byte[] stringToBytes(String hex) {
        return com.ralvelor.nfclib.utils.Utilities.stringToBytes(hex);
    }

    @Override
    public byte[] reverseBytes(byte[] data) {
        return com.ralvelor.nfclib.utils.Utilities.reverseBytes(data);
    }

    @Override
    public byte[] rotateOneByteLeft(byte[] data) {
        return com.ralvelor.nfclib.utils.Utilities.rotateOneByteLeft(data);
    }

    @Override
    public byte[] shiftOneBitLeft(byte[] data) {
        return com.ralvelor.nfclib.utils.Utilities.shiftOneBitLeft(data);
    }

    @Override
    public byte[] xor(byte[] first, byte[] second) {
        return com.ralvelor.nfclib.utils.Utilities.xor(first, second);
    }

    @Override
    public boolean checkRange(int min, int max, int value) {
        return com.ralvelor.nfclib.utils.Utilities.checkRange(min, max, value);
    }

    @Override
    public int crc32(byte[] data) {
        return com.ralvelor.nfclib.utils.Utilities.crc32(data);
    }

    @Override
    public boolean checkCRC16(byte[] dataWithCrc) {
        return com.ralvelor.nfclib.utils.Utilities.checkCRC16(dataWithCrc);
    }

    @Override
    public boolean checkCRC32(byte[] dataWithCrc) {
        return com.ralvelor.nfclib.utils.Utilities.checkCRC32(dataWithCrc);
    }
}
