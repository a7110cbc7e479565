/*
 * Receives orders and order deletions from one or more VDV servers, stores them through the
 * persisters and answers each one with a confirmation sent back to the server. neuerAuftrag runs
 * speichereAuftrag, which first checks every booking in pruefeFahrtWuensche and then inserts or
 * updates the order. It then confirms through ASTAuftragOK and notifies the DienstListener when
 * data changed. init stores the executor used by aboLoeschen, deletes existing subscriptions and
 * writes the own and central host rows into the VDVHost table. The database steps of saving and
 * deleting hold a lock on the PersisterFactory singleton.
 */
package de.syteria.utils.fachdienst;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AboPersister;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.TelegrammPersister;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.FKStatus;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.StatusArt;
import de.syteria.utils.enums.VDVCommonFehlerEnum;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.ASTAuftrag;
import de.syteria.utils.esmobjects.ASTBuchung;
import de.syteria.utils.esmobjects.AstFahrkarte;
import de.syteria.utils.esmobjects.AstHalt;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.DienstListener;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefObject;
import de.syteria.utils.vbhelper.ByRefString;
import de.syteria.utils.xml.SyteriaVDVXML;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class VDVCommonImplementation implements VDVCommon {

	// ###################### Variablen ######################
	private static final String	mTAG					= SyteriaFactory.getInstance().TAG()+"_VDVCommonImplementation";

	/**
	 * Client used for both kinds of outgoing request: the order confirmation in ASTAuftragOK and
	 * the subscription deletion requests in aboLoeschen.
	 */
	protected ESMService		service					= SyteriaFactory.getInstance().getESMService();

	private AuftragPersister	auftragPersister		= PersisterFactory.getInstance().getAuftragPersister();
	private TelegrammPersister	telegrammPersister		= PersisterFactory.getInstance().getTelegrammPersister();

	private ESMProtokoll		protokoll				= SyteriaFactory.getInstance().getProtokoll();

	/**
	 * Executor handed in by init. While it is null or shut down, aboLoeschen runs its work on the
	 * calling thread instead.
	 */
	private ExecutorService		service_mExecuter;

	private final SignalManager	signalManager			= SyteriaFactory.getInstance().getSignalManager();
	/**
	 * Listener told about new orders, deleted orders and status changes, each time after the
	 * database write for that change.
	 */
	private final DienstListener fromDienst			= signalManager.fromDienst();



	/**
	 * The confirmation is sent only when saving left fehlerhaft false. The listener is notified
	 * whenever geaendert was set, even if saving reported a database error. A database error
	 * replaces the confirmation result with FehlerDBBefehl. A missing server name while several
	 * servers are configured is only logged for non-preview orders and leaves the result
	 * unchanged.
	 */
	@Override
	public VDVCommonFehlerEnum neuerAuftrag(ASTAuftrag astAuftrag, String vdvServer, ByRefBoolean geaendert) {
		XmlFehlerEnum xmlError = XmlFehlerEnum.ok_keinFehler;
		DbFehlerEnum errorOnReading = DbFehlerEnum.noError;
		VDVCommonFehlerEnum vdvcfe = VDVCommonFehlerEnum.ok_keinFehler;
		ByRefBoolean fehlerhaft = new ByRefBoolean(false);
		String s = astAuftrag.isVorschau() ? "Vorschau " : "";
		int AuftragId = astAuftrag.getAuftragID();
		String text = s + "Auftrag=" + AuftragId + ", Beginn: "
				+ ESMFormat.zeitOnly(astAuftrag.getAuftragBeginn()) + " erhalten. Letzte Dispo des Auftrags:"
				+ ESMFormat.esmZeitDe(astAuftrag.getZst()) + ", FahrtArt:" + astAuftrag.getAuftragArt();
		protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "neuerAuftrag", ESMProtokoll.Kenn.ISDN, text,
				ESMProtokoll.Typ.MELDUNG, AuftragId, vdvServer, null);
		// Locks the factory singleton so this save cannot interleave with the marking step in
		// deleteAuftrag, which locks the same object.
		synchronized (PersisterFactory.getInstance()) {
			errorOnReading = speichereAuftrag(astAuftrag, geaendert, fehlerhaft, vdvServer);
		}

		if (fehlerhaft.isFalse()) {
			VDVCommonFehlerEnum fehlerEnom = sendGeraeteOrFahrerOk(AuftragId, vdvServer);
			vdvcfe = fehlerEnom;
		}
		if (geaendert.isTrue()) {
			fromDienst.neuerAuftrag(AuftragId, vdvServer);
		}
		// The confirmation may already have gone out at this point, yet a database error still
		// turns the return value into FehlerDBBefehl.
		if (DbFehlerEnum.noError != errorOnReading) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "neuerAuftrag", ESMProtokoll.Kenn.PROG, "Fehler beim Empfang: DbFehlerEnum="
					+ String.valueOf(errorOnReading.toString()) + ", XmlFehlerEnum=" + String.valueOf(xmlError), ESMProtokoll.Typ.FEHLER, null);
			return VDVCommonFehlerEnum.FehlerDBBefehl;
		} else if (!astAuftrag.isVorschau() && (ESMInit.getInstance().getVDVServerNames().length > 1)
				&& ((vdvServer == null) || (vdvServer.isEmpty()))) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "neuerAuftrag", ESMProtokoll.Kenn.PROG, 
					"Auftrag " + AuftragId + " hat keinen bekannten VDV-Server!", ESMProtokoll.Typ.FEHLER,
					AuftragId, vdvServer, null);
		}
		return vdvcfe;
	}

	/**
	 * Unknown orders (Auftrag.INVALID) and orders already in status L are left unchanged and do
	 * not set geaendert, but they are still confirmed. Any other order is marked deleted with the
	 * telegram's timestamp, then confirmed, then reported to the listener, in that order. A
	 * database error from the marking step then yields FehlerDBBefehl even though the confirmation
	 * was sent.
	 */
	@Override
	public VDVCommonFehlerEnum deleteAuftrag(AstAuftragLoeschen aal, String vdvServer, ByRefBoolean geaendert) {
		DbFehlerEnum errorOnReading = DbFehlerEnum.noError;
		StringBuilder log = null;
		VDVCommonFehlerEnum vdvcfe = VDVCommonFehlerEnum.ok_keinFehler;
		int auftragID = aal.getAuftragID();
		log = new StringBuilder();
		// prüfen ob der Auftrag unbekannt ist oder schon gelöscht wurde
		Auftrag auftrag = PersisterFactory.getInstance().getAuftragPersister().getAuftragById(auftragID, vdvServer);
		if (auftrag.equals(Auftrag.INVALID)) {
			protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "deleteAuftrag", ESMProtokoll.Kenn.PROG,
					"Auftrag nicht gefunden, ignoriere ASTAuftragLoeschen: " + auftragID, null);
			return sendGeraeteOrFahrerOk(auftragID, vdvServer);
		} else if (auftrag.getAuftragStatus().equals(AuftragStatus.L)) {
			protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "deleteAuftrag", ESMProtokoll.Kenn.PROG,
					"Auftrag ist bereits gelöscht, ignoriere ASTAuftragLoeschen: " + auftragID, null);
			return sendGeraeteOrFahrerOk(auftragID, vdvServer);
		}
		// geaendert is set before the write, so the caller sees a change even when the marking
		// fails.
		geaendert.setValue(true);
		synchronized (PersisterFactory.getInstance()) {
			protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "deleteAuftrag", ESMProtokoll.Kenn.PROG, "Setze Auftrag auf gelöscht. (AuftragID ="
					+ String.valueOf(auftragID) + ")", ESMProtokoll.Typ.MELDUNG, null);
			errorOnReading = telegrammPersister.setzeAuftragAufGeloescht(auftragID, aal.getZst(), vdvServer);
		}
		 // The confirmation goes out whatever the outcome of the marking step.
		 VDVCommonFehlerEnum fehlerEnom = sendGeraeteOrFahrerOk(auftragID, vdvServer);
		 vdvcfe = fehlerEnom;
		 fromDienst.auftragGeloescht(auftragID, vdvServer);

		if (DbFehlerEnum.noError != errorOnReading) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "neuerAuftrag", ESMProtokoll.Kenn.PROG, "Fehler beim Empfang: DbFehlerEnum="
					+ String.valueOf(errorOnReading.toString()) + "\n" + String.valueOf(log), ESMProtokoll.Typ.FEHLER, null);
			return VDVCommonFehlerEnum.FehlerDBBefehl;
		} else if ((ESMInit.getInstance().getVDVServerNames().length > 1) && ((vdvServer == null || vdvServer.isEmpty()))) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "deleteAuftrag", ESMProtokoll.Kenn.PROG, 
					"Auftrag " + auftragID + " hat keinen bekannten VDV-Server!", ESMProtokoll.Typ.FEHLER,
					auftragID, vdvServer, null);
		}
		return vdvcfe;
	}

	/**
	 * Asks the persister whether the driver has accepted the order. It then sends a driver OK when
	 * that is true and a device OK otherwise, always as the implicit variant.
	 */
	private VDVCommonFehlerEnum sendGeraeteOrFahrerOk(int auftragId, String vdvServer) {
		boolean fahrerOk = telegrammPersister.pruefeFahrerOK(auftragId, vdvServer);
		return ASTAuftragOK(auftragId, vdvServer, fahrerOk, false);
	}

	/**
	 * Older bookings of the order are first set to FW status L. Then every booking is checked and,
	 * where it is new, inserted. Only when none of that marked the order faulty is the order row
	 * inserted or updated, together with the ids of orders whose bookings moved to this one. The
	 * returned error comes from the last step that ran, so a booking error is replaced by the
	 * result of insertOrUpdateAuftrag when that still runs.
	 */
	protected DbFehlerEnum speichereAuftrag(ASTAuftrag astAuftrag, ByRefBoolean geaendert, ByRefBoolean fehlerhaft, String vdvServer) {
		DbFehlerEnum dbfe = DbFehlerEnum.noError;
		StringBuilder log;
		telegrammPersister.setzteAlteBuchungenaufFwStatusL(astAuftrag, geaendert, vdvServer);
		ArrayList<Integer> delAuftraege = new ArrayList<Integer>(8);
		dbfe = pruefeFahrtWuensche(vdvServer, astAuftrag, delAuftraege, geaendert, fehlerhaft);
		if (fehlerhaft.isFalse()) {
			log = new StringBuilder();
			dbfe = telegrammPersister.insertOrUpdateAuftrag(astAuftrag, delAuftraege, geaendert, fehlerhaft, vdvServer, log);
		}
		if (dbfe != DbFehlerEnum.noError) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "speichereAuftrag", ESMProtokoll.Kenn.PROG,
					"Fehler beim Speichern des Auftrags: " + dbfe.toString(), ESMProtokoll.Typ.FEHLER, null);

		}
		return dbfe;
	}

	
	/**
	 * Builds the confirmation XML with the order's dispatch time, or the current time when none is
	 * stored, and sends it as a VermOK request to the configured communication server. No response
	 * yields GatewayTimeout. A formally rejected response maps error 204 to AboUnbekannt, 400 to
	 * BadRequest and every other number to Exception. On success the order's higher-level status
	 * becomes DU for a driver OK or G for a device OK, and the company name from the response is
	 * stored.
	 */
	@Override
	public VDVCommonFehlerEnum ASTAuftragOK(int auftragId, String vdvServer, boolean fahrerOk, boolean isAlterParamter) {
		VDVCommonFehlerEnum vdvcfe = VDVCommonFehlerEnum.ok_keinFehler;
		Auftrag auftrag = auftragPersister.getAuftragById(auftragId, vdvServer);
		// Without an order nothing is sent and the result is Exception.
		if (auftrag == null) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "ASTAuftragOK",ESMProtokoll.Kenn.PROG, "Auftrag "+auftragId+" existiert nicht.",
				ESMProtokoll.Typ.FEHLER,auftragId,vdvServer,null);	
			return VDVCommonFehlerEnum.Exception;
		}
		Calendar calendarAuftragVersand = auftrag.getAuftragVersand();
		if (calendarAuftragVersand==null) {  // wenn kein Versanddatum vorhanden ist
			calendarAuftragVersand = ESMFormat.now(); // dann jetzt ansonsten mit AuftragVersand bedienen
		}
		String astAuftragOK = VDVFachdienst.xmlAuftragBestaetigung(auftragId, fahrerOk, true,calendarAuftragVersand );
		// ###################  Sending auftragOkToVermServer ###################
		StringBuilder responseErrorLog = new StringBuilder();
		// jetzt wird ASTAuftragOk gesendet
		ESMInit init = ESMInit.getInstance();
		ResponseObject responseObj = service.sendRead(AnfrageTyp.VermOK, astAuftragOK, vdvServer,
				init.getCommServerHost(), init.getCommServerPort(), init.getVersionStr(), false, null, responseErrorLog);
		
		if (responseObj==null || responseObj.getFormalePruefungErgebnis()==HttpXmlErgebnisEnum.notok) {  // wenn ein fehler bei drm Senden vorliegt
			if (responseObj==null) {
				vdvcfe = VDVCommonFehlerEnum.GatewayTimeout;
				protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "ASTAuftragOK",ESMProtokoll.Kenn.PROG, "Anfrage an "+auftrag.getVdvServer()+" nicht durchgegangen. Fehlerwert: "+vdvcfe,
						ESMProtokoll.Typ.FEHLER,auftragId,vdvServer,null);		
			}
			else {
				switch (responseObj.getFehlernummer()) {
				case 204: // Abo ist nicht im Dienst
					vdvcfe = VDVCommonFehlerEnum.AboUnbekannt;
					// aboLoeschen blocks until the AST subscriptions are removed, so this call
					// returns only after the deletion requests to every affected server have been
					// sent.
					aboLoeschen(DienstKennung.ast); // es werden alle AST-Abos geloescht
					// es wird aber nicht neu angemeldet
					break;
				case 400: // Request nicht lesbar
					vdvcfe = VDVCommonFehlerEnum.BadRequest;
					break;
				default:
					vdvcfe = VDVCommonFehlerEnum.Exception;
					break;
				}
				protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "ASTAuftragOK",ESMProtokoll.Kenn.PROG, "Fehler "+responseObj.getFehlernummer()+" beim Fahrer-OK: "+responseObj.getFehlerText()+" Auftrag: "+auftragId+
						" (VDVServer: "+vdvServer+")",ESMProtokoll.Typ.FEHLER,auftragId,vdvServer,null);	
			}

		}
		else {
			Calendar zeitstempel = ESMFormat.now();
			// Only the driver-OK branch notifies the listener with AUFUEBERSTATUS; the device-OK
			// branch changes the status without notification. The prefix "(implizites) " is logged
			// when isAlterParamter is false, as it is for every call made through
			// sendGeraeteOrFahrerOk.
			if (fahrerOk) { 
				// wenn fahrerok dann Ueberstatus DU, sonst G
				StatusArt statusArt = StatusArt.AUFUEBERSTATUS;
				auftragPersister.setAuftragFahrzeug
						(auftrag, null, auftrag.getAuftragStatus(), AuftragUeberStatus.DU, zeitstempel);
				fromDienst.statusGeaendert(auftragId, vdvServer, statusArt);
				String implizit = isAlterParamter ? "": "(implizites) ";
				protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "ASTAuftragOK",ESMProtokoll.Kenn.PROG, implizit+"Fahrer-OK für Auftrag "+auftragId+
						" an Server "+auftrag.getVdvServer()+" gesendet.",ESMProtokoll.Typ.MELDUNG,auftragId,vdvServer,null);
			}
			else {
				protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "ASTAuftragOK",ESMProtokoll.Kenn.PROG, "Geräte-Ok für Auftrag "+auftragId+
						" an Server "+auftrag.getVdvServer()+" gesendet.",ESMProtokoll.Typ.MELDUNG,auftragId,vdvServer,null);
				auftragPersister.setAuftragFahrzeug
						(auftrag, null, auftrag.getAuftragStatus(), AuftragUeberStatus.G, zeitstempel);
			}
			// Anfrage durchgegangen
			ByRefString unternehmensBez = new ByRefString("");
			// Unternehmensbezeichnung aus der Antwort lesen
			XmlFehlerEnum xmlError = SyteriaVDVXML.xmlLeseAuftragVermOK(responseObj.getContent(), unternehmensBez, responseErrorLog);
			// Reading the company name is done only after the status was already written. A
			// failure here therefore cannot undo the status change.
			if (xmlError == XmlFehlerEnum.ok_keinFehler) {
				auftragPersister.setAuftragUnternBez(auftrag, unternehmensBez.getValue());
			} else {
				// Ein Lesefehler wird nur protokolliert, das Ergebnis bleibt ok
				protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "ASTAuftragOK", ESMProtokoll.Kenn.PROG, String.valueOf(xmlError) + ": "
						+ ESMFehler.returnAnwenderText(responseErrorLog), ESMProtokoll.Typ.FEHLER, null);
				responseErrorLog.setLength(0);
			}
		}
		return vdvcfe;
	}

	/**
	 * Returns true only when a subscription for this service and device exists for the server.
	 * aboID then holds its id, and einrichtungsZst, a non-null Calendar supplied by the caller,
	 * receives the setup time. For DienstKennung.keine aboID stays -1. A negative id from the
	 * database is copied into aboID and gives false. In both cases einrichtungsZst is untouched.
	 * Example: id 42 gives aboID 42 and true; id -1 gives false.
	 */
	@Override
	public boolean isAboVorhanden(
			DienstKennung dienstKennung, 
			String vdvServer, 
			GeraeteId nxId,
			ByRefObject<Long> aboID, 
			Calendar einrichtungsZst) {
		aboID.setObject(-1L);
		StringBuilder log = new StringBuilder();
		AboPersister aboPersister = PersisterFactory.getInstance().getAboPersister();
		if (dienstKennung != DienstKennung.keine) {
			// hier werden aboID, einrichtungsZst per Referenz
			long tempAbo = aboPersister.getAboIdFromDB(dienstKennung, nxId, vdvServer, log);
			aboID.setObject(tempAbo);
			if(tempAbo<0) {
				return false;
			}
			einrichtungsZst.setTime(aboPersister.getAboEinrichtungsZstForAboId(tempAbo, log).getTime());
			return true;
		}
		return false;
	}

	/**
	 * A ParseException from the persister is logged and reported as FKStatus.Fehlerhaft instead of
	 * being thrown.
	 */
	@Override
	public FKStatus fkStatusPruefen(Calendar ab, ByRefInteger fsFehlerDruck, String vdvServerName) {
		try {
			return telegrammPersister.fkStatusPruefen(ab, fsFehlerDruck,vdvServerName);
		} catch (ParseException e) {
			protokoll.write(ESMProtokoll.Stufe.LEVEL1, VDVCommon.class, "fkStatusPruefen",ESMProtokoll.Kenn.PROG,
					"Exception in VDVCommonImplementation.fkStatusPruefen:",ESMProtokoll.Typ.FEHLER,e);
		}
		return FKStatus.Fehlerhaft;
	}

	/**
	 * Each booking is looked up in the FW table by booking id and server name. A row found means a
	 * known booking. If that row belongs to another order, the other order's id goes into
	 * delAuftraege; then the course is updated and the earliest start is tracked. Any other read
	 * result treats the booking as new: its tickets are resolved and inserted, the booking is
	 * inserted, and the boarding and alighting stops are stored. Only the last database result
	 * assigned is returned, and an empty booking list returns noError.
	 */
	public DbFehlerEnum pruefeFahrtWuensche(String vdvServer, ASTAuftrag astAuftrag, List<Integer> delAuftraege, ByRefBoolean geaendert,
			ByRefBoolean fehlerhaft) {
		ESMDataReader esmDataReader;
		DbFehlerEnum dataBaseError;
		StringBuilder log;
		dataBaseError = DbFehlerEnum.noError;
		// Earliest time seen so far, starting at the order begin. Earlier FWAb values or alighting
		// times move it back. Example: begin 10:00 and a stored FWAb of 09:45 give 09:45; an
		// alighting time of 10:30 leaves it there.
		Calendar neuerAbfaheZst = astAuftrag.getAuftragBeginn();
		int auftragId = astAuftrag.getAuftragID();
		List<ASTBuchung> buchungen = astAuftrag.getBuchungen();
		for (ASTBuchung buchung : buchungen) {
			log = new StringBuilder();
			// sqlText doubles quotes in the server name; the booking id is appended without
			// quoting.
			String sql = "SELECT FWAb, AuftragPs FROM FW WHERE FwPs=" + buchung.getBuchungsID() + " AND VdvServerId='" + sqlText(vdvServer) + "'";
			esmDataReader = SyteriaFactory.getInstance().open(sql, log);
			// If opening the query fails, the booking is skipped entirely. The error is kept only
			// until a later booking overwrites it.
			dataBaseError = esmDataReader.getLetzterFehler();
			if (dataBaseError == DbFehlerEnum.noError) {
				dataBaseError = esmDataReader.read();
				AstHalt einstieg = buchung.getEinstieg().getHalt();
				AstHalt ausstieg = buchung.getAusstieg().getHalt();
				if (dataBaseError == DbFehlerEnum.noError) {
					int alterAuftragsWert = esmDataReader.getInt("AuftragPs");
					// A different AuftragPs means the booking moved from another order. Example:
					// stored 17 and incoming 23 add 17 to delAuftraege for insertOrUpdateAuftrag.
					if (alterAuftragsWert != astAuftrag.getAuftragID()) {
						protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "pruefeFahrtWuensche", ESMProtokoll.Kenn.PROG,
								"FW(FWPs = " + buchung.getBuchungsID() + ") umdisponiert. (AuftragPsAlt = " + alterAuftragsWert + "AuftragPsNeu = " + astAuftrag.getAuftragID()
										+ ")", ESMProtokoll.Typ.MELDUNG, null);
						delAuftraege.add(alterAuftragsWert);
					}
					// hier wird der Kurs für die Fahrtwünsche aktualisiert
					telegrammPersister.updateFahrtwunschKurs(buchung, auftragId, vdvServer);
					Calendar neueFahrtwunschAb = null;
					// An unreadable FWAb is only logged; neueFahrtwunschAb stays null and the
					// earliest time is left unchanged.
					try {
						neueFahrtwunschAb = esmDataReader.getDate("FWAb");
					} catch (ParseException pe) {
						protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "pruefeFahrtWuensche", ESMProtokoll.Kenn.PROG, "Fehler in pruefeFahrtWuensche!",
								ESMProtokoll.Typ.FEHLER, pe);
					}
					if ((neueFahrtwunschAb != null) && (neueFahrtwunschAb.before(neuerAbfaheZst))) {
						neuerAbfaheZst.setTimeInMillis(neueFahrtwunschAb.getTimeInMillis());
					}
				} else {
					esmDataReader.close();
					// geaendert becomes true for any new booking, even when its inserts later
					// fail.
					geaendert.setValue(true);
					Iterator<AstFahrkarte> fahrkarten = buchung.iteratorFahrkarte();
					while (fahrkarten.hasNext()) {
						AstFahrkarte astFahrkarte = fahrkarten.next();
						// Preisstufe ermitteln
						astFahrkarte.setPreisstufeps(preisstufeNeu(buchung.getEinstieg().getZeit(), astFahrkarte.getPreisstufenBez(), vdvServer));
						// Fahrkartenprüfung selbst
						astFahrkarte.setFahrkarteps(fahrkarteNeu(buchung.getEinstieg().getZeit(), vdvServer, astFahrkarte.getFahrkarteBez(), false));
						// Optionale Zuschlagssuche
						if (!astFahrkarte.getZuschlagBez().isEmpty()) {
							astFahrkarte.setZuschlagps(fahrkarteNeu(buchung.getEinstieg().getZeit(), vdvServer, astFahrkarte.getZuschlagBez(), true));
						}
						// preisstufeNeu and fahrkarteNeu return -1 on a parse error. A negative id
						// from either skips the ticket after logging and does not set fehlerhaft;
						// only a failing insertFG does.
						if (astFahrkarte.getPreisstufeps() < 0 || astFahrkarte.getFahrkarteps() < 0) {
							protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "NeuerAuftrag", ESMProtokoll.Kenn.PROG,
									"Fehler in Daten Preisstufe oder Fahrkarte", ESMProtokoll.Typ.FEHLER, auftragId, vdvServer, null);
						} else {
							dataBaseError = telegrammPersister.insertFG(buchung.getBuchungsID(), astFahrkarte, einstieg.getHaltTarifzone(), auftragId,
									vdvServer);
							if (dataBaseError != DbFehlerEnum.noError) {
								fehlerhaft.setValue(true);
							}
						}
					}
					// The alighting time of a new booking also pulls the earliest time back.
					if ((buchung.getAusstieg().getZeit().before(neuerAbfaheZst))) {
						neuerAbfaheZst.setTimeInMillis(buchung.getAusstieg().getZeit().getTimeInMillis());
					}
					log.setLength(0);
					// Ziel-Tarifzone aktualisieren, wenn vorhanden
					if (!ausstieg.getHaltTarifzone().isEmpty()) {
						telegrammPersister.updateZielTarifzone(buchung, vdvServer);
					}
					// A failed insert removes the booking again and marks the order as faulty.
					// That stops speichereAuftrag before insertOrUpdateAuftrag.
					dataBaseError = telegrammPersister.insertBuchung(buchung, astAuftrag, vdvServer);
					if (dataBaseError != DbFehlerEnum.noError) {
						protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "NeuerAuftrag.pruefeFahrtWunsch", ESMProtokoll.Kenn.PROG, 
								"Fehler in Daten InsertFW:" + String.valueOf(log), ESMProtokoll.Typ.FEHLER,
								astAuftrag.getAuftragID(), vdvServer, null);
						telegrammPersister.deletebuchung(buchung, vdvServer);
						fehlerhaft.setValue(true);
					} else {
						// Stop rows for boarding and alighting are written only after a successful
						// booking insert. Exceptions there are swallowed by
						// inAusfTabelleSpeichern.
						inAusfTabelleSpeichern(auftragId, vdvServer, einstieg.getAstHaltestelle().getHaltID() , buchung.getEinstieg().getZeit(), einstieg.getHaltLaenge(), einstieg.getHaltBreite()); 
						inAusfTabelleSpeichern(auftragId, vdvServer, ausstieg.getAstHaltestelle().getHaltID(), buchung.getAusstieg().getZeit(), ausstieg.getHaltLaenge(), ausstieg.getHaltBreite());
					}
					// Greift dann, wenn eine der Teil-Transaktionen mit Fehler endet
					if (fehlerhaft.isTrue()) {
						// fehlerhaft stays true for the rest of the loop, so once one booking has
						// failed, every later new booking is also deleted right after its insert.
						telegrammPersister.deletebuchung(buchung, vdvServer);
					}
				}
			}
			esmDataReader.close();
		}
		return dataBaseError;
	}

	/**
	 * Deletes the subscriptions of the given service. Every VDV server that holds one for this
	 * device receives a deletion request, and each response is written to the debug log.
	 * Afterwards old subscriptions are removed from the database whatever the answers were. The
	 * work runs on the executor when one is set and not shut down, otherwise on the calling
	 * thread. In both cases the caller waits until it has finished.
	 */
	@Override
	public void aboLoeschen(DienstKennung dienst) {
		// Cleared when the work has ended; the polling loop below waits on it.
		final AtomicBoolean laeuft = new AtomicBoolean(true);
		Runnable run = () -> {
			AboPersister aboPersister = PersisterFactory.getInstance().getAboPersister();
			ESMInit esmInit = ESMInit.getInstance();
			GeraeteId nullNavigationTempId = esmInit.getGeraeteID();
			List<String> vdvServers = aboPersister.getAboVdvServer(dienst, nullNavigationTempId);
			StringBuilder responseErrorLog = new StringBuilder();
			for (String vdvServerName : vdvServers) {
				String astAuftragProxStelle = VDVFachdienst.createAboDeleteAnfrage(nullNavigationTempId, vdvServerName, dienst).getCompleteRequest();
				// A missing response is skipped without a log entry and the next server is tried.
				ResponseObject responseObj = service.sendRead(AnfrageTyp.AboAnfrage, esmInit.getCommServerHost(), esmInit.getCommServerPort(), astAuftragProxStelle,
						-1, -1,-1, false, null, responseErrorLog);
				if (responseObj != null) {
					SyteriaLogger.getLogger().d(mTAG, "createAboDeleteAnfrage:\n"+
							"Frage:"+responseObj.getRequest()+"\n\n"+
							"Antwort:"+responseObj.getContent());
				}
			}
			aboPersister.deleteOldAbos(); // Merker, Alte Abos werden immer gelöscht
		};
		if (service_mExecuter != null && !service_mExecuter.isShutdown()) {
			service_mExecuter.execute(() -> {
				try {
					run.run();
				} finally {
					laeuft.set(false);
				}
			});
		} else {
			run.run();
			laeuft.set(false);
		}
		// Polls every 100 ms. An interrupt is printed and waiting continues; catching it clears
		// the thread's interrupt status.
		while(laeuft.get()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resolves the price level id for the name at the given time. A ParseException is logged and
	 * yields -1, which pruefeFahrtWuensche treats as invalid ticket data.
	 */
	protected int preisstufeNeu(Calendar ab, String preisStufenbez, String vdvServer) {
		try {
			return telegrammPersister.preisstufeNeu(ab, preisStufenbez, vdvServer);
		} catch (ParseException e) {
			protokoll.write(ESMProtokoll.Stufe.LEVEL1, VDVCommonImplementation.class, "preisstufeNeu",ESMProtokoll.Kenn.PROG,
					"Exception in VDVCommonImplementation.preisstufeNeu:",ESMProtokoll.Typ.FEHLER,e);
		}
		return -1;
	}

	/**
	 * Same contract as preisstufeNeu, -1 on a ParseException. zuschlag is passed through to the
	 * persister, set to true by pruefeFahrtWuensche for supplements.
	 */
	@Override
	public int fahrkarteNeu(Calendar ab, String vdvServer, String fahrkarteBez, boolean zuschlag) {
		try {
			return telegrammPersister.fahrkarteNeu(ab, fahrkarteBez, zuschlag, vdvServer);
		} catch (ParseException e) {
			protokoll.write(ESMProtokoll.Stufe.LEVEL1, VDVCommon.class, "fahrkarteNeu",ESMProtokoll.Kenn.PROG,
					"Exception in VDVCommonImplementation.fahrkarteNeu:",ESMProtokoll.Typ.FEHLER,e);
		}
		return -1;
	}

	/**
	 * Catches every exception and only logs it, so a failed stop row never marks the order as
	 * faulty.
	 */
	private void inAusfTabelleSpeichern(int auftragID, String vdvServer, int haltId, Calendar zeit, double laenge, double breite ) {
		try {
			telegrammPersister.inAusfTabelleSpeichern(auftragID, vdvServer, haltId, zeit,
					laenge, breite);
		} catch (Exception e) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "inAusfTabelleSpeichern",ESMProtokoll.Kenn.PROG,
					"Exception in VDVCommonImplementation.inAusfTabelleSpeichern:",ESMProtokoll.Typ.FEHLER,e);
		}
	}

	/**
	 * Verdoppelt einfache Anführungszeichen für die Verwendung in SQL-Texten.
	 */
	private static String sqlText(String text) {
		// Null stays null, and when concatenated into a statement it becomes the text null inside
		// the quotes. Example: a'b becomes a''b.
		return text == null ? null : text.replace("'", "''");
	}
	
	/**
	 * Methode kann nicht direkt auf da Objekt anwendet werden, sondern stellt mehr einen Initialisierungsblock für den angefragte Dienst dar
	 * 
	 * @param executorService - Falls ein Dienst den Services usw. zur Verfügung stellen will
	 * @param kennung - Dienst, dessen Abos gelöscht werden
	 * @return - Wenn kein Fehler auftritt, wird das Objekt zurückgegeben sonst null
	 */
	public VDVCommon init(ExecutorService executorService, DienstKennung kennung) {
		// Stored first so that the subscription deletion in diensteStart can already use the
		// executor.
		service_mExecuter = executorService;
		StringBuilder log = new StringBuilder();
		VDVCommonFehlerEnum vdvcfe = VDVCommonFehlerEnum.ok_keinFehler;
		// init waits here, because aboLoeschen blocks until the deletion is done, before any host
		// row is written.
		diensteStart(kennung);
		String[] vdvServer = ESMInit.getInstance().getVDVServerNames();
		// Stops at the first server whose host row cannot be written and returns null. Either way
		// the central rows of all servers are updated.
		for (String vdvServerName : vdvServer) {
			vdvcfe = dbSetDevices(vdvServerName, log);
			if (vdvcfe != VDVCommonFehlerEnum.ok_keinFehler) {
				aktualisiereZentrale(ESMInit.getInstance().getVDVServerNames(),log);
				protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "init()",ESMProtokoll.Kenn.NETZ,"VDV konnte nicht gestartet werden!",
						ESMProtokoll.Typ.FEHLER,null);
				return null;
			}
		}
		// Each server gets a row named Zentrale plus its 1-based position in the configured list.
		aktualisiereZentrale(vdvServer, log);
		return this;
	}
	
	/**
	 * Löscht die vorhandenen Abos, was dazuführt das beim nächsten Request sich der Dienst anmelden muss
	 * 
	 * @param kennung - Dienst, dessen Abos gelöscht werden
	 */
	private void diensteStart(DienstKennung kennung) {
		aboLoeschen(kennung);
	}

	/**
	 * Keeps the VDVHost row named 'selbst' in line with this device's id. An existing row with a
	 * different id is updated. A missing row (EOF) is inserted with the default timestamp from
	 * ESMBasis. A matching row leaves sql empty, so nothing is written. A failed open gives
	 * FehlerDBOpen, any other read error FehlerDBRead, and a failed write FehlerDBBefehl.
	 */
	private VDVCommonFehlerEnum dbSetDevices(String vdvServerID, StringBuilder log) {
		VDVCommonFehlerEnum vdvcfe = VDVCommonFehlerEnum.ok_keinFehler;
		DbFehlerEnum dbfe = DbFehlerEnum.noError;
		// Clears the shared log, so only this call's messages remain in it.
		log.setLength(0);
		String sql = "";
		DbFehlerEnum dbError;
		SyteriaFactory syteriaFactory = SyteriaFactory.getInstance();
		sql = "SELECT VDVHostKennung FROM VDVHost WHERE VDVHostBez='selbst'";
		ESMDataReader esmDataReader = syteriaFactory.open(sql, log);
		// select (check server called selbst sql
		DbFehlerEnum letzterError = esmDataReader.getLetzterFehler();
		if (letzterError == DbFehlerEnum.noError) {
			dbfe = esmDataReader.read();
			switch (dbfe) {
			case noError:
				// vorhandenen NX-Server anpassen
				String existingID = esmDataReader.getString("VDVHostKennung").trim();
				if (!ESMInit.getInstance().getGeraeteID().equals(existingID)) {
					sql = "UPDATE VDVHost SET VDVHostKennung='" + ESMInit.getInstance().getGeraeteID() + "' WHERE VDVHostBez='selbst'";
				} else {
					sql = "";
				}
				break;
			case EOF:
				sql = "INSERT INTO VDVHost (VDVHostKennung, VDVHostBez, VDVHostGesperrt, VDVHostKat, VDVHost, VDVHostPort, VDVHostZstDS)"
						+ " VALUES ('" + ESMInit.getInstance().getGeraeteID() + "', 'selbst', 0, 0, '-', 0, "
						+ ESMFormat.datum2SQL(ESMBasis.zstDefault(), DatumFormat.DatumZeit) + ")";
				break;
			default:
				vdvcfe = VDVCommonFehlerEnum.FehlerDBRead;
				log.append(ESMFehler.write(	getClass().getSimpleName(), "dbSetDevices", vdvcfe.toString(),
								"DB-Fehler=" + dbfe.toString() + " sql=" + sql, "DB-Fehler=" + dbfe.toString() + " bei HostDevice", 300));
				break;
			}
		} else {
			vdvcfe = VDVCommonFehlerEnum.FehlerDBOpen;
		}
		// Runs a statement only when one was built and no error occurred. After a failed open, sql
		// still holds the SELECT and the error status keeps it from being run.
		if (!sql.isEmpty() && vdvcfe == VDVCommonFehlerEnum.ok_keinFehler) {
			protokoll.write(ESMProtokoll.Stufe.LEVEL2, VDVCommon.class, "dbSetDevices()",ESMProtokoll.Kenn.PROG,"VDVHost_selbst wird aktualisiert, update oder insert.",
					 null);
			dbError = syteriaFactory.getConn().Befehl(sql, log);
			if (dbError != DbFehlerEnum.noError) {
				vdvcfe = VDVCommonFehlerEnum.FehlerDBBefehl; 
			}
		}
		else {
			protokoll.write(ESMProtokoll.Stufe.LEVEL3, VDVCommon.class, "dbSetDevices()",ESMProtokoll.Kenn.PROG,"VDVHost_selbst ist aktuell, kein update oder insert.",
					 null);		
		}
		esmDataReader.close();
		return vdvcfe;
	}

	/**
	 * Gives each configured server a VDVHost row keyed by its name and named Zentrale followed by
	 * its 1-based index; the second server in the list becomes Zentrale2. Rows with another name
	 * are renamed, missing rows are inserted and matching rows are left alone. After the first
	 * failed open or failed write no further rows are written, though the remaining servers are
	 * still queried.
	 */
	private VDVCommonFehlerEnum aktualisiereZentrale(String[] vdvServer, StringBuilder log) {
		log.setLength(0);
		VDVCommonFehlerEnum vdvcfe = VDVCommonFehlerEnum.ok_keinFehler;
		if (vdvServer.length > 0) {
			for (int i = 0; i < vdvServer.length; i++) {
				final String vdvServerName = vdvServer[i];
				String zentrale = "SELECT VDVHostBez FROM VDVHost WHERE VDVHostKennung='" + sqlText(vdvServerName) + "'";
				ESMDataReader esmDataReader = SyteriaFactory.getInstance().open(zentrale, log);
				// select (check server called selbst sql
				DbFehlerEnum letzterError = esmDataReader.getLetzterFehler();
				DbFehlerEnum dbError = DbFehlerEnum.noError;
				if (letzterError == DbFehlerEnum.noError) {
					dbError = esmDataReader.read();
					if (dbError == DbFehlerEnum.noError) {
						String vdvBez = esmDataReader.getString("VDVHostBez");
						// Example: the server at index 0 expects Zentrale1. A row named Zentrale3
						// for that server is renamed.
						if (!vdvBez.equals("Zentrale"+(i+1))) {
							zentrale = "UPDATE VDVHost SET VDVHostBez='Zentrale"+(i+1)+"' WHERE VDVHostKennung='"+sqlText(vdvServerName)+"'" ;
						} else {
							zentrale = "";
						}
					} else if (dbError == DbFehlerEnum.EOF) {
						zentrale = "INSERT INTO VDVHost (VDVHostKennung, VDVHostBez, VDVHostGesperrt, VDVHostKat, VDVHost, VDVHostPort, VDVHostZstDS)"
								+ " VALUES ('" + sqlText(vdvServerName) + "', 'Zentrale"+(i+1)+"', 0, 0, '-', 0, "
								+ ESMFormat.datum2SQL(ESMBasis.zstDefault(), DatumFormat.DatumZeit) + ")";
					} else {
						// An unexpected read result only adds to the log and leaves vdvcfe
						// unchanged, so the remaining servers can still be written.
						log.append(ESMFehler.write("VDVCommonImplementation", "dbSetDevices", vdvcfe.toString(), "DB-Fehler=" + dbError.toString() + " sql="
								, "DB-Fehler=" + dbError + " bei HostDevice Zentrale", 300));
						zentrale = "";
					}
				} else {
					vdvcfe = VDVCommonFehlerEnum.FehlerDBOpen;
				}
				if (!zentrale.isEmpty() && vdvcfe == VDVCommonFehlerEnum.ok_keinFehler) {
					protokoll.write(ESMProtokoll.Stufe.LEVEL3, VDVCommon.class, "aktualisiereZentrale()",ESMProtokoll.Kenn.PROG,
							"Zentrale "+vdvServerName+ " ist nicht aktuell ==> update oder insert.",
							 null);
					dbError = SyteriaFactory.getInstance().getConn().Befehl(zentrale, log);
					if (dbError != DbFehlerEnum.noError) {
						vdvcfe = VDVCommonFehlerEnum.FehlerDBBefehl;
					}
				}
				else {
					protokoll.write(ESMProtokoll.Stufe.LEVEL3, VDVCommon.class, "aktualisiereZentrale()",ESMProtokoll.Kenn.PROG,
							"Zentrale "+vdvServerName+ " ist aktuell, kein update oder insert.",
							 null);
				}
					esmDataReader.close();
			}
		}
		return vdvcfe;
	}

	/**
	 * Holds the timestamp used as VDVHostZstDS when host rows are inserted. It starts as
	 * ESMFormat.defaultMinTime() and can be replaced through setZstDefault. The private
	 * constructor prevents instances.
	 */
	public static class ESMBasis {

		/**
		 * Shared by all callers; zstDefault hands out this same object rather than a copy.
		 */
		private static Calendar mZstDefault = ESMFormat.defaultMinTime();

		private ESMBasis() {
		}

		public static Calendar zstDefault() {
			return mZstDefault;
		}

		/**
		 * Replaces the in-memory default with zst and stamps the given server's row with the
		 * current time. The result of the database command is not passed back to the caller.
		 */
		public static void setZstDefault(String vdvServerName, Calendar zst) {
			StringBuilder log = new StringBuilder();
			mZstDefault = zst;
			String zstStr = "UPDATE VDVHost SET VDVHostZstDS=" + ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.DatumZeit) + " WHERE VDVHostKennung='"
					+ sqlText(vdvServerName) + "'";
			SyteriaFactory.getInstance().getConn().Befehl(zstStr, log);
		}

	}

}
