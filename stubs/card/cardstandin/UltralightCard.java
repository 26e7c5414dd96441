package cardstandin;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for a MIFARE Ultralight or Ultralight EV1 card, which is a device and is not rebuilt
 * here: a memory of 4-byte pages that answers the Type 2 frames READ (0x30, four pages), WRITE
 * (0xA2, one page) and, when built with a version, GET_VERSION (0x60). The lock bits are
 * honoured: the static ones in page 2 bytes 2 and 3 (one bit a page, pages 3 to 15) and, when a
 * dynamic lock page is given, its bytes 0 and 1 (one bit for two pages, from page 16). Lock bits
 * and page 3 can only be set, never cleared. A refused frame is a NAK, which reaches the reader
 * as an IOException. Other Type 2 cards can subclass it and override locked or answer.
 */
public class UltralightCard extends StandInCard {

    private static final byte[] ACK = { 0x0A };

    protected final byte[] memory;
    private final byte[] version;
    private final int dynamicLockPage;

    /**
     * @param uid 7 bytes
     * @param version the GET_VERSION reply, or null for a card without the command
     * @param dynamicLockPage the page of the dynamic lock bytes, or 0 for none
     */
    public UltralightCard(byte[] uid, int pageCount, byte[] version, int dynamicLockPage) {
        super(uid);
        this.version = version;
        this.dynamicLockPage = dynamicLockPage;
        memory = new byte[pageCount * 4];
        // UID with its two check bytes, as pages 0 to 2 hold it
        System.arraycopy(uid, 0, memory, 0, 3);
        memory[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        System.arraycopy(uid, 3, memory, 4, 4);
        memory[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
    }

    /** A MIFARE Ultralight: 16 pages, no GET_VERSION. */
    public static UltralightCard ultralight(byte[] uid) {
        return new UltralightCard(uid, 16, null, 0);
    }

    /** A MIFARE Ultralight EV1 with 128 user bytes (MF0UL21): 41 pages, dynamic locks in page 36. */
    public static UltralightCard ultralightEV1(byte[] uid) {
        return new UltralightCard(uid, 41, new byte[] { 0, 4, 3, 1, 1, 0, 14, 3 }, 36);
    }

    @Override
    protected byte[] answer(byte[] frame) throws IOException {
        int pages = memory.length / 4;
        if (frame.length == 2 && frame[0] == 0x30 && (frame[1] & 0xFF) < pages) {
            byte[] reply = new byte[16];
            for (int i = 0; i < 16; i++) {
                // reading past the last page rolls over to page 0
                reply[i] = memory[((frame[1] & 0xFF) * 4 + i) % memory.length];
            }
            return reply;
        }
        if (frame.length == 6 && frame[0] == (byte) 0xA2 && (frame[1] & 0xFF) < pages) {
            int page = frame[1] & 0xFF;
            if (page >= 2 && !locked(page)) {
                write(page, Arrays.copyOfRange(frame, 2, 6));
                return ACK;
            }
        }
        if (frame.length == 1 && frame[0] == 0x60 && version != null) {
            return version.clone();
        }
        // EV1 commands such as READ_CNT, PWD_AUTH, FAST_READ and READ_SIG, which a real Ultralight
        // EV1 answers, end here as a NAK.
        throw new IOException("Transceive failed");
    }

    private void write(int page, byte[] data) {
        // the UID bytes of page 2 stay; its lock bytes, page 3 and the dynamic lock bytes only
        // gain bits
        boolean orOnly = page == 2 || page == 3 || page == dynamicLockPage;
        for (int i = (page == 2) ? 2 : 0; i < 4; i++) {
            int at = page * 4 + i;
            memory[at] = orOnly ? (byte) (memory[at] | data[i]) : data[i];
        }
    }

    /** Whether the lock bits forbid writing the page. */
    protected boolean locked(int page) {
        if (page < 3) {
            return false;
        }
        if (page < 16) {
            int lockBit = page < 8 ? (memory[10] >> page) : (memory[11] >> (page - 8));
            return (lockBit & 1) != 0;
        }
        if (dynamicLockPage > 0 && page < dynamicLockPage) {
            int bit = (page - 16) / 2;
            return ((memory[dynamicLockPage * 4 + bit / 8] >> (bit % 8)) & 1) != 0;
        }
        return false;
    }
}
