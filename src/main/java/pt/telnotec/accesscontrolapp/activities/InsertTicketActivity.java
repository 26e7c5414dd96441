/*
 * Lets an operator register a ticket code for an event, linking it to a chosen session and sector
 * on the server. onCreate reads the event from the intent, wires the input sources and starts
 * loading sessions. Codes can come from four places: a hardware scanner broadcast or keyboard
 * typing in the reader field, the manual field, a camera barcode scan, or an NFC tag read. All of
 * them end in insertTicket. The sessions request fills the session spinner, choosing a session
 * loads its sectors, and both spinners must be off their first entry before a code is sent.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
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

public class InsertTicketActivity extends AppCompatActivity {

    /**
     * Item 0 of both spinners is never treated as a real choice: the code selects from position 1
     * up and rejects position 0 in insertTicket.
     */
    private Spinner spinnerSessions;
    private Spinner spinnerSectors;
    private CheckBox cbTicketValidated;

    private EditText etReaderSearchCode;
    private EditText etSearchCodeManual;
    private ImageView ivSearch;
    /**
     * Set only when the event controls wristbands, so every use in the lifecycle methods checks it
     * for null first.
     */
    private NxpNfcLibLite libInstance;
    private TextView tvActionLabel;

    private Event event;
    /**
     * Session requested by the caller, or -1 when none was given; used once sessions load to
     * preselect a matching entry.
     */
    private int sessionId = -1;
    /**
     * Tag passed to Utils.logToFile for the ticket insertion log lines.
     */
    private String FUNCTION = "InsertTicketActivity";

    private FloatingActionButton cameraButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        event = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        sessionId = getIntent().getIntExtra(EnumBundleKeys.SESSION_ID.name(), -1);
        // With no event there is nothing to insert against, so the activity closes before any
        // view, listener or network call is set up.
        if(event == null) {
            finish();
            return;
        }

        setContentView(R.layout.fragment_insert_ticket);

        // get reference to the action bar
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        // NFC reading is set up only for events that control wristbands; onResume later starts
        // foreground dispatch on this same instance.
        if (event.controlWristbands) {
            libInstance = NxpNfcLibLite.getInstance();
            libInstance.registerActivity(this);
        }

        spinnerSessions = findViewById(R.id.spinner_sessions);
        spinnerSectors = findViewById(R.id.spinner_sectors);
        cbTicketValidated = findViewById(R.id.cbTicketValidated);
        etReaderSearchCode = findViewById(R.id.et_reader_code_search);

       etSearchCodeManual = findViewById(R.id.et_code_search_manual);
    ivSearch = findViewById(R.id.iv_search);
     tvActionLabel = findViewById(R.id.tv_action_label);

        // The reader field accepts either the keyboard's search action or an ENTER key-down. The
        // scanner receiver feeds codes in through that ENTER path.
        etReaderSearchCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // An empty field never inserts. The ENTER key-up that the scanner receiver also
                // sends fails the ACTION_DOWN test, so one scan triggers only one insert.
                if ((etReaderSearchCode.getText().length() > 0)&&(actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    insertTicket(etReaderSearchCode.getText().toString());
                    // Both fields are cleared right after the request is queued, so the next scan
                    // starts from empty text.
                    etReaderSearchCode.setText("");
                    etSearchCodeManual.setText("");
                    return true;
                }
                return false;
            }
        });

        etSearchCodeManual.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The manual field reacts only to the search action, not to a raw ENTER key.
                if ((etSearchCodeManual.getText().length() > 0) && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchManualTag();
                    return true;
                }
                return false;
            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The search icon does nothing while the manual field is empty, matching the
                // length check in the editor listener.
                if (etSearchCodeManual.getText().length() != 0) {
                    searchManualTag();
                }
            }
        });

        // Created once and captured by the click listener, so every camera scan reuses this
        // integrator; its result comes back through onActivityResult.
        final IntentIntegrator integrator = new IntentIntegrator(this);

        cameraButton = findViewById(R.id.fab);


        // The camera button appears only when the event controls accreditations; otherwise it is
        // removed from the layout entirely with GONE.
        if (event.controlAccreditations) {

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

            // The hint text follows which input methods are enabled: both, barcode only, NFC only,
            // or blank when neither flag is set.
            if(event.controlAccreditations && event.controlWristbands) {

                tvActionLabel.setText(R.string.actionLabel);

            } else if(event.controlAccreditations) {

                tvActionLabel.setText(R.string.actionLabel_only_barcode);

            } else if(event.controlWristbands) {

                tvActionLabel.setText(R.string.actionLabel_only_nfc);
            }
            else tvActionLabel.setText("");

        // Each session selection triggers a fresh sectors request for that session, which replaces
        // the sector spinner's adapter.
        spinnerSessions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Session selectedSession = (Session) parentView.getItemAtPosition(position);
                if (selectedSession != null) {
                    getSectors(selectedSession.sessionId);
                }
                else {
                    // A null item at the selected position has no session id to look up, so an
                    // error is shown instead of requesting sectors.
                    Toast.makeText(InsertTicketActivity.this, R.string.errorLoadingSectors, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Sessions load last, after every listener is attached, so their results can drive the
        // spinners.
        getSessionsAndDoors(event.eventId);
    }

    private void searchManualTag() {

        // The soft keyboard is hidden before the request so the progress dialog and any toast are
        // not covered.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearchCodeManual.getWindowToken(), 0);
        insertTicket(etSearchCodeManual.getText().toString());
    }

    /**
     * Fetches the event's sessions with the stored access token as a bearer header. An empty
     * string is used when no token is stored. Any failure is shown as a toast, except 401, which
     * sends the user to login.
     */
    private void getSessionsAndDoors(Integer eventId) {
        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_getting_sessions_and_doors));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by the user; only the onResponse or onFailure callbacks
        // close it.
        progress.show();
        String authorization  = "Bearer " + Preferences.getString(InsertTicketActivity.this, Preferences.ACCESS_TOKEN, "");
        Call<SessionsDoorsResponse> call = MemoryData.getInstance().getApi().getSessionsAndDoors(authorization, eventId);
        call.enqueue(new Callback<SessionsDoorsResponse>() {
            @Override
            public void onResponse(Call<SessionsDoorsResponse> call, Response<SessionsDoorsResponse> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    // The adapter also receives canAddSession from the same response.
                    SessionsSpinnerAdapter sessionsSpinnerAdapter = new SessionsSpinnerAdapter(InsertTicketActivity.this, response.body().sessions, response.body().canAddSession);
                    spinnerSessions.setAdapter(sessionsSpinnerAdapter);
                    // When the list has exactly one session, it sits at position 1 after the
                    // item-0 entry. It is selected, the spinner is locked, and sectors are
                    // requested at once.
                    if (response.body().sessions.size() == 1) {
                        spinnerSessions.setSelection(1);
                        spinnerSessions.setEnabled(false);
                        Integer sessionId = ((Session) spinnerSessions.getSelectedItem()).sessionId;
                        getSectors(sessionId);
                    } else {
                        spinnerSessions.setEnabled(true);
                    }

                    // The requested session is found by scanning adapter positions 1 to size. For
                    // example, with sessions whose ids are 7 and 9 and sessionId 9, the match is
                    // at i = 1, so position 2 is selected. Sectors then load through the selection
                    // listener.
                    if (sessionId != -1) {
                        for(int i = 0; i < response.body().sessions.size(); i++) {
                            if (((Session) spinnerSessions.getItemAtPosition(i + 1)).sessionId == sessionId) {
                                spinnerSessions.setSelection(i + 1);
                            }
                        }
                    }
                }
                else if(response.code() == 401) {
                    Utils.gotToLogin(InsertTicketActivity.this);
                }
                else {
                    Toast.makeText(InsertTicketActivity.this, R.string.errorLoadingSessions, Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onFailure(Call<SessionsDoorsResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(InsertTicketActivity.this, R.string.errorLoadingSessions, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads the sectors of one session into the sector spinner using the same auth, progress and
     * error handling as the sessions request.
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
        String authorization = "Bearer " + Preferences.getString(InsertTicketActivity.this, Preferences.ACCESS_TOKEN, "");
        Call<List<Sector>> call = MemoryData.getInstance().getApi().getSectors(authorization, sessionId);
        call.enqueue(new Callback<List<Sector>>() {
            @Override
            public void onResponse(Call<List<Sector>> call, Response<List<Sector>> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    SectorsSpinnerAdapter sectorsSpinnerAdapter = new SectorsSpinnerAdapter(InsertTicketActivity.this, response.body());
                    spinnerSectors.setAdapter(sectorsSpinnerAdapter);
                    // A single sector is selected at position 1 and the spinner is locked, the
                    // same way as a single session.
                    if (response.body().size() == 1) {
                        spinnerSectors.setSelection(1);
                        spinnerSectors.setEnabled(false);
                    } else {
                        spinnerSectors.setEnabled(true);
                    }

                }
                else if(response.code() == 401) {
                    Utils.gotToLogin(InsertTicketActivity.this);
                }
                else {
                    Toast.makeText(InsertTicketActivity.this, R.string.errorLoadingSectors, Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onFailure(Call<List<Sector>> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(InsertTicketActivity.this, R.string.errorLoadingSectors, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shared end point for every input source. It checks the connection and that a session and a
     * sector are chosen, then posts a Ticket. On success it opens the result screen.
     */
    private void insertTicket(final String tagCode) {
        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        // A rejected attempt clears both fields and refocuses the reader field, so a leftover code
        // is not sent again once the choice is made.
        if (spinnerSessions.getSelectedItemPosition() == 0) {
            Toast.makeText(this, R.string.mustChooseSession, Toast.LENGTH_LONG).show();
            etSearchCodeManual.setText("");
            etReaderSearchCode.setText("");
            etReaderSearchCode.requestFocus();
            return;
        }

        if (spinnerSectors.getSelectedItemPosition() == 0) {
            Toast.makeText(this, R.string.mustChooseSector, Toast.LENGTH_LONG).show();
            etSearchCodeManual.setText("");
            etReaderSearchCode.setText("");
            etReaderSearchCode.requestFocus();
            return;
        }

        final Session session = (Session) spinnerSessions.getSelectedItem();
        final Sector sector = (Sector) spinnerSectors.getSelectedItem();

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_inserting_ticket));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        String authorization  = "Bearer " + Preferences.getString(InsertTicketActivity.this, Preferences.ACCESS_TOKEN, "");
        // The ticket links the code to the selected session id and the sector's IDSessãoSector,
        // and carries whether the checkbox asks for validation at the same time.
        Ticket ticket = new Ticket(session.sessionId, sector.IDSessãoSector,
                tagCode, cbTicketValidated.isChecked());
        Call<Integer> call = MemoryData.getInstance().getApi().insertTicket(authorization, ticket);
        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                progress.dismiss();
                // This line is written for every HTTP response, before the status is checked.
                Utils.logToFile(FUNCTION, "insertTicket success for tagCode=" + tagCode);
                if (response.isSuccessful()) {
                    // The server's integer result, the code and the validation flag are handed to
                    // the result screen, which handles what follows.
                    Intent i = new Intent(InsertTicketActivity.this, InsertTicketResultActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra(EnumBundleKeys.EVENT.name(), event);
                    i.putExtra(EnumBundleKeys.TAG_CODE.name(), tagCode);
                    i.putExtra(EnumBundleKeys.INSERT_TICKET_RESULT.name(), response.body());
                    i.putExtra(EnumBundleKeys.INSERT_TICKET_WITH_VALIDATION.name(), cbTicketValidated.isChecked());
                    startActivity(i);
                }
                else if(response.code() == 401) {
                    Utils.gotToLogin(InsertTicketActivity.this);
                }
                else {
                    Utils.logToFile(FUNCTION, "insertTicket error for tagCode=" + tagCode);
                    Toast.makeText(InsertTicketActivity.this, R.string.errorAddingTicket, Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                progress.dismiss();
                Utils.logToFile(FUNCTION, "insertTicket error for tagCode=" + tagCode);
                Toast.makeText(InsertTicketActivity.this, R.string.errorAddingTicket, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onResume()
    {
        // The NFC library is registered again on each resume before foreground dispatch starts, so
        // tags are delivered to this activity through onNewIntent.
        if (libInstance != null){
            libInstance.registerActivity(this);
            libInstance.startForeGroundDispatch();
        }
        super.onResume();
        // Both fields are emptied and the reader field takes focus, so returning to this screen is
        // ready for the next scan.
        etSearchCodeManual.setText("");
        etReaderSearchCode.setText("");
        etReaderSearchCode.requestFocus();
        IntentFilter filter = new IntentFilter("nlscan.action.SCANNER_RESULT");
        // The scanner receiver lives only between onResume and onPause. The unregister in onPause
        // depends on this registration, because unregistering a receiver that was never registered
        // throws.
        registerReceiver(scanReceiver, filter);
    }

    @Override
    public void onPause()
    {
        // NFC dispatch stops while the activity is not in the foreground.
        if (libInstance != null)	{
            libInstance.stopForeGroundDispatch();
        }
        super.onPause();
        unregisterReceiver(scanReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not from the barcode scan, and
        // those go to the superclass. Null contents mean the scan ended with no code, so nothing
        // is inserted.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            if(result.getContents() != null) {
                insertTicket(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // NFC tags arrive here through foreground dispatch. NFCReadCallback filters the intent and
        // reports the tag uid, which is then inserted as the ticket code.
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

        Log.i("onKeyDown", "keyCode: " + keyCode);

        // Any key press moves focus back to the reader field, so keystroke input goes there and
        // reaches its ENTER handler.
        etReaderSearchCode.requestFocus();

        return super.onKeyDown(keyCode, event);
    }

    // Hardware scanner result: fill the reader field and simulate ENTER so the editor action inserts the ticket
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("nlscan.action.SCANNER_RESULT".equals(intent.getAction())) {

                // If the extra is missing, setText(null) leaves the field empty, and the editor
                // listener's length check then skips the insert.
                final String scanBarcode1 = intent.getStringExtra("SCAN_BARCODE1");

                etReaderSearchCode.setText(scanBarcode1);
                // Sending a full down and up pair mimics a real key press. Only the down event
                // satisfies the editor listener.
                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen, because onCreate enabled home-as-up.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
