/*
 * Drives a secure access module through ISO 7816-style APDUs. Each public method builds a header
 * and payload as byte arrays, wraps them in a SamCommand and sends it with the inherited
 * sendAndCheck. checkStatus then turns a failing status into a SAMException. Host authentication
 * runs a three-command challenge exchange that leaves the inherited session state (mSessionKey,
 * mMacKey, mIv, mKeyType, mSecurityLevel, mCommandCounter) ready for secured traffic, with
 * deriveSessionKey computing the final keys. Card operations come in part 1 and part 2 calls: part
 * 1 returns SAM data for the caller to relay to the card, and part 2 hands the card's reply back,
 * so they must run in that order. Payloads too large for one frame are split into 224- or 240-byte
 * chunks, and several methods mark a chunk that is followed by more with 0xAF in a header byte.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Implements the ISAMAV2 operations on top of SamCommunication, which supplies the transport
 * (sendAndCheck, checkStatus), the cipher helpers (encrypt, decrypt, generateCmac,
 * generateSessionKey) and the session fields that these methods read and overwrite.
 */
public class SamAV2 extends SamCommunication implements ISamAV2 {

	/**
	 * Both capability fields start as null and are set only by authenticateMfPlusPart2, when the
	 * SAM answers a 32-byte payload with exactly 12 bytes. The first 6 bytes go to pdCap2 and the
	 * last 6 to pcdCap2Out. Any other successful reply leaves their earlier values in place.
	 */
	public byte[] pcdCap2Out = null;
	public byte[] pdCap2 = null;
	/**
	 * Replaced at the start of every authenticateHost call with the key store held by the
	 * NxpNfcLib singleton. The key bytes and key type are then read from it.
	 */
	private IKeyStore keyStore = null;

	/**
	 * Package-private, so instances can only be created by code in this package.
	 */
	SamAV2() {

	}

