package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.sysinterfaces.IReader;

/**
 * A MIFARE DESFire EV1 card as the card factory hands it out.
 */
public interface IDESFireEV1 {

    /**
     * @return the DESFire generation this object speaks to
     */
    IDESFireConstants.Type getType();

    /**
     * Asks the card for its version.
     *
     * @return true if the card reports itself as a DESFire EV1
     */
    boolean isCardDESFireEV1();

    /**
     * @return the reader the card is reached through
     */
    IReader getReader();
}
