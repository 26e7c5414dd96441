/*
 * Supplies PlaceholderSpinnerAdapter with a Sector built from two zeros and the choose-sector
 * string, and reads the Descritivo field for every row, the placeholder included.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Sector;
import pt.telnotec.accesscontrolapp.R;

/**
 * The sectors of a session, each shown by its description, after the "choose" placeholder.
 */
public class SectorsSpinnerAdapter extends PlaceholderSpinnerAdapter<Sector> {

    public SectorsSpinnerAdapter(Context context, List<Sector> values) {
        super(context, values, new Sector(0, 0, context.getString(R.string.chooseSpinnerSector)));
    }

    @Override
    protected String label(Sector item) {
        return item.Descritivo;
    }
}
