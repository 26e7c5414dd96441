/*
 * Drives the card through DESFireCommand and DESFireResponse objects. The public operations build
 * parameters and call exchangeData, which chooses the communication types and calls transceive.
 * transceive either delegates to DesFireSamHelper once samInitialized is set, or runs
 * exchangeFrames, which secures the command, pulls the continuation frames and unwraps the
 * response. authenticate sets the session fields and resetSession clears them, and every secured
 * call moves iv on. Commands must therefore reach the card in the same order this object sends
 * them. Subclasses may change communicationTypeOf and mapCommandByte.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * MIFARE DESFire EV1: applications, files, values, records and keys, in the native command set or
 * wrapped in ISO 7816 APDUs (CLA 0x90), with plain, MACed and enciphered communication.
 * <p>
 * Secure messaging follows the authentication: after a native (0x0A) authentication the DES or
 * 2K3DES session uses a 4-byte MAC, CRC16 and the legacy cipher mode; after an ISO (0x1A) or AES
 * (0xAA) authentication every command and response is CMACed with the chained IV, enciphered data
 * carries a CRC32, and MACed data an 8-byte MAC. Keys come from the key store of CustomModules.
 *
 * @see DESFireEV2
 */
public class DESFireEV1 implements IDESFireEV1 {

    /**
     * File communication modes, with the mode bits the card stores.
     */
    public enum CommunicationType {
        Plain((byte) 0x00), MACed((byte) 0x01), Enciphered((byte) 0x03);

        public final byte value;

        CommunicationType(byte value) {
            this.value = value;
        }

        /**
         * @return the mode of the low two bits of a file's communication settings (0x02 is plain)
         */
        public static CommunicationType fromByte(byte b) {
            // Only the low two bits count, so a settings byte of 0x23 reads as Enciphered, and
            // 0x02 falls to the default, Plain.
            switch (b & 0x03) {
                case 0x01:
                    return MACed;
                case 0x03:
                    return Enciphered;
                default:
                    return Plain;
            }
        }
    }

    public enum CommandSet {
        /**
         * Native sends bare command codes and reads a leading status byte. ISO wraps each command
         * in an APDU with CLA 0x90 and reads SW1 SW2 at the end, as exchangeAuthenticationStep and
         * checkResponse show.
         */
        Native, ISO
    }

    public enum AuthType {
        /**
         * Besides choosing the authentication command, after authenticate this decides the MAC
         * length, the CRC width and the padding block size that the other methods apply.
         */
        Native, ISO, AES
    }

    /**
     * Card key types. value holds the crypto bits of the application key settings (KS2 bits 7-6),
     * code the same bits as ORed into the key number when a PICC master key changes type.
     */
    public enum KeyType {
        /**
         * DES and TWOK3DES carry identical bits, so only the enum constant tells them apart.
         * buildChangeKeyCommand tests by identity only for AES, to append the key version.
         */
        DES((byte) 0x00), TWOK3DES((byte) 0x00), THREEK3DES((byte) 0x40), AES((byte) 0x80);

        public final byte value;
        public final byte code;

        KeyType(byte value) {
            this.value = value;
            this.code = value;
        }
    }

    private static final String TAG = "DESFireEV1";

    /**
     * Supplies the APDU handler, logger and crypto. getReader and every exchange go through
     * modules.getTransceive(), which is null until a handler is set.
     */
    CustomModules modules;
    /**
     * Decides the framing and the status parsing of every later command, authentication included.
     */
    CommandSet commandSet = CommandSet.Native;
    AuthType authType = AuthType.Native;
    boolean authenticated = false;
    /**
     * buildChangeKeyCommand and encryptCommandData compare against this to tell whether the key
     * being changed is the session key. That key changes without the XOR step and ends the
     * session.
     */
    int authKeyNumber = 0;
    /** Set after an ISO or AES authentication: plain frames are CMACed too. */
    boolean plainSecured = false;
    /**
     * Null outside a session. During an ISO or AES authentication it briefly holds the long-term
     * key so that computeSessionMac can decipher the randoms, and afterwards it holds the derived
     * session key.
     */
    byte[] sessionKey = null;
    /**
     * Chains across every CBC and CMAC call of a session: cbc stores the last cipher block, while
     * computeIsoMac and computeAesMac store the CMAC. Its length, 16 or 8, also chooses between
     * AES and DES in computeSessionMac.
     */
    byte[] iv = null;
    /** 0 is the PICC level, -1 no application. */
    int selectedAppId = 0;
    /** AES in CBC mode: the CMAC and the AES session cipher. */
    ICryptoGram cmacEngine;
    IDESFireConstants.Type desfireTagType = IDESFireConstants.Type.DESFIRE_EV1;
    /** While byteMapStart &lt; byteMapEnd, mapCommandByte gives the chained command variants. */
    int byteMapStart = 0;
    /**
     * Both bounds stay 0 in this class, and mapCommandByte returns its input unchanged.
     */
    int byteMapEnd = 0;
    /** 0 while the PICC level is selected; else ISO authentication addresses application keys. */
    byte isoWrap = 0x00;
    /**
     * Once this is true, authenticate, changeKey and transceive hand off to DesFireSamHelper and
     * leave the local session fields alone.
     */
    boolean samInitialized = false;

    /**
     * The triple-DES CBC engine used for every DES operation, including single DES (computeDesMac
     * passes an 8-byte key) and the legacy cipher.
     */
    private final ICryptoGram desEngine;
    /**
     * Source of RndA in authenticate.
     */
    private final SecureRandom random = new SecureRandom();

