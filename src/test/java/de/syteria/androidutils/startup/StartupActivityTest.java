/*
 * Starts the app through the host up to the main screen and checks that both served orders are
 * listed with their first and last stops. It then checks that each order is confirmed back to the
 * server with VermOK and that a VDVHost row names the first central.
 */
package de.syteria.androidutils.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.syteria.terminal.TerminalHost;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.init.SyteriaFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest
{
    @Test
    public void startBehindTheLicenceCheckReachesMainActivityWithTheServedOrders() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            host.startToMain();
            // until polls the condition for up to 30000 ms; "2 Aufträge" is the order count shown
            // once both orders have arrived.
            assertTrue(host.until(() -> TerminalHost.texts(host.top().getWindow().getDecorView()).contains("2 Aufträge"), 30000));
            String screen = TerminalHost.texts(host.top().getWindow().getDecorView());
            // texts joins the screen's texts with line breaks, so each order's start and end stop
            // appear on consecutive lines.
            assertTrue(screen, screen.contains("Musterstadt ZOB\nMusterdorf Kirche") && screen.contains("Musterstadt Nordring\nMusterstadt ZOB"));
            ListView list = host.top().findViewById(android.R.id.list);
            // Footer rows are subtracted so that the adapter count equals the number of orders.
            assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
            // Each order is confirmed back to the dispatch server.
            String bestaetigt = String.join("", host.server.awaitReceived("VermOK", 2, 10000));
            assertTrue(bestaetigt.contains("AuftragID=\"1001\"") && bestaetigt.contains("AuftragID=\"1002\""));
            // The VDV start keeps a host row for the dispatch server as its first central.
            ESMDataReader zentrale = SyteriaFactory.getInstance().open("SELECT VDVHostBez FROM VDVHost WHERE VDVHostKennung='"
                    + TerminalHost.VDV_SERVER + "'", new StringBuilder());
            // read returns noError only when the query found the host row.
            assertEquals(DbFehlerEnum.noError, zentrale.read());
            assertEquals("Zentrale1", zentrale.getString("VDVHostBez"));
            zentrale.close();
        }
        finally
        {
            host.stop();
        }
    }
}
