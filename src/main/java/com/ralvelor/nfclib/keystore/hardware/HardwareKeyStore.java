/*
 * Routes key-store writes through a SAM. Each write first puts the key into the software store
 * from LibraryManager, makes that store the library's active store so the SAM call can read it,
 * calls samHardware.changeKeyEntry and then reactivates the store that was active before. The
 * constructor makes this object the active store. authenticateHost must succeed before any other
 * method except getDiversifiedKey, which always throws. The setKey variants format the software
 * entry again after the SAM call, both on success and when a GeneralSecurityException is wrapped.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The Class <code>HardwareKeyStore</code> acts an interface between App and SAM
 * for all SAM related services.
 * 
 */
public class HardwareKeyStore implements IKeyStore {

	/**
	 * The communication object from the constructor, cast to SamAV2; a different subtype makes the
	 * constructor throw ClassCastException.
	 */
	private SamAV2 samHardware = null;

	/**
	 * Staging software store. It holds a key only between the local write and the matching SAM
	 * call.
	 */
	private IKeyStore keyStore = null;

	/**
	 * Set to true only at the end of a successful authenticateHost, and nothing in this class sets
	 * it back to false.
	 */
	private boolean authenticated = false;

	/**
	 * After this runs, NxpNfcLib reports this object as its key store until some method loads
	 * another store.
	 */
	public HardwareKeyStore(SamCommunication samCommunication) {
		samHardware = (SamAV2) samCommunication;
		keyStore = LibraryManager.getKeyStore();
		NxpNfcLib.getInstance().loadKeyStore(this);
	}

	public SamAV2 getSamHardware() {
		return samHardware;
	}

