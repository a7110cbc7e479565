/*
 * Writes log entries to logcat and, when a connection is available, as one row each in the
 * Protokoll table. init fills the static state: the logger, the connection, the configured level,
 * and the location, program and device id, cut to their length limits. Until init runs, log stays
 * null and no logcat output appears, though setConn can already supply a connection. Every public
 * write overload fills in defaults for the fields it does not take and ends in protokoll2_inDB.
 * protokoll2_inDB logs to logcat, applies the level filter, then builds and runs a single INSERT,
 * and only reports a failed insert to logcat.
 */
package de.syteria.androidutils.startup;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.ESMDBKlasse;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.util.Calendar;

/**
 * All state is static, so the configuration from the last init call applies to every caller in the
 * process.
 */
public final class ESMProto {
    /**
     * Connection used for the insert; while null, entries still reach logcat but no row is
     * written.
     */
    private static ESMDBKlasse conn = null;
    /**
     * Configured level; entries from this device whose level id is above this one's id skip the
     * table. It is IMMER until init replaces it.
     */
    private static ESMProtokoll.Stufe protstufe = ESMProtokoll.Stufe.IMMER;
    /**
     * Location stamped on entries by the overloads that do not take one; empty until init sets it.
     */
    private static String protplatz = "";
    private static String programm = "";
    /**
     * Device id stamped on entries by the shorter overloads; the level filter also compares each
     * entry's device id with this value to tell own entries from those of other devices.
     */
    private static String geraeteID = "";
    /**
     * Length caps: init cuts the program, device id and location, and protokoll2_inDB cuts the
     * class and method names, e.g. a 40-character class name keeps its first 30 characters.
     */
    private static final int MAX_LENGTH_Programm = 30;
    private static final int MAX_LENGTH_GeraeteID = 30;
    private static final int MAX_LENGTH_Protplatz = 5;
    private static final int MAX_LENGTH_FUNC = 30;
    private static final int MAX_LENGTH_KLASSE = 30;



    /**
     * Stays null until init; logToLogcat prints nothing while it is null.
     */
    private static SyteriaLogger log = null;

    /* constructor */
    private ESMProto(){};

    /**
     * Replaces the connection; passing null stops table writes while logcat output goes on.
     */
    @SuppressWarnings("UnusedDeclaration")
    static public void setConn(@SuppressWarnings("SameParameterValue") ESMDBKlasse conn) {
        ESMProto.conn = conn;
    }

    /**
     * Overwrites any connection set earlier by setConn, so setConn has to come after init to take
     * effect. protplatz must not be null since its length is read. The program and device id from
     * ESMInit are cut to 30 characters, e.g. a 35-character device id keeps its first 30.
     */
    @SuppressWarnings("UnusedDeclaration")
    static public void init(ESMProtokoll.Stufe protokollLevel, String protplatz){
        log = SyteriaLogger.getLogger();
        ESMProto.protstufe = protokollLevel;
        conn = SyteriaFactory.getInstance().getConn();
        ESMProto.protplatz = protplatz.length() > MAX_LENGTH_Protplatz ? protplatz.substring(0, MAX_LENGTH_Protplatz) : protplatz;
        programm = de.syteria.utils.init.ESMInit.getInstance().getProgramm();
        if(programm.length() > MAX_LENGTH_Programm){
            programm = programm.substring(0, MAX_LENGTH_Programm);
        }
        // The device id object's toString is what gets stored and later compared in the level
        // filter.
        geraeteID = de.syteria.utils.init.ESMInit.getInstance().getGeraeteID().toString();
        if(geraeteID.length() > MAX_LENGTH_GeraeteID){
            geraeteID = geraeteID.substring(0, MAX_LENGTH_GeraeteID);
        }
    }


    /**
     * Stores the value as given, without the 30-character cut that init applies; the level filter
     * compares entries' device ids against this value.
     */
    @SuppressWarnings("UnusedDeclaration")
    static public void setGeraeteID(String geraeteID) {
        ESMProto.geraeteID = geraeteID;
    }

    /**
     * Shortest form: typ MELDUNG, auftragPs 0, empty vdvServerID, zustand NICHTDEF, the current
     * time, and the stored device id, location and program.
     */
    static public void write(ESMProtokoll.Stufe level, Class<?> caller, String method, ESMProtokoll.Kenn kenn, CharSequence text, Throwable throwable) {
        protokoll2_inDB(level, caller, method, kenn, text, ESMProtokoll.Typ.MELDUNG, 0, "", ESMProtokoll.Zustand.NICHTDEF, geraeteID, ESMFormat.now(), protplatz, programm, throwable);
    }

