/*
 * Offers the same ticket lookup as TicketInfoActivity, hosted inside the navigation drawer screen
 * inherited from BaseActivity. onCreate inflates the shared layout into the inherited frame, binds
 * typed search, camera scanning and NFC, then turns the drawer toggle into a back arrow that
 * closes the screen. Typed, camera, NFC and hardware scanner input all call getTicketInfo, which
 * checks connectivity, sends the Bearer token and opens TicketInfoResultActivity on success.
 * onResume marks this screen's drawer entry, starts NFC dispatch and registers the scanner
 * receiver, and onPause undoes both. An Event extra is required and its absence closes the screen.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.TicketInfo;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.NFCReadCallback;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity to look up ticket info by typed code, scanned barcode or NFC tag, shown inside the navigation drawer frame
 */
public class TicketInfoMenuActivity extends BaseActivity {


    /**
     * Tag passed to Utils.logToFile to tell this screen's request log lines apart.
     */
    private String FUNCTION = "TicketInfoMenuActivity";

    private TextView pageTitle;
    private TextView tvActionLabel;
    private EditText etReaderSearchCode;
    private ImageView ivSearch;

    private Event event;
    private FloatingActionButton cameraButton;

    /**
     * Null unless the event controls wristbands; the lifecycle methods check for null before using
     * it.
     */
    private NxpNfcLibLite libInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing and returning here skips inflating and binding, which matters because the rest
        // of onCreate dereferences event.
        event = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        if(event == null) {
            finish();
            return;
        }

        // The frame comes from BaseActivity; it is emptied first so only this screen's layout sits
        // inside the drawer frame.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_read_tag_code, null, false);
        frame.removeAllViews();
        frame.addView(view);

        // NFC is registered only for wristband events, so tag intents are not dispatched here
        // otherwise.
        if(event.controlWristbands) {
            // get instance of nfc
            libInstance = NxpNfcLibLite.getInstance();

            // register activity
            libInstance.registerActivity(this);
        }

        // Views are looked up in the inflated view rather than the activity, since the layout was
        // added to the frame by hand.
        pageTitle = (TextView) view.findViewById(R.id.page_title);
        tvActionLabel = (TextView) view.findViewById(R.id.tv_action_label);
        etReaderSearchCode = (EditText) view.findViewById(R.id.et_code_search);
        ivSearch = (ImageView) view.findViewById(R.id.iv_search);

        pageTitle.setText(R.string.ticketInfoTitle);

        // For example, wristbands on and accreditations off selects the NFC-only label; both off
        // leave the label empty.
        if(event.controlAccreditations && event.controlWristbands)
            tvActionLabel.setText(R.string.actionLabel);
        else if(event.controlAccreditations)
            tvActionLabel.setText(R.string.actionLabel_only_barcode);
        else if(event.controlWristbands)
            tvActionLabel.setText(R.string.actionLabel_only_nfc);
        else
            tvActionLabel.setText("");

        etReaderSearchCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's search action or an Enter key-down with text present;
                // the matching key-up returns false, so one press starts one lookup.
                if(etReaderSearchCode.getText().length() > 0 && (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    searchManualTag();
                    return true;
                }

                return false;
            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while the field is empty.
                if(etReaderSearchCode.getText().length() != 0)
                    searchManualTag();
            }
        });

        // Built once and captured by the button listener; its result is handled in
        // onActivityResult.
        final IntentIntegrator integrator = new IntentIntegrator(this);

        cameraButton = (FloatingActionButton) view.findViewById(R.id.fab);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set Portrait Activity
                integrator.setCaptureActivity(CaptureActivityPortrait.class);

                // Allows rotation during capture and limits decoding to
                // CaptureActivityPortrait.BARCODE_FORMATS.
                integrator.setOrientationLocked(false);
                integrator.initiateScan(CaptureActivityPortrait.BARCODE_FORMATS);
            }
        });

        // toggle, toolbar and drawer are inherited; the toggle becomes a back arrow that finishes
        // the screen. The drawer is locked closed so a swipe cannot open the menu from here.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            toggle.setDrawerIndicatorEnabled(false);
            toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void searchManualTag() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed first so it does not hide the progress dialog or the error toast.
        inputManager.hideSoftInputFromWindow(etReaderSearchCode.getWindowToken(), 0);

        getTicketInfo(etReaderSearchCode.getText().toString());
    }

    /**
     * Called by all four input paths; without a connection it shows the notice and returns before
     * creating a dialog.
     */
    public void getTicketInfo(final String tagCode) {

        if(!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        // Not cancellable, so a second lookup cannot start while one is pending; both callbacks
        // dismiss it.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_getting_ticket_info));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // The token is read on each call, so whatever token was last saved is the one sent.
        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

        Call<TicketInfo> call = MemoryData.getInstance().getApi().getTicketInfo(authorization, tagCode);
        // Runs asynchronously, and Retrofit delivers the callbacks on the Android main thread,
        // which lets them show toasts and start activities.
        call.enqueue(new Callback<TicketInfo>() {
            @Override
            public void onResponse(Call<TicketInfo> call, Response<TicketInfo> response) {
                progress.dismiss();

                // Written for every HTTP reply, even an error status, before the status is
                // checked.
                Utils.logToFile(FUNCTION, "getTicketInfo success for tagCode=" + tagCode);

                // Only a 2xx reply leads to the result screen, which receives the searched code
                // and the parsed body.
                if (response.isSuccessful()) {
                    Intent i = new Intent(TicketInfoMenuActivity.this, TicketInfoResultActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra(EnumBundleKeys.TAG_CODE.name(), tagCode);
                    i.putExtra(EnumBundleKeys.TICKET_INFO.name(), response.body());

                    startActivity(i);
                }
                else if(response.code() == 401) {
                    Utils.gotToLogin(TicketInfoMenuActivity.this);
                } else {
                    Toast.makeText(TicketInfoMenuActivity.this, R.string.errorGettingTicketInfo, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<TicketInfo> call, Throwable t)
            {
                progress.dismiss();

                // Covers network errors and unreadable replies, which get the same toast as
                // non-401 error codes.
                Utils.logToFile(FUNCTION, "getTicketInfo failure for tagCode=" + tagCode);

                Toast.makeText(TicketInfoMenuActivity.this, R.string.errorGettingTicketInfo, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onResume() {

        // Highlights this screen's drawer entry each time it becomes visible.
        setNavItemChecked(R.id.nav_ticket_info);

        Utils.logMessage("onResume");
        // NFC dispatch starts before super.onResume and stops in onPause, so tags arrive only
        // while the screen is in front.
        if (null != libInstance) {
            // Registering activity for getting foreGround/Resume state of the
            // activity
            libInstance.registerActivity(this);
            // Begin to dispatch the intents to this activity if it is in
            // foreground otherwise dispatching will not happen
            libInstance.startForeGroundDispatch();
        }
        super.onResume();

        // A fresh, focused field on every resume means the next typed or scanned code replaces
        // nothing left over from an earlier search.
        etReaderSearchCode.setText("");
        etReaderSearchCode.requestFocus();

        // Paired with the unregister in onPause; they must stay balanced, because unregistering a
        // receiver that is not registered throws.
        IntentFilter filter = new IntentFilter();
        filter.addAction("nlscan.action.SCANNER_RESULT");
        registerReceiver(scanReceiver, filter);
    }

    @Override
    public void onPause() {
        Utils.logMessage("onPause");
        /** Stopping the nfc dispatcher at onPause **/
        if (null != libInstance) {
            libInstance.stopForeGroundDispatch();
        }
        super.onPause();

        unregisterReceiver(scanReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result means the request was not a scan and goes to super; null contents mean the
        // user left the scanner without a code.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if ( result != null ) {
            // handle scan result
            if(result.getContents() != null)
                getTicketInfo(result.getContents());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * onNewIntent overridden function to receive nfc tag entry events
     *
     * @param intent : intent of the nfc tag entry
     */
    @Override
    public void onNewIntent(Intent intent) {
        // libInstance may be null when wristbands are not controlled; a tag UID reported by the
        // helper becomes the lookup code.
        NFCReadCallback.filterTagRead(this, libInstance, intent, new NFCReadCallback.OnNfcTagReadClickListener() {
            @Override
            public void onNfcTagRead(String tagId) {
                Utils.logMessage("Tag read: uid=" + tagId);
                getTicketInfo(tagId);
            }
        });

        super.onNewIntent(intent);
    }

    /**
     * onKeyDown event interceptor that logs the key code and focuses the search field
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Logs each key and moves focus to the search field so typed keys land there.
        Log.i("onKeyDown", "keyCode: " + keyCode);

        etReaderSearchCode.requestFocus();
        // Passing the key to the superclass keeps default handling, such as back, working. The focus
        // request makes typed keys land in the search field.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the SCAN_BARCODE1 extra into the field and simulates Enter down and up, so the editor
     * listener runs the lookup exactly as for a typed code. With no extra the field stays empty
     * and no search starts.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nlscan.action.SCANNER_RESULT".equals(action)) {
                String scanData = intent.getStringExtra("SCAN_BARCODE1");

                etReaderSearchCode.setText(scanData);

                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_ENTER));
                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_ENTER));

            }
        }
    };
}
