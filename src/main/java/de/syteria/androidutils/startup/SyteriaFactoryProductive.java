/*
 * Builds the production SyteriaFactory on Android. The constructor takes over the shared instance,
 * reads the app version code, and sets up the protocol wrapper, the initial status, the SQL
 * database helper, the persister factory and the signal manager. Database work goes through a new
 * ESMDBKlasseInstance created on each call to open, insertfast, getCompiledStatement or getConn,
 * and timer flags are delegated to TimerManager. close() tears these parts down and points the
 * shared instance at DUMMY_FACTORY, which answers database reads with errors and forwards lookups
 * back to this object. A SyteriaFactoryProductive constructed later takes the instance over again.
 */
package de.syteria.androidutils.startup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Xml;

import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.db.persister.PersisterFactoryProductive;
import de.syteria.androidutils.service.TimerManager;
import de.syteria.androidutils.signal.SignalManagerImplAndroid;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.SyteriaStatement;
import de.syteria.utils.db.ESMDBKlasse;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.error.ResponseFehlerAnalyser;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.http.ESMServiceSingleton;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMDBTransaction;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.Status;
import de.syteria.utils.update.TerminalUpdate;
import de.syteria.utils.update.TerminalVersion;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.net.SocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Diese Klasse enthält Methoden, die nur auf der produktiven Umgebung laufen dürfen.
 */
public class SyteriaFactoryProductive extends SyteriaFactory {

    /**
     * Exact number of user tables that isDatabaseExisting requires; any other count, higher or
     * lower, makes the database count as incorrect.
     */
    private static final int EXPECTED_TABLE_COUNT = 36;
    /**
     * Context passed to the constructor; it is used for database paths and for every
     * ESMDBKlasseInstance created here. It stays null if the constructor did not take over the
     * shared instance.
     */
    protected Context applicationContext;

    /**
     * Android-Implementierung von {@link de.syteria.utils.init.SignalManager}; auch die
     * Dummy-Factory liefert diese Instanz.
     */
    private SignalManagerImplAndroid signalManagerImplAndroid;
    private PersisterFactoryProductive persisterFactory;
    /**
     * Read by the constructor and passed to SignalManagerImplAndroid, so it must be assigned
     * before the factory is built; reassigning it later does not reach an existing signal manager.
     */
    public static Class<? extends SyteriaPausableActivity> activityToStart;
    /**
     * Empty until the constructor builds it from TAG() and the class name, so the constructor's
     * first log line uses the empty tag.
     */
    private String mTag = "";
    /**
     * Stays 0 when the package lookup fails or when the constructor skips its setup.
     */
    private int versionCode;

    private EsmProtoWrapper prot;

    /**
     * Created on the first getTerminalUpdate call and reused afterwards.
     */
    private TerminalUpdate terminalUpdateProductive = null;

