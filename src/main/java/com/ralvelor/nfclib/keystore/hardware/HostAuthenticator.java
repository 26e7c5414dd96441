/*
 * Runs a mutual authentication between the host and the SAM, then derives a session key from the
 * random numbers exchanged; changeKey passes fixed arguments to the inherited changeKeyEntry.
 * getFirstReader reads the SAM-side attributes of key entry 0 and loads the matching key from the
 * library key store. It then sends a first A4 command and decrypts the SAM's challenge rndB. It
 * returns rndA plus the transformed rndB, encrypted, and checks that the SAM echoes rndA back. The
 * cipher helpers and updateSessionKey all read or write the inherited sessionKey and iv, so
 * getFirstReader must set both before any encryption runs.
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
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes the inherited fields sessionKey, iv, keyType, isLegacyFormat and sessionCounter, which
 * later session commands rely on.
 */
final class HostAuthenticator extends SamCommunication {

	/**
	 * Stays null until getFirstReader fetches the library key store.
	 */
	private IKeyStore keyStore = null;

	/**
	 * Always authenticates against key number 0, version 0, with no diversification input. It
	 * throws SAMException when a response has the wrong length or when the SAM's reply does not
	 * match the rndA the host sent.
	 */
	final void getFirstReader() throws IOException,
										GeneralSecurityException,
										SmartCardException {
		final String TAG = "SAM AV1";


		int		blockLength = 0;
		int		rndBlength	= 0;
		byte	key			= 0;
		byte	keyNo		= 0;

			NxpLogUtils.d(TAG,
					"authenticateHost PARAMETERS:"
							+ "authType: " 		+ 0
							+ "keyNo: " 		+ 0
							+ "keyVersion: " 	+ 0
							+ "samKeyNo: " 		+ 0
							+ "samKeyVersion: " + 0
							+ "divInput: " 		+ Utilities.dumpBytes(null));
			byte[] getKeyEntryCmd = null;

			getKeyEntryCmd = new byte[7];
			final byte[] divInputArr = new byte[1];

			// The entry must be 11 or 12 bytes long; its second-to-last byte is read as a bit
			// field.
			final byte[] mKeyEntryRespBytes = getKeyEntry(keyNo);
			NxpLogUtils.d(TAG,"key getKeyEntry= " + Utilities.dumpBytes(mKeyEntryRespBytes));
			final int mKeyEntryRespBytesLen = mKeyEntryRespBytes.length;
			if ((mKeyEntryRespBytesLen == 11)
					|| (mKeyEntryRespBytesLen == 12)) {
				final int statusIndex = mKeyEntryRespBytesLen - 2;
				// Only a value of exactly 4 sets the legacy flag; bits 3 to 5 of the same byte
				// pick the variant code that is passed to getKeyInfo.
				if (mKeyEntryRespBytes[statusIndex] == 4) {
					isLegacyFormat = 1;
				} else {
					isLegacyFormat = 0;
				}
				// Example: 0x30 & 0x38 = 0x30, and shifting right by 3 gives 6, so key becomes 2.
				// Variants other than 0, 1 and 6 leave key at 0.
				int variant = ((int) (mKeyEntryRespBytes[statusIndex] & 0x38)) >> 3;
				switch (variant) {
				case 0:
					key = 0;
					break;
				case 1:
					key = 1;
					break;
				case 6:
					key = 2;
					break;
				}
			} else {
				throw new SAMException(
						"SAM response blockLength error",
						2);
			}

			divInputArr[0] = (byte) 0; // Derivation input length

			keyStore = NxpNfcLib.getInstance().getKeyStore();
			final byte[] keyValueData = keyStore.getKey(keyNo, (byte) 0);
			keyType = keyStore.getKeyEntry(keyNo).getKeyType();

			if(keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES) {
				// For a DES key the first 8 bytes are copied over bytes 8 to 15, so both halves
				// are equal; updateSessionKey compares those halves later.
				System.arraycopy(keyValueData, 0, keyValueData, 8, 8);
			}
			// getKeyInfo returns the key length, random number length, block length and CRC
			// length, in that order; only the random and block lengths steer the exchange below.
			final int[] keySetInfo = getKeyInfo(keyType, key);
			final int keyLength	= keySetInfo[0];
			rndBlength			= keySetInfo[1];
			blockLength			= keySetInfo[2];
			final int crcLength = keySetInfo[3];

		    NxpLogUtils.d(TAG, "keyLength " + keyLength);
		    NxpLogUtils.d(TAG, "crcLength " + crcLength);
		    NxpLogUtils.d(TAG, "rndblength " + rndBlength);
		    NxpLogUtils.d(TAG, "blocklength " + blockLength);

			if((keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES)
					|| (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_2K3DES)
					|| (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES)) {
				NxpLogUtils.d(TAG,"authenticateHostAV1 PARAMETERS: " + " Param1: " + keyType);
			}

			// Adding the single byte from divInputArr makes an eight-byte frame; with Lc = 2 this
			// matches the Lc-plus-Le form that parseHeader accepts, since 2 + 6 = 8.
			getKeyEntryCmd[0] = (byte) 0x80; // CLA
			getKeyEntryCmd[1] = (byte) 0xA4; // INS
			getKeyEntryCmd[2] = 0x00; // P1
			getKeyEntryCmd[3] = 0x00; // P2
			getKeyEntryCmd[4] = 0x02;		// LEN
			getKeyEntryCmd[5] = keyNo;		// Key Number to Authenticate
			getKeyEntryCmd[6] = 0x00;		// LE

			// Data
			final byte[] Data = Utilities.append(getKeyEntryCmd, divInputArr);
			NxpLogUtils.d(TAG, "Part1 Command ----------> " + Utilities.dumpBytes(Data));
			final SamCommand cmd = new SamCommand(Data);
			ApduResponse response = new ApduResponse();
			byte[] samResponse = sendAndCheck(cmd, response);
			final int responseLength	 = samResponse.length;
			checkStatus(response);

			NxpLogUtils.d(TAG, "Part1 Resp ----------> " + Utilities.dumpBytes(samResponse));
			// The session key starts as a copy of the long-term key, so the first two cipher calls
			// use that key. The IV is one all-zero block for every call, because the helpers never
			// advance it.
			sessionKey = Arrays.copyOf(keyValueData, keyValueData.length);
			iv = new byte[blockLength];
			Arrays.fill(iv, (byte) 0);

			this.sessionCounter = 0;
			NxpLogUtils.d(TAG, "Before check auth type");

			// The encrypted challenge must be exactly one random-number length. Only this check
			// kills the SAM-side authentication before throwing.
			if (responseLength != rndBlength) {
				super.killAuthentication((byte) 1);
				throw new SAMException("SAM response Length error",
									   0);
			}
			NxpLogUtils.d(TAG, "Before decrypt");
			final byte[] rndB = decryptData(samResponse, keyType);
			NxpLogUtils.d(TAG, " rndB length: " + rndB.length);
			// The host generates rndA and concatenates it with the rotated rndB.
			final byte[] mRndA = Utilities.generateRandom(rndBlength);
			NxpLogUtils.d(TAG, "After Random number rndA length " + mRndA.length);
			// concatenate A and B
			final byte[] rndAB = Utilities.append(mRndA, Utilities.rotateOneByteLeft(rndB));
			NxpLogUtils.d(TAG, "rndAB length " + rndAB.length);
			// With a random length of 8, rndAB is 16 bytes; CBC without padding needs a whole
			// number of blocks.
			final byte[] command = encryptData(rndAB, keyType);
			NxpLogUtils.d(TAG, "After encrypt rndAB" + Utilities.dumpBytes(command));
			// Lc is twice the random length. For 8 that is 16, and the appended byte makes a
			// 22-byte frame, which is parseHeader's Lc + 6 form.
			final SamCommand cmd1 = new SamCommand((byte) 0xA4, (byte) (rndBlength << 1),
												   Utilities.append(command, divInputArr));
			final ApduResponse response1 = new ApduResponse();
			samResponse = sendAndCheck(cmd1, response1);
			final int responseLength1 = samResponse.length;
			checkStatus(response1);

			if (responseLength1 != rndBlength) {
				throw new SAMException("SAM response Length error",
									   0);
			}
			final byte[] rndAb = decryptData(samResponse, keyType);
			NxpLogUtils.d(TAG, "rndAB length: " + rndAb.length);
			// Moves the last byte to the front, so [a2..a8, a1] becomes [a1..a8] and can be
			// compared with the rndA that was sent.
			final byte[] rndAprev = Utilities.append(rndAb[rndAb.length - 1], Utilities.truncate(rndAb, 0, rndAb.length - 1));
			NxpLogUtils.d(TAG, "rndA length " + rndAprev.length);

			if (!Arrays.equals(rndAprev, mRndA)) {
				throw new SAMException(
						"SAM response authentication error",
						0);
			}
			// The session key is replaced only after rndA matches; updateSessionKey writes into
			// the existing sessionKey array.
			sessionKey = updateSessionKey(keyValueData, keyType, mRndA, rndB);
			Arrays.fill(iv, (byte) 0);

			NxpLogUtils.d(TAG, "Auth success");


	}

