/*
 * Records arrival and departure times at stops while an order is executed, driven by position
 * events. startPointSearch resets the current stop and gives the helper the list of expected
 * points. Each newOrtung with AUF_HST marks arrival at the point the helper accepts for the
 * current time and position. HST_VERLASSEN marks departure from the stop remembered at the last
 * arrival. currentAusfData links an arrival to its departure; each change is persisted and
 * reported through the signal manager's execution channel.
 */
package de.syteria.androidutils.service.gps;

import de.syteria.gps.gps_mobile.GpsManager;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.GpsPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.esmobjects.AusfDataPoint;
import de.syteria.utils.gps.GpsHelper;
import de.syteria.utils.gps.signal.Ortung;
import de.syteria.utils.gps.signal.OrtungListener;
import de.syteria.utils.gps.signal.OrtungStatus;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.AbstractActivityListener;

import java.util.Calendar;
import java.util.Collection;

/**
 * Steuerung der Auftragsausführung. Wartet auf newOrtung() Aufrufe, mit
 * OrtungStatus == OrtungStatus.AUF_HST, bzw. OrtungStatus.HST_VERLASSEN.
 */
public class GpsAusfManager extends AbstractActivityListener implements
        OrtungListener
{
    /**
     * This manager is optional; while it is null, isGpsAktiviert reports false.
     */
    private GpsManager gpsManager;

    private final GpsPersister gpsPersister = PersisterFactory.getInstance().getGpsPersister();
    private final ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();
    private final GpsHelper helper = new GpsHelper();

    /**
     * This is the stop entered last. It is null before the first arrival, after each departure and
     * after every startPointSearch.
     */
    private AusfDataPoint currentAusfData;

    protected DienstKennung dienst;

    public void startPointSearch(Collection<? extends AusfDataPoint> ausfOrtList)
    {
        // The stop is cleared so that a departure event arriving before the first arrival on the
        // new list is logged as an error, rather than closing a stop from the previous list.
        currentAusfData = null;
        helper.setAusfData(ausfOrtList);
    }

    @Override
    public void newOrtung(Ortung ortung)
    {
        Calendar jetzt = getCurrentTime();

        if (ortung.getStatus() == OrtungStatus.AUF_HST)
        {
            // The helper chooses the point from both the current time and the reported position.
            AusfDataPoint validData = helper.getValidAusfData(jetzt, ortung.getPoint());
            if (validData == null)
            {
                protokoll.write(
                        ESMProtokoll.Stufe.IMMER, getClass(), "newOrtung",
                        ESMProtokoll.Kenn.GPS, "OrtungStatus.AUF_HST, aber validAusfData==null; Ortung=" + ortung + " - Abbruch", ESMProtokoll.Typ.FEHLER,
                        null);
                // This leaves currentAusfData unchanged and sends no signal.
                return;
            }

            // The arrival time is set only once. A repeated AUF_HST for the same stop keeps the
            // first time but still signals below and refreshes currentAusfData.
            if (!validData.getAusfData().isAnkunftSet())
            {
                protokoll.write(
                        ESMProtokoll.Stufe.LEVEL1, getClass(), "newOrtung",
                        ESMProtokoll.Kenn.GPS, "Haltestelle erreicht HstNr:" + ortung.getHalstestelleId(), null);

                validData.getAusfData().setAnkunft(jetzt, ortung.getKoordinate());
                // ab ins Ausfdaten-Store wenn neue Start/End-Platzverwendung erkannt
                if (currentAusfData == null
                        || currentAusfData.getAusfData().getAusfAPs() != validData.getAusfData().getAusfAPs())
                {
                    // The arrival is persisted only when there is no current stop or the AusfAPs
                    // object differs; this compares references, not equals. In the other case the
                    // arrival stays in memory on the object, and the departure branch persists it
                    // later.
                    gpsPersister.updateAusfData(validData);
                }
            }

            // activitys muessen mit gefundenen AusfData erzeugt werden ....
            getSignalManager().fromAusfuehrung().ausfDataChanged(ortung, validData.getAusfData());
            // The stop is remembered so that the following HST_VERLASSEN can set its departure.
            currentAusfData = validData;

        }
        else if (ortung.getStatus() == OrtungStatus.HST_VERLASSEN)
        {
            // A departure only closes a stop for which an arrival was recorded; any other status
            // is ignored entirely.
            if (currentAusfData != null)
            {
                protokoll.write(
                        ESMProtokoll.Stufe.LEVEL3, getClass(), "newOrtung",
                        ESMProtokoll.Kenn.GPS, "Haltestelle verlassen HstNr:" + currentAusfData.getAusfData().getHstNr(), null);

                // ... Datenänderung auslösen
                currentAusfData.getAusfData().setAbfahrt(jetzt, ortung.getKoordinate());
                gpsPersister.updateAusfData(currentAusfData);

                // activitys muessen mit gefundenen AusfData erzeugt werden ....
                getSignalManager().fromAusfuehrung().ausfDataChanged(ortung, currentAusfData.getAusfData());
                // The stop is cleared so that a second HST_VERLASSEN without a new arrival is
                // logged as an error.
                currentAusfData = null;
            }
            else
            {
                // Exit ohne vorheriges Entry
                protokoll.write(
                        ESMProtokoll.Stufe.IMMER, getClass(), "newOrtung",
                        ESMProtokoll.Kenn.GPS, "OrtungStatus.HST_VERLASSEN, aber currentAusfData==null; Ortung=" + ortung, ESMProtokoll.Typ.FEHLER,
                        null);
            }
        }
    }

    /**
     * This is the clock used for the arrival and departure times; it is public and overridable.
     */
    public Calendar getCurrentTime()
    {
        return ESMFormat.now();
    }

    /**
     * This supplies the signal manager through which data changes are reported.
     */
    public SignalManager getSignalManager()
    {
        return SyteriaFactory.getInstance().getSignalManager();
    }

    /**
     * Setzt den GpsManager über den die Auftragsausführung erkannt
     * wird. Optional.
     *
     * @param gpsManager
     *            GpsManager	der Registrierung wird automatisch erledigt
     */
    public void setGpsManager(GpsManager gpsManager)
    {
        // The previous manager is unregistered first so that its events no longer reach this
        // object; passing null only detaches.
        if (this.gpsManager != null)
        {
            this.gpsManager.removeListener(this);
        }
        this.gpsManager = gpsManager;
        if (this.gpsManager != null)
        {
            this.gpsManager.addListener(this);
        }
    }

    @Override
    public boolean isGpsAktiviert()
    {
        if (gpsManager != null)
        {
            return gpsManager.isAktiviert();
        }
        return false;
    }

    public void setDienst(DienstKennung dienst)
    {
        this.dienst = dienst;
    }
}
