/*
 * Drives NTAG I²C 1K and 2K tags by sending raw command frames through the inherited transceive,
 * read and write calls. The constructor fixes each type's page layout, and sectorSelect changes
 * the tag's active memory sector and resets the page bounds that the other calls check against.
 * The 2K configuration, lock and NDEF methods move to the sector they need and then return to the
 * sector saved in currentSector. Configuration bytes and dynamic lock bytes are read from the tag
 * once, held in cachedData and cachedBytes, and then changed on a copy, written back with verified
 * page writes, and stored as the new cache. Messages and labels are built at run time by
 * decodeString from encodedTable.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * <code>NTagI2C</code> class, which enables accessing NTAG I²C tags such as:
 * <p>
 * NTAG I²C 1K (I²C1K) <br>
 * NTAG I²C 2K (I²C2K) <br>
 *
 */
public class NTagI2C extends NTag implements INTagI2C {

	/**
	 * makeCardReadOnly reads and writes this page for the static lock bits, setting bits in its
	 * bytes 2 and 3.
	 */
	private int staticLockPage = 2;
	/**
	 * As a byte, -1 is 0xFF, so makeCardReadOnly sets all eight bits of dynamic lock byte 0.
	 */
	private byte dynamicLockByte0Mask = -1;
	/**
	 * The constructor sets this to 0x3F for 1K and 0x7F for 2K; 63 stays only for any other type.
	 */
	byte dynamicLockByte1Mask = 63;
	/**
	 * Filled from staticLockPage on the first makeCardReadOnly call and reused by later calls.
	 */
	private byte[] staticLockCache = null;
	/**
	 * First of two pages that hold the eight configuration bytes: page configPage holds bytes 0–3
	 * and page configPage + 1 holds bytes 4–7.
	 */
	int configPage = 0;
	int sessionPage = 0;
	/**
	 * Pages covered by one dynamic lock bit. Each bit index is (page - 16) / blockSize, so on 1K
	 * page 80 gives (80 - 16) / 16 = 4, which is bit 4 of lock byte 0.
	 */
	int blockSize = 0;
	/**
	 * Multiplied by blockSize in blockDynamicLocking, so on 1K each bit of lock byte 2 covers 2 *
	 * 16 = 32 pages.
	 */
	int lockGroupPages = 0;
	int dynamicLockPage = 0x00;
	int userPageCount = 0;
	/**
	 * The sector this object takes to be selected. Sector-changing methods save it first and
	 * select it again afterwards if they switched.
	 */
	int currentSector = 0;

	/**
	 * Leaves every layout field at its zero default unless tt is NTAGI2C1K or NTAGI2C2K. The 1K
	 * type gets 1024 bytes with an NDEF limit of 888 and user pages 4..0xE1. The 2K type gets 2048
	 * bytes, an NDEF limit of 1904 and user pages 4..0xFF in sector 0.
	 */
	NTagI2C(CustomModules ntagModule, NTagType tt) {
		super(ntagModule);
		this.type = tt;
		if (type == NTagType.NTAGI2C1K) {
			currentSector = 0;
			blockSize = 16;
			lockGroupPages = 2;
			dynamicLockPage = 0xE2;
			dynamicLockByte1Mask = 0x3F;
			dataAreaSize = 1024;
			maxNdefLength = 888;
			tagCapacity = 227;
			userPageCount = 222;
			firstUserPage = 4;
			lastUserPage = 0xE1;
			maxPage = 0xE9;
			configPage = 0xE8;
			sessionPage = 0xF8;
			versionBytes = NTagFactory.signatureNtagI2c1kAlt;
			// The delivery type text is built by decodeString; the two types differ only in the
			// start offset, 1079 here and 311 for 2K.
			deliveryType = decodeString((byte) encodedTable[22], 1079, (byte) -encodedTable[108]);
		} else if (type == NTagType.NTAGI2C2K) {
			currentSector = 0;
			blockSize = 32;
			lockGroupPages = 2;
			dynamicLockByte1Mask = 0x7F;
			dataAreaSize = 2048;
			maxNdefLength = 1904;
			tagCapacity = 512;
			dynamicLockPage = 0xE0;
			configPage = 0xE8;
			sessionPage = 0xF8;
			userPageCount = 476;
			firstUserPage = 4;
			lastUserPage = 0xFF;
			maxPage = 0xFF;
			versionBytes = NTagFactory.signatureNtagI2c2kAlt;
			deliveryType = decodeString((byte) encodedTable[22], 311, (byte) -encodedTable[108]);
		}
	}

	/**
	 * Memory sizes and version come from the constructor's values, and the vendor ID is fixed at
	 * 0x04. UID, ATQA, SAK and the transceive limit are copied only when the reader returns
	 * protocol details; otherwise they keep the CardDetails defaults of null, 0 and -1.
	 */
	@Override
	public CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		cardDetails.userMemory = maxNdefLength;
		cardDetails.totalMemory = dataAreaSize;
		cardDetails.version = versionBytes;
		cardDetails.cardName = getTagName();
		cardDetails.deliveryType = getTagDeliveryType();
		cardDetails.vendorID = 0x04;
		ProtocolDetails pd = getReader().getProtocolDetails();

		if (pd != null) {

			cardDetails.uid = pd.uid;
			cardDetails.atqa = pd.atqa;
			cardDetails.sak = pd.sak;
			cardDetails.maxTranscieveLength = pd.maxTransceiveLength;
		}

