package de.syteria.utils.xml;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.Tarifstufe;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.log.SyteriaLogger;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Offers two ways of reading. getZoneEpochen parses the whole telegram in one go. The next...
 * methods walk through it step by step, and they share one parser and its position.
 */
public class SyteriaZoneEpocheInfoParser {

  // Übergebene Member
  private SyteriaXmlParser parser = null;
  private final String xmlTelegramm;
  private final String vdvServer;

  // parse result
  private XmlReadTag tag;
  private ZoneEpoche.Build epochenBuilder = null;
  private XmlReadTag epocheTag = null;
  private List<ZoneEpoche> epochen = new ArrayList<>();

  public SyteriaZoneEpocheInfoParser(final String xmlTelegramm,
                                   final String vdvServer)
      throws XmlPullParserException, IOException, ParseException {

    //Member starten
    this.xmlTelegramm = xmlTelegramm;
    // Nothing is parsed here. Parsing starts with the first getter or next... call.
    this.vdvServer = vdvServer;
  }

  /**
   * Schließt den Parser und leert die gelesenen Epochen
   */
  public void close() {
    // After close, a later getZoneEpochen parses the telegram again from the start.
    closeParser();

    // Epochen clearen
    if (epochen != null) epochen.clear();
  }

  /**
   * Schließt den Parser, wenn bereits existent
   */
  private void closeParser() {
    // Parser schließen
    if (parser != null) parser.close();
  }

  /**
   * <p>Liest die Liste der Tarifzonen ein</p>
   *
   * @throws org.xmlpull.v1.XmlPullParserException
   * @throws java.io.IOException
   * @throws ParseException
   */
  private void parseZonen() throws XmlPullParserException, IOException, ParseException {
    // Parser schließen, wenn bereits existent
    closeParser();

    // Parsing darf nun wieder starten
    parser = new SyteriaXmlParser(xmlTelegramm);
    // Epochs are read only after the Bestaetigung tag. Without one the search reaches END_DOCUMENT
    // and no epoch is read.
    tag = parser.nextTag("Bestaetigung");

    // ZoneEpochen lesen
    while (tag.getResult() != XmlReadTag.Result.END_DOCUMENT) {
      // parseZoneEpochen leaves tag on the first non-child tag, so this case does not advance. A
      // directly following ZoneEpoche is handled in the next pass.
      switch (tag.getTelegrammTag()) {
        case ZoneEpoche:
          parseZoneEpochen();

          // Epoche erstellen und in Liste speichern
          if(epochenBuilder != null) {
            epochen.add(epochenBuilder.build());
            epochenBuilder = null;
          }
          break;
        default:
          tag = parser.nextTag();
          break;
      }
    }

    parser.close();
  }

  private void parseZoneEpochen() throws XmlPullParserException, IOException, ParseException {
    // ZoneEpochen-Tag lesen
    parseZoneEpocheFromCurrentTag();

    // Only Tarifzone creates data here. Tarifzonen, Tarifstufen and TS are passed over, so this
    // path collects no Tarifstufen.
    Collection<TelegrammTags> contains = new ArrayList<>(
        Arrays.asList(
            TelegrammTags.Tarifzonen,
            TelegrammTags.Tarifzone,
            TelegrammTags.Tarifstufen,
            TelegrammTags.TS
        )
    );

    // Nächstes Tag lesen
    tag = parser.nextTag();

    // Kind-Tags der ZoneEpoche lesen
    while (contains.contains(tag.getTelegrammTag())) {
      switch (tag.getTelegrammTag()) {
        case Tarifzone:
          parseTarifzone();
          tag = parser.nextTag();
          break;

        default:
          tag = parser.nextTag();
          break;
      }
    }
  }

  /**
   * <p>
   * Liest den aktuellen Preisstufe-Tag ein und gibt die Preisstufe zurück
   * </p>
   *
   * @return - Eingelesene Preisstufe
   */
  public Preisstufe parseCurrentTagToPreisstufe() {
    // Attribute lesen
    Map<String, String> attributes = tag.getAttributes();
    // ID must be numeric. Prio is 1 when the attribute is missing.
    final int id = Integer.parseInt(attributes.get("ID"));
    final String bez = attributes.get("Bez");

    // Object bauen
    int prio = attributes.containsKey("Prio")
            ? Integer.parseInt(attributes.get("Prio"))
            : 1;

    return new Preisstufe(id, bez, prio, vdvServer);
  }

