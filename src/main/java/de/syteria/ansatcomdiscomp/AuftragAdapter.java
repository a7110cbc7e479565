/*
 * Adapts the order list from AuftragPersister into an Android list and remembers which row is
 * selected across reloads. The overridden notifyDataSetChanged reloads the whole list from the
 * persister. It then finds the previously selected order again by its getAuftragPs value and
 * counts plus orders. If nothing comes back, it stores a single Auftrag.INVALID placeholder. The
 * private notifySelectionChanged only redraws through the base class, so selection changes never
 * trigger a database reload. getItem waits briefly while a reload is in progress. getView inflates
 * a new row on every call and styles it from the order's status, the selection and the comdis
 * mode.
 */
package de.syteria.ansatcomdiscomp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.syteria.androidutils.activity.widgets.ListAdapter;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.FahrzeugPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Row index and list contents are linked: whenever the list is replaced, selectedIndex is either
 * remapped to the same order or reset. -1 means no row is selected.
 */
public class AuftragAdapter extends BaseAdapter implements de.syteria.androidutils.activity.widgets.ListAdapter {
    private FahrzeugPersister fahrzeugPersister;
    private int selectedIndex = -1;
    /**
     * Number of orders with isAuftragPlus() in the last reload; getView uses it to colour the
     * whole list background.
     */
    private int plusItemsCount = 0;
    /**
     * True only while notifyDataSetChanged rebuilds auftragList; getItem polls it before reading
     * the list.
     */
    private boolean reloadingData = false;

    /**
     * Holds the text views of one inflated row. getView fills it for every call and never reuses
     * it.
     */
    private static class AuftragViewHolder {
        
        TextView startTime;
        TextView hpktBezVon;
        TextView hpktBezNach;
        TextView auftragPers;
        TextView unternBez;
        TextView status;

        /**
         * Applies one colour to all six views, so every field must already be looked up before
         * this is called.
         */
        public void setTextColor(int color) {
            startTime.setTextColor(color);
            status.setTextColor(color);
            hpktBezVon.setTextColor(color);
            hpktBezNach.setTextColor(color);
            auftragPers.setTextColor(color);
            unternBez.setTextColor(color);
        }
    }

    private final LayoutInflater inflator;
    private final List<Auftrag> auftragList;

    private AuftragPersister auftragPersister;

