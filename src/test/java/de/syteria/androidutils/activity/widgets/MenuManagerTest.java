/*
 * Checks the main screen's options menu. The info entry opens a dialog with the device id and
 * version, and the imprint entry starts a view intent. In the options dialog, three switches are
 * turned off and two test days are chosen, and they must read the same after the terminal is quit
 * and started again. The test-day picker is shown only when the test display setting exists, so
 * that setting is written before the first start.
 */
package de.syteria.androidutils.activity.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.R;
import de.syteria.ansatcomdiscomp.MainActivity;
import de.syteria.terminal.TerminalHost;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuManagerTest
{
    /**
     * The three option switches: each is expected to be on at first and off after the restart.
     */
    private static final int[] SCHALTER = {R.id.switchAlarmTon, R.id.switchvorschauklingeln, R.id.switchgeloeschteauftraege};

    @Test
    public void optionsChosenInTheDialogSurviveARestart() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            host.seedBehindLicenceCheck();
            // The test days show only when the dispatch server set PPC.TestAnzeige for it.
            GlobalDefinition.getInstance().dbInitWertSetzen(TerminalHost.VDV_SERVER, InitKey.PPC_TestAnzeige, "0", ESMFormat.now());
            host.start();
            assertTrue(host.untilTop(MainActivity.class, 60000));
            MainActivity main = (MainActivity) host.top();
            Menu menu = shadowOf(main).getOptionsMenu();

            menu.performIdentifierAction(R.id.menu_info, 0);
            host.step();
            String info = TerminalHost.texts(host.dialog().getWindow().getDecorView());
            // On failure, the message shows the whole dialog text.
            assertTrue(info, info.contains("GeräteId:\n" + TerminalHost.GERAETE_ID) && info.contains("ESM Version:\nSyteriaTerminal/V10.05.55"));
            host.dialog().dismiss();
            menu.performIdentifierAction(R.id.menu_impressum, 0);
            // Started intents queue up; any that are not ACTION_VIEW are skipped until the link
            // intent is found or the queue runs out.
            Intent link = shadowOf(main).getNextStartedActivity();
            while (link != null && !Intent.ACTION_VIEW.equals(link.getAction()))
                link = shadowOf(main).getNextStartedActivity();
            assertEquals("https://www.company.example/impressum", String.valueOf(link.getData()));

            Dialog optionen = oeffneOptionen(host, menu);
            for (int id : SCHALTER)
            {
                CompoundButton schalter = optionen.findViewById(id);
                assertTrue(schalter.isChecked());
                // One click turns each switch from on to off.
                schalter.performClick();
            }
            NumberPicker testTage = optionen.findViewById(R.id.numberPickerTestTage);
            assertEquals(View.VISIBLE, testTage.getVisibility());
            testTage.setValue(2);
            // NumberPicker.setValue does not notify the listener, so the listener taken from the
            // shadow is called by hand with old value 0 and new value 2.
            shadowOf(testTage).getOnValueChangeListener().onValueChange(testTage, 0, 2);
            ((AlertDialog) optionen).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // Choosing test days must switch the test display on within 5 seconds.
            assertTrue(host.until(() -> ESMInit.getInstance().isInTestAnzeige(), 5000));

            // Quit, and start the terminal again.
            main.findViewById(de.syteria.ansatcomdiscomp.R.id.btnQuit).performClick();
            host.step();
            ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The second start must begin only once the app status is STOPPED.
            assertTrue(host.until(() -> ESMInit.getInstance().getStatus() == AppStatus.STOPPED, 30000));
            host.start();
            assertTrue(host.untilTop(MainActivity.class, 60000));

            // The menu is taken from the new top activity, since the earlier one belongs to the
            // activity that was quit.
            optionen = oeffneOptionen(host, shadowOf(host.top()).getOptionsMenu());
            for (int id : SCHALTER)
                assertFalse(((CompoundButton) optionen.findViewById(id)).isChecked());
            assertEquals(2, ((NumberPicker) optionen.findViewById(R.id.numberPickerTestTage)).getValue());
        }
        finally
        {
            host.stop();
        }
    }

    /**
     * Opens the options dialog through its menu item, steps the host so that the dialog gets
     * shown, and checks that its text begins with the title line before returning it.
     */
    private static Dialog oeffneOptionen(TerminalHost host, Menu menu)
    {
        menu.performIdentifierAction(R.id.menu_options, 0);
        host.step();
        Dialog d = host.dialog();
        assertTrue(TerminalHost.texts(d.getWindow().getDecorView()).startsWith("Optionen\n"));
        return d;
    }
}
