/*
 * Adds a second, counter-based secure-messaging mode on top of DESFireEV1, plus
 * secondary-application addressing and collection of transaction MAC input. authenticateEV2 sets
 * up the shared session state: transactionId, commandCounter, an encryption key in sessionKey, a
 * MAC key in macKeyAlt, and two IVs in macCommandOne/macCommandTwo. The overridden framing hooks
 * (exchangeFrames, encryptFrame, computeFrameMac, verifyFrameMac, padData, computeSessionMac) read
 * that state while authenticatedEV2 is true, and exchangeFrames advances the counter and rebuilds
 * both IVs after each exchange. When targetSecondaryApplication has set secondaryTarget and an
 * application is selected, file, key and command numbers get bit 7 set or toggled; successful file
 * and value operations then pass a padded record to TMIUtils.collectTMI. The expected order is
 * select an application, optionally target the secondary one, authenticate, then issue commands;
 * selecting again or calling resetAuthentication drops the session.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * MIFARE DESFire EV2 support on top of {@link DESFireEV1}: EV2 secure messaging,
 * key sets, secondary applications, delegated applications and the collection
 * of transaction MAC input.
 *
 * @see DESFireEV1
 * @see IDESFireEV2
 */
public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {
	public static final byte KSTHREE_APPLICATION_KEY_SETS_ENABLED = (byte) 0x01;
	public static final byte KSTHREE_APPLICATION_SPECIFIC_CAPABILITY_DATA_ENABLED = (byte) 0x04;
	public static final byte KSTHREE_APPLICATION_SPECIFIC_VCKEYS_ENABLED = (byte) 0x02;
	/**
	 * Equals the 0x10 bit that formatApplicationKeySettingTwo ORs in and that both
	 * createApplication overloads require in keySettings2; callers combine the flags above with
	 * OR, e.g. 0x01 | 0x04 gives 0x05.
	 */
	public static final byte KSTWO_KSTTHREE_PRESENCE = (byte) 0x10;
	/* Encoded data from which all string constants of this class are built. */
	private static final byte[] STRING_TABLE = new byte[3597];
	/**
	 * Not final: it is ORed into many decodeString offsets, e.g. stringSeed | 0xb60 gives 0xb67,
	 * so changing it moves every such offset.
	 */
	private static int stringSeed = 0x07;
	private byte[] cachedBuffer = null;
	/**
	 * 1 only after targetSecondaryApplication found a non-zero secondaryAppId; while 1 and
	 * selectedAppId is not 0, command codes and key numbers get bit 7 set and file numbers get it
	 * toggled. resetAuthentication puts it back to 0.
	 */
	private int secondaryTarget = 0;
	/**
	 * True only after authenticateEV2 completes with a key reference outside 1..4; it switches
	 * every overridden framing method to the counter-based path. It is cleared at the start of
	 * authenticateEV2, by both selectApplication overloads and by resetAuthentication.
	 */
	private boolean authenticatedEV2 = false;
	/**
	 * Four bytes taken from the card's decrypted answer to the first authentication; they go into
	 * every MAC input and into both IV seeds, so they must be set before any EV2 exchange.
	 */
	private byte[] transactionId = null;
	/**
	 * Reset to 0 by a first authentication and incremented after each completed exchange. It is
	 * written as two bytes in MAC inputs and IV seeds, so it only works in the range 0 to 0xFFFF.
	 */
	private int commandCounter = 0;
	/**
	 * Holds the long-term key during the handshake, then the MAC session key from the 5AA5 vector;
	 * computeCmacByMode uses it for every CMAC taken in an EV2 session.
	 */
	private byte[] macKeyAlt = null;
	/**
	 * IV seeds built from the A55A and 5AA5 vectors; computeSessionMac copies macCommandOne for
	 * updateIV 1 and macCommandTwo for any other value.
	 */
	private byte[] macCommandOne = null;
	private byte[] macCommandTwo = null;
	/**
	 * Set only by the two-argument selectApplication; targetSecondaryApplication treats a non-zero
	 * value as "a secondary application exists".
	 */
	private int secondaryAppId = 0;

	/**
	 * details is not used. DESFireFile.modules and TMIUtils.modules are static, so each new
	 * instance replaces the modules that all existing instances share.
	 */
	public DESFireEV2(CustomModules modules, ProtocolDetails details) {
		super(modules);
		DESFireFile.modules = modules;
		TMIUtils.modules = modules;
		desfireTagType = IDESFireConstants.Type.DESFIRE_EV2;
	}

	/**
	 * With a secondary application targeted, bit 7 is set before the base sends the code; the byte
	 * cast sign-extends, e.g. 0x6F becomes 0xEF and reaches the base as -17.
	 */
	@Override
	final void sendSecureCommand(int Command) throws DESFireException, IOException {
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			Command = (byte) (Command | 0x80);
		super.sendSecureCommand(Command);
	}

	@Override
	final void sendCommandCode(int Command) throws DESFireException, IOException {
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			Command = (byte) (Command | 0x80);
		super.sendCommandCode(Command);
	}

	/**
	 * At card level (selectedAppId 0), codes 0x01 to 0x04 make this method drop all session state
	 * after the base call returns, so later commands start unauthenticated and in the Native
	 * command set.
	 */
	@Override
	final void sendCommandAndReset(int cmd) throws DESFireException, IOException {
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			cmd = (byte) (cmd | 0x80);
		boolean needsAuthentication = false;
		if (selectedAppId == 0x00
				&& (cmd == 0x01 || cmd == 0x02 || cmd == 0x03 || cmd == 0x04))
			needsAuthentication = true;
		super.sendCommandAndReset(cmd);
		if (needsAuthentication)
			resetAuthentication();
	}

	/**
	 * Delegates to the three-argument base formatter and then ORs in 0x10 when ksThreePresent,
	 * e.g. a base result of 0x80 becomes 0x90.
	 */
	@Override
	public byte formatApplicationKeySettingTwo(byte firstValue, byte secondValue, boolean ksThreePresent,
			boolean baseFlag) {
		byte keySettings = super.formatApplicationKeySettingTwo(firstValue, secondValue, baseFlag);
		return ksThreePresent ? (byte) (keySettings | 0x10) : keySettings;
	}

	/**
	 * Performs the EV2 AES authentication. With {@code authVersion} false the
	 * first authentication (0x71) is run and a new transaction identifier and
	 * command counter are set up; otherwise the non-first authentication is run
	 * within the current EV2 session.
	 *
	 * @throws IOException              is thrown on communication errors.
	 * @throws GeneralSecurityException is thrown when the cryptographic operations fail.
	 * @throws SmartCardException       is thrown when the key is not AES128 or the card rejects the authentication.
	 */
	@Override
	public final void authenticateEV2(boolean authVersion, int authVersion1,
	                                  byte aesRndALength, int keyStoreReference, byte[] sessionKey,
	                                  byte keyNumberInCard, byte[] keyVersionInCard) throws IOException,
			GeneralSecurityException, SmartCardException {

		// A non-first authentication (authVersion true) continues an existing session, so it is
		// refused unless authenticatedEV2 is already set.
		if (authVersion && !authenticatedEV2) {
			throw new SmartCardException(
					decodeString((byte) STRING_TABLE[40], (byte) STRING_TABLE[2854], 1273), 2);
		}
		// The array named sessionKey is sent after the key number, prefixed by its length; null
		// becomes empty, so the length byte sent is 0.
		if (sessionKey == null)
			sessionKey = new byte[0];

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) -STRING_TABLE[2347], (byte) STRING_TABLE[820], 2928) + authVersion
						+ decodeString(94, (byte) STRING_TABLE[224], 2640) + authVersion1
						+ decodeString((byte) STRING_TABLE[1838], (byte) STRING_TABLE[224], 1705) + aesRndALength
						+ decodeString(90, (byte) STRING_TABLE[16], 555) + keyStoreReference
						+ decodeString(93, (byte) STRING_TABLE[263], (short) STRING_TABLE[897]) + (byte) sessionKey.length
						+ decodeString(92, (byte) stringSeed, 2337) + CustomModules.getUtility().byteToHexString(sessionKey)
						+ decodeString((byte) (STRING_TABLE[1838] + 1), (byte) STRING_TABLE[60], 2005) + keyNumberInCard
						+ decodeString(90, (byte) STRING_TABLE[67], 2123)
						+ CustomModules.getUtility().byteToHexString(keyVersionInCard)
						+ decodeString((byte) STRING_TABLE[1838], (byte) STRING_TABLE[23], 948) + "false");

		// Key references 1 to 4 still run the whole handshake, but the session is torn down at the
		// end instead of being kept.
		boolean authenticated1 = false;
		if (keyStoreReference == 1 || keyStoreReference == 2 || keyStoreReference == 3 || keyStoreReference == 4) {
			authenticated1 = true;
		}
		if (!authenticated1 && authVersion && !authenticatedEV2) {
			throw new DESFireException(
					decodeString((byte) STRING_TABLE[2], (byte) STRING_TABLE[21], 456), 2);
		}

		// The returned bytes are the long-term key for the handshake; they are copied into both
		// key slots below, and later replaced by the derived session keys.
		byte[] keyBuffer = deriveKeyMaterial(authVersion1, aesRndALength,
				keyNumberInCard, keyVersionInCard);

		// Only AES-128 keystore entries are accepted. This check and the exchanges up to the try
		// block run before the GeneralSecurityException wrapper, so their exceptions reach the
		// caller unwrapped.
		if (CustomModules.getKeyStore().getKeyEntry(authVersion1).getKeyType()
				!= IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128) {
			throw new DESFireException(
					decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[21], 1466), 2);
		}

		// Secondary application keys are addressed with bit 7 toggled
		if ((selectedAppId != 0x00) && (!authenticated1) && (secondaryTarget == 1))
			keyStoreReference = (byte) (keyStoreReference ^ 0x80);

		// Cleared before anything is sent, so that any failure below leaves the object
		// unauthenticated. It also keeps the EV2-specific paths of the overridden hooks from
		// running during the handshake.
		authenticatedEV2 = false;

		this.sessionKey = Arrays.copyOf(keyBuffer, keyBuffer.length);
		macKeyAlt = Arrays.copyOf(keyBuffer, keyBuffer.length);

		byte[] r;
		// First authentication: code 0x71, key number, length byte and capability bytes. ISO mode
		// wraps everything except the 0x71 byte and strips the two trailing status bytes; native
		// mode strips the leading status byte.
		if (!authVersion) {
			byte keyNo = (byte) keyStoreReference;
			byte[] cmd1 = CustomModules.getUtility().append((byte) 0x71,
					new byte[][] { { keyNo, (byte) sessionKey.length }, sessionKey });
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[422], (byte) STRING_TABLE[639], 656)
							+ CustomModules.getUtility().byteToHexString(cmd1));
			if (getCommandSet() == DESFireEV1.CommandSet.ISO) {
				r = modules.getTransceive().apduExchange(wrapApduPayload(
						CustomModules.getUtility().append(new byte[][] { { keyNo, (byte) sessionKey.length }, sessionKey })));
				checkResponse(r);
				r = Arrays.copyOfRange(r, 0, r.length - 2);
			} else {
				r = modules.getTransceive().apduExchange(cmd1);
				checkResponse(r);
				r = Arrays.copyOfRange(r, 1, r.length);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[0], (byte) STRING_TABLE[639], 234)
							+ CustomModules.getUtility().byteToHexString(r));
		} else {
			// Non-first authentication sends only code 0x77 and the key number; here the ISO
			// wrapper carries the 0x77 byte as part of its payload.
			byte keyNo = (byte) keyStoreReference;
			byte[] cmd1 = CustomModules.getUtility().append((byte) 0x77, new byte[] { keyNo });
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[588], (byte) STRING_TABLE[521], 3221)
							+ CustomModules.getUtility().byteToHexString(cmd1));
			if (getCommandSet() == DESFireEV1.CommandSet.ISO) {
				r = modules.getTransceive().apduExchange(wrapApduPayload(cmd1));
				checkResponse(r);
				r = Arrays.copyOfRange(r, 0, r.length - 2);
			} else {
				r = modules.getTransceive().apduExchange(cmd1);
				checkResponse(r);
				r = Arrays.copyOfRange(r, 1, r.length);
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[216], (byte) STRING_TABLE[521], (short) STRING_TABLE[2088])
							+ CustomModules.getUtility().byteToHexString(r));
		}

		// IV = 16 x 00
		iv = new byte[16];
		Arrays.fill(iv, (byte) 00);

		// RndA: 16 fresh bytes from fillRandom. They are rotated, compared with the card's answer,
		// and mixed into both session-key vectors.
		byte[] randomA = fillRandom(new byte[16]);
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) (stringSeed | 0x58), (byte) STRING_TABLE[237], (short) ((byte) STRING_TABLE[237] | 0x882))
						+ randomA.length + decodeString(97, (byte) STRING_TABLE[1400], 2764)
						+ CustomModules.getUtility().byteToHexString(randomA));

		// The base decryption (mode 2, zero IV) of the card's challenge gives RndB; the base
		// method is called directly so the EV2 IV override cannot affect it.
		byte[] randomB = super.computeSessionMac(r, 2);
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) (stringSeed | 0x58), (byte) STRING_TABLE[237], 1945) + randomB.length
						+ decodeString(97, (byte) STRING_TABLE[1400], 2764)
						+ CustomModules.getUtility().byteToHexString(randomB));
		// Rotating one byte left turns b0 b1 ... b15 into b1 ... b15 b0; the card has to apply the
		// same transform.
		byte[] randomBRotated = CustomModules.getUtility().rotateOneByteLeft(randomB);

		// The 32-byte RndA || RndB' is encrypted in mode 1 after the IV is zeroed again, because
		// the previous decryption may have changed iv.
		byte[] tempRndAandRndBdash = CustomModules.getUtility().concat(randomA, randomBRotated);
		Arrays.fill(iv, (byte) 00);
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString(90, (byte) STRING_TABLE[237], 2353) + tempRndAandRndBdash.length
						+ decodeString(97, (byte) STRING_TABLE[1400], 2764)
						+ CustomModules.getUtility().byteToHexString(tempRndAandRndBdash));
		byte[] encryptedRandoms = super.computeSessionMac(tempRndAandRndBdash, 1);
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[1400], (byte) STRING_TABLE[8], 1665) + encryptedRandoms.length
						+ decodeString(97, (byte) STRING_TABLE[1400], 2764)
						+ CustomModules.getUtility().byteToHexString(encryptedRandoms));

		try {
			byte[] cardResponse;
			// The Native command set sends the encrypted randoms after an 0xAF frame code; ISO
			// wraps them without it. Any other command set fails with code 3.
			switch (commandSet) {
				case Native: {
					modules.getLogger().log(ILogger.LogLevel.DEBUG,
							decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
							decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[820], 1917));
					byte[] resp = modules.getTransceive()
							.apduExchange(CustomModules.getUtility().append((byte) 0xAF, encryptedRandoms));
					checkResponse(resp);
					cardResponse = Arrays.copyOfRange(resp, 1, resp.length);
					break;
				}
				case ISO: {
					modules.getLogger().log(ILogger.LogLevel.DEBUG,
							decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
							decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[820], 1917));
					byte[] resp = modules.getTransceive()
							.apduExchange(wrapApduPayload(encryptedRandoms));
					// The ISO reply ends in two status bytes, so it is checked with
					// checkStatusBytes, while the native reply starts with a status byte checked
					// by checkResponse.
					checkStatusBytes(resp);
					cardResponse = Arrays.copyOfRange(resp, 0, resp.length - 2);
					break;
				}
				default:
					throw new DESFireException(
							decodeString((byte) -STRING_TABLE[1074], (byte) STRING_TABLE[820], 776), 3);
			}

			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) (stringSeed | 0x58), (byte) STRING_TABLE[237], 1960) + cardResponse.length
							+ decodeString(97, (byte) STRING_TABLE[1400], 2764)
							+ CustomModules.getUtility().byteToHexString(cardResponse));

			// decrypt the card response with IV = 0
			Arrays.fill(iv, (byte) 00);
			byte[] decryptedResponse = super.computeSessionMac(cardResponse, 2);
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString(90, (byte) stringSeed, 2910) + decryptedResponse.length
							+ decodeString(97, (byte) STRING_TABLE[1400], 2764)
							+ CustomModules.getUtility().byteToHexString(decryptedResponse));

			// The first authentication answer decrypts to TI(4) || RndA' from offset 4 to 19,
			// followed by further bytes; the non-first answer is RndA' alone.
			byte[] randomAdash;
			if (!authVersion)
				randomAdash = Arrays.copyOfRange(decryptedResponse, 4, 20);
			else
				randomAdash = decryptedResponse;

			byte[] randomARotated = CustomModules.getUtility().rotateOneByteLeft(randomA);

			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString(94, (byte) STRING_TABLE[237], (short) ((byte) STRING_TABLE[237] | 0xd2))
							+ CustomModules.getUtility().byteToHexString(randomARotated));
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString(94, (byte) STRING_TABLE[237], (short) ((byte) STRING_TABLE[237] | 0x82))
							+ CustomModules.getUtility().byteToHexString(randomAdash));

			// the card has to return RndA rotated left
			if (!Arrays.equals(randomARotated, randomAdash)) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) -STRING_TABLE[2095], (byte) STRING_TABLE[2854], 1525));
				resetAuthentication();
				throw new DESFireException(decodeString(58, (byte) STRING_TABLE[206], 1964), 1);
			}

			// Only a first authentication starts a new transaction: the TI from decrypted bytes 0
			// to 3 is stored and the counter restarts at 0. A non-first authentication keeps both.
			if (!authVersion) {
				transactionId = Arrays.copyOfRange(decryptedResponse, 0, 4);
				commandCounter = 0;
			}

			// generate session keys
			Arrays.fill(iv, (byte) 00);
			// 32-byte vector: A55A 0001 0080, RndA[0..1], RndA[2..7] XOR RndB[0..5], RndB[6..15],
			// RndA[8..15]; 6+2+6+10+8 bytes. The vector at 312 differs only in its 5AA5 prefix.
			byte[] k1 = CustomModules.getUtility().append(new byte[][] {
					{ (byte) 0xA5, (byte) 0x5A, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x80 },
					Arrays.copyOfRange(randomA, 0, 2),
					CustomModules.getUtility().xor(Arrays.copyOfRange(randomA, 2, 8), Arrays.copyOfRange(randomB, 0, 6)),
					Arrays.copyOfRange(randomB, 6, 16),
					Arrays.copyOfRange(randomA, 8, 16) });

			byte[] k2 = CustomModules.getUtility().append(new byte[][] {
					{ (byte) 0x5A, (byte) 0xA5, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x80 },
					Arrays.copyOfRange(randomA, 0, 2),
					CustomModules.getUtility().xor(Arrays.copyOfRange(randomA, 2, 8), Arrays.copyOfRange(randomB, 0, 6)),
					Arrays.copyOfRange(randomB, 6, 16),
					Arrays.copyOfRange(randomA, 8, 16) });

			Arrays.fill(iv, (byte) 00);
			// Both CMACs are keyed with the long-term key still held in this.sessionKey; assigning
			// encKey before the second CMAC would key the MAC session key with the new encryption
			// key.
			byte[] encKey = cmacEngine.getCMAC(this.sessionKey, k1);

			Arrays.fill(iv, (byte) 00);
			macKeyAlt = cmacEngine.getCMAC(this.sessionKey, k2);

			this.sessionKey = encKey;
			modules.getLogger().log(ILogger.LogLevel.ERROR,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[830], (byte) STRING_TABLE[2854], 2849));
			modules.getLogger().log(ILogger.LogLevel.ERROR,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[588], (byte) STRING_TABLE[2854], 3493));

			// the first authentication also sets up the IVs for the command counter
			if (!authVersion) {
				// IV seed: A55A || TI || counter (2 bytes) || eight zero bytes = 16 bytes,
				// encrypted under the new session key; the 5AA5 seed at 345 gives the second IV.
				byte[] G_macCommandByteBuffer1 = CustomModules.getUtility().append(new byte[][] {
						{ (byte) 0xA5, (byte) 0x5A }, transactionId, toLittleEndian(commandCounter, 2),
						{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });
				Arrays.fill(iv, (byte) 00);
				macCommandOne = encryptWithSessionKey(G_macCommandByteBuffer1);
				modules.getLogger().log(ILogger.LogLevel.ERROR,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) (STRING_TABLE[1838] + 1), (byte) STRING_TABLE[30], 901)
								+ CustomModules.getUtility().byteToHexString(macCommandOne));

				byte[] G_macCommandByteBuffer2 = CustomModules.getUtility().append(new byte[][] {
						{ (byte) 0x5A, (byte) 0xA5 }, transactionId, toLittleEndian(commandCounter, 2),
						{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });
				Arrays.fill(iv, (byte) 00);
				macCommandTwo = encryptWithSessionKey(G_macCommandByteBuffer2);
				modules.getLogger().log(ILogger.LogLevel.ERROR,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[1838], (byte) STRING_TABLE[206], 1949)
								+ CustomModules.getUtility().byteToHexString(macCommandTwo));
			}

			Arrays.fill(iv, (byte) 00);

			// References 1 to 4 end here: the handshake has been checked, but resetAuthentication
			// clears every session value, so authenticatedEV2 stays false and the license counter
			// is not touched.
			if (authenticated1) {
				resetAuthentication();
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[415], (byte) STRING_TABLE[820], (short) (stringSeed | 0x400)));
				return;
			}
			// authKeyNumber keeps the reference as it was sent, including any bit-7 toggle;
			// encryptCommandData compares key numbers against it.
			authenticatedEV2 = true;
			authKeyNumber = keyStoreReference;
			authType = DESFireEV1.AuthType.AES;
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[415], (byte) STRING_TABLE[820], (short) (stringSeed | 0x400)));
			// Reached once per kept EV2 session, after all state is in place.
			LicenseManager.incrementCounter();
		} catch (GeneralSecurityException e) {
			// Wraps only crypto failures from inside the try block; the card rejection thrown at
			// 295 passes through unchanged.
			throw new DESFireException(e,
					decodeString((byte) STRING_TABLE[119], (byte) STRING_TABLE[820], 220), 1);
		}
	}

	/* Whether the 4 bytes after the first length bytes are the CRC32 of those bytes and the status. */
	private static boolean crc32Follows(byte[] data, int length, byte status) {
		// Builds data[0..length) || status || data[length..length+4) and lets checkCRC32 test it;
		// e.g. with length 12 the CRC covers 12 data bytes plus the status byte.
		return CustomModules.getUtility().checkCRC32(CustomModules.getUtility().append(new byte[][] {
				Arrays.copyOfRange(data, 0, length), new byte[] { status }, Arrays.copyOfRange(data, length, length + 4) }));
	}

	/* Wraps a payload into an APDU with a 4 byte zero header, Lc and Le = 0. */
	private static byte[] wrapApduPayload(byte[] data) {
		// Four zero header bytes, then Lc = payload length truncated to a byte, the payload and Le
		// = 0x00; a 3-byte payload gives 00 00 00 00 03 p0 p1 p2 00.
		byte[] cmd = Arrays.copyOf(new byte[] {}, 4);
		cmd = CustomModules.getUtility().append(cmd, (byte) data.length);
		cmd = CustomModules.getUtility().append(new byte[][] { cmd, data });
		return CustomModules.getUtility().append(new byte[][] { cmd, { 0x00 } });
	}

	@Override
	public void format() throws IOException, DESFireException
	{
		// Card format code 0xFC; communicationTypeOf returns MACed for it during an EV2 session,
		// so the frame then carries a MAC.
		DESFireCommand cmd = new DESFireCommand((byte) 0xFC, communicationTypeOf((byte) 0xFC), getCommandSet());
		DESFireResponse response = new DESFireResponse(communicationTypeOf((byte) 0xFC), getCommandSet());

		exchangeFrames(cmd, response);
		response.transceive();

		// After a successful format the card level is selected, so selectedAppId is set back to 0.
		selectedAppId = 0;
		modules.getInternalLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[2896], (byte) STRING_TABLE[1004], 1099));
	}

	/**
	 * Builds a new Cipher on every call; the transformation and algorithm names come from
	 * decodeString, and the key is whatever sessionKey holds at that moment.
	 */
	private byte[] encryptWithSessionKey(byte[] b) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(decodeString((byte) STRING_TABLE[919], (byte) STRING_TABLE[3057], 885));
		cipher.init(
				Cipher.ENCRYPT_MODE,
				new SecretKeySpec(sessionKey, decodeString(97, (byte) STRING_TABLE[3057], 2344)));

		return cipher.doFinal(b);
	}

	/**
	 * This command is used to retrieve the version of a specific key.
	 *
	 * @param keyNumberInPicc number of the key whose version is retrieved.
	 * @return version information of key
	 * @throws IOException is thrown on communication errors.
	 * @throws DESFireException    is thrown when card returns an error while performing command
	 */
	@Override
	public final byte[] getKeyVersion(int keyNumberInPicc) throws IOException, DESFireException {
		// With a secondary application targeted, bit 7 of the key number is set before the base
		// query.
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			keyNumberInPicc = (byte) (keyNumberInPicc | 0x80);
		return super.getKeyVersion(keyNumberInPicc);
	}


	/**
	 * This command is used to retrieve the version of a specific KeySet.
	 *
	 * @param keysetNumber Key set whose version is retrieved.
	 * @param numberOfKeys       Number of keys in the key set.
	 * @param isVirtualCardKeySet       Flag to describe the key set type (not sent to the card).
	 * @return version information of keySet
	 * @throws IOException is thrown on communication errors.
	 * @throws DESFireException    is thrown when card returns an error while performing command
	 */
	@Override
	public byte[] getKeySetVersion(byte keysetNumber, byte numberOfKeys, boolean isVirtualCardKeySet) throws IOException, DESFireException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) -STRING_TABLE[1020], (byte) STRING_TABLE[41], (short) ((byte) STRING_TABLE[41] | 0xb2b))
						+ keysetNumber);

		// Inside an application the key set number must be 0 to 14; at card level any value is
		// passed on. The single | evaluates both comparisons.
		if ((selectedAppId != 0x00) && (keysetNumber < 0 | keysetNumber > 0x0E)) {
			throw new DESFireException(
					decodeString((byte) STRING_TABLE[10], (byte) STRING_TABLE[41], 2798), 2);
		}

		// Command 0x64 with key set number and key count, MACed both ways; during an EV2 session
		// verifyFrameMac strips the 8-byte MAC, so only the version bytes remain.
		DESFireCommand cmd = new DESFireCommand((byte) 0x64, new byte[] {keysetNumber , numberOfKeys }, DESFireEV1.CommunicationType.MACed, getCommandSet());
		DESFireResponse response = new DESFireResponse(DESFireEV1.CommunicationType.MACed, getCommandSet());

		exchangeFrames(cmd, response);
		response.transceive();

		byte[] keySetVersion = response.data;
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[2088], (byte) STRING_TABLE[41], (short) ((byte) STRING_TABLE[41] | 0x38d))
						+ CustomModules.getUtility().byteToHexString(keySetVersion));
		return keySetVersion;
	}

	/**
	 * Changes the settings of an existing file. Transaction MAC files are handled
	 * by the base class with their current communication type.
	 *
	 * @param fileId            parameter defines the file by File Identifier.
	 * @param communicationType parameter defines the security settings
	 * @throws IOException
	 * @throws DESFireException
	 */
	public final void changeFileSettings(int fileId,
			DESFireEV1.CommunicationType communicationType,
			int readAccessKey, int writeAccessKey, int readWriteAccessKey,
			int changeAccessKey, byte readAccessENCKeyNo, byte[] additionalSettings)
			throws IOException, DESFireException {

		// getFileSettings applies the secondary-application toggle to its own copy of the number;
		// the fileId sent below is the caller's value.
		DESFireFile.FileSettings settings = getFileSettings(fileId);
		if (settings == null) {
			throw new NullPointerException(decodeString((byte) STRING_TABLE[2854], (byte) STRING_TABLE[16],
					(short) ((byte) STRING_TABLE[16] | 0xca9)));
		}
		// Transaction MAC files go to the base method with their current communication type; the
		// requested communicationType and access keys are passed through.
		if (settings.fileType == DESFireFile.FileType.TransactionMac) {
			super.changeFileSettings(fileId, communicationType,
					readAccessKey, writeAccessKey, readWriteAccessKey,
					changeAccessKey, settings.communicationType);
		} else {
			// the new communication mode, access rights (as FileSettings.toByteArray writes them) and extras
			byte[] newSettings = CustomModules.getUtility().append(new byte[][] { { communicationType.value,
					(byte) ((readWriteAccessKey << 4) | (changeAccessKey & 0x0F)),
					(byte) ((readAccessKey << 4) | (writeAccessKey & 0x0F)) }, additionalSettings });
			// Files currently in plain mode receive the new settings in plain; all others get them
			// enciphered. The response is always read as plain.
			DESFireCommand cmd = null;
			if (settings.communicationType == DESFireEV1.CommunicationType.Plain) {
				cmd = new DESFireCommand(
						(byte) 0x5F,
						new byte[] { (byte) fileId },
						newSettings,
						DESFireEV1.CommunicationType.Plain,
						commandSet);

			} else {
				cmd = new DESFireCommand((byte) 0x5F,
						new byte[] { (byte) fileId },
						newSettings,
						DESFireEV1.CommunicationType.Enciphered, commandSet);
			}
			DESFireResponse response = new DESFireResponse(
					DESFireEV1.CommunicationType.Plain, commandSet);
			exchangeFrames(cmd, response);
			response.transceive();
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[167], (byte) STRING_TABLE[16], 2702));
		}
	}

	/**
	 * Marks the selected application as deselected.
	 */
	@Override
	public final void deSelectApp() {
		// -1 is not 0, so every selectedAppId != 0 check still treats an application as selected,
		// e.g. secondary-application bits are still applied.
		selectedAppId = -1;
	}

	/**
	 * Changes a key of the card.
	 *
	 * @throws IOException is thrown on communication errors.
	 * @throws GeneralSecurityException is thrown when security module is not able to do
	 *            encipherment of data
	 * @throws SmartCardException is thrown when card is not responding / in idle mode
	 */
	@Override
	public final void changeKey(int keyNumberInPicc, int keyVersionInPicc,
			byte cipher, int keyVersion, byte newKey, DESFireEV1.KeyType keySettings,
			byte authType, byte keyNo, byte[] OldKey) throws IOException,
			GeneralSecurityException, SmartCardException {
		// The base builder gets a leading 0 followed by the caller's arguments in order; the
		// object it returns performs the exchange through transceive.
		buildChangeKeyCommand(0, keyNumberInPicc, keyVersionInPicc, cipher, keyVersion, newKey, keySettings, authType, keyNo, OldKey).transceive();
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[2088], (byte) STRING_TABLE[16], 1250));
	}

	/**
	 * Without an EV2 session the base encoding is used. With one, the result is header ||
	 * ciphertext || 8-byte MAC, where the MAC covers 0xC4 || counter || TI || header ||
	 * ciphertext.
	 */
	@Override
	final byte[] encryptCommandData(byte Command, byte[] ApdulltHeader, byte[] data,
									byte keyNo, byte[] sessionKey, boolean isAppLvlKey)
			throws DESFireException {
		// originalData refers to the same array as data, so the in-place XOR below is also seen
		// through it.
		byte[] originalData = data;
		if (!authenticatedEV2) {
			return super.encryptCommandData(Command, ApdulltHeader, data,
					keyNo, sessionKey, isAppLvlKey);
		}
		byte[] finalResult;
		byte[] datBytes1;
		if (Command == authKeyNumber) {
			// key is the one the session was authenticated with: pad and encrypt
			datBytes1 = encryptPayload(padData(isAppLvlKey ? CustomModules.getUtility().append(data, keyNo) : originalData, 0));
			finalResult = CustomModules.getUtility().append(new byte[][] { { (byte) 0xC4 },
					CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId, ApdulltHeader, datBytes1 });
		} else {
			// other key: XOR with the given key, append CRC32, pad and encrypt
			int crcval = CustomModules.getUtility().crc32(data);
			if (sessionKey.length == 8) {
				for (int i = 0; i < data.length; i++)
					data[i] ^= sessionKey[i % 8];
			} else {
				for (int i = 0; i < data.length; i++)
					data[i] ^= sessionKey[i];
			}
			byte[] plainData = isAppLvlKey ? CustomModules.getUtility().append(data, keyNo) : originalData;
			// The CRC is appended low byte first, e.g. 0x11223344 becomes 44 33 22 11, then the
			// data is padded and encrypted.
			datBytes1 = encryptPayload(padData(CustomModules.getUtility().append(new byte[][] { plainData,
					{ (byte) crcval, (byte) (crcval >> 8), (byte) (crcval >> 16), (byte) (crcval >> 24) } }), 0));
			finalResult = CustomModules.getUtility().append(new byte[][] { { (byte) 0xC4 },
					CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId, ApdulltHeader, datBytes1 });
		}

		try {
			// computeTruncatedMac keeps 8 of the 16 CMAC bytes, so the returned frame ends in an
			// 8-byte MAC.
			finalResult = computeTruncatedMac(finalResult);
		} catch (GeneralSecurityException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)), e.getMessage(), e);
			throw new DESFireException(e.getMessage(), 1);
		}
		return CustomModules.getUtility().append(new byte[][] { ApdulltHeader,
				CustomModules.getUtility().concat(datBytes1, finalResult) });
	}

	/**
	 * Without an EV2 session this defers to the base. With one, it sends the chunks as a plain
	 * 0xC4 command and reads any further frames while response.complete is true.
	 */
	@Override
	final DESFireResponse transceiveChained(byte[] data)
			throws DESFireException, IOException {
		if (!authenticatedEV2) {
			return super.transceiveChained(data);
		}

		DESFireCommand cmd = new DESFireCommand((byte) 0xC4, data, DESFireEV1.CommunicationType.Plain, getCommandSet());
		DESFireResponse response = new DESFireResponse(DESFireEV1.CommunicationType.Plain, getCommandSet());

		while (cmd.pending) {
			response.addFrame(modules.getTransceive().apduExchange(cmd.nextChunk()));
		}

		while (response.complete) {
			response.addFrame(modules.getTransceive().apduExchange(response.nextFrameRequest()));
		}

		response.transceive();

		// The counter moves and both IVs are rebuilt only when the card returned data; an empty
		// reply leaves the counter where it was.
		if (authenticatedEV2 && response.data != null) {

			commandCounter++;

			// Counter written low byte first, e.g. 258 gives 02 01, matching the IV seed layout
			// used during authentication.
			byte[] counterBytes = new byte[2];
			for (int i = 0; i < 2; i++)
				counterBytes[i] = (byte) (commandCounter >> (i << 3));
			byte[] macCommandByteBuffer = CustomModules.getUtility().append(new byte[][] {
					{ (byte) 0xA5, (byte) 0x5A }, transactionId, counterBytes,
					{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });

			Arrays.fill(iv, (byte) 00);

			try {
				// The base method is called directly so that the zeroed iv is used; the override
				// would first load the previous IV.
				macCommandOne = super.computeSessionMac(macCommandByteBuffer, 1);
			}
			catch(GeneralSecurityException gse) {
				throw new DESFireException(gse.getMessage(), 1);
			}

			counterBytes = new byte[2];
			for (int i = 0; i < 2; i++)
				counterBytes[i] = (byte) (commandCounter >> (i << 3));
			macCommandByteBuffer = CustomModules.getUtility().append(new byte[][] {
					{ (byte) 0x5A, (byte) 0xA5 }, transactionId, counterBytes,
					{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });

			Arrays.fill(iv, (byte) 00);

			try {
				macCommandTwo = super.computeSessionMac(macCommandByteBuffer, 1);
			}
			catch(GeneralSecurityException gse) {
				throw new DESFireException(gse.getMessage(), 1);
			}
		}
		return response;
	}

	/**
	 * Changes a key of the card using the EV2 key change. Changing key number 0
	 * is rejected.
	 *
	 * @throws IOException is thrown on communication errors.
	 * @throws DESFireException    is thrown when card returns an error while performing command
	 * @throws SmartCardException
	 * @throws GeneralSecurityException
	 */
	@Override
	public final void ev2ChangeKey(int keyNoToChange, int keyVersionInPicc,
			int newCipher, byte newAuthType, int newkeyVersion, byte newKeyNo,
			DESFireEV1.KeyType newkeyType, int authNumber, byte[] newkey, boolean isFirstEVKey) throws IOException,
			GeneralSecurityException, SmartCardException
	{
		// With a secondary application targeted, bit 7 is set on keyVersionInPicc (not on
		// keyNoToChange) before the base builder is called.
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			keyVersionInPicc = (byte) (keyVersionInPicc | 0x80);

		// Key number 0 is never changed through this path; the call fails before anything is sent.
		if (keyNoToChange == 00) {
			throw new DESFireException(
					decodeString((byte) STRING_TABLE[415], (byte) STRING_TABLE[3057], 1220), 2);
		}

		super.buildChangeKeyCommand(keyNoToChange, keyVersionInPicc,
				newCipher, newAuthType, newkeyVersion, newKeyNo, newkeyType, (byte) 0x00,
				(byte) authNumber, newkey).transceive();

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[830], (byte) STRING_TABLE[8], 317));
	}

	@Override
	public final void initializeKeySet(
			byte keySetNumber, DESFireEV1.KeyType newKeySetType) throws DESFireException, IOException
	{
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			keySetNumber = (byte) (keySetNumber | 0x80);
		byte[] newKeySet = new byte[2];
		newKeySet[0] = (byte) (keySetNumber);

		// Maps the key type value to the byte the card expects: 0x80 gives 2, 0x00 gives 0, 0x40
		// gives 1. Any other value leaves the byte at its default of 0.
		switch (newKeySetType.value)
		{
			case (byte)0x80: newKeySet[1] = (byte)0x02;
				break;
			case 0x00: newKeySet[1] = (byte)0x00;
				break;
			case 0x40: newKeySet[1] = (byte)0x01;
				break;
			default:
				break;
		}

		// Command 0x56 has no header bytes; key set number and type are its MACed data, and
		// finishExchange completes the response.
		DESFireCommand cmd = new DESFireCommand((byte) 0x56, null, newKeySet, DESFireEV1.CommunicationType.MACed, commandSet);
		DESFireResponse response = new DESFireResponse(DESFireEV1.CommunicationType.MACed, commandSet);

		exchangeFrames(cmd, response);
		finishExchange(response);

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[806], (byte) STRING_TABLE[60], 3089));
	}

	/**
	 * Same framing as initializeKeySet, but with command 0x57 and the data key set number ||
	 * number of keys.
	 */
	@Override
	public final void finalizeKeySet(
			byte keySetNumber, byte numberOfKeys) throws DESFireException, IOException
	{
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			keySetNumber = (byte) (keySetNumber | 0x80);

		byte[] FinalizeKeyParams = new byte[2];
		FinalizeKeyParams[0] = (byte) (keySetNumber);
		FinalizeKeyParams[1] = (byte) (numberOfKeys);

		DESFireCommand cmd = new DESFireCommand((byte) 0x57, null,
				FinalizeKeyParams, DESFireEV1.CommunicationType.MACed, commandSet);

		DESFireResponse response = new DESFireResponse(
				DESFireEV1.CommunicationType.MACed, commandSet);
		exchangeFrames(cmd, response);
		finishExchange(response);

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[1518], (byte) STRING_TABLE[1004], (short) (stringSeed | 0xaa8)));
	}

	/**
	 * Command 0x55 with the key set number as its only MACed data byte; the secondary bit is
	 * applied first as in the other key-set calls.
	 */
	@Override
	public final void rollKeySet(byte keySetNumber) throws DESFireException, IOException
	{
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			keySetNumber = (byte) (keySetNumber | 0x80);

		byte[] Key = {keySetNumber};

		DESFireCommand cmd = new DESFireCommand((byte) 0x55, null,
				Key, DESFireEV1.CommunicationType.MACed, commandSet);

		DESFireResponse response = new DESFireResponse(
				DESFireEV1.CommunicationType.MACed, commandSet);
		exchangeFrames(cmd, response);
		finishExchange(response);

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[304], (byte) STRING_TABLE[237], (short) ((byte) STRING_TABLE[237] | 0xa50)));
	}

	@Override
	public final void createApplication(int appId, byte keySettings1,
										byte keySettings2, byte keySetsCount, byte keySetType, byte keyVersion, byte isoDFId) throws IOException, DESFireException
	{
		// Only the upper bound is checked; a negative appId passes and its low three bytes are
		// sent.
		if (appId > 0xffffff)
			throw new DESFireException(decodeString((byte) STRING_TABLE[10], (byte) STRING_TABLE[16],
					(short) (stringSeed | 0x580)), 2);
		// Despite its name, keySetType is the value checked against 2..14; keySetsCount is sent
		// unchecked.
		if ((keySetType < 2) | (keySetType > 0x0E))
		{
			throw new DESFireException(decodeString((byte) STRING_TABLE[10], (byte) STRING_TABLE[16],
					(short) ((byte) STRING_TABLE[16] | 0x143)), 2);
		}

		// The key-set bytes are only appended when the 0x10 bit of keySettings2 is set, so a call
		// without that bit is refused.
		if((keySettings2 & 0x10) == 0x00) {
				throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[16], 2064), 2);
		}

		// Fixed trailer: 0x01, key set count, key set type, key version, ISO DF id.
		byte keySettingsBuffer[] = new byte[] { (byte) 0x01, keySetsCount,
				keySetType, keyVersion, isoDFId };

		// Application id written low byte first, e.g. 0x123456 becomes 56 34 12.
		byte appIdBA[] = new byte[3];
		for (int i = 0; i < appIdBA.length; i++)
			appIdBA[i] = (byte) (appId >> (i << 3));

		createApplicationInternal(appIdBA, keySettings1, keySettings2, keySettingsBuffer);
	}

	@Override
	public final void createApplication(byte[] appId, byte keySettings1, byte keySettings2, byte cipher, byte keySetsCount, byte keySetType, byte coreKeyVersion, byte[] isoFileID, String appName) throws IOException, DESFireException

	{
		// Same checks as the int overload, but the id must already be three bytes; here the key
		// set count must lie in 0..14.
		if (appId == null)
			throw new NullPointerException(decodeString((byte) STRING_TABLE[383], (byte) STRING_TABLE[16], 2766));
		if (appId.length != 3)
			throw new DESFireException(decodeString((byte) STRING_TABLE[69], (byte) STRING_TABLE[16], 3354), 2);
		if ((keySetsCount < 0) | (keySetsCount > 0x0E) )
			throw new DESFireException(decodeString((byte) STRING_TABLE[21], (byte) STRING_TABLE[16],
					(short) ((byte) STRING_TABLE[16] | 0x3ab)), 2);

		if((keySettings2 & 0x10) == 0x00) {
				throw new DESFireException(decodeString((byte) STRING_TABLE[206], (byte) STRING_TABLE[16], 2275), 2);
		}

		// Trailer: cipher, count, type, core key version, then the 2-byte ISO file id and the 1 to
		// 16 character name, each only when given.
		byte key_setting_buffer[] = new byte[] { cipher, keySetsCount, keySetType, coreKeyVersion };

		if (isoFileID != null) {
			if (isoFileID.length != 2) {
				throw new DESFireException(decodeString((byte) -STRING_TABLE[2879], (byte) STRING_TABLE[16],
						(short) ((byte) STRING_TABLE[16] | 0x9e2)), 2);
			}
			key_setting_buffer = CustomModules.getUtility().append(new byte[][] { key_setting_buffer, isoFileID });
		}

		if ( appName != null) {
			if ((appName.length() <= 0) | ( appName.length() > 16 ))
				throw new DESFireException(decodeString((byte) STRING_TABLE[318], (byte) STRING_TABLE[16],
						(short) ((byte) STRING_TABLE[16] | 0xd2a)), 2);
			key_setting_buffer = CustomModules.getUtility().append(new byte[][] { key_setting_buffer, CustomModules.getUtility().stringToBytes(appName)});
		}

		createApplicationInternal(appId, keySettings1, keySettings2,key_setting_buffer);
	}


	@Override
	public final void createDAMApplication(byte[] appIdBA, byte componentID, byte frameFormat,
			DESFireEV1.KeyType damSignKeyType, byte[] damSignKeyNoAndVersion, byte damMACKeysCount, byte[] indicesOfMACKeys, byte[] isoFileID,
			String appName, byte[] encryptedDAMKey, byte[] signature)
			throws IOException, DESFireException, GeneralSecurityException {
		if (encryptedDAMKey == null)
			throw new NullPointerException(decodeString((byte) STRING_TABLE[69], (byte) STRING_TABLE[16], 3457));
		if (signature == null)
			throw new NullPointerException(decodeString((byte) STRING_TABLE[69], (byte) STRING_TABLE[16], 179));

		if (appIdBA == null)
			throw new NullPointerException(decodeString((byte) -STRING_TABLE[1020], (byte) STRING_TABLE[16],
					(short) ((byte) STRING_TABLE[16] | 0x6c3)));
		if (appIdBA.length != 3)
			throw new DESFireException(decodeString(60, (byte) STRING_TABLE[16], 140), 2);

		// At least two bytes are needed for the MAC key indices and for the signing key number and
		// version; longer arrays are sent whole.
		if ((indicesOfMACKeys == null) || (indicesOfMACKeys.length < 2)) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[98], (byte) STRING_TABLE[16], 3310), 2);
		}
		if ((damSignKeyNoAndVersion == null) || (damSignKeyNoAndVersion.length < 2)) {
			throw new DESFireException(decodeString((byte) STRING_TABLE[580], (byte) STRING_TABLE[16],
					(short) ((byte) STRING_TABLE[16] | 0x642)), 2);
		}

		// The second settings byte combines the frame format and the signing key type value; 0x20
		// is added below when an ISO id and name follow.
		byte keySettings2 = (byte) (frameFormat | damSignKeyType.value);
		byte[] keySettingBuffer = null;

		if (isoFileID != null) {
			if (isoFileID.length != 2) {
				throw new DESFireException(decodeString((byte) -STRING_TABLE[962], (byte) STRING_TABLE[16],
						(short) ((byte) STRING_TABLE[16] | 0x603)), 2);
			}
			if (appName == null) {
				throw new DESFireException(decodeString((byte) STRING_TABLE[40], (byte) STRING_TABLE[16], 708), 2);
			}
			if ((appName.length() <= 0) | (appName.length() > 16)) {
				throw new DESFireException(decodeString((byte) -STRING_TABLE[1074], (byte) STRING_TABLE[16], 2465), 2);
			}
			// An ISO file id requires a name of 1 to 16 characters; the buffer is the id followed
			// by the name bytes.
			keySettingBuffer = CustomModules.getUtility().append(new byte[][] { null, isoFileID });
			keySettingBuffer = CustomModules.getUtility().append(new byte[][] { keySettingBuffer, CustomModules.getUtility().stringToBytes(appName) });
			keySettings2 |= 0x20;
		}

		// Passes 0x00 as the extra settings byte; createDamApplicationRawNew only sends it when
		// keySettings2 has bit 0x10 set.
		createDamApplicationRawNew(appIdBA, damSignKeyNoAndVersion, damMACKeysCount, indicesOfMACKeys, componentID, keySettings2, (byte) 0x00, keySettingBuffer,
				encryptedDAMKey, signature);
	}

	/**
	 * Transaction MAC file settings are sent in plain with command 0xCE; all other files use the
	 * base encoding.
	 */
	@Override
	final void applyFileSettings(byte[] fileIdInBytes, DESFireFile.FileSettings settings)
			throws IOException, DESFireException {

		if (settings.fileType == DESFireFile.FileType.TransactionMac) {

			        byte[] settingsInBytes = Arrays.copyOf(fileIdInBytes, fileIdInBytes.length);

			        // The cast needs settings to be an Ev2TransactionMacFileSettings; any other
			        // TransactionMac settings object would throw ClassCastException.
			        settingsInBytes = CustomModules.getUtility().append(new byte[][]{settingsInBytes, DESFireFile.Ev2TransactionMacFileSettings.toByteArray((DESFireFile.Ev2TransactionMacFileSettings) settings)});

					DESFireCommand cmd = new DESFireCommand(
							(byte) 0xCE,
							settingsInBytes, DESFireEV1.CommunicationType.Plain,
							commandSet);

					DESFireResponse response = new DESFireResponse(
							DESFireEV1.CommunicationType.Plain, commandSet);
					exchangeFrames(cmd, response);
					response.transceive();
		} else {
			super.applyFileSettings(fileIdInBytes, settings);
		}

	}

	/**
	 * Creates a file in the selected application.
	 *
	 * @throws IOException
	 * @throws DESFireException is thrown when no application is selected
	 */
	@Override
	public final void createFile(
			int fileNumber, DESFireFile.FileSettings new_fileSettings) throws IOException, DESFireException
	{
		// selectedAppId 0 means card level, which holds no files; the -1 from deSelectApp passes
		// this check.
		if (selectedAppId == 0)
			throw new DESFireException(decodeString((byte) STRING_TABLE[498], (byte) STRING_TABLE[41],
					(short) ((byte) STRING_TABLE[41] | 0x486)), 2);
		// The toggle needs only secondaryTarget, because the check above has already ruled out
		// card level; e.g. 0x05 becomes 0x85.
		if (secondaryTarget == 1)
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.createFile(fileNumber, new_fileSettings );
	}

	/**
	 * Creates a file in the selected application.
	 *
	 * @throws IOException
	 * @throws DESFireException is thrown when no application is selected
	 */
	@Override
	public final void createFile(
			int fileNumber, byte[] value, DESFireFile.FileSettings new_fileSettings) throws IOException,
			DESFireException {

		if (selectedAppId == 0)
			throw new DESFireException(decodeString((byte) STRING_TABLE[498], (byte) STRING_TABLE[41],
					(short) ((byte) STRING_TABLE[41] | 0x486)), 2);

		if (secondaryTarget == 1)
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.createFile(fileNumber, value, new_fileSettings);
	}

	@Override
	final DESFireEV1.CommunicationType communicationTypeOf(byte commandCode) {
		// During an EV2 session, codes C0, C1, DA, DF, F5, FC, 6A, CB, CC and CD are forced to
		// MACed; every other code, and every code outside a session, uses the base mapping.
		if (authenticatedEV2) {
			if (commandCode == (byte) 0xC0 || commandCode == (byte) 0xC1 || commandCode == (byte) 0xDA
					|| commandCode == (byte) 0xDF || commandCode == (byte) 0xF5 || commandCode == (byte) 0xFC
					|| commandCode == 0x6A) {
				return DESFireEV1.CommunicationType.MACed;
			}
			switch(commandCode)
			{
				case (byte) 0xCB:
				case (byte) 0xCC:
				case (byte) 0xCD:
					return DESFireEV1.CommunicationType.MACed;
				default:
					break;
			}
		}
		return super.communicationTypeOf(commandCode);
	}

	/**
	 * This command is used to get the information of a file
	 *
	 * @param fileNumber     parameter defines the file by File Identifier.
	 * @return file settings of the this file
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final DESFireFile.FileSettings getFileSettings(int fileNumber)
			throws IOException, DESFireException {
		// Needs an application; the file number gets bit 7 toggled when a secondary application is
		// targeted.
		if (selectedAppId == 0) {
			throw new DESFireException(decodeString((byte) STRING_TABLE[498], (byte) STRING_TABLE[41],
					(short) ((byte) STRING_TABLE[41] | 0x486)), 2);
		}
		if (secondaryTarget == 1)
			fileNumber = (byte) (fileNumber ^ 0x80);

		DESFireCommand cmd = new DESFireCommand(
				(byte) 0xF5,
				new byte[] { (byte) fileNumber },
				communicationTypeOf((byte) 0xF5),
				commandSet);

		DESFireResponse response = new DESFireResponse(
				communicationTypeOf((byte) 0xF5), commandSet);
		exchangeFrames(cmd, response);
		// Response layout: byte 0 file type, byte 1 communication mode with bit 7 meaning extra
		// access rights follow, byte 2 RW<<4 | Change, byte 3 R<<4 | W.
		byte[] finalData = response.data;
		response.transceive();
		DESFireFile.FileSettings settings = null;
		switch (DESFireFile.FileType.get(finalData[0])) {
			case DataStandard: {

				// The nibble order passed is R, W, RW, Change, e.g. byte 3 = 0x23 gives R 2, W 3;
				// the file size is taken from bytes 4 to 6.
				if (((byte) (finalData[1] & 0x80)) != (byte) 0x80) {
					settings = new DESFireFile.StdDataFileSettings(
							DESFireEV1.CommunicationType.fromByte(finalData[1]),
							((finalData[3] >> 4) & 0x0F), finalData[3] & 0x0F,
							((finalData[2] >> 4) & 0x0F), finalData[2] & 0x0F,
							bytesToInt(Arrays.copyOfRange(finalData, 4, 7)));
				} else {
					// With bit 7 set, byte 7 holds n and the next 2n bytes are the extra access
					// rights, e.g. n = 2 copies bytes 8 to 11.
					settings = new DESFireFile.StdDataFileSettings(
							DESFireEV1.CommunicationType.fromByte(finalData[1]),
							((finalData[3] >> 4) & 0x0F), finalData[3] & 0x0F,
							((finalData[2] >> 4) & 0x0F), finalData[2] & 0x0F,
							bytesToInt(Arrays.copyOfRange(finalData, 4, 7)),
                            finalData[7],
                            Arrays.copyOfRange(finalData, 8, (int) ((finalData[7] * 2) + 8)));
				}
				break;
			}
			case DataBackup: {
				if (((byte) (finalData[1] & 0x80)) != (byte) 0x80) {
					settings = new DESFireFile.BackupDataFileSettings(
							DESFireEV1.CommunicationType.fromByte(finalData[1]),
							(finalData[3] >> 4) & 0x0F, finalData[3] & 0x0F,
							(finalData[2] >> 4) & 0x0F, finalData[2] & 0x0F,
							bytesToInt(Arrays.copyOfRange(finalData, 4, 7)));
				} else {
					settings = new DESFireFile.BackupDataFileSettings(
							DESFireEV1.CommunicationType.fromByte(finalData[1]),
							(finalData[3] >> 4) & 0x0F, finalData[3] & 0x0F,
							(finalData[2] >> 4) & 0x0F, finalData[2] & 0x0F,
							bytesToInt(Arrays.copyOfRange(finalData, 4, 7)),
							finalData[7],
							Arrays.copyOfRange(finalData, 8, (int) ((finalData[7] * 2) + 8)));
				}
				break;
			}
			case Value: {
				if (((byte) (finalData[1] & 0x80)) != (byte) 0x80) {
					// Value files: lower limit 4..7, upper limit 8..11, limited-credit value
					// 12..15, and byte 16 equal to 1 enables limited credit; any extra rights
					// follow from byte 17.
					settings = new DESFireFile.ValueFileSettings(
							DESFireEV1.CommunicationType.fromByte(finalData[1]),
							(finalData[3] >> 4) & 0x0F, finalData[3] & 0x0F,
							(finalData[2] >> 4) & 0x0F, finalData[2] & 0x0F,
							bytesToInt(Arrays.copyOfRange(finalData, 4, 8)),
							bytesToInt(Arrays.copyOfRange(finalData, 8, 12)),
							bytesToInt(Arrays.copyOfRange(finalData, 12, 16)),
							((finalData[16] == 0x01) ? true : false));
				} else {
					settings = new DESFireFile.ValueFileSettings(
							DESFireEV1.CommunicationType.fromByte(finalData[1]),
							(finalData[3] >> 4) & 0x0F, finalData[3] & 0x0F,
							(finalData[2] >> 4) & 0x0F, finalData[2] & 0x0F,
							bytesToInt(Arrays.copyOfRange(finalData, 4, 8)),
							bytesToInt(Arrays.copyOfRange(finalData, 8, 12)),
							bytesToInt(Arrays.copyOfRange(finalData, 12, 16)),
							((finalData[16] == 0x01) ? true : false),
							finalData[17],
							Arrays.copyOfRange(finalData, 18, (int) ((finalData[17] * 2) + 18)));
				}
				break;
			}
			case RecordCyclic: {
				if (((byte) (finalData[1] & 0x80)) != (byte) 0x80) {
					// Record files: record size 4..6, maximum records 7..9, current records
					// 10..12; any extra rights count sits at byte 13 and the list starts at byte
					// 14.
					settings = new DESFireFile.CyclicRecordFileSettings(DESFireEV1.CommunicationType
							.fromByte(finalData[1]), (finalData[3] >> 4) & 0x0F,
							finalData[3] & 0x0F, (finalData[2] >> 4) & 0x0F,
							finalData[2] & 0x0F, bytesToInt(Arrays.copyOfRange(
									finalData, 4, 7)), bytesToInt(Arrays
									.copyOfRange(finalData, 7, 10)), bytesToInt(Arrays
									.copyOfRange(finalData, 10, 13)));
				} else {
					settings = new DESFireFile.CyclicRecordFileSettings(DESFireEV1.CommunicationType
							.fromByte(finalData[1]), (finalData[3] >> 4) & 0x0F,
							finalData[3] & 0x0F, (finalData[2] >> 4) & 0x0F,
							finalData[2] & 0x0F, bytesToInt(Arrays.copyOfRange(
									finalData, 4, 7)), bytesToInt(Arrays
									.copyOfRange(finalData, 7, 10)),
									bytesToInt(Arrays.copyOfRange(finalData, 10, 13)),
									finalData[13],
                            Arrays.copyOfRange(finalData, 14, (int) ((finalData[13] * 2) + 14)));
				}
				break;
			}
			case RecordLinear: {
				if (((byte) (finalData[1] & 0x80)) != (byte) 0x80) {
					settings = new DESFireFile.LinearRecordFileSettings(DESFireEV1.CommunicationType
							.fromByte(finalData[1]), (finalData[3] >> 4) & 0x0F,
							finalData[3] & 0x0F, (finalData[2] >> 4) & 0x0F,
							finalData[2] & 0x0F, bytesToInt(Arrays.copyOfRange(
                            finalData, 4, 7)), bytesToInt(Arrays
                            .copyOfRange(finalData, 7, 10)), bytesToInt(Arrays
                            .copyOfRange(finalData, 10, 13)));

				} else {
					settings = new DESFireFile.LinearRecordFileSettings(DESFireEV1.CommunicationType
							.fromByte(finalData[1]), (finalData[3] >> 4) & 0x0F,
							finalData[3] & 0x0F, (finalData[2] >> 4) & 0x0F,
							finalData[2] & 0x0F, bytesToInt(Arrays.copyOfRange(
							finalData, 4, 7)), bytesToInt(Arrays
							.copyOfRange(finalData, 7, 10)), bytesToInt(Arrays
							.copyOfRange(finalData, 10, 13)),
                            finalData[13],
                            Arrays.copyOfRange(finalData, 14, (int) ((finalData[13] * 2) + 14)));
				}
				break;
			}
			// Types with no case here, such as transaction MAC files, fail with code 3.
			default:
				throw new DESFireException(decodeString((byte) STRING_TABLE[124], (byte) STRING_TABLE[41],
						(short) (stringSeed | 0x740)), 3);
		}

		return settings;
	}

	/**
	 * This command is used to get the details of the delegated DAM information.
	 *
	 * @param appID     delegated application slot number.
	 * @return delegated information of the slot
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final DelegatedInfo getDelegatedInfo(short appID)
			throws DESFireException, IOException
	{
		DESFireCommand cmd = null;
		DESFireResponse response = null;
		byte Command = (byte) 0x69;

		// Native authentication sends the slot number as data with a null header; an EV2 session
		// sends it MACed as the header. Any other state sends it plain.
		if (authType == DESFireEV1.AuthType.Native)
		{
			cmd = new DESFireCommand(Command, (byte[]) null, toLittleEndian(appID, 2), DESFireEV1.CommunicationType.Plain, commandSet);
			response = new DESFireResponse(DESFireEV1.CommunicationType.Plain, commandSet);
		}
		else if (authenticatedEV2)
		{
			cmd = new DESFireCommand(Command, toLittleEndian(appID, 2), DESFireEV1.CommunicationType.MACed, commandSet);
			response = new DESFireResponse(DESFireEV1.CommunicationType.MACed, commandSet);
		}
		else
		{
			cmd = new DESFireCommand(Command, toLittleEndian(appID, 2), DESFireEV1.CommunicationType.Plain, commandSet);
			response = new DESFireResponse(DESFireEV1.CommunicationType.Plain, commandSet);
		}

		exchangeFrames(cmd, response);

		finishExchange(response);
		byte[] data = response.data;
		// Reply layout: byte 0 slot version, bytes 1-2 quota limit, 3-4 free blocks, 5-7
		// application id, each converted by bytesToInt.
		DelegatedInfo result = new DelegatedInfo(data[0], (short)
				bytesToInt(new byte[] {data[1], data[2]}), (short)
				bytesToInt(new byte[] {data[3], data[4]}), bytesToInt(new byte[] {data[5], data[6], data[7]}));

		return result;
	}

	/**
	 * This command receives the AppIdenifier as input parameter and selects an application for
	 * further operation.
	 *
	 * @param AppId    is used as access helper to administrate the individual application.
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public void selectApplication(final int AppId) throws IOException,
			DESFireException {
		// Selecting drops any EV2 session before the base selection, so the old counter and keys
		// are no longer used for framing.
		authenticatedEV2 = false;
		super.selectApplication(AppId);
	}

	/**
	 * Selects a primary and a secondary application.
	 *
	 * @param AppId    identifier of the primary application.
	 * @param secondApplicationID identifier of the secondary application.
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final void selectApplication(final int AppId, final int secondApplicationID) throws IOException, DESFireException {
		// Both ids must fit in three bytes; the single | evaluates both tests.
		if ((AppId > 0xffffff) | (secondApplicationID > 0xffffff))
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[299],
					(short) ((byte) STRING_TABLE[299] | 0x539)), 2);
		// Command 0x5A: the primary id is the header and the secondary id the data, three bytes
		// each.
		DESFireCommand cmd = new DESFireCommand((byte) 0x5A, toLittleEndian(AppId, 3), toLittleEndian(secondApplicationID, 3), DESFireEV1.CommunicationType.Plain, commandSet);
		DESFireResponse response = new DESFireResponse(DESFireEV1.CommunicationType.Plain, commandSet);

		exchangeFrames(cmd, response);
		// Only the status bytes from exchangeFrames are checked; response.transceive is not called
		// here.
		byte[] respSW = { response.sw1, response.sw2 };

		checkStatusBytes(respSW);
		// secondaryTarget is not changed by selection; targetSecondaryApplication must be called
		// to address the secondary application.
		selectedAppId = AppId;
		secondaryAppId = secondApplicationID;
		authenticatedEV2 = false;
		plainSecured = false;

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[167], (byte) STRING_TABLE[299], (short) STRING_TABLE[7]));

	}

	/**
	 * Sets secondaryTarget when a secondary id was selected and clears it otherwise, returning
	 * which case applied.
	 */
	@Override
	public final boolean targetSecondaryApplication() {
		if(secondaryAppId != 0) {
			secondaryTarget = 1;
			return true;
		}

		secondaryTarget = 0;
		return false;
	}

	/**
	 * First frame: code 0xC9 with appId || signing key number and version || MAC key count ||
	 * indices || componentID, keySettings2 [, extra byte when bit 0x10 is set] [|| key-setting
	 * buffer]. Second frame: 0xAF with key || signature || MAC.
	 */
	public final void createDamApplicationRawNew(byte[] appId,
			byte[] damSignKeyNoAndVersion,
			byte damMACKeysCount,
			byte[] indicesOfMACKeys,
			byte componentID,
			byte keySettings2,
			byte key_setting_buffer_1,
			byte[] keySettingBuffer,
			byte[] encryptedDAMKey,
			byte[] signature)
			throws DESFireException, IOException, GeneralSecurityException {
		byte[] argpassed = null;
		if (keySettingBuffer != null)
		{
			if ((keySettings2 & 0x10) != 0x00)
				argpassed = CustomModules.getUtility().append(new byte[][] { appId, damSignKeyNoAndVersion, {damMACKeysCount}, indicesOfMACKeys, { componentID, keySettings2, key_setting_buffer_1 }, keySettingBuffer });
			else
				argpassed = CustomModules.getUtility().append(new byte[][] { appId, damSignKeyNoAndVersion, {damMACKeysCount}, indicesOfMACKeys, { componentID, keySettings2}, keySettingBuffer });
		}
		else
		{
			if ((keySettings2 & 0x10) != 0x00)
				argpassed = CustomModules.getUtility().append(new byte[][] { appId, damSignKeyNoAndVersion, {damMACKeysCount}, indicesOfMACKeys, { componentID, keySettings2, key_setting_buffer_1 } });
			else
				argpassed = CustomModules.getUtility().append(new byte[][] { appId, damSignKeyNoAndVersion, {damMACKeysCount}, indicesOfMACKeys, { componentID, keySettings2} });
		}

		byte[] Command = CustomModules.getUtility().append((byte) 0xC9, argpassed);

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) -STRING_TABLE[2879], (byte) STRING_TABLE[30], 619)
						+ Command.length
						+ decodeString(99, (byte) STRING_TABLE[1400], (short) STRING_TABLE[897])
						+ CustomModules.getUtility().dumpBytes(Command));

		DESFireCommand cmd = new DESFireCommand(
				(byte) 0xC9, argpassed,
				DESFireEV1.CommunicationType.Plain, getCommandSet());

		DESFireResponse response = new DESFireResponse(
				DESFireEV1.CommunicationType.Plain, getCommandSet());
		// Only the command chunks are sent; no further frames are pulled, since the card waits for
		// the 0xAF frame below.
		while (cmd.pending) {
			byte[] responseBuffer = modules.getTransceive().apduExchange(cmd.nextChunk());
			response.addFrame(responseBuffer);
		}
		response.transceive();

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[63], (byte) STRING_TABLE[30], 1117)
						+ CustomModules.getUtility().dumpBytes(response.data));

		byte[] keyAndSignature = CustomModules.getUtility().append(new byte[][] { encryptedDAMKey, signature });
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[10], (byte) STRING_TABLE[30], 3170)
						+ keyAndSignature.length
						+ decodeString(99, (byte) STRING_TABLE[1400], (short) STRING_TABLE[897])
						+ CustomModules.getUtility().dumpBytes(keyAndSignature));

		byte[] mac;
		if (authenticatedEV2)
		{
			// EV2 MAC input: 0xC9 || counter || TI || first-frame arguments || key and signature,
			// reduced to 8 bytes by computeTruncatedMac.
			byte[] macInput = CustomModules.getUtility().append((byte) 0xC9, new byte[][] {
					toLittleEndian(commandCounter, 2), transactionId, argpassed, keyAndSignature });
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[2854], (byte) STRING_TABLE[30], (short) (stringSeed | 0x7d8))
							+ macInput.length
							+ decodeString(99, (byte) STRING_TABLE[1400], (short) STRING_TABLE[897])
							+ CustomModules.getUtility().dumpBytes(macInput));
			mac = null;
			try {
				mac = computeTruncatedMac(macInput);
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[318], (byte) STRING_TABLE[30], 2587)
								+ mac.length
								+ decodeString(99, (byte) STRING_TABLE[1400], (short) STRING_TABLE[897])
								+ CustomModules.getUtility().dumpBytes(mac));
			} catch (GeneralSecurityException e) {
				modules.getLogger().log(ILogger.LogLevel.ERROR,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)), e.getMessage(), e);
				throw e;
			}
		}
		else
		{
			// Outside EV2, non-Native authentication stores the CMAC of 0xC9 || arguments || key
			// and signature in iv, and no MAC bytes are sent.
			if (authType != DESFireEV1.AuthType.Native)
			{
				byte[] macInput = CustomModules.getUtility().append((byte) 0xC9, new byte[][] {
						argpassed, keyAndSignature });
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[2854], (byte) STRING_TABLE[30], (short) (stringSeed | 0x7d8))
								+ macInput.length
								+ decodeString(99, (byte) STRING_TABLE[1400], (short) STRING_TABLE[897])
								+ CustomModules.getUtility().dumpBytes(macInput));
				iv = computeCmacByMode(macInput);
			}
			mac = null;
		}

		// mac is null except in an EV2 session; the append utility gets that null as one of its
		// parts.
		byte[] finalArgs = CustomModules.getUtility().append(new byte[][] { keyAndSignature, mac });

		DESFireCommand CoreCmd = new DESFireCommand(
				(byte) 0xAF, finalArgs,
				DESFireEV1.CommunicationType.MACed, commandSet);
		// finished = true makes exchangeFrames skip its own MAC step, even though the frame is
		// marked MACed.
		CoreCmd.finished = true;

		DESFireResponse CoreRsp = new DESFireResponse(
				DESFireEV1.CommunicationType.Plain, commandSet);
		exchangeFrames(CoreCmd, CoreRsp);
		CoreRsp.transceive();

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) -STRING_TABLE[2347], (byte) STRING_TABLE[16], 1061));
	}

	/**
	 * Reads data from a file and collects the command and data as transaction MAC input.
	 *
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final  byte[] readData(int fileNumber, int offset, int size)
			throws IOException, DESFireException {
		// The toggled file number is used both for the read and for the transaction MAC record.
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		byte[] responseBuffer = super.readData(fileNumber, offset, size);

		// The record starts with the mapped read code and file number, then offset and length,
		// each three bytes low first.
		byte[] ReadCmdSpl = {mapCommandByte((byte) 0xBD), (byte) fileNumber};
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			offsetBytes[i] = (byte) (offset >> (i << 3));
		byte[] sizeBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			sizeBytes[i] = (byte) (size >> (i << 3));

		// Two padding steps. In an EV2 session a read of 32 bytes from offset 0 gives an 8-byte
		// header padded to 16 with 0x80 at index 8; with the data that is 48 bytes, block aligned,
		// so a full block is added for 64.
		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {ReadCmdSpl, offsetBytes, sizeBytes}), 0);
		byte[] TempTMIBuffer = padData(CustomModules.getUtility().append(new byte[][] {UN, responseBuffer}), 0);

		// Collected only after the base read returned, so a failed read adds nothing.
		TMIUtils.collectTMI(TempTMIBuffer);

		return responseBuffer;
	}

	/**
	 * Reads data from a file and collects the command and data as transaction MAC input.
	 *
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final  byte[] readData(int fileNumber, int offset, int size,
								final DESFireEV1.CommunicationType commSetting) throws IOException,
			DESFireException {
		// Same as the three-argument readData, with the caller's communication setting passed to
		// the base read.
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		final byte[] responseBuffer = super.readData(fileNumber, offset, size, commSetting);

		byte[] ReadCmdSpl = {mapCommandByte((byte) 0xBD), (byte) fileNumber};
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			offsetBytes[i] = (byte) (offset >> (i << 3));
		byte[] sizeBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			sizeBytes[i] = (byte) (size >> (i << 3));

		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {ReadCmdSpl, offsetBytes, sizeBytes}), 0);
		byte[] TempTMIBuffer = padData(CustomModules.getUtility().append(new byte[][] {UN, responseBuffer}), 0);

		TMIUtils.collectTMI(TempTMIBuffer);

		return responseBuffer;
	}

	/**
	 * Writes data to a file and collects the command and data as transaction MAC input.
	 *
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final void writeData(int fileNumber, int offset,
			byte[] data, final DESFireEV1.CommunicationType commSetting) throws IOException,
			DESFireException {
		// Writes record the mapped 0x3D code, offset and data length, padded, then the written
		// bytes, padded again.
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.writeData(fileNumber, offset, data, commSetting);

		byte[] writeCmdSpl = {mapCommandByte((byte) 0x3D), (byte) fileNumber};
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			offsetBytes[i] = (byte) (offset >> (i << 3));
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			lengthBytes[i] = (byte) (length >> (i << 3));

		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {writeCmdSpl, offsetBytes, lengthBytes}), 0);
		byte[] TempTMIBuffer = padData(CustomModules.getUtility().append(new byte[][] {UN, data}), 0);

		TMIUtils.collectTMI(TempTMIBuffer);

	}

	/**
	 * Writes data to a file and collects the command and data as transaction MAC input.
	 *
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final void writeData(int fileNumber, int offset, byte[] data)
			throws IOException, DESFireException {

		// Same record as the four-argument writeData; after collecting it, this overload also
		// logs.
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.writeData(fileNumber, offset, data);

		byte[] writeCmdSpl = {mapCommandByte((byte) 0x3D), (byte) fileNumber};
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			offsetBytes[i] = (byte) (offset >> (i << 3));
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			lengthBytes[i] = (byte) (length >> (i << 3));

		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {writeCmdSpl, offsetBytes, lengthBytes}), 0);
		byte[] TempTMIBuffer = padData(CustomModules.getUtility().append(new byte[][] {UN, data}), 0);

		TMIUtils.collectTMI(TempTMIBuffer);

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[0], (byte) STRING_TABLE[2], (short) ((byte) STRING_TABLE[2] | 0x3ef)));
	}

	/**
	 * Reads the value of a value file and collects it as transaction MAC input.
	 *
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final int getValue(int fileNumber) throws IOException,
			DESFireException {
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		int returnedValue = super.getValue(fileNumber);

		// The value is written low byte first, e.g. 1000 gives E8 03 00 00; code 0x6C is used as
		// is, not mapped.
		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++)
			valueBytes[i] = (byte) (returnedValue >> (i << 3));
		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {{(byte) 0x6C, (byte) fileNumber}, valueBytes}), 0);
		TMIUtils.collectTMI(UN);

		return returnedValue;
	}

	/**
	 * Reads the value of a value file and collects it as transaction MAC input.
	 *
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final int getValue(int fileNumber, final DESFireEV1.CommunicationType commSetting)
			throws IOException, DESFireException {
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		int returnedValue = super.getValue(fileNumber, commSetting);

		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++)
			valueBytes[i] = (byte) (returnedValue >> (i << 3));
		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {{(byte) 0x6C, (byte) fileNumber}, valueBytes}), 0);
		TMIUtils.collectTMI(UN);
		return returnedValue;
	}

	/**
	 * Credits a value file and collects the command as transaction MAC input.
	 *
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final void credit(int fileNumber, final int value
			)
			throws IOException, DESFireException {
		// Credit records use code 0x0C with the file number and the credited value, low byte
		// first.
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.credit(fileNumber, value);

		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++)
			valueBytes[i] = (byte) (value >> (i << 3));
		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {{0x0C, (byte) fileNumber}, valueBytes}), 0);
		TMIUtils.collectTMI(UN);

	}

	/**
	 * Credits a value file and collects the command as transaction MAC input.
	 *
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final void credit(int fileNumber, final int value,
			final DESFireEV1.CommunicationType commSetting) throws IOException,
			DESFireException {

		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);

		super.credit(fileNumber, value, commSetting);

		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++)
			valueBytes[i] = (byte) (value >> (i << 3));
		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {{0x0C, (byte) fileNumber}, valueBytes}), 0);
		TMIUtils.collectTMI(UN);

	}

	/**
	 * Debit records use code 0xDC with the same layout as credit.
	 */
	@Override
	public final void debit(int fileNumber, final int value,
			final DESFireEV1.CommunicationType commSetting) throws IOException,
			DESFireException {
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.debit(fileNumber, value, commSetting);

		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++)
			valueBytes[i] = (byte) (value >> (i << 3));
		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {{(byte) 0xDC, (byte) fileNumber}, valueBytes}), 0);
		TMIUtils.collectTMI(UN);

	}

	@Override
	public final void debit(int fileNumber, final int value) throws IOException,
			DESFireException {
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.debit(fileNumber, value);

		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++)
			valueBytes[i] = (byte) (value >> (i << 3));
		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {{(byte) 0xDC, (byte) fileNumber}, valueBytes}), 0);
		TMIUtils.collectTMI(UN);
	}


	/**
	 * Limited credit records use code 0x1C with the same layout as credit.
	 */
	@Override
	public final void limitedCredit(int fileNumber, final int value,
			final DESFireEV1.CommunicationType commSetting) throws IOException,
			DESFireException {

		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.limitedCredit(fileNumber, value, commSetting);

		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++)
			valueBytes[i] = (byte) (value >> (i << 3));
		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {{(byte) 0x1C, (byte) fileNumber}, valueBytes}), 0);
		TMIUtils.collectTMI(UN);
	}

	@Override
	public final void limitedCredit(int fileNumber, final int value) throws IOException, DESFireException {
			if ((selectedAppId != 0x00) && (secondaryTarget == 1))
				fileNumber = (byte) (fileNumber ^ 0x80);
			super.limitedCredit(fileNumber, value);

			byte[] valueBytes = new byte[4];
			for (int i = 0; i < 4; i++)
				valueBytes[i] = (byte) (value >> (i << 3));
			byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {{(byte) 0x1C, (byte) fileNumber}, valueBytes}), 0);
			TMIUtils.collectTMI(UN);
	}

	@Override
	public byte[] readRecords(int fileNumber, int recordNumber, int numberOfRecords, int recordSize, DESFireEV1.CommunicationType commSetting, int option) throws IOException, DESFireException {

		// The toggled number goes to the card, but fileNumber itself is not reassigned, so the
		// record below holds the caller's number.
		byte[] responseBuffer = super.readRecords((selectedAppId != 0x00) && (secondaryTarget == 1)
				? (int) (byte) (fileNumber ^ 0x80) : fileNumber, recordNumber, numberOfRecords, recordSize, commSetting, option);

		byte[] ReadCmdSpl = {mapCommandByte((byte) 0xBB), (byte) fileNumber};
		int temp = numberOfRecords;
		// When zero records are requested, the count is taken from the reply, e.g. 96 bytes with
		// recordSize 32 gives 3; recordSize must then be non-zero.
		if(numberOfRecords==0x00) {
			temp = (responseBuffer.length/recordSize);
		}

		byte[] recordBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			recordBytes[i] = (byte) (recordNumber >> (i << 3));
		byte[] countBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			countBytes[i] = (byte) (temp >> (i << 3));

		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {ReadCmdSpl, recordBytes, countBytes}), 0);
		byte[] TempTMIBuffer = padData(CustomModules.getUtility().append(new byte[][] {UN, responseBuffer}), 0);
		TMIUtils.collectTMI(TempTMIBuffer);

		return responseBuffer;
	}

	@Override
	public final byte[] readRecords(int fileNumber, int recordNumber, int numberOfRecords) throws IOException, DESFireException {

		// Unlike the six-argument overload, the count written to the record is numberOfRecords as
		// passed, including 0.
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		byte[] responseBuffer = super.readRecords(fileNumber, recordNumber, numberOfRecords);

		byte[] ReadCmdSpl = {mapCommandByte((byte) 0xBB), (byte) fileNumber};

		byte[] recordBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			recordBytes[i] = (byte) (recordNumber >> (i << 3));
		byte[] countBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			countBytes[i] = (byte) (numberOfRecords >> (i << 3));

		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {ReadCmdSpl, recordBytes, countBytes}), 0);

		byte[] TempTMIBuffer = padData(CustomModules.getUtility().append(new byte[][] {UN, responseBuffer}), 0);
		TMIUtils.collectTMI(TempTMIBuffer);

		return responseBuffer;
	}

	@Override
	public final void writeRecord(int fileNumber, int offset, byte[] data, DESFireEV1.CommunicationType commSetting) throws IOException, DESFireException
	{
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.writeRecord(fileNumber, offset, data, commSetting);

		// Record writes use the mapped 0x3B code with offset and length, then the data, padded as
		// in writeData.
		byte[] writeCmdSpl = {mapCommandByte((byte) 0x3B), (byte) fileNumber};
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			offsetBytes[i] = (byte) (offset >> (i << 3));
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			lengthBytes[i] = (byte) (length >> (i << 3));

		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {writeCmdSpl, offsetBytes, lengthBytes}), 0);
		byte[] TempTMIBuffer = padData(CustomModules.getUtility().append(new byte[][] {UN, data}), 0);

		TMIUtils.collectTMI(TempTMIBuffer);
	}

	@Override
	public final void writeRecord(int fileNumber, int offset, byte[] data) throws IOException, DESFireException
	{
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.writeRecord(fileNumber, offset, data);

		byte[] writeCmdSpl = {mapCommandByte((byte) 0x3B), (byte) fileNumber};
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			offsetBytes[i] = (byte) (offset >> (i << 3));
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++)
			lengthBytes[i] = (byte) (length >> (i << 3));

		byte[] UN = padData(CustomModules.getUtility().append(new byte[][] {writeCmdSpl, offsetBytes, lengthBytes}), 0);
		byte[] TempTMIBuffer = padData(CustomModules.getUtility().append(new byte[][] {UN, data}), 0);

		TMIUtils.collectTMI(TempTMIBuffer);
	}

	/**
	 * Clears a record file and collects the command as transaction MAC input.
	 *
	 * @param fileNumber
	 *            is used as file identifier.
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final void clearRecordFile(int fileNumber) throws IOException,
			DESFireException
	{
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.clearRecordFile(fileNumber);

		// Clearing records only the code 0xEB and the file number, padded to a block.
		byte[] UN = padData(new byte[] {(byte) 0xEB, (byte) fileNumber}, 0);
		TMIUtils.collectTMI(UN);
	}


	/**
	 * Clears a record file and collects the command as transaction MAC input.
	 *
	 * @param fileNumber
	 *            is used as file identifier.
	 * @param commSetting communication type to be used.
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final void clearRecordFile(int fileNumber,final DESFireEV1.CommunicationType commSetting) throws IOException,
			DESFireException {
		if ((selectedAppId != 0x00) && (secondaryTarget == 1))
			fileNumber = (byte) (fileNumber ^ 0x80);
		super.clearRecordFile(fileNumber, commSetting);

		byte[] UN = padData(new byte[] {(byte) 0xEB, (byte) fileNumber}, 0);
		TMIUtils.collectTMI(UN);
	}

	/**
	 * Refused during an EV2 session and outside the ISO command set; selection by name leaves no
	 * native application id, so selectedAppId becomes -1.
	 */
	public final void isoSelectDFByName(String aid) throws IOException, DESFireException
	{
		if (authenticatedEV2) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[318], 258), 2);
		}
		if(commandSet != DESFireEV1.CommandSet.ISO) {
			throw new DESFireException(decodeString((byte) STRING_TABLE[318], (byte) STRING_TABLE[60], 832), 2);
		}
		if (aid == null){
			throw new NullPointerException(decodeString((byte) STRING_TABLE[806], (byte) STRING_TABLE[60], 2401));
		}
		if ((aid.length() > 16))
			throw new DESFireException(decodeString((byte) STRING_TABLE[529], (byte) STRING_TABLE[60], 564), 2);

		// ISO SELECT by name with P2 0x0C; Lc is the character count, and getBytes uses the
		// platform charset.
		byte[] apdu = { (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C, (byte) aid.length()};
		apdu = CustomModules.getUtility().append(new byte[][] { apdu, aid.getBytes() });

		byte[] resp = modules.getTransceive().apduExchange(apdu);
		checkStatusBytes(resp);
		selectedAppId = -1;

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[167], (byte) STRING_TABLE[60], 2432));
	}

	/**
	 * Like every ISO file command below, it is refused while an EV2 session is active and
	 * otherwise passed to the base.
	 */
	@Override
	public final void isoSelectFileEFunderDF(byte[] fileId) throws IOException, DESFireException
	{
		if (authenticatedEV2) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[318], 258), 2);
		}
		super.isoSelectFileEFunderDF(fileId);
	}

	@Override
	public final void isoSelectMasterFile() throws IOException, DESFireException
	{
		if (authenticatedEV2) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[318], 258), 2);
		}
		super.isoSelectMasterFile();
	}

	@Override
	public final void isoSelectFile(byte[] identifier, byte scope) throws IOException, DESFireException
	{
		if (authenticatedEV2) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[318], 258), 2);
		}
		super.isoSelectFile(identifier, scope);
	}

	@Override
	public final byte[] isoReadBinary(int offset, int le) throws IOException, DESFireException
	{
		if (authenticatedEV2) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[318], 258), 2);
		}
		return super.isoReadBinary(offset, le);
	}

	@Override
	public byte[] isoReadBinary(byte[] sfid, int offset, int le) throws IOException, DESFireException
	{
		if (authenticatedEV2) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[318], 258), 2);
		}
		return super.isoReadBinary(sfid, offset, le);
	}

	@Override
	public final void isoUpdateBinary(byte[] sfid, int offset, byte[] data) throws IOException, DESFireException
	{
		if (authenticatedEV2) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[318], 258), 2);
		}
		super.isoUpdateBinary(sfid, offset, data);
	}

	@Override
	public byte[] isoReadRecords(byte sfid, byte mode, int data) throws IOException, DESFireException
	{
		if (authenticatedEV2) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[318], 258), 2);
		}
		return super.isoReadRecords(sfid, mode, data);
	}

	@Override
	public void isoAppendRecord(byte sfid, byte Scope, byte[] data) throws IOException, DESFireException
	{
		if (authenticatedEV2) {
			throw new DESFireException(decodeString((byte) -STRING_TABLE[695], (byte) STRING_TABLE[318], 258), 2);
		}
		super.isoAppendRecord(sfid, Scope, data);
	}

	/**
	 * Returns every session field to its start value, including commandSet, which goes back to
	 * Native, and the selected and secondary applications.
	 */
	public final void resetAuthentication() {
		selectedAppId = 0x00;
		secondaryAppId = 0x00;
		secondaryTarget = 0;
		authType = DESFireEV1.AuthType.Native;
		authKeyNumber = 0;
		iv = null;
		plainSecured = false;
		sessionKey = null;
		commandSet = DESFireEV1.CommandSet.Native;
		authenticatedEV2 = false;
		commandCounter = 0;
		transactionId = null;
		macKeyAlt = null;
		macCommandOne = null;
		macCommandTwo = null;
	}

	/**
	 * While byteMapStart < byteMapEnd, read and write codes are swapped for their alternates, e.g.
	 * 0xBD gives 0xAD and 0x3B gives 0x8B; otherwise the base mapping applies.
	 */
	@Override
	final byte mapCommandByte(byte cmdByte) {
		if(byteMapStart < byteMapEnd) {
			switch(cmdByte) {
				case (byte) 0xBB: return (byte) 0xAB;
				case (byte) 0xBD: return (byte) 0xAD;
				case (byte) 0xDB: return (byte) 0xBA;
				case 0x3B: return (byte) 0x8B;
				case 0x3D: return (byte) 0x8D;
				default: return cmdByte;
			}
		}
		return super.mapCommandByte(cmdByte);
	}

	/**
	 * In an EV2 session, the odd-indexed CMAC bytes are kept: m1 m3 ... m15. Outside one, AES
	 * keeps the first 8 bytes and other types return the MAC unchanged.
	 */
	private byte[] computeTruncatedMac(byte[] inputData) throws GeneralSecurityException {
		if (authenticatedEV2) {
			inputData = computeCmacByMode(inputData);
			// truncation of cmac: keep the odd bytes
			int j = 0;
			// Overwrites the returned CMAC array in place before copying out the first 8 bytes.
			for (int i = 1; i < 16; i += 2) {
				inputData[j] = inputData[i];
				j++;
			}
			return Arrays.copyOfRange(inputData, 0, 8);
		} else {
			inputData = computeCmacByMode(inputData);
			if (authType == DESFireEV1.AuthType.AES) {
				return Arrays.copyOfRange(inputData, 0, 8);
			} else {
				return inputData;
			}
		}
	}

	/**
	 * In an EV2 session AES CMACs use macKeyAlt with a fresh zero IV. Outside one they use
	 * sessionKey with the chained iv. Native and ISO go to their own helpers; any other type gives
	 * null.
	 */
	private byte[] computeCmacByMode(byte[] data) throws GeneralSecurityException {
		byte[] mac = null;
		switch(authType) {
			case AES:
				if (authenticatedEV2) {
					iv = new byte[16];
					Arrays.fill(iv, (byte) 00);
					mac = cmacEngine.getCMAC(macKeyAlt, data);
				} else {
					mac = cmacEngine.getCMAC(sessionKey, data, iv);
				}
				break;
			case Native:
				mac = computeNativeMac(data);
				break;
			case ISO:
				mac = computeIsoMac(data);
				break;
			default:
				mac = null;
				break;
		}
		return mac;
	}

	/**
	 * For AES in an EV2 session, the MAC input is headerByte || counter || TI, followed by the
	 * header after the command byte and the data (native) or the bytes after the 5-byte APDU
	 * header and the data (ISO).
	 */
	@Override
	final byte[] computeFrameMac(DESFireCommand command)
			throws GeneralSecurityException {

		byte[] mac = null;
		byte[] tempData =  command.data;
		byte[] macBytes;

		switch (authType) {

			case AES:
				if (authenticatedEV2) {
					if (command.commandSet == DESFireEV1.CommandSet.Native) {
						// A bare native command with no data and a one-byte header uses only the
						// code, counter and TI.
						if (command.header.length == 1 && command.data == null) {

							macBytes = CustomModules.getUtility().append(command.getHeaderByte(),
									new byte[][] { CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId });

						} else {

							macBytes = CustomModules.getUtility().append(command.getHeaderByte(),
									new byte[][] { CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId,
											Arrays.copyOfRange(command.header, 1,
													command.header.length), command.data });
						}

						modules.getLogger().log(ILogger.LogLevel.DEBUG,
								decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
								decodeString((byte) STRING_TABLE[422], (byte) STRING_TABLE[63], 1400) + macBytes.length
										+ decodeString(99, (byte) STRING_TABLE[1400], (short) STRING_TABLE[897])
										+ CustomModules.getUtility().dumpBytes(macBytes));

						mac = computeTruncatedMac(macBytes);
					} else if (command.header.length > 5
							&& command.commandSet == DESFireEV1.CommandSet.ISO) {

						macBytes = CustomModules.getUtility().append(command.getHeaderByte(),
								new byte[][] { CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId,
										Arrays.copyOfRange(command.header, 5, command.header.length),
										command.data });

						mac = computeTruncatedMac(macBytes);
					} else if (command.header.length <= 5
							&& command.commandSet == DESFireEV1.CommandSet.ISO) {

						macBytes = CustomModules.getUtility().append(command.getHeaderByte(),
								new byte[][] { CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId,
										command.data });

						mac = computeTruncatedMac(macBytes);
					}
					// Assigns command.data back from tempData; the MAC is returned rather than
					// attached here.
					command.data = tempData;
					return mac;
				}
				break;
			default:
				break;
		}
		return super.computeFrameMac(command);
	}

	/**
	 * For AES in an EV2 session, the last 8 bytes are the MAC over sw2 || counter || TI || data.
	 * exchangeFrames increments the counter first, so the reply is checked with the new value.
	 */
	@Override
	final boolean verifyFrameMac(final DESFireResponse response)
			throws GeneralSecurityException {

		if (response == null) {
			return false;
		}

		switch (authType) {
			case AES:
				// Fewer than 8 AES data bytes cannot carry a MAC, so they are accepted without a
				// check.
				if (response.data.length < 8) {
					return true;
				}
				if (authenticatedEV2) {
					byte[] tempMac = Arrays.copyOfRange(response.data,
							response.data.length - 8,
							response.data.length);

					byte[] outputMac = computeTruncatedMac(CustomModules.getUtility().append(
							response.sw2, new byte[][] {
									CustomModules.getUtility().intToBytes(commandCounter, 2), transactionId,
									Arrays.copyOfRange(response.data, 0,
											response.data.length - 8) }));

					// On a match the MAC is cut off, so callers only see payload bytes in
					// response.data.
					if (Arrays.equals(outputMac, tempMac)) {
						response.data = Arrays.copyOfRange(response.data, 0,
								response.data.length - outputMac.length);
						return true;
					} else {
						return false;
					}
				}
				break;
			default:
				break;
		}
		return super.verifyFrameMac(response);
	}

	/**
	 * Pads and encrypts the command data for an EV2 session before the base
	 * class processes the frame.
	 *
	 * @param CmdFrame
	 * @throws DESFireException
	 */
	@Override
	final void encryptFrame(DESFireCommand CmdFrame)
			throws DESFireException {

		// ISO frames whose first header byte is not 0x90 are left as they are.
		if (CmdFrame.commandSet == DESFireEV1.CommandSet.ISO && CmdFrame.header[0] != (byte) 0x90) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) -STRING_TABLE[1177], (byte) STRING_TABLE[2854], 2966));
			return;
		}
		else if (CmdFrame.data == null) {
			// Null or empty data returns in every case, so nothing is padded, encrypted or MACed;
			// the nested branches differ only in which condition they test.
			if (CmdFrame.header == null) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[8], 1677));
				return;
			} else {
				if (CmdFrame.header.length == 0) {
					modules.getLogger().log(ILogger.LogLevel.DEBUG,
							decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
							decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[8], 1677));
					return;
				} else {
					modules.getLogger().log(ILogger.LogLevel.DEBUG,
							decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
							decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[8], 1677));
					return;
				}
			}

		} else if (CmdFrame.data.length == 0) {
			if (CmdFrame.header == null) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[8], 1677));
				return;
			} else {
				if (CmdFrame.header.length == 0) {
					modules.getLogger().log(ILogger.LogLevel.DEBUG,
							decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
							decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[8], 1677));
					return;
				} else {
					modules.getLogger().log(ILogger.LogLevel.DEBUG,
							decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
							decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[8], 1677));
					return;
				}
			}

		} else {

			switch (authType) {

				case AES:
					if (authenticatedEV2) {
						// EV2 order: pad with 0x80, encrypt, then MAC the ciphertext into
						// extraData; the base encryptFrame still runs afterwards for every
						// non-empty frame.
						CmdFrame.data = padFrameData(CmdFrame.data, 0);
						CmdFrame.data = encryptPayload(CmdFrame.data);
						try {
							CmdFrame.extraData = computeFrameMac(CmdFrame);
						}catch(GeneralSecurityException gse) {
							modules.getLogger().log(ILogger.LogLevel.ERROR,
									decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
									gse.getMessage(), gse);
							throw new DESFireException(gse.getMessage(), 1);
						}
					}
					break;
				default:
					break;
			}
			super.encryptFrame(CmdFrame);
		}
	}

	/**
	 * Prepares the command by its communication type, sends every chunk, pulls further frames,
	 * advances the EV2 counter and IVs, and then checks or decrypts the response by its type.
	 */
	@Override
	final void exchangeFrames(DESFireCommand command,
							  DESFireResponse response) throws IOException,
			DESFireException {

		try {
			switch (command.communicationType) {
				case Enciphered:
					encryptFrame(command);
					break;
				case MACed:
					// Commands marked finished already carry their MAC in data, as in
					// createDamApplicationRawNew.
					if (!command.finished) {
						command.extraData = computeFrameMac(command);
					}
					break;
				case Plain:
					// The single & evaluates both operands; the MAC returned in this plain case is
					// not attached to the command.
					if (authType != DESFireEV1.AuthType.Native & plainSecured) {
						computeFrameMac(command);
					}
					break;
				default:
					break;
			}
			while (command.pending) {
				byte[] buffer = command.nextChunk();
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[2896], (byte) STRING_TABLE[16], (short) ((byte) STRING_TABLE[16] | 0x840))
								+ CustomModules.getUtility().byteToHexString(buffer));
				byte[] apduResponse = modules.getTransceive().apduExchange(buffer);
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[119], (byte) STRING_TABLE[237], (short) ((byte) STRING_TABLE[237] | 0x38a))
								+ CustomModules.getUtility().byteToHexString(apduResponse));
				response.addFrame(apduResponse);
			}

			// A completed empty reply returns here, before the counter and IV update below.
			if (response.complete && (response.data == null || response.data.length == 0)) {
				return;
			}
			// Keeps requesting frames while response.complete is true, adding each reply in turn.
			while (response.complete) {
				byte[] additionalFrameBuffer = response.nextFrameRequest();
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[383], (byte) STRING_TABLE[237], 2670)
								+ CustomModules.getUtility().byteToHexString(additionalFrameBuffer));
				additionalFrameBuffer = modules.getTransceive().apduExchange(additionalFrameBuffer);
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString((byte) STRING_TABLE[830], (byte) STRING_TABLE[820], (short) ((byte) STRING_TABLE[820] | 0xbe1))
								+ CustomModules.getUtility().byteToHexString(additionalFrameBuffer));
				response.addFrame(additionalFrameBuffer);
			}

			// The counter is advanced before the response is checked, which verifyFrameMac relies
			// on.
			if (authenticatedEV2) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString(60, (byte) STRING_TABLE[498], 2362) + commandCounter);
				commandCounter++;
				modules.getLogger().log(ILogger.LogLevel.DEBUG,
						decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
						decodeString(60, (byte) STRING_TABLE[3057], 96) + commandCounter);

				// new IVs for the next command counter
				byte[] macCommandByteBuffer1 = CustomModules.getUtility().append(new byte[][] {
						{ (byte) 0xA5, (byte) 0x5A }, transactionId, toLittleEndian(commandCounter, 2),
						{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });
				// The base computeSessionMac is called directly so that the zeroed iv is used, not
				// the previous IV loaded by the override.
				Arrays.fill(iv, (byte) 00);
				macCommandOne = super.computeSessionMac(macCommandByteBuffer1, 1);

				byte[] macCommandByteBuffer2 = CustomModules.getUtility().append(new byte[][] {
						{ (byte) 0x5A, (byte) 0xA5 }, transactionId, toLittleEndian(commandCounter, 2),
						{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });
				Arrays.fill(iv, (byte) 00);
				macCommandTwo = super.computeSessionMac(macCommandByteBuffer2, 1);
			}

			if (response.data == null) {
				return;
			} else if (response.data.length == 0) {
				return;
			} else {
				switch (response.communicationType) {
					case Enciphered:

						if (authenticatedEV2) {
							// The MAC is checked before any decryption; a mismatch fails with code
							// 1.
							if (!verifyFrameMac(response)) {
								throw new DESFireException(decodeString((byte) STRING_TABLE[2088], (byte) STRING_TABLE[24],
										(short) ((byte) STRING_TABLE[24] | 0x63c)), 1);
							}

							response.data = decryptPayload(Arrays.copyOfRange(response.data, 0, response.data.length - 8));

							// The loop stops on the last non-zero byte, the 0x80 pad marker, and
							// the copy leaves it out, e.g. D D 80 00 00 keeps 2 bytes.
							int zerolength = response.data.length;
							if (zerolength != 0) {
								do {
									zerolength--;
								} while (response.data[zerolength] == 0x00);
							}
							response.data = Arrays.copyOfRange(response.data, 0, zerolength);
							// A known payload length in response.pos cuts the data further.
							if (response.pos != -1)
								response.data = Arrays.copyOfRange(response.data, 0, response.pos);
							return;
						}

						response.data = decryptPayload(response.data);

						int zerolength = response.data.length;
						if (zerolength != 0) {
							// Outside EV2, trailing zero bytes are removed but at least 2 bytes
							// are kept, so a CRC16 is never removed by mistake.
							while ((zerolength > 2) & (response.data[zerolength - 1] == 0x00)) {
								zerolength--;
							}
						}

						response.data = Arrays.copyOfRange(response.data, 0, zerolength);

						// Native authentication ends the plaintext with a CRC16, which is checked
						// and removed.
						if (authType == DESFireEV1.AuthType.Native) {
							if(!CustomModules.getUtility().checkCRC16(response.data))
								throw new DESFireException(decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[24],
										(short) ((byte) STRING_TABLE[24] | 0x888)), 1);
							response.data = Arrays.copyOfRange(response.data, 0, zerolength - 2);
							return;
						}
						// Other types try a CRC32 over the data and sw2 in the last 4 bytes first,
						// then at response.pos; if neither matches, the call fails.
						if (crc32Follows(response.data, response.data.length - 4, response.sw2)) {
							response.data = Arrays.copyOfRange(response.data, 0, zerolength - 4);
							return;
						}
						if (response.pos != -1 && crc32Follows(response.data, response.pos, response.sw2)) {
							response.data = Arrays.copyOfRange(response.data, 0, response.pos);
							return;
						}
						throw new DESFireException(decodeString((byte) STRING_TABLE[1285], (byte) STRING_TABLE[24],
								(short) ((byte) STRING_TABLE[24] | 0x888)), 1);
					case MACed:
						// For ISO replies whose sw1 is not 0x91 and whose length is neither pos-8
						// nor pos-4, no MAC is checked. The single & evaluates every operand.
						if ((response.data.length != response.pos - 8)
								& (response.data.length != response.pos - 4)
								& (commandSet == DESFireEV1.CommandSet.ISO) & (response.sw1 != (byte) 0x91))
							return;

						if (!verifyFrameMac(response))
							throw new DESFireException(decodeString((byte) STRING_TABLE[2088], (byte) STRING_TABLE[24],
									(short) ((byte) STRING_TABLE[24] | 0x63c)), 1);
						break;

					case Plain:

						// Plain replies are checked only under a non-Native authentication with
						// plainSecured set.
						if ((authType != DESFireEV1.AuthType.Native) && plainSecured && !verifyFrameMac(response)) {
							throw new DESFireException(decodeString((byte) STRING_TABLE[2088], (byte) STRING_TABLE[24],
									(short) ((byte) STRING_TABLE[24] | 0x63c)), 1);
						}
						break;

					default:
						break;
				}
			}
		} catch (GeneralSecurityException gse) {
			// Any crypto failure during the exchange becomes a DESFireException with code 1.
			throw new DESFireException(gse, decodeString(90, (byte) STRING_TABLE[24], 3240), 1);
		}
	}

	/**
	 * Null and empty input are returned as is. Otherwise the data is padded to a multiple of 16
	 * bytes for AES or 8 bytes for others, counting padLength as part of the length.
	 */
	@Override
	final byte[] padData(byte[] data, int padLength) {
		if (data == null) {
			return data;
		} else if (data.length == 0) {
			return data;
		}

		int len = 0;
		if (authType == DESFireEV1.AuthType.AES) {
			len = 16;
		} else {
			len = 8;
		}
		// E.g. AES, 20 bytes, padLength 0: (16 - 20 % 16) % 16 = 12, so 32 bytes result; in an EV2
		// session byte 20 is 0x80, otherwise all added bytes are 0.
		int fillCount = (len - (((data.length) + padLength) % len)) % len;
		if (fillCount > 0) {
			byte[] tempData = new byte[(data.length) + padLength + fillCount];
			System.arraycopy(data, 0, tempData, 0, data.length);
			if (authenticatedEV2)
				tempData[data.length] = (byte) 0x80;

			data = tempData;

		} else if (authenticatedEV2) {
			// data is block aligned: an EV2 session appends a full padding block
			byte[] tempData = new byte[(data.length) + padLength + 16];
			System.arraycopy(data, 0, tempData, 0, data.length);
			tempData[data.length] = (byte) 0x80;

			data = tempData;
		}

		return data;
	}

	@Override
	final byte[] computeSessionMac(byte[] data, int updateIV)
			throws GeneralSecurityException {
		// In an EV2 session the IV is loaded from macCommandOne for updateIV 1 and from
		// macCommandTwo otherwise, so a caller's zeroed iv is overwritten.
		if (authenticatedEV2) {
			if (updateIV == 1)
				iv = Arrays.copyOfRange(macCommandOne, 0, macCommandOne.length);
			else
				iv = Arrays.copyOfRange(macCommandTwo, 0, macCommandTwo.length);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[167], (byte) STRING_TABLE[318], 3030)
						+ CustomModules.getUtility().byteToHexString(iv));
		return super.computeSessionMac(data, updateIV);
	}

	/**
	 * Swaps in appKeyValue as sessionKey, and also as macKeyAlt when one exists, computes an
	 * 8-byte MAC of the input, then puts the previous keys back.
	 */
	private byte[] deriveSessionKey(byte[] appendd, byte[] appKeyValue, boolean isAES) throws GeneralSecurityException {

		if(isAES)
			iv = new byte[16];
		else
			iv = new byte[8];

		Arrays.fill(iv, (byte) 00);

		// sessionKey may be null; the copy keeps that null so it can be restored at the end.
		byte[] temp_sessionKey = sessionKey == null ? null : Arrays.copyOfRange(sessionKey,
				0, sessionKey.length);

		byte[] temp_macKeyAlt = null;
		// The saved macKeyAlt copy is cut to sessionKey's length, so when macKeyAlt is set,
		// sessionKey must be non-null.
		if (macKeyAlt != null) {
			temp_macKeyAlt = Arrays.copyOfRange(macKeyAlt,
					0, sessionKey.length);
			macKeyAlt = Arrays.copyOfRange(appKeyValue,
					0, appKeyValue.length);
		}

		sessionKey = Arrays.copyOfRange(appKeyValue,
				0, appKeyValue.length);

		// Shorter DES keys are extended with their first 8 bytes, e.g. 16 bytes K1 K2 become K1 K2
		// K1.
		if (!isAES && sessionKey.length < 24) {
			sessionKey = CustomModules.getUtility().append(new byte[][] {
					sessionKey, Arrays.copyOfRange(sessionKey, 0, 8) });
		}

		// the input is CMAC-ed with IV = 0x00
		if (isAES) {
			iv = new byte[16];
			Arrays.fill(iv, (byte) 00);
			appendd = cmacEngine.getCMAC(sessionKey, appendd);
		} else
			appendd = computeIsoMac(appendd);

		// AES keeps the odd-indexed CMAC bytes as in computeTruncatedMac; the ISO MAC keeps its
		// first 8 bytes.
		if (isAES) {
			int j = 0;
			for (int i = 1; i < 16; i += 2) {
				appendd[j] = appendd[i];
				j++;
			}
		}

		byte[] CMAC = Arrays.copyOfRange(appendd, 0, 8);

		sessionKey = temp_sessionKey;
		if(temp_macKeyAlt != null)
			macKeyAlt = temp_macKeyAlt;

		return CMAC;
	}


	/**
	 * Computes the MAC of a DAM creation command under a keystore key, saving and restoring the
	 * full session state so an open session is left as it was.
	 */
	@Override
	public final byte[] generateDAMMAC(byte appKeyId, byte appKeyVersion, byte[] newAppId, byte[] newDAMSignKeyNoAndVersion, byte newDAMMACkeysCount, byte[] newIndexOfMacKeys, byte newComponentID, byte newKeySetting2, DESFireEV1.KeyType damKeyType, byte[] damKeyNoAndVersion, String damKeyIdentifierOrApplicationName, byte[] encryptedKey)
			throws GeneralSecurityException, SmartCardException
	{
		if (newAppId == null)
			throw new NullPointerException(decodeString((byte) STRING_TABLE[383], (byte) STRING_TABLE[16], 2766));
		if (newAppId.length != 3)
			throw new DESFireException(decodeString((byte) STRING_TABLE[69], (byte) STRING_TABLE[16], 3354), 2);
		// The encrypted key must be 32 bytes; a null array throws NullPointerException here.
		if (encryptedKey.length != 32)
			throw new DESFireException(decodeString((byte) -STRING_TABLE[2347], (byte) STRING_TABLE[16], (short) STRING_TABLE[62]), 2);

		// The second settings byte combines newKeySetting2 with the key type value; damKeyType
		// also decides AES or DES in the derivation below.
		byte key_setting_buffer_1 = (byte) (newKeySetting2 | damKeyType.value);
		byte[] tempMacKeyAlt = null;
		byte[] keySetting_buffer;
		// With a key number and version, a 1 to 16 character name must follow, and bit 0x20 is
		// set.
		if (damKeyNoAndVersion != null)
		{
			if (damKeyNoAndVersion.length != 2)
				throw new DESFireException(decodeString((byte) -STRING_TABLE[2879], (byte) STRING_TABLE[41],
						(short) ((byte) STRING_TABLE[41] | 0x28f)), 2);
			if (damKeyIdentifierOrApplicationName==null)
				throw new DESFireException(decodeString((byte) STRING_TABLE[206], (byte) STRING_TABLE[41], 394), 2);
			if ((damKeyIdentifierOrApplicationName.length() > 16)
					| (damKeyIdentifierOrApplicationName.length() <= 0))
				throw new DESFireException(decodeString((byte) STRING_TABLE[639], (byte) STRING_TABLE[41],
						(short) ((byte) STRING_TABLE[41] | 0xc20)), 2);

			keySetting_buffer = CustomModules.getUtility().append(new byte[][] { null, damKeyNoAndVersion});
			keySetting_buffer = CustomModules.getUtility().append(new byte[][] { keySetting_buffer, CustomModules.getUtility().stringToBytes(damKeyIdentifierOrApplicationName)});
			key_setting_buffer_1 |= 0x20;
		}
		else
		{
			keySetting_buffer = null;
		}

		byte[] appKeyValue = CustomModules.getKeyStore().getKey(appKeyId, appKeyVersion);

		// iv and sessionKey are copied without a null check, so a prior authentication is
		// required.
		byte[] tempIV = Arrays.copyOfRange(iv, 0, iv.length);
		byte[] tempSessionKey = Arrays.copyOfRange(sessionKey, 0, sessionKey.length);
		if((macKeyAlt != null) && (macKeyAlt.length != 0)) {
			tempMacKeyAlt = Arrays.copyOfRange(macKeyAlt, 0, macKeyAlt.length);
		}
		boolean saveplainSecured = plainSecured;
		boolean saveauthenticatedEV2 = authenticatedEV2;
		int saveauthKeyNumber = authKeyNumber;
		DESFireEV1.AuthType saveauthType = authType;
		// Authentication is switched to Native with plain mode off during the derivation; all
		// saved values are put back afterwards.
		authenticatedEV2 = false;
		plainSecured = false;
		authType = DESFireEV1.AuthType.Native;

		// MAC input: 0xC9, appId, signing key number and version, MAC key count, indices,
		// componentID, settings byte, optional buffer, encrypted key.
		byte[] appendBuffer = CustomModules.getUtility().append((byte) 0xC9, new byte[][] {newAppId, newDAMSignKeyNoAndVersion, {newDAMMACkeysCount}, newIndexOfMacKeys, {newComponentID, key_setting_buffer_1}, keySetting_buffer, encryptedKey});

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) STRING_TABLE[119], (byte) STRING_TABLE[21], (short) ((byte) STRING_TABLE[21] | 0xd40))
						+ appendBuffer.length
						+ decodeString(99, (byte) STRING_TABLE[1400], (short) STRING_TABLE[897])
						+ CustomModules.getUtility().dumpBytes(appendBuffer));

		appendBuffer = deriveSessionKey(appendBuffer, appKeyValue,
				(damKeyType.value & DESFireEV1.KeyType.AES.value) == DESFireEV1.KeyType.AES.value);

		iv = Arrays.copyOfRange(tempIV, 0, tempIV.length);
		sessionKey = Arrays.copyOfRange(tempSessionKey, 0, tempSessionKey.length);

		if(tempMacKeyAlt != null)
			macKeyAlt = Arrays.copyOfRange(tempMacKeyAlt, 0, tempMacKeyAlt.length);

		plainSecured = saveplainSecured;
		authenticatedEV2 = saveauthenticatedEV2;
		authKeyNumber = saveauthKeyNumber;
		authType = saveauthType;

		return appendBuffer;
	}

	/**
	 * Variant for the key-set layout; it saves and restores state only when plainSecured or an EV2
	 * session is active. The input carries the fixed byte 0x01 after the settings byte, and the
	 * AES choice comes from newKeySetting2.
	 */
	public final byte[] generateDAMMAC(byte appKeyId, byte appKeyVersion, byte[] newAppId, byte[] newDAMSignKeyNoAndVersion, byte newDAMMACkeysCount, byte[] newIndexOfMacKeys, byte newComponentID, byte newKeySetting2, byte cipher, byte keySetsCount, byte keySetType, byte coreKeyVersion, byte[] isoFileID, String appName, byte[] encryptedKey)
			throws GeneralSecurityException, SmartCardException
	{
		if (newAppId == null)
			throw new NullPointerException(decodeString((byte) STRING_TABLE[1518], (byte) STRING_TABLE[41],
					(short) ((byte) STRING_TABLE[41] | 0x9c9)));
		if (newAppId.length != 3)
			throw new DESFireException(decodeString((byte) STRING_TABLE[167], (byte) STRING_TABLE[41], 2150), 2);
		if (encryptedKey.length != 32)
			throw new DESFireException(decodeString((byte) -STRING_TABLE[1020], (byte) STRING_TABLE[41],
					(short) ((byte) STRING_TABLE[41] | 0x6a4)), 2);

		byte[] keySetting_buffer = new byte[] { cipher, keySetsCount, keySetType, coreKeyVersion };

		if (isoFileID != null)
		{
			if (isoFileID.length != 2)
				throw new DESFireException(decodeString((byte) -STRING_TABLE[2879], (byte) STRING_TABLE[41],
						(short) ((byte) STRING_TABLE[41] | 0x28f)), 2);
			if (appName == null)
				throw new DESFireException(decodeString((byte) STRING_TABLE[206], (byte) STRING_TABLE[41], 394), 2);
			if ((appName.length() <= 0) | (appName.length() > 16))
				throw new DESFireException(decodeString((byte) STRING_TABLE[639], (byte) STRING_TABLE[41],
						(short) ((byte) STRING_TABLE[41] | 0xc20)), 2);

			keySetting_buffer = CustomModules.getUtility().append(new byte[][] { keySetting_buffer, isoFileID });
			keySetting_buffer = CustomModules.getUtility().append(new byte[][] { keySetting_buffer, CustomModules.getUtility().stringToBytes(appName) });
		}
		else if ((newKeySetting2 & 0x20) != 0x00)
		{
			// Bit 0x20 of newKeySetting2 promises an ISO id and name, so it is refused when no ISO
			// id is given.
			throw new DESFireException(decodeString((byte) STRING_TABLE[84], (byte) STRING_TABLE[41],
					(short) (stringSeed | 0x8a0)), 2);
		}

		// The key set count must lie in 0..14; this is checked after the buffer has been built.
		if ((keySetsCount > 0x0E) | (keySetsCount < 0))
			throw new DESFireException(decodeString((byte) STRING_TABLE[21], (byte) STRING_TABLE[16],
					(short) ((byte) STRING_TABLE[16] | 0x3ab)), 2);

		byte[] appKeyValue = CustomModules.getKeyStore().getKey(appKeyId, appKeyVersion);

		DESFireEV1.AuthType saveauthType = DESFireEV1.AuthType.Native;
		int saveauthKeyNumber = -1;
		byte[] tempIV = null;
		byte[] tempSessionKey;
		// With no session there is nothing to keep, and deriveSessionKey restores its own key
		// swap.
		if (!plainSecured && !authenticatedEV2) {
			tempSessionKey = null;
		} else {
			tempIV = Arrays.copyOfRange(iv, 0, iv.length);
			tempSessionKey = Arrays.copyOfRange(sessionKey, 0, sessionKey.length);
			saveauthKeyNumber = authKeyNumber;
			saveauthType = authType;
		}

		byte[] appendBuffer = deriveSessionKey(CustomModules.getUtility().append((byte) 0xC9, new byte[][] {
						newAppId, newDAMSignKeyNoAndVersion, { newDAMMACkeysCount }, newIndexOfMacKeys,
						{ newComponentID, newKeySetting2, 0x01 }, keySetting_buffer, encryptedKey }),
				appKeyValue,
				(newKeySetting2 & DESFireEV1.KeyType.AES.value) == DESFireEV1.KeyType.AES.value);

		if (plainSecured || authenticatedEV2) {
			iv = Arrays.copyOfRange(tempIV, 0, tempIV.length);
			sessionKey = Arrays.copyOfRange(tempSessionKey, 0, tempSessionKey.length);
			authKeyNumber = saveauthKeyNumber;
			authType = saveauthType;
		}

		return appendBuffer;
	}

	/**
	 * Builds a 32-byte block: 7 random bytes, the key from keystore slot
	 * authenticationEV2KeyVersion and version authenticationEV2NonceLength, then that length byte,
	 * then zeros. The block is encrypted under the key authenticationKeyNo/authenticationEV2KeyNo.
	 */
	@Override
	public final byte[] generateDAMEncKey(byte authenticationKeyNo, byte authenticationEV2KeyNo, byte authenticationEV2KeyVersion, byte authenticationEV2NonceLength)
			throws SmartCardException
	{
		byte[] Key = CustomModules.getKeyStore().getKey(authenticationEV2KeyVersion, authenticationEV2NonceLength);
		byte[] EKey = CustomModules.getUtility().append(Key, authenticationEV2NonceLength);

		IKeyConstants.KeyType keyType = CustomModules.getKeyStore().getKeyEntry(authenticationKeyNo).getKeyType();

		byte[] random = new byte[7];

		try {
			// The random bytes come from a SecureRandom whose algorithm name is built by
			// decodeString; if the platform lacks it, null is returned.
			SecureRandom.getInstance(decodeString(92, (byte) STRING_TABLE[85], 2346)).nextBytes(random);
		}catch(NoSuchAlgorithmException nse) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
					decodeString((byte) STRING_TABLE[820], (byte) -STRING_TABLE[1177], 1786));
			return null;
		}

		byte[] masterData = new byte[32];
		Arrays.fill(masterData, (byte) 0);
		byte[] randBuffer = CustomModules.getUtility().append(
				new byte[][] { random, EKey });

		// E.g. a 16-byte key gives 7 + 16 + 1 = 24 bytes and 8 zero bytes after them; a key longer
		// than 24 bytes would overflow the 32-byte block.
		System.arraycopy(randBuffer, 0, masterData, 0, randBuffer.length);

		byte[] appKeyValue = CustomModules.getKeyStore().getKey(authenticationKeyNo, authenticationEV2KeyNo);

		DESFireEV1.AuthType saveauthType = DESFireEV1.AuthType.Native;
		int saveauthKeyNumber;
		byte[] tempIV;
		byte[] tempSessionKey;
		boolean saveplainSecured;
		boolean saveauthenticatedEV2;
		byte[] tempMacKeyAlt;

		// Session values are saved only when a session is active; otherwise sessionKey and iv keep
		// the DAM key and IV after return.
		if (!plainSecured && !authenticatedEV2) {
			tempMacKeyAlt = null;
			saveauthKeyNumber = -1;
			tempIV = null;
			tempSessionKey = null;
			saveplainSecured = false;
			saveauthenticatedEV2 = false;
		} else {
			tempIV = Arrays.copyOfRange(iv, 0, iv.length);
			tempSessionKey = Arrays.copyOfRange(sessionKey, 0, sessionKey.length);
			saveplainSecured = plainSecured;
			saveauthenticatedEV2 = authenticatedEV2;
			saveauthKeyNumber = authKeyNumber;
			saveauthType = authType;
			tempMacKeyAlt = (macKeyAlt != null) && (macKeyAlt.length != 0)
					? Arrays.copyOfRange(macKeyAlt, 0, macKeyAlt.length) : null;
		}

		// AES-128 and AES-192 keys get a 16-byte zero IV, all other types 8 bytes.
		if (CustomModules.getKeyStore().getKeyEntry(authenticationKeyNo).getKeyType() != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128
				&& CustomModules.getKeyStore().getKeyEntry(authenticationKeyNo).getKeyType() != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192)
			iv = new byte[8];
		else
			iv = new byte[16];
		Arrays.fill(iv, (byte) 00);
		sessionKey = Arrays.copyOfRange(appKeyValue, 0, appKeyValue.length);

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)),
				decodeString((byte) -STRING_TABLE[20], (byte) STRING_TABLE[21], 3008) + "32"
						+ decodeString(99, (byte) STRING_TABLE[1400], (short) STRING_TABLE[897]));

		try {
			// The base helpers are called directly, bypassing the EV2 IV override; types without a
			// case give null.
			switch (keyType) {
				case KEYSTORE_KEY_TYPE_2K3DES:
					masterData = super.computeFrameMacDes(masterData, 1);
					break;
				case KEYSTORE_KEY_TYPE_DES:
					masterData = super.computeDesMac(masterData, 1);
					break;
				case KEYSTORE_KEY_TYPE_AES128:
					masterData = super.computeSessionMac(masterData, 1);
					break;
				default:
					masterData = null;
					break;
			}
		} catch(GeneralSecurityException gse) {
			modules.getLogger().log(ILogger.LogLevel.ERROR,
					decodeString(90, (byte) STRING_TABLE[21], (short) (stringSeed | 0xb60)), gse.getMessage(), gse);
			masterData = null;
		}

		if (plainSecured || authenticatedEV2) {
			iv = Arrays.copyOfRange(tempIV, 0, tempIV.length);
			sessionKey = Arrays.copyOfRange(tempSessionKey, 0, tempSessionKey.length);
			plainSecured = saveplainSecured;
			authKeyNumber = saveauthKeyNumber;
			authType = saveauthType;
			authenticatedEV2 = saveauthenticatedEV2;
			if(tempMacKeyAlt != null)
				macKeyAlt = Arrays.copyOfRange(tempMacKeyAlt, 0, tempMacKeyAlt.length);
		}

		return masterData;
	}

	/**
	 * Returns the library version string.
	 * @return String - Library version
	 */
	@Override
	public String getLibraryVersion() {

		// Returns a fixed string built from the string table.
		return decodeString((byte) STRING_TABLE[1400], (byte) STRING_TABLE[383], 3249);
	}

	/**
	 * @return always false for this class.
	 */
	@Override
	public boolean isCardDESFireEV1() {
		return false;
	}

	/**
	 * This is used to identify the Type of the Card Scanned
	 * @return boolean: true if the version information reports a DESFire EV2 card, else false.
	 */
	@Override
	public boolean isCardDESFireEV2() {
		// Any exception from getVersion means false; otherwise true only when the reply has more
		// than 3 bytes and byte 3 is 0x12.
		byte[] aidVersion;
		try {
			aidVersion = this.getVersion();
		} catch (DESFireException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		  if (aidVersion.length > 3 && aidVersion[3] == 0x12)
			  return true;
		  else
			  return false;
	}

	/* Builds a string constant from the encoded string table. */
	private static String decodeString(int lengthBase, short startValue, int offset) {
		// Produces 100 - lengthBase bytes. The first byte is 119 - startValue, and each next byte
		// is the previous one plus STRING_TABLE[offset + 5 + k] - 1. Every byte becomes one char
		// and the result is interned.
		int length = 100 - lengthBase;
		byte[] table = STRING_TABLE;
		byte[] out = new byte[length];
		int last = length - 1;
		int position = offset + 4;
		int value = 119 - startValue;
		int count = -1;
		while (true) {
			count++;
			out[count] = (byte) value;
			position++;
			if (count == last) {
				return new String(out, 0).intern();
			}
			value = value + table[position] - 1;
		}
	}

	/**
	 * Result of getDelegatedInfo; each value is set only by the constructor and read through its
	 * getter.
	 */
	public class DelegatedInfo {
		private DESFireEV2 owner = DESFireEV2.this;
		private byte damSlotVersion = 0;
		private short quotaLimit = 0;
		private short freeBlocks = 0;
		private int appId = 0;

		public DelegatedInfo(byte damSlotVersion, short quotaLimit, short freeBlocks, int appId) {
				this.damSlotVersion = damSlotVersion;
				this.quotaLimit = quotaLimit;
				this.freeBlocks = freeBlocks;
				this.appId = appId;
		}

		public final byte getDamSlotVersion() {
			return this.damSlotVersion;
		}

		public final short getQuotaLimit() {
			return this.quotaLimit;
		}

		public final short getFreeBlocks() {
			return this.freeBlocks;
		}

		public final int getAppId() {
			return this.appId;
		}

	}
}
