/*
 * Serialises GPS tracks to XML. Consecutive tracks of the same device are wrapped in one GPSTrack
 * element whose Sender attribute is that device id, with one Track child per point. addDataObject
 * compares each track's device id with the previous one to decide whether to open, close or keep
 * the GPSTrack element, and getXml closes the last element before the base class produces the
 * text.
 */
package de.syteria.utils.xml;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.TrackingStatus;
import de.syteria.utils.gps.data.GpsTrack;
import de.syteria.utils.koordinaten.Koord;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class SyteriaTrackingXmlBuilder extends SyteriaAbstractXmlBuilder<GpsTrack> {

  /**
   * Device id of the last added track. Empty means no GPSTrack element has been opened yet.
   */
  private String trackGeraeteId = "";

  public SyteriaTrackingXmlBuilder(XmlSerializer serializer)
          throws IllegalArgumentException, IllegalStateException, IOException  {
    super(serializer);
  }

  @Override
  public void addDataObject(GpsTrack currentTrack)
          throws IllegalArgumentException, IllegalStateException, IOException {
    if (trackGeraeteId.isEmpty()) {
      startGPSTrackElement(currentTrack.getGeraeteId());
    } else if (!trackGeraeteId.equals(currentTrack.getGeraeteId())) {
      // A change of device closes the open element and starts a new one. For example, tracks of
      // devices A, A, B, A give three GPSTrack elements.
      endGPSTrackElement();
      startGPSTrackElement(currentTrack.getGeraeteId());
    }

    addDataElementOnly(currentTrack);

    trackGeraeteId = currentTrack.getGeraeteId();
  }

  private void startGPSTrackElement(String geraeteId)
          throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.startTag(ns, "GPSTrack");
    serializer.attribute(ns, "Sender", geraeteId);
  }

  private void endGPSTrackElement()
          throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.endTag(ns, "GPSTrack");
  }

  private void addDataElementOnly(GpsTrack currentTrack)
          throws IllegalArgumentException, IllegalStateException, IOException {
    serializer.startTag(ns, "Track");
    // For KeineHST the Status attribute is left out entirely.
    if (currentTrack.getStatus() != TrackingStatus.KeineHST) {
      serializer.attribute(
              ns,
              "Status",
              String.valueOf(currentTrack.getStatus().getId()));
    }
    serializer.attribute(
            ns, "Lon",
            String.valueOf(Koord.GPS_GradDez2Msec(currentTrack.getTrackLaenge())));
    serializer.attribute(
            ns, "Lat",
            String.valueOf(Koord.GPS_GradDez2Msec(currentTrack.getTrackBreite())));
    serializer.text(ESMFormat.vdvZeit(currentTrack.getTrackZeit()));
    serializer.endTag(ns, "Track");
  }

  @Override
  public String getXml()
          throws IllegalArgumentException, IllegalStateException, IOException {
    // Closes the GPSTrack element that is still open, so that the serialised document is complete.
    if(!trackGeraeteId.isEmpty()) endGPSTrackElement();
    return super.getXml();
  }
}
