/*
 * Runs the app's Android foreground service: it holds a partial wake lock and a persistent
 * notification, opens the socket connection and turns ActivityListener callbacks from activities
 * into timer-manager work, seller login and logout requests and vehicle assignments. onCreate
 * builds the shared status object, the timer manager and the network listener and moves the
 * service into the foreground. onStartCommand then registers the service with the signal manager,
 * queues timer flags and takes the wake lock. It either calls startSocketActions at once or leaves
 * the connection to the network listener's callbacks. The volatile status object carries the
 * service, internet and GPS flags for all these paths. activityShutdown tears the same pieces down
 * and sets the status to null, which onStartCommand and activityShutdown test before doing
 * anything.
 */
package de.syteria.androidutils.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import de.syteria.androidutils.AndroidRessourceToStringMap;
import de.syteria.androidutils.R;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.widgets.ToastRunnable;
import de.syteria.androidutils.service.gps.GpsManagerAndroid;
import de.syteria.androidutils.service.http.ESMSocket;
import de.syteria.androidutils.service.http.NetworkUtil;
import de.syteria.androidutils.service.http.TelegrammToFileManager;
import de.syteria.androidutils.startup.ESMInitImpl;
import de.syteria.androidutils.startup.MessageDialogActivity;
import de.syteria.androidutils.startup.StartupActivity;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.VerkaeuferPersister;
import de.syteria.utils.enums.ActivityCommand;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.http.DownloadProgressHandler;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.http.stammdaten.HoleAstStammdatenRunnable;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.signal.ActivityListener;
import de.syteria.utils.signal.DienstListener;
import de.syteria.utils.signal.StatusProperties;
import de.syteria.utils.tests.data.TestAuftragArt;
import de.syteria.utils.threads.NameableThreadFactory;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefObject;
import de.syteria.utils.xml.SyteriaVDVXML;
import de.syteria.utils.xml.VerkaeuferXMLBuilder;
import de.syteria.utils.xml.VerkaeuferXMLParser;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Uebergeordneter Dienst. Eine abgeleitete Klasse wird von den Apps als Hintergrunddienst genutzt.
 */
public abstract class ForegroundService extends Service implements ActivityListener {

    /**
     * In this class it is used only in string form as the notification channel id, giving "-1";
     * the foreground notification itself is posted under the literal id 1 in setUpForeground.
     */
    protected static int NOTIFICATION_ID = -1;
    /**
     * Set in onCreate to the factory tag plus the concrete class name, for example
     * "TAG_MyService". It is used as the log tag and the wake lock tag, and because it is static
     * the instance created last decides its value.
     */
    protected static String mTAG;
    /**
     * Replaced on every onStartCommand after the previous lock is released, and released again in
     * activityShutdown.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Read from the main thread, the network callbacks and the VDV init worker thread. Null means
     * onCreate failed before it was assigned, or activityShutdown has already run.
     */
    protected volatile StatusProperties currentStatus;
    protected ESMInit  esmInit    = null;
    protected ESMProtokoll protokoll;
    protected TimerManager timerManager;
    protected ESMService esmService;
    /**
     * Created in onCreate, started at the end of every onStartCommand and stopped in
     * activityShutdown; its start is idempotent while it is running.
     */
    protected NetworkListener networkStartListener;
    /**
     * Kept in a field so that activityShutdown can remove exactly the instance that onCreate
     * registered.
     */
    private SignalManager.SignalListener signalListener;
    /**
     * Non-null once setupEsmService has run. Networkavailable treats null as "no socket yet" and
     * calls startSocketActions; the exception path of startSocketActions and activityShutdown
     * reset it to null.
     */
    private ESMSocket connection;

    @Override
    public void onCreate() {
        super.onCreate();
        SyteriaLogger.getLogger().w("AAT","Starte Backgroundservice");
        // Android Initialisierung (EsmInit und SyteriaFactory)
        ESMInitImpl.getInstanceImpl().init(this,Build.VERSION.RELEASE);

        SyteriaFactory syteriaFactory = SyteriaFactory.getInstance();
        // Only NullPointerException is caught here. If it is thrown while reading the status
        // object, currentStatus stays null and the next onStartCommand stops the service; if it is
        // thrown later, the fields assigned so far are kept.
        try {
            currentStatus = syteriaFactory.getStatusObject();
            // Internet starts GREEN so that the first onStartCommand takes the direct
            // startSocketActions branch; the network listener started at the end of onStartCommand
            // then replaces it with the real state.
            currentStatus.setInternetStatus(StatusFlag.GREEN);
            currentStatus.setGpsStatus(StatusFlag.GREEN);
            // The service flag stays RED until onStartCommand moves it to YELLOW and finally to
            // GREEN.
            currentStatus.setServiceStatus(StatusFlag.RED);
            mTAG = syteriaFactory.TAG() + "_" + this.getClass().getSimpleName();
            protokoll = syteriaFactory.getProtokoll();
            // Both abstract hooks are called here, so a subclass must be able to answer them from
            // onCreate onward.
            timerManager = new TimerManager(currentStatus,getDienst(),getRequestAppender());
            timerManager.setupTimerPeriod();
            networkStartListener = new NetworkListener();
            // The notification first opens StartupActivity; the listener below points it at each
            // later pausable activity.
            setUpForeground(StartupActivity.class);

            signalListener = new SignalManager.SignalListener() {
                @Override
                public void activityChanged(Class<?> activityClass) {
                    // Null, the message dialog and any class that is not a SyteriaPausableActivity
                    // subtype are ignored, which makes the unchecked cast on the next line hold.
                    if (activityClass!= null && activityClass != MessageDialogActivity.class && SyteriaPausableActivity.class.isAssignableFrom(activityClass)) {
                        setUpForeground((Class<? extends SyteriaPausableActivity>) activityClass);
                    }
                }
                @Override // Nachricht an den Backgroundservice, die Activity ist am Ende. Wichtige Daten senden
                public void activityDoFinish() {
                    // The timer manager may still be null if onCreate failed before it was
                    // created.
                    if (timerManager != null) {
                        timerManager.sendeWichtigeDaten();
                    }
                }
            };
            // getSignalManager returns null when its lookup throws; the add call then throws
            // NullPointerException, which lands in the handler below.
            getSignalManager().add(signalListener);
        } catch (NullPointerException e) {
            // Retries the protocol lookup because the failure may have happened before protokoll
            // was assigned.
            if (syteriaFactory != null) {
                // Man kann es immerhin noch versuchen
                protokoll = syteriaFactory.getProtokoll();
            }
            if (protokoll != null) {
                protokoll.write(Stufe.IMMER,this.getClass(),
                        "OnCreate()", Kenn.PROG,
                        "Exception bei Dienststart - wurde Activity unsachgemäß beendet?", Typ.WARNUNG, e);
            }
            // Reports error -121 to the service listener, so that the activity side learns that
            // the service did not start; each lookup is null-checked because it may be the failed
            // part.
            final SignalManager signalmanager = getSignalManager();
            if (signalmanager != null) {
                DienstListener dienstListener = signalmanager.fromDienst();
                if (dienstListener != null) {
                    dienstListener.fehlerAufgetreten(DiensteFehler.FEHLER_NUMMER, -121, "Fehler beim Start des Terminal Dienstes");
                }
            }
        }
    }
    /**
     * Setzt den Hintergrundservice mit einer Notification, die auf die übergebene Activity verweist, in den Vordergrund.
     */
    private void setUpForeground(Class<? extends SyteriaPausableActivity> clazz) {
    	// The title comes from the app_name resource and the text appends " Hintergrund läuft!" to
    	// it.
    	String mTitle = this.getString(R.string.app_name);
    	String mNotificationText = mTitle + " Hintergrund läuft!";
    	if (clazz == null) {
    		clazz = StartupActivity.class;
    	}
    	SyteriaLogger.getLogger().d("AAT",clazz + " gesetzt");
        Intent notificationIntent = new Intent(this,clazz);
        // SINGLE_TOP together with CLEAR_TOP makes a tap reuse an existing instance of the target
        // activity and drop the activities above it instead of stacking a new copy. The intent
        // carries true under "fromNotification".
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("fromNotification",true);
        final PendingIntent pendingIntent;
        // From Android 12 (API 31) a PendingIntent must declare its mutability, so that branch
        // adds FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = createPendingIntent(notificationIntent);
        } else {
            pendingIntent = createPendingIntentLegacy(notificationIntent);
        }

