/*
 * Wraps an IReader as the IApduHandler that card classes send frames through. apduExchange
 * connects the reader when it is not connected and then hands the frame to its transceive, so
 * callers need not call connect first.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Passes each frame through the reader unchanged, connecting the reader first when it is closed.
 */
public class AndroidApduHandler implements IApduHandler {

    private final IReader reader;

    public AndroidApduHandler(IReader reader) {
        this.reader = reader;
    }

    @Override
    public byte[] apduExchange(byte[] data) throws IOException {
        if (!reader.isConnected()) {
            try {
                reader.connect();
            } catch (ReaderException e) {
                // A failed connect reaches the caller as an IOException, the only checked
                // exception apduExchange declares, with the ReaderException kept as its cause.
                throw new IOException(e.getMessage(), e);
            }
        }
        return reader.transceive(data);
    }

    @Override
    public IReader getReader() {
        return reader;
    }
}
