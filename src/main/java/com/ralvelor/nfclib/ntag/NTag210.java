package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Class provides top level APIs to operate on Various derivatives
 *        of NTag type NFC VC Cards.
 */

public class NTag210 extends NTag implements INTag210{

	/**
	 * Used as a length argument to decodeString and ORed into an offset.
	 */
	static private int defaultLimit = 21;
	/**
	 * inner class to store various parameters describing an NTag ICs details
	 * 
	 * 
	 */

	public class CardDetails {

		/**
		 * ID of the vendor who has manufactured this card
		 */
		public int vendorID = -1;
		/**
		 * Name of card
		 */
		public String cardName = "";

		/**
		 * Delivery type of card
		 */
		public String deliveryType = "";

		/**
		 * uid of the card
		 */
		public byte[] uid = null;

		/**
		 * Maximum number of bytes reader supports for a single transceive call
		 * for exchanging data with the card
		 */
		public int maxTranscieveLength = -1;

		/**
		 * Total number of bytes of the card
		 */
		public int totalMemory = -1;

		/**
		 * Version number of the card
		 */
		public byte[] version = null;

		/**
		 * Total number of bytes a user can use
		 */
		public int userMemory = 0;

		/**
		 * Answer to Request for card (atqa bytes)
		 */
		public byte[] atqa = null;

		/**
		 * Select acknowledge (sak) byte of the card
		 */
		public short sak = 0;
	}

	private String originalityKey;
	
