/*
 * Provides a single Android GPS manager that connects the platform LocationManager to the app's
 * location listeners, order execution and status display. The constructor reads the search radius
 * and tracking intervals from settings and creates the execution manager, the start/stop signal
 * listener and the tracking manager. init(...) must then be called on the singleton: it fetches
 * the LocationManager, starts tracking, registers for GPS updates and sets the status flag. Each
 * fix is wrapped and passed to a snapshot of the registered listeners. shutdown undoes all of this
 * and clears the singleton, so the next getInstance builds a fresh object.
 */
package de.syteria.androidutils.service.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.syteria.androidutils.R;
import de.syteria.androidutils.service.TimerManager;
import de.syteria.gps.gps_mobile.GpsManager;
import de.syteria.gps.gps_mobile.tracking.TrackingBusiness;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.esmobjects.AusfDataPoint;
import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.LocationSyteria;
import de.syteria.utils.gps.signal.LocationListenerSyteria;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.DefaultFallbackESMProtokoll;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.StatusProperties;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.location.LocationProvider.AVAILABLE;
import static android.location.LocationProvider.OUT_OF_SERVICE;
import static android.location.LocationProvider.TEMPORARILY_UNAVAILABLE;

/**
 * Singleton
 */

public class GpsManagerAndroid extends GpsManager implements LocationListener
{
    private LocationManager			 	 systemManager						= null;
    /**
     * This is the tag used for verbose and warning output of the platform logger.
     */
    private static final String 		 mTAG							= SyteriaFactory.getInstance().TAG() +"_GpsManagerAndroid";
    /**
     * This serial number is compared with instance.id to tell whether this object is the current
     * singleton.
     */
    private final int					 id;

    /** Singleton-Instanz
     */
    protected static GpsManagerAndroid 	 instance 						= null;

    /**
     * This counter is never reset, so an instance built after shutdown gets a new id. For example,
     * the first instance gets 1 and the next gets 2.
     */
    private static int					 index							= 0;

    /**
     * This is the starting value handed to the settings lookup for the point search radius.
     */
    private static final int			 radiusInMeter					= 100;
    /**
     * This is the minimum time between platform updates. It stays at 3000 ms until the constructor
     * replaces it with the configured seconds times 1000.
     */
    private long 	 					 minTimeMilliSec 				= 3000l;
    private int							 minDistanceMeters				= 0;
    /**
     * This becomes true only after requestLocationUpdates succeeds. It stops repeated init calls
     * from registering twice and is required by isAktiviert.
     */
    private boolean 					 registeredToSystem				= false;

    /**
     * This is set by init and is null before init and again after shutdown.
     */
    protected StatusProperties           status                         = null;

    private ESMProtokoll				 protokoll						= SyteriaFactory.getInstance().getProtokoll();
	protected GpsAusfManager 			 ausfManager;
    ActivityListenerForStartOrtung       listener;
    private final TrackingManager        trackingManager;

    /**
     * Listeners are delivered through a copied snapshot, see onLocationChanged.
     */
    private final Set<LocationListenerSyteria> registrierteListener    = Collections.synchronizedSet(new HashSet<LocationListenerSyteria>());

    /**
     * der geschützte Konstruktor<br>
     */
    protected GpsManagerAndroid()
    {
        super();
        // The pre-increment gives the first instance the id 1.
        id = ++index;

        ByRefInteger radiusInM = new ByRefInteger(radiusInMeter);
        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_GPSPointSearchRadius, radiusInM, 0, 0, false, false);
        // The base class is initialised with the configured point search radius.
        super.init(radiusInM.getValue());

        // AusfManager ....
        ausfManager = new GpsAusfManager();
        // Through setGpsManager the execution manager registers itself as a location listener of
        // this object.
        ausfManager.setGpsManager(this);
        connectAusfManagerOrtungAndGPS();

