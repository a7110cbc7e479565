/*
 * Schedules and runs the service's periodic exchange with the VDV and web servers. A
 * java.util.Timer carries the print and settlement task, VermStatus polling, protocol sending,
 * file import and, when SyteriaFactory.iscomdis() is true, the VermListe fetch. Otherwise
 * HoleDaten runs on a scheduled executor, and a cached pool runs one-off work such as fetch
 * runnables, confirmations, config loading and test data. restartTimer tears all of this down and
 * rebuilds it, and onDestroy flushes pending data and shuts the pools. A static TimerFlag set
 * pauses single jobs, and ERROR_MODE makes fetching run on every tick. holeDaten and holeVermListe
 * share one lock, and initVdvCommon must supply the send service before the tasks send anything.
 */
package de.syteria.androidutils.service;

import de.syteria.androidutils.service.http.InitTableInputHandler;
import de.syteria.androidutils.startup.ESMInitAndroid;
import de.syteria.androidutils.testing.InsertAuftragRunnable;
import de.syteria.androidutils.testing.InsertStammdatenRunnable;
import de.syteria.utils.FachdienstWEB.WebManager;
import de.syteria.utils.abrechnung.OediRueckRunner;
import de.syteria.utils.dateiimport.HoleDatenFromFileTask;
import de.syteria.utils.datetime.DateAdd;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.FKDruckPersister;
import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.db.FahrzeugPersister;
import de.syteria.utils.db.GpsPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.TelegrammPersister;
import de.syteria.utils.db.dbcheck.InitTableMultiVdvChecker;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.SoundType;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.error.ResponseFehlerAnalyser;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.fachdienst.AstAuftragOkRunnable;
import de.syteria.utils.fachdienst.VDVCommon;
import de.syteria.utils.fachdienst.VDVCommonImplementation;
import de.syteria.utils.fachdienst.VDVFachdienstAST;
import de.syteria.utils.fachdienst.VermStatusWorker;
import de.syteria.utils.gps.AusfSendRunnable;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.http.protokoll.SendeProtoTask;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.signal.StatusProperties;
import de.syteria.utils.tests.data.OutputAuftragData;
import de.syteria.utils.tests.data.TestAuftragArt;
import de.syteria.utils.timer.TimerIntervalManager;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefObject;
import de.syteria.utils.vbhelper.ByRefString;
import de.syteria.utils.xml.SyteriaVDVXML;
import de.syteria.utils.xml.SyteriaWebXML;
import de.syteria.utils.xml.FkDruckXmlBuilder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Verwaltet Timer und Anfragen an den FachdienstESM
 *
 */
public class TimerManager {

	/**
	 * Built in the static initialiser, so SyteriaFactory must be usable by the time this class is
	 * loaded.
	 */
	private static final String mTAG = SyteriaFactory.getInstance().TAG() + "_TimerManager";
	/**
	 * One set shared by every TimerManager and every thread; writers lock on the set itself. It
	 * starts empty, so every job runs until a stop flag is added.
	 */
	private static final EnumSet<TimerFlag> timerFlagEnumset = EnumSet.noneOf(TimerFlag.class);


	public static final long MAX_ABO_ALTER_IN_MINUTEN = 105;

	/**
	 * Taken with tryLock by both holeDaten and holeVermListe, so a fetch that finds it held is
	 * skipped instead of waiting, and the two fetch kinds never overlap.
	 */
	private final Lock lockHoleDatenRunnable = new ReentrantLock();
	/**
	 * Replaced on each holeDaten call that gets the lock; protected, so subclasses and classes of
	 * the same package can read the most recent runnable.
	 */
	protected HoleDatenRunnable holeDatenRunnable = null;

	private final WebManager webManager = new WebManager();

	/**
	 * volatile because callers set it from their own threads while VermStatusTask reads and clears
	 * it on the timer thread.
	 */
	private volatile boolean overrideVermStatusNessessary = false;


	public static String getMTAG() {
		return mTAG;
	}

	public static void removeTimerFlag(TimerFlag flag) {
		synchronized (timerFlagEnumset) {
			timerFlagEnumset.remove(flag);
		}
	}

	public static void addTimerFlag(TimerFlag flag) {
		synchronized (timerFlagEnumset) {
			timerFlagEnumset.add(flag);
		}
	}

	/**
	 * Returns a read-only view backed by the shared set, not a copy, so flags changed later show
	 * through the returned set.
	 */
	public static Set<TimerFlag> getTimerFlagEnumset() {
		synchronized (timerFlagEnumset) {
			return Collections.unmodifiableSet(timerFlagEnumset);
		}
	}

	private final ESMProtokoll protokoll;
	private final StatusProperties status;
	private final ResponseFehlerAnalyser fehleranalyzer;
	private final TimerIntervalManager timerIntervallManager;
	/**
	 * Replaced by restartTimer and set to null by onDestroy; isReady uses it to tell whether the
	 * timers were ever started.
	 */
	private Timer timer;
	private TimerTask holeVermListeTask;
	private final SignalManager signalManager;
	private final SyteriaLogger logger;
	private HoleDatenFromFileTask fileImportTask;
	/**
	 * Runnables und Tasks
	 */
	private TimerTask sendeProtTask;
	private TimerTask vermStatusTask;
	private VDVCommon vdvCommon;


	private boolean runInputAlreadyRun = true;
	/**
	 * -1 while no HoleDaten run is active; holeDaten stores the start time in ms for the duration
	 * of a run and resets it in its finally block.
	 */
	protected volatile long holeDatenStart = -1;
	/**
	 * Same role as holeDatenStart, but for holeVermListe.
	 */
	protected volatile long holeVermstatusStart = -1;
	/**
	 * Cached pool for one-off work; onDestroy is the only place that shuts it down, after which
	 * the entry points that check isShutdown drop their work.
	 */
	private final ExecutorService executorService;
	private final DienstKennung dienst;
	private final SyteriaFactory syteriaFactory;
	private final HoleDatenRunnable.RequestAppender requestappender;
	private final ESMInit esmInit;
	/**
	 * Not final because restartTimer replaces it: a shut-down executor rejects new tasks, so every
	 * restart needs a fresh one.
	 */
	private ScheduledExecutorService holeDatenexecutor;

	/**
	 * No timer is started here; restartTimer or reset must run first. The scheduled executor is
	 * created up front so the first restartTimer has an executor to shut down.
	 */
	public TimerManager(StatusProperties status, DienstKennung dienst,
			HoleDatenRunnable.RequestAppender requestappender) {
		super();
		this.dienst = dienst;
		this.syteriaFactory = SyteriaFactory.getInstance();
		this.protokoll = syteriaFactory.getProtokoll();
		this.logger = SyteriaLogger.getLogger();
		this.status = status;
		this.fehleranalyzer = ResponseFehlerAnalyser.getInstance();
		timerIntervallManager = new TimerIntervalManager();

		executorService = Executors.newCachedThreadPool();
		this.signalManager = syteriaFactory.getSignalManager();
		this.requestappender = requestappender;
		this.esmInit = ESMInit.getInstance();
		holeDatenexecutor = Executors.newScheduledThreadPool(2);
	}

	/**
	 * Creates VDVCommon only on the first call, backed by the shared pool, but stores the given
	 * send service on every call. Returns true only when both are present, so passing a null
	 * service yields false even though VDVCommon exists.
	 */
	public boolean initVdvCommon(ESMService sendService) {
	
		SyteriaLogger.getLogger().w("AAT", "Hello VDV Common");
		if (vdvCommon == null) {
			vdvCommon = new VDVCommonImplementation().init(executorService, dienst);

			protokoll.write(Stufe.LEVEL2, this.getClass(), "initVdvCommon()",
					ESMProtokoll.Kenn.PROG, "VDVCommon initialisiert",
					ESMProtokoll.Typ.MELDUNG, null);
		}

		// The fetch, status, print and config code all send through this field, so this call has
		// to happen before restartTimer starts tasks that send.
		this.SendService = sendService;
		if (vdvCommon != null && SendService != null) {
			protokoll.write(new ESMProtokollEntry.Build(Stufe.LEVEL1,
							this.getClass(), "VDVCommon Dienst gestartet")
					.typInfo(ESMProtokoll.Typ.MELDUNG).build());
			return true;
		}

		return false;
	}


	/**
	 * An instance method, but it clears the static set, so it resumes the jobs of every
	 * TimerManager.
	 */
	public void clearTimerFlags() {
		synchronized (timerFlagEnumset) {
			timerFlagEnumset.clear();
		}
	}



