/*
 * Drives a hardware secure access module through Android smartcardio: a background task finds the
 * first card reader, connects, works out which of two module types answered, and passes a matching
 * subclass to the SAMFactory callback. Command methods build an APDU and call sendAndCheck, which
 * runs transceive and then lets checkStatus turn status words listed in sErrorMessages into
 * SAMException. transceive is the single exchange point: it writes the logical channel into the
 * class byte and, by mSamType, mSecurityLevel and the chaining flags, adds or checks CMACs,
 * enciphers or deciphers frames and advances mCommandCounter. The crypto helpers take their key,
 * IV and key type from shared fields, so callers zero mIv and temporarily swap mSessionKey around
 * them. Long payloads for MAC, encipher and decipher are split into 240-byte frames, all but the
 * last flagged as chained.
 */
package com.ralvelor.nfclib.keystore.hardware;

import android.content.Context;
import android.os.AsyncTask;
import android.smartcardio.Card;
import android.smartcardio.CardChannel;
import android.smartcardio.CardException;
import android.smartcardio.CardTerminal;
import android.smartcardio.CommandAPDU;
import android.smartcardio.ResponseAPDU;
import android.smartcardio.TerminalFactory;
import android.smartcardio.ipc.CardService;
import android.smartcardio.ipc.ICardService;

import com.ralvelor.nfclib.LibraryManager;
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
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CardConnectTask copies the connection fields (context, card service, full-frame flag, type,
 * terminal factory, terminal, card, connected flag) one by one into the object it hands out, so
 * any other field set during connection reaches that object only if it is added to both copy lists
 * in onPostExecute.
 */
class SamCommunication extends SamBase implements IKeyConstants {
	// Response Error Codes with their corresponding messages
	private static HashMap<StatusWord, String> sErrorMessages = new HashMap<StatusWord, String>();

	/**
	 * Runs the reader lookup and card connect through AsyncTask, so connectInBackground runs on a
	 * worker thread while onPostExecute and onCancelled run on the main thread; the Object-typed
	 * signatures carry no meaningful values and doInBackground returns null.
	 */
	final class CardConnectTask extends AsyncTask {

		/**
		 * Always returns null; the outcome is left in mTerminal and mCard. With no cached terminal
		 * it waits one second before the lookup, and if a terminal exists but reports no card,
		 * mCard stays unset while onPostExecute still treats the connection as made, because it
		 * checks only mTerminal.
		 */
		private Void connectInBackground() {
			mConnected = false;
			if (mTerminal == null) {
				try {
					Thread.sleep(1000);
					mTerminal = getFirstReader();
				} catch (InterruptedException ie) {
					ie.getStackTrace();
				}

			}

			try {
				if (mTerminal == null)
					return null;
				// The "*" protocol string lets smartcardio connect with any protocol the reader
				// and card agree on.
				if (mTerminal.isCardPresent())
					mCard = mTerminal.connect("*");
			} catch (CardException e) {
				NxpLogUtils.e("", e.toString());
			}
			return null;
		}

		public final Object doInBackground(Object[] params) {
			return connectInBackground();

		}

		/**
		 * Called when close cancels the task before it has finished; it disconnects with reset, so
		 * mCard must be set by then.
		 */
		public final void onCancelled(Object voidValue) {

			try {
				NxpLogUtils.d("", "Card closeed");
				mCard.disconnect(true);
			} catch (CardException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}
		}

		/**
		 * Runs on the main thread after the background step. A null terminal reports a null module
		 * to the callback; otherwise the type is detected and a new object of the matching
		 * subclass is filled from this one's fields.
		 */
		protected final void onPostExecute(Object voidValue) {

			if (mTerminal == null) {
				mCallback.dispatchConnected(null);
				mConnected = false;
			} else {

				try {
					// Detection errors are only logged, so a new object keeps mSamType 0, falls
					// through to the SamAV2 branch below and is still marked connected.
					detectSamType();
				} catch (SAMException sam) {
					NxpLogUtils.e("", sam.getMessage(), sam);
				} catch (IOException e) {
					NxpLogUtils.e("", e.getMessage(), e);
				}
				mConnected = true;
				if (mCallback != null) 
				{
					// Type 1 gets a HostAuthenticator and every other value a SamAV2;
					// SamConnectHandler.dispatchConnected casts on the same test, so the two must
					// stay paired.
					if (mSamType == 1) 
					{
						// Only the listed connection fields are copied; mUid, keys, IV, counter,
						// chaining flags and mCallback are not carried over.
						HostAuthenticator hostAuth = new HostAuthenticator();
						hostAuth.mContext = mContext;
						hostAuth.mCardService = mCardService;
						hostAuth.mUseFullFrame = mUseFullFrame;
						hostAuth.mSamType = mSamType;
						hostAuth.mTerminalFactory = mTerminalFactory;
						hostAuth.mTerminal = mTerminal;
						hostAuth.mCard = mCard;
						hostAuth.mConnected = mConnected;
						mCallback.dispatchConnected(hostAuth);
					} 
					else 
					{
						SamAV2 samAv2 = new SamAV2();
						samAv2.mContext = mContext;
						samAv2.mCardService = mCardService;
						samAv2.mUseFullFrame = mUseFullFrame;
						samAv2.mSamType = mSamType;
						samAv2.mTerminalFactory = mTerminalFactory;
						samAv2.mTerminal = mTerminal;
						samAv2.mCard = mCard;
						samAv2.mConnected = mConnected;
						mCallback.dispatchConnected(samAv2);

					}
				}

			}
		}

		public final void onProgressUpdate(Object[] values) {

		}

		private CardConnectTask() {
		}

	}

	/**
	 * Bridges the connect task to the SAMFactory callback and holds nothing but the factory
	 * reference.
	 */
	static final class SamConnectHandler {

		public final void dispatchConnected(SamCommunication samBase) {
			// A null module is reported through onSAMAv2Connected. For type 1 the object is cast
			// to HostAuthenticator and wrapped in a new SamAV1; any other type is cast to SamAV2,
			// matching what onPostExecute built.
			if (samBase == null)
				factory.callback.onSAMAv2Connected(null);
			else if (samBase.mSamType == 1)
				factory.callback.onSAMAv1Connected(new SamAV1(
				(HostAuthenticator) samBase));
			else
				factory.callback.onSAMAv2Connected((SamAV2) samBase);
		}

		private SAMFactory factory;

		SamConnectHandler(SAMFactory samFactory) {
			factory = samFactory;
		}

	}

	// Status word pair used as key of the error message table
	static final class StatusWord {
		private byte sw1;
		private byte sw2;

		@Override
		public final boolean equals(Object o) {
			StatusWord other = (StatusWord) o;
			if (other == null)
				return false;
			return sw1 == other.sw1 & sw2 == other.sw2;
		}

		@Override
		public final int hashCode() {
			// Packs both bytes into one int, for example 6A 82 gives 0x6A82. When sw1 is 0x80 or
			// above it sign-extends and the hash is negative, which still agrees with equals
			// because equal pairs always hash alike.
			return sw1 << 8 | sw2 & 0xff;
		}

		public StatusWord(byte sw1, byte sw2) {
			this.sw1 = sw1;
			this.sw2 = sw2;
		}
	}

	/**
	 * Assigned only by connect and not reset in the shown code: while set, a second connect
	 * throws; while unset, close throws.
	 */
	private CardConnectTask mConnectTask = null;
	IKeyConstants.KeyType mKeyType;
	ICardService mCardService = null;
	/**
	 * Big-endian input to the command MAC, response MAC and IVs built in appendMac, applyMac and
	 * generateIv; transceive increments it after the first frame of each type 2 command other than
	 * 0xA4 and 0x10.
	 */
	int mCommandCounter = 0;
	Context mContext = null;
	/**
	 * Set to 1 by transceive when a type 2 command frame is chained, so the next frame is not
	 * treated as first.
	 */
	private byte mCmdChaining_bVal;
	int mKeyNo = 0;
	/**
	 * A value of 1 makes encryptAv1Frame use 8-byte blocks with a 2-byte CRC and skip enciphering;
	 * set by changeKUCEntry and recomputed by getChainingStatus for instructions 0xC1 and 0xCC.
	 */
	private int mKucMode = 0;
	int mLengthOption;
	Card mCard;
	/**
	 * Kept between 0 and 3 by setLogicalChannel; transceive adds it to 0x80 to form each command's
	 * class byte.
	 */
	private int mLogicalChannel = 0;
	/**
	 * Set to 1 when a response ends in 90 AF, by checkStatus or by transceive, so the next
	 * exchange is handled as a continuation; transceive clears it on every other status word.
	 */
	private byte mRespChaining = 0;
	/**
	 * 1 or 2 once detectSamType succeeds; a new object starts at 0, and with that value transceive
	 * applies no secure messaging in either direction.
	 */
	byte mSamType;
	SamConnectHandler mCallback = null;
	boolean mConnected = false;

	// Mac Variables
	private byte mCmdMode;

	/**
	 * On each new type 2 command, level 1 starts with MAC on command and response (mode 0x0F),
	 * level 2 with encryption and MAC (0xFF) and any other value with neither; changeKeyEntry also
	 * tests for 4.
	 */
	byte mSecurityLevel = 0;
	/**
	 * mCmdMode and mRespMode share one layout: low nibble 0x0F means a MAC is added or checked,
	 * high nibble 0xF0 means the data field is enciphered; transceive tests each nibble
	 * separately.
	 */
	private byte mRespMode;
	/**
	 * Filled by detectSamType with the seven bytes at offset 14 of the version answer.
	 */
	private byte[] mUid = new byte[7];

	// Auth Variables
	private byte[] mKeyBuffer = null;
	/**
	 * Last command MAC from appendMac, already reduced by Utilities.getOddBytes.
	 */
	private byte[] mMacBuffer = new byte[16];
	private byte[] mRndBuffer = new byte[16];
	/**
	 * Last response MAC computed by applyMac, compared with the bytes just before the status word.
	 */
	private byte[] mRespMac = null;
	private byte[] mBuffer1 = new byte[16];
	/**
	 * IV for enciphering command frames: generateIv(1) fills it on the first frame of a chain and
	 * later frames of that chain reuse it.
	 */
	private byte[] mLoadedIv = new byte[16];
	/**
	 * IV for deciphering response frames: generateIv(0) on the first frame, then the last cipher
	 * block of each non-final frame.
	 */
	private byte[] mPendingRespIv = new byte[16];
	/**
	 * MAC input collected from earlier response frames of a chain; applyMac appends each further
	 * frame's data to it.
	 */
	private byte[] mPendingMacData;
	/**
	 * MAC input collected from earlier command frames of a chain; appendMac appends each further
	 * frame's data field to it.
	 */
	private byte[] mPendingCmd = null;

	/**
	 * A value of 1 selects full-frame mode: encryptAv1Frame then takes the CRC over the whole
	 * frame including the header, and getChainingStatus marks frames for MAC handling only in this
	 * mode. detectSamType and changeKeyEntry set it from key entry data.
	 */
	int mUseFullFrame = 0;
	/**
	 * When true, verifyMac and generateMac set bit 0x80 of the key number on first frames if key
	 * entry mKeyNo has bit 0x4 in its settings.
	 */
	boolean mUseKeyIndex = false;
	/**
	 * Chaining value read by aesCrypt, desedeCrypt and computeCmac; none of them advances it, so
	 * callers reset or reload it before each operation. Its length must equal the cipher block, 8
	 * bytes for DESede and 16 for AES.
	 */
	byte mIv[];
	/**
	 * Key for every encrypt, decrypt and CMAC call; appendMac, applyMac and lockUnlock put another
	 * key here for one call and restore the previous value afterwards.
	 */
	byte mSessionKey[];
	/**
	 * Key for command and response MACs, moved into mSessionKey only for the duration of the CMAC
	 * call in appendMac and applyMac.
	 */
	byte mMacKey[];

	private boolean mEnabled = true;
	private boolean mLocked = false;

