/*
 * Downloads master data (zone epochs with their price levels, tariff epochs, and stops with
 * municipalities and zones) from each configured VDV server through one communication server, and
 * stores it through a StammdatenPersister. run() works in three phases, each over all servers:
 * zone epochs, then tariff epochs, then stops. A server that fails a phase is left out of every
 * later phase. Each phase builds request parameters from timestamps already in the database, sends
 * a telegram with ESMService.sendRead and, on a formally valid answer, parses and stores the
 * content. The shared msg buffer gathers error text from the service, the persister and
 * ESMFehler.write, and it is cleared after each reported failure. Interrupts are checked between
 * and inside the phases, and sendSignalAllDone reports completion when sendSignals is set.
 */
package de.syteria.utils.http.stammdaten;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.StammdatenPersister;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.HstZone;
import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.TarifEpoche;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.http.DownloadProgressHandler;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.DienstListener;
import de.syteria.utils.xml.SyteriaHstInfoParser;
import de.syteria.utils.xml.SyteriaTarifEpocheInfoParser;
import de.syteria.utils.xml.SyteriaZoneEpocheInfoParser;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Expected to run on its own thread. It renames the current thread for each phase and stops early
 * when that thread's interrupt flag is set.
 */
public class HoleAstStammdatenRunnable implements Runnable{

    /**
     * May be null. Every use checks for null, and both content lengths are reset to -1 after each
     * transfer.
     */
    private final DownloadProgressHandler progressHandler;
    private PropertyChangeSupport pcs;
    /**
     * VDV server names, read once from ESMInit at construction. Each phase of run iterates this
     * array in the same order.
     */
    private final String[] serverSyteria;
    /**
     * Every request goes to this host and port. The target VDV server is named only inside the
     * telegram.
     */
    private final String commServerHost;
    private final int commServerPort;
    private final ESMProtokoll protokoll;
	private final SignalManager signalManager;
    /**
     * Listener taken at construction. Only the zone-epoch phase reports progress through it; the
     * other phases ask signalManager for a listener again.
     */
    DienstListener fromDienst;
    /**
     * Error buffer shared with sendRead, the persister (via setMsg), db.open and ESMFehler.write.
     * run turns it into admin text for logging and clears it after each failure, so one server's
     * error text does not carry over to the next.
     */
    private StringBuilder msg;
    /**
     * Set at the start of run and nulled at its end. The helper methods rely on run having set it
     * first.
     */
    private StammdatenPersister persister;
    /**
     * Display texts for progress. The FETCH_ keys are also turned into thread names with
     * toString(), so they must be present in the map, or a NullPointerException follows.
     */
    private final Map<StringKey, CharSequence> texts;
	private final boolean sendSignals;
    
    /** Konstruktor mit Signal {@link DienstListener#anfrageFertig(AnfrageTyp)}
     */
	@SuppressWarnings("unchecked")
	public HoleAstStammdatenRunnable(Map<StringKey, CharSequence> texts, final DownloadProgressHandler progressHandler) {
		// Same as the three-argument constructor with sendSignals set to true.
		this(texts, progressHandler, true);
	}
    
    /** Konstruktor.
     * @param texts Texte für Anzeige Fortschritt ({@link DienstListener#currentlyWorkingOn})
     * @param progressHandler Fortschrittsanzeige
     * @param sendSignals senden von {@link DienstListener#anfrageFertig(AnfrageTyp)} ausführen
     */
	@SuppressWarnings("unchecked")
    public HoleAstStammdatenRunnable(Map<StringKey, CharSequence> texts,
			final DownloadProgressHandler progressHandler, boolean sendSignals) {
        
        pcs = new PropertyChangeSupport( this );
        
        msg = new StringBuilder();
        this.progressHandler = progressHandler;
        ESMInit init = ESMInit.getInstance();
        // The server list is fixed for this instance. An empty array makes run only log an error
        // and signal completion.
        this.serverSyteria = init.getVDVServerNames();
        this.commServerHost = init.getCommServerHost();
        this.commServerPort = init.getCommServerPort();
        SyteriaFactory fac = SyteriaFactory.getInstance();
        this.protokoll = fac.getProtokoll();
        this.signalManager = fac.getSignalManager();
        fromDienst = signalManager.fromDienst();
		this.texts = texts;
		this.sendSignals = sendSignals;
    } // Konstruktor
  
    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // Gives the thread a readable name. The helper methods rename it again with the display
        // text of each phase.
        Thread.currentThread().setName(getClass().getSimpleName());
        // The persister is fetched fresh on every run and wired to msg, so database errors appear
        // in the same buffer as network errors.
        persister = PersisterFactory.getInstance().getStammdatenPersister();
        persister.setMsg(msg);
        FehlerEnum zonenFehl = FehlerEnum.Exception;
        // Result of the most recent phase per server. A failing phase excludes the server from
        // later phases, so after the last loop each entry holds either ok or the result of the
        // first phase that failed for it.
        Map<String,FehlerEnum> fehler=new HashMap<String,FehlerEnum>();
        String[] servers = serverSyteria;
        // Without servers nothing is requested. Completion is still signalled so listeners do not
        // wait.
        if(servers.length==0){
			protokoll.write(ESMProtokoll.Stufe.IMMER,getClass(),"updateStammdaten",ESMProtokoll.Kenn.PROG,"Keine VDVServer konfiguriert ",ESMProtokoll.Typ.FEHLER,null);
			sendSignalAllDone();
        }else{
        	// Phase one runs for every server, whether or not an earlier server failed.
        	for(String server:servers){
        		FehlerEnum result;
        		result = holeUndBearbeiteZoneEpocheInfo(server);
        		fehler.put(server, result);
        	    // On failure the admin text is taken from msg before msg is cleared. This keeps
        	    // the log entry for this server and starts the next server with an empty buffer.
        	    if (result != FehlerEnum.ok_keinFehler) {
        	        String s = ESMFehler.returnAdminText(msg);
        	        signalManager.fromDienst().fehlerAufgetreten(DiensteFehler.XML_TEXT, -126, "Stammdatenabgleich fehlgeschlagen");
        	        protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(),"holeUndBearbeiteZoneEpocheInfo",ESMProtokoll.Kenn.PROG,
        	                s,ESMProtokoll.Typ.FEHLER, 0, server, null);
        	        msg.setLength(0);
        	    }
        	}
        	// Interrupted after phase one: only completion signals are sent, and persister stays
        	// set because the method returns before the end.
        	if(isInterrupted()){
        		sendSignalAllDone();
        		return;
        	}
			// Signals that zone epochs are done before tariff epochs start, so listeners can react
			// to each phase separately.
			if(sendSignals){
        		signalManager.fromDienst().anfrageFertig(AnfrageTyp.ZoneEpocheInfo);
        	}

