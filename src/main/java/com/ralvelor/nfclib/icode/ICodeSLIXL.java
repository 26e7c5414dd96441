/*
 * Adds SLIX-L commands on top of ICodeLCommon. passwordProtectAfi sends command 0xA6 with flags
 * 0x60 and no data. destroy (0xB9) and enablePrivacy (0xBA) both use flags 0x20 and pass the
 * caller's currentPassword bytes unchanged as parameter data. Those two methods first log a DEBUG
 * tag and message rebuilt by decodeString from this class's small byte table.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLIXL extends ICodeLCommon implements IICodeSLIXL {

    private static final byte[] ENCODED_STRINGS = {97, 10, 115, -15, 1, 14, 1, -2, -3, 10, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3,
            -14, -42, -26, -6, 44, -11, 1, -18, -7, -3, 15, -12, 9, -13, 1, 10, -7, -21, 34, -9, 13, -21, 2, 22, -89,
            88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26};
    private static int decodeSeed = 124;

    public ICodeSLIXL(CustomModules customModules, ProtocolDetails protocol) {
        super(customModules,protocol);
        mType = Icodetype.SLIX_L;
    }

    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException {
        return rawCmd((byte) 0xA6, (byte) 0x60,new byte[] {});
    }

    @Override
    public byte[] destroy(byte[] currentPassword) throws IOException, SmartCardException {
        // The same table entry is the base of the log tag, its offset with 0x14 ORed in, and its
        // length argument. enablePrivacy uses the same tag arguments.
        byte tagBase = ENCODED_STRINGS[17];
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString(tagBase, (byte) (tagBase | 0x14), (byte) ENCODED_STRINGS[17]).intern(),
                decodeString((byte) 27, (byte) ENCODED_STRINGS[17], (byte) -ENCODED_STRINGS[26]).intern());
        return rawCmd((byte) 0xB9, (byte) 0x20,currentPassword);
    }

    @Override
    public byte[] enablePrivacy(byte[] currentPassword) throws IOException, SmartCardException {
        byte tagBase = ENCODED_STRINGS[17];
        // Only the low five bits of decodeSeed form the base of the message, and base + 1 is its
        // offset.
        byte messageBase = (byte) (decodeSeed & 0x1f);
        modules.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString(tagBase, (byte) (tagBase | 0x14), (byte) ENCODED_STRINGS[17]).intern(),
                decodeString(messageBase, (byte) (messageBase + 1), (byte) ENCODED_STRINGS[15]).intern());
        return rawCmd((byte) 0xBA, (byte) 0x20,currentPassword);
    }

    // Rebuilds a string from the delta-encoded table.
    private static String decodeString(byte base, byte offset, short length) {
        byte[] table = ENCODED_STRINGS;
        // Produces length + 10 characters. The first is base + 73, and each following one adds the
        // raw table delta with no extra adjustment, starting at index offset + 4. Unlike the other
        // decodeString variants this one does not intern its result; the callers do that.
        int count = length + 10;
        byte[] chars = new byte[count];
        int index = offset + 4;
        int value = base + 73;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            chars[pos] = (byte) value;
            if (next == count) {
                return new String(chars, 0);
            }
            value += table[index];
            index++;
            pos = next;
        }
    }
}
