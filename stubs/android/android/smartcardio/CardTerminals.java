package android.smartcardio;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SAM reader API's list of attached SAM readers (android.smartcardio, which no
 * registry serves).
 */
public final class CardTerminals {

    private final List<CardTerminal> terminals;

    CardTerminals(List<CardTerminal> terminals) {
        this.terminals = terminals;
    }

    public List<CardTerminal> list() throws CardException {
        return new ArrayList<>(terminals);
    }
}
