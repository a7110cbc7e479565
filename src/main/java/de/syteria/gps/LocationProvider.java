/*
 * Builds a table of test positions keyed by their distance from a start coordinate, then returns
 * the stored position that brackets a requested distance. The constructor fills the table once.
 * From the start point, latitude and longitude each grow by 0.000002 degrees per step until the
 * distance reaches maxDistance. Each position gets a random height and a speed of -1.
 */
package de.syteria.gps;

import com.googlecode.pelrino.numbers.DoubleGenerator;

import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.LocationSyteria;
import de.syteria.utils.gps.Raumwinkel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationProvider {
	private Map<Double, LocationSyteria> gpsWerte = new HashMap<Double, LocationSyteria>();
	private final static double minHeight = 40;
	private final static double maxHeight = 160;
	private DoubleGenerator hightGen = new DoubleGenerator();

	public LocationProvider(Erdkoordinate erdkoordinate) {
		generateGpsWerte(erdkoordinate, -1f);
	}

	private void generateGpsWerte(Erdkoordinate erdkoordinate, float accuracy) {
		double height = getNewHeight();
		// The start position is stored under key 0.0, so a request for distance 0 returns it
		// directly.
		gpsWerte.put(0.0, new TestLocation(accuracy, height, erdkoordinate.getBreite().getWinkel(), erdkoordinate.getLaenge().getWinkel()));

		double lat = erdkoordinate.getBreite().getWinkel();
		double lon = erdkoordinate.getLaenge().getWinkel();

		Erdkoordinate erdk = new Erdkoordinate(Raumwinkel.createAusGrad(lat), Raumwinkel.createAusGrad(lon));
		double distance = erdkoordinate.dist(erdk);

		NumberFormat f = NumberFormat.getInstance(Locale.US);
		f.setMaximumFractionDigits(8);
		// The distance is measured before each put, so the last stored key is the last one below
		// maxDistance.
		while (distance < maxDistance) {
			height = getNewHeight();
			gpsWerte.put(distance, new TestLocation(accuracy, height, erdk.getBreite().getWinkel(), erdk.getLaenge().getWinkel()));

			lat += .000002;
			lon += .000002;
			erdk = new Erdkoordinate(Raumwinkel.createAusGrad(lat), Raumwinkel.createAusGrad(lon));
			distance = erdkoordinate.dist(erdk);
		}
	}

	private double getNewHeight() {
		// Scales the generator value onto the range from minHeight to maxHeight and rounds to two
		// decimals; a value of 0.5 gives 40 + 0.5 * 120 = 100, then 10000 after multiplying by
		// 100, and 100.0 after dividing.
		return Math.round((minHeight + (hightGen.generate() * (maxHeight - minHeight))) * 100) / 100.0;
	}

	/**
	 * Liefert die vorberechnete Position zur übergebenen Entfernung.
	 * 
	 * @param nullwert
	 *            true, wenn die letzte Position mit einer Entfernung kleiner oder gleich der übergebenen geliefert werden soll, sonst die erste mit größerer Entfernung
	 * @return die Position zur Entfernung
	 */
	public LocationSyteria getPositionForDistance(double distance, boolean nullwert) {
		if(distance == 0) {
			return gpsWerte.get(0.0);
		}
		// Map keys have no order, so they are copied and sorted on every call.
		List<Double> keyList = new ArrayList<Double>(gpsWerte.keySet());
		Collections.sort(keyList);
		int position = 0;
		// Counts the keys up to and including the requested distance. With keys [0, 0.3, 0.6] and
		// distance 0.4, position is 2 at the break. With nullwert it becomes 1, giving key 0.3;
		// without nullwert it stays 2, giving key 0.6.
		for (Double dist : keyList) {
			if (dist > distance) {
				if (nullwert) {
					position--;
				}
				break;
			} else {
				position++;
			}
		}
		// A distance beyond every key leaves position at the list size, so it is clamped to the
		// farthest stored position.
		if (position >= keyList.size()) {
			position = keyList.size() - 1;
		}

		return gpsWerte.get(keyList.get(position));
	}

	public static final double maxDistance = 112;

}
