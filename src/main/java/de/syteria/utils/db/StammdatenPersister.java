/*
 * Reads and writes timetable and tariff master data in an SQL database, with each row scoped by a
 * VdvServerId. The data covers tariff epochs with tickets and prices, price levels, zone epochs
 * with tariff zones, municipalities with districts, and stops with stop points and zone
 * assignments. It also covers validity bitfields, epochs, main lines, lines, course entries and
 * trips. Most single-object store methods look up the row by key and server, then UPDATE when a
 * row is read and INSERT on EOF; the bulk methods for price levels, municipalities and stop zones
 * first delete the server's existing rows and then insert. Prepared statements are compiled on
 * first use, cached in fields and re-bound per row, while other SQL is built inline. Many methods
 * clear and refill the inherited msg buffer with the text of the last database call, so it must be
 * read before the next call overwrites it.
 */
package de.syteria.utils.db;

import de.syteria.utils.collections.DoubleMap;
import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.AusGueltig;
import de.syteria.utils.esmobjects.AusKursverlauf;
import de.syteria.utils.esmobjects.AusSFFTag;
import de.syteria.utils.esmobjects.Bitfeld;
import de.syteria.utils.esmobjects.Epoche;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Haltepunkt;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.HstZone;
import de.syteria.utils.esmobjects.Linie;
import de.syteria.utils.esmobjects.Ortsteil;
import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.TarifEpoche;
import de.syteria.utils.esmobjects.TarifPreis;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.formatter.DataObjectFormatter;
import de.syteria.utils.formatter.GemeindeSpinnerFormatter;
import de.syteria.utils.formatter.OrtsteilSpinnerFormatter;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.xml.SyteriaZoneEpocheInfoParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses syteriaFactory, msg, protokoll and booleanToDbInt, which are not declared here and so come
 * from AbstractSyteriaPersister. Queries go through syteriaFactory.open, which returns an
 * ESMDataReader, and plain commands go through conn.Befehl. Both record error text in a
 * StringBuilder they are given.
 */
public class StammdatenPersister extends AbstractSyteriaPersister {

    /**
     * Instance field initializers run after the superclass constructor returns, so syteriaFactory
     * must already be set when this runs. The connection is then fixed for the life of the object.
     */
    private final ESMDBKlasse conn = syteriaFactory.getConn();

    /**
     * Being protected, instances can only be created from this package or from subclasses.
     */
    protected StammdatenPersister() {
    }

    /**
     * Each wipeTable call gets an empty server id, so every DELETE has no WHERE clause and removes
     * the rows of all servers. The ZoneEpoche delete gates Preisstufe, Tarifzone and Preis, and
     * the TarifEpoche delete gates Fahrkarte and Tarif. Gemeinde, Ortsteil, HstZone and Hst are
     * deleted whatever happened before. Each call writes its error text to its own fresh builder
     * rather than to msg.
     */
    public String resetDatabase() {
        msg.setLength(0);
        DbFehlerEnum delRet = wipeTable("ZoneEpoche", "", new StringBuilder());
        if (delRet == DbFehlerEnum.noError) {
            delRet = wipeTable("Preisstufe", "", new StringBuilder());
            delRet = wipeTable("Tarifzone", "", new StringBuilder());
            delRet = wipeTable("Preis", "", new StringBuilder());
        }
        delRet = wipeTable("TarifEpoche", "", new StringBuilder());
        if (delRet == DbFehlerEnum.noError) {
            delRet = wipeTable("Fahrkarte", "", new StringBuilder());
            delRet = wipeTable("Tarif", "", new StringBuilder());
        }
        delRet = wipeTable("Gemeinde", "", new StringBuilder());
        delRet = wipeTable("Ortsteil", "", new StringBuilder());
        delRet = wipeTable("HstZone", "", new StringBuilder());
        delRet = wipeTable("Hst", "", new StringBuilder());
        return msg.toString();
    }

