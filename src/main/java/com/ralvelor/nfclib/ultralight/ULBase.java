/*
 * Carries out the Ultralight operations shared by every variant over a transceive module:
 * single-page reads (command 0x30) and writes (0xA2), lock bits in page 2, Type 2 Tag formatting,
 * and NDEF TLV read and write. Every tag access goes through
 * customModules.getTransceive().apduExchange. Page checks use the fields lastPage,
 * lockStart/lockEnd and userStart/userEnd, which start at 0 here, so with the defaults only page 0
 * passes isValidPage. After lock operations the four bytes of page 2 are held in cache, so
 * isPageLocked can skip the tag. writeNDEF calls formatT2T, which calls clear and writes page 3,
 * before it writes the message from page 4. All log texts and exception messages are built at
 * runtime by decode from TABLE.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * The Class ULBase. Provides methods of the common(supported by all
 * Ultralight/NTag variants) features of Ultralight/NTag. The implemented class
 * extending this class abstracts the dynamic part
 * 
 */
public abstract class ULBase implements IUltralightBase {

    /** The modules object. */
    CustomModules customModules;
    /**
     * Last known copy of page 2, whose bytes 2 and 3 are the static lock bytes; null until
     * isPageLocked, lockPage or blockStaticLocking fills it. lockPage and isPageLocked store 4
     * bytes, while blockStaticLocking may store the whole read response.
     */
    byte[] cache = null;
    /**
     * Set to the same array as cache inside isPageLocked just before the lock bit is tested.
     */
    private byte[] pageData = null;
    /**
     * Read only by decode, which walks it from an offset derived from its seed argument; several
     * calls also take single entries as decode arguments.
     */
    private static final byte[] TABLE = {95, 114, -76, -94, -19, 4, -3, 68, -44, -21, -18, -1, 84, -48, -17, -6, 2, 69,
            -46, -39, 8, 11, -3, -13, 81, -25, 26, -9, 7, 4, -17, 13, 1, 36, -45, 8, -8, -2, -3, -7, -30, -17, 14, 68,
            -68, -5, 5, 68, -78, -1, -5, 84, -80, 15, -18, 0, 83, -46, -10, 8, 48, -47, -35, 9, 2, -2, -5, 13, -11, 3,
            -11, -5, 89, -67, -5, 3, 2, -8, 75, -72, 3, -9, 11, -2, 69, -89, 10, -6, 85, -67, 2, -13, 0, -1, -5, 84,
            -85, 2, 14, 69, -84, 12, -1, -10, 83, -76, 3, 7, -16, 17, -17, -7, -10, -3, 12, -8, 24, -33, 19, -19, 11, 6,
            23, -35, 12, -8, 2, -5, 7, 71, 0, -73, -10, 83, -46, -33, -5, 84, -80, 1, -4, 0, 10, 7, -10, 7, 69, -70, -9,
            -3, 82, -84, 12, 3, 69, -80, 15, -6, 2, 69, -65, -3, 0, -14, 13, -14, 0, 83, -71, -11, 13, 4, -19, 15, -13,
            82, -84, 12, 7, -13, 78, -17, -4, 21, -79, -3, 82, -76, 7, -14, 0, 83, -84, 12, 7, -13, 78, -19, 7, 12, -85,
            2, 14, 69, -66, -10, -3, 12, -8, 39, -53, 11, 13, -12, 4, 6, 23, -35, 12, -8, 2, -5, 7, 71, -65, -15, 7, 59,
            2, -15, -1, 12, 5, -10, -3, 12, -8, 24, -33, 19, -19, 11, 6, 23, -35, 12, -8, 2, -5, 7, 71, 0, -50, 13, -14,
            -2, 9, -8, 1, -2, 18, 0, -2, -14, 0, -30, -15, 84, -52, -27, -5, 19, -11, 76, -45, -24, -8, -2, -3, -7, 13,
            4, -3, 36, -33, -11, 0, 44, -36, 3, -19, 19, -9, -3, 5, 12, -19, 52, -52, 34, -34, 5, 9, -11, 15, 69, -50,
            13, -14, -2, 9, -8, 26, 26, -51, -2, 18, 0, -2, -14, 0, 51, -42, 83, -54, -11, -11, 3, 5, 68, -50, -19, 4,
            -3, 68, -48, -17, -6, 2, 69, -48, -17, -17, 17, -12, 8, -15, 15, -13, -1, 57, 26, -48, -17, -6, 2, 69, -46,
            -39, 8, 11, -3, -13, 56, 26, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -35, 35, -46, 10, -1, -1, 38, -51, -22,
            -17, 21, 69, -77, -8, 2, -1, 84, -66, -3, 69, -76, 7, -14, 0, 83, -84, 12, 7, -13, 78, -17, -2, -4, 23, -34,
            -55, 5, 15, -14, -30, -15, 84, -53, -30, 14, -13, 82, -45, -24, -8, -2, -3, -7, 89, -38, -35, -9, -1, -1,
            84, -48, -17, -6, 2, 43, 26, -35, 12, -8, 27, -17, -6, 2, 69, -48, -17, -17, 17, -12, 8, -15, 15, -13, 56,
            26, -48, -17, -6, 2, 23, -33, 53, 26, -30, -15, 32, -37, 9, 11, 69, -50, 13, -14, -2, 9, -8, 26, 26, -77,
            25, -13, -6, 19, -37, 9, 11, 43, 26, -27, -5, 19, -11, 76, -45, -24, -8, -2, -3, -7, 89, -51, -22, -17, 21,
            43, 26, -10, -3, 12, -8, 24, -33, 19, -19, 11, 6, 23, -35, 12, -8, 2, -5, 7, 71, -48, 15, -17, 17, -12, 8,
            -15, 15, -13, -1, 25, 26, -65, -3, 0, -14, 13, -14, 0, 57, 26, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -35,
            -37, -8, 21, -11, 3, 5, 68, -48, -17, -6, 2, 69, -46, -39, 8, 11, -3, -13, -42, 83, -48, -17, -6, 2, 25,
            -35, 12, -8, 6, 1, 68, -48, -17, -17, 17, -12, 8, -15, 15, -13, 56, 26, -48, -17, -6, 2, 23, -33, 53, 26,
            -37, -8, 21, -11, 3, 5, 68, -48, -17, -6, 2, 69, -46, -39, 8, 11, -3, -13, 82, 2, -15, -1, 12, 5, 36, -50,
            13, -14, -2, 9, -8, 26, 26, -30, -15, 84, -53, -30, 14, -13, 82, -45, -24, -8, -2, -3, -7, 89, -44, -21,
            -18, -1, 84, -48, -17, -6, 2, 43, 26, -29, -19, 19, 65, -76, 7, -9, 7, -13, 12, 72, -51, -21, -7, -6, 9, 8,
            68, -66, -3, 69, -20, 20, -66, -23, 5, 15, -14, -12, 1, 8, -3, 2, 16, -27, 9, -11, 15, 43, 26, -36, -29,
            -19, 19, 65, -84, 5, 79, -66, -3, 69, -84, 2, 17, -13, -5, 16, -6, -13, 17, 1, 42, 26, 10, -1, -1, 38, -45,
            -24, -14, 0, 18, -6, 2, 69, -44, -25, -9, 7, -13, 12, 72, -84, 5, 79, -66, -3, 69, -50, -19, 4, -3, 68, -26,
            26, -30, -15, 84, -53, -30, 14, -13, 82, -45, -24, -8, -2, -3, -7, 89, -47, -23, 70, -52, -13, -6, 45, 26,
            -19, 4, -3, 68, -38, -35, -9, -1, -1, 84, -48, -17, -6, 2, 69, -46, -39, 8, 11, -3, -13, 81, -25, 26, -19,
            4, -3, 68, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 25, 26, -83, -1, 19, -17, -2, 36, -17, -6, 2, 43, 26,
            -19, 4, -3, 68, -48, -17, -17, 17, -12, 8, -15, 15, -13, 56, 26, -48, -17, -6, 2, 23, -33, 53, 26, -10, 51,
            -52, 34, -34, -27, 9, -11, 15, 23, 10, -1, -1, 38, -48, 15, -17, 17, -12, 8, -15, 15, -13, 24, 26, -46, -22,
            -1, -1, 25, -24, -14, 0, 18, -6, 2, 69, -77, -6, 12, 45, 26, -27, 9, -11, 11, -5, 7, 71, -84, 12, 3, 69,
            -67, -12, 1, 8, -3, 2, -14, 3, 17, -19, 11, -6, 1, 78, -73, -10, 83, -70, 5, -8, -3, 7, 1, 54, 0, 0, -42,
            83, -54, -11, -11, 3, 5, 68, -55, -27, 9, -11, 15, 69, -48, -17, -6, 2, 69, -48, -17, -17, 17, -12, 8, -15,
            15, -13, -1, 57, 26, -48, -17, -6, 2, 23, -33, 53, 26, 3, -19, 19, -27, -5, 19, -11, 76, -36, -29, -19, 19,
            65, -87, 5, 9, -11, 15, 69, -76, 7, -9, 7, -13, 12, 72, -73, -10, 0, -2, 16, 68, -9, 10, 20, -17, -6, 2, 43,
            26, -23, -8, 2, 17, -11, 3, 2, -1, -12, -27, 9, -11, 15, 69, -48, -17, -17, 17, -12, 8, -15, 15, -13, -1,
            57, 26, -48, -17, -6, 2, 23, -33, 53, 26, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -37, -17, 37, 5, 9, -11,
            15, 69, -48, 15, -17, 17, -12, 8, -15, 15, -13, -1, 25, 26, -65, -3, 0, -14, 13, -14, 0, 57, 26, -33, 79,
            -46, -22, -1, -1, 70, -45, -24, -14, 0, 18, -6, 2, 69, -52, 8, -10, 54, -73, -10, 83, -70, -9, -6, 7, 10,
            68, -12, 12, -35, -30, -17, 14, 68, -73, -10, 83, -78, -1, -5, 84, -78, 10, -1, -1, 70, -70, -9, -3, 5, 12,
            -19, 15, 0, 1, 54, -10, 5, -10, 8, -17, -6, 2, 69, -65, -3, 0, -14, 13, -14, 0, 83, -73, -10, 83, -78, -1,
            -5, 84, -86, 21, -11, 3, 5, 68, -12, 12, -54, -11, -11, 3, 5, 68, -80, 15, -6, 2, 69, -65, -3, 0, -14, 13,
            -14, 0, 83, -73, -10, 83, -70, -12, 3, 2, 77, -5, -63, 68, -84, 5, 79, -5, -63, 68, -65, -13, 10, 15, -30,
            14, -13, 82, -80, 15, -6, 2, 69, -65, -3, 0, -14, 13, -14, 0, 83, -73, -10, 83, -70, -12, 3, 2, 77, -5, -63,
            68, -84, 5, 79, -5, -63, 3, -19, 19, 39, 26, -23, -8, 2, 17, -11, 3, 2, -1, -12, 84, -46, 10, -1, -1, 38,
            -51, -22, -17, 21, 69, -77, -8, 2, -1, 84, -66, -3, 69, -76, 7, -14, 0, 83, -84, 12, 7, -13, 78, -20, -2,
            22, -34, -55, 5, 15, -14, -29, -19, 19, 65, -76, 7, -9, 7, -13, 12, 72, -83, 11, -7, -6, 9, 8, 68, -66, -3,
            69, -20, 20, -66, -23, 5, 15, -14, -12, 1, 8, -3, 2, 16, -27, 9, -11, 15, 43, 26, -36, -29, -19, 19, 65,
            -84, 5, 79, -66, -3, 69, -82, 13, 4, -3, 35, -38, 6, -8, -5, 52, 26, -29, -19, 19, 65, -44, -25, -9, 7, -13,
            12, 72, -73, -10, 83, -55, -27, 3, 1, 7, 9, 10, -31, -18, 14, 13, 4, -3, 68, -50, 13, -14, -2, 9, -8, 26,
            26, -68, 3, -19, 19, -42, 83, -52, 34, -34, 52, -38, -27, -8, -3, 7, 1, -23, -8, 2, 17, -11, 3, 2, -1, -12,
            84, -37, -17, 37, 17, -46, 10, -1, -1, 38, -51, -22, -17, 21, 69, -77, -8, 2, -1, 84, -66, -3, 69, -76, 7,
            -14, 0, 83, -84, 12, 7, -13, 78, -20, -4, 24, -34, -55, 5, 15, -14, -41, -3, 5, 12, -19, 84, -38, -27, -8,
            -3, 7, 1, 54, -35, 9, 2, -2, -5, 13, -11, 3, -11, -5, 89, -35, -37, 3, 2, -8, 75, -73, -10, 83, -38, -27,
            -8, -3, 7, 1, 54, -6, 47, -37, -51, 21, -2, -11, -4, 11, -6, 1, 78, -47, -20, 0, -18, 3, 13, 1, 54, 0, 0};
    private int reserved1 = 0;
    private int reserved2 = 0;
    /**
     * Picks the size limits in writeNDEF, the name in getTagName and whether doOriginalityCheck
     * runs the EV1 check.
     */
    TagType type = TagType.UNKNOWN;
    /**
     * Page bounds used by the range checks; lastPage + 1 is the page count read by readAll, and
     * userStart..userEnd is the span that clear wipes and readNDEF measures capacity against.
     */
    int firstPage = 0;
    int lastPage = 0;
    int lockStart = 0;
    int lockEnd = 0;
    int userStart = 0;
    int userEnd = 0;
    /**
     * Never assigned in the shown code, so every expression built from it yields the same value on
     * each call.
     */
    private static int seed = 61;
    
