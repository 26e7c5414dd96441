/*
 * Models a 16-page tag reached through the exchange in CustomModules. The constructor fixes the
 * page, lock and user ranges. makeCardReadOnly reads page 2 once into the inherited cache and
 * writes it back with lock bits set. Every exception, log and delivery-type string is rebuilt at
 * call time by decodeMessage from messageTable.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * <p>
 * Ultralight tag class, implementing IUltralight interface.
 * 
 */
public class Ultralight extends ULBase implements IUltralight {
	
	/**
	 * Offset table read by decodeMessage: each entry plus 2 is subtracted from the previous
	 * character, so changing one value alters every later character of any string read across it.
	 */
	private static final byte[] messageTable = { 104, 31, 70, 25, -4,
		3, -2, -2, -1, -5, -4, 37, -36, 9, -19,
		7, 5, -16, 81, -75, -12, 81, -80, -9, 7, -2,
		73, 5, 20, -27, 4, -20, 34, -22, -12, 0, -7,
		5, 69, -37, -32, -19, 12, 66, -52, -21, 2,
		-5, 66, -49, -33, 0, -15, 87, -28, 10, -12, 4,
		32, -32, -19, 12, 16, -21, 2, -5, 19, -33, 0,
		-15, 87, -52, 11, -16, -4, 7, -10, -1, -4,
		16, -2, -4, -16, -2, -22, 1, 67, -81, -3,
		9, -15, 15, -21, 9, -8, -1, 76, -75, -12, 81,
		-80, -3, -7, 82, -85, -4, 3, -2, -1, -5, -4,
		13, -1, 66, -75, -7, 76, -86, 10, 1, 67, -78,
		1, 5, -18, 15, -19, -9, 73, 12, -35, -49,
		-2, 2, 1, 4, 0, -21, 9, -8,
	        -1, 76, -70, -3, -19, 15,
	        -9, -5, -3, 9, -15, -3, 81, -85, 9, -9, -8, 7, 6,
	        66, -75, -6, -5, 2, 5, -10, 6, -11, -8, 82, -86,
	        10, 1, 67, -71, -14, -6, 10, -15, 19, -13, 5,
	        -11, -8, 82, -85, 1, 9, 0, -8, 1, -5, 4, 65, -86, 3,
	        77, -86, 10, 1, -6, -11, 80, -84, 11, 2, -5, -3, -15,
	        80, -85, 2, 1, -11, -1, 9, -8, -1, 62, -25, -10, 0, 15,
	        -13, 1, 0, -3, -14
	};
	/**
	 * Used only to derive decodeMessage arguments in makeCardReadOnly: 94 & 0x3f is 30 and 94 >>>
	 * 2 is 23.
	 */
	private static int pageLimit = 94;

    /**
     * Package-private constructor to instantiate an Ultralight tag Object, invoked internally from
     * {@link UltralightFactory}.
     * 
     * @param customObj {@link CustomModules} instance used for the exchange with the tag
     */
    Ultralight(CustomModules customObj) {
        if (customObj == null) {
        	byte b2;
        	short s2;
        	throw new NullPointerException(
                    decodeMessage(b2 = messageTable[35], (short) (s2 = (short) (b2 | 215)), (short) (s2 & 57)));
        }
        this.customModules = customObj;
        // Pages 0..15, of which 4..15 are user pages.
        firstPage = 0;
        lastPage = 15;
        lockStart = 0;
        lockEnd = 15;
        userStart = 4;
        userEnd = 15;
        type = TagType.ULTRALIGHT;
    }

    /**
     * Overridden method from IUltralight interface
     * 
     * @see IUltralight#getTagDeliveryType()
     */
    @Override
    public String getTagDeliveryType() {
        // Returns the decoded string only while type is ULTRALIGHT, which the constructor sets;
        // any other type value yields null.
        if (type == TagType.ULTRALIGHT) {
        	byte b = messageTable[11];
        	return decodeMessage((byte) (b + 1), (short) 0xc0, (short) messageTable[35]);
        }
        return null;
    }

    /**
     * Overridden method from IUltralight interface
     * 
     * @see IUltralight#makeCardReadOnly()
     */
    @Override
    public void makeCardReadOnly() throws IOException, SmartCardException {

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeMessage( (byte) (pageLimit & 0x3f), (short)messageTable[35], (short) messageTable[5]),
            decodeMessage((byte) (messageTable[11] + 1), (short) 186, (short) messageTable[62]));

        // Page 2 is read from the tag only when nothing is cached; later calls reuse whatever
        // cache holds.
        if (cache == null) {
            cache = read(2);
        }

        // Works on a clone, so cache is replaced only after writePage returns; if the write
        // throws, cache keeps its earlier contents.
        byte[] resData = cache.clone();
        // OR only sets bits: byte 2 gets its top five bits set and keeps its low three, byte 3
        // becomes 0xFF, and bytes 0 and 1 are written back unchanged. For example, 0x00 0x00 in
        // bytes 2 and 3 become 0xF8 0xFF.
        resData[2] |= 0x00f8;
        resData[3] |= 0x00ff;
        // copyOfRange limits the write to the four bytes of one page, whatever length read(2)
        // returned.
        writePage(2, Arrays.copyOfRange(resData, 0, 4));
        cache = resData;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeMessage( (byte) (pageLimit & 0x3f), (short)messageTable[35], (short) messageTable[5]),
            decodeMessage((byte) messageTable[158], (short) 0xA4, (short) (pageLimit >>> 2)));
    }

    /**
     * Overridden method from IUltralight interface
     * 
     * @see IUltralight#disableLockingAndConfiguration()
     */
    @Override
    public void disableLockingAndConfiguration() throws IOException, SmartCardException {
        lockTheBlockingOfAllStaticPagesAndCCPage();
    }
    
    /**
     * Not supported for this tag class.
     * <p>
     * This method simply throws {@link UnsupportedOperationException}
     * 
     * @return never returns normally
     */
    @Override
    public boolean isTagUltralight() {
        throw new UnsupportedOperationException(decodeMessage((byte) messageTable[1], (short) 0x87, (short) 0x81));
    }
    
    /**
     * Builds charLength + 7 characters. The first is 115 - prev, and each next one subtracts
     * messageTable[ctr] + 2 from the previous, with ctr starting at 219 - k. Example: k = 0xc0
     * (192) starts at index 27, and charLength 4 gives 11 characters using 10 entries.
     */
    private static String decodeMessage(short prev, short k, short charLength) {
    	int i = 0;
    	byte []messageData = messageTable;
        byte[] a = new byte[charLength + 7];
        for (int ctr = 219 - k, prevCh = 115 - prev; ; ) {
            a[i] = (byte) prevCh;
            if (++i == a.length) {
                break;
            }
            prevCh -= (messageData[ctr++] + 2);
        }
        // new String(byte[], int) takes each byte's low eight bits as a character, and intern
        // returns the shared instance of an equal string.
        return new String(a, 0).intern();
    }

}
