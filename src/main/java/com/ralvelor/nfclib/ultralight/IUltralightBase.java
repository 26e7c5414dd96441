/*
 * Declares the operations every Ultralight variant shares: identity and memory size, page reads
 * and writes, static locking, and NDEF reading, writing and formatting. The variant interfaces
 * extend it with their own commands.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * What every Ultralight variant offers: 4-byte pages read and written with the Type 2 commands,
 * the static lock bits of page 2, and NDEF in the user pages.
 */
public interface IUltralightBase {

    IReader getReader();

    ULBase.TagType getType();

    String getTagName();

    String getTagDeliveryType();

    int getTotalMemory();

    int getUserMemory();

    boolean isNXP() throws IOException;

    byte[] getUID() throws IOException;

    /**
     * @return 16 bytes: the page and the three after it
     */
    byte[] read(int pageNo) throws IOException;

    /**
     * write takes one page number, while read returns four pages from one number, so reading page
     * 4 returns pages 4 to 7.
     */
    void write(int pageNo, byte[] data) throws IOException;

    boolean isPageLocked(int pageNo) throws IOException;

    void lockPage(int pageNo) throws IOException;

    void blockStaticLocking(int pageNo) throws SmartCardException, IOException;

    byte[] readAll() throws IOException;

    void clear() throws IOException;

    void formatT2T() throws IOException;

    void writeOTPBytes(byte[] data) throws IOException;

    boolean isT2T() throws IOException;

    /**
     * The NDEF and format calls report card errors as SmartCardException, and readNDEF can also
     * throw the ndef package's FormatException.
     */
    void writeNDEF(INdefMessage ndefMessage) throws SmartCardException;

    INdefMessage readNDEF() throws SmartCardException, FormatException;

    ULBase.CardDetails getCardDetails() throws SmartCardException;

    void format() throws SmartCardException;

    void lockTheBlockingOfAllStaticPagesAndCCPage() throws IOException, SmartCardException;
}
