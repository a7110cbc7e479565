/*
 * Processes incoming AUS data telegrams for a VDV subscription. datenBearbeiten parses the XML
 * into trips (AusIstFahrt) and their stops, and looks up each stop's stored Ausf record through
 * the GPS persister. At each such stop it first undoes the passenger counts of the day's existing
 * ride requests (resetkurs) and deletes their bookings. It then applies the boarding and alighting
 * counts from the stop hint and builds bookings from the passenger-info strings. Bookings are
 * gathered per trip in a map and written by insertBuchung once all stops of that trip are done,
 * followed by a new-stops signal; when the formal check failed, an unknown subscription is deleted
 * instead, and the static createAboRequestAboAnfrage writes the matching AboAUS request element.
 */
package de.syteria.utils.fachdienst;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.db.GpsPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.db.TagPersister;
import de.syteria.utils.db.TelegrammPersister;
import de.syteria.utils.enums.AusfAnzeige;
import de.syteria.utils.enums.AusfUArt;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.FehlerEnum;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.VDVCommonFehlerEnum;
import de.syteria.utils.esmobjects.ASTBuchung;
import de.syteria.utils.esmobjects.AstAusstieg;
import de.syteria.utils.esmobjects.AstEinstieg;
import de.syteria.utils.esmobjects.AstFahrkarte;
import de.syteria.utils.esmobjects.AstHalt;
import de.syteria.utils.esmobjects.AusIstFahrt;
import de.syteria.utils.esmobjects.AusIstHalt;
import de.syteria.utils.esmobjects.AusNachricht;
import de.syteria.utils.esmobjects.AusfAUS;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.esmobjects.FahrgastInfo;
import de.syteria.utils.esmobjects.Tag;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.signal.DienstListener;
import de.syteria.utils.signal.StatusProperties;
import de.syteria.utils.xml.SyteriaVDVXML;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

/**
 * Fachdienst für die VDV-Schnittstelle. Spezielle Variante für AUS
 *
 */
public class VDVFachdienstAus implements VDVWorker {


    /**
     * Receives the last-data-update timestamp after a successfully checked telegram; it is reached
     * as this.status because datenBearbeiten has a parameter of the same name and a different
     * type.
     */
    private StatusProperties status;
    /**
     * Finds count markers in a stop hint: a run of digits (group 1) followed by one marker
     * character, e.g. "2E" or "3A"; datenBearbeiten decides by whether the whole match contains E
     * or A.
     */
    final Pattern hinweisPattern;

    /**
     * Signal target for neueHaltestellen once a trip had at least one stop processed.
     */
    final DienstListener fromDienst;
    /**
     * Used by resetkurs for its warnings; datenBearbeiten fetches its own logger from the factory
     * instead of using this field.
     */
    private final ESMProtokoll protokoll;

    /**
     * Reads and writes the per-stop Ausf records, both in the main loop and in resetkurs.
     */
    final GpsPersister gpsPersister;
    TelegrammPersister telegrammpersister;
    FahrtwunschPersister fahrtwunschPersister;
    
    /**
     * All collaborators are taken from the singleton factories at construction time, so those
     * factories must be set up before a worker is created.
     */
    public VDVFachdienstAus(StatusProperties status1) {
              
        this.status = status1;           
        this.hinweisPattern = Pattern.compile("(\\d+)[E|A]");
        SyteriaFactory factory = SyteriaFactory.getInstance();
        this.fromDienst = factory.getSignalManager().fromDienst();
        this.protokoll = factory.getProtokoll();
        this.gpsPersister = PersisterFactory.getInstance().getGpsPersister();
        this.telegrammpersister = PersisterFactory.getInstance().getTelegrammPersister();
        this.fahrtwunschPersister = PersisterFactory.getInstance().getFahrtwunschPersister();
   }
    
