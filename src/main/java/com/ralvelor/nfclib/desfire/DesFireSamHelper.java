/*
 * Runs authentication, key changes and secured command exchange with a contactless card, handing
 * every cryptographic step to a SAM through the static samAv2 field while frames travel through
 * the transceiver from customModules. The three static fields are shared state and must be
 * assigned before any method runs, or the first use throws a NullPointerException. desFire holds
 * the session's command set, auth type and authenticated flag: the authentication methods write
 * them, and transceive reads them to choose MAC or encipher handling. authenticate picks a command
 * byte and runs samAuthenticate's two-pass exchange, which relays the card's challenge to the SAM
 * and the SAM's answer back to the card. transceive prepares the outgoing command, sends all its
 * chunks, collects further frames, then deciphers the reply or verifies its MAC.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

final class DesFireSamHelper {

    /**
     * SAM that computes every MAC, cipher and authentication step.
     */
    static ISamAV2 samAv2 = null;
    /**
     * Session object for the card. Its commandSet picks the framing, and authType and
     * authenticated are written after authentication and read by transceive.
     */
    static DESFireEV1 desFire = null;
    /**
     * Supplies the logger, byte utilities and the APDU transceiver used for every exchange.
     */
    static CustomModules customModules = null;

    /**
     * Maps the requested auth type to a card command byte (Native 0x0A, ISO 0x1A, AES 0xAA) and
     * runs the SAM-assisted exchange. If samAuthenticate throws, the session updates and the
     * counter increment below are skipped.
     */
    static void authenticate(DESFireEV1.AuthType authType, int samKeyNo, byte keyset,
                             int keyNo, byte authMode, byte[] diverse)
            throws IOException, GeneralSecurityException, SmartCardException{

        switch (authType){
            case Native:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "Native Authentication");
                samAuthenticate((byte) 0x0A, keyNo, samKeyNo, keyset, authMode, diverse);
                break;
            case ISO:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "ISO Authentication");
                samAuthenticate((byte) 0x1A, keyNo, samKeyNo, keyset, authMode, diverse);
                break;
            case AES:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "AES Authentication");
                samAuthenticate((byte) 0xAA, keyNo, samKeyNo, keyset, authMode, diverse);
                break;
            default:
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "Authentication: wrong mType");
                break;
        }
        // Stored so that transceive and verifyResponseMac later choose between the 4-byte and
        // 8-byte MAC handling.
        desFire.authType = authType;
        desFire.authenticated = true;
        LicenseManager.incrementCounter();
    }

    // Runs the two-pass authentication between card and SAM, using the command set of the card
    private static void samAuthenticate(byte command, int keyNo, int samKeyNo, byte keyset, byte authMode, byte[] diversify)
            throws DESFireException, IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "SAM authenticate PARAMETERS: iSamKeyNo: "+samKeyNo);
        byte[] samData, resp, piccRnd;
        try {
            // Step 1 framing depends on the card command set. Native sends the command byte plus
            // the key number and drops the leading status byte of the reply; a 9-byte reply yields
            // an 8-byte card challenge. ISO wraps the same two bytes as an APDU with class 0x90,
            // Lc 1 and Le 0x00, and drops the two trailing status bytes.
            switch (desFire.commandSet){
                case Native:
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "authenticate - Step 1");
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "Data Sending to Card: " + customModules.getUtility().dumpBytes(customModules.getUtility().append(command, new byte[]{(byte) keyNo})));
                    resp = customModules.getTransceive().apduExchange(customModules.getUtility().append(command, new byte[]{(byte) keyNo}));
                    DESFireEV1.checkNativeResponse(resp);
                    piccRnd = Arrays.copyOfRange(resp, 1, resp.length);
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "Data Reciveing from Card: " + customModules.getUtility().dumpBytes(piccRnd));
                    break;
                case ISO:
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "authenticate - Step 1");
                    resp = customModules.getTransceive().
                            apduExchange(new byte[]{(byte) 0x90, command, 0x00, 0x00, 0x01, (byte) keyNo, 0x00});
                    DESFireEV1.checkIsoResponse(resp);
                    piccRnd = Arrays.copyOfRange(resp, 0, resp.length - 2);
                    break;
                default:
                    throw new DESFireException("authenticate - invalid command set. Should not happen.", 3);
            }
            // The card challenge goes to the SAM with the mapped mode flag, the SAM key slot, the
            // key set and the optional diversification input. The SAM returns the answer to send
            // back to the card.
            samData = samAv2.authenticatePICCPart1(getAuthModeFlag(authMode), samKeyNo, keyset, piccRnd, diversify);
            // Step 2 sends the SAM's answer after 0xAF, framed as in step 1: Native prefixes the
            // byte, ISO builds class 0x90, Lc set to the answer length, the data and Le 0x00. The
            // card's reply, with status bytes removed, goes back to the SAM to complete the
            // exchange.
            switch (desFire.commandSet){
                case Native:
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "authenticate - Step 2");
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "Data Sending to Card: " + customModules.getUtility().dumpBytes(customModules.getUtility().append((byte) 0xAF, samData)));
                    resp = customModules.getTransceive().apduExchange(customModules.getUtility().append((byte) 0xAF, samData));
                    piccRnd = Arrays.copyOfRange(resp, 1, resp.length);
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "Data Reciveing from Card: " + customModules.getUtility().dumpBytes(piccRnd));
                    break;
                case ISO:
                    resp = customModules.getTransceive().
                            apduExchange(customModules.getUtility().append(
                                    new byte[][]{new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00,
                                            (byte) samData.length}, samData, new byte[]{0x00}}
                            ));
                    piccRnd = Arrays.copyOfRange(resp, 0, resp.length - 2);
                    break;
                default:
                    throw new DESFireException("authenticate - invalid command set. Should not happen.", 3);
            }
            samAv2.authenticatePICCPart2(piccRnd);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "authenticate RESULT:true");
        } catch (SAMException e) {
            throw new DESFireException(e, e.getMessage(), 1);
        }
    }
    // Bit 0 of the auth mode selects the first flag, bit 7 adds the second one
    private static byte getAuthModeFlag(byte authMode){
        byte value, auth, mappingMode;
        byte flagData1, flagData2;
        byte[] flagData = new byte[2];
        // Only bits 7 and 0 of authMode matter. For example, 0x81 gives flagData {0x01, 0x08} and
        // uses the two-byte overload, while 0x01 passes only 0x01. 0x80 gives {0x00, 0x08}, and
        // 0x00 passes 0x00 alone.
        mappingMode =(byte)(authMode & (byte) 0x80);
        value = mappingMode;
        if(value == (byte) 0x80)
            mappingMode = (byte) 0x01;
        else
            mappingMode = (byte) 0x00;
        auth = (byte)(authMode & (byte) 0x01);
        if(auth == (byte) 0x01)
            flagData1 = (byte) 0x01;
        else
            flagData1 = (byte) 0x00;
        flagData[0] = flagData1;
        if(mappingMode == (byte) 0x01)
        {
            flagData2 = (byte) 0x08;
            flagData[1] = flagData2;
        }

        // Bit 7 alone picks the SAM overload. The single-byte form never sees flagData[1].
        if(mappingMode == (byte) 0x01)
        {
            return samAv2.getPiccAuthModeFlag(flagData);

        }
        return samAv2.getPiccAuthModeFlag(flagData[0]);
    }

    /**
     * Changes key keyNo on the card with a cryptogram built by the SAM from the SAM key numbers,
     * key sets and diversification input passed through unchanged. The cryptogram is sent as plain
     * command 0xC4 after a key byte of keyNo OR'ed with myKeyType.code, and any data in the reply
     * is checked as a MAC by the SAM.
     */
    static void changeKey(int keyNo, int mappedKeyNo, byte mappedKeySet, int keyNoAuth, byte myKeysetSet, DESFireEV1.KeyType myKeyType, byte flagsA, byte flagsB, byte[] diverse)
            throws IOException, GeneralSecurityException, SmartCardException  {
        // Six option bytes for the SAM's key compilation method, each zero unless set below. Byte
        // 0 becomes 0x01 when the high nibble of the card's first key-settings byte is 0xE (as
        // with 0xEF) or when the target is key 0.
        final byte[] masterKeySettings = new byte[]{0,0,0,0,0,0};
        if((desFire.getKeySettings()[0] & 0xF0) == 0xE0 ||  keyNo==0) {
            masterKeySettings[0] = (byte) 0x01;
        }
        // Bit 0 of flagsA sets byte 1 to 0x04, and bit 0 of flagsB sets byte 3 to 0x02; either one
        // also sets byte 5 to 0x20. Bit 7 of flagsA and of flagsB sets bytes 2 and 4. Example:
        // flagsA 0x81 and flagsB 0x00 give {b0, 0x04, 0x10, 0, 0, 0x20}.
        if ((flagsA & (byte) 0x01) == (byte) 0x01) {
            masterKeySettings[1] = (byte) 0x04;
            masterKeySettings[5] = 0x20;
        }

        if ((flagsA & (byte) 0x80) == (byte) 0x80) {
            masterKeySettings[2] = (byte) 0x10;
        }

        if ((flagsB & (byte) 0x01) == (byte) 0x01) {
            masterKeySettings[3] = (byte) 0x02;
            masterKeySettings[5] = 0x20;
        }

        if ((flagsB & (byte) 0x80) == (byte) 0x80) {
            masterKeySettings[4] = (byte) 0x08;
        }

        final byte iPiccKeyCompMethod = samAv2.getPiccKeyCompMethod(masterKeySettings);
        // The boolean argument is true only when the target is key 0.
        final byte iPiccConfig = samAv2.getPiccKeyConfig((byte) keyNo, keyNo == 0);

        final byte[] samData = samAv2.changeKeyPICC(iPiccKeyCompMethod, iPiccConfig,
                mappedKeyNo, mappedKeySet, keyNoAuth, myKeysetSet, diverse);

        final DESFireCommand changeKey = new DESFireCommand((byte) 0xC4,
                new byte[]{(byte) (keyNo | myKeyType.code)},
                samData,
                DESFireEV1.CommunicationType.Plain, desFire.commandSet);
        final DESFireResponse response = new DESFireResponse(DESFireEV1.CommunicationType.Plain, desFire.commandSet);
        // All command chunks are sent first, each reply added to the response. Further frames are
        // then requested while response.complete is true.
        while(changeKey.pending){
            response.addFrame(customModules.getTransceive().apduExchange(changeKey.nextChunk()));
        }
        while(response.complete){
            response.addFrame(customModules.getTransceive().apduExchange(response.nextFrameRequest()));
        }
        DESFireEV1.checkResponse(response);
        final byte[] inData = response.data;
        // A reply without data skips the check. Otherwise the SAM gets the data length, cast to a
        // byte, together with the data.
        if(inData!=null) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "MAC Data To Verify: " + customModules.getUtility().dumpBytes(inData));
            samAv2.verifyMac((byte) inData.length, inData);
        }
    }

    /**
     * Runs the sequence named in the log lines: get a card challenge, let the SAM answer it
     * through external authenticate, then send the SAM's own challenge through internal
     * authenticate and give the card's reply to the SAM. Unlike authenticate, it sets the
     * authenticated flag but leaves desFire.authType unchanged.
     */
    static void isoAuthenticate(int keyNo, byte keySet, DESFireEV1.KeyType keyType)
            throws IOException, SmartCardException {

        int iKeyLength;
        int encKeySino;
        // The key type fixes the challenge length and the algorithm byte used by both authenticate
        // commands. DES and 2K3DES use 8 bytes and 2, 3K3DES uses 16 and 4, and AES uses 16 and 9.
        // Any other type throws code 3 before anything is sent.
        switch (keyType) {
            case DES:
            case TWOK3DES:
                iKeyLength = 8;
                encKeySino = 2;
                break;
            case THREEK3DES:
                iKeyLength = 16;
                encKeySino = 4;
                break;
            case AES:
                iKeyLength = 16;
                encKeySino = 9;
                break;
            default:
                throw new DESFireException("isoAuthenticate - " +
                        "invalid key mType. Should not happen.", 3);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "ISO Get Challenge..");
        final DESFireCommand getChallenge = new DESFireCommand((byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) iKeyLength, DESFireEV1.CommunicationType.Plain);

        final DESFireResponse response = new DESFireResponse(DESFireEV1.CommunicationType.Plain, desFire.commandSet);
        desFire.transceive(getChallenge, response);
        response.transceive();
        byte[] tempData = response.data;

        // Mode 0x00 is used here, with no diversification input.
        tempData = samAv2.isoAuthenticatePICCPart1(0x00, keyNo, keySet, tempData, null);

        // The SAM output ends with the challenge for the card; the rest goes to the external authenticate
        final byte[] samData = Arrays.copyOfRange(tempData, tempData.length - iKeyLength, tempData.length);
        // Example: with AES, a 48-byte SAM output splits into 32 leading bytes for external
        // authenticate and the last 16 as samData.
        tempData = Arrays.copyOfRange(tempData, 0, tempData.length - iKeyLength);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "ISO External Authenticate..");
        // The key reference byte is 0x00 when desFire.isoWrap is 0x00. Otherwise it is the low
        // nibble of keyNo with bit 7 set, so keyNo 3 gives 0x83.
        final DESFireCommand externalAuth = new DESFireCommand((byte) 0x82,
                (byte) encKeySino, (byte) (desFire.isoWrap == 0x00 ? 0x00 : ((keyNo & 0x0F) | 0x80)), tempData, DESFireEV1.CommunicationType.Plain);
        final DESFireResponse responseExternAuth = new DESFireResponse(DESFireEV1.CommunicationType.Plain, desFire.commandSet);
        desFire.transceive(externalAuth, responseExternAuth);
        responseExternAuth.transceive();

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "ISO Internal Authenticate..");
        // Requests a reply of twice the challenge length, 32 bytes for AES or 3K3DES, and hands
        // its data to the SAM to finish authentication.
        final DESFireCommand internalAuth = new DESFireCommand((byte) encKeySino,
                (byte) (desFire.isoWrap == 0x00 ? 0x00 : ((keyNo & 0x0F) | 0x80)), samData, (byte) (iKeyLength * 2), DESFireEV1.CommunicationType.Plain);
        final DESFireResponse responseIntAuth = new DESFireResponse(DESFireEV1.CommunicationType.Plain, desFire.commandSet);
        desFire.transceive(internalAuth, responseIntAuth);
        responseIntAuth.transceive();

        samAv2.isoAuthenticatePICCPart2(responseIntAuth.data);
        desFire.authenticated = true;
        LicenseManager.incrementCounter();
    }

    /**
     * Secures one command, sends it and processes the reply according to each side's communication
     * type. MACed commands carry the SAM's MAC as extraData. Enciphered commands have non-empty
     * data enciphered by the SAM, except ISO command-set frames whose first header byte is not
     * 0x90; those are sent as they are.
     */
    static void transceive(DESFireCommand command, DESFireResponse response) throws IOException, DESFireException{
        try {
            switch(command.communicationType){
                case MACed:
                    command.extraData = generateCommandMac(command);
                    break;
                case Enciphered:
                    if(!(command.commandSet == DESFireEV1.CommandSet.ISO && command.header[0] != (byte)0x90)){
                        if ((command.data == null) || (command.data.length == 0)){
                            if((command.header == null) || command.header.length == 0) {
                                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "encrypt - no data to encrypt.");
                            }else{
                                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "encrypt - no data to encrypt.");
                            }
                        }else{
                            command.data = samAv2.encipherData((byte)0x00, command.data);
                        }
                    }else {
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "Encryption not in ISO command set supported");
                    }
                    break;
                case Plain:
                    if ((desFire.authType!= DESFireEV1.AuthType.Native) & desFire.authenticated) {
                        generateCommandMac(command);
                    }
                    break;
                default:
                    break;
            }

            byte[] inData;
            byte[] cmdData;
            // Every chunk is sent and its reply added before further frames are requested while
            // response.complete stays true.
            while(command.pending){
                cmdData = command.nextChunk();
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "cmd transmitting..."+customModules.getUtility().dumpBytes(cmdData));
                inData = customModules.getTransceive().apduExchange(cmdData);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "rsp reciving..."+customModules.getUtility().dumpBytes(inData));

                response.addFrame(inData);
            }
            while(response.complete){
                cmdData = response.nextFrameRequest();
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "requesting additional response..."+customModules.getUtility().dumpBytes(cmdData));
                inData = customModules.getTransceive().apduExchange(cmdData);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "additional resp reciving..."+customModules.getUtility().dumpBytes(inData));
                response.addFrame(inData);
            }
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "transceive over..");
            // A missing or empty reply returns here, so no deciphering or MAC check runs on it.
            if (response.data == null || response.data.length == 0) {
                return;
            }
            switch (response.communicationType){
                case Enciphered:
                    // The SAM receives response.pos together with the data for deciphering.
                    response.data = samAv2.decipherData(response.data,response.pos);
                    break;
                case MACed:
                    // For ISO command-set replies whose sw1 is not 0x91 and whose data length
                    // differs from both pos - 8 and pos - 4, the values are only logged and the
                    // MAC is not checked. Every other MACed reply must pass verifyResponseMac.
                    // Example: pos 20 with 16 bytes of data equals pos - 4, so the MAC is
                    // verified.
                    if((((response.data.length != (response.pos - 0x08)) & (response.data.length != (response.pos - 0x04))) & desFire.commandSet == DESFireEV1.CommandSet.ISO) & (response.sw1 != (byte) 0x91))
                    {
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", " resp.mData.length : "+ response.data.length + " resp.mExpectedDataLength: "+response.pos+ "resp.mSW1 :" + response.sw1 + " mObj.mCmdSet: " + desFire.commandSet);
                        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "DESFire_SAM_HELPER", "Follwed Condition Satisfied : "+"resp.mData.length != resp.mExpectedDataLength - 8) & (resp.mData.length != resp.mExpectedDataLength - 4)) & mObj.mCmdSet == CommandSet.ISO & resp.mSW1 != (byte) 0x91");

                    }
                    else if (!verifyResponseMac(response)) {
                        throw new DESFireException("transceive - Invalid MAC", 1);
                    }
                    break;
                case Plain:
                    // Plain replies are MAC-checked only after a non-Native authentication, and a
                    // failed check throws code 1.
                    if (desFire.authType != DESFireEV1.AuthType.Native && desFire.authenticated && !verifyResponseMac(response)) {
                        throw new DESFireException("transceive - Invalid MAC", 1);
                    }
                    break;
                default:
                    break;
            }

        } catch (GeneralSecurityException e) {
            throw new DESFireException(e, "transceive", 1);
        } catch (SAMException e) {
            throw new DESFireException(e, "SAM Exception..", 1);
        }
    }
    /**
     * Asks the SAM for a MAC over the part the current auth type covers. After Native
     * authentication that is only the data, with null returned when there is none. After ISO or
     * AES authentication, both of which build the same input, it is the header and then the data.
     * Null is returned when no case matches.
     */
    private static byte[] generateCommandMac(DESFireCommand command) throws SAMException {
        switch (desFire.authType) {
            case Native:
                if (command.data == null) {
                    return null;
                }
                return samAv2.generateMac((byte) 0x00, command.data);
            case ISO:
                if (command.commandSet == DESFireEV1.CommandSet.Native){
                    byte temp[][]=new byte[2][];
                    temp[0]=command.header;
                    temp[1]=command.data;
                    return samAv2.generateMac((byte) 0x00, (customModules.getUtility().append(temp)));
                }
                else if (command.header.length > 5 && command.commandSet == DESFireEV1.CommandSet.ISO) {
                    byte temp[][]=new byte[2][];
                    temp[0]=Arrays.copyOfRange(command.header,5,command.header.length);
                    temp[1]=command.data;
                    return samAv2.generateMac((byte) 0x00, (customModules.getUtility().append(command.getHeaderByte(),temp)));
                } else if (command.header.length <= 5 && command.commandSet == DESFireEV1.CommandSet.ISO) {

                    return samAv2.generateMac((byte) 0x00, (customModules.getUtility().append(command.getHeaderByte(), command.data)));
                }
                break;
            case AES:
                if (command.commandSet == DESFireEV1.CommandSet.Native){
                    byte temp[][]=new byte[2][];
                    temp[0]=command.header;
                    temp[1]=command.data;
                    return samAv2.generateMac((byte) 0x00, (customModules.getUtility().append(temp)));
                }
                else if (command.header.length > 5 && command.commandSet == DESFireEV1.CommandSet.ISO) {
                    byte temp[][]=new byte[2][];
                    temp[0]=Arrays.copyOfRange(command.header,5,command.header.length);
                    temp[1]=command.data;
                    return samAv2.generateMac((byte) 0x00, (customModules.getUtility().append(command.getHeaderByte(),temp)));

                } else if (command.header.length <= 5 && command.commandSet == DESFireEV1.CommandSet.ISO) {
                    return samAv2.generateMac((byte) 0x00, (customModules.getUtility().append(command.getHeaderByte(), command.data)));
                }
                break;
            default:
                break;

        }
        return null;
    }
    // Checks the trailing MAC of the response with the SAM and strips it from the data
    private static boolean verifyResponseMac(DESFireResponse response) throws GeneralSecurityException {
        if (response == null) {
            return false;
        }
        try {
            switch (desFire.authType) {
                case Native:
                    // Native sessions use a 4-byte trailing MAC. The SAM checks the data, then
                    // sw2, then the MAC. For example, 12 bytes become 8 data bytes, sw2 and 4 MAC
                    // bytes, and 8 bytes remain in response.data.
                    if (response.data.length < 4) {
                        return false;
                    }
                    final byte[] iSam = Arrays.copyOfRange(response.data, response.data.length -4, response.data.length );
                    final byte[] iPiccRndA = Arrays.copyOfRange(response.data, 0, response.data.length -iSam.length );
                    samAv2.verifyMac((byte) 0, customModules.getUtility().append(new byte[][]{iPiccRndA, new byte[]{response.sw2}, iSam}));
                    response.data = Arrays.copyOfRange(response.data, 0, response.data.length -4);
                    break;
                case ISO:
                case AES:
                    // ISO and AES sessions use an 8-byte MAC, split and stripped the same way.
                    // Data shorter than the MAC returns false without calling the SAM.
                    if (response.data.length < 8) {
                        return false;
                    }
                    final byte[] iSam1 = Arrays.copyOfRange(response.data, response.data.length -8, response.data.length );
                    final byte[] iPiccRndA1 = Arrays.copyOfRange(response.data, 0, response.data.length -iSam1.length );
                    samAv2.verifyMac((byte) 0, customModules.getUtility().append(new byte[][]{iPiccRndA1, new byte[]{response.sw2}, iSam1}));
                    response.data = Arrays.copyOfRange(response.data, 0, response.data.length -8);
                    break;
                default:
                    break;
            }
        } catch (SAMException e) {
            customModules.getLogger().log(ILogger.LogLevel.ERROR, "DESFire_SAM_HELPER", e.getMessage(), e);
            return false;
        }
        return true;
    }
}
