package de.syteria.gps.gps_mobile;

import de.syteria.gps.gps_mobile.ortung.OrtungBusiness;
import de.syteria.utils.esmobjects.AusfDataPoint;
import de.syteria.utils.gps.LocationSyteria;
import de.syteria.utils.gps.signal.LocationListenerSyteria;
import de.syteria.utils.gps.signal.Ortung;
import de.syteria.utils.gps.signal.OrtungListener;
import de.syteria.utils.gps.signal.OrtungStatus;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.util.Collection;

/**
 * Couples position delivery by subclasses with an OrtungBusiness. init must run first; until then
 * ortung is null and every call that reaches it fails with a NullPointerException.
 */
public abstract class GpsManager {
	private OrtungBusiness ortung = null;
	private OrtungLocationListener ortungListener = new OrtungLocationListener();
	protected boolean ortungStopRequested = false;
	private LastLocationListener lastLocation = new LastLocationListener();
	private ESMProtokoll protokoll;

	private Ortung lastOrtung = null;

	public void init(int versatzVorwaertsInMeter) {
		ortung = new OrtungBusiness(versatzVorwaertsInMeter);
		// Resolves to the abstract LocationListenerSyteria overload, so this listener stays
		// registered with the subclass until shutdown.
		addListener(lastLocation);
		protokoll = SyteriaFactory.getInstance().getProtokoll();
	}

	public void setExitRadius(int exitRadius) {
		ortung.setExitRadius(exitRadius);
	}

	public synchronized void startOrtung(Collection<? extends AusfDataPoint> haltestellenListe) {
		// A stop still pending because the last Ortung was AUF_HST left ortungListener registered.
		// It is removed here before being registered again below.
		if (ortungStopRequested) {
			removeOrtungListenerToFinallyStopOrtung();
		}
		ortungStopRequested = false;
		ortung.clearHaltestellen();
		ortung.addHaltestellen(haltestellenListe);
		addListener(ortungListener);
		// Locates at once with the last known position instead of waiting for the next one. The
		// result is kept in lastOrtung.
		if (lastLocation != null && lastLocation.lastLocation != null) {
			lastOrtung = ortung.doOrtung(lastLocation.lastLocation);
		}
	}

	/**
	 * Entfernt den Ortungs-Listener, sodass keine weiteren {@link LocationSyteria}-Objekte mehr zur Ortung geliefert werden.
	 */
	private void removeOrtungListenerToFinallyStopOrtung() {
		removeListener(ortungListener);
	}

	/**
	 * Stoppt die Ortung zum nächstmöglichen Zeitpunkt. Befindet sich die letzte Ortung auf einer Haltestelle, wird erst gestoppt, sobald eine neue Ortung nicht mehr auf einer Haltestelle liegt.
	 */
	public final void requestStopOrtung() {
		ortungStopRequested = true;
		checkForStopRequest();
	}

	/**
	 * Removal is held back while the last Ortung is AUF_HST. onLocationChanged calls this after
	 * each new Ortung, so the listener goes once a position leaves the stop.
	 */
	private void checkForStopRequest() {
		if (ortungStopRequested) {
			if (lastOrtung == null || lastOrtung.getStatus() != OrtungStatus.AUF_HST) {
				removeOrtungListenerToFinallyStopOrtung();
			}
		}
	}

	/**
	 * Only the last-position listener is removed; a running ortungListener stays registered.
	 */
	public void shutdown() {
		removeListener(lastLocation);
	}

	public void addListener(OrtungListener listener) {
		ortung.addListener(listener);
	}

	public void removeListener(OrtungListener listener) {
		ortung.removeListener(listener);
	}

	/**
	 * Registriert einen Listener, der über neue Positionen informiert wird.
	 * 
	 * @param listener
	 *            Zu informierendes LocationListenerSyteria
	 */
	public abstract void addListener(LocationListenerSyteria listener);

	/**
	 * Meldet einen Listener ab, der über neue Positionen informiert wurde.
	 * 
	 * @param listener
	 *            Zu deaktivierendes LocationListenerSyteria
	 */
	public abstract void removeListener(LocationListenerSyteria listener);

	public abstract boolean isAktiviert();

	public abstract String getProviderName();

	private class OrtungLocationListener implements LocationListenerSyteria {

		@Override
		public void onLocationChanged(LocationSyteria location) {
			protokoll.write(ESMProtokoll.Stufe.LEVEL3, this.getClass(), "onLocationChanged(Ortung)", ESMProtokoll.Kenn.GPS, "Neue Position: " + location, ESMProtokoll.Typ.MELDUNG, null);
			// lastOrtung must be updated before the check, which decides on its status.
			lastOrtung = ortung.doOrtung(location);
			checkForStopRequest();
		}
	}

	private class LastLocationListener implements LocationListenerSyteria {
		LocationSyteria lastLocation = null;

		@Override
		public void onLocationChanged(LocationSyteria location) {
			lastLocation = location;
		}

		@Override
		public String toString() {
			if (lastLocation == null) {
				return "null";
			} else {
				return lastLocation.toString();
			}
		}
	}
}
