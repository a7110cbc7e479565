/*
 * Reads three HTTP telegrams (zone epochs, tariff epochs and stop info), cuts off each HTTP
 * header, parses the XML body and stores the result for one VDV server through a
 * StammdatenPersister. Nothing is stored if a probe of two Gemeinden shows the data is already
 * there. The steps run in a fixed order: price levels and zone epochs, then tariff epochs, then
 * Gemeinden, stop zones and stops. Each store step catches its own exceptions and writes them to
 * the shared msg builder, so a failed step does not stop the later ones.
 */
package de.syteria.androidutils.testing;

import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.StammdatenPersister;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.TarifEpoche;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.xml.SyteriaHstInfoParser;
import de.syteria.utils.xml.SyteriaTarifEpocheInfoParser;
import de.syteria.utils.xml.SyteriaZoneEpocheInfoParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fuegt Stammdaten aus Telegrammen in die Datenbank ein, falls sie noch nicht vorhanden sind.
 */
public class InsertStammdatenRunnable implements Runnable {
    private final String zoneEpocheTelegramm;
    private final String tarifEpocheTelegramm;
    private final String hstInfoTelegramm;
    private final String vdvServer;
    /**
     * Handed to the persister in the constructor, so the persister's messages and the ESMFehler
     * entries from the store methods collect in the same builder.
     */
    private final StringBuilder msg;
    private final StammdatenPersister persister;

    public InsertStammdatenRunnable(String pZoneEpocheTelegramm
            , String pTarifEpocheTelegramm
            , String pHstInfoTelegramm
            , String pVdvServer) {
        zoneEpocheTelegramm = pZoneEpocheTelegramm;
        tarifEpocheTelegramm = pTarifEpocheTelegramm;
        hstInfoTelegramm = pHstInfoTelegramm;
        vdvServer = pVdvServer;
        msg = new StringBuilder();
        PersisterFactory pFactory = PersisterFactory.getInstance();
        persister = pFactory.getStammdatenPersister();
        persister.setMsg(msg);
    }

    @Override
    public void run() {
        // Returns before any telegram is split or parsed, so a second run on filled data writes
        // nothing.
        if(stammdatenExistierenSchon()){
            return;
        }
        //http-Headerteil abtrennen
        String telegramm = zoneEpocheTelegramm;
        // The body is the text after the first blank line (CRLF CRLF). If there is no blank line,
        // teile[1] throws ArrayIndexOutOfBoundsException, which run does not catch, so the later
        // telegrams are not stored.
        String[] teile = telegramm.split("\r\n\r\n");
        String xml = teile[1];
        storeZoneInfos(xml);
        //http-Headerteil abtrennen
        telegramm = tarifEpocheTelegramm;
        teile = telegramm.split("\r\n\r\n");
        xml = teile[1];
        storeTarifInfos(xml);
        //http-Headerteil abtrennen
        telegramm = hstInfoTelegramm;
        teile = telegramm.split("\r\n\r\n");
        xml = teile[1];
        storeHstInfos(xml);
    }

    /**
     * Returns true only if Gemeinde 2 and Gemeinde 4 of this server are both valid, non-null, and
     * their names contain "diemelsee" and "korbach" in lower case.
     */
    private boolean stammdatenExistierenSchon() {
        //ist nur ein Test auf mindestens 2 Gemeinden aus diesem Datensatz
        Gemeinde dieMEL = null;
        Gemeinde kbch = null;
        try {
            // If the first lookup throws, kbch stays null and the method returns false, so the
            // data is stored again.
            dieMEL = persister.getGemeinde(2, vdvServer);
            kbch = persister.getGemeinde(4, vdvServer);
        } catch (Exception e) {
            SyteriaLogger.getLogger().w(SyteriaFactory.getInstance().TAG() + "_" + this.getClass().getSimpleName()
                    , "Fehler bei Gemeinde-Suche!", e);
        }
        // The null checks come before getBezeichnung in the && chain, so a null Gemeinde yields
        // false instead of a NullPointerException.
        return !Gemeinde.INVALID.isEqual(dieMEL) && !Gemeinde.INVALID.isEqual(kbch)
                && dieMEL != null && dieMEL.getBezeichnung().toLowerCase(Locale.getDefault()).contains("diemelsee")
                && kbch != null && kbch.getBezeichnung().toLowerCase(Locale.getDefault()).contains("korbach");
    }

