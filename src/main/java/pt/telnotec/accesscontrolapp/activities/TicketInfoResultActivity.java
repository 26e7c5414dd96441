/*
 * Reads the tag code and ticket info from the intent and closes at once when either is missing.
 * Otherwise it shows the code, renders the ticket's decoded HTML and paints the text with the
 * ticket's colour; any failure there is logged and replaced by an error text on the error
 * background. OK just closes the screen.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.TicketInfo;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.Utils;

/**
 * Shows the ticket information that TicketInfoActivity and TicketInfoMenuActivity got for a tag
 * code: the page the server sends as Base64 HTML, on the ticket's colour.
 */
public class TicketInfoResultActivity extends AppCompatActivity {

    private String FUNCTION = "TicketInfoResultActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String tagCode = getIntent().getStringExtra(EnumBundleKeys.TAG_CODE.name());
        TicketInfo ticketInfo = (TicketInfo) getIntent().getSerializableExtra(EnumBundleKeys.TICKET_INFO.name());
        // Checked before setContentView, so a screen opened without both extras never inflates its
        // layout.
        if (tagCode == null || ticketInfo == null) {
            finish();
            return;
        }

        setContentView(R.layout.fragment_ticket_info_result);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.ticketInfoTitle);
        }

        TextView tvTagCode = (TextView) findViewById(R.id.tv_tag_code);
        TextView tvTicketInfo = (TextView) findViewById(R.id.tv_ticket_info);
        Button btnOk = (Button) findViewById(R.id.btn_Ok);

        tvTagCode.setText(tagCode);

        try {
            // Decoded as the session info page is: Base64 of UTF-8 HTML.
            byte[] base64DecodedData = Base64.decode(ticketInfo.strHtml, Base64.DEFAULT);
            String htmlData = new String(base64DecodedData, "UTF-8");
            tvTicketInfo.setText(Html.fromHtml(htmlData));
            // parseColor throws on a colour string it cannot read; the HTML set just above is then
            // overwritten by the error text in the catch.
            tvTicketInfo.setBackgroundColor(Color.parseColor(ticketInfo.Color));
        } catch (Exception e) {
            // Logging the tag code lets a failed lookup be matched to the read that caused it.
            Utils.logToFile(FUNCTION, "Ticket info not shown for tagCode=" + tagCode + ": " + e);
            tvTicketInfo.setText(R.string.errorGettingTicketInfo);
            tvTicketInfo.setBackgroundResource(R.drawable.status_error_background);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
