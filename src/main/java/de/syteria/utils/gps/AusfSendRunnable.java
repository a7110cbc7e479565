/*
 * For each VDV server name from ESMInit, takes the unsent AusfData records, grouped into lists by
 * the GpsPersister for the configured dienst, and builds one XML telegram per group. It joins
 * these into a single string and sends it as GPSHaltFolge through ESMService. Only when the reply
 * has HTTP status OK are the records of the sent groups marked as sent. A group whose XML cannot
 * be built is logged and removed from the grouped list before the send. An empty result only
 * writes a LEVEL3 log entry.
 */
package de.syteria.utils.gps;

import de.syteria.utils.db.GpsPersister;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.xml.SyteriaGpsXMLBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AusfSendRunnable implements Runnable
{
	private ESMService esmService;
	private final GpsPersister gpsPersister;
	private final DienstKennung dienst;
	private final ESMProtokoll protokoll;
	
	public AusfSendRunnable (ESMService esmService, GpsPersister gpsPersister,
		DienstKennung dienst)
	{
		this.esmService = esmService;
		this.gpsPersister = gpsPersister;
		this.dienst = dienst;
		protokoll = SyteriaFactory.getInstance().getProtokoll();
	}
	
	@Override
	public void run ()
	{
		// The thread name makes log output from this task identifiable.
		Thread.currentThread().setName("AusfSendRunnable");
		
		ESMInit init = ESMInit.getInstance();
		for (String servername : init.getVDVServerNames())
		{
			List<List<AusfData>> ausfListen = gpsPersister.getUnsendAusfByAuftrag(
			    servername, dienst);
			
			// buildAusfTelegramm removes groups that failed from ausfListen, so the log line and
			// getAusfPs below see only groups whose XML was built; this call must stay before
			// them.
			String xml = buildAusfTelegramm(ausfListen, servername);
			
			// The string is empty when there are no groups, all groups are empty, or every group
			// failed.
			if (!xml.isEmpty())
			{
				// sendRead receives an empty buffer here, and its contents are not read
				// afterwards.
				StringBuilder passwort = new StringBuilder();
				
				ESMProtokoll.Stufe stufe = ESMProtokoll.Stufe.LEVEL2;
				protokoll.write(stufe, getClass(), "sende", ESMProtokoll.Kenn.PROG,
					"Sende " + AnfrageTyp.GPSHaltFolge + ">> " + ausfListen,
					ESMProtokoll.Typ.MELDUNG, 0, servername, null);
				
				if (esmService.sendRead(
					AnfrageTyp.GPSHaltFolge, xml, servername, init.getCommServerHost(),
					init.getCommServerPort(), init.getVersionStr(), true, null, passwort)
					.isHttpStatusOK())
				{
					// Records are marked sent only after HTTP OK; if the send fails, nothing is
					// marked.
					gpsPersister.setSend(getAusfPs(ausfListen), servername);
				}
			} else {
        ESMProtokoll.Stufe stufe = ESMProtokoll.Stufe.LEVEL3;
        protokoll.write(stufe, getClass(), "sende", ESMProtokoll.Kenn.PROG,
            "Sende " + AnfrageTyp.GPSHaltFolge + ">> Keine Sendung gefunden.",
            ESMProtokoll.Typ.MELDUNG, 0, servername, null);
			}
		}
	}

	private String buildAusfTelegramm (List<List<AusfData>> ausfListen, String servername)
	{
		StringBuilder sb = new StringBuilder();
		// An explicit iterator lets a failing group be removed in place while iterating.
		Iterator<List<AusfData>> it = ausfListen.iterator();
		String server = servername;
		while (it.hasNext())
		{
			List<AusfData> ausfDaten = it.next();
			try
			{
				// An empty group produces no XML but stays in the list; it adds no ids in
				// getAusfPs.
				if (!ausfDaten.isEmpty())
				{
					String xml = xmlGPSAuftrag(ausfDaten);
					sb.append(xml);
				}
			} catch (IllegalArgumentException | IllegalStateException | IOException e)
			{
				ESMProtokoll.Stufe stufe = ESMProtokoll.Stufe.IMMER;
				protokoll.write(stufe, getClass(), "buildAusfTelegramm", ESMProtokoll.Kenn.GPS,
				    "Fehler beim Telegramm-Erstellen!", ESMProtokoll.Typ.FEHLER, 0, server, e);
				// Removing the failed group keeps its records out of getAusfPs, so they are not
				// marked sent.
				it.remove();
			}
		}

		return sb.toString();
	}
	
	/**
	 * Flattens all groups into their AusfAPs values in group order, e.g. groups [[a,b],[c]] give
	 * [a, b, c] keys.
	 */
	private List<Integer> getAusfPs (List<List<AusfData>> ausfListen)
	{
		List<Integer> rc = new ArrayList<Integer>();
		for (List<AusfData> daten : ausfListen)
		{
			for (AusfData ausf : daten)
			{
				rc.add(ausf.getAusfAPs());
			}
		}
		return rc;
	}

	/**
	 * Builds one XML document for a group. The builder is created from the first record only, so
	 * that record's TagPs (and for non-ast services, the trip looked up from it) applies to the
	 * whole group. Every record is then added. An empty group leaves xml null and returns "".
	 */
	private String xmlGPSAuftrag (List<AusfData> ausfDaten) throws IllegalArgumentException,
	    IllegalStateException, IOException
	{
		SyteriaGpsXMLBuilder xml = null;
		for (AusfData ausf : ausfDaten)
		{
			if (xml == null)
			{
				// The ast service passes the day key directly; other services load the trip for
				// that day and server to supply FahrtArt, line number, Bezeichnung and day date.
				if (dienst == DienstKennung.ast)
				{
					xml = SyteriaGpsXMLBuilder.getAstBuilder(ausf.getTagPs(),
					    SyteriaFactory.getInstance().getXmlSerializer());
				}
				else
				{
					GpsPersister.TagFahrt tf = gpsPersister.getFahrtForTagPs(ausf.getTagPs(),
					    ausf.getVdvServer());
					xml = SyteriaGpsXMLBuilder.getAusBuilder(tf.getFahrt().getFahrtArt(),
					    tf.gethLinieNr(), tf.getFahrt().getBezeichnung(),
					    tf.getTag().getTagDatum(), SyteriaFactory.getInstance()
					        .getXmlSerializer());
				}
			}
			xml.addDataObject(ausf);
		}
		String xmlStr = "";
		if (xml != null)
		{
			xmlStr = xml.getXml();
		}
		return xmlStr;
	}
}
