/*
 * Represents one log entry as read from or written to the database, with final public fields. It
 * is built through the nested Build class, which keeps a list of required field names and removes
 * a name whenever its setter runs. build() refuses to create the object while any name is left,
 * and the copy constructor starts from an existing entry with an empty list. The date is passed in
 * as a Calendar but stored as a Date, and equals and hashCode cover all twelve fields.
 */
package de.syteria.utils.http.protokoll;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.esmobjects.Builder;
import de.syteria.utils.log.ESMProtokoll;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Einfaches Objekt um ein Protokolleintrag in der DB darzustellen.
 *
 */
public class ProtoDbObject {

  /**
   * Each setter returns the builder so calls can be chained, and any setter may be called again
   * later to overwrite a value.
   */
  public static class Build implements Builder<ProtoDbObject> {

    //<editor-fold defaultstate="collapsed" desc="Attribute">
    private final List<String> nichtGesetzt = new ArrayList<>();

    private int protaps;
    private String device;
    private Calendar protDatum;
    private String kenn;
    /**
     * auftrag is optional: it is not in the required list, and if never set it stays 0.
     */
    private int auftrag = 0;
    private String prog;
    private String klasse;
    private String protsub;
    private int startstop;
    private ESMProtokoll.Typ typ;
    private ESMProtokoll.Stufe stufe;
    private String protText;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Konstruktoren">
    public Build() {
      // Liste aller Pflichtfelder anlegen.
      this.nichtGesetzt.add("protaps");
      this.nichtGesetzt.add("device");
      this.nichtGesetzt.add("protDatum");
      this.nichtGesetzt.add("kenn");
      this.nichtGesetzt.add("prog");
      this.nichtGesetzt.add("klasse");
      this.nichtGesetzt.add("protsub");
      this.nichtGesetzt.add("startstop");
      this.nichtGesetzt.add("typ");
      this.nichtGesetzt.add("stufe");
      this.nichtGesetzt.add("protText");
    }

