/*
 * Controls an Ultralight C tag through the transceive, logger, crypto and utility services held in
 * customModules. It runs the two-step 3DES mutual authentication, reads and sets write-lock and
 * block-lock bits in page 40 (pages below 16 go to the base class), writes a 16-byte key into
 * pages 44..47 and two configuration pages 42..43, and reads or increments the counter in page 41.
 * Most card accesses are raw command arrays built here, such as 0x30 plus a page to read or 0xA2
 * plus a page and four bytes to write, passed to apduExchange. Local authentication flows from
 * authenticate to requestAuthChallenge to performMutualAuth, with RndB and the CBC chaining values
 * passed along as arguments. Shared state is the 3DES provider fetched in the one-argument
 * constructor, the configPage40 copy kept after successful page-40 writes, and the base class
 * cache for page 2. All log and exception text comes from decodeString over stringTable.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class UltralightC extends ULBase implements IUltralightC{
	
	/**
	 * Combined by bitwise OR or AND into the first argument of some decodeString calls, for
	 * example 140 | 0x262 = 750 and 140 & 0x3e0 = 128. It is static but not final, so reassigning
	 * it moves those messages to other slices of stringTable.
	 */
	private static int baseOffset=140;
	/**
	 * Running-difference bytes consumed by decodeString. Every message in this class is a slice of
	 * it, and many calls also take their length or start value from single entries such as
	 * stringTable[99]. Editing, inserting or removing any entry therefore changes every string
	 * whose slice or argument touches it.
	 */
	private static final byte[] stringTable={18, -62, 94, 63, 16, -14, 9, -12, 1, 76, -34, 32, -71, -13, 2, 1, 76, -68, 1, -18,
			13, 67, -69, -12, 9, -15, 82, -79, -2, -6, 83, -78, 11, -20, 16, -6, -3, 2, 7, -12, 16, -13, 57, -18, -2,
			-15, -25, 5, -21, 62, 25, -81, 14, -7, 1, 50, -19, 6, -3, 2, 7, -12, 16, -13, 57, -18, -2, -15, -25, 5, -21,
			62, 25, -81, 14, -7, 1, 50, -18, 5, 18, -7, 70, -74, -11, 82, -79, -8, 8, -1, 74, -45, -7, 6, -7, 14, -14,
			40, -38, 10, -16, 12, -9, 7, -10, -7, 83, -49, -18, -18, 16, -13, 7, -16, 14, -14, 81, -36, -45, -7, 6, -7,
			14, -14, 81, -87, 20, -12, -10, 15, 42, 25, -3, 2, 7, -12, 16, -13, 57, -18, -2, -15, -25, 5, -21, 62, 25,
			-81, 14, -7, 1, 50, -21, 8, -45, 1, -1, 11, -14, 9, 67, -67, -24, 4, 14, 68, -67, -4, -2, -10, -4, 12, 68,
			-85, 1, 16, -14, -6, 15, -3, -5, -14, 16, 67, -1, -3, 2, 7, -12, 16, -13, 57, -18, -2, -15, -25, 5, -21, 62,
			25, -81, 14, -7, 1, 50, -20, 7, 6, 21, -26, 5, -19, 34, 4, 8, -12, 14, 68, -51, 12, -15, -3, 8, -9, 25, 25,
			-52, -3, 17, -1, -3, -15, -1, 50, -36, 11, -9, 74, -35, -43, -4, 11, -9, 74, -49, -18, -18, 16, -13, 7, -16,
			14, -14, 81, -81, 14, -7, 1, 22, -34, 52, 25, 12, 3, -4, 35, -37, -2, -2, 4, -21, 8, -9, 51, -36, -13, -7,
			6, -7, 14, -14, -21, -11, 1, -6, 6, 70, -36, -31, -18, 13, 67, -51, -20, 3, -4, 67, -48, -32, 1, -14, 88,
			-27, -35, 2, 7, -12, 16, -13, 57, -18, -2, -15, -25, 5, -21, 88, -49, -18, -18, 16, -13, 7, -16, 14, -14, 3,
			8, -19, 11, 5, -21, 62, 25, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 35, -5, -15, 50, -14, 12, -47, -34,
			27, -35, 17, -6, 38, -44, 4, -9, -4, 8, -12, 11, -6, 39, -52, 20, -3, -12, -5, 10, -7, 0, 77, -88, 14, 2,
			-10, 77, -72, 1, -10, 8, -14, 16, -20, 10, -6, 6, 70, -83, 16, -14, 9, -12, 1, 76, -79, -8, 7, 10, -4, -14,
			-2, -3, 2, 7, -12, 16, -13, 57, -18, -2, -15, -25, 5, -21, 88, -14, 12, -88, 4, 2, 0, 6, 70, -76, 5, -21,
			88, -77, 6, -10, 6, -14, 11, -10, 10, 16, -29, 9, 33, 7, 25, -21, 2, 68, -80, -2, 10, -14, 16, -20, 10, -7,
			0, 77, -74, -11, 82, -79, -2, -6, 83, -84, -3, 4, -1, 0, -4, -3, 14, 0, 67, -74, -6, 77, -85, 11, 2, 68,
			-77, 2, 6, -17, 16, -18, -8, 74, 13, -34, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -69, -2, -18, 16, -8, -4,
			-2, 10, -14, -2, 82, -84, 10, -8, -7, 8, 7, 67, -74, -5, -4, 3, 6, -9, 7, -10, -7, 83, -85, 11, 2, 68, -70,
			-13, -5, 11, -14, 20, -12, 6, -10, -7, 83, -84, 2, 10, 1, -7, 2, -4, 5, 66, -85, 4, 78, -85, 11, 2, -5, -10,
			81, -83, 12, 3, -4, -2, -14, 81, -84, 3, 2, -10, 0, 10, -7, 0, 63, -24, -9, 1, 16, -12, 2, 1, -2, -13, 83,
			-36, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -71, 4, -9, -4, 6, 0, 66, -38, -9, 20, -12, 2, 4,
			67, -49, -18, -7, 1, 68, -47, -40, 7, 10, -4, -14, -43, 82, -49, -18, -7, 1, 24, -36, 11, -9, 5, 0, 67, -49,
			-18, -18, 16, -13, 7, -16, 14, -14, 55, 25, -49, -18, -7, 1, 22, -34, 52, 25, -43, 82, -35, -43, -4, 11, -9,
			74, -48, -24, 69, -49, -18, -7, 1, 68, -45, -36, 11, -9, 5, 0, 67, -49, -18, -18, 16, -13, 7, -16, 14, -14,
			55, 25, -49, -18, -7, 1, 22, -34, 52, 25, -13, 0, 7, -4, 1, 51, -50, -2, -15, 37, -25, -9, 11, -3, -1, -3,
			-15, -1, 56, 25, -81, 14, -7, 1, 35, -53, 0, 11, 55, -14, -3, 2, 7, -12, 16, -13, 57, -18, -2, -15, -25, 5,
			-21, 62, 25, -76, 5, -21, 59, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 17, -34, 14, -12, 61, -9, 25, -70,
			-10, 10, 16, -29, 9, 33, 4, -13, 0, 7, -4, 1, 51, -50, -2, -15, 37, -25, -9, 11, -3, -1, -3, -15, -1, 56,
			25, -81, 14, -7, 1, 35, -53, 0, 11, 54, -13, -3, 2, 7, -12, 16, -13, 57, -18, -2, -15, -25, 5, -21, 62, 25,
			-76, 5, -21, 29, -20, -15, 2, 0, 0, -6, 13, 68, -74, -11, 82, -79, -8, 8, -1, -45, -26, -10, 6, -14, 11, 71,
			-27, 25, -29, 8, -15, -4, 21, -18, 12, 68, -44, -27, -21, 88, -52, -34, 4, -4, 12, 68, -49, -18, -18, 16,
			-13, 7, -16, 14, -14, -2, 82, -44, -27, -21, 42, -34, 52, 25, -73, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20,
			14, 68, -49, -18, -18, 16, -13, 7, -16, 14, -14, 81, -44, -27, -21, 62, 25, -53, 0, 11, 2, -10, -7, 10, 5,
			1, -20, 10, -7, 0, 77, -49, -35, 2, 11, -3, -15, -1, 82, -36, -45, 1, -4, 3, 6, -16, 14, 0, -53, 0, 11, 2,
			-10, -7, 10, 5, 1, -20, 14, 17, -34, 14, -12, 62, 16, -85, 1, 16, -14, -6, 15, -3, -5, -14, 16, 68, -83, 12,
			-15, -3, 8, -9, 54, -3, 2, 7, -12, 16, -13, 57, -18, -2, -15, -25, 5, -21, 88, -79, 8, -19, 11, 5, -21, 88,
			-87, 20, -12, -10, 15, 68, -74, -11, 82, -79, -8, 8, -1, -36, 11, -9, 74, -49, -18, -7, 1, 68, -49, -18,
			-18, 16, -13, 7, -16, 14, -14, 55, 25, -49, -18, -7, 1, 22, -34, 52, 25, 10, 6, 15, -32, -3, 3, 6, -21, 0,
			11, 2, -10, -7, 10, 5, 1, -20, 14, 17, -34, 14, -12, 62, 16, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 0,
			-20, -15, -3, 8, -9, 0, 68, -1, -1, -13, -57, 12, -15, 2, 0, 0, -6, 13, -21, -2, -11, 82, -34, -16, 6, 40,
			-88, 7, 0, -7, 83, -84, -3, 4, -1, 0, -4, -3, 83, -41, -26, -18, 13, -20, 21, -18, 12, 68, -76, 5, -21, 88,
			-84, -2, 4, -4, 12, 56, 11, -1, -81, 3, 6, 3, -19, 13, 68, -86, 1, 13, 68, -34, -16, 6, 40, -87, 6, 5, 4,
			67, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 60, -63, -4, -6, 12, -12, 75, -74, -6, -7, 83, -76, 5,
			-21, 42, -34, 66, 11, -71, -4, -6, 12, -12, 75, -67, -24, 4, 14, 68, -76, 5, -21, 34, -16, -14, -2, 9, -7,
			0, 68, -4, 11, -9, 26, -18, -7, 1, 68, -51, 12, -15, -3, 8, -9, 0, -3, 17, -1, -3, -15, -1, -13, 0, 7, 43,
			25, -45, 0, 7, -4, 1, 51, -50, -2, -15, 37, -25, -9, 11, -3, -1, -3, -15, -1, 82, -49, -18, -18, 16, -13, 7,
			-16, 14, -14, 81, -81, 14, -7, 1, 22, -34, 52, 25, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 68, -42, -38,
			77, -52, -34, 14, -12, 66, -5, 16, -39, -28, -9, -4, 6, 0, 66, -12, -12, -10, 15, 68, -84, 10, -8, -7, 8, 7,
			67, -67, -4, 68, -67, -4, -16, -4, 17, -1, -10, 77, -17, 15, -66, -14, 9, 67, -18, -5, 20, 31, -21, 0, 11,
			2, -10, -7, 10, 5, 1, -20, 14, 42, 25, -76, 5, -21, 59, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 17, -34,
			14, -12, 61, 17, -49, -18, -18, 16, -13, 7, -16, 14, -14, 81, -44, -27, -21, 62, 25, -45, -7, 6, -7, 14,
			-14, 31, -20, 3, -4, 67, -51, 12, -15, -3, 8, -9, 25, 25, -27, -21, 34, -16, -14, -2, 9, -7, 0, 51, 25, -38,
			-9, 20, -12, 2, 4, 67, -44, -27, -21, 88, -45, -26, -10, 6, -14, 11, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20,
			14, 68, -52, -34, 14, -12, 62, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 17, -34, 14, -12, 61, -9, 25, -76,
			5, -21, 59};
	/**
	 * Copy of page 40 kept after lockPage, lockBlockOfPage or makeCardReadOnly writes page 40
	 * successfully. makeCardReadOnly reads the page from the card only while this is null, so
	 * otherwise it reuses whatever an earlier successful lock write stored.
	 */
	private byte[] configPage40 = null;
	/**
	 * CBC triple-DES provider taken from customModules in the one-argument constructor and used by
	 * performMutualAuth for both decryption and encryption; it stays null after the no-argument
	 * constructor.
	 */
	private ICryptoGram tripleDesCrypto;
	/**
	 * Static and package-visible, so it switches every instance at once. When true,
	 * authenticate(byte[]) refuses with a SmartCardException of code 2, and authenticate(int,
	 * byte) hands off to ExternalAuth instead of using the key store.
	 */
	static boolean useExternalAuth = false;

	/**
	 * Sets no fields, so tripleDesCrypto stays null and authentication needs the one-argument
	 * constructor.
	 */
	UltralightC() {

	}

	/**
	 * Rejects a null module set with NullPointerException before any field is written, then fixes
	 * the page geometry used by the base class range checks.
	 */
	UltralightC(CustomModules mModule) {
		if (mModule != null) {
			customModules = mModule;
		} else {
			throw new NullPointerException(
					decodeString((short) stringTable[9], (short) stringTable[99], (byte) -stringTable[466]));
		}
		type = TagType.ULTRALIGHT_C;
		firstPage = 0;
		// pages 0..47 exist; 4..39 are user pages, 40..43 hold the lock, counter and
		// key-access bytes used below, and 44..47 take the key that program3DESkey writes.
		lockStart = 2;
		lockEnd = 0x2f;
		lastPage = 0x2f;
		userStart = 4;
		userEnd = 0x27;
		// Fetched once, so replacing the crypto service inside customModules later does not affect
		// this instance.
		tripleDesCrypto = customModules.getCrypto().getTrippleDESCrypto(ICrypto.CryptAlgoMode.CBC);
	}

	/**
	 * Runs the local two-step exchange with a caller-supplied key: the challenge from
	 * requestAuthChallenge, then performMutualAuth. The key length is not checked here;
	 * performMutualAuth needs at least 16 bytes.
	 */
	@Override
	public void authenticate(byte[] key) throws IOException,
	GeneralSecurityException, SmartCardException {
		if (useExternalAuth) {
			throw new SmartCardException(
					decodeString(1094, 113, (byte) stringTable[260]), 2);
		}
		byte[] rndB;
		rndB = requestAuthChallenge();
		// A first byte other than 0xAF means the card did not return the encrypted challenge
		// frame, and this is reported as UltralightException code 2. An empty response fails
		// earlier, with an index error when rndB[0] is read.
		if ((rndB[0] & 0xff) != 0xaf) {
			throw new UltralightException(
					decodeString(1271, (short) -stringTable[1298], (byte) stringTable[443]), 2);

		}
		// Bytes 1..8 are the card's encrypted RndB; Arrays.copyOfRange pads with zero bytes if the
		// response is shorter than nine bytes.
		rndB = Arrays.copyOfRange(rndB, 1, 9);
		performMutualAuth(key, rndB);
	}

	/**
	 * Same exchange as authenticate(byte[]), but the key is looked up in the LibraryManager key
	 * store by id and version. When useExternalAuth is set, the whole step is delegated to
	 * ExternalAuth instead.
	 */
	@Override
	public void authenticate(int keyId, byte keyVer)
			throws IOException, GeneralSecurityException, SmartCardException {

		ILogger logger = customModules.getLogger();
		logger.log(
				ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(849, (short) stringTable[265],
						(byte) stringTable[273])
						+ keyId + decodeString(1401, (short) stringTable[99], (byte) stringTable[1236])
						+ (int) keyVer);

		byte[] keyBytes = null;

		if (useExternalAuth) {
			// On this path no challenge is requested here and keyBytes stays null; ExternalAuth
			// receives only the id and version.
			ExternalAuth.authenticate(keyId, keyVer);
		} else {
			keyBytes = LibraryManager.getKeyStore().getKey(keyId, keyVer);
			logger = customModules.getLogger();
			logger.log(ILogger.LogLevel.DEBUG,
					decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
					decodeString(886, (short) stringTable[1215],
							(byte) stringTable[443]));

			// Only 16-byte keys are accepted on this path, whereas authenticate(byte[]) passes any
			// length on to performMutualAuth.
			if (keyBytes.length != 16) {
				throw new IllegalArgumentException(
						decodeString(1412, (short) stringTable[4], (byte) -stringTable[1119]));
			}

			logger = customModules.getLogger();
			logger.log(
					ILogger.LogLevel.DEBUG,
					decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
					decodeString(1333, (short) stringTable[4],
							(byte) (stringTable[555] - 1)));

			byte[] rndB;
			rndB = requestAuthChallenge();
			if ((rndB[0] & 0xff) != 0xaf) {
				throw new UltralightException(
						decodeString(1271, (short) -stringTable[1298], (byte) stringTable[443]), 2);
			}
			rndB = Arrays.copyOfRange(rndB, 1, 9);
			performMutualAuth(keyBytes, rndB);
		}
	}

	// 3DES mutual authentication: answers the card's encrypted RndB and verifies the returned RndA'
	private void performMutualAuth(byte[] key, byte[] rndB)
			throws IOException, GeneralSecurityException, UltralightException {
		ILogger logger = null;
		String str = null;
		logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(1350, (short) stringTable[1336],
						(byte) stringTable[443])
						+ decodeString(434, (short) stringTable[38], (byte) stringTable[673])
						+ customModules.getUtility().dumpBytes(rndB));
		// Eight zero bytes (the Java array default) serve as the IV for decrypting RndB. The
		// variable is reassigned later to the chaining value used for the card's reply.
		byte[] defaultIV = new byte[8];
		byte[] rndA = new byte[8];
		try {

			// RndA is filled with fresh random bytes from the named SecureRandom algorithm. If
			// that algorithm is unavailable, the error is logged and the platform default
			// SecureRandom fills rndA instead, so authentication continues either way.
			SecureRandom.getInstance(
					decodeString(1041, (short) stringTable[57],
							(byte) stringTable[273]))
					.nextBytes(rndA);
		} catch (NoSuchAlgorithmException e) {

			logger = customModules.getLogger();
			logger.log(ILogger.LogLevel.ERROR,
					decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
					decodeString(330, (short) stringTable[850], (byte) (stringTable[850] & 0x1f1)));
			new SecureRandom().nextBytes(rndA);
		}

		logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(1446, (short) stringTable[208],
						(byte) stringTable[443]));

		logger = customModules.getLogger();
		str = customModules.getUtility().dumpBytes(rndB);
		logger.log(ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(baseOffset | 0x262, (short) stringTable[50],
						(byte) stringTable[443]) + str);

		byte[] keyData = null;

		// a 16-byte key is expanded to K1 K2 K1
		if (key.length < 24) {
			// Any key shorter than 24 bytes takes this branch, so it must hold at least 16 bytes
			// or System.arraycopy throws IndexOutOfBoundsException. Bytes 16..23 repeat key bytes
			// 0..7. Keys of 24 bytes or more are used exactly as given.
			keyData = new byte[24];
			System.arraycopy(key, 0, keyData, 0, 16);
			System.arraycopy(key, 0, keyData, 16, 8);
		} else {
			keyData = key;
		}

		// Decrypting with the zero IV recovers the plain RndB chosen by the card.
		byte[] decryptedRndB = tripleDesCrypto.decrypt(keyData, defaultIV, rndB);
		byte[] rndBrl = new byte[8];
		// RndB' is RndB rotated left by one byte: bytes 1..7 go first and byte 0 lands at index 7.
		// For example, 01 02 03 04 05 06 07 08 becomes 02 03 04 05 06 07 08 01.
		System.arraycopy(decryptedRndB, 1, rndBrl, 0, 7);
		System.arraycopy(decryptedRndB, 0, rndBrl, 7, 1);
		// The 16-byte plaintext is RndA followed by RndB', in that order.
		byte[] rndAandrndBrl = new byte[rndA.length + rndBrl.length];
		System.arraycopy(rndA, 0, rndAandrndBrl, 0, rndA.length);
		System.arraycopy(rndBrl, 0, rndAandrndBrl, rndA.length, rndBrl.length);
		// The IV is the encrypted RndB exactly as the card sent it, which continues the CBC chain
		// from the card's last ciphertext block.
		byte[] encryptedData = tripleDesCrypto
				.encrypt(keyData, rndB, rndAandrndBrl);
		// The last eight bytes of this ciphertext become the IV for decrypting the card's reply,
		// carrying the chain one step further.
		defaultIV = Arrays.copyOfRange(encryptedData, encryptedData.length - 8,
				encryptedData.length);
		// The frame is 0xAF followed by the ciphertext; with 16 ciphertext bytes it is 17 bytes
		// long.
		byte[] authCmd = new byte[encryptedData.length + 1];
		authCmd[0] = (byte) 0xaf;
		System.arraycopy(encryptedData, 0, authCmd, 1, encryptedData.length);

		logger = customModules.getLogger();
		str = customModules.getUtility().dumpBytes(authCmd);
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(150, (short) (stringTable[1336] - 1),
						(byte) stringTable[265]) + str
						+ decodeString(840, (short) stringTable[88], (byte) stringTable[335])
						+ authCmd.length);

		// A null response, a non-zero status and a RndA' mismatch all end in the same
		// UltralightException, code 1, built from the same message arguments. Callers therefore
		// cannot tell these three failures apart by code or message.
		byte[] recvData = customModules.getTransceive().apduExchange(authCmd);
		if (recvData != null) {
			int status = 0;
			status = recvData[0] & 0xff;

			// Only status 0x00 goes on to read the card's encrypted RndA' from bytes 1..8.
			if (status == 0x00) {
				byte[] encRndArl8B = Arrays.copyOfRange(recvData, 1, 9);
				// Decrypted with the IV taken from the end of this side's own ciphertext.
				byte[] decrypted = tripleDesCrypto.decrypt(keyData, defaultIV,
						encRndArl8B);
				// The card must answer with RndA as transformed by rotateOneByteLeft. Each byte of
				// the decrypted reply is compared in turn, and the first difference throws.
				byte[] rndARotatedLeft = customModules.getUtility()
						.rotateOneByteLeft(rndA);

				for (int mI = 0; mI < decrypted.length; mI++) {
					if (rndARotatedLeft[mI] != decrypted[mI]) {

						logger = customModules.getLogger();
						logger.log(
								ILogger.LogLevel.DEBUG,
								decodeString(
										577, (short) stringTable[99], (byte) -stringTable[592]),
								decodeString((short) stringTable[335],
										(short) stringTable[1336],
										(byte) stringTable[26]));
						throw new UltralightException(
								decodeString(588, (short) stringTable[126], (byte) stringTable[443]), 1);

					}
				}
				logger = customModules.getLogger();
				logger.log(
						ILogger.LogLevel.DEBUG,
						decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
						decodeString(913, (short) (stringTable[1336] - 1),
								(byte) stringTable[443]));
			} else {
				throw new UltralightException(
						decodeString(588, (short) stringTable[126], (byte) stringTable[443]), 1);
			}
		} else {

			logger = customModules.getLogger();
			logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
					decodeString(825, (short) stringTable[52],
							(byte) stringTable[55]));

			throw new UltralightException(
					decodeString(588, (short) stringTable[126], (byte) stringTable[443]), 1);
		}
	}
	
	/**
	 * Sends the first authentication frame, 0x1A 0x00, and returns the raw response unchecked.
	 * Both callers test its first byte for 0xAF and slice bytes 1..8 themselves.
	 */
	private byte[] requestAuthChallenge() throws IOException {

		ILogger logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(1429, (short) stringTable[4],
						(byte) stringTable[443]));

		byte[] response = customModules
				.getTransceive().apduExchange(
						new byte[] { (byte) 0x1A, (byte) 0x00 });

		logger = customModules.getLogger();
		String str = customModules.getUtility().dumpBytes(response);
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(944, (short) stringTable[212],
						(byte) stringTable[443]) + str);

		logger = customModules.getLogger();
		str = customModules.getUtility().dumpBytes(response);
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(1048, (short) -stringTable[91],
						(byte) (stringTable[555] - 1)) + str);

		return response;
	}

	/**
	 * Reports a page's write-lock bit. Pages 2..15 are answered by the base class; pages 16..47 by
	 * one bit in the first two bytes of page 40. Pages below 2, or pages failing isValidPage,
	 * throw IllegalArgumentException before any card access.
	 */
	@Override
	public boolean isPageLocked(int blockNumber) throws IOException {

		ILogger logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(627, (short) stringTable[1336],
						(byte) -stringTable[1119])
						+ blockNumber
				);

		boolean retVal = false;
		byte[] data;
		if (!isValidPage(blockNumber) || blockNumber < 0x02) {
			throw new IllegalArgumentException(
					decodeString(609, (short) stringTable[228], (byte) -stringTable[1119]));
		}

		if (blockNumber < 0x10) {

			retVal = super.isPageLocked(blockNumber);
			return retVal;
		}

		else if (blockNumber > 0x2F) {
			throw new IllegalArgumentException(
					decodeString(609, (short) stringTable[228], (byte) -stringTable[1119]));
		}

		// lock bytes are held in page 40
		byte[] respApdu = null;
		// Command 0x30 with page 0x28 reads starting at page 40; only the first four response
		// bytes, page 40 itself, are kept.
		respApdu = customModules.getTransceive().apduExchange(
				customModules.getUtility().append((byte) 0x30, (byte) 0x28));

		data = Arrays.copyOfRange(respApdu, 0, 4);

		// Byte 0 has one bit per four-page group: 0x02 for 16..19, 0x04 for 20..23, 0x08 for
		// 24..27, 0x20 for 28..31, 0x40 for 32..35 and 0x80 for 36..39. Bits 0x01 and 0x10 are the
		// ones isBlockOfPageLocked reads. In byte 1, bits 0x10, 0x20 and 0x40 cover pages 41, 42
		// and 43.
		byte sixteenToNineteenAuthBit = 0x02;
		byte twentyToTwentyThreeAuthBit = 0x04;
		byte twentyFourToTwentySevenAuthBit = 0x08;
		byte twentyEightToThirtyOneAuthBit = 0x20;
		byte thrityTwoToThirtyFiveAuthBit = 0x40;
		byte thrityTwoToThirtyNineAuthBit = (byte) 0x80;

		byte fourtyOneAuthBit = 0x10;
		byte fourtyTwoAuthBit = 0x20;
		byte fourtyThreeAuthBit = 0x40;
		byte fourtyFourAuthBit = (byte) 0x80;

		// Example: page 25 falls in 24..27 and is reported locked when data[0] & 0x08 is non-zero.
		if (blockNumber >= 16 && blockNumber < 20) {
			if ((data[0] & sixteenToNineteenAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		} else if (blockNumber >= 20 && blockNumber < 24) {
			if ((data[0] & twentyToTwentyThreeAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		} else if (blockNumber >= 24 && blockNumber < 28) {
			if ((data[0] & twentyFourToTwentySevenAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (blockNumber >= 28 && blockNumber < 32) {
			if ((data[0] & twentyEightToThirtyOneAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (blockNumber >= 32 && blockNumber < 36) {
			if ((data[0] & thrityTwoToThirtyFiveAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (blockNumber >= 36 && blockNumber < 40) {
			if ((data[0] & thrityTwoToThirtyNineAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (blockNumber == 41) {
			if ((data[1] & fourtyOneAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (blockNumber == 42) {
			if ((data[1] & fourtyTwoAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (blockNumber == 43) {
			if ((data[1] & fourtyThreeAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else {
			// Every page reaching this branch without an earlier match, namely 40 and 44..47, is
			// answered by bit 0x80 of byte 1.
			if ((data[1] & fourtyFourAuthBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Sets the page's write-lock bit in page 40 using the same page-to-bit mapping as
	 * isPageLocked, and hands pages 2..15 to the base class. Bits are only ORed in, so earlier
	 * locks are preserved and nothing is cleared.
	 */
	@Override
	public void lockPage(int blockNumber) throws IOException {

		ILogger logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(1013, (short) stringTable[353],
						(byte) -stringTable[358])
						+ blockNumber
				);
		if (!isValidPage(blockNumber) || blockNumber < 0x02) {
			throw new IllegalArgumentException(
					decodeString(609, (short) stringTable[228], (byte) -stringTable[1119]));
		}

		if (blockNumber < 0x10) {
			super.lockPage(blockNumber);
			return;
		}

		else if (blockNumber > 0x2F) {
			throw new IllegalArgumentException(
					decodeString(609, (short) stringTable[228], (byte) -stringTable[1119]));
		}

		byte[] respApdu = null;
		respApdu = customModules.getTransceive().apduExchange(
				customModules.getUtility().append((byte) 0x30, (byte) 0x28));
		// data is the response array itself, not a copy. The bit changes below alter it in place,
		// and the whole response is what configPage40 keeps afterwards.
		byte[] data = respApdu;

		byte sixteenToNineteenAuthBit = 0x02;
		byte twentyToTwentyThreeAuthBit = 0x04;
		byte twentyFourToTwentySevenAuthBit = 0x08;
		byte twentyEightToThirtyOneAuthBit = 0x20;
		byte thrityTwoToThirtyFiveAuthBit = 0x40;
		byte thrityTwoToThirtyNineAuthBit = (byte) 0x80;

		byte fourtyOneAuthBit = 0x10;
		byte fourtyTwoAuthBit = 0x20;
		byte fourtyThreeAuthBit = 0x40;
		byte fourtyFourAuthBit = (byte) 0x80;

		// Example: page 33 falls in 32..35 and sets 0x40 in byte 0; page 41 sets 0x10 in byte 1;
		// pages 40 and 44..47 all reach the last branch and set 0x80 in byte 1.
		if (blockNumber >= 16 && blockNumber < 20) {
			data[0] = (byte) (data[0] | sixteenToNineteenAuthBit);
		} else if (blockNumber >= 20 && blockNumber < 24) {
			data[0] = (byte) (data[0] | twentyToTwentyThreeAuthBit);
		} else if (blockNumber >= 24 && blockNumber < 28) {
			data[0] = (byte) (data[0] | twentyFourToTwentySevenAuthBit);
		}

		else if (blockNumber >= 28 && blockNumber < 32) {
			data[0] = (byte) (data[0] | twentyEightToThirtyOneAuthBit);
		}

		else if (blockNumber >= 32 && blockNumber < 36) {
			data[0] = (byte) (data[0] | thrityTwoToThirtyFiveAuthBit);
		}

		else if (blockNumber >= 36 && blockNumber < 40) {
			data[0] = (byte) (data[0] | thrityTwoToThirtyNineAuthBit);
		}

		else if (blockNumber == 41) {
			data[1] = (byte) (data[1] | fourtyOneAuthBit);
		}

		else if (blockNumber == 42) {
			data[1] = (byte) (data[1] | fourtyTwoAuthBit);
		}

		else if (blockNumber == 43) {
			data[1] = (byte) (data[1] | fourtyThreeAuthBit);
		}

		else {
			data[1] = (byte) (data[1] | fourtyFourAuthBit);
		}
		byte[] twoBytes;

		try {
			twoBytes = Arrays.copyOfRange(data, 0, 4);
			// Only the first four bytes are written back to page 40. A SmartCardException from
			// writePage is logged at error level and swallowed, so the caller returns normally and
			// configPage40 keeps its earlier value.
			writePage(0x28, twoBytes);
		} catch (SmartCardException e) {

			logger = customModules.getLogger();
			logger.log(ILogger.LogLevel.ERROR,
					decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
					e.getMessage(), e);
			return;
		}

		configPage40 = data;
	}

	/**
	 * Reads the block-lock bit covering a page, using the base isStaticBlockLocked for pages 2..15
	 * and page 40 for pages 16..47. It applies the same bounds checks as isPageLocked.
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageAddress) throws IOException {

		ILogger logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(659, (short) -stringTable[1119],
						(byte) (short) -stringTable[1119])
						+ pageAddress);

		boolean retVal = false;
		byte[] data;
		if (!isValidPage(pageAddress) || pageAddress < 0x02) {
			throw new IllegalArgumentException(
					decodeString(609, (short) stringTable[228], (byte) -stringTable[1119]));
		}

		if (pageAddress < 0x10) {
			retVal = isStaticBlockLocked(pageAddress);
			return retVal;
		}

		else if (pageAddress > 0x2F) {
			throw new IllegalArgumentException(
					decodeString(609, (short) stringTable[228], (byte) -stringTable[1119]));
		}

		byte[] respApdu = null;
		respApdu = customModules.getTransceive().apduExchange(
				customModules.getUtility().append((byte) 0x30, (byte) 0x28));

		data = Arrays.copyOfRange(respApdu, 0, 3);

		// Byte 0 holds 0x01 for pages 16..27 and 0x10 for 28..39. Byte 1 holds 0x01, 0x02 and 0x04
		// for pages 41, 42 and 43, and 0x08 for every other page, which is 40 and 44..47. Example:
		// page 30 is tested with data[0] & 0x10.
		byte sixteenToTwentyseven = 0x01;
		byte twentyeightToThirtynine = 0x10;
		byte fourtyOneBit = 0x01;
		byte fourtyTwoBit = 0x02;
		byte fourtyThreeBit = 0x04;
		byte fourtyFourBit = 0x08;

		if (pageAddress >= 16 && pageAddress < 28) {
			if ((data[0] & sixteenToTwentyseven) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (pageAddress >= 28 && pageAddress < 40) {
			if ((data[0] & twentyeightToThirtynine) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (pageAddress == 41) {
			if ((data[1] & fourtyOneBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (pageAddress == 42) {
			if ((data[1] & fourtyTwoBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else if (pageAddress == 43) {
			if ((data[1] & fourtyThreeBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}

		else {
			if ((data[1] & fourtyFourBit) != 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * sets the block-lock bit for the page in page 40; pages 2..15 use blockStaticLocking of the
	 * base class.
	 */
	@Override
	public void lockBlockOfPage(int pageAddress) throws IOException {
		ILogger logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(230, (short) stringTable[353],
						(byte) -stringTable[358])
						+ pageAddress);
		if (!isValidPage(pageAddress) || pageAddress < 0x02) {
			throw new IllegalArgumentException(
					decodeString(609, (short) stringTable[228], (byte) -stringTable[1119]));
		}

		// Failures differ by range: a SmartCardException from blockStaticLocking is rethrown as
		// IOException, while one from the page-40 write further down is logged and swallowed.
		if (pageAddress < 0x10) {
			try {
				blockStaticLocking(pageAddress);
			} catch (SmartCardException e) {
				throw new IOException(e.getMessage(), e);
			}
			return;
		}

		else if (pageAddress > 0x2F) {
			throw new IllegalArgumentException(
					decodeString(609, (short) stringTable[228], (byte) -stringTable[1119]));
		}

		byte[] respApdu = null;
		respApdu = customModules.getTransceive().apduExchange(
				customModules.getUtility().append((byte) 0x30, (byte) 0x28));

		byte[] data = Arrays.copyOfRange(respApdu, 0, 3);

		byte sixteenToTwentyseven = 0x01;
		byte twentyeightToThirtynine = 0x10;
		byte fourtyOneBit = 0x01;
		byte fourtyTwoBit = 0x02;
		byte fourtyThreeBit = 0x04;
		byte fourtyFourBit = 0x08;

		// Uses the same bit mapping as isBlockOfPageLocked; for example, page 20 sets 0x01 in byte
		// 0 and page 43 sets 0x04 in byte 1. The bits are ORed onto the page as just read, so
		// other lock bits survive.
		if (pageAddress >= 16 && pageAddress < 28) {
			data[0] = (byte) (data[0] | sixteenToTwentyseven);
		} else if (pageAddress >= 28 && pageAddress < 40) {
			data[0] = (byte) (data[0] | twentyeightToThirtynine);
		} else if (pageAddress == 41) {
			data[1] = (byte) (data[1] | fourtyOneBit);
		} else if (pageAddress == 42) {
			data[1] = (byte) (data[1] | fourtyTwoBit);
		} else if (pageAddress == 43) {
			data[1] = (byte) (data[1] | fourtyThreeBit);
		} else {
			data[1] = (byte) (data[1] | fourtyFourBit);
		}
		try {

			writePage(0x28, Arrays.copyOfRange(data, 0, 4));
		} catch (SmartCardException e) {

			logger = customModules.getLogger();
			logger.log(ILogger.LogLevel.ERROR,
					decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
					e.getMessage(), e);
			return;
		}
		configPage40 = data;
	}

	/**
	 * Writes a 16-byte key into pages 44..47 after rejecting null with NullPointerException and
	 * any other length with IllegalArgumentException.
	 */
	@Override
	public void program3DESkey(byte[] mkey) throws IOException {

		ILogger logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(299, (short) (stringTable[1336] - 1),
						(byte) -stringTable[297]));

		if (mkey == null) {
			throw new NullPointerException(
					decodeString(979, (short) stringTable[443], (byte) -stringTable[449]));

		}

		if (mkey.length != 16) {
			throw new IllegalArgumentException(
					decodeString(402, (short) stringTable[1336],
							(byte) -stringTable[449]));
		}

		logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(731, (short) stringTable[0], (byte) -stringTable[449]));

		// This loop only emits one debug line per key byte index and touches no card data.
		for (int counter = 0; counter < 16; counter++) {
			logger = customModules.getLogger();
			logger.log(
					ILogger.LogLevel.DEBUG,
					decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
					decodeString(806, (short) stringTable[0], (byte) -stringTable[449])
							+ counter
							+ decodeString(1332, (short) stringTable[335],
									(byte) stringTable[769]));

		}

		// the key is stored in pages 44..47, each 4-byte half reversed
		byte aesKey0[] = new byte[4];
		byte aesKey1[] = new byte[4];
		byte aesKey2[] = new byte[4];
		byte aesKey3[] = new byte[4];

		// Example: mkey = 00 01 02 … 0F gives page 44 = 07 06 05 04, page 45 = 03 02 01 00, page
		// 46 = 0F 0E 0D 0C and page 47 = 0B 0A 09 08. Each eight-byte half is stored in reverse
		// byte order across two pages.
		aesKey0[0] = mkey[7];
		aesKey0[1] = mkey[6];
		aesKey0[2] = mkey[5];
		aesKey0[3] = mkey[4];

		aesKey1[0] = mkey[3];
		aesKey1[1] = mkey[2];
		aesKey1[2] = mkey[1];
		aesKey1[3] = mkey[0];

		aesKey2[0] = mkey[15];
		aesKey2[1] = mkey[14];
		aesKey2[2] = mkey[13];
		aesKey2[3] = mkey[12];

		aesKey3[0] = mkey[11];
		aesKey3[1] = mkey[10];
		aesKey3[2] = mkey[9];
		aesKey3[3] = mkey[8];

		logger = customModules.getLogger();
		logger.log(
				ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString((short) stringTable[808], (short) stringTable[208],
						(byte) -stringTable[449]));

		logger = customModules.getLogger();
		logger.log(
				ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString((short) stringTable[11], (short) stringTable[208],
						(byte) -stringTable[449]));

		logger = customModules.getLogger();
		logger.log(
				ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(181, (short) stringTable[208],
						(byte) -stringTable[449]));

		logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(baseOffset & 0x3e0, (short) stringTable[208],
						(byte) -stringTable[449]));

		// The four pages are written one at a time in ascending order, so an exception from a
		// later write leaves the earlier pages already changed.
		write(0x2c, aesKey0);
		write(0x2d, aesKey1);
		write(0x2e, aesKey2);
		write(0x2f, aesKey3);
	}

	/**
	 * Writes keyNumber into byte 0 of page 42 and keyData into byte 0 of page 43, and zeroes the
	 * other three bytes of each page.
	 */
	@Override
	public void config3desMemaccess(int keyNumber, byte keyData)
			throws IOException {

		ILogger logger = customModules.getLogger();
		logger.log(
				ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(1234, (short) -stringTable[117],
						(byte) stringTable[265])
						+ keyNumber
						+ decodeString(baseOffset | 0x441, (short) stringTable[163], (byte) stringTable[21])
						+ (int) keyData);
		byte command[] = new byte[4];
		byte data[] = new byte[4];
		// The int is cast to a byte, so only its low eight bits survive; for example, 0x130 is
		// written as 0x30.
		command[0] = (byte) keyNumber;
		command[1] = 0x00;
		command[2] = 0x00;
		command[3] = 0x00;
		data[0] = keyData;
		data[1] = 0x00;
		data[2] = 0x00;
		data[3] = 0x00;

		logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(baseOffset | 0x231, (short) stringTable[828],
						(byte) stringTable[21])
						+ customModules.getUtility().dumpBytesAscii(command));

		logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(776, (short) stringTable[828],
						(byte) stringTable[21])
						+ customModules.getUtility().dumpBytesAscii(data));
		// Page 42 is written before page 43, so if the second write fails, page 42 already holds
		// its new value.
		write(0x2a, command);
		write(0x2b, data);
	}

	/**
	 * Reads page 41 with command 0x30 0x29 and returns its first two bytes as an unsigned 16-bit
	 * value. Because the top two bytes are forced to zero, the result is always between 0 and
	 * 65535.
	 */
	@Override
	public int counterRead() throws IOException {
		ILogger logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(258, (short) stringTable[0], (byte) stringTable[55]));
		byte[] correctArray = null;
		byte[] respApdu = null;
		respApdu = customModules.getTransceive().apduExchange(
				customModules.getUtility().append((byte) 0x30, (byte) 0x29));
		correctArray = Arrays.copyOfRange(respApdu, 0, 4);
		// the counter is stored little-endian in the first two bytes of page 41
		correctArray[2] = correctArray[1];
		correctArray[3] = correctArray[0];
		correctArray[0] = 0x00;
		correctArray[1] = 0x00;

		logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(1382, (short) stringTable[0],
						(byte) stringTable[265]) + customModules
						.getUtility().dumpBytes(correctArray));
		// Example: page bytes 34 12 xx xx are rearranged into 00 00 12 34, which ByteBuffer's
		// big-endian getInt reads as 0x1234 = 4660.
		return ByteBuffer.wrap(correctArray).getInt();
	}

	/**
	 * Writes to page 41 with the amount in the first two bytes, low byte first, and the other two
	 * bytes zero. Only 0..14 pass the range check; anything else throws IllegalArgumentException
	 * before the card is touched.
	 */
	@Override
	public void counterIncrement(int amount) throws IOException {
		ILogger logger = customModules.getLogger();
		logger.log(
				ILogger.LogLevel.DEBUG,
				decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString((short) -stringTable[125], (short) stringTable[97],
						(byte) stringTable[265])
						+ amount);

		if (amount < 0x0000 || amount >= 0x000f) {
			throw new IllegalArgumentException(
					decodeString(1300, (short) stringTable[1336],
							(byte) stringTable[808]));
		}
		// Example: amount 5 gives big-endian 00 00 00 05, which the swaps turn into 05 00 00 00,
		// so the frame is 0xA2 0x29 followed by those four bytes. The card's response is
		// discarded.
		byte[] amtBytes = ByteBuffer.allocate(4).putInt(amount).array();
		amtBytes[0] = amtBytes[3];
		amtBytes[1] = amtBytes[2];
		amtBytes[2] = 0x00;
		amtBytes[3] = 0x00;
		customModules.getTransceive().apduExchange(
				customModules.getUtility().append((byte) 0xa2, (byte) 0x29, amtBytes));
	}

	@Override
	public String getTagDeliveryType() {
		// The one-argument constructor sets type to ULTRALIGHT_C, so such an instance returns the
		// decoded string; any other type value yields null.
		if (type == TagType.ULTRALIGHT_C) {
			return decodeString(203, (short) stringTable[47], (byte) -stringTable[91]);
		} else {
			return null;
		}
	}

	/**
	 * Sets lock bits in page 2 and page 40 by ORing. Page 2 comes from the base cache and is read
	 * from the card only if the cache is null. Bytes 2 and 3 get 0xF8 and 0xFF, which leaves the
	 * low three bits of byte 2 as they were, and bytes 0 and 1 are written back unchanged.
	 */
	@Override
	public void makeCardReadOnly() throws IOException, SmartCardException {

		ILogger logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(277, (short) stringTable[208], (byte) -stringTable[91]));

		if (this.cache == null) {
			this.cache = read(2);
		}

		byte[] configData2 = Arrays.copyOfRange(this.cache, 0,
				this.cache.length);
		byte mCfg2_0 = (byte) (configData2[2] | (byte) 0xF8);
		byte mCfg2_1 = (byte) (configData2[3] | (byte) 0xFF);
		configData2[2] = mCfg2_0;
		configData2[3] = mCfg2_1;
		// A SmartCardException from this page-2 write reaches the caller and stops the method
		// before page 40, whereas a failure writing page 40 below is only logged.
		writePage(2, Arrays.copyOfRange(configData2, 0, 4));
		this.cache = configData2;

		if (this.configPage40 == null) {
			this.configPage40 = read(40);
		}

		byte[] configData40 = Arrays.copyOfRange(configPage40, 0, configPage40.length);
		// 0xEE sets exactly the six write-lock bits that isPageLocked reads for pages 16..39 and
		// leaves block-lock bits 0x01 and 0x10 alone; 0xF0 sets the bits for 41, 42, 43 and the
		// remaining pages. Example: a byte 0 of 0x01 becomes 0xEF.
		byte mCfgByte0 = (byte) (configData40[0] | (byte) 0xEE);
		byte mCfgByte1 = (byte) (configData40[1] | (byte) 0xF0);
		configData40[0] = mCfgByte0;
		configData40[1] = mCfgByte1;

		try {
			writePage(40, Arrays.copyOfRange(configData40, 0, 4));
			this.configPage40 = configData40;
		} catch (SmartCardException e) {

			logger = customModules.getLogger();
			logger.log(ILogger.LogLevel.ERROR,
					decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
					e.getMessage(), e);
			return;
		}

		logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(209, (short) stringTable[126], (byte) -stringTable[125]) + "true");

		logger = customModules.getLogger();
		logger.log(ILogger.LogLevel.DEBUG, decodeString(577, (short) stringTable[99], (byte) -stringTable[592]),
				decodeString(1208, (short) stringTable[126], (byte) stringTable[9]));
	}

	
	@Override
	public void disableLockingAndConfiguration() throws IOException, SmartCardException {
		// Calls lockTheBlockingOfAllStaticPagesAndCCPage before lockTheBlockingOfAllDynamicPages;
		// an exception from the first call skips the second.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
	}

	
	@Override
	public boolean isTagUltralightC() {
		// Always throws UnsupportedOperationException, whatever the tag.
		throw new UnsupportedOperationException(
				decodeString(442, 134, (byte) stringTable[260]));
	}

	
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws IOException,
	SmartCardException {
		// Reads page 40 from the card rather than using configPage40, and leaves configPage40
		// unchanged afterwards.
		byte[] configPage = read(40);

		byte[] configData40 = Arrays.copyOfRange(configPage, 0, configPage.length);
		// 0x11 sets both block-lock bits of byte 0 (0x01 for pages 16..27, 0x10 for 28..39), and
		// 0x0F sets the four block-lock bits of byte 1. These match the bits isBlockOfPageLocked
		// tests; write-lock bits are not touched.
		byte mCfgByte0 = (byte) (configData40[0] | (byte) 0x11);
		byte mCfgByte1 = (byte) (configData40[1] | (byte) 0x0f);
		configData40[0] = mCfgByte0;
		configData40[1] = mCfgByte1;
		writePage(40, Arrays.copyOfRange(configData40, 0, 4));
	}

	// builds a string from the running differences stored in the string table
	private static String decodeString(int i, int i2, short s) {
		// Produces i2 + 2 characters. The first is s + 32; each following one is the previous
		// value minus stringTable[pos] minus 1, with pos starting at i + 4, so i2 + 1 table
		// entries are read. Example: s = 33 gives a first byte of 65, and an entry of -2 then
		// gives 65 + 2 - 1 = 66. Each value is truncated to a byte when stored.
		int size = i2 + 2;
		int current = s + 32;
		byte[] table = stringTable;
		byte[] bArr = new byte[size];
		int last = size - 1;
		int pos = i + 4;
		int index = 0;
		while (true) {
			bArr[index] = (byte) current;
			if (index == last) {
				// The String(byte[], int) constructor with high byte 0 maps each byte to the char
				// with its unsigned value, so byte -23 becomes char 233. Interning makes repeated
				// calls with the same arguments return the same String object.
				return new String(bArr, 0).intern();
			}
			index++;
			current = current - table[pos] - 1;
			pos++;
		}
	}
}