	TerminalFactory mTerminalFactory = null;
	CardTerminal mTerminal = null;
	static {
		// Only the status words listed here make checkStatus throw; any other non-success status
		// passes silently.
		sErrorMessages.put(new StatusWord((byte) 0x62, (byte) 0x82),
		"End of file reached before reading Le bytes");
		sErrorMessages.put(new StatusWord((byte) 0x64, (byte) 0x00),
		"Execution error");
		sErrorMessages.put(new StatusWord((byte) 0x64, (byte) 0x01),
		"Interface error");
		sErrorMessages.put(new StatusWord((byte) 0x65, (byte) 0x01),
		"Create key failed ");
		sErrorMessages.put(new StatusWord((byte) 0x65, (byte) 0x02),
		"SAM key reference invalid");
		sErrorMessages.put(new StatusWord((byte) 0x65, (byte) 0x03),
		"SAM key usage counter number invalid");
		sErrorMessages.put(new StatusWord((byte) 0x65, (byte) 0x81),
		"Memory failure (unsuccessful updating)");
		sErrorMessages.put(new StatusWord((byte) 0x67, (byte) 0x00),
		"Wrong length");
		sErrorMessages.put(new StatusWord((byte) 0x68, (byte) 0x83),
		"Final chained command expected");
		sErrorMessages.put(new StatusWord((byte) 0x69, (byte) 0x82),
		"Security Status not satisfied");
		sErrorMessages.put(new StatusWord((byte) 0x69, (byte) 0x84),
		"Reference data invalid");
		sErrorMessages.put(
				new StatusWord((byte) 0x69, (byte) 0x85),
		"Access conditions not satisfied/Host authentication KUC required");
		sErrorMessages
		.put(
				new StatusWord((byte) 0x69, (byte) 0x86),
		"Command not allowed (part1 of authentication procedure has to be executed first)");
		sErrorMessages.put(new StatusWord((byte) 0x6A, (byte) 0x80),
		"Incorrect data field in the command data field");
		sErrorMessages.put(new StatusWord((byte) 0x6A, (byte) 0x82),
		"Wrong parameters P1 and/or P2 / Application not found / File not found");
		sErrorMessages.put(new StatusWord((byte) 0x6A, (byte) 0x84),
		"SAM Host protection error,only valid in AV2 mode");
		sErrorMessages.put(new StatusWord((byte) 0x6A, (byte) 0x86),
		"Wrong parameters P1 and/or P2 / File not found");
		sErrorMessages.put(new StatusWord((byte) 0x6A, (byte) 0x87),
		"Wrong parameters Lc inconsistent with P1-P2");
		sErrorMessages.put(new StatusWord((byte) 0x6B, (byte) 0x00),
		"Wrong parameters P1 and/or P2 / Wrong length");
		sErrorMessages.put(new StatusWord((byte) 0x6C, (byte) 0x00),
		"File not found / Wrong Le field");
		sErrorMessages.put(new StatusWord((byte) 0x6D, (byte) 0x00),
		"Instruction not supported");
		sErrorMessages.put(new StatusWord((byte) 0x6E, (byte) 0x00),
		"Wrong CLA");
		sErrorMessages.put(new StatusWord((byte) 0x6F, (byte) 0x00),
		"No precise diagnostics");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0x1E),
		"Correct execution,Authentication failed");
		sErrorMessages
		.put(
				new StatusWord((byte) 0x90, (byte) 0xBE),
		"Mifare PICC sent incorrect amount of data,wrong length of CMAC");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xBF),
		"Mifare PICC returned error");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE0),
		"No response from card");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE1),
		"ISO 14443 protocol error");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE2),
		"Parity error");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE3),
		"Buffer overflow");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE4),
		"ACK expected,CRC mismatch");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE5),
		"RF field inactive");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE6),
		"Temperature error");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE7),
		"FIFO write error");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE8),
		"Collision error");
		sErrorMessages.put(new StatusWord((byte) 0x90, (byte) 0xE9),
		"transaction error");
		sErrorMessages
		.put(
				new StatusWord((byte) 0x90, (byte) 0xEA),
		"Correct execution,Authentication failed");
		sErrorMessages
		.put(
				new StatusWord((byte) 0x90, (byte) 0xEB),
		"Correct execution,Authentication failed");
		sErrorMessages
		.put(
				new StatusWord((byte) 0x90, (byte) 0xEC),
		"Correct execution,Authentication failed");
		sErrorMessages
		.put(
				new StatusWord((byte) 0x90, (byte) 0xED),
		"Correct execution,Authentication failed");
	}

	SamCommunication() {

	}

	/**
	 * Obtains the card service at once; the terminal factory and reader are looked up later by the
	 * connect task.
	 */
	SamCommunication(Context context, SamConnectHandler callback) {
		NxpLogUtils.d("", "SamCommunication  param constructor");
		mCallback = callback;
		mContext = context;
		mCardService = CardService.getInstance(context);

	}

	/**
	 * Returns the first listed terminal, or null when the factory cannot be obtained or no
	 * terminal is listed; a listing failure is logged and also yields null. The factory is cached
	 * in mTerminalFactory for later calls.
	 */
	private CardTerminal getFirstReader() {
		NxpLogUtils.d("", "getFirstReader");
		if (mTerminalFactory == null) {
			try {
				mTerminalFactory = mCardService.getTerminalFactory();
			} catch (Exception e) {
				NxpLogUtils.e("", e.getMessage(), e);
				NxpLogUtils.e("", "unable to get terminal factory. "
						+ e.getMessage());
				return null;
			}

		}
		CardTerminal terminal = null;
		try {
			List<CardTerminal> cardTerminals = mTerminalFactory.terminals().list();
			NxpLogUtils.d("", "type " + mTerminalFactory.getType());
			if (cardTerminals.size() == 0)
				return null;
			else {
				terminal = cardTerminals.get(0);
				NxpLogUtils.d("", "Reader " + cardTerminals.get(0).getName());
			}
		} catch (CardException e) {
			NxpLogUtils.e("", e.toString());
		}

		return terminal;
	}

	/**
	 * Starts the background connect and returns at once; the outcome arrives later through
	 * mCallback.
	 */
	public void connect() throws CardException {
		NxpLogUtils.d("", "connect ");
		if (mConnectTask != null)
			throw new CardException("Sam is already connected");
		else {
			mConnectTask = new CardConnectTask();
			mConnectTask.execute(new Void[0]);
			return;
		}
	}

	/**
	 * Combines the given flags into the two setting bytes.
	 * 
	 * @param flags
	 *            , One or more flags can be set
	 */
	public final byte[] getSetFlag(short... flags) {
		// The flags are ORed and stored low byte first. Example: 0x0004 and 0x0200 give 0x0204,
		// returned as 04 02.
		byte setBytes[] = new byte[2];
		NxpLogUtils.d("", "getExtSetFlag, length of array is " + flags.length);
		short s = 0;
		for (int i = 0; i < flags.length; i++) {
			s |= flags[i];
		}
		setBytes[0] = (byte) (s);
		setBytes[1] = (byte) (s >> 8);
		return setBytes;
	}

	/**
	 * Reads the SAM version information
	 * 
	 * @return , Returns the version bytes of the SAM
	 */
	public byte[] getVersion() throws SAMException {
		NxpLogUtils.d("", "getVersion ");
		ApduResponse response = new ApduResponse();
		// The answer must carry at least 30 data bytes; detectSamType sends the same command and
		// tells the types apart by 30 or 31 bytes.
		SamCommand command = new SamCommand((byte) 96, (byte) 0);
		byte versionBuf[] = sendAndCheck(command, response);
		checkStatus(response);
		if (versionBuf.length < 30) {
			throw new SAMException("Length Error", 2);
		}
		NxpLogUtils.d("", "getVersion Success");
		return versionBuf;
	}

	public void disableCrypto(short authKEyNo) throws SAMException {
		NxpLogUtils.d("", "disableCrypto PARAM: " + authKEyNo);
		byte bytes[] = new byte[2];
		// The key number is sent low byte first as the two data bytes; for example 0x0102 goes out
		// as 02 01.
		bytes[0] = (byte) authKEyNo;
		bytes[1] = (byte) (authKEyNo >> 8);
		byte buffer[] = { -128, -36, 0, 0, 2, bytes[0], bytes[1] };

		SamCommand command = new SamCommand(buffer);
		ApduResponse response = new ApduResponse();
		byte data[] = sendAndCheck(command, response);
		NxpLogUtils.d("", "" + Utilities.dumpBytes(data));
		checkStatus(response);

		NxpLogUtils.d("", "disableCrypto Success");
	}

	public void lockUnlock(byte no, int unlockKeyNo, int unlockKeyVersion,
			int lockKeyNo, int lockKeyV, int keyNo, int keyVersion,
			byte maxChainBlocks[]) throws SmartCardException {
		// Runs a three-part mutual authentication with keystore key unlockKeyNo for mode no, which
		// must be 0 to 3. Part 1 sends the mode data and gets a 12-byte module random; part 2
		// sends a CMAC over it with a 12-byte host random and checks the module's CMAC; part 3
		// exchanges enciphered randoms under a derived session key. Any mismatch throws
		// SAMException. On return mSessionKey holds its value from entry, while mKeyType keeps the
		// key's type.
		NxpLogUtils.d("", "lockUnlock PARAM: mode " + no + "keyNo: "
				+ unlockKeyNo + "keyVersion: " + unlockKeyVersion + ""
				+ lockKeyNo + "samKeyVersion: " + lockKeyV + "unlockKeyNo: "
				+ keyNo + "unlockKeyV: " + keyVersion + "maxChainBlocks: "
				+ Utilities.dumpBytes(maxChainBlocks));
		byte x[] = new byte[13];
		byte buf0[] = new byte[12];
		byte sendBuf[] = new byte[16];
		// unlockKeyNo must lie in 0..127, and maxChainBlocks must be exactly three bytes even for
		// modes that never send it.
		if (unlockKeyNo < 0 | unlockKeyNo > 127)
			throw new SAMException(
					"lockUnlock - keyNo not between 0 and 127",
					2);
		if (maxChainBlocks.length < 3 | maxChainBlocks.length > 3)
			throw new SAMException(
					"lockUnlock - chain block not an 3 byte",
					2);

		Arrays.fill(x, (byte) 0);

		IKeyStore keyStore = NxpNfcLib.getInstance().getKeyStore();
		byte key[] = keyStore.getKey(unlockKeyNo, (byte) unlockKeyVersion);
		mKeyType = keyStore.getKeyEntry(unlockKeyNo).getKeyType();
		// Only AES128 and AES192 keys pass; generateCmac always builds an AES cipher, and
		// computeCmac pads by this type.
		if (mKeyType != KeyType.KEYSTORE_KEY_TYPE_AES128
				&& mKeyType != KeyType.KEYSTORE_KEY_TYPE_AES192)
			throw new SAMException(
					"lockUnlock - keytype must be AES128 or AES192",
					2);
		if (key == null)
			throw new NullPointerException(
			"isoAuthenticate - authKey == null");
		int lc = 0;
		x[0] = -128;
		x[1] = 16;
		x[2] = no;
		x[3] = 0;
		x[5] = (byte) lockKeyNo;
		x[6] = (byte) lockKeyV;
		// Lc by mode: modes 0 and 1 send only the lock key number and version (2 bytes), mode 2
		// adds keyNo and keyVersion (4), mode 3 adds maxChainBlocks in reversed byte order (5).
		switch (no) {
		case 2: // '\002'
			lc = 4;
			x[7] = (byte) keyNo;
			x[8] = (byte) keyVersion;
			break;

		case 0: // '\0'
		case 1: // '\001'
			lc = 2;
			break;

		case 3: // '\003'
			lc = 5;
			x[7] = maxChainBlocks[2];
			x[8] = maxChainBlocks[1];
			x[9] = maxChainBlocks[0];
			break;

		default:
			throw new SAMException("lockUnlock - mode not supported",
					2);
		}

		// Keeps the header, Lc, the lc data bytes and one trailing zero as Le. Example: mode 2
		// with lc 4 gives 10 bytes, data at indexes 5..8 and the zero at 9.
		byte cmdBuf1[] = Arrays.copyOf(x, 4 + lc + 2);
		cmdBuf1[4] = (byte) lc;
		NxpLogUtils.d("", "SAM lock Unlock command "
				+ Utilities.dumpBytes(cmdBuf1));
		byte data[] = null;
		SamCommand command = new SamCommand(cmdBuf1);
		ApduResponse response = new ApduResponse();
		data = sendAndCheck(command, response);
		NxpLogUtils.d("", "SAM Resonse - " + Utilities.dumpBytes(data));
		// P1 is cleared after part 1 is sent; Header for parts 2 and 3 is cut from cmdBuf1
		// afterwards, so both carry P1 0.
		cmdBuf1[2] = 0;

		checkStatus(response);
		if (data.length != 12) {
			NxpLogUtils.d("", "Response length Error");
			throw new SAMException("invalidResponse: Response length Error", 0);
		} else {
			// sendBuf is the 16-byte CMAC input: the module's 12-byte random, the mode, then the
			// lc-2 mode bytes from cmdBuf1[7] (none for modes 0 and 1, two for mode 2, three for
			// mode 3), zero-filled to the end.
			System.arraycopy(data, 0, sendBuf, 0, data.length);
			NxpLogUtils.d("", "rnd2 from the first response is "
					+ Utilities.dumpBytes(sendBuf));
			sendBuf[12] = no;
			System.arraycopy(cmdBuf1, 7, sendBuf, 13, lc - 2);
			byte Header[] = Utilities.truncate(cmdBuf1, 0, 5);
			NxpLogUtils.d("", "SAM Resonse " + Utilities.dumpBytes(Header));
			// This CMAC must use the long-term key, so mSessionKey is switched to key for the call
			// and restored right after; mKeyType already holds the key's AES type, which
			// computeCmac needs.
			byte sessionKey[] = mSessionKey;
			mSessionKey = key;
			NxpLogUtils.d("", "Rnd2 is  " + Utilities.dumpBytes(sendBuf));
			try {
				mIv = new byte[16];
				Arrays.fill(mIv, (byte) 0);
				mIv = generateCmac(sendBuf);
				NxpLogUtils.d("", "" + Utilities.dumpBytes(mIv));
			} catch (GeneralSecurityException e) {
				NxpLogUtils.e("", e.getMessage(), e);
				NxpLogUtils.d("", "General Security exception occured. "
						+ e.getMessage());
			}

			mSessionKey = sessionKey;
			// Only the bytes chosen by Utilities.getOddBytes are sent; the module's MAC is checked
			// against the same reduction below.
			byte mac[] = Utilities.getOddBytes(mIv);
			int macLength = mac.length;
			NxpLogUtils.d("", "mac is  " + Utilities.dumpBytes(mac));
			NxpLogUtils.d("", "maclength is  " + macLength);
			try {
				// If the requested generator is unavailable, the catch falls back to a default
				// SecureRandom; either way 12 host random bytes fill buf0.
				SecureRandom secureRandom = SecureRandom.getInstance("");
				secureRandom.nextBytes(buf0);
				NxpLogUtils.d("", "rnd1 is  " + Utilities.dumpBytes(buf0));
			} catch (NoSuchAlgorithmException e) {
				NxpLogUtils
				.e("",
				"> authenticateNative - NoSuchAlgorithmException when generating random numbers");
				new SecureRandom().nextBytes(buf0);
			}
			// Lc covers the reduced MAC plus the 12 random bytes; the zero appended after them is
			// the Le byte.
			Header[4] = (byte) (macLength + 12);
			byte cmdBuf2[] = Utilities.append(new byte[][] { Header, mac,
					Utilities.append(buf0, (byte) 0) });
			NxpLogUtils.d("", "cmd 2 is " + Utilities.dumpBytes(cmdBuf2));
			data = null;
			command = new SamCommand(cmdBuf2);
			response = new ApduResponse();
			data = sendAndCheck(command, response);
			NxpLogUtils.d("", "SAM Resonse " + Utilities.dumpBytes(data));
			checkStatus(response);
			// The part 2 answer must be 24 bytes: the module's 8-byte MAC first, then 16
			// enciphered bytes of its random.
			if (data.length != 24) {
				NxpLogUtils.e("", "Response length Error");
				throw new SAMException(
						"invalidResponse: Response length Error", 0);
			} else {
				// The expected module MAC is taken over the host random, the mode and the same
				// mode bytes, again with the long-term key placed in mSessionKey.
				byte bcmcdata[] = new byte[16];
				System.arraycopy(buf0, 0, bcmcdata, 0, 12);
				bcmcdata[12] = no;
				NxpLogUtils.d("", "lclength -2 is " + (lc - 2));
				System.arraycopy(cmdBuf1, 7, bcmcdata, 13, lc - 2);
				byte sessionKey1[] = mSessionKey;
				mSessionKey = key;
				try {
					Arrays.fill(mIv, (byte) 0);
					mIv = generateCmac(bcmcdata);
				} catch (GeneralSecurityException e) {
					NxpLogUtils.e("", e.getMessage(), e);
					NxpLogUtils.d("",
							"General Security exception occured. "
							+ e.getMessage());
				}
				mac = Utilities.getOddBytes(mIv);
				byte rcmac[] = Arrays.copyOfRange(data, 0, 8);
				NxpLogUtils.d("", "rnd1 was " + Utilities.dumpBytes(buf0));
				NxpLogUtils.d("", "" + Utilities.dumpBytes(bcmcdata));
				NxpLogUtils.d("", "" + Utilities.dumpBytes(mIv));
				NxpLogUtils.d("", "mac is  " + Utilities.dumpBytes(mac));
				NxpLogUtils.d("", "rcmac is  " + Utilities.dumpBytes(rcmac));
				if (!Arrays.equals(mac, rcmac)) {
					NxpLogUtils.d("", "SAM Cmac verfication failed");
					throw new SAMException(
							"lockUnlock SAM Cmac verfication failed",
							2);
				} else {
					try {
						Arrays.fill(mIv, (byte) 0);
						// generateSessionKey still runs with the long-term key in mSessionKey and
						// a zero IV, deriving the session key from both 12-byte randoms;
						// mSessionKey then switches to the result for part 3.
						byte sessionkey1[] = generateSessionKey(buf0, sendBuf,
								mKeyType);
						byte rndb[] = Arrays.copyOfRange(data, 8, data.length);
						NxpLogUtils.d("", "crypted rndB is "
								+ Utilities.dumpBytes(rndb));
						mSessionKey = sessionkey1;
						Arrays.fill(mIv, (byte) 0);
						// rndB is deciphered under the session key from a zero IV; rndA is a fresh
						// 16-byte host random.
						rndb = decrypt(rndb);
						NxpLogUtils
						.d("",
								"after decruption from response, rndB is "
								+ Utilities.dumpBytes(rndb));
						byte rnda[] = new byte[16];
						try {
							SecureRandom secureRandom = SecureRandom
							.getInstance("");
							secureRandom.nextBytes(rnda);
						} catch (NoSuchAlgorithmException e) {
							NxpLogUtils
							.e("",
							"> authenticateNative - NoSuchAlgorithmException when generating random numbers");
							new SecureRandom().nextBytes(rnda);
						}
						NxpLogUtils.d("", "rndA is " + Utilities.dumpBytes(rnda));
						// The 32-byte part 3 data is rndA followed by rndB rotated by
						// Utilities.rotateTwoByteLeft, enciphered as one CBC run from a zero IV.
						byte rndAB[] = Utilities.append(rnda,
								Utilities.rotateTwoByteLeft(rndb));

						NxpLogUtils.d(
								"",
								"rndAB------->  " + Utilities.dumpBytes(rndAB));
						Arrays.fill(mIv, (byte) 0);
						rndAB = encrypt(rndAB);

						NxpLogUtils
						.d("", "after encrypt, rndAB is "
								+ Utilities.dumpBytes(rndAB));
						// Part 3 reuses the first five bytes of cmdBuf1, now with P1 0 and Lc 32,
						// followed by the ciphertext and a zero Le.
						cmdBuf1[4] = 32;
						byte cmdBuf3[] = Utilities.append(
								Utilities.truncate(cmdBuf1, 0, 5),
								Utilities.append(rndAB, (byte) 0));
						NxpLogUtils.d("", "");
						NxpLogUtils.d(
								"",
								"rndAB------->  "
								+ Utilities.dumpBytes(cmdBuf3));
						data = null;
						command = new SamCommand(cmdBuf3);
						response = new ApduResponse();
						data = sendAndCheck(command, response);
						checkStatus(response);
						if (data.length != 16) {
							throw new SAMException(
									"invalidResponse: Response length Error",
									0);
						} else {
							NxpLogUtils.d(
									"",
									"Nxp :Part3 resp ------->"
									+ Utilities.dumpBytes(data));
							Arrays.fill(mIv, (byte) 0);
							// The module must return rndA rotated the same way; a 16-byte answer
							// that deciphers to anything else throws.
							byte decRndA[] = decrypt(data);
							byte rotaterndA[] = Utilities.rotateTwoByteLeft(rnda);
							NxpLogUtils
							.d("", "after decryption rndAB is "
									+ Utilities.dumpBytes(decRndA));
							if (!Arrays.equals(rotaterndA, decRndA))
								throw new SAMException(
										"invalidResponse: response for RndA is not equal to sent RndA",
										0);
						}
					} catch (GeneralSecurityException e) {
						NxpLogUtils.e("", e.getMessage(), e);
						NxpLogUtils.d("",
								"General Security exception occured. "
								+ e.getMessage());
					}
				}
				// Restores the key saved before the part 2 swap, which is the value mSessionKey
				// had on entry, so the derived session key is not kept.
				mSessionKey = sessionKey1;
			}
		}
		NxpLogUtils.d("", "lockUnlock Success");
	}

	public void loadInitVector(byte var[]) throws SAMException {
		NxpLogUtils.d("", "loadInitVector PARAM:" + Utilities.dumpBytes(var));
		byte data[] = null;
		// Only 8- or 16-byte vectors are accepted, one DES or one AES block.
		if (var.length != 8 && var.length != 16)
			throw new SAMException(
					"loadInitVector length error",
					2);
		SamCommand command = new SamCommand((byte) 113, (byte) var.length,
				var);
		ApduResponse response = new ApduResponse();
		data = sendAndCheck(command, response);
		NxpLogUtils.d("", "Response " + Utilities.dumpBytes(data));
		checkStatus(response);
		NxpLogUtils.d("", "loadInitVector  Response "
				+ Utilities.dumpBytes(data));
		NxpLogUtils.d("", "loadInitVector Success");
	}

	public void killAuthentication(byte killAuthByte) throws SAMException {
		NxpLogUtils.d("", "killAuthentication PARAMETERS:");
		byte buffer[] = { -128, -54, 0, 0 };
		// Only type 2 sends killAuthByte as P1; type 1 always sends P1 0.
		if (mSamType == 2)
			buffer[2] = killAuthByte;
		SamCommand command = new SamCommand(buffer);
		ApduResponse response = new ApduResponse();
		byte[] data = sendAndCheck(command, response);
		NxpLogUtils.d("", "Killauth " + Utilities.dumpBytes(data) + "4");
		checkStatus(response);

		// With bit 0 of killAuthByte clear, the host side also drops its session state: key type
		// invalid, IV zeroed, both modes and the security level 0, so transceive sends later
		// commands without MAC or encryption.
		if ((killAuthByte & 1) == 0) {
			mKeyType = IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_INVALID;
			mLengthOption = 0;
			if (mIv != null)
				Arrays.fill(mIv, (byte) 0);
			if (mSamType == 2) {
				mKeyType = IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_INVALID;
				mLengthOption = 0;
				if (mIv != null)
					Arrays.fill(mIv, (byte) 0);
			}

			mCmdMode = 0;
			mRespMode = 0;
			mSecurityLevel = 0;
		}

	}

	public void selectApplication(byte[] dfAid) throws SAMException {
		NxpLogUtils
		.d("", "selectApplication PARAMETERS:dfAid " + Utilities.dumpBytes(dfAid));

		// No header bytes are added here; dfAid is handed to SamCommand as it is.
		SamCommand command = new SamCommand(Utilities.append(new byte[] {},
				dfAid));
		ApduResponse response = new ApduResponse();
		byte[] data = sendAndCheck(command, response);
		NxpLogUtils.d("", "" + Utilities.dumpBytes(data));
		checkStatus(response);
		NxpLogUtils.d("", "selectApplication Success");

	}

	public byte[] isoGetChallenge(int expLength) throws SAMException {

		NxpLogUtils.d("", "isoGetChallenge expLength is " + expLength);
		byte[] buffer = new byte[5];

		NxpLogUtils.d("", "isoGetChallenge PARAMETERS:" + "expLength "
				+ expLength);
		buffer[0] = -128;
		buffer[1] = -124;
		buffer[2] = 0;
		buffer[3] = 0;
		// Le is expLength cut to one byte, and the answer must hold exactly expLength data bytes
		// or SAMException is thrown.
		buffer[4] = (byte) expLength;
		SamCommand command = new SamCommand(buffer);
		ApduResponse response = new ApduResponse();
		buffer = sendAndCheck(command, response);
		NxpLogUtils.d("", "" + Utilities.dumpBytes(buffer));
		checkStatus(response);

		if (buffer.length != expLength)
			throw new SAMException("SAM response is invalid",
					2);
		else {
			NxpLogUtils.d("", "isoGetChallenge Success");
			return buffer;
		}
	}

	public void sleep() throws SAMException {
		NxpLogUtils.d("", "sleep ");
		// The command is built from an empty byte array, and success is decided by checkStatus.
		SamCommand command = new SamCommand(new byte[] {});
		ApduResponse response = new ApduResponse();
		byte[] receiveBuffer = sendAndCheck(command, response);
		checkStatus(response);
		if (receiveBuffer == null)
			throw new SAMException("SAM response ", 3);

		NxpLogUtils.d("", "sleep success");
	}

	public final byte getPromasFlag(byte... args) {

		NxpLogUtils.d("", "getExtSetFlag, length of array is " + args.length);
		// The arguments are ORed into one byte; for example 0x01 and 0x04 give 0x05, which
		// changeKeyEntry takes as its P2 (proMas).
		byte setBytes = 0;
		for (int i = 0; i < args.length; i++)
			setBytes |= args[i];

		return setBytes;
	}

	void changeKeyEntry(int keyNo, int keyVersion, int updateKeyNo,
			byte proMas, byte aid[], byte dfKeyNo, byte cekNo,
			byte cekVersion, byte kucNo, byte setBytes[], byte verBytes[],
			byte extSet) throws GeneralSecurityException,
			SmartCardException {

		// Writes key entry updateKeyNo on the module from keystore entry keyNo: the data field
		// holds consecutive stored key versions followed by the entry settings, with updateKeyNo
		// as P1 and proMas as P2. After success it refreshes mUseFullFrame, which steers
		// full-frame handling in transceive.
		NxpLogUtils
		.d("",
				"changeKeyEntry PARAMETERS: swkeyNo "
				+ keyNo
				+ ""
				+ keyVersion
				+ " updateKeyNo "
				+ updateKeyNo
				+ ""
				+ Utilities.dumpBytes(aid)
				+ ""
				+ dfKeyNo
				+ ""
				+ cekNo
				+ ""
				+ cekVersion
				+ ""
				+ kucNo
				+ " setBytes "
				+ Utilities.dumpBytes(setBytes)
				+ " versionBytes "
				+ Utilities.dumpBytes(verBytes));
		NxpLogUtils.d("", "changeKeyEntry param, extSet is " + extSet);
		// aid must be exactly 3 bytes, setBytes exactly 2 and verBytes 2 or 3, each checked before
		// any exchange.
		if (aid.length != 3) {
			throw new SmartCardException(
					"Invalid DESFire application id length",
					3);
		} else if (setBytes.length != 2) {
			throw new SmartCardException(
					"Invalid configuration settings length",
					3);
		} else if (verBytes.length < 2 || verBytes.length > 3) {
			throw new SmartCardException("Invalid version bytes length",
					3);
		}
		IKeyStore keyStore = LibraryManager.getKeyStore();
		IKeyConstants.KeyType type = keyStore.getKeyEntry(keyNo).getKeyType();
		NxpLogUtils.d("", "Key type =" + keyStore.getKeyEntry(keyNo).getKeyType());

		byte bufferToCopy[] = null;
		byte updateBytes[] = null;

		if (keyNo < 0 | keyNo > 127)
			throw new SAMException("ChangeKeyEntry - keyNo not between 0 and 127", 2);

		// Settings layout: aid (3 bytes), dfKeyNo, cekNo, cekVersion, kucNo, setBytes (2),
		// verBytes (2 or 3). Appending an empty array for 2 version bytes adds nothing.
		bufferToCopy = Utilities.append(aid, dfKeyNo);
		bufferToCopy = Utilities.append(bufferToCopy, cekNo);
		bufferToCopy = Utilities.append(bufferToCopy, cekVersion);
		bufferToCopy = Utilities.append(bufferToCopy, kucNo);
		bufferToCopy = Utilities.append(bufferToCopy, setBytes);
		bufferToCopy = Utilities.append(bufferToCopy, verBytes);

		byte Key_In_Buffer[] = keyStore.getKey(keyNo, (byte) keyVersion);
		byte BytesKeys[] = keyStore.getKey(keyNo, (byte) (keyVersion + 1));

		// Key types other than AES192 and 3K3DES send three consecutive versions (keyVersion, +1,
		// +2); those two send two versions.
		if (type != KeyType.KEYSTORE_KEY_TYPE_AES192 && type != KeyType.KEYSTORE_KEY_TYPE_3K3DES) {
			if (verBytes.length == 2) {
				bufferToCopy = Utilities.append(bufferToCopy, new byte[] {});
			}
			byte thirdKey[] = keyStore.getKey(keyNo, (byte) (keyVersion + 2));
			updateBytes = Utilities.append(new byte[][] { Key_In_Buffer, BytesKeys,
					thirdKey });

		} else {
			if (verBytes.length == 2) {
				bufferToCopy = Utilities.append(bufferToCopy, new byte[] {});
			}
			updateBytes = Utilities.append(Key_In_Buffer, BytesKeys);
		}
		// Only type 2 adds extSet after the settings.
		if (mSamType == 2)
			bufferToCopy = Utilities.append(bufferToCopy, extSet);
		updateBytes = Utilities.append(updateBytes, bufferToCopy);
		// Lc is the full data length cut to one byte.
		byte dataSend[] = { -128, -63, (byte) updateKeyNo, proMas,
				(byte) updateBytes.length };
		SamCommand command = new SamCommand(Utilities.append(dataSend,
				updateBytes));
		ApduResponse response = new ApduResponse();
		byte[] receiveBuffer = sendAndCheck(command, response);
		NxpLogUtils.d("", "response received is "
				+ Utilities.dumpBytes(receiveBuffer));
		checkStatus(response);
		// For key 0 on type 1 the flag is re-read from the module's entry 0, last byte, at
		// security level 4; at other levels it is left as it was.
		if (updateKeyNo == 0 && mSamType == 1) {

			NxpLogUtils.d("", "changeKeyEntry PARAMETERS:  Param1: " + mSamType);
			if (mSecurityLevel == 4) {
				byte getKEyEntry[] = null;
				try {
					getKEyEntry = getKeyEntry(0);
				} catch (IOException e) {
					throw new SmartCardException(e,
							"getKeyEntry API Failed..",
							0);
				}

				if (getKEyEntry[getKEyEntry.length - 1] == 1) {
					mUseFullFrame = 1;
				} else {
					mUseFullFrame = 0;
				}
			}
		} else {
			// Otherwise byte 56 of the sent data decides. When the keys take 48 bytes (three of 16
			// or two of 24), the settings start at 48: aid 48..50, dfKeyNo 51, cekNo 52,
			// cekVersion 53, kucNo 54, setBytes 55..56, so index 56 is setBytes[1].
			if (updateBytes[56] == 1) {
				mUseFullFrame = 1;
			} else {
				mUseFullFrame = 0;
			}
		}
		NxpLogUtils.d("", "changeKeyEntry Success");
	}

	public void changeKUCEntry(byte optionMode, int kucNo, byte lenbyte, byte[] KuCByte)
	throws SAMException {
		byte buf0[] = new byte[5];

		NxpLogUtils.d("", "changeKUCEntry PARAMETERS:optionMode " + optionMode + "" + kucNo + "" + lenbyte + "" + Utilities.dumpBytes(KuCByte));
		// P1 is kucNo, P2 lenbyte and Lc the data length.
		buf0[0] = -128;
		buf0[1] = -52;
		buf0[2] = (byte) kucNo;
		buf0[3] = lenbyte;
		buf0[4] = (byte) KuCByte.length;
		// On type 1, transceive's getChainingStatus reads key entry kucNo for this instruction and
		// resets mKucMode from that entry before the frame is built, replacing the value set here.
		if (mSamType == 1 && optionMode == 1)
			mKucMode = 1;
		else
			mKucMode = 0;

		buf0 = Utilities.append(buf0, KuCByte);
		SamCommand Cmd1 = new SamCommand(buf0);
		ApduResponse response = new ApduResponse();
		byte data[] = sendAndCheck(Cmd1, response);
		NxpLogUtils.d("", "Response "
				+ Utilities.dumpBytes(data));
		checkStatus(response);
		NxpLogUtils.d("", "changeKUCEntry Success");
	}



	final byte[] generateSessionKey(byte ivIp[], byte ivData[],
			IKeyConstants.KeyType type) throws SAMException {
		// Derives a session key from two randoms by enciphering tagged mixes of them under the
		// current mSessionKey and mIv; the result is stored in mSessionKey and returned. For types
		// other than AES128 and AES192, mSessionKey is returned unchanged.
		NxpLogUtils.d("", "generateAuthEnckey ");
		// First input: ivIp[7..11], ivData[7..11], ivIp[0..4] (15 bytes), whose last five bytes
		// are then XORed with ivData[0..4]; one tag byte makes it a single 16-byte block.
		byte ivBuffer[] = Utilities.append(
				Utilities.truncate(ivIp, 7, 5),
				Utilities.truncate(ivData, 7, 5));
		ivBuffer = Utilities.append(ivBuffer, Utilities.truncate(ivIp, 0, 5));
		NxpLogUtils.d("", "" + Utilities.dumpBytes(ivBuffer));
		for (int i = 0; i <= 4; i++) {
			ivBuffer[i + 10] = (byte) (ivBuffer[i + 10] ^ ivData[i]);
		}

		NxpLogUtils.d("", "Sv1a after xor =" + Utilities.dumpBytes(ivBuffer));
		if (type == KeyType.KEYSTORE_KEY_TYPE_AES128) {
			ivBuffer = Utilities.append(ivBuffer, (byte) 0x91);
			mSessionKey = encrypt(ivBuffer);
		}
		// AES192 builds a second block the same way one position lower: ivIp[6..10],
		// ivData[6..10], ivIp[1..5], XORed with ivData[1..5]; the two blocks get different tag
		// bytes.
		if (type == KeyType.KEYSTORE_KEY_TYPE_AES192) {
			byte sesBuffer[] = Utilities.append(
					Utilities
					.truncate(ivIp, 6, 5),
					Utilities.truncate(
							ivData, 6, 5));
			NxpLogUtils.d("", "rnd2 = " + Utilities.dumpBytes(sesBuffer));
			byte ivMsb[] = Utilities.append(sesBuffer, Utilities
					.truncate(ivIp, 1, 5));
			NxpLogUtils.d("", "" + Utilities.dumpBytes(ivMsb));
			for (int i = 1; i <= 5; i++)
				ivMsb[i + 9] ^= ivData[i];

			NxpLogUtils.d("",
			"Before constant define sv1b=" + Utilities.dumpBytes(ivMsb));
			ivBuffer = Utilities.append(ivBuffer, (byte) 0x93);
			ivMsb = Utilities.append(ivMsb, (byte) 0x94);
			NxpLogUtils.d("",
					"After constant define sv1a=" + Utilities.dumpBytes(ivBuffer));
			NxpLogUtils.d("",
					"After constant define sv1b=" + Utilities.dumpBytes(ivMsb));
			byte kxea[] = encrypt(ivBuffer);
			byte kxeb[] = encrypt(ivMsb);
			// The 24-byte key is the first result's 16 bytes with bytes 8..15 XORed by the second
			// result's bytes 0..7, followed by the second result's bytes 8..15.
			mSessionKey = Arrays.copyOf(kxea, 16);
			for (int i = 0; i <= 7; i++)
				mSessionKey[i + 8] ^= kxeb[i];

			mSessionKey = Utilities.append(mSessionKey, Utilities.truncate(kxeb, 8,
					8));
		}
		NxpLogUtils.d("", "generateAuthEnckey Success");
		return mSessionKey;
	}

	final byte[] generateCmac(byte bcmcbuffer[]) throws GeneralSecurityException {
		NxpLogUtils.d("", "generateCMACAES " + Utilities.dumpBytes(bcmcbuffer));
		// Always builds AES in ECB mode from mSessionKey, whatever mKeyType is; mode 1 is
		// Cipher.ENCRYPT_MODE, and chaining is left to computeCmac.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(1, new SecretKeySpec(mSessionKey, "AES"));
		return computeCmac(cipher, bcmcbuffer);
	}

	private byte[] computeCmac(Cipher cipher, byte buffer[])
	throws GeneralSecurityException {

		byte subkey1[];
		byte subkey2[];

		// Computes a CMAC: subkeys come from enciphering a zero block, the padded message has its
		// last block XORed with a subkey, and blocks are chained through the cipher starting from
		// a copy of mIv, so mIv is untouched and callers wanting a plain CMAC zero it first. The
		// last-block steps index into the input, so it must be non-empty.
		NxpLogUtils.d("", "generateCMACISOAES " + Utilities.dumpBytes(buffer));
		int l = cipher.getBlockSize();
		byte mIvCopy[] = Arrays.copyOf(mIv, (mIv).length);
		byte paddingBuffer[] = null;
		switch (mKeyType) {

		case KEYSTORE_KEY_TYPE_2K3DES:
		case KEYSTORE_KEY_TYPE_3K3DES:
		case KEYSTORE_KEY_TYPE_DES:

			if (buffer == null || buffer.length == 0) {
				paddingBuffer = buffer;
			} else {
				// Zero padding to the key type's block, 8 bytes for DES types and 16 for AES; for
				// other key types paddingBuffer stays null.
				int paddingLength = (8 - buffer.length % 8) % 8;
				paddingBuffer = new byte[buffer.length + paddingLength];
				System.arraycopy(buffer, 0, paddingBuffer, 0,
						buffer.length);
			}
			break;

		case KEYSTORE_KEY_TYPE_AES128:
		case KEYSTORE_KEY_TYPE_AES192:

			if (buffer == null || buffer.length == 0) {
				paddingBuffer = buffer;

			} else {
				int paddingLength = (16 - buffer.length % 16) % 16;
				paddingBuffer = new byte[buffer.length + paddingLength];
				System.arraycopy(buffer, 0, paddingBuffer, 0, buffer.length);

			}
			break;

		default: {
			paddingBuffer = null;

			break;
		}
		}
		subkey1 = new byte[l];
		subkey2 = new byte[l];

		// Step 1
		byte[] emptyArray = new byte[l];
		// L is the encryption of a zero block; K1 is L shifted left one bit, its last byte XORed
		// with 0x87 for 16-byte blocks or 0x1B for 8-byte blocks when L's top bit was set.
		byte[] l_value = cipher.doFinal(emptyArray);
		System.arraycopy(Utilities.shiftOneBitLeft(l_value), 0, subkey1, 0, l);
		if ((l_value[0] & 0x80) != 0) {
			subkey1[l - 1] ^= (l == 16) ? 0x87 : 0x1B;
		}

		// Last Block 1
		if (buffer.length % l == 0) {
			byte[] lastBlock = Arrays.copyOfRange(paddingBuffer, paddingBuffer.length
					- l, paddingBuffer.length);
			System.arraycopy(Utilities.xor(lastBlock, subkey1), 0, paddingBuffer,
					paddingBuffer.length - l, l);
		} else {
			// Last Block2
			paddingBuffer[buffer.length] = (byte) 0x80;
			// K2 is K1 shifted once more, with the same conditional XOR.
			System.arraycopy(Utilities.shiftOneBitLeft(subkey1), 0, subkey2, 0, l);
			if ((subkey1[0] & 0x80) != 0) {
				subkey2[l - 1] ^= (l == 16) ? 0x87 : 0x1B;
			}

			byte[] lastBlock = Arrays.copyOfRange(paddingBuffer, paddingBuffer.length
					- l, paddingBuffer.length);
			System.arraycopy(Utilities.xor(lastBlock, subkey2), 0, paddingBuffer,
					paddingBuffer.length - l, l);
		}

		// Each block is XORed into the running value and enciphered; the last result is the
		// full-width MAC.
		for (int lcopy = 0; lcopy < paddingBuffer.length; lcopy += l) {
			mIvCopy = cipher.doFinal(Utilities.xor(mIvCopy, Arrays.copyOfRange(
					paddingBuffer, lcopy, lcopy + l)));
		}
		return mIvCopy;
	}


	final byte[] encrypt(byte data[]) throws SAMException {
		byte result[] = null;
		// Picks the cipher from mKeyType: DESede for the three DES types, AES for AES128 and
		// AES192; other types, AES256 among them, return null. Cipher failures come back as
		// SAMException.
		NxpLogUtils.d("", "encrypt data " + Utilities.dumpBytes(data));
		if (data == null)
			throw new IllegalArgumentException(
			"encrypt - data == null");
		try {
			switch (mKeyType) {
			case KEYSTORE_KEY_TYPE_2K3DES:
			case KEYSTORE_KEY_TYPE_3K3DES:
			case KEYSTORE_KEY_TYPE_DES:
				result = desedeCrypt(data, Cipher.ENCRYPT_MODE);
				break;

			case KEYSTORE_KEY_TYPE_AES128:
			case KEYSTORE_KEY_TYPE_AES192:
				result = aesCrypt(data, Cipher.ENCRYPT_MODE);
				break;
			default:
				result = null;
			}
		} catch (GeneralSecurityException e) {
			throw new SAMException(e, "encrypt", 1);
		}
		return result;
	}

	final byte[] decrypt(byte data[]) throws GeneralSecurityException,
	SAMException {
		byte result[] = null;

		try {

			// Null or empty input comes back as it is; otherwise dispatches like encrypt,
			// returning null for other key types.
			if (data == null) {
				result = data;
			} else if (data.length == 0) {
				result = data;
			} else {
				switch (mKeyType) {

				case KEYSTORE_KEY_TYPE_DES:
					result = desedeCrypt(data, Cipher.DECRYPT_MODE);
					break;

				case KEYSTORE_KEY_TYPE_2K3DES:
				case KEYSTORE_KEY_TYPE_3K3DES:
					result = desedeCrypt(data, Cipher.DECRYPT_MODE);
					break;

				case KEYSTORE_KEY_TYPE_AES128:
				case KEYSTORE_KEY_TYPE_AES192:
					result = aesCrypt(data, Cipher.DECRYPT_MODE);
					break;

				default:
					result = null;
					break;
				}
			}
		}

		catch (GeneralSecurityException e) {

			throw new SAMException(e, "encrypt", 1);
		}

		return result;
	}

	private byte[] aesCrypt(byte buffer[], int isEncrypt)
	throws GeneralSecurityException {
		NxpLogUtils.d("", "Nxp :AES data Length" + buffer.length);
		NxpLogUtils.d("", "" + Utilities.dumpBytes(mIv));
		// CBC without padding, so input must fill whole 16-byte blocks; mIv is used as given and
		// not advanced.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(isEncrypt, new SecretKeySpec(mSessionKey, "AES"),
				new IvParameterSpec(mIv));
		byte result[] = cipher.doFinal(buffer);

		NxpLogUtils.d("", "Nxp : After AES ");
		return result;
	}

	private byte[] desedeCrypt(byte buffer[], int isEncrypt)
	throws GeneralSecurityException {
		NxpLogUtils.d("", "" + Utilities.dumpBytes(mIv));
		NxpLogUtils.d("", "Session Length " + mSessionKey.length + " IV Length "
				+ mIv.length + "original Length: " + buffer.length);
		NxpLogUtils.d("", "Before data is " + Utilities.dumpBytes(buffer));
		// Same as aesCrypt for DESede with 8-byte blocks; mIv must be 8 bytes and mSessionKey a
		// key DESede accepts.
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(isEncrypt, new SecretKeySpec(mSessionKey, "DESede"),
				new IvParameterSpec(mIv));
		return cipher.doFinal(buffer);

	}

	final void checkStatus(ApduResponse response) throws SAMException {

		// 90 00 passes; 90 AF passes and sets mRespChaining; a word listed in sErrorMessages
		// throws SAMException with its text; any other word passes silently.
		if (response.sw1 == (byte) 0x90 && response.sw2 == (byte) 0x0)
			return;
		else if (response.sw1 == (byte) 0x90 && response.sw2 == (byte) 0xaf) {
			mRespChaining = 1;
			return;
		} else if (!sErrorMessages.containsKey(new StatusWord(response.sw1,
				response.sw2))) {
			return;
		} else {
			NxpLogUtils.e("", "Response: " + sErrorMessages.get(new StatusWord(response.sw1, response.sw2)));
			throw new SAMException("ISO invalidResponse: " + sErrorMessages.get(new StatusWord(response.sw1, response.sw2)), 0);
		}

	}

	final byte[] sendAndCheck(SamCommand command, ApduResponse response) {

		// Returns the data bytes without the two trailing status bytes, which ApduResponse keeps
		// for checkStatus; transceive's answer must therefore hold at least those two bytes.
		byte[] resp = transceive(command.toByteArray());
		response.parse(resp);
		return Arrays.copyOfRange(resp, 0, resp.length - 2);
	}

	/**
	 * Sends an APDU command to the SAM.
	 *
	 * @param commandAPDU
	 *            , The Apdu command to be sent to the SAM module
	 * @return, Returns the response buffer of the command.
	 */
	public byte[] transceive(byte[] commandAPDU) {

		// firstCmd and lastCmd mark whether this frame opens and closes a chain; they decide where
		// MAC input is started, stored or finished and where IVs are made.
		byte firstCmd = 0;
		byte lastCmd = 0;

		byte recAppendData[] = commandAPDU;
		NxpLogUtils.d("", "Final Command  --->"
				+ Utilities.dumpBytes(commandAPDU) + "Length " + commandAPDU.length);

		/** Updating Logical channel number to command apdu */
		commandAPDU[0] = (byte) (0x80 + mLogicalChannel);
		byte cmd = commandAPDU[1];
		byte p1 = commandAPDU[2];
		byte p2 = commandAPDU[3];
		if (cmd == (byte) 0x7E) {
			NxpLogUtils.d("", "Sam command exchange ");
		} else {
			NxpLogUtils.d("", "Sam command not a exchange");
		}
		// Type 1: getChainingStatus element 0 triggers appending a MAC over the data field,
		// element 1 enciphering with a CRC through encryptAv1Frame. When both are set, the frame
		// sent is encryptAv1Frame's result over commandAPDU.
		if (mSamType == 1) {
			byte[] chaining = getChainingStatus(cmd, p1, p2, false);
			firstCmd = chaining[0];
			lastCmd = chaining[1];
			/** MAC Generation */
			if (firstCmd == 1) {

				recAppendData = appendResponseMac(commandAPDU);
			}
			/** CRC and encryption */
			if (lastCmd == 1) {
				recAppendData = encryptAv1Frame(commandAPDU);
			}
		} else if (mSamType == 2) {
			NxpLogUtils.d("", " samAv2GetFirstLastCommand, sam cmd is " + cmd);
			NxpLogUtils.d("", " samAv2GetFirstLastCommand, p1 is " + p1);
			NxpLogUtils.d("", " samAv2GetFirstLastCommand, p2 is " + p2);
			byte[] firstLastCmd = new byte[2];

			int first = 1;
			int last = 1;

			// For type 2 a frame counts as first unless the previous command frame was chained or
			// the previous response ended in 90 AF.
			if (mCmdChaining_bVal == 1)
				first = 0;

			if (mRespChaining == 1)
				first = 0;

			// The flag is cleared and set again only if this frame is itself chained: P1 0xAF on
			// D3, DD, 5C, 7C, EC, ED, 0D or 0E, or P2 0xAF on 15, 17, 19, 1B, 1D or 33. Such a
			// frame is not last.
			mCmdChaining_bVal = 0;
			/* Check for a chained command */
			if (!(p1 == (byte) 0xAF && (cmd == (byte) 0xD3 || cmd == (byte) 0xDD
					|| cmd == (byte) 0x5C || cmd == (byte) 0x7C
					|| cmd == (byte) 0xEC || cmd == (byte) 0xED
					|| cmd == (byte) 0x0D || cmd == (byte) 0x0E))) {
				last = 1;
			} else {
				mCmdChaining_bVal = 1;
				last = 0;
			}

			if (!(p2 == (byte) 0xAF && (cmd == (byte) 0x15 || cmd == (byte) 0x17
					|| cmd == (byte) 0x19 || cmd == (byte) 0x1B
					|| cmd == (byte) 0x1D || cmd == (byte) 0x33))) {

			} else {
				mCmdChaining_bVal = 1;
				last = 0;
			}
			/** Reset the mode */
			if (first == 1) {
				// Modes are reset only on a first frame, so later frames of a chain keep the modes
				// chosen when it began.
				if (mSecurityLevel == 1) {
					mCmdMode = 0x0F;
					mRespMode = 0x0F;
				} else if (mSecurityLevel == 2) {
					mCmdMode = (byte) 0xFF;
					mRespMode = (byte) 0xFF;
				} else {
					mCmdMode = 0;
					mRespMode = 0;
				}
				/** Update mode */
				if (cmd == (byte) 0x8E || cmd == (byte) 0xA3) {

				} else if (cmd == (byte) 0xDD) {
					// The instruction cases below either mask with 0x0F, dropping the encryption
					// nibble but keeping MAC, or clear a whole side.
					mCmdMode &= 0x0F;
				} else if (cmd == (byte) 0xED) {
					mRespMode &= 0x0F;
				} else if (cmd == (byte) 0xFE || cmd == (byte) 0x0A) {

				} else if (cmd == (byte) 0x10) {
					mCmdMode = 0;
					mRespMode = 0;
				} else if (cmd == (byte) 0x1C || cmd == (byte) 0x43) {

				} else if (cmd == (byte) 0xC4) {
					mRespMode = 0;
				} else if (cmd == (byte) 0xC5) {
					// The OR on a byte narrows back to a byte: at level 1 mRespMode 0x0F becomes
					// 0xFF, adding response decryption for this instruction.
					if ((p2 == 1) && (mSecurityLevel == 1))
						mRespMode |= 0xFFFFFFF0;
				} else if (cmd == (byte) 0xD5 || cmd == (byte) 0xD6) {
					if ((p1 == 1) && (mSecurityLevel == 1))
						mRespMode |= 0xFFFFFFF0;
				} else if (cmd == 0x0D) {
					mCmdMode &= 0x0F;
				} else if (cmd == 0x0E) {
					mRespMode &= 0x0F;
				} else if (cmd == 0x33) {
					// For 0x33, P1 0 clears response mode and P1 1 command mode; for 0x34 and
					// 0x35, P1 1 clears command mode and any other P1 response mode.
					if (p1 == 0)
						mRespMode = 0;
					else if (p1 == 1)
						mCmdMode = 0;
					else
						NxpLogUtils.d("", "No changed");
				} else if (cmd == 0x34 || cmd == 0x35) {
					if (p1 == 1)
						mCmdMode = 0;
					else
						mRespMode = 0;
				}
				/** Store the receive mac mode or layer */
				if (cmd == (byte) 0x8E || cmd == (byte) 0xA3
						|| cmd == (byte) 0xFE || cmd == (byte) 0x0A
						|| cmd == (byte) 0x1C || cmd == (byte) 0x43) {
					// For these instructions one whole side is cleared, chosen by comparing
					// mRespChaining with 0x0F.
					if (mRespChaining == 0x0F) {
						mCmdMode = 0;
					} else {
						mRespMode = 0;
					}
				}
			}

			firstLastCmd[0] = (byte) first;
			firstLastCmd[1] = (byte) last;
			NxpLogUtils.d("", "lastCmd " + last);

			firstCmd = firstLastCmd[0];
			lastCmd = firstLastCmd[1];
			NxpLogUtils.d("", "first cmd is " + firstCmd);
			NxpLogUtils.d("", "last cmd is " + lastCmd);
			/** Command encryption */
			if ((mCmdMode & 0xF0) == 0xF0) {
				try {

					// The data field is cut out by the Lc and Le flags from SamUtils.parseHeader;
					// a frame whose Lc is 0 is left as it is.
					int tmpLength = commandAPDU.length;
					byte header[] = SamUtils.parseHeader(commandAPDU);
					byte mLcLength = header[0];
					byte mLcPresent = header[1];
					byte mLePresent = header[2];
					NxpLogUtils.d("", " mLcLength " + mLcLength);
					NxpLogUtils.d("", " mLcPresent " + mLcPresent);
					NxpLogUtils.d("", " mLePresent " + mLePresent);

					if (mLcLength == 0) {
						NxpLogUtils.d("", "mLcLength " + mLcLength);
					} else {
						byte le = commandAPDU[tmpLength - 1];
						byte tmp[];
						if (firstCmd == 1) {

							// The encryption IV is made once per chain from the command counter
							// and kept in mLoadedIv for later frames.
							mLoadedIv = generateIv(1);

							NxpLogUtils.d("", "Load Iv" + Utilities.dumpBytes(mLoadedIv));
							if (mLcPresent == 1 && mLePresent == 1) {
								NxpLogUtils.d("", "Both present ");
								tmp = Utilities.truncate(commandAPDU, 5, tmpLength - 5 - 1);

							} else if (mLcPresent == 1) {
								tmp = Utilities.truncate(commandAPDU, 5, tmpLength - 5);

							} else {
								tmp = recAppendData;
							}

							// A first frame that is not last is enciphered without padding and its
							// Lc set to the cipher length, so its data must already fill whole
							// blocks.
							if (lastCmd == 0) {
								mIv = mLoadedIv;
								tmp = encrypt(tmp);
								commandAPDU[4] = (byte) tmp.length;
								recAppendData = Utilities.append(
										Utilities.truncate(commandAPDU, 0, 5), tmp);
							}
						} else {

							NxpLogUtils.d("",
									"Else Load Iv"
									+ Utilities.dumpBytes(mLoadedIv));
							if (mLcPresent == 1 && mLePresent == 1) {
								NxpLogUtils.d("", "Both present ");
								tmp = Utilities.truncate(commandAPDU, 5, tmpLength - 5 - 1);

							} else if (mLcPresent == 1) {
								tmp = Utilities.truncate(commandAPDU, 5, tmpLength - 5);

							} else {
								tmp = recAppendData;
							}
						}
						NxpLogUtils.d("", "Buffer: " + Utilities.dumpBytes(tmp));
						NxpLogUtils.d("", "Buffer legth " + tmp.length);
						// The last frame is padded with 0x80 and zeros to the next 16-byte
						// multiple, always adding at least one byte: 5 data bytes become 16 and 16
						// become 32. Header plus ciphertext replace the frame, Lc is updated and
						// Le restored after it.
						if (lastCmd == 1) {
							mIv = mLoadedIv;
							NxpLogUtils.d("", "Update IV : " + Utilities.dumpBytes(mIv));
							int mod = tmp.length % 16;
							int paddingLength = (mod == 0) ? 16 : 16 - mod;
							byte[] tmp2 = Utilities.addZeroPadding(
									Utilities.append(tmp, (byte) 0x80),
									paddingLength - 1);
							NxpLogUtils.d("", "tmp : " + Utilities.dumpBytes(tmp2));
							NxpLogUtils.d("", "tmp length: " + tmp2.length);
							byte[] temp = encrypt(tmp2);
							recAppendData = Utilities.append(
									Utilities.truncate(recAppendData, 0, 5), temp);
							recAppendData[4] = (byte) temp.length;
						}

						if (mLePresent == 1)
							recAppendData = Utilities.append(recAppendData, (byte) le);
						NxpLogUtils.d("", "encrypt data : " + Utilities.dumpBytes(recAppendData));
						NxpLogUtils.d("", "encrypt data length : " + recAppendData.length);
					}
					NxpLogUtils.d("", "Encryption Mode after");

					if (recAppendData != null) {
						commandAPDU = new byte[recAppendData.length];
					}
					NxpLogUtils.d("", "Encryption Mode " + Utilities.dumpBytes(recAppendData));
					commandAPDU = recAppendData;
				} catch (SAMException e) {
					NxpLogUtils.e("", e.getMessage(), e);
					NxpLogUtils.d("", "SAM transceive failed. " + e.getMessage());
				}

			}

			// The MAC is added after encryption, so it covers the enciphered frame.
			if ((mCmdMode & 0x0F) == 0x0F) {

				NxpLogUtils.d("", "MAC Mode " + Utilities.dumpBytes(commandAPDU) + " Length " + commandAPDU.length);
				recAppendData = appendMac(commandAPDU, firstCmd, lastCmd);
				NxpLogUtils.d("", "MAC Mode after");
				NxpLogUtils.d("", "recAppendData " + Utilities.dumpBytes(recAppendData));
				NxpLogUtils.d("", "recAppendData " + Utilities.dumpBytes(recAppendData));
			}

			/** Command counter update */
			if (firstCmd == 1) {
				// The counter moves only after this frame's MAC and IV were built from its old
				// value, so the response MAC and response IV use the new one. Example: counter 4
				// gives command MAC input 00000004 and response MAC input 00000005.
				if (!(cmd == (byte) 0xA4 || cmd == (byte) 0x10)) {
					mCommandCounter++;
				}
			}

		}
		// For type 1 and type 2 recAppendData holds the processed frame; for any other type it is
		// still the caller's array.
		commandAPDU = recAppendData;
		NxpLogUtils.d("", "Updated Final Command  --->" + Utilities.dumpBytes(commandAPDU) + "Length " + commandAPDU.length);

		byte[] wRxBuffer = null;
		byte[] respdata = null;
		ResponseAPDU response = null;

		try {
			// The exception is caught just below, so transceive carries on with a null response
			// buffer.
			if(mCard==null)
			{
				throw new CardException("Reader is not present");
			}
			// Every frame goes over the basic channel; the logical channel appears only in the
			// class byte.
			response = mCard.getBasicChannel().transmit(new CommandAPDU(commandAPDU));
			NxpLogUtils.d("", "" + Integer.toHexString(response.getSW()));

			respdata = response.getBytes();
			wRxBuffer = respdata;
			NxpLogUtils.d("", "Response :" + Utilities.dumpBytes(wRxBuffer));
		} catch (CardException e) {
			NxpLogUtils.e("", e.getMessage(), e);
			NxpLogUtils.d("", "SAM transcieve failed. " + e.getMessage());
		}

		/** AV1 - Response handling */
		if (mSamType == 1) {
			byte[] chaining = getChainingStatus(cmd, p1, p2, true);
			firstCmd = chaining[0];
			lastCmd = chaining[1];
			/** MAC verification */
			if (firstCmd == 1) {

				try {

					wRxBuffer = checkRecMac(wRxBuffer);
				} catch (SAMException e) {
					NxpLogUtils.e("", e.getMessage(), e);
					NxpLogUtils.d("", "SAM transcieve failed.." + e.getMessage());
					return null;
				}
				NxpLogUtils.d("", "Verified remove mac called");

			}
			/** Response decryption */
			if (lastCmd == 1) {

				wRxBuffer = verifyAv1Response(wRxBuffer);
			}

		} else if (mSamType == 2) {

			// Status 6A 84 turns off both modes for the response handling below and for later
			// frames.
			if (response.getSW1() == 0x6A && (response.getSW2() == 0x84)) {
				mCmdMode = 0;
				mRespMode = 0;
			}

			int SW1 = response.getSW1();
			int SW2 = response.getSW2();
			NxpLogUtils.d("", " samAv2GetFirstLastResponse, cmd chaining is " + mCmdChaining_bVal);
			NxpLogUtils.d("", " samAv2GetFirstLastResponse, rsp chaining is " + mRespChaining);

			NxpLogUtils.d("", "" + SW1 + " " + SW2);

			byte firstLastCmd[] = new byte[2];
			firstLastCmd[0] = 1;
			firstLastCmd[1] = 1;
			// The response is first unless the previous one was chained; 90 AF marks it as not
			// last and sets mRespChaining for the next exchange; any other non-success status
			// resets both chaining flags.
			if (mRespChaining == 1)
				firstLastCmd[0] = 0;

			mRespChaining = 0;
			if (SW1 == 0x90 && SW2 == 0x00) {
			} else if (SW1 == 0x90 && SW2 == 0xAF) {
				NxpLogUtils.d("", "Chaining ");
				mRespChaining = 1;
				NxpLogUtils.d("", "Chaining " + mRespChaining);
				firstLastCmd[1] = 0;
			} else {
				mRespChaining = 0;
				firstLastCmd[0] = 1;
				mCmdChaining_bVal = 0;
			}
			firstCmd = firstLastCmd[0];
			lastCmd = firstLastCmd[1];
			// The MAC is checked before decryption, so it covers the enciphered data; applyMac
			// returns null when it fails.
			if ((mRespMode & 0x0F) == 0x0F) {
				NxpLogUtils.d("", "Response before MACing called");
				wRxBuffer = applyMac(wRxBuffer, firstCmd, lastCmd);
				NxpLogUtils.d("", "Response After MACing called" + Utilities.dumpBytes(wRxBuffer));
			}

			if ((mRespMode & 0xF0) == 0xF0) {
				NxpLogUtils.d("", "Response decryption called");

				try {
					int wRxLength = wRxBuffer.length;
					NxpLogUtils
					.d("", "" + Utilities.dumpBytes(wRxBuffer) + "wRxLength " + wRxLength);
					// The first response frame gets a new IV from the counter as it stands after
					// the command's increment; later frames continue from mPendingRespIv.
					if (firstCmd == 1) {
						mPendingRespIv = generateIv(0);
						NxpLogUtils.d("",
								"pendingRespIv : "
								+ Utilities.dumpBytes(mPendingRespIv));
					} else {
						mIv = new byte[16];
						mIv = mPendingRespIv;
					}

					// Answers under 18 bytes (one block plus status) are returned undeciphered;
					// longer ones must be 16-byte multiples plus two status bytes, else a
					// SAMException is thrown, logged below, and the buffer returned as received.
					if (wRxLength >= 18) {
						if ((wRxLength - 2) % 16 != 0)
							throw new SAMException("SAM response length error", 1);
						else {
							mIv = mPendingRespIv;
							if (lastCmd == 0) {
								NxpLogUtils.d("", "last command");
								// the next frame goes on from this frame's last enciphered block
								mPendingRespIv = Utilities.truncate(wRxBuffer,
										wRxLength - 18, 16);
							}

							NxpLogUtils.d("", "Before decrypt :" + Utilities.dumpBytes(wRxBuffer));
							respdata = decrypt(Utilities
									.truncate(wRxBuffer, 0,
											wRxLength - 2));
							NxpLogUtils.d("", "After decrypt :" + Utilities.dumpBytes(respdata) + "Length :" + wRxLength);

							if (lastCmd == 1) {
								// On the last frame the padding is removed and 90 00 appended
								// again, so callers see plain data with a success status.
								byte[] tmp = SamUtils.removePadding(respdata);
								NxpLogUtils
								.d("",
										"removed padding "
										+ Utilities
										.dumpBytes(tmp)
										+ "Removed length " + tmp.length);
								respdata = Utilities.append(tmp, (byte) 0x90);
								respdata = Utilities.append(respdata,
										(byte) 0x00);
								NxpLogUtils.d("",
										"removed padding "
										+ Utilities
										.dumpBytes(respdata));
								NxpLogUtils.d("", "bLast == STATUS_ON ");

							}

							NxpLogUtils.d("", "After remove data:" + Utilities.dumpBytes(respdata));
							wRxBuffer = respdata;
						}

					}
					NxpLogUtils.d("", "respbytes " + Utilities.dumpBytes(wRxBuffer));
				} catch (SAMException e) {
					NxpLogUtils.e("", e.getMessage(), e);
				} catch (GeneralSecurityException e) {
					NxpLogUtils.e("", e.getMessage(), e);
				}

			}

		} else {
			// For any other type the response is returned unprocessed after an error is logged.
			try {
				throw new SAMException("SAM response internal error", 2);
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}
		}
		return wRxBuffer;
	}

	public void close() throws CardException {
		// Cancels the connect task, which can also disconnect through onCancelled, then
		// disconnects with reset and releases the card service; the null checks throw only after
		// the cancel.
		if (mConnectTask == null)
			throw new CardException("Sam is not connected");
		else {
			mConnectTask.cancel(true);
			if (mCardService == null)
				throw new CardException("Sam connection service is null");
			else if (mCard == null)
				throw new CardException("Reader is not present");
			else {
				mCard.disconnect(true);
				mCardService.releaseService();
			}
			return;
		}
	}



	/**
	 * Returns the key usage counter entry of a specified number
	 *
	 * @param keyNum
	 *            , The KUC number
	 * @return , Returns the KUC entry
	 */
	public byte[] getKUCEntry(int keyNum) throws SAMException {
		NxpLogUtils.d("", "getKUCEntry PARAMETERS:kucNo " + keyNum);
		// Only numbers 0 to 15 are accepted, and the entry must come back as exactly 10 bytes.
		if (keyNum > 15 | keyNum < 0)
			throw new SAMException(
					"getKUCEntry - keyNo has to be between 0 and 15.",
					2);
		byte[] receiveBuffer;
		SamCommand command = new SamCommand((byte) 108,
				(byte) keyNum);
		ApduResponse response = new ApduResponse();
		receiveBuffer = sendAndCheck(command, response);
		checkStatus(response);
		NxpLogUtils.d("", "getKUCEntry response " + Utilities.dumpBytes(receiveBuffer) + " Length"
				+ receiveBuffer.length);

		if (receiveBuffer.length != 10) {
			throw new SAMException("SAM response Error", 3);
		} else {
			NxpLogUtils.d("", "getKucEntry success!!");
			return receiveBuffer;
		}
	}

	/**
	 * Uses the offline cryptogram to disable the key that matches this crypto
	 *
	 * @param keyNo
	 *            , key number
	 * @param cryptogram
	 *            , offline cryptogram, may be null
	 */
	public void disableKeyEntry(int keyNo, byte[] cryptogram)
	throws SAMException {

		NxpLogUtils.i("", "disableKeyEntry PARAMETERS:" + "keyNo " + keyNo + "offlineCryptogram " + Utilities.dumpBytes(cryptogram));
		int i = 0;

		// Lc is the cryptogram length cut to a byte and tested after adding 4, so a null or empty
		// cryptogram, or one whose length is a multiple of 256, sends only the four header bytes
		// with no Lc.
		i = cryptogram != null ? (byte) cryptogram.length : 0;
		byte[] dataSend = new byte[5];
		dataSend[0] = -128;
		dataSend[1] = -40;

		dataSend[2] = (byte) keyNo;
		dataSend[3] = 0;
		dataSend[4] = (byte) i;
		i += 4;

		if (i == 4) {
			byte oo[] = Arrays.copyOf(dataSend, 4);
			SamCommand command = new SamCommand(oo);
			ApduResponse response = new ApduResponse();
			byte[] receiveBuffer = sendAndCheck(command, response);
			NxpLogUtils.d("", "Response " + Utilities.dumpBytes(receiveBuffer));
			checkStatus(response);
		} else {

			// Otherwise header, Lc and cryptogram go out as one frame.
			cryptogram = Utilities.append(dataSend, cryptogram);
			SamCommand command = new SamCommand(cryptogram);
			ApduResponse response = new ApduResponse();
			sendAndCheck(command, response);
			checkStatus(response);
		}

		NxpLogUtils.d("", "disableKeyEntry Success");

	}

	public byte[] dumpSessionKey(byte optionMode) throws SAMException,
	IOException {
		// Sends a command built from an empty array. Only option 1 on type 1 deciphers the answer
		// here, strips trailing zero padding and the CRC and checks it, returning null on
		// mismatch; every other case returns the data as received.
		NxpLogUtils.d("", "dumpSessionKey PARAMETERS:crypto " + optionMode);
		byte c[] = {};
		SamCommand command = new SamCommand(c);
		ApduResponse response = new ApduResponse();
		byte receive[] = sendAndCheck(command, response);
		checkStatus(response);
		byte result[] = null;
		if (optionMode != 1 || mSamType != 1) {
			result = new byte[receive.length];
			System.arraycopy(receive, 0, result, 0, receive.length);
		} else {

			NxpLogUtils.d("",
					"logical channel input from the client is "
					+ (byte) ((optionMode >> 1) & 3));
			// The IV is a zero block sized by getKeyParam(2): 8 bytes for DES types, 16 for AES.
			mIv = new byte[getKeyParam((byte) 2)];
			try {
				receive = decrypt(receive);
			} catch (GeneralSecurityException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}
			// getKeyInfo with option 0 supplies the block and CRC lengths; the key and random
			// lengths are only logged.
			int ivInfo[] = getKeyInfo(mKeyType, 0);
			int keyLength = ivInfo[0];
			int rndBLength = ivInfo[1];
			int blocklength = ivInfo[2];
			int crcLength = ivInfo[3];
			NxpLogUtils.d("", "keyLength " + keyLength);
			NxpLogUtils.d("", "rndBLength " + rndBLength);
			int plength = receive.length - 1;
			int l1 = 0;
			// count the trailing zero padding, at most one block
			for (; receive[plength] == 0; plength--) {
				l1++;
				if (l1 >= blocklength)
					break;
			}

			// l1 becomes the key byte count. Example AES128: 32 deciphered bytes with 12 trailing
			// zeros and a 4-byte CRC give 32 - (12 + 4) = 16. The length is cut to a byte first,
			// so this holds for answers under 128 bytes.
			l1 = (byte) receive.length - (l1 + crcLength);
			// Full-frame mode shifts the bytes from l1+2 back by two, writes 90 00 at l1 and l1+1,
			// and returns null when Utilities.checkCRC16 returns true for the CRC of the result.
			if (mUseFullFrame == 1) {

				System.arraycopy(receive, l1 + 2, receive, l1, crcLength);
				receive[l1] = -112;
				receive[l1 + 1] = 0;
				if (crcLength == 2) {
					if (Utilities.checkCRC16(new byte[] { (byte) Utilities.crc16(receive) }))
						return null;
				} else {
					if (Utilities.checkCRC16(new byte[] { (byte) Utilities.crc32(receive) }))
						return null;
				}
			} else if (crcLength == 2) {
				// here and below, the CRC is that of the l1 key bytes before it
				int crc = Utilities.crc16(Utilities.truncate(receive, 0, l1));
				if (receive[l1] != (byte) crc
						|| receive[l1 + 1] != (byte) (crc >> 8)) {
					return null;
				}
			} else {
				int crc = Utilities.crc32(Utilities.truncate(receive, 0, l1));
				if (receive[l1] != (byte) crc || receive[l1 + 1] != (byte) (crc >> 8)
						|| receive[l1 + 2] != (byte) (crc >> 16)
						|| receive[l1 + 3] != (byte) (crc >> 24)) {
					return null;
				}
			}
			result = new byte[l1];
			System.arraycopy(receive, 0, result, 0, l1);
		}

		NxpLogUtils.d("", "dumpSessionKey Success");
		return result;
	}

	/**
	 * Uses Cmac option to verify the input data
	 *
	 * @param optionMode
	 *            , chaining option
	 * @param num
	 *            , key number
	 * @param mac
	 *            , input data for cmac verification
	 */
	public final void verifyMac(byte optionMode, byte num, byte mac[])
	throws SAMException {
		NxpLogUtils.d("", "verifyMac PARAMETERS: " + "chainedFrameOption "
				+ optionMode + " num " + num+"data "+Utilities.dumpBytes(mac));
		byte[] dataSend = new byte[5];
		// Bit 0x40 skips the header fields, leaving five zero bytes that are still prefixed; bit
		// 0x80 builds the frame without sending it; bit 0 sets P1 0xAF, which transceive's type 2
		// chaining treats as a chained, non-final frame.
		if ((optionMode & 0x40) != 64) {
			dataSend[0] = -128;
			dataSend[1] = 92;
			if ((optionMode & 1) == 1) {
				// final command
				dataSend[2] = -81;
			} else
				dataSend[2] = 0;
			// Bit 0x80 on the key number is considered only on frames without bit 0 and only with
			// mUseKeyIndex set; the entry consulted is mKeyNo, read through an extra getKeyEntry
			// exchange.
			if ((optionMode & 1) != 1) {
				if (mUseKeyIndex) {
					if (getKeepIvStatus(mKeyNo))
						num = (byte) (num | 0x80);
					dataSend[3] = num;
				} else
					dataSend[3] = num;
			} else
				dataSend[3] = num;
			dataSend[4] = (byte) mac.length;
		}
		mac = Utilities.append(dataSend, mac);
		// With bit 0x80 set nothing is sent and the method returns without any check.
		if ((optionMode & 0x80) != 128) {

			SamCommand command = new SamCommand(mac);
			ApduResponse response = new ApduResponse();
			byte[] receiveBuffer = sendAndCheck(command, response);
			NxpLogUtils.d("", "Response " + Utilities.dumpBytes(receiveBuffer));
			checkStatus(response);
		}
		NxpLogUtils.d("", "verifyMac Success");
	}

	/**
	 * Overloads the verifyMac with a maximum segment length of 240byte frames
	 * with successive verification
	 *
	 * @param num
	 *            , key number
	 * @param data
	 *            , input data for cmac verification
	 */
	public final void verifyMac(byte num, byte data[]) throws SAMException {
		NxpLogUtils.d("", "verifyMac PARAMETERS: num " + num + "data " + Utilities.dumpBytes(data));
		byte tmpBuffer[] = null;
		int minLength = data.length;
		int mLength = 240;
		tmpBuffer = new byte[mLength];
		int lengthToSend = minLength;
		int updateDataPos = 0;
		NxpLogUtils.d("", "input data length is " + minLength);
		// Example: 500 bytes go out as 240 and 240 with option 1, then 20 with option 0. Exactly
		// 240 bytes make one option-0 frame, and empty data sends nothing. A failing frame is
		// rethrown and stops the rest.
		while (lengthToSend > mLength) {
			System.arraycopy(data, updateDataPos, tmpBuffer, 0, tmpBuffer.length);
			try {
				verifyMac((byte) 1, num, tmpBuffer);
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
				throw e;
			}

			lengthToSend -= mLength;
			updateDataPos += mLength;
		}
		tmpBuffer = new byte[lengthToSend];
		if (lengthToSend > 0) {
			System.arraycopy(data, updateDataPos, tmpBuffer, 0, lengthToSend);
			try {
				verifyMac((byte) 0, num, tmpBuffer);
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
				throw e;
			}
			NxpLogUtils.d("", "verifyMac Success");

		}

	}

	public final byte[] generateMac(byte chainedFrameOption, byte num, byte macData[])
	throws SAMException {
		NxpLogUtils.d("", "generateMac chainedFrameOption is " + chainedFrameOption
				+ ", num is " + num + ", data is "
				+ Utilities.dumpBytes(macData));
		byte[] dataSend = new byte[5];
		byte[] macResult = null;
		// Same header rules as verifyMac, but P2 carries num only on type 2 (type 1 always sends
		// 0), and only the final frame, bit 0 clear, gets a trailing Le of 0. Returns the answer
		// data, or null when bit 0x80 suppresses sending.
		if ((chainedFrameOption & 0x40) != 64) {
			dataSend[0] = -128;
			dataSend[1] = 124;
			if ((chainedFrameOption & 1) == 1)
				dataSend[2] = -81;
			else
				dataSend[2] = 0;
			if (mSamType == 2) {
				if ((chainedFrameOption & 1) != 1) {
					if (mUseKeyIndex) {
						if (getKeepIvStatus(mKeyNo))
							num = (byte) (num | 0x80);
						dataSend[3] = num;
					} else
						dataSend[3] = num;
				} else
					dataSend[3] = num;
			} else
				dataSend[3] = 0;
			dataSend[4] = (byte) macData.length;
		}
		dataSend = Utilities.append(dataSend, macData);
		if ((chainedFrameOption & 0x80) != 128) {
			SamCommand command;
			if ((chainedFrameOption & 1) == 1)
				command = new SamCommand(dataSend);
			else
				command = new SamCommand(Utilities.append(dataSend, (byte) 0));
			ApduResponse response = new ApduResponse();
			macResult = sendAndCheck(command, response);
			checkStatus(response);
		}
		NxpLogUtils.d("", "generateMac success!!");
		return macResult;
	}

	public final byte[] generateMac(byte macNumber, byte macData[])
	throws SAMException {
		NxpLogUtils.d("", "generateMac num is " + macNumber + ", data is "
				+ Utilities.dumpBytes(macData));

		byte[] macResult = null;
		byte[] dataBuffer;

		int minLength = macData.length;
		int mLength = 240;

		dataBuffer = new byte[mLength];
		int lengthToSend = minLength;
		int updateDataPos = 0;
		NxpLogUtils.d("", "input data length is " + minLength);

		// Intermediate frames use key number 0, their answers are only logged and their errors
		// swallowed; only the last frame uses macNumber, and its result is returned, null on
		// failure or for empty input.
		while (lengthToSend > mLength) {
			System.arraycopy(macData, updateDataPos, dataBuffer, 0,
					dataBuffer.length);

			try {
				NxpLogUtils.d("", "testchaining, inside while, generated mac is "
						+ Utilities.dumpBytes(generateMac((byte) 1, (byte) 0, dataBuffer)));
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}

			lengthToSend -= mLength;
			updateDataPos += mLength;
		}
		dataBuffer = new byte[lengthToSend];
		if (lengthToSend > 0) {
			System.arraycopy(macData, updateDataPos, dataBuffer, 0,
					dataBuffer.length);
			try {
				macResult = generateMac((byte) 0, macNumber, dataBuffer);
				NxpLogUtils.d("", "testchaining, inside while, generated mac is "
						+ Utilities.dumpBytes(macResult));
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
				macResult = null;
			}

		}
		NxpLogUtils.d("", "generateMac success!!!");
		return macResult;
	}

	/**
	 * Sends data to the SAM to be enciphered with the current session key.
	 *
	 * @param chainedFrameOption
	 *            , chaining details
	 * @param cmdno
	 *            , offset
	 * @param cmdstring
	 *            , data to encipher
	 * @return, Returns the enciphered data, or null if no command was sent
	 */
	public byte[] encipherData(byte chainedFrameOption, byte cmdno,
			byte cmdstring[]) throws SAMException {
		NxpLogUtils.d("", "encipherData PARAMETERS:chainedFrameOption"
				+ chainedFrameOption + "offset" + cmdno + "data "
				+ Utilities.dumpBytes(cmdstring));
		byte dataSend[] = null;
		byte[] receiveBuffer = null;
		dataSend = new byte[5];
		// Same option bits as generateMac; P2 carries cmdno and every sent frame ends with Le 0.
		// Returns the answer data, or null when nothing is sent.
		if ((chainedFrameOption & 0x40) != 64) {
			dataSend[0] = -128;
			dataSend[1] = -19;
			if ((chainedFrameOption & 1) == 1)
				dataSend[2] = -81;
			else
				dataSend[2] = 0;
			dataSend[3] = cmdno;
			dataSend[4] = (byte) cmdstring.length;
		}
		dataSend = Utilities.append(dataSend, cmdstring);
		if ((chainedFrameOption & 0x80) != 128) {
			SamCommand command = new SamCommand(Utilities.append(dataSend, (byte) 00));
			ApduResponse response = new ApduResponse();
			receiveBuffer = sendAndCheck(command, response);
			NxpLogUtils.d("", "output of the encipher is "
					+ Utilities.dumpBytes(receiveBuffer));
			checkStatus(response);
		}
		NxpLogUtils.d("", "encipherData Success");
		return receiveBuffer;
	}

	public byte[] encipherData(byte cmdno, byte commandString[])
	throws SAMException {
		NxpLogUtils.d("",
				"encipherData PARAMETERS:" + "  offset " + cmdno + " data "
				+ Utilities.dumpBytes(commandString));
		int lengthToSend = commandString.length;
		byte macDataBuffer[] = new byte[240];
		byte macOutBuffer[] = null;
		byte outputBuffer[] = null;

		int minLength = 240;
		int updateDataPos = 0;
		NxpLogUtils.d("", "input data length is " + lengthToSend);
		// Outputs of all frames are joined in order; a frame that throws is logged and adds
		// nothing, so the result can be shorter than the input. Empty input returns null.
		while (lengthToSend > minLength) {
			System.arraycopy(commandString, updateDataPos, macDataBuffer, 0,
					macDataBuffer.length);
			try {
				macOutBuffer = encipherData((byte) 1, cmdno, macDataBuffer);
				NxpLogUtils.d("",
						"testChainingFeature, result, ChainingVerifyMacCommand, inside while, is "
						+ Utilities.dumpBytes(macOutBuffer));
				if (outputBuffer == null)
					outputBuffer = macOutBuffer;
				else
					outputBuffer = Utilities.append(outputBuffer, macOutBuffer);
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}
			lengthToSend -= minLength;
			updateDataPos += minLength;
		}
		macDataBuffer = new byte[lengthToSend];
		if (lengthToSend > 0) {
			System.arraycopy(commandString, updateDataPos, macDataBuffer, 0,
					macDataBuffer.length);
			try {
				macOutBuffer = encipherData((byte) 0, cmdno, macDataBuffer);
				NxpLogUtils.d("",
						"testChainingFeature, result, ChainingVerifyMacCommand, out of while, is "
						+ Utilities.dumpBytes(macOutBuffer));
				if (outputBuffer == null)
					outputBuffer = macOutBuffer;
				else
					outputBuffer = Utilities.append(outputBuffer, macOutBuffer);
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}

		}
		NxpLogUtils.d("", "encipherData Success");
		return outputBuffer;
	}

	/**
	 * Sends enciphered data to the SAM to be deciphered with the current
	 * session key.
	 *
	 * @param chainedFrameOption
	 *            , This is Option Field(1 Byte).Each bit of Option Field is
	 *            used to indicate a chain state and clear/keep IV Flag.
	 * @param param
	 *            , enciphered data
	 * @param cmdstring
	 *            , length of the enciphered input data, sent with the first
	 *            frame
	 * @return, Returns the deciphered data, or null if no command was sent
	 */
	public byte[] decipherData(byte chainedFrameOption, byte param[],
			byte cmdstring[]) throws SAMException {
		NxpLogUtils.d("", "decipherData PARAMETERS:chainedFrameOption"
				+ chainedFrameOption + "data " + Utilities.dumpBytes(param)
				+ "lenEncInputData" + Utilities.dumpBytes(cmdstring));

		byte dataToSend[] = null;
		byte[] receiveBuffer = null;
		byte dataSend[] = null;
		byte dataBuffer[] = param;
		if ((chainedFrameOption & 0x40) != 64) {
			dataToSend = new byte[5];
			dataToSend[0] = -128;
			dataToSend[1] = -35;
			if ((chainedFrameOption & 1) == 1)
				dataToSend[2] = -81;
			else
				dataToSend[2] = 0;
			dataToSend[3] = 0;
			// Bit 4 inserts cmdstring, the three length bytes, after the header and raises Lc by
			// 3; bit 0x40 builds no header, leaving dataSend null before the data is appended.
			int mOffset = chainedFrameOption & 4;
			if (mOffset == 4)
				dataToSend[4] = (byte) (param.length + 3);
			else
				dataToSend[4] = (byte) param.length;

			if (mOffset == 4) {
				dataSend = Utilities.append(dataToSend, cmdstring);
				NxpLogUtils.d("", "1. appendData is " + Utilities.dumpBytes(dataSend));
			} else
				dataSend = dataToSend;
		} else
			dataSend = null;

		dataSend = Utilities.append(dataSend, dataBuffer);
		NxpLogUtils.d("", "2. appendData is " + Utilities.dumpBytes(dataSend));
		if ((chainedFrameOption & 0x80) != 128) {
			SamCommand c = new SamCommand(Utilities.append(dataSend, (byte) 0x00));
			ApduResponse response = new ApduResponse();
			receiveBuffer = sendAndCheck(c, response);
			checkStatus(response);

		}
		NxpLogUtils.d("", "decipherData Success");
		return receiveBuffer;
	}

	/**
	 * Overloads the decipherData with a maximum segment length of 240byte
	 * frames sent in succession
	 *
	 * @param param
	 *            , data
	 * @param len
	 *            , Length of the enciphered input data
	 * @return, Returns the deciphered data
	 */
	public byte[] decipherData(byte param[], int len) throws SAMException {

		NxpLogUtils.d("", "decipherData data is " + Utilities.dumpBytes(param));
		int lengthToSend = param.length;
		// len goes into three bytes through Utilities.intToBytes and travels only with the first
		// frame: option 5 (chained plus length) when more frames follow, option 4 when it is also
		// the last. Example: 300 bytes send 240 with option 5 (Lc 243), then 60 with option 0.
		byte buffer[] = Utilities.intToBytes(len, 3);
		byte macDataBuffer[] = new byte[240];
		byte macOutBuffer[] = null;
		byte outputBuffer[] = null;
		int minLength = 240;
		int updateDataPos = 0;

		boolean call1 = true;
		while (lengthToSend > minLength) {
			System.arraycopy(param, updateDataPos, macDataBuffer, 0,
					macDataBuffer.length);
			try {
				if (call1) {
					macOutBuffer = decipherData((byte) 5, macDataBuffer, buffer);
					call1 = false;
				} else
					macOutBuffer = decipherData((byte) 1, macDataBuffer, buffer);
				NxpLogUtils.d("",
						"testChainingFeature, result, ChainingVerifyMacCommand, inside while, is "
						+ Utilities.dumpBytes(macOutBuffer));
				if (outputBuffer != null)
					outputBuffer = Utilities.append(outputBuffer, macOutBuffer);
				else
					outputBuffer = macOutBuffer;
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}
			lengthToSend -= minLength;
			updateDataPos += minLength;
		}
		macDataBuffer = new byte[lengthToSend];
		if (lengthToSend > 0) {
			System.arraycopy(param, updateDataPos, macDataBuffer, 0,
					macDataBuffer.length);
			try {
				if (call1) {
					macOutBuffer = decipherData((byte) 4, macDataBuffer, buffer);
					call1 = false;
				} else
					macOutBuffer = decipherData((byte) 0, macDataBuffer, buffer);
				NxpLogUtils.d("",
						"testChainingFeature, result, ChainingVerifyMacCommand, out of while, is "
						+ Utilities.dumpBytes(macOutBuffer));
				if (outputBuffer != null)
					outputBuffer = Utilities.append(outputBuffer, macOutBuffer);
				else
					outputBuffer = macOutBuffer;
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}
		}
		NxpLogUtils.d("", "decipherData Success");
		return outputBuffer;
	}

	/**
	 * Returns the key entry of a specified key number
	 *
	 * @param keyNo
	 *            , The key number
	 * @return , Returns the key entry
	 */
	public byte[] getKeyEntry(int keyNo) throws IOException, SAMException {
		NxpLogUtils.d("", "getKeyEntry PARAMETERS:" + "keyNo" + keyNo);
		// Numbers outside 0..127 raise IOException rather than SAMException, and the answer needs
		// at least 12 data bytes; detectSamType, changeKeyEntry, getChainingStatus and
		// getKeepIvStatus read its trailing bytes.
		if (keyNo > 0x7f | keyNo < 0)
			throw new IOException("getKeyEntry - keyNo has to be between 0 and 127.");
		byte[] receiveBuffer;
		SamCommand command = new SamCommand((byte) 100, (byte) keyNo);
		ApduResponse response = new ApduResponse();

		receiveBuffer = sendAndCheck(command, response);
		checkStatus(response);
		if (receiveBuffer.length >= 12) {
			NxpLogUtils.d("", "getKeyEntry Success");
			return receiveBuffer;
		} else {
			throw new SAMException("SAM response is less then 13byte", 3);
		}
	}

	private byte getKeyParam(byte OptionMode) {
		// Option 1 gives the key length of mKeyType (DES 8, 2K3DES and AES128 16, 3K3DES and
		// AES192 24, AES256 32), option 2 the cipher block (8 for DES types, 16 for AES types),
		// option 3 mLengthOption, any other option 0.
		byte mKeyParam = 0;
		switch (OptionMode) {

		case 1: // '\001'
			switch (mKeyType) {

			case KEYSTORE_KEY_TYPE_DES:
				mKeyParam = 8;
				break;

			case KEYSTORE_KEY_TYPE_2K3DES:
				mKeyParam = 16;
				break;

			case KEYSTORE_KEY_TYPE_3K3DES:
				mKeyParam = 24;
				break;

			case KEYSTORE_KEY_TYPE_AES128:
				mKeyParam = 16;
				break;

			case KEYSTORE_KEY_TYPE_AES192:
				mKeyParam = 24;
				break;

			case KEYSTORE_KEY_TYPE_AES256:
				mKeyParam = 32;
				break;

			default:
				mKeyParam = 0;
				break;
			}
			break;

		case 2: // '\002'
			switch (mKeyType) {

			case KEYSTORE_KEY_TYPE_DES:
			case KEYSTORE_KEY_TYPE_2K3DES:
			case KEYSTORE_KEY_TYPE_3K3DES:
				mKeyParam = 8;
				break;

			case KEYSTORE_KEY_TYPE_AES128:
			case KEYSTORE_KEY_TYPE_AES192:
			case KEYSTORE_KEY_TYPE_AES256:
				mKeyParam = 16;
				break;

			default:
				mKeyParam = 0;
				break;
			}
			break;

		case 3: // '\003'
			mKeyParam = (byte) mLengthOption;
			break;

		default:
			mKeyParam = 0;
			break;
		}
		return mKeyParam;
	}

	// Returns key length, rndB length, block length and crc length of a key type
	static int[] getKeyInfo(IKeyConstants.KeyType keyType, int option) {
		int info[] = new int[4];
		switch (keyType) {
		case KEYSTORE_KEY_TYPE_2K3DES:
			// For 2K3DES, options other than 0 and 1 switch the CRC to 4 bytes; the other types
			// ignore option. Unlisted types, AES256 among them, return null.
			if ((option == 0x0) || (option == 0x01)) {
				info[0] = 16;
				info[1] = 8;
				info[2] = 8;
				info[3] = 2;
			} else {
				info[0] = 16;
				info[1] = 8;
				info[2] = 8;
				info[3] = 4;
			}
			break;

		case KEYSTORE_KEY_TYPE_3K3DES:
			info[0] = 24;
			info[1] = 16;
			info[2] = 8;
			info[3] = 4;
			break;

		case KEYSTORE_KEY_TYPE_AES128:
			info[0] = 16;
			info[1] = 16;
			info[2] = 16;
			info[3] = 4;
			break;

		case KEYSTORE_KEY_TYPE_AES192:
			info[0] = 24;
			info[1] = 16;
			info[2] = 16;
			info[3] = 4;
			break;

		case KEYSTORE_KEY_TYPE_DES:
			info[0] = 16;
			info[1] = 8;
			info[2] = 8;
			info[3] = 2;
			break;
		default:
			info = null;
			break;
		}
		return info;
	}

	protected byte[] appendMac(byte[] Data, byte firstCmd, byte lastCmd) {
		// Adds the command MAC to type 2 frames. The MAC input begins with CLA, INS, four counter
		// bytes, P1, P2 and the adjusted Lc, followed by the data field; chained frames gather it
		// in mPendingCmd and only the last frame gets the MAC, placed before Le.
		byte recAppendData[] = Data;
		int tmpLength = Data.length;
		NxpLogUtils.d("", "appendMac PARAM : " + tmpLength);
		NxpLogUtils.d("", "appendMAcing: firstCmd" + firstCmd);
		NxpLogUtils.d("", "appendMAcing: lastCmd" + lastCmd);

		byte Iv[] = null;
		byte mTmpBuf[] = new byte[16];
		byte helper = 0;

		byte header[] = SamUtils.parseHeader(Data);
		int mLcLength = SamUtils.unsignedByteValue(new byte[] { header[0] });
		byte mLcPresent = header[1];
		byte mLePresent = header[2];
		NxpLogUtils.d("", "appendMAcing: mLcLength " + mLcLength);
		NxpLogUtils.d("", "appendMAcing: mLcPresent " + mLcPresent);
		NxpLogUtils.d("", "appendMAcing: mLePresent " + mLePresent);
		byte le = Data[tmpLength - 1];

		if (firstCmd == 1) {
			mIv = new byte[16];
			Arrays.fill(mIv, (byte) 0);
			mTmpBuf[0] = Data[0];
			mTmpBuf[1] = Data[1];
			mTmpBuf[2] = (byte) (mCommandCounter >> 24);
			mTmpBuf[3] = (byte) (mCommandCounter >> 16);
			mTmpBuf[4] = (byte) (mCommandCounter >> 8);
			mTmpBuf[5] = (byte) mCommandCounter;
			NxpLogUtils.d("", "mTmpBuf " + Utilities.dumpBytes(mTmpBuf));
			int tmpGetMoreData = SamUtils.unsignedByteValue(new byte[] { Data[2] });
			int tmpGetMoreData1 = SamUtils.unsignedByteValue(new byte[] { Data[3] });

			// On a non-last frame a P1 or P2 of 0xAF enters the MAC input as 0.
			if ((lastCmd != 0 || tmpGetMoreData != 0xAF)) {
				mTmpBuf[6] = Data[2];
			} else {
				mTmpBuf[6] = 0;
			}

			if ((lastCmd != 0 || tmpGetMoreData1 != 0xAF)) {
				mTmpBuf[7] = Data[3];

			} else {
				mTmpBuf[7] = 0;
			}
			helper = 9;
			// On the last frame Lc grows by 8 to make room for the MAC and is written into the
			// frame, which for frames over four bytes is the caller's array; a header-only frame
			// first gets a zero Lc byte. With Le but no data, Le joins the header part (helper
			// 10).
			if (lastCmd == 1) {
				mLcLength += 8;
				mTmpBuf[8] = (byte) mLcLength;
				if (Data.length <= 4) {
					recAppendData = Utilities.append(Data, (byte) 0);
				}
				recAppendData[4] = (byte) mTmpBuf[8];
				helper = 9;
				if ((mLcPresent == 0) && (mLePresent != 0)) {
					mTmpBuf[9] = (byte) le;
					helper = 10;
				}
			} else {
				mTmpBuf[8] = 0;
			}

			NxpLogUtils.d("", "mHelper : " + (16 - helper));
			// The input is the first helper bytes of mTmpBuf plus the data field without Le.
			// Example: counter 7, one frame with Lc 4, data d1..d4 and Le: Lc becomes 12 and the
			// input is CLA INS 00000007 P1 P2 0C d1..d4, to which Le is added below.
			if (mLcPresent == 0) {
				Iv = Utilities.append(new byte[][] { Utilities.truncate(
						mTmpBuf, 0, helper) });
			} else if (mLePresent == 0) {
				Iv = Utilities.append(
						Utilities.truncate(mTmpBuf, 0, helper),
						Utilities.truncate(recAppendData, 5, tmpLength - 5));

			} else {
				Iv = Utilities.append(Utilities.truncate(mTmpBuf, 0, helper),
						Utilities.truncate(recAppendData, 5,
								(tmpLength - 5 - 1)));

			}
			NxpLogUtils.d("", "appendMAcing: buffer " + Utilities.dumpBytes(Iv) + "Length " + Iv.length);
		} else {
			// Later frames zero mIv and append their data field, less its last byte, to
			// mPendingCmd; the last one also raises Lc by mPendingCmd[4] plus 8.
			mIv = new byte[16];
			Arrays.fill(mIv, (byte) 0);
			if (lastCmd == 1) {
				Data[4] = (byte) (mLcLength
						+ SamUtils.unsignedByteValue(new byte[] { mPendingCmd[4] }) + 8);
			}
			NxpLogUtils.d("", "pendingCommandData: " + Utilities.dumpBytes(mPendingCmd) + "Length " + mPendingCmd.length);
			Iv = Utilities.append(mPendingCmd, Utilities.truncate(Data, 5,
					(tmpLength - 5 - 1)));
		}

		if (lastCmd == 1) {
			if (!(mLcPresent == 0 || mLePresent == 0)) {
				NxpLogUtils.d("", "lastCmd 3 ");
				Iv = Utilities.append(Iv, new byte[] { (byte) le });
			}
			try {
				NxpLogUtils.d("", "buffer: " + Utilities.dumpBytes(Iv));
				// mMacKey is swapped into mSessionKey only for the CMAC, so the encryption key in
				// use afterwards is unchanged.
				byte iSessionKey[] = mSessionKey;
				mSessionKey = mMacKey;
				mMacBuffer = generateCmac(Iv);
				mSessionKey = iSessionKey;
				mMacBuffer = Utilities.getOddBytes(mMacBuffer);
				NxpLogUtils.d("", "Mac Calculated : "
						+ Utilities.dumpBytes(mMacBuffer));
			} catch (GeneralSecurityException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}

			// Placement: with Lc only or with neither, the MAC goes at the end; with Le only, MAC
			// then Le; with both, Le is removed, the MAC appended and Le put back, so the example
			// above becomes header, 4 data bytes, the 8 MAC bytes Lc reserves, and Le.
			if (!(mLcPresent == 1 && mLePresent == 1)) {
				if (mLcPresent == 1) {
					recAppendData = Utilities.append(recAppendData,
							mMacBuffer);
				} else if (mLePresent == 1) {
					recAppendData = Utilities.append(Utilities.append(
							recAppendData, mMacBuffer), (byte) le);
				} else {
					recAppendData = Utilities.append(recAppendData,
							mMacBuffer);
				}

			} else {
				recAppendData = Utilities.truncate(recAppendData, 0, recAppendData.length - 1);
				recAppendData = Utilities.append(Utilities.append(recAppendData, mMacBuffer),(byte) le);
			}

		} else {
			// A non-last frame goes out with no MAC; its input waits in mPendingCmd for the next
			// frame.
			mPendingCmd = Iv;
		}

		return recAppendData;
	}

	private byte[] applyMac(byte[] Data, byte firstCmd, byte lastCmd) {
		// Checks and strips the MAC of a type 2 response. The input begins with SW1, SW2 (0 for 90
		// AF), the four counter bytes and then the data; on the last frame the MAC is the bytes
		// just before the status word.
		byte respData[] = Data;
		int resDataLength = Data.length;
		byte mTmpBuf[] = new byte[16];
		byte macInput[];
		if (firstCmd == 1) {
			mTmpBuf[0] = Data[resDataLength - 2];
			byte temp[] = { Data[resDataLength - 2] };
			int tmp = 0;
			tmp = (int) (0L + (temp[0] & 0xffL));
			byte temp1[] = { Data[resDataLength - 1] };
			int tmp1 = 0;
			tmp1 = (int) (0L + (temp1[0] & 0xffL));
			if (tmp == 0x90 && tmp1 == 0xAF) {
				mTmpBuf[1] = 0;
			} else {
				NxpLogUtils.d("", "Else");
				mTmpBuf[1] = Data[resDataLength - 1];
			}

			mTmpBuf[2] = (byte) (mCommandCounter >> 24);
			mTmpBuf[3] = (byte) (mCommandCounter >> 16);
			mTmpBuf[4] = (byte) (mCommandCounter >> 8);
			mTmpBuf[5] = (byte) mCommandCounter;
			// Example: 12 data bytes, 8 MAC bytes and 90 00 (22 bytes) give an 18-byte input of 6
			// header bytes plus 12 data bytes; the MAC sits at offset 12, and 12 data bytes plus
			// 90 00 are returned.
			if (lastCmd == 1) {
				macInput = Utilities.append(
						Utilities.truncate(mTmpBuf, 0, 6),
						Utilities.truncate(Data, 0, resDataLength - 8 - 2)

						);
			} else {
				macInput = Utilities.append(Utilities.truncate(mTmpBuf, 0, 6),
						Utilities.truncate(Data, 0, resDataLength - 2));
			}
		} else {
			// Later frames append their data, less 8 MAC and 2 status bytes, to mPendingMacData
			// and zero mIv.
			macInput = Utilities.append(mPendingMacData, Utilities.truncate(Data,
					0, resDataLength - 8 - 2));
			mIv = new byte[16];
			Arrays.fill(mIv, (byte) 0);
		}

		if (lastCmd == 1) {
			try {
				NxpLogUtils.d("", "buffer: " + Utilities.dumpBytes(macInput));
				NxpLogUtils.d("", "buffer: " + macInput.length);
				byte iSessionKey[] = mSessionKey;
				mSessionKey = mMacKey;
				mRespMac = generateCmac(macInput);
				mSessionKey = iSessionKey;
			} catch (GeneralSecurityException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}
			mRespMac = Utilities.getOddBytes(mRespMac);
			NxpLogUtils.d("", "mPendingRespMac: "
					+ Utilities.dumpBytes(mRespMac));
			int offset = resDataLength - mRespMac.length - 2;
			byte tempData[] = Utilities.truncate(Data, offset, mRespMac.length);

			// A mismatch returns null instead of the data.
			if (Arrays.equals(mRespMac, tempData)) {
				byte pendingMac[] = Utilities.truncate(Data,
						resDataLength - 2, 2);
				respData = Utilities.append(Utilities.truncate(Data, 0, offset), pendingMac);

			} else {
				NxpLogUtils.d("", "Not equal ");
				return null;
			}
		} else {
			// A non-last frame is returned unchanged; its input waits for the next frame.
			mPendingMacData = macInput;
		}
		return respData;
	}

	private byte[] getChainingStatus(byte cmd, byte p1, byte p2,
			boolean isResponse) {

		// Used by transceive for type 1 only. Element 1 is 1 for commands 0xC1 and 0xCC and for
		// the response of 0xC5 with P2 1; element 0 stays 0 unless a key type is set and
		// full-frame mode is on. transceive uses element 0 for the MAC steps and element 1 for the
		// CRC and cipher steps.
		NxpLogUtils.d("", "" + cmd + "" + p1 + "" + p2 + "isResponse: "
				+ isResponse);
		byte[] chainingStatus = new byte[2];
		int firstCmd = 0;
		int lastCmd = 0;

		if (isResponse) {

			if (cmd == (byte) 0xC5 && p2 == 0x01)
				firstCmd = 1;

		} else {
			if (cmd == (byte) 0xC1 || cmd == (byte) 0xCC) {
				try {
					// This nested getKeyEntry runs through transceive before the outer command is
					// sent, and its failure is only logged; a type 1 entry whose byte at length-5
					// is 0xFE turns on mKucMode.
					byte entry[] = getKeyEntry(p1);
					NxpLogUtils.d("", "key entry is " + Utilities.dumpBytes(entry));
					int index = entry.length;
					byte index_value = entry[index - 5];

					if (mSamType == 1 && index_value == -2)
						mKucMode = 1;
					else
						mKucMode = 0;
				} catch (IOException e) {
					NxpLogUtils.e("", e.getMessage(), e);
				}  catch (SAMException e) {
					NxpLogUtils.e("", e.getMessage(), e);
				}
				firstCmd = 1;
			} else {
				firstCmd = 0;
			}
		}

		if ((mKeyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_INVALID)
				&& mUseFullFrame == 1) {

			// Instructions 82, 84, 88 and A4 never get element 0. For C1 and CC only responses do;
			// 0xC5 responses with P2 1, 0xCA responses at security level 2, 0xD5 responses with P1
			// 1 and 0x10 in both directions get 0; every other instruction gets 1.
			if (!(cmd == (byte) 0x82 || cmd == (byte) 0x84 || cmd == (byte) 0x88 || cmd == (byte) 0xA4)) {

				if (cmd == (byte) 0xC1 || cmd == (byte) 0xCC) {
					if (isResponse)
						lastCmd = 1;
					else
						lastCmd = 0;
				} else {
					if (cmd == (byte) 0xC5) {
						if ((p2 == 1) && isResponse)
							lastCmd = 0;
						else
							lastCmd = 1;
					} else if (cmd == (byte) 0xCA) {
						if (mSecurityLevel == 2 && isResponse) {
							lastCmd = 0;
						} else {
							lastCmd = 1;
						}
					} else if (cmd == (byte) 0xD5) {
						if ((p1 == 1) && isResponse) {
							lastCmd = 0;
						} else {
							lastCmd = 1;
						}
					} else if (cmd == (byte) 0x10) {
						lastCmd = 0;
					} else {
						lastCmd = 1;
					}
				}
			} else {
				lastCmd = 0;
			}
		} else {
			lastCmd = 0;
		}
		chainingStatus[0] = (byte) lastCmd;
		chainingStatus[1] = (byte) firstCmd;
		return chainingStatus;
	}

	private byte[] encryptAv1Frame(byte data[]) {
		// Builds a type 1 enciphered frame: sets Lc for data plus CRC plus padding, appends a CRC
		// (over the whole frame in full-frame mode, else over the data), zero-pads to the block
		// size and enciphers everything after the header from a zero IV, except in KUC mode, where
		// nothing is enciphered.
		int mdataLength = data.length;
		mLengthOption = getKeyParam((byte) 3);
		int blocklength;
		int crcLength;
		if (mKucMode == 1) {
			blocklength = 8;
			crcLength = 2;
		} else {
			int ivInfo[] = getKeyInfo(mKeyType, 0);
			blocklength = ivInfo[2];
			crcLength = ivInfo[3];
		}
		mIv = new byte[blocklength];
		Arrays.fill(mIv, (byte) 0);
		NxpLogUtils.d("", "samAV1Encrypt block length =" + blocklength
				+ " and crclength is " + crcLength);
		// Example AES128 (block 16, CRC 4) with 20 data bytes: (25 + 4 - 5) % 16 = 8, padding 16 -
		// 8 = 8, Lc = 25 + 4 + 8 - 5 = 32.
		int paddingLength = (mdataLength + crcLength - 5) % blocklength;
		NxpLogUtils.d("", "samAV1Encrypt padding length before "
				+ paddingLength);
		if (paddingLength > 0) {
			paddingLength = blocklength - paddingLength;
		}
		NxpLogUtils.d("", "samAV1Encrypt padding length after "
				+ paddingLength);
		// Lc is written before the CRC is taken, so a full-frame CRC covers the final Lc.
		data[4] = (byte) ((mdataLength + crcLength + paddingLength) - 5);

		NxpLogUtils.d("", "samAV1Encrypt data =" + Utilities.dumpBytes(data)
				+ " and length is " + data.length);
		byte mCrcbuf[] = null;
		if (mUseFullFrame == 1) {
			mCrcbuf = data;
		} else {
			mCrcbuf = Utilities.truncate(data, 5, data.length - 5);
		}
		NxpLogUtils.d("",
				"crcInput: " + Utilities.dumpBytes(mCrcbuf) + "Length: "
				+ mCrcbuf.length);
		// CRC bytes are appended least significant byte first.
		if (crcLength == 2) {
			int crc_result = Utilities.crc16(mCrcbuf);
			data = Utilities.append(data, (byte) crc_result);
			data = Utilities.append(data, (byte) (crc_result >> 8));
			NxpLogUtils.d("", "samAV1Encrypt appdata, after crc ="
					+ Utilities.dumpBytes(data) + " and length is "
					+ data.length + "Option: " + 0);
		} else {
			int crc_result = Utilities.crc32(mCrcbuf);
			data = Utilities.append(data, (byte) crc_result);
			data = Utilities.append(data, (byte) (crc_result >> 8));
			data = Utilities.append(data, (byte) (crc_result >> 16));
			data = Utilities.append(data, (byte) (crc_result >> 24));
			NxpLogUtils.d("", "samAV1Encrypt appdata, after crc ="
					+ Utilities.dumpBytes(data) + " and length is "
					+ data.length + "Option: " + 0);

		}
		byte tempData[] = Utilities.addZeroPadding(data, paddingLength);

		if (!(mKucMode == 1)) {
			try {
				byte buffer[] = Utilities.truncate(tempData, 5, tempData.length - 5);
				NxpLogUtils.d("","original: " + Utilities.dumpBytes(buffer));
				NxpLogUtils.d("","original Length: " + buffer.length);
				tempData = encrypt(buffer);
			} catch (SAMException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}

		}

		NxpLogUtils.d("", "after encryption :" + Utilities.dumpBytes(tempData));
		return Utilities.append(Utilities.truncate(data, 0, 5), tempData);
	}

	// Decrypts an AV1 response and checks the CRC of its first bytes
	private byte[] verifyAv1Response(byte[] data) {
		byte tempData[];
		// Deciphers the whole buffer with the current mIv and session key; a decipher failure or
		// CRC mismatch returns null.
		mLengthOption = getKeyParam((byte) 3);
		int ivInfo[] = getKeyInfo(mKeyType, 0);
		int crcLength = ivInfo[3];
		NxpLogUtils.d("", "Option1");
		try {
			tempData = decrypt(data);
		} catch (SAMException e) {
			NxpLogUtils.e("", e.getMessage(), e);
			tempData = null;
		} catch (GeneralSecurityException e) {
			NxpLogUtils.e("", e.getMessage(), e);
			tempData = null;
		}

		if (tempData == null)
			return null;
		// the CRC follows the first 6 deciphered bytes, least significant byte first
		int recCrcVal32;
		int recCrcVal16;

		if (crcLength == 2) {
			recCrcVal16 = (tempData[7] & 0xFF) << 8 | (tempData[6] & 0xFF);
			recCrcVal32 = 0;
		} else {
			recCrcVal32 = (tempData[7] & 0xFF) << 8 | (tempData[6] & 0xFF)
					| (tempData[8] & 0xFF) << 16 | (tempData[9] & 0xFF) << 24;
			recCrcVal16 = 0;
		}
		byte firstByte[] = new byte[6];

		if (crcLength == 2) {
			System.arraycopy(tempData, 0, firstByte, 0, 6);

			if (Utilities.crc16(firstByte) != recCrcVal16) {
				return null;
			}
		} else {
			System.arraycopy(tempData, 0, firstByte, 0, 6);

			if (Utilities.crc32(firstByte) != recCrcVal32) {
				return null;
			}
		}

		return tempData;
	}

	private byte[] appendResponseMac(byte[] data) {
		// CMAC over the bytes after the header with the current mSessionKey and mIv, reduced by
		// Utilities.getOddBytes and appended; Lc is not changed. A cipher failure returns the
		// frame without a MAC.
		byte recAppendData[] = data;
		try {
			recAppendData = Utilities.append(data,
					Utilities.getOddBytes(generateCmac(
							Utilities.truncate(data, 5, data.length - 5))));
		} catch (GeneralSecurityException e) {
			NxpLogUtils.e("", e.getMessage(), e);
		}
		return recAppendData;
	}

	private boolean getKeepIvStatus(int keyNo) {
		// Reads key entry keyNo through another exchange. The two setting bytes are the pair
		// before the last byte on type 2 and the last two bytes on type 1, combined low byte
		// first, and bit 0x4 decides the result; for example settings 04 00 give 0x0004 and true.
		NxpLogUtils.d("", "getKeepIvStatus PARAMETERS: keyNo " + keyNo);
		short keepIv = 0;
		byte keyEntry[] = null;
		byte keySettings[] = null;

		try {
			keyEntry = getKeyEntry(keyNo);
		} catch (SAMException e) {
			NxpLogUtils.e("", e.getMessage(), e);
		} catch (IOException e) {
			NxpLogUtils.e("", e.getMessage(), e);
		}
		if (mSamType == 2)
			keySettings = Arrays.copyOfRange(keyEntry, keyEntry.length - 3,
					keyEntry.length - 1);
		if (mSamType == 1)
			keySettings = Arrays.copyOfRange(keyEntry, keyEntry.length - 2,
					keyEntry.length);

		// A negative low byte sign-extends in the addition, but its low bits, and so bit 0x4, are
		// kept.
		keepIv = (short) (keySettings[1] << 8);
		keepIv = (short) (keepIv + keySettings[0]);

		if ((keepIv & 0x4) == 4) {
			if ((keepIv & 0x4) != 4)
				return false;
			else
				return true;
		} else {
			return false;
		}
	}

	public void setLogicalChannel(int channel) throws SAMException {
		// Values 4 and above are rejected; transceive adds the stored value to 0x80 for the class
		// byte.
		if (channel >= 4) {
			throw new SAMException("Logical channel must be set 0-3", 2);
		} else {
			mLogicalChannel = channel;
			return;
		}
	}

	final void detectSamType() throws SAMException, IOException {
		// Sends the version command straight on the basic channel, bypassing transceive, whose
		// handling branches on mSamType, which is not yet known here.
		SamCommand command = new SamCommand((byte) 96, (byte) 0x00);
		byte[] resp = null;
		CardChannel channel = mCard.getBasicChannel();
		CommandAPDU apdu = new CommandAPDU(command.toByteArray());
		ResponseAPDU response=null;
		try {
			response = channel.transmit(apdu);
		} catch (CardException e1) {
			NxpLogUtils.e("", e1.getMessage(), e1);
		}
		if (response != null) {
			NxpLogUtils.d("", "" + Integer.toHexString(response.getSW()));
			 byte[] respdata = response.getBytes();
			resp = Arrays.copyOfRange(respdata, 0, respdata.length - 2);
		}
		int length = (resp != null) ? resp.length : 0;

		// A 31-byte answer names the type by its last byte (0xA1 gives 1, 0xA2 gives 2, anything
		// else throws); a 30-byte answer means type 1; other lengths, including a failed transmit,
		// throw.
		if (length == 31) {
			byte sak = resp[30];
			if (sak == (byte) 0xA1) {
				mSamType = 1;
				NxpLogUtils.d("", "Halvor Response : AV1 Detected");
			} else if (sak == (byte) 0xA2) {
				mSamType = 2;
			} else {
				throw new SAMException("length error", 2);
			}
		} else if (length == 30) {
			mSamType = 1;
		} else {
			throw new SAMException("length error", 2);
		}
		// mUid gets answer bytes 14..20.
		System.arraycopy(resp, 14, mUid, 0, 7);
		NxpLogUtils.d("", "UID " + Utilities.dumpBytes(mUid));
		// With the type set, key entry 0 is read through transceive; a value of 1 in its last byte
		// (type 1) or second-to-last byte (type 2) turns on mUseFullFrame, which is never turned
		// off here.
		byte mKeyEntry[] = getKeyEntry(0);
		int tmpIndex = mKeyEntry.length;
		int mRecordFileSize = mSamType == 1 ? mKeyEntry[tmpIndex - 1]
		                                                : mKeyEntry[tmpIndex - 2];
		if (mRecordFileSize == 0x01)
			mUseFullFrame = 1;
	}

	private byte[] generateIv(int cmdResp) throws SAMException {

		// Builds a 16-byte block of four marker bytes (0x01 for commands, 0x02 for responses)
		// followed by the counter three times, big-endian, and enciphers it with the session key
		// under a zero IV. Example: counter 5 for a command gives 01010101 00000005 00000005
		// 00000005. The local array shadows the field, which is left as a zero block.
		byte mIv[] = new byte[16];
		this.mIv = new byte[16];
		Arrays.fill(this.mIv, (byte) 0);

		if (cmdResp == 1) {
			for (int i = 0; i < 4; i++) {
				mIv[i] = (byte) 0x01;
			}

			for (int i = 1; i < 4; i++) {

				mIv[i * 4] = (byte) (mCommandCounter >> 24);
				mIv[(i * 4) + 1] = (byte) (mCommandCounter >> 16);
				mIv[(i * 4) + 2] = (byte) (mCommandCounter >> 8);
				mIv[(i * 4) + 3] = (byte) mCommandCounter;

			}

		} else {
			for (int i = 0; i < 4; i++) {
				mIv[i] = (byte) 0x02;
			}

			for (int i = 1; i < 4; i++) {
				mIv[i * 4] = (byte) (mCommandCounter >> 24);
				mIv[(i * 4) + 1] = (byte) (mCommandCounter >> 16);
				mIv[(i * 4) + 2] = (byte) (mCommandCounter >> 8);
				mIv[(i * 4) + 3] = (byte) mCommandCounter;
			}
		}
		NxpLogUtils.d("", "Before encrypt IV " + Utilities.dumpBytes(mIv));
		mIv = encrypt(mIv);
		NxpLogUtils.d("", "After encrypt IV" + Utilities.dumpBytes(mIv));
		return mIv;

	}

	private byte[] checkRecMac(byte[] wRxBuffer) throws SAMException {
		// Type 1 response MAC check: for 10 or more bytes the last 8 are the received MAC,
		// compared with the first 8 bytes of the CMAC over the rest; a mismatch throws. With
		// length option 0 mIv is reset to a zero block; otherwise a CMAC as long as the block
		// becomes the next mIv. Shorter buffers come back whole.
		int wRxLength = wRxBuffer.length;
		byte recMac[] = new byte[8];
		byte calcMac[] = new byte[16];
		byte mAuthCrypto = getKeyParam((byte) 2);
		byte mKeyparam = getKeyParam((byte) 3);

		if (wRxLength >= 10) {
			wRxLength -= 8;
			System.arraycopy(wRxBuffer, wRxLength, recMac, 0, 8);
			try {
				calcMac = generateCmac(Arrays.copyOf(wRxBuffer, wRxLength));
			} catch (GeneralSecurityException e) {
				NxpLogUtils.e("", e.getMessage(), e);
			}
			int bCalcMacLen = calcMac.length;
			NxpLogUtils.d("", "bCalcMacLen " + bCalcMacLen);
			if (mKeyparam == 0)
				mIv = new byte[mAuthCrypto];
			else {
				int macTmp = calcMac.length;
				mAuthCrypto = getKeyParam((byte) 2);
				if (macTmp == mAuthCrypto) {
					System.arraycopy(calcMac, 0, mIv, 0, mAuthCrypto);
				}
			}
			if (!Arrays.equals(Arrays.copyOfRange(recMac, 0, 8), Arrays
					.copyOfRange(calcMac, 0, 8))) {
				throw new SAMException("Crypto error", 2);
			}
		}

		NxpLogUtils.d("", "pLengthOut " + wRxLength);
		NxpLogUtils.d("", "bRecMac " + Utilities.dumpBytes(recMac));
		// The returned buffer lacks the 8 MAC bytes when the check ran.
		return Arrays.copyOf(wRxBuffer, wRxLength);
	}
}
