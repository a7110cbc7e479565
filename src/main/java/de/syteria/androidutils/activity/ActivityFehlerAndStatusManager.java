/*
 * Keeps one shared manager that shows service errors, GPS state, data-refresh time and order
 * counts on the status views of every registered activity. init creates the singleton, registers a
 * service listener and several property listeners on the shared Status object, and must run before
 * any getActivityFehlerAndStatusManager call, which otherwise throws. Service callbacks and Status
 * property changes update the set of active errors and push text and colours to each registered
 * activity's views through runOnUiThread. The listener set is copied under its own lock before
 * each pass, while the active-error set is guarded by the manager's monitor. shutdown unregisters
 * everything and nulls the shared state until the next init.
 */
package de.syteria.androidutils.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.syteria.androidutils.R;
import de.syteria.androidutils.activity.widgets.AuftragAnzeige;
import de.syteria.androidutils.activity.widgets.ConnectionChangeRunnable;
import de.syteria.androidutils.activity.widgets.ListAdapter;
import de.syteria.androidutils.activity.widgets.ZeitUpdateRunnable;
import de.syteria.androidutils.common.FehlerNummerPublisher;
import de.syteria.androidutils.common.SystemSettingsChangeRunner;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.AbstractDienstListener;
import de.syteria.utils.signal.FrequentPlusItemNotifier;
import de.syteria.utils.signal.Status;
import de.syteria.utils.vbhelper.ByRefBoolean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hilfsklasse für das Verwalten von Fehler- und Zustandsmeldungen in einer {@link ListenerActivity Activity},
 * um diese Informationen standardisiert und zentral anzuzeigen.
 */
public class ActivityFehlerAndStatusManager {

    /**
     * Log tag, built in init from the factory tag plus a fixed suffix.
     */
    private final String mTag;
    /**
     * Latched true when the GPS settings dialog is started, so a repeated RED flag does not start
     * it again; any non-RED GPS flag or gpsResetAlreadyShown clears it.
     */
    private boolean gpsDialogAlreadyShown = false;
    /**
     * GPS settings dialog currently open, or null; it is dropped when the dialog reports it is no
     * longer showing or when GPS turns GREEN.
     */
    private SystemSettingsChangeRunner runner = null;
    /**
     * Singleton, set only by init; the static getters throw or return empty results while it is
     * null.
     */
    protected static ActivityFehlerAndStatusManager instance;

    private FrequentPlusItemNotifier plusItemNotifier = null;
    /**
     * -1 means no colour has been captured yet; checkAndSetDefaultBackgroundColor fills it from
     * the first status view that has a ColorDrawable background.
     */
    private int defaultBackgroundColorId = -1;
    /**
     * When true, errors are still shown and recorded, but the plus-item notifier is never switched
     * into the error state.
     */
    private boolean fehlerDisabled = false;


    /**
     * Protected so that the singleton is created through init.
     */
    protected ActivityFehlerAndStatusManager(final String tag) {
        mTag = tag;
    }

    public void setFehlerDisabled(final boolean disabled){
        fehlerDisabled = disabled;
    }

    public static ActivityFehlerAndStatusManager getActivityFehlerAndStatusManager (final Activity act,
                                                                                    final TextView txtDataStatus,
                                                                                    final ZeitUpdateRunnable zeitupdate,
                                                                                    final ConnectionChangeRunnable connectionChangeRunnable,
                                                                                    final AuftragAnzeige anzAuftraege,
                                                                                    final ByRefBoolean regularPause){
        // Wraps the views in a new ListenerActivity on each call, so registering the same activity
        // twice yields two entries, because ListenerActivity keeps Object identity equality.
        return getActivityFehlerAndStatusManager(new ListenerActivity(act, txtDataStatus, anzAuftraege, zeitupdate, connectionChangeRunnable, regularPause));
    }
    /**
     * Requires a prior init. Registers the activity, makes it the current one, and then replays
     * the present connection state, GPS flag, last data update and every active error, so a newly
     * opened screen shows the same state as the others. The result is the shared singleton, not a
     * per-activity object.
     */
    protected static ActivityFehlerAndStatusManager getActivityFehlerAndStatusManager(final ListenerActivity act) {
        if(instance == null){
            throw new IllegalStateException("ActivityFehlerAndStatusManager ist nicht initialisiert!");
        }
        // Names are appended on every registration, so the list may hold duplicates; remove takes
        // out one occurrence.
        instance.activityNames.add(act.activity.getClass().getSimpleName());
        instance.act=act;
        instance.checkAndSetDefaultBackgroundColor(act);
        // The listener set is also read from service threads, so additions happen under its lock.
        synchronized (instance.listener) {
            instance.listener.add(act);
        }

        if(act.connectionChangeRunnable != null) {
            act.connectionChangeRunnable.setValues(instance.statusObject, null);
            act.activity.runOnUiThread(act.connectionChangeRunnable);
        }
        instance.handleGpsStatus(act, instance.statusObject.getGpsStatus());
        instance.handleDataUpdate(act, instance.statusObject.getLastDataUpdate());
        if (!instance.aktiveFehler.isEmpty()) {
            List<FehlerObject> fehlerKopie;
            // Copied under the manager's monitor because each replayed error is added back to the
            // set while it is being replayed.
            synchronized (instance) {
                fehlerKopie = new ArrayList<>(instance.aktiveFehler);
            }
            for (FehlerObject fehler : fehlerKopie) {
                // Each replay writes to every registered activity, not only to the new one.
                instance.fehlerAufgetreten(fehler);
            }
        }
        return instance;
    }

