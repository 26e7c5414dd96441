/*
 * Lets the user pick a log or export file from a fixed folder on external storage, add notes, and
 * send the file's text to the server as an email report. Choosing a type in the first spinner
 * fills the second spinner with that folder's files. The send button requires both spinners to be
 * off position 0 before sendEmail runs. sendEmail reads the whole file into memory, wraps it with
 * the device serial number in a Report, and posts it asynchronously while a blocking progress
 * dialog is shown. The outcome is written into the emailResult banner.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import pt.telnotec.accesscontrolapp.Models.Report;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.LogFilesSpinnerAdapter;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportLogActivity extends AppCompatActivity {
    private String FUNCTION = "ReportLogActivity";
    /**
     * Result banner. sendEmail sets its text and background on a read error, and the network
     * callbacks also make it visible.
     */
    private TextView emailResult;
    private EditText additionalNotes;
    private Spinner spLogType;
    private Spinner spLogFile;
    private Button sendEmailButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_report_log);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        emailResult = (TextView) findViewById(R.id.tv_send_email_result);

        spLogType = (Spinner) findViewById(R.id.sp_log_type);
        spLogFile = (Spinner) findViewById(R.id.sp_log_file);

        additionalNotes = (EditText) findViewById(R.id.et_notes);
        sendEmailButton = (Button) findViewById(R.id.btn_send_email);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 of each spinner counts as no choice; in the type spinner it is the
                // prompt string. The file spinner is only checked once a type has been picked.
                if (spLogType.getSelectedItemPosition() == 0) {
                    Toast.makeText(ReportLogActivity.this, R.string.mustChooseLogFileType, Toast.LENGTH_LONG).show();
                } else if (spLogFile.getSelectedItemPosition() == 0){
                    Toast.makeText(ReportLogActivity.this, R.string.mustChooseLogFile, Toast.LENGTH_LONG).show();
                } else {
                    sendEmail();
                }
            }
        });

        setLogTypeSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills the type spinner with a prompt followed by two folder choices; the index of the
     * selected option decides which subfolder setLogSpinner lists.
     */
    private void setLogTypeSpinner() {
        String[] logTypeSpinnerOptions = {getString(R.string.chooseSpinnerFileType), getString(R.string.spinnerFileTypeOptionLog),
                getString(R.string.spinnerFileTypeOptionExports)};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, logTypeSpinnerOptions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLogType.setAdapter(spinnerAdapter);
        spLogType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0, the prompt, does nothing, so the file spinner keeps whatever list it
                // last had.
                if(i == 1){
                    setLogSpinner("/Logs");
                }
                else if (i == 2) {
                    setLogSpinner("/Exports");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

    }

    /**
     * Rebuilds the file spinner from the files in the chosen subfolder of the fixed
     * external-storage directory; for example, path "/Logs" lists that directory's Logs subfolder.
     */
    private void setLogSpinner(String path){
        String extraPath = Environment.getExternalStorageDirectory().toString()+"/BlueCAfullCAH"+path;
        File f = new File(extraPath);
        File[] files = f.listFiles();
        // listFiles returns null when the folder does not exist
        if (files == null) {
            files = new File[0];
        }
        // Sorts by file name in descending order because f2 is compared to f1; for "a.txt" and
        // "b.txt" the list starts with b.txt. An empty array gives an empty list.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return f2.getName().compareTo(f1.getName());
            }
        });
        LogFilesSpinnerAdapter logFilesSpinnerAdapter = new LogFilesSpinnerAdapter(this, Arrays.asList(files));
        spLogFile.setAdapter(logFilesSpinnerAdapter);
    }

    /**
     * Reads the selected file, builds the report and sends it; the click listener only calls it
     * after both spinners hold a real choice.
     */
    private void sendEmail(){
    //Hide Keyboard
    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Hides the soft keyboard opened by the notes field before the dialog and the result appear.
    imm.hideSoftInputFromWindow(additionalNotes.getWindowToken(), 0);

    // The cast needs the file adapter's selected item to be a File.
    File file = (File) spLogFile.getSelectedItem();
    StringBuilder text = new StringBuilder();

    try {
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line;

        // readLine strips line endings, so a newline is appended after every line, including the
        // last; a file with lines a and b becomes "a\nb\n".
        while ((line = br.readLine()) != null) {
            text.append(line);
            text.append('\n');
        }
        br.close();
    }
    catch (IOException e) {
        // A read failure marks the email as not sent without contacting the server; this path does
        // not change the banner's visibility.
        emailResult.setBackgroundResource(R.drawable.status_error_background);
        emailResult.setText(R.string.email_not_sent);

        e.printStackTrace();
        return;
    }


    String subject = "Report Log CA";
    // Body and attachment name both start with the device serial number: notes "door stuck" become
    // "<serial>: door stuck", and file x.log is sent as "<serial>_x.log".
    String body = Utils.getDeviceSerialNumber(this) + ": " + additionalNotes.getText().toString();
    String fileName = Utils.getDeviceSerialNumber(this) + "_" + file.getName();
    String fileContent = text.toString();

    Report report = new Report(subject,body,fileName,fileContent);

    final ProgressDialog progress = new ProgressDialog(ReportLogActivity.this);
    progress.setMessage(getString(R.string.loading_sending_email));
    // Back presses and outside touches cannot dismiss the dialog, so it stays until one of the
    // callbacks dismisses it.
    progress.setCancelable(false);
    progress.setCanceledOnTouchOutside(false);
    progress.show();

    Call<String> call = MemoryData.getInstance().getApi().sendReportViaEmail(report);
    call.enqueue(new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            // Any HTTP response lands here. Only a 2xx status is shown as sent; every other code
            // shows the not-sent message.
            progress.dismiss();

            emailResult.setVisibility(View.VISIBLE);
            if (response.isSuccessful()) {
                emailResult.setBackgroundResource(R.drawable.status_validated_ok_background);
                emailResult.setText(R.string.email_sent);
            } else {
                emailResult.setBackgroundResource(R.drawable.status_error_background);
                emailResult.setText(R.string.email_not_sent);
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            progress.dismiss();
            emailResult.setVisibility(View.VISIBLE);
            emailResult.setBackgroundResource(R.drawable.status_error_background);
            emailResult.setText(R.string.email_not_sent);
        }
    });
}

    public void setEmailResult(boolean result) {}
}
