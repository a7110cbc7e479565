/*
 * Builds the XML request and reply strings for a VDV server and reads the server's XML back into
 * holder objects, lists and builders. The builders write through an XmlSerializer from
 * SyteriaFactory into a StringWriter and return an empty string on any exception. Ready-made XML
 * fragments are copied in through XmlWriteNode, so one builder's output can go inside another,
 * such as a Haltestelle fragment inside ASTHalt. The readers walk an XmlPullParser from the
 * factory, fill ByRef holders or lists, and return an XmlFehlerEnum while appending error text to
 * a StringBuilder. Several readers return nested elements as strings for a second reader, as
 * XmlLeseVermStatus does for XmlLeseStatusAuftrag.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.Buchart;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.ASTAuftrag;
import de.syteria.utils.esmobjects.ASTBuchung;
import de.syteria.utils.esmobjects.AstAdresse;
import de.syteria.utils.esmobjects.AstAusstieg;
import de.syteria.utils.esmobjects.AstEinstieg;
import de.syteria.utils.esmobjects.AstFahrkarte;
import de.syteria.utils.esmobjects.AstHalt;
import de.syteria.utils.esmobjects.AusIstFahrt;
import de.syteria.utils.esmobjects.AusIstHalt;
import de.syteria.utils.esmobjects.AusNachricht;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.esmobjects.VDVBuchung;
import de.syteria.utils.fachdienst.AstAuftragLoeschen;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.koordinaten.Koord;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefDouble;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefObject;
import de.syteria.utils.vbhelper.ByRefString;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static methods and no mutable state apart from the constant tag. Each method asks
 * SyteriaFactory for a serializer or parser and binds it to a writer or reader of its own before
 * use.
 */
public final class SyteriaVDVXML {
    /**
     * Evaluated when the class is first loaded, so SyteriaFactory must already provide its instance
     * at that point.
     */
    private final static String mTAG = SyteriaFactory.getInstance().TAG() + "_SyteriaVDVXML";

    /**
     * The private constructor means no instance can be created from outside the class.
     */
    private SyteriaVDVXML(){}

