/*
 * Reads and writes rows of the Ausf table and builds the matching AusfAUS, AusfData and
 * AusfDataPoint objects. Each SQL statement is put together as a string with sqlText escaping, run
 * through syteriaFactory, and every reader is closed afterwards. The inserts store rows with
 * AusfGesendet=-2, update and updateAusfData set it to -1, getUnsendAusfByAuftrag reads the -1
 * rows grouped by TagPs, and setSend turns them into 1. getAusfFor(Tag, boolean) keeps currentTag,
 * currentAusfListe and ausfPsToIndex as shared state. getAusfFor(AusIstFahrt, String, Calendar)
 * searches that state, so it needs a prior load, otherwise currentTag is still null.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AusfAnzeige;
import de.syteria.utils.enums.AusfUArt;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.AstHalt;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.AusIstFahrt;
import de.syteria.utils.esmobjects.AusfAUS;
import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.esmobjects.AusfDataPoint;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Haltepunkt;
import de.syteria.utils.esmobjects.Linie;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.ErdkoordinateBuilder;
import de.syteria.utils.gps.LocationSyteria;
import de.syteria.utils.gps.Raumwinkel;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;
import de.syteria.utils.log.ESMProtokollEntry;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static de.syteria.utils.enums.DbFehlerEnum.noError;
import static de.syteria.utils.error.ESMFehler.returnAdminText;
import static de.syteria.utils.log.ESMProtokoll.Kenn.PROG;
import static de.syteria.utils.log.ESMProtokoll.Stufe.IMMER;
import static de.syteria.utils.log.ESMProtokoll.Stufe.LEVEL2;

public class GpsPersister extends AbstractSyteriaPersister
{

	/**
	 * Inner, non-static holder for the Fahrt, Tag and HLinieNr of one TagPs, created by
	 * getFahrtForTagPs; its private constructor keeps it from being built from outside this class.
	 */
	public class TagFahrt
	{
		private AusFahrt  fahrt;
		private Tag tag;
		private String    hLinieNr;

		private TagFahrt(AusFahrt fahrt, Tag tag, String hLinieNr)
		{
			this.fahrt    = fahrt;
			this.tag      = tag;
			this.hLinieNr = hLinieNr;
		}

		public AusFahrt getFahrt()
		{
			return fahrt;
		}

		public String gethLinieNr()
		{
			return hLinieNr;
		}

		public Tag getTag()
		{
			return tag;
		}

		@Override
		public String toString()
		{
			return "TagFahrt{" +
					"fahrt=" + fahrt +
					", tag=" + tag +
					", hLinieNr='" + hLinieNr + '\'' +
					'}';
		}
	}

	/**
	 * Inserts one Ausf row for the given TagPs, HpktPs, planned time and server, but only when no
	 * row with exactly those four values exists yet. Synchronized so that the existence check, the
	 * max+1 key from getNextAusfAps and the insert are not interleaved with other synchronized
	 * calls on this persister.
	 */
	public synchronized void inAusfTabelleSpeichern(int tagPs, String vdvServer, int hpktPs, Calendar sollZeit, double longitude,
			double latitude)
	{
		StringBuilder err = new StringBuilder();
		
		// This placeholder is formatted as DatumFormat.Datum (date only), while the other insert
		// overload uses DatumFormat.DatumZeit for the same columns.
		String zeroTime = ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.Datum);
		String find = "SELECT AusfAps FROM Ausf WHERE TagPs=" + tagPs + " AND HpktPs=" + hpktPs 
				+ " AND AusfZeit=" + ESMFormat.datum2SQL(sollZeit, DatumFormat.DatumZeit) + " AND VdvServerId='" + sqlText(vdvServer) + "'";
		ESMDataReader reader = syteriaFactory.open(find, err);
		
		// A query error counts as "not found", so a failed lookup leads to an insert attempt
		// rather than a skip.
		boolean found = reader.getLetzterFehler() == noError && noError == reader.read();
		reader.close();
		if(!found)
		{
			// The values must stay in the column order: AusfAnz and AusfUArt get a single space,
			// AusfErhalten gets the current time, and the departure and arrival get zeroTime with
			// 0,0 coordinates. AusfGesendet is -2, followed by the given longitude and latitude.
			String text = "INSERT INTO Ausf (AusfAps, TagPs, HpktPs, AusfAnz, AusfZeit, AusfUArt, AusfErhalten, AusfAbfahrt, AusfAbfahrtLaenge, AusfAbfahrtBreite, AusfAnkunft, AusfAnkunftLaenge, AusfAnkunftBreite, AusfGesendet, AusfLaenge, AusfBreite, VdvServerId) VALUES ("
					+ getNextAusfAps() + ","
					+ tagPs + ","
					+ hpktPs + ","
					+ "' ',"
					+ ESMFormat.datum2SQL(sollZeit, DatumFormat.DatumZeit) + ","
					+ "' ',"
					+ ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.DatumZeit) + ","
					+ zeroTime + ","
					+ "0,0,"
					+ zeroTime + ","
					+ "0,0,"
					+ "-2,"
					+ longitude + ","
					+ latitude + ", '"
					+ sqlText(vdvServer) + "')";
			// Cleared so the logged admin text only contains the message of the insert, not that
			// of the preceding select.
			err.setLength(0);
			ESMDBKlasse conn = syteriaFactory.getConn();
			if(noError != conn.Befehl(text, err))
			{
            	protokoll.write(Stufe.IMMER, this.getClass(), "inAusfTabelleSpeichern", PROG, ESMFehler.returnAdminText(err), null);
			}
		}
	}

	/**
	 * Next key is the current maximum plus one, e.g. max 41 gives 42. If the query fails or
	 * returns no row, ausfAps stays 0 and the method returns 1.
	 */
	private int getNextAusfAps()
	{
		ESMDataReader reader = syteriaFactory.open("select max(AusfAps) AS AusfAps from Ausf", msg);
		int ausfAps = 0;
		if(reader.getLetzterFehler() == noError && noError == reader.read()) {
		    ausfAps = reader.getInt("AusfAps");
		}
		reader.close();
		return ++ausfAps;
	}

	/**
	 * Doubles every single quote so the value can sit inside a quoted SQL literal, e.g. O'Brien
	 * becomes O''Brien. A null value stays null and is appended by Java as the text null.
	 */
	private static String sqlText(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Convenience overload that supplies a fresh ErdkoordinateBuilder.
	 */
	public Collection<AusfDataPoint> getAusfDataForAuftragAndAstHalt(int tagPs, String vdvServer, AstHalt halt)
	{
		return getAusfDataForAuftragAndAstHalt(tagPs, vdvServer, halt, new ErdkoordinateBuilder());
	}
	
	/**
	 * Loads all Ausf rows of one TagPs and server, optionally restricted to one stop, and returns
	 * them as AusfDataPoint with the stop name from a left join on Hpkt. A row whose date parsing
	 * throws ParseException is logged and left out; the number in the log is the count of rows
	 * added so far plus one, not the row position in the result set.
	 */
	public Collection<AusfDataPoint> getAusfDataForAuftragAndAstHalt(int tagPs, String vdvServer, AstHalt halt, ErdkoordinateBuilder erdBuilder)
	{
        Collection<AusfDataPoint> ausfDataForAuftrag = new ArrayList<>();

		StringBuilder ausfAnfrage = new StringBuilder();
		ausfAnfrage.append(
				"select AusfAPs,TagPs, Ausf.HpktPs, AusfAnz, AusfZeit, AusfUArt, AusfErhalten, AusfAbfahrt, AusfAbfahrtLaenge, AusfAbfahrtBreite, AusfAnkunft, AusfAnkunftLaenge, AusfAnkunftBreite, "
			  + "AusfGesendet, AusfLaenge, AusfBreite, Hpkt.HpktBez from Ausf "
			  + "left JOIN Hpkt on Ausf.HpktPs = Hpkt.HpktPs "
			  + "where TagPs=").append(tagPs);
		ausfAnfrage.append(" AND Ausf.VdvServerId='");
		ausfAnfrage.append(sqlText(vdvServer));
		ausfAnfrage.append('\'');
		// With halt == null, the query is not restricted to a stop and all stops of the TagPs are
		// returned.
		if(halt!=null) {
			ausfAnfrage.append(" AND Ausf.HpktPs=");
			ausfAnfrage.append(halt.getAstHaltestelle().getHaltID());
		}

		StringBuilder err = new StringBuilder();
		ESMDataReader ausfReader = syteriaFactory.open(ausfAnfrage, err);
		// If the query fails, the loop is skipped and an empty collection is returned; the reader
		// is still closed below.
		if(ausfReader.getLetzterFehler()==noError) {
			while(ausfReader.read() == noError) {
				int loadedTagPs = ausfReader.getInt("TagPs");
				try {
					Calendar sollZeit = ausfReader.getDate("AusfZeit");
					int hpktPs = ausfReader.getInt("HpktPs");
					int ausfAps = ausfReader.getInt("AusfAPs");
					double longitude = ausfReader.getDouble("AusfLaenge");
					double latitude = ausfReader.getDouble("AusfBreite");
					Calendar ausfAbfahrt = ausfReader.getDate("AusfAbfahrt");
					Calendar ausfAnkunft = ausfReader.getDate("AusfAnkunft");
					double ausfAbfahrtLaenge = ausfReader.getDouble("AusfAbfahrtLaenge");
					double ausfAbfahrtBreite = ausfReader.getDouble("AusfAbfahrtBreite");
					double ausfAnkunftLaenge = ausfReader.getDouble("AusfAnkunftLaenge");
					double ausfAnkunftBreite = ausfReader.getDouble("AusfAnkunftBreite");
					AusfData.AusfStatus ausfStatus = AusfData.AusfStatus.getById(ausfReader.getInt("AusfGesendet"));
					String hpktBez = "";
					// Because of the left join, HpktBez is null when no Hpkt row matches, and the
					// name then stays empty.
					if(!ausfReader.isNull("HpktBez")) {
                        hpktBez = ausfReader.getString("HpktBez");
                    }
					// The same builder instance is reused for every row; both breite and laenge
					// are set again before each build.
					Erdkoordinate erdkoordinate = erdBuilder
            				.breite(Raumwinkel.createAusGrad(latitude))
				    		.laenge(Raumwinkel.createAusGrad(longitude))
            				.build();
					ausfDataForAuftrag.add(new AusfDataPoint(loadedTagPs, vdvServer, sollZeit, hpktPs, hpktBez, ausfAps, erdkoordinate,
							ausfAbfahrt, ausfAnkunft, ausfAbfahrtLaenge, ausfAbfahrtBreite, ausfAnkunftLaenge, ausfAnkunftBreite, ausfStatus));
				} catch(ParseException ex){
					protokoll.write(Stufe.LEVEL1, this.getClass(), "getAusfDataForAuftragAndAstHalt", PROG, "Fehler in getAusfDataForAuftragAndAstHalt bei Nr. " + (ausfDataForAuftrag.size()+1) + "!", Typ.FEHLER, ex);
				}
			}
		}
		ausfReader.close();
		
		return ausfDataForAuftrag;
	}
	
	/**
	 * Fetched lazily from PersisterFactory on the first call of either getAusfFor loader and
	 * reused afterwards.
	 */
	private DatabaseLoader<Haltepunkt> hpktLoader = null;
	/**
	 * Written only by getAusfFor(Tag, boolean) and searched by getAusfFor(AusIstFahrt, String,
	 * Calendar).
	 */
	private List<AusfAUS>      currentAusfListe;
	private Tag        currentTag;
	/**
	 * Maps AusfAPs to the position in the list built by the last loader call. The three-argument
	 * overload refills it with positions in its own returned list, not in currentAusfListe.
	 */
	private final Map<Integer, Integer> ausfPsToIndex = new HashMap<>();
 	
	/**
	 * Lädt die Ausf-Einträge des Tages (bei archiv die aller Tage mit demselben Datum)
	 * und merkt sie sich als aktuelle Liste.
	 */
	public synchronized List<AusfAUS> getAusfFor(Tag tag, boolean archiv)
	{
		// Stored before the query, so even a failed load leaves the new tag paired with an empty
		// list for later lookups.
		currentTag = tag; 
		if(hpktLoader == null) {
			hpktLoader = PersisterFactory.getInstance().getDatabaseLoader(Haltepunkt.class);
		}
		currentAusfListe = new ArrayList<>();
		ausfPsToIndex.clear();
		protokoll.write(LEVEL2, getClass(), "getAusfFor", PROG, "Lade aktuellen Tag für Tag = " + tag.toString() + "Archiv " +  archiv, null);
		String vdvServer = tag.getVdvServer();
		StringBuilder sql;
		// In archive mode the WHERE clause covers every TagPs that has the same date. For example,
		// keys 5 and 7 give "(Ausf.TagPs =5 OR Ausf.TagPs = 7)". When no Tag row has that date,
		// the clause becomes "(Ausf.TagPs =)", the reader reports an error and the list stays
		// empty.
		if(archiv) {
			String tagListe = getTagliste(tag);
			
			sql = new StringBuilder("SELECT Ausf.AusfAPs AusfAPs, Ausf.AusfZeit AusfZeit, Ausf.AusfAnz AusfAnz, Ausf.AusfUArt AusfUArt, Ausf.HpktPs HpktPs");
			sql.append(", Ausf.AusfErhalten AusfErhalten, AusfPersEin, AusfPersAus");
			sql.append(", AusfAbfahrt, AusfAnkunft, AusfGesendet, AusfLaenge, AusfBreite, AusfAnkunftBreite, AusfAnkunftLaenge, AusfAbfahrtLaenge, AusfAbfahrtBreite");
			sql.append(" FROM Ausf WHERE (Ausf.TagPs =");
			sql.append(tagListe).append(')');
			sql.append(" AND Ausf.VdvServerId='");
			sql.append(sqlText(vdvServer));
			sql.append("' ORDER BY Ausf.TagPs, AusfAPs");
		} else {
			sql = new StringBuilder("SELECT Ausf.AusfAPs AusfAPs, Ausf.AusfZeit AusfZeit, Ausf.AusfAnz AusfAnz, Ausf.AusfUArt AusfUArt, Ausf.HpktPs HpktPs");
			sql.append(", Ausf.AusfErhalten AusfErhalten, AusfPersEin, AusfPersAus");
			sql.append(", AusfAbfahrt, AusfAnkunft, AusfGesendet, AusfLaenge, AusfBreite, AusfAnkunftBreite, AusfAnkunftLaenge, AusfAbfahrtLaenge, AusfAbfahrtBreite");
			sql.append(" FROM Ausf WHERE Ausf.TagPs =");
			sql.append(tag.getTagPs());
			sql.append(" AND Ausf.VdvServerId='");
			sql.append(sqlText(vdvServer));
			sql.append("' ORDER BY Ausf.TagPs, AusfAPs");
		}
		msg.setLength(0);
		ESMDataReader reader = syteriaFactory.open(sql, msg);
		if(reader.getLetzterFehler() == noError)
		{
			while(reader.read() == noError)
			{
				// Defaults are kept when the Haltepunkt lookup or the status mapping throws.
				// Because both sit in one try, a failing getById also leaves the status at
				// ERSTELLT.
				Haltepunkt foundHalt = Haltepunkt.INVALID;
				AusfData.AusfStatus ausfStatus = AusfData.AusfStatus.ERSTELLT;
				try
				{
					foundHalt = hpktLoader.getById(reader.getInt("HpktPs"), vdvServer);
					ausfStatus = AusfData.AusfStatus.getById(reader.getInt("AusfGesendet"));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				int hstPs = 0;

				// Each Ausf row costs two more queries, Hpkt for HstPs and then HST for number and
				// coordinates, so n rows mean 2n extra reads. A missing row leaves hstPs, hstNr
				// and the coordinates at 0.
				StringBuilder hpktSQL = new StringBuilder("SELECT HstPs FROM Hpkt WHERE Hpkt.HpktPs = ").append(foundHalt.getHpktPs()).append(" AND Hpkt.VdvServerId='").append(sqlText(vdvServer)).append("'");
				ESMDataReader hpktReader = syteriaFactory.open(hpktSQL, msg);
				if(hpktReader.read() == noError) {
					try	{
						hstPs = hpktReader.getInt("HstPs");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				hpktReader.close();
				StringBuilder hstSQL = new StringBuilder("SELECT HstNr, HstBreite, HstLaenge FROM HST WHERE HstPS = ").append( hstPs).append(" AND VdvServerId='").append(sqlText(vdvServer)).append("'");

				Integer hstNr = 0;
				Double  hstBreite=0.0;
				Double  hstLaenge=0.0;
				ESMDataReader hstReader = syteriaFactory.open(hstSQL, msg);
				if(hstReader.read() == noError) {
					try	{
						hstNr = hstReader.getInt("HstNr");
						hstBreite = hstReader.getDouble("HstBreite");
						hstLaenge = hstReader.getDouble("HstLaenge");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				hstReader.close();
				
				try
				{
					// AusfBreite and AusfLaenge are taken from the Hst row found above, not from
					// the Ausf columns of the same name. TagPs is always the current tag's, even
					// for rows of other tags in archive mode. An empty AusfAnz or AusfUArt makes
					// charAt(0) throw StringIndexOutOfBoundsException, which only the
					// ParseException catch does not handle.
					AusfAUS currentAusf = new AusfAUS.Build()
							.setAusfAPs(reader.getInt("AusfAPs"))
							.setHstNr(hstNr)
							.setHpkt(foundHalt)
							.setTagPs(currentTag.getTagPs())
							.setAusfBreite(hstBreite)
							.setAusfLaenge(hstLaenge)
							.setAusfZeit(reader.getDate("AusfZeit"))
							.setAusFAnz(reader.getString("AusfAnz").charAt(0))
							.setAusfUArt(AusfUArt.getFor(reader.getString("AusfUArt").charAt(0)))
		                    .setAusfAbfahrt(reader.getDate("AusfAbfahrt"))
		                    .setAusfAbfahrtLaenge(reader.getDouble("AusfAbfahrtLaenge"))
		                    .setAusfAbfahrtBreite(reader.getDouble("AusfAbfahrtBreite"))
		                    .setAusfAnkunft(reader.getDate("AusfAnkunft"))
		                    .setAusfAnkunftBreite(reader.getDouble("AusfAnkunftBreite"))
		                    .setAusfAnkunftLaenge(reader.getDouble("AusfAnkunftLaenge"))
							.setErhalten(reader.getDate("AusfErhalten"))
							.setEinsteigerAnzahl(reader.getInt("AusfPersEin"))
							.setAussteigerAnzahl(reader.getInt("AusfPersAus"))
							.setStatus(ausfStatus)
							.setVdvServer(vdvServer).build();
					// The size is read before add, so it equals the index the new entry gets. A
					// repeated AusfAPs overwrites the earlier index.
					ausfPsToIndex.put(currentAusf.getAusfAPs(), currentAusfListe.size());
					currentAusfListe.add(currentAusf);
				}
				catch(ParseException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		reader.close();
		return currentAusfListe;
	}

	/**
	 * Same query and row mapping as the two-argument overload, but the result is only returned and
	 * neither currentTag nor currentAusfListe is changed.
	 */
	public synchronized List<AusfAUS> getAusfFor(Tag tag, boolean archiv, boolean archivAlt)
	{
		if(hpktLoader == null) {
            hpktLoader = PersisterFactory.getInstance().getDatabaseLoader(Haltepunkt.class);
        }
		List<AusfAUS> ausfListe = new ArrayList<>();
		ausfPsToIndex.clear();
		protokoll.write(LEVEL2, getClass(), "getAusfFor", PROG, "Lade aktuellen Tag für Tag = " + tag.toString() + "Archiv " +  archiv, null);
		String vdvServer = tag.getVdvServer();
		StringBuilder sql;
		if(archiv) {
			String tagListe = getTagliste(tag);
			
			sql = new StringBuilder("SELECT Ausf.AusfAPs AusfAPs, Ausf.AusfZeit AusfZeit, Ausf.AusfAnz AusfAnz, Ausf.AusfUArt AusfUArt, Ausf.HpktPs HpktPs");
			sql.append(", Ausf.AusfErhalten AusfErhalten, AusfPersEin, AusfPersAus");
			sql.append(", AusfAbfahrt, AusfAnkunft, AusfGesendet, AusfLaenge, AusfBreite, AusfAnkunftBreite, AusfAnkunftLaenge, AusfAbfahrtLaenge, AusfAbfahrtBreite");
			sql.append(" FROM Ausf WHERE (Ausf.TagPs =");
			sql.append(tagListe).append(')');
			sql.append(" AND Ausf.VdvServerId='");
			sql.append(sqlText(vdvServer));
			sql.append("' ORDER BY Ausf.TagPs, AusfAPs");
		} else {
			sql = new StringBuilder("SELECT Ausf.AusfAPs AusfAPs, Ausf.AusfZeit AusfZeit, Ausf.AusfAnz AusfAnz, Ausf.AusfUArt AusfUArt, Ausf.HpktPs HpktPs");
			sql.append(", Ausf.AusfErhalten AusfErhalten, AusfPersEin, AusfPersAus");
			sql.append(", AusfAbfahrt, AusfAnkunft, AusfGesendet, AusfLaenge, AusfBreite, AusfAnkunftBreite, AusfAnkunftLaenge, AusfAbfahrtLaenge, AusfAbfahrtBreite");
			sql.append(" FROM Ausf WHERE Ausf.TagPs =");
			sql.append(tag.getTagPs());
			sql.append(" AND Ausf.VdvServerId='");
			sql.append(sqlText(vdvServer));
			sql.append("' ORDER BY Ausf.TagPs, AusfAPs");
		}
		msg.setLength(0);
		ESMDataReader reader = syteriaFactory.open(sql, msg);
		if(reader.getLetzterFehler() == noError)
		{
			while(reader.read() == noError)
			{
				Haltepunkt foundHalt = Haltepunkt.INVALID;
				AusfData.AusfStatus ausfStatus = AusfData.AusfStatus.ERSTELLT;
				try
				{
					foundHalt = hpktLoader.getById(reader.getInt("HpktPs"), vdvServer);
					ausfStatus = AusfData.AusfStatus.getById(reader.getInt("AusfGesendet"));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				int hstPs = 0;

				StringBuilder hpktSQL = new StringBuilder("SELECT HstPs FROM Hpkt WHERE Hpkt.HpktPs = ").append(foundHalt.getHpktPs()).append(" AND Hpkt.VdvServerId='").append(sqlText(vdvServer)).append("'");
				ESMDataReader hpktReader = syteriaFactory.open(hpktSQL, msg);
				if(hpktReader.read() == noError) {
					try	{
						hstPs = hpktReader.getInt("HstPs");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				hpktReader.close();
				StringBuilder hstSQL = new StringBuilder("SELECT HstNr, HstBreite, HstLaenge FROM HST WHERE HstPS = ").append( hstPs).append(" AND VdvServerId='").append(sqlText(vdvServer)).append("'");

				Integer hstNr = 0;
				Double  hstBreite=0.0;
				Double  hstLaenge=0.0;
				ESMDataReader hstReader = syteriaFactory.open(hstSQL, msg);
				if(hstReader.read() == noError) {
					try	{
						hstNr = hstReader.getInt("HstNr");
						hstBreite = hstReader.getDouble("HstBreite");
						hstLaenge = hstReader.getDouble("HstLaenge");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				hstReader.close();
				
				try
				{
					AusfAUS currentAusf = new AusfAUS.Build()
							.setAusfAPs(reader.getInt("AusfAPs"))
							.setHstNr(hstNr)
							.setHpkt(foundHalt)
							.setTagPs(tag.getTagPs())
							.setAusfBreite(hstBreite)
							.setAusfLaenge(hstLaenge)
							.setAusfZeit(reader.getDate("AusfZeit"))
							.setAusFAnz(reader.getString("AusfAnz").charAt(0))
							.setAusfUArt(AusfUArt.getFor(reader.getString("AusfUArt").charAt(0)))
		                    .setAusfAbfahrt(reader.getDate("AusfAbfahrt"))
		                    .setAusfAbfahrtLaenge(reader.getDouble("AusfAbfahrtLaenge"))
		                    .setAusfAbfahrtBreite(reader.getDouble("AusfAbfahrtBreite"))
		                    .setAusfAnkunft(reader.getDate("AusfAnkunft"))
		                    .setAusfAnkunftBreite(reader.getDouble("AusfAnkunftBreite"))
		                    .setAusfAnkunftLaenge(reader.getDouble("AusfAnkunftLaenge"))
							.setErhalten(reader.getDate("AusfErhalten"))
							.setEinsteigerAnzahl(reader.getInt("AusfPersEin"))
							.setAussteigerAnzahl(reader.getInt("AusfPersAus"))
							.setStatus(ausfStatus)
							.setVdvServer(vdvServer).build();
					ausfPsToIndex.put(currentAusf.getAusfAPs(), ausfListe.size());
					ausfListe.add(currentAusf);
				}
				catch(ParseException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		reader.close();
		return ausfListe;
	}

	/**
	 * Builds the key part of an OR chain over all Tag rows with the tag's date. Keys 5, 7 and 9
	 * give "5 OR Ausf.TagPs = 7 OR Ausf.TagPs = 9". The caller puts "Ausf.TagPs =" in front and
	 * the parentheses around it. On error or no rows, the result is empty.
	 */
	private String getTagliste(Tag tag)
	{
		String sql = "SELECT TagPS From TAG WHERE TagDatum = " + ESMFormat.datum2SQL(tag.getTagDatum(), DatumFormat.Datum);
		ESMDataReader ds = syteriaFactory.open(sql, msg);
		String tagListe = "";
		if(ds.getLetzterFehler() == noError)
		{
			int count = 0;
			while(ds.read() == noError)
			{
				int nextKey = ds.getInt("TagPs");
				if(count == 0)
				{
					tagListe += nextKey;
					count++;
				}
				else
				{
					tagListe += " OR Ausf.TagPs = " + nextKey;
				}
			}
		}
		ds.close();
		return tagListe;
	}

	/**
	 * Writes the actual arrival and departure with coordinates, passenger counts, AusfAnz,
	 * AusfUArt and the received time back into the row with this AusfAPs and server.
	 * AusfGesendet=-1 puts the row into the set that getUnsendAusfByAuftrag reads.
	 */
	public synchronized void update(AusfAUS anAusf)
	{
		StringBuilder update = new StringBuilder();
		update.append("UPDATE Ausf SET AusfGesendet=-1, AusfAnkunft =");
		update.append(ESMFormat.datum2SQL(anAusf.getAnkunft(), DatumFormat.DatumZeit));
		update.append(", AusfAbfahrt =");
		update.append(ESMFormat.datum2SQL(anAusf.getAbfahrt(), DatumFormat.DatumZeit));
		update.append(", AusfAnkunftLaenge=");
		update.append(anAusf.getAnkunftLaenge());
		update.append(", AusfAnkunftBreite=");
		update.append(anAusf.getAnkunftBreite());
		update.append(", AusfAbfahrtLaenge=");
		update.append(anAusf.getAbfahrtLaenge());
		update.append(", AusfAbfahrtBreite=");
		update.append(anAusf.getAbfahrtBreite());
		update.append(", AusfPersEin=");
		update.append(anAusf.getEinsteigerAnzahl());
		update.append(", AusfPersAus=");
		update.append(anAusf.getAussteigerAnzahl());
		update.append(", AusfAnz='");
		update.append(anAusf.getAusfAnz().getSign());
		update.append("', AusfUArt='");
		update.append(anAusf.getAusfUArt().getSign());
		update.append("', AusfErhalten=");
		update.append(ESMFormat.datum2SQL(anAusf.getErhalten(), DatumFormat.DatumZeit));
		update.append(" WHERE AusfAPs=");
		update.append(anAusf.getAusfAPs());
		update.append(" AND VdvServerId='");
		update.append(sqlText(anAusf.getVdvServer()));
		update.append('\'');
		
		msg.setLength(0);
		ESMDBKlasse conn = syteriaFactory.getConn();
	
		if(conn.Befehl(update, msg) != noError)
		{
        	protokoll.write(Stufe.IMMER, this.getClass(), "updateAusfData", PROG, "Kann Ausf nicht aktualisieren.\nSQL=" + update + "\n" + returnAdminText(msg), conn.getLastException());
		}
	}

	/**
	 * trägt die Daten in die Tabelle AUSF ein
	 * @param anAusfData
	 */
	public void updateAusfData(AusfDataPoint anAusfData)
	{
		// Same update path as update(AusfAUS), but it only writes times and coordinates; passenger
		// counts, AusfAnz, AusfUArt and AusfErhalten are left as they are.
		AusfData ausfData = anAusfData.getAusfData();
		String ankunft = ESMFormat.datum2SQL(ausfData.getAnkunft(), DatumFormat.DatumZeit);
		String abfahrt = ESMFormat.datum2SQL(ausfData.getAbfahrt(), DatumFormat.DatumZeit);
		
		StringBuilder update = new StringBuilder();
		update.append("UPDATE Ausf SET AusfGesendet=-1, AusfAnkunft =");
		update.append(ankunft);
		update.append(", AusfAbfahrt =");
		update.append(abfahrt);
		update.append(", AusfAnkunftLaenge=");
		update.append(ausfData.getAnkunftLaenge());
		update.append(", AusfAnkunftBreite=");
		update.append(ausfData.getAnkunftBreite());
		update.append(", AusfAbfahrtLaenge=");
		update.append(ausfData.getAbfahrtLaenge());
		update.append(", AusfAbfahrtBreite=");
		update.append(ausfData.getAbfahrtBreite());
		update.append(" WHERE AusfAPs=");
		update.append(ausfData.getAusfAPs());
		update.append(" AND VdvServerId='");
		update.append(sqlText(ausfData.getVdvServer()));
		update.append('\'');
		
		ESMDBKlasse conn = syteriaFactory.getConn();
	
		if(conn.Befehl(update, msg) != noError)
		{
        	protokoll.write(IMMER, this.getClass(), "updateAusfData", PROG, "Kann Ausf nicht aktualisieren.\nSQL=" + update + returnAdminText(msg), conn.getLastException());
		}
	}

	/**
	 * Returns every Ausf row of the server with AusfGesendet=-1, split into one list per TagPs.
	 * The ORDER BY on TagPs is what makes each TagPs appear as one consecutive group: TagPs 3, 3,
	 * 8 yields [[3, 3], [8]]. With DienstKennung.aus, the HstNr of the joined Hst row replaces the
	 * HpktPs, if present.
	 */
	public List<List<AusfData>> getUnsendAusfByAuftrag(String ausSeconderyIn, DienstKennung dkDaten)
	{
		List<List<AusfData>> ausfListByAuftrag = new ArrayList<>();
		List<AusfData>  einsatzAusf = new ArrayList<>();
		String ausfAnfrage = "select Hst.HstNr, Hst.HstPs, AusF.*\n"
				+"	from Ausf \n"
				+"	left Join Hpkt on Ausf.HpktPs = Hpkt.HpktPs\n"
				+"	left join Hst on Hpkt.HstPs = Hst.HstPs WHERE AusfGesendet=-1 AND Ausf.VdvServerId='" + sqlText(ausSeconderyIn)  + "' ORDER BY Ausf.TagPs, Ausf.AusfAPs";

		StringBuilder err = new StringBuilder();
		ESMDataReader ausfReader = syteriaFactory.open(ausfAnfrage, err);
		if(ausfReader.getLetzterFehler()==noError) {
				
			// Start value -1 differs from any real TagPs, so the first row always opens a new
			// group.
			int alterTag = -1;
			while(ausfReader.read() == noError)
			{
				int loadedTagPs = ausfReader.getInt("TagPs");
				try
				{
					Calendar sollZeit = ausfReader.getDate("AusfZeit");
					int hpktPs = ausfReader.getInt("HpktPs");
					if(dkDaten == DienstKennung.aus && !ausfReader.isNull("HstNr")) {
                        hpktPs = ausfReader.getInt("HstNr");
                    }
					int ausfAps = ausfReader.getInt("AusfAPs");
					double longitude = ausfReader.getDouble("AusfLaenge");
					double latitude = ausfReader.getDouble("AusfBreite");
					Calendar ausfAbfahrt = ausfReader.getDate("AusfAbfahrt");
					Calendar ausfAnkunft = ausfReader.getDate("AusfAnkunft");
					double ausfAbfahrtLaenge = ausfReader.getDouble("AusfAbfahrtLaenge");
					double ausfAbfahrtBreite = ausfReader.getDouble("AusfAbfahrtBreite");
					double ausfAnkunftLaenge = ausfReader.getDouble("AusfAnkunftLaenge");
					double ausfAnkunftBreite = ausfReader.getDouble("AusfAnkunftBreite");
					AusfData.AusfStatus ausfStatus = AusfData.AusfStatus.getById(ausfReader.getInt("AusfGesendet"));
					AusfData ausfdata = new AusfData(loadedTagPs,ausSeconderyIn, sollZeit, hpktPs, ausfAps, longitude, latitude, ausfAbfahrt, ausfAnkunft,
							ausfAbfahrtLaenge, ausfAbfahrtBreite, ausfAnkunftLaenge, ausfAnkunftBreite, ausfStatus);
					// A group is opened only on a TagPs change, so a row that fails to parse never
					// creates an empty group.
					if(alterTag != loadedTagPs) {
						einsatzAusf = new ArrayList<>();
						alterTag = loadedTagPs;
						ausfListByAuftrag.add(einsatzAusf);
					}
					einsatzAusf.add(ausfdata);
				} catch(ParseException ex){
					// A row with a parse error is logged and skipped; the number is the size of
					// the current group plus one.
					protokoll.write(Stufe.IMMER, this.getClass(), "getUnsendAusfByAuftrag", PROG, "Fehler in getUnsendAusfByAuftrag Nr. " + (einsatzAusf.size()+1) + "!", Typ.FEHLER, ex);
				}
			}
		}
		ausfReader.close();
	 		
		return ausfListByAuftrag;
	}

	/**
	 * Marks the given AusfAPs of one server as sent (1). Only rows that are still -1 change, so a
	 * repeated call has no effect on rows already at 1 or on new -2 rows.
	 */
	public void setSend(List<Integer> uebertrageneausfAuftrag, String vdvServer)
	{
		StringBuilder update = new StringBuilder();
		update.append("UPDATE Ausf SET AusfGesendet=1 WHERE AusfGesendet=-1 and AusfAPs in (");
		update.append(collectionToKommaSeparatedString(uebertrageneausfAuftrag));
		update.append(") AND VdvServerId='");
		update.append(sqlText(vdvServer));
		update.append('\'');
		msg.setLength(0);

		ESMDBKlasse conn = syteriaFactory.getConn();
		if(conn.Befehl(update, msg) != noError)
		{
        	protokoll.write(Stufe.LEVEL1, this.getClass(), "setSend", Kenn.GPS, "Sql-fehler in \"" + update + "\": " + returnAdminText(msg), Typ.FEHLER, conn.getLastException());
		}
	}

	/**
	 * Longitude/latitude pair with a label. The constructor takes longitude first, while
	 * createErdkoordinate passes latitude first. equals and hashCode ignore bezeichnung, so
	 * INVALID is equal to any Koordinaten at 0,0.
	 */
	public static class Koordinaten implements LocationSyteria
	{
		public static final Koordinaten INVALID = new Koordinaten(0D, 0D, "INVALID");

		public final double latitude;
		public final double longitude;
		public final String bezeichnung;

		public Koordinaten(double laenge, double breite, String aBez)
		{
			longitude = laenge;
			latitude = breite;
			bezeichnung = aBez;
		}

		@Override
		public int hashCode()
		{
			// Folds the 64-bit pattern of each double into 32 bits by XOR of its halves and
			// combines the two with factor 31, built on the same bits that Double.compare uses in
			// equals.
			long temp = Double.doubleToLongBits(longitude);
			int result = (int) (temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(latitude);
			return 31 * result + (int) (temp ^ (temp >>> 32));
		}

		@Override
		public boolean equals(Object o)
		{
			if(this == o)
			{
				return true;
			}
			if(o == null || getClass() != o.getClass())
			{
				return false;
			}

			Koordinaten that = (Koordinaten) o;

			// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
			// matches the doubleToLongBits hash.
			if(Double.compare(that.longitude, longitude) != 0)
			{
				return false;
			}
			return Double.compare(that.latitude, latitude) == 0;
		}

		@Override
		public double getLatitude()
		{
			return latitude;
		}

		@Override
		public double getLongitude()
		{
			return longitude;
		}

		@Override
		public Erdkoordinate createErdkoordinate()
		{
			return new Erdkoordinate(latitude, longitude);
		}

		@Override
		public double getAltitude()
		{
			return 0;
		}

		@Override
		public float getSpeed()
		{
			return 0;
		}

		@Override
		public boolean hasSpeed()
		{
			return false;
		}
	}

	/**
	 * Returns the first distinct stored coordinate pair of a stop for a server, or
	 * Koordinaten.INVALID when read() finds no row. If the stop has several different pairs, which
	 * one comes first depends on the database's row order.
	 */
	public Koordinaten getAusfDataByHaltPs(int hpktPs, String vdvServer)
	{
		msg.setLength(0);
		StringBuilder select = new StringBuilder("select distinct AusfLaenge, AusfBreite from Ausf where HpktPs=").append(hpktPs)
                .append(" AND VdvServerId='").append(sqlText(vdvServer)).append('\'');
		ESMDataReader ds = syteriaFactory.open(select, msg);
		Koordinaten result = Koordinaten.INVALID;
		if(ds.read() == noError)
		{
			result = new Koordinaten(ds.getDouble("AusfLaenge"), ds.getDouble("AusfBreite"), "");
		}
		ds.close();
		return result;
	}

	/**
	 * Second insert variant that takes the coordinates from the Hst row linked to the Hpkt and
	 * stores them with AusfGesendet=-2. erhalten is appended unquoted and must already be a
	 * complete SQL literal. The key is drawn before anything else, and every path closes ds before
	 * returning or throwing.
	 */
	public synchronized void inAusfTabelleSpeichern(int tagPs, int hpktPs, AusfAnzeige ausfAnz, Calendar aSollZeit, String erhalten, String vdvServer) throws SQLException
	{
		// Placeholder for the unset departure and arrival times, here with DatumFormat.DatumZeit.
		String nullDate = ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.DatumZeit);
		int ausfAps = getNextAusfAps();
		msg.setLength(0);
		double laenge;
		double breite;
		StringBuilder selectLaengeBreite = new StringBuilder("SELECT HstLaenge, HstBreite FROM Hst INNER JOIN Hpkt on Hpkt.HstPs = Hst.HstPs WHERE Hpkt.HpktPs = ")
                .append(hpktPs).append(" AND Hst.VdvServerId='").append(sqlText(vdvServer)).append('\'');
		ESMDataReader ds = syteriaFactory.open(selectLaengeBreite, msg);
		// A failing select aborts with SQLException before anything is inserted.
		if(ds.getLetzterFehler() != noError)
		{
			ds.close();
			 throw new SQLException("Konnte Koordinaten aus Hst für hpktPs=" + hpktPs  + " nicht laden!\n" + returnAdminText(msg));
		}
		if(ds.read() == noError)
		{
			laenge = ds.getDouble("HstLaenge");
			breite = ds.getDouble("HstBreite");
		}
		else
		{
			// When no Hst row is linked, the row is still inserted, but with 0,0 coordinates and
			// AusfAnz forced to BEDARF_HST_SCHON_VORHANDEN instead of the given value.
			protokoll.write(new ESMProtokollEntry.Build(Stufe.IMMER, getClass(),
					"Koordinaten für HpktPs = " + hpktPs + " konnten nicht geladen werden!").build());
			ausfAnz = AusfAnzeige.BEDARF_HST_SCHON_VORHANDEN;
			laenge = 0D;
			breite = 0D;
		}
		StringBuilder text = new StringBuilder("INSERT INTO Ausf ")
				.append("(AusfAps, TagPs, HpktPs, AusfAnz, AusfZeit, AusfUArt, AusfErhalten, AusfAbfahrt, AusfAbfahrtLaenge, AusfAbfahrtBreite, AusfAnkunft, ")
				.append("AusfAnkunftLaenge, AusfAnkunftBreite, AusfGesendet, AusfLaenge, AusfBreite, VdvServerId) VALUES (")
				.append(ausfAps).append(",")
				.append(tagPs).append(",")
				.append(hpktPs).append(",'")
				.append(ausfAnz.getSign()).append("',")
				.append(ESMFormat.datum2SQL(aSollZeit, DatumFormat.DatumZeit)).append(",")
				.append("' ',")
				.append(erhalten).append(",")
				.append(nullDate).append(",0,0,")
				.append(nullDate).append(",0,0,")
				.append("-2,")
				.append(laenge).append(", ")
				.append(breite)
				.append(", '").append(sqlText(vdvServer)).append("')");
		ESMDBKlasse conn = syteriaFactory.getConn();
		if(conn.Befehl(text, msg) != noError)
		{
			ds.close();
			 throw new SQLException("Konnte AusF für hpktPs=" + hpktPs  + " nicht erzeugen!\n" + returnAdminText(msg));
		}
		ds.close();
 	}

	/**
	 * Sucht in der aktuellen Liste den Halt mit der Haltestellennummer, dessen Zeit
	 * innerhalb derselben Minute wie die Abfahrt liegt.
	 */
	public synchronized AusfAUS getAusfFor(AusIstFahrt fahrt, String haltNr, Calendar abfahrt)
	{
		// Needs getAusfFor(Tag, boolean) to have run first, since currentTag is dereferenced here.
		// Only when the loaded tag's FahrtBez equals the trip's bezeichner is currentAusfListe
		// searched. The first entry in list order wins when its HstNr, as a decimal string, equals
		// haltNr and DateDiff reports 0 minutes to abfahrt. "0123" does not match HstNr 123, since
		// only the plain decimal form is compared.
		if(fahrt == null || haltNr == null || abfahrt == null) {
			protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), getClass().getSimpleName(), ESMProtokoll.Kenn.PROG, "Breche getAusfFor ab, weil Fahrt " + fahrt + ", Abfahrtszeit " + abfahrt + " oder Haltestellennummer " + haltNr + " leer sind.", ESMProtokoll.Typ.FEHLER,null);
		}else if(currentTag.getFahrtBez().equals(fahrt.getFahrtBezeichner())) {
		
			for(AusfAUS a: currentAusfListe) {
				// Entries with HstNr 0 or no time are logged and skipped, and the search goes on
				// with the next entry.
				if(a.getHstNr()==0 || a.getZeit() == null){
					protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), getClass().getSimpleName(), ESMProtokoll.Kenn.PROG, "Breche getAusfFor ab, weil HstNr " + a.getHstNr() + " oder Zeit " + a.getZeit() + " leer sind.", ESMProtokoll.Typ.FEHLER,null);
				} else {	
					if(haltNr.equals(String.valueOf(a.getHstNr()))) {
						if (DateDiff.dateDiff(DateInterval.MINUTE, abfahrt, a.getZeit()) == 0) {
							return a;
						}
					}
				}
			}
			// No match within the right trip returns null; a trip mismatch or null arguments are
			// logged and also end in null.
			return null;
		} else {
			protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), getClass().getSimpleName(), ESMProtokoll.Kenn.PROG, "Konnte Fahrt nicht identifizieren: aktuell ausgefählte Fahrt " + currentTag.toString() + " übertragene Fahrt" + fahrt.toString(), ESMProtokoll.Typ.FEHLER,null);
		}
		return null;
	}


	/**
	 * Resolves one TagPs through Tag, Fahrt, Linie and HLinie into a TagFahrt. Only the first row
	 * is used, and the server filter is on Fahrt. The Tag object gets its date from the row and
	 * its server from Fahrt.VdvServerId. Returns null on query error, no row or a ParseException.
	 */
	public TagFahrt getFahrtForTagPs(int tagPs, String vdvServer)
	{
		StringBuilder text = new StringBuilder("Select Fahrt.FahrtPs, Fahrt.FahrtAbZeit, Fahrt.LiniePs, Fahrt.FahrtArt, Fahrt.GueltigPs, Fahrt.FahrtAnm")
				.append(", Fahrt.FahrtAnmAbs, Fahrt.FahrtBez, Fahrt.FahrtZst, Fahrt.VdvServerId, Tag.TagDatum, HLinie.HLinieNr\nfrom Tag\n")
				.append("\tINNER JOIN Fahrt on Fahrt.FahrtPs = Tag.FahrtPs\n")
				.append("\tINNER JOIN Linie on Fahrt.LiniePs = Linie.LiniePs\n")
				.append("\tINNER JOIN HLinie on HLinie.HLiniePs = Linie.HLiniePs\n")
				.append("where Tag.TagPs = ").append(tagPs)
				.append(" AND FAHRT.VdvServerId='");
		text.append(sqlText(vdvServer));
		text.append('\'');

		msg.setLength(0);
		ESMDataReader ds = syteriaFactory.open(text, msg);
		TagFahrt found = null;
		if(ds.getLetzterFehler() == noError
				&& ds.read() == noError)
		{
			try
			{
				String fahrtVdvServer = ds.getString("VdvServerId");
				int fahrtPs = ds.getInt("FahrtPs");
				AusFahrt fahrt = new AusFahrt.Build()
						.setFahrtPs(fahrtPs)
						.setLiniePs(ds.getInt("LiniePs"))
						.setFahrtArt(FahrtArt.getZweigFor(ds.getString("FahrtArt")))
						.setGueltigPs(ds.getInt("GueltigPs"))
						.setAnm(ds.getInt("FahrtAnm"))
						.setAbZeit(ds.getString(
								"FahrtAbZeit"))
						.setAnmAbs(ds.getInt("FahrtAnmAbs"))
						.setBezeichnung(ds.getString("FahrtBez"))
						.setVdvServer(fahrtVdvServer)
						.build();
				Tag tag = new Tag.Build()
						.setTagPs(tagPs)
						.setTagDatum(ds.getDate("TagDatum"))
						.setFahrtPs(fahrtPs)
						.setVdvServer(fahrtVdvServer)
						.build();
				found = new TagFahrt(fahrt, tag, ds.getString("HLinieNr"));
			} catch(ParseException pe)
			{
				pe.printStackTrace();
			}
		}
		ds.close();
		return found;
	}


	/**
	 * Finds the HLinie of the tag's Fahrt through Linie. Of the selected columns, only HLiniePs,
	 * HLinieNr, HLinieBez and VdvServerId are copied into the object. HLinie.INVALID is returned
	 * when the query fails or finds nothing.
	 */
	public HLinie getHLinie(Tag tag)
	{
		HLinie hlinie = HLinie.INVALID;
		StringBuilder sql = new StringBuilder("SELECT ")
				.append("HLinie.HLiniePs, HLinie.HLinieNr, HLinie.HLinieBez, HLinie.EpochePs, HLinie.HLinieSollKM, HLinie.HLinieVorhPausch, ")
				.append("HLinie.Dispoluecken, HLinie.HLinieVorhImmer, HLinie.VdvServerId")
				.append(" FROM HLinie INNER JOIN Linie ON HLinie.HLiniePs = Linie.HLiniePs INNER JOIN FAHRT ON Fahrt.LiniePs = Linie.LiniePs ")
				.append("WHERE Fahrt.FahrtPs = ").append(tag.getFahrtPs())
				.append(" AND FAHRT.VdvServerId='").append(sqlText(tag.getVdvServer())).append('\'');

		msg.setLength(0);
		ESMDataReader ds = syteriaFactory.open(sql, msg);

		if(ds.getLetzterFehler() == noError && ds.read() == noError)
		{
			hlinie = new HLinie.Build()
					.setHliniePs(ds.getInt("HLiniePs"))
					.setHlinieNr(ds.getString("HLinieNr"))
					.setBezeichnung(ds.getString("HLinieBez"))
					.setVdvServer(ds.getString("VdvServerId"))
					.build();

		}
		ds.close();
		return hlinie;
	}

	/**
	 * Finds the Linie of the tag's Fahrt and returns null when there is none. The server is taken
	 * from the tag, not from the Linie row.
	 */
	public Linie getLinie(Tag tag)
	{
		StringBuilder sql = new StringBuilder("SELECT ")
				.append("Linie.LiniePs, Linie.LinieNr, Linie.LinieZst, Linie.HLiniePs, Linie.VdvServerId")
				.append(" FROM Linie INNER JOIN FAHRT ON Fahrt.LiniePs = Linie.LiniePs ")
				.append("WHERE Fahrt.FahrtPs = ").append(tag.getFahrtPs())
				.append(" AND FAHRT.VdvServerId='").append(sqlText(tag.getVdvServer())).append('\'');

		msg.setLength(0);
		ESMDataReader ds = syteriaFactory.open(sql, msg);

		Linie linie = null;
		if(ds.getLetzterFehler() == noError && ds.read() == noError)
		{
			linie = new Linie.Build()
					.setLiniePs(ds.getInt("LiniePs"))
					.setNr(ds.getString("LinieNr"))
					.setVdvServer(tag.getVdvServer())
					.build();

		}
		ds.close();
		return linie;
	}

	/**
	 * Replaces AusfUArt von with nach in every row of the TagPs. There is no VdvServerId
	 * condition, so matching rows of every server with that TagPs change. Returns whether Befehl
	 * reported noError.
	 */
	public boolean changeAusfUArt(char von, char nach, int tagPs) {
        StringBuilder sql = new StringBuilder("UPDATE Ausf SET AusfUArt='")
                .append(sqlText(String.valueOf(nach)))
                .append("' WHERE AusfUArt='")
                .append(sqlText(String.valueOf(von)))
                .append("' AND TagPs=")
                .append(tagPs);

        msg.setLength(0);
        ESMDBKlasse ab = syteriaFactory.getConn();
        return (ab.Befehl(sql, msg) == noError);
    }

}
