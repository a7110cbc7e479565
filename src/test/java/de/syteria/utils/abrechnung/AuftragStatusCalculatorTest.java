/*
 * Tests how AuftragStatusCalculator derives an order's new status from printing and from
 * person-count changes. The persister passed in overrides setAuftragStatus to record each status
 * it is asked to store in gespeichert, without calling super. The Before method sets up the
 * factory without a server and then builds that recording persister for each test.
 */
package de.syteria.utils.abrechnung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.syteria.terminal.TerminalHost;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.esmobjects.Auftrag;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuftragStatusCalculatorTest
{
    /** The statuses the calculator stored. */
    private final List<AuftragStatus> gespeichert = new ArrayList<>();
    private AuftragPersister persister;

    @Before
    public void factory() throws Exception
    {
        TerminalHost.factoryWithoutServer();
        // The constructor gets null; only setAuftragStatus is overridden, so storing a status
        // touches no database code of this subclass.
        persister = new AuftragPersister(null)
        {
            @Override
            public Auftrag setAuftragStatus(Auftrag auftrag, AuftragStatus status)
            {
                // JUnit makes a new test instance per test method, so this list starts empty in
                // each test.
                gespeichert.add(status);
                return auftrag;
            }
        };
    }

    private AuftragStatusCalculator calculator(AuftragStatus status)
    {
        // Each calculator gets a new order with id 1 on server "S" in the given starting status.
        return new AuftragStatusCalculator(new Auftrag.Build(1).auftragStatus(status).vdvServer("S").build(), persister);
    }

    @Test
    public void printingAndPersonChangesGiveTheNewStatus()
    {
        // Not printed: a dispatched order is done (DU); printed afterwards it is billed (AR),
        // stored as AT until the billing is sent.
        AuftragStatusCalculator c = calculator(AuftragStatus.DI);
        c.setPrinted(false);
        assertEquals(AuftragStatus.DU, c.getNewAuftragStatus());
        // Returning DU stores nothing.
        assertEquals(List.of(), gespeichert);
        c.setPrinted(true);
        assertEquals(AuftragStatus.AR, c.getNewAuftragStatus());
        // The returned status and the stored one differ: AR is reported, AT is what reaches the
        // persister.
        assertEquals(List.of(AuftragStatus.AT), gespeichert);

        // AB and DU stay without printing; AR stays AR.
        c = calculator(AuftragStatus.AB);
        c.setPrinted(false);
        assertEquals(AuftragStatus.AB, c.getNewAuftragStatus());
        c = calculator(AuftragStatus.DU);
        c.setPrinted(false);
        assertEquals(AuftragStatus.DU, c.getNewAuftragStatus());
        c = calculator(AuftragStatus.AR);
        c.setPrinted(false);
        assertEquals(AuftragStatus.AR, c.getNewAuftragStatus());

        // A changed person count counts as printed.
        c = calculator(AuftragStatus.DI);
        // No setPrinted call here; the person-count change alone gives the printed result.
        c.setPersonCountChanged();
        assertEquals(AuftragStatus.AR, c.getNewAuftragStatus());
        // The list is never cleared between calculators, so this counts every store made in this
        // test so far, not only this calculator's.
        assertEquals(List.of(AuftragStatus.AT, AuftragStatus.AT, AuftragStatus.AT), gespeichert);
    }

    @Test
    public void noStatusBeforeAnyChange()
    {
        // Neither setPrinted nor setPersonCountChanged was called, so no status can be derived
        // yet.
        assertThrows(IllegalStateException.class, () -> calculator(AuftragStatus.DI).getNewAuftragStatus());
    }
}
