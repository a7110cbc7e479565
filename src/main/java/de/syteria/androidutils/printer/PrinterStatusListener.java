/*
 * Extends the print-result callback with a connection-state callback and an integer Bluetooth
 * status callback, as sent out by PrinterFassade.
 */
package de.syteria.androidutils.printer;

import de.syteria.utils.enums.BluetoothConnectionStatus;

public interface PrinterStatusListener extends PrintResultListener {

    void bluetoothConnectionStatus( BluetoothConnectionStatus status );

    void bluetoothStatus( int status );
}
