/*
 * Takes order and booking XML from the web interface and writes it to the database through the
 * telegram, order and vehicle persisters. verarbeiteVermAuftrag parses an order into the shared
 * ByRef fields and normalises its over-status. It then updates or inserts the order and reports
 * whether it counts as new. holeVermDetail parses the detail response into the same fields, turns
 * each VDV booking into an ASTBuchung and hands the list to verarbeiteBuchungen. That method
 * matches the bookings against rows already stored for the order: known IDs are updated, unknown
 * ones are inserted with their tickets and stops, and stored IDs missing from the message go to
 * setzteAlteBuchungenaufFwStatusL. The parse results live in instance fields and each call
 * overwrites them.
 */
package de.syteria.utils.FachdienstWEB;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.db.FahrzeugPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.TelegrammPersister;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.Buchart;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.esmobjects.ASTBuchung;
import de.syteria.utils.esmobjects.AstAusstieg;
import de.syteria.utils.esmobjects.AstEinstieg;
import de.syteria.utils.esmobjects.AstFahrkarte;
import de.syteria.utils.esmobjects.AstHalt;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.esmobjects.VDVBuchung;
import de.syteria.utils.fachdienst.VDVCommon;
import de.syteria.utils.fachdienst.VDVCommonImplementation;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefObject;
import de.syteria.utils.vbhelper.ByRefString;
import de.syteria.utils.xml.SyteriaWebXML;
import de.syteria.utils.xml.ESMXML;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Die Klasse verarbeitet Aufträge und Buchungen aus der WEB-Schnittstelle.
 *
 */
public class WebManager {

    /**
     * These holders receive the values parsed by the XML readers in both public methods, so after
     * a call they describe the last message read; -1 and the empty string are only their values
     * before any parse.
     */
    ByRefInteger auftragPs = new ByRefInteger(-1);
    ByRefBoolean vorschau = new ByRefBoolean(false);
    ByRefString auftragArt = new ByRefString("");
    ByRefInteger maxPers = new ByRefInteger(-1);
    ByRefBoolean reserv = new ByRefBoolean(false);
    ByRefInteger fzps = new ByRefInteger(0);
    ByRefString auftragvon = new ByRefString("");
    ByRefString auftragnach = new ByRefString("");
    Calendar auftragsbeginn = ESMFormat.now();
    Calendar auftragsende = ESMFormat.now();
    /**
     * AuftragDispo starts at ESMFormat's default minimum time and is passed to the order reader to
     * receive the parsed dispatch time.
     */
    Calendar AuftragDispo = ESMFormat.defaultMinTime();
    ByRefString aufueber = new ByRefString("");
    private final SignalManager signalManager;
    /**
     * persister and telegrammPersister come from the same factory call; the booking helpers use
     * persister, and order updates and inserts use telegrammPersister.
     */
    TelegrammPersister persister = null;
    private final ESMInit esmInit;
    private ESMProtokoll protokoll = null;
    TelegrammPersister telegrammPersister = null;

    /**
     * Resolves every collaborator from the factory singletons once; all later methods rely on
     * these fields being set.
     */
    public WebManager()
    {
        signalManager = SyteriaFactory.getInstance().getSignalManager();
        persister = PersisterFactory.getInstance().getTelegrammPersister();
        esmInit = ESMInit.getInstance();
        protokoll = SyteriaFactory.getInstance().getProtokoll();
        telegrammPersister = PersisterFactory.getInstance().getTelegrammPersister();
    }
    

