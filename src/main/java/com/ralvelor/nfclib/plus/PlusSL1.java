/*
 * Wraps an Android MifareClassic connection to a security-level-1 card and adds card details, a
 * switch to level 3 and an originality check. switchToSL3 closes the MifareClassic connection,
 * runs a two-pass challenge-response over raw NfcA frames with the caller's key, then reconnects
 * MifareClassic on success and before each PlusException. doOriginalityCheck sends the same
 * exchange through mfClassic.transceive, using a built-in key, and compares the card's returned
 * challenge with the host's rotated one. Every log text, name and error message comes from
 * decodeString reading the static stringTable. The status byte of a failed response selects the
 * PlusException message from a per-call map.
 */
package com.ralvelor.nfclib.plus;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.util.Log;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthenticationException;

/**
 * Keeps a second handle, nfcA, to the same tag as the inherited mfClassic; Android lets only one
 * TagTechnology be connected to a Tag at a time, so switchToSL3 closes one before it connects the
 * other.
 */
public class PlusSL1 extends MFClassic implements IPlusSL1{
    /**
     * The encoded table is missing: a placeholder of zeros, as long as the highest index read
     * (628, from decodeString) needs.
     */
    private static final byte[] stringTable = new byte[629];
    /**
     * Non-final seed that several decodeString calls derive arguments from, e.g. 119 & 173 = 37
     * and 119 << 1 = 238. Changing it changes every string built from those arguments.
     */
    private static int decodeSeed = 119;
    /**
     * Decoded once, when the class loads, because stringTable is initialised first;
     * doOriginalityCheck turns it into key bytes through stringToBytes.
     */
    private static String defaultKeyString = decodeString(59, (short)decodeSeed, (byte)stringTable[45]);
    /**
     * Taken from the same Tag in the constructor and connected only inside switchToSL3.
     */
    private NfcA nfcA = null;

    /**
     * Opens no connection; the caller or the superclass must connect mfClassic before any
     * exchange.
     */
    public PlusSL1(MifareClassic mfClassic) {
        super(mfClassic);
        nfcA = NfcA.get(mfClassic.getTag());
    }
    
    /**
     * Builds the wrapper from a discovered Tag through MifareClassic.get, with no connection and
     * no card I/O.
     */
    public static PlusSL1 get(Tag tag) {
        MifareClassic mfClassic = MifareClassic.get(tag);
        return new PlusSL1(mfClassic);
    }
    
    @Override
    public CardDetails getCardDetails() {
        CardDetails cardDetails = new CardDetails();
        try {
            // Uses the same decodeString arguments as getTagName, so the card name and the tag
            // name always match.
            cardDetails.cardName = decodeString((byte)stringTable[121], (short)129, (byte)stringTable[14]);
            cardDetails.deliveryType = getTagDeliveryType();
            // When the reader gives no protocol details, uid and maxTranscieveLength keep their
            // CardDetails defaults.
            ProtocolDetails reader = getReader().getProtocolDetails();
            if (reader != null) {
                cardDetails.uid = reader.uid;
                cardDetails.maxTranscieveLength = reader.maxTransceiveLength;
            }
            // Only the four sizes 320, 1024, 2048 and 4096 set totalMemory, each copied as is, so
            // getSize() 2048 yields 2048; any other size leaves the default untouched.
            int size = getSize();
            if (size != 320) {
                if (size != 1024) {
                    if (size != 2048) {
                        if (size == 4096) {
                            cardDetails.totalMemory = 4096;
                        }
                    } else {
                        cardDetails.totalMemory = 2048;
                    }
                } else {
                    cardDetails.totalMemory = 1024;
                }
            } else {
                cardDetails.totalMemory = 320;
            }
            // The vendor ID is fixed at 4 whatever the card reports.
            cardDetails.vendorID = 4;
            return cardDetails;
        } catch (RuntimeException e) {
            String decodeString = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            NxpLogUtils.e(decodeString, e.getMessage(), e);
            return cardDetails;
        }
    }

    @Override
    public void switchToSL3(int keyNo, byte choice) throws IOException, GeneralSecurityException, AuthenticationException, SmartCardException {
        // Looks the key up in the library key store by number and choice; key-store exceptions
        // reach the caller before any card I/O.
        byte[] key = NxpNfcLib.getInstance().getKeyStore().getKey(keyNo, choice);
        String decodeString2 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
        NxpLogUtils.d(decodeString2, decodeString((byte)-stringTable[122], (short)329, (byte)stringTable[104]));
        // Delegates, so both overloads run the same exchange.
        switchToSL3(key);
    }


