/*
 * Immutable description of a fare route: source and target Tarifzone, the Preisstufe for that
 * pair, an id, an optional route number, text and zones, and the vdvServer. Objects come only from
 * the nested Build. It rejects a null zone or Preisstufe at once and refuses to build until von,
 * nach and preisstufe have all been set; the server is passed along with the Preisstufe. The copy
 * constructor of Build lets a modified Tarifstufe be derived from an existing one. equals and
 * hashCode compare every field, including the nested Tarifzone and Preisstufe objects.
 */
package de.syteria.utils.esmobjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tarifstufe definiert die "Strecke" für einen Preis.<br>
 * Von einer Tarifzone (vdv-Server muss mitgegeben werden)<br>
 * nach einer anderen Tarifzone - wiederrum inkl. des vdv-Servers.<br>
 * <br>
 * Enthält Tarifzonen als Voraussetzung, Datenobjekt: Tarifzone<br>
 */
public class Tarifstufe extends DefaultNullEquality<Tarifstufe> {

    /**
     * Placeholder that combines the INVALID instances of Preisstufe and Tarifzone with id -1 and
     * the server string "-". The route fields stay 0 and null.
     */
    public static final Tarifstufe INVALID =
            new Tarifstufe.Build()
                    .id(-1)
                    .preisstufe(Preisstufe.INVALID,"-")
                    .von(Tarifzone.INVALID)
                    .nach(Tarifzone.INVALID)
                    .build();

    /**
     * Id muss plus vdv-Instanz als einzigartig gelten.
     */
    private int id;
    /**
     * Streckenbeginn dieser Tarifstufe
     */
    private Tarifzone von;
    /**
     * Der vdv-Server, auf dem diese Tarifstufe definiert ist.
     */
    private final String vdvServer;
    /**
     * Endstation dieser Tarifstufe
     */
    private Tarifzone nach;
    /**
     * Preisstufe - Zonenkombination aus dieser Tarifstufe
     */
    private Preisstufe preisstufe;
    /**
     * Preisweg in dieser Tarifstufe
     */
    private int preisWegNr;
    /**
     * Beschreibung des Preisweges
     */
    private String preisWegText;
    /**
     * Zonen in einem Weg, die durchlaufen werden
     */
    private String preisWegZonen;

    /**
     * Privater Konstruktor (verlangt Build)
     *
     * @param build
     */
    private Tarifstufe(Build build) {
        // Copies references, so von, nach and preisstufe are shared with the builder and with any
        // other Tarifstufe built from it.
        this.id = build.id;
        this.von = build.von;
        this.vdvServer = build.vdvServer;
        this.nach = build.nach;
        this.preisstufe = build.preisstufe;
        this.preisWegNr = build.preisWegNr;
        this.preisWegText = build.preisWegText;
        this.preisWegZonen = build.preisWegZonen;
    }