	/**
	 * Stops every task, replaces the timer and the fetch executor, then starts new tasks unless
	 * the app is installing. jobDelay, in ms, is added to the first run of each task.
	 */
	public void restartTimer(long jobDelay) {

		// Recalculates the periods first, so the start methods below read current intervals.
		timerIntervallManager.setupTimerPeriod();

		stopHoleDatenTask();
		stopholeVermListeTask();

		stopProtokollTask();
		stopVermstatusTask();
		stopFkDruckTask();

		// Cancelling discards every task still queued on the old timer.
		if (timer != null) {
			timer.cancel();
		}
		if (holeDatenexecutor != null) {
			holeDatenexecutor.shutdown();
		}

		// Fresh objects are needed because neither a cancelled Timer nor a shut-down executor
		// accepts new work.
		timer = new Timer("Timer in " + TimerManager.class.getSimpleName());
		holeDatenexecutor = Executors.newScheduledThreadPool(1);


		// While the app is installing, the new timer stays empty, yet isReady already reports
		// true.
		if (esmInit.getStatus() != AppStatus.INSTALLING) {

			// Exactly one fetch kind is started: VermListe on the timer or HoleDaten on the
			// executor.
			if (SyteriaFactory.iscomdis()) {
				startholeVermListeTask(jobDelay);
			} else {

				startHoleDatenTask(jobDelay);
			}

			if (!SyteriaFactory.isoedi()) {
				startVermStatusTask(jobDelay); 			}
			startProtokollTask(jobDelay);
			startFkDruckTask(jobDelay);
			// With a null file, this only reschedules a task that was created earlier and does
			// nothing if none ever was.
			startFileImportTask(null);
			// Deletes old rows synchronously on the thread that calls restartTimer.
			saeubereDatenbank();
		}
	}

	/**
	 * Starts the file import task or reschedules an existing one.
	 */
	public void startFileImportTask(File file) {
		boolean fileImportTaskNull = file == null;



		// Passes in two cases only. A file with no task yet creates a new task. A null file with
		// an existing task schedules a clone. A file while a task exists, or null with none,
		// returns at once, so a second file is ignored.
		if (fileImportTaskNull == (fileImportTask == null)) {

			return;
		}

		// Before the first restartTimer there is no timer to schedule on, so the call returns
		// without doing anything.
		if (timer == null || timerIntervallManager == null) {

			return;
		}


		if (fileImportTask == null) {

			fileImportTask = new HoleDatenFromFileTask(file, vdvCommon);

		} else {

			// Kopie des bestehenden Tasks erstellen, da ein TimerTask nur einmal eingeplant werden kann;
			// anschliessend wird der Task sofort gestartet
			try {
				fileImportTask = fileImportTask.clone();
			} catch (CloneNotSupportedException e) {
				SyteriaLogger.getLogger().d(mTAG, "Fehler bei HoleDatenFromFileTask.clone()", e);
			}
		}

		// The first run is immediate, then the task repeats at the error interval of the interval
		// manager.
		timer.schedule(fileImportTask, 0, timerIntervallManager.getIntervallOnErrorInMs());
	}

	/**
	 * Kept in a field so stopFkDruckTask can cancel it and sendeWichtigeDaten can run it directly
	 * on its own thread.
	 */
	private TimerTask fkDruckTask;

	/**
	 * Each run sends print and settlement data, then the AUSF data.
	 */
	private void startFkDruckTask(long jobDelay) {
		fkDruckTask = new TimerTask() {
			// tryLock makes an overlapping call skip instead of wait. An overlap happens when the
			// timer run and a direct run from sendeWichtigeDaten meet.
			private final Lock sendLock = new ReentrantLock();
			// Fetched once when the task is built and reused by every run.
			private final GpsPersister gpsPersister = PersisterFactory
					.getInstance()
					.getGpsPersister();

			@Override
			public void run() {
				if (sendLock.tryLock()) {
					try {
						/* einfachen FKDruck senden */
						try {
							// Each step catches its own exceptions, so a failing print send does
							// not stop the AUSF send that follows.
							sendFKDruckInfo();
						} catch (Exception e) {
							protokoll.write(ESMProtokoll.Stufe.IMMER,
									this.getClass(), "sendFKDruckInfo",
									ESMProtokoll.Kenn.PROG,
									"Fehler in sendFKDruckInfo()!",
									ESMProtokoll.Typ.FEHLER, e);
						}

						/* AUSF-Daten vom Fachdienst senden */
						try {
							AusfSendRunnable sendausf = new AusfSendRunnable(syteriaFactory.getESMService(), gpsPersister, dienst);
							sendausf.run();
						} catch (Exception e) {
							protokoll.write(ESMProtokoll.Stufe.IMMER,
									AusfSendRunnable.class, "run",
									ESMProtokoll.Kenn.PROG,
									"Fehler in AusfSendRunnable()!",
									ESMProtokoll.Typ.FEHLER, e);
						}

					} finally {
						sendLock.unlock();
					}
				}
			}

		};

		// Example: jobDelay 1000 gives the first run after 1015 ms. The offsets 10, 15 and 30 of
		// the status, print and protocol tasks spread their first runs apart.
		timer.schedule(fkDruckTask, 15 + jobDelay,
				timerIntervallManager.getIntervallFkDruckDefault());
	}

	private void stopFkDruckTask() {
		if (fkDruckTask != null) {
			fkDruckTask.cancel();
		}
	}

	private void startVermStatusTask(long jobDelay) {
        // A TimerTask cannot be scheduled again once cancelled, so each start builds a new
        // instance.
        vermStatusTask = new VermStatusTask();
        timer.schedule(vermStatusTask, 10 + jobDelay,
                timerIntervallManager.getIntervallStatusDefault());
    }

	private void startProtokollTask(long jobDelay) {
		sendeProtTask = new SendeProtoTask();
		timer.schedule(sendeProtTask, 30 + jobDelay,
				timerIntervallManager.getIntervallProtokollDefault());
	}


	/**
	 * Loescht alte Daten aus der DB
	 */
	public void saeubereDatenbank() {
		PersisterFactory pfInstance = PersisterFactory.getInstance();
		// In oedi mode only bookings older than 30 days are deleted. Otherwise orders older than
		// 30 days and the auth log older than one day are deleted.
		if (SyteriaFactory.isoedi()) {
			pfInstance.getTelegrammPersister().deleteBuchungOlderThan(
					DateAdd.dateAdd(DateInterval.DAY, -30, ESMFormat.now()));
			return;
		}
		pfInstance.getTelegrammPersister().deleteAuftragOlderThan(
				DateAdd.dateAdd(DateInterval.DAY, -30, ESMFormat.now()));
		pfInstance.getVerkaeuferPersister().deleteAuthLogOlderThan(
				DateAdd.dateAdd(DateInterval.DAY, -1, ESMFormat.now()));
	}

	/**
	 * FK-Druck XML Inhalte erzeugen und versenden. Abrechnung der Auftraege an
	 * den Server zurueck senden.
	 *
	 * @throws IOException
	 * @throws IllegalStateException
	 * @throws IllegalArgumentException
	 */
	public void sendFKDruckInfo() throws IllegalArgumentException,
			IllegalStateException, IOException {
		EnumSet<TimerFlag> enumset = timerFlagEnumset;
		// Any one of these four flags skips the whole pass for all servers. onDestroy clears the
		// flags before its final send so this check lets that send through.
		if (enumset.contains(TimerFlag.STOP_PROTOKOLL_TIMER)
				|| enumset.contains(TimerFlag.SETUP_TERMINAL_ON_START)
				|| enumset.contains(TimerFlag.ERROR_MODE)
				|| enumset.contains(TimerFlag.STOP_FKDRUCK_TIMER)) {
			return;
		}
		PersisterFactory pfInstance = PersisterFactory.getInstance();
		FKDruckPersister fkDruckPersister = pfInstance.getFKDruckPersister();
		AuftragPersister auftragPersister = pfInstance.getAuftragPersister();

		// For each server, the persister's status changes run first, so they are in place when
		// doAstAbrechnung reads that server's orders. The print records are sent last.
		for (String server : esmInit.getVDVServerNames()) {
			auftragPersister.changeAuftragStatusAbToAr(server);
			auftragPersister
					.changeAuftragStatusAtToArAfterStorno(server);
			doAstAbrechnung(server, auftragPersister);
			sendFkDruckInfo(server, fkDruckPersister);
		}
	}