	@Override
	public final byte getExtSetFlag(final byte... flags) {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[54], cryptoTable[279], 507) + flags.length);
		byte value = 0x00;
		for (int i = 0; i < flags.length; i++) {
			value |= flags[i];
		}
		return value;
	}

	/**
	 * Authenticates the host to the SAM in three exchanges. The first sends the diversification
	 * settings and receives a 12-byte challenge. The second sends a CMAC over that challenge plus
	 * 12 fresh random bytes and receives the SAM's MAC and a 16-byte encrypted value. The third
	 * sends 32 encrypted bytes and checks the SAM's 16-byte answer. A failing status at any step
	 * wipes the IV and both keys and throws SmartCardException with code 0. Cipher errors become
	 * SmartCardException with code 1, and length or MAC mismatches become SAMException with code
	 * 2.
	 */
	public void authenticateHost(final CommunicationType communicationType,
			final int pKeyNo, final int pKeyVer, final int divInputLen,
			final int divMethod, final byte[] divInput)
			throws IOException, SmartCardException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], cryptoTable[1275], 1802) + (int) communicationType.value
				+ decodeString(cryptoTable[142], cryptoTable[335], 501) + pKeyNo
				+ decodeString(cryptoTable[142], cryptoTable[87], 1342) + pKeyVer
				+ decodeString(cryptoTable[9], cryptoTable[577], 114) + divInputLen
				+ decodeString(cryptoTable[9], (byte) (cryptoTable[9] | 0x3e), (short) -cryptoTable[475]) + divMethod
				+ decodeString(cryptoTable[65], cryptoTable[577], (short) (cryptoTable[577] | 0x990))
				+ Utilities.dumpBytes(divInput));
		// Working buffers: trailer is the complete 9-byte first command, response receives the
		// host's 12 random bytes for the second command, secondAuthPart receives 16 random bytes
		// for the third, and cmd is a 5-byte header that the second and third commands reuse.
		byte[] trailer = new byte[9];
		byte[] response = new byte[12];
		byte[] secondAuthPart = new byte[16];
		byte[] cmd = new byte[5];

		keyStore = NxpNfcLib.getInstance().getKeyStore();
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString((byte) -cryptoTable[1961], cryptoTable[348], 2810));
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString((byte) -cryptoTable[1961], cryptoTable[577], (short) (cryptoTable[577] | 0x1a8))
				+ keyStore.getKeyEntry(pKeyNo).getKeyType());
		// Length checks
		if (pKeyNo < 0x00 | pKeyNo > 0x7F) {
			// Key numbers must lie in 0x00..0x7F. The non-short-circuit | still evaluates both
			// comparisons, and either one failing raises SAMException with code 2 before any
			// command is sent.
			throw new SAMException(decodeString(cryptoTable[104], (byte) -cryptoTable[61], 1964), 2);
		}
		// The version is narrowed to a byte, so only its low 8 bits select the key version in the
		// store.
		byte[] key = keyStore.getKey(pKeyNo, (byte) pKeyVer);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[1114], cryptoTable[348], (short) (cryptoTable[348] | 0x939)));
		// mSecurityLevel is reset to 0 here and set to the requested communication type only once
		// all three exchanges have succeeded. An exception anywhere in between therefore leaves it
		// at 0.
		mKeyType = keyStore.getKeyEntry(pKeyNo).getKeyType();
		mSecurityLevel = 0;
		// Only AES-128 and AES-192 keys are accepted, because deriveSessionKey builds session keys
		// only for those two types. Any other type is rejected with code 2.
		if (mKeyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128
				&& mKeyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
			throw new SAMException(decodeString(cryptoTable[1114], cryptoTable[130], 1496), 2);
		}

		if (key == null) {
			// A missing key for the given number and version stops the exchange with a
			// NullPointerException before anything is sent.
			throw new NullPointerException(decodeString(cryptoTable[104], cryptoTable[466], 1214));
		}

		// form the first auth command to send
		trailer[0] = (byte) 0x80;
		// First command layout: CLA 0x80, INS 0xA4, P1 and P2 zero, Lc 3, then three data bytes
		// (diversification input length, diversification method, communication type), and a
		// trailing 0x00 as the expected-length byte.
		trailer[1] = (byte) 0xA4;
		trailer[2] = (byte) 0x00;
		trailer[3] = (byte) 0x00;
		trailer[4] = (byte) 0x03;
		trailer[5] = (byte) divInputLen;
		trailer[6] = (byte) divMethod;
		trailer[7] = communicationType.value;
		trailer[8] = (byte) 0x00;

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[159], cryptoTable[0], 595));

		// A fresh all-zero 16-byte IV. It is zeroed again before every encrypt, decrypt or CMAC
		// step below, because each step of the protocol starts from a zero IV.
		mIv = new byte[16];

		byte[] rndBWithSecurity;
		byte[] oddBytes;
		try {
			SamCommand cmdObj = new SamCommand(trailer);
			ApduResponse responseObj = new ApduResponse();
			// sendAndCheck returns the response body and fills responseObj with the status. On a
			// bad status, the wipe-then-throw in the catch clears the IV, session key and MAC key,
			// so a failed run leaves no usable session behind. The same pattern repeats after each
			// of the three commands.
			byte[] rndB = sendAndCheck(cmdObj, responseObj);
			try {
				checkStatus(responseObj);
			} catch (SAMException e) {
				Arrays.fill(mIv, (byte) 0);
				mSessionKey = null;
				mMacKey = null;
				throw new SmartCardException(e, e.getMessage(), 0);
			}

			// The SAM's challenge must be exactly 12 bytes. A different length raises SAMException
			// with code 2.
			if (rndB.length != 12) {
				throw new SAMException(decodeString((byte) -cryptoTable[61], cryptoTable[0], 1165), 2);
			}

			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[159], (byte) -cryptoTable[475], 1105) + Utilities.dumpBytes(rndB));
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[1114], cryptoTable[335], 1353)
					+ Utilities.dumpBytes(Utilities.append(response, communicationType.value)));

			// The CMAC input is the 12-byte challenge followed by the communication-type byte (13
			// bytes), then passed through Utilities.addZeroPadding with 3. The same value is later
			// given to generateSessionKey.
			rndBWithSecurity = Utilities.addZeroPadding(Utilities.append(rndB, communicationType.value), 0x03);

			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[1822], (byte) -cryptoTable[2282], 2230)
					+ Utilities.dumpBytes(rndBWithSecurity));

			// Generate the cipher
			Arrays.fill(mIv, (byte) 0);
			// mSessionKey holds a copy of the stored key while the first two MACs are computed.
			// generateSessionKey and deriveSessionKey overwrite it later. Copying keeps the key
			// store's array out of the session state.
			mSessionKey = Arrays.copyOf(key, key.length);
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[111], 943), "" + mSessionKey.length);
			// Utilities.getOddBytes of the CMAC forms the MAC that opens the second command's
			// data.
			oddBytes = Utilities.getOddBytes(generateCmac(rndBWithSecurity));
		} catch (GeneralSecurityException e) {
			throw new SmartCardException(e, e.getMessage(), 1);
		}

		// form the second auth command
		try {
			// Fills the 12-byte response array with random bytes from a SecureRandom instance
			// whose algorithm name comes from decodeString. These bytes go into the second command
			// and into the SAM MAC check.
			SecureRandom.getInstance(decodeString((byte) -cryptoTable[61], cryptoTable[348],
					(short) (cryptoTable[348] | 0x880))).nextBytes(response);
		} catch (NoSuchAlgorithmException e) {
			NxpLogUtils.v(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[397], cryptoTable[70], (short) (cryptoTable[70] | 0x54f)));
		}

		cmd[0] = (byte) 0x80;
		cmd[1] = (byte) 0xA4;
		cmd[2] = (byte) 0x00;
		cmd[3] = (byte) 0x00;
		// Lc counts the MAC plus the 12 random bytes. With the 8-byte MAC that the later
		// comparison against the SAM's reply expects, Lc is 8 + 12 = 20 (0x14).
		cmd[4] = (byte) (oddBytes.length + 12);

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[159], cryptoTable[0], cryptoTable[70]));

		// Second command: the 5-byte header, the MAC, the 12 random bytes and a trailing 0x00
		// expected-length byte.
		SamCommand cmdObj = new SamCommand(Utilities.append(new byte[][]{cmd, oddBytes, response, {0x00}}));
		ApduResponse responseObj = new ApduResponse();
		byte[] dataReceived = sendAndCheck(cmdObj, responseObj);
		try {
			checkStatus(responseObj);
		} catch (SAMException e) {
			Arrays.fill(mIv, (byte) 0);
			mSessionKey = null;
			mMacKey = null;
			throw new SmartCardException(e, e.getMessage(), 0);
		}

		// The reply must be exactly 24 bytes: bytes 0..7 are the SAM's MAC and bytes 8..23 are 16
		// enciphered bytes that are decrypted below.
		if (dataReceived.length != 24) {
			throw new SAMException(decodeString((byte) -cryptoTable[61], cryptoTable[62],
					(short) (cryptoTable[62] | 0x300)), 2);
		}

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[159], (byte) (flagMask & 0x7b), 3215) + Utilities.dumpBytes(dataReceived));
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[1114], cryptoTable[335], 1353)
				+ Utilities.dumpBytes(Utilities.append(response, communicationType.value)));
		byte[] calculatedMac;
		try {
			// The expected SAM MAC is computed like the host's, but over the host's own 12 random
			// bytes plus the communication-type byte, still keyed with the stored key that
			// mSessionKey holds at this point.
			calculatedMac = Utilities.getOddBytes(generateCmac(Utilities.addZeroPadding(Utilities.append(
					response, communicationType.value), 3)));
		} catch (GeneralSecurityException e) {
			throw new SmartCardException(e, e.getMessage(), 1);
		}

		// A MAC mismatch throws SAMException with code 2. Unlike a status failure, it does not
		// wipe the IV or keys first.
		if (!Arrays.equals(calculatedMac, Arrays.copyOfRange(dataReceived, 0, 8))) {
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[159], cryptoTable[1822], 3161));
			throw new SAMException(decodeString(cryptoTable[159], cryptoTable[1822], 3161), 2);
		}

		try {
			// generateSessionKey combines the host's 12 random bytes, the padded SAM challenge and
			// the key type into an intermediate key. That key decrypts the 16-byte tail of the SAM
			// reply with a zero IV.
			mSessionKey = generateSessionKey(response, rndBWithSecurity, mKeyType);
			Arrays.fill(mIv, (byte) 0);
			byte[] decryptedRndB = decrypt(Arrays.copyOfRange(dataReceived, 8, dataReceived.length));

			try {
				SecureRandom.getInstance(decodeString((byte) -cryptoTable[61], cryptoTable[348],
						(short) (cryptoTable[348] | 0x880))).nextBytes(secondAuthPart);
			} catch (NoSuchAlgorithmException e) {
				NxpLogUtils.e(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
						decodeString(cryptoTable[397], cryptoTable[70], (short) (cryptoTable[70] | 0x54f)));
			}

			// The plaintext for the third command is the 16 new random bytes followed by the
			// output of Utilities.rotateTwoByteLeft on the decrypted 16 bytes, 32 bytes in total.
			byte[] toEncipher = Utilities.append(secondAuthPart, Utilities.rotateTwoByteLeft(decryptedRndB));

			Arrays.fill(mIv, (byte) 0);
			byte[] rndAEnc = encrypt(toEncipher);

			// 0x20 = 32 is the Lc for the third command and matches the 16 + 16 byte plaintext
			// encrypted just above.
			cmd[4] = 0x20;
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[159], cryptoTable[0], 2144));
			cmdObj = new SamCommand(Utilities.append(new byte[][]{cmd, rndAEnc, {0}}));
			responseObj = new ApduResponse();
			dataReceived = sendAndCheck(cmdObj, responseObj);

			try {
				checkStatus(responseObj);
			} catch (SAMException e) {
				Arrays.fill(mIv, (byte) 0);
				mSessionKey = null;
				mMacKey = null;
				throw new SmartCardException(e, e.getMessage(), 0);
			}

			// The final SAM reply must be exactly 16 bytes. It is decrypted with a zero IV under
			// the intermediate key.
			if (dataReceived.length != 16) {
				throw new SAMException(decodeString((byte) -cryptoTable[61], cryptoTable[0], 1165), 2);
			}
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[159], (byte) (flagMask & 0x7b), 2702) + Utilities.dumpBytes(dataReceived));
			Arrays.fill(mIv, (byte) 0);
			byte[] rndAResponse = decrypt(dataReceived);

			// The SAM must return the host's 16 random bytes shifted: reply bytes 0..12 must equal
			// random bytes 2..14, and reply bytes 14 and 15 must equal random bytes 0 and 1. Any
			// mismatch is SAMException with code 2.
			if (!Arrays.equals(Arrays.copyOfRange(rndAResponse, 0, 13), Arrays.copyOfRange(secondAuthPart, 2, 15))) {
				throw new SAMException(decodeString((byte) -cryptoTable[61], cryptoTable[130], 2748), 2);
			}
			if (secondAuthPart[0] != rndAResponse[14] || secondAuthPart[1] != rndAResponse[15]) {
				throw new SAMException(decodeString((byte) -cryptoTable[61], cryptoTable[130], 2748), 2);
			}

			// The stored key is put back into mSessionKey before deriveSessionKey runs its encrypt
			// calls. deriveSessionKey then replaces both mSessionKey and mMacKey with the derived
			// keys.
			mSessionKey = Arrays.copyOf(key, key.length);
			deriveSessionKey(mKeyType, secondAuthPart, decryptedRndB);

			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString((byte) -cryptoTable[61], (byte) -cryptoTable[2282], 2794));
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString((byte) -cryptoTable[61], (byte) -cryptoTable[2282], 1786));
		} catch (GeneralSecurityException e) {
			throw new SmartCardException(e, e.getMessage(), 1);
		}

		// Success path only: the IV is zeroed, the command counter restarts at 0, and the security
		// level becomes the communication type's byte (0, 1 or 2), marking the session as
		// established.
		Arrays.fill(mIv, (byte) 0);

		mCommandCounter = 0;
		mSecurityLevel = communicationType.value;
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], cryptoTable[397], 1055));
	}

	@Override
	public void changeKeyEntry(int keyEntryNoToChange, int noOfKeyEntries,
							   int maxKeyEntrySize, byte missingAuthDelayBitMask, byte[] missingAuthDelayValsArray,
							   byte newKeyEntryNoToChange, byte symmetricOrAsymmetricKeyTypes, byte optionType,
							   byte keyEntryChangabilityAccessCondition, byte[] AES128ConfigSessionSettings,
							   byte[] changeKeyValue, byte changeKeyVersion) throws GeneralSecurityException,
	SmartCardException {
		// Passes every argument through unchanged to SamCommunication.changeKeyEntry, so all
		// validation and command building happen there.
		super.changeKeyEntry(keyEntryNoToChange, noOfKeyEntries,
				maxKeyEntrySize, missingAuthDelayBitMask,
				missingAuthDelayValsArray, newKeyEntryNoToChange,
				symmetricOrAsymmetricKeyTypes, optionType,
				keyEntryChangabilityAccessCondition,
				AES128ConfigSessionSettings, changeKeyValue, changeKeyVersion);

	}

	/**
	 * Derives the session and MAC keys from the two random numbers exchanged
	 * during host authentication.
	 *
	 * @param keyType
	 *            type of the authentication key (AES128 or AES192)
	 * @param pRandA
	 *            RndA generated by the host
	 * @param pRandB
	 *            RndB received from the SAM
	 */
	private void deriveSessionKey(final IKeyConstants.KeyType keyType,
			final byte[] pRandA, final byte[] pRandB)
					throws GeneralSecurityException, SAMException {
		// Each 16-byte derivation block mixes 5 bytes of RndA, 5 bytes of RndB and 5 more bytes of
		// RndA, XORs its tail with RndB, and ends in a type constant. Both inputs must therefore
		// hold at least 16 bytes. In authenticateHost they are the 16-byte secondAuthPart and the
		// 16-byte decrypted SAM value.
		byte[] keyData = new byte[16];
		byte[] keyDataThree = new byte[16];
		byte[] keyDataTwo = new byte[16];
		byte[] keyDataFour = new byte[16];

		// First block: bytes 0..4 are RndA[11..15], bytes 5..9 are RndB[11..15], and bytes 10..14
		// are RndA[4..8].
		System.arraycopy(pRandA, 11, keyData, 0, 5);
		System.arraycopy(pRandB, 11, keyData, 5, 5);
		System.arraycopy(pRandA, 4, keyData, 10, 5);

		// For i = 4..9, keyData[10..15] is XORed with RndB[4..9]. For example, keyData[10] becomes
		// RndA[4] ^ RndB[4]. Byte 15 is overwritten by the type constant afterwards.
		for (int i = 4; i <= 9; i++) {
			keyData[i + 6] = (byte) (keyData[i + 6] ^ pRandB[i]);
		}

		// Second block: RndA[7..11], RndB[7..11] and RndA[0..4], with bytes 10..15 then XORed with
		// RndB[0..5].
		System.arraycopy(pRandA, 7, keyDataTwo, 0, 5);
		System.arraycopy(pRandB, 7, keyDataTwo, 5, 5);
		System.arraycopy(pRandA, 0, keyDataTwo, 10, 5);

		for (int i = 0; i <= 5; i++) {
			keyDataTwo[i + 10] = (byte) (keyDataTwo[i + 10] ^ pRandB[i]);
		}

		// A new zero IV, so every encrypt call below starts from the same zero IV.
		mIv = new byte[16];
		byte[] key;

		if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128) {
			// AES-128: constants 0x81 and 0x82 finish the two blocks. Each block encrypts to one
			// 16-byte key, the first for the session and the second for MACs.
			keyData[15] = (byte) 0x81;
			keyDataTwo[15] = (byte) 0x82;

			key = encrypt(keyData);
			mMacKey = encrypt(keyDataTwo);

		} else if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
			// AES-192 needs 24-byte keys. The session key comes from blocks ending in 0x83 and
			// 0x84, and the MAC key from blocks ending in 0x85 and 0x86.
			keyData[15] = (byte) 0x83;
			keyDataTwo[15] = (byte) 0x85;

			// Third block: RndA[10..14], RndB[10..14] and RndA[5..9], with bytes 10..15 XORed with
			// RndB[5..10].
			System.arraycopy(pRandA, 10, keyDataThree, 0, 5);
			System.arraycopy(pRandB, 10, keyDataThree, 5, 5);
			System.arraycopy(pRandA, 5, keyDataThree, 10, 5);

			for (int i = 5; i <= 10; i++) {
				keyDataThree[i + 5] = (byte) (keyDataThree[i + 5] ^ pRandB[i]);
			}

			keyDataThree[15] = (byte) 0x84;

			// Fourth block: RndA[6..10], RndB[6..10] and RndA[1..5], with bytes 10..15 XORed with
			// RndB[1..6].
			System.arraycopy(pRandA, 6, keyDataFour, 0, 5);
			System.arraycopy(pRandB, 6, keyDataFour, 5, 5);
			System.arraycopy(pRandA, 1, keyDataFour, 10, 5);

			for (int i = 1; i <= 6; i++) {
				keyDataFour[i + 9] = (byte) (keyDataFour[i + 9] ^ pRandB[i]);
			}

			keyDataFour[15] = (byte) 0x86;

			// key1 and key2 become the session key halves; key3 and key4 become the MAC key
			// halves. All four are encrypted with the same IV and cipher state.
			byte[] key1 = encrypt(keyData);
			byte[] key2 = encrypt(keyDataThree);
			byte[] key3 = encrypt(keyDataTwo);
			byte[] key4 = encrypt(keyDataFour);

			// 24 byte keys are built from two overlapping 16 byte blocks
			key = new byte[24];
			// The 24-byte key is key1[0..7], then key1[8..15] XOR key2[0..7], then key2[8..15].
			// The two 16-byte outputs overlap by 8 bytes.
			System.arraycopy(key1, 0, key, 0, 16);

			for (int i = 0; i <= 7; i++) {
				key[i + 8] = (byte) (key[i + 8] ^ key2[i]);
			}

			System.arraycopy(key2, 8, key, 16, 8);

			mMacKey = new byte[24];
			// The MAC key is built the same way: key3[0..7], then key3[8..15] XOR key4[0..7], then
			// key4[8..15].
			System.arraycopy(key3, 0, mMacKey, 0, 16);

			for (int i = 0; i <= 7; i++) {
				mMacKey[i + 8] = (byte) (mMacKey[i + 8] ^ key4[i]);
			}

			System.arraycopy(key4, 8, mMacKey, 16, 8);
		} else {
			// Any other key type yields a null session key and leaves mMacKey as it was.
			// authenticateHost rejects other types before it gets this far.
			key = null;
		}

		// Assigned only after every encrypt call above, so mSessionKey keeps its value from before
		// the call throughout the derivation.
		mSessionKey = key;

	}

	/**
	 * Part one of a card authentication through the SAM (INS 0x1C). It sends the caller's data
	 * plus key references and returns the SAM's 9-byte answer for the caller to forward to the
	 * card. A different answer length raises IOException.
	 */
	public final byte[] authenticateMFpart1(byte mode, byte[] data,
			int publicCardKeyLength, int privateCardBlockNumber,
			int privateCardKeyNumber, int pcdKeyNumber, byte[] pcdKeyVersion,
			int pcdReference) throws IOException, SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], cryptoTable[1114], 373) + (int) mode
				+ decodeString(cryptoTable[130], cryptoTable[1], 349) + Utilities.dumpBytes(data)
				+ decodeString(cryptoTable[142], cryptoTable[335], 2334) + publicCardKeyLength);
		byte auth_two = 0x00;
		byte[] header = new byte[5];
		byte[] auth_one = new byte[4];

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x1C;
		header[2] = (byte) 0x00;
		header[3] = (byte) 0x00;

		if (mode == 0x01) {
			// Lc is fixed rather than computed: 0x0E with the extra reference byte of mode 1, and
			// 0x0D otherwise. The data and pcdKeyVersion lengths plus the 4 key bytes must add up
			// to 13 for the command to be consistent.
			auth_two = 0x0E;
		} else {
			auth_two = 0x0D;
		}

		header[4] = auth_two;
		auth_one[0] = (byte) publicCardKeyLength;
		auth_one[1] = (byte) privateCardBlockNumber;

		// Only private key numbers 0x0A and 0x0B are accepted. Anything else raises IOException
		// before sending.
		if (privateCardKeyNumber == 0xA) {
			auth_one[2] = (byte) 0x0A;
		} else if (privateCardKeyNumber == 0x0B) {
			auth_one[2] = (byte) 0x0B;
		} else {
			throw new IOException(decodeString(cryptoTable[390], (byte) (cryptoTable[390] | 0x10), 738));
		}

		auth_one[3] = (byte) pcdKeyNumber;
		// Payload order: header, caller data, the four key bytes and pcdKeyVersion. In mode 1 the
		// pcdReference byte follows, and a 0x00 expected-length byte always closes the command.
		byte[] cmdb = Utilities.append(new byte[][]{
				header, data, auth_one, pcdKeyVersion
		});

		if (mode == 0x01) {
			cmdb = Utilities.append(cmdb, (byte) pcdReference);
		}
		byte[] cmd = Utilities.append(cmdb, (byte) 0x00);
		SamCommand cmdObj = new SamCommand(cmd);
		ApduResponse responseObj = new ApduResponse();
		byte[] data1 = sendAndCheck(cmdObj, responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[56], cryptoTable[223], 2479) + Utilities.dumpBytes(data1));
		checkStatus(responseObj);
		if (data1.length != 9) {
			throw new IOException(decodeString(cryptoTable[390], (byte) (flagMask & 0x7c), 2582));
		}
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], cryptoTable[1114], 2533));
		return data1;
	}

	public final void authenticateMFpart2(byte[] prevData)
			throws SAMException {
		// Sends the card's answer from part one through the three-argument SamCommand constructor
		// with 0x1C and 0x05. Only the status is checked, and the response body is just logged.
		SamCommand cmdObj = new SamCommand((byte) 0x1C, (byte) 0x05, prevData);
		ApduResponse responseObj = new ApduResponse();
		byte[] data1 = sendAndCheck(cmdObj, responseObj);

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				"" + Utilities.dumpBytes(data1));
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], cryptoTable[1114], 3243));
	}

	public final void changeKeyMifare(int modeCode, int keyNumber, int pcdKeyLen,
			int pcdKeyNo, byte[] pcdKeyVersion, byte[] data, int lc,
			byte[] cardUIDLengthKey) throws SAMException {

		// Eight header bytes: CLA 0x80, INS 0xC5, P1, P2, Lc, then key number, PCD key length and
		// PCD key number. P1 and Lc are adjusted below according to the mode code.
		byte[] header = {
				(byte) 0x80, (byte) 0xC5, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) keyNumber,
				(byte) pcdKeyLen, (byte) pcdKeyNo
		};

		// Mode 2 sets P1 bit 1 and mode 4 sets P1 bit 2. Both start Lc at 5 so that the extra data
		// and length byte appended later are counted.
		if (modeCode == 0x02) {
			header[2] |= (1 << 1);
			header[4] = (byte) (0x05);
		}
		if (modeCode == 0x04) {
			header[2] |= (1 << 2);
			header[4] = (byte) (0x05);
		}

		byte[] cmd = null;
		if (modeCode == 0x01) {
			if (modeCode == 0x08) {
				header[3] |= (1 << 0);
			}
			// In mode 1 no key version is appended and Lc grows by 3. All other modes append
			// pcdKeyVersion and add 7. For example, mode 2 gives Lc 5 + 7 = 12 (0x0C), and mode 1
			// gives Lc 3.
			header[4] = (byte) (header[4] + 0x03);
			cmd = header;
		} else {
			header[4] = (byte) (header[4] + 0x07);
			cmd = Utilities.append(header, pcdKeyVersion);
		}

		// Only modes 2 and 4 leave P1 nonzero, so only they append the data block followed by the
		// single lc byte.
		if (header[2] != 0) {
			cmd = Utilities.append(Utilities.append(cmd, data), (byte) lc);
		}

		cmd = Utilities.append(cmd, (byte) 0x00);
		SamCommand cmdObj = new SamCommand(cmd);
		ApduResponse responseObj = new ApduResponse();
		byte[] data1 = sendAndCheck(cmdObj, responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[56], cryptoTable[81], 2302) + Utilities.dumpBytes(data1));
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[1033], (byte) -cryptoTable[475], 1262));
	}

	@Override
	public final byte[] authenticateMfPlusPart1(byte mode, int schemeType,
			int authKeyNumber, byte[] capabilitiesForPCD,
			byte[] capabilitiesForPICC) throws SAMException {
		byte[] cmd;
		byte[] header = new byte[7];

		// Side effect: the inherited mKeyNo takes the scheme type, so later operations that read
		// it see the value from this call.
		mKeyNo = schemeType;
		int lastPay = 0;
		int hdrLen = 0;

		if (capabilitiesForPICC != null) {
			lastPay = capabilitiesForPICC.length;

		}

		// Mode bit 0x02 selects the 22-byte header form and the 40-byte reply. Without it the form
		// is 16 bytes and the reply must be 32 bytes.
		if ((mode & 0x02) == 0x02) {
			hdrLen = 22;

		} else {
			hdrLen = 16;

		}

		header[0] = (byte) 0x80;
		header[1] = (byte) 0xA3;
		header[2] = (byte) 0x00;
		header[3] = (byte) 0x00;
		// Lc = header form length + 2 + PICC capability length. For example, mode 0x02 with 6 PICC
		// capability bytes gives 22 + 2 + 6 = 30 (0x1E).
		header[4] = (byte) (hdrLen + 0x02 + lastPay);
		header[5] = (byte) schemeType;
		header[6] = (byte) authKeyNumber;
		// P1 bits are built from the inputs: bit 0 when PICC capabilities are given, bit 1 when
		// mode bit 0 is clear, bit 2 for mode 0x04, and bits 2 and 3 together for mode 0x08.
		if (lastPay != 0) {
			header[2] |= (1 << 0);
		}
		if (!((mode & 0x01) == 1)) {
			header[2] |= (1 << 1);
		}
		if ((mode & 0x04) == 0x04) {
			header[2] |= (1 << 2);
		}
		if ((mode & 0x08) == 0x08) {
			header[2] |= (1 << 2 | 1 << 3);
		}

		// The PCD capabilities are always appended, and the closing 0x00 goes after the PICC
		// capabilities when they exist. capabilitiesForPCD must therefore not be null.
		if (capabilitiesForPICC != null) {
			cmd = Utilities.append(new byte[][]{
					header,
					capabilitiesForPCD,
					Utilities.append(capabilitiesForPICC, (byte) 0x00)
			});
		} else {
			cmd = Utilities.append(header, Utilities.append(capabilitiesForPCD, (byte) 0x00));
		}
		SamCommand cmdObj = new SamCommand(cmd);
		ApduResponse responseObj = new ApduResponse();
		byte[] data = sendAndCheck(cmdObj, responseObj);

		int length = data.length;
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				"" + Utilities.dumpBytes(data));
		checkStatus(responseObj);
		// The reply length must match the mode: 40 bytes with mode bit 0x02, 32 otherwise. Any
		// other length raises SAMException with code 2. The copy into a fresh array of the same
		// size returns a separate array with the same bytes.
		if ((mode & 0x02) == 0x02) {
			if (length != 40) {
				throw new SAMException(
						decodeString((byte) -cryptoTable[61], (byte) -cryptoTable[475], 2661), 2);
			}
			byte returnData[] = new byte[40];
			System.arraycopy(data, 0, returnData, 0, length);
			data = returnData;
		} else {
			if (length != 32) {
				throw new SAMException(
						decodeString((byte) -cryptoTable[61], (byte) -cryptoTable[475], 2661), 2);
			}
			byte returnData[] = new byte[32];
			System.arraycopy(data, 0, returnData, 0, length);
			data = returnData;
		}
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], (byte) (flagMask & 0x72), cryptoTable[1012]));
		return data;
	}

	@Override
	public final void authenticateMfPlusPart2(byte[] prevData)
			throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], cryptoTable[1822], 2894) + Utilities.dumpBytes(prevData));
		byte[] header = new byte[5];
		// Lc is the length of the card's answer, so prevData must not be null.
		int lastPayLoadLen = prevData.length;

		header[0] = (byte) 0x80;
		header[1] = (byte) 0xA3;
		header[2] = (byte) 0x00;
		header[3] = (byte) 0x00;
		header[4] = (byte) lastPayLoadLen;
		byte[] cmd = Utilities.append(header, Utilities.append(prevData, (byte) 0x00));
		SamCommand cmdObj = new SamCommand(cmd);
		ApduResponse responseObj = new ApduResponse();
		byte[] data = sendAndCheck(cmdObj, responseObj);

		int length = data.length;
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				"" + Utilities.dumpBytes(data));
		checkStatus(responseObj);
		// An empty reply is accepted and leaves the capability fields untouched. A non-empty reply
		// must be 12 bytes in answer to a 32-byte payload, otherwise SAMException with code 0 is
		// thrown.
		if (length != 0) {

			if (length == 12 & lastPayLoadLen == 32) {
				pdCap2 = Arrays.copyOfRange(data, 0, 6);
				NxpLogUtils.i(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
						decodeString((byte) -cryptoTable[689], (byte) ((byte) -cryptoTable[689] | 6), 2267)
						+ Utilities.dumpBytes(pdCap2));
				pcdCap2Out = Arrays.copyOfRange(data, 6, 12);
				NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
						decodeString((byte) -cryptoTable[689], (byte) -cryptoTable[2527], 2282)
						+ Utilities.dumpBytes(pcdCap2Out));
			} else {
				throw new SAMException(decodeString((byte) -cryptoTable[61], cryptoTable[1221], 2382), 0);
			}

		}
		// Set after any successful second part, telling the inherited code to address keys by
		// index from now on.
		mUseKeyIndex = true;
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], (byte) (flagMask & 0x72),
						(short) ((byte) (flagMask & 0x72) | 0x404)));
	}

	@Override
	public byte[] combinedReadMfPlus(final byte communicationSetting, final byte[] cmdHeader)
			throws SAMException {
		byte[] header = new byte[5];
		byte[] cmd;
		int lengthOfFields = cmdHeader.length;

		// The header is filled only when bit 6 of the setting is clear. Bit 2 sets P1 bit 0 and
		// bit 3 sets P1 bit 1, so a setting of 0x0C gives P1 0x03. Lc is the length of cmdHeader.
		if ((communicationSetting & (1 << 6)) != (1 << 6)) {
			header[0] = (byte) 0x80;
			header[1] = (byte) 0x33;
			header[2] = (byte) 0x00;
			if ((communicationSetting & (1 << 2)) == (1 << 2)) {

				header[2] |= (1 << 0);
			}
			if ((communicationSetting & (1 << 3)) == (1 << 3)) {

				header[2] |= (1 << 1);
			}
			header[3] = (byte) 0x00;
			header[4] = (byte) lengthOfFields;

		}

		// The command is the header, the caller's bytes and a 0x00 expected-length byte. The SAM's
		// response body is returned without a length check.
		cmd = Utilities.append(new byte[][]{header, cmdHeader, {0x00}});
		SamCommand cmdObj = new SamCommand(cmd);
		ApduResponse responseObj = new ApduResponse();
		byte[] data = sendAndCheck(cmdObj, responseObj);

		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[1033], (byte) -cryptoTable[475], 2312));
		return data;
	}

	@Override
	public byte[] combinedWriteMfPlus(final byte pCommunicationSetting,
			final byte[] pCmdHeader) throws SAMException {

		byte[] cmd;
		byte[] header = new byte[5];
		int lengthOfFields = pCmdHeader.length;

		// Same header scheme as the combined read, with INS 0x34, and only setting bit 2 maps to
		// P1 bit 0.
		if ((pCommunicationSetting & (1 << 6)) != (1 << 6)) {
			header[0] = (byte) 0x80;
			header[1] = (byte) 0x34;
			header[2] = (byte) 0x00;

			if ((pCommunicationSetting & (1 << 2)) == (1 << 2)) {
				header[2] |= (1 << 0);

			}

			header[3] = (byte) 0x00;
			header[4] = (byte) lengthOfFields;
		}

		// A setting with bit 7 set raises SAMException with code 2 before anything is sent.
		if ((pCommunicationSetting & (1 << 7)) == (1 << 7)) {
			throw new SAMException(
					decodeString(cryptoTable[683], (byte) -cryptoTable[689], 352), 2);
		} else {
			cmd = Utilities.append(new byte[][]{header, pCmdHeader, {0x00}});
		}

		SamCommand cmdObj = new SamCommand(cmd);
		ApduResponse responseObj = new ApduResponse();
		byte[] data = sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[1033], cryptoTable[397], 399));
		return data;

	}

	/**
	 * Change Key Functionality on a MF Plus card.
	 *
	 * @param pKeyNoDes
	 *            key no to be changed to the source key.
	 * @param pVerNewKey
	 *            version for the key pKeyNoDes
	 * @param pInfo
	 *            Part of PCDCap2 or PDCap2 or Not Used depending upon the
	 *            requirement for card auth.
	 * @param pDivInput
	 *            diversification Input
	 * @return Data Received from the SAM if any.
	 */
	@Override
	public byte[] changeKeyMfPlusPart1(final byte pKeyNoDes, final int pVerNewKey,
			final int pInfo, final int pModeCode, final byte[] pDivInput)
			throws SAMException {
		byte header[] = new byte[5];
		byte lastPayLoad[] = new byte[5];
		byte cmd[];
		byte[] data;
		// The diversification input is optional: a null or empty array leaves lastPayLen at 0, so
		// no diversification bytes are sent and P1 bit 1 stays clear.
		int lastPayLen = 0;
		if (pDivInput != null) {
			lastPayLen = pDivInput.length;
		}

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x35;
		header[2] = (byte) 0x00;
		header[3] = (byte) 0x00;
		// Lc covers the 5 fixed payload bytes plus the diversification input. For example, 8 input
		// bytes give Lc 13 (0x0D).
		header[4] = (byte) (lastPayLen + 5);

		if (lastPayLen != 0) {
			header[2] |= (1 << 1);
		}

		lastPayLoad[0] = pKeyNoDes;
		// The new key version is sent low byte first, so version 0x0102 becomes bytes 0x02, 0x01.
		// Versions above 0xFFFF lose their upper bits.
		lastPayLoad[1] = (byte) pVerNewKey;
		lastPayLoad[2] = (byte) (pVerNewKey >> 8);
		lastPayLoad[3] = (byte) pInfo;
		lastPayLoad[4] = (byte) pModeCode;

		// The two branches differ only in whether the diversification input sits between the fixed
		// payload and the closing 0x00. Both return the SAM's response body.
		if (lastPayLen != 0) {
			cmd = Utilities.append(new byte[][]{
					header, lastPayLoad, pDivInput, {0x00}
			});
			SamCommand cmdObj = new SamCommand(cmd);
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		} else {
			cmd = Utilities.append(new byte[][]{
					header, lastPayLoad, {0x00}
			});
			SamCommand cmdObj = new SamCommand(cmd);
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		}
		return (data);
	}

	/**
	 * Change Key Functionality on a MF Plus card.
	 *
	 * @param pData
	 *            data passed on to the SAM for the second part of the key
	 *            change started with changeKeyMfPlusPart1(byte, int, int, int, byte[]).
	 */
	@Override
	public void changeKeyMfPlusPart2(byte[] pData) throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[1033], cryptoTable[1822], 2720) + Utilities.dumpBytes(pData));
		byte[] cmd;
		byte[] header = new byte[5];
		int lengthDivInput = 0;
		byte[] data;

		if (pData != null) {
			lengthDivInput = pData.length;
		}

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x35;
		// P1 0x01 marks this as the second half of the key change started with P1 0x00. Lc is the
		// length of pData, or 0 when pData is null.
		header[2] = (byte) 0x01;
		header[3] = (byte) 0x00;
		header[4] = (byte) lengthDivInput;

		cmd = Utilities.append(new byte[][]{header, pData, {0x00}});
		SamCommand cmdObj = new SamCommand(cmd);
		ApduResponse responseObj = new ApduResponse();
		data = sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);
		NxpLogUtils.i(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[1033], cryptoTable[1822], 2720) + Utilities.dumpBytes(data));
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[1033], cryptoTable[1221], 2948));
	}

	@Override
	public final byte getPiccAuthModeFlag(final byte... flags) {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[54], cryptoTable[177], 2059) + flags.length);
		// Same OR-combination as getExtSetFlag: no flags give 0x00, and each flag's bits are added
		// once.
		byte value = 0x00;
		for (int i = 0; i < flags.length; i++) {
			value |= flags[i];
		}
		return value;
	}

	@Override
	public byte[] authenticatePICCPart1(final byte authMode, final int keyNo, final int keyVersion,
			final byte[] piccResponse, final byte[] divInput) throws SAMException {
		byte[] header = new byte[5];
		byte[] keyInfo = new byte[2];
		// A null card response counts as length 0. The Lc below adds 2 for the key number and
		// version bytes: a 16-byte response with 8 diversification bytes gives 26 (0x1A).
		int responseLen = piccResponse != null ? piccResponse.length : 0;
		int divInputLen;
		if (divInput != null) {
			divInputLen = divInput.length;
		} else {
			divInputLen = 0;
		}
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x0A;
		header[2] = authMode;
		header[3] = (byte) 0x00;
		header[4] = (byte) (responseLen + 2 + divInputLen);
		keyInfo[0] = (byte) keyNo;
		keyInfo[1] = (byte) keyVersion;
		byte[] data;
		// The diversification input goes after the card response only when authMode is exactly
		// 0x01 and the input is non-empty.
		if (authMode == 0x01 && divInputLen != 0) {
			SamCommand cmdObj = new SamCommand(Utilities.append(new byte[][]{
					header, keyInfo, piccResponse, divInput, {0x00}
			}));
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		} else {
			SamCommand cmdObj = new SamCommand(Utilities.append(new byte[][]{
					header, keyInfo, piccResponse, {0x00}
			}));
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		}
		// The SAM's reply must be 16 or 32 bytes. Anything else raises SAMException with code 2.
		if (data.length != 16 && data.length != 32) {
			throw new SAMException(decodeString((byte) -cryptoTable[61], cryptoTable[1357],
					(short) (cryptoTable[1357] | 0x987)), 2);
		}
		return data;
	}

	@Override
	public void authenticatePICCPart2(final byte[] piccResponse) throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], (byte) -cryptoTable[2527], 845) + Utilities.dumpBytes(piccResponse));
		byte[] header = new byte[5];
		int length = piccResponse != null ? piccResponse.length : 0;
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x0A;
		header[2] = (byte) 0x00;
		header[3] = (byte) 0x00;
		// Lc is the card response length (0 when null). Unlike most commands here, no trailing
		// expected-length byte is appended.
		header[4] = (byte) length;
		SamCommand cmdObj = new SamCommand(Utilities.append(header, piccResponse));
		ApduResponse responseObj = new ApduResponse();
		byte[] data = sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], (byte) -cryptoTable[2527], 845) + Utilities.dumpBytes(data));
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], cryptoTable[1822], (short) (cryptoTable[1822] | 0x60e)));
	}

	@Override
	public byte[] isoAuthenticatePICCPart1(final int authMode, final int keyNo, final int keyVersion,
			final byte[] piccResponse, final byte[] divInput) throws SAMException {
		byte[] header = new byte[5];
		byte[] keyInfo = new byte[2];
		int divInputLen;
		if (divInput != null) {
			divInputLen = divInput.length;
		} else {
			divInputLen = 0;
		}
		int responseLen = piccResponse != null ? piccResponse.length : 0;
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x8E;
		header[2] = (byte) authMode;
		header[3] = (byte) 0x00;
		// Lc is computed as in authenticatePICCPart1, but with INS 0x8E. When diversification is
		// used, its bytes come before the card response rather than after it.
		header[4] = (byte) (responseLen + 2 + divInputLen);
		keyInfo[0] = (byte) keyNo;
		keyInfo[1] = (byte) keyVersion;
		byte[] data;
		if (authMode == 0x01 && divInputLen != 0) {
			SamCommand cmdObj = new SamCommand(Utilities.append(new byte[][]{
					header, keyInfo, divInput, piccResponse, {0x00}
			}));
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		} else {
			SamCommand cmdObj = new SamCommand(Utilities.append(new byte[][]{
					header, keyInfo, piccResponse, {0x00}
			}));
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		}
		// This variant expects a 24- or 48-byte SAM reply. Anything else raises SAMException with
		// code 2.
		if (data.length != 24 && data.length != 48) {
			throw new SAMException(decodeString((byte) -cryptoTable[61], cryptoTable[1357],
					(short) (cryptoTable[1357] | 0x987)), 2);
		}
		return data;
	}

	@Override
	public void isoAuthenticatePICCPart2(final byte[] piccResponse) throws SAMException {
		byte[] header = new byte[5];
		int length = piccResponse != null ? piccResponse.length : 0;
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x8E;
		header[2] = (byte) 0x00;
		header[3] = (byte) 0x00;
		// Like authenticatePICCPart2, the card's reply is sent without a trailing expected-length
		// byte, and the response is only logged.
		header[4] = (byte) length;
		SamCommand cmdObj = new SamCommand(Utilities.append(header, piccResponse));
		ApduResponse responseObj = new ApduResponse();
		byte[] data = sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], (byte) -cryptoTable[2527], 845) + Utilities.dumpBytes(data));
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[104], cryptoTable[432], (short) (cryptoTable[432] | 0xb01)));
	}

	/**
	 * This API will return the Key Comparison method component of the Key
	 * Settings for ISO PICC/EV1
	 *
	 * @param pKeyCompMethod
	 *            flags to be combined into the Key Comparison type.
	 * @return the OR of all the flags passed.
	 */
	@Override
	public final byte getPiccKeyCompMethod(final byte... pKeyCompMethod) {

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[9], cryptoTable[1479], 452) + pKeyCompMethod.length);
		// Passing no flags returns 0x00. For example, 0x02 and 0x01 give 0x03.
		byte value = 0x00;
		for (int i = 0; i < pKeyCompMethod.length; i++) {
			value |= pKeyCompMethod[i];
		}

		return value;
	}

	/**
	 * This API will return the combined setting which is the Key Settings to be
	 * set for PICC/EV1 for ISO/AES type.
	 *
	 * @param pKeySettings
	 *            key settings, only the lower nibble is used.
	 *
	 * @param pUseAES
	 *            Key Settings can either be specified for AES cards or ISO
	 *            cards.
	 * @return This will return the Key Settings to be applied to the Card.
	 *
	 */

	@Override
	public final byte getPiccKeyConfig(final byte pKeySettings, final boolean pUseAES) {

		byte KeySettings;

		// The upper nibble of pKeySettings is discarded, and bit 4 is then set only for AES. For
		// example, 0x2F with pUseAES true gives 0x1F, and with false gives 0x0F.
		KeySettings = (byte) (pKeySettings & 0x0F);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[54], cryptoTable[466], 1688) + (int) pKeySettings
				+ decodeString(cryptoTable[1415], cryptoTable[397], 644) + pUseAES);
		if (pUseAES) {
			KeySettings |= (0x01 << 4);
		} else {
			KeySettings |= (0x00 << 4);
		}

		return KeySettings;

	}

	@Override
	public byte[] changeKeyPICC(final int pKeyNoCard, final int pKeyNoCardInfo, final int pVerNewKeyInfo,
			final int pKeyNoDes, final int pVerNewKey, final int pInfo, final byte[] pDivInput)
					throws SAMException {
		byte[] cmd;
		byte[] header = new byte[5];
		int lastPayLen = 0;
		byte[] lastPayLoad = new byte[4];
		byte[] data;

		if (pDivInput != null) {
			lastPayLen = pDivInput.length;
		}
		header[0] = (byte) 0x80;
		header[1] = (byte) 0xC4;
		header[2] = (byte) pKeyNoCard;
		header[3] = (byte) pKeyNoCardInfo;
		// P1 and P2 carry the card key number and its info byte. Lc is the 4 fixed payload bytes
		// plus the diversification input length.
		header[4] = (byte) (lastPayLen + 4);
		// Payload order: new key version info, SAM key number, new key version, info byte, each
		// narrowed to one byte.
		lastPayLoad[0] = (byte) pVerNewKeyInfo;
		lastPayLoad[1] = (byte) pKeyNoDes;
		lastPayLoad[2] = (byte) pVerNewKey;
		lastPayLoad[3] = (byte) pInfo;

		if (lastPayLen != 0) {
			cmd = Utilities.append(new byte[][]{
					header, lastPayLoad, pDivInput, {0x00}
			});
			SamCommand cmdObj = new SamCommand(cmd);
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		} else {
			cmd = Utilities.append(new byte[][]{
					header, lastPayLoad, pDivInput, {0x00}
			});
			SamCommand cmdObj = new SamCommand(cmd);
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		}
		// Replies longer than 32 bytes raise SAMException with code 2. Shorter replies, including
		// empty ones, are returned as they are.
		if(data.length > 32){
			throw new SAMException(decodeString((byte) -cryptoTable[61], cryptoTable[1357],
					(short) (cryptoTable[1357] | 0x987)), 2);
		}

		return data;

	}


	/**
	 * Dump of Secret Keys from the SAM
	 *
	 * @param pKeyEnc denotes if encryption to be done
	 * @param pKeyNo key number of the key in the SAM to be dumped
	 * @param pDivMethod denotes which Diversification Method to Choose.
	 * @param pDivInput diversification input
	 *
	 * @return the SAM response
	 *
	 */
	public final byte[] dumpSecretKey(final byte pKeyEnc, final int pKeyNo, final int pDivMethod,
			final byte[] pDivInput) throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[65], cryptoTable[397], 2447) + (int) pKeyEnc
				+ decodeString(cryptoTable[1415], cryptoTable[81], 1486) + pKeyNo
				+ decodeString(cryptoTable[1415], cryptoTable[577], 993) + pDivMethod
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[222], (short) ((byte) -cryptoTable[222] | 0xc0c))
				+ Utilities.dumpBytes(pDivInput));
		byte lenIn = 0x00;
		byte cmd[];
		byte header[] = new byte[7];
		byte data[];

		header[0] = (byte) 0x80;
		header[1] = (byte) 0xD6;
		// A non-null diversification input adds 0x02 to P1 and its length to Lc. For example,
		// pKeyEnc 0x01 with 8 input bytes gives P1 0x03 and Lc 0x0A.
		if (pDivInput != null) {
			lenIn = (byte) pDivInput.length;
			header[2] = (byte) (pKeyEnc | 0x02);
		} else {
			header[2] = (byte) (pKeyEnc);
		}
		header[3] = 0x00;
		header[4] = (byte) (lenIn + 2);
		header[5] = (byte) pKeyNo;
		// Header bytes 5 and 6 are the key number and diversification method, which is why Lc
		// always includes the extra 2.
		header[6] = (byte) pDivMethod;
		cmd = Utilities.append(new byte[][]{
				header, pDivInput, {0x00}
		});
		SamCommand cmdObj = new SamCommand(cmd);
		ApduResponse responseObj = new ApduResponse();
		data = sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[65], (byte) -cryptoTable[475], 2098));
		return data;

	}

	/**
	 * Activation of an Offline Key
	 *
	 * @param pKeyId denotes which offline key to activate
	 * @param pKeyTypeTarget denotes which target key to activate.
	 * @param pData optional payload
	 */
	public void activateOfflineKey(final int pKeyId, final int pKeyTypeTarget,
			final byte[] pData) throws SAMException {
		byte header[] = new byte[7];
		int lengthToSend = 0;

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], (byte) (cryptoTable[153] | 0x28), 2643) + pKeyId);

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x01;
		// Optional payload: P1 0x01 and its length added to Lc when present. Lc always includes 2
		// for the key id and target type. No expected-length byte is appended.
		if (pData != null) {
			header[2] = 0x01;
			lengthToSend = pData.length;
		} else {
			header[2] = 0x00;
		}
		header[3] = 0x00;
		header[4] = (byte) (lengthToSend + 2);
		header[5] = (byte) pKeyId;
		header[6] = (byte) pKeyTypeTarget;
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], (byte) -cryptoTable[475], 1764) + Utilities.dumpBytes(header));
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], cryptoTable[1357], (short) (cryptoTable[1357] | 0x581)) + lengthToSend);
		SamCommand cmdObj = new SamCommand(Utilities.append(header, pData));
		ApduResponse responseObj = new ApduResponse();
		sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[153], cryptoTable[111], 1720));
	}

	public final byte[] encipherOfflineData(final byte pKeyNoWhichTypeTarget,
			final byte[] pDataToSend) throws SAMException {
		NxpLogUtils.i(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[74], cryptoTable[159], 1865) + (int) pKeyNoWhichTypeTarget
				+ decodeString(cryptoTable[1415], cryptoTable[577], 2470) + Utilities.dumpBytes(pDataToSend));
		byte cmd[];
		byte header[] = new byte[5];
		byte data[] = null;

		// Flag bit 0x40 leaves the 5 header bytes at zero, and they are still prepended. Bit 0x01
		// puts 0xAF in P1, which the chunking overload uses for every chunk that has more after
		// it.
		if ((pKeyNoWhichTypeTarget & 0x40) != 0x40) {
			header[0] = (byte) 0x80;
			header[1] = (byte) 0x0E;
			if ((pKeyNoWhichTypeTarget & 0x01) == 0x01) {
				header[2] = (byte) 0xAF;
			} else {
				header[2] = (byte) 0x00;
			}
			header[3] = 0x00;
			// Lc is a single byte, so payloads longer than 255 bytes lose their upper length bits.
			// The chunking overload keeps each call at 240 bytes or fewer.
			header[4] = (byte) pDataToSend.length;
		}

		cmd = Utilities.append(header, pDataToSend);
		// With flag bit 0x80 nothing is sent and null is returned. Otherwise the command gets a
		// 0x00 expected-length byte and the SAM's response body is returned.
		if ((pKeyNoWhichTypeTarget & 0x80) != 0x80) {
			cmd = Utilities.append(cmd, (byte) 0x00);

			SamCommand cmdObj = new SamCommand(cmd);
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		}

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[74], cryptoTable[1114], 287));

		return data;
	}

	public final byte[] encipherOfflineData(final byte[] pData) throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[74], (byte) (flagMask & 0x72), (short) ((byte) (flagMask & 0x72) << 2))
				+ Utilities.dumpBytes(pData));
		int originalLength = pData.length;
		// The 240-byte buffer sets the chunk size and is reused for every full chunk, since each
		// copy overwrites all 240 bytes.
		byte[] Data = new byte[240];
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[104], (byte) -cryptoTable[2527], 2972) + originalLength);
		int distance = 0;
		int maxLength = Data.length;
		int lengthToSend = 0;

		byte[] result = null;
		// Strictly greater, so the last chunk always goes with flag 0x00 even when the length is
		// an exact multiple. For example, 500 bytes are sent as 240 and 240 with 0xAF, then 20
		// with 0x00, and 480 bytes as 240 with 0xAF then 240 with 0x00.
		while (originalLength > maxLength) {
			System.arraycopy(pData, distance, Data, 0, maxLength);
			byte[] temp = encipherOfflineData((byte) 0x01, Data);
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[70], cryptoTable[78], 2992) + Utilities.dumpBytes(temp));
			// The per-chunk results are joined in sending order. An empty input sends nothing and
			// returns null.
			if (result == null) {
				result = temp;
			} else {
				result = Utilities.append(result, temp);
			}
			originalLength = originalLength - maxLength;
			distance = distance + maxLength;
		}

		Data = new byte[originalLength];
		lengthToSend = originalLength;

		if (lengthToSend > 0) {
			System.arraycopy(pData, distance, Data, 0, lengthToSend);
			byte[] temp = encipherOfflineData((byte) 0x00, Data);
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[70], cryptoTable[78], 667) + Utilities.dumpBytes(temp));
			if (result == null) {
				result = temp;
			} else {
				result = Utilities.append(result, temp);
			}
		}

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[74], cryptoTable[1114], 287));

		return result;
	}

	public final byte[] decipherOfflineData(final byte pKeyNoWhichTypeTarget,
			final byte[] pDataToSend) throws SAMException {
		NxpLogUtils.i(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[65], cryptoTable[159], 2018) + (int) pKeyNoWhichTypeTarget
				+ decodeString(cryptoTable[1415], cryptoTable[577], 2470) + Utilities.dumpBytes(pDataToSend));
		byte cmd[];
		byte header[] = new byte[5];
		byte data[] = null;

		// Mirror of the enciphering variant with INS 0x0D: the same flag bits control the header,
		// the 0xAF continuation marker and whether anything is sent.
		if ((pKeyNoWhichTypeTarget & 0x40) != 0x40) {
			header[0] = (byte) 0x80;
			header[1] = (byte) 0x0D;
			if ((pKeyNoWhichTypeTarget & 0x01) == 0x01) {
				header[2] = (byte) 0xAF;
			} else {
				header[2] = (byte) 0x00;
			}
			header[3] = 0x00;
			header[4] = (byte) pDataToSend.length;
		}

		cmd = Utilities.append(header, pDataToSend);
		if ((pKeyNoWhichTypeTarget & 0x80) != 0x80) {
			cmd = Utilities.append(cmd, (byte) 0x00);

			SamCommand cmdObj = new SamCommand(cmd);
			ApduResponse responseObj = new ApduResponse();
			data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		}

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[65], cryptoTable[1114], 2922));

		return data;
	}

	public final byte[] decipherOfflineData(final byte[] pData)
			throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[65], (byte) (cryptoTable[65] | 0x22), 1558) + Utilities.dumpBytes(pData));
		int originalLength = pData.length;
		byte[] Data = new byte[240];
		int distance = 0;
		int maxLength = Data.length;
		int lengthToSend = 0;

		byte[] result = null;
		// Same 240-byte chunking as encipherOfflineData: every chunk except the last uses flag
		// 0x01, the remainder goes with 0x00, and an empty input returns null.
		while (originalLength > maxLength) {
			System.arraycopy(pData, distance, Data, 0, maxLength);
			byte[] temp = decipherOfflineData((byte) 0x01, Data);
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[70], cryptoTable[78], 2992) + Utilities.dumpBytes(temp));
			if (result == null) {
				result = temp;
			} else {
				result = Utilities.append(result, temp);
			}
			originalLength = originalLength - maxLength;
			distance = distance + maxLength;
		}

		Data = new byte[originalLength];
		lengthToSend = originalLength;

		if (lengthToSend > 0) {
			System.arraycopy(pData, distance, Data, 0, lengthToSend);
			byte[] temp = decipherOfflineData((byte) 0x00, Data);
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[70], cryptoTable[78], 667) + Utilities.dumpBytes(temp));
			if (result == null) {
				result = temp;
			} else {
				result = Utilities.append(result, temp);
			}
		}

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[65], cryptoTable[1114], 2922));
		return result;
	}

	public final void pkiGenerateKeyPair(final byte pKeyNoWhichTypeTarget, final int pKeyNoDF,
			final byte[] pKUC, final byte pKUSAGE_A, final byte pKUSAGE_B, final byte pSI,
			final byte[] pKeyModeParams, final byte[] pPub_ExponentE, final byte[] cardKeyVerNo)
					throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[159], (short) -cryptoTable[3]) + (int) pKeyNoWhichTypeTarget
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[222], (short) ((byte) -cryptoTable[222] | 0x2b4))
				+ pKeyNoDF
				+ decodeString(cryptoTable[1415], cryptoTable[87], 3269) + Utilities.dumpBytes(pKUC)
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[2282], 3063) + (int) pKUSAGE_A
				+ decodeString(cryptoTable[1415], (byte) (flagMask & 0x7e), 540) + (int) pKUSAGE_B
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[2282], 2128) + (int) pSI
				+ decodeString(cryptoTable[1415], cryptoTable[748], 1284) + Utilities.dumpBytes(pKeyModeParams)
				+ decodeString(cryptoTable[1415], cryptoTable[748], 2851) + Utilities.dumpBytes(pPub_ExponentE)
				+ decodeString(cryptoTable[1415], cryptoTable[577], (short) flagMask)
				+ Utilities.dumpBytes(cardKeyVerNo));
		byte cmd[];
		byte header[] = new byte[5];
		byte cmdToSend[] = new byte[10];
		int lengthWhichMustFit = 0;
		int lengthOfPublicExponent = 0;

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x15;
		// Both lengths are read big-endian from the first two bytes of their arrays. For example,
		// {0x04, 0x00} gives 1024.
		lengthWhichMustFit = (((int) pKeyModeParams[0]) << 8) + (pKeyModeParams[1] & 0xFF);
		lengthOfPublicExponent = (((int) pPub_ExponentE[0]) << 8) + (pPub_ExponentE[1] & 0xFF);
		int useSpecialGetData = pKeyNoWhichTypeTarget & 0x01;
		// Flag bit 0x01 makes the exponent follow the parameters in the command. From 230 exponent
		// bytes upward, P2 is 0xAF with Lc 0xF0 (240) and a second frame follows. Below that, Lc
		// is the exponent length + 10. Without the flag, Lc is just the 10 parameter bytes.
		if (useSpecialGetData == 0x01) {
			header[2] = 0x01;
			if(lengthOfPublicExponent >= 230){
				header[3] = (byte) 0xAF;
				header[4] = (byte) 0xF0;
			} else {
				header[3] = 0x00;
				header[4] = (byte)(lengthOfPublicExponent + 10);
			}
		} else {
			header[2] = 0x00;
			header[3] = 0x00;
			header[4] = (byte) 10;
		}
		// The ten parameter bytes: DF key number, two KUC bytes, usage A, usage B, SI, then the
		// modulus length and the exponent length, each as two big-endian bytes.
		cmdToSend[0] = (byte) pKeyNoDF;
		cmdToSend[1] = pKUC[0];
		cmdToSend[2] = pKUC[1];
		cmdToSend[3] = pKUSAGE_A;
		cmdToSend[4] = pKUSAGE_B;
		cmdToSend[5] = pSI;
		cmdToSend[6] = (byte) (lengthWhichMustFit >> 8);
		cmdToSend[7] = (byte) lengthWhichMustFit;
		cmdToSend[8] = (byte) (lengthOfPublicExponent >> 8);
		cmdToSend[9] = (byte) lengthOfPublicExponent;
		byte[] headerWithParams = Utilities.append(header, cmdToSend);

		if (header[3] == (byte) 0xAF) {
			if(lengthOfPublicExponent < 230){
				throw new SAMException(decodeString(cryptoTable[159], cryptoTable[130], 1296), 2);
			}
			cmd = Utilities.append(headerWithParams, cardKeyVerNo);

			SamCommand cmdObj = new SamCommand(cmd);
			ApduResponse responseObj = new ApduResponse();
			sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);

			// The second frame resets P1 and P2 and carries the rest of the exponent length. For
			// example, a 250-byte exponent gives a first frame of Lc 240 and a second with Lc 20.
			header[2] = (byte) 0x00;
			header[3] = (byte) 0x00;
			header[4] = (byte) (lengthOfPublicExponent - 230);
			byte[] temp = Utilities.append(header, cardKeyVerNo);
			SamCommand cmdObj2 = new SamCommand(Utilities.append(new byte[][]{
					temp
			}));
			ApduResponse responseObj2 = new ApduResponse();
			sendAndCheck(cmdObj2, responseObj2);
			checkStatus(responseObj2);
		} else if (useSpecialGetData != 0x01) {

			// Without flag 0x01 the key-version bytes follow the ten parameters in a single
			// command.
			byte[] finalCmd = Utilities.append(headerWithParams, cardKeyVerNo);
			SamCommand cmdObj = new SamCommand(finalCmd);
			ApduResponse responseObj = new ApduResponse();
			sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);
		} else {

			// With flag 0x01 and an exponent below 230 bytes, only the header and the ten
			// parameters are sent, and the SAM's reply is logged.
			SamCommand cmdObj = new SamCommand(headerWithParams);
			ApduResponse responseObj = new ApduResponse();
			byte[] data = sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);

			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[66], (byte) (flagMask & 0x7c), 778) + Utilities.dumpBytes(data));
		}

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[111], 2817));
	}

	public final byte[] pkiExportPrivateKey(final int KeyTypeToBeGiven, final byte pFileNo)
			throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[1071], 2193) + KeyTypeToBeGiven
				+ decodeString(cryptoTable[157], cryptoTable[223], 2120) + (int) pFileNo);
		byte header[] = new byte[5];
		byte data[];

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x1F;
		// Bit 0x02 of the key type sends P1 0x00 in place of the file number. The command is
		// header-only, with 0x00 in the length byte, and the SAM's response body is returned.
		if ((KeyTypeToBeGiven & 0x02) == 0x02) {
			header[2] = (byte) 0x00;
		} else {
			header[2] = pFileNo;
		}
		header[3] = (byte) 0x00;
		header[4] = (byte) 0x00;
		SamCommand cmdObj = new SamCommand(header);
		ApduResponse responseObj = new ApduResponse();
		data = sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[1114], 3189));
		return data;
	}

	public final byte[] pkiExportPublicKey(final byte KeyTypeToBeGiven, final byte pFileNo)
			throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[1479], 555) + (int) KeyTypeToBeGiven
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[222], (short) ((byte) -cryptoTable[222] | 0x2b4))
				+ (int) pFileNo);
		byte header[] = new byte[5];
		byte data[];

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x18;
		// Same scheme as pkiExportPrivateKey with INS 0x18: bit 0x02 replaces the file number in
		// P1 with 0x00.
		if ((KeyTypeToBeGiven & 0x02) == 0x02) {
			header[2] = (byte) 0x00;
		} else {
			header[2] = pFileNo;
		}
		header[3] = (byte) 0x00;
		header[4] = (byte) 0x00;
		SamCommand cmdObj = new SamCommand(header);
		ApduResponse responseObj = new ApduResponse();
		data = sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], (byte) (flagMask & 0x72), (short) (flagMask & 0x3e4))
				+ Utilities.dumpBytes(data));
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[111], 968));
		return data;
	}

	public final void pkiImportKey(final int KeyType, final int isFirst, final byte[] pubKeyLen,
			final int currentKUC, final int maxKUC, final int UsageA,
			final byte[] pubKey, final byte[] pubCert, final byte[] UsageCounterOfCard,
			final byte[] DomainParamD, final byte[] DomainParamX, final byte[] DomainParamY,
			final byte[] SignatureS1S2) throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[466], 3116) + KeyType
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[222], (short) ((byte) -cryptoTable[222] | 0x2b4))
				+ isFirst
				+ decodeString(cryptoTable[1415], cryptoTable[87], 3269) + Utilities.dumpBytes(pubKeyLen)
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[2282], 1542) + currentKUC
				+ decodeString(cryptoTable[1415], (byte) (flagMask & 0x7e), 227) + maxKUC
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[2282], 2128) + UsageA
				+ decodeString(cryptoTable[1415], cryptoTable[577], 2438) + Utilities.dumpBytes(pubKey)
				+ decodeString(cryptoTable[1415], cryptoTable[577], (short) flagMask) + Utilities.dumpBytes(pubCert)
				+ decodeString(cryptoTable[1415], cryptoTable[577], 2842) + Utilities.dumpBytes(UsageCounterOfCard)
				+ decodeString(cryptoTable[1415], cryptoTable[577], 769) + Utilities.dumpBytes(DomainParamD)
				+ decodeString(cryptoTable[1415], cryptoTable[81], 3233) + Utilities.dumpBytes(DomainParamX)
				+ decodeString(cryptoTable[1415], cryptoTable[81], 3324) + Utilities.dumpBytes(DomainParamY)
				+ decodeString(cryptoTable[1415], cryptoTable[81], 2008) + Utilities.dumpBytes(SignatureS1S2));
		byte header[] = new byte[5];
		byte cmdToSend[] = new byte[14];
		// The public key length is combined from two bytes, high byte first. The value 1 switches
		// on the extra parameter block (usage counter and domain parameter lengths) further down.
		int lengthOfPubKey = (((int) pubKeyLen[0]) << 8) + pubKeyLen[1];

		// Only key types 0 and 1 are supported. Others raise SAMException with code 2 before
		// anything is sent.
		if ((KeyType != 1) && (KeyType != 0)) {
			throw new SAMException(decodeString(cryptoTable[1479], cryptoTable[177], 1002), 2);
		}

		// In parameter-block form with key type 0, the usage counter and domain parameter D may
		// each be at most 252 bytes.
		if ((lengthOfPubKey == 1) && (KeyType != 1)
				&& ((UsageCounterOfCard.length > 252) || (DomainParamD.length > 252))) {
			throw new SAMException(decodeString(cryptoTable[159], cryptoTable[112], 2340), 2);
		}

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x19;
		header[2] = (byte) 0x00;
		header[3] = (byte) 0x00;
		header[4] = (byte) 0x00;
		cmdToSend[0] = (byte) isFirst;
		cmdToSend[1] = pubKeyLen[0];
		cmdToSend[2] = pubKeyLen[1];
		cmdToSend[3] = (byte) currentKUC;
		cmdToSend[4] = (byte) maxKUC;
		cmdToSend[5] = (byte) UsageA;

		// Key type 1 sends only the first 6 setting bytes with P1 0x01 and Lc 6, then returns
		// without any key material.
		if (KeyType == 1) {
			header[2] |= (byte) 0x01;
			header[4] = 6;
			byte[] cmd3 = Utilities.append(header, Utilities.truncate(cmdToSend, 0, 6));
			SamCommand cmdObj = new SamCommand(cmd3);
			ApduResponse responseObj = new ApduResponse();
			byte[] data = sendAndCheck(cmdObj, responseObj);

			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[67], cryptoTable[223], 444) + Utilities.dumpBytes(data));
			checkStatus(responseObj);
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[157], (byte) -cryptoTable[523], (short) ((byte) -cryptoTable[523] | 0xa41)));
			return;
		}

		int pubKeyPayload = pubKey.length;
		int pubCertPayload = pubCert.length;
		int usageCounterPayload = UsageCounterOfCard.length;
		int domainParamDPayload = DomainParamD.length;

		// The public key and certificate are each limited to 256 bytes, since their lengths travel
		// in two-byte fields and are split into frames.
		if ((pubKey.length > 256) || (pubCert.length > 256)) {
			throw new SAMException(decodeString(cryptoTable[159], cryptoTable[112], 1906), 2);
		}
		boolean useParamBlock = lengthOfPubKey == 1;

		// Each payload length is written big-endian into two bytes of the fixed fields, which take
		// 10 bytes, or 14 with the parameter block.
		cmdToSend[6] = (byte) (pubKeyPayload >> 8);
		cmdToSend[7] = (byte) pubKeyPayload;
		cmdToSend[8] = (byte) (pubCertPayload >> 8);
		int cmdDataLength = 10;
		cmdToSend[9] = (byte) pubCertPayload;

		int payloadLength = pubKeyPayload + 5 + pubCertPayload;
		if (useParamBlock) {
			cmdToSend[10] = (byte) (usageCounterPayload >> 8);
			cmdToSend[11] = (byte) usageCounterPayload;
			cmdToSend[12] = (byte) (domainParamDPayload >> 8);
			cmdDataLength = 14;
			cmdToSend[13] = (byte) domainParamDPayload;
			// With the parameter block, the declared payload adds the usage counter length twice
			// and the D length three times. X and Y are sent with the usage counter's length and
			// the signature with D's. For example, key 64, cert 64, usage 32 and D 32 give 64 + 5
			// + 64 + 64 + 96 = 293.
			payloadLength = payloadLength + (usageCounterPayload << 1) + domainParamDPayload * 3;
		}

		int remainingLength = payloadLength + cmdDataLength;
		// P2 0xAF announces that the import needs more than one 224-byte frame. For example, key
		// 64 and cert 64 without the block give 133 + 10 = 143, so P2 stays 0.
		if (remainingLength > 224) {
			header[3] = (byte) 0xAF;
		}

		byte[] offlinecmd = Utilities.append(header, cmdToSend);
		// pointDistance counts the bytes already in the current frame: the 5-byte header plus the
		// fixed fields, so 15 or 19 at the start.
		int pointDistance = cmdDataLength + 5;
		int parameterCount = 0;
		int offsetOfPayloadSource = 0;
		int currentLengthWhichCanFit;

		// sends the parameter blocks one after the other, split into segments of 224 bytes
		do {
			byte[] dataToSendInOneshot;
			// Parameters are taken in the fixed order key, certificate, usage counter, D, X, Y,
			// signature. The loop stops at the first one whose count is not positive, so empty
			// arrays for the optional blocks end the import after the certificate.
			switch (parameterCount) {
			case 0:
				dataToSendInOneshot = pubKey;
				currentLengthWhichCanFit = pubKeyPayload - offsetOfPayloadSource;
				break;
			case 1:
				dataToSendInOneshot = pubCert;
				currentLengthWhichCanFit = pubCertPayload - offsetOfPayloadSource;
				break;
			case 2:
				dataToSendInOneshot = UsageCounterOfCard;
				currentLengthWhichCanFit = usageCounterPayload - offsetOfPayloadSource;
				break;
			case 3:
				dataToSendInOneshot = DomainParamD;
				currentLengthWhichCanFit = domainParamDPayload - offsetOfPayloadSource;
				break;
			case 4:
				dataToSendInOneshot = DomainParamX;
				currentLengthWhichCanFit = usageCounterPayload - offsetOfPayloadSource;
				break;
			case 5:
				dataToSendInOneshot = DomainParamY;
				currentLengthWhichCanFit = domainParamDPayload - offsetOfPayloadSource;
				break;
			case 6:
				dataToSendInOneshot = SignatureS1S2;
				currentLengthWhichCanFit = domainParamDPayload - offsetOfPayloadSource;
				break;

			default:
				currentLengthWhichCanFit = 0;
				dataToSendInOneshot = null;
				break;

			}

			if (currentLengthWhichCanFit > 0) {

				int segmentEnd = pointDistance + currentLengthWhichCanFit;
				// If the rest of the current parameter fits below 224 bytes, it is sent with the
				// fixed header and the loop moves to the next parameter from offset 0.
				if (segmentEnd < 224) {

					if (remainingLength - segmentEnd == 0) {

						SamCommand cmdObj = new SamCommand(Utilities.append(offlinecmd, Arrays.copyOfRange(
								dataToSendInOneshot, offsetOfPayloadSource, offsetOfPayloadSource + currentLengthWhichCanFit)));
						ApduResponse responseObj = new ApduResponse();
						sendAndCheck(cmdObj, responseObj);
						checkStatus(responseObj);

					} else {

						SamCommand cmdObj = new SamCommand(Utilities.append(offlinecmd, Arrays.copyOfRange(
								dataToSendInOneshot, offsetOfPayloadSource, offsetOfPayloadSource + currentLengthWhichCanFit)));
						ApduResponse responseObj = new ApduResponse();
						sendAndCheck(cmdObj, responseObj);
						checkStatus(responseObj);

						pointDistance = segmentEnd;
					}

					parameterCount++;
					offsetOfPayloadSource = 0;

				} else {

					// Otherwise only enough bytes to fill the frame to 224 are sent. The offset
					// advances, remainingLength drops by the frame size, and the next frame starts
					// empty.
					currentLengthWhichCanFit = 224 - pointDistance;
					offsetOfPayloadSource += currentLengthWhichCanFit;

					SamCommand cmdObj = new SamCommand(Utilities.append(offlinecmd, Arrays.copyOfRange(
							dataToSendInOneshot, offsetOfPayloadSource - currentLengthWhichCanFit, offsetOfPayloadSource)));
					ApduResponse responseObj = new ApduResponse();
					sendAndCheck(cmdObj, responseObj);
					checkStatus(responseObj);

					int sentLength = pointDistance + currentLengthWhichCanFit;
					// A frame larger than what remains raises SAMException with code 0.
					if (remainingLength < sentLength) {
						throw new SAMException(decodeString((byte) -cryptoTable[61], (byte) -cryptoTable[1961],
								(short) ((byte) -cryptoTable[1961] | 0x110)), 0);
					}
					remainingLength -= sentLength;

					// The continuation marker is recomputed after each split frame, so only frames
					// with more than 224 bytes still to come carry 0xAF.
					if (remainingLength > 224) {
						header[3] = (byte) 0xAF;
					} else {
						header[3] = (byte) 0x00;
					}

					pointDistance = 0;

				}

			}

		} while (currentLengthWhichCanFit > 0);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], (byte) -cryptoTable[523], (short) ((byte) -cryptoTable[523] | 0xa41)));

	}

	/**
	 * This api will be used for signature generation
	 *
	 * @param PKCurveGroup hash algorithm to be used.
	 * @param pSignKeyNo denotes which signature Key to be chosen.
	 * @param data which is required to be send to the SAM
	 */
	public final void pkiGenerateSignature(final ShaAlgo PKCurveGroup, final int pSignKeyNo,
			final byte[] data) throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[990], cryptoTable[520], (short) (cryptoTable[520] | 0x440))
				+ (int) PKCurveGroup.getValue()
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[523], 3305) + pSignKeyNo
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[475], 422) + Utilities.dumpBytes(data));
		// Command: 80 16, the hash algorithm value as P1, P2 0, and Lc = data length + 1 for the
		// key-number byte in front of the data. For example, 32 data bytes give Lc 33 (0x21).
		byte[] trailer = new byte[] {
				(byte) 0x80, (byte) 0x16, PKCurveGroup.getValue(), (byte) 0x00,
				(byte) (data.length + 1), (byte) pSignKeyNo
		};
		SamCommand cmdObj = new SamCommand(Utilities.append(trailer, data));
		ApduResponse responseObj = new ApduResponse();
		byte[] commandData = sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				"" + Utilities.dumpBytes(commandData));
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], (byte) (flagMask & 0x72), (short) ((byte) (flagMask & 0x72) | 0xc0)));
	}

	public final void pkiVerifySignature(final int pSigLen, final ShaAlgo pKeyCurveGroup, final byte[] pECCTLV,
			final byte[] verificationSignature) throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], (byte) -cryptoTable[1961], (short) ((byte) -cryptoTable[1961] | 0x352))
				+ pSigLen
				+ decodeString(cryptoTable[1415], (byte) (flagMask & 0x7b), 269) + (int) pKeyCurveGroup.getValue()
				+ decodeString(cryptoTable[1415], (byte) (flagMask & 0x7f), 2253) + Utilities.dumpBytes(pECCTLV)
				+ decodeString(cryptoTable[1415], (byte) (flagMask & 0x7f), 1041)
				+ Utilities.dumpBytes(verificationSignature));

		int tlvLength = pECCTLV.length;
		int signatureLength = verificationSignature.length;

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[284], (byte) -cryptoTable[2282], 927) + tlvLength
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[689], 1436) + signatureLength
				+ decodeString(cryptoTable[1415], cryptoTable[223], 3280) + (signatureLength + tlvLength + 1)
				+ decodeString(cryptoTable[1415], cryptoTable[223], (short) (cryptoTable[223] | 0x998)) + "240");
		byte[] header = new byte[5];

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x1B;
		header[2] = pKeyCurveGroup.getValue();
		// The total is signature + 1 length byte + TLV. Up to 240 bytes go in one frame. Above
		// that, P2 is 0xAF and Lc 0xF0, and the signature is split over two frames.
		if ((short)(signatureLength + 1 + tlvLength) <= 240) {
			header[3] = (byte) 0x00;
			header[4] = (byte) (tlvLength + 1 + signatureLength);
		} else {
			header[3] = (byte) 0xAF;
			header[4] = (byte) 0xF0;
		}
		byte[] data = Utilities.append(Utilities.append(header, (byte) pSigLen), pECCTLV);

		if (header[3] == (byte) 0x00) {
			SamCommand cmdObj = new SamCommand(Utilities.append(data, verificationSignature));
			ApduResponse responseObj = new ApduResponse();
			byte[] commandData = sendAndCheck(cmdObj, responseObj);
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[67], (byte) (cryptoTable[67] | 0x39), cryptoTable[223])
					+ Utilities.dumpBytes(commandData));
			checkStatus(responseObj);
		} else {
			// The first frame carries 239 − TLV length signature bytes, filling it to 1 + TLV +
			// (239 − TLV) = 240 bytes. For example, a 20-byte TLV and a 256-byte signature send
			// 219 signature bytes first and the other 37 in the second frame.
			int firstSetGetData = 239 - tlvLength;

			SamCommand cmdObj = new SamCommand(Utilities.append(data,
					Arrays.copyOfRange(verificationSignature, 0, firstSetGetData)));
			ApduResponse responseObj = new ApduResponse();
			byte[] commandData = sendAndCheck(cmdObj, responseObj);
			NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
					decodeString(cryptoTable[67], (byte) (cryptoTable[67] | 0x39), cryptoTable[223])
					+ Utilities.dumpBytes(commandData));
			checkStatus(responseObj);

			// The second frame clears P1 and P2 and carries only the remaining signature bytes.
			header[2] = (byte) 0x00;
			header[3] = (byte) 0x00;
			header[4] = (byte) (signatureLength - firstSetGetData);

			cmdObj = new SamCommand(Utilities.append(header,
					Arrays.copyOfRange(verificationSignature, firstSetGetData, signatureLength)));
			responseObj = new ApduResponse();
			sendAndCheck(cmdObj, responseObj);
			checkStatus(responseObj);

		}

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[111], 2406));

	}

	/**
	 * This API will be used to get the verification result.
	 *
	 * @return returns the SAM response.
	 */
	public final byte[] pkiSendSignature() throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], (byte) (cryptoTable[157] | 0x3a), 1850));
		byte[] data;
		byte[] header = new byte[5];
		// Header-only command with INS 0x1A and 0x00 in the length byte. The SAM's response body
		// is returned after the status check.
		header[0] = (byte) 0x80;
		header[1] = (byte) 0x1A;
		header[2] = (byte) 0x00;
		header[3] = (byte) 0x00;
		header[4] = (byte) 0x00;

		SamCommand cmdObj = new SamCommand(header);
		ApduResponse responseObj = new ApduResponse();
		data = sendAndCheck(cmdObj, responseObj);
		checkStatus(responseObj);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[397], (short) (cryptoTable[397] | 0x9c9)));
		return data;
	}

	public final void pkiUpdateKeyEntries(final byte keyEnv,
			final ShaAlgo pCurveType, final int pSignKeyNo,
			final int PayLen, final byte[] data) throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[1071], 3079) + (int) keyEnv
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[475], 1627) + (int) pCurveType.getValue()
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[2282], 1948) + pSignKeyNo
				+ decodeString(cryptoTable[1415], (byte) (flagMask & 0x7c), 3288) + PayLen
				+ decodeString(cryptoTable[1415], (byte) (flagMask & 0x7f), 1585) + Utilities.dumpBytes(data));
		byte[] header = new byte[5];
		int lengthOfPayload = data.length;
		byte[] headerFileNo = new byte[2];

		header[0] = (byte) 0x80;
		header[1] = (byte) 0x1D;

		// P1 packs the key environment above the curve value. For example, keyEnv 0x01 with SHA256
		// (0x03) gives (0x01 << 2) | 0x03 = 0x07.
		header[2] = (byte) ((keyEnv << 2) | pCurveType.getValue());
		header[3] = (byte) 0x00;
		header[4] = (byte) 0x02;
		headerFileNo[0] = (byte) pSignKeyNo;
		// The first frame starts with two bytes, the sign key number and PayLen, so it has room
		// for only 238 payload bytes.
		headerFileNo[1] = (byte) PayLen;

		byte[] cmd = Utilities.append(header, headerFileNo);
		int useHeaderFirst = 0;
		int distance = 0;
		int headerLength = 2;
		do {
			// Frames after the first use header 80 1D 00 00 and carry up to 240 payload bytes,
			// since headerLength drops to 0 after the first frame.
			if (useHeaderFirst == 1) {
				header[2] = 0x00;
				header[3] = 0x00;
				header[4] = (byte) 0xF0;
				cmd = header;
				useHeaderFirst = 0;
			}

			int chunkSize = 240 - headerLength;
			// Each frame's Lc is its header bytes plus payload. For example, 500 bytes go as 2 +
			// 238, then 240, then 22. An empty payload still runs the loop once and sends only the
			// two leading bytes with Lc 2.
			if ((lengthOfPayload - distance) > chunkSize) {

				cmd[4] = (byte) (headerLength + chunkSize);
				SamCommand cmdObj = new SamCommand(Utilities.append(cmd,
						Arrays.copyOfRange(data, distance, distance + chunkSize)));
				ApduResponse responseObj = new ApduResponse();
				byte[] commandData = sendAndCheck(cmdObj, responseObj);

				NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
						decodeString(cryptoTable[67], (byte) (cryptoTable[67] | 0x39), cryptoTable[223])
						+ Utilities.dumpBytes(commandData));
				checkStatus(responseObj);

				distance = chunkSize + distance;
				headerLength = 0;
				useHeaderFirst = 1;

			} else {

				cmd[4] = (byte) (headerLength + lengthOfPayload - distance);
				SamCommand cmdObj = new SamCommand(Utilities.append(cmd,
						Arrays.copyOfRange(data, distance, lengthOfPayload)));
				ApduResponse responseObj = new ApduResponse();
				byte[] commandData = sendAndCheck(cmdObj, responseObj);

				NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
						decodeString(cryptoTable[67], (byte) (cryptoTable[67] | 0x39), cryptoTable[223])
						+ Utilities.dumpBytes(commandData));
				checkStatus(responseObj);

				distance = lengthOfPayload;
			}

		} while (distance < lengthOfPayload);
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[1114], 865));
	}

	public final byte[] pkiGenerateHash(final byte keyEnv, final ShaAlgo pCurveType, final byte[] ECCTLV,
			final byte[] data) throws SAMException {
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], cryptoTable[177], 1649) + (int) keyEnv
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[475], 2599) + (int) pCurveType.getValue()
				+ decodeString(cryptoTable[1415], (byte) -cryptoTable[523], 1745) + Utilities.dumpBytes(ECCTLV)
				+ decodeString(cryptoTable[1415], cryptoTable[577], 2470) + Utilities.dumpBytes(data));
		byte cmd[];
		byte header[] = new byte[5];
		byte returnValue[] = null;

		// Lc holds only the low 8 bits of the data length, and the TLV length is added in the same
		// byte when the TLV is sent.
		byte dataSendPayload = (byte) data.length;
		// The header is built only when keyEnv bit 0x40 is set. Bit 0x04 puts the curve value into
		// P1 and sends the TLV in front of the data. Bit 0x01 sets P2 to 0xAF.
		if ((keyEnv & 0x40) == 0x40) {
			header[0] = (byte) 0x80;
			header[1] = (byte) 0x17;
			if ((keyEnv & 0x04) == 0x04) {
				header[2] = pCurveType.getValue();
			} else {
				header[2] = (byte) 0x00;
			}
			if ((keyEnv & 0x01) == 0x01) {
				header[3] = (byte) 0xAF;
			} else {
				header[3] = (byte) 0x00;
			}
			header[4] = dataSendPayload;
			if ((keyEnv & 0x04) == 0x04) {
				header[4] = (byte) ((byte) ECCTLV.length + dataSendPayload);
				cmd = Utilities.append(header, ECCTLV);
			} else {
				cmd = header;
			}
		} else {
			cmd = null;
		}
		if (data.length > 0) {
			cmd = Utilities.append(cmd, data);
		}

		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[70], (byte) -cryptoTable[2282], 1246) + Utilities.dumpBytes(cmd));
		// With bit 0x80 nothing is sent and null is returned. With bit 0x01 the command has no
		// expected-length byte and the reply is returned unchecked. Otherwise a 0x00 byte is
		// appended and a reply longer than 32 bytes raises SAMException with code 2.
		if ((keyEnv & 0x80) != 0x80) {

			if ((keyEnv & 0x01) == 0x01) {

				SamCommand cmdObj = new SamCommand(cmd);
				ApduResponse responseObj = new ApduResponse();
				returnValue = sendAndCheck(cmdObj, responseObj);
				checkStatus(responseObj);

			} else {
				cmd = Utilities.append(cmd, (byte) 0x00);
				SamCommand cmdObj = new SamCommand(cmd);
				ApduResponse responseObj = new ApduResponse();
				returnValue = sendAndCheck(cmdObj, responseObj);
				checkStatus(responseObj);
				if(returnValue.length > 32){
					throw new SAMException(
							decodeString((byte) -cryptoTable[61], (byte) -cryptoTable[475], 2661), 2);
				}
			}
		}
		NxpLogUtils.d(decodeString((byte) -cryptoTable[61], cryptoTable[335], cryptoTable[1822]),
				decodeString(cryptoTable[157], (byte) -cryptoTable[475], 2621));
		return returnValue;
	}

	/**
	 * Decodes a string stored in the string table.
	 */
	private static String decodeString(short seed, byte size, int offset) {
		// Rebuilds a text of 78 − size characters. The first character code is 116 − seed, and
		// each next one adds table[offset + 4 + k] − 1 to the previous. For example, size 75 gives
		// three codes: c0 = 116 − seed, c1 = c0 + table[offset + 4] − 1, c2 = c1 + table[offset +
		// 5] − 1. The String(byte[], int) constructor with 0 maps each byte to a char with a zero
		// high byte, and the result is interned. A size of 78 or more fails with an exception.
		byte[] table = cryptoTable;
		int length = 78 - size;
		byte[] stringOut = new byte[length];
		int last = length - 1;
		int d = offset + 4;
		int c = 116 - seed;
		int j = 0;
		while (true) {
			stringOut[j] = (byte) c;
			if (j == last) {
				return (new String(stringOut, 0)).intern();
			}
			j++;
			c = c + table[d] - 1;
			d++;
		}
	}

	/**
	 * An Enum for choosing the SHA algorithms to be used.
	 * It can be either SHA1,SHA224,SHA256
	 */
	public enum ShaAlgo {

		/**
		 * These values are placed directly into P1 of the signature, verification and hash
		 * commands, and into the low bits of P1 in pkiUpdateKeyEntries.
		 */
		SHA1((byte) 0x00),
		SHA224((byte) 0x01),
		SHA256((byte) 0x03);

		private byte value = 0x00;

		ShaAlgo(final byte value) {
			this.value = value;
		}

		public final byte getValue() {
			return value;
		}

	}

	/**
	 * An Enum for checking if Plain or MAC or Enciphered
	 * Communication Required.
	 */
	public enum CommunicationType {
		/** Plain text Communication */
		Plain((byte) 0x00),
		/** MACed Communication */
		MACed((byte) 0x01),
		/** Enciphered Communication */
		Enciphered((byte) 0x02);

		/* hex values for the Communication Type */
		byte value;

		/**
		 * Constructor for the enum.
		 *
		 * @param vIn
		 *            value for Enum
		 */
		CommunicationType(final byte vIn) {
			// authenticateHost reads this package-visible byte directly, both into its first
			// command and, after success, into mSecurityLevel.
			value = vIn;
		}
	}

	/**
	 * Not final: several decodeString calls derive their size or offset from masks of this value,
	 * so changing it changes those calls' arguments.
	 */
	private static int flagMask = 191;
	/**
	 * Source table for decodeString. Its entries also supply many of the seed, size and offset
	 * arguments that the calls pass in.
	 */
	private static final byte[] cryptoTable = {28, 74, -2, -123, 18, 18, 3, -65, -4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -17, 13, -44, 34,
			22, -35, -17, 13, -33, 27, 21, -34, 16, 14, 2, -9, 7, 0, -51, -25, -12, 15, -2, 0, 0, 6, -13, -68, 67, 24,
			-4, -14, 15, -82, 66, 18, -12, -68, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -23, 26, 11, -31, 18, 18,
			3, -66, -16, 52, 35, -17, 1, 3, 15, 1, -17, 13, -33, 27, 21, -42, 34, -52, -25, -4, -1, -33, 31, 10, -8, 14,
			-16, 20, -14, -25, 27, 21, -40, 18, 9, 10, -81, 80, 2, 5, -10, 7, 0, -32, 21, 19, -7, -36, 42, 4, -43, 36,
			16, -18, 0, -30, -36, 74, 11, -82, -4, -1, -35, 52, -7, 0, 4, 3, -35, 38, -18, 11, -2, -5, -23, 27, 21, -88,
			83, -12, 15, -2, 0, 0, 6, -13, -68, -11, 81, -4, -1, -35, -36, 74, 11, -82, 10, -10, 7, 8, -7, -2, 14, -34,
			24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 69, -2, 20, -18, -64, 74, 11, -82, -11, 81, -4, -1, -29, 27, 21,
			-34, -18, 3, 7, -42, 74, 11, -82, -4, -1, -33, 31, 10, -8, 14, -16, 20, -14, -17, 23, -1, 8, -12, 20, 2, -2,
			-12, -68, 52, 35, -17, 1, 3, 15, 1, -11, 52, -10, -6, -32, 34, 44, -4, 9, 4, -8, 12, -11, 6, -76, 74, 11,
			-82, 10, -10, 7, 8, -7, -2, 14, -34, 24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 52, 35, -17, 1, 3, 15, 1,
			-17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 36, 38, -2, -1, 9, -74, 71, 10, 4, -81, 74, 6, 7, -14, 14,
			-3, -12, 12, -75, 70, 14, 1, -2, 4, 21, -4, -67, 21, 2, 11, -82, 74, 11, -82, 85, -11, -2, -68, 77, -10, 19,
			2, -83, 71, 13, -16, 13, -7, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -23, -6, 43, -14, 18, 3, -66, -16,
			27, 54, 2, 5, -10, 7, 0, 13, -1, -10, 8, 6, -8, 0, -12, 28, -8, 12, -14, -23, 26, 11, -79, 52, 35, -17, 1,
			3, 15, 1, -11, 73, -6, 19, -10, -71, 46, 25, 15, 1, -17, 7, -1, -68, 69, -2, 20, -18, -64, 74, 11, -82, -12,
			15, -2, -13, 24, -4, -14, 15, -13, 16, -35, 26, -5, 1, -23, 27, 21, -53, 45, -1, 4, -34, 25, 16, -11, 8,
			-10, -55, -11, 77, -6, 10, -6, 14, -11, -71, 80, -8, -69, 66, 18, 1, -16, 25, -88, 74, 11, -82, 27, 21, -88,
			85, 6, -8, -10, -68, 30, -5, 21, -42, 34, -52, -25, -1, 16, -46, 52, -3, -32, 19, 16, -45, 39, -10, 7, -58,
			-11, 77, -6, 10, -6, 14, -11, -71, 80, -8, -69, 66, 18, 1, -16, 25, -88, 74, 11, -82, -11, 81, -4, -1, 3,
			-5, 21, -34, -18, 3, 7, -42, 74, 11, -82, -4, -1, -35, 52, -7, 0, 4, 3, -35, 38, -18, 11, -2, -5, -23, 27,
			21, -88, 68, 6, -6, 9, 6, -8, 0, -29, 45, -16, 13, -7, -21, 34, 5, -10, 7, 0, -77, 74, 11, -82, 18, 18, 3,
			-66, -3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -11, 74, 11, -37, 21, 19, 2, -14, 14, -38, 27, 21, -53, 38, -6, 14, -6, -1,
			0, -67, 74, 11, -82, -14, 15, 2, -48, 38, -6, 9, 6, -4, 6, -6, -32, 32, -3, 20, 2, -2, -12, -56, -11, 83,
			-12, 15, 3, -8, 9, -71, -11, 36, 38, -6, 9, 6, -4, 6, -6, -16, 16, 14, -8, -2, 20, -43, 21, 3, -31, 45, -1,
			1, -11, 14, -9, -55, -11, 80, 7, 0, -83, 80, -8, -69, 88, -14, 2, 4, -6, -56, -11, 74, 11, -82, 38, 3, 6, 0,
			-83, 16, 65, 7, 0, -3, 6, 0, -83, 70, 14, 1, -2, 4, -11, 81, -4, -1, -29, 27, 21, -42, 34, -78, 74, 11, -82,
			-11, 81, -4, -1, -23, -48, 74, 11, -82, 4, 6, -12, 12, -75, 83, -12, 15, -2, 0, 0, 6, -13, -68, 74, 11, -82,
			-17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 52, 19, -1, 13, 0, -9, -67, 81, -14, 18, 3, -83, 66, 21,
			0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 6, -77, 77, -6, 10, -6, 14, -11, -71, 70, 14, 1, -2, 4, 21, 0, -11,
			-2, 10, 7, -10, -5, -1, 20, -14, -20, -6, -5, 1, 14, 18, 18, 3, -65, -4, -1, -19, 28, -11, -2, 20, -14, -25,
			27, 21, -51, 42, 7, -1, -8, -3, 15, -82, 52, 35, -17, 1, 3, 15, 1, -4, -1, -18, 16, 14, -8, -2, 20, -37, 23,
			-1, 8, -12, 20, 2, -2, -12, -56, -11, 81, -4, -1, -29, 27, 21, -88, 79, 8, -7, -10, 4, 14, -81, 74, 11, -82,
			-6, 19, -10, -71, 69, -2, 20, -18, -64, 77, -6, 10, -77, 74, 11, -82, -17, 13, -44, 34, 22, -35, 9, 26, 19,
			15, 1, -9, 7, 0, -34, 27, 21, -88, 45, 26, 10, -6, 14, -11, -71, -4, -1, -35, 52, -7, 0, 4, 3, -35, 38, -18,
			11, -2, -5, -23, 27, 21, -88, 84, 3, -17, 1, 3, 15, 1, -11, 76, -5, 21, -34, -53, 74, 11, -82, 34, 5, -10,
			7, 0, -77, 87, -20, 12, 10, -15, -68, 78, 9, -1, 2, -83, 67, 4, -68, 70, 5, 12, -11, -2, 14, -81, 17, 73,
			-71, 1, -15, 80, 4, -81, 17, 73, -71, 2, -11, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 74, 11, -82, 21, 0,
			-11, -2, 10, 7, -10, -5, -1, 20, -14, -28, 40, 5, 2, -83, 52, 35, -17, 1, 3, 15, 1, 21, 0, -11, -2, 10, 7,
			-10, -5, -1, 20, -14, -23, 26, 11, -31, 18, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, 18, 18, 3, -66, -16,
			51, 20, 15, -2, -79, 14, 1, 1, 1, 1, 1, 1, 1, 1, 1, 18, -29, 81, -4, -1, -33, 31, 10, -8, 14, -16, 20, -14,
			-17, 23, -1, 8, -12, 20, 2, -2, -12, -68, 52, -10, -6, -32, 66, 12, -4, 9, 4, -8, 12, -11, 6, -76, 74, 11,
			-82, -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 71, 4, 10, 2, 2, -83, 81, -14, 18, 3, -83, 66, 21, 0,
			-11, -2, 10, 7, -10, -5, -1, 20, -10, 6, -77, 77, -6, 10, -6, 14, -11, -71, 70, 14, 1, -2, 4, 11, -3, -45,
			53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -68, 14, -12, 66, 21, 0, -11, -28, 27, 21, -88, 30, 1, -28, 79,
			8, -8, 1, -1, -16, 14, 6, -5, -3, 12, -83, 69, -2, 20, -18, -64, 74, 11, -82, 6, -6, 14, -6, -1, -25, 27,
			21, -43, 29, -2, -4, 18, -12, -68, 52, 35, -17, 1, 3, 15, 1, -11, 81, -4, -1, -26, 31, -6, 10, -77, 74, 11,
			-82, 28, -1, -72, 77, -6, 10, -6, 14, -11, -71, 1, 14, 65, 9, -1, 2, -83, 79, -8, 1, 0, -67, 85, -4, -78,
			84, -2, -10, -1, 7, -2, 20, -88, 77, -6, 15, 1, -82, 85, -11, -2, 10, -77, 19, 2, -2, -5, 21, -34, 16, 14,
			2, -9, 7, 0, -51, -25, 48, 1, -10, 10, -9, -67, -29, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -22,
			20, 20, -10, 14, -16, -68, 14, -12, 47, 34, -27, 35, -17, 6, -38, 44, -4, 9, 4, -8, 12, -11, 6, -39, 52,
			-20, 3, 12, 5, -10, 7, 0, -77, 88, -14, -2, 10, -77, 72, -1, 10, -8, 14, -16, 20, -10, 6, -6, -70, 83, -16,
			14, -9, 12, -1, -76, 79, 8, -7, -10, 4, 14, 2, -11, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 77, -6, 10, -6,
			14, -11, -71, 74, 11, -82, 3, 18, -10, 14, -20, 20, -14, -21, 24, 1, 7, -2, 6, -8, -25, 27, 21, -88, 37, 38,
			14, -85, 77, -6, 10, -6, 14, -11, -71, -11, 76, -5, 21, -42, 34, -78, 74, 11, -82, 53, 0, -11, -2, 10, 7,
			-10, -5, -1, 20, -10, 7, 0, -77, 76, -5, 21, -4, 6, -8, -10, -68, 78, 9, -1, 2, -83, 67, 4, -68, 34, 5, 15,
			-33, 2, 7, -23, 80, 4, -81, 34, 5, 15, -33, 9, -6, -11, 81, -4, -1, -29, 27, 21, -42, 34, -43, 3, 7, -42,
			74, 11, -82, 2, -1, 7, 8, -7, -2, 14, -34, 24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 69, -2, 20, -18, -64,
			74, 11, -82, -11, 76, -5, 21, -88, 71, 13, -16, 13, -7, -68, 74, 11, -82, 21, 0, -11, -2, 10, 7, -10, -5,
			-1, 20, -14, -20, -6, -5, 1, 14, 18, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, -11, 73, -6, 19, -10, 2, 6,
			-6, -70, 66, 12, -4, 9, 4, -8, 12, -11, 6, -76, 74, 11, -82, -4, -1, -33, 31, 10, -8, 14, -16, 20, -14, -28,
			26, 19, -10, -71, 68, 6, -6, 9, 6, -8, 0, -67, 39, 45, -16, 13, -7, -68, 48, 34, 5, -10, 7, 0, -77, 74, 11,
			-82, -1, 16, -35, 26, -5, 1, -23, 27, 21, -53, 45, 0, -7, 4, -1, -58, -11, 68, 6, -6, 14, -6, -1, -25, 27,
			21, -42, 34, -78, 74, 11, -82, 3, 18, -10, 14, -20, 20, -14, -21, 24, 1, 7, -2, 6, -8, -25, 27, 21, -88, 52,
			35, -17, 1, 3, 15, 1, -11, 78, -7, 15, 1, -17, 7, -1, -68, 77, -6, 10, -6, 14, -11, -71, 74, 11, -82, 3, 18,
			-10, 14, -20, 20, -14, -21, 24, 1, 7, -2, 6, -8, -25, 27, 21, -88, 36, 43, -8, -67, 19, 15, 1, -9, 7, 0,
			-77, 76, 3, -76, 1, 14, 1, 1, 1, 18, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -28, 40, 5, 2, -83, 49,
			-14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 1, 68, 13, -1, 1, 9, -6, -4, -5, -1, 20, -10, 7, 0, -32, 35,
			-10, 2, -42, -25, -4, -1, -21, 19, 10, -9, -16, 23, -1, 8, -12, 20, 2, -2, -12, 10, -10, 7, 8, -7, -2, 14,
			-34, 24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 68, 6, -6, 9, 6, -8, 0, -29, 45, -16, 13, -7, -21, 34, 5,
			-10, 7, 0, -77, 74, 11, -82, -4, -1, 23, -16, -45, 80, 4, -81, 49, -4, -1, 23, -25, -36, 77, -6, 10, -6, 14,
			-11, -71, 74, 11, -82, 77, -6, 15, 1, -82, 85, -11, -2, 10, -77, 19, 4, 2, -21, 67, 24, -4, -14, -11, 81,
			-4, -1, -29, 27, 21, -42, 34, -41, 42, -10, -66, 74, 11, -82, 11, -3, -45, 53, 0, -11, -2, 10, 7, -10, -5,
			-1, 20, -14, -68, 14, -12, 76, -5, 21, -42, 34, -78, 79, 2, 6, -83, 67, 4, 16, 4, -17, 1, 10, -77, 17, -15,
			66, 14, -9, -67, 18, 2, 6, -11, 81, -4, -1, -24, 2, -48, 74, 11, -82, 2, -1, 7, 8, -7, -2, 14, -34, 24, 1,
			7, -2, 6, -8, -32, 30, 20, -18, -64, 68, 6, -6, 9, 6, -8, 0, -29, 45, -16, 13, -7, -21, 34, 5, -10, 7, 0,
			-77, 74, 11, -82, -1, 16, -35, 26, -5, 1, -33, 53, 0, -11, -26, 35, -10, 2, -30, 39, -10, 7, -58, -11, 77,
			-6, 10, -6, 14, -11, -71, 80, -8, -69, 66, 18, 1, -16, 25, -88, 74, 11, -82, 18, -7, 4, -28, 19, -1, 16,
			-12, 16, -40, 27, 21, -88, 84, 3, -17, 1, 3, 15, 1, -81, 1, -4, -1, -29, 27, 21, -42, 34, -78, -11, 81, -4,
			-1, -22, 20, 2, -23, 34, -35, 11, -17, -34, 74, 11, -82, 18, 18, 3, -64, -5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -4,
			-1, -35, 52, -7, 0, 4, 3, -35, 35, -8, 14, -20, 20, -14, -25, 27, 21, -88, 68, 6, -6, 9, 6, -8, 0, -29, 45,
			-16, 13, -7, -21, 34, 5, -10, 7, 0, 43, -11, 3, -66, 35, 36, 2, 10, 4, -12, -68, 34, 48, -11, 18, -84, -10,
			-6, -15, 32, 3, -3, -6, -11, 73, -6, 19, -10, -71, 69, -2, 20, -18, -64, 74, 11, -82, 1, -27, 80, 7, 0, -83,
			81, -11, -32, 31, 16, -61, -17, 27, -25, 1, -27, 80, 7, 0, -83, 81, -12, 2, -32, 1, 31, 16, -61, 30, 39, 0,
			-83, 27, -25, 20, 15, -2, 0, 0, 6, -13, -68, 14, -12, 13, -1, -10, 8, 6, -8, 0, -17, 20, -3, 4, -22, 26, 11,
			-79, 52, 35, -17, 1, 3, 15, 1, -5, 21, -42, 34, -33, -44, -4, -1, 23, -14, -47, 80, 4, -81, 49, -4, -1, 23,
			-25, -36, 77, -6, 10, -6, 14, -11, -71, 74, 11, -82, 77, -6, 15, 1, -82, 85, -11, -2, 10, -77, 19, 4, 2,
			-21, 67, 24, -4, -14, -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 45, 26, 10, -6, 14, -11, -71, 70,
			14, 1, -2, 4, -4, -1, -18, 16, 14, -8, -2, 20, -37, 23, -1, 8, -12, 20, 2, -2, -12, -68, 52, 35, -17, 1, 3,
			15, 1, 53, 0, -11, -71, 76, -5, 21, -11, 81, -4, -1, -26, -45, 74, 11, -82, 18, -7, 4, -28, 19, -1, 16, -12,
			16, -40, 27, 21, -88, 68, 16, 8, -8, 5, -4, -78, 74, 11, -82, -11, 69, -2, 20, -18, -64, 74, 11, -82, 20,
			15, -2, 0, 0, 6, -13, -68, -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 67, 11, 4, -11, 9, -30, 26, 10,
			-6, 14, -11, -71, 70, 14, 1, -2, 4, 6, 14, -44, 38, 3, 6, 0, -57, -25, -11, 83, -9, 12, -82, 74, 11, -82,
			21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -14, -23, -6, 43, -14, 18, 3, -66, -16, 52, 35, -17, 1, 3, 15, 1,
			-4, -1, -21, 19, 10, -9, -16, 23, -1, 8, -12, 20, 2, -2, -12, -68, 52, 35, -17, 1, 3, 15, 1, 38, 3, 6, 0,
			-83, 48, 39, 0, -3, 6, 0, -83, 70, 14, 1, -2, 4, -11, 73, -6, 19, -10, 2, 6, -6, -70, 34, 44, -4, 9, 4, -8,
			12, -11, 6, -76, 74, 11, -82, -4, -1, -33, 31, 10, -8, 14, -16, 20, -14, -28, 26, 19, -10, -71, 52, 35, -17,
			1, 3, 15, 1, 3, 18, -10, 14, -20, 20, -14, -21, 24, 1, 7, -2, 6, -8, -25, 27, 21, -88, -17, 13, -44, 83,
			-12, 15, -2, 0, 0, 6, -13, -68, 74, 11, -82, 74, 6, 9, -20, 12, -2, -4, -4, -1, -31, 37, 4, 0, 4, 3, -40,
			27, 21, -88, 52, 35, -17, 1, 3, 15, 1, 18, 18, 3, -64, -18, 83, -12, 15, -2, -79, 14, 1, 1, 1, 1, 1, 1, 18,
			6, -6, 14, -6, -1, -25, 27, 21, -43, 26, 11, -31, 18, 18, 3, -65, -17, 27, 23, -14, 18, -16, 13, -7, 16,
			-14, 14, 2, -17, 13, -44, 83, -12, 15, -2, 0, 0, 6, -13, -68, 71, 10, 4, -81, 51, 29, -9, -34, -32, 74, 11,
			-82, 79, 2, 6, -83, 70, 13, 5, -19, 12, -75, 85, -4, -78, 84, -13, 10, 7, -83, 51, 29, -9, -34, 19, 15, 1,
			-9, 7, 0, -77, 76, -5, -68, 1, 14, 1, 1, 1, 18, 27, 21, -88, 52, 5, -54, 30, -4, -1, -33, 31, 10, -8, 14,
			-16, 20, -14, -25, 27, 21, -40, 18, 9, 10, -81, 52, 35, -17, 1, 3, 15, 1, -11, 81, -4, -1, -24, -47, 74, 11,
			-82, -11, 81, -4, -1, -35, 8, 26, 10, -77, 74, 11, -82, 11, -3, -45, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20,
			-14, -20, -6, -5, 1, 14, 18, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, 21, 0, -11, -2, 10, 7, -10, -5, -1,
			20, -14, -23, 26, 11, -31, 18, 18, 3, -65, -17, 70, 10, -10, -30, 30, 20, -18, -64, 2, -1, 7, 8, -7, -2, 14,
			-34, 24, 1, 7, -2, 6, -8, -32, 30, 20, -18, -64, 52, 35, -17, 1, 3, 15, 1, 6, -6, 14, -6, -1, -25, 27, 21,
			-43, 26, 11, -31, 18, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, 6, 3, 6, 0, -83, 69, -2, 20, -18, -64, 77,
			-6, 10, -6, 14, -11, -71, 74, 11, -82, -14, 15, 2, -48, 38, -6, 9, 6, -4, 6, -6, -32, 32, -3, 20, 2, -2,
			-12, -56, -11, 83, -12, 15, 3, -8, 9, -71, -11, 36, 38, -6, 9, 6, -4, 6, -6, -16, 16, 14, -8, -2, 20, -43,
			21, 3, -31, 45, -1, 1, -11, 14, -9, -55, -11, 74, 6, 6, -9, -4, 2, -68, 88, -14, 2, 4, -6, -56, -11, 74, 11,
			-82, -11, 81, -4, -1, -29, 27, 21, -42, 34, -43, 3, 39, -74, 74, 11, -82, -4, -1, -19, 28, -11, -2, 20, -14,
			-25, 27, 21, -51, 42, 7, -1, -8, -3, 15, -82, 79, 2, -31, 24, -26, 27, 21, -51, 42, 7, -1, -8, -3, 15, -82,
			74, 11, -82, -4, -1, -31, 37, 4, 0, 4, 3, -40, 27, 21, -88, 81, -4, -1, -21, 19, 16, 1, -10, 6, -6, -23, 34,
			5, -10, 7, 0, -77, 74, 11, -82, -11, 69, 6, 14, -44, 38, 3, 6, 0, -83, 74, 11, -82, 18, 18, 3, -65, -17, 68,
			11, -11, 3, -66, 87, -16, 14, -11, 4, -5, -1, 20, -10, 7, 0, -77, 71, -4, 9, 4, -6, 0, -4, -1, -35, 52, -7,
			0, 4, 3, -35, 35, -8, 14, -20, 20, -14, -25, 27, 21, -88, 52, 35, -17, 1, 3, 15, 1, 18, 18, 3, -65, -17, 83,
			-12, 15, -2, -79, 14, 1, 1, 1, 1, 1, 1, 18, -11, 81, -4, -1, -4, -19, -47, 74, 11, -82, 21, 0, -11, -2, 10,
			7, -10, -5, -1, 20, -14, -23, -6, 43, -14, 18, 3, -65, -17, 52, 35, -17, 1, 3, 15, 1, -11, 81, -4, -1, -21,
			19, 16, -83, 74, 11, -82, -11, 77, -3, 12, -82, 74, 11, -82, -11, 81, -4, -1, -29, 27, 21, -42, 34, -27, 23,
			-1, 8, -77, 74, 11, -82, -11, 81, -4, -1, -72, 76, -5, 21, -88, 79, 8, -7, -10, 4, 14, -81, 74, 11, -82,
			-11, 81, -4, -1, -4, -18, -48, 74, 11, -82};
}
