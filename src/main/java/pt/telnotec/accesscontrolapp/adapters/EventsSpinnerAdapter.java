package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;

/**
 * Spinner rows are a "choose" placeholder fixed at position 0, then the events at positions
 * 1..values.size(). Each row shows the event name, which is also the items' toString.
 */
public class EventsSpinnerAdapter extends ArrayAdapter<Event> {
    private Context context;
    private List<Event> values;
    private Event emptyEvent;

    public EventsSpinnerAdapter(Context context, List<Event> values) {
        super(context, android.R.layout.simple_list_item_1, values);
        this.emptyEvent = new Event(0, context.getString(R.string.chooseSpinnerEvent), null, false, false, false);
        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size() + 1;
    }

    @Override
    public Event getItem(int position) {
        return position == 0 ? emptyEvent : values.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTextColor(Color.BLACK);
        v.setText(getItem(position).eventName);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, null);
        }

        TextView lbl = v.findViewById(android.R.id.text1);
        lbl.setTextColor(Color.BLACK);
        lbl.setText(getItem(position).eventName);
        return v;
    }
}
