package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

final class DESFireCommand {
    /**
     * Command mode values
     */
    static final class CommandMode
    {
        public static final int MODE_ONE = 1;
        public static final int MODE_TWO = 2;
    }

    /**
     * Command header byte array. Header consists of the following bytes:
     * <pre>
     * CLS     00      1 byte
     * INS CMD 00-FF   1 byte
     * P1  00-FF       1 byte
     * P2  00-FF       1 byte
     * Lc  00-xx       1 byte
     * Le  00          0/1 byte
     * </pre>
     */
    byte[] header = null;

    /**
     * Command data byte array, not including extra data
     */
    byte[] data = null;

    /**
     * Additional data needed for some of the commands
     */
    byte[] extraData = null;

    /**
     * Byte array to hold all data (header + data + extraData) for command
     */
    private byte[] apdu = null;

    /**
     * Length of data (header + data + extra data) for chunking
     */
    private int apduLength = -1;
    /**
     * Command mode
     */
    int mode = CommandMode.MODE_ONE;

    /**
     * Offset for chunking
     */
    private int offset = 0;

    /**
     * More chunks remain to be sent
     */
    boolean pending = true;

    public boolean finished = false;

    private byte ins;

    private byte le;

    private boolean hasLe;

    /**
     * Communication type
     */
    final DESFireEV1.CommunicationType communicationType;

    /**
     * Command set - Native or ISO
     */
    final DESFireEV1.CommandSet commandSet;

    /**
     * Creates single DESFireEV1 command
     *
     * @param ins            - command
     * @param p1             - P1 param
     * @param p2             - P2 param
     * @param le             - Expected data bytes to be received
     * @param commType       - communication type
     */
    public DESFireCommand(final byte ins, final byte p1, final byte p2, final byte le, final DESFireEV1.CommunicationType commType)
    {

        header = new byte[] { (byte) 0x00, ins, p1, p2 };
        this.ins = ins;
        this.le = le;
        this.hasLe = true;
        commandSet = DESFireEV1.CommandSet.ISO;
        communicationType = commType;
    }

    /**
     * Creates DESFireEV1 command with immediate data bytes
     *
     * @param ins            - command
     * @param p1             - P1 param
     * @param p2             - P2 param
     * @param data           - data bytes for the command
     * @param commType       - communication type
     */
    public DESFireCommand(final byte ins, final byte p1, final byte p2, final byte[] data, final DESFireEV1.CommunicationType commType)
    {
        if (data == null)
        {
            throw new NullPointerException("DESFireCommand constructor - data == null");
        }
        this.ins = ins;
        header = new byte[] { (byte) 0x00, ins, p1, p2, (byte) 0x00 };
        this.hasLe = false;
        this.data = Arrays.copyOf(data, data.length);
        commandSet = DESFireEV1.CommandSet.ISO;
        communicationType = commType;
    }

    /**
     * Creates DESFireEV1 command with immediate data bytes
     *
     * @param p1             - P1 param
     * @param p2             - P2 param
     * @param data           - data bytes for the command
     * @param le			 - Expected data bytes to be received
     * @param commType       - communication type
     */
    public DESFireCommand(final byte p1, final byte p2, final byte[] data, final byte le, final DESFireEV1.CommunicationType commType)
    {
        if (data == null)
        {
            throw new NullPointerException("DESFireCommand constructor - data == null");
        }
        this.ins = (byte) 0x88;
        header = new byte[] { (byte) 0x00, (byte) 0x88, p1, p2, (byte) 0x00 };
        this.le = le;
        this.hasLe = true;
        this.data = Arrays.copyOf(data, data.length);
        commandSet = DESFireEV1.CommandSet.ISO;
        communicationType = commType;
    }

    /**
     * Creates single DESFireEV1 command
     * @param ins            - cmd and parameter byte
     * @param commType - communication type
     * @param cmdSet         - command set, Native or ISO
     */
    public DESFireCommand(final byte ins, final DESFireEV1.CommunicationType commType, final DESFireEV1.CommandSet cmdSet)
    {
        this.ins = ins;

        switch (cmdSet)
        {
            case Native:
                header = CustomModules.getUtility().append(ins);
                this.hasLe = false;
                break;

            case ISO:
                header = new byte[] { (byte) 0x90, ins, 0x00, 0x00, 0x00 };
                this.le=0x00;
                this.hasLe=true;
                break;

            default:
                break;
        }
        commandSet = cmdSet;
        communicationType = commType;
    }

    /**
     * Creates DESFireEV1 command with an immediate header bytes
     * @param ins            - cmd and parameter byte
     * @param header             - Header of the command
     * @param commType - communication type
     * @param cmdSet         - command set, Native or ISO
     */
    public DESFireCommand(final byte ins, final byte[] header, final DESFireEV1.CommunicationType commType, final DESFireEV1.CommandSet cmdSet)
    {
        this.ins = ins;

        if (header == null)
        {
            throw new NullPointerException("DESFireCommand constructor - header == null");
        }
        if (header.length == 0)
        {
            throw new IllegalArgumentException("DESFireCommand constructor - header.length == 0");
        }

        switch (cmdSet)
        {
            case Native:
                this.header = CustomModules.getUtility().append(ins, header);
                this.hasLe = false;
                break;

            case ISO:
                this.header = new byte[]{(byte)0x90,ins,(byte)0x00,(byte)0x00,(byte)0x00};
                this.header = CustomModules.getUtility().append(this.header, header);
                this.le=0x00;
                this.hasLe=true;
                break;

            default:
                break;
        }
        commandSet = cmdSet;
        communicationType = commType;
    }

