/*
 * Wraps the Android MifareClassic and NfcA technologies of one tag, adding logging, a clone check
 * on sector 0 and a small key-protected storage scheme inside a single sector. get fills the
 * static id, nfcaTech and mfClassic fields and builds the instance, so those three are shared by
 * every instance and replaced on each call. personalize, authenticate or
 * updateApplicationMasterKey must succeed before write and read, because they set authenticated,
 * payload and currentSector. write and read then use those fields to place a 3-byte prefix
 * followed by user data across the first blocks of that sector. format zeroes that sector's data
 * blocks and rewrites its key, with updateKeyBlock as the shared step that replaces key A in a
 * sector trailer. Most log text and exception messages are built by decode from the encodedStrings
 * table.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.MifareClassicReader;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.exceptions.ClassicException;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

/**
 * Each operation forwards to the platform MifareClassic or NfcA object; the instance itself keeps
 * only the sector, key and payload state that the storage methods need.
 */
public class MFClassic implements IMFClassic {

	/**
	 * Tag UID saved by the last get call; it is static, so getUID on any instance returns the most
	 * recent tag's UID.
	 */
	protected static byte[] id = null;
	/**
	 * Set by both isClassic and get; getTagName, getATQA, getSAK and personalizedUid use whichever
	 * tag was stored last.
	 */
	protected static NfcA nfcaTech = null;
	/**
	 * Static like nfcaTech; the constructor and get overwrite it, and all block operations go
	 * through it.
	 */
	protected static MifareClassic mfClassic = null;
	/**
	 * Set to true only by personalize, authenticate and updateApplicationMasterKey; write and read
	 * refuse to run while it is false, and format clears it.
	 */
	private boolean authenticated = false;
	/**
	 * Sector chosen by the last successful personalize, authenticate or
	 * updateApplicationMasterKey; write and read address blocks from its first block.
	 */
	private byte currentSector = 0;
	/**
	 * Captured once in the constructor; the storage methods reject any rootAppSize below 1 or
	 * above this value.
	 */
	private byte sectorCount = 0;
	/**
	 * Six bytes of 0xFF used by personalize for its first authentication, so personalize expects
	 * the sector still to accept this value as key A.
	 */
	private byte[] defaultKey = { (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
	/**
	 * Prefix written ahead of user data by write and skipped by read; personalize and authenticate
	 * set it from masterKey.
	 */
	private byte[] payload = null;
	//To save blocks available to write while formatting the card.
	private int blocksToWrite = 3;
	/**
	 * Reader built on the same tag, returned by getReader and queried by getCardDetails for the
	 * UID and the transceive limit.
	 */
	private MifareClassicReader reader = null;
	/**
	 * Category set by getTagName from the SAK: 0, 1 or 2 depending on the case taken.
	 */
	int tagType;
	/**
	 * Memory size in bytes set by getTagName together with tagType, for example 1024 for SAK 0x08.
	 */
	int memorySize;
	
	/**
	 * The sector count is read only here, so sectorCount describes the tag passed at construction;
	 * the reader wraps the same MifareClassic object.
	 */
	public MFClassic(MifareClassic tag) {
		MFClassic.mfClassic = tag;
		sectorCount = (byte) mfClassic.getSectorCount();
		reader = new MifareClassicReader(tag);
	}

	/**
	 * Returns true only when the tag is non-null and the platform offers both NfcA and
	 * MifareClassic for it. nfcaTech is replaced as a side effect, even when the MifareClassic
	 * check then returns false.
	 */
	public static boolean isClassic(Tag tag) {
		if (tag == null) {
			return false;
		}
		nfcaTech = NfcA.get(tag);
		if (nfcaTech == null) {
			return false;
		}
		MifareClassic tagClassic = MifareClassic.get(tag);
		if (tagClassic == null) {
			return false;
		}
		return true;
	}

	/**
	 * Throws for a null tag and returns null when the library singleton reports no registered
	 * activity or the tag lacks NfcA or MifareClassic. On success it stores the UID and both
	 * technologies in the static fields, builds the instance and closes the MifareClassic
	 * connection; a failed close is only logged. The platform requires connect before block I/O,
	 * so the returned object starts disconnected.
	 */
	public static IMFClassic get(Tag tag) {
		if (tag == null) {
			throw new NullPointerException();
		}
		if (!NxpNfcLib.getInstance().isActivityRegistered()){
			return null;
		}
		nfcaTech = NfcA.get(tag);
		if (nfcaTech == null) {
			return null;
		}
		// The UID is saved before the MifareClassic check, so id is overwritten even when this
		// call then returns null.
		id = nfcaTech.getTag().getId();
		mfClassic = MifareClassic.get(tag);
		if (mfClassic == null) {
			return null;
		}
		MFClassic classicNxp = new MFClassic(mfClassic);
		try {
			mfClassic.close();
		} catch (IOException e) {
			NxpLogUtils.e(decode(encodedStrings[147], 719, encodedStrings[147]), e.getMessage(), e);
		}
		return classicNxp;
	}

	/**
	 * The size and type getters log the platform value and return it unchanged; the platform
	 * reports size as a byte count such as MifareClassic.SIZE_1K.
	 */
	@Override
	public final int getType() {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[64], 520, encodedStrings[118]) + mfClassic.getType());
		return mfClassic.getType();
	}

