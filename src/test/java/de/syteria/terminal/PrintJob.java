package de.syteria.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import de.syteria.androidutils.FkDruckActivity;
import de.syteria.ansatcomdiscomp.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * The user's steps of the ticket print job (order list, detail, ticket screen), for the runs from
 * the start, and what they need to read the screens and the printer stand-in.
 */
public final class PrintJob
{
    private PrintJob()
    {
    }

    /**
     * Detail screen: selects the passenger's boarding row, taps print, picks the ticket group
     * (running number) and the ticket (not the surcharge); ends on the ticket screen.
     */
    public static void openTicket(TerminalHost host, String fahrgast, int fgLfdNr)
    {
        clickRow(host.top().findViewById(android.R.id.list), o -> o.toString().startsWith("Einstieg") && o.toString().contains("Gast=" + fahrgast + ","));
        host.step();
        host.top().findViewById(R.id.btn_fkdruck).performClick();
        Dialog welche = awaitDialog(host, null);
        clickRow(TerminalHost.find(welche.getWindow().getDecorView(), ListView.class, v -> true), o -> o.toString().contains("lfdNr=" + fgLfdNr + ";"));
        Dialog art = awaitDialog(host, welche);
        clickRow(TerminalHost.find(art.getWindow().getDecorView(), ListView.class, v -> true), o -> o.toString().equals("FAHRKARTE"));
        assertTrue(host.untilTop(FkDruckActivity.class, 10000));
    }

    /** Ticket screen: chooses the destination town and district. */
    public static void chooseDestination(TerminalHost host, String gemeinde, String ortsteil)
    {
        select(host.top().findViewById(de.syteria.androidutils.R.id.spinnerCityTo), gemeinde);
        host.until(() -> false, 500);
        select(host.top().findViewById(de.syteria.androidutils.R.id.spinnerHstTo), ortsteil);
        host.until(() -> false, 1000);
    }

    /**
     * Ticket screen: taps print and confirms the preview; returns the previewed ticket image and
     * leaves the dialog that follows (error or next question) showing.
     */
    public static Bitmap print(TerminalHost host)
    {
        Dialog before = host.dialog();
        host.top().findViewById(de.syteria.androidutils.R.id.btnPrint).performClick();
        Dialog preview = awaitDialog(host, before);
        Bitmap ticket = image(preview);
        ((AlertDialog) preview).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog(host, preview);
        return ticket;
    }

    /** The dialog in front once it is another than the given one. */
    public static Dialog awaitDialog(TerminalHost host, Dialog previous)
    {
        assertTrue(host.until(() -> host.dialog() != null && host.dialog() != previous, 30000));
        return host.dialog();
    }

    public static String texts(Dialog d)
    {
        return TerminalHost.texts(d.getWindow().getDecorView());
    }

    /** The bitmap shown in a dialog (the dialog's own icon is smaller). */
    public static Bitmap image(Dialog d)
    {
        ImageView v = TerminalHost.find(d.getWindow().getDecorView(), ImageView.class,
                i -> i.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) i.getDrawable()).getBitmap().getWidth() > 100);
        assertNotNull(v);
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /** Clicks the first row whose item fits, as a tap on it. */
    public static void clickRow(ListView list, Predicate<Object> which)
    {
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
        {
            Object item = a.getItem(i);
            if (item != null && which.test(item))
            {
                list.setSelection(i);
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, a.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no such row in " + list);
    }

    public static void select(Spinner spinner, String item)
    {
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item))
            {
                spinner.setSelection(i);
                return;
            }
        throw new AssertionError("no " + item);
    }

    /**
     * The raster rows the printer received: the data of every ESC 'X' '4' strip (width in bytes,
     * lines), one after the other.
     */
    public static byte[] rasterRows(byte[] received)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 5 <= received.length; i++)
            if (received[i] == 0x1B && received[i + 1] == 'X' && received[i + 2] == '4')
            {
                int n = (received[i + 3] & 0xFF) * (received[i + 4] & 0xFF);
                out.write(received, i + 5, n);
                i += 4 + n;
            }
        return out.toByteArray();
    }

    /** The image's rows as printer dots: 8 pixels a byte, a pixel darker than half is a dot. */
    public static byte[] rasterRows(Bitmap image)
    {
        int w = image.getWidth() / 8;
        byte[] r = new byte[w * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < w * 8; x++)
                if ((image.getPixel(x, y) & 0xFF) < 0x80)
                    r[y * w + x / 8] |= (byte) (0x80 >> (x % 8));
        return r;
    }

    /**
     * Asserts that the printer received the image's rows from the top, at least all rows that
     * hold any dot.
     */
    public static void assertPrinted(Bitmap image, byte[] received)
    {
        byte[] expected = rasterRows(image);
        byte[] rows = rasterRows(received);
        int w = image.getWidth() / 8;
        int lastDotRow = 0;
        for (int i = 0; i < expected.length; i++)
            if (expected[i] != 0)
                lastDotRow = i / w;
        assertTrue("rows printed: " + rows.length / w + ", last row with dots: " + lastDotRow, rows.length / w > lastDotRow);
        assertArrayEquals(Arrays.copyOf(expected, rows.length), rows);
    }
}
