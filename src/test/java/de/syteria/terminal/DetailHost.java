package de.syteria.terminal;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import de.syteria.ansatcomdiscomp.AuftragAdapter;
import de.syteria.ansatcomdiscomp.DetailActivity;
import de.syteria.ansatcomdiscomp.R;
import de.syteria.utils.esmobjects.Auftrag;

import java.io.IOException;

/**
 * Drives the detail screen of an order like a user, for the tests of the detail job: the orders
 * come from the dispatch stand-in, the screens are reached from the start through MainActivity.
 */
public final class DetailHost
{
    private DetailHost()
    {
    }

    /**
     * A host whose data file carries the given settings (arg, value, ...); no seller login is
     * asked for unless a test sets PPC.FKDruckVerkaeufer.
     */
    public static TerminalHost host(String... einstellungen) throws IOException
    {
        TerminalHost host = new TerminalHost();
        host.setting("PPC.FKDruckVerkaeufer", "0");
        for (int i = 0; i < einstellungen.length; i += 2)
            host.setting(einstellungen[i], einstellungen[i + 1]);
        return host;
    }

    /**
     * Starts behind the licence check and waits until MainActivity lists the order.
     */
    public static void startMain(TerminalHost host, int auftragPs) throws Exception
    {
        host.startToMain();
        assertTrue(host.until(() -> position(host, auftragPs) >= 0, 30000));
    }

    private static int position(TerminalHost host, int auftragPs)
    {
        ListView list = host.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            if (((Auftrag) list.getAdapter().getItem(i)).getAuftragPs() == auftragPs)
                return i;
        return -1;
    }

    /**
     * In MainActivity: selects the order and presses the detail button.
     */
    public static DetailActivity openDetail(TerminalHost host, int auftragPs)
    {
        ListView list = host.top().findViewById(android.R.id.list);
        int i = position(host, auftragPs);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // MainActivity applies the selection in the background.
        AuftragAdapter adapter = (AuftragAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertTrue(host.until(() -> adapter.getSelectedAuftrag().getAuftragPs() == auftragPs, 5000));
        host.top().findViewById(R.id.btn_showDetail).performClick();
        assertTrue(host.untilTop(DetailActivity.class, 10000));
        return (DetailActivity) host.top();
    }

    /**
     * The visible texts of every row of the detail list, each row headed by "#position".
     */
    public static String rows(DetailActivity d)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.getAdapter().getCount(); i++)
            sb.append('#').append(i).append('\n').append(TerminalHost.texts(row(d, i)));
        return sb.toString();
    }

    public static View row(DetailActivity d, int position)
    {
        return d.getAdapter().getView(position, null, d.getListView());
    }

    /**
     * Taps a row of the detail list.
     */
    public static void select(TerminalHost host, DetailActivity d, int position)
    {
        d.getListView().performItemClick(row(d, position), position, position);
        host.step();
    }

    /**
     * The dialog in front, waiting for it if it is still being posted.
     */
    public static AlertDialog dialog(TerminalHost host)
    {
        assertTrue(host.until(() -> host.dialog() != null, 5000));
        return (AlertDialog) host.dialog();
    }

    public static String dialogTexts(TerminalHost host)
    {
        return TerminalHost.texts(dialog(host).getWindow().getDecorView());
    }

    /**
     * Taps an entry of the list in the dialog in front (a list of its own or one in its view).
     */
    public static void choose(TerminalHost host, int item)
    {
        AlertDialog dialog = dialog(host);
        ListView list = dialog.getListView() != null ? dialog.getListView() : TerminalHost.find(dialog.getWindow().getDecorView(), ListView.class, v -> true);
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        host.step();
    }
}
