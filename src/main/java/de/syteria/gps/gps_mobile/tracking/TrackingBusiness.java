/*
 * Collects timestamped track points from incoming locations into a capped list. A location is
 * skipped when the list is full, when too little time has passed since the last stored point, or
 * when it is too close to that point. doTracking and clear share the object lock, so a clear
 * cannot interleave with an add. lastPoint is the reference for the time and distance checks and
 * clear does not reset it, so after a clear the next point must still keep its distance from the
 * last point stored.
 */
package de.syteria.gps.gps_mobile.tracking;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.error.ParameterOutOfRangeException;
import de.syteria.utils.gps.GPSWegePunkt;
import de.syteria.utils.gps.LocationSyteria;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrackingBusiness
{
    private List<GPSWegePunkt> trackList;
    Set<TrackingListener> listener;
    private int nearlyPercent;
    private int maxAnzahl;
    private int minSecondTimeout;
    private int minMeterDistance;

    GPSWegePunkt lastPoint = null;

    /**
     * Only nearlyPercent is range checked, from 10 to 100 inclusive; a value of 5 throws
     * ParameterOutOfRangeException. The other three values are stored as given.
     */
    public TrackingBusiness(int maxAnzahl, int nearlyPercent, int minSecondTimeout, int minMeterDistance) throws ParameterOutOfRangeException
    {
        this.checkParameters(maxAnzahl, nearlyPercent, minSecondTimeout, minMeterDistance);
        this.trackList = new ArrayList<GPSWegePunkt>();
        this.listener = new HashSet<TrackingListener>();
        this.maxAnzahl = maxAnzahl;
        this.nearlyPercent = nearlyPercent;
        this.minSecondTimeout = minSecondTimeout;
        this.minMeterDistance = minMeterDistance;
    }

    private void checkParameters(int maxAnzahl, int nearlyPercent, int minSecondTimeout, int minMeterDistance) throws ParameterOutOfRangeException
    {
        if (nearlyPercent < 10 || nearlyPercent > 100)
        {
            throw new ParameterOutOfRangeException("nearlyPercent", 10, 100, nearlyPercent);
        }
    }

    public void doTracking(LocationSyteria loc)
    {
        // The time is taken before the lock, so the stored timestamp is the call time even if the
        // call waits for a concurrent clear.
        Calendar now = ESMFormat.now();

        synchronized (this)
        {
            if (conditionsForAddingFullfilled(now, loc))
            {
                GPSWegePunkt newPoint = new GPSWegePunkt(loc.createErdkoordinate(), now);
                trackList.add(newPoint);
                lastPoint = newPoint;
            }
        }
        // Listener werden bei jedem Aufruf benachrichtigt
        fireListNearlyFullEvent(0, 1);
    }

    private boolean conditionsForAddingFullfilled(Calendar now, LocationSyteria loc)
    {
        boolean isSpaceInList = this.hasListFreeCapacity();

        // Returning early on a full list skips the time and distance checks.
        if (isSpaceInList == false)
        {
            return false;
        }

        boolean isTimeOutElapsed = this.isMinTrackingTimeoutElapsed(now);
        // mindestAbstand zwischen zwei Punkten in der Liste
        boolean isMinDistanceLeftbehin = this.isMinDistanceLeftBehind(loc);

        return isSpaceInList
                && isTimeOutElapsed
                && isMinDistanceLeftbehin;
    }

    private void checkForNessesaryEvents()
    {
        if (this.hasListFreeCapacity())
        {
            this.checkAndFireForNearlyFullLevelReached();
        }
        else
        {
            this.fireListFullEvent(trackList.size());
        }
    }

    private boolean hasListFreeCapacity()
    {
        return this.trackList.size() < this.maxAnzahl;
    }

    private boolean isMinTrackingTimeoutElapsed(Calendar now)
    {
        if (this.lastPoint == null)
        {
            return true;
        }
        // The difference in seconds is taken as an absolute value, so a clock set back also
        // counts. With minSecondTimeout 5, a last point at 10:00:00 and now at 10:00:03 give 3,
        // which is below 5, so the location is skipped.
        return Math.abs(DateDiff.dateDiff(DateInterval.SECOND, this.lastPoint.getTime(), now)) >= this.minSecondTimeout;
    }

    private boolean isMinDistanceLeftBehind(LocationSyteria now)
    {
        // Read once into a local, so the null check and the distance use the same point.
        GPSWegePunkt lastPoint = this.lastPoint;
        if (lastPoint == null)
        {
            return true;
        }
        return lastPoint.getPosition().dist(now.createErdkoordinate()) >= this.minMeterDistance;
    }

    private void checkAndFireForNearlyFullLevelReached()
    {
        int currentPercentage = this.trackList.size() * 100 / this.maxAnzahl;
        if (currentPercentage >= this.nearlyPercent)
        {
            this.fireListNearlyFullEvent(currentPercentage, this.trackList.size());
        }
    }

    private void fireListFullEvent(int currentSize)
    {
        Collection<TrackingListener> listener2 = new ArrayList<TrackingListener>(this.listener);
        for (TrackingListener list : listener2)
        {
            list.listFull(currentSize);
        }
    }

    private void fireListNearlyFullEvent(int currentPercentage, int currentSize)
    {
        // Iterates over a copy, so a listener registered during notification is first called on
        // the next event.
        Collection<TrackingListener> listener2 = new ArrayList<TrackingListener>(this.listener);
        for (TrackingListener list : listener2)
        {
            list.listNearlyFull(currentPercentage, currentSize);
        }
    }

    /**
     * Returns the internal list itself, not a copy, whereas clear returns a copy and empties this
     * same list.
     */
    public List<GPSWegePunkt> getTrackingList()
    {
        return this.trackList;
    }

    public List<GPSWegePunkt> clear()
    {
        synchronized (this)
        {
            List<GPSWegePunkt> back = new ArrayList<>(this.trackList);
            this.trackList.clear();
            return back;
        }
    }

    public void add(TrackingListener listener)
    {
        this.listener.add(listener);
    }
}
