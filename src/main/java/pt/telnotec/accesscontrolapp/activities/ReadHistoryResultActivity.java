/*
 * Shows the result of a tag lookup: the tag code, the holder's name and photo, a colour-coded
 * access log, and either a status banner or an error state. The data arrives through the intent
 * built by newInstance, is read once in onCreate and is drawn by parseResult. After confirmation,
 * the reset button asks the server to clear the tag's data and logs and then repeats the lookup.
 * Each outcome of those requests other than a 401 is shown by launching this screen again through
 * newInstance, with the new result or null; a 401 sends the user to log in instead.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.telnotec.accesscontrolapp.Models.TagDataAndHistory;
import pt.telnotec.accesscontrolapp.Models.TagHistory;
import pt.telnotec.accesscontrolapp.Models.TagUser;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.network.StatusCodes;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Displays Clients Information.
 */
public class ReadHistoryResultActivity extends AppCompatActivity {
    /**
     * Intent extra key written by newInstance and read back in onCreate; both sides must use the
     * same three keys.
     */
    private static final String ARG_PARAM1 = "tag_history_info";
    private String tagCode;
    private String FUNCTION = "ReadHistoryResultActivity";
    /**
     * Scopes the reset and reload requests; read with a default of 0 when the extra is missing.
     */
    private Integer eventId;
    private static final String ARG_PARAM2 = "tag_code";
    private static final String ARG_PARAM3 = "event_id";