    /**
     * Fallback factory installed by close(). Its reader and its transaction report notOK.
     * insertfast reports noError without writing, the timer flags are empty and changes to them
     * are ignored, and execute drops the Runnable. getESMService, getCompiledStatement, getConn,
     * getDbName, getProtokoll and getSignalManager forward to the enclosing factory and its
     * context.
     */
    private final SyteriaFactory DUMMY_FACTORY = new SyteriaFactory() {

        @Override
        public ESMService getESMService() {
            return SyteriaFactoryProductive.this.getESMService();
        }

        @Override
        public ESMDataReader open(CharSequence sql, StringBuilder mInfo) {
            return new ESMDataReader() {

                @Override
                public DbFehlerEnum getLetzterFehler() {
                    // Each call appends the text returned by ESMFehler.write to the caller's info
                    // buffer, so repeated checks add repeated entries.
                    mInfo.append(ESMFehler
                            .write("SyteriaFactoryProductive_ESMDataReader",
                                    "getLetzterFehler",
                                    new Exception(
                                            "Befehl wurde auf Dummy-Factory ausgeführt"),
                                    "Keine Datenbank", 0));

                    return DbFehlerEnum.notOK;
                }

                @Override
                public DbFehlerEnum read() {
                    return DbFehlerEnum.notOK;
                }

                @Override
                public void close() {
                }

                @Override
                public void rowCounterReset() {
                }

                @Override
                public boolean setRowCounter(int val) {
                    return false;
                }

                @Override
                public long getLong(String sVarname) {
                    return 0;
                }

                @Override
                public int getInt(String sVarname) {
                    return 0;
                }

                @Override
                public Calendar getDate(String sVarname) {
                    return null;
                }

                @Override
                public double getDouble(String sVarname) {
                    return 0;
                }

                @Override
                public Exception getLetzteException() {
                    return null;
                }

                @Override
                public String getString(String sVarname) {
                    return null;
                }

                @Override
                public int getRowCounter() {
                    return 0;
                }

                @Override
                public int getCount() {
                    return 0;
                }

                @Override
                public boolean isNull(String columnName) {
                    return false;
                }

            };
        }

        @Override
        public SyteriaStatement getCompiledStatement(String s) {
            return SyteriaFactoryProductive.this.getCompiledStatement(s);
        }

        @Override
        public ESMDBKlasse getConn() {
            return SyteriaFactoryProductive.this.getConn();
        }

        @Override
        public String getDbName() {
            return SyteriaFactoryProductive.this.getDbName();
        }

        @Override
        public ESMDBTransaction startTransaction(ESMProtokoll.Stufe stufe) {
            return new ESMDBTransaction() {

                @Override
                public DbFehlerEnum execute(String sql) {
                    return DbFehlerEnum.notOK;
                }

                @Override
                public void setSuccessfull(boolean isOK) {
                }

            };
        }

        @Override
        public DbFehlerEnum insertfast(String sql, Map<String, Map<String, String>> syteriaRowList) {
            return DbFehlerEnum.noError;
        }

        @Override
        public boolean isEmulator() {
            return true;
        }

        @Override
        public ESMProtokoll getProtokoll() {
            return SyteriaFactoryProductive.this.getProtokoll();
        }

        @Override
        public SignalManager getSignalManager() {
            return SyteriaFactoryProductive.this.getSignalManager();
        }

        @Override
        public int getVersionCode() {
            return 0;
        }

        @Override
        public Collection<TimerFlag> getTimerFlags() {
            return new ArrayList<TimerFlag>();
        }

        @Override
        public void addTimerFlag(TimerFlag flag) {
        }

        @Override
        public void removeTimerFlag(TimerFlag flag) {
        }

        @Override
        public boolean isDatabaseExisting() {
            return false;
        }

        @Override
        public Date getNow() {
            return new Date();
        }

        @Override
        public XmlSerializer getXmlSerializer() {
            return Xml.newSerializer();
        }

        @Override
        public XmlPullParser getXmlPullParser() {
            return Xml.newPullParser();
        }

        @Override
        public void execute(Runnable action) {
        }

        @Override
        public boolean isProductiveSystem() {
            return true;
        }

        @Override
        public String getProgname() {
            return "";
        }

        @Override
        public TerminalUpdate getTerminalUpdate(DienstKennung kennung)
                throws IOException, URISyntaxException {
            // Update source built with empty URL and version text; getUpdateUrl returns a fixed
            // local address.
            return new TerminalUpdate("", kennung) {

                @Override
                public TerminalVersion getUpdateVersionNumber() {
                    return new TerminalVersion("");
                }

                @Override
                public URL getUpdateUrl() throws IOException {
                    return new URL("http://localhost");
                }
            };
        }

        @Override
        public void close() {
        }

        @Override
        public SocketFactory getSocketFactory() {
            return SocketFactory.getDefault();
        }
    };

    /**
     * Takes over the shared instance only when none exists, when the fallback is installed, or
     * when the app status is not RUNNING. Otherwise the object is built with its fields left
     * unset, and the existing instance is kept. Example: a second construction while the app is
     * RUNNING under a productive instance leaves instance untouched.
     */
    SyteriaFactoryProductive(Context context) {
        SyteriaLogger logger = SyteriaLogger.getLogger();
        logger.i(mTag, "Initialisiere " + this.getClass().getSimpleName());
        mTag = TAG() + "_" + this.getClass().getSimpleName();
        if (instance == DUMMY_FACTORY) {
            logger.i(mTag, "Dummy Factory wieder ersetzt!");
        }
        if (instance == null || instance == DUMMY_FACTORY || ESMInit.getInstance()
                .getStatus() != AppStatus.RUNNING) {
            applicationContext = context;
            // Assigned before the remaining setup, so the shared instance already points here if a
            // later step throws.
            instance = this;
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);

                // API level 28 and later report a long version code, and the int cast keeps only
                // its low 32 bits; older levels read the int field directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    versionCode = (int) pinfo.getLongVersionCode();
                } else {
                    versionCode = pinfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Versionsnummer bleibt 0
            }
            prot = new EsmProtoWrapper();
            logger.e(mTag, "Logger und Proto fertig!");
            // The status must exist here because ResponseFehlerAnalyser.init receives it at the
            // end of this block.
            status = getInitStatus().build();

            ESMDBKlasseSQL.init(applicationContext);
            this.persisterFactory = new PersisterFactoryProductive();

            signalManagerImplAndroid = new SignalManagerImplAndroid(context, activityToStart);
            signalManagerImplAndroid.setNotificationManager((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

            ResponseFehlerAnalyser.init(status);
        }

    }

