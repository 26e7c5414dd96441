/*
 * Shows the events from the EVENT_LIST extra in a searchable spinner and, once one is chosen,
 * stores it as JSON in preferences and moves on. Builds whose feature set is EXPRESS or
 * ACTIVATE_TAG go straight to the validation screen with a placeholder session and door. Other
 * builds open ChooseAccessActivity with the event so the user can pick a session and a door. A
 * list holding one event has it selected and locked.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumAppFeatures;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.EventsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.utils.Preferences;

public class ChooseEventActivity extends BaseActivity {

    private EventListBundle eventList;
    private String FUNCTION = "ChooseEventActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a list, or with a null events field, the activity finishes before building any
        // view.
        eventList = (EventListBundle) getIntent().getSerializableExtra(EnumBundleKeys.EVENT_LIST.name());

        if (eventList == null || eventList.events == null) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.fragment_choose_event, null, false);
        frame.removeAllViews();
        frame.addView(contentView);

        TextView tvTitle = (TextView) contentView.findViewById(R.id.tv_zone_label);
        tvTitle.setText(getString(R.string.chooseEventTitle));

        Button btnChoose = (Button) contentView.findViewById(R.id.btn_choose_event);
        final SearchableSpinner spinnerEvents = (SearchableSpinner) contentView.findViewById(R.id.spinner_events);

        spinnerEvents.setTitle(getString(R.string.chooseSpinnerEvent));
        spinnerEvents.setPositiveButton(getString(R.string.btn_ok));

        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the no-choice entry; list items start at position 1.
                if (spinnerEvents.getSelectedItemPosition () == 0) {
                    Toast.makeText(ChooseEventActivity.this, R.string.mustChooseEvent, Toast.LENGTH_LONG).show();
                }
                else {
                    Event selectedEvent = (Event) spinnerEvents.getSelectedItem();
                    Gson gson = new Gson();
                    String json = gson.toJson(selectedEvent);
                    // The selected event is saved as Gson JSON under EVENT before either branch
                    // navigates.
                    Preferences.saveString(ChooseEventActivity.this, Preferences.EVENT, json);
                    if (BuildConfig.APP_FEATURES == EnumAppFeatures.EXPRESS || BuildConfig.APP_FEATURES == EnumAppFeatures.ACTIVATE_TAG) {
                       // Door and session use -1 ids and an empty door label as placeholders, and
                       // the validation label is just the event name.
                       Door door = new Door(-1, -1, -1, "", null, null);
                       Session session=new Session(-1, -1);
                       ValidationBundle validationBundle = new ValidationBundle(selectedEvent, selectedEvent.eventName, session, door);
                       Intent i = new Intent(ChooseEventActivity.this, ValidationActivity.class);
                       i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                       i.putExtra(EnumBundleKeys.VALIDATION.name(), validationBundle);
                       startActivity(i);
                    }
                    else {

                        // Other builds pass the event object itself to ChooseAccessActivity, which
                        // finishes at once if the EVENT extra is missing.
                        Intent i = new Intent(ChooseEventActivity.this, ChooseAccessActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra(EnumBundleKeys.EVENT.name(), (Event) spinnerEvents.getSelectedItem());
                        startActivity(i);
                        Preferences.getString(ChooseEventActivity.this, Preferences.USERNAME, "");
                    }

                }
            }

        });

        EventsSpinnerAdapter eventsAdapter = new EventsSpinnerAdapter(this, eventList.events);
        spinnerEvents.setAdapter(eventsAdapter);

        // With one event, it is selected at position 1 and the spinner is disabled; with zero or
        // several events, the user must choose.
        if (eventList.events.size() == 1) {
            spinnerEvents.setSelection(1);
            spinnerEvents.setEnabled(false);
        }
        else {
            spinnerEvents.setEnabled(true);
        }

    }

    @Override
    public void onResume() {
        // Marks the choose-event menu item before the base class resumes.
        setNavItemChecked(R.id.nav_choose_event);
        super.onResume();
    }

}
