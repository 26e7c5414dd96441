/*
 * Drives a MIFARE Plus card in Security Level 3 by exchanging byte commands through the reader's
 * transceive module. For protocol commands, the first byte of each answer is a status that must be
 * 0x90 for the call to go on. A first authentication through authenticateSL3 and
 * performAuthentication sets the shared session state: the transaction ID, zeroed read and write
 * counters, and encryption and MAC session keys derived from both challenges. Reads go through
 * readBlocks, while writes, value operations and key changes go through sendSecureCommand; both
 * build CMAC inputs and CBC IVs from that state and raise their counter after each exchange. When
 * mIsHardwareKeyStorePresent is set, most operations are handed to PlusHardwareBridge instead, and
 * card type, memory size and security level come from historical bytes and probe commands.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.software.SoftwareKeyStore;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;


/**
 * This class contains implementation for all basic operations with MIFARE
 * PLUS(R) (X and S) cards compliant with Security Level 3 (AES crypto). Includes
 * methods to read/write data and verify card originality.
 */
class PlusCardImpl implements IPlus {

    // Detected card type.
    private Type cardType;
    /**
     * Set by detectMemSize from the card's answer to a probe. getCardDetails reads it, so it stays
     * null until getTagDeliveryType has probed a card identified as X or S.
     */
    private MemSize memSize;

    /**
     * Reader data captured at construction. detectType compares its historical bytes with the X
     * and S constants, while getCardDetails asks the reader again instead of using this copy.
     */
    private ProtocolDetails protocolDetails;
    /**
     * Gives this instance its transceive channel, logger and crypto factory; utility and key-store
     * access go through static CustomModules getters instead.
     */
    CustomModules customModules;
    private AuthType authType = AuthType.AES;
    /**
     * AES in ECB mode; in this class it is used only through getCMAC, for every command and
     * response MAC.
     */
    private ICryptoGram ecbCrypto;
    /**
     * AES in CBC mode, used for padding, for encrypting command data and decrypting response data
     * with the session key, and for the two-step challenge exchange of authentication.
     */
    private ICryptoGram cbcCrypto;

    /**
     * Static AES key fetched from the key store during authentication. It encrypts and decrypts
     * the challenge exchange and is the key under which both session keys are derived.
     */
    private byte[] sessionKey;
    /**
     * Session encryption key from deriveEncKey. It is the CBC key for command data in
     * sendSecureCommand and for response data in readBlocks.
     */
    private byte[] encKey;
    /**
     * Session MAC key from deriveMacKey; every getCMAC call in this class uses it.
     */
    private byte[] macKey;
    /**
     * Shared 16-byte IV buffer created by performAuthentication and rebuilt or zeroed before each
     * use. sendSecureCommand refuses to send anything while it or transactionId is null.
     */
    private byte[] iv;
    /**
     * Four-byte transaction identifier taken from the card's final answer in a first
     * authentication. It enters the CMAC inputs and IVs, so software reads and writes need a first
     * authentication before them.
     */
    private byte[] transactionId;

    /**
     * Counts secured write-type commands since the last first authentication. sendSecureCommand
     * puts it in the CMAC header and IV and raises it by one after each exchange that returns
     * status 0x90.
     */
    private int writeCounter = 0;
    /**
     * Counts reads since the last first authentication. readBlocks uses it in the command MAC and
     * in the response MAC and IV, and raises it by one after each exchange that returns status
     * 0x90.
     */
    private int readCounter = 0;

    /**
     * Bytes 20 to 25 of the decrypted final answer of a first authentication.
     */
    public byte[] pcdCap2Out;
    /**
     * Bytes 26 to 31 of that same decrypted answer.
     */
    public byte[] pdCap2;
    /**
     * Starts at 1 so that the first readBlocks call opens a fresh MAC chain. After that it stays
     * 0, and a new chain opens only when accumulatedData is null.
     */
    private int segmentIndex = 1;
    /**
     * Running CMAC input built from reads whose responses carry no MAC. A later read with a
     * response MAC covers all of it and, once verified, clears it; a first authentication also
     * clears it.
     */
    private byte[] accumulatedData;

    /**
     * Chooses between PlusHardwareBridge and the software path in most operations; it starts
     * false.
     */
    protected boolean mIsHardwareKeyStorePresent = false;
    /**
     * Last level reported by detectSecurityLevel; it holds SL0 until that probe runs.
     */
    private SecurityLevel securityLevel = SecurityLevel.SL0;

