/*
 * Handles a vehicle status telegram for one order (Auftrag). verarbeiteVermStatus reads the order
 * key, the vehicle key and a status text from the XML, resolves the order and the vehicle, and
 * maps the status onto the order's Überstatus through the AuftragPersister. A change that was
 * carried out raises auftragGeaendert; otherwise a warning is logged. The auftragPsListe and msg
 * builders belong to the caller, which reads what each call appended.
 */
package de.syteria.utils.fachdienst;

import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.FahrzeugPersister;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.DienstListener;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefString;
import de.syteria.utils.xml.SyteriaVDVXML;

public class VermStatusWorker {

    private final AuftragPersister persister;
    private final FahrzeugPersister fzPersister;
    /**
     * Caller-owned list of processed orders as "Ps=Status" joined by ", ", e.g. "12=DU, 13=G".
     */
    private final StringBuilder auftragPsListe;
    /**
     * Caller-owned buffer that the XML reader writes its messages into; it is logged when reading
     * fails.
     */
    private final StringBuilder msg;
    private final ESMProtokoll protokoll;
    private final DienstListener fromDienst;
    
    /**
     * Konstruktor
     * 
     * @param persister Schnittstelle vom Auftrag, zu Persistierung
     * @param fzPersister
     * @param auftragPsListe
     * @param protokoll  
     * @param msg  
     */
    public VermStatusWorker(AuftragPersister persister, FahrzeugPersister fzPersister, StringBuilder auftragPsListe, 
            ESMProtokoll protokoll, StringBuilder msg) {
        
        this.persister = persister;
        this.fzPersister = fzPersister;
        this.auftragPsListe = auftragPsListe;
        this.msg = msg;
        this.protokoll = protokoll;
        this.fromDienst = SyteriaFactory.getInstance().getSignalManager().fromDienst();
    }
    
