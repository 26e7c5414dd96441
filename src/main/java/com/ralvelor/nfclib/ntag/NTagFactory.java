package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * A factory class to get the appropriate NTAG type depending on tag detection.
 * the class is implemented as singleton.
 * The method getNTagType detects the NTAG type from the GETVERSION response,
 * and getNTAG returns the matching INTag instance.
 * This instance can be casted to appropriate type. 
 */
public class NTagFactory {
	/**
	 * Returns the instance of NTag factory.
	 * Implemented as a singleton. 
	 * @return the factory instance
	 */
	public static NTagFactory getInstance() {
		// The license is checked on every call, even after the instance exists. A failure throws a
		// RuntimeException.
		if (!LicenseManager.isLicenseValid()) {
			throw new RuntimeException(decodeFactoryString((byte) (stringTable[4] - 1), stringTable[14],
					stringTable[19]).intern());
		}

		if (null == instance) {
			instance = new NTagFactory();
		}

		return instance;
	}

	/**
	 * Gets NTagType by finding response of GETVERSION command.
	 * @param customModules an instance of customModule to which tag is connected.
	 * @param protocolDetails protocolDetails of tag.
	 * @return the detected type, NTAG203 if GETVERSION fails, or null for an unknown signature
	 */
	public static INTag.NTagType getNTagType(CustomModules customModules, ProtocolDetails protocolDetails) {

		byte[] ntagVersion = null;
		try {
			// Any SmartCardException or IOException from GET_VERSION is reported as NTAG203 rather
			// than propagated.
			ntagVersion = NTag.getVersion2(customModules);
			customModules.getLogger().log(ILogger.LogLevel.INFO,
					decodeFactoryString(39, stringTable[43], stringTable[18]).intern(),
					CustomModules.getUtility().dumpBytes(ntagVersion));
		} catch (SmartCardException e) {
			return INTag.NTagType.NTAG203;
		} catch (IOException e) {
			return INTag.NTagType.NTAG203;
		}

		// Matching needs all 8 bytes to be equal, and the first match wins. Byte 3 separates
		// NTAG213 (0x02) from NTAG213F (0x01), and byte 6 carries the size (0x0F, 0x11, 0x13).
		if (Arrays.equals(ntagVersion, signatureNtag210)) {
			return INTag.NTagType.NTAG210;
		} else if (Arrays.equals(ntagVersion, signatureNtag212)) {
			return INTag.NTagType.NTAG212;
		} else if (Arrays.equals(ntagVersion, signatureNtag213)) {
			return INTag.NTagType.NTAG213;
		} else if (Arrays.equals(ntagVersion, signatureNtag215)) {
			return INTag.NTagType.NTAG215;
		} else if (Arrays.equals(ntagVersion, signatureNtag216)) {
			return INTag.NTagType.NTAG216;
		} else if (Arrays.equals(ntagVersion, signatureNtag213f)) {
			return INTag.NTagType.NTAG213F;
		} else if (Arrays.equals(ntagVersion, signatureNtag216f)) {
			return INTag.NTagType.NTAG216F;
		} else if (Arrays.equals(ntagVersion, signatureNtag216fAlt)) {
			return INTag.NTagType.NTAG216F;
		} else if (Arrays.equals(ntagVersion, signatureNtagI2c1k)) {
			return INTag.NTagType.NTAGI2C1K;
		} else if (Arrays.equals(ntagVersion, signatureNtagI2c1kAlt)) {
			return INTag.NTagType.NTAGI2C1K;
		} else if (Arrays.equals(ntagVersion, signatureNtagI2c2kAlt)) {
			return INTag.NTagType.NTAGI2C2K;
		}  else if (Arrays.equals(ntagVersion, signatureNtagI2c2k)) {
			return INTag.NTagType.NTAGI2C2K;
		}  else if (Arrays.equals(ntagVersion, signatureNtagI2cPlus1k)) {
			return INTag.NTagType.NTAGI2CPLUS_1K;
		}  else if (Arrays.equals(ntagVersion, signatureNtagI2cPlus2k)) {
			return INTag.NTagType.NTAGI2CPLUS_2K;
			
		}else {
			// Callers must check for null before passing the result to getNTAG, because a switch
			// on a null enum throws NullPointerException.
			return null;
		}

	}

	
	
	private static final byte[] stringTable = { 100, 43, 25, -89, 36, 7, -22,
		10, -4, -6, -69, 43, 28, -7, 1, 8, 4, -15, 5, 12, 5, -34, 26, 1,
		16, -6, 2, 6, 5, 12, 5, -72, 76, 1, -12, 16, -10, -8, -70, 72, 9, -84,
		77, 0, 4, -85, 64, 10, -1, 2, 7, -19, -2, -69, 86, -15, 10, -13, -73,
		83, -13, 0, 9, -84, 75, -4, -7, 1, 8, 4, -15, -70, 69, 2, 2, -8, -56 };

