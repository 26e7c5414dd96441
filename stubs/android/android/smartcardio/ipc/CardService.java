package android.smartcardio.ipc;

import android.content.Context;
import android.smartcardio.TerminalFactory;

/**
 * Stand-in for the SAM reader API's service (android.smartcardio, which no registry serves). On a
 * device the service app gives access to the attached SAM readers. A SAM reader is a device and is
 * not rebuilt: this machine has none, so the service gives a terminal factory with no terminals.
 */
public final class CardService implements ICardService {

    private CardService() {
    }

    public static ICardService getInstance(Context context) {
        return new CardService();
    }

    @Override
    public TerminalFactory getTerminalFactory() {
        return new TerminalFactory();
    }

    @Override
    public void releaseService() {
    }
}
