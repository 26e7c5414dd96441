/*
 * Runs the Ultralight C mutual authentication with a key held in a SAM. The card's challenge goes
 * to the SAM, the SAM's reply goes back to the card, and the card's answer goes to the SAM to be
 * checked. The modules and the SAM are read from SamContext, which must be filled first.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * The Ultralight C 3DES mutual authentication run through the SAM of SamContext: the card's frames
 * are those of UltralightC's own authentication, and the SAM, which holds the key, answers the
 * card's challenge and checks the card's answer.
 */
final class ExternalAuth {

    /**
     * Only the static authenticate is used, so no instances are made.
     */
    private ExternalAuth() {
    }

    /**
     * @param keyId   number of the SAM key entry
     * @param keyVer  version of the key in that entry
     * @throws UltralightException with code 2 if the card does not answer the challenge request
     *                             with 0xAF, with code 1 if it refuses the SAM's answer
     * @throws SmartCardException  (a SAMException) if the SAM refuses the card's answer
     */
    static void authenticate(int keyId, byte keyVer) throws IOException, SmartCardException {
        ILogger logger = SamContext.customModules.getLogger();
        // The reply must start with 0xAF, and its bytes 1 to 8 are the card's enciphered
        // challenge, which is handed to the SAM.
        byte[] challenge = SamContext.customModules.getTransceive().apduExchange(
                new byte[]{(byte) 0x1A, (byte) 0x00});
        if (challenge == null || (challenge[0] & 0xff) != 0xaf) {
            throw new UltralightException("Ultralight C: no authentication challenge", 2);
        }
        // The SAM deciphers the card's RndB and gives the enciphered RndA || RndB' to send back.
        byte[] samData = SamContext.samAV2.authenticatePICCPart1((byte) 0x00, keyId, keyVer,
                Arrays.copyOfRange(challenge, 1, 9), null);
        logger.log(ILogger.LogLevel.DEBUG, "ExternalAuth",
                "SAM answer: " + SamContext.customModules.getUtility().dumpBytes(samData));
        // The SAM's data goes back to the card prefixed with 0xAF. The two SAM calls must bracket
        // this exchange in order: part 1 before it and part 2 after it.
        byte[] answer = SamContext.customModules.getTransceive().apduExchange(
                SamContext.customModules.getUtility().append((byte) 0xAF, samData));
        // A first byte of 0x00 means the card accepted the SAM's answer; bytes 1 to 8 then carry
        // the card's own answer for the SAM to check.
        if (answer == null || answer[0] != 0x00) {
            throw new UltralightException("Ultralight C: authentication failed", 1);
        }
        // The SAM checks the card's enciphered RndA'.
        SamContext.samAV2.authenticatePICCPart2(Arrays.copyOfRange(answer, 1, 9));
    }
}
