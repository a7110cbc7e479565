/*
 * Lets the user price and print a Fahrkarte or Zuschlag, either for one FG entry of a Fahrtwunsch
 * or for a trip that starts at a stop. The code stores an FKDruck record and sends a rendered
 * bitmap to the printer. onCreate builds the DruckData from the intent extras and sets up adapters
 * and listeners, and onResume then resolves the destination, calculates the price and fills the
 * views. Spinner callbacks post their work to the UI queue, where currentPreis is recalculated and
 * preisMap is refilled in the background. currentPreis is guarded by a reentrant lock that is
 * taken only with tryLock, and printer status callbacks either finish the activity or re-enable
 * printing.
 */
package de.syteria.androidutils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.activity.ActivityFehlerAndStatusManager;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.androidutils.activity.data.SystemActivityStarter;
import de.syteria.androidutils.activity.widgets.ConnectionChangeRunnable;
import de.syteria.androidutils.activity.widgets.FahrkarteAdapter;
import de.syteria.androidutils.activity.widgets.ImageLineManager;
import de.syteria.androidutils.activity.widgets.MenuManager;
import de.syteria.androidutils.activity.widgets.PlusAuftragManager;
import de.syteria.androidutils.activity.widgets.ZeitUpdateRunnable;
import de.syteria.androidutils.activity.widgets.fkdruck.GemeindeAdapterAus;
import de.syteria.androidutils.activity.widgets.fkdruck.PreisWegAdapter;
import de.syteria.androidutils.activity.widgets.fkdruck.ZielSpinnerManager;
import de.syteria.androidutils.activity.widgets.fkdruck.Zielebene;
import de.syteria.androidutils.printer.PrinterConnectRunnable;
import de.syteria.androidutils.printer.PrinterFassade;
import de.syteria.androidutils.printer.PrinterStatusListener;
import de.syteria.androidutils.signal.DefaultActivityDienstListener;
import de.syteria.oedibus.OedibusProtoWrapper;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.FKDruckPersister;
import de.syteria.utils.db.FahrkarteLoader;
import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.db.GpsPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.PreisPersister;
import de.syteria.utils.db.StammdatenPersister;
import de.syteria.utils.db.VerkaeuferPersister;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.BluetoothConnectionStatus;
import de.syteria.utils.enums.FahrkartenArt;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.AusfAUS;
import de.syteria.utils.esmobjects.DruckData;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.Linie;
import de.syteria.utils.esmobjects.Ortsteil;
import de.syteria.utils.esmobjects.Preis;
import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.Preisweg;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.esmobjects.TarifEpoche;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.formatter.GemeindeSpinnerFormatter;
import de.syteria.utils.formatter.OrtsteilSpinnerFormatter;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.signal.Status;
import de.syteria.utils.signal.StatusHandler;
import de.syteria.utils.signal.StatusListener;
import de.syteria.utils.signal.StatusProperties;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Activity for choosing the destination, route and ticket and for printing it. As a StatusHandler
 * it receives the Status object through onStatus, and the printer image click and the listener
 * setup read that object.
 */
public class FkDruckActivity extends SyteriaPausableActivity implements StatusHandler {
    private PrinterFassade printer;
    private Button btnPrint;
    private ImageView imageViewPrinter;
    private TextView txtFahrkarteOut1, txtFahrkarteOut2;
    /**
     * DruckData being edited. After onCreate it is the same instance as orginal in both start
     * paths, so setters called through data are also seen through orginal.
     */
    private DruckData data;
    /**
     * orginal wird von initDataObjects gesetzt und nachher nicht mehr verändert
     */
    private DruckData orginal;
    private TextView txtHalteStelleFrom;
    private TextView txtGastName;
    private TextView txtStatusLabel;
    private Spinner spinnerGemeinden;
    private Spinner spinnerOrtsteile;
    private Spinner spinnerFahrkarte;
    private Spinner spinnerPreisWeg;
    private TableRow RowPreisWeg;
    /**
     * Aktuell berechneter Preis
     */
    private Preis currentPreis;
    /**
     * Taken only with tryLock. A caller that does not get it skips its work instead of waiting.
     * Because the lock is reentrant, a thread that already holds it (for example,
     * initCurrentPreisAndFahrkartenSpinner calling down into refreshPreisCalculationAndViews and
     * setCurrentPreisByFahrkarte) acquires it again.
     */
    private final Lock lockCurrentPreis = new ReentrantLock();
    /**
     * Destination stop. Haltestelle.INVALID means the destination is given by zones instead, and
     * the selection listeners set it back to INVALID before a zone-based lookup.
     */
    private Haltestelle nachHaltestelle;
    private Haltestelle vonHaltestelle;
    /**
     * Destination zones. The code reads get(0) everywhere, so the list must never be empty. A
     * first element of Tarifzone.INVALID selects stop-based pricing in calcPreis; any other first
     * element selects zone-based pricing.
     */
    private List<Tarifzone> nachTarifzonen;
    /**
     * Departure zones, filled in onCreate. When get(0) is Tarifzone.INVALID, no price can be
     * calculated: the destination listeners are not attached and printing stays disabled.
     */
    private List<Tarifzone> vonTarifZone;
    private AuftragPersister auftragPersister;
    private VerkaeuferPersister verkaeuferPersister;
    private FahrtwunschPersister fwPersister;
    private FahrkarteLoader fahrkarteLoader;
    private Verkaeufer currentVerkaeufer;
    private FKDruckPersister fkDruckPersister;
    /**
     * Printout built in doPrintout and inserted before printing. It stays set until a successful
     * print sets it to null, and isPrinting and the printer listener's log lines read it.
     */
    private FKDruck currentFkDruck;
    private ZielSpinnerManager spinnerManager;
    private FahrkarteAdapter adapterFahrkarte;
    private ImageLineManager imageLineManager;
    private ActivityFehlerAndStatusManager fehlerManager;
    private StammdatenPersister stammdatenPersister;
    /**
     * Preise je FahrkartePs
     */
    private Map<Integer, Preis> preisMap;
    /**
     * Listener für Änderungen des Druckerstatus, Abbruch des Druck,
     * Fehler im Druck
     */
    private FkDruckPrintListener printListener;
    private StatusListener statusListener;
    /**
     * Set by onStatus and set to null in onDestroy. It is null until initListener calls onStatus,
     * so the printer image click handler depends on that call having run.
     */
    private Status status;
    /**
     * Tag loaded only in the stop path. It is passed to the Gemeinde queries there and stays null
     * in the Fahrtwunsch path.
     */
    private Tag tag;
    private MenuManager menuManager;
    private final GlobalDefinition globalDefinition;
    /**
     * Holder for the ticket print mode: 1 means printing with a printer and 2 means without one,
     * as the comments further down say. It starts at 1, and onCreate replaces it after
     * initComponents has already read it.
     */
    private ByRefInteger fkDruckInit = new ByRefInteger(1);
    /**
     * Dialog asking whether the other ticket type should be printed as well. It is non-null while
     * that dialog exists, which stops a second one from being created.
     */
    private AlertDialog dlg;
    private ESMInit esmInit;
    /**
     * LfdNr from the intent. It selects which FG of the Fahrtwunsch becomes the DruckData.
     */
    private int lfdNr;
    /**
     * Auftrag key. Only initDataObjects(FW) sets it, so it stays 0 in the stop path, and a value
     * of 0 disables the Auftrag display, the unsaved-change check and storeChanges.
     */
    private int auftragPs;
    private String vdvServer;
    /**
     * Becomes true once the destination or route differs from the original; only the initializer
     * sets it false. While it is false, an original Preisstufe named "K" is reused for pricing.
     */
    private Boolean datahaschanged;
    /**
     * Route variant whose getPreisWegNr is passed to every price and Preisstufe lookup. It starts
     * as Preisweg.INVALID and is set by the route spinner listener.
     */
    private Preisweg PreisWeg;
    /**
     * True while the price-not-found dialog is shown, so a repeated failure does not stack further
     * dialogs on top of it.
     */
    private Boolean nichtGefundenShowing;
    /**
     * Tarifzweig der Haltestellenzone ("L" oder "A")
     */
    private String hstZoneTarifZweig;
    /**
     * Tariff branch passed to the Fahrkarte and price lookups. It is A when either the Fahrtwunsch
     * has FahrtArt A or the stop zone's branch is "A", and L otherwise.
     */
    private FahrtArt tarifZweig;
    /**
     * Zone epoch chosen by initEpoche. It must be set before any zone lookup, which is why
     * onCreate calls initEpoche first.
     */
    private ZoneEpoche zoneEpoche;
    private PersisterFactory persisterFactory;
    private PlusAuftragManager plusAuftragManager;
    private PreisPersister preisPersister;
    private String mTag;

    private FkDruckDienstListener listener;

    /**
     * Startwerte der Felder
     */
    {
        // These values run before onCreate. In the stop path, the "L" defaults are what the zone
        // lookups use.
        datahaschanged = false;
        PreisWeg = Preisweg.INVALID;
        nichtGefundenShowing = false;

        hstZoneTarifZweig = "L";
        tarifZweig = FahrtArt.L;

        globalDefinition = GlobalDefinition.getInstance();
    }

