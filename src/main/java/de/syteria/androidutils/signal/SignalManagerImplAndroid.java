/*
 * Android version of SignalManager. It plays sounds for new orders and for errors through two
 * prepared MediaPlayers, and falls back to the default notification ringtone when a player is
 * missing. It also decides which DienstListener the service receives. While an activity is active,
 * the service gets dienstDeployer directly and pending notifications are cancelled. Otherwise it
 * gets a DienstMessageBroadcaster that wraps dienstDeployer and raises notifications before
 * forwarding. shutdown releases the broadcaster and both players.
 */
package de.syteria.androidutils.signal;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;

import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.SoundType;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.signal.DienstListener;

public class SignalManagerImplAndroid extends SignalManager {
	// Constants
	private static final String mTAG = SyteriaFactory.getInstance().TAG() + "_SignalManagerImplAndroid";
	/**
	 * Only the volume that play logs is read from the ring stream. The players themselves use
	 * notification-ringtone audio attributes.
	 */
	private static final int STREAM_TYPE = AudioManager.STREAM_RING; // Streamtyp für Handy

	protected DienstMessageBroadcaster dienstBroadcaster;

	private MediaPlayer mediaPlayerNeuerAuftrag; // nur für neue Aufträge
	private MediaPlayer mediaPlayerFehler; // nur für den Fehlerton
	private Ringtone myRingtone;

	// Android-spezifische Variablen
	private AudioManager audioManager;

	/**
	 * Erzeuge SignalManager.
	 *
	 * @param context         Context für Sounds und Notifications
	 * @param activityToStart zur Weitergabe an den DienstMessageBroadcaster
	 */
	public SignalManagerImplAndroid(Context context, Class<? extends SyteriaPausableActivity> activityToStart) {
		// Nicht mehr hinzufügen, wenn App neu gestartet wurde.
		if (ESMInit.getInstance().getStatus() != AppStatus.RUNNING) {
			// When the status is already RUNNING, none of this runs, and the broadcaster, players,
			// ringtone and audioManager stay null.
			super.init();
			protokoll = SyteriaFactory.getInstance().getProtokoll();
			// dienstDeployer, inherited from SignalManager, becomes the target that the
			// broadcaster forwards to.
			dienstBroadcaster = new DienstMessageBroadcaster(context, dienstDeployer, activityToStart);
			initSounds(context);
		}
	}

	private void initSounds(Context context) {
		try {
			// The ringtone is fetched first, so the fallback exists even if loading the assets
			// fails below.
			myRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			// neuer Auftrag
			try (AssetFileDescriptor notificationSound = context.getAssets().openFd("RINGIN.WAV")) {
				MediaPlayer player = new MediaPlayer();
				player.setDataSource(notificationSound.getFileDescriptor(), notificationSound.getStartOffset(), notificationSound.getLength());
				player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
				player.prepare();
				// The player is assigned only after prepare succeeds, and the descriptor is closed
				// when the try block ends. A failure leaves the field null, so play falls back to
				// the ringtone.
				mediaPlayerNeuerAuftrag = player;
			}
			// Fehlerton
			try (AssetFileDescriptor fehlerSound = context.getAssets().openFd("notify.wav")) {
				MediaPlayer player = new MediaPlayer();
				player.setDataSource(fehlerSound.getFileDescriptor(), fehlerSound.getStartOffset(), fehlerSound.getLength());
				player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
				player.prepare();
				mediaPlayerFehler = player;
			}
		} catch (Exception e) {
			// If the first asset fails, the second block is skipped too, so both players stay
			// null.
			protokoll.write(ESMProtokoll.Stufe.IMMER, SignalManager.class, "NotificationManager", ESMProtokoll.Kenn.PROG,
					"Exception in NotificationManager.NotificationManager - RingTone nicht initialisiert:", ESMProtokoll.Typ.FEHLER, e);
		}
		// This sits outside the try, so audioManager is set even when sound loading failed.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void doNotUseRunnables() {
		super.doNotUseRunnables();
	}

