/*
 * Shows the server-rendered information for a single session whose id comes in the intent. It
 * reuses the WebView layout of the session menu screen with both spinners hidden. The page is
 * requested once in onCreate and again on each tap of the refresh button. The response's Base64
 * HTML is decoded as UTF-8 and loaded into the WebView; a 401 sends the user to login, and other
 * failures show a toast.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.HTMLSessionInfo;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SessionInfoCaValidationActivity extends AppCompatActivity {

    /**
     * Log entries from this screen carry the label "SessionInfoCaMenuActivity", the same label the
     * menu screen uses.
     */
    private String FUNCTION = "SessionInfoCaMenuActivity";

    private WebView webView;

    /**
     * Session id taken from the intent; -1 marks a missing extra.
     */
    private int selectedSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedSessionId = getIntent().getIntExtra(EnumBundleKeys.SESSION_ID.name(), -1);
        // A missing id closes the screen before any layout is set, and the return keeps the
        // request below from running.
        if (selectedSessionId == -1) {
            finish();
            return;
        }

        setContentView(R.layout.fragment_session_infoca_webview);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        webView = (WebView) findViewById(R.id.webView);
        ImageButton ibRefresh = (ImageButton) findViewById(R.id.ib_refresh);

        // Same WebView setup as the menu screen. The page starts zoomed out to the screen width,
        // pinch zoom works without on-screen buttons, and links open inside the WebView.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient());

        ibRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getHTMLSessionInfo(selectedSessionId);
            }
        });

        Spinner spinnerEvents = (Spinner) findViewById(R.id.spinner_events);
        // The shared layout contains event and session spinners; both are hidden because the
        // session is already fixed by the intent.
        spinnerEvents.setVisibility(View.GONE);
        Spinner spinnerSessions = (Spinner) findViewById(R.id.spinner_sessions);
        spinnerSessions.setVisibility(View.GONE);

        getHTMLSessionInfo(selectedSessionId);

    }

    /**
     * Connectivity is checked before the dialog is shown, so an offline device gets the
     * no-connection notice and no request is sent.
     */
    private void getHTMLSessionInfo(Integer sessionId) {
        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_getting_session_info));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // Bearer header built from the access token stored under ACCESS_TOKEN, with an empty
        // default if none is stored.
        String authHeader = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
        Call<HTMLSessionInfo> call = MemoryData.getInstance().getApi().getHTMLSessionInfo(authHeader, sessionId);
        call.enqueue(new Callback<HTMLSessionInfo>() {
            @Override
            public void onResponse(Call<HTMLSessionInfo> call, Response<HTMLSessionInfo> response) {
                progress.dismiss();
                // A 2xx response with a null strHtml falls to the final branch and shows the error
                // toast. Base64 or charset errors are caught inside and shown the same way.
                if (response.isSuccessful() && response.body().strHtml != null) {
                    try {
                        String base64EncodedData = response.body().strHtml;
                        byte[] base64DecodedData = Base64.decode(base64EncodedData, Base64.DEFAULT);
                        String htmlData = new String(base64DecodedData, "UTF-8");
                        webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
                        Utils.logToFile(FUNCTION, "SessionInfoCa loaded for session: " + String.valueOf(sessionId));
                    } catch (Exception e) {
                        Toast.makeText(SessionInfoCaValidationActivity.this, R.string.errorLoadingSessionInfo, Toast.LENGTH_LONG).show();
                    }
                } else if (response.code() == 401) {
                    Utils.gotToLogin(SessionInfoCaValidationActivity.this);
                } else {
                    Toast.makeText(SessionInfoCaValidationActivity.this, R.string.errorLoadingSessionInfo, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<HTMLSessionInfo> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(SessionInfoCaValidationActivity.this, R.string.errorLoadingSessionInfo, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true without adding items, so the options menu stays empty, while the up button
     * handled above still works.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
