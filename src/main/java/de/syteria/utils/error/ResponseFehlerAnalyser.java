/*
 * Acts as a single shared instance, created by init(status) and fetched by getInstance(), that
 * turns the error number of each response into UI signals sent through the DienstListener, log
 * entries, timer flags and deletions of subscriptions. Its state lives in two sets. activeErrors
 * holds the numbers seen since the last reset, and deactivatedErrors holds the numbers already
 * reported or logged once, so that repeats stay quiet. A correct response (number 0, except a
 * VermStatus reply) or number 300 runs resetErrors. That method clears the reported errors on the
 * UI, empties both sets and the connection timer, and removes ERROR_MODE. init must run before
 * getInstance.
 */
package de.syteria.utils.error;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AboPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.DienstListener;
import de.syteria.utils.signal.StatusProperties;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Analysiert die bei der Verarbeitung der Antworten aus den Devices
 * aufgetretenen Fehler und setzt diese im Status um.
 *
 */
public class ResponseFehlerAnalyser
{
	/**
	 * Error numbers seen since the last reset; for 203, 213 and the connection errors 500, 502,
	 * 510 and 512, a number already present marks the current response as a repeat.
	 */
	private final Collection<Integer> activeErrors       = new HashSet<Integer>();
	/**
	 * Numbers whose repeat has already been reported to the UI (connection errors) or logged
	 * (203/213); each is reported at most once until the next reset.
	 */
	private final Collection<Integer> deactivatedErrors  = new HashSet<Integer>();
	
	/**
	 * Statusobjekt
	 */
	private StatusProperties status;
	
	/**
	 * Objekt-ID
	 */
	private int id;
	
	/**
	 * Statische Einzel-Instanz der Klasse
	 */
	private static ResponseFehlerAnalyser instance;
	
	private final SyteriaFactory syteriaFactory;
	
	private ESMProtokoll protokoll;
	
	/**
	 * Holds the time of the first connection error since the last reset; handleFehler asks it
	 * whether 30 seconds have passed since then.
	 */
	private final ResponseInternetFehlerTimer internetFehlerTimer;
	
	/**
	 * Every raise and clear of an error on the UI goes through this listener, taken once from the
	 * signal manager.
	 */
	private final DienstListener dienstListener;
	
	/**
	 * Erzeugt eine Instanz
	 * 
	 * @param status StatusProperties Referenz auf Statusobjekt
	 */
	private ResponseFehlerAnalyser(StatusProperties status)
	{
		this.status = status;
		// Numbered from the static counter declared below, so each instance made by init gets the
		// next id, shown by toString.
		this.id = ++identifier;
		this.syteriaFactory = SyteriaFactory.getInstance();
		this.protokoll = syteriaFactory.getProtokoll();
		deactivatedErrors.clear();
		activeErrors.clear();
		this.internetFehlerTimer = new ResponseInternetFehlerTimer();
		this.dienstListener = syteriaFactory.getSignalManager().fromDienst();
	}
	
	/**
	 * Ermittelt das Objekt der Klasse.
	 * (!) Voraussetzung: ResponseFehlerAnalyser.init(Status) muss zuvor aufgerufen werden.
	 * 
	 * @return Einzelinstanz der Klasse
	 */
	public static ResponseFehlerAnalyser getInstance()
	{
		// Reads the static field once, so the null check and the return use the same value.
		ResponseFehlerAnalyser instance = ResponseFehlerAnalyser.instance;
		if (instance != null)
			return instance;
		
		throw new IllegalStateException(
		                ResponseFehlerAnalyser.class.getSimpleName() + ".init wurde noch nicht aufgerufen!");
	}
	
	/**
	 * Factory-Methode (Initialisierung mit Status).
	 * 
	 * @param status Referenz auf Statusobjekt
	 * 
	 * @return Einzelinstanz der Klasse
	 */
	public static ResponseFehlerAnalyser init(StatusProperties status)
	{
		ResponseFehlerAnalyser instance2 = instance;
		if (instance2 != null)
		{
			// The old instance clears its UI errors and the ERROR_MODE flag before it is replaced,
			// so that no error shown stays orphaned.
			instance2.resetErrors();
		}
		instance = new ResponseFehlerAnalyser(status);
		return instance;
	}
	
	/**
	 * Setzt alle Fehler wieder zurück.
	 */
	private void resetErrors()
	{
	    // 510 in deactivatedErrors means a connection error was reported to the UI, so the reset
	    // logs that the connection is back.
	    if (deactivatedErrors.contains(Integer.valueOf(510)))
        {
            protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "resetErrors",
	                        ESMProtokoll.Kenn.PROG,
	                        "Internetverbindung wieder hergestellt.", ESMProtokoll.Typ.MELDUNG, null);	                    
        }
	    
