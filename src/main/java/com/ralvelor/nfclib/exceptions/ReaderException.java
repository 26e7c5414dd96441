/*
 * Extends Exception directly, outside the SmartCardException tree; the second constructor keeps
 * the underlying cause for getCause.
 */
package com.ralvelor.nfclib.exceptions;

/**
 * The reader could not connect to the card or close the connection.
 */
public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(Throwable cause, String message) {
        super(message, cause);
    }
}
