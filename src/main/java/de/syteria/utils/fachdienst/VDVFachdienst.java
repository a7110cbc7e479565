/*
 * Builds the XML request telegrams for VDV subscriptions ("Abo"), data retrieval and order
 * confirmations, and picks a per-service handler for the server's answers. A caller fills a
 * VdvAboRequestBuilder, and build() freezes it into an immutable VdvRequestData.
 * createAboRequestOrUpdateAboAnfrage then records or updates the Abo through AboPersister,
 * serializes the AboAnfrage and prepends an HTTP POST header via ESMHttpSpecs. Every XML request
 * is written with initAboAnfrageSerializer first and finishAboAnfrage last, with any body in
 * between, and then passed through ESMFehler.removeXmlEncoding. The SyteriaFactory singleton
 * supplies the serializer, the header charset and the log, and ESMInit supplies host, port and
 * version for the header.
 */
package de.syteria.utils.fachdienst;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AboPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.VDVCommonAnfrageTyp;
import de.syteria.utils.enums.VDVCommonFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.Builder;
import de.syteria.utils.http.ESMHttpSpecs;
import de.syteria.utils.http.InputHandler;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.signal.StatusProperties;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

/**
 * Diese Klasse beinhaltet Objekte und Methoden,<br> mit denen die Telegramme für die Fachdienste gemäß der <br>
 * VDV-Schriften abgewickelt werden.
 */
public class VDVFachdienst
{
    /**
     * SENDER and ZST name the two attributes that initAboAnfrageSerializer writes on the
     * AboAnfrage root; createAboRequestHoleDaten writes the same names as literals, so renaming
     * these constants does not change that request.
     */
    final static private String SENDER = "Sender";
    final static private String AuftragBestaetigung = "VermOK";
    
    // Tags für Abo-Telegramme
    final static private String ABO_TAG_DATENSATZABRUFEN = "DatensatzAlle";
    final static private String ABO_TAG_NACHRICHT = "ASTNachricht";
    
    final static private String ZST = "Zst";
    
    /**
     * Builds an AboAnfrage whose only child is AboLoeschenAlle=true and posts it to
     * "/<pServer>/<dnst>/aboverwalten.xml", using dnst's toString form. It never touches
     * AboPersister, so local Abo records are left as they are. The Sender attribute carries no "-"
     * prefix, because the flag passed to initAboAnfrageSerializer is false.
     */
    public static VDVRequestEventArgs createAboDeleteAnfrage(GeraeteId geraeteId, String pServer, DienstKennung dnst)
    {
        VDVRequestEventArgs vdvRequestEventArgs = new VDVRequestEventArgs();
        String serverSyteria = "/" + pServer + "/" + dnst + "/aboverwalten.xml";
        XmlSerializer xmlSerializer = null;
        StringWriter stringWriter = new StringWriter();
        
        try
        {
            // Only geraeteId and the false flag affect the output here; initAboAnfrageSerializer
            // does not read the dienst, path or expiry arguments, so passing null for the expiry
            // has no effect.
            xmlSerializer =
                initAboAnfrageSerializer(dnst, serverSyteria, null, geraeteId, false, stringWriter);
            
            // This child must be written after initAboAnfrageSerializer, which leaves the
            // AboAnfrage root open, and before finishAboAnfrage closes it.
            xmlSerializer.startTag(null, "AboLoeschenAlle");
            xmlSerializer.text("true");
            xmlSerializer.endTag(null, "AboLoeschenAlle");
            
            finishAboAnfrage(xmlSerializer);
        }
        catch(IllegalArgumentException ex)
        {
            // On any of the three serializer exceptions the error is logged at LEVEL1 and the
            // method continues: stringWriter then holds whatever was written before the failure,
            // possibly nothing, and a request is still built from it and returned.
            SyteriaFactory.getInstance().getProtokoll()
                .write(ESMProtokoll.Stufe.LEVEL1, VDVFachdienst.class, "createAboDeleteAnfrage",
                    ESMProtokoll.Kenn.PROG, "Exception in VDVFachdienst.createAboDeleteAnfrage:",
                    ESMProtokoll.Typ.FEHLER, ex);
        }
        catch(IllegalStateException ex)
        {
            SyteriaFactory.getInstance().getProtokoll()
                .write(ESMProtokoll.Stufe.LEVEL1, VDVFachdienst.class, "createAboDeleteAnfrage",
                    ESMProtokoll.Kenn.PROG, "Exception in VDVFachdienst.createAboDeleteAnfrage:",
                    ESMProtokoll.Typ.FEHLER, ex);
        }
        catch(IOException ex)
        {
            SyteriaFactory.getInstance().getProtokoll()
                .write(ESMProtokoll.Stufe.LEVEL1, VDVFachdienst.class, "createAboDeleteAnfrage",
                    ESMProtokoll.Kenn.PROG, "Exception in VDVFachdienst.createAboDeleteAnfrage:",
                    ESMProtokoll.Typ.FEHLER, ex);
        }
        
        // The serialized body passes through removeXmlEncoding before the HTTP header is put in
        // front. The header charset comes from SyteriaFactory.
        String xmlStr2ndClear = ESMFehler.removeXmlEncoding(stringWriter.toString());
        
        // ESMInit provides the host, port and version string used in the HTTP header.
        ESMInit init = ESMInit.getInstance();
        
        // Only the request text is set; serverId stays null for delete requests.
        vdvRequestEventArgs.completeRequest = ESMHttpSpecs.buildTelegrammWithHeader("POST", serverSyteria,
            "HTTP/1.1", init.getCommServerHost(), init.getCommServerPort(), "text/xml",
            SyteriaFactory.getInstance().getCharset(), init.getVersionStr(), xmlStr2ndClear);
        
        return vdvRequestEventArgs;
    }
    