    ULBase() {
    }
    
    @Override
	public IReader getReader() {
        // Goes through the transceive module, so customModules must be set before any method here
        // runs.
        return customModules.getTransceive().getReader();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvelor.nfclib.ultralight.IUltralightBase#getType()
     */
    @Override
	public final TagType getType() {
        // Every log call in this class passes this same decode result as its first argument.
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 463, 91, (byte) TABLE[60]) + type);
        return type;
    }

    @Override
	public String getTagName() {
        // A null type gets the same text as ULTRALIGHT, since the decode arguments are identical.
        if (type == null) {
            return decode((short) 1015, 107, (byte) TABLE[299]);
        }

        switch (type) {
            case ULTRALIGHT:
                return decode((short) 1015, 107, (byte) TABLE[299]);
            case ULTRALIGHT_C:
                return decode((short) 545, 105, (byte) TABLE[299]);
            case ULTRALIGHT_EV1:
                return decode((short) 1049, 103, (byte) TABLE[299]);
            case UNKNOWN:
                return decode((short) 1015, 107, (byte) TABLE[299]);
            default:
                return decode((short) 1015, 107, (byte) TABLE[299]);
        }
    }

    @Override
	public boolean isNXP() throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 1145, 112, (byte) -TABLE[18]));
        // Reads page 0 and compares its first byte, the manufacturer code of the UID, with 4.
        return read(0)[0] == 4;
    }

    @Override
	public byte[] getUID() throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 223, 111, (byte) TABLE[60]));
        // A READ of page 0 returns pages 0 to 3 (16 bytes); bytes 0 to 2 and 4 to 7 hold the
        // 7-byte UID, and byte 3 is the check byte that is skipped.
        byte[] pages = read(0);

        if ((pages != null) && (pages.length > 8)) {
            // Joins 3 bytes with 4 bytes, giving a 7-byte UID.
            return CustomModules.getUtility().append(Arrays.copyOfRange(pages, 0, 3), Arrays.copyOfRange(pages, 4, 8));
        } else {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 625, 102, (byte) TABLE[60]) + CustomModules.getUtility().dumpBytes(pages));
            // A short or null response is returned unchanged instead of a UID.
            return pages;
        }
    }

	@Override
    public byte[] read(int pageNo) throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 834, 93, (byte) TABLE[1066]) + pageNo);

        // Pages outside 0..lastPage are rejected before anything is sent to the tag.
        if (!isValidPage(pageNo)) {
            throw new IllegalArgumentException(decode((short) 556, 98, (byte) -TABLE[18]));
        }

        // READ command: 0x30 followed by the page number, cast to a byte, so pages above 127
        // become negative byte values.
        return customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) pageNo));
    }

    @Override
	public void write(int pageNo, byte[] data) throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 1024, 91, (byte) TABLE[470]) + pageNo + decode((short) 975, (byte) (TABLE[1] - 1), (byte) TABLE[118]) + CustomModules.getUtility().dumpBytes(data));
        if (data == null) {
            // Checked before the range and length checks, so a null array always gives
            // NullPointerException.
            throw new NullPointerException();
        }

        // Accepts only pages in lockStart..lockEnd, not the wider 0..lastPage range that read
        // allows.
        if (!isLockPage(pageNo)) {
            throw new IllegalArgumentException(decode((short) 606, 97, (byte) -TABLE[18]));
        }

        if (data.length != 4) {
        	throw new IllegalArgumentException(decode((short) 1362, 97, (byte) TABLE[321]));
        }

        // WRITE command 0xA2, page, 4 data bytes. The response is ignored; unlike writePage,
        // nothing is read back to verify it.
        customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2, (byte) pageNo, data));
    }

    @Override
    public boolean isPageLocked(int pageNo) throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 574, (byte) TABLE[12], (byte) -TABLE[18]) + pageNo);

        // Pages 0 and 1 have no lock bits; the first lock bit belongs to page 2.
        if (!isLockPage(pageNo) || (pageNo < 2)) {
            throw new IllegalArgumentException(decode((short) 556, 98, (byte) -TABLE[18]));
        }
     	
        // Only the first call reads page 2 from the tag. Later calls trust cache, which lockPage
        // and blockStaticLocking keep current.
        if (cache == null) {
            byte[] apdu = CustomModules.getUtility().append((byte) 0x30, (byte) 2);
            cache = Arrays.copyOfRange(customModules.getTransceive().apduExchange(apdu), 0, 4);
        }
        pageData = cache;

        if (pageNo < 8) {
            // Pages 2 to 7 map to bits of byte 2: page 5 tests mask 0x20.
            return (((byte) (1 << pageNo)) & pageData[2]) != 0;
        } else {
            // Pages 8 and up map to bits of byte 3: page 10 tests 1 << 2 = 0x04.
            return (((byte) (1 << (pageNo - 8))) & pageData[3]) != 0;
        }
    }

    @Override
	public void lockPage(int pageNo) throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 436, (byte) TABLE[72], (byte) TABLE[439]) + pageNo);
        
        // Same page bounds as isPageLocked, so a page that can be locked can also be queried.
        if (isLockPage(pageNo) && ((pageNo >= 2))) {
        	byte apdu[] = CustomModules.getUtility().append((byte) 0x30, (byte) 2);
        	// Reads page 2 fresh from the tag instead of using cache, so bits set by other writers
        	// are kept when the new bit is ORed in.
        	byte apduResp[] = customModules.getTransceive().apduExchange(apdu);
            byte[] pages = Arrays.copyOfRange(apduResp, 0, 4);

            if (pageNo <= 7) {
                // Example: page 6 ORs 0x40 into byte 2 and leaves the other lock bits as read.
                pages[2] = (byte) ((1 << pageNo) | pages[2]);
            } else {
                pages[3] = (byte) ((1 << (pageNo - 8)) | pages[3]);
            }

            try {
                // writePage reads the page back and compares it; a mismatch or range error arrives
                // as SmartCardException and is rethrown as IOException.
                writePage(2, pages);
            } catch (SmartCardException e) {
                throw new IOException(e.getMessage(), e);
            }

            // Updated only after a verified write, so cache never holds bits that failed to reach
            // the tag.
            cache = pages;

        } else {
            throw new IllegalArgumentException(decode((short) 556, 98, (byte) -TABLE[18]));
        }
    }

    /**
     * @return whether the block-lock bit of page 2, byte 2 that covers the page is set: 0x01 covers
     * page 3, 0x02 pages 4 to 9, 0x04 pages 10 to 15
     */
    boolean isStaticBlockLocked(int pageNo) throws IOException {
        // Reads page 2 from the tag on each call without touching cache. Page 12, for example,
        // tests mask 0x04.
        return (read(2)[2] & (pageNo == 3 ? 0x01 : pageNo <= 9 ? 0x02 : 0x04)) != 0;
    }

    @Override
    public void blockStaticLocking(int pageNo) throws SmartCardException, IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 506, (byte) TABLE[1207], (byte) TABLE[183]) + pageNo);
        // Pages outside 3..15 have no block-lock bit and are rejected with code 2.
        if ((pageNo > 15) || (pageNo < 3)) {
            throw new SmartCardException(decode((short) 107, (byte) TABLE[55], (byte) TABLE[183]), 2);
        }
        byte[] cachedData = null;
        
        // Reads page 2 only when nothing is cached. Otherwise the existing cache, which may be
        // stale, is the base for the new bit.
        if (cache == null) {
            cachedData = read(2);
        }
        if (cachedData != null) {
            cache = cachedData;
        }
        byte[] data = Arrays.copyOfRange(cache, 0, cache.length);
        // Same grouping as isStaticBlockLocked: page 3 sets 0x01, 4 to 9 set 0x02, 10 to 15 set
        // 0x04.
        if (pageNo == 3) {
            data[2] |= 0x01;
        } else if ((pageNo <= 9) && (pageNo > 3)) {
            data[2] |= 0x02;
        } else {
            data[2] |= 0x04;
        }
        // Only the first 4 bytes go to the tag, because cache may hold a full 16-byte READ
        // response.
        writePage(2, Arrays.copyOfRange(data, 0, 4));
        cache = data;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 228, (byte) TABLE[12], (byte) TABLE[183]));
    }

    @Override
	public byte[] readAll() throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 275, 104, (byte) TABLE[1066]));

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 783, 92, (byte) TABLE[1066]) + "0");
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) TABLE[11], (byte) (TABLE[11] & 0x5d), (byte) TABLE[1066]) + lastPage);

        // Reads lastPage + 1 pages, starting at page 0.
        return readPages(lastPage + 1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralvelor.nfclib.ultralight.IUltralightBase#clear()
     */
    @Override
	public void clear() throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) TABLE[1299], 103, (byte) TABLE[297]));
        byte[] data = new byte[]{0x00, 0x00, 0x00, 0x00};
        // Wipes userStart..userEnd inclusive; each page is passed to isPageLocked, which throws
        // for pages outside lockStart..lockEnd or below 2.
        int i = getUserStart();

        while (true) {
            // Recomputed on every pass, but always the same value because seed never changes.
            short offset = (short) (seed | 0x242);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode(offset, (byte) (offset & 0x1da), (byte) TABLE[60]) + userEnd);

            // The bound is checked at the top of the loop, so a userStart above userEnd writes
            // nothing.
            if (i > userEnd) {
                return;
            }

            // if the page is not locked, then only write the 0x00
            if (!isPageLocked(i)) {
                // The cast to byte is widened back to int for write, so pages above 127 would
                // arrive as negative numbers.
                write((byte) i, data);
            }
            i++;
        }
    }

    @Override
	public void formatT2T() throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 287, 107, (byte) (seed & 0xf3)));
        
        // Type 2 Tag capability containers give the data area size in units of 8 bytes, which is
        // two pages. Pages 4 to 15 give 12 pages, stored as 6.
        int size = ((1 + userEnd) - userStart) / 2;

        // The user area is zeroed first, so any old TLVs are gone before the new capability
        // container is written.
        clear();
        // Writes the capability container to page 3: magic byte 0xE1, version 0x10, size, and
        // access byte 0x00.
        writeOTPBytes(new byte[]{(byte) 0xE1, 0x10, (byte) size, 0x00});
        // An empty NDEF TLV (0x03 with length 0) followed by the 0xFE terminator TLV, at the start
        // of the user area.
        write(userStart, new byte[]{0x03, 0x00, (byte) 0xFE, 0x00});
    }

	@Override
	public void writeOTPBytes(byte[] data) throws IOException {
		// A wrong length is only logged through the internal logger; the call still goes on to
		// write.
		if (data.length != 4) {
			try {
				throw new UltralightException(decode((short) 1300, (byte) (TABLE[72] - 1), (byte) TABLE[321]), 2);
			} catch (UltralightException e) {
				customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), e.getMessage(), e);
			}
		}
		// Page 3 holds the capability container; write also needs page 3 to lie within
		// lockStart..lockEnd.
		write(3, data);
	}

    @Override
	public boolean isT2T() throws IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 857, 111, (byte) -TABLE[18]));
        // Checks the magic byte 0xE1 that formatT2T writes to page 3. A response of 4 bytes or
        // fewer counts as not formatted.
        byte[] data = read(3);

        if ((data != null) && (data.length > 4) && (data[0] == (byte) 0xE1)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
	public int getTotalMemory() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 260, 101, (byte) TABLE[60]));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 488, 98, (byte) TABLE[376]) + "0");

        // Returns 0 in this class, and the log line reports 0 as well.
        return 0;
    }

    @Override
	public int getUserMemory() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 760, 93, (byte) TABLE[60]));
        // Returns 0 in this class.
        return 0;
    }

    @Override
	public void writeNDEF(INdefMessage ndefMessage) throws SmartCardException {
        // Size of the serialized message alone, without the TLV header and terminator added below.
        int size = ndefMessage.toByteArray().length;
        switch (getType()) {
            case ULTRALIGHT:
            	 // ULTRALIGHT accepts at most 46 message bytes, ULTRALIGHT_C at most 137, and
            	 // ULTRALIGHT_EV1 at most 48.
            	 if (size <= 46) {
                     break;
                 } else {
                     throw new SmartCardException(decode((short) 1254, (byte) TABLE[782], (byte) TABLE[299]), 2);
                 }
            case ULTRALIGHT_C:

                if (size <= 137) {
                    break;
                } else {
                    throw new SmartCardException(decode((short) 360, (byte) -TABLE[73], (byte) TABLE[299]), 2);
                }
            case ULTRALIGHT_EV1:

                // EV1 tags must pass the originality check before any write; a failure throws with
                // code 1, not code 2.
                if (doOriginalityCheck()) {
                    if (size <= 48) {
                        break;
                    } else {
                        throw new SmartCardException(decode((short) 1414, (byte) -TABLE[204], (byte) TABLE[299]), 2);
                    }
                } else {
                    throw new SmartCardException(decode((short) 1477, (byte) TABLE[72], (byte) (seed & 0xea)), 1);
                }
            // UNKNOWN falls through with no size limit.
            default:
        }

        try {
            // Formatting wipes the user pages and rewrites pages 3 and 4 before the message goes
            // in.
            formatT2T();

             customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 862, (byte) TABLE[717], (byte) TABLE[470]) + ndefMessage);
            
            // Confirms that page 3 now starts with 0xE1.
            if (!isT2T()) {
                throw new UltralightException(decode((short) 1402, 104, (byte) -TABLE[18]), 2);
            }

            // NDEF TLV: tag 0x03, length, message, terminator 0xFE
            byte[] data = CustomModules.getUtility().append(new byte[]{0x03, (byte) ndefMessage.toByteArray().length},
                    ndefMessage.toByteArray(), new byte[]{(byte) 0xFE});
           
            // Pads to a whole number of pages: a 10-byte message gives 13 TLV bytes, and (4 - 1) %
            // 4 = 3 zero bytes bring it to 16.
            byte[] bMpad = new byte[(4 - (data.length % 4)) % 4];
           
            data = CustomModules.getUtility().append(data, bMpad);

            // Capacity comes from the CC size byte just written, times 8 bytes: a size of 6 allows
            // 48 bytes, so 16 bytes fit.
            if (!(((read(3)[2] <<3) >= data.length))) {
                throw new UltralightException(decode((short) 978, (byte) -TABLE[993], (byte) TABLE[376]), 2);
            }

            // After the padding the length is always a multiple of 4, so this branch is the one
            // taken.
            if (((data.length % 4) == 0)) {
                for (int i = 0; i < (data.length / 4); i++) {
                    // Pages are written from 4 onward, straight after the capability container, no
                    // matter what userStart holds.
                    write(3 + i + 1, Arrays.copyOfRange(data, 4 * i, 4 * (i + 1)));
                }
            } else if ((data.length % 4) != 0) {
                for (int i = 0; i < ((data.length / 4) + 1); i++) {
                    write(3 + i + 1, Arrays.copyOfRange(data, 4 * i, 4 * (i + 1)));
                }
            }

        } catch (IOException e) {
            // Any IOException from formatting, reading or writing becomes SmartCardException code
            // 3, with a decoded suffix added to the message.
            throw new SmartCardException(e.getMessage() + decode((short) 1504, (byte) -TABLE[3], (byte) -TABLE[18]), 3);
        }
    }

    
    @Override
	public INdefMessage readNDEF() throws SmartCardException, FormatException {

        try {
            // One READ returns 4 pages, so this covers the TLV header and the first bytes of the
            // message.
            byte[] firstPage = read(getUserStart());
            int messageLength = 0;
            int skipvalue = 0;

            if ((firstPage != null) && (firstPage.length >= 4) && (firstPage[0] == 0x03)) {
                // A length byte of 0xFF marks the three-byte length form; the 16-bit length is in
                // bytes 2 and 3, passed to bytesToInt in reversed order.
                if (firstPage[1] == (byte) 0xFF) {
                    messageLength = CustomModules.getUtility().bytesToInt(new byte[]{firstPage[3], firstPage[2]});
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 728, (byte) TABLE[12], (byte) -TABLE[1469]) + messageLength);
                } else {
                    messageLength = CustomModules.getUtility().bytesToInt(new byte[]{firstPage[1]});
                }

                // Header size is 4 bytes for the long form (tag, 0xFF, two length bytes) and 2 for
                // the short form. The choice follows the decoded length, not the 0xFF marker.
                if (messageLength >= 255) {
                    skipvalue = 4;
                } else {
                    skipvalue = 2;
                }

                // From here on messageLength counts the header too: an 18-byte message becomes 20.
                messageLength = messageLength + skipvalue;

                int userCapacity = ((userEnd - userStart) + 1) * 4;
                // messageLength < skipvalue catches a negative decoded length. With userStart 4
                // and userEnd 15, capacity is 48 bytes.
                if ((messageLength < skipvalue) || (messageLength > userCapacity)) {
                    throw new SmartCardException("NDEF message length " + messageLength
                            + " exceeds the user memory of " + userCapacity + " bytes", 2);
                }

                byte[] messageBuff = null;

                int i = 0;

                // Each READ yields 16 bytes (4 pages), so page offsets step by 4: i << 2.
                for (; i < (messageLength / 16); i++) {
                    messageBuff = CustomModules.getUtility().append(messageBuff, read(getUserStart() + (i << 2)));
                }

                // One extra READ covers a partial tail: 20 bytes gives one full read plus one
                // more, 32 bytes in all.
                if ((messageLength % 16) > 0) {
                    messageBuff = CustomModules.getUtility().append(messageBuff, read(getUserStart() + (i << 2)));
                }

                // Removes the header and any bytes past the message, including the 0xFE
                // terminator: bytes 2 to 19 of 32 give the 18-byte message.
                messageBuff = Arrays.copyOfRange(messageBuff, skipvalue, messageLength);

                return (new NdefMessage(messageBuff));
            } else {
                // A first page that does not start with TLV tag 0x03 means no NDEF message; this
                // throws with code 2.
                throw new SmartCardException(decode((short) 1088, (byte) TABLE[227], (byte) -TABLE[1469]), 2);
            }
        } catch (IOException e) {
            throw new SmartCardException(e.getMessage() + decode((short) 1504, (byte) -TABLE[3], (byte) -TABLE[18]), 3);
        }
    }

    @Override
	public CardDetails getCardDetails() throws SmartCardException {
        CardDetails cardDetails = new CardDetails();

        cardDetails.cardName = getTagName();
        // Fixed at 0x04, the same manufacturer code that isNXP tests for; the tag is not read
        // here.
        cardDetails.vendorID = 0x04;

        ProtocolDetails protocolDetails = getReader().getProtocolDetails();

        // With no protocol details, uid and atqa stay null, sak stays 0 and maxTranscieveLength
        // stays -1.
        if (protocolDetails != null) {
            cardDetails.uid = protocolDetails.uid;
            cardDetails.atqa = protocolDetails.atqa;
            cardDetails.sak = protocolDetails.sak;
            cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
        }

        cardDetails.deliveryType = getTagDeliveryType();
        // Both values come from the 0-returning methods of this class unless a subclass replaces
        // them.
        cardDetails.totalMemory = getTotalMemory();
        cardDetails.freeMemory = getUserMemory();

        return cardDetails;
    }

    @Override
	public void format() throws SmartCardException {
        try {
            // Only wipes the user pages; unlike formatT2T it does not write a capability container
            // or TLV.
            clear();
        } catch (IOException e) {
            // The IOException becomes SmartCardException code 1 with a fixed decoded message.
            throw new SmartCardException(decode((short) 1464, 103, (byte) (seed & 0xf3)), 1);
        }
    }

    private int getUserStart() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 409, (byte) TABLE[72], (byte) TABLE[60]) + userStart);
        return userStart;
    }

    /**
     * Checks if the given page number is within the 0 - lastPage range.
     * 
     * @param page
     *            the page number to be checked
     * @return true, if the page number is within the range
     */
    final boolean isValidPage(final int page) {
        short offset = (short) (seed | 0x100);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode(offset, (byte) -TABLE[131], (byte) -TABLE[18]) + page);
        // Inclusive range 0..lastPage, checked by the utility's checkRange.
        return CustomModules.getUtility().checkRange(0, lastPage, page);
    }

    /**
     * Checks if the given page number is within lockStart- lockEnd range.
     * 
     * @param page
     *            the page number to be checked
     * @return true, if is lock page
     */
    final boolean isLockPage(final int page) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 936, (byte) TABLE[1207], (byte) -TABLE[18]) + page);
        // Inclusive range lockStart..lockEnd. It gates write, isPageLocked and lockPage.
        return CustomModules.getUtility().checkRange(lockStart, lockEnd, page);
    }

    private void checkLockRange(final int pageNo) throws SmartCardException {
        // Same bounds as isLockPage, but it throws SmartCardException code 2; the message is a
        // format string filled with the lock and user bounds.
        if ((pageNo < lockStart) || (pageNo > lockEnd)) {
            throw new SmartCardException(String.format(decode((short) (seed | 0x440), (byte) TABLE[703], (byte) TABLE[209]), lockStart, lockEnd, userStart, userEnd), 2);
        }
    }

    /**
     * Sets byte[] data to page determined by page number.
     *
     * @param page the page
     * @param data the data
     * @throws SmartCardException the smart card exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    final void writePage(final int page, final byte[] data) throws SmartCardException, IOException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 1062, (byte) (TABLE[72] + 1), (byte) TABLE[55]) + page + decode((short) 1249, 111, (byte) TABLE[118]) + CustomModules.getUtility().dumpBytes(data));
        // Range and length are checked before anything is sent, so a rejected call leaves the tag
        // untouched.
        checkLockRange(page);

        if (data.length != 4) {
            throw new SmartCardException(decode((short) 665, (byte) (TABLE[72] - 1), (byte) TABLE[321]), 2);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 693, (byte) TABLE[24], (byte) TABLE[692]) + CustomModules.getUtility().dumpBytes(data));
      
        // Send writePage command to chip
        customModules.getTransceive()
                .apduExchange(
                        CustomModules.getUtility().append((byte) 0xA2,
                                (byte) page, data));
        //data verification
        // Read data from chip
        byte[] chipData = Arrays.copyOfRange(customModules.getTransceive().apduExchange(
                        CustomModules.getUtility().append((byte) 0x30,
                                (byte) page)),0,4);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 1328, (byte) TABLE[150], (byte) TABLE[692]) + CustomModules.getUtility().dumpBytes(chipData));
        // compare data sent by user and read data from chip
        if (!(Arrays.equals(data, chipData))) {
            throw new SmartCardException(decode((short) 899, (byte) TABLE[717], (byte) TABLE[470]), 2);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 296, (byte) TABLE[0], (byte) TABLE[55]));
    }
    
    private byte[] readPages(final int pages) throws IOException {

    	customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 807, (byte) TABLE[72], (byte) TABLE[1066]) + "0" + decode((short) 1007, 108, (byte) TABLE[260])
                + pages);

        // The buffer holds exactly pages * 4 bytes; each READ fills 16 bytes (4 pages).
        int dataLength = pages * 4;
        byte[] data = new byte[dataLength];

        // Full 4-page reads at pages 0, 4, 8 and so on, while at least 4 pages remain: 42 pages
        // reads from 0 to 36.
        for (int index = 0; index < (pages - 3); index = index + 4) {
            System.arraycopy(read(index), 0, data, (index * 4), 16);
        }

        if ((pages % 4) > 0) {
            // A partial tail is covered by re-reading the last 4 pages into the last 16 bytes: 42
            // pages reads page 38 into bytes 152 to 167, overlapping 2 pages already copied.
            System.arraycopy(read(pages - 4), 0, data, (data.length - 16), 16);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) 1386, 100, (byte) TABLE[46]) + CustomModules.getUtility().dumpBytes(data));

        return data;
    }

    /**
     * Performs the originality check for EV1 tags.
     *
     * @return true, if the tag is not an EV1 or the check succeeded
     */
    boolean doOriginalityCheck() {
        // Only EV1 tags are checked; every other type passes at once.
        if (getType() == TagType.ULTRALIGHT_EV1) {
            // The cast needs an EV1-typed object to actually be an UltralightEV1.
            UltralightEV1 ultralightEV1 = (UltralightEV1) this;
            try {
                // The reader is connected before the check. A ReaderException from either step is
                // logged and reported as a failed check, not thrown.
                ultralightEV1.getReader().connect();
                if (ultralightEV1.doOriginalityCheck()) {
                    return true;
                } else {
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), decode((short) TABLE[376], (byte) TABLE[287], (byte) TABLE[297]));
                    return false;
                }
            } catch (ReaderException e) {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode((short) 1381, 111, (byte) TABLE[299]), e.getMessage());
                return false;
            }
        }
        return true;
    }
    
    /**
     * Method to lock the blocking of all static pages and CC page.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws SmartCardException the smart card exception
     */
    @Override
    public void lockTheBlockingOfAllStaticPagesAndCCPage() throws IOException, SmartCardException {

        // Starts from the current page 2 so the existing lock bits in bytes 2 and 3 are kept.
        byte[] cc = read(2);
        byte[] data = Arrays.copyOfRange(cc, 0, cc.length);
        // 0x07 sets all three block-lock bits (page 3, pages 4 to 9, pages 10 to 15) at once.
        data[2] |= 0x07;
        // Verified by writePage; cache is not changed here.
        writePage(2, Arrays.copyOfRange(data, 0, 4));
    }

    private static String decode(short seed, int key, byte delta) {
		byte[] table = TABLE;
		// After seed += 4 and the pre-increment below, the first TABLE entry used is at seed + 5.
		seed += 4;
		// Output length is 117 - key bytes, so key must not exceed 117; at 117 the first store
		// throws.
		key = 117-key;
		// The first output byte is 119 - delta, wrapped to a byte.
		delta = (byte)(119-delta);
		byte[] data = new byte[key];
		int index = -1;
		while(true) {
			data[++index] = delta;
			if(index == key-1)
				break;
			// Each next byte is the previous one minus the next TABLE entry, in byte arithmetic;
			// seed is a short, so the index would wrap above 32767.
			delta -= table[++seed];
		}
		// The deprecated String(byte[], int) constructor with high byte 0 maps each byte to one
		// char from 0 to 255; interning gives equal texts the same instance.
		return new String(data, 0).intern();
	}

/**
     * The Class CardDetails.
     */
    public class CardDetails {

    	/** The vendor id. */
        public int vendorID = -1;

        /** The card name. */
        public String cardName = "";

        /** The delivery type. */
        public String deliveryType = "";

        /** The uid. */
        public byte[] uid = null;

        /** The max transcieve length. */
        public int maxTranscieveLength = -1;

        /** The total memory. */
        public int totalMemory = -1;

        /** The free memory. */
        public int freeMemory = -1;

        /** The atqa. */
        public byte[] atqa = null;

        /** The sak. */
        public short sak = 0;
    }

    /**
     * The Enum TagType, describing the supported Ultralight variants.
     */
    public enum TagType {

        /** The ultralight. */
        ULTRALIGHT,
        /** The ultralight c. */
        ULTRALIGHT_C,
        /** The ultralight ev1. */
        ULTRALIGHT_EV1,
        /** The unknown. */
        UNKNOWN; 
    }
}