    /**
     * Copies every field of pdo, so the result can be changed through setters and rebuilt. The
     * date goes into a fresh Calendar from ESMFormat.now() set to pdo's time, so the builder does
     * not hold pdo's Date object.
     */
    public Build(ProtoDbObject pdo) {
      this();

      this.protaps = pdo.protaps;
      this.device = pdo.device;
      this.protDatum = ESMFormat.now();
      this.protDatum.setTime(pdo.protDatum);
      this.kenn = pdo.kenn;
      this.auftrag = pdo.auftragPs;
      this.prog = pdo.prog;
      this.klasse = pdo.klasse;
      this.protsub = pdo.protsub;
      this.startstop = pdo.startstop;
      this.typ = pdo.typ;
      this.stufe = pdo.stufe;
      this.protText = pdo.protText;
      
      // The list was filled by this(), but every field is now present, so it is emptied so that
      // build() passes without further setters.
      this.nichtGesetzt.clear();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Setter">
    public Build setProtaps(int protaps) {
      this.protaps = protaps;
      // Removing a name that is already gone does nothing, so repeated calls are harmless.
      nichtGesetzt.remove("protaps");
      return this;
    }

    public Build setDevice(String device) {
      this.device = device;
      nichtGesetzt.remove("device");
      return this;
    }

    public Build setProtDatum(Calendar protDatum) {
      // Only protDatum is checked, because the ProtoDbObject constructor calls getTime() on it.
      // The other setters accept null, and a null value still counts as set.
      if (protDatum == null) {
        throw new NullPointerException("protDatum darf nicht null sein!");
      }

      this.protDatum = protDatum;
      nichtGesetzt.remove("protDatum");
      return this;
    }

    public Build setKenn(String kenn) {
      this.kenn = kenn;
      nichtGesetzt.remove("kenn");
      return this;
    }

    /**
     * Unlike the other setters, this one touches no list entry, because auftrag is not required.
     */
    public Build setAuftrag(int auftrag) {
      this.auftrag = auftrag;
      return this;
    }

    public Build setProg(String prog) {
      this.prog = prog;
      nichtGesetzt.remove("prog");
      return this;
    }

    public Build setKlasse(String klasse) {
      this.klasse = klasse;
      nichtGesetzt.remove("klasse");
      return this;
    }

    public Build setProtsub(String protsub) {
      this.protsub = protsub;
      nichtGesetzt.remove("protsub");
      return this;
    }

    public Build setStartstop(int startstop) {
      this.startstop = startstop;
      nichtGesetzt.remove("startstop");
      return this;
    }

    public Build setTyp(ESMProtokoll.Typ typ) {
      this.typ = typ;
      nichtGesetzt.remove("typ");
      return this;
    }

    public Build setStufe(ESMProtokoll.Stufe stufe) {
      this.stufe = stufe;
      nichtGesetzt.remove("stufe");
      return this;
    }

    public Build setProtText(String protText) {
      this.protText = protText;
      nichtGesetzt.remove("protText");
      return this;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Methoden">
    @Override
    public ProtoDbObject build() {
      // Example: new Build().setProtaps(1).build() throws, and the message lists the ten names
      // still in the list.
      if (!this.nichtGesetzt.isEmpty()) {
        throw new IllegalStateException("Folgende Werte müssen zwingend " + "gesetzt sein: " + this.nichtGesetzt);
      }

      // The Calendar is passed as given, so a Calendar from setProtDatum is read at this moment
      // and not when it was set.
      return new ProtoDbObject(this.protaps, this.device, this.protDatum, this.kenn, this.auftrag, this.prog,
              this.klasse, this.protsub, this.startstop, this.typ, this.stufe, this.protText);
    }
    //</editor-fold>

  }

  //<editor-fold defaultstate="collapsed" desc="Attribute">
  public final int protaps;
  public final String device;
  public final Date protDatum;
  public final String kenn;
  public final int auftragPs;
  public final String prog;
  public final String klasse;
  public final String protsub;
  public final int startstop;
  public final ESMProtokoll.Typ typ;
  public final ESMProtokoll.Stufe stufe;
  public final String protText;
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Konstruktoren">
  public ProtoDbObject(int protaps, String device, Calendar protDatum, String kenn, int auftragPs, String prog,
          String klasse, String protsub, int startstop, ESMProtokoll.Typ typ, ESMProtokoll.Stufe stufe, String protText) {
    this.protaps = protaps;
    this.device = device;
    // Calendar.getTime() returns a new Date, so later changes to the caller's Calendar do not
    // change this entry.
    this.protDatum = protDatum.getTime();
    this.kenn = kenn;
    this.auftragPs = auftragPs;
    this.prog = prog;
    this.klasse = klasse;
    this.protsub = protsub;
    this.startstop = startstop;
    this.typ = typ;
    this.stufe = stufe;
    this.protText = protText;
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="generierte Methoden">
  @Override
  public int hashCode() {
    // Starts at 0 and folds in the same fields that equals compares, each multiplied by 31, with
    // null fields adding 0. Equal entries therefore get equal hashes.
    int hash = 0;
    hash = 31 * hash + this.protaps;
    hash = 31 * hash + (this.device != null ? this.device.hashCode() : 0);
    hash = 31 * hash + (this.protDatum != null ? this.protDatum.hashCode() : 0);
    hash = 31 * hash + (this.kenn != null ? this.kenn.hashCode() : 0);
    hash = 31 * hash + this.auftragPs;
    hash = 31 * hash + (this.prog != null ? this.prog.hashCode() : 0);
    hash = 31 * hash + (this.klasse != null ? this.klasse.hashCode() : 0);
    hash = 31 * hash + (this.protsub != null ? this.protsub.hashCode() : 0);
    hash = 31 * hash + this.startstop;
    hash = 31 * hash + (this.typ != null ? this.typ.hashCode() : 0);
    hash = 31 * hash + (this.stufe != null ? this.stufe.hashCode() : 0);
    hash = 31 * hash + (this.protText != null ? this.protText.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ProtoDbObject other = (ProtoDbObject) obj;
    if (this.protaps != other.protaps) {
      return false;
    }
    if (this.auftragPs != other.auftragPs) {
      return false;
    }
    if (this.startstop != other.startstop) {
      return false;
    }
    if ((this.device == null) ? (other.device != null) : !this.device.equals(other.device)) {
      return false;
    }
    // This counts as equal when both references are the same, including both null, or when
    // Date.equals matches the milliseconds.
    if (this.protDatum != other.protDatum && (this.protDatum == null || !protDatum.equals(other.protDatum))) {
      return false;
    }
    if ((this.kenn == null) ? (other.kenn != null) : !this.kenn.equals(other.kenn)) {
      return false;
    }
    if ((this.prog == null) ? (other.prog != null) : !this.prog.equals(other.prog)) {
      return false;
    }
    if ((this.klasse == null) ? (other.klasse != null) : !this.klasse.equals(other.klasse)) {
      return false;
    }
    if ((this.protsub == null) ? (other.protsub != null) : !this.protsub.equals(other.protsub)) {
      return false;
    }
    // typ and stufe are compared by reference with !=, so only the identical instance counts as
    // equal.
    if (this.typ != other.typ) {
      return false;
    }
    if (this.stufe != other.stufe) {
      return false;
    }
    if ((this.protText == null) ? (other.protText != null) : !this.protText.equals(other.protText)) {
      return false;
    }
    return true;
  }
  //</editor-fold>

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    // Only protaps, date and text are written. For example, protaps 42 gives "42 (" + the Date's
    // toString + "): " + the text.
    str.append(this.protaps);
    str.append(" (");
    str.append(this.protDatum);
    str.append("): ");
    str.append(this.protText);
    return str.toString();
  }

}
