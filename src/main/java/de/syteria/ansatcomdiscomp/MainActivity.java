/*
 * Drives the main order screen of a terminal app: it lists orders through an AuftragAdapter and
 * keeps one selectable order chosen. Button, menu and list clicks become commands sent through the
 * ActivityListener taken from the SignalManager. Service events reach it through the nested
 * MainDienstListener, registered in onCreate and removed in onDestroy. That listener logs the
 * events, shows toasts and, for fatal errors, shows a message and then exits. Every selection
 * change goes through updateAdapterForNewAuftragselection, which waits off the UI thread until the
 * adapter stops reloading and then updates buttons, the action line and the vehicle spinner. A
 * timer, created in onCreate or onResume and cancelled in onPause, asks for fresh data once the
 * display has gone more than ten minutes without a refresh.
 */
package de.syteria.ansatcomdiscomp;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.LoginActivity;
import de.syteria.androidutils.SchichtPrintActivity;
import de.syteria.androidutils.activity.ActivityFehlerAndStatusManager;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.androidutils.activity.widgets.AuftragAnzeige;
import de.syteria.androidutils.activity.widgets.ConnectionChangeRunnable;
import de.syteria.androidutils.activity.widgets.ImageLineManager;
import de.syteria.androidutils.activity.widgets.MenuManager;
import de.syteria.androidutils.activity.widgets.ToastRunnable;
import de.syteria.androidutils.activity.widgets.ZeitUpdateRunnable;
import de.syteria.androidutils.activity.widgets.fzspinner.FahrzeugSpinnerManager;
import de.syteria.androidutils.common.FehlerNummerPublisher;
import de.syteria.androidutils.printer.PrinterConnectRunnable;
import de.syteria.androidutils.service.TimerManager;
import de.syteria.androidutils.signal.DefaultActivityDienstListener;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.ActivityCommand;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.enums.StatusArt;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.signal.ActivityListener;
import de.syteria.utils.signal.FrequentPlusItemNotifier;
import de.syteria.utils.signal.StatusHandler;
import de.syteria.utils.signal.StatusListener;
import de.syteria.utils.vbhelper.ByRefBoolean;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as StatusHandler: each change on the shared status object ends in onStatus, which
 * updates the order count display.
 */
public class MainActivity extends SyteriaPausableActivity implements StatusHandler {


    /**
     * Static, but only assigned in onCreate from the factory tag, so getTag returns null until the
     * first onCreate has run.
     */
    private static String mTAG;


    /**
     * Non-null only while the periodic refresh is scheduled; onPause cancels it and sets it to
     * null, and onResume rebuilds it only when it is null.
     */
    private Timer timerRefreshAuftraege;
    /** lastRefreshRun: Wird in Methode refreshDatenAnzeige() gesetzt.
        volatile, weil der TimerTask periodisch darauf zugreift */
    private volatile long lastRefreshRun = 0;

    private ListView listView;
    private Button btnDetail;
    private Button btnUpdate;

    /** Menüeintrag: Datenaktualisierung auf Anforderung */
    private MenuItem menuItemUpdate;

    private MenuItem menuItemLogout;

    private MenuItem menuItemLogin;

    /**
     * Source of the list rows and owner of the current selection index; index -1 means no order is
     * selected.
     */
    private AuftragAdapter adapter;

    /**
     * Handles the shared menu actions, manual data updates and the info box; it is shut down and
     * cleared in onDestroy.
     */
    private MenuManager menuManager;

    private ESMInit esmInit;
    /**
     * Obtained in onCreate and cleared in onDestroy; the fatal error branch of MainDienstListener
     * dereferences it without a null check.
     */
    private ActivityFehlerAndStatusManager fehlerManager;
    private ImageLineManager imageLineManager;

    /**
     * Shared status object from the factory; statusListener is registered on it in
     * setupStatusListener and removed again in onDestroy.
     */
    private de.syteria.utils.signal.Status statusObject;
    private StatusListener statusListener;
    private ActivityListener fromActivity;
    /**
     * Kept in a field so onDestroy can remove exactly this instance from the SignalManager again.
     */
    private MainDienstListener mainDienstListener;

    /**
     * Stops the ringtone for new orders. The same instance is used by the list wrapper's click, by
     * FrequentPlusStopper on row clicks, and at the end of every onButtonClick.
     */
    private View.OnClickListener klingelStopper;
    /**
     * Shared notifier whose pause flag silences the ringtone; set in onCreate and cleared in
     * onDestroy.
     */
    private FrequentPlusItemNotifier plusItemNotifier;

    /** Aktueller Benutzeraktion. Bei jedem potentiellen Abbruch muss hier vorher eingetragen werden, z.B.
        " Android.Zurück gedrückt" oder "Taste Beenden gedrückt */
    private String benutzeraktion;
    /** Auftrag, für den nach der Datenaktualisierung die Detailansicht gestartet werden soll */
    private Auftrag geaenderterauftrag = Auftrag.INVALID;

    private AuftragPersister auftragPersister;

    /**
     * Created in initFzListe for every mode, but filled and given a selection listener only when
     * the mobile central is selected.
     */
    private FahrzeugSpinnerManager fahrzeugSpinnerManager;
    private FahrzeugItemSelectListener fahrzeugSelectListener;
    /**
     * Read once in onCreate from ESMInit; adds the debug menu entries and enables the extra debug
     * toasts and logs in MainDienstListener.
     */
    private boolean inDebugMode;
    /**
     * When true, startDetailActivity refuses to open details while the logout menu item is hidden,
     * that is, while no seller is logged in.
     */
    private boolean isSellerBound;

    /**
     * Row click handler for the order list. It holds the activity only through a WeakReference, so
     * the listener alone does not keep a finished activity reachable.
     */
    private static class FrequentPlusStopper implements AdapterView.OnItemClickListener {

        private final WeakReference<MainActivity> mainActivityWeakReference;

        public FrequentPlusStopper(MainActivity mainActivity) {
            mainActivityWeakReference = new WeakReference<>(mainActivity);
        }

