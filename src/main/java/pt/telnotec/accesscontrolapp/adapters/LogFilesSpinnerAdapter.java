package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import pt.telnotec.accesscontrolapp.R;

/**
 * Spinner rows are a "choose" placeholder fixed at position 0, then the files, each shown by its name,
 * at positions 1..values.size().
 */
public class LogFilesSpinnerAdapter extends ArrayAdapter<File> {
    private Context context;
    private List<File> values;
    private File emptyItem;

    public LogFilesSpinnerAdapter(Context context, List<File> values) {
        super(context, android.R.layout.simple_list_item_1, values);
        this.emptyItem = new File(context.getString(R.string.chooseSpinnerFile));
        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size() + 1;
    }

    @Override
    public File getItem(int position) {
        return position == 0 ? emptyItem : values.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTextColor(Color.BLACK);
        v.setText(getItem(position).getName());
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
        lbl.setText(getItem(position).getName());
        return v;
    }
}
