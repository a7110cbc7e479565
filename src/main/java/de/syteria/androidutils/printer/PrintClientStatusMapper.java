/*
 * Translates printer callbacks into traffic-light flags on a shared StatusProperties object. Print
 * results set the printout flag, connection states set the printer, printout and Bluetooth flags,
 * and integer Bluetooth codes set the Bluetooth and printer flags. The mapper keeps no state
 * beyond that target object.
 */
package de.syteria.androidutils.printer;

import de.syteria.utils.enums.BluetoothConnectionStatus;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.signal.StatusProperties;

public class PrintClientStatusMapper implements PrinterStatusListener {

    private final StatusProperties status;

    public PrintClientStatusMapper( StatusProperties status ) {
        this.status = status;
    }

    @Override
    public void onDruckStatus( @PrintResultListener.DruckStatus final int result ) {
        switch( result ) {
            case OK_AUSDRUCK_ABGESCHLOSSEN:
            case OK: // Betrieb druckerfähig
                status.setPrintoutStatus( StatusFlag.GREEN );
                break;
            case OK_IMDRUCKPROZESS: // aktuell Druck aktiv
                status.setPrintoutStatus( StatusFlag.YELLOW );
                break;
            // Every other code, including NICHT_INITIALISIERT, turns the printout flag red.
            default: { // Druckerfehler
                status.setPrintoutStatus( StatusFlag.RED );
            }
        }
    }

    @Override
    public void bluetoothConnectionStatus( BluetoothConnectionStatus fehler ) {
        switch( fehler ) {
            case woosimConnectionErfolgreich:
                status.setPrinterStatus( StatusFlag.GREEN );
                status.setPrintoutStatus( StatusFlag.GREEN );
                status.setBluetoothStatus( StatusFlag.GREEN );
                break;
            case gefunden_paired:// Printer-Bluetooth verbunden
                status.setPrinterStatus( StatusFlag.YELLOW );
                status.setPrintoutStatus( StatusFlag.RED );
                status.setBluetoothStatus( StatusFlag.GREEN );
                break;
            case gefunden:
            // These two states only turn the printer flag yellow and leave the Bluetooth and
            // printout flags unchanged.
            case wosimConnectionLost:
                status.setPrinterStatus( StatusFlag.YELLOW );
                break;
            default: { // Bluetooth / keine Verbindung zum Drucker...
                status.setPrinterStatus( StatusFlag.RED );
            }
        }
    }

    @Override
    public void bluetoothStatus( int status ) {
        // Codes outside 1 to 4 change nothing. 1 and 2 turn both flags red, 4 makes Bluetooth
        // yellow and the printer red, and 3 only sets Bluetooth green, leaving the printer flag to
        // the connection callbacks.
        switch( status ) {
            case 1:
            case 2:
                this.status.setPrinterStatus( StatusFlag.RED );
                this.status.setBluetoothStatus( StatusFlag.RED );
                break;
            case 4:
                this.status.setBluetoothStatus( StatusFlag.YELLOW );
                this.status.setPrinterStatus( StatusFlag.RED );
                break;
            case 3:
                this.status.setBluetoothStatus( StatusFlag.GREEN );
                break;
        }
    }
}
