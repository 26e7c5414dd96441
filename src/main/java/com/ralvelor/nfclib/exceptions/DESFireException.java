/*
 * A SmartCardException subtype; its two constructors mirror the parent's, with or without a cause.
 */
package com.ralvelor.nfclib.exceptions;

public class DESFireException extends SmartCardException {

    public DESFireException(String message, int code) {
        super(message, code);
    }

    public DESFireException(Throwable cause, String message, int code) {
        super(cause, message, code);
    }
}
