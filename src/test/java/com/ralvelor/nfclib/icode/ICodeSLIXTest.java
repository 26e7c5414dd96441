/*
 * Tests ICODE tags over an ICodeCard through AndroidApduHandler. It covers SLIX block write and
 * read with the reported type and geometry, formatT2T's layout, an ICode built without a type
 * reporting no user memory, the length byte of an SLI inventory read, and a write refused on a
 * locked block. Each tag is wired the same way: a LibraryManager gets the card's handler and
 * supplies the support modules, and the card's own protocol details drive the type chosen.
 */
package com.ralvelor.nfclib.icode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cardstandin.ICodeCard;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// ICodeFactory.getInstance() stays behind the licence check, so the tag is built by the factory's
// get() on an instance of its own, as an SLIX without the advanced licence.
@RunWith(RobolectricTestRunner.class)
public class ICodeSLIXTest {

    /**
     * Request flags byte passed to every command; in ISO 15693, 0x02 is the high data rate flag.
     */
    private static final byte FLAGS = 0x02;

    private static IICodeSLIX slix(ICodeCard card) {
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new AndroidApduHandler(card));
        // The factory chooses the class from the protocol details; the cast fails with
        // ClassCastException if it does not build an SLIX.
        return (IICodeSLIX) new ICodeFactory().get(manager.getSupportModules(), card.getProtocolDetails());
    }

    private static ICodeCard card() {
        // UID as the reader gives it: E0 04 01 (ICODE SLI family), bit 0x10 of byte 4 set for SLIX
        return new ICodeCard(Utilities.stringToBytes("11223344100104E0"), 28, 4);
    }

    @Test
    public void blockWrittenIsReadBack() throws Exception {
        IICodeSLIX tag = slix(card());
        byte[] data = Utilities.stringToBytes("CAFE0102");
        // The tag must answer before any block command is sent.
        assertTrue(tag.isPresent());

        tag.writeSingleBlock(FLAGS, (byte) 5, data);

        assertArrayEquals(data, tag.readSingleBlock(FLAGS, (byte) 5));
        assertEquals(ICode.Icodetype.SLIX, tag.getType());
        // Both numbers come straight from the ICodeCard constructor: 28 blocks of 4 bytes, 112
        // bytes in all.
        assertEquals(28, tag.getNumBlocks());
        assertEquals(4, tag.getBlocksize());
    }

    @Test
    public void formatT2TLeavesTheCapabilityContainerAndAnEmptyNdefMessage() throws Exception {
        IICodeSLIX tag = slix(card());
        tag.formatT2T();

        // 28 blocks: 14 (0x0E) in the capability container, 1 for an SLIX
        assertArrayEquals(Utilities.stringToBytes("E1400E01"), tag.readSingleBlock(FLAGS, (byte) 0));
        // Block 1 holds an NDEF TLV of type 03 with length 00, then the FE terminator: an empty
        // message.
        assertArrayEquals(Utilities.stringToBytes("0300FE00"), tag.readSingleBlock(FLAGS, (byte) 1));
    }

    @Test
    public void anIcodeOfUnknownTypeHasNoUserMemoryInItsDetails() throws Exception {
        ICodeCard card = card();
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new AndroidApduHandler(card));
        // Built as a plain ICode rather than through the factory, so no type is set and
        // getCardDetails gives 0 user memory.
        ICode icode = new ICode(manager.getSupportModules(), card.getProtocolDetails());

        assertEquals(0, icode.getCardDetails().userMemory);
    }

    @Test
    public void anSliInventoryReadSendsTheLengthAsItsSiblingsDo() throws Exception {
        List<byte[]> frames = new ArrayList<>();
        // Byte 4 of this UID is 00, so bit 0x10 is clear and the card is an SLI, not an SLIX; the
        // subclass records each frame before answering it.
        ICodeCard card = new ICodeCard(Utilities.stringToBytes("11223344000104E0"), 28, 4) {
            @Override
            protected byte[] answer(byte[] frame) throws IOException {
                frames.add(frame);
                return super.answer(frame);
            }
        };
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new AndroidApduHandler(card));
        ICodeSLI sli = new ICodeSLI(manager.getSupportModules(), card.getProtocolDetails());
        try {
            sli.inventoryRead(FLAGS, (byte) 0, (byte) 0, new byte[0], (byte) 2, (byte) 4);
        } catch (SmartCardException | IOException notAnsweredByTheStandIn) {
            // the frame sent is what counts
        }

        // fastInventoryRead and the SLIX's inventoryRead send the length as given
        byte[] frame = frames.get(frames.size() - 1);
        // The last byte of the last frame must be 4, the block count passed as the final argument,
        // unchanged.
        assertEquals(4, frame[frame.length - 1]);
    }

    @Test
    public void cardErrorOnLockedBlockIsThrown() throws Exception {
        IICodeSLIX tag = slix(card());
        // Locks block 5 on a fresh card, whose blocks all read as zeros.
        tag.lockBlock(FLAGS, (byte) 5);

        assertThrows(SmartCardException.class,
                () -> tag.writeSingleBlock(FLAGS, (byte) 5, Utilities.stringToBytes("CAFE0102")));
        // The refused write must leave block 5 as the four zero bytes it started with.
        assertArrayEquals(new byte[4], tag.readSingleBlock(FLAGS, (byte) 5));
    }
}
