package com.ralvelor.nfcliblite;

import android.nfc.Tag;

/**
 * A lite-library callback that is also told of each new tag before its card is detected.
 */
public abstract class Nxpnfcliblitecallback implements Inxpnfcliblitecallback {

    /**
     * @param tag the tag just delivered, before detection runs on it
     */
    public abstract void onNewTagDetected(Tag tag);
}
