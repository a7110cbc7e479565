/*
 * A vehicle spinner with its own adapter, filled either from FahrzeugPersister for a vdvServer or
 * with fixed cancellation entries. Each list starts with synthetic entries whose Ps is -1 or 0.
 * Selections by Ps are turned into positions by searching the adapter list. The overridden
 * setSelection ignores a repeat of the same position within five seconds, and it calls the
 * listener itself when the position is already selected. Refilling the list resets that repeat
 * guard.
 */
package de.syteria.androidutils.activity.widgets.fzspinner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import de.syteria.androidutils.R;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.FahrzeugPersister;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.init.ESMInit;

import java.util.ArrayList;
import java.util.List;

class FahrzeugSpinner extends AppCompatSpinner {

    private final FahrzeugSpinnerAdapter adapter = new FahrzeugSpinnerAdapter();
    /**
     * The last accepted setSelection call; when null, the next call is always accepted.
     */
    private FahrzeugSpinner.LastSelectionData lastSelectionData;

    FahrzeugSpinner(Context context) {
        super(context);
        setAdapter(adapter);
    }

    /**
     * Ps 0 goes through the overridden setSelection to position 0, which holds either the -1
     * prompt or the Ps 0 entry. Other values use the superclass setSelection, skipping the repeat
     * guard and the extra listener call; an unknown Ps leaves the selection unchanged.
     */
    public void setSelectedFahrzeug(int fzPs) {
        if (fzPs == 0) {
            setSelection(0);
            return;
        }
        for (int i = 0; i < adapter.values.size(); i++) {
            if (adapter.values.get(i).getFzPs() == fzPs) {
                super.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void setSelection(int position) {
        // This must be read before super.setSelection changes the selected position.
        boolean selected = position == getSelectedItemPosition();
        LastSelectionData tmp = new FahrzeugSpinner.LastSelectionData(ESMFormat.now().getTimeInMillis(), position);
        // Example: if position 2 is accepted at time t, another call for 2 at t+3000 ms is ignored
        // and one at t+6000 ms passes.
        if (tmp.isUpdateOK(lastSelectionData)) {
            super.setSelection(position, false);
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                if (selected) { // Nur wenn die Auswahl sich nicht geändert hat, wird der Listener zusätzlich ausgelöst!
                    // The listener receives a null parent and view and an id of 0, so it must not
                    // rely on them.
                    listener.onItemSelected(null, null, position, 0);
                }
            }
            // Only accepted calls are recorded, so ignored repeats do not extend the five-second
            // window.
            lastSelectionData = tmp;
        }
    }

    public void updateFahrzeugList(FahrzeugPersister fahrzeugPersister, String vdvServer, int fzPs) {
        // The guard is reset so that the selection made right after refilling is never swallowed
        // as a repeat.
        lastSelectionData = null;
        adapter.updateFahrzeugList(fahrzeugPersister, vdvServer, fzPs);
        setSelectedFahrzeug(fzPs);
    }

    public void setFahrzeuglist4geloeschterAuftrag(boolean bestaetigt) {
        lastSelectionData = null;
        if (bestaetigt) {
            adapter.setFahrzeuglist4geloeschterAuftragbestaetigt();
        } else {
            adapter.setFahrzeuglist4geloeschterAuftrag();
        }
        // Position 0 is the first cancellation entry in both variants.
        setSelectedFahrzeug(0);
    }

    public void clear() {
        adapter.clear();
    }

    @SuppressLint("ResourceType")
    private class FahrzeugSpinnerAdapter extends BaseAdapter {

        List<Fahrzeug> values = new ArrayList<>();

        public void clear() {
            values.clear();
            notifyDataSetChanged();
        }

        public void updateFahrzeugList(FahrzeugPersister fahrzueugPersister, String vdvServer, int fzPs) {
            values.clear();
            // Example: fzPs 0 gives [Ps -1 prompt, Ps 0 reset, vehicles…], and fzPs 12 gives [Ps 0
            // reset, vehicles…].
            if (fzPs <= 0) {
                values.add(new Fahrzeug.Build().setFzNr("").setFzPs(-1, "").setFzBez("Fahrzeug zuordnen!").setFzKapaz(-1).setFzTyp(' ').setFzGeraeteID("").build());
            }
            values.add(new Fahrzeug.Build().setFzNr("").setFzPs(0, "").setFzBez("Zurücksetzen").setFzKapaz(-1).setFzTyp(' ').setFzGeraeteID("").build());
            values.addAll(fahrzueugPersister.getFahrzeugList(vdvServer));
            notifyDataSetChanged();
        }

        public void setFahrzeuglist4geloeschterAuftrag() {
            values.clear();
            values.add(new Fahrzeug.Build().setFzNr("").setFzPs(-1, "").setFzBez("Bitte Stornierung bestätigen!").setFzKapaz(-1).setFzTyp(' ').setFzGeraeteID("").build());
            values.add(new Fahrzeug.Build().setFzNr("").setFzPs(0, "").setFzBez("Bestätigen").setFzKapaz(-1).setFzTyp(' ').setFzGeraeteID("").build());
            notifyDataSetChanged();
        }

        public void setFahrzeuglist4geloeschterAuftragbestaetigt() {
            values.clear();
            values.add(new Fahrzeug.Build().setFzNr("").setFzPs(-1, "").setFzBez("Stornierung bestätigt!").setFzKapaz(-1).setFzTyp(' ').setFzGeraeteID("").build());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Fahrzeug getItem(int i) {
            // Out-of-range positions yield Fahrzeug.INVALID, and an id of 0 in getItemId, instead
            // of throwing.
            if ((i >= 0) && (i < values.size())) {
                return values.get(i);
            }
            return Fahrzeug.INVALID;
        }

        @Override
        public long getItemId(int i) {
            if ((i >= 0) && (i < values.size())) {
                // The ids are the vehicles' Ps values, so getSelectedItemId reports -1 for the
                // prompt entries and 0 for the reset or confirm entry.
                return values.get(i).getFzPs();
            }
            return 0L;
        }

        @Override
        public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
            return createOrUpdateView(position, view);
        }

        private View createOrUpdateView(int position, @Nullable View view) {
            TextView fzNameTextView;
            // A recycled view is one this method created earlier, since getView and
            // getDropDownView both use it, so the cast holds.
            if (view == null) {
                fzNameTextView = new TextView(getContext());
            } else {
                fzNameTextView = (TextView) view;
            }
            Fahrzeug fahrzeug = values.get(position);
            // Synthetic entries have capacity -1 and show their label; vehicles with a positive
            // capacity show a string built from number and capacity.
            if (fahrzeug.getFzKapaz() > 0) {
                String fztext = getContext().getResources().getString(R.string.msg_fahrzeug_details, fahrzeug.getFzNr(), fahrzeug.getFzKapaz());
                fzNameTextView.setText(fztext);
            } else {
                fzNameTextView.setText(fahrzeug.getFzBez());
            }
            // Italic marks a vehicle whose device ID equals this device's ID from ESMInit.
            if (ESMInit.getInstance().getGeraeteID().equals(fahrzeug.getFzGeraeteID())) {
                fzNameTextView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            } else {
                fzNameTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            }
            fzNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            return fzNameTextView;
        }

        @Override
        public View getDropDownView(int position, @Nullable View view, @NonNull ViewGroup parent) {
            return createOrUpdateView(position, view);
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * A call passes when there is no earlier accepted call, the position differs, or more than
     * 5000 ms have elapsed since the last accepted call.
     */
    private record LastSelectionData(long date, int position) {
        public boolean isUpdateOK(LastSelectionData lastSelectionData) {
            return (lastSelectionData == null) || (lastSelectionData.position != this.position) || (((this.date - lastSelectionData.date) > 5000L));
        }
    }
}
