/*
 * Drives NFC-V vicinity tags through an injected CustomModules. Each command method builds its
 * frame in rawCmd, which adds the flag byte, the command code, an optional manufacturer byte, the
 * tag UID and the arguments, sends the frame through transceive, and checks or strips the reply's
 * status byte. The constructor reads system info once and fills the shared block-count and
 * block-size fields, which UID-based rules then adjust; writeBlock, formatT2T, clear, writeNDEF
 * and readNDEF all depend on those fields. The tag type starts as UNKNOWN and only setmType
 * changes it, so the name, delivery type, user memory and format byte depend on that call being
 * made after construction. NDEF data is kept as a capability container in block 0 and a TLV
 * starting in block 1.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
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

/** A class which presents top-level functions for ICODE tags.*/
public class ICode implements IICode {

	/**
	 * Codes in the 0xA0–0xDF range; rawCmd inserts the manufacturer byte after any code in that
	 * range, which covers these two and the EAS commands.
	 */
	protected static final byte NFCV_CMD_FAST_INVENTORY_READ = (byte) 0xA1;
	protected static final byte NFCV_CMD_INVENTORY_READ = (byte)0xA0;
	/**
	 * Sent by the constructor only when no system info is available, to infer the block count from
	 * the length of the reply.
	 */
	protected static final byte NFCV_CMD_GET_SECURITY = (byte) 0x2C;
	protected static final byte NFCV_CMD_READ_MULTIPLE = (byte)0x23;
	
	/* Maximum number of data bytes in return from the Read Block or Read Multiple Block command */
	protected static final int NFCV_MAX_RETURN_SIZE = 254;

	/* The encoded string table's contents are a missing resource: a placeholder of zeros, as long
	 * as the indices read need, lets the class load. */
	private static final byte[] emptyBytes = new byte[2070];
	
	/* UID and Tag Type information */
	protected byte[] mUid = null;
	protected boolean mTagLost = false; // true if the tag was found absent during setup
	
	/* System Info */
	protected byte[] mSysInfo = null;
	/**
	 * Set from bit 0x01 of the system-info flags byte; it also decides whether the fields after it
	 * are read from index 10 or 9.
	 */
	protected boolean mDsfidSupported = false;
	protected byte mDsfid = -1;
	protected boolean mAfiSupported = false;
	/**
	 * Unsigned AFI from the system info, or -1 when bit 0x02 of the info flags is clear.
	 */
	protected int mAfi = -1;
	/**
	 * Bytes per block: the low 5 bits plus one from system info, adjusted by the UID rules, or the
	 * length of a block-0 read when there is no system info. writeSingleBlock sizes its buffer
	 * from it and writeBlock demands exactly this many bytes.
	 */
	protected int mBlockSize = 0;
	/**
	 * Block count: a system-info byte plus one, possibly overridden by the UID rules or by the
	 * security-status length; clear, formatT2T and readNDEF's bounds check use it.
	 */
	protected int mNumBlocks = 0;
	/**
	 * IC reference byte from system info when flag bit 0x08 is set, else -1.
	 */
	protected int mIcRef = -1;
	protected String mIcType = null;
	protected int mCustomerId = -1;
	protected double mCapacitance = -1;
	protected String mMemSize = null;
	protected String mInfineonInfo = null;
	private int reserved = 0;
	/* Type of the ICODE tag */
	protected Icodetype mType;

	private static int baseValue = 0x000000f4;
	/* Map associating error codes with their descriptions */
	private static HashMap errorNames = new HashMap();
	static {
		// Keys are boxed Byte values, so rawCmd's lookup with the reply's second byte matches only
		// because both sides box a byte; an Integer key would never match.
		errorNames.put((byte)0x01, decryptString(1699, (byte) emptyBytes[88], (byte) emptyBytes[508])); 
		errorNames.put((byte)0x02, decryptString(2241, (byte) emptyBytes[88], (byte) emptyBytes[307])); 
		errorNames.put((byte)0x03, decryptString(887, (byte) emptyBytes[88], (byte) emptyBytes[163]));
		errorNames.put((byte)0x0F, decryptString(emptyBytes[8], (byte) emptyBytes[3], (byte) emptyBytes[8]));
		errorNames.put((byte)0x10, decryptString(1144, (byte) emptyBytes[88], (byte) emptyBytes[1284])); 
		errorNames.put((byte)0x11, decryptString(baseValue & 0x17f, (byte) emptyBytes[88], (byte) emptyBytes[508])); 
		errorNames.put((byte)0x12, decryptString(1951, (byte) emptyBytes[88], (byte) emptyBytes[2069])); 
		errorNames.put((byte)0x13, decryptString(804, (byte) emptyBytes[88], (byte) emptyBytes[1199])); 
		errorNames.put((byte)0x14, decryptString(emptyBytes[31], (byte) emptyBytes[88], (byte) emptyBytes[201])); 
	}

	/* Provides a short name for every type of ICODE tag */
	private static EnumMap<Icodetype, String> tagNames = new EnumMap<Icodetype, String>(Icodetype.class);
	/**
	 * Has no entries for SLI_SHC, SLI_LHC or UNKNOWN, so getTagDeliveryType returns null for those
	 * types.
	 */
	private static EnumMap<Icodetype, String> deliveryTypes = new EnumMap<Icodetype, String>(Icodetype.class);
	/* Provides the user memory size for each type of ICODE tag */
	private static EnumMap<Icodetype, Integer> memorySizes = new EnumMap<Icodetype, Integer>(Icodetype.class);