	// Decodes an obfuscated string from stringTable.
	private static String decodeFactoryString(int lengthKey, int valueKey, byte offsetKey) {
		byte[] tableRef = stringTable;
		// The table is read from 28 - 2 * offsetKey onward. Length is 50 - lengthKey, and the
		// first char is 78 - 5 * valueKey. Each next char adds the table entry plus 1.
		int tablePos = 27 - offsetKey * 2;
		int length = 50 - lengthKey;
		byte[] buffer = new byte[length];
		int last = length - 1;
		int k = 78 - valueKey * 5;
		int index = 0;
		while (true) {
			tablePos++;
			buffer[index] = (byte) k;
			if (index == last) {
				return (new String(buffer, 0));
			}
			index++;
			k = k + tableRef[tablePos] + 1;
		}
	}
	/**
	 * Created lazily by getInstance.
	 */
	private static NTagFactory instance = null;

	protected NTagFactory() {
	}

	/**
	 * Get Ntag cardtype by providing CustomModule and Protocoldetail information
	 * @param customModules customModules into which the tag is connected
	 * @param protocolDetails protocol details for the tag
	 * @param ntagType type of the tag
	 * @return the tag instance, or null if protocolDetails is null or the type is not supported
	 */
	public INTag getNTAG(CustomModules customModules, ProtocolDetails protocolDetails, INTag.NTagType ntagType) {
		// The license check comes first, so a missing license throws even when protocolDetails is
		// null.
		if (LicenseManager.isNtagAllowed() == false) {
			throw new RuntimeException(decodeFactoryString(stringTable[43],
					stringTable[43], stringTable[43]).intern());
		}

		// A null protocolDetails returns null whatever the type.
		if(protocolDetails == null) {
			return null;
		}

		switch (ntagType) {
		case NTAG203:
		case NTAG203F:
			return new NTag203x(customModules);
		case NTAG210:
			return new NTag210(customModules);
		case NTAG212:
			// NTAG212 gets only the common base behaviour.
			return new NTagBase(customModules);
		case NTAG213:
		case NTAG215:
		case NTAG216:
			return new NTag213215216(customModules, ntagType);
		case NTAG213F:
		case NTAG216F:
			return new NTag213F216F(customModules, ntagType);
		case NTAGI2C1K:
		case NTAGI2C2K:
			return new NTagI2C(customModules, ntagType);
		case NTAGI2CPLUS_1K:
		case NTAGI2CPLUS_2K:
			return new NTAGI2Cplus(customModules, ntagType);
		default:
			break;
		}

		return null;
	}

	/**
	 * NTAG210 version signature (GetVersion cmd)
	 */
	static final byte[] signatureNtag210 = { 0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0b, 0x03 };

	/**
	 * NTAG212 version signature (GetVersion cmd)
	 */
	static final byte[] signatureNtag212 = { 0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0E, 0x03 };

	/**
	 * NTAG213 version signature (GetVersion cmd)
	 */
	static final byte[] signatureNtag213 = { 0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03 };

	/**
	 * NTAG215 version signature (GetVersion cmd)
	 */
	static final byte[] signatureNtag215 = { 0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03 };

	/**
	 * NTAG216 version signature (GetVersion cmd)
	 */
	static final byte[] signatureNtag216 = { 0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x13, 0x03 };

	/**
	 * NTAG213F version signature (GetVersion cmd)
	 */
	static final byte[] signatureNtag213f = { 0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0F, 0x03 };

	/**
	 * Used only for detection. NTag213215216 stores signatureNtag216fAlt as the 216F version,
	 * never this array.
	 */
	private static byte[] signatureNtag216f = { 0x00, 0x04, 0x04, 0x04, 0x01, 0x00, 0x13, 0x03 };

	static final byte[] signatureNtag216fAlt = { 0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x12, 0x03 };

	/**
	 * NTAGI2C1K version signature (GetVersion cmd)
	 */
	private static byte[] signatureNtagI2c1k = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x00, 0x13, 0x03 };
	
	// alternative I2C 1k version signature (GetVersion cmd)
	static final byte[] signatureNtagI2c1kAlt = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x01, 0x13, 0x03 };
	
	
	/**
	 * Ntag I2C 2k version signature (GetVersion cmd)
	 */
	private static byte[] signatureNtagI2c2k = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x00, 0x15, 0x03 };
	
	// alternative I2C 2k version signature (GetVersion cmd)
	static final byte[] signatureNtagI2c2kAlt = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x01, 0x15, 0x03 };

	/**
	 * NTAG I2C PLUS 1k signature
	 */
	static final byte[] signatureNtagI2cPlus1k = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x13, 0x03 };
	
	/**
	 * NTAG I2C PLUS 2k signature
	 */
	static final byte[] signatureNtagI2cPlus2k = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x15, 0x03 };

}
