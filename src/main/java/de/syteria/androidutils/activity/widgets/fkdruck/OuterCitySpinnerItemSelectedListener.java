/*
 * Reacts to the selection of a Gemeinde by refilling one target adapter, chosen by the Zielebene
 * given at construction: with the Gemeinde's own Ortsteile, or with Tarifzonen or Haltestellen
 * taken from per-Gemeinde caches and loaded on demand. setNextOrtsteilSelectPosition presets the
 * target spinner position, which applies only while the selected Gemeinde matches the preset id.
 * setOuterListener and shutdown empty the target adapters. The outer listener only receives the
 * nothing-selected event.
 */
package de.syteria.androidutils.activity.widgets.fkdruck;

import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.StammdatenPersister;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.Ortsteil;
import de.syteria.utils.esmobjects.Tarifzone;

import java.util.List;
import java.util.Objects;

/**
 * Befüllt bei Auswahl einer Gemeinde den Ziel-Spinner je nach Zielebene mit Ortsteilen, Tarifzonen oder Haltestellen.
 */
public class OuterCitySpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private final ArrayAdapter<Ortsteil> ortsteilAdapter;
    private final ArrayAdapter<Gemeinde> adapterGemeinde;
    private final ArrayAdapter<Haltestelle> adapterHaltestellen;
    private final ArrayAdapter<Tarifzone> adapterTarifzone;
    /**
     * These caches are keyed by Gemeinde ps, and a cached empty list counts as missing and is
     * loaded again.
     */
    private final SparseArray<List<Haltestelle>> gemeindeToHaltestellen;
    private final SparseArray<List<Tarifzone>> gemeindetoTarifzonen;
    private final StammdatenPersister stammdatenLoader;
    private final Spinner spinner;
    private final Zielebene zielebene;
    private final int preisStufePS;
    private AdapterView.OnItemSelectedListener outerListener = null;
    /**
     * Position to select in the target spinner after the next refill, which applies only together
     * with nextGemeindeId.
     */
    private int nextOrtststeilPosition = 0;
    private int nextGemeindeId = 0;

    /**
     * preisStufePS is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public OuterCitySpinnerItemSelectedListener(ArrayAdapter<Gemeinde> adapterGemeinde, Spinner spinnerOrtsteil, ArrayAdapter<Ortsteil> ortsteilAdapter, ArrayAdapter<Haltestelle> adapterHaltestellen, SparseArray<List<Haltestelle>> gemeindeToHaltestellen, SparseArray<List<Tarifzone>> gemeindetoTarifzonen, StammdatenPersister stammdatenLoader, ArrayAdapter<Tarifzone> adapterTarifzone, Zielebene zielE, Integer preisStufePS) {
        this.ortsteilAdapter = ortsteilAdapter;
        this.spinner = spinnerOrtsteil;
        this.adapterGemeinde = adapterGemeinde;
        this.adapterHaltestellen = adapterHaltestellen;
        this.adapterTarifzone = adapterTarifzone;
        this.gemeindeToHaltestellen = gemeindeToHaltestellen;
        this.gemeindetoTarifzonen = gemeindetoTarifzonen;
        this.stammdatenLoader = stammdatenLoader;
        this.zielebene = zielE;
        this.preisStufePS = preisStufePS;
    }

    /**
     * Replacing the listener also discards the current contents of the target adapters.
     */
    public void setOuterListener(AdapterView.OnItemSelectedListener o) {
        outerListener = o;
        if (ortsteilAdapter != null)
            ortsteilAdapter.clear();
        if (adapterHaltestellen != null)
            adapterHaltestellen.clear();
        if (adapterTarifzone != null)
            adapterTarifzone.clear();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
        Gemeinde g = adapterGemeinde.getItem(position);
        //reset wegen Gemeinden-Änderung
        if (Objects.requireNonNull(g).getPs() != nextGemeindeId) {
            nextGemeindeId = 0;
            nextOrtststeilPosition = 0;
        }

        switch (zielebene) {
            case ORTSTEILE:
                List<Ortsteil> ol = g.getOrtsteile();
                ortsteilAdapter.clear();
                ortsteilAdapter.addAll(ol);
                // The spinner is enabled first and disabled again for an empty list, so its state
                // follows the new content.
                spinner.setEnabled(true);
                if (ol.isEmpty()) {
                    spinner.setEnabled(false);
                } else {
                    spinner.setSelection(nextOrtststeilPosition);
                }
                break;
            case Tarifzonen:
                List<Tarifzone> tzList = gemeindetoTarifzonen.get(g.getPs());
                if (tzList == null || tzList.isEmpty()) {
                    // The list is loaded through the price persister for this Gemeinde and the
                    // price level given at construction, then cached.
                    tzList = PersisterFactory.getInstance().getPreisPersister().getTarifZoneListe(g, preisStufePS);
                    gemeindetoTarifzonen.put(g.getPs(), tzList);
                }
                adapterTarifzone.clear();
                adapterTarifzone.addAll(tzList);
                spinner.setEnabled(true);
                if (tzList.isEmpty()) {
                    spinner.setEnabled(false);
                } else {
                    spinner.setSelection(nextOrtststeilPosition);
                }
                break;
            case HALTESTELLEN:
                List<Haltestelle> hl = gemeindeToHaltestellen.get(g.getPs());
                if (hl == null || hl.isEmpty()) {
                    hl = stammdatenLoader.getHaltestellen(g);
                    gemeindeToHaltestellen.put(g.getPs(), hl);
                }
                adapterHaltestellen.clear();
                adapterHaltestellen.addAll(hl);
                // Unlike the other two cases, this case neither enables nor disables the spinner,
                // even for an empty list.
                spinner.setSelection(nextOrtststeilPosition);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Without a Gemeinde the target spinner is disabled before the outer listener is told.
        spinner.setEnabled(false);
        if (outerListener != null) {
            outerListener.onNothingSelected(parent);
        }
    }

    public void setNextOrtsteilSelectPosition(int p, int gemeindeID) {
        this.nextOrtststeilPosition = p;
        nextGemeindeId = gemeindeID;
    }

    public void shutdown() {
        // Only the Haltestellen cache is emptied, and the Tarifzonen cache keeps its entries.
        if (gemeindeToHaltestellen != null) {
            gemeindeToHaltestellen.clear();
        }
        if (ortsteilAdapter != null) {
            ortsteilAdapter.clear();
        }
        if (adapterGemeinde != null) {
            adapterGemeinde.clear();
        }
        if (adapterHaltestellen != null) {
            adapterHaltestellen.clear();
        }
        if (adapterTarifzone != null) {
            adapterTarifzone.clear();
        }
    }
}
