/*
 * Shows server-rendered session information for one event in a WebView, inside the frame provided
 * by the base activity. The event arrives as a serializable intent extra. Its sessions are fetched
 * first and placed in the sessions spinner, and each selection there loads that session's HTML,
 * which the server sends Base64-encoded. The chosen session is kept in selectedSession so the
 * refresh button can reload it. Both requests check connectivity first, show a blocking progress
 * dialog, send the stored access token as a bearer header, and send the user to login on HTTP 401.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.HTMLSessionInfo;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.EventsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.adapters.SessionsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SessionInfoCaMenuActivity extends BaseActivity {

    private String FUNCTION = "SessionInfoCaMenuActivity";

    private WebView webView;
    private Spinner spinnerSessions;
    /**
     * Set by the sessions spinner listener. While it is null, refresh shows an error toast instead
     * of loading.
     */
    private Session selectedSession;

    private Event event;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        event = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        // Without an event nothing can be loaded, so the screen closes; the return stops onCreate
        // before event is dereferenced below.
        if (event == null) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_session_infoca_webview, null, false);

        // The inflated layout replaces whatever the base activity's frame held.
        frame.removeAllViews();
        frame.addView(view);

        webView = (WebView) view.findViewById(R.id.webView);
        ImageButton ibRefresh = (ImageButton) findViewById(R.id.ib_refresh);

        // Scale 1, overview mode and a wide viewport together start the page zoomed out to fit the
        // screen width. Pinch zoom stays on, with the on-screen zoom buttons hidden.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        ibRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedSession != null) {
                    getHTMLSessionInfo(selectedSession.sessionId);
                } else {
                    Toast.makeText(SessionInfoCaMenuActivity.this, R.string.errorLoadingSessionInfo, Toast.LENGTH_LONG).show();
                }
            }
        });

        Spinner spinnerEvents = (Spinner) view.findViewById(R.id.spinner_events);
        spinnerSessions = (Spinner) view.findViewById(R.id.spinner_sessions);

        List<Event> events = new ArrayList<>();
        // The events spinner holds only the event passed in and is disabled, so the event cannot
        // be changed here.
        events.add(event);

        EventsSpinnerAdapter spinnerAdapter = new EventsSpinnerAdapter(this, events);
        spinnerEvents.setAdapter(spinnerAdapter);

        spinnerEvents.setSelection(1);
        spinnerEvents.setEnabled(false);

        // The request is asynchronous and its callback runs on the main thread after onCreate
        // returns. As a result, the sessions listener registered below is already in place when
        // the sessions adapter is set.
        getSessionsAndDoors(event.eventId);

        spinnerSessions.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // A null item is reported with a toast instead of starting a request.
                selectedSession = (Session) adapterView.getItemAtPosition(i);
                if (selectedSession != null) {
                    getHTMLSessionInfo(selectedSession.sessionId);
                } else {
                    Toast.makeText(SessionInfoCaMenuActivity.this, R.string.errorLoadingSessionInfo, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Loads the sessions of the given event and fills the sessions spinner. With exactly one
     * session, that session is preselected and the spinner is locked; otherwise the user chooses.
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
        progress.show();

        // The token is read from preferences under ACCESS_TOKEN, with an empty default when none
        // is stored.
        String authHeader = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
        Call<SessionsDoorsResponse> call = MemoryData.getInstance().getApi().getSessionsAndDoors(authHeader, eventId);
        call.enqueue(new Callback<SessionsDoorsResponse>() {
            @Override
            public void onResponse(Call<SessionsDoorsResponse> call, Response<SessionsDoorsResponse> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    SessionsSpinnerAdapter spinnerAdapter = new SessionsSpinnerAdapter(SessionInfoCaMenuActivity.this, response.body().sessions, false);
                    spinnerSessions.setAdapter(spinnerAdapter);
                    // The selection change reaches the listener set in onCreate, which loads that
                    // session's HTML without user input.
                    if (response.body().sessions.size() == 1) {
                        spinnerSessions.setSelection(1);
                        spinnerSessions.setEnabled(false);
                    } else {
                        spinnerSessions.setEnabled(true);
                    }
                } else if (response.code() == 401) {
                    // HTTP 401 sends the user back to the login flow; any other unsuccessful
                    // status only shows a toast.
                    Utils.gotToLogin(SessionInfoCaMenuActivity.this);
                } else {
                    Toast.makeText(SessionInfoCaMenuActivity.this, R.string.errorLoadingSessionsAndDoors, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SessionsDoorsResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(SessionInfoCaMenuActivity.this, R.string.errorLoadingSessionsAndDoors, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches one session's HTML and shows it in the WebView; it runs on each sessions spinner
     * selection and each refresh tap.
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

        String authHeader = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
        Call<HTMLSessionInfo> call = MemoryData.getInstance().getApi().getHTMLSessionInfo(authHeader, sessionId);
        call.enqueue(new Callback<HTMLSessionInfo>() {
            @Override
            public void onResponse(Call<HTMLSessionInfo> call, Response<HTMLSessionInfo> response) {
                progress.dismiss();
                // A successful response with a null strHtml falls through to the last branch and
                // shows the error toast, since a 2xx code is never 401.
                if (response.isSuccessful() && response.body().strHtml != null) {
                    try {
                        String base64EncodedData = response.body().strHtml;
                        // strHtml is Base64 text; it is decoded to bytes and read as UTF-8 before
                        // loading. Malformed Base64 makes decode throw IllegalArgumentException,
                        // which the catch turns into the error toast.
                        byte[] base64DecodedData = Base64.decode(base64EncodedData, Base64.DEFAULT);
                        String htmlData = new String(base64DecodedData, "UTF-8");
                        // With a null base URL, relative links in the markup have no server
                        // address to resolve against.
                        webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
                        // Only sessions that loaded without an exception are written to the log
                        // file, tagged with this screen's FUNCTION label.
                        Utils.logToFile(FUNCTION, "SessionInfoCa loaded for session: " + String.valueOf(sessionId));
                    } catch (Exception e) {
                        Toast.makeText(SessionInfoCaMenuActivity.this, R.string.errorLoadingSessionInfo, Toast.LENGTH_LONG).show();
                    }
                } else if (response.code() == 401) {
                    Utils.gotToLogin(SessionInfoCaMenuActivity.this);
                } else {
                    Toast.makeText(SessionInfoCaMenuActivity.this, R.string.errorLoadingSessionInfo, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<HTMLSessionInfo> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(SessionInfoCaMenuActivity.this, R.string.errorLoadingSessionInfo, Toast.LENGTH_LONG).show();
            }
        });
    }

}
