/*
 * Angle stored in degrees. It is built only through static factories from radians, degrees, or
 * degree/minute(/second) parts; the NO variants negate the value when nord is false. The getters
 * convert back to radians, rounded or truncated absolute degrees, and the minutes part. Equality
 * uses exact double bits, so 0.0 and −0.0 differ while NaN equals NaN.
 */
package de.syteria.utils.gps;

import java.text.NumberFormat;
import java.util.Locale;

public class Raumwinkel
{
	// Winkel in Grad
	private double mWinkel;

	private Raumwinkel()
	{

	}
	
	public static Raumwinkel createAusRad(double rad)
	{
		Raumwinkel rc = new Raumwinkel();
		rc.mWinkel = rad * 180.0D / Math.PI;
		return rc;
	}

	public static Raumwinkel createAusGrad(double grad)
	{
		Raumwinkel rc = new Raumwinkel();
		rc.mWinkel = grad;
		return rc;
	}
	
	public static Raumwinkel createAusGradMinutenNO(int grad, double minuten,
		boolean nord)
	{
		Raumwinkel rc = createAusGradMinuten(grad, minuten);
		if (!nord)
		{
			rc.mWinkel *= -1.0D;
		}
		return rc;
	}

	/**
	 * Minutes are added even when grad is negative: 50 and 30 give 50.5, but −50 and 30 give
	 * −49.5. Negative values therefore belong in the NO variants.
	 */
	public static Raumwinkel createAusGradMinuten(int grad, double minuten)
	{
		Raumwinkel rc = new Raumwinkel();
		rc.mWinkel = grad + (minuten / 60.0D);
		return rc;
	}
	
	public static Raumwinkel createAusGradMinutenSekundenNO(int grad,
		int minuten, double sekunden, boolean nord)
	{
		Raumwinkel rc = createAusGradMinutenSekunden(grad, minuten, sekunden);
		if (!nord)
		{
			rc.mWinkel *= -1.0D;
		}
		return rc;
	}

	/**
	 * Example: 50°30'36" gives 50.5 + 36/3600 = 50.51.
	 */
	public static Raumwinkel createAusGradMinutenSekunden(int grad, int minuten,
		double sekunden)
	{
		Raumwinkel rc = createAusGradMinuten(grad, minuten);
		rc.mWinkel += sekunden / 3600.0D;
		return rc;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode ()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mWinkel);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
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
		Raumwinkel other = (Raumwinkel) obj;
		if (Double.doubleToLongBits(mWinkel) != Double
				.doubleToLongBits(other.mWinkel))
		{
			return false;
		}
		return true;
	}

	@Override
    public String toString ()
    {
	    // Locale.US makes '.' the decimal separator. With 1 to 6 fraction digits, 8 prints as
	    // "8.0" and 50.51 as "50.51".
	    NumberFormat fmt = NumberFormat.getInstance(Locale.US);
	    fmt.setMaximumFractionDigits(6);
	    fmt.setMinimumFractionDigits(1);
        return fmt.format(this.mWinkel);
    }

	/**
	 * Rückgabe des Raumwinkels in Bogenmaß.
	 * @return
	 */
	public double getRad()
	{
		return (mWinkel / 180.0D) * Math.PI; 
	}

	/**
	 * Rückgabe des Raumwinkels in Grad, gerundet und ohne Vorzeichen.
	 * @return
	 */	
	public int getGrad()
	{
		// Rounds, so 50.6 gives 51, whereas getGradBase truncates it to 50.
		return (int) Math.round(Math.abs(mWinkel));
	}

	public double getMinutenDouble()
	{
		// Works from truncated absolute degrees, so both 50.51 and −50.51 give 60 × 0.51 = 30.6.
		return 60.0D * (Math.abs(getWinkel()) - getGradBase());
	}
	
	/**
	 * Winkelangabe in Grad (ohne Umrechnung).
	 * @return 
	 */
	public double getWinkel()
	{
		return mWinkel;
	}

	/**
	 * Ganze Grad, ohne Umrechnung, Vorzeichen wird ignoriert.
	 * @return
	 */
	public int getGradBase()
	{
		// The cast truncates toward zero before the sign is dropped, so −50.9 gives 50.
		return Math.abs((int) mWinkel);
	}
}