        /**
         * Converts the ListView position into an adapter index by subtracting the header count,
         * because updateAdapterForNewAuftragselection works on adapter indexes. Disabled rows are
         * ignored completely, including the ringtone stop. Example: with one header view, a click
         * at position 3 selects adapter index 2.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            MainActivity mainActivity = mainActivityWeakReference.get();
            if (null != mainActivity && view.isEnabled()) {
                mainActivity.updateAdapterForNewAuftragselection(position - mainActivity.listView.getHeaderViewsCount());
                mainActivity.klingelStopper.onClick(adapterView);
            }
        }
    }

    /**
     * Wires up the screen in a fixed order. The views must exist before the adapter is set on
     * listView, imageLineManager must exist before the ConnectionChangeRunnable is built, and
     * adapter and btnDetail must exist before initFzListe reads the selection. If the factory is
     * missing, the activity finishes at once and none of these fields are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SyteriaFactory factory = SyteriaFactory.getInstance();
        if (null == factory)
            // Wenn die Factory nicht verfügbar ist, ist alles verloren!
            finish();
        else {
            mTAG = factory.TAG()+"_MainActivity";
            benutzeraktion = "";
            esmInit = ESMInit.getInstance();
            inDebugMode = esmInit.isInTestAnzeige();
            isSellerBound = (esmInit.getFKDruckVerkaeufer());
            SignalManager signalManager = factory.getSignalManager();
            fromActivity = signalManager.fromActivity();
            statusObject = factory.getStatusObject();
            menuManager = new MenuManager(this, protokoll, fromActivity, statusObject);
            initViewComponents();
            adapter = new AuftragAdapter(this);
            listView.setAdapter(adapter);
            auftragPersister = PersisterFactory.getInstance().getAuftragPersister();
            listView.setOnItemClickListener(new FrequentPlusStopper(this));
            View listWrapper = (View)listView.getParent();
            plusItemNotifier = FrequentPlusItemNotifier.getInstance();

            // The listener is stored in klingelStopper while it is being registered, so the row
            // click handler and onButtonClick can reuse the same instance. It logs only on the
            // first stop and leaves the pause flag set on every click.
            listWrapper.setOnClickListener(klingelStopper = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!plusItemNotifier.isPaused())
                        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER,
                                this.getClass(),
                                "Klingelton wird gestoppt.").build());
                    plusItemNotifier.setPause(true);
                }
            });

            // Binds the order count text and the layout that shows a hint for unaccepted new
            // orders. setVersionStringAndAnzAuftraege later feeds the counts into it through
            // fehlerManager.
            AuftragAnzeige auftragAnzeige = new AuftragAnzeige(findViewById(R.id.txt_AnzAuftraege),
                    findViewById(R.id.innerLayout2), "%1$s",
                    getResources().getString(R.string.msg_plus_unaccepted));
            CharSequence gotNewDataTextSpec = getResources().getText(R.string.msg_gotNewData);
            ZeitUpdateRunnable zeitUpdateRunnable = new ZeitUpdateRunnable(gotNewDataTextSpec.toString(), this);
            ConnectionChangeRunnable connectionChangeRunnable = new ConnectionChangeRunnable(imageLineManager);
            // Collects the status text, time update, connection images and order count widgets in
            // one manager. Lifecycle methods switch it with setActive and setInActive and remove
            // it in onDestroy.
            fehlerManager = ActivityFehlerAndStatusManager
                    .getActivityFehlerAndStatusManager(this, txtDataStatus,
                            zeitUpdateRunnable, connectionChangeRunnable, auftragAnzeige, regularPause);
            setupStatusListener();

            signalManager.add(mainDienstListener = new MainDienstListener(this));
            initFzListe();

            // Only outside the comdis and oedi variants does the activity ask the services to
            // carry out a delayed vehicle assignment.
            if (!SyteriaFactory.iscomdis() && !SyteriaFactory.isoedi()) {
                // Verspätete Fahrzeugzuweisung nachholen
                fromActivity.verspaeteteFzZuweisung();
            }
            setupAndStartTimerRefreshAuftraege();

            // A value of 1 from isMitFahrkartenDruck starts the printer connection on a background
            // thread, so the UI thread does not wait for it.
            if (ESMInit.getInstance().isMitFahrkartenDruck() == 1)
                // Druckerverbindung im Hintergrund aufbauen
                runOnBackgroundThread(() -> new PrinterConnectRunnable(0, "").run());

            // If the internet status is already RED at start, this reports error number 510
            // through the service channel, which in turn reaches
            // MainDienstListener.fehlerAufgetreten.
            if (statusObject.getInternetStatus() == StatusFlag.RED)
                signalManager.fromDienst().fehlerAufgetreten(DiensteFehler.FEHLER_NUMMER, 510, null);
        }
    }

    @Override
    protected String getTag() {
        return mTAG;
    }

    @Override
    public ActivityFehlerAndStatusManager getFehlerManager() {
        return fehlerManager;
    }

    /**
     * Inflates the layout and looks up every view the other methods use. txtDataStatus must be set
     * here, before onCreate hands it to the error and status manager.
     */
    private void initViewComponents() {
        setContentView(R.layout.activity_main);
        enableEdgeToEdgeSupport(R.id.main_container);
        txtDataStatus = (TextView) findViewById(R.id.txt_datastatus);

        ImageView imageLeft = (ImageView) findViewById(R.id.imageViewLeft);
        ImageView imageRight = (ImageView) findViewById(R.id.imageViewRight);

        // The order action button btnHandleAuftrag serves as the text view of the image line, so
        // setText and showAuftragAction change that button.
        imageLineManager = new ImageLineManager.Build((ViewGroup) findViewById(R.id.innerLayout1))
                .imageGps(imageLeft).imageInternet(imageRight)
                .textView((Button) findViewById(R.id.btnHandleAuftrag)).build();
        btnDetail = (Button) findViewById(R.id.btn_showDetail);
        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        listView = findViewById(android.R.id.list);

        // The end marker is added as a footer that is not selectable. Footer rows are not counted
        // in the adapter indexes used for selection.
        View listviewend = getLayoutInflater().inflate(R.layout.list_end_view, listView, false);
        listView.addFooterView(listviewend, null, false);
    }

    /**
     * Calls onStatus once by hand to show the current state before registering, since a listener
     * only reports later changes.
     */
    private void setupStatusListener() {
        onStatus(statusObject, null);

        this.statusListener = new StatusListener(this, statusObject);
        this.statusObject.addPropertyChangeListener(this.statusListener);
    }

    /**
     * Outside mobile central mode the method only creates the spinner manager. In mobile central
     * mode btnDetail stays disabled while the vehicle list is built for the current selection, the
     * action button is replaced by the spinner, and the listener is attached. The final selection
     * runs asynchronously, and btnDetail is enabled again immediately.
     */
    private void initFzListe() {
        fahrzeugSpinnerManager = new FahrzeugSpinnerManager(this,
                PersisterFactory.getInstance().getFahrzeugPersister());
        if (esmInit.isMobileZentraleSelected()) {
            btnDetail.setEnabled(false);
            final Auftrag selectedAuftrag =
                    adapter.getItem(adapter.getSelectedIndex());
            fahrzeugSpinnerManager.updateFahrzeugList(selectedAuftrag);
            fahrzeugSpinnerManager.replaceButtonOn(imageLineManager);
            updateViewsForNewAuftragselection();
            fahrzeugSelectListener = new FahrzeugItemSelectListener(this);
            fahrzeugSpinnerManager.setOnItemSelectedListener(fahrzeugSelectListener);
            findViewById(android.R.id.content).invalidate();
            updateAdapterForNewAuftragselection(adapter.getSelectedIndex());

            btnDetail.setEnabled(true);
        }
    }

    /**
     * The first run comes 11 minutes after scheduling and then every 5 minutes. Each run calls
     * refreshDaten only if the activity is not paused and the last refreshDatenAnzeige was more
     * than 10 minutes ago. Example: last refresh at minute 3, runs at minute 11 (8 minutes
     * elapsed, skipped) and 16 (13 minutes, fires).
     */
    private void setupAndStartTimerRefreshAuftraege() {
        timerRefreshAuftraege = new Timer("Timer Refresh Aufträge View");
        TimerTask timerTaskRefreshAuftraege = new TimerTask() {
            @Override
            public void run() {
                if (!isPaused()) {
                    if (ESMFormat.now().getTimeInMillis() - lastRefreshRun > 10 * 60 * 1000)
                        // mainDienstListener.refreshDaten() nicht im UI-Thread ausführen...!
                        mainDienstListener.refreshDaten();
                }
            }
        };
        timerRefreshAuftraege.schedule(timerTaskRefreshAuftraege, 11 * 60 * 1000, 5 * 60 * 1000);
    }

    /**
     * Status changes can be reported on any thread. runOnUiThread runs the update directly on the
     * UI thread and posts it from other threads.
     */
    @Override
    public void onStatus(de.syteria.utils.signal.Status source, String propertyName) {

        this.runOnUiThread(this::setVersionStringAndAnzAuftraege);
    }

