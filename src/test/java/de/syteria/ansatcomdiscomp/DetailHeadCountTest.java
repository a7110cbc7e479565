/*
 * Turns tariff data off, so the booking button opens a head count picker instead of the passenger
 * menu. The test sets Frau Schulze's count to 3 and checks the new row. It then triggers a data
 * exchange from the detail menu and checks that the billing return carries three persons at 9.0.
 */
package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.DetailHost.dialog;
import static de.syteria.terminal.DetailHost.dialogTexts;
import static de.syteria.terminal.DetailHost.openDetail;
import static de.syteria.terminal.DetailHost.rows;
import static de.syteria.terminal.DetailHost.select;
import static de.syteria.terminal.DetailHost.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import de.syteria.ansatcomdiscomp.activity.widgets.druckhelper.PersAnzahlDialog;
import de.syteria.terminal.DetailHost;
import de.syteria.terminal.TerminalHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailHeadCountTest
{
    /**
     * Without tariff data the driver sets a head count instead, and the order is billed at once.
     */
    @Test
    public void withoutTariffDataTheHeadCountIsChangedAndSent() throws Exception
    {
        // Settings are key/value pairs; PPC.Tarifdaten 0 switches tariff data off.
        TerminalHost host = DetailHost.host("PPC.Tarifdaten", "0", "PPC.AnonymisierungZeit", "0");
        try
        {
            startMain(host, 1001);
            DetailActivity d = openDetail(host, 1001);
            // Row 1 is Frau Schulze's booking.
            select(host, d, 1);
            d.findViewById(R.id.btnNeuePerson).performClick();
            String frage = dialogTexts(host);
            // The dialog ends with her ticket type (E) and her current count of 1.
            assertTrue(frage, frage.startsWith("Personenanzahl\nPersonenanzahl ändern ") && frage.endsWith("(E)\n1\nAbbrechen\nOK\n"));
            NumberPicker anzahl = dialog(host).findViewById(PersAnzahlDialog.NUMBERPICKER_ID);
            // The picker allows at most 15 persons.
            assertEquals(15, anzahl.getMaxValue());
            anzahl.setValue(3);
            host.answer(DialogInterface.BUTTON_POSITIVE);
            String shown = rows(d);
            // Worked number: 3 persons at 3.00 € each give the 9.00 € shown for ticket type E at
            // price level 2.
            assertTrue(shown, shown.contains("Frau Schulze\n+3\nE\n2\n9.00 €\n") && shown.contains("Frau Schulze\n-3\n"));

            assertTrue(shadowOf(d).clickMenuItem(R.id.menu_update));
            assertTrue(host.until(() -> !host.server.received("AbrRueck").isEmpty(), 15000));
            // Carriage returns are removed so that the expected snippets, joined with plain line
            // breaks, match.
            String abrechnung = host.server.received("AbrRueck").get(0).replace("\r", "");
            assertTrue(abrechnung, abrechnung.contains("<BuchungRueck BuchungsID=\"2002\">\n<Fahrkarte FahrgastID=\"1\">\n<AnzahlPersonen>3</AnzahlPersonen>"));
            // The XML carries the price as 9.0, unlike the 9.00 € shown on screen.
            assertTrue(abrechnung, abrechnung.contains("<FahrkartePreis>9.0</FahrkartePreis>"));
        }
        finally
        {
            host.stop();
        }
    }
}
