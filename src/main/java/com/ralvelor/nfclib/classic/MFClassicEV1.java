package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.io.IOException;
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

public class MFClassicEV1 extends MFClassic implements IMFClassicEV1
{
    private static final String TAG = "MFClassicEV1";

    private static String publicKeyHex = "044F6D3F294DEA5737F0F46FFEE88A356EED95695DD7E0C27A591E6F6F65962BAF";

    // Key B of the sector holding the originality signature
    private static final byte[] keyB = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public MFClassicEV1(MifareClassic classic)
    {
        super(classic);
    }

    private static boolean verifySignature(ECPublicKeySpec keySpec, byte[] signature, byte[] data) throws NoSuchAlgorithmException
    {

        KeyFactory keyFactory;

        try
        {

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
                Signature verifier = Signature.getInstance("NONEwithECDSA");
                verifier.initVerify(publicKey);
                verifier.update(data);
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
                derSignature[4] = 0;
                derSignature[(2 + (4 + rLength))] = 0;
                System.arraycopy(rBytes, 0, derSignature, 4 + rLength - rBytes.length, rBytes.length);
                System.arraycopy(sBytes, 0, derSignature, 2 + (4 + rLength) + sLength - sBytes.length, sBytes.length);
                boolean bool = verifier.verify(derSignature);

                return bool;

            }
            catch (SignatureException signatureException)
            {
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

    @Override
    public boolean doOriginalityCheck()
    {
        NxpLogUtils.d(TAG, "doOriginalityCheck");
        boolean isOriginal = false;
        String messageString;
        ECPublicKeySpec publicKeySpec = null;
        if (memorySize == 4096)
            throw new UnsupportedOperationException("do originality check is not supported in MIFARE EV1 Classic 4K cards");
        byte[] signatureBytes = null;
        try
        {
            mfClassic.connect();
            signatureBytes = readSignature();
            byte[] uid = getUID();
            boolean verified = false;
            try
            {
                if (publicKeyHex != null && publicKeyHex.length() == 66 && publicKeyHex.startsWith("04"))
                {
                    String xHex = publicKeyHex.substring(2, 34);
                    String yHex = publicKeyHex.substring(34, 66);

                    BigInteger x = new BigInteger(xHex, 16);
                    BigInteger y = new BigInteger(yHex, 16);

                    ECPoint publicPoint = new ECPoint(x, y);

                    BigInteger prime = new BigInteger("fffffffdffffffffffffffffffffffff", 16);
                    ECFieldFp field = new ECFieldFp(prime);
                    BigInteger a = new BigInteger("fffffffdfffffffffffffffffffffffc", 16);
                    BigInteger b = new BigInteger("e87579c11079f43dd824993c2cee5ed3", 16);
                    EllipticCurve curve = new EllipticCurve(field, a, b);
                    BigInteger gx = new BigInteger("161ff7528b899b2d0c28607ca52c5b86", 16);
                    BigInteger gy = new BigInteger("cf5ac8395bafeb13c02da292dded7a83", 16);

                    ECPoint generator = new ECPoint(gx, gy);

                    BigInteger order = new BigInteger("fffffffe0000000075a30d1b9038a115", 16);

                    ECParameterSpec playerSpecs = new ECParameterSpec(curve, generator, order, 1);
                    publicKeySpec = new ECPublicKeySpec(publicPoint, playerSpecs);
                }

                verified = verifySignature(publicKeySpec, signatureBytes, uid);
            }
            catch (NoSuchAlgorithmException noSuchAlgorithmException)
            {
                // No EC support: the signature counts as not verified
            }

            if (verified)
            {
                messageString = "signature verified with NXP Public ke";
                isOriginal = true;
            } else
            {
                messageString = "Signature can't verified";
                isOriginal = false;
            }
        }
        catch (Exception exception)
        {
            NxpLogUtils.e(TAG, exception.getMessage(), exception);
            messageString = "Tag does not support Read Signature command";
        }
        try
        {
            if (mfClassic.isConnected())
                mfClassic.close();
        }
        catch (Exception closeException)
        {
            NxpLogUtils.e(TAG, closeException.getMessage(), closeException);
        }

        NxpLogUtils.d(TAG, "doOriginalityCheck RESULT: verified" + messageString);
        return isOriginal;
    }

    private byte[] readSignature()
    {
        try
        {
            authenticateSectorWithKeyB(17, keyB);
            byte[] firstHalf = readBlock(69);

            byte[] secondHalf = readBlock(70);

            byte[] signature = new byte[32];

            System.arraycopy(firstHalf, 0, signature, 0, 16);

            System.arraycopy(secondHalf, 0, signature, 16, 16);

            return signature;

        } catch (Exception exception) {
            NxpLogUtils.e(TAG, exception.getMessage(), exception);
        }
        return null;
    }

    public static IMFClassicEV1 getClassicEV1(Tag tag)
    {
        if (tag == null)
            throw new NullPointerException();

        if (!NxpNfcLib.getInstance().isActivityRegistered())
            return null;

        if ((nfcaTech = NfcA.get(tag)) == null)
            return null;

        id = nfcaTech.getTag().getId();

        if ((mfClassic = MifareClassic.get(tag)) == null)
            return null;

        MFClassicEV1 classicEV1 = new MFClassicEV1(mfClassic);

        try
        {
            mfClassic.close();
        } catch (IOException ioException) {
            NxpLogUtils.e(TAG, ioException.getMessage(), ioException);
        }

        return classicEV1;
    }

    @Override
    public String getTagName()
    {
        String tagName;
        switch (nfcaTech.getSak())
        {
            case 1:
            case 8:
                tagType = 0;
                memorySize = 1024;
                tagName = "MIFARE Classic EV1 1K";
                break;
            case 24:
                tagType = 0;
                memorySize = 4096;
                tagName = "MIFARE Classic EV1 4K";
                break;
            case 40:
                tagType = 0;
                memorySize = 1024;
                tagName = "MIFARE Classic EV1 1K";
                break;
            case 56:
                tagType = 0;
                memorySize = 4096;
                tagName = "MIFARE Classic EV1 4K";
                break;
            case 136:
                tagType = 0;
                memorySize = 1024;
                tagName = "MIFARE Classic EV1 1K";
                break;
            default:
                throw new RuntimeException("Tag incorrectly enumerated as MIFARE Classic, SAK = " + (int) nfcaTech.getSak());
        }
        NxpLogUtils.d(TAG, "Type : " + tagType);
        NxpLogUtils.d(TAG, "Size : " + memorySize);
        return tagName;
    }

    @Override
    public boolean setLoadModulationStrength(byte[] key, IMFClassicEV1.EnumLoadModulation modulation)
    {

       boolean bool = false;

        try
        {

            NxpLogUtils.d(TAG, "setLoadModulationStrength API called");

            mfClassic.connect();

            int i;

            if (modulation == IMFClassicEV1.EnumLoadModulation.EnumLoadModulationLow)
                i = 0;
            else
                i = 32;

            authenticateSectorWithKeyA(0, key);

            byte[] command = new byte[2];

            command[0] = 67;

            command[1] = (byte)i;

            byte[] response = mfClassic.transceive(command);

            if (response != null)
                if ((response.length > 0) && (response[0] == 10))
                    bool = true;

        } catch (Exception exception) {
            NxpLogUtils.e(TAG, exception.getMessage(), exception);
        }

        finally
        {
            try
            {
                if ( (mfClassic != null) && (mfClassic.isConnected()) )
                    mfClassic.close();
            } catch (Exception closeException) {
                NxpLogUtils.e(TAG, closeException.getMessage(), closeException);
            }

        }

                return bool;
    }
}