	/**
	 * Liefert den DienstListener.
	 */
	@Override
	public DienstListener fromDienst() {
		DienstListener listener;
		// Weg-Entscheidung:
		// Activity ist aktiv -> dann NotificationManager cancel // dienstDeployer
		// Activity ist nicht aktiv
		if (isActivityActiv()) {
			// With an active activity, the service talks to dienstDeployer directly, and any
			// notifications the broadcaster posted are cleared.
			listener = dienstDeployer;
			if (dienstBroadcaster != null) {
				NotificationManager notificationManager = dienstBroadcaster.getmNotificationManager();
				if (notificationManager != null)
					notificationManager.cancelAll();
			}
		} else
			if (dienstBroadcaster == null) {
				// This path is taken when no activity is active but no broadcaster exists, either
				// because construction skipped init or because shutdown already ran. It is logged
				// as an error.
				listener = dienstDeployer;
				protokoll.write(ESMProtokoll.Stufe.LEVEL2, SignalManager.class, "fromDienst()", ESMProtokoll.Kenn.PROG,
						"Liefere dienstDeployer obwohl isActivityActiv=" + isActivityActiv(), ESMProtokoll.Typ.FEHLER, null);
				SyteriaLogger.getLogger().d(mTAG, "dienstListener current Size=" + dienstListener.size());
			} else {
				// With no active activity, events go through the broadcaster, which posts
				// notifications and then forwards to dienstDeployer.
				listener = dienstBroadcaster;
				String msg = "giving Broadcaster; dienstListener.size()=" + dienstListener.size() + ", activityActive=" + isActivityActiv();
				protokoll.write(ESMProtokoll.Stufe.LEVEL2, SignalManager.class, "fromDienst()", ESMProtokoll.Kenn.PROG, msg, ESMProtokoll.Typ.WARNUNG, null);
			}
		return listener;
	}

	@Override
	public void shutdown() {
		super.shutdown();
		if (dienstBroadcaster != null) {
			dienstBroadcaster.shutdown();
			// Setting it to null makes later fromDienst calls fall back to dienstDeployer, and
			// makes setNotificationManager return false.
			dienstBroadcaster = null;
		}
		if (mediaPlayerNeuerAuftrag != null) {
			mediaPlayerNeuerAuftrag.release();
			mediaPlayerNeuerAuftrag = null;
		}
		if (mediaPlayerFehler != null) {
			mediaPlayerFehler.release();
			mediaPlayerFehler = null;
		}
	}

	@Override
	public void play(SoundType signal) {
		int cur = audioManager.getStreamVolume(STREAM_TYPE);
		int max = audioManager.getStreamMaxVolume(STREAM_TYPE);
		switch (signal) {
			// The default label comes first, but FEHLERTON still jumps to its own case. Every
			// other SoundType plays the new-order sound. Both arms break, so nothing falls through
			// into FEHLERTON.
			default:
				if (mediaPlayerNeuerAuftrag != null) {
					mediaPlayerNeuerAuftrag.start();
					protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), ("Signal " + signal + " Lautstärke " + cur + " von " + max)).func("play").build());
					break;
				} else {
					myRingtone.play();
					protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), ("Signal " + signal + " Lautstärke " + cur + " von " + max + " - Fallback notificationRingtone")).func("play").build());
					break;
				}
			case FEHLERTON:
				if (mediaPlayerFehler != null) {
					mediaPlayerFehler.start();
					protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), ("Signal " + signal + " Lautstärke " + cur + " von " + max)).func("play").build());
					break;
				} else {
					myRingtone.play();
					protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), ("Signal " + signal + " Lautstärke " + cur + " von " + max + " - Fallback notificationRingtone")).func("play").build());
					break;
				}
		}
	}

	/**
	 * Returns whether a broadcaster existed to receive the manager. It is false before init or
	 * after shutdown.
	 */
	public boolean setNotificationManager(NotificationManager notificationManager) {
		if (dienstBroadcaster != null) {
			dienstBroadcaster.setNotificationManager(notificationManager);
			return true;
		} else return false;
	}
}
