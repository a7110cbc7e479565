/*
 * Looks up the newest InitZst timestamp in the Init table and substitutes ESMFormat.defaultMinTime
 * whenever no usable value is found.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.text.ParseException;
import java.util.Calendar;

public class ServicePersister {
    // Logging
    private static final String mTAG = SyteriaFactory.getInstance().TAG() + "_ServicePersister";

    /**
     *  erforderlichenfalls wird hier defaultMinTime zurückgereicht
     */
    public Calendar getLastInitUpdate(StringBuilder msg) {
        Calendar result = ESMFormat.defaultMinTime();
        String sql = "SELECT Max(InitZst) AS InitZst FROM Init";
        ESMDataReader rdr = SyteriaFactory.getInstance().open(sql, msg);

        // The default stays in place on a failed open, on no row, or on a NULL maximum when Init
        // is empty. It also stays on a ParseException, which is logged before result is assigned.
        // Errors from open go into the caller's msg, which is not cleared here.
        if( (DbFehlerEnum.noError == rdr.getLetzterFehler()) && (DbFehlerEnum.noError == rdr.read()) ) {
            try {
                result = rdr.getDate("InitZst");

                if(result==null) {
                    result = ESMFormat.defaultMinTime();
                }
            } catch (ParseException e) {
                SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "getLastInitUpdate", ESMProtokoll.Kenn.PROG, "Fehler in getLastInitUpdate!", ESMProtokoll.Typ.FEHLER, e);
            }
        }

        rdr.close();

        return result;
    }
}
