/*
 * Android start-up and configuration singleton: init stores the Android version and, unless a
 * factory already exists with a status other than STOPPED or INSTALLING, loads the "application"
 * resource bundle and creates the productive factory. It then checks the database, which decides
 * the AppStatus, and loads the subscription ID and mobile-central flag from it. Most getters read
 * one init value through a GlobalDefinition dbInit*Holen call into a by-ref holder, whose starting
 * value is the result when nothing is read. The shared status field is changed by init,
 * checkDatabase, shutdown and setStatus, and several getters only work after init has filled
 * appConfig, protokoll and version.
 */
package de.syteria.androidutils.startup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.update.TerminalVersion;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefString;

import java.util.ResourceBundle;

public class ESMInitImpl extends ESMInit implements ESMInitAndroid
{
    /**
     * Filled in init; until then getProperty falls back to an empty string.
     */
    protected ResourceBundle appConfig = null; // properties des Programms
    private Resources resources = null;
    private String version;
    private String andoidversion;
    /**
     * Cached copy of the LOCAL_MobileZentraleSelected init value, so setMobileZentraleSelect can
     * skip the write when nothing changes.
     */
    private boolean mobileZentraleSelected = false;
    private ESMProtokoll protokoll;
    /**
     * Set by setAboID from LOCAL_AboID; stays 0 when the stored value cannot be parsed.
     */
    private long AboID = 0;
    /**
     * Starts as GeraeteId.INVALID and is loaded lazily by getGeraeteID.
     */
    private GeraeteId geraeteId;
    protected AppStatus status;
    /**
     * Log tag built in init from the factory's TAG plus the runtime class name, so it is null
     * before init.
     */
    protected static String mTAG;
    private SyteriaFactoryProductive factoryProductive;

    protected ESMInitImpl()
    {
        super();
        // Registers this object as the shared instance, which is what makes getInstanceImpl return
        // it on later calls.
        instance = this;
        geraeteId = GeraeteId.INVALID;
    }

    public static ESMInitImpl getInstanceImpl()
    {
        // Only the first call creates an object, because the constructor stores it in instance.
        if( instance == null )
            return new ESMInitImpl();

        return (ESMInitImpl) instance;
    }

    @Override
    public boolean init( Context ctx, String androidVersion )
    {
        // Serialises concurrent init calls on the shared instance so setup runs once at a time.
        synchronized ( instance )
        {
            andoidversion = androidVersion;

            // A factory that is already up and neither STOPPED nor INSTALLING means a repeated
            // call, so nothing is set up again.
            if ( SyteriaFactory.getInstance() != null && status != AppStatus.STOPPED && status != AppStatus.INSTALLING )
                return true;

            // INSTALLING is kept so that a restart during installation still counts as an
            // installation.
            if ( status != AppStatus.INSTALLING )
                status = AppStatus.STARTING;

            // Short-Cut
            Context appCtx = ctx.getApplicationContext();

            appConfig = ResourceBundle.getBundle("application");
            resources = appCtx.getResources();
            factoryProductive = new SyteriaFactoryProductive(appCtx);

            mTAG = SyteriaFactory.getInstance().TAG() + "_" + getClass().getSimpleName();
            SyteriaLogger.getLogger().e( mTAG, "SyteriaFactoryProductive fertig initialisiert.");

            // checkDatabase must come first: it sets the status and creates protokoll, which
            // setAboID uses to report a bad value.
            checkDatabase();
            setAboID();
            getismobileZentraleselectedfromDB();

            // Database errors are only copied into the protocol when the database is usable.
            if ( status != AppStatus.INSTALLING )
                ESMDBKlasseSQL.getInstance().writeErrorsToProtokoll( factoryProductive.getProtokoll() );

            try
            {
                PackageManager packMan = appCtx.getPackageManager();
                PackageInfo packInfo = packMan.getPackageInfo(appCtx.getPackageName(), 0);
                version = packInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // The version stays null in this case, and getProgversion passes it on as it is.
                protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "init", ESMProtokoll.Kenn.PROG,
                        "Kann Version nicht feststellen", ESMProtokoll.Typ.FEHLER, e);
            }
        }

