/*
 * Checks whether the server is reachable and shows the outcome in a coloured banner. A test runs
 * as soon as the screen opens and again on each tap of the test-again button. Each run shows a
 * blocking progress dialog until the asynchronous call returns. Both callbacks funnel into
 * setResult, which logs the outcome and updates the banner.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestConnectivityActivity extends AppCompatActivity {
    private String FUNCTION = "TestConnectivityActivity";

    private TextView testResult;
    private Button btnTestAgain;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_test_connectivity);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        testResult = (TextView) findViewById(R.id.tv_test_connectivity_result);

        btnTestAgain = (Button) findViewById(R.id.btn_test_again);
        btnTestAgain.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                testConnectivity();
            }
        });

        testConnectivity();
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
     * Issues the connectivity request without checking network state first, so being offline
     * surfaces through onFailure as a failed test.
     */
    private void testConnectivity() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.loading_testing_connectivity));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        Call<String> call = MemoryData.getInstance().getApi().testConnectivity();
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                progress.dismiss();
                // Success needs a 2xx status and a body exactly equal to "Connected". Calling
                // equals on the literal makes a null body count as failure rather than throw.
                if (response.isSuccessful() && "Connected".equals(response.body())) {
                    setResult(true);
                } else {
                    setResult(false);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progress.dismiss();
                setResult(false);
            }
        });
    }

    /**
     * Private helper taking a boolean; it is distinct from the Activity setResult methods, which
     * take an int result code.
     */
    private void setResult(boolean successful) {
        Utils.logToFile(FUNCTION, "TestConnectivity called with result hasConnectivity=" + successful);
        // The banner is made visible on every call, and both branches set background and text, so
        // a previous result is fully replaced.
        testResult.setVisibility(View.VISIBLE);
        if (successful) {
            testResult.setBackgroundResource(R.drawable.status_validated_ok_background);
            testResult.setText(R.string.test_connectivity_ok);
        } else {
            testResult.setBackgroundResource(R.drawable.status_error_background);
            testResult.setText(R.string.test_connectivity_nok);
        }
    }

}
