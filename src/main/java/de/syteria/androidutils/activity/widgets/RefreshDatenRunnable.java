/*
 * A reusable runnable that refreshes a weakly held activity's data display for one auftragPs,
 * which is set through setDatenPs before posting.
 */
package de.syteria.androidutils.activity.widgets;

import de.syteria.androidutils.activity.SyteriaActivity;

import java.lang.ref.WeakReference;

public class RefreshDatenRunnable implements Runnable {
    private final WeakReference<SyteriaActivity> activity;
    private int auftragPs = -1;

    public RefreshDatenRunnable(SyteriaActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void setDatenPs(int auftragPs) {
        this.auftragPs = auftragPs;
    }

    @Override
    public void run() {
        SyteriaActivity a = activity.get();
        if (a != null) {
            a.refreshDatenAnzeige(auftragPs);
        }
        // Reset even when the activity is gone, so a later run without setDatenPs refreshes with
        // -1.
        auftragPs = -1;
    }
}
