package cardstandin;

import com.ralvelor.nfclib.plus.IPlus;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a MIFARE Plus X card (2K or 4K), which is a device and is not rebuilt: it answers
 * the Plus frames the library sends, with no card cryptography. In Security Level 0 it takes the
 * personalisation (write perso 0xA8, commit perso 0xAA, which moves it to Security Level 1) and
 * refuses other commands as of the wrong security level (0x0B). In the other levels it answers the
 * first part of an authentication (0x70 or 0x76) on a key block it holds with a challenge, on any
 * other block with 0x09; the reader's answer (0x72) would need the card's AES keys, which the
 * stand-in does not hold, so it refuses it as a failed authentication (0x06). It resets the
 * authentication (0x78) and answers any other command with 0x0F. The originality key blocks
 * (0x8000 up) answer in every level. Block numbers go least significant byte first. Its ATS
 * historical bytes are those of a Plus X.
 */
public class PlusCard extends StandInCard {

    public static final int SL0 = 0, SL1 = 1, SL3 = 3;

    private final boolean fourK;
    private int securityLevel;
    private final Map<Integer, byte[]> perso = new HashMap<>();

    public PlusCard(byte[] uid, boolean fourK, int securityLevel) {
        super(uid);
        this.fourK = fourK;
        this.securityLevel = securityLevel;
        details.historicalBytes = IPlus.MF_PLUS_X_ATS.clone();
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    /** What write perso stored at a block, or null. */
    public byte[] getPerso(int block) {
        return perso.get(block);
    }

    @Override
    protected byte[] answer(byte[] frame) {
        int cmd = frame[0] & 0xff;
        int block = frame.length >= 3 ? (frame[1] & 0xff) | (frame[2] & 0xff) << 8 : -1;
        if ((cmd == 0x70 || cmd == 0x76) && block >= 0x8000 && block < 0x9000) {
            return challenge();
        }
        if (securityLevel == SL0) {
            if (cmd == 0xA8) {
                if (frame.length != 19) {
                    return new byte[]{0x0C};
                }
                perso.put(block, Arrays.copyOfRange(frame, 3, 19));
                return new byte[]{(byte) 0x90};
            }
            if (cmd == 0xAA) {
                // Commit perso always succeeds here, whatever blocks were written, where a real
                // card refuses it until its mandatory key blocks have been written.
                securityLevel = SL1;
                return new byte[]{(byte) 0x90};
            }
            return new byte[]{0x0B};
        }
        switch (cmd) {
            case 0x70:
            case 0x76:
                boolean sectorKey = block >= 0x4000 && block < (fourK ? 0x4050 : 0x4040);
                return sectorKey || (block >= 0x9000 && block <= 0x9004) ? challenge() : new byte[]{0x09};
            case 0x72:
                return new byte[]{0x06};
            case 0x78:
                return new byte[]{(byte) 0x90};
            case 0xA8:
            case 0xAA:
                return new byte[]{0x0B};
            default:
                return new byte[]{0x0F};
        }
    }

    /** Status 0x90 and 16 random bytes in place of the card's enciphered challenge. */
    private static byte[] challenge() {
        byte[] reply = new byte[17];
        new SecureRandom().nextBytes(reply);
        reply[0] = (byte) 0x90;
        return reply;
    }
}
