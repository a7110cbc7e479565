/*
 * Prints one "gpsWerte.put(...)" Java statement for each point. The points start at (0, 0) and
 * step along the diagonal in 0.000002-degree increments until maxDistance is reached.
 */
package de.syteria.gps;

import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.Raumwinkel;

import java.text.NumberFormat;
import java.util.Locale;

public class Main {
	public static void main(String[] args) {
		Erdkoordinate erdk = new Erdkoordinate(Raumwinkel.createAusGrad(0), Raumwinkel.createAusGrad(0));
		// The first point starts at 0.0000015 degrees, not at the origin, so the first printed
		// distance is above zero.
		double lat = .0000015;
		double lon = lat;
		Erdkoordinate erdk2 = new Erdkoordinate(Raumwinkel.createAusGrad(lat), Raumwinkel.createAusGrad(lon));

		double distance = erdk.dist(erdk2);

		// The US locale forces a dot as decimal separator, keeping the printed numbers valid Java
		// literals.
		NumberFormat f = NumberFormat.getInstance(Locale.US);
		f.setMaximumFractionDigits(8);
		while (distance < LocationProvider.maxDistance) {
			System.out.println("gpsWerte.put(" + f.format(distance) + ", new TestLocation(-1f, -1, " + f.format(erdk2.getBreite().getWinkel()) + ", " + f.format(erdk2.getLaenge().getWinkel())
					+ "));");
			lat += .000002;
			lon += .000002;

			erdk2 = new Erdkoordinate(Raumwinkel.createAusGrad(lat), Raumwinkel.createAusGrad(lon));

			distance = erdk.dist(erdk2);
		}
	}
}