    public static ActivityFehlerAndStatusManager getActivityFehlerAndStatusManager(Activity act, TextView txtDataStatus, boolean showDialog){
        ActivityFehlerAndStatusManager a = getActivityFehlerAndStatusManager(act, txtDataStatus, null, null, null, null);
        // showDialogs is set only after registration has run its GPS check; that check cannot
        // start a dialog anyway, because a new entry is not active yet.
        a.act.showDialogs = showDialog;
        return a;
    }


    private final ActivityFehlerAndStatusDienstListener dienstListener = new ActivityFehlerAndStatusDienstListener();
    /**
     * Synchronized on the class so that concurrent init calls get distinct ids; the counter starts
     * at 0, so the first id is 1.
     */
    private synchronized static int getId(){
        return ++identifier;
    }

    /**
     * Registered activities; entries are distinct per wrapper object, not per Activity.
     */
    private final Set<ListenerActivity> listener = new HashSet<>();
    private static int identifier=0;
    private List<String> activityNames = new ArrayList<>();
    /**
     * Active errors. FehlerObject equality ignores the text, so an error with the same kind and
     * number is stored only once. Set to null by shutdown and recreated by init or reset.
     */
    private Set<FehlerObject> aktiveFehler = new HashSet<>();
    /**
     * This initial value is replaced in init and nulled by shutdown.
     */
    private Status statusObject = SyteriaFactory.getInstance().getStatusObject();
    private Resources resources = null;
    private boolean shutdown;
    private int id;
    /**
     * Property name mapped to its listener, kept so that shutdown can unregister exactly what
     * setupStatusManagement added.
     */
    private Map<String, PropertyChangeListener> statusListenerMap;
    /**
     * Entry registered or activated most recently; toString uses it, and it is cleared when that
     * activity is removed.
     */
    private ListenerActivity act;

    /**
     * Per-activity bundle of the views the manager writes to; the short factory overload leaves
     * the time, connection, order-count and pause parts null.
     */
    protected static class ListenerActivity{
        private final Activity activity;
        private final TextView txtDataStatus;
        private final ZeitUpdateRunnable zeitupdateRunnable;
        private final ConnectionChangeRunnable connectionChangeRunnable;
        private final AuftragAnzeige anzAuftraege;
        /**
         * Starts false; only setActive sets it, and the GPS dialog is started only for an active
         * entry.
         */
        public boolean isActive;
        /**
         * Shared flag, set to true while the GPS settings dialog is up and back to false when it
         * closes.
         */
        private final ByRefBoolean regularPause;
        private boolean showDialogs = true;

        /**
         * Erzeugt einen Verweis für die übergebene Activity
         */
        public ListenerActivity(final Activity activity,
                                final TextView txtDataStatus,
                                final AuftragAnzeige anzAuftraege,
                                final ZeitUpdateRunnable zeitupdateRunnable,
                                final ConnectionChangeRunnable connectionChangeRunnable,
                                final ByRefBoolean regularPause ){
            this.activity = activity;
            this.txtDataStatus = txtDataStatus;
            this.zeitupdateRunnable = zeitupdateRunnable;
            this.anzAuftraege = anzAuftraege;
            this.connectionChangeRunnable = connectionChangeRunnable;
            this.regularPause = regularPause;
        }

        @Override
        public String toString() {
            return activity.toString();
        }
    }

    /**
     * Error identified by kind and number; the text is carried for display only.
     */
    public static class FehlerObject{
        /**
         * Both shared constants are rebuilt on every init, the first with its text taken from
         * resources.
         */
        public static FehlerObject KEIN_INTERNET_FEHLER;
        public static FehlerObject SERVICE_FEHLER;
        private final DiensteFehler fehler;
        private final int fehlerNr;
        private final String text;

        private FehlerObject(final DiensteFehler fehler, final int fehlerNr, final String text){
            this.fehler=fehler;
            this.fehlerNr=fehlerNr;
            this.text=text;
        }
        public DiensteFehler getFehler() {
            return fehler;
        }
        public int getFehlerNr() {
            return fehlerNr;
        }
        public String getText() {
            return text;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FehlerObject other = (FehlerObject) obj;
            // Only kind and number are compared, so (FEHLER_NUMMER, 510, "a") equals
            // (FEHLER_NUMMER, 510, "b").
            if (fehler != other.fehler)
                return false;
            if (fehlerNr != other.fehlerNr)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals; for example, a kind hash h and number 510 give
            // 31 * (31 + h) + 510.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((fehler == null) ? 0 : fehler.hashCode());
            result = prime * result + fehlerNr;
            return result;
        }

