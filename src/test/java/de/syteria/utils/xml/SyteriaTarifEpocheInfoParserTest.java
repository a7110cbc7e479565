/*
 * Parses a tariff telegram with two epochs and checks that each epoch holds only its own tickets
 * and prices, how the surcharge flag and the price text are read, and that the parser's flat lists
 * add up all epochs.
 */
package de.syteria.utils.xml;

import static org.junit.Assert.assertEquals;

import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.TarifEpoche;
import de.syteria.utils.esmobjects.TarifPreis;

import java.util.List;

import de.syteria.terminal.TerminalHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyteriaTarifEpocheInfoParserTest
{
    private static final String SRV = "HE-EWF--VDV001K";

    @Before
    public void factory() throws ClassNotFoundException
    {
        TerminalHost.factoryWithoutServer();
    }

    @Test
    public void eachEpochKeepsItsOwnTicketsAndPrices() throws Exception
    {
        // Epoch 1 has three tickets and two prices, epoch 2 one ticket and one price; ticket 902
        // appears in both.
        String telegramm = "<TarifEpocheInfo>\r\n"
                + "<Bestaetigung Zst=\"2024-05-02T08:00:00+02:00\" Ergebnis=\"ok\" Fehlernummer=\"0\"/>\r\n"
                + "<TarifEpoche ID=\"1\" Von=\"2020-01-01\" Bis=\"2024-12-31\">\r\n"
                + "<Fahrausweise>\r\n"
                + "<KarteZuschlag ID=\"902\" Bez=\"Einzelfahrkarte\" FWB=\"E\" Zusatz=\"Erwachsene\" Kurz=\"E\" Gueltig=\"0\" IstZuschlag=\"0\"/>\r\n"
                + "<KarteZuschlag ID=\"901\" Bez=\"Einzelzuschlag\" FWB=\"z\" Kurz=\"Z\" Gueltig=\"0\" IstZuschlag=\"1\"/>\r\n"
                + "<KarteZuschlag ID=\"905\" Bez=\"Sonder\" FWB=\"s\" Kurz=\"S\" Gueltig=\"0\" IstZuschlag=\"true\"/>\r\n"
                + "</Fahrausweise>\r\n"
                + "<Tarif>\r\n<TarifPreis Zweig=\"A\" Fahrkarte=\"902\" Stufe=\"2\"> 3.00 </TarifPreis>\r\n"
                + "<TarifPreis Zweig=\"L\" Fahrkarte=\"901\" Stufe=\"1\">1.5</TarifPreis>\r\n</Tarif>\r\n"
                + "</TarifEpoche>\r\n"
                + "<TarifEpoche ID=\"2\" Von=\"2025-01-01\" Bis=\"2099-12-31\">\r\n"
                + "<Fahrausweise>\r\n<KarteZuschlag ID=\"902\" Bez=\"Einzelfahrkarte\" FWB=\"E\" Gueltig=\"0\" IstZuschlag=\"0\"/>\r\n</Fahrausweise>\r\n"
                + "<Tarif>\r\n<TarifPreis Zweig=\"A\" Fahrkarte=\"902\" Stufe=\"2\">3.20</TarifPreis>\r\n</Tarif>\r\n"
                + "</TarifEpoche>\r\n"
                + "</TarifEpocheInfo>";
        SyteriaTarifEpocheInfoParser parser = new SyteriaTarifEpocheInfoParser(telegramm, SRV);
        List<TarifEpoche> epochen = parser.getTarifEpochen();
        assertEquals(2, epochen.size());
        TarifEpoche e1 = epochen.get(0), e2 = epochen.get(1);
        // Expected per epoch: id, ticket count, price count.
        assertEquals("1 3 2 / 2 1 1", e1.getPs() + " " + e1.getFahrkarten().size() + " " + e1.getTarifPreise().size() + " / "
                + e2.getPs() + " " + e2.getFahrkarten().size() + " " + e2.getTarifPreise().size());
        // Only "1" marks a surcharge.
        StringBuilder karten = new StringBuilder();
        for (Fahrkarte f : e1.getFahrkarten())
            karten.append(f.getFahrkartePs()).append(' ').append(f.getFwb()).append(' ').append(f.isZuschlag()).append(';');
        // 901 with IstZuschlag "1" is a surcharge; 905 with "true" and 902 with "0" are not.
        assertEquals("902 E false;901 z true;905 s false;", karten.toString());
        // The price is read from the element text, blanks around it dropped.
        TarifPreis p = e1.getTarifPreise().get(0);
        // Price text " 3.00 " reads as 3.00 with its two decimals kept.
        assertEquals("A 902 2 3.00", p.getZweig() + " " + p.getFahrkartePs() + " " + p.getPreisstufePs() + " " + p.getTarifPreis());
        // Epoch 2 has its own price 3.20 for the same ticket 902, not epoch 1's 3.00.
        assertEquals("3.20", e2.getTarifPreise().get(0).getTarifPreis().toString());
        // The flat lists add up both epochs: 3 + 1 tickets and 2 + 1 prices, so 902 is counted
        // twice.
        assertEquals(4, parser.getFahrkarten().size());
        assertEquals(3, parser.getTarifPreise().size());
    }
}
