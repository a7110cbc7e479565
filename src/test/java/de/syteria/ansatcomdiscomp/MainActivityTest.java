/*
 * Runs the driver terminal end to end under Robolectric against the host's dispatch server. Sound
 * devices come from deviceWithSound so that started media players can be checked. The single test
 * goes from start to the order list, adds order 1004 to the order data and fetches it with Update,
 * confirms orders via the action button and the detail screen, and ends with the quit dialog.
 * Checks read the screen text, the list texts matched against patterns built from ZEIT and
 * UNTERNEHMEN, and the messages the server received, by type. Each wait is a host.until poll with
 * a timeout, and host.stop runs in finally.
 */
package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.MainListSteps.deviceWithSound;
import static de.syteria.terminal.MainListSteps.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import de.syteria.terminal.TerminalHost;
import de.syteria.terminal.common.settings.StartupTerminalActivity;
import de.syteria.utils.signal.FrequentPlusItemNotifier;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.DispatchStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityTest
{
    /**
     * Any HH:mm time followed by a newline, so the list patterns do not depend on the clock.
     */
    private static final String ZEIT = "\\d\\d:\\d\\d\n";
    /**
     * The company line shown under each order when PPC.AnzeigeUnternBez is 1. The parentheses are
     * escaped because the string goes into a regex.
     */
    private static final String UNTERNEHMEN = "Muster-Verkehrsbetrieb \\(Stand-in\\)\n";

    /** Whether the driver's confirmation of the order reached the stand-in. */
    private static boolean fahrerOk(TerminalHost host, int auftragId)
    {
        // Both substrings must be in the same VermOK body, so a confirmation sent for another
        // order does not count.
        return host.server.received("VermOK").stream()
                .anyMatch(b -> b.contains("AuftragID=\"" + auftragId + "\"") && b.contains("<AuftragBestaetigt>true"));
    }

    /**
     * Driver terminal, no seller login: the served orders, a new order on Update, the driver's
     * confirmation, an order's detail, and Quit.
     */
    @Test
    public void orderListFromTheStart() throws Exception
    {
        // This is set up before the host, so the list fills with every media player the app
        // creates. Ringing is checked through these players.
        List<ShadowMediaPlayer> players = deviceWithSound();
        TerminalHost host = new TerminalHost();
        try
        {
            host.setting("PPC.FKDruckVerkaeufer", "0");
            host.setting("PPC.AnzeigeUnternBez", "1");
            host.startToMain();
            MainActivity main = (MainActivity) host.top();
            // The initial order data yields two orders, both new.
            assertTrue(host.until(() -> screen(main).contains("2 Aufträge, davon 2 neu"), 30000));
            // The status line must show the fetch time as HH:mm; it is polled because it is set
            // after the data arrives.
            assertTrue(host.until(() -> ((TextView) main.findViewById(R.id.txt_datastatus)).getText().toString()
                    .matches("Daten abgerufen um \\d\\d:\\d\\d Uhr"), 10000));
            ListView list = main.findViewById(android.R.id.list);
            // The order 1003 was cancelled before the terminal had it: not listed, but its
            // cancellation is confirmed to the server it came from, like every order.
            assertTrue(TerminalHost.texts(list), host.until(() -> TerminalHost.texts(list).matches(ZEIT + "\\+\nMusterstadt ZOB\nMusterdorf Kirche\n"
                    + UNTERNEHMEN + ZEIT + "\\+\nMusterstadt Nordring\nMusterstadt ZOB\n" + UNTERNEHMEN), 5000));
            // Order 1003 must be among the VermOK messages even though the list leaves it out, and
            // every VermOK must go to VDV_SERVER.
            List<DispatchStandIn.Received> vermOk = host.server.received().stream().filter(r -> r.type().equals("VermOK")).toList();
            assertTrue(vermOk.stream().anyMatch(r -> r.body().contains("AuftragID=\"1003\"")));
            assertTrue(vermOk.stream().allMatch(r -> r.server().equals(TerminalHost.VDV_SERVER)));
            // At least one player must have started once the new orders are listed.
            assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));

            // A new order while the screen is open, fetched with the Update button; the button
            // also stops the ringing, which the new order starts again.
            host.edit("<!-- A cancelled order", "<Auftrag id=\"1004\" linie=\"583\" maxBesetzung=\"8\" art=\"A\"><Buchung id=\"2005\" fahrgast=\"Gast 5\""
                    + " buchart=\"F\"><Einstieg hst=\"5466\" minuten=\"30\"/><Ausstieg hst=\"5240\" minuten=\"50\"/><Fahrkarte fahrgast=\"1\" personen=\"1\" preisstufe=\"2\" art=\"E\" preis=\"3.00\"/>"
                    + "</Buchung></Auftrag><!-- A cancelled order");
            main.findViewById(R.id.btnUpdate).performClick();
            // The notifier is already paused right after the click, before the new fetch has
            // finished.
            assertTrue(FrequentPlusItemNotifier.getInstance().isPaused());
            assertTrue(host.until(() -> screen(main).contains("3 Aufträge, davon 3 neu"), 30000));
            // Two data requests in all: one at start and one for Update.
            assertEquals(2, host.server.received("DatenAbrufenAnfrage").size());
            // The new order sits second, and (.|\n)* leaves the rest of the text unchecked.
            assertTrue(TerminalHost.texts(list), host.until(() -> TerminalHost.texts(list).matches(ZEIT + "\\+\nMusterstadt ZOB\nMusterdorf Kirche\n"
                    + UNTERNEHMEN + ZEIT + "\\+\nMusterstadt Bahnhof\nMusterdorf Abzweig\n" + UNTERNEHMEN + ZEIT + "\\+\nMusterstadt Nordring\n(.|\n)*"), 5000));
            // Ringing must resume within 10000 ms once the new order is in.
            assertTrue(host.until(() -> !FrequentPlusItemNotifier.getInstance().isPaused(), 10000));

            // The first order is selected: the action button confirms it for the driver.
            main.findViewById(R.id.btnHandleAuftrag).performClick();
            // The action button confirms the selected first order, which drops the new count from
            // 3 to 2 and must send its VermOK.
            assertTrue(host.until(() -> screen(main).contains("3 Aufträge, davon 2 neu"), 10000));
            assertTrue(host.until(() -> fahrerOk(host, 1001), 10000));

            // Tapping the new order selects it; Details opens it, which confirms it too.
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            // performItemClick must make row 1 the adapter's selected index before Details is
            // pressed.
            assertTrue(host.until(() -> main.getListAdapter().getSelectedIndex() == 1, 5000));
            main.findViewById(R.id.btn_showDetail).performClick();
            assertTrue(host.untilTop(DetailActivity.class, 10000));
            // The detail intent carries the order id under AuftragPs.
            assertEquals(1004, host.top().getIntent().getIntExtra("AuftragPs", 0));
            assertTrue(host.until(() -> fahrerOk(host, 1004), 10000));
            host.top().onBackPressed();
            assertTrue(host.untilTop(MainActivity.class, 10000));
            // Back on the list, the opened order no longer counts as new, leaving 1.
            assertTrue(host.until(() -> screen(main).contains("3 Aufträge, davon 1 neu"), 10000));

            // Quit asks first; "No" stays, "Yes" ends the app.
            main.findViewById(R.id.btnQuit).performClick();
            // step lets the quit dialog appear before its text is read.
            host.step();
            assertTrue(TerminalHost.texts(host.dialog().getWindow().getDecorView()).contains("Soll die App wirklich beendet werden?"));
            host.answer(DialogInterface.BUTTON_NEGATIVE);
            // No keeps the main screen running.
            assertFalse(main.isFinishing());
            main.findViewById(R.id.btnQuit).performClick();
            host.step();
            host.answer(DialogInterface.BUTTON_POSITIVE);
            // Yes unwinds to StartupTerminalActivity, which must be finishing within 30000 ms.
            assertTrue(host.until(() -> host.top() instanceof StartupTerminalActivity && host.top().isFinishing(), 30000));
            // awaitReceived waits for two AboAnfrage messages. One of them must ask to delete all
            // subscriptions.
            assertTrue(host.server.awaitReceived("AboAnfrage", 2, 10000).stream().anyMatch(b -> b.contains("<AboLoeschenAlle>true")));
        }
        finally
        {
            host.stop();
        }
    }
}
