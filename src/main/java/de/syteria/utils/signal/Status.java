/*
 * Holds the current flags for GPS, internet, service, Bluetooth, printer and printout, plus the
 * time of the last data update. It reports changes to PropertyChangeListeners under the PROPERTY_
 * names. Instances come only from Builder, which refuses to build unless all seven values are set,
 * and each instance takes a sequence id. Getters and setters lock the instance, and setters fire
 * their events while still holding that lock. shutdown sets pcs to null, yet the setters and
 * toString use pcs directly, so shutdown must be the last call.
 */
package de.syteria.utils.signal;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.ConnectionType;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

/**
 * Status-Objekt fuer die Anzeige des Status von Service, Internet, Gps,
 * Bluetooth und Drucker sowie der letzten Datenaktualisierung
 * 
 */
public class Status implements StatusProperties {
	public static final String PROPERTY_LAST_UPDATE = "PROPERTY_lastDataUpdateStatus";
	public static final String PROPERTY_GPS = "PROPERTY_GPS_gpsStatus";
	public static final String PROPERTY_INTERNET = "PROPERTY_internetStatus";
	public static final String PROPERTY_SERVICE = "PROPERTY_serviceStatus";
	public static final String PROPERTY_BLUETOOTH = "PROPERTY_bluetoothStatus";
	public static final String PROPERTY_PRINTER = "PROPERTY_WoosimPrinterStatus";
	public static final String PROPERTY_PRINTOUT = "PROPERTY_ImagePrintoutStatus";

	/**
	 * The counter starts at 1. Each construction takes its current value and then increments it,
	 * so ids run 1, 2, 3 in the order of construction.
	 */
	private static int identifier = 1;

	/**
	 * Because id is part of equals and hashCode, two instances with identical flags and dates
	 * still differ.
	 */
	private int id;
	private StatusFlag gpsStatus;
	private StatusFlag internetStatus;
	private Date lastDataUpdate;
	private StatusFlag serviceStatus;
	private StatusFlag bluetoothStatus;
	private StatusFlag printerStatus;
	private StatusFlag printoutStatus;
	private PropertyChangeSupport pcs;

	private Status(Builder builder) {
		this.gpsStatus = builder.gpsStatus;
		this.internetStatus = builder.internetStatus;
		this.lastDataUpdate = builder.lastDataUpdate;
		this.serviceStatus = builder.serviceStatus;
		this.bluetoothStatus = builder.bluetooth;
		this.printerStatus = builder.printer;
		this.printoutStatus = builder.printout;
		pcs = new PropertyChangeSupport(this);
		this.id = identifier++;
	}

	public static class Builder {
        private StatusFlag printout = null;
		private StatusFlag printer = null;
		private StatusFlag bluetooth = null;
		private StatusFlag serviceStatus = null;
		private StatusFlag gpsStatus = null;
		private StatusFlag internetStatus = null;
		private Date lastDataUpdate = null;

		public Builder() {
		}

		public Builder gpsStatus(StatusFlag status) {
			this.gpsStatus = status;
			return this;
		}

		public Builder internetStatus(StatusFlag status) {
			this.internetStatus = status;
			return this;
		}

		public Builder lastDataUpdate(Date lastUpdate) {
			this.lastDataUpdate = lastUpdate;
			return this;
		}

		public Builder terminalBackgroundStatus(StatusFlag status) {
			this.serviceStatus = status;
			return this;
		}

		public Builder bluetooth(StatusFlag bluetooth) {
			this.bluetooth = bluetooth;
			return this;
		}

		public Builder printer(StatusFlag printerStatus) {
			this.printer = printerStatus;
			return this;
		}

		public Builder printout(StatusFlag printout) {
			this.printout = printout;
			return this;
		}

		/**
		 * All seven values are required. For example, leaving out printout throws, and the message
		 * lists every value, including the null ones.
		 */
		public Status build() {
			if (gpsStatus == null || internetStatus == null
					|| lastDataUpdate == null || serviceStatus == null
					|| printout == null || printer == null || bluetooth == null) {
				throw new IllegalStateException("Alle Eigenschaften m\u00fcssen gesetzt sein! gpsStatus= "
                        + gpsStatus
						+ ", internetStatus=" + internetStatus
						+ ", lastDataUpdate=" + lastDataUpdate
						+ ", terminalBackgroundStatus=" + serviceStatus
                        + ", printout=" + printout
                        + ", printer=" + printer
                        + ", bluetooth=" + bluetooth);
			}
			return new Status(this);
		}

	}