	/**
	 * Calls changeKeyEntry for slot 0 with key numbering from 0, no diversification and cumulative
	 * off. Protection key number -1 (0xFF as a byte) is used for both protection parameters; only
	 * keyData, setFlag and the new versions come from the caller.
	 */
	final void changeKey(byte[] keyData, byte[] setFlag,
						 byte[] newProtectionKeyVersion) throws GeneralSecurityException, SmartCardException {
		byte protectionKeyNo = -1;
		short keySlot = 0;
		byte divLength = 0;
		byte cumulative = 0x00;
		byte keyNoStartPos = 0x00;
		super.changeKeyEntry(keySlot, keyNoStartPos, divLength,
				protectionKeyNo, keyData, cumulative, (byte) 0x00,
				(byte) 0x00, (byte) protectionKeyNo,
				setFlag, newProtectionKeyVersion, (byte) 0x00);
	}


	/**
	 * AES128 and AES192 go to desedeCrypt, which runs AES/CBC; DES, 2K3DES and 3K3DES go to
	 * aesCrypt, which runs DESede/CBC. Any other key type returns null, and cipher failures become
	 * a SAMException with code 1.
	 */
	private byte[] encryptData(final byte[] data, IKeyConstants.KeyType encKeyType) throws IOException, SAMException {
		final String TAG = "encrypt";
		if (data == null) {
			throw new IllegalArgumentException("encrypt - data == null");
		}
		try {
			switch (encKeyType) {
				case KEYSTORE_KEY_TYPE_AES128:
				case KEYSTORE_KEY_TYPE_AES192:
					return desedeCrypt(data, Cipher.ENCRYPT_MODE);
				case KEYSTORE_KEY_TYPE_DES:
				case KEYSTORE_KEY_TYPE_2K3DES:
				case KEYSTORE_KEY_TYPE_3K3DES:
					return aesCrypt(data, Cipher.ENCRYPT_MODE);
				default:
					break;
			}
		} catch (GeneralSecurityException e) {
			throw new SAMException(e, TAG,
					1);
		}
		return null;
	}

