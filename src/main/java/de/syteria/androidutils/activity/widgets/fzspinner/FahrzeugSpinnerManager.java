/*
 * Wraps a FahrzeugSpinner that is created only when ESMInit reports the mobile Zentrale as
 * selected; otherwise it stays null and spinner calls are skipped. Selection events reach the
 * caller through an internal listener gated by listenerActivated. Selecting in code, refilling the
 * list and disabling all clear that flag first. Except when disabling, a task posted on the
 * spinner 100 ms later sets it again, so callbacks caused by the change itself are not passed on.
 */
package de.syteria.androidutils.activity.widgets.fzspinner;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import de.syteria.androidutils.activity.widgets.ImageLineManager;
import de.syteria.utils.db.FahrzeugPersister;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.init.ESMInit;

public class FahrzeugSpinnerManager {

    private final FahrzeugPersister fahrzeugPersister;
    private FahrzeugSpinner fahrzeugSpinner = null;
    private boolean listenerActivated = false;
    private final InternalItemSelectListener listener = new InternalItemSelectListener();

    public FahrzeugSpinnerManager(Context context, FahrzeugPersister fahrzeugPersister) {
        this.fahrzeugPersister = fahrzeugPersister;
        if (ESMInit.getInstance().isMobileZentraleSelected()) {
            this.fahrzeugSpinner = new FahrzeugSpinner(context);
            fahrzeugSpinner.setOnItemSelectedListener(listener);
        }
    }

    /**
     * The spinner is passed even when it is null.
     */
    public void replaceButtonOn(ImageLineManager localImageLineManager) {
        localImageLineManager.replaceButtonWith(fahrzeugSpinner);
    }

    public void setSelectedFahrzeug(int fzps) {
        // The flag is cleared before selecting so the resulting callback is not passed on; without
        // a spinner no task is posted and the flag stays false.
        listenerActivated = false;
        if (this.fahrzeugSpinner != null) {
            fahrzeugSpinner.setSelectedFahrzeug(fzps);
        }
        setActivatedTrueLater();
    }

    private void setActivatedTrueLater() {
        if (this.fahrzeugSpinner != null) {
            // This runs on the spinner's UI thread after 100 ms, so selection callbacks the
            // spinner handles before then still see the flag as false.
            fahrzeugSpinner.postDelayed(() -> listenerActivated = true, 100L);
        }
    }

    public void setEnabled(boolean enabled) {
        if (this.fahrzeugSpinner != null) {
            // Enabling and disabling the spinner itself are both delayed by 100 ms, while
            // disabling clears the flag at once.
            fahrzeugSpinner.postDelayed(() -> fahrzeugSpinner.setEnabled(enabled), 100L);
        }
        if (enabled) {
            setActivatedTrueLater();
        } else {
            listenerActivated = false;
        }
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener fahrzeugSelectListener) {
        this.listener.fahrzeugSelectListener = fahrzeugSelectListener;
    }

    public long getSelectedItemId() {
        // This is the selected entry's Ps through the adapter ids, for example 0 for the reset
        // entry.
        if (fahrzeugSpinner != null) {
            return this.fahrzeugSpinner.getSelectedItemId();
        }
        return 0L;
    }

    public synchronized void updateFahrzeugList(Auftrag auftrag) {
        if (this.fahrzeugSpinner == null) {
            return;
        }
        this.listenerActivated = false;
        // A null auftrag behaves like an unassigned vehicle: an empty vdvServer and fzPs -1 give
        // the prompt, the reset entry and the persister's vehicles.
        String vdvServer = "";
        int fzPs = -1;
        if (auftrag != null) {
            vdvServer = auftrag.getVdvServer();
            fzPs = auftrag.getFzPs();
        }
        // Status L replaces the vehicles with cancellation entries, in the confirmed form when the
        // Ueberstatus is DU.
        if (auftrag != null && auftrag.getAuftragStatus() == AuftragStatus.L) {
            this.fahrzeugSpinner.setFahrzeuglist4geloeschterAuftrag(auftrag.getUeberStatus() == AuftragUeberStatus.DU);
        } else {
            this.fahrzeugSpinner.updateFahrzeugList(fahrzeugPersister, vdvServer, fzPs);
        }
        setActivatedTrueLater();
    }

    public void shutdown() {
        // Only the list is emptied; the listener and the flag stay as they are.
        if (this.fahrzeugSpinner != null) {
            this.fahrzeugSpinner.clear();
        }
    }

    /**
     * Both callbacks are passed on only while listenerActivated is true and a caller listener is
     * set.
     */
    private class InternalItemSelectListener implements AdapterView.OnItemSelectedListener {

        AdapterView.OnItemSelectedListener fahrzeugSelectListener = null;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if ((fahrzeugSelectListener != null) && (listenerActivated)) {
                fahrzeugSelectListener.onItemSelected(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if ((fahrzeugSelectListener != null) && (listenerActivated)) {
                fahrzeugSelectListener.onNothingSelected(parent);
            }
        }
    }
}
