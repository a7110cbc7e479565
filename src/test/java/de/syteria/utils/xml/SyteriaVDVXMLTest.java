/*
 * Checks that SyteriaVDVXML.xmlAUSNachricht, run under Robolectric after a serverless terminal
 * host is set up, leaves each actual halt with one time behind getAbfahrtzeit.
 */
package de.syteria.utils.xml;

import static org.junit.Assert.assertEquals;

import de.syteria.terminal.TerminalHost;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.esmobjects.AusIstHalt;
import de.syteria.utils.esmobjects.AusNachricht;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyteriaVDVXMLTest
{
    /** The halt's one time, by which VDVFachdienstAus finds its Ausf: the departure, at the last halt the arrival. */
    @Test
    public void aHaltKeepsItsDepartureAndTheLastHaltItsArrival() throws Exception
    {
        TerminalHost.factoryWithoutServer();
        // The first halt has an arrival at 10:08 and a departure at 10:10. The second and last
        // halt has only an arrival, at 10:20.
        String xml = "<AUSNachricht AboID=\"42\"><IstFahrt><LinienID>581</LinienID><FahrtBezeichner>F1</FahrtBezeichner>"
                + "<IstHalt><HaltID>5491</HaltID><Abfahrtszeit>2024-05-06T10:10:00+02:00</Abfahrtszeit>"
                + "<Ankunftszeit>2024-05-06T10:08:00+02:00</Ankunftszeit></IstHalt>"
                + "<IstHalt><HaltID>5226</HaltID><Ankunftszeit>2024-05-06T10:20:00+02:00</Ankunftszeit></IstHalt>"
                + "</IstFahrt></AUSNachricht>";
        AusNachricht.Builder nachricht = new AusNachricht.Builder();
        // The parse fills the builder in place and reports through the returned enum. The empty
        // StringBuilder passed as its third argument is not checked.
        assertEquals(XmlFehlerEnum.ok_keinFehler, SyteriaVDVXML.xmlAUSNachricht(xml, nachricht, new StringBuilder()));
        List<AusIstHalt> halte = nachricht.build().getFahrten().get(0).getHalte();
        // Both sides are compared as epoch milliseconds, so the expected instant is 10:10 at
        // +02:00, the departure rather than the 10:08 arrival.
        assertEquals(ESMFormat.parse("2024-05-06T10:10:00+02:00").getTime(), halte.get(0).getAbfahrtzeit().getTime());
        // The last halt has no Abfahrtszeit, so its 10:20 arrival must come back through
        // getAbfahrtzeit.
        assertEquals(ESMFormat.parse("2024-05-06T10:20:00+02:00").getTime(), halte.get(1).getAbfahrtzeit().getTime());
    }
}
