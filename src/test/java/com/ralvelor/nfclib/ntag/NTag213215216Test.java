/*
 * Checks NDEF writing, page locking and password configuration on the three NTag sizes, each
 * against an NTagCard reached through an AndroidApduHandler and a LibraryManager. detect builds
 * the support modules, asks NTagFactory.getNTagType to classify the card from its protocol
 * details, asserts the expected type and builds NTag213215216 from the same modules. The tests
 * then drive the tag object and inspect the card's pages directly.
 */
package com.ralvelor.nfclib.ntag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.NdefRecord;

import cardstandin.NTagCard;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// NTagFactory.getInstance() stays behind the licence check, so the tags are detected and built as
// the factory does it (getNTagType, then the constructor getNTAG calls).
@RunWith(RobolectricTestRunner.class)
public class NTag213215216Test {

    private static final byte[] UID = Utilities.stringToBytes("04A1B2C3D4E5F6");

    /**
     * Each call builds a fresh LibraryManager, so nothing carries over between cards. The type is
     * asserted before construction, so a misdetected card fails here and not in a later write.
     */
    private static NTag213215216 detect(NTagCard card, INTag.NTagType expected) {
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new AndroidApduHandler(card));
        CustomModules modules = manager.getSupportModules();
        INTag.NTagType type = NTagFactory.getNTagType(modules, card.getProtocolDetails());
        assertEquals(expected, type);
        return new NTag213215216(modules, type);
    }

    /**
     * Returns the serialized bytes of a one-record MIME message whose payload is length zero
     * bytes. The total size is that length plus the record header.
     */
    private static byte[] text(int length) {
        return new android.nfc.NdefMessage(NdefRecord.createMime("text/plain", new byte[length])).toByteArray();
    }

    @Test
    public void ndefWrittenToEachTypeIsReadBack() throws Exception {
        // Each row holds the expected type, the version bytes the card reports, the card's page
        // count (45, 135 and 231 are the NTAG213, 215 and 216 memory sizes) and a payload length
        // that grows with the card.
        Object[][] types = {
                {INTag.NTagType.NTAG213, NTagFactory.signatureNtag213, 45, 100},
                {INTag.NTagType.NTAG215, NTagFactory.signatureNtag215, 135, 400},
                {INTag.NTagType.NTAG216, NTagFactory.signatureNtag216, 231, 800}};
        for (Object[] t : types) {
            NTagCard card = new NTagCard(UID, (byte[]) t[1], (Integer) t[2]);
            NTag213215216 tag = detect(card, (INTag.NTagType) t[0]);
            byte[] message = text((Integer) t[3]);

            tag.writeNDEF(new NdefMessage(message));

            // The whole serialized message is compared, so both its length and its content must
            // survive the write and read path.
            assertArrayEquals(message, tag.readNDEF().toByteArray());
            assertArrayEquals(UID, tag.getUID());
            assertArrayEquals(t[0] + " version", (byte[]) t[1], tag.getCardDetails().version);
        }
    }

    @Test
    public void lockedPageIsNotWritten() throws Exception {
        NTagCard card = new NTagCard(UID, NTagFactory.signatureNtag213, 45);
        NTag213215216 tag = detect(card, INTag.NTagType.NTAG213);
        // User memory starts at page 4, so the 20-byte message needs page 5. The write must fail,
        // and the locked page must still read as four zero bytes afterwards.
        tag.lockPage(5);

        assertThrows(SmartCardException.class, () -> tag.writeNDEF(new NdefMessage(text(20))));
        assertArrayEquals(new byte[4], card.pages(5, 1));
    }

    @Test
    public void passwordProtectionOfAnNtag216LandsInItsConfigurationPages() throws Exception {
        NTagCard card = new NTagCard(UID, NTagFactory.signatureNtag216, 231);
        NTag213215216 tag = detect(card, INTag.NTagType.NTAG216);

        // The password and PACK go in before protection is switched on from page 4. The expected
        // bytes below show AUTH0 = 4 and the PROT bit set in CFG1.
        tag.programPWDPack(Utilities.stringToBytes("12345678"), Utilities.stringToBytes("ABCD"));
        tag.enablePasswordProtection(true, 4);

        // CFG0 (page 227): AUTH0 = 4; CFG1: PROT set; then the password and the PACK
        assertArrayEquals(Utilities.stringToBytes("00000004 80000000 12345678 ABCD0000"), card.pages(227, 4));
    }
}
