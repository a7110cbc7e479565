/*
 * Reads and writes rows of the VDVAbo table. Each row is a subscription of a consumer to a service
 * at a server, with start and expiry timestamps. Every method builds its SQL by string
 * concatenation and passes text values through sqlText. INSERT, UPDATE and DELETE run through the
 * connection taken in the constructor, while SELECTs go through the factory's open reader. Methods
 * check the returned error codes, log failures to the protocol and hand callers a fallback value
 * (-1, a default time, an empty list) or nothing, rather than an error.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.log.ESMProtokoll;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Persistenzklasse für Abos der VDV-Schnittstelle.
 */
public class AboPersister extends AbstractSyteriaPersister {

    /**
     * Connection for modifying statements, fetched once at construction from syteriaFactory;
     * queries instead use syteriaFactory.open.
     */
    private ESMDBKlasse conn;

    // package private
    AboPersister() {
        conn = syteriaFactory.getConn();
    }

    /**
     * Erzeugen eines neuen Abos.
     *
     * @param dienstKennung
     * @param server
     * @param verfallZst
     * @return
     */
    public long getNewAboId(String dienstKennung, String server, Calendar verfallZst) {
        ESMInit esmInit = ESMInit.getInstance();
        // The new id comes from ESMInit, not from the database, and is returned even if the insert
        // below fails, so a caller only sees a failure in the protocol.
        long aboID = esmInit.getAboID();

        StringBuilder fehlerText = new StringBuilder();
        StringBuilder sqlBefehl = new StringBuilder();
        // The consumer column is filled with this device's own id, the start with the current time
        // and the expiry with the caller's verfallZst.
        sqlBefehl.append("INSERT INTO VDVAbo (VDVDienstKennung, VDVAboID, VDVAboKonsument, "
                + "VDVAboServer, VDVAboStartZst, VDVAboVerfallZst) VALUES ('");
        sqlBefehl.append(sqlText(dienstKennung));
        sqlBefehl.append("',");
        sqlBefehl.append(aboID);
        sqlBefehl.append(", '");
        sqlBefehl.append(sqlText(esmInit.getGeraeteID()));
        sqlBefehl.append("', '");
        sqlBefehl.append(sqlText(server));
        sqlBefehl.append("', ");
        sqlBefehl.append(ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.DatumZeit));
        sqlBefehl.append(", ");
        sqlBefehl.append(ESMFormat.datum2SQL(verfallZst, DatumFormat.DatumZeit));
        sqlBefehl.append(")");

