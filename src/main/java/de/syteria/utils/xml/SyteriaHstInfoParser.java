package de.syteria.utils.xml;

import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.esmobjects.Gemeinde;
import de.syteria.utils.esmobjects.Haltestelle;
import de.syteria.utils.esmobjects.HstZone;
import de.syteria.utils.esmobjects.Ortsteil;
import de.syteria.utils.koordinaten.Koord;
import de.syteria.utils.xml.elements.Bestaetigung;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser für ESM HstInfo Telegramme.
 */
public class SyteriaHstInfoParser
{
  
  /**
   * parser and tag form one shared cursor into the telegram. All get and next methods move it, so
   * the next methods must not be mixed with the list getters or with getBestaetigung, which closes
   * the parser and sets it to null.
   */
  private SyteriaXmlParser parser;
  private Bestaetigung bestaetigung;
  private ArrayList<Gemeinde> gemeinden;
  private ArrayList<Haltestelle> haltestellen;
  private ArrayList<HstZone> haltezonen;
  private int currentZoneEpochePs;
  private String xmlTelegramm;
  private final String vdvServer;
  private XmlReadTag tag;
  
  /**
   * Konstruktor.
   * @param xmlTelegramm HstInfo Telegramm
   * @param vdvServer VDV-Server
   */
  public SyteriaHstInfoParser(String xmlTelegramm, String vdvServer)
  {
    this.bestaetigung = null;
    this.gemeinden = new ArrayList<>(100);
    // Initial capacity allows one entry per 100 characters of telegram. For example, 50000
    // characters give room for 500 entries before the list grows; trimToSize releases the rest
    // later.
    this.haltestellen = new ArrayList<>(xmlTelegramm.length()/100);
    this.haltezonen = new ArrayList<>(xmlTelegramm.length()/100);
    this.xmlTelegramm = xmlTelegramm;
    this.vdvServer = vdvServer;
  }
  
  /**
   * Liefert den im Telegramm enthaltenen Bestaetigungsblock.
   * @return Bestaetigungsblock aus der ANSTOSS-Schnittstelle der
   * Haltestelleninformation oder null, wenn keiner gefunden wurde.
   * @throws XmlPullParserException Fehler 
   * @throws IOException Fehler 
   */
  public Bestaetigung getBestaetigung() throws XmlPullParserException, IOException
  {
    // A Bestaetigung once found is cached and returned without parsing again.
    if (bestaetigung == null)
    {
      parser = new SyteriaXmlParser(xmlTelegramm);
      tag = parser.nextTag();
      // suche solange, bis der Bestaetigungsblock geparsed wird.
      while (tag.getResult() == XmlReadTag.Result.TAG && bestaetigung == null)
      {
        tag = parser.nextTag();
        // The loop ends as soon as the parser reports a Bestaetigung or no further tag is read;
        // without one, null is returned.
        bestaetigung = parser.getBestaetigung();
      }
    }
    // The parser is closed and cleared on every call, also when the cached value is returned; a
    // running nextGemeinde, nextHstZone or nextHaltestelle starts again from the beginning
    // afterwards.
    if (parser != null)
      parser.close();
    parser = null;
    tag = null;
    return bestaetigung;
  }
  
  /**
   * Liefert Liste der im Telegramm enthaltenen Gemeinden mit Ortsteilen.
   * @return Liste von Gemeinden, evtl. empty.
   * @throws XmlPullParserException Fehler 
   * @throws IOException Fehler 
   */
  public List<Gemeinde> getGemeinden() throws XmlPullParserException, IOException
  {
    // Every call parses the telegram from the start with a new parser.
    parser = new SyteriaXmlParser(xmlTelegramm);
    gemeinden.clear();
    tag = parser.nextTag();
    while (tag.getResult() == XmlReadTag.Result.TAG)
    {
      switch(tag.getTelegrammTag())
      {
        case GemeindeOrtsteile:
          tag = parser.nextTag();
          // parseGemeindeOrtsteile leaves tag on the first tag after the Gemeinde and Ortsteil
          // entries, so the loop goes on from there without reading another tag.
          parseGemeindeOrtsteile();
          break;
        default:
          tag = parser.nextTag();
          break;
      }
    }
    parser.close();
    bestaetigung = parser.getBestaetigung();
    gemeinden.trimToSize();
    return gemeinden;
  }
  