    /**
     * The list starts empty and stays empty until notifyDataSetChanged loads orders from the
     * persister.
     */
    public AuftragAdapter(Context context) {
        // We have to pass a context to the layout inflater
        this.inflator = LayoutInflater.from(context);
        // Create an empty trip list
        this.auftragList = new ArrayList<Auftrag>();

        PersisterFactory persisterFactory = PersisterFactory.getInstance();
        auftragPersister = persisterFactory.getAuftragPersister();
        fahrzeugPersister = persisterFactory.getFahrzeugPersister();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * A redraw only happens when the index really changes, and it goes through the base class, so
     * the data is not reloaded.
     */
    public final void setSelectedIndex(int value) {

        boolean changed = false;

        if (selectedIndex != value) {
            changed = true;
        }

        selectedIndex = value;

        if (changed) {
            notifySelectionChanged();
        }
    }

    @Override
    public int getCount() {
        return auftragList.size();
    }

    /**
     * Redraws only if there was something to remove, so clearing an empty list fires no change
     * event.
     */
    void cleanup() {
        if (auftragList.size() > 0) {
            auftragList.clear();
            notifySelectionChanged();
        }
    }

    /**
     * Calls the BaseAdapter version on purpose: the overridden notifyDataSetChanged in this class
     * would reload all data from the database.
     */
    private void notifySelectionChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Never returns null: an index outside the list yields Auftrag.INVALID.
     */
    @Override
    public Auftrag getItem(int i) {
        // While a reload runs, this waits in 900 ms steps for at most five steps, about 4.5
        // seconds. After that it reads the list whether or not the reload has finished.
        if (reloadingData) {
            ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();
            protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "getItem", ESMProtokoll.Kenn.PROG,
                    "Warte auf Datenaktualisierung aus Datenbank.",null);
            int threadSleeps = 0;
            while (reloadingData && threadSleeps < 5 ) {
                threadSleeps++;
                try {
                    Thread.sleep(900);
                } catch (InterruptedException ex) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "getItem", ESMProtokoll.Kenn.PROG,
                            "Kann Thread nicht anhalten während Daten aktualisiert werden.",ex);
                }
            }
        }
        Auftrag invAuftrag = Auftrag.INVALID;
        return i >= 0 && auftragList.size() > i ? auftragList.get(i) : invAuftrag;
    }

    /**
     * The result is the plus count from the last reload plus every order whose ueberStatus is X.
     * For example, 2 plus orders and 3 X orders give 5.
     */
    int getPlusItemCount() {
        Integer zaehler = plusItemsCount;
        for (Auftrag a : auftragList) {
            if (a.getUeberStatus() == AuftragUeberStatus.X) zaehler++;
        }
        return zaehler;
    }

    /**
     * The reload works in this order: remember the selected order, reload the list, pick a default
     * selection, remap the selection by getAuftragPs, and count plus orders. Only then is the flag
     * cleared and the view redrawn.
     */
    @Override
    public void notifyDataSetChanged() {

        reloadingData=true;
        Auftrag selectedAuftrag = null;
        if (selectedIndex >=0 && selectedIndex < auftragList.size() ) {
            selectedAuftrag = auftragList.get(selectedIndex);
        } else {
            // An index out of range is dropped before reloading, so no stale order is looked up.
            selectedIndex = -1;                      // keine Auswahl mehr
        }
        plusItemsCount = 0;
        auftragList.clear();
        auftragList.addAll(auftragPersister.getAuftragListe(ESMInit.getInstance().isMobileZentraleSelected()));
        // Without a previous selection, the first row is selected by default.
        if (!auftragList.isEmpty() && selectedIndex < 0) {
            selectedIndex=0;
        }

        for (int i = 0; i < auftragList.size(); i++) {
            Auftrag a=auftragList.get(i);
            // Remaps the selection by order key. Example: the old selection at index 2 with
            // AuftragPs 17 ends up at index 5 if order 17 now sits there. If 17 is gone, the old
            // index 2 stays.
            if (selectedAuftrag != null && selectedAuftrag.getAuftragPs() == a.getAuftragPs()) {
                selectedIndex = i;
            }
            if (a.isAuftragPlus() ) {
                plusItemsCount++;
            }
        }
        // An empty result becomes one INVALID placeholder. getCount is then 1 and getView shows
        // the "no orders" layout, with nothing selected.
        if (auftragList.isEmpty()) {
            auftragList.add(Auftrag.INVALID);
            selectedIndex=-1;
        }
        reloadingData = false;
        notifySelectionChanged();

    }

    /**
     * Uses the order key as the row id, so ids stay the same when rows move between reloads.
     */
    @Override
    public final long getItemId(int i) {
        Auftrag a = getItem(i);
        return a != null ? a.getAuftragPs() : -1;
    }

    boolean isReloadingData() {
        return reloadingData;
    }


    /**
     * The argument is matched against getAuftragPs, not used as a position. The explicit redraw
     * also runs when the index does not change.
     */
    public void setCurrentAuftragId(int auftragIndex) {
        setSelectedIndex(findIndexByAuftragIdOrOldIndex(auftragIndex));
        notifySelectionChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Auftrag unsererAuftrag = getItem(i);
        // A single INVALID entry is the empty-list placeholder from notifyDataSetChanged, so a
        // message layout replaces the order row.
        if (auftragList.size() == 1 && Auftrag.INVALID.isEqual(auftragList.get(0))) {
            return inflator.inflate(R.layout.view_msg_keine_auftraege, viewGroup, false);
        } else {
            AuftragViewHolder viewHolder = new AuftragViewHolder();
            view = inflator.inflate(R.layout.auftrag_layout, viewGroup, false);
            viewHolder.auftragPers = view.findViewById(R.id.txtAuftragAuftragPers);
            // The capacity field is shown only in mobile Zentrale or comdis mode. It is hidden
            // with INVISIBLE, so it keeps its space in the layout.
            if (!ESMInit.getInstance().isMobileZentraleSelected() && ! SyteriaFactory.iscomdis()) {
                viewHolder.auftragPers.setVisibility(View.INVISIBLE);
            }
            viewHolder.hpktBezNach = view.findViewById(R.id.txtAuftragHpktBezNach);
            viewHolder.hpktBezVon = view.findViewById(R.id.txtAuftragHpktBezVon);
            viewHolder.startTime = view.findViewById(R.id.txtAuftragStartTime);
            viewHolder.status = view.findViewById(R.id.txtStatus);
            viewHolder.unternBez = view.findViewById(R.id.txtAuftragUnternBez);
            // The company name is removed from the layout (GONE) when its display setting is off
            // or the order has no company name.
            if (!ESMInit.getInstance().getAnzeigeUnternBez() || unsererAuftrag.getUnternBez().isEmpty()) {
                viewHolder.unternBez.setVisibility(View.GONE);
            }

            // Orders starting on a later day show the weekday as well as the time, and the dots
            // from that format are removed.
            if (unsererAuftrag.beginsOnFutureDay()) {
                viewHolder.startTime.setText(ESMFormat.getWeekdayandZeitOnlyFormart()
                        .format(unsererAuftrag.getAuftragBeginn().getTime()).replace(".", ""));
            } else {
                viewHolder.startTime.setText(ESMFormat.getZeitOnlyFormat()
                        .format(unsererAuftrag.getAuftragBeginn().getTime()));
            }

            viewHolder.auftragPers.setText(MessageFormat.format("Kap: {0}",
                    unsererAuftrag.getAuftragPersonenAnzahl()));
            viewHolder.hpktBezVon.setText(unsererAuftrag.getHpktBezVon());
            viewHolder.hpktBezNach.setText(unsererAuftrag.getHpktBezNach());
            viewHolder.unternBez.setText(unsererAuftrag.getUnternBez());

            // Defaults are set first: the status branches below and the selection and comdis
            // blocks further down overwrite them. So the last block that sets the background
            // decides it.
            view.setBackgroundResource(ListAdapter.COLOR_STANDARD_BG);                  // default
            viewHolder.setTextColor(Color.BLACK);

            // Rows with an AuftragPs of 0 or less skip all status handling and only get the coffee
            // icon.
            if (unsererAuftrag.getAuftragPs() > 0) {
                if (unsererAuftrag.getFzPs() > 0 && !unsererAuftrag.isEigenesFahrzeug()) {
                    viewHolder.auftragPers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.car, 0, 0, 0);
                }

                if (unsererAuftrag.isAuftragPlus()) {
                    viewHolder.status.setText(AuftragStatus.PLUS.toString());
                    view.setBackgroundResource(ListAdapter.COLOR_MARKED_ITEM_BG);
                    viewHolder.setTextColor(Color.BLACK);
                    viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                } else if (unsererAuftrag.isVorschau()) {
                    viewHolder.status.setText("");
                    viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.binoculars, 0, 0, 0);
                } else if (isFzZuweisungUnfertig(unsererAuftrag) && !unsererAuftrag.isEigenesFahrzeug()) {
                    viewHolder.status.setText("?");
                    viewHolder.auftragPers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.car, 0, 0, 0);
                    viewHolder.auftragPers.setText(String.valueOf(fahrzeugPersister.getFZ(
                            unsererAuftrag.getFzPs(), unsererAuftrag.getVdvServer()).getFzNr()));
                    viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else if (unsererAuftrag.getAuftragStatus() == AuftragStatus.BLANC ||
                            isAuftragStatusInDurchfuehrung(unsererAuftrag.getAuftragStatus())) {
                    // DU, A, X and DA share one block with an icon or marking of their own. G
                    // shows the vehicle with a mobile icon. Any other ueberStatus shows its name
                    // with "? " before the vehicle number.
                    if (unsererAuftrag.getUeberStatus() != null) {
                        if (unsererAuftrag.getUeberStatus() == AuftragUeberStatus.DU
                                || unsererAuftrag.getUeberStatus() == AuftragUeberStatus.A
                                || unsererAuftrag.getUeberStatus() == AuftragUeberStatus.X
                                || unsererAuftrag.getUeberStatus() == AuftragUeberStatus.DA) {
                            viewHolder.status.setText("");
                            viewHolder.auftragPers.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            if (unsererAuftrag.getUeberStatus() == AuftragUeberStatus.DU) {
                                viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check, 0, 0, 0);
                            } else if (unsererAuftrag.getUeberStatus() == AuftragUeberStatus.X) {
                                viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reload, 0, 0, 0);
                                view.setBackgroundResource(ListAdapter.COLOR_MARKED_ITEM_BG);
                                viewHolder.setTextColor(Color.BLACK);
                            }  else if (unsererAuftrag.getUeberStatus() == AuftragUeberStatus.DA) {
                                viewHolder.status.setText("?");
                                viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                view.setBackgroundResource(ListAdapter.COLOR_MARKED_ITEM_BG);
                                viewHolder.setTextColor(Color.BLACK);
                            }
                            // The vehicle number overwrites the capacity text only for foreign
                            // vehicles, and only in mobile Zentrale or comdis mode.
                            if (!unsererAuftrag.isEigenesFahrzeug() && unsererAuftrag.getFzPs() != 0
                                    && (ESMInit.getInstance().isMobileZentraleSelected() || SyteriaFactory.iscomdis())) {
                                Fahrzeug fz = fahrzeugPersister.getFZ(unsererAuftrag.getFzPs(), unsererAuftrag.getVdvServer());
                                viewHolder.auftragPers.setText(" " + fz.getFzNr());
                                viewHolder.auftragPers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.car, 0, 0, 0);
                            }
                        } else if (unsererAuftrag.getUeberStatus() == AuftragUeberStatus.G) {
                            viewHolder.status.setText("");
                            viewHolder.auftragPers.setText(String.valueOf(fahrzeugPersister.getFZ(unsererAuftrag.getFzPs(), unsererAuftrag.getVdvServer()).getFzNr()));
                            viewHolder.auftragPers.setCompoundDrawablesWithIntrinsicBounds(R.drawable.car, 0, 0, 0);
                            viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mobile, 0, 0, 0);
                        } else {
                            viewHolder.status.setText(unsererAuftrag.getUeberStatus().toString());
                            viewHolder.auftragPers.setText("? " + fahrzeugPersister.getFZ(unsererAuftrag.getFzPs(), unsererAuftrag.getVdvServer()).getFzNr());
                            viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }

                    } else {
                        viewHolder.status.setText("");
                        viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else {
                    viewHolder.status.setText("");
                    viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.baseline_coffee_24, 0, 0, 0);
            }
            // Runs after the status branches, so status L always ends with the close icon and
            // struck-through text, whatever icon was set before.
            if (unsererAuftrag.getAuftragStatus() == AuftragStatus.L) {
                viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_close_24,
                        0, 0, 0);
                viewHolder.startTime.setPaintFlags(viewHolder.startTime.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.hpktBezVon.setPaintFlags(viewHolder.hpktBezVon.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.hpktBezNach.setPaintFlags(viewHolder.hpktBezNach.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.auftragPers.setPaintFlags(viewHolder.auftragPers.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.unternBez.setPaintFlags(viewHolder.unternBez.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Sets the parent list's background, not the row's. It runs again for every row drawn.
            if (plusItemsCount > 0) {
                viewGroup.setBackgroundResource(ListAdapter.COLOR_MARKED_BG);
            } else {
                viewGroup.setBackgroundResource(ListAdapter.COLOR_STANDARD_BG);
            }

            // The selection colours override the status background, but the comdis block below can
            // still override them.
            if (selectedIndex == i) {
                if (unsererAuftrag.isAuftragPlus()) {
                    view.setBackgroundResource(ListAdapter.COLOR_MARKED_SELECTED_BG);
                } else {
                    view.setBackgroundResource(ListAdapter.COLOR_SELECTED_BG);
                }
                viewHolder.setTextColor(Color.WHITE);
            }

            // Comdis: Aufträge mit fremdem Fahrzeug werden deaktiviert
            if (unsererAuftrag.getFzPs() > 0 && !unsererAuftrag.isEigenesFahrzeug() &&
                    SyteriaFactory.iscomdis()) {
                view.setEnabled(false);
                view.setBackgroundResource(ListAdapter.COLOR_STATUS_BG);
            } else if (unsererAuftrag.getFzPs() == 0 && SyteriaFactory.iscomdis()) {
                view.setEnabled(true);
            }
        }
        return view;
    }

    /**
     * The last matching row wins. If none matches, the current selectedIndex is returned
     * unchanged.
     */
    private int findIndexByAuftragIdOrOldIndex(int auftragIndex) {
        int id = selectedIndex;
        for (int i = 0; i < auftragList.size();i++) {
            if (auftragList.get(i).getAuftragPs() == auftragIndex) {
                id = i;
            }
        }
        return id;
    }

    /**
     * Checks the range, so a stale or -1 index returns Auftrag.INVALID instead of throwing.
     */
    public Auftrag getSelectedAuftrag() {
        if (auftragList.size() > selectedIndex && selectedIndex >=0) {
            return auftragList.get(selectedIndex);
        } else {
            return Auftrag.INVALID;
        }
    }

    /**
     * An order counts as a match only if both getAuftragPs and getVdvServer are equal and its
     * ueberStatus is not DA. The first match is returned, and INVALID if none matches.
     */
    public Auftrag containsauftragnotDA(Auftrag auftrag) {
        for (Auftrag a : auftragList) {
            if (a.getAuftragPs() == auftrag.getAuftragPs() && a.getVdvServer().equals(auftrag.getVdvServer()) &&
                    a.getUeberStatus() != AuftragUeberStatus.DA) {
                return a;
            }
        }
        return Auftrag.INVALID;
    }

    /**
     * True when a vehicle is assigned (getFzPs above 0), the status is BLANC or QUESTIONMARK, and
     * the ueberStatus is null or MINUS.
     */
    private boolean isFzZuweisungUnfertig(Auftrag auftrag) {
        AuftragStatus auftragStatus = auftrag.getAuftragStatus();
        AuftragUeberStatus ueberStatus = auftrag.getUeberStatus();
        return (auftrag.getFzPs() > 0 &&
                ( auftragStatus == AuftragStatus.BLANC ||
                        auftragStatus == AuftragStatus.QUESTIONMARK) &&
                ( ueberStatus == null || ueberStatus == AuftragUeberStatus.MINUS));
    }

    /**
     * DI, DU, AB and AR are the statuses that take getView's ueberStatus branch together with
     * BLANC.
     */
    private boolean isAuftragStatusInDurchfuehrung(AuftragStatus auftragStatus) {
        return (auftragStatus == AuftragStatus.DI ||
                auftragStatus == AuftragStatus.DU ||
                auftragStatus == AuftragStatus.AB ||
                auftragStatus == AuftragStatus.AR);
    }
}
