package android.smartcardio;

/**
 * Stand-in for the SAM reader API's logical channel to a SAM (android.smartcardio, which no
 * registry serves). A SAM reader is a device: no channel exists on this machine.
 */
public abstract class CardChannel {

    public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;
}