  private void parseGemeindeOrtsteile() throws XmlPullParserException, IOException {
    // A Gemeinde is built only when the next Gemeinde starts or the block ends, so that all
    // following Ortsteile are added to it first.
    Gemeinde.Build gemeinde = null;
    while(tag.getTelegrammTag() == TelegrammTags.Gemeinde ||
            tag.getTelegrammTag() == TelegrammTags.Ortsteil)
    {
      Map<String, String> attribute = tag.getAttributes();
      try
      {
        // A missing or non-numeric ID throws NumberFormatException; the catch below logs that tag
        // and parsing continues with the next one.
        int id = Integer.parseInt(attribute.get("ID"));
        String bez = attribute.get("Bez");
        switch(tag.getTelegrammTag())
        {
          case Gemeinde:
            if (gemeinde != null)
              gemeinden.add(gemeinde.build());
            gemeinde = new Gemeinde.Build(id, bez, vdvServer);
            break;
          case Ortsteil:
            if (gemeinde != null)
              gemeinde.add(new Ortsteil(id, gemeinde.getId(), vdvServer, bez));
            break;
          default:
            if (gemeinde != null)
              gemeinden.add(gemeinde.build());
            return;
        }
      }
      catch (NumberFormatException e)
      {
        if (tag.getTelegrammTag() == TelegrammTags.Gemeinde && gemeinde != null)
        {
          gemeinden.add(gemeinde.build());
          gemeinde = null;
        }
        System.err.println("NumberFormatException on tag " + tag);
        System.err.println(e);
        e.printStackTrace();
      }
      tag = parser.nextTag(); // Gemeinde, Ortsteil oder </GemeindeOrtsteile>
    }
    // Adds the last Gemeinde of the block, which no following Gemeinde tag has flushed.
    if (gemeinde != null)
      gemeinden.add(gemeinde.build());
  }

  /**
   * Liefert alle im Telegramm enthaltenen Haltestellen.
   * @return List von haltestellen, evtl. empty.
   * @throws XmlPullParserException Fehler 
   * @throws IOException Fehler 
   */
  public List<Haltestelle> getHaltestellen() throws XmlPullParserException, IOException
  {
    haltestellen.clear();
    parser = new SyteriaXmlParser(xmlTelegramm);
    tag = parser.nextTag();
    while (tag.getResult() == XmlReadTag.Result.TAG)
    {
      switch(tag.getTelegrammTag())
      {
        case Haltestellen:
          tag = parser.nextTag();
          parseHaltestellen();
          break;
        default:
          tag = parser.nextTag();
          break;
      }
    }
    bestaetigung = parser.getBestaetigung();
    parser.close();
    haltestellen.trimToSize();
    return haltestellen;
  }
  
  private void parseHaltestellen() throws XmlPullParserException, IOException
  {
    // Reads consecutive Hst tags and leaves tag on the first other tag for the caller's loop.
    while(tag.getTelegrammTag() == TelegrammTags.Hst)
    {
      Haltestelle hst = parseHstTag().build();
      haltestellen.add(hst);
      tag = parser.nextTag();
    }
  }
  
