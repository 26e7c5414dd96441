/*
 * Builds the password commands of ICODE tags on top of ICode.rawCmd. setPassword fetches a random
 * number from the tag and masks the password with it, while writePassword and lockPassword send
 * their data unmasked. Every command goes out with the same 0x20 flags byte, and each password
 * command's payload starts with the password identifier. All three methods are package-private, so
 * only classes in this package can call them.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * ICODE tags with password commands. A password is named by its identifier: read 0x01, write 0x02,
 * privacy 0x04, destroy 0x08, EAS/AFI 0x10 and signature 0x20.
 */
public abstract class NfcCommandBase extends ICode {

    private static final byte CMD_GET_RANDOM_NUMBER = (byte) 0xB2;
    private static final byte CMD_SET_PASSWORD = (byte) 0xB3;
    private static final byte CMD_WRITE_PASSWORD = (byte) 0xB4;
    private static final byte CMD_LOCK_PASSWORD = (byte) 0xB5;

    public NfcCommandBase(CustomModules modules, ProtocolDetails details) {
        super(modules, details);
    }

    /**
     * Presents a password to the tag: the 4 password bytes go out XORed with the 2-byte random
     * number the tag has just given (bytes 0 and 2 with its first byte, 1 and 3 with its second).
     */
    void setPassword(byte pwdId, byte[] password) throws IOException, SmartCardException {
        // A fresh random number is fetched on every call, so the masked bytes differ from call to
        // call even for the same password.
        byte[] random = rawCmd(CMD_GET_RANDOM_NUMBER, (byte) 0x20, new byte[] {});
        byte[] xorPassword = new byte[4];
        // Only the first four password bytes are used, and a shorter array throws
        // ArrayIndexOutOfBoundsException. Example: password 11 22 33 44 with random AA BB goes out
        // as BB 99 99 FF.
        for (int i = 0; i < 4; i++) {
            xorPassword[i] = (byte) (password[i] ^ random[i % 2]);
        }
        rawCmd(CMD_SET_PASSWORD, (byte) 0x20, CustomModules.getUtility().append(pwdId, xorPassword));
    }

    /**
     * Replaces a password; the current one must have been presented with setPassword.
     */
    void writePassword(byte pwdId, byte[] password) throws IOException, SmartCardException {
        // Unlike setPassword, this passes the new password to append as given, unmasked and
        // whatever its length.
        rawCmd(CMD_WRITE_PASSWORD, (byte) 0x20, CustomModules.getUtility().append(pwdId, password));
    }

    /**
     * Locks a password against further change; it must have been presented with setPassword.
     */
    void lockPassword(byte pwdId) throws IOException, SmartCardException {
        rawCmd(CMD_LOCK_PASSWORD, (byte) 0x20, new byte[] {pwdId});
    }
}
