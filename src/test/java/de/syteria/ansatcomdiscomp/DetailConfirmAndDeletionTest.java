/*
 * Opens order 1001 and checks that the driver's confirmation follows the three receipts sent to
 * the server. The order is then marked cancelled in the served data and fetched again through the
 * menu. The fifth VermOK acknowledges the deletion without a confirmation flag. The detail screen
 * stays open, strikes through the passenger and disables the booking buttons.
 */
package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.DetailHost.openDetail;
import static de.syteria.terminal.DetailHost.row;
import static de.syteria.terminal.DetailHost.select;
import static de.syteria.terminal.DetailHost.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.widget.TextView;

import de.syteria.terminal.DetailHost;
import de.syteria.terminal.TerminalHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailConfirmAndDeletionTest
{
    @Test
    public void openingANewOrderConfirmsItAndItsDeletionIsAcceptedWhileShown() throws Exception
    {
        TerminalHost host = DetailHost.host("PPC.AnonymisierungZeit", "0");
        try
        {
            startMain(host, 1001);
            DetailActivity d = openDetail(host, 1001);
            // The driver's confirmation follows the terminal's receipt (one each for 1001, 1002, 1003).
            List<String> ok = host.server.awaitReceived("VermOK", 4, 10000);
            // Four messages are expected: one receipt for each of 1001, 1002 and 1003, and then
            // the confirmation, which is at index 3.
            assertEquals(4, ok.size());
            assertTrue(ok.get(3), ok.get(3).contains("AuftragID=\"1001\"") && ok.get(3).contains("<AuftragBestaetigt>true</AuftragBestaetigt>"));

            // The dispatcher cancels the order; the next data fetch brings the deletion.
            host.edit("<Auftrag id=\"1001\"", "<Auftrag id=\"1001\" storniert=\"true\"");
            // clickMenuItem returns true only when the activity handled the menu item.
            assertTrue(shadowOf(d).clickMenuItem(R.id.menu_update));
            assertTrue(host.until(() -> host.server.received("VermOK").size() == 5, 15000));
            String geloescht = host.server.received("VermOK").get(4);
            // The deletion's acknowledgement names order 1001 but carries no AuftragBestaetigt
            // element, which is how it differs from the confirmation.
            assertTrue(geloescht, geloescht.contains("AuftragID=\"1001\"") && !geloescht.contains("AuftragBestaetigt"));

            // The cancelled order's first passenger name gets the strike-through paint flag.
            assertTrue(host.until(() -> (((TextView) row(d, 0).findViewById(R.id.text_gastname)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0, 5000));
            // The detail screen stays on top after the deletion instead of closing.
            assertEquals(host.top(), d);
            select(host, d, 0);
            // Once the order is cancelled, the new passenger, call and ticket print buttons are
            // all disabled for the selected row.
            assertFalse(d.findViewById(R.id.btnNeuePerson).isEnabled());
            assertFalse(d.findViewById(R.id.btnAnrufen).isEnabled());
            assertFalse(d.findViewById(R.id.btn_fkdruck).isEnabled());
        }
        finally
        {
            host.stop();
        }
    }
}