  /**
   * <p>
   * Lies ein neues ZoneEpoche-Tag und setzte die Daten in ein neues
   * ZoneEpoche.Build-Object ein
   * </p>
   *
   * <p>
   * Dieses steht danach unter epochenBuilder
   * </p>
   *
   * @return die aus dem Builder erstellte ZoneEpoche
   */
  private ZoneEpoche parseZoneEpocheFromCurrentTag() throws ParseException {
    // Attribute lesen
    Map<String, String> attributes = tag.getAttributes();
    final int id = Integer.parseInt(attributes.get("ID"));
    final Calendar von = ESMFormat.parse(attributes.get("Von"));
    final Calendar bis = ESMFormat.parse(attributes.get("Bis"));
    // Zst is the time of parsing, not a value from the telegram.
    final Calendar zst = ESMFormat.now();

    // Object bauen
    epochenBuilder = new ZoneEpoche.Build()
        .ps(id, vdvServer)
        .von(von)
        .bis(bis)
        .zst(zst);

    // Returns a built epoch, while epochenBuilder stays set so that later Tarifzonen are added to
    // it.
    return epochenBuilder.build();
  }

  /**
   * <p>Parst den aktuellen Tag zu einer Tarifzone</p>
   *
   * @return Liest eine Tarifzone aus dem Parser
   */
  private Tarifzone parseTarifzone() throws NumberFormatException {
      // Attribute lesen
      Map<String, String> attribute = tag.getAttributes();
      // ID and Zone must be numeric. epochenBuilder must already be set, because the zone is
      // linked to its ps and added to it.
      final int id = Integer.parseInt(attribute.get("ID"));
      final int zone = Integer.parseInt(attribute.get("Zone"));
      final String bez = attribute.get("Bez");

      Tarifzone tzone = new Tarifzone.Build()
              .ps(id, vdvServer)
              .tarifzone(zone)
              .bezeichnung(bez)
              .zoneEpochePs(epochenBuilder.ps())
              .build();

      epochenBuilder.addTarifzone(tzone);

      return tzone;
  }

  /**
   * <p>Konvertiert einen Tag zu einer Tarifstufe</p>
   * @return Werte der Tarifstufe
   */
  private TarifstufeStorage parseTarifStufeFromCurrentTag() {
    // Attribute lesen
    Map<String, String> attributes = tag.getAttributes();
    final int von = Integer.parseInt(
        attributes.get("ZV"));
    final int nach = Integer.parseInt(
        attributes.get("ZN"));
    final int preisstufe = Integer.parseInt(
        attributes.get("S"));

    // Defaults for an optional Preisweg: number 1, empty text and empty zones, each replaced when
    // WN, WT or WZ is present.
    TarifstufeStorage storage = new TarifstufeStorage();
    storage.von = von;
    storage.nach = nach;
    storage.preisstufeps = preisstufe;
    storage.preisWegNr = 1;
    storage.preisWegText = "";
    storage.preisWegZonen = "";

    // Preisweg
    final boolean hasPriceNr = attributes.containsKey("WN"),
             hasPriceText = attributes.containsKey("WT"),
             hasPriceZones = attributes.containsKey("WZ");

    if (hasPriceNr)
      storage.preisWegNr = Integer.parseInt(
          attributes.get("WN"));

    if (hasPriceText)
      storage.preisWegText = attributes.get("WT");

    if (hasPriceZones)
      storage.preisWegZonen = attributes.get("WZ");

    return storage;
  }

  /**
   * Liest die nächste Preisstufe und gibt diese zurück
   * @return - Eingelesene Preisstufe oder null
   * @throws org.xmlpull.v1.XmlPullParserException
   * @throws java.io.IOException
   */
  public Preisstufe nextPreisstufe() throws XmlPullParserException, IOException {
    // Parsing darf nun wieder starten
    if(parser == null || parser.isClosed())
      parser = new SyteriaXmlParser(xmlTelegramm);

    // tag einlesen und mit Preisstufe vergleichen
    tag = parser.nextTag("Preisstufe");

    // Preisstufe wenn gefunden
    if (tag.getTelegrammTag() == TelegrammTags.Preisstufe)
      return parseCurrentTagToPreisstufe();
    else if (tag.getResult() == XmlReadTag.Result.END_DOCUMENT)
      // Document zu Ende
      parser.close();

    // Keine Preisstufe gefunden
    return null;
  }

  /**
   * <p>Diese Methode iteriert über die Liste der verfügbaren Tarifzonen</p>
   * @return Tarifzone oder null, wenn keine Vorkommen
   */
  public Tarifzone nextTarifzone() throws XmlPullParserException, IOException {
    // nextTarifzone continues on the parser opened by nextZoneEpoche.
    if (parser == null)
      throw new NullPointerException("Parser nicht initialisiert! "
                                 + "nextZoneEpoche() muss vorher aufgerufen werden!!! " );

    // At least one tag is read, and the loop only skips Tarifzonen tags. A null result has
    // therefore still consumed the tag that ended the search.
    tag = parser.nextTag();

    // Weiter nach Tarifzone suchen
    while (tag.getResult() != XmlReadTag.Result.END_DOCUMENT &&
           tag.getResult() != XmlReadTag.Result.End_TAG &&
           tag.getTelegrammTag() == TelegrammTags.Tarifzonen &&
           tag.getTelegrammTag() != TelegrammTags.Tarifzone) {
      tag = parser.nextTag();
    }

    if (tag.getTelegrammTag() == TelegrammTags.Tarifzone) {
      // Also adds the zone to the epoch builder of the last nextZoneEpoche call.
      return parseTarifzone();
    }

    // Keine gefunden
    else
      return null;
  }

