package android.smartcardio;

/**
 * Stand-in for the SAM reader API's command APDU (android.smartcardio, which no registry serves):
 * the bytes of one command to the SAM.
 */
public final class CommandAPDU {

    private final byte[] apdu;

    public CommandAPDU(byte[] apdu) {
        this.apdu = apdu.clone();
    }
}
