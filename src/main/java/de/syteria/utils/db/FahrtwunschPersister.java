/*
 * Loads and updates FW rows and their FG rows through SQL that is built by joining strings and run
 * on the connection from syteriaFactory, with every query scoped by a VdvServerId. The public FW
 * queries build only a WHERE fragment and hand it to getFahrtwuenscheBySql, which joins Auftrag
 * for the FahrtArt and builds FW objects row by row; fwAsKurs then sorts those results for
 * display. Gemeinde lookups read ids from the Hst, HstZone and Tarifzone tables, load the Gemeinde
 * through StammdatenPersister and cut its Ortsteile down with removeOrtsteileAusser. FG writes go
 * through one lazily compiled insert statement or through plain UPDATE and DELETE commands, and
 * errors are written to the inherited protokoll. The inherited msg buffer is cleared before each
 * use and receives the database messages.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.FahrkartenArt;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.esmobjects.FW.FwStatus;
import de.syteria.utils.esmobjects.FahrgastInfo;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.FwWrapper;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Ortsteil;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.DefaultFallbackESMProtokoll;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;
import de.syteria.utils.vbhelper.ByRefBoolean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

@SuppressWarnings("resource")
public class FahrtwunschPersister extends AbstractSyteriaPersister {
	/**
	 * Log tag made from the factory's TAG plus this class's suffix.
	 */
	protected static final String mTAG = SyteriaFactory.getInstance().TAG()+"_FahrtwunschPersister";
	/**
	 * Compiled INSERT for FG, created on the first insertFG call and reused for later ones;
	 * close() releases it.
	 */
	private SyteriaStatement stmInsertFg = null;
	/**
	 * Loader for FG objects, used by getFahrkartenForFW; it is null after close(), so
	 * getFahrkartenForFW must not be called after close().
	 */
	private DatabaseLoader<FG> fgLoader;

	public FahrtwunschPersister() {
		this.fgLoader = PersisterFactory.getInstance().getDatabaseLoader(
		    FG.class);
	}

	@Override
	public void close() {
		// Replaces the logger with a fallback so that any protokoll.write after close still has a
		// target.
		super.protokoll = new DefaultFallbackESMProtokoll() {
		};
		fgLoader = null;
		if (stmInsertFg != null)
			stmInsertFg.close();
		stmInsertFg = null;
	}

	/**
	 * Ladet alle an der Abhst Einsteigenden oder Aussteigenden Auftraege,die sind
	 * auch teilweise Geloescht.
	 * 
	 * @param fahrtPs
	 * @param vdvServerId
	 * @param abhstNr
	 * @param abzeit
	 * @return
	 */
	public List<FW> getFahrtwuenscheForHst(int fahrtPs, String vdvServerId,
	    int abhstNr, Calendar abzeit) {
		StringBuilder builder = new StringBuilder();
		// Matches the departure time exactly at DatumZeit precision, so only FWs leaving this Hst
		// at that moment on this Fahrt are returned. Rows with any FWStatus are included.
		final String where = "FW.AbHstNr=" + abhstNr + " AND FW.FWAb = "
		    + ESMFormat.datum2SQL(abzeit, DatumFormat.DatumZeit) + " AND FW.FahrtPs="
		    + fahrtPs + " AND FW.VdvServerId = '" + escapeQuotes(vdvServerId) + "' ";
		List<FW> fwlist = getFahrtwuenscheBySql(where, "FWAb, AbKurs", builder);
		return fwlist;
	}

	/**
	 * @param tag
	 * @param vdvservervid
	 * @return
	 */
	public List<FW> getFahrtwuenscheForFahrt(Tag tag, String vdvservervid) {
		StringBuilder builder = new StringBuilder();
		// Bounds FWAb by the Tag's date rendered in the Datum and Datum24 formats and restricts to
		// the Tag's FahrtPs.
		final String where = " FW.FahrtPs=" + tag.getFahrtPs() + " AND FWAb >= "
		    + ESMFormat.datum2SQL(tag.getTagDatum(), DatumFormat.Datum)
		    + " AND FWab <= "
		    + ESMFormat.datum2SQL(tag.getTagDatum(), DatumFormat.Datum24)
		    + " AND FW.VdvServerId = '" + escapeQuotes(vdvservervid) + "' ";
		List<FW> fwlist = getFahrtwuenscheBySql(where, "FWAb, AbKurs", builder);
		return fwlist;
	}

	/**
	 * @param auftragPs
	 * @param vdvServerId
	 * @return
	 */
	public List<FW> getFahrtwuenscheForAuftrag(int auftragPs,
	    String vdvServerId) {
		StringBuilder builder = new StringBuilder();
		// Returns FWs of every status, ordered by FWPs; fwAsKurs uses this variant when deleted
		// Auftraege are to be shown.
		List<FW> fwlist = getFahrtwuenscheBySql(" FW.AuftragPs=" + auftragPs
		    + " AND FW.VdvServerId = '" + escapeQuotes(vdvServerId) + "' ", "FWPs", builder);
		return fwlist;
	}

	/**
	 * @param auftragPs
	 * @param vdvServerId
	 * @return
	 */
	public List<FW> getFahrtwuenscheForAuftragNotDeleted(int auftragPs,
	    String vdvServerId) {
		StringBuilder builder = new StringBuilder();
		// Leaves out rows with status L or S, so fwAsKurs gets no L entries on this path.
		List<FW> fwlist = getFahrtwuenscheBySql(" FW.AuftragPs=" + auftragPs
		    + " AND FW.VdvServerId = '" + escapeQuotes(vdvServerId)
		    + "' And NOT FWStatus IN ('L','S') ", "FWPs", builder);
		return fwlist;
	}

	/**
	 * @param fwps
	 * @param vdvServer
	 * @return
	 */
	public FW getFahrtwunschById(int fwps, String vdvServer) {
		StringBuilder builder = new StringBuilder();
		List<FW> fwlist = getFahrtwuenscheBySql(" FWPs=" + fwps
		    + " AND FW.VdvServerId='" + escapeQuotes(vdvServer) + "' ", "FWPs", builder);
		// Zero matching rows, or more than one, both give FW.INVALID rather than null.
		if (fwlist.size() == 1) {
			return fwlist.get(0);
		} else {
			return FW.INVALID;
		}
	}

	/**
	 * Laedt die Fahrtwuensche samt FahrtArt des Auftrags zur Where-Bedingung.
	 * 
	 * @param where
	 * @param order
	 * @param builder
	 * @return Liste der FWs
	 */
	private List<FW> getFahrtwuenscheBySql(String where, String order,
	    StringBuilder builder) {
		List<FW> fwlist = new ArrayList<FW>();
		// The WHERE fragments from the callers end with a space, which keeps "ORDER BY" apart from
		// the last condition. The LEFT JOIN keeps FWs that have no matching Auftrag; their
		// FahrtArt is then null.
		final String sql = "SELECT FWPs, FWNr, FW.VdvServerId AS VdvServerId, "
		    + "LinieNr, " + "HpktBezVon, HpktBezNach, " + "FWAb, FWAn, FWTelefon, "
		    + "FWGast, FWBem, FWStatus, " + "AbKurs, AnKurs, "
		    + "FWZubringerText, FWAbbringerText, AbHstNr, AnHstNr, FWRechner,"
		    + "FW.AuftragPs, Auftrag.FahrtArt " + "FROM FW "
		    + "LEFT JOIN Auftrag ON FW.VdvServerId = Auftrag.VdvServerId "
		    + "And FW.AuftragPs = Auftrag.AuftragPs " + "WHERE " + where
		    + ((order.isEmpty()) ? "" : ("ORDER BY " + order));
		ESMDataReader reader = syteriaFactory.open(sql, builder);
		// Read lazily and only once per call, using the VdvServerId of the first row, and then
		// applied to every FW in the result.
		ByRefBoolean hsTfuIm2_5Stundentakt = null;
		while (reader.read() == DbFehlerEnum.noError) {
			try {
				int oldfwPs = reader.getInt("FWPs");
				int oldLfdNr = reader.getInt("FWNr");
				String oldVdvServerId = reader.getString("VdvServerId");
				if (hsTfuIm2_5Stundentakt == null) {
					hsTfuIm2_5Stundentakt = new ByRefBoolean(false);
					GlobalDefinition.getInstance().dbInitBooleanHolen(oldVdvServerId, InitKey.PPC_HstAbschneiden, hsTfuIm2_5Stundentakt);
				}
				// unbekannte oder fehlende FahrtArt aus dem Join faellt auf L zurueck
				FahrtArt tarifZweig = FahrtArt.L;
				String fahrtArt = reader.getString("FahrtArt");
				try {
					// A null or unknown FahrtArt makes valueOf throw; the catch logs a warning and
					// keeps L, so the row is still loaded.
					tarifZweig = FahrtArt.valueOf(fahrtArt);
				} catch (Exception e) {
					protokoll.write(Stufe.LEVEL3, getClass(), Kenn.PROG,
					    "Fehler beim laden der FahrtArt im Join; Setze Default="
					        + tarifZweig + "\n" + e, Typ.WARNUNG, null);
				}
				final FW fw = new FW.Build()//
				    .setAuftragId(reader.getInt("AuftragPs"), oldVdvServerId) //
				    .setFwPs(oldfwPs) //
				    .setFwNr(oldLfdNr) //
				    .setFwStatus(FwStatus.valueOf(reader.getString("FWStatus"))) //
				    .setPrintables(true) //
				    .setLinie(reader.getString("LinieNr")) //
				    .setAbKurs(reader.getInt("AbKurs")) //
				    .setAnKurs(reader.getInt("AnKurs")) //
				    .setHpktBezVon(reader.getString("HpktBezVon")) //
				    .setHpktBezNach(reader.getString("HpktBezNach")) //
				    .setHstAbschneiden(hsTfuIm2_5Stundentakt.getValue()) //
				    .setFwBemerkung(reader.getString("FWBem")) //
				    .setTarifZweig(tarifZweig) //
				    .setFwAbZeit(reader.getDate("FWAb")) //
				    .setFwAnZeit(reader.getDate("FWAn")) //
				    .setfWGast(reader.getString("FWGast")) //
				    .setTelefon(reader.getString("FWTelefon")) //
				    .setZubringerTxt(reader.getString("FWZubringerText")) //
				    .setAbbringerTxt(reader.getString("FWAbbringerText")) //
				    .setAbHstNr(reader.getInt("AbHstNr")) //
				    .setAnHstId(reader.getInt("AnHstNr")) //
				    .build(); //
				fwlist.add(fw);

			} catch (ParseException e) {
				// Skips the failing row. The number logged is its position among the rows loaded
				// so far, counted from 1.
				protokoll
				    .write(Stufe.LEVEL1, getClass(), "getFahrtwuenscheForAuftrag",
				        Kenn.PROG, "Fehler in getFahrtwuenscheForAuftrag Nr. "
				            + (fwlist.size() + 1) + "!", Typ.FEHLER, e);
			}
		}
		// The loop stops on any result that is not noError. Only EOF means a normal end; any other
		// final state is logged as an error, and the rows read so far are still returned.
		if (!(reader.getLetzterFehler() == DbFehlerEnum.EOF)) {
			protokoll.write(Stufe.LEVEL1, getClass(),
			    "getFahrtwuenscheForAuftrag(int)", Kenn.PROG,
			    "Error in refreshAuftraege: "
			        + reader.getLetzterFehler().name(), Typ.FEHLER,
			    reader.getLetzteException());
		}
		reader.close();
		return fwlist;
	}

	/**
	 * Tabellename nicht mit Punkt anfuegen !
	 * 
	 * @param where
	 * @param conditionName
	 * @return
	 */
	@SuppressWarnings("unused")
	private String setupWhereForTableFW(String where, String conditionName) {
		// Prefixes any "auftragps" in the condition, matched case-insensitively, with the FW
		// table, so the column does not clash with Auftrag.AuftragPs in the join. The
		// conditionName must therefore not already carry a table prefix.
		StringBuilder strbuilder = new StringBuilder(where);
		strbuilder.append(" AND ");
		if (conditionName.toLowerCase(Locale.getDefault()).contains("auftragps")) {
			conditionName = conditionName.replaceAll("(?i)auftragps", "FW.AuftragPs");
		}
		strbuilder.append(conditionName);
		return strbuilder.toString();
	}

	/**
	 * Dient zur Darstellung der Fahrtwuensche als Fahrplaine und nicht als
	 * Einsteiger.
	 * 
	 * @param auftragPs
	 * @param vdvServerId
	 * @return
	 */
	public List<FwWrapper> fwAsKurs(int auftragPs, String vdvServerId) {
		// in einen Kursbaum stecken
		TreeSet<Integer> hstOfAb = new TreeSet<Integer>();
		// Maps a Kurs position to the wrapper last stored there; when a later FW has the same
		// AbKurs or AnKurs, its entry replaces the earlier one.
		Map<Integer, FwWrapper> mapHpt = new HashMap<Integer, FwWrapper>();
		List<FwWrapper> fufu = new ArrayList<FwWrapper>();
		// The setting chooses whether status L and S rows are loaded at all.
		List<FW> fwlist = (ESMInit.getInstance().zeigeGeloeschteAuftraege()) ? (getFahrtwuenscheForAuftrag(
		    auftragPs,vdvServerId)) //
		    : (getFahrtwuenscheForAuftragNotDeleted(auftragPs, vdvServerId));
		TreeSet<Calendar> allCalFw = new TreeSet<Calendar>();
		Map<Calendar, FwWrapper> zeitFw = new HashMap<Calendar, FwWrapper>();
		List<FwWrapper> finallist = new ArrayList<FwWrapper>();
		for (FW fw : fwlist) {
			// Status L entries are ordered by time instead of by Kurs position. Each one adds a
			// boarding wrapper at FWAb and an alighting wrapper at FWAn.
			if (fw.getFwStatus() == FwStatus.L) {
				Calendar c = fw.getFwAb();
				// Moves the time forward one second at a time until no other entry uses it, so two
				// entries at 10:00:00 end up at 10:00:00 and 10:00:01 and both stay in the sorted
				// set.
				while (zeitFw.containsKey(c))
					c.add(Calendar.SECOND, 1);
				zeitFw.put(c, new FwWrapper(fw, true));
				allCalFw.add(c);
				c = fw.getFwAn();
				while (zeitFw.containsKey(c))
					c.add(Calendar.SECOND, 1);
				zeitFw.put(c, new FwWrapper(fw, false));
				allCalFw.add(c);
				continue;
			}
			// Other FWs are keyed by AbKurs for boarding and AnKurs for alighting, so the TreeSet
			// walks them in ascending Kurs order.
			hstOfAb.add(fw.getAbKurs());
			mapHpt.put(fw.getAbKurs(), new FwWrapper(fw, true));
			hstOfAb.add(fw.getAnKurs());
			mapHpt.put(fw.getAnKurs(), new FwWrapper(fw, false));
		}
		// finallist now holds the time-keyed entries in ascending time order.
		Iterator<Calendar> itCal = allCalFw.iterator();
		while (itCal.hasNext())
			finallist.add(zeitFw.get(itCal.next()));
		Iterator<Integer> it = hstOfAb.iterator();
		while (it.hasNext()) {
			FwWrapper fw = mapHpt.get(it.next());
			Calendar time;
			if (fw.isEinstieg())
				time = fw.getFw().getFwAb();
			else
				time = fw.getFw().getFwAn();
			// Before each Kurs entry, moves every time-keyed entry whose own time lies before this
			// entry's time into the output, so they come first. The loop walks a copy because
			// entries are removed from finallist while it runs.
			if (zeitFw.size() > 0) {
				ArrayList<FwWrapper> copyFinal = new ArrayList<FwWrapper>(finallist);
				Iterator<FwWrapper> copyit = copyFinal.iterator();
				while (copyit.hasNext()) {
					FwWrapper copyfw = copyit.next();
					if (((copyfw.isEinstieg()) && (copyfw.getFw().getFwAb().before(time)))//
					    || ((copyfw.isAusstieg()) && (copyfw.getFw().getFwAn()
					        .before(time)))) {
						fufu.add(copyfw);
						finallist.remove(copyfw);
					}
				}
			}
			fufu.add(fw);
		}
		// Time-keyed entries later than every Kurs entry are appended at the end; when there are
		// no L entries, the output is just the Kurs entries.
		if (zeitFw.size() > 0)
			fufu.addAll(finallist);
		return fufu;
	}

	/**
	 * Jetzt wird die Gemeinde nur zum einsteigenden Ortsteil mit allen Hst
	 * geladen. kann vielleicht doch noch optimiert werden.
	 * 
	 * @param abHstNr
	 * @param zoneepochePs
	 * @param vdvServerId
	 * @return
	 */
	public Gemeinde getGemeindeForHstIncludingMatchingOrtsteilOnly(int abHstNr,
	    int zoneepochePs, String vdvServerId) {
		// Clauses are separated by tab characters. Only the first result row is used, so when a
		// Hst has several zone rows in this epoche, the first one decides the Ortsteil.
		String sql = "SELECT  " + "Hst.HstPs, " + "Hst.HstNr, " + "HstBez, "
		    + "Tarifzone.TarifzonePs, " + "GemeindePs, " + "OrtsteilPs" + "\t"
		    + "FROM Hst" + "\t"
		    + "INNER JOIN HstZone ON Hst.HstPs = HstZone.HstPs "
		    + "AND " + " Hst.VdvServerId = HstZone.VdvServerId" + "\t"
		    + "INNER JOIN Tarifzone ON HstZone.TarifZonePs = Tarifzone.TarifzonePs "
		    + "AND HstZone.VdvServerId = Tarifzone.VdvServerId" + "\t"
		    + "WHERE Hst.HstNr=" + abHstNr + " AND " + " Hst.VdvServerId=" + "'" + escapeQuotes(vdvServerId) + "' " + "AND HstZone.ZoneEpochePs="
		    + zoneepochePs;
		msg.setLength(0);
		ESMDataReader reader = syteriaFactory.open(sql, msg);
		// An open error or an empty result both give Gemeinde.INVALID.
		if (reader.getLetzterFehler() == DbFehlerEnum.noError) {
			if (reader.read() == DbFehlerEnum.noError) {
				StammdatenPersister sPers = PersisterFactory.getInstance().getStammdatenPersister();
				Gemeinde gemeinde = sPers.getGemeinde(reader.getInt("GemeindePs"), vdvServerId);
				// Keeps only the single Ortsteil recorded for this Hst.
				Gemeinde gem = removeOrtsteileAusser(gemeinde, reader.getInt("OrtsteilPs"));
				reader.close();
				return gem;
			}
		}
		reader.close();
		return Gemeinde.INVALID;
	}

	/**
	 * Entfernt alle anderen Ortsteile bis auf den Uebergebenen.
	 * 
	 * @param gemeinde
	 * @param ortsteilPss
	 * @return
	 */
	private Gemeinde removeOrtsteileAusser(Gemeinde gemeinde,
	    Integer... ortsteilPss) {
		List<Ortsteil> ortsteile = gemeinde.getOrtsteile();
		// Copied into an ArrayList so that contains can compare the Ortsteil ids by value.
		List<Integer> onlyThoseOfsteile = new ArrayList<Integer>(
		    Arrays.asList(ortsteilPss));
		final Gemeinde.Build build;
		// Starts from a copy of the given Gemeinde and removes its Ortsteile, then adds back only
		// the matching ones below.
		build = new Gemeinde.Build(gemeinde);
		build.clearOrtsteile();
		if (onlyThoseOfsteile.size() > 0) {
			Iterator<Ortsteil> it = ortsteile.iterator();
			while (it.hasNext()) {
				// Keeps every Ortsteil whose id was passed. An empty id list gives a Gemeinde with
				// no Ortsteile.
				Ortsteil ortst = it.next();
				if (onlyThoseOfsteile.contains(ortst.getPs())) {
					build.add(ortst);
				}
			}
		}
		return build.build();
	}

	/**
	 * Gemeinde Holen nur necessary ortsteile.
	 * 
	 * @param saveTarifZone
	 * @param epoche
	 * @return
	 */
	public Gemeinde getGemeindeForTarif(String saveTarifZone, ZoneEpoche epoche) {
		// The DISTINCT rows pair each GemeindePs with its OrtsteilPs for the Hst in the given
		// Tarifzone, epoche and server.
		String ortsteileofGemeinde = "select distinct Gemeinde.GemeindePs,"
		    + "Ortsteil.OrtsteilPs " + "from Gemeinde\n"
		    + "Left Join Ortsteil on Ortsteil.GemeindePs = Gemeinde.GemeindePs " + "AND "
		    + "Ortsteil.VdvServerId = Gemeinde.VdvServerId\n" + "inner JOIN Hst on "
		    + "Gemeinde.GemeindePs = Hst.GemeindePs AND Hst.VdvServerId = Gemeinde.VdvServerId\n" + "inner Join HstZone On "
		    + "HstZone.HstPs = Hst.HstPs AND HstZone.VdvServerId = Hst.VdvServerId\n"
		    + "inner JOIN Tarifzone ON HstZone.TarifZonePs = Tarifzone.TarifzonePs AND HstZone.VdvServerId = Tarifzone.VdvServerId\n"
		    + " where Tarifzone='%s' " + "AND Tarifzone.ZoneEpochePs = %d " + "AND "
		    + "Tarifzone.VdvServerId ='%s'";
		// The Tarifzone name and the server id are escaped before they are placed into the quoted
		// %s slots; the epoche id fills %d.
		String sql = String.format(ESMInit.LOCALE, ortsteileofGemeinde, //
		    escapeQuotes(saveTarifZone), epoche.getZoneEpochePs(), escapeQuotes(epoche.getVdvServer()));
		msg.setLength(0);
		ESMDataReader reader = syteriaFactory.open(sql, msg);
		Gemeinde gem = null;
		if (reader.getLetzterFehler() == DbFehlerEnum.noError) {
			StammdatenPersister sPers = PersisterFactory.getInstance().getStammdatenPersister();
			// Only the Gemeinde of the first row is loaded, and an empty result gives
			// Gemeinde.INVALID.
			if (reader.read() == DbFehlerEnum.noError) {
				gem = sPers.getGemeinde(reader.getInt("GemeindePs"), epoche.getVdvServer());
				List<Integer> ortsteile = new ArrayList<Integer>();
				ortsteile.add(reader.getInt("OrtsteilPs"));
				// Collects Ortsteil ids for as long as the rows belong to the first Gemeinde;
				// reading stops at the first row of another Gemeinde, and any rows after it are
				// ignored.
				while (reader.read() == DbFehlerEnum.noError
				    && reader.getInt("GemeindePs") == gem.getPs()) {
					ortsteile.add(reader.getInt("OrtsteilPs"));
				}
				Gemeinde gemeinde = gem;
				// The Ortsteile are filtered only when the loaded Gemeinde holds fewer Ortsteile
				// than the ids collected. For example, 3 loaded Ortsteile against 2 ids returns
				// the Gemeinde unchanged.
				if (gem.getOrtsteile().size() < ortsteile.size()) {
					gemeinde = removeOrtsteileAusser(gem, //
					    ortsteile.toArray(new Integer[ortsteile.size()]));
				}
				reader.close();
				return gemeinde;
			}
		}
		reader.close();
		return Gemeinde.INVALID;
	}

	/**
	 * @param fahrtwunsch
	 * @return
	 */
	public List<FG> getFahrkartenForFW(FW fahrtwunsch) {
		return getFahrkartenForFW(fahrtwunsch.getFwPs(), fahrtwunsch.getVdvServer());
	}

	/**
	 * @param fwps
	 * @param vdvServer
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<FG> getFahrkartenForFW(int fwps, String vdvServer) {
		// Unlike the FW queries, this fragment includes the "where" keyword itself and is passed
		// to the loader as it is.
		String where = " where FG.FWPs=" + fwps + " AND FG.VdvServerId='" + escapeQuotes(vdvServer) + "'";
		List<FG> fgs = fgLoader.getByWhereClause(where);
		return fgs;
	}

	/**
	 * Speichert die Fahrkarte mit FWPs und VdvServerId.
	 * 
	 * @param newFg
	 */
	public void insertFG(FG newFg) {
		// Compiled once on the first call; the later calls only bind new values and run the
		// statement again.
		if (stmInsertFg == null) {
			final String sqlinsert = "INSERT INTO FG (" + "FWPs, " + "FGLfdNr, "
			    + "FGPersOrig, " + "FGPersAnz, " + "FGGepaeck, "
			    + "PreisstufePsOrig, " + "PreisstufePs, " + "FahrkartePsOrig, "
			    + "FahrkartePs, " + "FGTarifPreis, " + "FGPreisRueck, "
			    + "ZuschlagPsOrig, " + "ZuschlagPs, " + "ZuschlagPreisOrig, "
			    + "ZuschlagPreis, FGTarifZoneBezVon, " + "FGTarifZoneBezNach, "
			    + "VdvServerId" + ") " + "VALUES ("
			    + "?,?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?" + ")";
			stmInsertFg = syteriaFactory.getCompiledStatement(sqlinsert);
		}
		// The 18 placeholders are bound in the order of the column list, from 1 to 18; adding a
		// column means changing the list and the binds together, in the same order.
		int pos = 1;
		stmInsertFg.bindLong(pos++, newFg.getFwPs());
		stmInsertFg.bindLong(pos++, newFg.getLfdNr());
		stmInsertFg.bindLong(pos++, newFg.getPersAnzOrig());
		stmInsertFg.bindLong(pos++, newFg.getPersAnz());
		stmInsertFg.bindString(pos++, newFg.getGepaeck());
		stmInsertFg.bindLong(pos++, newFg.getPreisstufePsOrig());
		stmInsertFg.bindLong(pos++, newFg.getPreisstufePs());
		stmInsertFg.bindLong(pos++, newFg.getFahrkartePsOrig());
		// Stores the ids of the current Fahrkarte and Zuschlag objects next to the *Orig ids taken
		// from the FG.
		stmInsertFg.bindLong(pos++, newFg.getFahrkarte().getFahrkartePs());
		stmInsertFg.bindDouble(pos++, newFg.getTarifPreis());
		stmInsertFg.bindDouble(pos++, newFg.getPreisRueck());
		stmInsertFg.bindLong(pos++, newFg.getZuschlagPsOrig());
		stmInsertFg.bindLong(pos++, newFg.getZuschlag().getFahrkartePs());
		stmInsertFg.bindDouble(pos++, newFg.getZuschlagPreisOrig());
		stmInsertFg.bindDouble(pos++, newFg.getZuschlagPreis());
		// tarifzonebezVon und Nach
		stmInsertFg.bindString(pos++, newFg.getTarifzoneBezVon());
		stmInsertFg.bindString(pos++, newFg.getTarifzoneBezNach());
		stmInsertFg.bindString(pos++, newFg.getVdvServer());
		stmInsertFg.executeInsert();

	}

	/**
	 * @param newFg
	 */
	public void updateFGPersAnzPreiseAndLfdNr(FG newFg) {
		// Sets only the person count and the three prices, with the values written as Java renders
		// the doubles and not rounded; FWPs, LfdNr and server only identify the row.
		final String sqlupdate = "UPDATE FG SET FGPersAnz=" + newFg.getPersAnz()
		    + ", FGTarifPreis=" + newFg.getTarifPreis() + ", FGPreisRueck="
		    + newFg.getPreisRueck() + ", ZuschlagPreis=" + newFg.getZuschlagPreis()
		    + " WHERE FWPs=" + newFg.getFwPs() + " AND FGlfdNr=" + newFg.getLfdNr()
		    + " AND VdvServerId='" + escapeQuotes(newFg.getVdvServer()) + "'";
		msg.setLength(0);
		// A failure is logged together with the SQL and the admin text; the caller is not told
		// about it.
		if (syteriaFactory.getConn().Befehl(sqlupdate, msg) != DbFehlerEnum.noError) {
			protokoll.write(Stufe.LEVEL1, getClass(), "updateFGPersAnzPreiseAndLfdNr", Kenn.PROG,
			    "Update FG Fehler: SQL=" + sqlupdate + ", AdminText="
			        + ESMFehler.returnAdminText(msg), Typ.FEHLER, null);
		}
	}

	/**
	 * @param fw
	 * @return
	 */
	public int getMaxLfdNrForFW(FW fw) {
		msg.setLength(0);
		// Only LfdNr values below 200 are counted. For example, rows 1, 2 and 201 give 2; numbers
		// above 200 are handled separately in updateFGPersAnzAndPreise.
		final String sql = "Select max(FGlfdNr) AS maxLfd from FG where FGlfdNr<200 AND "
		    + "FWPs=" + fw.getFwPs() + " AND VdvServerId='" + escapeQuotes(fw.getVdvServer()) + "'";
		// Stays 0 when the query fails or returns no row.
		int maxLfdNr = 0;
		ESMDataReader reader = syteriaFactory.open(sql, msg);
		if (reader.getLetzterFehler() == DbFehlerEnum.noError) {
			if (reader.read() == DbFehlerEnum.noError) {
				maxLfdNr = reader.getInt("maxLfd");
			}
		}
		reader.close();
		return maxLfdNr;
	}

	/**
	 * @param fg
	 * @param persanz
	 * @param preisRueck
	 * @param zuschlagPreis
	 */
	public void updateFGPersAnzAndPreise(FG fg, int persanz, double preisRueck,
	    double zuschlagPreis) {
		msg.setLength(0);
		ESMDBKlasse con = syteriaFactory.getConn();
		// Rows with LfdNr above 200 are deleted instead of updated, but only when persanz is 0 and
		// both original Fahrkarte and Zuschlag ids are positive. A successful deletion is logged,
		// and a failed one is logged as an error. Every other case falls through to the rounded update.
		if (persanz == 0 && fg.getLfdNr() > 200 && fg.getFahrkartePsOrig() > 0
		    && fg.getZuschlagPsOrig() > 0) {
			final String delete = "delete from FG " + "WHERE FWPs=" + fg.getFwPs()
			    + " AND " + "FG.FGlfdNr=" + fg.getLfdNr() + " AND VdvServerId='"
			    + escapeQuotes(fg.getVdvServer()) + "'";
			// deleten ist das hier
			DbFehlerEnum result = con.Befehl(delete, msg);
			if (result == DbFehlerEnum.noError) {
				protokoll.write(Stufe.IMMER, FahrtwunschPersister.class,
				    "updateFGPersAnzAndPreise", Kenn.PROG,
				    "Gel\u00f6scht: FG mit FG.FWPs=" + fg.getFwPs()// 
				        + ",  FG.FGlfdNr" + fg.getLfdNr(), null);
			} else {
				protokoll.write(Stufe.LEVEL1, getClass(), "updateFGPersAnzAndPreise", Kenn.PROG,
				    "Delete FG Fehler: SQL=" + delete + ", AdminText="
				        + ESMFehler.returnAdminText(msg), Typ.FEHLER, null);
			}
			return;
		}
		// update
		final String update = "update FG set FGPersAnz=" + persanz
		    + ", FGPreisRueck=" + rundeAufZweiStellen(preisRueck)
		    + ", ZuschlagPreis=" + rundeAufZweiStellen(zuschlagPreis) + " WHERE "
		    + "FWPs=" + fg.getFwPs() + " AND " + "FG.FGlfdNr=" + fg.getLfdNr()
		    + " AND VdvServerId='" + escapeQuotes(fg.getVdvServer()) + "'";
		// A failed update is only logged; the method returns normally either way.
		if (con.Befehl(update, msg) != DbFehlerEnum.noError) {
			protokoll.write(Stufe.LEVEL1, getClass(), "updateFGPersAnzAndPreise", Kenn.PROG,
			    "Update FG Fehler: SQL=" + update + ", AdminText="
			        + ESMFehler.returnAdminText(msg), Typ.FEHLER, null);
		}
	}

	private static String escapeQuotes(String value) {
		// Doubles each single quote so the value can go inside a SQL string literal, for example
		// O'Hara becomes O''Hara; null is passed on as null.
		return (value == null) ? null : value.replace("'", "''");
	}

	double rundeAufZweiStellen(double preis) {
		// BigDecimal.valueOf goes through Double.toString, so 1.005 is rounded from "1.005" with
		// HALF_UP to 1.01 instead of from its binary value.
		BigDecimal bdPreis = BigDecimal.valueOf(preis).setScale(2, RoundingMode.HALF_UP);
		return bdPreis.doubleValue();
	}

	/**
	 * @param fg
	 * @param fkArt
	 * @param selectedfk
	 * @param preis
	 * @param tz
	 */
	public void updateFahrkarte(FG fg, FahrkartenArt fkArt,
	    Fahrkarte selectedfk, double preis, Tarifzone tz) {
		// A ZUSCHLAG changes ZuschlagPs and ZuschlagPreis; any other FahrkartenArt changes
		// FahrkartePs and FGPreisRueck.
		final String zuschlagInsertForeignKey = (fkArt == FahrkartenArt.ZUSCHLAG) ? "ZuschlagPs"
		    : "FahrkartePs";// kein Kleinbuchstaben
		final String preisSpalte = (fkArt == FahrkartenArt.ZUSCHLAG) ? "ZuschlagPreis"
		    : "FGPreisRueck";
		ESMDBKlasse con = syteriaFactory.getConn();
		msg.setLength(0);
		// Only FGTarifZoneBezNach is set from the Tarifzone; FGTarifZoneBezVon keeps its stored
		// value.
		final String sqlSpeichern = "UPDATE FG SET " + zuschlagInsertForeignKey
		    + "=" + selectedfk.getFahrkartePs() + ", " + preisSpalte + "="
		    + rundeAufZweiStellen(preis) + ", " + "FGTarifZoneBezNach='"
		    + escapeQuotes(String.valueOf(tz.getTarifzone())) + "' WHERE FWPs=" + fg.getFwPs() + " AND FG.FGlfdNr="
		    + fg.getLfdNr() + " AND VdvServerId='" + escapeQuotes(fg.getVdvServer()) + "'";
		// Success is logged at LEVEL3 and failure at LEVEL1, both as MELDUNG, and nothing is
		// returned to the caller.
		if (con.Befehl(sqlSpeichern, msg) == DbFehlerEnum.noError) {
			protokoll.write(Stufe.LEVEL3, getClass(), "updateFahrkarte", Kenn.PROG,
			    "Update FG erfolgreich: SQL=" + sqlSpeichern, Typ.MELDUNG, null);
		} else {
			protokoll.write(Stufe.LEVEL1, getClass(), "updateFahrkarte", Kenn.PROG,
			    "Update FG Fehler: " + "SQL=" + sqlSpeichern + ", " + "AdminText="
			        + ESMFehler.returnAdminText(msg) + ", " + "AnwenderText="
			        + ESMFehler.returnAnwenderText(msg), Typ.MELDUNG, null);
		}
	}

	/**
	 * @param fPs
	 * @param vdvServerId
	 * @return
	 */
	public List<FahrgastInfo> getFahrgastInformationenForFW(int fPs, String vdvServerId) {
		StringBuilder builder = new StringBuilder();
		List<FahrgastInfo> returnValue = new ArrayList<FahrgastInfo>();
		// Rows come back sorted by LfdNr for this FW.
		String sql = "select FGlfdNr, FGGepaeck, FGPersOrig \n" + "from FG  \n"
		    + " where FG.FWPs=" + fPs + " AND FG.VdvServerId='" + escapeQuotes(vdvServerId)
		    + "' ORDER BY FG.FWPs, FGlfdNr";
		ESMDataReader reader = syteriaFactory.open(sql, builder);
		DbFehlerEnum ergebnis = reader.getLetzterFehler();
		// If the open fails, the loop is skipped and an empty list is returned.
		if (DbFehlerEnum.noError == ergebnis) {
			while ((ergebnis = reader.read()) == DbFehlerEnum.noError) {
				int lfdnr = reader.getInt("FGlfdNr");
				String raum = reader.getString("FGGepaeck");
				int persOrig = reader.getInt("FGPersOrig");
				returnValue.add(new FahrgastInfo(lfdnr, raum, persOrig, vdvServerId));
			}
		}
		reader.close();
		return returnValue;
	}

}