        // Layout components
    private Button btnOk, btnCleanTag;
    private ImageView ivPhoto;
    private TextView tvName, tvTagCode, tvLogs, tvPermissionStatus;
    /**
     * Null when the lookup failed, in which case parseResult shows the error state.
     */
    private TagDataAndHistory tagDataAndHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_read_history_result);

        // Without extras every field stays null, so parseResult shows the error state with an
        // empty tag code.
        if (getIntent().getExtras() != null) {
            tagDataAndHistory = (TagDataAndHistory) getIntent().getSerializableExtra(ARG_PARAM1);
            tagCode = getIntent().getStringExtra(ARG_PARAM2);
            eventId = getIntent().getIntExtra(ARG_PARAM3, 0);
        }


        btnOk = (Button) findViewById(R.id.btn_Ok);
        btnCleanTag = (Button) findViewById(R.id.btn_clean_tag);
        tvPermissionStatus = (TextView) findViewById(R.id.tv_permission_status);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        tvTagCode = (TextView) findViewById(R.id.tv_tag_code);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvLogs = (TextView) findViewById(R.id.tv_logs);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK simply leaves the screen, the same as the back button.
                onBackPressed();
            }
        });

        btnCleanTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReadHistoryResultActivity.this);
                // The dialog cannot be cancelled, so it closes only through one of its two
                // buttons, and only the confirming button sends the reset request.
                builder.setCancelable(false);

                builder.setTitle("Reset Tag")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Tem a certeza que deseja remover o estado dos acessos, dados de utilizador e histórico associados a esta tag?")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                clearTagDataAndLogs();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });
        parseResult();
    }

    /**
     * Static launcher that both screens use to show a result. A null tagDataAndHistory is accepted
     * and means the lookup failed. eventId must be non-null because putInt unboxes it.
     */
    public static void newInstance(Context ctx, TagDataAndHistory tagDataAndHistory, String tagCode, Integer eventId) {
        Intent intent = new Intent(ctx, ReadHistoryResultActivity.class);
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, tagDataAndHistory);
        args.putString(ARG_PARAM2, tagCode);
        args.putInt(ARG_PARAM3, eventId);
        intent.putExtras(args);
        // With CLEAR_TOP, if a result screen is already in the task, it and everything above it
        // are finished, and a fresh instance receives the new data instead of a second copy being
        // stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);

    }

    /**
     * This functions is called to update the screen information
     * The information is added dynamically
     */
    private void parseResult() {
        /*
        1) Tag Code
        2) Name or "Não registado"
        3) Photo or default photo
        4) Logs
        5) Permission status
         */

        //Tag Code
        tvTagCode.setText(tagCode);

        // Name and log are emptied rather than hidden. Reset is hidden because there is no loaded
        // tag data to clear.
        if (tagDataAndHistory == null) {
            //if result is null, present error
            tvName.setText("");
            tvLogs.setText("");
            btnCleanTag.setVisibility(View.GONE);
            ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);
            tvPermissionStatus.setText(getString(R.string.generic_error_reading));
            tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
            tvPermissionStatus.setVisibility(View.VISIBLE);
        } else {
            //if result is not null, show information
            tvName.setText("");
            tvLogs.setText("");
            // Name, log and photo are reset before filling, so only this result's values show; the
            // log is appended line by line below, so it must start empty.
            ivPhoto.setImageResource(R.drawable.photo_default);

            // StatusCodes maps the server status to a case. SUCCESS draws the data.
            // TAG_NOT_IN_DATABASE and every other code hide the name and the reset button and show
            // a red banner; the two differ only in the banner text.
            StatusCodes code = StatusCodes.getStatusCode(tagDataAndHistory.status);
            switch (code) {
                case SUCCESS:
                    // This default stays unless a field named Nome is found below.
                    tvName.setText("Não registado"); // default name

                    //Image and Name
                    //if result contains information about user, update image and name if they exist
                    for (TagUser.UserData userData : tagDataAndHistory.userData.userDataList) {
                        if (userData.fieldname.equals("Foto")) {
                            try {
                                //update image
                                String encodedDataString = userData.value;
                                // Strips a JPEG or PNG data-URI prefix so that only the Base64
                                // payload is decoded; a value without either prefix is decoded as
                                // it is.
                                encodedDataString = encodedDataString.replace("data:image/jpeg;base64,", "");
                                encodedDataString = encodedDataString.replace("data:image/png;base64,", "");
                                byte[] imageAsBytes = Base64.decode(encodedDataString.getBytes(), Base64.DEFAULT);
                                ivPhoto.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                            } catch (Exception e){
                                e.printStackTrace();
                                //if image cannot be updated we show a toast with an error messages
                                Toast.makeText(this, R.string.access_image_error, Toast.LENGTH_LONG).show();
                                ivPhoto.setImageResource(R.drawable.photo_default);
                            }
                        } else if (userData.fieldname.equals("Nome")) {
                            //update name
                            tvName.setText(userData.value);
                        }
                    }
                    //Log
                    for (TagHistory tagHistory: tagDataAndHistory.tagHistoryList){
                        // The raw server string is kept as a fallback and is shown as it is if
                        // parsing fails.
                        String timeStamp = tagHistory.timestamp;
                        try {
                            // The server format has a T separator and milliseconds; the display
                            // drops the year and the milliseconds, so a time part of 14:05:09.250
                            // shows as day-month 14:05:09. Both formatters use the device's
                            // default time zone, so the clock time is not shifted.
                            SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            Date date = sdfServer.parse(tagHistory.timestamp);
                            SimpleDateFormat sdfApp = new SimpleDateFormat("dd-MM HH:mm:ss");
                            timeStamp = sdfApp.format(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        StringBuilder sb = new StringBuilder();
                        // Status 000 draws the entry in green; any other status draws it in red.
                        if (tagHistory.status.equals("000")){
                            sb.append("<p><font color=\"#007F00\">->");
                        } else {
                            sb.append("<p><font color=\"#FF0000\">->");
                        }
                        sb.append((timeStamp+ ": <b>" + tagHistory.operation+ "</b> com <b>" + tagHistory.statusDescription + "</b>"));
                        // The door and user clauses are added only when the server supplied them.
                        if (tagHistory.doorName!= null){
                            sb.append((" na porta: " + tagHistory.doorName));
                        }
                        if (tagHistory.systemUser!= null){
                            sb.append((" efectuada(o) por: " + tagHistory.systemUser));
                        }
                        sb.append("</font></p>\n");
                        // fromHtml turns each entry into styled text appended after the previous
                        // one, which keeps the server's list order.
                        tvLogs.append(Html.fromHtml(sb.toString()));
                    }
                    // On success the banner is hidden; the log itself shows each access outcome.
                    tvPermissionStatus.setVisibility(View.GONE);
                    break;
                case TAG_NOT_IN_DATABASE:
                    tvName.setVisibility(View.GONE);
                    btnCleanTag.setVisibility(View.GONE);
                    ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);
                    tvPermissionStatus.setText("Utilizador não encontrado");
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    tvPermissionStatus.setVisibility(View.VISIBLE);
                    break;
                default:
                    tvName.setVisibility(View.GONE);
                    btnCleanTag.setVisibility(View.GONE);
                    ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);
                    tvPermissionStatus.setText(getString(R.string.generic_error_reading));
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    tvPermissionStatus.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void clearTagDataAndLogs() {
        //verifies if there is internet connection before request
        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        //show loading dialog
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_clearing_tag_data_and_logs));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
        // The reset is scoped to this event and tag code, using the same bearer token as the
        // lookups.
        Call<String> call = MemoryData.getInstance().getApi().clearTagDataAndLogs(authorization, eventId, tagCode);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                progress.dismiss();
                // Any response other than 401 counts as done, and its body is not read. The lookup
                // is then repeated so that the screen shows the tag's state after the reset.
                if (response.code() == 401) {
                    Utils.gotToLogin(ReadHistoryResultActivity.this);
                } else {
                    Utils.logToFile(FUNCTION, "clearTagDataAndLogs with success for tagCode="+tagCode);
                    getTagDataAndHistory(tagCode);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progress.dismiss();
                Utils.logToFile(FUNCTION, "clearTagDataAndLogs with error for tagCode="+tagCode);
                // A transport failure opens a fresh result screen with null data, that is, the
                // generic error state.
                ReadHistoryResultActivity.newInstance(ReadHistoryResultActivity.this, null, tagCode, eventId);
            }
        });
    }

    /**
     * Reloads through the same endpoint as ReadHistoryActivity, scoped by the stored eventId. The
     * result replaces this screen through newInstance, and a null body or a failure gives the
     * error state.
     */
    public void getTagDataAndHistory(final String tagCode) {
        //verifies if there is internet connection before request
        if (!NetworkUtils.checkInternetConnection(this)) {
            NetworkUtils.showNoInternetConnection(this);
            return;
        }

        //show loading dialog
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_get_tag_data_and_history));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
        Call<TagDataAndHistory> call = MemoryData.getInstance().getApi().getTagDataAndHistory(authorization, eventId, tagCode);
        call.enqueue(new Callback<TagDataAndHistory>() {
            @Override
            public void onResponse(Call<TagDataAndHistory> call, Response<TagDataAndHistory> response) {
                progress.dismiss();
                if (response.code() == 401) {
                    Utils.gotToLogin(ReadHistoryResultActivity.this);
                } else {
                    ReadHistoryResultActivity.newInstance(ReadHistoryResultActivity.this, response.body(), tagCode, eventId);
                }
            }

            @Override
            public void onFailure(Call<TagDataAndHistory> call, Throwable t) {
                progress.dismiss();
                ReadHistoryResultActivity.newInstance(ReadHistoryResultActivity.this, null, tagCode, eventId);
            }
        });
    }
}
