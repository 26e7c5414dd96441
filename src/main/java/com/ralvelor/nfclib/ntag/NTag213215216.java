/*
 * Configures NTAG213, NTAG215 and NTAG216 tags, plus the NTAG213F and NTAG216F types, on top of
 * NTagBase. The constructor fills the memory layout and page addresses for the chosen type. Each
 * config setter reads configPage once into the shared cachedData buffer, changes bits in a copy,
 * and writes one page with writePageVerified. It then swaps the copy into cachedData, so later
 * setters build on the new bits. The lock methods only OR bits in, so bits already set are kept.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

public class NTag213215216 extends NTagBase implements INTag213215216 {

	/**
	 * Every size field is derived from one byte count per type. For NTAG213: numberOfPages 180,
	 * tagCapacity 45, dataAreaSize 36, lastUserPage 39, maxPage 44, configPage 41 and packPage 44.
	 * These sit beside dynamicLockPage 0x28 (40) and passwordPage 0x2B (43). The same formulas
	 * give configPage 131 for NTAG215 and 227 for NTAG216. An unlisted type takes the default
	 * branch and leaves every field unset.
	 */
	NTag213215216(CustomModules module, INTag.NTagType type) {
		super(module);

		// NTAG213 and NTAG216 set version and tagName, then fall through to the layout of their F
		// variant. The F blocks set the F variant's version and tagName only for the F types.
		switch (type) {
		case NTAG213:
			version = NTagFactory.signatureNtag213;
			tagName = decodeNtag213String(45, (short) 239, 41);
			// falls through
		case NTAG213F:
			numberOfPages = 144 + 36;
			maxNdefLength = 144;
			tagCapacity = numberOfPages / 4;
			dataAreaSize = tagCapacity - 9;
			firstUserPage = 04; // NTag2xx has a fixed memory organization,
								// where the first user memory page is page 4.
			lastUserPage = dataAreaSize + 3;
			maxPage = lastUserPage + 5;

			this.type = type;
			blockSize = 0x02;
			lockPage = 0x02;
			// makeCardReadOnly ORs lockMaskHigh into byte 1 of dynamicLockPage; it is 0x0F here,
			// 0x00 for NTAG215 and 0x3F for NTAG216.
			lockMaskHigh = (byte) 0x0F;
			dynamicLockPage = 0x28;
			passwordPage = 0x2B;
			packPage = maxPage;
			configPage = maxPage - 3;
			if (type == INTag.NTagType.NTAG213F) {
				version = NTagFactory.signatureNtag213f;
				tagName = decodeNtag213String((byte) -stringTable[225], (short) stringTable[121],
						(byte) (stringTable[121] | 0x29));
			}
			break;

		case NTAG215:
			numberOfPages = 504+ 36;
			maxNdefLength = 504;
			tagCapacity = numberOfPages / 4;
			dataAreaSize = tagCapacity - 9;
			firstUserPage = 04; // NTag2xx has a fixed memory organization,
								// where the first user memory page is page 4.
			lastUserPage = dataAreaSize + 3;
			maxPage = lastUserPage + 5;

			this.type = type;
			blockSize = 0x10;
			lockPage = 0x02;
			lockMaskHigh = (byte) 0x00;
			dynamicLockPage = 0x82;
			passwordPage = 0x85;
			packPage = maxPage;
			configPage = maxPage - 3;
			version = NTagFactory.signatureNtag215;
			tagName = decodeNtag213String(45, (short) 173, 41);
			break;

		case NTAG216:
			version = NTagFactory.signatureNtag216;
			tagName = decodeNtag213String(45, (short) 259, 41);
			// falls through
		case NTAG216F:
			numberOfPages = 888+ 36;
			maxNdefLength = 888;
			tagCapacity = numberOfPages / 4;
			dataAreaSize = tagCapacity - 9;
			firstUserPage = 04; // NTag2xx has a fixed memory organization,
								// where the first user memory page is page 4.
			lastUserPage = dataAreaSize + 3;
			maxPage = lastUserPage + 5;

			this.type = type;
			blockSize = 0x10;
			lockPage = 0x02;
			lockMaskHigh = (byte) 0x3F;
			dynamicLockPage = 0xE2;
			passwordPage = 0xE5;
			packPage = maxPage;
			configPage = maxPage - 3;
			if (type == INTag.NTagType.NTAG216F) {
				version = NTagFactory.signatureNtag216fAlt;
				tagName = decodeNtag213String((byte) -stringTable[225], (short) stringTable[50], 41);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * -1 is 0xFF, so every bit of byte 0 of dynamicLockPage gets set. The field initializers run
	 * after super(module) but before the switch, so lockMaskHigh keeps 15 only on the default
	 * branch.
	 */
	byte lockMaskLow = -1;
	byte lockMaskHigh = 15;
	/**
	 * Page 2 is read on the first makeCardReadOnly call and reused after that; the field is
	 * private, so the subclass keeps its own copy.
	 */
	private byte[] cachedPage2 = null;
	
	/**
	 * Memory sizes come from the constructor, for example userMemory 144 and totalMemory 180 for
	 * NTAG213. uid, atqa, sak and maxTranscieveLength are copied only when the reader returns
	 * protocol details.
	 */
	@Override
	public NTag210.CardDetails getCardDetails() {
		NTag210.CardDetails details = new NTag210.CardDetails();
		details.userMemory = this.maxNdefLength;
		details.totalMemory = this.numberOfPages;
		details.version = this.version;
		details.cardName = getTagName();
		details.deliveryType = getTagDeliveryType();
		details.vendorID = 4;
		ProtocolDetails tagDetails;
		if (null != (tagDetails = getReader().getProtocolDetails())) {
			details.uid = tagDetails.uid;
			details.atqa = tagDetails.atqa;
			details.sak = tagDetails.sak;
			details.maxTranscieveLength = tagDetails.maxTransceiveLength;
		}

		return details;
	}

	/**
	 * Sends the command bytes 0x39 0x02 and converts the raw response with the utility's
	 * bytesToInt; transceive errors propagate unchanged.
	 */
	@Override
	public int counterRead() throws SmartCardException, IOException {
		byte[] response = transceive(new byte[] { (byte) 0x39, (byte) 0x02 });
		return CustomModules.getUtility().bytesToInt(response);
	}

	/**
	 * Bytes 4 to 7 of the cached buffer are written as the page after configPage. Enabling turns
	 * byte 4 = 0x08 into 0x18, and disabling turns it back; other bits stay as they are.
	 */
	@Override
	public void enableCounter(boolean enable) throws SmartCardException,
			IOException {
		// read the config page
		if (null == cachedData) {
			cachedData = read(configPage);
		}

		byte[] updatedPage = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		if (enable) {
			// set bit 4 of byte 4 to start counting
			updatedPage[4] = (byte) (updatedPage[4] | (1 << 4));
		} else {
			updatedPage[4] = (byte) (updatedPage[4] & (~(1 << 4)));
		}
		// write the config page back
		writePageVerified(configPage + 1,
				Arrays.copyOfRange(updatedPage, 4, 8), true);
		// The cache is replaced only after the write returns, so a failed write leaves it
		// untouched.
		cachedData = updatedPage;
	}

	/**
	 * A mode outside 0 to 3 throws SmartCardException code 2 before anything is read. mirrorLength
	 * is rounded up to whole 4-byte pages. An unmatched type returns without writing.
	 */
	@Override
	public void enableMirroring(NTag210.MirrorType type, int byteOffset, byte mode)
			throws SmartCardException, IOException {
		int mirrorLength = 0;

		if (mode > 3 || mode < 0) {
			throw new SmartCardException(decodeNtag213String(stringTable[119], (short) 153,
					(byte) -stringTable[225]), 2);
		}

		// read the config page
		if (null == cachedData) {
			cachedData = read(configPage);
		}

		byte[] updatedPage = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		switch (type) {
		case NO_ASCII_MIRROR:
			mirrorLength = 0;
			break;

		case UID_NFC_CNT_ASCII_MIRROR:
			mirrorLength = mode + 21;
			break;
		case UID_ASCII_MIRROR:
			mirrorLength = mode + 14;
			break;

		case NFC_CNT_ASCII_MIRROR:
			mirrorLength = mode + 6;
			break;
		default:
			return;
		}

		int numberOfLongBlock = 0;
		if (mirrorLength != 0) {
			// Example: UID_NFC_CNT_ASCII_MIRROR with mode 1 gives mirrorLength 22, so
			// numberOfLongBlock = 5 + 1 = 6.
			numberOfLongBlock = (mirrorLength / 4)
					+ ((mirrorLength % 4) > 0 ? 1 : 0);

			// For NTAG213 (maxPage 44) with 6 pages, offsets 3 to 38 pass. The message appends the
			// highest allowed offset, maxPage - numberOfLongBlock.
			if (byteOffset < 3
					|| ((byteOffset + numberOfLongBlock) > (maxPage))) {
				throw new SmartCardException(decodeNtag213String(stringTable[121],
						(short) (stringTable[121] | 0x62), 42)
						+ (maxPage - numberOfLongBlock), 2);
			}
			// Masking with 0x04 keeps only the modulation bit and clears every other earlier
			// byte-0 setting. The type then goes into bits 6-7 and the mode into bits 4-5; type
			// value 1 with mode 2 and modulation on gives 0x64.
			updatedPage[0] = (byte) (updatedPage[0] & 0x04);
			updatedPage[0] |= (byte) (NTag210.MirrorType.getValue(type) << 6);
			// set the mode
			updatedPage[0] |= (byte) (mode << 4);
			updatedPage[2] = (byte) byteOffset;
		} else {
			// if Mirror pages are 0, then byte2 is set to 00h.
			updatedPage[0] = (byte) (updatedPage[0] & 0x04);
			updatedPage[2] = 0x00;
		}
		// write the config page back
		writePageVerified(configPage, Arrays.copyOfRange(updatedPage, 0, 4),
				true);
		cachedData = updatedPage;
	}

	/**
	 * Bit 2 of byte 0 is set with 0x04 and cleared with 0xFB; enableMirroring preserves this bit.
	 */
	@Override
	public void enableModulation(boolean enable) throws SmartCardException,
			IOException {
		// read the config page
		if (null == cachedData) {
			cachedData = read(configPage);
		}

		byte[] updatedPage = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		if (enable) {
			updatedPage[0] |= (byte) 0x04;
		} else {
			updatedPage[0] &= (byte) 0xFB;
		}
		writePageVerified(configPage, Arrays.copyOfRange(updatedPage, 0, 4),
				true);
		cachedData = updatedPage;
	}

	/**
	 * Uses bit 3 (0x08) of byte 4, beside the counter's bit 4, so enabling both leaves 0x18 set.
	 */
	@Override
	public void enableCounterPwdProtection(boolean enable)
			throws SmartCardException, IOException {
		// read the config page
		if (null == cachedData) {
			cachedData = read(configPage);
		}

		byte[] updatedPage = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		// Setting bit 3 of byte 4 to 1
		// For enabling passwd protection
		if (enable) {
			updatedPage[4] = (byte) (updatedPage[4] | (1 << 3));
		} else {
			// clear bit 3 of byte 4
			updatedPage[4] = (byte) (updatedPage[4] & ~(1 << 3));
		}
		// write the config page back
		writePageVerified(configPage + 1,
				Arrays.copyOfRange(updatedPage, 4, 8), true);
		cachedData = updatedPage;
	}

	/**
	 * Page 2 is written before dynamicLockPage; if the first write throws, the second is never
	 * tried. Both buffers are cached after their first read, so a repeat call ORs onto that
	 * earlier copy.
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG, decodeNtag213String(62, (short) 176, 41),
				decodeNtag213String(43, (short) 198, 42));
		// lock the static pages i.e. first four pages including capability page
		if (cachedPage2 == null) {
			cachedPage2 = read(0x02);
		}
		byte[] updatedPage = Arrays.copyOfRange(cachedPage2, 0, cachedPage2.length);
		updatedPage[2] |= (byte) 0xF0;
		updatedPage[3] |= (byte) 0xFF;
		writePageVerified(0x02, Arrays.copyOfRange(updatedPage, 0, 4), true);
		// Make dynamic lock block as read only.

		if (cachedBytes == null) {
			cachedBytes = read(dynamicLockPage);
		}

		updatedPage = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		updatedPage[0] |= lockMaskLow;
		updatedPage[1] |= lockMaskHigh;

		writePageVerified(dynamicLockPage,
				Arrays.copyOfRange(updatedPage, 0, 4), true);

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG, decodeNtag213String(62, (short) 176, 41),
				decodeNtag213String(44, (short) 219, (byte) stringTable[121]) + "true");
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG, decodeNtag213String(62, (short) 176, 41),
				decodeNtag213String(44, (short) stringTable[5], (byte) stringTable[196]));
	}
	
	/**
	 * dynamicLockPage is read fresh on each call. For NTAG213F or NTAG216F no branch matches and
	 * byte 2 is written back unchanged; the subclass overrides this method for those types.
	 */
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {
		byte[] dynamicLockPageBytes = read(dynamicLockPage);
		byte[] updatedPage = Arrays.copyOfRange(dynamicLockPageBytes, 0,
				dynamicLockPageBytes.length);
		if (type == INTag.NTagType.NTAG213) {
			updatedPage[2] |= (byte) 0x3F;
		} else if(type == INTag.NTagType.NTAG215) {
			updatedPage[2] |= (byte) 0x0F;
		} else if(type == INTag.NTagType.NTAG216) {
			updatedPage[2] |= (byte) 0x7F;
		}
		writePageVerified(dynamicLockPage,
				Arrays.copyOfRange(updatedPage, 0, 4), true);
	}
	
	/**
	 * Read only by decodeNtag213String, which treats each entry as the step between two
	 * consecutive characters.
	 */
	private static final byte[] stringTable = { 97, -4, 102, 56, -7, 33, -23,
		22, -6, 4, -1, -23, 22, -21, -24, 5, 14, 22, -39, 16, 20, -19, 8,
		-38, -7, 33, -23, 22, -3, 1, -1, -23, 22, -21, -24, 5, 14, 22, -39,
		16, 20, -19, 8, -38, 4, 8, -12, 14, 68, -51, 12, -15, -3, 8, -9, 25,
		25, -52, -3, 17, -1, -3, -15, -1, 50, -21, -11, 1, -6, 6, 70, -36,
		-31, -18, 13, 67, -51, -20, 3, -4, 67, -48, -32, 1, -14, 88, -27, -7,
		18, -7, -7, 33, -23, 22, -5, 3, -1, -23, 22, -21, -24, 5, 14, 22, -39,
		16, 20, -19, 8, -38, -56, 4, 14, 68, -49, -32, -5, 9, -12, 10, -7, 0,
		77, -74, -6, 77, -66, 64, -78, 3, -10, -1, 2, -4, 81, -81, 14, -7, 1,
		68, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -67, -4, -16, -4, 17, -1,
		-10, 77, -17, 15, -66, -14, 9, 67, -20, -29, -10, -1, 2, -4, 81, -49,
		-18, -7, 1, 68, -34, -36, -1, -15, 12, -15, -1, 82, -74, -11, 82, -74,
		-6, -9, 20, -12, 2, 4, 67, -13, 11, -1, -66, -3, -1, -3, -12, -5, 14,
		0, 67, -87, 20, -12, -10, 15, -15, 82, -66, -18, 12, 68, -71, -13, 2,
		1, 76, -17, -5, -53, 71, -85, 4, 78, -4, 11, -9, 26, -18, -7, 1, 68,
		-51, 12, -15, -3, 8, -9, 0, -3, 17, -1, -3, -15, -1, -7, 33, -23, 22,
		-6, 4, -1, -22, 21, -21, -17, 7, -7, 33, -23, 22, -3, 1, -1, -22, 21,
		-21, -17, 7 };
	
	// Decodes an obfuscated string from stringTable.
	private static String decodeNtag213String(int lengthKey, short offsetKey, int valueKey) {
		// Builds 66 - lengthKey chars. The first is 119 - valueKey, and each next one subtracts
		// the next table entry plus 1, reading from index 263 - offsetKey onward. A lengthKey of
		// 66 or more throws; the result is interned.
		int length = 66 - lengthKey;
		int k = 119 - valueKey;
		byte[] tableRef = stringTable;
		byte[] buffer = new byte[length];
		int last = length - 1;
		int tablePos = 262 - offsetKey;
		int index = -1;
		while (true) {
			index++;
			buffer[index] = (byte) k;
			if (index == last) {
				return (new String(buffer, 0)).intern();
			}
			tablePos++;
			k = k - tableRef[tablePos] - 1;
		}
	}
}
