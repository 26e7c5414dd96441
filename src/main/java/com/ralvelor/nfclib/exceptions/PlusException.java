/*
 * A SmartCardException subtype; the three-argument form also forwards the card's error byte to the
 * parent.
 */
package com.ralvelor.nfclib.exceptions;

public class PlusException extends SmartCardException {

    public PlusException(String message, int code) {
        super(message, code);
    }

    public PlusException(String message, int cardError, int code) {
        super(message, cardError, code);
    }
}
