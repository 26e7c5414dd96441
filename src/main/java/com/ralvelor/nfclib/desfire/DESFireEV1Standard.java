/*
 * Builds a second DESFireEV1 from the modules object of an existing one and adds no behaviour of
 * its own.
 */
package com.ralvelor.nfclib.desfire;

/**
 * The DESFire EV1 the card factory hands out under a licence without the advanced features: the
 * given card object's modules, in a DESFireEV1 of its own (DESFireFactory.initializeSAM takes it as
 * a DESFireEV1).
 */
public class DESFireEV1Standard extends DESFireEV1 {

    public DESFireEV1Standard(DESFireEV1 desFireEV1) {
        super(desFireEV1.modules);
    }
}
