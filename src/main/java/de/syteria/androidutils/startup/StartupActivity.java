/*
 * Runs the app's start sequence. onCreate sets up the logger, the factory, the views and a
 * progress handler, and onPostCreate hands starten to a background thread. starten then takes each
 * step in turn: install if needed, update check, configuration, permissions, background service,
 * and the data load. Where a step needs the user or the server, the background thread blocks on a
 * CountDownLatch while the UI thread shows a dialog or collects signals. At the end it opens the
 * main activity, or it stops early when an install is cancelled or an update was chosen.
 * startShutdownRunner is the common exit: it stops the services, closes the activities and the
 * factory, and finishes.
 */
package de.syteria.androidutils.startup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.InstallActivity;
import de.syteria.androidutils.PermissionService;
import de.syteria.androidutils.R;
import de.syteria.androidutils.activity.ActivityFehlerAndStatusManager;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.androidutils.activity.widgets.ConfigProcessBar;
import de.syteria.androidutils.activity.widgets.DownloadProgressDialog;
import de.syteria.androidutils.protokoll.AndroidLogcatLogger;
import de.syteria.androidutils.service.ServiceManagerAndroid;
import de.syteria.androidutils.service.TimerManager;
import de.syteria.utils.enums.ActivityCommand;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.AbstractDienstListener;
import de.syteria.utils.signal.DienstListener;
import de.syteria.utils.update.TerminalUpdate;
import de.syteria.utils.update.download.TerminalUpdateDownloader;
import de.syteria.utils.vbhelper.ByRefBoolean;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Startet die App: Logger, Factory und Datenbank, ggf. die Installation, Update- und Konfigurationsprüfung,
 * Berechtigungen, Hintergrunddienst und das erste Laden der Daten; danach die Hauptactivity.
 */
public class StartupActivity extends SyteriaPausableActivity
{
    /**
     * Zeigt den Fortschritt des Starts an.
     */
    public interface ProgressHandler
    {
        /**
         * The handler set in onCreate posts to the UI thread itself, so starten can call it from
         * its background thread.
         */
        void onProgress(int prozent, String text);
    }

    /** Wartet auf TerminalConfig, ConfigInfo, ZoneEpocheInfo, TarifEpocheInfo und HstInfo. */
    protected CountDownLatch ladeDatenLatch = new CountDownLatch(5);
    protected SyteriaFactory syteriaFactory;
    protected SignalManager signalManager;
    /**
     * Set only while checkForUpdates waits for an answer and cleared to null afterwards.
     */
    protected AlertDialog alertDialog;
    /**
     * Written by the dialog's "Ja" button on the UI thread and read by starten after the answer
     * latch opens; it is reset to false on "Nein", on a missing URL and on any exception.
     */
    protected boolean userWantsToUpdate = false;
    protected ProgressHandler progressHandler;
    private ConfigProcessBar configProcessBar;
    private DownloadProgressDialog downloadDialog;
    /**
     * Requests the permissions in starten, and onRequestPermissionsResult hands each answer back
     * to it.
     */
    private final PermissionService permissionService = new PermissionService();
    private ActivityFehlerAndStatusManager fehlerManager;
    /**
     * Static, so getTag of every instance returns the tag of the instance created last.
     */
    private static String mTAG;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Logger and factory first: SyteriaPausableActivity.onCreate takes protokoll and the
        // signal manager from the factory.
        new AndroidLogcatLogger();
        ESMInitImpl.getInstanceImpl().init(this, Build.VERSION.RELEASE);
        syteriaFactory = SyteriaFactory.getInstance();
        super.onCreate(savedInstanceState);
        signalManager = syteriaFactory.getSignalManager();
        mTAG = syteriaFactory.TAG() + "_" + getClass().getSimpleName();
        // Applies to every thread without its own handler, including the start and shutdown
        // threads started here.
        Thread.setDefaultUncaughtExceptionHandler(new SyteriaUncoughtExceptionHandler(this));

