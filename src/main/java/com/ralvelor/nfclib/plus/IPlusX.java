package com.ralvelor.nfclib.plus;

/**
 * A MIFARE Plus X card.
 */
public interface IPlusX extends IPlus {

    /**
     * @return whether the card answers the Plus protocol
     */
    boolean isCardPlus();
}
