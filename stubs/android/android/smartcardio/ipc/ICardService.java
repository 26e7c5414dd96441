package android.smartcardio.ipc;

import android.smartcardio.TerminalFactory;

/**
 * Stand-in for the SAM reader API's connection to the SAM reader service (android.smartcardio,
 * which no registry serves).
 */
public interface ICardService {

    TerminalFactory getTerminalFactory();

    void releaseService();
}
