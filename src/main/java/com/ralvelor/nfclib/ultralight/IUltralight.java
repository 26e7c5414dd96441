/*
 * Declares the plain Ultralight card: the shared page operations, plus making the card read-only
 * and checking that the tag is this variant.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * A MIFARE Ultralight card.
 */
public interface IUltralight extends IUltralightBase {

    void makeCardReadOnly() throws IOException, SmartCardException;

    void disableLockingAndConfiguration() throws IOException, SmartCardException;

    boolean isTagUltralight();
}
