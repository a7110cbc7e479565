/*
 * Pairs an Erdkoordinate with a Calendar timestamp. equals and hashCode combine both fields
 * null-safely, so the same position at a different time is a different point.
 */
package de.syteria.utils.gps;

import java.util.Calendar;

public class GPSWegePunkt
{
	private Erdkoordinate position;
	private Calendar time;

	public GPSWegePunkt(Erdkoordinate position, Calendar time)
	{
		this.position = position;
		this.time = time;
	}

	public Erdkoordinate getPosition()
	{
		return position;
	}

	public Calendar getTime()
	{
		return time;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((position == null) ? 0 : position.hashCode());
		result = prime * result + ((time == null) ? 0 : time.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPSWegePunkt other = (GPSWegePunkt) obj;
		if (position == null)
		{
			if (other.position != null)
				return false;
		}
		else if (!position.equals(other.position))
			return false;
		if (time == null)
		{
			if (other.time != null)
				return false;
		}
		else if (!time.equals(other.time))
			return false;
		return true;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString ()
	{
		// Produces the Date string of the time, then "=", then the position as "lat:lon"; a null
		// time throws NullPointerException here.
		return this.time.getTime().toString() + "=" + this.position;
	}
}