    /**
     * Reads the extras and builds data and orginal, then sets up adapters, the error manager and
     * listeners. Each early return or finish leaves later fields unset, which is why onDestroy
     * checks them for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SyteriaFactory factory = SyteriaFactory.getInstance();
        // Without the factory instance, no persister or protocol can be obtained, so the activity
        // closes before touching any view.
        if (factory == null) {
            finish();
            return;
        }
        esmInit = ESMInit.getInstance();
        mTag = factory.TAG() + "_FkDruckActivity";
        protokoll = factory.getProtokoll();
        Status statusObject = factory.getStatusObject();
        menuManager = new MenuManager(this, protokoll, factory.getSignalManager().fromActivity(), statusObject);

        persisterFactory = PersisterFactory.getInstance();

        fkDruckPersister = persisterFactory.getFKDruckPersister();
        preisPersister = persisterFactory.getPreisPersister();
        stammdatenPersister = persisterFactory.getStammdatenPersister();
        auftragPersister = persisterFactory.getAuftragPersister();
        fwPersister = persisterFactory.getFahrtwunschPersister();
        verkaeuferPersister = persisterFactory.getVerkaeuferPersister();
        fahrkarteLoader = (FahrkarteLoader) persisterFactory.getDatabaseLoader(Fahrkarte.class);

        // The print listener needs the protocol before any printer callback can arrive, because
        // every status it receives is logged.
        printListener = new FkDruckPrintListener();
        printListener.esmProtokoll = protokoll;

        // Builds the views first, because every branch below reads or hides spinners and
        // TextViews.
        initComponents();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // After recreate or a missing extras bundle, the values are read from the saved state
        // instead of the intent.
        if (extras == null) {
            extras = savedInstanceState;
        }
        int fahrtwunschPs = extras.getInt("FahrtwunschPs");
        lfdNr = extras.getInt("Fahrtwunsch LfdNr");
        vdvServer = extras.getString("VdvServerName");
        String art = extras.getString("Fahrkartenart Fahrkarte/Zuschlag");
        int fahrPs = extras.getInt("Aus Fahrt Object PS");
        int tagPs = extras.getInt("Id des Tages (TagPs)");
        int von_hst_nr = extras.getInt("Haltestelle Nr");
        ArrayAdapter<Gemeinde> adapterGemeinden;
        fkDruckInit = new ByRefInteger(ESMInit.getInstance().isMitFahrkartenDruck());
        try {
            // The zone epoch must exist before the zone lookups in either start path.
            initEpoche();
            // A Fahrtwunsch key together with no stop number selects the Fahrtwunsch path; any
            // stop number selects the stop path.
            if (fahrtwunschPs > 0 && von_hst_nr == 0) {
                // Aufruf mit Fahrtwunsch
                FW fahrtwunsch = fwPersister.getFahrtwunschById(fahrtwunschPs, vdvServer);
                initDataObjects(fahrtwunsch, FahrkartenArt.valueOf(art));
                // initDataObjects has already logged the problem and called finish, so nothing
                // else may run on the missing data.
                if (orginal == null) {
                    return;
                }
                hstZoneTarifZweig = persisterFactory.getPreisPersister().hstzoneTarifzweig(orginal.getPreisstufePs(), vdvServer, zoneEpoche.getZoneEpochePs());
                // Example: a Fahrtwunsch with FahrtArt L whose stop zone branch is "A" is priced
                // in branch A; only L together with a non-"A" zone gives L.
                tarifZweig = (fahrtwunsch.getFahrtArt() == FahrtArt.A) || (hstZoneTarifZweig.equals("A")) ? FahrtArt.A : FahrtArt.L;
                int abHstNr = data.getAbHstNr();
                // A departure stop number above 0 gives a stop with its zones. Otherwise
                // TarifzoneBezVon is parsed as a zone number; a non-numeric value throws
                // NumberFormatException, which is an IllegalArgumentException and lands in the
                // catch below.
                if (abHstNr > 0) {
                    vonHaltestelle = preisPersister.getHaltestelleByNr(abHstNr, vdvServer);
                    vonTarifZone = preisPersister.getTarifzoneForHstNr(abHstNr, zoneEpoche, hstZoneTarifZweig);
                } else {
                    vonHaltestelle = Haltestelle.INVALID;
                    String tarifzoneBezVon = data.getTarifzoneBezVon();
                    int parseInt = Integer.parseInt(tarifzoneBezVon);
                    vonTarifZone = preisPersister.getTarifzoneByTarif(parseInt, zoneEpoche);
                }
                adapterGemeinden = initGemeindenAst();
            } else {
                // Aufruf mit Haltestelle
                protokoll = new OedibusProtoWrapper(protokoll);
                hstZoneTarifZweig = "L";
                tarifZweig = FahrtArt.L;
                // Departure stop and zones must be loaded before initDataObjects, because
                // DruckData.getInstance receives them.
                vonHaltestelle = preisPersister.getHaltestelleByNr(von_hst_nr, vdvServer);
                vonTarifZone = preisPersister.getTarifzoneForHstNr(von_hst_nr, zoneEpoche, hstZoneTarifZweig);
                initDataObjects(tagPs, fahrPs);
                if (data == null) {
                    return;
                }
                // Both fields point to the same DruckData here as well.
                orginal = data;
                adapterGemeinden = initGemeindenAus();
            }
            // Fixed print data cannot change its destination or route, so those controls and their
            // label are hidden.
            if (!data.isChangeable()) {
                spinnerGemeinden.setVisibility(View.GONE);
                spinnerOrtsteile.setVisibility(View.GONE);
                spinnerPreisWeg.setVisibility(View.GONE);
                findViewById(R.id.textViewLabelNach).setVisibility(View.GONE);
            }

        } catch (IllegalArgumentException e) {
            // This is a local value read from the extras, separate from the auftragPs field, and
            // is used only for the log entry.
            int auftragPs = extras.getInt("AuftragPs");

            protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "onCreate", ESMProtokoll.Kenn.PROG,
                    "Fehler beim Laden des ausgewählten Fahrtwunsches", ESMProtokoll.Typ.FEHLER, auftragPs, vdvServer, e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // regularPause must exist before initFehlerManager passes it on.
        regularPause = new ByRefBoolean(true);
        initAdapters(adapterGemeinden);
        initFehlerManager();

        initListener(factory.getSignalManager(), statusObject);

        // A positive auftragPs exists only in the Fahrtwunsch path. Only that path gets a
        // PlusAuftragManager, and it is closed as cancelled when its Auftrag is not found.
        if (auftragPs > 0) {
            plusAuftragManager = new PlusAuftragManager(auftragPersister, auftragPs, vdvServer, imageLineManager, txtStatusLabel, this);
            if (Auftrag.INVALID.isEqual(plusAuftragManager.getCurrent())) {
                protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),
                        "refreshDatenAnzeige", ESMProtokoll.Kenn.PROG, getClass().getSimpleName()
                                + ": Die AuftragId " + data.getAuftragPs()
                                + " existiert nicht in der Datenbank! Fehler!",
                        ESMProtokoll.Typ.WARNUNG, data.getAuftragPs(), vdvServer, null);
                startDetailActivityDurchAbbruch();
                return;
            }
        } else {
            // In the stop path, the Fahrkarte preselected by the spinner is written into the print
            // data right away.
            if (spinnerFahrkarte.getSelectedItemPosition() >= 0) {
                data.setFahrkarte(adapterFahrkarte.getItem(spinnerFahrkarte.getSelectedItemPosition()));
            }
        }
    }

    /**
     * Builds the stop-path destination adapter. It holds the Gemeinden the persister returns for
     * the departure stop and Tag, plus those that getGemeindenExclusive derives from that first
     * list.
     */
    private ArrayAdapter<Gemeinde> initGemeindenAus() {
        GemeindeAdapterAus adapterGemeinden = new GemeindeAdapterAus(this);
        var gemeindeFormatter = new GemeindeSpinnerFormatter();
        var operator = new OrtsteilSpinnerFormatter();
        var ziele = stammdatenPersister.getGemeinden(vonHaltestelle, tag, gemeindeFormatter, operator, true);
        var zieleWithoutOrt = stammdatenPersister.getGemeindenExclusive(ziele, tag, gemeindeFormatter, operator, true);
        adapterGemeinden.add(ziele, zieleWithoutOrt);
        return adapterGemeinden;
    }

