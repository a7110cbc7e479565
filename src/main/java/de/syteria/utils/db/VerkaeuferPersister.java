/*
 * Writes sellers (Verkaeufer) and their login records (VerkaeuferAuth) and reads them back joined
 * per VDV server. A login row whose VerkaeuferAuthAbm holds DEFAULT_DB_DATE counts as open:
 * updateLogOff fills in that column and getLoggedInSeller searches for it. deleteAuthLogOlderThan
 * only removes rows whose logoff lies after ESMFormat.defaultMinTime(). insert asks the inner
 * VerkaeuferLoader whether the seller exists, then inserts or updates the seller and adds a new
 * VerkaeuferAuth row in either case. The loader runs one LEFT JOIN query, maps each row to a
 * Verkaeufer, and returns null instead of an empty list.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VerkaeuferPersister extends AbstractSyteriaPersister {

	/**
	 * Literal logoff time of a login that is still open; updateLogOff and getLoggedInSeller
	 * compare the column against it directly in SQL.
	 */
	public static final String DEFAULT_DB_DATE = "'1980-01-01 00:00:00'";
	/**
	 * Name der Tabelle Verkaeufer.
	 */
	public static final String TABLE_VERKAEUFER = "Verkaeufer ";
	/**
	 * Name der Tabelle VerkaeuferAuth
	 * 
	 */
	public static final String TABLE_VERKAEUFERAUTH = "VerkaeuferAuth ";
	/**
	 * Both statements are compiled together on the first insert, so the null check on
	 * verkaeuferInsert guards both.
	 */
	private SyteriaStatement verkaeuferInsert;
	private SyteriaStatement verkaeuferAuthInsert;
	private final String mTag = "VerkaeuferPersister";
	/**
	 * Used by insert for the existence check and for generating the next VerkaeuferAuth key.
	 */
	private final DatabaseLoader<Verkaeufer> verkaeuferLoader = new VerkaeuferLoader();
	private final SyteriaLogger logger;

	VerkaeuferPersister() {
		this.logger = SyteriaLogger.getLogger();
	}

	/** Alle Sätze in VerkaeuferAuth-Tabelle löschen, für die gilt:
	 * 'Rückmeldezeit' < angegebenes Datum UND
	 * 'Rückmeldezeit' > Default-Sql-Datum(1980)
	 * (also alle angemeldeten Verkäufer werden nicht gelöscht)
	 * 
	 * @param deleteolderThan das Datum, das hier als 'älter als' behandelt wird
	 */
	public void deleteAuthLogOlderThan(Calendar deleteolderThan) {
		msg.setLength(0);
		final String olderTH = ESMFormat.datum2SQL(deleteolderThan, DatumFormat.Datum24);
		// The upper bound uses the Datum24 format; the lower bound is the default minimum time, so
		// rows holding exactly that value fail the strict > and stay.
		final String defaultSqlDate = ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.DatumZeit);
		ESMDBKlasse connection = syteriaFactory.getConn();
		// The count only feeds the log message; it uses the same conditions as the DELETE that
		// follows.
		String sql = MessageFormat.format(
				"SELECT Count(*) AS TODELETE\n" +
						"FROM VerkaeuferAuth\n" +
						"WHERE VerkaeuferAuthAbm < {0}\n" +
						"AND VerkaeuferAuthAbm > {1}\n" +
						"", olderTH, defaultSqlDate);
		ESMDataReader result = syteriaFactory.open(sql, msg);
		// If the count query fails, the text in msg is logged and nothing is deleted.
		if (result.getLetzterFehler() != DbFehlerEnum.noError) {
			this.protokoll.write(ESMProtokoll.Stufe.IMMER,
					VerkaeuferPersister.class,
					"deleteAuthLogOlderThan",
					ESMProtokoll.Kenn.PROG,
					msg,
					ESMProtokoll.Typ.FEHLER,
					null
			);
			result.close();
			return;
		}
		long aDelete = 0;
		// With no row read, the count stays 0 and the DELETE still runs.
		if(result.read() == DbFehlerEnum.noError) {
			aDelete = result.getLong("TODELETE");
		}
		result.close();
		final String sqlDelete = MessageFormat.format(
				"DELETE FROM VerkaeuferAuth\n" +
						"WHERE VerkaeuferAuthAbm < {0}\n" +
						"AND VerkaeuferAuthAbm > {1}\n",
				olderTH, defaultSqlDate);
		// A failed DELETE is logged, and the success message is skipped.
		if (connection.Befehl(sqlDelete, msg) != DbFehlerEnum.noError) {
			this.protokoll.write(
					ESMProtokoll.Stufe.IMMER,
					VerkaeuferPersister.class,
					"deleteAuthLogOlderThan",
					ESMProtokoll.Kenn.PROG, msg, ESMProtokoll.Typ.FEHLER,
					null);
			return;
		}
		this.protokoll.write(ESMProtokoll.Stufe.LEVEL1,
				VerkaeuferPersister.class,
				"deleteAuthLogOlderThan",
				ESMProtokoll.Kenn.PROG,
				aDelete + " VerkaeuferAuth-Einträge gelöscht!",
				ESMProtokoll.Typ.MELDUNG,
				null
		);
	}

	public void insert(final Verkaeufer pVerkaeufer) {
		if (verkaeuferInsert == null) {
			verkaeuferInsert = syteriaFactory.getCompiledStatement("INSERT INTO Verkaeufer (VerkaeuferPS, VerkaeuferNummer, VerkaeuferVorname, VerkaeuferName, VerkaeuferMusterLogin, VdvServerID) VALUES(?,?,?,?,?,?)");
			verkaeuferAuthInsert = syteriaFactory.getCompiledStatement("INSERT INTO VerkaeuferAuth (VerkaeuferAuthAPs, VerkaeuferPs, VerkaeuferAuthAnm, VerkaeuferAuthAbm, VdvServerID) VALUES(?,?,?,?,?)");
		}

		String vdvServerID = pVerkaeufer.getVdvServerID();

		//Check for UNIQUE constraint
		Verkaeufer vk = verkaeuferLoader.getById(pVerkaeufer.getVerkaeuferPs(), vdvServerID);
		int primarySchluesselnummer = -1;
		// For a MusterLogin of 1, the VerkaeuferAuth key is generated here from the stored rows;
		// otherwise the caller's key is used as given.
		if(pVerkaeufer.getVerkaeuferMusterLogin() == 1){
			List<Verkaeufer> list = verkaeuferLoader.getAll(vdvServerID);
			if(list == null){
				// getAll returns null when the server has no sellers, so the first generated key
				// is 1.
				primarySchluesselnummer = 1;
			} else {
				primarySchluesselnummer = -1;
				for(Verkaeufer verkaeufer : list){
					// Takes the max of the stored keys. For stored keys 3, 7, 5 the result is 8.
					primarySchluesselnummer = Math.max(verkaeufer.getVerkaeuferAuthAPs(), primarySchluesselnummer);
				}
				primarySchluesselnummer = primarySchluesselnummer + 1;
			}
		} else {
			primarySchluesselnummer = pVerkaeufer.getVerkaeuferAuthAPs();
		}

		/*
		 *Hier wird auf unique constraint VDV server id geprueft und VerkaueferPS
		 *wenn VerkaeuferPS und Server ID sind bereits in der Datenbank vorhanden wird der Verkeufer geupdated 
		 */
		if (vk == null) {//Datensatz existiert noch nicht
			// Binds in the column order of the compiled INSERT: VerkaeuferPS, number, first name,
			// name, MusterLogin, server id.
			verkaeuferInsert.bindLong(1, pVerkaeufer.getVerkaeuferPs());
			verkaeuferInsert.bindLong(2, pVerkaeufer.getVerkaeuferNummer());
			verkaeuferInsert.bindString(3, pVerkaeufer.getVerkaeuferVorname());
			verkaeuferInsert.bindString(4, pVerkaeufer.getVerkaeuferName());
			verkaeuferInsert.bindLong(5, pVerkaeufer.getVerkaeuferMusterLogin());
			verkaeuferInsert.bindString(6, vdvServerID);
			verkaeuferInsert.executeInsert();
		} else {
			this.updateVerkaeufer(pVerkaeufer);
		}
		// A new VerkaeuferAuth row is added in both branches, with login and logoff bound as
		// date-time values.
		verkaeuferAuthInsert.bindLong(1, primarySchluesselnummer);
		verkaeuferAuthInsert.bindLong(2, pVerkaeufer.getVerkaeuferPs());
		verkaeuferAuthInsert.bindDate(3, pVerkaeufer.getVerkaeuferAuthAnm(), DatumFormat.DatumZeit);
		verkaeuferAuthInsert.bindDate(4, pVerkaeufer.getVerkaeuferAuthAbm(), DatumFormat.DatumZeit);
		verkaeuferAuthInsert.bindString(5, vdvServerID);
		verkaeuferAuthInsert.executeInsert();
	}

	private void updateVerkaeufer(final Verkaeufer pVerkaeufer) {
		// Matches on VerkaeuferPs alone and rewrites number, MusterLogin and server id; first name
		// and name keep their stored values.
		String sql = "UPDATE Verkaeufer SET " +
				"VerkaeuferNummer=" + pVerkaeufer.getVerkaeuferNummer() +
				", VerkaeuferMusterLogin=" + pVerkaeufer.getVerkaeuferMusterLogin() +
				", VdvServerID='" + sqlText(pVerkaeufer.getVdvServerID()) + "' " +
				"WHERE VerkaeuferPs=" + pVerkaeufer.getVerkaeuferPs();
		ESMDBKlasse connection = syteriaFactory.getConn();
		// A failure is only logged with the SQL text and msg, and insert still goes on to add the
		// VerkaeuferAuth row.
		if (connection.Befehl(sql, msg) != DbFehlerEnum.noError) {
			logger.e(mTag, "SQL-Befehlfehler: sql=[" + sql + "]; msg=" + msg);
		}
	}

	/** Eine Abmeldung in VerkaeuferAuth-Tabelle schreiben.
	 * @param aVerkaeufer */
	public void updateLogOff(final Verkaeufer aVerkaeufer) {
		// Sets the logoff time on the open VerkaeuferAuth rows of this VerkaeuferPs on its
		// server.
		String sql = "UPDATE VerkaeuferAuth SET VerkaeuferAuthAbm=" +
				ESMFormat.datum2SQL(aVerkaeufer.getVerkaeuferAuthAbm(), DatumFormat.DatumZeit) +
				" WHERE  VerkaeuferPs= " + aVerkaeufer.getVerkaeuferPs() +
				" AND VdvServerID='" + sqlText(aVerkaeufer.getVdvServerID()) + "'" +
				" AND VerkaeuferAuthAbm=" + DEFAULT_DB_DATE;
		ESMDBKlasse connection = syteriaFactory.getConn();
		if (connection.Befehl(sql, msg) != DbFehlerEnum.noError) {
			logger.e(mTag, "SQL-Befehlfehler: sql=[" + sql + "]; msg=" + msg);
		}
	}

	/**
	 * Liefert den angemeldeten Verkäufer (ohne Abmeldezeit) oder null.
	 *
	 * @return
	 */
	public Verkaeufer getLoggedInSeller() {
		// With no ORDER in this clause, the loader's default order applies, so the first entry is
		// the open login with the lowest VerkaeuferPs; a null list, meaning no open login, yields
		// null.
		List<Verkaeufer> list = verkaeuferLoader.getByWhereClause("Where va.VerkaeuferAuthAbm = " + DEFAULT_DB_DATE + "");

		if (list != null) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Doubles single quotes for use inside a quoted SQL literal; a null value becomes the text
	 * null.
	 */
	private static String sqlText(final String wert) {
		return String.valueOf(wert).replace("'", "''");
	}

	/**
	 * Inner loader reading Verkaeufer joined with VerkaeuferAuth; as an inner class it shares the
	 * outer msg buffer, factory and logger.
	 */
	private final class VerkaeuferLoader implements DatabaseLoader<Verkaeufer> {

		private static final String STANDARD_ORDER = "ORDER BY v.VerkaeuferPs, v.VerkaeuferNummer ";

		private static final String WHERE_VDVSERVER = "WHERE v.VdvServerID= '";

		@Override
		public List<Verkaeufer> getAll(final String... vdvServerIds) {
			// Exactly one server id is required; zero or several throw IllegalArgumentException.
			if (vdvServerIds.length != 1) {
				throw new IllegalArgumentException("VDVServerID wird benötigt!");
			}
			return getByWhereClause(WHERE_VDVSERVER + sqlText(vdvServerIds[0]) + "'");
		}

		@Override
		public List<Verkaeufer> getByWhereClause(final String whereClause, final String... appendixClause) {
			List<Verkaeufer> verkaeuferList = new ArrayList<>();
			String extra;
			if (appendixClause.length == 1) {
				extra = appendixClause[0];
			} else {
				extra = "";
			}
			// Joining on both VerkaeuferPs and VdvServerID gives one row per login record, and a
			// seller with no login record still appears once.
			StringBuilder sql = new StringBuilder("SELECT  v.VerkaeuferPs,\n" +
					"        v.VerkaeuferNummer,\n" +
					"        v.VerkaeuferVorname,\n" +
					"        v.VerkaeuferName,\n" +
					"        v.VerkaeuferMusterLogin,\n" +
					"        va.VerkaeuferAuthAPs,\n" +
					"        va.VerkaeuferAuthAnm,\n" +
					"        va.VerkaeuferAuthAbm,\n" +
					"        va.VdvServerID\n" +
					"FROM Verkaeufer AS v\n" +
					"LEFT JOIN VerkaeuferAuth AS va ON va.VerkaeuferPs = v.VerkaeuferPs AND va.VdvServerID = v.VdvServerID \n"
			);

			sql.append(whereClause);

			// The default order is added only when the where clause brings no ORDER of its own;
			// the appendix, such as LIMIT 1, is appended last so that it follows any ORDER BY.
			if (sql.indexOf("ORDER") < 0) {
				sql.append(STANDARD_ORDER);
			}
			if (!extra.isBlank()) {
				sql.append(" ").append(extra);
			}

			ESMDataReader lst = syteriaFactory.open(sql, msg);
			if (lst.getLetzterFehler() == DbFehlerEnum.noError) {
				while (lst.read() == DbFehlerEnum.noError) {
					try {
						// Each row becomes a new Verkaeufer carrying one login record's fields;
						// the PIN is not read and is set to 0.
						Verkaeufer verkaeufer = new Verkaeufer();
						verkaeufer.setVerkaeuferAuthAPs(lst.getInt("VerkaeuferAuthAPs"));
						verkaeufer.setVerkaeuferPs(lst.getInt("VerkaeuferPs"));
						verkaeufer.setVerkaeuferNummer(lst.getInt("VerkaeuferNummer"));
						verkaeufer.setVerkaeuferVorname(lst.getString("VerkaeuferVorname"));
						verkaeufer.setVerkaeuferName(lst.getString("VerkaeuferName"));
						verkaeufer.setVerkaeuferAuthAnm(lst.getDate("VerkaeuferAuthAnm"));
						verkaeufer.setVerkaeuferAuthAbm(lst.getDate("VerkaeuferAuthAbm"));
						verkaeufer.setVerkaeuferMusterLogin(lst.getInt("VerkaeuferMusterLogin"));
						verkaeufer.setVdvServerID(lst.getString("VdvServerID"));
						verkaeufer.setVerkaeuferPin(0);
						verkaeuferList.add(verkaeufer);
					} catch (ParseException e) {
						// A row whose dates fail to parse is logged and skipped.
						logger.e(mTag, "Formatfehler in getByWhereClause: ", e);
					}
				}
			}
			lst.close();
			// Callers test for null, not for an empty list.
			return verkaeuferList.isEmpty() ? null : verkaeuferList;
		}

		@Override
		public Verkaeufer getById(final int verkaeuferPs, final String... vdvServerId) {
			if (vdvServerId.length != 1) {
				throw new IllegalArgumentException("VDVServerID wird benötigt!");
			}
			// Orders login records newest first and keeps one row, so the result carries the
			// seller's latest login.
			List<Verkaeufer> verkaeuferList = getByWhereClause(
					"WHERE v.VdvServerID= '" + sqlText(vdvServerId[0]) + "' AND v.VerkaeuferPs = " + verkaeuferPs + " ORDER BY va.VerkaeuferAuthAnm DESC"
					, "LIMIT 1"
			);
			// Returns null when nothing matches.
			if (verkaeuferList != null && verkaeuferList.size() == 1) {
				return verkaeuferList.get(0);
			} else {
				return null;
			}
		}

	}

}