    /**
     * Assigns the static TAG inherited from SyteriaFactory, so the change affects every factory;
     * the mTag of an existing instance is not recomputed.
     */
    public static void setTag(String tag) {
        TAG = tag;

    }

    private Status.Builder getInitStatus() {
        // Starting flags before any real check: background is red, printer is yellow, all others
        // are green, and the last data update is ESMFormat.defaultMinTime().
        return new Status.Builder()
                .gpsStatus(StatusFlag.GREEN)
                .internetStatus(StatusFlag.GREEN)
                .terminalBackgroundStatus(StatusFlag.RED)
                .bluetooth(StatusFlag.GREEN)
                .printer(StatusFlag.YELLOW)
                .printout(StatusFlag.GREEN)
                .lastDataUpdate(ESMFormat.defaultMinTime().getTime());
    }

    /**
     * see {@link de.syteria.utils.init.SyteriaFactory#getXmlPullParser}
     */
    @Override
    public XmlPullParser getXmlPullParser() {
        return Xml.newPullParser();
    }

    /**
     * see {@link de.syteria.utils.init.SyteriaFactory#getXmlSerializer}
     */
    @Override
    public XmlSerializer getXmlSerializer() {
        return Xml.newSerializer();
    }

    /**
     * see {@link de.syteria.utils.init.SyteriaFactory#getSocketFactory}
     */
    @Override
    public SocketFactory getSocketFactory() {
        return SocketFactory.getDefault();
    }

    /**
     * Liefert bei IllegalStateException eine Dummy-Klasse, die keine SQL-Befehle ausführt.
     */
    @Override
    public ESMDBKlasse getConn() {
        // The exception is captured by the fallback below, so each Befehl call there logs the
        // original cause together with the SQL it did not run.
        try {
            final ESMDBKlasseInstance inst = new ESMDBKlasseInstance(applicationContext);
            return inst;
        } catch (final IllegalStateException e) {
            return new ESMDBKlasse() {

                @Override
                public void deleteDbOnError() {
                }

                @Override
                public DbFehlerEnum Befehl(CharSequence sql, StringBuilder Fehler) {
                    ESMFehler.write("SyteriaFactoryProductive", "getConn", e,
                            "Benutze Dummy Klasse! Sql nicht ausgeführt: " + sql, -1);
                    return DbFehlerEnum.notOK;
                }
            };

        }
    }

    @Override
    public void close() {
        // Shutdown order is signals first, then persisters, then the SQL helper; an
        // IllegalStateException from the helper, as on a repeated close, is only logged.
        signalManagerImplAndroid.shutdown();
        persisterFactory.close();
        try {
            ESMDBKlasseSQL.getInstance().close();
        } catch (IllegalStateException e) {
            SyteriaLogger.getLogger().e(mTag, "close schon mal aufgerufen?", e);
        }

        status = null;
        // From here on the dummy answers until a new SyteriaFactoryProductive replaces it, which the
        // constructor allows.
        instance = DUMMY_FACTORY;
    }

    @Override
    public synchronized boolean isDatabaseExisting() {
        boolean bExist = false;
        int tableCount = 0;
        ESMDataReader read;
        try {
            // Opens the writable database before the file check; an SQLiteException from it goes
            // to the handler, and the method then returns false.
            ESMDBKlasseSQL.getInstance().getWritableDatabase();
            String dbname = getDbName();
            File path = applicationContext.getDatabasePath(dbname);
            bExist = path.exists();
            if (bExist) {
                // sqlite_sequence and android_metadata are excluded because SQLite and Android
                // create them outside the schema's own tables.
                read = open(
                        "select count(*) as count from sqlite_master where type='table' AND name <> 'sqlite_sequence' AND name <> 'android_metadata'",
                        new StringBuilder());
                if (read.getLetzterFehler() == DbFehlerEnum.noError
                        && read.read() == DbFehlerEnum.noError) {
                    tableCount = read.getInt("count");
                    // Example: 36 tables keep bExist true; 35 or 37 turn it false and lead to the
                    // exception below.
                    bExist = tableCount == EXPECTED_TABLE_COUNT;
                }
                if (!bExist) {
                    SyteriaLogger.getLogger().w(mTag,
                            "Datanbank inkorrekt! Erwartete Tabellenzahl: "
                                    + EXPECTED_TABLE_COUNT
                                    + "; Aktuelle Tabellenzahl: " + tableCount);
                    StringBuilder sb = new StringBuilder();
                    Cursor c = ESMDBKlasseSQL.getInstance().getWritableDatabase().rawQuery("PRAGMA integrity_check", null);
                    DatabaseUtils.dumpCursor(c, sb);
                    c.close();
                    // The reader is closed before throwing, because the close after this block is
                    // then skipped.
                    read.close();
                    throw new IllegalStateException(
                            "Datanbank inkorrekt! Erwartete Tabellenzahl: "
                                    + EXPECTED_TABLE_COUNT
                                    + "; Aktuelle Tabellenzahl: " + tableCount);
                }
                read.close();
            }

        } catch (SQLiteException e) {
            SyteriaLogger.getLogger().w(mTag, "Datanbank existiert nicht!", e);
        }

        return bExist;
    }