	/**
	 * FK-Druckinformationen an den Server senden.
	 *
	 * @param vdvServerName
	 * @param fkPersister
	 * @throws IOException
	 */
	private void sendFkDruckInfo(String vdvServerName,
			FKDruckPersister fkPersister) throws IOException {
		// Sends the stored print records of one server and then marks them sent or deletes them.
		List<FKDruck> druecke = fkPersister.getFkDruckForXmlSend(vdvServerName, dienst);
		// With no records, only a log entry is written and no request is sent.
		if (druecke.isEmpty()) {
			protokoll.write(Stufe.LEVEL2, this.getClass(), "sendFKDruckInfo()",
					ESMProtokoll.Kenn.PROG, "Keine FkDruck Daten.",
					ESMProtokoll.Typ.MELDUNG, 0, vdvServerName, null);
			return;
		}
		// With seller-bound print, records sent successfully are kept and marked sent; without it,
		// they are deleted.
		boolean fkDruckVerkaeufer = esmInit.getFKDruckVerkaeufer();
		if (fkDruckVerkaeufer) {
			Verkaeufer verkaeufer = PersisterFactory.getInstance()
					.getVerkaeuferPersister().getLoggedInSeller();
			if (verkaeufer != null
					&& verkaeufer.getVerkaeuferMusterLogin() == 1) {
				// Bei Muster-Login nur als gesendet markieren, nicht versenden
				fkPersister.setToSent(druecke);
				return;
			}
		}
		// Anfang FkDruck.xml erzeugen
		FkDruckXmlBuilder fkDruckXml = new FkDruckXmlBuilder(
				syteriaFactory.getXmlSerializer());
		for (FKDruck druck : druecke) {
			fkDruckXml.addDataObject(druck);
		}

		String xml = fkDruckXml.getXml();
		StringBuilder result = new StringBuilder();
		// An XML that is blank after trimming sends nothing and leaves the records untouched.
		if (!xml.trim().isEmpty()) {
			ResponseObject sendRead = SendService.sendRead(
					AnfrageTyp.FKDruckInfo, xml, vdvServerName,
					esmInit.getCommServerHost(), esmInit.getCommServerPort(),
					esmInit.getVersionStr(), true, null, result);
			// Only a formally ok answer changes the records. Any other result leaves them for the
			// next timer run and logs the text collected in result.
			if (sendRead.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
				if (fkDruckVerkaeufer) {
					fkPersister.setToSent(druecke);
				} else {
					fkPersister.deleteAll(druecke);
				}
			} else {
				protokoll.write(Stufe.IMMER, this.getClass(),
						"sendFKDruckInfo()", ESMProtokoll.Kenn.PROG,
						"Fehler bei Telegramm FKDruckInfo:" + result,
						ESMProtokoll.Typ.FEHLER, 0, vdvServerName, null);
			}
		}
	}

	/**
	 * Sends the settlement of at most ten AR orders per call, one request per order; the rest wait
	 * for later runs.
	 */
	public void doAstAbrechnung(String server, AuftragPersister persister) {
		FahrtwunschPersister fahrtwunschPersister = PersisterFactory
				.getInstance().getFahrtwunschPersister();
		int modeABVerkaeuferPflicht;
		Verkaeufer verkaeufer = null;

		// The mode becomes 1 only when seller-bound print is on and the logged-in seller has
		// musterLogin 1. With no logged-in seller, or with the option off, it stays 0.
		if (esmInit.getFKDruckVerkaeufer()) {
			modeABVerkaeuferPflicht = 0;
			verkaeufer = PersisterFactory.getInstance()
					.getVerkaeuferPersister().getLoggedInSeller();
			if (verkaeufer != null) {
				// Bei Muster-Login wird nicht abgerechnet
				modeABVerkaeuferPflicht = (int) ((verkaeufer
						.getVerkaeuferMusterLogin() != 1) ? 0 : 1);
			}
		} else {
			modeABVerkaeuferPflicht = 0;
		}
		/*
		 * Alle Auftraege raussuchen die abgerechnet werden sollen
		 */

		StringBuilder sbFehler = new StringBuilder();
		List<Auftrag> listAuftraege = persister.getAuftraegeMitStatusAR(sbFehler, server);

		// Example: with 25 AR orders, indices 0 to 9 are handled now, and the rest come in on
		// later runs if they are still in AR.
		for (int i = 0; i < listAuftraege.size() && i < 10; i++) {
			Auftrag auftrag = listAuftraege.get(i);

			// In mode 1 nothing is sent; AR orders go straight to DU.
			if (modeABVerkaeuferPflicht != 0) {
				/*
				 * Auftraege mit Status AR direkt auf DU setzen.
				 */
				if (auftrag.getAuftragStatus() == AuftragStatus.AR) {
					persister.setAuftragStatus(auftrag, AuftragStatus.DU);
				}
			} else {
				/* abarbeiten */
				String xml = VDVFachdienstAST.xmlDbAstAbrechnung(server,
						auftrag, persister, fahrtwunschPersister, sbFehler);
				// A blank XML is logged as having no data, and nothing is sent for this order.
				if (!xml.trim().isEmpty()) {
					String protokolldetails = esmInit.getVersionStr();

					// und senden
					ResponseObject sendRead = SendService.sendRead(AnfrageTyp.AbrRueck, xml,
							server, esmInit.getCommServerHost(),
							esmInit.getCommServerPort(), protokolldetails, true,
							null, sbFehler);
					if (sendRead.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
						persister.postAuftraegeAfterAR();
						protokoll.write(Stufe.LEVEL2, this.getClass(),
								"doAstAbrechnung(" + server + ")",
								ESMProtokoll.Kenn.PROG,
								"ASTAbrechnung erfolgreich an den Server geschickt.",
								ESMProtokoll.Typ.MELDUNG, auftrag.getAuftragPs(), server, null);
					} else {
						// The error text is the admin text, else the user text, else the raw
						// buffer, else the HTTP status. Example: an empty buffer with status 500
						// logs "ASTAbrechnung: HTTP Status: 500".
						if (!sendRead.isHttpStatusOK()) {
							String auftragNr = ESMFehler.returnAdminText(sbFehler);
							if (auftragNr == null || auftragNr.trim().isEmpty()) {
								auftragNr = ESMFehler.returnAnwenderText(sbFehler);
							}
							if (auftragNr == null || auftragNr.trim().isEmpty()) {
								auftragNr = sbFehler.toString();
							}

							if (auftragNr.trim().isEmpty()) {
								auftragNr = "HTTP Status: "
										+ sendRead.getHttpStatusCode();
							}

							protokoll.write(Stufe.IMMER, this.getClass(),
									"doAstAbrechnung(" + server + ")",
									ESMProtokoll.Kenn.PROG,
									"ASTAbrechnung: " + auftragNr,
									ESMProtokoll.Typ.FEHLER, 0, server, null);
						} else {
							// Here HTTP succeeded but the formal check failed, so the server's own
							// error text is logged instead.
							protokoll.write(Stufe.IMMER, this.getClass(),
									"doAstAbrechnung(" + server + ")",
									ESMProtokoll.Kenn.PROG,
									"ASTAbrechnung: "
											+ sendRead.getFehlerText(),
									ESMProtokoll.Typ.FEHLER, 0, server, null);
						}
					}
				} else {
					protokoll.write(ESMProtokoll.Stufe.LEVEL1, TimerManager.this
							.getClass(), "doAstAbrechnung(" + server + ")",
							ESMProtokoll.Kenn.PROG, "ASTAbrechnung: Keine Daten!",
							ESMProtokoll.Typ.MELDUNG, 0, server, null);
				}
			}
		}
	}




	/**
	 * Timer fuer HoleDaten starten.
	 *
	 * @param jobDelay
	 *            Verzoegerter Timerstart in ms
	 */
	private void startHoleDatenTask(long jobDelay){
		// Each tick only calls holeDaten, which decides from its counter and the flags whether to
		// fetch.
		Runnable task = () -> {
			logger.d(mTAG+"_TimerTask", "HoleDaten - timer Event");
			holeDaten();
		};

		timerIntervallManager.resetDatenCounterWithImmediateStart();

		// Clears a stale start stamp so the recent-start check in holeDaten does not hold back the
		// first run.
		holeDatenStart = -1;
		// The delay runs from the end of one tick to the start of the next. holeDaten waits for
		// its runnable, so a long fetch pushes the next tick back. Ticks come at the error
		// interval, and holeDaten counts them against the default period.
		holeDatenexecutor.scheduleWithFixedDelay(task, jobDelay, timerIntervallManager.getIntervallOnErrorInMs(), TimeUnit.MILLISECONDS);

		// Integer division: for example 300000 ms logs 5 min, and 90000 ms logs 1 min.
		protokoll.write(Stufe.LEVEL2, this.getClass(),
				"startHoleDatenTask", ESMProtokoll.Kenn.PROG,
				"Hole Daten alle "
						+ timerIntervallManager.getIntervallDatenDefaultInMS()
						/ 60 / 1000 + " min.", ESMProtokoll.Typ.MELDUNG, null);
	}