	/**
	 * The host key sits in slot 0, version 0, of the staging store only while the SAM
	 * authenticates with it. Afterwards slot 0 is formatted and this store is made active again.
	 * If the SAM call throws, slot 0 is still formatted, this store is made active again and
	 * authenticated stays false.
	 */
	public void authenticateHost(byte[] hostKeyFpSrc, KeyType keyType,
			SamAV2.CommunicationType communicationType) throws SmartCardException,
			IOException, GeneralSecurityException {
		// Slot 0 is emptied before the host key is written, so the SAM sees only that key at
		// version 0.
		keyStore.formatKeyEntry(0, keyType);
		try {
			keyStore.setKey(0, (byte) 0, keyType, hostKeyFpSrc);
			NxpNfcLib.getInstance().loadKeyStore(keyStore);
			samHardware.authenticateHost(communicationType, (byte) 0x00, 0x00,
					(byte) 0x00, (byte) 0x00, null);
		} finally {
			keyStore.formatKeyEntry(0, keyType);
			NxpNfcLib.getInstance().loadKeyStore(this);
		}
		// Reached only when the SAM call returns normally; a thrown exception skips this line
		// after the finally block.
		authenticated = true;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Source for every exception message built here. decodeString reads a run of entries from it,
	 * and several call sites also pass single entries as arguments.
	 */
	private final static byte[] table = { 97, -4, 102, 56, -33, -12, 6, -16,
			14, -14, 22, -21, -1, -21, 0, 6, -14, -8, 49, -54, 18, -5, -14, -7,
			8, -9, -2, 75, -50, -23, -3, -21, 0, 10, -2, 51, 11, -28, -20, 11,
			-22, 19, -20, 10, 66, -46, -29, -23, 86, -54, -36, 2, -6, 10, 66,
			-76, -13, 80, -49, -36, -8, 81, -68, -23, -2, 9, 0, -12, -9, 8, 3,
			-1, -22, 12, -2, 51, -1, -18, 38, -29, -23, 86, -76, -8, 75, -43,
			-28, -20, 11, -22, 19, -20, 10, 66, -46, -29, -23, 86, -54, -36, 2,
			-6, 10, 66, -76, -13, 80, -49, -36, -8, 81, -54, -37, 2, -3, -2,
			-6, -5, 12, -2, 51, -1, -18, 38, -29, -23, 49, -44, -9, -1, -10,
			86, -76, -13, 80, -81, -4, -8, 81, -86, -5, 2, -3, -2, -6, -5, 12,
			-2, 65, -43, -28, -20, 11, -22, 19, -20, 10, 66, -46, -29, -23, 86,
			-54, -36, 2, -6, 10, 52, -29, -23, 86, -49, -42, 5, 8, -6, -16, 79,
			-19, 13, -80, -11, -1, -4, 81, -69, -6, 66, -36, -7, -17, 48, -68,
			-16, 7, 65, -44, -46, 81, -80, -11, -1, -4, 81, -69, -6, 66, -43,
			-42, -7, -4, 81, -46, -29, -23, 86, -82, -2, -1, -16, 72, -1, -18,
			45, -40, -16, 14, -16, -4, 7, 0, -6, 1, -2, 22, -29, -23, 86, -76,
			-8, 75, -43, -28, -20, 11, -22, 19, -20, 10, 66, -46, -29, -23, 86,
			-54, -36, 2, -6, 10, 66, -76, -13, 80, -49, -36, -8, 81, -54, -37,
			2, -3, -2, -6, -5, 12, -2, 51 };

	/**
	 * Read only in getKey and getDiversifiedKey, where offset & 0xf0 gives 32 for the value 40.
	 */
	private static int offset = 40;

	/**
	 * Slot 0 accepts only AES128 or AES192. DES keys take the one-argument getSetFlag, and every
	 * other type takes the overload with 4. Unlike setKey, the staging entry is already empty, so
	 * it is not formatted afterwards.
	 */
	@Override
	public void formatKeyEntry(int position, KeyType keyType)
			throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(decodeString((short) -table[4],
					(byte) table[232], (byte) table[6]),
					1);
		}
		if (position == 0
				&& keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128
				&& keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
			throw new SmartCardException(decodeString((byte) 0xff & 0xa4,
					(byte) -table[1], (byte) -table[38]),
					1);
		}
		// Captured before the staging store is activated, so both the success path and the catch
		// path can restore it.
		IKeyStore iKeyStorePrev = null;
		try {
			iKeyStorePrev = NxpNfcLib.getInstance().getKeyStore();
			keyStore.formatKeyEntry(position, keyType);
			NxpNfcLib.getInstance().loadKeyStore(keyStore);

			byte[] arrByte;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES) {
				arrByte = samHardware.getSetFlag(getKeyTypeCode(keyType));
			} else {
				arrByte = samHardware.getSetFlag(
						getKeyTypeCode(keyType),
						(short) 4);
			}
			byte b2;
			// Slot 0 takes extended flag 0, and any other slot takes 1.
			b2 = position == 0 ? samHardware.getExtSetFlag((byte) 0) : samHardware
					.getExtSetFlag((byte) 1);
			// 255 is 0xFF. Clearing bit 5 (0x20) gives 0xDF = 223.
			int b1 = 255;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192)
				b1 = 223;// clears bit 5 for 3K3DES and AES192 keys
			// position is passed both as the entry number and in the third argument, with key set
			// 0 and fixed access bytes 00 00 00.
			samHardware.changeKeyEntry(position, (byte) 0x00, position, (byte) b1,
					new byte[] { 0x00, 0x00, 0x00 }, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0xFF, arrByte, new byte[] { 0x00, 0x01,
							0x02 }, b2);

		} catch (GeneralSecurityException e) {
			NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);
			throw new SmartCardException(e,
					decodeString((short) table[14], (byte) table[14],
							(byte) table[14]) + e.getMessage(),
					1);
		}
		NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);

	}

	/**
	 * Same as the two-argument overload, except that the caller picks the getSetFlag form. true
	 * always uses the overload with 4, whatever the key type. false uses the one-argument form, so
	 * an AES key formatted with false differs from the default path.
	 */
	public void formatKeyEntry(final int position, final KeyType keyType,
			final boolean isSymmetricDiversification)
			throws SmartCardException {

		if (!authenticated) {
			throw new SmartCardException(decodeString((short) -table[4],
					(byte) table[232], (byte) table[6]),
					1);
		}
		if (position == 0
				&& keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128
				&& keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
			throw new SmartCardException(decodeString((byte) 0xff & 0xa4,
					(byte) -table[1], (byte) -table[38]),
					1);
		}
		IKeyStore iKeyStorePrev = null;
		try {
			iKeyStorePrev = NxpNfcLib.getInstance().getKeyStore();
			keyStore.formatKeyEntry(position, keyType);
			NxpNfcLib.getInstance().loadKeyStore(keyStore);

			byte[] arrByte;
			if (isSymmetricDiversification) {
				arrByte = samHardware.getSetFlag(getKeyTypeCode(keyType),
						(short) 4);
			} else {
				arrByte = samHardware.getSetFlag(getKeyTypeCode(keyType));
			}
			byte b2;
			b2 = position == 0 ? samHardware.getExtSetFlag((byte) 0) : samHardware
					.getExtSetFlag((byte) 1);
			int b1 = 255;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192)
				b1 = 223;// clears bit 5 for 3K3DES and AES192 keys
			samHardware.changeKeyEntry(position, (byte) 0x00, position, (byte) b1,
					new byte[] { 0x00, 0x00, 0x00 }, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0xFF, arrByte, new byte[] { 0x00, 0x01,
							0x02 }, b2);

		} catch (GeneralSecurityException e) {
			NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);
			throw new SmartCardException(e,
					decodeString((short) table[14], (byte) table[14],
							(byte) table[14]) + e.getMessage(),
					1);
		}
		NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);
	}

	/**
	 * INVALID and any constant not listed give -1, which reaches getSetFlag unchecked.
	 */
	private static short getKeyTypeCode(KeyType keyType) {
		switch (keyType) {
		case KEYSTORE_KEY_TYPE_DES:
			return 0x00;
		case KEYSTORE_KEY_TYPE_3K3DES:
			return 0x18;
		case KEYSTORE_KEY_TYPE_AES128:
			return 0x20;
		case KEYSTORE_KEY_TYPE_AES192:
			return 0x28;
		case KEYSTORE_KEY_TYPE_2K3DES:
			return 0x30;
		case KEYSTORE_KEY_TYPE_MIFARE:
			return 0x10;
		case KEYSTORE_KEY_TYPE_INVALID:
			return -1;
		}
		return -1;
	}

	/**
	 * The key is written to the staging store first so the SAM can fetch it during changeKeyEntry,
	 * using position as entry and keySet as given. It is formatted out of the staging store on
	 * success and on a GeneralSecurityException.
	 */
	@Override
	public void setKey(int position, byte keySet, KeyType keyType,
			byte[] keyBuffer) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(decodeString((short) -table[4],
					(byte) table[232], (byte) table[6]),
					1);
		}
		IKeyStore iKeyStorePrev = null;

		try {
			iKeyStorePrev = NxpNfcLib.getInstance().getKeyStore();
			keyStore.setKey(position, keySet, keyType, keyBuffer);
			NxpNfcLib.getInstance().loadKeyStore(keyStore);

			byte[] arrByte;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES) {
				arrByte = samHardware.getSetFlag(getKeyTypeCode(keyType));
			} else {
				arrByte = samHardware.getSetFlag(
						getKeyTypeCode(keyType),
						(short) 4);
			}
			byte b2;
			b2 = position == 0 ? samHardware.getExtSetFlag((byte) 0) : samHardware
					.getExtSetFlag((byte) 1);
			int b1 = 255;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192)
				b1 = 223;// clears bit 5 for 3K3DES and AES192 keys
			samHardware.changeKeyEntry(position, keySet, position, (byte) b1,
					new byte[] { 0x00, 0x00, 0x00 }, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0xFF, arrByte, new byte[] { 0x00, 0x01,
							0x02 }, b2);
		} catch (GeneralSecurityException e) {
			// Formatting comes before restoring the previous store, so the key never stays in the
			// staging store on this path.
			keyStore.formatKeyEntry(position, keyType);
			NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);
			throw new SmartCardException(e,
					decodeString((short) table[14], (byte) table[14],
							(byte) table[14]) + e.getMessage(),
					1);
		}
		keyStore.formatKeyEntry(position, keyType);
		NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);
	}

	/**
	 * Like setKey(position, keySet, keyType, keyBuffer), but true forces the getSetFlag overload
	 * with 4 and false forces the one-argument form, whatever the key type.
	 */
	public void setKey(int position, byte keySet, KeyType keyType,
			byte[] keyBuffer, boolean isSymmetricDiversification)
			throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(decodeString((short) -table[4],
					(byte) table[232], (byte) table[6]),
					1);
		}
		IKeyStore iKeyStorePrev = null;

		try {
			iKeyStorePrev = NxpNfcLib.getInstance().getKeyStore();
			keyStore.setKey(position, keySet, keyType, keyBuffer);
			NxpNfcLib.getInstance().loadKeyStore(keyStore);

			byte[] arrByte;
			if (isSymmetricDiversification) {
				arrByte = samHardware.getSetFlag(getKeyTypeCode(keyType),
						(short) 4);
			} else {
				arrByte = samHardware.getSetFlag(getKeyTypeCode(keyType));
			}

			byte b2;
			b2 = position == 0 ? samHardware.getExtSetFlag((byte) 0) : samHardware
					.getExtSetFlag((byte) 1);
			int b1 = 255;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192)
				b1 = 223;// clears bit 5 for 3K3DES and AES192 keys
			samHardware.changeKeyEntry(position, keySet, position, (byte) b1,
					new byte[] { 0x00, 0x00, 0x00 }, (byte) 0x00, (byte) 0x00,
					(byte) 0x00, (byte) 0xFF, arrByte, new byte[] { 0x00, 0x01,
							0x02 }, b2);
		} catch (GeneralSecurityException e) {
			keyStore.formatKeyEntry(position, keyType);
			NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);
			throw new SmartCardException(e,
					decodeString((short) table[14], (byte) table[14],
							(byte) table[14]) + e.getMessage(),
					1);
		}
		keyStore.formatKeyEntry(position, keyType);
		NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);
	}

	/**
	 * Always uses the one-argument getSetFlag. The caller supplies the access-right bytes and the
	 * change-key setting, which is cut to its low byte: 0x1FF is sent as 0xFF.
	 */
	public void setKey(int position, byte keySet, KeyType keyType,
			byte[] keyBuffer, byte keyVersion, int changeKeySetting,
			byte[] keyAccessRights) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(decodeString((short) -table[4],
					(byte) table[232], (byte) table[6]),
					1);
		}
		IKeyStore iKeyStorePrev = null;

		try {
			iKeyStorePrev = NxpNfcLib.getInstance().getKeyStore();
			keyStore.setKey(position, keySet, keyType, keyBuffer);
			NxpNfcLib.getInstance().loadKeyStore(keyStore);

			byte[] arrByte = samHardware.getSetFlag(getKeyTypeCode(keyType));
			byte b2;
			b2 = position == 0 ? samHardware.getExtSetFlag((byte) 0) : samHardware
					.getExtSetFlag((byte) 1);
			int b1 = 255;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192)
				b1 = 223;// clears bit 5 for 3K3DES and AES192 keys
			samHardware.changeKeyEntry(position, keySet, position, (byte) b1,
					keyAccessRights, (byte) changeKeySetting, (byte) 0x00,
					(byte) 0x00, (byte) 0xFF, arrByte,
					new byte[] { 0x00, 0x01, 0x02 }, b2);
		} catch (GeneralSecurityException e) {
			keyStore.formatKeyEntry(position, keyType);
			NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);
			throw new SmartCardException(e,
					decodeString((short) table[14], (byte) table[14],
							(byte) table[14]) + e.getMessage(),
					1);
		}
		keyStore.formatKeyEntry(position, keyType);
		NxpNfcLib.getInstance().loadKeyStore(iKeyStorePrev);
	}

	/**
	 * After the authentication check this always returns null, so callers must handle a null
	 * entry.
	 */
	@Override
	public KeyInfo getKeyEntry(int position) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(decodeString((short) 0x75,
					(byte) (0xff & 0x20), (byte) table[8]),
					1);
		}

		return null;

	}

	/**
	 * Returns null once authenticated; key bytes are never read back through this class.
	 */
	@Override
	public byte[] getKey(int position, byte keySet) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(decodeString(((short) table[220]),
					(byte) (offset & 0xf0), (byte) table[73]),
					1);
		}
		return null;
	}

	/**
	 * Throws whatever the authentication state is.
	 */
	@Override
	public byte[] getDiversifiedKey(int position, byte keySet,
			byte divAlgorithm, byte[] keyPhrase) throws GeneralSecurityException, SmartCardException {
		throw new SmartCardException(decodeString((short) 0xd9,
				(byte) (offset & 0xf0), (byte) -(table[29])),
				1);
	}

	// Decodes an obfuscated string from the table
	private static String decodeString(int index, short seed, int length) {
		// Call sites pass arguments in the order index, seed, length. The result has length + 34
		// chars. The first byte is seed + 71, and each later byte adds -table[s] - 3, with s
		// starting at index + 4. The loop reads table[index + 4] through table[index + length +
		// 36]. Bytes wrap to 8 bits, and new String(out, 0) maps each byte b to char b & 0xff, so
		// a byte of -3 becomes char 253.
		byte[] out;
		int l;
		int s;
		int o;
		int m;
		m = seed + 71;
		o = length + 34;
		s = index + 4;
		out = new byte[o];
		l = 0;
		while (true) {
			out[l] = (byte) m;
			if (++l == o) {
				return new String(out, 0).intern();
			}
			m += (-(table[s]));
			s++;
			m -= 3;
		}
	}
}
