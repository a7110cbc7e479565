/*
 * Follows a seller's shift from login to logout with a printed shift report. With ticket printing
 * and the report QR code switched on, the test first tries to log out while no printer is bonded
 * and declines to leave without a receipt. It then bonds the printer, sells one ticket, and quits
 * from the main screen, which leads through SchichtPrintActivity. The printer bytes that follow
 * the ticket are turned back into raster rows, compared with the on-screen preview, and the QR
 * code below them is decoded. The logout request, the cleared seller and the closing startup
 * activity are checked last.
 */
package de.syteria.androidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.syteria.ansatcomdiscomp.DetailActivity;
import de.syteria.ansatcomdiscomp.MainActivity;
import de.syteria.terminal.DetailHost;
import de.syteria.terminal.PrintJob;
import de.syteria.terminal.PrinterStandIn;
import de.syteria.terminal.SellerSteps;
import de.syteria.terminal.TerminalHost;
import de.syteria.terminal.common.settings.StartupTerminalActivity;
import de.syteria.utils.db.PersisterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchichtPrintActivityTest
{
    @Test
    public void sellerLogsOutWithAPrintedShiftReportOfTheShiftsTickets() throws Exception
    {
        TerminalHost host = new TerminalHost();
        PrinterStandIn printer = new PrinterStandIn(host.app);
        try
        {
            // Turns on ticket printing here and, on the next line, the QR code on the shift
            // report; both must be set before the start.
            host.setting("PPC.Fahrkartendruck", "1");
            host.setting("PPC.SchichtendebelegQRCode", "1");
            host.startToMain();
            assertTrue(host.until(() -> TerminalHost.texts(host.top().getWindow().getDecorView()).contains("2 Aufträge"), 30000));
            Dialog willkommen = SellerSteps.login(host, "4711", "1234");
            ((AlertDialog) willkommen).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertTrue(host.untilTop(MainActivity.class, 10000));

            // Logout while no printer is bonded: the receipt cannot be printed; the seller stays.
            SellerSteps.menu(host, de.syteria.ansatcomdiscomp.R.id.logout);
            assertTrue(host.untilTop(SchichtPrintActivity.class, 10000));
            host.top().findViewById(R.id.btnPrintAndLogout).performClick();
            Dialog druckfehler = PrintJob.awaitDialog(host, willkommen);
            assertEquals("Druckfehler\nDer Schichtendebeleg konnte nicht gedruckt werden. Ohne Beleg abmelden?\nNein\nJa\n", PrintJob.texts(druckfehler));
            ((AlertDialog) druckfehler).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            host.top().findViewById(R.id.btnBack).performClick();
            assertTrue(host.untilTop(MainActivity.class, 10000));

            // The seller sells a ticket (2.10) in the shift.
            printer.bond();
            DetailHost.openDetail(host, 1001);
            PrintJob.openTicket(host, "Herr Müller", 1);
            PrintJob.chooseDestination(host, "Musterstadt", "Musterstadt Nord");
            PrintJob.print(host);
            Dialog weiter = host.dialog();
            ((AlertDialog) weiter).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(host.untilTop(DetailActivity.class, 10000));
            host.top().findViewById(de.syteria.ansatcomdiscomp.R.id.btnGoBack).performClick();
            assertTrue(host.untilTop(MainActivity.class, 10000));
            // Records how many bytes the ticket took, so that the report's bytes can later be cut
            // from everything the printer received.
            int ticketBytes = printer.received().length;

            // Quit while logged in: the shift report first.
            host.top().findViewById(de.syteria.ansatcomdiscomp.R.id.btnQuit).performClick();
            Dialog beenden = PrintJob.awaitDialog(host, weiter);
            ((AlertDialog) beenden).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(host.untilTop(SchichtPrintActivity.class, 10000));
            // Keeps the preview bitmap shown before printing; its raster rows are the reference
            // for the printed text below.
            Bitmap vorschau = ((BitmapDrawable) ((ImageView) host.top().findViewById(R.id.imgShiftSummary)).getDrawable()).getBitmap();
            host.top().findViewById(R.id.btnPrintAndLogout).performClick();
            Dialog abgemeldet = PrintJob.awaitDialog(host, beenden);
            assertEquals("Abmeldung\nSie wurden abgemeldet. Auf Wiedersehen!\nOK\n", PrintJob.texts(abgemeldet));
            List<String> auth = host.server.received("VerkaeuferAuth");
            // This logout sends the seller number negated (-4711) in the last auth request; on a
            // mismatch, the request itself is the failure message.
            assertTrue(auth.get(auth.size() - 1), auth.get(auth.size() - 1).contains("<Verkaeufer Nr=\"-4711\" "));
            assertNull(PersisterFactory.getInstance().getVerkaeuferPersister().getLoggedInSeller());

            // The printed report: the lines shown before, then the QR code with the shift's sum.
            byte[] all = printer.received();
            // Only the bytes after ticketBytes belong to the report.
            byte[] rows = PrintJob.rasterRows(Arrays.copyOfRange(all, ticketBytes, all.length));
            // A 640-dot row packs into 80 bytes, so 80 * 400 bytes cover the first 400 rows, the
            // text part that must match the preview byte for byte. The QR code follows below that
            // part.
            int text = 80 * 400;
            assertArrayEquals(Arrays.copyOf(PrintJob.rasterRows(vorschau), text), Arrays.copyOf(rows, text));
            // Reads the whole report as an image 640 dots wide; the message shows the decoded text
            // if the seller number or the sum of 2.10 is missing.
            String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(luminance(rows, 640)))).getText();
            assertTrue(qr, qr.contains("\"verkaeuferID\": 4711,") && qr.contains("\"summe\": 2.10"));

            ((AlertDialog) abgemeldet).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // After the farewell is acknowledged, a single activity must remain, and it must be
            // finishing; the next line checks that it is the startup activity.
            assertTrue(host.until(() -> host.activities.size() == 1 && host.top().isFinishing(), 10000));
            assertTrue(host.top() instanceof StartupTerminalActivity);
        }
        finally
        {
            // Stops the printer before the host.
            printer.stop();
            host.stop();
        }
    }

    /** Printer dots as a black and white image for the QR reader. */
    private static RGBLuminanceSource luminance(byte[] rows, int width)
    {
        // Each byte holds 8 dots, so the height is the total dot count over the width: for
        // example, 8000 bytes at width 640 give 64000 dots, or 100 rows.
        int height = rows.length * 8 / width;
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (rows[i / 8] & (0x80 >> (i % 8))) != 0 ? 0xFF000000 : 0xFFFFFFFF;
        return new RGBLuminanceSource(width, height, pixels);
    }
}
