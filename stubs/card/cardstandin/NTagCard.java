package cardstandin;

import java.util.Arrays;

/**
 * Stand-in for an NTAG (NFC Forum Type 2) card, a device that is not rebuilt here: a memory of
 * 4-byte pages behind the library's IReader. It answers READ (0x30, 16 bytes from a page, wrapping
 * to page 0 past the end), WRITE (0xA2, ACK 0x0A), GET_VERSION (0x60), FAST_READ (0x3A), READ_SIG
 * (0x3C: 32 zero bytes, as no genuine signature is held) and PWD_AUTH (0x1B: the PACK when the
 * password page matches). Any other frame, or a page past the end, gets the NAK 0x00. Lock bits
 * and AUTH0 are stored, not enforced.
 */
public class NTagCard extends StandInCard {

    private static final byte[] ACK = {0x0A};
    private static final byte[] NAK = {0x00};

    private final byte[] memory;
    private final byte[] version;
    private final int pages;

    /**
     * An NTAG21x layout with factory settings: the 7-byte UID and its check bytes on pages 0 to 2,
     * the capability container on page 3, an empty NDEF TLV on page 4, and from the end: PACK,
     * password FFFFFFFF, CFG1 and CFG0 with AUTH0 = FF (no protection).
     */
    public NTagCard(byte[] uid, byte[] version, int pages) {
        super(uid);
        this.version = version;
        this.pages = pages;
        memory = new byte[pages * 4];
        System.arraycopy(uid, 0, memory, 0, 3);
        memory[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        System.arraycopy(uid, 3, memory, 4, 4);
        memory[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
        System.arraycopy(new byte[] {(byte) 0xE1, 0x10, (byte) ((pages - 9) / 2), 0x00}, 0, memory, 12, 4);
        System.arraycopy(new byte[] {0x03, 0x00, (byte) 0xFE, 0x00}, 0, memory, 16, 4);
        memory[(pages - 4) * 4 + 3] = (byte) 0xFF;
        Arrays.fill(memory, (pages - 2) * 4, (pages - 1) * 4, (byte) 0xFF);
        details.atqa = new byte[] {0x44, 0x00};
        details.sak = 0x00;
    }

    /**
     * @return a copy of the given pages, as stored
     */
    public byte[] pages(int first, int count) {
        return Arrays.copyOfRange(memory, first * 4, (first + count) * 4);
    }

    @Override
    protected byte[] answer(byte[] frame) {
        int page = frame.length > 1 ? frame[1] & 0xFF : 0;
        switch (frame[0]) {
            case 0x30:
                if (page >= pages) {
                    return NAK;
                }
                byte[] data = new byte[16];
                for (int i = 0; i < 16; i++) {
                    data[i] = memory[(page * 4 + i) % memory.length];
                }
                return data;
            case (byte) 0xA2:
                if (page < 2 || page >= pages || frame.length != 6) {
                    return NAK;
                }
                System.arraycopy(frame, 2, memory, page * 4, 4);
                return ACK;
            case 0x3A:
                int end = frame[2] & 0xFF;
                if (end >= pages || end < page) {
                    return NAK;
                }
                return Arrays.copyOfRange(memory, page * 4, (end + 1) * 4);
            case 0x60:
                return version.clone();
            case 0x3C:
                return new byte[32];
            case 0x1B:
                if (Arrays.equals(Arrays.copyOfRange(frame, 1, 5), pages(pages - 2, 1))) {
                    return Arrays.copyOf(pages(pages - 1, 1), 2);
                }
                return NAK;
            default:
                return NAK;
        }
    }
}
