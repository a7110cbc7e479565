/*
 * Tests which orders count as "plus", first with countPlusItems over lists built from status,
 * over-status and vehicle number. It then tests isAuftragPlus once the mobile centre is switched
 * on. The factory is set up without a server before any order is built.
 */
package de.syteria.utils.esmobjects;

import static org.junit.Assert.assertEquals;

import de.syteria.terminal.TerminalHost;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.init.ESMInit;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuftragTest
{
    private static Auftrag auftrag(AuftragStatus status, AuftragUeberStatus ueberStatus, int fzPs)
    {
        // Only status, over-status and vehicle number vary; id 1 and server "S" are shared by all
        // orders.
        return new Auftrag.Build(1).auftragStatus(status).ueberStatus(ueberStatus).fzPs(fzPs).vdvServer("S").build();
    }

    /**
     * The "+" of the order list and its count of new orders: not yet confirmed by the driver.
     */
    @Test
    public void plusOrdersAreTheUnconfirmedOnes() throws Exception
    {
        TerminalHost.factoryWithoutServer();
        // Status DI with no over-status, G or MINUS: all three count.
        List<Auftrag> plus = List.of(auftrag(AuftragStatus.DI, null, 0), auftrag(AuftragStatus.DI, AuftragUeberStatus.G, 0),
                auftrag(AuftragStatus.DI, AuftragUeberStatus.MINUS, 0));
        // DI with over-status DU or X, or any of the other statuses: none counts, whatever the
        // over-status.
        List<Auftrag> keinPlus = List.of(auftrag(AuftragStatus.DI, AuftragUeberStatus.DU, 0), auftrag(AuftragStatus.DI, AuftragUeberStatus.X, 0),
                auftrag(AuftragStatus.V, null, 0), auftrag(AuftragStatus.BLANC, null, 0), auftrag(AuftragStatus.AR, AuftragUeberStatus.G, 0),
                auftrag(AuftragStatus.AB, null, 0), auftrag(AuftragStatus.QUESTIONMARK, null, 0));
        assertEquals(3, AuftragPersister.countPlusItems(plus));
        assertEquals(0, AuftragPersister.countPlusItems(keinPlus));

        // In the mobile centre an order without vehicle in status "?" is new too, one with a
        // vehicle is not.
        ESMInit.getInstance().setMobileZentraleSelect(true);
        // Both orders are in status "?" without over-status; only the vehicle number, 0 or 2,
        // differs.
        assertEquals(List.of(true, false), List.of(auftrag(AuftragStatus.QUESTIONMARK, null, 0).isAuftragPlus(),
                auftrag(AuftragStatus.QUESTIONMARK, null, 2).isAuftragPlus()));
    }
}
