/*
 * Acts as a single ActivityListener that relays each activity event to all registered listeners.
 * Each event method first snapshots the set passed to the constructor. It then builds a
 * NamedRunnable that renames its thread after the event and calls the same method on each snapshot
 * entry in turn. The base execute decides whether that runs inline, on the factory executor or on
 * the own pool. isGpsAktiviert and aboloeschen instead run directly on the caller's thread.
 * activityShutdown closes the pool after relaying.
 */
package de.syteria.utils.signal;

import de.syteria.utils.enums.ActivityCommand;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.vbhelper.ByRefBoolean;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ActivityMessageDeployer extends AbstractMessageDeployer<ActivityListener> implements ActivityListener {

	/**
	 * The set is held by reference, not copied, so each later snapshot reflects the set's contents
	 * at that moment.
	 */
	private Set<ActivityListener> activityListener;

	public ActivityMessageDeployer(Set<ActivityListener> activityListener) {
		
		this.activityListener = activityListener;
	}

	@Override
	protected Set<ActivityListener> getListener() {
		return activityListener;
	}

	@Override
	public void activityIstMobileZentrale(boolean istMobileZentrale) {
		// The snapshot is taken on the caller's thread before scheduling, so the recipients are
		// the listeners registered when the call was made.
		List<ActivityListener> listList = getSnapshot();
		execute(new NamedRunnable("activityIstMobileZentrale="+istMobileZentrale){
			@Override
			public void run() {
				// When execute runs the task inline, this renames the caller's own thread rather
				// than a pool thread.
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_activityIstMobileZentrale");
		        for(ActivityListener listener : listList)
		        	listener.activityIstMobileZentrale(istMobileZentrale);
		        }
		    });
	}

	
	
	@Override
	public void starteFahrt(HLinie linie, AusFahrt fahrt, Tag heute) {
		List<ActivityListener> listList = getSnapshot();
		execute(new NamedRunnable("starteFahrt="+linie){
			@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_starteFahrt");
		        // All listeners are called one after another inside one task, with no catch. An
		        // exception from one listener ends delivery to the rest of the snapshot.
		        for(ActivityListener listener : listList)
		        	listener.starteFahrt(linie, fahrt, heute);
		        }
		    });
	}

	@Override
	public void activityFahrerBestaetigtAuftrag(int auftragP, String vdvDienst) {
		List<ActivityListener> listList = getSnapshot();
		execute(new NamedRunnable("activityFahrerBestaetigtAuftrag("+auftragP+")"){
			@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_activityFahrerBestaetigtAuftrag");
		        for(ActivityListener listener : listList)
		        	listener.activityFahrerBestaetigtAuftrag(auftragP, vdvDienst);
		        }
		    });
		}

	@Override
	public void verspaeteteFzZuweisung() {
		List<ActivityListener> com_syteria_utils_gpsSystem_ActivityWidgetTempList = getSnapshot();
        execute(new NamedRunnable("verspaeteteFzZuweisung"){
        	@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName());
		        for(ActivityListener com_syteria_utils_gpsSystem_ActivityListenerTemp : com_syteria_utils_gpsSystem_ActivityWidgetTempList)
		        	com_syteria_utils_gpsSystem_ActivityListenerTemp.verspaeteteFzZuweisung();
		        }
		    });
	}

	@Override
	public void activityFahrzeugZuweisung(int auftragP, int fzP, String vdvDienst) {
		List<ActivityListener> com_syteria_utils_gpsSystem_ActivityWidgetTempList = getSnapshot();
        execute(new NamedRunnable("activityFahrzeugZuweisung(auftragP="+auftragP+", fzPs="+fzP+")"){
        	@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_activityFahrzeugZuweisung");
		        for(ActivityListener com_syteria_utils_gpsSystem_ActivityListenerTemp : com_syteria_utils_gpsSystem_ActivityWidgetTempList)
		        	com_syteria_utils_gpsSystem_ActivityListenerTemp.activityFahrzeugZuweisung(auftragP, fzP, vdvDienst);
		        }
		    });
	}

	@Override
	public void activityLogin(int driverId, int pwdPin) {
		List<ActivityListener> com_syteria_utils_gpsSystem_ActivityWidgetTempList = getSnapshot();
        execute(new NamedRunnable("activityLogin(driverId="+driverId+")"){
        	@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_activityLogin");
		        for(ActivityListener com_syteria_utils_gpsSystem_ActivityListenerTemp : com_syteria_utils_gpsSystem_ActivityWidgetTempList)
		        	com_syteria_utils_gpsSystem_ActivityListenerTemp.activityLogin(driverId, pwdPin);
		        }
		    });
		}

	@Override
	public void activityLogout(Verkaeufer verkaeufer) {
		// Passes a null latch, so listeners have to cope with a missing latch on this path.
		activityLogout(verkaeufer, null);
	}

	@Override
	public void activityLogout(Verkaeufer verkaeufer, CountDownLatch logoutShutdownLatch) {
		List<ActivityListener> com_syteria_utils_gpsSystem_ActivityWidgetTempList = getSnapshot();
        // The vendor number is read on the caller's thread to build the task name. A null
        // verkaeufer therefore throws before anything is scheduled.
        execute(new NamedRunnable("activityLogout(verkaeufer="+verkaeufer.getVerkaeuferNummer()+")"){
        	@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_activityLogout");
		        // Every listener gets the same latch instance. By the interface contract, each
		        // counts it down after its logout.
		        for(ActivityListener com_syteria_utils_gpsSystem_ActivityListenerTemp : com_syteria_utils_gpsSystem_ActivityWidgetTempList)
		        	com_syteria_utils_gpsSystem_ActivityListenerTemp.activityLogout(verkaeufer, logoutShutdownLatch);
		        }
		    });
	}

	@Override
	public void activityShutdown() {
		List<ActivityListener> com_syteria_utils_gpsSystem_ActivityWidgetTempList = getSnapshot();
        execute(new NamedRunnable("activityShutdown()"){
        	@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_activityShutdown");
		        for(ActivityListener com_syteria_utils_gpsSystem_ActivityListenerTemp : com_syteria_utils_gpsSystem_ActivityWidgetTempList)
		        	com_syteria_utils_gpsSystem_ActivityListenerTemp.activityShutdown();
		        // Runs only after every listener in the snapshot has been told to shut down,
		        // within the same task. From then on the pool reports isShutdown, and later
		        // pool-routed events are logged instead of delivered.
		        ActivityMessageDeployer.this.shutdown();
		        }
		    });
	}

	@Override
	public void activityManuelleAktualisierung() {

		List<ActivityListener> com_syteria_utils_gpsSystem_ActivityWidgetTempList = getSnapshot();
        execute(new NamedRunnable("activityManuelleAktualisierung()"){
        	@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_activityManuelleAktualisierung");
		        for(ActivityListener com_syteria_utils_gpsSystem_ActivityListenerTemp : com_syteria_utils_gpsSystem_ActivityWidgetTempList)
		        	com_syteria_utils_gpsSystem_ActivityListenerTemp.activityManuelleAktualisierung();
		        }
		    });
	
		
	}

	@Override
	public void activityStartGpsOrtungsSystemForAuftrag(int auftragP, String vdvDienst) {
		List<ActivityListener> com_syteria_utils_gpsSystem_ActivityWidgetTempList = getSnapshot();
		execute(new NamedRunnable("activityStartGpsOrtungsSystemForAuftrag(auftragP="
				+ auftragP + ")") {
					@Override
					public void run() {
					// Unlike the other events, the thread name also carries auftragP, so
					// concurrent starts for different values can be told apart.
					Thread.currentThread().setName(
							ActivityMessageDeployer.this.getClass().getSimpleName()
									+ "_activityStartGpsOrtungsSystemForAuftrag("
									+ auftragP + ")");
					for (ActivityListener com_syteria_utils_gpsSystem_ActivityListenerTemp : com_syteria_utils_gpsSystem_ActivityWidgetTempList)
						com_syteria_utils_gpsSystem_ActivityListenerTemp
								.activityStartGpsOrtungsSystemForAuftrag(
										auftragP, vdvDienst);
					}

				});
}

	@Override
	public boolean isGpsAktiviert() {
		// Runs synchronously and stops at the first listener reporting true. For example, answers
		// false, true, false end after the second listener and return true. An empty set returns
		// false.
		ByRefBoolean brb = new ByRefBoolean(false);
		for(ActivityListener listener : getSnapshot()) {
			brb.setValue(brb.getValue() || listener.isGpsAktiviert());
			if(brb.isTrue())
				break;
		}
		return brb.getValue();
	}

	@Override
	public void executeCommand(ActivityCommand activityCommand) {
		List<ActivityListener> com_syteria_utils_gpsSystem_ActivityWidgetTempList = getSnapshot();
        execute(new NamedRunnable("executeCommand="+activityCommand){
        	@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_executeCommand");
		        for(ActivityListener com_syteria_utils_gpsSystem_ActivityListenerTemp : com_syteria_utils_gpsSystem_ActivityWidgetTempList)
		        	com_syteria_utils_gpsSystem_ActivityListenerTemp.executeCommand(activityCommand);
		        }
		    });
		}

	@Override
	public void stoppeFahrt(HLinie linie, AusFahrt fahrt) {
		List<ActivityListener> listList = getSnapshot();
		execute(new NamedRunnable("stoppeFahrt="+fahrt){
			@Override
			public void run() {
				Thread.currentThread().setName(ActivityMessageDeployer.this.getClass().getSimpleName()+"_stoppeFahrt");
		        for(ActivityListener listener : listList)
		        	listener.stoppeFahrt(linie, fahrt);
		        }
		    });

		
	}

	@Override
	public void aboloeschen() {
		// Not handed to execute, so it runs on the caller's thread and still reaches listeners
		// after activityShutdown has closed the pool.
		List<ActivityListener> listeners = getSnapshot();
		        for(ActivityListener listener : listeners)
		        	listener.aboloeschen();
	}}
