/*
 * Builds earth coordinates backed by an Android Location, so that distances between them are
 * measured by the platform's Location.distanceTo. A coordinate is made either by wrapping an
 * existing Location directly or by converting the generic builder's result. The conversion copies
 * latitude and longitude into a fresh Location.
 */
package de.syteria.androidutils.service.gps;

import android.location.Location;

import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.ErdkoordinateBuilder;
import de.syteria.utils.gps.Raumwinkel;

public class AndroidErdkoordinateBuilder extends ErdkoordinateBuilder
{
    public Erdkoordinate build(Location location)
    {
        return new AndroidErdkoordinate(location);
    }

    @Override
    public Erdkoordinate build()
    {
        Erdkoordinate erdkoordinate = super.build();

        // The provider name is empty, and only latitude and longitude are copied.
        Location location = new Location("");
        location.setLatitude(erdkoordinate.getBreite().getWinkel());
        location.setLongitude(erdkoordinate.getLaenge().getWinkel());

        return new AndroidErdkoordinate(location);
    }

    private static class AndroidErdkoordinate extends Erdkoordinate
    {
        private final Location location;

        public AndroidErdkoordinate(Location location)
        {
            // The base class gets its angles from the Location's degree values, and the Location
            // itself is kept for distance calculations.
            super(Raumwinkel.createAusGrad(location.getLatitude()), Raumwinkel.createAusGrad(location.getLongitude()));
            this.location = location;
        }

        @Override
        public double dist(Erdkoordinate otherKoordinate)
        {
            Location other;
            // When both sides are Android-backed, their stored Locations are compared directly.
            // Otherwise a temporary Location with the same provider is built from the other
            // coordinate's angles.
            if (otherKoordinate instanceof AndroidErdkoordinate)
            {
                other = ((AndroidErdkoordinate) otherKoordinate).location;
            }
            else
            {
                other = new Location(location.getProvider());
                other.setLatitude(otherKoordinate.getBreite().getWinkel());
                other.setLongitude(otherKoordinate.getLaenge().getWinkel());
            }

            // distanceTo returns metres as a float, which is widened to double here.
            return location.distanceTo(other);
        }
    }
}
