/*
 * Takes its ValidationBundle from the intent and finishes without it; the bundle's event decides
 * which readers exist, with the NFC library registered only for wristband events and the camera
 * button shown only for accreditation events. Typed codes, NFC tags and scan results all go
 * through validate, which takes the offline or online path; both end in showResult, which records
 * the read in the history, shows name, profile, photo and status with a sound, swaps the read
 * panel for the result panel and arms closeRunnable. uiHandler is shared by that close timer and
 * by the offline sync loop that onResume starts and onPause stops.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralvelor.nfcliblite.NxpNfcLibLite;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;
import pt.telnotec.accesscontrolapp.Models.SectorSession;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.AccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.AccessValidationHistoryDbHelper;
import pt.telnotec.accesscontrolapp.database.LocalAccessRecordDBHelper;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.database.TicketDatabaseHelper;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.network.StatusCodes;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.NFCReadCallback;
import pt.telnotec.accesscontrolapp.utils.OfflineUtils;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The access-control screen for the event, session and door of the VALIDATION extra. A code read
 * by NFC, camera or typed is validated online, or offline against the downloaded tickets when
 * there is no connection or only offline reads are set; the result shows until OK or the
 * validation screen timeout, and goes into the last readings.
 */
public class ValidationActivity extends AppCompatActivity implements NFCReadCallback.OnNfcTagReadClickListener {

    private String FUNCTION = "ValidationActivity";

    private View readView;
    private View resultView;
    private EditText etReaderSearchCode;
    private ImageView ivPhoto;
    private TextView tvName;
    private TextView tvProfile;
    private TextView tvTagCode;
    private TextView tvPermissionStatus;

    /**
     * Null unless the event controls wristbands; onResume, onPause and onNewIntent check it before
     * use.
     */
    private NxpNfcLibLite libInstance;

    private ValidationBundle validation;
    private Event event;

