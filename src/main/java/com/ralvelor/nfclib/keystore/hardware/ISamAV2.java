/*
 * Declares the SAM calls grouped by card family. Multi-step card operations are split into a Part1
 * call that returns bytes and a Part2 call that takes the following data and returns nothing.
 * Failures of card-side calls surface as SAMException, while changeKeyEntry throws
 * GeneralSecurityException and SmartCardException instead.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.security.GeneralSecurityException;

/**
 * A SAM AV2: what the card classes ask of it (card authentication, MACs and ciphering, key
 * changes) and the key entry changes of the hardware key store. SamAV2 implements it.
 */
public interface ISamAV2 {

    byte getExtSetFlag(byte... flags);

    /**
     * Takes the whole key-entry change in one call, including the AES-128 configuration session
     * settings and the new key value and version. It is the only method here that declares
     * GeneralSecurityException.
     */
    void changeKeyEntry(int keyEntryNoToChange, int noOfKeyEntries, int maxKeyEntrySize,
                        byte missingAuthDelayBitMask, byte[] missingAuthDelayValsArray,
                        byte newKeyEntryNoToChange, byte symmetricOrAsymmetricKeyTypes,
                        byte optionType, byte keyEntryChangabilityAccessCondition,
                        byte[] AES128ConfigSessionSettings, byte[] changeKeyValue,
                        byte changeKeyVersion) throws GeneralSecurityException, SmartCardException;

    // MIFARE Plus
    byte[] authenticateMfPlusPart1(byte mode, int schemeType, int authKeyNumber,
                                   byte[] capabilitiesForPCD, byte[] capabilitiesForPICC)
            throws SAMException;

    /**
     * Returns nothing, so its outcome is known only from whether SAMException is thrown.
     */
    void authenticateMfPlusPart2(byte[] prevData) throws SAMException;

    /**
     * combinedReadMfPlus and combinedWriteMfPlus each take a communication-setting byte and a
     * command header, and return the SAM's bytes.
     */
    byte[] combinedReadMfPlus(byte communicationSetting, byte[] cmdHeader) throws SAMException;

    byte[] combinedWriteMfPlus(byte pCommunicationSetting, byte[] pCmdHeader) throws SAMException;

    byte[] changeKeyMfPlusPart1(byte pKeyNoDes, int pVerNewKey, int pInfo, int pModeCode,
                                byte[] pDivInput) throws SAMException;

    void changeKeyMfPlusPart2(byte[] pData) throws SAMException;

    // DESFire and Ultralight C
    byte getPiccAuthModeFlag(byte... flags);

    /**
     * authMode is a byte here but an int in isoAuthenticatePICCPart1. Both take a key number, a
     * key version, the card's response and a diversification input.
     */
    byte[] authenticatePICCPart1(byte authMode, int keyNo, int keyVersion, byte[] piccResponse,
                                 byte[] divInput) throws SAMException;

    void authenticatePICCPart2(byte[] piccResponse) throws SAMException;

    byte[] isoAuthenticatePICCPart1(int authMode, int keyNo, int keyVersion, byte[] piccResponse,
                                    byte[] divInput) throws SAMException;

    void isoAuthenticatePICCPart2(byte[] piccResponse) throws SAMException;

    /**
     * getPiccKeyCompMethod and getPiccKeyConfig build parameter bytes from their arguments and
     * declare no exception, unlike the calls that talk to the SAM.
     */
    byte getPiccKeyCompMethod(byte... pKeyCompMethod);

    byte getPiccKeyConfig(byte pKeySettings, boolean pUseAES);

    /**
     * Returns its bytes from a single call, unlike the two-part changeKeyMfPlusPart1 and
     * changeKeyMfPlusPart2.
     */
    byte[] changeKeyPICC(int pKeyNoCard, int pKeyNoCardInfo, int pVerNewKeyInfo, int pKeyNoDes,
                         int pVerNewKey, int pInfo, byte[] pDivInput) throws SAMException;

    // Secure messaging
    void verifyMac(byte num, byte[] data) throws SAMException;

    /**
     * generateMac returns the MAC bytes, while verifyMac has no result other than throwing
     * SAMException.
     */
    byte[] generateMac(byte macNumber, byte[] macData) throws SAMException;

    byte[] encipherData(byte cmdno, byte[] commandString) throws SAMException;

    /**
     * decipherData takes an explicit length along with the data, where encipherData takes a
     * command number.
     */
    byte[] decipherData(byte[] param, int len) throws SAMException;
}
