/*
 * Holds only the Type enum; card classes report one of its two values through getType.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Constants shared by the DESFire card classes.
 */
public interface IDESFireConstants {

    /**
     * The DESFire generation a card object speaks to.
     */
    enum Type {
        DESFIRE_EV1,
        DESFIRE_EV2
    }
}
