package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * 
 *         NTag203x provides methods to read/write data to NTag203x cards.
 * 
 */
public class NTag203x extends NTag implements INTag203x {
	private byte[] cachedStaticLockBytes = null;
	private byte[] cachedConfigBytes = null;
	private int staticLockPage = 0x02;
	private int configPage = 0x28;
	private int counterPage = 0x29;
	private int blockSize = 0;
	private int dynamicLockPage = 0x00;

	private static final byte[] encodedTable = {
		14, -1, -45, 121, 3, 7, -13, 13, 67, -52, 11, -16, -4, 7, -10, 24, 24, -53, -4,
		16, -2, -4, -16, -2, 49, -22, -12, 0, -7, 5, 69, -37, -32, -19, 12, 66, -52, -21, 2, -5, 66, -49, -33, 0,
		-15, 87, -28, -8, 17, -8, -12, -5, 10, -10, 37, -55, 9, 11, -14, 2, 4, 21, -37, 10, -10, 0, -7, 5, 69, -72,
		-11, -5, 80, -50, -19, -8, 0, 67, -75, -12, 81, -81, -1, 0, -15, 87, -82, -1, -6, -2, 8, 5, -12, 5, 67, -72,
		-11, -5, 80, -82, 13, -8, 0, 67, -67, -5, -2, -16, 11, -16, -2, 81, -72, -14, 1, 0, 75, -19, -7, 20, -86, 3,
		77, -22, 1, 15, -14, 10, -71, -21, 19, -11, -11, 15, -7, -7, 5, 69, -50, -19, -8, 0, 67, -48, -35, 77, -22,
		2, 14, -44, -5, 10, -10, 73, -81, 7, 68, -50, -19, -8, 0, 67, -75, -12, 81, -81, -1, 0, -15, 87, -82, -1,
		-6, -2, 8, 5, -12, 5, 67, -72, -11, -5, 80, -82, 13, -8, 0, 67, -67, -5, -2, -16, 11, -16, -2, 81, -72, -14,
		1, 0, 75, -19, -7, 20, -86, 3, 77, -22, 1, 15, -14, 10, -71, -21, 19, -11, -11, 15, -7, -7, 5, 69, -50, -19,
		-8, 0, 67, -48, -35, 77, -22, 2, 14, -13, -13, -11, 14, 67, -52, -17, -15, 5, 0, 67, -53, -23, -9, -8, 7, 6,
		66, -68, -5, 67, -68, -5, -17, -5, 16, -2, -2, -11, 76, -18, -74, 70, -2, -2, -3, 15, -86, 3, 77, -18, -74,
		48, -2, -2, -2, -8, 32, -24, 22, -5, 1, -3, -23, 20, -22, -18, -9, 9, 31, -31, -19, -5, 10, -10, 25, -19,
		-8, 0, 67, -52, 11, -16, -4, 7, -10, -1, -4, 16, -2, -4, -16, -2, -13, -13, -11, 14, 67, -52, -17, -15, 5,
		0, 67, -53, -23, -9, -8, 7, 6, 66, -68, -5, 67, -68, -5, -17, -5, 16, -2, -2, -11, 76, -18, -74, 70, -2, -2,
		-3, 15, -86, 3, 77, -18, -74, 70, -2, -2, -24, -39, 1, 0, -10, 0, -7, 5, 69, -36, -44, -5, 10, -10, 73, -81,
		7, 68, -50, -19, -8, 0, 67, -85, -3, 17, -21, -3, 0, 81, -75, -12, 81, -81, -1, 0, -15, 87, -82, -1, -6, -2,
		8, 5, -12, 5, 67, -72, -11, -5, 80, -82, 13, -8, 0, 67, -67, -5, -2, -16, 11, -16, -2, 81, -72, -14, 1, 0,
		75, -19, -7, 20, -86, 3, 77, -22, 1, 15, -14, 10, -71, -21, 19, -11, -11, 15, -7, -7, 5, 69, -50, -19, -8,
		0, 67, -48, -35, 77, -22, 2, 14
	};

	private static int keyBase = 65;

