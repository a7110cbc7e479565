/*
 * Replaces ESMDBKlasse.Befehl by recording each command in befehle and, only when a JDBC
 * Connection is set, running it through a plain Statement; deleteDbOnError does nothing.
 */
package de.syteria.utils.db;

import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.error.ESMFehler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class MockESMDBKlasse extends ESMDBKlasse {

    public List<CharSequence> befehle = new ArrayList<CharSequence>();
    private Connection connection;

    public MockESMDBKlasse(Connection connection) {
        this();
        this.connection = connection;
    }

    public MockESMDBKlasse() {
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public DbFehlerEnum Befehl(CharSequence befehl, StringBuilder msg) {
        // The command is recorded before it runs, so failing commands and commands sent without a
        // connection appear too; the CharSequence reference is stored, so a StringBuilder changed
        // later also changes the entry.
        this.befehle.add(befehl);

        if (this.connection != null) {
            try {
                Statement stmt = connection.createStatement();
                try {
                    stmt.execute(befehl.toString());
                } finally {
                    stmt.close();
                }
            } catch (SQLException e) {
                msg.append(ESMFehler.write("MockESMDBKlasse", "Befehl", e,
                        "Fehler in SQL:\n" + befehl, -1));
                this.lastException = e;
                return DbFehlerEnum.Exception;
            }
        }
        return DbFehlerEnum.noError;
    }

    @Override
    public void deleteDbOnError() {        
    }
}
