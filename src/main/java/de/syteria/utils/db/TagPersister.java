/*
 * Maps Tag rows, each keyed by FahrtPs, TagDatum and VdvServerId, between the database and Tag
 * objects, on top of the generic AbstractLoader. store looks a Tag up by those three fields and
 * inserts it when absent, then reads it back so the returned Tag carries the database TagPs. tage
 * lists one Tag per date of the last month for a server, and getUnsendTags and getByFahrtUndDatum
 * run further lookups. SQL is built as text with string values passed through sqlText, rows become
 * Tag objects through buildFromRdr, and each method closes its reader before returning.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TagPersister extends AbstractLoader<Tag> {

	/**
	 * Records Tag.class in the inherited type field.
	 */
	public TagPersister() {
		type = Tag.class;
	}

	/**
	 * Zu einem übergebenen Tag soll entweder ein schon vorhandener Datenbanksatz gefunden oder ein neu angelegter zurückgegeben werden.
	 * 
	 * @param tag Das Tag über das die Anfrage läuft
	 * @return ein datenbankgestützt abgeglichenes Tag oder das Tag selbst
	 */
	public Tag store(Tag tag) {
		// Defaults to the incoming tag, so when the first SELECT fails the caller gets its own
		// object back unchanged.
		Tag ret = tag;
		final String datum = ESMFormat.datum2SQL(tag.getTagDatum(), DatumFormat.Datum);
		final String vdvServer = sqlText(tag.getVdvServer());
		// The same query text is reused after the INSERT to read the new row back with its
		// generated TagPs.
		StringBuilder sqlString = new StringBuilder("SELECT Tag.TagPs, Tag.FahrtPs, Tag.TagDatum, Tag.VdvServerId FROM Tag " +
				"WHERE FahrtPs="+tag.getFahrtPs()+" AND TagDatum="+datum+" AND VdvServerId='"+vdvServer+"'");
		// msg is the shared error buffer; clearing it keeps text from an earlier call out of this
		// call's messages.
		msg.setLength(0);

		ESMDataReader lst = syteriaFactory.open(sqlString, msg);
		if (lst.getLetzterFehler() == DbFehlerEnum.noError) {
			// An existing row is rebuilt into a Tag and marked ok via setOk(true).
			if (lst.read() == DbFehlerEnum.noError) {
				// Der Satz existierte, also gibt es schon einen Eintrag
				ret = new Tag.Build(buildFromRdr( lst, tag.getVdvServer())).setOk(true).build();
			} else {
				// The first reader is closed before the INSERT, and a new one is opened for the
				// re-read.
				lst.close();
				// der Datensatz muss angelegt werden
				ESMDBKlasse conn = syteriaFactory.getConn();
				conn.Befehl("INSERT INTO Tag" + " (TagDatum, FahrtPs, VdvServerId)"+ " Values" +
						" (" + datum + ", " + tag.getFahrtPs() + ",'" + vdvServer +"')"
						, msg);

				// der satz sollte jetzt vorhanden sein
				lst = syteriaFactory.open(sqlString, msg);
				// If the re-read finds no row, for example because the INSERT failed, the result
				// is Tag.INVALID.
				if (lst.read() == DbFehlerEnum.noError) {
					ret = buildFromRdr(lst, tag.getVdvServer());
				} else {
					ret = Tag.INVALID;
				}
			}
		}
		// Closes whichever reader is current: the first one when the row existed, the re-read one
		// after an insert.
		lst.close();

		return ret;
	}

	public List<Tag> tage(final String vdvServerId) {

		final Calendar ersterZeitpunkt = ESMFormat.now();

		// The window starts one month before now, and only TagDatum strictly after that instant is
		// listed, newest first.
		ersterZeitpunkt.add(Calendar.MONTH, -1);
		List<Tag> tage = new ArrayList<>();
		StringBuilder mBuilder = new StringBuilder();
		StringBuilder sql = new StringBuilder(sqlSelectString() + " AND VdvServerId = '" + sqlText(vdvServerId) + "'" +
				" AND TagDatum > " +
				ESMFormat.datum2SQL(ersterZeitpunkt, DatumFormat.Datum) + " ORDER BY TagDatum DESC");
		ESMDataReader lst = syteriaFactory.open(sql, mBuilder);
		if (lst.getLetzterFehler() == DbFehlerEnum.noError) {
			// tagDatumbuffer holds the previous row's date; because rows are sorted by date, equal
			// dates are adjacent, so comparing with the previous row keeps only the first row of
			// each date.
			Calendar tagDatumbuffer = null;
			Calendar tagDatum = null;
			// pro Datum wird nur der erste Satz übernommen
			while (lst.read() == DbFehlerEnum.noError) {
				try {
					// On a parse error the failure is logged and tagDatum keeps the value from the
					// previous row.
					tagDatum = lst.getDate("TagDatum");
				} catch (ParseException e) {
					protokoll.write(
							new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this.getClass(), "Fahler beim parsen des Tagdatums")
									.typInfo(ESMProtokoll.Typ.FEHLER)
									.exception(e)
									.build()
					);
				}
				if ((tagDatumbuffer == null) || (!tagDatumbuffer.equals(tagDatum))) {
					// FahrtPs is set to 0 because one entry covers all rows of its date.
					Tag aktuellerTag = new Tag.Build()
							.setTagPs(lst.getInt("TagPs"))
							.setFahrtPs(0)
							.setTagDatum(tagDatum)
							.setVdvServer(lst.getString("VdvServerId"))
							.build();
					if (aktuellerTag != null) {
						tage.add(aktuellerTag);
					}
				}
				try {
					tagDatumbuffer = lst.getDate("TagDatum");
				} catch (ParseException e) {
					protokoll.write(
							new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this.getClass(), "Fehler beim Laden des buffers")
									.typInfo(ESMProtokoll.Typ.FEHLER)
									.exception(e)
									.build()
					);
				}
			}
		}
		lst.close();
		return tage;
	}

	@Override
	protected Tag buildFromRdr(ESMDataReader reader, String... vdvServers) {
		// FahrtPs is read before the try so the error log can name it; a date that fails to parse
		// yields Tag.INVALID instead of a partial Tag.
		int fahrtPs = reader.getInt("FahrtPs");
		try {
			return new Tag.Build()
					.setTagPs(reader.getInt("TagPs"))
					.setFahrtPs(fahrtPs)
					.setTagDatum(reader.getDate("TagDatum"))
					.setVdvServer(reader.getString("VdvServerId"))
					.build();
		} catch (ParseException e) {
			protokoll.write(
					new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this.getClass(),
							"Fehler beim Laden des Tags für FahrtPs " + fahrtPs)
							.typInfo(ESMProtokoll.Typ.FEHLER)
							.exception(e)
							.build()
			);
			return Tag.INVALID;
		}
	}

	@Override
	protected String sqlSelectString() {
		// WHERE 1=1 lets callers append conditions that all start with AND, as tage does.
		return "SELECT DISTINCT TagPs, FahrtPs, TagDatum, VdvServerId FROM Tag WHERE 1=1";
	}

	@Override
	protected StringBuilder getWherePs(int tagPs) {
		// Returns the key condition with a leading space; for example, tagPs 42 gives " TagPs=42".
		return new StringBuilder(" TagPs=").append(tagPs);
	}


	public List<Tag> getUnsendTags() {
		List<Tag> tage = new ArrayList<>();

		msg.setLength(0);
		// The WHERE on Ausf makes the LEFT JOIN keep only tags that have at least one Ausf row
		// whose AusfUArt is '+'; DISTINCT folds tags with several such rows into one.
		final String sql = "SELECT DISTINCT Tag.* FROM Tag LEFT JOIN Ausf ON Ausf.TagPs = Tag.TagPs WHERE Ausf.AusfUArt = '+'";
		protokoll.write( new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL3, this.getClass(), sql).func("getUnsendTags").build());
		ESMDataReader lst = syteriaFactory.open(sql, msg);

		if (lst.getLetzterFehler() == DbFehlerEnum.noError) {
			while (lst.read() == DbFehlerEnum.noError) {
				// No server ids are passed, so each Tag takes its server from the VdvServerId
				// column.
				final Tag tag = buildFromRdr(lst);
				tage.add(tag);
			}
		}
		lst.close();
		return tage;
	}

	/** Get the unique Tag for the given parameters.
	 * @param fahrtPs - ESM-interne PrimaerSchluesselNummer einer Fahrt (FahrtPs)
	 * @param tagDatum - Datum des gewünschten Tags
	 * @param vdvServerId - ESM-interne ID des VDV-Servers
	 * @return the Tag object.
	 */
	public Tag getByFahrtUndDatum(final int fahrtPs, final Calendar tagDatum, final String vdvServerId) {
		String whereClause = " Tag.FahrtPs = " + fahrtPs
				+ " AND Tag.VdvServerId = '" + sqlText(vdvServerId) + "'"
				+ " AND Tag.TagDatum = " + ESMFormat.datum2SQL(tagDatum, DatumFormat.Datum);
		List<Tag> tage = getByWhereClause(whereClause, vdvServerId);
		// Anything other than exactly one match, whether zero rows or several, yields Tag.INVALID.
		if (tage.size() == 1) {
			return tage.get(0);
		} else {
			return Tag.INVALID;
		}
	}

	/**
	 * Doubles single quotes so the value fits inside a quoted SQL literal, e.g. O'Neil becomes
	 * O''Neil; a null value becomes the text null through String.valueOf.
	 */
	private static String sqlText(final String wert) {
		return String.valueOf(wert).replace("'", "''");
	}
}
