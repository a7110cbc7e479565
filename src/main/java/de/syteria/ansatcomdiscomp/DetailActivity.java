/*
 * Shows one order (Auftrag) with its list of ride requests and lets the user print tickets, void
 * printed tickets (storno), change passenger counts, call a passenger or navigate to a stop.
 * onCreate reads the order id and server name from the intent, builds the views, the adapter and
 * the status and error manager, and registers listeners with the signal manager and the status
 * object; onDestroy unregisters them. The currently selected row, held in selectedFahrtwunsch,
 * drives which footer buttons are enabled. Ticket printing runs through FkDruckAssistent and
 * FkDruckActivity, whose result comes back in onActivityResult; voids are printed directly and
 * reported through StornoPrintListener. In comdis mode the screen also waits for order details to
 * load and closes itself after a fixed viewing time.
 */
package de.syteria.ansatcomdiscomp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.FkDruckActivity;
import de.syteria.androidutils.activity.ActivityFehlerAndStatusManager;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.androidutils.activity.data.SystemActivityStarter;
import de.syteria.androidutils.activity.helpsystem.HelpManager;
import de.syteria.androidutils.activity.widgets.AuftragAnzeige;
import de.syteria.androidutils.activity.widgets.ConnectionChangeRunnable;
import de.syteria.androidutils.activity.widgets.ImageLineManager;
import de.syteria.androidutils.activity.widgets.MenuManager;
import de.syteria.androidutils.activity.widgets.PlusAuftragManager;
import de.syteria.androidutils.activity.widgets.ToastRunnable;
import de.syteria.androidutils.activity.widgets.ZeitUpdateRunnable;
import de.syteria.androidutils.printer.PrinterFassade;
import de.syteria.androidutils.printer.PrinterStatusListener;
import de.syteria.androidutils.service.TimerManager;
import de.syteria.androidutils.signal.DefaultActivityDienstListener;
import de.syteria.androidutils.signal.GpsDetailOrtungListener;
import de.syteria.androidutils.startup.ESMProto;
import de.syteria.ansatcomdiscomp.activity.widgets.DetailAdapter;
import de.syteria.ansatcomdiscomp.activity.widgets.FGAdapter;
import de.syteria.ansatcomdiscomp.activity.widgets.druckhelper.FGSelector;
import de.syteria.ansatcomdiscomp.activity.widgets.druckhelper.FkDruckAssistent;
import de.syteria.ansatcomdiscomp.activity.widgets.druckhelper.PersAnzahlDialog;
import de.syteria.utils.abrechnung.AuftragStatusCalculator;
import de.syteria.utils.abrechnung.TarifPreisRechnerOnAnzahlGeaendert;
import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.FKDruckPersister;
import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.db.GpsPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.VerkaeuferPersister;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.BluetoothConnectionStatus;
import de.syteria.utils.enums.FahrkartenArt;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.esmobjects.FwWrapper;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.esmobjects.helper.ActionRelevantFgFilter;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.ActivityListener;
import de.syteria.utils.signal.Status;
import de.syteria.utils.stammdaten.FahrkartenSplitter;
import de.syteria.utils.stammdaten.NeuerFahrgastBuilder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pausable activity for one order; it also serves as the FkDruckAssistent handler, so the
 * assistant reports the chosen ticket back through fkDruckAusgewaehlt.
 */
public class DetailActivity extends SyteriaPausableActivity implements FkDruckAssistent.FkDruckAssistentHandler {

	/**
	 * Log tag, assigned in onCreate from the factory tag with a suffix; it is static, so the last
	 * created instance sets it for every instance.
	 */
	protected static String mTAG;
	private static final ESMInit esmInit = ESMInit.getInstance();
	/**
	 * Read once when the class loads; when true, void images for a seller whose pattern login
	 * value is 1 are turned into a pattern image before being shown or printed.
	 */
	private static final boolean hasSeller = esmInit.getFKDruckVerkaeufer();
	private static final VerkaeuferPersister verkaeuferPersister = PersisterFactory.getInstance().getVerkaeuferPersister();

	private Button btnHandleAuftrag;
	private ImageButton btnChangeAuftrag, btnCall, btnNavi, btnPrintFk, btnFWInfos;
	private TextView detailDescription;
	private TextView txtProgVersion;
	private ImageView imageGps,imageinternet,imageprinter;
	private ListView listView;
	private Auftrag currentAuftrag;
	/**
	 * Replaced as a whole by setupAdapter; anything registered with the signal manager must be
	 * moved to the new instance.
	 */
	private DetailAdapter<DetailActivity> adapter;
	private AuftragStatusCalculator auftragStatusCalculator;

	protected FkDruckAssistent assistent;
	/**
	 * Set in setupFkDruckButtonVisibility from the tariff-data switch; it selects between the
	 * tariff dialogs and the plain count dialog, and decides how a count change updates the order
	 * status.
	 */
	private boolean ppcMitTarifDaten;
	/**
	 * True once setupFooter has found GPS requested; it decides whether the adapter and the GPS
	 * listener are registered with the signal manager and removed again later.
	 */
	private boolean gpsRequested;

	/**
	 * The row selected in the list, refreshed by refreshButtonEnabledState; null when nothing is
	 * selected.
	 */
	private FwWrapper selectedFahrtwunsch;
	/**
	 * Held only while printFW decides whether to start the print assistant; tryLock keeps a second
	 * click from entering during that time.
	 */
	private final Lock lockDruckAssistent = new ReentrantLock();
	/**
	 * True from the moment a print assistant task is posted until it finishes, so a click while
	 * the task runs starts nothing new.
	 */
	private final AtomicBoolean druckAssistentStartet = new AtomicBoolean(false);
	protected AuftragPersister auftragPersister = null;
	private FahrtwunschPersister fwPersister = null;
	private FKDruckPersister fkDruckPersister;
	private ActivityFehlerAndStatusManager fehlerManager;
	private SignalManager signalmanager;
	private GpsDetailOrtungListener detailGpsOrtungListener ;
	private ImageLineManager imageLineManager;
	private PlusAuftragManager plusAuftragManager;
	/**
	 * Flag ob in dieser Instanz aktuell ein Storno-Vorgang in Bearbeitung ist
	 */
	private boolean stornoInProgress = false;
	
	/**
	 * Der Listener für den Druck des Storno-Produkts.
	 */
	private StornoPrintListener stornoPrintListener = null;

    private DetailDienstListener dienstListener;
	/** AuftragPs des angezeigten Auftrags */
	private volatile int auftragId;
    /**
     * A TextView created in code rather than from the layout; the image line manager shows it in
     * place of the handle button outside comdis mode, and the error manager writes the
     * unconfirmed-order count into it.
     */
    private TextView label;
    TimerTask startbeendenDetailTimerTask;
	private MenuManager menuManager;
	private HelpManager helpManager;
	private Verkaeufer loggedInSeller;
	/** Der Status mit den Sensordaten */
	private Status currentStatus;
	private PropertyChangeListener gpsPropertyChangeListener;
	/**
	 * Exists only in comdis mode; it runs the task that closes the view after the maximum viewing
	 * time, and is cancelled in onDestroy.
	 */
	private Timer timer;
	private String vdvServer;
	ActivityListener fromActivity;
	/**
	 * A value above 0 enables the ride-request info button and hides that information again
	 * whenever a row is clicked; 0 or less hides the button.
	 */
	private final int ppcAnonymisierungZeit = ESMInit.getInstance().getAnonymisierungZeit();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without a factory instance nothing can be wired, so the activity closes at once.
		super.onCreate(savedInstanceState);

		SyteriaFactory uf = SyteriaFactory.getInstance();
		if (uf == null) {
			finish();
			return;
		}
		this.loggedInSeller = verkaeuferPersister.getLoggedInSeller();
		uf = SyteriaFactory.getInstance();
		mTAG = uf.TAG() + "_DetailActivity";
		this.signalmanager = uf.getSignalManager();
		fromActivity=signalmanager.fromActivity();

		// Must run before the persisters and the plus-order manager are created, because both use
		// auftragId and vdvServer.
		initAuftragId();
		this.currentStatus = uf.getStatusObject();
		this.menuManager = new MenuManager(this, protokoll, this.signalmanager.fromActivity(), this.currentStatus);
		this.helpManager = new HelpManager(this.getResources());

		initViews();
		// Needs the views from initViews, and the plus-order manager created below needs its
		// result.
		initImageLineManager();

		PersisterFactory pf = PersisterFactory.getInstance();
         // A persister already assigned, for example through the protected field, is kept; only
         // missing ones are fetched from the factory.
         if ((auftragPersister) == null) {
			 this.auftragPersister = pf.getAuftragPersister();
		 }
         if ((fwPersister) == null) {
			 this.fwPersister = pf.getFahrtwunschPersister();
		 }
		this.fkDruckPersister = pf.getFKDruckPersister();

