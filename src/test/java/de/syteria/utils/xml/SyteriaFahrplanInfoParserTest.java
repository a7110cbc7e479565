/*
 * Walks a timetable telegram with the pull parser: nextTag returns the element class of the next
 * item, or null at the end, and the loop calls the getter for that class, which reads the item
 * just reached. The confirmation is read before the walk, and the listener records the property
 * name of each event it gets. A Fahrt is read with the Linie read before it, so the loop keeps the
 * last Linie. One string of everything read is compared at the end, so both the order and the
 * count of the items are checked.
 */
package de.syteria.utils.xml;

import static org.junit.Assert.assertEquals;

import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.AusGueltig;
import de.syteria.utils.esmobjects.AusKursverlauf;
import de.syteria.utils.esmobjects.AusSFFTag;
import de.syteria.utils.esmobjects.Epoche;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.Linie;

import de.syteria.terminal.TerminalHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyteriaFahrplanInfoParserTest
{
    /**
     * Server name passed to each getter that builds stored objects.
     */
    private static final String SRV = "HE-EWF--VDV001K";

    @Before
    public void factory() throws ClassNotFoundException
    {
        // Runs before each test, so the factory is set up before any parser is made.
        TerminalHost.factoryWithoutServer();
    }

    /** The walk of HoleAusStammdatenRunnable.bearbeiteResponse: one element class per step, its getter reads it. */
    @Test
    public void walkGivesEveryElementOnce() throws Exception
    {
        // Three validity entries, one without Bitfeld; one holiday; two stops, only the first with
        // stop points; one epoch with a line holding a two-stop course and two trips.
        String telegramm = "<FahrplanInfo>\r\n"
                + "<Bestaetigung Zst=\"2024-05-02T08:00:00+02:00\" Ergebnis=\"ok\" Fehlernummer=\"0\"/>\r\n"
                + "<Gueltigkeiten>\r\n"
                + "<Gueltig ID=\"1\" Text=\"Mo-Fr\">\r\n<Bitfeld Nr=\"7\" Von=\"2024-01-01\" Bis=\"2024-12-31\">FFF0</Bitfeld>\r\n</Gueltig>\r\n"
                + "<Gueltig ID=\"2\" Text=\"täglich\"/>\r\n"
                + "<Gueltig ID=\"3\" Text=\"Sa\">\r\n<Bitfeld Nr=\"8\" Von=\"2024-01-01\" Bis=\"2024-12-31\">0F00</Bitfeld>\r\n</Gueltig>\r\n"
                + "</Gueltigkeiten>\r\n"
                + "<SFFTage>\r\n<SFFT Land=\"6\" Von=\"2024-12-25\" Bis=\"2024-12-26\" Art=\"FT\" Bez=\"Weihnachten\"/>\r\n</SFFTage>\r\n"
                + "<Haltestellen>\r\n"
                + "<Hst ID=\"5454\" Bez=\"Musterstadt ZOB\" Nr=\"5454\">\r\n<Hpkt ID=\"1\" Bez=\"Steig 1\"/>\r\n<Hpkt ID=\"2\" Bez=\"Steig 2\"/>\r\n</Hst>\r\n"
                + "<Hst ID=\"5466\" Bez=\"Musterstadt Bahnhof\" Nr=\"5466\"/>\r\n"
                + "</Haltestellen>\r\n"
                + "<FahrplanEpoche ID=\"3\" Von=\"2024-01-01\" Bis=\"2024-12-31\">\r\n"
                + "<HLinie ID=\"58\" Nr=\"581\" Bez=\"Musterstadt - Musterdorf\">\r\n"
                + "<Linie ID=\"581\" Nr=\"581\">\r\n"
                + "<LinieKurs>\r\n<Kurs K=\"1\" EA=\"E\" Z=\"06:00\" L=\"0\" H=\"1\" B=\"0\"/>\r\n<Kurs K=\"1\" EA=\"A\" Z=\"06:20\" L=\"9000\" H=\"2\" B=\"1\"/>\r\n</LinieKurs>\r\n"
                + "<Fahrten>\r\n<Fahrt ID=\"1\" Ab=\"06:00\" Art=\"L\" Gueltig=\"1\" Anm=\"0\" Abs=\"0\" Bez=\"F1\"/>\r\n"
                + "<Fahrt ID=\"2\" Ab=\"07:00\" Art=\"Ö\" Gueltig=\"3\" Anm=\"30\" Abs=\"1\" Bez=\"F2\"/>\r\n</Fahrten>\r\n"
                + "</Linie>\r\n</HLinie>\r\n</FahrplanEpoche>\r\n"
                + "</FahrplanInfo>";
        SyteriaFahrplanInfoParser parser = new SyteriaFahrplanInfoParser(telegramm);
        StringBuilder bloecke = new StringBuilder();
        // Only three names arrive, Gueltigkeiten, SFFTage and Haltestellen; entering the epoch and
        // the line sends none.
        parser.setListener(evt -> bloecke.append(evt.getPropertyName()).append(';'));
        // Confirmation time 08:00 reads as hour 8 of the Calendar.
        assertEquals(8, parser.getBestaetigung().getZst().get(java.util.Calendar.HOUR_OF_DAY));
        StringBuilder gelesen = new StringBuilder();
        // Set when a Linie is read and handed to getFahrt, so the trips are read with the line
        // that holds them.
        Linie linie = null;
        // A class with no branch below would only add its simple name; the expected string has
        // none, so every element in this telegram is one of the handled classes.
        for (Class<?> c; (c = parser.nextTag()) != null;)
        {
            if (c == AusGueltig.class)
            {
                AusGueltig g = parser.getGueltig(SRV);
                // Gueltig 2 has no Bitfeld, so getBitfeld() is null and only its id is written.
                gelesen.append("Gueltig ").append(g.getGueltigPs()).append(g.getBitfeld() == null ? "" : " " + g.getBitfeld().getBitfeldText());
            }
            else if (c == AusSFFTag.class)
                gelesen.append("SFFT ").append(parser.getSFFT().getBez());
            else if (c == Haltestelle.class)
            {
                Haltestelle h = parser.getHaltestelle(SRV);
                // Stop 5466 has no Hpkt children and yields an empty list, giving 0.
                gelesen.append("Hst ").append(h.getNr()).append(' ').append(h.getHaltepunkte().size());
            }
            else if (c == Epoche.class)
                gelesen.append("Epoche ").append(parser.getEpoche(SRV).getPs());
            else if (c == HLinie.class)
                gelesen.append("HLinie ").append(parser.getHLinie(SRV).build().getBezeichnung());
            else if (c == Linie.class)
                gelesen.append("Linie ").append((linie = parser.getLinie(SRV)).getNr());
            else if (c == AusKursverlauf.class)
            {
                AusKursverlauf.KursElement[] kurs = parser.getKursVerlauf(SRV).toArray();
                // kurs[1] is the second Kurs element, with EA "A" and B "1", which reads as a
                // request stop: true.
                gelesen.append("Kurs ").append(kurs.length).append(' ').append(kurs[1].getEa()).append(' ').append(kurs[1].isBedarfshalt());
            }
            else if (c == AusFahrt.class)
            {
                AusFahrt f = parser.getFahrt(linie);
                // Trip kind is kept as written, so "Ö" comes out unchanged.
                gelesen.append("Fahrt ").append(f.getFahrtPs()).append(' ').append(f.getAbZeit()).append(' ').append(f.getFahrtArt());
            }
            else
                gelesen.append(c.getSimpleName());
            // Each item ends with ';', so a missing or extra item shifts the whole expected
            // string.
            gelesen.append(';');
        }
        assertEquals("Gueltig 1 FFF0;Gueltig 2;Gueltig 3 0F00;SFFT Weihnachten;Hst 5454 2;Hst 5466 0;Epoche 3;HLinie Musterstadt - Musterdorf;"
                + "Linie 581;Kurs 2 A true;Fahrt 1 06:00 L;Fahrt 2 07:00 Ö;", gelesen.toString());
        assertEquals("Gueltigkeiten;SFFTage;Haltestellen;", bloecke.toString());
    }
}
