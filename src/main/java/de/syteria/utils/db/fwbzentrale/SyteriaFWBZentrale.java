/*
 * Determines the price level for a trip between start and destination tariff zones. The public
 * entry point first asks the PreisPersister directly. Only if that yields INVALID and the init
 * value PPC_PreisstufeAuto is above zero does it retry with automatic tariff zones, using that
 * value as their priority. The result can still be INVALID when every lookup fails.
 */
package de.syteria.utils.db.fwbzentrale;

import de.syteria.utils.db.PreisPersister;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.math.BigDecimal;
import java.util.List;

public class SyteriaFWBZentrale {
    /**
     * Source of every price level lookup; set once by the constructor.
     */
    private PreisPersister preisPersister;

    public SyteriaFWBZentrale(PreisPersister preisPersister) {
        this.preisPersister = preisPersister;
    }

    public Preisstufe bestimmePreisstufe(List<Tarifzone> _zonenVon, List<Tarifzone> _zonenNach, Integer _gueltigPs) {
        Preisstufe ps;
        ps = this.dbPreisstufeAllgemein(_zonenVon, _zonenNach, _gueltigPs);
        return ps;
    }

    private Preisstufe dbPreisstufeAllgemein(List<Tarifzone> zonenVon, List<Tarifzone> zonenNach, Integer gueltigPs) {
        Preisstufe preisstufe;

        /*
         * Preisstufe aus DB holen
         */
        preisstufe = preisPersister.getPreisstufe(zonenVon,zonenNach, gueltigPs);

        // Example: with PPC_PreisstufeAuto unset, the holder keeps its start value 0, no automatic
        // attempt is made and INVALID is returned.
        if (Preisstufe.INVALID.isEqual(preisstufe)) {
            ByRefInteger autoTarifzoneVon = new ByRefInteger(0);
            GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_PreisstufeAuto, autoTarifzoneVon);
            if (autoTarifzoneVon.getValue() > 0) {
                preisstufe = preisstufeAuto(zonenVon, zonenNach, autoTarifzoneVon, gueltigPs);
            }
        }

        return preisstufe;
    }

    /**
     * Automatisch eine Preisstufe ermitteln.
     * <p>
     * Versucht nacheinander die automatischen Tarifzonen für Start, Ziel und beide zusammen.
     *
     * @return {@link Preisstufe#INVALID}, falls keine Preisstufe gefunden wurde
     */
    private Preisstufe preisstufeAuto(List<Tarifzone> zonenVon, List<Tarifzone> zonenNach, ByRefInteger autoTarifzoneVon, Integer gueltigPs) {
        // Starting as INVALID makes the first lookup always run; each later lookup runs only while
        // the result is still INVALID.
        Preisstufe preisstufe = Preisstufe.INVALID;
        @SuppressWarnings("UnnecessaryBoxing")
        BigDecimal autoTarifzonePrio = BigDecimal.valueOf(autoTarifzoneVon.getValue());
        // Both auto lists are computed up front, even when the later lookups are not reached.
        List<Tarifzone> autoZonenVon = Tarifzone.getAutoTarifzone(zonenVon, autoTarifzonePrio);
        List<Tarifzone> autoZonenNach = Tarifzone.getAutoTarifzone(zonenNach, autoTarifzonePrio);

        if (Preisstufe.INVALID.isEqual(preisstufe)) {
            // Order of attempts: auto start zones with the real destination, then the real start
            // with auto destination zones, then both auto; the first valid result wins.
            preisstufe = preisPersister.getPreisstufe(autoZonenVon, zonenNach, gueltigPs);
        }
        if (Preisstufe.INVALID.isEqual(preisstufe)) {
            preisstufe = preisPersister.getPreisstufe(zonenVon, autoZonenNach, gueltigPs);
        }
        if (Preisstufe.INVALID.isEqual(preisstufe)) {
            preisstufe = preisPersister.getPreisstufe(autoZonenVon, autoZonenNach, gueltigPs);
        }

        return preisstufe;
    }
    /**
     * Sonderfall Preisstufen bestimmen.
     *
     * @return immer {@link Preisstufe#INVALID}
     */
    private Preisstufe getPreisstufeSpezialFall() {
        return Preisstufe.INVALID;
    }
}
