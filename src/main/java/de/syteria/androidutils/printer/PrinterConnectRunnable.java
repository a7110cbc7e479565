/*
 * Background task that asks the PrinterFassade instance to connect the printer and logs the
 * resulting connection state, together with the auftragPs and vdvServer values it was given. If
 * the facade is not available yet, getInstance throws IllegalStateException, which is caught and
 * logged at level IMMER instead of ending the thread.
 */
package de.syteria.androidutils.printer;

import de.syteria.utils.enums.BluetoothConnectionStatus;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;

public class PrinterConnectRunnable implements Runnable {

    private final int auftragPs;
    private final String vdvServer;
    /**
     * Resolved when the object is constructed, so SyteriaFactory must be initialised before then.
     */
    private final ESMProtokoll protokoll =
       SyteriaFactory.getInstance().getProtokoll();

    public PrinterConnectRunnable( final int auftragPs, final String vdvServer ) {
        this.auftragPs = auftragPs;
        this.vdvServer = vdvServer;
    }

    @Override
    public void run() {
        try {
            // connectPrinter is synchronized and only tries to connect when no connection is
            // cached, so running this task repeatedly while connected just returns the cached
            // state.
            final BluetoothConnectionStatus result =
               PrinterFassade.getInstance().connectPrinter();
            protokoll.write( Stufe.LEVEL1, getClass(),
                             "tryToReconnectPrinter", Kenn.PROG,
                             "Ergebnis beim Versuch Drucker (neu) zu verbinden: "
                             + result,
                             Typ.MELDUNG, auftragPs, vdvServer, null );
        } catch( final IllegalStateException e ) {
            protokoll.write( Stufe.IMMER, getClass(),
                             "tryToReconnectPrinter", Kenn.PROG,
                             "IllegalStateException beim Versuch Drucker (neu) zu verbinden!",
                             Typ.MELDUNG, auftragPs, vdvServer, e );
        }

    }
}