    /**
     * Chooses the action for the selected order from the first branch that matches. The INVALID
     * placeholder disables details. In the comdis variant, an order that is neither DA nor a
     * preview shows the action button, except L orders with over-status DU, which leave the views
     * unchanged. In mobile central mode, non-preview orders reload the vehicle spinner. Plus
     * orders show the action button.
     */
    private void updateViewsForNewAuftragselection() {
        Auftrag selectedAuftrag = adapter.getSelectedAuftrag();
        if (Auftrag.INVALID.isEqual(selectedAuftrag))
            btnDetail.setEnabled(false);
        else if(SyteriaFactory.iscomdis() && selectedAuftrag.getUeberStatus() != AuftragUeberStatus.DA
                                        && !selectedAuftrag.isVorschau()) {
            if(selectedAuftrag.getAuftragStatus() == AuftragStatus.L && selectedAuftrag.getUeberStatus() == AuftragUeberStatus.DU)
                return;
            imageLineManager.setText(selectedAuftrag, this.getResources());
            imageLineManager.showAuftragAction();
        }
        else if (esmInit.isMobileZentraleSelected() && selectedAuftrag.getAuftragStatus() != AuftragStatus.V) {
            // Wenn das Fahrzeugauswahl-Element nicht vom Typ Spinner ist, muss es deaktiviert werden, wenn
            // Auftrag ungeeignete Status hat und ggf. aktiviert werden, wenn Auftrag ausgewählt ist.
            fahrzeugSpinnerManager.setEnabled(false);
            fahrzeugSpinnerManager.updateFahrzeugList(selectedAuftrag);
            fahrzeugSpinnerManager.setSelectedFahrzeug(selectedAuftrag.getFzPs());
            if (!paused)
                fahrzeugSpinnerManager.setEnabled(true);
            imageLineManager.showAuftragAction();
        }
        else if (selectedAuftrag.isAuftragPlus())
            imageLineManager.showAuftragAction();
    }

