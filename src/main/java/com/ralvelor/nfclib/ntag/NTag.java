/*
 * Drives a Type 2 style tag over a CustomModules transceiver by sending raw one-byte command
 * frames: READ (0x30, page) returns 16 bytes and WRITE (0xA2, page, 4 bytes) stores one page.
 * Every exchange goes through transceive or getVersion2, which log the frame and turn a
 * single-byte listed error reply into a SmartCardException. Page 2 is read once into configPages
 * and its lock bytes are edited and written back. Page 3 is read into capabilityContainer. NDEF
 * reads and writes check page 3 first, then walk the user pages from firstUserPage, which
 * subclasses must set along with the other page bounds before any I/O.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * Abstract base that concrete tag types extend by filling in the page-range fields and optionally
 * overriding handleAccess. The constructor is package-private, so only classes in this package can
 * subclass it.
 */
public abstract class NTag implements INTag {

	/**
	 * Source bytes read only by decodeString, which walks forward from a chosen offset. Every
	 * logged text, exception message and tag name in this class is produced from this table at
	 * call time or in the static block.
	 */
	private static final byte[] ENCODED_STRINGS = {83, 77, 108, -116, 7, -18, 7, -20, -1, 4, 32, 5, -9, 12, -10, 14, -16, -68, 34,
			35, 9, 4, 2, 9, -10, -6, 0, 4, -1, 9, -7, 10, 7, -69, 7, -18, 7, -20, 0, 6, 7, -18, 7, -20, 0, 5, 7, -18, 7,
			-20, 0, 3, 7, -18, 7, -20, 0, 2, 7, -18, 7, -20, 0, 0, 19, 10, -9, 6, 6, -6, -70, 85, -4, -78, 36, 31, 18,
			-13, -41, -25, 11, 4, -11, 9, -23, 34, -18, 20, -10, -5, -22, 36, -11, 9, -1, 6, -6, -70, 1, 74, 11, -82,
			47, 34, 6, -83, 81, 0, 5, 1, -9, -6, 11, -6, -68, 71, 10, 4, -81, 85, -11, -2, -68, 81, -14, 7, -1, -68, 66,
			4, 1, 15, -12, 15, 1, -82, 72, 12, -12, -3, 20, -14, 14, -81, 85, -11, -6, 14, -77, 18, 5, -20, 80, 4, -81,
			77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 20, -6, -11, 86, -1, -13, -68, 67, 11, 4, -11, 9, -38, 54, -10,
			-12, 13, -3, -5, -22, 36, -11, 9, -1, 6, -6, -70, 66, 16, -6, -58, 37, 12, -11, -2, 14, -81, 51, 20, -3, 4,
			-67, 80, 4, -81, 56, 28, -8, 12, -14, -68, 66, 3, 1, 3, 15, 1, -82, 69, 2, 10, -4, -3, 0, -67, 74, 6, -77,
			36, 31, 16, -14, 2, 8, 4, -2, 12, 6, -88, 36, 45, 0, 7, -18, 9, 6, -8, 14, 11, 4, -11, 9, -23, 34, -18, 20,
			-10, -5, -22, 36, -11, 9, -1, 6, -6, -70, 1, 51, -12, 15, 3, -8, 9, 0, 3, -17, 1, 3, 15, 1, 18, 7, -1, -68,
			-4, -8, 12, -14, -68, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3, -17, 1, 3, 15, 1, -50, 28, -8, 12, -14, -68,
			34, 35, 1, 3, 15, 1, -82, 74, 11, -82, 37, 34, 10, -4, -3, 0, -53, 20, -3, 4, -67, 34, 35, 1, 3, 15, 1, -82,
			74, 11, -82, 37, 34, 10, -4, -3, 0, -53, 7, -18, 7, -38, 42, -22, 18, -34, 18, 27, -12, 11, -42, 71, 10, 4,
			-81, 34, 50, -15, 8, 12, -14, 14, -81, 77, 4, -11, 9, -5, 0, -67, 85, -4, -78, 42, -22, 18, -20, 31, 18,
			-13, -67, 74, 11, -82, 47, 34, 6, -83, 47, 23, 2, 2, -69, 39, 42, 4, -4, -11, 20, -14, 0, -53, 7, -18, 7,
			-12, -3, 4, -67, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4, 1, 15, -12, 15, 1, -56, -25, 11,
			4, -11, 9, -23, 34, -18, 20, -10, -5, -22, 36, -11, 9, -1, 6, -6, -70, 49, -14, 18, -16, 13, -7, 16, -14,
			14, 2, -24, -25, 66, 4, 1, 15, -12, 15, 1, -56, -25, 11, -34, 18, 7, -1, -24, 36, -11, 9, -5, 0, -67, 49,
			-14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4, 1, 15, -12, 15, 1, -56, -25, 30, 20, -18, -64, 77,
			-6, 10, -6, 14, -11, -71, 52, 22, 8, 7, -8, -7, -67, 67, 4, -68, 21, -19, 67, 24, -4, -14, 15, 74, 11, -82,
			45, 36, -11, 9, -5, 0, -67, 66, 14, -9, -67, 47, 34, 6, -83, 34, 54, -20, 9, 4, -10, 9, -6, 4, 8, -75, 71,
			10, 4, -81, 56, 28, -8, 12, -10, 6, -6, -56, 23, 2, 2, -24, 25, 15, 1, -17, 7, -1, -68, 77, -6, 10, -6, 14,
			-11, -71, 84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 6, 64, -67, 67,
			24, -4, -14, 15, -68, 13, 0, -7, 4, -1, -15, 28, -8, 12, -14, -42, -25, 37, 30, 20, -18, -64, 85, -4, -78,
			67, 4, -68, 85, -1, -16, 14, 6, -15, 7, 14, -16, 0, -41, -25, -9, 2, 2, -37, 46, 25, 15, 1, -17, 7, -1, -68,
			45, 26, 10, -6, 14, -11, -71, 85, -4, -78, 67, 4, -68, 51, 20, -3, 4, -67, 27, -25, -12, 11, -42, 71, 10, 4,
			-81, 38, 1, 12, 3, -2, -1, -44, 56, 28, -8, 12, -14, -68, 38, 46, 1, -2, 4, -81, 42, -22, 18, -20, 32, 5,
			-9, 12, -10, 14, -16, -68, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, 9, 2, 7, -83, 88, -21, 19, -82, 79, 2, 6,
			-83, 83, -12, -1, 3, 5, 14, -16, 0, -66, 28, -8, 12, -10, 6, -6, -70, 85, -11, -2, -68, 68, 13, 0, -7, 4,
			-1, 15, -2, -16, 20, -10, 7, 0, -77, 74, 11, -82, 71, -4, 9, 4, -6, 0, -53, 1, 1, -9, 2, 2, -37, 53, -7, 11,
			-53, 27, -25, 36, -11, 9, -1, 6, -6, -70, 52, 23, 6, -6, 6, -6, -68, 81, -14, 7, -1, -68, 74, 11, -82, 47,
			34, 6, -83, 81, 0, 5, 1, -9, -6, 11, -6, -68, 71, 10, 4, -81, 85, -11, -2, -68, 81, -14, 7, -1, -68, 66, 4,
			1, 15, -12, 15, 1, -82, 72, 12, -12, -3, 20, -14, 14, -81, 85, -11, -6, 14, -77, 18, 5, -20, 80, 4, -81, 77,
			-6, 15, 1, -82, 85, -11, -6, 14, -77, 20, -6, -11, 86, -1, -13, -68, 77, 4, -11, 9, -8, 11, 4, -11, 9, -74,
			66, 16, -6, -58, 4, -11, 9, -26, 18, 7, -1, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4,
			1, 15, -12, 15, 1, -56, -25, -4, -8, 12, -14, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66,
			4, 1, 15, -12, 15, 1, -56, -25, 34, -78, 47, 23, 2, 2, -69, 46, 25, 15, 1, -17, 7, -1, -68, 53, -7, 11, -53,
			74, 11, -82, 71, 10, 7, -6, -9, -67, 13, -11, 36, 31, 18, -13, -67, 74, 11, -82, 79, 2, 6, -83, 79, -9, 2,
			2, -69, 71, 10, 4, -4, -11, 20, -14, 1, 0, -53, 7, -18, 7, -38, 42, -22, 18, -34, 49, -3, 10, -1, -50, 18,
			27, 18, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 79, 2, 6, -83, 87, -20, 12, -2, -4, -67, 13,
			-11, 55, 12, 12, -2, -4, -67, 81, -14, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 71, 13, -2,
			-1, -76, 6, 64, -67, 85, -4, -78, 6, 64, -67, 66, 14, -9, -14, 31, -13, 14, -81, 81, -14, 7, -1, -68, 66, 4,
			1, 15, -12, 15, 1, -82, 74, 11, -82, 71, 13, -2, -1, -76, 6, 64, -67, 85, -4, -78, 6, 64, -2, 20, -18, -38,
			-25, 4, -11, 9, -26, 18, 7, -1, -68, 51, -12, 15, 3, -8, 9, 0, 3, -17, 1, 3, 15, 1, 7, -18, 7, -38, 42, -22,
			18, -34, 49, -3, 10, -1, -50, 19, 26, -12, 11, -42, 71, 10, 4, -81, 38, 1, 12, 3, -2, -1, -44, 88, -4, -8,
			12, -14, -68, 70, 14, 1, -2, 4, -67, 26, -2, 4, 2, 9, -8, -77, 38, 46, 1, -2, 4, -67, 30, 20, -18, -64, 77,
			-6, 10, -6, 14, -11, -71, 84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 21, -19, 67, 24, -4, -14, 15, 13, 0, -7,
			4, -1, -15, 28, -8, 12, -14, -42, -25, 37, 30, 20, -18, -64, 85, -4, -78, 67, 4, -68, 83, -12, -3, 4, -34,
			39, -5, 9, 6, -51, -25, 7, -18, 7, -38, 42, -22, 18, -34, 19, 26, 7, -18, 7, -20, 0, 3, 20, 7, -18, 7, -20,
			-1, 4, 20, 7, -18, 7, -20, 0, 6, 17, -4, -8, 12, -14, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24,
			-25, 47, 23, 2, 2, -24, 25, 15, 1, -17, 7, -1, -42, -25, 20, -1, 7, 14, -16, 0, -67, 71, 13, -2, -1, -76,
			36, 31, 18, -13, -41, -25, 18, 18, -8, 12, 6, -88, 80, 4, -81, 36, 16, -14, -34, 36, 38, -2, -1, 9, -74, 70,
			14, 1, -2, 4, -67, -4, -8, 12, -14, -22, -9, 2, 2, -37, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3, -17, 1, 3,
			15, 1, -50};
	/**
	 * Added into the arguments of most decodeString calls. It is static and not final, so changing
	 * it alters every string produced through those expressions.
	 */
	private static int stringSeed = 32;
	/**
	 * Raw map from a boxed Byte reply code to its message text. The keys are put with byte casts
	 * so that lookups using an autoboxed response byte find them; an int key would never match.
	 */
	private static HashMap errorMessages;
	/**
	 * Display names per tag type, filled once in the static block and read by getTagName.
	 */
	private static EnumMap<NTagType, String> tagNames;