  /**
   * <p>
   * Parse Hst Daten.
   * </p>
   * <p>
   * Parser steht auf dem jeweils aktuellen tag.
   * </p>
   * @return neues Haltstelle.Build Obj
   */
  private Haltestelle.Build parseHstTag()
  {
    Map<String, String> attribute = tag.getAttributes();
    // ID and Nr are required, and a missing or non-numeric value throws NumberFormatException to
    // the caller. Gem, Ort, Korr, Lon and Lat are optional and stay unset on the builder when
    // absent.
    int hstId = Integer.parseInt(attribute.get("ID"));
    String bez = attribute.get("Bez");
    int hstNr = Integer.parseInt(attribute.get("Nr"));
    
    Haltestelle.Build builder = new Haltestelle.Build()
            .ps(hstId, vdvServer)
            .bezeichnung(bez)
            .nr(hstNr);
    String ps = attribute.get("Gem");
    if (ps != null)
      builder.gemeindePs(Integer.parseInt(ps));
    ps = attribute.get("Ort");
    if (ps != null)
      builder.ortsteilPs(Integer.parseInt(ps));
    ps = attribute.get("Korr");
    if (ps != null)
      builder.korridorPs(Integer.parseInt(ps));
    // GPS coords
    ps = attribute.get("Lon");
    if (ps != null)
      builder.laenge(Koord.GPS_Msec2GradDez(Long.parseLong(ps)));
    ps = attribute.get("Lat");
    if (ps != null)
      builder.breite(Koord.GPS_Msec2GradDez(Long.parseLong(ps)));

    return builder;
  }

  /**
   * Liefert alle im Telegramm enthaltenen Haltezonen.
   * @return Liste von Haltezonen, evtl. empty.
   * @throws XmlPullParserException Fehler 
   * @throws IOException Fehler 
   */
  public List<HstZone> getHalteZonen() throws XmlPullParserException, IOException
  {
    haltezonen.clear();
    parser = new SyteriaXmlParser(xmlTelegramm);
    tag = parser.nextTag();
    while (tag.getResult() == XmlReadTag.Result.TAG)
    {
      switch(tag.getTelegrammTag())
      {
        case HstZonen:
          // ZoneEpoche belongs to the HstZonen tag itself, so it is read before moving on; each
          // HstZonen block passes its own epoch to its zones.
          int epochePs = Integer.parseInt(tag.getAttributes().get("ZoneEpoche"));
          tag = parser.nextTag(); // HZ
          parseHalteZonen(epochePs);
          break;
        default:
          tag = parser.nextTag();
          break;
      }
    }
    bestaetigung = parser.getBestaetigung();
    parser.close();
    haltezonen.trimToSize();
    return haltezonen;
  }
  
  private void parseHalteZonen(int epochePs) throws XmlPullParserException, IOException
  {
    while(tag.getTelegrammTag() == TelegrammTags.HZ)
    {
      HstZone hz = parseTagToHstZone(epochePs);
      haltezonen.add(hz);
      tag = parser.nextTag(); // HZ oder </HstZonen>
    }
  }
  
  /**
   * <p>
   * Liefert Haltezonendaten als Haltestellenzonenobj aus einem 
   * XmlReadTag eines Haltezonentelegramms.
   * </p>
   * <p>
   * Für den Parser gibt es verschiedene Möglichkeiten die Haltezonendaten
   * zu parsen. Diese Methode liefert immer nur den aktuellen tag als Haltezone
   * zurück. Sie dient für Parser, die nur ein Tag lesen.
   * In diesem Fall muss der Parser natürlich selbst das Ende des Telegramms 
   * als Ende vom Records erkennen.
   * </p>
   * @param epochePs aktuelle Epochen PS
   * @return Haltezonendaten
   */
  public HstZone parseTagToHstZone(int epochePs)
  {
    // Reads the current tag, so the result is only meaningful while tag stands on an HZ element.
    Map<String, String> attribute = tag.getAttributes();
    String z = attribute.get("Z");
    int hstId = Integer.parseInt(attribute.get("Hst"));
    int tzId = Integer.parseInt(attribute.get("TZ"));

    // Z must equal the name of a FahrtArt constant; any other value throws
    // IllegalArgumentException, a missing one NullPointerException.
    return new HstZone.Build().tarifZweig(FahrtArt.valueOf(z))
      .haltestellenId(hstId)
      .tarifzoneId(tzId)
      .zoneEpocheId(epochePs, vdvServer)
      .build();
  }
  
