package android.smartcardio;

/**
 * Stand-in for the SAM reader API's command APDU (android.smartcardio, which no registry serves):
 * one command to the SAM. A SAM reader is a device: no channel here takes the command.
 */
public final class CommandAPDU {

    public CommandAPDU(byte[] apdu) {
    }
}