	/**
	 * Tag model reported by getType and used by getUID to choose the UID byte layout; it starts as
	 * NTAG203 until a subclass assigns it.
	 */
	NTagType type = NTagType.NTAG203;
	/**
	 * Page geometry and NDEF capacity, all zero here. With maxPage and minPage both zero,
	 * checkPageAddress accepts only page 0, so reads fail until these are set.
	 */
	int numberOfPages = 0;
	int maxNdefLength = 0;
	int tagCapacity = 0;
	int dataAreaSize = 0;
	int firstUserPage = 0;
	int lastUserPage = 0;
	int maxPage = 0;
	int minPage = 0;
	/**
	 * Lowest page accepted by checkUserPageAddress. At 2 it lets writePageVerified reach the lock
	 * page, which the lock methods rely on.
	 */
	int firstDataPage = 2;

	private int ndefStartPage = 3;
	
	/**
	 * Value returned by getTagDeliveryType; empty unless a subclass assigns it.
	 */
	String deliveryType = "";

	private int lockPageIndex = 2;

	/**
	 * Set to true by getUID when UID byte 0 is 0x04 and never reset to false afterwards. isNXP
	 * returns it.
	 */
	private boolean isNxpTag = false;

	byte cachedData[] = null;

	/**
	 * Cached 16-byte READ of page 2, whose bytes 2 and 3 hold the static lock bits. Each lock
	 * method replaces it after its verified write succeeds, so later lock checks see the new bits
	 * without rereading.
	 */
	private byte[] configPages = null;
	/**
	 * Cached READ of page 3, filled on first success by tryReadCapability and kept for the
	 * object's lifetime.
	 */
	byte[] capabilityContainer = null;
	byte cachedBytes[] = null;
	
