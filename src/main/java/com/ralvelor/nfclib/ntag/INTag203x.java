/*
 * Adds the NTAG203 and NTAG203F operations to INTag: a counter, block-wise dynamic locking next to
 * INTag's per-page static locking, and making the card read-only or locking its configuration.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * NTAG203 and NTAG203F.
 */
public interface INTag203x extends INTag {

    NTag203x.CardDetails getCardDetails();

    int counterRead() throws SmartCardException, IOException;

    void counterIncrement(int bytesToIncrement) throws SmartCardException, IOException;

    /**
     * lockBlockOfPage and isBlockOfPageLocked take a page number, like INTag's lockPage and
     * isPageLocked.
     */
    void lockBlockOfPage(int page) throws SmartCardException, IOException;

    void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException;

    void blockDynamicLocking(int page) throws SmartCardException, IOException;

    boolean isBlockOfPageLocked(int page) throws SmartCardException, IOException;

    void makeCardReadOnly() throws SmartCardException, IOException;

    void disableLockingAndConfiguration() throws SmartCardException, IOException;
}