        Notification.Builder builder;
        Notification notification;
        NotificationChannel channel;
        builder = new Notification.Builder(this);
        // From Android 8 (API 26) a notification needs a channel. The channel id is the string of
        // NOTIFICATION_ID and the importance is low, so no sound is played. Creating a channel
        // whose id already exists does not create a second one, which lets this method run on
        // every activity change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
            ForegroundServiceApiHelper.ensureChannelsSupported();
            channel = ForegroundServiceApiHelper.createChannel(Integer.toString(NOTIFICATION_ID), mNotificationText, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Terminal Background service");
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(Integer.toString(NOTIFICATION_ID));
        }
        builder.setContentTitle(mTitle);
        builder.setContentText(mNotificationText);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_stat);
        builder.setTicker("Ticker Text");
        notification = builder.build();
        // Calling startForeground again with the same id replaces the posted notification. This is
        // how an activity change retargets the notification's tap action without posting a second
        // one.
        startForeground(1, notification);
    }
	
	private PendingIntent createPendingIntentLegacy(final Intent notificationIntent) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing pending intent and
		// replaces its extras instead of creating a new one.
		return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createPendingIntent(final Intent notificationIntent) {
		return PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Returns the factory's signal manager. When the lookup throws, it logs the failure, sleeps
	 * two seconds on the calling thread (the main thread for lifecycle calls) and returns null, so
	 * callers must handle a null result.
	 */
	public SignalManager getSignalManager() {
        SignalManager signalManager = null;
        try {
            signalManager = SyteriaFactory.getInstance().getSignalManager();
        } catch (Exception e) {
            if (protokoll != null) {
                protokoll.write(Stufe.LEVEL3, getClass(), "getSignalManager", Kenn.PROG, "Fehler in getSignalManager(); Breche Start ab!", Typ.FEHLER, e);
            } else {
                SyteriaLogger.getLogger().e(mTAG,"Exception bei getSignalManager! Protokoll ist null!?", e);
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                protokoll.write(Stufe.LEVEL3, getClass(), "getSignalManager", Kenn.PROG, "Fehler in getSignalManager!", Typ.FEHLER, e);
            }
        }
        return signalManager;
    }
    
    /**
     * Identifies this service to the timer manager, the GPS manager and the subscription deletion
     * in the VDV common data.
     */
    abstract protected DienstKennung getDienst();
    /**
     * Passed unchanged into the TimerManager constructor during onCreate.
     */
    abstract protected HoleDatenRunnable.RequestAppender getRequestAppender();

    @Override 
    public int onStartCommand (Intent intentParameter, int flags, int startId) {
        Intent intent = null;
        // Android passes a null intent when it recreates a sticky service after killing it, so a
        // substitute intent aimed at StartupActivity is used.
        if (intentParameter == null) {
            protokoll.write(Stufe.LEVEL1,getClass(), "onStartCommand", Kenn.PROG, "Starte StartupActivity weil der übergeben intent null ist", Typ.MELDUNG, null);
            intent = new Intent(this.getApplicationContext(),StartupActivity.class);
        } else {
            intent = intentParameter;
        }

        SyteriaLogger.getLogger().d("RUNNER : ","\nPERFORMING....");
        // The intent must name an explicit component; for an implicit intent requireNonNull throws
        // here.
        SyteriaLogger.getLogger().d("AAT","INTENT = " + Objects.requireNonNull(intent.getComponent()).getClassName());
        // A null status means onCreate failed. The service stops itself and returns
        // START_NOT_STICKY so that Android does not keep recreating it.
        if (currentStatus == null) {
            this.stopSelf(startId);
            return Service.START_NOT_STICKY;
        } else {
            currentStatus.setServiceStatus(StatusFlag.YELLOW);
        }
        SyteriaLogger.getLogger().i(mTAG," Thread Name:" +  Thread.currentThread().getName());
        // These are fetched here rather than in onCreate; startSocketActions and every later
        // request path depend on them being set.
        esmService = SyteriaFactory.getInstance().getESMService();
        esmInit = ESMInit.getInstance();

        // Anmeldung an den signalManager
        SignalManager signalmanager = getSignalManager();
        // Makes this service receive the ActivityListener callbacks below; activityShutdown
        // removes it again.
        signalmanager.add(this);

        // The fixed flag and the intent's flags are queued before the socket work starts. After a
        // successful init, startSocketActions calls clearTimerFlags and then re-applies only the
        // intent's extras.
        final TimerFlag timerFlagA = TimerFlag.SETUP_TERMINAL_ON_START;
        TimerManager.addTimerFlag(timerFlagA);

        handleIntentExtras(intent);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A new lock replaces the field on every start command. The previous lock is released
        // first, so activityShutdown only has to release the lock currently held in the field.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTAG);
        // 360 Tage
        wakeLock.acquire(31104000000L);

        // The internet flag goes to YELLOW while connecting. startSocketActions sets it to RED on
        // an exception, and the network listener sets it to GREEN or RED once it checks the active
        // network.
        if (currentStatus.getInternetStatus() == StatusFlag.GREEN) {
            protokoll.write(Stufe.LEVEL3, getClass(), "onStartCommand", Kenn.PROG, "running startSocketActions...", Typ.MELDUNG, null);
            currentStatus.setInternetStatus(StatusFlag.YELLOW);
            startSocketActions(intent);
            protokoll.write(Stufe.LEVEL3, getClass(), "onStartCommand", Kenn.PROG, "startSocketActions finished", Typ.MELDUNG, null);
        } else {
            // Offline case: error 510 goes to the service listener. The init table values are then
            // fetched on the next Networkavailable call, unless the app status is still
            // INSTALLING.
            DienstListener dienstListener = getSignalManager().fromDienst();
            dienstListener.fehlerAufgetreten(DiensteFehler.FEHLER_NUMMER,510,null);
            networkStartListener.setFetchInitTableValues(AppStatus.INSTALLING != esmInit.getStatus());
        }

        // Starts GPS only if it is requested and the GPS manager is not yet initialised, so
        // repeated start commands do not initialise it twice.
        startGpsBackgroundService();

        // start returns at once if the listener is already running, so repeated start commands do
        // not register the callback twice.
        networkStartListener.start();

        currentStatus.setServiceStatus(StatusFlag.GREEN);
        ServiceManagerAndroid.getInstance().setStarted(true);

        // START_STICKY asks Android to recreate the service after it is killed; that restart
        // arrives with the null intent handled above.
        return Service.START_STICKY;
    }

    /**
     * Nothing is torn down here; all cleanup is in activityShutdown, which an activity triggers
     * through the signal manager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Of the extras, only the "TimerFlag" string array is read.
     */
    private void handleIntentExtras(final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            handleExtraTimerFlags(extras);
        }
    }

    /**
     * Called from onStartCommand with its intent and from Networkavailable with null. result.get()
     * blocks the calling thread until the VDV init finishes, and that thread is the main thread
     * for onStartCommand and for callbacks delivered through the main-looper handler.
     */
    private void startSocketActions(final Intent intent) {
        try {
            // Must run first: it creates the socket that the next block configures, and it makes
            // that socket the esmService sender used by the init.
            setupEsmService();

            // Alle Telegramme im lokalen Speicher ablegen
            try {
                // Sent and received telegrams are written below the app's private files directory.
                // A failure is only logged, and the socket then works without that storage.
                TelegrammToFileManager toFileManager = new TelegrammToFileManager(getApplicationContext().getFilesDir());
                connection.setStoreAllTelegramms(toFileManager);
            } catch (Exception e) {
                SyteriaLogger.getLogger().e(mTAG, "Konnte TelegrammToFileManager nicht starten!", e);
            }
            
            final ServiceVDVCommonInit vdvCommonInit = new ServiceVDVCommonInit();

            NameableThreadFactory threadFactory = new NameableThreadFactory();
            threadFactory.setNextThreadName(ServiceVDVCommonInit.class.getSimpleName());
            // A new single-thread executor is used for each call, and its thread carries the
            // callable's class name so that it can be recognised in thread dumps.
            ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);
            Future<Boolean> result = executor.submit(vdvCommonInit);
            Boolean initOK = result.get();
            executor.shutdown();
            // If the init returns false, only the service flag goes RED and connection stays set,
            // so Networkavailable will not retry. Only an exception resets connection to null.
            if (initOK) {
                timerManager.clearTimerFlags();
                if (intent != null) {
                    handleIntentExtras(intent);
                }
                timerManager.restartTimer(3000);
                // Import-Datei im Download-Ordner
                File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File importFile = new File(downloadFolder, "hole_daten.xml");
                timerManager.startFileImportTask(importFile);
            } else {
                currentStatus.setServiceStatus(StatusFlag.RED);
            }

        } catch (Exception e) {
            // Any failure, including an ExecutionException from the worker, turns both flags RED
            // and stops the timers. It also sets connection to null, so the next Networkavailable
            // call starts the socket actions again.
            protokoll.write(Stufe.IMMER, this.getClass(), "startSocketActions()", Kenn.PROG, "Exception:", Typ.FEHLER, e);
            currentStatus.setServiceStatus(StatusFlag.RED);
            currentStatus.setInternetStatus(StatusFlag.RED);
            timerManager.stopTimers();
            connection = null;
        }
    }

    /** Startet das Ortungssystem, sofern angefordert und im Moment nicht initialisiert.
     */
    public void startGpsBackgroundService() {
    	GpsManagerAndroid gpsManager = GpsManagerAndroid.getInstance();
        if (esmInit.isGpsRequested() && gpsManager.initNotOk()) {
            // The GPS service listener from the signal manager is attached to whatever init
            // returns, so location updates reach the activities.
            gpsManager.init(this, currentStatus, getDienst()).addListener(getSignalManager().fromGps());
        }
    }

    /**
     * Each name must match a TimerFlag constant exactly; otherwise valueOf throws
     * IllegalArgumentException, which is not caught here. A missing array is treated as empty.
     * addTimerFlag is static, so the flags go to state shared by every TimerManager.
     */
    private void handleExtraTimerFlags(final Bundle extras) {
        String[] timerFlagNamen = extras.getStringArray("TimerFlag");
        if (timerFlagNamen == null) {
            timerFlagNamen = new String[0];
        }
        for (String timerFlagName : timerFlagNamen) {
            final TimerFlag tfFromIntent = TimerFlag.valueOf(timerFlagName);
            TimerManager.addTimerFlag(tfFromIntent);
        }
    }

    
    /**Wird von startSocketActions() aufgerufen */
    private void setupEsmService() {
    	// A new socket is created on each call and bound to the shared status object. esmService
    	// must already be set, which onStartCommand does before it calls startSocketActions.
    	connection = new ESMSocket(currentStatus);
        esmService.setSender(connection);
	}

	@Override
    public void activityIstMobileZentrale(boolean besserSeinLassen) {
        // When comdis is active, the vehicle list is fetched and the automatic reload is skipped.
        // Otherwise the flag decides whether the vehicle list is fetched, and the reload always
        // runs. For example, a false flag outside comdis gives only holeDaten.
        if (besserSeinLassen || SyteriaFactory.iscomdis()) {
            timerManager.holeFZListe();
        }
        timerManager.setupTimerPeriod();
        if (!SyteriaFactory.iscomdis()) {
            timerManager.holeDaten(); // Autoreload
        }
    }

    @Override
    public void activityFahrerBestaetigtAuftrag(int auftragPs, String vdvServer) {
        timerManager.activityFahrerBestaetigtAuftrag(auftragPs, vdvServer);
    }

    /**
     * Verspätete FZ-Zuweisung für zuzuweisende Aufträge, deren Ende höchstens eine Stunde zurückliegt.
     */
    @Override
    public void verspaeteteFzZuweisung() {
        PersisterFactory persisterFactory = PersisterFactory.getInstance();
        AuftragPersister ap = persisterFactory.getAuftragPersister();
        // The deadline is the order end plus one hour. With an end of 10:00, the order is handled
        // at 10:30 but skipped at 11:15. An order with a vehicle gets a vehicle assignment; with
        // no vehicle, only order number 0 goes through the driver confirmation, and any other
        // order is left unchanged.
        for (Auftrag a : ap.getzuzuweisendeAuftraege()) {
            Calendar ende = a.getAuftragEnde();
            ende.add(Calendar.HOUR_OF_DAY, 1);
            if (ESMFormat.now().before(ende)) {
                protokoll.write(Stufe.IMMER,getClass(),"verspaeteteFzZuweisung", Kenn.PROG,
                        "Starte verspätete FZ-Zuweisung",Typ.MELDUNG,a.getAuftragPs(),a.getVdvServer(),null);
                if (a.getFzPs()>0 ) {
                    activityFahrzeugZuweisung(a.getAuftragPs(), a.getFzPs(), a.getVdvServer());
                } else if (a.getAuftragPs() == 0) {
                    activityFahrerBestaetigtAuftrag(a.getAuftragPs(), a.getVdvServer());
                }
            }
        }
    }

    @Override
    public void activityLogin(int verkaeuferNummer, int verkaeuferPin) {

        ESMInit esmInit = ESMInit.getInstance();
        String[] vdvServer = esmInit.getVDVServerNames();
        // Exactly one non-blank VDV server name must be configured; an empty array also fails this
        // test. The method then returns after logging, and the listener is not notified.
        if (vdvServer.length != 1 || vdvServer[0].isBlank()) {
            protokoll.write(Stufe.IMMER,getClass(),"activityLogin(...)",Kenn.PROG,
                    "Ziel unklar: Es gibt mehr als einen VDVServer!",Typ.FEHLER, null);
            return;
        }
        String vdvServerID = vdvServer[0];

        try {
            // The request carries the seller number, the PIN, the current time as the
            // authentication time and the single server id.
            Verkaeufer verkaeufer = new Verkaeufer();
            verkaeufer.setVerkaeuferNummer(verkaeuferNummer);
            verkaeufer.setVerkaeuferPin(verkaeuferPin);
            verkaeufer.setVerkaeuferAuthAnm(ESMFormat.now());
            verkaeufer.setVdvServerID(vdvServerID);

            VerkaeuferXMLBuilder xmlBuilder = new VerkaeuferXMLBuilder(SyteriaFactory.getInstance().getXmlSerializer());
            xmlBuilder.addDataObject(verkaeufer);
            String xmlRequest = xmlBuilder.getXml();

            // Für eine Protokollierung (in verschiedener Stufe) anlegen
            StringBuilder protokollBuilder = new StringBuilder();
            
            if (xmlRequest != null && !xmlRequest.isBlank()) {
                ResponseObject responseObject = esmService.sendRead(AnfrageTyp.VerkaeuferAuth, xmlRequest, verkaeufer.getVdvServerID(), esmInit.getCommServerHost(), esmInit.getCommServerPort(), esmInit.getVersionStr(), false, null, protokollBuilder);
                
                HttpXmlErgebnisEnum externGelesenesVerkaeuferAuthEnum = responseObject.getFormalePruefungErgebnis();
                int fehlerNummer = responseObject.getFehlernummer();
                String fehlerText = responseObject.getFehlerAnwenderText();
                
                VerkaeuferPersister vp = PersisterFactory.getInstance().getVerkaeuferPersister();
                String message = "";
                // Only a formally valid response with error number 0 counts as a successful login.
                if (externGelesenesVerkaeuferAuthEnum == HttpXmlErgebnisEnum.ok && fehlerNummer == 0) {
                    String responseXML = responseObject.getContent();
                    VerkaeuferXMLParser xmlparser = new VerkaeuferXMLParser(responseXML);
                    Map<String, String> values = xmlparser.getValues();
                    if (values != null) {
                        String vname = getOrDefault(values,"VerkaeuferName",""); 
                        String vvorname = getOrDefault(values,"VerkaeuferVorname","");
                        // Missing ids fall back to "-1". A value that is not a number makes
                        // parseInt throw, and the outer catch then logs "XMLFehler" without
                        // notifying the listener.
                        verkaeufer.setVerkaeuferAuthAPs(Integer.parseInt(getOrDefault(values,"VerkaeuferAuthAPs","-1")));
                        verkaeufer.setVerkaeuferPs(Integer.parseInt(getOrDefault(values, "VerkaeuferID", "-1")));
                        verkaeufer.setVerkaeuferVorname(vvorname);
                        verkaeufer.setVerkaeuferName(vname);
                        // If the parser yields no value map, nothing is stored, but the listener
                        // below is still told that the login succeeded with error number 0.
                        vp.insert(verkaeufer);
                    
                        protokoll.write(Stufe.IMMER,getClass(),"activityLogin(...)",Kenn.PROG,
                                "Verkäufer "+verkaeuferNummer+": "+vvorname+" "+vname+" erfolgreich angemeldet", null);
                    }
                } else if(fehlerNummer == 311 && verkaeufer.getVerkaeuferPin() == 999999) {
                    // Musterlogin mit PIN 999999
                    verkaeufer.setVerkaeuferAuthAPs(-1);
                    // The sample login is stored with the largest int as the seller id and with
                    // the sample-login marker set. The listener receives error number 311 and an
                    // empty message.
                    verkaeufer.setVerkaeuferPs(Integer.MAX_VALUE);
                    verkaeufer.setVerkaeuferMusterLogin(1);
                    verkaeufer.setVerkaeuferVorname("Max");
                    verkaeufer.setVerkaeuferName("Mustermann");
                    vp.insert(verkaeufer);
                } else {
                    if (fehlerText.isBlank()) {
                        message = "Unbekannter Fehler.";
                    } else {
                        // For example, number 42 with the text "Pin falsch" gives "Fehler 42: Pin
                        // falsch".
                        message = "Fehler " + fehlerNummer + ": " + fehlerText;
                    }
                    protokoll.write(Stufe.IMMER,getClass(),"activityLogin(...)",Kenn.PROG, message, Typ.FEHLER, null);
                }
                // Reached for each of the three response outcomes, but not for an empty request or
                // when an exception is thrown.
                getSignalManager().fromDienst().verkaeuferangemeldet(verkaeufer, fehlerNummer, message);
            } else {
                protokoll.write(Stufe.IMMER,getClass(),"activityLogin(...)",Kenn.PROG, "Leere Anfrage", Typ.FEHLER, null);
            }
        } catch (Exception e) {
            protokoll.write(Stufe.IMMER,getClass(),"activityLogin(...)",Kenn.PROG, "XMLFehler", Typ.FEHLER, e);
        }
    }

    /**
     * Map.getOrDefault ist erst ab API 24 verfügbar.
     */
    private String getOrDefault(Map<String, String> map, String key,String defaultValue) {
        String value;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            value = map.getOrDefault(key, defaultValue);
        } else {
            value = map.get(key);
            if (value == null && !map.containsKey(key)) {
                value = defaultValue;
            }
        }
        return value;
    }

    @Override
    public void activityLogout(Verkaeufer verkaeufer) {
        activityLogout(verkaeufer, null);
    }

    @Override
    public void activityLogout(Verkaeufer verkaeufer, CountDownLatch latch) {
        ESMInit esmInit = ESMInit.getInstance();
        String[] vdvServerNames = esmInit.getVDVServerNames();

        String vdvServerId = verkaeufer.getVdvServerID();
        int verkaeuferNummer = verkaeufer.getVerkaeuferNummer();
        String verkaeuferVorname = verkaeufer.getVerkaeuferVorname();
        String verkaeuferName = verkaeufer.getVerkaeuferName();
        if (vdvServerNames.length != 1 || vdvServerNames[0].isBlank()) {
            protokoll.write(Stufe.IMMER,getClass(),"activityLogout(...)",Kenn.PROG,
                    "Ziel unklar: Es gibt mehr als einen VDVServer!",Typ.FEHLER, null);
        } else {
            // A seller without a server id falls back to the one configured server.
            if (vdvServerId==null || vdvServerId.isBlank()) {
                vdvServerId = vdvServerNames[0];
            }
            try {
                VerkaeuferXMLBuilder xmlBuilder = new VerkaeuferXMLBuilder(SyteriaFactory.getInstance().getXmlSerializer());
                // Unlike login, the seller number is sent negated, so 1234 is sent as -1234. The
                // negation stays on the passed object, which is what updateLogOff and the listener
                // receive; the local copy keeps 1234 for the log text.
                verkaeufer.setVerkaeuferNummer(-verkaeufer.getVerkaeuferNummer());
                xmlBuilder.addDataObject(verkaeufer);
                String xmlRequest = xmlBuilder.getXml();

                // Für eine Protokollierung (in verschiedener Stufe) anlegen
                StringBuilder protokollBuilder = new StringBuilder();
                
                if (xmlRequest != null && !xmlRequest.isBlank()) {
                    ResponseObject responseObject = esmService.sendRead(AnfrageTyp.VerkaeuferAuth,
                            xmlRequest,
                            vdvServerId,
                            esmInit.getCommServerHost(),
                            esmInit.getCommServerPort(),
                            esmInit.getVersionStr(),
                            false, null, protokollBuilder);

                    HttpXmlErgebnisEnum externGelesenesVerkaeuferAuthEnum;
                    externGelesenesVerkaeuferAuthEnum = responseObject.getFormalePruefungErgebnis();
                    int fehlerNummer = responseObject.getFehlernummer();
                    String fehlerText = responseObject.getFehlerAnwenderText();
                    String message = "";
                    // Success updates the stored seller's logoff. Any other outcome is only logged
                    // as a warning, and the listener is told in both cases.
                    if (externGelesenesVerkaeuferAuthEnum == HttpXmlErgebnisEnum.ok && fehlerNummer == 0) {

                        VerkaeuferPersister vp = PersisterFactory.getInstance().getVerkaeuferPersister();
                        vp.updateLogOff(verkaeufer);
                        protokoll.write(Stufe.IMMER,getClass(),"activityLogout(...)",Kenn.PROG,
                                "Verkäufer "+verkaeuferNummer+
                                ": "+verkaeuferVorname+" "+
                                verkaeuferName+" erfolgreich abgemeldet", null);
                    } else {
                        if (fehlerText.isBlank()) {
                            message = "Unbekanter Fehler.";
                        } else { message = "Fehler " + fehlerNummer + ": " + fehlerText; }
                        protokoll.write(Stufe.LEVEL1,getClass(),"activityLogout(...)",Kenn.PROG, message, Typ.WARNUNG, null);
                    }
                    getSignalManager().fromDienst().verkaeuferabgemeldet(verkaeufer, fehlerNummer, message);
                    
                } else {
                    protokoll.write(Stufe.LEVEL2,getClass(),"activityLogout(...)",Kenn.PROG, "Leere Anfrage", Typ.FEHLER, null);
                }
            } catch (Exception e) {
                protokoll.write(Stufe.LEVEL3,getClass(),"activityLogout(...)",Kenn.PROG, "XMLFehler", Typ.FEHLER, e);
            }
        }
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void activityFahrzeugZuweisung(int auftragPs, int fzPs, String vdvServer) {
        AuftragStatus auftragStatus;
        AuftragUeberStatus auftragUeberStatus;
        
        PersisterFactory persisterFactory = PersisterFactory.getInstance();
        AuftragPersister ap = persisterFactory.getAuftragPersister();
        Auftrag auftrag = ap.getAuftragById(auftragPs, vdvServer);

        Fahrzeug fzObj;
        ResponseObject responseObject = null;

        auftragStatus = auftrag.getAuftragStatus();
        
        StringBuilder infoMessage = new StringBuilder(); // Es wird entweder infoMessage oder fehlerMessage gefüllt
        
        Calendar erledigungZeitpunkt = ESMFormat.now();
        
        // A local order uses the vehicle registered for this device's id and overrides the passed
        // vehicle id. No request is sent, so responseObject stays null and the error block below
        // is skipped.
        if (auftragStatus == AuftragStatus.L) { // ===== Lokal === 
            fzObj = PersisterFactory.getInstance().getFahrzeugPersister().getFZ(esmInit.getGeraeteID().toString(),vdvServer);
            fzPs = fzObj.getFzPs();
     
        } else { // ==== Nicht Lokale Bestellungen ========
            // Bestellung an Zentrale
            fzObj = persisterFactory.getFahrzeugPersister().getFZ(fzPs,vdvServer);
            
            boolean storniert = false;
            
            // A non-local order sends a non-cancelling vehicle assignment for the passed vehicle
            // id to the central server, addressed through the mobile central company device id.
            String xmlFzVerm = SyteriaVDVXML.XmlFZVerm(auftrag.getAuftragPs(), storniert, auftrag.getAuftragVersand(), fzPs);
            String xmlRequest = SyteriaVDVXML.XmlAnfrageVermFZ(esmInit.getMobileZentraleUnternehmerGeraeteId(), xmlFzVerm);
            // Für eine Protokollierung (in verschiedener Stufe) anlegen
            StringBuilder protokollBuilder = new StringBuilder();

            responseObject = esmService.sendRead(	AnfrageTyp.VermFZ,
                    xmlRequest,
                    auftrag.getVdvServer(),
                    esmInit.getCommServerHost(),
                    esmInit.getCommServerPort(),
                    esmInit.getVersionStr(),
                    false, null, protokollBuilder );
        }
        // Behandlung eigenes Fahrzeug !
        if (fzPs == -1 ){ // Bestellung aufgehoben
            auftragStatus = AuftragStatus.DI;
            auftragUeberStatus = AuftragUeberStatus.MINUS;
            infoMessage.append("Fz-Zuordnung aufgehoben");
        } else if (fzObj.isEigenesFahrzeug()) {
            if (auftrag.getAuftragStatus() != AuftragStatus.L) {
                auftragStatus = AuftragStatus.BLANC;
                infoMessage.append("Zuweisung Auftrag ").append(auftragPs).append(" durch ").append(SyteriaFactory.getInstance().getProgname()).append(" an eigenes Fahrzeug wird gesendet.");
                
            } else {
                infoMessage.append("Stornierung des Auftrages (").append(auftragPs).append(") bestätigt.");
            }
            // DU steht für die Dienstübersicht
            auftragUeberStatus = AuftragUeberStatus.DU;
        } else { // Fremdfahrzeug zugewiesen
            auftragStatus = AuftragStatus.BLANC;
            auftragUeberStatus = AuftragUeberStatus.MINUS;
            infoMessage.append("Zuweisung Auftrag ").append(auftragPs).append(" an Fahrzeug \"").append(fzObj.getFzNr()).append("\" wird gesendet.");
        }
        
        protokoll.write(Stufe.IMMER,
                this.getClass(),
                "activityFahrzeugZuweisung",
                Kenn.PROG,
                infoMessage.toString(),
                Typ.MELDUNG, auftragPs,
                vdvServer,
                null);
        // Only the formal result is checked here; a formally valid response with a nonzero error
        // number is not handled in this block.
        if (responseObject!= null && responseObject.getFormalePruefungErgebnis() != HttpXmlErgebnisEnum.ok ) {
            // Fehlercode und Fehlertext anzeigen
            int fehlerNummer = responseObject.getFehlernummer();
            String fehlerMessage = "";
            String grund="";
            // Number 510 takes its reason from the msg_no_internet resource. Another nonzero
            // number gives, for example, " FehlerNr: 7 FehlerText: x". Zero gives "
            // Dispo-Änderung?".
            if (fehlerNummer == 510) {
                Resources appResources = getResources();
                CharSequence msg = appResources.getText(R.string.msg_no_internet);
                grund += msg;
            } else {
                if (responseObject.getFehlernummer() != 0) {
                    grund = " FehlerNr: " + responseObject.getFehlernummer() + " FehlerText: " + responseObject.getFehlerText();
                } else grund=" Dispo-Änderung?";
            }
            // In these two variants the user sees a long toast, posted to the main looper because
            // this may run off the main thread, followed by a manual refresh. fehlerMessage stays
            // empty, so the warning logged below has no text.
            if (SyteriaFactory.isoedi() || SyteriaFactory.iscomdis()) {
                // Benutzer informieren
                Handler mainHandler = new Handler(Looper.getMainLooper());
                String fehlerText = responseObject.getFehlerText();
                Runnable myRunnable = () -> {
                    ToastRunnable tr = new ToastRunnable(this);
                    tr.setTextAndDuration("Konnte Auftrag nicht zuweisen \n" + fehlerText, Toast.LENGTH_LONG);
                    tr.setDuration(5000);
                    tr.run();
                };
                mainHandler.post(myRunnable);
                // Aktualisierung durchführen
                activityManuelleAktualisierung();
                
            } else {
                // Otherwise the reason is only logged, and the completion time is set to a fixed
                // placeholder instead of the current time.
                fehlerMessage = "Fz Zuweisung wird an Fahrzeug "+fzObj.getFzNr() + " übermittelt, sobald der Fehler behoben ist. Fehler: " + grund;
                // Erledigungszeitpunkt auf Platzhalterdatum setzen
                erledigungZeitpunkt.set(1980, 0, 1, 0, 0, 0);
            }
            protokoll.write(Stufe.IMMER,getClass(),"activityFahrzeugZuweisung",Kenn.PROG, fehlerMessage,Typ.WARNUNG, auftragPs,vdvServer,null);

        }
        
        // The listener is told only when the persister reports that it changed the order.
        if (ap.setAuftragFahrzeug(auftrag, fzObj, auftragStatus, auftragUeberStatus,erledigungZeitpunkt)) {
            // Update im Dienst
            getSignalManager().fromDienst().auftragGeaendert(auftragPs,vdvServer);
        } else {
            protokoll.write(Stufe.LEVEL2,getClass(),"activityFahrzeugZuweisung", Kenn.PROG,
                    "Keine Änderung.",Typ.MELDUNG,null);
        }
    }

    @Override
    public void activityShutdown() {
        SyteriaLogger.getLogger().d(mTAG+"activityShutdown", "Hintergrunddienst wird heruntergefahren...");
        
        // Clearing the status below makes a second call return here without doing anything.
        if (currentStatus == null) return;

        protokoll.write(Stufe.LEVEL3, this.getClass(), "activityShutdown()", Kenn.PROG, this.getClass().getSimpleName() + " destroying!", null);

        stopGpsBackgroundService();

        timerManager.onDestroy();

        if (connection != null) {
            connection.setClosed(true);
            connection = null;
        }

        networkStartListener.stop();

        getSignalManager().remove(signalListener);
        // Undoes the registration of onStartCommand.
        getSignalManager().remove(this);

        SyteriaLogger.getLogger().i(mTAG," Thread Name:" +  Thread.currentThread().getName());

        ServiceManagerAndroid.getInstance().setStarted(false);

        protokoll.write(Stufe.IMMER,this.getClass(),"activityShutdown()",Kenn.PROG, "App beendet!",null);

        // The int-flag form of stopForeground exists from Android 7 (API 24); older versions use
        // the boolean form, which also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ForegroundServiceApiHelper.stopForeground(this, Service.STOP_FOREGROUND_REMOVE);
        } else {
            this.stopForeground(true);
        }

        // Service beenden
        currentStatus.setServiceStatus(StatusFlag.RED);
        // Null marks this instance as shut down, for the check at the start of this method and for
        // onStartCommand.
        currentStatus = null;
        
        NotificationManager nm = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the foreground one.
        nm.cancelAll();
        wakeLock.release();
        this.stopSelf();
    }

    @Override
    public void activityManuelleAktualisierung() {
        // A manual refresh runs only after the timer manager is ready and the service flag is
        // GREEN; otherwise both values are logged as an error.
        if (timerManager.isReady() && currentStatus.getServiceStatus() == StatusFlag.GREEN) {
            try {
                // The timer manager is reset before the fetch, so the refresh starts from a fresh
                // state rather than waiting for the next regular tick.
                this.resetTimerManager();
                timerManager.holeDaten();
            } catch (Exception e) {
                protokoll.write(Stufe.LEVEL1,this.getClass(), "activityManuelleAktualisierung()", Kenn.PROG, "Exception in TelegrammService.onStartCommand.restartTimer():", Typ.FEHLER, e);
            }

        } else {
            protokoll.write(Stufe.LEVEL1,this.getClass(), "activityManuelleAktualisierung", Kenn.PROG,
                    "Manuelle Aktualisiertung, bevor TimerManager fertig initialisiert ist. timerManager.isReady()="+timerManager.isReady()+"; ServiceStatus="+currentStatus.getServiceStatus(), Typ.FEHLER, null);
        }
    }

    public void resetTimerManager() {
        timerManager.reset();
    }

    @Override
    public boolean isGpsAktiviert() {
        StatusFlag status;
        // Mirrors the GPS manager's activation into the shared status object, so the status
        // display follows every query.
        if (GpsManagerAndroid.getInstance().isAktiviert()) {
            status = StatusFlag.GREEN;
        } else {
            status = StatusFlag.RED;
        }
        currentStatus.setGpsStatus(status);
        return (status == StatusFlag.GREEN);
    }

    @Override
    public void executeCommand(ActivityCommand command) {
        DownloadProgressHandler holeStammdatenHandler;
        // Some commands carry an argument in command.o, which is cast according to the command.
        switch (command) {
        case HoleStammdaten:
            holeStammdatenHandler = null;
            try {
                // A payload of the wrong type is logged, and the download then runs without
                // progress reporting; a null payload casts to a null handler without an error.
                holeStammdatenHandler = (DownloadProgressHandler) command.o;
            } catch(Exception e) {
                protokoll.write(Stufe.LEVEL1, this.getClass(), Kenn.PROG, "Fortschritt bei Stammdaten kann nicht angezeigt werden, Handler nicht gefunden.", Typ.WARNUNG, e);
            }
            holeStammdaten(holeStammdatenHandler);
            break;
        case TestAuftragGenerieren:
            generateTestAuftrag();
            break;
        case TestVorschauGenerieren:
            generateTestVorschau();
            break;
        case TestPauseGenerieren:
            generateTestPause();
            break;
        case LiefereVdvCommon:
            // The caller passes a ByRefObject and reads the VDV common object from it after this
            // returns; any other payload, including null, is ignored.
            if (command.o instanceof ByRefObject) {
                ((ByRefObject)command.o).setObject(timerManager.getVdvCommon());
                System.out.println();
            }
            break;
        case HoleInitTableValues:
            if (currentStatus.getInternetStatus() == StatusFlag.GREEN) {
                holeInitTableValues();
            } else {
                // Fake AnfrageFertig, damit es draußen mit Anzeigen der letzten Ergebnisse weitergeht
                getSignalManager().fromDienst().anfrageFertig(AnfrageTyp.ConfigInfo);
            }
            break;
        case UebersteuereAboId:
            // From here on the timer manager uses the override subscription flag; the log records
            // the current subscription id.
            timerManager.setOverrideAboId(true);
            protokoll.write(new ESMProtokollEntry.Build(Stufe.IMMER,getClass(),"Benutzer hat Abo übernommen ("+ esmInit.getAboID()+ ")").build());
            break;
        default:
            break;
        }
    }


    @Override
    public void activityStartGpsOrtungsSystemForAuftrag(int auftragPs,String vdvServer) {
        // Hier nichts zu tun
    }

    @Override
    public void stoppeFahrt (HLinie linie,AusFahrt fahrt) {
        timerManager.getVdvCommon().aboLoeschen(getDienst());
    }

    @Override
    public void aboloeschen() {
        timerManager.getVdvCommon().aboLoeschen(getDienst());
    }


    /**
     * The fetch reports each changed init value to the listener. A change of the GPS key starts or
     * stops GPS on the main looper, whatever thread fires the event.
     */
    protected void holeInitTableValues() {
    	PropertyChangeListener l = evt -> {
            if (evt.getPropertyName().equals(InitKey.PPC_mitGPS.name())) {
                if (Boolean.TRUE.equals(evt.getNewValue())) {
                    new Handler(getMainLooper()).post(this::startGpsBackgroundService);
                } else {
                    new Handler(getMainLooper()).post(this::stopGpsBackgroundService);
                }
            }
        };
        timerManager.holeInitTableValues(l);
    }

    protected void holeStammdaten(DownloadProgressHandler handler) {
        final ByRefBoolean brb = new ByRefBoolean(false);
        // Reads the tariff-data init flag into the holder. The master-data update runs if that
        // flag is true or in the oedi variant.
        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.PPC_Tarifdaten,brb);

        // The local variable shadows the signalListener field; it is the service listener that
        // receives completion and error reports.
        DienstListener signalListener = getSignalManager().fromDienst();

        if (brb.isTrue() || SyteriaFactory.isoedi()) {
            try {
                // Ressourcen angeben
                HashMap<HoleAstStammdatenRunnable.StringKey, CharSequence> vdvResultMap = new HashMap<>();
                AndroidRessourceToStringMap tsm = new AndroidRessourceToStringMap(vdvResultMap);
                tsm.processResources(this.getResources());

                // Statistik
                ActivityManager mgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                mgr.getMemoryInfo(memoryInfo);
                Runnable runnable = getHoleStammdatenRunnable(vdvResultMap, handler);

                // The timer manager runs the runnable that the subclass built.
                timerManager.holeStammdatenUpdate(runnable);
            } catch (InterruptedException | ExecutionException e) {
                // On failure, error -126 is reported and all four request types are marked
                // finished, the same as in the skip branch below, so that callers waiting for them
                // can continue.
                protokoll.write(Stufe.LEVEL1, this.getClass(), "holeStammdaten", Kenn.PROG, "Fehler in holeStammdaten!", Typ.FEHLER, e);
                signalListener.fehlerAufgetreten(DiensteFehler.XML_TEXT, -126, "Fehler bei Stammdatenabgleich");
                signalListener.anfrageFertig(AnfrageTyp.ZoneEpocheInfo);
                signalListener.anfrageFertig(AnfrageTyp.TarifEpocheInfo);
                signalListener.anfrageFertig(AnfrageTyp.HstInfo);
                signalListener.anfrageFertig(AnfrageTyp.FahrplanInfo);
            }
        } else {
            // Master data is not needed, so the four requests are reported as finished without any
            // download.
            signalListener.anfrageFertig(AnfrageTyp.ZoneEpocheInfo);
            signalListener.anfrageFertig(AnfrageTyp.TarifEpocheInfo);
            signalListener.anfrageFertig(AnfrageTyp.HstInfo);
            signalListener.anfrageFertig(AnfrageTyp.FahrplanInfo);
        }
    }

    /**
     * Each service variant supplies its own master-data download; the handler may be null when no
     * progress can be shown.
     */
    abstract protected Runnable getHoleStammdatenRunnable(Map<HoleAstStammdatenRunnable.StringKey, CharSequence> vdvResultMap,
                                                          DownloadProgressHandler holeStammdatenHandler);

    /**
     * The three test generators differ only in the kind of test order passed to the timer manager.
     */
    protected void generateTestAuftrag() {
        timerManager.generateTestAuftrag(TestAuftragArt.AUFTRAG);
    }

    protected void generateTestVorschau() {
        timerManager.generateTestAuftrag(TestAuftragArt.VORSCHAU);
    }

    protected void generateTestPause() {
        timerManager.generateTestAuftrag(TestAuftragArt.PAUSE);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients communicate only through the signal manager.
        return null;
    }

    /**
     * Stopping is best-effort. A RejectedExecutionException is logged at a lower level than other
     * failures, and neither stops the shutdown.
     */
    private void stopGpsBackgroundService() {
    	GpsManagerAndroid gpsManager = GpsManagerAndroid.getInstance();
        if (gpsManager != null) {
            try {
            	gpsManager.shutdown();
            } catch (RejectedExecutionException e) {
                protokoll.write(Stufe.LEVEL3,this.getClass(),"onDestroy()", Kenn.PROG, this.getClass().getSimpleName() + " mit RejectedExecutionException beendet!\n" + e, null);
            } catch (Exception e) {
                protokoll.write(Stufe.LEVEL2,this.getClass(),"onDestroy()", Kenn.PROG, this.getClass().getSimpleName() + " mit Fehler beendet!", e);
            }
        }
    }

    /**
     * Runs the VDV common init on the worker thread. An exception is logged, sets the service flag
     * RED and returns false, so the caller only has to test the result.
     */
    private class ServiceVDVCommonInit implements Callable<Boolean> {

        @Override
        public Boolean call() {
            boolean initVdvCommon = false;
            try {
                initVdvCommon = timerManager.initVdvCommon(esmService);
            } catch (Exception e) {
                protokoll.write(Stufe.IMMER, this.getClass(), "ServiceStart.doInBackground", Kenn.PROG, "Exception in ServiceStart.run():", Typ.FEHLER, e);
                currentStatus.setServiceStatus(StatusFlag.RED);
            }
            return initVdvCommon;
        }
        
    }

    /**
     * Netzwerk Listener <code>ConnectivityManager.NetworkCallback() {</code>
     */
    public class NetworkListener {
        /**
         * On Android 8 and later, the callbacks are delivered through this main-looper handler.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Holds the start time while the callback is registered; start and stop are synchronized
         * on it.
         */
        private Calendar started = null;
        private boolean fetchInitValuesOnNetworkStart = false;
        private final ConnectivityManager connectivityManager;

        public NetworkListener() {
            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        /**
         * The last observed network type, used so that state messages are logged only on a change.
         * getNetworktype never returns UNKNOWN, so the first check always logs.
         */
        private int laststaus = NetworkUtil.TYPE_UNKNOWN;
        /**
         * Startet diesen Listener
         */
        public synchronized void start(){
            if (started!=null) {
                return;
            }
            started = ESMFormat.now();

            updateConnection();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectivityManager.registerDefaultNetworkCallback(connectivityManagerCallback,handler);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                connectivityManager.registerDefaultNetworkCallback(connectivityManagerCallback);
            } else {
                // Before Android 7 there is no default-network callback. A request listing both
                // transports matches any network that has either of them.
                NetworkRequest networkRequest =
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .build();
                connectivityManager.registerNetworkCallback(networkRequest,connectivityManagerCallback);
            }
        }
        /**
         * Not connected or unknown sets the flag RED; any usable type goes through
         * Networkavailable.
         */
        private void updateConnection() {
            int networktype = getNetworktype();
            if (networktype == NetworkUtil.TYPE_UNKNOWN || networktype==NetworkUtil.TYPE_NOT_CONNECTED) {
                protoNetworkState();
            } else {
                Networkavailable();
            }
        }
        /**
         * Stoppt diesen Listener
         */
        public synchronized void stop() {
            // Also clears the postponed fetch, so a later start begins without it.
            connectivityManager.unregisterNetworkCallback(connectivityManagerCallback);
            started = null;
            fetchInitValuesOnNetworkStart = false;
        }

        /**
         * Every event re-evaluates the active network instead of the network passed in, because
         * the default network may differ from the one that changed.
         */
        private final ConnectivityManager.NetworkCallback connectivityManagerCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                updateConnection();
            }
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                updateConnection();
            }
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                updateConnection();
            }
        };
        /**
         * Verbindung ist vorhanden.
         */
        public void Networkavailable() {
            String message;
            if (connection == null) {
                // Passing null means no intent extras are re-applied after a successful init.
                startSocketActions(null);
            }
            // Set by onStartCommand when it started offline. The flag is reset once the values are
            // fetched.
            if (fetchInitValuesOnNetworkStart) {
                fetchInitValuesOnNetworkStart = false;
                holeInitTableValues();
            }
            
            currentStatus.setInternetStatus(StatusFlag.GREEN);

            // For example, moving from mobile data to WLAN logs "… über Typ "Wifi"" once; later
            // calls with the same type log nothing.
            if (laststaus != getNetworktype()) {
                message = "Netzwerkeinstellungen geändert, Verbindung (wieder) hergestellt über Typ \"" + getConnectivityStatusString() + "\"";
                protokoll.write(Stufe.IMMER,getClass(),"NetworkStartListener",Kenn.PROG, message,Typ.MELDUNG, null);
            }
            laststaus = getNetworktype();
        }
        /**
         * Maps the type to a German label and returns null for any other value.
         */
        public String getConnectivityStatusString() {
            int networktype = getNetworktype();
            String conn=null;
            if (networktype == NetworkUtil.TYPE_WIFI) {
                conn = "Wifi";
            } else if (networktype == NetworkUtil.TYPE_MOBILE) {
                conn = "Mobile Daten";
            } else if (networktype == NetworkUtil.TYPE_NOT_CONNECTED) {
                conn = "nicht verbunden";
            } else if (networktype == NetworkUtil.TYPE_UNKNOWN) {
                conn = "Unbekannt";
            }
            return conn;
        }
        public int getNetworktype() {
            // Defaults to not connected. Wi-Fi is tested before cellular, so a network with both
            // transports counts as Wi-Fi.
            int result = NetworkUtil.TYPE_NOT_CONNECTED;

            final Network network = connectivityManager.getActiveNetwork();
            if(network != null) {
                final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if(capabilities != null) {
                    if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && hasNetworkCapability(capabilities)) {
                        result = NetworkUtil.TYPE_WIFI;
                    } else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && hasNetworkCapability(capabilities)) {
                        result = NetworkUtil.TYPE_MOBILE;
                    }
                }
            }
            return result;
        }

        private boolean hasNetworkCapability(NetworkCapabilities capabilities) {
            boolean has;
            // Both branches require internet and validated connectivity. From Android 9 (API 28),
            // where NOT_SUSPENDED exists, the network must also be either not suspended or in the
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                has = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                        (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED) ||
                                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND));
            } else {
                has = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            return has;
        }

        public void protoNetworkState() {
            String msg;
            // Sets the flag RED on every call, but logs only when the type differs from the last
            // one observed.
            currentStatus.setInternetStatus(StatusFlag.RED);
            if (laststaus != getNetworktype()) {
                msg = "Netzwerkeinstellungen geändert, keine Internetverbindung vorhanden!";
                protokoll.write(Stufe.IMMER,getClass(),"NetworkStartListener",Kenn.PROG,msg,Typ.FEHLER,null);
            }
            laststaus = getNetworktype();
        }

        /**
         * Only onStartCommand sets this; Networkavailable and stop clear it.
         */
        public void setFetchInitTableValues(boolean fetchInitValuesOnNetworkStart) {
            this.fetchInitValuesOnNetworkStart = fetchInitValuesOnNetworkStart;
        }
    }
}
