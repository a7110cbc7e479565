/*
 * Base activity that tracks whether it is paused, logs a return from the background, and owns its
 * own thread pool for background work. onCreate takes the protocol and signal manager from
 * SyteriaFactory and registers a weakly held listener that finishes the activity on a shutdown
 * signal; onDestroy removes that listener and shuts the pool down. The shared ByRefBoolean
 * regularPause separates pauses the activity causes itself (navigation start, configuration
 * change) from the user leaving: onPause treats a false value as going to the background, and
 * onResume sets it false again. onStop and qualifying trim-memory events call the subclass's
 * cleanupForMemoryRelease.
 */
package de.syteria.androidutils.activity;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsetsController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import de.syteria.androidutils.R;
import de.syteria.androidutils.activity.widgets.ActivityToBackgroundRunnable;
import de.syteria.androidutils.protokoll.AndroidLogcatLogger;
import de.syteria.androidutils.startup.BetterActivityResult;
import de.syteria.utils.db.GpsPersister;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.init.SignalManager.SignalListener;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;
import de.syteria.utils.vbhelper.ByRefBoolean;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public abstract class SyteriaPausableActivity extends AppCompatActivity implements SyteriaActivity {
    /** if not null: An instance of this class will be ignored on the event "activityDoFinish" to stop
     * application. Needed for MeldeAppView which have to show pause screen while the application is shutting down
     */
    public static Class<? extends SyteriaPausableActivity> activityToIgnoreOnShutdown;
    /**
     * Holds the activity only through a WeakReference, so the signal manager's listener list does
     * not keep a destroyed activity alive; ref.get() can then return null, which activityDoFinish
     * checks.
     */
    private static class ActivitySignalListener implements SignalListener {
        private final WeakReference<SyteriaPausableActivity> ref;
        public ActivitySignalListener(SyteriaPausableActivity renderer) {
            ref = new WeakReference<>(renderer);
        }

        @Override
        public void activityDoFinish() {
            final SyteriaPausableActivity me = ref.get();
            final boolean skipOnIgnoreSet = true;
            final boolean doSkip;
            // skipped only if an ignore class is set and this activity is an instance of it
            doSkip = skipOnIgnoreSet && activityToIgnoreOnShutdown != null && activityToIgnoreOnShutdown.isInstance(me);
            // isInstance(null) is false, so a cleared reference never sets doSkip; the isFinishing
            // check keeps finish from being called again on an activity that is already closing.
            if (me != null && ! doSkip && ! me.isFinishing())
                me.finish();
        }

        /**
         * Activity changes are ignored here; only the shutdown signal is handled.
         */
        @Override
        public final void activityChanged(Class<?> activityClass) {
        }
    }

    /**
     * Stays null unless a subclass assigns a view; setTimeOnDatastatus writes to it only when set,
     * and onDestroy clears it.
     */
    protected TextView txtDataStatus = null;
    /**
     * Starts true, so isPaused reports true until the first onResume.
     */
    protected boolean paused = true;
    private SignalManager signalManager;
    protected ESMProtokoll protokoll;
    private String tag;
    protected BetterActivityResult<Intent, ActivityResult> betterActivitylauncher = null;
    private ExecutorService executorService;
    /**
     * Set true just before a pause the activity causes itself and set false in every onResume. It
     * is created in onCreate, so naviToKoordinate, onPause and onConfigurationChanged need
     * onCreate to have run first.
     */
    protected ByRefBoolean regularPause;
    private ActivitySignalListener listener;
    protected CountDownLatch waitforResult = new CountDownLatch(1);
    /**
     * Set by an irregular pause and consumed by the next onResume, so the return to the foreground
     * is logged once per background trip.
     */
    private boolean flagFromHintergrund = false;

    protected abstract String getTag();

    public void naviToKoordinate(GpsPersister.Koordinaten koord, int objektId, String EsmTyp) {
        Uri uri;

        // A null coordinate, or latitude and longitude both exactly 0.0, counts as unknown: a
        // toast and a warning entry are produced and no intent is built.
        if ((koord == null) || ((koord.latitude == 0.0) && (koord.longitude == 0.0))){
            Toast.makeText(this, R.string.msg_keineKoordinaten, Toast.LENGTH_SHORT).show();
            protokoll.write(Stufe.IMMER, getClass(), "naviToKoordinate", Kenn.PROG,
                    "Keine Koordinaten für Haltestelle", Typ.WARNUNG, objektId, EsmTyp, null);
            return;
        }

        // For latitude 52.5 and longitude 13.4 the URI becomes "google.navigation:q=52.5,13.4".
        String teilUri = "q=" + koord.latitude + "," + koord.longitude;
        uri = Uri.parse("google.navigation:" + teilUri);
        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");
        // Attempt to start an activity that can handle the Intent
        try {
            // resolveActivity returns null when no activity in the Maps package handles the
            // intent, so startActivity is only called when a handler exists.
            if (mapIntent.resolveActivity(this.getPackageManager()) != null) {
                protokoll.write(Stufe.IMMER, getClass(), "naviToKoordinate", Kenn.PROG, "Navi-Button gedrückt und Navigation gestartet.", Typ.MELDUNG, objektId, EsmTyp, null );
                // Marks the coming pause as regular, so onPause does not log the switch to the
                // maps app as the app going to the background.
                regularPause.setValue(true);
                startActivity(mapIntent);
            } else {
                // No app installed to start the Intent
                Toast.makeText(this, R.string.msg_keineNaviApp, Toast.LENGTH_SHORT).show();
                protokoll.write(Stufe.IMMER, getClass(), "naviToKoordinate", Kenn.PROG, "Keine App für Navigation installiert", Typ.WARNUNG, objektId, EsmTyp, null);
            }
        } catch (java.lang.SecurityException e) {
            Toast.makeText(this, "Keine Berechtigung, Navigation zu starten", Toast.LENGTH_SHORT).show();
            protokoll.write(Stufe.IMMER, getClass(), "naviToKoordinate", Kenn.PROG, "Fehlende Berechtigung zum Starten der Navigation: " + e.getMessage(), Typ.FEHLER, objektId, EsmTyp, null);
        }
    }

    /**
     * Replaces the latch before waiting. A countDown on the previous latch that happened before
     * this call does not release it. The calling thread blocks until the new latch is counted
     * down; an interrupt ends the wait and the thread's interrupt flag is set again.
     */
    public void waitforResult(){
        waitforResult = new CountDownLatch(1);
        try {
            waitforResult.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    // ##############################+###################################################
    //
    //  Konstruktor und UI-Lebenszyklus
    //
    //###################################################################################

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is fixed once per instance here and used in all later log entries of this class.
        this.tag = getTag();

        betterActivitylauncher = BetterActivityResult.registerActivityForResult(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean yields false when the key is missing, so only intents that set this extra
            // to true are logged.
            boolean fromNotification = extras.getBoolean("fromNotification");
            if (fromNotification) {
                // protokoll is first taken from the factory further below, so until then this
                // falls back to SyteriaLogger.
                if (protokoll != null)
                    protokoll.write(Stufe.IMMER, getClass(), "onCreate", Kenn.PROG, this
                        .getClass()
                        .getSimpleName() + " zurück in den Vordergrund",null);
                else
                    SyteriaLogger.getLogger().i(tag + "_onResume", "Zurück in den Vordergrund");
            }
        }

        SyteriaFactory factory = SyteriaFactory.getInstance();
        // Without a factory, protokoll, signalManager and listener stay null; onDestroy checks the
        // last two before removing the listener.
        if (factory != null) {
            this.protokoll = factory.getProtokoll();
            signalManager = factory.getSignalManager();
            signalManager.add(listener = new ActivitySignalListener(this));
        }

        // True until the first onResume sets it false.
        regularPause = new ByRefBoolean(true);

        // Cached pool: threads are created on demand and reused while idle. Each is named after
        // the concrete class, e.g. "de.syteria.androidutils.activity.DummyActivity_Background",
        // which makes them easy to find in thread dumps.
        executorService = Executors.newCachedThreadPool(
                        new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable r) {
                                Thread t = new Thread(r, SyteriaPausableActivity.this.getClass().getName() + "_Background");
                                t.setDaemon(false);
                                return t;
                            }
                        }
                    );
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
        // Logs only after a pause that onPause classed as going to the background.
        if (flagFromHintergrund){
            flagFromHintergrund = false;
            if (protokoll != null)
                protokoll.write(Stufe.IMMER, getClass(), "onResume", Kenn.PROG, this
                    .getClass()
                    .getSimpleName() + " zurück in den Vordergrund",null);
            else
                SyteriaLogger.getLogger().i(tag + "_onResume", "Zurück in den Vordergrund");
        }
        // From here on, any pause counts as the user leaving unless something sets the flag true
        // first.
        regularPause.setValue(false);
        SignalManager signalManager = null;
        SyteriaFactory factory = SyteriaFactory.getInstance();
        if (factory != null)
            signalManager = factory.getSignalManager();
        // Tells the signal manager which activity class is in front; onPause deactivates the same
        // class.
        if (signalManager != null)
            signalManager.activateActivity(this.getClass());
    }

    @Override
    protected void onPause() {
        this.paused = true;
        // Only an irregular pause records the background switch. The logging runs on the pool and
        // is skipped when there is no protocol.
        if (regularPause.isFalse()) {
            flagFromHintergrund = true;
            if (protokoll != null)
                runOnBackgroundThread(new ActivityToBackgroundRunnable(this, protokoll));
        }
        // SyteriaFactory.getInstance() may be null in tests. The resulting exception is only logged,
        // so super.onPause still runs.
        try {
            SignalManager signalManager = SyteriaFactory.getInstance().getSignalManager();
            if (signalManager != null)
                signalManager.deactivateActivity(this.getClass());
        } catch (Exception e) {
            // Testbetrieb bei nicht vollstaendiger Factory - nur Logging
            SyteriaLogger.getLogger().e(tag, "Fehler in onPause() - Im Testbetrieb?" , e);
        }
        // super.onPause runs last, after the pause state and the signal manager are updated.
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop gives the subclass a chance to free memory, whether or not the activity will
        // be destroyed.
        cleanupForMemoryRelease();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onDestroy() {
        SyteriaLogger logger ;
        // Falls back to a logcat logger when the shared logger cannot be obtained, so onDestroy
        // can still log.
        try {
            logger = SyteriaLogger.getLogger();
        } catch (Exception e) {
            logger = new AndroidLogcatLogger();
        }

        this.txtDataStatus = null;

        //###################################################
        //    Null-Setzung einer Variablen leert die Referenz
        //               anstatt Ihren Inhalt zu zerstören
        //###################################################
        this.protokoll = null;
        // After removal, shutdown signals no longer reach this destroyed instance.
        if (signalManager != null && listener != null)
            signalManager.remove(listener);
        // shutdown refuses new tasks; shutdownNow then interrupts running workers and returns
        // queued tasks that never started, which are logged below.
        executorService.shutdown();
        List<Runnable> interruptedRun = executorService.shutdownNow();
        try {
            logger.w(tag, "Interrupted Runnables: " + interruptedRun);
        } catch (IllegalStateException e) {
            logger.w(tag, "Interrupted Runnables: " + interruptedRun);
        }
        this.signalManager = null;
        logger.d(tag + "_onDestroy", this.getClass().getSimpleName() + " destroyed");
        super.onDestroy();
    }

    protected abstract void cleanupForMemoryRelease();

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Marks the change as a regular pause so it is not logged as the app going to the
        // background.
        regularPause.setValue(true);
        super.onConfigurationChanged(newConfig);
    }




    // ##############################+###################################################
    //
    //  Hilfsmethoden zum Refreshen der Daten-Anzeige
    //
    //###################################################################################

    public abstract ActivityFehlerAndStatusManager getFehlerManager();


    /**
     * Method for Android 15.
     * @param viewMitId to set on top and Insets the size of the keyboard
     */
    protected void enableEdgeToEdgeSupport (int viewMitId) {
        // Only from API level 35; older versions keep the default window fitting.
        if ( Build.VERSION.SDK_INT >= 35 ) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(viewMitId), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                // apply the insets as a padding to the view
                v.setPaddingRelative(insets.left, insets.top, insets.right, insets.bottom);

                // return CONSUMED if you don't want want the window insets to keep passing
                // down to descendant views
                return WindowInsetsCompat.CONSUMED;
            });
            WindowInsetsController windowInsController;
            windowInsController = getWindow().getInsetsController();
            if (windowInsController != null) {
                // Requests dark status-bar icons, suited to a light background behind the bar.
                windowInsController.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    @Override
    public void onTrimMemory(int maxLevel) {
        super.onTrimMemory(maxLevel);
        // Each listed level triggers the same cleanup; levels not listed, such as
        // TRIM_MEMORY_BACKGROUND, do nothing here.
        switch (maxLevel) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                // Cleanup only while paused and not finishing, so a visible activity keeps its
                // resources.
                if (isPaused() && !isFinishing())
                    cleanupForMemoryRelease();
                break;
        }
    }

    @Override
    public final boolean isPaused() {
        return paused;
    }

    public ESMProtokoll getProtokoll() {
        return protokoll;
    }


    @Override
    public void runOnBackgroundThread(Runnable run) {
        // An exception thrown by run goes to the worker thread's uncaught-exception handler, not
        // to the caller. After onDestroy has shut the pool down, this and submitOnBackgroundThread
        // reject new tasks.
        executorService.execute(run);
    }

    @Override
    public Future<?> submitOnBackgroundThread(Runnable run) {
        // Unlike execute, an exception from run is captured in the returned Future and surfaces
        // from get().
        return executorService.submit(run);
    }

    @Override
    public final void setTimeOnDatastatus(String sb) {
        // Does nothing when no status view is set.
        if (txtDataStatus != null)
            txtDataStatus.setText(sb);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }
}
