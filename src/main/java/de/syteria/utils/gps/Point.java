/*
 * Identifies a location by an int id plus an Erdkoordinate. GpsHelper matches the id against
 * HstNr. Two points are equal only when both the id and the coordinate match, and hashCode
 * combines the same two fields. toString yields "#id: lat:lon" and throws NullPointerException if
 * the coordinate is null.
 */
package de.syteria.utils.gps;

public class Point
{
	private int id;
	private Erdkoordinate koordinate;
	
	public Point(int id, Erdkoordinate koord)
	{
		super();
		this.id = id;
		koordinate = koord;
	}

	/**
	 * @return the id
	 */
	public int getId ()
	{
		return id;
	}

	/**
	 * @return the koordinate
	 */
	public Erdkoordinate getKoordinate ()
	{
		return koordinate;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode ()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result
		    + ((koordinate == null) ? 0 : koordinate.hashCode());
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
		Point other = (Point) obj;
		if (id != other.id)
		{
			return false;
		}
		if (koordinate == null)
		{
			if (other.koordinate != null)
			{
				return false;
			}
		} else if (!koordinate.equals(other.koordinate))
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
		return "#" + id + ": " + koordinate.toString();
	}
	
}
