/*
 * Parses every TarifEpoche element of a tariff telegram in the constructor and turns each one into
 * a TarifEpoche holding the Fahrkarte and TarifPreis objects read from the child tags after it.
 * The constructor loops over a SyteriaXmlParser. For each epoch, parseTarifEpoche starts a builder
 * from the epoch's attributes via parseEpoche and then passes KarteZuschlag and TarifPreis child
 * tags to parseFahrkarte and parseTarifPreis. These methods share the current tag and the builder
 * through fields. Tickets and prices also go into flat lists, and after construction the getters
 * return copies of all three lists.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.esmobjects.Epoche;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.TarifEpoche;
import de.syteria.utils.esmobjects.TarifPreis;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class SyteriaTarifEpocheInfoParser {

  // Übergebene Member
  private SyteriaXmlParser parser = null;
  /**
   * Passed with every id into the builders' ps setters and into tarifPreis, so all objects read
   * here carry the same server value.
   */
  private final String vdvServer;


  // parse result
  private XmlReadTag tag;
  /**
   * Builder for the epoch being read. parseFahrkarte and parseTarifPreis add to it, so they may
   * only run after parseTarifEpoche has created it.
   */
  private TarifEpoche.Build epocheBuild = null;
  private List<TarifEpoche> tarifEpochen = null;
  private List<Fahrkarte> fahrkarten = new ArrayList<>();
  /**
   * The constructor presizes this list with one slot per 80 characters of telegram, e.g. 8000
   * characters give a capacity of 100; the list still grows beyond that.
   */
  private List<TarifPreis> tarifPreise = null;

  //------------------------------------------------------------------------
  /**
   * Konstruktor: Dekodiert die TarifEpoche-Tags des Telegramms
   * @throws IOException
   * @throws XmlPullParserException
   * @throws ParseException
   */
  public SyteriaTarifEpocheInfoParser(final String xmlTelegramm,
                                    final String vdvServer)
          throws XmlPullParserException, IOException, ParseException {

    // Member starten
    tarifPreise = new ArrayList<TarifPreis>(xmlTelegramm.length() / 80);
    tarifEpochen = new ArrayList<>();

    // Übergabewerte kopieren
    parser = new SyteriaXmlParser(xmlTelegramm);
    this.vdvServer = vdvServer;

    // TarifEpoche-Tags lesen
    tag = parser.nextTag("TarifEpoche");
    // The first search has already skipped everything before the first TarifEpoche. A telegram
    // without any TarifEpoche reaches END_DOCUMENT at once and leaves all lists empty.
    while (tag.getResult() != XmlReadTag.Result.END_DOCUMENT) {
      // Returns with tag on the first tag that is not a child of the epoch. If that tag is already
      // the next TarifEpoche, it must not be searched for again, or that epoch would be skipped.
      parseTarifEpoche();

      // Epoche erstellen und in Liste speichern
      tarifEpochen.add(epocheBuild.build());
      // Cleared so that the next round works on a fresh builder created by parseTarifEpoche.
      epocheBuild = null;

      // Nächstes Tarifepoche-TAG einlesen
      if (tag.getTelegrammTag() != TelegrammTags.TarifEpoche)
        tag = parser.nextTag("TarifEpoche");
    }

    // The pull parser is released here because nothing reads from it after construction.
    parser.close();
  }

  //------------------------------------------------------------------------
  /**
   * Liest den aktuellen TarifEpoche-Tag mit seinen Fahrkarten und Tarifpreisen
   * in epocheBuild ein
   */
  private void parseTarifEpoche() throws XmlPullParserException, IOException, ParseException {

    // ID, Von and Bis come from the TarifEpoche tag itself, which is still the current tag at this
    // point.
    epocheBuild = new TarifEpoche.Build(SyteriaTarifEpocheInfoParser.parseEpoche(tag, vdvServer));

    tag = parser.nextTag();
    // Fahrausweise and Tarif are listed only so the loop walks past them. Just KarteZuschlag and
    // TarifPreis become objects, and any other tag ends the epoch.
    final List<TelegrammTags> subTags = Arrays.asList(
        TelegrammTags.Fahrausweise,
        TelegrammTags.KarteZuschlag,
        TelegrammTags.Tarif,
        TelegrammTags.TarifPreis);

    // Kind-Tags lesen, bis ein anderer Tag (z.B. die nächste TarifEpoche) erreicht ist
    while (subTags.contains(tag.getTelegrammTag())) {
      switch (tag.getTelegrammTag()) {
        case KarteZuschlag:
          parseFahrkarte();
          break;
        case TarifPreis:
          parseTarifPreis();
          break;
        default:
          break;
      }

      // Nächstes Tag holen
      tag = parser.nextTag();
    } // while
  }

  /**
   * Liest einen Epoche-Tag aus und wandelt ihn in ein Epoche.Build-Object um
   *
   * @param tag - Epoche-Tag
   * @return Epoche.Build Object
   */
  public static Epoche.Build parseEpoche(final XmlReadTag tag, final String vdvServer)
          throws ParseException {

    final Map<String, String> attributes = tag.getAttributes();
    // A missing or non-numeric ID makes Integer.parseInt throw NumberFormatException.
    final int id = Integer.parseInt(attributes.get("ID"));
    final Calendar von = ESMFormat.parse(attributes.get("Von"));
    final Calendar bis = ESMFormat.parse(attributes.get("Bis"));
    // The time stamp is the moment of parsing, not a value taken from the telegram.
    final Calendar zst = ESMFormat.now();

    final Epoche.Build b =
        new Epoche.Build()
            .setPs(id, vdvServer)
            .setVon(von)
            .setBis(bis)
            .setZst(zst);

    return b;
  }

  private void parseFahrkarte() {
    final Map<String, String> attributes = tag.getAttributes();
    final int id = Integer.parseInt(attributes.get("ID"));
    final String bezeichnung = attributes.get("Bez");
    final String fwb = attributes.get("FWB");
    final String zusatz = attributes.get("Zusatz");
    final String kurz = attributes.get("Kurz");
    final String sonder = attributes.get("Sonder");
    final int gueltig = Integer.parseInt(attributes.get("Gueltig"));
    // Only the exact value "1" marks a surcharge. A missing IstZuschlag attribute throws
    // NullPointerException at equals.
    final boolean istZuschlag =
            attributes.get("IstZuschlag").equals("1");

    final Fahrkarte fahrkarte =
        new Fahrkarte.Build()
            .fahrkartePs(id, vdvServer)
            .bezeichnung(bezeichnung)
            .fwb(fwb)
            .zusatz(zusatz)
            .kurz(kurz)
            .sonder(sonder)
            .gueltig(gueltig)
            .zuschlag(istZuschlag)
            .build();

    // Each ticket goes both into the current epoch and into the flat list returned by
    // getFahrkarten.
    epocheBuild.add(fahrkarte);
    fahrkarten.add(fahrkarte);

  }

  private void parseTarifPreis() throws XmlPullParserException, IOException {
    final Map<String, String> attributes = tag.getAttributes();

    // Zweig must match a FahrtArt constant name exactly, otherwise valueOf throws
    // IllegalArgumentException.
    final FahrtArt fahrtArt =
        FahrtArt.valueOf(attributes.get("Zweig"));
    final int fahrkartePs = Integer.parseInt(attributes.get("Fahrkarte"));
    final int preisStufePs = Integer.parseInt(attributes.get("Stufe"));

    // The price is the element's text. nextText leaves the pull parser on the closing tag, so the
    // next nextTag in parseTarifEpoche continues after this element. The text is trimmed because
    // BigDecimal rejects surrounding whitespace.
    BigDecimal tarifpreis = new BigDecimal(parser.tagValue().trim());

    final TarifPreis tarifPreis =
        new TarifPreis.Build()
            .zweig(fahrtArt)
            .fahrkartePs(fahrkartePs)
            .preisstufePs(preisStufePs)
            .tarifPreis(tarifpreis, vdvServer)
            .build();

    epocheBuild.add(tarifPreis);
    tarifPreise.add(tarifPreis);
  }

  //------------------------------------------------------------------------
  /**
   * Methode objekt liste erzeugen
   *
   * @return Liste mit allen Epochen
   */
  public List<TarifEpoche> getTarifEpochen() { return new ArrayList<TarifEpoche>(tarifEpochen); }
  /**
   * Each getter returns a new ArrayList, so callers can change the returned list without affecting
   * the parser's lists; the elements themselves are shared.
   */
  public List<Fahrkarte> getFahrkarten() { return new ArrayList<Fahrkarte>(fahrkarten); }
  public List<TarifPreis> getTarifPreise() { return new ArrayList<TarifPreis>(tarifPreise); }

}