  /**
   * Liefert die nächste Gemeinde.
   * <br>
   * <strong>Die GemeindeOrtsteile Liste darf nicht gleichzeitig sowohl mit 
   * nextGemeinde() als mit getGemeinden() verwendet werden!</strong>
   * @return nächste Gemeinde oder null, wenn keine Gemeinde mehr vorhanden ist.
   * @throws XmlPullParserException Fehler 
   * @throws IOException Fehler
   */
  public Gemeinde nextGemeinde() throws XmlPullParserException, IOException
  {
    // The parser is opened on the first call, or again after another method closed it, and
    // positioned on the first entry inside GemeindeOrtsteile.
    if (parser == null || parser.isClosed())
    {
      parser = new SyteriaXmlParser(xmlTelegramm);
      tag = parser.nextTag(TelegrammTags.GemeindeOrtsteile.name());
      // nun hat man nur noch Gemeinden und Ortsteile
      tag = parser.nextTag();
    }
    // Once tag is past the Gemeinde entries, this and every further call return null until the
    // parser is reset.
    if (tag.getTelegrammTag() == TelegrammTags.Gemeinde)
    {
      // parseGemeinde moves tag past the Gemeinde and its Ortsteile, ready for the next call.
      return parseGemeinde();
    }
    // kein weitere Gemeinden.
    return null;
  }
  
  /**
   * <p>
   * Parsed eine Gemeinde aus dem Telegramm.
   * </p>
   * <p>
   * Diese Methode liest die nachfolgenden Tags und übernimmt die zur
   * Gemeinde gehörenden Ortsteile. Danach steht der Parser auf dem ersten
   * Tag, der kein Ortsteil ist.
   * </p>
   * @return Gemeindeobjekt mit etwaigen Ortsteilen
   * @throws XmlPullParserException Fehler beim Parsen
   * @throws IOException Stream-Fehler
   */
  private Gemeinde parseGemeinde() throws XmlPullParserException, IOException
  {
    Map<String, String> attribute = tag.getAttributes();
    int id = Integer.parseInt(attribute.get("ID"));
    String bez = attribute.get("Bez");
    Gemeinde.Build gemeinde = new Gemeinde.Build(id, bez, vdvServer);
    tag = parser.nextTag(); // Ortsteil, Gemeinde oder </GemeindeOrtsteile>
    while (tag.getTelegrammTag() == TelegrammTags.Ortsteil)
    {
      attribute = tag.getAttributes();
      int ortId = Integer.parseInt(attribute.get("ID"));
      String ortBez = attribute.get("Bez");
      gemeinde.add(new Ortsteil(ortId, gemeinde.getId(), vdvServer, ortBez));
      tag = parser.nextTag(); // Ortsteil, Gemeinde oder </GemeindeOrtsteile>
    }
    return gemeinde.build();
  }
  
  /**
   * Liefert die nächste Haltestellenzone.
   * <br>
   * <strong>Die HstZonen Liste darf nicht sowohl mit nextHstZone() als mit 
   * getHalteZonen() verwendet werden!</strong>
   * @return nächste Haltestellenzone oder null, wenn keine Zone mehr vorhanden ist.
   * @throws XmlPullParserException Fehler 
   * @throws IOException Fehler
   */
  public HstZone nextHstZone() throws XmlPullParserException, IOException
  {
    if (parser == null || parser.isClosed())
    {
      parser = new SyteriaXmlParser(xmlTelegramm);
      tag = parser.nextTag(TelegrammTags.HstZonen.name());
      // The epoch is kept in a field because it must survive between calls for every zone of the
      // block.
      currentZoneEpochePs = Integer.parseInt(tag.getAttributes().get("ZoneEpoche"));
      tag = parser.nextTag(); // HZ tag => zum merken, ob Zonen existieren
    }
    // Reaching a further HstZonen block switches the epoch for the zones that follow.
    if (tag.getTelegrammTag() == TelegrammTags.HstZonen)
    {
      currentZoneEpochePs = Integer.parseInt(tag.getAttributes().get("ZoneEpoche"));
      tag = parser.nextTag(); // aktuelle HZ
    }
    if (tag.getTelegrammTag() == TelegrammTags.HZ)
    {
      HstZone hz = parseTagToHstZone(currentZoneEpochePs);
      tag = parser.nextTag(); // </HstZonen> oder nächste HZ
      return hz;
    }
    // kein weitere Haltestellenzonen.
    return null;
  }
  
