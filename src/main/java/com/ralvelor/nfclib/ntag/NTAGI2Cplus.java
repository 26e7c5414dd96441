/*
 * Drives the 1K and 2K variants of an NFC tag that has password protection, an SRAM pass-through
 * path and, on the 2K variant, a second sector of user memory. Most setters follow one pattern:
 * fill a cache field from the tag if it is null, change bits in a copy, write the changed page
 * with writePageVerified, and only then replace the cache, so a failed write leaves the cache as
 * it was. Page geometry fields are set in the constructor and rewritten by sectorSelect. On the 2K
 * tag, the NDEF, format, capability and lock methods move to sector 0 when they need it and return
 * afterwards to the sector the caller was in. Text for exceptions and log lines is built at run
 * time by decodeString from the stringBytes table.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Extends NTagI2C and uses its cachedBytes (dynamic lock page) and cachedData (configuration
 * pages) caches; cachedConfig and cachedProtection are declared here.
 */
public class NTAGI2Cplus extends NTagI2C implements INTAGI2Cplus {
	/**
	 * Page addresses stay zero until the constructor runs, which sets them to 229 (password), 230
	 * (PACK), 227 (access), 228 (sector) and 231 (protection) for both sizes.
	 */
	private int pwdPage = 0;
	private int packPage = 0;
	@SuppressWarnings("unused")
	private int reservedPage = 0;
	/**
	 * Holds the read that starts at accessPage: bytes 0–3 are the access page and bytes 4–7 are
	 * the page after it (nfcSectorPage). Null means the next user must read the tag again.
	 */
	private byte[] cachedConfig = null;
	/**
	 * Holds the read that starts at protectionPage; the protection setters change only byte 0.
	 */
	private byte[] cachedProtection = null;
	private boolean authenticated = false;
	private int accessPage = 0;
	private int nfcSectorPage = 0;
	private int pendingValue = 0;
	private int pendingSector = 0;
	private int protectionPage = 0;

	/**
	 * The encoded string table's contents are a missing resource: a placeholder of zeros, as long
	 * as the indices read need, lets the class load.
	 */
	private static final byte[] stringBytes = new byte[2034];
	private static int baseOffset = 68;

	/**
	 * Static fields initialise in textual order, so this line must stay below stringBytes, or
	 * decodeString would index a null array.
	 */
	private static String ecdaPublicKey = decodeString((short) 1372,
			(byte) stringBytes[118], (byte) stringBytes[123]);

	/**
	 * The field is static, so every instance in the process shares it. fastWrite refuses to run
	 * until enablePassMode has set it.
	 */
	private static boolean passModeEnabled = false;

	/**
	 * The access, sector, password, PACK and protection page addresses are the same for both
	 * sizes; only the geometry in the two branches differs. A type other than the two handled
	 * values leaves the inherited geometry untouched.
	 */
	NTAGI2Cplus(CustomModules customModules, NTagType type) {
		super(customModules, type);
		this.type = type;
		accessPage = 227;
		nfcSectorPage = 228;
		pwdPage = 229;
		packPage = 230;
		protectionPage = 231;
		// The 1K tag uses 16-page lock blocks. User pages 4–225 give (225-4+1)*4 = 888 bytes,
		// which is the same as maxNdefLength.
		if (this.type == NTagType.NTAGI2CPLUS_1K) {
			currentSector = 0;
			blockSize = 16;
			lockGroupPages = 2;
			dynamicLockPage = 226;
			dynamicLockByte1Mask = 63;
			numberOfPages = 1024;
			maxNdefLength = 888;
			tagCapacity = 227;
			dataAreaSize = 222;
			firstUserPage = 4;
			lastUserPage = 225;
			maxPage = 237;
			configPage = 232;
			sessionPage = 236;
			byte[] signatureNtagI2cPlus1k = NTagFactory.signatureNtagI2cPlus1k;
			deliveryType = decodeString((short) stringBytes[156],
					(byte) -stringBytes[249], (byte) (baseOffset | 34));
		} else if (this.type == NTagType.NTAGI2CPLUS_2K) {
			currentSector = 0;
			blockSize = 32;
			lockGroupPages = 2;
			dynamicLockByte1Mask = 127;
			numberOfPages = 2048;
			maxNdefLength = 1904;
			tagCapacity = 512;
			dynamicLockPage = 226;
			configPage = 232;
			sessionPage = 236;
			dataAreaSize = 478;
			firstUserPage = 4;
			lastUserPage = 225;
			maxPage = 237;
			byte[] signatureNtagI2cPlus2k = NTagFactory.signatureNtagI2cPlus2k;
			deliveryType = decodeString((short) stringBytes[125],
					(byte) -stringBytes[249], (byte) (baseOffset | 34));
		}
	}

	/**
	 * Writes the 4-byte password to pwdPage and the PACK to packPage. copyOfRange pads the 2-byte
	 * pack with two zero bytes to fill a whole page.
	 */
	@Override
	public void programPWDPack(byte[] password, byte[] pack)
			throws SmartCardException, IOException {
		// A null argument fails here with NullPointerException, before any write.
		if (password.length != 4 || pack.length != 2) {
			throw new SmartCardException(decodeString((short) 1812,
					(byte) stringBytes[277], (byte) stringBytes[6]), 2);
		}
		writePageVerified(pwdPage, password, false);
		writePageVerified(packPage,
				Arrays.copyOfRange(pack, 0, 4), false);
	}

