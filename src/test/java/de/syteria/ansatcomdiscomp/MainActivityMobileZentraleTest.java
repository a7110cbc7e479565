package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.MainListSteps.pass;
import static de.syteria.terminal.MainListSteps.screen;
import static de.syteria.terminal.MainListSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.syteria.terminal.TerminalHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainActivityMobileZentraleTest
{
    /**
     * Mobile centre: the start question, the vehicle spinner in place of the action button, and
     * through it assign, renew, unassign, take over, and accept a cancellation.
     */
    @Test
    public void vehicleSpinnerAssignsOrdersFromTheStart() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            host.setting("PPC.MobileZentrale", TerminalHost.GERAETE_ID);
            host.edit("<Fahrzeug id=\"1\"", "<Fahrzeug id=\"2\" nr=\"2\" bez=\"Kleinbus 2\" kapaz=\"6\" typ=\"B\" geraeteId=\"HE-EWF--BUS002\"/><Fahrzeug id=\"1\"");
            host.seedBehindLicenceCheck();
            host.start();
            assertTrue(host.until(() -> host.dialog() != null, 60000));
            assertTrue(TerminalHost.texts(host.dialog().getWindow().getDecorView()).contains("Soll dieses Terminal als mobile Zentrale dienen?"));
            host.answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(host.untilTop(MainActivity.class, 60000));
            MainActivity main = (MainActivity) host.top();
            ListView list = main.findViewById(android.R.id.list);
            assertTrue(host.until(() -> screen(main).contains("2 Aufträge, davon 2 neu"), 30000));
            assertEquals(1, host.server.received("VermFZListe").size());
            assertTrue(host.until(() -> TerminalHost.texts(list).contains("+\nKap: 8\nMusterstadt ZOB\nMusterdorf Kirche"), 5000));

            assertNull(main.findViewById(R.id.btnHandleAuftrag));
            Spinner spinner = (Spinner) ((ViewGroup) main.findViewById(R.id.innerLayout1)).getChildAt(0);
            assertEquals(List.of("Fahrzeug zuordnen!", "Zurücksetzen", "1 (Kap: 8)", "2 (Kap: 6)"), items(spinner));

            // The first order, selected, to the other vehicle: pending ("?") with its number.
            choose(host, spinner, 2);
            assertTrue(until(host, () -> fzVerm(host, 1).endsWith(">2</FZVerm>"), 10000));
            assertTrue(until(host, () -> text(list, 0, R.id.txtStatus).equals("?") && text(list, 0, R.id.txtAuftragAuftragPers).equals("2"), 10000));
            // Renew: the same vehicle once more.
            choose(host, spinner, 2);
            assertTrue(until(host, () -> fzVerm(host, 2).endsWith(">2</FZVerm>"), 10000));
            // Unassign (reset): a "+" order again.
            choose(host, spinner, 0);
            assertTrue(until(host, () -> fzVerm(host, 3).endsWith(">-1</FZVerm>"), 10000));
            assertTrue(until(host, () -> text(list, 0, R.id.txtStatus).equals("+"), 10000));
            // Take it over with the own vehicle: done (check icon).
            choose(host, spinner, 1);
            assertTrue(until(host, () -> fzVerm(host, 4).endsWith(">1</FZVerm>"), 10000));
            assertTrue(until(host, () -> icon(list, 0) == R.drawable.check, 10000));

            // The second order is cancelled: struck through with the close icon; once selected,
            // the spinner asks to accept the cancellation, which is confirmed locally.
            host.edit("<Auftrag id=\"1002\"", "<Auftrag id=\"1002\" storniert=\"true\"");
            main.findViewById(R.id.btnUpdate).performClick();
            assertTrue(until(host, () -> icon(list, 1) == R.drawable.baseline_close_24
                    && struckThrough(list, 1), 30000));
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            assertTrue(until(host, () -> items(spinner).equals(List.of("Bitte Stornierung bestätigen!", "Bestätigen")), 10000));
            choose(host, spinner, 0);
            assertTrue(until(host, () -> items(spinner).equals(List.of("Stornierung bestätigt!")), 10000));
            assertEquals(4, host.server.received("VermFZ").size());
        }
        finally
        {
            host.stop();
        }
    }

    /**
     * Picks the spinner entry with this vehicle id, as the spinner's popup does.
     */
    private static void choose(TerminalHost host, Spinner spinner, long id)
    {
        pass(host, 150);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemIdAtPosition(i) == id)
                spinner.setSelection(i);
        pass(host, 150);
    }

    private static List<String> items(Spinner spinner)
    {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            items.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        return items;
    }

    /** The n-th vehicle assignment (VermFZ) the stand-in received, or "". */
    private static String fzVerm(TerminalHost host, int n)
    {
        List<String> sent = host.server.received("VermFZ");
        return sent.size() < n ? "" : sent.get(n - 1).replaceAll("\\s*</VermFZ>\\s*$", "").trim();
    }

    /** A text view of a shown row, or null while the list is being rebuilt. */
    private static TextView view(ListView list, int row, int id)
    {
        View child = list.getChildAt(row);
        return child == null ? null : child.findViewById(id);
    }

    private static String text(ListView list, int row, int id)
    {
        TextView v = view(list, row, id);
        return v == null ? "" : v.getText().toString();
    }

    private static boolean struckThrough(ListView list, int row)
    {
        TextView v = view(list, row, R.id.txtAuftragHpktBezVon);
        return v != null && (v.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /** The status icon of a shown row, as its drawable resource id (0 for none). */
    private static int icon(ListView list, int row)
    {
        TextView v = view(list, row, R.id.txtStatus);
        Drawable left = v == null ? null : v.getCompoundDrawables()[0];
        return left == null ? 0 : shadowOf(left).getCreatedFromResId();
    }
}