  /**
   * Liefert die nächste Haltestelle.
   * <br>
   * <strong>Die Haltestellen Liste darf nicht gleichzeitig sowohl mit 
   * nextHaltestelle() als mit getHaltestellen() verwendet werden!</strong>
   * @return Nächste Haltestelle oder null, wenn keine Haltestelle mehr vorhanden ist.
   * @throws XmlPullParserException Fehler 
   * @throws IOException Fehler
   */
  public Haltestelle nextHaltestelle() throws XmlPullParserException, IOException
  {
    if (parser == null || parser.isClosed())
    {
      parser = new SyteriaXmlParser(xmlTelegramm);
      tag = parser.nextTag(TelegrammTags.Haltestellen.name());
      // nun hat man nur noch Haltestellen
      tag = parser.nextTag(); // Hst tag => zum merken, ob Haltestellen existieren
    }
    // Steps over the start tag of a further Haltestellen block.
    if (tag.getTelegrammTag() == TelegrammTags.Haltestellen)
      tag = parser.nextTag();
    if (tag.getTelegrammTag() == TelegrammTags.Hst)
    {
      Haltestelle hst = parseHstTag().build();
      tag = parser.nextTag();
      return hst;
    }
    // kein weitere Haltestellen.
    return null;
  }

  String getXmlTelegramm()
  {
    return xmlTelegramm;
  }

  /**
   * Verschiebt den Haltestellenblock des Telegramms hinter den
   * Haltezonenblock an das Ende.
   */
  public void moveHaltestellenToLast()
  {
    int hstIdx = xmlTelegramm.indexOf("<Haltestellen");
    int hstzIdx = xmlTelegramm.indexOf("<HstZonen");
    int hstZoneStart = xmlTelegramm.indexOf("<HstZonen");
    int hstInfoEnd = xmlTelegramm.indexOf("</HstInfo>");

    // The telegram stays unchanged unless Haltestellen starts before HstZonen and HstZonen before
    // </HstInfo>.
    if (hstIdx < 0 || hstzIdx < hstIdx || hstInfoEnd < hstZoneStart)
      return; // Fehlerbehandlung
    // Example: <HstInfo><Haltestellen>A</Haltestellen><HstZonen>B</HstZonen></HstInfo> becomes
    // <HstInfo><HstZonen>B</HstZonen><Haltestellen>A</Haltestellen></HstInfo>. Everything between
    // <Haltestellen and <HstZonen moves with the stop block.
    StringBuilder s = new StringBuilder(xmlTelegramm.length())
      .append(xmlTelegramm.subSequence(0, hstIdx))
      .append(xmlTelegramm.subSequence(hstZoneStart, hstInfoEnd))
      .append(xmlTelegramm.subSequence(hstIdx, hstzIdx))
      .append(xmlTelegramm.subSequence(hstInfoEnd, xmlTelegramm.length()));
    // Parsers created afterwards read the new order; one already open was built from the previous
    // string. The length stays the same.
    xmlTelegramm = s.toString();
  }

  public static Haltestelle.Build parseHst(SyteriaXmlParser xmlParser, String vdvServer) throws IOException, XmlPullParserException {
    // The empty telegram is never parsed. The instance only carries vdvServer and the given
    // parser, so parseHstTag reads that parser's current tag; the parser is not advanced.
    SyteriaHstInfoParser hstInfoParser = new SyteriaHstInfoParser("", vdvServer);
    hstInfoParser.parser = xmlParser;
    hstInfoParser.tag = xmlParser.getCurrentTag();
    return hstInfoParser.parseHstTag();
  }
}
