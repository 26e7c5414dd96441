package pt.telnotec.accesscontrolapp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import pt.telnotec.accesscontrolapp.Models.OfflineTicket;
import pt.telnotec.accesscontrolapp.Models.OfflineValidRead;

@RunWith(RobolectricTestRunner.class)
public class OfflineDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ticketIsFoundByBarcodeOnlyForItsEventAndSession() {
        TicketDatabaseHelper tickets = new TicketDatabaseHelper(context);
        tickets.bulkInsertTickets(Arrays.asList(new OfflineTicket("T-100", 7, "VIP", 1),
                new OfflineTicket("T-200", 8, "General", 1)), 3, 11);

        OfflineTicket found = tickets.getTicketByBarcode("T-100", 3, 11);
        assertEquals("T-100", found.barcode);
        assertEquals(Integer.valueOf(7), found.IdsessaoSector);
        assertEquals("VIP", found.validationText);
        assertNull(tickets.getTicketByBarcode("T-100", 3, 12));
    }

    @Test
    public void readIsRecordedAndFoundAgainByBarcode() {
        AccessRecordDBHelper records = new AccessRecordDBHelper(context);
        long now = System.currentTimeMillis();
        records.insertRecordsBulk(Arrays.asList(
                new OfflineValidRead("T-100", 11, 4, 40, 7, 2, now, 1, now - 1000, "Gate A", 1, false)), 3);

        OfflineValidRead read = records.getRecordByBarcode("T-100", 3, 11);
        assertEquals(Integer.valueOf(4), read.doorId);
        assertEquals(Integer.valueOf(2), read.nin);
        assertEquals(now, read.Dtin);
        assertEquals("Gate A", read.doorName);
        assertEquals(1, read.getCurrentState());
        assertNull(records.getRecordByBarcode("T-999", 3, 11));
    }
}
