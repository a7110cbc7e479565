/*
 * Holds one FW record whose fields are set only through the nested fluent Build. Callers chain
 * setters and call build(), and the private constructor copies each builder field, optionally
 * cutting both stop names at the first slash. FW has no setters, but the two Calendars are shared
 * with the builder and returned by the getters without copying, so changing them changes the
 * record. equals and hashCode cover every field except hasPrintables. Build(FW) starts a new
 * builder from an existing record to derive a changed copy.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.FahrtArt;

import java.util.Calendar;

public class FW {
    
    // UNGÜLTIGER FW
    public static final FW INVALID =
            new Build().setFwPs(-1).setFwBemerkung("UNGÜLTIGER FW")
                    .setfWGast("UNGÜLTIGER FW").setAuftragId(-1, "").build();
    
    public enum FwStatus {
        
        B,
        DI,
        DM,
        DU,
        X,
        M,
        L,
        S,
        A
        
    }
    
    private int FWPs;
    private int fwNr;
    private int auftragPs;
    private String vdvServer;
    private String linie;
    private int abKurs;
    private int anKurs;
    private String hpktBezVon;
    private String hpktBezNach;
    private String fwBem;
    private Calendar fWAb;
    private Calendar fWAn;
    private String fwGast;
    private String fwTelefon;
    private String zubringerText;
    private String abbringerText;
    private FahrtArt zweig;
    private FwStatus fwStatus;
    /**
     * These three initializers never last, because the constructor always assigns over them. A
     * fresh Build therefore yields 0, 0 and false unless its setters are called.
     */
    private int abHstNr = -1;
    private int anHstNr = -1;
    private boolean hasPrintables = true;
    
    /**
     * The Calendars are taken by reference. A later setFwAbZeit(long) or setFwAnZeit(long) on the
     * same builder therefore moves the time of every FW it has already built.
     */
    private FW(Build build) {
        
        this.FWPs = build.fWPs;
        this.fwNr = build.fwNr;
        this.auftragPs = build.auftragPs;
        this.vdvServer = build.vdvServer;
        this.linie = build.linie;
        this.abKurs = build.abKurs;
        this.anKurs = build.anKurs;
        // Each stop name keeps only the text before the first slash: "A/B/C" and "A/" become "A",
        // "A" stays "A", and "/B" becomes the empty string. Both names must be non-null here, or
        // split throws a NullPointerException. A name made only of slashes splits into an empty
        // array, and [0] then throws ArrayIndexOutOfBoundsException.
        if (build.hstAbschneiden) {
            this.hpktBezVon = build.hpktBezVon.split("/")[0];
            this.hpktBezNach = build.hpktBezNach.split("/")[0];
        } else {
            this.hpktBezVon = build.hpktBezVon;
            this.hpktBezNach = build.hpktBezNach;
        }
        this.fwBem = build.fwBem;
        this.fWAb = build.fWAbZeit;
        this.fWAn = build.fWAnZeit;
        this.fwGast = build.fWGast;
        this.fwTelefon = build.fwTelefon;
        this.zubringerText = build.zubringerTxt;
        this.abbringerText = build.abbringerTxt;
        this.abHstNr = build.abHstNr;
        this.anHstNr = build.anHstNr;
        this.zweig = build.zweig;
        this.fwStatus = build.fwStatus;
        this.hasPrintables = build.hasPrintables;
        
    }
    
    /**
     * Folds the same 20 fields that equals compares, using the usual 31 multiplier, with null
     * objects counting as 0. Records that are equal therefore get the same hash. fWAb and fWAn are
     * mutable Calendars, so changing one while the record sits in a hash collection changes its
     * hash.
     */
    @Override
    public int hashCode() {
        int result = auftragPs;
        result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
        result = 31 * result + FWPs;
        result = 31 * result + fwNr;
        result = 31 * result + (linie != null ? linie.hashCode() : 0);
        result = 31 * result + abKurs;
        result = 31 * result + anKurs;
        result = 31 * result + (hpktBezVon != null ? hpktBezVon.hashCode() : 0);
        result = 31 * result + (hpktBezNach != null ? hpktBezNach.hashCode() : 0);
        result = 31 * result + (fwBem != null ? fwBem.hashCode() : 0);
        result = 31 * result + (fWAb != null ? fWAb.hashCode() : 0);
        result = 31 * result + (fWAn != null ? fWAn.hashCode() : 0);
        result = 31 * result + (fwGast != null ? fwGast.hashCode() : 0);
        result = 31 * result + (zubringerText != null ? zubringerText.hashCode() : 0);
        result = 31 * result + (abbringerText != null ? abbringerText.hashCode() : 0);
        result = 31 * result + abHstNr;
        result = 31 * result + anHstNr;
        result = 31 * result + (zweig != null ? zweig.hashCode() : 0);
        result = 31 * result + (fwStatus != null ? fwStatus.hashCode() : 0);
        result = 31 * result + (fwTelefon != null ? fwTelefon.hashCode() : 0);
        return result;
    }
    
    /**
     * Checks the int fields first, then the strings and Calendars with a null-aware equals, and
     * the two enums by identity. Calendar.equals also compares the time zone and other calendar
     * settings, so the same instant in another zone counts as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        
        FW fw = (FW) o;
        
        if (auftragPs != fw.auftragPs) {
            return false;
        }
        if (FWPs != fw.FWPs) {
            return false;
        }
        if (fwNr != fw.fwNr) {
            return false;
        }
        if (abKurs != fw.abKurs) {
            return false;
        }
        if (anKurs != fw.anKurs) {
            return false;
        }
        if (abHstNr != fw.abHstNr) {
            return false;
        }
        if (anHstNr != fw.anHstNr) {
            return false;
        }
        if (vdvServer != null ? !vdvServer.equals(fw.vdvServer) : fw.vdvServer != null) {
            return false;
        }
        if (linie != null ? !linie.equals(fw.linie) : fw.linie != null) {
            return false;
        }
        if (hpktBezVon != null ? !hpktBezVon.equals(fw.hpktBezVon) : fw.hpktBezVon != null) {
            return false;
        }
        if (hpktBezNach != null ? !hpktBezNach.equals(fw.hpktBezNach) : fw.hpktBezNach != null) {
            return false;
        }
        if (fwBem != null ? !fwBem.equals(fw.fwBem) : fw.fwBem != null) {
            return false;
        }
        if (fWAb != null ? !fWAb.equals(fw.fWAb) : fw.fWAb != null) {
            return false;
        }
        if (fWAn != null ? !fWAn.equals(fw.fWAn) : fw.fWAn != null) {
            return false;
        }
        if (fwGast != null ? !fwGast.equals(fw.fwGast) : fw.fwGast != null) {
            return false;
        }
        if (zubringerText != null ? !zubringerText.equals(fw.zubringerText) : fw.zubringerText != null) {
            return false;
        }
        if (abbringerText != null ? !abbringerText.equals(fw.abbringerText) : fw.abbringerText != null) {
            return false;
        }
        if (zweig != fw.zweig) {
            return false;
        }
        if (fwStatus != fw.fwStatus) {
            return false;
        }
        return fwTelefon != null ? fwTelefon.equals(fw.fwTelefon) : fw.fwTelefon == null;
    }
    
    /**
     * Prints only FWPs, the two Kurs values, the guest and the stop names, so two unequal records
     * can print alike.
     */
    @Override
    public String toString() {
        return "FWPs=" + FWPs
                + ": abKurs=" + abKurs + ", anKurs=" + anKurs
                + ", Gast=" + fwGast + ", Von=" + hpktBezVon
                + ", Nach=" + hpktBezNach;
    }
    
    /**
     * @return einen String mit Rufnummer, sonst null
     */
    public String getFwTelefon() {
        return fwTelefon;
    }
    
    public boolean hasPrintables() {
        return hasPrintables;
    }
    
    public int getAbHstNr() {
        
        return abHstNr;
    }
    
    public int getAnHstNr() {
        return anHstNr;
    }
    
    /**
     * Returns the value set through setTarifZweig.
     */
    public FahrtArt getFahrtArt() {
        return zweig;
        
    }
    
    public String getHpktBezVon() {
        return hpktBezVon;
    }
    
    public int getAuftragPs() {
        return auftragPs;
    }
    
    public String getVdvServer() {
        return vdvServer;
    }
    
    public String getFwGast() {
        return fwGast;
    }
    
    public int getFwPs() {
        return FWPs;
    }
    
    public String getLinie() {
        return linie;
        
    }
    
    /**
     * Hands out the stored Calendar itself. Changing it changes this record, its hash and the
     * builder it came from.
     */
    public Calendar getFwAb() {
        return fWAb;
        
    }
    
    public Calendar getFwAn() {
        return fWAn;
        
    }
    
    public String getHpktBezNach() {
        return hpktBezNach;
        
    }
    
    public int getAbKurs() {
        return abKurs;
        
    }
    
    public int getAnKurs() {
        return anKurs;
        
    }
    
    public String getAbbringerText() {
        return abbringerText;
        
    }
    
    public String getFwBem() {
        return fwBem;
    }
    
    public String getZubringerText() {
        return zubringerText;
    }
    
    /**
     * Tests zubringerText, not abbringerText. It is true when the text starts with "von: " in any
     * letter case: "Von: Markt" gives true, while "Von:Markt" and null give false. matches must
     * fit the whole text and the dot does not cross line breaks, so "von: A" followed by a newline
     * and more text gives false.
     */
    public boolean isAbbringer() {
        return zubringerText != null && (!zubringerText.isEmpty())
                && zubringerText.matches("(?i)^von: .*");
    }
    
    public FwStatus getFwStatus() {
        return fwStatus;
    }
    
    // fluent Builder
    public static class Build implements Builder<FW> {
        
        /**
         * A fresh builder starts with ints at 0, both booleans false and objects null. build()
         * copies these as they are and checks nothing.
         */
        private String fwTelefon;
        private boolean hstAbschneiden = false;
        private int fWPs;
        private int fwNr;
        private FahrtArt zweig;
        private boolean hasPrintables;
        private String fWGast;
        private int auftragPs;
        private String linie;
        private int abHstNr;
        private int abKurs;
        private Calendar fWAbZeit;
        private String hpktBezVon;
        private String abbringerTxt;
        private int anHstNr;
        private int anKurs;
        private Calendar fWAnZeit;
        private String hpktBezNach;
        private String zubringerTxt;
        private String fwBem;
        private FwStatus fwStatus;
        private String vdvServer;
        
        public Build() {
        
        }
        
        /**
         * Copies most fields, but not hstAbschneiden, which restarts at false. The Calendars are
         * copied. Stop names are taken as already stored, so names cut on the first build stay
         * cut.
         */
        public Build(FW fw) {
            this.fWPs = fw.FWPs;
            this.fwNr = fw.fwNr;
            this.zweig = fw.zweig;
            this.hasPrintables = fw.hasPrintables;
            this.fWGast = fw.fwGast;
            this.auftragPs = fw.auftragPs;
            this.linie = fw.linie;
            this.abHstNr = fw.abHstNr;
            this.abKurs = fw.abKurs;
            this.fWAbZeit = fw.fWAb == null ? null : (Calendar) fw.fWAb.clone();
            this.hpktBezVon = fw.hpktBezVon;
            this.abbringerTxt = fw.abbringerText;
            this.anHstNr = fw.anHstNr;
            this.anKurs = fw.anKurs;
            this.fWAnZeit = fw.fWAn == null ? null : (Calendar) fw.fWAn.clone();
            this.hpktBezNach = fw.hpktBezNach;
            this.zubringerTxt = fw.zubringerText;
            this.fwBem = fw.fwBem;
            this.fwStatus = fw.fwStatus;
            this.vdvServer = fw.vdvServer;
            this.fwTelefon = fw.fwTelefon;
        }
        
        /**
         * Setter order does not matter, because the flag is read only inside build() and cuts
         * whichever names are set by then.
         */
        public Build setHstAbschneiden(boolean hstAbschneiden) {
            this.hstAbschneiden = hstAbschneiden;
            return this;
        }
        
        public Build setTarifZweig(FahrtArt zweig) {
            this.zweig = zweig;
            return this;
        }
        
        public Build setFwNr(int fwNr) {
            this.fwNr = fwNr;
            return this;
        }
        
        public Build setPrintables(boolean hasPrintables) {
            this.hasPrintables = hasPrintables;
            return this;
        }
        
        public Build setfWGast(String fwGast) {
            this.fWGast = fwGast;
            return this;
        }
        
        /**
         * Sets auftragPs and vdvServer together. Both take part in equals, so the same id from
         * another server gives a different record.
         */
        public Build setAuftragId(int auftragId, String vdvServer) {
            this.auftragPs = auftragId;
            this.vdvServer = vdvServer;
            return this;
        }
        
        public Build setLinie(String linie) {
            this.linie = linie;
            return this;
        }
        
        public Build setAbHstNr(int abHstLinNr) {
            this.abHstNr = abHstLinNr;
            return this;
        }
        
        public Build setAbKurs(int abKurs) {
            this.abKurs = abKurs;
            return this;
        }
        
        /**
         * Stores the caller's Calendar without copying, so the caller, this builder and each FW
         * built from it share one object. Passing null makes the next setFwAbZeit(long) create a
         * fresh one.
         */
        public Build setFwAbZeit(Calendar fWAbZeit) {
            this.fWAbZeit = fWAbZeit;
            return this;
        }
        
        /**
         * Reuses the stored Calendar and creates one only when none is set. A Calendar handed in
         * earlier is changed in place, so its owner sees the new time too.
         */
        public Build setFwAbZeit(long millis) {
            if (fWAbZeit == null) {
                fWAbZeit = ESMFormat.now();
            }
            fWAbZeit.setTimeInMillis(millis);
            return this;
        }
        
        public Build setHpktBezVon(String hpktBezVon) {
            this.hpktBezVon = hpktBezVon;
            return this;
        }
        
        public Build setAbbringerTxt(String abbringerTxt) {
            this.abbringerTxt = abbringerTxt;
            return this;
        }
        
        public Build setAnHstId(int anHstLinNr) {
            this.anHstNr = anHstLinNr;
            return this;
        }
        
        public Build setAnKurs(int anKurs) {
            this.anKurs = anKurs;
            return this;
        }
        
        public Build setFwAnZeit(Calendar fWAnZeit) {
            this.fWAnZeit = fWAnZeit;
            return this;
        }
        
        /**
         * Works like setFwAbZeit(long), but for fWAnZeit. Only the instant is replaced, so the
         * zone and other settings of the stored or newly made Calendar stay.
         */
        public Build setFwAnZeit(long millis) {
            if (fWAnZeit == null) {
                fWAnZeit = ESMFormat.now();
            }
            fWAnZeit.setTimeInMillis(millis);
            return this;
        }
        
        public Build setHpktBezNach(String hpktBezNach) {
            this.hpktBezNach = hpktBezNach;
            return this;
        }
        
        public Build setZubringerTxt(String zubringerTxt) {
            this.zubringerTxt = zubringerTxt;
            return this;
        }
        
        public Build setFwBemerkung(String fwBemerkung) {
            this.fwBem = fwBemerkung;
            return this;
        }
        
        public Build setFwStatus(FwStatus fwStatus) {
            this.fwStatus = fwStatus;
            return this;
        }
        
        /**
         * Trims surrounding whitespace, so " 12 " becomes "12". A null argument throws
         * NullPointerException, so to leave fwTelefon null, simply don't call this setter.
         */
        public Build setTelefon(String telefon) {
            this.fwTelefon = telefon.trim();
            return this;
        }
        
        /**
         * Each call returns a new FW, but all of them share this builder's Calendars. The builder
         * stays usable afterwards.
         */
        @Override
        public FW build() {
            return new FW(this);
        }
        
        public int getFwPs() {
            return fWPs;
        }
        
        public Build setFwPs(int fwPs) {
            this.fWPs = fwPs;
            return this;
        }
        
        public int getAuftragPs() {
            return auftragPs;
        }
    }
    
}
