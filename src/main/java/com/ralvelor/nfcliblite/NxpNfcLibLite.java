/*
 * Sorts a scanned Android NFC tag into a card family and reports it through one typed listener
 * method per family, or through onCardNotSupported when no family matched. Tags arrive in three
 * ways: a dispatch intent given to filterIntent(Intent), a Tag given to filterIntent(Tag), or
 * reader mode, whose deprecated variant posts each tag to a Handler so detection runs on the
 * caller's Looper thread. Each way resets the static cardSupported flag, runs
 * dispatchCardDetection, and then reads the flag; detection probes the tag's technologies in a
 * fixed order and closes connections before reporting. registerActivity must run first, because
 * foreground dispatch and reader mode use the stored Activity, and all literal text is built by
 * decodeString from the encodedData table.
 */
package com.ralvelor.nfcliblite;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NfcAReader;
import com.ralvelor.nfclib.NfcVReader;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.clonedetection.UltralightCloneDetection;
import com.ralvelor.nfclib.desfire.IDESFireConstants;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.icode.ICodeFactory;
import com.ralvelor.nfclib.icode.IICode;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.ntag.INTag;
import com.ralvelor.nfclib.ntag.NTAGI2Cplus;
import com.ralvelor.nfclib.ntag.NTag203x;
import com.ralvelor.nfclib.ntag.NTag210;
import com.ralvelor.nfclib.ntag.NTag213215216;
import com.ralvelor.nfclib.ntag.NTag213F216F;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ntag.NTagI2C;
import com.ralvelor.nfclib.plus.PlusSL1;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.ultralight.Ultralight;
import com.ralvelor.nfclib.ultralight.UltralightC;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightFactory;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;
import com.ralvelor.nfcliblite.cards.DESFireEV1;
import com.ralvelor.nfcliblite.cards.IDESFireEV1;
import com.ralvelor.nfcliblite.cards.IPlus;
import com.ralvelor.nfcliblite.cards.Plus;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public final class NxpNfcLibLite {

    /**
     * Used both as a plain offset into encodedData and as an OR mask when forming decodeString
     * offsets, so changing it shifts every string built from it.
     */
    private static int decodeOffset = 169;

    /**
     * Difference table read by decodeString: each entry is added to a running value to give the
     * next byte, so entries only mean something as runs starting at the offsets passed in. Single
     * entries, for example at indices 278, 495 and 500, also serve as arguments to decodeString
     * calls, so editing one entry can change many strings at once.
     */
    private static final byte[] encodedData = {34, -70, 59, -100, 6, -19, 6, -21, -2, 3, 41, -11, 18, 0, -10, -6, -14, -12, -5,
            23, 8, -2, -17, 11, -3, -2, 1, 12, -47, 17, -37, -17, 68, 1, 15, -15, -2, 17, -15, -1, 6, -19, 6, -21, -1,
            5, 6, -19, 6, -21, -1, 4, 6, -19, 6, -21, -1, 2, 6, -19, 6, -21, -1, -1, 30, 17, -14, -68, 68, 5, -5, -68,
            78, 1, 5, -84, 80, -15, 18, 0, -83, 46, 10, -8, -48, 47, 35, -9, -2, 2, 5, -13, 11, -3, 11, 5, -89, 67, 5,
            -3, -2, 8, -75, 72, -3, 9, -11, 2, -69, 89, -10, 6, -85, 67, -2, 13, 0, 1, 5, -84, 85, -2, -14, -69, 84,
            -12, 1, 10, -83, 76, -3, -7, 16, -17, 17, 7, -7, -3, -30, 17, -37, -17, 79, -13, 8, -5, -2, 17, -84, 73, 10,
            -83, 78, 7, -9, 0, 6, -19, 6, 2, -23, 17, -35, 80, -4, 9, -2, 6, -19, 6, 2, -23, 17, -4, -3, -5, 17, -13,
            -37, 53, 23, 8, -2, -17, 11, -3, -2, 1, 12, 28, 7, 2, -85, 51, -7, -27, -4, -3, -5, 17, -13, -37, 53, 23, 8,
            -2, -17, 11, -3, -2, 1, 12, -84, 35, 41, -11, 18, 0, -10, -6, -67, 37, 17, -37, -17, 17, 26, -43, 35, 30,
            17, -14, -68, 68, 1, 15, -15, -2, 17, -15, -1, -4, -3, -5, 17, -13, -37, 36, 1, 14, -13, 35, 9, -13, -69,
            37, 17, -37, -6, 12, -11, 1, -37, 51, -7, -3, 15, -38, -6, 12, -11, 1, -37, 51, -7, -3, 15, -43, 38, -6, 12,
            -11, 1, -37, 51, -7, -3, 15, -43, 31, 10, -8, -2, -8, -3, 9, -3, -7, 10, -3, 11, -15, 28, -7, -4, 18, -14,
            -69, 50, 19, 2, 2, 10, 1, -15, 13, -82, 89, -10, 6, -3, -82, 33, 34, 17, -11, 13, -13, 11, 5, -89, 66, 3, 1,
            9, 3, -13, -69, 67, -2, 11, 0, -3, 5, -7, -71, 65, 13, 11, -89, 33, 15, -7, 42, -69, -6, 3, -3, 3, 4, 0, -3,
            23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 35, -35, 0, 67, 5, -3, -2, 8, 2, -13, 14, -14, 9, -11, 2, 13, -10,
            14, -3, -6, -5, -54, 64, -8, -3, -53, 51, 2, 17, -11, 6, -1, -64, 38, -15, -2, 5, 23, -27, 5, 10, -16, 12,
            7, -17, 13, -13, -1, -4, -3, -5, 17, -13, -37, 35, 41, -11, 18, 0, -10, -6, -67, 8, 37, 28, -2, 1, 12, -84,
            78, 1, 5, -84, 66, 3, -69, 83, 2, -5, 0, -1, 3, 2, -15, -1, -68, 73, 5, -78, 78, 1, -1, -65, 33, 10, -8,
            -48, 67, 12, -1, 6, -2, -3, -3, 0, -7, 13, -73, 0, 0, 1, -1, 1, -7, 7, -6, 6, -3, 1, 46, -48, 3, -1, 43, 3,
            -51, 3, 5, 40, -49, 7, -1, 46, -46, 45, -2, 2, -51, 0, -6, 12, -11, 1, -37, 51, -7, -3, -6, 12, -11, 1, -37,
            51, -7, -3, -28, 38, 41, -11, 18, 0, -10, -6, -67, 37, 17, -37, -17, 20, 23, -43, 35, 30, 17, -14, -68, 68,
            1, 15, -15, -2, 17, -15, -1, -6, 12, -11, 1, -37, 51, -7, -3, -28, 31, 13, -10, 14, -3, -6, -5, -54, 64, -8,
            -3, -53, 51, 2, 17, -11, 6, -1, -64, 32, -10, 1, 1, 25, -27, 5, 10, -16, 12, 7, -17, 13, -13, -1, 9, -13, 1,
            10, -7, -19, 19, -4, 3, 1, 13, -37, 34, -11, 1, -69, 33, 15, -7, -41, 73, 10, -83, 46, 33, 5, -84, 51, 34,
            -5, 0, -1, 3, 2, -15, -1, -68, 66, 3, 7, 3, 8, -87, 33, 15, -7, -41, 44, -7, 17, -17, 7, -44, 17, 8, -4, -3,
            -5, 17, -13, -37, 48, 28, 9, -2, -4, -3, -5, 17, -13, -37, 53, 23, 8, -2, -17, 11, -3, -2, 1, 12, -84, 37,
            17, -37, 6, -19, 6, -21, -1, 2, 19, -6, 12, -11, 1, -37, 51, -7, -3, 15, 6, -19, 6, -21, -2, 3, 19, 13, -10,
            14, -3, -6, -5, -54, 64, -8, -3, -53, 51, 2, 17, -11, 6, -1, -64, 38, -19, 6, 24, -27, 5, 10, -16, 12, 7,
            -17, 13, -13, -1, 41, 3, -1, -9, -69, 36, 33, 15, -15, -2, 17, -15, -1, 6, -19, 6, -21, -1, 5, 16, -19, 6,
            -71, 79, -13, 8, -5, -2, 17, -84, 67, -2, 13, 0, 1, 5, -84, 66, 3, -69, 78, 7, -9, 0, 13, -10, 14, -3, -6,
            -5, -54, 64, -8, -3, -53, 55, 19, -4, -2, -17, -51, 38, -19, 6};

    /**
     * Lazily created single instance; the constructor is private, so getInstance is the only way
     * to obtain one.
     */
    private static NxpNfcLibLite instance = null;
    /**
     * Created when the class loads and shared by every instance; registerActivity hands it the
     * Activity together with activityKey.
     */
    private static NxpNfcLib nfcLib = NxpNfcLib.getInstance();
    /**
     * Shared LibraryManager assigned by the first getInstance call and null before it. The NfcV
     * and Plus SL1 paths install a fresh APDU handler and logger on it for each probe.
     */
    private static LibraryManager libraryManager = null;

    /**
     * Decoded once when the class loads and passed with the Activity to nfcLib.registerActivity.
     */
    private static String activityKey = decodeString(61, 476, (byte) encodedData[588]);


    /**
     * Result flag for the latest detection. Every entry point sets it false before
     * dispatchCardDetection and reads it afterwards to decide on onCardNotSupported. Being static,
     * it is shared by every instance.
     */
    private static boolean cardSupported = false;

    /**
     * Tag under detection. Both filterIntent overloads and the reader-mode callback set it, and
     * dispatchCardDetection, closeTagConnections and handlerCallback read it instead of taking it
     * as a parameter.
     */
    private Tag tag = null;
    /**
     * Set by registerActivity. The reader-mode methods throw RuntimeException while it is null,
     * and the foreground-dispatch methods do nothing.
     */
    private Activity activity = null;
    /**
     * Listener used by handlerCallback and for onNewTagDetected notices. It is cast to
     * Nxpnfcliblitecallback before onNewTagDetected, so any other Inxpnfcliblitecallback
     * implementation causes a ClassCastException at that point.
     */
    private Inxpnfcliblitecallback callback = null;
    /**
     * Built by the deprecated setNfcControllerMode; it carries each discovered tag from the reader
     * callback to handlerCallback.
     */
    private Handler handler = null;
    /**
     * True while reader mode is on, or after filterIntent(Tag) has run. While it is true,
     * filterIntent(Intent) skips its own onNewTagDetected call because the tag was already
     * announced.
     */
    private boolean readerModeEnabled = false;

    private NxpNfcLibLite(){

    }


    /**
     * The first call builds the instance and the shared LibraryManager together; later calls
     * return the same object and reset neither.
     */
    public static NxpNfcLibLite getInstance() {
        if (instance == null) {
            instance = new NxpNfcLibLite();
            libraryManager = new LibraryManager();
        }
        return instance;
    }

    /**
     * Builds a new array of card-family names on every call, so callers may change the returned
     * array without affecting later calls.
     */
    public final String[] getSupportedCards(){
        return new String[]{
                decodeString((byte) (encodedData[500] - 1), (short) (decodeOffset | 68), (byte) encodedData[23]),
                decodeString((byte) (encodedData[500] - 1), 650, (byte) encodedData[51]),
                decodeString((byte) (encodedData[500] - 1), (short) decodeOffset, (byte) encodedData[82]),
                decodeString((byte) (encodedData[500] - 1), 192, (byte) encodedData[27]),
                decodeString((byte) (encodedData[500] - 1), 660, (byte) encodedData[249]),
                decodeString((byte) (encodedData[500] - 1), (short) 416, (byte) (-encodedData[393])),
                decodeString((byte) encodedData[278], (short) encodedData[13], (byte) encodedData[13]),
                decodeString((byte) encodedData[278], (short) 696, (byte) encodedData[26]),
                decodeString((byte) encodedData[278], (short) (-encodedData[393]), (byte) encodedData[13]),
                decodeString((byte) encodedData[278], (short) encodedData[660], (byte) encodedData[13]),
                decodeString((byte) encodedData[278], (short) encodedData[353], (byte) encodedData[13]),
                decodeString((byte) encodedData[278], (short) encodedData[247], (byte) encodedData[13]),
                decodeString((byte) encodedData[278], (short) 680, (byte) encodedData[26]),
                decodeString((byte) encodedData[278], (short) 748, (byte) encodedData[26]),
                decodeString((byte) encodedData[278], (short) 163, (byte) encodedData[13]),
                decodeString((byte) encodedData[278], (short) encodedData[278] << 2, (byte) encodedData[45]),
                decodeString((byte) encodedData[495], (short) encodedData[495] | 464, (byte) encodedData[57]),
                decodeString((byte) encodedData[495], (short) 552, (byte) encodedData[51]),
                decodeString((byte) encodedData[495], (short) 515, (byte) encodedData[51]),
                decodeString((byte) encodedData[495], (short) encodedData[495] | 644, (byte) encodedData[9]),
                decodeString((byte) encodedData[495], (short) 275, (byte) encodedData[45]),
                decodeString((byte) encodedData[495], (short) 264, (byte) encodedData[45]),
                decodeString((byte) encodedData[495], (short) 254, (byte) encodedData[51]),
        };
    }

    /**
     * Reader mode with a listener callback: each tag is stored in the tag field, announced through
     * onNewTagDetected, and then detected by handlerCallback through the handler rather than
     * inside the NFC callback itself.
     */
    @Deprecated
    public final void setNfcControllerMode(int i, Inxpnfcliblitecallback inxpnfcliblitecallback) throws SmartCardException {
        // Reader mode needs API level 19, so older devices get a SmartCardException with code 2
        // rather than a silent no-op.
        if (Build.VERSION.SDK_INT < 19) {
            throw new SmartCardException(decodeString((byte) encodedData[34], 595, (byte) (-encodedData[501])), 2);
        } else if (activity != null) {
            // Stored before reader mode starts, because handlerCallback reads this field for every
            // later tag.
            callback = inxpnfcliblitecallback;

            // Handler(Callback) binds to the calling thread's Looper, so this method must run on a
            // thread that has one, such as the main thread; otherwise the constructor throws.
            handler = new Handler(handlerCallback);

            Bundle bundle = new Bundle();
            // The int argument i goes into the options bundle under a decoded key, and
            // enableReaderMode receives that bundle.
            bundle.putInt(decodeString((byte) encodedData[51], 376, (byte) encodedData[26]), i);

            // Precondition: the device has NFC, since getDefaultAdapter returns null when it does
            // not.
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

            // Runs on a thread chosen by the NFC service, not the caller's thread, and only
            // records and posts the tag. The flags below poll NFC-A and NFC-V tags only, matching
            // the NfcA and NfcV branches of dispatchCardDetection.
            adapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    NxpLogUtils.d("NXPNFCLIBLITE", "TAG is Discovered from ReaderCallBack...");

                    // onNewTagDetected fires before detection starts, so the listener learns of
                    // the tag even if it later turns out to be unsupported.
                    if(callback != null)
                        ((Nxpnfcliblitecallback) callback).onNewTagDetected(tag);

                    // The tag must be stored before the message is sent, because handlerCallback
                    // reads this field and not the message.
                    NxpNfcLibLite.this.tag = tag;
                    // The message's what value of 0 carries no data; handlerCallback never
                    // inspects it.
                    handler.sendEmptyMessage(0);

                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_V, bundle);

            // Marks reader mode as on, so filterIntent(Intent) does not announce the same tags a
            // second time.
            readerModeEnabled = true;
        } else {
            // Without a registered Activity, reader mode cannot be enabled, so the call fails with
            // an unchecked exception.
            throw new RuntimeException(decodeString((byte) encodedData[247], 298, (byte) encodedData[85]));
        }
    }

    /**
     * Turns reader mode off. Below API level 19 it does nothing, because reader mode could never
     * have started there.
     */
    public final void resetNfcControllerMode() {
        if (Build.VERSION.SDK_INT >= 19) {
            if (activity != null) {
                NfcAdapter.getDefaultAdapter(activity).disableReaderMode(activity);

                // Cleared so that filterIntent(Intent) resumes calling onNewTagDetected itself.
                readerModeEnabled = false;

            } else {
                // Same unchecked failure as when enabling reader mode without a registered
                // Activity.
                throw new RuntimeException(decodeString((byte) encodedData[247], 298, (byte) encodedData[85]));
            }
        }
    }

    /**
     * Handles a foreground-dispatch intent. Only intents whose action equals one of three decoded
     * action strings and that carry the decoded tag extra are processed; all other intents return
     * without any callback.
     */
    public final void filterIntent(Intent intent, Inxpnfcliblitecallback inxpnfcliblitecallback) throws CloneDetectedException {

        String action = intent.getAction();

        // Calling equals on the decoded constant rather than on action keeps an intent with no
        // action from causing a NullPointerException.
        if (decodeString((byte) encodedData[309], (short) (encodedData[309] | 684), (byte) encodedData[226]).equals(action) || decodeString((byte) encodedData[309], (short) (encodedData[309] | 364), (byte) (-encodedData[195])).equals(action) || decodeString((byte) encodedData[309], 562, (byte) (-encodedData[195])).equals(action)) {
            if (intent.hasExtra(decodeString((byte) encodedData[309], 779, (byte) encodedData[249]))) {
                // The extracted tag replaces the stored one, and every later step works on this
                // field.
                tag = intent.getParcelableExtra(decodeString((byte) encodedData[309], 779, (byte) encodedData[249]));

                // When reader mode is already on, the tag was announced elsewhere, so this step is
                // skipped. Otherwise the stored callback field, which may be null or differ from
                // the argument, receives onNewTagDetected.
                if(!readerModeEnabled) {
                    if (callback != null) {
                        ((Nxpnfcliblitecallback) callback).onNewTagDetected(tag);
                    }
                }

                try {
                    // Reset before each run, because the static flag still holds the previous
                    // tag's result.
                    cardSupported = false;
                    // A NullPointerException or ArrayIndexOutOfBoundsException anywhere in
                    // detection stops it and closes every open technology on the tag.
                    // CloneDetectedException is not caught and reaches the caller, skipping the
                    // onCardNotSupported check.
                    dispatchCardDetection(inxpnfcliblitecallback);
                } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                    closeTagConnections();
                }

                // If no branch set cardSupported, the argument callback hears onCardNotSupported,
                // including after a caught runtime exception.
                if (!cardSupported)
                    inxpnfcliblitecallback.onCardNotSupported(tag);
            }
        }
    }

    /**
     * Closes the NfcA, NfcV and IsoDep connections on the stored tag in separate try blocks, so a
     * failure closing one still lets the others be closed. get returns null for technologies the
     * tag lacks, and those are skipped.
     */
    private void closeTagConnections() {

        NfcA nfcA = NfcA.get(tag);

        if(nfcA != null){
            try {
                nfcA.close();
            } catch (IOException e) {
                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
            }
        }

        NfcV nfcV = NfcV.get(tag);

        if(nfcV != null){
            try {
                nfcV.close();
            } catch (IOException e) {
                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
            }
        }

        IsoDep isoDep = IsoDep.get(tag);

        if(isoDep != null){
            try {
                isoDep.close();
            } catch (IOException e) {
                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
            }
        }

    }

    /**
     * Probes the stored tag and reports what it matches through the given listener. NfcA tags are
     * first screened by UltralightCloneDetection.detectMikron, and NfcV tags go to the ICode
     * factory. Then MFClassic tags try a Plus SL1 probe, followed by the Classic clone checks and
     * Classic EV1 detection. Other tags try DESFireEV1, Plus, the NTag factory and finally
     * Ultralight. A branch sets cardSupported only when it reports a card, so returning without
     * setting it means the card is unsupported.
     */
    private void dispatchCardDetection(Inxpnfcliblitecallback inxpnfcliblitecallback) throws CloneDetectedException {

        NTagFactory ntagFactory = NTagFactory.getInstance();
        ICodeFactory icodeFactory = ICodeFactory.getInstance();

        NfcA nfcA = NfcA.get(tag);

        if(nfcA != null)
        {
            // A positive detectMikron result on an NfcA tag ends all detection with
            // CloneDetectedException before any family probe runs.
            if(UltralightCloneDetection.detectMikron(nfcA))
            {
                throw  new CloneDetectedException(decodeString((byte) (-encodedData[501]), 735, (byte) encodedData[135]));
            }
        }
        else
        {
            // Only tags without NfcA reach the NfcV branch; a tag with neither technology returns
            // at once and stays unsupported.
            NfcV nfcV = NfcV.get(tag);

            if(nfcV != null)
            {
                // The NfcV tag is wrapped in an NfcVReader and installed on the shared
                // LibraryManager before the factory runs, so the support modules the factory
                // receives are bound to this tag's reader.
                NfcVReader nfcVReader = new NfcVReader(nfcV);

                libraryManager.setApduHandler(new AndroidApduHandler(nfcVReader));
                libraryManager.setLogger(new NxpLogUtils());

                ProtocolDetails protocolDetails = new ProtocolDetails();

                // The factory receives only the tag UID in ProtocolDetails.
                protocolDetails.uid = tag.getId();

                IICode iCode = icodeFactory.get(libraryManager.getSupportModules(), protocolDetails);

                // A null result means the NfcV tag matched no ICode type, and nothing is reported
                // for it here.
                if(iCode != null) {
                    try {
                        // The factory's connection is closed first, so the listener receives the
                        // object with its reader closed.
                        iCode.getReader().close();
                    } catch (ReaderException e) {
                        Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                    }

                    // Each listed ICode type except SLIX2 is reported straight away; SLIX2 is
                    // reported only after a passing originality check.
                    switch (iCode.getType()) {
                        case SLI: {
                            cardSupported = true;
                            inxpnfcliblitecallback.onICodeSLIDetected((IICodeSLI) iCode);
                            break;
                        }
                        case SLI_L: {
                            cardSupported = true;
                            inxpnfcliblitecallback.onICodeSLILDetected((IICodeSLIL)iCode);
                            break;
                        }
                        case SLIX: {
                            cardSupported = true;
                            inxpnfcliblitecallback.onICodeSLIXDetected((IICodeSLIX)iCode);
                            break;
                        }
                        case SLIX_L: {
                            cardSupported = true;
                            inxpnfcliblitecallback.onICodeSLIXLDetected((IICodeSLIXL)iCode);
                            break;
                        }
                        case SLIX_S: {
                            cardSupported = true;
                            inxpnfcliblitecallback.onICodeSLIXSDetected((IICodeSLIXS)iCode);
                            break;
                        }
                        case SLI_S: {
                            cardSupported = true;
                            inxpnfcliblitecallback.onICodeSLISDetected((IICodeSLIS)iCode);
                            break;
                        }
                        case SLIX2: {
                            IICodeSLIX2 iCodeSLIX2 = (IICodeSLIX2) iCode;
                            try {
                                // doOriginalityCheck needs an open connection. A false result, or
                                // any reader, card or I/O failure, leaves cardSupported false, and
                                // the finally block closes the reader on every outcome and
                                // swallows any error from the close.
                                iCodeSLIX2.getReader().connect();
                                if (iCodeSLIX2.doOriginalityCheck()) {
                                    iCodeSLIX2.getReader().close();
                                    cardSupported = true;
                                    inxpnfcliblitecallback.onICodeSLIX2Detected((IICodeSLIX2) iCode);
                                }
                            }catch (ReaderException e){
                                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                            }catch(SmartCardException e){
                                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                            }catch (IOException e){
                                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                            }finally {
                                try{
                                    iCodeSLIX2.getReader().close();
                                }catch (Exception e){

                                }
                            }
                            break;
                        }
                        // Any other ICode type ends detection as unsupported.
                        default:
                            return;
                    }
                }
            }
            else
            {
                return;
            }
        }

            // Reached by NfcA tags that passed the clone screen, and also by NfcV tags whose ICode
            // type matched a listed case, because those cases break rather than return.
            if(MFClassic.get(tag) != null)
            {
                try
                {
                    // The three-byte command below is sent raw. A first response byte of 0x90
                    // selects the Plus SL1 path; any other byte, or any failure, selects the
                    // Classic path.
                    nfcA.connect();

                    byte[] plus_evaluate_command = {0x76, 0x04, (byte)0x90};
                    byte[] plsCommand = nfcA.transceive(plus_evaluate_command);

                    // Logs only the first response byte. An empty response makes plsCommand[0]
                    // throw ArrayIndexOutOfBoundsException, and the catch below turns that into
                    // the Classic path.
                    NxpLogUtils.d(decodeString((byte) encodedData[247], (short) (decodeOffset | 16), (byte) encodedData[26]), Utilities.dumpBytes(new byte[]{plsCommand[0]}));

                    if (plsCommand[0] == (byte) 0x90)
                    {
                        NxpLogUtils.d(decodeString((byte) encodedData[247], (short) (decodeOffset | 16), (byte) encodedData[26]), Utilities.dumpBytes(plsCommand));
                        // The raw NfcA connection is closed before an NfcAReader wraps it, so the
                        // library side opens its own connection.
                        nfcA.close();

                        NfcAReader reader = new NfcAReader(nfcA);

                        // The shared LibraryManager receives an APDU handler for this tag before
                        // PlusSL1.get is called.
                        libraryManager.setApduHandler(new AndroidApduHandler(reader));
                        libraryManager.setLogger(new NxpLogUtils());

                        cardSupported = true;
                        inxpnfcliblitecallback.onPlusSL1CardDetected(PlusSL1.get(tag));
                    }
                    else
                    {
                        // Closed first so that checkClassicCard and detectClassicEV1 can each
                        // connect through their own readers.
                        nfcA.close();

                        IMFClassic tagclassic = MFClassic.get(tag);

                        // Throws CloneDetectedException when a clone is found; any other failure
                        // inside it is only logged, and detection carries on.
                        checkClassicCard(tagclassic);

                        // A non-null result means the EV1 checks passed; otherwise the card is
                        // reported as plain Classic. Either way the tag counts as supported.
                        IMFClassicEV1 tagclassicev1 = detectClassicEV1(nfcA, tag);
                        if (tagclassicev1 != null) {
                            cardSupported = true;
                            inxpnfcliblitecallback.onClassicEV1CardDetected(tagclassicev1);
                        } else {
                            cardSupported = true;
                            inxpnfcliblitecallback.onClassicCardDetected(tagclassic);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the probe lands here, including a CloneDetectedException
                    // raised by checkClassicCard inside the try. The Classic checks then run
                    // again, so a clone throws a second time and that exception leaves the method.
                    try {
                        nfcA.close();
                    } catch (IOException e1) {
                        Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e1.getMessage(), e1);
                    }

                    IMFClassic tagclassic = MFClassic.get(tag);

                    checkClassicCard(tagclassic);

                    IMFClassicEV1 tagclassicev1 = detectClassicEV1(nfcA, tag);
                    if (tagclassicev1 != null) {
                        cardSupported = true;
                        inxpnfcliblitecallback.onClassicEV1CardDetected(tagclassicev1);
                    } else {
                        cardSupported = true;
                        inxpnfcliblitecallback.onClassicCardDetected(tagclassic);
                    }
                }

            }
            else
            {
                // Tags without MFClassic try DESFireEV1 first. A non-null result that is not
                // DESFIRE_EV1 reports nothing and ends detection without trying the later probes.
                IDESFireEV1 desfireTag = DESFireEV1.getInstance(tag);

                if(desfireTag != null)
                {
                    if (desfireTag.getType() == IDESFireConstants.Type.DESFIRE_EV1)
                    {
                        try {
                            // The instance's reader is closed before the listener receives it.
                            desfireTag.getReader().close();
                        } catch (ReaderException e) {
                            Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                        }
                        cardSupported = true;
                        inxpnfcliblitecallback.onDESFireCardDetected(desfireTag);
                    }
                }
                else
                {
                    // Plus is tried only when DESFireEV1 yields null. A non-null Plus ends
                    // detection here, and it is reported only if doOriginalityCheck passes.
                    IPlus iPlus = Plus.getInstance(tag);

                    if(iPlus != null)
                    {
                        try {

                            if(iPlus.doOriginalityCheck()) {
                                iPlus.getReader().close();
                                cardSupported = true;
                                inxpnfcliblitecallback.onPlusCardDetected(iPlus);
                            }
                            else {
                                NxpLogUtils.e(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), decodeString((byte) (-encodedData[501]), 1 + encodedData[2], (byte) encodedData[331]));
                            }

                            // Closed again after both outcomes; on the passing path the reader was
                            // already closed before the callback.
                            iPlus.getReader().close();

                        } catch (ReaderException e) {
                            Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                        }

                        return;
                    }

                    // This local LibraryManager shadows the shared field, so the NTag and
                    // Ultralight probes use their own handler setup and leave the shared one
                    // untouched.
                    LibraryManager libraryManager = new LibraryManager();

                    NfcA nfcATag = NfcA.get(tag);
                    try {
                        // Close and then connect gives the NTag probe a fresh connection, whatever
                        // state earlier probes left behind.
                        nfcATag.close();
                        nfcATag.connect();
                    } catch (IOException e) {
                        Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                    }

                    NfcAReader reader = new NfcAReader(nfcATag);
                    // handler and the LibraryManager's handler are two separate AndroidApduHandler
                    // objects over the same reader; the NTAG203 probe below sends through handler
                    // directly.
                    AndroidApduHandler handler = new AndroidApduHandler(reader);

                    libraryManager.setApduHandler(new AndroidApduHandler(reader));
                    libraryManager.setLogger(new NxpLogUtils());

                    // ProtocolDetails stays empty here, unlike the NfcV path, which sets the UID.
                    ProtocolDetails details = new ProtocolDetails();

                    // The type is decided first and the matching INTag is built for it. A null
                    // type skips the switch and goes straight to the Ultralight check.
                    INTag.NTagType getNTagType = NTagFactory.getNTagType(libraryManager.getSupportModules(), details);

                    if (getNTagType != null) {
                        INTag iNTag = ntagFactory.getNTAG(libraryManager.getSupportModules(), details, getNTagType);

                        // Cases that return end detection; cases that break fall through to the
                        // MifareUltralight probe below.
                        switch (getNTagType) {
                            case NTAGI2CPLUS_1K:
                            case NTAGI2CPLUS_2K: {

                                try
                                {
                                    // The I2C variants are reported without an originality check,
                                    // once the reader is closed.
                                    iNTag.getReader().close();
                                }
                                catch (ReaderException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                }

                                cardSupported = true;
                                inxpnfcliblitecallback.onNTagI2CplusCardDetected((NTAGI2Cplus) iNTag);

                                return;
                            }
                            case NTAGI2C1K:
                            case NTAGI2C2K:
                            {

                                try
                                {
                                    iNTag.getReader().close();
                                }
                                catch (ReaderException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                }

                                cardSupported = true;
                                inxpnfcliblitecallback.onNTagI2CCardDetected((NTagI2C) iNTag);

                                return;
                            }
                            case NTAG203:
                            case NTAG203F:
                            {
                                try
                                {
                                    // Decided by raw exchanges. Bytes 26, 0 are sent first, and a
                                    // nine-byte reply starting with 175 reports UltralightC. If
                                    // that exchange throws or returns fewer than two bytes, the
                                    // reader is cycled and bytes 48, 32 are sent, and a reply of
                                    // two or more bytes reports NTag203x. A first reply of two or
                                    // more bytes that is not the nine-byte pattern breaks to the
                                    // Ultralight check.
                                    reader.close();
                                    reader.connect();
                                    byte[] data;
                                    try
                                    {
                                        data = handler.apduExchange(CustomModules.getUtility().append((byte) 26, (byte) 0));
                                    }
                                    catch (IOException e)
                                    {
                                        // After an I/O failure, the reader is closed and
                                        // reconnected before the second exchange. A second failure
                                        // breaks to the Ultralight check with the reader left
                                        // connected.
                                        try {
                                            reader.close();
                                            reader.connect();
                                            data = handler.apduExchange(CustomModules.getUtility().append((byte) 48, (byte) 32));
                                        } catch (IOException IOexp)
                                        {
                                            reader.close();
                                            reader.connect();
                                            break;
                                        }

                                        // A reply of at least two bytes is enough to accept
                                        // NTag203x; its contents are not inspected.
                                        if(data != null && data.length >= 2 )
                                        {
                                            reader.close();
                                            cardSupported = true;
                                            inxpnfcliblitecallback.onNTag203xCardDetected((NTag203x)iNTag);
                                            return;
                                        }
                                        else
                                        {
                                            reader.close();
                                            break;
                                        }
                                    }

                                    Log.e(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), decodeString((byte) encodedData[289], 358, (byte) encodedData[27]));

                                    if(data != null && data.length >= 2 )
                                    {
                                        // (byte) 175 is -81 as a signed Java byte, so this matches
                                        // a raw reply byte of 0xAF.
                                        if(data.length == 9 && data[0] == (byte) 175 )
                                        {
                                            // UltralightC is built from the local LibraryManager's
                                            // modules, not from iNTag.
                                            UltralightC ultralightC = UltralightFactory.getInstance().getUltralightC(libraryManager.getSupportModules());
                                            reader.close();

                                            cardSupported = true;
                                            inxpnfcliblitecallback.onUltraLightCCardDetected(ultralightC);
                                            return;
                                        }
                                    }
                                    else
                                    {
                                        // A null or short first reply gets the same close,
                                        // reconnect and retry as an I/O failure.
                                        reader.close();
                                        reader.connect();

                                        try {
                                            data = handler.apduExchange(CustomModules.getUtility().append((byte) 48, (byte) 32));
                                        }catch (IOException IOexp)
                                        {
                                            reader.close();
                                            break;
                                        }

                                        if(data != null && data.length >= 2 )
                                        {
                                            reader.close();
                                            cardSupported = true;
                                            inxpnfcliblitecallback.onNTag203xCardDetected((NTag203x)iNTag);
                                            return;
                                        }
                                        else
                                        {
                                            reader.close();
                                        }
                                    }
                                }
                                catch (ReaderException e)
                                {
                                    // A ReaderException from any close or connect in this case is
                                    // logged, and the case then breaks to the Ultralight check.
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                }

                                break;
                            }
                            case NTAG213:
                            case NTAG215:
                            case NTAG216:
                            {
                                // Reported only after a passing originality check. Failures of the
                                // check itself are logged and leave the tag unsupported, and every
                                // outcome returns without the Ultralight fallback.
                                NTag213215216 iNtag213215216 = (NTag213215216) iNTag;

                                try {
                                    if(iNtag213215216.doOriginalityCheck()) {
                                        iNtag213215216.getReader().close();
                                        cardSupported = true;
                                        inxpnfcliblitecallback.onNTag213215216CardDetected((NTag213215216) iNTag);
                                    }
                                    else {
                                        iNtag213215216.getReader().close();
                                        NxpLogUtils.e(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), decodeString((byte) (-encodedData[501]), 1 + encodedData[2], (byte) encodedData[331]));
                                    }
                                } catch (NoSuchAlgorithmException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                } catch (SmartCardException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                } catch (IOException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                } catch (ReaderException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                }

                                // Closed once more regardless of outcome, because an exception may
                                // have skipped the earlier closes.
                                try {
                                    iNtag213215216.getReader().close();
                                } catch (ReaderException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                }

                                return;
                            }
                            case NTAG210:
                            {
                                // Same pattern as NTAG213/215/216, except that the final close
                                // happens only while the reader reports being connected.
                                NTag210 ntag210 = (NTag210) iNTag;

                                try {
                                    if(ntag210.doOriginalityCheck()){
                                        ntag210.getReader().close();
                                        cardSupported = true;
                                        inxpnfcliblitecallback.onNTag210CardDetected((NTag210) iNTag);
                                    }else{
                                        NxpLogUtils.e(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), decodeString((byte) (-encodedData[501]), 1 + encodedData[2], (byte) encodedData[331]));
                                    }
                                } catch (NoSuchAlgorithmException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                } catch (SmartCardException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                } catch (IOException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                } catch (ReaderException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                }
                                if (ntag210.getReader().isConnected()) {
                                    try {
                                        ntag210.getReader().close();
                                    } catch (ReaderException e) {
                                        Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                    }
                                }


                                return;
                            }
                            // Returns before the Ultralight fallback, so this type always ends as
                            // unsupported.
                            case NTAG212:
                            {
                                //no support for NTAG212.
                                return;
                            }
                            // Follows the originality-check pattern of NTAG213/215/216; only the
                            // order of the catch clauses differs.
                            case NTAG213F:
                            case NTAG216F:
                            {
                                NTag213F216F ntag213f = (NTag213F216F) iNTag;

                                try {
                                    if(ntag213f.doOriginalityCheck()) {
                                        ntag213f.getReader().close();
                                        cardSupported = true;
                                        inxpnfcliblitecallback.onNTag213F216FCardDetected((NTag213F216F) iNTag);
                                    }
                                    else {
                                        ntag213f.getReader().close();
                                        NxpLogUtils.e(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), decodeString((byte) (-encodedData[501]), 1 + encodedData[2], (byte) encodedData[331]));
                                    }
                                } catch (NoSuchAlgorithmException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                } catch (SmartCardException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                } catch (ReaderException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                } catch (IOException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                }

                                try {
                                    ntag213f.getReader().close();
                                } catch (ReaderException e) {
                                    Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                                }

                                return;
                            }

                            // Unlisted types continue to the MifareUltralight probe.
                            default:
                                break;
                        }
                    }

                    // Runs when no NTag type was found or an NTag case broke out of the switch.
                    // Tags without MifareUltralight technology end here, unsupported.
                    if (MifareUltralight.get(tag) != null) {
                        // A new handler over the same reader is set on the local LibraryManager,
                        // so the Ultralight factory works with this tag.
                        IApduHandler apduHandler = new AndroidApduHandler(reader);
                        libraryManager.setApduHandler(apduHandler);
                        libraryManager.setLogger(new NxpLogUtils());

                        ProtocolDetails details1 = new ProtocolDetails();

                        // check for Ultralight EV1
                        try {
                            // Ultralight EV1 is tried first. A null result, or a logged
                            // UltralightException, IOException or ReaderException, falls back to
                            // plain Ultralight.
                            UltralightEV1 tag21 = UltralightFactory.getInstance().getUltralightEV1(libraryManager.getSupportModules());

                            if(tag21 != null) {
                                NxpLogUtils.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), decodeString((byte) encodedData[289], (short) encodedData[34], (byte) encodedData[34]));
                                tag21.getReader().close();
                                cardSupported = true;
                                inxpnfcliblitecallback.onUltraLightEV1CardDetected(tag21);
                                return;
                            }
                        } catch (UltralightException e) {
                            Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                        } catch (IOException e) {
                            Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                        } catch (ReaderException e) {
                            Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                        }

                        // Closed only if the EV1 probe left the connection open.
                        if (apduHandler.getReader().isConnected()) {
                            try
                            {
                                apduHandler.getReader().close();
                            }catch (ReaderException e)
                            {
                                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                            }
                        }

                        // Plain Ultralight is the last resort and is reported as supported
                        // whatever getUltralight returns.
                        Ultralight tag11 = (Ultralight) UltralightFactory.getInstance().getUltralight(libraryManager.getSupportModules());

                        try {
                            reader.close();
                        } catch (ReaderException e) {
                            Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                        }
                        cardSupported = true;
                        inxpnfcliblitecallback.onUltraLightCardDetected(tag11);
                    }
                }
            }

    }
    /**
     * Detection for a Tag already in hand, for example from a caller's own reader-mode callback.
     * It marks reader mode as on, stores the tag and the listener, announces the tag, and runs
     * detection in the same way as filterIntent(Intent).
     */
    public final void filterIntent(Tag tag, Inxpnfcliblitecallback inxpnfcliblitecallback) throws CloneDetectedException
    {
        this.tag = tag;
        // Set before the null check, so even a rejected call leaves readerModeEnabled true, and
        // later intents then skip onNewTagDetected.
        readerModeEnabled = true;

        if(this.tag == null)
        {
            // A null tag is rejected with IllegalArgumentException before any callback fires.
            throw new IllegalArgumentException(decodeString((byte) encodedData[13], (short) (encodedData[13] | 755), (byte) encodedData[12]));
        }

        this.tag = tag;
        // Replaces the stored listener, which the deprecated reader-mode handler also uses for any
        // later tags.
        callback = inxpnfcliblitecallback;

        // Unlike filterIntent(Intent), the announcement here goes to the argument listener
        // whenever it is non-null.
        if(callback != null)
            ((Nxpnfcliblitecallback) callback).onNewTagDetected(this.tag);

        try {
            cardSupported = false;
            // Same handling as in filterIntent(Intent): runtime failures close the tag's
            // technologies and lead to onCardNotSupported, while CloneDetectedException
            // propagates.
            dispatchCardDetection(inxpnfcliblitecallback);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            closeTagConnections();
        }

        if (!cardSupported)
            inxpnfcliblitecallback.onCardNotSupported(this.tag);
    }

    /**
     * Must come before the reader-mode, foreground-dispatch and reset methods, which read the
     * stored Activity. It also registers the Activity with nfcLib under activityKey.
     */
    public final void registerActivity(Activity activity) {
        this.activity = activity;

        nfcLib.registerActivity(this.activity, activityKey);
    }

    /**
     * Routes NFC intents back to the registered Activity. The Intent targets the Activity's own
     * class with FLAG_ACTIVITY_SINGLE_TOP, so a running instance receives onNewIntent rather than
     * a new copy being started. Does nothing when no Activity is registered.
     */
    public final void startForeGroundDispatch(){

        if (activity != null) {
            Intent i = new Intent(activity, activity.getClass());
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // NfcStatusChecker runs on its own thread, and its adapter is read right after that
            // thread starts; when the adapter is null, no dispatch is enabled.
            NfcStatusChecker statusChecker = new NfcStatusChecker(activity);
            new Thread(statusChecker).start();

            NfcAdapter mAdapter = statusChecker.getAdapter();

            if (mAdapter != null)
            {
                // Null filters and tech lists let the foreground Activity receive every discovered
                // tag. The PendingIntent uses request code 0 and flags 0.
                mAdapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity.getApplicationContext(), 0, i, 0), null, null);
            }
        }
    }

    /**
     * Disables foreground dispatch, doing nothing when no Activity is registered or the device has
     * no adapter. Android expects this call before the Activity's onPause finishes.
     */
    public final void stopForeGroundDispatch(){

        if(activity != null){
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
            if (adapter != null) {
                adapter.disableForegroundDispatch(activity);
            }
        }

    }

    /**
     * The version text is decoded from encodedData on each call.
     */
    public static String getLibraryVersion() {
        return decodeString((byte) encodedData[394], (short) (encodedData[394] | 287), (byte) encodedData[26]);
    }

    /**
     * Runs on the Looper of the thread that built the handler. Each message triggers one detection
     * of the stored tag with the stored listener.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            NxpLogUtils.d("NXPNFCLIBLITE", "TAG is Discovered and Got Message...");
            try {
                cardSupported = false;
                // Unlike the public entry points, this path catches CloneDetectedException and
                // logs it. Since no branch set cardSupported before the throw, the listener then
                // hears onCardNotSupported.
                dispatchCardDetection(callback);
            } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                closeTagConnections();
            } catch (CloneDetectedException e) {
                NxpLogUtils.e("NXPNFCLIBLITE", e.getMessage(), e);
            }

            if (!cardSupported)
                callback.onCardNotSupported(tag);

            // Returning false lets Handler.handleMessage run as well; the plain Handler built here
            // does nothing in it.
            return false;
        }
    };

    /**
     * Screens a Classic card for clones. It connects and authenticates sector 0 with a six-byte
     * all-0xFF key, as key A and, if that throws, as key B. It then reads block 0 and the UID; a
     * seven-byte UID goes to ClassicCloneDetection.checkNxpCard, and block 0 goes to
     * detectCloneCard. A positive result from either throws CloneDetectedException, while every
     * other failure, including a failed key B login, is logged and swallowed.
     */
    private static void checkClassicCard(IMFClassic iMFClassic) throws CloneDetectedException {

        byte[] defaultKey = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        byte[] data1;
        byte[] ulid;

        try {

            iMFClassic.getReader().connect();

            try {
                iMFClassic.authenticateSectorWithKeyA(0, defaultKey);
            } catch (Exception e) {
                iMFClassic.authenticateSectorWithKeyB(0, defaultKey);
            }

            data1 = iMFClassic.readBlock(0);

            ulid = iMFClassic.getUID();
            NxpLogUtils.d(decodeString((byte) (-encodedData[501]), (short) encodedData[4], (byte) encodedData[9]), Utilities.dumpBytes(ulid));

            // UIDs of any length other than seven skip this check and rely on the block 0 test
            // alone.
            if (ulid.length == 7) {
                if (ClassicCloneDetection.checkNxpCard(ulid)) {
                    throw new CloneDetectedException(decodeString((byte) (-encodedData[501]), 735, (byte) encodedData[135]));
                }
            }

            if (ClassicCloneDetection.detectCloneCard(data1)) {
                throw new CloneDetectedException(decodeString((byte) (-encodedData[501]), 735, (byte) encodedData[135]));
            }

            try {
                iMFClassic.getReader().close();
            } catch (ReaderException e) {
                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
            }

        } catch (Exception e) {
            // Closing here covers exceptions thrown before the normal close. A clone found in the
            // try is rethrown as a new CloneDetectedException with the same decoded message.
            try {
                iMFClassic.getReader().close();
            } catch (ReaderException e1) {
                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e1.getMessage(), e1);
            }

            if (e instanceof CloneDetectedException) {
                throw new CloneDetectedException(decodeString((byte) (-encodedData[501]), 735, (byte) encodedData[135]));
            } else {
                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
            }
        }
    }

    /**
     * Decides by getSize whether a Classic card is an EV1. A 1024-byte card must pass
     * doOriginalityCheck, and a 4096-byte card must show 0xE3 or 0xE5 at a block 0 position chosen
     * by UID length; any other size yields null. Exceptions, including CloneDetectedException from
     * the block 0 test, are logged rather than thrown, and whenever an instance exists its reader
     * is closed at the end.
     */
    private static IMFClassicEV1 detectClassicEV1(NfcA tag, android.nfc.Tag mTag) {
        IMFClassicEV1 classicEV1 = MFClassicEV1.getClassicEV1(mTag);
        IMFClassicEV1 mfClasicEV1Tag = null;
        int sak = 0;
        int hasFourByteUid = 0;

        try {
            if (classicEV1 != null) {
                int size = ((IMFClassic) classicEV1).getSize();

                switch (size) {
                    case 1024:
                        boolean flag = classicEV1.doOriginalityCheck();

                        if (flag) {
                            mfClasicEV1Tag = classicEV1;
                            NxpLogUtils.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), decodeString((byte) (-encodedData[501]), 210, (byte) (-encodedData[7])));
                        }
                        break;

                    case 4096:
                        // The UID comes from the NfcA argument's Tag. A four-byte UID sets
                        // hasFourByteUid, and any other length clears it.
                        byte[] tagUid = tag.getTag().getId();
                        if (tagUid.length == 4) {
                            hasFourByteUid = 1;
                        } else {
                            hasFourByteUid = 0;
                        }
                        // Reads block 0 of sector 0 using the default key A.
                        ((MFClassicEV1) classicEV1).getReader().connect();
                        byte[] defAccessKey = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                        ((MFClassicEV1) classicEV1).authenticateSectorWithKeyA(0, defAccessKey);
                        byte[] readData = classicEV1.readBlock(0);
                        if (ClassicCloneDetection.detectCloneCard(readData)) {
                            throw new CloneDetectedException(decodeString((byte) (-encodedData[501]), 735, (byte) encodedData[135]));
                        }
                        // sak stays 0, so the card is not EV1, when block 0 is null or shorter
                        // than 16 bytes. Otherwise byte 8 is read for four-byte UIDs and byte 10
                        // for the rest. For example, a seven-byte UID card whose block 0 holds
                        // 0xE3 at index 10 is accepted.
                        if (readData != null && readData.length >= 16) {
                            if (hasFourByteUid != 0) {
                                // Masking with 0xFF turns the signed byte into 0 to 255; without
                                // the mask, a stored 0xE3 would read as -29 and never equal 0xE3.
                                sak = readData[8] & 0xFF;
                            } else {
                                sak = readData[10] & 0xFF;
                            }
                        }

                        if (sak == 0xE3 || sak == 0xE5) {
                            mfClasicEV1Tag = classicEV1;
                            NxpLogUtils.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), decodeString((byte) (-encodedData[501]), 525, (byte) (-encodedData[7])));
                        } else {
                            mfClasicEV1Tag = null;
                        }

                        try {
                            ((MFClassicEV1) classicEV1).getReader().close();
                        } catch (ReaderException e) {
                            Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
                        }
                        break;
                }
            } else {
                mfClasicEV1Tag = null;
                NxpLogUtils.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), decodeString((byte) encodedData[135], 132, (byte) encodedData[249]));
            }
        } catch (Exception e) {
            Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
        }

        // Closes the reader again whenever an instance exists, which also covers the 1024 path and
        // any exception that skipped the earlier close.
        if (classicEV1 != null) {
            try {
                ((MFClassicEV1) classicEV1).getReader().close();
            } catch (Exception e) {
                Log.d(decodeString((byte) encodedData[278], 286, (byte) encodedData[4]), e.getMessage(), e);
            }
        }

        return mfClasicEV1Tag;
    }

    /**
     * Reader mode with the caller's own ReaderCallback and technology flags. Tags go straight to
     * readerCallback, so no handler, stored listener or automatic detection is involved here.
     */
    public final void setNfcControllerMode(int i, NfcAdapter.ReaderCallback readerCallback, int flags) throws SmartCardException {
        if (Build.VERSION.SDK_INT < 19) {
            throw new SmartCardException(decodeString((byte) encodedData[34], 595, (byte) (-encodedData[501])), 2);
        } else if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(decodeString((byte) encodedData[51], 376, (byte) encodedData[26]), i);

            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

            adapter.enableReaderMode(activity, readerCallback, flags, bundle);

            // Set so that filterIntent(Intent) stops announcing tags itself.
            readerModeEnabled = true;
        } else {
            throw new RuntimeException(decodeString((byte) encodedData[247], 298, (byte) encodedData[85]));
        }
    }

    // Rebuilds a string from the delta-encoded table, starting at offset + 4.
    private static String decodeString(int i, int j, int size) {
        // The output has size + 7 bytes: count is size + 4, and the array adds 3 more, so a size
        // of 0 gives seven bytes.
        int count = size + 4;

        byte[] decoded = new byte[(count + 3)];

        int index = -1;
        int lastIndex = decoded.length - 1;
        // The first byte is 116 - i. Each later byte is the previous value plus the next table
        // entry, read from j + 4 onward, and storing it as a byte wraps the running int modulo
        // 256.
        int key = 116 - i;
        j += 4;

        // Each pass writes before checking for the end, so exactly decoded.length bytes are
        // written and decoded.length - 1 table entries are consumed.
        while (true) {
            index++;
            decoded[index] = (byte) key;

            if (index == lastIndex) {
                break;
            }

            key += encodedData[j];
            j++;
        }
        // String(byte[], int) with a high byte of 0 maps each byte to a char from 0 to 255. intern
        // returns the canonical copy, so equal results share one String.
        return new String(decoded, 0).intern();
    }

}
