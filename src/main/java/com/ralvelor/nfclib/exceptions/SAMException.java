/*
 * A SmartCardException subtype that mirrors the parent's constructors, with an optional wrapped
 * cause.
 */
package com.ralvelor.nfclib.exceptions;

public class SAMException extends SmartCardException {

    public SAMException(String message, int code) {
        super(message, code);
    }

    public SAMException(Throwable cause, String message, int code) {
        super(cause, message, code);
    }
}
