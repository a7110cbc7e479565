/*
 * Drives seller login from the main screen: a TerminalHost starts the app, SellerSteps opens the
 * login screen through the options menu and submits a number and PIN, and the test checks the
 * input rules, the refusal for a wrong PIN and the welcome for the right one. It then checks that
 * the login and logout menu items swap, that the stored seller is set, and which auth requests the
 * server received. The host is stopped in the finally block, so a failed assertion does not leave
 * it running.
 */
package de.syteria.androidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import de.syteria.ansatcomdiscomp.MainActivity;
import de.syteria.terminal.PrintJob;
import de.syteria.terminal.SellerSteps;
import de.syteria.terminal.TerminalHost;
import de.syteria.utils.db.PersisterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    @Test
    public void sellerLogsInWithTheRightPinAndIsRefusedWithAWrongOne() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            // The data file has seller login on and seller 4711 with PIN 1234.
            host.startToMain();
            // Waits up to 30 seconds until the main screen lists its two orders, because the menu
            // checks below need the fully loaded main activity.
            assertTrue(host.until(() -> TerminalHost.texts(host.top().getWindow().getDecorView()).contains("2 Aufträge"), 30000));
            assertTrue(SellerSteps.menuItemVisible(host, de.syteria.ansatcomdiscomp.R.id.login));
            assertFalse(SellerSteps.menuItemVisible(host, de.syteria.ansatcomdiscomp.R.id.logout));

            SellerSteps.menu(host, de.syteria.ansatcomdiscomp.R.id.login);
            assertTrue(host.untilTop(LoginActivity.class, 10000));
            // Both fields are read from the login activity that is now on top; the button state
            // below depends on what they hold.
            EditText nummer = host.top().findViewById(R.id.text_input_sellerId), pin = host.top().findViewById(R.id.text_input_pin);
            // Login only with number and PIN; the PIN has at most 6 digits.
            assertFalse(host.top().findViewById(R.id.btnLogin).isEnabled());
            nummer.setText("4711");
            // With only the number filled in, the button stays disabled, so both fields are
            // needed.
            assertFalse(host.top().findViewById(R.id.btnLogin).isEnabled());
            // Seven digits are typed: the field keeps the first six ("123456") and a toast names
            // the limit, and the button becomes enabled once both fields hold text.
            pin.setText("1234567");
            assertEquals("123456", pin.getText().toString());
            assertEquals("Die PIN hat höchstens 6 Ziffern.", ShadowToast.getTextOfLatestToast());
            assertTrue(host.top().findViewById(R.id.btnLogin).isEnabled());

            Dialog falsch = SellerSteps.login(host, "4711", "9999");
            assertEquals("Anmeldung fehlgeschlagen\nFehler 311: Verkäufernummer oder PIN falsch\nOK\n", PrintJob.texts(falsch));
            ((AlertDialog) falsch).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Lets the dismissal of the refusal dialog run before the persister is read, so the
            // check sees the state after the failed attempt.
            host.step();
            assertNull(PersisterFactory.getInstance().getVerkaeuferPersister().getLoggedInSeller());

            Dialog willkommen = SellerSteps.login(host, "4711", "1234");
            assertEquals("Anmeldung\nWillkommen, Erika Muster!\nOK\n", PrintJob.texts(willkommen));
            ((AlertDialog) willkommen).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertTrue(host.untilTop(MainActivity.class, 10000));
            assertFalse(SellerSteps.menuItemVisible(host, de.syteria.ansatcomdiscomp.R.id.login));
            assertTrue(SellerSteps.menuItemVisible(host, de.syteria.ansatcomdiscomp.R.id.logout));
            assertEquals(4711, PersisterFactory.getInstance().getVerkaeuferPersister().getLoggedInSeller().getVerkaeuferNummer());
            // Exactly two auth requests arrived; the second one (index 1) carries number 4711 with
            // PIN 1234, the accepted attempt.
            assertEquals(2, host.server.received("VerkaeuferAuth").size());
            assertTrue(host.server.received("VerkaeuferAuth").get(1).contains("<Verkaeufer Nr=\"4711\" Pin=\"1234\" "));
        }
        finally
        {
            host.stop();
        }
    }
}
