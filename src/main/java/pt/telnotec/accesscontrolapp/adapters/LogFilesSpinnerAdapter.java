/*
 * Supplies PlaceholderSpinnerAdapter with a File whose path is the choose-file string. Rows show
 * getName, the last path segment, so the prompt appears whole only while that string holds no
 * separator.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.io.File;
import java.util.List;

import pt.telnotec.accesscontrolapp.R;

/**
 * The log or export files, each shown by its name, after the "choose" placeholder.
 */
public class LogFilesSpinnerAdapter extends PlaceholderSpinnerAdapter<File> {

    public LogFilesSpinnerAdapter(Context context, List<File> values) {
        super(context, values, new File(context.getString(R.string.chooseSpinnerFile)));
    }

    @Override
    protected String label(File item) {
        return item.getName();
    }
}
