/*
 * Extends Exception directly, not SmartCardException, so catch blocks for card failures do not
 * catch it.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * The card looks like a copy of a genuine card (a rewritten block 0 or a UID no genuine card
 * carries).
 */
public class CloneDetectedException extends Exception {

    public CloneDetectedException(String message) {
        super(message);
    }
}
