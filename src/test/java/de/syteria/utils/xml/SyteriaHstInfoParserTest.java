/*
 * Reads one stop telegram in two ways and checks both give the same data: stepwise, where
 * nextGemeinde, nextHstZone and nextHaltestelle each return null after their last item, and as
 * whole lists. The stepwise test calls the parser in a fixed order with getBestaetigung between
 * the blocks, and checks the links a reader must draw itself: each Ortsteil to its Gemeinde, each
 * zone to its enclosing epoch, each stop to its coordinates.
 */
package de.syteria.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.HstZone;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import de.syteria.terminal.TerminalHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyteriaHstInfoParserTest
{
    private static final String SRV = "HE-EWF--VDV001K";
    /**
     * Three Gemeinden, one with id 0 and no Ortsteile; two stops, only the first with coordinates,
     * Gemeinde and Ortsteil; two zone blocks for epochs 1 and 2.
     */
    private static final String TELEGRAMM = "<HstInfo>\r\n"
            + "<Bestaetigung Zst=\"2024-05-02T08:00:00+02:00\" Ergebnis=\"ok\" Fehlernummer=\"0\"/>\r\n"
            + "<GemeindeOrtsteile>\r\n"
            + "<Gemeinde ID=\"1\" Bez=\"Musterstadt\">\r\n<Ortsteil ID=\"11\" Bez=\"Mitte\"/>\r\n<Ortsteil ID=\"12\" Bez=\"Nord\"/>\r\n</Gemeinde>\r\n"
            + "<Gemeinde ID=\"0\" Bez=\"kein Eintrag\"/>\r\n"
            + "<Gemeinde ID=\"2\" Bez=\"Musterdorf\">\r\n<Ortsteil ID=\"21\" Bez=\"Musterdorf\"/>\r\n</Gemeinde>\r\n"
            + "</GemeindeOrtsteile>\r\n"
            + "<Haltestellen>\r\n"
            + "<Hst ID=\"5454\" Bez=\"Musterstadt ZOB\" Nr=\"5454\" Lon=\"31944479\" Lat=\"184604761\" Gem=\"1\" Ort=\"11\"/>\r\n"
            + "<Hst ID=\"17890\" Bez=\"Musterdorf Abzweig\" Nr=\"5491\"/>\r\n"
            + "</Haltestellen>\r\n"
            + "<HstZonen ZoneEpoche=\"1\">\r\n<HZ Z=\"L\" Hst=\"5454\" TZ=\"20\"/>\r\n<HZ Z=\"A\" Hst=\"17890\" TZ=\"7\"/>\r\n</HstZonen>\r\n"
            + "<HstZonen ZoneEpoche=\"2\">\r\n<HZ Z=\"L\" Hst=\"5454\" TZ=\"21\"/>\r\n</HstZonen>\r\n"
            + "</HstInfo>";

    @Before
    public void factory() throws ClassNotFoundException
    {
        TerminalHost.factoryWithoutServer();
    }

    /** The walk of HoleAstStammdatenRunnable.storeHstInfos: Gemeinden, confirmation, stop zones, confirmation, stops. */
    @Test
    public void stepwiseReadingGivesGemeindenZonesAndStops() throws Exception
    {
        SyteriaHstInfoParser parser = new SyteriaHstInfoParser(TELEGRAMM, SRV);
        StringBuilder gemeinden = new StringBuilder();
        // Gemeinde 0 is returned like the others, in telegram order.
        for (Gemeinde g; (g = parser.nextGemeinde()) != null;)
        {
            gemeinden.append(g.getPs()).append(' ').append(g.getBezeichnung()).append(':');
            g.getOrtsteile().forEach(o -> gemeinden.append(' ').append(o.getPs()).append('/').append(o.getGemeindeId()).append(' ').append(o.getBezeichnung()));
            gemeinden.append(';');
        }
        // Each Ortsteil belongs to the Gemeinde before it.
        assertEquals("1 Musterstadt: 11/1 Mitte 12/1 Nord;0 kein Eintrag:;2 Musterdorf: 21/2 Musterdorf;", gemeinden.toString());

        // Result unused here; the call is part of the walk order before the zones are read.
        parser.getBestaetigung();
        StringBuilder zonen = new StringBuilder();
        for (HstZone z; (z = parser.nextHstZone()) != null;)
            zonen.append(z.getHaltestellenId()).append('>').append(z.getTarifzoneId()).append(' ').append(z.getTarifZweig())
                    .append(" E").append(z.getZoneEpocheId()).append(';');
        // The epoch comes from the enclosing HstZonen block; a further block switches it.
        assertEquals("5454>20 L E1;17890>7 A E1;5454>21 L E2;", zonen.toString());

        // Read a second time after the zones, it still gives 08:00.
        Calendar zst = parser.getBestaetigung().getZst();
        assertEquals(8, zst.get(Calendar.HOUR_OF_DAY));
        // Lon 31944479 and Lat 184604761 divided by 3,600,000 give 8.873466 and 51.279100, as
        // printed with six decimals below.
        Haltestelle zob = parser.nextHaltestelle();
        Haltestelle abzweig = parser.nextHaltestelle();
        // Only two stops, so a third call returns null.
        assertNull(parser.nextHaltestelle());
        // Coordinates come in milliseconds of arc.
        assertEquals("5454 5454 Musterstadt ZOB 1/11 8.873466 51.279100", zob.getPs() + " " + zob.getNr() + " " + zob.getBezeichnung() + " "
                + zob.getGemeindeId() + "/" + zob.getOrtsteilId() + String.format(Locale.ROOT, " %.6f %.6f", zob.getLaenge(), zob.getBreite()));
        // This stop has no coordinates or Gemeinde; only id, number and name are checked, and its
        // id 17890 differs from its number 5491.
        assertEquals("17890 5491 Musterdorf Abzweig", abzweig.getPs() + " " + abzweig.getNr() + " " + abzweig.getBezeichnung());
    }

    /** The list reading that InsertStammdatenRunnable uses. */
    @Test
    public void wholeReadingGivesTheSameData() throws Exception
    {
        SyteriaHstInfoParser parser = new SyteriaHstInfoParser(TELEGRAMM, SRV);
        // Ortsteil counts 2, 0, 1 follow the telegram order of the Gemeinden.
        List<Gemeinde> gemeinden = parser.getGemeinden();
        assertEquals("3 2 0 1", gemeinden.size() + " " + gemeinden.get(0).getOrtsteile().size() + " " + gemeinden.get(1).getOrtsteile().size()
                + " " + gemeinden.get(2).getOrtsteile().size());
        List<HstZone> zonen = parser.getHalteZonen();
        // Zones 2 and 3 come from different blocks, so epochs 1 and 2.
        assertEquals("3 1 2", zonen.size() + " " + zonen.get(1).getZoneEpocheId() + " " + zonen.get(2).getZoneEpocheId());
        assertEquals(2, parser.getHaltestellen().size());
        // Confirmation can still be read after all lists have been read.
        assertEquals(8, parser.getBestaetigung().getZst().get(Calendar.HOUR_OF_DAY));
    }
}
