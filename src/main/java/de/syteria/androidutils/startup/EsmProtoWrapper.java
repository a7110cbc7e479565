/*
 * Sends log entries to ESMProto's table path once the factory reports that the database exists,
 * and to the parent fallback logger until then.
 */
package de.syteria.androidutils.startup;

import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.DefaultFallbackESMProtokoll;
import de.syteria.utils.log.ESMProtokoll;

public class EsmProtoWrapper extends DefaultFallbackESMProtokoll {
    /**
     * Latches true: once set, the factory is not asked again.
     */
    private boolean dbIsWritable = false;

    @Override
    public void write(ESMProtokoll.Stufe level, Class<?> caller, String method, ESMProtokoll.Kenn kenn, CharSequence text, ESMProtokoll.Typ typ, int auftragPs, String vdvServerID, ESMProtokoll.Zustand zustand, Throwable throwable) {
        if (isDbWritable()) {
            ESMProto.write(level, caller, method, kenn, text, typ, auftragPs, vdvServerID, zustand, throwable);
        } else {
            super.write(level, caller, method, kenn, text, typ, auftragPs, vdvServerID, zustand, throwable);
        }
    }

    /**
     * While false and a factory exists, asks it on each call; an exception leaves the flag false.
     */
    private boolean isDbWritable() {
        if (!dbIsWritable && SyteriaFactory.getInstance() != null) {
            try {
                dbIsWritable = SyteriaFactory.getInstance().isDatabaseExisting();
            } catch (Exception e) {
                return dbIsWritable;
            }
        }
        return dbIsWritable;
    }

}
