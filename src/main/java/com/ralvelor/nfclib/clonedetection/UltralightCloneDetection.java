/*
 * Decides whether an Ultralight-family tag is suspect by comparing the reply to one read command
 * with a fixed byte pattern, returning true on a match. Only tags whose first UID byte is 52 are
 * probed; all others return false without any exchange. Every path closes the NfcA connection it
 * opened before returning.
 */
package com.ralvelor.nfclib.clonedetection;

import android.nfc.tech.NfcA;
import android.util.Log;

import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

public class UltralightCloneDetection {

    public static boolean detectMikron(NfcA nfcA) throws CloneDetectedException {
        try {
            // A failed connect is only logged and the method carries on with the UID check.
            nfcA.connect();
        } catch (IOException connectException) {
            Log.d("NXP_NFC_LIBRARY", connectException.getMessage());
        }

        byte[] uid = nfcA.getTag().getId();

        NxpLogUtils.d("SDK", "UID:" + Utilities.dumpBytes(uid));

        // The pattern the start of the read reply is compared with; a match is the only way this
        // method returns true.
        byte[] suspectResponse = new byte[4];
        suspectResponse[0] = 1;
        suspectResponse[1] = 1;
        suspectResponse[2] = 1;
        suspectResponse[3] = 0;

        if ((0xFF & uid[0]) == 52)
            try {
                byte[] readCommand = Utilities.append((byte)48, (byte)19);
                byte[] response = nfcA.transceive(readCommand);
                // Only the first four bytes are compared, so a longer reply that starts with the
                // pattern still counts as a match.
                byte[] responsePrefix = Arrays.copyOfRange(response, 0, 4);
                if (Arrays.equals(responsePrefix, suspectResponse) == true) {
                    NxpLogUtils.i("SDK", "This may not be NXP Card");
                    nfcA.close();
                    return true;
                }
                NxpLogUtils.d("SDK", "This is NXP Card 1");
                nfcA.close();
                return false;
            } catch (IOException ioException) {
                // A failed exchange is treated as no match and returns false after closing.
                Log.d("NXP_NFC_LIBRARY", ioException.getMessage(), ioException);
                try {
                    nfcA.close();
                } catch (IOException closeException) {
                    Log.d("NXP_NFC_LIBRARY", ioException.getMessage(), ioException);
                }
                NxpLogUtils.d("SDK", "This is NXP Card 2");
                return false;
            }
        NxpLogUtils.d("SDK", "This is NXP Card 3");
        try {
            nfcA.close();
        } catch (IOException closeException) {
            Log.d("NXP_NFC_LIBRARY", closeException.getMessage(), closeException);
        }
        return false;
    }
}
