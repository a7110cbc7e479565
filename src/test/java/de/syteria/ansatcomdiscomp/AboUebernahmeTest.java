/*
 * Checks the question to take over a subscription that another device holds. After "Ja" the
 * terminal sends an AboAnfrage with its own sender and the orders appear. A second holder is then
 * set and the data is fetched again, and "Nein" ends the app. The helper frage matches the dialog
 * text exactly, including its button labels in order.
 */
package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.MainListSteps.screen;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import de.syteria.terminal.TerminalHost;
import de.syteria.terminal.common.settings.StartupTerminalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboUebernahmeTest
{
    /** Whether the question to take the subscription over shows, naming the device that holds it. */
    private static boolean frage(TerminalHost host, String inhaber)
    {
        Dialog d = host.dialog();
        // The dialog's texts must contain the message, the question, "Nein" and "Ja", each
        // followed by a line break. A missing dialog gives false, so until keeps polling.
        return d != null && TerminalHost.texts(d.getWindow().getDecorView())
                .contains("Das Abo wird vom Gerät " + inhaber + " genutzt.\nAbo übernehmen?\nNein\nJa\n");
    }

    /**
     * The subscription is held by another device (error 218): "Ja" takes it over and the orders
     * come; when yet another device holds it, "Nein" ends the app.
     */
    @Test
    public void subscriptionOfAnotherDeviceIsTakenOverOnYesAndTheAppEndsOnNo() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            // Adds an aboInhaber attribute naming another device, so the next data request meets a
            // subscription held elsewhere.
            host.edit("<StandIn ", "<StandIn aboInhaber=\"HE-EWF--BUS002Y\" ");
            host.startToMain();
            MainActivity main = (MainActivity) host.top();
            assertTrue(host.until(() -> frage(host, "HE-EWF--BUS002Y"), 60000));
            host.answer(DialogInterface.BUTTON_POSITIVE);
            // The sender is the terminal's device ID prefixed with a dash, as the takeover request
            // carries it.
            assertTrue(host.until(() -> host.server.received("AboAnfrage").stream()
                    .anyMatch(b -> b.contains("Sender=\"-" + TerminalHost.GERAETE_ID + "\"")), 60000));
            assertTrue(host.until(() -> screen(main).contains("2 Aufträge"), 60000));

            // A third device now holds the subscription, and the update button requests the data
            // again, so the question shows once more.
            host.edit("aboInhaber=\"HE-EWF--BUS002Y\"", "aboInhaber=\"HE-EWF--BUS003Z\"");
            main.findViewById(R.id.btnUpdate).performClick();
            assertTrue(host.until(() -> frage(host, "HE-EWF--BUS003Z"), 60000));
            host.answer(DialogInterface.BUTTON_NEGATIVE);
            // The answer "Nein" is expected to leave the finishing StartupTerminalActivity on top.
            assertTrue(host.until(() -> host.top() instanceof StartupTerminalActivity && host.top().isFinishing(), 30000));
        }
        finally
        {
            host.stop();
        }
    }
}
