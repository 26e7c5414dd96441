/*
 * Wraps a private DESFireEV1 built from the same modules and exposes only getType,
 * isCardDESFireEV1 and getReader, each forwarded to that object. isCardDESFireEV1 therefore still
 * sends GetVersion to the card.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.sysinterfaces.IReader;

/**
 * The DESFire the card factory hands out without a DESFire EV1 licence: it tells the card's type
 * and gives its reader, and offers no card operation.
 */
public class DESFireBasic implements IDESFireEV1 {

    private final DESFireEV1 card;

    public DESFireBasic(CustomModules customModules) {
        card = new DESFireEV1(customModules);
    }

    @Override
    public IDESFireConstants.Type getType() {
        return card.getType();
    }

    @Override
    public boolean isCardDESFireEV1() {
        return card.isCardDESFireEV1();
    }

    @Override
    public IReader getReader() {
        return card.getReader();
    }
}
