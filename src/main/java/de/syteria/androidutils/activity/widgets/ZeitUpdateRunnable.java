/*
 * Holds a time-of-day string and, when run, writes it into the data-status line of a weakly held
 * SyteriaActivity; run only does so after setAbrufZeit has accepted a date.
 */
package de.syteria.androidutils.activity.widgets;

import de.syteria.androidutils.activity.SyteriaActivity;
import de.syteria.utils.datetime.ESMFormat;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

/**
 * Diese Klasse ist ein Runnable, dessen Aufgabe es ist die Instanz einer SyteriaActivity darüber zu informieren,
 * wann die Daten Status-Zeile aktualisiert werden muss.
 */
public class ZeitUpdateRunnable implements Runnable {
    private final String text;
    String abrufZeit;
    /**
     * Weak, so a pending runnable does not keep a finished activity alive; run skips the update
     * once it has been collected.
     */
    WeakReference<SyteriaActivity> activity;
    private boolean validZeit = false;

    public ZeitUpdateRunnable(String text, SyteriaActivity activity) {
        this.activity = new WeakReference<>(activity);
        this.text = text;
    }

    /**
     * Dates not after the default minimum time only clear the flag, so the last accepted string is
     * kept but no longer shown.
     */
    public void setAbrufZeit(Date d) {
        if (ESMFormat.defaultMinTime().getTime().before(d)) {
            validZeit = true;
            Calendar abrufZeit1 = ESMFormat.now();
            abrufZeit1.setTime(d);
            abrufZeit = ESMFormat.zeitOnly(abrufZeit1);
        } else {
            validZeit = false;
        }
    }

    @Override
    public void run() {
        SyteriaActivity a = activity.get();
        if (validZeit && a != null) {
            // text is a format pattern that receives abrufZeit as its single argument.
            a.setTimeOnDatastatus(String.format(text, abrufZeit));
        }
    }
}
