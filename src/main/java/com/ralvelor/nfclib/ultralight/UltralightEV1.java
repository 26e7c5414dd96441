/*
 * Drives an Ultralight EV1 tag by sending raw command frames through
 * customModules.getTransceive().apduExchange, on top of the page layout, locking and read/write
 * helpers inherited from ULBase. The constructor picks one of two memory layouts from an
 * eight-byte version response and fixes the page bounds that later checks rely on. Lock methods
 * read the dynamic lock page, OR in bits, write it back and keep the result in dynamicLockBytes,
 * which makeCardReadOnly reuses. Password setup likewise caches the configuration bytes in
 * configBytes. Counter, tearing, password, signature and version calls each send one frame and
 * interpret the reply, and all log and error text comes from decodeString over the shared
 * ENCODED_DATA table.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.os.java.Utilities;
import com.ralvelor.nfclib.sysinterfaces.ILogger.LogLevel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class UltralightEV1 extends ULBase implements IUltralightEV1 {

	/**
	 * Version responses the constructor accepts; they differ only in byte 6, and getTotalMemory
	 * and getUserMemory compare fresh replies against VERSION_48 alone.
	 */
	private static final byte[] VERSION_48 = { 0, 4, 3, 1, 1, 0, 11, 3 };
	private static final byte[] VERSION_128 = { 0, 4, 3, 1, 1, 0, 14, 3 };

	/**
	 * Last four bytes sent to the dynamic lock page, set only after successful writes in lockPage,
	 * lockBlockOfPage and makeCardReadOnly; only makeCardReadOnly reads it back, and it reads the
	 * page from the card when this is still null.
	 */
	private byte[] dynamicLockBytes = null;
	/**
	 * Cached configuration bytes used by enablePasswordProtection: index 3 holds the page from
	 * which protection starts, and bytes 4 to 7 are what it writes to configPage + 1.
	 */
	private byte[] configBytes = null;
	/**
	 * SMALL or LARGE as chosen from the version bytes; the no-argument constructor leaves it null.
	 */
	private CardVariant cardVariant;
	/**
	 * First configuration page, 16 on SMALL and 37 on LARGE; programPwd and programPack target
	 * configPage + 2 and configPage + 3, and lockTheConfiguration targets configPage + 1.
	 */
	private int configPage;
	
	/**
	 * Assigns none of the layout fields, the card variant or customModules that the other
	 * constructor sets.
	 */
	UltralightEV1() {
		super();
		
	}

	/**
	 * Rejects a null customModules with IllegalArgumentException before anything else. It then
	 * requires version to equal one of the two known arrays exactly; any other array, including
	 * null, raises UltralightException with code 2.
	 */
	UltralightEV1(CustomModules customModules, final byte[] version) throws UltralightException,IOException {
		super();
		
		if (customModules == null) {
			throw new IllegalArgumentException(decodeString(396,ENCODED_DATA[202],ENCODED_DATA[57]));
		}
		
		this.customModules = customModules;
		/**
		 * Set Card details as per card version
		 */
		if (Arrays.equals(version, VERSION_48)) {

			// Smaller layout: pages 0 to 19, user pages 4 to 15, configuration from page 16.
			// dynamicLockPage is not set here and keeps its default of 0.
			cardVariant = CardVariant.SMALL;
			firstPage = 0;
			lastPage = 19;
			lockStart = 2;
			lockEnd = 19;
			userStart = 4;
			userEnd = 15;
			configPage = 16;

		} else if (Arrays.equals(version, VERSION_128)) {

			// Larger layout: pages 0 to 40, user pages 4 to 35, dynamic lock bits on page 36,
			// configuration from page 37.
			cardVariant = CardVariant.LARGE;
			firstPage = 0;
			lastPage = 40;
			lockStart = 2;
			lockEnd = 40;
			userStart = 4;
			userEnd = 35;
			configPage = 37;
			dynamicLockPage = 36;

		} else {
			// card not recognized
			throw new UltralightException(decodeString(885,(byte)(ENCODED_DATA[122]-1),ENCODED_DATA[511]), 2);
		}
		
		// Reached only after a layout matched, since an unknown version has already thrown.
		type = TagType.ULTRALIGHT_EV1;
	}
	
	/**
	 * Pages 2 to 15 go to ULBase. For pages 16 to 35 it reads page 0x24 (36) with a 0x30 frame and
	 * tests bit (page - 16) / 2 of byte 0, one bit per pair of pages; bits 0 and 1 of byte 1 cover
	 * pages 32 to 35. Example: page 21 gives (21 - 16) / 2 = 2, so mask 0x04. Each call sends a
	 * fresh read, and dynamicLockBytes is not consulted.
	 */
	@Override
	public boolean isPageLocked(int pageNumber) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(276,ENCODED_DATA[31],ENCODED_DATA[186])+pageNumber);

		// Pages 0 and 1 are never accepted here, even if isValidPage allows them.
		if (!isValidPage(pageNumber) || pageNumber < 2) {
			throw new IllegalArgumentException(decodeString(305,ENCODED_DATA[9],ENCODED_DATA[215]));
		}

		// The boundary 16 is a literal rather than userEnd or configPage, so it is the same for
		// both variants.
		if (pageNumber < 16) { // For user memory page
			// call super class method
			return super.isPageLocked(pageNumber);

		} else if (pageNumber > 35) { // throw an exception
			throw new IllegalArgumentException(decodeString(305,ENCODED_DATA[9],ENCODED_DATA[215]));
		}

		// For dynamic page user memory
		final byte[] dynamicLockCapacityCommand = customModules.getUtility()
				.append((byte) 0x30, (byte) 0x24);
		// Only the first four reply bytes are kept; copyOfRange pads a shorter reply with zeros.
		final byte[] dynamicLockCapacityResponse = Arrays
				.copyOfRange(customModules.getTransceive().apduExchange(dynamicLockCapacityCommand), 0, 4);

		if (pageNumber >= 16 && pageNumber < 18) {
			return ((dynamicLockCapacityResponse[0] & 0x01) != 0);

		} else if (pageNumber >= 18 && pageNumber < 20) {
			return ((dynamicLockCapacityResponse[0] & 0x02) != 0);

		} else if (pageNumber >= 20 && pageNumber < 22) {
			return ((dynamicLockCapacityResponse[0] & 0x04) != 0);

		} else if (pageNumber >= 22 && pageNumber < 24) {
			return ((dynamicLockCapacityResponse[0] & 0x08) != 0);

		} else if (pageNumber >= 24 && pageNumber < 26) {
			return ((dynamicLockCapacityResponse[0] & 0x10) != 0);

		} else if (pageNumber >= 26 && pageNumber < 28) {
			return ((dynamicLockCapacityResponse[0] & 0x20) != 0);

		} else if (pageNumber >= 28 && pageNumber < 30) {
			return ((dynamicLockCapacityResponse[0] & 0x40) != 0);

		} else if (pageNumber >= 30 && pageNumber < 32) {
			return ((dynamicLockCapacityResponse[0] & 0x80) != 0);

		} else if (pageNumber >= 32 && pageNumber < 34) {
			return ((dynamicLockCapacityResponse[1] & 0x01) != 0);

		} else /* (pageNumber >= 34 && pageNumber < 36) */ {
			return ((dynamicLockCapacityResponse[1] & 0x02) != 0);

		}
	}

	/**
	 * Uses the same page rules as isPageLocked, but pages 16 to 35 are refused on SMALL cards. For
	 * those pages it reads page 36, ORs in the page-pair bit so earlier locks are kept, and writes
	 * the four bytes back to page 36; only then does it store them in dynamicLockBytes. Example:
	 * locking page 33 sets 0x01 in byte 1. A SmartCardException from writePage is rethrown as
	 * IOException with the same message.
	 */
	@Override
	public void lockPage(int pageNumber) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(ENCODED_DATA[386],ENCODED_DATA[110],ENCODED_DATA[325])+pageNumber);

		if (!isValidPage(pageNumber) || pageNumber < 2) {
			throw new IllegalArgumentException(decodeString(305,ENCODED_DATA[9],ENCODED_DATA[215]));
		}

		if (pageNumber < 16) { // For user memory pages
			// call super Class method
			super.lockPage(pageNumber);
			return;

		} else if (pageNumber > 35) { // throw an exception
			throw new IllegalArgumentException(decodeString(305,ENCODED_DATA[9],ENCODED_DATA[215]));
		}

		// The variant check comes after the range checks, so a SMALL card still reaches ULBase for
		// pages below 16.
		if (cardVariant == CardVariant.SMALL) {
			throw new IllegalArgumentException(decodeString(418,ENCODED_DATA[33],ENCODED_DATA[511]));
		}

		/**
		 * For dynamic page user memory
		 */
		final byte[] dynamicLockCapacityCommand = customModules.getUtility()
				.append((byte) 0x30, (byte) 0x24);
		final byte[] dynamicLockCapacityResponseEncrypted = customModules.getTransceive()
				.apduExchange(dynamicLockCapacityCommand);
		final byte[] dynamicLockCapacityResponse = Arrays.copyOfRange(dynamicLockCapacityResponseEncrypted, 0, 4);

		// SetUp lock bits as per page Number
		if (pageNumber >= 16 && pageNumber < 18) {
			dynamicLockCapacityResponse[0] |= (byte) 0x01;

		} else if (pageNumber >= 18 && pageNumber < 20) {
			dynamicLockCapacityResponse[0] |= (byte) 0x02;

		} else if (pageNumber >= 20 && pageNumber < 22) {
			dynamicLockCapacityResponse[0] |= (byte) 0x04;

		} else if (pageNumber >= 22 && pageNumber < 24) {
			dynamicLockCapacityResponse[0] |= (byte) 0x08;

		} else if (pageNumber >= 24 && pageNumber < 26) {
			dynamicLockCapacityResponse[0] |= (byte) 0x10;

		} else if (pageNumber >= 26 && pageNumber < 28) {
			dynamicLockCapacityResponse[0] |= (byte) 0x20;

		} else if (pageNumber >= 28 && pageNumber < 30) {
			dynamicLockCapacityResponse[0] |= (byte) 0x40;

		} else if (pageNumber >= 30 && pageNumber < 32) {
			dynamicLockCapacityResponse[0] |= (byte) 0x80;

		} else if (pageNumber >= 32 && pageNumber < 34) {
			dynamicLockCapacityResponse[1] |= (byte) 0x01;

		} else /* pageNumber >= 34 && pageNumber < 36 */ {
			dynamicLockCapacityResponse[1] |= (byte) 0x02;
		}

		// write back the Byte array to Page
		try {
			// Page 36 is a literal here rather than dynamicLockPage; on LARGE the two are equal.
			writePage(36, Arrays.copyOfRange(dynamicLockCapacityResponse, 0, 4));
		} catch (SmartCardException sce) {
			throw new IOException(sce.getMessage(), sce);
		}

		// Reached only when writePage did not throw, so the cache holds what was sent.
		dynamicLockBytes = dynamicLockCapacityResponse;
	}

	/**
	 * Pages 2 to 15 use ULBase's isStaticBlockLocked. Pages 16 to 35 test byte 2 of page 36, one
	 * bit per group of four pages at bit (page - 16) / 4. Example: page 29 gives (29 - 16) / 4 =
	 * 3, so mask 0x08. Pages 0, 1, invalid pages and pages above 35 throw
	 * IllegalArgumentException.
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageNumber) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(ENCODED_DATA[44],ENCODED_DATA[122],ENCODED_DATA[215])+pageNumber);

		if (!isValidPage(pageNumber) || pageNumber < 2) {
			throw new IllegalArgumentException(decodeString(477,ENCODED_DATA[9],ENCODED_DATA[215]));
		}

		if (pageNumber < 16) { // For user memory page
			return isStaticBlockLocked(pageNumber);

		} else if (pageNumber > 35) { // throw an exception
			throw new IllegalArgumentException(decodeString(305,ENCODED_DATA[9],ENCODED_DATA[215]));
		}

		// For dynamic page user memory
		final byte[] dynamicLockCapacityCommand = customModules.getUtility()
				.append((byte) 0x30, (byte) 0x24);
		// Same fresh read of page 36 as in isPageLocked, trimmed or zero-padded to four bytes.
		final byte[] dynamicLockCapacityResponse = Arrays
				.copyOfRange(customModules.getTransceive().apduExchange(dynamicLockCapacityCommand), 0, 4);

		/**
		 * get lockBytes as per page Number
		 */

		if (pageNumber >= 16 && pageNumber < 20) {
			return ((dynamicLockCapacityResponse[2] & 0x01) != 0);

		} else if (pageNumber >= 20 && pageNumber < 24) {
			return ((dynamicLockCapacityResponse[2] & 0x02) != 0);

		} else if (pageNumber >= 24 && pageNumber < 28) {
			return ((dynamicLockCapacityResponse[2] & 0x04) != 0);

		} else if (pageNumber >= 28 && pageNumber < 32) {
			return ((dynamicLockCapacityResponse[2] & 0x08) != 0);

		} else /* pageNumber >= 32 && pageNumber < 36 */ {
			return ((dynamicLockCapacityResponse[2] & 0x10) != 0);

		}

	}

	/**
	 * Mirrors isBlockOfPageLocked. Pages below 16 go to blockStaticLocking, and its
	 * SmartCardException becomes IOException. Pages 16 to 35 get their group bit ORed into byte 2
	 * of page 36, which is then written back.
	 */
	@Override
	public void lockBlockOfPage(int pageNumber) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(915,ENCODED_DATA[728],ENCODED_DATA[203])+pageNumber);

		if (!isValidPage(pageNumber) || pageNumber < 2) {
			throw new IllegalArgumentException(decodeString(477,ENCODED_DATA[9],ENCODED_DATA[215]));
		}

		if (pageNumber < 16) { // For user memory pages
			try {
				blockStaticLocking(pageNumber);
			} catch (SmartCardException sce) {
				throw new IOException(sce.getMessage(), sce);
			}
			return;

		} else if (pageNumber > 35) { // throw an exception
			throw new IllegalArgumentException(decodeString(305,ENCODED_DATA[9],ENCODED_DATA[215]));
		}

		/**
		 * For dynamic page user memory
		 */
		final byte[] dynamicLockCapacityCommand = customModules.getUtility()
				.append((byte) 0x30, (byte) 0x24);
		final byte[] dynamicLockCapacityResponseEncrypted = customModules.getTransceive()
				.apduExchange(dynamicLockCapacityCommand);
		final byte[] dynamicLockCapacityResponse = Arrays.copyOfRange(dynamicLockCapacityResponseEncrypted, 0, 4);

		// SetUp lock bits as per page Number
		if (pageNumber >= 16 && pageNumber < 20) {
			// Example: page 21 falls in 20 to 23 and sets 0x02 in byte 2; bits already set stay
			// set.
			dynamicLockCapacityResponse[2] |= (byte) 0x01;

		} else if (pageNumber >= 20 && pageNumber < 24) {
			dynamicLockCapacityResponse[2] |= (byte) 0x02;

		} else if (pageNumber >= 24 && pageNumber < 28) {
			dynamicLockCapacityResponse[2] |= (byte) 0x04;

		} else if (pageNumber >= 28 && pageNumber < 32) {
			dynamicLockCapacityResponse[2] |= (byte) 0x08;

		} else /* pageNumber >= 32 && pageNumber < 36 */ {
			dynamicLockCapacityResponse[2] |= (byte) 0x10;
		}

		// write back to page
		try {
			writePage(36, Arrays.copyOfRange(dynamicLockCapacityResponse, 0, 4));
		} catch (SmartCardException sce) {
			// The exception is logged and not rethrown, so the method returns normally and skips
			// the cache update below.
			customModules.getLogger().log(LogLevel.ERROR,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),sce.getMessage(),sce);
			return;
		}

		dynamicLockBytes = dynamicLockCapacityResponse;
	}
	
	/**
	 * Page holding the dynamic lock bits: 36 on LARGE, default 0 on SMALL. Only makeCardReadOnly
	 * reads it, and only for LARGE.
	 */
	private int dynamicLockPage = 0;

	/**
	 * Three counter bytes plus one trailing zero byte, the size of the increment payload.
	 */
	private static final int UL_COUNTER_PACK_BYTES = 3 + 1;

	/**
	 * Sends 0x39 with the counter index and reads the first three reply bytes as a little-endian
	 * 24-bit value. An index outside 0 to 2 throws IllegalArgumentException, and an empty reply
	 * throws UltralightException with code 2. A reply of one or two bytes makes System.arraycopy
	 * throw IndexOutOfBoundsException.
	 */
	@Override
	public int counterRead(int counterNumber) throws IOException, UltralightException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(140,ENCODED_DATA[34],ENCODED_DATA[242])+counterNumber);
        if (counterNumber < 0 || counterNumber >= 3) {
			throw new IllegalArgumentException(decodeString(592,ENCODED_DATA[202],ENCODED_DATA[215]));
		}

		
		byte[] counterBytes = new byte[] { 0, 0, 0, 0 };
		final byte[] cmd = new byte[] { (byte) 0x39, (byte) counterNumber };
		final byte[] counterResponse = customModules.getTransceive().apduExchange(cmd);

		if (counterResponse.length == 0) {
			throw new UltralightException(decodeString(1250,ENCODED_DATA[202],ENCODED_DATA[889]),2);
		}

		// the counter value arrives as 3 bytes, least significant byte first
		System.arraycopy(counterResponse, 0, counterBytes, 0, 3);
		// These moves turn {r0, r1, r2, 0} into {0, r2, r1, r0} for the big-endian getInt; byte 3
		// holds r0, and byte 1 copies byte 0 after byte 0 took r2. Example: reply {0x05, 0x01,
		// 0x00} becomes {0, 0, 1, 5}, which is 0x0105 = 261.
		counterBytes[3] = counterBytes[0];
		counterBytes[0] = counterBytes[2];
		counterBytes[2] = counterBytes[1];
		counterBytes[1] = counterBytes[0];
		counterBytes[0] = (byte) 0x00;
		
		// The top byte is zero, so the result lies between 0 and 0xFFFFFF.
		int counterValue = ByteBuffer.wrap(counterBytes).getInt();
   
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(941,ENCODED_DATA[122],ENCODED_DATA[728])+counterValue);

		return counterValue;
  }

	/**
	 * Sends 0xA5, the counter index and the amount as three little-endian bytes followed by a zero
	 * byte, and ignores the reply. The index must be 0 to 2 and the amount above zero, otherwise
	 * IllegalArgumentException is thrown.
	 */
	@Override
	public void counterIncrement(int counterNumber, int amount) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(1044,ENCODED_DATA[11],ENCODED_DATA[242])+counterNumber+decodeString(194,ENCODED_DATA[50],ENCODED_DATA[1041])+amount);

		if (counterNumber < 0 || counterNumber >= 3) {
			throw new IllegalArgumentException(decodeString(592,ENCODED_DATA[202],ENCODED_DATA[215]));
		}

		if (amount <= 0) {
			throw new IllegalArgumentException(decodeString(1144,ENCODED_DATA[1041],ENCODED_DATA[282]));
		}
		

		// putInt writes {b3, b2, b1, b0} with b0 lowest. The next lines move b0 to index 0, clear
		// index 3 and swap indexes 1 and 2, giving {b0, b1, b2, 0}. Example: 0x010203 becomes
		// {0x03, 0x02, 0x01, 0x00}. Bits above 0xFFFFFF are dropped, so 0x01000001 sends the same
		// bytes as 1.
		byte[] counterResponse = ByteBuffer.allocate(UL_COUNTER_PACK_BYTES).putInt(amount).array();
		//reset the MSB
		counterResponse[0] = counterResponse[3];
		counterResponse[3] = 0x00;
		byte temp = counterResponse[1];
		counterResponse[1] = counterResponse[2];
		counterResponse[2] = temp;
		final byte cntNumber = (byte) counterNumber;
		final byte[] cmd = customModules.getUtility().append((byte) 0xA5, cntNumber,
				counterResponse);
		customModules.getTransceive().apduExchange(cmd);
	}

	/**
	 * Sends 0x3E with the counter index and returns true whenever the first reply byte is anything
	 * but 0xBD. An empty reply makes the index access throw ArrayIndexOutOfBoundsException, and an
	 * index outside 0 to 2 throws IllegalArgumentException.
	 */
	@Override
	public boolean checkTearingEvent(int counterNumber) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(495,ENCODED_DATA[1041],ENCODED_DATA[728])+counterNumber);

		if (counterNumber < 0 || counterNumber >= 3) {
			throw new IllegalArgumentException(decodeString(592,ENCODED_DATA[202],ENCODED_DATA[215]));
		}
		
		final byte cntNumber = (byte) counterNumber;
		final byte[] cmd = customModules.getUtility().append((byte) 0x3E, cntNumber);
		final byte[] tearingFlagResponse = customModules.getTransceive().apduExchange(cmd);
		if(tearingFlagResponse[0] != (byte) 0xBD){
			return true;
		}
		else 
			return false;
	}

	/**
	 * Sends 0x1B followed by the four password bytes and returns the raw reply after logging it.
	 * LicenseManager.incrementCounter runs only once the exchange has returned without an
	 * IOException. A password of any other length throws IllegalArgumentException, and a null one
	 * throws NullPointerException at the length check.
	 */
	@Override
	public byte[] authenticatePwd(byte[] pwd) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(1112,ENCODED_DATA[34],ENCODED_DATA[271]));

		if(pwd.length!=4){
			throw new IllegalArgumentException(decodeString(1183,ENCODED_DATA[80],ENCODED_DATA[282]));
		}
		
		final byte[] cmd = customModules.getUtility().append((byte) 0x1B, pwd);
		final byte[] response = customModules.getTransceive().apduExchange(cmd);

		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(1081,ENCODED_DATA[122],ENCODED_DATA[271])+CustomModules.getUtility().dumpBytes(response));
		LicenseManager.incrementCounter();
		return response;
	}

	/**
	 * Writes the four bytes with a 0xA2 frame to page 0x12 (18) on SMALL or 0x27 (39) on LARGE,
	 * which is configPage + 2 in both layouts. The length must be exactly four, and the reply is
	 * ignored.
	 */
	@Override
	public void programPwd(byte[] pwd) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(97,ENCODED_DATA[202],ENCODED_DATA[147])+pwd);

		if(pwd.length!=4){
			throw new IllegalArgumentException(decodeString(368,ENCODED_DATA[271],ENCODED_DATA[282]));
		}
		
		switch (cardVariant) {
			case SMALL:
				/**
				 * Send payload for small size EV1
				 */
				customModules.getTransceive().apduExchange(customModules.getUtility().append((byte) 0xA2,(byte) 0x12,pwd));
				break;
				
			case LARGE:
				/**
				 * Send payload for large size EV1
				 */
				customModules.getTransceive().apduExchange(customModules.getUtility().append((byte) 0xA2,(byte) 0x27,pwd));
				break;

			default:
				
				break;
		}
		
	}
	/**
	 * Writes to page 0x13 (19) on SMALL or 0x28 (40) on LARGE, which is configPage + 3 and the
	 * last page of each layout. Only a two-byte array is accepted.
	 */
	@Override
	public void programPack(byte[] pack) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(647,ENCODED_DATA[21],ENCODED_DATA[147])+pack);

		if(pack.length!=2){
			throw new IllegalArgumentException(decodeString(683,ENCODED_DATA[151],ENCODED_DATA[282]));
		}		
		/**
		 * Fill 0x00 in last 2 LSB bytes
		 */
		byte[] packByte = new byte[4];
		// The new array starts zeroed, so the page written is {pack[0], pack[1], 0, 0}.
		System.arraycopy(pack, 0, packByte, 0, pack.length);

		switch (cardVariant) {
			case SMALL:
				/**
				 * Send payload for small size EV1
				 */
				customModules.getTransceive().apduExchange(customModules.getUtility().append((byte) 0xA2,(byte) 0x13,packByte));
				break;
				
			case LARGE:
				/**
				 * Send payload for large size EV1
				 */
				customModules.getTransceive().apduExchange(customModules.getUtility().append((byte) 0xA2,(byte) 0x28,packByte));
				break;
			default:
				break;
		}

	}
	/**
	 * pages must fit in one byte (0 to 255), otherwise SmartCardException with code 2 is thrown.
	 * The configuration is read once and then reused from configBytes on later calls without
	 * rereading the card. configPage is written first, with the start page, and configPage + 1
	 * second, with the flag byte.
	 */
	@Override
	public void enablePasswordProtection(boolean protect, int pages) throws SmartCardException, IOException {

		if (pages < 0 || pages > 0xFF) {
			throw new SmartCardException(decodeString(745,(byte)(ENCODED_DATA[704]-1),ENCODED_DATA[40]), 2);
		}

		if (configBytes == null) {
			configBytes = read(configPage);
		}
		// The local array shadows the field, and this.configBytes is the cache. Working on a copy
		// means the cache changes only after both writes succeed; if either write throws, it keeps
		// its previous content.
		final byte[] configBytes = Arrays.copyOfRange(this.configBytes, 0, this.configBytes.length);

		/**
		 * set page index from where to be protected
		 */
		configBytes[3] = (byte) pages;

		/**
		 * For Calling write method : page number , data
		 */
		write(configPage, Arrays.copyOfRange(configBytes, 0, 4));

		// Enabling ORs 0x80 into byte 4 and keeps its other bits; disabling clears the whole byte.
		// Example: 0x05 becomes 0x85 when protecting and 0x00 when not.
		if (protect) {
			configBytes[4] |= 0x80;
		} else {
			configBytes[4] = 0x00;
		}
		// copyOfRange pads with zeros if the cached array is shorter than eight bytes.
		write(configPage + 1, Arrays.copyOfRange(configBytes, 4, 8));
		this.configBytes = configBytes;
	}

	/**
	 * Sends 0x4B followed by the 16-byte challenge and the four-byte second argument, and returns
	 * only the first reply byte. Other lengths throw IllegalArgumentException before anything is
	 * sent.
	 */
	@Override
	public byte readVCSL(byte[] challenge, byte[] respesonse) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(624,ENCODED_DATA[21],ENCODED_DATA[49])+CustomModules.getUtility().dumpBytes(challenge)+decodeString(360,ENCODED_DATA[0],ENCODED_DATA[407])+CustomModules.getUtility().dumpBytes(respesonse));

		if(challenge.length!=16 || respesonse.length!=4){
			throw new IllegalArgumentException(decodeString(839,ENCODED_DATA[80],ENCODED_DATA[282]));
		}
		
		final byte[] vscResponse = customModules.getTransceive().apduExchange(
				customModules.getUtility().append((byte) 0x4B, challenge, respesonse));

		return vscResponse[0];
	}

	/**
	 * Sends 0x3C 0x00 and returns the reply unchanged; doOriginalityCheck checks it against the
	 * UID.
	 */
	@Override
	public byte[] readSignature() throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(670,ENCODED_DATA[147],ENCODED_DATA[889]));

		final byte[] signatureResponse = customModules.getTransceive()
				.apduExchange(customModules.getUtility().append((byte) 0x3C, (byte) 0x00));
		return signatureResponse;
	}

	/**
	 * Sends the single byte 0x60 and returns the reply unchanged. isTagUltralightEV1,
	 * getTotalMemory and getUserMemory send that byte themselves instead of calling this method.
	 */
	@Override
	public byte[] getVersion() throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(614,ENCODED_DATA[57],ENCODED_DATA[587]));
		
		final byte[] getVersionCommandBytes = { (byte) 0x60 };
		final byte[] getVersionResponse = customModules.getTransceive().apduExchange(getVersionCommandBytes);
		return getVersionResponse;
	}

	/**
	 * Sends 0x3A with the start and end page, each cast to a byte, and returns the raw reply. Both
	 * pages must pass isValidPage; their order is not checked here.
	 */
	@Override
	public byte[] fastRead(int startPageNumber, int endPageNumber) throws IOException {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(810,ENCODED_DATA[31],ENCODED_DATA[21])+startPageNumber+decodeString(721,ENCODED_DATA[0],ENCODED_DATA[139])+endPageNumber);
		
		if (!isValidPage(startPageNumber) || !isValidPage(endPageNumber)) {
			throw new IllegalArgumentException(decodeString(305,ENCODED_DATA[9],ENCODED_DATA[215]));
		}
		
		final byte[] fastReadCommandBytes = { (byte) 0x3A, (byte) startPageNumber,
				(byte) endPageNumber };
		return customModules.getTransceive().apduExchange(fastReadCommandBytes);
	}

	/**
	 * Reads the signature and the UID and verifies the signature with ECDA_PUBLIC_KEY through
	 * Utilities.checkEcdaSignature. It returns true only when that check passes. An IOException
	 * from either read, or a NoSuchAlgorithmException, leaves the result false. retstring only
	 * feeds the final debug log.
	 */
	@Override
	public boolean doOriginalityCheck() {
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(1272,ENCODED_DATA[186],ENCODED_DATA[110]));
		
		byte[] signature = null;
		boolean authenticated = false;
		String retstring;
		try {
			signature = readSignature();
			byte[] uid = getUID();
			try {
				// If this call throws, the assignment never happens and authenticated stays false.
				authenticated = Utilities.checkEcdaSignature(ECDA_PUBLIC_KEY, signature, uid);
			} catch (NoSuchAlgorithmException e) {
				decodeString(993,(byte)-ENCODED_DATA[247],ENCODED_DATA[242]);
			}
			
			if (authenticated)
			{
				retstring  = decodeString(556,ENCODED_DATA[479],ENCODED_DATA[57]);
			} else {
				retstring = decodeString(337,ENCODED_DATA[21],ENCODED_DATA[678]);
			}
		} catch (IOException e) {
			retstring = decodeString(ENCODED_DATA[479],ENCODED_DATA[678],ENCODED_DATA[282]);
		}

		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(1216,ENCODED_DATA[972],ENCODED_DATA[110])+retstring);
		return authenticated;
	}

	/**
	 * Sends a fresh 0x60 exchange and returns 80 only when the reply equals VERSION_48 exactly.
	 * Any other reply gives 164, as does a null version after an IOException has been logged.
	 * cardVariant is not used.
	 */
	@Override
	public int getTotalMemory() {

		byte[] version = null;
		try {
			version = customModules.getTransceive().apduExchange(new byte[] { (byte) 0x60 });
		} catch (IOException e) {
			customModules.getLogger().log(LogLevel.ERROR,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),e.getMessage(),e);
		}
		
		if (Arrays.equals(version, VERSION_48)) {
			return 80;
		} else {
			return 164;
		}
	}

	/**
	 * Same exchange and test as getTotalMemory: 48 for VERSION_48, and 128 otherwise, including
	 * after a logged IOException.
	 */
	@Override
	public int getUserMemory() {
		
		byte[] version = null;
		try {
			version = customModules.getTransceive().apduExchange(new byte[] { (byte) 0x60 });
		} catch (IOException e) {
			customModules.getLogger().log(LogLevel.ERROR,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),e.getMessage(),e);
		}
		
		if (Arrays.equals(version, VERSION_48)) {
			return 48;
		} else {
			return 128;
		}
	}

	/**
	 * When the byte 3 and byte 4 tests fail, a version reply shorter than seven bytes makes the
	 * byte 6 access throw ArrayIndexOutOfBoundsException, which the IOException handler does not
	 * catch.
	 */
	@Override
	public String getTagDeliveryType() {
		try{
		if(type==TagType.ULTRALIGHT_EV1){
			// Each getVersion() call is a separate card exchange, so this can send up to five.
			// Tests run in the order byte 3, byte 4, then byte 6. The method returns null when
			// nothing matches, when type differs, or on IOException.
			if(getVersion()[3]==0x03){
			return decodeString(545,ENCODED_DATA[49],ENCODED_DATA[269]);
			}else if(getVersion()[4]==0x00){
                return decodeString(729,ENCODED_DATA[0],ENCODED_DATA[269]);
            }else if(getVersion()[6]==0x0E){
				return decodeString(737,ENCODED_DATA[0],ENCODED_DATA[269]);
			}else if(getVersion()[6]==0x0B){
				return decodeString(534,ENCODED_DATA[49],ENCODED_DATA[269]);
			}else if(getVersion()[6]==0x11){
				return decodeString(265,ENCODED_DATA[49],ENCODED_DATA[269]);
			}
		}
		}catch(IOException e){
		    customModules.getLogger().log(LogLevel.ERROR,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),e.getMessage(),e);
        }
		return null;
	}
	
	/**
	 * Sets lock bits on page 2 and, on LARGE, on the dynamic lock page, with read-modify-write so
	 * that bits already set stay set. Page 2 comes from the inherited cache, which is read once
	 * when null. A write error on page 2 propagates, while a SmartCardException on the dynamic
	 * page is only logged, and the closing debug logs still run.
	 */
	@Override
	public void makeCardReadOnly() throws IOException, SmartCardException {

		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(172,ENCODED_DATA[202],ENCODED_DATA[269]));
		
		if (cache == null) {
			cache = read(2);
		}

		// cache is only a copy source; it is replaced after the write, so a failed write leaves it
		// unchanged.
		final byte[] uidBytesNew = Arrays.copyOfRange(cache, 0, cache.length);

		final byte LOCK_BYTE_2 = (byte) 0xF8;
		final byte LOCK_BYTE_3 = (byte) 0xFF;

		// Only bytes 2 and 3 change, and bytes 0 and 1 are written back with their cached values.
		// Byte 2 gains the bits of 0xF8 and keeps its low three bits.
		uidBytesNew[2] |= LOCK_BYTE_2;
		uidBytesNew[3] |= LOCK_BYTE_3;

		//call aware write() method 
		write(2, Arrays.copyOfRange(uidBytesNew, 0, 4));
		cache = uidBytesNew;

		if (cardVariant == CardVariant.LARGE) {
			if (dynamicLockBytes == null) {
				dynamicLockBytes = read(dynamicLockPage);
			}

			final byte[] dynamicLockBytesNew = Arrays.copyOfRange(dynamicLockBytes, 0, dynamicLockBytes.length);

			// Byte 0 becomes 0xFF, setting every page-pair bit that lockPage uses. Byte 1 gains
			// 0xF3, which includes bits 0x01 and 0x02 for pages 32 to 35. Byte 2, the block bits,
			// is left as cached.
			dynamicLockBytesNew[0] |= (byte) 0xFF;
			dynamicLockBytesNew[1] |= (byte) 0xF3;
			try {
				// dynamicLockBytes is updated only when this write succeeds.
				writePage(dynamicLockPage, Arrays.copyOfRange(dynamicLockBytesNew, 0, 4));
				dynamicLockBytes = dynamicLockBytesNew;

			} catch (SmartCardException sce) {
				customModules.getLogger().log(LogLevel.ERROR,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),sce.getMessage(),sce);
				
			}
		}
		
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(119,ENCODED_DATA[25],ENCODED_DATA[50])+"true");
		customModules.getLogger().log(LogLevel.DEBUG,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
				decodeString(972,ENCODED_DATA[25],ENCODED_DATA[325]));

	}

	/**
	 * Sends 0x60 and returns true only for an eight-byte reply whose byte 0 is 0x00 and byte 2 is
	 * 0x03. A failed exchange, which is logged, or any other reply returns false. Eight-byte
	 * replies starting with 0x00 are logged at ERROR level whichever way byte 2 goes.
	 */
	@Override
	public boolean isTagUltralightEV1() {

		byte[] getVersion = {0x60};
		byte[] returnByte = null;

		try {
			returnByte = customModules.getTransceive().apduExchange(getVersion);
		} catch (IOException e1) {
			customModules.getLogger().log(LogLevel.ERROR,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),e1.getMessage(),e1);
			
		}

		if (returnByte != null) {
			if (returnByte.length == 8) {
				if (returnByte[0] == 0x00) {
					if (returnByte[2] == 0x03 && returnByte != null) {
						customModules.getLogger().log(LogLevel.ERROR,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
								CustomModules.getUtility().dumpBytes(returnByte));
						return true;
					} else {
						customModules.getLogger().log(LogLevel.ERROR,decodeString(872,ENCODED_DATA[147],ENCODED_DATA[511]),
								decodeString(323,ENCODED_DATA[23],ENCODED_DATA[1041])+CustomModules.getUtility().dumpBytes(returnByte));
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Runs three steps in order: static and CC block locking from ULBase, then the dynamic block
	 * bits, then the configuration lock. An exception in one step stops the later ones, and
	 * earlier locks stay on the card.
	 */
	@Override
	public void disableLockingAndConfiguration() throws IOException,SmartCardException {
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
		lockTheConfiguration();
	}
	/**
	 * On LARGE, reads page 36 directly, sets all five block bits that lockBlockOfPage sets one at
	 * a time, and writes the page back with write. SMALL returns without touching the card.
	 * dynamicLockBytes is not updated.
	 */
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws IOException,SmartCardException {
		byte[] dynamicLockBytesNew = null;
		
		if(cardVariant == CardVariant.LARGE){
			final byte[] dynamicLockCapacityResponse = read(36);// read page of dynamic lock
			dynamicLockBytesNew = Arrays.copyOfRange(dynamicLockCapacityResponse, 0, dynamicLockCapacityResponse.length);
			// Example: byte 2 of 0x02 becomes 0x1F, and any bits above bit 4 keep their value.
			dynamicLockBytesNew[2] |= 0x1F;//1F means bits from 0-4 
		}else{
			if(cardVariant == CardVariant.SMALL)
				return;
		} 
		    //for write bytes
			write(36,Arrays.copyOfRange(dynamicLockBytesNew, 0, 4));

	}

	/**
	 * Reads configPage + 1, ORs 0x40 into its first byte and writes the page back, so its other
	 * bits and bytes are kept. The page is 17 on SMALL and 38 on LARGE, both small enough for the
	 * byte cast in the write call.
	 */
	@Override
	public void lockTheConfiguration() throws IOException, SmartCardException {
		int lockTheConfiguration = configPage+1;
		final byte[] configPageBytes = read(lockTheConfiguration);//read CONFIG-1 page
		final byte[] configPageBytesNew = Arrays.copyOfRange(configPageBytes, 0, configPageBytes.length);
		configPageBytesNew[0] |= 0x40;
        //for write CONFIG(1)PAGE
		write((byte) lockTheConfiguration,Arrays.copyOfRange(configPageBytesNew, 0, 4));
	}

	// Rebuilds a string from the difference-encoded bytes of ENCODED_DATA
	private static String decodeString(int offset, short length, byte seed) {
		// Builds a string of length + 7 characters from ENCODED_DATA. The first character is 119 -
		// seed, and each later one is the previous value minus the next table byte, starting at
		// offset + 5. The byte at offset + 4 is therefore skipped, and offset + length + 10 is the
		// last index read.
		int size = length + 7;
		byte[] data = ENCODED_DATA;
		// Each stored byte depends only on value modulo 256, so value leaving the byte range does
		// not change the result.
		int value = 119 - seed;
		byte[] chars = new byte[size];
		int last = size - 1;
		int index = offset + 4;
		int pos = 0;
		while (true) {
			chars[pos] = (byte) value;
			if (pos == last) {
				// The String(byte[], int) constructor with high byte 0 turns each stored byte b
				// into the char b & 0xFF.
				return new String(chars, 0).intern();
			}
			index++;
			pos++;
			value -= data[index];
		}
	}

	/**
	 * The two layouts the constructor can pick; cardVariant holds one of these or stays null.
	 */
	enum CardVariant {
		SMALL,
		LARGE
	}

    /**
     * Read by decodeString as a chain of signed differences. Each call needs offset + length + 11
     * to stay within the array, including calls whose offset is itself taken from this table.
     */
    private static final byte[] ENCODED_DATA = { 2, -124, 82, -5, -42, 83, -34, -42, -3, 12, -8, 31, -35, 12, -8, 6, 1, 68, -48,
			-17, -17, 17, -12, 8, -15, 15, -13, 2, 15, -6, 2, 23, -33, 53, 26, -13, -6, 71, -68, -11, 10, -14, 83, -78,
			-1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 84, -50, -19, 4, -3, 68, -51, -22, 2, -7, 13, -19, -1, 3, 13, 69, -67,
			-12, 2, 0, 12, -13, 10, -3, 12, -8, 27, -17, -6, 2, 69, -48, -17, -17, 17, -12, 8, -15, 15, -13, 2, 15, -6,
			2, 23, -33, 53, 26, -2, 3, 8, -11, 17, -12, 29, -39, 19, 68, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 25,
			26, 5, 9, -11, 15, 69, -50, 13, -14, -2, 9, -8, 26, 26, -51, -2, 18, 0, -2, -14, 0, 51, -44, -6, 7, -6, 15,
			-13, 32, -19, 4, -3, 68, -48, -17, -17, 17, -12, 8, -15, 15, -13, 47, -44, -6, 7, -6, 15, -13, 82, -46, -33,
			53, 26, -20, -10, 2, -5, 7, 71, -35, -30, -17, 14, 68, -50, -19, 4, -3, 68, -47, -31, 2, -13, 89, -26, -11,
			-11, -9, 16, 43, 26, -4, -5, 9, -9, 6, 0, -47, -2, 1, -1, 46, -47, 44, 0, -41, 46, -49, 51, -3, 0, -48, 50,
			-49, 3, 44, 0, 2, -5, -1, -40, 41, 6, -5, 2, -1, 2, -49, 52, 0, -6, 6, -7, -45, 53, -1, -6, 5, -7, 7, -52,
			5, -5, 52, -1, 1, 0, -4, -43, 40, 3, 0, 5, -3, -46, 42, 7, 22, -37, 9, 25, 2, 1, -1, -19, -17, 15, -10, 35,
			-17, -6, 2, 25, -35, 12, -8, 6, 1, 68, -48, -17, -17, 17, -12, 8, -15, 15, -13, 2, 15, -6, 2, 23, -33, 53,
			26, -37, -8, 21, -11, 3, 5, 68, -48, -17, -6, 2, 69, -46, -39, 8, 11, -3, -13, -15, -13, -1, 10, -6, 1, 78,
			-73, -10, 83, -78, -7, 9, 0, -22, 2, -7, 13, -19, -1, 3, 13, 69, -67, 2, -13, 71, -77, 84, -86, 17, -13, 9,
			3, -3, 4, 1, 13, -1, 1, 2, -15, -3, 25, 26, -20, 3, 69, -80, -7, 19, 68, -76, 7, -9, 7, -13, 12, 72, -83,
			11, -7, -6, 9, 8, 68, -66, -3, 69, -38, -41, -6, 3, -2, 5, 0, 1, -3, -2, 39, -34, 11, -17, 9, 7, -14, 83,
			-73, -10, 83, -78, -7, 9, 0, 75, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -45, 7, 22, -37, 9, 27, 0, 17, -68,
			-11, 10, -14, 83, -78, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 84, -84, 12, 3, 69, -76, -3, 12, -8, 2, -5, 7,
			71, -79, 9, 70, -80, 15, -6, 2, 69, -30, 30, -17, -4, -37, -8, 21, -11, 3, 5, 68, -48, -17, -6, 2, 69, -78,
			-7, 8, 11, -3, -13, -5, 3, 2, -8, 23, -17, 4, -17, 9, -5, 7, 34, -49, 17, -9, -6, 84, -48, 15, -17, 17, -12,
			8, -15, 15, -13, -1, 16, -44, -6, 7, -6, 15, -13, 82, -46, -33, 53, 26, 7, 22, -37, 9, 27, 0, 1, -1, -19,
			-17, 15, 7, 22, -37, 9, 27, 0, -3, 3, -19, -17, 15, 10, 2, -7, 13, -19, -1, 3, 13, 69, -86, 17, -13, 9, 3,
			-3, 4, 1, 68, -87, 14, -11, 12, 72, -46, -10, 8, 48, -48, -37, 19, -10, 3, 6, 67, -75, 6, -37, -8, 21, -11,
			3, 5, 68, -35, -44, -6, 7, -6, 15, -13, 82, -46, -39, 8, 11, -3, -13, 81, 2, -15, 52, -54, 17, -13, -1, 10,
			-6, 1, 13, 4, -3, 14, 19, -16, 7, 44, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 10, 0, 5, 10, 26, -2, 3,
			8, -11, 17, -12, 29, -17, -2, -8, 75, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 25, 26, 13, 4, -3, 36,
			-51, 10, 2, -7, 13, -19, -1, 3, 13, -20, 3, 69, -80, 15, -2, -8, 67, -74, 13, -14, 3, 1, 1, -5, 14, 60, 9,
			-76, 7, -9, 7, -13, 12, 72, -83, 11, -7, -6, 9, 8, 68, -66, -3, 69, -52, -35, 8, -9, 10, 20, -17, -6, 2, 43,
			26, 7, 22, -37, 9, 27, 1, 0, -1, 7, 22, -37, 9, 26, 1, 1, -1, 39, -44, 3, 2, 29, -17, -6, 2, 36, -35, 0,
			-14, 13, -14, 0, 83, -73, -10, 83, -41, -45, 21, -11, 3, 5, 68, -12, 12, -65, -2, 0, -2, -11, -4, 19, -1,
			-10, 7, 69, -86, 21, -11, -9, 16, -14, 83, -65, -17, 13, 69, -70, -12, 3, 2, 77, -16, 0, -56, 72, -84, 5,
			79, -38, 0, -34, 5, -18, -1, 34, -19, 4, -3, 68, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, -32, -1, 19,
			-17, -2, 36, -17, -6, 2, 43, 26, -20, 3, 69, -48, 13, -1, 1, 2, -15, -3, 51, -79, -3, 82, -41, 0, 5, 36,
			-76, 7, -9, 7, -13, 12, 72, -73, -10, 83, -87, 5, 3, 1, 7, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -37, -17,
			37, -25, 3, -3, -1, -8, 9, 78, -53, -23, -8, 2, 17, 21, -29, 2, -1, -12, 84, -37, -17, 37, 17, -52, -13, -6,
			71, -52, -37, 9, 11, -35, 12, -8, 41, -42, -3, 12, -8, 75, -48, -17, -17, 17, -12, 8, -15, 15, -13, 2, 15,
			-6, 2, 23, -33, 53, 26, -12, -6, 7, -6, 15, -13, 32, -19, 4, -3, 68, -50, 13, -14, -2, 9, -8, 26, 26, -67,
			-12, -6, 7, -6, 15, -13, 28, -11, -11, -9, 16, -3, 12, -8, 27, -17, -6, 2, 69, -50, 13, -14, -2, 9, -8, 1,
			-2, 18, 0, -2, -14, 0, -30, -13, 71, -77, 84, -54, -15, -13, 9, 3, -19, 89, -83, 10, 2, -7, 13, -19, -1, 3,
			13, 57, 12, -33, -45, 10, -14, 3, 6, 5, 68, -72, 7, -18, 83, -78, -1, 79, -37, 2, -1, -15, 18, 33, -83, -2,
			5, 0, 1, -3, -2, -44, -6, 7, -6, 15, -13, 41, -37, 11, -15, 13, -8, 8, -9, -6, 84, -48, -17, -17, 17, -12,
			8, -15, 15, -13, 47, -44, -6, 7, -6, 15, -13, 82, -46, -33, 53, 26, -20, 1, 12, 3, -9, -6, 11, 6, 2, -19,
			15, 21, -39, 19, 68, -50, 13, -14, -2, 9, -8, 26, 26, -82, 13, -14, 3, 1, 1, -5, 14, -20, 1, 12, 3, -9, -6,
			11, 6, 2, -19, 15, 21, -39, 19, 68, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 25, 26, -80, -7, 19, 42, 26,
			-20, 3, 69, -35, -44, -6, 7, -6, 15, -13, 82, -54, -11, -11, -9, 16, 69, -83, 11, -7, -6, 9, 8, 68, -78, -1,
			-5, 84, -66, -3, 69, -78, 9, -2, 6, -19, 11, -13, 17, -20, 3, 69, -80, 15, -18, 0, -4, 8, -3, 14, 68, -76,
			7, -9, 7, -13, 12, 72, -83, 11, -7, -6, 9, 8, 68, -66, -3, 69, -70, -9, -6, 3, -11, 32, -35, 9, 2, -2, -5,
			13, -11, 3, -11, -5, 54, -37, 3, 2, -8, 75, -50, 13, -14, -2, 9, -8, 26, 26, -86, 17, -13, 9, 3, -3, 4, 1,
			-19, -14, 3, 1, 1, -5, 14, 69, -76, 7, -9, 7, -13, 12, 72, -73, -10, 83, -90, 21, -13, 3, -11, 32, -35, 9,
			2, -2, -5, 13, -11, 3, -11, -5, 54, -37, 3, 2, -8, 61, 0, 0
	};

	/**
	 * Declared after ENCODED_DATA, so the table is already initialised when this static
	 * initializer calls decodeString; placed above it, decodeString would read a null array.
	 */
	private static final String ECDA_PUBLIC_KEY = decodeString(200,(byte)(ENCODED_DATA[704]-1),ENCODED_DATA[37]);
}
