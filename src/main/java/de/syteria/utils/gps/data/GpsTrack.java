/*
 * Holds one recorded track position of a device: an id, a device id, a timestamp, the two angle
 * values trackLaenge and trackBreite, and a TrackingStatus. The constructors fill it from raw
 * values or from an Erdkoordinate. Only the id has a setter, so a track built with id -1 can
 * receive its id later.
 */
package de.syteria.utils.gps.data;

import de.syteria.utils.enums.TrackingStatus;
import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.GPSWegePunkt;

import java.util.Calendar;

public class GpsTrack {
	private int id;
	private String GeraeteId;
	private Calendar trackZeit;
	private double trackLaenge;
	private double trackBreite;
	private TrackingStatus status;
	
	public GpsTrack(int id, String geraeteId, Calendar trackZeit, double trackLaenge, double trackBreite, TrackingStatus status) {
		super();
		this.id = id;
		GeraeteId = geraeteId;
		this.trackZeit = trackZeit;
		this.trackLaenge = trackLaenge;
		this.trackBreite = trackBreite;
		this.status = status;
	}

	/**
	 * ID wird auf -1 gesetzt
	 * @param geraeteId
	 * @param wegePunkt
	 */
	public GpsTrack(String geraeteId, GPSWegePunkt wegePunkt, TrackingStatus status) {
		// wegePunkt must be non-null, because its time and position are read right away; this
		// delegates to the Erdkoordinate constructor with id -1.
		this(-1, geraeteId, wegePunkt.getTime(), wegePunkt.getPosition(), status);
	}
	
	public GpsTrack(int id, String geraeteId, Calendar trackZeit, Erdkoordinate position, TrackingStatus status) {
		super();
		this.id = id;
		GeraeteId = geraeteId;
		this.trackZeit = trackZeit;
		// Only the angle values are stored, not the Erdkoordinate itself, and position must be
		// non-null.
		this.trackLaenge = position.getLaenge().getWinkel();
		this.trackBreite = position.getBreite().getWinkel();
		this.status = status;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getGeraeteId() {
		return GeraeteId;
	}

	public Calendar getTrackZeit() {
		return trackZeit;
	}

	public double getTrackLaenge() {
		return trackLaenge;
	}

	public double getTrackBreite() {
		return trackBreite;
	}

	public TrackingStatus getStatus() {
		return status;
	}
	
	
}