    /**
     * Hauptcodeteil Verarbeitung der Daten für das Abo
     * 
     * @param status       Statusobjekt
     * @param responseObject   Objekt mit Informationen aus dem empfangenen HTTP posted Telegramm
     * @param fehlerText   Fehlertext
     *
     */
    public VDVCommonFehlerEnum datenBearbeiten(VDVCommon status, ResponseObject responseObject, StringBuilder fehlerText) {

        VDVCommonFehlerEnum returnValue = VDVCommonFehlerEnum.ok_keinFehler;
        
        TagPersister tagPersister = PersisterFactory.getInstance().getTagPersister();
          
        ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();
        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL2, getClass(), "Starte Verarbeitung des Datentelegramms").build());
       
        // Keyed by BuchungPs and cleared after the insert loop of each Fahrt, so that loop writes
        // only the bookings collected for the current Fahrt.
        Map <Integer, ASTBuchung> buchungen = new HashMap<Integer, ASTBuchung>();
       
        // Only a telegram that passed the formal check is parsed; every other outcome goes to the
        // error branch, where only AboUnbekannt changes the return value from ok_keinFehler.
        if (responseObject.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
           
            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL1, getClass(), "Starte Verarbeitung des XML").build());
            
            AusNachricht.Builder ausNachrichtBuilder = new AusNachricht.Builder();
          
            // Fills the builder from the telegram content and writes parse messages into
            // fehlerText; the builder is built below either way.
            SyteriaVDVXML.xmlAUSNachricht(responseObject.getContent(), ausNachrichtBuilder, fehlerText);

            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL3, getClass(), "XML erhalten: " + responseObject.getContent()).build());
                                 
            String hinweis;         
            // Reset per Fahrt, so only a Fahrt with processed stops triggers neueHaltestellen.
            int hinweisAngefuegt = 0; 
        
            // Each trip is handled on its own: the Tag, the stop counter and the new-stop counters
            // start over, and the booking map was cleared at the end of the previous trip.
            for (AusIstFahrt fahrt : ausNachrichtBuilder.build().getFahrten()) {
                hinweisAngefuegt = 0;
                // INVALID marks that this trip's Tag is not loaded yet; it is looked up from the
                // first stop that has an Ausf.
                Tag tag = Tag.INVALID;
                // Position of the stop within the trip, starting at 1; it counts every stop,
                // including pass-throughs and stops without an Ausf, and becomes the position of
                // the bookings' boarding and alighting points.
                int hPktZaehler = 0;
                int neueHalte = 0;
                for (AusIstHalt halt : fahrt.getHalte()) {
                 
                    hPktZaehler++;
                    // The Ausf is found by trip, stop id and departure time; when there is no
                    // match the stop is only logged and changes nothing.
                    AusfAUS ausf = this.gpsPersister.getAusfFor(fahrt, halt.getHaltestelle(), halt.getAbfahrtzeit());
                    
                    if (ausf == null) {
                        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), "Ausf ist NULL").build());   
                        
                    } else { 
                        // The builder starts from the stored Ausf, so only the fields changed
                        // below differ when it is written back at the end of the stop.
                        AusfAUS.Build ausBuild = new AusfAUS.Build(ausf);                    
                        ///////////////////
                        //Beginn Fahrtenwuensche 
                        ////////////////////   
                        if (tag.getTagPs() < 0) {
                            // Looked up only while the current Tag has a negative TagPs, so the
                            // first stop that loads a valid Tag fixes it for the remaining stops
                            // of this trip.
                            tag = tagPersister.getById(ausf.getTagPs(), responseObject.getEmpfaenger());
                        }
                        
                        // The ride requests are fetched and reset at each stop that has an Ausf,
                        // not once per trip: resetkurs subtracts their original person counts from
                        // their boarding and alighting stops, and the booking is then deleted so
                        // this telegram's counts can be applied afresh.
                        List <FW> fwS = this.fahrtwunschPersister.getFahrtwuenscheForFahrt(tag, responseObject.getEmpfaenger());
                        if (fwS.size()>0) {
                            for (FW fw : fwS) {
                                this.resetkurs(fw, fahrt);
                                this.telegrammpersister.deleteBuchung(fw.getFwPs(), responseObject.getEmpfaenger());
                            }
                        }
                        ///////////////////////
                        // Ende Fahrtenwuensche
                        ///////////////////////
                        if (!halt.isDurchfahrt()) {
                            // Pass-through stops skip hint parsing, bookings and the Ausf
                            // write-back.
                            neueHalte++;
                            
                            hinweis = halt.getHinweis();
                                                    
                            Matcher matcher = hinweisPattern.matcher(hinweis);
                            // Seeded from the stored counts, so a stop that already has alighting
                            // passengers becomes a combined stop when boarding is added, and the
                            // reverse.
                            boolean einsteigerZusatzGesetzt = (ausf.getEinsteigerAnzahl()>0 ? true : false);
                            boolean aussteigerZusatzGesetzt = (ausf.getAussteigerAnzahl()>0 ? true : false);
                            String mode = "";

                            while (matcher.find()) {
                                // Integer.parseInt throws NumberFormatException for a digit run
                                // beyond the int range, and the exception leaves datenBearbeiten.
                                int count=Integer.parseInt(matcher.group(1));

                                // For demand stops the hint sets both the count and the display
                                // mode; a fixed stop (FESTE_HST) keeps its display mode and only
                                // gets the counts.
                                if(ausf.getAusfAnz() != AusfAnzeige.FESTE_HST) {
                                    // Example: stored counts 0/0 and hint "2E 1A". The first match
                                    // sets 2 boarding and BEDARF_MIT_EINSTEIGER; the second sets 1
                                    // alighting and, since boarding is now flagged,
                                    // BEDARF_MIT_EIN_und_AUSSTEIGER. A count of 0 changes nothing
                                    // here.
                                    if (matcher.group().contains("E") && count > 0) {  
                                       
                                        ausBuild.setEinsteigerAnzahl(count);
                                        if(aussteigerZusatzGesetzt){
                                            ausBuild.setAusFAnz(AusfAnzeige.BEDARF_MIT_EIN_und_AUSSTEIGER);
                                            mode = "Ein-/Ausstiegshalt";
                                        } else {
                                            ausBuild.setAusFAnz(AusfAnzeige.BEDARF_MIT_EINSTEIGER);
                                            mode = "Einstiegshalt";
                                        }
                                            
                                        einsteigerZusatzGesetzt=true;
                                    } else if (matcher.group().contains("A") && count > 0) {
                                        ausBuild.setAussteigerAnzahl(count);
                                                    
                                        if(einsteigerZusatzGesetzt) {
                                            ausBuild.setAusFAnz(AusfAnzeige.BEDARF_MIT_EIN_und_AUSSTEIGER);
                                            mode = "Ein-/Ausstiegshalt";
                                        } else {
                                            ausBuild.setAusFAnz(AusfAnzeige.BEDARF_MIT_AUSSTEIGER);
                                            mode = "Ausstiegshalt";
                                        }
                                        
                                        aussteigerZusatzGesetzt=true;
                                        
                                    }
                                } else { //Festhalt: Es wird nur Anzahl Aus- und Einsteiger aufdrucken
                                            
                                    // On a fixed stop the count is taken even when it is 0, so
                                    // "0E" sets the boarding count to 0.
                                    if (matcher.group().contains("E")) {
                                        ausBuild.setEinsteigerAnzahl(count);                      
                                    } else if (matcher.group().contains("A")) {
                                        ausBuild.setAussteigerAnzahl(count);                            
                                    }
                                }                        
                            }
                            // mode stays empty when no demand-stop marker applied, so nothing is
                            // logged for fixed stops or for hints without positive counts.
                            if(!mode.equals("")) {
                                protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), "Haltepunkt " + ausf.getHpkt().getBez() + " als " + mode + " hinzugefügt").build());
                            }      
                                          

                            for (String fahrgarstinfo : halt.getFahrgastinfos() ) {
                                // Felder durch "|" getrennt: E/A|Personen|BuchungPs|FahrgastPs|Name|...
                                Integer personenzahl = 0;
                                Integer buchungPs = 0;
                                Integer fahrgastPs = 0;
                                String fahrkartenText = "";
                                String einEi = "";
                                String ABeVeVer = "";
                                String fgName = "";                       
                                String fzGID = "";
                                
                                // Split on the literal pipe; missing trailing fields keep the
                                // defaults above, and fields past index 7 are ignored. Non-numeric
                                // text in fields 1 to 3 makes Integer.parseInt throw.
                                String[] fgInfos = fahrgarstinfo.split(Pattern.quote("|"));
                                for (int iFI=0; iFI < fgInfos.length; iFI++) {
                                    switch (iFI) {
                                        case 0:
                                            einEi = fgInfos[0];
                                            break;
                                        case 1:
                                            personenzahl = Integer.parseInt(fgInfos[1]);
                                            break;
                                        case 2:
                                            buchungPs = Integer.parseInt(fgInfos[2]);
                                            break;
                                        case 3:
                                            fahrgastPs = Integer.parseInt(fgInfos[3]);
                                            break;
                                        case 4:
                                            fgName = fgInfos[4];
                                            break;
                                        case 5:
                                            ABeVeVer = fgInfos[5];
                                            break;
                                        case 6:
                                            fahrkartenText = fgInfos[6];
                                            break;
                                        case 7:
                                            fzGID = fgInfos[7];
                                            break;                                    
                                    }    
                                }

                                ASTBuchung buchung;

                                // Reusing the booking by BuchungPs joins the boarding and
                                // alighting entries of one booking found at different stops.
                                // Example: "E|2|17|5|…" at stop 3 and "A|2|17|5|…" at stop 7 give
                                // one booking 17 with boarding at position 3, alighting at
                                // position 7 and one ticket for 2 persons.
                                if (buchungen.containsKey(buchungPs)) {
                                    buchung = buchungen.get(buchungPs);
                                } else {
                                    buchung = new ASTBuchung(buchungPs, 5, fgName, fahrkartenText, ABeVeVer);  
                                    buchung.setLinienText(fahrt.getRichtungId());
                                }
                                AstHalt h = new AstHalt(ausf.getHstNr(), ausf.getHpkt().getBez(), ausf.getLaenge(),ausf.getBreite(),"",false);                               
                                // Only "E" counts as boarding and adds a ticket; any other value
                                // in field 0 is treated as alighting.
                                if (einEi.equals("E")) {
                                    AstEinstieg e = new AstEinstieg(h,hPktZaehler, halt.getAbfahrtzeit(), "");
                                    buchung.setEinstieg(e);
                                    AstFahrkarte fahrkarte = new AstFahrkarte();
                                    fahrkarte.setFahrgastId(fahrgastPs);
                                    fahrkarte.setAnzahlPersonen(personenzahl);
                                    fahrkarte.setService(fzGID);
                                    buchung.addFahrkarte(fahrkarte);
                                } else {
                                    AstAusstieg a = new AstAusstieg(h,hPktZaehler, halt.getAbfahrtzeit(), "");
                                    buchung.setAusstieg(a);
                                }
                                
                                buchungen.put(buchungPs, buchung);
                            } 
                            
                            // Each processed stop that is not a pass-through is marked with type Z
                            // and the receive time before the Ausf is written back.
                            ausBuild.setAusfUArt(AusfUArt.Z);
                            ausBuild.setErhalten(ESMFormat.now());
                            gpsPersister.update(ausBuild.build());
                            
                            // Incremented together with neueHalte, so both hold the number of
                            // processed stops of this trip.
                            hinweisAngefuegt++;
                        } //Ende Einsteiger Hinweissuche
                        
                    }
                } //Ende for. Halte
                
                // Uses the Tag of the current Fahrt for every booking collected for this Fahrt.
                for (ASTBuchung b : buchungen.values()) {                       
                       
                    // Bookings are written only after all stops, so each one already has both its
                    // boarding and its alighting point; all of them use the FahrtPs of this trip's
                    // Tag.
                    this.insertBuchung(b, responseObject.getEmpfaenger(), tag.getFahrtPs());
                }
                // Clearing keeps one trip's bookings from being written again with the next trip.
                buchungen.clear();
               
                
               //Ende Halte
                if (hinweisAngefuegt > 0) {
                    // Raised once per trip, and only when at least one stop was processed.
                    fromDienst.neueHaltestellen(tag.getTagPs(), responseObject.getEmpfaenger());
                    protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL1, getClass(), "Neue Halte für Fahrt " + fahrt +  ": Anzahl = " + neueHalte)
                        .build());
                }
            }//Ende Fahrt

            //Zeitstempel setzen
            this.status.setLastDataUpdate(ESMFormat.now().getTime());
                      
            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL1, getClass(), "Verarbeitung des XML abgeschlossen").build());   

        } else {
                        
            if (responseObject.getFehler() == FehlerEnum.AboUnbekannt) {

                // The unknown subscription is removed for the AUS service, keyed by receiver and
                // sender.
                PersisterFactory.getInstance().getAboPersister().deleteAbo(DienstKennung.aus, responseObject.getEmpfaenger(), responseObject.getSender());
                returnValue = VDVCommonFehlerEnum.AboUnbekannt;

            }
            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL1, getClass(), responseObject.getFehlernummer() + ": " + responseObject.getFehlerText()).build());
        }
        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL2, getClass(), "Verarbeitung des Datentelegramms abgeschlossen").build());   
        
        return returnValue;
    }
    
    /**
     * Undoes one ride request's effect on the Ausf records. orig is the sum of the original person
     * counts of its passenger infos; it is subtracted from the boarding count at the departure
     * stop and from the alighting count at the arrival stop. Example: 5 boarding and orig 3 gives
     * 2; 3 boarding and orig 3 gives 0, and a demand stop becomes BEDARF_KEINE_BEDIENUNG. A
     * negative difference is logged as a warning and set to 0.
     */
    private void resetkurs (FW fw, AusIstFahrt fahrt) {
                
                // The departure stop is looked up by the request's boarding stop number, as text,
                // and its departure time.
                AusfAUS abAUS = this.gpsPersister.getAusfFor(fahrt, String.valueOf(fw.getAbHstNr()), fw.getFwAb());
                List<FahrgastInfo> fgi = this.fahrtwunschPersister.getFahrgastInformationenForFW(fw.getFwPs(), fw.getVdvServer());
                
                AusfAUS.Build ausBuild = new AusfAUS.Build(abAUS);
                int orig = 0;
                for (FahrgastInfo fg : fgi) {
                                  
                    orig = orig + fg.getPersOrig();
                }
                
                int diff = abAUS.getEinsteigerAnzahl() - orig;
                
                if (diff > 0) {
                    ausBuild.setEinsteigerAnzahl(abAUS.getEinsteigerAnzahl() - orig);
                } else {
                    if (diff < 0) {
                        protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), getClass().getSimpleName(), ESMProtokoll.Kenn.PROG, 
                                    "Negative Einsteigeranzahl gefunden setze Einsteigeranzahl auf 0", ESMProtokoll.Typ.WARNUNG, null); 
                    }
                    ausBuild.setEinsteigerAnzahl(0);
                    // Fixed stops keep their display mode even when no one boards there.
                    if (abAUS.getAusfAnz() != AusfAnzeige.FESTE_HST ) {
                        ausBuild.setAusFAnz(AusfAnzeige.BEDARF_KEINE_BEDIENUNG);
                    }
                }
                gpsPersister.update(ausBuild.build()); 
                
                // The arrival stop is looked up the same way, with the request's arrival stop and
                // time, and the same orig total is subtracted from its alighting count.
                AusfAUS anAUS = this.gpsPersister.getAusfFor(fahrt, String.valueOf(fw.getAnHstNr()), fw.getFwAn());
                AusfAUS.Build ausBuild1 = new AusfAUS.Build(anAUS);               
                
                diff = anAUS.getAussteigerAnzahl() - orig;
                if (diff > 0) {
                    ausBuild1.setAussteigerAnzahl(anAUS.getAussteigerAnzahl() - orig);
                } else {
                    if (diff < 0) {
                        protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), getClass().getSimpleName(), ESMProtokoll.Kenn.PROG, 
                                "Negative Aussteigeranzahl gefunden setze Aussteigeranzahl auf 0", ESMProtokoll.Typ.WARNUNG, null); 
                    }
                    ausBuild1.setAussteigerAnzahl(0);
                    if (anAUS.getAusfAnz() != AusfAnzeige.FESTE_HST ) {
                        ausBuild1.setAusFAnz(AusfAnzeige.BEDARF_KEINE_BEDIENUNG);
                    }
                }
                gpsPersister.update(ausBuild1.build()); 
        }
    
    /**
     * Writes one collected booking. If tickets for this booking id are already stored, the booking
     * is deleted first and all tickets are inserted again; otherwise they are only inserted. The
     * booking row is then inserted with the trip key. A booking seen only as alighting has no
     * tickets, so only the booking row is written.
     */
    private void insertBuchung(ASTBuchung buchungNeu, String vdvServer, Integer fahrtPS) {
                    
        List <FG> fahrkarten = fahrtwunschPersister.getFahrkartenForFW(buchungNeu.getBuchungsID(), vdvServer);
        
        if (fahrkarten.size() == 0) {
            for (int iFg = 0; iFg < buchungNeu.getFahrkarten().size(); iFg++) {

                    this.telegrammpersister.insertFG(buchungNeu.getBuchungsID(), 
                            buchungNeu.getFahrkarte(iFg), "", 0, vdvServer
                    );               
            }
        } else { //Fahrkarten updaten; Alle löschen und neue einfügen
            this.telegrammpersister.deletebuchung(buchungNeu, vdvServer);
            for (int iFg = 0; iFg < buchungNeu.getFahrkarten().size(); iFg++) {
                this.telegrammpersister.insertFG(buchungNeu.getBuchungsID(), buchungNeu.getFahrkarte(iFg), 
                    "", 0, vdvServer
                );             
            }
        } 
        this.telegrammpersister.insertOEDIBuchung(buchungNeu, vdvServer, fahrtPS);   
        
    }
    
    /**
     * Updates each ticket under the given ride-request key and then the request itself with the
     * trip key, changing stored rows instead of deleting and reinserting them as insertBuchung
     * does.
     */
    private void updateBuchung(ASTBuchung buchungNeu, String vdvServer, Integer fahrtPS, Integer fwPS) {
            for (int iFg = 0; iFg < buchungNeu.getFahrkarten().size(); iFg++) {
                AstFahrkarte fahrkarte = buchungNeu.getFahrkarte(iFg);
                this.telegrammpersister.updateFGoedi(fwPS, fahrkarte, vdvServer
                );
            }
            this.telegrammpersister.updateFWoedi(buchungNeu, vdvServer, fahrtPS);  
        }
    
   
    /**
     * Erzeugt ein <code>AboAUS</code>-Element für die Abo-Anfrage
     *
     *
     * @throws IOException
     */
    public static void createAboRequestAboAnfrage(XmlSerializer serializer, VDVFachdienst.VdvRequestData rData) throws IOException {
       
        // XmlSerializer accepts attributes only directly after startTag, before any child element,
        // so both attributes are written first.
        serializer.startTag(null, VDVWorker.ABO_AUS);
            serializer.attribute(null, VDVWorker.ABO_ID, String.valueOf(rData.getAboId()));           
            serializer.attribute(null,VDVWorker.VERFALL_ZST, ESMFormat.vdvZeit(rData.getVerfallZst()));
            
            serializer.startTag(null, "LinienFilter");
                addTag(serializer, "LinienID", String.valueOf((rData.gethLinieNr())));
                addTag(serializer, "RichtungsID", rData.getFahrtBez());          
            serializer.endTag(null, "LinienFilter");
            
            // A hysteresis of 120 (60 * 2) is sent as text.
            int hysterese = 60 * 2;
            addTag(serializer, "Hysterese", Integer.toString(hysterese));
            
            addTag(serializer, VDVWorker.VORSCHAUZEIT, String.valueOf(rData.vorschauStunden));
        serializer.endTag(null, VDVWorker.ABO_AUS);
    }           
    
    /**
     * Writes a text-only element; it must be called while the parent element is open.
     */
    private static void addTag(XmlSerializer s, String tag, String text) throws IOException {
        s.startTag(null, tag);
            s.text(text);
        s.endTag(null, tag);
    } 
    
}
