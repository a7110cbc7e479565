package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class Representing an IstHalt.
 * Halt Information about one point in an {@link AusIstFahrt}.
 * 
 * Implemented using Builder pattern.
 */
public class AusIstHalt {

    //<editor-fold desc="Members">
    private String haltestelle;
    private Calendar abfahrtzeit;
    private boolean durchfahrt;
    private String hinweis;
    private List<String> fahrgastinfos;
    //</editor-fold>

    /**
     * Hidden constructor because Builder pattern.
     * 
     * @param builder builder getting passed to constructor.
     */
    private AusIstHalt(Builder builder) {
        // The builder's haltId becomes haltestelle.
        this.haltestelle = builder.haltId;
        this.abfahrtzeit = builder.abfahrtzeit;
        this.durchfahrt = builder.durchfahrt;
        this.hinweis = builder.hinweis;
        // The builder's own list is stored without wrapping. Callers of getFahrgastinfos can
        // modify it, and later addfahrgastdaten calls on the same builder change every halt built
        // from it.
        this.fahrgastinfos = builder.fahrgastdaten;
    }

    //<editor-fold desc="Getter/ Setter">
    public String getHaltestelle() {
        return haltestelle;
    }

    /**
     * Unlike AusIstFahrt, a halt stays mutable after build through these setters.
     */
    public void setHaltestelle(String haltestelle) {
        this.haltestelle = haltestelle;
    }

    public Calendar getAbfahrtzeit() {
        return abfahrtzeit;
    }

    public void setAbfahrtzeit(Calendar abfahrtzeit) {
        this.abfahrtzeit = abfahrtzeit;
    }

    public boolean isDurchfahrt() {
        return durchfahrt;
    }

    public void setDurchfahrt(boolean durchfahrt) {
        this.durchfahrt = durchfahrt;
    }

    public String getHinweis() {
        return hinweis;
    }
    
    public List<String> getFahrgastinfos() {
        return fahrgastinfos;
    }

    public void setHinweis(String hinweis) {
        this.hinweis = hinweis;
    }

    @Override
    public String toString() {
        // fahrgastinfos is left out of the text.
        return "AusIstHalt{"
                + "haltestelle='" + haltestelle + '\''
                + ", abfahrtzeit=" + ESMFormat.esmZeit(abfahrtzeit)
                + ", durchfahrt=" + durchfahrt
                + ", hinweis='" + hinweis + '\''
                + '}';
    }
    //</editor-fold>

    /**
     * Builder pattern class to create instances.
     */
    public static class Builder implements de.syteria.utils.esmobjects.Builder<AusIstHalt> {

        //<editor-fold desc="Members">
        private Calendar abfahrtzeit;
        private boolean durchfahrt;
        private String haltId;
        private String hinweis;
        private List<String> fahrgastdaten;
        //</editor-fold>

        public Builder() {
            // hinweis defaults to "" rather than null, but setHinweis(null) still stores null.
            this.hinweis = "";
            this.fahrgastdaten = new ArrayList<>();
        }

        //<editor-fold desc="Setter">
        public void setHaltId(String haltId) {
            this.haltId = haltId;
        }

        public void setAbfahrtzeit(Calendar abfahrtzeit) {
            this.abfahrtzeit = abfahrtzeit;
        }

        /**
         * The arrival stands in for the departure only at a halt without one, such as the last.
         */
        public void setAnkunftzeit(Calendar ankunftzeit) {
            if (abfahrtzeit == null)
                abfahrtzeit = ankunftzeit;
        }
        
        public void setDurchfahrt(boolean durchfahrt) {
            this.durchfahrt = durchfahrt;
        }
        
        public void setHinweis(String hinweis) {
            this.hinweis = hinweis;
        }

        /**
         * Each call appends one entry; order and duplicates are kept.
         */
        public void addfahrgastdaten(String fahrgastdaten) {
            this.fahrgastdaten.add(fahrgastdaten);
        }
        //</editor-fold>

        /**
         * Creates Instance.
         * @return created instance.
         */
        @Override
        public AusIstHalt build() {
            return new AusIstHalt(this);
        }
    }
}
