package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AusfAnzeige;
import de.syteria.utils.esmobjects.AusfAUS;

import java.io.IOException;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builder für IstHalt.
 */
public class SyteriaIstHaltXmlBuilder extends SyteriaAbstractXmlBuilder<AusfAUS>
{

  /**
   * <p>
   * Liefert einen XML Builder für Ist-Halte.
   * </p>
   * @param serializer Externer Serializer
   * @throws IllegalArgumentException Tritt nicht auf
   * @throws IllegalStateException Tritt nicht auf.
   * @throws IOException Fehler vom Writer/Serializer.
   */
  public SyteriaIstHaltXmlBuilder(XmlSerializer serializer) throws IllegalArgumentException,
          IllegalStateException, IOException
  {
    super(serializer);
  }

  @Override
  public void addDataObject(AusfAUS obj) throws IllegalArgumentException, IllegalStateException, IOException
  {
    AusfAnzeige ausfAnz = obj.getAusfAnz();
    // These three kinds produce no IstHalt at all, so durchfahrt only ever sees the remaining
    // values.
    if (ausfAnz == AusfAnzeige.FESTE_HST ||
            ausfAnz == AusfAnzeige.BEDARF_KEINE_BEDIENUNG || 
            ausfAnz == AusfAnzeige.BEDARF_HST_SCHON_VORHANDEN)
      return;
    serializer.startTag(ns, "IstHalt");
    addTag("HaltID", String.valueOf(obj.getHstNr()));
    // Both times come from getZeit, so Abfahrtszeit and Ankunftszeit carry the same value when
    // written.
    zeitTag(obj.getZeit(), "Abfahrtszeit");
    zeitTag(obj.getZeit(), "Ankunftszeit");
    durchfahrt(obj);
    serializer.endTag(ns, "IstHalt");
  }
  
  /**
   * Fügt ein Zeittag mit korrektem Format hinzu, wenn es einen Wert besitzt.
   * @param zeit Zeit
   * @param cmd XML-Tag
   * @throws IOException Fehler im Writer
   */
  private void zeitTag(Calendar zeit, String cmd) throws IOException
  {
    // A time not strictly after ESMFormat.defaultMinTime counts as unset, and the element is left
    // out entirely.
    if (zeit.after(ESMFormat.defaultMinTime()))
    {
      serializer.startTag(ns, cmd);
      serializer.text(ESMFormat.vdvZeit(zeit));
      serializer.endTag(ns, cmd);
    }
  }
  
  private void durchfahrt(AusfAUS obj)
          throws IOException
  {
    serializer.startTag(ns, "Durchfahrt");
      // Feste und nicht bediente Haltestellen werden bereits in addDataObject herausgefiltert.
      switch (obj.getAusfAnz())
      {
        case FESTE_HST: 
        case BEDARF_KEINE_BEDIENUNG:
        case BEDARF_HST_SCHON_VORHANDEN:
          serializer.text(Boolean.TRUE.toString().toLowerCase());
          break;
        case BEDARF_MIT_EINSTEIGER:
        case BEDARF_MIT_EIN_und_AUSSTEIGER:
        case BEDARF_MIT_AUSSTEIGER:
          serializer.text(Boolean.FALSE.toString().toLowerCase());
          break;
        // Any other display value leaves the Durchfahrt element empty.
        default:
          break;
      }
    serializer.endTag(ns, "Durchfahrt");
  }


  
}
