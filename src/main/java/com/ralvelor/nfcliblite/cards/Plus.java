/*
 * Drives a Plus card reached through IsoDep, so that a sector can be personalized, authenticated,
 * read, written, re-keyed and formatted; every card command goes through the shared IPlusX object.
 * getInstance() must run first: it builds the reader and IPlusX, checks the card type and loads a
 * software key store whose slots hold AES-128 keys. authenticate() or personalizeSector() then
 * sets currentSector and caches the check bytes that sit in front of the payload in the sector's
 * first block. read() and write() work on that sector, stripping or prepending those bytes.
 */
package com.ralvelor.nfcliblite.cards;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.IsoDepReader;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyStoreFactory;
import com.ralvelor.nfclib.plus.IPlusS;
import com.ralvelor.nfclib.plus.IPlusX;
import com.ralvelor.nfclib.plus.PlusFactory;
import com.ralvelor.nfclib.sysinterfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthenticationException;

public final class Plus implements IPlus {

    /**
     * Sector chosen by the last successful authenticate() or personalizeSector(); read() and
     * write() address its blocks.
     */
    private byte currentSector = 0;

    /**
     * Check bytes passed to authenticate() or personalizeSector(); write() puts them in front of
     * new data so that they stay at the start of the first block.
     */
    private byte[] cachedData = null;

    private IPlusX.AuthType authType = IPlusX.AuthType.AES;

    /**
     * Static, like nxpNfcLib and keyStore, so every Plus shares them and each getInstance() call
     * replaces them.
     */
    private static IPlusX plusX = null;

    private static NxpNfcLib nxpNfcLib = null;

    private static IKeyStore keyStore = null;

    /**
     * Sixteen 0xFF bytes, the AES-128 key that personalizeSector() authenticates with and
     * getInstance() stores in slot 1.
     */
    private static final byte[] defaultKey =
            new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    private Plus() {
        nxpNfcLib = NxpNfcLib.getInstance();
    }

