/*
 * Read and write access to the status flags, the last-update time and a lookup by connection type,
 * implemented by Status. In Status, each setter fires a change under the matching PROPERTY_ name.
 * Its setLastDataUpdate keeps the later of the stored and the passed time.
 */
package de.syteria.utils.signal;

import de.syteria.utils.enums.ConnectionType;
import de.syteria.utils.enums.StatusFlag;

import java.util.Date;

public interface StatusProperties {

    public abstract StatusFlag getBluetoothStatus();

    public abstract void setBluetoothStatus(StatusFlag bluetoothStatus);

    public abstract StatusFlag getPrinterStatus();

    public abstract void setPrinterStatus(StatusFlag printerStatus);

	public abstract StatusFlag getPrintoutStatus();

	public abstract void setPrintoutStatus(StatusFlag printoutStatus);

    public abstract StatusFlag getGpsStatus();

    public abstract void setGpsStatus(StatusFlag gpsStatus);

    public abstract StatusFlag getInternetStatus();

    public abstract void setInternetStatus(StatusFlag internetStatus);

    public abstract StatusFlag getServiceStatus();

    public abstract void setServiceStatus(StatusFlag serviceStatus);

    public abstract Date getLastDataUpdate();

    public abstract void setLastDataUpdate(Date lastUpdate);

    /**
     * Status answers this for GPS, internet, service and printer, and throws IllegalStateException
     * for other types.
     */
    public abstract StatusFlag getConnectionStatus(ConnectionType connectionType);

}
