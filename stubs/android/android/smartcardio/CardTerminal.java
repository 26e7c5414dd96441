package android.smartcardio;

/**
 * Stand-in for the SAM reader API's SAM reader (android.smartcardio, which no registry serves).
 * A SAM reader is a device: none is attached to this machine.
 */
public abstract class CardTerminal {

    public abstract String getName();

    public abstract boolean isCardPresent() throws CardException;

    public abstract Card connect(String protocol) throws CardException;
}
