package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.koordinaten.Koord;

import java.io.IOException;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

/**
 * Erzeugt XML Telegramm für den GpsService des SOAP Services
 */
public class SyteriaGpsXMLBuilder extends SyteriaAbstractXmlBuilder<AusfData>
{
  
  private final DienstKennung dienstKennung;
  
  /**
   * Only the two factory methods create instances; each opens the root element that getXml closes
   * again according to dienstKennung.
   */
  private SyteriaGpsXMLBuilder(XmlSerializer serializer, DienstKennung dienst) throws IllegalArgumentException, IllegalStateException, IOException
  {
    super(serializer);
    dienstKennung = dienst;
  }
  
  /**
   * <p>
   * Holt einen Builder für AST-Services.
   * </p>
   * <p>
   * Dieser darf nicht gleichzeitig mit einem Builder für AUS-Services 
   * verwendet werden!
   * </p>
   * @param auftragId Auftrags-ID.
   * @param serializer Externer Serializer
   * @return Neuer Builder.
   * @throws IllegalArgumentException Tritt nicht auf
   * @throws IllegalStateException Tritt nicht auf.
   * @throws IOException Fehler vom Writer/Serializer. 
   */
  public static SyteriaGpsXMLBuilder getAstBuilder(int auftragId, XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
  {
    SyteriaGpsXMLBuilder builder = new SyteriaGpsXMLBuilder(serializer, DienstKennung.ast);
    // The root element stays open so data objects can be added as children; getXml writes the
    // matching end tag.
    builder.serializer.startTag(builder.ns, "GPSAuftrag");
    // Attributes must follow startTag directly, before any child or text is written to the
    // serializer.
    builder.serializer.attribute(builder.ns, "AuftragID", String.valueOf(auftragId));
    return builder;
  }
  
  /**
   * <p>
   * Holt einen Builder für AUS-Services.
   * <br>
   * Dieser darf nicht gleichzeitig mit einem Builder für AST-Services
   * verwendet werden!
   * </p>
   * @param art Fahrt-Art
   * @param linienId Linien-ID
   * @param fahrtRef Fahrt-Referenz
   * @param betriebstag Betriebstag
   * @param serializer Externer Serializer
   * @return Neuer Builder.
   * @throws IllegalArgumentException Tritt nicht auf
   * @throws IllegalStateException Tritt nicht auf.
   * @throws IOException Fehler vom Writer/Serializer. 
   */
  public static SyteriaGpsXMLBuilder getAusBuilder(FahrtArt art, String linienId, String fahrtRef,
          Calendar betriebstag, XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
  {
    SyteriaGpsXMLBuilder builder = new SyteriaGpsXMLBuilder(serializer, DienstKennung.aus);
    builder.serializer.startTag(builder.ns, "GPSFahrt");
    builder.serializer.attribute(builder.ns, "FahrtArt", art.toString());
    builder.serializer.attribute(builder.ns, "LinienID", linienId);
    builder.serializer.attribute(builder.ns, "FahrtRef", fahrtRef);
    // Betriebstag is written in the VDV time format of the calendar, not only as a date.
    builder.serializer.attribute(builder.ns, "Betriebstag", ESMFormat.vdvZeit(betriebstag));
    return builder;
  }

  @Override
  public void addDataObject(AusfData obj) throws IllegalArgumentException, IllegalStateException, IOException
  {
    // Each data object becomes one GPSHalt; its attributes must be written before the GPSAnkunft
    // child is started.
    serializer.startTag(ns, "GPSHalt");
    serializer.attribute(ns, "HaltID", String.valueOf(obj.getHstNr()));
    serializer.attribute(ns, "Abfahrtszeit", ESMFormat.vdvZeit(obj.getZeit()));
    
    serializer.startTag(ns, "GPSAnkunft");
    // Coordinates are converted from decimal degrees with Koord.GPS_GradDez2Msec;
    // SyteriaHstInfoParser reads such values back with GPS_Msec2GradDez.
    serializer.attribute(ns, "Longitude", String.valueOf(
            Koord.GPS_GradDez2Msec(obj.getAnkunftLaenge())));
    serializer.attribute(ns, "Latitude", String.valueOf(
            Koord.GPS_GradDez2Msec(obj.getAnkunftBreite())));
    // The arrival time goes in as element text, after the coordinate attributes.
    serializer.text(ESMFormat.vdvZeit(obj.getAnkunft()));
    serializer.endTag(ns, "GPSAnkunft");
    
    serializer.startTag(ns, "GPSAbfahrt");
    serializer.attribute(ns, "Longitude", String.valueOf(
            Koord.GPS_GradDez2Msec(obj.getAbfahrtLaenge())));
    serializer.attribute(ns, "Latitude", String.valueOf(
            Koord.GPS_GradDez2Msec(obj.getAbfahrtBreite())));
    serializer.text(ESMFormat.vdvZeit(obj.getAbfahrt()));
    serializer.endTag(ns, "GPSAbfahrt");
    
    serializer.endTag(ns, "GPSHalt");
  }
  
  /**
   * <p>
   * Schließt das Erzeugen des Telegramms ab.
   * </p>
   * @return EsmGPS Telegramm.
   * @throws IllegalArgumentException Tritt nicht auf
   * @throws IllegalStateException Tritt nicht auf.
   * @throws IOException Fehler vom Writer/Serializer. 
   */
  @Override
  public String getXml() throws IllegalArgumentException, 
            IllegalStateException, IOException
  {
    // schließen des AUS- oder AST-Blocks
    if (dienstKennung == DienstKennung.ast)
      serializer.endTag(ns, "GPSAuftrag");
    else if (dienstKennung == DienstKennung.aus)
      serializer.endTag(ns, "GPSFahrt");
    
    // The root is closed first so the text returned by the base class holds the complete element.
    return super.getXml();
  }
  
}
