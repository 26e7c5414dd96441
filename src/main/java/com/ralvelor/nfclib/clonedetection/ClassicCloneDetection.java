/*
 * Two static checks used to judge whether a card is genuine: detectCloneCard looks at block 0, and
 * checkNxpCard looks at the first UID byte. Both depend only on their input and keep no state.
 */
package com.ralvelor.nfclib.clonedetection;

import java.util.Arrays;

/**
 * Tells MIFARE Classic copies from genuine NXP cards by their block 0 and UID. A genuine card's
 * block 0 is written at the factory: a 4-byte UID followed by its BCC (the XOR of the UID bytes),
 * or a 7-byte UID starting with NXP's manufacturer code 0x04.
 */
public class ClassicCloneDetection {

    private static final byte NXP_MANUFACTURER_CODE = 0x04;

    /**
     * Manufacturer bytes 8-15 ("bcdefghi") that cards with a writable block 0 carry from their
     * factory.
     */
    private static final byte[] WRITABLE_BLOCK0_MANUFACTURER_DATA = {0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69};

    /**
     * @param block0 the 16 bytes of block 0
     * @return true when block 0 cannot come from a genuine card: it carries the manufacturer data
     *         of a card with a writable block 0, or, not starting with a 7-byte NXP UID, its BCC
     *         does not match its 4-byte UID
     */
    public static boolean detectCloneCard(byte[] block0) {
        // A null or short block is not judged a clone, so the method answers false instead of
        // throwing.
        if (block0 == null || block0.length < 16) {
            return false;
        }
        // Bytes 8 to 15 are compared first, so this manufacturer pattern flags a clone even when
        // the UID and BCC look right.
        if (Arrays.equals(Arrays.copyOfRange(block0, 8, 16), WRITABLE_BLOCK0_MANUFACTURER_DATA)) {
            return true;
        }
        // A first byte of 0x04 is taken to start a 7-byte UID, which has no BCC at byte 4, so the
        // BCC test is skipped and the block passes.
        if (block0[0] == NXP_MANUFACTURER_CODE) {
            return false;
        }
        // Example: the UID 01 02 03 04 gives 01^02^03^04 = 04, so block0[4] must be 04 or the card
        // is flagged.
        byte bcc = (byte) (block0[0] ^ block0[1] ^ block0[2] ^ block0[3]);
        return block0[4] != bcc;
    }

    /**
     * @param uid a 7-byte UID
     * @return true when the UID does not start with NXP's manufacturer code, so that the card is
     *         no genuine NXP card
     */
    public static boolean checkNxpCard(byte[] uid) {
        // uid must hold at least one byte, because a null or empty array throws here.
        return uid[0] != NXP_MANUFACTURER_CODE;
    }
}
