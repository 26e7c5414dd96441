/*
 * Wraps an Android MifareClassic connection with EV1 operations: an originality check that reads a
 * 32-byte signature from the card and verifies it against the card UID with a fixed EC public key,
 * a load modulation command, and a name lookup from the SAK byte. getClassicEV1 assigns nfcaTech,
 * id and mfClassic from a static method, so those fields are static and every instance works on
 * the tag most recently passed in. Each card operation connects, authenticates a sector, exchanges
 * data and then closes the connection itself, so no connection stays open between calls.
 * getTagName is what sets memorySize here, and doOriginalityCheck reads it to refuse 4K cards.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.os.java.Utilities;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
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

    @Override
    public boolean doOriginalityCheck()
    {
        NxpLogUtils.d(TAG, "doOriginalityCheck");
        boolean isOriginal = false;
        String messageString;
        // The 4K check happens before connecting, so a refused card never has its connection
        // opened.
        if (memorySize == 4096)
            throw new UnsupportedOperationException("do originality check is not supported in MIFARE EV1 Classic 4K cards");
        byte[] signatureBytes = null;
        try
        {
            mfClassic.connect();
            // readSignature catches its own errors and returns null instead of throwing.
            signatureBytes = readSignature();
            byte[] uid = getUID();
            boolean verified = false;
            try
            {
                verified = Utilities.checkEcdaSignature(publicKeyHex, signatureBytes, uid);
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
            // Any failure from connect, the signature read, getUID or the verifier ends here with
            // isOriginal still false.
            messageString = "Tag does not support Read Signature command";
        }
        // Closing sits in its own try after both paths, so the connection opened above is released
        // whether or not the check succeeded.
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
            // Blocks 69 and 70 are the second and third blocks of sector 17 (17 × 4 = 68 is its
            // first block), so authenticating that one sector lets both be read.
            authenticateSectorWithKeyB(17, keyB);
            byte[] firstHalf = readBlock(69);

            byte[] secondHalf = readBlock(70);

            // The first 16 bytes of each block are joined, block 69 then block 70, into the
            // 32-byte signature.
            byte[] signature = new byte[32];

            System.arraycopy(firstHalf, 0, signature, 0, 16);

            System.arraycopy(secondHalf, 0, signature, 16, 16);

            return signature;

        } catch (Exception exception) {
            NxpLogUtils.e(TAG, exception.getMessage(), exception);
        }
        // Reached only after an exception, so callers get null for any failed authentication or
        // read.
        return null;
    }

    public static IMFClassicEV1 getClassicEV1(Tag tag)
    {
        if (tag == null)
            throw new NullPointerException();

        // Returns null rather than throwing when no activity is registered with the library or the
        // tag lacks NfcA or MIFARE Classic support; only a null tag throws.
        if (!NxpNfcLib.getInstance().isActivityRegistered())
            return null;

        if ((nfcaTech = NfcA.get(tag)) == null)
            return null;

        id = nfcaTech.getTag().getId();

        if ((mfClassic = MifareClassic.get(tag)) == null)
            return null;

        // The connection is closed right after construction, so later operations start from a
        // closed state and open it themselves.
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
        // SAK 1, 8, 40 and 136 map to 1K and 24 and 56 to 4K, all with tagType 0; any other SAK
        // means the tag was wrongly routed here and throws.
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

            // Low strength sends 0 as the command argument; any other value, including null, sends
            // 32.
            if (modulation == IMFClassicEV1.EnumLoadModulation.EnumLoadModulationLow)
                i = 0;
            else
                i = 32;

            // Sector 0 is authenticated with the caller's key A on the same connection before the
            // command is sent.
            authenticateSectorWithKeyA(0, key);

            byte[] command = new byte[2];

            command[0] = 67;

            command[1] = (byte)i;

            byte[] response = mfClassic.transceive(command);

            // Success needs a non-empty reply whose first byte is 10; an empty or different reply
            // leaves the result false.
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
                // Runs on both success and failure; a close error is only logged and does not
                // change the returned result.
                if ( (mfClassic != null) && (mfClassic.isConnected()) )
                    mfClassic.close();
            } catch (Exception closeException) {
                NxpLogUtils.e(TAG, closeException.getMessage(), closeException);
            }

        }

                return bool;
    }
}
