package de.syteria.utils.gps.signal;

import de.syteria.utils.gps.LocationSyteria;

public interface LocationListenerSyteria {
	
	/**
	 * Receives each changed LocationSyteria handed to the listener.
	 */
	void onLocationChanged(LocationSyteria location);

}