    /**
     * Every selection change passes through here, including list clicks, refreshes, onResume and
     * initFzListe. The background step only polls every 50 ms until the adapter has finished
     * reloading, so rows are not read halfway through a reload. onPostExecute then applies the
     * selection on the UI thread.
     */
    private void updateAdapterForNewAuftragselection(int newSelectedIndex) {
        // Auftragsauswahl im Adapter setzen und View updaten.
        // Ist der Auftrag an newSelectedIndex nicht auswählbar, wird der nächste auswählbare
        // Auftrag dahinter ausgewählt.

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                while (adapter.isReloadingData())
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // -1 means no preference and becomes the first row when rows exist. Example: index
                // -1 with 3 rows, where row 0 is disabled and row 1 enabled, becomes 0 and then 1
                // after pruefeauftragauswaehlbar.
                int pos = newSelectedIndex;
                if (adapter.getCount() > 0 && newSelectedIndex == -1)
                    pos = 0;
                pos = pruefeauftragauswaehlbar(pos);
                // A list made only of the INVALID placeholder counts as empty. The selection is
                // then cleared to -1 instead of selecting the placeholder.
                if (pos != -1 && (adapter.getCount() != 1 || !Auftrag.INVALID.isEqual(adapter.getItem(0)))) {
                    adapter.setSelectedIndex(pos);
                    imageLineManager.hideAuftragAction();
                    listView.requestLayout();
                    // Rebuilds the options menu, so onPrepareOptionsMenu, and with it the debug
                    // detail item, sees the new selection.
                    invalidateOptionsMenu();
                    btnDetail.setEnabled(true);
                    updateViewsForNewAuftragselection();
                }
                else {
                    adapter.setSelectedIndex(-1);
                    imageLineManager.hideAuftragAction();
                }
            }
        }.execute();
    }

    /**
     * Finds the first enabled row at or after pos by asking the adapter for a fresh row view each
     * time. It returns -1 when the rest of the list has no enabled row, or when pos is already at
     * or past the end.
     */
    private Integer pruefeauftragauswaehlbar(int pos) {
        Integer abbruch = -1;
        while (pos < adapter.getCount()) {
            if (adapter.getView(pos, null, listView).isEnabled())
                return pos;
            pos++;
        }
        return abbruch;
    }

    /**
     * Does nothing before fehlerManager exists, and nothing after onDestroy cleared it. A list
     * holding only the INVALID placeholder is reported as 0 orders and 0 plus orders. Example: 4
     * rows with 2 plus orders report (4, 2).
     */
    private void setVersionStringAndAnzAuftraege() {
        if (null != fehlerManager) {
            if (adapter.getCount() == 1
                    && Auftrag.INVALID.isEqual(adapter.getItem(0)))
                fehlerManager.handleAnzahlAuftraege(0, 0);
            else {
                int plusAuftraege = adapter.getPlusItemCount();
                fehlerManager.handleAnzahlAuftraege(adapter.getCount(), plusAuftraege);
            }
        }
    }

    /**
     * Restores what onPause disabled or hid, then refreshes the display. The timer is rebuilt only
     * when onPause removed it. The first resume after onCreate keeps the timer that onCreate
     * started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setVersionStringAndAnzAuftraege();
        if (null != protokoll)
            protokoll.write(ESMProtokoll.Stufe.LEVEL3, MainActivity.class, "onResume",
                    ESMProtokoll.Kenn.PROG,
                    "Melde Resume an Dienste...",
                    ESMProtokoll.Typ.MELDUNG, null);
        findViewById(R.id.btnQuit).setEnabled(true);

        listView.setVisibility(View.VISIBLE);

        // The menu may not exist yet on the first resume, hence the null check. This mirrors the
        // visibility rule in onCreateOptionsMenu, so a seller login or logout done in another
        // activity shows up on return.
        if (menuItemLogin != null && esmInit.getFKDruckVerkaeufer()) {
            if (PersisterFactory.getInstance().getVerkaeuferPersister().getLoggedInSeller() == null) {
                menuItemLogin.setVisible(true);
                menuItemLogout.setVisible(false);
            } else {
                menuItemLogin.setVisible(false);
                menuItemLogout.setVisible(true);
            }
        }

        // Any RuntimeException while refreshing is logged and ends the activity with
        // RESULT_CANCELED. The remaining steps of onResume still run after finish is called.
        try {
            refreshDatenAnzeige(-1);
        }
        catch (RuntimeException e) {
            if (null != protokoll)
                protokoll.write(ESMProtokoll.Stufe.IMMER, MainActivity.class, "onResume()", ESMProtokoll.Kenn.PROG,
                        getClass().getSimpleName()+": Exception bei onResume... Exiting",
                        ESMProtokoll.Typ.FEHLER, e);
            setResult(RESULT_CANCELED);
            finish();
        }
        if (null == timerRefreshAuftraege)
            setupAndStartTimerRefreshAuftraege();
        fahrzeugSpinnerManager.setEnabled(true);
        fehlerManager.setActive(this);
        if (esmInit.isGpsRequested())
            fehlerManager.handleGpsStatus(this);
        imageLineManager.hideGpsImage();
        imageLineManager.hideInternetImage();
        // An existing selection is kept, and the first row is selected only when nothing is
        // selected and rows exist.
        if (adapter.getSelectedIndex() < 0 && adapter.getCount() > 0)
            // Auswahl nur herstellen, wenn bislang keine vorhanden ist.
            updateAdapterForNewAuftragselection(0);
        // The extra is removed after logging, so later resumes of the same intent do not log the
        // notification start again.
        if (null != getIntent().getStringExtra("notification")) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "updateAuftragNotification", ESMProtokoll.Kenn.PROG,
                    "Mainactivity durch Klick auf Notification gestartet", ESMProtokoll.Typ.MELDUNG, null);
            getIntent().removeExtra("notification");
        }
    }

    /**
     * Replaces the stored intent, so the notification check in onResume sees the intent that
     * brought the activity back rather than the one that first created it.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
    }

    /**
     * Undoes onResume in roughly reverse order. The refresh timer is cancelled and set to null so
     * onResume knows to build a new one. Quit button, vehicle spinner and list are disabled or
     * hidden while the screen is not in front. super.onPause is called last.
     */
    @Override
    protected void onPause() {
        fehlerManager.setInActive(this);
        protokoll.write(ESMProtokoll.Stufe.LEVEL3, MainActivity.class, "onPause()",
                ESMProtokoll.Kenn.PROG,
                "Paused - Removed DienstListener...",
                null);
        if (null != timerRefreshAuftraege) {
            timerRefreshAuftraege.cancel();
            timerRefreshAuftraege = null;
        }
        fahrzeugSpinnerManager.setEnabled(false);
        findViewById(R.id.btnQuit).setEnabled(false);
        listView.setVisibility(View.INVISIBLE);

        super.onPause();
    }

    /**
     * Removes every registration made in onCreate: the service listener, the status listeners and
     * the fehlerManager binding. Managers are shut down, and the fields are set to null so later
     * callbacks find nothing to use. Each step checks for null, because onCreate may have finished
     * early without a factory.
     */
    @Override
    protected void onDestroy() {
        // letzte Chance zum Deregistrieren des Listeners
        SyteriaFactory factory = SyteriaFactory.getInstance();
        // The result is not used; only the warning logged for a service running in the foreground
        // remains.
        isServiceRunning("TerminalBackgroundService");
        if (null != factory) {
            SignalManager signalManager = factory.getSignalManager();
            if (null != signalManager)
                if (null != mainDienstListener)
                    signalManager.remove(mainDienstListener);
        }
        if (null != this.statusObject) {
            this.statusObject.removePropertyChangeListener(this.statusListener);
            this.statusObject.removePropertyChangeListener(this.imageLineManager);
        }
        this.statusObject = null;
        if (null != fahrzeugSpinnerManager)
            fahrzeugSpinnerManager.shutdown();
        fahrzeugSpinnerManager = null;
        if (null != listView)
            listView.setOnItemClickListener(null);
        if (null != menuManager) {
            menuManager.shutdown();
            menuManager = null;
        }
        if (null != fehlerManager)
            fehlerManager.remove(this);
        fehlerManager = null;
        plusItemNotifier = null;

        super.onDestroy();
    }

    /**
     * Releases the adapter's resources when the base activity asks for memory to be freed.
     */
    @Override
    protected void cleanupForMemoryRelease() {
        adapter.cleanup();
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Ignored while paused. The passed index is not used; the current adapter selection is
     * reselected instead. The timestamp set here is what the refresh timer compares against.
     */
    @Override
    public void refreshDatenAnzeige(int newSelectedIndex) {
        if (isPaused())
            return;
        protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                "refreshDatenAnzeige", ESMProtokoll.Kenn.PROG,
                "Starte Aktualisierung", ESMProtokoll.Typ.MELDUNG, null);
        lastRefreshRun = ESMFormat.now().getTimeInMillis();
        fahrzeugSpinnerManager.setEnabled(false);
        int selectedIndex = adapter.getSelectedIndex();
        adapter.notifyDataSetChanged();
        updateAdapterForNewAuftragselection(selectedIndex);
        setVersionStringAndAnzAuftraege();
        // This sets an early state only. When updateAdapterForNewAuftragselection later finds a
        // selectable row, its onPostExecute enables btnDetail again, after this line.
        btnDetail.setEnabled(adapter.isEmpty()
                || Auftrag.INVALID.isEqual(adapter.getItem(0))
                ||(SyteriaFactory.iscomdis()
                  && !adapter.getItem(0).isEigenesFahrzeug() && adapter.getItem(0).getFzPs() != 0
                  && adapter.getItem(0).getUeberStatus() != AuftragUeberStatus.DA));

        if (!paused)
            fahrzeugSpinnerManager.setEnabled(true);

        // Finishes a detail request that startDetailActivity put on hold for an order in
        // over-status DA. After the refresh, the order is looked up again: if found, details open;
        // otherwise a toast explains it. In both cases the pending order is reset.
        if (SyteriaFactory.iscomdis() && geaenderterauftrag != Auftrag.INVALID) {
            geaenderterauftrag = adapter.containsauftragnotDA(geaenderterauftrag);
            if(!geaenderterauftrag.equals(Auftrag.INVALID))
                ladeDetailActivity(geaenderterauftrag);
            else {
                final ToastRunnable toastRunnable = new ToastRunnable(this);
                toastRunnable.setTextAndDuration("Konnte den aktualisierten Auftrag nicht laden." +
                                                     " Detailansicht wird nicht gestartet", Toast.LENGTH_LONG);
                toastRunnable.setDuration(5000);
                runOnUiThread(toastRunnable);
            }
            geaenderterauftrag = Auftrag.INVALID;
        }

        protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                "refreshDatenAnzeige", ESMProtokoll.Kenn.PROG,
                "Aktualisierung abgeschlossen", ESMProtokoll.Typ.MELDUNG, null);
    }

    /**
     * The back key does not finish the activity directly; it records the action for the exit log
     * and asks for confirmation.
     */
    @Override
    public void onBackPressed() {
        benutzeraktion = "Android.Zurück gedrückt.";
        leaveAppInitialization();
    }

    /**
     * The login and logout items show whether a seller is logged in. Other methods rely on this:
     * startDetailActivity and leaveAppInitialization read menuItemLogout.isVisible() as the
     * logged-in flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_main, menu);
        menuItemUpdate = menu.findItem(R.id.menu_update);
        menuItemLogout = menu.findItem(R.id.logout);
        menuItemLogin = menu.findItem(R.id.login);
        if (menuItemLogin != null && esmInit.getFKDruckVerkaeufer()) {
            if (PersisterFactory.getInstance().getVerkaeuferPersister().getLoggedInSeller() == null) {
                menuItemLogin.setVisible(true);
                menuItemLogout.setVisible(false);
            } else {
                menuItemLogin.setVisible(false);
                menuItemLogout.setVisible(true);
            }
        }

        if(SyteriaFactory.isumlauf()) {
            MenuItem umlaufdaten = menu.add("Umlauf ändern");
            umlaufdaten.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            });
        }

        // The debug entries only send test commands through fromActivity or change the test orders
        // in the database; each returns false, so the click is not reported as consumed.
        if (inDebugMode) {
            MenuItem addTestAuftrag = menu.add("TestAuftrag");
            addTestAuftrag.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    generateTestAuftragInDatabase();
                    return false;
                }
            });
            MenuItem addTestVorschau = menu.add("TestVorschau");
            addTestVorschau.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    generateTestVorschauInDatabase();
                    return false;
                }
            });
            MenuItem addTestPause = menu.add("TestPause");
            addTestPause.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    generateTestPausenAuftrag();
                    return false;
                }
            });

            MenuItem setDAAuftraegezuDU = menu.add("Set Testauftrag auf DU");
            setDAAuftraegezuDU.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Testaufträge wieder auf DU setzen
                    SyteriaFactory.getInstance().getConn().Befehl("update Auftrag set AuftragStatus='DU', AuftragUeberStatus='DU' " +
                                        "where AuftragPs = 1111 OR AuftragPs = -1111", new StringBuilder());
                    return false;
                }
            });


        }

            return true;
    }

    /**
     * Runs before each display of the menu, so the debug detail item follows the current
     * selection. The stammdaten reset item is shown only when init key PPC_ResetStammdaten is
     * true; the holder starts as false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (inDebugMode)
            detailMenuInDebug(menu);

        MenuItem resetStammdaten = menu.findItem(R.id.menu_resetStammdaten);
        if (null != resetStammdaten) {
            ByRefBoolean resetStammdatenBoolean = new ByRefBoolean(false);
            GlobalDefinition.getInstance().dbInitBooleanHolen("",
                    InitKey.PPC_ResetStammdaten, resetStammdatenBoolean);
            resetStammdaten.setVisible(resetStammdatenBoolean.getValue());
        }

        return true;
    }

    /**
     * Removes any earlier item with the detail button id first, so repeated menu preparation does
     * not add duplicates. It adds the item back only when the selected order has status V.
     */
    private void detailMenuInDebug(Menu menu) {
        Auftrag auftrag = adapter.getSelectedAuftrag();
        int btnDetailId = R.id.btn_showDetail;
        menu.removeItem(btnDetailId);
        if (auftrag.getAuftragStatus() == AuftragStatus.V) {
            MenuItem detailItem = menu.add(0, btnDetailId, 0, R.string.label_detail);
            detailItem.setTitle("Debug " + detailItem.getTitle());
            detailItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startDetailActivity();
                    return false;
                }
            });
        }
    }
    /**
     * Chooses among four outcomes in order: missing selection (message box), INVALID order (log
     * only), seller required but none logged in (toast), and order in DA (manual update, then
     * details after the refresh). After that come a preview without detail permission (toast) and
     * the normal case, which opens the details. btnDetail is disabled while this runs.
     */
    private void startDetailActivity() {
        int selectedIndex = adapter.getSelectedIndex();
        if (selectedIndex == -1)
            SyteriaPopupWindow.showMsgBox("Bitte wählen Sie zunächst einen Auftrag aus!",
                    MsgBoxStyle.Info, this);
        else {
            btnDetail.setEnabled(false);
            Auftrag auftrag = adapter.getItem(selectedIndex);
            CharSequence caption = btnDetail.getText();
            if (Auftrag.INVALID.isEqual(auftrag)) {
                protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "startDetailActivity()",
                        ESMProtokoll.Kenn.PROG,
                        "Auftrag an Index " + selectedIndex + " nicht gefunden."
                        + " Taste \"" + caption + "\" abgebrochen.",
                        null);
                // This return skips the re-enable at the end. The button stays disabled until a
                // later selection enables it again.
                return;
            }
            else if (isSellerBound && !menuItemLogout.isVisible()) {
                final ToastRunnable toastRunnable = new ToastRunnable(MainActivity.this);
                toastRunnable.setTextAndDuration(getString(R.string.msg_info_Verkäufer), Toast.LENGTH_LONG);
                toastRunnable.setDuration(5000);
                runOnUiThread(toastRunnable);
            } else if (auftrag.getUeberStatus() == AuftragUeberStatus.DA) {
                // Remembered for refreshDatenAnzeige, which opens the details once the manual
                // update has refreshed the list.
                geaenderterauftrag = auftrag;
                menuManager.updateDataManually("COMDIS Details ausstehend");

                final ToastRunnable toastRunnable = new ToastRunnable(MainActivity.this);
                toastRunnable.setTextAndDuration("Lade aktualisierten Auftrag und starte Detailansicht", Toast.LENGTH_LONG);
                toastRunnable.setDuration(5000);
                runOnUiThread(toastRunnable);
            }
            else if (auftrag.isVorschau() && !ESMInit.getInstance().isVorschauDetail()){
                final ToastRunnable toastRunnable = new ToastRunnable(MainActivity.this);
                toastRunnable.setTextAndDuration(getString(R.string.msg_info_Vorschau), Toast.LENGTH_LONG);
                toastRunnable.setDuration(5000);
                runOnUiThread(toastRunnable);
            } else {
                ladeDetailActivity(auftrag);
            }
            btnDetail.setEnabled(true);
        }
    }

    /**
     * Clears any pending DA request, then starts DetailActivity with the order key and server name
     * as extras. regularPause is set before startActivity, so the coming pause counts as regular.
     */
    private void ladeDetailActivity(Auftrag auftrag) {

        geaenderterauftrag = Auftrag.INVALID;
        final Intent detailIntent = new Intent(this, DetailActivity.class);
        detailIntent.putExtra("AuftragPs", auftrag.getAuftragPs());
        detailIntent.putExtra("VdvServerName", auftrag.getVdvServer());
        regularPause.setValue(true);
        this.startActivity(detailIntent);
        protokoll.write(ESMProtokoll.Stufe.IMMER, MainActivity.class, "startDetailActivity()",
                ESMProtokoll.Kenn.PROG, "Taste Detailansicht gedrückt auf Terminal für Auftrag="
                        + auftrag.getAuftragPs(), ESMProtokoll.Typ.MELDUNG,
                auftrag.getAuftragPs(), auftrag.getVdvServer(), null);
        // Opening details has side effects. Outside mobile central and comdis, it confirms a plus
        // order for the driver. Otherwise it assigns the vehicle when the order belongs to this
        // vehicle and has over-status X.
        if (!esmInit.isMobileZentraleSelected() && !SyteriaFactory.iscomdis()) {
            if (auftrag.isAuftragPlus()) {
                // Öffnen der Detailansicht gilt als Bestätigung des neuen Auftrags durch den Fahrer.
                protokoll.write(ESMProtokoll.Stufe.IMMER, MainActivity.class, "startDetailActivity()",
                        ESMProtokoll.Kenn.PROG,
                        "Fahrer-OK: Detail-Button gedrückt.", ESMProtokoll.Typ.MELDUNG,
                        auftrag.getAuftragPs(), auftrag.getVdvServer(), null);
                fromActivity.activityFahrerBestaetigtAuftrag(auftrag.getAuftragPs(), auftrag.getVdvServer());
            }
        }
        else if ((auftrag.isEigenesFahrzeug()) && (auftrag.getUeberStatus() == AuftragUeberStatus.X)) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, MainActivity.class, "startDetailActivity()",
                    ESMProtokoll.Kenn.PROG,
                    "Implizite Fahrzeugzuweisung: Detail-Button gedrückt.",
                    ESMProtokoll.Typ.MELDUNG, auftrag.getAuftragPs(), auftrag.getVdvServer(), null);
            fromActivity.activityFahrzeugZuweisung(auftrag.getAuftragPs(), auftrag.getFzPs(), auftrag.getVdvServer());
        }
    }

    /**
     * Login and logout open their activities directly and return false. Every other item goes to
     * menuManager, and the result is the negation of whether menuManager handled it. The exit item
     * asks for confirmation only when menuManager reported it as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean abbruch;
        if (item.getItemId() == R.id.login) {
            login();
            abbruch = false;
        }
        else if (item.getItemId() == R.id.logout) {
            // Logout goes through the shift print screen; regularPause is set first because this
            // activity pauses behind it.
            regularPause.setValue(true);
            startActivity(new Intent(this, SchichtPrintActivity.class));
            abbruch = false;
        }
        else
            abbruch = !menuManager.onOptionsItemSelected(item);
        if (!abbruch && item.getItemId() == R.id.menu_exit) {
            benutzeraktion = "Android.Menü.Beenden geklickt.";
            leaveAppInitialization();
        }

        return abbruch;
    }

    /**
     * Marks the coming pause as regular and opens the login screen; the menu visibility is updated
     * in the next onResume.
     */
    private void login() {
        Intent loginActivity = new Intent(this, LoginActivity.class);
        regularPause.setValue(true);
        startActivity(loginActivity);
    }

    private void generateTestAuftragInDatabase() {
        fromActivity.executeCommand(ActivityCommand.TestAuftragGenerieren);
    }

    private void generateTestVorschauInDatabase() {
        fromActivity.executeCommand(ActivityCommand.TestVorschauGenerieren);
    }

    private void generateTestPausenAuftrag() {
        fromActivity.executeCommand(ActivityCommand.TestPauseGenerieren);
    }

    /**
     * Diese Activity verlassen. Vorher wird eine Sicherheitsfrage angezeigt
     */
    private void leaveAppInitialization() {

        DialogInterface.OnClickListener exitHandler = (dialogInterface, choice) -> {
            if (choice == DialogInterface.BUTTON_POSITIVE) {
                if(menuItemLogout.isVisible()) {
                    Intent activity = new Intent(MainActivity.this, SchichtPrintActivity.class);
                    SchichtPrintActivityResultLauncher.launch(activity);
                    return;
                }
                dialogInterface.cancel();
                exit();
            }
        };
        AlertDialog.Builder msgbox = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, this);
        msgbox.setMessage(getString(R.string.msg_question_quit)).
                setTitle(getString(R.string.title_question_quit)).
                setPositiveButton(R.string.label_yes, exitHandler).
                setNegativeButton(R.string.label_no, null).show();
    }

    /**
     * Registered as a field initializer, that is, while the activity is constructed. The Activity
     * Result API requires registration before the activity is started.
     */
    ActivityResultLauncher<Intent> SchichtPrintActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == RESULT_OK) {
                    exit();
                }
            });

    /**
     * Logs the stored user action with the subscription id, marks the pause as regular and
     * finishes. The fatal error dialogs call this directly, without the confirmation dialog.
     */
    public void exit() {
        final String deviceId = String.valueOf(esmInit.getAboID());
        protokoll.write(ESMProtokoll.Stufe.IMMER, MainActivity.class, "exit()",
                ESMProtokoll.Kenn.PROG,
                "<-- " + benutzeraktion
                        + " Beende App. DeviceId=" + deviceId, null);
        regularPause.setValue(true);
        finish();
    }

    /**
     * Dispatches on the view id of the clicked button. Whatever the button, the ringtone is
     * stopped at the end.
     */
    public void onButtonClick(View button) {
        if (button.getId() == R.id.btn_showDetail)
            startDetailActivity();
        else if (button.getId() == R.id.btnUpdate)
            menuManager.updateDataManually("Button.Update");
        else if (button.getId() == R.id.btnQuit) {
            benutzeraktion = "Taste Beenden gedrückt.";
            leaveAppInitialization();
        }
        else if (button.getId() == R.id.btnInfo)
            menuManager.showInfoBox();
        else if (button.getId() == R.id.btnHandleAuftrag) {
            // Fahrer übernimmt den ausgewählten Auftrag. Terminal sendet Rückmeldung.
            Auftrag selectedAuftrag = adapter.getItem(adapter.getSelectedIndex());
            // comdis variant: for a plus order, or an own-vehicle order in status X, it assigns
            // the vehicle registered for this device's id and server. For other own-vehicle orders
            // it sends vehicle -1. Any other order is only logged as an error together with the
            // deciding flags.
            if (SyteriaFactory.iscomdis()) {
                if (selectedAuftrag.isAuftragPlus()||
                        (selectedAuftrag.isEigenesFahrzeug() && selectedAuftrag.getUeberStatus() == AuftragUeberStatus.X)) {
                    Fahrzeug fahrzeug = PersisterFactory.getInstance().getFahrzeugPersister().getFZ(ESMInit.getInstance().getGeraeteID().toString(), selectedAuftrag.getVdvServer());
                    fromActivity.activityFahrzeugZuweisung(selectedAuftrag.getAuftragPs(), fahrzeug.getFzPs(), selectedAuftrag.getVdvServer());
                }
                else if(selectedAuftrag.isEigenesFahrzeug())
                    fromActivity.activityFahrzeugZuweisung(selectedAuftrag.getAuftragPs(), -1, selectedAuftrag.getVdvServer());
                else {
                    protokoll.write(ESMProtokoll.Stufe.IMMER, MainActivity.class, "onButtonClick", ESMProtokoll.Kenn.PROG,
                            "Konnte Fahrzeugzuweisung für Auftrag " + selectedAuftrag.getAuftragPs() + " nicht senden. ",
                            ESMProtokoll.Typ.FEHLER, selectedAuftrag.getAuftragPs(), selectedAuftrag.getVdvServer(),null);
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, MainActivity.class, "onButtonClick", ESMProtokoll.Kenn.PROG,
                            "(NeuerAuftrag " + selectedAuftrag.isAuftragPlus() + " Auftragsstatus " + selectedAuftrag.getUeberStatus() + ", eigenes Fahrzeug " + selectedAuftrag.isEigenesFahrzeug() + ")",
                            ESMProtokoll.Typ.FEHLER, selectedAuftrag.getAuftragPs(), selectedAuftrag.getVdvServer(),null);
                }
            }
            else {
                if (selectedAuftrag.isAuftragPlus())
                    fromActivity.activityFahrerBestaetigtAuftrag(selectedAuftrag.getAuftragPs(), selectedAuftrag.getVdvServer());
            }
        }
        klingelStopper.onClick(button);
    }

    /**
     * Called when the vehicle spinner selection changes. A negative id sends nothing, and id 0 is
     * mapped to -1. An assignment is sent only if the vehicle differs, the order is a plus order,
     * or its over-status is MINUS. Example: spinner 42 on an order with vehicle 17 sends 42, while
     * the same vehicle on a plain order only shows a toast, unless its status is BLANC.
     */
    private void sendTerminalFahrzeugZuweisung() {
        // Sendet FahrzeugZuweisung für den ausgewählten Auftrag,
        // wenn nicht bereits dem Auftrag das Fahrzeug zugewiesen ist.
        int itemId = (int)fahrzeugSpinnerManager.getSelectedItemId();
        if (itemId >= 0) {
            // itemId 0 steht für "kein Fahrzeug"
            if (itemId == 0)
                itemId = -1;
            final Auftrag selectedAuftrag = adapter.getSelectedAuftrag();
            if (selectedAuftrag.getAuftragStatus() == AuftragStatus.V)
                // Keine Zuweisung für einen Vorschauauftrag senden.
                return;
            int auftragPs = selectedAuftrag.getAuftragPs();
            if ((selectedAuftrag.getFzPs() != itemId)
                    || (selectedAuftrag.isAuftragPlus())
                    || (selectedAuftrag.getUeberStatus() == AuftragUeberStatus.MINUS)) {
                protokoll.write(ESMProtokoll.Stufe.LEVEL2, MainActivity.class, "sendTerminalFahrzeugZuweisung",
                        ESMProtokoll.Kenn.PROG,
                        "Sende Fahrzeugzuweisung für Auftrag " + auftragPs,
                        ESMProtokoll.Typ.MELDUNG, auftragPs, selectedAuftrag.getVdvServer(),null);
                fromActivity.activityFahrzeugZuweisung(auftragPs, itemId, selectedAuftrag.getVdvServer());
            }
            else if (selectedAuftrag.getAuftragStatus() != AuftragStatus.BLANC)
                Toast.makeText(MainActivity.this,
                        R.string.msg_zuweisung_fehlgeschlagen_zuruecksetzen, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called through MainDienstListener on the UI thread. The update menu item may still be null
     * if the menu has not been created yet.
     */
    protected void holeDatenRunning(boolean holeDatenWirdAusgefuehrt) {
        // Aktualisierung sperren, solange Daten geholt werden.
        btnUpdate.setEnabled(!holeDatenWirdAusgefuehrt);
        if (menuItemUpdate != null)
            menuItemUpdate.setEnabled(!holeDatenWirdAusgefuehrt);
    }

    /**
     * Checks up to 50 running services against a fixed, fully qualified name of the terminal
     * background service. It logs a warning when that service runs in the foreground and returns
     * whether it was found.
     */
    private boolean isServiceRunning(String servicePackageName){
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(50);
        boolean running = false;
        for(ActivityManager.RunningServiceInfo runningServiceInfo : services){
            if(runningServiceInfo.service.getClassName().equals("de.syteria.terminal.service.TerminalBackgroundService")){
                if(runningServiceInfo.foreground){
                    SyteriaLogger.getLogger().w("AAT", "Foreground");
                }
                running = true;
            }
        }
        return running;
    }

    /**
     * Receives the service events for this screen. Each callback runs the base handler first, then
     * fetches the activity and does nothing if it is gone. Anything that touches views or shows
     * toasts is passed through runOnUiThread.
     */
    private static class MainDienstListener extends DefaultActivityDienstListener<MainActivity> {

        public MainDienstListener(MainActivity activity) {
            super(activity);
        }

        /**
         * Reads the new order from the database. If found, it logs the arrival and toasts its
         * start time; otherwise it logs an error that the order is not in the database.
         */
        @Override
        public void neuerAuftrag(int auftragPs, String vdvServer) {
            super.neuerAuftrag(auftragPs, vdvServer);
            MainActivity mainActivity = getActivity();
            if (null != mainActivity) {
                Auftrag neuerAuftrag = mainActivity.auftragPersister.getAuftragById(auftragPs, vdvServer);
                if (!Auftrag.INVALID.isEqual(neuerAuftrag)) {
                    mainActivity.protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                            "neuerAuftrag", ESMProtokoll.Kenn.PROG,
                            "Neuer Auftrag " + auftragPs + " angekommen.", ESMProtokoll.Typ.MELDUNG, null);
                    final ToastRunnable toastRunnable = new ToastRunnable(mainActivity);
                    toastRunnable.setTextAndDuration("neuerAuftrag... auftragStart=" +
                            ESMFormat.zeitOnly(neuerAuftrag.getAuftragBeginn()), Toast.LENGTH_SHORT);
                    mainActivity.runOnUiThread(toastRunnable);
                }
                else
                    mainActivity.protokoll.write(ESMProtokoll.Stufe.LEVEL1, MainActivity.class,
                            MainDienstListener.class.getSimpleName() + "_neuerAuftrag(" + auftragPs + ")",
                            ESMProtokoll.Kenn.PROG,
                            "Neuer Auftrag eingegangen, aber nicht in Datenbank!!!",
                            ESMProtokoll.Typ.FEHLER, null);
            }
        }

        /**
         * Logs every deletion; the toast with the order key appears only in debug mode.
         */
        @Override
        public void auftragGeloescht(int auftragPs, String vdvServer) {
            super.auftragGeloescht(auftragPs, vdvServer);
            MainActivity mainActivity = this.getActivity();
            if (null != mainActivity) {
                mainActivity.protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                        "auftragGeloescht", ESMProtokoll.Kenn.PROG,
                        "Auftrag " + auftragPs + " wurde gelöscht.", ESMProtokoll.Typ.MELDUNG, null);
                if (mainActivity.inDebugMode) {
                    final ToastRunnable toastRunnable = new ToastRunnable(mainActivity);
                    toastRunnable.setTextAndDuration("auftragGeloescht... auftragP=" + auftragPs, Toast.LENGTH_SHORT);
                    mainActivity.runOnUiThread(toastRunnable);
                }
            }
        }

        /**
         * In debug mode the changed order is loaded to toast its start time; the change is logged
         * in every mode.
         */
        @Override
        public void auftragGeaendert(int auftragPs, String vdvServer) {
            super.auftragGeaendert(auftragPs, vdvServer);
            MainActivity mainActivity = this.getActivity();
            if (null != mainActivity) {
                if (mainActivity.inDebugMode) {
                    Auftrag geaendertAuftrag = mainActivity.auftragPersister.getAuftragById(auftragPs, vdvServer);
                    final ToastRunnable toastRunnable = new ToastRunnable(mainActivity);
                    toastRunnable.setTextAndDuration("auftragGeaendert... auftragStart=" +
                            ESMFormat.zeitOnly(geaendertAuftrag.getAuftragBeginn()), Toast.LENGTH_SHORT);
                    mainActivity.runOnUiThread(toastRunnable);
                }
                mainActivity.protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                        "auftragGeaendert", ESMProtokoll.Kenn.PROG,
                        "Auftrag " + auftragPs + " geändert.", ESMProtokoll.Typ.MELDUNG, null);
            }
        }

        /**
         * Logs each status change with its kind; debug mode also loads the order and toasts its
         * start time.
         */
        @Override
        public void statusGeaendert(int auftragPs, String vdvServer, StatusArt art) {
            super.statusGeaendert(auftragPs, vdvServer, art);
            MainActivity mainActivity = this.getActivity();
            if (null != mainActivity) {
                mainActivity.protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                        "statusGeaendert", ESMProtokoll.Kenn.PROG,
                        "Auftrag " + auftragPs + " Statusänderung: " + art, ESMProtokoll.Typ.MELDUNG, null);
                if (mainActivity.inDebugMode) {
                    Auftrag auftrag = mainActivity.auftragPersister.getAuftragById(auftragPs, vdvServer);
                    final ToastRunnable toastRunnable = new ToastRunnable(mainActivity);
                    toastRunnable.setTextAndDuration("statusGeaendert... auftragStart=" +
                            ESMFormat.zeitOnly(auftrag.getAuftragBeginn()), Toast.LENGTH_SHORT);
                    mainActivity.runOnUiThread(toastRunnable);
                }
            }
        }

        @Override
        public void fahrtwunschGeaendert(int auftragPs, int fahrtWunschPs, String vdvServer) {
            super.fahrtwunschGeaendert(auftragPs, fahrtWunschPs, vdvServer);
            MainActivity mainActivity = this.getActivity();
            if (null != mainActivity)
                mainActivity.protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                        "fahrtwunschGeaendert", ESMProtokoll.Kenn.PROG,
                        "In Auftrag " + auftragPs + " wurde ein Fahrtwunsch geändert:" + fahrtWunschPs,
                        ESMProtokoll.Typ.MELDUNG, null);
        }

        /**
         * Unlike the other callbacks, both the log entry and the toast happen only in debug mode.
         */
        @Override
        public void fahrerBestaetigtAuftrag(int auftragPs, String vdvServer) {
            super.fahrerBestaetigtAuftrag(auftragPs, vdvServer);
            MainActivity mainActivity = this.getActivity();
            if (null != mainActivity && mainActivity.inDebugMode) {
                mainActivity.protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                        "fahrerBestaetigtAuftrag", ESMProtokoll.Kenn.PROG,
                        "Fahrerbestätigung für " + auftragPs + " angekommen.", ESMProtokoll.Typ.MELDUNG, null);
                Auftrag auftrag = mainActivity.auftragPersister.getAuftragById(auftragPs, vdvServer);
                final ToastRunnable toastRunnable = new ToastRunnable(mainActivity);
                toastRunnable.setTextAndDuration("fahrerBestaetigtAuftrag... auftragStart=" +
                        ESMFormat.zeitOnly(auftrag.getAuftragBeginn()), Toast.LENGTH_SHORT);
                mainActivity.runOnUiThread(toastRunnable);
            }
        }

        /**
         * Bei einem Dienst ist ein Fehler aufgetreten. Diesen in der frontend-Communication anzeigen.
         *
         * @param fehlerNummer Nummer des Fehlers
         */
        @Override
        public void fehlerAufgetreten(DiensteFehler art, int fehlerNummer, String message) {
            super.fehlerAufgetreten(art, fehlerNummer, message);
            AlertDialog.Builder msgbox;
            MainActivity mainActivity = this.getActivity();
            if (null != mainActivity) {
                if (mainActivity.fehlerManager.isFehlerFatal(fehlerNummer)) {
                    TimerManager.addTimerFlag(TimerFlag.STOP_HOLEDATEN_TIMER);
                    if (fehlerNummer == 218) {
                        // Rückfrage, ob das Abo übernommen werden soll
                        msgbox = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, mainActivity);
                        String title = getActivity().getString(R.string.title_abo_uebernehmen);
                        msgbox.setMessage(message + "\n" + title).
                                setTitle(title).
                                setNegativeButton(R.string.label_no,
                                (dialog, which) -> {
                            mainActivity.benutzeraktion = "Abo nicht übernommen";
                            mainActivity.exit();
                                    }).setPositiveButton(R.string.label_yes,
                            (dialog, which) -> {
                        SyteriaFactory syteriaFactory = SyteriaFactory.getInstance();
                        SignalManager signalManager = syteriaFactory.getSignalManager();
                        signalManager.fromDienst().fehlerBehoben(art, fehlerNummer);
                        signalManager.fromActivity().executeCommand(ActivityCommand.UebersteuereAboId);
                                    });
                        mainActivity.runOnUiThread(msgbox::show);
                    } else if (fehlerNummer == 219) {
                        msgbox = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Fehler, mainActivity);
                        msgbox.setMessage(message + "\nBeende " + mainActivity.getString(R.string.app_name) + "!");
                        msgbox.setTitle(getActivity().getString(R.string.title_fehler) + " " + fehlerNummer).
                                setNeutralButton(R.string.label_quit, null);
                        // Closing the box in any way, not only with the quit button, triggers the
                        // dismiss listener that exits with the message as the logged reason.
                        final String msg = message;
                        msgbox.setOnDismissListener(dialogInterface -> {
                            mainActivity.benutzeraktion = msg;
                            mainActivity.exit();
                        });
                        mainActivity.runOnUiThread(msgbox::show);
                    }
                    else if(fehlerNummer == 202 && SyteriaFactory.isumlauf()) {
                        // Filled with the service number of this device and the app name; it is
                        // built here, while the popup itself is created on the UI thread.
                        String anwendertext = mainActivity.getResources().getString(de.syteria.androidutils.R.string.anwendertext202,
                                ESMInit.getInstance().getGeraeteID().getDienstnummer(), mainActivity.getString(de.syteria.androidutils.R.string.app_name));
                        mainActivity.runOnUiThread(() -> {

                            mainActivity.btnDetail.setEnabled(false);
                            mainActivity.btnUpdate.setEnabled(false);

                            SyteriaPopupWindow anwendetextWindow = new SyteriaPopupWindow("Fehler: " + anwendertext, MsgBoxStyle.Fehler, mainActivity);

                            anwendetextWindow.addPropertyChangeListener(evt -> {
                                // Reacts only to the popup's "Dialog currently showing" change to
                                // false, that is, when the popup closes. The name must match the
                                // event SyteriaPopupWindow sends.
                                if(evt.getPropertyName().equals("Dialog currently showing") && evt.getNewValue().equals(false)){
                                    mainActivity.benutzeraktion = "FehlerNr " + fehlerNummer + ": " + anwendertext;
                                    mainActivity.exit();
                                }
                            });
                            anwendetextWindow.show();
                        });
                    }

                    else {
                        String fehlerText;
                        // For numbered errors the text comes from FehlerNummerPublisher; for other
                        // kinds the service message is shown as it is.
                        if (art == DiensteFehler.FEHLER_NUMMER)
                            fehlerText = FehlerNummerPublisher.getTextForFehlerNr(mainActivity.getResources(), fehlerNummer);
                        else
                            fehlerText = message;
                        String finalFehlerText = fehlerText;
                        mainActivity.runOnUiThread(() -> {
                            // Buttons deaktivieren; der Anwendertext bleibt sichtbar, bis er geschlossen wird.

                            mainActivity.btnDetail.setEnabled(false);
                            mainActivity.btnUpdate.setEnabled(false);
                            String anzeigeText = mainActivity.getString(de.syteria.androidutils.R.string.anwendertext_fehler_esm,
                                    mainActivity.getString(de.syteria.androidutils.R.string.app_name)) +
                                    "\n\nFehler: " + finalFehlerText;

                            SyteriaPopupWindow anwendetextWindow = new SyteriaPopupWindow(anzeigeText, MsgBoxStyle.Fehler, mainActivity);

                            anwendetextWindow.addPropertyChangeListener(evt -> {
                                // Nach dem Schließen des Anwendertexts wird die App beendet.
                                if(evt.getPropertyName().equals("Dialog currently showing") && evt.getNewValue().equals(false)){
                                    mainActivity.benutzeraktion = "FehlerNr " + fehlerNummer + ": " + finalFehlerText;
                                    mainActivity.exit();
                                }
                            });
                            anwendetextWindow.show();
                        });
                    }
                }

            }
        }

        /**
         * The view update is posted to the UI thread. In the comdis variant it is skipped while
         * the selected order has status L.
         */
        @Override
        public void fahrzeugListeAktualisiert(String vdvServer) {
            super.fahrzeugListeAktualisiert(vdvServer);
            MainActivity mainActivity = this.getActivity();
            if (null != mainActivity) {
                final Auftrag fahrzeugListeAktualisiert =
                        mainActivity.adapter.getSelectedAuftrag();
                if ((fahrzeugListeAktualisiert.getAuftragStatus() == AuftragStatus.L) && SyteriaFactory.iscomdis())
                    return;
                mainActivity.runOnUiThread(() -> {
                    mainActivity.updateViewsForNewAuftragselection();
                });
            }
        }

        /**
         * The activity's buttons are updated on the UI thread before the base handler runs.
         */
        @Override
        public void holeDatenRunning(boolean holeDatenWirdAusgefuehrt) {
            MainActivity mainActivity = this.getActivity();
            if (null != mainActivity)
                mainActivity.runOnUiThread(() -> mainActivity.holeDatenRunning(holeDatenWirdAusgefuehrt));

            super.holeDatenRunning(holeDatenWirdAusgefuehrt);
        }
    }

    /**
     * Gives the adapter to code that only holds the activity.
     */
    public AuftragAdapter getListAdapter() {
        return adapter;
    }

    /**
     * Attached to the vehicle spinner in initFzListe, and only in mobile central mode. Each new
     * selection sends a vehicle assignment, and the activity is held only weakly.
     */
    private static class FahrzeugItemSelectListener implements AdapterView.OnItemSelectedListener {

        private WeakReference<MainActivity> activity;

        public FahrzeugItemSelectListener(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            MainActivity mainActivity = activity.get();
            if(null != mainActivity)
                mainActivity.sendTerminalFahrzeugZuweisung();
        }

        /**
         * Clearing the spinner selection sends nothing.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

}