    /**
     * Returns the server's zone epochs whose Von to Bis range contains today, newest start first.
     * A failed query yields an empty list. A row whose dates cannot be parsed is logged and left
     * out, while the remaining rows are still read.
     */
    public List<ZoneEpoche> getCurrentlyValidZoneEpochen(String vdvSrv) {
        List<ZoneEpoche> mRet = new ArrayList<>();
        // The value is appended to the SQL without added quotes, so the two-argument datum2SQL
        // result is used as a complete SQL date literal.
        String Datum = ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.Datum);
        StringBuilder sb = new StringBuilder("SELECT").
            append(" ZoneEpochePs, ZoneEpocheVon, ZoneEpocheBis, ZoneEpocheZst, VdvServerId").
            append(" FROM ZoneEpoche").
            append(" WHERE ZoneEpocheVon<=").append(Datum).append(" AND ZoneEpocheBis>=").append(Datum).
            append("AND VdvServerId='").append(vdvSrv).append("' ORDER BY ZoneEpocheVon DESC");
        // This local builder shadows the inherited msg, so the error text of this query does not
        // overwrite the shared buffer.
        StringBuilder msg=new StringBuilder();
        ESMDataReader rdr = syteriaFactory.open(sb,msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            // read returns noError for each row that is available, and any other result (EOF or an
            // error) ends the loop.
            while (rdr.read() == DbFehlerEnum.noError) {
                // The id and server are read outside the try because only the date reads and the
                // build can raise the ParseException that is caught below.
                int ps = rdr.getInt("ZoneEpochePs");
                String vdvs = rdr.getString("VdvServerId");
                try {
                    Calendar von = rdr.getDate("ZoneEpocheVon");
                    Calendar bis = rdr.getDate("ZoneEpocheBis");
                    Calendar zst = rdr.getDate("ZoneEpocheZst");
                    ZoneEpoche ze = new ZoneEpoche.Build().ps(ps, vdvs).von(von).bis(bis).zst(zst).build();
                    mRet.add(ze);
                } catch (ParseException pe) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "getCurrentlyValidZoneEpochen", ESMProtokoll.Kenn.PROG,
                        "Fehler in getCurrentlyValidZoneEpochen!", ESMProtokoll.Typ.FEHLER, pe);

                }
            }
        }
        // Closing here also covers the path where the open itself failed.
        rdr.close();
        return mRet;
    }

    /**
     * Searches in two steps. Only if no currently valid epoch with a positive id exists are the
     * ids 0 and below accepted. For example, with valid epochs 0 and 5 the result is [5], and with
     * only 0 valid the first query is empty and the second returns [0].
     */
    public List<TarifEpoche> getCurrentlyValidTarifEpoche(String vdvServer) {
        // als erstes mal nach einer positiven ID suchen
        List<TarifEpoche> mRet = getCurrentlyValidTarifEpocheByWhere(" TarifEpochePs>0 AND VdvServerId='" + vdvServer + "'");
        // sonst ohne Einschränkung auf die ID suchen
        if (mRet.isEmpty()) {
            mRet = getCurrentlyValidTarifEpocheByWhere(" VdvServerId='" + vdvServer + "'");
        }
        return mRet;
    }

    /**
     * zusatzWhere must not be null because trim is called on it. A blank value adds no condition.
     * Results are ordered by ascending id. Rows with unparsable dates are logged and skipped, and
     * a failed query returns an empty list.
     */
    protected List<TarifEpoche> getCurrentlyValidTarifEpocheByWhere(String zusatzWhere) {
        List<TarifEpoche> mRet = new ArrayList<>();
        String Datum = ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.Datum);
        StringBuilder sb = new StringBuilder().
            append("SELECT TarifEpochePs, TarifEpocheVon, TarifEpocheBis, TarifEpocheZst, VdvServerId").
            append(" FROM TarifEpoche").
            append(" WHERE TarifEpocheVon<=").append(Datum).
            append(" AND TarifEpocheBis>=").append(Datum).append(" ");
        // The parentheses keep an OR inside zusatzWhere from escaping the two date conditions.
        if (zusatzWhere.trim().length() > 0) {
            sb.append(" AND (").append(zusatzWhere).append(")");
        }
        sb.append(" ORDER BY TarifEpochePs");
        msg.setLength(0);
        ESMDataReader rdr = syteriaFactory.open(sb, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            while (rdr.read() == DbFehlerEnum.noError) {
                int ps = rdr.getInt("TarifEpochePs");
                String vdvs = rdr.getString("VdvServerId");
                try {
                    Calendar von = rdr.getDate("TarifEpocheVon");
                    Calendar bis = rdr.getDate("TarifEpocheBis");
                    Calendar zst = rdr.getDate("TarifEpocheZst");
                    TarifEpoche te = new TarifEpoche.Build().ps(ps, vdvs).von(von).bis(bis).zst(zst).build();
                    mRet.add(te);
                } catch (ParseException ex) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "getCurrentlyValidTarifEpocheByWhere",
                        ESMProtokoll.Kenn.PROG, "Fehler in getCurrentlyValidTarifEpocheByWhere!", ESMProtokoll.Typ.FEHLER, ex);
                }
            }
        }
        rdr.close();
        return mRet;
    }

    /**
     * Speichert Preisstufen. Es werden bestehende Preisstufen erst gelöscht
     * und dann neu geschrieben.
     *
     * @param listAll Liste der zu speichernden Preisstufen
     *
     * @return Fehlerfehler (fehlerDB)
     *
     */
    public FehlerEnum storePreisstufen(Collection<Preisstufe> listAll) {

        // The lookup key for the delete comes from the first element only. An empty collection
        // returns FehlerDB without touching the database and without writing a log entry.
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;

        if (listAll.size() > 0) {
            // Elements of other servers in the same collection are inserted, but only rows of this
            // first element's server are deleted beforehand.
            String vdvServer = listAll.iterator().next().getVdvServer();

            if (deleteAllPreisstufen(conn, vdvServer) == DbFehlerEnum.noError) {
                for (Preisstufe st : listAll) {
                    DbFehlerEnum er = storePreisstufe(st, this.conn);
                    if (er != DbFehlerEnum.noError) {
                        mRet = FehlerEnum.FehlerDB;
                        // Stops at the first failed insert. The delete and the inserts made so far
                        // stay in the database, and the rest of the collection is not written.
                        break;
                    }
                }
            } else {
                mRet = FehlerEnum.FehlerDB;
            }
            // The log entry is written for both outcomes and carries the admin text from msg when
            // mRet is not a success.
            protokollSpeichern("Insert/ Updat", listAll, "Preisstufe", mRet);
        } else {
            mRet = FehlerEnum.FehlerDB;
        }

        return mRet;
    }

    /**
     * Löscht alle Preisstufen für den Server
     *
     * @param db Datenbankverbindung
     * @param vdvServer der Server
     *
     * @return DbErroNr
     *
     */
    private DbFehlerEnum deleteAllPreisstufen(ESMDBKlasse db, String vdvServer) {
        String deleteTarif = "DELETE FROM Preisstufe WHERE VdvServerId='" + vdvServer + "'";
        msg.setLength(0);
        return db.Befehl(deleteTarif, msg);
    }

    /**
     * Speichert eine Preisstufe
     *
     * @param st Preisstufe
     * @param db Datenbankverbindung
     *
     * @return DbErrorNr - noError: ok
     *
     */
    private DbFehlerEnum storePreisstufe(Preisstufe st, ESMDBKlasse db) {
        // Only the name is escaped with escapeSqlText. The priority is written as a quoted literal
        // and the id as a bare number.
        msg.setLength(0);
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO Preisstufe (PreisstufePs, PreisstufeBez, PreisStufePrio, VdvServerId)");
        b.append(" VALUES (").append(st.getPreisstufePs()).append(", '").append(escapeSqlText(st.getBezeichnung())).append("'");
        b.append(", '").append(st.getPrio()).append("'");
        b.append(", '").append(st.getVdvServer()).append("')");
        return db.Befehl(b, msg);
    }

    /**
     * Verdoppelt einfache Anführungszeichen, damit der Text als SQL-Stringliteral verwendet werden kann.
     */
    private static String escapeSqlText(Object text) {
        // String.valueOf turns null into the text "null" instead of throwing. For example,
        // Rhein'sche becomes Rhein''sche.
        return String.valueOf(text).replace("'", "''");
    }

    /**
     * Builds the line "action: size info=ret", for example "Insert/ Updat: 3 Preisstufe=" followed
     * by the text of ret. The action string also serves as the method name of the log entry.
     */
    private void protokollSpeichern(String action, Collection<?> list, String info, Object ret) {
        StringBuilder mi = new StringBuilder();
        mi.append(action).append(": ").append(list.size());
        mi.append(" ").append(info).append("=").append(ret);
        // ret may be a FehlerEnum or a DbFehlerEnum. An enum constant only equals itself, so both
        // success constants are tested, and admin text is added only when ret is neither.
        if (ret != FehlerEnum.ok_keinFehler && ret != DbFehlerEnum.noError) {
            mi.append(ESMFehler.returnAdminText(msg));
        }
        protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), action, ESMProtokoll.Kenn.PROG, mi, ESMProtokoll.Typ.MELDUNG, null);

    }

    /**
     * Deletes every Preisstufe row of the server through this object's connection. An empty server
     * id matches only rows whose VdvServerId is the empty string.
     */
    public DbFehlerEnum deleteAllPreisstufen(String vdvServer) {
        return deleteAllPreisstufen(conn, vdvServer);
    }

    /**
     * Inserts a single price level without deleting or looking up first. Any database result other
     * than noError becomes FehlerDB.
     */
    public FehlerEnum store(Preisstufe stufe) {
        DbFehlerEnum er = storePreisstufe(stufe, conn);
        switch (er) {
            case noError:
                return FehlerEnum.ok_keinFehler;
            default:
                return FehlerEnum.FehlerDB;
        }
    }

    /**
     * Handles each epoch in this order: upsert the header without Zst, delete its old tickets and
     * prices, insert the tickets, insert the prices, and only then write Zst. The first failure
     * ends the loop with FehlerDB, while epochs already handled stay stored. An empty list returns
     * ok and still writes a log entry with count 0.
     */
    public FehlerEnum storeTarifEpochen(List<TarifEpoche> listAll) {
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;
        for (TarifEpoche te : listAll) {
            DbFehlerEnum er = DbFehlerEnum.noError;
            TarifEpoche checkTe = getTarifEpocheById(te.getPs(), te.getVdvServer());
            // getTarifEpocheById also returns INVALID when a stored row has unparsable dates, so
            // that case also takes the insert path.
            if (TarifEpoche.INVALID.isEqual(checkTe)) {
                // neu
                er = insertTarifEpoche(te);
            } else {
                // Passing false leaves the stored Zst unchanged until the rest of the epoch has
                // been written.
                er = updateTarifEpoche(te, false);
            }
            if (er == DbFehlerEnum.noError) {
                er = deleteOldFahrkartenAndTarifeForTarifEpoche(te);
            }
            if (er == DbFehlerEnum.noError) {
                er = storeFahrkarten(te);
            }
            if (er == DbFehlerEnum.noError) {
                er = storeTarifpreise(te);
            }
            if (er != DbFehlerEnum.noError) {
                mRet = FehlerEnum.FehlerDB;
                break;
            } else {
                // Zst is written only after tickets and prices succeeded. An epoch that failed
                // keeps its previous Zst, or the default minimum time written by the insert.
                er = updateTarifEpoche(te, true);
                if (er != DbFehlerEnum.noError) {
                    mRet = FehlerEnum.FehlerDB;
                    break;
                }
            }
        }
        protokollSpeichern("Insert / Update", listAll, "TarifEpoche", mRet);
        return mRet;
    }

    /**
     * Reads only the first matching row. The server in the result comes from the parameter, not
     * from the row. INVALID is returned when no row is found, when the query fails, or when a date
     * cannot be parsed.
     */
    public TarifEpoche getTarifEpocheById(int ps, String vdvServer) {
        TarifEpoche mRet = TarifEpoche.INVALID;
        msg.setLength(0);
        String sql = "SELECT TarifEpochePs, TarifEpocheVon, TarifEpocheBis, TarifEpocheZst FROM TarifEpoche WHERE TarifEpochePs=" + ps + " AND VdvServerId='" + vdvServer + "'";
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            if (rdr.read() == DbFehlerEnum.noError) {
                int tePs = rdr.getInt("TarifEpochePs");
                try {
                    Calendar von = rdr.getDate("TarifEpocheVon");
                    Calendar bis = rdr.getDate("TarifEpocheBis");
                    Calendar zst = rdr.getDate("TarifEpocheZst");
                    mRet = new TarifEpoche.Build().ps(tePs, vdvServer).von(von).bis(bis).zst(zst).build();
                } catch (ParseException pe) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "getTarifEpocheById", ESMProtokoll.Kenn.PROG,
                        "Fehler in getTarifEpocheById!", ESMProtokoll.Typ.FEHLER, pe);
                }
            }
        }
        rdr.close();
        return mRet;
    }

    /**
     * Compiled on the first insert and reused afterwards. Each call re-binds all five parameters
     * before executing.
     */
    private SyteriaStatement stmInsertTarifEpoche = null;

    /**
     * A new epoch gets the default minimum time as Zst, and storeTarifEpochen replaces it only
     * after the tickets and prices are stored. Bound date values use the three-argument datum2SQL
     * with false, whereas inline SQL uses the two-argument form.
     */
    protected DbFehlerEnum insertTarifEpoche(TarifEpoche te) {
        DbFehlerEnum er = DbFehlerEnum.noError;
        if (stmInsertTarifEpoche == null) {
            String sql = "INSERT INTO TarifEpoche (TarifEpochePs, TarifEpocheVon, TarifEpocheBis, TarifEpocheZst, VdvServerId) VALUES (?, ?, ?, ?, ?)";
            stmInsertTarifEpoche = syteriaFactory.getCompiledStatement(sql);
        }
        stmInsertTarifEpoche.bindLong(1, te.getPs());
        stmInsertTarifEpoche.bindString(2, ESMFormat.datum2SQL(te.getVon(), DatumFormat.Datum, false));
        stmInsertTarifEpoche.bindString(3, ESMFormat.datum2SQL(te.getBis(), DatumFormat.Datum, false));
        stmInsertTarifEpoche.bindString(4, ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.DatumZeit, false));
        stmInsertTarifEpoche.bindString(5, te.getVdvServer());
        // A non-positive return from executeInsert counts as failure. A positive value is not used
        // further.
        long tePs = stmInsertTarifEpoche.executeInsert();
        if (tePs <= 0) {
            er = DbFehlerEnum.notOK;
        }
        return er;
    }

    /**
     * Von and Bis are always set, and Zst only when mitZst is true. The row is matched by epoch id
     * and server. A log entry naming the date range is written after every update, whatever er
     * holds.
     */
    public DbFehlerEnum updateTarifEpoche(TarifEpoche epo, boolean mitZst) {
        StringBuilder sql = new StringBuilder();
        msg.setLength(0);

        sql.append("UPDATE TarifEpoche SET ");
        sql.append("TarifEpocheVon=").append(ESMFormat.datum2SQL(epo.getVon(), DatumFormat.Datum));
        sql.append(", TarifEpocheBis=").append(ESMFormat.datum2SQL(epo.getBis(), DatumFormat.Datum));
        if (mitZst) {
            sql.append(", TarifEpocheZst=").append(ESMFormat.datum2SQL(epo.getZst(), DatumFormat.DatumZeit));
        }
        sql.append(" WHERE TarifEpochePs=").append(epo.getPs()).append(" AND ").append(
                "VdvServerId='").append(epo.getVdvServer()).append("'");
        DbFehlerEnum er = conn.Befehl(sql, msg);
        protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "updateTarifEpoche", ESMProtokoll.Kenn.PROG, "Tarifepoche " + ESMFormat.vdvDatum(epo.getVon())
            + "-" + ESMFormat.vdvDatum(epo.getBis()) + " Aktualisiert", ESMProtokoll.Typ.FEHLER, null);
        return er;
    }

    /**
     * Collects the FahrkartePs of the server's tickets that belong to this epoch or to epoch id 0.
     * It then deletes the Tarif rows that reference those tickets, followed by the tickets
     * themselves. Only the result of the Fahrkarte delete is returned. If the query fails, nothing
     * is deleted and that error is returned.
     */
    protected DbFehlerEnum deleteOldFahrkartenAndTarifeForTarifEpoche(TarifEpoche te) {
        int ps = te.getPs();
        // vorhandene Tarife/ Fahrkarten Holen (Wenn es Tarife gibt, gibt es Fahrkarten!)
        msg.setLength(0);
        StringBuilder sql = new StringBuilder();
        // Tickets stored under epoch id 0 are included, so each epoch stored also replaces them.
        sql.append("SELECT FahrkartePs FROM Fahrkarte WHERE VdvServerId='").append(te.getVdvServer()).append("' AND (TarifEpochePs=0 OR TarifEpochePs=").append(ps).append(")");
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        DbFehlerEnum er = rdr.getLetzterFehler();
        if (er == DbFehlerEnum.noError) {
            // Builds a comma list of ticket ids for the IN clause, for example 12,15,20.
            StringBuilder sb = new StringBuilder();
            while (rdr.read() == DbFehlerEnum.noError) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(rdr.getInt("FahrkartePs"));
            }
            // The reader is closed before the deletes run on conn.
            rdr.close(); // nicht vergessen!
            StringBuilder sb1 = new StringBuilder();
            sb1.append("DELETE FROM Tarif WHERE FahrkartePs in (").append(sb).append(")");
            sb1.append(" AND VdvServerId='").append(te.getVdvServer()).append("'");
            conn.Befehl(sb1, msg);
            // Fahrkarten:
            int epoPs = te.getPs();
            String VdvServerId = te.getVdvServer();
            String delSql = "DELETE FROM Fahrkarte WHERE (TarifEpochePs=0 OR TarifEpochePs=" + epoPs + ") AND VdvServerId='" + VdvServerId + "'";
            er = conn.Befehl(delSql, msg);
        }
        rdr.close(); // nicht vergessen!
        return er;

    }

    /**
     * Each ticket is inserted with this epoch's id and with the epoch's Zst. A failed insert sets
     * notOK but the loop continues, so later tickets are still written. An empty ticket list
     * returns noError.
     */
    public DbFehlerEnum storeFahrkarten(TarifEpoche te) {
        DbFehlerEnum er = DbFehlerEnum.noError;
        String zst = ESMFormat.datum2SQL(te.getZst(), DatumFormat.DatumZeit, false);
        List<Fahrkarte> fahrkarten = te.getFahrkarten();
        // stmInsertIntoFahrkarte is declared further down and is compiled once on first use.
        if (stmInsertIntoFahrkarte == null) {
            String sql = "INSERT INTO Fahrkarte (FahrkartePs, FahrkarteFWB, FahrkarteIstZuschlag, TarifEpochePs, FahrkarteArt, FahrkarteZusatz, FahrkarteKurz, FahrkarteSonder, FahrkarteGueltig, FahrkarteZst, VdvServerId) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            stmInsertIntoFahrkarte = syteriaFactory.getCompiledStatement(sql);
        }
        for (Fahrkarte fk : fahrkarten) {
            stmInsertIntoFahrkarte.bindLong(1, fk.getFahrkartePs());
            stmInsertIntoFahrkarte.bindString(2, fk.getFwb());
            stmInsertIntoFahrkarte.bindLong(3, booleanToDbInt(fk.isZuschlag()));
            stmInsertIntoFahrkarte.bindLong(4, te.getPs());
            stmInsertIntoFahrkarte.bindString(5, fk.getBezeichnung());
            stmInsertIntoFahrkarte.bindString(6, fk.getZusatz());
            stmInsertIntoFahrkarte.bindString(7, fk.getKurz());
            stmInsertIntoFahrkarte.bindString(8, fk.getSonder());
            // Maps the validity to a number: TAG 1, WOCHE 2, MONAT 3, JAHR 4, and any other value
            // 0. For example, MONAT is stored as 3. A null validity would make the switch throw
            // NullPointerException.
            int gueltig = 0;
            switch (fk.getGueltig()) {
                case TAG:
                    gueltig = 1;
                    break;
                case WOCHE:
                    gueltig = 2;
                    break;
                case MONAT:
                    gueltig = 3;
                    break;
                case JAHR:
                    gueltig = 4;
                    break;
                default:
                    break;
            }
            stmInsertIntoFahrkarte.bindLong(9, gueltig);
            stmInsertIntoFahrkarte.bindString(10, zst);
            stmInsertIntoFahrkarte.bindString(11, fk.getVdvServer());

            long fkPs = stmInsertIntoFahrkarte.executeInsert();
            if (fkPs <= 0) {
                er = DbFehlerEnum.notOK;
            }
        }
        return er;
    }

    /**
     * Ids are assigned locally. The next key is read once as MAX(TarifPs)+1 and incremented after
     * each successful insert; for example, with a maximum of 41 three prices get 42, 43 and 44.
     * The first failed insert stops the loop with notOK.
     */
    public DbFehlerEnum storeTarifpreise(TarifEpoche te) {
        long tPs = getNextPrimaryKey("TarifPs", "Tarif");
        List<TarifPreis> pl = te.getTarifPreise();
        DbFehlerEnum er = DbFehlerEnum.noError;
        // Tarife speichern:
        if (stmInsertTarifPreise == null) {
            String sql = "INSERT INTO Tarif (TarifPs, TarifZweig, FahrkartePs, PreisstufePs, TarifPreis, TarifZst, VdvServerId) VALUES (?,?,?,?,?,?,?)";
            stmInsertTarifPreise = syteriaFactory.getCompiledStatement(sql);
        }
        for (TarifPreis tp : pl) {
            stmInsertTarifPreise.bindLong(1, tPs);
            // The tariff branch is stored using its toString text.
            stmInsertTarifPreise.bindString(2, tp.getZweig().toString());
            stmInsertTarifPreise.bindLong(3, tp.getFahrkartePs());
            stmInsertTarifPreise.bindLong(4, tp.getPreisstufePs());
            stmInsertTarifPreise.bindDouble(5, tp.getTarifPreis().doubleValue());
            stmInsertTarifPreise.bindString(6, ESMFormat.datum2SQL(te.getZst(), DatumFormat.DatumZeit, false));
            stmInsertTarifPreise.bindString(7, tp.getVdvServer());
            // The starting value of -1 sends an insert that threw an exception into the failure
            // branch below.
            long tpPs = -1;
            // Any exception from executeInsert is logged together with the price and then treated
            // as a failed insert instead of propagating.
            try {
                tpPs = stmInsertTarifPreise.executeInsert();
            } catch (Exception ex) {
                protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "storeTarifpreise",
                    ESMProtokoll.Kenn.PROG, "sql-Fehler bei " + tp, ESMProtokoll.Typ.FEHLER, ex);
            }
            if (tpPs <= 0) {
                er = DbFehlerEnum.notOK;
                break;
            } else {
                tPs = tPs + 1;
            }
        }
        return er;
    }

    /**
     * Returns MAX(column)+1 for the table, for example 42 when the largest id is 41. The result is
     * 1 when the query fails, when no row is read, or when nextPs is not positive. Column and
     * table names are inserted into the SQL unquoted.
     */
    public long getNextPrimaryKey(String PsFeldName, String tableName) {
        msg.setLength(0);
        StringBuilder sb = new StringBuilder().append("SELECT MAX(").append(PsFeldName).append(")+1 AS nextPs FROM ").append(tableName);
        ESMDataReader rdr = syteriaFactory.open(sb, msg);
        long mRet = 1;
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            if (rdr.read() == DbFehlerEnum.noError) {
                if (rdr.getInt("nextPs") > 0) {
                    mRet = rdr.getInt("nextPs");
                }
            }
        }
        rdr.close();
        return mRet;
    }
    /**
     * These three prepared statements are created on first use by insertTarifstufe,
     * storeFahrkarten and storeTarifpreise, and are then kept for the life of this object.
     */
    private SyteriaStatement stmInsertPreis = null;
    private SyteriaStatement stmInsertIntoFahrkarte = null;
    private SyteriaStatement stmInsertTarifPreise = null;

    // zone
    public FehlerEnum store(ZoneEpoche epo) {
        // Leaves the stored Zst unchanged when the epoch already exists.
        return store(epo, false);
    }

    /**
     * Upserts only the zone epoch row, without its tariff zones. zstMitUpdaten affects only the
     * update path. A new row always starts with the default minimum time as Zst. Any database
     * error becomes FehlerDB.
     */
    public FehlerEnum store(ZoneEpoche epo, boolean zstMitUpdaten) {
        FehlerEnum mResult = FehlerEnum.ok_keinFehler;
        msg.setLength(0);
        ZoneEpoche checkEpo = getZoneEpocheById(epo.getZoneEpochePs(), epo.getVdvServer());
        DbFehlerEnum er = DbFehlerEnum.noError;
        if (ZoneEpoche.INVALID.isEqual(checkEpo)) {
            er = insertZoneEpoche(epo);
        } else {
            er = updateZoneEpoche(epo, zstMitUpdaten);
        }
        if (er != DbFehlerEnum.noError) {
            mResult = FehlerEnum.FehlerDB;
        }
        return mResult;
    }

    /**
     * Reads with SELECT * and uses only the first row. INVALID is returned when there is no row,
     * when the query fails, or when a date cannot be parsed.
     */
    public ZoneEpoche getZoneEpocheById(int ps, String vdvServer) {
        StringBuilder sb = new StringBuilder().append("SELECT * FROM ZoneEpoche WHERE ZoneEpochePs=").append(ps).append(" AND VdvServerId='").append(vdvServer).append('\'');
        ZoneEpoche mRet = ZoneEpoche.INVALID;
        msg.setLength(0);
        ESMDataReader rdr = syteriaFactory.open(sb, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            if (rdr.read() == DbFehlerEnum.noError) {
                int zePs = rdr.getInt("ZoneEpochePs");
                try {
                    Calendar von = rdr.getDate("ZoneEpocheVon");
                    Calendar bis = rdr.getDate("ZoneEpocheBis");
                    Calendar zst = rdr.getDate("ZoneEpocheZst");
                    mRet = new ZoneEpoche.Build().ps(zePs, vdvServer).von(von).bis(bis).zst(zst).build();
                } catch (ParseException pe) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "getZoneEpocheById", ESMProtokoll.Kenn.PROG,
                        "Fehler in getZoneEpocheById!", ESMProtokoll.Typ.FEHLER, pe);
                }
            }
        }
        rdr.close();
        return mRet;
    }

    /**
     * Builds the INSERT with inline date literals and sets the default minimum time as the
     * starting Zst. The error text of the command goes to msg.
     */
    private DbFehlerEnum insertZoneEpoche(ZoneEpoche epo) {
        String vonDt = ESMFormat.datum2SQL(epo.getVon(), DatumFormat.Datum);
        String bisDt = ESMFormat.datum2SQL(epo.getBis(), DatumFormat.Datum);
        String defaultTime = ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.Datum);
        StringBuilder sql = new StringBuilder().append("INSERT INTO ZoneEpoche (ZoneEpochePs, ZoneEpocheVon, ZoneEpocheBis, ZoneEpocheZst, VdvServerId) VALUES (").
            append(epo.getZoneEpochePs()).append(",").append(vonDt).append(",").append(bisDt).append(",").append(defaultTime).append(",").
            append(" '").append(epo.getVdvServer()).append("')");
        return conn.Befehl(sql, msg);
    }

    /**
     * Matches on zone epoch id and server, and sets Zst only when zstMitUpdaten is true.
     */
    private DbFehlerEnum updateZoneEpoche(ZoneEpoche epo, boolean zstMitUpdaten) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ZoneEpoche SET ");
        sb.append("ZoneEpocheVon=").append(ESMFormat.datum2SQL(epo.getVon(), DatumFormat.Datum));
        sb.append(", ZoneEpocheBis=").append(ESMFormat.datum2SQL(epo.getBis(), DatumFormat.Datum));
        if (zstMitUpdaten) {
            sb.append(", ZoneEpocheZst=").append(ESMFormat.datum2SQL(epo.getZst(), DatumFormat.DatumZeit));
        }
        sb.append(" WHERE ZoneEpochePs=").append(epo.getZoneEpochePs()).append(" AND ").append(
                "VdvServerId='").append(epo.getVdvServer()).append("'");
        return conn.Befehl(sb, msg);
    }

    /**
     * Handles each epoch by upserting the header without Zst and then storing its tariff zones.
     * The first failure ends the loop with FehlerDB. When both steps succeed, Zst is updated last,
     * as the comment below notes. A single log entry covers the whole list.
     */
    public FehlerEnum storeZoneEpochen(List<ZoneEpoche> zeList) {
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;
        msg.setLength(0);
        for (ZoneEpoche epo : zeList) {
            DbFehlerEnum er = DbFehlerEnum.noError;
            ZoneEpoche checkEpo = getZoneEpocheById(epo.getZoneEpochePs(), epo.getVdvServer());
            if (ZoneEpoche.INVALID.isEqual(checkEpo)) {
                er = insertZoneEpoche(epo);
            } else {
                er = updateZoneEpoche(epo, false);
            }
            if (er == DbFehlerEnum.noError) {
                er = storeTarifZonen(epo);
            }
            if (er != DbFehlerEnum.noError) {
                mRet = FehlerEnum.FehlerDB;
                break;
            } else if (mRet != FehlerEnum.ok_keinFehler) {
                protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "storeZoneEpochen", ESMProtokoll.Kenn.PROG,
                    "Fehler: " + msg.toString(), ESMProtokoll.Typ.FEHLER, null);
            } else {
                updateZoneEpoche(epo, true); // Zst erst nach erfolgreichem Speichern übernehmen
            }
        }
        protokollSpeichern("Insert/ Updat", zeList, "ZoneEpoche", mRet);
        return mRet;
    }

    /**
     * Upserts every tariff zone of the epoch by its own id and server, and continues after
     * failures. The returned value is the first error met, or noError. For example, results
     * noError, notOK, noError give notOK.
     */
    public DbFehlerEnum storeTarifZonen(ZoneEpoche epo) {
        DbFehlerEnum er = DbFehlerEnum.noError;
        msg.setLength(0);
        // es wird ggf. updaten, sonst einfügen...
        for (Tarifzone tz : epo.getTarifzonen()) {
            Tarifzone checkTz = getTarifzoneById(tz.getPs(), tz.getVdvServer());
            DbFehlerEnum erTz;
            if (Tarifzone.INVALID.isEqual(checkTz)) {
                erTz = insertTarifzone(epo, tz);
            } else {
                erTz = updateTarifzone(epo, tz);
            }
            // Once er holds an error, later results do not replace it.
            if (er == DbFehlerEnum.noError) {
                er = erTz;
            }
        }
        return er;
    }

    /**
     * Unlike the epoch readers, a date that cannot be parsed does not reject the row. Zst then
     * keeps the default minimum time and the zone is still returned. INVALID is returned only when
     * no row is found or the query fails.
     */
    public Tarifzone getTarifzoneById(int ps, String vdvServer) {
        msg.setLength(0);
        StringBuilder sb = new StringBuilder().append("SELECT * FROM Tarifzone WHERE TarifzonePs=").append(ps).append(" AND VdvServerId='").append(vdvServer).append('\'');
        ESMDataReader rdr = syteriaFactory.open(sb, msg);
        Tarifzone mRet = Tarifzone.INVALID;
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            if (rdr.read() == DbFehlerEnum.noError) {
                int tPs = rdr.getInt("TarifzonePs");
                int zePs = rdr.getInt("ZoneEpochePs");
                int tzNr = rdr.getInt("Tarifzone");
                String txt = rdr.getString("TarifzoneText");
                Calendar zst = ESMFormat.defaultMinTime();
                try {
                    zst = rdr.getDate("TarifzoneZst");
                } catch (ParseException pe) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "getTarifzoneById", ESMProtokoll.Kenn.PROG,
                        "Date-Parse-Fehler in getTarifzoneById!", ESMProtokoll.Typ.FEHLER, pe);
                }
                mRet = new Tarifzone.Build().ps(tPs, vdvServer).tarifzone(tzNr).zoneEpochePs(zePs).bezeichnung(txt).zst(zst).build();
            }
        }
        rdr.close();
        return mRet;
    }

    /**
     * The zone epoch id and Zst come from epo, not from tz, and only the description is escaped.
     */
    private DbFehlerEnum insertTarifzone(ZoneEpoche epo, Tarifzone tz) {
        StringBuilder sb = new StringBuilder().
            append("INSERT INTO Tarifzone (TarifzonePs, ZoneEpochePs, Tarifzone, TarifzoneText, TarifzoneZst, VdvServerId) VALUES (").
            append(tz.getPs()).append(", ").
            append(epo.getZoneEpochePs()).append(", ").
            append(tz.getTarifzone()).
            append(", '").append(escapeSqlText(tz.getBezeichnung())).append("', ").
            append(ESMFormat.datum2SQL(epo.getZst(), DatumFormat.DatumZeit)).
            append(", '").append(tz.getVdvServer()).append("')");
        return conn.Befehl(sb, msg);
    }

    /**
     * ZoneEpochePs and Zst are taken from epo. The WHERE clause uses the zone's id but the server
     * id from epo.
     */
    private DbFehlerEnum updateTarifzone(ZoneEpoche epo, Tarifzone tz) {
        StringBuilder sb = new StringBuilder().append("UPDATE Tarifzone SET ").
            append("ZoneEpochePs=").append(epo.getZoneEpochePs()).append(", ").
            append("Tarifzone=").append(tz.getTarifzone()).append(", ").
            append("TarifzoneText='").append(escapeSqlText(tz.getBezeichnung())).append("'").append(", ").
            append("TarifZoneZst=").append(ESMFormat.datum2SQL(epo.getZst(), DatumFormat.DatumZeit)).
            append(" WHERE TarifzonePs=").append(tz.getPs()).append(" AND ").
            append("VdvServerId='").append(epo.getVdvServer()).append("'");
        return conn.Befehl(sb, msg);
    }

    /**
     * An id of 0 or below throws before any database work. The row is written by an inline INSERT
     * sent through the factory's open, and the reader's last error is returned. The PreisWeg
     * columns are left to updateTarifstufe.
     */
    public DbFehlerEnum insertTarifstufe(int tarifstufePreisPs, ZoneEpoche zoneEpoche, SyteriaZoneEpocheInfoParser.TarifstufeStorage ti) throws IllegalArgumentException {
        if (tarifstufePreisPs <= 0) {
            throw new IllegalArgumentException("Die neue PreisPs darf nicht <=0 sein! preisPs=" + tarifstufePreisPs);
        }
        DbFehlerEnum mRet = DbFehlerEnum.noError;
        if (stmInsertPreis == null) {
            String sql = "INSERT INTO Preis (PreisPs, TarifzonePsVon, TarifzonePsNach, ZoneEpochePs, PreisstufePs, PreisZst, VdvServerId) VALUES (?,?,?,?,?,?,?)";
            stmInsertPreis = syteriaFactory.getCompiledStatement(sql);
        }
        StringBuilder sb = new StringBuilder().append("INSERT INTO Preis (PreisPs, TarifzonePsVon, TarifzonePsNach, ZoneEpochePs, PreisstufePs, PreisZst, VdvServerId) VALUES (").
            append(tarifstufePreisPs).append(", ").
            append(ti.von).append(", ").
            append(ti.nach).append(", ").
            append(zoneEpoche.getZoneEpochePs()).append(", ").
            append(ti.preisstufeps).append(", ").
            append(ESMFormat.datum2SQL(zoneEpoche.getZst(), DatumFormat.DatumZeit)).append(", ").
            append("'").append(zoneEpoche.getVdvServer()).append("')");
        // The factory is fetched through getInstance here rather than through the inherited
        // syteriaFactory.
        SyteriaFactory syteria = SyteriaFactory.getInstance();
        ESMDataReader rdr = syteria.open(sb, msg);
        mRet = rdr.getLetzterFehler();
        rdr.close();
        return mRet;
    }

    /**
     * Besides the fields of the insert, this also sets PreisWegNr, with the route text and route
     * zones escaped. The row is matched by preisPs and the server of the zone epoch.
     */
    public DbFehlerEnum updateTarifstufe(ZoneEpoche zoneEpoche, int preisPs, SyteriaZoneEpocheInfoParser.TarifstufeStorage ti) {
        StringBuilder sb = new StringBuilder().append("UPDATE Preis SET ").
            append("TarifzonePsVon=").append(ti.von).append(", ").
            append("TarifzonePsNach=").append(ti.nach).append(", ").
            append("ZoneEpochePs=").append(zoneEpoche.getZoneEpochePs()).append(", ").
            append("PreisstufePs=").append(ti.preisstufeps).append(", ").
            append("PreisZst=").append(ESMFormat.datum2SQL(zoneEpoche.getZst(), DatumFormat.DatumZeit)).append(", ").
            append("PreisWegNr=").append(ti.preisWegNr).append(", ").
            append("PreisWegText='").append(escapeSqlText(ti.preisWegText)).append("', ").
            append("PreisWegZonen='").append(escapeSqlText(ti.preisWegZonen)).append("'").
            append(" WHERE PreisPs=").append(preisPs).append(" AND VdvServerId='").append(zoneEpoche.getVdvServer()).append("'");
        return conn.Befehl(sb, msg);
    }

    // preis
    public Preisstufe getPreisstufeById(int ps, String vdvServer) {
        msg.setLength(0);
        Preisstufe mRet = Preisstufe.INVALID;
        String querySql = "select PreisStufeBez, PreisStufePrio from PreisStufe where PreisStufePs=" + ps + " AND VdvServerId='" + vdvServer + "'";
        ESMDataReader rdr = syteriaFactory.open(querySql, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            if (rdr.read() == DbFehlerEnum.noError) {
                mRet = new Preisstufe(ps, rdr.getString("PreisStufeBez"), rdr.getInt("PreisStufePrio"), vdvServer);
            }
        }
        rdr.close();
        return mRet;
    }

    /**
     * Looks up the zone's epoch in zoneEpocheCache by epoch id and server, and reads it from the
     * database on a miss. The tariff zone is then upserted with that epoch's id and Zst. For
     * example, the first zone of epoch 7 on server A triggers the read, and later zones of 7/A use
     * the cached entry.
     */
    public FehlerEnum store(Tarifzone tz) {
        FehlerEnum mRet = FehlerEnum.FehlerDB;
        DbFehlerEnum er = DbFehlerEnum.noError;
        msg.setLength(0);

        // ZoneEpoche wird gecacht
        ZoneEpoche zoneEpocheStored = zoneEpocheCache.get(tz.getZoneEpochePs(), tz.getVdvServer());
        if (zoneEpocheStored==null || !zoneEpocheStored.getVdvServer().equals(tz.getVdvServer())) {
            zoneEpocheStored=getZoneEpocheById(tz.getZoneEpochePs(), tz.getVdvServer());
            // The lookup result is cached even when it is INVALID, so a missing epoch is not
            // queried again for the same key.
            zoneEpocheCache.put(tz.getZoneEpochePs(), tz.getVdvServer(), zoneEpocheStored);
        }

        // es wird ggf. updaten, sonst einfügen...
        Tarifzone checkTz = getTarifzoneById(tz.getPs(), tz.getVdvServer());
        if (Tarifzone.INVALID.isEqual(checkTz)) {
            er = insertTarifzone(zoneEpocheStored, tz);
        } else {
            er = updateTarifzone(zoneEpocheStored, tz);
        }
        if (er == DbFehlerEnum.noError) {
            mRet = FehlerEnum.ok_keinFehler;
        }
        return mRet;
    }
    
    // Cache der ZoneEpochen nach ZoneEpochePs und VdvServerId
    DoubleMap<Integer, String, ZoneEpoche> zoneEpocheCache = new DoubleMap<Integer, String, ZoneEpoche>();

    /**
     * Returns the server's latest HstZst. The default minimum time is returned when the query
     * fails, when no row is read, when the date cannot be parsed, or when getDate gives null, for
     * example because MAX over no rows is NULL. A local builder keeps msg untouched.
     */
    public Calendar getMaxHstZst(String vdvServer) {
        Calendar mRet = ESMFormat.defaultMinTime();
        String sql = "SELECT Max(HstZst) AS HstZst FROM Hst WHERE VdvServerId='" + vdvServer + "'";
        StringBuilder msg = new StringBuilder();
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            if (rdr.read() == DbFehlerEnum.noError) {
                try {
                    mRet = rdr.getDate("HstZst");
                } catch (ParseException pe) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "getMaxHstZst", ESMProtokoll.Kenn.PROG,
                        "Fehler in getMaxHstZst!", ESMProtokoll.Typ.FEHLER, pe);
                }
            }
        }
        rdr.close();
        if (mRet == null) {
            mRet = ESMFormat.defaultMinTime();
        }
        return mRet;
    }

    /**
     * Each statement is compiled on first use by the method that needs it and is then reused with
     * fresh bindings.
     */
    private SyteriaStatement stmInsertGemeinde;
    private SyteriaStatement stmInsertHaltestelle;
    private SyteriaStatement stmInsertHstZone;
    private SyteriaStatement stmInsertOrtsteil;
    private SyteriaStatement stmUpdateHaltestelle;
    private SyteriaStatement stmUpdateHstZone;

    /**
     * Deletes the server's Gemeinde and then Ortsteil rows, and a failed delete skips all inserts.
     * Otherwise every municipality is inserted together with its districts, and the first error is
     * kept while the rest are still written.
     */
    public FehlerEnum storeHstGemeinden(List<Gemeinde> listAll, String vdvServer) {
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;
        msg.setLength(0);
        DbFehlerEnum er = wipeTable("Gemeinde", vdvServer, msg);
        if (er != DbFehlerEnum.noError) {
            mRet = FehlerEnum.FehlerDB;
        } else {
            er = wipeTable("Ortsteil", vdvServer, msg);
            if (er != DbFehlerEnum.noError) {
                mRet = FehlerEnum.FehlerDB;
            } else {

                for (Gemeinde h : listAll) {
                    FehlerEnum r = store(h);
                    if (mRet == FehlerEnum.ok_keinFehler) {
                        mRet = r;
                    }
                }
            }
        }
        protokollSpeichern("Insert/ Update", listAll, "Gemeinden", mRet);
        return mRet;
    }

    /**
     * Löscht den Inhalt einer Tabelle
     * @param table Tabellenname
     * @param vdvServerId Server, auf den eingeschränkt wird; leer oder null für alle
     * @param msgBuilder nimmt die Fehlermeldung auf
     */
    private DbFehlerEnum wipeTable(String table, String vdvServerId, StringBuilder msgBuilder) {
        // For example, ("Hst", "A") gives DELETE FROM Hst WHERE VdvServerId='A', while ("Hst", "")
        // or null deletes the whole table. The table name is inserted unquoted.
        String whereCond="";
        if (vdvServerId!=null && !vdvServerId.isEmpty()) {
            whereCond=" WHERE VdvServerId='"+vdvServerId+"'";
        }
        String sqlDel="DELETE FROM "+table+whereCond;
        return conn.Befehl(sqlDel, msgBuilder);
    }

    /**
     * Inserts without looking for an existing row, so repeated stores rely on a prior wipe such as
     * the one in storeHstGemeinden. Districts are stored only when the municipality insert
     * returned a positive id, and their failure also makes the result FehlerDB.
     */
    public FehlerEnum store(Gemeinde goem) {
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;
        // Einfügen...
        if (stmInsertGemeinde == null) {
            String sql = "INSERT INTO Gemeinde (GemeindePs, GemeindeBez, VdvServerId) VALUES (?,?,?)";
            stmInsertGemeinde = syteriaFactory.getCompiledStatement(sql);
        }
        stmInsertGemeinde.bindLong(1, goem.getPs());
        stmInsertGemeinde.bindString(2, goem.getBezeichnung());
        stmInsertGemeinde.bindString(3, goem.getVdvServer());
        long mNewId = stmInsertGemeinde.executeInsert();
        DbFehlerEnum er = DbFehlerEnum.noError;
        if (mNewId <= 0) {
            mRet = FehlerEnum.FehlerDB;
            er = DbFehlerEnum.notOK;
        }
        if (mNewId > 0) {
            // Ortsteile in die Datenbank schreiben, wenn welche vorhanden:
            er = storeHstOrtsteile(goem, msg);
            if (er != DbFehlerEnum.noError) {
                mRet = FehlerEnum.FehlerDB;
            }
        }
        return mRet;

    }

    /**
     * A municipality without districts returns noError before any statement is compiled. Every
     * district is tried, and any non-positive insert result marks notOK. The server id comes from
     * the municipality and the GemeindePs from each district.
     */
    private DbFehlerEnum storeHstOrtsteile(Gemeinde hstGemeinde, StringBuilder msg2) {
        if (hstGemeinde.getOrtsteile().size() <= 0) {
            return DbFehlerEnum.noError;
        }
        DbFehlerEnum er = DbFehlerEnum.noError;
        if (stmInsertOrtsteil == null) {
            String sql = "INSERT INTO Ortsteil (OrtsteilPs, GemeindePs, OrtsteilBez, VdvServerId)"
                + "  VALUES (?,?,?,?)";
            stmInsertOrtsteil = syteriaFactory.getCompiledStatement(sql);
        }
        String srv = hstGemeinde.getVdvServer();
        for (Ortsteil ort : hstGemeinde.getOrtsteile()) {
            stmInsertOrtsteil.bindLong(1, ort.getPs());
            stmInsertOrtsteil.bindLong(2, ort.getGemeindeId());
            stmInsertOrtsteil.bindString(3, ort.getBezeichnung());
            stmInsertOrtsteil.bindString(4, srv);
            long mNewId = stmInsertOrtsteil.executeInsert();
            if (mNewId <= 0) {
                er = DbFehlerEnum.notOK;
            }
        }
        return er;
    }

    /**
     * Deletes the server's Gemeinde rows and then its Ortsteil rows, and stops at the first
     * failure. An empty or null server id clears both tables for all servers.
     */
    public FehlerEnum deleteAllGemeinden(String vdvServer) {
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;
        msg.setLength(0);
        DbFehlerEnum er = wipeTable("Gemeinde", vdvServer, msg);
        if (er != DbFehlerEnum.noError) {
            return FehlerEnum.FehlerDB;
        }
        er = wipeTable("Ortsteil", vdvServer, msg);
        if (er != DbFehlerEnum.noError) {
            return FehlerEnum.FehlerDB;
        }
        return mRet;
    }

    /**
     * Groups the zones by stop id. For each stop, all of its existing zone rows are deleted and
     * then every zone of the group is inserted. Failures set FehlerDB but the remaining stops are
     * still processed. For example, entries (stop 5, zone 1), (stop 5, zone 2) and (stop 9, zone
     * 1) lead to a delete and two inserts for stop 5, and a delete and one insert for stop 9.
     * HashMap iteration means stops are handled in no fixed order.
     */
    public FehlerEnum storeHstZonen(List<HstZone> listAll) {
        msg.setLength(0);
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;
        // Eine Haltestelle kann in mehreren Zonen sein; darum werden die Zonen je Haltestelle gesammelt,
        // die bestehenden Einträge gelöscht und alle neu eingefügt
        Map <Integer, List<HstZone>> hstZMap=new HashMap<>();
        for (HstZone hstZone: listAll) {
            List<HstZone> oldList;
            if (hstZMap.containsKey(hstZone.getHaltestellenId())) {
                oldList=hstZMap.get(hstZone.getHaltestellenId());
            } else {
                oldList=new ArrayList<>();
                hstZMap.put(hstZone.getHaltestellenId(), oldList);
            }
            if (oldList!=null) {
                oldList.add(hstZone);
            }
        }
        for (Map.Entry<Integer, List<HstZone>> elem: hstZMap.entrySet()) {
            if (elem.getValue().size()>0) {
                // Bestehende Einträge löschen
                if (deleteHstZone(elem.getValue().get(0)) != DbFehlerEnum.noError) {
                    mRet = FehlerEnum.FehlerDB;
                }
            }
            // Neue einfügen...
            for (HstZone hstZone: elem.getValue()) {
                if (insertHstZone(hstZone) != FehlerEnum.ok_keinFehler) {
                    mRet = FehlerEnum.FehlerDB;
                }
            }
        }
        protokollSpeichern("Insert/ Update", listAll, "HstZonen", mRet);
        return mRet;
    }

    /**
     * Returns true when any HstZone row matches epoch, stop, tariff branch and server. Any read
     * result other than noError, including a failed open, gives false.
     */
    private boolean isAlreadyExisting(HstZone hz) {
        boolean mRet = false;
        String query = "SELECT HstZonePs FROM HstZone WHERE ZoneEpochePs="
            + hz.getZoneEpocheId() + " AND HstPs=" + hz.getHaltestellenId() + " AND HstZoneTarifZweig='" + hz.getTarifZweig() + "' AND VdvServerId='" + hz.getVdvServer() + "'";
        ESMDataReader rdr = syteriaFactory.open(query, msg);
        if (rdr.read() == DbFehlerEnum.noError) {
            mRet = true;
        }
        rdr.close();
        return mRet;
    }

    /**
     * Sets the tariff zone of the row with this epoch, stop, branch name and server. Only exactly
     * one changed row counts as success, so no match and several matches both give FehlerDB.
     */
    private FehlerEnum updateHstZone(HstZone hz) {
        if (stmUpdateHstZone == null) {
            String sql = "UPDATE HstZone SET TarifzonePs=?"
                + " WHERE ZoneEpochePs=? AND HstPs=? AND HstZoneTarifZweig=? AND VdvServerId=?";
            stmUpdateHstZone = syteriaFactory.getCompiledStatement(sql);
        }
        stmUpdateHstZone.bindLong(1, hz.getTarifzoneId());
        stmUpdateHstZone.bindLong(2, hz.getZoneEpocheId());
        stmUpdateHstZone.bindLong(3, hz.getHaltestellenId());
        stmUpdateHstZone.bindString(4, hz.getTarifZweig().name());
        stmUpdateHstZone.bindString(5, hz.getVdvServer());
        int mUpdateCount = stmUpdateHstZone.executeUpdateDelete();
        if (mUpdateCount == 1) {
            return FehlerEnum.ok_keinFehler;
        } else {
            return FehlerEnum.FehlerDB;
        }
    }

    /**
     * Removes all zone rows of the stop on that server, across every epoch and tariff branch.
     */
    private DbFehlerEnum deleteHstZone(HstZone hstZone) {
        StringBuilder sb = new StringBuilder().
            append("DELETE FROM HstZone WHERE ").
            append("HstPs = ").append(hstZone.getHaltestellenId()).
            append(" AND VdvServerId = '").append(hstZone.getVdvServer()).append("'");
        DbFehlerEnum mRet = conn.Befehl(sb, msg);
        return mRet;
    }

    /**
     * Each insert queries MAX(HstZonePs)+1 for its key, so inserts made one after another get
     * consecutive ids, for example 101 and then 102 after a maximum of 100. The tariff branch is
     * stored by its enum name.
     */
    private FehlerEnum insertHstZone(HstZone hz) {
        if (stmInsertHstZone == null) {
            String sql = "INSERT INTO HstZone (HstZonePs, HstPs, ZoneEpochePs, HstZoneTarifZweig, TarifzonePs, VdvServerId) VALUES (?,?,?,?,?,?)";
            stmInsertHstZone = syteriaFactory.getCompiledStatement(sql);
        }
        long hstZPs = getNextPrimaryKey("HstZonePs", "HstZone");
        stmInsertHstZone.bindLong(1, hstZPs);
        stmInsertHstZone.bindLong(2, hz.getHaltestellenId());
        stmInsertHstZone.bindLong(3, hz.getZoneEpocheId());
        stmInsertHstZone.bindString(4, hz.getTarifZweig().name());
        stmInsertHstZone.bindLong(5, hz.getTarifzoneId());
        stmInsertHstZone.bindString(6, hz.getVdvServer());
        long mNewId = stmInsertHstZone.executeInsert();
        if (mNewId > 0) {
            return FehlerEnum.ok_keinFehler;
        } else {
            return FehlerEnum.FehlerDB;
        }
    }

    /**
     * Every stop is stored as part of a complete set with the given hstZst. All stops are
     * processed, and the first error is kept and logged.
     */
    public FehlerEnum storeHstHaltestellen(List<Haltestelle> haltestellenList, Calendar hstZst) {
        msg.setLength(0);
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;

        boolean vollstandigeHaltestellen = true;
        for (Haltestelle h : haltestellenList) {
            FehlerEnum r = store(h, hstZst, vollstandigeHaltestellen);
            if (mRet == FehlerEnum.ok_keinFehler) {
                mRet = r;
            }
        }
        protokollSpeichern("Insert/ Update", haltestellenList, "Haltestelle", mRet);
        return mRet;
    }

    /**
     * When vollstaendigeHaltestellen is true the stop is upserted with hstZst. Otherwise it is
     * upserted with the default minimum time when ESMInit reports tariff data, and with hstZst
     * when it does not. Stop points are stored only if the stop succeeded, and their loop stops at
     * the first failure.
     */
    public FehlerEnum store(Haltestelle h, Calendar hstZst, boolean vollstaendigeHaltestellen) {
        FehlerEnum mRet;
        if (vollstaendigeHaltestellen) {

            if (isHaltestelleAlreadyExisting(h)) {
                mRet = updateHaltestelle(h, hstZst);
            } else {
                mRet = insertHaltestelle(h, hstZst);
            }
        } else {
            if (!isHaltestelleAlreadyExisting(h)) {
                // mit Tarifdaten wird mit minTime gespeichert
                if (ESMInit.getInstance().isMitTarifDaten()) {
                    mRet = insertHaltestelle(h, ESMFormat.defaultMinTime());
                } else {
                    mRet = insertHaltestelle(h, hstZst);
                }

            } else {
                // mit Tarifdaten wird mit minTime gespeichert
                if (ESMInit.getInstance().isMitTarifDaten()) {
                    mRet = updateHaltestelle(h, ESMFormat.defaultMinTime());
                } else {
                    mRet = updateHaltestelle(h, hstZst);
                }
            }
        }
        // The stop's own result is overwritten by each stop point's result, so the returned value
        // reflects the last step that ran.
        if (mRet == FehlerEnum.ok_keinFehler) {
            for (Haltepunkt hpkt : h.getHaltepunkte()) {
                mRet = store(hpkt, h);
                if (mRet != FehlerEnum.ok_keinFehler) {
                    break;
                }
            }
        }
        return mRet;
    }

    /**
     * Uses the first read on HpktPs and server to choose the action. On noError the name and the
     * owning stop are updated, on EOF a new row is inserted, and any other result gives FehlerDB.
     * The owning stop id and the server come from hst, so a point listed under another stop is
     * reassigned to it.
     */
    private FehlerEnum store(Haltepunkt hp, Haltestelle hst) {
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;
        String sql = "SELECT * FROM Hpkt WHERE HpktPs=" + hp.getHpktPs() + " AND VdvServerId='" + hst.getVdvServer() + "'";
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        DbFehlerEnum er = rdr.read();
        switch (er) {
            case noError:
                // es existiert bereits, darum muss geupdatet werden
                String updateHst = "UPDATE Hpkt SET HpktBez='"
                    + escapeSqlText(hp.getBez())
                    + "', HstPs=" + hst.getPs() + " WHERE HpktPs=" + hp.getHpktPs() + " AND VdvServerId='" + hst.getVdvServer() + "'";
                er = conn.Befehl(updateHst, msg);
                if (er != DbFehlerEnum.noError) {
                    mRet = FehlerEnum.FehlerDB;
                }
                break;
            case EOF: // nicht vorhanden
                StringBuilder insertBuilder = new StringBuilder();
                insertBuilder.append("INSERT INTO Hpkt (HpktPs, HpktBez, HstPs, VdvServerId)");
                insertBuilder.append(" VALUES (");
                insertBuilder.append(hp.getHpktPs()).append(", ");
                insertBuilder.append("'").append(escapeSqlText(hp.getBez())).append("', ");
                insertBuilder.append(hst.getPs());
                insertBuilder.append(", '").append(hst.getVdvServer()).append("'");
                insertBuilder.append(")");
                er = conn.Befehl(insertBuilder, msg);
                if (er != DbFehlerEnum.noError) {
                    mRet = FehlerEnum.FehlerDB;
                }
                break;
            default:
                mRet = FehlerEnum.FehlerDB;
                break;
        }
        rdr.close();
        return mRet;
    }

    /**
     * The reader is closed before the result is checked. Only a read of noError counts as
     * existing, so a failed query is treated as absent.
     */
    private boolean isHaltestelleAlreadyExisting(Haltestelle h) {
        boolean mRet = false;
        String sql = "select * from Hst where HstPs=" + h.getPs() + " AND VdvServerId='" + h.getVdvServer() + "'";
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        DbFehlerEnum er = rdr.read();
        rdr.close();
        if (er == DbFehlerEnum.noError) {
            mRet = true;
        }
        return mRet;
    }

    /**
     * Matches on stop id and server. Only exactly one changed row is success. HstGueltig is not
     * changed here.
     */
    private FehlerEnum updateHaltestelle(Haltestelle h, Calendar aktuellHstZst) {
        if (stmUpdateHaltestelle == null) {
            String sql = "UPDATE Hst SET "
                + "HstBez=?, "
                + "HstNr=?, "
                + "HstLaenge=?, "
                + "HstBreite=?, "
                + "GemeindePs=?, "
                + "OrtsteilPs=?, "
                + "HstZst=?, "
                + "KorridorPs=?"
                + " WHERE HstPs=? AND VdvServerId=?";
            stmUpdateHaltestelle = syteriaFactory.getCompiledStatement(sql);
        }
        stmUpdateHaltestelle.bindString(1, h.getBezeichnung());
        stmUpdateHaltestelle.bindLong(2, h.getNr());
        stmUpdateHaltestelle.bindDouble(3, h.getLaenge());
        stmUpdateHaltestelle.bindDouble(4, h.getBreite());
        stmUpdateHaltestelle.bindLong(5, h.getGemeindeId());
        stmUpdateHaltestelle.bindLong(6, h.getOrtsteilId());
        stmUpdateHaltestelle.bindString(7, ESMFormat.datum2SQL(aktuellHstZst, DatumFormat.DatumZeit, false));
        stmUpdateHaltestelle.bindLong(8, h.getKorridorPs());
        stmUpdateHaltestelle.bindLong(9, h.getPs());
        stmUpdateHaltestelle.bindString(10, h.getVdvServer());

        int mUpdateCount = stmUpdateHaltestelle.executeUpdateDelete();
        if (mUpdateCount == 1) {
            return FehlerEnum.ok_keinFehler;
        } else {
            return FehlerEnum.FehlerDB;
        }
    }

    /**
     * A new stop is always stored with HstGueltig set to 1. When the insert returns a non-positive
     * id, the stored row is compared with h instead of failing at once, so a stop that is already
     * stored with equal data still yields ok.
     */
    protected FehlerEnum insertHaltestelle(Haltestelle h, Calendar aktuellHstZst) {

        if (stmInsertHaltestelle == null) {
            String sql = "INSERT INTO Hst"
                + " (HstPs, HstBez, HstNr, HstLaenge, HstBreite, GemeindePs, OrtsteilPs, HstGueltig, HstZst, KorridorPs, VdvServerId)"
                + " VALUES"
                + " (?,?,?,?,?,?,?,?,?,?,?)";
            stmInsertHaltestelle = syteriaFactory.getCompiledStatement(sql);
        }
        stmInsertHaltestelle.bindLong(1, h.getPs());
        stmInsertHaltestelle.bindString(2, h.getBezeichnung());
        stmInsertHaltestelle.bindLong(3, h.getNr());
        stmInsertHaltestelle.bindDouble(4, h.getLaenge());
        stmInsertHaltestelle.bindDouble(5, h.getBreite());
        stmInsertHaltestelle.bindLong(6, h.getGemeindeId());
        stmInsertHaltestelle.bindLong(7, h.getOrtsteilId());
        boolean gueltig = true;
        stmInsertHaltestelle.bindLong(8, booleanToDbInt(gueltig));
        stmInsertHaltestelle.bindString(9, ESMFormat.datum2SQL(aktuellHstZst, DatumFormat.DatumZeit, false));
        stmInsertHaltestelle.bindLong(10, h.getKorridorPs());
        stmInsertHaltestelle.bindString(11, h.getVdvServer());

        long mNewId = stmInsertHaltestelle.executeInsert();
        if (mNewId <= 0) {
            return checkEqualityInDb(h);
        }
        return FehlerEnum.ok_keinFehler;
    }

    /**
     * Returns FehlerDB when no stored row is found. Otherwise the result depends on isEqual
     * against the first row, which getHaltestellen fills only with id, server, number, name,
     * municipality, district, latitude and longitude.
     */
    private FehlerEnum checkEqualityInDb(Haltestelle h1) {
        List<Haltestelle> hList = getHaltestellen(" FROM HST where HstPs=" + h1.getPs() + " AND VdvServerId='" + h1.getVdvServer() + "'");
        if (hList.size() == 0) {
            return FehlerEnum.FehlerDB;
        }
        Haltestelle h2 = hList.get(0);
        if (h1.isEqual(h2)) {
            return FehlerEnum.ok_keinFehler;
        } else {
            return FehlerEnum.FehlerDB;
        }
    }

    /**
     * where must hold the FROM clause with any joins, conditions and ordering, because only the
     * column list is prefixed. A failed query ends the read loop and returns an empty list.
     */
    private List<Haltestelle> getHaltestellen(String where) {
        msg.setLength(0);
        List<de.syteria.utils.esmobjects.Haltestelle> mRet = new ArrayList<>();
        String query = "Select Hst.HstPs, HstNr, HstKurz, HstBez, HstRechts, HstHoch, HstGueltig,"
            + " KorridorPs, Hst.GemeindePs AS GemeindePs,"
            + " HstUmstieg, HstFunk, HstAnzeige, HstBreite, HstLaenge, HstZst, OrtsteilPs, Hst.VdvServerId AS VdvServerId " + where;
        ESMDataReader rdr = syteriaFactory.open(query, msg);
        while (rdr.read() == DbFehlerEnum.noError) {
            de.syteria.utils.esmobjects.Haltestelle h_nr = new de.syteria.utils.esmobjects.Haltestelle.Build().ps(rdr.getInt("HstPs"), rdr.getString("VdvServerId")).nr(rdr.getInt("HstNr")).
                bezeichnung(rdr.getString("HstBez")).
                gemeindePs(rdr.getInt("GemeindePs")).ortsteilPs(rdr.getInt("OrtsteilPs")).
                breite(rdr.getDouble("HstBreite")).laenge(rdr.getDouble("HstLaenge")).
                build();
            mRet.add(h_nr);
        }
        rdr.close();
        return mRet;
    }

    /**
     * Only municipalities with GemeindePs of 0 or more on the server are returned, ordered by
     * name, each with its districts.
     */
    public List<Gemeinde> getGemeinden(String vdvServer, DataObjectFormatter<Gemeinde> formatter,
        DataObjectFormatter<Ortsteil> ortsteilformatter, boolean mitDaten) {
        String where = " WHERE Gemeinde.GemeindePs >= 0"
            + " AND Gemeinde.VdvServerId='" + vdvServer + "'";
        List<Gemeinde> mRet = getGemeindenByWhere(where, formatter, ortsteilformatter, mitDaten);
        return mRet;
    }

    /**
     * where must include its WHERE keyword. For each municipality row, a further query loads its
     * districts while this reader is still open, so one list costs one query plus one per
     * municipality.
     */
    protected List<Gemeinde> getGemeindenByWhere(String where, DataObjectFormatter<Gemeinde> formatter,
        DataObjectFormatter<Ortsteil> ortsteilformatter, boolean mitDaten) {
        List<Gemeinde> mRet = new ArrayList<>();
        // getOrtsteile, which runs for each row, clears msg again, so after the call msg reflects
        // the last district query.
        msg.setLength(0);
        StringBuilder query = new StringBuilder().append("SELECT ");
        query.append("GemeindePs, GemeindeBez, GemeindeKurz, GemeindeGKZ, BezirkPs,"
            + " VdvServerId");
        query.append(" from Gemeinde ").append(where);
        query.append(" ORDER BY GemeindeBez");
        ESMDataReader rdr = syteriaFactory.open(query, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            while (rdr.read() == DbFehlerEnum.noError) {
                Gemeinde goem = gemeindeBuilderFromRdr(rdr, formatter, ortsteilformatter, mitDaten).build();
                mRet.add(goem);
            }
        }
        rdr.close();
        return mRet;
    }

    /**
     * A temporary Gemeinde is built only to supply the id for the district query. The districts
     * are then added to the same builder, which the caller builds again.
     */
    private Gemeinde.Build gemeindeBuilderFromRdr(ESMDataReader rdr, DataObjectFormatter<Gemeinde> formatter,
        DataObjectFormatter<Ortsteil> ortsteilformatter, boolean mitDaten) {
        Gemeinde.Build mRet = new Gemeinde.Build(rdr.getInt("GemeindePs"), rdr.getString("GemeindeBez"), rdr.getString("VdvServerId")).
            setFormatter(formatter);
        List<Ortsteil> ortsteile = getOrtsteileForGemeinde(mRet.build(),ortsteilformatter);
        for (Ortsteil oto : ortsteile) {
            mRet.add(oto);
        }
        return mRet;
    }

    /**
     * Liefert die Gemeinden, die die Linie der Fahrt anfährt, ab der Gemeinde der Haltestelle.
     *
     * @param haltestelle Haltestelle, ab deren Gemeinde geliefert wird
     * @param tag liefert die FahrtPs
     * @param formatter Formatter der Gemeinden
     * @param ortsteilFormatter Formatter der Ortsteile
     * @param mitDaten wird weitergereicht
     *
     * @return Liste der Gemeinden
     */
    public List<Gemeinde> getGemeinden(Haltestelle haltestelle, de.syteria.utils.esmobjects.Tag tag, GemeindeSpinnerFormatter formatter, OrtsteilSpinnerFormatter ortsteilFormatter, boolean mitDaten) {

        // Joins municipality to stop, stop point, course entry, line and trip, keeping
        // municipalities served by the trip's line in course order. Then every municipality listed
        // before the stop's own is removed. For example, [A, B, C, D] with the stop in C gives [C,
        // D]. If the stop's municipality is not in the list, all are removed and the result is
        // empty.
        List<Gemeinde> mRet = new ArrayList<>();
        String sql = "SELECT DISTINCT "
            + "Gemeinde.* --, Ortsteil.*"
            + "\nFROM Gemeinde \n"
            + "--\tLEFT JOIN Ortsteil ON Ortsteil.GemeindePs = Gemeinde.GemeindePs\n"
            + "\tINNER JOIN Hst ON Hst.GemeindePs = Gemeinde.GemeindePs\n"
            + "\tINNER JOIN Hpkt ON Hpkt.HstPs = Hst.HstPs\n"
            + "\tINNER JOIN Kurs ON Kurs.HpktPs = Hpkt.HpktPs\n"
            + "\tINNER JOIN Linie ON Linie.LiniePs = Kurs.LiniePs\n"
            + "\tINNER JOIN Fahrt ON Fahrt.LiniePs = Linie.LiniePs\n"
            + "WHERE Fahrt.FahrtPs = "
            + tag.getFahrtPs() + "\n"
            + "ORDER BY Kurs.KursSps";
        msg.setLength(0);
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            while (rdr.read() == DbFehlerEnum.noError) {
                Gemeinde goem = gemeindeBuilderFromRdr(rdr, formatter, ortsteilFormatter, mitDaten).build();
                mRet.add(goem);
            }
        }
        rdr.close();

        // Gemeinden vor der Gemeinde der Haltestelle entfernen
        int gemeindePs = haltestelle.getGemeindeId();
        List<Gemeinde> gueltigGemeinden = new ArrayList<>();
        for (Gemeinde g : mRet) {
            if (gemeindePs == g.getPs()) {
                break;
            }
            gueltigGemeinden.add(g);
        }
        // removeAll drops every element equal to any of the collected ones, not just the leading
        // positions.
        mRet.removeAll(gueltigGemeinden);
        return mRet;
    }

    /**
     * Returns the municipalities of the tag's server whose ids are not in the given list, built as
     * a comma list such as 3,8,11.
     */
    public List<Gemeinde> getGemeindenExclusive(List<Gemeinde> ausnahmeGemeinde, de.syteria.utils.esmobjects.Tag tag, GemeindeSpinnerFormatter formatter, OrtsteilSpinnerFormatter ortsteilFormatter, boolean mitDaten) {
        StringBuilder sb = new StringBuilder();
        for (Gemeinde ge : ausnahmeGemeinde) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(ge.getPs());
        }
        String where = " WHERE Gemeinde.GemeindePs NOT IN (" + sb + ") AND Gemeinde.VdvServerId='" + tag.getVdvServer() + "'";
        List<Gemeinde> mRet = getGemeindenByWhere(where, formatter, ortsteilFormatter, mitDaten);
        return mRet;
    }

    /**
     * Filters by GemeindePs only, and getOrtsteile sorts by district name.
     */
    private List<Ortsteil> getOrtsteileForGemeinde(Gemeinde gemeinde,DataObjectFormatter<Ortsteil> ortsteilFormatter) {
        String where = " Where GemeindePs=" + gemeinde.getPs();
        return getOrtsteile(where,ortsteilFormatter);
    }

    /**
     * where must include its WHERE keyword. Each district gets the given formatter, and a failed
     * query returns an empty list.
     */
    private List<Ortsteil> getOrtsteile(String where,DataObjectFormatter<Ortsteil> ortsteilFormatter) {
        List<Ortsteil> mRet = new ArrayList<>();
        msg.setLength(0);
        StringBuilder query = new StringBuilder().append("select GemeindePs, OrtsteilPs, OrtsteilBez, OrtsteilKurz, VdvServerId from Ortsteil ").append(where);
        query.append("  ORDER BY OrtsteilBez");
        ESMDataReader rdr = syteriaFactory.open(query, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            while (rdr.read() == DbFehlerEnum.noError) {
                Ortsteil oto = new Ortsteil(rdr.getInt("OrtsteilPs"),
                    rdr.getInt("GemeindePs"),
                    rdr.getString("VdvServerId"),
                    rdr.getString("OrtsteilBez"),
                    ortsteilFormatter
                );
                mRet.add(oto);
            }
        }
        rdr.close();
        return mRet;
    }

    /**
     * The server filter applies to the municipality table, and stops are ordered by name.
     */
    public List<Haltestelle> getHaltestellen(Gemeinde gemeinde) {
        String where = " from Gemeinde"
            + " inner join Hst on Hst.GemeindePs=Gemeinde.GemeindePs"
            + " where Gemeinde.GemeindePs=" + gemeinde.getPs()
            + " AND Gemeinde.VdvServerId='" + gemeinde.getVdvServer() + "'"
            + " Order by "
            + "Hst.HstBez";
        List<Haltestelle> mRet = getHaltestellen(where);
        return mRet;
    }

    /**
     * Unlike the overload with formatters, this also returns municipalities with negative ids and
     * attaches no formatters.
     */
    public List<Gemeinde> getGemeinden(String vdvServerId, boolean mitDaten) {
        String where = " WHERE VdvServerId='"+vdvServerId+"'";
        List<Gemeinde> mRet = getGemeindenByWhere(where,null,null, mitDaten);
        return mRet;
    }

    /**
     * Throws IllegalArgumentException with the count when the number of matches is not exactly
     * one, including when the query fails and the list is empty.
     */
    public Gemeinde getGemeinde(int gemeindePs, String vdvServerId) {
        String where = " where GemeindePs=" + gemeindePs + " AND VdvServerId='"+vdvServerId+"'";
        List<Gemeinde> list=getGemeindenByWhere(where, null, null, false);
        if (list.size()!=1) {
            throw new IllegalArgumentException("Für GemeindePs=" + gemeindePs + " wurde kein einzelner Eintrag gefunden! Anzahl=" + list.size());
        }
        return list.get(0);
    }

    /**
     * Returns -1 when no epoch of the server covers the date. With ids ordered ascending the last
     * row wins, so epochs 3 and 7 both covering the date give 7.
     */
    public int getEpoche4Datum(Calendar checkDate, String vdvServer) {
        int mRet = -1;
        String query = "select EpochePs from Epoche WHERE EpocheBis>=" + ESMFormat.datum2SQL(checkDate, DatumFormat.Datum) + " AND "
            + "EpocheVon <= " + ESMFormat.datum2SQL(checkDate, DatumFormat.Datum) + " AND VdvServerId='" + vdvServer + "' ORDER BY EpochePs";
        ESMDataReader rdr = syteriaFactory.open(query, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            // bei mehreren Treffern wird die letzte EpochePs geliefert
            while (rdr.read() == DbFehlerEnum.noError) {
                mRet=rdr.getInt("EpochePs");
            }
        }
        rdr.close();
        return mRet;
    }

    // ********************** + Epochen etc.

    public List<Epoche> getAktuelleEpochen(String vdvServer) {
        List<Epoche> mRet = new ArrayList<>();
        String query = "select EpochePs, EpocheVon, EpocheBis, EpocheZst from Epoche"
            + " WHERE EpocheBis>=" + ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.Datum)
            + " AND VdvServerId='" + vdvServer + "'"
            + " ORDER BY EpochePs";
        ESMDataReader rdr = syteriaFactory.open(query, msg);
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            while (rdr.read() == DbFehlerEnum.noError) {
                try {
                    Epoche.Build epoBuilder = new Epoche.Build();
                    epoBuilder.setPs(rdr.getInt("EpochePs"), vdvServer).setVon(rdr.getDate("EpocheVon"))
                        .setBis(rdr.getDate("EpocheBis")).setZst(rdr.getDate("EpocheZst"));
                    Epoche epoche = epoBuilder.build();
                    mRet.add(epoche);
                } catch (ParseException pe) {
                    protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                        "Fehler beim Lesen der Epoche " + rdr.getInt("EpochePs")).func("getAktuelleEpochen").build());
                }
            }
        }
        rdr.close();
        return mRet;
    }

    /**
     * Upserts the validity row by GueltigPs and server. Only when that succeeds and a bitfield is
     * attached is the bitfield upserted too, and its result becomes the return value.
     */
    public FehlerEnum store(AusGueltig ast) {
        FehlerEnum mRet = FehlerEnum.ok_keinFehler;
        String query = "SELECT * FROM Gueltig WHERE GueltigPs=" + ast.getGueltigPs() + " AND VdvServerId='" + ast.getVdvServer() + "'";
        ESMDataReader rdr = syteriaFactory.open(query, msg);
        DbFehlerEnum er = rdr.read();
        rdr.close();
        switch (er) {
            case noError:
                mRet = update(ast);
                break;
            case EOF:
                mRet = insert(ast);
                break;
            default:
                mRet = FehlerEnum.FehlerDB;
        }
        if (mRet == FehlerEnum.ok_keinFehler && ast.getBitfeld() != null) {
            mRet = store(ast.getBitfeld());
        }
        return mRet;
    }

    /**
     * Only the text is escaped, and the id and server are inserted as they are.
     */
    private FehlerEnum insert(AusGueltig ast) {
        String sql = "INSERT INTO Gueltig (GueltigPs, GueltigText, VdvServerId) VALUES ("
            + ast.getGueltigPs() + ", '" + escapeSqlText(ast.getGueltigText()) + "', '" + ast.getVdvServer() + "')";
        return executeForFehlerEnum(sql);
    }

    /**
     * Chooses update on noError and insert on EOF, using BitfeldNr and server as the key. A failed
     * open gives FehlerDB.
     */
    private FehlerEnum store(Bitfeld bitfeld) {
        String sql = "SELECT * FROM Bitfeld WHERE BitfeldNr=" + bitfeld.getBitfeldNr() + " AND  VdvServerId='" + bitfeld.getVdvServer() + "'";
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        DbFehlerEnum er = rdr.read();
        rdr.close();
        switch (er) {
            case noError:
                return update(bitfeld);
            case EOF:
                return insert(bitfeld);
            default:
                return FehlerEnum.FehlerDB;
        }
    }

    /**
     * Start and end are written as date literals and the text is escaped.
     */
    private FehlerEnum insert(Bitfeld bitfeld) {
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO Bitfeld (BitfeldNr, BitfeldText, BitfeldAnfang, BitfeldEnde, VdvServerId) VALUES (");
        b.append(bitfeld.getBitfeldNr()).append(", '");
        b.append(escapeSqlText(bitfeld.getBitfeldText())).append("', ");
        b.append(ESMFormat.datum2SQL(bitfeld.getAnfang(), DatumFormat.Datum)).append(", ");
        b.append(ESMFormat.datum2SQL(bitfeld.getEnde(), DatumFormat.Datum)).append(", '");
        b.append(bitfeld.getVdvServer()).append("')");
        return executeForFehlerEnum(b);

    }

    /**
     * Matches on BitfeldNr and server, and rewrites text, start and end.
     */
    private FehlerEnum update(Bitfeld bitfeld) {
        StringBuilder b = new StringBuilder();
        b.append("UPDATE Bitfeld SET");
        b.append(" BitfeldText='").append(escapeSqlText(bitfeld.getBitfeldText())).append("',");
        b.append(" BitfeldAnfang=").append(ESMFormat.datum2SQL(bitfeld.getAnfang(), DatumFormat.Datum)).append(",");
        b.append(" BitfeldEnde=").append(ESMFormat.datum2SQL(bitfeld.getEnde(), DatumFormat.Datum));
        b.append(" WHERE BitfeldNr=").append(bitfeld.getBitfeldNr()).append(" AND ");
        b.append(" VdvServerId='").append(bitfeld.getVdvServer()).append("'");
        return executeForFehlerEnum(b);
    }

    /**
     * Only GueltigText is changed.
     */
    private FehlerEnum update(AusGueltig ast) {
        String updateSql = "UPDATE Gueltig SET GueltigText='" + escapeSqlText(ast.getGueltigText()) + "' WHERE GueltigPs=" + ast.getGueltigPs() + " AND  VdvServerId='" + ast.getVdvServer() + "'";
        return executeForFehlerEnum(updateSql);
    }

    /**
     * The DELETE clears the whole SFFT table, and rows written by store(AusSFFTag) carry no
     * VdvServerId column. A failure throws IllegalStateException with the SQL and the admin text
     * from msg.
     */
    public void deleteAllSFFT(String vdvServerId) {
        StringBuilder b = new StringBuilder();
        b.append("DELETE FROM SFFT");
        DbFehlerEnum er = conn.Befehl(b, msg);
        if (er != DbFehlerEnum.noError) {
            throw new IllegalStateException("Fehler in Sql: " + b.toString() + "\n" + ESMFehler.returnAdminText(msg));
        }
    }

    /**
     * Inserts without lookup. The state is written by its id field and the type by its enum name.
     */
    public DbFehlerEnum store(AusSFFTag sffTag) {

        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO SFFT (SFFTVon, SFFTBis, BundeslandPs, SFFTArt, SFFTBez)");
        b.append(" VALUES (").append(ESMFormat.datum2SQL(sffTag.getVon(), DatumFormat.Datum)).append(", ").append(ESMFormat.datum2SQL(sffTag.getBis(), DatumFormat.Datum));
        b.append(", ").append(sffTag.getBundesland().id).append(", ");
        b.append("'").append(sffTag.getArt().name()).append("'");
        b.append(", '").append(escapeSqlText(sffTag.getBez())).append("')");
        return conn.Befehl(b, msg);

    }

    /**
     * Chooses update on noError and insert on EOF for EpochePs and server. The caller's zst
     * becomes the stored Zst in both paths.
     */
    public FehlerEnum store(Epoche epoche, Calendar zst) {
        String sql = "SELECT * FROM Epoche WHERE EpochePs=" + epoche.getPs() + " AND  VdvServerId='" + epoche.getVdvServer() + "'";
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        DbFehlerEnum er = rdr.read();
        rdr.close();
        switch (er) {
            case noError:
                return update(epoche, zst);
            case EOF:
                return insert(epoche, zst);
            default:
                return FehlerEnum.FehlerDB;
        }
    }

    /**
     * zst is written with date and time, and the row is matched by id and server.
     */
    public FehlerEnum update(Epoche epoche, Calendar zst) {
        StringBuilder udBuilder = new StringBuilder();
        udBuilder.append("UPDATE Epoche SET");
        udBuilder.append(" EpocheVon=").append(ESMFormat.datum2SQL(epoche.getVon(), DatumFormat.Datum));
        udBuilder.append(", EpocheBis=").append(ESMFormat.datum2SQL(epoche.getBis(), DatumFormat.Datum));
        udBuilder.append(", EpocheZst=").append(ESMFormat.datum2SQL(zst, DatumFormat.DatumZeit));
        udBuilder.append(" WHERE EpochePs=").append(epoche.getPs());
        udBuilder.append(" AND  VdvServerId='").append(epoche.getVdvServer()).append("'");
        return executeForFehlerEnum(udBuilder);
    }

    /**
     * Von, Bis and zst are all written as date literals.
     */
    private FehlerEnum insert(Epoche epoche, Calendar zst) {
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO Epoche (EpochePs, EpocheVon, EpocheBis, EpocheZst, VdvServerId) VALUES (");
        b.append(epoche.getPs()).append(", ");
        b.append(ESMFormat.datum2SQL(epoche.getVon(), DatumFormat.Datum)).append(", ");
        b.append(ESMFormat.datum2SQL(epoche.getBis(), DatumFormat.Datum)).append(", ");
        b.append(ESMFormat.datum2SQL(zst, DatumFormat.Datum)).append(", '");
        b.append(epoche.getVdvServer()).append("')");
        return executeForFehlerEnum(b);
    }

    /**
     * Upserts by HLiniePs and server, and links the main line to epo's id. A failed open gives
     * FehlerDB.
     */
    public FehlerEnum store(HLinie hl, Epoche epo) {
        FehlerEnum mResult = FehlerEnum.FehlerDB;
        String sql = "SELECT * FROM HLinie WHERE HLiniePs=" + hl.getHliniePs() + " AND  VdvServerId='" + hl.getVdvServer() + "'";
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        DbFehlerEnum er = rdr.read();
        rdr.close();
        switch (er) {
            case noError:
                mResult = update(hl, epo);
                break;
            case EOF:
                mResult = insert(hl, epo);
                break;
            default:
                mResult = FehlerEnum.FehlerDB;
        }
        return mResult;
    }

    /**
     * Escapes number and name, and sets HLinieSollKM to 1 as the insert does.
     */
    private FehlerEnum update(HLinie hl, Epoche epo) {
        StringBuilder b = new StringBuilder();
        b.append("UPDATE HLinie SET");
        b.append(" HLinieNr=").append("'").append(escapeSqlText(hl.getHlinieNr())).append("'");
        b.append(", HLinieBez=").append("'").append(escapeSqlText(hl.getBezeichnung())).append("'");
        b.append(", EpochePs=").append(epo.getPs());
        b.append(", HLInieSollKM=1");
        b.append(" WHERE HLiniePs=").append(hl.getHliniePs());
        b.append(" AND  VdvServerId='").append(hl.getVdvServer()).append("'");
        return executeForFehlerEnum(b);
    }

    private FehlerEnum insert(HLinie hl, Epoche epo) {
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO HLinie (HLiniePs, HLinieNr, HLinieBez, EpochePs, VdvServerId, HLinieSollKM) VALUES (");
        b.append(hl.getHliniePs()).append(", '");
        b.append(escapeSqlText(hl.getHlinieNr())).append("', '");
        b.append(escapeSqlText(hl.getBezeichnung())).append("', ");
        b.append(epo.getPs()).append(", '");
        b.append(hl.getVdvServer()).append("',1)");
        return executeForFehlerEnum(b);
    }

    /**
     * Upserts the line by LiniePs and server and links it to hLinie.
     */
    public FehlerEnum store(Linie linie, HLinie hLinie) {
        FehlerEnum mResult = FehlerEnum.FehlerDB;
        String sql = "SELECT * FROM Linie WHERE LiniePs=" + linie.getLiniePs() + " AND  VdvServerId='" + linie.getVdvServer() + "'";
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        DbFehlerEnum er = rdr.read();
        rdr.close();
        switch (er) {
            case noError:
                mResult = update(linie, hLinie);
                break;
            case EOF:
                mResult = insert(linie, hLinie);
                break;
            default:
                mResult = FehlerEnum.FehlerDB;
        }
        return mResult;
    }

    private FehlerEnum insert(Linie linie, HLinie hl) {
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO Linie (LiniePs, LinieNr, HLiniePs, VdvServerId) VALUES (");
        b.append(linie.getLiniePs()).append(", '");
        b.append(escapeSqlText(linie.getNr())).append("', ");
        b.append(hl.getHliniePs()).append(", '");
        b.append(linie.getVdvServer()).append("')");
        return executeForFehlerEnum(b);
    }

    /**
     * The WHERE clause takes the server id from hl rather than from linie.
     */
    private FehlerEnum update(Linie linie, HLinie hl) {
        StringBuilder b = new StringBuilder();
        b.append("UPDATE Linie SET");
        b.append(" LinieNr='").append(escapeSqlText(linie.getNr())).append("'");
        b.append(", HLiniePs=").append(hl.getHliniePs());
        b.append(" WHERE LiniePs=").append(linie.getLiniePs());
        b.append(" AND  VdvServerId='").append(hl.getVdvServer()).append("'");
        return executeForFehlerEnum(b);
    }

    /**
     * Removes all course entries of the line on its server, and throws IllegalStateException with
     * SQL and admin text on failure.
     */
    public void deleteAllKurse(Linie linie) {
        StringBuilder b = new StringBuilder();
        b.append("DELETE FROM Kurs WHERE LiniePs=").append(linie.getLiniePs());
        b.append(" AND  VdvServerId='").append(linie.getVdvServer()).append("'");
        DbFehlerEnum er = conn.Befehl(b, msg);
        if (er != DbFehlerEnum.noError) {
            throw new IllegalStateException("Fehler in Sql: " + b.toString() + "\n" + ESMFehler.returnAdminText(msg));
        }

    }

    /**
     * Removes all trips of the line on its server, with the same failure handling as
     * deleteAllKurse.
     */
    public void deleteAllFahrten(Linie linie) {
        StringBuilder b = new StringBuilder();
        b.append("DELETE FROM Fahrt WHERE LiniePs=").append(linie.getLiniePs());
        b.append(" AND  VdvServerId='").append(linie.getVdvServer()).append("'");
        DbFehlerEnum er = conn.Befehl(b, msg);
        if (er != DbFehlerEnum.noError) {
            throw new IllegalStateException("Fehler in Sql: " + b.toString() + "\n" + ESMFehler.returnAdminText(msg));
        }
    }

    /**
     * Inserts a course entry without lookup. The time is formatted as a time of day only, the
     * on-demand flag is stored through booleanToDbInt, and the direction is stored by its enum
     * name.
     */
    public FehlerEnum store(AusKursverlauf.KursElement ke, Linie linie, Epoche epo) {
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO Kurs (LiniePs, EpochePs, KorridorPs, KursEA, KursZeit, KursLaenge, KursBedarf, HpktPs, VdvServerId) VALUES (");
        b.append(linie.getLiniePs()).append(", ");
        b.append(epo.getPs()).append(", ");
        b.append(ke.getKorridorPs()).append(", '");
        b.append(ke.getEa().name()).append("', '");
        b.append(ESMFormat.getZeitOnlyFormat().format(ke.getZeit().getTime())).append("', ");
        b.append(ke.getLaengeInMeter()).append(", ");
        b.append(booleanToDbInt(ke.isBedarfshalt())).append(", ");
        b.append(ke.getHaltepunktPs());
        b.append(", '").append(ke.getVdvServer()).append("')");
        return executeForFehlerEnum(b);
    }

    /**
     * Maps noError to ok_keinFehler and any other result to FehlerDB. The error text stays in msg
     * for the caller.
     */
    private FehlerEnum executeForFehlerEnum(CharSequence sql) {
        DbFehlerEnum er = conn.Befehl(sql, msg);
        if (er == DbFehlerEnum.noError) {
            return FehlerEnum.ok_keinFehler;
        } else {
            return FehlerEnum.FehlerDB;
        }
    }

    /**
     * Inserts a trip without lookup. Start time and name are escaped, the trip type uses its
     * toString text, and the two remark values are appended unquoted.
     */
    public FehlerEnum store(AusFahrt ausFahrt) {
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO Fahrt (FahrtPs, FahrtAbZeit, LiniePs, FahrtArt, GueltigPs, FahrtAnm, FahrtAnmAbs, FahrtBez, VdvServerId) VALUES (");
        b.append(ausFahrt.getFahrtPs()).append(", '");
        b.append(escapeSqlText(ausFahrt.getAbZeit())).append("', ");
        b.append(ausFahrt.getLiniePs()).append(", '");
        b.append(ausFahrt.getFahrtArt().toString()).append("', ");
        b.append(ausFahrt.getGueltigPs()).append(", ");
        b.append(ausFahrt.getAnm()).append(", ");
        b.append(ausFahrt.getAnmAbs());
        b.append(", '").append(escapeSqlText(ausFahrt.getBezeichnung())).append("'");
        b.append(", '").append(ausFahrt.getVdvServer()).append("')");
        return executeForFehlerEnum(b);
    }

    /**
     * Returns INVALID unless exactly one stop joins to the stop point on that server.
     */
    public Haltestelle getHaltestelleByHpktPs(int hpktPs, String vdvServer) {
        String where = " from Hst"
            + " INNER JOIN Hpkt ON Hpkt.HstPs = Hst.HstPs"
            + " where Hpkt.HpktPs = " + hpktPs
            + " AND Hst.VdvServerId='" + vdvServer + "'"
            + " Order by "
            + "Hst.HstBez";
        List<Haltestelle> mRet = getHaltestellen(where);
        if (mRet.size() == 1) {
            return mRet.get(0);
        } else {
            return Haltestelle.INVALID;
        }
    }

    /**
     * Returns INVALID unless exactly one stop of the server has this number, so duplicate numbers
     * also give INVALID.
     */
    public Haltestelle getHaltestelleByNr(int nr, String vdvServer) {
        String where = " from Hst "
            + "where Hst.HstNr = " + nr
            + " AND Hst.VdvServerId = '" + vdvServer + "'"
            + " Order by "
            + "Hst.HstBez";
        List<Haltestelle> mRet = getHaltestellen(where);
        if (mRet.size() == 1) {
            return mRet.get(0);
        } else {
            return Haltestelle.INVALID;
        }
    }

    /**
     * checkdate is compared with HLinie.EpochePs. The method returns true when the trip of that
     * server belongs to a line whose main line has that epoch id. A failed query or no match gives
     * false.
     */
    public boolean isfahrtinEpoche4pruefdatum(AusFahrt ausfahrt, int checkdate) {
        String sql = "SELECT * FROM LINIE "
            + "LEFT JOIN Fahrt on Linie.LiniePs = Fahrt.LiniePs "
            + "LEFT JOIN Hlinie on Linie.HliniePs = Hlinie.HliniePs "
            + "WHERE Fahrt.FahrtPs = " + ausfahrt.getFahrtPs() + " "
            + "AND Fahrt.VdvServerId='" + ausfahrt.getVdvServer() + "' "
            + "AND HLinie.EpochePs = " + checkdate + " "
            + "ORDER BY FahrtAbZeit";
        ESMDataReader rdr = syteriaFactory.open(sql, msg);
        boolean mRet = false;
        if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
            if (rdr.read() == DbFehlerEnum.noError) {
                mRet = true;
            }
        }
        rdr.close();
        return mRet;
    }

}
