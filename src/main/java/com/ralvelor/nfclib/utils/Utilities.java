/*
 * Implements the byte helpers every card class needs: joining and cutting arrays, little-endian
 * integer conversion, hex and ASCII text, rotation, shifting and XOR, random bytes, the CRC16 and
 * CRC32 checks, and AES in CBC mode. All methods are static, and the array helpers return new
 * arrays and leave their inputs unchanged. The variadic append is the base that the other append
 * forms and concat call, and the CRC checks rest on crc16 and crc32.
 */
package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.os.java.CryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ICrypto.CryptAlgoMode;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The library's byte-array helpers. Multi-byte integers are least significant byte first. The
 * IUtility that CustomModules hands out (os.java.Utilities) runs on these.
 */
public final class Utilities {

    /**
     * One SecureRandom is created with the class and shared by every generateRandom call.
     */
    private static final SecureRandom random = new SecureRandom();

    private Utilities() {
    }

    /**
     * @return the arrays one after the other; null arrays are skipped
     */
    public static byte[] append(byte[]... arrays) {
        // A ByteArrayOutputStream grows as arrays are written to it, so the total length need not
        // be known beforehand. With no arrays, or only nulls, the result is empty.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            if (array != null) {
                out.write(array, 0, array.length);
            }
        }
        return out.toByteArray();
    }

    public static byte[] append(byte single) {
        return new byte[]{single};
    }

    public static byte[] append(byte first, byte second) {
        return new byte[]{first, second};
    }

    public static byte[] append(byte first, byte[]... arrays) {
        // The first byte goes ahead of all the arrays, which are joined by the variadic append:
        // 0x90 with 01 02 and 03 gives 90 01 02 03.
        return append(new byte[]{first}, append(arrays));
    }

    public static byte[] append(byte[] array, byte last) {
        return append(array, new byte[]{last});
    }

    public static byte[] append(byte first, byte second, byte[] array) {
        return append(new byte[]{first, second}, array);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        return append(first, second);
    }

    /**
     * @return the bytes from offset on, length of them
     */
    public static byte[] truncate(byte[] data, int offset, int length) {
        // Arrays.copyOfRange fills past the end of data with zeros, so truncate(01 02 03, 1, 4)
        // gives 02 03 00 00. An offset beyond the length throws.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /**
     * @return the data followed by count zero bytes
     */
    public static byte[] addZeroPadding(byte[] data, int count) {
        return Arrays.copyOf(data, data.length + count);
    }

    /**
     * @return the unsigned value of the bytes, the first byte least significant
     */
    public static int bytesToInt(byte[] bytes) {
        // Only the first four bytes count; for example, 34 12 gives 0x1234.
        int value = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            value |= (bytes[i] & 0xff) << (8 * i);
        }
        return value;
    }

    /**
     * @return the low length bytes of the value, least significant first
     */
    public static byte[] intToBytes(int value, int length) {
        byte[] bytes = new byte[length];
        // Bytes beyond the fourth stay zero, so intToBytes(0x1234, 3) gives 34 12 00.
        for (int i = 0; i < length && i < 4; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    public static String byteToHexString(byte[] data) {
        return dumpHex(data, "", "");
    }

    public static String dumpBytes(byte[] data) {
        return dumpHex(data, "", " ");
    }

    /**
     * @return the bytes as characters, with a dot for each byte that is not printable ASCII
     */
    public static String dumpBytesAscii(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // Java bytes are signed, so 0x80 to 0xFF are negative and fail the first test; the
            // bytes 41 0A C3 print as 'A..'.
            text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
        }
        return text.toString();
    }

    /**
     * @return the label, then each byte in hex, the bytes separated by the separator
     */
    public static String dumpHex(byte[] data, String label, String separator) {
        if (data == null) {
            return label + "null";
        }
        // With the bytes 0A FF, the label 'UID ' and the separator ':', the result is 'UID 0A:FF'.
        // For the same bytes, byteToHexString gives '0AFF' and dumpBytes gives '0A FF'.
        StringBuilder text = new StringBuilder(label);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(String.format("%02X", data[i] & 0xff));
        }
        return text.toString();
    }

    public static String dumpHex(byte data, String label) {
        return dumpHex(new byte[]{data}, label, "");
    }

    /**
     * @return the bytes of a hex string ("A0 b1" or "a0b1")
     */
    public static byte[] stringToBytes(String hex) {
        // All whitespace is removed first, so the spaced and packed forms parse alike. A pair that
        // is not hex makes Integer.parseInt throw NumberFormatException.
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] reverseBytes(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    public static byte[] rotateOneByteLeft(byte[] data) {
        return rotateLeft(data, 1);
    }

    public static byte[] rotateTwoByteLeft(byte[] data) {
        return rotateLeft(data, 2);
    }

    private static byte[] rotateLeft(byte[] data, int count) {
        if (data.length == 0) {
            return new byte[0];
        }
        // Reducing count modulo the length means a rotation by the full length keeps the same
        // order. Rotating 01 02 03 04 by one gives 02 03 04 01.
        count %= data.length;
        return append(Arrays.copyOfRange(data, count, data.length), Arrays.copyOfRange(data, 0, count));
    }

    /**
     * @return the array shifted left by one bit; the top bit is lost
     */
    public static byte[] shiftOneBitLeft(byte[] data) {
        byte[] shifted = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each byte takes in the top bit of the byte after it, so 01 80 becomes 03 00.
            int carry = i + 1 < data.length ? (data[i + 1] & 0xff) >>> 7 : 0;
            shifted[i] = (byte) ((data[i] << 1) | carry);
        }
        return shifted;
    }

    public static byte[] xor(byte[] first, byte[] second) {
        // The result is as long as the shorter input, so the extra bytes of the longer one are
        // dropped.
        byte[] result = new byte[Math.min(first.length, second.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (first[i] ^ second[i]);
        }
        return result;
    }

    /**
     * @return the bytes at odd indexes: the 8-byte MAC taken from a 16-byte CMAC
     */
    public static byte[] getOddBytes(byte[] data) {
        // An odd length drops the last byte, so five bytes give the bytes at indexes 1 and 3.
        byte[] odd = new byte[data.length / 2];
        for (int i = 0; i < odd.length; i++) {
            odd[i] = data[2 * i + 1];
        }
        return odd;
    }

    /**
     * @return whether min &lt;= value &lt;= max
     */
    public static boolean checkRange(int min, int max, int value) {
        // Both ends are inclusive, and when min is above max no value passes.
        return value >= min && value <= max;
    }

    public static byte[] generateRandom(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * @return the CRC16 of ISO/IEC 14443-3 type A (preset 0x6363)
     */
    public static int crc16(byte[] data) {
        // Works through one byte at a time without a table, keeping crc to 16 bits after each
        // step.
        int crc = 0x6363;
        for (byte b : data) {
            int ch = (b ^ crc) & 0xff;
            ch = (ch ^ (ch << 4)) & 0xff;
            crc = ((crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4)) & 0xffff;
        }
        return crc;
    }

    /**
     * @return the CRC32 used by DESFire (reflected polynomial 0xEDB88320, preset 0xFFFFFFFF, no
     *         final inversion)
     */
    public static int crc32(byte[] data) {
        int crc = 0xffffffff;
        for (byte b : data) {
            // Each byte is folded into the low eight bits, then eight shifts apply the reflected
            // polynomial one bit at a time.
            crc ^= b & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xedb88320 : 0);
            }
        }
        return crc;
    }

    /**
     * @return whether the data ends with its CRC16, low byte first (the CRC over both is then 0)
     */
    public static boolean checkCRC16(byte[] dataWithCrc) {
        // Arrays shorter than two bytes cannot hold a CRC, so they are rejected before any
        // calculation.
        return dataWithCrc.length >= 2 && crc16(dataWithCrc) == 0;
    }

    /**
     * @return whether the data ends with its CRC32, low byte first (the CRC over both is then 0)
     */
    public static boolean checkCRC32(byte[] dataWithCrc) {
        // In the same way, fewer than four bytes are rejected at once.
        return dataWithCrc.length >= 4 && crc32(dataWithCrc) == 0;
    }

    /**
     * AES in CBC mode without padding.
     *
     * @param mode Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2)
     */
    public static byte[] aes(byte[] data, int mode, byte[] iv, byte[] key) throws GeneralSecurityException {
        // A new CBC cipher object is made on each call, and any mode other than
        // Cipher.ENCRYPT_MODE decrypts.
        CryptoGram aesCbc = new CryptoGram(CryptoGram.AES, CryptAlgoMode.CBC);
        return mode == Cipher.ENCRYPT_MODE ? aesCbc.encrypt(key, iv, data) : aesCbc.decrypt(key, iv, data);
    }
}