    public DESFireEV1(CustomModules modules) {
        this.modules = modules;
        // Both engines are fetched once, so the crypto the modules hold at construction is used
        // for the object's whole life.
        cmacEngine = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
        desEngine = modules.getCrypto().getTrippleDESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    // ---- card identity ----

    @Override
    public IDESFireConstants.Type getType() {
        return desfireTagType;
    }

    @Override
    public boolean isCardDESFireEV1() {
        // Byte 3 of GetVersion is the hardware major version, and 0x01 marks EV1. A card error, an
        // I/O failure or a reply of three bytes or fewer all answer false instead of throwing.
        try {
            byte[] version = getVersion();
            return version != null && version.length > 3 && version[3] == 0x01;
        } catch (DESFireException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public IReader getReader() {
        // Throws NullPointerException while no APDU handler has been set in the modules.
        return modules.getTransceive().getReader();
    }

    public String getLibraryVersion() {
        return NxpNfcLib.LIB_VERSION;
    }

    public CommandSet getCommandSet() {
        return commandSet;
    }

    /**
     * @return the 28 bytes of GetVersion: hardware, software, then UID, batch and production date
     */
    public byte[] getVersion() throws DESFireException, IOException {
        // Sent as a command code alone. Any 0xAF continuation frames are fetched by the
        // continuation loop in exchangeFrames and gathered into one array.
        return exchangeData((byte) 0x60, null, null, communicationTypeOf((byte) 0x60), communicationTypeOf((byte) 0x60));
    }

    // ---- status checks ----

    static void checkResponse(DESFireResponse response) throws DESFireException {
        checkStatus(response.sw1, response.sw2);
    }

    /**
     * Checks the status byte a native response starts with (0x00, 0x0C or 0xAF pass).
     */
    static void checkNativeResponse(byte[] response) throws DESFireException {
        if (response == null || response.length == 0) {
            throw new DESFireException("No response from the card", 0);
        }
        // A native reply has no SW1, so 0x91 is supplied in order to reuse the ISO status table: a
        // status of 0x00 becomes 91 00 and passes.
        checkStatus((byte) 0x91, response[0]);
    }

    /**
     * Checks the SW1 SW2 an ISO response ends with (0x9000, 0x9100, 0x910C or 0x91AF pass).
     */
    static void checkIsoResponse(byte[] response) throws DESFireException {
        if (response == null || response.length < 2) {
            throw new DESFireException("No status from the card", 0);
        }
        // The last two bytes are the status whatever the data length, so 01 02 91 AF passes as 91
        // AF.
        checkStatus(response[response.length - 2], response[response.length - 1]);
    }

    void checkResponse(byte[] response) throws DESFireException {
        // The choice follows the current commandSet, which must match the way the frame was sent.
        if (commandSet == CommandSet.ISO) {
            checkIsoResponse(response);
        } else {
            checkNativeResponse(response);
        }
    }

    /**
     * Always parses the ISO form, whatever commandSet is.
     */
    void checkStatusBytes(byte[] response) throws DESFireException {
        checkIsoResponse(response);
    }

    private static void checkStatus(byte sw1, byte sw2) throws DESFireException {
        if (sw1 == (byte) 0x90 && sw2 == 0x00) {
            return;
        }
        // 0x0C and 0xAF count as success here, and callers that must continue after 0xAF do so
        // themselves.
        if (sw1 == (byte) 0x91 && (sw2 == 0x00 || sw2 == 0x0C || sw2 == (byte) 0xAF)) {
            return;
        }
        String name;
        // A status outside the 0x91 family is switched on 0x01, which matches no case, so 6A 82
        // gives "DESFire status 6A82: error".
        switch (sw1 == (byte) 0x91 ? sw2 : 0x01) {
            case 0x0E: name = "out of EEPROM"; break;
            case 0x1C: name = "illegal command code"; break;
            case 0x1E: name = "integrity error"; break;
            case 0x40: name = "no such key"; break;
            case 0x7E: name = "length error"; break;
            case (byte) 0x9D: name = "permission denied"; break;
            case (byte) 0x9E: name = "parameter error"; break;
            case (byte) 0xA0: name = "application not found"; break;
            case (byte) 0xAE: name = "authentication error"; break;
            case (byte) 0xBE: name = "boundary error"; break;
            case (byte) 0xCA: name = "command aborted"; break;
            case (byte) 0xCD: name = "PICC disabled"; break;
            case (byte) 0xCE: name = "count error"; break;
            case (byte) 0xDE: name = "duplicate"; break;
            case (byte) 0xEE: name = "EEPROM error"; break;
            case (byte) 0xF0: name = "file not found"; break;
            case (byte) 0xF1: name = "file integrity error"; break;
            default: name = "error"; break;
        }
        // The error code is 0 for every status, so the two status bytes are found only in the
        // message.
        throw new DESFireException(String.format("DESFire status %02X%02X: %s", sw1, sw2, name), 0);
    }

    // ---- byte helpers ----

    static int bytesToInt(byte[] bytes) {
        return CustomModules.getUtility().bytesToInt(bytes);
    }

    /**
     * @return the low length bytes of the value, least significant first
     */
    static byte[] toBytes(int value, int length) {
        // Example: toBytes(0x123456, 3) gives 56 34 12.
        return CustomModules.getUtility().intToBytes(value, length);
    }

    static byte[] toLittleEndian(int value, int length) {
        return toBytes(value, length);
    }

    byte[] fillRandom(byte[] buffer) {
        // Fills the array in place and returns that same array.
        random.nextBytes(buffer);
        return buffer;
    }

    /**
     * @return the key of the key-store entry, diversified when divType and divInput are given
     */
    byte[] deriveKeyMaterial(int keyStoreNumber, byte keyVersion, byte divType, byte[] divInput)
            throws GeneralSecurityException, SmartCardException {
        IKeyStore keyStore = CustomModules.getKeyStore();
        // A zero divType or a null divInput skips diversification, and the other value is then
        // ignored.
        if (divType == 0 || divInput == null) {
            return keyStore.getKey(keyStoreNumber, keyVersion);
        }
        return keyStore.getDiversifiedKey(keyStoreNumber, keyVersion, divType, divInput);
    }

    // ---- authentication ----

    /**
     * Authenticates with a card key of the selected application (or the PICC master key).
     *
     * @param cardKeyNumber      the key number on the card
     * @param authType           Native (0x0A, DES/2K3DES), ISO (0x1A, 2K3DES/3K3DES) or AES (0xAA)
     * @param keyStoreKeyNumber  the key-store entry holding the key
     * @param keyStoreKeyVersion the version of that entry
     * @param divType            the key store's diversification type (0: none)
     * @param divInput           the diversification input (null: none)
     */
    public void authenticate(int cardKeyNumber, AuthType authType, int keyStoreKeyNumber, byte keyStoreKeyVersion,
                             byte divType, byte[] divInput)
            throws IOException, GeneralSecurityException, SmartCardException {
        if (samInitialized) {
            // the key-store entry and version name the SAM's key entry; divType is the SAM's auth mode
            DesFireSamHelper.authenticate(authType, keyStoreKeyNumber, keyStoreKeyVersion, cardKeyNumber, divType, divInput);
            // Returns without touching sessionKey, iv or authenticated, so the local session
            // fields keep their earlier values.
            return;
        }
        // The stored key type must fit the authentication: AES goes only with an AES-128 entry,
        // and Native never goes with 3K3DES. For example, an AES entry with AuthType.ISO fails
        // here before any frame is sent.
        IKeyConstants.KeyType storedType = CustomModules.getKeyStore().getKeyEntry(keyStoreKeyNumber).getKeyType();
        boolean aes = authType == AuthType.AES;
        if (aes != (storedType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128)
                || (authType == AuthType.Native && storedType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES)) {
            throw new DESFireException("The key type does not fit the authentication " + authType, 2);
        }
        byte[] key = deriveKeyMaterial(keyStoreKeyNumber, keyStoreKeyVersion, divType, divInput);
        // The old session is cleared before the first frame, so a failure anywhere below leaves
        // authenticated false.
        resetSession();
        byte command = authType == AuthType.Native ? (byte) 0x0A : authType == AuthType.ISO ? (byte) 0x1A : (byte) 0xAA;
        // The random length is 16 for AES or for a 24-byte 3K3DES key, and 8 otherwise. For
        // example, a 16-byte 2K3DES key under ISO uses 8-byte randoms.
        int randomLength = aes || key.length == 24 ? 16 : 8;

        // The card answers with RndB enciphered under the key, and its length is checked before
        // any deciphering.
        byte[] encRndB = exchangeAuthenticationStep(command, new byte[] { (byte) cardKeyNumber });
        if (encRndB.length != randomLength) {
            throw new DESFireException("Unexpected authentication answer length " + encRndB.length, 1);
        }
        byte[] rndA = fillRandom(new byte[randomLength]);
        byte[] rndB;
        byte[] rndARotated;
        if (authType == AuthType.Native) {
            // Native mode deciphers RndB. It then builds the token with the send direction of the
            // legacy cipher, over RndA followed by RndB rotated left by one byte.
            rndB = legacyCipher(key, encRndB, false);
            byte[] token = legacyCipher(key, CustomModules.getUtility().concat(rndA,
                    CustomModules.getUtility().rotateOneByteLeft(rndB)), true);
            // The card's second answer is RndA rotated left, deciphered the same way.
            rndARotated = legacyCipher(key, exchangeAuthenticationStep((byte) 0xAF, token), false);
        } else {
            // the IV chains through the three cryptograms
            sessionKey = key;
            // The IV starts at zero, with 16 bytes for AES and 8 for 3DES, and its length later
            // tells computeSessionMac which engine to use.
            iv = new byte[aes ? 16 : 8];
            // Mode 2 deciphers under the long-term key and leaves the last cipher block in iv,
            // where the encryption of the token continues from it.
            rndB = computeSessionMac(encRndB, 2);
            byte[] token = computeSessionMac(CustomModules.getUtility().concat(rndA,
                    CustomModules.getUtility().rotateOneByteLeft(rndB)), 1);
            rndARotated = computeSessionMac(exchangeAuthenticationStep((byte) 0xAF, token), 2);
        }
        // RndA rotated left by one byte must equal the card's answer, so RndA 01 02 ... 08 must
        // come back as 02 ... 08 01.
        if (!Arrays.equals(CustomModules.getUtility().rotateOneByteLeft(rndA), rndARotated)) {
            resetSession();
            throw new DESFireException("The card's answer does not prove the key", 1);
        }
        // The session key and a fresh zero IV replace the temporary values. plainSecured turns on
        // only for ISO and AES, so from then on even plain commands are CMACed.
        sessionKey = sessionKeyOf(rndA, rndB, key, aes);
        iv = new byte[aes ? 16 : 8];
        this.authType = authType;
        authKeyNumber = cardKeyNumber;
        authenticated = true;
        plainSecured = authType != AuthType.Native;
        modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "authenticated with key " + cardKeyNumber);
        // Only a successful authentication reaches this line, so failures are never counted.
        LicenseManager.incrementCounter();
    }

    /**
     * The session key of the randoms: RndA 0-3, RndB 0-3, then for 2K3DES RndA 4-7, RndB 4-7, for
     * 3K3DES RndA 6-9, RndB 6-9, RndA 12-15, RndB 12-15, for AES RndA 12-15, RndB 12-15. A single
     * DES key (8 bytes or two equal halves) gives an 8-byte session key.
     */
    static byte[] sessionKeyOf(byte[] rndA, byte[] rndB, byte[] key, boolean aes) {
        int[] offsets;
        // AES is tested first because a 16-byte AES key would otherwise fall into the 2K3DES
        // branches.
        if (aes) {
            offsets = new int[] { 0, 12 };
        } else if (key.length == 24) {
            offsets = new int[] { 0, 6, 12 };
        } else if (key.length == 8 || Arrays.equals(Arrays.copyOf(key, 8), Arrays.copyOfRange(key, 8, 16))) {
            offsets = new int[] { 0 };
        } else {
            offsets = new int[] { 0, 4 };
        }
        byte[] result = new byte[offsets.length * 8];
        // Each offset copies four RndA bytes and then four RndB bytes into an 8-byte slot. For
        // 2K3DES, offsets 0 and 4 give A0-A3 B0-B3 A4-A7 B4-B7, which is 16 bytes.
        for (int i = 0; i < offsets.length; i++) {
            System.arraycopy(rndA, offsets[i], result, i * 8, 4);
            System.arraycopy(rndB, offsets[i], result, i * 8 + 4, 4);
        }
        return result;
    }

    private byte[] exchangeAuthenticationStep(byte command, byte[] data) throws IOException, DESFireException {
        byte[] frame;
        if (commandSet == CommandSet.ISO) {
            // The ISO form is 90 cmd 00 00 Lc data 00, so key 0 with 0xAA gives 90 AA 00 00 01 00
            // 00.
            frame = CustomModules.getUtility().append(new byte[][] {
                    { (byte) 0x90, command, 0x00, 0x00, (byte) data.length }, data, { 0x00 } });
        } else {
            frame = CustomModules.getUtility().append(command, data);
        }
        byte[] response = exchange(frame);
        // 0xAF from the card passes this check, which is what lets the two-step handshake go on.
        checkResponse(response);
        // Native replies lose their leading status byte and ISO replies their two trailing ones,
        // leaving only the card's cryptogram.
        return commandSet == CommandSet.ISO ? Arrays.copyOf(response, response.length - 2)
                : Arrays.copyOfRange(response, 1, response.length);
    }

    /** Ends the session on this side: the card ends it on select, on a failed command and on key change. */
    void resetSession() {
        authenticated = false;
        plainSecured = false;
        // authType returns to Native, so the padding helpers fall back to 8-byte blocks.
        authType = AuthType.Native;
        authKeyNumber = 0;
        sessionKey = null;
        iv = null;
    }

    // ---- session cryptography ----

    /**
     * CBC with the session key and the iv field, which then holds the last cipher block: AES when
     * the iv is 16 bytes, else (3)DES.
     *
     * @param mode 1 encrypts, 2 decrypts
     */
    byte[] computeSessionMac(byte[] data, int mode) throws GeneralSecurityException {
        // iv must be set before this is called, because its length chooses the engine: 16 bytes
        // selects AES and 8 bytes the DES engine.
        return cbc(iv.length == 16 ? cmacEngine : desEngine, sessionKey, data, mode);
    }

    /** 2K3DES (or 3K3DES) CBC with the session key and the iv field. */
    byte[] computeFrameMacDes(byte[] data, int mode) throws GeneralSecurityException {
        return cbc(desEngine, sessionKey, data, mode);
    }

    /** Single DES CBC with the first 8 bytes of the session key and the iv field. */
    byte[] computeDesMac(byte[] data, int mode) throws GeneralSecurityException {
        // Gets single DES out of the 3DES engine by passing only the first 8 key bytes.
        return cbc(desEngine, Arrays.copyOf(sessionKey, 8), data, mode);
    }

    private byte[] cbc(ICryptoGram engine, byte[] key, byte[] data, int mode) throws GeneralSecurityException {
        // Mode 1 encrypts and any other value decrypts.
        byte[] result = mode == 1 ? engine.encrypt(key, iv, data) : engine.decrypt(key, iv, data);
        byte[] cipherText = mode == 1 ? result : data;
        // The next IV is the last ciphertext block in both directions: the output when encrypting
        // and the input when decrypting. For example, deciphering 32 bytes with an 8-byte iv keeps
        // bytes 24-31 of the input.
        iv = Arrays.copyOfRange(cipherText, cipherText.length - iv.length, cipherText.length);
        return result;
    }

    /**
     * The legacy (native DES/2K3DES) cipher, with a zero IV for each message: the reader always
     * deciphers, chaining each plain block into the next when it sends, as plain CBC when it
     * receives.
     */
    private byte[] legacyCipher(byte[] key, byte[] data, boolean send) throws GeneralSecurityException {
        if (!send) {
            return desEngine.decrypt(key, new byte[8], data);
        }
        byte[] result = new byte[data.length];
        byte[] previous = new byte[8];
        // Callers pass the output of padData, so data is a whole number of 8-byte blocks.
        for (int i = 0; i < data.length; i += 8) {
            byte[] block = CustomModules.getUtility().xor(Arrays.copyOfRange(data, i, i + 8), previous);
            // Each block goes through decrypt alone with a zero IV, so the chaining comes only
            // from the XOR with the previous output.
            previous = desEngine.decrypt(key, new byte[8], block);
            System.arraycopy(previous, 0, result, i, 8);
        }
        return result;
    }

    /**
     * Turns crypto failures into a DESFireException with code 1, and iv moves on as in any CBC
     * call.
     */
    byte[] encryptPayload(byte[] data) throws DESFireException {
        try {
            return computeSessionMac(data, 1);
        } catch (GeneralSecurityException e) {
            throw new DESFireException(e, "Encryption failed", 1);
        }
    }

    byte[] decryptPayload(byte[] data) throws DESFireException {
        try {
            return computeSessionMac(data, 2);
        } catch (GeneralSecurityException e) {
            throw new DESFireException(e, "Decryption failed", 1);
        }
    }

    /**
     * ISO/IEC 9797-1 method 2: 0x80, then zeros to the session's block size (padLength bytes
     * more are counted in).
     */
    byte[] padFrameData(byte[] data, int padLength) {
        int block = authType == AuthType.AES ? 16 : 8;
        int length = data.length + padLength + 1;
        // Example: 5 bytes in an AES session with padLength 0 gives a length of 6, rounded up to
        // 16. Byte 5 is 0x80 and bytes 6-15 are zero. Data already on a block boundary still gains
        // a whole block, because the 0x80 needs room.
        byte[] padded = Arrays.copyOf(data, (length + block - 1) / block * block);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    /**
     * Zero padding to the session's block size, padLength bytes more counted in.
     */
    byte[] padData(byte[] data, int padLength) {
        if (data == null || data.length == 0) {
            // Null or empty data comes back as it is, without padding.
            return data;
        }
        int block = authType == AuthType.AES ? 16 : 8;
        // Example: 21 bytes with padLength 0 and an 8-byte block gives fill = (8 - 21 % 8) % 8 =
        // 3, so 24 bytes. The outer % keeps the fill at zero for an exact multiple.
        int fill = (block - (data.length + padLength) % block) % block;
        return Arrays.copyOf(data, data.length + padLength + fill);
    }

    /** The legacy MAC: first 4 bytes of the last block of the CBC encryption (zero IV, zero padding). */
    byte[] computeNativeMac(byte[] data) throws GeneralSecurityException {
        // Empty data is MACed as one zero block. A fresh zero IV is used and the iv field is left
        // alone. The MAC is the first four bytes of the last cipher block, for example bytes 16-19
        // of a 24-byte result.
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] encrypted = desEngine.encrypt(sessionKey, new byte[8], padded.length == 0 ? new byte[8] : padded);
        return Arrays.copyOfRange(encrypted, encrypted.length - 8, encrypted.length - 4);
    }

    /** The 3DES CMAC of an ISO session, chained through the iv field; the MAC is all 8 bytes. */
    byte[] computeIsoMac(byte[] data) throws GeneralSecurityException {
        // The whole CMAC becomes the next IV, so each command and response MAC depends on all
        // earlier ones, and leaving out a call puts this object out of step with the card.
        iv = desEngine.getCMAC(sessionKey, data, iv);
        return iv;
    }

    private byte[] computeAesMac(byte[] data) throws GeneralSecurityException {
        // The same chaining with the 16-byte AES CMAC. Callers cut the MAC they send or check to 8
        // bytes, while iv keeps all 16.
        iv = cmacEngine.getCMAC(sessionKey, data, iv);
        return iv;
    }

    /** The command code and parameters as the card MACs them (the ISO wrapping left out). */
    private static byte[] commandBytes(DESFireCommand command) {
        if (command.commandSet == CommandSet.Native) {
            return command.header;
        }
        // The ISO header starts with the five bytes CLA INS P1 P2 Lc, so the code byte comes from
        // getHeaderByte and the parameters are the header bytes after the first five. Math.min
        // guards a header shorter than five bytes.
        return CustomModules.getUtility().append(command.getHeaderByte(),
                Arrays.copyOfRange(command.header, Math.min(5, command.header.length), command.header.length));
    }

    /**
     * @return the MAC the command carries: over its data in a native session, else over the command
     *         code, parameters and data (which also moves the IV on)
     */
    byte[] computeFrameMac(DESFireCommand command) throws GeneralSecurityException {
        switch (authType) {
            case Native:
                // In a native session a command without data gets no MAC (null), and the header is
                // never covered.
                return command.data == null ? null : computeNativeMac(command.data);
            case ISO:
                // ISO and AES sessions MAC the code, parameters and data together.
                return computeIsoMac(CustomModules.getUtility().append(commandBytes(command), command.data));
            default:
                return Arrays.copyOf(computeAesMac(CustomModules.getUtility().append(commandBytes(command),
                        command.data)), 8);
        }
    }

    /**
     * Checks the MAC that ends the response data (over the data, then the status in an ISO or AES
     * session) and strips it.
     */
    boolean verifyFrameMac(DESFireResponse response) throws GeneralSecurityException {
        if (response == null || response.data == null) {
            // Missing or short data answers false instead of throwing, and exchangeFrames turns
            // false into an "Invalid MAC" exception.
            return false;
        }
        int macLength = authType == AuthType.Native ? 4 : 8;
        if (response.data.length < macLength) {
            return false;
        }
        // Example: 12 data bytes in an AES session split into 4 payload bytes and an 8-byte MAC.
        byte[] payload = Arrays.copyOf(response.data, response.data.length - macLength);
        byte[] mac = Arrays.copyOfRange(response.data, payload.length, response.data.length);
        byte[] expected;
        switch (authType) {
            case Native:
                expected = computeNativeMac(payload);
                break;
            case ISO:
                // In ISO and AES sessions the status byte sw2 is appended after the payload before
                // the CMAC is computed.
                expected = computeIsoMac(CustomModules.getUtility().append(payload, response.sw2));
                break;
            default:
                expected = Arrays.copyOf(computeAesMac(CustomModules.getUtility().append(payload, response.sw2)), 8);
                break;
        }
        if (!Arrays.equals(expected, mac)) {
            return false;
        }
        // On success response.data loses its MAC. On failure the data is left as it was, but iv
        // has still moved on.
        response.data = payload;
        return true;
    }

    /**
     * Enciphers the command data with its CRC (CRC16 of the data in a native session, else CRC32 of
     * command code, parameters and data). A frame a subclass has already secured (it carries its
     * MAC) is left as it is.
     */
    void encryptFrame(DESFireCommand command) throws DESFireException {
        if (command.commandSet == CommandSet.ISO && command.header[0] != (byte) 0x90) {
            return;
        }
        // Null or empty data, or data that already carries an extraData MAC, also leaves the frame
        // alone.
        if (command.data == null || command.data.length == 0 || command.extraData != null) {
            return;
        }
        try {
            if (authType == AuthType.Native) {
                // Native: CRC16 of the data, appended in 2 bytes least significant first, then
                // zero padding to 8 and the send direction of the legacy cipher. For example, 5
                // data bytes plus the CRC make 7, padded to 8.
                byte[] plain = CustomModules.getUtility().append(command.data, toBytes(Utilities.crc16(command.data), 2));
                command.data = legacyCipher(sessionKey, padData(plain, 0), true);
            } else {
                // ISO and AES: CRC32 over the code, parameters and data. The data plus 4 CRC bytes
                // are zero-padded and CBC-enciphered, which moves iv on. For example, 10 + 4 = 14
                // bytes pad to 16.
                int crc = CustomModules.getUtility().crc32(CustomModules.getUtility().append(commandBytes(command), command.data));
                command.data = encryptPayload(padData(CustomModules.getUtility().append(command.data, toBytes(crc, 4)), 0));
            }
        } catch (GeneralSecurityException e) {
            throw new DESFireException(e, "Encryption failed", 1);
        }
    }

    /**
     * Deciphers response data and strips its CRC (over the data, then the status in an ISO or AES
     * session) and zero padding. response.pos, when set, is the length of the plain data.
     */
    private byte[] decryptFrame(DESFireResponse response) throws GeneralSecurityException, DESFireException {
        boolean legacy = authType == AuthType.Native;
        // Native replies are deciphered with a zero IV for each message, while ISO and AES replies
        // continue from the chained iv.
        byte[] plain = legacy ? legacyCipher(sessionKey, response.data, false) : decryptPayload(response.data);
        int crcLength = legacy ? 2 : 4;
        // The CRC position is unknown because of the zero padding, so data lengths are tried from
        // the longest down. For example, with 16 plain AES bytes, length 12 is tried first, with
        // the CRC at bytes 12-15.
        for (int length = plain.length - crcLength; length >= 0; length--) {
            // what follows the CRC is zero padding
            if (length + crcLength < plain.length && plain[length + crcLength] != 0) {
                break;
            }
            // With a known plain length (pos, taken from exchangeData's plainLength) only that
            // length is accepted. getValue, for example, passes 4.
            if (response.pos >= 0 && length != response.pos) {
                continue;
            }
            byte[] data = Arrays.copyOf(plain, length);
            byte[] crc = Arrays.copyOfRange(plain, length, length + crcLength);
            // The CRC32 test covers the data, the status byte sw2 and the CRC, while the native
            // CRC16 test covers the data and its CRC.
            boolean valid = legacy ? Utilities.checkCRC16(CustomModules.getUtility().append(data, crc))
                    : CustomModules.getUtility().checkCRC32(CustomModules.getUtility().append(
                            new byte[][] { data, { response.sw2 }, crc }));
            if (valid) {
                return data;
            }
        }
        // A wrong session key or an iv out of step also ends here, because no length then yields a
        // valid CRC.
        throw new DESFireException("Invalid CRC in the card's response", 1);
    }

    // ---- frame exchange ----

    private byte[] exchange(byte[] frame) throws IOException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "-> " + CustomModules.getUtility().byteToHexString(frame));
        // Every frame and reply is logged in hex at DEBUG level through the modules' logger.
        byte[] answer = modules.getTransceive().apduExchange(frame);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, "<- " + CustomModules.getUtility().byteToHexString(answer));
        return answer;
    }

    /** Sends a command and collects its response, through the SAM once one is bound to the card. */
    void transceive(DESFireCommand command, DESFireResponse response) throws IOException, DESFireException {
        if (samInitialized) {
            DesFireSamHelper.transceive(command, response);
            return;
        }
        exchangeFrames(command, response);
    }

    /**
     * Secures the command by its communication type, sends its frames, pulls the further response
     * frames (0xAF), then deciphers or checks the MAC of the response by its communication type.
     * A first answer of 0xAF with no data ends the exchange (the command goes on in a second part).
     */
    void exchangeFrames(DESFireCommand command, DESFireResponse response) throws IOException, DESFireException {
        // Secure messaging applies only while authenticated with a session key. Otherwise frames
        // go out as built and replies are not unwrapped.
        boolean secured = authenticated && sessionKey != null;
        try {
            if (secured) {
                switch (command.communicationType) {
                    case Enciphered:
                        if (command.data != null && command.data.length > 0) {
                            encryptFrame(command);
                        } else if (plainSecured) {
                            // Enciphered commands without data, and plain commands in ISO or AES
                            // sessions, still get a CMAC that is never attached. The call only
                            // moves iv on, which keeps it in step with the card.
                            computeFrameMac(command);
                        }
                        break;
                    case MACed:
                        if (!command.finished) {
                            // The MAC is attached as extraData unless command.finished is set, and
                            // encryptFrame skips frames that carry extraData.
                            command.extraData = computeFrameMac(command);
                        }
                        break;
                    default:
                        if (plainSecured) {
                            computeFrameMac(command);
                        }
                        break;
                }
            }
            // Command chunks are sent while the command has more. Sending stops early once
            // response.complete is false after a frame.
            while (command.pending) {
                response.addFrame(exchange(command.nextChunk()));
                if (!response.complete) {
                    break;
                }
            }
            if (response.complete && (response.data == null || response.data.length == 0)) {
                return;
            }
            // While response.complete stays true, further frames are requested with
            // nextFrameRequest.
            while (response.complete) {
                response.addFrame(exchange(response.nextFrameRequest()));
            }
            // Unsecured exchanges and empty replies are returned as received.
            if (!secured || response.data == null || response.data.length == 0) {
                return;
            }
            switch (response.communicationType) {
                case Enciphered:
                    // The response's own type decides the unwrapping, whatever the command's type.
                    // ReadData, for example, sends plain and may receive enciphered.
                    response.data = decryptFrame(response);
                    break;
                case MACed:
                    if (!verifyFrameMac(response)) {
                        throw new DESFireException("Invalid MAC in the card's response", 1);
                    }
                    break;
                default:
                    if (plainSecured && !verifyFrameMac(response)) {
                        throw new DESFireException("Invalid MAC in the card's response", 1);
                    }
                    break;
            }
        } catch (GeneralSecurityException e) {
            throw new DESFireException(e, "Secure messaging failed", 1);
        }
    }

    void finishExchange(DESFireResponse response) throws DESFireException {
        response.transceive();
    }

    /**
     * Sends ChangeKey (0xC4) with its prepared data and returns the checked response.
     */
    DESFireResponse transceiveChained(byte[] data) throws DESFireException, IOException {
        // Bypasses exchangeFrames: the payload is already enciphered by encryptCommandData, so
        // nothing more is secured or unwrapped here.
        return sendRaw((byte) 0xC4, data);
    }

    private DESFireResponse sendRaw(byte code, byte[] data) throws DESFireException, IOException {
        // Command and response are plain whatever the session, so the caller must secure the
        // payload and check any MAC itself, as buildChangeKeyCommand does.
        DESFireCommand command = new DESFireCommand(code, data, CommunicationType.Plain, commandSet);
        DESFireResponse response = new DESFireResponse(CommunicationType.Plain, commandSet);
        while (command.pending) {
            response.addFrame(exchange(command.nextChunk()));
        }
        while (response.complete) {
            response.addFrame(exchange(response.nextFrameRequest()));
        }
        response.transceive();
        return response;
    }

    /**
     * Sends one command and returns its checked response data.
     *
     * @param parameters bytes sent as they are (null: none)
     * @param data       bytes enciphered in enciphered communication (null: none)
     */
    private byte[] exchangeData(byte code, byte[] parameters, byte[] data, CommunicationType commandType,
                                CommunicationType responseType) throws IOException, DESFireException {
        // -1 leaves the plain length unknown, so decryptFrame searches for the CRC.
        return exchangeData(code, parameters, data, commandType, responseType, -1);
    }

    private byte[] exchangeData(byte code, byte[] parameters, byte[] data, CommunicationType commandType,
                                CommunicationType responseType, int plainLength) throws IOException, DESFireException {
        DESFireCommand command;
        // The data argument is the part that encryptFrame may encipher or that the MAC covers,
        // while parameters alone always go in the clear. With data but no parameters, null
        // parameters are passed on.
        if (data != null) {
            command = new DESFireCommand(code, parameters, data, commandType, commandSet);
        } else if (parameters != null) {
            command = new DESFireCommand(code, parameters, commandType, commandSet);
        } else {
            command = new DESFireCommand(code, commandType, commandSet);
        }
        DESFireResponse response = new DESFireResponse(responseType, commandSet);
        // The expected plain length matters only for enciphered replies.
        if (responseType == CommunicationType.Enciphered) {
            response.pos = plainLength;
        }
        transceive(command, response);
        response.transceive();
        return response.data;
    }

    /** Sends a command code alone in the communication its command calls for. */
    void sendSecureCommand(int command) throws DESFireException, IOException {
        CommunicationType type = communicationTypeOf((byte) command);
        exchangeData((byte) command, null, null, type, type);
    }

    /** Sends a command code alone in plain communication. */
    void sendCommandCode(int command) throws DESFireException, IOException {
        exchangeData((byte) command, null, null, CommunicationType.Plain, CommunicationType.Plain);
    }

    /** Sends a command code alone, after which the card holds no session. */
    void sendCommandAndReset(int command) throws DESFireException, IOException {
        sendCommandCode(command);
        // resetSession runs only after the command succeeded, so an exception leaves the session
        // fields set.
        resetSession();
    }

    /** EV1 sends its management commands in plain communication. */
    CommunicationType communicationTypeOf(byte commandCode) {
        return CommunicationType.Plain;
    }

    byte mapCommandByte(byte commandByte) {
        // Returns the code unchanged. readData, writeData, readRecords and writeRecord route their
        // command codes through this method.
        return commandByte;
    }

    // ---- PICC and applications ----

    public void format() throws IOException, DESFireException {
        sendSecureCommand(0xFC);
        // After the format, selectedAppId returns to the PICC level, and the session fields are
        // left as they were.
        selectedAppId = 0;
    }

    public void selectApplication(int appId) throws IOException, DESFireException {
        // The session is cleared before sending, so even a failing select leaves this object
        // unauthenticated.
        resetSession();
        // The AID goes as three bytes, least significant first, so 0x123456 is sent as 56 34 12.
        exchangeData((byte) 0x5A, toBytes(appId, 3), null, CommunicationType.Plain, CommunicationType.Plain);
        // selectedAppId and isoWrap change only after the card has accepted the select.
        selectedAppId = appId;
        isoWrap = (byte) (appId == 0 ? 0x00 : 0x01);
    }

    public void deSelectApp() {
        // Nothing is sent to the card, and the session fields keep their values.
        selectedAppId = -1;
    }

    /**
     * @param extra what follows the key settings (ISO file identifier and DF name, key set data)
     */
    void createApplicationInternal(byte[] appId, byte keySettings1, byte keySettings2, byte[] extra)
            throws IOException, DESFireException {
        // The parameters are the AID, KS1, KS2 and then extra, in that order.
        byte[] parameters = CustomModules.getUtility().append(new byte[][] { appId, { keySettings1, keySettings2 }, extra });
        CommunicationType type = communicationTypeOf((byte) 0xCA);
        exchangeData((byte) 0xCA, parameters, null, type, type);
    }

    /**
     * @return KS2: the key type bits, 0x20 when the application takes ISO file identifiers, and the
     *         number of keys
     */
    public byte formatApplicationKeySettingTwo(byte keyType, byte numberOfKeys, boolean isoFileIdentifiers) {
        // Example: AES (0x80) with 3 keys and ISO identifiers gives 0x80 | 0x20 | 0x03 = 0xA3.
        // Only the low four bits of the key count are kept, so 16 keys become 0.
        return (byte) ((keyType & 0xC0) | (isoFileIdentifiers ? 0x20 : 0x00) | (numberOfKeys & 0x0F));
    }

    public byte[] getKeySettings() throws IOException, DESFireException {
        CommunicationType type = communicationTypeOf((byte) 0x45);
        return exchangeData((byte) 0x45, null, null, type, type);
    }

    public byte[] getKeyVersion(int keyNumber) throws IOException, DESFireException {
        CommunicationType type = communicationTypeOf((byte) 0x64);
        return exchangeData((byte) 0x64, new byte[] { (byte) keyNumber }, null, type, type);
    }

    // ---- keys ----

    /**
     * Changes a card key to a key of the key store.
     *
     * @param cardKeyNumber      the key number on the card
     * @param newKeyStoreNumber  the key-store entry of the new key
     * @param newKeyVersion      its version (also the version an AES key gets on the card)
     * @param oldKeyStoreNumber  the key-store entry of the current key (used when another key than
     *                           the authenticated one changes)
     * @param oldKeyVersion      its version
     * @param newKeyType         the new key's type (at PICC level its bits go into the key number)
     * @param newKeyDivType      diversification of the new key (0: none)
     * @param oldKeyDivType      diversification of the current key (0: none)
     * @param divInput           the diversification input (null: none)
     */
    public void changeKey(int cardKeyNumber, int newKeyStoreNumber, byte newKeyVersion, int oldKeyStoreNumber,
                          byte oldKeyVersion, KeyType newKeyType, byte newKeyDivType, byte oldKeyDivType,
                          byte[] divInput) throws IOException, GeneralSecurityException, SmartCardException {
        if (samInitialized) {
            DesFireSamHelper.changeKey(cardKeyNumber, newKeyStoreNumber, newKeyVersion, oldKeyStoreNumber, oldKeyVersion,
                    newKeyType, newKeyDivType, oldKeyDivType, divInput);
            return;
        }
        // Always key set 0, so buildChangeKeyCommand sends ChangeKey (0xC4), and its response then
        // runs through transceive.
        buildChangeKeyCommand(0, cardKeyNumber, newKeyStoreNumber, newKeyVersion, oldKeyStoreNumber, oldKeyVersion,
                newKeyType, newKeyDivType, oldKeyDivType, divInput).transceive();
    }

    /**
     * Sends ChangeKey (0xC4), or ChangeKeyEV2 (0xC6) for a key set other than 0, and returns the
     * response. Changing the authenticated key ends the session.
     */
    DESFireResponse buildChangeKeyCommand(int keySetNumber, int cardKeyNumber, int newKeyStoreNumber,
                                          byte newKeyVersion, int oldKeyStoreNumber, byte oldKeyVersion,
                                          KeyType newKeyType, byte newKeyDivType, byte oldKeyDivType,
                                          byte[] divInput)
            throws IOException, GeneralSecurityException, SmartCardException {
        if (!authenticated) {
            // The method fails before sending anything when there is no session, because the new
            // key must be enciphered under the session key.
            throw new DESFireException("ChangeKey needs an authenticated session", 2);
        }
        // Both keys come from the key store, each with its own diversification type but the same
        // input, and 8-byte DES keys are doubled to 16.
        byte[] newKey = cardKeyBytes(deriveKeyMaterial(newKeyStoreNumber, newKeyVersion, newKeyDivType, divInput));
        byte[] oldKey = cardKeyBytes(deriveKeyMaterial(oldKeyStoreNumber, oldKeyVersion, oldKeyDivType, divInput));
        // At PICC level the key type bits go into the key number, so changing key 0 to AES sends
        // 0x80.
        byte keyNumber = (byte) (selectedAppId == 0 ? (cardKeyNumber | newKeyType.code) : cardKeyNumber);
        // Key set 0 sends only the key number, while other key sets put the set number first.
        byte[] header = keySetNumber == 0 ? new byte[] { keyNumber } : new byte[] { (byte) keySetNumber, keyNumber };
        // Changing the key that authenticated the session, in key set 0, ends the session after
        // the exchange.
        boolean sameKey = keySetNumber == 0 && (byte) cardKeyNumber == (byte) authKeyNumber;
        byte[] payload = encryptCommandData((byte) cardKeyNumber, header, newKey, newKeyVersion, oldKey,
                newKeyType == KeyType.AES);
        DESFireResponse response = keySetNumber == 0 ? transceiveChained(payload) : sendRaw((byte) 0xC6, payload);
        // When the authenticated key changed, the session is cleared. Otherwise, in ISO and AES
        // sessions, a reply of 8 or more bytes must carry a valid CMAC.
        if (sameKey) {
            resetSession();
        } else if (plainSecured && response.data != null && response.data.length >= 8 && !verifyFrameMac(response)) {
            throw new DESFireException("Invalid MAC in the card's response", 1);
        }
        return response;
    }

    /** DES keys go to the card as 16 bytes. */
    private static byte[] cardKeyBytes(byte[] key) {
        return key.length == 8 ? CustomModules.getUtility().concat(key, key) : key;
    }

    /**
     * @param keyNumber  the card key number (the authenticated one changes without the old key)
     * @param header     the parameters before the cryptogram
     * @param data       the new key
     * @param keyVersion the version appended to an AES key
     * @param oldKey     the current key, XORed into the new one when another key changes
     * @return the parameters, then the cryptogram
     */
    byte[] encryptCommandData(byte keyNumber, byte[] header, byte[] data, byte keyVersion, byte[] oldKey,
                              boolean withVersion) throws DESFireException {
        boolean sameKey = keyNumber == (byte) authKeyNumber;
        byte[] keyData = data;
        if (!sameKey) {
            keyData = new byte[data.length];
            // For another key, the new key is XORed with the old one, and the old key is cycled if
            // it is shorter. For example, a 24-byte 3K3DES key against a 16-byte old key reuses
            // old bytes 0-7 at positions 16-23.
            for (int i = 0; i < data.length; i++) {
                keyData[i] = (byte) (data[i] ^ oldKey[i % oldKey.length]);
            }
        }
        try {
            byte[] plain;
            if (authType == AuthType.Native) {
                // Native: the XORed key and its CRC16, then for another key a second CRC16 over
                // the plain new key, followed by zero padding and the send direction of the legacy
                // cipher. For example, 16 + 2 + 2 = 20 bytes pad to 24.
                plain = CustomModules.getUtility().append(keyData, toBytes(Utilities.crc16(keyData), 2));
                if (!sameKey) {
                    plain = CustomModules.getUtility().append(plain, toBytes(Utilities.crc16(data), 2));
                }
                return CustomModules.getUtility().append(header, legacyCipher(sessionKey, padData(plain, 0), true));
            }
            if (withVersion) {
                // For an AES key, the key version follows the key bytes and is covered by the CRC.
                keyData = CustomModules.getUtility().append(keyData, keyVersion);
            }
            // The code is taken from the header length: two bytes (set and key number) means 0xC6,
            // and one byte means 0xC4.
            byte code = header.length == 2 ? (byte) 0xC6 : (byte) 0xC4;
            // The CRC32 covers the code, header and key data, and for another key a CRC32 of the
            // plain new key follows. For example, AES to another key gives 16 + 1 + 4 + 4 = 25
            // bytes, padded to 32.
            int crc = CustomModules.getUtility().crc32(CustomModules.getUtility().append(code, header, keyData));
            plain = CustomModules.getUtility().append(keyData, toBytes(crc, 4));
            if (!sameKey) {
                plain = CustomModules.getUtility().append(plain, toBytes(CustomModules.getUtility().crc32(data), 4));
            }
            // The header stays in the clear in front of the cryptogram.
            return CustomModules.getUtility().append(header, encryptPayload(padData(plain, 0)));
        } catch (GeneralSecurityException e) {
            throw new DESFireException(e, "Encryption failed", 1);
        }
    }

    // ---- files ----

    public void createFile(int fileNumber, DESFireFile.FileSettings settings) throws IOException, DESFireException {
        applyFileSettings(new byte[] { (byte) fileNumber }, settings);
    }

    /**
     * @param isoFileId the file's 2-byte ISO identifier
     */
    public void createFile(int fileNumber, byte[] isoFileId, DESFireFile.FileSettings settings)
            throws IOException, DESFireException {
        // The file number comes first, then the 2-byte ISO file id, and then the settings body.
        applyFileSettings(CustomModules.getUtility().append((byte) fileNumber, isoFileId), settings);
    }

    /**
     * Creates the file its settings describe (CreateStdDataFile, CreateBackupDataFile,
     * CreateValueFile, CreateLinearRecordFile or CreateCyclicRecordFile).
     */
    void applyFileSettings(byte[] fileIdInBytes, DESFireFile.FileSettings settings) throws IOException, DESFireException {
        byte code;
        byte[] body;
        // The settings' file type chooses both the command code and the serializer. Other types
        // throw with code 2 before anything is sent.
        switch (settings.fileType) {
            case DataStandard:
                code = (byte) 0xCD;
                body = DESFireFile.StdDataFileSettings.toByteArray((DESFireFile.DataFileSettings) settings);
                break;
            case DataBackup:
                code = (byte) 0xCB;
                body = DESFireFile.BackupDataFileSettings.toByteArray((DESFireFile.DataFileSettings) settings);
                break;
            case Value:
                code = (byte) 0xCC;
                body = DESFireFile.ValueFileSettings.toByteArray((DESFireFile.ValueFileSettings) settings);
                break;
            case RecordLinear:
                code = (byte) 0xC1;
                body = DESFireFile.LinearRecordFileSettings.toByteArray((DESFireFile.RecordFileSettings) settings);
                break;
            case RecordCyclic:
                code = (byte) 0xC0;
                body = DESFireFile.CyclicRecordFileSettings.toByteArray((DESFireFile.RecordFileSettings) settings);
                break;
            default:
                throw new DESFireException("A DESFire EV1 has no " + settings.fileType + " file", 2);
        }
        CommunicationType type = communicationTypeOf(code);
        exchangeData(code, CustomModules.getUtility().append(fileIdInBytes, body), null, type, type);
    }

    public DESFireFile.FileSettings getFileSettings(int fileNumber) throws IOException, DESFireException {
        CommunicationType type = communicationTypeOf((byte) 0xF5);
        // Reply layout: file type, communication settings and two access bytes, then the sizes for
        // that type as little-endian 3- or 4-byte fields.
        byte[] d = exchangeData((byte) 0xF5, new byte[] { (byte) fileNumber }, null, type, type);
        CommunicationType fileType = CommunicationType.fromByte(d[1]);
        // Access rights are nibbles: byte 2 holds readWrite (high) and change (low), and byte 3
        // holds read (high) and write (low). For example, 0x12 0x34 gives readWrite 1, change 2,
        // read 3 and write 4.
        int readWrite = (d[2] >> 4) & 0x0F;
        int change = d[2] & 0x0F;
        int read = (d[3] >> 4) & 0x0F;
        int write = d[3] & 0x0F;
        switch (DESFireFile.FileType.get(d[0])) {
            case DataStandard:
                return new DESFireFile.StdDataFileSettings(fileType, read, write, readWrite, change,
                        bytesToInt(Arrays.copyOfRange(d, 4, 7)));
            case DataBackup:
                return new DESFireFile.BackupDataFileSettings(fileType, read, write, readWrite, change,
                        bytesToInt(Arrays.copyOfRange(d, 4, 7)));
            case Value:
                // Value files: lower limit in bytes 4-7, upper limit in 8-11 and limited credit
                // value in 12-15, then byte 16, where a non-zero value enables limited credit.
                return new DESFireFile.ValueFileSettings(fileType, read, write, readWrite, change,
                        bytesToInt(Arrays.copyOfRange(d, 4, 8)), bytesToInt(Arrays.copyOfRange(d, 8, 12)),
                        bytesToInt(Arrays.copyOfRange(d, 12, 16)), d[16] != 0);
            case RecordLinear:
                // Record files: record size in bytes 4-6, maximum records in 7-9 and current
                // records in 10-12.
                return new DESFireFile.LinearRecordFileSettings(fileType, read, write, readWrite, change,
                        bytesToInt(Arrays.copyOfRange(d, 4, 7)), bytesToInt(Arrays.copyOfRange(d, 7, 10)),
                        bytesToInt(Arrays.copyOfRange(d, 10, 13)));
            case RecordCyclic:
                return new DESFireFile.CyclicRecordFileSettings(fileType, read, write, readWrite, change,
                        bytesToInt(Arrays.copyOfRange(d, 4, 7)), bytesToInt(Arrays.copyOfRange(d, 7, 10)),
                        bytesToInt(Arrays.copyOfRange(d, 10, 13)));
            default:
                throw new DESFireException("Unknown file type " + d[0], 0);
        }
    }

    /**
     * @param currentType the file's present communication type: the settings go enciphered unless
     *                    it is plain
     */
    void changeFileSettings(int fileNumber, CommunicationType communicationType, int readAccess, int writeAccess,
                            int readWriteAccess, int changeAccess, CommunicationType currentType)
            throws IOException, DESFireException {
        // Builds the reverse of the parsing in getFileSettings: the mode byte, then
        // readWrite/change and read/write as nibble pairs. For example, Enciphered with read 1,
        // write 2, readWrite 3 and change 4 gives 03 34 12.
        byte[] settings = { communicationType.value, (byte) ((readWriteAccess << 4) | (changeAccess & 0x0F)),
                (byte) ((readAccess << 4) | (writeAccess & 0x0F)) };
        // The settings go as data, so they are enciphered unless the file's current mode is plain,
        // and the reply is read as plain.
        exchangeData((byte) 0x5F, new byte[] { (byte) fileNumber }, settings,
                currentType == CommunicationType.Plain ? CommunicationType.Plain : CommunicationType.Enciphered,
                CommunicationType.Plain);
    }

    // ---- data files ----

    public byte[] readData(int fileNumber, int offset, int length) throws IOException, DESFireException {
        return readData(fileNumber, offset, length, CommunicationType.Plain);
    }

    /**
     * @param length the number of bytes (0: to the end of the file)
     */
    public byte[] readData(int fileNumber, int offset, int length, CommunicationType communicationType)
            throws IOException, DESFireException {
        // Offset and length take three bytes each, least significant first, so offset 32 and
        // length 16 give 20 00 00 10 00 00.
        byte[] parameters = CustomModules.getUtility().append(new byte[][] { { (byte) fileNumber },
                toBytes(offset, 3), toBytes(length, 3) });
        // The command goes plain and the reply is unwrapped in the given mode. A non-zero length
        // becomes the plain length for decryptFrame, and 0 reads to the end, with the length found
        // from the CRC.
        return exchangeData(mapCommandByte((byte) 0xBD), parameters, null, CommunicationType.Plain, communicationType,
                length == 0 ? -1 : length);
    }

    public void writeData(int fileNumber, int offset, byte[] data) throws IOException, DESFireException {
        writeData(fileNumber, offset, data, CommunicationType.Plain);
    }

    public void writeData(int fileNumber, int offset, byte[] data, CommunicationType communicationType)
            throws IOException, DESFireException {
        // The length is taken from data.length, and data is the part enciphered or MACed in the
        // given mode.
        byte[] parameters = CustomModules.getUtility().append(new byte[][] { { (byte) fileNumber },
                toBytes(offset, 3), toBytes(data.length, 3) });
        exchangeData(mapCommandByte((byte) 0x3D), parameters, data, communicationType, CommunicationType.Plain);
    }

    // ---- value files ----

    public int getValue(int fileNumber) throws IOException, DESFireException {
        return getValue(fileNumber, CommunicationType.Plain);
    }

    public int getValue(int fileNumber, CommunicationType communicationType) throws IOException, DESFireException {
        // 4 is the expected plain length of an enciphered value, and bytesToInt converts the
        // reply.
        return bytesToInt(exchangeData((byte) 0x6C, new byte[] { (byte) fileNumber }, null, CommunicationType.Plain,
                communicationType, 4));
    }

    public void credit(int fileNumber, int value) throws IOException, DESFireException {
        credit(fileNumber, value, CommunicationType.Plain);
    }

    public void credit(int fileNumber, int value, CommunicationType communicationType) throws IOException, DESFireException {
        changeValue((byte) 0x0C, fileNumber, value, communicationType);
    }

    public void debit(int fileNumber, int value) throws IOException, DESFireException {
        debit(fileNumber, value, CommunicationType.Plain);
    }

    public void debit(int fileNumber, int value, CommunicationType communicationType) throws IOException, DESFireException {
        changeValue((byte) 0xDC, fileNumber, value, communicationType);
    }

    public void limitedCredit(int fileNumber, int value) throws IOException, DESFireException {
        limitedCredit(fileNumber, value, CommunicationType.Plain);
    }

    public void limitedCredit(int fileNumber, int value, CommunicationType communicationType)
            throws IOException, DESFireException {
        changeValue((byte) 0x1C, fileNumber, value, communicationType);
    }

    private void changeValue(byte code, int fileNumber, int value, CommunicationType communicationType)
            throws IOException, DESFireException {
        // The amount goes as four data bytes, so it is enciphered with its CRC in enciphered mode.
        // A credit of 100, for example, sends 64 00 00 00 before securing.
        exchangeData(code, new byte[] { (byte) fileNumber }, toBytes(value, 4), communicationType,
                CommunicationType.Plain);
    }

    // ---- record files ----

    public byte[] readRecords(int fileNumber, int recordNumber, int numberOfRecords) throws IOException, DESFireException {
        return readRecords(fileNumber, recordNumber, numberOfRecords, 0, CommunicationType.Plain, 0);
    }

    /**
     * @param numberOfRecords the number of records (0: all from recordNumber on)
     * @param recordSize      the record size, which sets the plain length of enciphered records
     * @param option          not used by an EV1 card
     */
    public byte[] readRecords(int fileNumber, int recordNumber, int numberOfRecords, int recordSize,
                              CommunicationType communicationType, int option) throws IOException, DESFireException {
        byte[] parameters = CustomModules.getUtility().append(new byte[][] { { (byte) fileNumber },
                toBytes(recordNumber, 3), toBytes(numberOfRecords, 3) });
        // The plain length is known only when both the count and the record size are given, so 3
        // records of 16 bytes give 48. Otherwise decryptFrame searches for the CRC.
        int plainLength = numberOfRecords > 0 && recordSize > 0 ? numberOfRecords * recordSize : -1;
        return exchangeData(mapCommandByte((byte) 0xBB), parameters, null, CommunicationType.Plain, communicationType,
                plainLength);
    }

    public void writeRecord(int fileNumber, int offset, byte[] data) throws IOException, DESFireException {
        writeRecord(fileNumber, offset, data, CommunicationType.Plain);
    }

    public void writeRecord(int fileNumber, int offset, byte[] data, CommunicationType communicationType)
            throws IOException, DESFireException {
        byte[] parameters = CustomModules.getUtility().append(new byte[][] { { (byte) fileNumber },
                toBytes(offset, 3), toBytes(data.length, 3) });
        exchangeData(mapCommandByte((byte) 0x3B), parameters, data, communicationType, CommunicationType.Plain);
    }

    public void clearRecordFile(int fileNumber) throws IOException, DESFireException {
        clearRecordFile(fileNumber, CommunicationType.Plain);
    }

    public void clearRecordFile(int fileNumber, CommunicationType communicationType) throws IOException, DESFireException {
        // No data is sent, so an enciphered mode here only moves iv on, through computeFrameMac,
        // when plainSecured is set.
        exchangeData((byte) 0xEB, new byte[] { (byte) fileNumber }, null, communicationType, CommunicationType.Plain);
    }

    // ---- ISO 7816-4 commands ----

    public void isoSelectMasterFile() throws IOException, DESFireException {
        // Selects by the identifier 3F00 with P2 0x0C, which asks for no file control information
        // in the reply.
        isoSelectFile(new byte[] { 0x3F, 0x00 }, (byte) 0x00);
    }

    /**
     * @param scope P1 of SELECT: 0x00 by identifier, 0x02 an EF under the current DF, 0x04 by DF name
     */
    public void isoSelectFile(byte[] identifier, byte scope) throws IOException, DESFireException {
        // Goes through isoTransceive instead of exchangeFrames, so it is never secured and the
        // session fields are not touched, whatever commandSet is.
        isoTransceive(new DESFireCommand((byte) 0xA4, scope, (byte) 0x0C, identifier, CommunicationType.Plain));
    }

    public void isoSelectFileEFunderDF(byte[] fileId) throws IOException, DESFireException {
        isoSelectFile(fileId, (byte) 0x02);
    }

    public byte[] isoReadBinary(int offset, int le) throws IOException, DESFireException {
        // The offset is split into P1 (bits 8-14) and P2 (the low 8 bits), so offset 0x0123 gives
        // P1 01 and P2 23. Le is one byte.
        return isoTransceive(new DESFireCommand((byte) 0xB0, (byte) ((offset >> 8) & 0x7F), (byte) offset, (byte) le,
                CommunicationType.Plain));
    }

    /**
     * @param sfid the short file identifier (first byte)
     */
    public byte[] isoReadBinary(byte[] sfid, int offset, int le) throws IOException, DESFireException {
        // With a short file identifier, P1 is 0x80 plus the 5-bit SFI and only 8 offset bits
        // remain, so SFI 2 gives P1 82.
        return isoTransceive(new DESFireCommand((byte) 0xB0, (byte) (0x80 | (sfid[0] & 0x1F)), (byte) offset,
                (byte) le, CommunicationType.Plain));
    }

    /**
     * @param sfid the short file identifier (null: the current EF, with a 15-bit offset)
     */
    public void isoUpdateBinary(byte[] sfid, int offset, byte[] data) throws IOException, DESFireException {
        // Without an SFI the offset takes 15 bits across P1 and P2. With one, P2 carries only the
        // low offset byte.
        byte p1 = sfid == null ? (byte) ((offset >> 8) & 0x7F) : (byte) (0x80 | (sfid[0] & 0x1F));
        isoTransceive(new DESFireCommand((byte) 0xD6, p1, (byte) offset, data, CommunicationType.Plain));
    }

    /**
     * @param mode        the low bits of P2 (0x04 reads the record, 0x05 it and all after it)
     * @param recordNumber the record number (P1)
     */
    public byte[] isoReadRecords(byte sfid, byte mode, int recordNumber) throws IOException, DESFireException {
        // P2 is the SFI shifted left by three bits plus the mode, so SFI 1 with mode 0x04 gives
        // 0x0C. An Le of 0x00 asks for up to 256 bytes.
        return isoTransceive(new DESFireCommand((byte) 0xB2, (byte) recordNumber, (byte) ((sfid << 3) | (mode & 0x07)),
                (byte) 0x00, CommunicationType.Plain));
    }

    /**
     * @param scope P1 of APPEND RECORD
     */
    public void isoAppendRecord(byte sfid, byte scope, byte[] data) throws IOException, DESFireException {
        // P2 carries the SFI in bits 7-3, with its low three bits zero.
        isoTransceive(new DESFireCommand((byte) 0xE2, scope, (byte) (sfid << 3), data, CommunicationType.Plain));
    }

    private byte[] isoTransceive(DESFireCommand command) throws IOException, DESFireException {
        // Always ISO framing and plain communication. Only the command's chunks are sent, and no
        // continuation frames are pulled.
        DESFireResponse response = new DESFireResponse(CommunicationType.Plain, CommandSet.ISO);
        while (command.pending) {
            response.addFrame(exchange(command.nextChunk()));
        }
        response.transceive();
        return response.data;
    }
}