	@Override
	public final int getSize() {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[64], 496, encodedStrings[118]) + mfClassic.getSize());
		return mfClassic.getSize();
	}

	/**
	 * Maps the platform size constant to a label; a 2K tag yields an empty string, and any size
	 * not listed takes the default label.
	 */
	@Override
	public String getTagDeliveryType() {//card type
		String tagType = null;
		int size = getSize();// tag memory
		switch (size) {
		case MifareClassic.SIZE_1K:
			tagType = decode(encodedStrings[398], (short) encodedStrings[345], encodedStrings[147]);
			break;
		case MifareClassic.SIZE_2K:
			tagType = "";
			break;
		case MifareClassic.SIZE_4K:
			tagType = decode(encodedStrings[398], 899, encodedStrings[147]);
			break;
		case MifareClassic.SIZE_MINI: {
			byte lengthKey = encodedStrings[398];
			tagType = decode(lengthKey, (short) (lengthKey | 0x3c8), encodedStrings[147]);
			break;
		}
		default:
			tagType = decode((byte) -encodedStrings[628], 929, encodedStrings[13]);
		}

		return tagType;
	}

	/**
	 * These geometry methods log their argument or result and delegate to the platform, which
	 * throws IndexOutOfBoundsException for indexes out of range.
	 */
	@Override
	public int getSectorCount() {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode((byte) -encodedStrings[1246], 1032, encodedStrings[118]) + mfClassic.getSectorCount());
		return mfClassic.getSectorCount();
	}

	@Override
	public int getBlockCount() {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[99], 1093, encodedStrings[118]) + mfClassic.getBlockCount());
		return mfClassic.getBlockCount();
	}

	/**
	 * For example, a 4K tag reports 4 blocks for sectors 0 to 31 and 16 for sectors 32 to 39;
	 * setAuthConfig and updateKeyBlock rely on this count to find the trailer.
	 */
	@Override
	public int getBlockCountInSector(int sectorIndex) {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[16], 403, encodedStrings[118]) + sectorIndex);
		return mfClassic.getBlockCountInSector(sectorIndex);
	}

	@Override
	public int blockToSector(int blockIndex) {
		byte lengthKey = encodedStrings[649];
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(lengthKey, (short) (lengthKey | 0xc8), encodedStrings[273]) + blockIndex);
		return mfClassic.blockToSector(blockIndex);
	}

	/**
	 * Returns the first block of a sector, for example 4 for sector 1 and 128 for sector 32 on a
	 * 4K tag; every storage method offsets from it.
	 */
	@Override
	public int sectorToBlock(int sectorIndex) {
		byte lengthKey = encodedStrings[21];
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(lengthKey, (short) (lengthKey | 0x491), encodedStrings[8]) + sectorIndex);
		return mfClassic.sectorToBlock(sectorIndex);
	}

	/**
	 * The platform returns false rather than throwing when the key is rejected, and that becomes a
	 * ClassicException with code 2. For sector 0 the method also reads block 0 and throws
	 * CloneDetectedException when the detector flags that block.
	 */
	@Override
	public void authenticateSectorWithKeyA(int sectorIndex, byte[] key)
			throws IOException, ClassicException, CloneDetectedException {
		byte lengthKey = encodedStrings[46];
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(lengthKey, (short) (lengthKey | 0x1c4), (byte) (seed & 0x1c3)) + sectorIndex);
		boolean framwworkResponse = mfClassic.authenticateSectorWithKeyA(sectorIndex, key);
		if (!framwworkResponse) {
			byte failKey = encodedStrings[254];
			throw new ClassicException(decode(failKey, (short) (failKey | 0x394), encodedStrings[254]), 2);
		}
	    NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[38], 675, encodedStrings[332]) + framwworkResponse);
		if (sectorIndex == 0) {
			// Block 0 can be read here because sector 0 has just been authenticated.
			byte[] tempData = readBlock(0);
			if (ClassicCloneDetection.detectCloneCard(tempData)) {
				throw new CloneDetectedException(
						decode(encodedStrings[38], (short) encodedStrings[8], encodedStrings[102]));
			}
		}
	}

	/**
	 * Follows the same flow as authenticateSectorWithKeyA but uses key B, including the block 0
	 * clone check after authenticating sector 0.
	 */
	@Override
	public void authenticateSectorWithKeyB(int sectorIndex, byte[] key)
			throws IOException, ClassicException, CloneDetectedException {
		byte lengthKey = encodedStrings[18];
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(lengthKey, (short) (lengthKey | 0x164), encodedStrings[8]) + sectorIndex);
		boolean framwworkResponse = mfClassic.authenticateSectorWithKeyB(sectorIndex, key);
		if (!framwworkResponse) {
			byte failKey = encodedStrings[254];
			throw new ClassicException(decode(failKey, (short) (failKey | 0x394), encodedStrings[254]), 2);
		}
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[38], 675, encodedStrings[332]) + framwworkResponse);
		if (sectorIndex == 0) {
			byte[] tempData = readBlock(0);
			if (ClassicCloneDetection.detectCloneCard(tempData)) {
				throw new CloneDetectedException(
						decode(encodedStrings[38], (short) encodedStrings[8], encodedStrings[102]));
			}
		}
	}

	/**
	 * Logged pass-through. The platform moves whole 16-byte blocks and needs the block's sector to
	 * be authenticated with a key that grants the operation.
	 */
	@Override
	public byte[] readBlock(int blockIndex) throws IOException {
		byte lengthKey = encodedStrings[226];
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(lengthKey, (short) (lengthKey | 0x32b), encodedStrings[55]) + blockIndex);
		return mfClassic.readBlock(blockIndex);
	}

	@Override
	public void writeBlock(int blockIndex, byte[] data) throws IOException {
		byte lengthKey = encodedStrings[226];
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(lengthKey, (short) (lengthKey | 0x222), encodedStrings[43]) + blockIndex + decode((byte) -encodedStrings[628], 837, encodedStrings[8]) + Utilities.dumpBytes(data));
		mfClassic.writeBlock(blockIndex, data);
	}

	/**
	 * These are value-block operations on the tag's internal register. transfer commits that
	 * register to a block and restore loads the register from one, so increment or decrement must
	 * be followed by transfer to store the result.
	 */
	@Override
	public void increment(int blockIndex, int value) throws IOException {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[381], (short) -encodedStrings[1], (byte) (encodedStrings[71] - 1)) + blockIndex + decode(encodedStrings[217], 906, encodedStrings[8]) + value);
		mfClassic.increment(blockIndex, value);
	}

	@Override
	public void decrement(int blockIndex, int value) throws IOException {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[381], 657, encodedStrings[195]) + blockIndex + decode(encodedStrings[217], 906, encodedStrings[8]) + value);
		mfClassic.decrement(blockIndex, value);
	}

	@Override
	public void transfer(int blockIndex) throws IOException {
		NxpLogUtils.i(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[940], 711, (byte) -encodedStrings[32]) + blockIndex);
		mfClassic.transfer(blockIndex);
	}

	@Override
	public void restore(int blockIndex) throws IOException {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode((byte) -encodedStrings[380], 1011, encodedStrings[55]) + blockIndex);
		mfClassic.restore(blockIndex);
	}

	/**
	 * Sends raw bytes over the MifareClassic connection and returns the tag's response; the
	 * outgoing bytes are logged in hex first.
	 */
	@Override
	public byte[] transceive(byte[] data) throws IOException {
		byte lengthKey = encodedStrings[226];
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(lengthKey, (short) (lengthKey | 0x30a), (byte) -encodedStrings[32]) + Utilities.dumpBytes(data));
		return mfClassic.transceive(data);
	}

	@Override
	public int getMaxTransceiveLength() {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[46], 1144, encodedStrings[118]) + mfClassic.getMaxTransceiveLength());
		return mfClassic.getMaxTransceiveLength();
	}

	/**
	 * All three arrays must be non-null. The trailer is built as keyA, accessBytes, the fixed byte
	 * 0x69 and then keyB, which gives exactly 16 bytes when the parts are 6, 3 and 6 bytes. For
	 * example, sector 1 on a 1K tag gives 4 + 4 - 1, which is block 7.
	 */
	@Override
	public void setAuthConfig(int block, byte[] keyA, byte[] accessBytes,
			byte[] keyB) throws IOException {
		if ((keyA==null) || (accessBytes== null) || (keyB == null) ){
			throw new IllegalArgumentException();
		}
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[49], 1237, encodedStrings[160]) + block + decode(encodedStrings[398], 680, (byte) (encodedStrings[667] - 1)) + Utilities.dumpBytes(keyA) + decode(encodedStrings[341], 848, (byte) (seed & 0x1c3)) + Utilities.dumpBytes(accessBytes) + decode(encodedStrings[398], 911, (byte) (encodedStrings[667] - 1)) + Utilities.dumpBytes(keyB));
		// The block argument is treated as a sector index. The trailer is the last block of
		// that sector.
		int sectorTrailer = sectorToBlock(block) + getBlockCountInSector(block) - 1;
		// Part lengths other than 6, 3 and 6 give a block that is not 16 bytes long, and the
		// platform's writeBlock rejects such a block.
		byte[] access = Utilities.append(keyA, accessBytes,
				new byte[] { (byte) 0x69 }, keyB);
		byte lengthKey = encodedStrings[23];
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(lengthKey, (short) (lengthKey | 0x121), encodedStrings[273]) + Utilities.dumpBytes(access));
		writeBlock(sectorTrailer, access);
	}

	/**
	 * Names the card from the SAK byte and sets tagType and memorySize as a side effect. Several
	 * SAK values share a result; 0x08, 0x01, 0x28 and 0x88 all give 1024 bytes with tagType 0. An
	 * unlisted SAK throws RuntimeException, which getCardDetails catches.
	 */
	@Override
	public String getTagName() {
		short sak = nfcaTech.getSak();
		String strTagType;

		switch (sak) {
		case 0x09:
			strTagType = decode(encodedStrings[102], encodedStrings[147], encodedStrings[147]);
			tagType = 0;
			memorySize = 320;
			break;
		case 0x08:
		case 0x01:
			strTagType = decode((byte) -encodedStrings[1246], 965, encodedStrings[147]);
			tagType = 0;
			memorySize = 1024;
			break;
		case 0x18:
			strTagType = decode((byte) -encodedStrings[1246], 981, encodedStrings[147]);
			tagType = 0;
			memorySize = 4096;
			break;
		case 0x28:
			strTagType = decode((byte) -encodedStrings[1246], 965, encodedStrings[147]);
			tagType = 0;
			memorySize = 1024;
			break;
		case 0x38:
			strTagType = decode((byte) -encodedStrings[1246], 981, encodedStrings[147]);
			tagType = 0;
			memorySize = 4096;
			break;
		case 0x88:
			strTagType = decode((byte) -encodedStrings[1246], 965, encodedStrings[147]);
			tagType = 0;
			memorySize = 1024;
			break;
		// 0xB8 and 0x98 share one branch and are the only SAK values that give tagType 2.
		case 0xB8:
		case 0x98:
			strTagType = decode((byte) (encodedStrings[341] - 1), 923, encodedStrings[147]);
			tagType = 2;
			memorySize = 4096;
			break;
		// 0x10 and 0x11 are the only SAK values that give tagType 1, with 2048 and 4096 bytes
		// respectively.
		case 0x10: {
			byte lengthKey = encodedStrings[38];
			strTagType = decode(lengthKey, (short) (lengthKey | 0x484), encodedStrings[147]);
			tagType = 1;
			memorySize = 2048;
			break;
		}
		case 0x11:
			strTagType = decode(encodedStrings[38], 533, encodedStrings[147]);
			tagType = 1;
			memorySize = 4096;
			break;
		default:
			throw new RuntimeException(decode(encodedStrings[46], 268, (byte) -encodedStrings[764])
					+ nfcaTech.getSak());
		}
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode((byte) -encodedStrings[628], 103, (byte) -encodedStrings[764]) + tagType);
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode((byte) -encodedStrings[628], 625, (byte) (encodedStrings[6] + 1)) + memorySize);

		return strTagType;
	}

	/**
	 * Sends the two-byte command 0x40 followed by vendorId over raw NfcA and logs the reply. The
	 * platform allows one connected technology per tag at a time, so MifareClassic is closed
	 * before NfcA connects and is reconnected afterwards. If NfcA is still not connected after
	 * connect, only a log line is written. An IOException from any step propagates at once and
	 * leaves the later steps undone.
	 */
	@Override
	public void personalizedUid(byte vendorId) throws IOException {
		byte[] vendor = { (byte) 0x40, vendorId };
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[254], (short) (seed & 0x1c3), encodedStrings[13]) + Utilities.dumpBytes(vendor));
		mfClassic.close();
		nfcaTech.connect();
		if (nfcaTech.isConnected()) {
			byte[] response = nfcaTech.transceive(vendor);
			NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode((byte) -encodedStrings[1246], 582, encodedStrings[6]) + Utilities.dumpBytes(response));
		} else {
			NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[102], 472, (byte) -encodedStrings[32]));
		}
		nfcaTech.close();
		mfClassic.connect();
	}

	/**
	 * Returns the stored array itself, as saved by the last get call, without reading the tag
	 * again.
	 */
	@Override
	public byte[] getUID() {
		NxpLogUtils.d(decode(encodedStrings[147], 719, encodedStrings[147]), decode(encodedStrings[398], 662, encodedStrings[13]) + Utilities.dumpBytes(id));
		return id;
	}

	/**
	 * ATQA and SAK come from the shared NfcA object, so they describe the tag most recently passed
	 * to get or isClassic.
	 */
	@Override
	public byte[] getATQA() {
		return nfcaTech.getAtqa();
	}

	@Override
	public short getSAK() {
		return nfcaTech.getSak();
	}
	
	/**
	 * Block 0 is returned as the manufacturer data. I/O failures become SmartCardException with
	 * code 3, the code used throughout for I/O errors, while argument and key errors use code 2.
	 */
	@Override
	public byte[] getManufacturerData() throws SmartCardException  {
		try {
			return readBlock(0);
		} catch (IOException e) {
			throw new SmartCardException(e, (e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1))), 3);
		}
	}
	
	/**
	 * Sets up the storage sector in four steps. It authenticates with defaultKey, replaces key A
	 * with appMasterKey, authenticates again with the new key, then writes masterKey followed by
	 * 13 zero bytes as the sector's first block. payload, authenticated and currentSector are set
	 * only after every step succeeds. An IOException becomes SmartCardException code 3, and a
	 * detected clone is rethrown as a new CloneDetectedException.
	 */
	@Override
	public void personalize(byte rootAppSize, byte[] masterKey, byte[] appMasterKey)
	throws SmartCardException, CloneDetectedException {
		if (rootAppSize <= 0 || rootAppSize > sectorCount) {
			throw new SmartCardException(decode(encodedStrings[23], 619, (byte) (encodedStrings[6] + 1)) + sectorCount, 2);
		}
		if (appMasterKey.length != 6) {
			throw new SmartCardException(decode(encodedStrings[16], 894, encodedStrings[147]), 2);
		}
		// masterKey plus 13 zero bytes fill one 16-byte block, and authenticate and read rely on
		// that 3-byte prefix
		if (masterKey.length != 3) {
			throw new SmartCardException("masterKey must be 3 bytes", 2);
		}
		try {
			// Cleared first, so a failure at any later step leaves no storage session active.
			authenticated = false;
			authenticateSectorWithKeyA(rootAppSize, defaultKey);
			updateKeyBlock(rootAppSize, appMasterKey);
			// Key A has just changed, so the sector is authenticated again with the new key; a
			// rejection here throws before any data block is written.
			authenticateSectorWithKeyA(rootAppSize, appMasterKey);
			byte[] toWrite = new byte[13];
			Arrays.fill(toWrite, (byte) 0x00);
			byte[] appMasterKeyAES128 = Arrays.copyOfRange(masterKey, 0,
					masterKey.length);
			byte[] data = Utilities.append(appMasterKeyAES128, toWrite);
			// The first block of the sector receives all 16 bytes, and read later skips the first
			// 3 of them.
			writeBlock(sectorToBlock(rootAppSize) + 0, data);
			payload = Arrays.copyOfRange(appMasterKeyAES128, 0,
					appMasterKeyAES128.length);
			authenticated = true;
			currentSector = rootAppSize;
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1)), 3);
		} catch (CloneDetectedException e) {
			throw new CloneDetectedException(decode(encodedStrings[38], (short) encodedStrings[8], encodedStrings[102]));
		}
	}

	/**
	 * Prepends payload to data and writes the result from the first block of currentSector, one
	 * 16-byte block at a time. data may be at most 45 bytes, so with a 3-byte payload at most 48
	 * bytes, or three blocks, are written. For example, 20 bytes give 23 in total: block +0 gets
	 * the first 16, and block +1 gets the last 7 followed by 9 zeros.
	 */
	@Override
	public void write(byte[] data) throws SmartCardException  {
		if (authenticated == false) {
			throw new SmartCardException(decode(encodedStrings[16], 1078, encodedStrings[254]), 2);
		}
		if (data.length > 45) {
			byte lengthKey = encodedStrings[8];
			throw new SmartCardException(decode(lengthKey, (short) (lengthKey | 0x9c), encodedStrings[147]), 2);
		}
		byte[] newData = Utilities.append(payload, data);
		byte blockRemainder = (byte) (newData.length % 16);
		byte[] fullBlockData = new byte[16];
		int noOfBlocks = newData.length / 16;
		int pos = 0;
		int length = 0;
		if (noOfBlocks > 0) {
			Arrays.fill(fullBlockData, (byte) 0x00);
			for (int k = 0; k < newData.length / 16; k++) {
				int secToBlk = sectorToBlock(currentSector);
				byte[] b = new byte[16];
				System.arraycopy(newData, pos, b, 0, 16);
				try {
					writeBlock(secToBlk + k, b);
				} catch (IOException e) {
					throw new SmartCardException(e, (e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1))), 3);
				}
				pos = pos + 16;
			}
			// A last partial block, if any, is zero-padded to 16 bytes because the platform writes
			// whole blocks only.
			byte[] x = Arrays.copyOfRange(newData, pos, (blockRemainder + pos));
			length = (int) blockRemainder;
			System.arraycopy(x, 0, fullBlockData, 0, length);
			// A total that is an exact multiple of 16, such as 45 bytes of data plus the payload,
			// writes no extra block.
			if (blockRemainder > 0) {
				try {
					writeBlock(sectorToBlock(currentSector) + noOfBlocks,
							fullBlockData);
				} catch (IOException e) {
					throw new SmartCardException(e, (e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1))), 3);
				}
			}
		} 
		else {
			// With fewer than 16 bytes in total, such as the 3-byte payload plus 10 bytes,
			// everything is zero-padded into block +0.
			length = newData.length;
			System.arraycopy(newData, 0, fullBlockData, 0, length);
			try {
				writeBlock(sectorToBlock(currentSector) + 0, fullBlockData);
			} catch (IOException e) {
				throw new SmartCardException(e, (e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1))), 3);
			}
		}
	}

	/**
	 * Reads back what write stored. It rounds length plus the 3 prefix bytes up to whole blocks
	 * from the first block of currentSector, then drops the prefix and trims the result to length.
	 * It needs a prior successful personalize, authenticate or updateApplicationMasterKey, and
	 * length may be at most 45.
	 */
	@Override
	public byte[] read(int length) throws SmartCardException {
		if (authenticated == false) {
			throw new SmartCardException(decode(encodedStrings[16], (short) (seed | 0x288), encodedStrings[254]), 2);
		}
		if (length > 45) {
			byte lengthKey = encodedStrings[8];
			throw new SmartCardException(decode(lengthKey, (short) (lengthKey | 0x9c), encodedStrings[147]), 2);
		}
		byte[] allBlocks = null;
		// For example, a length of 40 and the 3 payload bytes give two full blocks and a remainder
		// of 11. Blocks +0, +1 and +2 are read (48 bytes), 3 are dropped and 40 are kept.
		byte blockRemainder = (byte) ((length + 3) % 16);
		int data = (length + 3) / 16;
		if (data > 0) {
			for (int k = 0; k < data; k++) {
				byte[] b = null;
				int secToBlk = sectorToBlock(currentSector);
				try {
					b = readBlock(secToBlk + k);
				} catch (IOException e) {
					throw new SmartCardException(e, e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1)), 3);
				}
				allBlocks = Utilities.append(allBlocks, b);
			}
			// A length of exactly 13 fills block +0 together with the prefix, so no extra block is
			// read.
			if (blockRemainder > 0) {
				try {
					allBlocks = Utilities.append(allBlocks,
							readBlock(sectorToBlock(currentSector) + data));
				} catch (IOException e) {
					throw new SmartCardException(e, e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1)), 3);
				}
			}
		} 
		else {
			// When length plus 3 is under 16, as with a length of 10, only block +0 is read: 16
			// bytes, of which 3 are dropped and 10 are kept.
			try {
				allBlocks = readBlock(sectorToBlock(currentSector) + 0);
			} catch (IOException e) {
				throw new SmartCardException(e, e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1)), 3);
			}
		}
		// Dropping 3 bytes matches the 3-byte masterKey that personalize requires.
		byte[] result = Arrays.copyOfRange(allBlocks, 3, allBlocks.length);
		result = Arrays.copyOfRange(result, 0, length);
		return result;
	}

	/**
	 * Authenticates the sector with appMasterKey as key A, then compares the first 3 bytes of its
	 * first block with masterKey. Only a match sets payload, authenticated and currentSector. A
	 * mismatch clears authenticated and throws with code 2, so masterKey must be exactly 3 bytes
	 * long to match at all.
	 */
	@Override
	public void authenticate(byte rootAppSize, byte[] masterKey, byte[] appMasterKey) throws SmartCardException, CloneDetectedException {
		if (rootAppSize <= 0 || rootAppSize > sectorCount) {
			throw new SmartCardException(decode(encodedStrings[23], 619, (byte) (encodedStrings[6] + 1)) + sectorCount, 2);
		}
		if (appMasterKey.length != 6) {
			throw new SmartCardException(decode(encodedStrings[16], 894, encodedStrings[147]), 2);
		}
		try {
			authenticateSectorWithKeyA(rootAppSize, appMasterKey);
			byte[] data = readBlock(sectorToBlock(rootAppSize) + 0);
			if (rootAppSize == 0) {
				if (ClassicCloneDetection
						.detectCloneCard(readBlock(0)))
					throw new CloneDetectedException(decode(encodedStrings[38], (short) encodedStrings[8], encodedStrings[102]));
			}
			byte[] masterKeyData = Arrays.copyOfRange(data, 0, 3);
			if (!Arrays.equals(masterKey, masterKeyData)) {
				authenticated = false;
				throw new SmartCardException(decode(encodedStrings[254], 176, encodedStrings[563]), 2);
			}
			payload = Arrays.copyOfRange(masterKey, 0, masterKey.length);
			authenticated = true;
			currentSector = rootAppSize;
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1)), 3);

		}
	}

	/**
	 * Replaces key A of the sector. It authenticates with the current key masterkey, writes
	 * appMasterkey into the trailer and authenticates again with the new key. Both keys must be 6
	 * bytes. On success it marks the session authenticated on that sector and leaves payload
	 * unchanged.
	 */
	@Override
	public void updateApplicationMasterKey(byte rootAppSize, byte[] masterkey, byte[] appMasterkey)
			throws SmartCardException, CloneDetectedException {
		if (rootAppSize <= 0 || rootAppSize > sectorCount) {
			throw new SmartCardException(decode(encodedStrings[23], 619, (byte) (encodedStrings[6] + 1)) + sectorCount, 2);
		}
		if (masterkey.length != 6 || appMasterkey.length != 6) {
			throw new SmartCardException(decode(encodedStrings[16], 894, encodedStrings[147]), 2);
		}
		try {
			authenticateSectorWithKeyA(rootAppSize, masterkey);
			updateKeyBlock(rootAppSize, appMasterkey);
			authenticateSectorWithKeyA(rootAppSize, appMasterkey);
			authenticated = true;
			currentSector = rootAppSize;
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1)), 3);
		} catch (CloneDetectedException e) {
			throw new CloneDetectedException(decode(encodedStrings[38], (short) encodedStrings[8], encodedStrings[102]));
		}

	}

	/**
	 * Fills a CardDetails from getTagName, the size constant and the reader's protocol details.
	 * Any RuntimeException, such as the one from an unknown SAK, is logged and the partly filled
	 * object is returned. Fields not yet reached keep their defaults, vendorID included, because
	 * it is assigned last.
	 */
	@Override
	public CardDetails getCardDetails() {
		CardDetails classicDetails = this.new CardDetails();
		try {
			classicDetails.cardName = getTagName();
			classicDetails.deliveryType = getTagDeliveryType();
			ProtocolDetails protocolDetails = getReader().getProtocolDetails();
			if (protocolDetails != null) {
				classicDetails.uid = protocolDetails.uid;
				classicDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
			}
			// Any size not listed leaves totalMemory at -1.
			switch (getSize()) {
			case MifareClassic.SIZE_1K: {
				classicDetails.totalMemory = 1024;
				break;
			}
			case MifareClassic.SIZE_2K: {
				classicDetails.totalMemory = 2048;
				break;
			}
			case MifareClassic.SIZE_4K: {
				classicDetails.totalMemory = 4096;
				break;
			}
			case MifareClassic.SIZE_MINI: {
				classicDetails.totalMemory = 320;
				break;
			}
			default: {
				break;
			}
			}
			classicDetails.vendorID = 4;
		} catch (RuntimeException e) {
			NxpLogUtils.e(decode(encodedStrings[147], 719, encodedStrings[147]), e.getMessage(), e);
		}
		return classicDetails;
	}
	/**
	 * Authenticates with appMasterKey, zeroes every data block of the sector, then rewrites the
	 * trailer through updateKeyBlock with that same key as key A. For example, on a 1K tag with
	 * rootAppSize 1, blocks 4, 5 and 6 are zeroed and block 7 keeps the key.
	 */
	@Override
	public void format(byte rootAppSize, byte[] appMasterKey) throws SmartCardException, CloneDetectedException {
		if (rootAppSize <= 0 || rootAppSize > sectorCount) {
			throw new SmartCardException(decode(encodedStrings[23], 619, (byte) (encodedStrings[6] + 1)) + sectorCount, 2);
		}
		if (appMasterKey.length != 6) {
			throw new SmartCardException(decode(encodedStrings[16], 894, encodedStrings[147]), 2);
		}
		try {
			// Sectors above 31 have 16 blocks, so 15 data blocks precede the trailer there;
			// smaller sectors have 3.
			if (rootAppSize > 31) {
				blocksToWrite = 15;
			} else {
				blocksToWrite = 3;
			}
			authenticateSectorWithKeyA(rootAppSize, appMasterKey);
			// Cleared right after authenticating, so read and write need a new authenticate after
			// formatting, even when the zeroing fails part way.
			authenticated = false;
			byte[] toWrite = new byte[16];
			Arrays.fill(toWrite, (byte) 0x00);
			for (int i = 0; i < blocksToWrite; ++i) {
				try {
					writeBlock(sectorToBlock(rootAppSize) + i, toWrite);
				} catch (IOException e) {
					throw new SmartCardException(e, (e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1))), 3);
				}
			}
			// Writes appMasterKey as key A again and keeps the trailer's access bytes and key B.
			updateKeyBlock(rootAppSize, appMasterKey);
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage() + decode(encodedStrings[723], (short) encodedStrings[940], (byte) (encodedStrings[341] - 1)), 3);
		} catch (CloneDetectedException e) {
			throw new CloneDetectedException(decode(encodedStrings[38], (short) encodedStrings[8], encodedStrings[102]));
		}
	}

	/**
	 * Updates the key block with the new key.
	 */
	private void updateKeyBlock(byte rootAppSize, byte[] appMasterkey)
			throws IOException {
		// updateKeyBlock addresses the trailer as the last block of the sector.
		int trailer = sectorToBlock(rootAppSize) + getBlockCountInSector(rootAppSize) - 1;
		// Bytes 6 to 15 of the current trailer, the access bytes and key B, are kept and the new
		// key is placed in front of them; a 6-byte key makes the 16 bytes that writeBlock needs.
		// The sector must already be authenticated with rights to read and write its trailer.
		byte[] appMasterKeyAES128 = Arrays.copyOfRange(appMasterkey, 0,
				appMasterkey.length);
		byte[] data = readBlock(trailer);
		byte[] toWrite = Arrays.copyOfRange(data, 6, 16);
		byte[] toWriteAES128 = Utilities.append(appMasterKeyAES128, toWrite);
		writeBlock(trailer, toWriteAES128);
	}

	/**
	 * Plain result holder filled by getCardDetails; -1, an empty string or null means the value
	 * was not filled in.
	 */
	public class CardDetails {
		/**
		 * Reference to the enclosing instance that created these details.
		 */
		private MFClassic owner = MFClassic.this;

		public int vendorID = -1;

		public String cardName = "";

		public String deliveryType = "";

		public byte[] uid = null;

		public int maxTranscieveLength = -1;

		public int totalMemory = -1;

	}

	@Override
	public IReader getReader() {
		return reader;
	}

	// Builds a string from the delta-encoded table, starting at the given offset.
	private static String decode(short lengthKey, int offsetKey, int firstChar) {
		// The output has 54 - lengthKey characters, so a lengthKey of 50 gives 4, and the first
		// character is firstChar + 32.
		int length = 54 - lengthKey;
		byte[] table = MFClassic.encodedStrings;
		int current = firstChar + 32;
		byte[] out = new byte[length];
		int last = length - 1;
		// index is incremented before the first delta is read, so deltas start at table index 1241
		// - offsetKey; each delta lowers the next character by delta + 1.
		int index = 1240 - offsetKey;
		int pos = 0;
		while (true) {
			out[pos] = (byte) current;
			index++;
			if (pos == last) {
				// The hibyte constructor sets every char's high byte to 0, so each char is a byte
				// value from 0 to 255; intern returns one shared instance for each distinct text.
				return new String(out, 0).intern();
			}
			byte delta = table[index];
			pos++;
			current = current - delta - 1;
		}
	}

	/**
	 * Delta table read by decode. Several entries are also passed directly as lengthKey and
	 * firstChar arguments, so changing one byte can alter several messages.
	 */
	private static final byte[] encodedStrings = {92, -97, -45, 91, 13, -16, 50, -53, 0, 11, 28, -27, -21, 53, -45, 0, 7, -4, 1,
			70, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -84, 13, 1, -18, 4, -4, 40, -38, 9, -2, -20, 87,
			-27, 3, 2, 4, -18, 12, 36, -49, -29, -10, 1, 82, -19, -26, -84, 13, 1, -18, 4, -4, 29, -28, 44, -43, -4, 11,
			-9, 74, -1, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -84, 13, 1, -18, 4, -4, 40, -38, 9, -2, -20,
			61, 1, -16, 38, -21, -24, 35, -31, 16, -14, -6, 15, -3, -5, -14, 16, 24, -26, -10, 6, -14, 11, 71, -49, 14,
			-18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -85, 1, 16, -14, -6, 15, -3, -5, -14, 16, 24, -26, -10, 6, -14,
			11, 45, 1, -16, 49, -43, -4, 11, -9, 39, -45, -7, 6, -7, 83, -27, 25, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20,
			10, -7, 0, 77, -74, -11, 82, -83, 12, -13, -5, 11, -10, 12, 0, 67, -67, -4, -2, -10, -4, 12, 68, -88, 4, 8,
			-12, 10, -6, 6, 70, -69, 2, -20, 18, 50, 1, -16, 32, -19, 1, -18, 4, -4, 46, -45, -7, 6, -7, 83, -27, 25, 6,
			20, -35, 32, 1, 12, -15, -2, 4, -4, 12, 68, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11,
			-4, 11, -9, 33, -38, 9, -2, -20, 61, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 66, -21, -24, 3, 2,
			4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 66, -18, -27, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0,
			77, -39, -28, -9, -4, 6, 0, 6, 2, -4, -2, -9, 8, 3, 2, 4, -18, 12, 36, -49, -3, 2, 46, -21, -24, 5, -21, 54,
			33, -27, -1, -87, 20, -12, -10, 15, 42, 6, 20, -35, 27, 6, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9,
			5, 66, -44, -27, -21, 88, -45, -26, -10, 6, -14, 11, 71, -78, -9, 1, -2, 83, -67, -4, 68, -23, 21, -67, -24,
			4, 14, -15, 82, -77, -4, 0, 6, 56, -3, -1, -3, -15, -1, 48, -56, 4, 14, 68, -27, -1, -69, 2, -20, 18, 38,
			12, 3, -4, 33, -43, -4, 11, -9, 74, -1, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4,
			11, -9, 33, -38, 9, -2, -20, 61, 1, 16, -14, -6, 15, -3, -5, -14, 16, 68, -49, 14, -18, 16, -13, 7, -16, 14,
			-14, -2, 24, 25, -85, 1, 16, -14, -6, 15, -3, -5, -14, 16, 42, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10,
			-7, 0, 77, -74, -11, 82, -83, 12, -13, -5, 11, -10, 12, 0, 67, -67, -4, -2, -10, -4, 12, 68, -83, 12, 3, -4,
			-6, -6, 6, 70, -69, 2, -20, 18, 50, 6, 2, -42, 10, -19, -1, 9, 5, 1, 16, -14, -6, 12, 0, -14, 81, -49, 14,
			-18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4, 11, -9, 33, -38, 9, -2, -20, 61, 5, -21, 55, 32,
			-27, 16, -14, 8, 2, -4, 5, 1, -20, 10, -7, 0, 19, 25, -21, 4, 67, -27, 25, -2, 1, -16, 12, -9, 7, -10, -7,
			83, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4, 11, -9, 33, -38, 9, -2, -20, 61, -23,
			-18, 20, 68, -27, 25, -19, 1, -18, 4, -4, 81, -47, -40, 7, 10, -4, -14, 81, -84, 10, -8, -7, 8, 7, 67, -67,
			-4, 68, -67, -4, -16, -4, 17, -1, -10, 77, -18, 16, -66, -14, 9, 67, -20, 1, -20, 85, -71, -13, 2, 1, 76,
			-68, 1, -18, 13, 67, -27, 25, 4, 8, -12, 14, 34, -43, -4, 11, -9, 74, -49, 14, -18, 16, -13, 7, -16, 14,
			-14, -2, 24, 25, -67, -11, -4, 11, -9, 33, -38, 9, -2, -20, 61, 3, 2, 4, -18, 12, 36, -49, -29, -10, 1, 82,
			-21, -24, 1, -16, 31, -38, 8, 10, 68, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -53, -38, 8, 10,
			42, 1, -16, 32, -23, -18, 20, 68, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -52, -23, -18, 20, 42,
			1, 16, -14, -6, 15, -7, 3, -18, 16, 68, -70, -14, -1, 2, -4, 80, -1, -1, -21, 0, 11, 2, -10, -7, 10, 5, 1,
			-20, 14, 17, -19, 1, -18, 4, -4, 26, -19, -12, 11, 28, -27, -21, 55, 32, -1, -49, 14, -18, 16, -13, 7, -16,
			14, -14, -2, 24, 25, -84, 13, 1, -18, 4, -4, 40, -38, 9, -2, -20, 61, 1, -16, 49, -43, -4, 11, -9, 39, -45,
			-7, 6, -7, 42, -38, 26, -19, 1, -18, 4, -4, 81, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -84, 13,
			1, -18, 4, -4, 40, -38, 9, -2, -20, 87, -27, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 17, -19, 1,
			-18, 4, -4, 26, -19, -12, 11, 28, -27, -21, 54, 33, -1, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25,
			-84, 13, 1, -18, 4, -4, 40, -38, 9, -2, -20, 61, -11, -4, 11, -9, 22, -28, 27, -19, 1, -18, 4, -4, 81, -49,
			14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -69, 2, -20, 18, 64, -67, -11, -4, 11, -9, 74, -27, -14, -7,
			70, -74, -6, 10, -13, -4, -1, 12, 1, -18, 7, -14, 88, -70, -10, -8, 7, 7, -14, 16, -20, 14, 0, 67, -66, -19,
			82, -46, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 54, 11, -52, 17, -11, 42, -30, 28, -11, -4, 11,
			-9, 22, -28, 27, -19, 1, -18, 4, -4, 81, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4,
			11, -9, 33, -38, 9, -2, -20, 61, -1, -44, -27, -21, 62, -28, 2, 0, 6, 70, -66, -16, -1, 3, 2, 5, 1, -20, 10,
			-7, 0, 77, -42, 4, 21, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5, 66, -69, 2, -20, 18, 64, -77, 6,
			-10, 6, -14, 11, 71, -78, -9, 1, -2, 83, -67, -4, 68, -77, 6, -15, -1, 82, -85, 11, 6, -14, 77, -21, -2, 20,
			-67, -24, 4, 14, -15, 68, -38, 8, 10, 68, -27, 25, -6, 10, -16, 12, -9, 7, -10, -7, 83, -49, 14, -18, 16,
			-13, 7, -16, 14, -14, -2, 24, 25, -67, -11, -4, 11, -9, 33, -38, 9, -2, -20, 61, 11, 4, 35, -9, -44, -19,
			-10, 9, 67, -85, 4, 78, -68, 1, -18, 13, 58, 8, -27, 25, 3, 2, 4, -18, 12, 36, -36, -42, 10, -19, -1, 9, 5,
			66, -46, -29, -6, 4, 6, 20, -35, 29, 4, -7, 46, -38, -52, 20, -3, -12, -5, 10, -7, 0, 77, -48, -21, -1, -19,
			2, 12, 0, 53, -1, -1, -42, -4, 0, 8, 68, -37, -34, -16, 14, 1, -18, 14, 0};

	/**
	 * Combined into some decode arguments with & or |; it is not final, so assigning it would
	 * change those messages.
	 */
	private static int seed = 0x75;
}
