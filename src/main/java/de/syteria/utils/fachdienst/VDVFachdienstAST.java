/*
 * Handles the AST service of a VDV data exchange by writing XML for subscription requests, order
 * confirmations and billing, and by processing received order lists. Replies reach this class
 * through VDVFachdienstASTResponseHandler, which calls datenBearbeiten for data replies and
 * aboBearbeiten for subscription replies. datenBearbeiten splits the payload into single order
 * fragments and passes deletions and new orders to VDVCommon. It plays a sound at most once when a
 * non-preview order was reported as new, then stamps the shared StatusProperties. The static XML
 * writers only append elements to a serializer supplied by the caller, who must have opened the
 * enclosing document.
 */
package de.syteria.utils.fachdienst;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.FahrtwunschPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.SoundType;
import de.syteria.utils.enums.VDVCommonFehlerEnum;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.ASTAuftrag;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.signal.StatusProperties;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.xml.SyteriaVDVXML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

//ASTAuftrag, ASTAbo

public class VDVFachdienstAST implements VDVWorker {

    /**
     * Shared with the caller; only its last-data-update time is written, at the end of every
     * datenBearbeiten call, even when the XML could not be read.
     */
    private StatusProperties status;
	
    /** Protokoll vereinfachen */
    private final ESMProtokoll protokoll;

    private final SignalManager signalManager;

    /**
     * Konstruktor
     * @param status StatusProperties, nur zum Updaten der letzten ASTAuftragUpdate-Zst
     */
    public VDVFachdienstAST(StatusProperties status) {
        this.status = status;
        SyteriaFactory f = SyteriaFactory.getInstance();
        protokoll = f.getProtokoll();
        signalManager = f.getSignalManager();
    }

    /**
     * Writes one AboAST element with subscription ID, expiry time, operator device ID, lead time
     * and preview time. Negative values are replaced before writing and the replacement is stored
     * back into xmlData, so a reused object keeps them: vorschauStunden -1 becomes 1,
     * minutenVorlauf -5 becomes 30, while 0 is written unchanged.
     */
    protected static void createAboRequestAboAnfrage(XmlSerializer xmlSerializer, VDVFachdienst.VdvRequestData xmlData)
            throws IllegalArgumentException, IllegalStateException, IOException
    {

        if (xmlData.vorschauStunden < 0)
            xmlData.vorschauStunden = 1;
        
        if (xmlData.minutenVorlauf < 0)
            xmlData.minutenVorlauf = 30;

        //AboAST
        xmlSerializer.startTag(null, "AboAST");
        xmlSerializer.attribute(null, "AboID", String.valueOf(xmlData.getAboId()));
        xmlSerializer.attribute(null, "VerfallZst", ESMFormat.vdvZeit(xmlData.getVerfallZst()));
        xmlSerializer.startTag(null, "UnternehmerID");
        xmlSerializer.text(xmlData.getUnternehmerGeraeteId());
        xmlSerializer.endTag(null, "UnternehmerID");
        xmlSerializer.startTag(null, "Vorlaufzeit");
        xmlSerializer.text(String.valueOf(xmlData.minutenVorlauf));
        xmlSerializer.endTag(null, "Vorlaufzeit");
        xmlSerializer.startTag(null, "Vorschauzeit");
        xmlSerializer.text(String.valueOf(xmlData.vorschauStunden));
        xmlSerializer.endTag(null, "Vorschauzeit");

        // Both null and an empty string leave the vehicle element out; otherwise the given XML
        // text is copied into the element as is.
        if (xmlData.astFahrzeugXML != null && xmlData.astFahrzeugXML.length() > 0) {
            SyteriaVDVXML.XmlWriteNode(xmlSerializer, xmlData.astFahrzeugXML);
        }
        
        //abgeschlossen
        xmlSerializer.endTag(null, "AboAST");
    }

    /**
     * The handler is bound to this VDVCommon and this instance, so replies it receives are
     * processed by the same AST service object.
     */
    protected static VDVFachdienstASTResponseHandler getNewResponseHandler(VDVCommon vdvCommon, VDVFachdienstAST fdAST) {
        return new VDVFachdienstASTResponseHandler(vdvCommon, fdAST);
    }

