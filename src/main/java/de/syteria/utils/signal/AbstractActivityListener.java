/*
 * Gives every ActivityListener callback an empty body, so a subclass overrides only the events it
 * needs and inherits silent no-ops for the rest. It holds no state and needs no order of calls.
 */
package de.syteria.utils.signal;

import de.syteria.utils.enums.ActivityCommand;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.esmobjects.Verkaeufer;

import java.util.concurrent.CountDownLatch;

public abstract class AbstractActivityListener implements ActivityListener {

	@Override
	public void verspaeteteFzZuweisung() {
		
	}

	@Override
	public void activityFahrerBestaetigtAuftrag(int auftragP, String vdvDienst) {
		
	}

	@Override
	public void activityLogin(int driverId, int pwdPin) {
		
	}

	@Override
	public void activityLogout(Verkaeufer verkaeufer) {
		
	}

	/**
	 * Empty here, so the latch is never counted down. A subclass that should let shutdown continue
	 * after its logout has to override this and call countDown itself.
	 */
	@Override
	public void activityLogout(Verkaeufer verkaeufer, CountDownLatch logoutShutdownLatch) {
		
	}

	@Override
	public void activityShutdown() {
		
	}

	@Override
	public void activityFahrzeugZuweisung(int auftragP, int fzP, String vdvDienst) {
		
	}

	@Override
	public void activityStartGpsOrtungsSystemForAuftrag(int auftragP, String vdvDienst) {
		
	}

	@Override
	public void executeCommand(ActivityCommand activityCommand) {
		
	}
	
	/**
	 * Returning false means a listener that does not override this never turns the deployer's
	 * combined GPS check true.
	 */
	@Override
	public boolean isGpsAktiviert() {
		return false;
	}

	@Override
	public void activityIstMobileZentrale(boolean istMobileZentrale) {
		
	}

	@Override
	public void activityManuelleAktualisierung() {
		
	}

	@Override
	public void starteFahrt(HLinie linie, AusFahrt fahrt, Tag heute) {
		
	}

	@Override
	public void stoppeFahrt(HLinie linie, AusFahrt fahrt) {
		
	}

	@Override
	public void aboloeschen() {
		
	}

}
