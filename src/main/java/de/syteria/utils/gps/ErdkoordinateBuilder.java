/*
 * Fluent builder for Erdkoordinate. The double setters wrap degrees in a Raumwinkel, and each
 * setter returns this for chaining. build passes whatever has been set, so an axis that was never
 * set stays null.
 */
package de.syteria.utils.gps;

import de.syteria.utils.esmobjects.Builder;

public class ErdkoordinateBuilder implements Builder<Erdkoordinate>
{
	private Raumwinkel breite;
	private Raumwinkel laenge;
	
	public ErdkoordinateBuilder breite(double breite)
	{
		return breite(Raumwinkel.createAusGrad(breite));
	}
	
	public ErdkoordinateBuilder breite(Raumwinkel breite)
	{
		this.breite = breite;
		return this;
	}
	
	public ErdkoordinateBuilder laenge(double laenge)
	{
		return laenge(Raumwinkel.createAusGrad(laenge));
	}
	
	public ErdkoordinateBuilder laenge(Raumwinkel laenge)
	{
		this.laenge = laenge;
		return this;
	}
	
	@Override
	public Erdkoordinate build()
	{
		return new Erdkoordinate(breite, laenge);
	}
}
