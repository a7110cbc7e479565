package de.syteria.utils.dateiimport;

import static de.syteria.utils.dateiimport.HoleDatenFromFileTaskTest.ANTWORT;
import static de.syteria.utils.dateiimport.HoleDatenFromFileTaskTest.ablegen;
import static org.junit.Assert.assertTrue;

import de.syteria.terminal.TerminalHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a class of its own: the terminal starts once per test JVM. */
@RunWith(RobolectricTestRunner.class)
public class CutOffImportFileTest
{
    @Test
    public void fileCutOffInsideAnOrderIsDroppedAndTheTimersGoOn() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            // Stored without the HTTP header, which the terminal makes up with the file's length.
            File datei = ablegen(ANTWORT);
            Files.writeString(datei.toPath(), ANTWORT.substring(0, ANTWORT.indexOf("<FahrkarteArt>")));
            host.startToMain();
            assertTrue(host.until(() -> !datei.exists(), 30000));
            // The timer thread is free again: the protocol goes on and a good file is imported.
            int pakete = host.server.received("ProtokollDaten").size();
            ablegen(ANTWORT);
            assertTrue(host.until(() -> !datei.exists(), 90000));
            assertTrue(String.join("", host.server.awaitReceived("VermOK", 1, 10000)).contains("AuftragID=\"1004\""));
            assertTrue(host.until(() -> host.server.received("ProtokollDaten").size() > pakete, 60000));
        }
        finally
        {
            host.stop();
        }
    }
}
