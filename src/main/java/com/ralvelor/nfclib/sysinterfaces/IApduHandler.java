/*
 * Declares the transport through which card code sends its frames.
 */
package com.ralvelor.nfclib.sysinterfaces;

import java.io.IOException;

/**
 * Exchanges raw frames with the card behind a reader.
 */
public interface IApduHandler {

    /**
     * Sends the frame as it is and returns the card's reply as it is.
     *
     * @throws IOException when the reader cannot connect, or the card is lost or does not answer
     */
    byte[] apduExchange(byte[] data) throws IOException;

    /**
     * The reader this handler exchanges through.
     */
    IReader getReader();
}
