/*
 * Buffers GPS positions reported by the GpsManager in a TrackingBusiness and writes them, together
 * with stop-related fixes (Ortung), to the tracking database through the TrackingPersister. A
 * Timer and the TrackingBusiness "list nearly full / full" callbacks both lead to
 * sendTrackingFromDb, which hands a TrackingSender to the executor so the upload runs off the
 * calling thread. startTracking must come before stopTracking. stopTracking flushes the buffer and
 * sends once more before it cancels the timer and shuts down the executor.
 */
package de.syteria.androidutils.service.gps;

import de.syteria.gps.gps_mobile.GpsManager;
import de.syteria.gps.gps_mobile.tracking.TrackingBusiness;
import de.syteria.gps.gps_mobile.tracking.TrackingListener;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.TrackingPersister;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.enums.TrackingStatus;
import de.syteria.utils.gps.GPSWegePunkt;
import de.syteria.utils.gps.LocationSyteria;
import de.syteria.utils.gps.data.GpsTrack;
import de.syteria.utils.gps.signal.LocationListenerSyteria;
import de.syteria.utils.gps.signal.Ortung;
import de.syteria.utils.gps.signal.OrtungListener;
import de.syteria.utils.gps.signal.OrtungStatus;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.log.ESMProtokoll;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlSerializer;

public class TrackingManager implements LocationListenerSyteria, OrtungListener, TrackingListener
{

	/**
	 * Taken with tryLock, so a caller that arrives while another thread is handing off a sender
	 * returns at once instead of waiting.
	 */
	private final Lock senderLock = new ReentrantLock();
	private final GpsManager manager;
	private final ESMService esmService;
	private final TrackingPersister persister;
	private Timer trackingTimer;
	/**
	 * Set to null by stopTracking, so every use checks for null first.
	 */
	private ExecutorService executorService;
	protected TrackingBusiness trackingBusiness;
	private final SyteriaFactory syteriaFactory;
	private final ESMProtokoll protokoll;
	private final ESMInit esmInit;

	private class TrackingTask extends TimerTask
	{
		public void run()
		{
			sendTrackingFromDb();
		}
	}

	public TrackingManager(GpsManager manager, ESMService esmService, TrackingBusiness trackingBusiness) 
	{
		this.manager = manager;
		this.esmService = esmService;
		this.persister = PersisterFactory.getInstance().getTrackingPersister();
		this.executorService = Executors.newCachedThreadPool();
		this.trackingBusiness = trackingBusiness;
		// Registers this manager for the listNearlyFull and listFull callbacks.
		this.trackingBusiness.add(this);
		this.syteriaFactory = SyteriaFactory.getInstance();
		this.protokoll = syteriaFactory.getProtokoll();
		this.esmInit = ESMInit.getInstance();
	}

	public void setExecutorService(ExecutorService executorService)
	{
		if(this.executorService!=null)
		{
			// shutdownNow interrupts any sender still running on the old executor.
			this.executorService.shutdownNow();
		}
		this.executorService = executorService;
	}

	public void startTracking()
	{
		manager.addListener((LocationListenerSyteria)this);
		manager.addListener((OrtungListener)this);
		trackingTimer = new Timer("Timer TrackingBusiness");
		// First upload 60 s after starting, then every 120 s, run on the Timer's own thread.
		trackingTimer.schedule(new TrackingTask(), 60000l, 120000l);
	}

	public void stopTracking()
	{
		manager.removeListener((LocationListenerSyteria)this);
		manager.removeListener((OrtungListener)this);
		// Must run before the executor is shut down and set to null, because sendTrackingFromDb
		// does nothing once the executor is null.
		storeAndSendTrackingData();
		if(trackingTimer!=null)
		{
			trackingTimer.cancel();
			trackingTimer.purge();
			trackingTimer = null;
		}
		if(executorService!=null)
		{
			// shutdown, not shutdownNow, so the sender submitted just above can still finish.
			executorService.shutdown();
			executorService = null;
		}
	}

