/*
 * Wraps android.nfc.NdefMessage. The constructor parses the bytes at once, so every instance holds
 * a parsed message, and toByteArray serialises it again.
 */
package com.ralvelor.nfclib.ndef;

/**
 * An NDEF message, parsed and written by android.nfc.NdefMessage.
 */
public class NdefMessage implements INdefMessage {

    private final android.nfc.NdefMessage message;

    /**
     * @param data the message bytes without the TLV header
     * @throws FormatException when the bytes are not a well-formed NDEF message
     */
    public NdefMessage(byte[] data) throws FormatException {
        try {
            message = new android.nfc.NdefMessage(data);
        } catch (android.nfc.FormatException e) {
            // Rethrows as the library's own FormatException, keeping the message and the original
            // cause, so callers need not handle the android type.
            throw new FormatException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] toByteArray() {
        return message.toByteArray();
    }
}
