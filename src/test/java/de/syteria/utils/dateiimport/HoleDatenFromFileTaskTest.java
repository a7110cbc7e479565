/*
 * Places a stored dispatch answer as hole_daten.xml in the public Download directory, starts the
 * terminal to its main screen and checks that the file is consumed. Consumption is judged by three
 * signs: the file is deleted, the order appears in the list beside the server's two, and a VermOK
 * telegram naming order 1004 is received. ANTWORT and ablegen are package-visible and are also
 * used by another test in this package.
 */
package de.syteria.utils.dateiimport;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import de.syteria.terminal.TerminalHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoleDatenFromFileTaskTest
{
    /** A stored answer of the dispatch server with one order, its times from an earlier day. */
    static final String ANTWORT = "<DatenAbrufenAntwort>\r\n"
            + "<Bestaetigung Zst=\"2024-05-02T08:00:00+02:00\" Ergebnis=\"ok\" Fehlernummer=\"0\"/>\r\n"
            + "<ASTNachricht AboID=\"1\">\r\n"
            + "<ASTAuftrag AuftragID=\"1004\" Zst=\"2024-05-02T08:00:00+02:00\">\r\n"
            + "<Vorschau>false</Vorschau>\r\n"
            + "<BestaetigenBis>2024-05-02T08:30:00+02:00</BestaetigenBis>\r\n"
            + "<AuftragArt>A</AuftragArt>\r\n"
            + "<MaxBesetzung>8</MaxBesetzung>\r\n"
            + "<LinienText>583</LinienText>\r\n"
            + "<Abrechnungsentfernung>false</Abrechnungsentfernung>\r\n"
            + "<Einstieg BuchungsID=\"2005\">\r\n"
            + "<Fahrgast>Gast 5</Fahrgast>\r\n"
            + "<Fahrkarte FahrgastID=\"1\">\r\n<AnzahlPersonen>1</AnzahlPersonen>\r\n<PreisStufe>1</PreisStufe>\r\n"
            + "<FahrkarteArt>E</FahrkarteArt>\r\n<FahrkartePreis>2.10</FahrkartePreis>\r\n</Fahrkarte>\r\n"
            + "<ASTHalt>\r\n<Haltestelle HaltID=\"5226\">\r\n<HaltBez>Musterdorf Kirche</HaltBez>\r\n</Haltestelle>\r\n"
            + "<Longitude>31709075</Longitude>\r\n<Latitude>184909516</Latitude>\r\n<TarifZone>7507</TarifZone>\r\n</ASTHalt>\r\n"
            + "<Einstiegszeit>2024-05-02T08:30:00+02:00</Einstiegszeit>\r\n"
            + "<ZubringerText/>\r\n<Nachricht/>\r\n<Buchart>F</Buchart>\r\n<FahrgastTelefon>0000 000005</FahrgastTelefon>\r\n"
            + "</Einstieg>\r\n"
            + "<Ausstieg BuchungsID=\"2005\">\r\n"
            + "<ASTHalt>\r\n<Haltestelle HaltID=\"5240\">\r\n<HaltBez>Musterdorf Abzweig</HaltBez>\r\n</Haltestelle>\r\n"
            + "<Longitude>31829324</Longitude>\r\n<Latitude>184753956</Latitude>\r\n<TarifZone>7507</TarifZone>\r\n</ASTHalt>\r\n"
            + "<Ausstiegszeit>2024-05-02T08:40:00+02:00</Ausstiegszeit>\r\n<AbbringerText/>\r\n"
            + "</Ausstieg>\r\n"
            + "</ASTAuftrag>\r\n"
            + "</ASTNachricht>\r\n"
            + "</DatenAbrufenAntwort>";

    @Test
    public void importFileInDownloadsIsReadAtTheStartAndRemoved() throws Exception
    {
        // Stopped in the finally block, however the test ends.
        TerminalHost host = new TerminalHost();
        try
        {
            // Written before startToMain so the file is already there when the terminal starts.
            File datei = ablegen(ANTWORT);
            host.startToMain();
            // The deletion is the sign that the import ran; the check polls for at most 30
            // seconds.
            assertTrue(host.until(() -> !datei.exists(), 30000));
            // The imported order is listed beside the two the server sent, and confirmed to the server.
            assertTrue(host.until(() -> TerminalHost.texts(host.top().getWindow().getDecorView()).contains("3 Aufträge"), 30000));
            // Read again only to serve as the failure message of the next assertion.
            String screen = TerminalHost.texts(host.top().getWindow().getDecorView());
            // The boarding and alighting stops of the imported order must follow each other
            // directly in the screen's text dump.
            assertTrue(screen, screen.contains("Musterdorf Kirche\nMusterdorf Abzweig"));
            // Waits up to 10 seconds for at least one VermOK; the telegrams are joined so the
            // order id can be found in any of them.
            assertTrue(String.join("", host.server.awaitReceived("VermOK", 1, 10000)).contains("AuftragID=\"1004\""));
        }
        finally
        {
            host.stop();
        }
    }

    /** Puts a stored answer into Download, as the dispatch server would have sent it. */
    static File ablegen(String antwort) throws Exception
    {
        // The file name is fixed, so a second call overwrites the first file.
        File datei = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hole_daten.xml");
        // mkdirs returns false when the directory already exists, hence the isDirectory
        // alternative.
        assertTrue(datei.getParentFile().mkdirs() || datei.getParentFile().isDirectory());
        // Stored as a full HTTP response: status line, headers, blank line, body, all with CRLF.
        // Content-Length counts characters, which equals the bytes written because ISO-8859-1
        // writes one byte per character.
        Files.write(datei.toPath(), ("HTTP/1.1 200 OK\r\nContent-Type: text/xml; Charset=iso-8859-1\r\nContent-Length: " + antwort.length()
                + "\r\n\r\n" + antwort).getBytes(StandardCharsets.ISO_8859_1));
        // Returned so callers can poll for its deletion.
        return datei;
    }
}
