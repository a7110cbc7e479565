/*
 * Fetches timetable master data for each configured VDV server and writes it to the local store
 * through a StammdatenPersister. run first runs the AST master-data runnable if ticket printing or
 * tariff data is enabled. For each server it then sends the locally stored epochs as an XML
 * request. If the answer passes its checks, bearbeiteResponse walks the parsed tags and sends each
 * object to a store helper. The outcome for each server goes into the results map, and the shared
 * msg buffer collects error text from the persister, the service and ESMFehler.
 */
package de.syteria.utils.http.stammdaten;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.StammdatenPersister;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.DiensteFehler;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.AusGueltig;
import de.syteria.utils.esmobjects.AusKursverlauf;
import de.syteria.utils.esmobjects.AusKursverlauf.KursElement;
import de.syteria.utils.esmobjects.AusSFFTag;
import de.syteria.utils.esmobjects.Epoche;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.Linie;
import de.syteria.utils.http.DownloadProgressHandler;
import de.syteria.utils.http.ESMService;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.http.stammdaten.HoleAstStammdatenRunnable.StringKey;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.xml.SyteriaAbstractXmlBuilder;
import de.syteria.utils.xml.SyteriaFahrplanInfoParser;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HoleAusStammdatenRunnable implements Runnable {
    
    /**
     * Status texts keyed by StringKey; FETCH_FAHRPLAN becomes the status and progress name, and
     * the whole map is handed on to the AST runnable.
     */
    private Map<StringKey, CharSequence> texts;
    /**
     * One entry per server name handled in run, read afterwards via getResults; a name listed
     * twice overwrites its earlier entry.
     */
    private final Map<String, FehlerEnum> results = new HashMap<>(1);
    
    private SignalManager signalManager;
    
    private DownloadProgressHandler progressHandler;
    
    private StammdatenPersister persister;
    /**
     * Taken once at the start of run, so every store and update that uses it in that run shares
     * the same timestamp.
     */
    private Calendar now;
    /**
     * Reset once before the server loop and set by bearbeiteResponse after the first
     * deleteAllSFFT, so it stays true for the later servers of the same run.
     */
    boolean sfftDeleted;

    /**
     * Error text buffer shared with the persister, sendRead and ESMFehler.createXML;
     * bearbeiteResponse reads it through returnAdminText when logging a failure.
     */
    private StringBuilder msg;
    private final ESMInit esmInit;
    private String[] vdvServerNames;
    private String commServerHost;
    private int commServerPort;
    private ESMProtokoll protokoll;
    
    /**
     * Konstruktor für Objekte von {@link HoleAusStammdatenRunnable}.
     *
     * @param texts anzuzeigende Statustexte
     * @param progressHandler Handler, der den Fortschritt kommuniziert; darf {@code null} sein
     */
    public HoleAusStammdatenRunnable(Map<StringKey, CharSequence> texts, DownloadProgressHandler progressHandler) {
        this.texts = texts;
        this.progressHandler = progressHandler;
        this.msg = new StringBuilder();
        // Server names, host and port are read from ESMInit here, once, so run uses the values
        // present at construction.
        this.esmInit = ESMInit.getInstance();
        this.vdvServerNames = esmInit.getVDVServerNames();
        this.commServerHost = esmInit.getCommServerHost();
        this.commServerPort = esmInit.getCommServerPort();
        SyteriaFactory syteriaFactory = SyteriaFactory.getInstance();
        this.protokoll = syteriaFactory.getProtokoll();
        this.signalManager = syteriaFactory.getSignalManager();
    }

    @Override
    public void run() {
        Class<?> me = this.getClass();
        // Renames whichever thread executes run, which is the caller's own thread when run is
        // called directly.
        Thread.currentThread().setName(me.getSimpleName());
        // bei Fahrkartendruck oder Tarifdaten zuerst die AST-Stammdaten holen
        if (esmInit.isMitFahrkartenDruck() != 0 || esmInit.isMitTarifDaten()) {
            // Run synchronously on the current thread, so the AST data is fetched completely
            // before the timetable request starts.
            Runnable fahrkartenRunnable = new HoleAstStammdatenRunnable(texts, this.progressHandler, false);
            fahrkartenRunnable.run();
        }
        // The persister must be set here before the loop, because bearbeiteResponse and every
        // store helper use this field.
        persister = PersisterFactory.getInstance().getStammdatenPersister();
            persister.setMsg(msg);
        CharSequence message = texts.get(StringKey.FETCH_FAHRPLAN);
        signalManager.fromDienst().currentlyWorkingOn(message);
        if (progressHandler != null) {
            progressHandler.setName(message);
        }
        ESMService esmService = SyteriaFactory.getInstance().getESMService();
        now = ESMFormat.now();
        sfftDeleted = false;
        for (String vdvServerName : vdvServerNames) {
            List<Epoche> epochen = persister.getAktuelleEpochen(vdvServerName);
            // With no stored epochs, a placeholder with Ps 0 and default minimum times is added.
            // This way the request always carries at least one FahrplanEpoche element, and the
            // returned list must be mutable.
            if (epochen.isEmpty()) {
                epochen.add(new Epoche.Build()
                        .setPs(0, vdvServerName)
                        .setZst(ESMFormat.defaultMinTime())
                        .setVon(ESMFormat.defaultMinTime())
                        .setBis(ESMFormat.defaultMinTime())
                        .build());
            }
            ESMProtokollEntry eintrag;
            try {
                ResponseObject responseObject = buildAndExecuteRequest(esmService, vdvServerName, epochen);
                // A bad status, a failed formal check or an interrupted thread all record
                // AntwortFehler and log the same entry, and the loop still goes on to the next
                // server.
                if (responseObject.isHttpStatusOK() 
                && responseObject.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok
                && !isInterrupted()) {
                    try {
                        FehlerEnum fehlerEnum = bearbeiteResponse(vdvServerName, responseObject);
                        results.put(vdvServerName, fehlerEnum);
                        eintrag = null;
                    } catch (XmlPullParserException | ParseException ex) {
                        results.put(vdvServerName, FehlerEnum.FehlerXML);
                        eintrag = new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, me, "Fehler beim Bearbeiten XML bei VDV "+vdvServerName)
                                .typInfo(ESMProtokoll.Typ.FEHLER)
                                .func("HoleAusStammdatenRunnable.run")
                                .exception(ex)
                                .build();
                    }
                } else {
                    results.put(vdvServerName, FehlerEnum.AntwortFehler);
                    eintrag = new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, me, "Keine gültigen Fahrplandaten gefunden! App wird beendet. ("+vdvServerName+")")
                            .typInfo(ESMProtokoll.Typ.FEHLER)
                            .func("HoleAusStammdatenRunnable.run")
                            .build();
                }
            } catch (IOException ex) {
                results.put(vdvServerName, FehlerEnum.AntwortFehler);
                eintrag = new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, me, "Fehler beim Laden der Stammdaten "+vdvServerName)
                        .typInfo(ESMProtokoll.Typ.FEHLER)
                        .func("buildAndExecuteRequest")
                        .exception(ex)
                        .build();
            }
            // eintrag is null only when bearbeiteResponse returned normally; a non-ok result from
            // it is stored in results but logged inside bearbeiteResponse.
            if (eintrag != null) {
                protokoll.write(eintrag);
            }
        } // for (String vdvServerName : vdvServerNames)
        // Signalled once after all servers, whatever their individual outcome.
        this.signalManager.fromDienst().anfrageFertig(AnfrageTyp.FahrplanInfo);
    } // run()
    
    /**
     * Returns the live map, not a copy; it is empty until run has processed a server.
     */
    public Map<String, FehlerEnum> getResults() {
        return results;
    }
    
    /**
     * Reads the response tag by tag and persists each object, keeping the current Epoche, HLinie
     * and Linie between tags. It returns the last store result, or ok_keinFehler if every store
     * succeeded.
     */
    private FehlerEnum bearbeiteResponse(String vdvServerName, ResponseObject responseObject) 
    throws XmlPullParserException, IOException, ParseException {
        FehlerEnum fehlerStore = FehlerEnum.ok_keinFehler;
        SyteriaFahrplanInfoParser fplParser = new SyteriaFahrplanInfoParser(responseObject.getContent());
        // Each parser property change is reported as the status text "Bearbeite" plus the property
        // name.
        fplParser.setListener((PropertyChangeEvent evt) -> {
            String propertyName = evt.getPropertyName();
            CharSequence text = "Bearbeite " + propertyName;
            signalManager.fromDienst().currentlyWorkingOn(text);
        });
        Class<?> curObj;
        Epoche epoche = null;
        // Never changed, so ESMFehler.createXML always receives 0 here.
        Integer zst = 0;
        HLinie hLinie = null;
        Linie linie = null;
        int hztCntHst = 0;
        int hztCntHLinie = 0;
        int hztCntEpochen = 0;
        int hztCntGueltig = 0;
        // nextTag runs before the error check, so the tag after a failure is read but not
        // processed, and the loop ends.
        while ((curObj = fplParser.nextTag()) != null && fehlerStore == FehlerEnum.ok_keinFehler) {
            if (Haltestelle.class.equals(curObj)) {
                fehlerStore = storeHaltestelle(fplParser, vdvServerName);
                hztCntHst++;
            } else if (AusFahrt.class.equals(curObj)) {
                // Fahrten and Kursverläufe attach to the most recent Linie; before any Linie tag
                // they fail as FehlerXML.
                if (linie != null) {
                    fehlerStore = storeAusFahrt(fplParser, linie);
                } else {
                    fehlerStore = FehlerEnum.FehlerXML;
                    signalManager.fromDienst().fehlerAufgetreten(DiensteFehler.XML_TEXT, -126, "Stammdatenabgleich fehlgeschlagen");
                    ESMFehler.createXML(getClass().getSimpleName(), "storeAusFahrt",
                            fehlerStore.name(),
                            "Fahrt konnte nicht gespeichert werden! Keine Linie geparsed!",
                            "Fahrt konnte nicht gespeichert werden!",
                            zst, msg);
                }
            } else if (AusGueltig.class.equals(curObj)) {
                fehlerStore = storeAusGueltig(fplParser, vdvServerName);
                hztCntGueltig++;
            } else if (AusKursverlauf.class.equals(curObj)) {
                if (linie != null) {
                    fehlerStore = storeAusKursverlauf(fplParser, linie, epoche);
                } else {
                    fehlerStore = FehlerEnum.FehlerXML;
                    signalManager.fromDienst().fehlerAufgetreten(DiensteFehler.XML_TEXT, -126, "Stammdatenabgleich fehlgeschlagen");
                    ESMFehler.createXML(getClass().getSimpleName(), "storeAusKursverlauf",
                            fehlerStore.name(),
                            "Kurs konnte nicht gespeichert werden! Keine Linie geparsed!",
                            "Kurs konnte nicht gespeichert werden!",
                            zst, msg);

                }
            } else if (AusSFFTag.class.equals(curObj)) {
                // Existing SFFT rows for the server are deleted only before the first AusSFFTag.
                // The DbFehlerEnum result of storeAusSFFTag does not feed fehlerStore, so it never
                // ends the loop.
                if (!sfftDeleted) {
                    persister.deleteAllSFFT(vdvServerName);
                    sfftDeleted = true;
                }
                storeAusSFFTag(fplParser);
            } else if (Epoche.class.equals(curObj)) {
                // Each new epoch is first stored with the default minimum time, and re-stored with
                // now when the next epoch begins. For tags E1 then E2: E1 is stored with the
                // minimum time, then with now; E2 is stored with the minimum time and updated with
                // now after the loop, giving a count of 2.
                if (epoche != null) {
                    fehlerStore = persister.store(epoche, now);
                    hztCntEpochen++;
                }
                if (fehlerStore == FehlerEnum.ok_keinFehler) {
                    epoche = fplParser.getEpoche(vdvServerName);
                    fehlerStore = persister.store(epoche, ESMFormat.defaultMinTime());
                }
            } else if (HLinie.class.equals(curObj)) {
                hLinie = fplParser.getHLinie(vdvServerName).build();
                // Stored against the current epoche, which is null if no Epoche tag came before
                // it.
                fehlerStore = persister.store(hLinie, epoche);
                hztCntHLinie++;
            } else if (Linie.class.equals(curObj)) {
                linie = fplParser.getLinie(vdvServerName);
                signalManager.fromDienst().currentlyWorkingOn("Bearbeite " + (hLinie != null ? hLinie.getBezeichnung() : "")+ " - "+ linie.getNr());
                fehlerStore = storeLinie(linie, hLinie);
                // Kurse and Fahrten of the line are cleared after it is stored, so the
                // AusKursverlauf and AusFahrt tags that follow replace them; this also happens
                // when storeLinie failed.
                persister.deleteAllKurse(linie);
                persister.deleteAllFahrten(linie);
            }
        } // while (curObj)
        // The last epoch gets its now timestamp only when the whole response was processed without
        // error.
        if (epoche != null && fehlerStore == FehlerEnum.ok_keinFehler ) {
            persister.update(epoche, now);
            hztCntEpochen++;
        } else if (fehlerStore != FehlerEnum.ok_keinFehler) {
            protokoll.write(new ESMProtokollEntry.Build(Stufe.IMMER, getClass(), "Fehler in Stammdaten: \n"+ESMFehler.returnAdminText(msg)).build());
            signalManager.fromDienst().fehlerAufgetreten(DiensteFehler.XML_TEXT, -126, "Stammdatenabgleich fehlgeschlagen");
        }
        // Written at LEVEL1 in every case; Fahrten, Kurse, Linien and SFFT are not counted.
        protokoll.write(new ESMProtokollEntry.Build(Stufe.LEVEL1, getClass(), "Gespeicherte Stammdaten: Epochen=" + hztCntEpochen
                + ", Gueltig=" + hztCntGueltig + ", Haltestellen=" + hztCntHst + ", HLinien=" + hztCntHLinie).build());
        return fehlerStore;
    }

    /**
     * Sends one FahrplanEpoche element per epoch to the server as a FahrplanInfo read request,
     * passing the progress handler and the msg buffer.
     */
    private ResponseObject buildAndExecuteRequest(ESMService esmService, String vdvServerName, List<Epoche> epochen) throws IOException {
        EpocheXmlBuilder epocheBuilder = new EpocheXmlBuilder(SyteriaFactory.getInstance().getXmlSerializer());
        for (Epoche epoche : epochen) {
            epocheBuilder.addDataObject(epoche);
        }
        String xml = epocheBuilder.getXml();
        ResponseObject responseObject = esmService.sendRead(AnfrageTyp.FahrplanInfo, xml, vdvServerName, commServerHost,
                commServerPort, esmInit.getVersionStr(), false, progressHandler, msg);
        if (progressHandler != null) {
            // Both lengths are reset to -1 once the response has arrived.
            progressHandler.setExpectedContentLength(-1);
            progressHandler.setCurrentContentLength(-1);
        }
        return responseObject;
    }

    private FehlerEnum storeAusFahrt(SyteriaFahrplanInfoParser fplParser, Linie  linie) 
    throws ParseException {
        AusFahrt fahrt = fplParser.getFahrt(linie);
        return persister.store(fahrt);
    }

    private FehlerEnum storeAusKursverlauf(SyteriaFahrplanInfoParser fplParser, Linie linie, Epoche epoche) 
    throws IOException, XmlPullParserException, ParseException {
        AusKursverlauf kursverlauf = fplParser.getKursVerlauf(linie.getVdvServer());
        FehlerEnum fehlerEnum = FehlerEnum.ok_keinFehler;
        // Elements are stored in order, and storing stops at the first failure; an empty
        // Kursverlauf returns ok_keinFehler.
        for (KursElement kursElement : kursverlauf.toArray()) {
            fehlerEnum = persister.store(kursElement, linie, epoche);
            if (fehlerEnum != FehlerEnum.ok_keinFehler) {
                break;
            }
        }
        return fehlerEnum;
    }

    private FehlerEnum storeHaltestelle(SyteriaFahrplanInfoParser fplParser, String vdvServerName) 
    throws IOException, XmlPullParserException {
        Haltestelle hst = fplParser.getHaltestelle(vdvServerName);
        // Stored with the run's timestamp and the flag false.
        return persister.store(hst, now, false);
    }

    private FehlerEnum storeAusGueltig(SyteriaFahrplanInfoParser fplParser, String vdvServerName) throws ParseException {
        AusGueltig gueltig = fplParser.getGueltig(vdvServerName);
        return persister.store(gueltig);
    }

    private DbFehlerEnum storeAusSFFTag(SyteriaFahrplanInfoParser fplParser) 
    throws ParseException {
        AusSFFTag sfftag = fplParser.getSFFT();
        return persister.store(sfftag);
    }

    private FehlerEnum storeLinie(Linie linie, HLinie hLinie) {
        // A Linie without a preceding HLinie records its error text in msg and returns FehlerDB
        // without touching the persister.
        if (hLinie == null) {
            ESMFehler.createXML(getClass().getSimpleName(), "storeLinie",
                    DbFehlerEnum.notOpened.name(),
                    "Fehler beim Parsen: Linie ohne vorheriger HLinie!",
                    "Fehler: Stammdaten nicht vollständig abgerufen",
                    302, msg);
            return FehlerEnum.FehlerDB;
        }
        return persister.store(linie, hLinie);
    }

    private boolean isInterrupted() {
        // Reads the interrupt flag without clearing it, unlike Thread.interrupted.
        return Thread.currentThread().isInterrupted();
    }
    
    /**
     * Erzeugt das Anfrage-XML mit den aktuellen Fahrplanepochen.
     */
    private static class EpocheXmlBuilder extends SyteriaAbstractXmlBuilder<Epoche> {

        /**
         * Only hands the shared serializer from SyteriaFactory to the base builder.
         */
        public EpocheXmlBuilder(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
            super(serializer);
        }

        @Override
        public void addDataObject(Epoche dataObject) throws IllegalArgumentException, IllegalStateException, IOException {
            // Writes an empty element with the epoch's Ps as ID and its Zst as VDV time; the von
            // and bis values are not sent.
            serializer.startTag(ns, "FahrplanEpoche");
            serializer.attribute(ns, "ID", String.valueOf(dataObject.getPs()));
            serializer.attribute(ns, "Zst", ESMFormat.vdvZeit(dataObject.getZst()));
            serializer.endTag(ns, "FahrplanEpoche");
        }
        
    }
}