    /**
     * Creates DESFireEV1 command with an immediate header and data bytes
     *
     * @param ins            - command
     * @param header             - array containing P1, P2 parameters
     * @param data           - data bytes for the command
     * @param commType       - communication type
     * @param cmdSet         - command set, Native or ISO
     */
    public DESFireCommand(final byte ins, final byte[] header, final byte[] data, final DESFireEV1.CommunicationType commType, final DESFireEV1.CommandSet cmdSet)
    {
        if (data == null)
        {
            throw new NullPointerException("DESFireCommand constructor -data == null");
        }

        this.ins = ins;

        switch (cmdSet)
        {
            case Native:
                if (header != null)
                {
                    this.header = CustomModules.getUtility().append(ins, header);
                }
                else
                {
                    this.header = CustomModules.getUtility().append(ins);
                }
                this.hasLe = false;
                break;

            case ISO:
                this.header = new byte[]{(byte)0x90,ins,(byte)0x00,(byte)0x00,(byte)0x00};

                if (header != null)
                {
                    this.header = CustomModules.getUtility().append(this.header, header);
                }
                le=0x00;
                hasLe=true;
                break;

            default:
                break;
        }

        this.data = Arrays.copyOf(data, data.length);
        commandSet = cmdSet;
        communicationType = commType;
    }

    /**
     * Provides next chunk for current command
     *
     * @return the next frame to send, or null if none is left
     */
    public final byte[] nextChunk()
    {
        // assemble the full APDU once, then hand it out in frames of up to 60 bytes (an ISO
        // APDU of class 0x00 goes whole)
        if (apduLength == -1)
        {
            if (header != null)
            {
                apdu = Arrays.copyOf(header, header.length);
            }

            if (data != null)
            {
                apdu = CustomModules.getUtility().append(apdu, data);
            }

            if (extraData != null)
            {
                apdu = CustomModules.getUtility().append(apdu, extraData);
            }

            if(commandSet == DESFireEV1.CommandSet.ISO)
            {
                if(apdu.length-5 > 0)
                {
                    apdu[4] = (byte)(apdu.length - 5);
                }
                else
                {
                    apdu = CustomModules.getUtility().append(Arrays.copyOfRange(apdu, 0, 4));
                }

                if(hasLe)
                {
                    apdu = CustomModules.getUtility().append(apdu, new byte[]{le});
                }
            }

            apduLength = apdu.length;
        }

        byte[] chunk = null;

        switch (commandSet) {
            case Native:

                if (pending)
                {
                    if (offset == 0)
                    {
                        if (apduLength <= 60) {
                            chunk = CustomModules.getUtility().append(null, Arrays.copyOfRange(apdu, offset, apduLength));
                            pending = false;
                            offset = apduLength;
                        } else {
                            chunk = CustomModules.getUtility().append(null, Arrays.copyOfRange(apdu, offset, offset + 60));
                            offset += 60;
                        }
                    } else {

                        if ((apduLength - offset) <= 59) {

                            pending = false;
                            byte[] fillerBuffer = {(byte) 0xAF};
                            chunk = CustomModules.getUtility().append(fillerBuffer, Arrays.copyOfRange(apdu, offset, apduLength));

                            offset = apduLength;
                        } else {

                            byte[] fillerBuffer = {(byte) 0xAF};

                            chunk = CustomModules.getUtility().append(fillerBuffer, Arrays.copyOfRange(apdu, offset, offset + 60 - 1));
                            offset += 59;
                        }
                    }
                }
                break;
            case ISO:

                if (apduLength > 60 )
                {
                    if(apdu[0] == (byte)0x90)
                    {
                        if (offset == 0) {
                            chunk = new byte[60];
                            System.arraycopy(apdu, 0, chunk, 0, 59);
                            chunk[4] = (byte) 0x36;
                            chunk[59] = (byte) 0x00;
                            offset = 59;
                        } else {

                            if ((apduLength - offset) > 55) {
                                chunk = new byte[60];
                                System.arraycopy(new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, 0x36}, 0, chunk, 0, 5);
                                System.arraycopy(apdu, offset, chunk, 5, 54);
                                chunk[59] = (byte) 0x00;
                                offset = offset + 60 - 6;
                            } else {
                                chunk = new byte[apduLength - offset+ 5];
                                System.arraycopy(new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, (byte) (apduLength - offset - 1)}, 0, chunk, 0, 5);
                                System.arraycopy(apdu, offset, chunk, 5, apduLength - offset);

                                offset = apduLength;
                                pending = false;
                            }
                        }
                    }
                    else
                    {
                        chunk = Arrays.copyOf(apdu, apduLength);
                        offset = apduLength;
                        pending = false;
                    }
                }
                else
                {
                    chunk = Arrays.copyOf(apdu, apduLength);
                    offset = apduLength;
                    pending = false;
                }

                break;

            default:
                break;
        }
        return chunk;
    }

    /**
     * @return header byte according to command set being used
     */

    final byte getHeaderByte()
    {
        switch (commandSet) {
            case Native:
                return header[0];
            case ISO:
                return header[1];
            default:
                return 0x00;
        }
    }
}
