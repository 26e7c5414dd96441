package android.smartcardio;

/**
 * Stand-in for the SAM reader API's exception (android.smartcardio, which no registry serves):
 * a failed exchange with the SAM reader.
 */
public class CardException extends Exception {

    public CardException(String message) {
        super(message);
    }
}
