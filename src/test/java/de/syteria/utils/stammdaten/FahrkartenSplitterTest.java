/*
 * Checks how the splitter turns group tickets of one ride request into single-person tickets,
 * using a persister subclass that serves fixed tickets and records every insert and update. A
 * ticket for several persons is updated to one person under its own running number, and one new
 * ticket per further person is inserted, with tariff and surcharge prices shared out per person.
 * New numbers follow on from the highest earlier one: with 0 the first is 101, with 104 it is 105.
 * A ride request with the feeder text "von: Musterdorf Abzweig" is left untouched.
 */
package de.syteria.utils.stammdaten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.syteria.terminal.TerminalHost;
import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.esmobjects.Fahrkarte;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FahrkartenSplitterTest
{
    /**
     * Adult ticket with id 902, not a surcharge, used by every test ticket.
     */
    private static final Fahrkarte ERWACHSENE = new Fahrkarte.Build().fahrkartePs(902, "S").fwb("E").bezeichnung("Einzelfahrkarte").zuschlag(false).build();

    /**
     * The tickets of one ride request as the database would give them; records what is written.
     */
    private static class Tickets extends FahrtwunschPersister
    {
        /**
         * Served unchanged whatever FW the splitter asks for.
         */
        final List<FG> fgs;
        /**
         * Returned as the highest running number so far; it decides where new numbers continue.
         */
        final int maxLfdNrUnter200;
        /**
         * Kept in call order, which the assertions use to match each written ticket to its
         * expected number.
         */
        final List<FG> inserted = new ArrayList<>();
        final List<FG> updated = new ArrayList<>();

        Tickets(int maxLfdNrUnter200, FG... fgs)
        {
            this.maxLfdNrUnter200 = maxLfdNrUnter200;
            this.fgs = Arrays.asList(fgs);
        }

        @Override
        public List<FG> getFahrkartenForFW(FW fw)
        {
            return fgs;
        }

        @Override
        public int getMaxLfdNrForFW(FW fw)
        {
            return maxLfdNrUnter200;
        }

        @Override
        public void insertFG(FG fg)
        {
            inserted.add(fg);
        }

        @Override
        public void updateFGPersAnzPreiseAndLfdNr(FG fg)
        {
            updated.add(fg);
        }
    }

    /**
     * Builds an adult ticket of ride request 2001 with no surcharge ticket; the surcharge price is
     * set on its own and may be -1.
     */
    private static FG fg(int lfdNr, int personen, double tarif, double zuschlag)
    {
        return new FG.Build().setFwPs(2001, "S").setLfdNr(lfdNr).setFahrkarte(ERWACHSENE).setFahrkartePsOrig(902).setZuschlag(Fahrkarte.INVALID)
                .setPersonenAnzahl(personen).setPersonenAnzahlOrig(personen).setFGTarifPreis(tarif).setFGPreisRueck(tarif).setZuschlagPreis(zuschlag)
                .build();
    }

    /**
     * Only the feeder text varies; an empty text lets splitting happen.
     */
    private static FW fw(String zubringerText)
    {
        return new FW.Build().setFwPs(2001).setAuftragId(1001, "S").setZubringerTxt(zubringerText).build();
    }

    /**
     * Every checked ticket must be for exactly one person, with exact prices (delta 0).
     */
    private static void assertSingle(FG fg, int lfdNr, double tarif, double preis, double zuschlag)
    {
        assertEquals(lfdNr, fg.getLfdNr());
        assertEquals(1, fg.getPersAnz());
        assertEquals(tarif, fg.getTarifPreis(), 0);
        assertEquals(preis, fg.getPreisRueck(), 0);
        assertEquals(zuschlag, fg.getZuschlagPreis(), 0);
    }

    @Test
    public void groupTicketsAreSplitIntoSinglePersonTicketsSharingThePrices() throws Exception
    {
        TerminalHost.factoryWithoutServer();

        // Three persons for 9.00 with 1.50 surcharge, a single person, two for 10.00 without surcharge (-1).
        Tickets tickets = new Tickets(0, fg(1, 3, 9.0, 1.5), fg(2, 1, 3.0, 0), fg(3, 3, 10.0, -1));
        // 9.00 for 3 persons gives 3.00 each and 1.50 surcharge gives 0.50 each; 10.00 for 3 gives
        // 3.33 each with the -1 surcharge left as it is; the one-person ticket is neither inserted
        // nor updated, so 2 + 2 inserts.
        new FahrkartenSplitter(tickets).splitFahrkarten(fw(""));
        assertEquals(4, tickets.inserted.size());
        assertSingle(tickets.inserted.get(0), 101, 3.0, 3.0, 0.5);
        assertSingle(tickets.inserted.get(1), 102, 3.0, 3.0, 0.5);
        assertSingle(tickets.inserted.get(2), 103, 3.33, 3.33, -1.0);
        assertSingle(tickets.inserted.get(3), 104, 3.33, 3.33, -1.0);
        // Inserted copies carry 0 as their original person count.
        assertEquals(0, tickets.inserted.get(0).getPersAnzOrig());
        // The first ticket keeps the group's tariff price and original count, so its price can be recomputed.
        assertEquals(2, tickets.updated.size());
        assertSingle(tickets.updated.get(0), 1, 9.0, 3.0, 0.5);
        assertEquals(3, tickets.updated.get(0).getPersAnzOrig());
        assertSingle(tickets.updated.get(1), 3, 10.0, 3.33, -1.0);

        // Numbers continue after earlier split tickets; a ride request that ends with a feeder ride is not split.
        Tickets weitere = new Tickets(104, fg(1, 2, 6.0, 0));
        // Highest earlier number is 104, so the one extra person gets 105.
        new FahrkartenSplitter(weitere).splitFahrkarten(fw(""));
        assertEquals(105, weitere.inserted.get(0).getLfdNr());
        Tickets abbringer = new Tickets(0, fg(1, 2, 6.0, 0));
        // With this feeder text there are neither inserts nor updates.
        new FahrkartenSplitter(abbringer).splitFahrkarten(fw("von: Musterdorf Abzweig"));
        assertTrue(abbringer.inserted.isEmpty() && abbringer.updated.isEmpty());
    }
}
