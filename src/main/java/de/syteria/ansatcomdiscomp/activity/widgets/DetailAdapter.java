/*
 * Shows the trip requests of one order as rows of a ListView, with one prebuilt DetailViewHolder
 * per entry of fwListByKursWithDoublesForInAndOut, in the same order. Each entry is either a
 * boarding or an alighting event. setAuftrag loads the entries and rebuilds the rows through
 * createHolders, which caches tickets per request in fahrkarten. Consecutive entries at the same
 * stop share one header row, and titleHolder maps stops to that header. One Timer thread runs
 * printer reconnect attempts and per-row refreshes, and a separate scheduler ends a reveal of
 * passenger details after ppcAnonymisierungZeit seconds. Location updates via ausfDataChanged
 * colour the matching stop icon and scroll to it.
 */
package de.syteria.ansatcomdiscomp.activity.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import de.syteria.androidutils.activity.SyteriaActivity;
import de.syteria.androidutils.activity.widgets.ListAdapter;
import de.syteria.androidutils.printer.PrinterConnectRunnable;
import de.syteria.androidutils.startup.ESMProto;
import de.syteria.ansatcomdiscomp.R;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.esmobjects.FwWrapper;
import de.syteria.utils.esmobjects.helper.FGComperatorByFwb;
import de.syteria.utils.gps.signal.Ortung;
import de.syteria.utils.gps.signal.OrtungStatus;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.AusfuehrungsListener;
import de.syteria.utils.signal.Status;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DetailAdapter<T extends Activity & SyteriaActivity> extends BaseAdapter implements ListAdapter, AusfuehrungsListener {

    /**
     * Requested visibility of passenger details. TOGGLE is only an input to
     * setRevealStateFWInformation; the stored state is always CONCEAL or REVEAL.
     */
    public static enum RevealState
    {
        CONCEAL, REVEAL, TOGGLE;
    }

    private T activity;
    /**
     * A value of -1 means no row is selected; it never equals a position passed to getView.
     */
    protected int selectedIndex = -1;
    private final LayoutInflater inflator;
    private final FahrtwunschPersister fwPersister;
    /**
     * Runs the printer connect tasks and the HolderRefreshTimerTask instances on one background
     * thread. It is replaced by reInitTimer and set to null by shutdown; both task types check it
     * for null before rescheduling themselves.
     */
    protected Timer timerRefresh = null;
    private boolean hasPlusItem = false;
    private boolean ppcAnzeigeTelefon;
    /**
     * Number of seconds a reveal lasts before it is concealed again. A value of zero or less makes
     * new holders skip anonymisation.
     */
    private int ppcAnonymisierungZeit;

    private DetailAdapterAusfuehrungsListener ausfListener;
    private DateFormat df = null;

    private FGComperatorByFwb fahrkartenDatenComperatorByFwb;

    /**
     * Holds one holder per list entry, and holder index equals adapter position. getView, header
     * reuse and scrolling all rely on this index match.
     */
    private List<DetailViewHolder> holders;
    /**
     * Maps a stop, looked up by FW or AusfData, to the holder that shows its header line.
     * ausfDataChanged uses it to find the row whose icon must change.
     */
    private AusfDataAndTitleToHolderManager titleHolder = new AusfDataAndTitleToHolderManager();
    /**
     * Captured from the parent of the first getView call. Until then, scrolling and the visibility
     * check in refresh tasks are skipped.
     */
    private ListView listView = null;

    private int currentAuftragPs;
    private String vdvServer;
    /**
     * Only the value 1 enables the delayed printer connect task in reInitTimer.
     */
    private int ppcMitFahrkartenDruck = 0;
    private List<FwWrapper> fwListByKursWithDoublesForInAndOut;
    /**
     * Cache from a trip request's key (fwPs) to its tickets. It is filled by fetchOrFillFG and
     * emptied by setAuftrag, so each order loads fresh tickets.
     */
    private SparseArray<List<FG>> fahrkarten;

    private RevealState revealStateFWInformation = RevealState.CONCEAL;
    ImageButton btnFWInfos;

    /**
     * Holds the pending automatic conceal. It is cancelled by a manual conceal, by createHolders
     * and by stopConcealFWInformationTimer.
     */
    ScheduledFuture<?> futureConcealFWInformation = null;

    /**
     * The list stays empty until setAuftrag is called, so getCount is 0 right after construction.
     * The activity's layout must already contain R.id.btnFWInfos, because the button is looked up
     * here and used for every reveal change.
     */
    public DetailAdapter(T activity, FahrtwunschPersister fwPersister, Auftrag auftrag, int ppcMitFahrkartenDruck, boolean ppcAnzeigeTelefon, int ppcAnonymisierungZeit) {
        super();

        inflator = LayoutInflater.from(activity);
        this.fwPersister = fwPersister;
        this.activity = activity;
        this.ppcMitFahrkartenDruck = ppcMitFahrkartenDruck;
        this.ppcAnzeigeTelefon = ppcAnzeigeTelefon;
        this.ppcAnonymisierungZeit = ppcAnonymisierungZeit;

        ausfListener = new DetailAdapter<T>.DetailAdapterAusfuehrungsListener();

        // Der Comparator wird gebraucht, um die Fahrkarten in der richtigen
        // Reihenfolge im Dialogfenster anzuzeigen.
        fahrkartenDatenComperatorByFwb = new FGComperatorByFwb();

        df = ESMFormat.getZeitOnlyFormat();
        holders = new ArrayList<DetailViewHolder>();

        currentAuftragPs = auftrag.getAuftragPs();
        vdvServer = auftrag.getVdvServer();

        // This runs after currentAuftragPs and vdvServer are set, because the printer task built
        // here captures both values.
        reInitTimer();

        fwListByKursWithDoublesForInAndOut = new ArrayList<FwWrapper>();
        fahrkarten = new SparseArray<List<FG>>();

        btnFWInfos = (ImageButton) this.activity.findViewById(R.id.btnFWInfos);
    }

    /**
     * Cancelling the old timer also drops every pending row refresh, because those tasks belong to
     * that timer. With printing enabled, the first connect attempt runs after 10 * 1000 ms = 10 s;
     * later attempts reschedule themselves.
     */
    protected void reInitTimer() {
        if (timerRefresh != null) {
            timerRefresh.cancel();
            timerRefresh.purge();
            timerRefresh = null;
        }

        timerRefresh = new Timer("DetailAdapter_RefreshTimer");

        if (this.ppcMitFahrkartenDruck == 1) {
            PrinterConnectRunnableWith printerConnectRunnableWith = new PrinterConnectRunnableWith(currentAuftragPs, vdvServer);
            timerRefresh.schedule(printerConnectRunnableWith, 10 * 1000);
        }
    }

    /**
     * Only the holders are dropped, while the entry list and ticket cache remain. getCount keeps
     * counting entries, so getView logs an error and returns convertView until holders are
     * rebuilt.
     */
    public void clear() {
        holders.clear();
    }

    /**
     * The ticket cache is reset before createHolders, so every request's tickets are read again
     * from the database for the new order.
     */
    public void setAuftrag(Auftrag auftrag) {

        currentAuftragPs = auftrag.getAuftragPs();
        vdvServer = auftrag.getVdvServer();

        // Fahrten werden aus der Datenbank geholt
        fwListByKursWithDoublesForInAndOut = fwPersister.fwAsKurs(currentAuftragPs, vdvServer);
        fahrkarten = new SparseArray<List<FG>>();

        // Die FwWrapper Objekte in Holders umwandeln
        createHolders();
        notifyDataSetChanged();
    }

    /**
     * Nothing happens if the request equals the current state, so a second REVEAL does not extend
     * the running timeout. For TOGGLE the state flips, for example from REVEAL to CONCEAL, and
     * every holder is updated and the change is logged. On REVEAL a one-shot scheduler queues the
     * conceal after ppcAnonymisierungZeit seconds. shutdown only stops it accepting new work, and
     * by default the already delayed task still runs.
     */
    public void setRevealStateFWInformation(RevealState revealStateFWInformation) {
        if (revealStateFWInformation != this.revealStateFWInformation) {
            if (revealStateFWInformation == RevealState.TOGGLE) {
                this.revealStateFWInformation = (this.revealStateFWInformation == RevealState.REVEAL) ? RevealState.CONCEAL : RevealState.REVEAL;
            } else {
                this.revealStateFWInformation = revealStateFWInformation;
            }

            for (DetailViewHolder holder : holders) {
                holder.updateFgHoldersToRevealState(this.revealStateFWInformation);
            }
            ESMProto.write(
                    ESMProtokoll.Stufe.LEVEL1,
                    this.getClass(),
                    "setRevealStateFWInformation",
                    ESMProtokoll.Kenn.PROG,
                    this.revealStateFWInformation == RevealState.REVEAL ? "Alle Buchungen entanonymisieren für höchstens " + ppcAnonymisierungZeit + " Sekunden." : "Alle Buchungen anonymisiert.",
                    ESMProtokoll.Typ.MELDUNG,
                    currentAuftragPs,
                    vdvServer,
                    ESMProtokoll.Zustand.START,
                    null);

            if (this.revealStateFWInformation == RevealState.REVEAL) {
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

                // The conceal is posted to the UI thread because it touches holder views and the
                // button.
                Runnable r = () -> activity.runOnUiThread(() -> setRevealStateFWInformation(RevealState.CONCEAL));

                btnFWInfos.setImageResource(R.drawable.info_user_conceal);
                futureConcealFWInformation = scheduler.schedule(r, ppcAnonymisierungZeit, TimeUnit.SECONDS);
                scheduler.shutdown();
            } else if (this.revealStateFWInformation == RevealState.CONCEAL && futureConcealFWInformation != null) {
                futureConcealFWInformation.cancel(true);
                btnFWInfos.setImageResource(R.drawable.info_user_reveal);
            }
        }
    }

    public RevealState getRevealStateFWInformation() {
        return revealStateFWInformation;
    }

    /**
     * The position indexes the entry list, which matches adapter positions. The method returns an
     * empty string when the request has no phone number.
     */
    public String getPhoneNumberForFW(int position) {
        String phoneNumber = "";

        FwWrapper fwWrapper = fwListByKursWithDoublesForInAndOut.get(position);

        if (fwWrapper.getFw().getFwTelefon() != null) {
            phoneNumber = fwWrapper.getFw().getFwTelefon();
        }

        return phoneNumber;
    }

    /**
     * Methode, um aus den FW Objekten die Holder Objekte zu erstellen.
     */
    private void createHolders() {
        // A running reveal does not survive a rebuild. The state goes back to CONCEAL, the pending
        // conceal is cancelled, the icon is reset and the change is logged.
        if (revealStateFWInformation == RevealState.REVEAL && futureConcealFWInformation != null)
        {
            revealStateFWInformation = RevealState.CONCEAL;
            futureConcealFWInformation.cancel(true);
            btnFWInfos.setImageResource(R.drawable.info_user_reveal);

            ESMProto.write(
                    ESMProtokoll.Stufe.LEVEL1,
                    this.getClass(),
                    "createHolders",
                    ESMProtokoll.Kenn.PROG,
                    "Alle Buchungen anonymisiert.",
                    ESMProtokoll.Typ.MELDUNG,
                    currentAuftragPs,
                    vdvServer,
                    ESMProtokoll.Zustand.START,
                    null);
        }

        holders.clear();

        titleHolder.clear();

        // This discards refresh tasks that still point at the old holders; createHolderFor
        // schedules new ones for the rebuilt rows.
        reInitTimer();

        // Nach Tarifzonen anzeigen?
        ByRefInteger mitTarifzone = new ByRefInteger(0);
        // A value of 1 makes header lines show the tariff zone name before the stop name, as
        // handled in checkAndSetHstVisibility.
        GlobalDefinition.getInstance().dbInitIntHolen(vdvServer, InitKey.PPC_mitTarifzone, mitTarifzone);

        // hstIdx is the index of the holder that shows the header of the current stop group. For
        // example, with entries at stops A, A, B: the first row gets 0, the second also gets 0,
        // and the third gets hstIdx = holders.size() = 2 and becomes its own header.
        int hstIdx = 0;
        FwWrapper zuvorLetzterMeldung = null;
        // Iterating a snapshot copy keeps the loop independent of changes to the shared list
        // during the rebuild.
        for (FwWrapper fw : new ArrayList<FwWrapper>(fwListByKursWithDoublesForInAndOut)) {

            // FG für aktuelle FW
            List<FG> listeFg = fetchOrFillFG(fw.getFw().getFwPs());

            // FG Liste sortieren
            Collections.sort(listeFg, fahrkartenDatenComperatorByFwb);

            // An alighting entry with several tickets collapses into one ticket row carrying the
            // total person count.
            if (fw.isAusstieg() && listeFg.size() > 1) {
                listeFg = fasseFgsZusammenFuerAusstieg(listeFg);
            }

            // showHst is false when this entry is at the same stop as the previous one, so its row
            // will not show its own header.
            boolean showHst = !fw.isSameHstAsPrevious(zuvorLetzterMeldung);
            if (showHst && holders.size() > 0) {
                hstIdx = holders.size();
            }

            // skipAnonym is true when ppcAnonymisierungZeit is zero or less.
            DetailViewHolder letzterHolder = createHolderFor(fw, hstIdx, listeFg, mitTarifzone.getValue(), activity.getResources().getString(R.string.currency), showHst, ppcAnonymisierungZeit <= 0);
            holders.add(letzterHolder);
            // A row without a header passes on its group's header index. A header row makes its
            // own index, size - 1, the group's header for the following rows.
            if (!showHst) {
                hstIdx = letzterHolder.getHaltestelleIndex();
            } else if (holders.size() > 0) {
                hstIdx = holders.size() - 1;
            }

            zuvorLetzterMeldung = fw;
        }
    }

    /**
     * A cached empty list counts as a miss, so requests without tickets are queried again on every
     * rebuild.
     */
    private List<FG> fetchOrFillFG(int fwPs) {
        List<FG> listeFg = fahrkarten.get(fwPs);

        if (listeFg == null || listeFg.isEmpty()) {
            listeFg = fwPersister.getFahrkartenForFW(fwPs, vdvServer);
            fahrkarten.put(fwPs, listeFg);
        }

        return listeFg;
    }

    /**
     * The list must be non-empty. The result copies the first ticket and replaces its person count
     * with the sum; for example, counts 2, 1 and 3 give one ticket with 6 persons. Only the last
     * setPersonenAnzahl call matters for the final value.
     */
    private List<FG> fasseFgsZusammenFuerAusstieg(List<FG> listeFg) {
        int personenAnzahl = listeFg.get(0).getPersAnz();

        // anstelle von build direkt zu verwenden, holen wir uns zuerst
        // das Build, um darin dann den Wert für personenAnzahl zu
        // ändern
        FG.Build fgBuild = new FG.Build(listeFg.get(0));
        for (int i = 1; i < listeFg.size(); i++) {
            personenAnzahl += listeFg.get(i).getPersAnz();
            fgBuild.setPersonenAnzahl(personenAnzahl);
        }
        listeFg = new ArrayList<FG>(1);
        listeFg.add(fgBuild.build());
        return listeFg;
    }

    private DetailViewHolder createHolderFor(FwWrapper fw, int hstIdx, List<FG> listeFg, int mitTarifzone, String defaultCurrency, boolean showHst, boolean skipAnonym) {
        DetailViewHolder letzterHolder;
        // AUSSTIEG: Prüfen, ob aus dem Fahrtwunsch überhaupt
        // Haltestellen gemeldet werden können
        boolean meldeAusstieg = checkHstMustBeServed(fw, listeFg);

        fw.refreshPrintableState(listeFg);

        boolean hstReused = false;
        // If the group's header row was marked unused, it has nothing to show. This reported entry
        // then takes over the header: hstIdx becomes the index it is about to be added at
        // (holders.size()), and showHst becomes true.
        if (!showHst && meldeAusstieg && holders.size() > 0) {
            hstReused = holders.get(hstIdx).isUnused();
            if (hstReused) {
                hstIdx = holders.size();
                showHst = true;
            }
        }

        letzterHolder = new DetailViewHolder(inflator, hstIdx, defaultCurrency, ppcMitFahrkartenDruck, ppcAnzeigeTelefon, skipAnonym, activity);

        // Rows with something to report are filled. Rows without anything to report are marked
        // unused, so a later entry at the same stop can take over the header.
        if (meldeAusstieg) {
            letzterHolder.fillLines(fw, listeFg, showHst, mitTarifzone);
            hstIdx = checkAndSetHstVisibility(hstIdx, fw, letzterHolder, mitTarifzone, listeFg.get(0).getTarifzoneBezVon(), listeFg.get(0).getTarifzoneBezNach(), showHst, hstReused);
            fw.refreshPrintableState(listeFg);
            // A boarding row with cancellable tickets gets a refresh task at its next update time,
            // but only if that time lies after now and before ESMFormat.defaultMaxTime().
            if (fw.isEinstieg() && fw.hasStornierbare()) {
                Calendar nextUpdateTime = fw.getNextUpdateTime();
                if (nextUpdateTime.after(ESMFormat.now()) && nextUpdateTime.before(ESMFormat.defaultMaxTime())) {
                    HolderRefreshTimerTask task = new HolderRefreshTimerTask(fw, letzterHolder, hstIdx, listeFg, showHst, mitTarifzone);
                    timerRefresh.schedule(task, nextUpdateTime.getTime());
                }
            }
            // Both blocks pick the grey icon: a stop icon when the stop number is greater than 0,
            // otherwise an address icon.
            if (fw.isEinstieg()) {
                if (fw.getFw().getAbHstNr() > 0) {
                    letzterHolder.setHstDrawable(R.drawable.haltestelle_klein_sw);
                } else {
                    letzterHolder.setHstDrawable(R.drawable.adresse_klein_sw);
                }
            }
            if (fw.isAusstieg()) {
                if (fw.getFw().getAnHstNr() > 0) {
                    letzterHolder.setHstDrawable(R.drawable.haltestelle_klein_sw);
                } else {
                    letzterHolder.setHstDrawable(R.drawable.adresse_klein_sw);
                }
            }
        } else {
            letzterHolder.setUnused();
        }

        return letzterHolder;
    }

    /**
     * The result is true for a boarding entry with at least one ticket. Otherwise, at least one
     * ticket is needed, and the result is true if any ticket has persons, or if the request has
     * auftragPs below -1 or status L. An empty list always gives false. For example, an alighting
     * entry with one ticket of 0 persons and status L still reports.
     */
    private boolean checkHstMustBeServed(FwWrapper fw, List<FG> listeFg) {
        boolean meldeAusstieg;
        if (!fw.isAusstieg() && !listeFg.isEmpty()) {
            meldeAusstieg = true;
        } else {
            meldeAusstieg = false;
            for (FG fg : listeFg) {
                if (fg.getPersAnz() > 0) {
                    meldeAusstieg = true;
                    break;
                }
                if (fw.getFw().getAuftragPs() < -1 || fw.getFw().getFwStatus() == FW.FwStatus.L) {
                    meldeAusstieg = true;
                    break;
                }
            }
        }
        return meldeAusstieg;
    }

    private int checkAndSetHstVisibility(int hstIdx, FwWrapper fw, DetailViewHolder letzterHolder, int mitTarifzone, String tarifzoneBezVon, String tarifzoneBezNach, boolean showHst, boolean hstReused) {// Haltestelle nur einmal anzeigen.

        // A row inside a group hides its header. It registers, under its own FW, the holder
        // already stored for the group's first entry f1, so stop lookups for this request resolve
        // to the visible header row. When directions differ, the opposite-direction entry of f1 is
        // used.
        if (!showHst && !hstReused) {
            letzterHolder.setHstVisibility(View.GONE);
            FwWrapper f1 = holders.get(hstIdx).getFw();

            if (fw.isEinstieg()) {

                DetailViewHolder holder = (fw.isEinstieg() == f1.isEinstieg()) ? titleHolder.getEinstieg(f1.getFw()) : titleHolder.getAusstieg(f1.getFw());

                // im applikationsweiten cache sollte unter dem context
                // auftragPs-vdvServer-einstieg (bzw. ausstieg) das
                // selbe Holder Objekt stehen, wie unter den Holder
                // Instanzen
                titleHolder.putEinstieg(fw.getFw(), holder);
            } else {

                DetailViewHolder holder = (fw.isAusstieg() == f1.isAusstieg()) ? titleHolder.getAusstieg(f1.getFw()) : titleHolder.getEinstieg(f1.getFw());

                // im applikationsweiten cache sollte unter dem context
                // auftragPs-vdvServer-einstieg (bzw. ausstieg) das
                // selbe Holder Objekt stehen, wie unter den Holder
                // Instanzen
                titleHolder.putAusstieg(fw.getFw(), holder);
            }
        } else {
            // Eigene Ansicht für Haltestellenzeile
            letzterHolder.setFirstLineLayoutBackgroundResource(COLOR_TITLE);
            letzterHolder.setFirstLineTextColor(Color.WHITE);

            if (fw.isEinstieg()) {
                letzterHolder.setFirstLineLeftText(df.format(fw.getFw().getFwAb().getTime()));
            } else {
                letzterHolder.setFirstLineLeftText(df.format(fw.getFw().getFwAn().getTime()));
            }

            if (mitTarifzone == 1) {
                if (fw.isEinstieg()) {
                    letzterHolder.setFirstLineRightText(tarifzoneBezVon + " - " + fw.getFw().getHpktBezVon());
                } else {
                    letzterHolder.setFirstLineRightText(tarifzoneBezNach + " - " + fw.getFw().getHpktBezNach());
                }

            } else {
                if (fw.isEinstieg()) {
                    letzterHolder.setFirstLineRightText(fw.getFw().getHpktBezVon());
                } else {
                    letzterHolder.setFirstLineRightText(fw.getFw().getHpktBezNach());
                }
            }

            // im applikationsweiten cache sollte man dann unter dem
            // context
            // auftragPs-vdvServer-einstieg (bzw. ausstieg) das Holder
            // Objekt erhalten, das der Ansicht für
            // die Haltestellenmeldung entspricht
            if (fw.isEinstieg()) {
                titleHolder.putEinstieg(fw.getFw(), letzterHolder);
            } else {
                titleHolder.putAusstieg(fw.getFw(), letzterHolder);
            }
        }
        return hstIdx;
    }

    /**
     * Liefert die Fahrkarten zum Fahrtwunsch mit der angegebenen PS.
     */
    public List<FG> getFahrkartenForFwPs(int fwPs) {
        // This returns null for a request whose tickets were never loaded, because only
        // createHolders fills the cache.
        return fahrkarten.get(fwPs);
    }

    public FwWrapper getSelectedItem() {
        return fwListByKursWithDoublesForInAndOut.get(selectedIndex);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Indices at or above getCount are ignored, and negative values such as -1 are accepted. The
     * list is not redrawn here.
     */
    public final void setSelectedIndex(int selectedIndex) {
        if (selectedIndex < getCount()) {
            this.selectedIndex = selectedIndex;
        }
    }

    @Override
    public int getCount() {
        return fwListByKursWithDoublesForInAndOut.size();
    }

    @Override
    public FwWrapper getItem(int position) {
        return fwListByKursWithDoublesForInAndOut.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Each row keeps its own prebuilt View, so convertView is not reused. When holders are fewer
     * than entries, for example after clear(), the error is logged and convertView is returned as
     * given.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (holders.size() <= position) {
            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.IMMER, DetailAdapter.class, "getView", ESMProtokoll.Kenn.PROG, "Position ( " + position + ") aber HolderSize ( " + holders.size() + " )",
                    ESMProtokoll.Typ.FEHLER, currentAuftragPs, vdvServer, null);
            return convertView;
        }

        if ((listView == null) && (parent != null)) {
            if (parent instanceof ListView) {
                listView = (ListView) parent;
            }
        }

        DetailViewHolder viewHolder = holders.get(position);

        if (selectedIndex == position) {
            viewHolder.setSelectedColors();
        } else {
            viewHolder.setDefaultColors();
        }

        return viewHolder.getView();
    }

    public List<DetailViewHolder> getHolders() {
        return holders;
    }

    public boolean hasPlusItem() {
        return hasPlusItem;
    }

    public void setHasPlusItem(boolean hasPlusItem) {
        this.hasPlusItem = hasPlusItem;
    }

    /**
     * The entry list is always cleared. Holders and stop headers are cleared only when a timer
     * existed. Setting the timer to null stops printer and refresh tasks from rescheduling
     * themselves.
     */
    public void shutdown() {
        fwListByKursWithDoublesForInAndOut.clear();
        if (timerRefresh != null) {
            timerRefresh.cancel();
            timerRefresh.purge();
            timerRefresh = null;
            holders.clear();
            titleHolder.clear();
        }
    }

    /**
     * Runs a connect attempt on the timer thread. While the status object exists and the printer
     * status is not GREEN, it schedules a fresh copy 50 * 1000 ms = 50 s later. If the status
     * object is not initialised, it logs this and stops retrying.
     */
    private class PrinterConnectRunnableWith extends TimerTask {
        private PrinterConnectRunnable runner;
        private int auftragPs;
        private final String vdvServer;

        public PrinterConnectRunnableWith(int auftragPs, String vdvServer) {
            super();
            this.runner = new PrinterConnectRunnable(auftragPs, vdvServer);
            this.auftragPs = auftragPs;
            this.vdvServer = vdvServer;
        }

        @Override
        public void run() {
            runner.run();
            SyteriaFactory factory = SyteriaFactory.getInstance();

            Status statusO;

            try {
                statusO = factory.getStatusObject();
            } catch (IllegalStateException e) {
                statusO = null;
                SyteriaLogger
                        .getLogger()
                        .i(factory.TAG() + "_DetailAdapter",
                                "In DetailAdapter ist StatusObjekt nicht initialisiert - muss Test sein.");
            }

            if ((statusO != null) && (statusO.getPrinterStatus() != StatusFlag.GREEN)
                    && (timerRefresh != null)) {
                timerRefresh.schedule(new PrinterConnectRunnableWith(auftragPs, vdvServer), 50 * 1000);
            }
        }
    }

    /**
     * The ticket list must be non-empty and is stored as an unmodifiable view. The printable state
     * is refreshed on the timer thread, and the row is refilled on the UI thread. The task
     * reschedules itself while cancellable tickets remain. It redraws the list only if the row is
     * on screen, then drops its references so it holds no views.
     */
    public class HolderRefreshTimerTask extends TimerTask {
        private FwWrapper fw;
        private DetailViewHolder holder;
        private int position;
        private List<FG> fgs;
        private boolean showHst;
        private int mittarifzone;

        public HolderRefreshTimerTask(FwWrapper fw, DetailViewHolder holder,
                                      int position, List<FG> fgs, boolean showHst,int mittarifzone) {
            super();
            this.fw = fw;
            this.holder = holder;
            this.position = position;
            if (fgs.size() <= 0) {
                throw new IllegalArgumentException(
                        "Die Liste der FGs darf nicht leer sein!!!");
            }
            this.fgs = Collections.unmodifiableList(fgs);
            this.showHst = showHst;
            this.mittarifzone = mittarifzone;
        }

        @Override
        public boolean cancel() {
            fw = null;
            holder = null;
            fgs = null;
            return super.cancel();
        }

        @Override
        public void run() {
            fw.refreshPrintableState(fgs);
            // When the activity is finishing or no ListView has been seen yet, the row is not
            // refilled and no follow-up refresh is scheduled.
            if (!activity.isFinishing() && listView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.fillLines(fw, fgs, showHst, mittarifzone);

                        if (fw.hasStornierbare() && timerRefresh != null) {
                            HolderRefreshTimerTask newTask =
                                    new HolderRefreshTimerTask(fw, holder, position,fgs,showHst,mittarifzone);
                            timerRefresh.schedule(newTask,
                                    (fw.getNextUpdateTime()).getTime());
                        }

                        if ((position >= listView.getFirstVisiblePosition()) &&
                                (position <= listView.getLastVisiblePosition())) {
                            notifyDataSetChanged();
                        }
                        fw = null;
                        holder = null;
                        fgs = null;
                    }
                });
            }
        }
    }

    /**
     * ausfData remembers the stop last reported with status AUF_HST and is reset to null by any
     * other status. Each update greys the previous stop's icon, then colours or greys the new one
     * and scrolls to it. The calling thread waits until the UI thread has run this work, so
     * callers must not be on the UI thread, since the posted runnable could not run while it
     * waits.
     */
    private class DetailAdapterAusfuehrungsListener implements
            AusfuehrungsListener {

        protected AusfData ausfData;
        private final ESMProtokoll protokoll;

        private DetailAdapterAusfuehrungsListener() {
            super();
            this.protokoll = SyteriaFactory.getInstance().getProtokoll();
        }

        @Override
        public void ausfDataChanged(Ortung actEmpf, AusfData ausfData) {

            boolean aufHaltestelle = false;

            final ByRefBoolean done = new ByRefBoolean(false);

            // Icon der zuvor gemeldeten Haltestelle zurücksetzen
            if ((null != this.ausfData) && !this.ausfData.equals(ausfData)) {

                final DetailViewHolder listLine = titleHolder.get(this.ausfData);

                if (listLine != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (DetailAdapterAusfuehrungsListener.this.ausfData.getHstNr() >= 0) {
                                listLine
                                        .setHstDrawable(R.drawable.haltestelle_klein_sw);
                            } else {
                                listLine
                                        .setHstDrawable(R.drawable.adresse_klein_sw);
                            }
                            done.setValue(true);
                        }
                    });

                    waitForDone(done);
                }
            }

            // Arrival is logged only when the stop differs from the remembered one. For example,
            // two AUF_HST reports in a row for the same AusfData log the arrival once.
            aufHaltestelle = ((null == this.ausfData) || !this.ausfData
                    .equals(ausfData));
            final DetailViewHolder fiListLine = titleHolder.get(ausfData);

            // "-00:00" is what the log shows when the report carries no time.
            String zeitDe = "-00:00";
            if (ausfData.getZeit() != null) {
                zeitDe = ESMFormat.esmZeitDe(ausfData.getZeit());
            }

            final int drawable;
            if (fiListLine != null) {
                if (actEmpf.getStatus() == OrtungStatus.AUF_HST) {
                    if (aufHaltestelle) {

                        CharSequence orginalText = fiListLine
                                .getFirstLineRightText();
                        // Ist der Text noch nicht befüllt (z.B. beim
                        // Programmstart), wird stattdessen die HstNr protokolliert.
                        if (orginalText.length() == 0) {
                            orginalText = "HstNr=" + ausfData.getHstNr();
                        }

                        protokoll
                                .write(
                                        ESMProtokoll.Stufe.IMMER,
                                        DetailAdapter.class,
                                        "ausfDataChanged",
                                        ESMProtokoll.Kenn.PROG,
                                        "Ortung: Auf Haltestelle " + orginalText + " angekommen!",
                                        ESMProtokoll.Typ.MELDUNG, currentAuftragPs,
                                        vdvServer, null);
                    }
                    // A stop number of 0 or more gives the coloured stop icon; a negative one
                    // gives the coloured address icon.
                    if (ausfData.getHstNr() >= 0) {
                        drawable = R.drawable.haltestelle_klein;
                    } else {
                        drawable = R.drawable.adresse_klein;
                    }
                    this.ausfData = ausfData;
                } else {
                    if (ausfData.getHstNr() >= 0) {
                        drawable = R.drawable.haltestelle_klein_sw;
                    } else {
                        drawable = R.drawable.adresse_klein_sw;
                    }
                    this.ausfData = null;
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        scrollToPosition(fiListLine.getHaltestelleIndex());
                        fiListLine.setHstDrawable(drawable);
                        done.setValue(true);
                    }
                });

            } else {

                protokoll
                        .write(ESMProtokoll.Stufe.LEVEL1, DetailAdapter.class,
                                "ausfDataChanged", ESMProtokoll.Kenn.PROG,
                                "Ortung: Auf Haltestelle HstNr=" + ausfData.getHstNr()
                                        + " um " + zeitDe + ", View nicht gefunden!",
                                ESMProtokoll.Typ.MELDUNG, currentAuftragPs, vdvServer, null);
                // Damit nicht ewig in wait gewartet wird ...
                done.setValue(true);
            }

            // When a row was found, this waits for the UI runnable. When none was found, done is
            // already true, so it returns at once after resetting the flag.
            waitForDone(done);
        }

        /**
         * The loop polls every 100 ms and keeps waiting through interrupts. It resets the flag to
         * false at the end so the same ByRefBoolean can serve the next wait.
         */
        private void waitForDone(ByRefBoolean done) {
            while (done.isFalse()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
            }
            done.setValue(false);
        }

        /**
         * The list scrolls only when the row is off screen. A row above the visible range is
         * scrolled to directly. A row below it is approached by scrolling toward getCount() while
         * keeping holderPosition visible as the bound.
         */
        private void scrollToPosition(int holderPosition) {
            if (listView != null) {
                int topPosition = listView.getFirstVisiblePosition();
                int bottomPosition = listView.getLastVisiblePosition();
                if (topPosition > holderPosition) {
                    listView.smoothScrollToPosition(holderPosition);
                } else if (bottomPosition < holderPosition) {
                    listView.smoothScrollToPosition(getCount(),
                            holderPosition);
                }
            }
        }
    }

    // Delegiert an den inneren Listener.
    @Override
    public void ausfDataChanged(Ortung actPos, AusfData ausfData) {
        ausfListener.ausfDataChanged(actPos, ausfData);
    }

    /**
     * Only the automatic conceal is cancelled; the reveal state and button icon stay as they are.
     */
    public void stopConcealFWInformationTimer() {
        if (futureConcealFWInformation != null) {
            futureConcealFWInformation.cancel(true);
        }
    }
}
