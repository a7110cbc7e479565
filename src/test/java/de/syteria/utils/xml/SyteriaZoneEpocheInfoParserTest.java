/*
 * Reads one ZoneEpocheInfo telegram with SyteriaZoneEpocheInfoParser in two ways: stepwise and all
 * at once through getZoneEpochen. In the stepwise read, each next call moves a shared cursor
 * forward and returns null at the end of its level. That walk must follow the telegram's order:
 * price levels first, then for each epoch its zones and then its tariff steps. Zones and steps
 * read after nextZoneEpoche belong to the epoch it returned. A terminal host without a server is
 * set up before each test.
 */
package de.syteria.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.xml.SyteriaZoneEpocheInfoParser.TarifstufeStorage;

import java.util.List;

import de.syteria.terminal.TerminalHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyteriaZoneEpocheInfoParserTest
{
    /**
     * The server name is handed to every parser built here, and nothing about it is asserted.
     */
    private static final String SRV = "HE-EWF--VDV001K";
    /**
     * The telegram holds two price levels, the second with Prio 5. Epoch 1 has zones 7515 and 7507
     * and steps 1>2 and 2>1, the latter with a price way. Epoch 2 has zone 7516 and step 3>3.
     */
    private static final String TELEGRAMM = "<ZoneEpocheInfo>\r\n"
            + "<Bestaetigung Zst=\"2024-05-02T08:00:00+02:00\" Ergebnis=\"ok\" Fehlernummer=\"0\"/>\r\n"
            + "<Preisstufen>\r\n<Preisstufe ID=\"1\" Bez=\"1\"/>\r\n<Preisstufe ID=\"2\" Bez=\"2\" Prio=\"5\"/>\r\n</Preisstufen>\r\n"
            + "<ZoneEpoche ID=\"1\" Von=\"2020-01-01\" Bis=\"2024-12-31\">\r\n"
            + "<Tarifzonen>\r\n<Tarifzone ID=\"1\" Zone=\"7515\" Bez=\"Musterstadt\"/>\r\n<Tarifzone ID=\"2\" Zone=\"7507\" Bez=\"Musterdorf\"/>\r\n</Tarifzonen>\r\n"
            + "<Tarifstufen>\r\n<TS ZV=\"1\" ZN=\"2\" S=\"2\"/>\r\n<TS ZV=\"2\" ZN=\"1\" S=\"2\" WN=\"3\" WT=\"über Nord\" WZ=\"1,3,2\"/>\r\n</Tarifstufen>\r\n"
            + "</ZoneEpoche>\r\n"
            + "<ZoneEpoche ID=\"2\" Von=\"2025-01-01\" Bis=\"2099-12-31\">\r\n"
            + "<Tarifzonen>\r\n<Tarifzone ID=\"3\" Zone=\"7516\" Bez=\"Neustadt\"/>\r\n</Tarifzonen>\r\n"
            + "<Tarifstufen>\r\n<TS ZV=\"3\" ZN=\"3\" S=\"1\"/>\r\n</Tarifstufen>\r\n"
            + "</ZoneEpoche>\r\n"
            + "</ZoneEpocheInfo>";

    @Before
    public void factory() throws ClassNotFoundException
    {
        TerminalHost.factoryWithoutServer();
    }

    /** The walk of HoleAstStammdatenRunnable.storeZoneInfos: price levels, then per epoch its zones and steps. */
    @Test
    public void stepwiseReadingGivesEveryEpochWithItsZonesAndSteps() throws Exception
    {
        SyteriaZoneEpocheInfoParser parser = new SyteriaZoneEpocheInfoParser(TELEGRAMM, SRV);
        Preisstufe p1 = parser.nextPreisstufe();
        Preisstufe p2 = parser.nextPreisstufe();
        assertNull(parser.nextPreisstufe());
        // Prio defaults to 1.
        assertEquals("1 1 1 / 2 2 5", p1.getPreisstufePs() + " " + p1.getBezeichnung() + " " + p1.getPrio() + " / "
                + p2.getPreisstufePs() + " " + p2.getBezeichnung() + " " + p2.getPrio());
        // One more call past the end must neither throw nor move the walk: the next epoch read
        // must still be epoch 1.
        parser.nextPreisstufe();

        ZoneEpoche e1 = parser.nextZoneEpoche();
        assertEquals(1, e1.getZoneEpochePs());
        Tarifzone z1 = parser.nextTarifzone();
        Tarifzone z2 = parser.nextTarifzone();
        assertNull(parser.nextTarifzone());
        // Each zone is read as its ID, zone number, name and the ID of the epoch opened last, here
        // 1.
        assertEquals("1 7515 Musterstadt 1 / 2 7507 Musterdorf 1", z1.getPs() + " " + z1.getTarifzone() + " " + z1.getBezeichnung() + " "
                + z1.getZoneEpochePs() + " / " + z2.getPs() + " " + z2.getTarifzone() + " " + z2.getBezeichnung() + " " + z2.getZoneEpochePs());
        TarifstufeStorage s1 = parser.nextTarifStufe();
        TarifstufeStorage s2 = parser.nextTarifStufe();
        assertNull(parser.nextTarifStufe());
        // Without WN, WT and WZ the price way is 1 with empty text and zones.
        assertEquals("1>2:2 1 '' '' / 2>1:2 3 'über Nord' '1,3,2'", text(s1) + " / " + text(s2));

        // Mapping null to -1 makes a missing second epoch fail as an assertion rather than as a
        // NullPointerException.
        ZoneEpoche e2 = parser.nextZoneEpoche();
        assertEquals(2, e2 == null ? -1 : e2.getZoneEpochePs());
        assertEquals(7516, parser.nextTarifzone().getTarifzone());
        assertNull(parser.nextTarifzone());
        assertEquals("3>3:1 1 '' ''", text(parser.nextTarifStufe()));
        assertNull(parser.nextTarifStufe());
        // After epoch 2's last step, the epoch level is used up too.
        assertNull(parser.nextZoneEpoche());
    }

    @Test
    public void wholeReadingGivesTheEpochsWithTheirZones() throws Exception
    {
        // getZoneEpochen reads every epoch with its zones in one call on a fresh parser.
        List<ZoneEpoche> epochen = new SyteriaZoneEpocheInfoParser(TELEGRAMM, SRV).getZoneEpochen();
        assertEquals(2, epochen.size());
        assertEquals(2, epochen.get(0).getTarifzonen().size());
        assertEquals(1, epochen.get(1).getTarifzonen().size());
        // Von "2025-01-01" comes back as a Calendar, and only its year is checked.
        assertEquals(2025, epochen.get(1).getVon().get(java.util.Calendar.YEAR));
        // Epochs are only read after the confirmation.
        assertEquals(0, new SyteriaZoneEpocheInfoParser(TELEGRAMM.replaceFirst("<Bestaetigung[^>]*>", ""), SRV).getZoneEpochen().size());
    }

    /**
     * Formats a step as von>nach:preisstufe wegNr 'text' 'zonen'. For example, the second step of
     * epoch 1 gives 2>1:2 3 'über Nord' '1,3,2'.
     */
    private static String text(TarifstufeStorage s)
    {
        return s.von + ">" + s.nach + ":" + s.preisstufeps + " " + s.preisWegNr + " '" + s.preisWegText + "' '" + s.preisWegZonen + "'";
    }
}