	private static final byte[] scrambleTable = new byte[]{'Y', 'Z', -42, -69, 4, 8, -12, 14, 'D', -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, 50, -21, -11, 1, -6, 6, 'F', -36, -31, -18, 13, 'C', -51, -20, 3, -4, 'C', -48, -32, 1, -14, 'X', -27, -7, '!', -27, 26, 0, -2, -1, -23, 22, -21, -18, -7, 20, 22, -22, -26, 2, -5, 3, -12, 'S', -74, -11, 'R', -42, -46, 20, -12, 2, 4, 'C', -13, 11, -66, -3, -1, -3, -12, -5, 18, -2, -11, 6, 'D', -87, 20, -12, -10, 15, -15, 'R', -66, -18, 12, 'D', -71, -13, 2, 1, 'L', -17, -1, -57, 'G', -85, 4, 'N', -17, -8, -50, -7, 18, -7, -56, 4, 14, 'D', -49, -32, -5, 9, -12, 10, -7, 0, 'M', -74, -6, 'M', -66, '@', -78, 3, -10, -1, 2, -4, 'Q', -81, 14, -7, 1, 'D', -84, 10, -8, -7, 8, 7, 'C', -67, -4, 'D', -67, -4, -16, -4, 17, -1, -10, 'M', -17, 15, -66, -14, 9, 'C', -20, -32, 1, -14, 'X', -25, 23, -35, -56, 4, 14, 'D', -9, 7, -19, 17, -49, -18, -7, 1, -15, 'R', -10, 8, -68, -13, 0, 7, -4, 1, -15, 2, 16, -20, 10, -7, 0, 'M', -67, -24, 4, 14, -15, 'R', -66, -18, 12, 'D', -66, -12, -1, -4, -9, 17, 0, 53, -28, 8, -12, 10, -6, 6, 'F', -49, -18, -7, 1, 'D', -29, -10, -1, 2, -4, 'Q', -49, -18, -7, 1, 'D', -34, -36, -1, -15, 12, -15, -1, 'R', -74, -11, 'R', -74, -6, -9, 20, -12, 2, 4, 'C', -13, 11, -1, -66, -3, -1, -3, -12, -5, 14, 0, 'C', -87, 20, -12, -10, 15, -15, 'R', -66, -18, 12, 'D', -71, -13, 2, 1, 'L', -17, -5, -53, 'G', -85, 4, 'N', -17, -20, -38, -51, -20, -13, -5, 11, -10, 12, -15, 'R', -34, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, '?', -18, -19, -1, -5, 7, -4, 13, 'C', -77, 6, -10, 6, -14, 11, 'G', -74, -11, 'R', -79, -2, -6, 'S', -87, 20, -12, 2, 4, 'C', -1, -55, -12, -12, 2, 4, 'C', -87, 20, -12, -10, 15, -15, 'R', -71, -10, -4, 'Q', -81, -8, 18, 'C', -74, -11, 'R', -20, 0, 17, -67, -8, -12, 'E', 38, -45, 2, 1, 28, -18, -7, 1, '#', -36, -1, -15, 12, -15, -1, 'R', -74, -11, 'R', -42, -46, 20, -12, 2, 4, 'C', -13, 11, -66, -3, -1, -3, -12, -5, 18, -2, -11, 6, 'D', -87, 20, -12, -10, 15, -15, 'R', -66, -18, 12, 'D', -71, -13, 2, 1, 'L', -17, -1, -57, 'G', -85, 4, 'N', -39, -1, -35, -4, 11, -9, 26, -18, -7, 1, 'D', -51, 12, -15, -3, 8, -9, 0, -3, 17, -1, -3, -15, -1, -20, 3, -4, -6, -6, 6, 'F', -49, -18, -7, 1, 'D', 14, -3, -9, 42, -77, 6, -10, 6, -14, 11, 'G', -38, -46, -1, 2, -4, 'C', -5, -1, -6, 4, -18, 19, -17, 13, -6, 1, -15, 16, -18, 16, -17, -4, 0, 17, -18, 0, 17, 0, -22, 15, -16, -2, 14, -3, -10, 12, -6, -1, -10, 16, -19, 16, 1, -3, -19, 1, 12, -14, 16, -3, 0, -2, -7, 5, -19, 12, -2, -13, 0, 18, -9, -14, 0, 15, -14, -4, 12, -11, -2, 12, 4, -37, -12, 11, 2, -14, 'Q', -49, -18, -19, -1, -5, 7, -4, 13, 'C', -77, 6, -10, 6, -14, 11, 'G', -80, -4, 'Q', -49, -18, -19, -1, -5, 7, -4, 13, 'C', -34, -35, -9, 74, -77, 6, -10, 6, -14, 11, 'G', -74, -11, 'R', -79, -2, -6, 'S', -87, 20, -12, 2, 4, 'C', -1, -55, -12, -12, 2, 4, 'C', -87, 20, -12, -10, 15, -15, 'R', -71, -10, -4, 'Q', -81, -8, 18, 'C', -74, -11, 'R', -20, 0, 17, -67, -8, -12, 'S', -66, -14, 9, 'C', -81, 14, -3, -9, 74, -74, -11, 'R', -18, -6, 21, -67, -8, -12, 'E', -18, -19, -1, -5, 7, -4, 13, 'C', -34, -35, -9, -4, -2, -9, 10, 6, 0, -4, 1, -9, 7, -10, -7, 'S', -70, -14, -1, 2, -4, 'C'};
	
	
	/**
	 * Only the lower bound of the mirror page uses this; fastRead's startPage parameter shadows
	 * it.
	 */
	private int startPage = 2;
	
	

	/**
	 * The page which holds the 4 byte password
	 */
	int passwordPage = 18;
	/**
	 * The page which holds the password PACK by 2 bytes and a proprietary 2
	 * bytes set to 00h 00h
	 */
	int packPage = 19;
	private int accessPage = 2;
	int configPage = 16;
	private int defaultPage = 0;
	/**
	 * the version bytes of the card
	 */
	static byte[] version = null;

	byte[] lockBytes = null;

	private boolean authenticated;