	private void storeAndSendTrackingData()
	{
		// clear returns the buffered waypoints, and each one is stored with status KeineHST.
		List<GPSWegePunkt> gpsWegePunkte = trackingBusiness.clear();
		GeraeteId geraeteId = this.esmInit.getGeraeteID();
		for(GPSWegePunkt gpsWegePunkt : gpsWegePunkte)
		{
			persister.insertGPSWegePunkt(new GpsTrack(geraeteId.toString(), gpsWegePunkt,TrackingStatus.KeineHST));
		}
		protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "storeAndSendTrackingData",
						 ESMProtokoll.Kenn.GPS, gpsWegePunkte.size() + " Tracking Einträge in DB gespeichert.", null);
		sendTrackingFromDb();
	}

	private void sendTrackingFromDb()
	{
		// No upload is started while the STOP_PROTOKOLL_TIMER flag is set.
		if(!syteriaFactory.getTimerFlags().contains(TimerFlag.STOP_PROTOKOLL_TIMER))
		{
			// The lock is only held while the sender is handed to the executor
			if (executorService != null && senderLock.tryLock())
			{
				try
				{
					XmlSerializer xmlSerializer = syteriaFactory.getXmlSerializer();
					TrackingSender runner = new TrackingSender(persister, xmlSerializer, esmService, esmInit);
					executorService.execute(runner);
				}
				catch(IllegalArgumentException | IllegalStateException e)
				{
					// Errors from the XmlSerializer or the TrackingSender constructor are only
					// logged, and the next timer run tries again.
					protokoll.write(ESMProtokoll.Stufe.IMMER, TrackingManager.class, "sendTrackingFromDb",
									 ESMProtokoll.Kenn.PROG,
									 "Fehler in sendTrackingFromDb!", ESMProtokoll.Typ.FEHLER, e);
				}
				catch(IOException e)
				{
					protokoll.write(ESMProtokoll.Stufe.LEVEL1, TrackingManager.class, "sendTrackingFromDb",
									 ESMProtokoll.Kenn.PROG,
									 "Fehler in sendTrackingFromDb!", ESMProtokoll.Typ.FEHLER, e);
				}
				finally
				{
					senderLock.unlock();
				}
			}
		}
	}

	@Override
	public void onLocationChanged(LocationSyteria location)
	{
		protokoll.write(ESMProtokoll.Stufe.LEVEL3, this.getClass(), "onLocationChanged(location)",
						 ESMProtokoll.Kenn.GPS, "Neue Position: " + location, ESMProtokoll.Typ.MELDUNG, null);
		trackingBusiness.doTracking(location);
	}

	@Override
	public void newOrtung(Ortung ortung)
	{
		TrackingStatus trackingStatus;
		// AUF_HST becomes HST_Erreicht, HST_VERLASSEN becomes HST_Verlassen, and any other status
		// becomes KeineHST.
		if(ortung.getStatus()==OrtungStatus.AUF_HST)
		{
			trackingStatus = TrackingStatus.HST_Erreicht;
		}
		else if(ortung.getStatus() == OrtungStatus.HST_VERLASSEN)
		{
			trackingStatus = TrackingStatus.HST_Verlassen;
		}
		else
		{
			trackingStatus = TrackingStatus.KeineHST;
		}
		// Written straight to the database with -1 as the id and the current time, bypassing the
		// TrackingBusiness buffer.
		persister.insertGPSWegePunkt(new GpsTrack(-1, esmInit.getGeraeteID().toString(), ESMFormat.now(),
				ortung.getKoordinate(), trackingStatus));
	}

	@Override
	public void listNearlyFull(int maxValues, int currentValues)
	{
		storeAndSendTrackingData();
	}

	@Override
	public void listFull(int maxValues)
	{
		// listNearlyFull ignores its arguments, so a full list gets the same store-and-send as a
		// nearly full one.
		listNearlyFull(100,maxValues);
	}

}
