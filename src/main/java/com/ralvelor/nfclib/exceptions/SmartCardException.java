/*
 * Root checked exception for card failures. The Classic, DESFire, Plus, SAM and Ultralight
 * exceptions extend it, so one catch covers them all.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * A card operation failed. The code tells the kind of failure, as the library throws it: 0 a card
 * or status error, 1 an authentication, crypto or MAC failure, 2 a bad argument or state, 3 a
 * wrapped I/O error. No caller reads the code back.
 */
public class SmartCardException extends Exception {

    public SmartCardException(String message, int code) {
        super(message);
    }

    /**
     * @param cardError the error byte the card returned
     */
    public SmartCardException(String message, int cardError, int code) {
        super(message);
    }

    /**
     * Keeps the wrapped cause, which is reachable through getCause.
     */
    public SmartCardException(Throwable cause, String message, int code) {
        super(message, cause);
    }
}
