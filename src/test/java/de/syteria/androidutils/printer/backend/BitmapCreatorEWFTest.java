package de.syteria.androidutils.printer.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import de.syteria.androidutils.protokoll.AndroidLogcatLogger;
import de.syteria.androidutils.startup.ESMInitImpl;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.init.GeraeteId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.GregorianCalendar;

/**
 * The ticket layout of the operator EWF: 640 dots wide, text from x 12 and from y 32, the right
 * column from x 430 (the five-trip strip: 396).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCreatorEWFTest
{
    private BitmapCreatorEWF creator;
    private FKDruck druck;

    @Before
    public void setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The operator's name on the ticket comes from the settings (Init table).
        new AndroidLogcatLogger();
        ESMInitImpl.getInstanceImpl().init(app, "15");
        creator = new BitmapCreatorEWF(Typeface.createFromAsset(app.getAssets(), "fonts/ARIBLK.TTF"),
                Typeface.createFromAsset(app.getAssets(), "fonts/ARIALBD.TTF"));
        String server = "HE-EWF--VDV001K";
        Fahrkarte karte = new Fahrkarte.Build().fahrkartePs(902, server).bezeichnung("Einzelfahrkarte").fwb("E").zusatz("Erwachsene")
                .kurz("E").sonder("").gueltig(0).zuschlag(false).minPreis(0).zst(new GregorianCalendar()).build();
        Tarifzone von = new Tarifzone.Build().ps(1, server).tarifzone(7515).zoneEpochePs(1).bezeichnung("Musterstadt").build();
        Tarifzone nach = new Tarifzone.Build().ps(2, server).tarifzone(7507).zoneEpochePs(1).bezeichnung("Musterdorf").build();
        druck = new FKDruck.FKDruckBuilder().setAps(0).setGeraeteId(new GeraeteId("HE-EWF--BUS001X")).setZst(new GregorianCalendar(2024, 4, 6, 7, 30))
                .setAuftragPs(1001, server).setFwPs(2001).setFgLfdNr(1).setPersAnzahl(1).setPreisstufePs(2).setPreisstufeBez("2")
                .setRichtung("581").setFahrkarte(karte).setGueltigkeit("").setFahrkartePreis(2.50).setTarifzoneNach(nach)
                .setHalteStelleVon(von, "Musterstadt ZOB").setLfdNr(7).build();
    }

    @Test
    public void ticketAndStornoLayout()
    {
        Bitmap ticket = creator.fahrausweis(druck);
        assertEquals(640, ticket.getWidth());
        assertEquals(375, ticket.getHeight());
        // Margins: left, top, and below the last line (operator name, baseline 300).
        assertEquals(0, dots(ticket, 0, 0, 12, 375));
        assertEquals(0, dots(ticket, 0, 0, 640, 32));
        assertEquals(0, dots(ticket, 0, 310, 640, 375));
        // Ticket name and type left on top, the right column empty there.
        assertTrue(dots(ticket, 12, 32, 430, 92) > 0);
        assertEquals(0, dots(ticket, 430, 32, 640, 107));
        // Price level left, price right on one line.
        assertTrue(dots(ticket, 12, 107, 430, 150) > 0);
        assertTrue(dots(ticket, 430, 107, 640, 150) > 0);
        // No validity text for a single ticket; from and to below; print time, line, number,
        // vehicle and operator right.
        assertEquals(0, dots(ticket, 12, 155, 430, 228));
        assertTrue(dots(ticket, 12, 228, 430, 268) > 0);
        assertTrue(dots(ticket, 430, 182, 640, 308) > 0);

        // The storno names itself on the ticket line and in place of the validity.
        Bitmap storno = creator.fahrausweisStorno(druck);
        assertEquals(0, dots(ticket, 300, 32, 430, 75));
        assertTrue(dots(storno, 300, 32, 430, 75) > 0);
        assertTrue(dots(storno, 12, 155, 430, 188) > 0);
    }

    @Test
    public void fiveTripTicketsLayout()
    {
        Bitmap strip = creator.fahrausweisFuenfer(druck);
        assertEquals(640, strip.getWidth());
        assertEquals(1320, strip.getHeight());
        // Five tickets, 197 dots apart, each with its price (a fifth) right and its name left.
        for (int i = 0; i < 5; i++)
        {
            int top = 77 + 197 * i;
            assertTrue(dots(strip, 396, top + 19, 640, top + 64) > 0);
            assertTrue(dots(strip, 12, top + 19, 396, top + 64) > 0);
        }
        assertEquals(0, dots(strip, 0, 77 + 197 * 5 + 1, 640, 1320));

        // A price whose fifth needs more decimals than the price (2.10 gives 0.42) is printed too.
        strip = creator.fahrausweisFuenfer(new FKDruck.FKDruckBuilder(druck).setFahrkartePreis(2.10).build());
        assertTrue(dots(strip, 396, 77 + 19, 640, 77 + 64) > 0);
    }

    /** Dots the printer would print in the rectangle (as ImagePrintoutManager: darker than half). */
    static int dots(Bitmap b, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((b.getPixel(x, y) & 0xFF) < 0x80)
                    n++;
        return n;
    }
}
