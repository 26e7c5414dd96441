/*
 * Declares the byte-array toolkit the card code uses: joining arrays, converting between
 * little-endian integers and bytes, writing hex and ASCII dumps, parsing hex, rotating and
 * shifting bits and bytes, XOR, range checks and CRC calculation.
 */
package com.ralvelor.nfclib.sysinterfaces;

/**
 * Byte-array helpers. Multi-byte integers are least significant byte first.
 */
public interface IUtility {

    /**
     * @return the arrays one after the other; null arrays are skipped
     */
    byte[] append(byte[]... arrays);

    /**
     * The overloads that take loose bytes build an array from them, with any byte arrays placed in
     * argument order, so a command byte and its parameters can be joined in one call.
     */
    byte[] append(byte single);

    byte[] append(byte first, byte second);

    byte[] append(byte first, byte[]... arrays);

    byte[] append(byte[] array, byte last);

    byte[] append(byte first, byte second, byte[] array);

    /**
     * Joins exactly two arrays; the varargs append does the same for any number of arrays.
     */
    byte[] concat(byte[] first, byte[] second);

    /**
     * @return the unsigned value of the bytes, the first byte least significant
     */
    int bytesToInt(byte[] bytes);

    /**
     * @return the low length bytes of the value, least significant first
     */
    byte[] intToBytes(int value, int length);

    /**
     * byteToHexString, dumpBytes, dumpBytesAscii and the dumpHex forms turn bytes into text for
     * logs, and stringToBytes turns text back into bytes.
     */
    String byteToHexString(byte[] data);

    String dumpBytes(byte[] data);

    String dumpBytesAscii(byte[] data);

    /**
     * @return the label, then each byte in hex, the bytes separated by the separator
     */
    String dumpHex(byte[] data, String label, String separator);

    String dumpHex(byte data, String label);

    /**
     * @return the bytes of a hex string ("A0 b1" or "a0b1")
     */
    byte[] stringToBytes(String hex);

    byte[] reverseBytes(byte[] data);

    /**
     * Moves the first byte to the end, so 01 02 03 becomes 02 03 01.
     */
    byte[] rotateOneByteLeft(byte[] data);

    /**
     * @return the array shifted left by one bit; the top bit is lost
     */
    byte[] shiftOneBitLeft(byte[] data);

    byte[] xor(byte[] first, byte[] second);

    /**
     * @return whether min &lt;= value &lt;= max
     */
    boolean checkRange(int min, int max, int value);

    /**
     * @return the CRC32 used by DESFire (reflected polynomial 0xEDB88320, preset 0xFFFFFFFF, no
     *         final inversion)
     */
    int crc32(byte[] data);

    /**
     * @return whether the data ends with its CRC16 (ISO/IEC 14443-3 type A), low byte first
     */
    boolean checkCRC16(byte[] dataWithCrc);

    /**
     * @return whether the data ends with its CRC32, low byte first
     */
    boolean checkCRC32(byte[] dataWithCrc);
}
