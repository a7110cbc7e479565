package de.syteria.utils.http;

import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.SocketFehler;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.error.ResponseFehlerAnalyser;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefString;
import de.syteria.utils.xml.VdvXmlHelper;

import java.net.HttpURLConnection;
import java.util.Calendar;

/**
 * Der ESMService stellt Methoden zum Senden und Empfangen von Antworten in der
 * XML-Schnittstelle (HTTP) bereit.
 *
 * @see ESMService
 */
public class ESMServiceSingleton extends AbstractEsmService
	{

	/**
	 * Set on the first call of getInstance and then kept; protected, so a subclass can set its own
	 * object here.
	 */
	protected static ESMServiceSingleton instance = null;

	/** Log-Tag dieser Klasse */
	static final String mTAG = SyteriaFactory.getInstance().TAG() + "_ESMServiceSingleton";

	private ESMSender sender	= null;
	private VdvXmlHelper vdvXmlHelper = null;
	ResponseFehlerAnalyser fehlerAnalyser = ResponseFehlerAnalyser.getInstance();
	protected ESMServiceSingleton()
		{
		}

	/**
	 * Liefert die Singleton-Instanz der Klasse; beim ersten Aufruf wird sie angelegt.
	 * 
	 * @return ESMService
	 */
	public static ESMService getInstance()
		{
		if (null == instance)
			{
			instance = new ESMServiceSingleton();
			}
		return instance;
		}


	/**
	 * Erzeugt das XML-Telegramm mit der eigenen Geräte-ID und sendet es.
	 * 
	 * @param anfrageTyp		Objekt aus AnfrageEnum
	 * @param geraetname
	 * @param ziel
	 * @param ort				Adresse des Hosts
	 * @param port				Port-Nummer des Hosts
	 * @param byteRequest
	 * @param istClient
	 * @param maxAnzahl
	 * @param offset
	 * @param limit
	 * @param handler			Observer
	 * @param logEintraege		Sammelt die Log-Einträge
	 * @return					Objekt der Response-Klasse
	 */
	@Override
	public ResponseObject sendRead(AnfrageTyp anfrageTyp, String geraetname, String ziel, String ort, int port,
			String byteRequest, boolean istClient,
			int maxAnzahl, int offset, int limit,
			DownloadProgressHandler handler, StringBuilder logEintraege)
		{
		// The device ID is read from ESMInit on every call, so a changed ID is used from the next
		// request on.
		return sendRead(anfrageTyp, ort, port, this.xmlTelegrammHTTP(anfrageTyp, geraetname, byteRequest, 
				ESMInit.getInstance().getGeraeteID().toString(), ziel, ort, port), 
				maxAnzahl, offset, limit, istClient, handler, logEintraege);
		}
 
	
	/**
	 * Erzeugt das XML-Telegramm mit der eigenen Geräte-ID und sendet es ohne
	 * Angabe von maxAnzahl, offset und limit (jeweils -1).
	 * 
	 * @param anfrageTyp		Objekt aus AnfrageEnum
	 * @param geraetname
	 * @param ziel
	 * @param ort				Adresse des Hosts
	 * @param port				Port-Nummer des Hosts
	 * @param byteRequest
	 * @param istClient
	 * @param handler			Observer
	 * @param logEintraege		Sammelt die Log-Einträge
	 * @return					Objekt der Response-Klasse
	 */
	@Override
	public ResponseObject sendRead(AnfrageTyp anfrageTyp, String geraetname, String ziel, String ort, int port,
			String byteRequest, boolean istClient,
			DownloadProgressHandler handler, StringBuilder logEintraege)
		{
		return sendRead(anfrageTyp, ort, port, this.xmlTelegrammHTTP(anfrageTyp, geraetname, byteRequest, 
				ESMInit.getInstance().getGeraeteID().toString(), ziel, ort, port), -1, -1, -1, istClient, handler, logEintraege);
		}

	
	/**
	 * Erzeugt das XML-Telegramm mit der übergebenen Geräte-ID und sendet es ohne
	 * Angabe von maxAnzahl, offset und limit (jeweils -1).
	 * 
	 * @param anfrageTyp
	 * @param geraetname
	 * @param ziel
	 * @param ort
	 * @param port
	 * @param geraeteId
	 * @param byteRequest
	 * @param istClient
	 * @param handler
	 * @param logEintraege
	 * @return
	 */
	@Override
	public ResponseObject sendRead(AnfrageTyp anfrageTyp, String geraetname, String ziel, String ort, int port,
			String geraeteId, String byteRequest, boolean istClient,
			DownloadProgressHandler handler, StringBuilder logEintraege)
		{
		return sendRead(anfrageTyp, ort, port, this.xmlTelegrammHTTP(anfrageTyp, geraetname, byteRequest, 
				geraeteId, ziel, ort, port), -1, -1, -1, istClient, handler, logEintraege);
		}

	
	/**
	 * Sendet den <code>xmlRequest</code> und prüft die Antwort.
	 * Ist kein laufender Sender vorhanden, wird eine BadGateway-Antwort erzeugt.
	 *
	 * @param anfrageTyp
	 * @param kennung
	 * @param port
	 * @param xmlRequest
	 * @param maxAnzahl
	 * @param offset
	 * @param limit
	 * @param istClient
	 * @param observable
	 * @param logEintraege 
	 * @return Fertige Serverantwort
	 */
	@Override
	public ResponseObject sendRead(AnfrageTyp anfrageTyp, String kennung, int port, String xmlRequest, int maxAnzahl, int offset, int limit, boolean istClient, DownloadProgressHandler observable, StringBuilder logEintraege)
		{
		// Stays false unless the sender returns ok_keinFehler; the BadGateway path never sets it.
		ByRefBoolean erfolgreich = new ByRefBoolean(false);
		ResponseObjectPruefer resp = new ResponseObjectPruefer();
		ESMSender sender = this.sender;
		// A missing telegram, or a sender that is null or no longer alive, gets no request; the
		// response is filled with a BadGateway dummy header instead.
		if (xmlRequest != null && null != sender && sender.isAlive())
			{
			if (sender.sendRead(anfrageTyp, kennung, port, maxAnzahl, offset, limit, xmlRequest, resp, observable, logEintraege) == FehlerEnum.ok_keinFehler)
				{
				erfolgreich.setValue(true);
				}
			}
		else
			{
			makeBadGatewayAnswer(anfrageTyp,resp,kennung,port,logEintraege);
			}
		// Runs in both paths, so the dummy answer is checked like a real one. notok is written
		// after this check, so a failed send ends as notok.
		resp.checkRequest(logEintraege);
		// wenn der Sender nicht erfolgreich war, Fehler setzen!
		if (erfolgreich.isTrue() == false)
			{
			resp.setFormalePruefung(HttpXmlErgebnisEnum.notok);
			}
		return resp.getData();
		}

	@Override
	public SocketFehler xmlLeseVDVBestaetigung(String archivPraefix, 
			Calendar jetzt, ByRefInteger p_returnEarliestTS, ByRefInteger p_returnLatestTS, ByRefString p_dokumentInKraft, StringBuilder logEintraege)
		{
		// Created on first use and reused for all later calls.
		if (this.vdvXmlHelper == null)
			this.vdvXmlHelper = new VdvXmlHelper();
		return this.vdvXmlHelper.xmlLeseVDVBestaetigung(archivPraefix, jetzt,
				p_returnEarliestTS, p_returnLatestTS, p_dokumentInKraft, logEintraege);
		}

	@Override
	public ESMSender getSender()
		{
		return this.sender;
		}


	/**
	 * Null is accepted; sendRead then answers with BadGateway until a live sender is set.
	 */
	@Override
	public void setSender(ESMSender sender)
		{
		this.sender=sender;
		}

	/**
	 * Writes the error entry with HTTP 502 first. Only then is the dummy header built from the log
	 * text, so anything that call adds to logEintraege is part of it.
	 */
	private void makeBadGatewayAnswer(AnfrageTyp anfrageTyp,ResponseObjectPruefer resp,String kennung,int port,StringBuilder logEintraege)
		{
		String methodenName = "sendRead";
		FehlerEnum typ = FehlerEnum.BadGateway;
		ESMFehler.write(this.getClass().getSimpleName(),methodenName, typ.toString(),
				typ + " - "+kennung+":"+port+" nicht gefunden!",
				typ.toString(), HttpURLConnection.HTTP_BAD_GATEWAY,
				logEintraege);
		String headMsg = ResponseObjectPruefer.addDummyHeader ( anfrageTyp, logEintraege.toString(), typ);
		// Drops any earlier content, so the response holds only the dummy header.
		resp.fullResponseString.setLength(0);
		resp.fullResponseString.append(headMsg);
		}
	
	@Override
	protected String getMTag()
	{
	return mTAG;
	}
}
