/*
 * Hands out Plus card objects, each built fresh on the caller's modules and protocol details.
 * Before returning a card, withKeyStore checks the library's key store type. For the hardware
 * store it points PlusHardwareBridge's shared static fields at that store's SAM and at the new
 * card's modules, so the most recent card sets them for all cards.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.keystore.common.KeyStoreFactory;
import com.ralvelor.nfclib.keystore.hardware.HardwareKeyStore;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * Singleton factory of the MIFARE Plus X, S and SE cards. A card handed out while the library's
 * key store is the hardware key store works through its SAM (PlusHardwareBridge).
 */
public class PlusFactory {

    /**
     * Created lazily on the first call that passes the licence check, then reused.
     */
    private static PlusFactory instance = null;

    protected PlusFactory() {
    }

    /**
     * The licence is checked on every call, like the other card factories do.
     */
    public static PlusFactory getInstance() {
        // An invalid licence throws an unchecked exception even when the instance already exists.
        if (!LicenseManager.isLicenseValid()) {
            throw new RuntimeException("No valid licence for MIFARE Plus");
        }
        if (instance == null) {
            instance = new PlusFactory();
        }
        return instance;
    }

    public IPlusX getPlusX(CustomModules customModules, ProtocolDetails protocolDetails) {
        return withKeyStore(new PlusX(customModules, protocolDetails), customModules);
    }

    public IPlusS getPlusS(CustomModules customModules, ProtocolDetails protocolDetails) {
        return withKeyStore(new PlusS(customModules, protocolDetails), customModules);
    }

    public IPlusSE getPlusSE(CustomModules customModules, ProtocolDetails protocolDetails) {
        return withKeyStore(new PlusSE(customModules, protocolDetails), customModules);
    }

    /**
     * Generic, so each getter gets back its own card type unchanged.
     */
    private static <T extends PlusCardImpl> T withKeyStore(T card, CustomModules customModules) {
        if (NxpNfcLib.getInstance().getKeyStoreType() == KeyStoreFactory.KeyStoreType.HARDWARE) {
            PlusHardwareBridge.samAv2 = ((HardwareKeyStore) NxpNfcLib.getInstance().getKeyStore())
                    .getSamHardware();
            PlusHardwareBridge.customModules = customModules;
            // For a software key store, the flag and the bridge fields are left as they were.
            card.mIsHardwareKeyStorePresent = true;
        }
        return card;
    }

    /**
     * S and SE add no behaviour of their own; they only pair PlusCardImpl with the marker
     * interface.
     */
    private static final class PlusS extends PlusCardImpl implements IPlusS {
        PlusS(CustomModules customModules, ProtocolDetails protocolDetails) {
            super(customModules, protocolDetails);
        }
    }

    private static final class PlusSE extends PlusCardImpl implements IPlusSE {
        PlusSE(CustomModules customModules, ProtocolDetails protocolDetails) {
            super(customModules, protocolDetails);
        }
    }
}
