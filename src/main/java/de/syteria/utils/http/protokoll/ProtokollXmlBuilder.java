package de.syteria.utils.http.protokoll;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.ProtokollPersister;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Kapselt die mehrfache Erstellung des Protokoll-XML. Erst so wird das XML gebaut, wie es am Ende benötigt wird.
 *
 */
public class ProtokollXmlBuilder {

  // <editor-fold defaultstate="collapsed" desc="Konstanten">
  static final int MAX_PROT_LENGTH = 100000;
  static final String XMLTAG_PROTNACHRICHT = "ProtNachricht";
  static final String XMLTAG_PROTPLATZ = "ProtPlatz";

  // XML-Attribute
  static final String XMLATT_DEVICE = "Device";
  static final String XMLATT_ZST = "Zst";
  static final String XMLATT_PROG = "Prog";
  static final String XMLATT_KLASSE = "Klasse";
  static final String XMLATT_SUB = "Sub";
  static final String XMLATT_KENN = "Kenn";
  static final String XMLATT_AUFTRAG = "Auftrag";
  static final String XMLATT_TYP = "Typ";
  static final String XMLATT_STUFE = "Stufe";
  static final String XMLATT_STARTSTOP = "StartStop";
 // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Attribute">
  private String platz;

  /**
   * Fetched once per builder and used only to log serialization errors.
   */
  private final ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();

  private final StringBuilder sbInnerXml = new StringBuilder();

  
  /**
   * Fügt eine ProtNachricht im XML an - Grundlage für jedes, in den Sendepuffer aufzunehmende Protokoll.
   *
   * @param pdo Protokolleintrag
   */
  public void xmlProtNachricht(ProtoDbObject pdo) {
    final String protText;
    // Texts over 10000 characters are cut and marked with "[...]", so one message carries at most
    // 10005 text characters.
    if (pdo.protText.length() > 10000) {
      protText = pdo.protText.substring(0, 10000) + "[...]";
    } else {
      protText = pdo.protText;
    }

    StringWriter sw = new StringWriter();
    XmlSerializer xmlSerializer = SyteriaFactory.getInstance().getXmlSerializer();

    try {
      xmlSerializer.setOutput(sw);
      xmlSerializer.startDocument("UTF-8", null);
      xmlSerializer.startTag(null, XMLTAG_PROTNACHRICHT);

      // Attribute
      xmlSerializer.attribute(null, XMLATT_DEVICE, pdo.device);
      xmlSerializer.attribute(null, XMLATT_ZST, ESMFormat.vdvZeit(pdo.protDatum));
      xmlSerializer.attribute(null, XMLATT_PROG, pdo.prog);
      xmlSerializer.attribute(null, XMLATT_KLASSE, pdo.klasse);
      xmlSerializer.attribute(null, XMLATT_SUB, pdo.protsub);
      xmlSerializer.attribute(null, XMLATT_KENN, pdo.kenn);
      xmlSerializer.attribute(null, XMLATT_AUFTRAG, String.valueOf(pdo.auftragPs));
      xmlSerializer.attribute(null, XMLATT_TYP, String.valueOf(pdo.typ.getId()));
      xmlSerializer.attribute(null, XMLATT_STUFE, String.valueOf(pdo.stufe.getId()));
      xmlSerializer.attribute(null, XMLATT_STARTSTOP, String.valueOf(pdo.startstop));

      // Nachrichtentext
      xmlSerializer.text(protText);
      xmlSerializer.endTag(null, XMLTAG_PROTNACHRICHT);
      xmlSerializer.endDocument();
      xmlSerializer.flush();
    } catch (IllegalArgumentException iae) {
      protokoll.write(ESMProtokoll.Stufe.LEVEL1, ProtokollPersister.class, "xmlProtNachricht", ESMProtokoll.Kenn.PROG,
              "Exception in ProtokollHelper.xmlProtNachricht:", ESMProtokoll.Typ.FEHLER, iae);
      return;
    } catch (IllegalStateException ise) {
      protokoll.write(ESMProtokoll.Stufe.LEVEL1, ProtokollPersister.class, "xmlProtNachricht", ESMProtokoll.Kenn.PROG,
              "Exception in ProtokollHelper.xmlProtNachricht:", ESMProtokoll.Typ.FEHLER, ise);
      return;
    } catch (IOException ioe) {
      protokoll.write(ESMProtokoll.Stufe.LEVEL1, ProtokollPersister.class, "xmlProtNachricht", ESMProtokoll.Kenn.PROG,
              "Exception in ProtokollHelper.xmlProtNachricht:", ESMProtokoll.Typ.FEHLER, ioe);
      return;
    }

    // Each message is serialized as a separate document, and the fragments are joined with CRLF
    // and later placed after the ProtPlatz element. If one of the exceptions above occurs, it is
    // logged and nothing is appended.
    sbInnerXml.append(ESMFehler.removeXmlEncoding(sw.toString())).append("\r\n");
  }

  /**
   * Erzeugt das komplette XML-Paket, das gesendet wird.
   *
   * @return ProtPlatz + alle ProtokollNachrichten
   * @throws IOException wenn das XML nicht geschrieben werden kann
   */
  public String getXml() throws IOException {
    /*
     * Das Paket enthält zuerst ProtPlatz, danach alle aufzunehmenden ProtNachrichten.
     */
    final StringWriter resultSw = new StringWriter();
    XmlSerializer xmlSerializer = SyteriaFactory.getInstance().getXmlSerializer();
    xmlSerializer.setOutput(resultSw);
    xmlSerializer.startDocument("UTF-8", null);
    xmlSerializer.startTag(null, XMLTAG_PROTPLATZ);
    // setPlatz must be called before getXml, because platz becomes the text of ProtPlatz.
    xmlSerializer.text(this.platz);
    xmlSerializer.endTag(null, XMLTAG_PROTPLATZ);

    // Flush before appending to resultSw, or buffered serializer output could land after the
    // messages instead of before them.
    xmlSerializer.flush();

    resultSw.append(this.sbInnerXml.toString());
    return ESMFehler.removeXmlEncoding(resultSw.toString());
  }
  // </editor-fold>

  /**
   * ProtPlatz - erster Teil des XML, vor den ProtokollNachrichten.
   *
   * @param platz Protokollplatz
   */
  public void setPlatz(String platz) {
    this.platz = platz;
  }

  /**
   * Gibt die aktuelle Länge der Innernen XML-Daten (=ProtNachrichten) zurück
   *
   * @return Länge der ProtNachrichten
   */
  public int length() {
    // Counts only the appended messages including their CRLF separators, not the ProtPlatz part.
    // SendeProtoTask compares this with MAX_PROT_LENGTH.
    return this.sbInnerXml.length();
  }

  /**
   * Alle ProtNachrichten als Teil des XML
   *
   * @return die ProtNachrichten
   */
  @Override
  public String toString() {
    return this.sbInnerXml.toString();
  }

}
