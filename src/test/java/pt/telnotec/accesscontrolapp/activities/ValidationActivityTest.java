package pt.telnotec.accesscontrolapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;

import accesscontrolserver.AccessControlServer;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.Models.TicketInfo;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;

/**
 * The validation screen and the ticket information result, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationActivityTest {

    @Rule
    public TemporaryFolder outbox = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private AccessControlServer server;
    private String token;

    @Before
    public void startServer() throws IOException {
        server = AccessControlServer.start(0, Paths.get("stubs/server/accesscontrolserver/data.json"), outbox.getRoot().toPath());
        System.setProperty(MemoryData.API_URL_PROPERTY, "http://127.0.0.1:" + server.port() + "/");
        token = MemoryData.getInstance().getApi().login(new LoginInfo("porteiro", "porta1", "app")).execute().body().token;
        Preferences.saveString(context, Preferences.ACCESS_TOKEN, token);
        Preferences.saveString(context, Preferences.USERNAME, "porteiro");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(MemoryData.API_URL_PROPERTY);
    }

    @Test
    public void ticketInfoFromTheServerIsShownInTheTicketsColour() throws IOException {
        // The intent TicketInfoActivity builds from the server's reply.
        TicketInfo info = MemoryData.getInstance().getApi().getTicketInfo("Bearer " + token, "1000000002").execute().body();
        Intent intent = new Intent(context, TicketInfoResultActivity.class);
        intent.putExtra(EnumBundleKeys.TAG_CODE.name(), "1000000002");
        intent.putExtra(EnumBundleKeys.TICKET_INFO.name(), info);
        TicketInfoResultActivity result = Robolectric.buildActivity(TicketInfoResultActivity.class, intent).setup().get();

        assertEquals("1000000002", ((TextView) result.findViewById(R.id.tv_tag_code)).getText().toString());
        TextView ticket = result.findViewById(R.id.tv_ticket_info);
        assertTrue(ticket.getText().toString(), ticket.getText().toString().contains("VIP - Dia 1"));
        assertEquals(0xFF4CAF50, ((ColorDrawable) ticket.getBackground()).getColor());

        result.findViewById(R.id.btn_Ok).performClick();
        assertTrue(result.isFinishing());
    }
}
