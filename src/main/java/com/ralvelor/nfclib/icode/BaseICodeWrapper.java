/*
 * Forwards every IICode call, unchanged, to a single wrapped ICode. It adds no checks, caching or
 * conversion, so results, exceptions and side effects are exactly those of the wrapped card. All
 * state lives in that card; the wrapper holds only the reference. It also builds the unchecked
 * refusal that the subclasses throw for commands outside the licence.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * What ICodeFactory hands out without the advanced licence: an ICODE tag that answers the commands
 * common to every ICODE (ISO/IEC 15693, EAS and NDEF) through the card it wraps. The subclasses
 * give the wrapped card its type; a family's own commands are not part of this licence.
 */
public class BaseICodeWrapper implements IICode {

    /**
     * The one card every method delegates to; being final, it binds a wrapper to one card for its
     * whole life.
     */
    protected final ICode icode;

    /**
     * Stores the reference without a null check, so a null card fails only later, with
     * NullPointerException on the first delegated call.
     */
    public BaseICodeWrapper(ICode icode) {
        this.icode = icode;
    }

    /**
     * @return the refusal of a command outside this licence
     */
    static UnsupportedOperationException notLicensed() {
        // Returns the exception rather than throwing it, so callers write throw notLicensed().
        // Being unchecked, it needs no throws clause and is not caught by catch blocks for
        // IOException or SmartCardException.
        return new UnsupportedOperationException("This command needs the advanced licence");
    }

    @Override
    public ICode.CardDetails getCardDetails() throws SmartCardException {
        return icode.getCardDetails();
    }

    @Override
    public IReader getReader() {
        return icode.getReader();
    }

    @Override
    public String getTagName() {
        return icode.getTagName();
    }

    @Override
    public String getTagDeliveryType() {
        return icode.getTagDeliveryType();
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException {
        // Only IOException is declared here, so a raw exchange never reports a SmartCardException
        // through this method.
        return icode.transceive(data);
    }

    @Override
    public byte[] inventory(byte flags, byte afi, byte maskLen, byte[] mask)
            throws IOException, SmartCardException {
        // maskLen and mask go through without being checked against each other; any consistency
        // check belongs to the wrapped card.
        return icode.inventory(flags, afi, maskLen, mask);
    }

    @Override
    public void stayQuiet(byte flags) throws IOException, SmartCardException {
        icode.stayQuiet(flags);
    }

    @Override
    public byte[] readSingleBlock(byte flags, byte block) throws IOException, SmartCardException {
        // Block numbers arrive as signed Java bytes and are passed on as they are, so block 200
        // travels as (byte) 200, which is -56.
        return icode.readSingleBlock(flags, block);
    }

    @Override
    public void writeSingleBlock(byte flags, byte block, byte[] data) throws IOException, SmartCardException {
        icode.writeSingleBlock(flags, block, data);
    }

    @Override
    public byte[] lockBlock(byte flags, byte block) throws IOException, SmartCardException {
        return icode.lockBlock(flags, block);
    }

    @Override
    public void select(byte flags) throws IOException, SmartCardException {
        icode.select(flags);
    }

    @Override
    public void resetToReady(byte flags) throws IOException, SmartCardException {
        icode.resetToReady(flags);
    }

    @Override
    public void writeAfi(byte flags, byte afi) throws IOException, SmartCardException {
        icode.writeAfi(flags, afi);
    }

    @Override
    public void lockAfi(byte flags) throws IOException, SmartCardException {
        icode.lockAfi(flags);
    }

    @Override
    public void writeDsfid(byte flags, byte dsfid) throws IOException, SmartCardException {
        icode.writeDsfid(flags, dsfid);
    }

    @Override
    public void lockDsfid(byte flags) throws IOException, SmartCardException {
        icode.lockDsfid(flags);
    }

    @Override
    public boolean isPresent() throws SmartCardException {
        // Declares only SmartCardException, unlike the commands around it, so a presence check
        // cannot surface an IOException.
        return icode.isPresent();
    }

    @Override
    public byte[] getSystemInfo(byte flags) throws IOException, SmartCardException {
        return icode.getSystemInfo(flags);
    }

    @Override
    public int getBlocksize() {
        // This and getNumBlocks declare no exceptions and return whatever ints the wrapped card
        // reports.
        return icode.getBlocksize();
    }

    @Override
    public int getNumBlocks() {
        return icode.getNumBlocks();
    }

    @Override
    public void setEas(byte flags) throws IOException, SmartCardException {
        icode.setEas(flags);
    }

    @Override
    public void resetEas() throws IOException, SmartCardException {
        icode.resetEas();
    }

    @Override
    public void lockEas() throws IOException, SmartCardException {
        icode.lockEas();
    }

    @Override
    public byte[] easAlarm() throws IOException, SmartCardException {
        return icode.easAlarm();
    }

    @Override
    public byte[] getUID() {
        // Hands back the wrapped card's array as it is; no copy is made here.
        return icode.getUID();
    }

    @Override
    public boolean isNXP() {
        return icode.isNXP();
    }

    @Override
    public ICode.Icodetype getType() {
        // Reads the wrapped card's type, which the subclass constructors overwrite when they are
        // built.
        return icode.getType();
    }

    @Override
    public void formatT2T() throws IOException, SmartCardException {
        icode.formatT2T();
    }

    @Override
    public boolean isT2T() throws IOException, SmartCardException {
        return icode.isT2T();
    }

    @Override
    public boolean writeNDEF(INdefMessage message) throws IOException, SmartCardException {
        // The boolean result comes from the wrapped card and is passed back untouched.
        return icode.writeNDEF(message);
    }

    @Override
    public INdefMessage readNDEF() throws IOException, SmartCardException, FormatException {
        // Alone among these methods it also declares FormatException, from the ndef package.
        return icode.readNDEF();
    }

    @Override
    public void clear() throws IOException, SmartCardException {
        icode.clear();
    }
}