		/**
         * Timer fuer HoleVermListe (Auftraege des Fahrers) starten.
         *
         * @param jobDelay
         *            Verzoegerter Timerstart in ms
         */
	private void startholeVermListeTask(long jobDelay) {
		 // Runs on the single timer thread, so a long holeVermListe also delays the print, status
		 // and protocol tasks.
		 holeVermListeTask = new TimerTask() {

            @Override
            public void run() {
				logger.d(mTAG+"_TimerTask", "HoleVermListe - timer Event");
				holeVermListe();
            }
        };
		timerIntervallManager.resetVermListeCounterWithImmediateStart();

		holeVermstatusStart = -1;

        // Repeats at the error interval; holeVermListe counts these ticks against the VermListe
        // period.
        timer.schedule(holeVermListeTask, jobDelay, timerIntervallManager.getIntervallOnErrorInMs());


    }

	/**
	 * Without a send service nothing is fetched. On a formally correct response the stored
	 * vehicles of that server are replaced only when the list parses, and the change is signalled
	 * whatever the parse result.
	 */
	public void holeFZListe() {
		if (SendService == null ) {
			return;
		}
		FahrzeugPersister fahrzeugPersister = PersisterFactory.getInstance()
				.getFahrzeugPersister();
		GeraeteId geraeteId = ESMInit.getInstance().getGeraeteID();

		for (String server : esmInit.getVDVServerNames()) {
			// The request body is rebuilt for each server from the same device id.
			String xmlInhalt = SyteriaVDVXML.XmlAnfrageVermFZListe(geraeteId
					.generateUnternehmergeraeteId());
			StringBuilder responseUebertragung = new StringBuilder();
			ResponseObject sendRead = SendService.sendRead(
					AnfrageTyp.VermFZListe, xmlInhalt, server,
					esmInit.getCommServerHost(), esmInit.getCommServerPort(),
					esmInit.getVersionStr(), false, null, responseUebertragung);
			if (sendRead != null) {
				if (sendRead.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
					List<Fahrzeug> fzListe = new ArrayList<Fahrzeug>();

					if (SyteriaVDVXML.XmlLeseFZ(sendRead.getContent(), fzListe,
							server, responseUebertragung) == XmlFehlerEnum.ok_keinFehler) {
						// Delete then insert replaces this server's whole list, so an empty parsed
						// list leaves the server with no vehicles.
						fahrzeugPersister.deleteFahrzeuge(server);
						for (Fahrzeug fz : fzListe) {
							fahrzeugPersister.insertFahrzeug(fz, server);
						}
						protokoll.write(
								Stufe.IMMER,
								TimerManager.class,
								"holeFZListe",
								ESMProtokoll.Kenn.PROG,
								"Fahrzeugliste geholt von: "
										+ server
										+ " ("
										+ fzListe.size()
										+ ((fzListe.size() > 1) ? " Eintr\u00e4ge)"
												: " Eintrag)"),
								ESMProtokoll.Typ.MELDUNG, 0, server, null);
					} else {
						protokoll.write(
								Stufe.IMMER,
								TimerManager.class,
								"holeFZListe",
								ESMProtokoll.Kenn.PROG,
								"SyteriaVDVXML.XmlLeseFZ: " + server + " "
										+ responseUebertragung,
								ESMProtokoll.Typ.FEHLER, 0, server, null);
					}
					// The change is signalled after both parse outcomes, so listeners re-read even
					// when the stored list was kept.
					signalManager.fromDienst().fahrzeugListeAktualisiert(server);
				} else {
					// An exception from the analyser is logged as a warning, and the loop still
					// goes on to the next server.
					try {
						ResponseFehlerAnalyser.getInstance().handleFehler(null, sendRead);
					} catch (Exception e) {
						protokoll.write(ESMProtokoll.Stufe.LEVEL3, TimerManager.class, "holeFzListe",
								ESMProtokoll.Kenn.PROG, " Konnte ResponseFehlerAnalyzer nicht starten, TimerManager noch nicht gestartet?",
								ESMProtokoll.Typ.WARNUNG, 0, server, e);
					}
				}
			} else {
				protokoll.write(Stufe.IMMER, TimerManager.class, "holeFZListe",
						ESMProtokoll.Kenn.PROG, "SendRead:" + server + " "
								+ ESMFehler.returnAnwenderText(responseUebertragung),
						ESMProtokoll.Typ.FEHLER, 0, server, null);
			}
		}
	}

	/**
	 * Schickt den vom Fahrer bestaetigten Auftrag ab.
	 *
	 * @param auftragPs
	 *            mit welcher AuftragsPs wurde abgefahren
	 */
	public void activityFahrerBestaetigtAuftrag(int auftragPs, String vdvServer) {
		// Each call gets its own runnable with the current VDVCommon. Nothing is queued once the
		// executor is shut down or vdvCommon is null.
		AstAuftragOkRunnable runnable = new AstAuftragOkRunnable(this.getClass(),
				vdvCommon);
		runnable.setAuftragPs(auftragPs, vdvServer);
		if (!executorService.isShutdown() && vdvCommon != null) {
			executorService.execute(runnable);
		}
	}

	public boolean isOverrideVermStatusNessessary() {
		return overrideVermStatusNessessary;
	}

	public void setOverrideVermStatusNessessary(boolean overrideVermStatusNessessary) {
		this.overrideVermStatusNessessary = overrideVermStatusNessessary;
	}

    /**
	 * Bringt bei Programm-Ende die App in die gewuenschte Endstellung.
	 */
	public void onDestroy() {
		// Flags are cleared so the print task's flag check lets the final send through. Holding
		// the set's lock keeps addTimerFlag and removeTimerFlag waiting until the send ends.
		synchronized (timerFlagEnumset) {
			timerFlagEnumset.clear();
			sendeWichtigeDaten();

			// Afterwards every flag except ERROR_MODE and SETUP_TERMINAL_ON_START is set, which
			// stops the jobs that check their stop flags.
			timerFlagEnumset.addAll(Arrays.asList(TimerFlag.values()));

			timerFlagEnumset.remove(TimerFlag.ERROR_MODE);
			timerFlagEnumset.remove(TimerFlag.SETUP_TERMINAL_ON_START);
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}


		// shutdown lets running work finish. Each wait takes up to 5 s, and when the first wait
		// times out the second is not awaited, because || stops evaluating.
		holeDatenexecutor.shutdown();
		executorService.shutdown();

		try {
			if (!executorService.awaitTermination(5, TimeUnit.SECONDS) || !holeDatenexecutor.awaitTermination(5, TimeUnit.SECONDS)) {
				//TimeOut wartet nicht auf laufenden Runnables


				protokoll.write(Stufe.LEVEL3, this.getClass(), "onDestroy()",
						ESMProtokoll.Kenn.PROG,
						"Timeout beim Warten dass Anfragen beendet werden.",
						ESMProtokoll.Typ.WARNUNG, null);
			}
		} catch (InterruptedException e) {


			protokoll.write(Stufe.LEVEL3, this.getClass(), "onDestroy()",
					ESMProtokoll.Kenn.PROG,
					"Exception beim Warten dass Anfragen beendet werden.",
					ESMProtokoll.Typ.WARNUNG, e);
		}
		// shutdownNow interrupts running tasks and returns the queued ones that never ran; they
		// are listed in the log.
		List<Runnable> listc = executorService.shutdownNow();
		if (!listc.isEmpty()) {
			protokoll.write(Stufe.LEVEL1, this.getClass(), "onDestroy()",
					ESMProtokoll.Kenn.PROG,
					"Folgende Runnables wurden bei shutdown unterbrochen: "
							+ listc, ESMProtokoll.Typ.WARNUNG, null);

		}
	}
	/**
	 * Runs the print and protocol tasks synchronously on the caller's thread. The print task does
	 * nothing if its timer run currently holds its lock.
	 */
	public void sendeWichtigeDaten(){

		if (vdvCommon != null) {
			// Only called when VDVCommon exists, so before initVdvCommon this step is skipped.
			vdvCommon.aboLoeschen(dienst);
		}
		if(fkDruckTask!=null){
			fkDruckTask.run();
		}
		if(sendeProtTask!=null){
			sendeProtTask.run();
		}

	}


