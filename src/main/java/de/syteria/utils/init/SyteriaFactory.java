/*
 * Central abstract access point for an application variant, exposing a shared instance and the
 * database, logging, XML, socket, timer, signal manager and terminal update services. The static
 * TAG drives variant checks such as isoedi and iscomdis. isumlauf instead reads the Init table
 * through GlobalDefinition, which calls back into getInstance for getDbName and open, so the
 * instance must be set first. A subclass must assign status before getStatusObject is called, or
 * that call throws.
 */
package de.syteria.utils.init;

import de.syteria.utils.db.SyteriaStatement;
import de.syteria.utils.db.ESMDBKlasse;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.Status;
import de.syteria.utils.update.TerminalUpdate;
import de.syteria.utils.vbhelper.ByRefString;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.net.SocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class SyteriaFactory {
    protected static final String DBNAMEProperty = "DatabaseName";
    public static final String TerminalUpdateProperty = "TerminalUpdateUrl";
    /**
     * This starts empty, so isoedi and iscomdis return false until it is changed. SignalManager
     * copies TAG() into its own tag once when that class loads, so later changes do not reach it.
     */
    protected static String TAG = "";
    /**
     * This is passed to Charset.forName for the charset field. ISO-8859-1 uses one byte per
     * character, so text outside Latin-1 cannot be encoded with it.
     */
    private static final String CHARSET = "iso-8859-1";

    public final Charset getCharset() {
        return charset;
    }

    /**
     * The zone is looked up by ID on each call. It applies German daylight saving whatever the JVM
     * default zone is.
     */
    public final TimeZone getTimeZone() {
        return TimeZone.getTimeZone("Europe/Berlin");
    }

    public final Status getStatusObject() {
        if (null != status) {
            return status;
        }
        throw new IllegalStateException("Status Object nicht initialisiert!!!");
    }

    /**
     * ISOEDI-Version
     *
     * @return true, wenn der TAG "AAÖ" ist
     */
    public static boolean isoedi() {
        return TAG.equals("AAÖ");
    }

    /**
     * Comdis-Version
     *
     * @return true, wenn der TAG "ACT" ist
     */
    public static boolean iscomdis() {
        return TAG.equals("ACT");
    }

    /**
     * Umlauf-Terminal
     *
     * @return true, wenn die Geräte-Id in der Init-Tabelle "???" enthält
     */
    public static boolean isumlauf() {
        // Reads the Init table on every call. If the lookup fails, strVal stays empty and the
        // result is false. It needs SyteriaFactory.getInstance() to be set, because the lookup calls
        // getDbName() and open() on it.
        ByRefString strVal = new ByRefString("");
        GlobalDefinition.getInstance().dbInitStringHolen("", InitKey.PPC_GeraeteId, strVal);
        return strVal.contains("???");
    }

    public abstract Date getNow();

    public abstract String getDbName();

    public abstract boolean isProductiveSystem();

    public abstract String getProgname();

    public String TAG() {
        return TAG;
    }

    public abstract int getVersionCode();

    public abstract boolean isEmulator();

    public abstract boolean isDatabaseExisting();

    public abstract ESMService getESMService();

    public abstract XmlPullParser getXmlPullParser();

    public abstract XmlSerializer getXmlSerializer();

    public abstract SocketFactory getSocketFactory();

    protected Charset charset = Charset.forName(CHARSET);

    protected Status status;

    public abstract void execute(Runnable command);

    public abstract void close();

    /**
     * GlobalDefinition calls getLetzterFehler and close on the returned reader without a null
     * check, so implementations must return a reader even when opening fails.
     */
    public abstract ESMDataReader open(CharSequence sql, StringBuilder error);

    /**
     * getInstance reads this without a null check, so a subclass must assign it before
     * SignalManager loads or isumlauf runs.
     */
    protected static SyteriaFactory instance;

    public static SyteriaFactory getInstance() {
        return instance;
    }

    public abstract DbFehlerEnum insertfast(String tabelle, Map<String, Map<String, String>> mapInsert);

    public abstract ESMDBKlasse getConn();

    public abstract ESMDBTransaction startTransaction(ESMProtokoll.Stufe stufe);

    public abstract ESMProtokoll getProtokoll();

    public abstract void addTimerFlag(TimerFlag timer);

    public abstract void removeTimerFlag(TimerFlag timer);

    public boolean executeRunnablesinFactory() {
        return false;
    }

    public abstract TerminalUpdate getTerminalUpdate(DienstKennung neu) throws IOException, URISyntaxException;

    public abstract Collection<TimerFlag> getTimerFlags();

    public abstract SignalManager getSignalManager();

    public abstract SyteriaStatement getCompiledStatement(String sql);
}
