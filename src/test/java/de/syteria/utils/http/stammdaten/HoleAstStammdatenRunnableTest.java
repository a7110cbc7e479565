/*
 * Starts the terminal app twice against the host's server and checks that master data are fetched
 * on the first start, wiped by the reset menu item, and fetched again on the next start. A
 * listener on the signal manager collects the progress texts of the first download, and
 * assertStammdaten reads stops, districts, tariff epochs and zones back through the persister
 * after each start. Between the two starts the ticket screen for one booking is built straight
 * from an Intent, to show the loaded stops and tariffs in use. The reset and quit flows go through
 * their alert dialogs in a fixed order, and the host is stopped in finally so a failed assertion
 * does not leave it running.
 */
package de.syteria.utils.http.stammdaten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import de.syteria.androidutils.FkDruckActivity;
import de.syteria.ansatcomdiscomp.MainActivity;
import de.syteria.ansatcomdiscomp.R;
import de.syteria.terminal.TerminalHost;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.StammdatenPersister;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.signal.AbstractDienstListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoleAstStammdatenRunnableTest
{
    /**
     * Every persister query and the ticket Intent below are made for this server name, so all of
     * them look at the same stored data.
     */
    private static final String SRV = TerminalHost.VDV_SERVER;

    @Test
    public void startLoadsStopsAndTariffsAndAResetFetchesThemAgainAtTheNextStart() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            // The server switches the reset menu item on.
            host.setting("PPC.ResetStammdaten", "1");
            // Runs before host.start(), like the setting above, so both are in place when the app
            // starts.
            host.seedBehindLicenceCheck();
            // The start screen shows what the download is doing.
            List<CharSequence> fortschritt = new CopyOnWriteArrayList<>();
            // Registered before the start so no progress text of the first download is missed; the
            // copy-on-write list lets host.until iterate it while the listener is still adding.
            SyteriaFactory.getInstance().getSignalManager().add(new AbstractDienstListener()
            {
                @Override
                public void currentlyWorkingOn(CharSequence text)
                {
                    fortschritt.add(text);
                }
            });
            host.start();
            assertTrue(host.untilTop(MainActivity.class, 60000));
            // Exactly one HstInfo request after the first start; the count of 2 after the restart
            // is what shows the reset made the app fetch again.
            assertEquals(1, host.server.received("HstInfo").size());
            List<String> texte = List.of("Zonenepochen werden verarbeitet", "Tarifepochen werden verarbeitet", "Haltestellen werden verarbeitet");
            // Polled for up to 5 seconds after MainActivity is on top; only that all three texts
            // came is checked, not their order or what else came.
            assertTrue(fortschritt.toString(), host.until(() -> fortschritt.containsAll(texte), 5000));
            assertStammdaten();

            // The ticket screen of passenger Müller (booking 2001: Musterstadt ZOB to Musterdorf Kirche) offers them.
            assertTrue(host.until(() -> TerminalHost.texts(host.top().getWindow().getDecorView()).contains("2 Aufträge"), 30000));
            // The extras name order 1001, ride request 2001 with running number 1, and a ticket
            // rather than a surcharge.
            Intent fk = new Intent(host.app, FkDruckActivity.class).putExtra("AuftragPs", 1001).putExtra("VdvServerName", SRV)
                    .putExtra("FahrtwunschPs", 2001).putExtra("Fahrtwunsch LfdNr", 1).putExtra("Fahrkartenart Fahrkarte/Zuschlag", "FAHRKARTE");
            FkDruckActivity ticket = Robolectric.buildActivity(FkDruckActivity.class, fk).setup().get();
            String screen = TerminalHost.texts(ticket.getWindow().getDecorView());
            // Route, ticket type and the price of 3.00 can only show if the stops and tariffs were
            // stored by the download just checked.
            assertTrue(screen, screen.contains("Von:\nMusterstadt ZOB\nNach:\nMusterdorf\nMusterdorf\n")
                    && screen.contains("Einzelfahrkarte\nErwachsene\n") && screen.contains("Drucken 3.00 €"));
            ticket.finish();

            // Reset from the menu: asked, emptied, and the user is told to start the app again.
            MainActivity main = (MainActivity) host.top();
            main.openOptionsMenu();
            Menu menu = shadowOf(main).getOptionsMenu();
            // The action is then fired straight on the shadow menu rather than by a tap on the
            // view.
            assertTrue(menu.findItem(R.id.menu_resetStammdaten).isVisible());
            menu.performIdentifierAction(R.id.menu_resetStammdaten, 0);
            host.step();
            // First dialog is the question; its positive button performs the reset.
            assertTrue(TerminalHost.texts(host.dialog().getWindow().getDecorView()).contains("Sollen die Stammdaten wirklich zurückgesetzt werden?"));
            ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.step();
            // Second dialog only asks for a restart; once its neutral button is pressed the stored
            // data must already be gone.
            assertTrue(TerminalHost.texts(host.dialog().getWindow().getDecorView()).contains("Bitte SyteriaTerminal neu starten"));
            ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            StammdatenPersister persister = PersisterFactory.getInstance().getStammdatenPersister();
            // Districts and currently valid tariff epochs are both empty right after the reset,
            // before any restart.
            assertTrue(persister.getGemeinden(SRV, true).isEmpty() && persister.getCurrentlyValidTarifEpoche(SRV).isEmpty());

            // Quit and start again: the master data come anew.
            main.findViewById(R.id.btnQuit).performClick();
            host.step();
            ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Held before the restart so the wait below can see this activity finishing and only
            // one activity left.
            Activity first = host.activities.get(0);
            assertTrue(host.until(() -> first.isFinishing() && host.activities.size() == 1, 30000));
            // Second start of the same host; the fresh download must rebuild exactly what
            // assertStammdaten checked after the first start.
            host.start();
            assertTrue(host.untilTop(MainActivity.class, 60000));
            assertEquals(2, host.server.received("HstInfo").size());
            assertStammdaten();
        }
        finally
        {
            host.stop();
        }
    }

    /** The stand-in's stops, districts, tariff epochs and zones in the terminal's database. */
    private static void assertStammdaten()
    {
        StammdatenPersister persister = PersisterFactory.getInstance().getStammdatenPersister();
        List<Gemeinde> gemeinden = persister.getGemeinden(SRV, true);
        // Musterdorf (id 2) is expected before Musterstadt (id 1), so the list is not in id order;
        // index 1 below is therefore Musterstadt.
        assertEquals("[2: Musterdorf(1 Ortsteile), 1: Musterstadt(2 Ortsteile)]", gemeinden.toString());
        assertEquals("Musterdorf Kirche", persister.getHaltestelleByNr(5226, SRV).getBezeichnung());
        // Musterstadt has three stops stored.
        assertEquals(3, persister.getHaltestellen(gemeinden.get(1)).size());
        // One tariff epoch and one zone epoch are valid now, and tariff zone id 2 is named
        // Musterdorf.
        assertEquals(1, persister.getCurrentlyValidTarifEpoche(SRV).size());
        assertEquals(1, persister.getCurrentlyValidZoneEpochen(SRV).size());
        assertEquals("Musterdorf", persister.getTarifzoneById(2, SRV).getBezeichnung());
    }
}