  /**
   * <p>Liefert alle ZoneEpochen; liest sie ein, solange noch keine vorhanden sind</p>
   *
   * @return - Liste der ZoneEpochen
   */
  public List<ZoneEpoche> getZoneEpochen()
      throws XmlPullParserException, IOException, ParseException {
    // Parses only while the list is empty. A telegram without ZoneEpochen is therefore parsed
    // again on every call.
    if (epochen.isEmpty())
      parseZonen();

    // A copy, so callers cannot change the list kept here.
    return new ArrayList<ZoneEpoche>(epochen);
  }

  /**
   * <p>Diese Methode holt die nächste ZoneEpoche ab</p>
   *
   * @throws org.xmlpull.v1.XmlPullParserException
   * @throws java.io.IOException
   * @throws ParseException
   */
  public ZoneEpoche nextZoneEpoche() throws XmlPullParserException, IOException, ParseException {
    // Parser erzeugen, wenn null
    if(parser == null || parser.isClosed())
      parser = new SyteriaXmlParser(xmlTelegramm);

    // Searches on from the current position. After close, the search restarts from the beginning
    // of the telegram. A ZoneEpoche tag that already ended the previous epoch's search is taken.
    if(tag == null || tag == epocheTag || tag.getTelegrammTag() != TelegrammTags.ZoneEpoche)
      tag = parser.nextTag("ZoneEpoche");
    // At the end of the document null is returned and the parser stays open. Further calls then
    // keep returning null.
    if(tag.getTelegrammTag() == TelegrammTags.ZoneEpoche) {
      epocheTag = tag;
      // Replaces epochenBuilder, so the following nextTarifzone calls attach to this epoch.
      return parseZoneEpocheFromCurrentTag();
    }

    // Nicht gefunden
    else
      return null;
  }

  /**
   * <p>
   * Sucht nach der nächsten Tarifstufe in der aktuellen ZoneEpoche
   * </p>
   *
   * @return Tarifstufe oder null
   * @throws org.xmlpull.v1.XmlPullParserException
   * @throws java.io.IOException
   */
  public TarifstufeStorage nextTarifStufe() throws XmlPullParserException, IOException {
    // start is only used for the duration written to the debug log.
    Calendar start = ESMFormat.now();
    if (parser == null)
      throw new NullPointerException("Parser nicht initialisiert! "
                                  + "nextZoneEpoche() und alle zugehörigen "
                                  + "nextTarifzone() müssen vorher aufgerufen werden!!! " );


    // Like nextTarifzone, at least one tag is read, and only Tarifstufen tags are skipped. Any
    // other tag ends the search with null.
    tag = parser.nextTag();

    // Weiter nach Tarifstufe suchen
    while (tag.getResult() != XmlReadTag.Result.END_DOCUMENT &&
        tag.getResult() != XmlReadTag.Result.End_TAG &&
        tag.getTelegrammTag() == TelegrammTags.Tarifstufen &&
        tag.getTelegrammTag() != TelegrammTags.TS) {
      tag = parser.nextTag();
    }

    final TarifstufeStorage tarif = tag.getTelegrammTag() == TelegrammTags.TS
                         ? parseTarifStufeFromCurrentTag()
                         : null;

    // Debug log of the time this call took, in milliseconds.
    SyteriaLogger.getLogger()
            .d("AAÖ","Diff nexttarif =  " + DateDiff.dateDiff(DateInterval.MILLISECOND, start, ESMFormat.now()) );

    return tarif;
  }

  /**
   * <p>Klasse zum Zwischenspeichern der Tarifstufenwerte</p>
   *
   */
  public static class TarifstufeStorage {

    /**
     * When parsed, von and nach hold the ZV and ZN attributes. from() fills them with the ps of
     * the zones.
     */
    public int von, nach, preisstufeps;
    public int preisWegNr;
    public String preisWegText, preisWegZonen;

    public TarifstufeStorage() {}

    /**
     * Fills the storage fields from an existing Tarifstufe, taking the ps values of its zones and
     * price level.
     */
    public static TarifstufeStorage from(final Tarifstufe tarifstufe) {
      final TarifstufeStorage storage = new TarifstufeStorage();
      storage.von = tarifstufe.getVon().getPs();
      storage.nach = tarifstufe.getNach().getPs();
      storage.preisstufeps = tarifstufe.getPreisstufe().getPreisstufePs();
      storage.preisWegNr = tarifstufe.getPreisWegNr();
      storage.preisWegText = tarifstufe.getPreisWegText();
      storage.preisWegZonen = tarifstufe.getPreisWegZonen();

      return storage;
    }
  }

}
