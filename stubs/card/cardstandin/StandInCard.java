package cardstandin;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Stand-in for an NFC card, which is a device and is not rebuilt here: a card memory behind the
 * library's IReader that answers the frames the library's card classes send. Each subclass answers
 * the commands of one card family, with no card cryptography. Used by the tests and the README's
 * example only.
 */
public abstract class StandInCard implements IReader {

    protected final ProtocolDetails details = new ProtocolDetails();
    private boolean connected;

    protected StandInCard(byte[] uid) {
        details.uid = uid;
    }

    @Override
    public void connect() throws ReaderException {
        // Connecting always succeeds, as if a card were always in the field.
        connected = true;
    }

    @Override
    public void close() throws ReaderException {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public byte[] transceive(byte[] frame) throws IOException {
        if (!connected) {
            throw new IOException("Tag was lost.");
        }
        return answer(frame);
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        return details;
    }

    /** The card's reply to one frame, as the card family's protocol gives it. */
    protected abstract byte[] answer(byte[] frame) throws IOException;
}
