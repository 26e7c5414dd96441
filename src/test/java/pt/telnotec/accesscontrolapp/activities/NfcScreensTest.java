/*
 * Opens ReadHistoryActivity on a device that reports NFC as present and enabled, then delivers a
 * tag-discovered intent carrying a Tag built around an UltralightCard. The @Before step sets the
 * hardware flag, the package feature and the adapter's enabled state before any activity exists,
 * because the screen registers for foreground dispatch during setup. The test checks that handling
 * the intent throws straight from NTagFactory and that the screen does not finish.
 */
package pt.telnotec.accesscontrolapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.ralvelor.nfclib.ntag.NTagFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import cardstandin.StandInTag;
import cardstandin.UltralightCard;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;

/**
 * The screens that read tags through the lite NFC library, on a device with NFC on.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Event wristbandEvent = new Event(5, "Festival", null, false, true, true);
    private NfcAdapter adapter;

    @Before
    public void nfcOn() {
        // Must come before getDefaultAdapter, which under Robolectric gives no adapter without NFC
        // hardware.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);
    }

    private ActivityController<ReadHistoryActivity> tagHistory() {
        Intent intent = new Intent(context, ReadHistoryActivity.class);
        // The event travels under the EVENT key's name, like every screen that needs one.
        intent.putExtra(EnumBundleKeys.EVENT.name(), wristbandEvent);
        return Robolectric.buildActivity(ReadHistoryActivity.class, intent).setup();
    }

    @Test
    public void aTagDeliveredToTheScreenReachesDetectionWhichTheLicenceCheckStopsAtTheFirstCardFactory() {
        ActivityController<ReadHistoryActivity> screen = tagHistory();
        // registered with the lite library, which turned foreground dispatch on for the screen
        assertSame(screen.get(), shadowOf(adapter).getEnabledActivity());

        Bundle nfcA = new Bundle();
        // These are the NFC-A extras for the first technology. The arrays pair technologies and
        // bundles by index, so MIFARE_ULTRALIGHT gets an empty bundle.
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Tag tag = StandInTag.of(UltralightCard.ultralight(new byte[]{4, 1, 2, 3, 4, 5, 6}),
                new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT}, new Bundle[]{nfcA, new Bundle()});
        Intent tagIntent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagIntent.putExtra(NfcAdapter.EXTRA_TAG, tag);

        // Only the top stack frame is checked, so the exception must be thrown in NTagFactory
        // itself and not in a method it calls.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> screen.newIntent(tagIntent));
        assertEquals(NTagFactory.class.getName(), refused.getStackTrace()[0].getClassName());
        // The screen is still open after the exception.
        assertFalse(screen.get().isFinishing());
    }
}