    /**
     * Takes a serializer from SyteriaFactory, binds it to the given writer, writes the XML
     * declaration and opens the AboAnfrage root with Sender and Zst attributes. The root is left
     * open so the caller can add children before finishAboAnfrage. When isAboVerwaltenAnfrage is
     * true the sender gets a leading "-": a device id printing as "4711" becomes "-4711".
     */
    private static XmlSerializer initAboAnfrageSerializer(DienstKennung pDienst, String pServerSyteria,
        Calendar pVerfallZst, GeraeteId pGeraeteId, boolean isAboVerwaltenAnfrage, Writer stringWriter)
        throws IllegalArgumentException, IllegalStateException, IOException
    {
        XmlSerializer xmlSerializer = SyteriaFactory.getInstance().getXmlSerializer();
        // The Zst timestamp is taken when the telegram is serialized, not when the builder was
        // filled.
        Calendar lCal = ESMFormat.now();
        
        xmlSerializer.setOutput(stringWriter);
        // The UTF-8 declaration written here is later removed by ESMFehler.removeXmlEncoding; the
        // charset that goes on the wire is the one SyteriaFactory gives to the HTTP header.
        xmlSerializer.startDocument("UTF-8", null);
        xmlSerializer.startTag(null, AnfrageTyp.AboAnfrage.toString());
        String senderStr = isAboVerwaltenAnfrage ? "-" + pGeraeteId.toString() : pGeraeteId.toString();
        xmlSerializer.attribute(null, SENDER, senderStr);
        xmlSerializer.attribute(null, ZST, ESMFormat.vdvZeit(lCal));
        return xmlSerializer;
    }
    
    /**
     * Closes the AboAnfrage root and ends the document; under XmlPull, endDocument also closes any
     * open tags and flushes, so the writer holds the whole body only after this call.
     */
    private static void finishAboAnfrage(XmlSerializer xmlSerializer) throws IllegalArgumentException,
        IllegalStateException, IOException
    {
        xmlSerializer.endTag(null, AnfrageTyp.AboAnfrage.toString());
        xmlSerializer.endDocument();
    }
    
