/*
 * Scales a fare group's return price and surcharge to a new person count. Both methods divide a
 * base price by the original count if that is positive, otherwise by the current count, then
 * multiply by the new count and round to cents. With no positive count, the unscaled price is
 * returned, or zero when the new count is zero.
 */
package de.syteria.utils.abrechnung;

import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.Fahrkarte;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class TarifPreisRechnerOnAnzahlGeaendert {

    private FG fg;
    private BigDecimal neuePersAnzahl;
    private BigDecimal personanzahlOrig;
    private BigDecimal personAnzahlAktuell;
    
    /**
     * The counts are snapshotted here, while the methods test fg's counts live, so later changes
     * to fg's counts affect only which branch is chosen.
     */
    public TarifPreisRechnerOnAnzahlGeaendert(FG fg, int personenAnzahl){
        this.fg = fg;
        this.neuePersAnzahl = BigDecimal.valueOf(personenAnzahl);
        this.personanzahlOrig = BigDecimal.valueOf(fg.getPersAnzOrig());
        this.personAnzahlAktuell = BigDecimal.valueOf(fg.getPersAnz());
    }
    
    public double calcNewPreisRueck(){
        
        // DECIMAL128 keeps non-terminating quotients from throwing. For example, price 10.00 with
        // original count 3 and new count 2 gives 3.333… × 2 = 6.666…, which rounds HALF_UP to
        // 6.67.
        return ((fg.getPersAnzOrig()>0)?
                (BigDecimal.valueOf(fg.getTarifPreis()).divide(personanzahlOrig, MathContext.DECIMAL128).multiply(neuePersAnzahl).setScale(2, RoundingMode.HALF_UP))
                : ((fg.getPersAnz()>0)?
                        (BigDecimal.valueOf(fg.getPreisRueck()).divide(personAnzahlAktuell, MathContext.DECIMAL128).multiply(neuePersAnzahl).setScale(2, RoundingMode.HALF_UP))
                        :((BigDecimal.ZERO.compareTo(neuePersAnzahl) == 0)?BigDecimal.ZERO:BigDecimal.valueOf(fg.getTarifPreis())))).doubleValue();
    }

    public double calcZuschlagPreis() {
        // Kein Zuschlag vorgesehen
        if(fg.getZuschlag()==Fahrkarte.INVALID)
            return 0d;

        return ((fg.getPersAnzOrig()>0)?
                (BigDecimal.valueOf(fg.getZuschlagPreisOrig()).divide(personanzahlOrig, MathContext.DECIMAL128).multiply(neuePersAnzahl).setScale(2, RoundingMode.HALF_UP))
                :((fg.getPersAnz()>0)?
                        (BigDecimal.valueOf(fg.getZuschlagPreis()).divide(personAnzahlAktuell, MathContext.DECIMAL128).multiply(neuePersAnzahl).setScale(2, RoundingMode.HALF_UP))
                        :((BigDecimal.ZERO.compareTo(neuePersAnzahl) == 0)?BigDecimal.ZERO:BigDecimal.valueOf(fg.getZuschlagPreisOrig())))).doubleValue();
    }
}
