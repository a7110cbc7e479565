package de.syteria.utils.http;

import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.FehlerEnum;

/**
 * Implementations can be exchanged at runtime through ESMService.setSender.
 */
public interface ESMSender {

	FehlerEnum sendRead(AnfrageTyp typ, String targetHTTP, int timestamp, int timeout, int possiblerTries, int sendto, String sendId, ResponseObjectPruefer pruefer, DownloadProgressHandler listener, StringBuilder errormsg);
	
	/**
	 * sucht ESMInit - Initialisierungen für Laufzeit-Variablen bei Applikationen ab
	 */
	void refreshEsmInitValues();

	/**
	 * true,
	 * wenn Thread irgendwann gestartet wurde und auch noch existiert.
	 */
	boolean isAlive();


}
