/*
 * Feeds raw bytes to the clone checks: detectCloneCard takes 16-byte block 0 images and
 * checkNxpCard takes 7-byte UIDs, and true means the card is flagged.
 */
package com.ralvelor.nfclib.clonedetection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.utils.Utilities;

import org.junit.Test;

public class ClassicCloneDetectionTest {

    @Test
    public void rewrittenBlock0IsDetectedAndAGenuineOnePasses() {
        // 4-byte UID, BCC, SAK, ATQA, manufacturer data
        assertFalse(ClassicCloneDetection.detectCloneCard(Utilities.stringToBytes("A1B2C3D4 04 08 0400 62 63 64 65 66 67 68 1D")));
        assertFalse(ClassicCloneDetection.detectCloneCard(Utilities.stringToBytes("04A1B2C3D4E5F6 08 4400 C8 2D 00 11 22 33 44")));
        // A1 ^ B2 ^ C3 ^ D4 is 04, the BCC of the genuine block above; FF breaks that rule and is
        // flagged.
        assertTrue(ClassicCloneDetection.detectCloneCard(Utilities.stringToBytes("A1B2C3D4 FF 08 0400 62 63 64 65 66 67 68 1D")));
        // Only the last byte differs from the genuine block, 69 instead of 1D, and that alone gets
        // the block flagged.
        assertTrue(ClassicCloneDetection.detectCloneCard(Utilities.stringToBytes("A1B2C3D4 04 08 0400 62 63 64 65 66 67 68 69")));
    }

    @Test
    public void sevenByteUidOfNoNxpCardIsDetected() {
        assertFalse(ClassicCloneDetection.checkNxpCard(Utilities.stringToBytes("04A1B2C3D4E5F6")));
        assertTrue(ClassicCloneDetection.checkNxpCard(Utilities.stringToBytes("1DA1B2C3D4E5F6")));
    }
}
