/*
 * Checks how GpsHelper picks, for a stop reached at a time, the record of its loaded data with
 * that stop number nearest in time. ausf builds records that differ only in record number, stop
 * and time. uhr gives times of one fixed day.
 */
package de.syteria.utils.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.esmobjects.AusfDataPoint;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class GpsHelperTest
{
    @Test
    public void aStopReachedFindsItsRecordNearestInTime()
    {
        GpsHelper helper = new GpsHelper();
        // Stop 5454 at 10:00 and 10:40, stop 5226 at 10:21.
        helper.setAusfData(Arrays.asList(ausf(1, 5454, 10, 0), ausf(2, 5454, 10, 40), ausf(3, 5226, 10, 21)));
        Point zob = new Point(5454, new Erdkoordinate(51.279100, 8.873466));

        // At 10:15: 15 minutes to record 1 against 25 to record 2.
        assertEquals(1, helper.getValidAusfData(uhr(10, 15), zob).getAusfData().getAusfAPs());
        // At 10:25: 25 minutes to record 1 against 15 to record 2.
        assertEquals(2, helper.getValidAusfData(uhr(10, 25), zob).getAusfData().getAusfAPs());
        // 20 minutes either way: the first record in the list.
        assertEquals(1, helper.getValidAusfData(uhr(10, 20), zob).getAusfData().getAusfAPs());
        // Long after both times, the later one.
        assertEquals(2, helper.getValidAusfData(uhr(12, 0), zob).getAusfData().getAusfAPs());
        // Only record 3 has stop 5226, so it is chosen although the point's coordinate is that of
        // stop 5454.
        assertEquals(3, helper.getValidAusfData(uhr(10, 0), new Point(5226, zob.getKoordinate())).getAusfData().getAusfAPs());
        // A stop not in the order, and no order at all.
        assertNull(helper.getValidAusfData(uhr(10, 0), new Point(5240, zob.getKoordinate())));
        helper.setAusfData(null);
        // With no data loaded the result is null, not an exception.
        assertNull(helper.getValidAusfData(uhr(10, 0), zob));
    }

    private static AusfDataPoint ausf(int ausfAps, int hstNr, int stunde, int minute)
    {
        // One calendar passed for both date parameters of every record.
        Calendar leer = new GregorianCalendar(1900, 0, 1);
        return new AusfDataPoint(1001, "HE-EWF--VDV001K", uhr(stunde, minute), hstNr, "", ausfAps, new Erdkoordinate(51.0, 8.0),
                leer, leer, 0, 0, 0, 0, AusfData.AusfStatus.ERSTELLT);
    }

    private static Calendar uhr(int stunde, int minute)
    {
        // GregorianCalendar counts months from 0, so 11 is December.
        return new GregorianCalendar(2026, 11, 17, stunde, minute);
    }
}