    private Handler uiHandler = new Handler();
    /**
     * Posted by showResult after the timeout; showReading and onDestroy remove it so a pending
     * timer cannot reset the screen later.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            showReading();
        }
    };
    // Syncs the offline reads; runLooper schedules this again for the next round.
    private Runnable syncReadsRunnable = new Runnable() {
        @Override
        public void run() {
            // Dereferences event and validation.session, so it depends on onCreate having set them
            // before onResume posts it; posting through uiHandler lets onPause cancel the next
            // round with removeCallbacks.
            OfflineUtils.runLooper(ValidationActivity.this, event.eventId, validation.session.sessionId, null, this, uiHandler);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the bundle there is no event, session or door to check against, so the screen
        // closes before inflating anything.
        validation = (ValidationBundle) getIntent().getSerializableExtra(EnumBundleKeys.VALIDATION.name());
        if (validation == null) {
            finish();
            return;
        }
        event = validation.event;

        setContentView(R.layout.activity_validation);

        // Otherwise libInstance stays null and NFC intents reaching onNewIntent are ignored.
        if (event.controlWristbands) {
            libInstance = NxpNfcLibLite.getInstance();
            libInstance.registerActivity(this);
        }

        readView = findViewById(R.id.ll_read);
        resultView = findViewById(R.id.ll_result);
        etReaderSearchCode = (EditText) findViewById(R.id.et_code_search);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvProfile = (TextView) findViewById(R.id.tv_profile);
        tvTagCode = (TextView) findViewById(R.id.tv_tag_code);
        tvPermissionStatus = (TextView) findViewById(R.id.tv_permission_status);

        ((TextView) findViewById(R.id.page_title)).setText(validation.accessName);
        ((TextView) findViewById(R.id.tv_screen_title)).setText(validation.accessName);

        TextView tvActionLabel = (TextView) findViewById(R.id.tv_action_label);
        // The hint follows the enabled readers: both, barcode only, NFC only, or blank when
        // neither is controlled.
        if (event.controlAccreditations && event.controlWristbands)
            tvActionLabel.setText(R.string.actionLabel);
        else if (event.controlAccreditations)
            tvActionLabel.setText(R.string.actionLabel_only_barcode);
        else if (event.controlWristbands)
            tvActionLabel.setText(R.string.actionLabel_only_nfc);
        else
            tvActionLabel.setText("");

        etReaderSearchCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's search action or a hardware Enter key-down, only with
                // text present; the KeyEvent parameter hides the event field inside this listener.
                if (etReaderSearchCode.getText().length() > 0 && (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    validateManualTag();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etReaderSearchCode.getText().length() != 0)
                    validateManualTag();
            }
        });

        // The camera reads barcodes, so it is offered only for events that control accreditations.
        FloatingActionButton cameraButton = (FloatingActionButton) findViewById(R.id.fab);
        if (event.controlAccreditations) {
            // Built once and reused for every press; the scan answer comes back through
            // onActivityResult.
            final IntentIntegrator integrator = new IntentIntegrator(this);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    integrator.setCaptureActivity(CaptureActivityPortrait.class);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan(CaptureActivityPortrait.BARCODE_FORMATS);
                }
            });
        } else {
            cameraButton.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReading();
            }
        });
    }

    private void validateManualTag() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first so it does not cover the result panel shown after
        // validation.
        inputManager.hideSoftInputFromWindow(etReaderSearchCode.getWindowToken(), 0);

        validate(etReaderSearchCode.getText().toString());
    }

    @Override
    public void onNfcTagRead(String tagSN) {
        Utils.logMessage("Tag read: uid=" + tagSN);
        validate(tagSN);
    }

    /**
     * Online unless only offline reads are set or there is no connection; offline reads need an
     * offline build.
     */
    public void validate(final String tagCode) {
        Utils.logToFile(FUNCTION, "Validating tagCode=" + tagCode + " at " + validation.accessName);

        boolean connected = NetworkUtils.checkInternetConnection(this);
        // For example, an offline build with a connection but ONLY_OFFLINE_READS on checks the
        // ticket locally; a build without offlineMod and no connection only shows the
        // no-connection message, and nothing is recorded in the history.
        if (BuildConfig.offlineMod && (!connected || Preferences.getBoolean(this, Preferences.ONLY_OFFLINE_READS, false))) {
            showResult(tagCode, validateOffline(tagCode));
            return;
        }
        if (!connected) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        // Neither back nor a touch outside closes the dialog, so the user waits for the answer;
        // both callbacks dismiss it.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_validating));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
        AccessValidationInfo info = new AccessValidationInfo(tagCode, event.eventId, validation.session.sessionId,
                validation.door.doorId, validation.door.doorIdCMS);

        Call<AccessValidationResult> call;
        // The build's feature set picks the endpoint: express validation, tag-slot activation or,
        // for any other value, integrated validation; all three answer with an
        // AccessValidationResult.
        switch (BuildConfig.APP_FEATURES) {
            case EXPRESS:
                call = MemoryData.getInstance().getApi().validateExpressAccess(authorization, info);
                break;
            case ACTIVATE_TAG:
                call = MemoryData.getInstance().getApi().activateTagSlot(authorization, info);
                break;
            default:
                call = MemoryData.getInstance().getApi().validateIntegratedAccess(authorization, info);
        }
        call.enqueue(new Callback<AccessValidationResult>() {
            @Override
            public void onResponse(Call<AccessValidationResult> call, Response<AccessValidationResult> response) {
                progress.dismiss();

                // A successful answer with no body falls through to the generic error toast below,
                // as does any status other than 401.
                if (response.isSuccessful() && response.body() != null) {
                    showResult(tagCode, response.body());
                } else if (response.code() == 401) {
                    // A 401 means the access token was refused, so the user is sent back to login.
                    Utils.gotToLogin(ValidationActivity.this);
                } else {
                    Utils.logToFile(FUNCTION, "Validation not successful for tagCode=" + tagCode + ": " + response.code());
                    Toast.makeText(ValidationActivity.this, R.string.generic_error_reading, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AccessValidationResult> call, Throwable t) {
                progress.dismiss();

                // A network failure is only logged and shown; no history entry is written, unlike
                // a refusal from the server.
                Utils.logToFile(FUNCTION, "Validation failure for tagCode=" + tagCode + ": " + t);
                Toast.makeText(ValidationActivity.this, R.string.generic_error_reading, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The ticket must be of this event and session (else 802) and its sector allowed at this door
     * (else 801). It exits when the stored read shows it inside, and enters otherwise; a second
     * entry needs a session that allows re-entry (else 801). The read is stored for the sync and
     * in the device's own copy.
     */
    private AccessValidationResult validateOffline(String tagCode) {
        int eventId = event.eventId;
        int sessionId = validation.session.sessionId;
        Door door = validation.door;
        AccessValidationResult result = new AccessValidationResult();

        // Without a ticket result.state stays null, so saveToHistory stores -1, and the name stays
        // null.
        OfflineTicket ticket = new TicketDatabaseHelper(this).getTicketByBarcode(tagCode, eventId, sessionId);
        if (ticket == null) {
            result.status = StatusCodes.OFFLINE_TICKET_NOT_FOUND.getCode();
            result.statusMessage = getString(R.string.offline_ticket_not_found);
            return result;
        }
        result.name = ticket.validationText;

        OfflineConfigDbHelper offlineConfigDbHelper = new OfflineConfigDbHelper(this);
        // When several sector sessions match, the last one wins; with no match groupCA stays null
        // and the history stores an empty group.
        for (SectorSession sectorSession : offlineConfigDbHelper.getSectorSessions(eventId)) {
            if (ticket.IdsessaoSector.equals(sectorSession.idSessaoSector))
                result.groupCA = sectorSession.DescritivoGrupoCA;
        }

        AccessRecordDBHelper accessRecordDBHelper = new AccessRecordDBHelper(this);
        OfflineValidRead read = accessRecordDBHelper.getRecordByBarcode(tagCode, eventId, sessionId);
        if (read == null)
            read = new OfflineValidRead(tagCode, sessionId, door.doorId, door.doorIdCMS, ticket.IdsessaoSector, 0, 0, 0, 0, door.doorLabel, ticket.IdBilheteEstado, false);
        // The state is filled before the door check so a refused read still reports the ticket's
        // current state.
        result.state = read.getCurrentState();

        // The refusal code is set up front and replaced by the success code only at the end, so
        // every early return below reports a refusal.
        result.status = StatusCodes.OFFLINE_ACCESS_NOT_VALID.getCode();
        if (!ticket.isAValidTicketForSectorDoor(offlineConfigDbHelper.getSectorDoors(eventId), door)) {
            result.statusMessage = getString(R.string.offline_access_not_valid);
            return result;
        }

        long now = System.currentTimeMillis();
        // For example, with state 1 the ticket exits and nout goes from 0 to 1; with another state
        // and nin already 1, it enters again only when the session allows reentry, else it is
        // refused and nothing is stored.
        if (read.getCurrentState() == 1) {
            read.nout = read.nout + 1;
            read.DtOut = now;
            result.statusMessage = getString(R.string.offline_valid_exit);
        } else if (read.nin > 0 && !validation.session.reentry) {
            result.statusMessage = getString(R.string.offline_no_reentry);
            return result;
        } else {
            read.nin = read.nin + 1;
            read.Dtin = now;
            result.statusMessage = getString(R.string.offline_valid_entry);
        }
        // The door and ticket fields are overwritten on each accepted read, so the stored record
        // names the door of the latest passage.
        read.doorId = door.doorId;
        read.doorIdCMS = door.doorIdCMS;
        read.doorName = door.doorLabel;
        read.IdsessaoSector = ticket.IdsessaoSector;
        read.IdBilheteEstado = ticket.IdBilheteEstado;
        // Marked unsynced so the next sync round sends it, even if this ticket's record had been
        // synced before.
        read.synced = false;

        // Written to two stores: the sync table through a one-item bulk insert, and the device's
        // local table that the export menu item writes to CSV.
        accessRecordDBHelper.insertRecordsBulk(Collections.singletonList(read), eventId);
        new LocalAccessRecordDBHelper(this).insertRecord(read, eventId);

        result.status = StatusCodes.OFFLINE_VALID_ACCESS.getCode();
        // Read again after the counts changed, so the result shows the state after this passage.
        result.state = read.getCurrentState();
        return result;
    }

    private void showResult(String tagCode, AccessValidationResult result) {
        // Every shown result is offered to the history first, refusals included, subject to the
        // duplicate check.
        saveToHistory(tagCode, result);

        StatusCodes status = StatusCodes.getStatusCode(result.status);
        // Only these two codes count as allowed; any other status gets the error colour and the
        // error sound.
        boolean valid = status == StatusCodes.SUCCESS || status == StatusCodes.OFFLINE_VALID_ACCESS;

        tvTagCode.setText(tagCode);
        tvName.setText(result.name);
        tvProfile.setText(result.profile);
        tvPermissionStatus.setText(result.statusMessage);
        tvPermissionStatus.setBackgroundResource(valid ? R.drawable.status_validated_ok_background : R.drawable.status_error_background);

        // Reset first so a previous holder's photo is not left when this result has none or it
        // cannot be decoded.
        ivPhoto.setImageResource(R.drawable.photo_default);
        if (!TextUtils.isEmpty(result.photo)) {
            try {
                byte[] imageAsBytes = Base64.decode(result.photo, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                // Base64.decode throws IllegalArgumentException on malformed text, caught below,
                // and decodeByteArray gives null for bytes that are not an image, which keeps the
                // default photo.
                if (bitmap != null)
                    ivPhoto.setImageBitmap(bitmap);
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, R.string.access_image_error, Toast.LENGTH_LONG).show();
            }
        }

        playSound(valid ? Enums.SoundsOk.SCAN_OK.getSoundRes() : Enums.SoundsError.SCAN_ERROR.getSoundRes());

        readView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);

        // Cancelling the earlier timer means a quick second read gets its full display time
        // instead of closing early; the delay is in milliseconds, with Utils.timeoutScreenExit
        // when no timeout is stored.
        uiHandler.removeCallbacks(closeRunnable);
        uiHandler.postDelayed(closeRunnable, Preferences.getInt(this, Preferences.VALIDATION_SCREEN_TIMEOUT, Utils.timeoutScreenExit));
    }

    /**
     * The same tag passing the same group in the same state within 10 seconds is kept once.
     * state is -1 when the result has none (no ticket found), which the last readings show blank.
     */
    private void saveToHistory(String tagCode, AccessValidationResult result) {
        AccessValidationHistoryDbHelper historyDbHelper = new AccessValidationHistoryDbHelper(this);
        long now = System.currentTimeMillis();
        int state = result.state != null ? result.state : -1;
        String groupCA = result.groupCA != null ? result.groupCA : "";

        // For example, the same wristband read twice as an entry at the same group three seconds
        // apart is stored once; a read with another state or group is stored.
        if (historyDbHelper.isDuplicateWithin10Seconds(tagCode, state, groupCA, now)) {
            Utils.logToFile(FUNCTION, "Duplicated read not kept in the history: tagCode=" + tagCode);
            return;
        }
        // Each entry also stores the logged-in username and the photo Base64 as received.
        historyDbHelper.insertAccessValidationHistory(event.eventId, Preferences.getString(this, Preferences.USERNAME, ""),
                tagCode, groupCA, state, result.name, result.status, result.statusMessage, now, result.photo);
    }

    private void playSound(int sound) {
        // A new player is created for every sound and released when playback completes, so
        // overlapping reads each play in full.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, sound);
        // create gives null when the sound cannot be played.
        if (mediaPlayer == null)
            return;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    private void showReading() {
        uiHandler.removeCallbacks(closeRunnable);
        resultView.setVisibility(View.GONE);
        readView.setVisibility(View.VISIBLE);
        // Cleared and focused so the next typed code starts empty.
        etReaderSearchCode.setText("");
        etReaderSearchCode.requestFocus();
    }

    @Override
    public void onResume() {
        Utils.logMessage("onResume");
        // Registered again on each resume because NFC foreground dispatch only applies while this
        // activity is in front; onPause stops it.
        if (null != libInstance) {
            libInstance.registerActivity(this);
            libInstance.startForeGroundDispatch();
        }
        super.onResume();

        // Starts a sync round at once on every resume.
        uiHandler.post(syncReadsRunnable);
    }

    @Override
    public void onPause() {
        Utils.logMessage("onPause");
        if (null != libInstance) {
            libInstance.stopForeGroundDispatch();
        }
        super.onPause();

        // This stops the loop while the screen is hidden; onResume starts it again.
        uiHandler.removeCallbacks(syncReadsRunnable);
    }

    @Override
    protected void onDestroy() {
        // syncReadsRunnable is already removed in onPause, so only the close timer is left to
        // cancel.
        uiHandler.removeCallbacks(closeRunnable);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult gives null for results that are not from the scanner, which go to
        // the superclass; a cancelled scan has null contents and is ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null)
                validate(result.getContents());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // filterTagRead is handed this activity as the listener whose onNfcTagRead gets the read.
        if (libInstance != null)
            NFCReadCallback.filterTagRead(this, libInstance, intent, this);

        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.validation, menu);
        // The insert-ticket entry appears only for events that allow inserting tickets.
        menu.findItem(R.id.action_insert_ticket).setVisible(event.canInsertTicket);
        return true;
    }

    /**
     * Opens the screens reached from here, with the extras each reads, or exports this device's
     * reads of the event and session to a file in the Exports folder that the report screen lists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.action_last_readings:
                i = new Intent(this, LastReadingsActivity.class);
                i.putExtra(EnumBundleKeys.EVENT_ID.name(), event.eventId);
                break;
            case R.id.action_session_info:
                i = new Intent(this, SessionInfoCaValidationActivity.class);
                i.putExtra(EnumBundleKeys.SESSION_ID.name(), validation.session.sessionId);
                break;
            case R.id.action_ticket_info:
                i = new Intent(this, TicketInfoActivity.class);
                i.putExtra(EnumBundleKeys.EVENT.name(), event);
                break;
            case R.id.action_insert_ticket:
                i = new Intent(this, InsertTicketActivity.class);
                i.putExtra(EnumBundleKeys.EVENT.name(), event);
                i.putExtra(EnumBundleKeys.SESSION_ID.name(), validation.session.sessionId);
                break;
            case R.id.action_export_reads:
                // For event 12 and session 3 the name starts reads_12_3_ and ends with the current
                // time to the second, so exports made in different seconds do not overwrite each
                // other.
                String fileName = "reads_" + event.eventId + "_" + validation.session.sessionId + "_"
                        + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".csv";
                // Only this device's local table is exported; a false return shows the failure
                // toast and nothing else is tried.
                if (new LocalAccessRecordDBHelper(this).exportToCSV(event.eventId, validation.session.sessionId, fileName)) {
                    Toast.makeText(this, getString(R.string.export_reads_done, fileName), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.export_reads_failed, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(i);
        return true;
    }
}
