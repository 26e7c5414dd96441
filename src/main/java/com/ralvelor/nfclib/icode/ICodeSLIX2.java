/*
 * Builds tag commands from a command code, a flag byte and a payload, and passes them to the
 * inherited rawCmd, mostly returning its reply unchanged. The password set, write and lock
 * operations hand a one-bit identifier to inherited helpers. The counter methods go through
 * readSingleBlock and writeSingleBlock on block 0x4F and convert between the block's three-byte
 * layout and an int. doOriginalityCheck feeds readSignature and getUID into the crypto module,
 * together with a key held in a static field. Debug message text and that key are rebuilt at run
 * time by decodeString from the static lookupTable, so the table must be initialised before any
 * other static use.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * rawCmd, setPassword, writePassword, lockPassword, readSingleBlock, writeSingleBlock, getUID, the
 * modules field and mType all come from NfcCommandBase, not from this class.
 */
public class ICodeSLIX2 extends NfcCommandBase implements IICodeSLIX2{
	/**
	 * Signed deltas that decodeString walks to rebuild text. Both the log strings and
	 * ecdaPublicKey come from it, so editing, inserting or removing any entry changes or shifts
	 * every string whose range covers it. It must stay declared above ecdaPublicKey, because
	 * static initialisers run in textual order.
	 */
	private static final byte[] lookupTable = {103, -59, 61, 121, 4, 4, 0, -1, 1, 9, -15, 15, -15, 18, -17, 18, 0, -2, -16, 0, 3,
			12, -14, 18, -20, 4, -5, 16, -17, 8, -6, 16, 2, -13, -6, 21, -13, 9, 3, -20, 0, 18, -15, 17, -19, 19, -13,
			1, -3, 0, -2, 4, 10, -15, -1, 19, 1, -5, -12, 4, 10, 2, -4, -11, 15, -16, 4, 13, -22, -10, 15, -4, 5, -19,
			9, 6, -3, -16, 7, 11, -36, 17, 18, 0, 4, -8, 3, -14, -20, 34, -3, 5, -15, -2, 17, -11, 6, -1, -5, -9, 11,
			-15, -21, 17, 18, 0, 4, -8, 3, -14, -31, 28, 18, -50, 37, 3, -73, 80, -15, 18, 0, 4, -8, 3, -14, -42, -26,
			3, -12, 8, -27, 17, 6, -2, -21, 34, -3, 5, -15, -2, 17, -11, 6, -1, -43, 44, -1, -10, 5, 11, -11, 6, -1,
			-52, -26, 80, -15, 6, -2, -23, 39, -8, 2, -3, 5, -15, -2, 17, -11, 6, -1, -27, 33, -19, 19, 1, -2, -57, -26,
			3, 9, 1, 1, -18, 10, 3, -12, 8, 3, 7, -8, -11, 3, 13, -82, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -13, 27,
			-9, 11, -15, -69, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, 5, -11, 15, -13, 8, -8, 9, 6, -84, -5,
			-9, 11, -15, -21, 17, 18, 0, 4, -8, 3, -14, -18, 19, -4, 3, -68, 26, -26, -2, 15, -39, 40, -9, 8, -11, 7,
			-4, -7, -35, 42, 3, -12, 8, -27, 34, -3, 5, -15, -2, 17, -11, 6, -1, -27, 33, -19, 19, 1, -2, -83, 70, 3, 9,
			1, 1, -50, 42, 3, -12, 8, 3, 7, -8, -51, -26, -13, -4, 3, -23, 40, -9, 8, -11, 7, -4, -7, -35, 42, 3, -12,
			8, 8, -83, 70, 6, -11, 6, 12, -57, -26, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -18, 19, -4, 3, -68, 88, -9,
			3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, 1, 14, 1, -2, -3, 10, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3,
			-14, -42, -26, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -20, 34, -9, 13, -21, 2, 22, -89, 88, -9, 3, -34, 17,
			18, 0, 4, -8, 3, -14, -42, -26, -13, -4, 3, -33, 44, 6, -7, 6, -15, 13, -82, -14, 15, -36, 17, 18, 0, 4, -8,
			3, -14, -31, 28, 18, -50, 37, 3, -73, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, -14, 15, -36, 17,
			18, 0, 4, -8, 3, -14, -32, 33, 14, 1, -2, -3, 10, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26,
			-12, 18, -8, -31, 25, 9, -7, 13, -12, -46, -26, 5, 8, -17, 9, 6, -5, 3, 7, -39, 19, -4, 3, -68, 48, -15, 17,
			-17, 12, -8, 15, -15, 13, 1, -25, -26, 70, 6, -11, 6, 12, -83, 26, 3, 9, 1, 1, -50, 42, 3, -12, 8, 3, 7, -8,
			-51, -26, 3, -9, -2, 2, 5, -13, 11, -3, 11, 5, -54, 37, -3, -2, 8, -75, 0, -6, 44, -11, 1, -18, -7, -3, 15,
			-38, 5, -11, 15, -13, 8, -8, 9, 6, -84, 66, 23, -5, -15, 14, -57, -26, -5, -9, 11, -15, -21, 17, 18, 0, 4,
			-8, 3, -14, -13, 27, -9, 11, -15, -69, 80, -15, 18, 0, 4, -8, 3, -14, -42, -26, 7, -8, -43, 42, 3, -12, 8,
			8, -57, -26, 78, 7, -8, -43, 42, 3, -12, 8, 8, -57, -26, -5, -9, 11, -15, -21, 17, 18, 0, 4, -8, 3, -14,
			-32, 33, 14, 1, -2, -3, 10, -89, 80, -15, 18, 0, 4, -8, 3, -14, -42, -26, -5, -9, 11, -15, -21, 17, 18, 0,
			4, -8, 3, -14, -20, 34, -9, 13, -21, 2, 22, -89, 80, -15, 18, 0, 4, -8, 3, -14, -42, -26, 3, -9, -2, 2, 5,
			-13, 11, -3, 11, 5, -54, 37, -3, -2, 8, -75, 86, -17, 13, -9, -3, 3, -6, -2, 19, -11, 6, -1, -78, -12, 18,
			-8, -49, -26, 9, -13, 1, 10, -7, -21, 34, -9, 13, -21, 2, 22, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14,
			-42, -26, 12, 6, -7, 6, -15, 13, -32, 19, -4, 3, -68, 50, -13, 14, 2, -9, 8, -26, -26, 67, 12, 6, -7, 6,
			-15, 13, -28, 11, 11, 9, -16, 5, -11, 15, -13, 8, -8, 9, 6, -49, 44, 6, -7, 6, -15, 13, -82, 26, -26, 48,
			-15, 17, -17, 12, 2, -3, 5, -15, -2, 17, -36, 17, 6, -2, -43, -26, 80, -15, 6, -2, -23, 39, -8, 7, -8, -11,
			3, 13, -3, -9, -4, 10, 3, -12, 8, 8, -57, -26, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -17, 22, -2, 7, -13,
			19, 1, -3, -13, -69, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, -5, -9, 11, -15, -32, 28, 18, -42,
			27, -68, 69, -4, 18, -42, 27, -42, -26, 19, 14, -3, -1, -1, 5, -14, -69, 76, -7, 9, -7, 13, -12, -72, 73,
			10, -83, 90, -21, 13, -3, -2, 15, -39, 40, -9, 8, -11, 7, -4, -7, -35, 42, 3, -12, 8, -24, 18, -2, 18, -3,
			-9, 11, 5, -38, 33, -19, 19, 1, -2, -83, 70, 6, -11, 6, 12, -57, -26};
	/**
	 * OR-ed with offsets to form some decodeString start arguments. For example, 0x1A | 0x284 is
	 * 670 and 0x1A | 0xE0 is 250, because none of the bits overlap. Changing it shifts every call
	 * that uses it.
	 */
	private static int baseIndex = 0x1A;
	/**
	 * Built once at class load by decodeString, which reads lookupTable. It is used only as the
	 * first argument to checkEcdaSignature in doOriginalityCheck.
	 */
	private static String ecdaPublicKey = decodeString(0x383, lookupTable[0x1a + 1], lookupTable[0x06]);

