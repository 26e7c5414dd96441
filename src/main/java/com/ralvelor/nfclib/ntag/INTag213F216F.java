/*
 * Extends the NTAG213/215/216 operations with two switches: sleep mode on or off, and field
 * detection set from an NTag213F216F.FieldDetectConfig value.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * NTAG213F and NTAG216F: adds sleep mode and field-detect configuration.
 */
public interface INTag213F216F extends INTag213215216 {

    void enableSleepMode(boolean enable) throws SmartCardException, IOException;

    void enableFieldConfiguration(NTag213F216F.FieldDetectConfig fieldDetectConfig)
            throws SmartCardException, IOException;
}
