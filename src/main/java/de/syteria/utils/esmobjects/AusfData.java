package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.gps.Erdkoordinate;

import java.util.Calendar;

/**
 * {@linkplain AusfData} modelliert die Daten einer Haltestelle auf einer Fahrtroute.
 *
 * @see AusfDataPoint
 */
public class AusfData {
    /**
     * ERSTELLT and GEAENDERT have negative ids, IN_UEBERTRAGUNG 0 and UEBERTRAGEN 1. getById must
     * map every id back, so a new constant also needs a new case there.
     */
    public enum AusfStatus {
        ERSTELLT(-2),
        GEAENDERT(-1),
        IN_UEBERTRAGUNG(0),
        UEBERTRAGEN(1);

        private int id;

        AusfStatus(int id) {
            this.id = id;
        }

        /**
         * Inverse of getId. Any id outside -2..1 throws IllegalArgumentException, so stored ids
         * must come from getId.
         */
        public static AusfStatus getById(int id) {
            switch (id) {
                case -2:
                    return AusfStatus.ERSTELLT;
                case -1:
                    return AusfStatus.GEAENDERT;
                case 0:
                    return AusfStatus.IN_UEBERTRAGUNG;
                case 1:
                    return AusfStatus.UEBERTRAGEN;
                default:
                    throw new IllegalArgumentException("Für die id " + id + " konnte kein Element in AusfStatus gefunden werden!");
            }
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Instanzieren des {@link AusfData} Objektes mit allen relevanten Daten.
     *
     * @param tagPs         Tag der Fahrplanstellung.
     * @param vdvServer     Server, von dem die Daten stammen.
     * @param zeit          Zeitpunkt des Datensatzes.
     * @param hstNr         NR des Haltepunktes
     * @param ausfAPs       AusfAPs des Datensatzes
     * @param laenge        Länge der Haltestelle, nicht der Abfahrt/Ankunft
     * @param breite        Breite der Haltestelle, nicht der Abfahrt/Ankunft
     * @param abfahrt       Zeitpunkt der Abfahrt
     * @param ankunft       Zeitpunkt der Ankunft
     * @param abfahrtLaenge Länge von der Abfahrt
     * @param abfahrtBreite Breite von der Abfahrt
     * @param ankunftLaenge Laenge von der Ankunft
     * @param ankunftBreite Breite von der Ankunft
     * @param status        Status von den Daten für spätere Übertragung
     */
    public AusfData(int tagPs, String vdvServer, Calendar zeit, int hstNr, int ausfAPs, double laenge, double breite,
                    Calendar abfahrt, Calendar ankunft, double abfahrtLaenge, double abfahrtBreite, double ankunftLaenge,
                    double ankunftBreite, AusfData.AusfStatus status) {
        // The Calendar arguments are stored without copying. Changing one later also changes this
        // object and its hashCode.
        this.tagPs = tagPs;
        this.vdvServer = vdvServer;
        this.zeit = zeit;
        this.hstNr = hstNr;
        this.ausfAPs = ausfAPs;
        this.laenge = laenge;
        this.breite = breite;

        this.abfahrt = abfahrt;
        this.ankunft = ankunft;
        this.abfahrtLaenge = abfahrtLaenge;
        this.abfahrtBreite = abfahrtBreite;
        this.ankunftLaenge = ankunftLaenge;
        this.ankunftBreite = ankunftBreite;

        this.status = status;

        // Ankunft/Abfahrt gelten als gesetzt, wenn Koordinaten vorhanden sind und die Zeit nach der Minimalzeit liegt
        if (ankunftBreite != 0 && ankunftLaenge != 0 && ankunft.after(ESMFormat.defaultMinTime())) {
            ankunftSet = true;
        }
        // Same rule as for the arrival: a null abfahrt is only allowed while a coordinate is 0.
        if (abfahrtBreite != 0 && abfahrtLaenge != 0 && abfahrt.after(ESMFormat.defaultMinTime())) {
            abfahrtSet = true;
        }
    }

    /**
     * Gibt den TagPS wieder.
     *
     * @return TagPS des Datensatzes
     */
    public int getTagPs() {
        return tagPs;
    }

    /**
     * Gets the server of the data.
     *
     * @return name of the server the data came from
     */
    public String getVdvServer() {
        return vdvServer;
    }

    /**
     * Gets the {@link Calendar} containing the date of the AusfData.
     *
     * @return a {@link Calendar}
     */
    public Calendar getZeit() {
        return zeit;
    }

    /**
     * Gibt die HaltestellenNR wieder.
     *
     * @return HaltestellenNR
     */
    public int getHstNr() {
        return hstNr;
    }

    /**
     * Gibt den AusfAPs wieder.
     *
     * @return AusfAPs
     */
    public int getAusfAPs() {
        return ausfAPs;
    }

    /**
     * Gibt die Länge der Haltestelle, nicht der Abfahrt/Ankunft wieder.
     *
     * @return Länge der Haltestelle
     */
    public double getLaenge() {
        return laenge;
    }

    /**
     * Gibt die Breite der Haltestelle, nicht der Abfahrt/Ankunft wieder.
     *
     * @return Breite der Haltestelle
     */
    public double getBreite() {
        return breite;
    }

    /**
     * Gibt den Abfahrt {@link Calendar} zurück.
     *
     * @return Calendar von der Abfahrt
     */
    public Calendar getAbfahrt() {
        return abfahrt;
    }

    /**
     * Gibt den Ankunft {@link Calendar} zurück.
     *
     * @return Calendar von der Ankunft
     */
    public Calendar getAnkunft() {
        return ankunft;
    }

    /**
     * Gibt die Länge der Abfahrt zurück.
     *
     * @return Länge der Abfahrt.
     */
    public double getAbfahrtLaenge() {
        return abfahrtLaenge;
    }

    /**
     * Setzt die Länge der Abfahrt.
     *
     * @param abfahrtLaenge Länge der Abfahrt
     */
    private void setAbfahrtLaenge(double abfahrtLaenge) {
        this.abfahrtLaenge = abfahrtLaenge;
    }

    /**
     * Gibt die Breite von der Abfahrt wieder.
     *
     * @return Breite der Abfahrt.
     */
    public double getAbfahrtBreite() {
        return abfahrtBreite;
    }

    /**
     * Setzt die Breite der Abfahrt.
     *
     * @param abfahrtBreite Breite der Abfahrt
     */
    private void setAbfahrtBreite(double abfahrtBreite) {
        this.abfahrtBreite = abfahrtBreite;
    }

    /**
     * Gibt die Länge der Ankunft wieder.
     *
     * @return Länge der Ankunft.
     */
    public double getAnkunftLaenge() {
        return ankunftLaenge;
    }

    /**
     * Setzt die Länge der Ankunft.
     *
     * @param ankunftLaenge Länge der Ankunft
     */
    private void setAnkunftLaenge(double ankunftLaenge) {
        this.ankunftLaenge = ankunftLaenge;
    }

    /**
     * Gibt die Breite der Ankunft wieder.
     *
     * @return Breite der Ankunft.
     */
    public double getAnkunftBreite() {
        return ankunftBreite;
    }

    /**
     * Setzt die Breite der Ankunft.
     *
     * @param ankunftBreite Breite der Ankunft
     */
    private void setAnkunftBreite(double ankunftBreite) {
        this.ankunftBreite = ankunftBreite;
    }

    public AusfStatus getStatus() {
        return status;
    }

    /**
     * Setzten von Zeit und den Koordinaten für die Abfahrt.
     *
     * @param abfahrt       {@link Calendar} der Abfahrt
     * @param erdkoordinate {@link Erdkoordinate} der Abfahrt
     */
    public void setAbfahrt(Calendar abfahrt, Erdkoordinate erdkoordinate) {
        // Unlike the constructor, this sets the flag without any check, so a null time or zero
        // coordinates still count as set. The flag and the time are assigned before erdkoordinate
        // is read. A null erdkoordinate therefore throws with the flag already true and the time
        // already replaced.
        this.abfahrtSet = true;
        this.abfahrt = abfahrt;
        setAbfahrtKoordinate(erdkoordinate);
    }

    /**
     * Each axis is stored as the plain getWinkel value of the coordinate.
     */
    private void setAbfahrtKoordinate(Erdkoordinate erdkoordinate) {
        setAbfahrtBreite(erdkoordinate.getBreite().getWinkel());
        setAbfahrtLaenge(erdkoordinate.getLaenge().getWinkel());
    }

    /**
     * Setzt die Zeit und {@link Erdkoordinate} für die Ankunft.
     *
     * @param ankunft       {@link Calendar} der Ankunft
     * @param erdkoordinate {@link Erdkoordinate} an der Ankunft
     */
    public void setAnkunft(Calendar ankunft, Erdkoordinate erdkoordinate) {
        // Same order as setAbfahrt: the flag and the time change before erdkoordinate is
        // dereferenced.
        this.ankunftSet = true;
        this.ankunft = ankunft;
        setAnkunftKoordinate(erdkoordinate);
    }

    private void setAnkunftKoordinate(Erdkoordinate erdkoordinate) {
        setAnkunftBreite(erdkoordinate.getBreite().getWinkel());
        setAnkunftLaenge(erdkoordinate.getLaenge().getWinkel());
    }

    /**
     * Boolscher Wert ob die Abfahrt gesetzt ist.
     *
     * @return Wahr, wenn gesetzt
     */
    public boolean isAbfahrtSet() {
        return abfahrtSet;
    }

    /**
     * Boolscher Wert ob die Ankunft gesetzt ist.
     *
     * @return Wahr, wenn gesetzt
     */
    public boolean isAnkunftSet() {
        return ankunftSet;
    }

    /**
     * Covers the same fields as equals. Abfahrt, ankunft, their coordinates and flags change
     * through the setters. An instance changed after being put in a HashSet or used as a HashMap
     * key will no longer be found there.
     */
    @Override
    public int hashCode() {
        int result = tagPs;
        result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
        result = 31 * result + (zeit != null ? zeit.hashCode() : 0);
        result = 31 * result + hstNr;
        result = 31 * result + ausfAPs;
        long temp;
        // Folds the 64 bit pattern into an int the same way Double.hashCode does. This stays
        // consistent with Double.compare in equals: NaN hashes alike, 0.0 and -0.0 differ.
        temp = Double.doubleToLongBits(laenge);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(breite);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (abfahrt != null ? abfahrt.hashCode() : 0);
        result = 31 * result + (ankunft != null ? ankunft.hashCode() : 0);
        result = 31 * result + (ankunftSet ? 1 : 0);
        result = 31 * result + (abfahrtSet ? 1 : 0);
        temp = Double.doubleToLongBits(abfahrtLaenge);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(abfahrtBreite);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(ankunftLaenge);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(ankunftBreite);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    /**
     * Exact class match, so subclasses never equal an AusfData. Double.compare treats NaN as equal
     * to NaN and 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AusfData ausfData = (AusfData) o;

        if (tagPs != ausfData.tagPs)
            return false;
        if (hstNr != ausfData.hstNr)
            return false;
        if (ausfAPs != ausfData.ausfAPs)
            return false;
        if (Double.compare(ausfData.laenge, laenge) != 0)
            return false;
        if (Double.compare(ausfData.breite, breite) != 0)
            return false;
        if (ankunftSet != ausfData.ankunftSet)
            return false;
        if (abfahrtSet != ausfData.abfahrtSet)
            return false;
        if (Double.compare(ausfData.abfahrtLaenge, abfahrtLaenge) != 0)
            return false;
        if (Double.compare(ausfData.abfahrtBreite, abfahrtBreite) != 0)
            return false;
        if (Double.compare(ausfData.ankunftLaenge, ankunftLaenge) != 0)
            return false;
        if (Double.compare(ausfData.ankunftBreite, ankunftBreite) != 0)
            return false;
        if (vdvServer != null ? !vdvServer.equals(ausfData.vdvServer) : ausfData.vdvServer != null)
            return false;
        if (zeit != null ? !zeit.equals(ausfData.zeit) : ausfData.zeit != null)
            return false;
        if (abfahrt != null ? !abfahrt.equals(ausfData.abfahrt) : ausfData.abfahrt != null)
            return false;
        if (ankunft != null ? !ankunft.equals(ausfData.ankunft) : ausfData.ankunft != null)
            return false;
        // Enum constants are singletons, so identity comparison suffices.
        return status == ausfData.status;
    }

    @Override
    public String toString() {
        return "AusfData{" +
                "ausfAPs=" + ausfAPs +
                ", status=" + status +
                ", hstNr=" + hstNr +
                ", ankunftSet=" + ankunftSet +
                ", abfahrtSet=" + abfahrtSet +
                '}';
    }

    /**
     * Tag vom Primärschlüssel
     */
    protected int tagPs;
    /**
     * Server, von dem die Daten stammen
     */
    protected final String   vdvServer;
    /**
     * Zeitstempel
     */
    protected       Calendar zeit;
    /**
     * Nummer der Haltestelle
     */
    protected       int      hstNr;
    /**
     * AusfAPs des Datensatzes
     */
    protected       int      ausfAPs;
    /**
     * Länge der Haltestelle
     */
    protected       double   laenge;
    /**
     * Breite der Haltestelle
     */
    protected       double   breite;
    /**
     * Zeit der Abfahrt
     */
    protected       Calendar abfahrt;
    /**
     * Zeit der Ankunft
     */
    protected       Calendar ankunft;
    /**
     * Länge der Abfahrt
     */
    protected       double   abfahrtLaenge;
    /**
     * Breite der Abfahrt
     */
    protected       double   abfahrtBreite;
    /**
     * Länge der Ankunft
     */
    protected       double   ankunftLaenge;
    /**
     * Breite der Ankunft
     */
    protected       double   ankunftBreite;
    /**
     * {@link AusfStatus} für die Daten, gibt die Möglichkeit diese noch zu übertragen.
     */
    protected       AusfStatus status;

    /**
     * Both flags start false. Only the constructor check and setAbfahrt/setAnkunft set them, and
     * nothing sets them back to false.
     */
    protected boolean ankunftSet = false;
    protected boolean abfahrtSet = false;
}
