/*
 * Updates the status icons for internet, GPS and printer from a StatusProperties snapshot. Callers
 * queue changed property names with setValues, then run drains the queue, reads the connection
 * status for each name and hands the matching drawable to the ImageLineManager. The queue has its
 * own lock so names can be added while run works on a copy.
 */
package de.syteria.androidutils.activity.widgets;

import de.syteria.androidutils.R;
import de.syteria.utils.enums.ConnectionType;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.StatusProperties;

import java.util.ArrayList;
import java.util.List;

public class ConnectionChangeRunnable implements Runnable {

	/**
	 * Last snapshot passed to setValues; each call replaces it, and run reads whichever snapshot
	 * is current.
	 */
	protected StatusProperties status;
	protected ImageLineManager imageLineManager;
	private final List<String> propertyNames;

	public ConnectionChangeRunnable(ImageLineManager imageLineManager) {
		super();
		if(imageLineManager==null) throw new IllegalArgumentException("ImageLineManager darf nicht null sein!");
		this.imageLineManager=imageLineManager;
		propertyNames=new ArrayList<>();
	}

	public void setValues(StatusProperties status, String propertyName) {
		this.status = status;
		synchronized (propertyNames) {
		if (propertyName!=null) propertyNames.add( propertyName);
		else {
			propertyNames.add("PROPERTY_bluetoothStatus");
			propertyNames.add("PROPERTY_GPS_gpsStatus");
			propertyNames.add("PROPERTY_internetStatus");
			propertyNames.add("PROPERTY_serviceStatus");
			propertyNames.add( "PROPERTY_WoosimPrinterStatus");
			propertyNames.add( "PROPERTY_ImagePrintoutStatus");
		}
		}

	}
	
	@Override
	public synchronized void run() {

				// Without a snapshot the queue is left untouched, so the names stay pending for a
				// later run.
				if(status!=null) {				
					final List<String> properties;
					synchronized (propertyNames) {
						// Copying and clearing under the lock lets setValues keep adding names
						// meanwhile; a name added after this point waits for the next run.
						properties=new ArrayList<>(propertyNames);
						propertyNames.clear();
					}
					
					for( String property : properties) {
						if(property==null) continue;
						// Only the internet, GPS and two printer names have a case; the bluetooth
						// and service names are dropped without effect.
						switch (property) {
							case "PROPERTY_internetStatus" -> setConnectionImage(ConnectionType.INTERNET,
									status.getConnectionStatus(ConnectionType.INTERNET));

							case "PROPERTY_GPS_gpsStatus" -> setConnectionImage(ConnectionType.GPS,
									status.getConnectionStatus(ConnectionType.GPS));

							case "PROPERTY_WoosimPrinterStatus", "PROPERTY_ImagePrintoutStatus" -> setConnectionImage(ConnectionType.PRINTER,
									status.getConnectionStatus(ConnectionType.PRINTER));
						}
					}
				} else {
					SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL3, getClass(),  ESMProtokoll.Kenn.PROG, 
							getClass().getSimpleName()+" wurde gestartet obwohl status="+status+" ist."
							, ESMProtokoll.Typ.FEHLER, null);
				}
			}

	protected void setConnectionImage(ConnectionType connectionType, StatusFlag flag) {
			switch(connectionType) {
			case PRINTER	-> { setPrinterImage(flag); 	}
			case GPS		-> { setGpsImage(flag); 		}
			case INTERNET	-> { setInternetImage(flag); 	}
		}
	}

	private void setPrinterImage(StatusFlag flag) {
		int redxml;
		// GREEN and YELLOW pick their own drawable and any other flag falls to the red one; the
		// GPS and internet mappings follow the same rule.
		switch (flag) {
			case GREEN -> redxml=R.drawable.printer_green;
			case YELLOW -> redxml=R.drawable.printer_green_working;
			default -> redxml=R.drawable.printer_red;
		}
		
		imageLineManager.setImageResourcePrinter(redxml);	
	}

	private void setGpsImage(StatusFlag flag) {
		int redxml;
		switch (flag) {
			case GREEN -> redxml=R.drawable.gps_gruen_klein;
			case YELLOW -> redxml=R.drawable.gps_gelb_klein;
			default -> redxml=R.drawable.gps_rot_klein;
		}
		
		imageLineManager.setImageResourceGps(redxml);	
	}
	
	private void setInternetImage(StatusFlag flag) {
		int redxml;
		switch (flag) {
			case GREEN -> redxml=R.drawable.pfeil_gruen_klein;
			case YELLOW -> redxml=R.drawable.pfeil_gelb_klein;
			default -> redxml=R.drawable.pfeil_rot_klein;
		}
		
		imageLineManager.setImageResourceInternet(redxml);	
	}
}