    @Override
    public String getDbName() {
        // The name comes from the DatabaseName property; isDatabaseExisting uses it to locate the
        // database file.
        String dbname = ESMInitImpl.getInstanceImpl()
                .getProperty("DatabaseName");
        return dbname;
    }

    @Override
    public ESMDataReader open(CharSequence sql, StringBuilder mInfo) {
        // Each call uses a new instance, and the returned reader is left open; the caller closes
        // it, as isDatabaseExisting does.
        ESMDBKlasseInstance inst = new ESMDBKlasseInstance(applicationContext);
        ESMDataReaderImpl read = new ESMDataReaderImpl();
        read.open(inst.getReadableDatabase(), sql, mInfo);
        return read;
    }

    @Override
    public DbFehlerEnum insertfast(String sql,
                                   Map<String, Map<String, String>> syteriaRowList) {
        ESMDBKlasseInstance inst = new ESMDBKlasseInstance(applicationContext);
        ESMDataReaderImpl read = new ESMDataReaderImpl();
        // The result is the reader's last error, so the caller gets the status of the bulk insert.
        read.insertfast(inst.getReadableDatabase(), sql, syteriaRowList);
        return read.getLetzterFehler();
    }

    @Override
    public ESMProtokoll getProtokoll() {
        return this.prot;
    }

    @Override
    public void removeTimerFlag(TimerFlag flag) {
        TimerManager.removeTimerFlag(flag);
    }

    @Override
    public void addTimerFlag(TimerFlag flag) {
        TimerManager.addTimerFlag(flag);
    }

    @Override
    public Collection<TimerFlag> getTimerFlags() {
        return TimerManager.getTimerFlagEnumset();
    }

    @Override
    public SyteriaStatement getCompiledStatement(String s) {
        // The statement is compiled on the writable database and owned by the returned wrapper;
        // closing the wrapper closes it.
        ESMDBKlasseInstance inst = new ESMDBKlasseInstance(applicationContext);
        SQLiteStatement ss = inst.getWriteableDatabase().compileStatement(s);
        return new SyteriaAndroidSqliteStatement(ss);
    }

    @Override
    public ESMService getESMService() {
        return ESMServiceSingleton.getInstance();
    }

    @Override
    public SignalManager getSignalManager() {
        return signalManagerImplAndroid;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public Date getNow() {
        return new Date();
    }

    @Override
    public void execute(Runnable action) {
        // Always throws; the message includes the current value of executeRunnablesinFactory().
        throw new UnsupportedOperationException(
                "execute ist in " + getClass().getSimpleName()
                        + " nicht unterstützt. executeRunnablesinFactory()=" + executeRunnablesinFactory());
    }

    @Override
    public TerminalUpdate getTerminalUpdate(DienstKennung kennung) throws IOException, URISyntaxException {
        // Built once from the TerminalUpdateUrl property and the first kennung; later calls return
        // that object even when they pass a different kennung.
        if (terminalUpdateProductive == null) {
            terminalUpdateProductive = new TerminalUpdate(
                    ESMInitImpl.getInstanceImpl().getProperty(
                            "TerminalUpdateUrl"), kennung);
        }
        return terminalUpdateProductive;
    }

    @Override
    public boolean isProductiveSystem() {
        // Follows the ABI check in isEmulator, so an x86 device counts as non-productive.
        return !isEmulator();
    }

    @Override
    public String getProgname() {
        // The checks run in this order and the first match picks the name; the plain terminal name
        // is the default when none matches.
        if (SyteriaFactory.isoedi()) {
            return "Ödibus";
        } else if (SyteriaFactory.iscomdis()) {
            return "COMDIS";
        } else if (ESMInit.getInstance().isMobileZentrale()) {
            return "SyteriaTerminal (mobile Zentrale)";
        } else {
            return "SyteriaTerminal";
        }
    }

    @Override
    public boolean isEmulator() {
        // Only the first, preferred ABI is checked: "x86" or "x86_64" gives true, and "arm64-v8a"
        // gives false.
        return Build.SUPPORTED_ABIS[0].startsWith("x86");
    }

    @Override
    public ESMDBTransaction startTransaction(ESMProtokoll.Stufe stufe) {
        return null;
    }

}
