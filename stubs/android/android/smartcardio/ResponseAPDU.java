package android.smartcardio;

/**
 * Stand-in for the SAM reader API's response APDU (android.smartcardio, which no registry
 * serves): the SAM's answer, its data followed by the status word SW1 SW2. A SAM reader is a
 * device: no answer comes on this machine.
 */
public abstract class ResponseAPDU {

    public abstract int getSW1();

    public abstract int getSW2();

    public abstract int getSW();

    public abstract byte[] getBytes();
}
