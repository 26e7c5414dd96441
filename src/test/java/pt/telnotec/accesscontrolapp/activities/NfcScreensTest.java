package pt.telnotec.accesscontrolapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.support.design.widget.NavigationView;

import com.google.gson.Gson;
import com.ralvelor.nfclib.license.LicenseManager;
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
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.Preferences;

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
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);
    }

    private ActivityController<ReadHistoryActivity> tagHistory() {
        Intent intent = new Intent(context, ReadHistoryActivity.class);
        intent.putExtra(EnumBundleKeys.EVENT.name(), wristbandEvent);
        return Robolectric.buildActivity(ReadHistoryActivity.class, intent).setup();
    }

    @Test
    public void aTagDeliveredToTheScreenReachesDetectionWhichTheLicenceCheckStopsAtTheFirstCardFactory() {
        ActivityController<ReadHistoryActivity> screen = tagHistory();
        // registered with the lite library, which turned foreground dispatch on for the screen
        assertSame(screen.get(), shadowOf(adapter).getEnabledActivity());

        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Tag tag = StandInTag.of(UltralightCard.ultralight(new byte[]{4, 1, 2, 3, 4, 5, 6}),
                new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT}, new Bundle[]{nfcA, new Bundle()});
        Intent tagIntent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagIntent.putExtra(NfcAdapter.EXTRA_TAG, tag);

        RuntimeException refused = assertThrows(RuntimeException.class, () -> screen.newIntent(tagIntent));
        assertEquals(NTagFactory.class.getName(), refused.getStackTrace()[0].getClassName());
        assertFalse(LicenseManager.isLicenseValid());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void theDrawerOpensTagHistoryAndInsertTicketForTheChosenEventAndSession() {
        Preferences.saveString(context, Preferences.EVENT, new Gson().toJson(wristbandEvent));
        Preferences.saveInt(context, Preferences.CHOSEN_SESSION_ID, 12);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ReadHistoryActivity history = tagHistory().get();
        NavigationView drawer = history.findViewById(R.id.nav_view);

        history.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_add_ticket));
        Intent insert = shadowOf(history).getNextStartedActivity();
        assertEquals(InsertTicketMenuActivity.class.getName(), insert.getComponent().getClassName());
        assertEquals(12, insert.getIntExtra(EnumBundleKeys.SESSION_ID.name(), -1));
        InsertTicketMenuActivity insertTicket = Robolectric.buildActivity(InsertTicketMenuActivity.class, insert)
                .setup().get();
        assertFalse(insertTicket.isFinishing());
        assertSame(insertTicket, shadowOf(adapter).getEnabledActivity());

        history.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_read_history));
        Intent again = shadowOf(history).getNextStartedActivity();
        assertEquals(ReadHistoryActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(5, ((Event) again.getSerializableExtra(EnumBundleKeys.EVENT.name())).eventId);
    }
}