    static public void write(ESMProtokoll.Stufe level, Class<?> caller, String method, ESMProtokoll.Kenn kenn, CharSequence text, ESMProtokoll.Typ typ, Throwable throwable) {
        protokoll2_inDB(level, caller, method, kenn, text, typ, 0, "", ESMProtokoll.Zustand.NICHTDEF, geraeteID, ESMFormat.now(), protplatz, programm, throwable);
    }

    /**
     * Same defaults with an empty method, so the logcat tag gets no method part and the function
     * column becomes -.
     */
    static public void write(ESMProtokoll.Stufe level, Class<?> caller, ESMProtokoll.Kenn kenn, CharSequence text, ESMProtokoll.Typ typ, Throwable throwable) {
        protokoll2_inDB(level, caller, "", kenn, text, typ, 0, "", ESMProtokoll.Zustand.NICHTDEF, geraeteID, ESMFormat.now(), protplatz, programm, throwable);
    }

    static public void write(ESMProtokoll.Stufe level,
                             Class<?> caller,
                             ESMProtokoll.Kenn kenn,
                             CharSequence text,
                             ESMProtokoll.Typ typ,
                             ByRefInteger auftragPs,
                             String vdvServerID,
                             Throwable throwable) {
        // Reads the holder's current value once; later changes to the holder do not affect this
        // entry.
        write(level, caller, kenn, text, typ, auftragPs.getValue(), vdvServerID, throwable);
    }

    static public void write(ESMProtokoll.Stufe level,
                             Class<?> caller,
                             ESMProtokoll.Kenn kenn,
                             CharSequence text,
                             ESMProtokoll.Typ typ,
                             int auftragPs,
                             String vdvServerID,
                             Throwable throwable) {
        protokoll2_inDB(level, caller, "", kenn, text, typ, auftragPs, vdvServerID, ESMProtokoll.Zustand.NICHTDEF, geraeteID, ESMFormat.now(), protplatz, programm, throwable);
    }

    static public void write(ESMProtokoll.Stufe level,
                             Class<?> caller,
                             String method,
                             ESMProtokoll.Kenn kenn,
                             CharSequence text,
                             ESMProtokoll.Typ typ,
                             int auftragPs,
                             String vdvServerID,
                             Throwable throwable) {
        protokoll2_inDB(level, caller, method, kenn, text, typ, auftragPs, vdvServerID, ESMProtokoll.Zustand.NICHTDEF, geraeteID, ESMFormat.now(), protplatz, programm, throwable);
    }

    /**
     * Lets the caller set zustand, while device id, time, location and program still come from the
     * static fields and the clock.
     */
    static public void write(ESMProtokoll.Stufe level,
                             Class<?> caller,
                             String method,
                             ESMProtokoll.Kenn kenn,
                             CharSequence text,
                             ESMProtokoll.Typ typ,
                             int auftragPs,
                             String vdvServerID,
                             ESMProtokoll.Zustand zustand,
                             Throwable throwable) {
        protokoll2_inDB(level, caller, method, kenn, text, typ, auftragPs, vdvServerID, zustand, geraeteID, ESMFormat.now(), protplatz, programm, throwable);
    }

    /**
     * Variant for entries with an explicit device id, timestamp, location and program; only the
     * device id is checked and cut here, and location and program are passed on without the limits
     * init applies.
     */
    static public void write(ESMProtokoll.Stufe level,
                             Class<?> caller,
                             String method,
                             ESMProtokoll.Kenn kenn,
                             CharSequence text,
                             ESMProtokoll.Typ typ,
                             int auftragPs,
                             String vdvServerID,
                             ESMProtokoll.Zustand zustand,
                             String geraeteID,
                             Calendar datum,
                             String protplatz,
                             String programm,
                             Exception exception) {
        // A null or empty device id falls back to the one from ESMInit rather than the stored
        // field; either way it is then cut to 30 characters, e.g. 35 characters become 30.
        if (null == geraeteID || geraeteID.isEmpty() ) {
            geraeteID = de.syteria.utils.init.ESMInit.getInstance().getGeraeteID().toString();
        }
        if (geraeteID.length() > MAX_LENGTH_GeraeteID) {
            geraeteID = geraeteID.substring(0, MAX_LENGTH_GeraeteID);
        }
        protokoll2_inDB(level, caller, method, kenn, text, typ, auftragPs, vdvServerID, zustand, geraeteID, datum, protplatz, programm, exception);
    }

    static public void write(ESMProtokoll.Stufe level,
                             Class<?> caller,
                             ESMProtokoll.Kenn kenn,
                             CharSequence text,
                             ESMProtokoll.Typ typ,
                             int auftragPs,
                             String vdvServerID,
                             ESMProtokoll.Zustand zustand,
                             Throwable throwable) {
        protokoll2_inDB(level, caller, "", kenn, text, typ, auftragPs, vdvServerID, zustand, geraeteID, ESMFormat.now(), protplatz, programm, throwable);
    }

