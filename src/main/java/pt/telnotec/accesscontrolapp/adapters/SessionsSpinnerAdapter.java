/*
 * Supplies a spinner with the session list framed by synthetic entries. Position 0 is always a
 * placeholder prompt, positions 1 to n map to values, and when canAddSession is true one extra
 * entry follows the last session. getCount, getItem, getView and getDropDownView all share this
 * index mapping, so a change to one must be mirrored in the others.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.R;

public class SessionsSpinnerAdapter extends ArrayAdapter<Session> {
    private Context context;
    private List<Session> values;
    /**
     * Synthetic entries built from string resources; both pass 0 as the first Session constructor
     * argument and are never stored in values.
     */
    private Session emptySession;
    private Session addSession;
    private boolean canAddSession;


    public SessionsSpinnerAdapter(Context context, List<Session> values, boolean canAddSession) {
        super(context, android.R.layout.simple_list_item_1, values);
        this.emptySession = new Session(0,context.getString(R.string.chooseSpinnerSession));
        this.addSession = new Session(0,context.getString(R.string.addSpinnerSession));
        this.context = context;
        this.values = values;
        this.canAddSession = canAddSession;
    }

    @Override
    public int getCount() {
        // Example: three sessions give 4 positions (0 to 3), or 5 with the add entry at position
        // 4.
        return canAddSession ? values.size() + 2 : values.size() + 1;
    }

    @Override
    public Session getItem(int position) {
        if (position == 0) {
            return emptySession;
        }
        if (canAddSession && position == values.size() + 1) {
            return addSession;
        }
        // Shift by one because position 0 is the placeholder.
        return values.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever values changes.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates simple_list_item_1 and fills it from getItem; the text is then
        // replaced with sessionName below.
        TextView v = (TextView) super.getView(position, convertView, parent);
        if (v == null) {
            v = new TextView(context);
        }

        v.setTextColor(Color.BLACK);
        if (position == 0) {
            v.setText(emptySession.sessionName);
        } else if (canAddSession && position == values.size() + 1) {
            v.setText(addSession.sessionName);
        } else {
            v.setText(values.get(position - 1).sessionName);
        }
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
        if (position == 0) {
            lbl.setText(emptySession.sessionName);
        } else if (canAddSession && position == values.size() + 1) {
            lbl.setText(addSession.sessionName);
        } else {
            lbl.setText(values.get(position - 1).sessionName);
        }

        return v;
    }
}