       /**
        * Parses an order message and stores it. On a parse error nothing is written, and the
        * method returns whatever the database holds for the order ID currently in auftragPs, which
        * may still be from an earlier call. neuerAuftrag is set true for inserts, and for updates
        * that are a real re-dispatch or change the preview flag; isNeu is set true only for
        * inserts.
        */
       public Auftrag verarbeiteVermAuftrag(String xml, String vdvServer, String quelle, StringBuilder meldungFehler, ByRefBoolean neuerAuftrag, ByRefInteger abrufIntervall, ByRefObject<Calendar> dispoZeit, ByRefBoolean isNeu)
       {
           ByRefString fahrzeugNr = new ByRefString("");
    XmlFehlerEnum nReturn = SyteriaWebXML.XmlLeseWebASTAuftrag(aufueber,xml,auftragPs, vorschau, auftragArt, maxPers, 
            fahrzeugNr, auftragsbeginn, auftragvon, auftragsende, auftragnach,abrufIntervall, reserv, AuftragDispo, vdvServer, meldungFehler);

    AuftragPersister persAufr = PersisterFactory.getInstance().getAuftragPersister();
    FahrzeugPersister persFzg = PersisterFactory.getInstance().getFahrzeugPersister();
    // A vehicle number of "-" means no vehicle and maps to Fahrzeug.INVALID without a lookup. This
    // lookup, and the copy of its FzPs into fzps, run even when parsing failed.
    Fahrzeug fro = fahrzeugNr.getValue().equals("-") ? Fahrzeug.INVALID : persFzg.getFzIdbyFzNr(fahrzeugNr.getValue(), vdvServer);
    fzps.setValue(fro.getFzPs());
    if(nReturn==XmlFehlerEnum.ok_keinFehler)
     {
            Auftrag aufInfo = persAufr.getAuftragById(auftragPs.getValue(), vdvServer);
         // Unknown orders come back as the Auftrag.INVALID sentinel, so an identity comparison
         // tells whether the order exists.
         boolean vorhanden = (aufInfo!=Auftrag.INVALID);
         // The existence flag decides whether an error-type over-status may be replaced by the
         // status already stored for the order.
         aufueber.setValue(verarbeiteueberstatus(aufueber.getValue(),auftragPs.getValue(), vdvServer, vorhanden));
         // A re-dispatch counts as real when the seconds DateDiff between the stored send time and
         // the parsed dispatch time (in that argument order) is above zero, or the stored
         // over-status is DA; a difference of 0, meaning the same second, never qualifies by
         // itself. The value is also computed for unknown orders, but only the update branch uses
         // it.
         boolean echteNeudisposition = (DateDiff.dateDiff(DateInterval.SECOND,aufInfo.getAuftragVersand(), AuftragDispo) > 0 || aufInfo.getUeberStatus() == AuftragUeberStatus.DA);
         dispoZeit.setObject(AuftragDispo);       
         if(vorhanden)
            {
               telegrammPersister.updateComDisAuftrag(auftragPs.getValue(), auftragsbeginn, auftragsende, maxPers.getValue(), vdvServer, 
                      vorschau.getValue(), auftragArt.getValue(), reserv.getValue(), aufueber.getValue(), fzps.getValue(), auftragvon.getValue(), auftragnach.getValue(),quelle, aufInfo, echteNeudisposition);
               
               // A changed preview flag marks the order as new again even without a re-dispatch.
               if(echteNeudisposition || aufInfo.isVorschau()!=vorschau.getValue()) {
                    neuerAuftrag.setValue(true);
               }
                              
            } else {
                      // New orders are inserted with the parsed dispatch time, logged, and
                      // announced through the signal manager before both flags are set.
                      telegrammPersister.insertNeuerComDisAuftrag(auftragPs.getValue(), auftragsbeginn, auftragsende, maxPers.getValue(), vdvServer, 
                      vorschau.getValue(), auftragArt.getValue(), reserv.getValue(), aufueber.getValue(), fzps.getValue(), auftragvon.getValue(), auftragnach.getValue(),quelle, AuftragDispo);
                       String txt = (vorschau.getValue() ? "Vorschau für " : "") + "Auftrag = " + auftragPs.getValue() + ", Beginn: " + ESMFormat.zeitOnly(auftragsbeginn) + " erhalten. FahrtArt:" + auftragArt.getValue();
                      protokoll.write(ESMProtokoll.Stufe.IMMER,WebManager.class,"verarbeiteVermAuftrag",ESMProtokoll.Kenn.ISDN,txt,ESMProtokoll.Typ.MELDUNG,auftragPs.getValue(), vdvServer, null);
                      signalManager.fromDienst().neuerAuftrag(auftragPs.getValue(), vdvServer);
                      neuerAuftrag.setValue(true);
                      isNeu.setValue(true);
            }
     }
    
    // The order is re-read from the database, so the caller gets the stored state after the update
    // or insert rather than the parsed values.
    return persAufr.getAuftragById(auftragPs.getValue(), vdvServer);
}

