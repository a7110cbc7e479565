package de.syteria.utils.xml;

import static org.junit.Assert.assertEquals;

import de.syteria.terminal.TerminalHost;
import de.syteria.utils.datetime.ESMFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsmTelegrammZeitReplacorTest
{
    private static final String KOPF = "HTTP/1.1 200 OK - OK\r\nETag: /HE-EWF--BOH003W/ast_DatenAbrufenAnfrage\r\nContent-Length: 0";

    /**
     * A recorded order telegram is moved so that it was sent at the base time: its Bestaetigung time
     * lands on the base, every other time keeps its distance to it, the header stays as it is; with
     * an order number the order id is replaced and each booking id gets its own number.
     */
    @Test
    public void movesTheTelegramTimesToTheBaseTimeAndRenumbersTheOrder() throws Exception
    {
        // ESMFehler, which strips the XML declaration, logs through the factory's protocol.
        TerminalHost.factoryWithoutServer();
        String telegramm = KOPF + "\r\n\r\n"
                + "<DatenAbrufenAntwort>\r\n"
                + "<Bestaetigung Zst=\"2010-01-05T10:00:00+01:00\" Ergebnis=\"ok\" Fehlernummer=\"0\"/>\r\n"
                + "<ASTAuftrag AuftragID=\"1111\" Zst=\"2010-01-05T10:00:30+01:00\">\r\n"
                + "<BestaetigenBis>2010-01-05T10:05:00+01:00</BestaetigenBis>\r\n"
                + "<Einstieg BuchungsID=\"1959402\"><Einstiegszeit>2010-01-05T10:30:00+01:00</Einstiegszeit></Einstieg>\r\n"
                + "<Einstieg BuchungsID=\"1959405\"><Einstiegszeit>2010-01-05T10:40:00+01:00</Einstiegszeit></Einstieg>\r\n"
                + "<Ausstieg BuchungsID=\"1959402\"><Ausstiegszeit>2010-01-05T11:00:00+01:00</Ausstiegszeit></Ausstieg>\r\n"
                + "<Ausstieg BuchungsID=\"1959405\"><Ausstiegszeit>2010-01-06T00:10:00+01:00</Ausstiegszeit></Ausstieg>\r\n"
                + "</ASTAuftrag>\r\n"
                + "</DatenAbrufenAntwort>";
        String basis = "2024-03-10T14:00:00+01:00";

        String moved = new EsmTelegrammZeitReplacor(7, ESMFormat.getVdvZeitFormat().parse(basis)).replace(telegramm);

        assertEquals(KOPF + "\r\n\r\n"
                + "<DatenAbrufenAntwort>\r\n"
                + "<Bestaetigung Zst=\"2024-03-10T14:00:00+01:00\" Ergebnis=\"ok\" Fehlernummer=\"0\"/>\r\n"
                + "<ASTAuftrag AuftragID=\"7\" Zst=\"2024-03-10T14:00:30+01:00\">\r\n"
                + "<BestaetigenBis>2024-03-10T14:05:00+01:00</BestaetigenBis>\r\n"
                + "<Einstieg BuchungsID=\"700\"><Einstiegszeit>2024-03-10T14:30:00+01:00</Einstiegszeit></Einstieg>\r\n"
                + "<Einstieg BuchungsID=\"701\"><Einstiegszeit>2024-03-10T14:40:00+01:00</Einstiegszeit></Einstieg>\r\n"
                + "<Ausstieg BuchungsID=\"700\"><Ausstiegszeit>2024-03-10T15:00:00+01:00</Ausstiegszeit></Ausstieg>\r\n"
                + "<Ausstieg BuchungsID=\"701\"><Ausstiegszeit>2024-03-11T04:10:00+01:00</Ausstiegszeit></Ausstieg>\r\n"
                + "</ASTAuftrag>\r\n"
                + "</DatenAbrufenAntwort>", moved);
    }
}
