/*
 * Base class for the platform-technology readers. It keeps the TagTechnology and implements
 * connect, close and isConnected over it, wrapping any IOException in a ReaderException.
 * Subclasses supply transceive and getProtocolDetails, and they start their details from
 * newDetails so that every result carries the UID.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.TagTechnology;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * The connection handling that the readers of the Android tag technologies share.
 */
abstract class TagReader implements IReader {

    private final TagTechnology tech;

    TagReader(TagTechnology tech) {
        this.tech = tech;
    }

    @Override
    public void connect() throws ReaderException {
        // The early return lets connect be called again on an open reader without another platform
        // connect.
        if (tech.isConnected()) {
            return;
        }
        try {
            tech.connect();
        } catch (IOException e) {
            throw new ReaderException(e, e.getMessage());
        }
    }

    @Override
    public void close() throws ReaderException {
        try {
            tech.close();
        } catch (IOException e) {
            throw new ReaderException(e, e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return tech.isConnected();
    }

    /**
     * @return details holding the tag's UID
     */
    ProtocolDetails newDetails() {
        ProtocolDetails details = new ProtocolDetails();
        // The UID comes from the Tag behind the technology, so it is available even when the
        // technology is not connected.
        details.uid = tech.getTag().getId();
        return details;
    }
}
