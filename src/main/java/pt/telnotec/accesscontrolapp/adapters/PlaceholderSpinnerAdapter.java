/*
 * Wraps a list so that a spinner shows one extra row first. getCount, getItem and getItemId all
 * shift by one so positions line up. Subclasses give only the placeholder and the label text,
 * which both the closed view and the drop-down rows use.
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

/**
 * Spinner rows are a "choose" placeholder fixed at position 0, then the values at positions
 * 1..values.size(), each shown by its label, as in SessionsSpinnerAdapter.
 */
public abstract class PlaceholderSpinnerAdapter<T> extends ArrayAdapter<T> {
    private Context context;
    private List<T> values;
    private T emptyItem;

    protected PlaceholderSpinnerAdapter(Context context, List<T> values, T emptyItem) {
        super(context, android.R.layout.simple_list_item_1, values);
        this.emptyItem = emptyItem;
        this.context = context;
        this.values = values;
    }

    /** The text a row shows for this item. */
    protected abstract String label(T item);

    @Override
    public int getCount() {
        return values.size() + 1;
    }

    @Override
    public T getItem(int position) {
        // Position 0 gives the placeholder and any other n gives values.get(n - 1); with two
        // values, positions 1 and 2 read indices 0 and 1.
        return position == 0 ? emptyItem : values.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the placeholder has id 0 and an item's id moves when the list
        // changes.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter's getView gives a recycled or new simple_list_item_1 row, and its default
        // toString text is then replaced by the label.
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTextColor(Color.BLACK);
        v.setText(label(getItem(position)));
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
        lbl.setText(label(getItem(position)));
        return v;
    }
}