    /**
     * Erstellt eine Abo-Anfrage. Ohne AboId wird ein neues Abo angelegt, sonst wird das bestehende Abo
     * aktualisiert.
     * 
     * @return komplette Abo-Anfrage
     */
    private static VDVRequestEventArgs createAboRequestOrUpdateAboAnfrage(VdvRequestData vdvRequestData)
    {
        // The Abo is persisted before serialization starts, so the database entry exists even if
        // writing the XML fails later and the request goes out with a partial body.
        StringWriter stringWriter = new StringWriter();
        
        //Initialisieren der Parameter, die sich evtl. ändern können
        String serverSyteria = "/aboverwalten.xml";
        // VdvRequestData is immutable, so when a new id is allocated this reference is replaced by
        // a copy that carries it; otherwise it stays the caller's object.
        VdvRequestData vdvRequestDataMitAboId = vdvRequestData;
        
        long lAboId = vdvRequestData.getAboId();
        AboPersister aboPersister = PersisterFactory.getInstance().getAboPersister();
        
        // The builder default for aboId is -1, so any value of 0 or more counts as an existing
        // Abo, whose timestamp and expiry are refreshed; a negative id asks AboPersister for a new
        // one.
        if(lAboId >= 0)
        {
            aboPersister.updateAbo(lAboId, ESMFormat.now(), vdvRequestData.getVerfallZst());
        }
        else
        {
            // lokale Identifikation des Abos ermitteln
            // Abo in DB speichern
            lAboId =
                aboPersister.getNewAboId(vdvRequestData.getDienstKennung().name(), vdvRequestData.getpServerSyteria(),
                    vdvRequestData.getVerfallZst());
            
            // The builder's copy constructor takes every field, setAboId overrides only the id,
            // and a new VdvRequestData is built, so the serialized request carries the freshly
            // assigned id.
            vdvRequestDataMitAboId =
                new VdvRequestData(new VdvAboRequestBuilder(vdvRequestData).setAboId(lAboId));
        }
        
        final SyteriaFactory syteriaFactory = SyteriaFactory.getInstance();
        XmlSerializer xmlSerializer;
        try
        {
            // overrideAboId is passed as the isAboVerwaltenAnfrage flag and so decides whether the
            // Sender attribute gets the leading "-".
            xmlSerializer =
                initAboAnfrageSerializer(vdvRequestDataMitAboId.getDienstKennung(),
                    vdvRequestDataMitAboId.getpServerSyteria(), vdvRequestDataMitAboId.getVerfallZst(),
                    vdvRequestDataMitAboId.getClientGeraeteId(), vdvRequestDataMitAboId.isOverrideAboId(),
                    stringWriter);
            
            // Every dienst except keine, aus included, gets its body from
            // VDVFachdienstAST.createAboRequestAboAnfrage; for keine the AboAnfrage stays empty
            // and the path keeps its default.
            if(vdvRequestDataMitAboId.getDienstKennung() != DienstKennung.keine)
            {
                VDVFachdienstAST.createAboRequestAboAnfrage(xmlSerializer, vdvRequestDataMitAboId);
                // Uses name(): for dienst ast and server "srv1" the final path after the prefix
                // below is "/srv1/ast/aboverwalten.xml".
                serverSyteria = "/" + vdvRequestDataMitAboId.getDienstKennung().name() + "/aboverwalten.xml";
            }
            
            finishAboAnfrage(xmlSerializer);
        }
        catch(Exception ex)
        {
            // Any exception is logged at IMMER and the request is still assembled from whatever
            // the writer holds.
            syteriaFactory
                .getProtokoll()
                .write(ESMProtokoll.Stufe.IMMER, VDVFachdienst.class, "createAboAnfrage",
                    ESMProtokoll.Kenn.PROG, "Exception in VDVFachdienst.createAboAnfrage:",
                    ESMProtokoll.Typ.FEHLER, ex);
        }
        
        // A char followed by a String concatenates as text: for server "srv1" and dienst keine
        // this gives "/srv1/aboverwalten.xml".
        serverSyteria = '/' + vdvRequestDataMitAboId.getpServerSyteria() + serverSyteria;
        String xmlStr2ndClear = ESMFehler.removeXmlEncoding(stringWriter.toString());
        
        VDVRequestEventArgs vdvRequestEventArgs = new VDVRequestEventArgs();
        
        ESMInit init = ESMInit.getInstance();
        
        vdvRequestEventArgs.completeRequest = ESMHttpSpecs.buildTelegrammWithHeader("POST", serverSyteria,
            "HTTP/1.1", init.getCommServerHost(), init.getCommServerPort(), "text/xml",
            syteriaFactory.getCharset(), init.getVersionStr(), xmlStr2ndClear);
        
        return vdvRequestEventArgs;
    }
    
