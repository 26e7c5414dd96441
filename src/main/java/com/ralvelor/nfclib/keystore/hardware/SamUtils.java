/*
 * Static helpers for SAM frames. parseHeader classifies a command by comparing its length with the
 * byte at index 4. removePadding strips a trailing pad of 0x80 followed by zeros from whole
 * 16-byte blocks. unsignedByteValue reads one byte as a value from 0 to 255.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.util.Arrays;

final class SamUtils extends SamBase {

	/**
	 * Returns {Lc, Lc present, Le present}, or null when the frame is shorter than 4 bytes or its
	 * length fits no case. Lc plus 5 or 6 is reduced mod 256, so a frame whose expected total
	 * exceeds 255 never matches. Example: cmd[4] = 2 with length 8 gives {2, 1, 1}.
	 */
	static byte[] parseHeader(final byte[] cmd) {
		final String TAG = "SamUtils";
		final int cmdLength = cmd.length;
		int len = 0;
		int len2 = 0;
		int hasLe = 0;
		final byte[] mHeaderMap = new byte[3];
		if ((cmdLength) < 4) {
			NxpLogUtils.d(TAG, "cmdLength less than header length");
			return null;
		} else if (cmdLength == 4) {
			len = 0;
			len2 = 0;
			hasLe = 0;
		} else if (cmdLength == 5) {
			len = 0;
			len2 = 0;
			hasLe = 1;
		} else {
			byte[] expLe = new byte[] { (byte) ((cmd[4]) + (int) 5) };
			if (cmdLength == SamUtils.unsignedByteValue(expLe)) {
				len = cmd[4];
				len2 = 1;
				hasLe = 0;
			} else {
				expLe = new byte[] { (byte) ((cmd[4]) + (int) 6) };
				if (cmdLength == SamUtils.unsignedByteValue(expLe)) {
					len = cmd[4];
					len2 = 1;
					hasLe = 1;
				} else {
					NxpLogUtils.d(TAG, "cmdLength not matched");
					return null;
				}
			}
		}
		mHeaderMap[0] = (byte) len;
		mHeaderMap[1] = (byte) len2;
		mHeaderMap[2] = (byte) hasLe;
		return mHeaderMap;
	}

	/**
	 * Input whose length is not a multiple of 16 is returned as is. Otherwise trailing 0x00 bytes
	 * are skipped from the end: a 0x80 ends the scan and the data is cut before it, while any
	 * other byte returns the input unchanged. Example: a 16-byte block ending 0x80 0x00 0x00 finds
	 * 0x80 at index 13 and passes length 13 to Utilities.truncate. Empty or all-zero input passes
	 * length 0.
	 */
	static byte[] removePadding(byte[] cmd) {

		byte[] paddedData = null;
		NxpLogUtils.d("SamUtils removePadding ", "" + Utilities.dumpBytes(cmd));

		int originalLength = cmd.length;
		int dataOutLength = cmd.length;
		boolean isByteFound = false;
		if (cmd.length % 16 != 0) {
			System.out.println("Block error");
			paddedData = cmd;
			return paddedData;
		}

		while (!isByteFound
			   && dataOutLength > 0) {
			System.out.println("wDataInLength loop " + dataOutLength);
			// CRYPTOSYM_PADDING_MODE_2
			{
				System.out
						.println("wDataInLength CRYPTOSYM_PADDING_MODE_2 ");
				dataOutLength--;
				if (cmd[dataOutLength] == ((byte) 0x80)) {
					System.out.println("wDataInLength 80 ");
					isByteFound = true;
					break;
				} else if (cmd[dataOutLength] == ((byte) 0x00)) {
					System.out
							.println("continue processing ");
					continue;
				} else {
					System.out.println("wDataInLength 00 ");
					paddedData = cmd;
					return paddedData;
				}
			}
		}
		System.out.println("Final length 0");
		if (originalLength >= dataOutLength) {
			if (!Arrays.equals(cmd, paddedData)) {
				System.out.println("if condition ");
				paddedData = Utilities.truncate(cmd, 0,
											   dataOutLength);
			}
		} else {
			System.out.println("Overflow");
			paddedData = cmd;
		}
		return paddedData;
	}

	/**
	 * Get the unsigned value of the first byte
	 *
	 * @param bytes Array passed
	 *
	 * @return Integer value.
	 */
	final static int unsignedByteValue(final byte[] bytes) {
		int intValue = 0x00;
		for (int i = 0; i <= 0; i++) {
			// Masking keeps the value unsigned, so byte -5 gives 251.
			final int byteRepresentation = 0xFF & bytes[0];
			intValue = byteRepresentation;
		}
		return intValue;
	}
}