        return true;
    }

    @Override
    public void checkDatabase()
    {
        try
        {
            // Status becomes RUNNING only when the database exists, the status was not INSTALLING
            // and the device ID is valid; every other case ends in INSTALLING.
            if( SyteriaFactory.getInstance().isDatabaseExisting() )
            {
                initProtocoll(); // Protokoll schreiben kann erst jetzt beginnen
                protokoll.write( ESMProtokoll.Stufe.LEVEL3, getClass(), ESMProtokoll.Kenn.PROG, "Datenbank ist OK",
                        ESMProtokoll.Typ.MELDUNG, null);

                if ( status != AppStatus.INSTALLING && areRechnerNamesOK() )
                    status = AppStatus.RUNNING;
                else
                    status = AppStatus.INSTALLING;
            }
            else
            {
                status = AppStatus.INSTALLING;
                SyteriaLogger.getLogger().w(mTAG, "Datanbank existiert nicht - Setze status=" + status );
            }
        }
        catch( IllegalStateException e )
        {
            // An IllegalStateException while checking moves the app to STOPPING.
            status = AppStatus.STOPPING;
        }
    }

    private void initProtocoll()
    {
        // The protocol level and place are read before the protocol object is fetched from the
        // factory.
        ESMProto.init(getMyProtstufe(), getMyProtplatz()); // damit protokoll geschrieben werden kann.
        protokoll = SyteriaFactory.getInstance().getProtokoll();
    }

    /**
     * Prüfung, ob die Geräte-ID dieses Geräts gültig ist
     */
    private boolean areRechnerNamesOK()
    {
        // getGeraeteID may load the ID from the init values if it is not yet valid.
        GeraeteId gid = ESMInit.getInstance().getGeraeteID();

        if ( ! gid.isValid() )
        {
            showErrorMsgAndProto( "Rechnername '" + gid + "' für dieses Gerät nicht korrekt!" );
            return false;
        }

        return true;
    }

    @Override
    public ESMProtokoll.Stufe getMyProtstufe()
    {
        final ByRefInteger intref = new ByRefInteger(-1);

        // The holder starts at -1, so that is what goes to Stufe.getById when the value cannot be
        // read.
        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_Protokollstufe, intref);

        return ESMProtokoll.Stufe.getById(intref.getValue());
    }

    @Override
    public String getMyProtplatz()
    {
        return "PPC";
    }

    private void showErrorMsgAndProto( String msg )
    {
        // Falls back to the logger when this runs before the protocol has been set up.
        if( protokoll != null )
            protokoll.write(ESMProtokoll.Stufe.IMMER, super.getClass(), ESMProtokoll.Kenn.PROG, msg,
                    ESMProtokoll.Typ.FEHLER, null);
        else
            SyteriaLogger.getLogger().e(mTAG, msg);
    }

    @Override
    public void setMobileZentraleSelect( boolean mobileZentraleSelect )
    {

        // Writes to the database only when the value changes, storing "1" or "0".
        if( mobileZentraleSelected != mobileZentraleSelect )
        {
            String mobzentsel = mobileZentraleSelect ? "1" : "0";
            GlobalDefinition.getInstance().dbInitWertSetzen("", InitKey.LOCAL_MobileZentraleSelected, mobzentsel,
                    0,0, ESMFormat.defaultMinTime(), false, true );
            mobileZentraleSelected = mobileZentraleSelect;
        }
    }

    @Override
    public boolean getFKDruckVerkaeufer()
    {
        final ByRefBoolean bref;

        bref = new ByRefBoolean(false);

        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.PPC_FKDruckVerkaeufer, bref);

        return bref.getValue();
    }

    @Override
    public void shutdown()
    {
        // An INSTALLING status is left alone through the whole shutdown; otherwise it moves to
        // STOPPING and, once the factory is closed, to STOPPED.
        if ( status != AppStatus.INSTALLING )
            status = AppStatus.STOPPING;

        factoryProductive.close();

        if ( status != AppStatus.INSTALLING )
            status = AppStatus.STOPPED;
    }

    @Override
    public boolean isInTestAnzeige()
    {
        final ByRefBoolean bref;

        bref = new ByRefBoolean(false);

        // While installing, no database read is done and the result is false.
        if ( status != AppStatus.INSTALLING )
            GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.PPC_TestAnzeige, bref);

        return bref.getValue();
    }

    @Override
    public boolean isInAnzeigeTelefon()
    {
        final ByRefBoolean bref;

        bref = new ByRefBoolean(false);

        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.PPC_AnzeigeTelefon, bref);

        return bref.getValue();
    }

    @Override
    public int getAnonymisierungZeit()
    {
        final ByRefInteger iref;

        iref = new ByRefInteger(0);

        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_AnonymisierungZeit, iref);

        return iref.getValue();
    }

    @Override
    public boolean getAnzeigeUnternBez()
    {
        final ByRefBoolean bref;

        bref = new ByRefBoolean(false);

        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.PPC_AnzeigeUnternBez, bref);

        return bref.getValue();
    }

    @Override
    public String getMobileZentraleUnternehmerGeraeteId()
    {
        return getGeraeteID().generateMobileZentraleGeraeteId();
    }

    @Override
    public void setStatus( AppStatus status )
    {
        this.status = status;
    }

    @Override
    public GeraeteId getGeraeteID()
    {
        // Reloads while the cached ID is INVALID or not valid; once a valid ID is cached, it is
        // returned without a database read.
        if( geraeteId == GeraeteId.INVALID || ! geraeteId.isValid() ) // nur, wenn noch nicht gefüllt
        {
            final ByRefString sref = new ByRefString(GeraeteId.INVALID.toString());

            // The cached ID is only replaced when the read succeeds, so a failed read keeps the
            // previous value.
            if ( GlobalDefinition.getInstance().dbInitStringHolen("", InitKey.PPC_GeraeteId, sref) )
                // nur bei Erfolg
                geraeteId = new GeraeteId(sref.getValue());
        }

        return geraeteId;
    }

    @Override
    public String getCommServerHost()
    {
        final ByRefString sref = new ByRefString("");

        GlobalDefinition.getInstance().dbInitStringHolen("", InitKey.LOCAL_CommServerHost, sref);

        return sref.getValue();
    }

    @Override
    public int getCommServerPort()
    {
        // Defaults to "0", so a missing value gives port 0; a stored value that is not numeric
        // makes Integer.parseInt throw NumberFormatException.
        final ByRefString sref = new ByRefString("0");

        GlobalDefinition.getInstance().dbInitStringHolen("", InitKey.LOCAL_CommServerPort, sref);
        return Integer.parseInt(sref.getValue());
    }

    @Override
    public String getVersionStr()
    {
        // Combines program name, version and subscription ID as "program/version (AboID)".
        return getProgramm() + "/" + getProgversion() + " (" + getAboID() + ")";
    }

    @Override
    public void setAboID()
    {
        final ByRefString sref;

        sref = new ByRefString("0");

        try
        {
            GlobalDefinition.getInstance().dbInitStringHolen("", InitKey.LOCAL_AboID, sref);
            // The stored text "null" is treated as 0 instead of failing the parse.
            if (sref.getValue().equals("null")) // "null" als Wert wird wie 0 behandelt
                sref.setValue("0");

            AboID = Long.parseLong(sref.getValue());
        }
        catch ( Exception e)
        {
            // On any failure AboID keeps its earlier value, starting at 0.
            protokoll.write( new ESMProtokollEntry.Build( ESMProtokoll.Stufe.IMMER, getClass(), "DeviceId" + sref + " ist kein Long-Wert!" )
                             .func("ESMInitAndroid.Init").exception(e).build() );
        }
    }

    @Override
    public long getAboID()
    {
        return AboID;
    }

    @Override
    public String getAndroidVersion()
    {
        return andoidversion;
    }

    @Override
    public String getProgramm()
    {
        return getProperty("de.esm.syteria.Programm");
    }

    @Override
    public boolean getdiffasttarif( String AsttarifB )
    {
        return true;
    }

    @Override
    public TerminalVersion getProgversion()
    {
        return new TerminalVersion(version);
    }

    public String getProperty( final String pKey)
    {
        String result = "";

        // Locked on the class so concurrent readers of the bundle are serialised.
        synchronized ( ESMInitImpl.class)
        {
            try
            {
                // A missing key or an appConfig not yet loaded by init ends up in the catch and
                // gives an empty string.
                result = appConfig.getString(pKey);
            }
            catch (Exception e)
            {
                return result;
            }
        }

        return result;
    }

    @Override
    public boolean isMobileZentrale()
    {
        final ByRefString sref = new ByRefString("");

        GlobalDefinition.getInstance().dbInitStringHolen("", InitKey.PPC_MobileZentrale, sref);
        GeraeteId gid = getGeraeteID();

        // The stored value is upper-cased with LOCALE before comparing it with this device's ID;
        // isumlauf makes the result true anyway.
        return sref.getValue().toUpperCase(LOCALE).equals(gid.toString()) || SyteriaFactory.isumlauf();
    }

    @Override
    public boolean isFreshInstallation()
    {
        final ByRefInteger iref = new ByRefInteger(-1);

        // Reads the port as an int with default -1, so a failed read or a negative port both mean
        // a fresh installation.
        return ! GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.LOCAL_CommServerPort, iref) || iref.getValue() < 0;
    }

    @Override
    public int isSecure()
    {
        final ByRefInteger iref = new ByRefInteger(0);

        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.LOCAL_IsSecure, iref);
        return iref.getValue();
    }

    @Override
    public void getismobileZentraleselectedfromDB()
    {
        final ByRefBoolean bref = new ByRefBoolean( false );
        // Loads the flag into the cache during init; afterwards isMobileZentraleSelected returns
        // the cache without a database read.
        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.LOCAL_MobileZentraleSelected, bref);

        mobileZentraleSelected = bref.getValue();
    }

    @Override
    public boolean isMobileZentraleSelected()
    {
        return mobileZentraleSelected;
    }

    @Override
    public boolean isGpsRequested()
    {
        final ByRefBoolean bref = new ByRefBoolean( false );
        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.PPC_mitGPS, bref);

        return bref.isTrue();
    }

    @Override
    public boolean isVorschauDetail()
    {
        final ByRefBoolean bref;

        bref = new ByRefBoolean( false );
        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.PPC_VorschauDetail, bref);

        return bref.isTrue();
    }

    /**
     * Nur abfragen, ob am Gerät Tarifdaten gewünscht sind
     * Returns boolean
     */
    @Override
    public boolean isMitTarifDaten()
    {
        final ByRefBoolean bref = new ByRefBoolean(false);
        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.PPC_Tarifdaten, bref);

        return bref.getValue();
    }

    /**
     * PPC_Fahrkartendruck aus den Init-Werten holen.
     * @return  der Wert des angefragten Init-Wertes.
     */
    @Override
    public int isMitFahrkartenDruck()
    {
        final ByRefInteger iref = new ByRefInteger(0);

        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_Fahrkartendruck, iref);
        return iref.getValue();
    }

    /**
     * PPC_FahrkartendruckVorZeit aus den Init-Werten holen.
     * @return  der Wert des angefragten Init-Wertes.
     */
    @Override
    public int getFahrkartendruckVorZeit()
    {
        // Defaults to 10 when the init value cannot be read.
        final ByRefInteger iref = new ByRefInteger(10);

        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_FahrkartendruckVorZeit, iref);

        return iref.getValue();
    }

    @Override
    public AppStatus getStatus()
    {
        return status;
    }

    /**
     * LOCAL_ZeigeGeloeschteAuftraege aus den Init-Werten holen.
     * @return  der Wert des angefragten Init-Wertes.
     */
    @Override
    public boolean zeigeGeloeschteAuftraege()
    {
        // Unlike the other flags, this one defaults to true.
        final ByRefBoolean bref = new ByRefBoolean(true);

        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.LOCAL_ZeigeGeloeschteAuftraege, bref);

        return bref.getValue();
    }

    public Resources getResources()
    {
        return resources;
    }

    @Override
    public String[] getVDVServerNames()
    {
        final ByRefString sref = new ByRefString("");

        GlobalDefinition.getInstance().dbInitStringHolen("", InitKey.LOCAL_VDV_SERVERNAMES, sref);

        // An empty setting splits into one empty name, so the array always has at least one
        // element.
        return sref.getValue().split(",");
    }

    @Override
    public int serverIndex(String serverName)
    {
        // A null or empty name selects the first server.
        if( serverName == null || serverName.isEmpty())
            return 0;

        String[] names = getVDVServerNames();

        for( int i = 0; i < names.length; i++ )
            if ( names[i].equals(serverName))
                return i;

        // An unknown name falls back to the last entry; for example, with "a,b,c" and the name "x"
        // the result is 2.
        return names.length-1;
    }
}
