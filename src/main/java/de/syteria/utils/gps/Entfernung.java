package de.syteria.utils.gps;

/**
 * Berechnet die Distanz zwischen zwei Koordinaten, die in Grad angegeben sind.
 *
 */
public class Entfernung
{
	/**
	 * Returns meters, not kilometers. Arguments are latitude, then longitude, both in degrees.
	 */
	public static double entfernung(double breite1, double laenge1, double breite2, double laenge2){
		Erdkoordinate k1 = new Erdkoordinate(Raumwinkel.createAusGrad(breite1), Raumwinkel.createAusGrad(laenge1)); 
		Erdkoordinate k2 = new Erdkoordinate(Raumwinkel.createAusGrad(breite2), Raumwinkel.createAusGrad(laenge2));
		
		return k1.dist(k2);
	}
}
