/*
 * Decides for each incoming location whether the device is at one of a set of registered stop
 * points, has just left one, or is at none, and passes the result to listeners. doOrtung keeps
 * lastOrCurrentHaltestelle between calls and uses two radii as hysteresis: a stop is entered
 * within enterRadius and is left only beyond the larger exitRadius. addHaltestelle and
 * addHaltestellen reject, and roll back, points that share an ID but have different coordinates.
 * The stop set and the listener set are each guarded by synchronizing on the collection itself,
 * and readers work on copies.
 */
package de.syteria.gps.gps_mobile.ortung;

import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.LocationSyteria;
import de.syteria.utils.gps.Point;
import de.syteria.utils.gps.signal.Ortung;
import de.syteria.utils.gps.signal.OrtungListener;
import de.syteria.utils.gps.signal.OrtungStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class OrtungBusiness
{
    /**
     * Set only through setExitRadius, which keeps enterRadius at 80 percent of exitRadius,
     * truncated: exitRadius 100 gives 80, and 55 gives 44.
     */
    private int exitRadius;
    private int enterRadius;

    private Point lastOrCurrentHaltestelle = null;

    /**
     * Also serves as the lock for every read and write of the stops.
     */
    private Set<Point> haltestellenPunkte;
    private Set<OrtungListener> registeredListeners;

    public OrtungBusiness(int exitRadius)
    {
        this.setExitRadius(exitRadius);
        this.haltestellenPunkte = new HashSet<>();
        this.registeredListeners = new HashSet<>();
    }

    public OrtungBusiness(int exitRadius, Set<Point> haltestellenPunkte) throws IllegalArgumentException
    {
        this(exitRadius);
        this.addHaltestellen(haltestellenPunkte);
    }

    public void addHaltestellen(Collection<? extends Point> haltestellenPunkte) throws IllegalArgumentException
    {
        synchronized (this.haltestellenPunkte)
        {
            // Snapshot taken before adding, so retainAll in the catch drops exactly the points
            // this call added and leaves the set as it was.
            Set<Point> vorher = new HashSet<>(this.haltestellenPunkte);
            this.haltestellenPunkte.addAll(haltestellenPunkte);
            try
            {
                findIllegalPoints();
            }
            catch (IllegalArgumentException e)
            {
                this.haltestellenPunkte.retainAll(vorher);
                throw e;
            }
        }
    }

    public void setExitRadius(int exitRadius)
    {
        this.exitRadius = exitRadius;
        this.enterRadius = (int) (0.8 * exitRadius);
    }

    private void findIllegalPoints() throws IllegalArgumentException
    {
        // Works on a copy sorted by ID, so equal IDs end up next to each other and one pass over
        // neighbours finds any conflict. For IDs 3, 3, 7 where the two 3s have different
        // coordinates, the first pair throws. Equal IDs with equal coordinates pass.
        List<Point> validHSTs = new LinkedList<>(new HashSet<>(haltestellenPunkte));
        // Liste nach ID sortieren
        Collections.sort(validHSTs, new Comparator<Point>()
        {
            @Override
            public int compare(Point o1, Point o2)
            {
                return Integer.compare(o1.getId(), o2.getId());
            }
        });

        // Liste nach den illegalen durchsuchen: Punkte mit selber ID aber unterschiedlicher Koordinate
        for (int i = 0; i < validHSTs.size() - 1; ++i)
        {
            Point p1 = validHSTs.get(i);
            Point p2 = validHSTs.get(i + 1);

            if (p1.getId() == p2.getId() && ! p1.getKoordinate().equals(p2.getKoordinate()))
            {
                throw new IllegalArgumentException("Es sind 2 Punkte mit ID \"" + p1.getId() + "\" aber unterschiedlichen Koordinaten in der Liste!");
            }
        }
    }

    public void clearHaltestellen()
    {
        synchronized (this.haltestellenPunkte)
        {
            this.haltestellenPunkte.clear();
        }
        // Clearing the current stop as well means the next doOrtung reports NICHT_AUF_HST rather
        // than HST_VERLASSEN.
        lastOrCurrentHaltestelle = null;
    }

    public void addHaltestelle(Point haltestelle) throws IllegalArgumentException
    {
        synchronized (this.haltestellenPunkte)
        {
            boolean neu = this.haltestellenPunkte.add(haltestelle);
            try
            {
                findIllegalPoints();
            }
            catch (IllegalArgumentException e)
            {
                // Removes the point only if this call inserted it, so an equal point that was
                // already in the set stays.
                if (neu)
                    this.haltestellenPunkte.remove(haltestelle);
                throw e;
            }
        }
    }

    public Ortung doOrtung(LocationSyteria loc)
    {
        Point currentHaltestelle = null; // do not use field this.lastOrCurrentHaltestelle as the return value may be different of it

        if (lastOrCurrentHaltestelle != null) // check if we have been at a station and if we are now on the way
        {
            // check if we left the old but have not reached a new one
            currentHaltestelle = checkIfHaltestelleWasLeft(loc);
        }
        else
        {
            // check if we arrived at a new station
            currentHaltestelle = checkIfHaltestelleWasReached(loc);
        }

        Erdkoordinate coord = loc.createErdkoordinate();
        Ortung orung;
        // Three outcomes are possible. A stop, current or newly reached, is returned as is.
        // HST_VERLASSEN is reported once, on the call where the stop is lost, and the field then
        // becomes null. NICHT_AUF_HST is reported on later calls until a stop is reached again.
        if (currentHaltestelle != null)
        {
            orung = new Ortung(currentHaltestelle, coord);
            lastOrCurrentHaltestelle = currentHaltestelle;
        }
        else
        {
            if (lastOrCurrentHaltestelle != null)
            {
                lastOrCurrentHaltestelle = null;
                orung = new Ortung(OrtungStatus.HST_VERLASSEN, coord);
            }
            else
            {
                orung = new Ortung(OrtungStatus.NICHT_AUF_HST, coord);
            }
        }

        // listener benachrichtigen
        List<OrtungListener> listener2;
        // Listeners are copied under the lock and called outside it on the caller's thread, so a
        // listener that adds or removes listeners does not change the collection being iterated.
        synchronized (this.registeredListeners)
        {
            listener2 = new ArrayList<>(this.registeredListeners);
        }

        for (OrtungListener l : listener2)
        {
            l.newOrtung(orung);
        }

        return orung;
    }

    private Point checkIfHaltestelleWasLeft(LocationSyteria loc)
    {
        // check if we left our last station, but have not entered a new one yet
        Erdkoordinate coord = loc.createErdkoordinate();
        double entf = lastOrCurrentHaltestelle.getKoordinate().dist(coord);
        // A distance strictly below exitRadius keeps the old stop: at exitRadius 100, a distance
        // of 99 stays and 100 goes on to search all stops. A hit from that search is returned
        // directly, so moving from one stop into another yields the new stop with no HST_VERLASSEN
        // in between.
        if (entf < this.exitRadius)
        {
            // noch auf alter Haltestelle
            return lastOrCurrentHaltestelle;
        }
        else
        {
            return checkIfHaltestelleWasReached(loc);
        }
    }

    private Point checkIfHaltestelleWasReached(LocationSyteria loc)
    {
        Erdkoordinate coord = loc.createErdkoordinate();

        Collection<Point> validHSTs;
        // Thread Save synchronized
        synchronized (this.haltestellenPunkte)
        {
            validHSTs = new ArrayList<Point>(this.haltestellenPunkte);
        }

        // Returns the first point within enterRadius, inclusive, in the copy's iteration order.
        // When several stops overlap, the one returned follows HashSet order, not distance.
        for (Point p : validHSTs)
        {
            double entf = p.getKoordinate().dist(coord);
            if (entf <= this.enterRadius)
            {
                return p;
            }
        }
        return null;
    }

    public void addListener(OrtungListener listener)
    {
        synchronized (this.registeredListeners)
        {
            this.registeredListeners.add(listener);
        }
    }

    public void removeListener(OrtungListener listener)
    {
        synchronized (this.registeredListeners)
        {
            this.registeredListeners.remove(listener);
        }
    }
}
