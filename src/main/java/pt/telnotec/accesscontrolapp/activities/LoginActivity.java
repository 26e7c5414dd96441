/*
 * Collects a username and password and signs the user in, offline against stored event users when
 * there is no connection, otherwise through the remote login call. The button and the keyboard
 * action both run validateFields first, then login, which picks the path. Every success ends in
 * loginSuccessful, which saves the username, token and access level to Preferences. That method
 * then opens the event chooser or the access chooser, depending on how many events the user has,
 * and passes the event data both in the intent and in preferences. The form is inflated into the
 * frame supplied by BaseActivity.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.Models.LoginResult;
import pt.telnotec.accesscontrolapp.Models.LoginUser;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.database.OfflineConfigDbHelper;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends BaseActivity {


    // UI references.
    private AutoCompleteTextView usernameView;
    private EditText mPasswordView;
    private Button btLogin;
    /**
     * Tag passed to Utils.logToFile for every login log line.
     */
    private String FUNCTION = "LoginActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Fill content with this layout.
        View contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_login, null, false);

        //Remove all views from FrameLayout and put this instead
        frame.removeAllViews();
        // Views already in the frame are dropped first, so the login form becomes its only
        // content.
        frame.addView(contentView);

        // Set up the login form.
        usernameView = (AutoCompleteTextView) contentView.findViewById(R.id.username);
        mPasswordView = (EditText) contentView.findViewById(R.id.password);
        btLogin = (Button) contentView.findViewById(R.id.btn_login);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Responds to the custom login action id or to IME_NULL. Returning true consumes
                // the event even when validation fails.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    if (validateFields()) {
                        login();
                    }
                    return true;
                }
                return false;
            }
        });

        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateFields()) {
                    login();
                }
            }
        });
    }



    @Override
    public void onResume() {

        // Marks the login entry in the navigation before the base resume runs.
        setNavItemChecked(R.id.nav_login);
        super.onResume();
    }


    /**
     * Checks if username and password were introduced.
     * @return True if the username and password aren't empty.
     */
    private boolean validateFields() {
        // Reset errors.
        usernameView.setError(null);
        mPasswordView.setError(null);

        // Check for a valid username.
        if (TextUtils.isEmpty(usernameView.getText().toString())) {
            // The username is checked first and the method stops here when it is empty, so only
            // one field shows an error at a time.
            usernameView.setError(getString(R.string.error_field_required));

            usernameView.requestFocus();
            return false;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(mPasswordView.getText().toString())) {
            mPasswordView.setError(getString(R.string.error_field_required));

            mPasswordView.requestFocus();
            return false;
        }

        return true;
    }


    /**
     * Validates login, against local storage when there is no internet connection,
     * otherwise online.
     */
    private void login() {

        //Hide the virtual keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any dialog, error or navigation, so it does not cover
        // them.
        imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);

        final String username = usernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        //  Check if internet connection is available
        if (!NetworkUtils.checkInternetConnection(this)) {

            //Internet not available

            OfflineConfigDbHelper offlineConfigDbHelper = new OfflineConfigDbHelper(this);
            List<Event> events = offlineConfigDbHelper.getEvents();

            //Check if it's a fullCAH or not
            if ("fullCAH".equals("fullCAH") && events != null && events .size() != 0) {

                //It's a fullCAH and has events
                List<Event> userEvents = new ArrayList<>();
                boolean userFound = false;
                int userAccessLevel = 0;

                //Iterate over events in local storage
                for (Event event : events) {
                    // Users are read per event, so the same user can match in several events.
                    List<LoginUser> users = offlineConfigDbHelper.getLoginUsersByEvent(event.eventId);

                    //Iterate over users in local storage
                    for (LoginUser user : users) {

                        //Check if the username and password match
                        if (username.toLowerCase().equals(user.username.toLowerCase()) && password.equals(user.password)) {

                            //Check if the user belongs to that event
                            if (event.eventId == user.eventId) {
                                //The user belongs to the event,
                                //add to userEvents list
                                userEvents.add(event);
                            }
                            userFound = true;
                            userAccessLevel = user.accessLevel;
                            // The break leaves only the inner user loop, so scanning goes on with
                            // the next event. userEvents collects every matching event, and
                            // userAccessLevel ends up holding the value from the last match.
                            break;
                        }
                    }
                }
                // When no stored user matches, execution continues to the online request below.
                if (userFound) {
                    Utils.logToFile(FUNCTION, "Login in offline success for user: " + username);
                    // offlineToken is passed as the token; since it is non-null, loginSuccessful
                    // saves it like a server token.
                    loginSuccessful(username, "offlineToken", userAccessLevel, userEvents);
                    return;
                }
            } else {

                //It's not a fullCAH or doesn't have events
                NetworkUtils.showNoInternetConnection(this);
                return;
            }
        }

        //Online login
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_logging_the_user));
        // The user cannot dismiss the dialog; both callbacks below dismiss it, so it stays up
        // until the request ends.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        //Retro fit 2
        Call<LoginResult> call = MemoryData.getInstance().getApi().login(
                new LoginInfo(username, password, "app"));

        // enqueue runs the request asynchronously. Retrofit delivers the callbacks on the Android
        // main thread, so the views can be touched directly.
        call.enqueue(new retrofit2.Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                progress.dismiss();

                if (response.isSuccessful()) {
                    Utils.logToFile(FUNCTION, "Login success for user: " + username);
                    loginSuccessful(username, response.body().token, response.body().accessLevel,
                            response.body().eventsList);
                } else {
                    // Any non-successful response is shown as an incorrect password, whatever its
                    // status code.
                    mPasswordView.setError(getString(R.string.error_incorrect_password));
                    mPasswordView.requestFocus();
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                Utils.logToFile(FUNCTION, "Login failure for user: " + username);
                progress.dismiss();
                // Network errors show the same incorrect-password message as a rejected login.
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        });
    }

    /**
     * Successful login, save data and redirect to the next activity.
     *
     * @param username username that made user login.
     * @param token access token of the login.
     * @param accessLevel accessLevel that the user has.
     * @param eventsList list of events the user has access to.
     */
    private void loginSuccessful(String username, String token, int accessLevel, List<Event> eventsList) {
        Preferences.saveString(this, Preferences.USERNAME, username);
        // The chosen session is reset to -1 on every login, even when the user turns out to have
        // no events.
        Preferences.saveInt(this, Preferences.CHOSEN_SESSION_ID, -1);

        // No events associated with this user, show message
        if (eventsList == null || eventsList.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.nav_item_login)).setIcon(
                    android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.user_without_active_events_msg))
                    .setPositiveButton(getString(R.string.confirm_btn),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {

            // A null token leaves any previously saved token in place.
            if (token != null ) {
                Preferences.saveString(this, Preferences.ACCESS_TOKEN, token);
            }

            //Store access level of where user is logged in
            Preferences.saveInt(this, Preferences.ACCESS_LEVEL, accessLevel);

            // Two or more events go to ChooseEventActivity; exactly one goes straight to
            // ChooseAccessActivity. For example, with three events the whole list is stored as
            // JSON under EVENT_LIST.
            if (eventsList.size() > 1) {

                //More than one event, go to choose which event
                Gson gson = new Gson();
                // The list is stored as JSON in preferences and also passed as an intent extra, so
                // both carry the same events.
                String json = gson.toJson(new EventListBundle(eventsList));
                Preferences.saveString(this, Preferences.EVENT_LIST, json);

                Intent i = new Intent(LoginActivity.this, ChooseEventActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.EVENT_LIST.name(), new EventListBundle(eventsList));
                startActivity(i);
            } else {

                //Only one event, go directly to choose access
                Gson gson = new Gson();
                // With a single event, get(0) is the only entry. It is saved as JSON under EVENT
                // and also passed in the intent.
                String json = gson.toJson(eventsList.get(0));
                Preferences.saveString(this, Preferences.EVENT, json);

                Intent i = new Intent(LoginActivity.this, ChooseAccessActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.EVENT.name(), eventsList.get(0));
                startActivity(i);
            }
        }
    }

}
