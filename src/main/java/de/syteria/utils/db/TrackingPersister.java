/*
 * Stores GPS track points in the GPSTrack table and returns the ones above a VDV server's last
 * sent APs, which it gets from the injected LetzteSendungPersister. insertGPSWegePunkt writes one
 * point through a statement that is compiled once and then reused. getAllGpsTracks reads newer
 * points in key order. insertOrUpdateLetzteSendung records a new last key through the same
 * persister, and deleteAlreadySendData removes points up to the key returned by
 * getMinSuccessfullySendAps for the listed servers.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.TrackingStatus;
import de.syteria.utils.gps.data.GpsTrack;
import de.syteria.utils.log.ESMProtokoll;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackingPersister extends AbstractSyteriaPersister {

	/**
	 * Compiled on the first insert and reused afterwards, so each later insert only rebinds the
	 * five parameters.
	 */
	private SyteriaStatement stmInsertGpsTrack = null;

	protected LetzteSendungPersister letzteSendungPersister = null;

	protected TrackingPersister(final LetzteSendungPersister letzteSendungPersister) {
		// All last-sent bookkeeping is delegated to this persister.
		this.letzteSendungPersister = letzteSendungPersister;
	}
	
	// GPS-Tracking-Daten in der Datenbank speichern
	public void insertGPSWegePunkt(final GpsTrack unbekleideterGpsTrack) {
		msg.setLength(0);
		if (stmInsertGpsTrack == null) {
			stmInsertGpsTrack = syteriaFactory.getCompiledStatement("INSERT INTO GPSTrack (GpsTrackGeraeteID, GpsTrackZeit, GpsTrackLaenge, GpsTrackBreite, GpsTrackStatus) VALUES (?,?,?,?,?)");
		}
		stmInsertGpsTrack.bindString(1, unbekleideterGpsTrack.getGeraeteId());
		// The time is bound as formatted SQL date-time text, not as a date value.
		stmInsertGpsTrack.bindString(2, ESMFormat.datum2SQL(unbekleideterGpsTrack.getTrackZeit(), DatumFormat.DatumZeit, false));
		stmInsertGpsTrack.bindDouble(3, unbekleideterGpsTrack.getTrackLaenge());
		stmInsertGpsTrack.bindDouble(4, unbekleideterGpsTrack.getTrackBreite());
		stmInsertGpsTrack.bindLong(5, unbekleideterGpsTrack.getStatus().getId());
		// The generated key returned by executeInsert is written back into the track, narrowed to
		// int.
		unbekleideterGpsTrack.setId((int) stmInsertGpsTrack.executeInsert());
	}

	/** Get all saved GpsTracks with GpsTrackAPs greater than the last sent APs of the given server.
	 *
	 * @param vdvServerId
	 * @return List<GpsTrack> allGpsTracks
	 */
	public List<GpsTrack> getAllGpsTracks(final String vdvServerId) {
		msg.setLength(0);
		List<GpsTrack> allGpsTracks = new ArrayList<GpsTrack>();
		// The strict greater-than skips the last sent APs itself; ascending order returns points
		// in key order.
		String sql = "SELECT * FROM GPSTrack Where GpsTrackAPs>" + letzteSendungPersister.getLetzteAps(vdvServerId) + " ORDER BY GPSTrackAPs";
		ESMDataReader lst = syteriaFactory.open(sql, msg);

		if (lst.getLetzterFehler() == DbFehlerEnum.noError) {
			while (lst.read() == DbFehlerEnum.noError) {
				int currApJournalSatzPrimaerschluesselNummer = lst.getInt("GpsTrackAPs");
				String currGeraeteId = lst.getString("GpsTrackGeraeteID");
				try {
					Calendar currdatumUhrZeitPosition = lst.getDate("GpsTrackZeit");
					double currgpsTrackLaenge = lst.getDouble("GpsTrackLaenge");
					double currgpsTrackBreite = lst.getDouble("GpsTrackBreite");
					TrackingStatus currgpsTrackStatus = TrackingStatus.byId(lst.getInt("GpsTrackStatus"));
					allGpsTracks.add(new GpsTrack(
							currApJournalSatzPrimaerschluesselNummer,
							currGeraeteId,
							currdatumUhrZeitPosition,
							currgpsTrackLaenge,
							currgpsTrackBreite,
							currgpsTrackStatus
					));
				} catch (ParseException e) {
					// A row whose time fails to parse is logged and left out, and the loop
					// continues with the next row.
					protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "getAllGpsTracks", ESMProtokoll.Kenn.PROG,
							"Fehler in getAllGpsTracks!", ESMProtokoll.Typ.FEHLER, e);
				}
			}
		}
		lst.close();
		return allGpsTracks;
	}


	public void insertOrUpdateLetzteSendung(final String vdvServerId, final int maxApJournalSatzPrimaerschluesselNummer) {
		// Pure delegation to the LetzteSendungPersister.
		this.letzteSendungPersister.insertOrUpdateLetzteSendung(vdvServerId, maxApJournalSatzPrimaerschluesselNummer);
	}
	
	
	public void deleteAlreadySendData(final String[] vdvServerIdArray) {
		final int minVersendeteApJournalSatzPrimaerschluesselNummer = this.letzteSendungPersister.getMinSuccessfullySendAps(vdvServerIdArray);

		// A value below 0 means nothing is deleted; a value of 80, for example, deletes every
		// point with GpsTrackAPs up to and including 80.
		if (minVersendeteApJournalSatzPrimaerschluesselNummer > -1) {
			delete(" WHERE GpsTrackAPs<=" + minVersendeteApJournalSatzPrimaerschluesselNummer);
		}
	}

	public void delete(String deleteClause){
		// A null clause becomes an empty one, which deletes all rows of GpsTrack.
		if (deleteClause == null) {
			deleteClause = "";
		}
		syteriaFactory.getConn().Befehl(("delete from GpsTrack "+deleteClause), msg);
	}

}