    /**
     * Verabreitet das vom Server empfangene Statustelegramm
     * 
     * @param xml         Telegrammtext
     * @param vdvServer
     */
    public void verarbeiteVermStatus(String xml, String vdvServer) {
        
        // Both keys start at -1, so a value the reader does not set stays negative.
        ByRefInteger auftragPs = new ByRefInteger(-1);
        ByRefInteger fahrzeugPs = new ByRefInteger(-1);
        String fz_GID_serverGID = "";
        ByRefString auftragStatus = new ByRefString("");   
        
        if (SyteriaVDVXML.XmlLeseStatusAuftrag(xml, auftragPs, fahrzeugPs, auftragStatus, msg) == XmlFehlerEnum.ok_keinFehler) {           
           
            // A negative vehicle key becomes 0, which below means that no vehicle was delivered.
            if (fahrzeugPs.getValue() < 0) {
                fahrzeugPs.setValue(0);
            }
   
            // Auftrag finden und setzen
            if (auftragPsListe.length() > 0) auftragPsListe.append(", ");
            // Recorded before any lookup, so orders that end up unchanged are listed too.
            auftragPsListe.append(auftragPs.getValue()).append("=").append(auftragStatus.getValue());

            boolean bearbeitet = false;
            Auftrag auftrag = persister.getAuftragById(auftragPs.getValue(), vdvServer);
            Fahrzeug fahrzeug = fzPersister.getFZ(fahrzeugPs.getValue(), vdvServer);
            
            // Fahrzeug ermitteln
            if (fahrzeug == null || Fahrzeug.INVALID.equals(fahrzeug)) {

                // Without a delivered vehicle, the order's stored vehicle key is used; a delivered
                // vehicle that is not in the store is built from its key alone.
                if (fahrzeugPs.getValue() == 0 && auftrag.getFzPs() > 0) {
                    // Wenn kein Fahrzeug angeliefert, gleich Fahrzeug aus DB nehmen
                    fahrzeug = new Fahrzeug.Build(Fahrzeug.INVALID)
                            .setFzPs(auftrag.getFzPs(), vdvServer)
                            .build();
                } else if (fahrzeugPs.getValue() > 0) {
                    // Sonst das angelieferte Fahrzeug übernehmen
                    fahrzeug = new Fahrzeug.Build(Fahrzeug.INVALID)
                            .setFzPs(fahrzeugPs.getValue(), vdvServer)
                            .build();
                }
            }

            // With an invalid order or vehicle, the order is set to QUESTIONMARK/MINUS only when a
            // vehicle key was delivered; otherwise nothing changes and the warning below is
            // logged.
            if (Auftrag.INVALID.isEqual(auftrag) || Fahrzeug.INVALID.equals(fahrzeug)) {

                if (fahrzeugPs.getValue() > 0) {

                    // Auftrag oder Fahrzeug ungültig: Auftrag als nicht zugeordnet markieren
                    persister.setAuftragFahrzeug(auftrag, 
                            null, AuftragStatus.QUESTIONMARK, AuftragUeberStatus.MINUS, null);
                    
                    bearbeitet = true;
                }
                
            } else {

                // Short texts of at most two characters are compared with Überstatus values;
                // longer texts are matched against named events in the else branch.
                if (auftragStatus.getValue().length() <= 2) {

                    AuftragStatus neuerStatus = auftrag.getAuftragStatus();
                    String vermStatus = auftragStatus.getValue();

                    if (vermStatus.equals(AuftragUeberStatus.MINUS.toString())) {

                        bearbeitet = persister.setAuftragFahrzeug(auftrag, null, neuerStatus, AuftragUeberStatus.MINUS, null);

                    } else {
                        // The device's own vehicle, found by the device id, is compared with the
                        // delivered vehicle for status G.
                        String sGerFz_GID = ESMInit.getInstance().getGeraeteID().toString();
                        Fahrzeug fahrzeugGer = fzPersister.getFZ(sGerFz_GID, vdvServer);
                        // DU applies only to orders in status DI, BLANC or QUESTIONMARK; the order
                        // becomes BLANC/DU and, unless the driver has already confirmed it, the
                        // confirmation signal is sent.
                        if (fahrzeugPs.getValue() > 0
                                && vermStatus.equals(AuftragUeberStatus.DU.toString())
                                && (auftrag.getAuftragStatus() == AuftragStatus.DI 
                                    || auftrag.getAuftragStatus() == AuftragStatus.BLANC 
                                    || auftrag.getAuftragStatus() == AuftragStatus.QUESTIONMARK)) {
                            
                            bearbeitet = persister.setAuftragFahrzeug(auftrag, null, AuftragStatus.BLANC, AuftragUeberStatus.DU, null);
                            
                            if (!auftrag.hasFahrerBestaetigung()) {
                                fromDienst.fahrerBestaetigtAuftrag(auftrag.getAuftragPs(), vdvServer);
                            }
                        }
                        else if (fahrzeugPs.getValue() > 0 
                                && fahrzeugPs.getValue() != (fahrzeugGer.getFzPs())
                                && vermStatus.equals(AuftragUeberStatus.G.toString())) {
                            // G is applied only when the delivered vehicle is not this device's
                            // own vehicle.
                            bearbeitet = persister.setAuftragFahrzeug(auftrag, null, neuerStatus, AuftragUeberStatus.G, null);
                        }
                    }
                } else {
                    AuftragUeberStatus stat;

                    // AuftragEnde maps to DU, FehlerGeraeteID to A, and any other long text to
                    // MINUS; this branch counts as processed whatever the persister returns.
                    if (auftragStatus.getValue().equals("AuftragEnde")) {
                        stat = AuftragUeberStatus.DU;
                    } else if (auftragStatus.getValue().equals("FehlerGeraeteID")) {
                        stat = AuftragUeberStatus.A;
                    } else {
                        stat = AuftragUeberStatus.MINUS;
                    }
                    persister.setAuftragFahrzeug(auftrag, null, auftrag.getAuftragStatus(), stat, null);
                    bearbeitet = true;
                }
            }
            // In the short-code branch bearbeitet is the persister's result, so a failed or
            // unmatched update ends in the warning instead of the signal.
            if (bearbeitet) {
                fromDienst.auftragGeaendert(auftragPs.getValue(), vdvServer);
            } else {
                protokoll.write(ESMProtokoll.Stufe.LEVEL2, getClass(), getClass().getSimpleName(), ESMProtokoll.Kenn.PROG,
                        "Kein Auftrag-Update, AuftragPs="
                        + auftragPs.getValue()
                        + (auftrag == null ? " (Nicht in DB)" : "")
                        + "; FzPs="
                        + fahrzeugPs.getValue()
                        + (fahrzeug == null ? " (Nicht in DB)" : fz_GID_serverGID)
                        + "; AuftragUeberStatus="
                        + auftragStatus.getValue(),
                        ESMProtokoll.Typ.WARNUNG, 0, vdvServer, null);
            }
        } else {
            // When reading fails, the error is logged with the collected msg text; no order is
            // touched and nothing is added to auftragPsListe.
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), getClass().getSimpleName(), ESMProtokoll.Kenn.PROG,
                    "xmlLeseStatusAuftrag: " + msg.toString(), ESMProtokoll.Typ.FEHLER, 0, vdvServer, null);
        }
    }
               
}
