/*
 * Declares the settings an application variant must supply, such as version, VDV server names,
 * logging level, device id, ticket printing and communication server. It also holds one shared
 * instance behind a static accessor. No setter exists here: a subclass assigns the protected
 * field, and until then getInstance returns null.
 */
package de.syteria.utils.init;

import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.update.TerminalVersion;

import java.util.Locale;

/**
 * Initialisierung der Settings und wichtiger Parameter
 *
 */
public abstract class ESMInit {
    /**
     * These are HTTP request values: the body content type, the request method and the protocol
     * version.
     */
    public static final String CONTENTTYPE = "text/xml";
    public static final String METHODE = "POST";
    public static final String PROTOKOLL = "HTTP/1.1";
    /**
     * Locale für SQL Abfragen
     */
    public static final Locale LOCALE = Locale.GERMANY;

    /**
     * GeraeteId.generateMobileZentraleGeraeteId dereferences this through getInstance without a
     * null check, so it must be assigned before such callers run.
     */
    protected static ESMInit instance;
    /**
     * This returns whatever the field holds, with no lazy creation. GlobalDefinition.getInstance,
     * by contrast, creates its instance on first use.
     */
    public static ESMInit getInstance() {
        return instance;
    }

    public abstract String getVersionStr();

    public abstract String[] getVDVServerNames();

    public abstract int getAnonymisierungZeit();

    public abstract boolean getFKDruckVerkaeufer();

    public abstract ESMProtokoll.Stufe getMyProtstufe();

    public abstract String getProgramm();

    public abstract TerminalVersion getProgversion();

    public abstract String getMyProtplatz();

    public abstract String getAndroidVersion();

    public abstract AppStatus getStatus();

    public abstract boolean isGpsRequested();

    public abstract boolean isVorschauDetail();

    public abstract boolean zeigeGeloeschteAuftraege();

    public abstract boolean isMobileZentraleSelected();

    public abstract void setAboID();

    public abstract long getAboID();

    public abstract boolean isFreshInstallation();

    public abstract GeraeteId getGeraeteID();

    public abstract void setMobileZentraleSelect(boolean mobileZentraleSelect);

    public abstract int getFahrkartendruckVorZeit();

    public abstract boolean isInAnzeigeTelefon();

    public abstract int serverIndex(String servername);

    public abstract int  isMitFahrkartenDruck();

    public abstract String getMobileZentraleUnternehmerGeraeteId();

    public abstract int  isSecure();

    public abstract void getismobileZentraleselectedfromDB();

    public abstract boolean isMobileZentrale() ;

    public abstract boolean getAnzeigeUnternBez();

    public abstract boolean isInTestAnzeige();

    public abstract boolean getdiffasttarif(final String segment2);

    public abstract boolean isMitTarifDaten();

    public abstract String getCommServerHost();

    public abstract int getCommServerPort();
}
