/*
 * Tests NTAGI2Cplus against an NTagCard built from a UID, a signature constant from NTagFactory
 * and a page count. It covers reading the signature, writes to the password, access and protection
 * pages, the IOException from a failed read, and bit-level isolation of the setting methods. It
 * also covers formatting, and an NDEF message too long for sector 0 read back whole. tag() wires a
 * LibraryManager with the card's handler and builds the tag for a given type, defaulting to the 1K
 * variant. Tests read the card's pages directly with card.pages to check what was written.
 */
package com.ralvelor.nfclib.ntag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.NdefRecord;

import cardstandin.NTagCard;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

// Built as NTagFactory's getNTAG builds an NTAG I2C plus 1k, behind its licence check.
@RunWith(RobolectricTestRunner.class)
public class NTagI2CPlusTest {

    private static final byte[] UID = Utilities.stringToBytes("04A1B2C3D4E5F6");

    private static NTAGI2Cplus tag(NTagCard card) {
        return tag(card, INTag.NTagType.NTAGI2CPLUS_1K);
    }

    private static NTAGI2Cplus tag(NTagCard card, INTag.NTagType type) {
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new AndroidApduHandler(card));
        // The type chosen here must match the signature constant given to the card; 2K tests pass
        // both explicitly.
        return new NTAGI2Cplus(manager.getSupportModules(), type);
    }

    @Test
    public void theSignatureIsReadWithReadSig() throws Exception {
        NTAGI2Cplus tag = tag(new NTagCard(UID, NTagFactory.signatureNtagI2cPlus1k, 238));
        // The test expects 32 zero bytes back from the read.
        assertArrayEquals(new byte[32], tag.readSignature());
    }

    @Test
    public void passwordProtectionAfterTheProtectionSettersWritesTheAccessPages() throws Exception {
        NTagCard card = new NTagCard(UID, NTagFactory.signatureNtagI2cPlus1k, 238);
        NTAGI2Cplus tag = tag(card);
        tag.enablePwdI2CProtection(NTAGI2Cplus.ProtectionI2C.RWR_I2C_PROT);
        tag.enablePwdSRAMProtection(NTAGI2Cplus.PassThroughModePWDProtection.PWD_SRAM_PROT);
        // Enabling password protection after the two setters must keep their bits on page 231
        // rather than overwrite them.
        tag.enablePasswordProtection(true, 4);

        // AUTH0 = 4 on page 227, NFC_PROT on page 228; both protections stay on page 231
        assertArrayEquals(Utilities.stringToBytes("00000004 80000000"), card.pages(227, 2));
        assertArrayEquals(Utilities.stringToBytes("05000000"), tag.getProtectionBits());
        assertArrayEquals(Utilities.stringToBytes("05000000"), card.pages(231, 1));
    }

    @Test
    public void aFailedReadOfTheDynamicLockPageIsThrown() {
        // a card of 200 pages answers no READ of page 226
        NTAGI2Cplus tag = tag(new NTagCard(UID, NTagFactory.signatureNtagI2cPlus1k, 200));
        // The IOException from the unanswered read must reach the caller.
        assertThrows(IOException.class, tag::lockTheBlockingOfAllDynamicPages);
    }

    @Test
    public void eachSettingChangesOnlyItsOwnBitsOfTheAccessAndConfigurationPages() throws Exception {
        NTagCard card = new NTagCard(UID, NTagFactory.signatureNtagI2cPlus2k, 238);
        NTAGI2Cplus tag = tag(card, INTag.NTagType.NTAGI2CPLUS_2K);
        tag.setNegativePwdLimit((byte) 5);
        // The second limit must replace the first: 5 is 101 and 3 is 011, so bit 2 has to be
        // cleared, leaving bits 0 to 2 as 011.
        tag.setNegativePwdLimit((byte) 3);
        tag.enableNfcDisSector1(NTAGI2Cplus.NfcDisSec1.NO_ACCESS_SECTOR_1);
        // Disabling password protection here must not disturb NFC_DIS_SEC1 or the limit just set.
        tag.enablePasswordProtection(false, 4);
        // ACCESS on page 228: NFC_DIS_SEC1 (bit 5) and the attempt limit 3 (bits 0 to 2)
        assertEquals(0x23, card.pages(228, 1)[0]);

        tag.enablePassMode(true);
        // Turning SRAM mirroring off must leave the pass-through bit set by the previous call.
        tag.enableSRamMirroring(false);
        // NC_REG on page 232 keeps PTHRU_ON_OFF (bit 6)
        assertEquals(0x40, card.pages(232, 1)[0]);
    }

    @Test
    public void formatT2TLeavesAnEmptyNdefMessage() throws Exception {
        NTagCard card = new NTagCard(UID, NTagFactory.signatureNtagI2cPlus1k, 238);
        tag(card).formatT2T();
        // Page 4 holds an NDEF TLV 03 of length 00, then the FE terminator.
        assertArrayEquals(Utilities.stringToBytes("0300FE00"), card.pages(4, 1));
    }

    @Test
    public void anNdefMessageLongerThanSectorZeroIsReadBackWhole() throws Exception {
        NTAGI2Cplus tag = tag(new NTagCard(UID, NTagFactory.signatureNtagI2cPlus2k, 238),
                INTag.NTagType.NTAGI2CPLUS_2K);
        byte[] payload = new byte[990];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        // The record is 1 header byte, 1 type-length byte, 4 payload-length bytes (990 exceeds the
        // short-record limit of 255), 10 type bytes and 990 payload bytes: 1006 bytes, 0x03EE.
        byte[] message = new android.nfc.NdefMessage(NdefRecord.createMime("text/plain", payload)).toByteArray();
        tag.writeNDEF(new NdefMessage(message));
        // Reading the whole message back forces the tag to cross from sector 0 into the next
        // sector.
        assertArrayEquals(message, tag.readNDEF().toByteArray());
        // the tag is back in sector 0, where page 4 starts the message's TLV
        assertArrayEquals(Utilities.stringToBytes("03FF03"), Arrays.copyOf(tag.read(4), 3));
    }
}
