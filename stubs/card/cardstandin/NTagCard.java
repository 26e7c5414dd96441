package cardstandin;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for an NTAG (NFC Forum Type 2) card, a device that is not rebuilt here: the Ultralight
 * stand-in's pages, READ, WRITE, GET_VERSION and static lock bits, with the NTAG commands
 * FAST_READ (0x3A), READ_SIG (0x3C: 32 zero bytes, as no genuine signature is held) and PWD_AUTH
 * (0x1B: the PACK when the password page matches), and the NTAG I2C SECTOR_SELECT (0xC2 FF, then
 * the sector: a selected sector gives no answer) of sector 1, 256 pages that READ and WRITE reach.
 * The dynamic lock bits and AUTH0 are stored, not enforced.
 */
public class NTagCard extends UltralightCard {

    private final byte[] sectorOne = new byte[1024];
    private int sector;
    private boolean selecting;

    /**
     * An NTAG21x layout with factory settings: the 7-byte UID and its check bytes on pages 0 to 2,
     * the capability container on page 3, an empty NDEF TLV on page 4, and from the end: PACK,
     * password FFFFFFFF, CFG1 and CFG0 with AUTH0 = FF (no protection).
     */
    public NTagCard(byte[] uid, byte[] version, int pages) {
        super(uid, pages, version, 0);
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
    protected byte[] answer(byte[] frame) throws IOException {
        int pages = memory.length / 4;
        if (selecting) {
            selecting = false;
            if (frame.length == 4 && (frame[0] == 0 || frame[0] == 1)) {
                sector = frame[0];
                throw new IOException("No answer");
            }
            throw new IOException("Transceive failed");
        }
        if (frame.length == 2 && frame[0] == (byte) 0xC2 && frame[1] == (byte) 0xFF) {
            selecting = true;
            return new byte[] {0x0A};
        }
        if (sector == 1) {
            return answerInSectorOne(frame);
        }
        switch (frame[0]) {
            case 0x3A:
                int page = frame[1] & 0xFF, end = frame[2] & 0xFF;
                if (end < pages && end >= page) {
                    return Arrays.copyOfRange(memory, page * 4, (end + 1) * 4);
                }
                break;
            case 0x3C:
                return new byte[32];
            case 0x1B:
                if (Arrays.equals(Arrays.copyOfRange(frame, 1, 5), pages(pages - 2, 1))) {
                    return Arrays.copyOf(pages(pages - 1, 1), 2);
                }
                break;
            default:
                return super.answer(frame);
        }
        throw new IOException("Transceive failed");
    }

    private byte[] answerInSectorOne(byte[] frame) throws IOException {
        if (frame.length == 2 && frame[0] == 0x30) {
            byte[] reply = new byte[16];
            for (int i = 0; i < 16; i++) {
                reply[i] = sectorOne[((frame[1] & 0xFF) * 4 + i) % sectorOne.length];
            }
            return reply;
        }
        if (frame.length == 6 && frame[0] == (byte) 0xA2) {
            System.arraycopy(frame, 2, sectorOne, (frame[1] & 0xFF) * 4, 4);
            return new byte[] {0x0A};
        }
        throw new IOException("Transceive failed");
    }
}