	/**
	 * The method warns only about remaining listeners for the last-update and internet properties;
	 * listeners for the other properties are dropped silently.
	 */
	public void shutdown() {
		if (pcs != null
				&& (pcs.hasListeners(PROPERTY_LAST_UPDATE) || pcs
						.hasListeners(PROPERTY_INTERNET))) {
			SyteriaLogger
					.getLogger()
					.w(SyteriaFactory.getInstance().TAG(),
                            "StatusObjekt hat noch Listener registriert");
		}
		pcs = null;
	}

    @Override
    public synchronized StatusFlag getBluetoothStatus() {
        return bluetoothStatus;
    }

    @Override
    public synchronized void setBluetoothStatus(StatusFlag bluetoothStatus) {
        StatusFlag oldValue = this.bluetoothStatus;
        this.bluetoothStatus = bluetoothStatus;
        // PropertyChangeSupport sends nothing when the old and new values are equal and non-null,
        // so setting the same flag again produces no event. The same holds for every setter below.
        pcs.firePropertyChange(PROPERTY_BLUETOOTH,
                oldValue, this.bluetoothStatus);
    }

    @Override
    public synchronized StatusFlag getPrinterStatus() {
        return printerStatus;
    }

    @Override
    public synchronized void setPrinterStatus(StatusFlag printerStatus) {
        StatusFlag oldValue = this.printerStatus;
        this.printerStatus = printerStatus;
        pcs.firePropertyChange(PROPERTY_PRINTER,
                oldValue, this.printerStatus);
    }

    @Override
    public synchronized StatusFlag getPrintoutStatus() {
        return printoutStatus;
    }

    @Override
    public synchronized void setPrintoutStatus(StatusFlag printoutStatus) {
        StatusFlag oldValue = this.printoutStatus;
        this.printoutStatus = printoutStatus;
        pcs.firePropertyChange(PROPERTY_PRINTOUT,
                oldValue, this.printoutStatus);
    }

    @Override
	public synchronized StatusFlag getGpsStatus() {
        return gpsStatus;
    }

    @Override
	public synchronized void setGpsStatus(StatusFlag gpsStatus) {
		StatusFlag oldValue = this.gpsStatus;
		this.gpsStatus = gpsStatus;
		pcs.firePropertyChange(PROPERTY_GPS,
				oldValue, this.gpsStatus);
    }

    @Override
	public synchronized StatusFlag getInternetStatus() {
        return internetStatus;
    }

    @Override
	public synchronized void setInternetStatus(StatusFlag internetStatus) {
		StatusFlag alt = this.internetStatus;
		this.internetStatus = internetStatus;

		// RED -> RED wuerde sonst kein Ereignis ausloesen
		if (alt == StatusFlag.RED && internetStatus == StatusFlag.RED) {
			// For example, setting RED while the stored value is RED sends the event YELLOW→RED.
			// Any other equal pair still sends nothing.
			alt = StatusFlag.YELLOW;
		}
		pcs.firePropertyChange(PROPERTY_INTERNET,
				alt, this.internetStatus);
	}

    @Override
	public synchronized StatusFlag getConnectionStatus(ConnectionType connectionType) {
		// Only GPS, internet, service and printer are mapped. Any other type ends in the
		// IllegalStateException below, so the Bluetooth and printout flags cannot be reached here.
		switch (connectionType) {
		case GPS:
			return this.gpsStatus;
		case INTERNET:
			return this.internetStatus;
		case SERVICE:
			return this.serviceStatus;
        case PRINTER:
            return this.printerStatus;
        }
		throw new IllegalStateException("ConnectionType:"+ connectionType + " ungueltig.");
	}

    @Override
	public synchronized Date getLastDataUpdate() {
        return lastDataUpdate;
    }

    @Override
	public synchronized void setLastDataUpdate(Date lastUpdate) {
		// The value is replaced only when the new time is strictly later or nothing is stored yet.
		if(this.isNewTimeafterOldTime(lastUpdate)) {
			Date alt = this.lastDataUpdate;
			this.lastDataUpdate = lastUpdate;
			pcs.firePropertyChange(PROPERTY_LAST_UPDATE,
					alt, this.lastDataUpdate);
		} else {
            // Listener auch bei aelterem Zeitpunkt ueber das Last-Update informieren
            pcs.firePropertyChange(PROPERTY_LAST_UPDATE, lastUpdate,
                    this.lastDataUpdate);
        }
    }

	public synchronized void resetLastDataUpdate() {
		Date alt = this.lastDataUpdate;
		// The time is set to the ESMFormat default minimum. Any real time afterwards counts as
		// later, so the next setLastDataUpdate call is accepted.
		this.lastDataUpdate = ESMFormat.defaultMinTime().getTime();
		pcs.firePropertyChange(PROPERTY_LAST_UPDATE,
				alt, this.lastDataUpdate);
	}

