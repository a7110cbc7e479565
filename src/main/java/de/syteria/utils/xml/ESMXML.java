/*
 * Static helpers that walk XML strings with an XmlPullParser from SyteriaFactory and turn them
 * into booking, stop and ticket objects. Problems are reported as an XmlFehlerEnum result, with
 * error XML appended to a StringBuilder the caller supplies. XmlLeseEinstiegAusstiegFolge scans
 * boarding and alighting elements, keeping the current field values in locals and a small state
 * number that says whose text comes next, and creates or updates VDVBuchung entries in the
 * caller's map at each closing tag. For ticket and stop elements it hands the same parser to
 * XmlReadOuterXML or XmlReadInnerXml, which consume events up to that element's closing tag and
 * re-serialize them, so the outer loop resumes after the element. xmlLeseVDVFahrkarte fills an
 * AstFahrkarte in the same state-number style, and XmlLeseVDVASTHalt copies stop fields read by
 * SyteriaVDVXML into an AstHalt.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.XmlFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.AstAdresse;
import de.syteria.utils.esmobjects.AstFahrkarte;
import de.syteria.utils.esmobjects.AstHalt;
import de.syteria.utils.esmobjects.VDVBuchung;
import de.syteria.utils.init.SyteriaFactory;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ESMXML {

    /**
     * Prefix for log and error entries, built once from the factory's TAG when the class loads.
     */
    private static final String mTAG = SyteriaFactory.getInstance().TAG() + "_SyteriaVDVXML";

    /**
     * Parses the whole string in one pass and returns ok_keinFehler, FehlerXML for an empty string
     * or malformed XML, or Exception for an I/O failure. On error the reason is appended to
     * fehlerXml, and bookings stored before the failure stay in the map. Trace lines about booking
     * IDs and times go to sb. A non-numeric BuchungsID raises NumberFormatException out of the
     * method, since only parser and I/O exceptions are caught.
     */
    public static XmlFehlerEnum XmlLeseEinstiegAusstiegFolge(String xml, Map<String, VDVBuchung> buchungen
            , StringBuffer sb, StringBuilder fehlerXml
    ){
        XmlFehlerEnum fehler = XmlFehlerEnum.ok_keinFehler;
        // Holds the ID of the most recent Einstieg or Ausstieg carrying a BuchungsID; it is never
        // cleared, so an element without the attribute reuses the previous ID, or -1 if none came
        // yet.
        int buchungsID = -1;
        String hpktHpSt = "";
        String fahrgastName = "";
        String buchart = "";
        String nachricht = "";
        String zubringerTxt = "";
        String abbringerTxt = "";
        String fahrgastTel = "";
        // One time value serves both the Einstiegszeit and Ausstiegszeit texts; whichever was read
        // last is passed on at the closing tag.
        Calendar ausstZeit = ESMFormat.defaultMinTime();
        // Counts every ASTHalt element in the whole document and is never reset, so the third stop
        // element overall yields 3 even if it belongs to the second booking.
        int haltZaehler = 0;
        // Collects the serialized ticket elements for the current Einstieg; it is replaced with a
        // fresh list after each booking is built, so a stored list is not filled further.
        List<String> fahrkarten = new ArrayList<>();

        if (xml.isEmpty()) {
            fehler = XmlFehlerEnum.FehlerXML;
            fehlerXml.append(
                    ESMFehler.write(
                            mTAG
                            , "XmlLeseEinstiegAusstiegFolge"
                            , fehler.toString()
                            , ""
                            , "leerer XML-String"
                            , 101
                    )
            );
            return fehler;
        }

        XmlPullParser xpp = null;
        try {
            xpp = SyteriaFactory.getInstance().getXmlPullParser();

            xpp.setInput(new StringReader(xml));
            int nCase = -1; // -1=initial, 1=Einstieg, 2=Fahrgast, 3=Fahrkarte, 4=ASTHalt, 5=Einstiegszeit
            int nEvent = xpp.next();
            while (nEvent != XmlPullParser.END_DOCUMENT) {
                if (nEvent == XmlPullParser.START_TAG) {
                    Map<String, String> attr;
                    String tagName = xpp.getName();

                    if (tagName.equals("Einstieg")) {
                        if (xpp.getAttributeCount() > 0) {
                            attr = ESMFehler.getAttributes(xpp);
                            if (!attr.isEmpty() && attr.containsKey("BuchungsID")) {
                                String sBuchungsID = attr.get("BuchungsID");
                                if (sBuchungsID.length() > 0) {
                                    buchungsID = Integer.parseInt(sBuchungsID);

                                    sb.append("\n\t").append("BuchungsID").append(" Einstieg=").append(buchungsID);
                                    // A new Einstieg with an ID clears the text fields and the
                                    // time so values from the previous booking are not reused; the
                                    // ticket list is reset elsewhere, at the closing tag, and the
                                    // stop counter not at all.
                                    ausstZeit = ESMFormat.defaultMinTime();
                                    hpktHpSt = "";
                                    fahrgastName = "";
                                    buchart = "";
                                    nachricht = "";
                                    zubringerTxt = "";
                                    abbringerTxt = "";
                                    fahrgastTel = "";
                                }
                            }
                        }
                        // The state is set even without a usable ID; case 1 has no text branch
                        // below, so the Einstieg element's own text is ignored.
                        nCase = 1;
                    } else if (tagName.equals("Fahrgast")) {
                        nCase = 2;
                    } else if (tagName.equals("Fahrkarte")) {
                        // XmlReadOuterXML consumes the parser up to and including the matching
                        // closing Fahrkarte tag, so the element's children never reach this loop
                        // and the next event read is whatever follows the element.
                        String fk = XmlReadOuterXML(xpp, SyteriaFactory.getInstance().getXmlSerializer());
                        fahrkarten.add(fk);
                        nCase = 3;
                    } else if (tagName.equals("ASTHalt")) {
                        // XmlReadInnerXml likewise advances the parser past the closing ASTHalt
                        // tag, returning only the children's markup and text without the ASTHalt
                        // tags themselves.
                        hpktHpSt = XmlReadInnerXml(xpp);
                        haltZaehler++;
                        nCase = 4;
                    } else if (tagName.equals("Einstiegszeit")) {
                        nCase = 5;
                    } else if (tagName.equals("ZubringerText")) {
                        nCase = 6;
                    } else if (tagName.equals("Nachricht")) {
                        nCase = 7;
                    } else if (tagName.equals("Buchart")) {
                        nCase = 8;
                    } else if (tagName.equals("FahrgastTelefon")) {
                        nCase = 9;
                    } else if (tagName.equals("Ausstieg")) {
                        // Unlike Einstieg, an Ausstieg start does not clear the collected fields,
                        // so a value absent inside it keeps what an earlier element set.
                        if (xpp.getAttributeCount() > 0) {
                            attr = ESMFehler.getAttributes(xpp);
                            if (attr.size() != 0 && attr.containsKey("BuchungsID") && attr.get("BuchungsID").length() > 0) {
                                String sBuchungsID = attr.get("BuchungsID");
                                buchungsID = Integer.parseInt(sBuchungsID);
                                sb.append("\n\t").append("BuchungsID").append(" Ausstieg=").append(buchungsID);
                            }
                        }
                        nCase = 11;
                    } else if (tagName.equals("Ausstiegszeit")) {
                        nCase = 12;
                    } else if (tagName.equals("AbbringerText")) {
                        nCase = 13;
                    } else {
                        // Any other tag drops the state, so text inside unknown elements is not
                        // taken for the previous field.
                        nCase = -1;
                    }
                } else if (nEvent == XmlPullParser.TEXT) {

                    // Text is stored as the parser delivers it, without trimming, so surrounding
                    // whitespace stays in names, messages and phone numbers.
                    if (nCase == 2) {
                        fahrgastName = xpp.getText();
                    } else if (nCase == 5) {
                        try {
                            // A time that fails to parse is logged and leaves ausstZeit at its
                            // previous value, and no trace line is written.
                            ausstZeit = ESMFormat.parse(xpp.getText());
                            sb.append("\n Ausst. hpktZst=")
                                    .append(xpp.getText())
                                    .append("=>")
                                    .append(ESMFormat.esmZeitDe(ausstZeit));
                        } catch (ParseException e) {
                            SyteriaFactory.getInstance().getProtokoll().write(
                                    ESMProtokoll.Stufe.IMMER
                                    , SyteriaVDVXML.class
                                    , "XmlLeseEinstiegAusstiegFolge"
                                    , ESMProtokoll.Kenn.PROG
                                    , "Exception in SyteriaVDVXML.XmlLeseEinstiegAusstiegFolge:"
                                    , ESMProtokoll.Typ.FEHLER
                                    , e
                            );
                        }
                    } else if (nCase == 6) {
                        zubringerTxt = xpp.getText();
                    } else if (nCase == 7) {
                        nachricht = xpp.getText();
                    } else if (nCase == 8) {
                        buchart = xpp.getText();
                    } else if (nCase == 9) {
                        fahrgastTel = xpp.getText();
                    } else if (nCase == 12) {
                        try {
                            // Same handling as the time above: a parsed value overwrites the
                            // shared time, and a parse failure only logs.
                            ausstZeit = ESMFormat.parse(xpp.getText());
                            sb.append("\n Einst. hpktZst=")
                                    .append(xpp.getText())
                                    .append("=>")
                                    .append(ESMFormat.esmZeitDe(ausstZeit));
                        } catch (ParseException e) {
                            SyteriaFactory.getInstance().getProtokoll().write(
                                    ESMProtokoll.Stufe.IMMER
                                    , SyteriaVDVXML.class
                                    , "XmlLeseEinstiegAusstiegFolge"
                                    , ESMProtokoll.Kenn.PROG
                                    , "Exception in SyteriaVDVXML.XmlLeseEinstiegAusstiegFolge:"
                                    , ESMProtokoll.Typ.FEHLER
                                    , e
                            );
                        }
                    } else if (nCase == 13) {
                        abbringerTxt = xpp.getText();
                    }
                    // each text is read only once
                    nCase = -1;
                }


                if (nEvent == XmlPullParser.END_TAG) {
                    String tagname = xpp.getName();
                    // At the end of an Ausstieg the stored booking whose key equals the current ID
                    // as text is updated in place; at most one entry can match, and if none does
                    // nothing happens and no error is reported.
                    if (tagname.equals("Ausstieg")) {
                        Iterator<String> it = buchungen.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            if (key.equals(Integer.toString(buchungsID))) {
                                VDVBuchung vb = buchungen.get(key);
                                vb.Ausstieg(hpktHpSt, ausstZeit, haltZaehler, abbringerTxt);
                            }
                        }
                    } else if (tagname.equals("Einstieg")) {
                        // At the end of an Einstieg a booking is built from the values gathered so
                        // far and stored under the ID as text; an existing entry with the same ID
                        // is replaced, and with no ID seen yet the key is "-1".
                        VDVBuchung vb = new VDVBuchung(fahrgastName, fahrkarten, hpktHpSt, ausstZeit, haltZaehler, nachricht, zubringerTxt, buchart, fahrgastTel);
                        buchungen.put(Integer.toString(buchungsID), vb);
                        fahrkarten = new ArrayList<>();// make new list for next iteration
                    }
                }
                nEvent = xpp.next();

            }
        } catch (IOException e) {
            // I/O and parse failures end the loop; the method still returns normally with the
            // error code, and the finally block runs either way.
            fehler = XmlFehlerEnum.Exception;
            fehlerXml.append(
                    ESMFehler.write(
                            mTAG
                            , "XmlLeseEinstiegAusstiegFolge"
                            , fehler.toString()
                            , e.toString()
                            , "Fehler: " + e.getMessage()
                            , 101
                    )
            );
        } catch (XmlPullParserException e) {
            fehler = XmlFehlerEnum.FehlerXML;
            fehlerXml.append(
                    ESMFehler.write(
                            mTAG
                            , "XmlLeseEinstiegAusstiegFolge"
                            , fehler.toString()
                            , e.toString()
                            , "Fehler XML: " + e.getMessage()
                            , 101
                    )
            );
        } finally {
            if (xpp != null) {
                try {
                    // Setting the input to null detaches the parsed string from the parser; a
                    // failure here is only logged and does not change the returned code.
                    xpp.setInput(null);
                } catch (XmlPullParserException ex) {
                    SyteriaFactory.getInstance().getProtokoll().write(
                            ESMProtokoll.Stufe.LEVEL1
                            , SyteriaVDVXML.class
                            , "XmlLeseEinstiegAusstiegFolge"
                            , ESMProtokoll.Kenn.PROG
                            , "Fehler in XmlLeseEinstiegAusstiegFolge!"
                            , ESMProtokoll.Typ.FEHLER
                            , ex
                    );
                }
            }
        }
        return fehler;
    }

    /**
     * Copies each attribute of the parser's current start tag onto the serializer's open tag with
     * no namespace and a trimmed value, e.g. name=" A " becomes name="A". A failure on one
     * attribute is logged and the loop moves on to the rest. Must be called right after
     * serializer.startTag and before any text or child is written.
     */
    public static void uebertrageXmlAttributeWennVorhanden(XmlPullParser xpp, XmlSerializer serializer){
        int attrCount = xpp.getAttributeCount();
        if(attrCount >0){
            String ns = null;
            for(int i=0; i<attrCount; i++) {
                try {
                    serializer.attribute(ns,xpp.getAttributeName(i), xpp.getAttributeValue(i).trim());
                }catch(Exception e){
                    SyteriaLogger.getLogger().w(mTAG + "uebertrageXmlAttributeWennVorhanden",e);
                }
            }
        }
    }

    /**
     * Precondition: the parser sits on a START_TAG. Re-serializes that element, its attributes and
     * everything inside it into a standalone string, leaving the parser on the element's closing
     * tag. Returns "XML-Fehler" if the document ends first or any exception occurs. The given
     * serializer is pointed at a fresh StringWriter, so its earlier output target is no longer
     * written.
     */
    public static String XmlReadOuterXML(XmlPullParser xpp, XmlSerializer serializer) {
        String erg = "XML-Fehler";
        String Schluessel = xpp.getName();
        StringWriter erg2 = new StringWriter();
        try {
            serializer.setOutput(erg2);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, Schluessel);
            uebertrageXmlAttributeWennVorhanden(xpp,serializer);

            boolean bError = false;
            try {

                // Depth of open elements named like the start element; nested namesakes raise it
                // so only the matching close ends the copy. For <K><K/></K>: the inner start makes
                // 2, the inner end brings it back to 1, and the outer end stops the loop.
                int dp = 1;
                while (!bError) {
                    int nEvent = xpp.next();

                    if (nEvent == XmlPullParser.END_DOCUMENT) {
                        SyteriaLogger.getLogger().w(mTAG + ".XmlReadOuterXML", "Fehler: Dokument-Ende erreicht ohne den gesuchten Start-Tag zu finden!");
                        // Returning here skips endDocument, so the caller gets the error marker
                        // rather than a partial fragment.
                        return erg;
                    } else {
                        String xppname = xpp.getName();
                        if (nEvent == XmlPullParser.START_TAG) {
                            serializer.startTag(null, xppname);
                            if (xppname.equals(Schluessel))
                                dp++;
                            uebertrageXmlAttributeWennVorhanden(xpp,serializer);
                        } else if (nEvent == XmlPullParser.TEXT)
                            serializer.text(xpp.getText());
                        else if (nEvent == XmlPullParser.END_TAG) {
                            // The closing tag is written even when it ends the loop, so the outer
                            // element is closed in the output.
                            if (xppname.equals(Schluessel))
                                if (dp == 1)
                                    bError = true;
                                else
                                    dp--;
                            serializer.endTag(null, xppname);
                        }
                    }
                }

                // endDocument closes any tags still open and flushes to the StringWriter before
                // its text is taken.
                serializer.endDocument();

                erg = ESMFehler.removeXmlEncoding(erg2.toString());

            } catch (IOException e) {
                SyteriaLogger.getLogger().w(mTAG + ".XmlReadOuterXML", e);
            } catch (XmlPullParserException e) {
                SyteriaLogger.getLogger().w(mTAG + ".XmlReadOuterXML", e);
            }

        } catch (Exception e) {
            SyteriaLogger.getLogger().w(mTAG + ".XmlReadOuterXML",e);
        }
        return erg;
    }

    /**
     * Precondition: the parser sits on a START_TAG. Serializes only what lies between that tag and
     * the first closing tag with the same name, dropping the element's own tags; e.g.
     * <ASTHalt><Name>X</Name></ASTHalt> yields the serialized <Name>X</Name>. It keeps no depth
     * count, so the first closing tag with that name ends the copy, even one of a nested element.
     * It uses its own serializer from the factory.
     */
    public static String XmlReadInnerXml(XmlPullParser xpp) {// Parser in Tag-Ebene; gesucht wird dessen Inhalt
        String erg = "XML-Fehler";
        String Schluessel = xpp.getName();
        XmlSerializer xs = SyteriaFactory.getInstance().getXmlSerializer();

        StringWriter erg2 = new StringWriter();
        try {
            xs.setOutput(erg2);
            xs.startDocument("UTF-8", null);

            boolean bError = false;
            try {
                while (!bError) {
                    int nEvent = xpp.next();

                    if (nEvent != XmlPullParser.END_DOCUMENT) {
                        String xppname = xpp.getName();
                        if (nEvent == XmlPullParser.START_TAG) {
                            xs.startTag(null, xpp.getName());
                            uebertrageXmlAttributeWennVorhanden(xpp,xs);
                        } else if (nEvent == XmlPullParser.TEXT)
                            xs.text(xpp.getText());
                        else if (nEvent == XmlPullParser.END_TAG) {
                            // The element's own closing tag is not written, so the result holds
                            // its content only.
                            if (xppname.equals(Schluessel))
                                bError = true;
                            else
                                xs.endTag(null, xppname);
                        }
                    }
                }

                xs.endDocument();

                erg = ESMFehler.removeXmlEncoding(erg2.toString());

            } catch (IOException e) {
                // result stays "XML-Fehler"
                SyteriaLogger.getLogger().w(mTAG + ".XmlReadInnerXml", e);
            } catch (XmlPullParserException e) {
                // result stays "XML-Fehler"
                SyteriaLogger.getLogger().w(mTAG + ".XmlReadInnerXml", e);
            }

        } catch (Exception e) {
            // result stays "XML-Fehler"
            SyteriaLogger.getLogger().w(mTAG + ".XmlReadInnerXml", e);
        }
        return erg;
    }

    /**
     * Delegates parsing to SyteriaVDVXML.XmlLeseVDVASTHalt through by-reference holders, then
     * copies the holders into halt whatever error code comes back; a holder left untouched passes
     * its start value, such as -1 for the stop ID or 0.0 for the coordinates. The stop ID goes to
     * the nested AstHaltestelle object rather than to halt itself.
     */
    public static XmlFehlerEnum XmlLeseVDVASTHalt(String xml, AstHalt halt, StringBuilder fehlerXml){
        ByRefInteger HaltID = new ByRefInteger(-1);
        ByRefString HaltBez = new ByRefString("");
        ByRefDouble HaltLaenge = new ByRefDouble(0.0);
        ByRefDouble HaltBreite = new ByRefDouble(0.0);
        ByRefBoolean MerkmalGruppenhalt = new ByRefBoolean(false);
        ByRefString Tarifzone = new ByRefString("");
        ByRefObject<AstAdresse> Adresse = new ByRefObject<>();

        XmlFehlerEnum fehler = SyteriaVDVXML.XmlLeseVDVASTHalt(xml, HaltID, HaltBez, HaltLaenge, HaltBreite, MerkmalGruppenhalt, Tarifzone, Adresse, fehlerXml);

        halt.getAstHaltestelle().setHaltID(HaltID.getValue());
        halt.setHaltBez(HaltBez.getValue());
        halt.setHaltLaenge(HaltLaenge.getValue());
        halt.setHaltBreite(HaltBreite.getValue());
        halt.setHaltTarifzone(Tarifzone.getValue());
        halt.setAdresse(Adresse.getObject());

        return fehler;
    }

    /**
     * Fills fahrkarte while parsing, so a failure leaves the fields set before it in place.
     * Returns FehlerXML for malformed XML or an unparsable number, and Exception for an I/O error,
     * each with error XML appended to fehlerbox.
     */
    public static XmlFehlerEnum xmlLeseVDVFahrkarte(String xml, AstFahrkarte fahrkarte, StringBuilder fehlerbox) {
        XmlFehlerEnum fehler = XmlFehlerEnum.ok_keinFehler;
        XmlPullParser xpp = null;
        try {
            xpp = SyteriaFactory.getInstance().getXmlPullParser();

            xpp.setInput(new StringReader(xml));
            // -1=nix, 1=AnzahlPersonen, 2=PreisStufe, 3=FahrkarteArt, 4=FahrkartePreis,
            // 5=ZuschlagArt, 6=ZuschlagPreis, 7=Servicemerkmal
            int nCase = -1;
            int event = xpp.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tagname = xpp.getName();

                    // Only the first FahrgastID attribute of a Fahrkarte tag is read; matches with
                    // this literal pattern acts as an exact name comparison, and a Fahrkarte start
                    // does not change nCase.
                    if (tagname.equals("Fahrkarte")) {
                        if (xpp.getAttributeCount() > 0) {
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String attributeName = xpp.getAttributeName(i);
                                if (attributeName.matches("FahrgastID")) {
                                    String attributeValue = xpp.getAttributeValue(i);
                                    fahrkarte.setFahrgastId(Integer.parseInt(attributeValue));
                                    break;
                                }
                            }
                        }
                    } else if (tagname.equals("AnzahlPersonen")) {
                        nCase = 1;
                    } else if (tagname.equals("PreisStufe")) {
                        nCase = 2;
                    } else if (tagname.equals("FahrkarteArt")) {
                        nCase = 3;
                    } else if (tagname.equals("FahrkartePreis")) {
                        nCase = 4;
                    } else if (tagname.equals("ZuschlagArt")) {
                        nCase = 5;
                    } else if (tagname.equals("ZuschlagPreis")) {
                        nCase = 6;
                    } else if (tagname.equals("Servicemerkmal")) {
                        nCase = 7;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if (nCase == 1) { // anzahl
                        // The person count is trimmed before parsing, e.g. " 2 " gives 2.
                        fahrkarte.setAnzahlPersonen(Integer.parseInt(xpp.getText().trim()));
                    } else if (nCase == 2) { // preisstufen-bez
                        fahrkarte.setPreisstufenBez(xpp.getText());
                    } else if (nCase == 3) { // bez
                        fahrkarte.setFahrkarteBez(xpp.getText());
                    } else if (nCase == 4) { // preis
                        // A decimal comma is turned into a point first, so "3,50" parses to 3.5;
                        // the same applies to the surcharge price.
                        fahrkarte.setFahrkartePreis(Double.parseDouble(xpp.getText().replace(',', '.')));
                    } else if (nCase == 5) { // zuschlag-bez
                        fahrkarte.setZuschlagBez(xpp.getText());
                    } else if (nCase == 6) { // zuschlag-preis
                        fahrkarte.setZuschlagPreis(Double.parseDouble(xpp.getText().replace(',', '.')));
                    } else if (nCase == 7) { // service
                        fahrkarte.setService(xpp.getText());
                    }
                    // Resetting after every text event means only the first text after a known
                    // start tag is used; tags not listed above leave the state unchanged.
                    nCase = -1;
                }
                event = xpp.next();
            }
        } catch (IOException e) {
            fehler = XmlFehlerEnum.Exception;
            fehlerbox.append(
                    ESMFehler.write(
                            mTAG
                            , "XmlLeseVDVFahrkarte"
                            , fehler.toString()
                            , e.toString()
                            , "InternalServerError" + e.getMessage()
                            , 101
                    )
            );
        } catch (XmlPullParserException | NumberFormatException e) {
            fehler = XmlFehlerEnum.FehlerXML;
            fehlerbox.append(
                    ESMFehler.write(
                            mTAG
                            , "XmlLeseVDVFahrkarte"
                            , fehler.toString()
                            , e.toString()
                            , "FehlerXML" + e.getMessage()
                            , 101
                    )
            );
        } finally {
            if (xpp != null) {
                try {
                    // As in XmlLeseEinstiegAusstiegFolge, the input is detached whether or not
                    // parsing failed, and a failure there is only logged.
                    xpp.setInput(null);
                } catch (XmlPullParserException ex) {
                    SyteriaFactory.getInstance().getProtokoll().write(
                            ESMProtokoll.Stufe.LEVEL3
                            , SyteriaVDVXML.class
                            , "xmlLeseVDVFahrkarte"
                            , ESMProtokoll.Kenn.PROG
                            , "Fehler in xmlLeseVDVFahrkarte!"
                            , ESMProtokoll.Typ.FEHLER
                            , ex
                    );
                }
            }
        }
        return fehler;
    }

}
