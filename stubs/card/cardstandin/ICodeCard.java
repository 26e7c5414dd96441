package cardstandin;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for an ICODE (ISO/IEC 15693) card, a device that is not rebuilt here: a memory of blocks
 * behind the library's IReader. A frame is the request flags, the command code, the manufacturer
 * code for custom commands (0xA0 to 0xDF), the 8-byte UID when the address flag (0x20) is set, then
 * the parameters. It answers INVENTORY (0x01, AFI and mask checked), READ SINGLE BLOCK (0x20),
 * WRITE SINGLE BLOCK (0x21), LOCK BLOCK (0x22), READ MULTIPLE BLOCKS (0x23), SELECT (0x25), RESET
 * TO READY (0x26), WRITE AFI (0x27), WRITE DSFID (0x29), GET SYSTEM INFORMATION (0x2B) and GET
 * MULTIPLE BLOCK SECURITY STATUS (0x2C); the option flag (0x40) adds the block security status to
 * reads. Other commands get the error "not supported"; a frame addressed to another UID, or an
 * inventory that does not match, gets no answer (an IOException, as a reader reports it).
 */
public class ICodeCard extends StandInCard {

    private final byte[] uid;
    private final int blockSize;
    private final byte[] memory;
    private final boolean[] locked;
    private byte afi = 0;
    private byte dsfid = 0;

    /**
     * @param uid the UID in the order the reader gives it (least significant byte first, so E0 last)
     */
    public ICodeCard(byte[] uid, int blocks, int blockSize) {
        super(uid);
        this.uid = uid;
        this.blockSize = blockSize;
        memory = new byte[blocks * blockSize];
        locked = new boolean[blocks];
        details.maxTransceiveLength = 253;
    }

    @Override
    protected byte[] answer(byte[] frame) throws IOException {
        byte flags = frame[0];
        int cmd = frame[1] & 0xFF;
        int at = (cmd >= 0xA0 && cmd < 0xE0) ? 3 : 2;
        if (cmd == 0x01) {
            return inventory(flags, Arrays.copyOfRange(frame, at, frame.length));
        }
        // The select flag (0x10) is never read, and SELECT keeps no state, so a frame meant only
        // for a selected card is answered all the same.
        if ((flags & 0x20) != 0) {
            if (frame.length < at + 8 || !Arrays.equals(Arrays.copyOfRange(frame, at, at + 8), uid)) {
                throw new IOException("No answer from the tag");
            }
            at += 8;
        }
        boolean option = (flags & 0x40) != 0;
        int block = frame.length > at ? frame[at] & 0xFF : 0;
        switch (cmd) {
            case 0x20:
                return read(block, 1, option);
            case 0x21:
                if (block >= locked.length) {
                    return error(0x10);
                }
                if (locked[block]) {
                    return error(0x12);
                }
                System.arraycopy(frame, at + 1, memory, block * blockSize, blockSize);
                return ok();
            case 0x22:
                if (block >= locked.length) {
                    return error(0x10);
                }
                if (locked[block]) {
                    return error(0x11);
                }
                locked[block] = true;
                return ok();
            case 0x23:
                return read(block, (frame[at + 1] & 0xFF) + 1, option);
            case 0x25:
            case 0x26:
                return ok();
            case 0x27:
                afi = frame[at];
                return ok();
            case 0x29:
                dsfid = frame[at];
                return ok();
            case 0x2B:
                byte[] info = new byte[15];
                info[1] = 0x0F;
                System.arraycopy(uid, 0, info, 2, 8);
                info[10] = dsfid;
                info[11] = afi;
                info[12] = (byte) (locked.length - 1);
                info[13] = (byte) (blockSize - 1);
                info[14] = 0x01;
                return info;
            case 0x2C:
                int count = (frame[at + 1] & 0xFF) + 1;
                if (block + count > locked.length) {
                    return error(0x10);
                }
                byte[] status = new byte[count + 1];
                for (int i = 0; i < count; i++) {
                    status[i + 1] = (byte) (locked[block + i] ? 0x01 : 0x00);
                }
                return status;
            default:
                // STAY QUIET (0x02), which a real card never answers, gets this error like any
                // other command not listed.
                return error(0x01);
        }
    }

    private byte[] read(int block, int count, boolean withStatus) {
        if (block + count > locked.length) {
            return error(0x10);
        }
        int each = blockSize + (withStatus ? 1 : 0);
        byte[] reply = new byte[1 + count * each];
        for (int i = 0; i < count; i++) {
            int to = 1 + i * each;
            if (withStatus) {
                reply[to++] = (byte) (locked[block + i] ? 0x01 : 0x00);
            }
            System.arraycopy(memory, (block + i) * blockSize, reply, to, blockSize);
        }
        return reply;
    }

    private byte[] inventory(byte flags, byte[] params) throws IOException {
        int at = 0;
        if ((flags & 0x10) != 0 && params[at++] != afi && params[at - 1] != 0) {
            throw new IOException("No answer from the tag");
        }
        // The slots flag (0x20) is not read: the reply comes at once, as in a one-slot inventory,
        // whatever number of slots is asked for.
        int maskBits = params[at++] & 0xFF;
        for (int bit = 0; bit < maskBits; bit++) {
            if (maskBits > 64 || (params[at + bit / 8] >> (bit % 8) & 1) != (uid[bit / 8] >> (bit % 8) & 1)) {
                throw new IOException("No answer from the tag");
            }
        }
        byte[] reply = new byte[10];
        reply[1] = dsfid;
        System.arraycopy(uid, 0, reply, 2, 8);
        return reply;
    }

    private static byte[] ok() {
        return new byte[] {0x00};
    }

    private static byte[] error(int code) {
        return new byte[] {0x01, (byte) code};
    }
}
