package de.syteria.androidutils.signal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import de.syteria.androidutils.R;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.StatusArt;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.ConnectionReminder;
import de.syteria.utils.signal.DienstListener;
import de.syteria.utils.signal.Status;
import de.syteria.utils.signal.StatusProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Brodcaster für alle Siganls des Dienstes.
 * <p/>
 * Internet-Fehlermeldungen werden übernommen, ebenso wie Notifications
 */
public class DienstMessageBroadcaster implements DienstListener {

	// Notification IDs
	private static final int CONNECTION_NOTIFICATION = 10023;
	private static final int NEWAUFTRAG_NOTIFICATION = 10024;

	private final Class<? extends SyteriaPausableActivity> activityToStart;
	private final DienstListener dienstListener; //Listener, den wir für bestimmte Dinge beliefern
	private final PropertyChangeListener internetPropertyChangeListener;
	
	private final Status status;
	private final ESMProtokoll proto;
	private final ConnectionReminder reminder = new ConnectionReminder();

	private final Context context;

	private NotificationManager mNotificationManager;

	/**
	 * Registers a status listener that holds this instance, so shutdown must be called to remove
	 * it again.
	 */
	public DienstMessageBroadcaster(Context context, DienstListener dienstListener, Class<? extends SyteriaPausableActivity> activityToStart) {
		this.context = context;
		this.activityToStart = activityToStart;
		// Factory holen
		final SyteriaFactory factory = SyteriaFactory.getInstance();
		// Statusobjekt kommt aus Factory
		status = factory.getStatusObject();
		// und weiter ...
		this.dienstListener = dienstListener;
		proto = factory.getProtokoll();
		// The event itself is ignored; the whole status object is read again on every internet
		// status change.
		internetPropertyChangeListener = (PropertyChangeEvent evt) -> currentStatus(status);
		// Property mitschrieb anmelden
		status.addPropertyChangeListener("PROPERTY_internetStatus", internetPropertyChangeListener);
	}

	// --------------------------------------------------------------------------------------------------------
	// eigene Methoden
	// --------------------------------------------------------------------------------------------------------
	private void currentStatus(StatusProperties current) {
		// The manager is looked up lazily in every method, because shutdown sets it back to null.
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This runs before the reminder check. On Android O and later it registers the channel
		// whose id the connection notification below uses.
		if (current.getInternetStatus() == StatusFlag.RED) {
			updateFehlerInternetFehler();
		}

		if (reminder.redStatusExeededMAX_DAUER(current)) {
			// Posted under the same id as the "Kein Internet!" message, so it replaces that one.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Integer.toString(CONNECTION_NOTIFICATION))
					.setSmallIcon(R.drawable.ic_stat).setContentTitle("VerbindungsFehler!")
					.setContentText("Es kann keine Verbindung zum SyteriaServer aufgebaut werden!\n" +
							"Kontrollieren Sie bitte den Verbindungsstatus zum Internet.\n" +
							"Sollte das Problem nicht zu beheben sein, wenden Sie sich an den Support von ESM.\n");
			Intent resultIntent = new Intent(context, activityToStart);
			// CLEAR_TOP together with SINGLE_TOP brings an existing instance of the activity to
			// the front instead of starting a second one.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Android 12 (S) and later require a mutability flag on every PendingIntent.
			PendingIntent resultPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? createPendingIntent(CONNECTION_NOTIFICATION, resultIntent) : createPendingIntentLegacy(CONNECTION_NOTIFICATION, resultIntent);
			mBuilder.setContentIntent(resultPendingIntent);
			mNotificationManager.notify(CONNECTION_NOTIFICATION, mBuilder.build());
		}
	}

