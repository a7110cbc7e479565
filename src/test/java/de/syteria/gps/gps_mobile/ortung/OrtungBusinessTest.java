/*
 * Tests OrtungBusiness, which turns each location fix into a status for the stops it was given,
 * with a radius of 100 set in the constructor. One test walks fixes south of stop 5454 and
 * compares the returned statuses with those reported to a listener. One checks that a stop id
 * cannot be added again at a different position. One checks that recording an arrival on a stop
 * point keeps it findable in a HashSet. Results are compared as strings built by text.
 */
package de.syteria.gps.gps_mobile.ortung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.syteria.gps.TestLocation;
import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.esmobjects.AusfDataPoint;
import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.Point;
import de.syteria.utils.gps.signal.Ortung;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class OrtungBusinessTest
{
    /** One metre of latitude in degrees on the sphere of Erdkoordinate (6367 km). */
    private static final double METER = 1 / 111125.1;
    private static final Point ZOB = new Point(5454, new Erdkoordinate(51.279100, 8.873466));
    private static final Point NORDRING = new Point(5491, new Erdkoordinate(51.309046, 8.854253));

    @Test
    public void arrivalNeedsFourFifthsOfTheRadiusAndDepartureAllOfIt()
    {
        OrtungBusiness ortung = new OrtungBusiness(100);
        ortung.addHaltestellen(Arrays.asList(ZOB, NORDRING));
        List<String> gemeldet = new ArrayList<>();
        ortung.addListener(o -> gemeldet.add(text(o)));

        List<String> ergebnis = new ArrayList<>();
        // With a radius of 100 m, arrival needs 80 m or less. So 90 stays off, 70 arrives, 90
        // stays on, 110 leaves, 120 is off, and 0 arrives again.
        for (int meterSuedlich : new int[] {90, 70, 90, 110, 120, 0})
            ergebnis.add(text(ortung.doOrtung(new TestLocation(0f, 0, ZOB.getKoordinate().getBreite().getWinkel() - meterSuedlich * METER,
                    ZOB.getKoordinate().getLaenge().getWinkel()))));
        // From one stop straight to the next: no departure in between.
        ergebnis.add(text(ortung.doOrtung(new TestLocation(0f, 0, 51.309046, 8.854253))));

        assertEquals(Arrays.asList("NICHT_AUF_HST", "AUF_HST 5454", "AUF_HST 5454", "HST_VERLASSEN", "NICHT_AUF_HST", "AUF_HST 5454",
                "AUF_HST 5491"), ergebnis);
        // The listener must get exactly the same sequence, one report for each doOrtung call.
        assertEquals(ergebnis, gemeldet);
    }

    @Test
    public void aStopNumberWithTwoPlacesIsRefused()
    {
        OrtungBusiness ortung = new OrtungBusiness(100);
        ortung.addHaltestelle(ZOB);
        // Adding the same id at the same coordinates again is accepted. Only a different position
        // for 5454 throws.
        ortung.addHaltestelle(new Point(5454, new Erdkoordinate(51.279100, 8.873466)));
        assertThrows(IllegalArgumentException.class, () -> ortung.addHaltestelle(new Point(5454, NORDRING.getKoordinate())));
    }

    @Test
    public void aStopWithItsArrivalRecordedStaysInTheStopSet()
    {
        Calendar leer = new GregorianCalendar(1900, 0, 1);
        AusfDataPoint zob = new AusfDataPoint(1001, "HE-EWF--VDV001K", new GregorianCalendar(), 5454, "Musterstadt ZOB", 1,
                ZOB.getKoordinate(), leer, leer, 0, 0, 0, 0, AusfData.AusfStatus.ERSTELLT);
        Set<Point> haltestellen = new HashSet<>(Collections.singleton(zob));
        // As GpsAusfManager records it on AUF_HST while the point is in the ortung's stop set.
        zob.getAusfData().setAnkunft(new GregorianCalendar(), ZOB.getKoordinate());
        assertTrue(haltestellen.contains(zob));
    }

    private static String text(Ortung o)
    {
        // Without a point only the status name is given, otherwise the status and stop id, such as
        // AUF_HST 5454.
        return o.getPoint() == null ? o.getStatus().name() : o.getStatus() + " " + o.getHalstestelleId();
    }
}
