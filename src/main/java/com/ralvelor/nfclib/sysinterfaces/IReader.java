/*
 * Declares the link to a single card: connect opens it, transceive exchanges raw frames while
 * isConnected holds, and close ends it. getProtocolDetails reports the card's UID and protocol
 * parameters.
 */
package com.ralvelor.nfclib.sysinterfaces;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;

import java.io.IOException;

/**
 * A connection to one card.
 */
public interface IReader {

    void connect() throws ReaderException;

    void close() throws ReaderException;

    boolean isConnected();

    /**
     * Sends a complete frame to the connected card and returns the card's reply unchanged.
     *
     * @throws IOException when the card is lost or does not answer
     */
    byte[] transceive(byte[] data) throws IOException;

    /**
     * @return the card's UID and protocol parameters, as the reader knows them
     */
    ProtocolDetails getProtocolDetails();
}
