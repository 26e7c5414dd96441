/*
 * Shows the outcome of a ticket insert sent by InsertTicketMenuActivity and closes itself after a
 * timeout or when OK is pressed. onCreate reads the event, tag code, integer result and validation
 * flag from the intent, fills the views through parseResult, then schedules closeRunnable on
 * closeHandler; onDestroy removes it. NFC foreground dispatch stays active for wristband events,
 * but tags arriving in onNewIntent are only logged.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelor.nfcliblite.NxpNfcLibLite;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

public class InsertTicketResultActivity extends AppCompatActivity {

    private ImageView ivPhoto;
    private TextView tvName;
    private TextView tvProfile;
    private TextView tvTagCode;
    private TextView tvPermissionStatus;
    private Button btnOk;

    private Event event;
    private String tagCode;
    /**
     * Server result from the intent; -1 when the extra is missing.
     */
    private Integer insertTicketResult;
    private boolean insertTicketWithValidation;

    private NxpNfcLibLite libInstance;
    private String FUNCTION = "InsertTicketResultActivity";
    /**
     * Logs and finishes; posted with a delay by startCloseHandler and removed in onDestroy.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            Utils.logToFile(FUNCTION, "Activity closed by closeRunnable");
            finish();
        }
    };
    public Handler closeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_validation_result);

        event = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        tagCode = getIntent().getStringExtra(EnumBundleKeys.TAG_CODE.name());
        insertTicketResult = getIntent().getIntExtra(EnumBundleKeys.INSERT_TICKET_RESULT.name(), -1);
        insertTicketWithValidation = getIntent().getBooleanExtra(EnumBundleKeys.INSERT_TICKET_WITH_VALIDATION.name(), false);

        // A missing event or code finishes immediately, before the close timer is started.
        if (event == null || tagCode == null) {
            finish();
            return;
        }

        if (event.controlWristbands) {
            // NFC setup
            libInstance = NxpNfcLibLite.getInstance();
            libInstance.registerActivity(this);
        }

        btnOk = findViewById(R.id.btn_Ok);
        ivPhoto = findViewById(R.id.iv_photo);
        tvName = findViewById(R.id.tv_name);
        tvProfile = findViewById(R.id.tv_profile);
        tvTagCode = findViewById(R.id.tv_tag_code);
        tvPermissionStatus = findViewById(R.id.tv_permission_status);

        parseResult();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.tv_screen_title);
        tvTitle.setText(getString(R.string.insertTicketTitle));

        startCloseHandler();
    }

    public void startCloseHandler() {
        // Delay in milliseconds from preferences, defaulting to Utils.timeoutScreenExit; e.g. 3000
        // closes the screen three seconds after it opens.
        int timeout = Preferences.getInt(this, Preferences.VALIDATION_SCREEN_TIMEOUT, Utils.timeoutScreenExit);
        closeHandler.postDelayed(closeRunnable, timeout);
    }

    /**
     * Maps the result code. -1 gives the generic error with an alert icon. 0 gives a success whose
     * text and colour depend on whether the ticket was also validated. Any other value, e.g. 5,
     * gives an error text with that number appended. Name, profile and photo are reset first so
     * only the status differs by case.
     */
    private void parseResult() {

        tvTagCode.setText(tagCode);
        tvName.setText("");
        tvProfile.setText("");
        ivPhoto.setImageResource(R.drawable.photo_default);

        tvPermissionStatus.setVisibility(View.VISIBLE);

        if (insertTicketResult == -1) {

            ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);
            tvPermissionStatus.setText(getString(R.string.generic_error_reading));
            tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);

        } else if (insertTicketResult == 0) {

            if (insertTicketWithValidation) {
                tvPermissionStatus.setText(getString(R.string.ticketInsertedAndValidatedWithSuccess));
                tvPermissionStatus.setBackgroundResource(R.drawable.status_validated_ok_background);

            } else {
                tvPermissionStatus.setText(getString(R.string.ticketInsertedWithSuccess));
                tvPermissionStatus.setBackgroundResource(R.drawable.status_blue_background);
            }

        } else {

            String msg = getString(R.string.errorInsertingTicket) + " " + insertTicketResult;
            tvPermissionStatus.setText(msg);
            tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        if (libInstance != null) {
            libInstance.registerActivity(this);
            libInstance.startForeGroundDispatch();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (libInstance != null) // NFC is only set up for events that control wristbands
            libInstance.stopForeGroundDispatch();
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Tag reads delivered while this screen has foreground dispatch are only logged, not
        // submitted.
        Utils.logMessage("onnewIntent at " + FUNCTION);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops a delayed finish from running after the activity is
        // gone, e.g. after OK was pressed.
        closeHandler.removeCallbacks(closeRunnable);
        super.onDestroy();
    }
}