	/**
	 * The layout is 80 pages in total, user pages 4 to 15, and configuration, password and pack in
	 * pages 16, 18 and 19. maxPage 19 is the highest of these.
	 */
	NTag210(CustomModules customModules) {
		super(customModules);
		originalityKey = decodeString((byte) scrambleTable[206], 174, (byte) (scrambleTable[333] - 1));
		numberOfPages = 80;
		maxNdefLength = 48;
		tagCapacity = 20;
		dataAreaSize = 12;
		firstUserPage = 4;
		lastUserPage = 15;
		maxPage = 19;
		type = INTag.NTagType.NTAG210;
		deliveryType = decodeString((byte) - scrambleTable[72],636,scrambleTable[34]);
		authenticated = false;
		// version is static, so each new instance overwrites the value shared by all instances.
		version = NTagFactory.signatureNtag210;
	}

	/**
	 * Returns the details of this card
	 */
	@Override
	public CardDetails getCardDetails() {
		CardDetails cardInfo = new CardDetails();
		cardInfo.userMemory = maxNdefLength;
		cardInfo.totalMemory = numberOfPages;
		cardInfo.version = version;
		cardInfo.cardName = getTagName();
		cardInfo.deliveryType = getTagDeliveryType();
		cardInfo.vendorID = 0x04;
		ProtocolDetails protoDetails = getReader()
				.getProtocolDetails();
		// Without protocol details, uid, atqa and sak keep their defaults and maxTranscieveLength
		// stays -1.
		if (protoDetails != null) {
			cardInfo.uid = protoDetails.uid;

			cardInfo.atqa = protoDetails.atqa;
			cardInfo.sak = protoDetails.sak;
			cardInfo.maxTranscieveLength = protoDetails.maxTransceiveLength;
		}
		return cardInfo;
	}

	/**
	 * This method initializes the password of nfc chip type
	 * 
	 * @param password
	 *            new programming password to be initiated for password
	 *            protection
	 * @param pack
	 *            new programming pack that has to be used for authentication
	 *            purpose
	 */
	@Override
	public void programPWDPack(byte[] password, byte[] pack)
			throws SmartCardException, IOException {
		// The password must fill exactly one 4-byte page and the pack must be exactly 2 bytes. A
		// null array throws before anything is written.
		if (password.length != 4 || pack.length != 2) {
			byte key = (byte) -scrambleTable[574];
			short offset = (short) (key | 0x48);
			throw new SmartCardException(decodeString(key,offset,(byte)(offset - 3)),(byte)2);
		}
		writePageVerified(passwordPage, password, false);
		// copyOfRange past the end of a 2-byte pack pads with two zero bytes, so the page is
		// written as PACK followed by 00h 00h.
		writePageVerified(packPage, Arrays.copyOfRange(pack, 0, 4), false);
	}

	/**
	 * Enables the UID mirror or disables mirroring. Other mirror types are
	 * ignored.
	 * 
	 * @param mirrorType
	 *            the type of mirroring
	 * @param mirrorPage
	 *            sets the mirror page where the mirrored data is stored
	 * @param byteOffset
	 *            sets the byte position within the defined page where the
	 *            mirror shall start
	 */

