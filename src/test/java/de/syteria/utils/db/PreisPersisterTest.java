package de.syteria.utils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.syteria.androidutils.service.http.ESMSocket;
import de.syteria.terminal.TerminalHost;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.Ortsteil;
import de.syteria.utils.esmobjects.Preis;
import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.http.stammdaten.HoleAstStammdatenRunnable;
import de.syteria.utils.init.SyteriaFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Zones and prices from the master data of the dispatch stand-in (dispatch-data.xml): Musterstadt
 * (zone 7515: ZOB, Bahnhof, Nordring) and Musterdorf (zone 7507: Abzweig, Kirche); within a zone
 * price level 1, between them level 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PreisPersisterTest
{
    private static final String SERVER = TerminalHost.VDV_SERVER;

    @Test
    public void zonesOfStopsAndPlacesAndThePriceBetweenThem() throws Exception
    {
        TerminalHost host = new TerminalHost();
        try
        {
            host.seedBehindLicenceCheck();
            // The terminal's master data fetch from the stand-in, as the service runs it at start.
            SyteriaFactory.getInstance().getESMService().setSender(new ESMSocket(SyteriaFactory.getInstance().getStatusObject()));
            Map<HoleAstStammdatenRunnable.StringKey, CharSequence> texts = new EnumMap<>(HoleAstStammdatenRunnable.StringKey.class);
            for (HoleAstStammdatenRunnable.StringKey k : HoleAstStammdatenRunnable.StringKey.values())
                texts.put(k, k.name());
            new HoleAstStammdatenRunnable(texts, null, false).run();
            PersisterFactory pf = PersisterFactory.getInstance();
            PreisPersister preise = pf.getPreisPersister();
            ZoneEpoche epoche = pf.getStammdatenPersister().getCurrentlyValidZoneEpochen(SERVER).get(0);
            DatabaseLoader<Fahrkarte> fahrkarten = pf.getDatabaseLoader(Fahrkarte.class);
            Fahrkarte erwachsene = fahrkarten.getById(902, SERVER), zuschlag = fahrkarten.getById(901, SERVER);
            Haltestelle zob = preise.getHaltestelleByNr(5454, SERVER), nordring = preise.getHaltestelleByNr(5491, SERVER),
                    kirche = preise.getHaltestelleByNr(5226, SERVER);

            // The zone of a stop in the stops' tariff branch L; none in branch A or for an unknown stop.
            assertEquals(7507, preise.getTarifzoneForHstNr(5226, epoche, "L").get(0).getTarifzone());
            assertSame(Tarifzone.INVALID, preise.getTarifzoneForHstNr(5226, epoche, "A").get(0));
            assertSame(Tarifzone.INVALID, preise.getTarifzoneForHstNr(4711, epoche, "L").get(0));
            // The zones of a chosen town and district.
            Gemeinde musterstadt = null;
            for (Gemeinde g : pf.getStammdatenPersister().getGemeinden(SERVER, true))
                if (g.getBezeichnung().equals("Musterstadt"))
                    musterstadt = g;
            Ortsteil nord = (Ortsteil) musterstadt.getOrtsteile().get(1);
            List<Tarifzone> nachNord = preise.getTarifzoneFor(musterstadt, nord, epoche, "L");
            assertEquals("Musterstadt Nord", nord.getBezeichnung());
            assertEquals(1, nachNord.size());
            assertEquals(7515, nachNord.get(0).getTarifzone());

            // Price level from the two zones, price from level, ticket and tariff branch.
            Preis innerorts = preise.getPreisFor(zob, nordring, "L", erwachsene, Preisstufe.INVALID, FahrtArt.A, 1);
            assertEquals(2.10, innerorts.getTarifPreis(), 0);
            assertEquals("1", innerorts.getPreisstufe().getBezeichnung());
            Preis ueberland = preise.getPreisFor(zob, kirche, "L", erwachsene, Preisstufe.INVALID, FahrtArt.A, 1);
            assertEquals(3.00, ueberland.getTarifPreis(), 0);
            assertEquals("2", ueberland.getPreisstufe().getBezeichnung());
            assertEquals(7515, ueberland.getVonTarifZone().getTarifzone());
            assertEquals(7507, ueberland.getNachTarifzone().getTarifzone());
            assertEquals(1.00, preise.getPreisFor(zob, kirche, "L", zuschlag, Preisstufe.INVALID, FahrtArt.A, 1).getTarifPreis(), 0);
            // A given level is used as it is; the same by the zones the screen chose.
            assertEquals(2.10, preise.getPreisFor(zob, kirche, "L", erwachsene, innerorts.getPreisstufe(), FahrtArt.A, 1).getTarifPreis(), 0);
            assertEquals(2.10, preise.getPreisFor(preise.getTarifzoneForHstNr(5454, epoche, "L"), nachNord, erwachsene, Preisstufe.INVALID, FahrtArt.A, 1).getTarifPreis(), 0);
            // No price without zones, or in a tariff branch without prices.
            assertSame(Preis.INVALID, preise.getPreisFor(zob, kirche, "A", erwachsene, Preisstufe.INVALID, FahrtArt.A, 1));
            assertSame(Preis.INVALID, preise.getPreisFor(zob, kirche, "L", erwachsene, Preisstufe.INVALID, FahrtArt.L, 1));
        }
        finally
        {
            host.stop();
        }
    }
}
