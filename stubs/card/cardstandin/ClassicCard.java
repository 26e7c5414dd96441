package cardstandin;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for a MIFARE Classic 1K card, which is a device and is not rebuilt here: 16 sectors of
 * four 16-byte blocks that answer the frames Android's MifareClassic sends: AUTH with key A
 * (0x60) or key B (0x61), READ (0x30) and WRITE (0xA0). There is no Crypto1: authentication only
 * compares the key with the sector trailer, and the access bits are not applied. Reads and writes
 * need the block's sector to be the one last authenticated; key A never reads back; block 0 is
 * read-only. A refused frame ends the authentication. tag() hands the card out as an
 * android.nfc.Tag with the NfcA and MifareClassic technologies.
 */
public class ClassicCard extends StandInCard {

    private final byte[][] blocks = new byte[64][16];
    private int authenticatedSector = -1;

    /**
     * @param uid 4 bytes
     */
    public ClassicCard(byte[] uid) {
        super(uid);
        // block 0: UID, its check byte, SAK and ATQA
        System.arraycopy(uid, 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        // Bytes 8 to 15 of block 0 stay zero, where a real card holds its manufacturer data.
        blocks[0][5] = 0x08;
        blocks[0][6] = 0x04;
        for (int sector = 0; sector < 16; sector++) {
            // as delivered: key A and key B all FF, access bytes FF 07 80 69
            byte[] trailer = blocks[sector * 4 + 3];
            Arrays.fill(trailer, (byte) 0xFF);
            trailer[7] = 0x07;
            trailer[8] = (byte) 0x80;
            trailer[9] = 0x69;
        }
    }

    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x08);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x04, 0x00 });
        return StandInTag.of(this, new int[] { TagTechnology.MIFARE_CLASSIC, TagTechnology.NFC_A },
                new Bundle[] { new Bundle(), nfcA });
    }

    @Override
    protected byte[] answer(byte[] frame) throws IOException {
        int block = frame.length > 1 ? frame[1] & 0xFF : blocks.length;
        if (block < blocks.length) {
            int sector = block / 4;
            if ((frame[0] == 0x60 || frame[0] == 0x61) && frame.length == 12) {
                // 0x60 or 0x61, block, the last 4 UID bytes, the key
                int keyAt = (frame[0] == 0x60) ? 0 : 10;
                if (Arrays.equals(Arrays.copyOfRange(frame, 6, 12),
                        Arrays.copyOfRange(blocks[sector * 4 + 3], keyAt, keyAt + 6))) {
                    authenticatedSector = sector;
                    return new byte[0];
                }
            } else if (frame[0] == 0x30 && frame.length == 2 && sector == authenticatedSector) {
                byte[] reply = blocks[block].clone();
                if (block % 4 == 3) {
                    Arrays.fill(reply, 0, 6, (byte) 0);
                }
                return reply;
            } else if (frame[0] == (byte) 0xA0 && frame.length == 18 && sector == authenticatedSector
                    && block > 0) {
                blocks[block] = Arrays.copyOfRange(frame, 2, 18);
                return new byte[0];
            }
        }
        // The value-block commands MifareClassic can send (increment, decrement, restore and
        // transfer), which a real 1K card answers, always end here as a refused frame.
        authenticatedSector = -1;
        throw new IOException("Transceive failed");
    }
}