	@SuppressWarnings("SameParameterValue")
	private PendingIntent createPendingIntentLegacy(int connectionNotification, Intent resultIntent) {
		// FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same request code and
		// replaces its extras.
		return PendingIntent.getActivity(context, connectionNotification, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@SuppressWarnings("SameParameterValue")
	@RequiresApi(api = Build.VERSION_CODES.S)
	private PendingIntent createPendingIntent(int connectionNotification, Intent resultIntent) {
		return PendingIntent.getActivity(context, connectionNotification, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// Internet-Verbindung wurde verloren
	private void updateFehlerInternetFehler() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// With auto cancel, the notification is removed when the user taps it.
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_stat)
				.setContentTitle("Kein Internet!")
				.setContentText("Bitte stellen Sie eine Internetverbindung her!")
				.setAutoCancel(true);
		// Channel benötigt, fuer ab Android O
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Creating a channel whose id already exists does not add a second one, so this can be
			// repeated on every call.
			NotificationChannel channel = new NotificationChannel(Integer.toString(CONNECTION_NOTIFICATION), "ConnectionChannel", NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("Terminal Background service");
			mNotificationManager.createNotificationChannel(channel);
			builder.setChannelId(Integer.toString(CONNECTION_NOTIFICATION));
		}

		Intent resultIntent = new Intent(context, activityToStart);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? createPendingIntent(CONNECTION_NOTIFICATION, resultIntent) : createPendingIntentLegacy(CONNECTION_NOTIFICATION, resultIntent);
		//Notification-Builder;
		builder.setContentIntent(pendingIntent);
		notify(CONNECTION_NOTIFICATION, builder); // message
	}

	private void notify(int notificationID, Notification.Builder builder){
		mNotificationManager.notify(notificationID, builder.build());
	}

	/**
	 * Unregisters first so status changes stop reaching currentStatus. It then cancels all
	 * notifications of the app and drops the manager.
	 */
	public void shutdown() {
		status.removePropertyChangeListener("PROPERTY_internetStatus", internetPropertyChangeListener);
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
			mNotificationManager = null;
		}
		reminder.close();
	}

	public NotificationManager getmNotificationManager() {
		return mNotificationManager;
	}

	// --------------------------------------------------------------------------------------------------------
	// Methoden aus DienstListtener // muss hier implementiert sein,
	// sollte aber eigentlich immer nur Teile implementieren
	// --------------------------------------------------------------------------------------------------------

	/**
	 * Fehler-Nachricht.
	 */
	@Override
	public void fehlerAufgetreten(DiensteFehler fehler, int laenge, String meldung) {
		// Every forwarding method below does nothing else when no dienstListener was given.
		if (dienstListener != null)
			dienstListener.fehlerAufgetreten(fehler, laenge, meldung);
	}

	/**
	 * Meldung vom Dienst, dass ein Fehler behoben wurde.
	 */
	@Override
	public void fehlerBehoben(DiensteFehler fehler, int laenge) {
		if (dienstListener != null)
			dienstListener.fehlerBehoben(fehler, laenge);
	}

	/**
	 * Status-Nachricht. Hiermit wird z.B. ausgesagt, was der Dienst gerade tut.
	 */
	@Override
	public void currentlyWorkingOn(CharSequence msg) {
		// keine Aktion
	}

	/**
	 * Meldung vom Dienst, dass ein Verkäufer angemeldet wurde.
	 *
	 * @param verkaeufer Verkäufer
	 * @param ps         Plattform-spezifisch
	 * @param msg        Message
	 */
	@Override
	public void verkaeuferangemeldet(Verkaeufer verkaeufer, int ps, String msg) {
		if (dienstListener != null)
			dienstListener.verkaeuferangemeldet(verkaeufer, ps, msg);
	}

	/**
	 * Meldung vom Dienst, dass sich ein Verkäufer abgemeldet hat.
	 *
	 * @param verkaeufer Verkäufer
	 * @param ps         Plattform-spezifisch
	 * @param msg        Message
	 */
	@Override
	public void verkaeuferabgemeldet(Verkaeufer verkaeufer, int ps, String msg) {
		if (dienstListener != null)
			dienstListener.verkaeuferabgemeldet(verkaeufer, ps, msg);
	}

	/**
	 * Meldung vom Dienst, dass neue Haltestellen in der Liste sind.
	 *
	 * @param auftragsID Auftrags id
	 * @param msg        Message
	 */
	@Override
	public void neueHaltestellen(int auftragsID, String msg) {
		// The notification is updated before the event is forwarded. The same holds for new,
		// deleted and changed orders and for Fahrtwunsch changes, but not for confirmations or
		// status changes.
		updateAuftragNotification(auftragsID, msg);
		if (dienstListener != null)
			dienstListener.neueHaltestellen(auftragsID, msg);
	}

	/**
	 * Es wurde ein neuer Auftrag vom Dienst gemeldet.
	 *
	 * @param auftragsID Auftrags id
	 * @param msg        Message
	 */
	@Override
	public void neuerAuftrag(int auftragsID, String msg) {
		updateAuftragNotification(auftragsID, msg);
		if (dienstListener != null)
			dienstListener.neuerAuftrag(auftragsID, msg);
	}

	/**
	 * Es wurde das Löschen eines Auftrags vom Dienst gemeldet.
	 *
	 * @param auftragsID Auftrags id
	 * @param msg        Message
	 */
	@Override
	public void auftragGeloescht(int auftragsID, String msg) {
		updateAuftragNotification(auftragsID, msg);
		if (dienstListener != null)
			dienstListener.auftragGeloescht(auftragsID, msg);
	}

	/**
	 * Es wurde ein Auftrag geändert vom Dienst gemeldet.
	 *
	 * @param auftragsID Auftrags id
	 * @param msg        Message
	 */
	@Override
	public void auftragGeaendert(int auftragsID, String msg) {
		updateAuftragNotification(auftragsID, msg);
		if (dienstListener != null)
			dienstListener.auftragGeaendert(auftragsID, msg);
	}

	@Override
	public void auftragGeaendert(int auftragsID, String msg, boolean plusAuftrag) {
		// jetzt nur Normaler Auftrag
		auftragGeaendert(auftragsID, msg);
	}

	/**
	 * Es wurde der Status des Fahrzeuges auf der aktuellen Terminalinstanz geändert.
	 *
	 * @param fahrzeugID       Fahrzeug id
	 * @param msg              Message
	 * @param statusStufe Statusart
	 */
	@Override
	public void statusGeaendert(int fahrzeugID, String msg, StatusArt statusStufe) {
		if (dienstListener != null)
			dienstListener.statusGeaendert(fahrzeugID, msg, statusStufe);
	}

	/**
	 * Es wurde ein Fahrtwunsch vom Dienst gemeldet.
	 *
	 * @param auftragsID Auftrags-ID
	 * @param ps         Plattform-spezifisch
	 * @param msg        Message
	 */
	@Override
	public void fahrtwunschGeaendert(int auftragsID, int ps, String msg) {
		updateAuftragNotification(auftragsID, msg);
		if (dienstListener != null)
			dienstListener.fahrtwunschGeaendert(auftragsID, ps, msg);
	}

	/**
	 * Es wurde eine Bestätigung für einen Auftrag vom Dienst gemeldet.
	 *
	 * @param auftragsID Auftrags id
	 * @param msg        Message
	 */
	@Override
	public void fahrerBestaetigtAuftrag(int auftragsID, String msg) {
		if (dienstListener != null)
			dienstListener.fahrerBestaetigtAuftrag(auftragsID, msg);
	}

	/**
	 * Dienst meldet, dass eine Anfrage erledigt ist.
	 */
	@Override
	public void anfrageFertig(AnfrageTyp aTyp) {
		if (dienstListener != null)
			dienstListener.anfrageFertig(aTyp);
	}

	@Override
	public void fahrzeugListeAktualisiert(String msg) {
		if (dienstListener != null)
			dienstListener.fahrzeugListeAktualisiert(msg);
	}

	@Override
	public void holeDatenRunning(boolean isFinished) {
		if (dienstListener != null)
			dienstListener.holeDatenRunning(isFinished);
	}

	private void updateAuftragNotification(int auftragsID, String msg) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		AuftragPersister dbAuftrag = PersisterFactory.getInstance().getAuftragPersister();
		// Only the count from countPlusItems decides whether the notification shows. At zero, an
		// existing one is cancelled and nothing is logged.
		int plusAuftraege = dbAuftrag.countPlusItems();
		int gesamtAuftraege = dbAuftrag.getAuftragListe(ESMInit.getInstance().isMobileZentraleSelected()).size();
		if (plusAuftraege == 0) {
			mNotificationManager.cancel(NEWAUFTRAG_NOTIFICATION);
			return;
		}
		// Example: 12 orders, 3 of them with plus, give "Ges.: 12; mit "+": 3".
		String info = "Ges.: " + gesamtAuftraege + "; mit \"+\": " + plusAuftraege;
		String message = context.getResources().getString(R.string.notify_neueAuftraege);
		Intent resultIntent = new Intent(context, activityToStart);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra("notification", "MyNotif");
		PendingIntent pendingIntent;
		pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? createPendingIntent(NEWAUFTRAG_NOTIFICATION, resultIntent) : createPendingIntentLegacy(NEWAUFTRAG_NOTIFICATION, resultIntent);
		//Notification-Builder;
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_stat)
				.setContentTitle("Neue Aufträge!")
				.setContentText(message)
				.setContentInfo(info)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		// Channel benötigt, fuer ab Android O
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// The channel name is taken from the notification text resource.
			NotificationChannel channel = new NotificationChannel(Integer.toString(NEWAUFTRAG_NOTIFICATION), message, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("Terminal Background service");
			mNotificationManager.createNotificationChannel(channel);
			builder.setChannelId(Integer.toString(NEWAUFTRAG_NOTIFICATION));
		}
		// Logged at level IMMER on every posted update, with the triggering order id and message.
		notify(NEWAUFTRAG_NOTIFICATION, builder);
		proto.write(ESMProtokoll.Stufe.IMMER, getClass(), "updateAuftragNotification", ESMProtokoll.Kenn.PROG, "Notification: " + message, ESMProtokoll.Typ.MELDUNG,
				auftragsID, msg, null);
	}

	/**
	 * Replaces the lazily fetched manager, so the notify calls and shutdown then use this one.
	 */
	public void setNotificationManager(NotificationManager notificationManager) {
		this.mNotificationManager = notificationManager;
	}
}
