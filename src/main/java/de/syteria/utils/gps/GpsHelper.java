/*
 * Keeps a collection of AusfDataPoint and, for a Point, selects the entry whose HstNr equals the
 * point's id and whose time is closest in minutes to a given moment. The collection is never null:
 * both the constructor and setAusfData put an empty list in its place.
 */
package de.syteria.utils.gps;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.esmobjects.AusfDataPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class GpsHelper
{
	private Collection<? extends AusfDataPoint> list;
	
	public GpsHelper()
	{
		list = new ArrayList<AusfDataPoint>();
	}
	
	/**
	 * Only a strictly smaller absolute difference replaces the current choice, so on a tie the
	 * earlier entry wins. Example: differences of −12 and 8 minutes pick the second entry, because
	 * 8 < 12. Returns null when no HstNr matches.
	 */
	public AusfDataPoint getValidAusfData(Calendar position, Point point)
	{
		AusfDataPoint data = null;
		
		for (AusfDataPoint ausfData : list)
		{
			if (point.getId() == ausfData.getAusfData().getHstNr())
			{
				if (data == null)
				{
					data = ausfData;
				}
				else
				{
					long d1 = DateDiff.dateDiff(DateInterval.MINUTE,
						data.getAusfData().getZeit(), position);
					long d2 = DateDiff.dateDiff(DateInterval.MINUTE, ausfData
						.getAusfData().getZeit(), position);
					// POI mit geringerer Differenz finden
					if (Math.abs(d2) < Math.abs(d1))
					{
						data = ausfData;
					}
				}
			}
		}
		
		return data;
	}

	/**
	 * Setzt eine Liste neuer AusfDataPoints.
	 * @param list the list to set
	 */
	public void setAusfData(Collection<? extends AusfDataPoint> list)
	{
		// The caller's collection itself is kept, so later changes to it are visible to
		// getValidAusfData.
		this.list = list;
		if (list == null)
		{
			this.list = new ArrayList<AusfDataPoint>();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString ()
	{
		return list.toString();
	}
}
