package de.syteria.utils.gps;

/**
 * Latitude and longitude are in degrees, the unit Raumwinkel.createAusGrad expects.
 */
public interface LocationSyteria {
	/**
	 * @return Latitude in Grad
	 */
	public double getLatitude();
	
	/**
	 * @return Longitude in Grad
	 */
	public double getLongitude();
	
	public double getAltitude();
	
	public float getSpeed();
	
	public boolean hasSpeed();
	
	public Erdkoordinate createErdkoordinate();
}
