/*
 * Reads and prunes the Protokoll table, whose rows carry a running number ProtAPs and an optional
 * VdvServerId. Reads and deletions are measured against the per-server last-sent APs held by
 * letzteSendungPersister. dbReturnProto pages forward from that marker in batches of at most 100.
 * insertOrUpdateLetzteSendung moves the marker and deletes the rows it covers for that server,
 * while deleteVollstaendigGesendeteDaten deletes up to the lowest marker of several servers.
 * getMaxProtAps and delete clear the shared msg buffer before and after use.
 */
package de.syteria.utils.db;

import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.http.protokoll.ProtoDbObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefString;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProtokollPersister extends AbstractSyteriaPersister {
    private static final String mTAG = SyteriaFactory.getInstance().TAG() + "_ProtokollPersister";

    protected LetzteSendungPersister letzteSendungPersister;

    protected ProtokollPersister(LetzteSendungPersister letzteSendungPersister) {
        this.letzteSendungPersister = letzteSendungPersister;
    }

    /**
     * Returns the highest ProtAps, or -1 if the query fails, yields no row, or MAX is NULL because
     * nothing matches. A server id also counts rows with an empty id: rows 5 and 9 for "A" plus an
     * empty-id row 12 give 12 for "A". A null or empty id drops the filter entirely.
     */
    public int getMaxProtAps(String VdvServerId) {
        this.msg.setLength(0);
        int result = -1;

        StringBuilder sql = new StringBuilder("SELECT MAX(ProtAps) AS aps FROM Protokoll");

        if(VdvServerId!=null && !VdvServerId.isEmpty()) {
            sql.append(" WHERE VdvServerId='");
            sql.append(VdvServerId);
            sql.append("' OR VdvServerId=''");
        }

        ESMDataReader rdr = this.syteriaFactory.open( sql, this.msg );

        // The && order means read runs only after a successful open, and getInt runs only on a
        // non-NULL maximum.
        if( (DbFehlerEnum.noError == rdr.getLetzterFehler()) && (DbFehlerEnum.noError == rdr.read()) && (rdr.isNull("aps") == false) ) {
            result = rdr.getInt("aps");
        }

        rdr.close();
        this.msg.setLength(0);

        return result;
    }

    /**
     * Returns up to 100 rows with ProtAPs above the server's marker, in ascending order, and puts
     * the first non-blank trimmed ProtPlatz into Platz. Rows whose VdvServerId is NULL, empty or
     * the text 'null' are returned for every server. The caller's where is put in parentheses and
     * joined with AND. On a failed query the list is empty and msg holds the error.
     */
    public List<ProtoDbObject> dbReturnProto(CharSequence where, ByRefString Platz, String VdvServerId, StringBuilder msg) {
        List<ProtoDbObject> protoDbObjects = new ArrayList<>();

        // With a marker of 40 the batch starts at 41. Until the marker is raised, for example by
        // insertOrUpdateLetzteSendung, repeated calls return the same rows.
        int letzteAps = this.letzteSendungPersister.getLetzteAps(VdvServerId);

        // Höchstens 100 Einträge je Abfrage einlesen
        String sql = "select Protokoll.* from Protokoll " +
                "WHERE " +
                "ProtAPs>" + letzteAps +
                " AND (VdvServerId IS NULL OR VdvServerId ='null' OR VdvServerId='' OR VdvServerId='"+VdvServerId+"') " +
                "AND (" + where + ") ORDER BY ProtAPs LIMIT 100";

        msg.setLength(0);
        ESMDataReader rdr = this.syteriaFactory.open( sql, msg );
        if( DbFehlerEnum.noError == rdr.getLetzterFehler() ) {
            String tempPlatz = "";

            while( DbFehlerEnum.noError == rdr.read() ) {
                try {
                    // A blank ProtPlatz leaves tempPlatz empty, so later rows are tried until one
                    // supplies a value.
                    if( tempPlatz.isEmpty() ) {
                        tempPlatz = rdr.getString("ProtPlatz").trim();
                        Platz.setValue(tempPlatz);
                    }

                    String ProtDevice = rdr.getString("ProtDevice").trim();
                    Calendar ProtDatum = rdr.getDate("ProtDatum");
                    String ProtKenn = rdr.getString("ProtKenn").trim();
                    String ProtProg = rdr.getString("ProtProg").trim();
                    int AuftragPs = rdr.getInt("AuftragPs");
                    String ProtKlasse = rdr.getString("ProtKlasse").trim();
                    String ProtSub = rdr.getString("ProtSub").trim();
                    int ProtStartStop = rdr.getInt("ProtStartStop");
                    ESMProtokoll.Typ ProtTyp = ESMProtokoll.Typ.getById(rdr.getInt("ProtTyp"));
                    ESMProtokoll.Stufe ProtStufe = ESMProtokoll.Stufe.getById(rdr.getInt("ProtStufe"));
                    String ProtText = rdr.getString("ProtText");
                    int ProtAPs = rdr.getInt("ProtAPs");

                    ProtoDbObject appObj = new ProtoDbObject(ProtAPs, ProtDevice, ProtDatum, ProtKenn, AuftragPs, ProtProg, ProtKlasse, ProtSub, ProtStartStop, ProtTyp, ProtStufe, ProtText);
                    protoDbObjects.add(appObj);
                } catch (ParseException e) {
                    ESMFehler.write("ProtokollPersister","dbReturnProto", "Exception", e.getLocalizedMessage(), "Systemfehler", Integer.valueOf(500), msg);
                    syteriaFactory.getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "dbReturnProto", ESMProtokoll.Kenn.PROG, "Fehler in dbReturnProto!", ESMProtokoll.Typ.FEHLER, e);
                } catch (Exception ex) {
                    ESMFehler.write("ProtokollPersister", "dbReturnProto", "Exception", ex.getLocalizedMessage(), "Systemfehler", Integer.valueOf(500), msg);
                    this.protokoll.write(ESMProtokoll.Stufe.LEVEL3, ProtokollPersister.class, "dbReturnProto", ESMProtokoll.Kenn.PROG, "Exception in ProtokollHelper.dbReturnProto: " + ex.getLocalizedMessage(), ESMProtokoll.Typ.FEHLER, ex);
                }
            }
        } else {
            this.protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "dbReturnProto", ESMProtokoll.Kenn.PROG, "DB-Fehler: " + ESMFehler.returnAdminText(msg), ESMProtokoll.Typ.FEHLER, null);
        }

        rdr.close();
        return protoDbObjects;
    }

    public int getLettzeProtAps(String VdvServerId) {
        return this.letzteSendungPersister.getLetzteAps(VdvServerId);
    }

    public ESMProtokoll getProtokoll() {
        return this.protokoll;
    }

    /**
     * Marks Aps as sent for this server, then deletes its rows up to and including Aps. Rows with
     * an empty or NULL server id fail the equality and remain until
     * deleteVollstaendigGesendeteDaten removes them.
     */
    public void insertOrUpdateLetzteSendung( String VdvServerId, int Aps) {
        this.letzteSendungPersister.insertOrUpdateLetzteSendung(VdvServerId, Aps);

        delete(" WHERE ProtAPs<=" + Aps + " AND VdvServerId='" + VdvServerId + "'");
    }

    /**
     * where is appended verbatim after the table name, so it must begin with WHERE or be empty,
     * and an empty clause deletes every row. The count runs with the same clause before the delete
     * and serves only the log line.
     */
    public void delete(CharSequence where) {
        this.msg.setLength(0);
        int anzahl = countProtokollEintraege(where.toString());

        String sql = "DELETE FROM Protokoll " + where;

        if( this.syteriaFactory.getConn().Befehl( sql, this.msg ) == DbFehlerEnum.noError ) {
            this.protokoll.write(ESMProtokoll.Stufe.LEVEL3, ProtokollPersister.class, "delete", ESMProtokoll.Kenn.NETZ, anzahl + " Protokolleinträge gelöscht: " + sql, null);
        } else {
            this.protokoll.write(ESMProtokoll.Stufe.LEVEL2, ProtokollPersister.class, "delete", ESMProtokoll.Kenn.NETZ, anzahl + "Fehler in sql=" + sql + "; " + String.valueOf(this.msg), null);
        }
        this.msg.setLength(0);
    }

    /**
     * Returns 0 on a failed query. Errors go to a local builder, so this.msg is left empty.
     */
    private int countProtokollEintraege(String where) {
        this.msg.setLength(0);
        int anzahl = 0;

        String sql = "select count(*) as anzahl from Protokoll " + where;
        StringBuilder msg = new StringBuilder();
        ESMDataReader rdr = this.syteriaFactory.open(sql, msg);

        if (DbFehlerEnum.noError == rdr.getLetzterFehler()) {
            if (DbFehlerEnum.noError == rdr.read()) {
                anzahl = rdr.getInt("anzahl");
            }
        } else {
            this.protokoll.write(ESMProtokoll.Stufe.LEVEL1, ProtokollPersister.class, "countProtokollEintraege", ESMProtokoll.Kenn.NETZ, "0Fehler in sql=" + sql + "; " + String.valueOf(msg), null);
        }
        rdr.close();
        msg.setLength(0);

        return anzahl;
    }

    /**
     * Deletes the rows that every listed server has received. With markers 30 and 55 the cutoff is
     * 30, and it applies regardless of VdvServerId. A negative result skips deletion.
     */
    public void deleteVollstaendigGesendeteDaten(String[] VdvServerIds) {
        int minAps = this.letzteSendungPersister.getMinSuccessfullySendAps(VdvServerIds);
        if (minAps > -1) {
            delete(" WHERE ProtAPs<=" + minAps);
        }
    }
}
