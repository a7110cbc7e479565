/*
 * Walks the ticket issue path from the detail screen of order 1001. The test selects the first
 * row, picks the first ticket and then FAHRKARTE in two dialogs, and checks the extras of the
 * FkDruckActivity that opens. Issuing in that activity brings the result back to the detail
 * screen, where the row shows a cancel icon. Cancelling through that icon's dialog must leave
 * STOP_FKDRUCK_TIMER unset. Going back to the main screen and pressing Update must then send an
 * AbrRueck for order 1001. Dialog contents are compared as the newline-joined string that
 * dialogTexts returns.
 */
package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.DetailHost.choose;
import static de.syteria.terminal.DetailHost.dialogTexts;
import static de.syteria.terminal.DetailHost.openDetail;
import static de.syteria.terminal.DetailHost.row;
import static de.syteria.terminal.DetailHost.select;
import static de.syteria.terminal.DetailHost.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.syteria.androidutils.FkDruckActivity;
import de.syteria.terminal.DetailHost;
import de.syteria.terminal.TerminalHost;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.init.SyteriaFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailTicketPrintTest
{
    /**
     * Tickets are issued without a printer (print mode 2). Herr Müller has an adult ticket with
     * surcharge and a child ticket.
     */
    @Test
    public void printOpensTheTicketScreenForResultAndAnIssuedTicketCanBeCancelled() throws Exception
    {
        TerminalHost host = DetailHost.host("PPC.Fahrkartendruck", "2", "PPC.AnonymisierungZeit", "0");
        try
        {
            startMain(host, 1001);
            DetailActivity d = openDetail(host, 1001);
            // Selecting row 0 is required before the print button, because the ticket dialog lists
            // the tickets of the selected row's passenger.
            select(host, d, 0);
            d.findViewById(R.id.btn_fkdruck).performClick();
            assertEquals("Welche Fahrkarte soll gedruckt werden?\nHerr Müller\nEinzelfahrkarte(E) 3.00 €\nEinzelzuschlag(z) 1.00 €\nEinzelfahrkarte(K) 1.80 €\nAbbrechen\n",
                    dialogTexts(host));
            // Index 0 takes the first ticket listed, the adult ticket that comes with a surcharge.
            // That is why a second dialog follows, asking which of the two to issue.
            choose(host, 0);
            assertEquals("Fahrkarte oder Zuschlag?\nFAHRKARTE\nZUSCHLAG\nAbbrechen\nZurück\n", dialogTexts(host));
            choose(host, 0);

            assertTrue(host.untilTop(FkDruckActivity.class, 5000));
            // These extras are what FkDruckActivity receives: order id, server name, booking 2001,
            // running number 1 and the kind as the literal FAHRKARTE. Some keys contain spaces and
            // must match exactly.
            Bundle extras = host.top().getIntent().getExtras();
            assertEquals(1001, extras.getInt("AuftragPs"));
            assertEquals(TerminalHost.VDV_SERVER, extras.getString("VdvServerName"));
            assertEquals(2001, extras.getInt("FahrtwunschPs"));
            assertEquals(1, extras.getInt("Fahrtwunsch LfdNr"));
            assertEquals("FAHRKARTE", extras.getString("Fahrkartenart Fahrkarte/Zuschlag"));

            // Issue the ticket, not the surcharge; the result goes back to the detail screen.
            host.top().findViewById(de.syteria.androidutils.R.id.btnPrint).performClick();
            // step runs pending work so that the follow-up dialog is showing before answer presses
            // its negative button.
            host.step();
            host.answer(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(host.untilTop(DetailActivity.class, 5000));
            // After an issue, the right-hand tariff icon becomes visible with the
            // printable_not_butstornierbar drawable, and clicking it opens the storno dialog.
            ImageView storno = row(d, 0).findViewById(R.id.imagePreisstufeRight);
            assertEquals(View.VISIBLE, storno.getVisibility());
            assertEquals(R.drawable.printable_not_butstornierbar, shadowOf(storno.getDrawable()).getCreatedFromResId());

            storno.performClick();
            assertEquals("Storno\nÜbernehmen und zurückmelden\nAbbrechen\n", dialogTexts(host));
            // Here the negative button carries out the cancellation, not the positive one.
            host.answer(DialogInterface.BUTTON_NEGATIVE);
            // Cancelled: the ticket upload, held for the storno, goes on by the timer.
            assertFalse(SyteriaFactory.getInstance().getTimerFlags().contains(TimerFlag.STOP_FKDRUCK_TIMER));

            // The issued ticket made the order ready for billing when the driver leaves it.
            d.findViewById(R.id.btnGoBack).performClick();
            assertTrue(host.untilTop(MainActivity.class, 5000));
            host.top().findViewById(R.id.btnUpdate).performClick();
            // The wait polls the messages the server has received for up to 15000 ms until an
            // AbrRueck arrives. The first one must then name order 1001.
            assertTrue(host.until(() -> !host.server.received("AbrRueck").isEmpty(), 15000));
            assertTrue(host.server.received("AbrRueck").get(0).contains("<ASTAbrechnung AuftragID=\"1001\""));
        }
        finally
        {
            host.stop();
        }
    }
}
