package com.ralvelor.nfclib.ntag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import cardstandin.NTagCard;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

// Built as NTagFactory's getNTAG builds an NTAG I2C plus 1k, behind its licence check.
@RunWith(RobolectricTestRunner.class)
public class NTagI2CPlusTest {

    private static final byte[] UID = Utilities.stringToBytes("04A1B2C3D4E5F6");

    private static NTAGI2Cplus tag(NTagCard card) {
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new AndroidApduHandler(card));
        return new NTAGI2Cplus(manager.getSupportModules(), INTag.NTagType.NTAGI2CPLUS_1K);
    }

    @Test
    public void theSignatureIsReadWithReadSig() throws Exception {
        NTAGI2Cplus tag = tag(new NTagCard(UID, NTagFactory.signatureNtagI2cPlus1k, 238));
        assertArrayEquals(new byte[32], tag.readSignature());
    }

    @Test
    public void passwordProtectionAfterTheProtectionSettersWritesTheAccessPages() throws Exception {
        NTagCard card = new NTagCard(UID, NTagFactory.signatureNtagI2cPlus1k, 238);
        NTAGI2Cplus tag = tag(card);
        tag.enablePwdI2CProtection(NTAGI2Cplus.ProtectionI2C.RWR_I2C_PROT);
        tag.enablePwdSRAMProtection(NTAGI2Cplus.PassThroughModePWDProtection.PWD_SRAM_PROT);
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
        assertThrows(IOException.class, tag::lockTheBlockingOfAllDynamicPages);
    }
}