			// Phase two only for servers whose phase one succeeded. Example: with servers A and B
			// where A failed phase one, only B is asked for tariff epochs, and A is also skipped
			// in phase three.
			for(String server:servers){
        		if(fehler.get(server)==FehlerEnum.ok_keinFehler){
		        	FehlerEnum result;
		            result = holeUndBearbeiteTarifEpocheInfo(server);
		        	fehler.put(server, result);
		            if (result != FehlerEnum.ok_keinFehler) {
		                String s = ESMFehler.returnAdminText(msg);
		                signalManager.fromDienst().fehlerAufgetreten(DiensteFehler.XML_TEXT, -126, "Stammdatenabgleich fehlgeschlagen");
		                protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(),"holeUndBearbeiteHstInfo",ESMProtokoll.Kenn.PROG,
		                        s,ESMProtokoll.Typ.FEHLER, 0, server, null);
		                msg.setLength(0);
		            }
        		}
		    }
        	// A second interrupt check before stops are fetched. It logs the interruption at
        	// LEVEL1 in addition to signalling completion.
        	if(isInterrupted()){
        		sendSignalAllDone();
        		protokoll.write(ESMProtokoll.Stufe.LEVEL1,getClass(),"holeUndBearbeiteTarifEpocheInfo",ESMProtokoll.Kenn.PROG,"Thread unterbrochen",ESMProtokoll.Typ.FEHLER,null);
        		return;
        	}
        	if(sendSignals){
        		signalManager.fromDienst().anfrageFertig(AnfrageTyp.TarifEpocheInfo);
        	}
			// Phase three, again limited to servers whose entry is still ok after phase two.
			for(String server:servers){
        		if(fehler.get(server)==FehlerEnum.ok_keinFehler){
		        	FehlerEnum result;
		            result = holeUndBearbeiteHstInfo(server);
		        	fehler.put(server, result);
		            if (result != FehlerEnum.ok_keinFehler) {
		                String s = ESMFehler.returnAdminText(msg);
		                signalManager.fromDienst().fehlerAufgetreten(DiensteFehler.XML_TEXT, -126, "Stammdatenabgleich fehlgeschlagen");
		                protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(),"holeUndBearbeiteHstInfo",ESMProtokoll.Kenn.PROG,
		                        s,ESMProtokoll.Typ.FEHLER, 0, server, null);
		                msg.setLength(0);
		            }
        		}
		    }

			//Fehlerauswertung für alle zusammen
			FehlerEnum gesamtErg=FehlerEnum.ok_keinFehler;
			// gesamtErg ends as the result of the last failing server in array order, and
			// cntFehler counts the failing servers.
			int cntFehler = 0;
			for(String server:servers){
				if(fehler.get(server)!=FehlerEnum.ok_keinFehler){
					gesamtErg=fehler.get(server);
					++cntFehler;	
				}	
			}
        	if(gesamtErg!=FehlerEnum.ok_keinFehler){
        		signalManager.fromDienst().fehlerAufgetreten(DiensteFehler.XML_TEXT, -126, "Stammdatenabgleich fehlgeschlagen");
        	    DienstListener fromDienst2 = signalManager.fromDienst();
        	    DiensteFehler xml_text = DiensteFehler.XML_TEXT;
        	    String meldung = "Stammdatenabgleich fehlgeschlagen";
        	    // Example: three servers, two of them failed, gives "Stammdatenabgleich
        	    // fehlgeschlagen\nbei 2/3 Servern". With a single server the count is left out.
        	    if (servers.length > 1) {
        	        meldung += "\nbei " + cntFehler + "/" + servers.length + " Servern";
        	    }
				fromDienst2.fehlerAufgetreten(xml_text, -126, meldung);
        	}
        	// Sends all three completion signals, including the two already sent after their own
        	// phases.
        	sendSignalAllDone();
        }
        persister = null;
    } // run
    
    /**
     * Nur Signal {@link DienstListener#anfrageFertig(AnfrageTyp)} senden, wenn im Konstruktor gefordert
     */
    private void sendSignalAllDone() {
        // When sendSignals is false, no completion signal is sent at all, neither here nor after
        // the individual phases.
        if(sendSignals){
        	signalManager.fromDienst().anfrageFertig(AnfrageTyp.ZoneEpocheInfo);
        	signalManager.fromDienst().anfrageFertig(AnfrageTyp.TarifEpocheInfo);
        	signalManager.fromDienst().anfrageFertig(AnfrageTyp.HstInfo);
        }
        
    }

	/** Aktualisiert die Daten für die Zonen/Preisstufen auf einem VDVServer.
     * Es werden die Zeitstempel aus der aktuellen DB genommen, um nur notwendige Daten anzufordern.
     * 
     * @param vdvServer VDV-Server
     * @return
     */
    private FehlerEnum holeUndBearbeiteZoneEpocheInfo(String vdvServer) {
        // Progress text and thread name come from the same key, so the key must exist in texts.
        fromDienst.currentlyWorkingOn(texts.get(StringKey.FETCH_ZONEEPOCHE));
    	Thread.currentThread().setName(texts.get(StringKey.FETCH_ZONEEPOCHE).toString());
        FehlerEnum result = FehlerEnum.XmlOderDbFehler;
        StringBuilder sbParameters = new StringBuilder();
        // The epochs currently valid in the database for this server supply the primary key and
        // timestamp of each parameter line.
        List<ZoneEpoche> listExistingZoneEpochen = persister.getCurrentlyValidZoneEpochen(vdvServer);
    	ESMService service = getESMService();
    	 // nur wenn überhaupt Daten in der DB sind, kann auf Aktualität geprüft werden
    	
    	if(listExistingZoneEpochen.isEmpty()){
    		// Keine Eponchen in der Tabelle...
    		String s = service.xmlIDZst("ZoneEpoche",0,ESMFormat.defaultMinTime());
    		// With no epochs stored, a single line with id 0 and ESMFormat's minimal default
    		// timestamp is sent instead of per-epoch timestamps.
    		sbParameters.append(s).append("\r\n");
    	}else{
    		// Eponchen in der Tabelle: Zst für jede einzelne Epoche aus der DB anfordern
    		for(ZoneEpoche zone:listExistingZoneEpochen){
    			// One line per stored epoch, each ended by CRLF. Example: two stored epochs give
    			// two lines in the request.
    			String s = service.xmlIDZst("ZoneEpoche",zone.getZoneEpochePs(),zone.getZst());
    			sbParameters.append(s).append("\r\n");
    		}
    	}
        // Checked before any network traffic, so an interrupted thread sends nothing and returns
        // Exception.
        if (isInterrupted()) {
        	protoInterrupt("holeUndBearbeiteZoneEpocheInfo",null);
            return FehlerEnum.Exception;
        } 
        if(progressHandler!=null){
        	progressHandler.setName(texts.get(StringKey.FETCH_ZONEEPOCHE));
        }
        // The telegram names the target VDV server and carries the client version and device id,
        // and it is then sent to the communication server.
        String request = service.xmlTelegrammHTTP(AnfrageTyp.ZoneEpocheInfo, sbParameters.toString(), 
        		ESMInit.getInstance().getVersionStr(),ESMInit.getInstance().getGeraeteID().toString(), vdvServer, commServerHost, commServerPort);
		// Errors during sending or reading are written to msg and exposed through the
		// ResponseObject, which the caller then checks.
		ResponseObject antwort = service.sendRead(AnfrageTyp.ZoneEpocheInfo, commServerHost, commServerPort, request,
                TIMEOUT_CONNECT, TIMEOUT_SEND, TIMEOUT_RECEIVE, false,
                progressHandler, msg);
        // Lengths are reset to -1 after every transfer, whether it succeeded or not.
        if(progressHandler!=null){
        	progressHandler.setExpectedContentLength(-1);
        	progressHandler.setCurrentContentLength(-1);
        }
        // An interrupt during the transfer discards the received content and logs it together with
        // any exception from the response.
        if (isInterrupted()) {
        	protoInterrupt("holeUndBearbeiteZoneEpocheInfo",antwort.getException());
            return FehlerEnum.Exception;
        } else {
            // Content is stored only if both the HTTP status and the formal check are ok. msg is
            // cleared first, so any text in it afterwards comes from storing.
            if(antwort.isHttpStatusOK()&&antwort.getFormalePruefungErgebnis()==HttpXmlErgebnisEnum.ok){
                // Und in DB schreiben:
                msg.setLength(0);
                fromDienst.currentlyWorkingOn(texts.get(StringKey.PROCESS_ZONEEPOCHE));
                result = storeZoneInfos(antwort.getContent(),vdvServer);
            } else {
            	// The admin text falls back step by step: admin text, then user text, then the
            	// exception message, and last a text built from the HTTP status code and the check
            	// result.
            	String fehlertextAdmin = antwort.getFehlerAdminText();
            	String fehlertext = antwort.getFehlerText();
            	Exception exc = antwort.getException();
            	result = FehlerEnum.FehlerXML;
                if(fehlertextAdmin==null){
                	fehlertextAdmin = antwort.getFehlerAnwenderText();
                }
                if(fehlertextAdmin==null&&exc!=null){
                	fehlertextAdmin=exc.getMessage();
                }
            	if(fehlertextAdmin==null||fehlertextAdmin.isEmpty()){
            		fehlertextAdmin="HttpStatus="+antwort.getHttpStatusCode()+" - "+"; FormalePruefungErgebnis="+antwort.getFormalePruefungErgebnis();
            	}
                protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),"holeUndBearbeiteZoneEpocheInfo",ESMProtokoll.Kenn.NETZ,
                		fehlertextAdmin, ESMProtokoll.Typ.FEHLER,0,vdvServer,exc);
                // The response error text is added only if sendRead left msg empty, so a more
                // specific text already in the buffer is kept.
                if (msg.length() == 0) {
                    msg.append(fehlertext);
                }
            }
        }
        return result;
    } // holeUndBearbeiteZoneEpocheInfo
    
    /**
     * Uses isInterrupted rather than Thread.interrupted, so the flag stays set and every later
     * check in run and the helpers also sees it.
     */
    private boolean isInterrupted() { return Thread.currentThread().isInterrupted(); }

	/**
	 * Same flow as the zone-epoch phase, but for tariff epochs. An interrupt after the transfer
	 * falls into the error branch and yields FehlerXML, and a failed store is logged here with the
	 * admin text from msg.
	 */
	private FehlerEnum holeUndBearbeiteTarifEpocheInfo(String vdvServer) {
		FehlerEnum result = FehlerEnum.XmlOderDbFehler;
		DienstListener fromDienst2 = signalManager.fromDienst();
		fromDienst2.currentlyWorkingOn(texts.get(StringKey.FETCH_TARIFEPOCHE));
		Thread.currentThread().setName(texts.get(StringKey.FETCH_TARIFEPOCHE).toString());
		StringBuilder sbParameters = new StringBuilder();
		// Stored tariff epochs supply id and timestamp for each request line. An empty list gives
		// one line with id 0 and the minimal default timestamp.
		List<TarifEpoche> listExistingTarifEpochen = persister.getCurrentlyValidTarifEpoche(vdvServer);
    	 // nur wenn überhaupt Daten in der DB sind, kann auf Aktualität geprüft werden
    	if(listExistingTarifEpochen.isEmpty()){
    		// Keine Tarifepoche in der Tabelle...
    		String s = getESMService().xmlIDZst("TarifEpoche",0,ESMFormat.defaultMinTime());
    		sbParameters.append(s).append("\r\n");
    	}else{
    		// Tarifepochen in der Tabelle: Zst für jede einzelne Epoche aus der DB anfordern
    		for(TarifEpoche tep:listExistingTarifEpochen){
    			String s = getESMService().xmlIDZst("TarifEpoche",tep.getPs(),tep.getZst());
    			sbParameters.append(s).append("\r\n");
    		}
    	}

		// Interrupted before sending: nothing is requested and Exception is returned.
		if (isInterrupted()) {
			protoInterrupt("holeUndBearbeiteTarifEpocheInfo",null);
			return FehlerEnum.Exception;
		}
		if (progressHandler != null) {
			progressHandler.setName(texts.get(StringKey.FETCH_TARIFEPOCHE));
		}
		ESMInit init = ESMInit.getInstance();
		String request = getESMService().xmlTelegrammHTTP(AnfrageTyp.TarifEpocheInfo, sbParameters.toString(),
				init.getVersionStr(), init.getGeraeteID().toString(), vdvServer, commServerHost, commServerPort);
		ResponseObject antwort = getESMService().sendRead(AnfrageTyp.TarifEpocheInfo, commServerHost, commServerPort,
				request, TIMEOUT_CONNECT, TIMEOUT_SEND, TIMEOUT_RECEIVE,
				false,
				progressHandler, msg);
		if (progressHandler != null) {
			progressHandler.setExpectedContentLength(-1);
			progressHandler.setCurrentContentLength(-1);
	    }
		// The interrupt flag is part of the success condition, so an interrupted thread skips
		// storing even with a valid response.
		if (antwort.isHttpStatusOK() && antwort.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok && !isInterrupted()) {
        	fromDienst2.currentlyWorkingOn(texts.get(StringKey.PROCESS_TARIFEPOCHE));
        	msg.setLength(0);
            result = storeTarifInfos(antwort.getContent(),vdvServer);
			if(result!=FehlerEnum.ok_keinFehler){
				protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),"holeUndBearbeiteTarifEpocheInfo",ESMProtokoll.Kenn.NETZ,
						ESMFehler.returnAdminText(msg), ESMProtokoll.Typ.FEHLER,0,vdvServer,null);
			}
		} else {
			String fehlertextAdmin = antwort.getFehlerAdminText();
			// The logged text prefers a non-empty admin text and falls back to the plain error
			// text. msg itself only receives the plain error text, and only when it is empty.
			String fehlertext = fehlertextAdmin!=null&&!fehlertextAdmin.isEmpty()?fehlertextAdmin:antwort.getFehlerText();
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),"holeUndBearbeiteTarifEpocheInfo",ESMProtokoll.Kenn.NETZ,
            		fehlertext, ESMProtokoll.Typ.FEHLER,0,vdvServer,antwort.getException());
			result = FehlerEnum.FehlerXML;
            if (msg.length() == 0) {
                msg.append(antwort.getFehlerText());
            }
        }
		return result;
    } // holeUndBearbeiteTarifEpocheInfo
    
    /**
     * Stops use one parameter line, not one per record. Unlike the other phases, an interrupt
     * before sending returns XmlOderDbFehler instead of Exception.
     */
    private FehlerEnum holeUndBearbeiteHstInfo(String vdvServer) {
        FehlerEnum result = FehlerEnum.XmlOderDbFehler;
        DienstListener fromDienst2 = signalManager.fromDienst();
        fromDienst2.currentlyWorkingOn(texts.get(StringKey.FETCH_HST));
    	Thread.currentThread().setName(texts.get(StringKey.FETCH_HST).toString());
        // The largest stop timestamp stored for this server, sent with id -1, describes the
        // client's state in one line.
        Calendar maxZst = persister.getMaxHstZst(vdvServer);
    	ESMService service = getESMService();
        String parameters;
        parameters = service.xmlIDZst("Hst", -1, maxZst);
        if(isInterrupted()){
        	protoInterrupt("holeUndBearbeiteHstInfo",null);
        	return result;
        } else {
            if(progressHandler!=null){
                progressHandler.setName(texts.get(StringKey.FETCH_HST));
            }
            ESMInit init = ESMInit.getInstance();
			String requestTelegramm = service.xmlTelegrammHTTP(AnfrageTyp.HstInfo, parameters, init.getVersionStr(),
					init.getGeraeteID().toString(), vdvServer, commServerHost, commServerPort);
            ResponseObject antwort = service.sendRead(AnfrageTyp.HstInfo, commServerHost, commServerPort, 
                    requestTelegramm,TIMEOUT_CONNECT, TIMEOUT_SEND, TIMEOUT_RECEIVE,false,
                    progressHandler, msg);
            if(progressHandler!=null){
            	progressHandler.setExpectedContentLength(-1);
            	progressHandler.setCurrentContentLength(-1);
            }
            // Storing needs HTTP ok, a passed formal check and no interrupt. Otherwise the
            // response error is logged and FehlerXML is returned.
            if(antwort.isHttpStatusOK()&&antwort.getFormalePruefungErgebnis()==HttpXmlErgebnisEnum.ok&&!isInterrupted()){
                fromDienst2.currentlyWorkingOn(texts.get(StringKey.PROCESS_HST));
                msg.setLength(0);
                result =  storeHstInfos(antwort.getContent(),vdvServer);
            }else{
            	 String fehlertext;
            	String fehlertextAdmin = antwort.getFehlerAdminText();
            	fehlertext = fehlertextAdmin!=null&&!fehlertextAdmin.isEmpty()?fehlertextAdmin:antwort.getFehlerText();
                protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),"holeUndBearbeiteHstInfo",ESMProtokoll.Kenn.NETZ,
                		fehlertext, ESMProtokoll.Typ.FEHLER,0,vdvServer,antwort.getException());
                result = FehlerEnum.FehlerXML;
                if (msg.length() == 0) {
                   msg.append(antwort.getFehlerText());
                }
            }
        }
        
        return result;
    }

    /**
     * Fetched from the factory on each call. The tariff phase calls it several times, while the
     * other phases keep one reference.
     */
    public ESMService getESMService() {
        return SyteriaFactory.getInstance().getESMService();
    }
    
    /**
     * @param methode
	 */
	private void protoInterrupt(String methode,Exception e) {
        // The log entry includes whatever admin text msg holds at that moment, so an error
        // gathered before the interrupt is preserved.
        protokoll.write(ESMProtokoll.Stufe.IMMER,getClass(),methode,ESMProtokoll.Kenn.NETZ,
        		"Abgebrochen durch Interrupt: "+ ESMFehler.returnAdminText(msg),ESMProtokoll.Typ.FEHLER, e);
	}

	/** Infos zu den Zonen und Preisstufen speichern
     */
    private FehlerEnum storeZoneInfos(String inhalt, String vdvServer) {
    	// Order of work: all price levels of the server are deleted and stored again, then each
    	// zone epoch is stored with its tariff zones and tariff steps (rows of the Preis table).
    	// An interrupt return leaves everything already written in the database as it is.
    	FehlerEnum result;
        try {
        SyteriaZoneEpocheInfoParser parser = new SyteriaZoneEpocheInfoParser(inhalt,vdvServer);
        if (isInterrupted()) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeZoneInfos", FehlerEnum.Exception.name(),
                    "Prozess abgebrochen", "Fehler: Thread wurde abgebrochen (Interrupt)", Integer.valueOf(500),msg);
            result = FehlerEnum.Exception;
            return result;
        } 
        // The delete must succeed before anything is stored. Otherwise result is FehlerDB and all
        // the loops below are skipped.
        if(persister.deleteAllPreisstufen(vdvServer)==DbFehlerEnum.noError) {result = FehlerEnum.ok_keinFehler;} 
        else {result = FehlerEnum.FehlerDB;}
        int anzahl = 0; // Statistik...
        // Stops at the first failing store or when the parser has no more price levels.
        while(result == FehlerEnum.ok_keinFehler) {
            Preisstufe preisStufe = parser.nextPreisstufe();
            if(preisStufe==null){
            	break;
            }
            result = persister.store(preisStufe);
            ++anzahl;
            if (isInterrupted()) {
                ESMFehler.write(this.getClass().getSimpleName(), "storeZoneInfos", FehlerEnum.Exception.name(),
                        "Prozess abgebrochen", "Fehler: Thread wurde abgebrochen (Interrupt) bei Preisstufe "+preisStufe, Integer.valueOf(500),msg);
                result = FehlerEnum.Exception;
                return result;
            } 
        } 
        if (isInterrupted()) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeZoneInfos", FehlerEnum.Exception.name(),
                    "Prozess abgebrochen", "Fehler: Thread wurde abgebrochen (Interrupt)", Integer.valueOf(500),msg);
            result = FehlerEnum.Exception;
            return result;
        } else {
          if(result == FehlerEnum.ok_keinFehler) {
        	  protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(),"storeZoneInfos",ESMProtokoll.Kenn.NETZ,
						anzahl+ " Preisstufen in DB gespeichert." , ESMProtokoll.Typ.MELDUNG, 0,vdvServer, null);
        	  	// Start of the timing measured by the second debug log for each epoch, so that
        	  	// figure is cumulative across epochs.
        	  	Calendar start = ESMFormat.now();
			  	parser.nextPreisstufe();
                // Preis umlegen "PreisPs","TarifzonePsVon", TarifzonePsNach, ZoneEpochePs,
                // PreisstufePs, PreisZst, PreisWegNr, PreisWegText, PreisWegZonen, VdvServerId
                Hashtable<String, Map<String,String>> dataTable = new Hashtable<String, Map<String,String>>();
                FehlerEnum fehlerDbBefehl = FehlerEnum.FehlerDBBefehl;
                DbFehlerEnum err = DbFehlerEnum.noError;
                Map<String,String> dataRow = new HashMap<String,String>(); 
                SyteriaFactory db = SyteriaFactory.getInstance();
                // Next free Preis key, taken once for the whole response and incremented for each
                // new row across all epochs. Example: a next key of 100 with three new steps in
                // the first epoch gives 100 to 102, and the next epoch starts at 103.
                int newLfdPreisPs=(int)persister.getNextPrimaryKey("PreisPs", "Preis");
                while(result == FehlerEnum.ok_keinFehler) {
                    ZoneEpoche zoneEpoche = parser.nextZoneEpoche();
                    if (zoneEpoche == null) break;    
                    // The epoch is stored before its zones. Its final store with the flag set
                    // happens only after zones and steps have been handled.
                    FehlerEnum zoneResult = persister.store(zoneEpoche);
                    // Start preisermittlung					
                    int anzahlZone = 0;
                    // A failure storing a Tarifzone ends the loops for this epoch. The epoch is
                    // then not stored as complete, and the failure ends the outer loop.
                    while(zoneResult == FehlerEnum.ok_keinFehler) {
                        Tarifzone zone = parser.nextTarifzone();
                        if (zone == null) break;
                        zoneResult = persister.store(zone);
                        ++anzahlZone;
                        if (isInterrupted()) {
                            ESMFehler.write(this.getClass().getSimpleName(), "storeZoneInfos", FehlerEnum.Exception.name(),
                                    "Prozess abgebrochen", "Fehler: Thread wurde abgebrochen (Interrupt)", Integer.valueOf(500),msg);
                            result = FehlerEnum.Exception;
                            return result;
                        } 
                    }
                	protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(),"storeZoneInfos",ESMProtokoll.Kenn.NETZ,
                			anzahlZone + " Tarifzonen in DB gespeichert." , ESMProtokoll.Typ.MELDUNG, 0,vdvServer, null);
                    int anzahlStufe = 0;
                    // Runs only if every tariff zone of this epoch was stored. zoneResult is not
                    // changed inside, so the loop ends only when the parser returns null or on
                    // interrupt.
                    while(zoneResult == FehlerEnum.ok_keinFehler) {
                        SyteriaZoneEpocheInfoParser.TarifstufeStorage preisstufe = parser.nextTarifStufe();
                        if (preisstufe == null) break;
                        int idxPreisPr;
                        int lfdPreisPs;                          
                        // Looks up an existing price row for the zone pair, epoch and server.
                        // Single quotes in the server id are doubled as an SQL string literal
                        // requires.
                        StringBuilder sql = new StringBuilder("SELECT PreisPs, PreisStufePs FROM Preis" +
                                " WHERE TarifzonePsVon="+preisstufe.von+ " AND TarifzonePsNach="+preisstufe.nach+
                                " AND ZoneEpochePs="+zoneEpoche.getZoneEpochePs()+" AND VdvServerId='"
                                +String.valueOf(zoneEpoche.getVdvServer()).replace("'", "''")+"'");
						ESMDataReader results = db.open(sql,msg);
						err = results.getLetzterFehler();
                        // A failed query is handled like a missing row, so the step is queued as a
                        // new entry.
                        if (err != DbFehlerEnum.noError) {
                            idxPreisPr = -1;
                            lfdPreisPs = -1;                           
                        } else if(results.read() == DbFehlerEnum.noError) {
                            idxPreisPr = results.getInt("PreisStufePs");
                            lfdPreisPs = results.getInt("PreisPs"); 
                        } else {
                            idxPreisPr = -1;
                            lfdPreisPs = -1;
                        }
						// The reader is closed before the next step opens another one.
						results.close();
                        // New rows are only gathered here and written in one bulk insert after the
                        // epoch's steps. The row's timestamp is the epoch's timestamp.
                        if (lfdPreisPs == -1) {
                            // Neuer Eintrag
                        	dataRow = new HashMap<String,String>();
                        	dataRow.put("PreisPs", ""+(newLfdPreisPs));
                        	dataRow.put("TarifzonePsVon", ""+preisstufe.von);
                        	dataRow.put("TarifzonePsNach", "" + preisstufe.nach);
                        	dataRow.put("ZoneEpochePs", "" + zoneEpoche.getZoneEpochePs());
                        	dataRow.put("PreisstufePs", "" + preisstufe.preisstufeps);
                        	dataRow.put("PreisZst", ESMFormat.datum2SQL(zoneEpoche.getZst(),DatumFormat.DatumZeit));
                        	dataRow.put("PreisWegNr", "" + preisstufe.preisWegNr);
                        	dataRow.put("PreisWegText", ""  + preisstufe.preisWegText);
                        	dataRow.put("PreisWegZonen", "" + preisstufe.preisWegZonen);
                        	dataRow.put("VdvServerId", ""+zoneEpoche.getVdvServer());
                        	dataTable.put(""+newLfdPreisPs, new HashMap<String,String>(dataRow));
							newLfdPreisPs++;
                        } else {
                            // Eintrag updaten..
                            if (idxPreisPr != preisstufe.preisstufeps) {
                                persister.updateTarifstufe(zoneEpoche, lfdPreisPs, preisstufe);
                            }
                        }
                        ++anzahlStufe;
                        if (isInterrupted()) {
                            ESMFehler.write(this.getClass().getSimpleName(), "storeZoneInfos", FehlerEnum.Exception.name(),
                                    "Prozess abgebrochen", "Fehler: Thread wurde abgebrochen (Interrupt)", Integer.valueOf(500),msg);
                            result = FehlerEnum.Exception;
                            return result;
                        }                         
                    }
					Calendar vorInsert = ESMFormat.now();
					// Writes this epoch's new Preis rows in one call and clears the table so the
					// next epoch starts empty. The result of the insert is not checked here.
					db.insertfast("Preis",dataTable);
					dataTable.clear();
					SyteriaLogger.getLogger().d("AAÖ","Diff Gesammtzeit =  " + DateDiff.dateDiff(DateInterval.MILLISECOND, vorInsert, ESMFormat.now()));
					SyteriaLogger.getLogger().d("AAÖ","Diff Gesammtzeit =  " + DateDiff.dateDiff(DateInterval.MILLISECOND, start, ESMFormat.now()));
                	protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(),"storeZoneInfos",ESMProtokoll.Kenn.NETZ,
                			anzahlStufe + " Tarifstufen in DB gespeichert." , ESMProtokoll.Typ.MELDUNG, 0,vdvServer, null);
                    // The epoch is stored with the flag set only when all its zones were stored.
                    // Otherwise the zone error becomes the result and ends the outer loop.
                    result = zoneResult != FehlerEnum.ok_keinFehler ? zoneResult : persister.store(zoneEpoche, true);
                }
            }
        }
        } catch (XmlPullParserException e) {
            // Parse errors are reported with code 103 and other exceptions with code 500. Both
            // write their text to msg for the caller to log.
            ESMFehler.write(this.getClass().getSimpleName(), "storeZoneInfos", FehlerEnum.FehlerXML.name(),
                    e.toString(), "Fehler XML: " + e.toString(), Integer.valueOf(103),msg);
			result = FehlerEnum.FehlerXML;
        } catch (Exception e) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeZoneInfos", FehlerEnum.Exception.name(),
                    e.toString(), "Fehler: " + e.getLocalizedMessage(), Integer.valueOf(500),msg);
			result = FehlerEnum.Exception;
        }
        return result;
    }
  
    /** Tarifepochen speichern
     * 
     * @param inhalt
     * @return
     */
    private FehlerEnum storeTarifInfos(String inhalt, String vdvServer) {
    	// Parses all tariff epochs into a list first and stores them in a single persister call.
    	// The interrupt returns in between write nothing to msg.
    	FehlerEnum result;
        try {
            SyteriaTarifEpocheInfoParser parser = new SyteriaTarifEpocheInfoParser(inhalt,vdvServer);
            if (isInterrupted()) {
                result = FehlerEnum.Exception;
                return result;
            } 
            List<TarifEpoche> listEpochen = parser.getTarifEpochen();
            if (isInterrupted()) {
                result = FehlerEnum.Exception;
                return result;
            }
            result = persister.storeTarifEpochen(listEpochen);
        } catch (XmlPullParserException e) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeTarifInfos", FehlerEnum.FehlerXML.name(),
                    e.toString(), "Fehler XML: " + e.toString(), Integer.valueOf(103),msg);
			result = FehlerEnum.FehlerXML;
        } catch (Exception e) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeTarifInfos", FehlerEnum.Exception.name(),
                    e.toString(), "Fehler: " + e.getLocalizedMessage(), Integer.valueOf(500),msg);
			result = FehlerEnum.Exception;
        }
        return result;
    }
    
    /**
     * @param inhalt
     * @param vdvServer 
     * @return
     */
    private FehlerEnum storeHstInfos(String inhalt, String vdvServer) {
        // Deletes the server's municipalities, stores the received ones, then collects stop zones
        // and stores them in one call, and finally stores every stop. The method's result reflects
        // the most recent store that assigned it.
        FehlerEnum result = FehlerEnum.ok_keinFehler;
        try {
            SyteriaHstInfoParser parser = new SyteriaHstInfoParser(inhalt,vdvServer);
            // The result of the delete is not checked, so storing goes on even if it failed.
            persister.deleteAllGemeinden(vdvServer);
            int anzahlHst = 0;
            int anzahlGemeinde = 0;
            Gemeinde gemeinde;
            while((gemeinde = parser.nextGemeinde()) != null) {
                result = persister.store(gemeinde);
                ++anzahlGemeinde;
            }
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(),"storeHstInfos",ESMProtokoll.Kenn.NETZ,
					anzahlGemeinde+ " Gemeinden in DB gespeichert." , ESMProtokoll.Typ.MELDUNG, 0,vdvServer, null);
            // Zones are collected in memory and handed to the persister in one call.
            List<HstZone> l = new ArrayList<HstZone>();
            HstZone hstZone;
            int anzahlZonen = 0;
            if(result == FehlerEnum.ok_keinFehler && isInterrupted()==false) {
            	parser.getBestaetigung();
                // Collection stops at the end of the data or on interrupt. The list gathered so
                // far is still passed to storeHstZonen.
                while(!isInterrupted()){
                    hstZone = parser.nextHstZone();
                    if(hstZone == null) break;
                    l.add(hstZone);                    
                    ++anzahlZonen;
                }
            }
            // Called whether or not the municipalities were stored. After a failure or interrupt
            // the list is empty.
            persister.storeHstZonen(l);
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(),"storeHstInfos",ESMProtokoll.Kenn.NETZ,
					anzahlZonen+ " HstZonen in DB gespeichert." , ESMProtokoll.Typ.MELDUNG, 0,vdvServer, null);
            if(result == FehlerEnum.ok_keinFehler&& isInterrupted()==false) {
                // Every stop is stored with the timestamp from the parser's confirmation element,
                // not a timestamp of its own.
                Calendar zst = parser.getBestaetigung().getZst();
                Haltestelle hst ;
                while((hst = parser.nextHaltestelle()) != null) {
                    result = persister.store(hst,zst,true);
                    ++anzahlHst;
                }
            }          
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(),"storeHstInfos",ESMProtokoll.Kenn.NETZ,
					anzahlHst + " Haltestellen in DB gespeichert." , ESMProtokoll.Typ.MELDUNG, 0,vdvServer, null); 
        } catch (XmlPullParserException e) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeHstInfos", FehlerEnum.FehlerXML.name(),
                    e.toString(), "Fehler XML: " + e.toString(), Integer.valueOf(103),msg);
            result = FehlerEnum.FehlerXML;
        } catch (Exception ex) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeHstInfos", FehlerEnum.Exception.name(),
                    ex.toString(), "Fehler: " + ex.getLocalizedMessage(), Integer.valueOf(500),msg);
            result = FehlerEnum.Exception;
        }
        return result;
    }
    
	/**
	 * Keys for the display texts passed to the constructor. The FETCH_ keys also name the worker
	 * thread.
	 */
	public enum StringKey{
		FETCH_HST,
		PROCESS_HST,
		FETCH_TARIFEPOCHE,
		PROCESS_TARIFEPOCHE,
		FETCH_ZONEEPOCHE,
		FETCH_FAHRPLAN,
		PROCESS_ZONEEPOCHE,
	}
	/**
	 * Timeouts passed to every sendRead call, in the order connect, send, receive.
	 */
	private final static int TIMEOUT_CONNECT = 20;
	private final static int TIMEOUT_SEND = 40;
	private final static int TIMEOUT_RECEIVE = 5000;
}