	/**
	 * Gives a name to all ten Icodetype values, so getTagName returns a name for any non-null
	 * type.
	 */
	static
	{
		tagNames.put(Icodetype.SLI,decryptString(528, (byte) emptyBytes[168], (byte) emptyBytes[27])); 
		tagNames.put(Icodetype.SLI_S,decryptString(520, (byte) emptyBytes[168], (byte) emptyBytes[35])); 
		tagNames.put(Icodetype.SLI_SHC,decryptString(562, (byte) emptyBytes[168], (byte) emptyBytes[137])); 
		tagNames.put(Icodetype.SLI_L,decryptString(baseValue | 0x10a, (byte) emptyBytes[168], (byte) emptyBytes[35])); 
		tagNames.put(Icodetype.SLI_LHC,decryptString(emptyBytes[201], (byte) emptyBytes[168], (byte) emptyBytes[137])); 
		tagNames.put(Icodetype.SLIX,decryptString(baseValue - 1, (byte) emptyBytes[168], (byte) emptyBytes[102])); 
		tagNames.put(Icodetype.SLIX_S,decryptString(860, (byte) emptyBytes[168], (byte) emptyBytes[16])); 
		tagNames.put(Icodetype.SLIX_L,decryptString(849, (byte) emptyBytes[168], (byte) emptyBytes[16])); 
		tagNames.put(Icodetype.SLIX2,decryptString(966, (byte) emptyBytes[168], (byte) emptyBytes[35])); 
		tagNames.put(Icodetype.UNKNOWN,decryptString(147, (byte) emptyBytes[3], (byte) emptyBytes[20])); 
	}

	static
	{
		deliveryTypes.put(Icodetype.SLI,decryptString(1151, (byte) emptyBytes[120], (byte) emptyBytes[80])); 
		deliveryTypes.put(Icodetype.SLI_L,decryptString(818, (byte) emptyBytes[120], (byte) emptyBytes[80])); 
		deliveryTypes.put(Icodetype.SLI_S,decryptString(811, (byte) emptyBytes[120], (byte) emptyBytes[80])); 
		deliveryTypes.put(Icodetype.SLIX,decryptString(584, (byte) emptyBytes[120], (byte) emptyBytes[80])); 
		deliveryTypes.put(Icodetype.SLIX_L,decryptString(250, (byte) emptyBytes[120], (byte) emptyBytes[80])); 
		deliveryTypes.put(Icodetype.SLIX_S,decryptString(649, (byte) emptyBytes[120], (byte) emptyBytes[80])); 
		deliveryTypes.put(Icodetype.SLIX2,decryptString(825, (byte) emptyBytes[120], (byte) emptyBytes[80])); 
	}

	static
	{
		// Only seven types get a size; getCardDetails reports 0 for the rest instead of unboxing a
		// missing value.
		memorySizes.put(Icodetype.SLI,112); 
		memorySizes.put(Icodetype.SLI_L,32); 
		memorySizes.put(Icodetype.SLI_S,160); 
		memorySizes.put(Icodetype.SLIX,112); 
		memorySizes.put(Icodetype.SLIX_L,32); 
		memorySizes.put(Icodetype.SLIX_S,160); 
		memorySizes.put(Icodetype.SLIX2,320); 
	}

	/**
	 * An Enum representing for cardTypes.
	 *
	 */
	public enum Icodetype {
		SLI,
		SLI_S,
		SLI_SHC,
		SLI_L,
		SLI_LHC,
		SLIX,
		SLIX_S,
		SLIX_L,
		SLIX2,
		/**
		 * The type every constructed instance holds until setmType is called.
		 */
		UNKNOWN
	}

	/** A class which presents the details of a card. It provides support for getting 
	 * the details like vendor details, card details, deliveryType, etc.*/
	public class CardDetails
	{
		/**
		 * The constructor leaves it at -1; getCardDetails always sets it to 0x04.
		 */
		public int vendorID;
		/**
		 * Reference to the enclosing tag; because the class is non-static, an instance can only be
		 * created through an ICode object.
		 */
		private ICode outer = ICode.this; 
		/** Gets nfcvResponseFlags */
		public byte nfcVResponseFlags;
		/** Gets dsfid */
		public byte dsfid ;
		/** Gets data count */
		public int maxTranscieveLength ;
		/** Gets card Name */
		public String cardName;
		/** Gets deliveryType */
		public String deliveryType;
		/** Gets UID details */
		public byte[] uid;
		/**Gets user memory */
		public int userMemory;
		/** Gets card SystemInfo */
		public byte[] cardSystemInfo;
		/** Gets CardType details */
		public Icodetype cardType; 

		/**
		 * Starts every field at a sentinel, so a result whose protocol details are missing still
		 * reports -1 or empty values; cardType stays null until getCardDetails sets it.
		 */
		public CardDetails() {
			vendorID = -1;
			nfcVResponseFlags = -1;
			dsfid = 0;
			maxTranscieveLength = -1;
			cardName = "";
			deliveryType = "";
			uid = null;
			userMemory = 0;
			cardSystemInfo = null;
		}
	}

	/** 
	 * An Interface function to get the CardDetails from a Card or a Tag. 
	 * */
	@Override
	public CardDetails getCardDetails() throws SmartCardException
	{
		// Created with the inner-class syntax because CardDetails needs the enclosing tag.
		CardDetails c = this.new CardDetails();

		try {
			// Name, delivery type and memory come from static maps keyed by getType(), so they
			// reflect whatever setmType last stored.
			c.deliveryType = getTagDeliveryType();
			c.cardName = getTagName(); // Card Name
			c.userMemory = memorySizes.containsKey(getType()) ? memorySizes.get(getType()) : 0; // Tag Memory
			// Sends a fresh Get System Info (flags 0x00, which rawCmd frames as 0x20) instead of
			// reusing mSysInfo from construction; if it fails, the whole call fails.
			c.cardSystemInfo = getSystemInfo((byte) 0x00); // Get system info
			c.vendorID = 0x04;
			c.cardType = getType();
			// When the reader supplies no protocol details, uid, transceive length, DSFID and
			// response flags keep their constructor defaults.
			ProtocolDetails pd = getReader().getProtocolDetails();
			if(pd != null) {
				c.uid = pd.uid;
				c.maxTranscieveLength = pd.maxTransceiveLength;
				c.dsfid = pd.dsfid;
				c.nfcVResponseFlags = pd.nfcVResponseFlags;
			}
		} catch (IOException e) {
			// Both failure kinds are rewrapped with code 2, and the original exception is kept as
			// the cause.
			throw new SmartCardException(e, e.getMessage(), 2);
		} catch (SmartCardException e){
			throw new SmartCardException(e, e.getMessage(), 2);
		}
		return c;
	}

	CustomModules modules;

