/*
 * Checks that generating the test order twice leaves one copy of order 1111 in the database and
 * does not change its master data. A listener on the signal manager puts each announced new-order
 * key into a blocking queue. The test waits on that queue, because generation finishes
 * asynchronously, and only then counts rows with SQL. The counts from zaehle after the first run
 * are compared with fixed numbers and then with the counts after the second run.
 */
package de.syteria.androidutils.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.syteria.terminal.TerminalHost;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.signal.AbstractDienstListener;
import de.syteria.utils.tests.data.TestAuftragArt;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerManagerTestAuftragTest
{
    /**
     * The test order with its four bookings and their six tickets goes into the database with the
     * master data of its stops; generated again, it replaces itself and the master data stay.
     */
    @Test
    public void generatedTestOrderReplacesItselfAndKeepsItsMasterData() throws Exception
    {
        TerminalHost host = new TerminalHost();
        // The host is stopped in the finally block, so it also stops when an assertion or a
        // timeout fails.
        try
        {
            host.seedBehindLicenceCheck();
            SyteriaFactory factory = SyteriaFactory.getInstance();
            // The queue is unbounded, so add in the listener never blocks. Its poll can wait
            // across threads for the announcement.
            BlockingQueue<Integer> neu = new LinkedBlockingQueue<>();
            // The listener is registered before any generation starts, so the first announcement
            // of order 1111 cannot be missed.
            factory.getSignalManager().add(new AbstractDienstListener()
            {
                @Override
                public void neuerAuftrag(int auftragPs, String vdvServiceId)
                {
                    neu.add(auftragPs);
                }
            });
            TimerManager timerManager = new TimerManager(factory.getStatusObject(), DienstKennung.ast, null);
            timerManager.initVdvCommon(null);

            timerManager.generateTestAuftrag(TestAuftragArt.AUFTRAG);
            // poll returns null after 30 seconds, so a missing announcement fails this assertion
            // as null instead of 1111 rather than hanging the test.
            assertEquals(Integer.valueOf(1111), neu.poll(30, TimeUnit.SECONDS));
            // The counts are taken only after the announcement, when the first generation has
            // written its rows.
            int[] erstes = zaehle();
            timerManager.generateTestAuftrag(TestAuftragArt.AUFTRAG);
            assertEquals(Integer.valueOf(1111), neu.poll(30, TimeUnit.SECONDS));

            // In zaehle's order the expected counts are: one order row, four bookings (FW), six
            // tickets (FG) and two towns.
            assertArrayEquals(new int[] {1, 4, 6, 2}, erstes);
            // Equal counts after the second run show that the order replaced itself rather than
            // being added a second time.
            assertArrayEquals(erstes, zaehle());
        }
        finally
        {
            host.stop();
        }
    }

    /** Orders 1111, their bookings and tickets, and the towns Diemelsee and Korbach. */
    private static int[] zaehle()
    {
        // Tickets are counted through the keys of the order's bookings, because the FG query
        // selects only by FWPs.
        return new int[] {
                zahl("SELECT COUNT(*) AS n FROM Auftrag WHERE AuftragPs=1111"),
                zahl("SELECT COUNT(*) AS n FROM FW WHERE AuftragPs=1111"),
                zahl("SELECT COUNT(*) AS n FROM FG WHERE FWPs IN (SELECT FWPs FROM FW WHERE AuftragPs=1111)"),
                zahl("SELECT COUNT(*) AS n FROM Gemeinde WHERE GemeindeBez IN ('Diemelsee', 'Korbach')")};
    }

    /**
     * Each query must return one row with a column aliased n, which is the column read here.
     */
    private static int zahl(String sql)
    {
        ESMDataReader reader = SyteriaFactory.getInstance().open(sql, new StringBuilder());
        reader.read();
        int n = reader.getInt("n");
        // The reader is closed only after the value has been read from it.
        reader.close();
        return n;
    }
}