    /**
     * Returns null if the tag has no NfcA or IsoDep technology, if IPlusX does not report a Plus
     * card, or if setting up the key store fails.
     */
    public static IPlus getInstance(Tag tag) {
        LibraryManager libraryManager = new LibraryManager();

        NfcA nfcA = NfcA.get(tag);

        if (nfcA == null)
            return null;

        // Read before the NfcA connection is closed, because the IsoDep reader below is built from
        // them.
        byte[] atqa = nfcA.getAtqa();
        short sak = nfcA.getSak();

        try {
            nfcA.close();
        } catch (IOException e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), e.getMessage(), e);
        }

        IsoDep isoDep = IsoDep.get(tag);

        if (isoDep == null)
            return null;

        IsoDepReader isoDepReader = new IsoDepReader(isoDep, atqa, sak);
        libraryManager.setApduHandler(new AndroidApduHandler(isoDepReader));
        libraryManager.setLogger(new NxpLogUtils());

        ProtocolDetails protocolDetails = new ProtocolDetails();
        protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
        protocolDetails.uid = isoDep.getTag().getId();
        protocolDetails.sak = NfcA.get(isoDep.getTag()).getSak();

        plusX = PlusFactory.getInstance().getPlusX(libraryManager.getSupportModules(), protocolDetails);

        try {
            isoDep.close();
            // Closing and reconnecting gives IsoDep a fresh session before isCardPlus() talks to
            // the card.
            isoDep.connect();
        } catch (IOException e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), e.getMessage(), e);
        }

        if (plusX.isCardPlus()) {
            try {
                try {
                    isoDep.close();
                } catch (IOException e) {
                    NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), e.getMessage(), e);
                }

                // Slot 1 gets the default key here; authenticate() and personalizeSector() use
                // slot 0 for the key they authenticate with.
                keyStore = KeyStoreFactory.getInstance().getSoftwareKeyStore();
                keyStore.formatKeyEntry(1, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
                keyStore.setKey(1, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, defaultKey);
            } catch (SmartCardException e) {
                NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), e.getMessage(), e);
                return null;
            }

            Plus card = new Plus();
            nxpNfcLib.loadKeyStore(keyStore);

            return card;
        } else
            return null;
    }

    /**
     * Accepts sectors 1 to 0x27; the key argument is written as the sector key, while
     * authentication always uses defaultKey.
     */
    public final void personalizeSector(byte sector, byte[] data, byte[] key) throws SmartCardException, GeneralSecurityException, IOException, AuthenticationException {
        if (sector <= 0x00 || sector > 0x27)
            throw new SmartCardException(decodeString(stringTable[23], (short) (stringTable[23] | 0x110), stringTable[7]), 0x02);

        // The sector is authenticated with the default key before personalization
        byte[] authKey = defaultKey;

        if (sector <= 0x00 || sector > 0x27)
            throw new SmartCardException(decodeString(stringTable[23], (short) (stringTable[23] | 0x110), stringTable[7]), 0x02);

        // An empty IV is passed to authenticateSL3; the key comes from key store slot 0, filled
        // just above.
        byte[] iv = new byte[0];
        int address = sectorAddress(sector);
        keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.setKey(0, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, authKey);

        try {
            plusX.authenticateSL3(true, address, 0, (byte) 0, null, iv);
            this.currentSector = sector;
        } catch (IOException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString((byte) (stringTable[16]), stringTable[6], stringTable[97]), 0x03);
        }

        // Thirteen zero bytes pad the data to one 16-byte block when data holds 3 bytes, e.g. 3 +
        // 13 = 16.
        byte[] zeroes = new byte[13];
        Arrays.fill(zeroes, (byte) 0);
        int block = firstBlock(sector);
        byte[] temp = Utilities.append(data, zeroes);
        plusX.write(true, true, block, temp);
        this.cachedData = Arrays.copyOfRange(data, 0, data.length);
        this.currentSector = sector;

        int sectorAddress = sectorAddress(sector);
        // The sector key is written after the first block, once the data block has been written
        // under the current authentication.
        plusX.write(true, true, sectorAddress, key);
        this.cachedData = Arrays.copyOfRange(data, 0, data.length);
        this.currentSector = sector;
    }

    /**
     * Doubles the sector number and puts it after the byte 0x40, read as a big-endian short, so
     * sector 5 gives 10 and the address 0x400A.
     */
    private static int sectorAddress(byte sector) throws SmartCardException {
        int address = Utilities.bytesToInt(new byte[]{sector});

        if (address > 0x27 || address < 0)
            throw new SmartCardException(decodeString((byte) (stringTable[23]), (short) (stringTable[121]), stringTable[87]), 0x03);

        address = address << 1;
        byte[] sd_block = Utilities.intToBytes(address, 1);

        ByteBuffer b = ByteBuffer.wrap(new byte[]{0x40, sd_block[0]});

        return b.getShort();
    }

    /**
     * Four blocks per sector, so sector 5 starts at block 20 and sector 0x27 at block 156.
     */
    private static int firstBlock(byte sector) throws SmartCardException {
        int firstBlock = 0;

        if (sector > 0x27 || sector < 0)
            throw new SmartCardException(decodeString((byte) (stringTable[23]), (short) (stringTable[121]), stringTable[87]), 0x03);
        else
            firstBlock = sector << 2;

        return firstBlock;
    }

    @Override
    public final void personalizeCardToSL1() throws IOException, SmartCardException {
        // Writes KEY_CONFIG to the five addresses 0x9000 to 0x9004; commitPerso() must come after
        // all of these writes to apply them.
        plusX.writePerso(0x9000, KEY_CONFIG);
        plusX.writePerso(0x9001, KEY_CONFIG);
        plusX.writePerso(0x9002, KEY_CONFIG);
        plusX.writePerso(0x9003, KEY_CONFIG);
        plusX.writePerso(0x9004, KEY_CONFIG);
        plusX.commitPerso();
    }

    /**
     * Reads from currentSector, so authenticate() or personalizeSector() must have run first;
     * length is capped at 45, three 16-byte blocks less the 3 check bytes.
     */
    @Override
    public final byte[] read(int length) throws GeneralSecurityException, SmartCardException, ProtocolException {
        byte[] response = null;

        if (length > 45)
            throw new SmartCardException(decodeString(stringTable[27], (short) (stringTable[27] | 0x82), stringTable[6]), 0x02);

        int block = firstBlock(this.currentSector);
        int remainder = length % 16;
        int blocks = length / 16;

        // Only lengths of 32 or more take this path. For length 40, blocks is 2 and remainder 8,
        // so blocks +0, +1 and +2 are read, 48 bytes in all.
        if (blocks > 1) {
            int i = 0;

            while (i < blocks) {
                try {
                    response = Utilities.append(response, plusX.read(true, true, true, block + i));
                    NxpLogUtils.d(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), decodeString((byte) (stringTable[6]), (short) (stringTable[146]), (byte) stringTable[58]) + Utilities.dumpBytes(response));
                } catch (IOException e) {
                    throw new SmartCardException(e, e.getMessage() + decodeString((byte) (stringTable[16]), stringTable[6], stringTable[97]), 0x03);
                }

                ++i;
            }

            if (remainder > 0) {
                try {
                    response = Utilities.append(response, plusX.read(true, true, true, block + i));
                    NxpLogUtils.d(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), decodeString((byte) (stringTable[6]), (short) (stringTable[6] | 0xCA), (byte) -stringTable[257]) + Utilities.dumpBytes(response));
                } catch (IOException e) {
                    throw new SmartCardException(e, e.getMessage() + decodeString((byte) (stringTable[16]), stringTable[6], stringTable[97]), 0x03);
                }
            }
        } else {
            // Lengths below 32 read only the first block; for length 10 this gives 16 bytes,
            // trimmed below to 13 and then to 10.
            try {
                response = plusX.read(true, true, true, block);
            } catch (IOException e) {
                throw new SmartCardException(e, e.getMessage() + decodeString((byte) (stringTable[16]), stringTable[6], stringTable[97]), 0x03);
            }
        }

        // Drops the 3 check bytes at the start of the first block; copyOfRange zero-fills any part
        // of length beyond the bytes read.
        response = Arrays.copyOfRange(response, 3, response.length);
        response = Arrays.copyOfRange(response, 0, length);

        return response;
    }

    /**
     * Rewrites the sector's data blocks from the first block onward, putting cachedData in front
     * so that the check bytes stay in place.
     */
    @Override
    public final void write(byte[] data) throws SmartCardException, AuthenticationException, GeneralSecurityException {
        if (data.length > 45)
            throw new SmartCardException(decodeString(stringTable[27], (short) (stringTable[27] | 0xB4), stringTable[79]), 0x02);

        byte[] temp = Utilities.append(this.cachedData, data);

        // Counts whole 16-byte blocks, capped at 2, and the loop writes one more than that. With 3
        // cached bytes and 20 data bytes, temp holds 23 bytes, giving lastBlock 1 and two blocks
        // written, the second padded with 9 zero bytes by copyOfRange.
        int lastBlock = (temp.length) / 16;
        byte[] cache = null;

        int first = firstBlock(this.currentSector);

        if (lastBlock >= 3)
            lastBlock = 2;

        int i = 0;

        while (i < lastBlock + 1) {
            cache = Arrays.copyOfRange(temp, i * 16, (i * 16) + 16);
            NxpLogUtils.d(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), decodeString((byte) (stringTable[6]), (short) (-stringTable[42]), (byte) (stringTable[18] - 1)) + Utilities.dumpBytes(cache));
            NxpLogUtils.d(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), decodeString((byte) (stringTable[19]), (short) (stringTable[19] + 1), stringTable[97]) + this.currentSector);

            try {
                plusX.write(false, false, first + i, cache);
            } catch (IOException e) {
                throw new SmartCardException(e, e.getMessage() + decodeString((byte) (stringTable[16]), stringTable[6], stringTable[97]), 0x03);
            }

            ++i;
        }
    }

    @Override
    public final IReader getReader() {
        return plusX.getReader();
    }

    /**
     * Any IOException or GeneralSecurityException from the card is logged, and null is returned.
     */
    @Override
    public final byte[] getUID() throws SmartCardException {
        try {
            return plusX.getUID();
        } catch (IOException e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), e.getMessage(), e);
        }

        return null;
    }

    @Override
    public final boolean doOriginalityCheck() {
        boolean status = false;

        try {
            status = plusX.doOriginalityCheck();
        } catch (Exception e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), e.getMessage(), e);
        }

        return status;
    }

    /**
     * Authenticates sector 1 to 0x27 with key, via slot 0, then reads the first block. The call
     * succeeds only if its first 3 bytes equal data, so data must be exactly 3 bytes.
     */
    @Override
    public final void authenticate(byte sector, byte[] data, byte[] key) throws SmartCardException, AuthenticationException, GeneralSecurityException {
        if (sector <= 0x00 || sector > 0x27)
            throw new SmartCardException(decodeString(stringTable[23], (short) (stringTable[23] | 0x110), stringTable[7]), 0x02);

        byte[] iv = new byte[0];
        int address = sectorAddress(sector);

        keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.setKey(0, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, key);

        try {
            plusX.authenticateSL3(true, address, 0, (byte) 0, null, iv);
            // Set before the read because firstBlock() below takes this.currentSector; when the
            // check fails it keeps the new sector.
            this.currentSector = sector;

            int first = firstBlock(this.currentSector);
            byte[] verify = Arrays.copyOfRange(plusX.read(false, false, true, first), 0, 3);

            if (!Arrays.equals(data, verify))
                throw new SmartCardException(decodeString(stringTable[14], (short) stringTable[12], (byte) 0x21), 0x02);

            this.cachedData = Arrays.copyOfRange(data, 0, data.length);
            this.currentSector = sector;
        } catch (IOException e) {
            throw new SmartCardException(e, e.getMessage() + decodeString((byte) stringTable[16], stringTable[6], stringTable[97]), 0x03);
        }
    }

    /**
     * Both keys must be 16 bytes; currentKey goes in slot 1 and newKey in slot 2, and
     * authenticate() then puts currentKey in slot 0 as well.
     */
    @Override
    public final void updateApplicationMasterKey(byte sector, byte[] data, byte[] currentKey, byte[] newKey) throws SmartCardException, AuthenticationException, GeneralSecurityException {
        if (sector <= 0x00 || sector > 0x27)
            throw new SmartCardException(decodeString(stringTable[23], (short) (stringTable[23] | 0x110), stringTable[7]), 0x02);

        if (currentKey.length != 16 || newKey.length != 16)
            throw new SmartCardException(decodeString((byte) (stringTable[27]), (short) 248, (byte) -stringTable[29]), 0x02);

        keyStore.formatKeyEntry(1, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.formatKeyEntry(2, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.setKey(1, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, currentKey);
        keyStore.setKey(2, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, newKey);

        this.authenticate(sector, data, currentKey);

        int sectorAddress = sectorAddress(sector);
        try {
            // The new key is read back from slot 2 and written to the sector address; an
            // IOException here is logged, not thrown.
            plusX.write(true, true, sectorAddress, keyStore.getKey(2, (byte) 0));
        } catch (IOException e) {
            NxpLogUtils.e(decodeString((byte) (stringTable[10] - 1), (short) 295, stringTable[65]), e.getMessage(), e);
        }
    }

    @Override
    public final void formatSector(byte sector, byte[] data, byte[] key) throws SmartCardException, GeneralSecurityException, IOException, AuthenticationException {
        if (sector <= 0x01 || sector > 0x27)
            throw new SmartCardException(decodeString(stringTable[23], (short) (stringTable[23] | 0x110), stringTable[7]), 0x02);

        this.authenticate(sector, data, key);
        int firstBlock = firstBlock(sector);
        int sectorAddress = sectorAddress(sector);
        keyStore.formatKeyEntry(0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);
        keyStore.setKey(0, (byte) 0, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, key);

        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0xFF);

        int i = 0;

        // Fills the sector's three data blocks with 0xFF bytes, then writes the same sixteen 0xFF
        // bytes as the sector key.
        while (i < 3) {
            plusX.write(false, false, firstBlock + i, block);
            ++i;
        }

        plusX.write(true, true, sectorAddress, block);
    }

    @Override
    public final IPlusS.CardDetails getCardDetails() throws SmartCardException {
        return plusX.getCardDetails();
    }

    /**
     * Read only by decodeString(); each call picks its text by a start offset, a first value and a
     * length.
     */
    private static final byte[] stringTable = new byte[]{36, 44, -75, -16, -2, 11, 0, 14, -17, -1, 13, -13, 20, 0, 19, -3, 5, -80, 48, 41, -6, -9, 5, 15, -80, 85, -9, 9, 8, -7, -6, -66, 68, 5, -67, 68, 5, 17, 5, -16, 2, 11, -76, 19, -15, 67, 15, -8, -66, 21, 8, -2, -1, -3, 19, -11, -35, 37, 43, -9, 20, 2, -8, -4, -65, 45, 28, 22, -87, 46, 27, 11, -5, 15, -10, -70, 79, 10, 0, 3, -82, 68, 5, -67, 24, -20, 68, 25, -3, -13, 16, -81, 78, 5, 1, -5, -55, 31, 21, -17, -63, 82, 4, -11, -67, 75, -3, 22, -60, -24, -2, -1, -3, 19, -11, -35, 50, 30, 11, 0, -81, 70, -1, 21, -17, -63, 78, -5, 11, -5, 15, -10, -70, 79, 10, 0, 3, -82, 68, 5, -67, 78, -5, 16, 2, -81, 86, -10, -5, 15, -76, 22, 3, -19, 68, 25, -3, -13, 16, -67, -2, -1, -3, 19, -11, -35, 37, 43, -9, 20, 2, -8, -4, -65, 70, -1, 21, -17, -63, 78, -5, 11, -5, 15, -10, -70, 79, 10, 0, 3, -82, 68, 5, -67, 78, -5, 16, 2, -81, 86, -10, -5, 15, -76, 22, 3, -19, 68, 25, -3, -13, 16, -67, 31, 21, -17, -63, 82, 4, -11, -67, 28, -24, 31, 21, -17, -63, 28, -24, 20, 0, 19, -3, 5, -80, 80, 9, -6, -9, 5, 15, -80, 81, 8, 1, -82, 81, -7, -68, 84, -15, 15, -5, 0, -53, 2, 2, -40, 52, -1, 2, -11, 11, 8, -31, 20, 0, 19, -3, 5, -34, 41, -6, -9, 5, 15, -80, 28, -24, 29, -1, 1, -5, -69, 67, 17, 2, -2, -1, -4, 0, 21, -9, 8, 1, -76, 43, -3, -20, 8, -45, 39, 53, -19, 4, 13, 6, -9, 8, 1, -76, 49, 22, 2, 20, -1, -11, 1, -52, 2, 2};

    // Builds an obfuscated string from the deltas stored in stringTable
    private static String decodeString(short state, short length, int key) {
        // Text length is 54 - key and the start index is 298 - length; each next character adds
        // the table entry after that index, less 2, to the previous one, and the result is
        // interned.
        byte[] data = stringTable;
        int pos = 298 - length;
        int bytes = 68 + state;
        byte[] chars = new byte[54 - key];
        int i = -1, charsLength = chars.length - 1;

        while (true) {
            chars[++i] = (byte) bytes;
            if (i == charsLength)
                break;
            bytes = bytes + data[++pos] - 2;
        }

        return new String(chars, 0).intern();
    }
}
