package com.ralvelor.nfcliblite.cards;

import com.ralvelor.nfclib.desfire.IDESFireConstants;
import com.ralvelor.nfclib.sysinterfaces.IReader;

/**
 * A MIFARE DESFire EV1 card as the lite library offers it.
 */
public interface IDESFireEV1 {

    /**
     * @return the DESFire generation of the card
     */
    IDESFireConstants.Type getType();

    /**
     * @return the reader the card is reached through
     */
    IReader getReader();
}
