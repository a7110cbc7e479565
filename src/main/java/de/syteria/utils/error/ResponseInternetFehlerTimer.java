package de.syteria.utils.error;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.ESMFormat;

import java.util.Calendar;

/**
 * Timer für Verbindungsfehler.
 * Ein wiederholter Fehler soll erst nach einer bestimmten Zeit gemeldet werden,
 * sonst gibt es endlose Fehlermeldungen.
 *
 */
public class ResponseInternetFehlerTimer
{
    /**
     * Holds the time of the first error since the last reset. Later calls never move it, so the 30
     * seconds count from the first occurrence.
     */
    private Calendar letzterInternetFehler = null;
    
    public boolean letzterVor30Sek()
    {
        boolean rueckgabe = false;
        
        // The lock is on the class, so all timer instances share it, although each instance keeps
        // its own time.
        synchronized (ResponseInternetFehlerTimer.class)
        {
            // Aktuelle Uhrzeit
            Calendar uhrzeit = ESMFormat.now();
            // Beim ersten Mal gibt es den Timer gar nicht, also setzen wir ihn jetzt auf.
            if (letzterInternetFehler == null)
            {
                // The first call only starts the clock and always returns false.
                letzterInternetFehler = uhrzeit;
            }
            // Timer ist auf, Ergebnis populieren
            else
            {
                // Unterschied in Sekunden ermitteln
                DateDiff.TimeSpan diff = DateDiff.dateDiff(letzterInternetFehler, uhrzeit);
                // Ergebnis bestimmen
                if (diff.asSeconds() >= 30)
                {
                    rueckgabe = true;
                }
            }
        }
        
        return rueckgabe;
    }
    
    public void reset()
    {
        synchronized (ResponseInternetFehlerTimer.class)
        {
            letzterInternetFehler = null;
        }
    }

}
