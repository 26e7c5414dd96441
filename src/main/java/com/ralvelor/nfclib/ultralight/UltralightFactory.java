package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/**
 * 
 * Singleton factory class for tag detection and IUltralight card/tag class instantiation.
 * 
 */
public class UltralightFactory {

    /**
     * Protected constructor
     */
    protected UltralightFactory() {
    }

    /**
     * 
     * Returns an instance of UltralightFactory. If any instance of this class already exists, it will return same
     * instance.
     * 
     * @return Singleton instance of this class
     */
    public static UltralightFactory getInstance() {
        // The license is checked on every call, so the existing instance is not returned once the
        // license is invalid.
        if (!LicenseManager.isLicenseValid()) {
        	
        	throw new RuntimeException(buildErrorMessage((short) 0x29, messageData[50], (byte) (messageData[4] + 1)).intern());
        
        }

        if (null == instance) {
            instance = new UltralightFactory();
        }
        return instance;
    }

    /**
     * Method to send GetVersion command to tag and return response
     * 
     * @param customModules {@link CustomModules} instance
     * @return Byte array of Ultralight - GetVersion response
     * @throws IOException
     * @throws UltralightException with error code 3 if the response is missing, is not 8 bytes long or does not
     *             start with 0x00.
     */
    public byte[] getVersion(CustomModules customModules) throws IOException, UltralightException {
        // Kept on the shared instance; the most recent caller's modules replace earlier ones.
        this.customModules = customModules;

        
        byte [] getVersion = {  
        0x60  // GetVersion APDU
        };
        byte[] respData;
        respData = this.customModules.getTransceive().apduExchange(getVersion);
        // Only an 8-byte reply whose first byte is 0x00 is accepted; anything else raises error
        // code 3.
        if (null == respData || respData.length != 8 || respData[0] != 0x00) {
            throw new UltralightException(buildErrorMessage((short) 0x28, (byte) messageData[25], (byte) messageData[25]).intern(),
                3);
        }
        return respData;
    }

    /**
     * Method to get Ultralight EV1 card instance
     * 
     * @param customModules {@link CustomModules} instance to be used for card authentication, read and write purpose
     * @return IUltralightEV1 instance if the detected tag is Ultralight EV1 tag type else returns null
     */
    public UltralightEV1 getUltralightEV1(CustomModules customModules) throws UltralightException, IOException {
        if (!LicenseManager.isUltralightAllowed()) {
            throw new RuntimeException(buildErrorMessage(messageData[25], (byte) messageData[35], (byte) 25)
                .intern());
        }
        byte[] version = getVersion(customModules);
        if (null != version && version.length >= 2) {
            // getVersion already guarantees eight bytes, so index 2 is present.
            switch (version[2]) {
            // Only value 0x03 in byte 2 yields an EV1 object; every other value returns null.
            case 0x03: {
                // codeOffset 13 gives offset 17, and 17 | 0x08 gives 25.
                byte offset = (byte) (codeOffset + 0x04);
                customModules.getLogger().log(ILogger.LogLevel.ERROR, buildErrorMessage((short) 0x26, offset, (byte) (offset | 0x08)).intern(),
                    CustomModules.getUtility().dumpBytes(version));
                return new UltralightEV1(customModules, version);
            }
            default:
                break;
            }
        }
        return null;
    }

    /**
     * Method to get Ultralight C card instance
     * 
     * @param customModules {@link CustomModules} instance to be used for card authentication, read and write purpose
     * @return new IUltralightC instance
     */
    public UltralightC getUltralightC(CustomModules customModules) {
        // Same permission check as the other getters; it fails with an unchecked exception.
        if (!LicenseManager.isUltralightAllowed()) {
            throw new RuntimeException(buildErrorMessage(messageData[25], (byte) messageData[35], (byte) 25)
                .intern());
        }
        return new UltralightC(customModules);
    }

    /**
     * Method to get Ultralight card instance
     * 
     * @param customModules {@link CustomModules} instance to be used for ultralight read and write page purpose
     * @return new IUltralight instance
     */
    public Ultralight getUltralight(CustomModules customModules) {
        if (!LicenseManager.isUltralightAllowed()) {
            throw new RuntimeException(buildErrorMessage(messageData[25], (byte) messageData[35], (byte) 25)
                .intern());
        }
        return new Ultralight(customModules);
    }

    /**
     * Method to initialize SAM for ultralight C authentication using external SAM.
     * 
     * @param vcustomModules {@link CustomModules} instance
     * @param vuc The instance of the Ultralight C
     * @param obj The SAM AV2 instance
     */
    public void initializeSAM(CustomModules vcustomModules, UltralightC vuc, ISamAV2 obj) {
        // Static state shared by every UltralightC. Nothing here sets useExternalAuth back to
        // false.
        SamContext.ultralightC = vuc;
        SamContext.customModules = vcustomModules;
        SamContext.samAV2 = obj;
        UltralightC.useExternalAuth = true;
    }

    /**
     * Static instance of this class
     */
    private static UltralightFactory instance = null;
    /**
     * {@link CustomModules} instance received as input, stored for use for further APDUs command exchange with the tag
     */
    private CustomModules customModules;

    public static byte[] atqA = null;
    public static short saK = 0;

    /**
     * Read by buildErrorMessage as differences between successive characters; 104 entries.
     */
    private static final byte[] messageData = { 5, 68, 118, -35, 36,
		    7, -22, 10, -4, -6, -69, 43, 28, -7,
		    1, 8, 4, -15, 22, 7, -3, -18, 10, -4, -3, 0,
		    11, -85, 76, 1, -12, 16, -10, -8, -70, 72, 9,
		    -84, 77, 0, 4, -85, 64, 10, -1, 2, 7,
	        -19, -2, -69, 86, -15, 10, -13, -73, 83, -13,
	        0, 9, -84, 75, -4, -7, 1, 8, 4, -15, -70, 69,
	        2, 2, -8, -56, -10, 7, -3, -18, 10, -4, -3, 0,
	        11, 10, -26, -6, 1, 16, -6, 2, 6, 0, -80, 85,
	        -18, 12, 0, -11, 5, -2, -79, 69, 8, 5, -8, -11
	};
	private static int codeOffset = 13;


    /**
     * Returns 56 - charLength characters, so charLength must be below 56: 0x28 gives 16 and 0
     * gives 56. The first character is 110 - k, and the table is read from index 90 - prev onward,
     * adding messageData[index] + 1 for each next character.
     */
    private static String buildErrorMessage(short charLength, byte prev, int k) {
        byte[] chars = new byte[56 - charLength];
        int ch = 110 - k;
        int prevCh = 89 - prev;
        for (int i = 0; ; i++) {
            prevCh++;
            chars[i] = (byte) ch;
            if (i == chars.length - 1) {
                break;
            }
            ch += (messageData[prevCh] + 1);
        }
        return new String(chars, 0);
    }
}
