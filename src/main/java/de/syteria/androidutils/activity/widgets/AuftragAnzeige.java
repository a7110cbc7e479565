package de.syteria.androidutils.activity.widgets;

import android.view.ViewGroup;
import android.widget.TextView;

/** Hilfsklasse, um die Anzeige der Auftragsanzahl leicht managen zu können.
 * <br>
 * Sie enthält lediglich eine interne Referenz auf das {@link TextView} und erlaubt 
 * es, die Darstellung über übergebene Formatierungsstrings zu nutzen.
 */
public class AuftragAnzeige {
	TextView anzahl;
	ViewGroup parent;
		
	private final String auftragAnzahlString;
	
	private final String auftragAnzahlUnbestaetigtString;
	
	/** nimmt Referenzen auf das {@link ViewGroup} und das {@link TextView} auf, 
	 * das angezeigt werden soll. 
	 * @param anzahl Anzeige des TextViews
	 * @param parent Parent, in dem das TextView liegt
	 * @param auftragAnzahlString I: Formatierungsstring (int) für die Anzahl
	 * @param auftragAnzahlUnbestaetigtString I: Formatierungsstring (2 int) für die Anzahl unbestaetigter
	 */
	public AuftragAnzeige(TextView anzahl, ViewGroup parent, 
			String auftragAnzahlString, 
			String auftragAnzahlUnbestaetigtString
			){
		this.anzahl=anzahl;
		this.parent=parent;
		
		this.auftragAnzahlString=auftragAnzahlString;
		this.auftragAnzahlUnbestaetigtString=auftragAnzahlUnbestaetigtString;
	}
	
	/**
	 * @param anzahl Gesamtanzahl der Aufträge
	 * @param unconfAnzahl Anzahl der unbestätigten Aufträge
	 * 
	 */
	public final void setAuftragAnzahl(int anzahl, int unconfAnzahl) {
		// Falls back to the single-count display when the text view or the two-value format is
		// missing. unconfAnzahl is then dropped.
		if( this.anzahl==null || auftragAnzahlUnbestaetigtString==null ) { //FALLBACK
			setAuftragAnzahl(anzahl);
		} else {
			// The format receives the total first and the unconfirmed count second, and uses the
			// default locale.
			this.anzahl.setText( 
				String.format(auftragAnzahlUnbestaetigtString, anzahl, unconfAnzahl)
			);
		}
	}
	
	/**
	 * @param aktuellAnzahl Gesamtanzahl der Aufträge
	 */
	public final void setAuftragAnzahl(int aktuellAnzahl) {

		// Without a text view or a format string nothing is set, and the previous text stays.
		if( anzahl!=null && auftragAnzahlString!=null ) {		
			anzahl.setText( 
					String.format(auftragAnzahlString, aktuellAnzahl)
					);
		}
	}
	
	public void setBackgroundResource(int redxml) {
		// A missing parent makes this a no-op.
		if(parent!=null) parent.setBackgroundResource(redxml);
	}
}
