/*
 * Shows the stored access validation history for one event and the user saved in preferences, as a
 * scrollable list. onCreate reads the event id from the launching intent and the username from
 * Preferences, then loads the matching records once through AccessValidationHistoryDbHelper. It
 * hands those records to the inner LastReadingsAdapter, which binds each record to a row layout.
 * The list is built only at creation; nothing reloads it while the screen is open. The action
 * bar's home arrow closes the screen.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.AccessValidationHistory;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.AccessValidationHistoryDbHelper;
import pt.telnotec.accesscontrolapp.utils.Preferences;

public class LastReadingsActivity extends AppCompatActivity {


    private ListView lvLastReadings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_last_readings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is set to empty text; the up arrow is the only action bar element
            // configured here.
            actionBar.setTitle("");
        }

        Intent intent = getIntent();
        // -1 is used when the launching intent carries no event id, and it is passed to the query
        // unchanged.
        int eventId = intent.getIntExtra(EnumBundleKeys.EVENT_ID.name(), -1);

        AccessValidationHistoryDbHelper accessValidationHistoryDbHelper = new AccessValidationHistoryDbHelper(this);
        // An empty username is used when none was saved, and it is passed to the query as is.
        String username = Preferences.getString(this, Preferences.USERNAME, "");

        List<AccessValidationHistory> accessValidationHistoryList = accessValidationHistoryDbHelper
                .getAllAccessValidationHistory(eventId, username);

        LastReadingsAdapter adapter = new LastReadingsAdapter(this, accessValidationHistoryList);

        lvLastReadings = (ListView) findViewById(R.id.lv_last_readings);
        lvLastReadings.setAdapter(adapter);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes this activity rather than starting a parent screen, so the
                // user returns to whichever screen started it.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating any items shows an empty options menu.
        return true;
    }

    /**
     * Keeps its own reference to the list passed in and answers count, item and view requests
     * straight from it. The list must therefore stay non-null and unchanged while it is shown.
     */
    private class LastReadingsAdapter extends ArrayAdapter<AccessValidationHistory> {

        private Context ctx;
        private List<AccessValidationHistory> accessValidationHistoryList;


        public LastReadingsAdapter(Context context, List<AccessValidationHistory> accessValidationHistoryList) {
            super(context, R.layout.lv_item_last_reading, accessValidationHistoryList);
            this.ctx = context;
            this.accessValidationHistoryList = accessValidationHistoryList;
        }

        @Override
        public int getCount() {
            return accessValidationHistoryList.size();
        }

        @Override
        public AccessValidationHistory getItem(int position) {
            return accessValidationHistoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, since the records carry no stable id here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row;
            // Rows recycled by the ListView are reused, and the child views are looked up again on
            // every call.
            if (convertView == null) {
                row = inflater.inflate(R.layout.lv_item_last_reading, parent, false);
            } else {
                row = convertView;
            }

            final AccessValidationHistory reading = accessValidationHistoryList.get(position);

            ImageView ivPhoto = (ImageView) row.findViewById(R.id.icon);

            try {
                if (!TextUtils.isEmpty(reading.photo)) {
                    // The photo may be a data URI, so both the JPEG and PNG prefixes are stripped
                    // and only the Base64 payload is decoded. A string with neither prefix passes
                    // through unchanged.
                    String imageDataString = reading.photo.replace("data:image/jpeg;base64,", "");
                    imageDataString = imageDataString.replace("data:image/png;base64,", "");

                    // Malformed Base64 throws here and ends in the catch below. Bytes that are not
                    // an image make decodeByteArray return null, which leaves the view with no
                    // bitmap.
                    byte [] encodeByte= Base64.decode(imageDataString.getBytes(), Base64.DEFAULT);
                    Bitmap bitmap= BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                    ivPhoto.setImageBitmap(bitmap);

                } else {
                    ivPhoto.setImageResource(R.drawable.photo_default);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Each row whose photo fails to decode shows its own toast, and the default
                // picture is put in its place.
                Toast.makeText(LastReadingsActivity.this, R.string.access_image_error, Toast.LENGTH_LONG).show();
                ivPhoto.setImageResource(R.drawable.photo_default);
            }

            TextView tvTime = (TextView) row.findViewById(R.id.tv_time);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(reading.timestamp);
            // timestamp is read as epoch milliseconds and shown in the device time zone as
            // day-month-year with 24-hour time.
            String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
            tvTime.setText(date);

            TextView tvTagCode = (TextView) row.findViewById(R.id.tv_tag_code);
            tvTagCode.setText(reading.tagCode);

            TextView tvAccessName = (TextView) row.findViewById(R.id.tv_access_name);
            tvAccessName.setText(reading.accessName);

            TextView tvStateName = (TextView) row.findViewById(R.id.tv_state_name);
            // state 1 shows the on label and state 0 the off label; any other value leaves the
            // text unset.
            if (reading.state == 1) {
                tvStateName.setText(R.string.switch_on);
            } else if (reading.state == 0) {
                tvStateName.setText(R.string.switch_off);
            }

            TextView tvStatusMessage = (TextView) row.findViewById(R.id.tv_status_message);
            tvStatusMessage.setText(reading.statusMessage);

            return row;
        }
    }
}