    public int getId() {
        return id;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    /**
     * Quell Tarifzone in dieser Tarifstufe
     */
    public Tarifzone getVon() {
        return von;
    }

    /**
     * Ziel Tarifzone in dieser Tarifstufe
     */
    public Tarifzone getNach() {
        return nach;
    }

    /**
     * @return Preisstufe - Zonenkombination aus einem Tarifzonen-Paar
     */
    public Preisstufe getPreisstufe() {
        return preisstufe;
    }

    public int getPreisWegNr() {
        return preisWegNr;
    }

    public String getPreisWegText() {
        return preisWegText;
    }

    public String getPreisWegZonen() {
        return preisWegZonen;
    }

    @Override
    public int hashCode() {
        // Combines the same eight fields that equals checks, starting with vdvServer, so equal
        // objects get equal hash codes.
        int result = vdvServer != null ? vdvServer.hashCode() : 0;
        result = result * 31 + id;
        result = 31 * result + (von != null ? von.hashCode() : 0);
        result = 31 * result + (nach != null ? nach.hashCode() : 0);
        result = 31 * result + (preisstufe != null ? preisstufe.hashCode() : 0);
        result = 31 * result + preisWegNr;
        result = 31 * result + (preisWegText != null ? preisWegText.hashCode() : 0);
        result = 31 * result + (preisWegZonen != null ? preisWegZonen.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tarifstufe that = (Tarifstufe) o;

        // Returns early on a different id. The zone and Preisstufe comparisons below delegate to
        // those classes' own equals.
        if (id != that.id) return false;
        if (vdvServer != null ? !vdvServer.equals(that.vdvServer) : that.vdvServer != null) return false;
        if (von != null ? !von.equals(that.von) : that.von != null) return false;
        if (nach != null ? !nach.equals(that.nach) : that.nach != null) return false;
        if (preisWegNr != that.preisWegNr) return false;
        if (preisWegText != null ? !preisWegText.equals(that.preisWegText) : that.preisWegText != null) return false;
        if (preisWegZonen != null ? !preisWegZonen.equals(that.preisWegZonen) : that.preisWegZonen != null)
            return false;
        return preisstufe != null ? preisstufe.equals(that.preisstufe) : that.preisstufe == null;
    }

    @Override
    public String toString() {
        // Relies on the toString of Tarifzone and Preisstufe; a Preisstufe prints as its class
        // name, number, label and priority.
        return this.id + ": " + this.von + " --> " + this.nach + " = preisstufe=" + this.preisstufe;
    }

    public static class Build implements Builder<Tarifstufe> {
        /**
         * id is optional: without a call to id() the result has -1, and id is not listed in
         * gesetzt.
         */
        private int id = -1;

        /**
         * Required fields still unset. vdvServer and the three route fields are not tracked, so
         * the route fields stay 0 or null unless the copy constructor fills them.
         */
        private List<String> gesetzt = new ArrayList<>(Arrays.asList("von", "nach", "preisstufe"));
        private Tarifzone von;
        private String vdvServer;
        private Tarifzone nach;
        private Preisstufe preisstufe;
        private int preisWegNr;
        private String preisWegText;
        private String preisWegZonen;

        public Build() {
        }

        public Build(Tarifstufe tarifstufe) {
            this();
            // The source was already complete, so nothing is pending and build() succeeds without
            // calling any setter again.
            gesetzt.clear();
            // This is the only path in Build that sets preisWegNr, preisWegText and preisWegZonen.
            this.id = tarifstufe.id;
            this.von = tarifstufe.von;
            this.vdvServer = tarifstufe.vdvServer;
            this.nach = tarifstufe.nach;
            this.preisstufe = tarifstufe.preisstufe;
            this.preisWegNr = tarifstufe.preisWegNr;
            this.preisWegText = tarifstufe.preisWegText;
            this.preisWegZonen = tarifstufe.preisWegZonen;

        }

        /**
         * @param id
         * @return
         */
        public Build id(int id) {
            this.id = id;
            return this;
        }

        /**
         * Setzt die Quell-Tarifzone dieser Tarifstufe.
         *
         * @param psVon
         * @return
         */
        public Build von(Tarifzone psVon) {
            // Null is rejected before gesetzt is touched, so a failed call leaves von still
            // pending. The message includes the builder's toString.
            if (psVon == null) {
                throw new IllegalArgumentException("Tarifzone darf nicht null sein! " + this.toString());
            }
            this.von = psVon;
            gesetzt.remove("von");
            return this;
        }

        /**
         * Feeds the null-argument messages and shows the id, zones and Preisstufe gathered so far,
         * with null for any not yet set.
         */
        public String toString() {
            return this.id + ": TS " + this.von + " --> TZ " + this.nach + " = preisstufe=" + this.preisstufe;
        }

        /**
         * Setzt die Ziel Tarifzone dieser Tarifstufe.
         *
         * @param psLast
         * @return
         */
        public Build nach(Tarifzone psLast) {
            if (psLast == null) {
                throw new IllegalArgumentException("Tarifzone darf nicht null sein! " + this.toString());
            }
            this.nach = psLast;
            gesetzt.remove("nach");
            return this;
        }

        /**
         * Setzt die Preisstufe für diese Strecke (von--nach)
         *
         * @param preisstufe
         * @param vdvServer
         * @return
         */
        public Build preisstufe(Preisstufe preisstufe, String vdvServer) {
            if (preisstufe == null) {
                throw new IllegalArgumentException("Preisstufe darf nicht null sein! " + this.toString());
            }
            this.preisstufe = preisstufe;
            // The server comes with this call and is not validated, so null is stored as given;
            // the value then takes part in equals and hashCode.
            this.vdvServer = vdvServer;
            gesetzt.remove("preisstufe");
            return this;
        }

        public Tarifstufe build() {
            // Example: new Build().von(a).build() throws with the list [nach, preisstufe].
            if (gesetzt.size() > 0) {
                throw new IllegalStateException("Fehler: folgende Werte wurden nicht gesetzt: " + gesetzt);
            }
            // build() may be called repeatedly; each call returns a new Tarifstufe holding the
            // same shared references.
            return new Tarifstufe(this);
        }
    }
}
