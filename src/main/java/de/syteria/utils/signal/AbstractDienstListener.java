/*
 * Supplies empty bodies for every DienstListener callback, so a subclass overrides only the
 * notifications it needs. It keeps no state and requires no order of calls.
 */
package de.syteria.utils.signal;

import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.StatusArt;
import de.syteria.utils.esmobjects.Verkaeufer;

/**
 * Wenn nur einzelne Methoden verwendet werden sollen, damit sie nicht
 * ein Interface zwangsweise überschreiben
 */
public abstract class AbstractDienstListener implements DienstListener {

	/**
	 * The two auftragGeaendert overloads are independent here. Overriding one does not route calls
	 * made to the other, so a subclass that wants both has to override both.
	 */
	@Override
	public void auftragGeaendert(int auftragP, String vdvS) {}

	@Override
	public void auftragGeaendert(int auftragP, String vdvS, boolean wichtig) {}

	@Override
	public void auftragGeloescht(int auftragP, String vdvS) {}

	@Override
	public void fahrtwunschGeaendert(int fahrtwunschP, int fzP, String vdvS) {}

	@Override
	public void fahrerBestaetigtAuftrag(int auftragP, String vdvS) {}

	@Override
	public void neuerAuftrag(int auftragP, String vdvS) {}

	@Override
	public void statusGeaendert(int prioritaet, String text, StatusArt art) {}

	@Override
	public void neueHaltestellen(int prioritaet, String text) {}

	@Override
	public void fehlerAufgetreten(DiensteFehler df, int prioritaet, String text) {}

	@Override
	public void fehlerBehoben(DiensteFehler df, int prioritaet) {}

	/**
	 * holeDatenRunning and currentlyWorkingOn are the progress callbacks meant for the Activity
	 * panel. They show nothing unless a subclass overrides them.
	 */
	@Override
	public void holeDatenRunning(boolean vorhanden) {} 
	
	@Override
	public void currentlyWorkingOn(CharSequence arbeitet) {}

	@Override
	public void fahrzeugListeAktualisiert(String vdvS) {}

	@Override
	public void anfrageFertig(AnfrageTyp typ) {}

	@Override
	public void verkaeuferangemeldet(Verkaeufer verkaeufer, int prioritaet, String text) {}

	@Override
	public void verkaeuferabgemeldet(Verkaeufer verkaeufer, int prioritaet, String text) {}
}
