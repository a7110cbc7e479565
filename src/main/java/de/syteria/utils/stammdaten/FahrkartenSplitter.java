/*
 * Splits each multi-person ticket row of a non-Abbringer FW into single-person rows with evenly
 * divided tariff and surcharge. The persister supplies the FW's rows and its highest running
 * number. New rows are inserted one at a time with fresh numbers, and the original row is then
 * updated to one person, so a group of n ends as n rows.
 */
package de.syteria.utils.stammdaten;

import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Teilt die Gruppenfahrscheine eines FW (außer bei Abbringern) in Einzelfahrscheine auf
 * und verteilt Tarif- und Zuschlagspreis gleichmäßig auf die einzelnen Personen.
 */
public class FahrkartenSplitter {
	
	private FahrtwunschPersister fwPersister;

	public FahrkartenSplitter(FahrtwunschPersister fwPersister) {
		this.fwPersister = fwPersister;
	}
	
	public void splitFahrkarten(FW fw) {
		if(!fw.isAbbringer()) {
			List<FG> fahrkarten = fwPersister.getFahrkartenForFW(fw);
			int lfdNr = fwPersister.getMaxLfdNrForFW(fw);
			// New numbers go above the current maximum but never below 101: a maximum of 5 gives
			// 101, and 104 gives 105.
			lfdNr = ( (lfdNr>100)? lfdNr+1 : 101 );
			for(FG fg : fahrkarten) {
				if(fg.getPersAnz() > 1) {
					BigDecimal persAnz = BigDecimal.valueOf( (double)fg.getPersAnz() );
					BigDecimal tarif = BigDecimal.valueOf( fg.getTarifPreis() );
					BigDecimal zuschlag = BigDecimal.valueOf( fg.getZuschlagPreis() );
					
					double newTarif;
					double newZuschlag;
					
					try {
						// divide without a scale throws ArithmeticException when the quotient has
						// no finite decimal form. For example, 10.0 / 3.0 throws, while 12.0 / 3.0
						// gives exactly 4.
						newTarif = tarif.divide( persAnz ).doubleValue();
						newZuschlag = zuschlag.divide( persAnz ).doubleValue();
						
					} catch(ArithmeticException ae) {
						SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.IMMER,
							getClass(), "splitFahrkarten",
							ESMProtokoll.Kenn.PROG, "Kann f\u00fcr FWPs="+fg.getFwPs()+
							", FgLfdNr="+fg.getLfdNr()+" den Preis oder Zuschlag nicht teilen! "
							+"TarifPreis="+tarif+"; ZuschlagPreis="+zuschlag+"; PersAnz="+persAnz,
							ESMProtokoll.Typ.FEHLER,
							fw.getAuftragPs(), fw.getVdvServer(), ae);
						
						// After logging, the fallback rounds to two places, so 10.0 / 3.0 becomes
						// 3.33 per person.
						newTarif = tarif.divide( persAnz, 2, RoundingMode.HALF_UP).doubleValue();
						newZuschlag = zuschlag.divide( persAnz, 2, RoundingMode.HALF_UP).doubleValue();
					}
					
					// Any negative surcharge share is replaced by -1.0.
					if(newZuschlag<0) newZuschlag=-1.0;
					
					// Runs persAnz − 1 times, because the original row covers the remaining
					// person; lfdNr keeps counting across all groups of the FW.
					for(int i=1;i<fg.getPersAnz();i++) {
						FG f1 = new FG.Build(fg).
							setFGTarifPreis(newTarif).
							setFGPreisRueck(newTarif).
							setZuschlagPreis(newZuschlag).
							setPersonenAnzahl(1).
							setPersonenAnzahlOrig(0).
							setLfdNr(lfdNr).
							build();
						fwPersister.insertFG(f1);
						lfdNr++;
					}
					
					FG f1 = new FG.Build(fg).
						setFGPreisRueck(newTarif).
						setZuschlagPreis(newZuschlag).
						setPersonenAnzahl(1).
						build();
					fwPersister.updateFGPersAnzPreiseAndLfdNr(f1);
				}
			}
		}
	}
}