	/**
	 * Routes key types the same way as encryptData, using DECRYPT_MODE, and also returns null for
	 * other key types.
	 */
	private byte[] decryptData(byte[] data, IKeyConstants.KeyType decryptKeyType) throws IOException, SAMException {
		final String TAG = "encrypt";
		if (data == null) {
			throw new IllegalArgumentException("encrypt - data == null");
		}
		try {
			switch (decryptKeyType) {
				case KEYSTORE_KEY_TYPE_AES128:
				case KEYSTORE_KEY_TYPE_AES192:
					return desedeCrypt(data, Cipher.DECRYPT_MODE);
				case KEYSTORE_KEY_TYPE_DES:
				case KEYSTORE_KEY_TYPE_2K3DES:
				case KEYSTORE_KEY_TYPE_3K3DES:
					return aesCrypt(data, Cipher.DECRYPT_MODE);
				default:
					break;
			}
		} catch (GeneralSecurityException e) {
			throw new SAMException(e, TAG,
					1);
		}
		return null;
	}
	private byte[] aesCrypt(byte[] data, int mode)
			throws GeneralSecurityException {
		NxpLogUtils.d("SAM AV1", "tripleDes data Length" + data.length);
		NxpLogUtils.d("SAM AV1", "Session Length" + this.sessionKey.length+"IV Length"+this.iv.length);

		// NoPadding requires the data to be a multiple of 8 bytes; the key and IV are the current
		// sessionKey and iv.
		final Cipher	cipher	= Cipher.getInstance("DESede/CBC/NoPadding");
		final Key		key		= new SecretKeySpec(this.sessionKey, "DESede");
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	private byte[] desedeCrypt(byte[] data, int mode)
			throws GeneralSecurityException {
		NxpLogUtils.d("SAM AV1", "AES data Length" + data.length);

		// Encrypts or decrypts with AES using the current sessionKey and iv; the input must be a
		// multiple of 16 bytes because no padding is applied.
		final Cipher	cipher	= Cipher.getInstance("AES/CBC/NoPadding");
		byte[] b= null;
		final Key		key		= new SecretKeySpec(this.sessionKey, "AES");
		cipher.init(mode, key, new IvParameterSpec(iv));
		b= cipher.doFinal(data);
		NxpLogUtils.d("SAM AV1", " After AES "  );
		return b;
	}

	// Builds the session key from rndA and rndB
	private byte[] updateSessionKey(byte[] keyValueData, IKeyConstants.KeyType keyType,
									byte[] rndA, byte[] rndB) {

		switch (keyType) {
			// The 24-byte layout is A[0..3], B[0..3], A[6..9], B[6..9], A[12..15], B[12..15].
			case KEYSTORE_KEY_TYPE_3K3DES:
			case KEYSTORE_KEY_TYPE_AES192:
				System.arraycopy(rndA, 0, sessionKey, 0, 4);
				System.arraycopy(rndB, 0, sessionKey, 4, 4);
				System.arraycopy(rndA, 6, sessionKey, 8, 4);
				System.arraycopy(rndB, 6, sessionKey, 12, 4);
				System.arraycopy(rndA, 12, sessionKey, 16, 4);
				System.arraycopy(rndB, 12, sessionKey, 20, 4);
				break;
			// The 16-byte layout is A[0..3], B[0..3], A[12..15], B[12..15].
			case KEYSTORE_KEY_TYPE_AES128:
				System.arraycopy(rndA, 0, sessionKey, 0, 4);
				System.arraycopy(rndB, 0, sessionKey, 4, 4);
				System.arraycopy(rndA, 12, sessionKey, 8, 4);
				System.arraycopy(rndB, 12, sessionKey, 12, 4);
				break;
			case KEYSTORE_KEY_TYPE_DES:
			case KEYSTORE_KEY_TYPE_2K3DES:
				boolean isKey16 = false;
				for (int index = 0; index < 8; index++) {
					// Compares the two 8-byte key halves with the lowest bit of each byte masked
					// off, so bytes that differ only in that bit count as equal.
					if ((keyValueData[index] & 0xFE) != (keyValueData[index + 8] & 0xFE)) {
						isKey16 = true;
					}
				}
				System.arraycopy(rndA, 0, sessionKey, 0, 4);
				System.arraycopy(rndB, 0, sessionKey, 4, 4);
				// Different halves give A[0..3], B[0..3], A[4..7], B[4..7]. Equal halves repeat
				// A[0..3], B[0..3], so the session key halves stay equal too, as they do after the
				// DES duplication in getFirstReader.
				if (isKey16 == true) {
					System.arraycopy(rndA, 4, sessionKey, 8, 4);
					System.arraycopy(rndB, 4, sessionKey, 12, 4);
				}else{
					System.arraycopy(rndA, 0, sessionKey, 8, 4);
					System.arraycopy(rndB, 0, sessionKey, 12, 4);
				}
				break;
			default:
				// Other key types return null and leave sessionKey unchanged.
				return null;
		}

		return sessionKey;
	}
}