    /**
     * Builds an empty DatenAbrufenAnfrage with only Sender and Zst, posted to
     * "/<server>/datenabrufen.xml" or "/<server>/<dienst>/datenabrufen.xml". It is the only
     * request builder here that also records the server id in the result. Header building sits
     * inside the try, so after a failure the returned object has a null request and a null server
     * id.
     */
    public static VDVRequestEventArgs createAboRequestHoleDaten(final DienstKennung pDienst,
        final String pServerSyteria, GeraeteId pGeraeteId, StringBuilder pError)
    {
        VDVRequestEventArgs vdvRequestEventArgs = new VDVRequestEventArgs();
        
        String serverSyteria = "/datenabrufen.xml";
        if(pDienst != DienstKennung.keine)
        {
            // The dienst is inserted through its toString form: server "srv1" with dienst ast
            // gives "/srv1/ast/datenabrufen.xml" after the prefix is added below.
            serverSyteria = "/" + pDienst + "/datenabrufen.xml";
        }
        
        final SyteriaFactory syteriaFactory = SyteriaFactory.getInstance();
        XmlSerializer xmlSerializer = syteriaFactory.getXmlSerializer();
        StringWriter stringWriter = new StringWriter();
        Calendar lCal = ESMFormat.now();
        
        try
        {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag(null, AnfrageTyp.DatenAbrufenAnfrage.toString());
            // The sender is written without the "-" prefix that Abo requests can get.
            xmlSerializer.attribute(null, "Sender", pGeraeteId.toString());
            xmlSerializer.attribute(null, "Zst", ESMFormat.vdvZeit(lCal));
            xmlSerializer.endTag(null, AnfrageTyp.DatenAbrufenAnfrage.toString());
            xmlSerializer.endDocument();
            serverSyteria = "/" + pServerSyteria + serverSyteria;
            String xmlStr2ndClear = ESMFehler.removeXmlEncoding(stringWriter.toString());
            ESMInit init = ESMInit.getInstance();
            vdvRequestEventArgs.setCompleteRequest(ESMHttpSpecs.buildTelegrammWithHeader("POST", serverSyteria,
                "HTTP/1.1", init.getCommServerHost(), init.getCommServerPort(),
                "text/xml", syteriaFactory.getCharset(), init.getVersionStr(), xmlStr2ndClear));
            // The server id is set only when the whole request was built without an exception.
            vdvRequestEventArgs.setServerId(pServerSyteria);
        }
        catch(Exception ex)
        {
            syteriaFactory.getProtokoll().write(ESMProtokoll.Stufe.IMMER, VDVFachdienst.class,
                "createAboRequestHoleDaten", ESMProtokoll.Kenn.PROG,
                "Fehler beim erstellen der DatenAbrufenAnfrage.", ESMProtokoll.Typ.FEHLER, ex);
        }
        return vdvRequestEventArgs;
    }
    
