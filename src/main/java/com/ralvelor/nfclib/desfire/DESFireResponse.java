package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;

import java.util.Arrays;

final class DESFireResponse {
    /**
     * Communication type
     */
    final DESFireEV1.CommunicationType communicationType;

    /**
     * Command set - Native or ISO
     */
    private DESFireEV1.CommandSet commandSet;


    /**
     * Operation SW1
     */
    byte sw1 = (byte) 0x00;

    /**
     * Operation SW2
     */
    byte sw2 = (byte) 0x00;

    /**
     * Response data
     */
    byte[] data = null;

    int pos = -1;

    /**
     * Set to false once the final frame has arrived
     */
    boolean complete = true;

    private byte maxFrame = 10;

    /**

     * Creates DESFireEV1 response instance
     *
     * @param commType       - communication type
     * @param cmdSet         - command set, Native or ISO
     */
    public DESFireResponse(final DESFireEV1.CommunicationType commType, final DESFireEV1.CommandSet cmdSet)
    {
        communicationType = commType;
        commandSet = cmdSet;
    }

    /**
     * Creates next frame request depending on command set being used
     *
     * @return bytes requesting the next frame
     */
    public final byte[] nextFrameRequest()
    {
        switch (commandSet) {

            case Native:
                return new byte[] { (byte) 0xAF };
            case ISO:
                if((sw1 == (byte)0x91) & (sw2 == (byte)0xAF) )
                {
                    return new byte[] { (byte) 0x90, (byte) 0xAF, 0x00, 0x00, 0x00 };
                }
                else
                {
                    return new byte[] { (byte) (0xA0 | maxFrame), (byte)0x01 };
                }
            default:
                return null;
        }
    }

    /**
     * Parses incoming frame and appends it to the response byte buffer
     *
     * @param frame received frame
     */
    public final void addFrame(byte[] frame)
    {
        if (frame == null)
        {
            throw new NullPointerException("DESFireResponse addFrame - frame == null");
        }

        switch (commandSet) {

            case Native:
                sw1 = (byte) (0x91 & 0x00FF);
                sw2 = frame[0];
                data = CustomModules.getUtility().append(data, Arrays.copyOfRange(frame, 1, frame.length));
                complete = (frame[0] == (byte) 0xAF) ? true : false;
                break;

            case ISO:
                if(frame[frame.length-2] == (byte)0x91)
                {
                    sw1 = frame[frame.length-2];
                    sw2 = frame[frame.length-1];
                    data = CustomModules.getUtility().append(data, Arrays.copyOfRange(frame,0,frame.length-2));
                    if (sw2 != (byte)0xAF)
                    {
                        complete = false;
                    }
                }
                else
                {
                    sw1 = frame[frame.length-2];
                    sw2 = frame[frame.length-1];
                    data = CustomModules.getUtility().append(data, Arrays.copyOfRange(frame,0,frame.length-2));
                    complete = false;
                }
                break;
            default:
                break;
        }
    }

    public final void transceive() throws DESFireException
    {
        switch (commandSet) {
            case Native:
                DESFireEV1.checkResponse(this);
            case ISO:
                DESFireEV1.checkResponse(this);
            default:
                break;
        }
    }
}
