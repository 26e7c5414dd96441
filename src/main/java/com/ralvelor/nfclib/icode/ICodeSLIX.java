/*
 * Sends commands for an SLIX tag through the inherited rawCmd. These cover the EAS/AFI password,
 * delegated to setPassword, writePassword and lockPassword with identifier 0x10, plus multi-block
 * reads, block security status, AFI password protection and the two inventory reads. It extends
 * NfcCommandBase rather than ICode, yet builds the block and inventory frames the same way as
 * ICodeSLI. Most methods log a DEBUG tag and message rebuilt by this class's own decodeString.
 * That method walks its own table with a different delta rule and argument order, so arguments
 * cannot be copied between the two files.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLIX  extends NfcCommandBase implements IICodeSLIX {

    /**
     * Signed deltas consumed by decodeString. Several call sites also derive their offset, base or
     * length arguments from fixed entries here, so changing one entry can shift unrelated log
     * strings.
     */
    private static final byte[] ENCODED_STRINGS = {51, 4, -71, -73, -7, -11, 9, -17, -23, 15, 16, -2, 2, -10, 1, -16, -33, 26, 16,
            -52, 35, 1, -75, 78, -17, 16, -2, 2, -10, 1, -16, -44, -28, 1, 7, -1, -1, -20, 8, 1, -14, 6, 1, 5, -10, -13,
            1, 11, -84, -15, -6, 1, -25, 38, -11, 6, -13, 5, -6, -9, -37, 40, 1, -14, 6, 6, -85, 68, 4, -13, 4, 10, -59,
            -28, -16, 13, -38, 15, 16, -2, 2, -10, 1, -16, -33, 26, 16, -52, 35, 1, -75, 86, -11, 1, -36, 15, 16, -2, 2,
            -10, 1, -16, -44, -28, 3, 6, -19, 7, 4, -7, 1, 5, -41, 17, -6, 1, -70, 46, -17, 15, -19, 10, -10, 13, -17,
            11, -1, -27, -28, 68, 4, -13, 4, 10, -85, 24, 1, 7, -1, -1, -52, 40, 1, -14, 6, 1, 5, -10, -53, -28, -8, 42,
            -13, -1, -20, -9, -5, 13, 76, 5, -10, -45, 40, 1, -14, 6, 6, -59, -28, -14, 16, -10, -51, -28, 5, -10, -13,
            1, 11, -5, -11, -6, 8, 1, -14, 6, 6, -59, -28, -4, 13, -41, 38, -11, 6, -13, 5, -6, -9, -37, 40, 1, -14, 6,
            -26, 16, -4, 16, -5, -11, 9, 3, -40, 31, -21, 17, -1, -4, -85, 68, 4, -13, 4, 10, -59, -28};
    /**
     * Only the bits kept by & 0xb0 reach decodeString, in getMultipleBlockSecurityStatus.
     */
    private static int decodeSeed = 106;

    public ICodeSLIX(CustomModules customModules, ProtocolDetails protocol) {
        super(customModules, protocol);
        modules = customModules;
        mType = Icodetype.SLIX;
    }

    /**
     * All three EAS/AFI password methods pass identifier 0x10, so they act on the same password
     * slot through the inherited helpers.
     */
    @Override
    public void setPasswordEasAfi(byte[] password) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString(146, (byte) -ENCODED_STRINGS[112], (byte) ENCODED_STRINGS[104]),
                decodeString((short) -ENCODED_STRINGS[116], (short) 83, (byte) -ENCODED_STRINGS[52]));
        setPassword((byte) 0x10, password);
    }

    @Override
    public void writePasswordEasAfi(byte[] password) throws IOException, SmartCardException {
        // The value is derived from a table entry and reused as the offset argument and, with bits
        // 0x57 ORed in, as the base argument of the message.
        short messageOffset = (short) (ENCODED_STRINGS[14] - 1);
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString(146, (byte) -ENCODED_STRINGS[112], (byte) ENCODED_STRINGS[104]),
                decodeString(messageOffset, (byte) (messageOffset | 0x57), (byte) ENCODED_STRINGS[135]));
        writePassword((byte) 0x10, password);
    }

    /**
     * Unlike its two siblings, this method writes no log entry before delegating.
     */
    @Override
    public void lockPasswordEasAfi() throws IOException, SmartCardException {
        lockPassword((byte) 0x10);
    }

    /**
     * Sends the first block and the count minus one, each masked to a byte. For example,
     * firstBlock 0 with numberOfBlocks 4 gives {0x00, 0x03}.
     */
    @Override
    public byte[] readMultipleBlocks(final byte  flags, final int firstBlock, final int numberOfBlocks) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString(146, (byte) -ENCODED_STRINGS[112], (byte) ENCODED_STRINGS[104]),
                decodeString((short) -ENCODED_STRINGS[161], (short) 82, (byte) -ENCODED_STRINGS[37]) + flags
                + decodeString(132, (byte) -ENCODED_STRINGS[116], (byte) ENCODED_STRINGS[6]) + firstBlock
                + decodeString(154, (byte) (ENCODED_STRINGS[14] - 1), (byte) ENCODED_STRINGS[41]) + numberOfBlocks);

        if (numberOfBlocks == 0) {
            return new byte[]{1, 2};
        }

        return rawCmd((byte) 0x23, flags, new byte[]{(byte) (firstBlock & 0xff), (byte) ((numberOfBlocks - 1) & 0xff)});

    }

    /**
     * Uses command 0x2C with the same two-byte parameters as readMultipleBlocks, but without the
     * zero-count branch, so numberOfBlocks 0 is sent as count 0xFF.
     */
    @Override
    public byte[] getMultipleBlockSecurityStatus(final byte flags, final int firstBlock, final int numberOfBlocks) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString(146, (byte) -ENCODED_STRINGS[112], (byte) ENCODED_STRINGS[104]),
                decodeString(185, (byte) -ENCODED_STRINGS[2], (byte) (decodeSeed & 0xb0)) + flags
                + decodeString(132, (byte) -ENCODED_STRINGS[116], (byte) ENCODED_STRINGS[6]) + firstBlock
                + decodeString(154, (byte) (ENCODED_STRINGS[14] - 1), (byte) ENCODED_STRINGS[41]) + numberOfBlocks);

        return rawCmd((byte) 0x2C, flags, new byte[]{(byte) (firstBlock & 0xff), (byte) ((numberOfBlocks - 1) & 0xff)});
    }

    /**
     * Flags are fixed at 0x60 and no parameter bytes follow, so the caller has no control over the
     * frame.
     */
    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException {
        return rawCmd((byte) 0xA6, (byte) 0x60, new byte[] {});
    }

    @Override
    public byte[] inventoryRead(byte flags, byte mask, byte maskValue, byte[] uid,byte offset, byte length) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString(146, (byte) -ENCODED_STRINGS[112], (byte) ENCODED_STRINGS[104]),
                decodeString(100, (byte) -ENCODED_STRINGS[3], (byte) -ENCODED_STRINGS[127]) + flags
                + decodeString(165, (byte) (ENCODED_STRINGS[23] - 1), (byte) (ENCODED_STRINGS[14] - 1))
                + CustomModules.getUtility().dumpBytes(uid)
                + decodeString(29, (byte) -ENCODED_STRINGS[116], (byte) ENCODED_STRINGS[47]) + offset
                + decodeString(170, (byte) ENCODED_STRINGS[23], (byte) ENCODED_STRINGS[71]) + length);
        // Bit 0x04 is always added to the request flags. The caller's variable keeps its value
        // because Java passes the byte by value.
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

        // Only a positive signed maskValue (0x01..0x7F) fills the mask-value slot and copies the
        // UID. Otherwise those slots remain zero.
        if (maskValue > 0) {
            uidVal[maskValuePos] = maskValue;
            System.arraycopy(uid, 0, uidVal, maskValuePos + 1, uid.length);
        }

        // The final payload is uidVal followed by the offset and length bytes. For example, with
        // bit 0x10 clear and an 8-byte UID, the 9 bytes of uidVal precede the offset and length.
        return rawCmd((byte) 0xA0, flags, CustomModules.getUtility()
                .append(new byte[][]{uidVal, CustomModules.getUtility().append(offset, length)}));
    }

    /**
     * Identical payload construction to inventoryRead, differing only in command byte 0xA1.
     */
    @Override
    public byte[] fastInventoryRead(byte flags, byte mask, byte maskValue, byte[] uid,byte offset, byte length) throws IOException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString(146, (byte) -ENCODED_STRINGS[112], (byte) ENCODED_STRINGS[104]),
                decodeString(100, (byte) -ENCODED_STRINGS[3], (byte) -ENCODED_STRINGS[127]) + flags
                + decodeString(165, (byte) (ENCODED_STRINGS[23] - 1), (byte) (ENCODED_STRINGS[14] - 1))
                + CustomModules.getUtility().dumpBytes(uid)
                + decodeString(29, (byte) -ENCODED_STRINGS[116], (byte) ENCODED_STRINGS[47]) + offset
                + decodeString(170, (byte) ENCODED_STRINGS[23], (byte) ENCODED_STRINGS[71]) + length);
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

        return rawCmd((byte) 0xA1, flags, CustomModules.getUtility()
                .append(new byte[][]{uidVal, CustomModules.getUtility().append(offset, length)}));
    }

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(int offset, short base, short length) {
        // Parameters arrive as (offset, base, length), unlike ICodeSLI's (offset, length, base).
        // The result has length + 6 characters. The first is base + 32, and each next one adds
        // table[index] + 2, starting at index offset + 4. For example, offset 146 reads deltas
        // from index 150 onward.
        byte[] table = ENCODED_STRINGS;
        int count = length + 6;
        int value = base + 32;
        byte[] chars = new byte[count];
        int last = count - 1;
        int index = offset + 4;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            int next = pos + 1;
            // Returning before the table read means the last character consumes no delta, so count
            // characters use count - 1 deltas.
            if (pos == last) {
                return new String(chars, 0).intern();
            }
            byte delta = table[index];
            index++;
            value = value + delta + 2;
            pos = next;
        }
    }
}