    /**
     * Liefert je nach Dienst einen passenden Handler für die vom Server kommenden Antworten.
     * 
     * @param pDnst
     *            ist der Dienst ast oder aus
     * @return ResponseHandler, bei anderen Diensten ohne eigenen Handler
     */
    public static VDVFachdienstResponseHandler getNewResponseHandler(
        final VDVCommon pVdvCommon, final DienstKennung pDnst, final StatusProperties statusProperties)
    {
        // The log is fetched once here and captured by the aus handler for all later responses.
        final ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();
        switch(pDnst)
        {
            case ast:
                // For ast the wrapper forwards to the handler that VDVFachdienstAST builds around
                // a new VDVFachdienstAST instance carrying statusProperties.
                return new VDVFachdienstResponseHandler(DienstKennung.ast,
                    VDVFachdienstAST.getNewResponseHandler(pVdvCommon,
                        new VDVFachdienstAST(statusProperties)));
            
            case aus:
                // The aus handler sorts each response into three exclusive branches: error content
                // starting with "<ESMFehler>", an AboAntwort, or anything else, which is treated
                // as service data.
                return new VDVFachdienstResponseHandler(DienstKennung.aus, new InputHandler()
                {
                    // Read once when the handler is created; it supplies this device's id when an
                    // Abo is deleted.
                    private ESMInit esmInit = ESMInit.getInstance();
                    
                    @Override
                    public void newInput(ResponseObject pResponseObject)
                    {
                        AboPersister aboPersister = PersisterFactory.getInstance().getAboPersister();
                        
                        if(pResponseObject.getContent().startsWith("<ESMFehler>"))
                        {
                            // The ETag value is read from the header lines. Only lines that start
                            // with "ETag: " and contain a "/" count, the last such line wins, and
                            // its text is kept from index 7 on.
                            String[] header = pResponseObject.getHeader().split("\n");
                            String etag = "";
                            
                            for(String headerLine : header)
                            {
                                if(headerLine.startsWith("ETag: ") && headerLine.contains("/"))
                                    etag = headerLine.substring(7);
                            }
                            
                            // An ESMFehler response with no usable ETag, or one whose ETag does
                            // not name an AboAnfrage, matches none of the other branches and is
                            // dropped without any action.
                            if(etag.length() > 0)
                            {
                                // The ETag text is split on "/" and its second part must equal
                                // AboAnfrage's string form: for a remainder "7/AboAnfrage" the aus
                                // Abo for this device and the response's receiver is deleted and
                                // handling stops.
                                String[] daten = etag.split("/");
                                if(daten.length > 1
                                    && daten[1].equals(AnfrageTyp.AboAnfrage.toString()))
                                {
                                    protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER,
                                        this.getClass(), "Socketfehler bei AboAnfrage, Abo wird gelöscht. Fehler: "
                                            + pResponseObject.getFehlerText()).func("aboBearbeiten").build());
                                    aboPersister.deleteAbo(DienstKennung.aus, esmInit.getGeraeteID()
                                        .toString(), pResponseObject.getEmpfaenger());
                                    return;
                                }
                            }
                        }
                        
                        else if(pResponseObject.getFirstTagName().equals("AboAntwort"))
                        {
                            // An AboAntwort that fails the formal check or carries a nonzero error
                            // number deletes the local aus Abo; a successful AboAntwort needs no
                            // further action.
                            if(pResponseObject.getFormalePruefungErgebnis() != HttpXmlErgebnisEnum.ok
                                || pResponseObject.getFehlernummer() != 0)
                            {
                                // es ist nicht eingerichtet worden
                                // dann loeschen wir das Abo.
                                protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this
                                    .getClass(), "Abo nicht eingerichtet, wird gelöscht. Fehler: "
                                    + pResponseObject.getFehlerText()).func("aboBearbeiten").build());
                                aboPersister.deleteAbo(DienstKennung.aus, esmInit.getGeraeteID().toString(),
                                    pResponseObject.getEmpfaenger());
                                return;
                            }
                        }
                        else
                        {
                            // A new VDVFachdienstAus is created for each data response.
                            // datenBearbeiten fills the StringBuilder with error details, which
                            // are logged only when the result is not ok_keinFehler.
                            VDVFachdienstAus vdvFachdienstAus = new VDVFachdienstAus(statusProperties);
                            StringBuilder stringBuilder = new StringBuilder();
                            VDVCommonFehlerEnum result =
                                vdvFachdienstAus.datenBearbeiten(pVdvCommon, pResponseObject, stringBuilder);
                            
                            if(result != VDVCommonFehlerEnum.ok_keinFehler)
                            {
                                protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER,
                                    vdvFachdienstAus.getClass(), "Fehler beim Speichern des Telegramms "
                                        + pResponseObject.getFirstTagName() + "\n"
                                        + ESMFehler.returnAdminText(stringBuilder)).build());
                            }
                        }
                    }
                });
            
            // For keine and every other dienst the wrapper gets a null child, so each response is
            // logged as unprocessed and then dropped.
            default:
                // das ist OK, z.B. bei Datenabruf, aber ohne expliziten Handler
                return new VDVFachdienstResponseHandler(DienstKennung.keine, null);
        }
    }
    
    /**
     * Wraps the confirmation element written by VDVFachdienstAST in a document and returns the
     * plain XML with no HTTP header. After a serializer exception it logs under the
     * VDVFachdienstAST name and returns whatever was written, possibly an empty string.
     */
    public static String xmlAuftragBestaetigung(int auftragNr, boolean angekommen, boolean stornierenOK,
        Calendar zeit)
    {
        final SyteriaFactory syteriaFactory = SyteriaFactory.getInstance();
        XmlSerializer xmlSerializer = syteriaFactory.getXmlSerializer();
        
        StringWriter stringWriter = new StringWriter();
        
        try
        {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", null);
            VDVFachdienstAST.xmlAuftragBestaetigung(xmlSerializer, auftragNr, angekommen, stornierenOK, zeit);
            xmlSerializer.endDocument();
        }
        catch(IllegalArgumentException | IOException | IllegalStateException ex)
        {
            syteriaFactory
                .getProtokoll()
                .write(ESMProtokoll.Stufe.LEVEL1, VDVFachdienstAST.class, "createAstAuftragBestaetigung",
                    ESMProtokoll.Kenn.PROG, "Exception in VDVFachdienstAST.createAstAuftragBestaetigung:",
                    ESMProtokoll.Typ.FEHLER, ex);
        }
        
        return ESMFehler.removeXmlEncoding(stringWriter.toString());
    }
    
    /**
     * Static factory that shares the builder's name; from outside VDVFachdienst it is the only way
     * to get an empty builder, because the no-argument constructor is private and the copy
     * constructor is package-private.
     */
    public static VdvAboRequestBuilder VdvAboRequestBuilder()
    {
        return new VdvAboRequestBuilder();
    }
    
    /**
     * Snapshot of one Abo request, created only from a builder. Most fields are final, but
     * minutenVorlauf and vorschauStunden are mutable and package-visible, and astFahrzeugXML is a
     * package-visible final field.
     */
    static class VdvRequestData
    {
        private final GeraeteId clientGeraeteId;
        private final String pServerSyteria;
        
        public String getpServerSyteria()
        {
            return pServerSyteria;
        }
        
        private final DienstKennung dienstKennung;
        private final VDVCommonAnfrageTyp anfrageTyp;
        private final String mobileZentraleGeraeteId;
        private final boolean overrideAboId;
        private final Calendar verfallZst;
        private final long aboId;
        private final String unternehmerGeraeteId;
        private final String hLinieNr;
        private final String fahrtBez;
        
        public int getMinutenVorlauf()
        {
            return minutenVorlauf;
        }
        
        public String getUnternehmerGeraeteId()
        {
            return unternehmerGeraeteId;
        }
        
        /**
         * These two are not final, unlike the other request fields, but they are still copied from
         * the builder only.
         */
        int minutenVorlauf;
        int vorschauStunden;
        
        public boolean isAboKursVorVerfall()
        {
            return aboKursVorVerfall;
        }
        
        private final boolean aboKursVorVerfall;
        final String astFahrzeugXML;
        
        /**
         * Copies every builder field; the builder's isAboKursVorVerfall becomes aboKursVorVerfall
         * here.
         */
        private VdvRequestData(VdvAboRequestBuilder builder)
        {
            this.clientGeraeteId = builder.clientGeraeteId;
            this.pServerSyteria = builder.pServerSyteria;
            this.dienstKennung = builder.dienstKennung;
            this.anfrageTyp = builder.anfrageTyp;
            this.mobileZentraleGeraeteId = builder.mobileZentraleGeraeteId;
            this.overrideAboId = builder.overrideAboId;
            this.verfallZst = builder.verfallZst;
            this.vorschauStunden = builder.vorschauStunden;
            this.aboId = builder.aboId;
            this.unternehmerGeraeteId = builder.unternehmerGeraeteId;
            this.minutenVorlauf = builder.minutenVorlauf;
            this.hLinieNr = builder.hLinieNr;
            this.fahrtBez = builder.fahrtBez;
            this.astFahrzeugXML = builder.astFahrzeugXML;
            this.aboKursVorVerfall = builder.isAboKursVorVerfall;
        }
        
        public GeraeteId getClientGeraeteId()
        {
            return clientGeraeteId;
        }
        
        public DienstKennung getDienstKennung()
        {
            return dienstKennung;
        }
        
        public VDVCommonAnfrageTyp getAnfrageTyp()
        {
            return anfrageTyp;
        }
        
        public String getMobileZentraleGeraeteId()
        {
            return mobileZentraleGeraeteId;
        }
        
        public boolean isOverrideAboId()
        {
            return overrideAboId;
        }
        
        public Calendar getVerfallZst()
        {
            return verfallZst;
        }
        
        public int getVorschauStunden()
        {
            return vorschauStunden;
        }
        
        public long getAboId()
        {
            return aboId;
        }
        
        public String gethLinieNr()
        {
            return hLinieNr;
        }
        
        public String getFahrtBez()
        {
            return fahrtBez;
        }
    }
    
    /**
     * A fluent builder whose build() does more than construct an object: it writes to AboPersister
     * and serializes the whole request. Because build never writes a new id back into the builder,
     * calling it twice while aboId is still -1 creates two Abo records.
     */
    public static class VdvAboRequestBuilder implements Builder<VDVRequestEventArgs>
    {
        private GeraeteId clientGeraeteId;
        private String pServerSyteria;
        private DienstKennung dienstKennung;
        private VDVCommonAnfrageTyp anfrageTyp;
        private String mobileZentraleGeraeteId;
        private boolean overrideAboId;
        private Calendar verfallZst;
        /**
         * The -1 defaults mark values not set; for aboId, -1 selects the new-Abo path in
         * createAboRequestOrUpdateAboAnfrage.
         */
        private int vorschauStunden = -1;
        private long aboId = -1;
        private String unternehmerGeraeteId;
        
        public VdvAboRequestBuilder setMinutenVorlauf(int minutenVorlauf)
        {
            this.minutenVorlauf = minutenVorlauf;
            return this;
        }
        
        private int minutenVorlauf = -1;
        
        /**
         * These three fields are public, so callers can also set them without the matching
         * setters.
         */
        public String astFahrzeugXML;
        public String hLinieNr;
        public String fahrtBez;
        
        private boolean isAboKursVorVerfall;
        
        private VdvAboRequestBuilder()
        {
            
        }
        
        /**
         * Copy constructor used when a new Abo id has to be put into an otherwise unchanged
         * request.
         */
        VdvAboRequestBuilder(VdvRequestData vdvRequestData)
        {
            this.clientGeraeteId = vdvRequestData.clientGeraeteId;
            this.pServerSyteria = vdvRequestData.pServerSyteria;
            this.dienstKennung = vdvRequestData.dienstKennung;
            this.anfrageTyp = vdvRequestData.anfrageTyp;
            this.mobileZentraleGeraeteId = vdvRequestData.mobileZentraleGeraeteId;
            this.overrideAboId = vdvRequestData.overrideAboId;
            this.verfallZst = vdvRequestData.verfallZst;
            this.vorschauStunden = vdvRequestData.vorschauStunden;
            this.aboId = vdvRequestData.aboId;
            this.unternehmerGeraeteId = vdvRequestData.unternehmerGeraeteId;
            this.minutenVorlauf = vdvRequestData.minutenVorlauf;
            this.astFahrzeugXML = vdvRequestData.astFahrzeugXML;
            this.fahrtBez = vdvRequestData.fahrtBez;
            this.hLinieNr = vdvRequestData.hLinieNr;
            this.isAboKursVorVerfall = vdvRequestData.aboKursVorVerfall;
        }
        
        /**
         * 
         * @param fahrtBez
         *            dient der Identifikation des Abos für die Daten Abfragen
         */
        public VdvAboRequestBuilder setFahrtBez(String fahrtBez)
        {
            this.fahrtBez = fahrtBez;
            return this;
        }
        
        /**
         * 
         * @param hLinieNr
         *            dient der Identifikation des Abos für die Daten Abfragen
         */
        public VdvAboRequestBuilder setHLinieNr(String hLinieNr)
        {
            this.hLinieNr = hLinieNr;
            return this;
        }
        
        /**
         * hier muss der Fahrzeugteil von der Fahrt eingetragen sein.<br>
         * Das wird in der "VDVFachdienstAST.createAboRequestAboAnfrage()" verarbeitet
         * 
         * @param astFahrzeugXML
         */
        public VdvAboRequestBuilder setAstFahrzeugXML(String astFahrzeugXML)
        {
            this.astFahrzeugXML = astFahrzeugXML;
            return this;
        }
        
        public VdvAboRequestBuilder setClientGeraeteId(GeraeteId clientGeraeteId)
        {
            this.clientGeraeteId = clientGeraeteId;
            return this;
        }
        
        public VdvAboRequestBuilder setVdvServer(String pServerSyteria)
        {
            this.pServerSyteria = pServerSyteria;
            return this;
        }
        
        public VdvAboRequestBuilder setDienstKennung(DienstKennung dienstKennung)
        {
            this.dienstKennung = dienstKennung;
            return this;
        }
        
        public VdvAboRequestBuilder setAnfrageTyp(VDVCommonAnfrageTyp anfrageTyp)
        {
            this.anfrageTyp = anfrageTyp;
            return this;
        }
        
        /**
         * Both setGeraeteId overloads fill mobileZentraleGeraeteId, not clientGeraeteId; the
         * clientGeraeteId that goes into the Sender attribute is set only through
         * setClientGeraeteId.
         */
        public VdvAboRequestBuilder setGeraeteId(String mobileZentraleGeraeteId)
        {
            this.mobileZentraleGeraeteId = mobileZentraleGeraeteId;
            return this;
        }
        
        public VdvAboRequestBuilder setGeraeteId(GeraeteId geraeteId)
        {
            // Stores the id's string form, so a null argument raises a NullPointerException here.
            this.mobileZentraleGeraeteId = geraeteId.toString();
            return this;
        }
        
        /**
         * This flag puts the "-" prefix on the Sender attribute of the serialized AboAnfrage.
         */
        public VdvAboRequestBuilder setOverrideAboId(boolean overrideAboId)
        {
            this.overrideAboId = overrideAboId;
            return this;
        }
        
        public VdvAboRequestBuilder setVerfallZst(Calendar verfallZst)
        {
            this.verfallZst = verfallZst;
            return this;
        }
        
        public VdvAboRequestBuilder setVorschauStunden(int pVorschauStunden)
        {
            this.vorschauStunden = pVorschauStunden;
            return this;
        }
        
        public VdvAboRequestBuilder setAboId(long aboId)
        {
            this.aboId = aboId;
            return this;
        }
        
        public VdvAboRequestBuilder setUnternehmerGeraeteId(String unternehmerGeraeteId)
        {
            this.unternehmerGeraeteId = unternehmerGeraeteId;
            return this;
        }
        
        /**
         * The value passed as isIgnoreVerfall is stored as isAboKursVorVerfall.
         */
        public VdvAboRequestBuilder setAboKursVorVerfall(boolean isIgnoreVerfall)
        {
            this.isAboKursVorVerfall = isIgnoreVerfall;
            return this;
        }
        
        @Override
        public VDVRequestEventArgs build()
        {
            // Freezes the builder's current values and runs persistence and serialization in one
            // step.
            return createAboRequestOrUpdateAboAnfrage(new VdvRequestData(this));
        }
        
        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder("VdvAboRequestBuilder{");
            sb.append("clientGeraeteId=").append(clientGeraeteId);
            sb.append(", pServerSyteria='").append(pServerSyteria).append('\'');
            sb.append(", dienstKennung=").append(dienstKennung);
            sb.append(", anfrageTyp=").append(anfrageTyp);
            sb.append(", mobileZentraleGeraeteId='").append(mobileZentraleGeraeteId).append('\'');
            sb.append(", overrideAboId=").append(overrideAboId);
            sb.append(", verfallZst=").append(ESMFormat.esmDatumZeitNoSeconds(verfallZst));
            sb.append(", vorschauStunden=").append(vorschauStunden);
            sb.append(", aboId=").append(aboId);
            sb.append(", unternehmerGeraeteId='").append(unternehmerGeraeteId).append('\'');
            sb.append(", minutenVorlauf=").append(minutenVorlauf);
            sb.append(", astFahrzeugXML='").append(astFahrzeugXML).append('\'');
            sb.append(", hLinieNr='").append(hLinieNr).append('\'');
            sb.append(", fahrtBez='").append(fahrtBez).append('\'');
            sb.append(", isAboKursVorVerfall=").append(isAboKursVorVerfall);
            sb.append('}');
            return sb.toString();
        }
    }
    
    /**
     * Enthält eine fertig zum Senden aufbereitete Anfrage und die Server-Id.
     */
    public static class VDVRequestEventArgs
    {
        /**
         * completeRequest holds the whole HTTP telegram, header plus XML body; among the shown
         * builders only createAboRequestHoleDaten sets serverId.
         */
        private String completeRequest;
        private String serverId;
        
        public VDVRequestEventArgs(String pCompleteRequest, String pServerId)
        {
            completeRequest = pCompleteRequest;
            serverId = pServerId;
            
        }
        
        /**
         * Default Constructor
         */
        public VDVRequestEventArgs()
        {
            
        }
        
        /**
         * 
         * @return canonical representation
         */
        @Override
        public String toString()
        {
            // Returns the raw telegram, which is null if it was never set.
            return completeRequest;
        }
        
        /**
         * gets HTTP XML package
         * 
         * @return complete request package
         */
        public String getCompleteRequest()
        {
            return completeRequest;
        }
        
        /**
         * sets complete request with header, ready to go
         * 
         * @param pCompleteRequest
         */
        protected void setCompleteRequest(String pCompleteRequest)
        {
            completeRequest = pCompleteRequest;
        }
        
        /**
         * @return null for default, otherwise the server id of the request
         */
        public String getServerId()
        {
            return serverId;
        }
        
        /**
         * sets Id
         * 
         * @param pServerId
         */
        protected void setServerId(String pServerId)
        {
            serverId = pServerId;
        }
    }
    
    /**
     * Reicht die Antworten an den Handler des jeweiligen Dienstes weiter.
     */
    public static class VDVFachdienstResponseHandler extends InputHandler
    {
        /**
         * Created only through getNewResponseHandler, because its constructor is private; dienst
         * records which service the wrapper was made for.
         */
        DienstKennung dienst;
        InputHandler childHandler;
        
        private VDVFachdienstResponseHandler(DienstKennung pDienst, InputHandler pChildHandler)
        {
            this.dienst = pDienst;
            this.childHandler = pChildHandler;
        }
        
        @Override
        public void newInput(ResponseObject pResponseObject)
        {
            // Null responses are ignored without a log entry; a response that arrives without a
            // child handler is logged and dropped.
            if(pResponseObject != null)
                if(childHandler != null)
                    childHandler.newInput(pResponseObject);
                else
                    SyteriaFactory
                        .getInstance()
                        .getProtokoll()
                        .write(
                            new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, this.getClass(),
                                "childhandler ist null, Response wird nicht verarbeitet !").build());
            
        }
        
    }
    
}
