/*
 * Builds small XML request messages and reads XML replies into caller-supplied holders. The two
 * builders write a single root element through an XmlSerializer into an in-memory StringWriter,
 * pass the text through ESMFehler.removeXmlEncoding and return "" if anything throws. The three
 * readers pull-parse a string, react only to start tags with known names, and copy attribute
 * values into a list or into ByRef holder objects and Calendars that the caller passes in. XML and
 * I/O failures are reported through the returned XmlFehlerEnum and an entry appended to the
 * caller's StringBuilder. Both the serializer and the parser come from the SyteriaFactory
 * singleton, and every reader sets the parser's input back to null in its finally block.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefString;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SyteriaWebXML {

    /**
     * Evaluated once, when the class is initialized, so SyteriaFactory.getInstance() is already
     * called at that moment. The factory's TAG() prefix plus the fixed suffix is then the log tag
     * for every method here.
     */
    private static final String mTAG = SyteriaFactory.getInstance().TAG() + "_SyteriaVDVXML";

    /**
     * Private and empty because every member is static, so the class is never instantiated.
     */
    private SyteriaWebXML() {

    }

    /**
     * XmlVermListe Erstellen der XML-Nachricht für die Vermittlungsliste
     *
     * @param inhalt Inhalt der Listenanfrage
     * @return liefert die erstellte XML-Nachricht zurück
     */
    public static String XmlVermListe(String inhalt) {
        // Output goes to a local StringWriter, so the whole message is built in memory and read
        // back with toString() at the end.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);

            // A null standalone argument means the XmlPull serializer writes no standalone
            // attribute in the XML declaration.
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "ListeAnfrage");
            // The three attribute values are fixed constants that callers cannot change. Only the
            // text content of ListeAnfrage depends on the argument.
            serializer.attribute(null, "ZeitAlarm", "30");
            serializer.attribute(null, "FahrerAlarm", "10");
            serializer.attribute(null, "ViewOnly", "true");

            // The serializer's text() escapes markup characters such as < and &, so inhalt ends up
            // as character data and not as child elements.
            serializer.text(inhalt);

            serializer.endTag(null, "ListeAnfrage");
            serializer.endDocument();

        } catch (Exception vEx) {
            if (ESMInit.getInstance().isInTestAnzeige()) {
                SyteriaLogger.getLogger().d(mTAG, "Fehler in XmlFZListe\n"
                        + vEx.getMessage());
            }
            return "";
        }// end try

        // The caller receives the serialized document after ESMFehler.removeXmlEncoding has
        // processed it, not the raw writer content.
        return ESMFehler.removeXmlEncoding(writer.toString());
    }// end public static String XmlVermListe(String inhalt)


    /**
     * XMLVermDetail Erstellen der XML-Nachricht für die Auftragsanfrage
     *
     * @param auftrag (AuftragsNr)
     * @param alarm   (Alarm)
     * @return liefert die erstellte XML-Nachricht zurück
     */
    public static String XMLVermDetail(Integer auftrag, Integer alarm) {
        // Same pattern as XmlVermListe, but the root is AuftragAnfrage. With auftrag 4711 and
        // alarm 5, the element is AuftragAnfrage with Alarm="5" and text 4711.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "AuftragAnfrage");
            // A null alarm or auftrag makes toString() throw a NullPointerException inside the
            // try, so the method returns "" instead of propagating it.
            serializer.attribute(null, "Alarm", alarm.toString());

            serializer.text(auftrag.toString());

            serializer.endTag(null, "AuftragAnfrage");
            serializer.endDocument();
        } catch (Exception vEx) {
            if (ESMInit.getInstance().isInTestAnzeige()) {
                SyteriaLogger.getLogger().d(mTAG, "Fehler in XmlFZListe\n"
                        + vEx.getMessage());
            }
            return "";
        }// end try

        return ESMFehler.removeXmlEncoding(writer.toString());
    }// end public static String XMLVermDetail(Integer auftrag, Integer alarm)


    /**
     * xmlLeseAuftragausVermListe Lesen der Vermittlungsliste
     *
     * @param xml                XML-Dokument der Vermittlungsliste
     * @param auftragListe       Liste des Auftrags
     * @param fehlerProtokollXML Fehlerprotokoll in XML-Format
     * @return Enum der Vermittlungsliste
     */
    public static XmlFehlerEnum xmlLeseAuftragausVermListe(String xml,
                                                           List<String[]> auftragListe,
                                                           StringBuilder fehlerProtokollXML) {
        // Set to ok at the start and changed only in the two catch blocks, so a document without
        // any matching tag still returns ok.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
        // Holds the Name of the most recent ListUntern element, so ListAuftrag elements take the
        // name of the ListUntern that precedes them in document order. A ListAuftrag before any
        // ListUntern gets "". A ListUntern without a Name attribute keeps the previous name in
        // force.
        String mUnterName = "";

        // A null xml makes the StringReader constructor throw a NullPointerException, which
        // neither catch handles, so it propagates after the finally block runs.
        try {
            // Install pull parser
            parser.setInput(new StringReader(xml));

            // PULL-MODE
            int event;

            // PULL-MODE
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Only START_TAG events are inspected. Text, end tags and other events are read
                // past without effect.
                if (event == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();

                    if (tagName.equals("ListUntern")) {
                        if (parser.getAttributeCount() > 0) {
                            // ESMFehler.getAttributes collects the current start tag's attributes
                            // into a name-to-value map, which is then checked for the Name key.
                            Map<String, String> values = ESMFehler.getAttributes(parser);
                            if (!values.isEmpty() && values.containsKey("Name"))
                                mUnterName = values.get("Name");
                        }
                    }// end  if (tagName.equals("ListUntern"))
                    else if (tagName.equals("ListAuftrag")) {
                        // Each ListAuftrag produces one two-element array: index 0 is the
                        // element's markup as returned by ESMXML.XmlReadOuterXML, and index 1 is
                        // the current name from mUnterName.
                        String[] auftrag = new String[2];
                        String auftragXML = ESMXML.XmlReadOuterXML(parser,
                                SyteriaFactory.getInstance().getXmlSerializer());
                        auftrag[0] = auftragXML;
                        auftrag[1] = mUnterName;
                        // Entries are appended to the caller's list, which is never cleared.
                        // Repeated calls with the same list accumulate entries, and entries added
                        // before a parse error stay in the list.
                        auftragListe.add(auftrag);
                    }
                }
            } // end while ((event = parser.next()) != XmlPullParser.END_DOCUMENT )
        } catch (XmlPullParserException vEx) {
            // Malformed XML stops the loop with FehlerXML, and a formatted error entry with code
            // 101 is appended to the caller's protocol buffer.
            erg = XmlFehlerEnum.FehlerXML;
            fehlerProtokollXML.append(ESMFehler.write(mTAG,
                    "xmlLeseAuftragausVermListe",
                    erg.toString(),
                    vEx.toString(),
                    "Fehler XML: " + vEx.getMessage(),
                    101));
        } catch (IOException vEx) {
            // An I/O failure is written to the application protocol and also mapped to FehlerXML,
            // the same result as a parse error.
            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,
                    SyteriaVDVXML.class,
                    "xmlLeseAstAuftragListe",
                    ESMProtokoll.Kenn.PROG,
                    "Exception in SyteriaVDVXML.xmlLeseAstAuftragListe:",
                    ESMProtokoll.Typ.FEHLER, vEx);
            erg = XmlFehlerEnum.FehlerXML;
            fehlerProtokollXML.append(ESMFehler.write(mTAG,
                    "xmlLeseAuftragausVermListe",
                    erg.toString(),
                    vEx.toString(),
                    "Schreib-/ Lesefehler XML: " + vEx.getMessage(),
                    101));
        } finally {
            // Releases the StringReader by resetting the parser input. A failure here is only
            // logged and does not change erg.
            try {
                if (parser != null)
                    parser.setInput(null);
            } catch (XmlPullParserException vEx) {
                SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,
                        SyteriaVDVXML.class,
                        "xmlLeseAstAuftragListe",
                        ESMProtokoll.Kenn.PROG,
                        "Fehler in xmlLeseAstAuftragListe!",
                        ESMProtokoll.Typ.FEHLER,
                        vEx);
            }
        }// end  try
        return erg;
    }

    /**
     * Fills the caller's holders from the attributes of ListAuftrag, Start and Ziel start tags,
     * wherever they appear in the document. A holder is written only when its attribute is
     * present, and for most attributes only when the value is non-empty, so absent values leave
     * the caller's previous value untouched. The three Calendars are changed in place. The result
     * is ok unless an XML or I/O exception ends parsing; a NumberFormatException from parseInt is
     * not caught and propagates out of the method. A log line of every value read is written at
     * LEVEL2.
     */
    public static XmlFehlerEnum XmlLeseWebASTAuftrag(ByRefString ueberStatus,
                                                     String aXML,
                                                     ByRefInteger auftragPS,
                                                     ByRefBoolean vorschau,
                                                     ByRefString auftragXML,
                                                     ByRefInteger hindernis,
                                                     ByRefString fzNr,
                                                     Calendar start_Time,
                                                     ByRefString start_Adresse,
                                                     Calendar ziel_Zeit,
                                                     ByRefString ziel_Adresse,
                                                     ByRefInteger alarm,
                                                     ByRefBoolean reservier,
                                                     Calendar letzteDispo,
                                                     String pServer,
                                                     StringBuilder aFL)
    {
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        // The device ID and pServer together produce the connion text, which appears only in the
        // log line built in mELog.
        GeraeteId quellen = new GeraeteId(ESMInit.getInstance().getGeraeteID().toString());
        String connion = quellen.generateWebServer(pServer);
        StringBuilder mELog = new StringBuilder();

        // An empty aXML skips parsing entirely, yet the LEVEL2 protocol entry is still written,
        // with empty text, and ok is returned. A null aXML throws a NullPointerException here.
        if (!aXML.isEmpty()) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();

            try {
                // Install pull parser
                parser.setInput(new StringReader(aXML));

                // PULL-MODE
                int event;

                // PULL-MODE
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();

                        if (tagName.equals("ListAuftrag")) {
                            if (parser.getAttributeCount() > 0) {
                                Map<String, String> mapAuftrag = ESMFehler.getAttributes(parser);
                                if (!mapAuftrag.isEmpty()) {
                                    if (mapAuftrag.containsKey("AuftragID")
                                            && !mapAuftrag.get("AuftragID").isEmpty()) {
                                        // A non-numeric AuftragID throws a NumberFormatException,
                                        // which neither catch clause handles. It propagates to the
                                        // caller after the finally block, and holders set before
                                        // it keep their new values.
                                        auftragPS.setValue(Integer.parseInt(mapAuftrag.get("AuftragID")));

                                        mELog.append("xml: auftragPs=").append(auftragPS.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    // Unlike most attributes, Vorschau has no empty check.
                                    // Boolean.parseBoolean yields true only for "true" in any
                                    // letter case, so "" or "ja" yields false.
                                    if (mapAuftrag.containsKey("Vorschau")) {
                                        vorschau.setValue(Boolean.parseBoolean(mapAuftrag.get("Vorschau")));

                                        mELog.append("xml: Vorschau=").append(vorschau.getValue()).append(" von ").append(connion).append(" ");

                                    }
                                    if (mapAuftrag.containsKey("AuftragArt")
                                            && !mapAuftrag.get("AuftragArt").isEmpty()) {
                                        auftragXML.setValue(mapAuftrag.get("AuftragArt"));

                                        mELog.append("xml: AuftragsArt=").append(auftragXML.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("MaxPers")) {
                                        // Zahl vor der Klammer
                                        String pers = mapAuftrag.get("MaxPers");
                                        // The value is a number, optionally followed by one
                                        // separator character and "(". For "4 (2)", indexOf gives
                                        // 2, iDX is 1 and substring keeps "4". Without "(", the
                                        // whole value is parsed. With "(" right after the digits, as in
                                        // "4(2)", the result is "" and parseInt throws. That
                                        // exception is not caught here.
                                        int iDX = pers.indexOf("(") - 1;
                                        // If "(" is the first character, iDX is -1 and the whole
                                        // value, "(" included, reaches parseInt and throws. An
                                        // empty MaxPers value also throws, because this attribute
                                        // has no empty check.
                                        if (iDX >= 0)
                                            pers = pers.substring(0, iDX);

                                        // The number before the bracket is stored in hindernis, so
                                        // for "4 (2)" the holder receives 4.
                                        hindernis.setValue(Integer.parseInt(pers));

                                        mELog.append("xml: MaxPers=").append(hindernis.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("FzNr")
                                            && !mapAuftrag.get("FzNr").isEmpty()) {
                                        fzNr.setValue(mapAuftrag.get("FzNr"));

                                        mELog.append("xml: FZNr=").append(fzNr.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("Reservierung")
                                            && !mapAuftrag.get("Reservierung").isEmpty()) {
                                        // Any non-empty value other than "true", in any letter
                                        // case, sets reservier to false.
                                        reservier.setValue(Boolean.parseBoolean(mapAuftrag.get("Reservierung")));

                                        mELog.append("xml: FZNr=").append(reservier.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("UeberStatus")
                                            && !mapAuftrag.get("UeberStatus").isEmpty()) {
                                        ueberStatus.setValue(mapAuftrag.get("UeberStatus"));

                                        mELog.append("xml: Ueberstatus=").append(ueberStatus.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("Alarm")
                                            && !mapAuftrag.get("Alarm").isEmpty()) {
                                        // Alarm goes through Integer.parseInt, so a non-numeric
                                        // value throws a NumberFormatException that propagates
                                        // uncaught, as it does for AuftragID.
                                        alarm.setValue(Integer.parseInt(mapAuftrag.get("Alarm")));

                                        mELog.append("xml: Ueberstatus=").append(alarm.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    // clear() runs before parsing, so if ESMFormat.parse throws,
                                    // letzteDispo stays cleared instead of keeping its previous
                                    // time. The ParseException is only logged, and parsing
                                    // continues with erg unchanged.
                                    if (mapAuftrag.containsKey("LetzteDispo")
                                            && !mapAuftrag.get("LetzteDispo").isEmpty()) {
                                        try {
                                            letzteDispo.clear();
                                            letzteDispo.setTime(ESMFormat.parse(mapAuftrag.get("LetzteDispo")).getTime());

                                            mELog.append("xml: AuftragletzteDispo").append(letzteDispo.toString()).append(" von ").append(connion).append(" ");
                                        } catch (ParseException vPEx) {
                                            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,
                                                    SyteriaVDVXML.class,
                                                    "XmlLeseASTAuftrag",
                                                    ESMProtokoll.Kenn.PROG,
                                                    "Exception in SyteriaVDVXML.XmlLeseASTAuftrag:",
                                                    ESMProtokoll.Typ.FEHLER,
                                                    0,
                                                    pServer,
                                                    vPEx);
                                        }
                                    }
                                }
                            }
                        }// end  if (tagName.equals("ListAuftrag"))
                        else if (tagName.equals("Start")) {
                            if (parser.getAttributeCount() > 0) {
                                Map<String, String> mapStart = ESMFehler.getAttributes(parser);
                                if (!mapStart.isEmpty()) {
                                    if (mapStart.containsKey("Hst")
                                            && !mapStart.get("Hst").isEmpty()) {
                                        start_Adresse.setValue(mapStart.get("Hst"));

                                        mELog.append("xml: auftragPs=").append(start_Adresse.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    // Zeit has no empty check, so an empty value is still passed
                                    // to ESMFormat.parse. As with LetzteDispo, start_Time is
                                    // already cleared when a ParseException is logged.
                                    if (mapStart.containsKey("Zeit")) {
                                        try {
                                            start_Time.clear();
                                            start_Time.setTime(ESMFormat.parse(mapStart.get("Zeit")).getTime());

                                            mELog.append("xml: Vorschau=")
                                                    .append(start_Time.toString())
                                                    .append(" von ").append(connion).append(" ");
                                        } catch (ParseException vPEx) {
                                            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,
                                                    SyteriaVDVXML.class,
                                                    "XmlLeseASTAuftrag",
                                                    ESMProtokoll.Kenn.PROG,
                                                    "Exception in SyteriaVDVXML.XmlLeseASTAuftrag:",
                                                    ESMProtokoll.Typ.FEHLER,
                                                    0,
                                                    pServer,
                                                    vPEx);
                                        }
                                    }
                                }
                            }
                        }// end  if (tagName.equals("Start"))
                        else if (tagName.equals("Ziel")) {
                            if (parser.getAttributeCount() > 0) {
                                Map<String, String> mapZiel = ESMFehler.getAttributes(parser);
                                if (!mapZiel.isEmpty()) {
                                    if (mapZiel.containsKey("Hst")
                                            && !mapZiel.get("Hst").isEmpty()) {
                                        ziel_Adresse.setValue(mapZiel.get("Hst"));

                                        mELog.append("xml: auftragPs=").append(ziel_Adresse.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    // As with Start, clearing comes first, so an unparsable Zeit
                                    // leaves ziel_Zeit cleared, and the error goes only to the
                                    // protocol.
                                    if (mapZiel.containsKey("Zeit")) {
                                        try {
                                            ziel_Zeit.clear();
                                            ziel_Zeit.setTime(ESMFormat.parse(mapZiel.get("Zeit")).getTime());

                                            mELog.append("xml: Vorschau=").append(ziel_Zeit.toString()).append(" von ").append(connion).append(" ");
                                        } catch (ParseException vPEx) {
                                            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,
                                                    SyteriaVDVXML.class,
                                                    "XmlLeseASTAuftrag",
                                                    ESMProtokoll.Kenn.PROG,
                                                    "Exception in SyteriaVDVXML.XmlLeseASTAuftrag:",
                                                    ESMProtokoll.Typ.FEHLER,
                                                    0,
                                                    pServer,
                                                    vPEx);
                                        }
                                    }
                                }
                            }
                        }// end  if (tagName.equals("Ziel"))
                    }// end  if (event == XmlPullParser.START_TAG)
                } // end while ((event = parser.next()) != XmlPullParser.END_DOCUMENT )

            } catch (XmlPullParserException vEx) {
                // A parse error yields FehlerXML, but an IOException yields
                // XmlFehlerEnum.Exception, unlike xmlLeseAuftragausVermListe, which maps both to
                // FehlerXML.
                erg = XmlFehlerEnum.FehlerXML;
                aFL.append(ESMFehler.write(mTAG,
                        "XmlLeseASTAuftrag",
                        erg.toString(),
                        vEx.toString(),
                        "Fehler XML: " + vEx.getMessage(),
                        101));
            } catch (IOException vEx) {
                erg = XmlFehlerEnum.Exception;
                aFL.append(ESMFehler.write(mTAG,
                        "XmlLeseASTAuftrag",
                        erg.toString(),
                        vEx.toString(),
                        "Fehler: " + vEx.getMessage(),
                        101));
            } finally {
                // Runs whether parsing ended normally or by exception, including an uncaught
                // NumberFormatException, so the parser never keeps a reference to this input.
                try {
                    if (parser != null)
                        parser.setInput(null);
                } catch (XmlPullParserException vEx) {
                    SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,
                            SyteriaVDVXML.class,
                            "XmlLeseASTAuftrag",
                            ESMProtokoll.Kenn.PROG,
                            "Fehler in XmlLeseASTAuftrag!",
                            ESMProtokoll.Typ.FEHLER,
                            0,
                            pServer,
                            vEx);
                }
            }// end finally
        }//end if (!aXML.isEmpty())
        // Written even after a parse error. It includes whatever was read up to that point and the
        // current auftragPS value, which is still the caller's initial value if no AuftragID was
        // read.
        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL2,
                SyteriaVDVXML.class,
                "XmlLeseASTAuftrag",
                ESMProtokoll.Kenn.PROG,
                mELog.toString(),
                ESMProtokoll.Typ.MELDUNG,
                auftragPS.getValue(),
                pServer,
                null);
        return erg;
    }

    /**
     * Same parsing pattern as XmlLeseWebASTAuftrag, but only DetailAuftrag start tags are read,
     * and there are no Start, Ziel or date handling branches. Holders are again written only when
     * their attribute is present, and NumberFormatExceptions from parseInt propagate uncaught.
     */
    public static XmlFehlerEnum XmlLeseWebDetailASTAuftrag(String aXML,
                                                           ByRefInteger auftragPS,
                                                           ByRefBoolean vorschau,
                                                           ByRefString auftragXML,
                                                           ByRefInteger hindernis,
                                                           ByRefInteger fzNr,
                                                           ByRefBoolean reservier,
                                                           ByRefString linienText,
                                                           String pServer,
                                                           StringBuilder aFL)
    {
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        GeraeteId quellen = new GeraeteId(ESMInit.getInstance().getGeraeteID().toString());
        String connion = quellen.generateWebServer(pServer);
        // The initial capacity of 2048 characters only presets the buffer size. The builder still
        // grows if the log text is longer.
        StringBuilder mELog = new StringBuilder(1024 * 2);

        if (!aXML.isEmpty()) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();

            try {
                // Install pull parser
                parser.setInput(new StringReader(aXML));

                // PULL-MODE
                int event;

                // PULL-MODE
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();

                        if (tagName.equals("DetailAuftrag")) {
                            if (parser.getAttributeCount() > 0) {
                                Map<String, String> mapAuftrag = ESMFehler.getAttributes(parser);
                                if (!mapAuftrag.isEmpty()) {
                                    if (mapAuftrag.containsKey("AuftragID")
                                            && !mapAuftrag.get("AuftragID").isEmpty()) {
                                        auftragPS.setValue(Integer.parseInt(mapAuftrag.get("AuftragID")));

                                        mELog.append("xml: auftragPs=").append(auftragPS.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("Vorschau")) {
                                        vorschau.setValue(Boolean.parseBoolean(mapAuftrag.get("Vorschau")));

                                        mELog.append("xml: Vorschau=").append(vorschau.getValue()).append(" von ").append(connion).append(" ");

                                    }
                                    if (mapAuftrag.containsKey("AuftragArt")
                                            && !mapAuftrag.get("AuftragArt").isEmpty()) {
                                        auftragXML.setValue(mapAuftrag.get("AuftragArt"));

                                        mELog.append("xml: AuftragsArt=").append(auftragXML.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("MaxPers")) {
                                        // Here MaxPers is parsed as a whole, with no bracket
                                        // handling, so a value like "4 (2)" or "" throws a
                                        // NumberFormatException out of the method.
                                        hindernis.setValue(Integer.parseInt(mapAuftrag.get("MaxPers")));

                                        mELog.append("xml: MaxPers=").append(hindernis.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("FZPs")
                                            && !mapAuftrag.get("FZPs").isEmpty()) {
                                        // The vehicle number is taken from FZPs as an integer,
                                        // while XmlLeseWebASTAuftrag reads a string from FzNr.
                                        fzNr.setValue(Integer.parseInt(mapAuftrag.get("FZPs")));
                                        // -1 is mapped to 0, so FZPs="-1" gives 0, while FZPs="7"
                                        // stays 7. Other negative values are kept as they are.
                                        if (fzNr.getValue() == -1)
                                            fzNr.setValue(0);

                                        mELog.append("xml: FZNr=").append(fzNr.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("Reservierung")
                                            && !mapAuftrag.get("Reservierung").isEmpty()) {
                                        reservier.setValue(Boolean.parseBoolean(mapAuftrag.get("Reservierung")));

                                        mELog.append("xml: Reserviert=").append(reservier.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                    if (mapAuftrag.containsKey("LinienText")
                                            && !mapAuftrag.get("LinienText").isEmpty()) {
                                        // Only a non-empty LinienText replaces the holder's value.
                                        // An empty or missing attribute keeps what the caller
                                        // passed in.
                                        linienText.setValue(mapAuftrag.get("LinienText"));

                                        mELog.append("xml: LinienText=").append(linienText.getValue()).append(" von ").append(connion).append(" ");
                                    }
                                }
                            }
                        }// end  if (tagName.equals("DetailAuftrag"))

                    }// end  if (event == XmlPullParser.START_TAG)
                } // end while ((event = parser.next()) != XmlPullParser.END_DOCUMENT )

            } catch (XmlPullParserException vEx) {
                // The error codes match XmlLeseWebASTAuftrag: FehlerXML for malformed XML and
                // Exception for I/O failures, each with a code 101 entry appended to aFL.
                erg = XmlFehlerEnum.FehlerXML;
                aFL.append(ESMFehler.write(mTAG,
                        "XmlLeseASTAuftrag",
                        erg.toString(),
                        vEx.toString(),
                        "Fehler XML: " + vEx.getMessage(),
                        101));
            } catch (IOException vEx) {
                erg = XmlFehlerEnum.Exception;
                aFL.append(ESMFehler.write(mTAG,
                        "XmlLeseASTAuftrag",
                        erg.toString(),
                        vEx.toString(),
                        "Fehler: " + vEx.getMessage(),
                        101));
            } finally {
                // As in the other readers, the parser's input is reset even when parsing failed,
                // and a failure to reset is only logged.
                try {
                    if (parser != null)
                        parser.setInput(null);
                } catch (XmlPullParserException vEx) {
                    SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,
                            SyteriaWebXML.class,
                            "XmlLeseASTAuftrag",
                            ESMProtokoll.Kenn.PROG,
                            "Fehler in XmlLeseASTAuftrag!",
                            ESMProtokoll.Typ.FEHLER,
                            0,
                            pServer,
                            vEx);
                }
            }// end finally
        }//end if (!aXML.isEmpty())
        // Logs the collected values at LEVEL2, together with the order ID in auftragPS, whether or
        // not parsing succeeded, and also when aXML was empty.
        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL2,
                SyteriaWebXML.class,
                "XmlLeseASTAuftrag",
                ESMProtokoll.Kenn.PROG,
                mELog.toString(),
                ESMProtokoll.Typ.MELDUNG,
                auftragPS.getValue(),
                pServer,
                null);
        return erg;
    }

}