	/**
	 * Package-private, so instances are created only from within com.ralvelor.nfclib.icode. It fixes
	 * the type as SLIX2.
	 */
	ICodeSLIX2(CustomModules module, ProtocolDetails protocolDetails) {
		super(module, protocolDetails);
		// Assigned after super(...) returns, so SLIX2 is the type the instance holds once
		// construction ends.
		mType = ICode.Icodetype.SLIX2;
	}
	
	/**
	 * Sends command code 0xA7 with flag byte 0x20 and easId as the payload, and returns whatever
	 * rawCmd returns.
	 */
	@Override
	public byte[] writeEasId(byte[] easId)
	throws IOException, SmartCardException
	{
		// Both log strings are rebuilt by decodeString and dumpBytes runs on easId on every call,
		// before the logger decides whether DEBUG output is kept.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(lookupTable[160], (byte) (lookupTable[211] - 1), lookupTable[499]) + CustomModules.getUtility().dumpBytes(easId));
		return rawCmd ((byte)0xA7, (byte)0x20, easId);
	}

	/**
	 * Each password is named by a single bit: 1 read, 2 write, 4 privacy, 8 destroy, 16 EAS/AFI,
	 * 32 signature. The write and lock methods below reuse the same bits for the same password.
	 */
	@Override
	public void setPasswordEasAfi(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(489, (byte) -lookupTable[283], (byte) -lookupTable[262]));
		setPassword((byte) 16, password);
	}
	
	@Override
	public void setPasswordDestroy(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(459, (byte) -lookupTable[283], lookupTable[89]));
		setPassword((byte) 8, password);
	}

	@Override
	public void setPasswordPrivacy(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(531, (byte) -lookupTable[283], lookupTable[89]));
		setPassword((byte) 4, password);
	}

	@Override
	public void setPasswordRead(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(579, (byte) -lookupTable[283], lookupTable[114]));
		setPassword((byte) 1, password);
	}

	@Override
	public void setPasswordWrite(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(708, (byte) -lookupTable[283], (byte) -lookupTable[80]));
		setPassword((byte) 2, password);
	}

	/**
	 * 32 is the one identifier that has no matching writePassword or lockPassword method in this
	 * class.
	 */
	@Override
	public void setPasswordSignature(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(-lookupTable[895], (byte) -lookupTable[283], (byte) -lookupTable[454]));
		setPassword((byte) 32, password);
	}


	/**
	 * Uses the same identifier bits as the set methods. The inherited writePassword decides which
	 * command carries the new value.
	 */
	@Override
	public void writePasswordRead(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(baseIndex | 0x284, (byte) (lookupTable[211] - 1), (byte) -lookupTable[484]));
		writePassword((byte) 1, password);
	}

	@Override
	public void writePasswordWrite(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(329, (byte) (lookupTable[211] - 1), lookupTable[114]));
		writePassword((byte) 2, password);
	}

	/**
	 * Unlike the set and write methods, the lock methods log nothing. The identifier alone selects
	 * which password is locked.
	 */
	@Override
	public void lockPasswordRead()
	throws IOException, SmartCardException
	{
		lockPassword((byte) 1);
	}

	@Override
	public void lockPasswordWrite()
	throws IOException, SmartCardException
	{
		lockPassword((byte) 2);
	}

	@Override
	public void writePasswordEasAfi(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(805, (byte) (lookupTable[211] - 1), (byte) -lookupTable[80]));
		writePassword((byte) 16, password);
	}
	
	@Override
	public void writePasswordDestroy(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(280, (byte) (lookupTable[211] - 1), (byte) -lookupTable[262]));
		writePassword((byte) 8, password);
	}

	@Override
	public void writePasswordPrivacy(byte[] password)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(baseIndex | 0xe0, (byte) (lookupTable[211] - 1), (byte) -lookupTable[262]));
		writePassword((byte) 4, password);
	}

	@Override
	public void lockPasswordEasAfi()
	throws IOException, SmartCardException
	{
		lockPassword((byte) 16);		
	}

	@Override
	public void lockPasswordDestroy()
	throws IOException, SmartCardException
	{
		lockPassword((byte) 8);		
	}

	@Override
	public void lockPasswordPrivacy()
	throws IOException, SmartCardException
	{
		lockPassword((byte) 4);		
	}

	/**
	 * Builds atp as [afi if flag 0x10][anticol byte][mask_length if option_flag][mask bytes], then
	 * sends it under command 0xA0. For example, flags 0x10, a 2-byte mask and option_flag false
	 * give anticol 0x10, atpLength 4 and atp [afi, 0x10, m0, m1].
	 */
	@Override
	public byte[] inventoryRead(byte flags, byte afi, boolean option_flag, byte mask_length, byte[] mask, byte option, byte pstr)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(417, lookupTable[896], lookupTable[172]) + (int)flags + decodeString(baseIndex | 0xa5, (byte) (lookupTable[612] - 1), (byte) (lookupTable[2] - 1)) + CustomModules.getUtility().dumpBytes(mask) + decodeString(724, lookupTable[284], (byte) -lookupTable[715]) + (int)option + decodeString(lookupTable[211] - 1, lookupTable[612], lookupTable[754]) + (int)pstr);
		// Bit 0x10 of flags decides whether the AFI byte leads the payload.
		boolean isAfiPresent = ((flags & 0x10) != 0);
		// Bit 0x10 of mask_length, not of flags, later decides whether option and pstr are
		// appended.
		boolean isMaskAvailable = ((mask_length & 0x10) != 0);
		byte anticolData = 0x00;
		
		if (mask != null){
			// Mask length in bits, truncated to a byte. A 32-byte mask gives 256, which becomes 0.
			anticolData = (byte)(mask.length << 3);
		}

		// The size counts the mask, the optional AFI, the always-reserved anticol byte and, with
		// option_flag, the mask_length byte.
		int atpLength = (mask != null) ? mask.length : 0;

		if (isAfiPresent == true)
			atpLength += 1;

		atpLength += 1;

		// Option_flag sets bit 0x80 of the anticol byte and reserves one more slot for
		// mask_length.
		if(option_flag){
			anticolData = (byte) (anticolData | 0x80);
			atpLength = atpLength + 1;
		}
		byte[] atp = new byte[atpLength];
		int atpLoopIndex = 0;
		
		if(isAfiPresent)
		{
			atp[atpLoopIndex] = afi;
			++atpLoopIndex;
		}
		// The anticol byte is reinterpreted by the utility's bytesToInt, and that value gates the
		// writes below.
		int anticolLength = CustomModules.getUtility().bytesToInt(new byte[] { anticolData });
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(428, (byte) (lookupTable[612] - 1), (byte) -lookupTable[542]) + anticolLength);
		
		// When this is not positive, the reserved anticol slot keeps its default 0 and no mask is
		// copied. With no mask and no option_flag that slot is simply a zero byte.
		if (anticolLength > 0)
		{
			atp[atpLoopIndex] = anticolData;
			++atpLoopIndex;
			
			if(option_flag){
				atp[atpLoopIndex] = mask_length;
				++atpLoopIndex;
			}

			if (mask != null)
				System.arraycopy(mask, 0, atp, atpLoopIndex, mask.length);
		}
		
		// The reply is whatever rawCmd returns in both branches. Only the payload differs, by the
		// trailing option and pstr.
		if (isMaskAvailable){
			return rawCmd((byte) 0xA0, flags, atp);
		}
		else{
			return rawCmd((byte) 0xA0, flags,
					CustomModules.getUtility().append(atp, CustomModules.getUtility().append(option, pstr)));
		}
	}

	/**
	 * mask must be non-null, since mask.length is read unconditionally. Payload: [afi if flag
	 * 0x10][mask_length][mask], then option and pstr, sent under command 0xA1.
	 */
	@Override
	public byte[] fastInventoryRead(byte flags, byte afi, byte mask_length, byte[] mask, byte option, byte pstr)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(417, lookupTable[896], lookupTable[172]) + (int)flags + decodeString(baseIndex | 0xa5, (byte) (lookupTable[612] - 1), (byte) (lookupTable[2] - 1)) + CustomModules.getUtility().dumpBytes(mask) + decodeString(724, lookupTable[284], (byte) -lookupTable[715]) + (int)option + decodeString(lookupTable[211] - 1, lookupTable[612], lookupTable[754]) + (int)pstr);
		// Clearing bit 0x04 and then setting it has the net effect of forcing bit 0x04 on, with
		// all other bits kept. For example, flags 0x00 becomes 0x04.
		flags = (byte) (flags & (byte) 0xFB);
		
		flags = (byte) (flags | 0x04);

		boolean isAfiPresent = ((flags & 0x10) != 0);
		// The array size depends on the mask array's length, not on mask_length, and one slot is
		// reserved for mask_length.
		int atpLength = mask.length;
		
		if (isAfiPresent)
			atpLength += 1;
		atpLength += 1;

		byte[] atp = new byte[atpLength];
		int atpLoopIndex = 0;
		
		if(isAfiPresent == true)
		{
			atp[atpLoopIndex] = afi;
			++atpLoopIndex;
		}

		// mask_length is a signed byte, so values of 0x80 and above count as not positive. In that
		// case the mask_length slot and the mask area stay zero-filled.
		if(mask_length > 0){
			atp[atpLoopIndex] = mask_length;
			++atpLoopIndex;
			System.arraycopy(mask,  0,  atp,  atpLoopIndex,  mask.length);
		}
		
		// For example, flags 0x00, a 3-byte mask and mask_length 24 give flags 0x04 and atp [24,
		// m0, m1, m2], followed by option and pstr.
		return rawCmd((byte) 0xA1, flags, CustomModules.getUtility().append(atp,
				CustomModules.getUtility().append(option, pstr)));
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlock, int numBlocks)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(lookupTable[6], (byte) (lookupTable[6] | 0x47), lookupTable[111]) + (int)flags + decodeString(385, lookupTable[284], (byte) -lookupTable[297]) + firstBlock + decodeString(291, lookupTable[6], (byte) -lookupTable[542]) + numBlocks);
		// The payload is the low byte of firstBlock and numBlocks minus one. For example,
		// firstBlock 4 and numBlocks 3 give [0x04, 0x02], and numBlocks 0 gives 0xFF.
		return rawCmd((byte) 0x2C,
				flags, new byte[] { (byte) firstBlock,
						(byte) (numBlocks - 1) });
	}

	@Override
	public byte[] readMultipleBlocks(byte flags, int firstBlock, int numBlocks)
	throws IOException, SmartCardException
	{
		byte[] response={};
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(604, (byte) -lookupTable[194], lookupTable[255]) + (int)flags + decodeString(385, lookupTable[284], (byte) -lookupTable[297]) + firstBlock + decodeString(291, lookupTable[6], (byte) -lookupTable[542]) + numBlocks);
		// A request for zero blocks never reaches the tag. The fixed two bytes 0x01 0x02 are
		// returned instead.
		if (numBlocks == 0) {
			response = new byte[] { 0x01, 0x02 };

			return response;
		}

		// Same encoding as getMultipleBlockSecurityStatus: firstBlock 0 and numBlocks 8 send
		// [0x00, 0x07].
		return rawCmd((byte) 0x23,
				flags, new byte[] { (byte) firstBlock,
						(byte) (numBlocks - 1) });
	}

	/**
	 * Command 0xA6 with flag byte 0x60 and an empty payload.
	 */
	@Override
	public byte[] passwordProtectAfi()
			throws IOException, SmartCardException {
		return rawCmd((byte) 0xA6, (byte)0x60, new byte[0]);
	}

	/**
	 * The password bytes go into the payload unchanged, under command 0xB9. enablePrivacy below
	 * follows the same pattern with 0xBA.
	 */
	@Override
	public byte[] destroy(byte[] currentPassword)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(551, (byte) -lookupTable[249], (byte) (lookupTable[145] + 1)));
		return rawCmd((byte) 0xB9, (byte) 0x20, currentPassword);
	}

	@Override
	public byte[] enablePrivacy(byte[] currentPassword)
			throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(baseIndex | 0xa0, lookupTable[874], lookupTable[160]));
		return rawCmd((byte) 0xBA, (byte) 0x20,
				currentPassword);
	}

	/**
	 * Sends command 0xBB with an empty payload. The reply is discarded, so the caller sees only
	 * exceptions that propagate from rawCmd.
	 */
	@Override
	public void sixtyfourbitPasswordProtection()
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(834, (byte) -lookupTable[283], (byte) -lookupTable[80]));
		byte[] currentPassword = new byte[0];
		rawCmd((byte) 0xBB, (byte) 0x20,
				currentPassword);
	}

	@Override
	public boolean doOriginalityCheck()
			throws IOException, SmartCardException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(371, (byte) (lookupTable[117] - 1), lookupTable[499]));

		boolean verifySignature = false;
		byte[] uid;
		// The signature is read before the UID. An IOException or SmartCardException from either
		// read propagates, and no verification is attempted.
		byte[] signature = readSignature();
		uid = getUID();
		try{
		// If the crypto module throws NoSuchAlgorithmException, verifySignature keeps its initial
		// false, so the method returns false rather than throwing.
		verifySignature = modules.getCrypto().checkEcdaSignature(ecdaPublicKey, signature, uid);
		}catch (NoSuchAlgorithmException e) {
			e.getStackTrace();		
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(220, (byte) (lookupTable[117] - 1), (byte) -lookupTable[80]) + verifySignature);

		return verifySignature;
	}

	/**
	 * Sends command 0xB6 with the two bytes [pageProtection, blockNumber] in that order, and
	 * ignores the reply.
	 */
	@Override
	public void protectPage(byte pageProtection, byte blockNumber)
	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(106, lookupTable[117], (byte) -lookupTable[484]) + (int)pageProtection + decodeString(741, lookupTable[117], lookupTable[499]) + (int)blockNumber);
		rawCmd ((byte) 0xB6, (byte) 0x20,
				new byte[] { pageProtection, blockNumber });
	}

	/**
	 * Sends command 0xB7 with data as a one-byte payload, and returns the reply.
	 */
	@Override
	public byte[] lockPageProtectionCondition(byte data)

	throws IOException, SmartCardException
	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(0x308, lookupTable [0x0379], (byte)(baseIndex + 0x04)) + (int)data);
		return rawCmd((byte) 0xB7, (byte) 0x20,
				new byte[] { data });
	}

	@Override
	public byte[] getMultipleBlockProtectionStatus(int numBlocks,
			int firstBlock) throws IOException, SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(651, (byte) (lookupTable[284] + 1), lookupTable[13]) + numBlocks + decodeString(0x12D, lookupTable[0x0264], (byte)0x37) + firstBlock);
		// The first payload byte is numBlocks as given and the second is firstBlock minus one. For
		// example, numBlocks 4 and firstBlock 1 give [0x04, 0x00]. The parameters are declared in
		// that same order.
		return rawCmd(
				(byte) 0xB8,
				(byte) 0x20, new byte[] { (byte) numBlocks,
						(byte) (firstBlock - 1) });
	}

	/**
	 * Command 0xBD with an empty payload. Its reply is the signature that doOriginalityCheck
	 * verifies.
	 */
	@Override
	public byte[] readSignature() throws IOException, SmartCardException {
		return rawCmd((byte) 0xBD, (byte) 0x20,
				new byte[] {});
	}
	
	@Override
	public int readCounter() throws IOException, SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(500, (byte) -lookupTable[194], (byte) -lookupTable[542]));
		byte[] buffer = new byte[]{0,0,0,0};
		// The counter lives in block 0x4F, which is read with flag byte 0x20. incrementCounter
		// writes the same block back.
		byte[] counts = readSingleBlock((byte)0x20, (byte)0x4F);
		
		// Only an empty reply is reported, as error code 2. A reply of one or two bytes makes the
		// arraycopy below throw instead.
		if(counts.length == 0)
		{
			throw new SmartCardException(decodeString(lookupTable[388], lookupTable[754], (byte) -lookupTable[144]), 2);
		}
		
		// The counter is stored little-endian in the first three bytes of the block.
		System.arraycopy(counts, 0, buffer, 0, 3);
		// Trace with block bytes [a, b, c]: buffer goes [a,b,c,0] → [a,b,c,a] → [c,b,c,a] →
		// [c,b,b,a] → [c,c,b,a] → [0,c,b,a]. For example, block bytes 05 00 00 give 5.
		buffer[3] = buffer[0];
		buffer[0] = buffer[2];
		buffer[2] = buffer[1];
		buffer[1] = buffer[0];
		buffer[0] = 0;
		// getInt reads big-endian, so the reordered buffer yields c·65536 + b·256 + a.
		int retCount = ByteBuffer.wrap(buffer).getInt();
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(160, lookupTable[762], lookupTable[89]) + retCount);	
		
		return retCount;	
	}
	
	@Override
	public void incrementCounter(int count)throws IOException, SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(129, lookupTable[896], lookupTable[263]) + count);
		int oldCount = 0;
		// The counter is read fresh, and the new value is written back with a separate block
		// write.
		oldCount = readCounter();
		int newCount = oldCount + count;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(679, lookupTable[896], (byte) 56) + newCount);
		// putInt yields big-endian [0, c, b, a]. The steps below turn it into [a, b, c, 0], so
		// newCount 6 becomes [6, 0, 0, 0]. The top byte is overwritten, so bits above the low 24
		// are lost: 0x01000000 is written as all zeros.
		byte[] counts = ByteBuffer.allocate(4).putInt(newCount).array();
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte) (lookupTable[263] - 1), (byte) 56), decodeString(345, lookupTable[896], (byte) -lookupTable[715]) + CustomModules.getUtility().dumpBytes(counts));
		
		// Convert back to the little-endian three-byte layout of the block.
		counts[0] = counts[3];
		counts[3] = 0;
		byte temp = 0;
		temp = counts[1];
		counts[1] = counts[2];
		counts[2] = temp;
		
		// All four bytes are written. The fourth is always 0 after the reordering.
		writeSingleBlock((byte)0x20, (byte)0x4F, counts);
	}

	/**
	 * The payload carries protection followed by the password only when bit 0x40 of options is
	 * set. Otherwise it is empty.
	 */
	@Override
	public byte[] easAlarm(byte options, byte protection, byte[] currentPassword) throws IOException, SmartCardException {
		byte data[] = new byte[] {};
		
		if ((options & 0x40) != 0)
			data = CustomModules.getUtility().append(protection, currentPassword);
		// Bit 0x20 is always added to the flag byte. For example, options 0x40 sends flag 0x60.
		return rawCmd((byte) 0xA5, (byte) (options | 0x20),
				data);
	}
	
	// Rebuilds a string from the running byte deltas stored in lookupTable.
	private static String decodeString(int inc, int n, byte sizeBase){
		byte[] table = lookupTable;
		// sizeBase must be at most 65. At 66 the first store into chars goes out of bounds, and
		// above 66 the array size is negative.
		int size = 66 - sizeBase;
		// The first character is 32 + n. Each later character adds the next delta to the previous
		// one, and only the low byte is kept.
		int x = 32 + n;
		byte[] chars = new byte[size];
		int last = size - 1;
		// The deltas start at index 903 - inc. The string uses size - 1 of them, so 903 - inc +
		// size - 2 must stay inside lookupTable.
		int i = 903 - inc;
		int j = 0;
		while (true) {
			chars[j] = (byte) x;
			int next = j + 1;
			if (j == last) {
				// With a high byte of 0, each stored byte becomes the char of its unsigned value,
				// 0 to 255. intern() returns the shared instance for equal text.
				return new String(chars, 0).intern();
			}
			// The delta is added only after the current character is stored, so a size of 1 reads
			// no table entry at all.
			x += table[i];
			i++;
			j = next;
		}
	}
}