    private void storeZoneInfos(String xml) {
        SyteriaZoneEpocheInfoParser zoneEpocheInfo;
        try {
            zoneEpocheInfo = new SyteriaZoneEpocheInfoParser(xml, vdvServer);
            List<Preisstufe> preisstufen = new ArrayList<>();
            Preisstufe ps;
            // Pulls price levels until the parser returns null; the null itself is not added, so
            // an empty section gives an empty list.
            do{
                ps = zoneEpocheInfo.nextPreisstufe();
                if(ps != null){
                    preisstufen.add(ps);
                }
            }while (ps != null);
            //Preisstufen müssen erst gespeichert werden
            FehlerEnum fehlerEnum = persister.storePreisstufen(preisstufen);
            // Zone epochs are stored only when the price levels were stored without error; any
            // other FehlerEnum skips them silently.
            if(fehlerEnum == FehlerEnum.ok_keinFehler){
                //erst wenn Preisstufen gespeichert, kann man Zonenepochen speichern!
                List<ZoneEpoche> ze = zoneEpocheInfo.getZoneEpochen();
                persister.storeZoneEpochen(ze);
            }
        } catch (XmlPullParserException e) {
            // Parse errors are logged with FehlerXML and code 103; every other exception is caught
            // below with the generic Exception code 500.
            ESMFehler.write(this.getClass().getSimpleName(), "storeZoneInfos"
                    , FehlerEnum.FehlerXML.name(), e.toString()
                    , "Fehler XML: " + e, 103, msg);
        } catch (Exception e) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeZoneInfos"
                    , FehlerEnum.Exception.name(), e.toString()
                    , "Fehler: " + e.getLocalizedMessage(), 500, msg);
        }
    }

    /**
     * Parses the tariff-epoch body and stores all epochs in one call. There is no precondition
     * step, unlike the zone and stop steps.
     */
    private void storeTarifInfos(String xml) {
        SyteriaTarifEpocheInfoParser tarifEpocheInfo;
        try {
            tarifEpocheInfo = new SyteriaTarifEpocheInfoParser(xml, vdvServer);
            List<TarifEpoche> tarifEpochen = tarifEpocheInfo.getTarifEpochen();
            persister.storeTarifEpochen(tarifEpochen);
        } catch (XmlPullParserException e) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeTarifInfos"
                    , FehlerEnum.FehlerXML.name(), e.toString()
                    , "Fehler XML: " + e, 103, msg);
        } catch (Exception e) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeTarifInfos"
                    , FehlerEnum.Exception.name(), e.toString()
                    , "Fehler: " + e.getLocalizedMessage(), 500, msg);
        }
    }

    private void storeHstInfos(String xml) {
        SyteriaHstInfoParser hstInfo;
        try {
            hstInfo = new SyteriaHstInfoParser(xml, vdvServer);
            FehlerEnum fehlerEnum = persister.storeHstGemeinden(hstInfo.getGemeinden(), vdvServer);
            // Each level depends on the one before it: stop zones are stored only after the
            // Gemeinden succeed, and stops only after the zones succeed.
            if(fehlerEnum == FehlerEnum.ok_keinFehler) {
                fehlerEnum = persister.storeHstZonen(hstInfo.getHalteZonen());
                // The stops are stored with the timestamp from the telegram's Bestaetigung
                // element.
                if(fehlerEnum == FehlerEnum.ok_keinFehler) {
                    // Haltestellenverzeichnis in der DB speichern
                    persister.storeHstHaltestellen(hstInfo.getHaltestellen(), hstInfo.getBestaetigung().getZst());
                }
            }
        } catch (XmlPullParserException e) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeHstInfos"
                    , FehlerEnum.FehlerXML.name(), e.toString()
                    , "Fehler XML: " + e, 103, msg);
        } catch (Exception e) {
            ESMFehler.write(this.getClass().getSimpleName(), "storeHstInfos"
                    , FehlerEnum.Exception.name(), e.toString()
                    , "Fehler: " + e.getLocalizedMessage(), 500, msg);
        }
    }

}