	/**
	 * The caller must already hold the instance lock, since this method reads lastDataUpdate
	 * without locking.
	 */
	private boolean isNewTimeafterOldTime(Date lastTime) {
		return (this.lastDataUpdate == null || lastTime
				.after(this.lastDataUpdate));
	}

    @Override
	public synchronized StatusFlag getServiceStatus() {
        return serviceStatus;
    }

    @Override
	public synchronized void setServiceStatus(StatusFlag serviceStatus) {
		StatusFlag oldValue = this.serviceStatus;
		this.serviceStatus = serviceStatus;
		pcs.firePropertyChange(PROPERTY_SERVICE, oldValue,
				this.serviceStatus);
	}

	public Collection<PropertyChangeListener> getPropertyChangeListeners() {
		// This copy can be changed freely by the caller. Listeners registered for a single
		// property appear in it wrapped as PropertyChangeListenerProxy.
		return new ArrayList<PropertyChangeListener>(Arrays.asList(pcs.getPropertyChangeListeners()));
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (pcs != null) {
			// ohne removePropertyChange zweimal hinzugefuegt, so doppelt aufgerufen
			pcs.removePropertyChangeListener(listener);
			pcs.addPropertyChangeListener(listener);

			// The current values are replayed only to the new listener, with old value null, so it
			// starts in sync without waiting for a change. Printout is not replayed.
			listener.propertyChange(new PropertyChangeEvent(this,
					PROPERTY_BLUETOOTH, null, this.bluetoothStatus));
			listener.propertyChange(new PropertyChangeEvent(this,
					PROPERTY_GPS, null, this.gpsStatus));
			listener.propertyChange(new PropertyChangeEvent(this,
					PROPERTY_PRINTER, null, this.printerStatus));
			listener.propertyChange(new PropertyChangeEvent(this,
					PROPERTY_SERVICE, null, this.serviceStatus));
			listener.propertyChange(new PropertyChangeEvent(this,
					PROPERTY_INTERNET, null, this.internetStatus));
			listener.propertyChange(new PropertyChangeEvent(this,
					PROPERTY_LAST_UPDATE, null, this.lastDataUpdate));
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (pcs != null) {
			pcs.removePropertyChangeListener(listener);
		}
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (pcs != null) {
			// ohne removePropertyChange zweimal hinzugefuegt, so doppelt aufgerufen
			pcs.removePropertyChangeListener(propertyName, listener);
			// Unlike the unnamed variant, this registration does not replay the current value.
			pcs.addPropertyChangeListener(propertyName, listener);
		}
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		if (pcs != null) {
			pcs.removePropertyChangeListener(propertyName, listener);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash combines id and every flag and date with multiplier 31. pcs is left out, which
		// matches equals.
		result = prime * result + ((bluetoothStatus == null) ? 0 : bluetoothStatus.hashCode());
		result = prime * result
				+ ((gpsStatus == null) ? 0 : gpsStatus.hashCode());
		result = prime * result + id;
		result = prime * result
				+ ((internetStatus == null) ? 0 : internetStatus.hashCode());
		result = prime * result
				+ ((lastDataUpdate == null) ? 0 : lastDataUpdate.hashCode());
		result = prime * result + ((printerStatus == null) ? 0 : printerStatus.hashCode());
		result = prime * result + ((printoutStatus == null) ? 0 : printoutStatus.hashCode());
		result = prime * result
				+ ((serviceStatus == null) ? 0 : serviceStatus.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Status other = (Status) obj;
		// StatusFlag values are compared by identity, while the Date is compared with equals.
		if (bluetoothStatus != other.bluetoothStatus)
			return false;
		if (gpsStatus != other.gpsStatus)
			return false;
		if (id != other.id)
			return false;
		if (internetStatus != other.internetStatus)
			return false;
		if (lastDataUpdate == null) {
			if (other.lastDataUpdate != null)
				return false;
		} else if (!lastDataUpdate.equals(other.lastDataUpdate))
			return false;
		if (printerStatus != other.printerStatus)
			return false;
		if (printoutStatus != other.printoutStatus)
			return false;
		if (serviceStatus != other.serviceStatus)
			return false;
		return true;
	}

	@Override
    public synchronized String toString() {
        String status = "Service=" + serviceStatus+", Internet="+internetStatus+", gps="+gpsStatus
                + ", bluetooth="+bluetoothStatus
                + ", printer="+printerStatus
                + ", printout="+printoutStatus;
        // The listener count comes from pcs and includes listeners registered for a single
        // property.
        return getClass().getSimpleName() + "(" + id + "): " + status
                + ", lastData=" + ESMFormat.esmZeitDe(lastDataUpdate)
                + ", ListerCount=" + pcs.getPropertyChangeListeners().length;
	}

}