    // Server Requests XML ##########################
    public static String XmlAnfrageVermFZListe(String unternehmerID) {
        // Writes a document whose only element is UnternehmerID, with the given ID as its text.
        // Any exception, including a NullPointerException from a null argument, ends in the catch
        // block, and the method then returns an empty string instead of throwing.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            // The XmlSerializer contract requires setOutput before startDocument. Binding it here
            // directs everything written below into this call's writer.
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            ESMFehler.writeElementString(serializer, "UnternehmerID", unternehmerID);

            serializer.endDocument();
        }
        catch(Exception e) {
            // The error is logged only while ESMInit reports test display mode. Otherwise the
            // failure shows up only as the empty return value.
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG, "Fehler in XmlAnfrageVermFZListe\n" + e.getMessage());
            return "";
        }
        // The written text passes through ESMFehler.removeXmlEncoding before it is returned. The
        // other builders in this class end the same way.
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    public static String XmlFZListe(String fzliste) {
        // Places the fzliste fragment between a start and an end FZListe tag. XmlWriteNode logs
        // its own parse errors and does not throw them, so the outer FZListe element is still
        // closed when the fragment is malformed.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            // Anwortrahmen <FZListe><FZListe...>...</FZListe></FZListe>
            serializer.startTag(null, "FZListe");
            XmlWriteNode(serializer, fzliste);
            serializer.endTag(null, "FZListe");

            serializer.endDocument();
        }
        catch (Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlFZListe\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    /**
     * Copies an XML fragment string into a serializer that is already open, event by event. Start
     * tags get their attributes through ESMXML.uebertrageXmlAttributeWennVorhanden, then text and
     * end tags follow, all without a namespace. Only these three event types from next() are
     * copied. IO and parse errors are logged in test display mode and never thrown, so anything
     * written before the error stays in the serializer and the caller carries on.
     */
    public static void XmlWriteNode(XmlSerializer serializer, String aktXML) {

        XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
        try {
            parser.setInput(new StringReader(aktXML));
            try {
                // next() is used rather than nextToken(), so the loop sees only start tags, text
                // and end tags, and it stops at END_DOCUMENT.
                for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        serializer.startTag(null, parser.getName());
                        ESMXML.uebertrageXmlAttributeWennVorhanden(parser, serializer);
                    }
                    else if (event == XmlPullParser.TEXT)
                        serializer.text(parser.getText());
                    else if (event == XmlPullParser.END_TAG)
                        serializer.endTag(null, parser.getName());
                }
            }
            catch (IOException ex) {
                if (ESMInit.getInstance().isInTestAnzeige())
                    SyteriaLogger.getLogger().d(mTAG,"IOException in XmlWriteNode \n" + ex.getMessage());
            }
        }
        catch (XmlPullParserException ex) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"XmlPullParserException in XmlWriteNode \n" + ex.getMessage());
        }
        // Clears the parser's input once copying has finished. This runs after the try blocks
        // rather than in a finally block, and a failure here goes to the protocol at LEVEL1.
        if (parser != null)
            try { parser.setInput(null); } catch (XmlPullParserException e) { SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlWriteNode", ESMProtokoll.Kenn.PROG, "Fehler in XmlWriteNode!", ESMProtokoll.Typ.FEHLER, e); }
    }

    public static String XmlAnfrageVermFZ(String unternehmerID, String fzliste) {
        // Writes UnternehmerID and then, when fzliste is not empty, the fzliste fragment. Both sit
        // at the top level with no enclosing element. A null fzliste throws inside the try, so the
        // method returns an empty string.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            ESMFehler.writeElementString(serializer, "UnternehmerID", unternehmerID);
            if (!fzliste.isEmpty())
                XmlWriteNode(serializer, fzliste);

            serializer.endDocument();
        }
        catch(Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG, "Fehler in XmlAnfrageVermFZ\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    public static String XmlFZVerm(int auftragID, boolean reservierung, Calendar detailzst, int fahrzeugID) {
        // Writes one FZVerm element with the AuftragID and Reservierung attributes, plus DetailZst
        // formatted by ESMFormat.vdvZeit, and the vehicle ID as text. For example, 4711, true and
        // 12 give AuftragID="4711", Reservierung="true" and the text 12. XmlLeseAnfrageVermFZ
        // reads this same element shape.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "FZVerm");
            serializer.attribute(null, "AuftragID", String.valueOf(auftragID));
            serializer.attribute(null, "Reservierung", String.valueOf(reservierung));
            serializer.attribute(null, "DetailZst", ESMFormat.vdvZeit(detailzst));
            serializer.text(String.valueOf(fahrzeugID));
            serializer.endTag(null, "FZVerm");

            serializer.endDocument();
        }
        catch (Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlFZVerm\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    public static String XmlAnfrageVermStatus(String unternehmerID) {
        // Builds the same single UnternehmerID document as XmlAnfrageVermFZListe; only the log
        // text differs. The matching reader, XmlLeseAnfrageVermStatus, goes through the same code
        // path as the FZListe reader.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            ESMFehler.writeElementString(serializer, "UnternehmerID", unternehmerID);

            serializer.endDocument();
        }
        catch(Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlAnfrageVermStatus\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());

    }

    public static String XmlVDVBuchungRueck(int buchungsID, String nachricht, String ziel) {
        // Writes BuchungRueck with the BuchungsID attribute, then the optional ziel fragment, then
        // NachrichtRueck as text. An empty string leaves out the matching part, and a null string
        // throws inside the try, which gives an empty result. XmlLeseVDVBuchungRueck reads
        // BuchungsID and NachrichtRueck back.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, "BuchungRueck");
            serializer.attribute(null, "BuchungsID", String.valueOf(buchungsID));

            if (ziel.length() > 0)
                XmlWriteNode(serializer, ziel);

            if (nachricht.length() > 0)
                ESMFehler.writeElementString(serializer, "NachrichtRueck", nachricht);

            serializer.endTag(null, "BuchungRueck");

            serializer.endDocument();
        }
        catch (Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlVDVBuchungRueck\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    public static String XmlVDVASTAbrechnung(int auftragID, int fahrzeugID, String artMW, double messwert,
                                            String quittung, String taxibeleg) {
        // Builds the billing element ASTAbrechnung. The vehicle ID and the measured value are
        // optional, the quittung fragment is copied as XML, and taxibeleg is written as plain
        // text. XmlLeseVDVASTAbrechnung reads all of these back.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, "ASTAbrechnung");
            serializer.attribute(null, "AuftragID", String.valueOf(auftragID));
            // Zst is stamped with ESMFormat.now() when the string is built; no parameter sets it.
            serializer.attribute(null, "Zst", ESMFormat.vdvZeit(ESMFormat.now()));

            // Only a positive vehicle ID is written, so 0 or -1 leaves out ASTFahrzeugID.
            if (fahrzeugID > 0)
                ESMFehler.writeElementString(serializer, "ASTFahrzeugID", String.valueOf(fahrzeugID));

            // The artMW code picks the element name: "M" gives Wegstrecke and "T" gives Taxameter,
            // and any other code writes no measured value. For example, "T" with 12.5 gives a
            // Taxameter element with the text 12.5. The reader returns the element name rather
            // than the letter.
            if (artMW.equals("M"))
                ESMFehler.writeElementString(serializer, "Wegstrecke", String.valueOf(messwert));
            else if (artMW.equals("T"))
                ESMFehler.writeElementString(serializer, "Taxameter", String.valueOf(messwert));

            // quittung must be an XML fragment, because it is copied as parsed events. taxibeleg
            // is escaped text inside an element that is also named Quittung, so either route can
            // produce a Quittung element.
            if (quittung.length() > 0)
                XmlWriteNode(serializer, quittung);

            if (taxibeleg.length() > 0)
                ESMFehler.writeElementString(serializer, "Quittung", taxibeleg);

            serializer.endTag(null, "ASTAbrechnung");

            serializer.endDocument();
        }
        catch (Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlVDVASTAbrechnung\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    public static String XmlVDVAstHalt(String halt, long longitude, long latitude, String tarifzone) {
        // Wraps the optional halt fragment in ASTHalt, followed by the optional coordinates and
        // TarifZone. The coordinates are written as long integers, and XmlLeseVDVASTHalt turns
        // them back into doubles with Koord.GPS_Msec2GradDez.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, "ASTHalt");

            if (halt.length() > 0)
                XmlWriteNode(serializer, halt);

            // Only values above zero are written, so a zero or negative longitude or latitude
            // produces no element. A reader then keeps its default of 0.0.
            if (longitude > 0)
                ESMFehler.writeElementString(serializer, "Longitude", String.valueOf(longitude));

            if (latitude > 0)
                ESMFehler.writeElementString(serializer, "Latitude", String.valueOf(latitude));

            if (tarifzone.length() > 0)
                ESMFehler.writeElementString(serializer, "TarifZone", tarifzone);

            serializer.endTag(null, "ASTHalt");

            serializer.endDocument();
        }
        catch (Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlVDVAstHalt\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    public static String XmlVDVAstHaltHaltestelle(String haltID, String haltBez) {
        // Builds a Haltestelle fragment with the HaltID attribute and a HaltBez child. This is the
        // shape XmlLeseVDVASTHalt reads, where HaltID must parse as an int, and it can be passed
        // as the halt fragment of XmlVDVAstHalt or XmlVDVEinstieg.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, "Haltestelle");
            serializer.attribute(null, "HaltID", haltID);

            ESMFehler.writeElementString(serializer, "HaltBez", haltBez);

            serializer.endTag(null, "Haltestelle");

            serializer.endDocument();
        }
        catch (Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlVDVAstHaltHaltestelle\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    public static String XmlVDVAustieg(int buchungsID, String ziel, Calendar zst, String bringerText) {
        // Writes Ausstieg with the BuchungsID attribute, then the optional ziel fragment, then
        // Ausstiegszeit and AbbringerText. The last two are written even when their text is empty,
        // so their elements are always present.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, "Ausstieg");
            serializer.attribute(null, "BuchungsID", String.valueOf(buchungsID));

            if (ziel.length() > 0)
                XmlWriteNode(serializer, ziel);

            ESMFehler.writeElementString(serializer, "Ausstiegszeit", ESMFormat.vdvZeit(zst));

            ESMFehler.writeElementString(serializer, "AbbringerText", bringerText);

            serializer.endTag(null, "Ausstieg");

            serializer.endDocument();
        }
        catch (Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlVDVAustieg\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    public static String XmlVDVEinstieg(int buchungsID, String fahrgastID, String halt, String fahrgastText, Calendar zst,
                                   String zubringertext, String text, String buchart, String fgTel) {
        // Writes Einstieg in a fixed order: Fahrgast, then the optional halt and fahrgastText
        // fragments, then Einstiegszeit, ZubringerText, Nachricht, Buchart and FahrgastTelefon,
        // which are always written. fahrgastText goes through XmlWriteNode, so it must hold XML
        // markup rather than plain text.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, "Einstieg");
            serializer.attribute(null, "BuchungsID", String.valueOf(buchungsID));

            ESMFehler.writeElementString(serializer, "Fahrgast", fahrgastID);

            if (halt.length() > 0)
                XmlWriteNode(serializer, halt);

            if (fahrgastText.length() > 0)
                XmlWriteNode(serializer, fahrgastText);

            ESMFehler.writeElementString(serializer, "Einstiegszeit", ESMFormat.vdvZeit(zst));

            ESMFehler.writeElementString(serializer, "ZubringerText", zubringertext);

            ESMFehler.writeElementString(serializer, "Nachricht", text);

            ESMFehler.writeElementString(serializer, "Buchart", buchart);

            ESMFehler.writeElementString(serializer, "FahrgastTelefon", fgTel);

            serializer.endTag(null, "Einstieg");

            serializer.endDocument();
        }
        catch (Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlVDVEinstieg\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    public static String XmlVDVFahrkarte(int fahrgastID, int anzPers, String preisstufe, String fahrkarteArt,
                                        double fahrkartePreis, String zuschlagArt, double zuschlagPreis, String servicemerkmal) {

        // The AstFahrkarte constructor takes zuschlagPreis before zuschlagArt, which is the
        // reverse of this method's parameter order. The arguments are swapped here to match.
        return(XmlVDVFahrkarte(new AstFahrkarte(fahrgastID, anzPers, preisstufe, fahrkarteArt, fahrkartePreis, zuschlagPreis, zuschlagArt, servicemerkmal)));

    }

    public static String XmlVDVFahrkarte(AstFahrkarte fahrkarte) {
        // Builds one Fahrkarte element with the FahrgastID attribute and the person count, price
        // level and ticket type children. XmlLeseVDVBuchungRueck collects elements of this shape
        // into its fgListe.
        XmlSerializer serializer = SyteriaFactory.getInstance().getXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            serializer.startTag(null, "Fahrkarte");
            serializer.attribute(null, "FahrgastID", String.valueOf(fahrkarte.getFahrgastId()));

            ESMFehler.writeElementString(serializer, "AnzahlPersonen", String.valueOf(fahrkarte.getAnzahlPersonen()));

            ESMFehler.writeElementString(serializer, "PreisStufe", fahrkarte.getPreisstufenBez());

            ESMFehler.writeElementString(serializer, "FahrkarteArt", fahrkarte.getFahrkarteBez());
            // A negative price means no price is written; zero is written as "0.0". For example,
            // 2.5 becomes "2.5" through String.valueOf, and -1 leaves out FahrkartePreis.
            if (fahrkarte.getFahrkartePreis() >= 0)
                ESMFehler.writeElementString(serializer, "FahrkartePreis", String.valueOf(fahrkarte.getFahrkartePreis()));

            // ZuschlagPreis is written only inside the ZuschlagArt branch. A surcharge price
            // without a surcharge name is therefore never written, even when it is 0 or above.
            if (fahrkarte.getZuschlagBez().length() > 0) {
                ESMFehler.writeElementString(serializer, "ZuschlagArt", fahrkarte.getZuschlagBez());
                if (fahrkarte.getZuschlagPreis() >= 0)
                    ESMFehler.writeElementString(serializer, "ZuschlagPreis", String.valueOf(fahrkarte.getZuschlagPreis()));
            }

            // Servicemerkmal is written only for a non-empty service string.
            if (fahrkarte.getService().length() > 0)
                ESMFehler.writeElementString(serializer, "Servicemerkmal", fahrkarte.getService());

            serializer.endTag(null, "Fahrkarte");

            serializer.endDocument();
        }
        catch (Exception e) {
            if (ESMInit.getInstance().isInTestAnzeige())
                SyteriaLogger.getLogger().d(mTAG,"Fehler in XmlVDVFahrkarte\n" + e.getMessage());
            return "";
        }
        return ESMFehler.removeXmlEncoding(writer.toString());
    }

    // Ende Server Requests XML #####################

    // Server Response XML  #########################
    public static XmlFehlerEnum XmlLeseAnfrageVermFZ(String aktXML, ByRefString unternehmerID,
                                                     ByRefInteger auftragID, ByRefBoolean reservierung, Calendar detailZst, ByRefInteger fahrzeugID,
                                                     StringBuilder log) {

        // Every output holder is reset to a fixed value first: "-" for the company ID, -1 for the
        // IDs, false for the reservation and 1980-01-01 00:00:00 for the time. A caller can
        // therefore tell which fields the XML actually carried.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        unternehmerID.setValue("-");
        auftragID.setValue(-1);
        reservierung.setValue(false);
        // Calendar months start at 0, so 0 here is January. This set call does not touch the
        // millisecond field, which keeps whatever value the calendar already had.
        detailZst.set(1980,0, 1, 0,0,0);
        fahrzeugID.setValue(-1);
        // Empty input counts as success and leaves every output at its reset value.
        if (aktXML.isEmpty())
            return erg;

        XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
        try {
            parser.setInput(new StringReader(aktXML));
            String tag = "";
            boolean content = false;

            try {
                for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // content marks that the next TEXT event belongs to the element just
                        // opened. It stays true only for UnternehmerID and FZVerm, so text from
                        // any other element is ignored.
                        content = true;
                        tag = parser.getName();
                        if (tag.equals("UnternehmerID"))
                            continue;

                        if (!tag.equals("FZVerm")) {
                            content = false;
                            continue;
                        }
                        // Reads the FZVerm attributes. Boolean.parseBoolean gives true only for
                        // "true" in any case. Integer.parseInt throws NumberFormatException on
                        // text that is not a number, and neither catch below handles that, so the
                        // exception leaves this method after finally has run.
                        if (parser.getAttributeCount() > 0) {
                            Map<String, String> attrib = ESMFehler.getAttributes(parser);
                            if (!attrib.isEmpty()) {
                                if (attrib.containsKey("AuftragID")) {
                                    if (!attrib.get("AuftragID").isEmpty())
                                        auftragID.setValue(Integer.parseInt(attrib.get("AuftragID")));
                                }
                                if (attrib.containsKey("Reservierung")) {
                                    if (!attrib.get("Reservierung").isEmpty())
                                        reservierung.setValue(Boolean.parseBoolean(attrib.get("Reservierung")));

                                }
                                if (attrib.containsKey("DetailZst")) {
                                    if (!attrib.get("DetailZst").isEmpty()) {
                                        try {
                                            // ESMFormat.parse may fail or return null.
                                            // requireNonNull turns a null result into an exception
                                            // caught here, so an unparseable DetailZst is logged
                                            // at LEVEL2 and the 1980 default stays.
                                            detailZst.setTime(Objects.requireNonNull(ESMFormat.parse(attrib.get("DetailZst"))).getTime());
                                        }
                                        catch (Exception e) {
                                            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL2, SyteriaVDVXML.class, "XmlLeseAnfrageVermFZ", ESMProtokoll.Kenn.PROG, "Exception in SyteriaVDVXML.XmlLeseAnfrageVermFZ:", ESMProtokoll.Typ.FEHLER, e);
                                        }
                                    }
                                }
                            }
                        }

                    }
                    else if ((event == XmlPullParser.TEXT) && content) {
                        // The element text is read only from the first TEXT event after the start
                        // tag. content is then cleared, and any end tag or other event also clears
                        // it through the else branch.
                        if (tag.equals("UnternehmerID"))
                            unternehmerID.setValue(parser.getText());
                        else if (tag.equals("FZVerm"))
                            fahrzeugID.setValue(Integer.parseInt(parser.getText()));
                        content = false;
                    }
                    else
                        content = false;
                }

            }
            catch (IOException ex) {
                // The inner try catches only IOException, reported as FehlerXML. A parse error
                // thrown by next() reaches the outer catch and is reported as Exception.
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "XmlLeseAnfrageVermFZ", erg.toString(), ex.toString(), "FehlerXML" + ex.getMessage(), 101));
            }
        }
        catch (XmlPullParserException ex) {
            erg = XmlFehlerEnum.Exception;
            log.append(ESMFehler.write(mTAG, "XmlLeseAnfrageVermFZ", erg.toString(), ex.toString(), "InternalServerError" + ex.getMessage(), 101));
        }
        finally {
            // Clears the parser's input in finally, so it runs on success and on every caught
            // error.
            if (parser != null) {
                try {
                    parser.setInput(null);
                }
                catch (XmlPullParserException e) {
                    SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL2, SyteriaVDVXML.class, "XmlLeseAnfrageVermFZ", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseAnfrageVermFZ!", ESMProtokoll.Typ.FEHLER, e);
                }
            }
        }
        return erg;
    }

    public static XmlFehlerEnum XmlLeseAnfrageVermStatus(String aktXML, ByRefString unternehmerID, StringBuilder log) {
        // The status request and the vehicle-list request carry the same UnternehmerID content, so
        // both share one reader.
        return(XmlLeseAnfrageVermFZListe(aktXML, unternehmerID, log));
    }

    public static XmlFehlerEnum XmlLeseAnfrageVermFZListe(String infoXML, ByRefString unternehmerID, StringBuilder log) {
        // Resets the company ID to "-" and treats empty input as success with that value.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        unternehmerID.setValue("-");
        if (infoXML.length() == 0)
            return erg;

        // einlesen is true only between an UnternehmerID start tag and the event that follows it.
        // Any other start tag or event type clears it.
        Boolean einlesen = false;
        XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
        try {
            parser.setInput(new StringReader(infoXML));
            String tag = "";

            try {
                for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                        if (tag.equals("UnternehmerID"))
                            einlesen = true;
                        else
                            einlesen = false;
                    }
                    else if ((event == XmlPullParser.TEXT) && einlesen) {
                        // erste gefundene UnternehmerID gewinnt
                        if (einlesen && tag.equals("UnternehmerID")) {
                            unternehmerID.setValue(parser.getText());
                            // The break ends parsing at the first UnternehmerID text. For input
                            // with two UnternehmerID elements, A and then B, the result is A, and
                            // content after A is never parsed, so it raises no error.
                            break;
                        }
                        einlesen = false;
                    }
                    else
                        einlesen = false;
                }
            }
            catch (IOException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "XmlLeseAnfrageVermFZListe", erg.toString(), ex.toString(), "FehlerXML" + ex.getMessage(), 101));
            }
        }
        catch (XmlPullParserException e) {
            erg = XmlFehlerEnum.Exception;
            log.append(ESMFehler.write(mTAG, "XmlLeseAnfrageVermFZListe", erg.toString(), e.toString(), "InternalServerError" + e.getMessage(), 101));
        }
        finally {
            if (parser != null) {
                try {
                    parser.setInput(null);
                }
                catch (XmlPullParserException e) {
                    SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL3, SyteriaVDVXML.class, "XmlLeseAnfrageVermFZListe", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseAnfrageVermFZListe!", ESMProtokoll.Typ.FEHLER, e);
                }
            }
        }
        return erg;

    }

    public static XmlFehlerEnum xmlLeseAuftragVermOK(String aktXML, ByRefString auftragUnternBez, StringBuilder log) {
        // auftragUnternBez is not reset. When no AuftragUnternBez element is found, it keeps the
        // caller's value, and empty input returns success without touching it.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        if (aktXML.length() == 0)
            return erg;

        boolean einlesen = false;
        XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
        try {
            parser.setInput(new StringReader(aktXML));
            String tag = "";

            try {
                for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                        if (tag.equals("AuftragUnternBez"))
                            einlesen = true;
                        else
                            einlesen = false;
                    }
                    else if ((event == XmlPullParser.TEXT) && einlesen) {
                        // The first AuftragUnternBez text is taken and parsing stops there.
                        auftragUnternBez.setValue(parser.getText());
                        break;
                    }
                    else
                        einlesen = false;
                }
            }
            catch (IOException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "xmlLeseAuftragVermOK", erg.toString(), ex.toString(), "FehlerXML" + ex.getMessage(), 101));
            }
        }
        catch (XmlPullParserException ex) {
            erg = XmlFehlerEnum.Exception;
            log.append(ESMFehler.write(mTAG, "xmlLeseAuftragVermOK", erg.toString(), ex.toString(), "InternalServerError" + ex.getMessage(), 101));
        }
        finally {
            if (parser != null) {
                try {
                    parser.setInput(null);
                }
                catch (XmlPullParserException e) {
                    SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL3, SyteriaVDVXML.class, "xmlLeseAuftragVermOK", ESMProtokoll.Kenn.PROG, "Fehler in xmlLeseAuftragVermOK!", ESMProtokoll.Typ.FEHLER, e);
                }
            }
        }
        return erg;
    }

    public static XmlFehlerEnum XmlLeseASTAuftrag(String infoXML,
                                                  ASTAuftrag zielAuftrag,StringBuilder sbLog) {
        // Seeds local holders and passes them, with the VDV server name from zielAuftrag, to the
        // full overload. zielAuftrag is filled only when that overload reports success.
        ByRefInteger auftragID = new ByRefInteger(-1);
        Calendar zst = ESMFormat.now();
        ByRefBoolean vorschau = new ByRefBoolean(false);
        Calendar bisZst = ESMFormat.now();
        ByRefString auftragart = new ByRefString("");
        ByRefInteger maxBesetzung = new ByRefInteger(-1);
        ByRefString linienText = new ByRefString("");
        ByRefBoolean abrechnungsEntfernung = new ByRefBoolean(false);
        Map<String, VDVBuchung> xBuchungmap = new HashMap<>();
        XmlFehlerEnum erg = XmlLeseASTAuftrag(infoXML, auftragID, zst, vorschau, bisZst, auftragart, maxBesetzung,
                linienText, abrechnungsEntfernung, xBuchungmap, zielAuftrag.getVdvServer(), sbLog);

        if (erg == XmlFehlerEnum.ok_keinFehler) {
            // Copies the order header into zielAuftrag. Fields missing from the XML keep the seed
            // values above, such as -1 for the IDs and the current time for both calendars.
            zielAuftrag.setASTAuftragValues(auftragID.getValue(), zst, vorschau.getValue(), bisZst, auftragart.getValue(),
                    maxBesetzung.getValue(), linienText.getValue(), abrechnungsEntfernung.getValue());

            // These two track the earliest boarding and the latest alighting over all bookings.
            // They become the order's start and end.
            AstAusstieg spaetesterAusstieg;
            AstEinstieg fruehesterEinstieg;
            spaetesterAusstieg = null;
            fruehesterEinstieg = null;
            // xBuchungMap is a HashMap, so bookings come out in no fixed order. Each key is a
            // booking ID string that Integer.parseInt turns into the ASTBuchung ID, and a key that
            // is not a number throws.
            for (String sBuchungsID : xBuchungmap.keySet()) {
                VDVBuchung xBuchung = xBuchungmap.get(sBuchungsID);
                ASTBuchung buchung = new ASTBuchung(Integer.parseInt(sBuchungsID), Buchart.getBuchart(xBuchung.getBuchungsart()),
                        xBuchung.getFahrgastName(), xBuchung.getNachricht(), xBuchung.getFgtel());
                AstHalt ziel = new AstHalt(-1, "", -1, -1, "", false);
                // The result of ESMXML.XmlLeseVDVASTHalt is not checked. A destination it cannot
                // read keeps the seed values of -1 and "", and the booking is still built.
                ESMXML.XmlLeseVDVASTHalt(xBuchung.getZiel(),ziel, sbLog);
                AstAusstieg ausstieg = new AstAusstieg(ziel, xBuchung.getZielZaehler(), xBuchung.getZielZst(), xBuchung.getAbbringerText());
                buchung.setAusstieg(ausstieg);
                // When times are equal, the alighting seen first is kept, because only a strictly
                // later time replaces it.
                if (spaetesterAusstieg == null || spaetesterAusstieg.getZeit().before(ausstieg.getZeit()))
                    spaetesterAusstieg = ausstieg;

                AstHalt start = new AstHalt(-1, "", -1, -1, "", false);
                ESMXML.XmlLeseVDVASTHalt( xBuchung.getStart(), start, sbLog);
                AstEinstieg einstieg = new AstEinstieg(start, xBuchung.getStartZaehler(), xBuchung.getStartZst(), xBuchung.getZubringerText());
                buchung.setEinstieg(einstieg);
                // For example, boardings at 08:10 and 08:05 with alightings at 08:30 and 08:40
                // give an order start of 08:05 and an order end of 08:40.
                if (fruehesterEinstieg == null || fruehesterEinstieg.getZeit().after(einstieg.getZeit()))
                    fruehesterEinstieg = einstieg;


                // The booking is handed to zielAuftrag first, and its tickets are added to the
                // same booking object afterwards.
                zielAuftrag.addBuchung(buchung);

                for (String sFahrkarte : xBuchung.getFg()) {
                    AstFahrkarte fahrkarte = new AstFahrkarte();
                    // Each ticket fragment is parsed on its own. A ticket that fails to parse is
                    // left out, and only its log text in sbLog records it.
                    if (ESMXML.xmlLeseVDVFahrkarte(sFahrkarte, fahrkarte, sbLog) == XmlFehlerEnum.ok_keinFehler)
                        buchung.addFahrkarte(fahrkarte);
                }
            }
            // Sets the order's start to the earliest boarding time and its end to the latest
            // alighting time found above.
            zielAuftrag.setAuftragBeginn(fruehesterEinstieg.getZeit());
            zielAuftrag.setAuftragEnde(spaetesterAusstieg.getZeit());
        }

        // Empties the local map after use.
        xBuchungmap.clear();

        return erg;
    }


    public static XmlFehlerEnum XmlLeseASTAuftrag(String infoXML, ByRefInteger auftragID,
                                                  Calendar zst, ByRefBoolean vorschau, Calendar bisZst, ByRefString auftragart,
                                                  ByRefInteger maxBesetzung, ByRefString linienText,
                                                  ByRefBoolean abrechnungsEntfernung,
                                                  Map<String, VDVBuchung> xBuchungmap,
                                                  String vdvServer, StringBuilder log) {

        // Reads in two phases. The first pass reads the ASTAuftrag header and gathers every
        // Einstieg and Ausstieg element as text. The second phase hands that text to
        // ESMXML.XmlLeseEinstiegAusstiegFolge, which fills xBuchungmap. logbuf collects a trace
        // that is written to the protocol at the end whatever the outcome.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;

        String hstringzst = "";
        String buchungen = "";
        // parserstate says which element the next TEXT event belongs to: 2 Vorschau, 3
        // BestaetigenBis, 4 MaxBesetzung, 5 LinienText and 9 AuftragArt. States 1, 6, 7 and 8 mark
        // elements already handled at their start tag, and 0 means the text is ignored.
        int parserstate = 0;
        StringBuffer logbuf = new StringBuffer();

        if (infoXML.length() > 0) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
            try {
                parser.setInput(new StringReader(infoXML));
                String tag = "";

                try {
                    for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            tag = parser.getName();

                            if (tag.equals("ASTAuftrag")) {
                                // ASTAuftrag carries AuftragID and Zst as attributes. Without
                                // attributes the state stays 0, and an empty attribute map skips
                                // the rest through continue.
                                parserstate = 0;
                                if (parser.getAttributeCount() > 0) {
                                    Map<String, String> attrib = ESMFehler.getAttributes(parser);
                                    if (attrib.size() == 0)
                                        continue;

                                    if (attrib.containsKey("AuftragID")) {
                                        if (attrib.get("AuftragID").length() > 0) {
                                            auftragID.setValue(Integer.parseInt(attrib.get("AuftragID")));
                                            logbuf.append("xml: auftragPs=").append(auftragID.getValue()).append(" von ").append(vdvServer).append(" ");
                                        }
                                    }

                                    if (attrib.containsKey("Zst")) {
                                        if (!attrib.get("Zst").isEmpty()) {
                                            try {
                                                // clear() runs before parsing. When the Zst text
                                                // fails to parse, the calendar is therefore left
                                                // cleared rather than at its previous value, and the
                                                // ParseException is logged at LEVEL1 with the server
                                                // name.
                                                zst.clear();
                                                zst.setTime(ESMFormat.parse(attrib.get("Zst")).getTime());
                                                hstringzst = attrib.get("Zst");
                                                logbuf.append("\n zst=").append(hstringzst).append("=>").append(ESMFormat.esmZeitDe(zst));
                                            }
                                            catch (ParseException e) {
                                                SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseASTAuftrag", ESMProtokoll.Kenn.PROG, "Exception in SyteriaVDVXML.XmlLeseASTAuftrag:", ESMProtokoll.Typ.FEHLER, 0, vdvServer, e);
                                            }

                                        }
                                    }

                                    parserstate = 1;
                                    continue;
                                }

                            }
                            else if (tag.equals("Vorschau"))
                                parserstate = 2;
                            else if (tag.equals("BestaetigenBis"))
                                parserstate = 3;
                            else if (tag.equals("MaxBesetzung"))
                                parserstate = 4;
                            else if (tag.equals("LinienText"))
                                parserstate = 5;
                            else if (tag.equals("Abrechnungsentfernung")) {
                                // Abrechnungsentfernung is read in full at its start tag through
                                // ESMXML.XmlReadInnerXml, not through the later TEXT event. Only
                                // "true", in any case, gives true.
                                abrechnungsEntfernung.setValue(Boolean.parseBoolean(ESMXML.XmlReadInnerXml(parser)));
                                parserstate = 6;
                            }
                            else if (tag.equals("Einstieg")) {
                                // Booking parts are joined in document order into one string for
                                // the second phase. Einstieg and Ausstieg are handled alike, and
                                // only the state value differs.
                                buchungen = buchungen +  ESMXML.XmlReadOuterXML(parser, SyteriaFactory.getInstance().getXmlSerializer());
                                parserstate = 7;
                            }
                            else if (tag.equals("Ausstieg")) {
                                buchungen = buchungen +  ESMXML.XmlReadOuterXML(parser, SyteriaFactory.getInstance().getXmlSerializer());
                                parserstate = 8;
                            }
                            else if(tag.equals("AuftragArt"))
                                parserstate = 9;
                            else
                                parserstate = 0;

                        }
                        else if ((event == XmlPullParser.TEXT)) {
                            // Each value is taken from the first TEXT event after its start tag.
                            // The state is then reset to 0, so later text chunks and text between
                            // elements are ignored.
                            if (parserstate == 2)
                                vorschau.setValue(Boolean.parseBoolean(parser.getText()));
                            else if (parserstate == 3) {
                                try {
                                    // A BestaetigenBis that fails to parse leaves bisZst at its
                                    // previous value and logs at LEVEL1. hstringzst is reused here
                                    // only for the trace line.
                                    bisZst.setTime(ESMFormat.parse(parser.getText()).getTime());
                                    hstringzst = parser.getText();
                                    logbuf.append("\n bisZst=").append(hstringzst).append("=>").append(ESMFormat.esmZeitDe(bisZst));
                                }
                                catch (ParseException e) {
                                    SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseASTAuftrag", ESMProtokoll.Kenn.PROG, "Exception in SyteriaVDVXML.XmlLeseASTAuftrag:", ESMProtokoll.Typ.FEHLER, 0, vdvServer, e);
                                }
                            }
                            else if (parserstate == 4)
                                maxBesetzung.setValue(Integer.parseInt(parser.getText()));
                            else if (parserstate == 5)
                                linienText.setValue(parser.getText());
                            else if (parserstate == 9)
                                auftragart.setValue(parser.getText());
                            parserstate = 0;
                        }
                        else
                            parserstate = 0;
                    }
                }
                catch (XmlPullParserException ex) {
                    // In this method a parse error during the loop is reported as FehlerXML and an
                    // IOException as Exception.
                    erg = XmlFehlerEnum.FehlerXML;
                    log.append(ESMFehler.write(mTAG, "XmlLeseASTAuftrag", erg.toString(), ex.toString(), "Fehler XML: " + ex.getMessage(), 101));
                }
                catch (IOException ex) {
                    erg = XmlFehlerEnum.Exception;
                    log.append(ESMFehler.write(mTAG, "XmlLeseASTAuftrag", erg.toString(), ex.toString(), "Fehler: " + ex.getMessage(), 101));
                }
            }
            catch (XmlPullParserException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "XmlLeseASTAuftrag", erg.toString(), ex.toString(), "Fehler XML: " + ex.getMessage(), 101));
            }
            finally {
                if (parser != null) {
                    try {
                        parser.setInput(null);
                    }
                    catch (XmlPullParserException e) {
                        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseASTAuftrag", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseASTAuftrag!", ESMProtokoll.Typ.FEHLER, 0, vdvServer, e);
                    }
                }
            }

            // The booking phase runs only when the first pass succeeded. If it fails, erg becomes
            // FehlerXML and its own error text is appended to log.
            if (erg == XmlFehlerEnum.ok_keinFehler) {
                StringBuilder einstiegerg = new StringBuilder();
                if (ESMXML.XmlLeseEinstiegAusstiegFolge(buchungen, xBuchungmap, logbuf, einstiegerg) != XmlFehlerEnum.ok_keinFehler) {
                    erg = XmlFehlerEnum.FehlerXML;
                    log.append(einstiegerg);
                }
            }
        }
        // The trace is written at LEVEL2 even for empty input or errors. The order ID it logs is
        // whatever auftragID holds, which is the caller's seed if no AuftragID was read.
        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL2, SyteriaVDVXML.class, "XmlLeseASTAuftrag", ESMProtokoll.Kenn.PROG, logbuf.toString(), ESMProtokoll.Typ.MELDUNG, auftragID.getValue(), vdvServer, null);

        return erg;
   }

    public static XmlFehlerEnum XmlLeseVDVASTHalt(String haltxml, ByRefInteger id, ByRefString bez, ByRefDouble longitude,
                                                  ByRefDouble latitude, ByRefBoolean istHaltestelle, ByRefString tarifzone,
                                                  ByRefObject<AstAdresse> zielAdresse,
                                                  StringBuilder sbLog) {
        // Resets every output first: an ID of -1, empty texts, 0.0 coordinates, and istHaltestelle
        // true. zielAdresse is set only when an Adresse element decides the outcome. Empty input
        // is an error here, unlike the request readers.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        id.setValue(-1);
        String ort = "";
        String strasse = "";
        String plz = "";
        int adresseid = 0;
        AstAdresse.Builder adrBuilder = null;
        bez.setValue("");
        longitude.setValue(0.0);
        latitude.setValue(0.0);
        istHaltestelle.setValue(true);
        tarifzone.setValue("");

        if (haltxml.length() > 0) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
            try {
                parser.setInput(new StringReader(haltxml));
                String tag = "";
                // mode says which field the next TEXT event fills: 1 HaltBez, 2 Ort, 3 PLZ, 4
                // Strasse, 5 Hausnummer, 6 Longitude, 7 Latitude and 8 TarifZone. Every start tag
                // first resets it to 0.
                int mode = 0;

                try {
                    for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            tag = parser.getName();
                            mode = 0;

                            // A Haltestelle sets the stop flag and takes its numeric HaltID
                            // attribute. An empty or missing HaltID leaves the ID at -1.
                            if (tag.equals("Haltestelle")) {
                                istHaltestelle.setValue(true);
                                if (parser.getAttributeCount() > 0) {
                                    Map<String, String> attrib = ESMFehler.getAttributes(parser);
                                    if (attrib.size() != 0 && attrib.containsKey("HaltID") && attrib.get("HaltID").length() > 0)
                                        id.setValue(Integer.parseInt(attrib.get("HaltID")));
                                }

                            }
                            else if (tag.equals("Adresse")) {
                                // An Adresse clears the stop flag and starts a fresh address
                                // builder. Any earlier builder is discarded, and AdresseID
                                // defaults to 0 when missing.
                                istHaltestelle.setValue(false);
                                adrBuilder = new AstAdresse.Builder();
                                Map<String, String> attrib = ESMFehler.getAttributes(parser);
                                if (attrib.size() > 0 && attrib.containsKey("AdresseID") && attrib.get("AdresseID").length() > 0)
                                    adresseid = Integer.parseInt(attrib.get("AdresseID"));
                            }

                            else if (tag.equals("HaltBez"))
                                mode = 1;
                            else if (tag.equals("Ort"))
                                mode = 2;
                            else if (tag.equals("PLZ"))
                                mode = 3;
                            else if (tag.equals("Strasse"))
                                mode = 4;
                            else if (tag.equals("Hausnummer"))
                                mode = 5;
                            else if (tag.equals("Longitude"))
                                mode = 6;
                            else if (tag.equals("Latitude"))
                                mode = 7;
                            else if (tag.equals("TarifZone"))
                                mode = 8;
                        }
                        else if ((event == XmlPullParser.TEXT)) {
                            switch (mode) {
                                case 1:
                                    bez.setValue(parser.getText());
                                    break;
                                case 2:
                                    ort = parser.getText();
                                    break;
                                case 3:
                                    plz = parser.getText();
                                    break;
                                case 4:
                                    strasse = parser.getText();
                                    break;
                                case 5:
                                    // Hausnummer is appended to the street with a space. Strasse
                                    // "Hauptstr." followed by Hausnummer "5" gives "Hauptstr. 5".
                                    // A later Strasse replaces the whole value, number included.
                                    strasse = strasse + " " + parser.getText();
                                    break;
                                case 6:
                                    // Coordinates arrive as long integers and are turned into
                                    // double values by Koord.GPS_Msec2GradDez. Text that is not a
                                    // valid long throws NumberFormatException.
                                    longitude.setValue(Koord.GPS_Msec2GradDez(Long.parseLong(parser.getText())));
                                    break;
                                case 7:
                                    latitude.setValue(Koord.GPS_Msec2GradDez(Long.parseLong(parser.getText())));
                                    break;
                                case 8:
                                    tarifzone.setValue(parser.getText());
                                    break;
                            }
                            // Only the first TEXT event after a start tag is used.
                            mode = 0;
                        }
                    }
                    // The address is built after the loop, and only when the stop flag is still
                    // false, that is, when no Haltestelle came after the last Adresse. trim
                    // removes the space left by a house number alone, so " 5" becomes "5".
                    if (!istHaltestelle.getValue()) {
                        adrBuilder.setOrt(ort.trim());
                        adrBuilder.setStrasse(strasse.trim());
                        adrBuilder.setPlz(plz.trim());
                        adrBuilder.setAdressePs(adresseid);
                        zielAdresse.setObject(adrBuilder.build());
                    }
                }
                catch (IOException ex) {
                    erg = XmlFehlerEnum.Exception;
                    sbLog.append(ESMFehler.write(mTAG, "XmlLeseVDVASTHalt", erg.toString(), ex.toString(), "Fehler; " + ex.getMessage(), 101));
                }
            }
            catch (XmlPullParserException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                sbLog.append(ESMFehler.write(mTAG, "XmlLeseVDVASTHalt", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
            }
            finally {
                if (parser != null) {
                    try {
                        parser.setInput(null);
                    }
                    catch (XmlPullParserException e) {
                        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseVDVASTHalt", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseVDVASTHalt!", ESMProtokoll.Typ.FEHLER, e);
                    }
                }
            }
        }
        else {
            // Empty input is reported as FehlerXML with the text "leerer XML-String".
            erg = XmlFehlerEnum.FehlerXML;
            sbLog.append(ESMFehler.write(mTAG, "XmlLeseVDVASTHalt", erg.toString(), "", "leerer XML-String", 101));
        }
        return erg;
    }

    public static XmlFehlerEnum xmlLeseAstAuftragListe(String infoXML,
                                                       List<String> auftragListe, StringBuilder log) {
        // Appends to auftragListe, in document order, the text of every ASTAuftrag and
        // ASTAuftragLoeschen element, as returned by ESMXML.XmlReadOuterXML. The list is not
        // cleared first, and there is no separate check for empty input. The entries can then go
        // to XmlLeseASTAuftrag or XmlLeseASTAuftragLoeschen.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;

        XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
        try {
            parser.setInput(new StringReader(infoXML));
            String tag = "";

            try {
                for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                        if (tag.equals("ASTAuftrag") ||
                                tag.equals("ASTAuftragLoeschen"))
                            auftragListe.add(ESMXML.XmlReadOuterXML(parser, SyteriaFactory.getInstance().getXmlSerializer()));
                    }
                }
            }
            catch (XmlPullParserException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "xmlLeseAstAuftragListe", erg.toString(), ex.toString(), "Fehler XML: " + ex.getMessage(), 101));
            }
            catch (IOException ex) {
                // An IOException is written to both the protocol and the caller's log, and
                // reported as FehlerXML.
                SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "xmlLeseAstAuftragListe", ESMProtokoll.Kenn.PROG, "Exception in SyteriaVDVXML.xmlLeseAstAuftragListe:", ESMProtokoll.Typ.FEHLER, ex);
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "xmlLeseAstAuftragListe", erg.toString(), ex.toString(), "Schreib-/ Lesefehler XML: " + ex.getMessage(), 101));
            }
        }
        catch (XmlPullParserException ex) {
            erg = XmlFehlerEnum.FehlerXML;
            log.append(ESMFehler.write(mTAG, "xmlLeseAstAuftragListe", erg.toString(), ex.toString(), "Fehler XML: " + ex.getMessage(), 101));
        }
        finally {
            if (parser != null) {
                try {
                    parser.setInput(null);
                }
                catch (XmlPullParserException e) {
                    SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "xmlLeseAstAuftragListe", ESMProtokoll.Kenn.PROG, "Fehler in xmlLeseAstAuftragListe!", ESMProtokoll.Typ.FEHLER, e);
                }
            }
        }
        return erg;
    }

    public static XmlFehlerEnum XmlLeseASTAuftragLoeschen(String infoXML,
                                                  AstAuftragLoeschen zielAuftragLoeschen) {
        // Returns ok_keinFehler in every case; read errors go only to the protocol. A caller must
        // therefore check the object's fields, such as an order ID of -1, to judge success. Empty
        // input leaves the object untouched.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        if (infoXML.length() > 0) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
            try {
                parser.setInput(new StringReader(infoXML));
                try {
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if ((event == XmlPullParser.START_TAG) && (parser.getName().equals("ASTAuftragLoeschen"))) {
                            // Each ASTAuftragLoeschen element overwrites the ID and time, so with
                            // several elements the last one wins.
                            zielAuftragLoeschen.setAuftragID(getAuftragIdFromAttributes(parser));
                            zielAuftragLoeschen.setZst(getZstFromAttributes(parser));
                        }
                    }
                } catch (IOException ex) {
                    SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,SyteriaVDVXML.class,"XmlLeseASTAuftragLoeschen", ESMProtokoll.Kenn.PROG,"Exception in SyteriaVDVXML.XmlLeseASTAuftragLoeschen:",ESMProtokoll.Typ.FEHLER, ex);
                }
            }
            catch (XmlPullParserException ex) {
                SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseASTAuftragLoeschen", ESMProtokoll.Kenn.PROG, "Exception in SyteriaVDVXML.XmlLeseASTAuftragLoeschen:", ESMProtokoll.Typ.FEHLER, ex);
            }
            finally {
                if (parser != null) {
                    try { parser.setInput(null);
                    } catch (XmlPullParserException e) { SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseASTAuftragLoeschen", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseASTAuftragLoeschen!", ESMProtokoll.Typ.FEHLER, e);
                    }
                }
            }
        }
        return erg;
    }

    /**
     * Returns the AuftragID attribute as an int, or -1 when it is missing, empty or not a number.
     * For example, "42" gives 42 and "12a" gives -1.
     */
    private static int getAuftragIdFromAttributes(XmlPullParser parser) {
        Map<String, String> attrib = ESMFehler.getAttributes(parser);
        String sAuftragID = attrib.get("AuftragID");
        if ((sAuftragID != null) && !sAuftragID.isEmpty()) {
            try{
                return(Integer.valueOf(sAuftragID));
            } catch (Exception ex) { return -1; }
        }
        return -1;
    }

    /**
     * Returns the parsed Zst attribute. A missing, empty or unparseable value gives
     * ESMFormat.defaultMinTime() instead.
     */
    private static Calendar getZstFromAttributes(XmlPullParser parser) {
        Map<String, String> attrib = ESMFehler.getAttributes(parser);
        String sZst = attrib.get("Zst");
        if ((sZst != null) && !sZst.isEmpty()) {
            try { return(ESMFormat.parse(sZst)); } catch (Exception ignored) {}
        }
        return(ESMFormat.defaultMinTime());
    }

    public static XmlFehlerEnum XmlLeseFZ(String infoXML, List<Fahrzeug> fzListe, String caller, StringBuilder log) {

        // Appends one Fahrzeug to fzListe for each FZ element, without clearing the list. The
        // device's own ID is fetched once. If that fails, the error is logged and no vehicle gets
        // its own-device flag set.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        GeraeteId eigeneID = null;
        try {
            eigeneID = ESMInit.getInstance().getGeraeteID();
        }
        catch (Exception e) {
            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseFZ", ESMProtokoll.Kenn.PROG, "Kann Aktuelle GeräteId nicht feststellen", ESMProtokoll.Typ.FEHLER, 0, caller, ESMProtokoll.Zustand.START, e);
        }
        Fahrzeug.Build fzBuilder = new Fahrzeug.Build();

        if (infoXML.length() > 0) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
            try {
                parser.setInput(new StringReader(infoXML));
                try {
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if (tag.equals("FZ")) {
                                // Each FZ start tag first resets the builder to defaults: ID -1,
                                // empty number and name, capacity -1, type ' ' and device "-".
                                // Attributes that are missing or empty keep these defaults.
                                fzBuilder.setFzPs(-1, caller);
                                fzBuilder.setFzNr("");
                                fzBuilder.setFzBez("");
                                fzBuilder.setFzKapaz(-1);
                                fzBuilder.setFzTyp(' ');
                                fzBuilder.setFzGeraeteID("-");

                                if (parser.getAttributeCount() > 0) {
                                    Map<String, String> attrib = ESMFehler.getAttributes(parser);
                                    // An empty attribute map skips the attribute reading, and the
                                    // vehicle is built from its defaults when its end tag arrives.
                                    if (attrib.size() == 0)
                                        continue;

                                    if (attrib.containsKey("ID")) {
                                        if (attrib.get("ID").length() > 0)
                                            fzBuilder.setFzPs(Integer.parseInt(attrib.get("ID")), caller);
                                    }

                                    if (attrib.containsKey("Nr")) {
                                        if (attrib.get("Nr").length() > 0)
                                            fzBuilder.setFzNr(attrib.get("Nr"));
                                    }

                                    if (attrib.containsKey("Bez")) {
                                        if (attrib.get("Bez").length() > 0)
                                            fzBuilder.setFzBez(attrib.get("Bez"));
                                    }

                                    if (attrib.containsKey("Kapaz")) {
                                        if (attrib.get("Kapaz").length() > 0)
                                            fzBuilder.setFzKapaz(Integer.parseInt(attrib.get("Kapaz")));
                                    }

                                    if (attrib.containsKey("Typ")) {
                                        if (attrib.get("Typ").length() > 0)
                                            fzBuilder.setFzTyp(attrib.get("Typ").charAt(0));
                                    }
                                    if (attrib.containsKey("GeraeteID")) {
                                        // A GeraeteID attribute is wrapped even when it is empty.
                                        // The own flag is true when it equals this device's ID
                                        // according to GeraeteId.equals.
                                        GeraeteId tmpGeraeteID = new GeraeteId(attrib.get("GeraeteID"));
                                        fzBuilder.setFzGeraeteID(tmpGeraeteID);
                                        if (eigeneID != null)
                                            fzBuilder.setOwn(eigeneID.equals(tmpGeraeteID));
                                    }
                                }
                            }
                        }
                        else if (event == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("FZ")) {
                                // The vehicle is built and added only at the FZ end tag, and a
                                // fresh builder is then used for the next vehicle.
                                fzListe.add(fzBuilder.build());
                                fzBuilder = new Fahrzeug.Build();
                            }
                        }

                    }
                }
                catch (XmlPullParserException ex) {
                    erg = XmlFehlerEnum.FehlerXML;
                    log.append(ESMFehler.write(mTAG, "XmlLeseFZ", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
                }
                catch (IOException ex) {
                    erg = XmlFehlerEnum.Exception;
                    log.append(ESMFehler.write(mTAG, "XmlLeseFZ", erg.toString(), ex.toString(), "Fehler: " + ex.getMessage(), 101));
                }
            }
            catch (XmlPullParserException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "XmlLeseFZ", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
            }
            finally {
                if (parser != null) {
                    try {
                        parser.setInput(null);
                    }
                    catch (XmlPullParserException e) {
                        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseFZ", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseFZ!", ESMProtokoll.Typ.FEHLER, e);
                    }
                }
            }
        }
        else {
            // Empty input is reported as FehlerXML with the text "leerer XML-String".
            erg = XmlFehlerEnum.FehlerXML;
            log.append(ESMFehler.write(mTAG, "XmlLeseFZ", erg.toString(), "", "leerer XML-String", 101));
        }

        return erg;
    }

    public static XmlFehlerEnum XmlLeseVermStatus(String infoXML, List<String> xStatusAuftragsliste, StringBuilder log) {

        // Appends the text of each StatusAuftrag element to the list, without clearing it first.
        // Each entry can be read on its own by XmlLeseStatusAuftrag. Empty input is reported as an
        // error.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        if (infoXML.length() > 0) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
            try {
                parser.setInput(new StringReader(infoXML));
                try {
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG && parser.getName().equals("StatusAuftrag"))
                            xStatusAuftragsliste.add(ESMXML.XmlReadOuterXML(parser, SyteriaFactory.getInstance().getXmlSerializer()));
                    }
                }
                catch (XmlPullParserException ex) {
                    erg = XmlFehlerEnum.FehlerXML;
                    log.append(ESMFehler.write(mTAG, "XmlLeseStatusAuftrag", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
                }
                catch (IOException ex) {
                    erg = XmlFehlerEnum.Exception;
                    log.append(ESMFehler.write(mTAG, "XmlLeseStatusAuftrag", erg.toString(), ex.toString(), "Fehler: " + ex.getMessage(), 101));
                }
            }
            catch (XmlPullParserException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "XmlLeseStatusAuftrag", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
            }
            finally {
                if (parser != null) {
                    try {
                        parser.setInput(null);
                    }
                    catch (XmlPullParserException e) {
                        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseVermStatus", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseVermStatus!", ESMProtokoll.Typ.FEHLER, e);
                    }
                }
            }
        }
        else {
            erg = XmlFehlerEnum.FehlerXML;
            log.append(ESMFehler.write(mTAG, "XmlLeseStatusAuftrag", erg.toString(), "", "leerer XML-String", 101));
        }

        return erg;
    }


    public static XmlFehlerEnum XmlLeseStatusAuftrag(String infoXML, ByRefInteger auftragID, ByRefInteger fzID,
                                                     ByRefString statusEigen, StringBuilder log) {
        // The outputs are not reset. An attribute that is missing or empty keeps the caller's
        // value, and when several StatusAuftrag elements appear, each attribute takes the value of
        // the last element that carries it.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        if (infoXML.length() > 0) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
            try {
                parser.setInput(new StringReader(infoXML));

                try {
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG && parser.getName().equals("StatusAuftrag")) {
                            if (parser.getAttributeCount() > 0) {
                                // An empty attribute map skips this element through continue.
                                Map<String, String> attrib = ESMFehler.getAttributes(parser);
                                if (attrib.size() == 0)
                                    continue;

                                if (attrib.containsKey("AuftragID")) {
                                    if (attrib.get("AuftragID").length() > 0)
                                        auftragID.setValue(Integer.parseInt(attrib.get("AuftragID")));
                                }

                                if (attrib.containsKey("FZID")) {
                                    if (attrib.get("FZID").length() > 0)
                                        fzID.setValue(Integer.parseInt(attrib.get("FZID")));
                                }

                                if (attrib.containsKey("UeberStatus")) {
                                    if (attrib.get("UeberStatus").length() > 0)
                                        statusEigen.setValue(attrib.get("UeberStatus"));
                                }
                            }

                        }
                    }
                }
                catch (XmlPullParserException ex) {
                    erg = XmlFehlerEnum.FehlerXML;
                    log.append(ESMFehler.write(mTAG, "XmlLeseStatusAuftrag", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
                }
                catch (IOException ex) {
                    erg = XmlFehlerEnum.Exception;
                    log.append(ESMFehler.write(mTAG, "XmlLeseStatusAuftrag", erg.toString(), ex.toString(), "Fehler: " + ex.getMessage(), 101));
                }
            }
            catch (XmlPullParserException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "XmlLeseStatusAuftrag", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
            }
            finally {
                if (parser != null) {
                    try {
                        parser.setInput(null);
                    }
                    catch (XmlPullParserException e) {
                        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseStatusAuftrag", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseStatusAuftrag!", ESMProtokoll.Typ.FEHLER, e);
                    }
                }
            }
        }
        else {
            erg = XmlFehlerEnum.FehlerXML;
            log.append(ESMFehler.write(mTAG, "XmlLeseStatusAuftrag", erg.toString(), "", "leerer XML-String", 101));
        }

        return erg;
    }

    public static XmlFehlerEnum XmlLeseVDVASTAbrechnung(String infoXML, ByRefInteger auftragID,
                                                        Calendar zst, ByRefInteger fahrzeugID, ByRefString artMW,
                                                        ByRefDouble messwert, List<String> xBuchungRueckliste, ByRefString quittung,
                                                        StringBuilder log) {
        // Resets the outputs: an ID of -1, the current time, empty texts and a measured value of
        // -1.0. fahrzeugID is not reset, so it keeps the caller's value when ASTFahrzeugID is
        // missing.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        auftragID.setValue(-1);
        zst.setTime(new Date());
        artMW.setValue("");
        messwert.setValue(-1.0);
        quittung.setValue("");

        // The booking-reply list is cleared, so only this document's BuchungRueck elements end up
        // in it.
        xBuchungRueckliste.clear();

        if (infoXML.length() > 0) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
            try {
                parser.setInput(new StringReader(infoXML));
                try {
                    // feld says which field the next TEXT event fills: 1 vehicle ID, 2 or 3
                    // measured value, and 0 or 4 nothing. Every start tag first resets it to 0.
                    int feld = 0;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            feld = 0;
                            String tag = parser.getName();
                            if (tag.equals("ASTAbrechnung")) {
                                if (parser.getAttributeCount() > 0) {
                                    Map<String, String> attrib = ESMFehler.getAttributes(parser);
                                    if (attrib.size() == 0)
                                        continue;

                                    if (attrib.containsKey("AuftragID")) {
                                        if (attrib.get("AuftragID").length() > 0)
                                            auftragID.setValue(Integer.parseInt(attrib.get("AuftragID")));
                                    }
                                    if (attrib.containsKey("Zst")) {
                                        if (attrib.get("Zst").length() > 0) {
                                            try {
                                                // A Zst that fails to parse is logged at LEVEL1 and
                                                // leaves zst at the current time set above.
                                                zst.setTime(ESMFormat.parse(attrib.get("Zst")).getTime());
                                            }
                                            catch (ParseException e) {
                                                SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseVDVASTAbrechnung", ESMProtokoll.Kenn.PROG, "Exception in SyteriaVDVXML.XmlLeseVDVASTAbrechnung:", ESMProtokoll.Typ.FEHLER, e);
                                            }
                                        }
                                    }
                                }
                            }
                            else if (tag.equals("ASTFahrzeugID"))
                                feld = 1;
                            else if (tag.equals("Taxameter")) {
                                feld = 2;
                                // artMW gets the full element name "Taxameter" or "Wegstrecke",
                                // not the single-letter code that XmlVDVASTAbrechnung takes.
                                artMW.setValue(tag);
                            }
                            else if (tag.equals("Wegstrecke")) {
                                feld = 3;
                                artMW.setValue(tag);
                            }
                            else if (tag.equals("BuchungRueck")) {
                                feld = 4;
                                // Each BuchungRueck element is kept as text, and
                                // XmlLeseVDVBuchungRueck can read each one.
                                xBuchungRueckliste.add(ESMXML.XmlReadOuterXML(parser, SyteriaFactory.getInstance().getXmlSerializer()));
                            }
                            else if (tag.equals("Quittung")) {
                                // quittung receives the text of the whole Quittung element. When
                                // several appear, the last one wins.
                                quittung.setValue(ESMXML.XmlReadOuterXML(parser, SyteriaFactory.getInstance().getXmlSerializer()));
                            }
                        }
                        else if (event == XmlPullParser.TEXT) {
                            switch (feld) {
                                case 0:
                                    break;
                                case 1:
                                    fahrzeugID.setValue(Integer.parseInt(parser.getText()));
                                    break;
                                case 2:
                                case 3:
                                    // Taxameter and Wegstrecke both fill the same messwert, so
                                    // when both are present the later one wins. Text that is not a
                                    // number throws NumberFormatException.
                                    messwert.setValue(Double.parseDouble(parser.getText()));
                                    break;
                            }
                            // Only the first TEXT event after a start tag is used.
                            feld = 0;
                        }
                    }
                }
                catch (IOException ex) {
                    erg = XmlFehlerEnum.Exception;
                    log.append(ESMFehler.write(mTAG, "XmlLeseVDVASTAbrechnung", erg.toString(), ex.toString(), "InternalServerError" + ex.getMessage(), 101));
                }
            }
            catch (XmlPullParserException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "XmlLeseVDVASTAbrechnung", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
            }
            finally {
                if (parser != null) {
                    try {
                        parser.setInput(null);
                    }
                    catch (XmlPullParserException e) {
                        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseVDVASTAbrechnung", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseVDVASTAbrechnung!", ESMProtokoll.Typ.FEHLER, e);
                    }
                }

            }
        }

        else {
            erg = XmlFehlerEnum.FehlerXML;
            log.append(ESMFehler.write(mTAG, "XmlLeseVDVASTAbrechnung", erg.toString(), "", "leerer XML-String", 101));
        }
        return erg;
    }

    public static XmlFehlerEnum XmlLeseVDVBuchungRueck(String infoXML, ByRefInteger buchungsID,
                                                       ByRefString nachricht, List<String> fgListe, StringBuilder log) {
        // Sets buchungsID to -1 and clears fgListe. nachricht is not reset, so it keeps the
        // caller's value when no NachrichtRueck element is present.
        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        buchungsID.setValue(-1);
        fgListe.clear();

        if (infoXML.length() > 0) {
            XmlPullParser parser = SyteriaFactory.getInstance().getXmlPullParser();
            try {
                parser.setInput(new StringReader(infoXML));
                try {
                    boolean fgtextwar = false;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            fgtextwar = false;
                            String tag = parser.getName();
                            if (tag.equals("BuchungRueck")) {
                                if (parser.getAttributeCount() > 0) {
                                    Map<String, String> attrib = ESMFehler.getAttributes(parser);
                                    // A missing or empty BuchungsID leaves -1. Text that is not a
                                    // number throws NumberFormatException.
                                    if (attrib.size() != 0 && attrib.containsKey("BuchungsID") && attrib.get("BuchungsID").length() > 0)
                                        buchungsID.setValue(Integer.parseInt(attrib.get("BuchungsID")));
                                }
                            }
                            else if (tag.equals("Fahrkarte"))
                                fgListe.add( ESMXML.XmlReadOuterXML(parser, SyteriaFactory.getInstance().getXmlSerializer()));
                            else if (tag.equals("NachrichtRueck"))
                                fgtextwar = true;
                        }
                        else if (event == XmlPullParser.TEXT) {
                            // Only the first TEXT event after a NachrichtRueck start tag is taken
                            // as the message; any start tag or the next text clears the flag.
                            if (fgtextwar)
                                nachricht.setValue(parser.getText());
                            fgtextwar = false;
                        }

                    }
                }
                catch (IOException ex) {
                    erg = XmlFehlerEnum.Exception;
                    log.append(ESMFehler.write(mTAG, "XmlLeseVDVBuchungRueck", erg.toString(), ex.toString(), "Fehler; " + ex.getMessage(), 101));
                }
            }
            catch (XmlPullParserException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "XmlLeseVDVBuchungRueck", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
            }
            finally {
                if (parser != null) {
                    try {
                        parser.setInput(null);
                    }
                    catch (XmlPullParserException e) {
                        SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, SyteriaVDVXML.class, "XmlLeseVDVBuchungRueck", ESMProtokoll.Kenn.PROG, "Fehler in XmlLeseVDVBuchungRueck!", ESMProtokoll.Typ.FEHLER, e);
                    }
                }
            }

        }
        else {
            erg = XmlFehlerEnum.FehlerXML;
            log.append(ESMFehler.write(mTAG, "XmlLeseVDVBuchungRueck", erg.toString(), "", "leerer XML-String", 101));
        }
        return erg;
    }

    /**
     * Walks all tags with SyteriaXmlParser and skips unknown ones. It stops at the first error or
     * when nextTag no longer returns a tag. IstFahrt opens a new trip and IstHalt a new halt. Each
     * open builder is flushed into its parent when the next sibling starts, and the last ones are
     * flushed in finally.
     */
    public static XmlFehlerEnum xmlAUSNachricht(String infoXML, AusNachricht.Builder ausNachrichtBuilder, StringBuilder log) {

        XmlFehlerEnum erg = XmlFehlerEnum.ok_keinFehler;
        // Counts the HinweisText elements of the current halt. The first one becomes the hint, and
        // any later ones go to addfahrgastdaten. For example, three texts give one hint and two
        // entries. It is reset at each IstHalt.
        int aktHinweisIndex = 0;

        if (infoXML.length() > 0) {
            SyteriaXmlParser parser = null;
            AusIstFahrt.Builder aktIstFahrtBuilder = null;
            AusIstHalt.Builder aktIstHaltBuilder = null;
            try {
                parser = new SyteriaXmlParser(infoXML);
                XmlReadTag xReadTag = parser.nextTag();
                // Alle Tags nacheinander auslesen, nicht aufgefuehrte Tags werden uebergangen
                while (erg == XmlFehlerEnum.ok_keinFehler && xReadTag.getResult() == XmlReadTag.Result.TAG) {
                    String tag = xReadTag.getTagName();
                    if (tag.equals("AUSNachricht")) {
                        // AboID is taken only when the whole value is made of digits, so "12a" or
                        // an empty value is ignored.
                        String tmpValue = (String) xReadTag.getAttributes().get("AboID");
                        if (tmpValue != null && tmpValue.matches("\\d+"))
                           ausNachrichtBuilder.setAboId(Long.parseLong(tmpValue));
                    }
                    else if (tag.equals("IstFahrt")) {
                        // The open halt has to be added to the open trip before that trip is
                        // built. The other order would leave the last halt out of the finished
                        // trip.
                        if (aktIstHaltBuilder != null && aktIstFahrtBuilder != null)
                            aktIstFahrtBuilder.add(aktIstHaltBuilder.build());
                        aktIstHaltBuilder = null;
                        if (aktIstFahrtBuilder != null)
                            ausNachrichtBuilder.add(aktIstFahrtBuilder.build());
                        aktIstFahrtBuilder = new AusIstFahrt.Builder();
                    }
                    else if (tag.equals("LinienID"))
                        aktIstFahrtBuilder.setLinieId(parser.tagValue());
                    else if (tag.equals("RichtungsID"))
                        aktIstFahrtBuilder.setRichtungId(parser.tagValue());
                    else if (tag.equals("FahrtBezeichner"))
                        aktIstFahrtBuilder.setFahrtBezeichner(parser.tagValue());
                    else if (tag.equals("Betriebstag")) {
                        try {
                            // A date that fails to parse sets FehlerXML. The while condition then
                            // ends the loop, and the builders are still flushed in finally.
                            aktIstFahrtBuilder.setBetriebstag(ESMFormat.parse(parser.tagValue()));
                        } catch (ParseException e) {
                            erg = XmlFehlerEnum.FehlerXML;
                            log.append(ESMFehler.write(mTAG, "xmlAUSNachricht", erg.toString(), e.toString(), "FehlerXML: " + e.getMessage(), 101));
                        }
                    }

                    else if (tag.equals("IstHalt")) {
                        // The previous halt is added to the current trip before a new halt starts.
                        if (aktIstHaltBuilder != null)
                            aktIstFahrtBuilder.add(aktIstHaltBuilder.build());
                        aktIstHaltBuilder = new AusIstHalt.Builder();
                        aktHinweisIndex = 0;
                    }
                    else if (tag.equals("HaltID")) aktIstHaltBuilder.setHaltId(parser.tagValue());
                    else if (tag.equals("Abfahrtszeit")) {
                        try {
                            aktIstHaltBuilder.setAbfahrtzeit(ESMFormat.parse(parser.tagValue()));
                        } catch (ParseException e) {
                            erg = XmlFehlerEnum.FehlerXML;
                            log.append(ESMFehler.write(mTAG, "xmlAUSNachricht", erg.toString(), e.toString(), "FehlerXML: " + e.getMessage(), 101));
                        }
                    }
                    else if (tag.equals("Ankunftszeit")) {
                        try {
                            aktIstHaltBuilder.setAnkunftzeit(ESMFormat.parse(parser.tagValue()));
                        } catch (ParseException e) {
                            erg = XmlFehlerEnum.FehlerXML;
                            log.append(ESMFehler.write(mTAG, "xmlAUSNachricht", erg.toString(), e.toString(), "FehlerXML: " + e.getMessage(), 101));
                        }
                    }
                    else if (tag.equals("Durchfahrt")) aktIstHaltBuilder.setDurchfahrt(Boolean.parseBoolean(parser.tagValue()));
                    else if (tag.equals("HinweisText")) {
                        // The counter goes up after each HinweisText, so only the first one
                        // reaches setHinweis.
                        if (aktHinweisIndex == 0)
                            aktIstHaltBuilder.setHinweis(parser.tagValue());
                        else
                            aktIstHaltBuilder.addfahrgastdaten(parser.tagValue());
                        aktHinweisIndex++;
                    }
                    // Reading ends when nextTag returns anything other than a tag result.
                    xReadTag = parser.nextTag();
                }
            }
            catch (IOException ex) {
                erg = XmlFehlerEnum.Exception;
                log.append(ESMFehler.write(mTAG, "xmlAUSNachricht", erg.toString(), ex.toString(), "Fehler; " + ex.getMessage(), 101));
            }
            catch (XmlPullParserException ex) {
                erg = XmlFehlerEnum.FehlerXML;
                log.append(ESMFehler.write(mTAG, "xmlAUSNachricht", erg.toString(), ex.toString(), "FehlerXML: " + ex.getMessage(), 101));
            }
            finally {
                // The parser is closed before the last builders are flushed. Trips and halts read
                // before an error are therefore still added to ausNachrichtBuilder, and the caller
                // has to check erg.
                if (parser != null)
                    parser.close();

                if (aktIstHaltBuilder != null && aktIstFahrtBuilder != null)
                    aktIstFahrtBuilder.add(aktIstHaltBuilder.build());

                if (aktIstFahrtBuilder != null)
                    ausNachrichtBuilder.add(aktIstFahrtBuilder.build());

            }
        }
        return erg;
    }

    private static void analysierehinweistext(String hinweisText) {

    }
}
