package de.syteria.utils.gps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EntfernungTest
{
    @Test
    public void distancesAreGreatCircleMetresLatitudeFirst()
    {
        // A degree on a sphere of 6367 km: 111,125 m, along the equator and along a meridian.
        assertEquals(111125.1, Entfernung.entfernung(0, 0, 0, 1), 0.1);
        assertEquals(111125.1, Entfernung.entfernung(60, 8, 61, 8), 0.1);
        // At 60° north a degree of longitude is half as long: latitude comes first.
        assertEquals(55562.0, Entfernung.entfernung(60, 8, 60, 9), 0.1);
        // Musterstadt ZOB to Musterstadt Bahnhof, either way round.
        assertEquals(121.0, Entfernung.entfernung(51.279100, 8.873466, 51.278013, 8.873555), 0.1);
        assertEquals(121.0, new Erdkoordinate(51.278013, 8.873555).dist(new Erdkoordinate(51.279100, 8.873466)), 0.1);
        // The same place is 0 m away, not NaN.
        assertEquals(0.0, new Erdkoordinate(51.2791, 8.873466).dist(new Erdkoordinate(51.2791, 8.873466)), 0.0);
    }
}
