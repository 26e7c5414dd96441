/*
 * Exercises PlusX over a PlusCard: detection and memory size, personalisation in security level 0,
 * and how far SL3 authentication gets. plusX wires the card into a LibraryManager with a logger
 * and copies only the card's historical bytes and a fixed UID into fresh ProtocolDetails before
 * building PlusX. cardError looks up the library's own message for a status byte, so the
 * assertions match the end of an exception message and not literal text.
 */
package com.ralvelor.nfclib.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import cardstandin.PlusCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The Plus X path on the card stand-in, as far as it goes without the card's cryptography.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusXTest {

    /**
     * Seven-byte UID, passed in as the protocol UID and expected back from getCardDetails.
     */
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    /** Built as PlusFactory.getPlusX builds it, behind the licence check. */
    private static PlusX plusX(PlusCard card) {
        LibraryManager libraryManager = new LibraryManager();
        libraryManager.setApduHandler(new AndroidApduHandler(card));
        libraryManager.setLogger(new NxpLogUtils());
        ProtocolDetails details = new ProtocolDetails();
        // Only historicalBytes come from the card. The UID is set separately, and every other
        // ProtocolDetails field keeps its default.
        details.historicalBytes = card.getProtocolDetails().historicalBytes;
        details.uid = UID;
        return new PlusX(libraryManager.getSupportModules(), details);
    }

    /**
     * The cast makes the boxed lookup key a Byte, so a status such as 0x0B is looked up as a Byte
     * and not as an Integer.
     */
    private static String cardError(int status) {
        return (String) PlusCardImpl.statusMessages.get((byte) status);
    }

    @Test
    public void aPlusXIsDetectedWithItsMemory() {
        PlusX plus = plusX(new PlusCard(UID, true, PlusCard.SL3));

        assertTrue(plus.isCardPlus());
        assertTrue(plus.isCardPlusX());
        IPlusS.CardDetails details = plus.getCardDetails();
        assertEquals(4096, details.totalMemory);
        assertArrayEquals(UID, details.uid);
        // The boolean passed to PlusCard decides the size: true gives 4096 bytes of total memory,
        // false gives 2048.
        assertEquals(2048, plusX(new PlusCard(UID, false, PlusCard.SL3)).getCardDetails().totalMemory);
    }

    @Test
    public void aCardInSecurityLevel0IsPersonalisedOnce() throws Exception {
        PlusCard card = new PlusCard(UID, true, PlusCard.SL0);
        PlusX plus = plusX(card);
        // Captured before the commit, so the later inequality proves that commitPerso changed the
        // reported level.
        String levelBefore = plus.getCardDetails().securityLevel;
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0x5A);

        // Sixteen bytes of 0x5A are written to perso address 0x9003 and read back from the card
        // after the commit.
        assertTrue(plus.writePerso(0x9003, key));
        plus.commitPerso();

        assertArrayEquals(key, card.getPerso(0x9003));
        assertNotEquals(levelBefore, plus.getCardDetails().securityLevel);
        // A second personalisation write after the commit must be refused with the card's 0x0B
        // status message, so personalisation happens only once.
        PlusException again = assertThrows(PlusException.class, () -> plus.writePerso(0x9003, key));
        assertTrue(again.getMessage().endsWith(cardError(0x0B)));
    }

    @Test
    public void authenticationRunsUpToTheCardsCryptographyAndSecuredCommandsNeedASession() throws Exception {
        PlusX plus = plusX(new PlusCard(UID, false, PlusCard.SL3));
        // Key entry 30 is formatted as AES-128 before setKey stores an all-zero key as version 0.
        // The authentications below use that entry and version.
        CustomModules.getKeyStore().formatKeyEntry(30, KeyType.KEYSTORE_KEY_TYPE_AES128);
        CustomModules.getKeyStore().setKey(30, (byte) 0, KeyType.KEYSTORE_KEY_TYPE_AES128, new byte[16]);

        // The card's challenge is answered; the stand-in cannot check the answer and refuses it.
        PlusException refused = assertThrows(PlusException.class,
                () -> plus.authenticateSL3(true, 0x4000, 30, (byte) 0, null, new byte[0]));
        assertTrue(refused.getMessage().endsWith(cardError(0x06)));
        // Sector 32's key block is beyond a 2K card.
        PlusException noBlock = assertThrows(PlusException.class,
                () -> plus.authenticateSL3(true, 0x4040, 30, (byte) 0, null, new byte[0]));
        // The two refusals carry different statuses, 0x06 and 0x09. This shows the second attempt
        // fails on its block number and not on the answer.
        assertTrue(noBlock.getMessage().endsWith(cardError(0x09)));
        // No session was set up, so a secured write is refused before it reaches the card.
        assertThrows(PlusException.class, () -> plus.write(true, true, 4, new byte[16]));
        // A multi-block read with its secure flags set is likewise refused without a session.
        assertThrows(PlusException.class, () -> plus.multiBlockRead(true, true, true, 4, 257));
    }
}
