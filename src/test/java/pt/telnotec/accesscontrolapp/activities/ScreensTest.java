/*
 * Drives the app's screens under Robolectric without a server: login field checks, offline login
 * from the offline-configuration database, the configuration screen's timeout, the back key, and
 * the choice of event, session and door. saveOfflineConfig writes one bundle of users, the
 * festival event, two sessions and two doors through OfflineConfigDbHelper, and offline login and
 * ChooseAccessActivity later read it back. Each test clicks the real buttons and then inspects the
 * next started intent, the field errors and the values saved in Preferences.
 */
package pt.telnotec.accesscontrolapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.Models.LoginUser;
import pt.telnotec.accesscontrolapp.Models.OfflineConfigBundle;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.utils.Preferences;

/**
 * The screens as the app opens them: from the launcher, the drawer or the screen before.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Event id 5 links this event to the sessions and doors that saveOfflineConfig stores. The
     * same object is handed to screens as their EVENT extra.
     */
    private final Event festival = new Event(5, "Festival", null, true, false, false);

    /**
     * Sessions 11 and 12 and doors 4 and 6 each carry the festival's id 5. Called with no users,
     * it still stores the event, sessions and doors.
     */
    private void saveOfflineConfig(LoginUser... users) {
        new OfflineConfigDbHelper(context).insertOfflineConfigBundle(new OfflineConfigBundle(Arrays.asList(users),
                Collections.singletonList(festival),
                Arrays.asList(new Session(11, 5, "Day 1", false), new Session(12, 5, "Day 2", false)),
                Arrays.asList(new Door(4, 40, 5, "Gate A", "A", null), new Door(6, 60, 5, "Gate B", "B", null)),
                null, null));
    }

    /**
     * The view behind the id is assumed to be an EditText. Any other view type throws a
     * ClassCastException here.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void loginRefusesAnEmptyFieldAndStaysOnTheScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.btn_login).performClick();
        // With both fields empty, only the username is expected to carry the required-field error.
        assertEquals(context.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.username)).getError());

        type(login, R.id.username, "porter");
        login.findViewById(R.id.btn_login).performClick();
        // Once the username is filled its error clears and the password gets it. Neither click
        // starts a screen.
        assertNull(((EditText) login.findViewById(R.id.username)).getError());
        assertEquals(context.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineLoginChecksTheUsersOfTheOfflineConfiguration() {
        saveOfflineConfig(new LoginUser(5, 1, "porter", "s3cret", 2, 3, false));
        // With no active network the login goes down its offline path and checks the users saved
        // above.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The username is typed capitalised while it is stored in lower case, so the match ignores
        // case. It is saved as typed, and the offline path stores a fixed token.
        type(login, R.id.username, "Porter");
        type(login, R.id.password, "s3cret");
        login.findViewById(R.id.btn_login).performClick();

        // A user of a single event goes straight to ChooseAccessActivity with that event.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ChooseAccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, ((Event) next.getSerializableExtra(EnumBundleKeys.EVENT.name())).eventId);
        assertEquals("offlineToken", Preferences.getString(context, Preferences.ACCESS_TOKEN, ""));
        assertEquals("Porter", Preferences.getString(context, Preferences.USERNAME, ""));
    }

    @Test
    public void offlineLoginOfAUserOfTwoEventsOffersBothEvents() {
        Event fair = new Event(6, "Fair", null, true, false, false);
        saveOfflineConfig(new LoginUser(5, 1, "porter", "s3cret", 2, 3, false));
        // A second bundle, for a user of event 6, is inserted after the first. Login then offers
        // both events, so the earlier user of event 5 was kept and not replaced.
        new OfflineConfigDbHelper(context).insertOfflineConfigBundle(new OfflineConfigBundle(
                Collections.singletonList(new LoginUser(6, 2, "porter", "s3cret", 2, 3, false)),
                Collections.singletonList(fair), null, null, null, null));
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        type(login, R.id.username, "porter");
        type(login, R.id.password, "s3cret");
        login.findViewById(R.id.btn_login).performClick();

        Intent next = shadowOf(login).getNextStartedActivity();
        // Two matching events open ChooseEventActivity with both in the EventListBundle.
        assertEquals(ChooseEventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, ((EventListBundle) next.getSerializableExtra(EnumBundleKeys.EVENT_LIST.name())).events.size());
    }

    @Test
    public void configurationSavesTheTimeoutAndReturnsToTheEvents() {
        ConfigurationActivity config = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();

        // An empty timeout starts no screen. The stored value reads back 0, which is also the
        // default passed to getInt, so this shows only that no other value was stored.
        type(config, R.id.et_set_timeout_validation, "");
        config.findViewById(R.id.btn_set_configuration).performClick();
        assertEquals(0, Preferences.getInt(context, Preferences.VALIDATION_SCREEN_TIMEOUT, 0));
        assertNull(shadowOf(config).getNextStartedActivity());

        type(config, R.id.et_set_timeout_validation, "7000");
        config.findViewById(R.id.btn_set_configuration).performClick();

        // The typed 7000 is stored as an int, and the screen then opens ChooseEventActivity.
        assertEquals(7000, Preferences.getInt(context, Preferences.VALIDATION_SCREEN_TIMEOUT, 0));
        assertEquals(ChooseEventActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backKeyLeavesTheScreensThatFocusTheirSearchFieldOnEveryKey() {
        for (Class<? extends Activity> screen : Arrays.asList(TicketInfoActivity.class, TicketInfoMenuActivity.class,
                InsertTicketActivity.class, InsertTicketMenuActivity.class, ReadHistoryActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen,
                    new Intent(context, screen).putExtra(EnumBundleKeys.EVENT.name(), festival)).setup().get();

            // Both halves of the key are dispatched because the platform acts on the back key when
            // it is released. Each screen must let that pair through and finish, even though it
            // takes other keys into its search field.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void chosenEventIsPassedOnToChooseAccess() {
        Intent intent = new Intent(context, ChooseEventActivity.class);
        // The list holds Fair (4) and then the festival (5). Clicking with the initial selection
        // starts nothing and index 2 picks the festival, so position 0 holds an entry that is not
        // an event.
        intent.putExtra(EnumBundleKeys.EVENT_LIST.name(), new EventListBundle(Arrays.asList(
                new Event(4, "Fair", null, false, true, false), festival)));
        ChooseEventActivity chooseEvent = Robolectric.buildActivity(ChooseEventActivity.class, intent).setup().get();
        Spinner events = chooseEvent.findViewById(R.id.spinner_events);

        chooseEvent.findViewById(R.id.btn_choose_event).performClick();
        assertNull(shadowOf(chooseEvent).getNextStartedActivity());

        events.setSelection(2);
        chooseEvent.findViewById(R.id.btn_choose_event).performClick();
        Intent next = shadowOf(chooseEvent).getNextStartedActivity();
        assertEquals(ChooseAccessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, ((Event) next.getSerializableExtra(EnumBundleKeys.EVENT.name())).eventId);
        // The chosen event is also saved to Preferences as JSON, and it is parsed back here with
        // Gson.
        assertEquals(5, new Gson().fromJson(Preferences.getString(context, Preferences.EVENT, ""), Event.class).eventId);
    }

    @Test
    public void chosenSessionAndDoorArePassedOnToValidation() {
        // No users are needed, only the festival's sessions and doors.
        saveOfflineConfig();
        Intent intent = new Intent(context, ChooseAccessActivity.class);
        intent.putExtra(EnumBundleKeys.EVENT.name(), festival);
        ChooseAccessActivity chooseAccess = Robolectric.buildActivity(ChooseAccessActivity.class, intent).setup().get();

        ((Spinner) chooseAccess.findViewById(R.id.spinner_sessions)).setSelection(2);
        ((Spinner) chooseAccess.findViewById(R.id.spinner_doors)).setSelection(1);
        chooseAccess.findViewById(R.id.btn_choose_access).performClick();

        Intent next = shadowOf(chooseAccess).getNextStartedActivity();
        assertEquals(ValidationActivity.class.getName(), next.getComponent().getClassName());
        ValidationBundle validation = (ValidationBundle) next.getSerializableExtra(EnumBundleKeys.VALIDATION.name());
        // The access name joins the session name and the door name with " - ".
        assertEquals("Day 2 - Gate A", validation.accessName);
        assertEquals(12, validation.session.sessionId);
        assertEquals(4, validation.door.doorId);
        // The chosen session id is also kept in Preferences, read here with -1 as the missing
        // default.
        assertEquals(12, Preferences.getInt(context, Preferences.CHOSEN_SESSION_ID, -1));
    }
}