        @Override
        public String toString() {
            return fehler + ": Nr=" + fehlerNr + "; text=" + text;
        }
    }

    /**
     * Receives service callbacks and forwards them to the singleton while it is not shut down;
     * events arriving between shutdown and the end of init are dropped.
     */
    private class ActivityFehlerAndStatusDienstListener extends AbstractDienstListener {

        @Override
        public void fehlerAufgetreten(final DiensteFehler fehler,
                                      final int fehlerNr, final String text) {
            if (!shutdown) {
                instance.fehlerAufgetreten(fehler, fehlerNr, text);
            }
        }

        @Override
        public void fehlerBehoben(final DiensteFehler fehler, final int fehlerNr) {
            if (!shutdown) {
                instance.fehlerBehoben(fehler, fehlerNr);
            }
        }

        @Override
        public void holeDatenRunning(final boolean running) {
            if (shutdown) {
                return;
            }

            // true shows the updating message; false redraws the last update time and replays the
            // active errors.
            if (running) {
                instance.holeDatenRunning();
            } else {
                instance.holeDatenStopped();
            }
        }

    }

    /**
     * Initialisieren des InstanzManagers.
     * @param disabled Zeigt an, ob Fehler nicht behandelt werden. (false = Fehler werden behandelt)
     */
    public synchronized static ActivityFehlerAndStatusManager init(Resources res, boolean disabled){
        // The singleton is created once; later calls reuse it.
        if (instance==null){
            instance=new ActivityFehlerAndStatusManager(SyteriaFactory.getInstance().TAG()+"_ActivityFehlerAndStatusManager");
        }
        // Unregisters the listeners of any previous init first, so a repeated init does not
        // register the service and Status listeners twice.
        instance.shutdown();
        // The no-internet constant gets its number here; fehlerAufgetreten and fehlerBehoben
        // compare incoming numbers against it.
        FehlerObject.KEIN_INTERNET_FEHLER = new FehlerObject(DiensteFehler.FEHLER_NUMMER, 510, res.getText(R.string.msg_no_internet).toString());
        FehlerObject.SERVICE_FEHLER = new FehlerObject(DiensteFehler.XML_TEXT, -121, "Hintergrunddienst beendet");

        instance.setFehlerDisabled(disabled);
        // Errors and names from a previous init are discarded.
        instance.aktiveFehler = new HashSet<>();
        instance.activityNames = new ArrayList<>();
        instance.plusItemNotifier = FrequentPlusItemNotifier.getInstance();
        instance.resources = res;
        SyteriaFactory.getInstance().getSignalManager().add(
                instance.dienstListener);
        instance.statusObject = SyteriaFactory.getInstance().getStatusObject();
        // Depends on statusObject being set on the line before, because the listeners are
        // registered on it.
        instance.setupStatusManagement();
        // Cleared last, so service events are ignored until setup is complete.
        instance.shutdown=false;
        
        instance.id = getId();
        return instance;
    }
    
    /**
     * Unregisters the service listener and every Status listener, then nulls the shared state, so
     * errors cannot be handled again until init runs. It works on the singleton's fields, not only
     * on this.
     */
    public synchronized void shutdown(){
        SyteriaFactory.getInstance().getSignalManager().remove(
                dienstListener);
        this.shutdown=true;
        
        if(instance.statusListenerMap != null && instance.statusObject != null) {
            for (Map.Entry<String, PropertyChangeListener> entry : instance.statusListenerMap.entrySet()) {
                // An empty key marks the listener that was added for all properties, so it is
                // removed without a property name.
                if(entry.getKey().isEmpty()){
                    instance.statusObject.removePropertyChangeListener(entry.getValue());
                } else {
                    instance.statusObject.removePropertyChangeListener(entry.getKey(), entry.getValue());
                }
            }
            instance.statusListenerMap.clear();
        }
        instance.statusObject = null;
        instance.aktiveFehler = null;
        instance.resources = null;
        if(instance.listener != null) {
            instance.listener.clear();
        }
        if (instance.activityNames != null) {
            instance.activityNames.clear();
            instance.activityNames = null;
        }
    }

    /**
     * Re-evaluates GPS only for the entries wrapping this activity, for example after it returns
     * from the settings screen.
     */
    public void handleGpsStatus(final Activity act) {
        Collection<ListenerActivity> listen = getSnapshot();
        for (ListenerActivity a : listen) {
            if (act.equals(a.activity)) {
                handleGpsStatus(a, statusObject.getGpsStatus());
            }
        }
    }