	/*
	 * Builds a string from the character deltas stored in encodedTable.
	 */
	private static String decodeString(short start, short offset, byte lengthKey) {
		// Starting at encodedTable[362 - offset], each next byte is the previous one minus
		// table[index] minus 2. The result is 101 - lengthKey bytes long, so a lengthKey of 100
		// gives one byte and reads no table entry. The caller must keep index + length - 2 inside
		// the table.
		byte[] table = encodedTable;
		int length = 101 - lengthKey;
		byte[] chars = new byte[length];
		int last = length - 1;
		int index = 362 - offset;
		int value = 119 - start;
		int position = 0;
		while (true) {
			chars[position] = (byte) value;
			int next = position + 1;
			if (position == last) {
				// The hibyte constructor makes each char from one byte with a zero high byte, so
				// only codes 0–255 can come out.
				return new String(chars, 0).intern();
			}
			int delta = -table[index];
			index++;
			value = value + delta - 2;
			position = next;
		}
	}

	NTag203x(CustomModules customModules) {
		super(customModules);
		// 168 is 42 pages of 4 bytes (tagCapacity). maxNdefLength 144 is the 36 user pages 4–39 of
		// 4 bytes each.
		numberOfPages = 168;
		maxNdefLength = 144;
		tagCapacity = 42;
		dataAreaSize = 36;
		firstUserPage = 4;
		lastUserPage = 39;
		maxPage = 41;
		blockSize = 4;
		type = INTag.NTagType.NTAG203;
		// The dynamic lock page and configPage are both 0x28.
		dynamicLockPage = 0x28;
		deliveryType = decodeString((short) 41, (short) (keyBase | 0x12),
				(byte) ((keyBase | 0x12) + 1));
	}

