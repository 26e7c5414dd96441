/*
 * A SmartCardException subtype whose constructor passes message and code straight up.
 */
package com.ralvelor.nfclib.exceptions;

public class ClassicException extends SmartCardException {

    public ClassicException(String message, int code) {
        super(message, code);
    }
}