    /**
     * The Zst attribute is always the current time, while AuftragZst carries the order time passed
     * in. The AuftragBestaetigt element is written only when mitRueckentscheid is true; otherwise
     * auftragBestaetigt has no effect on the output.
     */
    public static void xmlAuftragBestaetigung(
            XmlSerializer xmlSerializer,
            int auftragID,
            boolean mitRueckentscheid,
            boolean auftragBestaetigt,
            Calendar auftragZst
            ) 
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        
        xmlSerializer.startTag(null, "ASTAuftragBestaetigen");
        xmlSerializer.attribute(null, "AuftragID", String.valueOf(auftragID));
        xmlSerializer.attribute(null, "Zst", ESMFormat.vdvZeit(ESMFormat.now()));
        xmlSerializer.startTag(null, "AuftragZst");
        xmlSerializer.text(ESMFormat.vdvZeit(auftragZst));
        xmlSerializer.endTag(null, "AuftragZst");
        if (mitRueckentscheid) {
            xmlSerializer.startTag(null, "AuftragBestaetigt");
            xmlSerializer.text(String.valueOf(auftragBestaetigt));
            xmlSerializer.endTag(null, "AuftragBestaetigt");
        }
        xmlSerializer.endTag(null, "ASTAuftragBestaetigen");
    }

    /**
     * erstellt eine Zeichenkette mit gültigem XML für ASTAbrechnung
     * @param serverName Name des VDV-Servers
     * @param auftrag abzurechnender Auftrag
     * @param auftragPersister DB AuftragPersiter
     * @param fwPersister DB Fahrtwunpersister
     * @param fehler String für mögliche Fehlernachricht
     * @return String mit dem XML für ASTAbrechnung
     */
    public static String xmlDbAstAbrechnung(String serverName, Auftrag auftrag, AuftragPersister auftragPersister, FahrtwunschPersister fwPersister, StringBuilder fehler) {

        String fwPS;
        StringBuilder auftragPss = new StringBuilder();
        StringBuilder buchungRueck = new StringBuilder();
        SyteriaVdvDb syteriaVdvDb = new SyteriaVdvDb(fwPersister);
        StringBuilder result = new StringBuilder();
        
        // For each travel request of the order on this server that is not deleted, a ticket value
        // is read from the database and turned into a booking feedback fragment; errors are
        // collected in fehler and the loop carries on.
        for (FW fw: fwPersister.getFahrtwuenscheForAuftragNotDeleted(auftrag.getAuftragPs(), serverName)) {
            fwPS = syteriaVdvDb.dbVdvFahrkarte(fw.getFwPs(), serverName, fehler);
            buchungRueck.append(SyteriaVDVXML.XmlVDVBuchungRueck(fw.getFwPs(), "", fwPS));
        }
        
        //Abrechnungsart und -wert nur ohne Soll-Km, sonst leer mit -1
        String art = "";
        double wert = -1;
        // Worked cases: SollKm 0 and BesetztKm 12.5 give art M and wert 12.5; SollKm 0, BesetztKm
        // -1 and Taxameter 20 give art T and wert 20; SollKm 5 leaves art empty and wert -1.
        if (auftrag.getSollKm() <= 0) {
            if (auftrag.getBesetztKm() >= 0) {
                //wert ist gut
                wert = auftrag.getBesetztKm();
                art = "M";
            } else if (auftrag.getTaxameter() >= 0) {
                //wert ist gut
                wert = auftrag.getTaxameter();
                art = "T";
            }
        }
        
        result.append(SyteriaVDVXML.XmlVDVASTAbrechnung(auftrag.getAuftragPs(), -1, art, wert, buchungRueck.toString(), ""));
        // The leading comma is stripped again by substring(1) at the duplicate check, so with the
        // single order handled here the list is just its key.
        auftragPss.append(",").append(auftrag.getAuftragPs());
        
        buchungRueck.setLength(0);
        
        // The order is marked against duplicate provision only when the billing XML produced some
        // text.
        if (result.length() > 0) {
            auftragPersister.verhindereDoppelteBereitstellung(auftragPss.substring(1), serverName, fehler);
        }
        
        return result.toString();
    }

    /**
     * Returns FehlerXMLSchema only when the list as a whole cannot be read. Faulty single
     * fragments are logged and skipped, so the result stays ok_keinFehler even if every fragment
     * failed.
     */
    @Override
    public VDVCommonFehlerEnum datenBearbeiten(VDVCommon vdvCommon, ResponseObject rO, StringBuilder fehlermeldung) {

        VDVCommonFehlerEnum error = VDVCommonFehlerEnum.ok_keinFehler;
        String server = rO.getEmpfaenger();
        // A missing receiver becomes an empty string so the isEmpty checks below cannot fail;
        // orders are then still processed with the empty server name, and the missing server is
        // only logged.
        if (server == null)
            server = "";
        String xmlString  = rO.getContent();

        List<String> xml = new ArrayList<>();
        XmlFehlerEnum xmlError = SyteriaVDVXML.xmlLeseAstAuftragListe(xmlString, xml, fehlermeldung);
        boolean neuerAuftrag = false;
        if (xmlError != XmlFehlerEnum.ok_keinFehler) {
            //Hier gibt's nur einen Fehler, wenn das XML komplett fehlerhaft ist, daher SchemaFehler
            error = VDVCommonFehlerEnum.FehlerXMLSchema;
        } else {
            for (String x: xml) {
                // A fresh flag per fragment, set by VDVCommon, so one fragment's result cannot
                // leak into the next.
                ByRefBoolean neu = new ByRefBoolean(false);
                // Fragments are classified by a plain substring test, so any fragment containing
                // the text ASTAuftragLoeschen is handled as a deletion.
                if (x.contains("ASTAuftragLoeschen")) {
                    //Auftrag löschen
                    AstAuftragLoeschen delAuftr = new AstAuftragLoeschen();
                    delAuftr.setVdvServer(server);
                    xmlError = SyteriaVDVXML.XmlLeseASTAuftragLoeschen(x, delAuftr);
                    if (xmlError != XmlFehlerEnum.ok_keinFehler) {
                        //FEHLER melden, weitermachen
                        protokoll.write(ESMProtokoll.Stufe.IMMER , this.getClass() , "datenBearbeiten", ESMProtokoll.Kenn.PROG , xmlError + ": " + ESMFehler.returnAnwenderText(fehlermeldung), ESMProtokoll.Typ.FEHLER , null);
                        // Cleared so the next failing fragment does not log this fragment's
                        // message again.
                        fehlermeldung.setLength(0) ;
                        continue;
                    }
                    if (server.isEmpty()) {
                        protokoll.write(ESMProtokoll.Stufe.IMMER , this.getClass() , "datenBearbeiten", ESMProtokoll.Kenn.NETZ , "Konnte VDVServer nicht identifizieren", ESMProtokoll.Typ.FEHLER , delAuftr.getAuftragID(), server,null);
                    }

                    vdvCommon.deleteAuftrag(delAuftr, server, neu);
                    // If deleteAuftrag reports the flag as set, the new-order sound is triggered
                    // as well.
                    if (neu.isTrue()) {
                        neuerAuftrag = true;
                    }
                } else {//if (x.contains("ASTAuftragLoeschen"))
                    //Auftrag neu einfügen
                    ASTAuftrag auftr = new ASTAuftrag();
                    auftr.setVdvServer(server);
                    xmlError = SyteriaVDVXML.XmlLeseASTAuftrag(x, auftr, fehlermeldung);
                    if (xmlError != XmlFehlerEnum.ok_keinFehler) {
                        //FEHLER melden, weitermachen
                        protokoll.write(ESMProtokoll.Stufe.IMMER , this.getClass() , "datenBearbeiten", ESMProtokoll.Kenn.PROG , xmlError + ": " + ESMFehler.returnAnwenderText(fehlermeldung), ESMProtokoll.Typ.FEHLER , null);
                        fehlermeldung.setLength(0) ;
                        continue;
                    }
                    if (server.isEmpty()) {
                        protokoll.write(ESMProtokoll.Stufe.IMMER , this.getClass() , "datenBearbeiten", ESMProtokoll.Kenn.NETZ , "Konnte VDVServer nicht identifizieren", ESMProtokoll.Typ.FEHLER , auftr.getAuftragID(), server,null);
                    }

                    vdvCommon.neuerAuftrag(auftr, server, neu);
                    // Preview orders are stored but do not count toward the sound.
                    if (neu.isTrue() && auftr.isVorschau() == false ) {
                        //Vorschau nicht zählen
                        neuerAuftrag = true;
                    }
                }
            }
        }

        // Plays at most once per call, however many new orders the list held.
        if (neuerAuftrag == true)
            //nur bei echtem neuen Auftrag abspielen
            signalManager.play(SoundType.NEUER_AUFTRAG);

        status.setLastDataUpdate(ESMFormat.now().getTime());

        return error;
    }

    /**
     * On a formally valid reply it only logs the renewal with device ID, user agent and program
     * version. Otherwise the locally stored AST subscription for this device and receiving server
     * is deleted, so it is not kept after the server refused it.
     */
    public void aboBearbeiten(VDVCommon vdvCommon, ResponseObject rO, StringBuilder fehlermeldung) {
        final ESMInit vm = ESMInit.getInstance();

        if (rO.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok) {
            protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), ESMProtokoll.Kenn.PROG, new StringBuilder().append("Abo erneuert. VDVAboKonsument=").append(vm.getGeraeteID()).append("; User-Agent: ").append(rO.getRequest().getUserAgent()).append("; Konsument-Version:").append(vm.getProgversion()), ESMProtokoll.Typ.MELDUNG, null);
        } else {
            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this.getClass(), "Abo nicht eingerichtet, wird gelöscht. Fehler: " + rO.getFehlerText())
                    .func("aboBearbeiten")
                    .build());
            PersisterFactory f = PersisterFactory.getInstance();
            f.getAboPersister().deleteAbo(DienstKennung.ast, vm.getGeraeteID().toString(), rO.getEmpfaenger());
        }
    }

    /**
     * Returns null rather than an error code.
     */
    public VDVCommonFehlerEnum aboEinrichten(String vdvServer, String aboRemoteID, StringBuilder xml) {
        //bei AST ohne Implementierung
        return null;
    }

    public void datenBereitstellen(String vdvServer) {
        //bei AST unnötig
    }

    /**
     * Returns null rather than an error code, and writes nothing to xml.
     */
    public VDVCommonFehlerEnum neuerAboRequest(String vdvServer, String verfallzeit, ByRefInteger duration, XmlSerializer xml, StringBuilder fehlermeldung) {
        //bei AST ohne Implementierung
        return null;
    }

}
