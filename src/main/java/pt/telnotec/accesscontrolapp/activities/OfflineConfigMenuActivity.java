/*
 * Shows and refreshes the offline data stored on the device for one event, per session, and lets
 * the user start config and ticket syncs and edit the offline-read settings. onCreate reads the
 * event from the intent, binds the views and starts a network request that fills the session
 * spinner. Picking a session, or finishing a sync task, reloads that session's tickets from the
 * local database and passes them to setMemoryData and setTicketsSectorsCounts to rebuild the
 * summary labels. The polling interval and the offline-only switch are written straight to
 * Preferences.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventSessionDb;
import pt.telnotec.accesscontrolapp.Models.LoginUser;
import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.Models.OfflineTicketsSectorCount;
import pt.telnotec.accesscontrolapp.Models.SectorSession;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.SessionsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.database.EventSessionDBHelper;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.database.TicketDatabaseHelper;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.OfflineUtils;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfflineConfigMenuActivity extends BaseActivity {

    /**
     * Event passed in through the intent under EnumBundleKeys.EVENT; its id scopes every network
     * request and database query on this screen.
     */
    private Event selectedEvent;

    /**
     * Tag written to the log file when the polling interval is saved.
     */
    private String FUNCTION = "OfflineReadCountsActivity";

    /**
     * Container that becomes visible once a session with a positive id is selected.
     */
    private LinearLayout llContent;
    private Spinner spinnerSessions;

    private Button btnConfigSync;
    private TextView tvConfigSyncInMemory;
    private TextView tvConfigSyncLastSynced;
    private TextView tvConfigSyncResult;

    private Button btnTicketsSync;
    private TextView tvSyncTicketsLastSynced;
    private TextView tvTicketsSyncInMemory;
    private TextView tvTicketsSyncResult;

    private EditText etTimeBetweenUpdates;
    private Switch swOnlyOfflineReads;
    private Button btnSaveUpdateTime;

    private TextView tvSectorsTicketsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an event there is nothing to scope the queries, so the screen closes before
        // inflating any views.
        this.selectedEvent = (Event) this.getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        if (this.selectedEvent == null) {
            this.finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View contentView = inflater.inflate(R.layout.fragment_offline_config, null, false);

        // The base activity's frame is emptied so that only this screen's layout is shown inside
        // it.
        this.frame.removeAllViews();
        this.frame.addView(contentView);

        this.llContent = findViewById(R.id.ll_content);

        this.btnConfigSync = findViewById(R.id.btn_sync_config);
        this.tvConfigSyncInMemory = findViewById(R.id.tv_sync_config_in_memory);
        this.tvConfigSyncLastSynced = findViewById(R.id.tv_sync_config_last_synced);
        this.tvConfigSyncResult = findViewById(R.id.tv_sync_config_result);

        this.btnTicketsSync = findViewById(R.id.btn_sync_tickets);
        this.tvSyncTicketsLastSynced = findViewById(R.id.tv_sync_tickets_last_synced);
        this.tvTicketsSyncInMemory = findViewById(R.id.tv_sync_tickets_in_memory);
        this.tvTicketsSyncResult = findViewById(R.id.tv_sync_tickets_result);

        this.etTimeBetweenUpdates = contentView.findViewById(R.id.et_time_between_update);
        this.swOnlyOfflineReads = contentView.findViewById(R.id.sw_only_offline_reads);

        this.btnSaveUpdateTime = findViewById(R.id.btn_save_update_time);

        this.tvSectorsTicketsCount = findViewById(R.id.tv_sectors_tickets_count);

        this.spinnerSessions = contentView.findViewById(R.id.spinner_sessions);

        final TextView tvEventDesc = findViewById(R.id.tv_event_desc);
        tvEventDesc.setText(selectedEvent.eventName);

        // Runs asynchronously; the spinner has no adapter until the response arrives, so the
        // listeners below only act after that.
        getSessionsAndDoors(selectedEvent.eventId);

        this.btnConfigSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected item with an id below 1 is not treated as a real session, so no sync
                // is started for it.
                final Session session = (Session) spinnerSessions.getSelectedItem();
                if (session != null && session.sessionId >= 1) {
                    // On completion the tickets are re-read from the local database instead of
                    // using anything the task returns, so the labels show what was actually
                    // stored.
                    final OfflineUtils.OnTaskCompleted onTaskCompleted = new OfflineUtils.OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(String result) {

                            if (result != null) {
                                tvConfigSyncResult.setText(result);
                            }

                            TicketDatabaseHelper ticketDatabase = new TicketDatabaseHelper(OfflineConfigMenuActivity.this);
                            List<OfflineTicket> tickets = ticketDatabase.getAllTickets(selectedEvent.eventId, session.sessionId);

                            setMemoryData(selectedEvent.eventId, session.sessionId, tickets);
                        }
                    };

                    // Runs on the thread pool executor, so it can run alongside a ticket sync
                    // started from the other button.
                    OfflineUtils.SyncOfflineConfigTask syncOfflineConfigTask =
                            new OfflineUtils.SyncOfflineConfigTask(OfflineConfigMenuActivity.this, selectedEvent.eventId, session.sessionId, onTaskCompleted, true, true);

                    syncOfflineConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // With no real session selected, the only feedback is the no-connection notice
                    // when the device is offline; when online the click does nothing.
                    if (!NetworkUtils.checkInternetConnection(OfflineConfigMenuActivity.this)) {
                        NetworkUtils.showNoInternetConnection(OfflineConfigMenuActivity.this);
                        return;
                    }
                }
            }
        });

        this.btnTicketsSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Session session = (Session) spinnerSessions.getSelectedItem();
                if (session != null && session.sessionId >= 1) {
                    // Unlike the config callback, this one also rebuilds the per-sector ticket
                    // counts, because only a ticket sync changes them.
                    final OfflineUtils.OnTaskCompleted onTaskCompleted = new OfflineUtils.OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(String result) {

                            if (result != null) {
                                tvTicketsSyncResult.setText(result);
                            }

                            TicketDatabaseHelper ticketDatabase = new TicketDatabaseHelper(OfflineConfigMenuActivity.this);
                            List<OfflineTicket> tickets = ticketDatabase.getAllTickets(selectedEvent.eventId, session.sessionId);

                            setMemoryData(selectedEvent.eventId, session.sessionId, tickets);
                            setTicketsSectorsCounts(selectedEvent.eventId, tickets);
                        }
                    };

                    OfflineUtils.SyncOfflineTicketsTask syncOfflineTicketsTask =
                            new OfflineUtils.SyncOfflineTicketsTask(OfflineConfigMenuActivity.this, selectedEvent.eventId, session.sessionId, onTaskCompleted, true, true);

                    syncOfflineTicketsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    if (!NetworkUtils.checkInternetConnection(OfflineConfigMenuActivity.this)) {
                        NetworkUtils.showNoInternetConnection(OfflineConfigMenuActivity.this);
                        return;
                    }
                }
            }
        });

        spinnerSessions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Runs whenever the selection changes, including the setSelection calls made after
                // the sessions load.
                Session session = (Session) parentView.getItemAtPosition(position);

                // For an id of 0 or less the content container's visibility and labels are left
                // unchanged.
                if (session.sessionId > 0) {
                    llContent.setVisibility(View.VISIBLE);

                    // Fill UI with current info
                    TicketDatabaseHelper ticketDatabase = new TicketDatabaseHelper(OfflineConfigMenuActivity.this);
                    List<OfflineTicket> tickets = ticketDatabase.getAllTickets(selectedEvent.eventId, session.sessionId);

                    setMemoryData(selectedEvent.eventId, session.sessionId, tickets);
                    setTicketsSectorsCounts(selectedEvent.eventId, tickets);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // If nothing has been saved yet, the default from Utils.timeBetweenUpdatesOffline is
        // shown.
        int pollingTime = Preferences.getInt(this, Preferences.TIME_BETWEEN_UPDATES_OFFLINE_READS, Utils.timeBetweenUpdatesOffline);
        this.etTimeBetweenUpdates.setText("" + pollingTime);

        this.btnSaveUpdateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged before parsing, so it is written even when the input is rejected.
                Utils.logToFile(FUNCTION, "Configuration Changed");

                int timeBetweenUpdates;
                try {
                    // Empty or non-numeric input throws here, and the handler returns without
                    // saving or showing the toast.
                    timeBetweenUpdates = Integer.parseInt(etTimeBetweenUpdates.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                Preferences.saveInt(OfflineConfigMenuActivity.this, Preferences.TIME_BETWEEN_UPDATES_OFFLINE_READS, timeBetweenUpdates);
                Toast.makeText(OfflineConfigMenuActivity.this, R.string.saved_toast, Toast.LENGTH_LONG).show();
            }
        });

        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write the preference back.
        this.swOnlyOfflineReads.setChecked(Preferences.getBoolean(this, Preferences.ONLY_OFFLINE_READS, false));
        this.swOnlyOfflineReads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.saveBoolean(OfflineConfigMenuActivity.this, Preferences.ONLY_OFFLINE_READS, isChecked);
            }
        });
    }

    @Override
    public void onResume() {
        Utils.logMessage("onResume");
        // Marks this screen's entry as checked in the navigation menu each time the activity
        // returns to the foreground.
        setNavItemChecked(R.id.nav_offline_config);
        super.onResume();
    }

    @Override
    public void onPause() {
        Utils.logMessage("onPause");
        super.onPause();
    }

    /**
     * Loads the event's sessions from the API and fills the spinner, then restores the session
     * last chosen elsewhere. When offline it returns after the notice, and the spinner stays
     * empty.
     */
    private void getSessionsAndDoors(Integer eventId) {
        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        // Non-cancelable, so the user waits for the response; both callbacks dismiss it.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(this.getString(R.string.loading_getting_sessions_and_doors));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // The stored access token is sent as a Bearer header; if no token is stored the header is
        // just "Bearer ".
        String accessToken = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

        Call<SessionsDoorsResponse> call = MemoryData.getInstance().getApi().getSessionsAndDoors(accessToken, eventId);

        call.enqueue(new Callback<SessionsDoorsResponse>() {

            @Override
            public void onResponse(Call<SessionsDoorsResponse> call, Response<SessionsDoorsResponse> response) {
                progress.dismiss();

                if (response.isSuccessful()) {
                    SessionsSpinnerAdapter sessionsSpinnerAdapter = new SessionsSpinnerAdapter(OfflineConfigMenuActivity.this,
                            response.body().sessions, false);

                    spinnerSessions.setAdapter(sessionsSpinnerAdapter);

                    // -1 is the default when no session has been chosen, and it skips the restore
                    // loop below.
                    int chosenSessionId = Preferences.getInt(OfflineConfigMenuActivity.this, Preferences.CHOSEN_SESSION_ID, -1);

                    // The code treats spinner position i + 1 as sessions.get(i); with one session,
                    // position 1 is selected and the spinner is locked.
                    if (response.body().sessions.size() == 1) {
                        spinnerSessions.setSelection(1);
                        spinnerSessions.setEnabled(false);
                    } else {
                        spinnerSessions.setEnabled(true);
                        if (chosenSessionId != -1) {
                            // Example: if the saved id matches sessions.get(2), position 3 is
                            // selected; if no id matches, the selection is left as it is.
                            for (int i = 0; i < response.body().sessions.size(); i++) {
                                if (response.body().sessions.get(i).sessionId == chosenSessionId) {
                                    spinnerSessions.setSelection(i + 1);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // A 401 means the token is no longer accepted, so the user is sent to login
                    // instead of being shown an error.
                    if (response.code() == 401) {
                        Utils.gotToLogin(OfflineConfigMenuActivity.this);
                    } else {
                        Toast.makeText(OfflineConfigMenuActivity.this, R.string.errorLoadingSessionsAndDoors, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<SessionsDoorsResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(OfflineConfigMenuActivity.this, R.string.errorLoadingSessionsAndDoors, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the two "in memory" summaries for an event and session from the local databases. The
     * tickets list must not be null, since its size is read without a check.
     */
    private void setMemoryData(final int eventId, int sessionId, List<OfflineTicket> tickets) {

        // Offline Config Data
        StringBuilder sbConfig = new StringBuilder();
        // Pattern for the last-synced labels; the stored values are epoch milliseconds, formatted
        // in the device's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        OfflineConfigDbHelper offlineConfigDb = new OfflineConfigDbHelper(this);
        EventSessionDBHelper eventSessionDb = new EventSessionDBHelper(this);

        EventSessionDb eventSession = eventSessionDb.get(eventId, sessionId);

        List<LoginUser> loginUsers = offlineConfigDb.getLoginUsersByEvent(eventId);
        if (loginUsers != null && loginUsers.size() > 0) {
            // Each later section starts with a newline, so if there are no users but there are
            // sessions the text begins with a blank line.
            sbConfig.append(this.getString(R.string.offlineUserInMemory, loginUsers.size()));
        }

        List<Session> sessions = offlineConfigDb.getSessionsByEvent(eventId);
        if (sessions != null && sessions.size() > 0) {
            sbConfig.append("\n");
            sbConfig.append(this.getString(R.string.offlineSessionsInMemory, sessions.size()));
        }

        List<SectorSession> sectors = offlineConfigDb.getSectorSessions(eventId);
        if (sectors != null && sectors.size() > 0) {
            sbConfig.append("\n");
            sbConfig.append(this.getString(R.string.offlineSectorsInMemory, sectors.size()));
        }

        List<Door> doors = offlineConfigDb.getDoorsByEvent(eventId);
        if (doors != null && doors.size() > 0) {
            sbConfig.append("\n");
            sbConfig.append(this.getString(R.string.offlineDoorsInMemory, doors.size()));
        }

        // When nothing is stored, the label is not cleared and keeps the text it showed before,
        // possibly from another session.
        if(!sbConfig.toString().isEmpty()) {
            tvConfigSyncInMemory.setText(sbConfig.toString());
        }

        // A value of 0 or less means no sync date is stored, and the label keeps its earlier text.
        if (eventSession.lastUpdateOfflineConfigDate > 0) {
            tvConfigSyncLastSynced.setText(this.getString(R.string.ticketsLastSyncedDate, sdf.format(eventSession.lastUpdateOfflineConfigDate)));
        }

        // Offline Config Tickets
        StringBuilder sbTickets = new StringBuilder();
        if (tickets.size() > 0) {
            sbTickets.append(this.getString(R.string.offlineTicketsInMemory, tickets.size()));
        }

        // Set even when empty, so with zero tickets this label is cleared, unlike the config label
        // above.
        tvTicketsSyncInMemory.setText(sbTickets.toString());

        if (eventSession.lastUpdateOfflineTicketsDate > 0) {
            tvSyncTicketsLastSynced.setText(this.getString(R.string.ticketsLastSyncedDate, sdf.format(eventSession.lastUpdateOfflineTicketsDate)));
        }
    }

    /**
     * Counts the session's tickets per access-control group and lists them one per line, sorted by
     * group name. Example: tickets in sectors 10 and 11, both mapped to "North", and one in sector
     * 12 mapped to "South" give "North: 2" then "South: 1".
     */
    private void setTicketsSectorsCounts(Integer eventId, List<OfflineTicket> tickets) {

        // With a null or empty list the label is not cleared and keeps its previous counts.
        if (tickets != null && tickets.size() > 0) {

            OfflineConfigDbHelper offlineConfigDb = new OfflineConfigDbHelper(this);
            Map<Integer, String> sectorGroups = new HashMap<>();

            List<SectorSession> sectorSessions = offlineConfigDb.getSectorSessions(eventId);
            for (SectorSession sectorSession : sectorSessions) {
                // Maps each sector-session id to its group description; several sectors can share
                // one description, and their tickets are merged.
                sectorGroups.put(sectorSession.idSessaoSector, sectorSession.DescritivoGrupoCA);
            }

            Map<String, OfflineTicketsSectorCount> ticketSectorsMap = new HashMap<>();
            for (OfflineTicket ticket : tickets) {

                // A ticket whose sector id is not in the map gets a null description, and all such
                // tickets are counted together under the null key, which HashMap allows.
                String descritivoGrupoCA = sectorGroups.get(ticket.IdsessaoSector);

                if (!ticketSectorsMap.containsKey(descritivoGrupoCA)) {
                    // The entry keeps the sector id of the first ticket seen for that group; later
                    // tickets only raise the count.
                    ticketSectorsMap.put(descritivoGrupoCA, new OfflineTicketsSectorCount(ticket.IdsessaoSector, descritivoGrupoCA, 1));
                } else {
                    ticketSectorsMap.get(descritivoGrupoCA).counts = (ticketSectorsMap.get(descritivoGrupoCA).counts + 1);
                }
            }

            List<OfflineTicketsSectorCount> ticketSectors = new ArrayList<>(ticketSectorsMap.values());

            if (ticketSectors.size() > 0) {
                Collections.sort(ticketSectors, new Comparator<OfflineTicketsSectorCount>() {
                    @Override
                    public int compare(OfflineTicketsSectorCount o1, OfflineTicketsSectorCount o2) {
                        // A group with a null description compares equal to any other, so the sort
                        // does not fix its place in the list.
                        if (o1.DescritivoGrupoCA == null || o2.DescritivoGrupoCA == null) {
                            return 0;
                        }

                        return o1.DescritivoGrupoCA.compareToIgnoreCase(o2.DescritivoGrupoCA);
                    }
                });
            }

            StringBuilder sb = new StringBuilder();
            for (OfflineTicketsSectorCount otsc : ticketSectors) {
                // A null group is printed with the text "null" by string concatenation, and each
                // line ends with a newline, including the last one.
                sb.append(otsc.DescritivoGrupoCA + ": " + otsc.counts + "\n");
            }

            tvSectorsTicketsCount.setText(sb.toString());
        }

    }
}
