/*
 * Holds a community: an id, a designation, the source server and a list of Ortsteil entries, built
 * through the nested Build. The builder owns a mutable list that build() hands over without
 * copying. The getter returns a fresh copy, so callers of getOrtsteile cannot change the stored
 * list. An optional formatter replaces the default text in toString.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.formatter.DataObjectFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gemeindenklasse.
 * Bildet eine Datenstruktur aus Gemeindebezeichnung und
 * untergeordneten Ortsteilen.
 */

public class Gemeinde extends DefaultNullEquality<Gemeinde> {
    /**
     * Built with an empty Ortsteil list, so toString gives "-1: UNGÜLTIGE GEMEINDE!(0 Ortsteile)".
     */
    public static final Gemeinde INVALID = new Build(-1, "UNGÜLTIGE GEMEINDE!", "").build();

    private DataObjectFormatter<Gemeinde> formatter = null;
    private final int id;
    private final String bezeichnung;
    private final String vdvServer;
    private Collection<Ortsteil> ortsteile;

    private Gemeinde(Build b) {

        this.id = b.id;
        this.bezeichnung = b.bezeichnung;
        this.vdvServer = b.vdvServer;
        this.formatter = b.formatter;
        // The builder's list is shared, not copied: Ortsteile added through the same Build, or
        // through getOrtsteileForLaterFill, after build() also appear in this Gemeinde.
        this.ortsteile = b.ortsteile;
    }

    /**
     * Returns the id under the name Ps.
     */
    public int getPs() {
        return id;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    public List<Ortsteil> getOrtsteile() {
        return new ArrayList<>(ortsteile);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Gemeinde gemeinde = (Gemeinde) o;

        // Only id, designation and server decide equality; Ortsteile and formatter are ignored,
        // which matches hashCode.
        if (id != gemeinde.id) return false;
        if (bezeichnung != null ? !bezeichnung.equals(gemeinde.bezeichnung) : gemeinde.bezeichnung != null)
            return false;
        return vdvServer != null ? vdvServer.equals(gemeinde.vdvServer) : gemeinde.vdvServer == null;
    }
    
    @Override
	public String toString() {
  	  return (formatter != null) ? formatter.format(this) : (id + ": " + bezeichnung + "(" + ortsteile.size() + " Ortsteile)");
	}

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (bezeichnung != null ? bezeichnung.hashCode() : 0);
        result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
        return result;
    }

    public static class Build implements Builder<Gemeinde> {
        private DataObjectFormatter<Gemeinde> formatter = null;
        private final int id;
        private final String bezeichnung;
        public String vdvServer;

        private ArrayList<Ortsteil> ortsteile;

        public Build(int id, String bezeichnung, String vdvServer) {
            this.id = id;
            this.bezeichnung = bezeichnung;
            this.vdvServer = vdvServer;
            this.ortsteile = new ArrayList<>();
        }

        public Build(Gemeinde toCopy) {
            // Starts with a new empty list and then copies the source's entries, so this builder
            // does not share the original's list.
            this(toCopy.getPs(), toCopy.getBezeichnung(), toCopy.getVdvServer());
            setFormatter(toCopy.formatter);
            ortsteile.addAll(toCopy.ortsteile);
        }

        public Build setFormatter(DataObjectFormatter<Gemeinde> formatter) {
    	  this.formatter= formatter;
    	  return this;
        }

        public int getId() {
            return id;
        }

        public String getBezeichnung() {
            return bezeichnung;
        }

        /**
         * gibt die interne Ortsteil-Liste zum späteren Befüllen zurück
         */
        public ArrayList<Ortsteil> getOrtsteileForLaterFill() {
            // Returns the live list, not a copy, so changes to it reach any Gemeinde already built
            // from this builder.
            return ortsteile;
        }

        public int size() {
            return ortsteile.size();
        }


        public Build add(Ortsteil o) {
            this.ortsteile.add(o);
            return this;
        }

        public Build remove(Ortsteil o) {
            this.ortsteile.remove(o);
            return this;
        }

        public void clearOrtsteile() {
            ortsteile.clear();
        }

        @Override
        public Gemeinde build() {
            return new Gemeinde(this);
        }
    }

}
