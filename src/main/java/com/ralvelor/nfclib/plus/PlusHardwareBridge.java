/*
 * Every call builds the card frame, has the SAM protect it or supply key material, sends it
 * through exchange, and hands the card's answer back to the SAM to check. Authentication and key
 * changes run as part 1 and part 2 calls on the SAM around one card exchange. Reads and secured
 * writes use the SAM's combined calls, first with COMMAND to get the frame and then with RESPONSE
 * on the reply. All state lives in the two static fields, which must be set before any call.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * The SAM path of PlusCardImpl, taken when the hardware key store is present. The card frames are
 * those of the software path; the SAM holds the keys, answers the card's challenges and protects
 * and checks the secured commands, so no key leaves it.
 */
final class PlusHardwareBridge {

    /**
     * Set by PlusFactory when it hands out a card while the hardware key store is loaded. Being
     * static, they serve one card and SAM pair at a time.
     */
    static ISamAV2 samAv2 = null;
    /**
     * exchange reads the logger and the transceiver from customModules, so a null here fails on
     * the first frame sent.
     */
    static CustomModules customModules = null;

    /** Communication settings of the SAM's combined read and write. */
    private static final byte COMMAND = 0x00;
    private static final byte RESPONSE = 0x04;

    /**
     * No instances; the class is only a set of static calls.
     */
    private PlusHardwareBridge() {
    }

    /**
     * Authenticates with the SAM key keyNo, version keyVersion. The key argument is not used: the
     * key stays in the SAM.
     */
    static void authenticateSL3(boolean first, int block, int keyNo, byte keyVersion, byte[] key,
                                byte[] pcdCapabilities) throws IOException, PlusException, SAMException {
        byte[] blockBytes = CustomModules.getUtility().intToBytes(block, 2);
        byte[] command;
        if (first) {
            // A null capabilities array is sent as length 0 with no bytes, and is passed to the
            // SAM as null, just like an empty one.
            byte[] caps = (pcdCapabilities == null) ? new byte[0] : pcdCapabilities;
            command = CustomModules.getUtility().append(new byte[][]{
                    {(byte) 0x70, blockBytes[0], blockBytes[1], (byte) caps.length}, caps});
        } else {
            command = new byte[]{(byte) 0x76, blockBytes[0], blockBytes[1]};
        }
        // The card's first response byte is its status, so only the bytes after it go to the SAM.
        byte[] challenge = exchange(command);
        // Mode bit 0 marks a first authentication.
        byte[] samData = samAv2.authenticateMfPlusPart1(first ? (byte) 0x01 : (byte) 0x00, keyNo,
                keyVersion, Arrays.copyOfRange(challenge, 1, challenge.length),
                (pcdCapabilities == null || pcdCapabilities.length == 0) ? null : pcdCapabilities);
        byte[] answer = exchange(CustomModules.getUtility().append((byte) 0x72, samData));
        // The SAM checks the card's answer here; an exception from it leaves the counter
        // untouched.
        samAv2.authenticateMfPlusPart2(Arrays.copyOfRange(answer, 1, answer.length));
        LicenseManager.incrementCounter();
    }

    static byte[] multiBlockRead(boolean encrypt, boolean mac, boolean align, int startingBlock,
                                 int numberOfBlocks) throws IOException, PlusException, SAMException {
        // 256 is accepted because the cast below turns it into 0x00; 255 becomes 0xFF.
        if (numberOfBlocks < 0 || numberOfBlocks > 256) {
            throw new PlusException("Invalid number of blocks: " + numberOfBlocks, 2);
        }
        return readBlocks(encrypt, mac, align, startingBlock, (byte) numberOfBlocks);
    }

    /**
     * The command code is chosen as in the software path. The SAM makes the frame for the card and
     * gives back the response's plain data after checking it.
     */
    static byte[] readBlocks(boolean encrypt, boolean mac, boolean align, int startingBlock,
                             byte readBlockCount) throws IOException, PlusException, SAMException {
        // Bit 0x01 means MAC, 0x02 no encryption and 0x04 no alignment: encrypt, mac and align
        // together give 0x31, and none of them gives 0x36.
        byte cmd = (byte) (0x30 | (mac ? 0x01 : 0) | (encrypt ? 0 : 0x02) | (align ? 0 : 0x04));
        byte[] blockBytes = CustomModules.getUtility().intToBytes(startingBlock, 2);
        byte[] command = {cmd, blockBytes[0], blockBytes[1], readBlockCount};
        // The SAM builds the frame from the plain command; the card's reply, status included, goes
        // back to the SAM unchanged.
        byte[] response = exchange(samAv2.combinedReadMfPlus(COMMAND, command));
        return samAv2.combinedReadMfPlus(RESPONSE, response);
    }

    static void multiBlockWrite(boolean encrypt, boolean mac, int startingBlock,
                                int numberOfBlocks, byte[] data) throws IOException, PlusException, SAMException {
        // numberOfBlocks is only range-checked; the data length decides how many bytes are sent,
        // up to 48.
        if (numberOfBlocks >= 4 || data.length >= 49) {
            throw new PlusException("At most 3 blocks can be written at once", 2);
        }
        write(encrypt, mac, startingBlock, data);
    }

