package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.MainListSteps.deviceWithSound;
import static de.syteria.terminal.MainListSteps.screen;
import static org.junit.Assert.assertTrue;

import de.syteria.terminal.TerminalHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ServerUnreachableTest
{
    /** Dispatch server down from the start: the main screen says so, and the error tone sounds. */
    @Test
    public void errorTextAndErrorTone() throws Exception
    {
        List<ShadowMediaPlayer> players = deviceWithSound();
        TerminalHost host = new TerminalHost();
        try
        {
            host.seedBehindLicenceCheck();
            host.server.stop();
            host.start();
            assertTrue(host.untilTop(MainActivity.class, 60000));
            assertTrue(host.until(() -> screen(host.top()).contains("Der Server ist zurzeit nicht erreichbar."), 60000));
            // The players: the ringtone's, RINGIN.WAV's and, last, notify.wav's, which plays the
            // error tone instead of the ringtone as a fallback.
            assertTrue(host.until(() -> players.size() == 3 && players.get(2).getState() == ShadowMediaPlayer.State.STARTED, 60000));
        }
        finally
        {
            host.stop();
        }
    }
}
