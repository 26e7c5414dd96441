/*
 * Exposes an ICodeSLIX2 through IICodeSLIX2 by forwarding every SLIX2 method unchanged to the same
 * object that is also handed to BaseICodeWrapper. Arguments, return values and exceptions pass
 * straight through, so the wrapper adds no checks and no state of its own. Any order of calls the
 * tag needs is left for ICodeSLIX2 to keep. Unlike the other ICODE wrappers, the constructor sets
 * no tag type on the wrapped object.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * An ICODE SLIX2 without the advanced licence. The factory wraps a full ICodeSLIX2 here, so
 * every SLIX2 command goes to it (the lite library checks the SLIX2 originality signature).
 */
public class SLIX2Wrapper extends BaseICodeWrapper implements IICodeSLIX2 {

    /**
     * This is the same object that is given to super, kept with its ICodeSLIX2 type so that the
     * SLIX2 methods can be called on it without a cast.
     */
    private final ICodeSLIX2 slix2;

    public SLIX2Wrapper(ICodeSLIX2 icode) {
        super(icode);
        this.slix2 = icode;
    }

    @Override
    public byte[] writeEasId(byte[] easId) throws IOException, SmartCardException {
        // Returns whatever ICodeSLIX2.writeEasId returns; the EAS identifier array is passed on as
        // is.
        return slix2.writeEasId(easId);
    }

    /**
     * Each set, write and lock password method below forwards to the ICodeSLIX2 method of the same
     * name for one password (EAS/AFI, destroy, privacy, read, write or signature) and does not
     * touch any state of this wrapper.
     */
    @Override
    public void setPasswordEasAfi(byte[] password) throws IOException, SmartCardException {
        slix2.setPasswordEasAfi(password);
    }

    @Override
    public void setPasswordDestroy(byte[] password) throws IOException, SmartCardException {
        slix2.setPasswordDestroy(password);
    }

    @Override
    public void setPasswordPrivacy(byte[] password) throws IOException, SmartCardException {
        slix2.setPasswordPrivacy(password);
    }

    @Override
    public void setPasswordRead(byte[] password) throws IOException, SmartCardException {
        slix2.setPasswordRead(password);
    }

    @Override
    public void setPasswordWrite(byte[] password) throws IOException, SmartCardException {
        slix2.setPasswordWrite(password);
    }

    @Override
    public void setPasswordSignature(byte[] password) throws IOException, SmartCardException {
        slix2.setPasswordSignature(password);
    }

    /**
     * Only the read, write, EAS/AFI, destroy and privacy passwords have write and lock methods
     * here; the signature password has only a set method.
     */
    @Override
    public void writePasswordRead(byte[] password) throws IOException, SmartCardException {
        slix2.writePasswordRead(password);
    }

    @Override
    public void writePasswordWrite(byte[] password) throws IOException, SmartCardException {
        slix2.writePasswordWrite(password);
    }

    @Override
    public void lockPasswordRead() throws IOException, SmartCardException {
        slix2.lockPasswordRead();
    }

    @Override
    public void lockPasswordWrite() throws IOException, SmartCardException {
        slix2.lockPasswordWrite();
    }

    @Override
    public void writePasswordEasAfi(byte[] password) throws IOException, SmartCardException {
        slix2.writePasswordEasAfi(password);
    }

    @Override
    public void writePasswordDestroy(byte[] password) throws IOException, SmartCardException {
        slix2.writePasswordDestroy(password);
    }

    @Override
    public void writePasswordPrivacy(byte[] password) throws IOException, SmartCardException {
        slix2.writePasswordPrivacy(password);
    }

    @Override
    public void lockPasswordEasAfi() throws IOException, SmartCardException {
        slix2.lockPasswordEasAfi();
    }

    @Override
    public void lockPasswordDestroy() throws IOException, SmartCardException {
        slix2.lockPasswordDestroy();
    }

    @Override
    public void lockPasswordPrivacy() throws IOException, SmartCardException {
        slix2.lockPasswordPrivacy();
    }

    /**
     * Takes the SLIX2 parameter list (AFI, option flag, mask length and mask, option and pstr),
     * which differs from the one SLIXWrapper overrides; all seven values are passed through
     * untouched.
     */
    @Override
    public byte[] inventoryRead(byte flags, byte afi, boolean optionFlag, byte maskLength, byte[] mask,
            byte option, byte pstr)
            throws IOException, SmartCardException {
        return slix2.inventoryRead(flags, afi, optionFlag, maskLength, mask, option, pstr);
    }

    /**
     * Same arguments as inventoryRead except optionFlag, forwarded in the same order.
     */
    @Override
    public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte option,
            byte pstr)
            throws IOException, SmartCardException {
        return slix2.fastInventoryRead(flags, afi, maskLength, mask, option, pstr);
    }

    /**
     * Here the block range is given as the first block and then the count.
     */
    @Override
    public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlock, int numBlocks)
            throws IOException, SmartCardException {
        return slix2.getMultipleBlockSecurityStatus(flags, firstBlock, numBlocks);
    }

    @Override
    public byte[] readMultipleBlocks(byte flags, int firstBlock, int numBlocks)
            throws IOException, SmartCardException {
        return slix2.readMultipleBlocks(flags, firstBlock, numBlocks);
    }

    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException {
        return slix2.passwordProtectAfi();
    }

    /**
     * destroy and enablePrivacy pass the caller's current password straight to ICodeSLIX2; the
     * wrapper neither masks nor copies it.
     */
    @Override
    public byte[] destroy(byte[] currentPassword) throws IOException, SmartCardException {
        return slix2.destroy(currentPassword);
    }

    @Override
    public byte[] enablePrivacy(byte[] currentPassword) throws IOException, SmartCardException {
        return slix2.enablePrivacy(currentPassword);
    }

    @Override
    public void sixtyfourbitPasswordProtection() throws IOException, SmartCardException {
        slix2.sixtyfourbitPasswordProtection();
    }

    /**
     * Returns the result of ICodeSLIX2 as is, and any exception it raises reaches the caller
     * unchanged.
     */
    @Override
    public boolean doOriginalityCheck() throws IOException, SmartCardException {
        return slix2.doOriginalityCheck();
    }

    @Override
    public void protectPage(byte pageProtection, byte blockNumber) throws IOException, SmartCardException {
        slix2.protectPage(pageProtection, blockNumber);
    }

    @Override
    public byte[] lockPageProtectionCondition(byte data) throws IOException, SmartCardException {
        return slix2.lockPageProtectionCondition(data);
    }

    /**
     * The argument order is the count first and then the first block, the reverse of
     * readMultipleBlocks and getMultipleBlockSecurityStatus. The values are forwarded in that same
     * order.
     */
    @Override
    public byte[] getMultipleBlockProtectionStatus(int numBlocks, int firstBlock)
            throws IOException, SmartCardException {
        return slix2.getMultipleBlockProtectionStatus(numBlocks, firstBlock);
    }

    @Override
    public byte[] readSignature() throws IOException, SmartCardException {
        return slix2.readSignature();
    }

    /**
     * readCounter and incrementCounter pass the int values through with no range check in this
     * class.
     */
    @Override
    public int readCounter() throws IOException, SmartCardException {
        return slix2.readCounter();
    }

    @Override
    public void incrementCounter(int count) throws IOException, SmartCardException {
        slix2.incrementCounter(count);
    }

    /**
     * The options, the protection byte and the current password are forwarded in the order
     * received.
     */
    @Override
    public byte[] easAlarm(byte options, byte protection, byte[] currentPassword)
            throws IOException, SmartCardException {
        return slix2.easAlarm(options, protection, currentPassword);
    }
}