    /**
     * Maps the over-status text from the message to the value that is stored. neu, Dispo and
     * sonstige become "-". The error and reservation states become the order's stored status when
     * schreiben is true, and MINUS's text otherwise. AuftragEnde and M become DU's text. The tests
     * run in this order, so a stored "M" read back by the second test is still turned into DU by
     * the third; any other text passes unchanged.
     */
    private String verarbeiteueberstatus( String aufueber, Integer auftrag, String vdvServer, boolean schreiben)
        {
            String uberstatus = aufueber;
            if (uberstatus.equals("neu") 
                || uberstatus.equals("Dispo")
                || uberstatus.equals("sonstige")) {
                uberstatus = "-";
            }
            if (uberstatus.equals("keineFZVergabe")
                || uberstatus.equals("FZreserviert")
                || uberstatus.equals("FehlerGeraeteID")
                || uberstatus.equals("FehlerAbo")
                || uberstatus.equals("FehlerMobileZentrale")
                || uberstatus.equals("FehlerZstDS")) {
                if (schreiben == true ) {
                    AuftragPersister auftragPersister = PersisterFactory.getInstance().getAuftragPersister();
                    uberstatus = auftragPersister.getueberstatus(auftrag, vdvServer);
                } else {
                    uberstatus = AuftragUeberStatus.MINUS.toString();
                }
            }
            if (uberstatus.equals("AuftragEnde") 
                || uberstatus.equals("M"))
            {
                uberstatus = AuftragUeberStatus.DU.toString();
            }
        return uberstatus;
            }
    /**
     * Parses an order detail response and converts and stores its bookings only if the XML read
     * succeeds and the response's formal check is ok. The method returns the XML read result, so a
     * failed formal check still returns ok_keinFehler without storing anything. The detail reader
     * writes into the same shared fields as verarbeiteVermAuftrag.
     */
    public XmlFehlerEnum holeVermDetail(ResponseObject antwort, Auftrag auftrag) {

        // This is only the initial capacity of the message buffers, not a limit.
        int MaxNachricht = 2048;
        StringBuilder meldungFehler = new StringBuilder(MaxNachricht);
        StringBuffer meldungxml = new StringBuffer(MaxNachricht);
        Map<String, VDVBuchung> buchungen = new HashMap<>();
        ByRefString fahrzeugNr = new ByRefString("");
        XmlFehlerEnum nReturn;

        List<ASTBuchung> astBuchungen = new ArrayList<>();

        String xml = antwort.getContent();
        nReturn = SyteriaWebXML.XmlLeseWebDetailASTAuftrag(xml, auftragPs , vorschau , auftragArt, maxPers, fzps, reserv, fahrzeugNr, auftrag.getVdvServer(), meldungFehler);
        if (nReturn == XmlFehlerEnum.ok_keinFehler) 
        {
        if( antwort.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok)
            {
                // Fills buchungen keyed by VDV booking ID; its return value is ignored, and the
                // loop processes whatever entries the map holds.
                ESMXML.XmlLeseEinstiegAusstiegFolge(xml, buchungen, meldungxml, meldungFehler);
                Set<String> keys = buchungen.keySet();
                for(String vdvBuchungsId: keys) {
                    VDVBuchung vdvBuchung = buchungen.get(vdvBuchungsId);

                    // The map key must be a decimal integer, because Integer.parseInt throws
                    // NumberFormatException otherwise and nothing here catches it.
                    ASTBuchung buchung = new ASTBuchung(
                            Integer.parseInt(vdvBuchungsId),
                            Buchart.getBuchart(vdvBuchung.getBuchungsart()),
                            vdvBuchung.getFahrgastName(),
                            vdvBuchung.getNachricht(),
                            vdvBuchung.getFgtel()
                    );                    
                    // Stop objects start with -1 as ID and coordinates and are handed to
                    // XmlLeseVDVASTHalt to receive the data of the destination or start XML.
                    AstHalt zielHalt = new AstHalt(-1, "", -1.0, -1.0, "", false);
                    ESMXML.XmlLeseVDVASTHalt(vdvBuchung.getZiel(), zielHalt, meldungFehler);
                    AstAusstieg ausstieg = new AstAusstieg(zielHalt, vdvBuchung.getZielZaehler(), vdvBuchung.getZielZst(), vdvBuchung.getAbbringerText());
                    buchung.setAusstieg(ausstieg);
                    
                    AstHalt startHalt = new AstHalt(-1, "", -1.0, -1.0, "", false);
                    ESMXML.XmlLeseVDVASTHalt(vdvBuchung.getStart(), startHalt, meldungFehler);
                    AstEinstieg einstieg = new AstEinstieg(startHalt, vdvBuchung.getStartZaehler(), vdvBuchung.getStartZst(), vdvBuchung.getZubringerText());
                    buchung.setEinstieg(einstieg);
                    
                    List<String> fahrgelder = vdvBuchung.getFg();
                    // Each fare string becomes a ticket, and fares that fail to parse are skipped;
                    // a booking can therefore end up with fewer tickets than fare entries, or
                    // none.
                    for(String fahrgeld: fahrgelder) {
                        AstFahrkarte astFahrkarte = new AstFahrkarte();
                        XmlFehlerEnum fahrkarteErgebnis = ESMXML.xmlLeseVDVFahrkarte(fahrgeld, astFahrkarte, meldungFehler);
                        if(fahrkarteErgebnis == XmlFehlerEnum.ok_keinFehler) {
                            buchung.addFahrkarte(astFahrkarte);
                        }
                    }
                    astBuchungen.add(buchung);
                }
               // A fresh undo flag is created per call, so the caller never sees its value.
               verarbeiteBuchungen(astBuchungen, auftrag, new ByRefBoolean(false), fahrzeugNr.getValue());
            }
    }
        return nReturn;
    }