    @Override
    public void switchToSL3(byte[] sl1Key) throws IOException, GeneralSecurityException, SmartCardException {
        // Must run before nfcA.connect(), since both handles address one tag and only one may be
        // connected.
        mfClassic.close();
        nfcA.connect();
        String decodeString2 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
        String decodeString3 = decodeString((byte)-stringTable[254], (short)619, (byte)stringTable[21]);
        NxpLogUtils.d(decodeString2, decodeString3);
        // Status byte to message, used only to build PlusException texts. The key 0x0A is put
        // twice and the later put replaces the earlier; a status missing from the map concatenates
        // as "null".
        Map<Byte, String> hashMap = new HashMap<>();
        hashMap.put((byte) 0x00, decodeString((byte)(decodeSeed & 173), (short)(decodeSeed << 1), (byte)stringTable[104]));
        hashMap.put((byte) 0x01, decodeString((byte)(decodeSeed & 173), (short)254, (byte)stringTable[104]));
        hashMap.put((byte) 0x04, decodeString((byte)(decodeSeed & 173), (short)270, (byte)stringTable[104]));
        hashMap.put((byte) 0x05, decodeString((byte)(decodeSeed & 173), (short)286, (byte)stringTable[104]));
        hashMap.put((byte) 0x0A, decodeString((byte)stringTable[63], (short)stringTable[209], (byte)stringTable[64]));
        hashMap.put((byte) 0x90, decodeString((byte)stringTable[63], (short)stringTable[94], (byte)stringTable[64]));
        hashMap.put((byte) 0x06, decodeString((byte)stringTable[63], (short)(-stringTable[4]), (byte)stringTable[19]));
        hashMap.put((byte) 0x07, decodeString((byte)-stringTable[254], (short)((byte)-stringTable[254] | 328), (byte)stringTable[403]));
        hashMap.put((byte) 0x08, decodeString((byte)stringTable[121], (short)602, (byte)stringTable[27]));
        hashMap.put((byte) 0x09, decodeString((byte)-stringTable[435], (short)411, (byte)stringTable[104]));
        hashMap.put((byte) 0x0A, decodeString((byte)-stringTable[25], (short)313, (byte)stringTable[7]));
        hashMap.put((byte) 0x0B, decodeString((byte)-stringTable[408], (short)437, (byte)stringTable[10]));
        hashMap.put((byte) 0x0C, decodeString((byte)-stringTable[4], (short)stringTable[21], (byte)stringTable[105]));
        hashMap.put((byte) 0x0F, decodeString((byte)-stringTable[122], (short)355, (byte)stringTable[65]));
        // Empty payload, so Arrays.copyOf(array, 0) below adds nothing and the command stays the 4
        // header bytes.
        byte[] array = new byte[0];
        byte[] commandBytes = new byte[4];
        int length = 2;
        // The two bytes from intToBytes(36867, 2) fill header positions 1 and 2; positions 0 and 3
        // are set after the random draw.
        byte[] bytes2 = Utilities.intToBytes(36867, length);
        commandBytes[1] = bytes2[0];
        commandBytes[2] = bytes2[1];
        // Sends an empty frame; its reply is only logged and plays no part in the checks below.
        byte[] bytes3 = nfcA.transceive(new byte[0]);
        String decodeString4 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
        String decodeString5 = decodeString((byte)stringTable[424], (short)453, (byte)stringTable[104]);
        NxpLogUtils.d(decodeString4, decodeString5 + Utilities.dumpBytes(bytes3));
        // rndA is the host challenge; it is later placed in front of the card's rotated value in
        // the reply.
        byte[] rndA = new byte[16];
        try {
            SecureRandom.getInstance(decodeString((byte)-stringTable[2], (short)222, (byte)stringTable[8])).nextBytes(rndA);
        } catch (NoSuchAlgorithmException e) {
            String decodeString6 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            String decodeString7 = decodeString((byte)stringTable[474], (short)525, (byte)stringTable[274]);
            NxpLogUtils.e(decodeString6, decodeString7);
            // Fall back to the default provider so the challenge is never all zeros
            new SecureRandom().nextBytes(rndA);
        }
        // Header becomes 112, the two bytes from intToBytes, 0; the 0x02 put in front of it gives
        // the first frame sent.
        commandBytes[0] = 112;
        commandBytes[3] = 0;
        byte[] append = Utilities.append(commandBytes, Arrays.copyOf(array, 0));
        byte[] append2 = Utilities.append(new byte[]{0x02}, append);
        byte[] append3 = nfcA.transceive(append2);
        String decodeString8 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
        byte b = stringTable[5];
        byte[] bArr = append2;
        NxpLogUtils.d(decodeString8, decodeString((byte)b, (short)(b | 343), (byte)stringTable[7]) + Utilities.dumpBytes(bArr));
        String decodeString9 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
        String decodeString10 = decodeString((byte)stringTable[8], (short)(stringTable[8] | 394), (byte)stringTable[19]);

        // Logs the first response at error level through android.util.Log on every call, whatever
        // the outcome.
        Log.e(decodeString9, decodeString10 + Utilities.dumpBytes(append3));
        // Success is judged on byte 1 of the reply being 0x90; on failure byte 0 is the key looked
        // up in hashMap.
        if (append3[1] == ((byte) 0x90)) {
            String decodeString11 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            NxpLogUtils.d(decodeString11, decodeString((byte)stringTable[424], (short)453, (byte)stringTable[104]) + Utilities.dumpBytes(append3));
            // Everything after the two leading bytes is the card's data for the first pass.
            byte[] copyOfRange2 = Arrays.copyOfRange(append3, 2, append3.length);
            // A null key is rejected only after the first frame has gone out, and with
            // NullPointerException rather than PlusException.
            if (sl1Key == null) {
                throw new NullPointerException(decodeString((byte)stringTable[121], (short)194, (byte)stringTable[0]));
            }
            // A 16-byte all-zero array passed to Utilities.aes together with the key; the first
            // pass uses mode 2 and the reply uses mode 1.
            byte[] bArr4 = new byte[16];
            Arrays.fill(bArr4, (byte) 0x00);
            byte[] aes = Utilities.aes(copyOfRange2, 2, bArr4, sl1Key);

            String decodeString12 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            NxpLogUtils.d(decodeString12, decodeString((byte)stringTable[0], (short)stringTable[462], (byte)stringTable[165]) + Utilities.dumpBytes(aes));
            // Rotates the processed card value one byte left, as the called method's name states.
            byte[] rotateOneRight = Utilities.rotateOneByteLeft(aes);
            String decodeString13 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            String decodeString14 = decodeString((byte)stringTable[424], (short)(stringTable[424] | 260), (byte)stringTable[8]);
            NxpLogUtils.d(decodeString13, decodeString14 + Utilities.dumpBytes(rotateOneRight));
            byte[] bArr6 = new byte[16];
            Arrays.fill(bArr6, (byte) 0x00);
            // Reply body is rndA followed by the rotated card value, both processed together under
            // sl1Key.
            byte[] concat = Utilities.concat(rndA, rotateOneRight);
            String decodeString16 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            NxpLogUtils.d(decodeString16, decodeString((byte)-stringTable[408], (short)153, (byte)stringTable[474]) + Utilities.dumpBytes(bArr6));
            byte[] aes2 = Utilities.aes(concat, 1, bArr6, sl1Key);
            String decodeString17 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            NxpLogUtils.d(decodeString17, decodeString((byte)-stringTable[25], (short)215, (byte)stringTable[403]) + Utilities.dumpBytes(aes2));
            // Second frame is 0x03, 0x72, then the processed body.
            byte[] append4 = Utilities.append((byte) 0x72, aes2);
            byte[] append5 = Utilities.append(new byte[]{0x03}, append4);
            String decodeString18 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            String decodeString19 = decodeString((byte)stringTable[5], (short)(stringTable[5] | 532), (byte)stringTable[8]);
            NxpLogUtils.d(decodeString18, decodeString19 + Utilities.dumpBytes(append5));
            byte[] append6 = nfcA.transceive(append5);
            String decodeString20 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            String decodeString21 = decodeString((byte)stringTable[8], (short)(stringTable[8] | 566), (byte)stringTable[65]);
            NxpLogUtils.d(decodeString20, decodeString21 + Utilities.dumpBytes(append6));
            // Same byte-1 test as the first pass; on success both handles are swapped back before
            // returning, leaving mfClassic connected.
            if (append6[1] == ((byte) 0x90)) {
                String decodeString22 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                NxpLogUtils.d(decodeString22, decodeString((byte)-stringTable[2], (short)stringTable[329], (byte)stringTable[64]) + Utilities.dumpBytes(Utilities.append((byte) 0x72, aes2)));
                String decodeString23 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                String decodeString24 = decodeString((byte)stringTable[424], (short)594, (byte)stringTable[21]);
                NxpLogUtils.d(decodeString23, decodeString24 + Utilities.dumpBytes(append6));
                nfcA.close();
                mfClassic.connect();
                return;
            }
            // The message is decoded before the handles are swapped so the close and connect calls
            // come just before the throw.
            String decodeString25 = decodeString((byte)stringTable[424], (short)577, (byte)stringTable[14]);
            nfcA.close();
            mfClassic.connect();
            // Exception code is 0, and the suffix is looked up from byte 0 of the second reply.
            throw new PlusException(decodeString25+hashMap.get(append6[0]), 0);
        }
        // Reached when the first reply's byte 1 is not 0x90; mfClassic is reconnected before the
        // throw, as on the second-pass failure.
        int i = 0;
        String decodeString26 = decodeString((byte)stringTable[424], (short)577, (byte)stringTable[14]);
        nfcA.close();
        mfClassic.connect();
        throw new PlusException(decodeString26+hashMap.get(append3[0]), i);
    }

