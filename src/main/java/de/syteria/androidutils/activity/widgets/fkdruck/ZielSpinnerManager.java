/*
 * Keeps a Gemeinde spinner and a second destination spinner in step, where the second spinner
 * lists Ortsteile, Haltestellen or Tarifzonen according to the Zielebene fixed at construction.
 * The constructor creates the adapter for that level and passes it to an
 * OuterCitySpinnerItemSelectedListener on the Gemeinde spinner. It also passes the Gemeinde
 * adapter, the persister and two per-Gemeinde caches keyed by getPs. The setSelected methods set
 * both spinners in code, fill the same caches and pass the chosen second-spinner position to that
 * listener. shutdown empties the adapters and nulls the listener, so the setSelected methods
 * belong before it.
 */
package de.syteria.androidutils.activity.widgets.fkdruck;

import android.util.SparseArray;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.StammdatenPersister;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.Ortsteil;
import de.syteria.utils.esmobjects.Tarifzone;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ZielSpinnerManager {

    private final StammdatenPersister stammdatenPersister;
    /**
     * Lists loaded per Gemeinde, keyed by Gemeinde.getPs(); the listener receives these same map
     * objects.
     */
    private final SparseArray<List<Haltestelle>> gemeindeToHaltestellen;
    private final SparseArray<List<Tarifzone>> gemeindeToTarifzone;
    private final Spinner spinnerGemeinde;
    private final Spinner spinnerOrtsteil;
    private final Zielebene zielEbene;
    private final Integer preisStufePs;

    private ArrayAdapter<Gemeinde> adapterGemeinde;
    /**
     * Only the adapter matching zielEbene is created and the other two stay null, so code touching
     * an adapter must match the level.
     */
    private ArrayAdapter<Ortsteil> adapterOrtsteile = null;
    private HaltestellenAdapter adapterHaltestellen = null;
    private TarifZonenAdapter adapterTarifZone = null;
    private OuterCitySpinnerItemSelectedListener spinnerCityItemSelectListener;

    /**
     * The Ortsteil spinner starts disabled and is re-enabled only for Tarifzonen and HALTESTELLEN.
     * All fields must be assigned before initZiel2Adapter, because the listener is built from
     * them.
     */
    public ZielSpinnerManager(StammdatenPersister stammdatenPersister, Spinner spinnerGemeinde, ArrayAdapter<Gemeinde> adapterGemeinde, Spinner spinnerOrtsteil, Zielebene zielEbene, Integer preisStufePs) {
        this.stammdatenPersister = stammdatenPersister;
        this.gemeindeToHaltestellen = new SparseArray<>();
        this.gemeindeToTarifzone = new SparseArray<>();

        this.spinnerGemeinde = spinnerGemeinde;
        this.adapterGemeinde = adapterGemeinde;

        this.spinnerOrtsteil = spinnerOrtsteil;
        spinnerOrtsteil.setEnabled(false);

        this.zielEbene = zielEbene;
        this.preisStufePs = preisStufePs;

        initZiel2Adapter();
    }

    /**
     * UNDEFINIERT falls into the default branch with ORTSTEILE and gets an OrtsteilAdapter. The
     * listener is connected last so that it receives the adapter just created.
     */
    private void initZiel2Adapter() {
        switch (zielEbene) {
            case Tarifzonen -> {
                this.adapterTarifZone = new TarifZonenAdapter(spinnerOrtsteil.getContext());
                this.spinnerOrtsteil.setAdapter(adapterTarifZone);
                this.spinnerOrtsteil.setEnabled(true);
            }
            case HALTESTELLEN -> {
                this.adapterHaltestellen = new HaltestellenAdapter(spinnerOrtsteil.getContext());
                this.spinnerOrtsteil.setAdapter(adapterHaltestellen);
                this.spinnerOrtsteil.setEnabled(true);
            }
            default -> {
                this.adapterOrtsteile = new OrtsteilAdapter(spinnerOrtsteil.getContext());
                this.spinnerOrtsteil.setAdapter(adapterOrtsteile);
            }
        }

        connectGemeindeSpinnerWithOrtsteilSpinner(spinnerGemeinde);
    }

    private void connectGemeindeSpinnerWithOrtsteilSpinner(Spinner spinner) {
        this.spinnerCityItemSelectListener = new OuterCitySpinnerItemSelectedListener(adapterGemeinde, spinnerOrtsteil, adapterOrtsteile, adapterHaltestellen, gemeindeToHaltestellen, gemeindeToTarifzone, stammdatenPersister, this.adapterTarifZone, this.zielEbene, preisStufePs);
        spinner.setOnItemSelectedListener(spinnerCityItemSelectListener);
    }

    public Zielebene getZielEbene() {
        return this.zielEbene;
    }

    /**
     * The outer listener is handed to the internal one, so the Gemeinde spinner keeps the internal
     * listener. This throws NullPointerException once shutdown has nulled it.
     */
    public void setCitySpinnerItemSelectListener(AdapterView.OnItemSelectedListener outerSpinnerCityItemSelectListener) {
        spinnerCityItemSelectListener.setOuterListener(outerSpinnerCityItemSelectListener);
    }

    public void setOrtsteilSpinnerItemSelectListener(AdapterView.OnItemSelectedListener outerSpinnerOrtsteilItemSelectListener) {
        spinnerOrtsteil.setOnItemSelectedListener(outerSpinnerOrtsteilItemSelectListener);
    }


    /**
     * Only the adapter for the current zielEbene is cleared. Afterwards adapterGemeinde and the
     * internal listener are null, so later setSelected or listener calls throw.
     */
    public void shutdown() {
        if ((zielEbene == Zielebene.ORTSTEILE) && (adapterOrtsteile != null)) {
            this.adapterOrtsteile.clear();
            this.adapterOrtsteile = null;
        } else if ((zielEbene == Zielebene.HALTESTELLEN) && (adapterHaltestellen != null)) {
            this.adapterHaltestellen.clear();
            this.adapterHaltestellen = null;
        } else if ((zielEbene == Zielebene.Tarifzonen) && (adapterTarifZone != null)) {
            this.adapterTarifZone.clear();
            this.adapterTarifZone = null;
        }
        if (spinnerCityItemSelectListener != null) {
            spinnerCityItemSelectListener.shutdown();
            spinnerCityItemSelectListener = null;
        }
        if (this.adapterGemeinde != null) {
            this.adapterGemeinde.clear();
            this.adapterGemeinde = null;
        }
    }

    /**
     * Stellt die Spinner auf die angegebene Gemeinde und den angegebenen Ortsteil bzw. die Haltestelle.
     *
     * @param ort Ortsteil, welcher selektiert werden soll.
     * @param haltestellenNr     Wird nur für ZielBene==HALTESTELLE benötigt und gibt an, welche Haltestelle in einem
     *                           Ortsteil gesucht wird.
     */
    public void setSelectedOrtsTeil(Gemeinde gemeinde, Ortsteil ort, int haltestellenNr) {
        // The previous enabled states are saved and restored at the end; both spinners stay
        // disabled while their selections are set in code.
        boolean isEnabledGemeinde = spinnerGemeinde.isEnabled();
        boolean isEnabledOrt = spinnerOrtsteil.isEnabled();
        Gemeinde foundGemeinde = null;
        spinnerGemeinde.setEnabled(false);
        spinnerOrtsteil.setEnabled(false);

        // Linear search by getPs; requireNonNull throws on a null item. Without a match,
        // foundGemeinde ends as the adapter's last item, or null if the adapter is empty.
        int size = adapterGemeinde.getCount();
        for (int i = 0; i < size; i++) {
            foundGemeinde = adapterGemeinde.getItem(i);
            if (Objects.requireNonNull(foundGemeinde).getPs() == gemeinde.getPs()) {
                spinnerGemeinde.setSelection(i);
                if (this.zielEbene == Zielebene.ORTSTEILE) {
                    this.adapterOrtsteile.clear();
                    this.adapterOrtsteile.addAll(foundGemeinde.getOrtsteile());
                } else if (this.zielEbene == Zielebene.HALTESTELLEN) {
                    this.adapterHaltestellen.clear();
                    // An empty cached list counts as missing, so a Gemeinde without Haltestellen
                    // is queried again on each call. Example: the first call for getPs 7 loads the
                    // list and stores it under 7, and later calls reuse it.
                    List<Haltestelle> haltestellenList = gemeindeToHaltestellen.get(foundGemeinde.getPs());
                    if ((haltestellenList == null) || (haltestellenList.isEmpty())) {
                        haltestellenList = stammdatenPersister.getHaltestellen(foundGemeinde);
                        gemeindeToHaltestellen.put(foundGemeinde.getPs(), haltestellenList);
                    }
                    this.adapterHaltestellen.addAll(haltestellenList);
                }
                break;
            }
        }
        // The adapter was just filled from the cached list, so the index in that list is the
        // spinner position. For example, a match on the third Haltestelle gives position 2.
        // Without a match the selection stays as it is.
        int ortsteilPosition = 0;
        if (this.zielEbene == Zielebene.HALTESTELLEN) {
            if (foundGemeinde != null) {
                Collection<Haltestelle> haltestellen = gemeindeToHaltestellen.get(foundGemeinde.getPs());
                if (haltestellen != null) {
                    for (Haltestelle h : haltestellen) {
                        if (h.getNr() == haltestellenNr) {
                            spinnerOrtsteil.setSelection(ortsteilPosition);
                            spinnerCityItemSelectListener.setNextOrtsteilSelectPosition(ortsteilPosition, foundGemeinde.getPs());
                            break;
                        }
                        ortsteilPosition++;
                    }
                }
            }
        } else if (foundGemeinde != null && foundGemeinde.getPs() == gemeinde.getPs()) {
            int max = foundGemeinde.getOrtsteile().size();
            for (int i = 0; i < max; i++) {
                if (foundGemeinde.getOrtsteile().get(i).getPs() == ort.getPs()) {
                    spinnerOrtsteil.setSelection(i);
                    spinnerCityItemSelectListener.setNextOrtsteilSelectPosition(i, foundGemeinde.getPs());
                    break;
                }
            }
        }
        spinnerGemeinde.setEnabled(isEnabledGemeinde);
        spinnerOrtsteil.setEnabled(isEnabledOrt);
    }

    /** Wird nur für die Tarifzone benötigt!
     */
    public void setSelectedTarifzone(Gemeinde gemeinde, String tarifzone, Integer preisStufePs) {
        // Same procedure as setSelectedOrtsTeil, but only usable at the Tarifzonen level, since
        // adapterTarifZone exists only then. The price level comes from the parameter, not from
        // the field.
        boolean isEnabledGemeinde = spinnerGemeinde.isEnabled();
        boolean isEnabledOrt = spinnerOrtsteil.isEnabled();
        Gemeinde foundGemeinde = null;
        spinnerGemeinde.setEnabled(false);
        spinnerOrtsteil.setEnabled(false);

        int size = adapterGemeinde.getCount();
        for (int i = 0; i < size; i++) {
            foundGemeinde = adapterGemeinde.getItem(i);
            if (Objects.requireNonNull(foundGemeinde).getPs() == gemeinde.getPs()) {
                spinnerGemeinde.setSelection(i);
                this.adapterTarifZone.clear();
                List<Tarifzone> tarifzonelist = gemeindeToTarifzone.get(foundGemeinde.getPs());
                if ((tarifzonelist == null) || (tarifzonelist.isEmpty())) {
                    // Cache misses load through the PersisterFactory's price persister, not
                    // stammdatenPersister; an empty list is reloaded each time, as for
                    // Haltestellen.
                    tarifzonelist = PersisterFactory.getInstance().getPreisPersister().getTarifZoneListe(foundGemeinde,
                            preisStufePs);
                    gemeindeToTarifzone.put(foundGemeinde.getPs(), tarifzonelist);
                }
                this.adapterTarifZone.addAll(tarifzonelist);
                break;
            }
        }
        int ortsteilPosition = 0;
        if (foundGemeinde != null) {
            List<Tarifzone> tarifzonelist = gemeindeToTarifzone.get(foundGemeinde.getPs());
            if (tarifzonelist != null) {
                for (Tarifzone tz : tarifzonelist) {
                    // tarifzone is parsed on every comparison, so a null or non-numeric string
                    // throws NumberFormatException. For example, "3" selects the first entry whose
                    // getTarifzone() is 3.
                    if (tz.getTarifzone() == Integer.parseInt(tarifzone)) {
                        spinnerOrtsteil.setSelection(ortsteilPosition);
                        spinnerCityItemSelectListener.setNextOrtsteilSelectPosition(ortsteilPosition, foundGemeinde.getPs());
                        break;
                    }
                    ortsteilPosition++;
                }
            }
        }
        spinnerGemeinde.setEnabled(isEnabledGemeinde);
        spinnerOrtsteil.setEnabled(isEnabledOrt);
    }
}
