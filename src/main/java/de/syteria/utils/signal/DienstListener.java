package de.syteria.utils.signal;

import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.StatusArt;
import de.syteria.utils.esmobjects.Verkaeufer;

/**
 * Service events for listeners. AbstractDienstListener supplies empty defaults.
 */
public interface DienstListener {

    void auftragGeaendert(int auftragPs, String vdvServiceId);

	/**
	 * Dieser Änderungsaufruf muss noch nicht bedeuten, dass der Auftrag schon fertig vorbereitet ist.<br>
	 * Diese Info darüber, ob der Auftrag schon fertig ist wartet zum Beispiel auf die Regionen-Daten (Haltestellen).
	 */
	void auftragGeaendert(int auftragPs, String vdvServiceId, boolean auftragIstFertig);

    void auftragGeloescht(int auftragPs, String vdvServiceId);

    void fahrtwunschGeaendert(int fahrtwunschPs, int auftragPs, String vdvServiceId);

	void fahrerBestaetigtAuftrag(int auftragPs, String vdvServiceId);

    void neuerAuftrag(int auftragPs, String vdvServiceId);

	void statusGeaendert(int id, String vdvServiceId, StatusArt statusArt);

	void neueHaltestellen(int id, String vdvServiceId);

	void fehlerAufgetreten(DiensteFehler fehler, int hineinLaufId, String vdvServiceId);

	/**
	 * Unlike fehlerAufgetreten, this has no service id, so a cleared error can be matched only by
	 * fehler and hineinLaufId.
	 */
	void fehlerBehoben(DiensteFehler fehler, int hineinLaufId);

	/**
	 * Use this method only on unspecific states, that need visualisation on Activity-Panel
	 */
	void holeDatenRunning(boolean vorhanden);
	/**
	 * Use this method only on unspecific states, that need visualisation on Activity-Panel
	 */
	void currentlyWorkingOn(CharSequence textToShow);

	void fahrzeugListeAktualisiert(String vdvServiceId);

	void anfrageFertig(AnfrageTyp typ);

    /**
     * Login and logout carry the same parameters, so listeners can pair them by verkaeufer.
     */
    void verkaeuferangemeldet(Verkaeufer verkaeufer, int id, String vdvServiceId);

    void verkaeuferabgemeldet(Verkaeufer verkaeufer, int id, String vdvServiceId);

}