    /**
     * Copies the set under its lock, so callers iterate without holding it and a registration or
     * removal cannot disturb the loop; after shutdown the copy is empty.
     */
    private Collection<ListenerActivity> getSnapshot(){
        if(listener != null) {
            synchronized (listener) {
                return new HashSet<>(listener);
            }
        } else {
            return new HashSet<>();
        }
    }

    /**
     * RED may start the settings dialog; any other flag re-arms the dialog, and GREEN also closes
     * an open one.
     */
    private void handleGpsStatus(final ListenerActivity act,
                                 final StatusFlag flag) {

        if (flag == StatusFlag.RED) {
            handleKeinGps(act);
        } else {
            gpsDialogAlreadyShown = false;
            if(flag == StatusFlag.GREEN && runner != null){
                try{
                    runner.dismiss();
                } catch (IllegalArgumentException e) {
                    // dismiss can throw IllegalArgumentException when the dialog's activity window
                    // is gone; the exception is logged and the reference is dropped anyway.
                    SyteriaLogger.getLogger().i(mTag, runner.getClass().getSimpleName()+".dismiss() hat Fehler verursacht - Activity nicht mehr gültig?", e);
                }
                runner = null;
            }
        }
    }


    /**
     * Only one dialog at a time: while a runner exists, a RED flag does nothing.
     */
    private void handleKeinGps(final ListenerActivity act) {
        if (runner == null) {
            startGpsDialog(act);
        }
    }