    @Override
    public boolean doOriginalityCheck() throws SmartCardException {
        String decodeString = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
        NxpLogUtils.d(decodeString, decodeString((byte)-stringTable[254], (short)619, (byte)stringTable[21]));
        // Same status map as in switchToSL3, with the same duplicate 0x0A key, where the later put
        // wins.
        Map<Byte, String> hashMap = new HashMap<>();
        hashMap.put((byte) 0x00, decodeString((byte)(decodeSeed & 173), (short)(decodeSeed << 1), (byte)stringTable[104]));
        hashMap.put((byte) 0x01, decodeString((byte)(decodeSeed & 173), (short)254, (byte)stringTable[104]));
        hashMap.put((byte) 0x04, decodeString((byte)(decodeSeed & 173), (short)270, (byte)stringTable[104]));
        hashMap.put((byte) 0x05, decodeString((byte)(decodeSeed & 173), (short)286, (byte)stringTable[104]));
        hashMap.put((byte) 0x0A, decodeString((byte)stringTable[63], (short)stringTable[209], (byte)stringTable[64]));
        hashMap.put((byte) 0x90, decodeString((byte)stringTable[63], (short)stringTable[94], (byte)stringTable[64]));
        hashMap.put((byte) 0x06, decodeString((byte)stringTable[63], (short)(-stringTable[4]), (byte)stringTable[19]));
        hashMap.put((byte) 0x07, decodeString((byte)-stringTable[254], (short)((byte)-stringTable[254] | 328), (byte)stringTable[403]));
        hashMap.put((byte) 0x08, decodeString((byte)stringTable[121], (short)602, (byte)stringTable[27]));
        hashMap.put((byte) 0x09, decodeString((byte)-stringTable[435], (short)411, (byte)stringTable[104]));
        hashMap.put((byte) 0x0A, decodeString((byte)-stringTable[25], (short)313, (byte)stringTable[7]));
        hashMap.put((byte) 0x0B, decodeString((byte)-stringTable[408], (short)437, (byte)stringTable[10]));
        hashMap.put((byte) 0x0C, decodeString((byte)-stringTable[4], (short)stringTable[21], (byte)stringTable[105]));
        hashMap.put((byte) 0x0F, decodeString((byte)-stringTable[122], (short)355, (byte)stringTable[65]));
        int i = 0;
        // Key bytes come from the class-level string; a null result is handled after the first
        // exchange.
        byte[] defaultKey = CustomModules.getUtility().stringToBytes(defaultKeyString);
        byte[] rndA = new byte[16];
        byte[] commandBytes = new byte[4];


        byte[] bArr = new byte[0];
        // Differs from switchToSL3 only in this value; header positions 0 and 3 are again 112 and
        // 0.
        byte[] bytes = Utilities.intToBytes(32768, 2);
        commandBytes[1] = bytes[0];
        commandBytes[2] = bytes[1];
        try {
            // Empty frame whose reply is only logged.
            byte[] remoteData = mfClassic.transceive(new byte[0]);
            String decodeString4 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            String decodeString5 = decodeString((byte)stringTable[424], (short)453, (byte)stringTable[104]);
            NxpLogUtils.d(decodeString4, decodeString5 + Utilities.dumpBytes(remoteData));
            try {
                SecureRandom.getInstance(decodeString((byte)-stringTable[2], (short)222, (byte)stringTable[8])).nextBytes(rndA);
            } catch (NoSuchAlgorithmException e) {
                String decodeString6 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                String decodeString7 = decodeString((byte)stringTable[474], (short)525, (byte)stringTable[274]);
                NxpLogUtils.e(decodeString6, decodeString7);
                // Fall back to the default provider so the challenge is never all zeros
                new SecureRandom().nextBytes(rndA);
            }
            commandBytes[0] = 112;
            commandBytes[3] = 0;
            byte[] append = Utilities.append(commandBytes, Arrays.copyOf(bArr, 0));
            byte[] append2 = Utilities.append(new byte[]{0x02}, append);
            byte[] append3 = mfClassic.transceive(append2);
            String decodeString8 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            byte b = stringTable[5];
            byte[] bArr2 = append2;
            NxpLogUtils.d(decodeString8, decodeString((byte)b, (short)(b | 343), (byte)stringTable[7]) + Utilities.dumpBytes(bArr2));
            // Byte 1 equal to 0x90 marks success of the first pass; byte 0 otherwise selects the
            // message.
            if (append3[1] == ((byte) 0x90)) {
                String decodeString9 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                String decodeString10 = decodeString((byte)stringTable[424], (short)453, (byte)stringTable[104]);
                NxpLogUtils.d(decodeString9, decodeString10 + Utilities.dumpBytes(append3));
                byte[] copyOfRange2 = Arrays.copyOfRange(append3, 2, append3.length);
                // With a null default key the method logs and throws NullPointerException, which
                // the two catch blocks below do not intercept.
                if (defaultKey != null) {
                    byte[] bArr3 = new byte[16];
                    Arrays.fill(bArr3, (byte) 0x00);
                    // Processes the card data with mode 2 under the default key and a 16-byte
                    // all-zero array, as in switchToSL3.
                    byte[] aes = Utilities.aes(copyOfRange2, 2, bArr3, defaultKey);
                    String decodeString11 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                    NxpLogUtils.d(decodeString11, decodeString((byte)stringTable[0], (short)stringTable[462], (byte)stringTable[165]) + Utilities.dumpBytes(aes));
                    byte[] rotateOneRight = Utilities.rotateOneByteLeft(aes);
                    String decodeString12 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                    String decodeString13 = decodeString((byte)stringTable[424], (short)(stringTable[424] | 260), (byte)stringTable[8]);
                    NxpLogUtils.d(decodeString12, decodeString13 + Utilities.dumpBytes(rotateOneRight));
                    byte[] bArr5 = new byte[16];
                    Arrays.fill(bArr5, (byte) 0x00);
                    // Reply body is rndA followed by the card value rotated one byte left.
                    byte[] concat = Utilities.concat(rndA, rotateOneRight);
                    String decodeString14 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                    String decodeString15 = decodeString((byte)-stringTable[408], (short)153, (byte)stringTable[474]);
                    NxpLogUtils.d(decodeString14, decodeString15 + Utilities.dumpBytes(bArr5));
                    byte[] aes2 = Utilities.aes(concat, 1, bArr5, defaultKey);
                    String decodeString17 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                    NxpLogUtils.d(decodeString17, decodeString((byte)-stringTable[25], (short)215, (byte)stringTable[403]) + Utilities.dumpBytes(aes2));
                    byte[] append4 = Utilities.append((byte) 0x72, aes2);
                    byte[] append5 = Utilities.append(new byte[]{0x03}, append4);
                    String decodeString18 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                    String decodeString19 = decodeString((byte)stringTable[5], (short)(stringTable[5] | 532), (byte)stringTable[8]);
                    NxpLogUtils.d(decodeString18, decodeString19 + Utilities.dumpBytes(append5));
                    byte[] append6 = mfClassic.transceive(append5);
                    String decodeString20 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                    String decodeString21 = decodeString((byte)stringTable[8], (short)(stringTable[8] | 566), (byte)stringTable[65]);
                    NxpLogUtils.d(decodeString20, decodeString21 + Utilities.dumpBytes(append6));
                    // A successful second reply carries a third block after its two leading bytes,
                    // which switchToSL3 ignores but this check processes.
                    if (append6[1] == ((byte) 0x90)) {
                        byte[] bArr6 = defaultKey;
                        byte[] copyOfRange3 = Arrays.copyOfRange(append6, 2, append6.length);
                        // The all-zero array bArr5 from the reply step is passed in again.
                        byte[] aes3 = Utilities.aes(copyOfRange3, 2, bArr5, bArr6);
                        // Expected value is rndA rotated one byte left, built through the
                        // CustomModules utility rather than Utilities.
                        byte[] rotateOneByteLeft = CustomModules.getUtility().rotateOneByteLeft(rndA);
                        String decodeString22 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                        NxpLogUtils.d(decodeString22, decodeString((byte)stringTable[8], (short)stringTable[5], (byte)stringTable[27]) + Utilities.dumpBytes(rotateOneByteLeft));
                        // Takes bytes 4 to 19, 16 bytes, to match the 16-byte rotated rndA.
                        // Arrays.copyOfRange pads with zeros past the end, so a 12-byte aes3 gives
                        // 8 data bytes and 8 zeros, and one shorter than 4 bytes throws.
                        byte[] copyOfRange4 = Arrays.copyOfRange(aes3, 4, 20);
                        String decodeString23 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                        String decodeString24 = decodeString((byte)stringTable[8], (short)(stringTable[8] | 554), (byte)stringTable[76]);
                        NxpLogUtils.d(decodeString23, decodeString24 + Utilities.dumpBytes(copyOfRange4));
                        // True only when all 16 bytes match; any difference returns false and no
                        // exception is thrown.
                        return Arrays.equals(rotateOneByteLeft, copyOfRange4);
                    }
                    String decodeString25 = decodeString((byte)stringTable[424], (short)577, (byte)stringTable[14]);
                    // Status byte 0 of the second reply picks the message; the code i stays 0.
                    throw new PlusException(decodeString25+hashMap.get(append6[0]), i);
                }
                String decodeString26 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
                String decodeString2 = decodeString((byte)(decodeSeed & 173), (short)417, (byte)stringTable[5]);
                NxpLogUtils.d(decodeString26, decodeString2);
                throw new NullPointerException(decodeString((byte)stringTable[121], (short)194, (byte)stringTable[0]));
            }
            String decodeString27 = decodeString((byte)stringTable[424], (short)577, (byte)stringTable[14]);
            // First-pass failure, keyed on byte 0 of the first reply.
            throw new PlusException(decodeString27+hashMap.get(append3[0]), i);
        } catch (IOException e2) {
            String decodeString28 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            NxpLogUtils.d(decodeString28, e2.getMessage(), e2);
        } catch (GeneralSecurityException e3) {
            String decodeString29 = decodeString((byte)stringTable[0], (short)(stringTable[0] | 264), (byte)stringTable[5]);
            NxpLogUtils.d(decodeString29, e3.getMessage(), e3);
        }
        // Reached only through the two catch blocks; every other path returns or throws inside the
        // try.
        return false;
    }

