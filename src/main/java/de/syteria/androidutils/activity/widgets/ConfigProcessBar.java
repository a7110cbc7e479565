/*
 * Wraps a ProgressBar and advances it as configuration requests finish, adding a fixed share per
 * request type.
 */
package de.syteria.androidutils.activity.widgets;

import android.widget.ProgressBar;

import de.syteria.utils.enums.AnfrageTyp;

public record ConfigProcessBar (ProgressBar bar) {

    /**
     * wird informiert, wenn eine Anfrage fertig ist.
     * @param anfrageTyp der {@link AnfrageTyp}, der mitteilt, welche Aufgabe fertig ist
     */

    public void  anfrageFertig(AnfrageTyp anfrageTyp) {
        System.out.println("Fertig: "+anfrageTyp);
        // ConfigInfo and TerminalConfig add 5 each, HstInfo, TarifEpocheInfo and ZoneEpocheInfo 15
        // each, 55 in all once each listed type has reported once; other types add nothing, and a
        // repeated type adds again.
        if(anfrageTyp==AnfrageTyp.ConfigInfo) addIntToProgress(5);
        if(anfrageTyp==AnfrageTyp.TerminalConfig) addIntToProgress(5);
        if(anfrageTyp==AnfrageTyp.HstInfo) addIntToProgress(15);
        if(anfrageTyp==AnfrageTyp.TarifEpocheInfo) addIntToProgress(15);
        if(anfrageTyp==AnfrageTyp.ZoneEpocheInfo) addIntToProgress(15);
    }

    private void addIntToProgress(int amt) {
        bar.setProgress(bar.getProgress()+amt);
    }

    public void setMax(int amt) {
        bar.setMax(amt);
    }

    public int getProgress( ) {
        return bar.getProgress();
    }

    public void setProgress(int amt) {
        bar.setProgress( amt);
    }
}
