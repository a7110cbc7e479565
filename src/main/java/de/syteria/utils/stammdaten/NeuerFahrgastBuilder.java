/*
 * Creates single-person passenger rows copied from a template, numbered consecutively from 201 or
 * from one past the highest existing number, whichever is larger.
 */
package de.syteria.utils.stammdaten;

import de.syteria.utils.esmobjects.FG;

import java.util.List;

public class NeuerFahrgastBuilder {
	
	private int lfdNrNeu;
	private FG vorlage;

	public NeuerFahrgastBuilder(List<FG> fahrgaeste, FG fgVorlage) 
			throws IllegalStateException {
		
		vorlage = fgVorlage;
		
		setNewLfdNr(fahrgaeste);
	}
	
	private void setNewLfdNr(List<FG> fahrgaeste) {
		lfdNrNeu = 201;
		for(FG fg : fahrgaeste) {
			// Existing numbers 5, 203 and 210 give 211; with none at or above 201, numbering
			// starts at 201.
			if(fg.getLfdNr()>=lfdNrNeu) lfdNrNeu = fg.getLfdNr()+1;
		}
	}
	
	public FG generateNeueFG() {
		FG f1 = new FG.Build(vorlage).
				setPersonenAnzahlOrig(0).
				setPersonenAnzahl(1).
				setFahrkartePsOrig( Math.abs(vorlage.getFahrkartePsOrig()) ).
				setZuschlagPsOrig( Math.abs(vorlage.getZuschlagPsOrig()) ).
				setFkDruckZstFahrkarte(null).
				setFkDruckZstZuschlag(null).
				setFgGepaeck("").
				setLfdNr( lfdNrNeu ).
				build();
		// Each call uses up a number, so repeated calls never repeat one.
		lfdNrNeu++;
		return f1;
	}
}
