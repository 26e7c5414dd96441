/*
 * Looks up a tag's stored data and access history for one event, taking the code from typed text,
 * a camera barcode scan, a hardware scanner broadcast or an NFC tag read. Every input path ends in
 * getTagDataAndHistory. That method calls the server asynchronously behind a blocking progress
 * dialog and hands the result, or null on failure, to ReadHistoryResultActivity. The Event from
 * the launching intent decides whether NFC is set up and which prompt is shown. NFC foreground
 * dispatch and the scanner receiver are started in onResume and stopped in onPause, so those
 * inputs are only taken while the screen is resumed.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralvelor.nfcliblite.NxpNfcLibLite;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.TagDataAndHistory;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.NFCReadCallback;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReadHistoryActivity extends BaseActivity {

    private TextView pageTitle;
    private TextView tvActionLabel;
    private EditText etReaderSearchCode;
    private FloatingActionButton cameraButton;
    private ImageView ivSearch;
    /**
     * Used as the source name in every file log entry this screen writes.
     */
    private String FUNCTION = "ReadHistoryActivity";
    /**
     * Stays null when the event does not control wristbands, which is why onResume and onPause
     * check it before touching NFC.
     */
    private NxpNfcLibLite libInstance;
    /**
     * Event from the launching intent; its id scopes every server lookup, and its two control
     * flags choose the NFC setup and the prompt text.
     */
    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an event there is nothing to scope the lookup to, so the screen closes; the
        // return keeps the rest of onCreate from dereferencing the null event.
        event = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        if (event == null) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into the frame inherited from BaseActivity, replacing whatever
        // views the frame held.
        View contentView = inflater.inflate(R.layout.fragment_read_tag_code, null, false);
        frame.removeAllViews();
        frame.addView(contentView);

        // NFC is registered only for wristband events; the registration is repeated in onResume
        // before dispatch starts.
        if (event.controlWristbands) {
            libInstance = NxpNfcLibLite.getInstance();
            libInstance.registerActivity(this);
        }

        pageTitle = (TextView) contentView.findViewById(R.id.page_title);
        tvActionLabel = (TextView) contentView.findViewById(R.id.tv_action_label);
        etReaderSearchCode = (EditText) contentView.findViewById(R.id.et_code_search);
        ivSearch = (ImageView) contentView.findViewById(R.id.iv_search);
        pageTitle = (TextView) contentView.findViewById(R.id.page_title);

        // The prompt matches the enabled inputs: both flags give the general label, a single flag
        // gives its own label, and neither leaves the label empty.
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
                // Acts on the keyboard search action or an Enter key-down event, and only when the
                // field has text. Scanner broadcasts submit through this same Enter path. Because
                // a key-up event fails the ACTION_DOWN test and returns false, the simulated
                // key-up does not start a second search.
                if ((etReaderSearchCode.getText().length() > 0) && (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchManualTag();
                    return true;
                } else
                    return false;
            }
        });

        // The search icon does the same as the keyboard action; an empty field is ignored.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etReaderSearchCode.getText().length() != 0) {
                    searchManualTag();
                }
            }
        });


        // The integrator is created once and reused on each tap; the scanned code comes back
        // through onActivityResult.
        final IntentIntegrator integrator = new IntentIntegrator(this);
        cameraButton = (FloatingActionButton) contentView.findViewById(R.id.fab);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                integrator.setOrientationLocked(false);
                // Scanning is limited to the formats listed in
                // CaptureActivityPortrait.BARCODE_FORMATS, with the orientation left unlocked.
                integrator.initiateScan(CaptureActivityPortrait.BARCODE_FORMATS);
            }
        });
    }

    private void searchManualTag() {
        // Hides the soft keyboard before the request so it does not cover the progress dialog or
        // the result.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etReaderSearchCode.getWindowToken(), 0);
        getTagDataAndHistory(etReaderSearchCode.getText().toString());
    }

    public void getTagDataAndHistory(final String tagCode) {
        //verifies if there is internet connection before request
        if (!NetworkUtils.checkInternetConnection(this)) {
            // With no connection only a message is shown; no dialog opens and no request is sent.
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        //show loading dialog
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_get_tag_data_and_history));
        // The dialog cannot be dismissed by the user, so input is blocked until a callback
        // dismisses it; both callbacks do.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // The access token comes from preferences, or an empty string if none is stored, and is
        // sent as a bearer Authorization header.
        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
        Call<TagDataAndHistory> call = MemoryData.getInstance().getApi().getTagDataAndHistory(authorization, event.eventId, tagCode);
        call.enqueue(new Callback<TagDataAndHistory>() {
            @Override
            public void onResponse(Call<TagDataAndHistory> call, Response<TagDataAndHistory> response) {
                progress.dismiss();
                Utils.logToFile(FUNCTION, "getTagDataAndHistory success for tagCode=" + tagCode);
                // A 401 sends the user to log in. Any other code opens the result screen;
                // Retrofit's body() is null for non-success codes, so those responses show as an
                // error there.
                if (response.code() == 401) {
                    Utils.gotToLogin(ReadHistoryActivity.this);
                } else {
                    ReadHistoryResultActivity.newInstance(ReadHistoryActivity.this, response.body(), tagCode, event.eventId);
                }
            }

            @Override
            public void onFailure(Call<TagDataAndHistory> call, Throwable t) {
                progress.dismiss();
                Utils.logToFile(FUNCTION, "getTagDataAndHistory failure for tagCode=" + tagCode);
                // A transport failure passes a null result, which the result screen renders as a
                // generic reading error.
                ReadHistoryResultActivity.newInstance(ReadHistoryActivity.this, null, tagCode, event.eventId);
            }
        });
    }

    @Override
    public void onResume() {
        Utils.logMessage("onResume");
        setNavItemChecked(R.id.nav_read_history);
        // Registration is repeated before foreground dispatch is enabled so that NFC intents reach
        // this instance through onNewIntent while it is in front.
        if (libInstance != null) {
            libInstance.registerActivity(this);
            libInstance.startForeGroundDispatch();
        }
        super.onResume();
        // Clears the previous code and refocuses the field so that the next typed or scanned code
        // starts from an empty field.
        etReaderSearchCode.setText("");
        etReaderSearchCode.requestFocus();
        final IntentFilter filter = new IntentFilter("nlscan.action.SCANNER_RESULT");
        // Registered here and unregistered in onPause; the two calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(scanReceiver, filter);
    }

    @Override
    public void onPause() {
        Utils.logMessage("onPause");
        if (libInstance != null)
            libInstance.stopForeGroundDispatch();
        super.onPause();
        unregisterReceiver(scanReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that do not belong to the barcode
        // scanner, and those go to super. Null contents mean the scan was cancelled, so nothing is
        // searched.
        IntentResult result = IntentIntegrator.parseActivityResult( requestCode, resultCode, intent);
        if(result != null) {
            if(result.getContents() != null) {
                getTagDataAndHistory(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // NFC intents delivered by foreground dispatch arrive here; the tag UID passed to the
        // callback is used directly as the tag code.
        NFCReadCallback.filterTagRead(this, libInstance, intent, new NFCReadCallback.OnNfcTagReadClickListener() {
                    @Override
                    public void onNfcTagRead(final String uid) {
                        Utils.logMessage("Tag read: uid="+uid);
                        getTagDataAndHistory(uid);
                    }
                }
        );
        super.onNewIntent(intent);
    }

    /**
     * adds listener to scanner Broadcasts
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nlscan.action.SCANNER_RESULT".equals(action)) {
                // The barcode is placed in the field and an Enter press is simulated, so it goes
                // through the same editor listener as typed input, including the empty-text check.
                String barCode = intent.getStringExtra("SCAN_BARCODE1");
                etReaderSearchCode.setText(barCode);
                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                etReaderSearchCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
        }
    };

    /**
     * Any key press pulls focus back to the search field. The key is then passed to super so that
     * back and the other keys keep their normal handling.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        Log.i("onKeyDown", "keyCode: " + keyCode);
        etReaderSearchCode.requestFocus();
        return super.onKeyDown(keyCode, event);
    }
}