		// The manager resolves the order to show; an id that is not in the database yields
		// Auftrag.INVALID, which closes the view after logging a warning.
		this.plusAuftragManager = new PlusAuftragManager(this.auftragPersister, this.auftragId, this.vdvServer, this.imageLineManager, this.label, this);
		currentAuftrag = this.plusAuftragManager.getCurrent();
		if (Auftrag.INVALID.isEqual(currentAuftrag)){
			protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "refreshDatenAnzeige", ESMProtokoll.Kenn.PROG, this.getClass().getSimpleName()+ ": Die AuftragPs "+this.auftragId+" existiert nicht in der Datenbank! Fehler!", ESMProtokoll.Typ.WARNUNG, this.auftragId, this.vdvServer, null);
			startMainActivity();
            return;
		}

		setDescriptionText();
		// Runs before the adapter is built so the list already shows split tickets.
		splitFwInAuftrag();
		auftragStatusCalculator = new AuftragStatusCalculator(currentAuftrag, auftragPersister);

		// +++ VORBEREITUNG DER LISTE
		setupAdapter();
		initListView();
		// Must run before setupFooter, which calls gpsResetAlreadyShown on the error manager
		// created here.
		initStatusAndFehlerManager();
		this.imageLineManager.hideInternetImage();
		this.dienstListener = new DetailDienstListener(this);
		this.signalmanager.add(dienstListener);
		//+++++++++++++++++++++++++++++COMDIS++++++++++++++++++++++++++++++++++++++++

        setupFooter();

		// When the order has no dispatch time yet, its details are requested from the service and
		// a long-lived loading toast is shown; holeDatenRunning cancels that toast once loading
		// ends. Otherwise the first-load handling is switched off at once.
		if (SyteriaFactory.iscomdis() && this.currentAuftrag.getAuftragVersand()==null){
			toastRunnablelandedaten.setTextAndDuration("Lade Details zum Auftrag "+this.currentAuftrag.getAuftragPs(), Toast.LENGTH_LONG);
			toastRunnablelandedaten.setDuration(50000000);
			runOnUiThread(toastRunnablelandedaten);
			fromActivity.activityManuelleAktualisierung();
		}
		else{
			erststart=false;
		}
		//+++++++++++++++++++++++++++++ENDE COMDIS++++++++++++++++++++++++++++++++++++++++
		if (SyteriaFactory.iscomdis() ){
			// A timer left from an earlier instance state is cancelled before a fresh one is
			// scheduled, so only one expiry task runs.
			if(this.timer!=null)
				this.timer.cancel();
			this.timer=new Timer("Timer in Detailansicht");
			this.startdetailzeit();
		}

	}

	/**
	 * Sets footer visibility from the configuration. With GPS requested it registers the GPS
	 * listener once and asks for location tracking for this order each time it runs; without GPS
	 * the GPS image and the navigation button are hidden. It is called again from
	 * refreshDatenAnzeige in comdis mode, where the guard in initAndRegisterGpsListener keeps the
	 * listener from being added twice.
	 */
	public void setupFooter(){//+++++++++++++++++++++++++++++COMDIS++++++++++++
		setupFkDruckButtonVisibility();
		ESMInit esm = esmInit;

		if (esm.isGpsRequested()) {
			this.gpsRequested = true;
			initAndRegisterGpsListener();
			this.fehlerManager.gpsResetAlreadyShown();
			this.signalmanager.fromActivity().activityStartGpsOrtungsSystemForAuftrag(this.auftragId, this.vdvServer);

		} else {
			this.imageLineManager.hideGpsImage();
			this.btnNavi.setVisibility(View.GONE);
		}
		if (!esm.isInAnzeigeTelefon()) {
			this.btnCall.setVisibility(View.GONE);
		}
		if (ppcAnonymisierungZeit<=0) {
			this.btnFWInfos.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates a new adapter for the current order and puts it on the list before the old one is
	 * shut down. When GPS is requested the old adapter is removed from the signal manager and the
	 * new one added, so exactly one adapter receives signals. It runs again from holeDatenRunning
	 * once the order details have loaded.
	 */
	public void setupAdapter(){
		boolean hasFreeFGBtn = esmInit.isInAnzeigeTelefon();
		DetailAdapter<DetailActivity> alterAdapter = this.adapter;
		this.adapter = new DetailAdapter<>(this, this.fwPersister,this.currentAuftrag ,esmInit.isMitFahrkartenDruck(), hasFreeFGBtn, ppcAnonymisierungZeit);
		this.listView.setAdapter(this.adapter);
		if (alterAdapter != null) {
			if (this.gpsRequested) {
				this.signalmanager.remove(alterAdapter);
			}
			alterAdapter.shutdown();
		}
		if (this.gpsRequested) {
			this.signalmanager.add(this.adapter);
		}
	}
	/**
	 * Shows or hides the navigation, print and change-person buttons together; refreshDatenAnzeige
	 * hides them for plus orders in comdis mode.
	 */
	public void setupVisibility(int element){//+++++++++++++++++++++++++++++COMDIS++++++++++++
		this.btnNavi.setVisibility(element);
		this.btnPrintFk.setVisibility(element);
		this.btnChangeAuftrag.setVisibility(element);
	}
	//+++++++++++++++++++++++++++++COMDIS++++++++++++++++++++++++++++++++++++++++

	ToastRunnable toastRunnablelandedaten=new ToastRunnable(this);
	/**
	 * True until the first completed load has been handled; holeDatenRunning acts only while it is
	 * true.
	 */
	boolean erststart = true;
	/**
	 * Schedules a single run after 120000 ms, which is 2 minutes. When it fires, a plus or preview
	 * order is left with a log entry and a toast; any other order stays open and nothing else is
	 * scheduled.
	 */
	private void startdetailzeit(){
		startbeendenDetailTimerTask = new TimerTask() {

			@Override
			public void run() {
				Auftrag auftrag = DetailActivity.this.currentAuftrag;
				if (auftrag != null && (auftrag.isAuftragPlus() || auftrag.isVorschau())){
					DetailActivity.this.protokoll.write(ESMProtokoll.Stufe.LEVEL3, this.getClass(), "startbeendenDetailTimer", ESMProtokoll.Kenn.PROG, "Zeit in der Detailansicht abgelaufen",null);
					DetailActivity.this.dienstListener.timerabgelaufen();
					DetailActivity.this.startMainActivity("Maximale Ansichtszeit abgelaufen");
				}
			}
		};
		timer.schedule(startbeendenDetailTimerTask, 120000L);
	}

	@Override
	public ActivityFehlerAndStatusManager getFehlerManager() {
		return fehlerManager;
	}

	@Override
	protected String getTag() {
		return mTAG;
	}

	/**
	 * Reads the order id and server name from the intent extras; Bundle.getInt yields 0 when the
	 * id key is absent. A missing server name requests that the activity finish.
	 */
	private void initAuftragId() {
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			this.auftragId = extras.getInt("AuftragPs");
			this.vdvServer = extras.getString("VdvServerName");
		}
		if (this.vdvServer == null) {
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		setContentView(R.layout.activity_detail_auftrag);

		this.enableEdgeToEdgeSupport(R.id.detail_container);
        //+ Holen Views
		
		// Holen des Listviewcontainers specific to detailview.
	    this.listView = (ListView) findViewById(android.R.id.list);
		// Add footer to listview
		this.listView.addFooterView(
				this.getLayoutInflater().inflate(R.layout.list_end_view, this.listView, false), 
				null, 
				false);
		this.findViewById(R.id.btnGoBack).setTag("Button Zurück");
		this.btnHandleAuftrag = (Button) this.findViewById(R.id.btnHandleAuftrag);
		this.btnPrintFk = (ImageButton) this.findViewById(R.id.btn_fkdruck);
		this.btnChangeAuftrag = (ImageButton) this.findViewById(R.id.btnNeuePerson);
		this.btnCall = (ImageButton) this.findViewById(R.id.btnAnrufen);
		this.btnFWInfos = (ImageButton) this.findViewById(R.id.btnFWInfos);
		this.btnNavi = (ImageButton) this.findViewById(R.id.btnNavi);
		this.detailDescription = (TextView) this.findViewById(R.id.txt_AuftragCaption);
		this.txtDataStatus = (TextView) this.findViewById(R.id.txt_datastatus);
		this.txtProgVersion = (TextView) this.findViewById(R.id.txtProgVersion);

		this.imageGps = (ImageView) this.findViewById(R.id.imageViewLeft);
		this.imageGps.setTag(R.id.imageViewLeft);
		this.imageinternet=(ImageView) this.findViewById(R.id.imageViewRight);
		this.imageinternet.setTag(R.id.imageViewRight);
        this.imageprinter=(ImageView) this.findViewById(R.id.ImageViewprinter);
		this.imageprinter.setTag(R.id.ImageViewprinter);
        // A plain TextView built in code, not part of the layout; see the label field.
        this.label=new TextView(this);

    }

	private void initImageLineManager(){
		// A click on the GPS image opens the system location settings.
		View.OnClickListener l =  (v) -> {
			SystemActivityStarter starter = new SystemActivityStarter(this,"android.settings.LOCATION_SOURCE_SETTINGS");
         starter.startSystemActivity(1204);
		};
		ImageLineManager.Build b = new ImageLineManager.Build((ViewGroup) this.findViewById(R.id.innerLayout1));
		b.imageGps(this.imageGps);
		b.imageInternet(this.imageinternet);
		b.imagePrinter(this.imageprinter);
		b.textView(this.btnHandleAuftrag);
		b.onClickGpsSystemActivityListener(l);
		this.imageLineManager = b.build();
		// Outside comdis mode the handle button is replaced by the label.
		if(!SyteriaFactory.iscomdis())
			this.imageLineManager.replaceButtonWith(label);
	}

	/**
	 * Hilfsmethode, um die aktuelle Activity-Instanz zu beenden und auf das Hauptmenü zurück zu wechseln
	 */
	private void startMainActivity() {
		// Marks the coming pause as regular before finishing, so closing from here is not treated
		// like an interruption.
		this.regularPause.setValue(true);
		finish();
	}

	/**
	 * An id above 0 is shown as an order with number, start date and line; an id of 0 or less uses
	 * the break text with start and end time only. For status V the word "Auftrag" in the
	 * formatted text is replaced, so a preview reads as "Vorschau".
	 */
	private void setDescriptionText(){
		String desc = "";
		if (this.auftragId > 0) {
			desc = String.format(this.getString(R.string.msg_auftrag_description),
					this.currentAuftrag.getAuftragPs(), ESMFormat.esmDatumDe(this.currentAuftrag.getAuftragBeginn()),
					this.currentAuftrag.getLinie());
			if (this.currentAuftrag.getAuftragStatus() == AuftragStatus.V) {
				desc = desc.replace("Auftrag", "Vorschau");
			}
		} else {
			desc = String.format(this.getString(R.string.msg_Pausen_description),
					ESMFormat.zeitOnly(this.currentAuftrag.getAuftragBeginn()), ESMFormat.zeitOnly(this.currentAuftrag.getAuftragEnde()));
		}
		this.detailDescription.setText(desc);
	}

	/**
	 * A negative order id hides print, change-person and printer image. Otherwise a print mode of
	 * 0 hides print button and printer image, mode 2 hides only the printer image; then a foreign
	 * vehicle hides print and change-person, and an own vehicle hides print only without tariff
	 * data. For example, mode 1 with an own vehicle and tariff data keeps all three visible.
	 */
	private void setupFkDruckButtonVisibility() {
		ESMInit esm = esmInit;
        this.ppcMitTarifDaten = esm.isMitTarifDaten();
		int mitFahrkartendruck = esm.isMitFahrkartenDruck();
		boolean mitEigenenFahrzeugen = this.currentAuftrag.isEigenesFahrzeug();

		if (this.auftragId < 0) {
			this.btnPrintFk.setVisibility(View.GONE);
			this.btnChangeAuftrag.setVisibility(View.GONE);
			this.imageprinter.setVisibility(View.GONE);
		} else {
			if (mitFahrkartendruck == 0){
				this.btnPrintFk.setVisibility(View.GONE);
				this.imageprinter.setVisibility(View.GONE);
			}
			else if(mitFahrkartendruck == 2){
				this.imageprinter.setVisibility(View.GONE);
			}
			if (mitEigenenFahrzeugen) {
				if (!this.ppcMitTarifDaten) {
					this.btnPrintFk.setVisibility(View.GONE);
				}
			} else {
				this.btnPrintFk.setVisibility(View.GONE);
				this.btnChangeAuftrag.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With tariff data, each ride request of the order is passed through FahrkartenSplitter before
	 * the list is built; without tariff data nothing is split.
	 */
	private void splitFwInAuftrag() {
		boolean mitTarifDaten = ESMInit.getInstance().isMitTarifDaten();

		if (mitTarifDaten) {
			List<FW> listeFWs = this.fwPersister.getFahrtwuenscheForAuftrag(this.auftragId, this.vdvServer);
			FahrkartenSplitter splitter = new FahrkartenSplitter(this.fwPersister);

			for (FW fw : listeFWs) {
				splitter.splitFahrkarten(fw);
			}
		}
	}

	private void initListView() {
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            if (DetailActivity.this.adapter != null) {
                DetailActivity.this.adapter.setSelectedIndex(position);

                // The selection is only scrolled to for positions inside the adapter's count; the
                // footer row lies past that count.
                if ((position >= 0) && ((position) < DetailActivity.this.adapter.getCount())) {
                    DetailActivity.this.listView.setSelection(position);
                }
                // The buttons are recomputed before the list redraws, so they match the new
                // selection.
                DetailActivity.this.refreshButtonEnabledState();
                DetailActivity.this.adapter.notifyDataSetChanged();
				// A new selection hides revealed ride-request information again, but only when the
				// anonymisation time is active.
				if(ppcAnonymisierungZeit>0) {
					DetailActivity.this.adapter.setRevealStateFWInformation(DetailAdapter.RevealState.CONCEAL);
				}
            }
            }
        });
    }

	/**
	 * Initialisiert den {@link ActivityFehlerAndStatusManager} und setzt diesen auf active. Vorher
	 * wird der ImageLineManager als PropertyChangeListener für den Status-Service regisitriert.
	 * Danach wird der ActivityFehlerAndStatusManager als Statuslistener beim Status-Service
	 * registriert.
	 */
	private void initStatusAndFehlerManager() {
		this.currentStatus.addPropertyChangeListener(this.imageLineManager);
		// Format with a second positional argument, filled with the number of unconfirmed orders.
		AuftragAnzeige aa = new AuftragAnzeige(label, null, null, "Unbestätigte Aufträge: %2$s");
		this.fehlerManager = ActivityFehlerAndStatusManager.getActivityFehlerAndStatusManager(this,
				this.txtDataStatus,
				new ZeitUpdateRunnable(getResources().getText(R.string.msg_gotNewData).toString(), this),
				new ConnectionChangeRunnable(this.imageLineManager),
				aa,this.regularPause);
		/*
		  GPS-Statusänderungen werden überwacht. Bei Statusänderung von ROT auf GRÜN wird für den
		  aktuellen Auftrag der GPS-Modus aktiviert.
		 */
        this.gpsPropertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent event) {
				// Events after finish are ignored; the check on status and old value runs off the
				// UI thread.
				if(!isFinishing()){
					runOnBackgroundThread(() -> {
					  	// Nothing is sent for GPS changes other than RED to GREEN. Only the RED
					  	// to GREEN change restarts location tracking for this order.
					  	int auftragId = -1;
					 	if (DetailActivity.this.currentStatus.getGpsStatus() == StatusFlag.GREEN && StatusFlag.RED.equals(event.getOldValue())) {
					 		auftragId = DetailActivity.this.auftragId;
					 		DetailActivity.this.signalmanager.fromActivity().activityStartGpsOrtungsSystemForAuftrag(auftragId, DetailActivity.this.vdvServer);
					 	}
					});
				}
            }
        };
        this.currentStatus.addPropertyChangeListener("PROPERTY_GPS_gpsStatus", this.gpsPropertyChangeListener);

	}
	/**
	 * Registers the GPS listener and the current adapter once; a second call returns at once
	 * because the listener field is already set.
	 */
	private void initAndRegisterGpsListener() {
		if (this.detailGpsOrtungListener != null) {
			return;
		}
		this.detailGpsOrtungListener = new GpsDetailOrtungListener(this, (ImageView) findViewById(R.id.imageViewRight));
		this.signalmanager.add(detailGpsOrtungListener);
		this.signalmanager.add(this.adapter);
	}

	/**
	 * Reads the selection from the adapter and stores it. A request with status L disables change,
	 * print and call; otherwise change needs a boarding stop, print needs printables, passengers
	 * and a request that is not a drop-off, and call is enabled. Navigation depends only on
	 * whether something is selected.
	 */
	private void refreshButtonEnabledState() {
		if (this.adapter.getSelectedIndex() >= 0) {
			this.selectedFahrtwunsch = this.adapter.getSelectedItem();
		} else {
			this.selectedFahrtwunsch = null;
		}
		if (this.selectedFahrtwunsch != null) {
			if (this.selectedFahrtwunsch.getFw().getFwStatus() == FW.FwStatus.L) {
				this.btnChangeAuftrag.setEnabled(false);
				this.btnPrintFk.setEnabled(false);
				this.btnCall.setEnabled(false);
			} else {
				this.btnChangeAuftrag.setEnabled(this.selectedFahrtwunsch.isEinstieg());
				this.btnPrintFk.setEnabled(this.selectedFahrtwunsch.hasPrintables()
						&& this.selectedFahrtwunsch.hasFahrgaeste() && this.fahrtwunschIsNotAbbringer());
				this.btnCall.setEnabled(true);
			}
		} else {
			this.btnPrintFk.setEnabled(false);
			this.btnChangeAuftrag.setEnabled(false);
			this.btnCall.setEnabled(false);
		}
		this.btnNavi.setEnabled(this.selectedFahrtwunsch != null);
	}

	/**
	 * Without a selection the answer is false, so printing stays disabled.
	 */
	private boolean fahrtwunschIsNotAbbringer() {
		if (this.selectedFahrtwunsch != null) {
			return !this.selectedFahrtwunsch.getFw().isAbbringer();
		}
		return false;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen on for as long as the window shows this view.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.txtProgVersion.setText("");

		// -1 refreshes regardless of which order id changed.
		refreshDatenAnzeige(-1);
		// Runs before refreshButtonEnabledState because the print button depends on hasPrintables
		// of the selected request.
		refreshPrintableStateOnCurrent();
		refreshButtonEnabledState();
		this.fehlerManager.setActive(this);
		this.fehlerManager.handleGpsStatus(this);
		// A void still marked as running from before the pause no longer blocks a new void click.
		this.stornoInProgress = false;

		// A yellow print status means a print job is running, so the working printer image is
		// shown.
		if (this.currentStatus.getPrintoutStatus() == StatusFlag.YELLOW) {
			this.imageLineManager.setImageResourcePrinter(R.drawable.printer_green_working);
		}

	}

	@Override
	protected void onPause() {
		this.protokoll.write(ESMProtokoll.Stufe.LEVEL3, this.getClass(), "onPause()", ESMProtokoll.Kenn.PROG, "Paused - Removed DienstListener...", null);

		// The status computed by the calculator is written only when the activity is finishing;
		// when it just goes to the background a pending change is only logged.
		if (isFinishing()) {
			// diese Activity wird beendet: AuftragStatus gegebenenfalls setzen!
			if (this.auftragStatusCalculator.mustUpdateAuftragStatus()) {
				this.auftragPersister.setAuftragStatus(this.currentAuftrag, this.auftragStatusCalculator.getNewAuftragStatus());
			}
			this.adapter.stopConcealFWInformationTimer();
		} else {
			if (this.auftragStatusCalculator.mustUpdateAuftragStatus()) {
				this.protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "setAuftragGedrucktStatus", ESMProtokoll.Kenn.PROG, this.getClass().getSimpleName()+": Activity nicht beendet, nur in den Hintergrund. AuftragStatus nicht geändert.!", ESMProtokoll.Typ.WARNUNG, this.auftragId, this.vdvServer, null);
			}
		}
		// The error manager is set inactive before super.onPause, mirroring setActive in onResume.
		this.fehlerManager.setInActive(this);
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// Listeners are removed in the reverse of how onCreate, setupFooter and
		// initAndRegisterGpsListener added them; the GPS listener and adapter only when they were
		// registered because GPS was requested.
		if (this.signalmanager != null) {
			if (this.dienstListener != null) {
				this.signalmanager.remove(this.dienstListener);
			}
			// The GPS tracking request is issued again with id -1 instead of this order's id.
			this.signalmanager.fromActivity().activityStartGpsOrtungsSystemForAuftrag(-1, "");
			if (this.gpsRequested) {
				this.signalmanager.remove(this.detailGpsOrtungListener);
				this.signalmanager.remove(this.adapter);
			}
		}

		// Property listeners are detached from the shared status object so it no longer holds this
		// activity's managers.
		if (this.imageLineManager != null && this.currentStatus != null) {
			this.currentStatus.removePropertyChangeListener(this.imageLineManager);
		}
		this.imageLineManager = null;
		if (this.gpsPropertyChangeListener != null && this.currentStatus != null) {
			this.currentStatus.removePropertyChangeListener("PROPERTY_GPS_gpsStatus", this.gpsPropertyChangeListener);
		}
		this.gpsPropertyChangeListener = null;
		if (this.fehlerManager != null) {
			this.fehlerManager.remove(this);
		}

		if (this.menuManager != null) {
			this.menuManager.shutdown();
			this.menuManager = null;
		}
		if (this.adapter != null) {
			this.adapter.shutdown();
		}


		this.assistent = null;
		this.adapter = null;
		this.currentAuftrag = null;
		this.auftragStatusCalculator = null;
		this.selectedFahrtwunsch = null;
		this.auftragPersister = null;
		this.fwPersister = null;

        // Cancels the expiry timer so its task cannot close a destroyed activity.
        if (this.timer !=null)
            this.timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void cleanupForMemoryRelease() {
		// Frees the list contents when memory is to be released.
		this.adapter.clear();
	}

	@Override
	public void refreshDatenAnzeige(int auftragPs) {
		if (!this.isPaused()) {

			this.plusAuftragManager.refreshAuftraege();
			currentAuftrag = this.plusAuftragManager.getCurrent();
			if (Auftrag.INVALID.isEqual(currentAuftrag)){
				this.finish();
				return;
			}

			setDescriptionText();

			// For plus orders the description is decorated and made clickable; the other branches
			// clear both again so a former plus order does not keep them.
			if (currentAuftrag.isAuftragPlus()) {
				detailDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ausrufezeichen, 0);

				this.detailDescription.setOnClickListener(v -> this.helpManager.showHelpMessage(DetailActivity.this, 199));

			}
			else if(SyteriaFactory.iscomdis()&& currentAuftrag.getFzPs() > 0 && !currentAuftrag.isEigenesFahrzeug()){
				// The name of the vehicle that took the order is looked up only for the message
				// shown when leaving.
				String fzBez = PersisterFactory.getInstance().getFahrzeugPersister().getFZ(currentAuftrag.getFzPs(),
                        currentAuftrag.getVdvServer()).getFzBez();
				startMainActivity("Anderes Fahrzeug "+fzBez+" hat sich diesen Auftrag zugeordnet");
			}
            else {
				detailDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				this.detailDescription.setOnClickListener(null);
			}

			// After a cleanup the adapter is null; the refresh stops after logging instead of
			// failing.
			if (adapter == null){
				protokoll.write(ESMProtokoll.Stufe.IMMER, DetailActivity.class, "refreshDatenAnzeige", ESMProtokoll.Kenn.PROG, "Kein Auftragadapter vorhanden.", ESMProtokoll.Typ.FEHLER, null);
				return;
			}
			adapter.setHasPlusItem(this.plusAuftragManager.hasPlusAuftrag());

			if ((this.currentAuftrag != null) && ((auftragPs == -1) || (this.currentAuftrag.getAuftragPs() == auftragPs))) {
				adapter.setAuftrag(this.currentAuftrag);
			}

			// Text für das InfoBox-Menü setzen
			refreshMenuManager();

			//+++++++++++++++++++++++++++++COMDIS++++++++++++++++++++++++++++++++++++++++
			if (SyteriaFactory.iscomdis() && this.currentAuftrag.isAuftragPlus()){
				// A plus order in comdis mode hides navigation, print and change-person; for any
				// other order they are shown again and the footer rules are applied once more.
				setupVisibility(View.GONE);
			}
			else if (SyteriaFactory.iscomdis() && !this.currentAuftrag.isAuftragPlus()) {
				setupVisibility(View.VISIBLE);
				setupFooter();
			}
			//+++++++++++++++++++++++++++++ENDE COMDIS++++++++++++++++++++++++++++++++++++++++
		}
	}

	/**
	 * Checks for printable (einstieg) FGs and refreshes their printable state.
	 */
	private void refreshPrintableStateOnCurrent() {
		// Only boarding requests have printable tickets; their ticket list is reloaded from the
		// database and the printable flags recomputed.
		if (this.selectedFahrtwunsch != null && this.selectedFahrtwunsch.isEinstieg()) {
			List<FG> fkList = this.fwPersister.getFahrkartenForFW(this.selectedFahrtwunsch.getFw());
			this.selectedFahrtwunsch.refreshPrintableState(fkList);
		}
	}

	/**
	 * Schreibt die Details des aktuellen Auftrags als Info-Eintrag in das Menü
	 */
	private void refreshMenuManager() {
		// Replaces the previous info entry, so repeated refreshes leave one entry for the current
		// order.
		menuManager.clear(); // Clear previous items
		if (this.currentAuftrag != null) {
			String text = "Auftrag: " + this.currentAuftrag.getAuftragPs()
					+ "\nLinie: " + this.currentAuftrag.getLinie()
					+ "\nLetzte Änderung: " + ESMFormat.esmDatumZeitNoSeconds(this.currentAuftrag.getAuftragVersand());
			MenuManager.InfoBoxItem detailsItem = new MenuManager.InfoBoxItem("Auftragdetails:", text, Menu.NONE);
			this.menuManager.add(detailsItem);
		}
	}

	/**
	 * Gets the {@link #adapter} of this instance
	 * 
	 * @return the {@code adapter}
	 */
	public DetailAdapter<DetailActivity> getAdapter() {
		return this.adapter;
	}

	/**
	 * Gets the ListView in this instance.
	 * 
	 * @return the {@code listview}
	 */
	public ListView getListView() {
		return this.listView;
	}

	/**
	 * Diese Methode dient der Kontrolle in der Testanzeige und wird genutzt, um beim Longklick auf der Tastatur alle Tasten mit
	 * ihren Keycodes anzeigen zu lassen.
	 * 
	 * @see android.app.Activity#onKeyLongPress(int, KeyEvent)
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Shows the long-pressed key code and event; returning true marks the long press as
        // handled.
        Toast.makeText(this, "keyCode=" + keyCode + "; " + event, Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back leaves through startMainActivity so the key is logged and the pause marked regular.
		startMainActivity("Android.Zurück");
	}

	/**
	 * Dieser Override wird für ActionBar benötigt. Es inflatet die Menüdatei (Buttons in der ActionBar)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail_auftrag, menu);
		return true;
	}

	/**
	 * Diese Methode reagiert auf die Klicks der ActionBar. Die meisten Aufrufe werden delegiert.
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The action bar home item leaves like the back key; all other items go to the menu
		// manager.
		if (id == android.R.id.home) {
			startMainActivity("Android.Menü.Zurück");
			return true;
		}
		return this.menuManager.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/*
		 * Hier wird als Rückgabe von der Aktivity FkDruckActivity der Erfolg des Druckjobs abgebildet.
		 * Der Auftrag wird entsprechend des Rückgabewertes geändert.
		 */
		this.currentAuftrag = this.auftragPersister.getAuftragById(this.auftragId, this.vdvServer);

		// Only the result of the ticket print started by startFkDruckActivity with request code
		// 1205 counts, and only for an own vehicle; RESULT_OK marks it printed, any other code
		// marks it not printed.
		if (requestCode == 1205 && this.currentAuftrag.isEigenesFahrzeug()) {
			this.auftragStatusCalculator.setPrinted(resultCode == RESULT_OK);
		} else {
			SyteriaLogger.getLogger().e(mTAG, "Fehler? DetailActivity.onActivityResult hat übersprungen! RequestCode matches="+(requestCode == 1205)+"; Eigenes Fahrzeug="+this.currentAuftrag.isEigenesFahrzeug()+"; Auftrag="+this.currentAuftrag);
		}

		refreshDatenAnzeige(this.currentAuftrag.getAuftragPs());
	}

	/**
	 * Protokolliert die gedrückte Taste und kehrt zum Hauptmenü zurück.
	 */
	private void startMainActivity(String str) {
		// Logs which key or reason closed the view, then leaves through the plain overload.
		this.protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "startMainActivity()", ESMProtokoll.Kenn.PROG, "Detailansicht: Taste \"" + str + "\" gedrückt auf Terminal für Auftrag=" + this.auftragId, ESMProtokoll.Typ.MELDUNG, this.auftragId, this.vdvServer, null);
		this.startMainActivity();
	}
	
	/*
	 * Verteilt die Klicks auf die Buttons dieser Activity an die zuständigen Methoden.
	 */
	public void onButtonClick(final View v) {
		if (v.getId() == R.id.btnGoBack) {
			startMainActivity(v.getTag().toString());
		} else if (v.getId() == R.id.btn_fkdruck) {
			this.printFW();
		} else if (v.getId() == R.id.btnNeuePerson) {
			this.changePersonCount();
		} else if (v.getId() == R.id.imagePreisstufeRight || v.getId() == R.id.imageZuschlagRight) {
			FahrkartenArt art = FahrkartenArt.valueOf(v.getTag(R.string.label_fahrkarte_kurz).toString());
			this.storno(art, v);
		} else if (v.getId() == R.id.btnNavi) {
			this.naviToKoordinate();
		} else if (v.getId() == R.id.btnHandleAuftrag) {
			if (SyteriaFactory.iscomdis() && (currentAuftrag.isAuftragPlus() || currentAuftrag.getUeberStatus() == AuftragUeberStatus.X)) {
				Fahrzeug fz=PersisterFactory.getInstance().getFahrzeugPersister().getFZ(ESMInit.getInstance().getGeraeteID().toString(), currentAuftrag.getVdvServer());
                fromActivity.activityFahrzeugZuweisung(currentAuftrag.getAuftragPs(), fz.getFzPs(), currentAuftrag.getVdvServer());
				}
		} else if (v.getId() == R.id.btnAnrufen) {
			this.callFahrgastForSelectedFW();
		} else if (v.getId() == R.id.btnFWInfos) {
			ESMProto.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "onButtonClick", ESMProtokoll.Kenn.PROG,
					adapter.getRevealStateFWInformation()==DetailAdapter.RevealState.CONCEAL
							?
							"Detailansicht: Taste \"Entanonymisierung\" gedrückt auf Terminal für Auftrag=" + this.auftragId
							:
							"Detailansicht: Taste \"Anonymisierung\" gedrückt auf Terminal für Auftrag=" + this.auftragId,
                    ESMProtokoll.Typ.MELDUNG, this.auftragId, this.vdvServer, ESMProtokoll.Zustand.START, null);
			adapter.setRevealStateFWInformation(DetailAdapter.RevealState.TOGGLE);
		}
	}

	/**
	 * Only opens the dialler with the number filled in; ACTION_DIAL does not place the call. An
	 * empty number gives a toast instead.
	 */
	private void callFahrgastForSelectedFW() {
		int pos = this.adapter.getSelectedIndex();
		if (pos < 0) {
			return;
		}
		String nummer = this.adapter.getPhoneNumberForFW(pos);

		if (nummer.isEmpty()) {
			Toast.makeText(getApplicationContext(), R.string.msg_KeineTelefonnummer, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + nummer));
			this.startActivity(intent);
		}
	}

	/**
	 * Startet den Druck-Assistenten für den ausgewählten Fahrtwunsch, sofern der Auftrag im erlaubten
	 * Zeitfenster liegt; sonst wird ein Hinweis angezeigt.
	 */
	private void printFW() {
		// tryLock makes a click while the lock is held do nothing. The lock covers only the
		// decision and the posting of the work; no further task is posted until the running
		// background task has ended.
		if ((this.adapter.getSelectedIndex() >= 0) && this.lockDruckAssistent.tryLock()) {
			try {
				if (auftragIsInTimeRange()) {
					// The selection at the time of the click is used by the task.
					final FwWrapper fw = this.selectedFahrtwunsch;
					final DetailAdapter<DetailActivity> druckAdapter = this.adapter;
					// compareAndSet lets only one task run; a click while it runs finds the flag
					// true and does nothing.
					if (fw != null && this.druckAssistentStartet.compareAndSet(false, true)) {
						this.runOnBackgroundThread(() -> {
							// The assistant, with its ticket selector, is built and started off
							// the UI thread; the ticket list is read from the captured adapter.
							try {
								List<FG> fgList = druckAdapter.getFahrkartenForFwPs(fw.getFw().getFwPs());
								assistent = new FkDruckAssistent(DetailActivity.this, fw, fgList, DetailActivity.this);
								FGSelector fkSelector = new FGSelector(assistent, DetailActivity.this);
								assistent.setFahrkartenSelector(fkSelector);
								assistent.startAssistent(DetailActivity.this.ppcMitTarifDaten);
							} finally {
								// The flag is cleared in finally, so an exception in the assistant
								// does not block further printing.
								DetailActivity.this.druckAssistentStartet.set(false);
							}
						});
					}
				} else {
					Toast.makeText(
							this,
							this.getResources().getString(R.string.msg_print_auftrag_outof_timerange, esmInit.getFahrkartendruckVorZeit()),
							Toast.LENGTH_LONG)
							.show();
				}
			} finally {
				this.lockDruckAssistent.unlock();
			}
		}
	}

	//+++++++++++++++++++++++++++ COMDIS +++++++++++++++++++++++++++++++++++
	private void changePersonCount() {
		if (this.selectedFahrtwunsch == null) {
			return;
		}
		boolean addItem = false;
		boolean editItem = false;
		// A new passenger can only be added to a request that is not a drop-off.
		boolean addNewFg = !this.selectedFahrtwunsch.getFw().isAbbringer();

		final List<FG> all = this.adapter.getFahrkartenForFwPs(this.selectedFahrtwunsch.getFw().getFwPs());
		for (FG fg : all) {
			// With tariff data a ticket with count 0 offers "appeared after all", a non-changeable
			// ticket adds nothing, and any other ticket offers "not appeared".
			if (this.ppcMitTarifDaten) {
				if (fg.getPersAnz() == 0) {
					addItem = true;
				} else if (!fg.isChangeable()) {
					// FG kann nicht geändert werden --> ignorieren
					continue;
				} else {
					editItem = true;
				}
			} else {
				// mobil terminals: person number is always editable on tap
				editItem = true;
				addNewFg = false;
			}
		}

		final List<String> items = new ArrayList<String>();

		final String gastNichtErschienen = this.getString(R.string.msg_gast_nicht_erschienen);
		final String gastDochErschienen = this.getString(R.string.msg_gast_doch_erschienen);
		final String neuerFahrgast = this.getString(R.string.msg_neuer_fahrgast);
		final String persAnzahlAendern = this.getString(R.string.msg_question_PersAnzahl);

		// Choices are added in a fixed order: edit, then appeared after all, then new passenger;
		// the dialog index maps back to this list.
		if (editItem) {
			if (this.ppcMitTarifDaten) {
				items.add(gastNichtErschienen);
			} else { // without CPP (mobile devices)
				items.add(persAnzahlAendern);
			}
		}
		if (addItem) {
			items.add(gastDochErschienen);
		}
		if (addNewFg) {
			items.add(neuerFahrgast);
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Maps the chosen label back to an action; the change-count label and the
				// not-appeared label both map to NichtErschienen, and an unknown label gives null.
				final ActionRelevantFgFilter.ChangeAction action = this.getAction(items.get(which));

				// With tariff data only the tickets relevant to the action are offered; without it
				// every ticket of the request is.
				final List<FG> fgToUse = DetailActivity.this.ppcMitTarifDaten ? new ActionRelevantFgFilter().filterAufgabenSpezifische(all, action) : all;

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes fgToUse, both from the ticket list dialog and from the
						// direct call with 0 when there is a single ticket.
						final FG fg = fgToUse.get(which);

						// Not appeared and appeared after all only toggle the count between 0 and
						// 1, without asking for a number.
						if (DetailActivity.this.ppcMitTarifDaten && action != null) {
							if (action.equals(ActionRelevantFgFilter.ChangeAction.NichtErschienen) || action.equals(ActionRelevantFgFilter.ChangeAction.DochErschienen)) {
								changeValueTo0Or1(fg);

								return;
							}
						}

						if (DetailActivity.this.ppcMitTarifDaten && action != null) {
							if (action.equals(ActionRelevantFgFilter.ChangeAction.NeuerGast)) {
								addNewFg(fg);

								return;
							}
						}

						// The count dialog allows up to 15 passengers; for a drop-off the maximum
						// is the ticket's original count, so a drop-off cannot exceed what was
						// booked.
						int max = 15;
						if (DetailActivity.this.selectedFahrtwunsch.getFw().isAbbringer()) {
							max = fg.getPersAnzOrig();
						}

						// The label shows the ticket name with its addition in parentheses, or
						// with the Fwb value when the addition is null or empty.
						String msg = fg.getFahrkarte().getBezeichnung() + " (";
                                                if (fg.getFahrkarte().getZusatz() != null && !fg.getFahrkarte().getZusatz().isEmpty()) {
							msg = msg + fg.getFahrkarte().getZusatz() + ")";
						} else {
                                                    msg = msg + fg.getFahrkarte().getFwb() + ")";
                                                }

						String question = DetailActivity.this.getString(R.string.msg_question_PersAnzahl, msg);

						// Custom Alert dialog
						new PersAnzahlDialog(DetailActivity.this, question, fg.getPersAnz(), max)
								.showDialog(newAnzahl -> {
									DetailActivity.this.onAnzahlGeaendert(fg, FahrkartenArt.FAHRKARTE, newAnzahl);
								});
					}

					private void changeValueTo0Or1(FG fg) {
						final int oldAnzahl = fg.getPersAnz();
						// 0 becomes 1 and any other count becomes 0, so a count of 3 is set to 0.
						final int newAnzahl = oldAnzahl == 0 ? 1 : 0;
						DetailActivity.this.onAnzahlGeaendert(fg, FahrkartenArt.FAHRKARTE, newAnzahl);
					}

					private void addNewFg(final FG fg) {
						// The new ticket is built from the chosen one as template and the
						// request's other tickets, stored, and the order marked as changed in
						// person count before the view refreshes.
						NeuerFahrgastBuilder neuerFGBuilder = new NeuerFahrgastBuilder(all, fg);
						FG fgNeu = neuerFGBuilder.generateNeueFG();
						DetailActivity.this.fwPersister.insertFG(fgNeu);
						DetailActivity.this.auftragStatusCalculator.setPersonCountChanged();
						DetailActivity.this.refreshDatenAnzeige(DetailActivity.this.currentAuftrag.getAuftragPs());
						DetailActivity.this.protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "addGastAfterConfirm", ESMProtokoll.Kenn.PROG,
								"Neue Person geklickt", ESMProtokoll.Typ.MELDUNG, DetailActivity.this.auftragId, DetailActivity.this.vdvServer, null);
					}
				};

				// A single ticket skips the list; with tariff data a yes/no question is asked
				// first, without it the change goes straight on.
				if (fgToUse.size() == 1) {
					if (DetailActivity.this.ppcMitTarifDaten) {

						AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, DetailActivity.this);
						int question = R.string.msg_question_NichtErschienen;

						// The question text is looked up by reflection as the string resource
						// named after the action. A missing field, or a null action causing a
						// NullPointerException, is logged and the not-appeared question stays.
						try {
							String name = action.name();
							String requestName = "msg_question_" + name;
							Field messageField = de.syteria.ansatcomdiscomp.R.string.class.getField(requestName);

							if (messageField.getType() == Integer.TYPE) {
								question = messageField.getInt(null);
							}

						} catch (NoSuchFieldException | IllegalAccessException | NullPointerException | IllegalArgumentException e1) {
							DetailActivity.this.protokoll.write(ESMProtokoll.Stufe.LEVEL2, getClass(), "onClick", ESMProtokoll.Kenn.PROG, "Fehler in onClick!", ESMProtokoll.Typ.FEHLER, e1);
						}

						// The question is filled with the passenger name and the single ticket's
						// name.
						builder.setMessage(DetailActivity.this.getResources().getString(question, DetailActivity.this.selectedFahrtwunsch.getFw().getFwGast(), fgToUse.get(0).getFahrkarteBez()));
						builder.setNegativeButton(DetailActivity.this.getResources().getString(R.string.label_cancel), null);
						builder.setPositiveButton(DetailActivity.this.getResources().getString(R.string.label_yes), (dialog1, which1) -> {
							listener.onClick(null, 0);
						});
						builder.show();
					} else {
						listener.onClick(null, 0);
					}
				} else {

					// With several tickets, or none, a ticket list is shown; the title depends on
					// tariff data and the chosen action.
					FGAdapter fgAdapter = new FGAdapter(DetailActivity.this, fgToUse, DetailActivity.this.selectedFahrtwunsch.getFw(), null);

					AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, DetailActivity.this);
					if (!DetailActivity.this.ppcMitTarifDaten) {
						builder.setTitle(R.string.title_change_buchung);
					} else if (action != null && action.equals(ActionRelevantFgFilter.ChangeAction.DochErschienen)) {
						builder.setTitle(R.string.title_fahrgast_doch_erschienen);
					} else if (action != null && action.equals(ActionRelevantFgFilter.ChangeAction.NichtErschienen)) {
						builder.setTitle(R.string.title_fahrgast_nicht_erschienen);
					} else {
						builder.setTitle(R.string.title_fahrgast_kopiervorlage);
					}

					builder.setAdapter(fgAdapter, listener);
					builder.setNegativeButton(R.string.label_cancel, null);
					builder.show();
				}

			}

			// Compares against the resolved strings above, so the mapping holds for any language
			// the resources provide.
			private ActionRelevantFgFilter.ChangeAction getAction(String string) {
				if (string.equals(gastNichtErschienen)) {
					return ActionRelevantFgFilter.ChangeAction.NichtErschienen;
				}
				if (string.equals(persAnzahlAendern)) {
					return ActionRelevantFgFilter.ChangeAction.NichtErschienen;
				}
				if (string.equals(gastDochErschienen)) {
					return ActionRelevantFgFilter.ChangeAction.DochErschienen;
				}
				if (string.equals(neuerFahrgast)) {
					return ActionRelevantFgFilter.ChangeAction.NeuerGast;
				}
				return null;
			}
		};

		// With more than one option the user chooses. With exactly one, index 0 is used directly,
		// which is the single entry in items. With none, nothing happens.
		if (items.size() > 1) { // several options (for cpp and mobile devices)
								// --> select

			AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, this);

			builder.setTitle(R.string.title_change_buchung);

			builder.setNegativeButton(R.string.label_cancel, null);
			builder.setItems(items.toArray(new String[items.size()]), listener);
			builder.show();
		} else if (items.size() == 1) { // single option.. call action directly
			listener.onClick(null, 0);
		}

	}

	//+++++++++++++++++++++++++++++ENDE COMDIS+++++++++++++++++++++++++++++++++++

	private void storno(FahrkartenArt art, View v) {
		// The row tags must hold numeric ids; Integer.parseInt throws for anything else.
		int fwps = Integer.parseInt(v.getTag(R.string.fwps).toString());
		int fgLfdNr = Integer.parseInt(v.getTag(R.string.fglfdnr).toString());
		if (this.stornoInProgress) {
			SyteriaLogger.getLogger().i(mTAG,
					"Storno geklickt für FWPs=" + fwps + ", FGLfdNr=" + fgLfdNr + "; abgebrochen weil schon im Storno!");

			// Toast
			Toast.makeText(this, R.string.msg_print_running, Toast.LENGTH_SHORT).show();
			return;
		}
		// A current print status of 2 rejects the click with the same toast as a running void.
		if (PrinterFassade.getInstance().getCurrentDruckStatus() == 2) {
			SyteriaLogger.getLogger().i(mTAG,
					"Storno geklickt für FWPs=" + fwps + ", FGLfdNr=" + fgLfdNr + "; abgebrochen weil "
							+ PrinterFassade.getInstance()
									.getCurrentDruckStatus() + "!");
			// Toast
			Toast.makeText(this, R.string.msg_print_running, Toast.LENGTH_SHORT).show();
			return;
		}

		// Timer-Flag zum Anhalten des FK-Druck-Timers setzen
		TimerManager.addTimerFlag(TimerFlag.STOP_FKDRUCK_TIMER);
		
		// The printed ticket to void is looked up by type, server, request id and ticket number,
		// then shown for confirmation.
		FKDruck fkdruck = this.fkDruckPersister.getFkDruckToStorno(art, this.vdvServer, fwps, fgLfdNr);
		this.showImagedialog(fkdruck);
	}

	/**
	 * Startet die Navigation zum Haltepunkt (Einstieg oder Ausstieg) des ausgewählten Fahrtwunsches.
	 */
	private void naviToKoordinate() {
		// Zielkoordinaten suchen und setzen
		if (this.adapter.getSelectedIndex() < 0) {
			this.protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "naviToKoordinate", ESMProtokoll.Kenn.PROG, "Die Navigation konnte nicht gestartet werden da kein Auftrag ausgewählt ist", ESMProtokoll.Typ.MELDUNG, this.auftragId, this.vdvServer, null);
			return;
		}
		GpsPersister.Koordinaten ziel1 = getKoordForFahrtwunsch(this.selectedFahrtwunsch);
		naviToKoordinate(ziel1, this.selectedFahrtwunsch.getFw().getAuftragPs(), this.selectedFahrtwunsch.getFw().getVdvServer());
	}

	/**
	 * Allows printing from the configured lead time before order start; test display always allows
	 * it and a missing order never does. With a lead time of 30 minutes the threshold is -30, so a
	 * difference of -20 minutes passes and -45 does not.
	 */
	private boolean auftragIsInTimeRange() {
		if (currentAuftrag == null) return false;
		ESMInit esmInit = DetailActivity.esmInit;
		if (esmInit.isInTestAnzeige()) return true;	// ignore timerange for testing
		// Druck ist erlaubt ab getFahrkartendruckVorZeit Minuten vor Auftragsbeginn
		int startTimeTimerange = -esmInit.getFahrkartendruckVorZeit();
		long currentTimeDiffToStart = DateDiff.dateDiff(DateInterval.MINUTE, this.currentAuftrag.getAuftragBeginn(), ESMFormat.now());
		return currentTimeDiffToStart >= startTimeTimerange;
	}

	/**
	 * The price and surcharge are recomputed for the new count and stored. A failure is only
	 * logged, and the status update and refresh are skipped. With tariff data, the status change
	 * waits for the calculator in onPause; without it, the order goes straight to AR.
	 */
	@Override
	public void onAnzahlGeaendert(FG fg, FahrkartenArt fkart, int anz) {

		String _msg;

		try {
			double preis;
			double zuschlag;
			TarifPreisRechnerOnAnzahlGeaendert preisRechner = new TarifPreisRechnerOnAnzahlGeaendert(fg, anz);
			preis = preisRechner.calcNewPreisRueck();
			zuschlag = preisRechner.calcZuschlagPreis();
			this.fwPersister.updateFGPersAnzAndPreise(fg, anz, preis, zuschlag);


			_msg = fg != null ?  " fwPs="+fg.getFwPs()+"; lfdNr="+fg.getLfdNr() : " null";
			protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "onAnzahlGeaendert", ESMProtokoll.Kenn.PROG, "Personenzahl von " + fg.getPersAnz() + " auf " + anz + " in Fg=" + _msg, ESMProtokoll.Typ.MELDUNG, this.auftragId, this.vdvServer, null);
		} catch (Exception ex) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "onAnzahlGeaendert", ESMProtokoll.Kenn.PROG, "Fehler beim Ändern der Personenzahl von " + fg.getPersAnz() + " auf " + anz + " in Fg=" + fg, ESMProtokoll.Typ.FEHLER, this.auftragId, this.vdvServer, ex);
			return;
		}

		if (this.ppcMitTarifDaten) {
			auftragStatusCalculator.setPersonCountChanged();
		} else {
			this.auftragPersister.setAuftragStatus(this.currentAuftrag, AuftragStatus.AR);
		}

		this.refreshDatenAnzeige(-1);
		this.refreshButtonEnabledState();
	}

	/**
	 * Shows the void image for confirmation. A print button appears only with print mode 1 and a
	 * non-zero void price; on an emulator it stores the void and reports status 3 to a new
	 * listener instead of printing. A take-over button appears in test display, with print mode 2
	 * or for a zero price, and stores the void the same way without printing.
	 */
	private void showImagedialog(FKDruck fkDruck) {
		PrinterFassade pF = PrinterFassade.getInstance();
		// The same pattern conversion as in sendImageToPrinter applies, so the preview matches
		// what is printed.
		Bitmap stornoBitmap = pF.generateStornoBitmap(fkDruck);

		if (hasSeller && this.loggedInSeller.getVerkaeuferMusterLogin() == 1) {
			stornoBitmap = pF.generiereMusterAusFahrausweis(stornoBitmap);
		}

		FKDruck storno = fkDruck.getStorno();
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(stornoBitmap);

		AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, this);
		builder.setTitle(R.string.title_strono);
		builder.setView(imageView);

		if (ESMInit.getInstance().isMitFahrkartenDruck() == 1 && storno.getFahrkartePreis() != 0.0) {
			String btnNameDrucken = "Drucken";
			builder.setPositiveButton(btnNameDrucken, (dialog, which) -> {
				SyteriaFactory uf = SyteriaFactory.getInstance();
				if (uf.isEmulator()) {
					this.fkDruckPersister.deleteTemporal();
					this.fkDruckPersister.insert(storno);
					StornoPrintListener listener = new StornoPrintListener(this, this.fkDruckPersister, storno, this.protokoll);
					listener.onDruckStatus(3);
				} else {
					this.sendImageToPrinter(fkDruck);
				}
			});
		}

		// Cancelling releases the flag that storno set to stop the ticket print timer.
		builder.setNegativeButton("Abbrechen", (dialog, which) -> TimerManager.removeTimerFlag(TimerFlag.STOP_FKDRUCK_TIMER));

		ESMInit esmInit = DetailActivity.esmInit;
		if (esmInit.isInTestAnzeige() || esmInit.isMitFahrkartenDruck() == 2 || storno.getFahrkartePreis() == 0.0) {
			String s = "Übernehmen und zurückmelden";
			builder.setNeutralButton(s, (dialog, which) -> {
				this.fkDruckPersister.deleteTemporal();
				this.fkDruckPersister.insert(storno);
				StornoPrintListener listener = new StornoPrintListener(this, this.fkDruckPersister, storno, this.protokoll);
				listener.onDruckStatus(3);
			});

		}
		builder.show();
	}

	/**
	 * gibt die Zielkoordinaten zu einem Fahrtwunsch zurück Dient zum Suchen der Navi-Koordinaten
	 * 
	 * @param fw
	 *            - der Fahrtwunsch
	 * @return Koordinaten des zugehörigen Haltepunktes
	 */
	private GpsPersister.Koordinaten getKoordForFahrtwunsch(final FwWrapper fw) {

		GpsPersister gpsPersister = PersisterFactory.getInstance().getGpsPersister();

		// Einstieg oder Ausstieg ermitteln und je nach dem den
		// Haltepunkt verwenden
		if (fw.isEinstieg()) {
			return gpsPersister.getAusfDataByHaltPs(fw.getFw().getAbHstNr(), this.vdvServer);
		} else if (fw.isAusstieg()) {
			return gpsPersister.getAusfDataByHaltPs(fw.getFw().getAnHstNr(), this.vdvServer);
		}
		return null;
	}

	/**
	 * Speichert das Storno zum übergebenen FKDruck und druckt dessen Bild auf dem Bluetooth-Drucker.
	 * 
	 * @param fkDruck
	 *            - der zu stornierende FKDruck
	 * 
	 */
	private void sendImageToPrinter(FKDruck fkDruck) {

		// Set first, so a second void click while connecting or printing is rejected.
		this.stornoInProgress = true;

		PrinterFassade pF = PrinterFassade.getInstance();
		Bitmap stornoBitmap = pF.generateStornoBitmap(fkDruck);

		if (hasSeller && this.loggedInSeller.getVerkaeuferMusterLogin() == 1) {
			stornoBitmap = pF.generiereMusterAusFahrausweis(stornoBitmap);
		}

		FKDruck storno = fkDruck.getStorno();

		// A listener left from an earlier void is removed from the printer facade before a new one
		// is created, so only one void listener is registered.
		if (this.stornoPrintListener != null) {
      pF.remove(this.stornoPrintListener);
		}
		this.stornoPrintListener = new StornoPrintListener(this, this.fkDruckPersister, storno, this.protokoll);
        // The void record is stored and the listener registered only after a successful
        // connection; the outcome of the printout then arrives through the listener.
        BluetoothConnectionStatus connectedState = pF.connectPrinter();
        switch (connectedState) {
			case woosimConnectionErfolgreich: {
				this.fkDruckPersister.deleteTemporal();
				this.fkDruckPersister.insert(storno);
				pF.add(this.stornoPrintListener);
				this.protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "doPrintout()", ESMProtokoll.Kenn.PROG, "Drucke..", ESMProtokoll.Typ.MELDUNG, storno.getAuftragPs(), storno.getVdvServer(), null);
				pF.druckBitmap(stornoBitmap);
				break;
			}
			case blueToothFehlerkeineRechte:
				SyteriaPopupWindow.showMsgBox("Fehler beim Verbindungsaufbau zum Drucker:Rechte für Bluetooth aktivieren!", MsgBoxStyle.Exclamation, DetailActivity.this);
				break;
			default:
				SyteriaPopupWindow.showMsgBox("Fehler beim Verbindungsaufbau zum Drucker: Drucker ein- und ausschalten, Bluetooth aktivieren!", MsgBoxStyle.Exclamation, DetailActivity.this);
		}
		// On any failed connection the void is no longer in progress and the print timer flag is
		// released, because no listener will report back.
		if (connectedState != BluetoothConnectionStatus.woosimConnectionErfolgreich) {
			this.stornoInProgress = false;
			TimerManager.removeTimerFlag(TimerFlag.STOP_FKDRUCK_TIMER);
		}
	}

	/**
	 * Listener für den Druck eines Stornos; schließt den Storno-Vorgang in der DetailActivity ab.
	 */
	public static class StornoPrintListener implements PrinterStatusListener {
		private final FKDruckPersister fkDruckPersister;
		/**
		 * Das FKDruck-Objekt des Stornos
		 */
		private FKDruck storno;
		private final ESMProtokoll proto;
		private final WeakReference<DetailActivity> detailActivityWeakReference;

		public StornoPrintListener(DetailActivity detailActivity, FKDruckPersister fkDruckPersister, FKDruck storno, ESMProtokoll protokoll) {
			super();
			this.fkDruckPersister = fkDruckPersister;
			this.storno = storno;
			this.proto = protokoll;
			this.detailActivityWeakReference = new WeakReference<>(detailActivity);
		}

		@Override
		public void onDruckStatus(final int status) {
			this.proto.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "onDruckStatus("+status+")", ESMProtokoll.Kenn.PROG, "StatusMeldung für Storno="+this.storno, ESMProtokoll.Typ.MELDUNG,null);
      		final DetailActivity detailActivity = this.detailActivityWeakReference.get();
			switch (status) {
			case 1:
				if (detailActivity != null) {
					detailActivity.setPrinterImageGreen(R.drawable.printer_green);
					detailActivity.refreshButtonEnabledState();
				}
				break;
			case 2:
				if (detailActivity != null)
					detailActivity.setPrinterImageGreen(R.drawable.printer_green_working);
				break;
			case 3:
				// The stored record is replaced by the one returned as printed, so the log below
				// shows the updated void.
				this.storno = this.fkDruckPersister.updateAsPrinted(this.storno);
				TimerManager.removeTimerFlag(TimerFlag.STOP_FKDRUCK_TIMER);
				this.proto.write(ESMProtokoll.Stufe.IMMER, getClass(), "onDruckStatus", ESMProtokoll.Kenn.PROG, "Storno gedruckt: " + this.storno.getProtText(), ESMProtokoll.Typ.MELDUNG, this.storno.getAuftragPs(), this.storno.getVdvServer(), null);
				PrinterFassade.getInstance().remove(this);
				if(detailActivity != null){
					detailActivity.stornoInProgress = false;
					detailActivity.setPrinterImageGreen(R.drawable.printer_green);
					detailActivity.refreshButtonEnabledState();
				}
				break;
			case 5:
				PrinterFassade.getInstance().remove(this);
				if (detailActivity != null) {
					if (!detailActivity.isFinishing()) {
						// Logging and releasing the flag run in the background; only the refresh
						// is posted back to the UI thread.
						detailActivity.runOnBackgroundThread(new Runnable() {
							@Override
							public void run() {
								StornoPrintListener.this.proto.write(ESMProtokoll.Stufe.IMMER, getClass(), "onDruckStatus", ESMProtokoll.Kenn.PROG, "Druck fehlgeschlagen: " + status + " - Storno: " + StornoPrintListener.this.storno.getProtText(), ESMProtokoll.Typ.MELDUNG, StornoPrintListener.this.storno.getAuftragPs(), StornoPrintListener.this.storno.getVdvServer(), null);
								TimerManager.removeTimerFlag(TimerFlag.STOP_FKDRUCK_TIMER);
								detailActivity.runOnUiThread(() -> detailActivity.refreshDatenAnzeige(-1));
							}
						});
					}
					// Cleared even while finishing, so the flag never stays set after a failure.
					detailActivity.stornoInProgress = false;
				}
				break;
			case 8:
				if (detailActivity != null) {
					if (!detailActivity.isFinishing()) {
						detailActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SyteriaPopupWindow.showMsgBox("Ausdruck fehlgeschlagen! Verbindung fehlgeschlagen!", MsgBoxStyle.Exclamation, detailActivity);

								StornoPrintListener.this.proto.write(ESMProtokoll.Stufe.IMMER, getClass(), "onDruckStatus", ESMProtokoll.Kenn.PROG, "Druck fehlgeschlagen: " + status + " - Storno: " + StornoPrintListener.this.storno.getProtText(), ESMProtokoll.Typ.MELDUNG, StornoPrintListener.this.storno.getAuftragPs(), StornoPrintListener.this.storno.getVdvServer(), null);
								TimerManager.removeTimerFlag(TimerFlag.STOP_FKDRUCK_TIMER);
								detailActivity.refreshDatenAnzeige(-1);
							}
						});
					}
					detailActivity.stornoInProgress = false;
				}
				PrinterFassade.getInstance().remove(this);
				break;
			default:
				// Fehlerfälle
				if (detailActivity != null) {
					if (!detailActivity.isFinishing()) {
						detailActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								StornoPrintListener.this.proto.write(ESMProtokoll.Stufe.IMMER, getClass(), "onDruckStatus", ESMProtokoll.Kenn.PROG, "Druck fehlgeschlagen: " + status + " - Storno: " + StornoPrintListener.this.storno.getProtText(), ESMProtokoll.Typ.MELDUNG, StornoPrintListener.this.storno.getAuftragPs(), StornoPrintListener.this.storno.getVdvServer(), null);
								TimerManager.removeTimerFlag(TimerFlag.STOP_FKDRUCK_TIMER);
								detailActivity.refreshDatenAnzeige(-1);
							}
						});
					}
					detailActivity.stornoInProgress = false;
				}
				PrinterFassade.getInstance().remove(this);
				break;
			}

			// Every final status releases the timer flag, including branches that already did so.
			if (status != 1 && status != 2) {
				TimerManager.removeTimerFlag(TimerFlag.STOP_FKDRUCK_TIMER);
			}

			// Once no void is in progress, the activity's stored listener is removed and
			// forgotten. onResume also clears the in-progress flag, so a status 1 or 2 arriving
			// after a resume likewise drops the stored listener.
			if (detailActivity != null && detailActivity.stornoInProgress == false && detailActivity.stornoPrintListener != null) {
				PrinterFassade.getInstance().remove(detailActivity.stornoPrintListener);
				detailActivity.stornoPrintListener = null;
			}
		}

		/**
		 * Connection and Bluetooth events are ignored; only print status matters for a void.
		 */
		@Override
		public void bluetoothConnectionStatus(final BluetoothConnectionStatus connectionStatus) {
		}

		@Override
		public void bluetoothStatus(final int status) {
		}
	}

	/**
	 * Acts once, when the first load of order details has ended: the adapter is rebuilt and the
	 * view refreshed, then the loading toast is cancelled. An empty adapter shows a failure toast
	 * for 5000 ms. erststart is then false, so later loads do nothing here.
	 */
	public void holeDatenRunning(boolean running){
		if(!running && erststart){
			setupAdapter();
			refreshDatenAnzeige(-1);
			if (adapter.isEmpty()){
				this.toastRunnablelandedaten.cancelandclear();
				Runnable runnable=new ToastRunnable(this);
				((ToastRunnable)runnable).setTextAndDuration("Konnte Details zum Auftrag "+this.currentAuftrag.getAuftragPs()+" nicht laden",Toast.LENGTH_LONG);
                ((ToastRunnable) runnable).setDuration(5000);
				runOnUiThread(runnable);
				erststart=false;
			}
			else {
				this.toastRunnablelandedaten.cancelandclear();
				erststart=false;
			}

		}
	}
	/**
	 * Setzt das Druckersymbol auf die übergebene Ressource, solange die Activity noch aktiv ist.
	 */
	public void setPrinterImageGreen(final int resId) {
		// Posts the change to the UI thread so callers on any thread can use it; nothing happens
		// once the activity is destroyed or finishing.
		if (!isDestroyed() && !isFinishing()) {
			runOnUiThread(() -> DetailActivity.this.imageLineManager.setImageResourcePrinter(resId));
		}
	}

	@Override
	public void fkDruckAusgewaehlt(FahrkartenArt fkart, FwWrapper fw, FG fg) {
		startFkDruckActivity(fkart, fw, fg);

	}

	
	/**
	 * Startet die FkDruckActivity für diesen Fahrtwunsch und die übergebene FG.
	 * 
	 * @param art - wird für Bildung des Druckpreises / verwendeter Bitmap genutzt
	 * @param item - der Fahrtwunsch
   * @param fg - the FG data
	 */
	public void startFkDruckActivity(FahrkartenArt art, final FwWrapper item, final FG fg) {
    // Without a ticket nothing is started.
    if (fg != null) {
		this.protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "printFW", ESMProtokoll.Kenn.PROG, "Benutzer hat Fahrkartendruck gestartet für FW " + item + "( VDVServer = " +item.getFw().getVdvServer() + ")", ESMProtokoll.Typ.MELDUNG, this.auftragId, this.vdvServer, null);

			Intent displayFKDruckScreen = new Intent(this, FkDruckActivity.class);
			displayFKDruckScreen.putExtra("AuftragPs", item.getFw().getAuftragPs());
			displayFKDruckScreen.putExtra("VdvServerName", item.getFw().getVdvServer());
			displayFKDruckScreen.putExtra("FahrtwunschPs", item.getFw().getFwPs());
			displayFKDruckScreen.putExtra("Fahrtwunsch LfdNr", fg.getLfdNr());
			displayFKDruckScreen.putExtra("Fahrkartenart Fahrkarte/Zuschlag", art.name());
			// Marked as a regular pause before leaving; request code 1205 is what onActivityResult
			// checks for.
			this.regularPause.setValue(true);
			startActivityForResult(displayFKDruckScreen, 1205);
		}
	}

	/**
	 * Service listener that forwards the data-loading state to the activity and shows the timeout
	 * message; it reaches the activity through getActivity, which can return null.
	 */
	private static class DetailDienstListener extends DefaultActivityDienstListener<DetailActivity> {

		public DetailDienstListener(final DetailActivity activity) {
			super(activity);
		}
		@Override
		public void holeDatenRunning(final boolean running) {
			final DetailActivity detailActivity = getActivity();
			if (detailActivity != null) {
				// holeDatenRunning touches views and the adapter, so it runs on the UI thread; the
				// default handling in super follows.
				detailActivity.runOnUiThread(() -> {
					detailActivity.holeDatenRunning(running);
				});
			}
			super.holeDatenRunning(running);
		}

		/**
		 * Called from the expiry timer thread; the toast is posted to the UI thread and lasts 5000
		 * ms.
		 */
		public void timerabgelaufen(){
			DetailActivity temp = this.getActivity();
			if(temp!=null) {
                ToastRunnable toastRunnable = new ToastRunnable(temp);
                toastRunnable.setTextAndDuration("Auftrag muss verbindlich zugeordnet werden.\nDetailansicht beendet.", Toast.LENGTH_LONG);
                toastRunnable.setDuration(5000);
                temp.runOnUiThread(toastRunnable);
            }
        }
}}
