/*
 * Lets an operator register a ticket code for the chosen event, session and sector, then hands the
 * server's answer to InsertTicketResultActivity. Codes reach insertTicket from four sources: the
 * reader field (typed, or filled by a scanner broadcast that fakes an Enter press), the manual
 * field with its search icon, the camera barcode scanner, and NFC tags read in onNewIntent.
 * onCreate loads the event's sessions, and picking a session loads its sectors. Both spinners must
 * sit at a non-zero position before a ticket is sent. The scan receiver and NFC foreground
 * dispatch are only active between onResume and onPause.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralvelor.nfcliblite.NxpNfcLibLite;

import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.Sector;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;
import pt.telnotec.accesscontrolapp.Models.Ticket;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.SectorsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.adapters.SessionsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.NFCReadCallback;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Expects an EVENT extra and optionally a SESSION_ID extra, and hosts its layout in the inherited
 * frame.
 */
public class InsertTicketMenuActivity extends BaseActivity {

    private Spinner spinnerSessions;
    private Spinner spinnerSectors;
    private CheckBox cbTicketValidated;
    private EditText etReaderSearchCode;
    private EditText etSearchCodeManual;
    private ImageView ivSearch;
    private TextView tvActionLabel;

    private FloatingActionButton cameraButton;

    private Event selectedEvent;
    /**
     * Session to preselect once sessions load; -1, the default when the SESSION_ID extra is
     * missing, means none.
     */
    private int sessionId = -1;
    /**
     * Set only for events that control wristbands and null otherwise, which the lifecycle methods
     * check before touching NFC.
     */
    private NxpNfcLibLite libInstance;
    private String FUNCTION = "InsertTicketMenuActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedEvent = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        sessionId = getIntent().getIntExtra(EnumBundleKeys.SESSION_ID.name(), -1);

