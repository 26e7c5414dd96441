/*
 * A checked exception with no message or cause; only its type tells the caller that detection has
 * ended.
 */
package com.ralvelor.nfclib;

/**
 * Thrown by the detectors once a card has been handed to the callback, to end the detection.
 */
public class CardDispatchedException extends Exception {

    public CardDispatchedException() {
    }
}