	/**
	 * This method gets the card details of the NTAG 203
	 * 
	 * @return {@link CardDetails}
	 */
	@Override
	public CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		cardDetails.userMemory = maxNdefLength;
		cardDetails.totalMemory = numberOfPages;
		cardDetails.cardName = getTagName();
		cardDetails.deliveryType = getTagDeliveryType();
		cardDetails.vendorID = 4;
		ProtocolDetails protocolDetails = getReader().getProtocolDetails();
		// Without protocol details, uid and atqa stay null, sak stays 0 and maxTranscieveLength
		// stays -1.
		if (protocolDetails != null) {
			cardDetails.uid = protocolDetails.uid;
			cardDetails.atqa = protocolDetails.atqa;
			cardDetails.sak = protocolDetails.sak;
			cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
		}
		return cardDetails;
	}

	/**
	 * This internal class is used for populating the {@link CardDetails} for
	 * the NTAG 203
	 * 
	 */
	public class CardDetails {
		private NTag203x owner = NTag203x.this;
		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		public byte[] uid = null;
		public int maxTranscieveLength = -1;
		public int userMemory = 0;
		public int totalMemory = -1;
		public short sak = 0;
		public byte[] atqa = null;
	}
	    
	/**
	 * This method reads a value from the counter available at page 0x29.
	 * 
	 * @return counter value
	 * 
	 * @throws SmartCardException
	 * @throws IOException 
	 */
	@Override
	public int counterRead() throws SmartCardException, IOException {
		byte result[] = read(counterPage);
		// Only the first two bytes of the counter page hold the value.
		byte result1[] = Arrays.copyOfRange(result, 0, 2);
		return CustomModules.getUtility().bytesToInt(result1);

	}

	/**
	 * This method increments the counter.
	 * 
	 * If the counter is at its initial value of 0x00 then it is incremented by
	 * maximum 0xFFFF (i.e 2^16 -1).
	 * 
	 * If the counter value is not 0x00 then it is incremented by a maximum
	 * 0x0F.
	 * 
	 * @param bytesToIncrement
	 *            The amount to add to the counter
	 * 
	 * @throws SmartCardException
	 * @throws IOException 
	 */
	@Override
	public void counterIncrement(int bytesToIncrement) throws SmartCardException, IOException {
		int currentCounterValue = counterRead();
		// A counter still at zero accepts 1–0xFFFF, and any other value accepts only 1–0x0F. Zero
		// or negative amounts are always rejected with code 2.
		if (currentCounterValue == 0) {
			if (bytesToIncrement <= 0 || bytesToIncrement > 0xFFFF) {
				throw new SmartCardException(decodeString((byte) -encodedTable[42], (short) 129, (byte) 54),
						2);
			}
			// counter can be increased by amount greater than 0x0F, here as the
			// function checking for value of the counter itself
			else
				writePageVerified(counterPage, CustomModules.getUtility().append(
						new byte[][] { CustomModules.getUtility().intToBytes(bytesToIncrement, 2), { 0, 0 } }),
						true);
		} else {
			if (bytesToIncrement <= 0 || bytesToIncrement > 0x0F) {
				throw new SmartCardException(decodeString((byte) -encodedTable[42], (short) 46, (byte) 54),
						2);
			} else
				writePageVerified(counterPage, CustomModules.getUtility().append(
						new byte[][] { CustomModules.getUtility().intToBytes(bytesToIncrement, 2), { 0, 0 } }),
						true);
		}
	}

	/**
	 * This method locks the block containing the given page through the
	 * dynamic lock bytes. Pages from 0x10 to 0x29 are accepted, except the
	 * dynamic lock page itself.
	 * 
	 * @param page
	 * @throws SmartCardException
	 * @throws IOException 
	 */
	@Override
	public void lockBlockOfPage(int page) throws SmartCardException, IOException {
		byte[] result = null;
		// Only pages 0x10–0x29 other than 0x28 have a dynamic lock bit.
		if (page == dynamicLockPage || page < 0x10 || page > 0x29)
			throw new SmartCardException(decodeString((byte) -encodedTable[17], (short) (keyBase | 0x94),
					(byte) encodedTable[19]), 2);
		else {
			result = read(dynamicLockPage);
			if (page <= 0x1B) {
				// With blockSize 4, pages 0x10–0x1B map to bits 0x02, 0x04 and 0x08 of byte 0. For
				// example, page 0x15 gives (0x15 - 0x10) / 4 = 1, so the bit is 0x04. OR-ing keeps
				// lock bits that are already set.
				result[0] = (byte) (result[0] | (0x02 << ((page - 0x10) / blockSize)));
			} else if (page <= 0x27 && page > 0x1B) {
				// Pages 0x1C–0x27 map to bits 0x20, 0x40 and 0x80 of byte 0. Page 0x28 never gets
				// here because it is rejected as the dynamic lock page.
				result[0] = (byte) (result[0] | (0x20 << ((page - 0x1C) / blockSize)));
			} else if (page == 0x29) {
				result[1] = (byte) (result[1] | 0x10);
			}
			writePageVerified(dynamicLockPage, Arrays.copyOfRange(result, 0, 4),
					true);
		}
	}
	
    /**
     * This method blocks further changes to all dynamic lock bits.
     *
     * @throws SmartCardException
     * @throws IOException 
     */
    @Override
    public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException
    {
        byte[] result = read(dynamicLockPage);        
        
        byte[] result1 = Arrays.copyOfRange(result, 0, result.length);
        // 0x11 and byte 1 bit 0x01 are the same bits that blockDynamicLocking sets one range at a
        // time.
        result1[0] = (byte) (result1[0] | 0x11);
        result1[1] = (byte) (result1[1] | 1);
        writePageVerified(dynamicLockPage, Arrays.copyOfRange(result1, 0, 4), true);        
    }

	/**
	 * This method blocks further dynamic locking of the block containing the
	 * given page. Pages from 0x03 to 0x0F are covered by the static lock bytes
	 * and are rejected.
	 * 
	 * @throws SmartCardException
	 * @throws IOException 
	 */
	@Override
	public void blockDynamicLocking(int page) throws SmartCardException,
			IOException {
		if (page <= 0x0F && page >= 0x03)
			throw new SmartCardException(decodeString((byte) encodedTable[61],
					(short) 312, (byte) encodedTable[114]),
					2);
		else {
			byte[] result = read(dynamicLockPage);
			if (page > 0x0F && page <= 0x1B) {
				result[0] = (byte) (result[0] | (0x01));
			} else if (page > 0x1B && page <= 0x27) {
				result[0] = (byte) (result[0] | (0x10));
			} else if (page == 0x29) {
				result[1] = (byte) (result[1] | (0x01));
			}
			writePageVerified(dynamicLockPage,
					Arrays.copyOfRange(result, 0, 4), true);
		}
	}

	/**
	 * This method makes checks if the page is locked as per static and dynamic
	 * lock bytes.
	 * 
	 * @param page
	 * @return true if the page block is locked else false
	 * @throws SmartCardException
	 * @throws IOException 
	 */
	@Override
	public boolean isPageLocked(int page) throws SmartCardException,
			IOException {
		// Pages 0x03–0x0F use the static lock bytes. Every other page goes to isBlockOfPageLocked,
		// which throws for pages 0–2, 0x28 and anything above 0x29.
		if (page <= 0x0F && page >= 0x03)
			return super.isPageLocked(page);
		else {
			return isBlockOfPageLocked(page);
		}
	}

	/**
	 * This method checks if the page is locked as per the dynamic lock bytes.
	 * 
	 * @param page
	 * @return true if the page block is locked else false
	 * @throws SmartCardException
	 * @throws IOException 
	 */
	@Override
	public boolean isBlockOfPageLocked(int page) throws SmartCardException, IOException {
		if (page == dynamicLockPage || page < 0x10 || page > 0x29)
			throw new SmartCardException(decodeString((byte) -encodedTable[9],
					(short) encodedTable[27], (byte) encodedTable[27]),
					2);
		else {
			byte[] result = read(dynamicLockPage);
			if (page <= 0x1B) {
				// This uses the same bit mapping as lockBlockOfPage. All bits of check must be
				// set.
				byte check = (byte) (0x02 << ((page - 0x10) / blockSize));
				return ((result[0] & check) == check);
			} else if (page <= 0x27 && page > 0x1B) {
				byte check = (byte) ((0x20 << ((page - 0x1C) / blockSize)));
				return ((result[0] & check) == check);
			} else if (page == 0x29) {
				return ((result[1] & 0x10) == 0x10);
			} else
				return false;
		}
	}

	/**
	 * This method makes entire card read only.
	 * 
	 * @throws SmartCardException
	 * @throws IOException 
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString((short) 41, (short) 315, (byte) (keyBase | 0x20)),
				decodeString((short) 42, (short) (keyBase | 0x110),
						(byte) (encodedTable[122] + 1)));
		// The static lock and config bytes are read only on the first call. Later calls reuse the
		// cached copies, so changes made to those pages afterwards are not seen here.
		if (cachedStaticLockBytes == null)
			cachedStaticLockBytes = read(staticLockPage);

		byte[] result = cachedStaticLockBytes;

		// locking the Static Lock pages and CC pages
		byte[] staticLockBytes = Arrays.copyOfRange(result, 0, result.length);
		staticLockBytes[2] |= 0xF8;
		staticLockBytes[3] |= 0xFF;
		// This is a raw 0xA2 WRITE of one 4-byte page, without the read-back check done by
		// writePageVerified.
		transceive(CustomModules.getUtility().append(
				new byte[][] { {(byte) 0xA2, (byte) staticLockPage },
						Arrays.copyOfRange(staticLockBytes, 0, 4) }));

		if (cachedConfigBytes == null)
			cachedConfigBytes = read((byte) configPage);
		result = cachedConfigBytes;

		// setting the dynamic lock bits
		byte[] configPageBytes = Arrays.copyOfRange(result, 0, result.length);
		// 0xEE is 0x02|0x04|0x08|0x20|0x40|0x80, the six block lock bits that lockBlockOfPage
		// sets. The block-locking bits 0x01 and 0x10 are left as they are.
		configPageBytes[0] |= ((byte) 0xEE);
		configPageBytes[1] |= 0x10;
		transceive(CustomModules.getUtility().append(
				new byte[][] { {(byte) 0xA2, (byte) configPage },
						Arrays.copyOfRange(configPageBytes, 0, 4) }));

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 41, (short) 315,
								(byte) (keyBase | 0x20)),
						decodeString((short) encodedTable[27], (short) 358,
								(byte) (keyBase | 0xe)) + "true");
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString((short) 41, (short) 315, (byte) (keyBase | 0x20)),
				decodeString((short) encodedTable[10], (short) encodedTable[8],
				(byte) (encodedTable[8] | 0xc)));
	}

	/**
	 * This method formats the NTag203X tag for NFC forum Type 2 usage
	 * 
	 * @throws IOException 
	 * @throws SmartCardException 
	 */
	@Override
	public void formatT2T() throws IOException, SmartCardException {
		super.formatT2T();
	}

	/**
	 * This method disables Locking and configuration of Tag
	 * 
	 * @throws IOException
	 * @throws SmartCardException
	 */
	@Override
	public void disableLockingAndConfiguration() throws SmartCardException, IOException {
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
	}

}
