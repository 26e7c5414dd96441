/*
 * Supplies PlaceholderSpinnerAdapter with an Event built from the choose-event string, id 0, a
 * null and three false flags, and reads eventName for every row, the placeholder included.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;

/**
 * The events, each shown by its name (also the items' toString), after the "choose" placeholder.
 */
public class EventsSpinnerAdapter extends PlaceholderSpinnerAdapter<Event> {

    public EventsSpinnerAdapter(Context context, List<Event> values) {
        super(context, values, new Event(0, context.getString(R.string.chooseSpinnerEvent), null, false, false, false));
    }

    @Override
    protected String label(Event item) {
        return item.eventName;
    }
}
