/*
 * Carries the message and the underlying cause of an NDEF parse failure to callers.
 */
package com.ralvelor.nfclib.ndef;

/**
 * The bytes are not a well-formed NDEF message.
 */
public class FormatException extends Exception {

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
