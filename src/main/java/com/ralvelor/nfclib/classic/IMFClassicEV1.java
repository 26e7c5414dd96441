/*
 * Adds two EV1 operations to IMFClassic: an originality check that answers true or false, and a
 * load-modulation setting that takes a key and one of the two strengths in EnumLoadModulation.
 */
package com.ralvelor.nfclib.classic;

/**
 * A MIFARE Classic EV1 card: a Classic card with an originality signature and a settable load
 * modulation.
 */
public interface IMFClassicEV1 extends IMFClassic {

    boolean doOriginalityCheck();

    boolean setLoadModulationStrength(byte[] key, EnumLoadModulation modulation);

    /**
     * The load modulation strengths a card can be set to.
     */
    enum EnumLoadModulation {
        EnumLoadModulationLow,
        EnumLoadModulationHigh
    }
}
