package android.smartcardio;

import java.util.Collections;

/**
 * Stand-in for the SAM reader API's terminal factory (android.smartcardio, which no registry
 * serves). A SAM reader is a device and is not rebuilt: this machine has none, so the factory's
 * type is "None" and it lists no terminals, as on a device without a SAM reader.
 */
public final class TerminalFactory {

    private final CardTerminals terminals = new CardTerminals(Collections.<CardTerminal>emptyList());

    /**
     * Made by the SAM reader service (ipc.CardService).
     */
    public TerminalFactory() {
    }

    public String getType() {
        return "None";
    }

    public CardTerminals terminals() {
        return terminals;
    }
}
