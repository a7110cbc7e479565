package de.syteria.utils.http.protokoll;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import de.syteria.androidutils.R;
import de.syteria.terminal.TerminalHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SendeProtoTaskTest
{
    @Test
    public void protocolLinesReachTheDispatchServerOnce() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            // The device plays any sound file.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(700, 0));
            host.startToMain();
            // The timers run once the first data fetch came.
            assertTrue(host.until(() -> !host.server.received("DatenAbrufenAnfrage").isEmpty(), 30000));
            Menu menu = shadowOf(host.top()).getOptionsMenu();
            menu.performIdentifierAction(R.id.menu_testton, 0);
            // The update restarts the timers, so the protocol goes out at once.
            update(host, menu);
            String paket = warteAuf(host, "Testklingeln ausgelöst");
            assertTrue(paket, paket.startsWith("<ProtokollDaten Sender=\"" + TerminalHost.GERAETE_ID + "\">\r\n<ProtPlatz>PPC</ProtPlatz>\r\n<ProtNachricht "));
            assertTrue(paket, paket.contains("<ProtNachricht Device=\"" + TerminalHost.GERAETE_ID + "\"")
                    && paket.contains("Klasse=\"MenuManager\" Sub=\"testton\" Kenn=\"PROG\"")
                    && paket.matches("(?s).*Testklingeln ausgelöst</ProtNachricht>.*>Signal NEUER_AUFTRAG Lautstärke \\d+ von \\d+</ProtNachricht>.*"));

            // What was sent is not sent again.
            update(host, menu);
            String naechstes = warteAuf(host, "Update geklickt durch \"Menü.Update\"");
            assertFalse(naechstes, naechstes.contains("Testklingeln"));
        }
        finally
        {
            host.stop();
        }
    }

    /** Taps Update once it is enabled again (a data fetch disables it while it runs). */
    private static void update(TerminalHost host, Menu menu)
    {
        assertTrue(host.until(() -> menu.findItem(R.id.menu_update).isEnabled(), 30000));
        menu.performIdentifierAction(R.id.menu_update, 0);
    }

    /** The newest protocol package the stand-in received, once it holds the text. */
    private static String warteAuf(TerminalHost host, String text)
    {
        int bisher = host.server.received("ProtokollDaten").size();
        assertTrue(text, host.until(() -> {
            List<String> pakete = host.server.received("ProtokollDaten");
            return pakete.size() > bisher && pakete.get(pakete.size() - 1).contains(text);
        }, 20000));
        List<String> pakete = host.server.received("ProtokollDaten");
        return pakete.get(pakete.size() - 1);
    }
}
