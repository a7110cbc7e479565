/*
 * Wraps an XmlPullParser from the SyteriaFactory around one telegram string and reads its start
 * tags forward only, as XmlReadTag objects with their attributes. nextTag skips all other events
 * and records the first tag name as the telegram name. When a Bestaetigung tag passes, nextTag
 * also reads its attributes and, for a non-ok result, the following Fehlertext into a
 * Bestaetigung. nextTag(String) searches for a named tag, and tagValue reads the current element's
 * text. Once END_DOCUMENT is reached, nextTag keeps returning it; close releases the pull parser.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.xml.elements.Bestaetigung;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyteriaXmlParser {
  /**
   * Stays null until nextTag has passed a Bestaetigung tag.
   */
  protected  Bestaetigung bestaetigung;
  protected String telegrammName = null;

  /**
   * -1 is not a pull-parser event, so the first nextTag always reads. Once END_DOCUMENT is stored,
   * the pull parser is not advanced again.
   */
  private int lastEvent = -1;
  protected XmlReadTag currentTag = null;

  /**
   * True until the constructor has set the input, and true again after close.
   */
  private boolean closed = true;

  protected String xmlTelegramm;
  private XmlPullParser xpp;
  protected ESMProtokoll proto;


  public SyteriaXmlParser(final String xmlTelegramm) throws XmlPullParserException {
    this.xmlTelegramm = xmlTelegramm;

    SyteriaFactory aof = SyteriaFactory.getInstance();
    if (aof == null) {
      // SyteriaFactory must be initialised before any telegram is parsed.
      throw new NullPointerException("SyteriaObjectFactory nicht initiiert!");
    }

    xpp = aof.getXmlPullParser();
    xpp.setInput(new StringReader(xmlTelegramm));
    closed = false;

    proto = aof.getProtokoll();
  }

  /**
   * Liest bis zum nächsten erfolgreich gelesenen Tag
   *
   * @return gelesener Tag; endDocument-Tag bei Fehler
   */
  public XmlReadTag nextTag() throws XmlPullParserException, IOException {
    if (lastEvent == XmlPullParser.END_DOCUMENT)
      return new XmlReadTag.Build(XmlReadTag.Result.END_DOCUMENT, "").build();

    // Einlesen, bis START_TAG erkannt oder ENDE des Dokuments
    lastEvent = xpp.next();
    // Text, end tags and other events are skipped; only start tags and the document end are
    // reported.
    while (lastEvent != XmlPullParser.START_TAG && lastEvent != XmlPullParser.END_DOCUMENT)
      lastEvent = xpp.next();

    XmlReadTag tag;
    if (lastEvent == XmlPullParser.START_TAG) {

      // Attributes are copied into a map now, because the pull parser's attribute accessors refer
      // only to the current event.
      tag = new XmlReadTag.Build(XmlReadTag.Result.TAG, xpp.getName())
              .attributes(getAttributes())
              .build();
      // This step may read ahead to a Fehlertext, so the pull parser can already be past this tag
      // when it is returned.
      checkForInternalReadings(tag);
    }
    else
      tag = new XmlReadTag.Build(XmlReadTag.Result.END_DOCUMENT, "").build();

    // Set after the Bestaetigung handling, whose Fehlertext search overwrites currentTag, so that
    // it ends up as the tag returned here.
    currentTag = tag;
    return tag;
  }

  public XmlReadTag getCurrentTag() {
    return currentTag;
  }

  /**
   * Speichert Tags, die bereits im tag-Konstruktor gelesen wurden
   * (z.B. Bestaetigung-Tag)
   */
  private void checkForInternalReadings(XmlReadTag tag)
      throws XmlPullParserException, IOException {

    // TELEGRAMM-TAG speichern
    if (telegrammName == null && tag.getResult() == XmlReadTag.Result.TAG) {
      // The first start tag read, the root element, names the telegram.
      telegrammName = tag.getTagName();
    }

    // BestaetigungsTag lesen
    if (xpp.getName().equals("Bestaetigung")) {
      leseBestaetigungTag(tag);
    }

  }

  /**
   * Liest den Bestaetigungtag und speichert Zeitstempel und Ergebnis in
   * Member.
   *
   * @param tag - der gelesene Bestaetigung-Tag
   */
  private void leseBestaetigungTag(XmlReadTag tag)
      throws XmlPullParserException, IOException {
    Calendar zst = null;
    // These defaults hold for any attribute that is missing. A tag without attributes keeps all
    // three: no time stamp, notok and error number -1.
    HttpXmlErgebnisEnum ergs = HttpXmlErgebnisEnum.notok;
    int fehlerNr = -1;

    final int attrCount = xpp.getAttributeCount();

    if (attrCount > 0) {
      // Bestaetigung lesen
      String helpStr;

      // ZSt-Wert
      helpStr = tag.getAttributes().get("Zst");
      if (helpStr != null) {
        try {
          zst = ESMFormat.parse(helpStr);
        } catch (ParseException e) {
          // Fehler beim Lesen des Zeitstempels
          proto.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(),
                      "leseBestaetigungTag", ESMProtokoll.Kenn.PROG,
                      "Fehler beim Lesen des Zeitstempels im Bestätigungstag von Telegramm\n"
                              + xmlTelegramm,
                      ESMProtokoll.Typ.FEHLER, e);
          // An unreadable Zst is logged and replaced by the minimal default time, so a stamp that
          // is present but broken does not stay null.
          zst = ESMFormat.defaultMinTime();
        }
      }

      // Ergebnis
      helpStr = tag.getAttributes().get("Ergebnis");
      // Only the exact name of the ok constant counts as success; any other value, or none, stays
      // notok.
      if (helpStr != null && helpStr.equals(HttpXmlErgebnisEnum.ok.name()))
        ergs = HttpXmlErgebnisEnum.ok;

      // Fehler Nummer
      helpStr = tag.getAttributes().get("Fehlernummer");
      if (helpStr != null) {
        try {
          // A non-numeric Fehlernummer is logged, and fehlerNr stays -1.
          fehlerNr = Integer.valueOf(helpStr);
        } catch (Exception e) {
          // Fehler beim Umwandeln
          proto.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(),
                      "leseBestaetigungTag", ESMProtokoll.Kenn.PROG,
                      "Fehler beim Lesen der Fehlernummer im Bestätigungstag von Telegramm\n"
                              + xmlTelegramm,
                      ESMProtokoll.Typ.FEHLER, e);
        }
      }
    }

    final Bestaetigung.Build bBuild = new Bestaetigung.Build(zst, ergs, fehlerNr);
    if (ergs == HttpXmlErgebnisEnum.notok) {
      // Fehlertext suchen
      bBuild.setFehlerText(searchAndReadFehlerText());
    }
    bestaetigung = bBuild.build();
  }

  /**
   * Liest vom aktuellen Punkt den nächsten Fehlertext-Tag aus
   *
   * @return Fehlertext oder NULL, wenn kein Fehlertext gefunden
   */
  private String searchAndReadFehlerText() throws XmlPullParserException, IOException {
    String ret = null;
    // This search uses the same pull parser, so every tag up to the Fehlertext is consumed and
    // never returned to the caller. Without a Fehlertext the parser ends at END_DOCUMENT, and the
    // text stays null.
    final XmlReadTag tag = nextTag("Fehlertext");
    if (tag.getResult() == XmlReadTag.Result.TAG) {
      ret = tagValue();
    }

    return ret;
  }

  /**
   * tag-Value lesen
   * @return
   * @throws XmlPullParserException
   * @throws IOException
   */
  public String tagValue() throws XmlPullParserException, IOException { return xpp.nextText(); }

  /**
   * Liest bis zum nächsten START_TAG mit dem angegebenen Namen bzw. END_DOCUMENT ein
   *
   * @return der gefundene START_TAG bzw. END_DOCUMENT
   */
  public XmlReadTag nextTag(String returnTag) throws XmlPullParserException, IOException {
    XmlReadTag tag = nextTag();

    // Names are compared exactly. The loop stops at the first matching start tag or at
    // END_DOCUMENT, so callers must check the result for END_DOCUMENT.
    while (tag.getResult() != XmlReadTag.Result.TAG || !tag.getTagName().equals(returnTag)) {
      tag = nextTag();
      if (tag.getResult() == XmlReadTag.Result.END_DOCUMENT) {
        break;
      }
    }

    currentTag = tag;
    return tag;
  }

  //------------------------------------------------------------------------
  // GETTER -----------------------------------------------------------------
  public String getTelegrammName() {
    return telegrammName;
  }

  public Bestaetigung getBestaetigung() {
    return bestaetigung;
  }

  private Map<String, String> getAttributes() {
    final int size = xpp.getAttributeCount();
    final Map<String, String> ret = new HashMap<String, String>(size);
    // An attribute whose access throws is printed and left out of the map.
    for (int i = 0; i < size; i++) {
      try {
      ret.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return ret;
  }

  public void close() {
    closed = true;

    if (xpp != null) {
      try {
        // Releases the reader. Any failure is logged, and xpp is cleared in either case, so
        // reading again after close needs a new SyteriaXmlParser; isClosed tells callers when one
        // is needed.
        xpp.setInput(null);
      } catch (XmlPullParserException e) {
        SyteriaFactory aof = SyteriaFactory.getInstance();
        aof.getProtokoll().write(
            ESMProtokoll.Stufe.LEVEL1, this.getClass(), "close", ESMProtokoll.Kenn.PROG,
            "Fehler in close!", ESMProtokoll.Typ.FEHLER, e);
      } finally {
        xpp = null;
      }
    }
  }

  public boolean isClosed() {
    return closed;
  }

  //--------------------INT FUNKTIONEN------------------------------------------
  public boolean XmlIntToBool(final String i) {
    // The string must be a decimal integer, otherwise Integer.valueOf throws
    // NumberFormatException. For example, "2" gives true, while "0" and "-1" give false.
    return XmlIntToBool(Integer.valueOf(i).intValue());
  }

  public boolean XmlIntToBool(final int i) {
    if (i > 0)
      return true;
    else
      return false;
  }


}
