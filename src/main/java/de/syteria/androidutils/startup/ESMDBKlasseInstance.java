/*
 * Runs SQL statements and hands out database handles through the shared ESMDBKlasseSQL helper. The
 * constructor fetches the helper singleton, so ESMDBKlasseSQL.init must have run before, or
 * getInstance throws IllegalStateException. Befehl and both database getters go through that
 * helper, and deleteDbOnError removes the database file named by SyteriaFactory.
 */
package de.syteria.androidutils.startup;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.syteria.utils.db.ESMDBKlasse;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

public class ESMDBKlasseInstance extends ESMDBKlasse {
    protected static final String mTAG = SyteriaFactory.getInstance().TAG() +"_ESMDBKlasseInstance";
    private final ESMProtokoll protokoll;
    private final Context appContext;
    public  ESMDBKlasseSQL db;

    /*** Konstruktor Klasse ESMDBKlasseInstance
     *
     * @param context Appliction Context
     */
    public ESMDBKlasseInstance(Context context) {
        super();
        // Locks on the same class object as the static synchronized getInstance and init, so the
        // helper is not fetched while init is replacing it.
        synchronized (ESMDBKlasseSQL.class) {
            appContext = context;
            db = ESMDBKlasseSQL.getInstance();
        }
        this.protokoll = SyteriaFactory.getInstance().getProtokoll();
    }

    @Override
    public void deleteDbOnError() {
        if (!SyteriaFactory.getInstance().isDatabaseExisting()) return;
        // File.delete returns false instead of throwing, so a failed deletion is only logged.
        final boolean delete = appContext.getDatabasePath(SyteriaFactory.getInstance().getDbName()).delete();
        if (!delete)
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "deleteDbOnError", ESMProtokoll.Kenn.PROG,
                    "Fehler beim Löschen der Alten Datenbank", ESMProtokoll.Typ.FEHLER, null);
    }

    @Override
    public DbFehlerEnum Befehl(CharSequence sql, StringBuilder rueckgabe) {
        DbFehlerEnum letzterFehler = DbFehlerEnum.noError;

        lastException = null;

        try {
            // execSQL runs one statement without returning rows; releaseMemory then asks SQLite to
            // free what cache memory it can.
            this.getWriteableDatabase().execSQL(sql.toString());
            SQLiteDatabase.releaseMemory();
        } catch (SQLException e) {
            lastException = e;
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, ESMDBKlasse.class, ESMProtokoll.Kenn.PROG,
                    "Fehler Datenbankzugriff - Befehl:\n" + sql, ESMProtokoll.Typ.FEHLER, e);
            letzterFehler = DbFehlerEnum.Exception;
            // rueckgabe is emptied first so it holds only this error text; callers tell success
            // from failure by the returned value.
            rueckgabe.setLength(0);
            rueckgabe.append(ESMFehler.write(this.getClass().getSimpleName(), "Befehl", e,
                    "Fehler Datenbankzugriff bei: " + sql, 300));
        }
        return letzterFehler;
    }

    public SQLiteDatabase getWriteableDatabase() {
        return db.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return db.getReadableDatabase();
    }

}
