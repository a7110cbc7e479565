/*
 * Immutable record of one day of an ESM order, created only through the nested Build. Build
 * collects the day, trip and order numbers, the day's Calendar, vdvServer, a trip label and a
 * found flag. build() rejects a missing date or server, and the constructor clones the Calendar so
 * later changes to the builder's Calendar do not reach the Tag. getTagDatum hands out another
 * clone, which keeps the stored date unchangeable from outside. Equality and hashing use only
 * tagPs, fahrtPs, auftragPs and the date.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;

import java.util.Calendar;

/**
 * Tag eines ESM-Auftrages
 */
public class Tag {

    /**
     * Placeholder built with -1 numbers and the server string INVALID. ok stays false and
     * auftragPs keeps the builder default of -1.
     */
    public static final Tag INVALID = new Build()
            .setFahrtPs(-1)
            .setTagPs(-1)
            .setTagDatum(ESMFormat.defaultMinTime())
            .setVdvServer("INVALID")
            .build();

    private final int tagPs;
    private final int fahrtPs;
    private final Calendar tagDatum;
    private final int auftragPs;
    private final String vdvServer;
    private final String fahrtBez;
    private final boolean ok;

    // privater Konstruktor erzwingt Verwendung des Build!
    private Tag(Build build) {
        this.tagPs = build.tagPs;
        this.fahrtPs = build.fahrtPs;
        // The date is cloned, so a builder or caller that reuses the same Calendar cannot change
        // this Tag's date afterwards.
        this.tagDatum = (Calendar) build.tagDatum.clone();
        this.auftragPs = build.auftragPs;
        this.vdvServer = build.vdvServer;
        this.fahrtBez = build.fahrtBez;
        this.ok = build.ok;
    }

    /**
     * Ist dieser Tag "ok"? Oder wurde im ESM Tagpart geholt und war nix vorhanden?
     *
     * @return false, wenn kein Tag vorhanden war, true, wenn ein gültiger Tag geliefert wurde
     */
    public boolean isVorhandenGewesen() {
        return ok;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    public int getTagPs() {
        return tagPs;
    }

    public int getFahrtPs() {
        return fahrtPs;
    }

    public String getFahrtBez() {
        return fahrtBez;
    }

    /**
     * @return Calendar-Objekt des Tages
     */
    public Calendar getTagDatum() {
        // Returns a copy; modifying it leaves this Tag unchanged.
        return (Calendar) tagDatum.clone();
    }

    /**
     * @return PS unter dem dieser Tag des Auftrages zu finden ist.
     */
    public int getAuftragPs() {
        return auftragPs;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tag tag = (Tag) o;

        // vdvServer, fahrtBez and ok are not compared, so two Tags that differ only there are
        // equal. hashCode uses the same four fields to stay consistent with this.
        if (tagPs != tag.tagPs) return false;
        if (fahrtPs != tag.fahrtPs) return false;
        if (auftragPs != tag.auftragPs) return false;
        return tagDatum.equals(tag.tagDatum);
    }

    @Override
    public int hashCode() {
        int result = tagPs;
        result = 31 * result + fahrtPs;
        result = 31 * result + tagDatum.hashCode();
        result = 31 * result + auftragPs;
        return result;
    }

    @Override
    public String toString() {
        return "Tag{" +
                "tagPs=" + tagPs +
                ", tagDatum=" + ESMFormat.vdvDatum(tagDatum) +
                ", fahrtPs=" + fahrtPs +
                '}';
    }

    public static class Build implements Builder<Tag> {

        private int tagPs;
        private int fahrtPs;
        private Calendar tagDatum = null;
        /**
         * Stays -1 when setAuftragPs is never called; tagPs and fahrtPs default to 0.
         */
        private int auftragPs = -1;
        private String vdvServer;
        private String fahrtBez;
        public boolean ok = false;

        public Build() {

        }

        public Build(Tag tag) {
            this.tagPs = tag.tagPs;
            this.fahrtPs = tag.fahrtPs;
            // Shares the Calendar reference with the source Tag. build() clones it again when it
            // creates the new Tag, so the result does not share a date object with the source.
            this.tagDatum = tag.tagDatum;
            this.auftragPs = tag.auftragPs;
            this.vdvServer = tag.vdvServer;
            this.fahrtBez = tag.fahrtBez;
            this.ok = tag.ok;
        }

        public Build setOk(boolean ok) {
            this.ok = ok;
            return this;
        }

        public Build setVdvServer(String vdvServer) {
            this.vdvServer = vdvServer;
            return this;
        }

        public Build setTagPs(int tagPs) {
            this.tagPs = tagPs;
            return this;
        }

        public Build setFahrtPs(int fahrtPs) {
            this.fahrtPs = fahrtPs;
            return this;
        }

        public Build setTagDatum(Calendar tagDatum) {
            this.tagDatum = tagDatum;
            return this;
        }

        public Build setAuftragPs(int auftragPs) {
            this.auftragPs = auftragPs;
            return this;
        }

        public Build setFahrtBez(String fahrtBez) {
            this.fahrtBez = fahrtBez;
            return this;
        }

        @Override
        public Tag build() {
            // Only these two values are checked. Cloning a null tagDatum in the constructor would
            // otherwise throw anyway.
            if (tagDatum == null || vdvServer == null) {
                throw new NullPointerException("tagDatum und vdvServer müssen gesetzt werden!");
            }
            return new Tag(this);
        }
    }
}
