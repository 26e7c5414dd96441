package cardstandin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a MIFARE DESFire EV1 card, which is a device and is not rebuilt: it answers the
 * native DESFire commands the library sends in plain communication, with the status byte first,
 * and the same commands wrapped in ISO 7816 APDUs (CLA 0x90, status 0x91 xx last). It answers
 * GetVersion (0x60, three frames), SelectApplication (0x5A), CreateApplication (0xCA),
 * CreateStdDataFile (0xCD), GetFileSettings (0xF5), WriteData (0x3D) and ReadData (0xBD), in
 * frames of up to 59 data bytes chained by 0xAF. It holds no keys and does no card cryptography:
 * any other command, an authentication among them, gets 0x1C (illegal command).
 */
public class DESFireCard extends StandInCard {

    private static final byte OK = 0x00, MORE = (byte) 0xAF, ILLEGAL = 0x1C, LENGTH = 0x7E,
            NOT_FOUND = (byte) 0xA0, BOUNDARY = (byte) 0xBE, DUPLICATE = (byte) 0xDE, NO_FILE = (byte) 0xF0;
    private static final byte[] HARDWARE = {0x04, 0x01, 0x01, 0x01, 0x00, 0x18, 0x05};
    private static final byte[] SOFTWARE = {0x04, 0x01, 0x01, 0x01, 0x04, 0x18, 0x05};

    /** Application id to its files (file number to the file's settings bytes and data). */
    private final Map<Integer, Map<Integer, byte[][]>> applications = new LinkedHashMap<>();
    private int selected = 0;
    /** Frames still to hand out on 0xAF, and what an unfinished write still waits for. */
    private final Deque<byte[]> frames = new ArrayDeque<>();
    private ByteArrayOutputStream writing;
    private byte[][] writeFile;
    private int writeOffset, writeLength;

    public DESFireCard(byte[] uid) {
        super(uid);
    }

    @Override
    protected byte[] answer(byte[] frame) {
        if ((frame[0] & 0xff) == 0x90 && frame.length >= 5) {
            byte[] inner = new byte[1 + (frame[4] & 0xff)];
            inner[0] = frame[1];
            System.arraycopy(frame, 5, inner, 1, inner.length - 1);
            byte[] reply = answerNative(inner);
            byte[] wrapped = Arrays.copyOfRange(reply, 1, reply.length + 2);
            wrapped[wrapped.length - 2] = (byte) 0x91;
            wrapped[wrapped.length - 1] = reply[0];
            return wrapped;
        }
        return answerNative(frame);
    }

    private byte[] answerNative(byte[] frame) {
        byte cmd = frame[0];
        if (cmd == MORE) {
            return writing != null ? continueWrite(frame, 1) : next();
        }
        frames.clear();
        writing = null;
        Map<Integer, byte[][]> files = applications.get(selected);
        switch (cmd) {
            case 0x60:
                // Bytes 7 to 13 (batch number, production week and year) stay zero, where a real
                // card fills them in.
                byte[] production = new byte[14];
                System.arraycopy(details.uid, 0, production, 0, Math.min(7, details.uid.length));
                frames.add(status(MORE, SOFTWARE));
                frames.add(status(OK, production));
                return status(MORE, HARDWARE);
            case 0x5A:
                if (frame.length != 4) {
                    return status(LENGTH);
                }
                int aid = id(frame, 1, 3);
                if (aid != 0 && !applications.containsKey(aid)) {
                    return status(NOT_FOUND);
                }
                selected = aid;
                return status(OK);
            case (byte) 0xCA:
                if (frame.length < 6) {
                    return status(LENGTH);
                }
                if (selected != 0 || applications.containsKey(id(frame, 1, 3))) {
                    return status(selected != 0 ? (byte) 0x9D : DUPLICATE);
                }
                // Bytes 4 and 5 of the frame (key settings and number of keys) are not kept.
                applications.put(id(frame, 1, 3), new LinkedHashMap<>());
                return status(OK);
            case (byte) 0xCD:
                if (files == null || frame.length < 8) {
                    return status(files == null ? ILLEGAL : LENGTH);
                }
                if (files.containsKey(frame[1] & 0xff)) {
                    return status(DUPLICATE);
                }
                // The communication settings and access rights are kept only for GetFileSettings
                // to report. Reads and writes are always answered in plain and never checked
                // against the rights, where a real card would ask for an authentication or add a
                // MAC or encryption.
                files.put(frame[1] & 0xff, new byte[][]{{0x00, frame[2], frame[3], frame[4], frame[5], frame[6],
                        frame[7]}, new byte[id(frame, 5, 3)]});
                return status(OK);
            case (byte) 0xF5:
            case 0x3D:
            case (byte) 0xBD:
                return fileCommand(files, frame);
            default:
                return status(ILLEGAL);
        }
    }

    private byte[] fileCommand(Map<Integer, byte[][]> files, byte[] frame) {
        byte[][] file = files == null || frame.length < 2 ? null : files.get(frame[1] & 0xff);
        if (file == null) {
            return status(NO_FILE);
        }
        if (frame[0] == (byte) 0xF5) {
            return status(OK, file[0]);
        }
        if (frame.length < 8) {
            return status(LENGTH);
        }
        int offset = id(frame, 2, 3);
        int length = id(frame, 5, 3);
        if (frame[0] == (byte) 0xBD) {
            length = length == 0 ? file[1].length - offset : length;
            if (offset + length > file[1].length) {
                return status(BOUNDARY);
            }
            for (int from = offset; from == offset || from < offset + length; from += 59) {
                int to = Math.min(from + 59, offset + length);
                frames.add(status(to < offset + length ? MORE : OK, Arrays.copyOfRange(file[1], from, to)));
            }
            return next();
        }
        if (offset + length > file[1].length) {
            return status(BOUNDARY);
        }
        writing = new ByteArrayOutputStream();
        writeFile = file;
        writeOffset = offset;
        writeLength = length;
        return continueWrite(frame, 8);
    }

    /** Takes the data of one write frame, from the given index on; 0xAF asks for more. */
    private byte[] continueWrite(byte[] frame, int from) {
        writing.write(frame, from, frame.length - from);
        if (writing.size() < writeLength) {
            return status(MORE);
        }
        byte[] data = writing.toByteArray();
        writing = null;
        if (data.length != writeLength) {
            return status(LENGTH);
        }
        System.arraycopy(data, 0, writeFile[1], writeOffset, writeLength);
        return status(OK);
    }

    /** The next pending frame of a response. */
    private byte[] next() {
        return frames.isEmpty() ? status(ILLEGAL) : frames.poll();
    }

    private static int id(byte[] frame, int from, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value |= (frame[from + i] & 0xff) << (8 * i);
        }
        return value;
    }

    private static byte[] status(byte status, byte[]... data) {
        return concat(new byte[]{status}, concat(data));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
