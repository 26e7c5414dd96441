/*
 * A SmartCardException subtype whose constructor forwards message and code unchanged.
 */
package com.ralvelor.nfclib.exceptions;

public class UltralightException extends SmartCardException {

    public UltralightException(String message, int code) {
        super(message, code);
    }
}