    /**
     * Constructor for the card instance.
     *
     * @param customModules Reader communication handler
     * @param details       Protocol details
     */
    PlusCardImpl(CustomModules customModules, ProtocolDetails details) {
        // Both references come from the caller. The crypto objects below are taken from
        // customModules, so it must already hold a crypto module.
        this.protocolDetails = details;
        this.customModules = customModules;

        // ECB for CMAC and CBC for data are fetched once here and reused by every operation of
        // this instance.
        ecbCrypto = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        cbcCrypto = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    @Override
    public IReader getReader() {
        // Used by getCardDetails for protocol data and by isCardPlusX to close the connection
        // before its probe.
        return customModules.getTransceive().getReader();
    }

    /**
     * Sends 0xA8, the two-byte block address and the data unchanged, with no MAC, encryption or
     * session. Any status other than 0x90 throws PlusException, so true is the only value
     * returned.
     */
    public boolean writePerso(int Block, byte[] Block_data)
            throws IOException, PlusException {
        customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[9], stringTable[9] | 0x3e5, (byte) stringTable[98]) + "true" + decodeString((byte) stringTable[276], 1092, (byte) stringTable[16]) + Block + decodeString((byte) stringTable[276], 1487, (byte) stringTable[137]) + CustomModules.getUtility().byteToHexString(Block_data)));
        byte cmd = (byte) 0xA8;
        // Null data is refused here, before any bytes reach the card.
        if ((Block_data == null)) {
            throw new NullPointerException();
        }

        // Two-byte address from intToBytes. The same helper encodes addresses in every command of
        // this class, so its byte order is the one the card sees.
        byte[] blockBytes = CustomModules.getUtility().intToBytes(Block, 2);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[9], stringTable[9] | 0x459, (byte) stringTable[49]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{{cmd}, blockBytes, Block_data}))));
        byte[] response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{{cmd}, blockBytes, Block_data}));
        // The first response byte is the status. Any value other than 0x90 is looked up in
        // statusMessages for the exception text, with code 0.
        if (response[0] != (byte) 0x90) {
            throw new PlusException(decodeString((byte) stringTable[196], 2640, (byte) stringTable[4]) + statusMessages.get(response[0]), 0);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[9], stringTable[9] | 0x274, (byte) stringTable[77]) + CustomModules.getUtility().byteToHexString(response)));
        return true;
    }

    /**
     * Sends the single byte 0xAA with no data. Like writePerso, it needs no authentication and
     * reports failure only through the status check.
     */
    public void commitPerso() throws IOException, PlusException {
        customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[38], stringTable[38] | 0x1e0, (byte) stringTable[611]) + "true");
        byte cmd = (byte) 0xAA;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[38], 2786, (byte) stringTable[850]) + CustomModules.getUtility().byteToHexString(new byte[]{cmd}));
        // One-byte frame; the reply is only checked for status 0x90 and logged.
        byte[] response = customModules.getTransceive().apduExchange(new byte[]{cmd});
        if (response[0] != (byte) 0x90) {
            throw new PlusException(decodeString((byte) stringTable[196], 2640, (byte) stringTable[4]) + statusMessages.get(response[0]), 0);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[38], stringTable[38] | 0x8aa, (byte) stringTable[50]) + CustomModules.getUtility().byteToHexString(response));
    }

    /**
     * Transient Authentication Command
     */
    public void authenticateSL3(boolean first, int writeCounter, int readCounter,
                                byte keyType, byte[] customKey, byte[] diversificationData)
            throws IOException, GeneralSecurityException, SmartCardException {
        // With a hardware key store, the whole exchange runs in PlusHardwareBridge with the same
        // arguments.
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.authenticateSL3(
                    first, writeCounter, readCounter, keyType, customKey,
                    diversificationData);
        } else {
            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[611], 1809, (byte) stringTable[760]) + first + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + writeCounter + decodeString((byte) stringTable[276], 1736, (byte) stringTable[77]) + readCounter + decodeString((byte) stringTable[276], stringTable[309], (byte) stringTable[50]) + keyType + decodeString((byte) stringTable[276], 1747, (byte) stringTable[91]) + decodeString((byte) stringTable[276], 1233, (byte) stringTable[77]) + CustomModules.getUtility().byteToHexString(diversificationData));
            // The parameters named writeCounter and readCounter reach performAuthentication as the
            // block to authenticate against and the key store index, and keyType becomes the key
            // version passed to getKey.
            performAuthentication(first, writeCounter, readCounter, keyType, customKey,
                    diversificationData);
        }
    }

    public byte[] multiBlockRead(boolean encrypt, boolean MAC, boolean align,
                                 int startingBlock, int numberOfBlocks)
            throws IOException, GeneralSecurityException, SAMException,
            PlusException {
        // Hardware branch returns the bridge's result directly; the count check below applies only
        // to the software path.
        if (mIsHardwareKeyStorePresent == true) {
            return PlusHardwareBridge.multiBlockRead(encrypt, MAC, align, startingBlock,
                    numberOfBlocks);
        }

        customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[24], stringTable[24] | 0xaf5, (byte) stringTable[1617]) + encrypt + decodeString((byte) stringTable[276], 652, (byte) stringTable[91]) + MAC + decodeString((byte) stringTable[276], 115, (byte) stringTable[4]) + align + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + startingBlock + decodeString((byte) stringTable[16], baseCode | 0x903, (byte) stringTable[4]) + numberOfBlocks);

        // Counts below 0 or above 256 are refused with code 2 before any exchange. The count then
        // travels to readBlocks as a single byte.
        if (numberOfBlocks < 0 || numberOfBlocks > 256) {
            throw new PlusException(decodeString((byte) -stringTable[313], 853, (byte) stringTable[129]), 2);
        }

        // readBlocks builds the command, checks the status and MAC, and decrypts the data
        // according to the three flags.
        byte[] response = readBlocks(encrypt, MAC, align, startingBlock,
                (byte) numberOfBlocks);
        return response;
    }

    public void multiBlockWrite(boolean encrypt, boolean MAC,
                                int startingBlock, int numberOfBlocks,
                                byte[] data) throws IOException, PlusException,
            GeneralSecurityException, SAMException {
        // The hardware path receives the data unpadded and unchecked; the limits below apply only
        // to the software path.
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.multiBlockWrite(
                    encrypt, MAC, startingBlock, numberOfBlocks, data);
        } else {
            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[24], stringTable[24] | 0x551, (byte) stringTable[342]) + encrypt + decodeString((byte) stringTable[276], 2262, (byte) stringTable[50]) + MAC + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + startingBlock + decodeString((byte) stringTable[276], 2102, (byte) stringTable[4]) + numberOfBlocks + decodeString((byte) stringTable[276], 1642, (byte) stringTable[66]) + CustomModules.getUtility().byteToHexString(data));
            // Accepts at most three blocks and at most 48 data bytes. For example, 3 blocks with
            // 48 bytes pass, while 4 blocks or 49 bytes throw PlusException with code 2.
            if (numberOfBlocks >= 4 || data.length >= 49) {
                throw new PlusException(decodeString((byte) -stringTable[313], 902, (byte) stringTable[18]), 2);
            }

            // MAC picks 0xA1 or 0xA3 and no MAC picks 0xA0 or 0xA2, with encrypt choosing the
            // first byte of each pair. write and changeKey use the same byte values.
            byte cmd = MAC ? (encrypt ? (byte) 0xa1 : (byte) 0xa3)
                    : (encrypt ? (byte) 0xa0 : (byte) 0xa2);

            byte[] encData = data;
            // Data whose length is not a multiple of 16 goes through addPadding METHOD1 first, so
            // encryption and the frame work on whole blocks.
            if (encData.length % 16 != 0) {
                encData = cbcCrypto.addPadding(encData,
                        ICryptoGram.PaddingMethod.METHOD1, 0);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[77], 678, (byte) stringTable[77]) + CustomModules.getUtility().byteToHexString(encData)));
            }

            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[227], 1479, (byte) -stringTable[76]) + cmd + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + startingBlock + decodeString((byte) stringTable[276], 553, (byte) stringTable[77]) + startingBlock + decodeString((byte) stringTable[276], 1642, (byte) stringTable[66]) + CustomModules.getUtility().byteToHexString(data) + decodeString((byte) stringTable[276], 1673, (byte) stringTable[77]) + encrypt);

            // startingBlock is passed as both addresses. Since 0xA0 to 0xA3 are not among 0xB6 to
            // 0xB9, only the first address enters the header and frame.
            sendSecureCommand(cmd, startingBlock, startingBlock, encData, encrypt);
        }
    }

    public void write(boolean encrypt, boolean write2, int address, byte[] data)
            throws GeneralSecurityException, IOException, PlusException,
            SAMException {
        // encData starts as the caller's array and is swapped for the array addPadding returns
        // only when padding is needed.
        byte[] encData = data;
        if (data != null) {
            // At most one block: more than 16 bytes throws PlusException with code 2. Null data
            // skips both checks.
            if (data.length > 16) {
                throw new PlusException(decodeString((byte) stringTable[1083], 1063, (byte) stringTable[498]), 2);
            }
            if (encData.length % 16 != 0) {
                encData = cbcCrypto.addPadding(encData, ICryptoGram.PaddingMethod.METHOD1,
                        0);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[77], 678, (byte) stringTable[77]) + CustomModules.getUtility().byteToHexString(encData)));
            }
        }

        // The hardware path receives the caller's data, not the padded copy.
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.write(encrypt, write2, address, data);
        } else {
            // encrypt picks encrypted or plain command bytes, and write2 picks the MAC variant.
            // For example, write(true, true, ...) sends 0xA1 and write(false, false, ...) sends
            // 0xA2.
            byte bEnc = encrypt ? (byte) 0xA0 : (byte) 0xA2;
            byte bMAC = encrypt ? (byte) 0xA1 : (byte) 0xA3;

            byte cmd = write2 ? bMAC : bEnc;
            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[227], 1479, (byte) -stringTable[76]) + cmd + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + address + decodeString((byte) stringTable[276], 553, (byte) stringTable[77]) + address + decodeString((byte) stringTable[276], 1642, (byte) stringTable[66]) + CustomModules.getUtility().byteToHexString(data) + decodeString((byte) stringTable[276], 1673, (byte) stringTable[77]) + encrypt);
            // The block address fills both address parameters; as with multiBlockWrite, these
            // command bytes use only the first.
            sendSecureCommand(cmd, address, address, encData, encrypt);

        }
    }

    /**
     * Sends a secured command to the card.
     *
     * @param cmd           Command to be send
     * @param address       block address the command works on
     * @param startingBlock second block address, used by the transfer variants
     * @param encDat        data which is to be send
     * @param encrypt       whether the data is encrypted before sending
     * @throws GeneralSecurityException if any security operation fails
     * @throws IOException              if any io operation fails
     * @throws PlusException            if any error occurs
     */
    private void sendSecureCommand(byte cmd, int address, int startingBlock,
                                   byte[] encDat, boolean encrypt)
            throws GeneralSecurityException, IOException, PlusException {

        // plainData holds the payload. It becomes ciphertext when encrypt is set and a session
        // exists, and it is what the CMAC and frame contain.
        byte[] plainData = encDat;
        // Header buffer: bytes 0 to 8 are filled for every command, and bytes 9 and 10 only for
        // two-address commands; they stay zero otherwise.
        byte[] apduInput = new byte[11];

        // A four-byte payload, such as the value operand from increment, decrement and the
        // transfer variants, is padded with METHOD2 to a full block. write and multiBlockWrite
        // deliver whole blocks already, and transfer and restore deliver an empty array.
        if (plainData.length == 4) {
            plainData = cbcCrypto.addPadding(plainData,
                    ICryptoGram.PaddingMethod.METHOD2, 0);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[77], 678, (byte) stringTable[77]) + CustomModules.getUtility()
                    .byteToHexString(plainData)));
        }

        boolean multipleBlock = false;
        // Commands 0xB6 to 0xB9 name two blocks. The second address goes into header bytes 9 and
        // 10 here so that the CMAC covers it.
        if (cmd == (byte) 0xB6 || cmd == (byte) 0xB7 || cmd == (byte) 0xB8
                || cmd == (byte) 0xB9) {
            byte[] blockBytes = CustomModules.getUtility().intToBytes(
                    startingBlock, 2);
            apduInput[9] = blockBytes[0];
            apduInput[10] = blockBytes[1];
            multipleBlock = true;
        }

        // Without a completed first authentication there is no transaction ID or IV, and the
        // method ends with PlusException code 2 instead of sending.
        if ((transactionId != null) && (iv != null)) {
            if (encrypt && plainData != null) {
                // Command IV: transaction ID in bytes 0 to 3, then the read and write counter
                // encodings alternating three times. With counters 0 and 2, bytes 4 to 15 hold the
                // encodings of 0, 2, 0, 2, 0, 2.
                System.arraycopy(transactionId, 0, iv, 0, 4);
                byte[] rcBytes = CustomModules.getUtility().intToBytes(readCounter, 2);
                byte[] wcBytes = CustomModules.getUtility().intToBytes(writeCounter, 2);
                System.arraycopy(rcBytes, 0, iv, 4, 2);
                System.arraycopy(wcBytes, 0, iv, 6, 2);
                System.arraycopy(rcBytes, 0, iv, 8, 2);
                System.arraycopy(wcBytes, 0, iv, 10, 2);
                System.arraycopy(rcBytes, 0, iv, 12, 2);
                System.arraycopy(wcBytes, 0, iv, 14, 2);

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[24], stringTable[24] | 0x2d1, (byte) stringTable[14]) + CustomModules.getUtility()
                        .byteToHexString(iv)));
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[227], 1845, (byte) stringTable[204]) + CustomModules.getUtility()
                        .byteToHexString(plainData)));

                // CBC encryption under the session encryption key. The ciphertext replaces
                // plainData, so both the CMAC below and the sent frame carry it.
                plainData = cbcCrypto.encrypt(encKey, iv, plainData);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[82], 1697, (byte) stringTable[299]) + CustomModules.getUtility()
                        .byteToHexString(plainData)));
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[82], stringTable[82] | 0xa48, (byte) stringTable[4]) + CustomModules.getUtility()
                        .byteToHexString(plainData)));

            }

            // The IV field is zeroed once the payload is encrypted; getCMAC takes no IV argument.
            Arrays.fill(iv, (byte) 0);
            int offset = 0;
            // Header layout from offset 0: command byte, write counter in bytes 1 and 2,
            // transaction ID in bytes 3 to 6, address in bytes 7 and 8.
            apduInput[offset++] = cmd;

            byte[] wcBytes = CustomModules.getUtility().intToBytes(writeCounter, 2);
            apduInput[offset++] = wcBytes[0];
            apduInput[offset++] = wcBytes[1];

            apduInput[offset++] = transactionId[0];
            apduInput[offset++] = transactionId[1];
            apduInput[offset++] = transactionId[2];
            apduInput[offset++] = transactionId[3];

            byte[] addressBytes = CustomModules.getUtility().intToBytes(address, 2);
            apduInput[offset++] = addressBytes[0];
            apduInput[offset++] = addressBytes[1];

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[611], 2053, (byte) stringTable[13]) + CustomModules.getUtility()
                    .byteToHexString(apduInput)));

            byte[] headerData = null;
            // Two-address commands keep all 11 header bytes. Others keep the first 9, dropping
            // bytes 9 and 10, which hold zeros for them.
            if (multipleBlock) {
                headerData = Arrays.copyOf(apduInput, 11);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[850], stringTable[850] | 0x3e2, (byte) stringTable[16]) + CustomModules.getUtility().byteToHexString(headerData)));
            } else {
                headerData = Arrays.copyOf(apduInput, 9);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[850], stringTable[850] | 0x3e2, (byte) stringTable[16]) + CustomModules.getUtility().byteToHexString(headerData)));
            }

            // 11 or 9 bytes: 1 byte cmd, 2 bytes write counter, 4 bytes
            // transaction ID, 2 bytes address (2 more for a second block) and
            // the data after that.
            byte[] cmacData = CustomModules.getUtility().append(
                    new byte[][]{headerData, plainData});

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[87], 2501, (byte) stringTable[57]) + CustomModules.getUtility().byteToHexString(cmacData)));

            byte[] cmac = null;
            // For transfer and restore, the payload is empty, so the CMAC input is just the 9-byte
            // header.
            if (plainData != null) {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[87], 722, (byte) stringTable[24]) + CustomModules.getUtility()
                        .byteToHexString(cmacData) + decodeString((byte) stringTable[276], 2092, (byte) stringTable[14]) + cmacData.length));
                // The full CMAC is cut to 8 bytes by compressKey before it is appended to the
                // frame.
                cmac = ecbCrypto.getCMAC(macKey, cmacData);
                cmac = compressKey(cmac);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[6], 2408, (byte) stringTable[77]) + CustomModules.getUtility()
                        .byteToHexString(cmac)));
            }

            byte[] transceiveBytes = null;
            byte[] response;
            // The frame sent to the card leaves out the counter and transaction ID, which appear
            // only in the MAC input. For example, 0xB7 with a padded 16-byte operand gives 5 + 16
            // + 8 = 29 bytes.
            if (cmd == (byte) 0xB6 || cmd == (byte) 0xB7 || cmd == (byte) 0xB8
                    || cmd == (byte) 0xB9) {
                byte[] blockBytes = CustomModules.getUtility().intToBytes(
                        startingBlock, 2);
                offset = 0;
                if (plainData != null) {
                    // Five header bytes: command, first address and second address, both encoded
                    // in two bytes.
                    transceiveBytes = new byte[5 + plainData.length];
                    transceiveBytes[offset++] = cmd;
                    transceiveBytes[offset++] = addressBytes[0];
                    transceiveBytes[offset++] = addressBytes[1];
                    transceiveBytes[offset++] = blockBytes[0];
                    transceiveBytes[offset++] = blockBytes[1];
                    System.arraycopy(plainData, 0, transceiveBytes, offset,
                            plainData.length);
                }
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[14], stringTable[14] | 0x5d9, (byte) stringTable[16]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{transceiveBytes, cmac}))));
                response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append(
                        new byte[][]{transceiveBytes, cmac}));
                // Any non-0x90 status throws before the write counter moves, so a refused command
                // does not advance it.
                if (response[0] != (byte) 0x90) {
                    throw new PlusException(
                            decodeString((byte) stringTable[196], 2640, (byte) stringTable[4]) + statusMessages.get(response[0]), 0);
                }
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[196], baseCode | 0x801, (byte) stringTable[13]) + CustomModules.getUtility().byteToHexString(response)));
            } else {
                // Single-address frame: command, address, data and MAC. For example, an 0xA3 write
                // of one block is 3 + 16 + 8 = 27 bytes, and transfer sends 3 + 0 + 8 = 11 bytes.
                offset = 0;
                if (plainData != null) {
                    transceiveBytes = new byte[3 + plainData.length];
                    transceiveBytes[offset++] = cmd;
                    transceiveBytes[offset++] = addressBytes[0];
                    transceiveBytes[offset++] = addressBytes[1];
                    System.arraycopy(plainData, 0, transceiveBytes, offset,
                            plainData.length);
                }
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[14], stringTable[14] | 0x5d9, (byte) stringTable[16]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{transceiveBytes, cmac}))));
                response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append(
                        new byte[][]{transceiveBytes, cmac}));
                if (response[0] != (byte) 0x90) {
                    throw new PlusException(
                            decodeString((byte) stringTable[196], 2640, (byte) stringTable[4]) + statusMessages.get(response[0]), 0);
                }
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[196], baseCode | 0x801, (byte) stringTable[13]) + CustomModules.getUtility().byteToHexString(response)));
            }

            // Reached only after status 0x90 or a returned exception-free exchange, so the counter
            // moves once per accepted command.
            writeCounter++;
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[22], 223, (byte) stringTable[49]) + writeCounter));

            // A longer answer carries a response MAC. The first seven bytes of apduInput are
            // overwritten with the status, the raised write counter and the transaction ID, and
            // the CMAC of the whole array is computed and logged next to the status.
            if (response.length != 1) {
                offset = 0;
                apduInput[offset++] = response[0];
                // Written low byte first with shifts, not through intToBytes.
                apduInput[offset++] = (byte) (writeCounter);
                apduInput[offset++] = (byte) (writeCounter >> 8);
                apduInput[offset++] = transactionId[0];
                apduInput[offset++] = transactionId[1];
                apduInput[offset++] = transactionId[2];
                apduInput[offset++] = transactionId[3];

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[87], stringTable[87] | 0x290, (byte) stringTable[204]) + CustomModules.getUtility().byteToHexString(apduInput)));

                Arrays.fill(iv, (byte) 0);
                cmac = ecbCrypto.getCMAC(macKey, apduInput);
                cmac = compressKey(cmac);

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[14], stringTable[14] | 0x958, (byte) stringTable[314]) + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(response[0], cmac))));
            } else {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[14], stringTable[14] | 0x6aa, (byte) stringTable[50]) + response[0]));
            }
        } else {
            // No session state: refused with code 2 and nothing sent.
            throw new PlusException(decodeString((byte) stringTable[611], 400, (byte) stringTable[299]), 2);
        }
    }

    /**
     * writeValue function works by constructing a 16 byte value block and then
     * invoking write command on the card.
     *
     * @throws GeneralSecurityException if any encryption operation fails
     * @throws IOException              if any io operation fails
     * @throws PlusException            if any error occurs
     */
    public void writeValue(boolean writePlain, boolean writeMAC, int blockToRead,
                           int value, byte blockToSave) throws GeneralSecurityException,
            IOException, PlusException, SAMException {
        customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[9], stringTable[9] | 0x886, (byte) stringTable[98]) + writePlain + decodeString((byte) stringTable[276], 1254, (byte) stringTable[91]) + writeMAC + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + blockToRead + decodeString((byte) stringTable[276], 1487, (byte) stringTable[137]) + value + decodeString((byte) stringTable[276], 1189, (byte) stringTable[91]) + blockToSave));
        // The 16-byte buffer is filled in place by buildValueBlock and returned.
        byte[] data = new byte[16];
        // Four-byte value encoding from intToBytes becomes bytes 0 to 3 of the value block, and
        // blockToSave supplies the address pattern.
        byte[] valueBytes = CustomModules.getUtility().intToBytes(value, 4);
        data = buildValueBlock(valueBytes, blockToSave, data);

        // Both paths write the same 16 bytes. The software path goes through write, which needs no
        // padding because the block is exactly 16 bytes.
        if (mIsHardwareKeyStorePresent) {
            PlusHardwareBridge.write(writePlain, writeMAC, blockToRead, data);
        } else {
            write(writePlain, writeMAC, blockToRead, data);
        }
    }

    public void writeValue(boolean writePlain, boolean writeMAC,
                           int blockToRead, ValueBlockInfo valueBlockInfo)
            throws GeneralSecurityException, IOException, PlusException,
            SAMException {

        customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[9], stringTable[9] | 0x886, (byte) stringTable[98]) + writePlain + decodeString((byte) stringTable[276], 1254, (byte) stringTable[91]) + writeMAC + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + blockToRead + decodeString((byte) stringTable[276], 1487, (byte) stringTable[137]) + valueBlockInfo.getDataValue() + decodeString((byte) stringTable[276], 1189, (byte) stringTable[91]) + valueBlockInfo.getDestBlockNo()));

        byte[] data = new byte[16];

        // Same as the other overload, with the value and destination block taken from
        // valueBlockInfo.
        byte[] valueBytes = CustomModules.getUtility().intToBytes(
                valueBlockInfo.getDataValue(), 4);
        data = buildValueBlock(valueBytes, valueBlockInfo.getDestBlockNo(),
                data);

        // Like the other overload, the hardware path gets the built block rather than the raw
        // value.
        if (mIsHardwareKeyStorePresent) {
            PlusHardwareBridge.write(writePlain, writeMAC, blockToRead, data);
        } else {
            write(writePlain, writeMAC, blockToRead, data);
        }
    }

    /**
     * buildValueBlock constructs a 16 byte block from value and block address.
     *
     * @param value   input value which is to be incremented/decremented/transfered
     * @param address destination block address
     * @param data    byte buffer which is to be filled
     * @return filled 16 byte data buffer.
     * @throws PlusException if any error occurs
     */
    private byte[] buildValueBlock(byte[] value, int address, byte[] data)
            throws PlusException {
        // Fills data from offset 0 and returns the same array.
        int offset = 0;
        // Only a four-byte value fits the layout; any other length throws PlusException with codes
        // 12 and 0.
        if (value.length != 4) {
            throw new PlusException(decodeString((byte) stringTable[33], 2083, (byte) stringTable[342]), 12, 0);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[38], 2587, (byte) stringTable[98]) + CustomModules.getUtility()
                .byteToHexString(value) + decodeString((byte) stringTable[276], 2561, (byte) stringTable[14]) + address + decodeString((byte) stringTable[276], baseCode | 0x14a, (byte) stringTable[8]) + CustomModules.getUtility().byteToHexString(data)));
        data[offset++] = value[0];
        data[offset++] = value[1];
        data[offset++] = value[2];
        data[offset++] = value[3];

        // Bytes 4 to 7 invert bytes 0 to 3. For example, value bytes 00 00 00 0A become FF FF FF
        // F5.
        data[offset++] = (byte) ~data[0];
        data[offset++] = (byte) ~data[1];
        data[offset++] = (byte) ~data[2];
        data[offset++] = (byte) ~data[3];

        // Bytes 8 to 11 repeat the value unchanged.
        data[offset++] = data[0];
        data[offset++] = data[1];
        data[offset++] = data[2];
        data[offset++] = data[3];

        // Address pattern: address 5 gives 05 FA 05 FA. The byte casts keep only the low 8 bits of
        // address.
        data[offset++] = (byte) address;
        data[offset++] = (byte) ~address;
        data[offset++] = (byte) address;
        data[offset++] = (byte) ~address;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[38], baseCode | 0x709, (byte) stringTable[611]) + CustomModules.getUtility()
                .byteToHexString(data)));

        return data;
    }

    // Keeps the odd-indexed bytes of the 16 byte CMAC as the 8 byte MAC.
    private static byte[] compressKey(byte[] cmac) {
        // Works in place: the loop copies bytes 1, 3, …, 15 into positions 0 to 7, overwriting the
        // caller's CMAC array, and then a copy of those eight is returned. The input must hold at
        // least 16 bytes.
        byte[] key = cmac;
        int j = 0;
        for (int i = 1; i < 16; i += 2)
            key[j++] = key[i];
        return Arrays.copyOfRange(key, 0, 8);
    }

    public void changeKey(boolean encrypt, int startingBlock,
                          int keyType, byte keyId, byte[] diversificationData)
            throws GeneralSecurityException, IOException, SmartCardException {
        // With a hardware key store, the bridge gets the key identifiers and diversification data,
        // not key bytes.
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.changeKey(encrypt, startingBlock, keyType, keyId, diversificationData);
        } else {
            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[38], 2156, (byte) stringTable[611]) + encrypt + decodeString((byte) stringTable[98], 1451, (byte) stringTable[137]) + startingBlock + decodeString((byte) stringTable[61], stringTable[61] | 0x71, (byte) stringTable[4]) + keyType + decodeString((byte) stringTable[61], stringTable[61] | 0xa72, (byte) stringTable[91]) + keyId + decodeString((byte) stringTable[299], stringTable[458] + 1, (byte) stringTable[14]) + CustomModules.getUtility().byteToHexString(diversificationData)));
            // Both bytes are encrypted writes from the same table as write; encrypt here selects
            // 0xA1 over 0xA0.
            byte cmd = encrypt ? (byte) 0xa1 : (byte) 0xa0;
            byte[] keyType1 = null;
            // With diversification data, the key store must be a SoftwareKeyStore for the cast to
            // succeed; the key is diversified with the constant 2 as its third argument.
            if (diversificationData != null) {
                keyType1 = ((SoftwareKeyStore) CustomModules.getKeyStore())
                        .getDiversifiedKey(keyType, keyId, (byte) 2,
                                diversificationData);
            } else {
                keyType1 = CustomModules.getKeyStore()
                        .getKey(keyType, keyId);
            }

            // A missing key ends the call with NullPointerException before anything is sent.
            if (keyType1 == null) {
                throw new NullPointerException(decodeString((byte) stringTable[87], 2764, (byte) stringTable[6]));
            }

            // The key bytes are the payload, and encryption is forced on. The key is then MACed
            // and framed exactly like write data for the given block.
            sendSecureCommand(cmd, startingBlock, startingBlock, keyType1, true);
        }
    }

    public byte[] read(boolean readPlain, boolean readMAC, boolean align,
                       int block) throws IOException, GeneralSecurityException,
            PlusException, SAMException {
        // readPlain arrives in readBlocks as encrypt and readMAC as MAC, so true values select
        // decryption and response-MAC checking for one block.
        return readBlocks(readPlain, readMAC, align, block, (byte) 1);
    }

    private byte[] readBlocks(boolean encrypt, boolean MAC, boolean align,
                              int startingBlock, byte readBlockCount) throws IOException,
            GeneralSecurityException, PlusException, SAMException {
        byte[] result = null;
        // With a hardware key store, the bridge returns the result, and none of the counters or
        // MAC chain here change.
        if (mIsHardwareKeyStorePresent == true) {
            result = PlusHardwareBridge.readBlocks(encrypt, MAC, align, startingBlock,
                    readBlockCount);
        } else {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[4], 2426, (byte) stringTable[57]) + encrypt + decodeString((byte) stringTable[276], 652, (byte) stringTable[91]) + MAC + decodeString((byte) stringTable[276], 100, (byte) stringTable[91]) + align + decodeString((byte) stringTable[276], 2695, (byte) stringTable[14]) + startingBlock + decodeString((byte) stringTable[276], 2249, (byte) stringTable[91]) + readBlockCount));
            // apduInput holds the command MAC input and apduOutput the response MAC input. Both
            // are 10 bytes: command or status, read counter, transaction ID, block and count.
            byte[] apduInput = new byte[10];
            byte[] apduOutput = new byte[10];

            // Response IV, filled only for encrypted reads.
            byte[] initializationVector = new byte[16];

            // Counter encodings taken before the exchange; the read counter one is recomputed
            // after the increment.
            byte[] readCounterBytes = CustomModules.getUtility().intToBytes(readCounter, 2);
            byte[] writeCounterBytes = CustomModules.getUtility().intToBytes(writeCounter, 2);

            // MAC makes the response end in an 8-byte MAC, encrypt makes its data encrypted, and
            // align makes the command carry its own 8-byte CMAC. For example, all three true give
            // 0x31 and all false give 0x36.
            byte cmd;
            if (!MAC) {
                if (!encrypt)
                    cmd = align ? (byte) 0x32 : (byte) 0x36;
                else
                    cmd = align ? (byte) 0x30 : (byte) 0x34;
            } else {
                if (!encrypt)
                    cmd = align ? (byte) 0x33 : (byte) 0x37;
                else
                    cmd = align ? (byte) 0x31 : (byte) 0x35;
            }
            byte[] blockBytes = CustomModules.getUtility().intToBytes(startingBlock, 2);

            // Command MAC input: command, read counter, transaction ID, block and count. Reading 2
            // blocks from any address gives 1 + 2 + 4 + 2 + 1 = 10 bytes.
            if (align) {
                int offset = 0;

                apduInput[offset++] = cmd;
                apduInput[offset++] = readCounterBytes[0];
                apduInput[offset++] = readCounterBytes[1];

                apduInput[offset++] = transactionId[0];
                apduInput[offset++] = transactionId[1];
                apduInput[offset++] = transactionId[2];
                apduInput[offset++] = transactionId[3];

                apduInput[offset++] = blockBytes[0];
                apduInput[offset++] = blockBytes[1];
                apduInput[offset++] = readBlockCount;

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[137], stringTable[137] | 0xb14, (byte) stringTable[13]) + CustomModules.getUtility().dumpBytes(apduInput)));

                // Touches the iv field, so even a read needs the field created by a prior
                // authentication.
                Arrays.fill(iv, (byte) 0);
                byte[] mac = ecbCrypto.getCMAC(macKey, apduInput);
                mac = compressKey(mac);

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[137], 574, (byte) stringTable[49]) + CustomModules.getUtility().dumpBytes(mac)));

                // Sent frame: command, block (2 bytes), count and the 8-byte MAC, which totals 12
                // bytes.
                byte[] macCommand = new byte[12];
                offset = 0;
                macCommand[offset++] = cmd;
                macCommand[offset++] = blockBytes[0];
                macCommand[offset++] = blockBytes[1];
                macCommand[offset++] = readBlockCount;
                System.arraycopy(mac, 0, macCommand, offset, mac.length);

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[14], stringTable[14] | 0x5d9, (byte) stringTable[16]) + CustomModules.getUtility().dumpBytes(macCommand)));
                result = customModules.getTransceive().apduExchange(macCommand);
                if (result[0] != (byte) 0x90) {
                    throw new PlusException(
                            decodeString((byte) stringTable[196], 2640, (byte) stringTable[4]) + statusMessages.get(result[0]), 0);
                }

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[4], 1938, (byte) stringTable[204]) + CustomModules.getUtility().dumpBytes(result)));
            } else {
                // Without align, only the 4-byte frame of command, block and count is sent.
                apduInput = new byte[] {cmd, blockBytes[0], blockBytes[1],
                        readBlockCount};
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) -stringTable[313], 1078, (byte) stringTable[24]) + CustomModules.getUtility().dumpBytes(apduInput)));

                result = customModules.getTransceive().apduExchange(apduInput);
                if (result[0] != (byte) 0x90) {
                    throw new PlusException(
                            decodeString((byte) stringTable[196], 2640, (byte) stringTable[4]) + statusMessages.get(result[0]), 0);
                }

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[4], 971, (byte) stringTable[33]) + CustomModules.getUtility().dumpBytes(result)));
            }

            // The counter rises after the exchange, and the response MAC input and IV below use
            // the new value.
            readCounter++;
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[4], stringTable[4] | 0x64a, (byte) stringTable[204]) + readCounter));

            readCounterBytes = CustomModules.getUtility().intToBytes(readCounter, 2);

            // Response MAC input starts with the status and the raised read counter, then the
            // transaction ID, block and count. This needs transactionId, so plain reads also
            // require a first authentication.
            apduOutput[0] = result[0];
            apduOutput[1] = readCounterBytes[0];
            apduOutput[2] = readCounterBytes[1];

            apduOutput[3] = transactionId[0];
            apduOutput[4] = transactionId[1];
            apduOutput[5] = transactionId[2];
            apduOutput[6] = transactionId[3];

            apduOutput[7] = blockBytes[0];
            apduOutput[8] = blockBytes[1];
            apduOutput[9] = readBlockCount;

            // Response IV differs from the command IV: counters alternate in bytes 0 to 11 and the
            // transaction ID sits in bytes 12 to 15. The write counter is the value read before
            // this exchange, which reads do not change.
            if (encrypt) {
                System.arraycopy(readCounterBytes, 0, initializationVector, 0, 2);
                System.arraycopy(writeCounterBytes, 0, initializationVector, 2, 2);
                System.arraycopy(readCounterBytes, 0, initializationVector, 4, 2);
                System.arraycopy(writeCounterBytes, 0, initializationVector, 6, 2);
                System.arraycopy(readCounterBytes, 0, initializationVector, 8, 2);
                System.arraycopy(writeCounterBytes, 0, initializationVector, 10, 2);
                System.arraycopy(transactionId, 0, initializationVector, 12, 4);

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[24], stringTable[24] | 0xb1, (byte) stringTable[14]) + CustomModules.getUtility().dumpBytes(initializationVector)));
            }

            Arrays.fill(iv, (byte) 0);
            // No response MAC: the data is added to the chain unchecked, so that a later read with
            // a response MAC can cover it.
            if (!MAC) {
                byte[] resultData = Arrays.copyOfRange(result, 1, result.length);

                // A new chain starts with the first seven response-MAC bytes of this read (status,
                // read counter, transaction ID). While a chain stays open, only block, count and
                // data are appended.
                if (segmentIndex > 0 || accumulatedData == null) {
                    segmentIndex = 0;
                    accumulatedData = Arrays.copyOfRange(apduOutput, 0, 7);
                }
                byte[] dataToCalculateMAC = Arrays.copyOfRange(apduOutput, 7, 10);

                accumulatedData = CustomModules.getUtility().append(
                        new byte[][]{accumulatedData, dataToCalculateMAC,
                                resultData});

                if (encrypt) {
                    // Decryption comes after the ciphertext is appended, because the chain covers
                    // the bytes as received.
                    resultData = cbcCrypto.decrypt(encKey, initializationVector, resultData);
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[732], 345, (byte) stringTable[299]) + CustomModules.getUtility().dumpBytes(resultData)));

                } else {
                    // Plain read: the data is the response minus its status byte.
                    resultData = Arrays.copyOfRange(result, 1, result.length);
                }

                result = resultData;
            } else {
                // Response MAC present: the last 8 bytes are the MAC and the bytes between status
                // and MAC are data. A one-block response of 25 bytes gives data bytes 1 to 16 and
                // MAC bytes 17 to 24.
                byte[] resultData = Arrays.copyOfRange(result, 1,
                        result.length - 8);

                // Same chain-start rule as the branch above, written as two tests.
                if (segmentIndex > 0) {
                    segmentIndex = 0;
                    accumulatedData = Arrays.copyOfRange(apduOutput, 0, 7);
                }
                if (accumulatedData == null) {
                    accumulatedData = Arrays.copyOfRange(apduOutput, 0, 7);
                }
                // Joining apduOutput with the data and dropping its first 7 bytes leaves block,
                // count and data, which are appended to the chain.
                byte[] dataToCalculateMAC = CustomModules.getUtility().append(
                        new byte[][]{apduOutput, resultData});
                dataToCalculateMAC = Arrays.copyOfRange(dataToCalculateMAC, 7,
                        dataToCalculateMAC.length);
                accumulatedData = CustomModules.getUtility().append(
                        new byte[][]{accumulatedData, dataToCalculateMAC});

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) -stringTable[495], 1393, (byte) stringTable[850]) + CustomModules.getUtility().dumpBytes(resultData)));

                byte[] mac = Arrays.copyOfRange(result, result.length - 8,
                        result.length);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[77], 666, (byte) stringTable[16]) + CustomModules.getUtility().dumpBytes(mac)));
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[87], 807, (byte) stringTable[82]) + CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(apduOutput, 0, 7), resultData}))));

                // CMAC over the whole chain, compressed to 8 bytes, must equal the received MAC.
                // Otherwise PlusException is thrown, and the chain is left in place.
                byte[] mac1 = ecbCrypto.getCMAC(macKey, accumulatedData);
                mac1 = compressKey(mac1);

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[87], baseCode | 0x842, (byte) -stringTable[76]) + CustomModules.getUtility().dumpBytes(mac1)));

                if (!Arrays.equals(mac, mac1)) {
                    throw new PlusException(decodeString((byte) stringTable[87], 1950, (byte) stringTable[77]), 0);
                }
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[87], 2707, (byte) stringTable[77])));
                // A verified chain is closed, so the next read starts a new one with its own
                // status, counter and transaction ID.
                accumulatedData = null;

                // Decryption happens only after the MAC has matched, and uses the response IV
                // built above.
                if (encrypt) {
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[732], 345, (byte) stringTable[299]) + CustomModules.getUtility().dumpBytes(initializationVector)));
                    resultData = cbcCrypto.decrypt(encKey, initializationVector, resultData);
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[732], 345, (byte) stringTable[299]) + CustomModules.getUtility().dumpBytes(resultData)));

                } else {
                    resultData = Arrays
                            .copyOfRange(result, 1, result.length - 8);
                }
                result = resultData;
            }
        }
        return result;
    }

    public ValueBlockInfo readValue(boolean readPlain, boolean readMAC,
                                    boolean readUnAligned, int blockToRead) throws IOException,
            GeneralSecurityException, PlusException, SAMException {
        // Any exception, including status errors, MAC mismatches and missing session state, is
        // logged and turned into a null result.
        try {
            byte[] tmp;
            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[4], 2611, (byte) stringTable[299]) + readPlain + decodeString((byte) stringTable[276], 652, (byte) stringTable[91]) + readMAC + decodeString((byte) stringTable[276], 1178, (byte) stringTable[4]) + readUnAligned + decodeString((byte) stringTable[276], 2695, (byte) stringTable[14]) + blockToRead));

            int val;
            byte blockno = 0;
            if (mIsHardwareKeyStorePresent == true) {
                // Hardware path: the value comes from bytes 0 to 3 and the block number from byte
                // 12, without comparing the copies.
                tmp = PlusHardwareBridge.readBlocks(readPlain, readMAC,
                        readUnAligned, blockToRead, (byte) 1);
                blockno = tmp[12];
                byte[] data = Arrays.copyOfRange(tmp, 0, 4);
                val = CustomModules.getUtility().bytesToInt(data);
                return (new ValueBlockInfo(val, blockno));
            } else {
                // readPlain, readMAC and readUnAligned map to the encrypt, MAC and align flags of
                // readBlocks.
                tmp = read(readPlain, readMAC, readUnAligned, blockToRead);

                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[299], 541, (byte) stringTable[16]) + CustomModules.getUtility().byteToHexString(tmp)));

                boolean validData = false;
                // All copies and inversions must agree. For example, 00 00 00 0A FF FF FF F5 00 00
                // 00 0A 05 FA 05 FA passes.
                if (tmp.length >= 2) {
                    // Value block layout: value, inverted value, value, then
                    // address, inverted address, address, inverted address.
                    if (((short) (tmp[0] & 0xff) == (short) (tmp[8] & 0xff))
                            && ((short) (tmp[1] & 0xff) == (short) (tmp[9] & 0xff))
                            && ((short) (tmp[2] & 0xff) == (short) (tmp[10] & 0xff))
                            && ((short) (tmp[3] & 0xff) == (short) (tmp[11] & 0xff))
                            && ((short) (tmp[4] & 0xff) == (short) (tmp[0] & 0xff ^ 0xff))
                            && ((short) (tmp[5] & 0xff) == (short) (tmp[1] & 0xff ^ 0xff))
                            && ((short) (tmp[6] & 0xff) == (short) (tmp[2] & 0xff ^ 0xff))
                            && ((short) (tmp[7] & 0xff) == (short) (tmp[3] & 0xff ^ 0xff))
                            && ((short) (tmp[12] & 0xff) == (short) (tmp[14] & 0xff))
                            && ((short) (tmp[13] & 0xff) == (short) (tmp[15] & 0xff))
                            && ((short) (tmp[12] & 0xff) == (short) (tmp[13] & 0xff ^ 0xff))) {
                        validData = true;
                    }
                }
                if (validData) {
                    byte[] data = Arrays.copyOfRange(tmp, 0, 4);

                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[276], 1293, (byte) stringTable[77]) + CustomModules.getUtility().byteToHexString(data)));

                    val = CustomModules.getUtility().bytesToInt(data);
                    // The returned block number is blockToRead, not the address stored in bytes 12
                    // to 15.
                    return (new ValueBlockInfo(val, blockToRead));
                }
                // A layout mismatch gives null, the same result as an exception.
                return null;
            }
        } catch (Exception e) {
            customModules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), e.getMessage(), e);
            return null;
        }
    }

   public void resetAuth() throws IOException,PlusException{
	   if(mIsHardwareKeyStorePresent){
		   PlusHardwareBridge.resetAuth();
	   }else{
		   // Sends 0x78 alone. This object's keys, transaction ID and counters keep their values
		   // until the next first authentication replaces or resets them.
		   byte cmd=0x78;
		   byte [] response=customModules.getTransceive().apduExchange(new byte[]{cmd});
		   if (response[0] != (byte) 0x90) {
	            throw new PlusException(decodeString((byte) stringTable[196], 2640, (byte) stringTable[4]) + statusMessages.get(response[0]), 0);
	        }
	        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[4], 308, (byte) stringTable[91]) + CustomModules.getUtility().byteToHexString(response)));
	   }
   }

    public void increment(boolean encrypt, int address, int value)
            throws GeneralSecurityException, IOException, PlusException,
            SAMException {
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.increment(encrypt, address, value);
        } else {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[10], 1429, (byte) stringTable[1617]) + encrypt + decodeString((byte) stringTable[276], 2695, (byte) stringTable[14]) + address + decodeString((byte) stringTable[276], 2189, (byte) stringTable[66]) + value));
            // 0xB0 plain or 0xB1 encrypted. The 4-byte operand goes with encryption forced on, so
            // sendSecureCommand pads it to 16 bytes and encrypts it whichever command byte is
            // chosen.
            byte cmd = encrypt ? (byte) 0xB1 : (byte) 0xB0;
            sendSecureCommand(cmd, address, address, CustomModules.getUtility().intToBytes(value,
                    4), true);
        }
    }

    public void decrement(boolean encrypt, int address, int value)
            throws GeneralSecurityException, IOException, PlusException,
            SAMException {
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.decrement(encrypt, address, value);
        } else {
            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[299], stringTable[314], (byte) stringTable[1617]) + encrypt + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + address + decodeString((byte) stringTable[276], 1487, (byte) stringTable[137]) + value));
            // 0xB2 plain or 0xB3 encrypted; otherwise handled exactly as increment.
            byte cmd = encrypt ? (byte) 0xB3 : (byte) 0xB2;
            sendSecureCommand(cmd, address, address, CustomModules.getUtility().intToBytes(value,
                    4), true);
        }
    }

    public void incrementTransfer(boolean encrypt, int block1,
                                  int block2, int value) throws GeneralSecurityException,
            IOException, PlusException, SAMException {
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.incrementTransfer(encrypt, block1, block2,
                    value);
        } else {
            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[10], 1546, (byte) stringTable[1083]) + encrypt + decodeString((byte) stringTable[276], baseCode | 0x405, (byte) stringTable[13]) + block1 + decodeString((byte) stringTable[276], baseCode | 0x60c, (byte) stringTable[16]) + block2 + decodeString((byte) stringTable[276], 1487, (byte) stringTable[137]) + value));
            // 0xB6 or 0xB7 carry two addresses: block1 goes into the header address slot and
            // block2 into header bytes 9 and 10 and the frame after block1.
            byte cmd = encrypt ? (byte) 0xB7 : (byte) 0xB6;
            sendSecureCommand(cmd, block1, block2, CustomModules.getUtility().intToBytes(
                    value, 4), true);
        }
    }

    public void decrementTransfer(boolean encrypt, int block1,
                                  int block2, int value) throws GeneralSecurityException,
            IOException, PlusException, SAMException {
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.decrementTransfer(encrypt, block1, block2,
                    value);
        } else {

            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[299], 1918, (byte) stringTable[1083]) + encrypt + decodeString((byte) stringTable[276], baseCode | 0x405, (byte) stringTable[13]) + block1 + decodeString((byte) stringTable[276], baseCode | 0x60c, (byte) stringTable[16]) + block2 + decodeString((byte) stringTable[276], 1487, (byte) stringTable[137]) + value));
            // 0xB8 or 0xB9, with the same two-address header and frame as incrementTransfer.
            byte cmd = encrypt ? (byte) 0xB9 : (byte) 0xB8;
            sendSecureCommand(cmd, block1, block2, CustomModules.getUtility().intToBytes(
                    value, 4), true);
        }
    }

    public void transfer(boolean encrypt, int block)
            throws GeneralSecurityException, IOException, PlusException,
            SAMException {
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.transfer(encrypt, block);
        } else {
            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[501], stringTable[215], (byte) stringTable[611]) + encrypt + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + block));
            // 0xB4 or 0xB5 with an empty payload and encryption off, so nothing is encrypted and
            // the CMAC covers only the 9-byte header.
            byte cmd = encrypt ? (byte) 0xB5 : (byte) 0xB4;
            sendSecureCommand(cmd, block, block, new byte[]{}, false);
        }
    }

    public void restore(boolean encrypt, int block)
            throws GeneralSecurityException, IOException, PlusException,
            SAMException {
        if (mIsHardwareKeyStorePresent == true) {
            PlusHardwareBridge.restore(encrypt, block);
        } else {
            customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[4], 288, (byte) stringTable[38]) + encrypt + decodeString((byte) stringTable[276], 1243, (byte) stringTable[4]) + block));
            // 0xC2 or 0xC3, framed exactly like transfer.
            byte cmd = encrypt ? (byte) 0xC3 : (byte) 0xC2;
            sendSecureCommand(cmd, block, block, new byte[]{}, false);
        }
    }

    /**
     * This method performs Authentication Code.
     *
     * @throws GeneralSecurityException if any encryption operation fails
     * @throws IOException              if any io operation fails
     * @throws SmartCardException       if any error occurs
     */
    private void performAuthentication(boolean firstAuth, int blockToRead,
                                       int keyStoreIndex, byte derivationConst, byte[] authKey,
                                       byte[] diversificationData) throws IOException,
            GeneralSecurityException, SmartCardException {

        // A first authentication sends 0x70, the block and a length byte (4 bytes); a following
        // one sends 0x76 and the block (3 bytes).
        byte[] initialSequence = new byte[(firstAuth) ? 4 : 3];
        // Reader challenge of 16 random bytes, kept for the final check and both key derivations.
        byte[] rndA = new byte[16];

        // Diversification data longer than 6 bytes is refused. In a first authentication it must
        // be non-null, since its length goes into the command.
        if (diversificationData != null) {
            if (diversificationData.length > 0 && diversificationData == null) {
                throw new InvalidParameterException(decodeString((byte) stringTable[227], 1572, (byte) stringTable[57]));
            }
            if (diversificationData.length > 6) {
                throw new InvalidParameterException(decodeString((byte) stringTable[227], 1572, (byte) stringTable[57]));
            }
        }

        try {
            // SecureRandom by algorithm name; if no provider offers it, the default SecureRandom
            // fills the challenge.
            SecureRandom.getInstance(decodeString((byte) stringTable[185], stringTable[185] | 0x44b, (byte) stringTable[66])).nextBytes(rndA);
        } catch (NoSuchAlgorithmException e) {
            customModules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[611], 2362, (byte) stringTable[12]));
            // Never continue with an all-zero challenge.
            new SecureRandom().nextBytes(rndA);
        }

        int offset = 0;

        byte[] writeCounterBytes = null;
        byte[] readCounterBytes = null;
        // A first authentication restarts both counters and drops any open MAC chain, so later IVs
        // and MACs count from zero.
        if (firstAuth) {
            initialSequence[offset++] = (byte) 0x70;
            writeCounter = 0;
            readCounter = 0;
            accumulatedData = null;
        } else {
            initialSequence[offset++] = (byte) 0x76;
        }

        byte[] blockBytes = CustomModules.getUtility().intToBytes(blockToRead, 2);

        initialSequence[offset++] = blockBytes[0];
        initialSequence[offset++] = blockBytes[1];

        byte[] transceiveBytes;
        if (firstAuth) {
            // Length byte followed by the diversification bytes themselves; 6 bytes give a 10-byte
            // command, and empty data gives 4 bytes.
            initialSequence[offset++] = (byte) diversificationData.length;
            transceiveBytes = Arrays.copyOf(diversificationData,
                    diversificationData.length);
        } else {
            transceiveBytes = new byte[0];
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[14], stringTable[14] | 0x5d9, (byte) stringTable[16]) + CustomModules.getUtility()
                .byteToHexString(CustomModules.getUtility().append(new byte[][]{initialSequence, transceiveBytes}))));
        byte[] responseData = customModules.getTransceive().apduExchange(
                CustomModules.getUtility().append(
                        new byte[][]{initialSequence, transceiveBytes}));

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[14], stringTable[14] | 0x5d9, (byte) stringTable[16]) + CustomModules.getUtility()
                .byteToHexString(CustomModules.getUtility().append(new byte[][]{initialSequence, transceiveBytes}))));

        // A refused first step ends here, before any key lookup or session change.
        if (responseData[0] != (byte) 0x90) {
            throw new PlusException(decodeString((byte) stringTable[196], 2640, (byte) stringTable[4]) + statusMessages.get(responseData[0]), 0);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[196], 2667, (byte) stringTable[61]) + CustomModules.getUtility().byteToHexString(responseData)));

        // Status removal
        responseData = Arrays.copyOfRange(responseData, 1, responseData.length);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[196], baseCode | 0x801, (byte) stringTable[13]) + CustomModules.getUtility().byteToHexString(responseData)));

        byte[] derivationKey = null;

        // Without a key given by the caller, the key is taken from the key store.
        if (authKey == null) {
            // The key store lookup uses keyStoreIndex, with derivationConst as the key version.
            // The result must be non-null for the exchange to continue.
            derivationKey = CustomModules.getKeyStore().getKey(keyStoreIndex,
                    derivationConst);
        }

        if (derivationKey == null) {
            throw new NullPointerException(decodeString((byte) stringTable[87], 784, (byte) stringTable[185]));
        }

        // The stored key becomes sessionKey for encryptWithIv, decryptWithIv and both key
        // derivations.
        sessionKey = derivationKey;
        // IV for decrypting the card challenge: all zeros in a first authentication; otherwise
        // counters alternate in bytes 0 to 11 and the transaction ID fills bytes 12 to 15.
        iv = new byte[16];
        if (!firstAuth) {
            System.arraycopy(transactionId, 0, iv, 12, 4);
            readCounterBytes = CustomModules.getUtility().intToBytes(readCounter, 2);
            writeCounterBytes = CustomModules.getUtility().intToBytes(writeCounter, 2);

            System.arraycopy(readCounterBytes, 0, iv, 0, 2);
            System.arraycopy(writeCounterBytes, 0, iv, 2, 2);
            System.arraycopy(readCounterBytes, 0, iv, 4, 2);
            System.arraycopy(writeCounterBytes, 0, iv, 6, 2);
            System.arraycopy(readCounterBytes, 0, iv, 8, 2);
            System.arraycopy(writeCounterBytes, 0, iv, 10, 2);

        } else {
            Arrays.fill(iv, (byte) 0);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[172], 105, (byte) stringTable[9]) + CustomModules.getUtility()
                .byteToHexString(iv)));

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[227], 1281, (byte) stringTable[611]) + CustomModules.getUtility()
                .byteToHexString(responseData)));
        // decryptedSequence is the card's challenge in clear, kept for both key derivations.
        // decryptWithIv also leaves the last ciphertext block in iv, and the IV is rebuilt just
        // below.
        byte[] decryptedSequence = decryptWithIv(responseData);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[227], 321, (byte) stringTable[50]) + CustomModules.getUtility()
                .byteToHexString(decryptedSequence)));

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[196], 870, (byte) stringTable[66]) + CustomModules.getUtility()
                .byteToHexString(rndA)));

        // The card challenge is rotated with rotateOneByteLeft. Until the append below, the
        // variable named rndARotated holds this rotated card challenge.
        byte[] rndARotated = CustomModules.getUtility()
                .rotateOneByteLeft(decryptedSequence);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[196], 1400, (byte) stringTable[66]) + CustomModules.getUtility()
                .byteToHexString(rndARotated)));
        // IV for the reply: zeros in a first authentication; otherwise the transaction ID comes
        // first and then the counters alternate, the same layout as the command IV in
        // sendSecureCommand.
        if (firstAuth) {
            Arrays.fill(iv, (byte) 0);
        } else {
            System.arraycopy(transactionId, 0, iv, 0, 4);
            readCounterBytes = CustomModules.getUtility().intToBytes(readCounter, 2);
            writeCounterBytes = CustomModules.getUtility().intToBytes(writeCounter, 2);

            System.arraycopy(readCounterBytes, 0, iv, 4, 2);
            System.arraycopy(writeCounterBytes, 0, iv, 6, 2);
            System.arraycopy(readCounterBytes, 0, iv, 8, 2);
            System.arraycopy(writeCounterBytes, 0, iv, 10, 2);
            System.arraycopy(readCounterBytes, 0, iv, 12, 2);
            System.arraycopy(writeCounterBytes, 0, iv, 14, 2);

        }

        // Reader challenge followed by the rotated card challenge. Encrypted in one CBC call, so
        // the second block chains on the first.
        rndARotated = CustomModules.getUtility().append(
                new byte[][]{rndA, rndARotated});

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[4], stringTable[4] | 0x2e2, (byte) stringTable[77]) + CustomModules.getUtility()
                .byteToHexString(rndARotated)));
        rndARotated = encryptWithIv(rndARotated);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) -stringTable[495], 923, (byte) stringTable[49]) + CustomModules.getUtility()
                .byteToHexString(rndARotated)));

        // Second step: 0x72 followed by the encrypted challenges.
        responseData = customModules.getTransceive().apduExchange(
                CustomModules.getUtility().append((byte) 0x72, rndARotated));

        if (responseData[0] != (byte) 0x90) {
            throw new PlusException(decodeString((byte) stringTable[196], 2640, (byte) stringTable[4]) + statusMessages.get(responseData[0]), 0);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[185], 150, (byte) stringTable[24]) + CustomModules.getUtility()
                .byteToHexString(CustomModules.getUtility().append((byte) 0x72, rndARotated))));

        // Removed status Byte
        responseData = Arrays
                .copyOfRange(responseData, 1, responseData.length);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[196], 2667, (byte) stringTable[61]) + CustomModules.getUtility()
                .byteToHexString(responseData)));

        // The final answer is decrypted with the response-side IV (counters first, transaction ID
        // last), or with zeros in a first authentication.
        if (!firstAuth) {
            System.arraycopy(transactionId, 0, iv, 12, 4);
            readCounterBytes = CustomModules.getUtility().intToBytes(readCounter, 2);
            writeCounterBytes = CustomModules.getUtility().intToBytes(writeCounter, 2);
            System.arraycopy(readCounterBytes, 0, iv, 0, 2);
            System.arraycopy(writeCounterBytes, 0, iv, 2, 2);
            System.arraycopy(readCounterBytes, 0, iv, 4, 2);
            System.arraycopy(writeCounterBytes, 0, iv, 6, 2);
            System.arraycopy(readCounterBytes, 0, iv, 8, 2);
            System.arraycopy(writeCounterBytes, 0, iv, 10, 2);
        } else {
            Arrays.fill(iv, (byte) 0);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[172], 105, (byte) stringTable[9]) + CustomModules.getUtility()
                .byteToHexString(iv)));
        byte[] decryptedResponse = decryptWithIv(responseData);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[227], baseCode | 0x948, (byte) stringTable[172]) + CustomModules.getUtility()
                .byteToHexString(responseData)));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[732], 1661, (byte) stringTable[10]) + CustomModules.getUtility()
                .byteToHexString(decryptedResponse)));

        // Expected answer: rndA passed through the same rotation helper used on the card
        // challenge.
        byte[] rndARotated2 = CustomModules.getUtility().rotateOneByteLeft(
                rndA);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[196], 1595, (byte) stringTable[137]) + CustomModules.getUtility()
                .byteToHexString(rndARotated2)));

        // A first authentication's decrypted answer splits into transaction ID (bytes 0 to 3),
        // rotated reader challenge (4 to 19), pcdCap2Out (20 to 25) and pdCap2 (26 to 31), and
        // only the challenge part is compared. A following authentication compares the whole
        // decrypted answer.
        if (firstAuth) {
            transactionId = Arrays.copyOfRange(decryptedResponse, 0, 4);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[227], baseCode | 0x642, (byte) stringTable[4]) + CustomModules.getUtility()
                    .byteToHexString(transactionId)));
            pcdCap2Out = Arrays.copyOfRange(decryptedResponse, 20, 26);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((short) 59, 2630, (byte) stringTable[10]) + CustomModules.getUtility().byteToHexString(pcdCap2Out));
            pdCap2 = Arrays.copyOfRange(decryptedResponse, 26, 32);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((short) 59, 1128, (byte) stringTable[24]) + CustomModules.getUtility().byteToHexString(pdCap2));
            decryptedResponse = Arrays.copyOfRange(decryptedResponse, 4, 20);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[299], 2120, (byte) stringTable[57]) + CustomModules.getUtility()
                    .byteToHexString(decryptedResponse)));
        }

        // A mismatch throws PlusException with keyStoreIndex as its code, before encKey and macKey
        // are replaced.
        if (!Arrays.equals(rndARotated2, decryptedResponse)) {
            throw new PlusException(decodeString((byte) -stringTable[2440], baseCode | 0x745, (byte) stringTable[82]),
                    keyStoreIndex);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) -stringTable[2440], 263, (byte) stringTable[38])));
        // Both derivations encrypt under the iv field, so it is zeroed before each; they run only
        // after the challenge check has passed.
        Arrays.fill(iv, (byte) 0);

        // Session Key for command Encryption and decryption
        encKey = deriveEncKey(rndA, decryptedSequence);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) -stringTable[495], 527, (byte) stringTable[49]));

        Arrays.fill(iv, (byte) 0);

        // Session Key for CMAC commands.
        macKey = deriveMacKey(rndA, decryptedSequence);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) -stringTable[495], 2451, (byte) stringTable[38]));

        // Reached only after a successful software authentication.
        LicenseManager.incrementCounter();
    }

    /**
     * deriveEncKey is used to derive the session encryption key.
     *
     * @param responseData Response data which is to be used in key derivation.
     * @return derived Session Key
     * @throws GeneralSecurityException if any encryption operation fails
     */
    private byte[] deriveEncKey(byte[] randomA, byte[] responseData)
            throws GeneralSecurityException {
        // sv1 layout: bytes 0 to 4 from reader challenge bytes 11 to 15, bytes 5 to 9 from card
        // challenge bytes 11 to 15, bytes 10 to 14 from the XOR of both challenges' bytes 4 to 8,
        // and 0x11 last. At i = 0 the loop takes randomA[11], responseData[11] and randomA[4] ^
        // responseData[4].
        byte[] encryptionKey = new byte[16];
        byte[] sv1 = new byte[16];
        for (int i = 0; i < 5; i++) {
            sv1[i] = (byte) randomA[i + 11];
            sv1[i + 5] = (byte) responseData[i + 11];
            sv1[i + 10] = (byte) (randomA[i + 4] ^ responseData[i + 4]);
        }
        sv1[15] = 0x11;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[61], 135, (byte) stringTable[4]) + CustomModules.getUtility()
                .byteToHexString(sv1)));

        // One CBC block under the static key and the iv the caller zeroed gives the 16-byte
        // encryption key.
        byte[] derivationKey = cbcCrypto.encrypt(sessionKey, iv, sv1);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[6], 2014, (byte) stringTable[66]));

        System.arraycopy(derivationKey, 0, encryptionKey, 0,
                derivationKey.length);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[505], stringTable[505] | 0x601, (byte) stringTable[14]));
        return encryptionKey;
    }

    /**
     * deriveMacKey is used to derive the session MAC key.
     *
     * @param responseData Response data which is to be used in key derivation
     * @return derived MAC Key
     * @throws GeneralSecurityException if any security operation fails
     */
    private byte[] deriveMacKey(byte[] randomA, byte[] responseData)
            throws GeneralSecurityException {
        // sv2 layout: reader challenge bytes 7 to 11, card challenge bytes 7 to 11, the XOR of
        // both challenges' bytes 0 to 4, then 0x22. At i = 4 the loop takes randomA[11],
        // responseData[11] and randomA[4] ^ responseData[4].
        byte[] macKey = new byte[16];
        byte[] sv2 = new byte[16];
        for (int i = 0; i < 5; i++) {
            sv2[i] = (byte) randomA[i + 7];
            sv2[i + 5] = (byte) responseData[i + 7];
            sv2[i + 10] = (byte) (randomA[i] ^ responseData[i]);
        }

        sv2[15] = 0x22;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[61], stringTable[61] | 0x353, (byte) stringTable[4]) + CustomModules.getUtility()
                .byteToHexString(sv2)));

        // Same single CBC block encryption as deriveEncKey, so only the constant and byte windows
        // tell the two keys apart.
        byte[] derivationKey = cbcCrypto.encrypt(sessionKey, iv, sv2);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[6], 2014, (byte) stringTable[66]));

        System.arraycopy(derivationKey, 0, macKey, 0, derivationKey.length);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), decodeString((byte) stringTable[505], 707, (byte) stringTable[14]));
        return macKey;
    }

    private byte[] encryptWithIv(byte[] data) throws GeneralSecurityException {
        // CBC chaining across calls: afterwards iv holds the last 16 ciphertext bytes, so 32 input
        // bytes leave ciphertext bytes 16 to 31 there. Input shorter than 16 bytes makes
        // copyOfRange throw.
        byte[] dataEncrypted = cbcCrypto.encrypt(sessionKey, iv, data);
        iv = Arrays.copyOfRange(dataEncrypted, dataEncrypted.length - 16, dataEncrypted.length);
        return dataEncrypted;
    }

    private byte[] decryptWithIv(byte[] data) throws GeneralSecurityException {
        // Chaining for decryption takes the last 16 bytes of the ciphertext input, not of the
        // plaintext output.
        byte[] dataDecrypted = cbcCrypto.decrypt(sessionKey, iv, data);
        iv = Arrays.copyOfRange(data, data.length - 16, data.length);
        return dataDecrypted;
    }

    public String getTagName() {
        // detectType may leave cardType null when the historical bytes have the expected length
        // but match neither constant. Here that null becomes UNKNOWN before the switch.
        detectType();
        if (cardType == null) {
            cardType = Type.UNKNOWN;
        }
        switch (cardType) {
            case PLUS_S:
                return decodeString((byte) stringTable[276], 587, (byte) stringTable[50]);
            case PLUS_X:
                return decodeString((byte) stringTable[276], 641, (byte) stringTable[50]);
            default:
                return decodeString((byte) stringTable[276], 818, (byte) stringTable[91]);
        }

    }

    public byte[] getUID() throws PlusException, SAMException, IOException,
            GeneralSecurityException {
        // Plain read without MACs (0x36) of block 0. readBlocks still needs the transaction ID and
        // iv from a prior first authentication to build its MAC input, and the first 7 data bytes
        // are returned.
        byte[] uid = read(false, false, false, 0x00);
        return Arrays.copyOfRange(uid, 0, 7);
    }

    private MemSize detectMemSize() {
        byte[] readSector10KeyAReq = null;
        byte[] resp = null;
        // Probe built on the first-authentication command byte 0x70, with block bytes 0x40 0x40,
        // length 1 and one data byte.
        readSector10KeyAReq = new byte[]{(byte) 0x70, (byte) 0x40, (byte) 0x40,
                (byte) 0x01, (byte) 0x00};

        try {
            resp = customModules.getTransceive().apduExchange(
                    readSector10KeyAReq);
        } catch (IOException ex) {
            customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), ex.getMessage(), ex);
        }

        // Only a single-byte 0x09 answer means TwoK. Any other answer, including null after an
        // IOException, means FourK, so this method returns one of those two values.
        if (Arrays.equals(resp, new byte[]{(byte) 0x09})) { // 2K tag
            memSize = MemSize.TwoK;
            return MemSize.TwoK;
        } else {
            memSize = MemSize.FourK;
            return MemSize.FourK;
        }
    }

    private SecurityLevel detectSecurityLevel() {
        byte[] readMFBytes = null;
        byte[] resp = null;
        // One-byte probe 0x48; an IOException is logged and leaves resp null.
        readMFBytes = new byte[]{(byte) 0x48};

        try {
            resp = customModules.getTransceive().apduExchange(readMFBytes);
        } catch (IOException ex) {
            customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), ex.getMessage(), ex);
        }
        // Exactly the single byte 0x0B means SL0; every other outcome, null included, is taken as
        // SL3.
        if (Arrays.equals(resp, new byte[]{(byte) 0x0B})) {
            securityLevel = SecurityLevel.SL0;
        } else {
            securityLevel = SecurityLevel.SL3;
        }
        return securityLevel;
    }

    /**
     * Gets the CardDetails object which contains information regarding card's
     * memory, version etc.
     */
    public IPlusS.CardDetails getCardDetails() {
        IPlusS.CardDetails cardDetails = new IPlusS.CardDetails();
        cardDetails.vendorID = 0x04;
        // getTagDeliveryType runs detectMemSize for cards identified as X or S, so it must come
        // before memSize is read below. For other types, memSize keeps any earlier value and
        // totalMemory may stay unset.
        cardDetails.deliveryType = getTagDeliveryType();
        cardDetails.cardName = getTagName();

        // Protocol data is asked of the reader now rather than taken from the copy held since
        // construction.
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        if (null != protocolDetails) {
            cardDetails.uid = protocolDetails.uid;
            cardDetails.atqa = protocolDetails.atqa;
            cardDetails.sak = protocolDetails.sak;
            cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
            cardDetails.historicalBytes = protocolDetails.historicalBytes;
        }
        if (memSize == MemSize.FourK) {
            cardDetails.totalMemory = 4096;
        } else if (memSize == MemSize.TwoK) {
            cardDetails.totalMemory = 2048;
        }
        // Each call sends the security-level probe again and updates the field.
        securityLevel = detectSecurityLevel();
        if (securityLevel == SecurityLevel.SL3) {
            cardDetails.securityLevel = decodeString((byte) stringTable[185], 1992, (byte) stringTable[24]);
        } else if (securityLevel == SecurityLevel.SL0) {
            cardDetails.securityLevel = decodeString((byte) stringTable[185], 2007, (byte) stringTable[24]);
        }

        return cardDetails;
    }

    /**
     * Converts the sector byte to block number for aes Keys in <b>ONLY</b>
     * AES(SL 3) Writes cards
     *
     * @param sectorByte sector number which is to be converted.
     * @return corresponding block number of aes key block
     * @throws SmartCardException if convert fails
     */
    public int sectorNumberToBlockNumberForAESKeys(byte sectorByte)
            throws SmartCardException {
        byte[] sector = new byte[]{sectorByte};
        // The sector byte is turned into an int by bytesToInt and must land in 0 to 39, or
        // SmartCardException code 3 is thrown.
        int intSector = CustomModules.getUtility().bytesToInt(sector);

        if (intSector > 39 || intSector < 0) {
            throw new SmartCardException(decodeString((byte) stringTable[185], stringTable[185] | 0x188, (byte) -stringTable[76]), 3);
        }

        // Sector doubled into one byte and placed after 0x40, then read big-endian as a short.
        // Sector 5 doubles to 10 and gives 0x400A, which is 16394.
        byte[] lsbRotatedByte = CustomModules.getUtility().intToBytes(intSector << 1, 1);
        byte[] addressBytes = new byte[]{0x40, lsbRotatedByte[0]};
        ByteBuffer buf = ByteBuffer.wrap(addressBytes);
        return buf.getShort();
    }

    public boolean doOriginalityCheck() throws SmartCardException {
        int keyStoreEntry = 0;

        byte[] diversity = new byte[0];
        byte[] bKey = null;

        bKey = CustomModules.getUtility().stringToBytes(originalityKey);

        // Entry 0 of the key store is reformatted and overwritten with the originality key as
        // version 0, so whatever it held before is gone.
        CustomModules.getKeyStore()
                .formatKeyEntry(keyStoreEntry,
                        IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        CustomModules.getKeyStore().setKey(keyStoreEntry, (byte) 0x00,
                IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, bKey);
        CustomModules.getKeyStore().getKey(keyStoreEntry, (byte) 0x00);

        try {
            // First authentication to block 0x8000 with empty diversification data, so the length
            // byte is 0 and the command is 4 bytes.
            performAuthentication(true, 0x8000, keyStoreEntry, (byte) 0x00,
                    null, diversity);
        } catch (IOException e) {
            customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), e.getMessage(), e);
            return false;
        } catch (GeneralSecurityException e) {
            customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), e.getMessage(), e);
            return false;
        }

        byte[] rndA = null;
        customModules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), (decodeString((byte) stringTable[50], 1168, (byte) stringTable[1482]) + "true" + decodeString((byte) stringTable[276], 1747, (byte) stringTable[91]) + CustomModules.getUtility().byteToHexString(rndA) + decodeString((byte) stringTable[276], 1233, (byte) stringTable[77]) + CustomModules.getUtility().byteToHexString(diversity)));
        // After success, this object's session state belongs to the originality key.
        return true;
    }

    public boolean isCardPlusX() {
        try {
            getReader().close();
        } catch (ReaderException e) {
            // Closing is best effort; the probe below is sent regardless.
        }
        // One-byte probe 0xF0, sent after the close attempt.
        byte[] probe = {(byte) 0xF0};
        byte[] resp = null;
        try {
            resp = customModules.getTransceive().apduExchange(probe);
        } catch (IOException ex) {
            customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) stringTable[87], 1587, (byte) stringTable[8]), ex.getMessage(), ex);
        }
        // Any non-empty answer whose first byte is not 0x0B marks the card PLUS_X. A 0x0B answer
        // falls back to the historical bytes, and no answer gives false.
        if (resp != null && resp.length > 0) {
            if (resp[0] != 0x0B) {
                cardType = Type.PLUS_X;
                return true;
            }
            detectType();
            return cardType == Type.PLUS_X;
        }
        return false;
    }

    /**
     * Gets the delivery type of this tag.
     *
     * @return delivery type of the tag
     */
    public String getTagDeliveryType() {
        detectType();
        if (cardType == Type.PLUS_X) {
            // detectMemSize sends its probe on each call and also updates memSize.
            switch (detectMemSize()) {
                case TwoK:
                    return decodeString((byte) stringTable[87], 1635, (byte) stringTable[137]);
                case FourK:
                    return decodeString((byte) stringTable[87], 1554, (byte) stringTable[137]);
                case UNKNOWN:
                    return decodeString((byte) stringTable[87], 2823, (byte) stringTable[137]);
            }
        } else if (cardType == Type.PLUS_S) {
            switch (detectMemSize()) {
                case TwoK:
                    return decodeString((byte) stringTable[87], 297, (byte) stringTable[14]);
                case FourK:
                    return decodeString((byte) stringTable[87], 159, (byte) stringTable[14]);
                case UNKNOWN:
                    return decodeString((byte) stringTable[87], 2129, (byte) stringTable[14]);
            }
        }
        // Cards not identified as X or S give null.
        return null;
    }

    private void detectType() {
        // Historical bytes of the X constant's length are compared with both constants, and an
        // exact match sets the type. Otherwise cardType keeps its previous value, possibly null;
        // other lengths set UNKNOWN only when no type was set, so a PLUS_X set by isCardPlusX
        // remains.
        if (protocolDetails.historicalBytes != null
                && protocolDetails.historicalBytes.length == MF_PLUS_X_ATS.length) {
            if (Arrays.equals(protocolDetails.historicalBytes, MF_PLUS_X_ATS)) {
                cardType = Type.PLUS_X;
                return;
            } else if (Arrays.equals(protocolDetails.historicalBytes,
                    MF_PLUS_S_ATS)) {
                cardType = Type.PLUS_S;
                return;
            }
        } else {
            if (cardType == null)
                cardType = Type.UNKNOWN;
        }

    }

    public byte[] getManufacturerData() throws SmartCardException {
        byte tmp[] = null;
        try {
            // Encrypted read of block 0 with MACed command and response (0x31), which needs a
            // first authentication. Each checked failure is wrapped in SmartCardException code 3
            // with its cause kept.
            tmp = read(true, true, true, 0);
        } catch (PlusException e) {
            throw new SmartCardException(e
                    , e.getMessage() + decodeString((byte) stringTable[185], 616, (byte) stringTable[1617]), 3);
        } catch (SAMException e) {
            throw new SmartCardException(e
                    , e.getMessage() + decodeString((byte) stringTable[185], 473, (byte) stringTable[82]), 3);
        } catch (GeneralSecurityException e) {
            throw new SmartCardException(e
                    , e.getMessage() + decodeString((byte) stringTable[185], 1873, (byte) -stringTable[76]), 3);
        } catch (IOException e) {
            throw new SmartCardException(e
                    , e.getMessage() + decodeString((byte) stringTable[172], stringTable[9], (byte) stringTable[850]), 3);
        }
        return tmp;
    }

    /**
     * Read only by decodeString, which treats consecutive entries as steps between character
     * codes.
     */
    private static final byte[] stringTable = {86, -30, -111, -43, 5, -53, 52, -14, 1, 0, 14, -81, 67, 11, 4, -11, 9, -74, 27,
            -25, -6, -20, 32, -3, 10, -1, 38, -71, 9, -8, 9, -10, -38, 43, 4, -11, 9, -24, 20, -3, 4, -67, 1, 27, -25,
            1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27, 13, -1, 1, -3, 12, -83, 81, -10, 14, 2, -3, -78, 67, 11, 4,
            -11, 9, -74, 45, -23, 7, -25, -3, -2, -4, 18, -12, -36, 49, -3, 42, -1, -82, 68, 6, -6, 14, -6, -1, -25, 27,
            21, -76, -11, 72, -1, 16, -47, 38, 14, -16, 14, 2, -9, -2, 4, -3, 0, -24, 27, 21, -88, 14, -12, 66, 21, 0,
            -11, -28, 27, 21, -88, 30, 1, -28, 79, 8, -8, 1, -11, 3, -34, 55, 16, 14, -8, -2, 4, -3, 0, -53, 67, 11, 4,
            -11, 9, -28, 34, -78, 27, -5, 21, -34, 16, 14, 2, -9, 7, 0, -77, 27, -11, 3, -34, 38, 46, 1, -2, 4, 20, -1,
            20, -85, 71, 13, -2, -1, -76, 36, 31, 18, -13, -67, 1, 27, -25, 10, -10, -66, 37, 30, 20, -18, -64, 27, -25,
            20, 15, -2, 0, 0, 6, -13, -68, 27, -25, 1, -27, 80, 7, 0, -83, 81, -12, 2, -32, 31, 16, -61, 30, 39, 0, -83,
            27, -25, -12, -3, 4, -13, 12, 12, 10, -15, -68, 1, 27, -25, 1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27,
            16, -12, -3, 20, -14, -14, 12, 12, 10, -15, -34, 43, 4, -11, 9, -74, 1, 27, -25, 1, 87, -20, 12, 10, -15,
            -42, 66, 4, 1, 15, -45, 30, 20, -18, -38, -6, -5, 1, -21, 72, -4, -65, 18, 19, -12, 2, -35, 38, -28, 36, 46,
            -75, -11, 53, -10, 52, 1, -41, 29, -9, -34, -25, 86, 1, -43, -6, -5, 1, 33, -1, 16, -61, 75, 1, -43, -12, 2,
            32, -1, 16, -61, -8, -8, 1, 27, -25, 25, 16, -18, -64, 67, 11, 4, -11, 9, -74, 87, -20, 12, 10, -15, -68,
            27, -25, 8, -7, -42, 43, 4, -11, 9, -74, 27, -25, 13, -1, 1, -3, 12, -83, 81, -10, 14, 2, -3, -78, 67, 11,
            4, -11, 9, -74, 45, -24, 8, -25, 42, -10, 13, -10, 2, 0, -67, 46, 21, 3, -66, 52, 19, 15, 1, -9, 7, 0, -77,
            76, -5, 21, -88, 27, -25, -12, -3, 4, -67, 27, -25, 1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27, 11, -11,
            3, -34, 87, -20, 12, 10, -15, -68, 27, -25, 2, -18, 20, 2, -1, -82, 68, 13, -10, 2, -68, 88, -13, 12, -11,
            -71, 46, -11, 3, -34, 80, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13, -68, 27, -25, 21, 0, -11, -2, 10, 7, -10,
            -5, -1, 20, -14, -35, 5, 15, -50, 14, -12, 47, 34, -27, 35, -17, 6, -38, 44, -4, 9, 4, -8, 12, -11, 6, -39,
            52, -20, 3, 12, 5, -10, 7, 0, -77, 88, -14, -2, 10, -77, 72, -1, 10, -8, 14, -16, 20, -10, 6, -6, -70, 83,
            -16, 14, -9, 12, -1, -76, 79, 8, -7, -10, 4, 14, 2, -11, 3, -34, 80, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13,
            -68, 68, -1, 12, -8, 19, -8, -10, 20, -14, 0, -67, 27, -25, 88, -4, -8, 12, -14, -23, -11, 3, 35, 0, -67,
            27, -25, 79, 8, -7, -42, 43, 4, -11, 9, 9, -82, 27, 13, -1, 1, -3, 12, -35, 22, 14, 2, -3, -78, 27, -25, 20,
            -1, 20, -85, 71, 13, -2, -1, -76, 68, -1, 18, -13, -67, 27, -25, 38, 9, -20, 12, -2, -4, -67, 36, 45, -1, 1,
            -11, 14, -9, -67, 38, 46, 1, -2, 4, 87, -20, 12, 10, -15, -68, 27, -4, -8, 12, -14, -14, 12, 12, 10, -15,
            -68, 1, 27, -25, 1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27, -25, 6, -6, 14, -6, -1, -25, 27, 21, -88,
            27, -25, 68, 6, -6, 14, -6, -1, -25, 27, 21, -43, -11, 3, 35, 0, -67, 27, -6, -20, 35, -2, -3, 10, -1, 38,
            -71, 2, -1, 16, 8, -8, 5, -14, 0, -67, 51, 29, -9, -34, -15, -16, 1, 27, -25, 79, 8, -7, -42, 43, 4, -11, 9,
            9, -82, 77, -6, 10, -6, 14, -11, -71, 27, -25, 26, 10, -6, 14, -11, -71, 71, 10, 4, -4, -11, 20, -83, 74,
            11, -82, 79, 2, 6, -83, 66, 16, 1, 3, -2, 2, -6, -7, 20, -14, -29, 43, -8, -33, 52, -14, 1, -69, 67, 11, 4,
            -11, 9, -74, 27, -25, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 38, 46, 1, -2, 4, -81, 2, 1,
            1, 48, 8, -8, 5, -83, 27, -25, 19, -1, 19, -2, -8, 12, 6, -88, 45, 26, 18, -16, 8, -75, 17, 19, -1, 19, -2,
            -8, 12, 6, -88, 45, 26, 18, -16, 8, -75, 20, 16, -12, -3, 20, -14, -68, 87, -20, 12, 10, -15, -68, 67, 11,
            4, -11, 9, -74, 80, 7, 0, -3, 6, 0, -83, 27, -25, -11, 3, -34, 38, 46, 1, -2, 4, -81, 2, 1, 1, -12, 15, -2,
            0, 0, 6, -13, -68, 71, 13, -2, -1, -76, 68, -1, 18, -13, -67, 27, -25, 2, -1, 16, -12, 9, -7, 10, 7, -31,
            31, -16, 14, 6, -12, 0, 14, -81, 27, -25, 1, 69, 2, -1, 16, -12, 9, -7, 10, 7, -31, 31, -16, 14, 6, -12, 0,
            14, -36, -11, 3, 35, 0, -67, 27, -25, 19, -1, 19, -2, -8, 12, 6, -88, 38, 52, -20, 3, 12, 5, -10, 7, 0, -77,
            48, 21, 1, 19, -2, -12, 0, -53, 1, 1, 29, -10, 9, 6, -77, 84, 2, -1, -12, -3, 13, -76, 69, -2, 20, -18, -64,
            1, 27, -25, 43, 4, -11, 9, 4, 8, -7, -10, 4, 14, -81, 38, 46, 1, -2, 4, 21, 0, -11, -2, 10, 7, -10, -5, -1,
            20, -14, -17, -6, -24, -18, 1, 14, 18, -29, 71, 4, 10, 2, 2, -50, 53, 0, -11, -71, 27, -25, 29, -10, 9, 6,
            -77, 53, -10, -40, 27, -25, 45, -1, 1, -11, 14, -9, -67, 48, 40, -16, 14, -11, 7, 4, 9, -86, 38, 46, 1, -2,
            4, 69, 6, 14, -44, 38, 3, 6, 0, -83, 27, -25, 76, -5, 21, -42, 40, -7, -10, 4, 14, -81, 27, -25, 69, 2, 15,
            2, -49, 43, 4, -11, 9, -28, 34, -78, 27, -25, 2, -18, 20, 2, -1, -82, 68, 13, -10, 2, -68, 27, -25, 10, -10,
            16, 8, -8, 5, -14, 0, -67, 84, 2, -1, -12, -3, 13, -76, 69, -2, 20, -18, -64, 1, 27, -25, 70, 10, -10, 16,
            8, -8, 5, -14, 0, -67, 27, -25, 34, -1, 16, 8, -8, 5, -83, 83, -12, 15, -2, 0, 0, 6, -13, -68, 1, 27, -25,
            69, -2, 20, -18, -64, 27, -25, -6, -20, 32, -3, 10, -1, -28, -5, 31, 10, -8, 14, -8, -5, -66, 38, 46, 1, -2,
            4, -12, -3, 4, -67, 68, 13, 7, -6, 7, -14, 14, -81, 87, -20, 12, 10, -15, -68, 27, -25, 29, -9, -34, -25,
            -6, 1, 27, -25, -6, -37, 49, -3, 10, -1, 27, 21, -51, 10, -10, -34, 1, 27, -25, 18, 18, -16, 13, -7, 16,
            -14, 14, -81, 38, 46, 1, -2, 4, -81, 2, 1, 1, -6, -20, 32, -3, 10, -1, -26, -7, 6, -10, 16, -12, 9, -7, 10,
            7, -31, 31, -16, 14, 6, -12, 0, 14, -81, 27, -25, 1, 74, 6, -10, 16, -12, 9, -7, 10, 7, -31, 31, -16, 14, 6,
            -12, 0, 14, -36, -11, 3, 35, 0, -67, 27, -25, -13, 10, -9, -67, 85, -4, -78, 68, -1, 18, -13, -67, 27, -25,
            87, -20, 12, 10, -15, -68, 27, -25, 35, -12, -68, 88, -4, -8, 12, -14, -31, 52, -3, -83, 74, 6, 3, 6, 0,
            -83, 27, -25, 1, 66, -29, 43, -8, -67, 27, -25, 11, 4, -11, 9, -28, 34, -78, 27, 52, -3, -14, 10, 6, -9, 7,
            0, -77, 38, 46, 1, -2, 4, 6, -10, 16, -12, 9, -7, 10, 7, -83, 27, -25, 1, 74, 6, -10, 16, -12, 9, -7, 10, 7,
            -38, -11, 3, 35, 0, -67, 27, -25, -3, -9, -1, -26, -6, 27, -25, 42, -10, 16, 8, -8, 5, -14, 0, -67, 84, 2,
            -1, -12, -3, 13, -68, 66, 6, -68, -8, 27, -25, 9, -8, 9, -10, -38, 43, 4, -11, 9, -19, 28, -8, 12, -14, -68,
            27, -25, 1, 70, 10, -10, 16, 8, -8, 5, -14, 0, -67, 27, -25, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4,
            -1, -68, 22, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, -68, 21, 34, 6, -83, 34, 35, 9, 4, 2, 9,
            -10, -6, 0, 4, -1, -68, 18, 69, -2, 20, -18, -64, 83, -12, -3, 4, -67, 27, -25, -6, -5, 1, -21, 72, -4, -65,
            18, 19, -12, 2, -35, 38, -28, 36, 46, -75, -11, 51, -3, -9, -1, -24, -8, 1, 27, -25, 88, -4, -8, 12, -14,
            -23, -11, 3, 35, 0, -67, 67, 11, 4, -11, 9, -28, 34, -78, 27, -25, 81, -12, 2, -32, 31, 16, -61, 24, 38,
            -77, 27, -25, 34, 6, -83, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, -68, 17, 84, -3, 7, -2, -14, 3, -34, 43, 4,
            -11, 9, -28, 34, -78, 27, -25, 69, 16, 2, -49, 43, 4, -11, 9, -74, 27, -25, 78, -11, 3, -19, 32, -42, 43,
            -8, -67, 27, 4, -8, -1, 3, 6, -12, 12, -2, 12, 6, -53, 38, -2, -1, 9, -74, 1, 14, 18, -29, 1, 71, 4, 10, 2,
            2, -50, 53, 0, -11, -71, 27, -25, -10, -6, -15, 32, 3, -3, -6, 1, -27, 80, 7, 0, -83, 81, -11, -32, 31, 16,
            -61, -17, 27, -25, -4, -8, 12, -14, -68, 81, -10, 14, 2, -3, -78, 67, 11, 4, -11, 9, -74, 45, -23, 7, -25,
            67, 11, 4, -11, 9, -28, 40, -7, -10, 4, 14, -81, 27, -25, 34, -78, 46, -11, 3, -34, 48, 0, -45, 36, 11, -8,
            -35, 27, -25, 32, -1, 14, -88, 80, 0, -8, -68, 67, 11, 4, -11, 9, -74, 68, -1, 14, -77, 67, 4, -68, 88, -4,
            -8, 12, 1, -14, 10, -77, 66, 20, -83, 66, -64, 85, -10, 5, -7, -68, 67, 24, -88, 88, -4, -8, 12, -14, -68,
            34, 16, -6, -40, 4, 6, -12, 12, -75, 67, 20, -14, 1, 0, 14, -81, 27, -25, -4, -8, 12, -14, -20, 22, 14, 2,
            -3, -78, 27, -25, 1, 77, -10, 25, -19, 14, -61, 16, 45, -1, 1, -76, 27, -25, -12, 15, -2, 0, 0, 6, -13, -68,
            71, 13, -2, -1, -76, 68, -1, 18, -13, -67, 74, 6, -77, 68, -1, 19, -13, -68, 80, -8, -69, 47, 2, -46, 46,
            21, 3, -66, 80, 0, -77, 68, 13, -1, 1, -11, 14, -9, -41, -25, 42, -10, 16, 8, -8, 5, -14, 0, -67, 83, -3,
            -9, -34, 18, 29, -9, -33, -26, -6, 27, -25, 34, -78, 80, -8, -69, 67, 11, 4, -11, 9, -74, 84, -10, 8, 7, -8,
            -7, -67, 67, 4, -68, 77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 21, -3, -9, -2, -32, 1, 27, -25, -5, 21, -43,
            21, 3, -25, 38, -77, 27, -25, 34, -78, 80, -8, -69, 67, 11, 4, -11, 9, 9, -82, 84, -10, 8, 7, -8, -7, -67,
            67, 4, -68, 88, -13, 12, -11, 2, 6, -77, 83, -16, 14, -6, -1, -68, 46, -3, -2, -4, 18, -12, -36, 49, 29, 10,
            -1, -11, 3, -34, 80, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13, -68, 67, 11, 4, -11, 9, -74, 27, -25, 29, -2,
            -4, 18, -12, -68, 49, 29, 10, -1, -82, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -68, 14, -12, 66,
            21, 0, -11, -28, 27, 21, -88, 30, 1, -28, 79, 8, -8, 1, -3, -9, -34, 18, 29, -9, -33, -16, -16, 1, 27, -25,
            -7, 16, -18, -23, 14, -53, 1, 27, -25, -11, 3, -34, 68, -1, 12, -8, -66, 69, -2, 20, -18, -64, 27, -25, 27,
            21, -43, -11, 3, -34, 1, 27, -25, -11, 3, -34, 83, -12, 15, -2, 0, 0, 6, -13, -68, 67, 11, 4, -11, 9, -74,
            27, -25, -14, 4, 1, 2, 0, -31, 30, 20, -18, -64, 27, -25, 3, -12, 18, -12, 7, 7, -1, -82, 46, -11, 3, -34,
            27, -25, 83, -12, -3, 4, -22, -11, 3, 35, 0, -67, 27, 46, -3, -2, -4, 18, -12, -36, 49, 29, 10, -1, -82, 57,
            -4, -8, 12, -14, -20, 22, 14, 2, -3, -78, 27, -25, 27, -11, 18, 3, -16, -1, 18, -13, -67, 38, 52, -20, 3,
            12, 5, -10, 7, 0, -77, 48, 21, 1, 19, -2, -12, 0, -53, 1, 1, 46, -3, -2, -4, 18, -12, -36, 49, 29, 10, -1,
            -82, 52, -1, 4, -6, -10, -1, 20, -14, 0, -67, 46, -11, 3, -34, 87, -20, 12, 10, -15, -68, 27, -25, 69, 2,
            15, 2, -17, 11, 4, -11, 9, -74, 27, -25, -2, 20, -18, -64, 67, 24, -4, -14, -68, 74, 11, -82, 27, -25, 42,
            -10, 13, -10, 2, 0, -67, 52, 19, 15, 1, -9, 7, 0, -77, 76, -5, 21, -88, 27, -25, 67, 11, 4, -11, 9, -48, 13,
            -1, 1, -3, 12, -35, 22, 14, 2, -3, -78, 27, -25, 1, 77, -10, 25, -19, 14, -61, 16, 45, -1, 1, -76, 27, -25,
            -17, 13, -44, 38, 52, -20, 3, 12, 5, -10, 7, 0, -77, 48, 21, 1, 19, -2, -12, 0, -53, 1, 1, -4, -8, 12, -14,
            -68, 81, -10, 14, 2, -3, -78, 67, 11, 4, -11, 9, -74, 45, -24, -18, 27, -25, 19, -1, 18, -4, 4, -81, 79, 8,
            -7, -10, 4, 14, -81, 80, 7, 0, -83, 80, -8, -69, 83, -16, 14, -6, -1, -54, 1, 1, 21, 0, -11, -2, 10, 7, -10,
            -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -11, 10, -12, 0, -66, 1, 13, 1, 3, 1, -20, 5, -3, 17, -10, 16,
            2, -15, 12, -9, 16, 0, -14, 15, -19, 4, 1, 1, 15, -12, -1, 17, 4, -18, 0, 21, 1, 34, -1, 16, 8, -8, 5, -14,
            0, -67, 84, 2, -1, -12, -3, 13, -68, 72, 7, 0, -74, -8, 1, 27, -25, 29, -10, 9, 6, -77, 51, -3, -9, -1, -33,
            1, 27, -25, -12, 15, -13, 16, -50, 53, 0, -11, -71, 27, -25, -6, -20, 35, -2, -3, 10, -1, -28, -5, -12, 15,
            2, -4, 4, -12, -68, 27, -25, 1, 83, -12, 15, 2, -4, 4, -12, -23, -11, 3, 35, 0, -67, 27, -25, 53, 0, -11,
            -2, 10, 7, -10, -5, -1, 20, -14, -68, 1, 52, 35, -17, 1, 3, 15, 1, -12, 16, -8, -61, -13, 35, 9, 4, 2, 9,
            -10, -6, 0, 4, -1, -68, 42, 11, -3, -27, 28, -8, 12, -14, -68, 68, 13, 7, -6, 7, -14, 14, -81, 87, -20, 12,
            10, -15, -68, 27, -25, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, -68, 42, 11, -3, -26, -7, 16, -18, -64, 42, 14,
            -53, 27, -25, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 38, 46, 1, -2, 4, -6, -20, 35, -2, -3,
            10, -1, -26, -7, 19, 10, -9, -67, 53, 28, -78, 36, 31, 18, -13, -67, 1, 27, -25, -5, 21, -51, 42, -10, -25,
            38, -77, 27, -25, -5, 21, -42, 40, -7, -10, 4, 14, -81, 27, 78, -43, 35, -19, 32, -42, 43, -8, -67, 27, 14,
            -53, 1, 27, -25, 78, -43, 35, -19, 32, -42, 45, -1, -8, -67, 27, 6, 14, -44, 38, 3, 6, 0, -83, 27, 31, -16,
            14, 6, -12, 0, 14, -81, 27, -25, 1, 85, -1, -16, 14, 6, -12, 0, 14, -36, -11, 3, 35, 0, -67, 27, -25, 76,
            -5, 21, -34, 16, 14, 2, -9, 7, 0, -77, 27, -25, 42, 4, -4, -11, 20, -83, 38, 46, 1, -2, 4, 2, -1, 16, -12,
            9, -7, 10, 7, -83, 27, -25, 1, 69, 2, -1, 16, -12, 9, -7, 10, 7, -38, -11, 3, 35, 0, -67, 27, -25, 7, -46,
            38, 52, -20, 3, 12, 5, -10, 7, 0, -77, 48, 21, 1, 19, -2, -12, 0, -53, 1, 1};

    /**
     * Static fields initialise in textual order, so stringTable and baseCode are ready before
     * originalityKey and the status map below call decodeString.
     */
    private static int baseCode = 0xB0;

    /**
     * Verification code which is used to check originality of card.
     */
    private static String originalityKey = decodeString((short) 63, 376, (byte) stringTable[760]);

    /**
     * Raw map from a status byte to message text. Keys are boxed Byte values, so lookups with a
     * byte such as response[0] match, while an Integer key would not.
     */
    static HashMap statusMessages;

    static {
        statusMessages = new HashMap();

        statusMessages.put((byte) 0x00,decodeString((byte) -stringTable[313], 1221,(byte) stringTable[13]));
        statusMessages.put((byte) 0x01,decodeString((byte) -stringTable[313], 1309,(byte) stringTable[13]));
        statusMessages.put((byte) 0x04,decodeString((byte) -stringTable[313], ((byte) -stringTable[313]) | 0x504,(byte) stringTable[13]));
        statusMessages.put((byte) 0x05,decodeString((byte) -stringTable[313], ((byte) -stringTable[313]) | 0x514,(byte) stringTable[13]));
        statusMessages.put((byte) 0x0A,decodeString((byte) -stringTable[2440], 0xEE,(byte) stringTable[24]));
        statusMessages.put((byte) 0x90,decodeString((byte) -stringTable[2440], 0xCA,(byte) stringTable[24]));
        statusMessages.put((byte) 0x06,decodeString((byte) -stringTable[2440], baseCode + 2,(byte) stringTable[10]));
        statusMessages.put((byte) 0x07,decodeString((byte) stringTable[6], 0x6E8,(byte) stringTable[49]));
        statusMessages.put((byte) 0x08,decodeString((byte) stringTable[87], 0xA73,(byte) stringTable[137]));
        statusMessages.put((byte) 0x09,decodeString((byte) stringTable[309], 0x721,(byte) stringTable[13]));
        statusMessages.put((byte) 0x0A,decodeString((byte) -stringTable[495], 0x5A3,(byte) stringTable[16]));
        statusMessages.put((byte) 0x0B,decodeString((byte) stringTable[172], 0x8A1,(byte) stringTable[204]));
        statusMessages.put((byte) 0x0C,decodeString((byte) stringTable[85], (short) stringTable[1083],(byte) stringTable[91]));
        statusMessages.put((byte) 0x0F,decodeString((byte) stringTable[829], 0x65B,(byte) stringTable[77]));
    }

    // Decodes an entry of the obfuscated string table.
    private static String decodeString(short v, int index, short value) {
        // The index argument is mirrored against 2842, and the result has value + 6 characters.
        index = 2842 - index;
        value += 6;
        int firstIndex = 0;
        byte[] chars = new byte[value];
        // The first character code is 0x77 minus v; each following one adds the next stringTable
        // entry minus one.
        int firstByte = 0x77 - v;
        int lastIndex = value - 1;
        for (;;) {
            ++index;
            chars[firstIndex] = (byte) firstByte;
            int i = firstIndex + 1;
            if (firstIndex == lastIndex) {
                // new String(bytes, 0) maps each byte to the char with that low byte and a zero
                // high byte, and the result is interned.
                return new String(chars, 0).intern();
            }
            firstByte += stringTable[index] - 1;
            firstIndex = i;
        }
    }
}
