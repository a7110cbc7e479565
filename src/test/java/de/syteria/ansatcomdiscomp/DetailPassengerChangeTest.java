/*
 * Changes the passengers of order 1001 through the booking menu. Frau Schulze is marked as not
 * shown up. Herr Müller's child ticket is marked as not shown up and then as shown up after all. A
 * new passenger is added from Herr Müller's adult ticket with surcharge. Each step is checked
 * against the row texts and each confirmation against the dialog texts. Going back to the main
 * list and updating then sends a billing return, which must hold zero persons for Frau Schulze,
 * the restored child ticket and the new passenger with ID 201.
 */
package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.DetailHost.choose;
import static de.syteria.terminal.DetailHost.dialogTexts;
import static de.syteria.terminal.DetailHost.openDetail;
import static de.syteria.terminal.DetailHost.rows;
import static de.syteria.terminal.DetailHost.select;
import static de.syteria.terminal.DetailHost.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import de.syteria.terminal.DetailHost;
import de.syteria.terminal.TerminalHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailPassengerChangeTest
{
    /**
     * Order 1001: Herr Müller (adult with surcharge, child) boards first, Frau Schulze (adult) second.
     */
    @Test
    public void passengerNotShownUpShownUpAfterAllAndNewPassengerAreStoredAndSent() throws Exception
    {
        TerminalHost host = DetailHost.host("PPC.AnonymisierungZeit", "0");
        try
        {
            startMain(host, 1001);
            DetailActivity d = openDetail(host, 1001);
            String shown = rows(d);
            assertTrue(shown, shown.contains("#0\n") && shown.contains("Herr Müller") && shown.contains("Frau Schulze"));

            // Frau Schulze has one ticket: not shown up is asked once more and confirmed.
            select(host, d, 1);
            d.findViewById(R.id.btnNeuePerson).performClick();
            // With nothing marked as not shown up yet, the menu has no "Fahrgast doch erschienen"
            // entry.
            assertEquals("Buchung ändern\nFahrgast nicht erschienen\nNeuer Fahrgast\nAbbrechen\n", dialogTexts(host));
            choose(host, 0);
            assertTrue(dialogTexts(host).contains("Ist Frau Schulze (E) nicht erschienen?"));
            host.answer(DialogInterface.BUTTON_POSITIVE);
            // Marked as not shown up, her ticket counts 0 persons at 0.00 €.
            assertTrue(rows(d), rows(d).contains("Frau Schulze\n+0\nE\n2\n0.00 €"));

            // Herr Müller's child: not shown up (chosen from his two tickets), then shown up after all.
            select(host, d, 0);
            d.findViewById(R.id.btnNeuePerson).performClick();
            // Index 0 is "Fahrgast nicht erschienen"; with two tickets the next dialog asks which
            // one.
            choose(host, 0);
            assertTrue(dialogTexts(host).contains("Fahrgast nicht erschienen\nHerr Müller\nEinzelfahrkarte(E) 3.00 €"));
            // Index 1 in his ticket list is the child ticket (K).
            choose(host, 1);
            assertTrue(rows(d), rows(d).contains("+0\nK\n2\n0.00 €"));
            d.findViewById(R.id.btnNeuePerson).performClick();
            // Now that a ticket is marked, the menu adds "Fahrgast doch erschienen" at index 1,
            // which shifts "Neuer Fahrgast" down.
            assertEquals("Buchung ändern\nFahrgast nicht erschienen\nFahrgast doch erschienen\nNeuer Fahrgast\nAbbrechen\n", dialogTexts(host));
            choose(host, 1);
            assertTrue(dialogTexts(host).contains("Ist Herr Müller (K) doch erschienen?"));
            host.answer(DialogInterface.BUTTON_POSITIVE);
            // Restored, the child ticket counts 1 person at 1.80 €.
            assertTrue(rows(d), rows(d).contains("+1\nK\n2\n1.80 €"));

            // A new passenger like Herr Müller (adult with surcharge).
            d.findViewById(R.id.btnNeuePerson).performClick();
            // With no ticket marked any more, index 1 is "Neuer Fahrgast" again, which leads to
            // the template choice.
            choose(host, 1);
            assertTrue(dialogTexts(host).startsWith("Vorlage für neuen Fahrgast\n"));
            // The first template copies Herr Müller's adult ticket with surcharge z, so the new
            // rows repeat its 3.00 € and 1.00 €.
            choose(host, 0);
            assertTrue(rows(d), rows(d).contains("Herr Müller\n+1\nE\n2\n3.00 €\nZuschlag\nz\n1.00 €\nRollator\nGepäck\n+1\nE\n2\n3.00 €\nZuschlag\nz\n1.00 €\n+1\nK\n2\n1.80 €\n"));

            // Leaving the order makes it ready for billing; the next data exchange sends the changes.
            d.findViewById(R.id.btnGoBack).performClick();
            assertTrue(host.untilTop(MainActivity.class, 10000));
            // The update button on the main list starts the data exchange that sends the billing
            // return.
            host.top().findViewById(R.id.btnUpdate).performClick();
            assertTrue(host.until(() -> !host.server.received("AbrRueck").isEmpty(), 15000));
            String abrechnung = host.server.received("AbrRueck").get(0).replace("\r", "");
            // Booking 2002, passenger 1 is Frau Schulze, sent with 0 persons.
            assertTrue(abrechnung, abrechnung.contains("<BuchungRueck BuchungsID=\"2002\">\n<Fahrkarte FahrgastID=\"1\">\n<AnzahlPersonen>0</AnzahlPersonen>"));
            assertTrue(abrechnung, abrechnung.contains("<Fahrkarte FahrgastID=\"2\">\n<AnzahlPersonen>1</AnzahlPersonen>\n<PreisStufe>2</PreisStufe>\n<FahrkarteArt>K</FahrkarteArt>\n<FahrkartePreis>1.8</FahrkartePreis>"));
            // The new passenger is sent under FahrgastID 201, with ticket type E and surcharge z.
            assertTrue(abrechnung, abrechnung.contains("<Fahrkarte FahrgastID=\"201\">\n<AnzahlPersonen>1</AnzahlPersonen>\n<PreisStufe>2</PreisStufe>\n<FahrkarteArt>E</FahrkarteArt>\n<FahrkartePreis>3.0</FahrkartePreis>\n<ZuschlagArt>z</ZuschlagArt>\n<ZuschlagPreis>1.0</ZuschlagPreis>\n</Fahrkarte>"));
        }
        finally
        {
            host.stop();
        }
    }
}
