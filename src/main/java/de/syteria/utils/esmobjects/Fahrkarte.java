/*
 * Describes one Fahrkarte record that is built only through the nested Build. The builder keeps a
 * list of values that must be set and refuses to build while any is missing. The private
 * constructor copies the builder and turns a null bez into the empty string. The fields are
 * otherwise final, yet zst is a Calendar shared with the builder and handed out by getZst, so it
 * can still change. equals and hashCode leave out minPreis.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

public class Fahrkarte extends DefaultNullEquality<Fahrkarte> {
    
    /**
     * Sets all four required values, so its build passes the check. Its zst is a new
     * GregorianCalendar holding the time at which the class was initialized.
     */
    public static final Fahrkarte INVALID = new Fahrkarte.Build()
            .bezeichnung("UNGÜLTIG")
            .fahrkartePs(0, "")
            .fwb("UNGÜLTIG")
            .gueltig(FahrkarteGueltigkeit.UNDEFINIERT)
            .kurz("UNGÜLTIG")
            .minPreis(0.0)
            .sonder("UNGÜLTIG")
            .zst(new GregorianCalendar())
            .zusatz("UNGÜLTIG")
            .zuschlag(false)
            .build();
    private final int fahrkartePs;
    private final double minPreis;
    /**
     * Not final, because the constructor may replace null with the empty string after copying.
     * getBezeichnung therefore never returns null.
     */
    private String bez;
    private final String vdvServer;
    private final String fwb;
    private final String zusatz;
    private final String kurz;
    private final String sonder;
    private final FahrkarteGueltigkeit gueltig;
    private final boolean zuschlag;
    private final Calendar zst;
    
    /**
     * zst is kept by reference, so the builder, any copy builder and this record share one
     * Calendar.
     */
    private Fahrkarte(Fahrkarte.Build build) {
        
        this.fahrkartePs = build.fahrkartePs;
        this.minPreis = build.minPreis;
        this.bez = build.bez;
        this.vdvServer = build.vdvServer;
        this.fwb = build.fwb;
        this.zusatz = build.zusatz;
        this.kurz = build.kurz;
        this.sonder = build.sonder;
        this.gueltig = build.gueltig;
        this.zuschlag = build.zuschlag;
        this.zst = build.zst;
        if (bez == null) {
            bez = "";
        }
    }
    
    public String getBezeichnung() {
        return bez;
    }
    
    // -------------------------------------------------
    // getter
    public int getFahrkartePs() {
        return this.fahrkartePs;
    }
    
    public String getVdvServer() {
        return vdvServer;
    }
    
    public String getFwb() {
        return this.fwb;
    }
    
    public FahrkarteGueltigkeit getGueltig() {
        return gueltig;
    }
    
    public String getKurz() {
        return this.kurz;
    }
    
    /**
     * Always the opposite of isZuschlag, so each record is exactly one of the two.
     */
    public boolean isFahrkarte() {
        return !isZuschlag();
    }
    
    public boolean isZuschlag() {
        return this.zuschlag;
    }
    
    public String getSonder() {
        return this.sonder;
    }
    
    public String getZusatz() {
        return this.zusatz;
    }
    
    public double getMinPreis() {
        return this.minPreis;
    }
    
    public Calendar getZst() {
        return this.zst;
    }
    
    /**
     * Uses the same ten fields as equals, without minPreis. Two records differing only in minPreis
     * are therefore equal and hash alike.
     */
    @Override
    public int hashCode() {
        int result = fahrkartePs;
        result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
        result = 31 * result + (bez != null ? bez.hashCode() : 0);
        result = 31 * result + (fwb != null ? fwb.hashCode() : 0);
        result = 31 * result + (zusatz != null ? zusatz.hashCode() : 0);
        result = 31 * result + (kurz != null ? kurz.hashCode() : 0);
        result = 31 * result + (sonder != null ? sonder.hashCode() : 0);
        result = 31 * result + (gueltig != null ? gueltig.hashCode() : 0);
        result = 31 * result + (zuschlag ? 1 : 0);
        result = 31 * result + (zst != null ? zst.hashCode() : 0);
        return result;
    }
    
    /**
     * zst follows Calendar.equals, which also compares the time zone and other settings, not only
     * the instant.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        Fahrkarte fahrkarte = (Fahrkarte) o;
        
        if (fahrkartePs != fahrkarte.fahrkartePs) return false;
        if (!Objects.equals(vdvServer, fahrkarte.vdvServer)) {
            return false;
        }
        if (zuschlag != fahrkarte.zuschlag) return false;
        if (!Objects.equals(bez, fahrkarte.bez)) return false;
        if (!Objects.equals(fwb, fahrkarte.fwb)) return false;
        if (!Objects.equals(zusatz, fahrkarte.zusatz)) return false;
        if (!Objects.equals(kurz, fahrkarte.kurz)) return false;
        if (!Objects.equals(sonder, fahrkarte.sonder)) return false;
        if (gueltig != fahrkarte.gueltig) return false;
        return Objects.equals(zst, fahrkarte.zst);
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + ": fahrkartePs=" + fahrkartePs
                + "; bez=" + bez
                + "; fwb=" + fwb
                + "; zuschlag=" + zuschlag
                + ", minPreis=" + minPreis;
    }
    
    public enum FahrkarteGueltigkeit {
        
        UNDEFINIERT, TAG, WOCHE, MONAT, JAHR;
        
        /**
         * True for TAG, WOCHE, MONAT and JAHR; false only for UNDEFINIERT.
         */
        public boolean isZeitkarte() {
            return this != UNDEFINIERT;
        }
    }
    
    // fluent Builder
    // stellt fest ob alle zwingend zu setzenden Variablen gesetzt wurden
    public static class Build implements Builder<Fahrkarte> {
        
        /**
         * A builder that never calls minPreis yields -1 in the record.
         */
        private double minPreis = -1d;
        /**
         * Holds the names still missing, and each setter removes its own name. Only fahrkartePs,
         * bez, fwb and zuschlag start in the list. The removals for minPreis, zusatz, kurz, sonder
         * and gueltig therefore find nothing, and those values stay optional.
         */
        private final List<String> gesetzt;
        private Calendar zst;
        private int fahrkartePs;
        private String bez;
        private String fwb;
        private String zusatz;
        private String kurz;
        private String sonder;
        private FahrkarteGueltigkeit gueltig;
        private boolean zuschlag;
        /**
         * Being public, it can be written directly, but that does not take fahrkartePs off the
         * list.
         */
        public String vdvServer;
        
        public Build() {
            gesetzt = new ArrayList<>(Arrays.asList("fahrkartePs",
                    "bez", "fwb", "zuschlag"));
            // zst is preset and never listed, so zst(...) is optional and removes nothing.
            zst = ESMFormat.defaultMinTime();
        }
        
        /**
         * Starts with an empty list, so build() succeeds without any further setter. zst is taken
         * by reference, so the copy shares the source record's Calendar.
         */
        public Build(Fahrkarte fahrkarte) {
            this.gesetzt = new ArrayList<>();
            this.minPreis = fahrkarte.minPreis;
            this.zst = fahrkarte.zst;
            this.fahrkartePs = fahrkarte.fahrkartePs;
            this.bez = fahrkarte.bez;
            this.fwb = fahrkarte.fwb;
            this.zusatz = fahrkarte.zusatz;
            this.kurz = fahrkarte.kurz;
            this.sonder = fahrkarte.sonder;
            this.gueltig = fahrkarte.gueltig;
            this.zuschlag = fahrkarte.zuschlag;
            this.vdvServer = fahrkarte.vdvServer;
        }
        
        public Build fahrkartePs(int fahrkartePs, String vdvName) {
            this.fahrkartePs = fahrkartePs;
            this.vdvServer = vdvName;
            gesetzt.remove("fahrkartePs");
            return this;
        }
        
        public Build minPreis(double minPreis) {
            this.minPreis = minPreis;
            gesetzt.remove("minPreis");
            return this;
        }
        
        public Build bezeichnung(String bezeichnung) {
            this.bez = bezeichnung;
            gesetzt.remove("bez");
            return this;
        }
        
        public Build fwb(String fwb) {
            this.fwb = fwb;
            gesetzt.remove("fwb");
            return this;
        }
        
        public Build zusatz(String zusatz) {
            // null becomes the empty string here, as in kurz and sonder. fwb keeps null, and
            // bezeichnung keeps it only until the constructor replaces it.
            this.zusatz = zusatz == null ? "" : zusatz;
            gesetzt.remove("zusatz");
            return this;
        }
        
        public Build kurz(String kurz) {
            this.kurz = kurz == null ? "" : kurz;
            gesetzt.remove("kurz");
            return this;
        }
        
        public Build sonder(String sonder) {
            this.sonder = sonder == null ? "" : sonder;
            gesetzt.remove("sonder");
            return this;
        }
        
        /**
         * Maps 1 to TAG, 2 to WOCHE, 3 to MONAT and 4 to JAHR; any other code, such as 0, 5 or -1,
         * gives UNDEFINIERT. It delegates to the enum setter, so the list bookkeeping is the same.
         */
        public Build gueltig(int gueltig) {
            switch (gueltig) {
                case 1:
                    return gueltig(FahrkarteGueltigkeit.TAG);
                case 2:
                    return gueltig(FahrkarteGueltigkeit.WOCHE);
                case 3:
                    return gueltig(FahrkarteGueltigkeit.MONAT);
                case 4:
                    return gueltig(FahrkarteGueltigkeit.JAHR);
                default:
                    return gueltig(FahrkarteGueltigkeit.UNDEFINIERT);
            }
        }
        
        public Build gueltig(FahrkarteGueltigkeit gueltig) {
            this.gueltig = gueltig;
            gesetzt.remove("gueltig");
            return this;
        }
        
        public Build zuschlag(boolean zuschlag) {
            this.zuschlag = zuschlag;
            gesetzt.remove("zuschlag");
            return this;
        }
        
        public Build zst(Calendar zst) {
            this.zst = zst;
            return this;
        }
        
        @Override
        public Fahrkarte build() {
            
            // For example, new Build().fahrkartePs(1, "x").bezeichnung("A").build() throws a
            // message ending in [fwb, zuschlag], keeping the original order. After a successful
            // build the builder can be reused, and later records share its zst.
            if (gesetzt.size() > 0) {
                throw new IllegalStateException("Fehler: folgende Werte wurden nicht gesetzt: " + gesetzt);
            }
            return new Fahrkarte(this);
        }
    }
}
