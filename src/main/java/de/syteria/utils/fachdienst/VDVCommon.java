package de.syteria.utils.fachdienst;

import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.FKStatus;
import de.syteria.utils.enums.VDVCommonFehlerEnum;
import de.syteria.utils.esmobjects.ASTAuftrag;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefObject;

import java.util.Calendar;

/**
 * Calls to the VDV server named by vdvServer. Errors come back as VDVCommonFehlerEnum, and success
 * flags or found values come back through the ByRef out-parameters.
 */
public interface VDVCommon {

	/**
	 * Neuer Auftrag
	 * 
	 * @param ast ASTAuftrag objekt
	 * @param erfolgreich gibt Erfolg zurueck
	 * @return Fehlercode
	 */
	VDVCommonFehlerEnum neuerAuftrag(ASTAuftrag ast, String vdvServer, ByRefBoolean erfolgreich);

	/**
	 * Astauftrag loeschen
	 *	 
	 * @param auftragLoeschen das Objekt
	 * @param erfolgreich gibt Erfolg zurueck
	 * @return Rueckgabe vom Server
	 */
	VDVCommonFehlerEnum deleteAuftrag(AstAuftragLoeschen auftragLoeschen, String vdvServer, ByRefBoolean erfolgreich);
	/**
	 * Auftrag quittieren
	 *
	 * @param auftragPs PS des neuen Auftrags
	 * @param aktiv auf false, wenn Auftrag in zu ferner Zukunft liegt
	 * @param direkt wenn true, direkt den Status ohne wiederanmeldung auf OK -> benötigt kein Anstossen nach "quittieren" aus dem Menu heraus
	 * 
	 * @return Fehlercode
	 */
	VDVCommonFehlerEnum ASTAuftragOK(int auftragPs, String vdvServer, boolean direkt, boolean aktiv);
	/**
	 * Abfrage, ob fuer die DienstKennung ein Abo vorhanden ist
	 *	 
	 * @param dienstKennung DienstKennung
	 * @return true, wenn Abo vorhanden
	 */
	boolean isAboVorhanden(DienstKennung dienstKennung, String vdvServer, GeraeteId geraeteId, ByRefObject<Long> firstFreeDk, Calendar zst);
	/**
	 * Removes the subscription for this DienstKennung and reports no result.
	 */
	void aboLoeschen(DienstKennung dk);
	/**
	 * Fahrkartenstatus pruefen
	 * 
	 * @return Status der Fahrkarte
	 */
	FKStatus fkStatusPruefen(Calendar zst, ByRefInteger auftragpsExtern, String vdvServer);
	/**
	 * Fahrkarte SYTERIA Anruf
	 */
	int fahrkarteNeu(Calendar zst, String vdvServer, String token, boolean solArrPlusZst);

}