	/**
	 * Stores the first protected page in byte 3 of the access page and the readWrite flag in bit 7
	 * of byte 4, which lies on the next page. strtPage must be 0..255 because it fits in one byte;
	 * for example, 240 is stored as 0xF0. The access page is written first, then accessPage+1. If
	 * the second write fails, the tag has already changed but cachedConfig keeps the old bytes.
	 */
	@Override
	public void enablePasswordProtection(boolean readWrite, int strtPage)
			throws SmartCardException, IOException {
		if (strtPage < 0 || strtPage > 255) {
			throw new SmartCardException(decodeString((short) 1019,
					(byte) stringBytes[108], (byte) stringBytes[123]), 2);
		}
		if (cachedConfig == null) {
			cachedConfig = read(accessPage);
		}
		byte[] config = Arrays.copyOfRange(cachedConfig, 0, cachedConfig.length);
		config[3] = (byte) strtPage;

		// Only bytes 0–3 go to the access page. Bytes 4–7 are written separately below, after bit
		// 7 has been set or cleared.
		writePageVerified(accessPage,
				Arrays.copyOfRange(config, 0, 4), true);

		// Both branches write the same page and differ only in bit 7. The low bits, including the
		// limit set by setNegativePwdLimit, are kept; for example, 0x05 becomes 0x85 when
		// readWrite is true.
		if (readWrite) {
			config[4] |= 128;
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString((short) 322,
							(byte) -stringBytes[249], (short) 106),
					decodeString((short) 1591, (byte) (baseOffset | 19),
							(byte) baseOffset)
							+ CustomModules.getUtility().dumpBytes(config));
			writePageVerified(accessPage + 1,
					Arrays.copyOfRange(config, 4, 8), true);
		} else {
			config[4] &= 0x7F;
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString((short) 322,
							(byte) -stringBytes[249], (short) 106),
					decodeString((short) 1240, (byte) (baseOffset | 19),
							(byte) baseOffset)
							+ CustomModules.getUtility().dumpBytes(config));
			writePageVerified(accessPage + 1,
					Arrays.copyOfRange(config, 4, 8), true);
		}
		cachedConfig = config;
	}

	/**
	 * Reads the signature, then asks the crypto module to check it against the tag UID with the
	 * public key decoded at class load. The result is returned as is, and any exception from the
	 * read propagates.
	 */
	@Override
	public boolean doOriginalityCheck() throws NoSuchAlgorithmException,
			SmartCardException, IOException {
		byte[] signature = readSignature();
		boolean ec = modules.getCrypto().checkEcdaSignature(ecdaPublicKey,
				signature, getUID());
		return ec;
	}

	/**
	 * Sends command byte 60 (0x3C) with address 0 and returns the raw response without checking
	 * its length.
	 */
	@Override
	public byte[] readSignature() throws SmartCardException, IOException {

		byte[] response = transceive(new byte[] { 60, 0 });
		return response;
	}

	/**
	 * Sends 27 (0x1B) followed by the 4-byte password, expects exactly two bytes back and compares
	 * them with expectedPack. authenticated is set only when both checks pass. A wrong reply
	 * length or a mismatch raises code 1; a bad password length raises code 2.
	 */
	@Override
	public void authenticatePwd(byte[] password, byte[] expectedPack)
			throws SmartCardException, IOException {
		if (password.length != 4) {
			throw new SmartCardException(decodeString((short) 959,
					(byte) stringBytes[1715], (byte) stringBytes[13]), 2);
		}
		byte[] data = CustomModules.getUtility().append(
				new byte[][] { { 27 }, password });
		byte[] response = transceive(data);
		if (response.length != 2) {
			throw new SmartCardException(decodeString((short) 1355,
					(byte) stringBytes[1715], (byte) (baseOffset | 24)), 1);
		}
		if (!Arrays.equals(response, expectedPack)) {
			throw new SmartCardException(decodeString((short) 1921,
					(byte) stringBytes[1715], (byte) stringBytes[350]), 1);
		}
		authenticated = true;
	}

	/**
	 * Moves the start page stored by enablePasswordProtection relative to accessPage. With
	 * readWrite true, a start page above 227 is lowered to 227; for example, 255 becomes 227. With
	 * false, a start page at or below 227 is raised to accessPage+5 = 232. A start page already on
	 * the right side is written back unchanged. Only the access page is written.
	 */
	@Override
	public void enableConfigPwdProtection(boolean readWrite)
			throws SmartCardException, IOException {
		if (cachedConfig == null) {
			cachedConfig = read(accessPage);
		}
		byte[] config = Arrays.copyOfRange(cachedConfig, 0, cachedConfig.length);
		int currentPassProtectionPage = CustomModules.getUtility().bytesToInt(
				new byte[] { config[3] });
		if (readWrite) {
			if (currentPassProtectionPage > accessPage) {
				config[3] = (byte) accessPage;
			}
			writePageVerified(accessPage,
					Arrays.copyOfRange(config, 0, 4), true);
		} else {
			if (currentPassProtectionPage <= accessPage) {
				config[3] = (byte) (accessPage + 5);
			}
			writePageVerified(accessPage,
					Arrays.copyOfRange(config, 0, 4), true);
		}
		cachedConfig = config;

	}

	/**
	 * Sends a 64-byte block, which is 16 pages, behind the prefix {0xA6, 0xF0, 0xFF} in a single
	 * transceive. The response is not inspected.
	 */
	@Override
	public void fastWrite(byte[] data) throws SmartCardException, IOException {
		// Because passModeEnabled is static, enablePassMode on any instance opens this check for
		// every instance.
		if (!passModeEnabled) {
			throw new SmartCardException(decodeString((short) 475,
					(byte) stringBytes[1715], (byte) stringBytes[54]), 2);
		}
		// The data must be exactly 64 bytes. Null or any other length is rejected with code 2
		// before anything is sent.
		if (data == null || data.length != 64) {
			throw new SmartCardException(decodeString((short) 789,
					(byte) stringBytes[112], (byte) -stringBytes[386]), 2);
		}
		data = CustomModules.getUtility().append(
				new byte[][] { { -90, -16, -1 },
						data });
		transceive(data);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) stringBytes[6], (byte) -stringBytes[12],
						(byte) -stringBytes[69]));
	}

	/**
	 * Sends 58 (0x3A) with the start and end page. Both are cut to their low byte, so 256 becomes
	 * 0. The range is not checked.
	 */
	@Override
	public byte[] fastRead(int startBlock, int endBlock)
			throws SmartCardException, IOException {
		byte[] response;
		response = transceive(new byte[] {
				58, (byte) startBlock, (byte) (endBlock) });
		return response;
	}

	/**
	 * Puts the limit in the low three bits of byte 4 (page accessPage+1) and keeps the upper five
	 * bits; for example, 0x80 with negLmt 5 becomes 0x85. negLmt is a signed byte, so the 0..7
	 * check also rejects every negative value.
	 */
	@Override
	public void setNegativePwdLimit(byte negLmt) throws SmartCardException,
			IOException {
		if (negLmt < 0 || negLmt > 7) {
			throw new SmartCardException(decodeString((short) 1657,
					(byte) stringBytes[408], (byte) stringBytes[57]), 2);
		}
		if (cachedConfig == null) {
			cachedConfig = read(accessPage);
		}
		byte[] config = Arrays.copyOfRange(cachedConfig, 0, cachedConfig.length);
		config[4] = (byte) ((config[4] & 0xF8) | negLmt);

		writePageVerified(accessPage + 1,
				Arrays.copyOfRange(config, 4, 8), true);

		cachedConfig = config;

	}

	/**
	 * The inherited method handles the static pages and the capability container first; then the
	 * dynamic lock bits in byte 2 are set.
	 */
	@Override
	public void disableLockingAndConfiguration() throws SmartCardException,
			IOException {
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
	}

	/**
	 * Sets the bits of byte 2 of the dynamic lock page: the low seven (127) on 1K and all eight on
	 * 2K. These are the bits blockDynamicLocking can reach. On 1K the last user page gives
	 * (225-16)/32 = 6, so bits 0–6. On 2K page 225+256 gives (481-16)/64 = 7, so bits 0–7.
	 * Exceptions are printed and then rethrown unchanged.
	 */
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException,
			IOException {
		if (cachedBytes == null) {
			try {
				cachedBytes = read(dynamicLockPage);
			} catch (SmartCardException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		byte[] dynamicLockBytes = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 1170, (byte) stringBytes[80],
						(byte) -stringBytes[155])
						+ CustomModules.getUtility().dumpBytes(dynamicLockBytes));
		if (type == NTagType.NTAGI2CPLUS_1K) {
			dynamicLockBytes[2] |= 127;
		} else if (type == NTagType.NTAGI2CPLUS_2K) {
			dynamicLockBytes[2] |= 255;
		}
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 1170, (byte) stringBytes[80],
						(byte) -stringBytes[155])
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { dynamicLockBytes[2] }));

		try {
			writePageVerified(dynamicLockPage,
					Arrays.copyOfRange(dynamicLockBytes, 0, 4),
					true);
		} catch (SmartCardException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		cachedBytes = dynamicLockBytes;
	}

	/**
	 * Reads protectionPage again on every call instead of relying on cachedProtection. Mask 0x07
	 * keeps bits 0–2 and clears bits 3–7, then bit 3 takes passProtection.value. For example, 0xF5
	 * with PWD_AUTH_2K_PROT gives 0x05|0x08 = 0x0D.
	 */
	@Override
	public void enablePwdProtection2k(PasswordProtectionBit passProtection)
			throws SmartCardException, IOException {

		cachedProtection = read(protectionPage);
		byte[] configBytes = Arrays.copyOfRange(cachedProtection, 0,
				cachedProtection.length);

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 1170, (byte) stringBytes[80],
						(byte) -stringBytes[155])
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));
		configBytes[0] &= 0x7;
		configBytes[0] |= (passProtection.value << 3);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) (baseOffset | 1059),
						(byte) stringBytes[43], (byte) stringBytes[163])
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));

		writePageVerified(protectionPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedProtection = configBytes;

	}

	/**
	 * Reads protectionPage again on every call. Mask 0x0B keeps bits 0, 1 and 3 and clears bit 2
	 * and bits 4–7, then bit 2 takes the value. For example, 0x0B with PWD_SRAM_PROT gives 0x0F.
	 */
	@Override
	public void enablePwdSRAMProtection(
			PassThroughModePWDProtection passThroughProtection)
			throws SmartCardException, IOException {
		cachedProtection = read(protectionPage);
		byte[] configBytes = Arrays.copyOfRange(cachedProtection, 0,
				cachedProtection.length);

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 1170, (byte) stringBytes[80],
						(byte) -stringBytes[155])
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));
		configBytes[0] &= 0xB;
		configBytes[0] |= (passThroughProtection.value << 2);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 866, (byte) stringBytes[43],
						(byte) stringBytes[163])
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));

		writePageVerified(protectionPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedProtection = configBytes;

	}

	/**
	 * Only the 2K tag is changed; on 1K the call returns without reading or writing. Bit 5 of byte
	 * 0 of nfcSectorPage takes sectorProtect.value, and mask 0xDF clears only that bit. For
	 * example, 0x00 with NO_ACCESS_SECTOR_1 gives 0x20. The page is read on every call.
	 */
	@Override
	public void enableNfcDisSector1(NfcDisSec1 sectorProtect)
			throws SmartCardException, IOException {
		if (this.getType() == NTagType.NTAGI2CPLUS_2K) {
			byte[] sectorBytes = read(nfcSectorPage);
			byte[] configBytes = Arrays.copyOfRange(sectorBytes, 0,
					sectorBytes.length);

			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString((short) 322,
							(byte) -stringBytes[249], (short) 106),
					decodeString((short) 96,
							(byte) stringBytes[80], (byte) stringBytes[440])
							+ CustomModules.getUtility().dumpBytes(
									new byte[] { configBytes[0] }));
			configBytes[0] &= 0xDF;
			configBytes[0] |= (byte) (sectorProtect.value << 5);
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString((short) 322,
							(byte) -stringBytes[249], (short) 106),
					decodeString((short) 1206, (byte) stringBytes[43],
							(byte) stringBytes[521])
							+ CustomModules.getUtility().dumpBytes(
									new byte[] { configBytes[0] }));

			writePageVerified(nfcSectorPage,
					Arrays.copyOfRange(configBytes, 0, 4),
					true);
			// the access page's cache holds this page from byte 4 on
			cachedConfig = null;
		}
	}

	/**
	 * Reads protectionPage again on every call. Mask 0x0C keeps bits 2 and 3, and the value (0..2)
	 * fills bits 0–1. For example, 0x0F with RWNAK_I2C_PROT gives 0x0C|2 = 0x0E.
	 */
	@Override
	public void enablePwdI2CProtection(ProtectionI2C i2cProtection)
			throws SmartCardException, IOException {
		cachedProtection = read(protectionPage);
		byte[] configBytes = Arrays.copyOfRange(cachedProtection, 0,
				cachedProtection.length);

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 1170, (byte) stringBytes[80],
						(byte) -stringBytes[155])
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));
		configBytes[0] &= 0xC;
		configBytes[0] |= i2cProtection.value;
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 553, (byte) stringBytes[43],
						(byte) (stringBytes[1080] + 1))
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));

		writePageVerified(protectionPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedProtection = configBytes;

	}

	/**
	 * Asking for the sector that is already current returns at once with no tag traffic. Allowed
	 * sectors are 0 and 3 on 1K, and 0, 1 and 3 on 2K. The select is a two-step exchange: first
	 * {0xC2, 0xFF}, then the sector number followed by three zero bytes.
	 */
	@Override
	public void sectorSelect(byte sectorNo) throws SmartCardException,
			IOException {
		if (currentSector == sectorNo) {
			return;
		}
		if (getType() == NTagType.NTAGI2CPLUS_1K) {
			if (sectorNo != 0 && sectorNo != 3) {
				throw new SmartCardException(decodeString(
						(short) 424, (byte) stringBytes[948],
						(short) 58), 2);
			}
		} else if (getType() == NTagType.NTAGI2CPLUS_2K) {
			if (sectorNo != 0 && sectorNo != 3 && sectorNo != 1) {
				throw new SmartCardException(decodeString(
						(short) 1437, (byte) stringBytes[948],
						(byte) stringBytes[57]), 2);
			}
		}
		transceive(new byte[] { (byte) 194, (byte) 255 });
		try {

			transceive(new byte[] { (byte) sectorNo, (byte) 0, (byte) 0,
					(byte) 0 });

		} catch (Throwable e) {
			// the tag does not answer a successful sector select
			currentSector = sectorNo;
		}
		// The page bounds follow currentSector, not sectorNo. If the second transceive returned
		// normally, currentSector kept its old value and the old bounds are set again. On 2K,
		// sector 1 gives pages 0–255 with minPage 0, and sector 3 gives pages 248–249.
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			if (currentSector == 0) {
				firstUserPage = 4;
				lastUserPage = 225;
				maxPage = 237;
				minPage = 0;
				firstDataPage = 2;
			} else if (currentSector == 1) {
				firstUserPage = 0;
				lastUserPage = 255;
				maxPage = 255;
				minPage = firstUserPage;
				firstDataPage = 0;
			} else if (currentSector == 3) {
				firstUserPage = 248;
				lastUserPage = 249;
				maxPage = 249;
				minPage = firstUserPage;
				firstDataPage = 248;
			} else {
				throw new SmartCardException(decodeString(
						(short) 1437, (byte) stringBytes[948],
						(byte) stringBytes[57]), 2);
			}
		} else if (getType() == NTagType.NTAGI2CPLUS_1K) {
			if (currentSector == 0) {
				firstUserPage = 4;
				lastUserPage = 225;
				maxPage = 237;
				minPage = 0;
				firstDataPage = 2;
			} else if (currentSector == 3) {
				firstUserPage = 248;
				lastUserPage = 249;
				maxPage = 249;
				minPage = firstUserPage;
				firstDataPage = 248;
			} else {
				throw new SmartCardException(decodeString(
						(short) 424, (byte) stringBytes[948],
						(short) 58), 2);
			}
		}
	}

	/**
	 * On 2K, sectors 0 and 1 are both erased with the inherited eraseAllPages, and then the sector
	 * the caller was in is selected again. On 1K, eraseAllPages runs once in the current sector.
	 */
	@Override
	public void clear() throws SmartCardException, IOException {
		if (type == NTagType.NTAGI2CPLUS_2K) {
			int actualSector = currentSector;
			sectorSelect((byte) 0);
			super.eraseAllPages();
			sectorSelect((byte) 1);
			super.eraseAllPages();
			sectorSelect((byte) actualSector);
		} else {
			super.eraseAllPages();
		}
	}

	/**
	 * Sets the bit for the lock block that holds page. On 2K a page in sector 1 is first shifted
	 * by 256, so both sectors count in one range. With block = (page-16)/blockSize, the byte is
	 * block/8 and the bit is block%8. For example, 1K page 100 gives 84/16 = 5, so byte 0 bit 5.
	 * On 2K, sector 1 page 44 becomes 300, and 284/32 = 8 gives byte 1 bit 0.
	 */
	@Override
	public void lockBlockOfPage(int page) throws SmartCardException,
			IOException {
		int preSector = currentSector;
		int pageOffset = 0;
		// for 2k product check sector range also.
		int sectorSwitched = 0;
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			pageOffset = 256;
			if (currentSector == 1) {
				page += pageOffset;
			}
		}
		// Pages below 16 and the dynamic lock page itself have no lock bit and are rejected. The
		// upper bound is lastUserPage of the current sector plus the 256 offset on 2K.
		if (page == dynamicLockPage || page < 16
				|| page > (lastUserPage + pageOffset)) {
			throw new SmartCardException(decodeString(
					(short) (baseOffset | 257), (byte) stringBytes[80],
					(byte) stringBytes[948])
					+ lastUserPage
					+ decodeString((short) (baseOffset | 787),
							(byte) stringBytes[6], (byte) (stringBytes[6] | 98))
					+ decodeString((short) 950, (byte) stringBytes[6],
							(byte) (stringBytes[6] | 100)) + dynamicLockPage, 2);
		}
		// On 2K the tag is moved to sector 0 only when the cache must be filled. With the cache
		// already filled, no read and no sector switch happen.
		if (cachedBytes == null) {
			if (getType() == NTagType.NTAGI2CPLUS_2K
					&& currentSector != 0) {
				sectorSelect((byte) 0);
				sectorSwitched = 1;
			}
			cachedBytes = read(dynamicLockPage);
		}
		byte[] dynamicLockBytes = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		int lockBlockNo = ((page - 16) / blockSize) / 8;
		int bitNo = ((page - 16) / blockSize) % 8;
		dynamicLockBytes[lockBlockNo] |= (byte) (0x1 << bitNo);

		writePageVerified(dynamicLockPage,
				Arrays.copyOfRange(dynamicLockBytes, 0, 4),
				true);
		cachedBytes = dynamicLockBytes;
		// Returns to the caller's sector only if this method left it.
		if (sectorSwitched != 0) {
			sectorSelect((byte) preSector);
		}
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 818, (byte) stringBytes[408],
						(byte) stringBytes[77])
						+ CustomModules.getUtility().dumpBytes(cachedBytes));

	}

	/**
	 * Uses the same range check and bit arithmetic as lockBlockOfPage but never writes. It returns
	 * true when the block's bit is set in cachedBytes, so the tag is read only when the cache is
	 * null.
	 */
	@Override
	public boolean isBlockOfPageLocked(int page) throws SmartCardException,
			IOException {
		boolean isLocked = false;
		int preSector = currentSector;
		int pageOffset = 0;
		// for 2k product check sector range also.
		int sectorSwitched = 0;
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			pageOffset = 256;
			if (currentSector == 1) {
				page += pageOffset;
			}
		}
		if (page == dynamicLockPage || page < 16
				|| page > (lastUserPage + pageOffset)) {
			throw new SmartCardException(decodeString((short) 1281,
					(byte) stringBytes[43], (byte) stringBytes[43])
					+ lastUserPage
					+ decodeString((short) (baseOffset | 787),
							(byte) stringBytes[6], (byte) (stringBytes[6] | 98))
					+ decodeString((short) 950, (byte) stringBytes[6],
							(byte) (stringBytes[6] | 100)) + dynamicLockPage, 2);
		}

		if (cachedBytes == null) {
			if (getType() == NTagType.NTAGI2CPLUS_2K
					&& currentSector != 0) {
				sectorSelect((byte) 0);
				sectorSwitched = 1;
			}
			cachedBytes = read(dynamicLockPage);
		}
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) (baseOffset | 315),
						(byte) -stringBytes[155], (byte) baseOffset)
						+ CustomModules.getUtility().dumpBytes(cachedBytes));
		byte[] dynamicLockBytes = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		int lockBlockNo = ((page - 16) / blockSize) / 8;
		int bitNo = ((page - 16) / blockSize) % 8;
		byte by = (byte) (0x1 << bitNo);
		if ((dynamicLockBytes[lockBlockNo] & by) == by) {
			isLocked = true;
		}
		if (sectorSwitched != 0) {
			sectorSelect((byte) preSector);
		}
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 1563, (byte) -stringBytes[155],
						(byte) (stringBytes[440] - 1))
						+ by);
		return isLocked;

	}

	/**
	 * Sets a bit in byte 2 that covers lockGroupPages*blockSize pages: 32 on 1K and 64 on 2K. For
	 * example, 1K page 100 gives 84/32 = 2, so bit 2. On 2K, sector 1 page 44 becomes 300, and
	 * 284/64 = 4 gives bit 4.
	 */
	@Override
	public void blockDynamicLocking(int page) throws SmartCardException,
			IOException {
		int preSector = currentSector;
		int pageOffset = 0;
		// for 2k product check sector range also.
		int sectorSwitched = 0;
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			pageOffset = 256;
			if (currentSector == 1) {
				page += pageOffset;
			}
		}
		if (page == dynamicLockPage || page < 16
				|| page > (lastUserPage + pageOffset)) {
			throw new SmartCardException(decodeString(
					(short) (baseOffset | 257), (byte) stringBytes[80],
					(byte) stringBytes[948])
					+ lastUserPage
					+ decodeString((short) (baseOffset | 787),
							(byte) stringBytes[6], (byte) (stringBytes[6] | 98))
					+ decodeString((short) 950, (byte) stringBytes[6],
							(byte) (stringBytes[6] | 100)) + dynamicLockPage, 2);
		}
		if (cachedBytes == null) {
			if (getType() == NTagType.NTAGI2CPLUS_2K
					&& currentSector != 0) {
				sectorSelect((byte) 0);
				sectorSwitched = 1;
			}
			cachedBytes = read(dynamicLockPage);
		}
		byte[] dynamicLockBytes = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 227, (byte) stringBytes[163],
						(byte) stringBytes[350])
						+ CustomModules.getUtility().dumpBytes(dynamicLockBytes));

		int lockBlockNo = 2;
		int bitNo = ((page - 16) / (lockGroupPages * blockSize));

		dynamicLockBytes[lockBlockNo] |= (byte) (0x1 << bitNo);

		writePageVerified(dynamicLockPage,
				Arrays.copyOfRange(dynamicLockBytes, 0, 4),
				true);
		cachedBytes = dynamicLockBytes;
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 187, (byte) stringBytes[108],
						(byte) -stringBytes[90])
						+ CustomModules.getUtility().dumpBytes(cachedBytes));
		if (sectorSwitched != 0) {
			sectorSelect((byte) preSector);
		}

	}

	/**
	 * Sends READ 48 (0x30) for configPage and keeps the first 8 bytes, which are configPage and
	 * configPage+1. A copy is returned so callers cannot change cachedData. After the first read,
	 * the setters below keep the cache current instead of reading again.
	 */
	@Override
	public byte[] getConfigBytes() throws SmartCardException, IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		return Arrays.copyOfRange(cachedData, 0, cachedData.length);
	}

	/**
	 * dynamicLockPage+1 is 227, the same page as accessPage, so this shares cachedConfig with the
	 * password setters and returns its first 8 bytes.
	 */
	@Override
	public byte[] getConfiguration() throws SmartCardException, IOException {
		if (cachedConfig == null) {
			cachedConfig = read(dynamicLockPage + 1);
			return Arrays.copyOfRange(cachedConfig, 0, 8);
		} else {
			return Arrays.copyOfRange(cachedConfig, 0, 8);
		}
	}

	/**
	 * dynamicLockPage+5 is 231, which is protectionPage, so this shares cachedProtection with the
	 * protection setters and returns its first 4 bytes.
	 */
	@Override
	public byte[] getProtectionBits() throws SmartCardException, IOException {
		if (cachedProtection == null) {
			cachedProtection = read(dynamicLockPage + 5);
			return Arrays.copyOfRange(cachedProtection, 0, 4);
		} else {
			return Arrays.copyOfRange(cachedProtection, 0, 4);
		}
	}

	/**
	 * Writes 8 bytes across configPage and configPage+1, configPage first. The array passed in is
	 * stored as cachedData itself rather than as a copy.
	 */
	@Override
	public void writeConfigBytes(byte[] newConfigBytes)
			throws SmartCardException, IOException {
		if (newConfigBytes.length != 8) {
			throw new SmartCardException(decodeString((short) (baseOffset | 538),
					(byte) stringBytes[337], (byte) stringBytes[57]), 2);
		}
		writePageVerified(configPage,
				Arrays.copyOfRange(newConfigBytes, 0, 4), true);
		writePageVerified(
				configPage + 1,
				Arrays.copyOfRange(newConfigBytes, 4, 8), true);
		cachedData = newConfigBytes;

	}

	/**
	 * Session bytes are read fresh on every call and never cached. The 8 bytes are sessionPage and
	 * the page after it.
	 */
	@Override
	public byte[] getSessionBytes() throws SmartCardException, IOException {
		byte[] response = transceive(new byte[] { 48, (byte) sessionPage });
		return Arrays.copyOfRange(response, 0, 8);

	}

	/**
	 * Works on bit 7 of configuration byte 0. Clearing uses mask 0x7F and keeps the other seven
	 * bits.
	 */
	@Override
	public void enableSoftResetI2cRepeatedStart(boolean enable)
			throws SmartCardException, IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);

		if (enable) {
			configBytes[0] |= 128;
		} else {
			configBytes[0] &= 0b01111111;
		}
		writePageVerified(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedData = configBytes;
	}

	/**
	 * Works on bit 0 of byte 5, which is in configPage+1. Enabling ORs in 1. Disabling sets the
	 * whole byte to 0, so every other bit of byte 5 is cleared as well.
	 */
	@Override
	public void enableI2CClockStretching(boolean enable)
			throws SmartCardException, IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);

		if (enable) {
			configBytes[5] |= 1;
		} else {
			configBytes[5] = 0;
		}
		writePageVerified(
				configPage + 1,
				Arrays.copyOfRange(configBytes, 4, 8), true);
		cachedData = configBytes;
	}

	/**
	 * Works on bit 6 of configuration byte 0. After the write, passModeEnabled is set, which is
	 * the flag fastWrite checks.
	 */
	@Override
	public void enablePassMode(boolean enable) throws SmartCardException,
			IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);

		if (enable) {
			configBytes[0] |= 64;
		} else {
			configBytes[0] &= 0b10111111;
		}
		writePageVerified(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedData = configBytes;
		passModeEnabled = true;
	}

	/**
	 * Works on bit 1 of byte 0; mask 0xFD clears only that bit.
	 */
	@Override
	public void enableSRamMirroring(boolean enable) throws SmartCardException,
			IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);

		if (enable) {
			configBytes[0] |= 2;
		} else {
			configBytes[0] &= 0b11111101;
		}
		writePageVerified(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedData = configBytes;
	}

	/**
	 * Stores the page in byte 2, cut to its low byte. It throws code 2 when byte 0 with bit 6
	 * masked off equals exactly 1. The check runs after the copy is changed but before the write,
	 * so on that path neither the tag nor the cache changes.
	 */
	@Override
	public void setSRamMirrorPage(int page) throws SmartCardException,
			IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);

		configBytes[2] = (byte) page;
		if ((configBytes[0] & 0b10111111) == 1) {
			throw new SmartCardException(decodeString((short) 693,
					(byte) stringBytes[1715], (byte) stringBytes[15]), 2);
		}
		writePageVerified(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedData = configBytes;
	}

	/**
	 * Puts the option in bits 2–3 of byte 0: mask 0xF3 clears them and value<<2 fills them. For
	 * example, value 2 gives 0x08.
	 */
	@Override
	public void setConfigFDON(FieldDetectOnOptions fdON)
			throws SmartCardException, IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);
		configBytes[0] &= 0xF3;
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 282, (byte) stringBytes[43],
						(byte) stringBytes[359])
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));
		configBytes[0] |= (fdON.value << 2);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 1084, (byte) stringBytes[43],
						(byte) stringBytes[163])
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));
		writePageVerified(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedData = configBytes;
	}

	/**
	 * Puts the option in bits 4–5 of byte 0: mask 0xCF clears them and value<<4 fills them. For
	 * example, value 3 gives 0x30.
	 */
	@Override
	public void setConfigFDOFF(FieldDetectOFFOptions fdOFF)
			throws SmartCardException, IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);
		configBytes[0] &= 0xCF;
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) (baseOffset | 1424),
						(byte) stringBytes[43], (byte) baseOffset)
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));
		configBytes[0] |= (fdOFF.value << 4);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 1768, (byte) stringBytes[43],
						(byte) stringBytes[304])
						+ CustomModules.getUtility().dumpBytes(
								new byte[] { configBytes[0] }));
		writePageVerified(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedData = configBytes;

	}

	/**
	 * Works on bit 0 of byte 0; mask 0xFE clears only that bit.
	 */
	@Override
	public void enablePassModeDataDirection(boolean enable)
			throws SmartCardException, IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);

		if (enable) {
			configBytes[0] |= 1;
		} else {
			configBytes[0] &= 0b11111110;
		}
		writePageVerified(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedData = configBytes;
	}

	/**
	 * Makes four READs, at pages 240, 244, 248 and 252, and joins the replies in that order. The
	 * loop stops before page 255.
	 */
	@Override
	public byte[] readFixedSramMirrorData() throws SmartCardException,
			IOException {
		byte[] response = null;
		for (int pageNo = 240; pageNo < 255; pageNo += 4) {
			response = CustomModules.getUtility().append(
					new byte[][] { response,
							transceive(new byte[] { 48, (byte) pageNo }) });
		}
		return response;
	}

	/**
	 * Stores the page in byte 1. checkUserPageAddress runs first, so a page it rejects throws
	 * before any tag access.
	 */
	@Override
	public void setLastNDEFPage(int pageNo) throws SmartCardException,
			IOException {
		checkUserPageAddress(pageNo);
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);

		configBytes[1] = (byte) pageNo;

		writePageVerified(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		cachedData = configBytes;

	}

	/**
	 * The LSB at byte 3 and the MSB at byte 4 lie on different pages, so both pages are written,
	 * configPage first.
	 */
	@Override
	public void setWatchDogTimer(byte wdtLsbValue, byte wdtMsbValue)
			throws SmartCardException, IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);

		configBytes[3] = wdtLsbValue;
		configBytes[4] = wdtMsbValue;

		writePageVerified(configPage,
				Arrays.copyOfRange(configBytes, 0, 4), true);
		writePageVerified(
				configPage + 1,
				Arrays.copyOfRange(configBytes, 4, 8), true);
		cachedData = configBytes;

	}

	/**
	 * Stores the lock value in byte 6, which is in configPage+1; only that page is written.
	 */
	@Override
	public void configRegLock(byte registerLock) throws SmartCardException,
			IOException {
		if (cachedData == null) {
			byte[] response = transceive(new byte[] { 48,
					(byte) configPage });
			cachedData = Arrays.copyOfRange(response, 0, 8);
		}
		byte[] configBytes = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);

		configBytes[6] = registerLock;

		writePageVerified(
				configPage + 1,
				Arrays.copyOfRange(configBytes, 4, 8), true);
		cachedData = configBytes;

	}

	/**
	 * Reads the NDEF TLV at the first user page. Byte 0 must be 3. Byte 1 is the length unless it
	 * is 0xFF; in that case bytes 2 and 3 hold the length. The header counts as 4 bytes when the
	 * length is 255 or more, and as 2 otherwise. Data is read in 16-byte blocks, and the message
	 * is cut out from just behind the header. On 2K, a message longer than the sector 0 user area
	 * continues at page 0 of sector 1.
	 */
	@Override
	public INdefMessage readNDEF() throws SmartCardException, IOException,
			FormatException {
		byte[] allData = new byte[] {};
		int preSector = currentSector;
		int sectorSwitched = 0;
		if (getType() == NTagType.NTAGI2CPLUS_2K
				&& currentSector != 0) {
			sectorSelect((byte) 0);
			sectorSwitched = 1;
		}
		if (!isT2T()) {
			throw new SmartCardException(decodeString((short) 257,
					(byte) stringBytes[43], (byte) -stringBytes[69]), 2);
		} else {
			if (tryReadCapability(true, false) == false) {
				throw new SmartCardException(decodeString(
						(short) (baseOffset | 138), (byte) stringBytes[21],
						(short) 88), 2);
			}
		}

		byte[] blockData = read(firstUserPage);
		if (blockData[0] != 3) {
			throw new SmartCardException(decodeString((short) 1712,
					(byte) -stringBytes[249], (byte) stringBytes[992]), 2);
		}
		int messageLength = -1;
		if (blockData[1] != -1) {
			messageLength = CustomModules.getUtility().bytesToInt(
					new byte[] { blockData[1] });
		} else { // Read the three byte length
			messageLength = CustomModules
					.getUtility()
					.bytesToInt(new byte[] { blockData[3], blockData[2] });
			modules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							decodeString((short) 322,
									(byte) -stringBytes[249],
									(short) 106),
							decodeString((short) 661, (byte) -stringBytes[249],
									(byte) stringBytes[108])
									+ messageLength);
		}
		int remaindingLength = messageLength
				+ (messageLength >= 255 ? 4 : 2);
		// Sector 0 holds (225-4+1)*4 = 888 user bytes. When the TLV needs more than that, all 888
		// are read here and the rest comes from sector 1.
		if (remaindingLength > (lastUserPage - firstUserPage + 1) * 4) {
			for (int j = firstUserPage; j <= lastUserPage; j += 4) {
				blockData = read(j);
				allData = CustomModules.getUtility().append(
						new byte[][] { allData, blockData });
			}
			// the last read ran on into the dynamic lock and configuration pages
			allData = Arrays.copyOf(allData, (lastUserPage - firstUserPage + 1) * 4);
			sectorSelect((byte) 1);
		}

		// This is the part of the message not yet read. For a 1000-byte message, 888 bytes came
		// from sector 0 and 112 remain; for a short message nothing has been read yet.
		remaindingLength = messageLength - allData.length;

		int j = 0;
		// Makes (remaining + header)/16 full reads from the first user page of the current sector.
		// A 20-byte message gives 22/16 = 1 read, plus one more below for the 6 leftover bytes, 32
		// bytes in all. A 1000-byte message gives 116/16 = 7 reads plus one for 4 bytes, covering
		// pages 0–31 of sector 1.
		for (; j < (remaindingLength + (messageLength >= 255 ? 4 : 2)) / 16; j++) {
			blockData = read(firstUserPage + j * 4);
			allData = CustomModules.getUtility().append(
					new byte[][] { allData, blockData });
		}
		if ((remaindingLength + (messageLength >= 255 ? 4 : 2)) % 16 > 0) {
			blockData = read(firstUserPage + j * 4);
			allData = CustomModules.getUtility().append(
					new byte[][] { allData, blockData });
		}
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 909, (byte) -stringBytes[249],
						(byte) stringBytes[54])
						+ allData.length);
		// the end index leaves out any bytes after the message, e.g. the 0xFE terminator
		byte[] ndefContentBytes = Arrays
				.copyOfRange(allData, (messageLength >= 255) ? 4 : 2,
						(messageLength >= 255) ? (messageLength + 4)
								: (messageLength + 2));
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 123, (byte) -stringBytes[249],
						(byte) stringBytes[70])
						+ ndefContentBytes.length);
		// Also restores the sector when the read moved into sector 1, even if the method started
		// in sector 0.
		if (sectorSwitched != 0 || currentSector != preSector) {
			sectorSelect((byte) preSector);
		}
		return new NdefMessage(ndefContentBytes);

	}

	/**
	 * Builds the TLV as {3, length} for short messages, or {3, 0xFF, two length bytes} for long
	 * ones, then writes it 4 bytes per page from the first user page. The type check, capability
	 * check and size limit all run before any write, so a rejected message leaves the tag
	 * untouched.
	 */
	@Override
	public void writeNDEF(INdefMessage ndefMessage) throws SmartCardException,
			IOException {
		int preSector = currentSector;
		int sectorSwitched = 0;
		if (getType() == NTagType.NTAGI2CPLUS_2K
				&& currentSector != 0) {
			sectorSelect((byte) 0);
			sectorSwitched = 1;
		}

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) (baseOffset | 1465), (byte) (baseOffset | 19),
						(byte) stringBytes[350])
						+ CustomModules.getUtility().dumpBytes(
								ndefMessage.toByteArray()));

		if (!isT2T()) {
			throw new SmartCardException(decodeString((short) 257,
					(byte) stringBytes[43], (byte) -stringBytes[69]), 2);
		} else {
			if (tryReadCapability(false, true) == false) {
				throw new SmartCardException(decodeString(
						(short) 165, (byte) stringBytes[1080],
						(byte) (baseOffset | 19)), 2);
			}
		}
		// The threshold is whatever bytesToInt returns for a single 0xFF byte: the header is 2
		// bytes below it and 4 at or above it. Message plus header must fit in maxNdefLength,
		// which is 888 on 1K and 1904 on 2K.
		if (ndefMessage.toByteArray().length + (ndefMessage.toByteArray().length < CustomModules.getUtility()
				.bytesToInt(new byte[] { -1 }) ? 2 : 4) > maxNdefLength) {
			// Space Would Not be enough on the tag for the NDEF Message and its TLV header
			throw new SmartCardException(String.format(decodeString(
					(short) 506, (byte) -stringBytes[249],
							(byte) stringBytes[301]), new Object[] { Integer
					.valueOf(maxNdefLength) }), 2);
		}
		int numBlocksNeeded, i, j;
		byte[] lengthBytes = null;

		if (ndefMessage.toByteArray().length < CustomModules.getUtility()
				.bytesToInt(new byte[] { -1 })) {
			lengthBytes = new byte[] { 3,
					(byte) ndefMessage.toByteArray().length };
		} else {
			// intToBytes produces two length bytes, which are reversed before being appended after
			// {3, 0xFF}.
			lengthBytes = CustomModules
					.getUtility()
					.append(new byte[][] {
							new byte[] { 3, -1 },
							CustomModules
									.getUtility()
									.reverseBytes(
											CustomModules
													.getUtility()
													.intToBytes(
															ndefMessage.toByteArray().length,
															2)) });
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString((short) 322,
							(byte) -stringBytes[249], (short) 106),
					decodeString((short) 940, (byte) -stringBytes[249],
							(short) 99)
							+ CustomModules.getUtility().dumpBytes(lengthBytes));
		}
		byte[] ndefMsgBytes = CustomModules.getUtility().append(
				new byte[][] { lengthBytes, ndefMessage.toByteArray() });
		// Whole pages are written first. For example, a 13-byte message becomes 15 bytes: 3 full
		// pages at pages 4, 5 and 6, then a 3-byte tail at page 7 that copyOfRange pads with one
		// zero byte.
		numBlocksNeeded = ndefMsgBytes.length / 4;
		i = 0;
		j = 0;
		// j counts pages within the current sector. After sectorSelect(1), firstUserPage is 0, so
		// writing resumes at page 0 of sector 1.
		for (int p = 0; p < numBlocksNeeded; p++) {
			// continue in sector 1 once the user pages of sector 0 are full
			if (firstUserPage + j > lastUserPage) {
				sectorSelect((byte) 1);
				j = 0;
			}
			write(firstUserPage + j,
					Arrays.copyOfRange(ndefMsgBytes, i, i += 4));
			j++;
		}
		int remainingBytes = (ndefMsgBytes.length % 4);
		if (remainingBytes > 0) {
			if (firstUserPage + j > lastUserPage) {
				sectorSelect((byte) 1);
				j = 0;
			}
			byte[] tmp = Arrays.copyOfRange(ndefMsgBytes,
					ndefMsgBytes.length - remainingBytes, ndefMsgBytes.length);
			write(j + firstUserPage,
					Arrays.copyOfRange(tmp, 0, 4));
		}

		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString((short) 322,
						(byte) -stringBytes[249], (short) 106),
				decodeString((short) 1632, (byte) (baseOffset | 19),
						(byte) -stringBytes[69]));
		if (sectorSwitched != 0 || currentSector != preSector) {
			sectorSelect((byte) preSector);
		}
	}

	/**
	 * Requires both read and write capability, erases the tag with clear(), then writes {3, 0,
	 * 0xFE, 0} at the first user page. These bytes are an empty NDEF TLV followed by the
	 * terminator TLV. clear() restores the sector it found, and this method has already made that
	 * sector 0.
	 */
	@Override
	public void formatT2T() throws SmartCardException, IOException {
		int preSector = currentSector;
		int sectorSwitched = 0;
		if (getType() == NTagType.NTAGI2CPLUS_2K
				&& currentSector != 0) {
			sectorSelect((byte) 0);
			sectorSwitched = 1;
		}

		if (tryReadCapability(true, true) == false) {
			throw new SmartCardException(decodeString(
					(short) -stringBytes[130], (byte) stringBytes[277],
					(byte) stringBytes[192]), 2);
		}
		clear();
		write(firstUserPage, new byte[] { 3, 0, (byte) 254, 0 });
		if (sectorSwitched != 0) {
			sectorSelect((byte) preSector);
		}
	}

	/**
	 * When capabilityContainer is already set, no sector switch is made. Otherwise a 2K tag is
	 * moved to sector 0 for the inherited check and then moved back. Any exception, including one
	 * from sectorSelect, gives false instead of propagating.
	 */
	@Override
	final boolean tryReadCapability(boolean readTest, boolean writeTest) {
		boolean capability = false;
		int preSector = currentSector;
		int sectorSwitched = 0;
		if (capabilityContainer != null) {
			capability = super.tryReadCapability(readTest, writeTest);
		} else {
			try {
				if (getType() == NTagType.NTAGI2CPLUS_2K
						&& currentSector != 0) {
					sectorSelect((byte) 0);
					sectorSwitched = 1;
				}

				capability = super.tryReadCapability(readTest, writeTest);

				if (sectorSwitched != 0) {
					sectorSelect((byte) preSector);
				}
			} catch (Exception e) {
				capability = false;
			}
		}
		return capability;
	}

	/**
	 * Follows the same pattern without the cache shortcut: on 2K it switches to sector 0 on every
	 * call made outside that sector, and any exception gives false.
	 */
	@Override
	public boolean isT2T() {
		boolean capability = false;
		int preSector = currentSector;
		int sectorSwitched = 0;
		try {
			if (getType() == NTagType.NTAGI2CPLUS_2K
					&& currentSector != 0) {
				sectorSelect((byte) 0);
				sectorSwitched = 1;
			}

			capability = super.isT2T();

			if (sectorSwitched != 0) {
				sectorSelect((byte) preSector);
			}
		} catch (Exception e) {
			capability = false;
		}
		return capability;
	}

	// Builds a string whose characters are stored as running deltas in stringBytes.
	private static String decodeString(short offset, int firstChar, short lengthKey) {
		// The length is 110 - lengthKey, so lengthKey must be below 110; for example, 106 gives 4
		// characters. The first character is firstChar + 32. Each later character adds
		// stringBytes[index] + 1 to the one before, reading from offset + 4 onward.
		int length = 110 - lengthKey;
		int current = firstChar + 32;
		byte[] chars = new byte[length];
		int last = length - 1;
		int index = offset + 4;
		int pos = 0;
		while (true) {
			chars[pos] = (byte) current;
			int next = pos + 1;
			if (pos == last) {
				// The String(byte[], int hibyte) constructor with hibyte 0 turns each byte into
				// the char with the same low 8 bits. intern() returns one shared instance for each
				// distinct text.
				return (new String(chars, 0)).intern();
			}

			// The sum is kept in an int and only narrowed when stored, so a running value past 127
			// wraps when cast to byte.
			current = current + stringBytes[index] + 1;
			++index;
			pos = next;
		}
	}

	/**
	 * enableNfcDisSector1 shifts the value into bit 5 of byte 0 of nfcSectorPage.
	 */
	public static enum NfcDisSec1 {
		ACCESS_SECTOR_1((byte) 0), NO_ACCESS_SECTOR_1((byte) 1);
		byte value = 0x00;

		private NfcDisSec1(byte value) {
			this.value = value;
		}
	}

	/**
	 * enablePwdSRAMProtection shifts the value into bit 2 of protection byte 0.
	 */
	public static enum PassThroughModePWDProtection {
		NO_PWD_SRAM_PROT((byte) 0), PWD_SRAM_PROT((byte) 1);
		byte value = 0x00;

		private PassThroughModePWDProtection(byte value) {
			this.value = value;
		}
	}

	/**
	 * enablePwdI2CProtection ORs the value into bits 0–1 of protection byte 0; the values 0..2 fit
	 * in those two bits.
	 */
	public static enum ProtectionI2C {
		FULL_MEM_I2C_PROT((byte) 0), RWR_I2C_PROT((byte) 1), RWNAK_I2C_PROT((byte) 2);
		byte value = 0x00;

		private ProtectionI2C(byte value) {
			this.value = value;
		}
	}

	/**
	 * enablePwdProtection2k shifts the value into bit 3 of protection byte 0.
	 */
	public static enum PasswordProtectionBit {
		NO_PWD_AUTH_2K_PROT((byte) 0), PWD_AUTH_2K_PROT((byte) 1);
		byte value = 0x00;

		private PasswordProtectionBit(byte value) {
			this.value = value;
		}

	}
}
