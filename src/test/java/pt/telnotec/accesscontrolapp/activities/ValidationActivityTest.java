/*
 * Robolectric tests that drive ValidationActivity, and the screens it opens, against a real
 * AccessControlServer started for each test on a free local port. Before each test the app's API
 * is pointed at that server and the user "porteiro" logs in, so the screens carry a valid token.
 * Online tests feed an NFC UID or a typed code and read the result panel's text and background
 * colour. Offline tests either cut the network or set "offline only", seed the offline
 * configuration and ticket tables, and then check both the screen and the stored reads. Replies
 * come back on other threads, so the helpers poll the main looper instead of asserting at once.
 */
package pt.telnotec.accesscontrolapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import accesscontrolserver.AccessControlServer;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.Models.OfflineConfigBundle;
import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.Models.SectorDoors;
import pt.telnotec.accesscontrolapp.Models.SectorSession;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.AccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.AccessValidationHistoryDbHelper;
import pt.telnotec.accesscontrolapp.database.LocalAccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.database.TicketDatabaseHelper;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;

/**
 * The validation screen and the ticket information result, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationActivityTest {

    /**
     * A fresh folder for each test; the server writes each mail it is asked to send there, which
     * the export test counts and reads.
     */
    @Rule
    public TemporaryFolder outbox = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started in startServer and stopped in stopServer, so no test shares a server or its state.
     */
    private AccessControlServer server;
    /**
     * Every MediaPlayer the app creates is added here in creation order, so sounds.get(0) is the
     * first sound created during the test.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Lets the sounds load and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // Port 0 lets the server take any free port, which server.port() then reports.
        server = AccessControlServer.start(0, Paths.get("stubs/server/accesscontrolserver/data.json"), outbox.getRoot().toPath());
        // Set before the login below, so that call and the screens reach this test's server rather
        // than a fixed address.
        System.setProperty(MemoryData.API_URL_PROPERTY, "http://127.0.0.1:" + server.port() + "/");
        // execute() runs the login synchronously on the test thread; a refused login gives a null
        // body, so setup fails with a NullPointerException instead of running the tests without a
        // token.
        Preferences.saveString(context, Preferences.ACCESS_TOKEN,
                MemoryData.getInstance().getApi().login(new LoginInfo("porteiro", "porta1", "app")).execute().body().token);
        // The validation history is looked up by this username in
        // onlineRefusesASectorNotAllowedAtTheDoorAndSendsNoEmptyCode.
        Preferences.saveString(context, Preferences.USERNAME, "porteiro");
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that a later test never inherits the port of a server that has already
        // stopped.
        System.clearProperty(MemoryData.API_URL_PROPERTY);
    }

    // Event 1 of the server's data: wristbands; session 10 allows re-entry; Porta Norte lets sectors
    // 100 and 101 pass, Porta VIP only 101.
    private final Event festival = new Event(1, "Festival de Verão", null, false, true, true);
    private final Door north = new Door(1, 101, 1, "Porta Norte", "N", null);
    private final Door vip = new Door(2, 102, 1, "Porta VIP", "VIP", null);

    /**
     * Builds the screen as if chosen from the session list: the bundle carries the event, the
     * session, the door and a title such as "Dia 1 - Porta Norte". setup() runs the activity
     * through create, start and resume before it is returned.
     */
    private ValidationActivity open(Session session, Door door) {
        Intent intent = new Intent(context, ValidationActivity.class);
        intent.putExtra(EnumBundleKeys.VALIDATION.name(), new ValidationBundle(festival, session.sessionName + " - " + door.doorLabel, session, door));
        return Robolectric.buildActivity(ValidationActivity.class, intent).setup().get();
    }

    /** Lets the server's reply reach the main looper, then returns the status shown. */
    private static String result(ValidationActivity screen) throws InterruptedException {
        View result = screen.findViewById(R.id.ll_result);
        // Waits up to 250 rounds of 20 ms, about 5 seconds, idling the main looper each round so
        // posted replies run.
        for (int i = 0; i < 250 && result.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if no result appeared within the wait.
        assertEquals(View.VISIBLE, result.getVisibility());
        TextView status = screen.findViewById(R.id.tv_permission_status);
        // Green means the status background was inflated from the validated-ok drawable; any other
        // background counts as red, so a result reads like "Entry green".
        boolean green = shadowOf(status.getBackground()).getCreatedFromResId() == R.drawable.status_validated_ok_background;
        return status.getText() + (green ? " green" : " red");
    }

    /** OK goes back to reading. */
    private static void ok(ValidationActivity screen) {
        screen.findViewById(R.id.btn_Ok).performClick();
    }

    private static void type(ValidationActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.et_code_search)).setText(code);
        // The search icon submits the typed code, the path a reader without NFC uses.
        screen.findViewById(R.id.iv_search).performClick();
    }

    @Test
    public void onlineWristbandEntersThenExitsAndTheResultClosesAfterTheTimeout() throws InterruptedException {
        // 3000 ms here matches the idleFor below, so the panel must close exactly when the timeout
        // runs out.
        Preferences.saveInt(context, Preferences.VALIDATION_SCREEN_TIMEOUT, 3000);
        // Session 10 allows re-entry, so the second read of the same UID gives "Exit" rather than
        // a refusal.
        ValidationActivity screen = open(new Session(10, 1, "Dia 1", true), north);

        // The NFC library's listener, as NFCReadCallback calls it with the tag's UID.
        screen.onNfcTagRead("04a1b2c3d4e5f6");
        assertEquals("Entry green", result(screen));
        assertEquals(R.raw.scan_ok, sounds.get(0).getSourceResId());
        assertEquals("Ana Silva", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("VIP", ((TextView) screen.findViewById(R.id.tv_profile)).getText().toString());
        assertEquals("04a1b2c3d4e5f6", ((TextView) screen.findViewById(R.id.tv_tag_code)).getText().toString());
        // A photo other than the default shows that the person's picture was loaded for this
        // wristband.
        assertNotEquals(R.drawable.photo_default, shadowOf(((ImageView) screen.findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId());

        // Advances the looper's clock by 3 seconds without real waiting, which fires the screen's
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_result).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_read).getVisibility());

        // The same UID read again after the panel closes is recorded as an exit.
        screen.onNfcTagRead("04a1b2c3d4e5f6");
        assertEquals("Exit green", result(screen));
    }

    @Test
    public void onlineRefusesASectorNotAllowedAtTheDoorAndSendsNoEmptyCode() throws InterruptedException {
        ValidationActivity screen = open(new Session(10, 1, "Dia 1", true), vip);

        // An empty code must be dropped before any request: after idling, no result panel is
        // shown.
        type(screen, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.ll_result).getVisibility());

        type(screen, "1000000001");
        assertEquals("Sector not allowed at this door red", result(screen));
        assertEquals(R.raw.scan_error, sounds.get(0).getSourceResId());
        // Exactly one history entry for event 1 and "porteiro": the refused code was recorded and
        // the empty one added nothing.
        assertEquals(1, new AccessValidationHistoryDbHelper(context).getAllAccessValidationHistory(1, "porteiro").size());
    }

    @Test
    public void resultIsWrittenToTheLastReadings() throws InterruptedException {
        ValidationActivity screen = open(new Session(10, 1, "Dia 1", true), north);
        type(screen, "1000000002");
        assertEquals("Entry green", result(screen));

        shadowOf(screen).clickMenuItem(R.id.action_last_readings);
        // Robolectric records the started intent without starting the activity, so the test builds
        // LastReadingsActivity from it.
        Intent next = shadowOf(screen).getNextStartedActivity();
        LastReadingsActivity readings = Robolectric.buildActivity(LastReadingsActivity.class, next).setup().get();
        ListView list = readings.findViewById(R.id.lv_last_readings);
        // The single online read is the only row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1000000002", ((TextView) row.findViewById(R.id.tv_tag_code)).getText().toString());
        assertEquals("VIP", ((TextView) row.findViewById(R.id.tv_access_name)).getText().toString());
        assertEquals(context.getString(R.string.switch_on), ((TextView) row.findViewById(R.id.tv_state_name)).getText().toString());
        assertEquals("Entry", ((TextView) row.findViewById(R.id.tv_status_message)).getText().toString());
    }

    @Test
    public void offlineValidatesAgainstTheDownloadedTicketsAndRecordsTheRead() throws InterruptedException {
        // With no active network the screen takes its offline path, even though the server is
        // still running.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Sector 110 is linked only to door 1 and sector 111 to doors 1 and 2, all for event 1.
        new OfflineConfigDbHelper(context).insertOfflineConfigBundle(new OfflineConfigBundle(Collections.emptyList(),
                Collections.singletonList(festival), Collections.singletonList(new Session(11, 1, "Dia 2", false)),
                Arrays.asList(north, vip),
                Arrays.asList(new SectorDoors(110, 1, 101, 1), new SectorDoors(111, 1, 101, 1), new SectorDoors(111, 2, 102, 1)),
                Arrays.asList(new SectorSession(110, "Geral", 1), new SectorSession(111, "VIP", 1))));
        // Only T-1 is downloaded, under event 1 and session 11; T-2 is left out for the not-found
        // case.
        new TicketDatabaseHelper(context).bulkInsertTickets(Arrays.asList(new OfflineTicket("T-1", 110, "Geral - Dia 2", 1)), 1, 11);
        ValidationActivity screen = open(new Session(11, 1, "Dia 2", false), north);

        type(screen, "T-1");
        assertEquals("Entry green", result(screen));
        assertEquals("Geral - Dia 2", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        // Each read must be dismissed with OK before the next code is typed.
        ok(screen);
        type(screen, "T-1");
        assertEquals("Exit green", result(screen));
        ok(screen);
        // Session 11 allows no re-entry.
        type(screen, "T-1");
        // A third read would be a second entry, which session 11 refuses.
        assertEquals(context.getString(R.string.offline_no_reentry) + " red", result(screen));
        ok(screen);
        type(screen, "T-2");
        assertEquals(context.getString(R.string.offline_ticket_not_found) + " red", result(screen));

        // The stored read counts one entry and one exit at Porta Norte and is not yet synced,
        // since it was made offline.
        OfflineValidRead read = new AccessRecordDBHelper(context).getRecordByBarcode("T-1", 1, 11);
        assertEquals(Integer.valueOf(1), read.nin);
        assertEquals(Integer.valueOf(1), read.nout);
        assertEquals("Porta Norte", read.doorName);
        assertFalse(read.synced);
        // One record for event 1 and session 11.
        assertEquals(1, new LocalAccessRecordDBHelper(context).getAllRecords(1, 11).size());
        // A ticket that was not found leaves no record.
        assertNull(new AccessRecordDBHelper(context).getRecordByBarcode("T-2", 1, 11));
    }

    /**
     * "Validate offline only", against session 11's downloaded configuration, in which only sector
     * 110 passes, and only at Porta Norte, and these tickets of sector 110.
     */
    private void validateOfflineOnly(String... barcodes) {
        // The network stays up here, so only this preference sends the screen down the offline
        // path.
        Preferences.saveBoolean(context, Preferences.ONLY_OFFLINE_READS, true);
        // Only sector 110 is linked to a door, and only to door 1, so any read at Porta VIP is
        // refused.
        new OfflineConfigDbHelper(context).insertOfflineConfigBundle(new OfflineConfigBundle(Collections.emptyList(),
                Collections.singletonList(festival), Collections.singletonList(new Session(11, 1, "Dia 2", false)),
                Arrays.asList(north, vip), Collections.singletonList(new SectorDoors(110, 1, 101, 1)), Collections.emptyList()));
        List<OfflineTicket> tickets = new ArrayList<>();
        for (String barcode : barcodes) {
            tickets.add(new OfflineTicket(barcode, 110, "Geral - Dia 2", 1));
        }
        // All tickets are stored under event 1 and session 11, the session the tests open.
        new TicketDatabaseHelper(context).bulkInsertTickets(tickets, 1, 11);
    }

    @Test
    public void exportedReadsAreListedOnTheReportScreenAndSentToTheServer() throws Exception {
        validateOfflineOnly("T-1", "T-2");
        ValidationActivity screen = open(new Session(11, 1, "Dia 2", false), north);
        type(screen, "T-1");
        assertEquals("Entry green", result(screen));
        ok(screen);
        type(screen, "T-2");
        assertEquals("Entry green", result(screen));

        // The export writes a CSV and names it in a toast, which is read before the report screen
        // replaces it.
        shadowOf(screen).clickMenuItem(R.id.action_export_reads);
        String toast = ShadowToast.getTextOfLatestToast();
        ReportLogActivity report = Robolectric.buildActivity(ReportLogActivity.class).setup().get();
        ((Spinner) report.findViewById(R.id.sp_log_type)).setSelection(2); // Exports
        Spinner files = report.findViewById(R.id.sp_log_file);
        // Two entries, with the new export at position 1.
        assertEquals(2, files.getCount());
        String fileName = ((File) files.getItemAtPosition(1)).getName();
        // The name carries event 1 and session 11, followed by digits, underscores and dashes.
        assertTrue(fileName, fileName.matches("reads_1_11_[\\d_-]+\\.csv"));
        // The toast names the same file that the report screen lists.
        assertEquals(context.getString(R.string.export_reads_done, fileName), toast);
        files.setSelection(1);
        // Sending makes the server write the mail into the outbox folder.
        report.findViewById(R.id.btn_send_email).performClick();

        TextView sent = report.findViewById(R.id.tv_send_email_result);
        // Polls for up to about 5 seconds until the screen reports the mail as sent; the
        // assertions on the outbox follow.
        for (int i = 0; i < 250 && !sent.getText().toString().equals(context.getString(R.string.email_sent)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File[] outboxFiles = outbox.getRoot().listFiles();
        // Exactly one mail arrived.
        assertEquals(1, outboxFiles.length);
        String mail = new String(Files.readAllBytes(outboxFiles[0].toPath()), StandardCharsets.UTF_8);
        // Each exported read appears as barcode, event and session, for example "T-1,1,11".
        assertTrue(mail, mail.contains("T-1,1,11") && mail.contains("T-2,1,11"));
    }

    @Test
    public void offlineRefusesASectorNotAllowedAtTheDoor() throws InterruptedException {
        validateOfflineOnly("T-1");
        // Porta VIP is door 2, which sector 110 is not linked to.
        ValidationActivity screen = open(new Session(11, 1, "Dia 2", false), vip);

        type(screen, "T-1");
        assertEquals(context.getString(R.string.offline_access_not_valid) + " red", result(screen));
        // A refused read stores nothing.
        assertNull(new AccessRecordDBHelper(context).getRecordByBarcode("T-1", 1, 11));
    }

    @Test
    public void ticketInfoFromTheServerIsShownInTheTicketsColour() throws InterruptedException {
        ValidationActivity screen = open(new Session(10, 1, "Dia 1", true), north);
        shadowOf(screen).clickMenuItem(R.id.action_ticket_info);
        // Built from the intent the menu item started, as with the last readings screen.
        TicketInfoActivity ticketInfo = Robolectric.buildActivity(TicketInfoActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();

        ((EditText) ticketInfo.findViewById(R.id.et_code_search)).setText("1000000002");
        ticketInfo.findViewById(R.id.iv_search).performClick();
        Intent next = null;
        // Polls for up to about 5 seconds until the lookup's reply starts the result screen.
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(ticketInfo).getNextStartedActivity();
        }
        TicketInfoResultActivity result = Robolectric.buildActivity(TicketInfoResultActivity.class, next).setup().get();

        assertEquals("1000000002", ((TextView) result.findViewById(R.id.tv_tag_code)).getText().toString());
        TextView ticket = result.findViewById(R.id.tv_ticket_info);
        assertTrue(ticket.getText().toString(), ticket.getText().toString().contains("VIP - Dia 1"));
        // 0xFF4CAF50 is an opaque green in ARGB, the colour expected for this ticket.
        assertEquals(0xFF4CAF50, ((ColorDrawable) ticket.getBackground()).getColor());

        result.findViewById(R.id.btn_Ok).performClick();
        // OK only finishes the result screen.
        assertTrue(result.isFinishing());
    }
}
