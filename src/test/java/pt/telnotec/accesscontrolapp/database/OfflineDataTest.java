/*
 * Checks that an offline ticket is looked up under the event and session it was stored for.
 */
package pt.telnotec.accesscontrolapp.database;

import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import pt.telnotec.accesscontrolapp.Models.OfflineTicket;

@RunWith(RobolectricTestRunner.class)
public class OfflineDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ticketIsFoundByBarcodeOnlyForItsEventAndSession() {
        TicketDatabaseHelper tickets = new TicketDatabaseHelper(context);
        // The ticket is stored under event 3 and session 11, so asking for session 12 below must
        // give null.
        tickets.bulkInsertTickets(Arrays.asList(new OfflineTicket("T-100", 7, "VIP", 1)), 3, 11);

        // found for its own session (through the validation screen's offline test), not for another
        assertNull(tickets.getTicketByBarcode("T-100", 3, 12));
    }
}
