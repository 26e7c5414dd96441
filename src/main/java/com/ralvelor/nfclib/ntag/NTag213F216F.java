/*
 * Adds sleep-mode and field-detect settings for the NTAG213F and NTAG216F types and replaces both
 * lock methods, reusing the parent's layout and config-page cache. Both settings live in byte 0 of
 * configPage. enableMirroring keeps only bit 2 of that byte, so calling it later clears them.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

public class NTag213F216F extends NTag213215216 implements INTag213F216F {

	NTag213F216F(CustomModules module, INTag.NTagType type) {
		super(module, type);
	}
	
	/**
	 * Shadows the parent's private field; only this class's makeCardReadOnly fills and reuses this
	 * copy.
	 */
	private byte[] cachedPage2 = null;

	/**
	 * Toggles bit 3 (0x08) of byte 0; enabling turns 0x04 into 0x0C.
	 */
	@Override
	public void enableSleepMode(boolean enable) throws SmartCardException, IOException {
		// read the config page
		if(null == cachedData){
			cachedData = read(configPage);
		}

		byte[] updatedPage = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		if (enable) {
			updatedPage[0] = (byte) (updatedPage[0] | (1 << 3));
		} else {
			updatedPage[0] = (byte) (updatedPage[0] & ~(1 << 3));
		}

		// write the config page back
		writePageVerified(configPage, Arrays.copyOfRange(updatedPage, 0, 4), true);
		cachedData = updatedPage;
		
	}

	@Override
	public void enableFieldConfiguration(FieldDetectConfig fieldDetectConfig)
			throws SmartCardException, IOException {
		// read the config page
		if(null == cachedData){
			cachedData = read(configPage);
		}

		byte[] updatedPage = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		// Clearing bits 0-1 first stops the old setting from merging with the new one. With
		// ENABLE_BY_TAG_SEL, 0x07 becomes 0x04, then 0x06.
		updatedPage[0] = (byte) (updatedPage[0] & 0xFC);
		updatedPage[0] = (byte) (updatedPage[0] | fieldDetectConfig.code);

		// write the config page back
		writePageVerified(configPage, Arrays.copyOfRange(updatedPage, 0, 4), true);
		cachedData = updatedPage;
		
	}
	/**
	 * Makes the same two writes as the parent, using the inherited lock masks, but caches page 2
	 * in this class's own cachedPage2.
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeNtag213FString((short) 3, (byte) -stringTable[19], (byte) -stringTable[20]).intern(),
				decodeNtag213FString((byte) -stringTable[47], stringTable[48], stringTable[48]).intern());
		// lock the static pages i.e. first four pages including capability
		// page

		if (cachedPage2 == null) {
			cachedPage2 = read(0x02);
		}
		byte[] updatedPage = Arrays.copyOfRange(cachedPage2, 0, cachedPage2.length);
		updatedPage[2] |= (byte) 0xF0;
		updatedPage[3] |= (byte) 0xFF;
		writePageVerified(0x02, Arrays.copyOfRange(updatedPage, 0, 4), true);
		
		if (cachedBytes == null) {
			cachedBytes = read(dynamicLockPage);
		}

		updatedPage = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		updatedPage[0] |= lockMaskLow;
		updatedPage[1] |= lockMaskHigh;

		writePageVerified(dynamicLockPage, Arrays.copyOfRange(updatedPage, 0, 4), true);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeNtag213FString((short) 3, (byte) -stringTable[19], (byte) -stringTable[20]).intern(),
				(decodeNtag213FString((short) 46, 42, (byte) -stringTable[19]).intern() + "true"));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeNtag213FString((short) 3, (byte) -stringTable[19], (byte) -stringTable[20]).intern(),
				decodeNtag213FString(stringTable[48], (byte) (stringTable[48] | 0x1f), (byte) -stringTable[19]).intern());
		
	}
	
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {
		byte[] dynamicLockPageBytes = read(dynamicLockPage);
		byte[] updatedPage = Arrays.copyOfRange(dynamicLockPageBytes, 0,
				dynamicLockPageBytes.length);
		// Byte 2 gets 0x3F for NTAG213F or 0x7F for NTAG216F; the page is read fresh and bits are
		// only added.
		if (type == INTag.NTagType.NTAG213F) {
			updatedPage[2] |= (byte) 0x3F;
		} else if (type == INTag.NTagType.NTAG216F) {
			updatedPage[2] |= (byte) 0x7F;
		}
		writePageVerified(dynamicLockPage,
				Arrays.copyOfRange(updatedPage, 0, 4), true);
	}
	
	/**
	 * Read only by decodeNtag213FString; it is separate from the parent's private table.
	 */
	private static final byte[] stringTable = { 125, 81, -37, 15, -14, -10, -30,
		-4, 50, -69, -6, -33, -21, -10, -27, 7, 7, -70, -21, -1, -19, -21,
		-33, -19, 32, -39, -29, -17, -24, -12, 52, -54, -49, -36, -5, 49, -69,
		-38, -15, -22, 49, -66, -50, -17, -32, 70, -45, -25, 0, -25, -22, -7,
		-27, 8, -36, -25, -17, 50, -69, -6, -33, -21, -10, -27, -18, -21, -1,
		-19, -21, -33, -19 };

	// Decodes an obfuscated string from stringTable.
	private static String decodeNtag213FString(short offsetKey, int valueKey, short lengthKey) {
		// Builds 23 - lengthKey chars. The first is valueKey + 77, and each next one subtracts the
		// next entry plus 19, reading from index 50 - offsetKey onward. Results are not interned
		// here, so callers intern them.
		byte[] tableRef = stringTable;
		int k = valueKey + 77;
		int length = 23 - lengthKey;
		byte[] buffer = new byte[length];
		int tablePos = 49 - offsetKey;
		int index = 0;
		while (true) {
			buffer[index] = (byte) k;
			index++;
			tablePos++;
			if (index == length) {
				return (new String(buffer, 0));
			}
			k = k - tableRef[tablePos] - 19;
		}
	}

	/**
	 * Codes 0 to 3 fill exactly the two low bits that enableFieldConfiguration clears with 0xFC.
	 */
	public enum FieldDetectConfig {

		NO_FIELD_DETECT((byte) 0x00),
		ENABLE_BY_FIRST_SOF((byte) 0x01),
		ENABLE_BY_TAG_SEL((byte) 0x02),
		ENABLE_BY_FIELD_PRESENCE((byte) 0x03);

		byte code = 0;

		private FieldDetectConfig(byte code) {
			this.code = code;
		}
	};
}
