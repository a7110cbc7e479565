/*
 * Reads and writes one column of the LetzteSendung table for each VdvServerId, and the column is
 * fixed when the object is built. insertOrUpdateLetzteSendung first selects the row to choose
 * between INSERT and UPDATE. getMinSuccessfullySendAps applies getLetzteAps to several servers and
 * keeps the smallest result. All statements go through the inherited syteriaFactory and report
 * into the inherited msg buffer.
 */
package de.syteria.utils.db;

import de.syteria.utils.enums.DbFehlerEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LetzteSendungPersister extends AbstractSyteriaPersister {

    /**
     * The column name is put directly into every statement; for "LetzteSendungProtAps" and id "A"
     * the lookup reads SELECT LetzteSendungProtAps FROM LetzteSendung WHERE VdvServerId='A'.
     */
    private final String column;

    protected LetzteSendungPersister(String colum) {
        this.column = colum;
    }

    /** Verdoppelt einfache Hochkommata, damit der Wert sicher in einem SQL-Stringliteral steht. */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public void insertOrUpdateLetzteSendung(String vdvServerId, int aps) {
        String sql = "SELECT " + column + " from LetzteSendung WHERE VdvServerId='" + escape(vdvServerId) + "'";
        // Stays true unless the reader opened without error and delivered a row, so a failed query
        // also leads to an INSERT.
        boolean isInsert = true;
        ESMDataReader dbR = syteriaFactory.open(sql, msg);
        if (dbR.getLetzterFehler() == DbFehlerEnum.noError && dbR.read() == DbFehlerEnum.noError) {
            isInsert = false;
        }
        dbR.close();
        if (isInsert) {
            insertLetzteSendung(vdvServerId, aps);
        } else {
            updateLetzteSendung(vdvServerId, aps);
        }
    }

    private void updateLetzteSendung(String vdvServerId, int aps) {
        String sql = "UPDATE LetzteSendung SET " + column + "=" + aps + " WHERE VdvServerId='" + escape(vdvServerId) + "'";
        ESMDBKlasse conn = syteriaFactory.getConn();
        // A failed command becomes a RuntimeException that carries the connection's last exception
        // as its cause.
        if (conn.Befehl(sql, msg) != DbFehlerEnum.noError) {
            throw new RuntimeException("Fehler beim Einfügen in LetzteSendung", conn.getLastException());
        }
    }

    private void insertLetzteSendung(String vdvServerId, int aps) {
        StringBuilder sql = new StringBuilder("INSERT INTO LetzteSendung (VdvServerId,").append(column)
                .append(") VALUES ('").append(escape(vdvServerId)).append("', ").append(aps).append(")");

        ESMDBKlasse conn = syteriaFactory.getConn();

        if (conn.Befehl(sql, msg) != DbFehlerEnum.noError) {
            throw new RuntimeException("Fehler beim Einfügen in LetzteSendung", conn.getLastException());
        }
    }

    /**
     * An id without a row contributes -1, so ids holding 17 and no row give -1; an empty array
     * makes Collections.min throw NoSuchElementException.
     */
    public int getMinSuccessfullySendAps(String[] vdvServerIds) {
        List<Integer> apsList = new ArrayList<Integer>();
        for (String vdvServerId : vdvServerIds) {
            apsList.add(getLetzteAps(vdvServerId));
        }

        return Collections.min(apsList);
    }

    public int getLetzteAps(String serverId) {
        // Clears msg so that afterwards it holds only messages from this lookup.
        msg.setLength(0);

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(column).append(" FROM LetzteSendung WHERE VdvServerId='").append(escape(serverId)).append('\'');

        ESMDataReader dbR = syteriaFactory.open(sql, msg);
        // -1 is returned when the query fails or no row exists.
        int aps = -1;
        if (dbR.getLetzterFehler() == DbFehlerEnum.noError && dbR.read() == DbFehlerEnum.noError) {
            aps = dbR.getInt(column);
        }
        dbR.close();
        return aps;
    }
}
