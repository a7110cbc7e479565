package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.esmobjects.AusfAUS;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Tag;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builder für IstFahrt und IstHalt.
 */
public class SyteriaIstFahrtXmlBuilder extends SyteriaAbstractXmlBuilder<SyteriaIstFahrtXmlBuilder.LinieFahrt>
{
  
  private final SyteriaIstHaltXmlBuilder haltbuilder;
  
  /**
   * <p>
   * Liefert einen XML Builder für Ist-Fahrten.
   * </p>
   * @param serializer Externer Serializer
   * @throws IllegalArgumentException Tritt nicht auf
   * @throws IllegalStateException Tritt nicht auf.
   * @throws IOException Fehler vom Writer/Serializer.
   */
  public SyteriaIstFahrtXmlBuilder(XmlSerializer serializer) throws IllegalArgumentException,
          IllegalStateException, IOException
  {
    super(serializer);
    // The halt builder writes through the same serializer into this builder's writer, so IstHalt
    // elements land inside the IstFahrt opened by addIstFahrt.
    haltbuilder = new SyteriaIstHaltXmlBuilder(serializer);
    haltbuilder.writer = this.writer;
    haltbuilder.serializer.setOutput(writer);
  }

  @Override
  public void addDataObject(LinieFahrt obj) throws IllegalArgumentException, IllegalStateException, IOException
  {
    // A trip without halt data produces no IstFahrt element.
    if (obj.ausfAUSList.size() > 0)
      addIstFahrt(obj.hLinie.getHlinieNr(), obj.tag, obj.ausfAUSList);
  }
  
  /**
   * <p>
   * Fügt einer Fahrt IstFahrtDaten an.
   * </p>
   * @param linieId Linien-ID
   * @param tag Tagdaten
   * @param ausfs Zugehörige Ist-Halt Daten
   * @throws IOException Fehler im Writer
   */
  public void addIstFahrt(String linieId, Tag tag,
    Collection<AusfAUS> ausfs)
          throws IOException
  {
    serializer.startTag(ns, "IstFahrt");
    addTag("LinienID", linieId);
    // RichtungsID carries the trip designation from Tag, the same value as FahrtBezeichner.
    addTag("RichtungsID", tag.getFahrtBez());
    addFahrtRef(tag);
    // Komplettfahrt is always written as false.
    addTag("Komplettfahrt", Boolean.FALSE.toString().toLowerCase());
    for (AusfAUS ausf : ausfs)
      haltbuilder.addDataObject(ausf);
    serializer.endTag(ns, "IstFahrt");
  }
  
  private void addFahrtRef(Tag t) throws IOException
  {
    serializer.startTag(ns, "FahrtRef");
      serializer.startTag(ns, "FahrtID");
        addTag("FahrtBezeichner", t.getFahrtBez());
        // Betriebstag uses the VDV date format, not the time format.
        addTag("Betriebstag", ESMFormat.vdvDatum(t.getTagDatum()));
      serializer.endTag(ns, "FahrtID");
    serializer.endTag(ns, "FahrtRef");
  }
  
  /**
   * Datencontainer für ein IstFahrt Objekt.
   */
  public static class LinieFahrt
  {
    Tag tag;
    HLinie hLinie;
    List<AusfAUS> ausfAUSList;

    public LinieFahrt(Tag tag, HLinie hLinie, List<AusfAUS> ausfAUSList)
    {
      this.tag = tag;
      this.hLinie = hLinie;
      this.ausfAUSList = ausfAUSList;
    }
  }
  
}
