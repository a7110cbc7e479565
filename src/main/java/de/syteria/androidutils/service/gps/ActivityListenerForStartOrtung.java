/*
 * Starts or stops position tracking for an order when the matching activity signal arrives, and
 * reports whether GPS is active. A non-negative order id loads that order's execution points for
 * the mandant and reads the configured exit radius. Both are then handed to the Android GPS
 * manager. A negative id only asks the manager to stop.
 */
package de.syteria.androidutils.service.gps;

import de.syteria.utils.db.GpsPersister;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.esmobjects.AusfDataPoint;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.AbstractActivityListener;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.util.Collection;

/**
 * Holds no state of its own beyond the persister and the GPS manager, which does the actual work.
 */
public class ActivityListenerForStartOrtung extends AbstractActivityListener
{
    private final GpsPersister persister;
    private final GpsManagerAndroid gpsManager;

    public ActivityListenerForStartOrtung(GpsPersister persister,
            GpsManagerAndroid gpsManager)
    {
        super();
        this.persister = persister;
        this.gpsManager = gpsManager;
    }

    @Override
    public void activityStartGpsOrtungsSystemForAuftrag(int auftragId,
            String mandant)
    {
        // auftragId <0: Ortung stoppen
        if (auftragId >= 0)
        {
            AndroidErdkoordinateBuilder builder = new AndroidErdkoordinateBuilder();
            Collection<AusfDataPoint> ausfListe = persister.getAusfDataForAuftragAndAstHalt(auftragId, mandant, null, builder);

            ByRefInteger radiusForExitEreignis = new ByRefInteger(0);
            // The radius starts at 0 before the settings lookup.
            GlobalDefinition.getInstance().dbInitIntHolen(mandant, InitKey.PPC_GPSPointSearchRadius, radiusForExitEreignis, 0, 0, false, false);

            // When GPS is not active, this only logs an error; tracking is still started below.
            if (!gpsManager.isAktiviert())
            {
                SyteriaFactory.getInstance().getProtokoll().write(
                        ESMProtokoll.Stufe.IMMER, this.getClass(), "activityStartGpsOrtungsSystemForAuftrag",
                        ESMProtokoll.Kenn.GPS, "Kann Ortung nicht starten - Gps System nicht aktiviert.", ESMProtokoll.Typ.FEHLER,
                        auftragId, mandant, null);
            }

            // Only a positive configured radius replaces the manager's exit radius, so 0 keeps
            // whatever radius the manager already uses.
            if (radiusForExitEreignis.getValue() > 0)
            {
                this.gpsManager.setExitRadius(radiusForExitEreignis.getValue());
            }

            this.gpsManager.startOrtung(ausfListe);
        }
        else
        {
            this.gpsManager.requestStopOrtung();
        }
    }

    @Override
    public boolean isGpsAktiviert()
    {
        return this.gpsManager.isAktiviert();
    }
}
