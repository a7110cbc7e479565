/*
 * Carries one actual trip: its line and direction ids, trip identifier, operating day, a
 * complete-trip flag and its halts in the order they were added. The nested Builder is filled
 * through void setters and through add, called once per halt, and build() then passes it to the
 * constructor. Fields left unset stay null, or false for the flag.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Data class representing an IstFahrt.
 * Implemented using the Builder pattern.
 */
public class AusIstFahrt {

    //<editor-fold desc="Members">
    private String linieId;
    private String richtungId;
    private boolean komplettFahrt;
    private String fahrtBezeichner;
    private Calendar betriebstag;
    private List<AusIstHalt> halte;
    //</editor-fold>

    /**
     * Hidden constructor because builder pattern.
     * @param builder builder providing the values.
     */
    private AusIstFahrt(Builder builder) {
        this.linieId = builder.linieId;
        this.richtungId = builder.richtungId;
        this.komplettFahrt = builder.komplettFahrt;
        this.fahrtBezeichner = builder.fahrtBezeichner;
        this.betriebstag = builder.betriebstag;
        // Wraps the builder's list as a read-only view without copying it, so halts added to the
        // same builder after build() also show up here.
        this.halte = Collections.unmodifiableList(builder.halte);
    }

    //<editor-fold desc="Getter + toString">
    public String getLinieId() {
        return linieId;
    }

    public String getRichtungId() {
        return richtungId;
    }

    public boolean isKomplettFahrt() {
        return komplettFahrt;
    }

    public String getFahrtBezeichner() {
        return fahrtBezeichner;
    }

    public Calendar getBetriebstag() {
        return betriebstag;
    }

    public List<AusIstHalt> getHalte() {
        return halte;
    }

    @Override
    public String toString() {
        // Reports only the number of halts, not the halts themselves.
        return "AusIstFahrt{"
                + "linieId='" + linieId + '\''
                + ", richtungId='" + richtungId + '\''
                + ", fahrtBezeichner='" + fahrtBezeichner + '\''
                + ", betriebstag=" + ESMFormat.esmDatumDe(betriebstag)
                + ", komplettFahrt=" + komplettFahrt
                + ", halteAnz=" + halte.size()
                + '}';
    }

    //</editor-fold>

    public static class Builder implements de.syteria.utils.esmobjects.Builder<AusIstFahrt> {

        //<editor-fold desc="Members">
        private Calendar betriebstag;
        private String fahrtBezeichner;
        private boolean komplettFahrt;
        private String linieId;
        private String richtungId;
        private List<AusIstHalt> halte;
        //</editor-fold>

        public Builder() {
            // The list starts empty, so build() without any add call gives an empty list, never
            // null.
            halte = new ArrayList<>();
        }

        //<editor-fold desc="Setter">
        public void setLinieId(String linieId) {
            this.linieId = linieId;
        }

        public void setFahrtBezeichner(String fahrtBezeichner) {
            this.fahrtBezeichner = fahrtBezeichner;
        }

        public void setBetriebstag(Calendar betriebstag) {
            this.betriebstag = betriebstag;
        }

        public void setRichtungId(String richtungId) {
            this.richtungId = richtungId;
        }

        public void setKomplettFahrt(boolean komplettFahrt) {
            this.komplettFahrt = komplettFahrt;
        }
        //</editor-fold>

        public void add(AusIstHalt halt) {
            // The order of these calls fixes the order in which getHalte returns the halts.
            this.halte.add(halt);
        }

        @Override
        public AusIstFahrt build() {
            return new AusIstFahrt(this);
        }
    }
}
