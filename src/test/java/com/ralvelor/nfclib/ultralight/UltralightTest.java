/*
 * Tests the Ultralight, UltralightEV1 and UltralightC classes over an UltralightCard. It checks
 * page writes and reads, page and block locking with their lock-bit readback, readAll, refusal to
 * lock page 0, key programming for the Ultralight C, and rejection of a counter number the EV1
 * lacks. modulesFor wires a LibraryManager with the card's handler and a logger, and each class
 * takes the resulting modules. The EV1 also takes the card's answer to a one-byte command sent
 * before construction. A locked page is detected by assertRefused, which expects the write to fail
 * with IOException.
 */
package com.ralvelor.nfclib.ultralight;

import static com.ralvelor.nfclib.utils.Utilities.stringToBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import cardstandin.UltralightCard;

/**
 * The card classes are built as UltralightFactory builds them, behind its licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class UltralightTest {

    private static final byte[] UID = stringToBytes("04A1B2C3D4E5F6");

    private static CustomModules modulesFor(UltralightCard card) {
        LibraryManager libraryManager = new LibraryManager();
        libraryManager.setApduHandler(new AndroidApduHandler(card));
        libraryManager.setLogger(new NxpLogUtils());
        return libraryManager.getSupportModules();
    }

    private static UltralightEV1 ev1() throws Exception {
        CustomModules modules = modulesFor(UltralightCard.ultralightEV1(UID));
        // The answer to the 0x60 frame is passed to the constructor, so the exchange must happen
        // before the object exists.
        return new UltralightEV1(modules, modules.getTransceive().apduExchange(new byte[] { 0x60 }));
    }

    /**
     * An all-FF write that succeeds fails the test; only an IOException counts as a refusal.
     */
    private static void assertRefused(IUltralightBase card, int page) {
        try {
            card.write(page, stringToBytes("FFFFFFFF"));
            fail("page " + page + " was written");
        } catch (IOException expected) {
            // the card's NAK
        }
    }

    @Test
    public void ultralightWritesPagesReadsThemBackAndRefusesALockedPage() throws Exception {
        Ultralight ultralight = new Ultralight(modulesFor(UltralightCard.ultralight(UID)));
        ultralight.write(4, stringToBytes("01020304"));
        ultralight.write(5, stringToBytes("05060708"));
        // read returns four pages (16 bytes) from page 4; pages 6 and 7 are still zero on a fresh
        // card.
        assertArrayEquals(stringToBytes("01020304 05060708 00000000 00000000"), ultralight.read(4));

        ultralight.lockPage(5);
        assertTrue(ultralight.isPageLocked(5));
        assertFalse(ultralight.isPageLocked(4));
        assertRefused(ultralight, 5);
        // After the refused write, page 5 must still hold the data written before the lock.
        assertArrayEquals(stringToBytes("05060708"), Arrays.copyOf(ultralight.read(5), 4));
    }

    @Test
    public void ultralightReadsAllItsPagesAndRefusesToLockPageZero() throws Exception {
        Ultralight ultralight = new Ultralight(modulesFor(UltralightCard.ultralight(UID)));
        ultralight.write(15, stringToBytes("0F0F0F0F"));
        // Sixteen pages of 4 bytes give 64 bytes, so page 15 is bytes 60 to 63 (15×4 = 60).
        byte[] all = ultralight.readAll();
        assertArrayEquals(stringToBytes("0F0F0F0F"), Arrays.copyOfRange(all, 60, 64));

        assertThrows(IllegalArgumentException.class, () -> ultralight.lockPage(0));
        // Page 2, bytes 8 to 11 of the dump, must be unchanged by the refused lock.
        assertArrayEquals(Arrays.copyOfRange(all, 8, 12), Arrays.copyOf(ultralight.read(2), 4));
    }

    @Test
    public void ev1LocksAPageOfItsDynamicArea() throws Exception {
        UltralightEV1 ev1 = ev1();
        ev1.write(20, stringToBytes("0A0B0C0D"));
        assertArrayEquals(stringToBytes("0A0B0C0D"), Arrays.copyOf(ev1.read(20), 4));

        ev1.lockPage(20);
        // Locking page 20 also locks page 21 but not 22, so one lock step covers the pair 20–21.
        assertTrue(ev1.isPageLocked(21));
        assertFalse(ev1.isPageLocked(22));
        assertRefused(ev1, 20);
        // Page 22, outside the locked pair, must still accept a write.
        ev1.write(22, stringToBytes("01010101"));
    }

    @Test
    public void blockLockingAStaticPageSetsItsBlockLockBitAndLeavesThePageWritable() throws Exception {
        UltralightEV1 ev1 = ev1();
        ev1.lockBlockOfPage(5);
        // bit 0x02 of page 2, byte 2 freezes the lock bits of pages 4 to 9
        assertArrayEquals(stringToBytes("0200"), Arrays.copyOfRange(ev1.read(2), 2, 4));
        assertTrue(ev1.isBlockOfPageLocked(9));
        assertFalse(ev1.isBlockOfPageLocked(10));
        // The block lock only freezes lock bits, so page 5 itself still takes a write.
        ev1.write(5, stringToBytes("01020304"));

        UltralightC ultralightC = new UltralightC(modulesFor(new UltralightCard(UID, 48, null, 0)));
        ultralightC.lockBlockOfPage(12);
        // Block-locking page 12 also reports page 10 as block-locked, so both share one block-lock
        // bit on this card.
        assertTrue(ultralightC.isBlockOfPageLocked(10));
        // As with the EV1, page 12 stays writable after its block is locked.
        ultralightC.write(12, stringToBytes("01020304"));
    }

    @Test
    public void ultralightCWritesItsKeyIntoTheKeyPages() throws Exception {
        UltralightC ultralightC = new UltralightC(modulesFor(new UltralightCard(UID, 48, null, 0)));
        ultralightC.program3DESkey(stringToBytes("00CF3BA3E3CC6CC2887CA4115725F521"));
        // pages 44 to 47, each half of the key reversed
        assertArrayEquals(stringToBytes("07060504 03020100 0F0E0D0C 0B0A0908"), ultralightC.read(44));
    }

    @Test(expected = IllegalArgumentException.class)
    public void ev1RefusesACounterItDoesNotHave() throws Exception {
        // The counter number must be checked before anything is sent, so 3 throws
        // IllegalArgumentException.
        ev1().counterRead(3);
    }
}