	@Override
	public void enableMirroring(MirrorType mirrorType, int mirrorPage,
			byte byteOffset) throws SmartCardException, IOException {
		int higherMirrorLimit = 12;
		if (mirrorType != MirrorType.UID_ASCII_MIRROR
				&& mirrorType != MirrorType.NO_ASCII_MIRROR) {
			// Counter mirror types return without touching the tag.
			return;
		} else if (mirrorType != MirrorType.NO_ASCII_MIRROR) {
			// The mirror page must lie between startPage + 1 (3) and 12.
			if (mirrorPage < startPage + 1 || mirrorPage > higherMirrorLimit) {
				throw new SmartCardException(decodeString((byte)-scrambleTable[395],441,(byte)(scrambleTable[137]+1)),(byte)2);
			}
			if (byteOffset > 3 || byteOffset < 0) {
				byte key = (byte) -scrambleTable[253];
				throw new SmartCardException(decodeString(key,(short)(key | 0x211),(byte)-scrambleTable[17]),(byte)2);
			}
		}
		// cachedData holds the config data from configPage onward. Later steps index up to byte 7,
		// so it needs at least 8 bytes.
		if (cachedData == null) {
			cachedData = read(configPage);
		}
		byte[] newContent = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);
		if (mirrorType == MirrorType.UID_ASCII_MIRROR) {
			// Byte 0 is rebuilt, so its other bits are cleared. The mirror type goes into bits 6
			// and 7 and byteOffset into bits 4 and 5; for example, offset 2 gives 0x60.
			newContent[0] = (byte) (MirrorType.getValue(mirrorType) << 6);
			newContent[0] = (byte) (newContent[0] | (byte) ((byteOffset) << 4));
			newContent[2] = (byte) mirrorPage;
		} else {
			newContent[0] = 0;
			// Disabling clears both the mirror byte and the mirror page.
			newContent[2] = 0;
		}
		writePageVerified(configPage,
				Arrays.copyOfRange(newContent, 0, 4), true);
		// The cache is replaced only after the write returns. If the write throws, the old content
		// is kept.
		cachedData = newContent;
	}

	/**
	 * This command sets the page where the mirrored data is stored.
	 * 
	 * @param mirrorPage
	 *            sets the mirror page where the mirrored data is stored
	 */
	@Override
	public void setMirrorPage(int mirrorPage) throws SmartCardException,
			IOException {
		int higherMirrorLimit = 12;
		if (mirrorPage < startPage + 1 || mirrorPage > higherMirrorLimit) {
			throw new SmartCardException(decodeString((byte)-scrambleTable[395],441,(byte)(scrambleTable[137]+1)),(byte)2);
		}
		if (cachedData == null) {
			cachedData = read(configPage);
		}
		byte[] newContent = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);
		newContent[2] = (byte) mirrorPage;
		writePageVerified(configPage,
				Arrays.copyOfRange(newContent, 0, 4), true);
		cachedData = newContent;
	}

	/**
	 * This command is used to trigger the memory area protection with
	 * password-based authentication for Ntag21X
	 * 
	 * @param enablePP
	 *            set true to trigger the memory areas protection with password
	 *            based authentication
	 * @param authPage
	 *            sets the first page on which has to be protected by password
	 *            based authentication
	 */

	@Override
	public void enablePasswordProtection(boolean enablePP, int authPage)
			throws SmartCardException, IOException {
		// authPage must fit in one unsigned byte, because it is stored in byte 3.
		if (authPage < 0 || authPage > 0xFF) {
			throw new SmartCardException(decodeString((byte)scrambleTable[132],289,(byte)(scrambleTable[333]-1)),(byte)2);
		}
		if (cachedData == null) {
			cachedData = read(configPage);
		}
		byte[] newContent = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);
		newContent[3] = (byte) authPage;
		writePageVerified(configPage,
				Arrays.copyOfRange(newContent, 0, 4), true);
		// Enabling keeps the other bits of byte 4. Disabling clears the whole byte, including any
		// limit bits set by setNegativePwdLimit.
		if (enablePP) {
			newContent[4] = (byte) (newContent[4] | 0x80);
		} else {
			newContent[4] = 0x00;
		}
		// The two pages are written one after the other. If this second write throws, the first
		// page is already changed and cachedData still holds the old content.
		writePageVerified(configPage + 1,
				Arrays.copyOfRange(newContent, 4, 8), true);
		cachedData = newContent;
	}
	/**
	 * This method sets the limit of negative password attempts for Ntag21X
	 * 
	 * @param limit
	 *            value of the limit
	 */
	@Override
	public void setNegativePwdLimit(byte limit) throws SmartCardException,
			IOException {
		
		// The limit must fit in the low three bits, 0 to 7.
		if (limit < 0x00 || limit > 0x07) {
			byte key = (byte) scrambleTable[106];
			throw new SmartCardException(decodeString(key,(short)(key | 0x220),(byte)-scrambleTable[9]),(byte)2);
		}
		if (cachedData == null) {
			cachedData = read(configPage);
		}
		byte[] newContent = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);
		// The limit is ORed in, so bits already set stay set. For example, existing low bits 0x05
		// with limit 0x02 give 0x07.
		newContent[4] = (byte) (newContent[4] | limit);
		writePageVerified(configPage + 1,
				Arrays.copyOfRange(newContent, 4, 8), true);
		cachedData = newContent;
	}

	/**
	 * This method authenticate the user after calling enablePasswordProtection
	 * 
	 * @param password
	 *            user 4 byte programed password
	 * @param pack
	 *            user 2 byte expected pack
	 */
	@Override
	public void authenticatePwd(byte[] password, byte[] pack)
			throws SmartCardException, IOException {
		if (password.length != 4) {
			throw new SmartCardException(decodeString((byte)-scrambleTable[41],(short)(328|defaultLimit),(byte)-scrambleTable[109]),(byte)2);
		}
		// Sends command 0x1B followed by the 4 password bytes. The tag answers with its 2-byte
		// PACK.
		byte[] response = transceive(modules
				.getUtility().append(new byte[][] { { 0x1B }, password }));
		if (response.length != 2) {
			byte key = (byte) -scrambleTable[41];
			throw new SmartCardException(decodeString(key,(short)(key | 0x8f),(byte)scrambleTable[7]),(byte)1);
		} else {
			// A pack argument that is not exactly 2 bytes can never equal the response, so it
			// always fails here.
			if (!Arrays.equals(response, pack)) {
				throw new SmartCardException(decodeString((byte)-scrambleTable[41],(short)scrambleTable[51],(byte)-scrambleTable[46]),(byte)1);
			}
			authenticated=true;
		}
	}
	/**
	 * This method retrieve version bytes of the card.
	 */
	@Override
	public byte[] getVersion() throws SmartCardException, IOException {
		byte[] cmd = new byte[1];
		// Command 0x60 returns the version bytes.
		cmd[0] = (byte) 0x60;
		return transceive(cmd);
	}
	/**
	 * This command includes the configuration pages in the password protected
	 * area or moves them out of it.
	 * 
	 * @param enableConfigPP
	 *            set true to trigger the configuration memory areas protection
	 *            with password based
	 */
	@Override
	public void enableConfigPwdProtection(boolean enableConfigPP)
			throws SmartCardException, IOException {

		if (cachedData == null) {
			cachedData = read(configPage);
		}
		byte[] newContent = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);
		int firstProtectedPage = modules
				.getUtility().bytesToInt(new byte[] { newContent[3] });
		if (enableConfigPP) {
			// Only lowers the first protected page; one already at or below configPage is kept.
			if (firstProtectedPage > configPage) {
				newContent[3] = (byte) configPage;
			}
			writePageVerified(configPage,
					Arrays.copyOfRange(newContent, 0, 4), true);
		} else {
			if (firstProtectedPage <= configPage) {
				// configPage + 4 is 20, past maxPage 19, so no page is left inside the protected
				// area.
				newContent[3] = (byte) (configPage + 4);
			}
			writePageVerified(configPage,
					Arrays.copyOfRange(newContent, 0, 4), true);
		}
		cachedData = newContent;
	}

	/**
	 * This command allows read the originality signature of the NTAG 21x.
	 */
	@Override
	public byte[] readSignature() throws SmartCardException, IOException {
		byte[] cmd = new byte[2];
		// Command 0x3C with address 0x00 reads the originality signature.
		cmd[0] = (byte) 0x3c;
		cmd[1] = (byte) 0x00;
		return transceive(cmd);
	}

	/**
	 * This command reads the pages from startPage to endPage with a single
	 * command.
	 * 
	 * @param startPage
	 *            Lowest page number.
	 * @param endPage
	 *            Highest page number
	 * @return success returns the page data
	 */
	@Override
	public byte[] fastRead(int startPage, int endPage)
			throws SmartCardException, IOException {
		// Only the first and last pages are checked, not the pages in between.
		checkPageAddress(startPage);
		checkPageAddress(endPage);
		handleAccess(startPage, true);
		handleAccess(endPage, true);
		byte[] cmd = new byte[3];
		// Command 0x3A reads all pages from startPage to endPage in one exchange.
		cmd[0] = (byte) 0x3a;
		cmd[1] = (byte) startPage;
		cmd[2] = (byte) endPage;
		return transceive(cmd);
	}

	/**
	 * This method performs originality check on an NTAG IC
	 * 
	 * @return <b>true</b> if the originality check is successful, <br>
	 *         <b>false</b> if originality check failed.
	 * 
	 */
	@Override
	public boolean doOriginalityCheck() throws NoSuchAlgorithmException,
			SmartCardException, IOException {
		// Verifies the ECDSA signature read from the tag against the UID with the key decoded in
		// the constructor.
		return modules.getCrypto().checkEcdaSignature(originalityKey,
				readSignature(), getUID());
	}

	/**
	 * get the config bytes array from NTAG
	 */
	@Override
	public byte[] getConfigBytes() throws SmartCardException, IOException {
		byte[] content = null;
		if (cachedData == null) {
			content = read(configPage);
			cachedData = content;
			// Returns a copy of the first 8 bytes, so callers cannot change the cache.
			return Arrays.copyOfRange(cachedData, 0, 8);
		} else {
			return Arrays.copyOfRange(cachedData, 0, 8);
		}
	}

	/**
	 * write the config bytes array into the NTAG
	 */
	@Override
	public void writeConfigBytes(byte[] new8bytes) throws SmartCardException,
			IOException {
		if (new8bytes.length != 8) {
			throw new SmartCardException(decodeString((byte)47,508,(byte)-scrambleTable[17]),(byte)2);
		}
		byte[] original = null;
		original = Arrays.copyOfRange(new8bytes, 0, 4);
		writePageVerified(configPage, original, true);
		original = Arrays.copyOfRange(new8bytes, 4, 8);
		writePageVerified(configPage + 1, original, true);
		// After this, cachedData holds exactly these 8 bytes.
		cachedData = Arrays.copyOfRange(new8bytes, 0, new8bytes.length);
	}

	/**
	 * Rejects access to pages from the first protected page on unless the
	 * password was authenticated.
	 */
	@Override
	final void handleAccess(int page, boolean read) throws SmartCardException,
			IOException {
		// Once a password has matched, this object skips every access check for the rest of its
		// life.
		if(authenticated){
			return;
		}
		if (cachedData == null) {
			// Uses the raw READ command 0x30 on configPage to fill the cache.
			cachedData = transceive(new byte[] { (byte) 0x30,
					(byte) configPage });
		}
		byte[] newContent = Arrays.copyOfRange(cachedData, 0,
				cachedData.length);
		// Pages below byte 3 of the config data are outside the protected area and fall back to
		// the base check. Every page from byte 3 on is rejected until authentication succeeds,
		// except reads while bit 0x80 of byte 4 is clear, which also fall back to the base check.
		if (page < modules.getUtility().bytesToInt(new byte[] { newContent[3] })) {
			super.handleAccess(page, read);
		} else {
			if (read && (newContent[4] & (byte) 0x80) == 0) {
				super.handleAccess(page, read);
				return;
			}
			// Only the message differs: a read while bit 0x80 of byte 4 is set gets one text, and
			// a write gets the other. Both cases throw.
			if (read
					&& (newContent[4] & (byte) 0x80) == (byte) 0x80) {
				throw new SmartCardException(decodeString((byte)scrambleTable[24],203,(byte)scrambleTable[127])+ page
						+ decodeString((byte)scrambleTable[51],(short)(scrambleTable[51] | 0x175),(byte)defaultLimit), (byte)2);
			}
			throw new SmartCardException(decodeString((byte)-scrambleTable[363],453,(byte)scrambleTable[127]) + page
					+ decodeString((byte)scrambleTable[51],(short)(scrambleTable[51] | 0x175),(byte)defaultLimit), (byte)2);
		}
	}
	
	/**
	 * This method sets the static lock bytes in order to make card read only
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) -scrambleTable[72], 566, (byte) scrambleTable[51]),decodeString((byte) -scrambleTable[395], 658, (byte) scrambleTable[514]));
		byte[] newlockBytes = null;
		// lockBytes is read once and reused on later calls.
		if (lockBytes == null) {
			lockBytes = read(2);
		}
		newlockBytes = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
		// Only adds bits on the lock bytes of page 2: the upper four bits of byte 2 and all of
		// byte 3.
		newlockBytes[2] = (byte) (newlockBytes[2] | (byte) 0xF0);
		newlockBytes[3] = (byte) (newlockBytes[3] | (byte) 0xFF);
		writePageVerified((byte) 2, Arrays.copyOfRange(newlockBytes, 0, 4), true);
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) -scrambleTable[72], 566, (byte) scrambleTable[51]),decodeString((byte)-scrambleTable[91],679,(byte)scrambleTable[86]) + "true");
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) -scrambleTable[72], 566, (byte) scrambleTable[51]),decodeString((byte) scrambleTable[106],224,(byte)scrambleTable[86]));
	}
	
	
	/**
	 * This method returns status of requested page
	 * @param page to check for Lock
	 */
	@Override
	public boolean isPageLocked(int page) throws SmartCardException,IOException{
		return  super.isPageLocked(page);
	}
	
	/**
	 * This method lock CC & all static pages along with Lock bytes
	 * @exception SmartCardException
	 * @exception IOException
	 */
	@Override
	public void disableLockingAndConfiguration()throws SmartCardException, IOException{
		// The static pages are locked before the configuration is locked.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheConfiguration();
	}
	
	/**
	 * This method lock Configuration bytes 
	 * @exception SmartCardException
	 * @exception IOException
	 */
	@Override
	public void lockTheConfiguration() throws SmartCardException, IOException {
		byte[] newContent = null;
		// Reads the page from the tag instead of using cachedData, and does not update the cache.
		byte[] content = read(configPage + 1);
		newContent =Arrays.copyOfRange(content, 0, content.length);
		// Sets bit 0x40 of the first byte of page configPage + 1 and keeps the other bits.
		newContent[0] = (byte)(newContent[0] | (byte)0x40);
		writePageVerified(configPage + 1,Arrays.copyOfRange(newContent, 0, 4), true);
	}
	/**
	 * Rebuilds a string from scrambleTable: the first byte is key + 32, and each later byte is the
	 * previous one minus the next table entry minus 1, starting at index 683 - offset. The result
	 * always has len + 4 characters and reads len + 3 entries, so 683 - offset + len + 2 must be a
	 * valid index. For example, len 3 gives 7 characters from 6 entries.
	 */
	private static String decodeString(byte key, int offset, int len) {
		byte buffer[] = new byte[len + 4];
		int last = len + 3;
		int position = 683 - offset;
		int value = key + 32;
		for (int i = 0; ; i++) {
			buffer[i] = (byte) value;
			if (i == last) {
				// The hibyte constructor sets the upper byte of every char to 0, and intern
				// returns one shared instance for equal strings.
				return new String(buffer, 0).intern();
			}
			value = value - scrambleTable[position++] - 1;
		}
	}
	/**
	 * enableMirroring acts only on NO_ASCII_MIRROR and UID_ASCII_MIRROR.
	 */
	public enum MirrorType {
		NO_ASCII_MIRROR((byte) (0x00)), UID_ASCII_MIRROR((byte) (0x01)), NFC_CNT_ASCII_MIRROR(
				(byte) (0x02)), UID_NFC_CNT_ASCII_MIRROR((byte) (0x03));
		private byte value = 0x00;

		private MirrorType(byte value) {
			this.value = value;
		}

		static byte getValue(MirrorType mirrorOption) {
			return (mirrorOption.value);
		}
	}
}