	/**
	 * Supplies the logger and the transceiver used for every exchange.
	 */
	protected CustomModules modules;

	static {
		// Error messages keyed by the single-byte tag response code
		errorMessages = new HashMap();
		// This block runs after ENCODED_STRINGS and stringSeed are set because their declarations
		// come first in the source. Moving them below it would make decodeString read a null
		// table.
		errorMessages.put((byte) 10, decodeString((byte) ENCODED_STRINGS[408], (short) ENCODED_STRINGS[39], (byte) 92));
		errorMessages.put((byte) 1, decodeString((byte) ENCODED_STRINGS[408], (short) 1367, (byte) 91));
		errorMessages.put((byte) 0, decodeString((byte) ENCODED_STRINGS[18], (short) (stringSeed | 0x49d), (byte) (stringSeed | 0x47)));
		errorMessages.put((byte) 5, decodeString((byte) -ENCODED_STRINGS[78], (short) (stringSeed | 0x483), (byte) 90));
		errorMessages.put((byte) 3, decodeString((byte) -ENCODED_STRINGS[78], (short) (stringSeed | 0x147), (byte) ENCODED_STRINGS[1069]));
		errorMessages.put((byte) 7, decodeString((byte) -ENCODED_STRINGS[78], (short) (stringSeed | 0x298), (byte) ENCODED_STRINGS[168]));

		tagNames = new EnumMap<>(NTagType.class);
		tagNames.put(NTagType.NTAG203, decodeString((byte) -ENCODED_STRINGS[78], (short) ENCODED_STRINGS[26], (byte) ((short) ENCODED_STRINGS[26] | 0x6e)));
		tagNames.put(NTagType.NTAG203F, decodeString((byte) -ENCODED_STRINGS[78], (short) 1305, (byte) (stringSeed | 0x4d)));
		tagNames.put(NTagType.NTAG210, decodeString((byte) -ENCODED_STRINGS[78], (short) ENCODED_STRINGS[178], (byte) (stringSeed | 0x4e)));
		tagNames.put(NTagType.NTAG212, decodeString((byte) -ENCODED_STRINGS[78], (short) (stringSeed | 0x10), (byte) (stringSeed | 0x4e)));
		tagNames.put(NTagType.NTAG213, decodeString((byte) -ENCODED_STRINGS[78], (short) ENCODED_STRINGS[357], (byte) ((short) ENCODED_STRINGS[357] | 0x44)));
		tagNames.put(NTagType.NTAG215, decodeString((byte) -ENCODED_STRINGS[78], (short) ENCODED_STRINGS[74], (byte) ((short) ENCODED_STRINGS[74] | 0x4a)));
		tagNames.put(NTagType.NTAG216, decodeString((byte) -ENCODED_STRINGS[78], (short) ENCODED_STRINGS[517], (byte) (stringSeed | 0x4e)));
		tagNames.put(NTagType.NTAG213F, decodeString((byte) -ENCODED_STRINGS[78], (short) 1298, (byte) (stringSeed | 0x4d)));
		tagNames.put(NTagType.NTAG216F, decodeString((byte) -ENCODED_STRINGS[78], (short) (stringSeed | 0x500), (byte) (stringSeed | 0x4d)));
		tagNames.put(NTagType.NTAGI2C1K, decodeString((byte) -ENCODED_STRINGS[78], (short) 349, (byte) (stringSeed | 0x4a)));
		tagNames.put(NTagType.NTAGI2C2K, decodeString((byte) -ENCODED_STRINGS[78], (short) 1288, (byte) (stringSeed | 0x4a)));
		tagNames.put(NTagType.NTAGI2CPLUS_1K, decodeString((byte) -ENCODED_STRINGS[78], (short) 1031, (byte) (stringSeed | 0x45)));
		tagNames.put(NTagType.NTAGI2CPLUS_2K, decodeString((byte) -ENCODED_STRINGS[78], (short) 1172, (byte) (stringSeed | 0x45)));
	}
	