    /**
     * Builds the Fahrtwunsch-path destination adapter with every Gemeinde of the VDV server. Item
     * ids are Gemeinde keys, a position past the end gives -1, and drop-down rows get 20 px left
     * and 10 px top and bottom padding.
     */
    @NonNull
    private ArrayAdapter<Gemeinde> initGemeindenAst() {
        ArrayAdapter<Gemeinde> adapterGemeinden = new ArrayAdapter<>(this, R.layout.spinner_item_ziel) {
            final int left = 20;
            final int top = 10;
            final int right = 0;
            final int bottom = 10;

            @Override
            public long getItemId(int position) {
                super.getItemId(position);
                if (getCount() > position)
                    return Objects.requireNonNull(getItem(position)).getPs();
                else
                    return -1;
            }

            @NonNull
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                v.setPadding(left, top, right, bottom);
                return v;
            }

        };
        adapterGemeinden.addAll(stammdatenPersister.getGemeinden(vdvServer, new GemeindeSpinnerFormatter(), new OrtsteilSpinnerFormatter(), true));
        return adapterGemeinden;
    }

    /**
     * Picks the zone epoch. When the number of valid tariff epochs is not 1, or otherwise when the
     * number of zone epochs is not 1, INVALID is appended and the count is logged. Example: no
     * valid zone epoch leaves [INVALID], so zoneEpoche is INVALID; two valid ones keep the first.
     * The persister lists must be modifiable, because add is called on them.
     */
    private void initEpoche() {
        List<TarifEpoche> tarifEp = stammdatenPersister.getCurrentlyValidTarifEpoche(vdvServer);
        List<ZoneEpoche> zoneEp = stammdatenPersister.getCurrentlyValidZoneEpochen(vdvServer);
        if (tarifEp.size() != 1) {
            tarifEp.add(TarifEpoche.INVALID);
            zoneEp.add(ZoneEpoche.INVALID);
            protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "initEpoche", ESMProtokoll.Kenn.PROG, this.getClass().getSimpleName() + ": Anzahl der gültigen TarifEpochen=" + tarifEp.size(), null);
        } else if (zoneEp.size() != 1) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "initEpoche", ESMProtokoll.Kenn.PROG, this.getClass().getSimpleName() + ": Anzahl der gültigen ZoneEpochen=" + zoneEp.size(), null);
            zoneEp.add(ZoneEpoche.INVALID);
        }
        zoneEpoche = zoneEp.get(0);
        protokoll.write(ESMProtokoll.Stufe.LEVEL1, FkDruckActivity.class, "initEpoche", ESMProtokoll.Kenn.PROG, this.getClass().getSimpleName() + ": Gewählte ZonenEpoche:" + zoneEpoche, null);
    }

    @Override
    public ActivityFehlerAndStatusManager getFehlerManager() {
        return fehlerManager;
    }

    /**
     * Runs on every return to the screen. It reloads the seller, recomputes the tariff branch with
     * the same rule as onCreate, then disables destination and print before pricing. Controls are
     * re-enabled only when a price is found, and paused is cleared last.
     */
    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();
        // aktuellen Verkäufer ermitteln
        if (esmInit.getFKDruckVerkaeufer()) {
            currentVerkaeufer = verkaeuferPersister.getLoggedInSeller();
        }
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        int fahrtwunschPs = 0;
        int von_hst_nr = 0;
        if (extras != null) {
            fahrtwunschPs = extras.getInt("FahrtwunschPs");
            von_hst_nr = extras.getInt("Haltestelle Nr");
        }
        if (fahrtwunschPs > 0 && von_hst_nr == 0) {
            // Aufruf mit Fahrtwunsch
            FW fahrtwunsch = fwPersister.getFahrtwunschById(fahrtwunschPs, vdvServer);
            // Uses orginal, which onCreate set; in this path it is non-null unless onCreate
            // already finished.
            hstZoneTarifZweig = persisterFactory.getPreisPersister().hstzoneTarifzweig(orginal.getPreisstufePs(), vdvServer, zoneEpoche.getZoneEpochePs());
            tarifZweig = (fahrtwunsch.getFahrtArt() == FahrtArt.A) || (hstZoneTarifZweig.equals("A")) ? FahrtArt.A : FahrtArt.L;
        } else {
            hstZoneTarifZweig = "L";
            tarifZweig = FahrtArt.L;
        }
        // Controls start disabled; reactivatePrintAndNachHst turns them back on once a valid price
        // exists.
        deactivatePrintAndNachHst();
        initCurrentPreisAndFahrkartenSpinner();

        initUiValues();

        refreshDatenAnzeige(-1);

        paused = false;
        fehlerManager.setActive(this);
    }

    @Override
    protected String getTag() {
        return mTag;
    }

    @Override
    protected void onPause() {
        fehlerManager.setInActive(this);
        super.onPause();
    }

    /**
     * Releases listeners, managers, the adapter and preisMap, setting each to null. The background
     * price task checks preisMap and adapterFahrkarte for null before touching them, so clearing
     * them here stops late results.
     */
    @Override
    protected void onDestroy() {
        removeListener();
        if (fehlerManager != null) {
            fehlerManager.remove(this);
        }
        fehlerManager = null;
        if (spinnerManager != null) {
            spinnerManager.shutdown();
        }
        spinnerManager = null;
        // Adapter freigeben
        if (adapterFahrkarte != null) {
            adapterFahrkarte.clear();
        }
        adapterFahrkarte = null;
        if (preisMap != null) {
            preisMap.clear();
        }
        preisMap = null;
        if (menuManager != null) {
            menuManager.shutdown();
            menuManager = null;
        }
        if (auftragPs > 0 && plusAuftragManager != null) {
            plusAuftragManager.shutdown();
            plusAuftragManager = null;
        }
        boolean viewPresent = imageLineManager != null;
        if (status != null) {
            if (viewPresent) {
                status.removePropertyChangeListener(imageLineManager);
            }
            if (statusListener != null) {
                status.removePropertyChangeListener(statusListener);
            }
        }
        if (viewPresent) {
            imageLineManager.shutdown();
        }
        imageLineManager = null;
        statusListener = null;
        status = null;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // A configuration change counts as a regular pause for the error and status manager.
        regularPause.setValue(true);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void cleanupForMemoryRelease() {
    }

    /**
     * Detaches the status listeners, the Fahrkarte spinner callback and the service listener; each
     * step checks for null because onCreate may have stopped early.
     */
    private void removeListener() {
        if (status != null) {
            status.removePropertyChangeListener(statusListener);
            status.removePropertyChangeListener(imageLineManager);
        }
        if (spinnerFahrkarte != null)
            spinnerFahrkarte.setOnItemSelectedListener(null);
        if (SyteriaFactory.getInstance() != null && SyteriaFactory.getInstance().getSignalManager() != null)
            SyteriaFactory.getInstance().getSignalManager().remove(listener);

    }

    /**
     * Initialisiert die Komponenten der Activity
     */

    private void initComponents() {
        // Inflates the layout and builds the image line. The Auftrag button is replaced by a plain
        // TextView that PlusAuftragManager later writes status text into.
        setContentView(R.layout.activity_fk_druck);
        enableEdgeToEdgeSupport(R.id.fk_druck_container);

        findViewById(R.id.btnGoBack).setTag("Button Zurück");

        btnPrint = findViewById(R.id.btnPrint);
        Button btnHandleAuftrag = findViewById(R.id.btnHandleAuftrag);
        ImageView imageViewGps = findViewById(R.id.imageViewLeft);
        imageViewPrinter = findViewById(R.id.imageViewRight);
        imageViewGps.setTag(R.id.imageViewLeft);
        imageViewPrinter.setTag(R.id.imageViewRight);

        // A click on the GPS image opens the system location settings.
        View.OnClickListener onGpsListener = v -> {
            SystemActivityStarter systemActivityStarter = new SystemActivityStarter(this, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            systemActivityStarter.startSystemActivity(1204);
        };

        var builder = new ImageLineManager.Build((ViewGroup) findViewById(R.id.innerLayout1))
                .imageGps(imageViewGps).imagePrinter(imageViewPrinter).textView(btnHandleAuftrag)
                .onClickGpsSystemActivityListener(onGpsListener);
        imageLineManager = builder.build();

        // When GPS is not requested, its image is hidden, but the click listener above stays
        // attached.
        if (!esmInit.isGpsRequested()) {
            imageLineManager.hideGpsImage();
        }

        txtStatusLabel = new TextView(this);
        imageLineManager.replaceButtonWith(txtStatusLabel);

        txtGastName = findViewById(R.id.txtViewGast);
        txtDataStatus = findViewById(R.id.txt_datastatus);

        txtFahrkarteOut1 = findViewById(R.id.txtFahrkarteOut1);
        txtFahrkarteOut2 = findViewById(R.id.txtFahrkarteOut2);
        txtHalteStelleFrom = findViewById(R.id.txtHstFrom);
        spinnerGemeinden = findViewById((R.id.spinnerCityTo));
        spinnerOrtsteile = findViewById(R.id.spinnerHstTo);
        spinnerPreisWeg = findViewById(R.id.spinnerWegVariante);
        spinnerFahrkarte = findViewById(R.id.spinnerFahrkarte);
        RowPreisWeg = findViewById(R.id.tableRowWegVariante);

        // The printer setup needs imageLineManager, so it must come after the builder call above.
        initDruckerAndImage();

    }

    /**
     * Stop path: the second parameter is the trip key from onCreate. An invalid Tag is logged and
     * finishes the activity with data left null. Otherwise the destination is the stop of the last
     * AusfAUS entry, and the zone list here is local, so the nachTarifzonen field is only filled
     * in initCurrentPreisAndFahrkartenSpinner.
     */
    private void initDataObjects(int tagPs, int auftragPs) {
        GpsPersister gpsPersister = persisterFactory.getGpsPersister();
        tag = persisterFactory.getTagPersister().getById(tagPs, vdvServer);
        if (Tag.INVALID.equals(tag)) {
            final String msg = "Konnte Tag nicht laden für FahrtPs = " + tagPs;
            ESMProtokollEntry entry = new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this.getClass(), msg).auftragId(auftragPs, vdvServer).build();
            protokoll.write(entry);
            finish();
            return;
        }
        List<AusfAUS> ausList = gpsPersister.getAusfFor(tag, false);
        Linie linie = gpsPersister.getLinie(tag);
        var ausfAUS = ausList.get(ausList.size() - 1);

        Haltestelle zielHst = stammdatenPersister.getHaltestelleByNr(ausfAUS.getHstNr(), tag.getVdvServer());
        List<Tarifzone> nachTarifzonen = preisPersister.getTarifzoneFor(zielHst, zoneEpoche, tarifZweig.toString());
        data = DruckData.getInstance(tag, vonHaltestelle, vonTarifZone, zielHst, nachTarifzonen, linie, tarifZweig);
    }

    /**
     * Fahrtwunsch path: sets auftragPs and uses the first FG whose LfdNr equals lfdNr as both
     * orginal and data. When none matches, it logs, calls finish and leaves both fields null.
     */
    private void initDataObjects(FW fahrtwunsch, FahrkartenArt typ) {
        auftragPs = fahrtwunsch.getAuftragPs();
        List<FG> fgList = fwPersister.getFahrkartenForFW(fahrtwunsch);
        for (FG fg : fgList) {
            if (fg.getLfdNr() == lfdNr) {
                this.orginal = this.data = DruckData.getInstance(fahrtwunsch, fg, typ);
                break;
            }
        }
        if (null == this.data) {
            String msg = "Konnte FG nicht finden für FWPs=" + fahrtwunsch.getFwPs();
            ESMProtokollEntry entry = new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this.getClass(), msg).auftragId(fahrtwunsch.getAuftragPs(), fahrtwunsch.getVdvServer()).build();
            protokoll.write(entry);
            finish();
        }
    }

    /**
     * preisMap is a ConcurrentHashMap because the background task adds prices while the adapter
     * reads them for display. The destination listener is attached only when the departure zone is
     * known, so with an unknown zone, changing the destination never triggers pricing.
     */
    private void initAdapters(ArrayAdapter<Gemeinde> adapterGemeinden) {
        preisMap = new ConcurrentHashMap<>();
        List<Fahrkarte> fahrkarten = new ArrayList<>();

        adapterFahrkarte = new FahrkarteAdapter(this, fahrkarten, preisMap, data.getFahrkartenArt());
        updateFahrkarten(null);
        spinnerFahrkarte.setAdapter(adapterFahrkarte);
        spinnerGemeinden.setAdapter(adapterGemeinden);
        spinnerGemeinden.setSelection(0);

        // The destination level from the init table decides which listener class interprets the
        // second spinner's items.
        Zielebene zielebene = FkDruckActivity.this.calcZielebene();
        spinnerManager = new ZielSpinnerManager(stammdatenPersister, spinnerGemeinden, adapterGemeinden, spinnerOrtsteile, zielebene, orginal.getPreisstufePs());

        OrtsteilSelectedListener itemSelectListener;
        switch (spinnerManager.getZielEbene()) {
            case HALTESTELLEN:
                itemSelectListener = new HaltestelleSelectedListener();
                break;
            case Tarifzonen:
                itemSelectListener = new TarifZoneSelectedListener();
                break;
            default:
                itemSelectListener = new OrtsteilSelectedListener();
                break;
        }
        if (vonTarifZone.get(0) != Tarifzone.INVALID) {
            spinnerManager.setCitySpinnerItemSelectListener(itemSelectListener);
            spinnerManager.setOrtsteilSpinnerItemSelectListener(itemSelectListener);
        }
    }

    private void initFehlerManager() {
        fehlerManager = ActivityFehlerAndStatusManager.getActivityFehlerAndStatusManager(this, txtDataStatus,
                new ZeitUpdateRunnable(getResources().getString(R.string.msg_gotNewData), this),
                new ConnectionChangeRunnable(imageLineManager),
                null, regularPause);
    }

    /**
     * Registers the service listener and both status listeners. The printer image shows as working
     * only when the print status is YELLOW and mode 1 is set. onStatus stores the Status before
     * the RED check can start a reconnect, and the Fahrkarte listener is attached last.
     */
    private void initListener(SignalManager signalManager, Status status) {
        listener = new FkDruckDienstListener(this);
        FahrkarteSelectListener fahrkarteSelectListener = new FahrkarteSelectListener();
        signalManager.add(listener);

        statusListener = new StatusListener(this, status);
        status.addPropertyChangeListener(statusListener);
        status.addPropertyChangeListener(imageLineManager);
        // 1 = Fahrkartendruck mit Drucker
        if (status.getPrintoutStatus() == StatusFlag.YELLOW && fkDruckInit.getValue() == 1) {
            imageLineManager.setImageResourcePrinter(R.drawable.printer_green_working);
        } else {
            imageLineManager.hidePrinterImage();
        }
        onStatus(status, null);
        initPrinterIfNessessary(status);

        spinnerFahrkarte.setOnItemSelectedListener(fahrkarteSelectListener);
    }

    /**
     * Closes the screen as cancelled, marking the pause as regular so the status manager does not
     * treat it as an interruption.
     */
    private void startDetailActivityDurchAbbruch() {
        setResult(RESULT_CANCELED);
        regularPause.setValue(true);
        this.finish();
    }

    /**
     * Zeigt beim Fahrkartendruck mit Drucker das Druckerbild; ein Klick darauf
     * versucht, die Verbindung zum Drucker neu herzustellen.
     */
    private void initDruckerAndImage() {
        // Called from initComponents, before onCreate replaces fkDruckInit, so the value compared
        // here is the initial 1. The printer field stays null when the branch is skipped, and
        // doPrintout then does nothing.
        if (fkDruckInit.getValue() == 1) {
            imageLineManager.showPrinterImage();
            printer = PrinterFassade.getInstance();
            SyteriaLogger.getLogger().d(mTag, "FkDruckActivity.initDruckerAndImage : " + printer.getCurrentDruckStatus());

            imageViewPrinter.setOnClickListener(v -> {
                if (status.getPrinterStatus() != StatusFlag.GREEN) {
                    Toast.makeText(FkDruckActivity.this, "Versuche erneut Verbindung zum Drucker herzustellen.", Toast.LENGTH_LONG).show();
                    tryToReconnectPrinter();
                }
            });
        }
    }

    /**
     * Without a valid price, every Fahrkarte of the server is offered. Otherwise the list is
     * narrowed to the Preisstufe of currentPreis, and the given Fahrkarte is reselected.
     */
    private void updateFahrkarten(Fahrkarte selectFahrkarte) {
        if (Preis.INVALID.isEqual(currentPreis)) {
            adapterFahrkarte.clear();
            adapterFahrkarte.addAll(fahrkarteLoader.getAll(vdvServer));
            adapterFahrkarte.filterAndSort();
            return;
        }
        updateFahrkarten(currentPreis.getPreisstufe(), selectFahrkarte);
    }

    /**
     * Reads PPC_mitHaltestellenAuswahl. 1 selects stops and 2 selects zones; any other value,
     * including 0 when the holder is left unchanged, selects Ortsteile.
     */
    private Zielebene calcZielebene() {
        ByRefInteger haltestellenAuswahl = new ByRefInteger(0);
        globalDefinition.dbInitIntHolen(vdvServer, InitKey.PPC_mitHaltestellenAuswahl, haltestellenAuswahl);

        Zielebene zielebene;
        switch (haltestellenAuswahl.getValue()) {
            case 1:
                zielebene = Zielebene.HALTESTELLEN;
                break;
            case 2:
                zielebene = Zielebene.Tarifzonen;
                break;
            default:
                zielebene = Zielebene.ORTSTEILE;
        }
        return zielebene;
    }

    /**
     * Only keeps the latest Status reference; the property name is ignored.
     */
    @Override
    public void onStatus(Status status, String prop) {
        this.status = status;

    }

    /**
     * Starts a background reconnect only when the printer status is RED.
     */
    private void initPrinterIfNessessary(StatusProperties status) {
        StatusFlag printerStatus = status.getPrinterStatus();
        if (printerStatus == StatusFlag.RED) {
            this.tryToReconnectPrinter();
        }
    }

    /**
     * The connection attempt runs on a background thread so the UI thread is not blocked while it
     * connects.
     */
    private void tryToReconnectPrinter() {
        Runnable r = new PrinterConnectRunnable(data.getAuftragPs(), vdvServer);
        runOnBackgroundThread(r);
    }

    /**
     * Clears the adapter first, so an invalid Preisstufe is logged and leaves the ticket spinner
     * empty. Otherwise it loads the Fahrkarten for tarifZweig and that Preisstufe, filters and
     * sorts them, and reselects the given valid Fahrkarte.
     */
    private void updateFahrkarten(Preisstufe stufe, Fahrkarte selectFahrkarte) {
        adapterFahrkarte.clear();
        if (Preisstufe.INVALID.isEqual(stufe)) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "updateFahrkarten", ESMProtokoll.Kenn.PROG
                    , "Keine Preisstufe gefunden!", ESMProtokoll.Typ.FEHLER, auftragPs, vdvServer, null);
            return;
        }
        adapterFahrkarte.addAll(fahrkarteLoader.getByTarifArtAndPreisstufe(tarifZweig.toString(), stufe));
        adapterFahrkarte.filterAndSort();
        if (!Fahrkarte.INVALID.isEqual(selectFahrkarte)) {
            spinnerFahrkarte.setSelection(adapterFahrkarte.getPosition(selectFahrkarte));
        }
    }

    /**
     * Fills the guest and departure texts, using the first zone name when there is no departure
     * stop. It finds the destination Gemeinde by stop number or by zone, preselects the ticket,
     * hides the route row and sets the destination spinners. checkAnzWegnummerNeeded shows the
     * route row again when more than one route exists.
     */
    private void initUiValues() {
        txtGastName.setText(data.getFwGast());
        if (data.getAbHstNr() > 0) {
            txtHalteStelleFrom.setText(data.getHpktBezVon());
        } else {
            txtHalteStelleFrom.setText(vonTarifZone.get(0).getBezeichnung());
        }
        Gemeinde currentOrt;
        int zoneEpochePs = zoneEpoche.getZoneEpochePs();
        int nachHstNr = data.getAnHstNr();
        if (nachHstNr > 0) {
            currentOrt = fwPersister.getGemeindeForHstIncludingMatchingOrtsteilOnly(nachHstNr, zoneEpochePs, vdvServer);
        } else {
            currentOrt = fwPersister.getGemeindeForTarif(data.getTarifzoneBezNach(), zoneEpoche);
        }
        initFahrkarteSpinnerValue();
        RowPreisWeg.setVisibility(View.GONE);

        // Setze Anzeige auf das Ziel der Fahrt
        if (spinnerManager.getZielEbene() == Zielebene.ORTSTEILE && !currentOrt.getOrtsteile().isEmpty()) {
            spinnerManager.setSelectedOrtsTeil(currentOrt, (Ortsteil) currentOrt.getOrtsteile().get(0), nachHstNr);
        } else if (spinnerManager.getZielEbene() == Zielebene.Tarifzonen) {
            spinnerManager.setSelectedTarifzone(currentOrt, data.getTarifzoneBezNach(), orginal.getPreisstufePs());
        } else {
            spinnerManager.setSelectedOrtsTeil(currentOrt, Ortsteil.INVALID, nachHstNr);
        }

    }

    private void initFahrkarteSpinnerValue() {
        // gespeicherte Fahrkarte bzw. Zuschlag vorauswählen
        Fahrkarte selectedFahrkarte = (data.getFahrkartenArt() == FahrkartenArt.ZUSCHLAG) ? data.getZuschlag() : data.getFahrkarte();
        int positionFahrkartenArt = adapterFahrkarte.getPosition(selectedFahrkarte);
        spinnerFahrkarte.setSelection(positionFahrkartenArt);
    }

    /**
     * Zone pricing needs vonTarifZone and nachTarifzonen; stop pricing needs both stops and the
     * stop zone branch. Both pass tarifZweig and the current route number.
     */
    private Preis calcPreis(Fahrkarte fahrkarte,
                            Preisstufe preisStufe, boolean versuchemitTarifZonen) {
        if (versuchemitTarifZonen) {
            return preisPersister.getPreisFor(vonTarifZone, nachTarifzonen, fahrkarte, preisStufe, tarifZweig, PreisWeg.getPreisWegNr());
        }
        return preisPersister.getPreisFor(vonHaltestelle, nachHaltestelle, hstZoneTarifZweig, fahrkarte, preisStufe, tarifZweig, PreisWeg.getPreisWegNr());
    }

    private void deactivateNachSpinner() {
        spinnerGemeinden.setEnabled(false);
        spinnerOrtsteile.setEnabled(false);
    }

    /**
     * Turns off destination selection and printing, which also disables the ticket spinner.
     */
    protected void deactivatePrintAndNachHst() {
        deactivateNachSpinner();
        deactivatePrint();
    }

    private void deactivateFahrkartenSpinner() {
        spinnerFahrkarte.setEnabled(false);
    }

    private void activateFahrkartenSpinner() {
        spinnerFahrkarte.setEnabled(true);
    }

    /**
     * Resets the button text, because validateFahrkarteAndRefreshOutput may have appended a price
     * to it.
     */
    protected void deactivatePrint() {
        btnPrint.setText(R.string.label_print);
        btnPrint.setEnabled(false);
        deactivateFahrkartenSpinner();
    }

    /**
     * Destination spinners come back only while the other ticket type can still be printed, and
     * the Ortsteil spinner only when it has items. The selected ticket is then validated again,
     * which decides whether printing is enabled.
     */
    private void reactivatePrintAndNachHst() {
        if (isAndereFahrkartenArtNochNichtGedruckt()) {
            spinnerGemeinden.setEnabled(true);
            if (spinnerOrtsteile.getCount() > 0) {
                spinnerOrtsteile.setEnabled(true);
            }
        }
        if (spinnerFahrkarte.getSelectedItemPosition() < 0) {
            validateFahrkarteAndRefreshOutput(Fahrkarte.INVALID);
            return;
        }
        int selPos = spinnerFahrkarte.getSelectedItemPosition();
        validateFahrkarteAndRefreshOutput(adapterFahrkarte.getItem(selPos));
    }

    /**
     * Example: for a FAHRKARTE with Zuschlag INVALID, the result is true; for a FAHRKARTE whose
     * Zuschlag is no longer printable, it is false; for a ZUSCHLAG, it equals
     * isFahrkartePrintable.
     */
    private boolean isAndereFahrkartenArtNochNichtGedruckt() {
        return ((data.getFahrkartenArt() == FahrkartenArt.ZUSCHLAG)
                && data.isFahrkartePrintable())
                || ((data.getFahrkartenArt() == FahrkartenArt.FAHRKARTE)
                && (Fahrkarte.INVALID.isEqual(data.getZuschlag())
                || data.isZuschlagPrintable()));
    }

    /**
     * Enables only the button and ticket spinner. The cancel paths of the preview dialog use this,
     * leaving the destination spinners unchanged.
     */
    private void reactivatePrint() {
        btnPrint.setEnabled(true);
        spinnerFahrkarte.setEnabled(true);
    }

    /**
     * Looks up the price for the ticket from preisMap and builds the button label. Example: mode 2
     * with price 3.5 gives "Übernehmen" plus the currency string; mode 1 with price 0 also gives
     * "Übernehmen". An invalid ticket clears both output lines but keeps the plain print label.
     */
    private void validateFahrkarteAndRefreshOutput(Fahrkarte fahrkarte) {
        String text1, text2;
        String btnPrintText = getString(R.string.label_print);

        if (!Fahrkarte.INVALID.isEqual(fahrkarte)) {
            text1 = fahrkarte.getBezeichnung();
            text2 = fahrkarte.getZusatz();
            setCurrentPreisByFahrkarte(fahrkarte);
            if (isCurrentFahrkartePrintable()) {
                // 2 = Fahrkartendruck ohne Drucker
                if (fkDruckInit.getValue() == 2 || currentPreis.getTarifPreis() == 0) {
                    btnPrintText = "Übernehmen";
                }
                btnPrintText += " " + this.getString(R.string.currency, currentPreis.getTarifPreis());
                reactivatePrint();
            } else {
                deactivatePrint();
                if (isCurrentFahrkarteChangeable()) {
                    activateFahrkartenSpinner();
                }
            }
        } else {
            text1 = text2 = "";
        }
        txtFahrkarteOut1.setText(text1);
        txtFahrkarteOut2.setText(text2);
        btnPrint.setText(btnPrintText);
    }

    private boolean isCurrentFahrkarteChangeable() {
        return this.currentPreis != null && this.currentPreis != Preis.INVALID;
    }

    private boolean isCurrentFahrkartePrintable() {
        return this.currentPreis != null && this.currentPreis != Preis.INVALID;
    }

    /**
     * Reads the ticket's price from preisMap, and a missing entry becomes Preis.INVALID. If
     * another thread holds the lock, currentPreis keeps its previous value.
     */
    private void setCurrentPreisByFahrkarte(Fahrkarte fahrkarte) {
        if (!lockCurrentPreis.tryLock())
            return;
        try {
            Preis taempPreis = preisMap.get(fahrkarte.getFahrkartePs());
            this.currentPreis = taempPreis == null ? Preis.INVALID : taempPreis;
        } finally {
            lockCurrentPreis.unlock();
        }
    }

    /**
     * Sets the destination from the stored stop number, or from TarifzoneBezNach parsed as a zone
     * number when that stop is invalid. With a known departure zone, changeable data goes through
     * the route check, which prices it. Fixed data is priced once with its stored Preisstufe.
     * Failing to get the lock finishes the activity.
     */
    private void initCurrentPreisAndFahrkartenSpinner() {
        // Zielhaltestelle holen, ist sie schon verfügbar?
        final int nachHstNr = data.getAnHstNr();
        nachHaltestelle = preisPersister.getHaltestelleByNr(nachHstNr, vdvServer);
        // The [INVALID] default marks stop-based pricing until a zone lookup replaces it.
        nachTarifzonen = new ArrayList<>(Collections.singletonList(Tarifzone.INVALID));
        if (Haltestelle.INVALID.isEqual(nachHaltestelle)) {
            final int tarifNr = Integer.parseInt(data.getTarifzoneBezNach());
            nachTarifzonen = preisPersister.getTarifzoneByTarif(tarifNr, zoneEpoche);
        }

        if (!vonTarifZone.get(0).isEqual(Tarifzone.INVALID)) {
            if (!lockCurrentPreis.tryLock()) {
                finish();
                return;
            }
            try {

                if (data.isChangeable()) {
                    checkAnzWegnummerNeeded();
                } else {
                    Fahrkarte currentFahrkarte = getCurrentFahrkarte();
                    Preisstufe referencePreisStufe = preisPersister.getPreisstufe(data.getPreisstufePs(), vdvServer);
                    if (Haltestelle.INVALID.isEqual(nachHaltestelle)) {
                        currentPreis = calcPreis(currentFahrkarte, referencePreisStufe, true);
                    } else {
                        currentPreis = calcPreis(currentFahrkarte, referencePreisStufe, false);
                    }
                    refillPreisMap(currentFahrkarte);
                    validateFahrkarteAndRefreshOutput(currentFahrkarte);
                }
            } finally {
                lockCurrentPreis.unlock();
            }
            return;
        }
        // From here the departure zone is unknown, so controls stay disabled and the failure is
        // logged.
        deactivatePrintAndNachHst();

        // Tarifzone von HST nicht bekannt
        runOnBackgroundThread(() -> {
            // Polls every 100 ms until the window has focus, so the toast is shown on a visible
            // screen.
            while (!hasWindowFocus()) {
                //noinspection BusyWait
                try {
                    Thread.sleep(100);
                } catch (InterruptedException exception) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL3, FkDruckActivity.class, "run", ESMProtokoll.Kenn.PROG, "Fehler in run!", ESMProtokoll.Typ.FEHLER, exception);
                }
            }
            runOnUiThread(() -> Toast.makeText(this, "Für " + vonHaltestelle + " fehlen Tarifdaten. Kein Fahrkartendruck möglich.", Toast.LENGTH_LONG).show());
        });

        int currentFaPs = data.getAuftragPs();
        String vonHalt = Haltestelle.INVALID.isEqual(vonHaltestelle) ? "AbHstNr=" + data.getAbHstNr() : "Haltestelle (Ab)" + vonHaltestelle.toString();
        protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "initCurrentPreisAndFahrkartenSpinner", ESMProtokoll.Kenn.PROG
                , "Tarifzone für " + vonHalt + " nicht gefunden!", ESMProtokoll.Typ.FEHLER, currentFaPs, vdvServer, null);
        protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "initCurrentPreisAndFahrkartenSpinner", ESMProtokoll.Kenn.PROG
                , "Tarifepoche( = " + zoneEpoche.toString() + ",VonTarifzone = " + vonTarifZone.toString()
                + ",HstZoneTarifzweig + " + hstZoneTarifZweig + ",ZoneTarifzweig = " + tarifZweig.toString()
                + ",NachHaltestelle = " + nachHaltestelle.toString() + "," +
                "", ESMProtokoll.Typ.FEHLER, currentFaPs, vdvServer, null);

    }

    /**
     * Zone lookup for the selected Gemeinde and Ortsteil; a null Ortsteil becomes INVALID. Setting
     * nachHaltestelle to INVALID makes pricing use the zones. When no zone is found, the ticket
     * spinner is disabled and a toast shown. Example: a zone count of 1 disables the Ortsteil
     * spinner, while 2 or -1 enables it.
     */
    protected void updateValuesWithCurrentGemeinde() {
        Gemeinde current = (Gemeinde) spinnerGemeinden.getSelectedItem();
        Ortsteil selectedOrtsteil = (Ortsteil) spinnerOrtsteile.getSelectedItem();
        if (null == selectedOrtsteil) {
            selectedOrtsteil = Ortsteil.INVALID;
        }

        // Rufe mit selectedOrtsteil die Tarifzonen ab
        this.nachTarifzonen = preisPersister.getTarifzoneFor(current, selectedOrtsteil, zoneEpoche, hstZoneTarifZweig);
        nachHaltestelle = Haltestelle.INVALID;
        if (nachTarifzonen.get(0).isEqual(Tarifzone.INVALID)) {
            deactivateFahrkartenSpinner();
            Toast.makeText(FkDruckActivity.this,
                    getString(R.string.msg_tarifzone_nicht_gefunden), Toast.LENGTH_LONG).show();
            return;
        }
        // Only a stop representing the selection is stored in the print data; pricing continues on
        // nachTarifzonen.
        Haltestelle anHaltestelle = preisPersister.getHstForOrt(current, selectedOrtsteil);
        updateFwWithSelectedValues(anHaltestelle);
        checkAnzWegnummerNeeded();

        int anzahl = preisPersister.getTarifZoneAnzahl(current);
        spinnerOrtsteile.setEnabled(anzahl > 1 || anzahl < 0);
    }

    /**
     * Lists the route variants between departure and destination and shows the route spinner only
     * for more than one. For a stop destination, both zone lists are rebuilt from the stops with
     * the first currently valid zone epoch from a fresh query. The price is recalculated in every
     * case.
     */
    private void checkAnzWegnummerNeeded() {
        List<Preisweg> PreisWege;
        ArrayList<Tarifzone> vonTarifZoneParam = new ArrayList<>(vonTarifZone);
        ArrayList<Tarifzone> nachTarifZoneParam = new ArrayList<>(nachTarifzonen);
        if (nachTarifzonen.get(0).equals(Tarifzone.INVALID)) {
            ZoneEpoche zone = stammdatenPersister.getCurrentlyValidZoneEpochen(vdvServer).get(0);
            vonTarifZoneParam = new ArrayList<>(preisPersister.getTarifzoneFor(vonHaltestelle, zone, hstZoneTarifZweig));
            nachTarifZoneParam = new ArrayList<>(preisPersister.getTarifzoneFor(nachHaltestelle, zone, hstZoneTarifZweig));

        }
        PreisWege = preisPersister.getPreiswegeListe(vonTarifZoneParam, nachTarifZoneParam);
        if (PreisWege.size() > 1) {
            fillWegeanzeige(PreisWege);
        } else
            RowPreisWeg.setVisibility(View.GONE);
        refreshPreisCalculationAndViews();
    }

    /**
     * A new adapter is created for each call. Once the spinner reports its selection,
     * PreisWegSelectedListener stores the route and recalculates the price.
     */
    private void fillWegeanzeige(List<Preisweg> wege) {
        PreisWegAdapter adapterPreisweg = new PreisWegAdapter(spinnerPreisWeg.getContext());
        adapterPreisweg.addAll(wege);
        spinnerPreisWeg.setAdapter(adapterPreisweg);
        spinnerPreisWeg.setOnItemSelectedListener((new PreisWegSelectedListener()));
        RowPreisWeg.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the destination to exactly the one selected zone. An INVALID zone only shows a toast
     * and leaves nachTarifzonen unchanged.
     */
    protected void updateValuesWithCurrentTarifzone(Tarifzone zone) {
        StringBuilder text = new StringBuilder();
        nachHaltestelle = Haltestelle.INVALID;
        // Ziel aktualisiere auch nachTarifzonen
        if (zone.equals(Tarifzone.INVALID)) {
            text.append("Für die aktuell ausgewählte " + "Gemeinde existieren keine zugeordneten Tarifzonen");
            Toast.makeText(FkDruckActivity.this, text, Toast.LENGTH_SHORT).show();
            return;
        }
        Haltestelle anHaltestelle = preisPersister.getHstForTatifzone(zone);
        updateFwWithSelectedValues(anHaltestelle);
        nachTarifzonen = new ArrayList<>(List.of(zone));
        this.checkAnzWegnummerNeeded();

    }

    /**
     * @param anHaltestelle Die neu ausgewählte Haltestelle
     */
    private void updateFwWithSelectedValues(Haltestelle anHaltestelle) {
        data.setAnHst(anHaltestelle);

    }

    /**
     * Needs both stops, otherwise printing is disabled. nachTarifzonen is reset to [INVALID] so
     * pricing uses the two stops.
     */
    protected void updateValuesWithCurrentHst() {
        if (Haltestelle.INVALID.isEqual(nachHaltestelle)
                || Haltestelle.INVALID.isEqual(vonHaltestelle)) {
            deactivatePrint();
            return;
        }
        updateFwWithSelectedValues(nachHaltestelle);
        nachTarifzonen = new ArrayList<>();
        nachTarifzonen.add(Tarifzone.INVALID);
        this.checkAnzWegnummerNeeded();
    }

    /**
     * Shows the price-not-found dialog unless one is already open; its OK button resets the flag.
     */
    private void showNichtGefundenDialog() {
        synchronized (nichtGefundenShowing) {
            if (!nichtGefundenShowing) {
                AlertDialog.Builder dlg = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Exclamation, this);
                dlg.setMessage(R.string.msg_preis_nicht_gefunden);
                dlg.setPositiveButton(R.string.label_ok, (dialog, which) -> {
                    nichtGefundenShowing = false;
                });
                nichtGefundenShowing = true;
                dlg.show();
            }
        }
    }

    /**
     * Used at the Tarifzonen level, where the second spinner holds Tarifzone items. The work is
     * posted to the UI queue and runs only while that spinner is enabled. A position past its
     * count gives Tarifzone.INVALID, which updateValuesWithCurrentTarifzone reports with a toast.
     */
    private class TarifZoneSelectedListener extends OrtsteilSelectedListener {

        @Override
        public void onItemSelected(
                AdapterView<?> parent,
                View view,
                int position, long id) {
            if (paused)
                return;
            parent.post(() -> {
                if (spinnerOrtsteile.isEnabled()) {
                    Tarifzone zone = Tarifzone.INVALID;

                    deactivatePrint();
                    if (position < spinnerOrtsteile.getCount()) {
                        zone = (Tarifzone) spinnerOrtsteile.getItemAtPosition(position);
                    }
                    pruefedatahaschanged(zone, null);
                    updateValuesWithCurrentTarifzone(zone);
                }
            });
        }
    }

    /**
     * Used at the stop level. It takes the selected Haltestelle from the second spinner; a
     * position past the end keeps the previous nachHaltestelle. With null arguments, the change
     * check compares stop numbers.
     */
    private class HaltestelleSelectedListener extends OrtsteilSelectedListener {

        @Override
        public void onItemSelected(
                AdapterView<?> parent,
                View view,
                int position, long id) {
            if (paused)
                return;
            parent.post(() -> {
                if (spinnerOrtsteile.isEnabled()) {
                    deactivatePrint();
                    if (position < spinnerOrtsteile.getAdapter().getCount()) {
                        nachHaltestelle = (Haltestelle) spinnerOrtsteile.getAdapter().getItem(position);
                    }
                    pruefedatahaschanged(null, null);
                    updateValuesWithCurrentHst();
                }
            });
        }
    }

    /**
     * Default listener for the Ortsteil level and base class of the other two. Every call posts to
     * the UI queue, is ignored while paused, and disables printing until the new price is known.
     */
    private class OrtsteilSelectedListener implements AdapterView.OnItemSelectedListener {

        // alle Instanzen mit gleichem hashCode gelten als gleich
        @Override
        public boolean equals(Object o) {
            // The subclasses inherit hashCode, so a zone, stop or Ortsteil listener also compares
            // equal to the other two.
            return o instanceof AdapterView.OnItemSelectedListener && o.hashCode() == hashCode() || super.equals(o);
        }

        @Override
        public int hashCode() {
            return -717480272 + AdapterView.OnItemSelectedListener.class.hashCode();
        }

        @Override
        public void onItemSelected(
                AdapterView<?> parent,
                View view,
                int position, long id) {
            if (paused) {
                return;
            }
            parent.post(() -> {
                if (spinnerOrtsteile.isEnabled()) {
                    Ortsteil selectedOrt = Ortsteil.INVALID;
                    deactivatePrint();
                    if (position < spinnerOrtsteile.getAdapter().getCount()) {
                        selectedOrt = (Ortsteil) spinnerOrtsteile.getAdapter().getItem(position);
                    }
                    pruefedatahaschanged(null, selectedOrt);
                    updateValuesWithCurrentGemeinde();
                }
            });

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            pruefedatahaschanged(null, Ortsteil.INVALID);
            updateValuesWithCurrentGemeinde();
        }
    }

    @SuppressWarnings("NullableProblems")
    private class PreisWegSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view,
                                   int position, long id) {
            if (paused)
                return;
            parent.post(() -> {
                if (spinnerPreisWeg.isEnabled()) {
                    deactivatePrint();
                    if (position < spinnerPreisWeg.getCount()) {
                        PreisWeg = (Preisweg) spinnerPreisWeg.getItemAtPosition(position);
                    }
                    datahaschanged = true;
                    refreshPreisCalculationAndViews();
                }
            });
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

            // Losing the route selection clears the ticket output without recalculating.
            parent.post(() -> {
                if (spinnerPreisWeg.isEnabled()) {
                    validateFahrkarteAndRefreshOutput(Fahrkarte.INVALID);
                }
            });

        }

    }

    /**
     * Prices the current ticket. If that fails, it switches to the first ticket of the Preisstufe
     * found for the zones and tries once more. Then it reloads the ticket list for the resulting
     * price. On failure it logs, disables printing and shows a dialog; on success it refills
     * preisMap and re-enables the controls.
     */
    protected void refreshPreisCalculationAndViews() {
        Fahrkarte currentFahrkarte = getCurrentFahrkarte();
        Preisstufe referencePreisStufe = Preisstufe.INVALID;
        Preisstufe fromOriginalFahrt = preisPersister.getPreisstufe(data.getPreisstufePs(), vdvServer);
        // Example: unchanged data whose original Preisstufe is "K" is priced with that Preisstufe;
        // any other case passes Preisstufe.INVALID to the lookup.
        if (!datahaschanged && fromOriginalFahrt.getBezeichnung().equals("K")) {
            referencePreisStufe = fromOriginalFahrt;
        }
        if (lockCurrentPreis.tryLock()) {
            try {
                if (nachTarifzonen.get(0).equals(Tarifzone.INVALID))
                    currentPreis = calcPreis(currentFahrkarte, referencePreisStufe, false);
                else
                    currentPreis = calcPreis(currentFahrkarte, referencePreisStufe, true);
                // wenn kein Preis ermittelt werden konnte, versuche mal mit der anderen
                // Fahrkarte!!!
                if (Preis.INVALID.isEqual(currentPreis)) {
                    // For a stop destination, this replaces nachTarifzonen with the stop's zones,
                    // so the second attempt below takes the zone path unless that lookup also
                    // returns INVALID.
                    tryCalculateOtherFahrkartePreis();
                    currentFahrkarte = getCurrentFahrkarte();
                    if (nachTarifzonen.get(0).equals(Tarifzone.INVALID))
                        currentPreis = calcPreis(currentFahrkarte, referencePreisStufe, false);
                    else
                        currentPreis = calcPreis(currentFahrkarte, referencePreisStufe, true);
                }
            } finally {
                lockCurrentPreis.unlock();
            }
        }

        // Fahrkarten zur Preisstufe des Preises neu laden
        updateFahrkarten(currentFahrkarte);
        if (Preis.INVALID.isEqual(currentPreis)) {
            String errorMessage;
            // check Preis nachTarifzonen
            if (nachTarifzonen.get(0).equals(Tarifzone.INVALID))
                errorMessage = "Preisberechnung von " + vonHaltestelle + " nach " + nachHaltestelle
                        + " für " + currentFahrkarte.getFwb() + " fehlgeschlagen.";
            else
                errorMessage = "Preisberechnung von " + vonTarifZone.toString() + " nach "
                        + nachTarifzonen.toString() + " für " + currentFahrkarte.getFwb()
                        + " fehlgeschlagen.";
            protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "refreshPreisCalculationAndViews",
                    ESMProtokoll.Kenn.PROG, errorMessage, ESMProtokoll.Typ.FEHLER, data.getAuftragPs(), vdvServer, null);

            deactivatePrint();
            showNichtGefundenDialog();
            return;
        }

        refillPreisMap(currentFahrkarte);
        reactivatePrintAndNachHst();
    }

    /**
     * Loads the Fahrkarten of the Preisstufe that the zones and route give and selects the first
     * one, or -1 when the list is empty. getCurrentFahrkarte then returns the data's stored
     * ticket.
     */
    private void tryCalculateOtherFahrkartePreis() {
        if (nachTarifzonen.get(0).equals(Tarifzone.INVALID))
            nachTarifzonen = preisPersister.getTarifzoneFor(nachHaltestelle, zoneEpoche, tarifZweig.toString());
        updateFahrkarten(preisPersister.getPreisstufe(vonTarifZone, nachTarifzonen, PreisWeg.getPreisWegNr()), Fahrkarte.INVALID);
        if (spinnerFahrkarte.getCount() > 0) {
            spinnerFahrkarte.setSelection(0);
        } else {
            spinnerFahrkarte.setSelection(-1);
        }

    }

    /**
     * Keeps only the price already found so the UI can show it at once, then computes every other
     * ticket's price on a background thread. Results are merged only while the map exists, and the
     * adapter is refreshed on the UI thread unless the screen is closing. When currentPreis is
     * invalid, the selected ticket is validated again so a newly found price can enable printing.
     */
    private void refillPreisMap(Fahrkarte currentFahrkarte) {
        // zuerst alle Preise löschen
        preisMap.clear();
        // dann den bereits ermittelten aktuellen Preis wieder anfügen
        preisMap.put(currentFahrkarte.getFahrkartePs(), currentPreis);
        validateFahrkarteAndRefreshOutput(currentFahrkarte);
        // dann im Hintergrund für jede andere Karte den Preis holen
        runOnBackgroundThread(() -> {
            Map<Integer, Preis> target = preisMap;
            if (target == null)
                return;
            // The Preisstufe is read when the task runs, so a recalculation in between changes
            // which prices are fetched.
            Map<Integer, Preis> map = fillPreisMapForFahrkarten(currentPreis.getPreisstufe());
            target.putAll(map);
            if (adapterFahrkarte == null || isFinishing())
                return;
            runOnUiThread(() -> {
                if (adapterFahrkarte == null)
                    return;
                adapterFahrkarte.notifyDataSetChanged();
                if (Preis.INVALID.isEqual(currentPreis)) {
                    int selected = spinnerFahrkarte.getSelectedItemPosition();
                    if (selected >= 0) {
                        Fahrkarte selFahrkarte = adapterFahrkarte.getItem(selected);
                        validateFahrkarteAndRefreshOutput(selFahrkarte);
                    }
                }
            });
        });

    }

    /**
     * @return Die im Spinner gewählte Fahrkarte, sonst die Fahrkarte bzw. den Zuschlag
     * aus den Druckdaten
     */
    private Fahrkarte getCurrentFahrkarte() {
        // A negative position means nothing is selected, for example while the adapter is empty.
        if (spinnerFahrkarte.getSelectedItemPosition() >= 0) {
            return adapterFahrkarte.getItem(spinnerFahrkarte.getSelectedItemPosition());
        }
        return data.getFahrkartenArt() == FahrkartenArt.ZUSCHLAG ? data.getZuschlag() : data.getFahrkarte();
    }

    /**
     * Synchronized on the activity, so two background fills do not run at the same time. It works
     * on its own snapshot of the adapter reference and returns a new map that the caller merges in
     * one putAll. Each ticket takes the zone or stop path according to nachTarifzonen.
     */
    private synchronized Map<Integer, Preis> fillPreisMapForFahrkarten(Preisstufe preisstufe) {
        FahrkarteAdapter adapter = adapterFahrkarte;
        if (adapter == null)
            return new HashMap<>();
        List<Fahrkarte> fahrkarten = adapter.getFahrkartenAll();
        Map<Integer, Preis> result = new HashMap<>(fahrkarten.size());
        for (Fahrkarte fahrkarte : fahrkarten) {
            Preis preis;
            if (!nachTarifzonen.get(0).equals(Tarifzone.INVALID))
                preis = calcPreis(fahrkarte, preisstufe, true);
            else
                preis = calcPreis(fahrkarte, preisstufe, false);
            result.put(fahrkarte.getFahrkartePs(), preis);
        }
        return result;
    }

    /**
     * Handles the two buttons by view id; the back button also runs the unsaved-change check.
     */
    public void onButtonClick(View view) {
        if (view.getId() == R.id.btnGoBack) {
            startDetailActivityDurchAbbruch("Button Zurück");
        } else if (view.getId() == R.id.btnPrint) {
            doPrintout();
        }
    }

    /**
     * The system back action uses the same path as the on-screen back button; only the log label
     * differs.
     */
    @Override
    public void onBackPressed() {
        startDetailActivityDurchAbbruch("Android.Zurück");
    }

    /**
     * Reloads the logged-in seller when seller tracking is configured, so the printout carries the
     * current seller number.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.fk_druck, menu);
        if (esmInit.getFKDruckVerkaeufer()) {
            currentVerkaeufer = verkaeuferPersister.getLoggedInSeller();
        }
        return true;
    }

    /**
     * All menu entries are handled by MenuManager.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return menuManager.onOptionsItemSelected(item);
    }

    /* Methoden zum Drucken **************************************************/
    private void doPrintout() {
        // Does nothing when no printer facade was created. A print already in progress stops with
        // a toast. For fixed data, the destination zone comes from the last non-cancelled FKDruck
        // instead of the price. The record is stored, rendered and then either completed at once
        // or shown for confirmation.
        if (printer != null) {
            // 2 = Druck läuft
            if (printer.getCurrentDruckStatus() == 2) {
                SyteriaLogger.getLogger().i(mTag, "Druck geklickt für " + data.protIdent() + "; " +
                        "abgebrochen weil " + PrinterFassade.getInstance().getCurrentDruckStatus() + "!");
                Toast.makeText(this,
                        R.string.msg_print_running, Toast.LENGTH_SHORT).show();
                return;
            }
            Calendar gueltig_von = ESMFormat.now();
            Tarifzone nachTarifzone = currentPreis.getNachTarifzone();
            if (!data.isChangeable()) {
                List<FKDruck> fkdrucks = data.getFkDruck(fkDruckPersister);
                if (!fkdrucks.isEmpty()) {
                    FKDruck fkDruck = fkdrucks.get(fkdrucks.size() - 1);
                    if (!fkDruck.isStorno())
                        nachTarifzone = stammdatenPersister.getTarifzoneById(fkDruck.getTarifzonePsNach(), vdvServer);
                }
            }

            // The lock is not released in this method.
            if (lockCurrentPreis.tryLock()) {
                String gueltigbis = FKDruck.generateGueligkeit(getString(R.string.msg_gueltigVonBisString),
                        currentPreis.getFahrkarte().getGueltig(), gueltig_von);
                // Druckobjekt bauen
                currentFkDruck = data.buildFkDruck(gueltig_von, nachTarifzone, PreisWeg, currentPreis,
                        gueltigbis, currentVerkaeufer == null ? 0 : currentVerkaeufer.getVerkaeuferNummer(),
                        esmInit.getGeraeteID());
                // Temporary printout records are removed before the new one is inserted.
                fkDruckPersister.deleteTemporal();
                // Disabling the button here stops a second click from inserting a second record.
                if (btnPrint.isEnabled()) {
                    btnPrint.setEnabled(false);
                    try {
                        fkDruckPersister.insert(currentFkDruck);
                        Bitmap image;
                        // A Fahrkarte whose name contains "5" is rendered with the Fünfer layout.
                        if ((currentPreis.getFahrkarte().getBezeichnung().contains("5")))
                            image = printer.generiereFahrausweisFuenfer(currentFkDruck);
                        else
                            image = printer.generiereFahrausweis(currentFkDruck);

                        protokoll.write(ESMProtokoll.Stufe.LEVEL2, FkDruckActivity.class, "doPrintout()", ESMProtokoll.Kenn.PROG
                                , "Bitmap erstellt für " + currentFkDruck, ESMProtokoll.Typ.MELDUNG, data.getAuftragPs(), vdvServer, null);

                        // Mode 2 and price 0 skip the printer and complete the printout at once,
                        // which matches the "Übernehmen" label.
                        if (fkDruckInit.getValue() == 2 || currentPreis.getTarifPreis() == 0) {
                            printListener.druckAbgeschlossen(true);
                        } else {
                            // A seller whose Muster login flag is 1 gets a marked image instead of
                            // a real ticket.
                            if (currentVerkaeufer != null && currentVerkaeufer.getVerkaeuferMusterLogin() == 1) {
                                image = printer.generiereMusterAusFahrausweis(image);
                            }
                            showImagedialog(image);
                        }
                    } catch (Exception e) {
                        this.protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "doPrintout()",
                                ESMProtokoll.Kenn.PROG, "DB-Problem, Ausdruck nicht möglich!", ESMProtokoll.Typ.FEHLER, data.getAuftragPs(), vdvServer, e);
                        // Fehler beim Speichern des Ausdrucks
                        reactivatePrintAndNachHst();
                        SyteriaPopupWindow.showMsgBox("DB-Problem, Ausdruck nicht möglich!",
                                MsgBoxStyle.Fehler, this);
                    }
                }
            } else {
                this.protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "doPrintout()",
                        ESMProtokoll.Kenn.PROG, "Ausdruck nicht möglich - preisberechnung nicht abgeschlossen!",
                        ESMProtokoll.Typ.FEHLER, data.getAuftragPs(), vdvServer, null);
            }
        }
    }

    /**
     * Connects to the printer first. Only a successful connection registers the listener, before
     * the bitmap is sent, so every status of this print reaches it. Missing Bluetooth rights and
     * other errors get different messages, and both re-enable the controls.
     */
    private void sendImageToPrinter(Bitmap bitmap) {
        BluetoothConnectionStatus result = printer.connectPrinter();
        switch (result) {
            case woosimConnectionErfolgreich:
                printer.add(this.printListener);
                protokoll.write(ESMProtokoll.Stufe.LEVEL3, FkDruckActivity.class, "doPrintout()", ESMProtokoll.Kenn.PROG
                        , "Drucke..", ESMProtokoll.Typ.MELDUNG, data.getAuftragPs(), vdvServer, null);
                // Drucken
                printer.druckBitmap(bitmap);
                // während des Druckes nicht drucken
                deactivatePrintAndNachHst();

                // Hands the print data to the printer facade after the print has started.
                printer.setCurrentAusdruck(this.data);
                break;
            case blueToothFehlerkeineRechte:
                SyteriaPopupWindow.showMsgBox("Fehler beim Verbindungsaufbau zum Drucker: "
                        + "Rechte für Bluetooth aktivieren und die App neustarten!", MsgBoxStyle.Exclamation, this);
                protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "sendImageToPrinter", ESMProtokoll.Kenn.PROG
                        , "Fehler beim Druck: Drucker nicht verbunden. Verbindung-Ergebnis=" + result
                        , ESMProtokoll.Typ.FEHLER, data.getAuftragPs(), vdvServer, null);
                reactivatePrintAndNachHst();
                break;
            default:
                SyteriaPopupWindow.showMsgBox("Fehler beim Verbindungsaufbau zum Drucker: "
                        + "Drucker ein- und ausschalten, Bluetooth aktivieren!", MsgBoxStyle.Exclamation, this);
                protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "sendImageToPrinter", ESMProtokoll.Kenn.PROG
                        , "Fehler beim Druck: Drucker nicht verbunden. Verbindung-Ergebnis=" + result
                        , ESMProtokoll.Typ.FEHLER, data.getAuftragPs(), vdvServer, null);
                reactivatePrintAndNachHst();
                break;

        }
    }

    /**
     * Reagiert auf Statusmeldungen des Druckers
     */
    private class FkDruckPrintListener implements PrinterStatusListener {
        /**
         * Protocol used for every status entry. It is set once in onCreate and set to null when
         * the activity is finishing after a completed print.
         */
        private ESMProtokoll esmProtokoll;

        /**
         * Handles the printer's numeric status: 1 connected, 2 printing, 3 done. 5 and 8 log a
         * warning and fail the print. Every other value is logged and reported by name, with 6 and
         * 7 getting their own labels. Every final status removes this listener from the facade,
         * and UI work goes through runOnUiThread.
         */
        @Override
        public void onDruckStatus(int status) {
            esmProtokoll.write(ESMProtokoll.Stufe.LEVEL3
                    , FkDruckActivity.class,
                    "onDruckStatus(" + PrinterFassade.nameDruckStatus(status) + ")"
                    , ESMProtokoll.Kenn.PROG
                    , "StatusMeldung von " + printer.getClass().getSimpleName()
                            + ": " + status
                    , ESMProtokoll.Typ.MELDUNG
                    , data.getAuftragPs(), vdvServer, null);
            final PrinterFassade fassade = PrinterFassade.getInstance();
            switch (status) {
                case 2: // Druck läuft
                    if (!paused)
                        runOnUiThread(() -> {
                            imageLineManager.setImageResourcePrinter(R.drawable.printer_green_working);
                        });
                    deactivatePrintAndNachHst();
                    break;
                case 3: // Druck fertig
                    fassade.remove(this);
                    runOnUiThread(() -> druckAbgeschlossen(true));
                    break;
                default:
                    String statusName = PrinterFassade.nameDruckStatus(status);
                    if (status == 6) {
                        statusName = "kannNichtDrucken: Bluetooth";
                    }
                    if (status == 7) {
                        statusName = "kannNichtDrucken: Verbindung";
                    }
                    fassade.remove(this);
                    if (!paused) {
                        final String statusNameFinal = statusName;
                        runOnUiThread(() -> {
                            druckAbgeschlossen(false);
                            SyteriaPopupWindow.showMsgBox("Ausdruck fehlgeschlagen! Status=" + statusNameFinal,
                                    MsgBoxStyle.Exclamation, FkDruckActivity.this);
                        });
                    }
                    esmProtokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "onDruckStatus"
                            , ESMProtokoll.Kenn.PROG
                            , "Druck nicht erfolgreich (" + statusName + "): " + currentFkDruck.getProtText()
                            , ESMProtokoll.Typ.MELDUNG
                            , currentFkDruck.getAuftragPs(), vdvServer, null);
                    break;
                case 1: // verbunden
                    if (!paused) {
                        runOnUiThread(() -> imageLineManager.setImageResourcePrinter(R.drawable.printer_green));
                    }
                    break;
                case 5:
                case 8:
                    esmProtokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "onDruckStatus"
                            , ESMProtokoll.Kenn.PROG
                            , "Druck nicht erfolgreich (" + PrinterFassade.nameDruckStatus(status) + "): "
                                    + currentFkDruck.getProtText(),
                            ESMProtokoll.Typ.WARNUNG,
                            currentFkDruck.getAuftragPs(), vdvServer, null);
                    fassade.remove(this);
                    if (!paused)
                        runOnUiThread(() -> {
                            druckAbgeschlossen(false);
                        });
                    break;
            }
        }

        @Override
        public void bluetoothConnectionStatus(BluetoothConnectionStatus status) {
            // implement if needed
        }

        @Override
        public void bluetoothStatus(int status) {
            // implement if needed
        }

        /**
         * Abschluss eines Drucks
         *
         * @param success true: Druck war erfolgreich
         */
        private void druckAbgeschlossen(boolean success) {
            // On success, it marks the record as printed, logs it, returns RESULT_OK and either
            // offers the other ticket type or closes. On failure it re-enables the controls. The
            // printer image turns green again only when the activity stays open.
            if (success) {
                currentFkDruck = fkDruckPersister.updateAsPrinted(currentFkDruck);
                esmProtokoll.write(ESMProtokoll.Stufe.IMMER,
                        FkDruckActivity.class, "druckAbgeschlossen",
                        ESMProtokoll.Kenn.PROG, "Druck erfolgreich: " + currentFkDruck.getProtText(),
                        ESMProtokoll.Typ.MELDUNG, currentFkDruck.getAuftragPs(), vdvServer, null);
                currentFkDruck = null;
                FkDruckActivity.this.setResult(RESULT_OK);

                checkFinished();
            } else
                reactivatePrintAndNachHst();
            boolean willfinish = FkDruckActivity.this.isFinishing();
            if (!FkDruckActivity.this.isDestroyed() && ! willfinish && success) {
                runOnUiThread(() -> imageLineManager.setImageResourcePrinter(R.drawable.printer_green));
            }
            if (willfinish) {
                esmProtokoll = null;
            }
        }
    }

    /**
     * Shows the rendered ticket for confirmation. Print sends it, or completes at once on the
     * emulator, and cancel or dismiss re-enable only printing. In the test display, a third button
     * completes without the printer.
     */
    private void showImagedialog(Bitmap image) {
        ImageView img = new ImageView(this);
        img.setImageBitmap(image);
        AlertDialog.Builder dialog = SyteriaPopupWindow.getMsgBoxBuilder(
                MsgBoxStyle.Question, this);
        dialog.setTitle(R.string.title_question_all_correct);
        dialog.setView(img);
        dialog.setPositiveButton(R.string.label_print, (dialog1, which) -> {
            // Im Emulator gibt es keinen Drucker
            if (SyteriaFactory.getInstance().isEmulator()) {
                printListener.druckAbgeschlossen(true);
            } else {
                sendImageToPrinter(image);
            }
        });
        dialog.setNegativeButton(R.string.label_cancel, (dialog12, which) -> {
            reactivatePrint();
        });
        dialog.setOnCancelListener(dialog1 -> reactivatePrint());
        if (esmInit.isInTestAnzeige()) {
            dialog.setNeutralButton("Ohne Drucker", (dialog13, which) -> {
                // Testanzeige: Druck ohne Drucker abschließen
                printListener.druckAbgeschlossen(true);
            });
        }
        dialog.show();
    }

    /**
     * Closes the screen only while no price calculation holds the lock. When unsaved ticket
     * changes exist, it shows the save dialog instead, and that dialog calls this method again
     * after the answer. Before that second call, the selected ticket is written into data.
     */
    private void startDetailActivityDurchAbbruch(String button) {
        int currentAuftragPs = data.getAuftragPs();
        if (this.lockCurrentPreis.tryLock()) {
            try {
                if (!changesMustBeStoredAndUserAsked(button)) {
                    if (SyteriaFactory.isoedi()) {
                        protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "startDetailActivityDurchAbbruch()",
                                ESMProtokoll.Kenn.PROG, this.getClass().getSimpleName() + ": Taste \"" + button + "\" gedrückt auf Terminal für Fahrt=" + currentAuftragPs,
                                ESMProtokoll.Typ.MELDUNG, currentAuftragPs, vdvServer, null);
                    } else {
                        protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "startDetailActivityDurchAbbruch()",
                                ESMProtokoll.Kenn.PROG, this.getClass().getSimpleName() + ": Taste \"" + button + "\" gedrückt auf Terminal für Auftrag=" + currentAuftragPs,
                                ESMProtokoll.Typ.MELDUNG, currentAuftragPs, vdvServer, null);
                    }
                    startDetailActivityDurchAbbruch();
                }
            } finally {
                this.lockCurrentPreis.unlock();
            }
        } else {
            this.protokoll.write(ESMProtokoll.Stufe.LEVEL1, FkDruckActivity.class, "startDetailActivityDurchAbbruch()",
                    ESMProtokoll.Kenn.PROG, "Wechsel in Detail nicht möglich, Preisberechnung läuft noch.",
                    ESMProtokoll.Typ.MELDUNG, currentAuftragPs, vdvServer, null);
        }
    }

    /**
     * Fragt, ob eine geänderte (ausgewählte) Fahrkarte gespeichert werden soll.
     *
     * @param button z.B. "Button Zurück" oder "Android.Zurück"
     * @return true, wenn der Benutzer gefragt wird
     */
    private boolean changesMustBeStoredAndUserAsked(String button) {
        // Returns true as soon as the dialog is scheduled; the answer arrives later on the UI
        // thread. Yes saves the price's ticket and sets the Auftrag to AR. Yes and No both write
        // the selection into data and retry the close.
        boolean ret = false;
        if (hasUserChanges()) {
            Fahrkarte selected = (Fahrkarte) spinnerFahrkarte.getSelectedItem();
            if (!Fahrkarte.INVALID.isEqual(selected)) {
                ret = true;
                // Dialog muss im UI Thread aufgerufen werden!!!
                runOnUiThread(() -> {
                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                storeChanges(selected);
                                auftragPersister.setAuftragStatus(auftragPersister.getAuftragById(data.getAuftragPs(), vdvServer), AuftragStatus.AR);
                        }
                        if (data.getFahrkartenArt() == FahrkartenArt.FAHRKARTE) {
                            data.setFahrkarte(selected);
                        } else {
                            data.setZuschlag(selected);
                        }
                        startDetailActivityDurchAbbruch(button);
                    };

                    AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, this);
                    builder.setMessage(R.string.msg_fahrkarte_geaendert_speichern);
                    builder.setPositiveButton(R.string.label_yes, listener);
                    builder.setNegativeButton(R.string.label_no, listener);
                    builder.show();
                });
            }
        }
        return ret;
    }

    /**
     * @return true, wenn im Spinner eine andere als die gespeicherte Fahrkarte gewählt ist
     * und gerade nicht gedruckt wird
     */
    private boolean hasUserChanges() {
        // & binds tighter than &&, so for an Auftrag all three right-hand checks, including
        // isPrinting, are evaluated. Example: auftragPs 5, a different ticket selected at position
        // 2 and no print running gives true; auftragPs 0 gives false without evaluating the rest.
        return auftragPs > 0 &&
                !(data.getFahrkartenArt() == FahrkartenArt.FAHRKARTE ? data.getFahrkarte()
                        : data.getZuschlag()).
                        isEqual((Fahrkarte) spinnerFahrkarte.getSelectedItem())
                        & spinnerFahrkarte.getSelectedItemPosition() >= 0
                        & !isPrinting();
    }

    private boolean isPrinting() {
        // True only while a printout exists for the ticket of the current price and the print
        // button is disabled.
        return currentFkDruck != null
                && this.currentPreis.getFahrkarte().equals(currentFkDruck.getFahrkarte())
                && !btnPrint.isEnabled();
    }

    private void storeChanges(Fahrkarte selected) {
        // Saves the ticket, tariff price and destination zone of currentPreis into the
        // Fahrtwunsch; selected appears only in the log text. The stop path has no Auftrag, so
        // nothing is stored there.
        if (auftragPs <= 0)
            return;
        List<Tarifzone> tarifzonen = new ArrayList<>();
        tarifzonen.add(currentPreis.getNachTarifzone());

        data.updateFahrkarte(currentPreis.getFahrkarte(), currentPreis.getTarifPreis(), tarifzonen, fwPersister);
        auftragPersister.setAuftragStatus(auftragPersister.getAuftragById(data.getAuftragPs(), vdvServer), AuftragStatus.AR);
        protokoll.write(ESMProtokoll.Stufe.IMMER, FkDruckActivity.class, "storeChanges",
                ESMProtokoll.Kenn.PROG, capitalize(data.getFahrkartenArt()) + " für " + data + " geändert auf " + selected,
                ESMProtokoll.Typ.MELDUNG, data.getAuftragPs(), vdvServer, null
        );
    }

    /**
     * Example: ZUSCHLAG becomes "Zuschlag".
     */
    private String capitalize(Object object) {
        String s = object.toString();
        return s.substring(0, 1).toUpperCase(ESMInit.LOCALE)
                + s.substring(1).toLowerCase(ESMInit.LOCALE);
    }

    @Override
    public void refreshDatenAnzeige(int info) {
        if (auftragPs <= 0 || isFinishing()) // auf manueller Fahrt keine Auftragsinfo
            return;
        plusAuftragManager.refreshAuftraege();
    }

    /**
     * After a successful print, it offers the other ticket type when the data has at least one
     * person and that type is still printable. Example: FAHRKARTE printed, PersAnz 2 and a
     * printable Zuschlag open the dialog. Otherwise the screen closes.
     */
    private void checkFinished() {
        boolean askQuestion = false;
        if ((data.getPersAnz() > 0)
                && ((data.getFahrkartenArt() == FahrkartenArt.FAHRKARTE && data.isZuschlagPrintable())
                || (data.getFahrkartenArt() == FahrkartenArt.ZUSCHLAG && data.isFahrkartePrintable()))) {
            askQuestion = true;
            startPrintOtherDialog();
        }
        if (!FkDruckActivity.this.isDestroyed() && !FkDruckActivity.this.isFinishing() && !askQuestion) {
            regularPause.setValue(true);
            finish();
        }
    }

    /**
     * Yes stores the other type in the intent and recreates the screen, so onCreate reloads the
     * same Fahrtwunsch line for that type. No closes the screen. The dialog is created only when
     * none exists and the screen is not closing.
     */
    private void startPrintOtherDialog() {
        final FahrkartenArt anotherType = data.getFahrkartenArt() == FahrkartenArt.ZUSCHLAG ? FahrkartenArt.FAHRKARTE : FahrkartenArt.ZUSCHLAG;
        final String whichDrucked = anotherType == FahrkartenArt.ZUSCHLAG ? "der Zuschlag" : "die Fahrkarte";
        AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, this);
        builder.setTitle("Weiterer Ausdruck?");
        builder.setMessage("Soll " + whichDrucked + " ebenfalls gedruckt werden?");
        builder.setPositiveButton("Ja", (dialog, which) -> {
            Intent intent = getIntent();
            intent.putExtra("Fahrkartenart Fahrkarte/Zuschlag", anotherType.name());
            setIntent(intent);
            regularPause.setValue(true);
            FkDruckActivity.this.recreate();
        });
        builder.setNegativeButton("Nein", (dialog, which) -> {
            regularPause.setValue(true);
            FkDruckActivity.this.finish();
            dlg = null;
        });
        if (dlg == null && !FkDruckActivity.this.isFinishing()) {
            runOnUiThread(() -> {
                if (!FkDruckActivity.this.isFinishing()) {
                    dlg = builder.create();
                    dlg.show();
                }
            });
        }
    }

    /**
     * Without a zone or Ortsteil, the destination stop is compared with the original stop.
     * Otherwise the Ortsteil is compared with the original stop's Ortsteil, or else the zone with
     * the original stop's zones. This method
     * only ever sets the flag to true.
     */
    private void pruefedatahaschanged(Tarifzone tarifzone, Ortsteil nachortsteil) {

        // Loads the original stop and its zones on each call, even though only the zone comparison
        // uses the zones. Example: an Ortsteil key of 13 against the stop's Ortsteil 12 marks a
        // change; 12 does not. With both arguments null, nachHaltestelle must already be set.
        Haltestelle haltestelle = stammdatenPersister.getHaltestelleByNr(orginal.getAnHstNr(), vdvServer);
        List<Tarifzone> listeTarifzone = preisPersister.getTarifzoneFor(haltestelle, zoneEpoche, tarifZweig.toString());
        if (tarifzone == null && nachortsteil == null) {
            if (nachHaltestelle.getNr() != orginal.getAnHstNr()) {
                datahaschanged = true;
            }
        } else {
            if (nachortsteil != null) {
                if (nachortsteil.getPs() != haltestelle.getOrtsteilId()) {
                    datahaschanged = true;
                }
            } else if (tarifzone != null) {
                if (!listeTarifzone.contains(tarifzone)) {
                    datahaschanged = true;
                }
            }
        }
    }

    /**
     * Static, so the only activity reference it holds is the one passed to
     * DefaultActivityDienstListener.
     */
    private static class FkDruckDienstListener extends DefaultActivityDienstListener<FkDruckActivity> {

        public FkDruckDienstListener(FkDruckActivity activity) {
            super(activity);
        }
    }

    /* Zeige Preis und Anzeige ob Gültig **********************************************/
    private class FahrkarteSelectListener implements AdapterView.OnItemSelectedListener {

        /**
         * Ignores selections while the ticket spinner is disabled or the screen is paused. It
         * checks again after posting, because the spinner may have been disabled in between.
         */
        @Override
        public void onItemSelected(
                AdapterView<?> parent,
                View view,
                int position, long id) {
            if (!spinnerFahrkarte.isEnabled() || paused)
                return;
            parent.post(() -> {
                if (spinnerFahrkarte.isEnabled()) {
                    Log.d(mTag, "Füge validateFahrkarteAndRefreshOutput zu MessageQueue hinzu.");
                    Fahrkarte fahrkarte = adapterFahrkarte.getItem(position);
                    if (fahrkarte != null)
                        validateFahrkarteAndRefreshOutput(fahrkarte);
                }
            });
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // No selection clears the ticket output and the print label's price.
            validateFahrkarteAndRefreshOutput(Fahrkarte.INVALID);
        }
    }
}
