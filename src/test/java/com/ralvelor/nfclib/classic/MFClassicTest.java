/*
 * Tests MFClassic against a ClassicCard tag wrapped in Android's MifareClassic. The first four
 * tests build an MFClassic directly and connect through getReader() before any sector command.
 * They cover key-A authentication with a block write and read, refusal of a wrong key, personalize
 * followed by multi-block write and read, and rejection of a bad master key. The last test instead
 * lets NxpNfcLib.filterIntent detect the tag and hand an IMFClassic to a proxy callback, then
 * drives it the same way.
 */
package com.ralvelor.nfclib.classic;

import static com.ralvelor.nfclib.utils.Utilities.stringToBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.Inxpnfclibcallback;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.ClassicException;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import cardstandin.ClassicCard;

/**
 * The card is built as MFClassic.get builds it, or handed over by NxpNfcLib's detection (whose
 * Classic path asks no licence), and reached through Android's own MifareClassic.
 */
@RunWith(RobolectricTestRunner.class)
public class MFClassicTest {

    @Test
    public void sectorOpenedWithKeyATakesABlockAndAWrongKeyIsRefused() throws Exception {
        MFClassic classic = new MFClassic(MifareClassic.get(new ClassicCard(stringToBytes("A1B2C3D4")).tag()));
        // Every later call goes through this MifareClassic, so the connection must be opened
        // first.
        classic.getReader().connect();

        // Sector 1 holds blocks 4 to 7 (four blocks per sector, block 4×sector onward), so this
        // authentication covers the write to block 5 below.
        classic.authenticateSectorWithKeyA(1, stringToBytes("FFFFFFFFFFFF"));
        // Sixteen bytes, exactly one block.
        byte[] data = stringToBytes("00112233445566778899AABBCCDDEEFF");
        classic.writeBlock(5, data);
        assertArrayEquals(data, classic.readBlock(5));

        try {
            // Sector 2 is never authenticated with this key on this card, so the call must throw;
            // reaching the next line means the key was accepted.
            classic.authenticateSectorWithKeyA(2, stringToBytes("A0A1A2A3A4A5"));
            fail("a wrong key was taken");
        } catch (ClassicException expected) {
            // the platform's false becomes code 2
        }
    }

    @Test
    public void dataWrittenAfterPersonalizeIsReadBackWhole() throws Exception {
        MFClassic classic = new MFClassic(MifareClassic.get(new ClassicCard(stringToBytes("A1B2C3D4")).tag()));
        classic.getReader().connect();
        // Personalizes sector 1 with a three-byte master key and a six-byte key A; the write and
        // read below rely on the session this leaves open.
        classic.personalize((byte) 1, stringToBytes("0A0B0C"), stringToBytes("A0A1A2A3A4A5"));

        // with the 3 payload bytes, 23 bytes span blocks 4 and 5
        byte[] data = "ticket 1000000042, VIP.".getBytes();
        classic.write(data);
        // The read is asked for exactly the 23 bytes written, so any padding or misplaced block
        // shows as a mismatch.
        assertArrayEquals(data, classic.read(data.length));
    }

    @Test
    public void personalizeRefusesAMasterKeyThatIsNotThreeBytesBeforeChangingKeyA() throws Exception {
        MFClassic classic = new MFClassic(MifareClassic.get(new ClassicCard(stringToBytes("A1B2C3D4")).tag()));
        classic.getReader().connect();

        // A 16-byte master key must make personalize throw.
        assertThrows(SmartCardException.class, () -> classic.personalize((byte) 1,
                stringToBytes("000102030405060708090A0B0C0D0E0F"), stringToBytes("A0A1A2A3A4A5")));
        // This authentication with the all-FF key succeeding is the real check: it proves key A
        // was left unchanged by the refused call.
        classic.authenticateSectorWithKeyA(1, stringToBytes("FFFFFFFFFFFF"));
    }

    @Test
    public void fortyFiveBytesFillTheDataBlocksAndLeaveTheSectorTrailer() throws Exception {
        MFClassic classic = new MFClassic(MifareClassic.get(new ClassicCard(stringToBytes("5E6F7081")).tag()));
        classic.getReader().connect();
        classic.personalize((byte) 6, stringToBytes("C0FFEE"), stringToBytes("5A5B5C5D5E5F"));

        // with the 3 payload bytes, 45 bytes fill blocks 24 to 26; block 27 keeps the keys
        byte[] data = new byte[45];
        // Values 1 to 45 make each byte distinct, so a shifted or dropped byte fails the
        // comparison.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        classic.write(data);
        // Authenticates again with the same master key and key A before reading, so the read does
        // not depend on the session state the write left behind.
        classic.authenticate((byte) 6, stringToBytes("C0FFEE"), stringToBytes("5A5B5C5D5E5F"));
        assertArrayEquals(data, classic.read(data.length));
    }

    @Test
    public void aClassicTagIsHandedToTheCallbackAsACardThatWritesAndReadsBlocks() throws Exception {
        NxpNfcLib library = NxpNfcLib.getInstance();
        // Per the class comment, the Classic path needs no licence, so any string works here.
        library.registerActivity(Robolectric.buildActivity(Activity.class).setup().get(), "no licence");
        List<Object[]> calls = new ArrayList<>();
        // A dynamic proxy records each callback method's name and first argument and returns null
        // for all of them, so any method the library calls is seen.
        Inxpnfclibcallback callback = (Inxpnfclibcallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Inxpnfclibcallback.class}, (proxy, method, args) -> {
                    calls.add(new Object[] {method.getName(), args[0]});
                    return null;
                });

        library.filterIntent(new ClassicCard(stringToBytes("A1B2C3D4")).tag(), callback);

        // Exactly one callback, and it must be the Classic one, whose argument is the card object.
        assertEquals(1, calls.size());
        assertEquals("onClassicCardDetected", calls.get(0)[0]);
        IMFClassic classic = (IMFClassic) calls.get(0)[1];
        classic.getReader().connect();
        // Sector 2 covers blocks 8 to 11. It takes the all-FF key here, unlike the key refused on
        // sector 2 in the first test, and that opens block 9.
        classic.authenticateSectorWithKeyA(2, stringToBytes("FFFFFFFFFFFF"));
        byte[] data = stringToBytes("0102030405060708090A0B0C0D0E0F10");
        classic.writeBlock(9, data);
        assertArrayEquals(data, classic.readBlock(9));
    }
}
