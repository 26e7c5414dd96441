/*
 * Runs the screens' network work against an AccessControlServer started for each test with data
 * from a JSON file and an outbox folder for sent mail. The app is redirected through the system
 * property named by MemoryData.API_URL_PROPERTY, which @Before sets and @After clears. Replies are
 * handled on the main looper, so waitFor idles it and polls a supplier until it yields a non-null
 * value other than false; the login, drawer and next-screen helpers build on it. Each test checks
 * the screens and then the state the server or the local databases end up in.
 */
package pt.telnotec.accesscontrolapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import accesscontrolserver.AccessControlServer;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.Models.Sector;
import pt.telnotec.accesscontrolapp.Models.UpdateOfflineValidReadsBundle;
import pt.telnotec.accesscontrolapp.Models.UpdateOfflineValidReadsResult;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.AccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.database.TicketDatabaseHelper;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.OfflineUtils;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

/**
 * The screens' jobs against the access-control server stand-in, started on a free port for each
 * test, with the app pointed at it through the accesscontrol.api.url property.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    /**
     * Each test gets an empty outbox that is removed afterwards, so the report-log test can expect
     * exactly one mail file.
     */
    @Rule
    public TemporaryFolder outbox = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private AccessControlServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through server.port() to
        // build the property's value.
        server = AccessControlServer.start(0, Paths.get("stubs/server/accesscontrolserver/data.json"), outbox.getRoot().toPath());
        System.setProperty(MemoryData.API_URL_PROPERTY, "http://localhost:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps the redirection from leaking into test classes that run
        // later in the same JVM.
        System.clearProperty(MemoryData.API_URL_PROPERTY);
    }

    /** Runs the main looper, where the replies are handled, until the value is there (10 s at most). */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // 500 rounds with a 20 ms pause give the ten-second limit. The looper is idled before each
        // check, so a reply that is already queued gets handled first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // A Boolean supplier counts as ready only when it is true, so yes-or-no conditions are
            // polled the same way as values.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the server's reply was not handled in time");
    }

    /** Runs the main looper until no loading dialog of the screen is showing (every reply handled), as a user has to wait. */
    private static void waitForReplies(Activity screen) throws InterruptedException {
        // A dialog's context wraps the screen, so only this screen's progress dialogs count.
        // Dialogs that were shown and later dismissed stay in getShownDialogs but fail the
        // isShowing check.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(dialog ->
                dialog instanceof ProgressDialog && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen && dialog.isShowing()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Does not wait for the reply. It returns the login screen so the caller can inspect its
     * errors or the intent it starts.
     */
    private LoginActivity typeLogin(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in through the login screen; returns the screen it opens next. */
    private Intent login(String username, String password) throws InterruptedException {
        LoginActivity login = typeLogin(username, password);
        // The intent is taken off the started-activity queue, so a later call sees only screens
        // started after it.
        return waitFor(() -> shadowOf(login).getNextStartedActivity());
    }

    private Event loginAsPorter() throws InterruptedException {
        return (Event) login("porteiro", "porta1").getSerializableExtra(EnumBundleKeys.EVENT.name());
    }

    private <T extends Activity> T open(Class<T> screen, Event event) {
        return Robolectric.buildActivity(screen, new Intent(context, screen).putExtra(EnumBundleKeys.EVENT.name(), event)).setup().get();
    }

    /** Logs in as the porter and opens a screen from the drawer of the screen the login opens. */
    private <T extends Activity> T fromDrawer(Class<T> screen, int navId) throws InterruptedException {
        // The login's intent is reused to build the home screen, so it gets exactly the extras
        // login produced. The drawer handler is called directly, and the screen it starts is built
        // from the resulting intent without waiting.
        ChooseAccessActivity home = Robolectric.buildActivity(ChooseAccessActivity.class, login("porteiro", "porta1")).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private <T extends Activity> T next(Class<T> screen, Activity from) throws InterruptedException {
        // Waits because the screen is started only once the server's reply is handled.
        return Robolectric.buildActivity(screen, waitFor(() -> shadowOf(from).getNextStartedActivity())).setup().get();
    }

    private String token() {
        // Builds the authorization header value the direct API calls in these tests take, from the
        // token the last login saved.
        return "Bearer " + Preferences.getString(context, Preferences.ACCESS_TOKEN, "");
    }

    @Test
    public void loginRefusesAWrongPasswordAndOpensTheUsersEventsWithTheRightOne() throws Exception {
        LoginActivity wrong = typeLogin("porteiro", "porta2");
        EditText password = wrong.findViewById(R.id.password);
        // The error arrives with the reply, so the password field's error is polled and not read
        // at once.
        assertEquals(context.getString(R.string.error_incorrect_password), waitFor(password::getError).toString());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // The capitalised username is accepted by the server. This user's single event (id 1)
        // opens ChooseAccessActivity and leaves a token behind.
        Intent next = login("Porteiro", "porta1");
        assertEquals(ChooseAccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ((Event) next.getSerializableExtra(EnumBundleKeys.EVENT.name())).eventId);
        assertNotEquals("", Preferences.getString(context, Preferences.ACCESS_TOKEN, ""));

        next = login("admin", "admin123");
        // A user with two events gets ChooseEventActivity with both of them.
        assertEquals(ChooseEventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, ((EventListBundle) next.getSerializableExtra(EnumBundleKeys.EVENT_LIST.name())).events.size());
    }

    @Test
    public void testConnectivityShowsOkAndThenTheFailureOnceTheServerIsGone() throws Exception {
        TestConnectivityActivity screen = Robolectric.buildActivity(TestConnectivityActivity.class).setup().get();
        String ok = context.getString(R.string.test_connectivity_ok), nok = context.getString(R.string.test_connectivity_nok);
        // The screen checks connectivity as soon as it opens, with no click, and shows the ok
        // text.
        waitFor(() -> text(screen, R.id.tv_test_connectivity_result).equals(ok));

        // After the server stops, the retry has to show the failure text.
        server.stop();
        screen.findViewById(R.id.btn_test_again).performClick();
        waitFor(() -> text(screen, R.id.tv_test_connectivity_result).equals(nok));
    }

    @Test
    public void sessionInfoShowsThePageTheServerBuiltForTheChosenSession() throws Exception {
        // Index 1 of the admin's event list is the event with a single session.
        Event conference = ((EventListBundle) login("admin", "admin123").getSerializableExtra(EnumBundleKeys.EVENT_LIST.name())).events.get(1);
        SessionInfoCaMenuActivity screen = open(SessionInfoCaMenuActivity.class, conference);

        // The event's only session is chosen by itself, and its page loads.
        String page = waitFor(() -> shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadDataWithBaseURL()).data;
        // The page's text checks that the session title and one sector row with a count of 1 come
        // from the server's data.
        assertTrue(page, page.contains("Confer\u00eancia - Sess\u00e3o \u00fanica"));
        assertTrue(page, page.contains("<td>Plateia</td><td>1</td>"));
    }

    @Test
    public void offlineConfigSyncDownloadsTheConfigurationAndTheSessionsTicketsIntoTheLocalDatabases() throws Exception {
        OfflineConfigMenuActivity screen = open(OfflineConfigMenuActivity.class, loginAsPorter());
        Spinner sessions = screen.findViewById(R.id.spinner_sessions);
        // Waits for the session list to load before a selection is made, otherwise the index would
        // point into an empty spinner.
        waitForReplies(screen);
        sessions.setSelection(2); // Dia 2 (session 11)

        screen.findViewById(R.id.btn_sync_config).performClick();
        waitFor(() -> text(screen, R.id.tv_sync_config_result).equals(context.getString(R.string.syncFileWithSuccess)));
        OfflineConfigDbHelper config = new OfflineConfigDbHelper(context);
        // The counts for event 1 after the sync must equal what the server's data holds for users,
        // sessions, doors, sector-session and sector-door links.
        assertEquals(2, config.getLoginUsersByEvent(1).size());
        assertEquals(2, config.getSessionsByEvent(1).size());
        assertEquals(2, config.getDoorsByEvent(1).size());
        assertEquals(4, config.getSectorSessions(1).size());
        assertEquals(6, config.getSectorDoors(1).size());

        screen.findViewById(R.id.btn_sync_tickets).performClick();
        // The success text has the ticket count, 2, formatted into it. The barcodes are sorted
        // because the database's order is not assumed.
        waitFor(() -> text(screen, R.id.tv_sync_tickets_result).equals(context.getString(R.string.syncTicketFileWithSuccess, 2)));
        List<String> barcodes = new ArrayList<>();
        for (OfflineTicket ticket : new TicketDatabaseHelper(context).getAllTickets(1, 11)) {
            barcodes.add(ticket.barcode);
        }
        barcodes.sort(null);
        assertEquals(Arrays.asList("1000000003", "1000000004"), barcodes);
        // The screen's per-sector summary shows one line per sector with its ticket count.
        assertEquals("Geral: 1\nVIP: 1\n", text(screen, R.id.tv_sectors_tickets_count));
    }

    @Test
    public void aRefusedTokenSendsTheUserBackToLogin() throws Exception {
        // A token the server refuses is stored before the screen opens. The screen's first request
        // fails and the app starts LoginActivity.
        Preferences.saveString(context, Preferences.ACCESS_TOKEN, "expired");
        OfflineConfigMenuActivity screen = open(OfflineConfigMenuActivity.class, new Event(1, "Festival", null, false, true, true));

        Intent next = waitFor(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void readsSyncSendsTheUnsyncedLocalReadsAndMergesTheServersNewerAndNewOnes() throws Exception {
        loginAsPorter();
        // One minute in the past, so the other terminal's later times, t + 1000 and t + 2000, are
        // newer than the local reads.
        long t = System.currentTimeMillis() - 60000;
        AccessRecordDBHelper records = new AccessRecordDBHelper(context);
        // 1000000001 exists only here and must reach the server. The local 1000000002 is older
        // than the version another terminal sends below.
        records.insertRecordsBulk(Arrays.asList(
                new OfflineValidRead("1000000001", 10, 1, 101, 100, 1, t, 0, 0, "Porta Norte", 1, false),
                new OfflineValidRead("1000000002", 10, 2, 102, 101, 1, t, 0, 0, "Porta VIP", 1, true)), 1);
        // Another terminal saw 1000000002 leave and enter again, and 04a1b2c3d4e5f6 enter.
        HashMap<String, OfflineValidRead> elsewhere = new HashMap<>();
        elsewhere.put("1000000002", new OfflineValidRead("1000000002", 10, 1, 101, 101, 2, t + 2000, 1, t + 1000, "Porta Norte", 1, false));
        elsewhere.put("04a1b2c3d4e5f6", new OfflineValidRead("04a1b2c3d4e5f6", 10, 2, 102, 101, 1, t, 0, 0, "Porta VIP", 1, false));
        otherTerminalSync(elsewhere);

        AtomicReference<String> result = new AtomicReference<>();
        // The callback stores the outcome and the runnable does nothing. waitFor polls the stored
        // string until it is set.
        OfflineUtils.runLooper(context, 1, 10, result::set, () -> { }, new Handler(Looper.getMainLooper()));
        assertEquals("success", waitFor(result::get));

        Map<String, OfflineValidRead> local = records.getAllRecordsInHashMap(1, 10);
        assertTrue(local.get("1000000001").synced);
        // After the merge, 1000000002 has the other terminal's counts (two entries, one exit).
        // 04a1b2c3d4e5f6, which was never read here, now exists locally.
        assertEquals(2, (int) local.get("1000000002").nin);
        assertEquals(1, (int) local.get("1000000002").nout);
        assertEquals(1, local.get("04a1b2c3d4e5f6").getCurrentState());
        // The server now holds this terminal's read.
        boolean sent = false;
        // Sending an empty map as the other terminal returns the session's reads as the server now
        // holds them, including this terminal's single entry for 1000000001.
        for (OfflineValidRead read : otherTerminalSync(new HashMap<>())) {
            sent |= read.barcode.equals("1000000001") && read.nin == 1;
        }
        assertTrue(sent);
    }

    /** What another terminal's counts task sends: its reads; it gets the session's reads back. */
    private List<OfflineValidRead> otherTerminalSync(HashMap<String, OfflineValidRead> reads) throws Exception {
        // Called synchronously with execute(), off the looper, as terminal T2. The reply body is
        // JSON, parsed into UpdateOfflineValidReadsResult.
        String body = MemoryData.getInstance().getApi().updatetOfflineTicketsCounts(token(),
                new UpdateOfflineValidReadsBundle("T2", 10, 0, reads)).execute().body();
        return new Gson().fromJson(body, UpdateOfflineValidReadsResult.class).synctickets;
    }

    @Test
    public void reportLogSendsTheChosenLogFileToTheServer() throws Exception {
        // The log line is written before the screen opens, so its file is among those the screen
        // lists.
        Utils.logToFile("Door", "Porta Norte jammed at 21:04");
        ReportLogActivity screen = Robolectric.buildActivity(ReportLogActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.sp_log_type)).setSelection(1);
        Spinner files = screen.findViewById(R.id.sp_log_file);
        // The file list is filled asynchronously, so the adapter is awaited before a file is
        // chosen.
        waitFor(files::getAdapter);
        files.setSelection(1);
        ((EditText) screen.findViewById(R.id.et_notes)).setText("please check");
        screen.findViewById(R.id.btn_send_email).performClick();

        waitFor(() -> text(screen, R.id.tv_send_email_result).equals(context.getString(R.string.email_sent)));
        List<Path> sent;
        // Files.list is closed by try-with-resources. The outbox must hold exactly one mail, with
        // the notes and the logged line in it.
        try (Stream<Path> list = Files.list(outbox.getRoot().toPath())) {
            sent = list.collect(Collectors.toList());
        }
        assertEquals(1, sent.size());
        String mail = new String(Files.readAllBytes(sent.get(0)), StandardCharsets.UTF_8);
        assertTrue(mail, mail.contains(": please check") && mail.contains("Door: Porta Norte jammed at 21:04"));
    }

    @Test
    public void tagHistoryShowsTheHoldersDataAndHistoryAndItsResetClearsThemOnTheServer() throws Exception {
        ReadHistoryActivity screen = fromDrawer(ReadHistoryActivity.class, R.id.nav_read_history);
        // A validation through the API gives the tag a history entry before it is searched for.
        MemoryData.getInstance().getApi().validateIntegratedAccess(token(), new AccessValidationInfo("04a1b2c3d4e5f6", 1, 10, 2, 102)).execute();
        ((EditText) screen.findViewById(R.id.et_code_search)).setText("04a1b2c3d4e5f6");
        screen.findViewById(R.id.iv_search).performClick();

        ReadHistoryResultActivity result = next(ReadHistoryResultActivity.class, screen);
        assertEquals("Ana Silva", text(result, R.id.tv_name));
        String logs = text(result, R.id.tv_logs);
        // The history must hold exactly one entry: a date and time prefix, then fixed text naming
        // the door and the user, then only trailing whitespace.
        assertTrue(logs, logs.matches("->\\d\\d-\\d\\d [\\d:]{8}: Entry com Entry na porta: Porta VIP efectuada\\(o\\) por: porteiro\\s*"));

        result.findViewById(R.id.btn_clean_tag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReadHistoryResultActivity reloaded = next(ReadHistoryResultActivity.class, result);
        assertEquals("N\u00e3o registado", text(reloaded, R.id.tv_name));
        assertEquals("", text(reloaded, R.id.tv_logs));
    }

    @Test
    public void insertTicketFillsTheSessionsAndTheChosenSessionsSectorsAndInsertsANewCodeOnce() throws Exception {
        InsertTicketMenuActivity screen = fromDrawer(InsertTicketMenuActivity.class, R.id.nav_add_ticket);
        Spinner sessions = screen.findViewById(R.id.spinner_sessions), sectors = screen.findViewById(R.id.spinner_sectors);
        // choose, Dia 1, Dia 2, add; the first row's (empty) sectors come before the choice
        waitFor(() -> sessions.getCount() == 4 && sectors.getAdapter() != null);
        waitForReplies(screen);
        sessions.setSelection(2);
        waitForReplies(screen);
        // After Day 2 is chosen, the sector list has three entries, and index 2 is VIP with
        // session-sector id 111.
        assertEquals(3, sectors.getCount());
        assertEquals(111, ((Sector) sectors.getItemAtPosition(2)).IDSess\u00e3oSector);
        sectors.setSelection(2); // VIP

        List<String> statuses = new ArrayList<>();
        // The same code is submitted twice, each time after waiting for the screen's replies. The
        // first attempt inserts it, and the second gets the error with code 2.
        for (int i = 0; i < 2; i++) {
            waitForReplies(screen);
            ((EditText) screen.findViewById(R.id.et_code_search_manual)).setText("3000000001");
            screen.findViewById(R.id.iv_search).performClick();
            statuses.add(text(next(InsertTicketResultActivity.class, screen), R.id.tv_permission_status));
        }
        assertEquals(Arrays.asList(context.getString(R.string.ticketInsertedWithSuccess),
                context.getString(R.string.errorInsertingTicket) + " 2"), statuses);
        // The server's ticket list for event 1 and session 11 must now hold the new barcode with
        // VIP and id 111.
        String tickets = MemoryData.getInstance().getApi().getOfflineTickets(token(), 1, 11).execute().body();
        assertTrue(tickets, tickets.contains("{\"barcode\":\"3000000001\",\"validationText\":\"VIP\",\"IdsessaoSector\":111,"));
    }
}
