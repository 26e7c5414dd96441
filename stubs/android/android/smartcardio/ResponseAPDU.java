package android.smartcardio;

/**
 * Stand-in for the SAM reader API's response APDU (android.smartcardio, which no registry
 * serves): the SAM's answer, its data followed by the status word SW1 SW2.
 */
public final class ResponseAPDU {

    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
        if (apdu.length < 2) {
            throw new IllegalArgumentException("A response holds at least SW1 and SW2");
        }
        this.apdu = apdu.clone();
    }

    public int getSW1() {
        return apdu[apdu.length - 2] & 0xff;
    }

    public int getSW2() {
        return apdu[apdu.length - 1] & 0xff;
    }

    public int getSW() {
        return (getSW1() << 8) | getSW2();
    }

    public byte[] getBytes() {
        return apdu.clone();
    }
}