    static void write(boolean encrypt, boolean mac, int address, byte[] data)
            throws IOException, PlusException, SAMException {
        // mac with encrypt gives 0xA1, mac alone 0xA3, encrypt alone 0xA0 and neither 0xA2.
        byte cmd = mac ? (encrypt ? (byte) 0xA1 : (byte) 0xA3) : (encrypt ? (byte) 0xA0 : (byte) 0xA2);
        securedWrite(cmd, address, null, data);
    }

    static void increment(boolean encrypt, int address, int value)
            throws IOException, PlusException, SAMException {
        // The value goes as 4 bytes after the 2 address bytes.
        securedWrite(encrypt ? (byte) 0xB1 : (byte) 0xB0, address, null, valueBytes(value));
    }

    static void decrement(boolean encrypt, int address, int value)
            throws IOException, PlusException, SAMException {
        securedWrite(encrypt ? (byte) 0xB3 : (byte) 0xB2, address, null, valueBytes(value));
    }

    static void incrementTransfer(boolean encrypt, int block1, int block2, int value)
            throws IOException, PlusException, SAMException {
        securedWrite(encrypt ? (byte) 0xB7 : (byte) 0xB6, block1, block2, valueBytes(value));
    }

    static void decrementTransfer(boolean encrypt, int block1, int block2, int value)
            throws IOException, PlusException, SAMException {
        securedWrite(encrypt ? (byte) 0xB9 : (byte) 0xB8, block1, block2, valueBytes(value));
    }

    static void transfer(boolean encrypt, int block) throws IOException, PlusException, SAMException {
        // Transfer and restore carry no payload, so their frame holds only the command byte and
        // the address.
        securedWrite(encrypt ? (byte) 0xB5 : (byte) 0xB4, block, null, new byte[0]);
    }

    static void restore(boolean encrypt, int block) throws IOException, PlusException, SAMException {
        securedWrite(encrypt ? (byte) 0xC3 : (byte) 0xC2, block, null, new byte[0]);
    }

    /**
     * Writes the key held in the SAM at keyNo, version keyVersion, to the key block. The SAM gives
     * the protected key data that follows the command header.
     */
    static void changeKey(boolean encrypt, int block, int keyNo, byte keyVersion,
                          byte[] diversificationData) throws IOException, PlusException, SAMException {
        // Only the encrypt flag chooses between the two command bytes; keyNo is narrowed to a
        // byte, so 256 reaches the SAM as 0.
        byte cmd = encrypt ? (byte) 0xA1 : (byte) 0xA0;
        byte[] blockBytes = CustomModules.getUtility().intToBytes(block, 2);
        byte[] keyData = samAv2.changeKeyMfPlusPart1((byte) keyNo, keyVersion, 0, cmd,
                diversificationData);
        // The frame is the command byte, the two block bytes and the SAM's key data; the reply,
        // status included, goes back to the SAM to be checked.
        byte[] response = exchange(CustomModules.getUtility().append(new byte[][]{
                {cmd, blockBytes[0], blockBytes[1]}, keyData}));
        samAv2.changeKeyMfPlusPart2(response);
    }

    static void resetAuth() throws IOException, PlusException {
        // A single-byte frame with no SAM step; only the card's status is checked.
        exchange(new byte[]{(byte) 0x78});
    }

    /**
     * cmd, the block, the second block of the transfer variants, then the payload: the SAM
     * protects the frame, and checks the card's response.
     */
    private static void securedWrite(byte cmd, int block, Integer block2, byte[] payload)
            throws IOException, PlusException, SAMException {
        // Example: an increment on block 5 sends 1 + 2 + 4 = 7 bytes before protection; the
        // transfer variants add 2 more bytes for block2, giving 9.
        byte[] header = CustomModules.getUtility().append(cmd, CustomModules.getUtility().intToBytes(block, 2));
        if (block2 != null) {
            header = CustomModules.getUtility().append(header, CustomModules.getUtility().intToBytes(block2, 2));
        }
        byte[] command = CustomModules.getUtility().append(header, payload);
        byte[] response = exchange(samAv2.combinedWriteMfPlus(COMMAND, command));
        // The SAM's check of the reply is the last step; what it returns is discarded, since the
        // secured writes return nothing.
        samAv2.combinedWriteMfPlus(RESPONSE, response);
    }

    private static byte[] valueBytes(int value) {
        return CustomModules.getUtility().intToBytes(value, 4);
    }

    /**
     * Sends one frame to the card; a status other than 0x90 is a PlusException with code 0.
     */
    private static byte[] exchange(byte[] frame) throws IOException, PlusException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PlusHardwareBridge",
                "Command: " + CustomModules.getUtility().byteToHexString(frame));
        byte[] response = customModules.getTransceive().apduExchange(frame);
        // Only the first byte is checked; the rest of the reply is passed back whole, with the
        // status first.
        if (response[0] != (byte) 0x90) {
            throw new PlusException("Card error: " + PlusCardImpl.statusMessages.get(response[0]), 0);
        }
        return response;
    }
}
