package android.smartcardio;

/**
 * Stand-in for the SAM reader API's connection to the SAM in a reader (android.smartcardio,
 * which no registry serves). A SAM reader is a device: no card is connected on this machine.
 */
public abstract class Card {

    public abstract CardChannel getBasicChannel();

    public abstract void disconnect(boolean reset) throws CardException;
}