        // A failed insert is logged at IMMER as a warning with the full SQL; a successful one only
        // at LEVEL3.
        if (conn.Befehl(sqlBefehl, fehlerText) != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), ESMProtokoll.Kenn.PROG, "Einfügen eines Abos schlug fehl. SQL: \n" + sqlBefehl + "\n" + ESMFehler.returnAnwenderText(fehlerText), ESMProtokoll.Typ.WARNUNG, null);
        } else {
            protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "getNewAboId", ESMProtokoll.Kenn.PROG, dienstKennung
                    + "-Abo eingefügt. VDVAboID=" + aboID + "; VDVAboKonsument="
                    + esmInit.getGeraeteID() + "; VDVAboServer=" + server
                    + "; Konsument-Version:" + esmInit.getProgversion(), ESMProtokoll.Typ.MELDUNG, null);
        }
        return aboID;
    }

    /**
     * Abo erneuern.
     *
     * @param aboID
     * @param startZst
     * @param verfallZst
     */
    public void updateAbo(long aboID, Calendar startZst, Calendar verfallZst) {
        StringBuilder fehlerText = new StringBuilder();
        StringBuilder sqlBefehl = new StringBuilder();
        // Rewrites both timestamps of the row with the given id; nothing is returned, so a failed
        // statement only shows up in the protocol.
        sqlBefehl.append("UPDATE VDVAbo set VDVAboStartZst=");
        sqlBefehl.append(ESMFormat.datum2SQL(startZst, DatumFormat.DatumZeit));
        sqlBefehl.append(", VDVAboVerfallZst=");
        sqlBefehl.append(ESMFormat.datum2SQL(verfallZst, DatumFormat.DatumZeit));
        sqlBefehl.append(" where VDVAboID=");
        sqlBefehl.append(aboID);
        if (conn.Befehl(sqlBefehl, fehlerText) != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), ESMProtokoll.Kenn.PROG, "Erneuerung  eines Abos schlug fehl. SQL: \n" + sqlBefehl, ESMProtokoll.Typ.WARNUNG, null);
        } else {
            ESMInit esmInit = ESMInit.getInstance();
            protokoll.write(ESMProtokoll.Stufe.LEVEL2, getClass(), ESMProtokoll.Kenn.PROG, "Abo erneuert. VDVAboID=" + aboID + "; VDVAboKonsument=" + esmInit.getGeraeteID() + "; Konsument-Version:" + esmInit.getProgversion(), ESMProtokoll.Typ.MELDUNG, null);
        }
    }

    /**
     * Prüft, ob das angegebene Abo gefunden wird und liefert dessen ID bzw. -1
     *
     * @param dienstKennung
     * @param konsument
     * @param server
     * @param fehlerText
     * @return
     */
    public long getAboIdFromDB(DienstKennung dienstKennung, GeraeteId konsument, String server, StringBuilder fehlerText) {
        // Only subscriptions whose expiry lies after the current time match, so an expired row
        // yields -1 just like a missing one.
        StringBuilder sqlBefehl = new StringBuilder("SELECT VDVAboID, VDVAboVerfallZst FROM VDVAbo WHERE VDVDienstKennung='");
        sqlBefehl.append(sqlText(dienstKennung));
        sqlBefehl.append("'  AND VDVAboServer='");
        sqlBefehl.append(sqlText(server));
        sqlBefehl.append("' AND VDVAboKonsument='");
        sqlBefehl.append(sqlText(konsument));
        sqlBefehl.append("'  AND VDVAboVerfallZst>");
        sqlBefehl.append(ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.DatumZeit));

        long abo;
        ESMDataReader rs = syteriaFactory.open(sqlBefehl, fehlerText);
        DbFehlerEnum keinFehler = rs.getLetzterFehler(); // Fehler liegen im Reader und nicht im Fehlertext

        // Only the first row read is used; with no ORDER BY, which of several unexpired rows wins
        // depends on the database's row order.
        if (keinFehler == DbFehlerEnum.noError && rs.read() == DbFehlerEnum.noError) {
            abo = rs.getLong("VDVAboID");
        } else {
            abo = -1l;
        }
        rs.close();
        // Only an error from opening the query is logged, and EOF is not; an empty result from
        // read() returns -1 without a log entry.
        if (keinFehler != DbFehlerEnum.noError && keinFehler != DbFehlerEnum.EOF) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "getAboIdFromDB", ESMProtokoll.Kenn.PROG, ESMFehler.returnAdminText(fehlerText), ESMProtokoll.Typ.FEHLER, null);
        }
        return abo;
    }

    /**
     * Entfernt alle VDVAbos
     */
    public void deleteOldAbos() {
        // Removes every row, expired or not; errors go into the shared msg buffer, so a caller
        // that supplied it through setMsg can read them afterwards.
        if (DbFehlerEnum.noError != conn.Befehl("Delete from VDVAbo", msg)) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "deleteOldAbos()", ESMProtokoll.Kenn.PROG, "Fehler beim Löschen der alten Abos! " + ESMFehler.returnAdminText(msg), null);
        } else {
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "deleteOldAbos()", ESMProtokoll.Kenn.PROG, "Alte Abos gelöscht!", null);
        }
    }

    /**
     * Löscht ein spezifisches Abo.
     *
     * @param dienstKennung
     * @param konsument
     * @param server
     */
    public void deleteAbo(DienstKennung dienstKennung, String konsument, String server) {
        // The service column is matched against the enum's name(); only unexpired rows of this
        // service, server and consumer are deleted, and success is not logged.
        StringBuilder sqlBefehl = new StringBuilder("delete FROM VDVAbo WHERE VDVDienstKennung='");
        sqlBefehl.append(sqlText(dienstKennung.name()));
        sqlBefehl.append("'  AND VDVAboServer='");
        sqlBefehl.append(sqlText(server));
        sqlBefehl.append("' AND VDVAboKonsument='");
        sqlBefehl.append(sqlText(konsument));
        sqlBefehl.append("'  AND VDVAboVerfallZst>");
        sqlBefehl.append(ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.DatumZeit));
        if (DbFehlerEnum.noError != conn.Befehl(sqlBefehl, msg)) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "deleteAbo()", ESMProtokoll.Kenn.PROG, "Fehler beim Löschen des alten Abos für " + dienstKennung + ", Client=" + konsument + ", Server=" + server + "! " + ESMFehler.returnAdminText(msg), null);
        }
    }

    /**
     * Liefert den Verfall-Zeitpunkt für das angegebene Abo. Liefert die
     * aktuelle Zeit plus zwei Stunden, wenn kein Datum gefunden wird.
     *
     * @param dienstKennung
     * @param konsument
     * @param server
     * @param fehlerText
     * @return
     */
    public Calendar getVerfallZst(DienstKennung dienstKennung, String konsument, GeraeteId server, StringBuilder fehlerText) {
        // Fallback when no row is found or the stored date cannot be parsed: called at 10:00 the
        // method returns 12:00.
        Calendar verfallZst = ESMFormat.now();
        verfallZst.add(Calendar.HOUR_OF_DAY, 2); //Sicherheitsaufschlag!

        StringBuilder sqlBefehl = new StringBuilder("SELECT VDVAboID, VDVAboVerfallZst FROM VDVAbo WHERE VDVDienstKennung='");
        sqlBefehl.append(sqlText(dienstKennung));
        sqlBefehl.append("'  AND VDVAboServer='");
        sqlBefehl.append(sqlText(server));
        sqlBefehl.append("' AND VDVAboKonsument='");
        sqlBefehl.append(sqlText(konsument));
        sqlBefehl.append("'  AND VDVAboVerfallZst>");
        sqlBefehl.append(ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.DatumZeit));

        ESMDataReader rs = syteriaFactory.open(sqlBefehl, fehlerText);
        DbFehlerEnum letzterFehler = rs.getLetzterFehler(); // Fehler liegen im Reader und nicht im Fehlertext
        // An empty result leaves letzterFehler at noError, so a missing subscription returns the
        // fallback without logging; only open and parse errors reach the log below.
        if (letzterFehler == DbFehlerEnum.noError) {
            if (rs.read() == DbFehlerEnum.noError) {
                try {
                    verfallZst = rs.getDate("VDVAboVerfallZst");
                } catch (ParseException e) {
                    ESMFehler.createXML(this.getClass().getSimpleName(),
                            "getVerfallZst",
                            FehlerEnum.FehlerXMLSchema.toString(), e.toString() + "\t" + protokoll.getStacktrace(e),
                            e.toString(), 0, fehlerText);
                    // Marks the parse failure so it is logged below; verfallZst keeps the two-hour
                    // fallback.
                    letzterFehler = DbFehlerEnum.Exception;
                }
            }
        }
        rs.close();
        if (letzterFehler != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "VDVComm.dbAboVorhanden-->getVerfallZst", ESMProtokoll.Kenn.NETZ, ESMFehler.returnAdminText(fehlerText), ESMProtokoll.Typ.FEHLER, null);
        }
        return verfallZst;
    }


    /**
     * Ermittelt alle VdvServerNames für einen Konsumenten eines bestimmten Dienstes,
     * damit wir an den richtigen Server schicken.
     * @param dienstKennung
     * @param vdvKonsument
     * @return
     */
    public List<String> getAboVdvServer (DienstKennung dienstKennung, GeraeteId vdvKonsument) {
        List<String> returnVector = new ArrayList<>();

        StringBuilder fehlerText = new StringBuilder();    // intern nicht benötigt
        // No expiry filter here, so servers of expired subscriptions are returned too; DISTINCT
        // yields each server once.
        StringBuilder sql = new StringBuilder("SELECT DISTINCT VDVAboServer FROM VDVAbo WHERE VDVDienstKennung='");
        sql.append(sqlText(dienstKennung));
        sql.append("' AND VDVAboKonsument='");
        sql.append(sqlText(vdvKonsument));
        sql.append('\'');

        ESMDataReader rs = syteriaFactory.open(sql, fehlerText);
        // On an open error the list stays empty and the error text is dropped, so an empty list
        // means either no subscriptions or a failed query.
        if (rs.getLetzterFehler() == DbFehlerEnum.noError) {
            while (rs.read() == DbFehlerEnum.noError) {
                returnVector.add(rs.getString("VDVAboServer"));
            }
        }
        rs.close();
        return returnVector;
    }

    /**
     * Liefert das ZST der Abo-Einrichtung.
     * @param aboId
     * @param fehlerText
     * @return
     */
    public Calendar getAboEinrichtungsZstForAboId (long aboId, StringBuilder fehlerText) {
        // Returned unchanged when the id is unknown, the query fails or the start time cannot be
        // parsed.
        Calendar aboEinrichtungsZst = ESMFormat.defaultMinTime();

        String sql = "SELECT VDVAboStartZst FROM VDVAbo WHERE VDVAboID=" + aboId;

        ESMDataReader rs = syteriaFactory.open(sql, fehlerText);
        DbFehlerEnum letzterFehler = rs.getLetzterFehler(); // Fehler liegen im Reader und nicht im Fehlertext
        if (letzterFehler == DbFehlerEnum.noError) {
            if (rs.read() == DbFehlerEnum.noError) {
                try {
                    aboEinrichtungsZst = rs.getDate("VDVAboStartZst");
                } catch (ParseException e) {
                    // Sets an error code so the parse failure is logged below together with the
                    // aboId.
                    letzterFehler = DbFehlerEnum.notOK;
                    ESMFehler.createXML(this.getClass().getSimpleName(),
                            "getAboEinrichtungsZstForAboId", e,
                            fehlerText);
                }
            }
        }
        rs.close();
        if (letzterFehler != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "getAboEinrichtungsZstForAboid", ESMProtokoll.Kenn.NETZ, "AboId=" + aboId + "; " + ESMFehler.returnAdminText(fehlerText), ESMProtokoll.Typ.FEHLER, null);
        }
        return aboEinrichtungsZst;
    }

    /**
     * Doubles each single quote so a value can sit inside a quoted SQL literal, e.g. a'b becomes
     * a''b; non-strings go through String.valueOf, so null becomes the text null.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

}
