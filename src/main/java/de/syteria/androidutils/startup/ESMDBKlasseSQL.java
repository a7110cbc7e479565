/*
 * Holds the single SQLiteOpenHelper for the app database and creates, migrates or rebuilds its
 * schema. init closes any previous helper and creates a new one from SyteriaFactory's database
 * name and version code, and getInstance returns it while that name still matches. On first open
 * SQLiteOpenHelper calls onCreate or onUpgrade. onCreate collects failed statements in errors
 * instead of throwing, and writeErrorsToProtokoll later moves them into a protocol. If an upgrade
 * statement fails, onUpgrade rebuilds the whole schema and keeps only the device id.
 */
package de.syteria.androidutils.startup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.DatabaseCreateBefehle;
import de.syteria.utils.db.DatabaseVersions;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasse ESMDBKlasseSQL Verwaltet die Datenbank
 */
public class ESMDBKlasseSQL extends SQLiteOpenHelper  implements AutoCloseable {
    private static ESMDBKlasseSQL instance;
    private static final String mTag = SyteriaFactory.getInstance().TAG() + "_ESMDBKlasseSQL";

    private static SyteriaLogger logger = SyteriaLogger.getLogger();
    private final String dbName;
    /**
     * Created on the first failed statement in onCreate, so null means nothing was recorded.
     */
    private List<ESMProtokollEntry> errors;

    protected ESMDBKlasseSQL(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        this.dbName = dbName;
        logger = SyteriaLogger.getLogger();
        logger.w(mTag, "dbName: " + dbName);
    }

    public synchronized static ESMDBKlasseSQL getInstance() throws IllegalStateException {
        // A null name on either side counts as a match; a helper opened for "a.db" while the
        // factory now reports "b.db" throws, naming both.
        if (instance != null && (instance.dbName == null || SyteriaFactory.getInstance().getDbName() == null ||
                SyteriaFactory.getInstance().getDbName().equals(instance.dbName)))
            return instance;
        else throw new IllegalStateException(
                ((instance == null) ? "instance nicht initialisiert!" :
                        "ESMDBKlasseSQL.dbName=" + instance.dbName +
                                " und SyteriaFactory.getDbName()=" + SyteriaFactory.getInstance().getDbName())
        );
    }

    public synchronized static void init(Context context) {
        logger = SyteriaLogger.getLogger();
        try {
            // close also sets the static instance to null; the new helper is assigned right after.
            if (instance != null) instance.close();
        } catch (Exception e) {
            logger.e(mTag, "Konnte instance nicht schließen!", e);
        }
        instance = new ESMDBKlasseSQL(context, SyteriaFactory.getInstance().getDbName(), SyteriaFactory.getInstance().getVersionCode());
    }

    @Override
    public synchronized void close() {
        super.close();
        instance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        for (String sql : DatabaseCreateBefehle.getSqlBefehle()) {
            try {
                // Each statement runs on its own: a failure is recorded and the loop goes on, so
                // one bad statement does not stop the rest of the schema.
                sqLiteDatabase.execSQL(sql);
            } catch (Exception e) {
                if (errors == null) errors = new ArrayList<>();
                ESMProtokollEntry build = new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(),
                        "Fehler bei \"" + sql + "\""
                )
                        .exception(e).func("onCreate").typInfo(ESMProtokoll.Typ.FEHLER).zustand(ESMProtokoll.Zustand.START).build();
                errors.add(build);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersionCode, int newVersionCode) {
        try {
            String mLocalVdvServer = "";
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT InitWert FROM Init WHERE InitArg='"
                    + InitKey.LOCAL_VDV_SERVERNAMES.getKey() + "'", null);
            if (cursor.moveToNext()) {
                // Only the first entry of the comma-separated value is used, e.g. "srv1,srv2"
                // gives "srv1"; with no Init row the empty string is passed on.
                mLocalVdvServer = cursor.getString(0).split(",")[0];
            }
            cursor.close();
            DatabaseVersions dv = new DatabaseVersions(oldVersionCode, mLocalVdvServer);
            // The statements come from dv, built from the old version and the server name, and run
            // in order; the first SQLiteException jumps to the full rebuild below.
            for (String sql : dv.getSql(newVersionCode)) {
                sqLiteDatabase.execSQL(sql);
            }
        } catch (SQLiteException e) {
            Log.e(mTag, e.toString());
            // Klappt genauso, Datenbank löschen, anlegen und GeräteID wieder einfügen.
            String geraeteid = null;
            try {
                // The device id is read before anything is dropped; if even this query fails, the
                // rebuild goes on without it.
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT InitWert FROM Init WHERE InitArg='"
                        + InitKey.PPC_GeraeteId.getKey() + "'", null);
                if (cursor.moveToNext()) {
                    geraeteid = cursor.getString(0);
                }
                cursor.close();
            } catch (Exception ignore) {
            }
            // Every user table is dropped, which removes its indexes and triggers as well.
            List<String> tabellen = new ArrayList<>();
            Cursor tabCursor = sqLiteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
            while (tabCursor.moveToNext()) tabellen.add(tabCursor.getString(0));
            tabCursor.close();
            for (String tabelle : tabellen)
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS \"" + tabelle.replace("\"", "\"\"") + "\"");
            onCreate(sqLiteDatabase);
            if (geraeteid != null)
                sqLiteDatabase.execSQL("INSERT INTO Init (BezirkPs, UnternPs, InitArg, InitWert, VdvServerId, InitZst)"
                    + " VALUES (0,0,'" + InitKey.PPC_GeraeteId.getKey() + "',?,'',"
                    + ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.DatumZeit) + ")",
                        new Object[]{geraeteid});
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersionCode, int newVersionCode) {
    }

    /**
     * Schreibe die Fehler aus OnCreate ins Protokoll
     * @param protokoll Ziel-Protokoll
     */
    public void writeErrorsToProtokoll(ESMProtokoll protokoll) {
        if (errors == null) return;
        for (ESMProtokollEntry e : errors) {
            try {
                // An entry that fails to write is reported with its text, and the loop moves on to
                // the next one.
                protokoll.write(e);
            } catch (Exception ex) {
                protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "writeErrorsToProtokoll",
                        ESMProtokoll.Kenn.PROG, "Fehler beim Schreiben ins Protokoll: " + e, ex);
            }
        }
    }


}
