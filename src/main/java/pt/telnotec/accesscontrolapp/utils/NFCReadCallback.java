/*
 * Turns a scanned NFC tag into a lowercase hex serial string and hands it to a caller-supplied
 * listener. filterTagRead passes the intent to the library's filterIntent together with an
 * anonymous callback, and the library calls whichever callback method matches the card type. For
 * IMFClassic, IMFClassicEV1, IUltralight, IUltralightC and IUltralightEV1 cards the callback
 * connects through the card's reader, reads the UID and hex-encodes it. For a tag the library does
 * not support, it encodes the raw Android Tag id instead. Every other recognised type only shows a
 * "not implemented" toast, and a CloneDetectedException escaping filterIntent is shown as a toast
 * rather than rethrown.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.widget.Toast;

import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.ntag.INTAGI2Cplus;
import com.ralvelor.nfclib.ntag.INTag203x;
import com.ralvelor.nfclib.ntag.INTag210;
import com.ralvelor.nfclib.ntag.INTag213215216;
import com.ralvelor.nfclib.ntag.INTag213F216F;
import com.ralvelor.nfclib.ntag.INTagI2C;
import com.ralvelor.nfclib.plus.IPlusSL1;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;
import com.ralvelor.nfcliblite.Inxpnfcliblitecallback;
import com.ralvelor.nfcliblite.NxpNfcLibLite;
import com.ralvelor.nfcliblite.cards.IDESFireEV1;
import com.ralvelor.nfcliblite.cards.IPlus;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public abstract class NFCReadCallback {

    /**
     * Receives the serial as two lowercase hex characters per UID byte; it is called only from the
     * callback branches that read a UID, never for types that fall through to tagNotImplemented.
     */
    public interface OnNfcTagReadClickListener {
        void onNfcTagRead(String tagSN);
    }

    /**
     * The context and listener are captured by the anonymous callback, so both must stay usable
     * for as long as filterIntent may invoke it.
     */
    public static void filterTagRead(Context context, NxpNfcLibLite libInstance, Intent intent, final OnNfcTagReadClickListener onNfcTagReadClickListener) {

        try {
            // The callback methods below are the only route by which the listener is invoked.
            libInstance.filterIntent(intent, new Inxpnfcliblitecallback() {

                // Classic
                @Override
                public void onClassicCardDetected(IMFClassic imfClassic) {
                    // If connect or getUID throws, the exception is printed and swallowed, so the
                    // listener is never called and the user sees nothing.
                    try {
                        imfClassic.getReader().connect();
                        byte[] cardUid = imfClassic.getUID();
                        // For example, a UID of bytes 0x04, 0xA1, 0x0F becomes "04a10f".
                        String tagSN = byteArrayToHexString(cardUid);
                        onNfcTagReadClickListener.onNfcTagRead(tagSN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the try whether or not the read succeeded, so this log line does
                    // not confirm that the listener received a serial.
                    Utils.logMessage("Tag read: IMFClassic");
                }

                // ClassicEV1
                @Override
                public void onClassicEV1CardDetected(IMFClassicEV1 imfClassicEV1) {
                    // Same connect, read and notify sequence as the IMFClassic branch, with the
                    // same swallowing of failures.
                    try {
                        imfClassicEV1.getReader().connect();
                        byte[] cardUid = imfClassicEV1.getUID();
                        String tagSN = byteArrayToHexString(cardUid);
                        onNfcTagReadClickListener.onNfcTagRead(tagSN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Utils.logMessage("Tag read: IMFClassicEV1");

                }

                // UltraLightEV1
                @Override
                public void onUltraLightEV1CardDetected(IUltralightEV1 iUltralightEV1) {
                    try {
                        iUltralightEV1.getReader().connect();
                        byte[] cardUid = iUltralightEV1.getUID();
                        // The originality result is only logged; a false result still lets the UID
                        // reach the listener. If this check throws, the listener is skipped even
                        // though the UID was already read.
                        boolean cardOriginality = iUltralightEV1.doOriginalityCheck();
                        Utils.logMessage("Tag read original=" + cardOriginality);
                        String tagSN = byteArrayToHexString(cardUid);
                        onNfcTagReadClickListener.onNfcTagRead(tagSN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Utils.logMessage("Tag read: IUltralightEV1");
                }

                // UltraLightC
                @Override
                public void onUltraLightCCardDetected(IUltralightC iUltralightC) {
                    // Same flow as the IMFClassic branch, without any originality check.
                    try {
                        iUltralightC.getReader().connect();
                        byte[] cardUid = iUltralightC.getUID();
                        String tagSN = byteArrayToHexString(cardUid);
                        onNfcTagReadClickListener.onNfcTagRead(tagSN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Utils.logMessage("Tag read: IUltralightC");
                }

                // UltraLight
                @Override
                public void onUltraLightCardDetected(IUltralight iUltralight) {
                    // Same flow as the IMFClassic branch.
                    try {
                        iUltralight.getReader().connect();
                        byte[] cardUid = iUltralight.getUID();
                        String tagSN = byteArrayToHexString(cardUid);
                        onNfcTagReadClickListener.onNfcTagRead(tagSN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Utils.logMessage("Tag read: IUltralight");

                }

                // Plus
                @Override
                public void onPlusCardDetected(IPlus iPlus) {
                    // Only a toast naming the runtime class is shown, and the listener is not
                    // called, so no serial reaches the caller for this card type.
                    tagNotImplemented(context, iPlus.getClass().getName());
                }

                // ------------------------------------------------NTag Tags------------------------------------------------

                // NTag203
                @Override
                public void onNTag203xCardDetected(INTag203x inTag203x) {
                    // This branch and the rest of the NTag group behave like the IPlus branch: a
                    // toast, and no serial delivered.
                    tagNotImplemented(context, inTag203x.getClass().getName());
                }

                // NTag210
                @Override
                public void onNTag210CardDetected(INTag210 inTag210) {
                    tagNotImplemented(context, inTag210.getClass().getName());
                }

                // NTag213
                @Override
                public void onNTag213215216CardDetected(INTag213215216 inTag213215216) {
                    tagNotImplemented(context, inTag213215216.getClass().getName());
                }

                // NTag213F
                @Override
                public void onNTag213F216FCardDetected(INTag213F216F inTag213F216F) {
                    tagNotImplemented(context, inTag213F216F.getClass().getName());
                }

                // INTAGI2C
                @Override
                public void onNTagI2CCardDetected(INTagI2C inTagI2C) {
                    tagNotImplemented(context, inTagI2C.getClass().getName());
                }

                // ------------------------------------------------Other Tags------------------------------------------------

                // DESFire
                @Override
                public void onDESFireCardDetected(IDESFireEV1 idesFireEV1) {
                    // This branch and the ICode and PlusSL1 branches below also stop at a toast
                    // and never reach the listener.
                    tagNotImplemented(context, idesFireEV1.getClass().getName());
                }

                // NTagI2cPlus
                @Override
                public void onNTagI2CplusCardDetected(INTAGI2Cplus intagi2Cplus) {
                    tagNotImplemented(context, intagi2Cplus.getClass().getName());
                }

                // ICodeSLI
                @Override
                public void onICodeSLIDetected(IICodeSLI iiCodeSLI) {
                    tagNotImplemented(context, iiCodeSLI.getClass().getName());
                }

                // ICodeSLIS
                @Override
                public void onICodeSLISDetected(IICodeSLIS iiCodeSLIS) {
                    tagNotImplemented(context, iiCodeSLIS.getClass().getName());
                }

                // ICodeSLIL
                @Override
                public void onICodeSLILDetected(IICodeSLIL iiCodeSLIL) {
                    tagNotImplemented(context, iiCodeSLIL.getClass().getName());
                }

                // ICodeSLIX
                @Override
                public void onICodeSLIXDetected(IICodeSLIX iiCodeSLIX) {
                    tagNotImplemented(context, iiCodeSLIX.getClass().getName());
                }

                // ICodeSLIXS
                @Override
                public void onICodeSLIXSDetected(IICodeSLIXS iiCodeSLIXS) {
                    tagNotImplemented(context, iiCodeSLIXS.getClass().getName());
                }

                // ICodeSLIXL
                @Override
                public void onICodeSLIXLDetected(IICodeSLIXL iiCodeSLIXL) {
                    tagNotImplemented(context, iiCodeSLIXL.getClass().getName());
                }

                // PlusSL1
                @Override
                public void onPlusSL1CardDetected(IPlusSL1 iPlusSL1) {
                    tagNotImplemented(context, iPlusSL1.getClass().getName());
                }

                // ICodeSLIX2
                @Override
                public void onICodeSLIX2Detected(IICodeSLIX2 iiCodeSLIX2) {
                    tagNotImplemented(context, iiCodeSLIX2.getClass().getName());
                }

                // ------------------------------------------------Raw Tag------------------------------------------------

                @Override
                public void onCardNotSupported(Tag tag) {
                    // Unlike the card-specific branches, there is no connect step and no
                    // try/catch; the id comes straight from the Android Tag, so any exception here
                    // is not swallowed by this method.
                    Utils.logMessage("Tag read: onCardNotSupported");
                    // For example, a four-byte id of 0xDE, 0xAD, 0x00, 0x01 gives "dead0001".
                    String tagSN = byteArrayToHexString(tag.getId());
                    onNfcTagReadClickListener.onNfcTagRead(tagSN);
                }

            });
        } catch (CloneDetectedException e) {
            // Only CloneDetectedException is caught here; any other exception thrown out of
            // filterIntent propagates to the caller of filterTagRead.
            e.printStackTrace();
            // Appends the exception message to a fixed prefix and shows it as a long toast; the
            // listener is not called on this path.
            Toast.makeText(context, "CLONED CARD! " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns exactly two characters per byte, so the output length is twice the input length; an
     * empty array gives an empty string.
     */
    private static String byteArrayToHexString(byte[] in) {
        StringBuffer out = new StringBuffer();
        for (byte b : in) {
            // Masking converts the signed byte to 0..255, so -1 becomes 255 and encodes as "ff"
            // rather than a sign-extended "ffffffff".
            int value = b & 0xff;
            // pad single-digit values to two hex characters
            if (value < 16) {
                // Without this padding, the byte 10 would encode as "a" instead of "0a", and
                // serials of different byte values could collide.
                out.append("0");
            }
            out.append(Integer.toHexString(value));
        }
        return out.toString();
    }

    private static void tagNotImplemented(Context context, String tagType) {
        // The tag type is the full runtime class name from getClass().getName(), so the toast
        // shows the implementing class rather than the interface named in the callback.
        Toast.makeText(context, "TAG NOT IMPLEMENTED WITH TYPE:  " + tagType, Toast.LENGTH_LONG).show();
    }

}
