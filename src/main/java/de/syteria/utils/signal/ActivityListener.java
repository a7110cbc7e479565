package de.syteria.utils.signal;

import de.syteria.utils.enums.ActivityCommand;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.esmobjects.Verkaeufer;

import java.util.concurrent.CountDownLatch;

/**
 * Commands and notifications sent towards the activity side. ActivityMessageDeployer fans each
 * call out to all registered listeners.
 */
public interface ActivityListener {

	/**
	 * Meldet Verspätungen und überschrittene Wartezeiten an die Fahrer
	 */
	void verspaeteteFzZuweisung();
	/**
	 * Meldet die Zuweisung eines Fahrzeugs an einen Auftrag an den Fahrer.
	 */
	void activityFahrzeugZuweisung(int auftragP, int fzP, String vdvDienst);
	/**
	 * Ein Auftrag wurde vom Fahrer bestätigt
	 */
	void activityFahrerBestaetigtAuftrag(int auftragP, String vdvDienst);
	/**
	 * Der Fahrer soll angemeldet werden
	 */
	void activityLogin(int driverId, int pwdPin);
	/**
	 * Der Fahrer soll abgemeldet werden
	 */
	void activityLogout(Verkaeufer verkaeufer);
	/**
	 * Der Fahrer soll abgemeldet werden. Nach Ausführung des Logouts soll der {@code logoutShutdownLatch.countDown()}
	 * aufgerufen werden, damit das Programm weiß, dass es gefahrlos beendet werden kann
	 */
	void activityLogout(Verkaeufer verkaeufer, CountDownLatch logoutShutdownLatch);
	/**
	 * Dieser Befehl weist den Listener an, nun alle Services herunterzufahren und undso
	 */
	void activityShutdown();
	/**
	 * ActivityMessageDeployer delivers this asynchronously and names the delivering thread after
	 * auftragP.
	 */
	void activityStartGpsOrtungsSystemForAuftrag(int auftragP, String vdvDienst);
	/**
	 * Queried synchronously. The deployer reports true as soon as any listener does.
	 */
	public boolean isGpsAktiviert();
	/**
	 * Delivered asynchronously like the other activity commands.
	 */
	void executeCommand(ActivityCommand activityCommand);
	/**
	 * Einem Listener wird mitgeteilt, dass er nun wissen soll, dass die mobile Zentrale
	 * am Auslaufen ist... 
	 * darf also das GpsSystem nach dem Acitivity beenden
	 */
	void activityIstMobileZentrale(boolean istMobileZentrale);
	/**
	 * Fahrten-Übersicht zum Aktualisieren zwingen
	 */
	void activityManuelleAktualisierung();
	/**
	 * Eine neue Fahrt beginnt
	 * @param fahrt hat ggf. Infos zur Zielhaltestelle und der Zeit bis dorthin
	 */
	void starteFahrt(HLinie linie, AusFahrt fahrt, Tag heute);
	/**
	 * Counterpart to starteFahrt with the same line and trip objects, but without a day.
	 */
	void stoppeFahrt(HLinie linie, AusFahrt fahrt);
	/**
	 * Unlike the other callbacks, the deployer calls this synchronously on the caller's thread.
	 */
	void aboloeschen();
	
}