    /**
     * Triggert das Starten der Geräteeinstellungen für GPS Einstellungen,
     * wenn eine UI-Dialog angezeigt werden soll.
     */
    protected void startGpsDialog(final ListenerActivity act){
        // All four conditions must hold; for example, a RED flag for an entry never passed to
        // setActive is ignored, because isActive is still false.
        if (act.showDialogs && act.isActive && !gpsDialogAlreadyShown && runner==null) {
            gpsDialogAlreadyShown = true;
            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.IMMER, act.activity.getClass(),
                    ESMProtokoll.Kenn.PROG, "GPS deaktiviert, Starte Systemeinstellungen!", ESMProtokoll.Typ.FEHLER, null);
            final Activity a = act.activity;
            final SystemSettingsChangeRunner r = new SystemSettingsChangeRunner(a, "GPS ist nicht aktiviert. Bitte schalten Sie es ein!", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Stored before the dialog runs on the UI thread, so another RED flag in the meantime
            // sees a runner and does not start a second dialog.
            runner = r;
            a.runOnUiThread(() -> {
                if (act.regularPause != null) {
                    act.regularPause.setValue(true);
                }
                r.runDialogAndSystemIntent(1208);
            });
            // Waits for the dialog-showing property to become false, then removes itself, clears
            // runner only if no newer dialog has replaced it, and ends the pause.
            r.addPropertyChangeListener("User Dialog is showing", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getNewValue().equals(false)) {
                        r.removePropertyChangeListener("User Dialog is showing", this);
                        if (runner == r) {
                            runner = null;
                        }
                        if (act.regularPause != null) {
                            act.regularPause.setValue(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Forgets all errors and resets error styling on every status view; with a null previous
     * error, resetErrorView only drops the background and keeps the text.
     */
    public void reset() {
        if(aktiveFehler != null) {
            synchronized (this) {
                aktiveFehler.clear();
            }
        } else {
            aktiveFehler = new HashSet<>();
        }
        Collection<ListenerActivity> listen = getSnapshot();
        for (ListenerActivity act : listen) {
            resetErrorView(act, null);
        }
    }

    /**
     * On the UI thread the background is always reset, but text and icon are cleared only if the
     * view still shows the given error, either as plain text or in the "FEHLER: nr text" form
     * written by handleFehlerTextFehler, so a newer message is not wiped. Only in that case is the
     * last update time redrawn.
     */
    protected void resetErrorView(final ListenerActivity act, final FehlerObject fruetererFehler) {
        final Activity activity = act.activity;
        if (activity == null || activity.isFinishing()
                || act.txtDataStatus == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                act.txtDataStatus.setBackground(null);
                if (fruetererFehler!=null && (act.txtDataStatus.getText().equals(fruetererFehler.getText())
                        || act.txtDataStatus.getText().toString().equals("FEHLER: " + fruetererFehler.getFehlerNr() + " " + fruetererFehler.getText()))) {
                    act.txtDataStatus.setText("");
                    // sichtbaren Fehleralarm entfernen
                    act.txtDataStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    handleDataUpdate(act, statusObject.getLastDataUpdate());
                }
            }
        });
    }

    /**
     * If a time view exists and the last update lies after ESMFormat.defaultMinTime, the time is
     * shown; otherwise a status view whose text is null or still shows the updating message is
     * cleared, so no stale updating text remains.
     */
    private void handleDataUpdate(final ListenerActivity act, final Date lastUpdate) {
        final Activity a = act.activity;
        if (a == null || a.isFinishing()) {
            return;
        }

        if (act.zeitupdateRunnable != null
                && ESMFormat.defaultMinTime().getTime().before(lastUpdate)) {
            act.zeitupdateRunnable.setAbrufZeit(lastUpdate);
            a.runOnUiThread(act.zeitupdateRunnable);
        } else if (act.txtDataStatus != null && 
                (act.txtDataStatus.getText() == null || 
                act.txtDataStatus.getText().toString().equals(a.getResources().getString(R.string.msg_updating_data)))) {
            // sichtbaren Fehleralarm entfernen
            a.runOnUiThread(() -> {
                act.txtDataStatus.setText("");
                act.txtDataStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            });
        }
    }

    /**
     * Shows the updating message on every status view whose activity is not finishing, unless the
     * no-internet error is active, so that this error stays visible during a fetch.
     */
    private void holeDatenRunning() {
        //pruefen, ob InternetFehler angezeigt wird
        if(!getAktiveFehler().contains(FehlerObject.KEIN_INTERNET_FEHLER)){
            Collection<ListenerActivity> listen = getSnapshot();
            for (ListenerActivity act : listen) {
                final ListenerActivity fAct = act;
                final Activity a = act.activity;
                if (a!=null && !a.isFinishing()) {
                    a.runOnUiThread(() -> {
                        fAct.txtDataStatus.setText(R.string.msg_updating_data);
                        fAct.txtDataStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    });
                }
            }
        }
    }

    /**
     * Returns a read-only view of the live set, not a copy, so later changes show through; before
     * init or after shutdown an empty set is returned.
     */
    public static Set<FehlerObject> getAktiveFehler(){
        if(instance != null && instance.aktiveFehler != null) {
            synchronized (instance) {
                return Collections.unmodifiableSet(instance.aktiveFehler);
            }
        } else {
            return Collections.unmodifiableSet(new HashSet<>());
        }
    }

    private void holeDatenStopped() {
        handleDataUpdate();
    }

    /**
     * Builds the error object from raw service data. A number equal to the no-internet constant's
     * number reuses that shared constant whatever the kind; -65423654 takes its text from the
     * Bluetooth lookup; FEHLER_NUMMER takes its text from the number lookup; anything else keeps
     * the given text.
     */
    private synchronized void fehlerAufgetreten(final DiensteFehler fehler,
                                                final int fehlerNr, final String text) {
        FehlerObject f;
        if(fehlerNr == FehlerObject.KEIN_INTERNET_FEHLER.fehlerNr){
            f = FehlerObject.KEIN_INTERNET_FEHLER;
            SyteriaLogger.getLogger().d(mTag, "InternetFehler wird verarbeitet!");
        } else if(fehlerNr == -65423654){
            f = new FehlerObject(fehler, fehlerNr, FehlerNummerPublisher.getTextForBluetoothFehler(resources, text));
        }
        else if (fehler==DiensteFehler.FEHLER_NUMMER){
            f = new FehlerObject(fehler, fehlerNr, FehlerNummerPublisher.getTextForFehlerNr(resources, fehlerNr));
        } else{
            f= new FehlerObject(fehler, fehlerNr, text);
        }
        fehlerAufgetreten(f);
    }

    /**
     * Dispatches by kind. XML_TEXT numbers 218 and 219 fall through to the number handling, so
     * they are shown without the "FEHLER:" prefix and counted as fatal. Other kinds are neither
     * shown nor recorded.
     */
    private void fehlerAufgetreten(final FehlerObject fehlerObject) {
        if (shutdown){
            return;
        }
        switch (fehlerObject.getFehler()){
            case XML_TEXT:
                if(fehlerObject.getFehlerNr() != 218 && fehlerObject.getFehlerNr() != 219) {
                    handleFehlerTextFehler(fehlerObject);
                    break;
                }
                // 218 und 219 wie Fehlernummern behandeln
            case FEHLER_NUMMER:
                handleFehlerNummerFehler(fehlerObject);
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the update time on every entry, then replays the active errors so that they
     * overwrite the plain status text again.
     */
    private void handleDataUpdate() {
        Collection<ListenerActivity> listen = getSnapshot();
        final Date lastUpdate = statusObject.getLastDataUpdate();
        for (ListenerActivity act : listen) {
            final ListenerActivity fAct = act;
            handleDataUpdate(fAct, lastUpdate);
        }
        if(!aktiveFehler.isEmpty()) {
            boolean aktiverFehler;
            // Re-checked under the monitor, because errors may have been removed after the
            // unsynchronized check.
            synchronized (this) {
                aktiverFehler = aktiveFehler.isEmpty();
            }
            if (!aktiverFehler) {
                for (FehlerObject f : getAktiveFehler()) {
                    fehlerAufgetreten(f);
                }

            }
        }
    }


    /**
     * Writes the text as "FEHLER: nr text", or just the text when the number is 0; for example,
     * (XML_TEXT, 42, "x") becomes "FEHLER: 42 x". Only user-relevant errors are shown and raise
     * the notifier, but every error is recorded.
     */
    private void handleFehlerTextFehler(final FehlerObject fehlerObject) {
        if (fehlerObject == null){
            return;
        }
        // keine Fehleranzeige bei Verbindungsabbruch o.ä. wenn es keine XML zum verarbeiten gibt
        if (fehlerObject.fehlerNr != -65423654 || fehlerObject.fehlerNr != -126 || isFehlerFatal(fehlerObject) || aktiveFehler.contains(fehlerObject)) {
            if (isFehlerUserRelevant(fehlerObject)) {
                if (!fehlerDisabled) {
                    plusItemNotifier.setFehlerActive(true);
                }

                Collection<ListenerActivity> listen = getSnapshot();
                for (ListenerActivity act : listen) {
                    String s = "";
                    if (fehlerObject.getFehlerNr() != 0) {
                        s = "FEHLER: " + fehlerObject.fehlerNr + " ";
                    }
                    s = s + fehlerObject.getText();
                    // Skips an empty message, such as number 0 with empty text.
                    if (!s.isEmpty()) {
                        setErrorText(act, s);
                    }

                }

            }
        }
        //evtl mehrfach einer der Fehler, summa summarum nur einmal eintragen
        synchronized (this) {
            aktiveFehler.add(fehlerObject);
        }
    }

    /**
     * Checks a bare number as a FEHLER_NUMMER error with empty text; such an object never matches
     * the service constant, which is compared by identity.
     */
    public boolean isFehlerFatal(int num){
        return isFehlerFatal(new FehlerObject(DiensteFehler.FEHLER_NUMMER, num, ""));
    }
    /**
     * The service constant is matched by identity, so only that shared object counts, not an equal
     * copy.
     */
    private boolean isFehlerFatal(final FehlerObject fehlerObject){
        return FehlerObject.SERVICE_FEHLER == fehlerObject
                || fehlerObject.getFehlerNr() == 201 // ungültiges Datum
                || fehlerObject.getFehlerNr() == 202 // ungültige Uhrzeit
                || fehlerObject.getFehlerNr() == 205 // GPS-Funktion nicht freigegeben
                || fehlerObject.getFehlerNr() == 218 // keine Android-Id-Ueberpruefung
                || fehlerObject.getFehlerNr() == 219 // keine Android-Id-Ueberpruefung
                || fehlerObject.getFehlerNr() == 403 // letzte Tour verloren gegangen!
                || fehlerObject.getFehlerNr() == 404 // fehlende Berechtigung Auftrag abzuarbeiten
                || fehlerObject.getFehlerNr() == 501 // erstelle Erledigung fehlgeschlagen
                ;
    }
    /**
     * The service error is matched with equals, so any XML_TEXT error numbered -121 counts as the
     * service error here.
     */
    private boolean isFehlerUserRelevant(final FehlerObject fehlerObject){
        return !fehlerObject.equals(FehlerObject.SERVICE_FEHLER)
                && fehlerObject.getFehlerNr() != 213 //keine Berechtigung für Pruefung vorhanden. (Google API)
                && fehlerObject.getFehlerNr() != -65423654  // Dienst gestartet, aber ohne Verbindung
                && fehlerObject.fehlerNr != -126  // (Folge von -65423654) Anfrage nicht gesendet
        ;
    }

    /**
     * Fatal errors are shown but do not raise the notifier; other user-relevant errors are shown
     * and raise it unless disabled; the rest are only recorded.
     */
    private void handleFehlerNummerFehler(final FehlerObject fehlerObject) {
        if (fehlerObject==null){
            return;
        }
        if (isFehlerFatal(fehlerObject)) {
            publishFehlerToActivities(fehlerObject);
        }
        else {
            if (isFehlerUserRelevant(fehlerObject)) {
                publishFehlerToActivities(fehlerObject);
                if (!fehlerDisabled) {
                    plusItemNotifier.setFehlerActive(true);
                }
            }
        }
        //evtl mehrfach einer der Fehler, summa summarum nur einmal eintragen
        synchronized (this) {
            aktiveFehler.add(fehlerObject);
        }
    }

    /**
     * Shows the error text, without a number prefix, on every registered activity.
     */
    private void publishFehlerToActivities(final FehlerObject fehler) {
        Collection<ListenerActivity> listen = getSnapshot();
        for (ListenerActivity act : listen) {
            checkAndSetDefaultBackgroundColor(act);
            setErrorText(act, fehler.getText());
        }
    }

    /**
     * Resolves the stored object for the cleared error so that its displayed text can be compared,
     * clears matching status views, removes the error, resets the notifier, then replays the
     * remaining errors so that one of them takes the view back.
     */
    private synchronized void fehlerBehoben(final DiensteFehler fehler,
                                            final int fehlerNr) {
        if (shutdown){
            return;
        }
        FehlerObject f = new FehlerObject(fehler, fehlerNr, "");
        // Swapped for the shared constant so that its resource text can be matched against the
        // view.
        if(f.getFehlerNr() == FehlerObject.KEIN_INTERNET_FEHLER.getFehlerNr()){
            f = FehlerObject.KEIN_INTERNET_FEHLER;
        }
        // A stored match supplies the text that is actually displayed.
        for (FehlerObject alteF : getAktiveFehler()){
            if(alteF.fehler == fehler && alteF.fehlerNr == fehlerNr){
                f = alteF;
            }
        }

        if(isFehlerUserRelevant(f)) {
            Collection<ListenerActivity> listen = getSnapshot();
            for (ListenerActivity act : listen) {
                resetErrorView(act, f);
                if (f.equals(FehlerObject.KEIN_INTERNET_FEHLER)) {
                    SyteriaLogger.getLogger().d(mTag, "InternetFehler wird aufgehoben!");
                }
            }
        }
        boolean empty;
        synchronized (this) {
            aktiveFehler.remove(f);
            empty = aktiveFehler.isEmpty();
        }
        // The notifier is cleared even if other errors remain; replaying those errors below may
        // raise it again.
        if(plusItemNotifier != null) {
            plusItemNotifier.setFehlerActive(false);
        }

        if(!empty){
            for (FehlerObject alteF : getAktiveFehler()) {
                if(alteF.fehlerNr == FehlerObject.KEIN_INTERNET_FEHLER.fehlerNr){
                    SyteriaLogger.getLogger().d(mTag, "InternetFehler wird wieder aktiviert, nachdem \""+f+" aufgehoben wurde!");
                }
                // Unlike fehlerAufgetreten, this replay sends XML_TEXT 218 and 219 to the text
                // handler, so they are shown with the "FEHLER:" prefix.
                switch (alteF.fehler) {
                    case XML_TEXT:
                        handleFehlerTextFehler(alteF);
                        break;
                    case FEHLER_NUMMER:
                        handleFehlerNummerFehler(alteF);
                        break;
                    default:
                        break;
                }
            }

        }

    }

    /**
     * Lets a later RED flag start the GPS dialog again.
     */
    public void gpsResetAlreadyShown() {
        gpsDialogAlreadyShown = false;
    }

    /**
     * Captures the first ColorDrawable background colour seen; once a colour is set, later calls
     * do nothing.
     */
    private void checkAndSetDefaultBackgroundColor(final ListenerActivity act) {
        if (defaultBackgroundColorId == -1) {
            if (act.txtDataStatus != null) {
                ColorDrawable cd = (ColorDrawable) act.txtDataStatus.getBackground();
                if (cd != null) {
                    defaultBackgroundColorId = cd.getColor();
                }
            }
        }

    }

    /**
     * On the UI thread, paints the status view orange, sets the text and removes any icon;
     * finishing activities are skipped.
     */
    private void setErrorText(final ListenerActivity act,
                              final CharSequence errorText) {
        final Activity a = act.activity;
        if (a == null || a.isFinishing()) {
            return;
        }
        a.runOnUiThread(() -> {
            act.txtDataStatus.setBackgroundColor(ContextCompat.getColor(a,
                    android.R.color.holo_orange_light));
            act.txtDataStatus.setText(errorText);
            act.txtDataStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    0, 0);
        });
    }

    public void handleAnzahlAuftraege(final int nrAuftraege, final int nrMarkierteEl){
        Collection<ListenerActivity> listen = getSnapshot();
        for(ListenerActivity act : listen){
            if(act.activity != null){
                handleAnzahlAuftraege(act, nrAuftraege, nrMarkierteEl);
            }
        }
    }
    /**
     * With marked items, the marked-item colour and both counts are shown; otherwise silver and
     * the total only. A missing order view is checked inside the UI task.
     */
    private void handleAnzahlAuftraege(final ListenerActivity act, final int nrAuftraege, final int nrMarkierteEl) {
        final Activity a = act.activity;
        if (a == null || a.isFinishing()) {
            return;
        }
        a.runOnUiThread(() -> {
            if (act.anzAuftraege == null){
                return;
            }
            if(nrMarkierteEl > 0){
                act.anzAuftraege.setBackgroundResource(ListAdapter.COLOR_MARKED_ITEM_BG);
                act.anzAuftraege.setAuftragAnzahl(nrAuftraege, nrMarkierteEl);
            } else {
                act.anzAuftraege.setBackgroundResource(R.color.SILVER);
                act.anzAuftraege.setAuftragAnzahl(nrAuftraege);
            }

        });

    }

    /**
     * Marks the first entry for this activity inactive, which blocks the GPS dialog for it; the
     * current entry is left unchanged.
     */
    public void setInActive(final Activity activity){
        Collection<ListenerActivity> snapshot = getSnapshot();
        if(listener != null) {
            synchronized (listener) {
                for(ListenerActivity la : snapshot){
                    if(activity.equals(la.activity)){
                        la.isActive=false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unregisters the first entry wrapping this activity and drops one copy of its class name; if
     * it was the current entry, that reference is cleared.
     */
    public void remove(final Activity activity) {

        Collection<ListenerActivity> snapshot = getSnapshot();
        synchronized(listener) {
            for(ListenerActivity la : snapshot){
                if(la.activity.equals(activity)){
                    if(act == la){
                        act=null;
                    }
                    activityNames.remove(la.activity.getClass().getSimpleName());
                    listener.remove(la);
                    break;
                }
            }
        }

    }

    /**
     * Shows the id and either SHUTDOWN, or the current activity (all registered names when there
     * is none) followed by the active errors.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(getClass().getSimpleName());
        b.append("(");
        b.append(id);
        b.append(")");
        if(shutdown){
            b.append(" SHUTDOWN");
        } else {

            if(act != null) {
                Activity a = act.activity;
                if (a != null) {
                    b.append(" f\u00fcr ");
                    b.append(a.getClass().getSimpleName());
                    if(a.isFinishing()){
                        b.append("(finishing)");
                    }
                    b.append(": ");

                }
            } else {
                b.append(" mit "); b.append(activityNames); b.append(": ");
            }
            synchronized (this) {
                b.append(aktiveFehler);
            }
        }
        return b.toString();
    }

    /**
     * Makes this activity the only active entry and the current one; every other entry becomes
     * inactive.
     */
    public void setActive(final Activity activity) {
        Collection<ListenerActivity> snapshot = getSnapshot();
        if(listener!= null) {
            synchronized (listener) {
                for (ListenerActivity la : snapshot) {
                    if (activity.equals(la.activity)) {
                        la.isActive = true;
                        this.act = la;
                    } else {
                        la.isActive = false;
                    }
                }
            }
        }

    }

    /**
     * Builds four Status listeners and registers each one; three are bound to a single property
     * name, and the one under the empty key receives all changes.
     */
    private void setupStatusManagement(){

        statusListenerMap = new HashMap<String, PropertyChangeListener>();
        // Re-evaluates GPS for every entry on each change of the GPS property.
        statusListenerMap.put("PROPERTY_GPS_gpsStatus", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Collection<ListenerActivity> listen = getSnapshot();

                for (ListenerActivity act : listen) {
                    handleGpsStatus(act, statusObject.getGpsStatus());
                }
            }
            @Override
            public String toString() {
                return "ActivityFehlerAndStatusManager_PROPERTY_GPS_gpsStatus_PropertyChangeListener";
            }
        });

        statusListenerMap.put("PROPERTY_lastDataUpdateStatus", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                handleDataUpdate();
            }
            @Override
            public String toString() {
                return "ActivityFehlerAndStatusManager_PROPERTY_lastDataUpdateStatus_PropertyChangeListener";
            }
        });

        // A RED service status raises the shared service error; any other status clears it.
        statusListenerMap.put("PROPERTY_serviceStatus", evt -> {
            if (statusObject.getServiceStatus() == StatusFlag.RED) {
                fehlerAufgetreten(FehlerObject.SERVICE_FEHLER);
            } else {
                fehlerBehoben(FehlerObject.SERVICE_FEHLER.fehler, FehlerObject.SERVICE_FEHLER.fehlerNr);
            }
        });

        // Receives every property change and passes the property name to the connection view of
        // each activity that is not finishing.
        statusListenerMap.put("", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Collection<ListenerActivity> listen = getSnapshot();
                for (ListenerActivity act : listen) {
                    if(act.activity != null && act.connectionChangeRunnable != null) {
                        Activity a = act.activity;
                        if (a.isFinishing())
                            continue;
                        act.connectionChangeRunnable.setValues(statusObject, evt.getPropertyName());
                        a.runOnUiThread(act.connectionChangeRunnable);
                    }
                }
            }

            @Override
            public String toString() {
                return "ActivityFehlerAndStatusManager_connectionChangeRunnable_PropertyChangeListener";
            }
        });

        for (Map.Entry<String, PropertyChangeListener> entry : statusListenerMap.entrySet()) {
            if(entry.getKey().isEmpty()){
                statusObject.addPropertyChangeListener(entry.getValue());
            } else {
                statusObject.addPropertyChangeListener(entry.getKey(), entry.getValue());
            }

        }

    }

    /**
     * With no errors, shows the update time; otherwise replays the user-relevant errors and falls
     * back to the update time if there are none.
     */
    public void updateFehlerBzwDatenAnzeige() {
        if(aktiveFehler.isEmpty()){
            handleDataUpdate();
        }
        else{
            boolean update = false;
            for(FehlerObject f : aktiveFehler){
                if(isFehlerUserRelevant(f)) {
                    fehlerAufgetreten(f);
                    update = true;
                }
            }
            if(!update){
                handleDataUpdate();
            }
        }
    }

}
