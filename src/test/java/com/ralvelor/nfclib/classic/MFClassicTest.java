package com.ralvelor.nfclib.classic;

import static com.ralvelor.nfclib.utils.Utilities.stringToBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.exceptions.ClassicException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cardstandin.ClassicCard;

/**
 * The card is built as MFClassic.get builds it (get itself waits on a registered activity, which
 * the licence check refuses), and reached through Android's own MifareClassic.
 */
@RunWith(RobolectricTestRunner.class)
public class MFClassicTest {

    @Test
    public void sectorOpenedWithKeyATakesABlockAndAWrongKeyIsRefused() throws Exception {
        MFClassic classic = new MFClassic(MifareClassic.get(new ClassicCard(stringToBytes("A1B2C3D4")).tag()));
        classic.getReader().connect();

        classic.authenticateSectorWithKeyA(1, stringToBytes("FFFFFFFFFFFF"));
        byte[] data = stringToBytes("00112233445566778899AABBCCDDEEFF");
        classic.writeBlock(5, data);
        assertArrayEquals(data, classic.readBlock(5));

        try {
            classic.authenticateSectorWithKeyA(2, stringToBytes("A0A1A2A3A4A5"));
            fail("a wrong key was taken");
        } catch (ClassicException expected) {
            // the platform's false becomes code 2
        }
    }
}