    @Override
    public String getTagName() {
        // Same arguments as cardName in getCardDetails.
        return decodeString((byte)stringTable[121], (short)129, (byte)stringTable[14]);
    }
    
    // Decodes an obfuscated string from the string table
    private static String decodeString(int n, short n2, byte b) {
        // Output length is b + 7, so b must be at least -6; b = -7 gives a zero-length array that
        // array[0] overflows, and lower values throw NegativeArraySizeException.
        int length = b + 7;
        byte[] array = new byte[length];
        int last = length - 1;
        // Start position in stringTable; it is incremented before the first read, so n2 = 619
        // starts reading at index 4. Reads stay below 629 only while 622 - n2 + length - 1 stays
        // under 629.
        int index = 622 - n2;
        // First output byte is 115 - n, truncated to a byte; each later byte subtracts the next
        // table byte plus 1 from the one before.
        int n3 = 115 - n;
        int i = 0;
        while (true) {
            // Writes before the end test, so the last byte is stored and only length - 1 table
            // entries are read.
            array[i] = (byte)n3;
            index++;
            if (i == last) {
                // The deprecated String(byte[], int hibyte) with hibyte 0 maps each byte to char
                // (b & 0xff); intern() returns one shared instance per distinct text.
                return new String(array, 0).intern();
            }
            i++;
            n3 = n3 - stringTable[index] - 1;
        }
    }
}