	/**
	 * Stores the modules; no tag I/O happens until a method is called.
	 */
	NTag(CustomModules modules) {
		this.modules = modules;
	}

	/**
	 * Logs the outgoing frame, exchanges it, and logs the reply. A reply of exactly one byte that
	 * is a key in errorMessages raises a SmartCardException with code 0, except the value 10,
	 * which is returned as a normal result. Multi-byte replies are never inspected, so a READ
	 * returns its data unchanged.
	 */
	final byte[] transceive(byte[] bytReadCommand) throws SmartCardException,
			IOException {
		byte[] bytResult = null;
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[74], (short) (ENCODED_STRINGS[74] | 0x18), (byte) (stringSeed | 0x44))
				+ CustomModules.getUtility().dumpBytes(bytReadCommand));
		bytResult = modules.getTransceive().apduExchange(bytReadCommand);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[196], (short) 1349, (byte) (stringSeed | 0x42))
				+ CustomModules.getUtility().dumpBytes(bytResult));
		if (bytResult.length == 1
				&& errorMessages.containsKey(bytResult[0])
				&& 10 != bytResult[0]) {
			modules.getLogger().log(ILogger.LogLevel.INFO, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
					decodeString((byte) ENCODED_STRINGS[408], (short) 726, (byte) -ENCODED_STRINGS[1103]));
			throw new SmartCardException((String) errorMessages.get(bytResult[0]), 0);
		}
		return bytResult;
	}
	
	/**
	 * Delegates to the transceiver's reader.
	 */
	@Override
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}

	/**
	 * Sends the single byte 0x60 and returns the raw reply. Being static, it needs only a
	 * CustomModules and not a tag instance. Unlike transceive, a null reply becomes an
	 * IOException, and a listed error byte other than 10 is passed as the exception code.
	 */
	static byte[] getVersion2(CustomModules modules) throws SmartCardException, IOException {

		byte bytReadCommand[] = new byte[1];
		byte[] bytResult = null;

		bytReadCommand[0] = 0x60;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[74], (short) (ENCODED_STRINGS[74] | 0x18), (byte) (stringSeed | 0x44))
				+ CustomModules.getUtility().dumpBytes(bytReadCommand));
		bytResult = modules.getTransceive().apduExchange(bytReadCommand);
		
		if(bytResult == null){
			throw new IOException();
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[196], (short) 1349, (byte) (stringSeed | 0x42))
				+ CustomModules.getUtility().dumpBytes(bytResult));

		if (bytResult.length == 1 && errorMessages.containsKey(bytResult[0]) && 10 != bytResult[0]) {
			throw new SmartCardException((String) errorMessages.get(bytResult[0]), bytResult[0]);
		}
		return bytResult;
	}

	/**
	 * Guards the read path against the full page range minPage..maxPage. For example, with minPage
	 * 0 and maxPage 44, page 45 throws with code 2.
	 */
	final void checkPageAddress(int page) throws SmartCardException {
		if (page > maxPage || page < minPage) {
			throw new SmartCardException(
					String.format(decodeString((byte) ENCODED_STRINGS[408], (short) 1046, (byte) ENCODED_STRINGS[193]), maxPage,
					minPage, firstUserPage, lastUserPage),
					2);
		}
	}

	/**
	 * Guards the write paths. The lower bound is firstDataPage rather than firstUserPage, so pages
	 * 2 and 3 pass this check.
	 */
	final void checkUserPageAddress(int page) throws SmartCardException {
		if (page > maxPage || page < firstDataPage) {
			throw new SmartCardException(String.format(
					decodeString((byte) ENCODED_STRINGS[408], (short) 1046, (byte) ENCODED_STRINGS[193]), firstDataPage, maxPage,
					firstUserPage, lastUserPage), 2);
		}
	}
	
	@Override
	public int getFirstUserpage(){
		return firstUserPage;
	}
	
	@Override
	public int getLastUserPage(){
		return lastUserPage;
	}
	/**
	 * Looks up the current type in tagNames and returns null if that type has no entry.
	 */
	@Override
	public String getTagName() {
		return tagNames.get(getType());
	}
	
	@Override
	public NTagType getType(){
		return type;
	}
	
	/**
	 * Sets one static lock bit for pages 3 to 15 and throws code 2 for any other page. Bits are
	 * only ever ORed in, so this can never unlock a page.
	 */
	@Override
	public void lockPage(int page) throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[80], (short) 919, (byte) ENCODED_STRINGS[1069]) + page);
		if (page > 15 || page < 3) {
			throw new SmartCardException(
					decodeString((byte) (stringSeed | 0xb), (short) (stringSeed | 0x30d), (byte) ENCODED_STRINGS[31]),
					2);
		}
		
		if (configPages == null) {
			configPages = read(2);
		}
		// Works on a copy so that configPages stays unchanged if the write or its verification
		// fails.
		byte[] outData = Arrays.copyOfRange(configPages, 0,
				configPages.length);
		// Pages 3-7 are locked by bits 3-7 of byte 2, pages 8-15 by bits 0-7 of byte 3
		if (page <= 7) {
			// Page 3 maps to 0x08 and page 7 to 0x80 in byte 2. Page 8 maps to 0x01 in byte 3, so
			// page 12 gives 0x01 << 4 = 0x10.
			outData[2] = (byte) (outData[2] | (0x08 << (page - 3)));
		} else {
			outData[3] = (byte) (outData[3] | (0x01 << (page - 8)));
		}
		// Only the first four bytes of the 16-byte cache belong to page 2. The write is read back
		// and compared before the cache is replaced.
		writePageVerified(2, Arrays.copyOfRange(outData, 0, 4), true);
		configPages = outData;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[80], (short) (ENCODED_STRINGS[80] | 0x474),
						(byte) ((short) (ENCODED_STRINGS[80] | 0x474) & 0x1df)));
	}
	
	@Override
	public void blockStaticLocking(int page) throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[538], (short) (stringSeed | 0x199), (byte) ENCODED_STRINGS[1]) + page);
		if (page > 15 || page < 3) {
			throw new SmartCardException(
					decodeString((byte) ENCODED_STRINGS[538], (short) -ENCODED_STRINGS[1103], (byte) ENCODED_STRINGS[26]),
					2);
		}

		if (configPages == null) {
			configPages = read(2);
		}
		byte[] outData = Arrays.copyOfRange(configPages, 0,
				configPages.length);
		// Block-locking bits of byte 2: bit 0 for page 3, bit 1 for pages 4-9, bit 2 for pages 10-15
		if (page == 3) {
			outData[2] = (byte) (outData[2] | 0x01);
		} else if (page <= 9 && page > 3) {
			outData[2] = (byte) (outData[2] | 0x02);
		} else {
			outData[2] = (byte) (outData[2] | 0x04);
		}
		writePageVerified(2, Arrays.copyOfRange(outData, 0, 4), true);
		configPages = outData;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[538], (short) (stringSeed | 0xd9), (byte) ENCODED_STRINGS[604]));
	}
	
	/**
	 * @param page
	 *            page number
	 * @return {@link boolean} true if the page at the given address is locked,
	 *         false otherwise
	 */
	@Override
	public boolean isPageLocked(int page) throws SmartCardException,
			IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[15], (short) (stringSeed | 0x1c0), (byte) ENCODED_STRINGS[0]) + page);
		// Pages outside 3 to 15 have no static lock bit here, so they report unlocked without any
		// tag read.
		if (page > 15 || page < 3) {
			return false;
		}
		if (configPages == null) {
			configPages = read(2);
		}
		byte[] inData = Arrays.copyOfRange(configPages, 0, configPages.length);
		if (page <= 7) {
			// The bit positions match lockPage, so page 5 tests 0x20 in byte 2 of the cached page
			// 2 data.
			return ((inData[2] & (0x08 << (page - 3))) == (0x08 << (page - 3)));
		} else {
			return ((inData[3] & (0x01 << (page - 8))) == (0x01 << (page - 8)));
		}
	}
	
	/**
	 * Reads the contents of a page of the tag. A successful READ command
	 * will return 16 consecutive bytes starting at the given page.
	 *
	 * @param page
	 *            page number
	 */
	@Override
	public byte[] read(int page) throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[11], (short) (stringSeed | 0x180), (byte) 91) + page);
		// The address is validated before any frame is built, so an out-of-range page never
		// reaches the tag.
		checkPageAddress(page);
		byte bytReadCommand[] = new byte[2];

		bytReadCommand[0] = 0x30;
		bytReadCommand[1] = (byte) page;

		return transceive(bytReadCommand);
	}

	@Override
	public INdefMessage readNDEF() throws SmartCardException, IOException,
			FormatException {
		// isT2T rereads page 3 on every call, while tryReadCapability only confirms that page 3
		// could be read once.
		if(isT2T()) {
			if(tryReadCapability(true, false)) {
				byte header[] = read(firstUserPage);
				
				// The first user page must start with the NDEF message TLV tag 0x03, or code 2 is
				// thrown.
				if(header[0] != 0x03){
					throw new SmartCardException(decodeString((byte) -ENCODED_STRINGS[78], (short) 974, (byte) (stringSeed | 0x1b)), 2);
				}
				int length;
				// A length byte of 0xFF marks the three-byte length form; bytes 2 and 3 are passed
				// to bytesToInt in reversed order.
				if(header[1] == (byte) 0xFF) {
					length = CustomModules.getUtility().bytesToInt(new byte[] {header[3], header[2]});
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
							decodeString((byte) -ENCODED_STRINGS[78], (short) 664, (byte) ENCODED_STRINGS[604]) + length);
				}
				else {
					length = CustomModules.getUtility().bytesToInt(new byte[] {header[1]});
				}
				
				// The offset skips the tag and length bytes to reach the message body: 2 for short
				// lengths and 4 for the long form.
				int mesOffset;
				if(length >= 255) {
					mesOffset = 4;
				}
				else {
					mesOffset = 2;
				}
				
				byte rawMessage[] = null;
				int totalDataLength = length + mesOffset;
				// Each READ returns 16 bytes, which covers four pages, so the page step is
				// offsetPage << 2. For example, a length of 40 with offset 2 gives 42 bytes: two
				// full reads at firstUserPage and firstUserPage+4, then a third at +8 for the
				// remaining 10 bytes.
				int totalPages = totalDataLength / 16;
				int offsetPage = 0;
				for(int i=0; i < totalPages; i++) {
					rawMessage = CustomModules.getUtility().append(new byte[][] {rawMessage, read(firstUserPage + (offsetPage << 2))});
					offsetPage++;
				}
				
				if(totalDataLength % 16 > 0) {
					rawMessage = CustomModules.getUtility().append(new byte[][] {rawMessage, read(firstUserPage + (offsetPage << 2))});
				}
				
				// Trims the concatenated reads to the body only; in the 42-byte example that is
				// bytes 2 to 41.
				return new NdefMessage(Arrays.copyOfRange(rawMessage, mesOffset, totalDataLength));
			}
			else {
				throw new SmartCardException(decodeString((byte) ENCODED_STRINGS[196], (short) 328, (byte) 95), 2);
			}
		}
		else {
			throw new SmartCardException(decodeString((byte) ENCODED_STRINGS[302], (short) 388, (byte) 91), 2);
		}

	}
	
	
	/**
	 * Writes a block of 4 bytes (1 page) at the given page address.
	 *
	 * @param page
	 *            page number
	 * @param data
	 *            byte array containing 4 bytes to be written
	 */
	@Override
	public void write(int page, byte[] data) throws SmartCardException,
			IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[26], (short) (ENCODED_STRINGS[26] | 0x3b4), (byte) 90) + page
				+ decodeString((byte) ENCODED_STRINGS[64], (short) (stringSeed | 0x45a), (byte) (stringSeed | 0x4f))
				+ CustomModules.getUtility().dumpBytes(data));
		// The length is checked before the address, so a bad buffer fails without touching the
		// tag.
		if(data == null || data.length != 4) {
			throw new SmartCardException(decodeString((byte) ENCODED_STRINGS[202], (short) 513, (byte) ENCODED_STRINGS[753]), 2);
		}
		
		checkUserPageAddress(page);

		// The subclass hook runs before the lock check, so it can reject the page or prepare the
		// tag before any frame is sent.
		handleAccess(page, false);
		
		// For pages 3 to 15 this may trigger a first read of page 2 to fill configPages.
		if (isPageLocked(page)) {
			throw new SmartCardException(decodeString((byte) ENCODED_STRINGS[408], (short) 281, (byte) (stringSeed | 0x50)) + page
					+ decodeString((byte) ENCODED_STRINGS[1069], (short) 541, (byte) -ENCODED_STRINGS[573]), 2);
		}
		
		// The reply is not read back; only writePageVerified compares the page after writing.
		transceive(CustomModules.getUtility().append(new byte[][] { { (byte) 0xA2, (byte) page }, data}));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[26], (short) (ENCODED_STRINGS[26] | 0x11d), (byte) 95));
	}

	
	/**
	 * Writes one page and, when enableVerification is set, reads it back and compares the first
	 * four bytes, throwing code 2 on mismatch. Unlike write, it skips the lock-bit check, which is
	 * why the lock methods use it for page 2.
	 */
	final void writePageVerified(int page, byte[] data, boolean enableVerification) throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[26], (short) (ENCODED_STRINGS[26] | 0x3b4), (byte) 90) + page
				+ decodeString((byte) ENCODED_STRINGS[64], (short) (stringSeed | 0x45a), (byte) (stringSeed | 0x4f))
				+ CustomModules.getUtility().dumpBytes(data));
		checkUserPageAddress(page);
		handleAccess(page, false);
		
		// Runs after handleAccess, so a subclass hook has already run even when the data length
		// turns out wrong.
		if(data.length != 4){
			throw new SmartCardException(decodeString((byte) ENCODED_STRINGS[202], (short) 513, (byte) ENCODED_STRINGS[753]), 2);
		}
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[87], (short) (ENCODED_STRINGS[87] | 0x261), (byte) ENCODED_STRINGS[106])
				+ CustomModules.getUtility().dumpBytes(data));
		transceive(CustomModules.getUtility().append(new byte[][] { { (byte) 0xA2, (byte) page }, data}));
		
		if(enableVerification) {
			byte[] result = Arrays.copyOfRange(transceive(new byte[] { (byte) 0x30, (byte) page }), 0, 4);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
					decodeString((byte) ENCODED_STRINGS[87], (short) (stringSeed | 0x4c6), (byte) -ENCODED_STRINGS[101])
					+ CustomModules.getUtility().dumpBytes(result));
			if(!Arrays.equals(data, result)) {
				throw new SmartCardException(decodeString((byte) stringSeed, (short) ((byte) stringSeed | 0x2de), (byte) ENCODED_STRINGS[757]), 2);
			}
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[26], (short) (ENCODED_STRINGS[26] | 0x11d), (byte) 95));
	}
	
	
	@Override
	public void writeNDEF(INdefMessage message) throws SmartCardException,
			IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[26], (short) (ENCODED_STRINGS[26] | 0x527), (byte) ENCODED_STRINGS[168])
				+ CustomModules.getUtility().dumpBytes(message.toByteArray()));
		if(isT2T()){
			if(tryReadCapability(false,true)){
				// The limit covers the message together with its 2- or 4-byte TLV header.
				if(message.toByteArray().length + (message.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[] {(byte)0xFF}) ? 4 : 2) <= maxNdefLength ){
					byte[] hdrBytes = null;
					// Lengths of 255 and above use the three-byte length format
					if(message.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[] {(byte)0xFF})) {
						// Builds 0x03, 0xFF, then the two-byte length with its byte order
						// reversed, for four header bytes in total.
						hdrBytes = CustomModules.getUtility().append(new byte[][]{{(byte)0x03, (byte)0xFF}, CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(message.toByteArray().length, 2))});
						modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
								decodeString((byte) -ENCODED_STRINGS[78], (short) (stringSeed | 0x303), (byte) (stringSeed | 0x4a))
								+ CustomModules.getUtility().dumpBytes(hdrBytes));
					}
					else {
						// Short form: the tag byte, then the length cast to a single byte.
						hdrBytes = new byte[] {(byte)0x03, (byte)message.toByteArray().length};
					}

					byte dataBytes[] = CustomModules.getUtility().append(new byte[][] {hdrBytes, message.toByteArray()});
					
					int n = 0, byteNo = 0;
					for(; n<dataBytes.length/4; n++ ) {
						// Java evaluates arguments left to right, so the start index uses the old
						// byteNo and the end index the value after adding 4. Each call covers the
						// next four bytes and moves one page forward.
						write(n+firstUserPage, Arrays.copyOfRange(dataBytes, byteNo, byteNo+=4));
					}

					// Arrays.copyOfRange pads past the source end with zeros. A 15-byte buffer
					// therefore writes three full pages, then its last 3 bytes plus one zero at
					// firstUserPage+3.
					if((dataBytes.length%4)> 0){
						byte[] chunk = Arrays.copyOfRange(dataBytes, dataBytes.length-(dataBytes.length%4), dataBytes.length);
						write(n+firstUserPage, Arrays.copyOfRange(chunk, 0, 4));
					}
				}	
				else{
					throw new SmartCardException(String.format(decodeString((byte) -ENCODED_STRINGS[78], (short) 582, (byte) ENCODED_STRINGS[223]), maxNdefLength), 2);
				}
			}else{
				throw new SmartCardException(decodeString((byte) stringSeed, (short) ((byte) stringSeed | 0x112), (byte) 94), 2);
			}
		}else{
			throw new SmartCardException(decodeString((byte) ENCODED_STRINGS[302], (short) 388, (byte) 91), 2);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)),
				decodeString((byte) ENCODED_STRINGS[26], (short) (ENCODED_STRINGS[26] | 0x570), (byte) 91));
	}


	@Override
	public void clear() throws SmartCardException, IOException {
		byte[] clearPageData = new byte[] { 0, 0, 0, 0 };

		// Locked pages are skipped rather than failing. Only pages 3 to 15 can report locked, so
		// later user pages are always written.
		for (int i = firstUserPage; i <= lastUserPage; i++) {
			if (isPageLocked(i)) {
				continue;
			} else {
				write(i, clearPageData);
			}
		}
	}
	
	/**
	 * Unlike clear, it does not skip locked pages. Because write throws on a locked page, the
	 * first locked page stops the loop after earlier pages are already zeroed.
	 */
	final void eraseAllPages() throws SmartCardException, IOException{
		byte[] clearPageData = new byte[] { 0, 0, 0, 0 };

		for (int i = firstUserPage; i <= lastUserPage; i++) {
			write(i, clearPageData);
		}
	}


	@Override
	public byte[] getUID() throws SmartCardException, IOException {
		byte[] bytPageData = null;

		// A READ at page 0 returns pages 0 to 3, which contain the UID bytes.
		bytPageData = read(0);

		if (bytPageData[0] == (byte) 0x04) {
			isNxpTag = true;
		}
		// These two types take bytes 0 to 3 plus 4 to 6. Every other type takes 0 to 2 plus 4 to
		// 7, skipping byte 3. Both layouts give 7 bytes.
		if(getType() == NTagType.NTAGI2C2K
				|| getType() == NTagType.NTAGI2CPLUS_2K) {
			return CustomModules.getUtility().append(new byte[][] { Arrays.copyOfRange(bytPageData, 0, 4), Arrays.copyOfRange(bytPageData, 4, 7) });
		}
		return CustomModules
				.getUtility()
				.append(new byte[][] { Arrays.copyOfRange(bytPageData, 0, 3),
						Arrays.copyOfRange(bytPageData, 4, 8) });
	}
	
	@Override
	public boolean isNXP() {
		// getUID is called only for its side effect on isNxpTag. A failure is logged and the
		// previous flag value is returned.
		try {
			getUID();
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)), e.getMessage(), e);
		} catch (SmartCardException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)), e.getMessage(), e);
		}
		return isNxpTag;
	}
	
	
	@Override
	public void formatT2T() throws SmartCardException, IOException {
		// Only checks that page 3 could be read before zeroing the unlocked user pages.
		if(tryReadCapability(true, true)) {
			clear();
			// Writes an empty NDEF TLV (0x03 with length 0) followed by the terminator TLV 0xFE,
			// so readNDEF then sees an empty message.
			write(firstUserPage, new byte[] {0x03, 0x00, (byte)0xFE, 0x00});
		}
		else {
			throw new SmartCardException(decodeString((byte) ENCODED_STRINGS[371], (short) 192, (byte) (stringSeed | 0x1b)), 2);
		}
	}
	
	
	/**
	 * Returns true when page 3 is cached or can be read, and false after logging a read failure.
	 * It does not inspect the content of page 3.
	 */
	boolean tryReadCapability(boolean read, boolean write) {
		try {
			if(capabilityContainer == null) {
				capabilityContainer = read(3);
			}
			return true;
		} catch (SmartCardException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)), e.getMessage(), e);
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)), e.getMessage(), e);
		}
		return false;
	}
	
	
	@Override
	public boolean isT2T() {
		try {
			// Reads page 3 afresh each time and checks that its first byte is the 0xE1 capability
			// container magic. Read errors are logged and reported as false.
			byte ccData[] = read(3);
			return (ccData[0] == (byte) 0xE1);
		} catch (SmartCardException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)), e.getMessage(), e);
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString((byte) -ENCODED_STRINGS[78], (short) 413, (byte) (stringSeed | 0x51)), e.getMessage(), e);
		}
		return false;
	}

	
	/*****************************************************************************
	*              One Time Programmable (OTP) bytes in NTAG21x 
	*******************************************************************************/

	/** 
	 * Write 4 byte data to NTAG's OTP bytes (page 3).
	 */
	@Override
	public void writeOTPBytes(byte[] data) throws Exception {
		// Throws a plain Exception on a wrong length. The frame goes straight to page 3, bypassing
		// the address check, handleAccess and the lock-bit test used by write.
		if(data.length != 4) 
			throw new Exception(decodeString((byte) ENCODED_STRINGS[202], (short) 1226, (byte) ENCODED_STRINGS[753]));
		transceive(CustomModules.getUtility().append(new byte[][] { { (byte) 0xA2, (byte) 0x03}, data}));
	}
	
	@Override
	public void lockTheBlockingOfAllStaticPagesAndCCPage() throws SmartCardException, IOException {
		if (configPages == null) {
			configPages = read(2);
		}
		byte[] outData = Arrays.copyOfRange(configPages, 0,
				configPages.length);
		// Sets all three block-locking bits of byte 2
		outData[2] = (byte) (outData[2] | 0x07);
		writePageVerified(2, Arrays.copyOfRange(outData, 0, 4), true);
		configPages = outData;
	}
	
	/**
	 * Both write paths call this hook after the address check, with read false. An exception thrown
	 * here aborts the write before anything is sent.
	 */
	void handleAccess(int page, boolean read)  throws SmartCardException, IOException {
		///This is just a helper method so that sub classes can use this as an entry point
		//to perform their own operations specific to a tag. 
	}

	@Override
	public String getTagDeliveryType() {
		return deliveryType;
	}

	// Decodes an obfuscated string stored in ENCODED_STRINGS
	private static String decodeString(int start, short offset, byte length) {
		// Builds count = 117 - length bytes, so length must be below 117; at 117, storing the
		// first byte fails. For example, a length of 115 gives two bytes: 119 - start, then that
		// value plus data[offset + 4] - 1.
		int count = 117 - length;
		byte[] data = ENCODED_STRINGS;
		byte[] out = new byte[count];
		int index = offset + 4;
		int value = 119 - start;
		int pos = 0;
		while (true) {
			int next = pos + 1;
			out[pos] = (byte) value;
			if (next == count) {
				// The hibyte-0 String constructor turns each byte into one char in 0 to 255.
				// intern returns the shared instance, so equal results are the same object.
				return new String(out, 0).intern();
			}
			// Each later byte is the previous value plus the next table entry minus one, reading
			// the table forward from offset + 4.
			value = value + data[index] - 1;
			index++;
			pos = next;
		}
	}
}