        // TrackingManager
        ByRefInteger minZeitMalEinenSatzSchicken = new ByRefInteger(10);
        ByRefInteger minStreckeDazwischen = new ByRefInteger(100);
        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_GPSTrackminTime, minZeitMalEinenSatzSchicken, 0, 0, false, false);
        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_GPSTrackminWeg, minStreckeDazwischen, 0, 0, false, false);
        // The setting is given in seconds, so the default 10 becomes 10000 ms.
        minTimeMilliSec = minZeitMalEinenSatzSchicken.getValue()*1000L;
        minDistanceMeters = minStreckeDazwischen.getValue();

        // Initialisierung TrackingManager

        // wenn TestAnzeige initialisiert ist, wird das GPS TrackingManagement anders arbeiten ....
        int anzTrackPoint = (ESMInit.getInstance().isInTestAnzeige())? 20: 200;
        // The test display uses 20 track points and normal operation uses 200. Time and distance
        // are passed in seconds and metres, not milliseconds.
        TrackingBusiness trackingBusiness = new TrackingBusiness(anzTrackPoint, 50, minZeitMalEinenSatzSchicken.getValue(), minStreckeDazwischen.getValue());
        trackingManager = new TrackingManager(this, SyteriaFactory.getInstance().getESMService(), trackingBusiness);
    }

    /**
     * Registers the start/stop listener with the signal manager, so that order signals reach this
     * manager. It also adds the signal manager's position channel as a location listener. shutdown
     * removes both again.
     */
    private void connectAusfManagerOrtungAndGPS()
    {
        // Ausfuehrungsmanagement wird informiert, wenn Soll-Haltepunkt-Ereignis eintritt ....
        listener = new ActivityListenerForStartOrtung(
                PersisterFactory.getInstance().getGpsPersister(), this);
        SignalManager signalManager = SyteriaFactory.getInstance().getSignalManager();
        signalManager.add(listener);

        // Ausfuehrungsmanagement bekommt Haltestellenereignisse mit ....
        addListener(signalManager.fromOrtung());
    }

    /**
     * erzeugen und holen des Singleton-Objekts<br>
     */
    public static GpsManagerAndroid getInstance()
    {
        // The singleton is created lazily on the first call, and again after shutdown has cleared
        // it.
        if (instance == null)
        {
            instance = new GpsManagerAndroid();
        }
        return instance;
    }

    /**
	 * Der Service darf genau hier nochmal das Singleton-Objekt mit statusObjekt initialisieren lassen
	 * @param cntxt Android Context
	 * @param statusObjekt StatusProperties Objekt
	 * @param dienst welcher Dienst ist dabei
	 * @return das initialisierte GpsManagerAndroid Objekt
	 */
    public GpsManagerAndroid init(Context cntxt, StatusProperties statusObjekt, DienstKennung dienst)
    {
    	// The service is set before the checks below, so even a rejected call changes it.
    	ausfManager.setDienst(dienst);

    	// Calls on an object that is not the current singleton are rejected, for example a
    	// reference kept from before shutdown.
    	if ( instance == null || id != instance.id )
           	throw new IllegalAccessError("init läuft nicht auf instance-Objekt - Abbruch!");
    	if ( statusObjekt == null )
           	throw new IllegalArgumentException("init darf nicht mit StatusObjekt=null aufgerufen werden!");

        this.status = statusObjekt;
    	try
        {
			// Any exception in this block is logged and turns the status red. systemManager may
			// then still be null, and in that case registration below is skipped.
			this.systemManager = (LocationManager)cntxt.getSystemService(Context.LOCATION_SERVICE);
			logAllProviderStati();
            // On a first init registeredToSystem is still false, so isAktiviert is false here. The
            // flag is therefore set red without a log entry.
            checkAndLogGPSStatus(false);

            // Tracking Management initialisieren und starten ....
            trackingManager.startTracking();
        }
        catch (Exception innerE)
        {
        	this.protokoll.write(
                    ESMProtokoll.Stufe.IMMER, GpsManagerAndroid.instance.getClass(), "init",
                    ESMProtokoll.Kenn.GPS, "GPSStart: Exception, konnte Provider " + getProviderName() + " nicht aktivieren!", ESMProtokoll.Typ.FEHLER,
                    0, "", ESMProtokoll.Zustand.START, innerE);

            statusObjekt.setGpsStatus(StatusFlag.RED);
        }

        // registrieren
        if (!registeredToSystem && this.systemManager != null)
        {
	      	try
	        {
				// Asks for GPS fixes at least minTimeMilliSec apart and minDistanceMeters apart,
				// with this object as the receiver.
				this.systemManager.requestLocationUpdates(getProviderName(),
				        this.minTimeMilliSec,
				        this.minDistanceMeters,
				        this);
				registeredToSystem = true;
	        }catch(SecurityException e)
	        {
	            // check auf gesetzten Berechtigungen-Angefragt-TimerFlag.
	            // ist dieses gesetzt, ist die Anfrag für die Berechtigungen schon erfolgt - dh. die Berechtigungen wurden abgelehnt
	            if(!TimerManager.getTimerFlagEnumset().contains(TimerFlag.BERECHTIGUNGEN_ABGEFRAGT))
	        	{
	                // Error -331 is reported and the status set red only while the
	                // permissions-asked flag is absent. Otherwise the exception is swallowed, and
	                // registeredToSystem stays false.
	                SyteriaFactory.getInstance().getSignalManager().fromDienst().fehlerAufgetreten(
                            DiensteFehler.XML_TEXT, -331,
                            "GPS: " + cntxt.getString(R.string.app_name) + " hat nicht die nötigen Rechte!");
	            statusObjekt.setGpsStatus(StatusFlag.RED);
	        	}
	        }
        }
        // This second check reflects whether registration succeeded, and this time it logs the
        // result.
        checkAndLogGPSStatus(true);
        return this;
    }

    /**
     * Hilfsmethode für init
     * @param logit soll io auf Protokoll geschrieben werden
     */
    private void checkAndLogGPSStatus(boolean logit)
    {
        // Returns without touching the status when this is not the initialised singleton, so
        // status is never dereferenced while null.
        if (initNotOk())
        {
            if (protokoll != null && logit)
            {
                protokoll.write(
                        ESMProtokoll.Stufe.LEVEL1, getClass(), "checkAndLogGPSStatus",
                        ESMProtokoll.Kenn.GPS, "GPS: Fehlschlag, " + getClass().getSimpleName() + " nicht initialisiert!", ESMProtokoll.Typ.FEHLER,
                        0, "", null);
            }
            return;
        }

        if (isAktiviert())
        {
            if (logit)
                protokoll.write(
                        ESMProtokoll.Stufe.LEVEL2, this.getClass(), "init",
                        ESMProtokoll.Kenn.GPS, "GPS: erfolgreich aktiviert", ESMProtokoll.Typ.WARNUNG,
                        0, "", ESMProtokoll.Zustand.START, null);

            // Berechtigungen-Erteilungs-Fehler weghauen
            SyteriaFactory.getInstance().getSignalManager().fromDienst()
                .fehlerBehoben(DiensteFehler.XML_TEXT, -331);

            // Success also withdraws any earlier permission error -331 before the status turns
            // green.
            status.setGpsStatus(StatusFlag.GREEN);
        }
        else
        {
            if (logit)
                protokoll.write(
                        ESMProtokoll.Stufe.LEVEL2, getClass(), "checkAndLogGPSStatus",
                        ESMProtokoll.Kenn.GPS, "GPS: Provider " + getProviderName() + " deaktiviert!", ESMProtokoll.Typ.MELDUNG,
                        null);
            status.setGpsStatus(StatusFlag.RED);
        }
    }

    /**
	 * Hilfsmethode nur für Debug-Zwecke
	 */
	private void logAllProviderStati()
	{
		// Requires a non-null systemManager. It is only called from inside init's try block.
		List<String> alleProvider = this.systemManager.getAllProviders();
		for(String p : alleProvider)
		{
			StringBuilder bu = new StringBuilder(p);
			bu.append(": ");
			if ( this.systemManager.isProviderEnabled(p) )
				bu.append(" enabled " );
			else
				bu.append(" disabled ");
			SyteriaLogger.getLogger().v(mTAG, bu.toString());
		}
	}

    @Override
    public void onLocationChanged(Location location)
    {
        // The listeners are iterated over a copy taken under the lock, so a listener may add or
        // remove listeners during its callback.
        Collection<LocationListenerSyteria> kopie = getSnapshot();

        // One wrapper is shared by all listeners for this fix.
        LocationSyteria locationSyteria = new LocationFassade(location);
        for(LocationListenerSyteria l : kopie)
        {
            l.onLocationChanged(locationSyteria);
        }
    }

    private Set<LocationListenerSyteria> getSnapshot()
    {
        synchronized(registrierteListener)
        {
            return new HashSet<LocationListenerSyteria>(registrierteListener);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Status changes of other providers are ignored.
        if (provider.equals(getProviderName()))
        {
            String statusReadable;
            switch(status)
            {
            case AVAILABLE:
                statusReadable="AVAILABLE";
                break;
            case OUT_OF_SERVICE:
                statusReadable="OUT_OF_SERVICE";
                break;
            case TEMPORARILY_UNAVAILABLE:
                statusReadable="TEMPORARILY_UNAVAILABLE";
                break;
            default:
                statusReadable="?";
                break;
            }

            // AVAILABLE wird nicht protokolliert
            if (status == OUT_OF_SERVICE || status == TEMPORARILY_UNAVAILABLE)
            {
                // Only the two unavailable states are logged. AVAILABLE and unknown values only
                // produce a readable name.
                protokoll.write(
                        ESMProtokoll.Stufe.LEVEL2, getClass(), "onStatusChanged",
                        ESMProtokoll.Kenn.GPS, "System " + provider + " Statusänderung: " + statusReadable,
                        ESMProtokoll.Typ.MELDUNG,
                        null);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        if (provider.equals(getProviderName()))
        {
            // The status turns green here regardless of whether registration succeeded.
            status.setGpsStatus(StatusFlag.GREEN);
            protokoll.write(
                    ESMProtokoll.Stufe.LEVEL1, getClass(), "onProviderEnabled",
                    ESMProtokoll.Kenn.GPS, "System " + provider + " wurde eingeschaltet", ESMProtokoll.Typ.MELDUNG,
                    null);
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        if (provider.equals(getProviderName()))
        {
            status.setGpsStatus(StatusFlag.RED);
            protokoll.write(
                    ESMProtokoll.Stufe.IMMER, getClass(), "onProviderDisabled",
                    ESMProtokoll.Kenn.GPS, "System " + provider + " wurde ausgeschaltet", ESMProtokoll.Typ.MELDUNG,
                    null);
        }
    }

    @Override
    public String getProviderName()
    {
        // This manager always works with the GPS provider, never the network provider.
        return LocationManager.GPS_PROVIDER;
    }

	/**
	 * Positionsortung starten: übergibt die Ausführungsliste an den
	 * AusfManager und die Basisklasse.
	 */
	@Override
	public void startOrtung(Collection<? extends AusfDataPoint> ausfListe)
	{
        // The execution manager resets its current stop before the base class receives the list.
        ausfManager.startPointSearch(ausfListe);

        // Funktionalitaet der Basisklasse, um Ausfuehrungsliste mitzuteilen
		super.startOrtung(ausfListe);
	}

	@Override
    public void removeListener(LocationListenerSyteria list)
	{
	    synchronized(registrierteListener)
        {
            // Removing a listener that is not registered does nothing.
            registrierteListener.remove(list);
        }
	}

	/**
	 * Meldet alle Listener ab, stoppt das Tracking, trennt die Verbindung zum
	 * Android-System und gibt die Singleton-Instanz frei.
	 */
    @Override
    public void shutdown()
    {
        // AusfuehrungsManager
        SignalManager signalMgr = SyteriaFactory.getInstance().getSignalManager();
        // These two calls undo what connectAusfManagerOrtungAndGPS set up.
        removeListener(signalMgr.fromOrtung());
        signalMgr.remove(listener);

        // Tracking shutdown
        trackingManager.stopTracking();

	    // Stops platform updates; a failure here is only logged.
	    disconectListenerFromAndroidSystem(this);

        registeredToSystem = false;
        if (status != null)
            status.setGpsStatus(StatusFlag.RED);

        // Listener-Liste loeschen
        synchronized (registrierteListener)
        {
            // This also drops the execution manager and any remaining listeners.
            registrierteListener.clear();
        }

        // Referenzen freigeben
        protokoll = new DefaultFallbackESMProtokoll() {};
        status = null;
        systemManager = null;
        // From now on init fails on this object, and getInstance builds a new instance with a new
        // id.
        instance = null;

        super.shutdown();
    }

    private void disconectListenerFromAndroidSystem(LocationListener listener)
    {
        try
        {
            if (systemManager != null)
            {
                systemManager.removeUpdates(listener);
            }
        }
        catch (Exception e)
        {
            SyteriaLogger.getLogger().w(mTAG, "Fehler beim abmelden vom GPS System", e);
        }
    }

	@Override
    public void addListener(LocationListenerSyteria neuerListener)
	{
        synchronized(registrierteListener)
        {
            // Because the listeners are kept in a set, adding the same listener twice keeps a
            // single entry.
            registrierteListener.add(neuerListener);
        }
	}

    @Override
    public boolean isAktiviert()
    {
        // All three must hold: the platform manager exists, the GPS provider is enabled in the
        // system, and the registration for updates succeeded.
        return this.systemManager != null
                && systemManager.isProviderEnabled(getProviderName())
                && this.registeredToSystem;
    }

    /**
	 * Ist dieses Objekt nicht die per getInstance().init(...) initialisierte
	 * Singleton-Instanz?
	 * @return true, wenn nicht korrekt initialisiert
	 */
	public boolean initNotOk()
	{
		// This is true before init, on stale instances and after shutdown.
		return instance == null
				|| instance.id != id
				|| systemManager == null
                || status == null;
	}

	/**
	 * @return the systemManager
	 */
	public LocationManager getSystemManager()
	{
		return systemManager;
	}


	public StatusProperties getStatus()
	{
		return status;
	}

    /**
     * Wraps an android Location for LocationListenerSyteria. createErdkoordinate keeps the Location,
     * so distances use Location.distanceTo.
     */
    private static class LocationFassade implements LocationSyteria
    {
        Location location;
        private LocationFassade(Location location)
        {
            super();
            this.location = location;
        }
        @Override
        public String toString()
        {
            return this.location.toString();
        }
        @Override
        public double getLatitude()
        {
            return this.location.getLatitude();
        }
        @Override
        public double getLongitude()
        {
            return this.location.getLongitude();
        }
        @Override
        public float getSpeed()
        {
            return this.location.getSpeed();
        }
        @Override
        public boolean hasSpeed()
        {
            return this.location.hasSpeed();
        }
        @Override
        public double getAltitude()
        {
            return this.location.getAltitude();
        }
        @Override
        public Erdkoordinate createErdkoordinate()
        {
            // A new builder is used on each call, and it wraps this fix's Location object
            // directly.
            return new AndroidErdkoordinateBuilder().build(location);
        }
    }

}
