/*
 * Declares what every NTAG class offers: page reads and writes, page locking, NDEF reading and
 * writing, and Type 2 formatting, along with descriptive getters. getFirstUserpage and
 * getLastUserPage bound the user area that page arguments address.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Operations common to every NTAG (NFC Forum Type 2) tag: pages of 4 bytes, static locking and
 * NDEF.
 */
public interface INTag {

    /**
     * The NTAG types that NTagFactory tells apart by the GET_VERSION reply.
     */
    enum NTagType {
        NTAG203, NTAG203F, NTAG210, NTAG212, NTAG213, NTAG215, NTAG216, NTAG213F, NTAG216F,
        NTAGI2C1K, NTAGI2C2K, NTAGI2CPLUS_1K, NTAGI2CPLUS_2K
    }

    IReader getReader();

    int getFirstUserpage();

    int getLastUserPage();

    String getTagName();

    NTagType getType();

    String getTagDeliveryType();

    void lockPage(int page) throws SmartCardException, IOException;

    void blockStaticLocking(int page) throws SmartCardException, IOException;

    boolean isPageLocked(int page) throws SmartCardException, IOException;

    /**
     * @return the 16 bytes of the four pages from the given page on
     */
    byte[] read(int page) throws SmartCardException, IOException;

    void write(int page, byte[] data) throws SmartCardException, IOException;

    /**
     * Can fail with FormatException when the bytes on the tag do not parse as NDEF, which is what
     * NdefMessage's constructor reports.
     */
    INdefMessage readNDEF() throws SmartCardException, IOException, FormatException;

    /**
     * INdefMessage exposes only toByteArray, so those bytes are all the tag class receives of the
     * message.
     */
    void writeNDEF(INdefMessage message) throws SmartCardException, IOException;

    void clear() throws SmartCardException, IOException;

    byte[] getUID() throws SmartCardException, IOException;

    boolean isNXP();

    void formatT2T() throws SmartCardException, IOException;

    boolean isT2T();

    /**
     * Declares plain Exception, so callers must catch Exception rather than only the library's
     * exception types.
     */
    void writeOTPBytes(byte[] data) throws Exception;

    void lockTheBlockingOfAllStaticPagesAndCCPage() throws SmartCardException, IOException;
}