	/**
	 * An interface function to get the Reader handler used for this tag
	 */
	@Override
	public IReader getReader() {
		// Reached through the transceive module, the same object that transceive() sends frames
		// through.
		return modules.getTransceive().getReader();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTagName() {
		// EnumMap lookup; it returns null if mType is null.
		return tagNames.get(getType());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTagDeliveryType() {
		return deliveryTypes.get(getType());
	}

	/**
	 *  Introduces the tag and reads its system info and block layout
	 *  @param prot is the protocol that perform low-level transactions with the tag
	 * */
	
	public ICode(CustomModules modules, ProtocolDetails prot) {
		// The UID is stored as given. rawCmd copies it into every addressed frame and reads index
		// 6 as the manufacturer byte, so it needs at least seven bytes.
		this.mUid = prot.uid;
		this.modules = modules;

		try {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(317, (byte) emptyBytes[168], (byte) emptyBytes[65]));
			/* Find out what operations are supported by the ICODE tag */
			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(2025, (byte) emptyBytes[168], (byte) emptyBytes[169]));
			// rawCmd turns flags 0x02 into 0x22. An IOException or SmartCardException here jumps
			// to the outer catch, which also skips the UID-based layout rules below.
			byte[] sysInfo = readSystemInfo((byte)0x02);
			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1011, (byte) emptyBytes[120], (byte) emptyBytes[142]) + CustomModules.getUtility().dumpBytes(sysInfo));
			modules.getLogger().log(ILogger.LogLevel.DEBUG ,  decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]) , decryptString(1189, (byte) emptyBytes[168], (byte) emptyBytes[163]) );

			if (sysInfo != null) {
				mSysInfo = sysInfo;
				modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), CustomModules.getUtility().dumpHex(mSysInfo, decryptString(1554, (byte) emptyBytes[485], (byte) emptyBytes[250]), decryptString(2146, (byte) (emptyBytes[439] - (byte) 1), (byte) emptyBytes[31])));
				if (mSysInfo != null) {
					modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), CustomModules.getUtility().dumpHex(new byte[] {mSysInfo[0]}, decryptString(226, (byte) emptyBytes[35], (byte) emptyBytes[12]), decryptString(2146, (byte) (emptyBytes[439] - (byte) 1), (byte) emptyBytes[31])));
					// After rawCmd strips the reply's flags byte, byte 0 holds the info flags. The
					// optional DSFID, AFI, memory-size and IC-reference fields follow from index 9
					// in that order, each present only if its flag bit is set.
					int idx = 10;
					// A DSFID present at index 9 is skipped without being stored, so the next
					// field starts at 10.
					if ((mSysInfo[0] & 0x01) != 0) {
						mDsfidSupported = true;
						idx = 10;
					}
					else {
						mDsfidSupported = false;
						idx = 9;
					}
					if ((mSysInfo[0] & 0x02) != 0) {
						mAfi = (mSysInfo[idx] & 0x000000FF);
						idx++;
						mAfiSupported = true;
					}
					else {
						mAfiSupported = false;
					}
					if ((mSysInfo[0] & 0x04) != 0) {
						// Example: bytes 0x1B and 0x03 give 28 blocks of 4 bytes; only the low 5
						// bits of the size byte count.
						mNumBlocks = (mSysInfo[idx] & 0x000000ff) + 1;
						idx++;
						mBlockSize = ((mSysInfo[idx] & 0x1f) + 1);
						idx++;
					}
					if ((mSysInfo[0] & 0x08) != 0) {
						mIcRef = (mSysInfo[idx] & 0x000000ff);
					}
				}
			}

			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1582, (byte) emptyBytes[168], (byte) emptyBytes[250])); //  get the tag type

			// Overrides the layout using the manufacturer byte at UID index 6 and a type field in
			// UID byte 5; unmatched codes keep the system-info values.
			switch(mUid[6]) {
			case (byte)0x16:
				// The byte is sign-widened before >>>, but the 0x1F mask keeps only bits 2–6 of
				// the original byte.
				byte type = (byte) (((mUid[5] >>> 2) & (byte) 0x1F));
				switch(type) {
				// Type 1 replaces the layout with 14 blocks of 4 bytes.
				case (byte) 0x01:
					mNumBlocks = 14;
					mBlockSize = 4;
					break;
				case (byte) 0x03:
				// Types 3, 4 and 5 lower both the count and the size by one from the system-info
				// values; e.g. 28 blocks of 4 become 27 of 3.
				case (byte) 0x04:
					mNumBlocks--;
					mBlockSize--;
					break;
				case (byte) 0x05:
					mNumBlocks--;
					mBlockSize--;
					break;
				default:
					break;
				}
				break;

			case (byte)0x07:
				// Bits 1–7 of UID byte 5; e.g. 0xC0 shifts to 0x60 and selects 11 blocks of 4
				// bytes.
				type = (byte) ((mUid[5] >>> 1) & (byte) 0x7F);
				if (type == (byte) 0x60) {
					mNumBlocks = 11;
					mBlockSize = 4;
				}
				break;

			case (byte)0x05:
				// Upper nibble of UID byte 5: 0 gives 248 blocks and 4 gives 56 blocks, both with
				// 4-byte blocks.
				type = (byte) ((mUid[5] >>> 4) & (byte) 0x0F);
				switch(type) {
				case (byte) 0x00:
					mNumBlocks = 248;
					mBlockSize = 4;
					break;
				case (byte) 0x04:
					mNumBlocks = 56;
					mBlockSize = 4;
					break;
				default:
					break;
				}
				break;

				//NXP
			case (byte)0x04:
				type = mUid[5];
				switch(type) {
				// 0x03 sets 8 blocks and keeps the block size from system info.
				case (byte) 0x03:
					mNumBlocks = 8;
					break;
				default:
					break;
				}
				break;

			default:
				break;
			}

			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1421, (byte) emptyBytes[168], (byte) emptyBytes[250])); // calculate block size	

			try {
				// Only without system info: the length of block 0, as returned by rawCmd with the
				// flags byte removed, becomes the block size.
				if(mSysInfo == null) {
					mBlockSize = readSingleBlock((byte) 0x02, (byte) 0x00).length;
					modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1981, (byte) emptyBytes[39], (byte) emptyBytes[98]) + mBlockSize);
				}
			} catch (IOException e) {
				// Sometimes non-data cards do not support reading any block, just log.
				modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1888, (byte) emptyBytes[39], (byte) emptyBytes[577]));
				// A failed read only records whether the tag still answers an inventory;
				// construction continues either way.
				mTagLost = !checkTagPresent();
			}
			
			// A second attempt under the same condition; it runs whether or not the first one
			// succeeded, and logs a different message on failure.
			try {
				if(mSysInfo == null) {
					mBlockSize = readSingleBlock((byte) 0x02, (byte) 0x00).length;
					modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1981, (byte) emptyBytes[39], (byte) emptyBytes[98]) + mBlockSize);
				}
			} catch (IOException e) {
				// Sometimes non-data cards do not support reading any block, just log.
				modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(370, (byte) emptyBytes[39], (byte) emptyBytes[116]));
				mTagLost = !checkTagPresent();
			}

			try {
				if(mSysInfo == null) {
					// rawCmd has already removed the flags byte from this reply. The next lines
					// drop one more leading byte and take the remaining length as the block count,
					// but only when it is below NFCV_MAX_RETURN_SIZE.
					byte[] securityStatus = rawCmd(NFCV_CMD_GET_SECURITY , (byte)0x02, new byte[] {});
					byte[] dataBytes = new byte[securityStatus.length - 1];
					System.arraycopy(securityStatus, 1, dataBytes, 0, dataBytes.length);
					modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1393, (byte) emptyBytes[39], (byte) emptyBytes[911]) + CustomModules.getUtility().dumpBytes(dataBytes) + decryptString(1210, (byte) (emptyBytes[439] - (byte) 1), (byte) emptyBytes[74]) + dataBytes.length);
					if (dataBytes.length < NFCV_MAX_RETURN_SIZE) {
						mNumBlocks = dataBytes.length;
						modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1353, (byte) emptyBytes[39], (byte) emptyBytes[98]) + mNumBlocks);
					} 
				}
			} catch (IOException e) {
				//Sometimes non-data cards do not support get security status, just log.
				modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(2146, (byte) emptyBytes[39], (byte) emptyBytes[642]));
				mTagLost = !checkTagPresent();
			}
		} catch (IOException e) {
			// Neither failure escapes the constructor: the object is always built, with whatever
			// layout was set before the failure.
			modules.getLogger().log(ILogger.LogLevel.DEBUG ,  decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(996, (byte) emptyBytes[168], (byte) emptyBytes[98]));
		} catch (SmartCardException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR ,  decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), e.getMessage(), e );
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), CustomModules.getUtility().dumpHex(mUid, decryptString(1440, (byte) emptyBytes[168], (byte) emptyBytes[65]), decryptString(2146, (byte) (emptyBytes[439] - (byte) 1), (byte) emptyBytes[31])));
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), CustomModules.getUtility().dumpHex(mDsfid, decryptString(1092, (byte) emptyBytes[168], (byte) emptyBytes[4])));
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(624, (byte) emptyBytes[168], (byte) emptyBytes[255]) + mNumBlocks);
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(baseValue & 0x3df, (byte) emptyBytes[168], (byte) emptyBytes[255]) + mBlockSize);
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1039, (byte) emptyBytes[168], (byte) emptyBytes[250]) + mDsfidSupported);
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(2174, (byte) emptyBytes[168], (byte) emptyBytes[250]) + mAfiSupported);
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]) , decryptString(677, (byte) emptyBytes[168], (byte) emptyBytes[250]) + mIcRef);
		// Every instance starts as UNKNOWN, whatever the UID rules found; setmType must be called
		// to get type-specific names, sizes and format bytes.
		mType = Icodetype.UNKNOWN;
	}

	/**
	 * Frames and sends one command, then checks the reply. The frame is flags|0x20, the command
	 * code, the manufacturer byte for codes 0xA0–0xDF, the UID unless flag 0x04 is set, then args.
	 * Example: readSingleBlock(0x02, 5) sends 22 20, the 8 UID bytes, then 05, eleven bytes in
	 * all; setEas(0) sends 20 A2, the manufacturer byte, then the UID.
	 */
	protected byte[] rawCmd(byte cmd, byte flags, byte[] args) throws IOException, SmartCardException {
		byte[] cmdbuf;	//buffer to form the command
		byte[] resp;
		int addrMode = 0;
		int offset = 0;

		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1609, (byte) emptyBytes[74], (byte) emptyBytes[163]) + cmd + decryptString(256, (byte) emptyBytes[717], (byte) emptyBytes[20]) + flags + decryptString(592, (byte) (emptyBytes[439] - (byte) 1), (byte) emptyBytes[27]) + CustomModules.getUtility().dumpBytes(args));

		//commands 0xA0-0xDF carry the manufacturer code after the command byte
		if ((cmd & 0xFF) >= 0xA0 && (cmd & 0xFF) < 0xE0) {
			addrMode = 1;
		}

		// an inventory request (flag 0x04) selects tags by the mask in its arguments, not by UID
		byte[] uid = ((flags & 0x04) != 0) ? new byte[0] : mUid;

		if (addrMode != 0) {
			// Two header bytes plus one for the manufacturer byte; offset marks where the UID
			// goes.
			cmdbuf = new byte[2+1+uid.length+args.length];
			offset = 3;
		} else {
			cmdbuf = new byte[2+uid.length+args.length];
			offset = 2;
		}

		// Setting the flag first byte.
		cmdbuf[0] = (byte) (flags | 0x20);
		cmdbuf[1] = cmd;

		// For those commands add the manufacturer code to buffer.
		if (addrMode != 0) {
			// Taken from mUid even when the UID itself is left out of an inventory-style frame.
			cmdbuf[2] = mUid[6];
		}

		// add UID to buffer
		System.arraycopy(uid, 0, cmdbuf, offset, uid.length);
		offset = offset +uid.length;

		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(190, (byte) emptyBytes[74], (byte) emptyBytes[190]) + args.length);

		// add parameter to buffer
		if (args.length > 0) {
			System.arraycopy(args, 0, cmdbuf, offset, args.length);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), CustomModules.getUtility().dumpHex(cmdbuf, decryptString(1772, (byte) emptyBytes[74], (byte) emptyBytes[8]), decryptString(2146, (byte) (emptyBytes[439] - (byte) 1), (byte) emptyBytes[31])));

		//transceive the command with the tag
		resp = transceive(cmdbuf);

		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), CustomModules.getUtility().dumpHex(resp, decryptString(401, (byte) emptyBytes[74], (byte) emptyBytes[8]), decryptString(2146, (byte) (emptyBytes[439] - (byte) 1), (byte) emptyBytes[31])));

		//check if no response
		if (cmd == (byte) 0x02) {
			// Command 0x02 returns the raw reply untouched, possibly null, with no error check and
			// no flags-byte removal.
			return resp;
		} else {
			if (resp != null) {
				// Only a first byte of exactly 0x01 counts as an error. The second byte is then
				// the error code, which becomes the exception's code when it is one of errorNames'
				// keys.
				if (resp[0] == 0x01) {
					if (errorNames.containsKey(resp[1])) {
						modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(298, (byte) emptyBytes[629], (byte) emptyBytes[102]) + errorNames.get(resp[1]));
						throw new SmartCardException(decryptString(1496, (byte) emptyBytes[12], (byte) emptyBytes[130]) + errorNames.get(resp[1]), resp[1], 0);
					} else {
							throw new SmartCardException(decryptString(baseValue | 0x502, (byte) emptyBytes[12], (byte) emptyBytes[98]), 0);
					}
				} else {
					// A one-byte reply that is not an error is returned whole, flags byte
					// included; longer replies lose their first byte.
					if (resp.length > 1) {
						//return the response without the flags byte
						byte[] retBytes = Arrays.copyOfRange(resp, 1, resp.length);
						return retBytes;
					}
				}
				return resp;
			} else {
				modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(577, (byte) emptyBytes[629], (byte) emptyBytes[142]));
				// A null reply to any command other than 0x02 is an error.
				throw new SmartCardException(decryptString(753, (byte) emptyBytes[12], (byte) emptyBytes[682]), 0);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] transceive(byte[] data) throws IOException{
		// Sends the frame as built, with no status check; interpreting the flags byte is left to
		// rawCmd.
		return (modules.getTransceive()).apduExchange(data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] inventory(byte flags, byte AFI, byte maskLen, byte[] mask) throws IOException, SmartCardException {
		return sendInventory(flags, AFI, maskLen, mask);
	}

	/**
	 * Builds the inventory arguments: an AFI byte when flag 0x10 is set, then the mask length and
	 * the mask bytes. Example from checkTagPresent: flags 0x24, maskLen 64 and an 8-byte UID give
	 * 0x40 followed by the UID, nine bytes. rawCmd leaves out the addressed UID because flag 0x04
	 * is set.
	 */
	private byte[] sendInventory(byte flags, byte AFI, byte maskLen, byte[] mask) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1456, (byte) emptyBytes[12], (byte) emptyBytes[130]) + flags + decryptString(410, (byte) emptyBytes[255], (byte) emptyBytes[36]) + AFI + decryptString(1162, (byte) emptyBytes[35], (byte) emptyBytes[16]) + maskLen + decryptString(406, (byte) emptyBytes[35], (byte) emptyBytes[74]) + CustomModules.getUtility().dumpBytes(mask));
		flags |= 0x04; //request flag 0x04 is always set for inventory
		boolean haveAFI = ((flags & 0x10) != 0); //AFI flag
		// The buffer always has room for the mask-length byte and the mask; a null mask fails
		// here.
		byte[] data = new byte[haveAFI ? 2 + mask.length : 1 + mask.length];
		int offset=0;
		if (haveAFI) {
			data[offset++] = AFI;
		}

		// With maskLen 0 nothing is copied and the length position stays zero, so an empty mask
		// yields data [0] or [AFI, 0].
		if(maskLen > 0) {
			data[offset++] = maskLen;
			System.arraycopy(mask, 0, data, offset, mask.length);
		}
		// Command 0x01 lies outside 0xA0–0xDF, so no manufacturer byte is added.
		return (rawCmd((byte)0x01, flags, data));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stayQuiet(byte flags) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(272, (byte) emptyBytes[36], (byte) emptyBytes[130]) + flags);
		// rawCmd sets 0x20 anyway; the step that actually changes the frame is clearing 0x10.
		flags = (byte)(flags | 0x20);
		flags = (byte)(flags & ~0x10);
		//Stay Quiet APDU #02
		// 02 -  Raw  APDU
		rawCmd((byte)0x02, flags, new byte[] {});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] readSingleBlock(byte flags, byte m_blk) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(emptyBytes[88], (byte) emptyBytes[74], (byte) emptyBytes[255]) + flags + decryptString(550, (byte) emptyBytes[4], (byte) emptyBytes[102]) + m_blk);

		//Read Single Block APDU #20
		// 20 -  Raw  APDU
		byte[] resp = rawCmd((byte)0x20, flags, new byte[] {m_blk});
		// Block data without the response flags byte, which rawCmd strips.
		return resp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeSingleBlock(byte flags, byte m_blk, byte[] data) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1274, (byte) emptyBytes[31], (byte) emptyBytes[190]) + flags + decryptString(550, (byte) emptyBytes[4], (byte) emptyBytes[102]) + m_blk + decryptString(375, (byte) emptyBytes[65], (byte) emptyBytes[74]) + CustomModules.getUtility().dumpBytes(data));

		// The arguments are the block number followed by exactly mBlockSize bytes. Shorter data
		// leaves trailing zeros; longer data makes arraycopy throw before anything is sent.
		byte[] newData = new byte[mBlockSize + 1];
		newData[0] = m_blk;
		System.arraycopy(data, 0, newData, 1, data.length);
		//Write Single Block APDU #21
		// 21 -  Raw  APDU
		rawCmd((byte)0x21, flags, newData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] lockBlock(byte flags, byte m_blk) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(2097, (byte) emptyBytes[16], (byte) emptyBytes[130]) + flags + decryptString(550, (byte) emptyBytes[4], (byte) emptyBytes[102]) + m_blk);

		//Lock Block APDU #22
		// 22 -  Raw  APDU
		byte[] resp = rawCmd((byte)0x22, flags, new byte[] {m_blk});
		return resp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void select(byte flags) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(541, (byte) emptyBytes[36], (byte) emptyBytes[8]) + flags);
		// As in stayQuiet, only clearing 0x10 changes what rawCmd sends.
		flags = (byte)(flags | 0x20);
		flags = (byte)(flags & ~0x10);
		//Select APDU #25
		// 25 - Raw APDU
		rawCmd((byte)0x25, flags, new byte[] {});
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	public void resetToReady(byte flags) throws IOException, SmartCardException {
		// Flags pass through unchanged here; rawCmd still adds 0x20.
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(2000, (byte) emptyBytes[74], (byte) emptyBytes[65]) + flags);

		//Reset APDU #26
		// 26 - Raw APDU
		rawCmd((byte)0x26, flags, new byte[] {});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeAfi(byte flags, byte afi) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1471, (byte) emptyBytes[31], (byte) emptyBytes[142]) + flags + decryptString(410, (byte) emptyBytes[255], (byte) emptyBytes[36]) + afi);

		//Write Afi APDU #27
		// 27 - Raw APDU
		rawCmd((byte)0x27, flags, new byte[] {afi});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockAfi(byte flags) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1759, (byte) emptyBytes[16], (byte) emptyBytes[12]) + flags);
		//Lock Afi APDU #28
		// 28 - Raw APDU
		rawCmd((byte)0x28, flags, new byte[] {});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeDsfid(byte flags, byte dsfid) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG ,  decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]) , decryptString(1731, (byte) emptyBytes[31], (byte) emptyBytes[717]) + flags + decryptString(1832, (byte) emptyBytes[65], (byte) emptyBytes[20]) + dsfid);
		//Write Dsfid APDU #29
		// 29 - Raw APDU
		rawCmd((byte)0x29, flags, new byte[] {dsfid});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockDsfid(byte flags) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1205, (byte) emptyBytes[16], (byte) emptyBytes[130]) + flags);
		//Lock Dsfid APDU #2A
		// 2A - Raw APDU
		rawCmd((byte)0x2A, flags, new byte[] {});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPresent() throws SmartCardException{
		// From the user view, isPresent = checkTagPresent()
		return checkTagPresent();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getSystemInfo(byte flags) throws IOException, SmartCardException {
		// Each call issues a new Get System Info instead of returning the copy kept in mSysInfo.
		return readSystemInfo(flags);
	}

	private byte[] readSystemInfo(byte flags) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(642, (byte) emptyBytes[130], (byte) emptyBytes[191]) + flags);
		//Get System Info APDU #2B
		// 2B - Raw APDU
		return rawCmd((byte)0x2B, flags, new byte[] {});
	}

	/**
	 * Returns false only on an IOException. A reply carrying the error flag raises
	 * SmartCardException in rawCmd, which propagates. The mask length is the UID length in bits
	 * cast to a byte, 64 for an 8-byte UID.
	 */
	private boolean checkTagPresent() throws SmartCardException {
		// Send an inventory masked with the own UID; an I/O error means the tag is gone.
		try {
			sendInventory((byte)0x24, (byte)0x00, (byte)(mUid.length << 3), mUid);
		} catch (IOException e) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG,  decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(141, (byte) emptyBytes[12], (byte) emptyBytes[169]));
			return false;
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG,  decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1296, (byte) emptyBytes[12], (byte) emptyBytes[255]));
		return true;
	}

	/**
	 * Fixed to false.
	 */
	static boolean isUnsupported() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getBlocksize() {
		return mBlockSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNumBlocks() {
		return mNumBlocks;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEas(byte flags) throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(838, (byte) emptyBytes[36], (byte) emptyBytes[8]) + flags);
		// Command 0xA2 is in the range where rawCmd inserts the manufacturer byte after the code.
		flags = (byte)(flags | 0x20);
		//Set Eas APDU Code A2
		// A2 - Raw APDU
		rawCmd((byte)0xA2, flags, new byte[] {});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetEas() throws IOException, SmartCardException
	{
		//Reset Eas APDU Code A3
		// A3 - Raw APDU
		rawCmd((byte)0xA3, (byte)0x20, new byte[] {});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void lockEas() throws IOException, SmartCardException
	{
		//Lock Eas APDU  Code A4
		// A4 - Raw APDU
		rawCmd((byte)0xA4, (byte)0x20, new byte[] {});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] easAlarm() throws IOException, SmartCardException
	{
		//Eas Alarm APDU  Code A5
		// A5 - Raw APDU
		return rawCmd((byte)0xA5, (byte)0x20, new byte[] {});
	}


	/**
	 * <p>Read a block from the tag.
	 * @param m_blk  block number to be read
	 * <p>
	 * @return byte array - array of data read
	 */
	private byte[] readBlock(int m_blk) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1826, (byte) emptyBytes[74], (byte) emptyBytes[8]) + m_blk);

		// Flags 0x00 become 0x20, the addressed form used by every NDEF block read.
		return readSingleBlock((byte)0x00, (byte)m_blk);
	}

	/**
	 * <p>Write a block to the tag.
	 * @param m_blk  block number to be written
	 * @param mBlock  data to be written
	 * <p>
	 */
	private void writeBlock(int m_blk, byte[] mBlock) throws IOException, SmartCardException {
		// Unlike writeSingleBlock, this requires exactly mBlockSize bytes, so every format and
		// NDEF write needs 4-byte blocks.
		if (mBlock == null)  {
			throw new NullPointerException();
		}
		if (mBlock.length != mBlockSize) {
			throw new IllegalArgumentException();
		}
		writeSingleBlock((byte)0x00, (byte)m_blk, mBlock);
	}

	/**
	 * @return UID of the tag.
	 */
	@Override
	public byte[] getUID() {
		return mUid;
	}

	/** @return true for NXP id.
	 */
	@Override
	public boolean isNXP() {
		// True when the manufacturer byte at UID index 6 is 0x04.
		return getUID()[6] == (byte)0x04;
	}

	/**
	 * @return  The type of the tag.
	 */
	@Override
	public final Icodetype getType() {
		return mType;
	}

	/**
	 * The only way the type changes after construction; it feeds the name, delivery and memory
	 * maps, formatT2T and clear.
	 */
	public void setmType(Icodetype mType) {
		this.mType = mType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void formatT2T() throws IOException, SmartCardException  {
		// The capacity byte is half the block count; e.g. 28 blocks give 14, which readNDEF
		// multiplies by 8 to get 112 bytes, the same 28 blocks of 4.
		int totalblocks = (int) getNumBlocks() / 2 ;
		//First clear the tag with zero.
		clear();
		// Fourth capability byte chosen by tag type: 1, 2 or 3, or 0 for types without a case.
		int x =0;
		switch(mType) {
		case SLI:
		case SLIX:
			x =1;
			break;
		case SLI_L:
		case SLIX_L:
		case SLI_S:
		case SLIX_S:
			x =2;
			break;
		case SLIX2:
			x=3;
			break;
		default:
			x=0;
		}
		// Capability container in block 0: magic 0xE1, 0x40, the capacity byte and the type byte;
		// writeBlock throws unless mBlockSize is 4.
		writeBlock(0,new byte[] {(byte) 0xE1,(byte) 0x40,(byte) totalblocks, (byte) x});
		// Block 1 holds an empty NDEF TLV (type 0x03, length 0) followed by the terminator 0xFE,
		// which is what readNDEF expects to find first.
		writeBlock(1,new byte[] {(byte) 0x03,(byte) 0x00,(byte) 0xFE,(byte) 0x00});
	}

	/**
	 * @return true if it is formated t2t or already t2t.
	 */
	@Override
	public boolean isT2T() throws IOException, SmartCardException {
		// A tag counts as formatted when block 0 has at least four bytes and starts with 0xE1; the
		// other capability bytes are not checked.
		byte[] block = readSingleBlock((byte)0x20,(byte)0x00);
		if(block == null || block.length <= 3) {
			return false;
		}
		if(!(block[0] == (byte) 0xE1)) {
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean writeNDEF(INdefMessage message) throws IOException, SmartCardException {
		// Any failure of the format check, not only a negative answer, makes the write return
		// false instead of throwing.
		try {
			if(!isT2T()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1714, (byte) emptyBytes[31], (byte) emptyBytes[142]) + CustomModules.getUtility().dumpBytes(readSingleBlock((byte)0x20,(byte)0x00)));
		// Capability byte 2 of block 0 times 8 gives the byte capacity; e.g. 14 gives 112.
		int max = CustomModules.getUtility().bytesToInt(new byte[] {readSingleBlock((byte)0x20,(byte)0x00)[2]});
		max = (max << 1) << 2;
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(2059, (byte) emptyBytes[12], (byte) emptyBytes[35]) + max);
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(289, (byte) emptyBytes[391], (byte) emptyBytes[717]) + getNumBlocks());
		// The limit then drops by 8 for tags with more than 63 blocks and by 6 otherwise, so 112
		// becomes 106 for a 28-block tag.
		if(getNumBlocks() > 63) {
			max = max-8;
		} else {
			max = max-6;
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1480, (byte) emptyBytes[12], (byte) emptyBytes[102]) + max);
		// Messages longer than the reduced limit are rejected before anything is written.
		if(max < message.toByteArray().length) {
			throw new SmartCardException(decryptString(2081, (byte) emptyBytes[391], (byte) emptyBytes[255]) + message.toByteArray().length + decryptString(1813, (byte) (emptyBytes[439] - (byte) 1), (byte) emptyBytes[391]), 2);
		}

		byte lenType = 0x03;
		byte[] lenData;
		// Long messages use the three-byte length form: 0xFF plus two bytes from intToBytes in
		// reversed order. readNDEF passes bytes 3 and 2 in that same reversed order, so the two
		// stay consistent.
		if(message.toByteArray().length >= CustomModules.getUtility().bytesToInt(new byte[]{(byte) 0xFF})) {
			lenData = CustomModules.getUtility().append(new byte[][] {{lenType,(byte)0xFF},CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(message.toByteArray().length,2))});
			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(602, (byte) emptyBytes[391], (byte) emptyBytes[35]) + CustomModules.getUtility().dumpBytes(lenData));
		} else {
			// Short form: type 0x03 and the length in one byte.
			lenData = new byte[] {lenType,(byte) message.toByteArray().length};
			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(388, (byte) -emptyBytes[1702], (byte) emptyBytes[8]) + CustomModules.getUtility().dumpBytes(lenData));
		}

		byte[] ndefData = CustomModules.getUtility().append(new byte[][] {lenData,message.toByteArray()});
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]) , decryptString(234, (byte) emptyBytes[102], (byte) emptyBytes[27]) + CustomModules.getUtility().dumpBytes(ndefData));

		// m_blk is pre-incremented, so writing starts at block 1 and block 0 keeps the capability
		// container.
		int m_blk = 0;
		int byteoffset = 0;

		// Example: a 20-byte message gets a 2-byte header, 22 bytes in all. Blocks 1–5 take the
		// first 20 bytes, and block 6 holds the last two bytes plus two zero pads.
		for (int blk = 0; blk < ndefData.length / 4; blk++) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]) , decryptString(234, (byte) emptyBytes[102], (byte) emptyBytes[27]) + CustomModules.getUtility().dumpBytes(ndefData));
			writeBlock(++m_blk,Arrays.copyOfRange(ndefData, byteoffset, byteoffset+4));
			byteoffset =byteoffset+4;
		}
		int mod = ndefData.length % 4;
		if(mod > 0) {
			// copyOfRange past the end pads with zeros, filling the last block to 4 bytes.
			writeBlock( ++m_blk,Arrays.copyOfRange(Arrays.copyOfRange(ndefData, ndefData.length-mod, ndefData.length),0,4));
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final INdefMessage readNDEF() throws IOException, SmartCardException, FormatException {
		// An unformatted tag returns null; a formatted one whose capability byte 3 has any
		// high-nibble bit set throws.
		if(!(isT2T())) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]),  decryptString(934, (byte) -emptyBytes[1702], (byte) emptyBytes[201]));
			return null;
		}
		if(!isNdefCapable()) {
			throw new SmartCardException(decryptString(1630, (byte) emptyBytes[629], (byte) emptyBytes[4]),2);
		}
		// Block 0 is read again here, separately from the reads in isT2T and isNdefCapable.
		byte[] block0 = readBlock(0);
	    if(!(block0[0] == (byte)0xe1) && !(block0[1] == (byte)0x00) )
	    	throw new SmartCardException( decryptString(baseValue | 0x100, (byte) emptyBytes[391] , (byte) -emptyBytes[114] ),2);
		// Byte capacity is capability byte 2 times 8, the same figure writeNDEF starts from before
		// its reduction.
		int ndefCapacity = (block0[2] & 0xFF) << 3;

	    //Read block 1
		byte[] block = readBlock(1);
		// Rejects a block too short to hold the length field, and a three-byte length form that
		// lacks its two length bytes.
		if (block == null || block.length < 2 || (block[1] == (byte) 0xFF && block.length < 4)) {
			throw new SmartCardException("Invalid NDEF TLV", 2);
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]) , decryptString(1745, (byte) emptyBytes[74], (byte) emptyBytes[12]) +  CustomModules.getUtility().dumpBytes(block));
		int ndefLen = 0;
		// The 0xFF marker selects the two-byte length in bytes 2 and 3, passed to bytesToInt as
		// byte 3 then byte 2.
		if (block[1] == (byte) 0xFF) {
			ndefLen = CustomModules.getUtility().bytesToInt(new byte[]{block[3],block[2]});
			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1071, (byte) emptyBytes[391], (byte) emptyBytes[1406]) +  ndefLen);
		} else {
			ndefLen = CustomModules.getUtility().bytesToInt(new byte[]{block[1]});
			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1071, (byte) emptyBytes[391], (byte) emptyBytes[1406]) +  ndefLen);
		}

		int ndef_start =0;
		int ndef_end =0;
		// The header size is chosen from the decoded length, not from the 0xFF marker: below 255
		// the message starts 2 bytes into block 1, otherwise 4 bytes in.
		if (ndefLen < 255)
			ndef_start = 2;
		else
			ndef_start = 4;

		ndef_end = ndefLen + ndef_start;
		// ndef_end counts bytes from the start of block 1, and (ndef_end + 3) / 4 is the number of
		// blocks needed from there. E.g. 22 bytes need 6 blocks, so the tag must have at least 7.
		// A block count of zero skips this part of the check.
		if (ndef_end > ndefCapacity || (mNumBlocks > 0 && (ndef_end + 3) / 4 >= mNumBlocks)) {
			throw new SmartCardException("NDEF length exceeds tag memory: " + ndefLen, 2);
		}
		int blkno = 1; // the NDEF TLV starts in block 1
		byte[] ndefData = null;

		// Reads blocks 1 through ndef_end / 4, then one more if bytes remain; for ndef_end 22 that
		// is blocks 1–5 and then block 6.
		while (blkno <= (int) (ndef_end / 4))			// Read all blocks that contain the NDEF message into RAM
		{
			ndefData = CustomModules.getUtility().append(new byte[][] {ndefData,readBlock(blkno++)});
		}
		if ((int) (ndef_end % 4)> 0)			// Read the rest of the data
		{
			ndefData = CustomModules.getUtility().append(new byte[][] {ndefData,readBlock(blkno++)});
		}

		// Guards against a null buffer and against reads that came back shorter than the message
		// end.
		if (ndefData == null || ndefData.length < ndef_end) {
			throw new SmartCardException("Incomplete NDEF data", 2);
		}

		//  Extract the NdefMessage from the raw NDEF data
		byte[] ndefm_data = Arrays.copyOfRange(ndefData, ndef_start, ndef_end);
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]) , decryptString(167, (byte) emptyBytes[74], (byte) emptyBytes[39]) +  CustomModules.getUtility().dumpBytes(ndefm_data));
		// The bytes between ndef_start and ndef_end are parsed by NdefMessage, which may raise
		// FormatException.
		NdefMessage message = new NdefMessage(ndefm_data);
		return message;
	}

	/**
	 * True when the high nibble of capability byte 3 is zero; I/O errors are rewrapped as
	 * SmartCardException with code 0.
	 */
	private boolean isNdefCapable() throws SmartCardException {
		byte[] block = null;
		try {
			block = readBlock(0);
		} catch (IOException e) {
			throw new SmartCardException(e , decryptString(956, (byte) emptyBytes[39], (byte) emptyBytes[255]) +  e.getMessage(), 0);
		}
		return ((block[3] & 0xf0) == 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.INFO , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(443, (byte) emptyBytes[120], (byte) emptyBytes[1330]));
		modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(1251, (byte) emptyBytes[120], (byte) emptyBytes[391]));
		int blk = 0;
		// Zeroes blocks 0 up to the block count, leaving the last block untouched on SLIX2.
		int totalblocks = (int) getNumBlocks();
		int toskip =0;
		if((mType == Icodetype.SLIX2)){
			modules.getLogger().log(ILogger.LogLevel.INFO , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(443, (byte) emptyBytes[120], (byte) emptyBytes[1330]));
			System.out.println(decryptString(1323, (byte) emptyBytes[12], (byte) emptyBytes[163]));
			toskip =1;

		}
		while (blk < totalblocks-toskip) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG , decryptString(681, (byte) emptyBytes[168], (byte) emptyBytes[36]), decryptString(2049, (byte) emptyBytes[116], (byte) emptyBytes[433]) + blk + decryptString(708, (byte) emptyBytes[88], (byte) emptyBytes[163]) + getNumBlocks());
			// Writes through rawCmd directly with four zero bytes, bypassing writeSingleBlock's
			// mBlockSize buffer; the block index is cast to a byte.
			rawCmd((byte)0x21, (byte)0x20, new byte[] {(byte) blk++,0x00,0x00,0x00,0x00});
		}
	}

	// Decodes a string from the obfuscated string table.
	private static String decryptString(int index, int seed, byte length) {
		// Builds length + 1 bytes. The first is 119 minus seed, and each later byte adds
		// table[pos] - 1 to the previous one, with pos starting at 2245 - index and rising by one
		// per byte. The bytes become characters with a zero high byte, and the result is interned.
		int value = 119 - seed;
		int count = length + 1;
		byte[] table = emptyBytes;
		byte[] out = new byte[count];
		int last = count - 1;
		int pos = 2244 - index;
		int i = 0;
		while (true) {
			pos++;
			out[i] = (byte) value;
			int next = i + 1;
			if (i == last) {
				return new String(out, 0).intern();
			}
			value = value + table[pos] - 1;
			i = next;
		}
	}
}