        setContentView(R.layout.activity_startup);
        enableEdgeToEdgeSupport(R.id.startup_container);
        TextView txtStatus = findViewById(R.id.txtStartStatus);
        configProcessBar = new ConfigProcessBar(findViewById(R.id.progressBarStart));
        // Captures txtStatus once, so later updates reuse that view without searching for it
        // again.
        progressHandler = (prozent, text) -> runOnUiThread(() -> {
            configProcessBar.setProgress(prozent);
            txtStatus.setText(text);
        });
        Button btnAbbrechen = findViewById(R.id.btnDownloadAbbrechen);
        // One dialog serves both the update download and, through the HoleStammdaten command, the
        // master-data download.
        downloadDialog = new DownloadProgressDialog(this, (ProgressBar) findViewById(R.id.progressBarDownload), btnAbbrechen);

        // The alarm tone switch of the options (MenuManager) holds after a restart too.
        ByRefBoolean alarmton = new ByRefBoolean(true);
        // The holder starts as true; if the call leaves it unchanged, isFalse() passes false to
        // the error manager.
        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.LOCAL_AlarmEinAus, alarmton);
        fehlerManager = ActivityFehlerAndStatusManager.init(getResources(), alarmton.isFalse());
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/ARIBLK.TTF");
        Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/ARIALBD.TTF");
        // The italic face is derived from the regular font rather than loaded from a file of its
        // own.
        new PrinterFassadeInitializer(getApplicationContext(), font, fontBold, Typeface.create(font, Typeface.ITALIC));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Started after the subclass's onCreate, which sets the latch and the service class.
        runOnBackgroundThread(this::starten);
    }

    /**
     * Läuft im Hintergrund: die Schritte warten auf Dialoge, die der UI-Thread zeigt.
     */
    private void starten()
    {
        if (ESMInit.getInstance().getStatus() == AppStatus.INSTALLING)
        {
            progressHandler.onProgress(0, getString(R.string.title_activity_install));
            // The launcher is used on the UI thread. On RESULT_OK the database is checked and
            // starten begins again from the top on a new background thread, so the app status is
            // tested once more. Any other result shuts the app down without stopping services.
            runOnUiThread(() -> betterActivitylauncher.launch(new Intent(this, InstallActivity.class), result ->
            {
                if (result.getResultCode() == Activity.RESULT_OK)
                {
                    ((ESMInitAndroid) ESMInit.getInstance()).checkDatabase();
                    runOnBackgroundThread(this::starten);
                }
                else
                    startShutdownRunner(false);
            }));
            // The current thread ends here, and the remaining steps run only in the restarted
            // starten.
            return;
        }
        progressHandler.onProgress(5, "Suche nach Updates");
        checkForUpdates();
        // When true, the installer has already been started and the shutdown runner is running, so
        // no further step may run.
        if (userWantsToUpdate)
            return;
        progressHandler.onProgress(10, "Prüfe Konfiguration");
        pruefeKonfiguration();
        progressHandler.onProgress(15, "Berechtigungen");
        permissionService.CheckBenachrichtigPermission(this);
        permissionService.checkAppPermissions(this);
        TimerManager.addTimerFlag(TimerFlag.BERECHTIGUNGEN_ABGEFRAGT);
        progressHandler.onProgress(20, "Starte Hintergrunddienst");
        // Starts the services with an empty list.
        ServiceManagerAndroid.getInstance().startServices(this, new ArrayList<>());
        // Blocks for up to five minutes. When the wait times out, start-up still goes on.
        ladeDaten();
        benutzerFragenVorUiStart();
        progressHandler.onProgress(100, "Starte Terminal");
        runOnUiThread(() ->
        {
            // If the activity is finishing, for example after a shutdown began meanwhile, the main
            // activity is not opened.
            if (!isFinishing())
                startMainActivity();
        });
    }

    /**
     * Holt Init-Tabelle und Stammdaten und wartet, bis die fünf Anfragen fertig sind.
     */
    private void ladeDaten()
    {
        DienstListener ladeListener = new AbstractDienstListener()
        {
            @Override
            public void anfrageFertig(AnfrageTyp typ)
            {
                // Signals may arrive on any thread, so the progress bar is updated on the UI
                // thread.
                runOnUiThread(() -> configProcessBar.anfrageFertig(typ));
                // The master data depend on the settings, so they are fetched once these are in.
                if (typ == AnfrageTyp.ConfigInfo)
                {
                    ActivityCommand holeStammdaten = ActivityCommand.HoleStammdaten;
                    // The download dialog travels to the receiver in the command's o field.
                    holeStammdaten.o = downloadDialog;
                    signalManager.fromActivity().executeCommand(holeStammdaten);
                }
                // Each report of one of these five types counts down the latch of five once, and
                // any other type only moves the bar. Example: after TerminalConfig, ConfigInfo and
                // HstInfo the latch stands at 2.
                if (typ == AnfrageTyp.TerminalConfig || typ == AnfrageTyp.ConfigInfo || typ == AnfrageTyp.ZoneEpocheInfo
                        || typ == AnfrageTyp.TarifEpocheInfo || typ == AnfrageTyp.HstInfo)
                    ladeDatenLatch.countDown();
            }

            @Override
            public void currentlyWorkingOn(CharSequence text)
            {
                // Looks the status view up on each call and sets the text on the UI thread.
                runOnUiThread(() -> ((TextView) findViewById(R.id.txtStartStatus)).setText(text));
            }
        };
        // Registered before the command is sent, so that no completion arriving early is missed.
        signalManager.add(ladeListener);
        signalManager.fromActivity().executeCommand(ActivityCommand.HoleInitTableValues);
        try
        {
            // await returns false on timeout; in that case the warning is logged and loading is
            // not retried.
            if (!ladeDatenLatch.await(5, TimeUnit.MINUTES))
                protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "ladeDaten", ESMProtokoll.Kenn.PROG,
                        "Laden der Daten nicht vollständig", ESMProtokoll.Typ.WARNUNG, null);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and goes on with the remaining steps.
            Thread.currentThread().interrupt();
        }
        // Removed after the wait, so that later signals no longer reach this listener.
        signalManager.remove(ladeListener);
    }

    /**
     * Picks the TerminalUpdate used by both checkForUpdates and pruefeKonfiguration; a subclass
     * can return another service.
     */
    protected DienstKennung getDienst()
    {
        return DienstKennung.ast;
    }

    /**
     * Fragt den Updateserver nach einer neueren Version; will der Benutzer sie, wird sie geladen und installiert.
     */
    protected void checkForUpdates()
    {
        try
        {
            TerminalUpdate update = syteriaFactory.getTerminalUpdate(getDienst());
            if (!update.isUpdateAvailable())
                return;
            URL url = update.getUpdateUrl();
            // Opened by either button. Because the dialog is not cancelable, await returns only
            // after "Ja" or "Nein".
            CountDownLatch antwort = new CountDownLatch(1);
            runOnUiThread(() ->
            {
                alertDialog = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, this)
                        .setMessage("Eine neue Version ist verfügbar. Jetzt installieren?")
                        .setCancelable(false)
                        .setPositiveButton("Ja", (dialog, which) -> { userWantsToUpdate = true; antwort.countDown(); })
                        .setNegativeButton("Nein", (dialog, which) -> antwort.countDown())
                        .create();
                alertDialog.show();
            });
            // Waits without a timeout, so the background thread stays here until the user answers.
            antwort.await();
            alertDialog = null;
            // A missing URL counts as a refusal, and starten continues normally.
            if (!userWantsToUpdate || url == null)
            {
                userWantsToUpdate = false;
                return;
            }
            File dir = getExternalFilesDir(null);
            // Earlier downloads are removed before the new file is written into the same folder.
            TerminalUpdateDownloader.deleteOldDownloadedFiles(dir);
            TerminalUpdateDownloader downloader = new TerminalUpdateDownloader(url);
            findViewById(R.id.btnDownloadAbbrechen).setOnClickListener(v -> downloader.cancel());
            downloader.download(downloadDialog, dir);
            Intent install = new Intent(Intent.ACTION_VIEW);
            // A content URI from UpdateApkProvider, which serves the file by name from the same
            // external files folder.
            install.setDataAndType(UpdateApkProvider.uriFor(new File(downloader.getFilePath())), TerminalUpdateDownloader.MIME_TYPE_APK);
            // The read grant lets the package installer open the provider's file; NEW_TASK starts
            // it as a task of its own.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
            // userWantsToUpdate stays true here, so starten returns right after checkForUpdates.
            startShutdownRunner(true);
        }
        catch (Exception e)
        {
            // Any failure, including one during the download, clears the flag so that the start
            // continues.
            userWantsToUpdate = false;
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "checkForUpdates", ESMProtokoll.Kenn.PROG,
                    "Fehler bei der Updateprüfung", ESMProtokoll.Typ.FEHLER, e);
        }
    }

    /**
     * Spielt die Konfiguration des Konfigurationsservers ein.
     */
    protected void pruefeKonfiguration()
    {
        try
        {
            // A failure is only logged, and the start goes on.
            syteriaFactory.getTerminalUpdate(getDienst()).implementConfig();
        }
        catch (Exception e)
        {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "pruefeKonfiguration", ESMProtokoll.Kenn.PROG,
                    "Konfiguration konnte nicht geholt werden", ESMProtokoll.Typ.FEHLER, e);
        }
    }

    /**
     * Fragen an den Benutzer vor dem Start der Oberfläche; läuft im Hintergrund.
     */
    protected void benutzerFragenVorUiStart()
    {
    }

    protected void startMainActivity()
    {
        // The target activity comes from the static activityToStart field.
        Intent intent = new Intent(this, SyteriaFactoryProductive.activityToStart);
        // Whatever result the main activity returns, the app shuts down with its services stopped.
        betterActivitylauncher.launch(intent, result -> startShutdownRunner(true));
    }

    /**
     * Beendet die App: Dienste stoppen, Activities schließen, Factory schließen.
     */
    protected void startShutdownRunner(boolean diensteStoppen)
    {
        // Runs on a thread of its own because it sleeps while waiting for the services to stop.
        new Thread(() ->
        {
            if (diensteStoppen && ServiceManagerAndroid.getInstance().isStarted())
            {
                ServiceManagerAndroid.getInstance().stopServices();
                // The service stops on a signal thread and still uses the factory: it is closed
                // once the service has stopped, at the latest after 10 s.
                try
                {
                    // The loop ends early as soon as isStarted reports false.
                    for (int i = 0; i < 200 && ServiceManagerAndroid.getInstance().isStarted(); i++)
                        Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            // Runs even when the services did not stop within the wait.
            signalManager.activitysMustFinish();
            ((ESMInitAndroid) ESMInit.getInstance()).shutdown();
            // Leaving is a regular pause (as in MainActivity.exit): the factory is closed now.
            regularPause.setValue(true);
            // finish must run on the UI thread.
            runOnUiThread(this::finish);
        }, getClass().getSimpleName() + "_Shutdown").start();
    }

    /**
     * Geräte- und Versionsinfo für Protokolleinträge.
     */
    public StringBuilder GenerateGeraeteInfo()
    {
        // Yields, for example, " Gerät=<manufacturer> <model> Android=<release>
        // Version=<progversion>"; the leading space lets it be appended straight to a log text.
        return new StringBuilder(" Gerät=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" Android=").append(Build.VERSION.RELEASE)
                .append(" Version=").append(ESMInit.getInstance().getProgversion());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A permission without a matching grant result counts as denied. Example: two permissions
        // with an empty grantResults are both passed on as PERMISSION_DENIED.
        for (int i = 0; i < permissions.length; i++)
            permissionService.onRequestPermissionsResult(permissions[i],
                    i < grantResults.length ? grantResults[i] : PackageManager.PERMISSION_DENIED, this);
    }

    @Override
    protected String getTag()
    {
        return mTAG;
    }

    @Override
    protected void cleanupForMemoryRelease()
    {
    }

    @Override
    public ActivityFehlerAndStatusManager getFehlerManager()
    {
        return fehlerManager;
    }

    @Override
    public void refreshDatenAnzeige(int dataPsVeraendert)
    {
    }
}
