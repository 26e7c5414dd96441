/*
 * Lets the user pick a session and a door for an event passed in through the intent, then opens
 * the validation screen with a ValidationBundle built from those choices. onCreate reads the event
 * and an optional session id, inflates the layout into the base frame, wires the button, and calls
 * getSessionsAndDoors. That method fills both spinners through getSessionsAndDoorsSuccessful, from
 * the offline database or from the API. Choosing the session with id 0 first creates a session on
 * the server through startNewSession, and the bundle is then built in its response. The chosen
 * session id is stored in preferences before validation starts.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.DoorsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.adapters.EventsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.adapters.SessionsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChooseAccessActivity extends BaseActivity {

    /**
     * Tag written with each log line of this screen.
     */
    private String FUNCTION = "ChooseAccessActivity";

    private Spinner spinnerSessions, spinnerDoors, spinnerEvents;
    private Button btnChoose;
    /**
     * Event fixed for this screen; the spinners only choose a session and door within it.
     */
    private Event selectedEvent;
    /**
     * Session id from the SESSION_ID extra, or -1 when the extra is absent. Any other value puts
     * the screen in door-only mode: that session is preselected and locked, and onResume shows the
     * door title.
     */
    private Integer selectedSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event extra is required; without it the activity finishes before any view is built.
        selectedEvent = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        selectedSessionId = getIntent().getIntExtra(EnumBundleKeys.SESSION_ID.name(),-1);

        if (selectedEvent == null) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.fragment_choose_access, null, false);
        // The base layout's frame is emptied so this screen's content replaces whatever it held.
        frame.removeAllViews();
        frame.addView(contentView);

        btnChoose = (Button) contentView.findViewById(R.id.btn_choose_access);
        spinnerSessions = (Spinner) contentView.findViewById(R.id.spinner_sessions);
        spinnerDoors = (Spinner) contentView.findViewById(R.id.spinner_doors);
        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The literal comparison always holds, so a click is rejected with a notice
                // whenever the offline configuration has no events.
                if("fullCAH".equals("fullCAH")) {
                    OfflineConfigDbHelper offlineConfigDbHelper = new OfflineConfigDbHelper(ChooseAccessActivity.this);
                    if (offlineConfigDbHelper.getEvents().size() == 0) {
                        Toast.makeText(ChooseAccessActivity.this, R.string.noOfflineConfig, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Position 0 of each spinner counts as no choice, and real list items start at
                // position 1, as the i + 1 offset in getSessionsAndDoorsSuccessful shows.
                if (spinnerSessions.getSelectedItemPosition () == 0) {
                    Toast.makeText(ChooseAccessActivity.this, R.string.mustChooseSession, Toast.LENGTH_LONG).show();
                }
                else if (spinnerDoors.getSelectedItemPosition () == 0) {
                    Toast.makeText(ChooseAccessActivity.this, R.string.mustChooseDoor, Toast.LENGTH_LONG).show();
                }
                else {
                    // A session id of 0 marks the entry for creating a new session; the bundle is
                    // then built only after the server returns the created session.
                    Integer selected=((Session) spinnerSessions.getSelectedItem()).sessionId;
                    if (selected.intValue() == 0) {
                        startNewSession(selectedEvent.eventId);
                        Utils.logToFile(FUNCTION, "Started new session for event: " + selectedEvent.eventName);
                    }
                    else {
                        Door door=((Door) spinnerDoors.getSelectedItem());
                        // The label joins session name and door label, so "Morning" and "Gate A"
                        // give "Morning - Gate A".
                        StringBuilder sb = new StringBuilder();

                        Session session=((Session) spinnerSessions.getSelectedItem());
                        sb.append(session.sessionName);
                        sb.append(" - ");
                        sb.append(((Door) spinnerDoors.getSelectedItem()).doorLabel);

                        ValidationBundle validationBundle = new ValidationBundle(selectedEvent, sb.toString(), session,door);
                        // The chosen session id is saved under CHOSEN_SESSION_ID before the
                        // validation screen opens with the bundle.
                        Preferences.saveInt(ChooseAccessActivity.this, Preferences.CHOSEN_SESSION_ID, validationBundle.session.sessionId);
                        Intent i = new Intent(ChooseAccessActivity.this, ValidationActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra(EnumBundleKeys.VALIDATION.name(), validationBundle);
                        startActivity(i);
                        Utils.logToFile(FUNCTION, "Access chosen with name: " + sb.toString() + " for event: " + selectedEvent.eventName);
                    }
                }
            }
        });

        // The event spinner shows only the received event, selected at position 1 and disabled, so
        // it cannot be changed here.
        spinnerEvents = (Spinner) contentView.findViewById(R.id.spinner_events);
        List<Event> eventsList=new ArrayList<>();
        eventsList.add((Event)selectedEvent);
        EventsSpinnerAdapter eventsAdapter = new EventsSpinnerAdapter(this, eventsList);
        spinnerEvents.setAdapter(eventsAdapter);
        spinnerEvents.setSelection(1);
        spinnerEvents.setEnabled(false);

        // Sessions and doors are loaded only after the views and click listener exist, because the
        // loaders write to the spinner fields.
        getSessionsAndDoors(selectedEvent.eventId);
    }

    @Override
    public void onResume() {
        // In door-only mode the title asks for a door and the door-control menu item is checked.
        // Otherwise the title asks for session and door, and the access-control item is checked.
        if(selectedSessionId != -1){
            TextView tvDoorLabel = (TextView) findViewById(R.id.tv_zone_label);
            tvDoorLabel.setText(R.string.chooseSpinnerDoor);
            setNavItemChecked(R.id.nav_door_control);
        }else{
            TextView tvDoorLabel = (TextView) findViewById(R.id.tv_zone_label);
            tvDoorLabel.setText(R.string.chooseSessionDoorTitle);
            setNavItemChecked(R.id.nav_access_control);
        }
        super.onResume();
    }

    /**
     * Loads sessions and doors for the event and passes them to getSessionsAndDoorsSuccessful. The
     * offline database is read first; with no stored events, the spinners get no adapters and only
     * a notice is shown.
     */
    private void getSessionsAndDoors(Integer eventId) {

        if("fullCAH".equals("fullCAH")){

            OfflineConfigDbHelper offlineConfigDbHelper = new OfflineConfigDbHelper(this);
            if(offlineConfigDbHelper.getEvents().size() == 0){
                Toast.makeText(this, R.string.noOfflineConfig,
                        Toast.LENGTH_LONG).show();
                return;
            }

            List<Door> doors = offlineConfigDbHelper.getDoorsByEvent(eventId);
            List<Session> sessions = offlineConfigDbHelper.getSessionsByEvent(eventId);

            // If either list is null, no adapter is set. Both lists are filtered again by event id
            // before use, and offline data is passed with canAddSession false.
            if(doors != null && sessions != null){

                List<Session> userSessions = new ArrayList<>();
                for(Session session: sessions){
                    if(session.eventId == eventId){
                        userSessions.add(session);
                    }
                }

                List<Door> userDoors = new ArrayList<>();
                for(Door door: doors){
                    if(door.eventId == eventId){
                        userDoors.add(door);
                    }
                }

                getSessionsAndDoorsSuccessful(userSessions, userDoors, false);

            }

            return;
        }

        if (!NetworkUtils.checkInternetConnection(this))
            NetworkUtils.showNoInternetConnection(this);

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_getting_sessions_and_doors));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // The stored access token is sent as a bearer authorization header.
        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

        Call<SessionsDoorsResponse> call = MemoryData
                .getInstance()
                .getApi()
                .getSessionsAndDoors(authorization, eventId);

        // The request runs asynchronously; the non-cancelable progress dialog blocks the screen
        // until onResponse or onFailure dismisses it.
        call.enqueue(new Callback<SessionsDoorsResponse>() {

            @Override
            public void onResponse(
                    Call<SessionsDoorsResponse> call,
                    Response<SessionsDoorsResponse> response
            ) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    // A successful response fills the spinners, and the server's canAddSession
                    // flag decides whether the new-session entry is offered.
                    getSessionsAndDoorsSuccessful(response.body().sessions,
                            response.body().doors,
                            response.body().canAddSession);
                }
                else {
                    switch (response.code()) {
                        // A 401 sends the user back to login; any other error code only shows a
                        // notice and leaves the spinners unfilled.
                        case 401:
                            Utils.gotToLogin(ChooseAccessActivity.this);
                            break;
                        default:
                            Toast.makeText(ChooseAccessActivity.this, R.string.errorLoadingSessionsAndDoors,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<SessionsDoorsResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(ChooseAccessActivity.this,
                        R.string.errorLoadingSessionsAndDoors,
                        Toast.LENGTH_LONG).show();
            }

        });

    }

    /**
     * Asks the server to create a session for the event and, on success, opens validation with the
     * returned session. Without a connection, a notice is shown and nothing is sent.
     */
    private void startNewSession (Integer eventId) {

        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_starting_new_sesion));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

        // Only the event id is set on the new session; the server's reply supplies the name used
        // in the label.
        Session session=new Session(eventId);

        Call<Session> call = MemoryData
                .getInstance()
                .getApi()
                .addSession(authorization, session);

        call.enqueue(new Callback<Session>() {

            @Override
            public void onResponse(Call<Session> call, Response<Session> response) {
                progress.dismiss();

                if (response.isSuccessful()) {
                    // The door is read when the response arrives, so a door changed while the
                    // request was pending is the one used.
                    Door door=((Door) spinnerDoors.getSelectedItem());
                    StringBuilder sb = new StringBuilder();
                    sb.append(response.body().sessionName);
                    sb.append(" - ");
                    sb.append(((Door) spinnerDoors.getSelectedItem()).doorLabel);
                    ValidationBundle validationBundle = new ValidationBundle(selectedEvent, sb.toString(), response.body(), door);
                    // Same persistence and navigation as for an existing session, but with the
                    // session object returned by the server.
                    Preferences.saveInt(ChooseAccessActivity.this, Preferences.CHOSEN_SESSION_ID, validationBundle.session.sessionId);
                    Intent i = new Intent(ChooseAccessActivity.this, ValidationActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra(EnumBundleKeys.VALIDATION.name(), validationBundle);
                    startActivity(i);
                    Utils.logToFile(FUNCTION, "Access chosen with name: " + sb.toString() + " for event: " + selectedEvent.eventName);
                }
                else {
                    switch (response.code()) {
                        case 401:
                            Utils.gotToLogin(ChooseAccessActivity.this);
                            break;
                        default:
                            Toast.makeText(ChooseAccessActivity.this, R.string.errorAddingSession,
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<Session> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(ChooseAccessActivity.this, R.string.errorAddingSession,
                        Toast.LENGTH_LONG).show();
            }

        });

    }

    /**
     * Installs adapters for both spinners and picks defaults. With a preset session id, the
     * session whose id matches is selected at position i + 1 and locked; with several matches the
     * last one wins, and with none the spinner keeps its default state.
     */
    private void getSessionsAndDoorsSuccessful (
            List<Session> sessions,
            List<Door> doors,
            boolean canAddSession
    ) {

        SessionsSpinnerAdapter sessionsSpinnerAdapter = new SessionsSpinnerAdapter(this, sessions, canAddSession);
        spinnerSessions.setAdapter(sessionsSpinnerAdapter);
        if(selectedSessionId != -1){
            for (int i = 0; i < sessions.size(); i++) {
                if(sessions.get(i).sessionId == selectedSessionId){
                    spinnerEvents.setEnabled(false);
                    spinnerSessions.setSelection(i + 1);
                    spinnerSessions.setEnabled(false);
                }
            }
        }else {
            // Auto-selection applies when exactly one entry would be offered: one session without
            // the add entry, or no sessions with it. For example, two sessions, or one session
            // plus the add entry, leave the spinner enabled at position 0.
            if ((sessions.size() == 1 && !canAddSession) || (sessions.size() == 0 && canAddSession)) {
                spinnerSessions.setSelection(1);
                spinnerSessions.setEnabled(false);
            } else {
                spinnerSessions.setEnabled(true);
            }
        }

        DoorsSpinnerAdapter doorsSpinnerAdapter = new DoorsSpinnerAdapter(this, doors);
        spinnerDoors.setAdapter(doorsSpinnerAdapter);
        // A single door is selected at position 1 and locked; any other count, including zero,
        // leaves the choice to the user.
        if (doors.size() == 1) {
            spinnerDoors.setSelection(1);
            spinnerDoors.setEnabled(false);
        }
        else {
            spinnerDoors.setEnabled(true);
        }
    }

}
