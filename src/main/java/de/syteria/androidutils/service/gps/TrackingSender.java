/*
 * Runnable that uploads stored GPS tracks for each configured VDV server as one XML request. For
 * every server it loads that server's tracks, builds the XML and sends it. After a successful send
 * it records the highest sent track id for that server. Once every server has been processed, and
 * if at least one send succeeded, it deletes the rows already sent.
 */
package de.syteria.androidutils.service.gps;

import de.syteria.utils.db.TrackingPersister;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.gps.data.GpsTrack;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.xml.SyteriaTrackingXmlBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class TrackingSender implements Runnable
{
	private final TrackingPersister persister;
	private final ESMService esmService;
	private final ESMInit esmInit;
	private final XmlSerializer xmlSerializer;
	private final ESMProtokoll protokoll;

	public TrackingSender(TrackingPersister persister, XmlSerializer xmlSerializer, ESMService esmService, ESMInit esmInit)
					throws IllegalArgumentException, IllegalStateException, IOException
	{
		this.persister = persister;
		this.esmService = esmService;
		this.esmInit = esmInit;
		this.xmlSerializer = xmlSerializer;
		this.protokoll = SyteriaFactory.getInstance().getProtokoll();
	}

	@Override
	public void run()
	{
		Thread.currentThread().setName("Send TrackingData from DB");
		// Becomes true if any server accepted its upload, so one deletion call covers all servers
		// afterwards.
		boolean doDelete = false;
		String[] vdvServers = esmInit.getVDVServerNames();
		for(String vdvServerName : vdvServers)
		{
			// Each server has its own try, so a failure for one server does not stop the upload to
			// the others.
			try
			{
				List<GpsTrack> tracks = persister.getAllGpsTracks(vdvServerName);
				if(tracks.size()==0)
				{
					protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL1, this.getClass(),
									 "Keine Trackingdaten für " + vdvServerName).auftragId(0,vdvServerName).build());
				}
				else
				{
					String xml = buildXML(tracks);
					StringBuilder errString = new StringBuilder();
					if (esmService.sendRead(
									AnfrageTyp.GPSTrackFolge,
									xml,
									vdvServerName,
									esmInit.getCommServerHost(),
									esmInit.getCommServerPort(),
									esmInit.getVersionStr(),
									true,
									null,
									errString).isHttpStatusOK())
					{
						// Remember the highest sent id so already sent rows can be deleted
						int maxSentId;
						// Both branches return the same maximum id.
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
						{
							maxSentId = getmaxGpsTrackId(tracks);
						}
						else
						{
							maxSentId = getMaxGpsTrackLegacy(tracks);
						}
						// For example, tracks with ids 5, 9 and 7 store 9 as the last sent id for
						// this server.
						persister.insertOrUpdateLetzteSendung(vdvServerName, maxSentId);
						doDelete = true;
						protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "run",
										 ESMProtokoll.Kenn.GPS, "Tracking übertragen. " + tracks.size() + " Einträge.", ESMProtokoll.Typ.MELDUNG,
										 0, vdvServerName, null);
					}
					else
					{
						// Nothing is recorded, so these tracks stay in the database and are sent
						// again on the next run.
						protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "run",
										 ESMProtokoll.Kenn.GPS, "Tracking http Antwort nicht OK! Erneute Übertragung.",
										 ESMProtokoll.Typ.WARNUNG, 0, vdvServerName, null);
					}
				}
			}
			catch(Exception e)
			{
				protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "run", ESMProtokoll.Kenn.GPS,
								 "Konnte Trackingdaten nicht an Vdv Server '" +
												 vdvServerName + "' senden", ESMProtokoll.Typ.FEHLER, 0, vdvServerName, e);
			}
		}
		if(doDelete)
		{
			// Reads the server names again rather than reusing vdvServers.
			persister.deleteAlreadySendData(esmInit.getVDVServerNames());
		}
	}

	private int getMaxGpsTrackLegacy(List<GpsTrack> tracks)
	{
		// Collections.max throws on an empty list, but run calls this only when tracks is not
		// empty.
		return Collections.max(tracks, (e1, e2) -> Integer.compare(e1.getId(), e2.getId())).getId();
	}

	private int getmaxGpsTrackId(List<GpsTrack> tracks)
	{
		return Collections.max(tracks, Comparator.comparingInt(GpsTrack::getId)).getId();
	}

	private String buildXML(List<GpsTrack> tracks)
					throws IllegalArgumentException, IllegalStateException, IOException
	{
		// The builder writes through the serializer passed to the constructor, adding the tracks
		// in list order.
		SyteriaTrackingXmlBuilder builder = new SyteriaTrackingXmlBuilder(xmlSerializer);
		for(GpsTrack track : tracks)
		{
			builder.addDataObject(track);
		}
		return builder.getXml();
	}
}
