package de.syteria.gps.gps_mobile.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.syteria.gps.TestLocation;
import de.syteria.utils.error.ParameterOutOfRangeException;

import org.junit.Test;

public class TrackingBusinessTest
{
    /** One metre of latitude in degrees on the sphere of Erdkoordinate (6367 km). */
    private static final double METER = 1 / 111125.1;

    @Test
    public void aPointIsKeptAfterTheMinimumDistanceAndTimeUntilTheListIsFull()
    {
        // Up to 3 points, at least 100 m apart, no minimum time.
        TrackingBusiness weg = new TrackingBusiness(3, 50, 0, 100);
        for (int meter : new int[] {0, 50, 150, 200, 300, 450})
            weg.doTracking(nord(meter));
        // 0, 150 and 300 m; 450 m finds the list full.
        assertEquals(3, weg.getTrackingList().size());
        assertEquals(51.0 + 300 * METER, weg.getTrackingList().get(2).getPosition().getBreite().getWinkel(), 1e-9);
        assertEquals(3, weg.clear().size());
        // After clearing, the distance still counts from the last point kept.
        weg.doTracking(nord(350));
        weg.doTracking(nord(400));
        assertEquals(1, weg.getTrackingList().size());

        // At least an hour between points: a second one 1 km away a moment later is not kept.
        TrackingBusiness zeit = new TrackingBusiness(10, 50, 3600, 0);
        zeit.doTracking(nord(0));
        zeit.doTracking(nord(1000));
        assertEquals(1, zeit.getTrackingList().size());

        assertThrows(ParameterOutOfRangeException.class, () -> new TrackingBusiness(10, 9, 0, 0));
    }

    private static TestLocation nord(int meter)
    {
        return new TestLocation(0f, 0, 51.0 + meter * METER, 9.0);
    }
}
