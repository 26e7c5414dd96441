/*
 * Declares the Ultralight EV1 card on top of the shared page operations. It adds the version
 * query, fast multi-page reads, counters with tearing checks, password and PACK programming and
 * authentication, signature reading, the originality check, and the block and configuration locks.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;

import java.io.IOException;

/**
 * A MIFARE Ultralight EV1 card: GET_VERSION, three one-way counters, password protection, the
 * originality signature and the dynamic lock bits of the larger variant.
 */
public interface IUltralightEV1 extends IUltralightBase {

    /**
     * counterNumber picks one of the three counters. counterRead may throw UltralightException,
     * whereas counterIncrement declares only IOException.
     */
    int counterRead(int counterNumber) throws IOException, UltralightException;

    void counterIncrement(int counterNumber, int amount) throws IOException;

    boolean checkTearingEvent(int counterNumber) throws IOException;

    byte[] authenticatePwd(byte[] pwd) throws IOException;

    void programPwd(byte[] pwd) throws IOException;

    void programPack(byte[] pack) throws IOException;

    byte readVCSL(byte[] challenge, byte[] response) throws IOException;

    byte[] readSignature() throws IOException;

    byte[] getVersion() throws IOException;

    /**
     * Reads the pages from startPageNumber to endPageNumber in one command, unlike read, which
     * always returns four pages.
     */
    byte[] fastRead(int startPageNumber, int endPageNumber) throws IOException;

    boolean isBlockOfPageLocked(int pageNumber) throws IOException;

    void lockBlockOfPage(int pageNumber) throws IOException;

    void enablePasswordProtection(boolean protect, int pages) throws SmartCardException, IOException;

    boolean doOriginalityCheck();

    boolean isTagUltralightEV1();

    void makeCardReadOnly() throws IOException, SmartCardException;

    void disableLockingAndConfiguration() throws IOException, SmartCardException;

    void lockTheBlockingOfAllDynamicPages() throws IOException, SmartCardException;

    void lockTheConfiguration() throws IOException, SmartCardException;
}