		return cardDetails;
	}

	/**
	 * Sends the one-byte command 0x60 and returns the tag's reply unchanged.
	 */
	@Override
	public byte[] getVersion() throws SmartCardException, IOException {
		return transceive(new byte[] { 0x60 });
	}

	/**
	 * Both addresses are checked against the page bounds of the current sector before the 0x3A
	 * frame is built. Each address is sent as a single byte.
	 */
	@Override
	public byte[] fastRead(final int startPage, final int endPage) throws SmartCardException, IOException {
		checkPageAddress(startPage);
		checkPageAddress(endPage);
		return transceive(new byte[] { 0x3A, (byte) startPage, (byte) endPage });
	}

	/**
	 * Works in three stages: it validates the sector number for the tag type, sends a two-packet
	 * select exchange, and then resets firstUserPage, lastUserPage, minPage, maxPage and
	 * firstDataPage for the sector. The call returns at once when the sector already matches
	 * currentSector. 1K accepts sectors 0 and 3, 2K accepts 0, 1 and 3, and other types skip
	 * validation.
	 */
	@Override
	public void sectorSelect(final byte sectorNo) throws SmartCardException, IOException {
		if (currentSector == sectorNo) {
			return; /* Already at the current sector */
		}

		/* Check the sector number */
		if (getType() == NTagType.NTAGI2C1K) {
			if (sectorNo != 0 && sectorNo != 3) // Present T2T Sector
			{
				throw new SmartCardException(
						decodeString((byte) encodedTable[3], (short) (encodedTable[3] | 395), (byte) -encodedTable[10]),
						2);
			}
		} else if (getType() == NTagType.NTAGI2C2K) {
			if (sectorNo != 0 && sectorNo != 3 && sectorNo != 1) // Present T2T Sector
			{
				throw new SmartCardException(
						decodeString((byte) -encodedTable[74], (short) (-encodedTable[74] | 832), (byte) -encodedTable[10]),
						2);
			}
		}

		// Step 1 - Sector select command
		final byte[] startCmd = new byte[] { (byte) 0xC2, (byte) 0xFF };
		// If this first packet throws, the exception leaves the method with currentSector and the
		// page bounds unchanged.
		transceive(startCmd);

		// Step 2 - Select Sector; the current sector is only updated when this exchange fails
		try {
			// The second packet carries the sector number followed by three zero bytes.
			transceive(new byte[] { sectorNo, 0x00, 0x00, 0x00 });
		} catch (final Throwable e) {
			currentSector = sectorNo;
		}

		// Set the Starting and Ending page address for sector
		if (getType() == NTagType.NTAGI2C2K) {
			// The bounds are chosen by currentSector, that is, the value left after step 2, and
			// not by the argument directly.
			switch (currentSector) {
				case 0x00:
					firstUserPage = 4;
					lastUserPage = 0xFF;
					maxPage = 0xFF;
					minPage = 0x00;
					firstDataPage = 2;
					break;
				// In sector 1 of the 2K type, user pages start at 0 and end at 0xDF, while pages
				// up to 0xE9 stay addressable for the lock and configuration pages.
				case 0x01:
					firstUserPage = 0x00;
					lastUserPage = 0xDF;
					maxPage = 0xE9;
					minPage = 0x00;
					firstDataPage = 0x00;
					break;
				// Sector 3 exposes only pages 0xF8..0xF9, the range that getSessionBytes reads
				// through sessionPage.
				case 0x03:
					firstUserPage = 0xF8;
					lastUserPage = 0xF9;
					maxPage = 0xF9;
					minPage = 0xF8;
					firstDataPage = 0xF8;
					break;
				// Reached only when currentSector holds a value other than 0, 1 or 3.
				default:
					throw new SmartCardException(
							decodeString((byte) -encodedTable[74], (short) (-encodedTable[74] | 832),
									(byte) -encodedTable[10]),
							2);
			}

		} else if (getType() == NTagType.NTAGI2C1K) {
			switch (currentSector) {
				case 0x00:
					firstUserPage = 4;
					lastUserPage = 0xE1;
					maxPage = 0xE9;
					minPage = 0x00;
					firstDataPage = 2;
					break;
				case 0x03:
					firstUserPage = 0xF8;
					lastUserPage = 0xF9;
					maxPage = 0xF9;
					minPage = 0xF8;
					firstDataPage = 0xF8;
					break;
				default:
					throw new SmartCardException(
							decodeString((byte) encodedTable[3], (short) (encodedTable[3] | 395), (byte) -encodedTable[10]),
							2);
			}
		}

	}

	/**
	 * For 2K, sectors 0 and 1 are erased in turn through the inherited eraseAllPages, and then the
	 * sector saved at entry is selected again. 1K erases once, in whatever sector is current.
	 */
	@Override
	public void clear() throws SmartCardException, IOException {
		if (this.type == NTagType.NTAGI2C2K) {
			int cs = currentSector;
			sectorSelect((byte) 0x00);
			super.eraseAllPages();
			sectorSelect((byte) 0x01);
			super.eraseAllPages();
			sectorSelect((byte) cs);
		} else {
			super.eraseAllPages();
		}
	}

	/**
	 * Sets the dynamic lock bit for the block containing pageAddress. For 2K the address and
	 * limits move into one flat range by adding 256. In sector 1, page 0x10 becomes 272 and is
	 * checked against last page 0xDF + 256 = 479, and the lock page becomes 0xE0 + 256 = 480. The
	 * call rejects page addresses below 16, the lock page itself, and any page past the last user
	 * page.
	 */
	@Override
	public void lockBlockOfPage(int pageAddress) throws SmartCardException, IOException {
		int cs = currentSector;
		int lockpage = 0x0000;
		if (this.getType() == NTagType.NTAGI2C2K) {
			lockpage = 256;
			if (currentSector == 1) {
				pageAddress += 256;
			}
		}
		int dynamicLockPageMob = dynamicLockPage + lockpage;
		int lastPageMob = lastUserPage + lockpage;
		if (pageAddress == dynamicLockPageMob || pageAddress < 16 || pageAddress > lastPageMob) {
			throw new SmartCardException(
					decodeString((byte) (seedValue >>> 2), (short) (seedValue | 0x20), (byte) -encodedTable[133])
							+ lastUserPage
							+ decodeString((byte) encodedTable[20], 628, (byte) encodedTable[36])
							+ decodeString((byte) encodedTable[86], 680, (byte) encodedTable[36]) + dynamicLockPage,
					2);
		}
		boolean tagSelect = false;

		// The lock bytes are fetched only when no cache exists. For 2K the read takes place in
		// sector 1, where dynamicLockPage 0xE0 sits.
		if (cachedBytes == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			final byte[] lockBytes = read(dynamicLockPage);
			cachedBytes = lockBytes;
		}
		// The bits are changed on a copy so the cache is replaced only after the write below
		// returns.
		final byte[] bytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);

		// On 2K, flat page 300 gives (300 - 16) / 32 = 8, so byte 8 / 8 = 1 gets bit 8 % 8 = 0.
		final int index = (pageAddress - 16) / (blockSize);
		bytes[index / 8] = (byte) (bytes[index / 8] | (1 << (index % 8)));

		/* Write the updated lock bits. */
		// Only the first four bytes, one page, are written back.
		writePageVerified(dynamicLockPage, Arrays.copyOfRange(bytes, 0, 4), true);

		// If writePageVerified throws, this line is skipped and the cache keeps its earlier bytes.
		cachedBytes = bytes;
		// Returns to the saved sector only when this call switched sectors itself.
		if (tagSelect) {
			sectorSelect((byte) cs);
		}

	}

	/**
	 * Pages 3 to 15 are answered by the superclass. All other pages go to isBlockOfPageLocked,
	 * which throws for pages 0 to 2 because they are below 16.
	 */
	@Override
	public boolean isPageLocked(final int pageAddress) throws SmartCardException, IOException {
		if ((pageAddress <= 15) && (pageAddress >= 3)) {
			return super.isPageLocked(pageAddress);
		}

		return isBlockOfPageLocked(pageAddress);
	}

	/**
	 * Uses the same address mapping, limits, cache loading and bit index as lockBlockOfPage, but
	 * only tests the bit and writes nothing to the tag.
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageAddr) throws SmartCardException, IOException {
		int cs = currentSector;
		int lockpage = 0x0000;
		if (this.getType() == NTagType.NTAGI2C2K) {
			lockpage = 256;
			if (currentSector == 1) {
				pageAddr += 256;
			}
		}
		int dynamicLockPageMob = dynamicLockPage + lockpage;
		int lastPageMob = lastUserPage + lockpage;
		if (pageAddr == dynamicLockPageMob || pageAddr < 16 || pageAddr > lastPageMob) {
			throw new SmartCardException(
					decodeString((byte) encodedTable[132], 810, (byte) -encodedTable[152]) + lastUserPage
							+ decodeString((byte) encodedTable[20], 628, (byte) encodedTable[36])
							+ decodeString((byte) encodedTable[86], 680, (byte) encodedTable[36]) + dynamicLockPage,
					2);
		}
		boolean tagSelect = false;
		if (cachedBytes == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			final byte[] lockBytes = read(dynamicLockPage);
			cachedBytes = lockBytes;
		}
		final byte[] bytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);

		final int index = (pageAddr - 16) / (blockSize);
		// On 1K, page 80 gives index 4, so the mask is 0x10 and the page counts as locked when bit
		// 4 of lock byte 0 is set.
		final byte val = (byte) (1 << index % 8);
		boolean isLocked = (bytes[index / 8] & val) == val;
		if (tagSelect) {
			sectorSelect((byte) cs);
		}

		return isLocked;
	}

	/**
	 * Sets one bit in dynamic lock byte 2, and each bit spans lockGroupPages * blockSize pages.
	 * Address checks, cache loading, write-back and the sector restore follow lockBlockOfPage.
	 */
	@Override
	public void blockDynamicLocking(int startPageAddressToLock) throws SmartCardException, IOException {
		int cs = currentSector;
		int lockpage = 0x0000;
		if (this.getType() == NTagType.NTAGI2C2K) {
			lockpage = 256;
			if (currentSector == 1) {
				startPageAddressToLock += 256;
			}
		}
		int dynamicLockPageMob = dynamicLockPage + lockpage;
		int lastPageMob = lastUserPage + lockpage;
		if (startPageAddressToLock == dynamicLockPageMob || startPageAddressToLock < 16
				|| startPageAddressToLock > lastPageMob) {
			throw new SmartCardException(
					decodeString((byte) (seedValue >>> 2), (short) (seedValue | 0x20), (byte) -encodedTable[133])
							+ lastUserPage
							+ decodeString((byte) encodedTable[20], 628, (byte) encodedTable[36])
							+ decodeString((byte) encodedTable[86], 680, (byte) encodedTable[36]) + dynamicLockPage,
					2);
		}
		boolean tagSelect = false;
		if (cachedBytes == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			final byte[] lockBytes = read(dynamicLockPage);
			cachedBytes = lockBytes;
		}
		final byte[] bytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);

		// On 1K, page 80 gives (80 - 16) / 32 = 2, which is bit 2. On 2K each bit spans 64 pages,
		// so flat page 400 gives 384 / 64 = 6.
		final int pageIndex = (startPageAddressToLock - 16) / (lockGroupPages * blockSize);
		bytes[2] = (byte) (bytes[2] | (1 << pageIndex));


		writePageVerified(dynamicLockPage, Arrays.copyOfRange(bytes, 0, 4), true);

		cachedBytes = bytes;
		if (tagSelect) {
			sectorSelect((byte) cs);
		}

	}

	/**
	 * Returns a copy, so callers cannot change the cache. When the cache is already filled, the
	 * call sends nothing to the tag and switches no sector.
	 */
	@Override
	public byte[] getConfigBytes() throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			// 0x30 is the Type 2 READ command. Its reply covers four pages, and only the first
			// eight bytes, the two configuration pages, are kept.
			final byte[] header = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(header), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);

		if (tagSelect) {
			sectorSelect((byte) cs);
		}

		return bytes;
	}

	/**
	 * The array must hold exactly eight bytes. Both configuration pages are written, first bytes
	 * 0–3 and then 4–7, and after that the array becomes the cache.
	 */
	@Override
	public void writeConfigBytes(final byte[] bytes) throws SmartCardException, IOException {
		if (bytes.length != 8) {
			throw new SmartCardException(decodeString((byte) -encodedTable[74], 541, (byte) -encodedTable[196]),
					2);
		}

		int cs = currentSector;
		boolean tagSelect = false;
		if (this.getType() == NTagType.NTAGI2C2K) {
			if (currentSector != 1) {
				sectorSelect((byte) 1);
				tagSelect = true;
			}
		}
		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);
		writePageVerified(configPage + 1, Arrays.copyOfRange(bytes, 4, 8), true);

		cachedData = bytes;

		if (tagSelect) {
			sectorSelect((byte) cs);
		}

	}

	/**
	 * Switches to sector 3 on either type and reads sessionPage on each call, with no caching. The
	 * sector saved at entry is then selected again.
	 */
	@Override
	public byte[] getSessionBytes() throws SmartCardException, IOException {
		int cs = currentSector;
		sectorSelect((byte) 3);
		final byte[] header = new byte[] { 0x30, (byte) sessionPage };
		final byte[] bytes = Arrays.copyOfRange(transceive(header), 0, 8);
		sectorSelect((byte) cs);
		return bytes;
	}

	/**
	 * Bit 7 of configuration byte 0 is set with 0x80 or cleared with the 0x7F mask, leaving the
	 * other bits as cached. Only the first configuration page is written back.
	 */
	@Override
	public void enableSoftResetI2cRepeatedStart(final boolean enableSoftReset) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}
			final byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		if (enableSoftReset) {
			bytes[0] |= (byte) 0x80;
		} else {
			bytes[0] &= (byte) 0x7F;
		}


		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);

		cachedData = bytes;

		if (tagSelect) {
			sectorSelect((byte) cs);
		}

	}

	/**
	 * Works on bit 0 of configuration byte 5, which lies in the second page, so only configPage +
	 * 1 is written. Disabling sets the whole of byte 5 to zero.
	 */
	@Override
	public void enableI2CClockStretching(final boolean enableClockStretching) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}
			final byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		if (enableClockStretching) {
			bytes[5] |= (byte) 0x00000001;
		} else {
			bytes[5] = (byte) 0x00000000;
		}


		writePageVerified(configPage + 1, Arrays.copyOfRange(bytes, 4, 8), true);

		cachedData = bytes;

		if (tagSelect) {
			sectorSelect((byte) cs);
		}

	}

	/**
	 * Pass mode is bit 6 of byte 0. 0x40 sets it and 0xBF clears only that bit.
	 */
	@Override
	public void enablePassMode(final boolean enablePassMode) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}
			byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		if (enablePassMode) {
			bytes[0] |= (byte) 0x40;
		} else {
			bytes[0] &= (byte) 0xBF;
		}


		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);

		cachedData = bytes;

		if (tagSelect) {
			sectorSelect((byte) cs);
		}
	}

	/**
	 * SRAM mirroring is bit 1 of byte 0. 0x02 sets it and 0xFD clears it.
	 */
	@Override
	public void enableSRamMirroring(final boolean enableSramMirror) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}
			final byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		if (enableSramMirror) {
			bytes[0] |= (byte) 0x00000002;
		} else {
			bytes[0] &= (byte) 0xFD;
		}


		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);

		cachedData = bytes;

		if (tagSelect) {
			sectorSelect((byte) cs);
		}

	}

	/**
	 * The page number goes into byte 2, keeping only its low eight bits.
	 */
	@Override
	public void setSRamMirrorPage(final int pageNum) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			final byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		bytes[2] = (byte) (pageNum);

		// Masking with 0xBF ignores bit 6, so the call throws only when byte 0 has bit 0 set and
		// every other bit except bit 6 clear. For example, 0x41 gives 0x01 and the call throws,
		// while 0x43 gives 0x03 and the write goes ahead.
		int config = bytes[0] & 0xBF;
		if (config == 1) {
			// The sector is restored before throwing, so a rejected call leaves the tag in the
			// caller's sector and the cache unchanged.
			if (tagSelect) {
				sectorSelect((byte) cs);
			}
			throw new SmartCardException(decodeString(112, 328, (byte) encodedTable[3]),
					2);
		}


		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);

		cachedData = bytes;
		if (tagSelect) {
			sectorSelect((byte) cs);
		}

	}

	/**
	 * The FD_ON field is bits 2 and 3 of byte 0. The call clears it, ORs in the option code
	 * shifted left by 2, and logs byte 0 after each of the two steps.
	 */
	@Override
	public void setConfigFDON(final FieldDetectOnOptions fieldDetectOnSetting) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}
			final byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		bytes[0] &= (byte) 0xF3;// setting bit 2 and 3 to 0.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) encodedTable[107], 210, (byte) -encodedTable[152])
						+ CustomModules.getUtility().dumpBytes(new byte[] { bytes[0] }));
		// The byte is promoted to int before the shift, so codes 0 to 3 become 0x00 to 0x0C.
		// BY_SELECTION_OF_TAG, with code 2, sets 0x08.
		bytes[0] |= ((byte) fieldDetectOnSetting.value) << 2;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) (encodedTable[405] + 1), 689, (byte) -encodedTable[152])
						+ CustomModules.getUtility().dumpBytes(new byte[] { bytes[0] }));


		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);

		cachedData = bytes;
		if (tagSelect) {
			sectorSelect((byte) cs);
		}
	}

	/**
	 * The FD_OFF field is bits 4 and 5 of byte 0. The 0xCF mask clears them, and the option code
	 * shifted by 4 is then ORed in, so code 3 sets 0x30.
	 */
	@Override
	public void setConfigFDOFF(final FieldDetectOFFOptions fieldDetectOFFSetting)
			throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			final byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		bytes[0] &= (byte) 0xCF;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) encodedTable[323], 939, (byte) -encodedTable[152])
						+ CustomModules.getUtility().dumpBytes(new byte[] { bytes[0] }));

		bytes[0] |= ((byte) fieldDetectOFFSetting.value) << 4;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) (encodedTable[249] - 1), 1035, (byte) -encodedTable[152])
						+ CustomModules.getUtility().dumpBytes(new byte[] { bytes[0] }));


		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);

		cachedData = bytes;

		if (tagSelect) {
			sectorSelect((byte) cs);
		}

	}

	/**
	 * Data direction is bit 0 of byte 0. 0x01 sets it and 0xFE clears it.
	 */
	@Override
	public void enablePassModeDataDirection(final boolean setDataDirection) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			final byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);

		if (setDataDirection) {
			bytes[0] |= (byte) 0x00000001;
		} else {
			bytes[0] &= (byte) 0xFE;
		}


		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);

		cachedData = bytes;

		if (tagSelect) {
			sectorSelect((byte) cs);
		}
	}

	/**
	 * Reads pages 240, 244, 248 and 252 in that order. The loop stops once i passes 255, so four
	 * READ replies are joined. For 2K the reads run in sector 1; for 1K they run in the current
	 * sector.
	 */
	@Override
	public byte[] readFixedSramMirrorData() throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (this.getType() == NTagType.NTAGI2C2K) {
			if (currentSector != 1) {
				sectorSelect((byte) 1);
				tagSelect = true;
			}
		}

		byte[] response = null;

		for (int i = 240; i < 255; i += 4) {
			response = CustomModules.getUtility().append(new byte[][] { response,
					transceive(new byte[] { 0x30, (byte) i }) });
		}
		if (tagSelect) {
			sectorSelect((byte) cs);
		}
		return response;
	}

	@Override
	public void setLastNDEFPage(final int nDefPage) throws SmartCardException, IOException {
		// The page is checked against the user bounds of the sector that is current when the call
		// starts, before any switch.
		checkUserPageAddress(nDefPage);
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			final byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		// Storing the last page Address of NDEF area in byte 1 of configuration page
		bytes[1] = (byte) nDefPage;


		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);

		cachedData = bytes;
		if (tagSelect) {
			sectorSelect((byte) cs);
		}
	}

	/**
	 * The watchdog value straddles the two pages, with the low byte at byte 3 and the high byte at
	 * byte 4. Both pages are therefore written, first page before second.
	 */
	@Override
	public void setWatchDogTimer(final byte timeoutlsb, final byte timeoutmsb) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		bytes[3] = (byte) timeoutlsb;
		bytes[4] = (byte) timeoutmsb;

		writePageVerified(configPage, Arrays.copyOfRange(bytes, 0, 4), true);
		writePageVerified(configPage + 1, Arrays.copyOfRange(bytes, 4, 8), true);

		cachedData = bytes;
		if (tagSelect) {
			sectorSelect((byte) cs);
		}
	}

	/**
	 * The register lock value is byte 6, in the second configuration page, so only configPage + 1
	 * is written.
	 */
	@Override
	public void configRegLock(final byte configRegLockByte) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (cachedData == null) {
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 1) {
					sectorSelect((byte) 1);
					tagSelect = true;
				}
			}

			final byte[] data = new byte[] { 0x30, (byte) configPage };
			cachedData = Arrays.copyOfRange(transceive(data), 0, 8);
		}
		final byte[] bytes = Arrays.copyOfRange(cachedData, 0, cachedData.length);
		bytes[6] = (byte) configRegLockByte;

		writePageVerified(configPage + 1, Arrays.copyOfRange(bytes, 4, 8), true);

		cachedData = bytes;
		if (tagSelect) {
			sectorSelect((byte) cs);
		}
	}

	/**
	 * For 2K the call moves to sector 0, then requires a Type 2 tag and a readable capability
	 * container. It reads the NDEF TLV at firstUserPage, collects enough 16-byte READ blocks to
	 * cover it, and strips the TLV header. The first byte must be 0x03, the NDEF TLV tag.
	 */
	@Override
	public INdefMessage readNDEF() throws SmartCardException, IOException, FormatException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (this.getType() == NTagType.NTAGI2C2K) {
			if (currentSector != 0) {
				sectorSelect((byte) 0);
				tagSelect = true;
			}
		}

		if (!isT2T()) {
			throw new SmartCardException(decodeString((byte) encodedTable[318], 185, (byte) -encodedTable[152]),
					2);
		}

		if (!tryReadCapability(true, false)) {
			throw new SmartCardException(decodeString((byte) encodedTable[56], 164, (byte) encodedTable[81]),
					2);
		}

		byte[] firstBlock = read(firstUserPage);
		if (firstBlock[0] != 0x03) {
			throw new SmartCardException(decodeString((byte) (encodedTable[167] + 1), 732, (byte) -encodedTable[108]),
					2);
		}

		int len = 0;
		// A length byte of 0xFF marks the three-byte length form, in which bytes 2 and 3 carry a
		// 16-bit length. They are passed to bytesToInt in reversed order.
		if (firstBlock[1] == (byte) 0xFF) {
			len = CustomModules.getUtility()
					.bytesToInt(new byte[] { firstBlock[3], firstBlock[2] });
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
					decodeString((byte) -encodedTable[366], 596, (byte) -encodedTable[108]) + len);
		} else {
			len = CustomModules.getUtility().bytesToInt(new byte[] { firstBlock[1] });
		}

		// The header is 2 bytes for short lengths and 4 for long ones. For example, len 300 gives
		// a header of 4 and tlvEnd 304.
		int lenByteCount = 2;
		if (len >= 0xFF) {
			lenByteCount = 4;
		}
		byte[] completeData = new byte[0];
		final int tlvEnd = len + lenByteCount;

		// With firstUserPage 4, sector 0 holds (256 - 4) * 4 = 1008 user bytes. A longer TLV makes
		// the loop read pages 4 to 0xFF in steps of 4, 63 reads of 16 bytes, and then switch to
		// sector 1.
		if (tlvEnd > (256 - firstUserPage) << 2) {
			for (int page = firstUserPage; page <= lastUserPage; page += 4) {
				completeData = CustomModules.getUtility().append(new byte[][] { completeData, read(page) });
			}

			sectorSelect((byte) 1);
		}

		// This subtracts the bytes already collected. A 1496-byte message leaves 1496 - 1008 = 488
		// bytes to read from the new sector.
		len = len - completeData.length;

		byte[] data;
		// Reads whole 16-byte blocks counted from firstUserPage of the current sector. For a
		// 20-byte message, 22 / 16 = 1 full block at page 4, and the remainder of 6 triggers a
		// second read at page 8, giving 32 bytes.
		for (int i = 0; i < (len + lenByteCount) / 16; i++) {
			data = read(firstUserPage + (i << 2));
			completeData = CustomModules.getUtility().append(new byte[][] { completeData, data });
		}
		if (((len + lenByteCount) % 16) > 0) {
			data = read(firstUserPage + (((((len + lenByteCount) / 16)) << 2)));
			completeData = CustomModules.getUtility().append(new byte[][] { completeData, data });
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) -encodedTable[19], (short) ((byte) -encodedTable[19] | 0x263), (byte) -encodedTable[108])
						+ completeData.length);
		// Drops the header and stops at tlvEnd, so the 20-byte example keeps bytes 2 to 21 of the
		// 32 read.
		final byte[] ndefBytes = Arrays.copyOfRange(completeData, lenByteCount, tlvEnd);
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) encodedTable[405], 100, (byte) -encodedTable[108]) + ndefBytes.length);
		if (tagSelect) {
			sectorSelect((byte) cs);
		}
		return new NdefMessage(ndefBytes);
	}

	/**
	 * Prepends a short or long NDEF TLV header to the message and writes the result one 4-byte
	 * page at a time from firstUserPage. When the page offset passes 255 it switches to sector 1
	 * and carries on from that sector's first user page.
	 */
	@Override
	public void writeNDEF(final INdefMessage ndefMessage) throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (this.getType() == NTagType.NTAGI2C2K) {
			if (currentSector != 0) {
				sectorSelect((byte) 0);
				tagSelect = true;
			}
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) encodedTable[328], 980, (byte) -encodedTable[492])
						+ CustomModules.getUtility().dumpBytes(ndefMessage.toByteArray()));
		if (!isT2T()) {
			throw new SmartCardException(decodeString((byte) encodedTable[318], 185, (byte) -encodedTable[152]),
					2);
		}

		if (!tryReadCapability(false, true)) {
			throw new SmartCardException(decodeString((byte) encodedTable[952], 142, (byte) (seedValue >>> 2)),
					2);
		}

		// The limit covers the message together with its 2- or 4-byte TLV header.
		if (ndefMessage.toByteArray().length + (ndefMessage.toByteArray().length >= CustomModules.getUtility()
				.bytesToInt(new byte[] { (byte) 0xFF }) ? 4 : 2) > maxNdefLength) {
			throw new SmartCardException(
					String.format(decodeString(44, 494, (byte) -encodedTable[108]), maxNdefLength),
					2);
		}

		byte[] l2;
		if (ndefMessage.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[] { (byte) 0xFF })) {
			// The long form is 0x03, 0xFF and a two-byte length from intToBytes, passed through
			// reverseBytes.
			l2 = CustomModules.getUtility().append(new byte[][] { new byte[] { (byte) 0x03, (byte) 0xFF },
							CustomModules.getUtility()
									.reverseBytes(CustomModules.getUtility().intToBytes(ndefMessage.toByteArray().length,
											2)) });
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
					decodeString((byte) encodedTable[240], 670, (byte) -encodedTable[108])
							+ CustomModules.getUtility().dumpBytes(l2));
		} else {
			// The short form is 0x03 followed by the length in one byte.
			l2 = new byte[] { (byte) 0x03, (byte) ndefMessage.toByteArray().length };
		}

		byte[] data = CustomModules.getUtility().append(new byte[][] { l2, ndefMessage.toByteArray() });
		int pageToWrite = 0;
		int k = 0;
		for (int i = 0; i < data.length / 4; i++) {
			// With firstUserPage 4, the write at pageToWrite 252 would land on page 256, so sector
			// 1 is selected and the offset restarts at 0.
			if ((pageToWrite + firstUserPage) > 255) {
				sectorSelect((byte) 1);
				pageToWrite = 0;
			}
			write(firstUserPage + (int) (pageToWrite), Arrays.copyOfRange(data, k, k + 4));
			k += 4;
			pageToWrite++;
		}
		// if data length is not multiple of 4 then write the last few bytes at end.
		if ((data.length % 4) > 0) {
			if ((pageToWrite + firstUserPage) > 255) {
				sectorSelect((byte) 1);
				pageToWrite = 0;
			}
			// remDat holds one to three bytes. copyOfRange pads it with zeros to four, so a
			// 22-byte TLV ends with a page holding two data bytes and two zero bytes.
			byte[] remDat = Arrays.copyOfRange(data, data.length - (data.length % 4),
					data.length);
			write(firstUserPage + pageToWrite, Arrays.copyOfRange(remDat, 0, 4));
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) encodedTable[318], 1010, (byte) -encodedTable[492]));

		if (tagSelect) {
			sectorSelect((byte) cs);
		}
	}

	/**
	 * Needs the capability container. It then erases the user pages through clear and writes an
	 * empty NDEF TLV, 0x03 with length 0, to the first user page. On 2K, clear switches sectors
	 * itself and comes back to sector 0, which is current at that point.
	 */
	@Override
	public void formatT2T() throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (this.getType() == NTagType.NTAGI2C2K) {
			if (currentSector != 0) {
				sectorSelect((byte) 0);
				tagSelect = true;
			}
		}
		if (!tryReadCapability(true, true)) {
			throw new SmartCardException(
					decodeString((byte) (encodedTable[167] + 1), (short) encodedTable[36], (byte) encodedTable[107]),
					2);
		}
		clear();
		write(this.firstUserPage, new byte[] { 0x03, 0x00, 0x00, 0x00 });
		if (tagSelect) {
			sectorSelect((byte) cs);
		}
	}

	/**
	 * While no capability container is held, 2K reads it in sector 0 and then returns to the
	 * caller's sector. Any exception on that path, including a failed sector switch, turns into
	 * false. Once a container exists, the superclass is asked directly without switching sectors.
	 */
	@Override
	boolean tryReadCapability(final boolean readCC, final boolean capabilityContainerForced) {
		int cs = currentSector;
		if (capabilityContainer == null) {
			try {
				boolean tagSelect = false;
				if (this.getType() == NTagType.NTAGI2C2K) {
					if (currentSector != 0) {
						sectorSelect((byte) 0);
						tagSelect = true;
					}
				}
				boolean isCapRead = super.tryReadCapability(readCC, capabilityContainerForced);
				if (tagSelect) {
					sectorSelect((byte) cs);
				}
				return isCapRead;
			} catch (final Exception ce) {
				return false;
			}
		}
		return super.tryReadCapability(readCC, capabilityContainerForced);
	}

	/**
	 * Uses the same sector handling as tryReadCapability. Any exception, including one from
	 * sectorSelect, turns the answer into false instead of propagating.
	 */
	@Override
	public boolean isT2T() {
		int cs = currentSector;
		boolean isT2T = false;
		try {
			boolean tagSelect = false;
			if (this.getType() == NTagType.NTAGI2C2K) {
				if (currentSector != 0) {
					sectorSelect((byte) 0);
					tagSelect = true;
				}
			}
			isT2T = super.isT2T();
			if (tagSelect) {
				sectorSelect((byte) cs);
			}

		} catch (final Exception e) {
			isT2T = false;
		}
		return isT2T;

	}

	/**
	 * Static locks come first: bytes 2 and 3 of page 2 get 0xF0 and 0xFF ORed in, in the sector
	 * current on entry. The dynamic lock bytes 0 and 1 then get the type's masks, in sector 1 for
	 * 2K. Each part is written with a verified single-page write.
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) encodedTable[952], (short) encodedTable[314], (byte) -encodedTable[53]));

		if (staticLockCache == null) {
			staticLockCache = read(staticLockPage);
		}
		final byte[] staticLockBytes = Arrays.copyOfRange(staticLockCache, 0, staticLockCache.length);
		// The compound assignment narrows the int result back to a byte, so only the upper four
		// bits of byte 2 are added.
		staticLockBytes[2] |= 0xF0;
		staticLockBytes[3] |= 0xFF;

		writePageVerified(staticLockPage, Arrays.copyOfRange(staticLockBytes, 0, 4), true);

		// The 2K type moves to sector 1 to read and write the dynamic lock page.
		int cs = currentSector;
		boolean tagSelect = false;
		if (this.getType() == NTagType.NTAGI2C2K) {
			if (currentSector != 1) {
				sectorSelect((byte) 1);
				tagSelect = true;
			}
		}
		if (cachedBytes == null) {

			final byte[] lockBytes = read(dynamicLockPage);
			cachedBytes = lockBytes;
		}
		final byte[] dynamicLockBytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);

		dynamicLockBytes[0] |= dynamicLockByte0Mask;
		dynamicLockBytes[1] |= dynamicLockByte1Mask;


		writePageVerified(dynamicLockPage, Arrays.copyOfRange(dynamicLockBytes, 0, 4), true);
		if (tagSelect) {
			sectorSelect((byte) cs);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) encodedTable[56], 57, (byte) -encodedTable[492]) + "true");

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(encodedTable[36], (short) (encodedTable[36] | 250), (byte) -encodedTable[108]),
				decodeString((byte) encodedTable[56], 789, (byte) encodedTable[308]));
	}

	/**
	 * Static and CC locking is done before the dynamic page locking.
	 */
	@Override
	public void disableLockingAndConfiguration() throws SmartCardException, IOException {

		lockTheBlockingOfAllStaticPagesAndCCPage();

		lockTheBlockingOfAllDynamicPages();

	}

	/**
	 * Reads the dynamic lock page fresh each time, without using or updating cachedBytes. It sets
	 * the low seven bits of byte 2 on 1K and all eight on 2K.
	 */
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {
		int cs = currentSector;
		boolean tagSelect = false;
		if (this.getType() == NTagType.NTAGI2C2K) {
			if (currentSector != 1) {
				sectorSelect((byte) 1);
				tagSelect = true;
			}
		}
		final byte[] lockBytes = read(dynamicLockPage);
		final byte[] bytes = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);

		if (type == NTagType.NTAGI2C1K) {
			bytes[2] |= 0x7F;
		} else if (type == NTagType.NTAGI2C2K) {
			bytes[2] |= 0xFF;
		}
		writePageVerified(dynamicLockPage, Arrays.copyOfRange(bytes, 0, 4), true);
		if (tagSelect) {
			sectorSelect((byte) cs);
		}
	}

	/**
	 * The description of <code>Card</code> which will be returned having all
	 * details of card.
	 *
	 */
	public class CardDetails {
		/**
		 * Refers to the {@link NTagI2C} to which the <code>CardDetails</code> belongs
		 */
		private NTagI2C tag = NTagI2C.this;
		/**
		 * Refers to the Vendor of the tag
		 */
		public int vendorID = -1;
		/**
		 * Refers to the name of the tag
		 */
		public String cardName = "";
		/**
		 * Refers the delivery type of the NTag Types
		 */
		public String deliveryType = "";
		/**
		 * Refers the UID of the card.
		 */
		public byte[] uid = null;
		/**
		 * Refers the Max Transcieve length of the card.
		 */
		public int maxTranscieveLength = -1;
		/**
		 * Refers the total memory in bytes of the Ntag card.
		 */
		public int totalMemory = -1;
		/**
		 * Refers to the version
		 */
		public byte[] version = null;
		/**
		 * Refers to the user memory length in bytes of the Ntag card.
		 */
		public int userMemory = 0;

		/**
		 * Copied from the reader's ProtocolDetails when they exist; otherwise null.
		 */
		public byte[] atqa = null;

		/**
		 * Copied from the reader's ProtocolDetails when they exist; otherwise 0.
		 */
		public short sak = 0;

	}

	/**
	 * Enum for the Field detect ON Options can be used in setConfigFDON method
	 * to specify the config register's FD_ON options (bit 2 and 3)
	 *
	 */
	public enum FieldDetectOnOptions {
		/**
		 * If you select field presence, FD_ON goes to HIGH when RF
		 * field(carrier)coming from the reader is detecter
		 */
		BY_FIELD_PRESENCE((byte) (0x00)),
		/**
		 * If you select VALID START OF FRAME option, FD_ON goes to HIGH when a valid
		 * start of frame is detected
		 */
		BY_VALID_SOF((byte) (0x01)),
		/**
		 * If you select selection of tag, FD_ON goes to HIGH when card is read an
		 * selected bu the reader
		 */
		BY_SELECTION_OF_TAG((byte) (0x02)),
		/**
		 * If you select Data is ready to read option, FD_ON goes to HIGH when data is
		 * ready to read by the reader is detected. Recommended for RF->I2C pass-trough
		 * mode
		 */
		IF_DATA_IS_READY_TO_READ((byte) (0x03)),;

		/**
		 * Two-bit code that setConfigFDON shifts left by 2 into bits 2 and 3 of configuration byte
		 * 0.
		 */
		byte value = 0x00;

		FieldDetectOnOptions(byte type) {
			this.value = type;
		}
	}

	/**
	 * Enum for the Field detect OFF Options can be used in setConfigFDOFF
	 * method to specify the config register's FD_OFF options (bit 4 and 5)
	 *
	 */
	public enum FieldDetectOFFOptions {
		/**
		 * if you select if field is swithced off, FD_OFF bit goes to HIGH, when RF
		 * field(carrier)coming from the reader is dropped
		 */
		IF_FIELD_SWITHCED_OFF((byte) (0x00)),
		/**
		 * if you select is tag is set to halt,FD_OFF goes to HIGH when HLTA command is
		 * received from the reader
		 */
		IF_TAG_IS_SET_TO_HALT((byte) (0x01)),
		/**
		 * Recommended to select, FULL NDEF MESSAGE Read
		 */
		FULL_NDEF_MESG_READ((byte) (0x02)),
		/**
		 * In this option you select, Data is Read/Write by the I2C master in RF->I2C
		 * pass through mode
		 */
		DATA_READ_WRITE_BY_I2C((byte) (0x03)),
		/**
		 * if fd_on equals to 00,01 or 10
		 */
		IF_FD_ON_EQUAL_TO_00_01_10((byte) (0x03));

		/**
		 * Two-bit code that setConfigFDOFF shifts left by 4 into bits 4 and 5.
		 * DATA_READ_WRITE_BY_I2C and IF_FD_ON_EQUAL_TO_00_01_10 both hold 0x03, so they write the
		 * same bits.
		 */
		byte value = 0x00;

		FieldDetectOFFOptions(byte type) {
			this.value = type;
		}

	}

	/**
	 * Signed values read by decodeString as step values. Callers also take single entries from it,
	 * sometimes negated or adjusted, to pass as the length, start offset and base arguments.
	 */
	private static final byte[] encodedTable = new byte[] { 62, 21, -18, 48, -37, -12, 11, 2, -14, 81, -51, -20, 3,
			-4, 67, -80, -4, 81, -56, -28, 8, -12, 14, 68, -66, -3, -1, -3, -15, -1, 82, -69, -2, -10, 4, 3, 0, 67,
			-74, -6, 77, -36, -31, -16, 14, -2, -8, -4, 2, -12, -6, 88, -36, -45, 0, -7, 18, -9, -6, 8, -14, 4, 8,
			-12, 14, 68, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, 50, -21, -11, 1, -6, 6, 70,
			-36, -31, -18, 13, 67, -51, -20, 3, -4, 67, -48, -32, 1, -14, 88, -27, 9, -2, -2, 37, -46, -25, -15, -1,
			17, -7, 1, 68, -51, -20, 3, -4, 67, -37, -30, -20, 18, 64, -45, -26, -10, 6, -14, 11, 71, -34, -38, -15,
			1, 12, -14, 81, -68, -13, -2, -10, 62, 25, -28, 8, -12, 14, 68, -34, -35, -1, -3, -15, -1, 82, -74,
			-11, 82, -37, -34, -10, 4, 3, 0, 53, -20, 3, -4, 67, -34, -35, -1, -3, -15, -1, 82, -74, -11, 82, -37,
			-34, -10, 4, 3, 0, 53, -31, -18, 13, 67, -74, -11, 82, -47, -34, -6, 83, -47, -23, -2, -2, 69, -39, -42,
			-4, 4, 11, -20, 14, 0, 53, -42, 6, 3, -18, 8, -6, 6, 70, -19, 17, -66, -14, 9, 67, -20, -64, 13, 67,
			-67, -8, -12, 0, 82, -68, -13, 0, 7, -4, 1, 36, -56, 4, 14, -15, 23, 42, -46, 60, -27, 25, -7, 18, -7,
			-43, -4, 11, -9, 74, -80, 8, 69, -49, -18, -7, 1, 68, -74, -11, 82, -80, 0, 1, -14, 88, -81, 0, -5, -1,
			9, 6, -11, 6, 68, -71, -10, -4, 81, -81, 14, -7, 1, 68, -66, -4, -1, -15, 12, -15, -1, 82, -71, -13, 2,
			1, 76, -18, -6, 21, -85, 4, 78, -7, 32, -22, 22, -2, 1, -2, -39, 38, -23, -22, 18, -4, 27, -38, -1,
			-10, -18, -19, -1, 82, -85, 11, -11, 2, -7, 13, -2, 71, -46, -35, 10, -2, 68, -74, -11, 82, -38, -42,
			12, -2, -11, 9, -4, 0, 67, -66, -14, 9, 67, -46, -29, -10, -1, 2, 78, -49, -18, -7, 1, 68, -66, -4, -1,
			-15, 12, -15, -1, 82, -74, -11, 82, -39, -36, -16, 18, 0, 67, -85, 4, 78, -39, 21, 15, -85, 4, 78, -39,
			-1, -3, 39, -74, -6, 77, -52, -19, 1, -18, 4, -4, 81, -17, 15, -74, -6, 77, -42, 22, -18, 17, -27, 42,
			-48, -36, 81, -52, -19, 1, -18, 4, -4, 81, -18, 16, -74, -6, 77, -42, 22, -18, 16, -26, -37, 13, -12,
			16, -6, -2, -6, 6, 70, -85, 4, 78, -84, 13, 1, -18, 4, -4, 81, -80, -6, 11, 2, -14, 81, -85, 11, 6, -14,
			77, -17, 15, -66, -14, 9, 67, -20, 18, -74, -11, 82, -47, -34, -6, 83, -87, 20, -12, 2, 4, 53, -23, -2,
			-2, 24, -25, -15, -1, 17, -7, 1, 68, -77, 6, -10, 6, -14, 11, 71, -84, 10, -8, -7, 8, 7, 67, -67, -4,
			68, -77, 6, -15, -1, 82, -85, 11, 6, -14, 77, -6, -64, 67, -67, -24, 4, 14, -15, 68, -32, 1, -14, 88,
			-25, 23, -35, -56, 4, 14, 68, -9, 7, -19, 17, -49, -18, -7, 1, -15, 82, -10, 8, -68, -13, 0, 7, -4, 1,
			-15, 2, 16, -20, 10, -7, 0, 77, -67, -24, 4, 14, -15, 82, -66, -18, 12, 68, -66, -12, -1, -4, -9, 17, 0,
			53, 9, -2, -2, 37, -46, -25, -15, -1, 17, -7, 1, 68, -45, -26, -10, 6, -14, 11, 71, -85, 4, 78, -67, -4,
			68, -51, -20, 3, -4, 67, -27, 25, -13, 11, -70, -20, 20, -10, -10, 16, -6, -6, 6, 9, -2, -2, 37, -46,
			-25, -15, -1, 17, -7, 1, 68, -51, -20, 3, -4, 67, -37, -30, -20, 18, 64, -45, -26, -10, 6, -14, 11, 71,
			-27, 25, 9, -2, -2, 37, -53, 7, -11, 53, -27, 25, -49, -18, -7, 1, 68, -47, -34, 78, -1, -45, 0, 7, -4,
			1, -15, 2, 8, -6, 6, 70, -19, 17, -66, -14, 9, 67, -20, -64, 13, 67, -67, -8, -12, 0, 82, -68, -13, 0,
			7, -4, 1, 36, -56, 4, 14, -15, 23, 42, -46, 60, -27, 25, -34, 78, -47, -23, -2, -2, 69, -46, -25, -15,
			-1, 17, -7, 1, 68, -53, 7, -11, 53, -74, -11, 82, -71, -10, -7, 6, 9, 67, -13, 11, -36, -31, -18, 13,
			67, -74, -11, 82, -79, -2, -6, 83, -79, 9, -2, -2, 69, -71, -10, -4, 4, 11, -20, 14, -1, 0, 53, -4, 11,
			-9, 26, -18, -7, 1, 68, -51, 12, -15, -3, 8, -9, 0, -3, 17, -1, -3, -15, -1, -38, 2, 1, -9, 1, -6, 6,
			70, -35, -43, -4, 11, -9, 74, -80, 8, 69, -49, -18, -7, 1, 68, -52, -34, 18, -20, -2, 1, 82, -74, -11,
			82, -80, 0, 1, -14, 88, -81, 0, -5, -1, 9, 6, -11, 6, 68, -71, -10, -4, 81, -81, 14, -7, 1, 68, -66, -4,
			-1, -15, 12, -15, -1, 82, -71, -13, 2, 1, 76, -18, -6, 21, -85, 4, 78, -37, 13, -12, 16, -6, -2, -6, 6,
			70, -85, 4, 78, -84, 13, 1, -18, 4, -4, 81, -80, -6, 11, 2, -14, 81, -85, 11, 6, -14, 77, -17, 15, -13,
			11, -20, 18, -66, -14, 9, 67, -18, 16, -74, -11, 82, -47, -34, -6, 83, -87, 20, -12, 2, 4, 53, -42, 6,
			3, -18, 8, -6, 6, 70, -21, 19, -66, -14, 9, 67, -22, 20, -85, 11, 71, -67, -8, -12, 0, 82, -68, -13, 0,
			7, -4, 1, 36, -56, 4, 14, -15, 23, 42, -46, 60, -27, 25, 4, 8, -12, 14, 68, -49, 14, -18, 16, -13, 7,
			-16, 14, -14, -2, 24, 25, -47, -23, -2, -2, 24, -25, -15, -1, 17, -7, 1, 42, 25, 4, 8, -12, 14, 22, 9,
			-2, -2, 37, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, 50, -45, 0, 7, -4, 1, -15, 2,
			8, -6, 6, 70, -21, 19, -66, -14, 9, 67, -22, 20, -85, 11, 71, -67, -8, -12, 0, 82, -68, -13, 0, 7, -4,
			1, 36, -56, 4, 14, -15, 23, 42, -46, 60, -27, 25, -7, 32, -22, 22, -1, 0, -2, -39, 38, -23, -22, 18, -4,
			27, -38, -1, -10 };

	/**
	 * Static value that callers shift or OR to form decodeString arguments.
	 */
	private static int seedValue = 221;

	/**
	 * Builds a byte array of length 4 + multValue. The first byte is 32 + endValue, and each later
	 * byte adds -encodedTable[k] - 1 to the running int. k starts at initialValue + 4 and goes up
	 * by one per byte, and each stored value is truncated to a byte. For example, multValue 1
	 * gives five bytes, of which the first, with endValue 0, is 32.
	 */
	private static String decodeString(final int multValue, final int initialValue, final int endValue) {
		int i = 32 + endValue;
		final byte a[] = new byte[4 + multValue];
		int offsetCounter = initialValue + 4;
		int offset = 0;
		int currentIndex = 0;
		while (true) {
			a[currentIndex] = (byte) i;
			if (currentIndex == a.length - 1) {
				break;
			}
			currentIndex += 1;
			i += (-encodedTable[offsetCounter]) - 1;
			offsetCounter += 1;
		}
		// The two-argument String constructor treats offset as the high byte of each char, so with
		// 0 every byte becomes one char with a zero high byte. The result is interned.
		return (new String(a, offset)).intern();
	}

	/**
	 * Static, so every instance shares this one value, and each constructor call replaces it with
	 * its type's signature bytes.
	 */
	private static byte[] versionBytes = null;
}
