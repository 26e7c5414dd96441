/*
 * Builds the bytes of one SAM APDU. The frame is either a five-byte header with class byte 0x80
 * plus optional data, or a complete frame supplied by the caller. toByteArray rebuilds the frame
 * and returns a fresh array on every call, so changes to the returned bytes never reach the
 * command.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.utils.Utilities;

import java.util.Arrays;

final class SamCommand {

    private byte[] header = null;
    private byte[] payload = null;

    private int cachedLength = -1;
    private SamAV2.CommunicationType commType = null;
    private boolean dirty = true;
    private boolean expectsResponse;
    private byte cla;

    protected SamCommand(byte ins, byte p1) {
        header = new byte[] { -128, ins, p1, 0, 0 };
        this.cla = 0;
        expectsResponse = true;
    }

    /**
     * Lc is written as given and is not checked against the data length; the data is copied, so
     * changes the caller makes after construction have no effect.
     */
    protected SamCommand(byte ins, byte lc, byte[] data) {
        if (data == null) {
            throw new NullPointerException("SAMCommand "
                                           + "constructor - data == null");
        }
        header = new byte[] { -128, ins, 0, 0, lc };
        expectsResponse = false;
        payload = Arrays.copyOf(data, data.length);

    }

    /**
     * Takes the whole frame as the header, so toByteArray returns it unchanged with no payload
     * appended.
     */
    protected SamCommand(byte[] sourceData) {
        header = Arrays.copyOf(sourceData, sourceData.length);
        expectsResponse = true;
    }

    protected final byte[] toByteArray() {

        byte[] cmdBytes = null;
        if (cmdBytes == null) {
            if(header!=null) {
                cmdBytes   = Arrays.copyOf(header, header.length);
            }

            if(payload!=null) {
                cmdBytes = Utilities.append(cmdBytes, payload);
            }

            // cachedLength equals the length of the frame just built, so the copy below returns
            // the full frame.
            cachedLength = cmdBytes.length;
        }

        byte[] result = Arrays.copyOf(cmdBytes, cachedLength);
        dirty      = false;
        return result;
    }


}
