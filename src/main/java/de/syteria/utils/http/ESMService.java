package de.syteria.utils.http;

import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.SocketFehler;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefString;

import java.util.Calendar;

/**
 * enthält Methoden, die VDV-Daten ver- und entpacken.
 *
 */
public interface ESMService {

	ESMSender getSender();
	/**
	 * ConstructESMTelegramm
	 * @param typ
	 * @param data
	 * @param userAgent
	 * @param gerID
	 * @param targetID
	 * @param targetIP
	 * @param targetPort
	 */
	String xmlTelegrammHTTP(AnfrageTyp typ, String data, String userAgent, String gerID, String targetID, String targetIP, int targetPort);

	

	public ResponseObject sendRead(AnfrageTyp telType, String eingabe, int ziel, String targetIP, int targetPort, int timestamp, int possiblerTries, boolean alwaysDestinationChanged, DownloadProgressHandler listener, final StringBuilder errormsg);

	/**
	 * Interface fields are implicitly public, static and final. This one ByRefBoolean, like
	 * answer, is shared by every implementation and caller, and the reference itself cannot be
	 * replaced.
	 */
	ByRefBoolean answerArrived = new ByRefBoolean(false);
	
	/**
	 * The overload below takes the same arguments but leaves out timeout, possiblerTries and
	 * docstack.
	 */
	public ResponseObject sendRead(final AnfrageTyp typ, String zielID, String pushdata, 
			String targetHTTP, int timestamp, String sendID, boolean retry, int timeout, int possiblerTries, int docstack, 
			DownloadProgressHandler listener, StringBuilder errormsg);

	public ResponseObject sendRead(final AnfrageTyp typ, String zielID, String pushdata, 
			String targetHTTP, int timestamp, String sendID, boolean retry, 
			DownloadProgressHandler listener, StringBuilder errormsg);

	public ResponseObject sendRead(final AnfrageTyp telType, String ziel, String eingabe, final String targetIP, int targetPort,
			String sendID, String sender, boolean retry, DownloadProgressHandler listener, StringBuilder errormsg);

	/**
	 * Antwort, die 
	 * aufgebaut wird
	 */
	public static ResponseObjectPruefer answer = new ResponseObjectPruefer();

	/** liest eine VDV-Bestätigung */
	SocketFehler xmlLeseVDVBestaetigung(String bestaetigung, Calendar zst, ByRefInteger calerref, ByRefInteger Zielref, ByRefString fehlerref, StringBuilder errormsg);
	
	/**
	 * baut einen XML-Node mit dem Namen tag und den Attributen ID (nur wenn id > 0) und Zst
	 * @param tag
	 * @param id
	 * @param zeit
	 */
	String xmlIDZst(String tag, int id, Calendar zeit);

	/**
	 * Setzt einen anderen Sender (ESMSender).
	 */
	void setSender(ESMSender g);

}