    /**
     * Reconciles the parsed bookings with those already stored for the order. Existing booking IDs
     * and their FWAb times are loaded first. A booking whose ID is found is updated and removed
     * from that map. A new booking has its tickets priced and inserted, and then the booking
     * itself and its boarding and alighting stops are inserted. IDs still left in the map
     * afterwards were absent from the message and are passed on at the end.
     */
    private void verarbeiteBuchungen(List<ASTBuchung> astBuchungen, Auftrag aInfo, ByRefBoolean undo, String reqFahrzeugNr) {
        SyteriaFactory ansatfactory = SyteriaFactory.getInstance();
        String vdvServer = aInfo.getVdvServer();
        // The earliest booking time seen is tracked in this Calendar through setTimeInMillis.
        Calendar auftragbeginnAlt = aInfo.getAuftragBeginn();
        int auftrag = aInfo.getAuftragPs();
        // Single quotes in the server ID are doubled so the value stays one SQL string literal;
        // the order number is an int and is inserted as is.
        String sqlAltBuchungen = "SELECT FWPs, FWAb FROM FW WHERE AuftragPs= " + auftrag +" AND VdvServerId = '"+String.valueOf(vdvServer).replace("'", "''")+"'";
        StringBuilder fehler = new StringBuilder(512);
        ESMDataReader altebuchungen = ansatfactory.open(sqlAltBuchungen,fehler);
        Map<Integer,Calendar> altbuchunghaltestellenIDs = new HashMap<>(4);
        // If the query fails, the map stays empty, so every booking is treated as new and no old
        // booking is passed on.
        if(altebuchungen.getLetzterFehler()==DbFehlerEnum.noError ) {
            while(altebuchungen.read() == DbFehlerEnum.noError) {
                try {
                    // A row whose date cannot be parsed is logged and left out of the map, so that
                    // booking is handled as new below.
                    altbuchunghaltestellenIDs.put(altebuchungen.getInt("FWPs"), altebuchungen.getDate("FWAb"));
                } catch (ParseException ex) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "verarbeiteBuchungen",
                            ESMProtokoll.Kenn.PROG,"Fehler in verarbeiteBuchungen!",ESMProtokoll.Typ.FEHLER, ex);
                }
            }
        }
        for (ASTBuchung buchung: astBuchungen) {

            AstHalt vonHalt = buchung.getEinstieg().getHalt();
            AstHalt nachHalt = buchung.getAusstieg().getHalt();
            int buchungsid = buchung.getBuchungsID();
            // Membership in the map decides between update and insert. For example, with stored
            // IDs {7, 9} and message IDs {9, 12}, 9 is updated, 12 is inserted, and 7 remains for
            // the final loop.
            boolean isUpdate = altbuchunghaltestellenIDs.containsKey(buchungsid);
            if(isUpdate) {
               persister.updateFahrtwunschKurs(buchung, auftrag, vdvServer);
               Calendar fwAb = altbuchunghaltestellenIDs.get(buchungsid);
               // Removing the matched ID is what keeps it out of the final loop.
               altbuchunghaltestellenIDs.remove(buchungsid);
                // A null FWAb skips the begin adjustment.
                if(fwAb!=null && fwAb.before(auftragbeginnAlt)) {
                    auftragbeginnAlt.setTimeInMillis(fwAb.getTimeInMillis());
                }
               
            } else {
                // Each new booking starts without the undo of an earlier one.
                undo.setValue(false);
                //Preisstufe + Fahrkarte ermitteln
                Iterator<AstFahrkarte> iter = buchung.iteratorFahrkarte();
                // Each ticket gets its price level and ticket IDs resolved for the boarding time;
                // a surcharge ID is looked up only when a surcharge name is present.
                while(iter.hasNext()) {
                    AstFahrkarte astFahrkarte= (AstFahrkarte) iter.next();
                    int preisstufe = preisstufeNeu(buchung.getEinstieg().getZeit(), astFahrkarte.getPreisstufenBez(), vdvServer);
                    astFahrkarte.setPreisstufeps(preisstufe);
                    int fahrkarte = fahrkarteNeu(buchung.getEinstieg().getZeit(), vdvServer, astFahrkarte.getFahrkarteBez(), false);
                    astFahrkarte.setFahrkarteps(fahrkarte);
                    if (!astFahrkarte.getZuschlagBez().isEmpty()) {
                        int zuschlag = fahrkarteNeu(buchung.getEinstieg().getZeit(), vdvServer, astFahrkarte.getZuschlagBez(), true);
                        astFahrkarte.setZuschlagps(zuschlag);
                    }
                    // The helpers return -1 when a lookup fails. Such a ticket is logged and not
                    // inserted, but the booking itself still goes ahead.
                    if (preisstufe < 0 || fahrkarte < 0) {
                        protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class,
                                "verarbeiteBuchungen", ESMProtokoll.Kenn.PROG, "Fehler in Daten Preisstufe oder Fahrkarte",
                                ESMProtokoll.Typ.FEHLER, auftrag, vdvServer, null);
                    } else {
                        // A failed fare insert sets undo, so the booking is deleted again right
                        // after it is written.
                        DbFehlerEnum nReturn = persister.insertFG(buchungsid, astFahrkarte, vonHalt.getHaltTarifzone(), aInfo.getAuftragPs(), vdvServer);
                        if(nReturn!=DbFehlerEnum.noError) {
                            undo.setValue(true);
                        }
                    }
                }
                
                // Moves the tracked order begin earlier when this booking boards before it.
                if(buchung.getEinstieg().getZeit().before(auftragbeginnAlt)) {
                    auftragbeginnAlt.setTimeInMillis(buchung.getEinstieg().getZeit().getTimeInMillis());
                }
                //Fehlermeldung zurücksetzen
                fehler.setLength(0);


                // The destination tariff zone is written only when the alighting stop carries one.
                if(!nachHalt.getHaltTarifzone().isEmpty()) {
                    persister.updateZielTarifzone(buchung, vdvServer);
                }
                DbFehlerEnum nErgebnis = persister.insertBuchung(buchung, aInfo, vdvServer,reqFahrzeugNr);
                // A failed booking insert is logged and the booking deleted; undo is set as well.
                if(nErgebnis != DbFehlerEnum.noError) {
                    //bei Fehler die Buchung entfernen
                    protokoll.write(ESMProtokoll.Stufe.IMMER, VDVCommon.class, "NeuerAuftrag.pruefeFahrtWunsch", ESMProtokoll.Kenn.PROG,
                            "Fehler in Daten InsertFW:"+fehler, ESMProtokoll.Typ.FEHLER, aInfo.getAuftragPs(), vdvServer, null);
                    persister.deletebuchung(buchung,vdvServer);
                    undo.setValue(true);
                } else {
                    // Both stops are saved only after a successful insert. Each call logs and
                    // swallows its own exceptions, so a failure there neither stops the loop nor
                    // sets undo.
                    inAusfTabelleSpeichern(auftrag, vdvServer, vonHalt.getAstHaltestelle().getHaltID(), buchung.getEinstieg().getZeit(), vonHalt.getHaltLaenge(), vonHalt.getHaltBreite());
                    inAusfTabelleSpeichern(auftrag, vdvServer, nachHalt.getAstHaltestelle().getHaltID(), buchung.getAusstieg().getZeit(), nachHalt.getHaltLaenge(), nachHalt.getHaltBreite());
                }
                // This also covers fare failures from above: the booking was inserted, so it is
                // removed again.
                if(undo.isTrue()) {
                    persister.deletebuchung(buchung,vdvServer);
                }
            }
        }
        // The reader is closed only after the loop; all its rows were already copied into the map.
        altebuchungen.close();
        // Every stored booking that was not matched by the message is handed to
        // setzteAlteBuchungenaufFwStatusL.
        for(Integer id: altbuchunghaltestellenIDs.keySet()) {
            int buchungsid = id.intValue();
            persister.setzteAlteBuchungenaufFwStatusL(buchungsid, vdvServer);
        }
    }

    /**
     * Wraps the persister call so that any exception is logged and swallowed; the caller gets no
     * sign of failure.
     */
    private void inAusfTabelleSpeichern(int auftragnr, String vdvServer, int intHaltestelleID, Calendar zeitdatum, double haltLaenge, double haltbreite)
    {
        try {
            persister.inAusfTabelleSpeichern(auftragnr, vdvServer, intHaltestelleID, zeitdatum, haltLaenge, haltbreite);
        } catch(Exception ex) {
            protokoll.write(ESMProtokoll.Stufe.IMMER,VDVCommon.class,"inAusfTabelleSpeichern", ESMProtokoll.Kenn.PROG,
                    "Exception in VDVCommonImplementation.inAusfTabelleSpeichern:", ESMProtokoll.Typ.FEHLER, ex);
        }
    }

    
        /**
     * liest aus der Datenbank die für einen Bereich und Zeitpunkt, die Preisstufe raus, die gesucht wird.
     *
     * @return Id der Preisstufe oder -1 bei einem Fehler
     */
    @SuppressWarnings("WeakerAccess")
    protected int preisstufeNeu(Calendar zeitdatum, String sPreisstufe, String vdvServer)
    {
        // A ParseException is logged and turned into -1, the value verarbeiteBuchungen treats as a
        // failed lookup.
        try {
            return persister.preisstufeNeu(zeitdatum,  sPreisstufe, vdvServer);
        } catch (ParseException ex) {
            protokoll.write(ESMProtokoll.Stufe.LEVEL1,VDVCommonImplementation.class,"preisstufeNeu", ESMProtokoll.Kenn.PROG,
                    "Exception in WebManager.preisstufeNeu:", ESMProtokoll.Typ.FEHLER, ex);
        }
        return -1;
    }

    /**
     * prueft und erzeugt ggf. eine neue Fahrkarte
     * @param beginn Zeitpunkt des Fahrtantritts 
     * @param vdvServer gibt die Region an, für die der Auftrag gilt 
     * @param sFahrkarte Suchstring für Fahrkarte 
     * @param zuschlag gibt an, ob es sich um einen Zuschlag handelt 
     * @return Satz-ps der neuangelegten oder vorhandenen Fahrkarte od. -1 bei einem Fehler 
     */
    public int fahrkarteNeu(Calendar beginn, String vdvServer, String sFahrkarte, boolean zuschlag)
    {
        // Only a ParseException is caught and turned into -1; any other exception propagates to
        // the caller.
        try {
            return persister.fahrkarteNeu(beginn,  sFahrkarte, zuschlag, vdvServer);
        } catch (ParseException ex) {
            protokoll.write(ESMProtokoll.Stufe.LEVEL1,VDVCommon.class,"fahrkarteNeu", ESMProtokoll.Kenn.PROG,
                    "Exception in VDVCommonImplementation.fahrkarteNeu:", ESMProtokoll.Typ.FEHLER, ex);
        }
return -1;
}
    
}
