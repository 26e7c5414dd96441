/*
 * Extends INTag210 for NTAG213, NTAG215 and NTAG216 with the NFC counter and its password
 * protection, modulation control and dynamic locking. Each enable method takes a boolean that
 * turns its feature on or off.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * NTAG213, NTAG215 and NTAG216: NTAG210's operations plus the NFC counter and modulation.
 */
public interface INTag213215216 extends INTag210 {

    int counterRead() throws SmartCardException, IOException;

    void enableCounter(boolean enable) throws SmartCardException, IOException;

    void enableModulation(boolean enable) throws SmartCardException, IOException;

    void enableCounterPwdProtection(boolean enable) throws SmartCardException, IOException;

    void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException;
}