	    // alle aktiven Fehler von der Oberfläche löschen
        if (activeErrors.size() > 0)
        {
            Set<Integer> set = null;
            // Iterates over a copy taken under the set's lock rather than over the live set.
            synchronized (activeErrors)
            {
               set = new HashSet<Integer>(activeErrors);
            }
            
            for (Integer nr : set)
            {
                // Both kinds are cleared, because handleFehler raises a number sometimes as
                // FEHLER_NUMMER and sometimes as XML_TEXT.
                dienstListener.fehlerBehoben(DiensteFehler.FEHLER_NUMMER, nr.intValue());
                dienstListener.fehlerBehoben(DiensteFehler.XML_TEXT, nr.intValue());
            }
            
            // The activity signal verspaeteteFzZuweisung is sent only when neither
            // SyteriaFactory.iscomdis() nor isoedi() is true, and only if errors were active.
            if (!SyteriaFactory.iscomdis() && !SyteriaFactory.isoedi())
            {
            	SyteriaFactory.getInstance().getSignalManager().fromActivity().verspaeteteFzZuweisung();
            }            
        }
        
		// The sets are cleared only after the loop above, which needs activeErrors.
		this.reset();
		syteriaFactory.removeTimerFlag(TimerFlag.ERROR_MODE);
	}
    	
    /**
     * Reinitialisieren aller Fehler
     */
    public void reset()
    {
    	// Unlike resetErrors, this clears only the sets and the timer: it sends nothing to the UI
    	// and keeps ERROR_MODE.
    	activeErrors.clear();
    	deactivatedErrors.clear();
    	internetFehlerTimer.reset();
    }
    
    @Override
	public String toString()
    {
    	return this.getClass().getSimpleName() + "(" + id + "): " + activeErrors;
    }
    
    private static int identifier = 0;
    
    /**
     * Fehler analysieren, auf Präsenz und Vergleich prüfen und ggf. 
     * Mitteilung aktualisieren oder ein neuer Fehler auf die Oberfläche geben
     * 
     * @param kennung
     * @param responseObject
     */
	public void handleFehler(final DienstKennung kennung, final ResponseObject responseObject)
	{
		// A missing response changes nothing.
		if (responseObject == null)
		{
			return;
		}
		
        final AboPersister aboPersister = PersisterFactory.getInstance().getAboPersister();

        switch (responseObject.getFehlernummer())
        {
	        // kein Fehler
	        case 0:
	        {
	            // A correct VermStatus reply leaves current errors standing; any other correct
	            // reply clears them all.
	            if (!"VermStatus".equals(responseObject.getFirstTagName()))
				{
					resetErrors();
				}
	            
	            protokoll.write(ESMProtokoll.Stufe.LEVEL3, this.getClass(),
	                        "handleFehler(..)", ESMProtokoll.Kenn.PROG,
	                        "ResponseFehlerAnalyser: " + responseObject.getFirstTagName() + " Antwort korrekt...",
	                        null);
	            
	            // The number is 0 but the formal check failed; this is logged as an error under a
	            // name taken from the first tag, else from the request (from index 5 up to the
	            // first space), else from the first line of the content.
	            if (responseObject.getFormalePruefungErgebnis() != HttpXmlErgebnisEnum.ok)
	            {
	                String tagName = responseObject.getFirstTagName();
	                if (tagName == null || tagName.isEmpty())
	                {
	                    tagName = responseObject.getRequest().substring(5).split(" ")[0];
	                }
	                if (tagName == null || tagName.isEmpty())
	                {
	                    tagName = responseObject.getContent().split("\n")[0];
	                }
                    protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(),
                                    "handleFehler(...)", ESMProtokoll.Kenn.PROG,
                                    "Telegramm \"" + tagName + "\" hat FehlerNr=0, aber FormalePrüfungErgebnis=" +
                                    responseObject.getFormalePruefungErgebnis(),
                                    ESMProtokoll.Typ.FEHLER, null);
	            }
	            
	            break;
	        }

            default:
            {
                String fehlermeldung;
                
                switch (responseObject.getFehlernummer())
                {
                    // These numbers log a warning, show the user text (or the error text if that
                    // is empty) on the UI every time, and stop the HoleDaten and VermStatus
                    // timers. They do not set ERROR_MODE.
                    case 201:
                    case 202:
                    case 205:
                    case 403:
                    case 404:
                    case 501:
                    {
                        activeErrors.add(Integer.valueOf(responseObject.getFehlernummer()));
                        protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(),
                                        "handleFehler(..)", ESMProtokoll.Kenn.PROG,
                                        "ResponseFehlerAnalyser bei " + responseObject.getFirstTagName()
                                                        + ": Fehlernr.:" + responseObject.getFehlernummer() + " "
                                                        + responseObject.getFehlerText(), ESMProtokoll.Typ.WARNUNG, null);

                        String text = responseObject.getFehlerAnwenderText();
                        // ohne Anwendertext den Fehlertext anzeigen
                        if (text == null || text.isEmpty())
                        {
                            text = responseObject.getFehlerText();
                        }
                        dienstListener.fehlerAufgetreten(DiensteFehler.XML_TEXT,
                                            responseObject.getFehlernummer(), text);
                        
                        syteriaFactory.addTimerFlag(TimerFlag.STOP_HOLEDATEN_TIMER);
                        syteriaFactory.addTimerFlag(TimerFlag.STOP_VERMSTATUS_TIMER);
                        
                        // ggf. bestehende Abonnements löschen
                        if (responseObject.getContent().contains("AboAntwort")
                            || responseObject.getContent().contains("DatenAbrufenAntwort"))
                        {
                            // Old subscriptions are deleted only when the content is a
                            // subscription or data-fetch reply.
                            aboPersister.deleteOldAbos();
                        }
                        
                        break;
                    }
                    
                    // Any other non-zero number sets ERROR_MODE and is shown on every occurrence.
                    // Below 10000, the text comes from ESMFehler.returnAnwenderText on the
                    // content, else from getFehlerAnwenderText. From 10000 on, the raw content is
                    // shown.
                    default:
                    {
                        syteriaFactory.addTimerFlag(TimerFlag.ERROR_MODE);
                        
                        if (responseObject.getFehlernummer() < 10000) 
                        {
                            fehlermeldung = ESMFehler.returnAnwenderText(new StringBuilder(responseObject
                                            .getContent()));
                            if (fehlermeldung == null || fehlermeldung.isEmpty())
                            {
                                fehlermeldung = responseObject.getFehlerAnwenderText();
                            }
                            if (fehlermeldung != null && !fehlermeldung.isEmpty())
                            {
                                dienstListener.fehlerAufgetreten(DiensteFehler.XML_TEXT,
                                                    responseObject.getFehlernummer(), fehlermeldung);
                            }
                            else
                            {
                                // No user text was found, so the number is raised without text,
                                // and only the log gets "number - error text", or the content if
                                // the error text is empty.
                                dienstListener.fehlerAufgetreten(DiensteFehler.FEHLER_NUMMER,
                                                    responseObject.getFehlernummer(), fehlermeldung);
                                fehlermeldung = responseObject.getFehlernummer() + " - "
                                            + (!responseObject.getFehlerText().isEmpty() ? responseObject
                                                            .getFehlerText() : responseObject.getContent());
                            }
                        }
                        else
                        {
                            dienstListener.fehlerAufgetreten(DiensteFehler.XML_TEXT,
                                                responseObject.getFehlernummer(), responseObject
                                                                .getContent());
                            // Example: number 10005, request type X and an empty error text give
                            // the log line "10005 bei Request "X" - " followed by the content;
                            // with no request, the type reads "null".
                            fehlermeldung = responseObject.getFehlernummer() + " bei Request \""
                                            + (responseObject.getRequest() != null ? responseObject.getRequest()
                                                            .getAnfrageTyp() : responseObject.getRequest()) + "\" - "
                                            + (!responseObject.getFehlerText().isEmpty() ? responseObject
                                                            .getFehlerText() : responseObject.getContent());
                        }
                        protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(),
                                        "handleFehler(..)", ESMProtokoll.Kenn.PROG,
                                        fehlermeldung, ESMProtokoll.Typ.FEHLER, null);

                        // Der Fehler wird fuer jedes Telegramm neu geloggt,
                        // erst bei korrektem Telegramm zurueckgesetzt
                        activeErrors.add(Integer.valueOf(responseObject.getFehlernummer()));
                        
                        break;
                    }

                    // 204 deletes the subscription for this service, sender and receiver, or every
                    // old one when there is no service ID, and sets ERROR_MODE; it is never added
                    // to activeErrors, so contains(204) stays false.
                    case 204:
                    {
                        if (kennung != null)
                        {
                            aboPersister.deleteAbo(kennung, responseObject.getSender(),
                                                   responseObject.getEmpfaenger());
                        }
                        else
                        // ohne DienstKennung alle alten Abonnements löschen
                        {
                            aboPersister.deleteOldAbos();
                        }
                        syteriaFactory.addTimerFlag(TimerFlag.ERROR_MODE);
                        
                        break;
                    }
                    
                    // Fehler zurücksetzen und Zeitpunkt der letzten Daten merken
                    case 300:
                    {
                        // 300 clears all errors like a correct reply and stores the current time
                        // as the last data update in the status.
                        resetErrors();
                        status.setLastDataUpdate(ESMFormat.now().getTime());
                        break;
                    }
                    
                    case 500:
                    case 502:
                    case 510:
                    case 512:
                    {
                        // ERROR_MODE is set on every connection error, but the UI hears of it at
                        // most once per reset. The timer is called on every such error, so the
                        // first of the four numbers starts it. Example: 510 at 0 s starts the
                        // timer and is only recorded; a repeat at 10 s fails the 30-second test; a
                        // repeat at 31 s is reported with empty text and marked in
                        // deactivatedErrors; later repeats are silent.
                        syteriaFactory.addTimerFlag(TimerFlag.ERROR_MODE);
                        
                        // Prüfen, ob 
                        //  a) der Fehler zum wiederholten Male aufgetreten ist UND
                        //  b) seit dem ersten Auftreten mindestens 30 Sekunden vergangen sind
                        boolean hatEinenTimerUeberschritten = internetFehlerTimer.letzterVor30Sek();
                        
                        // handelt es sich hier um ein wiederholtes Auftreten/ Bestehen des Fehlers
                        if (activeErrors.contains(responseObject.getFehlernummer())
                            && hatEinenTimerUeberschritten)
                        {
                            // Fehler nur einmal an die Oberfläche melden
                            if (!deactivatedErrors.contains(Integer.valueOf(responseObject.getFehlernummer())))
                            {
		                        // ggf. bestehende Abonnements löschen
		                        if (kennung != null
		                                && (responseObject.getContent().contains("AboAntwort")
		                                    || responseObject.getContent()
		                                                     .contains("DatenAbrufenAntwort")))
		                        {
		                            // Unlike the case for 201 and the numbers after it,
		                            // subscriptions are deleted here only when a service ID is
		                            // given.
		                            aboPersister.deleteOldAbos();
		                        }
		                        dienstListener.fehlerAufgetreten(DiensteFehler.FEHLER_NUMMER,
		                                            responseObject.getFehlernummer(), "");
		                        
                                // merken, dass der bestehende Fehler bereits gemeldet wurde
		                        deactivatedErrors.add(Integer.valueOf(responseObject.getFehlernummer()));
                            }
                        }

                        // Added even on the first occurrence, so that the next occurrence counts
                        // as a repeat.
                        activeErrors.add(Integer.valueOf(responseObject.getFehlernummer()));
                        
                        break;
                    }
                    
                    case 203:
                    case 213:
                    {
                        // The first 203/213 is only recorded, with no UI signal. From the second
                        // on, its error text is shown on every occurrence, while the warning is
                        // logged only once.
                        int fehlernummer = responseObject.getFehlernummer();
                        
                        // handelt es sich hier um ein wiederholtes Auftreten/ Bestehen des Fehlers
                        if (activeErrors.contains(Integer.valueOf(fehlernummer)))
                        {
                            // Warnung nur einmal protokollieren
                            if (!deactivatedErrors.contains(Integer.valueOf(fehlernummer)))
                            {
	                            protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "handleFehler(..)",
	                                            ESMProtokoll.Kenn.PROG,
	                                            responseObject.getFirstTagName() + ": Fehlernr.:" + responseObject.getFehlernummer() + " "
	                                            + responseObject.getFehlerText(), ESMProtokoll.Typ.WARNUNG, null);
		                        deactivatedErrors.add(Integer.valueOf(fehlernummer));
                            }
                            dienstListener.fehlerAufgetreten(DiensteFehler.XML_TEXT,
                                                responseObject.getFehlernummer(), responseObject.getFehlerText());
                        }
                        
                        if (responseObject.getContent().contains("AboAntwort")
                            || responseObject.getContent().contains("DatenAbrufenAntwort"))
                        {
                            // ERROR_MODE is set for subscription or data-fetch replies on every
                            // occurrence, the first included.
                            syteriaFactory.addTimerFlag(TimerFlag.ERROR_MODE);
                        }
                        
                        activeErrors.add(Integer.valueOf(fehlernummer));
                        
                        break;
                    }
                }
                
                break;
            }
        }
    }
    
    /**
     * True when the number was recorded since the last reset; 0, 204 and 300 are never recorded.
     */
    public boolean contains(int fehlernr)
    {
        return activeErrors.contains(fehlernr);        
    }
}
