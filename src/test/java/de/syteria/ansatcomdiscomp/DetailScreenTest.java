/*
 * Drives the order detail screen under Robolectric through a TerminalHost built from settings,
 * after editing the host's order data to add a second person, a preview order and a pause order.
 * The test opens the details of three orders in turn and goes back to the main screen between
 * them. For each it compares the caption and the row texts that DetailHost.rows flattens into one
 * string. Times of day in that text are made relative by relativeTimes, so the expected strings
 * hold at any clock time. GPS fixes are fed through the shadow LocationManager until the stop
 * marker changes, and host.stop in the finally block ends the host even when an assertion fails.
 */
package de.syteria.ansatcomdiscomp;

import static de.syteria.terminal.DetailHost.openDetail;
import static de.syteria.terminal.DetailHost.row;
import static de.syteria.terminal.DetailHost.rows;
import static de.syteria.terminal.DetailHost.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ImageButton;
import android.widget.TextView;

import de.syteria.terminal.DetailHost;
import de.syteria.terminal.TerminalHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest
{
    /**
     * Order 1001 with Frau Schulze's ticket for two persons, a preview order and a pause; tariff
     * zones shown per ticket, phone numbers shown, passenger data revealed for at most 2 seconds.
     */
    @Test
    public void captionStopAndPassengerRowsAndRevealOfPassengerData() throws Exception
    {
        // Settings go in as alternating key and value strings. The reveal time of 2 seconds is
        // what the later wait of up to 5000 ms relies on to see the rows concealed again.
        TerminalHost host = DetailHost.host("PPC.AnzeigeTelefon", "1", "PPC.AnonymisierungZeit", "2", "PPC.mitTarifzone", "2",
                "PPC.VorschauDetail", "1", "PPC.mitGPS", "1");
        try
        {
            // Each edit replaces its first text with the second in the order data before the app
            // starts. The trailing order 1002 tag ties the match to the last ticket of order 1001,
            // which goes from one person at 3.00 to two at 6.00.
            host.edit("<Fahrkarte fahrgast=\"1\" personen=\"1\" preisstufe=\"2\" art=\"E\" preis=\"3.00\"/>\n    </Buchung>\n  </Auftrag>\n\n  <Auftrag id=\"1002\"",
                    "<Fahrkarte fahrgast=\"1\" personen=\"2\" preisstufe=\"2\" art=\"E\" preis=\"6.00\"/>\n    </Buchung>\n  </Auftrag>\n\n  <Auftrag id=\"1002\"");
            host.edit("  <!-- A cancelled order", "  <Auftrag id=\"1004\" linie=\"583\" art=\"A\" vorschau=\"true\">\n"
                    + "    <Buchung id=\"2005\" fahrgast=\"Gast 5\" buchart=\"F\"><Einstieg hst=\"5454\" minuten=\"100\"/><Ausstieg hst=\"5226\" minuten=\"115\"/>\n"
                    + "      <Fahrkarte fahrgast=\"1\" personen=\"1\" preisstufe=\"2\" art=\"E\" preis=\"3.00\"/></Buchung>\n  </Auftrag>\n"
                    + "  <Auftrag id=\"-1111\" linie=\"\" maxBesetzung=\"0\" art=\"A\">\n"
                    + "    <Buchung id=\"-1000\" fahrgast=\"Pause\" buchart=\"F\"><Einstieg hst=\"5454\" minuten=\"50\"/><Ausstieg hst=\"5454\" minuten=\"60\"/>\n"
                    + "      <Fahrkarte fahrgast=\"1\" personen=\"0\" preisstufe=\"1\" art=\"E\" preis=\"0.0\"/></Buchung>\n  </Auftrag>\n  <!-- A cancelled order");
            startMain(host, -1111);
            DetailActivity d = openDetail(host, 1001);
            // The expected caption date is formatted with dd.MM.yyyy for 20 minutes after now, so
            // close to midnight it is already the next day's date.
            String datum = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 20 * 60000));
            assertEquals("Auftrag 1001 vom " + datum + ", Linie 581", ((TextView) d.findViewById(R.id.txt_AuftragCaption)).getText().toString());

            // Boarding rows: stop with time, the passenger (concealed), per ticket its zones, persons, level and price.
            String zonen = "von Zone\nMusterstadt\n7515\nnach Zone\nMusterdorf\n7507\n";
            // rows writes a #n line for each row, followed by that row's texts. relativeTimes then
            // turns clock times into offsets from the first one, so 08:55 and 09:00 become T0 and
            // T5.
            String concealed = rows(d);
            // The raw text is passed as the failure message, so a mismatch shows the real times.
            // Only the normalised text is compared.
            assertEquals(concealed, "#0\n" + "T0\nMusterstadt ZOB\nGast 2001\n" + zonen + "+1\nFahrkarte\n2\n3.00 €\nZuschlag\nz\n1.00 €\n"
                    + "Telefon vorhanden\nNachricht vorhanden\nGepäck/Service\n" + zonen + "+1\nFahrkarte\n2\n1.80 €\n"
                    + "#1\nT5\nMusterstadt Bahnhof\nGast 2002\n" + zonen + "+1\nFahrkarte\n2\n3.00 €\nTelefon vorhanden\n" + zonen + "+1\nFahrkarte\n2\n3.00 €\n"
                    + "#2\nT20\nMusterdorf Abzweig\nGast 2002\n-2\n#3\nT25\nMusterdorf Kirche\nGast 2001\n-2\n", relativeTimes(concealed));

            // This button toggles between concealed and revealed passenger data, and its drawable
            // shows which state the next click will give.
            ImageButton info = d.findViewById(R.id.btnFWInfos);
            info.performClick();
            String revealed = rows(d);
            assertTrue(revealed, revealed.contains("Herr Müller\n" + zonen + "+1\nE\n2\n3.00 €\nZuschlag\nz\n1.00 €\n0000 000001\nRollator\nGepäck\n" + zonen + "+1\nK\n2\n1.80 €\n"));
            assertTrue(revealed, revealed.contains("Frau Schulze\n" + zonen + "+1\nE\n2\n3.00 €\n0000 000002\n"));
            // While the data is revealed, the button shows the conceal icon.
            assertEquals(R.drawable.info_user_conceal, shadowOf(info.getDrawable()).getCreatedFromResId());
            info.performClick();
            // A second click must give back exactly the concealed text, and the button shows the
            // reveal icon again.
            assertEquals(concealed, rows(d));
            assertEquals(R.drawable.info_user_reveal, shadowOf(info.getDrawable()).getCreatedFromResId());
            info.performClick();
            // This effectively final copy of d is for the lambdas, since d is reassigned further
            // down.
            DetailActivity shown = d;
            // The third click reveals the data again, and this time nothing clicks back. With
            // PPC.AnonymisierungZeit at 2, the rows must return to the concealed text by
            // themselves within the 5000 ms wait.
            assertTrue(host.until(() -> concealed.equals(rows(shown)), 5000));

            // The stop the bus stands at is marked.
            String marke = String.valueOf(R.drawable.haltestelle_klein);
            // The stop icon keeps the id of its current drawable as a tag under the
            // haltestelle_klein key. Before any fix, the first row carries haltestelle_klein_sw.
            assertEquals(String.valueOf(R.drawable.haltestelle_klein_sw), row(d, 0).findViewById(R.id.imageHst).getTag(R.drawable.haltestelle_klein));
            LocationManager lm = d.getSystemService(LocationManager.class);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location zob = new Location(LocationManager.GPS_PROVIDER);
            zob.setLatitude(51.279100);
            zob.setLongitude(8.873466);
            zob.setAccuracy(5);
            // Each poll resends the fix with the current wall-clock and elapsed-realtime times,
            // until the first row's tag switches to the marked drawable or 15000 ms pass. The fix
            // has the same coordinates as stop 5454 in the location tests.
            assertTrue(host.until(() -> {
                zob.setTime(System.currentTimeMillis());
                zob.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(lm).simulateLocation(zob);
                return marke.equals(row(shown, 0).findViewById(R.id.imageHst).getTag(R.drawable.haltestelle_klein));
            }, 15000));
            // Only the stop at the fix is marked. The second row's stop keeps the _sw drawable.
            assertEquals(String.valueOf(R.drawable.haltestelle_klein_sw), row(d, 1).findViewById(R.id.imageHst).getTag(R.drawable.haltestelle_klein));

            d.findViewById(R.id.btnGoBack).performClick();
            // untilTop waits for MainActivity to be on top again before the next order is opened.
            assertTrue(host.untilTop(MainActivity.class, 5000));
            d = openDetail(host, 1004);
            // A preview order is captioned Vorschau instead of Auftrag, with the same date and
            // line.
            assertEquals("Vorschau 1004 vom " + datum + ", Linie 583", ((TextView) d.findViewById(R.id.txt_AuftragCaption)).getText().toString());

            d.findViewById(R.id.btnGoBack).performClick();
            assertTrue(host.untilTop(MainActivity.class, 5000));
            d = openDetail(host, -1111);
            // The caption and rows are joined before normalising, so one base time serves both.
            // The pause's two times, 10 minutes apart, become T0 and T10 in the caption and in the
            // rows alike, and the rows carry no tickets.
            String pause = ((TextView) d.findViewById(R.id.txt_AuftragCaption)).getText() + "\n" + rows(d);
            assertEquals(pause, "Pause von T0 bis T10\n#0\nT0\nMusterstadt ZOB\nPause\n#1\nT10\nMusterstadt ZOB\nPause\n", relativeTimes(pause));
        }
        finally
        {
            host.stop();
        }
    }

    /**
     * Replaces each time of day HH:mm by T and its minutes after the first one.
     */
    private static String relativeTimes(String text)
    {
        // Word boundaries keep the pattern from matching inside longer digit runs, so only
        // standalone two-digit HH:mm pairs are replaced.
        Matcher m = Pattern.compile("\\b(\\d\\d):(\\d\\d)\\b").matcher(text);
        StringBuffer sb = new StringBuffer();
        // -1 means no time has been seen yet. The first match sets the base and becomes T0.
        int first = -1;
        while (m.find())
        {
            int minutes = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
            if (first < 0)
                first = minutes;
            // floorMod wraps past midnight. With a base of 23:50, a later 00:05 gives 5 - 1430 =
            // -1425, and floorMod(-1425, 1440) = 15, so T15 rather than a negative offset.
            m.appendReplacement(sb, "T" + Math.floorMod(minutes - first, 24 * 60));
        }
        // appendTail copies the text after the last match, or the whole text when nothing matched.
        m.appendTail(sb);
        return sb.toString();
    }
}
