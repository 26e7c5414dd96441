/*
 * Builds command frames for an SLI vicinity tag and sends each one through the inherited rawCmd as
 * a command code, a flags byte and a parameter array, returning the raw response bytes. Each
 * public method first writes a DEBUG log entry. The entry's tag and message text are rebuilt at
 * run time by decodeString from this class's byte table, and the call arguments are appended to
 * the message. The block commands send a first block and a zero-based count. The two inventory
 * reads force flag bit 0x04 and assemble the mask, mask value and UID before adding offset and
 * length.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLI extends ICode implements IICodeSLI {

    /**
     * Signed deltas read by decodeString, which walks consecutive entries from a computed start
     * index. The call sites also take their decodeString arguments from fixed entries here, so
     * editing or reordering any entry changes every log string that spans or depends on it.
     */
    private static final byte[] ENCODED_STRINGS = {119, -81, -108, -103, 5, 11, 3, 3, -16, 12, 5, -10, 10, 5, 9, -6, -9, 5, 15, -80,
            -11, -2, 5, -21, 42, -7, 10, -9, 9, -2, -5, -33, 44, 5, -10, 10, 10, -81, 72, 8, -9, 8, 14, -55, -24, 7, 10,
            -15, 11, 8, -3, 5, 9, -37, 21, -2, 5, -66, 50, -13, 19, -15, 14, -6, 17, -13, 15, 3, -23, -24, 72, 8, -9, 8,
            14, -81, 28, 5, 11, 3, 3, -48, 44, 5, -10, 10, 5, 9, -6, -49, -24, -4, 46, -9, 3, -16, -5, -1, 80, 9, -6,
            -41, 44, 5, -10, 10, 10, -55, -24, -10, 20, -6, -47, -24, 9, -6, -9, 5, 15, -1, -7, -2, 12, 5, -10, 10, 10,
            -55, -24, 0, 17, -37, 42, -7, 10, -9, 9, -2, -5, -33, 44, 5, -10, 10, -22, 20, 0, 20, -1, -7, 13, 7, -36,
            35, -17, 21, 3, 0, -81, 72, 8, -9, 8, 14, -55, -24};
    /**
     * Only masked bits of this value reach decodeString, as an offset argument. Nothing in this
     * class writes it.
     */
    private static int decodeSeed = 167;
	
	public ICodeSLI(CustomModules customModules, ProtocolDetails protocol) {
		super(customModules,protocol);
		// Records the tag variant after the superclass constructor has run.
		mType = Icodetype.SLI;
	}

	public byte[] readMultipleBlocks(final byte  flags, final int firstBlock, final int numberOfBlocks) throws IOException, SmartCardException {
        // Java evaluates all arguments before log runs, so every decodeString piece is rebuilt on
        // each call even when DEBUG output is filtered. The first piece is the log tag; the rest
        // are message fragments with flags, firstBlock and numberOfBlocks concatenated between
        // them.
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString((byte) (decodeSeed & 0x7e), (byte) -ENCODED_STRINGS[21], (byte) -ENCODED_STRINGS[101]),
                decodeString(109, (byte) ENCODED_STRINGS[110], (byte) ENCODED_STRINGS[129]) + flags
                + decodeString(52, (byte) ENCODED_STRINGS[14], (byte) ENCODED_STRINGS[9]) + firstBlock
                + decodeString(31, (byte) -ENCODED_STRINGS[15], 82) + numberOfBlocks);

        if (numberOfBlocks == 0) {
            return new byte[]{1, 2};
        }

        // Both parameters are cut to one byte with & 0xff, and the count is sent minus one. For
        // example, firstBlock 4 with numberOfBlocks 3 gives {0x04, 0x02}, while a firstBlock of
        // 260 would be sent as 0x04.
        return rawCmd((byte) 0x23, flags, new byte[]{(byte) (firstBlock & 0xff), (byte) ((numberOfBlocks - 1) & 0xff)});
    }

    public byte[] getMultipleBlockSecurityStatus(final byte flags, final int firstBlock, final int numberOfBlocks) throws IOException, SmartCardException {
        // The same table entry serves as the offset argument and, with bit 0x20 set, as the length
        // argument for the message prefix.
        byte messageOffset = ENCODED_STRINGS[129];
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString((byte) (decodeSeed & 0x7e), (byte) -ENCODED_STRINGS[21], (byte) -ENCODED_STRINGS[101]),
                decodeString(messageOffset, (byte) (messageOffset | 0x20), (byte) ENCODED_STRINGS[5]) + flags
                + decodeString(52, (byte) ENCODED_STRINGS[14], (byte) ENCODED_STRINGS[9]) + firstBlock
                + decodeString(31, (byte) -ENCODED_STRINGS[15], 82) + numberOfBlocks);
        // Uses the same parameter encoding as readMultipleBlocks, under command 0x2C. A
        // numberOfBlocks of 0 is not special-cased here and becomes count byte 0xFF through (0 -
        // 1) & 0xff.
        return rawCmd((byte) 0x2C, flags, new byte[]{(byte) (firstBlock & 0xff), (byte) ((numberOfBlocks - 1) & 0xff)});
    }

    public byte[] inventoryRead(byte flags, byte mask, byte maskValue, byte[] uid, byte offset, byte length) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString((byte) (decodeSeed & 0x7e), (byte) -ENCODED_STRINGS[21], (byte) -ENCODED_STRINGS[101]),
                decodeString(84, (byte) (ENCODED_STRINGS[76] - 1), (byte) ENCODED_STRINGS[14]) + flags
                + decodeString((byte) ENCODED_STRINGS[110], (byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[4])
                + CustomModules.getUtility().dumpBytes(uid)
                + decodeString(125, (byte) ENCODED_STRINGS[5], (byte) ENCODED_STRINGS[9]) + offset
                + decodeString((byte) ENCODED_STRINGS[18], (byte) ENCODED_STRINGS[12], (byte) -ENCODED_STRINGS[91]) + length);
        // Sets bit 0x04 whatever the caller passed. Because flags is a by-value parameter, the
        // caller's own variable is unchanged.
        flags |= 0x04;
        // with flag 0x10 the mask byte leads the data, followed by the mask value and the UID
        byte[] uidVal;
        int maskValuePos;
        // The array holds one slot for the mask value plus the UID, and one more leading slot for
        // the mask byte when bit 0x10 is set. With an 8-byte UID, bit 0x10 gives 10 bytes [mask,
        // maskValue, uid0..uid7]; without it the array has 9 bytes [maskValue, uid0..uid7].
        if ((flags & 0x10) != 0) {
            uidVal = new byte[uid.length + 2];
            uidVal[0] = mask;
            maskValuePos = 1;
        } else {
            uidVal = new byte[uid.length + 1];
            maskValuePos = 0;
        }
        // maskValue is a signed byte, so this branch runs only for 0x01..0x7F. For 0 or any value
        // of 0x80 and above, the mask-value and UID slots keep their zero default.
        if (maskValue > 0) {
            uidVal[maskValuePos] = maskValue;
            System.arraycopy(uid, 0, uidVal, maskValuePos + 1, uid.length);
        }

        // The trailing pair is offset and length as given, as in fastInventoryRead.
        return rawCmd((byte) 0xA0, flags, CustomModules.getUtility()
                .append(new byte[][]{uidVal, CustomModules.getUtility().append(offset, length)}));
    }

    /**
     * Builds the same payload as inventoryRead under command 0xA1, so a change to the flag or
     * layout rules has to be made in both methods.
     */
    @Override
    public byte[] fastInventoryRead(byte flags, byte mask, byte maskValue, byte[] uid, byte offset, byte length) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString((byte) (decodeSeed & 0x7e), (byte) -ENCODED_STRINGS[21], (byte) -ENCODED_STRINGS[101]),
                decodeString(84, (byte) (ENCODED_STRINGS[76] - 1), (byte) ENCODED_STRINGS[14]) + flags
                + decodeString((byte) ENCODED_STRINGS[110], (byte) ENCODED_STRINGS[129], (byte) ENCODED_STRINGS[4])
                + CustomModules.getUtility().dumpBytes(uid)
                + decodeString(125, (byte) ENCODED_STRINGS[5], (byte) ENCODED_STRINGS[9]) + offset
                + decodeString((byte) ENCODED_STRINGS[18], (byte) ENCODED_STRINGS[12], (byte) -ENCODED_STRINGS[91]) + length);
        flags |= 0x04;
        // with flag 0x10 the mask byte leads the data, followed by the mask value and the UID
        byte[] uidVal;
        int maskValuePos;
        if ((flags & 0x10) != 0) {
            uidVal = new byte[uid.length + 2];
            uidVal[0] = mask;
            maskValuePos = 1;
        } else {
            uidVal = new byte[uid.length + 1];
            maskValuePos = 0;
        }
        if (maskValue > 0) {
            uidVal[maskValuePos] = maskValue;
            System.arraycopy(uid, 0, uidVal, maskValuePos + 1, uid.length);
        }

        // As in inventoryRead, length is appended as given.
        return rawCmd((byte) 0xA1, flags, CustomModules.getUtility()
                .append(new byte[][]{uidVal, CustomModules.getUtility().append(offset, length)}));
    }

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(int offset, short length, int base) {
        // Produces length + 6 characters. The first is 114 - base, and each following one adds
        // table[index] - 2 to the previous value, truncated to a byte. The index is
        // pre-incremented, so the first delta read is at 129 - offset. For example, length 2
        // yields 8 characters from the 7 deltas at 129 - offset through 135 - offset. The call
        // site's arguments must keep this range inside ENCODED_STRINGS, or an
        // ArrayIndexOutOfBoundsException is thrown.
        int count = length + 6;
        int value = 114 - base;
        byte[] table = ENCODED_STRINGS;
        byte[] chars = new byte[count];
        int last = count - 1;
        int index = 128 - offset;
        int pos = 0;
        while (true) {
            index++;
            chars[pos] = (byte) value;
            // The check comes after the store, so exactly count characters are written and no
            // delta past the last character is read. String(bytes, 0) maps each byte b to char (b
            // & 0xff), and intern returns the canonical instance.
            if (pos == last) {
                return new String(chars, 0).intern();
            }
            pos++;
            value = value + table[index] - 2;
        }
    }

}
