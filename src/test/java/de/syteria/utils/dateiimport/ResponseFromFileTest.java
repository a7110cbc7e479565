/*
 * Feeds ResponseFromFile one stored DatenAbrufen answer in three forms and checks the resulting
 * ResponseObject. The checks are: complete with HTTP status OK, formal check ok, receiver taken
 * from the configured local server names, and the order's two times moved to the given base time
 * with their distance kept. Before sets up logging and the init, then stores a device id and a
 * local server name.
 */
package de.syteria.utils.dateiimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.syteria.androidutils.protokoll.AndroidLogcatLogger;
import de.syteria.androidutils.startup.ESMInitImpl;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.GlobalDefinition;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResponseFromFileTest
{
    /**
     * One order whose Zst and BestaetigenBis lie 30 minutes apart, with \n line ends.
     */
    private static final String ANTWORT = "<DatenAbrufenAntwort>\n"
            + "<Bestaetigung Zst=\"2024-05-02T08:00:00+02:00\" Ergebnis=\"ok\" Fehlernummer=\"0\"/>\n"
            + "<ASTNachricht AboID=\"1\">\n"
            + "<ASTAuftrag AuftragID=\"1004\" Zst=\"2024-05-02T08:00:00+02:00\">\n"
            + "<BestaetigenBis>2024-05-02T08:30:00+02:00</BestaetigenBis>\n"
            + "</ASTAuftrag>\n"
            + "</ASTNachricht>\n"
            + "</DatenAbrufenAntwort>";

    @Before
    public void factory()
    {
        new AndroidLogcatLogger();
        ESMInitImpl.getInstanceImpl().init(RuntimeEnvironment.getApplication(), "15");
        GlobalDefinition.getInstance().dbInitWertSetzen("", InitKey.PPC_GeraeteId, "HE-EWF--BUS001X", 0, 0, ESMFormat.now(), false, true);
        // This server name is the receiver asserted below.
        GlobalDefinition.getInstance().dbInitWertSetzen("", InitKey.LOCAL_VDV_SERVERNAMES, "HE-EWF--VDV001K", 0, 0, ESMFormat.now(), false, true);
    }

    /** A stored answer with or without its HTTP header or its "Antwort(...)=" prefix passes the check, with its times moved to the base time. */
    @Test
    public void storedAnswerIsCheckedAndMovedToTheBaseTime() throws Exception
    {
        // Header lines end in \n here, and Content-Length is the body's character count.
        String mitKopf = "HTTP/1.1 200 OK\nContent-Type: text/xml; Charset=iso-8859-1\nContent-Length: " + ANTWORT.length() + "\n\n" + ANTWORT;
        // The same body with an HTTP header, bare, and behind the "Antwort(DatenAbrufen)=" prefix.
        for (String datei : new String[] {mitKopf, ANTWORT, "Antwort(DatenAbrufen)=" + ANTWORT})
        {
            // Base time 2026-01-10 12:00 at +01:00, so the moved Zst must fall on 2026-01-10.
            ResponseObject r = new ResponseFromFile(new StringReader(datei), ESMFormat.parse("2026-01-10T12:00:00+01:00")).getResponse();
            assertTrue(r.isComplete() && r.isHttpStatusOK());
            assertEquals(HttpXmlErgebnisEnum.ok, r.getFormalePruefungErgebnis());
            assertEquals("HE-EWF--VDV001K", r.getEmpfaenger());
            // The times move to the base time (which of them lands on it is not fixed) and keep their distances.
            Matcher m = Pattern.compile("AuftragID=\"1004\" Zst=\"(2026-01-10T[^\"]+)\">\r\n<BestaetigenBis>([^<]+)<").matcher(r.getContent());
            // The pattern needs \r\n between the order tag and BestaetigenBis although the input
            // has \n, so the content is expected back with CRLF; the content is the failure
            // message.
            assertTrue(r.getContent(), m.find());
            // 08:00 to 08:30 in the stored answer: 30 × 60000 = 1,800,000 ms must stay between the
            // moved times.
            assertEquals(30 * 60000, ESMFormat.parse(m.group(2)).getTimeInMillis() - ESMFormat.parse(m.group(1)).getTimeInMillis());
        }
    }
}