	/**
	 * Polls VermStatus per server only in mobile-center mode, and only when an update is needed or
	 * the override flag forces one. Each returned AuftragPs goes through VermStatusWorker.
	 */
	class VermStatusTask extends TimerTask {
		private final StringBuilder msg = new StringBuilder();
		private final Lock sendLock = new ReentrantLock();

		@Override
		public void run() {
			// Without a send service the run ends before logging or locking.
			if (SendService == null) {
				return;
			}
			logger.d(mTAG+"_TimerTask", "VermStatusTask - timer Event");
			// A run that overlaps one still in progress is dropped and logged in the else branch.
			if (sendLock.tryLock()) {
				try {

					Thread.currentThread().setName(
							TimerManager.this.getClass().getSimpleName() + "_"
									+ this.getClass().getSimpleName());

					if (timerFlagEnumset.contains(TimerFlag.STOP_VERMSTATUS_TIMER)) {
						// Returning inside try still releases the lock in the finally block.
						return;
					}

					Thread.currentThread().setName(
							TimerManager.this.getClass().getSimpleName() + "_"
									+ this.getClass().getSimpleName());

					PersisterFactory pfInstance = PersisterFactory
							.getInstance();
					AuftragPersister auftragPersister = pfInstance
							.getAuftragPersister();
					FahrzeugPersister fahrzeugPersister = pfInstance
							.getFahrzeugPersister();
					for (String server : esmInit.getVDVServerNames()) {
						protokoll.write(ESMProtokoll.Stufe.LEVEL3,
								TimerManager.this.getClass(), this.getClass()
										.getSimpleName(),
								ESMProtokoll.Kenn.PROG,
								"Kontrolliere Notwendigkeit f\u00fcr VermStatus-Anfragen",
								ESMProtokoll.Typ.MELDUNG, 0, server, null);
						// Without the mobile center selected, the loop sends nothing for any
						// server.
						if (esmInit.isMobileZentraleSelected()) {
							// Example: with override false and no update needed, the server is
							// skipped. With override true, every server is polled on this run, and
							// the flag is then cleared.
							if (!isOverrideVermStatusNessessary()
									&& !auftragPersister
									.isVermUpdateNesessary(server)) {
								continue;
							}

							protokoll.write(ESMProtokoll.Stufe.LEVEL2,
									TimerManager.this.getClass(), this
											.getClass().getSimpleName(),
									ESMProtokoll.Kenn.PROG,
									"Sende VermStatus f\u00fcr Server " + server,
									ESMProtokoll.Typ.MELDUNG, 0, server, null);

							String xmlInhalt = SyteriaVDVXML
									.XmlAnfrageVermStatus(esmInit
											.getMobileZentraleUnternehmerGeraeteId());
							ResponseObject response = SendService.sendRead(
									AnfrageTyp.VermStatus, xmlInhalt, server,
									esmInit.getCommServerHost(),
									esmInit.getCommServerPort(),
									esmInit.getVersionStr(), false, null, msg);

							// A null response is also handed to the analyser, and the loop moves
							// on to the next server.
							if (!(response != null && response
									.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok)) {
								fehleranalyzer.handleFehler(null, response);
								continue;

							}

							List<String> auftraegeControllVerm = new ArrayList<String>();

							if (SyteriaVDVXML.XmlLeseVermStatus(
									response.getContent(),
									auftraegeControllVerm, msg) != XmlFehlerEnum.ok_keinFehler) {
								protokoll.write(ESMProtokoll.Stufe.LEVEL2,
										TimerManager.this.getClass(), this
												.getClass().getSimpleName(),
										ESMProtokoll.Kenn.PROG,
										"xmlLeseVermStatus: " + msg,
										ESMProtokoll.Typ.FEHLER, 0, server,
										null);
								continue;
							}

							StringBuilder sblog = new StringBuilder();
							VermStatusWorker vermStatusWorker = new VermStatusWorker(
									auftragPersister, fahrzeugPersister,
									sblog, protokoll, msg);
							// Orders are handled one at a time in the order the parser returned
							// them, all sharing one log builder.
							for (String controllAuftragsPs : auftraegeControllVerm) {
								vermStatusWorker.verarbeiteVermStatus(controllAuftragsPs, server);
							}

							protokoll.write(ESMProtokoll.Stufe.LEVEL1,
									TimerManager.this.getClass(), this
											.getClass().getSimpleName(),
									ESMProtokoll.Kenn.PROG,
									"VermStatus(" + response.getId()
									+ ") eingelesen, Anzahl: "
									+ auftraegeControllVerm.size()
									+ ", Empfangene AuftragPs: " + sblog,
									ESMProtokoll.Typ.MELDUNG, 0, server,
									null);
						}
					}

					// Reached only when no exception occurred, so after a failure the override
					// stays set and the next run polls again.
					setOverrideVermStatusNessessary(false);
				} catch (Exception e) {
					protokoll.write(ESMProtokoll.Stufe.IMMER,
							TimerManager.this.getClass(), "VermStatusTask",
							ESMProtokoll.Kenn.PROG,
							"Fehler in VermStatusTask!",
							ESMProtokoll.Typ.FEHLER, e);
				} finally {
					sendLock.unlock();
				}
			} else {
				logger.d(mTAG+"_TimerTask", "VermStatusTask - Task l\u00e4uft schon, abgebrochen.");

			}
		}

	}

	/**
	 * Setzt die korrekten Timer-Periodendauern, wichtig fuer den richtigen
	 * Ablauf der Abfragen.
	 */
	public void setupTimerPeriod() {
		timerIntervallManager.setupTimerPeriod();
	}

	/**
	 * Startet den Aufruf eines Runnables fuer das Einspielen der Testdaten.
	 */

	private void runInput() {
		// Queues the test-order insert only while the pool is open and runInputAlreadyRun is
		// false, then sets the flag so repeat calls insert nothing.
		if (executorService.isShutdown()) {
			return;
		}
		if (!runInputAlreadyRun) {
			executorService.execute(new InsertAuftragRunnable(vdvCommon,
					status, ""));
		}
		runInputAlreadyRun = true;
	}

	/**
	 * Fetches the details of one order from the web server derived from its VDV server. On an ok
	 * answer the web manager processes the answer and the send time is stored. The whole method
	 * does nothing in ERROR_MODE.
	 */
	private void holeVermdetail(final Auftrag auftrag, final Integer index, final Calendar calendar, final boolean sendSignal) {
		if (!getTimerFlagEnumset().contains(TimerFlag.ERROR_MODE)) {
			String content = SyteriaWebXML.XMLVermDetail(auftrag.getAuftragPs(), index);
			StringBuilder sbFehler = new StringBuilder();
			// A new GeraeteId is built from the string form of the current id, and both the web
			// server name and the contractor device id are derived from it.
			GeraeteId geraeteIDWebServer = new GeraeteId(
					ESMInit.getInstance().getGeraeteID().toString());
			String webServer = geraeteIDWebServer
					.generateWebServer(auftrag.getVdvServer());
			// Zeichnet die Sendung der Anfage an den Server auf
			protokoll.write(Stufe.LEVEL1, VDVCommon.class, "holeVermdetail",
					ESMProtokoll.Kenn.ISDN, "Abruf Details f\u00fcr Auftrag "
							+ auftrag.getAuftragPs() + " versendet am "
							+ ESMFormat.esmZeit(calendar),
					ESMProtokoll.Typ.MELDUNG, auftrag.getAuftragPs(),
					auftrag.getVdvServer(), null);

			// und senden
			ResponseObject answer = SendService.sendRead(
					AnfrageTyp.VermDetail, content, webServer,
					esmInit.getCommServerHost(), esmInit.getCommServerPort(),
					geraeteIDWebServer.generateUnternehmergeraeteId(),
					esmInit.getVersionStr(), false, null, sbFehler);
			if (answer != null
					&& answer.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
				webManager.holeVermDetail(answer, auftrag);
				PersisterFactory.getInstance().getTelegrammPersister()
						.UpdateAuftragVersand(auftrag, calendar);
			} else {
				// On failure the analyser gets the answer, null included, and a log entry records
				// the failed fetch.
				fehleranalyzer.handleFehler(dienst, answer);

				protokoll.write(Stufe.IMMER,
						VDVCommon.class,
						"holeVermdetail",
						ESMProtokoll.Kenn.ISDN,
						"Abruf Details f\u00fcr Auftrag "
								+ auftrag.getAuftragPs()
								+ " versendet am "
								+ ESMFormat.esmZeit(calendar)
								+ " nicht erflogreich",
						ESMProtokoll.Typ.MELDUNG, auftrag.getAuftragPs(),
						auftrag.getVdvServer(), null);
			}
			// The order-changed signal goes out only when the passed flag is false, whether or not
			// the request succeeded. holeVermListe passes the ins value set by
			// verarbeiteVermAuftrag.
			if (!sendSignal) {
				signalManager.fromDienst().auftragGeaendert(
						auftrag.getAuftragPs(), auftrag.getVdvServer(), true);
			}
		}
	}

