package de.syteria.androidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.Button;

import de.syteria.ansatcomdiscomp.DetailActivity;
import de.syteria.ansatcomdiscomp.MainActivity;
import de.syteria.terminal.DetailHost;
import de.syteria.terminal.PrintJob;
import de.syteria.terminal.PrinterStandIn;
import de.syteria.terminal.TerminalHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FkDruckActivityTest
{
    @Test
    public void printsATicketForAChosenDestinationOnThePrinterAndSendsItWithItsPrice() throws Exception
    {
        TerminalHost host = new TerminalHost();
        PrinterStandIn printer = new PrinterStandIn(host.app);
        try
        {
            // Settings are applied before startToMain, so the app starts with them already in
            // place.
            host.setting("PPC.Fahrkartendruck", "1");
            host.setting("PPC.FKDruckVerkaeufer", "0");
            // No storno window: the next upload sends the printed ticket.
            host.setting("PPC.StornoMinuten", "-1");
            host.startToMain();
            // until polls the condition for up to 30000 ms and returns whether it became true.
            assertTrue(host.until(() -> TerminalHost.texts(host.top().getWindow().getDecorView()).contains("2 Aufträge"), 30000));

            DetailHost.openDetail(host, 1001);
            PrintJob.openTicket(host, "Herr Müller", 1);
            PrintJob.chooseDestination(host, "Musterstadt", "Musterstadt Nord");
            Button btnPrint = host.top().findViewById(R.id.btnPrint);
            // The 2.10 € shown here must reappear as Preis="210" in the upload.
            assertEquals("Drucken 2.10 €", btnPrint.getText().toString());

            // No printer bonded yet.
            PrintJob.print(host);
            Dialog fehler = host.dialog();
            assertTrue(PrintJob.texts(fehler), PrintJob.texts(fehler).contains(
                    "Fehler beim Verbindungsaufbau zum Drucker: Drucker ein- und ausschalten, Bluetooth aktivieren!"));
            // The failed attempt must not have sent any data to the printer.
            assertEquals(0, printer.received().length);
            ((AlertDialog) fehler).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            printer.bond();
            Bitmap ticket = PrintJob.print(host);
            Dialog weiter = host.dialog();
            assertTrue(PrintJob.texts(weiter), PrintJob.texts(weiter).contains("Soll der Zuschlag ebenfalls gedruckt werden?"));
            PrintJob.assertPrinted(ticket, printer.received());
            ((AlertDialog) weiter).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            assertTrue(host.untilTop(DetailActivity.class, 10000));
            host.top().findViewById(de.syteria.ansatcomdiscomp.R.id.btnGoBack).performClick();
            assertTrue(host.untilTop(MainActivity.class, 10000));
            host.top().findViewById(de.syteria.ansatcomdiscomp.R.id.btnUpdate).performClick();
            // The upload runs in the background, so the test waits up to 30 s for the first
            // FKDruckInfo message.
            assertTrue(host.until(() -> !host.server.received("FKDruckInfo").isEmpty(), 30000));
            List<String> fkDruck = host.server.received("FKDruckInfo");
            // Passing the message as the assertion text shows it in full when a field is missing.
            assertTrue(fkDruck.get(0), fkDruck.get(0).contains(" FW=\"2001\" FG=\"1\" ")
                    && fkDruck.get(0).contains(" FK=\"902\" ") && fkDruck.get(0).contains(" Preis=\"210\" ")
                    && fkDruck.get(0).contains(" TZTextVon=\"Musterstadt ZOB\" TZTextNach=\"Musterstadt\" "));
        }
        finally
        {
            printer.stop();
            host.stop();
        }
    }
}
