/*
 * Sets up the NTAG212 page numbers in the constructor from one page count, deriving each boundary
 * from the values set before it.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;

/**
 * NTAG212, and the base of the NTAG213/215/216 family: NTAG210's commands over the NTAG212 memory
 * layout (41 pages; user pages 4 to 35, dynamic lock bytes on page 36, configuration on pages 37
 * and 38, password on page 39 and PACK on page 40). The subclasses replace the layout with their
 * own.
 */
public class NTagBase extends NTag210 {

    /**
     * Number of pages that one dynamic lock bit locks.
     */
    int blockSize = 0x02;
    /**
     * The page that holds the static lock bytes.
     */
    int lockPage = 0x02;
    /**
     * The page that holds the dynamic lock bytes.
     */
    int dynamicLockPage = 0x24;
    String tagName = "";

    NTagBase(CustomModules modules) {
        super(modules);
        // Each later value is computed from the earlier ones, so the order of these assignments
        // matters. Worked through: 164 gives tagCapacity 41, dataAreaSize 32, lastUserPage 35 and
        // maxPage 40. From these, passwordPage is 39, packPage is 40 and configPage is 37.
        numberOfPages = 128 + 36;
        maxNdefLength = 128;
        tagCapacity = numberOfPages / 4;
        dataAreaSize = tagCapacity - 9;
        firstUserPage = 4;
        lastUserPage = dataAreaSize + 3;
        maxPage = lastUserPage + 5;
        type = INTag.NTagType.NTAG212;
        passwordPage = maxPage - 1;
        packPage = maxPage;
        configPage = maxPage - 3;
        version = NTagFactory.signatureNtag212;
    }
}