    /**
     * Same handling as the variant above, but the method is always empty, so the function column
     * is -.
     */
    static public void write(ESMProtokoll.Stufe level,
                             Class<?> caller,
                             ESMProtokoll.Kenn kenn,
                             CharSequence text,
                             ESMProtokoll.Typ typ,
                             int auftragPs,
                             String vdvServerID,
                             ESMProtokoll.Zustand zustand,
                             String geraeteID,
                             Calendar datum,
                             String protplatz,
                             String programm,
                             Throwable throwable) {
        if (null == geraeteID || geraeteID.isEmpty() ) {
            geraeteID = de.syteria.utils.init.ESMInit.getInstance().getGeraeteID().toString();
        }
        if (geraeteID.length() > MAX_LENGTH_GeraeteID) {
            geraeteID = geraeteID.substring(0, MAX_LENGTH_GeraeteID);
        }
        protokoll2_inDB(level, caller, "", kenn, text, typ, auftragPs, vdvServerID, zustand, geraeteID, datum, protplatz, programm, throwable);
    }

    /**
     * Shared end point of all write overloads: builds the tag, logs to logcat, filters by level,
     * and inserts one row with the prepared column values.
     */
    private static void protokoll2_inDB(ESMProtokoll.Stufe level,
                                        Class<?> caller,
                                        String method,
                                        ESMProtokoll.Kenn kenn,
                                        CharSequence text,
                                        ESMProtokoll.Typ typ,
                                        int auftragPs,
                                        String vdvServerID,
                                        ESMProtokoll.Zustand zustand,
                                        String geraeteID,
                                        Calendar datum,
                                        String protplatz,
                                        String programm,
                                        Throwable exception) {


        // Without a factory instance nothing is logged at all, not even to logcat.
        if (de.syteria.utils.init.SyteriaFactory.getInstance() != null) {
            String mTag = buildMTagFromClassAndFuncname(caller, method);
            // Logcat output comes before the level filter, so with a logger set every entry
            // reaches logcat whatever its level. Only the table is filtered: with protstufe id 1,
            // an own entry with id 2 is dropped, while the same entry from another device id is
            // written.
            logToLogcat(level, mTag, text, exception);
            // entries of other devices are always written, own ones only up to the configured level
            if (level.getId() > protstufe.getId() && geraeteID.equals(ESMProto.geraeteID)) return;
            String sql;
            StringBuilder mErrMsg = new StringBuilder();
            // Without a connection the entry ends after its logcat output.
            if(null != conn){
                String function = buildFunctionName(method);
                // The message text is handled differently from the other strings: single quotes
                // are removed from it instead of doubled.
                String text1 = buildTextFromCharsequenceAndThrowable(text, exception, caller);
                String className = getClassName(caller);
                // Only the copy for the ProtKlasse column is cut; the logcat tag uses the full
                // class name.
                className = className.length() > MAX_LENGTH_KLASSE ? className.substring(0, MAX_LENGTH_KLASSE) : className;

                // auftragPs and the zustand, typ and level ids go in unquoted, and the date comes
                // preformatted from ESMFormat.datum2SQL.
                sql = "INSERT INTO Protokoll"
                        + " (ProtPlatz, ProtDatum, ProtKenn, AuftragPs, VdvServerId, ProtText, ProtProg, ProtStartStop, ProtDevice, ProtTyp, ProtKlasse, ProtSub,ProtStufe)"
                        + " Values ('" + escapeSql(protplatz) + "',"
                        + ESMFormat.datum2SQL(datum, DatumFormat.DatumZeit)   + ",'"
                        + kenn.toString() + "',"
                        + auftragPs + ",'"
                        + escapeSql(vdvServerID) + "','"
                        + text1 + "','"
                        + escapeSql(programm) + "',"
                        + zustand.getId() + ",'"
                        + escapeSql(geraeteID) + "',"
                        + typ.getId() + ",'"
                        + escapeSql(className) + "','"
                        + escapeSql(function) + "',"
                        + level.getId() + ")";

                // A failed insert is reported to logcat at IMMER with the admin text from the
                // error buffer followed by the entry text. It is not retried or thrown, and not
                // written to the table again, so it cannot recurse.
                if (DbFehlerEnum.noError != conn.Befehl(sql, mErrMsg)) {
                    logToLogcat(ESMProtokoll.Stufe.IMMER, buildMTagFromClassAndFuncname(caller, method), "!!! Fehler beim Protokoll !!!  - " + ESMFehler.returnAdminText(mErrMsg) + text1, null);
                }
            }
        }
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // A null value passes through as null, which the string concatenation of the insert turns
        // into the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Joins the factory TAG, the class name and, when non-empty, the method with underscores, e.g.
     * TAG App, class Reader and method open give App_Reader_open, and an empty method gives
     * App_Reader. The method is not shortened here.
     */
    private static String buildMTagFromClassAndFuncname(Class<?> caller, String func) {
        String className = getClassName(caller);
        return SyteriaFactory.getInstance().TAG() + "_" + className + (func != null && !func.isEmpty() ? "_" + func : "");
    }

    /**
     * Level picks the logger method: IMMER uses e, LEVEL1 w, LEVEL2 i, LEVEL3 d; any other level
     * prints nothing, as does a null logger. The throwable is passed on only when present.
     */
    private static void logToLogcat(ESMProtokoll.Stufe level, String mTag, CharSequence text, Throwable exception){
        if(log != null) {
            switch (level) {
                case IMMER:
                    if (exception == null) {
                        log.e(mTag, text.toString());
                    } else {
                        log.e(mTag, text.toString(), exception);
                    }
                    break;
                case LEVEL1:
                    if (exception == null) {
                        log.w(mTag, text.toString());
                    } else {
                        log.w(mTag, text.toString(), exception);
                    }
                    break;
                case LEVEL2:
                    if (exception == null) {
                        log.i(mTag, text.toString());
                    } else {
                        log.i(mTag, text.toString(), exception);
                    }
                    break;
                case LEVEL3:
                    if (exception == null) {
                        log.d(mTag, text.toString());
                    } else {
                        log.d(mTag, text.toString(), exception);
                    }
                    break;
            }
        }
    }

    /**
     * A null or blank method becomes -, anything else is cut to 30 characters. The blank check
     * trims, but the stored value keeps its spaces.
     */
    private static String buildFunctionName(String method) {
        String function = "-";
        if(method != null && !method.trim().isEmpty()){
            function = method.length() > MAX_LENGTH_FUNC ? method.substring(0, MAX_LENGTH_FUNC) : method;
        }
        return function;
    }

    /**
     * With a throwable, appends the message block and, on its own line, the stack trace that
     * ESMFehler.getRelevantStacktrace picks for the caller; a null or empty trace adds nothing.
     */
    private static String buildTextFromCharsequenceAndThrowable(CharSequence text, Throwable exception, Class<?> caller) {
        StringBuilder finalblock = new StringBuilder(text);
        if(exception != null){
            finalblock.append(buildMessageStringFromThrowable(exception));
            String stackTrace = ESMFehler.getRelevantStacktrace(exception, caller);
            if(stackTrace != null && !stackTrace.isEmpty()){
                finalblock.append("\n");
                finalblock.append(stackTrace);
            }
        }
        // Single quotes are dropped rather than doubled, so the text stays inside its SQL literal,
        // e.g. it's fine becomes its fine.
        return finalblock.toString().replace("'", "");
    }

    /**
     * Anonymous classes have an empty simple name, so the part of the binary name after the last
     * dot is used instead, e.g. a.b.Outer$1 gives Outer$1.
     */
    private static String getClassName(Class<?> clazz){
        String className = clazz.getSimpleName();
        if(className.isEmpty()){
            String name = clazz.getName();
            className = (name.substring(name.lastIndexOf(".")+1));
        }
        return className;
    }

    /**
     * Builds AppStatus=<ESMInit status>; then the throwable's toString, then on new lines its
     * localized message (or its plain message if that is null) and the same for its direct cause;
     * deeper causes are left out. For example, an IOException with message gone and no cause gives
     * the status part, java.io.IOException: gone, and a line gone.
     */
    private static String buildMessageStringFromThrowable(Throwable exception) {
        StringBuilder ret = new StringBuilder();
        ret.append("AppStatus=");
        ret.append(de.syteria.utils.init.ESMInit.getInstance().getStatus());
        ret.append("; ");
        ret.append(exception.toString());
        if(exception.getLocalizedMessage() != null) {
            ret.append("\n");
            ret.append(exception.getLocalizedMessage());
        } else if (exception.getMessage() != null) {
            ret.append("\n");
            ret.append(exception.getMessage());
        }
        if(exception.getCause() != null && exception.getCause().getLocalizedMessage() != null) {
            ret.append("\n");
            ret.append(exception.getCause().getLocalizedMessage());
        } else if (exception.getCause() != null && exception.getCause().getMessage() != null) {
            ret.append("\n");
            ret.append(exception.getCause().getMessage());
        }
        return ret.toString();
    }


    /**
     * Same as the first overload but with an empty method, so the tag has no method part and the
     * function column is -.
     */
    static public void write(
                      ESMProtokoll.Stufe protokollLevel,
                      Class<?> caller,
                      ESMProtokoll.Kenn kenn,
                      CharSequence text,
                      Throwable throwable) {
        protokoll2_inDB(protokollLevel, caller, "", kenn, text, ESMProtokoll.Typ.MELDUNG, 0, "", ESMProtokoll.Zustand.NICHTDEF, geraeteID, ESMFormat.now(), protplatz, programm, throwable);
    }
}
