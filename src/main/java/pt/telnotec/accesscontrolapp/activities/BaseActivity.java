/*
 * Shared base for screens that live under the navigation drawer: onCreate inflates the shell,
 * attaches the toolbar toggle to the drawer and hands frame to subclasses for their content. A tap
 * on a drawer entry closes the drawer, turns the entry id into an intent through screenIntent and
 * starts it, while an entry with no mapping is declined. The extras are rebuilt on each tap from
 * Preferences, as Gson-parsed JSON or plain ints, so those preferences must be written before the
 * drawer is used.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.gson.Gson;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.Preferences;

/**
 * The navigation-drawer shell of the main screens: a toolbar, the frame that each screen fills
 * with its own layout, and the drawer menu that opens the screens.
 */
public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled by subclasses with their own layout; it is set only in onCreate here, so they must
     * call super.onCreate before using it.
     */
    protected FrameLayout frame;
    protected Toolbar toolbar;
    protected DrawerLayout drawer;
    protected ActionBarDrawerToggle toggle;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Draws the toolbar indicator to match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        frame = (FrameLayout) findViewById(R.id.content_frame);
    }

    /**
     * Marks the drawer entry of the screen shown.
     */
    public void setNavItemChecked(int navId) {
        // setCheckedItem only highlights the entry and does not call onNavigationItemSelected, so
        // no screen is started.
        navigationView.setCheckedItem(navId);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes on every tap, including entries that start nothing.
        drawer.closeDrawer(GravityCompat.START);
        Intent intent = screenIntent(item.getItemId());
        if (intent == null) {
            // Returning false keeps NavigationView from showing the entry as selected.
            return false;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press, so the first back closes it and only a second one
        // leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The intent that opens the screen of a drawer entry, with the extras that screen reads: the
     * chosen event and session and the user's events, as stored at login and on choosing.
     */
    private Intent screenIntent(int navId) {
        Intent i;
        switch (navId) {
            case R.id.nav_login:
                i = new Intent(this, LoginActivity.class);
                // Login clears the whole task, so back from the login screen cannot return to any
                // earlier screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return i;
            case R.id.nav_choose_event:
                i = new Intent(this, ChooseEventActivity.class);
                i.putExtra(EnumBundleKeys.EVENT_LIST.name(), new Gson().fromJson(
                        Preferences.getString(this, Preferences.EVENT_LIST, ""), EventListBundle.class));
                return i;
            case R.id.nav_access_control:
                i = new Intent(this, ChooseAccessActivity.class);
                // Entries that break rather than return all get the chosen event extra added after
                // the switch.
                break;
            case R.id.nav_door_control:
                i = new Intent(this, ChooseAccessActivity.class);
                // -1 is sent when no session id has been stored.
                i.putExtra(EnumBundleKeys.SESSION_ID.name(), Preferences.getInt(this, Preferences.CHOSEN_SESSION_ID, -1));
                break;
            case R.id.nav_config:
                return new Intent(this, ConfigurationActivity.class);
            case R.id.nav_read_history:
                i = new Intent(this, ReadHistoryActivity.class);
                break;
            case R.id.nav_ticket_info:
                i = new Intent(this, TicketInfoMenuActivity.class);
                break;
            case R.id.nav_add_ticket:
                i = new Intent(this, InsertTicketMenuActivity.class);
                i.putExtra(EnumBundleKeys.SESSION_ID.name(), Preferences.getInt(this, Preferences.CHOSEN_SESSION_ID, -1));
                break;
            case R.id.nav_offline_config:
                i = new Intent(this, OfflineConfigMenuActivity.class);
                break;
            case R.id.nav_session_info:
                i = new Intent(this, SessionInfoCaMenuActivity.class);
                break;
            case R.id.nav_statistics_registers:
                // The four statistics entries open one web-view screen, told apart by the consult
                // action.
                i = consultIntent(Enums.CONSULT_ACTIONS.REGISTERS);
                break;
            case R.id.nav_statistics_accesses:
                i = consultIntent(Enums.CONSULT_ACTIONS.UNIQUE_ACCESSES);
                break;
            case R.id.nav_statistics_accesses_by_door:
                i = consultIntent(Enums.CONSULT_ACTIONS.ACCESES_BY_DOOR);
                break;
            case R.id.nav_zone_state_consult:
                i = consultIntent(Enums.CONSULT_ACTIONS.ZONE_STATE);
                break;
            case R.id.nav_test_connectivity:
                return new Intent(this, TestConnectivityActivity.class);
            case R.id.nav_report_log:
                return new Intent(this, ReportLogActivity.class);
            default:
                return null;
        }
        // The event is parsed again from preferences on every tap, so a newly chosen event is what
        // the next screen gets.
        i.putExtra(EnumBundleKeys.EVENT.name(), new Gson().fromJson(
                Preferences.getString(this, Preferences.EVENT, ""), Event.class));
        return i;
    }

    private Intent consultIntent(Enums.CONSULT_ACTIONS action) {
        Intent i = new Intent(this, EventConsultCaWebViewActivity.class);
        // The action goes as its ordinal, so the receiving screen must map it back with the same
        // constant order; reordering CONSULT_ACTIONS would change which view opens.
        i.putExtra(EnumBundleKeys.CONSULT_ACTIONS.name(), action.ordinal());
        return i;
    }
}
