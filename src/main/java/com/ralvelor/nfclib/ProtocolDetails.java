/*
 * A plain mutable holder whose public fields the TagReader subclasses fill directly in
 * getProtocolDetails.
 */
package com.ralvelor.nfclib;

/**
 * What the reader knows of the card: its UID and protocol parameters. Fields a protocol does not
 * have stay at their defaults.
 */
public class ProtocolDetails {

    public byte[] uid = null;

    /** NFC-A ATQA */
    public byte[] atqa = null;

    /** NFC-A SAK */
    public short sak = 0;

    /** ISO-DEP historical bytes of the ATS */
    public byte[] historicalBytes = null;

    /**
     * -1 means that no reader has set a maximum frame length.
     */
    public int maxTransceiveLength = -1;

    /** NFC-V DSFID */
    public byte dsfid = 0;

    /** NFC-V response flags */
    public byte nfcVResponseFlags = 0;
}
