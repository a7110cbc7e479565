/*
 * Passes service events about orders, stops, status and trip requests to an activity by setting an
 * id on one shared RefreshDatenRunnable and posting it to the activity's UI thread. The activity
 * is held only weakly, so once it has been collected, refreshDaten does nothing. Each handler that
 * refreshes locks the runnable, so that setting the id and posting it form one step per event. The
 * other callbacks are empty, and subclasses can override them.
 */
package de.syteria.androidutils.signal;

import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.widgets.RefreshDatenRunnable;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.StatusArt;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.signal.DienstListener;

import java.lang.ref.WeakReference;

public class DefaultActivityDienstListener<T extends SyteriaPausableActivity> implements DienstListener {

	/**
	 * The weak reference keeps this listener from holding the activity alive. getActivity and
	 * refreshDaten may therefore see null.
	 */
	protected final WeakReference<T> activityWeakReference;
	protected final RefreshDatenRunnable refreshDatenRunnable;

	public DefaultActivityDienstListener(T activity) {
		activityWeakReference = new WeakReference<>(activity);
		refreshDatenRunnable = new RefreshDatenRunnable(activity);
	}

	@Override
	public void neuerAuftrag(int auftragsId, String ort) {
		// Two events on different threads could otherwise interleave, and one event's id could be
		// posted with the other's refresh.
		synchronized (refreshDatenRunnable) {
			refreshDatenRunnable.setDatenPs(auftragsId);
			refreshDaten();
		}
	}

	@Override
	public void neueHaltestellen(int auftragsId, String ort) {
		synchronized (refreshDatenRunnable) {
			refreshDatenRunnable.setDatenPs(auftragsId);
			refreshDaten();
		}
	}

	@Override
	public void auftragGeloescht(int auftragsId, String ort) {
		synchronized (refreshDatenRunnable) {
			refreshDatenRunnable.setDatenPs(auftragsId);
			refreshDaten();
		}
	}

	@Override
	public void auftragGeaendert(int auftragsId, String ort) {
		synchronized (refreshDatenRunnable) {
			refreshDatenRunnable.setDatenPs(auftragsId);
			refreshDaten();
		}
	}

	@Override
	public void auftragGeaendert(int auftragsId, String ort, boolean isPlusAuftrag) {
		// The plus flag is dropped, so plus orders refresh exactly like normal ones.
		auftragGeaendert(auftragsId, ort);
	}
	
	@Override
	public void statusGeaendert(int statusArt, String ort, StatusArt artUnbesetzt) {
		synchronized (refreshDatenRunnable) {
			// The first argument is passed as the id here too, although it is named statusArt
			// rather than an order id.
			refreshDatenRunnable.setDatenPs(statusArt);
			refreshDaten();
		}
	}

	@Override
	public void fahrtwunschGeaendert(int auftragsId, int fahrtId, String verkaeufer) {
		synchronized (refreshDatenRunnable) {
			refreshDatenRunnable.setDatenPs(auftragsId);
			refreshDaten();
		}
	}

	@Override
	public void fahrerBestaetigtAuftrag(int auftragsId, String verkaeufer) {
		synchronized (refreshDatenRunnable) {
			refreshDatenRunnable.setDatenPs(auftragsId);
			refreshDaten();
		}
	}
	
	/**
	 * The callbacks from here on are deliberate no-ops and trigger no refresh.
	 */
	@Override
	public void anfrageFertig(AnfrageTyp aTyp) {}

	@Override
	public void fehlerAufgetreten(DiensteFehler fehler, int laenge, String meldung) {}

	@Override
	public void fehlerBehoben(DiensteFehler fehler, int laenge) {}

	@Override
	public void currentlyWorkingOn(CharSequence ccs) {}

	@Override
	public void verkaeuferangemeldet(Verkaeufer verkaeufer, int fzId, String fzBezeichnung) {}

	@Override
	public void verkaeuferabgemeldet(Verkaeufer verkaeufer, int fzId, String fzBezeichnung) {}

	@Override
	public void fahrzeugListeAktualisiert(String message) {}

	@Override
	public void holeDatenRunning(boolean running) {}

	public void refreshDaten() {
		T messageActivity = activityWeakReference.get();
		if (messageActivity != null) {
			// When called from a handler, the thread already holds this lock, and Java locks are
			// reentrant, so nesting it does not block.
			synchronized (refreshDatenRunnable) {
				messageActivity.runOnUiThread(refreshDatenRunnable);
			}
		}
	}

	public T getActivity() {
		return activityWeakReference.get();
	}

}
