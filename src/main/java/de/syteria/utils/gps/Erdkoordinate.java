/*
 * Holds a latitude/longitude pair as Raumwinkel values in degrees and computes the great-circle
 * distance in metres with the spherical law of cosines on a sphere of radius 6367 km. equals and
 * hashCode compare both angles null-safely by their exact double bits.
 */
package de.syteria.utils.gps;

public class Erdkoordinate
{
	// Erdradius in km
	private static final int erdradius = 6367;
	private Raumwinkel breite;
	private Raumwinkel laenge;

	public Erdkoordinate (double breite, double laenge)
	{
		this(Raumwinkel.createAusGrad(breite), Raumwinkel.createAusGrad(laenge));
	}

	public Erdkoordinate (Raumwinkel breite, Raumwinkel laenge)
	{
		this.breite = breite;
		this.laenge = laenge;
	}

	/**
	 * @return the laenge
	 */
	public Raumwinkel getLaenge ()
	{
		return laenge;
	}

	/**
	 * @return the breite
	 */
	public Raumwinkel getBreite ()
	{
		return breite;
	}
	
	/**
	 * Uses colatitudes b = 90° − latitude and the longitude difference Δλ, with cos(arc) = sin
	 * b1·sin b2·cos Δλ + cos b1·cos b2. Example: from (0,0) to (0,1), b1 = b2 = 90°, so cos(arc) =
	 * cos 1°, arc ≈ 0.017453 rad, and the result is about 111,125 m.
	 */
	public double dist (Erdkoordinate k2)
	{
		double rc = 0.0D;
		
		// Exactly equal points return 0 without any trigonometry.
		if (!this.equals(k2))
		{
			// Komplementärwinkel
			Raumwinkel b1 = Raumwinkel.createAusGrad(90.0D - breite.getWinkel());
			Raumwinkel b2 = Raumwinkel.createAusGrad(90.0D - k2.breite.getWinkel());
			Raumwinkel l1 = Raumwinkel.createAusGrad(laenge.getWinkel() - k2.laenge.getWinkel());
			double a1kos 
			= Math.sin(b1.getRad()) * Math.cos(l1.getRad()) * Math.sin(b2.getRad())
			+ Math.cos(b1.getRad()) * Math.cos(b2.getRad());
			// Rounding can push the cosine slightly beyond ±1 for nearly identical points, and
			// acos would then return NaN, so the value is clamped first.
			double bogen = Math.acos(Math.max(-1.0D, Math.min(1.0D, a1kos)));
			// erdradius is in km, so multiplying by 1000 gives metres.
			rc = bogen * erdradius * 1000;
		}
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals (Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Erdkoordinate other = (Erdkoordinate) obj;
		if (breite == null)
		{
			if (other.breite != null)
			{
				return false;
			}
		} else if (!breite.equals(other.breite))
		{
			return false;
		}
		if (laenge == null)
		{
			if (other.laenge != null)
			{
				return false;
			}
		} else if (!laenge.equals(other.laenge))
		{
			return false;
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString ()
	{
		return breite.toString() + ":" + laenge.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode ()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
		    + ((breite == null) ? 0 : breite.hashCode());
		result = prime * result
		    + ((laenge == null) ? 0 : laenge.hashCode());
		return result;
	}
}