        // Every later branch reads the event's flags, so without an event the activity closes at
        // once.
        if (selectedEvent == null) {
            finish();
            return;
        }

        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_insert_ticket, null, false);

        // The inflated layout replaces whatever the inherited frame held.
        frame.removeAllViews();
        frame.addView(view);

        if (selectedEvent.controlWristbands) {
            // NFC setup
            libInstance = NxpNfcLibLite.getInstance();
            libInstance.registerActivity(this);
        }

        spinnerSessions =  view.findViewById(R.id.spinner_sessions);
        spinnerSectors =  view.findViewById(R.id.spinner_sectors);
        cbTicketValidated = view.findViewById(R.id.cbTicketValidated);

        etReaderSearchCode = view.findViewById(R.id.et_reader_code_search);
        etSearchCodeManual = view.findViewById(R.id.et_code_search_manual);
        ivSearch = view.findViewById(R.id.iv_search);
        tvActionLabel = view.findViewById(R.id.tv_action_label);

        // Reader field: submits on the keyboard's search action or on an Enter key-down, which is
        // how the scan receiver's simulated key press arrives. Both fields are cleared afterwards
        // so the next code starts empty. Empty text is ignored and returns false, so the event is
        // not consumed.
        etReaderSearchCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (etReaderSearchCode.getText().length() > 0) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (event != null &&
                                    event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        insertTicket(etReaderSearchCode.getText().toString());
                        etReaderSearchCode.setText("");
                        etSearchCodeManual.setText("");
                        return true;
                    }
                }
                return false;
            }
        });

        // Manual field submits only on the search action, not on Enter, and keeps its text;
        // onResume clears it when the user comes back from the result screen.
        etSearchCodeManual.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (etSearchCodeManual.getText().length() > 0) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchManualTag();
                        return true;
                    }
                }
                return false;
            }
        });

        // The search icon does the same as the manual field's search action and is skipped when
        // the field is empty.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etSearchCodeManual.getText().length() != 0) {
                    searchManualTag();
                }
            }
        });

        final IntentIntegrator integrator = new IntentIntegrator(this);

        cameraButton = (FloatingActionButton) view.findViewById(R.id.fab);

        // Camera scanning is offered only for events that control accreditations; the scanned code
        // comes back through onActivityResult.
        if (selectedEvent.controlAccreditations) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    integrator.setCaptureActivity(CaptureActivityPortrait.class);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan(CaptureActivityPortrait.BARCODE_FORMATS);
                }
            });
            cameraButton.setVisibility(View.VISIBLE);
        } else {
            cameraButton.setVisibility(View.GONE);
        }

        // Label reflects which inputs are live: both flags give actionLabel, a single flag gives
        // its only_barcode or only_nfc text, and no flag gives an empty label.
        if (selectedEvent.controlAccreditations && selectedEvent.controlWristbands) {
            tvActionLabel.setText(R.string.actionLabel);
        } else if (selectedEvent.controlAccreditations) {
            tvActionLabel.setText(R.string.actionLabel_only_barcode);
        } else if (selectedEvent.controlWristbands) {
            tvActionLabel.setText(R.string.actionLabel_only_nfc);
        } else {
            tvActionLabel.setText("");
        }


        // add listener to the sessions spinner, to allows react to selected sessions
        this.spinnerSessions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Every selection change, including ones made by setSelection in getSessionsAndDoors,
            // fetches that session's sectors and replaces the sector adapter; a null item shows
            // the sector error instead.
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                final Session session = (Session) parentView.getItemAtPosition(position);

                if (session != null) {
                    getSectors(session.sessionId);
                } else{
                    Toast.makeText(InsertTicketMenuActivity.this, R.string.errorLoadingSectors, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Sessions load only after all listeners are attached, so selections made when the
        // response arrives reach the spinner listener.
        getSessionsAndDoors(selectedEvent.eventId);

    }

    private void searchManualTag() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearchCodeManual.getWindowToken(), 0);
        insertTicket(etSearchCodeManual.getText().toString());
    }

    /**
     * Fetches the event's sessions with the stored access token as a Bearer header and fills the
     * session spinner. The code treats position 0 as a placeholder: with exactly one session,
     * position 1 is selected and the spinner locked, and a passed-in SESSION_ID is matched against
     * positions 1 to n.
     */
    private void getSessionsAndDoors(Integer eventId) {

        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        // The non-cancelable dialog blocks input until the call ends; every callback path
        // dismisses it first.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_getting_sessions_and_doors));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        String token = Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

        Call<SessionsDoorsResponse> callSessions = MemoryData.getInstance().getApi().getSessionsAndDoors("Bearer " + token, eventId);

        callSessions.enqueue(new Callback<SessionsDoorsResponse>() {
            @Override
            public void onResponse(Call<SessionsDoorsResponse> call, Response<SessionsDoorsResponse> response) {
                progress.dismiss();

                if (response.isSuccessful()) {

                    SessionsSpinnerAdapter adapter = new SessionsSpinnerAdapter(InsertTicketMenuActivity.this , response.body().sessions, response.body().canAddSession);
                    spinnerSessions.setAdapter(adapter);

                    // E.g. sessions = [S7]: position 1 holds S7, which is selected, and sectors
                    // for 7 are fetched directly.
                    if (response.body().sessions.size() == 1) {
                        spinnerSessions.setSelection(1);
                        spinnerSessions.setEnabled(false);

                        Integer sessionId = ((Session)spinnerSessions.getSelectedItem()).sessionId;
                        getSectors(sessionId);

                    } else {
                        spinnerSessions.setEnabled(true);
                    }

                    // With sessionId 9 and sessions [S4, S9], i = 1 matches and position 2 is
                    // selected; the loop does not stop at a match, so the last matching position
                    // wins.
                    if (sessionId != -1) {
                        for (int i=0; i < response.body().sessions.size(); i++) {
                            if (((Session)spinnerSessions.getItemAtPosition(i + 1)).sessionId == sessionId) {
                                spinnerSessions.setSelection(i + 1);
                            }
                        }
                    }

                } else {
                    // server responded with errors

                    if (response.code() == 401) {
                        // A 401 sends the user to login without the error toast.
                        Utils.gotToLogin(InsertTicketMenuActivity.this);
                        return;
                    }

                    Toast.makeText(InsertTicketMenuActivity.this, R.string.errorLoadingSessions, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SessionsDoorsResponse> callSessions, Throwable t) {
                // handle execution failures like no internet connectivity
                progress.dismiss();
                Toast.makeText(InsertTicketMenuActivity.this, R.string.errorLoadingSessions, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same request pattern as getSessionsAndDoors, for the sectors of one session. A single sector
     * is auto-selected at position 1 and locked; otherwise the user must pick a non-zero position.
     */
    private void getSectors(Integer sessionId) {
        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_getting_sectors));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        String token = Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

        Call<List<Sector>> callSectors = MemoryData.getInstance().getApi().getSectors("Bearer " + token, sessionId);

        callSectors.enqueue(new Callback<List<Sector>>() {
            @Override
            public void onResponse(Call<List<Sector>> call, Response<List<Sector>> response) {
                progress.dismiss();

                if (response.isSuccessful()) {

                    SectorsSpinnerAdapter adapter = new SectorsSpinnerAdapter(InsertTicketMenuActivity.this, response.body());
                    spinnerSectors.setAdapter(adapter);

                    if (response.body().size() == 1) {
                        spinnerSectors.setSelection(1);
                        spinnerSectors.setEnabled(false);
                    } else {
                        spinnerSectors.setEnabled(true);
                    }

                } else {
                    // server responded with errors

                    if (response.code() == 401) {
                        Utils.gotToLogin(InsertTicketMenuActivity.this);
                        return;
                    }

                    Toast.makeText(InsertTicketMenuActivity.this, R.string.errorLoadingSectors, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<List<Sector>> callSectors, Throwable t) {
                // handle execution failures like no internet connectivity
                progress.dismiss();
                Toast.makeText(InsertTicketMenuActivity.this, R.string.errorLoadingSectors, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends one ticket for the given code. Checks run in order: connectivity, then a session, then
     * a sector at a non-zero position. A failing check shows its own message and sends nothing. On
     * success the server's integer result, the code, the event and the validated checkbox state go
     * to InsertTicketResultActivity, which interprets the integer.
     */
    private void insertTicket(final String tagCode) {

        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        if (spinnerSessions.getSelectedItemPosition() == 0) {
            Toast.makeText(this, R.string.mustChooseSession, Toast.LENGTH_LONG).show();
            return;
        }

        if (spinnerSectors.getSelectedItemPosition() == 0) {
            Toast.makeText(this, R.string.mustChooseSector, Toast.LENGTH_LONG).show();
            return;
        }

        final Session session = (Session) spinnerSessions.getSelectedItem();
        final Sector sector =  (Sector) spinnerSectors.getSelectedItem();

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.insertTicketTitle));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        String token = Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

        Ticket ticket = new Ticket(session.sessionId, sector.IDSessãoSector, tagCode, cbTicketValidated.isChecked());
        Call<Integer> call = MemoryData.getInstance().getApi().insertTicket("Bearer " + token, ticket);

        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, final Response<Integer> response) {

                progress.dismiss();

                // success response
                if (response.isSuccessful()) {

                    Intent i = new Intent(InsertTicketMenuActivity.this, InsertTicketResultActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra(EnumBundleKeys.EVENT.name(), selectedEvent);
                    i.putExtra(EnumBundleKeys.TAG_CODE.name(), tagCode);
                    // The body is passed as-is; the result screen reads it with a default of -1,
                    // which it shows as a generic error.
                    i.putExtra(EnumBundleKeys.INSERT_TICKET_RESULT.name(), response.body());
                    i.putExtra(EnumBundleKeys.INSERT_TICKET_WITH_VALIDATION.name(), cbTicketValidated.isChecked());
                    startActivity(i);

                } else {
                    // server responded with errors

                    if (response.code() == 401) {
                        Utils.gotToLogin(InsertTicketMenuActivity.this);
                        return;
                    }

                    Toast.makeText(InsertTicketMenuActivity.this, R.string.errorAddingTicket, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                // handle execution failures like no internet connectivity
                progress.dismiss();
                Toast.makeText(InsertTicketMenuActivity.this, R.string.errorAddingTicket, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Re-registers NFC and starts foreground dispatch when NFC is enabled. It clears both fields
     * after a return from the result screen and focuses the reader field for scanner input. It
     * also registers the scanner broadcast receiver, which onPause must unregister.
     */
    @Override
    public void onResume() {
        Utils.logMessage("onResume");
        if (libInstance != null) {
            libInstance.registerActivity(this);
            libInstance.startForeGroundDispatch();
        }

        setNavItemChecked(R.id.nav_add_ticket);

        super.onResume();

        etSearchCodeManual.setText("");
        etReaderSearchCode.setText("");
        etReaderSearchCode.requestFocus();

        // Listens for the scanner broadcast action that scanReceiver handles.
        IntentFilter filter = new IntentFilter("nlscan.action.SCANNER_RESULT");
        this.registerReceiver(scanReceiver, filter);
    }

    @Override
    public void onPause() {
        Utils.logMessage("onPause");
        if (libInstance != null) // NFC is only set up for events that control wristbands
            libInstance.stopForeGroundDispatch();
        super.onPause();
        // Unregistering here pairs with the registration in onResume; unregistering a receiver
        // that is not registered throws.
        this.unregisterReceiver(scanReceiver);
    }

    /**
     * Takes the SCAN_BARCODE1 extra of a scanner broadcast and pushes it through the reader
     * field's listener by faking Enter.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("nlscan.action.SCANNER_RESULT".equals(intent.getAction())) {
                String scanResult = intent.getStringExtra("SCAN_BARCODE1");
                etReaderSearchCode.setText(scanResult);
                // simulate an enter press so the reader field submits the code
                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // parseActivityResult returns null for results that are not from the barcode scanner,
        // which go to the superclass. Null contents mean the scan was cancelled, and nothing is
        // sent.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                insertTicket(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // NFCReadCallback decides whether the intent carries a tag; a read uid is submitted as the
        // ticket code, like a typed code.
        NFCReadCallback.filterTagRead(this, libInstance, intent, new NFCReadCallback.OnNfcTagReadClickListener() {
            @Override
            public void onNfcTagRead(String uid) {
                Utils.logMessage("Tag read: uid=" + uid);
                insertTicket(uid);
            }
        });

        super.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press moves focus to the reader field, so keystrokes from a hardware reader land
        // there even after the user touched another field.
        Log.i("onKeyDown", "keyCode: " + keyCode);
        etReaderSearchCode.requestFocus();

        return super.onKeyDown(keyCode, event);
    }
}
