/*
 * Edits the validation screen timeout stored in preferences. The field starts with the saved
 * value, or with Utils.timeoutScreenExit when none is saved. Pressing the button parses the text,
 * saves it, hides the keyboard and returns to ChooseEventActivity. The event list for that screen
 * is rebuilt from the JSON stored under EVENT_LIST.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

public class ConfigurationActivity extends BaseActivity {

    private Button btnChoose;
    private EditText etTimeoutValidation;
    private String FUNCTION = "ConfigurationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.fragment_configuration, null, false);
        frame.removeAllViews();
        frame.addView(contentView);

        etTimeoutValidation = (EditText) contentView.findViewById(R.id.et_set_timeout_validation);
        btnChoose = (Button) contentView.findViewById(R.id.btn_set_configuration);

        // The stored number is shown as decimal text, so a saved 30 appears as "30".
        int value = Preferences.getInt(this, Preferences.VALIDATION_SCREEN_TIMEOUT, Utils.timeoutScreenExit);
        etTimeoutValidation.setText("" + value);

        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log line is written before parsing. Text that is empty or not an integer
                // is rejected after it is logged, and nothing is saved.
                Utils.logToFile(FUNCTION, "Configuration Changed");
                int timeout;
                try {
                    // Any int that parseInt accepts is saved as is, including zero or negative
                    // values. Text such as "12s", or digits beyond the int range, throws and is
                    // rejected.
                    timeout = Integer.parseInt(etTimeoutValidation.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(ConfigurationActivity.this, "Invalid value", Toast.LENGTH_SHORT).show();
                    return;
                }
                Preferences.saveInt(ConfigurationActivity.this, Preferences.VALIDATION_SCREEN_TIMEOUT,
                        timeout);

                // The keyboard is hidden using the field's window token before the screen is left.
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etTimeoutValidation.getWindowToken(), 0);

                Toast.makeText(ConfigurationActivity.this, "Saved", Toast.LENGTH_SHORT).show();

                //Goes back to event selection
                Gson gson = new Gson();
                // The event list is rebuilt from stored JSON rather than kept in memory;
                // ChooseEventActivity finishes at once if this yields a null bundle or null
                // events.
                EventListBundle eventListBundle = gson.fromJson(
                        Preferences.getString(ConfigurationActivity.this, Preferences.EVENT_LIST, ""),
                        EventListBundle.class);

                Intent i = new Intent(ConfigurationActivity.this, ChooseEventActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.EVENT_LIST.name(), eventListBundle);
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {
        // Checks the configuration menu item on every resume.
        setNavItemChecked(R.id.nav_config);
        super.onResume();
    }
}
