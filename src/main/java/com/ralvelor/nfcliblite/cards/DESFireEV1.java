/*
 * Wraps the full library's DESFire EV1 card for the lite library. getInstance reads the ATQA and
 * SAK through NfcA, builds an IsoDep reader and the library modules, and asks DESFireFactory for
 * the card. It keeps the card only if the card both reports and confirms that it is an EV1, and
 * the wrapper then passes getType and getReader through.
 */
package com.ralvelor.nfcliblite.cards;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.IsoDepReader;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.desfire.IDESFireConstants;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.io.IOException;

/**
 * A MIFARE DESFire EV1 card as the lite library offers it: the card the DESFire factory hands out,
 * once the card has told that it is an EV1.
 */
public final class DESFireEV1 implements IDESFireEV1 {

    /**
     * The card from DESFireFactory, to which every accessor delegates.
     */
    private final com.ralvelor.nfclib.desfire.IDESFireEV1 desFire;

    private DESFireEV1(com.ralvelor.nfclib.desfire.IDESFireEV1 desFire) {
        this.desFire = desFire;
    }

    /**
     * Returns null if the tag has no IsoDep or the card is not a DESFire EV1.
     */
    public static IDESFireEV1 getInstance(Tag tag) {
        IsoDep isoDep = IsoDep.get(tag);

        // This return and the NfcA check below both happen before any reader is made, so nothing
        // is left to close.
        if (isoDep == null)
            return null;

        LibraryManager libraryManager = new LibraryManager();

        NfcA nfcA = NfcA.get(tag);

        if (nfcA == null)
            return null;

        // The ATQA and SAK are read before NfcA is closed, because IsoDepReader and
        // ProtocolDetails need them.
        byte[] atqa = nfcA.getAtqa();
        short sak = nfcA.getSak();

        try {
            // Android allows only one connected technology per tag, so NfcA is closed before
            // IsoDep is used.
            nfcA.close();
        } catch (IOException e) {
            NxpLogUtils.e("NXPNFCLIBLITE", e.getMessage(), e);
        }

        IsoDepReader isoDepReader = new IsoDepReader(isoDep, atqa, sak);
        libraryManager.setApduHandler(new AndroidApduHandler(isoDepReader));
        libraryManager.setLogger(new NxpLogUtils());

        // ProtocolDetails gives DESFireFactory the historical bytes, the tag's UID and the SAK.
        ProtocolDetails protocolDetails = new ProtocolDetails();
        protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
        protocolDetails.uid = isoDep.getTag().getId();
        protocolDetails.sak = sak;

        com.ralvelor.nfclib.desfire.IDESFireEV1 desFire = DESFireFactory.getInstance()
                .getDESFire(libraryManager.getSupportModules(), protocolDetails);

        // Three tests must pass: a card was returned, its type is DESFIRE_EV1, and
        // isCardDESFireEV1 confirms it.
        if (desFire != null && desFire.getType() == IDESFireConstants.Type.DESFIRE_EV1
                && desFire.isCardDESFireEV1()) {
            return new DESFireEV1(desFire);
        }

        try {
            // A rejected card's reader is closed before null is returned, and a failure to close
            // is only logged.
            isoDepReader.close();
        } catch (ReaderException e) {
            NxpLogUtils.e("NXPNFCLIBLITE", e.getMessage(), e);
        }
        return null;
    }

    @Override
    public IDESFireConstants.Type getType() {
        return desFire.getType();
    }

    @Override
    public IReader getReader() {
        return desFire.getReader();
    }
}
