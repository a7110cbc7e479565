/*
 * Holds one fixed position: latitude and longitude in degrees, altitude and speed. It serves it
 * through the LocationSyteria interface. All values are set in the constructor and never change.
 * LocationProvider creates these with speed -1 and random heights.
 */
package de.syteria.gps;

import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.LocationSyteria;
import de.syteria.utils.gps.Raumwinkel;

/**
 * Fixed LocationSyteria for tests; equals and hashCode cover all four fields.
 */
public class TestLocation implements LocationSyteria {
	private double latitude;
	private double longitude;
	private double altitude;
	private float speed;

	public TestLocation(float speed, double altitude, double latitude, double longitude) {
		this.speed = speed;
		this.altitude = altitude;
		this.latitude = auf9StellenRunden(latitude);
		this.longitude = auf9StellenRunden(longitude);
	}

	/**
	 * Returns its argument unchanged, so the coordinates are stored exactly as passed in.
	 */
	private double auf9StellenRunden(double kommazahl) {
		return kommazahl;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Folds the 64-bit pattern of each double into an int by XOR-ing its high and low halves.
		// The results are then combined with the usual multiply-by-31 chain.
		temp = Double.doubleToLongBits(altitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + Float.floatToIntBits(speed);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TestLocation other = (TestLocation) obj;
		// Compares bit patterns rather than using ==, matching hashCode. NaN therefore equals NaN,
		// while 0.0 and -0.0 differ.
		if (Double.doubleToLongBits(altitude) != Double.doubleToLongBits(other.altitude))
			return false;
		if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
			return false;
		if (Float.floatToIntBits(speed) != Float.floatToIntBits(other.speed))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Text comes from the Erdkoordinate of latitude and longitude, so altitude and speed do
		// not appear.
		return createErdkoordinate().toString();
	}

	@Override
	public Erdkoordinate createErdkoordinate() {
		return new Erdkoordinate(Raumwinkel.createAusGrad(getLatitude()), Raumwinkel.createAusGrad(getLongitude()));
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public float getSpeed() {
		return speed;
	}

	@Override
	public boolean hasSpeed() {
		// Only a positive speed counts as present, so the -1 that LocationProvider passes reports
		// no speed.
		return speed > 0;
	}

	@Override
	public double getAltitude() {
		return altitude;
	}
}
