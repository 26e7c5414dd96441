/*
 * Shows a statistics page for one event inside a WebView. onCreate requires the EVENT extra, locks
 * the event spinner to that event, and calls setConsultAction to turn the CONSULT_ACTIONS extra
 * into a page path and a menu item. It then loads a URL made from that path, the event name and
 * the event id. onResume calls setConsultAction again, which re-checks the menu item for the same
 * intent.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.EventsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

public class EventConsultCaWebViewActivity extends BaseActivity {

    private String FUNCTION = "EventConsultCaWebViewActivity";

    private Event event;
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an event there is nothing to show, so the activity finishes before inflating
        // views.
        event = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());

        if (event == null) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.fragment_event_consult_bo_webview, null, false);
        frame.removeAllViews();
        frame.addView(contentView);

        WebView webView = (WebView) contentView.findViewById(R.id.webView);
        // Initial scale 1 together with overview mode and a wide viewport zooms the page out to
        // fit the screen width; JavaScript is enabled for the page.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        Spinner spinnerEvents = (Spinner) contentView.findViewById(R.id.spinner_events);
        List<Event> listEvents = new ArrayList<>();
        listEvents.add(event);
        EventsSpinnerAdapter eventsAdapter = new EventsSpinnerAdapter(this, listEvents);
        spinnerEvents.setAdapter(eventsAdapter);
        // Only the given event is offered, selected at position 1 and disabled.
        spinnerEvents.setSelection(1);
        spinnerEvents.setEnabled(false);

        // The action must be set before the URL is built, since it forms the path.
        setConsultAction();
        // Spaces in the event name become %20, and other characters are inserted unchanged.
        webView.loadUrl("https://stats-portal.example/#/" + action
                + event.eventName.replace(" ", "%20")
                + "?eventId=" + event.eventId
                + "&token=" + Preferences.getString(this, Preferences.ACCESS_TOKEN, "")
        );

        Utils.logToFile(FUNCTION, "WebView loaded with action: " + action);
    }

    @Override
    public void onResume() {
        setConsultAction();

        super.onResume();
    }

    /**
     * Sets the page's action and checks its navigation item, from the CONSULT_ACTIONS extra.
     */
    private void setConsultAction() {
        // The extra holds an enum ordinal and defaults to 0, the first constant. An index outside
        // the range of values() throws ArrayIndexOutOfBoundsException.
        Enums.CONSULT_ACTIONS consultAction = Enums.CONSULT_ACTIONS.values()[getIntent().getIntExtra(EnumBundleKeys.CONSULT_ACTIONS.name(), 0)];

        switch (consultAction) {
            case REGISTERS:
                action = "statistics-registrations/";
                setNavItemChecked(R.id.nav_statistics_registers);
                break;
            case UNIQUE_ACCESSES:
                action = "statistics-accesses/";
                setNavItemChecked(R.id.nav_statistics_accesses);
                break;
            case ACCESES_BY_DOOR:
                action = "statistics-door-accesses/";
                setNavItemChecked(R.id.nav_statistics_accesses_by_door);
                break;
            case ZONE_STATE:
                action = "statistics-zones-state/";
                setNavItemChecked(R.id.nav_zone_state_consult);
                break;
            // Any other constant leaves both the action and the checked menu item as they were.
            default:
                break;
        }
    }

}
