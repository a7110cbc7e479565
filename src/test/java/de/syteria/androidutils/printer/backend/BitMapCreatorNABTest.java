/*
 * Renders a day ticket and checks that its footer stays on the ticket. The init singleton is set
 * up first. The creator gets two fonts from the assets and a logo from the drawables, and the
 * print data is built from a Fahrkarte, two tariff zones and an FKDruck. The result must be 590
 * dots high and show dark dots in the bands of the last two footer lines.
 */
package de.syteria.androidutils.printer.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import de.syteria.androidutils.R;
import de.syteria.androidutils.protokoll.AndroidLogcatLogger;
import de.syteria.androidutils.startup.ESMInitImpl;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.init.GeraeteId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.GregorianCalendar;

/**
 * The ticket layout of the operator NAB: 640 x 590 dots, the logo (100 dots high) at 28/32 and
 * the text below it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitMapCreatorNABTest
{
    @Test
    public void dayTicketKeepsItsFooterOnTheTicket()
    {
        Application app = RuntimeEnvironment.getApplication();
        new AndroidLogcatLogger();
        ESMInitImpl.getInstanceImpl().init(app, "15");
        BitMapCreatorNAB creator = new BitMapCreatorNAB(Typeface.createFromAsset(app.getAssets(), "fonts/ARIBLK.TTF"),
                Typeface.createFromAsset(app.getAssets(), "fonts/ARIALBD.TTF"),
                BitmapFactory.decodeResource(app.getResources(), R.drawable.nab));
        String server = "HE-NAB--VDV001K";
        Fahrkarte karte = new Fahrkarte.Build().fahrkartePs(910, server).bezeichnung("Tageskarte").fwb("T").zusatz("Erwachsene")
                .kurz("T").sonder("").gueltig(1).zuschlag(false).minPreis(0).zst(new GregorianCalendar()).build();
        Tarifzone von = new Tarifzone.Build().ps(1, server).tarifzone(7515).zoneEpochePs(1).bezeichnung("Musterstadt").build();
        Tarifzone nach = new Tarifzone.Build().ps(2, server).tarifzone(7507).zoneEpochePs(1).bezeichnung("Musterdorf").build();
        // Calendar months count from zero, so month 4 is the fifth month of the year.
        FKDruck druck = new FKDruck.FKDruckBuilder().setAps(0).setGeraeteId(new GeraeteId("HE-EWF--BUS001X")).setZst(new GregorianCalendar(2024, 4, 6, 7, 30))
                .setAuftragPs(1001, server).setFwPs(2001).setFgLfdNr(1).setPersAnzahl(1).setPreisstufePs(2).setPreisstufeBez("2")
                .setRichtung("581").setFahrkarte(karte).setGueltigkeit("gültig am 06.05.2024").setFahrkartePreis(6.50).setTarifzoneNach(nach)
                .setHalteStelleVon(von, "Musterstadt ZOB").setLfdNr(7).build();

        Bitmap ticket = creator.fahrausweis(druck);
        // A height of exactly 590 means that the footer lines below must fit inside, not extend
        // the bitmap.
        assertEquals(590, ticket.getHeight());
        // Below the signature field ("Nicht übertragbar", baseline 505): line, time and vehicle
        // (baseline 533), then the PBefG note (baseline 561), both inside the ticket.
        assertTrue(BitmapCreatorEWFTest.dots(ticket, 0, 515, 640, 538) > 0);
        assertTrue(BitmapCreatorEWFTest.dots(ticket, 0, 545, 640, 566) > 0);
    }
}
