/*
 * Supplies PlaceholderSpinnerAdapter with a Door built from the choose-door string, with zeros and
 * nulls in its other fields, and reads doorLabel for every row, the placeholder included.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.R;

/**
 * The doors of an event, each shown by its label, after the "choose" placeholder.
 */
public class DoorsSpinnerAdapter extends PlaceholderSpinnerAdapter<Door> {

    public DoorsSpinnerAdapter(Context context, List<Door> values) {
        super(context, values, new Door(0, 0, 0, context.getString(R.string.chooseSpinnerDoor), null, null));
    }

    @Override
    protected String label(Door item) {
        return item.doorLabel;
    }
}