	/**
	 * Runs on each timer tick. It fetches the order list of every VDV server, fetches details
	 * where needed, and marks local orders missing from a list as deleted.
	 */
	public void holeVermListe() {
		// Example: with no flags and the period not elapsed, the counter is raised but doruns is
		// false. With STOP_HOLEDATEN_TIMER set, the counter is not raised and nothing runs, even
		// in ERROR_MODE. With ERROR_MODE alone, every tick runs.
		boolean doruns = !getTimerFlagEnumset().contains(TimerFlag.STOP_HOLEDATEN_TIMER);
		if (doruns) {
			timerIntervallManager.incrementVermListeCounter();
		}
		doruns &= getTimerFlagEnumset().contains(TimerFlag.ERROR_MODE)
				|| timerIntervallManager.isPeriodVermListeElapsed();

		// The lock is tried only when doruns holds, so a skipped tick never takes it.
		if (doruns && lockHoleDatenRunnable.tryLock()) {
			try {
				signalManager.fromDienst().holeDatenRunning(true);
				logger.i(mTAG+"_holeVermListe", "Starte HoleVermliste...");
				long currentTimeMillis = ESMFormat.now().getTimeInMillis();
				// At -1 the difference is the current time plus one, so the check passes. A stamp
				// younger than the error interval makes the tick return after resetting the
				// counter.
				if (currentTimeMillis - holeVermstatusStart < timerIntervallManager.getIntervallOnErrorInMs()) {

					timerIntervallManager.setVermListeCounter();
					return;
				}

				timerIntervallManager.setVermListeCounter();
				holeVermstatusStart = ESMFormat.now().getTimeInMillis();



				try{
					String filter = SyteriaWebXML.XmlVermListe("4");
					String[] vdvservers = esmInit.getVDVServerNames();
					StringBuilder msg = new StringBuilder();
					GeraeteId geraeteIdWebserver = new GeraeteId(
							ESMInit.getInstance().getGeraeteID().toString());
					// Out-parameters filled by verarbeiteVermAuftrag. holeMehrDetails and ins are
					// reset for each entry.
					ByRefBoolean holeMehrDetails = new ByRefBoolean(false);
					ByRefBoolean ins = new ByRefBoolean(false);
					ByRefInteger ref = new ByRefInteger(-1);
					ByRefObject<Calendar> vermVersand = new ByRefObject<Calendar>(
							ESMFormat.defaultMinTime());
					PersisterFactory persister = PersisterFactory.getInstance();
					AuftragPersister fpFahrtwunsch = persister.getAuftragPersister();
					TelegrammPersister tpFahrtwunsch = persister.getTelegrammPersister();
					// Local orders; every order the server returns is removed from this list.
					// Those left over for a server whose list was read, and not yet in status L,
					// are marked deleted and signalled.
					List<Auftrag> alteAuftaege = fpFahrtwunsch.getAuftragListe(false);



					protokoll.write(Stufe.LEVEL2, this.getClass(), "holeVermListe",
							ESMProtokoll.Kenn.PROG, "Starte hole VermListe",
							ESMProtokoll.Typ.MELDUNG, null);




					boolean playSound = false;
					for (String vdvserver : vdvservers) {
						String webServer = geraeteIdWebserver.generateWebServer(vdvserver);

						// Fahrerauftraege bei den VDV-Servern abholen und senden
						ResponseObject ro = SendService.sendRead(AnfrageTyp.VermListe, filter, webServer,
								esmInit.getCommServerHost(), esmInit.getCommServerPort(),
								geraeteIdWebserver.generateUnternehmergeraeteId(), esmInit.getVersionStr(),
								false, null, msg);



						// A response that is null or not formally ok skips both the list and the
						// deletion step for this server, so its local orders are kept.
						if (ro != null && ro.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
							List<String[]> aktuelleAuftragsListe = new ArrayList<String[]>();
							boolean vermListeGelesen = false;
							if (SyteriaWebXML.xmlLeseAuftragausVermListe(ro.getContent(),
									aktuelleAuftragsListe, msg) != XmlFehlerEnum.ok_keinFehler) {
								protokoll.write(Stufe.IMMER, TimerManager.this.getClass(), "holeVermListe",
										ESMProtokoll.Kenn.PROG,
										"Fehler beim lesen der Auftr\u00e4ge aus der VermListe",
										ESMProtokoll.Typ.MELDUNG, null);
							} else {
								vermListeGelesen = true;
								if (!aktuelleAuftragsListe.isEmpty()) {
									for (String[] entry : aktuelleAuftragsListe) {


										// Index 0 holds the order text and index 1 the VermVon
										// string, both passed on unchanged.
										String auftrag = entry[0];
										String vermVonString = entry[1];
										holeMehrDetails.setValue(false);
										ins.setValue(false);
										final Auftrag auftrag2 = webManager.verarbeiteVermAuftrag(auftrag, vdvserver, vermVonString, msg, holeMehrDetails, ref, vermVersand, ins);
										if (holeMehrDetails.getValue()) {
											holeVermdetail(auftrag2, ref.getValue(), (Calendar) vermVersand.getObject(), ins.getValue());
											playSound = true;
										}
										// Matching by AuftragPs and server keeps equal numbers on
										// different servers apart.
										List<Auftrag> gefundeneAuftraege = new ArrayList<Auftrag>();
										for(Auftrag a : alteAuftaege){
											if(a.getAuftragPs()==auftrag2.getAuftragPs()&&a.getVdvServer().equals(auftrag2.getVdvServer())){
												gefundeneAuftraege.add(a);
											}
										}
										alteAuftaege.removeAll(gefundeneAuftraege);
									}
								}
							}
							int aktuelleAuftraegeCount = alteAuftaege.size();

							for(Auftrag auf : alteAuftaege){
								// Deletion happens only after this server's list was read
								// successfully, and only for this server's orders. Orders of other
								// servers wait for their own iteration, and orders in status L are
								// never deleted here.
								if(vermListeGelesen && auf.getAuftragStatus() != AuftragStatus.L && vdvserver.equals(auf.getVdvServer())){
								protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "holeVermListe", ESMProtokoll.Kenn.PROG, "Setze Auftrag auf gel\u00f6scht. (AuftragID =" + auf.getAuftragPs()+")",ESMProtokoll.Typ.MELDUNG, null);
								tpFahrtwunsch.setzeAuftragAufGeloescht(auf.getAuftragPs(), auf.getAuftragVersand(), auf.getVdvServer());
								signalManager.fromDienst().auftragGeloescht(auf.getAuftragPs(), auf.getVdvServer());
								}
							}
							// playSound is set by any detail fetch in this call, so the sound can
							// follow several servers.
							if (playSound) {
								signalManager.play(SoundType.NEUER_AUFTRAG);
							}
						}
						// Every response, ok or not and null included, is passed to the analyser.
						ResponseFehlerAnalyser.getInstance().handleFehler(dienst, ro);

					}
					// Merke Zeitpunkt
					status.setLastDataUpdate(ESMFormat.now().getTime());

				} catch (Exception ex) {


					// In RUNNING state an error sets ERROR_MODE. From then on every tick fetches,
					// and holeVermdetail and sendFKDruckInfo do nothing until the flag is cleared.
					if (esmInit.getStatus() == AppStatus.RUNNING) {
						protokoll.write(Stufe.IMMER, this.getClass(),
								"holeVermListe", ESMProtokoll.Kenn.PROG,
								"Fehler in holeVermListemit ESMInit-Status=OK und Status="
										+ status, ESMProtokoll.Typ.FEHLER, ex);
						addTimerFlag(TimerFlag.ERROR_MODE);
					} else {
						protokoll.write(Stufe.LEVEL1, this.getClass(),
								"holeVermListe", ESMProtokoll.Kenn.PROG,
								"Fehler in holeVermListemit ESMInit-Status="
										+ esmInit.getStatus() + " und Status="
										+ status, ESMProtokoll.Typ.FEHLER, ex);
					}
				} finally {
					// Cleared in every outcome so the recent-start check of the next tick passes.
					signalManager.fromDienst().holeDatenRunning(false);
					holeVermstatusStart = -1;
				}
			} finally {
				lockHoleDatenRunnable.unlock();
			}
		} else
			if(!doruns) {
				logger.i(mTAG+"_holeVermListe", "HoleDaten wegen Timer oder Flag abgebrochen, Warte "
						+ timerIntervallManager.getPeriodeVermListeCount() + " Zyklen, Flags: "
						+ getTimerFlagEnumset());
		} else {
			protokoll.write(new ESMProtokollEntry.Build(Stufe.LEVEL2,
					this.getClass(), "HoleDaten abgebrochen, l\u00e4uft schon.")
					.func("holeVermListe").typInfo(ESMProtokoll.Typ.MELDUNG).build());
		}

	}


	/**
	 * Runs one HoleDatenRunnable on the pool and waits for it, so the calling thread blocks until
	 * the fetch ends. That thread is the executor tick or the caller of setOverrideAboId.
	 */
	public void holeDaten()  {

		SyteriaLogger.getLogger().w("AAT", "holedatengestartet");
		// Same gating as holeVermListe, using the data counter. The method also refuses to run
		// once the pool is shut down.
		boolean doruns = !getTimerFlagEnumset().contains(TimerFlag.STOP_HOLEDATEN_TIMER);
		if (doruns) {
			timerIntervallManager.incrementDatenCounter();
		}
		doruns &= getTimerFlagEnumset().contains(TimerFlag.ERROR_MODE)
				|| timerIntervallManager.isPeriodDatenElapsed();
		logger.i(mTAG+"_holeDaten", "Pr\u00fcfe Ob HoleDaten schon l\u00e4uft...");
		if (doruns && !executorService.isShutdown() && lockHoleDatenRunnable.tryLock()) {
			try {
				signalManager.fromDienst().holeDatenRunning(true);
				holeDatenRunnable = new HoleDatenRunnable(vdvCommon, dienst, this, status, requestappender);
				// The pending override is handed to this runnable and cleared. While the lock is
				// busy, the value stays for a later call.
				holeDatenRunnable.setOverrideAboId(overrideAboId);
				overrideAboId = false;
				logger.i(mTAG+"_holeDaten", "Starte HoleDaten...");
				long currentTimeMillis = ESMFormat.now().getTimeInMillis();
				// As in holeVermListe, a stamp of -1 always passes this check, while one younger
				// than the error interval makes the call return.
				if (currentTimeMillis - holeDatenStart < timerIntervallManager.getIntervallOnErrorInMs()) {

					timerIntervallManager.setDatenCounter();
					return;
				}

				timerIntervallManager.setDatenCounter();
				holeDatenStart = ESMFormat.now().getTimeInMillis();
				try {
					Future<?> future = executorService.submit(holeDatenRunnable);
					protokoll.write(Stufe.LEVEL2, this.getClass(),
							ESMProtokoll.Kenn.PROG, "DatenHolen gestartet",
							ESMProtokoll.Typ.MELDUNG, null);
					// Waiting keeps the lock held for the whole fetch, so other fetch calls are
					// skipped meanwhile. Exceptions from the runnable arrive as ExecutionException
					// in the catch below.
					future.get();
				} catch (InterruptedException ex) {
					protokoll.write(Stufe.LEVEL1, this.getClass(),
							"holeDaten", ESMProtokoll.Kenn.PROG,
							"Fehler in holeDaten!", ESMProtokoll.Typ.FEHLER, ex);
				} catch (Exception ex) {

					if (esmInit.getStatus() == AppStatus.RUNNING) {
						protokoll.write(Stufe.IMMER, this.getClass(),
								"holeDaten", ESMProtokoll.Kenn.PROG,
								"Fehler in holeDaten mit ESMInit-Status=OK und Status="
										+ status, ESMProtokoll.Typ.FEHLER, ex);
						// Sets ERROR_MODE, which makes later ticks fetch regardless of the period
						// and pauses the print and detail sends.
						addTimerFlag(TimerFlag.ERROR_MODE);
					} else {
						protokoll.write(Stufe.LEVEL1, this.getClass(),
								"holeDaten", ESMProtokoll.Kenn.PROG,
								"Fehler in holeDaten mit ESMInit-Status="
										+ esmInit.getStatus() + " und Status="
										+ status, ESMProtokoll.Typ.FEHLER, ex);
					}
				} finally {
					signalManager.fromDienst().holeDatenRunning(false);
					// Reset on every exit so the next call's start check passes.
					holeDatenStart = -1;
				}
			} finally {
				lockHoleDatenRunnable.unlock();
			}
		} else
			if(!doruns) {
			logger.i(mTAG+"_holeDaten", "HoleDaten wegen Timer oder Flag abgebrochen, Warte "
					+ timerIntervallManager.getPeriodIntervallCount() + " Zyklen, Flags: "
					+ getTimerFlagEnumset());
		} else {
			protokoll.write(new ESMProtokollEntry.Build(Stufe.LEVEL2,
					this.getClass(), "HoleDaten abgebrochen, l\u00e4uft schon.")
					.func("holeDaten").typInfo(ESMProtokoll.Typ.MELDUNG).build());
		}
	}

	/**
	 * Cancels the fetch, protocol and status tasks but leaves the timer with the print and file
	 * import tasks. Only restartTimer starts the stopped tasks again.
	 */
	public void stopTimers() {
		stopHoleDatenTask();

		stopProtokollTask();
		stopVermstatusTask();
		stopholeVermListeTask();


	}

	private void stopHoleDatenTask() {
		// Periodic runs end, but a tick already running finishes. The executor cannot be reused,
		// so restartTimer builds a new one.
		holeDatenexecutor.shutdown();

	}
	private void stopholeVermListeTask() {
		if (holeVermListeTask != null) {
			holeVermListeTask.cancel();
		}
	}

	private void stopProtokollTask() {
		if (sendeProtTask != null) {
			sendeProtTask.cancel();
		}
	}

	private void stopVermstatusTask() {
		if (vermStatusTask != null) {
			vermStatusTask.cancel();
		}
	}



	/**
	 * Startet im Hintergrund die Abfrage der Konfiguration (TerminalConfig, ConfigInfo).
	 *
	 * @param mitGPSChanged
	 *            Listener, der aufgerufen wird, wenn sich der GPS-Wert
	 *            geaendert hat
	 */
	public void holeInitTableValues(
			final PropertyChangeListener mitGPSChanged) {

		// The GPS setting is captured before the task runs, so the task can compare it with the
		// value after the config load.
		final boolean gpsanfangs = esmInit.isGpsRequested();

		Runnable task = new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setName(
						TimerManager.this.getClass().getSimpleName() + "_"
								+ "holeInitTableValues");

				// Either condition logs the same warning, which names the flag.
				if (timerFlagEnumset
						.contains(TimerFlag.STOP_INIT_UPDATE) || SendService == null) {
					protokoll.write(ESMProtokoll.Stufe.LEVEL1, TimerManager.this.getClass(),
							"holeInitTableValues()", ESMProtokoll.Kenn.PROG,
							"Kein Update der Init-Tabelle, Timerflag "
									+ TimerFlag.STOP_INIT_UPDATE
									+ " gesetzt.", ESMProtokoll.Typ.WARNUNG, null);
					return;
				}
				// 1. Telegramm TerminalConfig
				if (mustFetchConfig()) {
					try {
						syteriaFactory.
								getTerminalUpdate(TimerManager.this.dienst)
								.implementConfig();
					} catch (Exception e) {
						protokoll.write(ESMProtokoll.Stufe.LEVEL1,
								TimerManager.this.getClass(),
								"holeInitTableValues", ESMProtokoll.Kenn.PROG,
								"Fehler in TerminalUpdate.implementConfig()!",
								ESMProtokoll.Typ.FEHLER, e);
					}
				}
				signalManager.fromDienst().anfrageFertig(AnfrageTyp.TerminalConfig);

				StringBuilder response = new StringBuilder();

				// 2. Telegramm: Config



				Calendar versand = ESMFormat.defaultMinTime();

				// One request body is built once and sent to every server.
				String xml = SendService.xmlIDZst("Config", -1, versand);
				ByRefBoolean ref = new ByRefBoolean(false);



				for (String server : esmInit.getVDVServerNames()) {
					protokoll.write(Stufe.LEVEL2, this.getClass(),
							"holeInitTableValues", ESMProtokoll.Kenn.PROG,
							"Starte InitTableUpdate: " + xml,
							ESMProtokoll.Typ.MELDUNG, 0, server, null);



					// A new handler per server processes that server's answer. An exception for
					// one server is logged and the loop goes on.
					InitTableInputHandler configInputDaten = new InitTableInputHandler(server, protokoll, TimerManager.this, fehleranalyzer, SendService);
					try {
						final ResponseObject sendRead = SendService
								.sendRead(AnfrageTyp.ConfigInfo, xml, server,
										esmInit.getCommServerHost(),
										esmInit.getCommServerPort(),
										esmInit.getVersionStr(), false,
										null, response);
						configInputDaten.newInput(sendRead);


					} catch (Exception e) {
						protokoll.write(ESMProtokoll.Stufe.IMMER,
								TimerManager.this.getClass(),
								"holeInitTableValues", ESMProtokoll.Kenn.PROG,
								"Laden der Config-Daten fehlgeschlagen",
								ESMProtokoll.Typ.FEHLER, 0, server, e);
					}

				}


				if (ref.isTrue()) {
					setupTimerPeriod();
					if (TimerManager.this.esmInit instanceof ESMInitAndroid) {
						((ESMInitAndroid) TimerManager.this.esmInit).checkDatabase();
					}
					try {
						restartTimer(1000);
						SendService.getSender()
								.refreshEsmInitValues();
					} catch (Exception e) {
						protokoll.write(ESMProtokoll.Stufe.IMMER,
								TimerManager.this.getClass(), "initTableUpdate",
								ESMProtokoll.Kenn.PROG,
								"Exception bei Neustart der Daten-Timer in TelegrammService.initTableUpdate:",
								ESMProtokoll.Typ.FEHLER, e);
					}

				}

				signalManager.fromDienst().anfrageFertig(AnfrageTyp.ConfigInfo);

				// The listener is called only when the GPS setting changed, with the old and new
				// values in the event.
				if (gpsanfangs != esmInit.isGpsRequested()) {
					mitGPSChanged.propertyChange(new PropertyChangeEvent(esmInit,InitKey.PPC_mitGPS.name(), gpsanfangs, esmInit.isGpsRequested()));
				}
				new InitTableMultiVdvChecker().checkInitTableForInconsistentValues();
			}


			// Example: VDV names stored but host empty gives true; both present gives false.
			private boolean mustFetchConfig() {
				ByRefString vdvserver_string = new ByRefString("");
				GlobalDefinition.getInstance().dbInitStringHolen("", InitKey.LOCAL_VDV_SERVERNAMES, vdvserver_string);

				ByRefString webserver_string = new ByRefString("");
				GlobalDefinition.getInstance().dbInitStringHolen("", InitKey.LOCAL_CommServerHost, webserver_string);

				boolean result = isNullOrEmpty(vdvserver_string.getValue()) || isNullOrEmpty(webserver_string.getValue());
				return result;
			}

			private boolean isNullOrEmpty(String string) {
				return string == null || string.isEmpty();
			}
		};
		// After onDestroy the task is dropped without running.
		if (!executorService.isShutdown()) {
			executorService.execute(task);
		}
	}



	/**
	 * Abholen der AST-Stammdaten im Timer
	 *
	 * @param runnable
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */

	public void holeStammdatenUpdate(Runnable runnable) throws InterruptedException,
			ExecutionException {
		// Blocks the caller until the runnable ends, and a failure reaches the caller as
		// ExecutionException. After a normal end, get yields null, done is true and cancelled is
		// false. Nothing happens once the pool is shut down.
		if (!executorService.isShutdown()) {
			final Future<?> future = executorService.submit(runnable);
			Object result = future.get();
			boolean cancelled = future.isCancelled();
			boolean done = future.isDone();

			SyteriaLogger
					.getLogger()
					.d(mTAG, "HoleAstStammdatenRunnable has this result: "
							+ result
							+ " - cancelled="
							+ cancelled
							+ " - done="
							+ done);
		}
	}

	/**
	 * Builds the test data synchronously. On the pool it inserts the master data and waits, then
	 * queues the order insert, so the order follows its master data.
	 */
	public void generateTestAuftrag(TestAuftragArt artAuftrag) {


		final OutputAuftragData Auftrag = new OutputAuftragData(
				new String[0], artAuftrag);
		Auftrag.setGeraeteId(esmInit.getGeraeteID()

				.toString());
		Auftrag.executeOutput(false, artAuftrag);




		// The first configured VDV server receives the test data.
		final String demoServer = esmInit.getVDVServerNames()[0];

		executorService.execute(new Runnable() {
			@Override
			public void run() {

				// Each replace pair turns "\n" and "\r\n" alike into "\r\n"; for example
				// "a\nb\r\nc" becomes "a\r\nb\r\nc".
				InsertStammdatenRunnable insertStammdatenRunnable = new InsertStammdatenRunnable(Auftrag
						.getZoneEpocheInfo().replaceAll("\\r?\\n",
								"\t>==Zeilenumbruch==<\n")
						.replace("\t>==Zeilenumbruch==<\n",
								"\r\n"), Auftrag.getTarifEpocheInfo()
						.replaceAll("\\r?\\n",
								"\t>==Zeilenumbruch==<\n")
						.replace("\t>==Zeilenumbruch==<\n",
								"\r\n"), Auftrag
						.getHstInfo()
						.replaceAll("\\r?\\n",
								"\t>==Zeilenumbruch==<\n")
						.replace(
								"\t>==Zeilenumbruch==<\n",
								"\r\n"), demoServer);

				// Waiting on a pool task from inside a pool task does not stall, because the
				// cached pool adds a thread when none is free.
				Future<?> future = executorService.submit(insertStammdatenRunnable);
				try {
					future.get();
				} catch (InterruptedException | ExecutionException ex) {
					protokoll.write(Stufe.LEVEL3, TimerManager.this.getClass(),
							"generateTestAuftrag", ESMProtokoll.Kenn.PROG,
							"Fehler in run!", ESMProtokoll.Typ.FEHLER, ex);
				}
				String xmlString = Auftrag
						.getFullTelegramm()
						.replaceAll("\\r?\\n",
								"\t>==Zeilenumbruch==<\n")
						.replace(
								"\t>==Zeilenumbruch==<\n",
								"\r\n");
				executorService.execute(new InsertAuftragRunnable(vdvCommon,
						status, xmlString));
			}
		});
	}


	VDVCommon getVdvCommon() {
		return vdvCommon;
	}

	/**
	 * Order matters: periods first, then flags cleared so every job may run, then a restart with a
	 * 2 s delay, then the test-order check.
	 */
	public void reset() {
		setupTimerPeriod();

		clearTimerFlags();
		restartTimer(2000);
		runInput();
	}

	/**
	 * True from the first restartTimer until onDestroy sets the timer to null.
	 */
	public boolean isReady() {
		return timer != null && fehleranalyzer != null;
	}

	/**
	 * Set by setOverrideAboId and consumed by the next holeDaten call that gets the lock.
	 */
	private boolean overrideAboId;
	/**
	 * Set only by initVdvCommon. VermStatusTask, holeFZListe and holeInitTableValues return early
	 * while it is null.
	 */
	private ESMService SendService;
	/**
	 * Clears the stop flag and calls holeDaten on the caller's thread, which blocks until the
	 * fetch ends. The period gate still applies unless ERROR_MODE is set.
	 */
	public void setOverrideAboId(boolean overrideAboId) {
		removeTimerFlag(TimerFlag.STOP_HOLEDATEN_TIMER);
		this.overrideAboId = overrideAboId;
		holeDaten();
	}

	/**
	 * A new runner per call, using the send service current at the time of the call.
	 */
	public void oediRueck(HLinie hLinie, Tag tag) {
		new OediRueckRunner(syteriaFactory, SendService).oediRueck(hLinie, tag);
	}

}
