package de.syteria.terminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.widget.EditText;

import com.android.internal.view.menu.MenuBuilder;

import de.syteria.androidutils.LoginActivity;
import de.syteria.androidutils.R;

/**
 * The user's steps of the seller login and logout job: the main screen's menu and the login screen.
 */
public final class SellerSteps
{
    private SellerSteps()
    {
    }

    /** Selects an item of the screen's options menu as Android does. */
    public static void menu(TerminalHost host, int itemId)
    {
        Menu menu = shadowOf(host.top()).getOptionsMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(itemId), 0);
    }

    public static boolean menuItemVisible(TerminalHost host, int itemId)
    {
        return shadowOf(host.top()).getOptionsMenu().findItem(itemId).isVisible();
    }

    /** Main screen: menu login, types number and PIN, taps login; returns the answer's dialog. */
    public static Dialog login(TerminalHost host, String nummer, String pin)
    {
        if (!(host.top() instanceof LoginActivity))
        {
            menu(host, de.syteria.ansatcomdiscomp.R.id.login);
            assertTrue(host.untilTop(LoginActivity.class, 10000));
        }
        Dialog before = host.dialog();
        ((EditText) host.top().findViewById(R.id.text_input_sellerId)).setText(nummer);
        ((EditText) host.top().findViewById(R.id.text_input_pin)).setText(pin);
        host.top().findViewById(R.id.btnLogin).performClick();
        return PrintJob.awaitDialog(host, before);
    }
}
