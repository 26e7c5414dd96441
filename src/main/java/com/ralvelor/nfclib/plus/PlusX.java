package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/**
 * <p>
 * PlusX card class, implementing IPlusX interface.
 * 
 */
public class PlusX extends PlusCardImpl implements IPlusX {

    /*
     * Encoded table from which the log tag is decoded.
     */
    private static final byte[] cardKeyBytes = {0x21, (byte) 0xf3, 0x58, (byte) 0xf4, 0x0c, 0x2b, (byte) 0xd5, 0x09,
         (byte) 0xfc, 0x07
    };
    /**
     * Passes both objects straight to PlusCardImpl; this class adds no state of its own.
     */
    protected PlusX(CustomModules customObj, ProtocolDetails protocolDetails) {
        super(customObj, protocolDetails);
    }

    /**
     * <p>
     * Sends the probe command 0x70 0x00 0x80 0x00 to the connected card. If the card answers with more than two
     * bytes it is treated as a Plus card and the authentication state is reset.
     */
    @Override
    public boolean isCardPlus() {

        // Stays null when the exchange throws, so a failed exchange makes isCardPlus() return
        // false.
        byte [] respData = null;
        try {
        	byte [] selZeroCmd = { (byte)0x70, (byte)0x00, (byte)0x80, (byte)0x00 };
            respData = customModules.getTransceive().apduExchange(selZeroCmd);
        } catch (IOException e) {
            customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, detectMemSize().intern(), e.getMessage(), e);
        }

        if (null != respData) {
            // A reply of two bytes or fewer is not taken as a Plus card.
            if (respData.length > 2) {
                try {
                    // A failing reset is only logged; the card is still reported as Plus.
                    resetAuth();
                } catch (PlusException e) {
                    customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, detectMemSize().intern(), e.getMessage(), e);
                } catch (IOException e) {
                    customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, detectMemSize().intern(), e.getMessage(), e);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fixed 7-character tag. The first character is 0x4D and each next one is the
     * previous minus (cardKeyBytes[k] - 5), with k running from 4 to 9, the last valid index.
     */
    private static String detectMemSize(){
    	byte []charStealer = cardKeyBytes;
        byte []a = new byte[7];
        for(int i=0,k=4,prev=0x4D;  ; prev -= (charStealer[k]-5), i++, k++){
         a [i] = (byte) prev;
         if(a.length - 1 == i )
             break;
        }
        
        // With high byte 0 each byte b becomes the char (b & 0xff), so every char lies in 0..255.
        return new String(a,0);
    }
}
