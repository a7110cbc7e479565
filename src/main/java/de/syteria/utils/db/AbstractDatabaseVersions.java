package de.syteria.utils.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AbstractDatabaseVersions {

    /**
     * Erstellt die Befehle, die bei einer tmp-Tabelle eine alte Tabelle löschen, bzw. aktualisieren
     *
     * @param oldTable alte Tabelle (zu löschen) z.B REG_MITTEILER
     * @param newTmpTable tmp-Tabelle (zu aktualisieren) z.B REG_MITTEILER_TMP
     *
     * @return Befehle zum Löschen und Umbenennen der Tabellen
     */
    public Collection<String> dropOldAndRenameTmpTable(String oldTable, String newTmpTable) {
        List<String> sqlUpdate = new ArrayList<>();
        // The drop has to come first, because the rename takes over the old table's name. Names
        // are inserted unquoted and must be valid identifiers.
        sqlUpdate.add("DROP TABLE " + oldTable);
        sqlUpdate.add("ALTER TABLE " + newTmpTable + " RENAME TO " + oldTable);
        return sqlUpdate;
    }

    /**
     * Statements that bring the schema up to newVersion; subclasses that update by version
     * override it. The base has none.
     */
    public Collection<String> getSql(int newVersion) {
        return new ArrayList<>();
    }
}
