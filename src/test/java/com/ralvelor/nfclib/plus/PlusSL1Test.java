package com.ralvelor.nfclib.plus;

import static com.ralvelor.nfclib.utils.Utilities.stringToBytes;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.exceptions.PlusException;

import cardstandin.ClassicCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * A MIFARE Plus in security level 1, reached as a Classic card through Android's MifareClassic
 * and NfcA, as PlusSL1.get builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlusSL1Test {

    @Test
    public void aRefusedSwitchToSecurityLevel3LeavesTheClassicTechnologyConnected() throws Exception {
        ClassicCard card = new ClassicCard(stringToBytes("A1B2C3D4")) {
            @Override
            protected byte[] answer(byte[] frame) throws IOException {
                // the first authentication step is answered with an error status
                return frame.length == 0 ? new byte[] {0x00} : new byte[] {0x02, 0x06};
            }
        };
        MifareClassic classic = MifareClassic.get(card.tag());
        PlusSL1 sl1 = new PlusSL1(classic);
        classic.connect();

        assertThrows(PlusException.class, () -> sl1.switchToSL3(new byte[16]));
        assertTrue(classic.isConnected());
    }
}
