/*
 * Value object for one price: a FahrtArt branch, a ticket number, a price level number, the amount
 * and the vdvServer, created only through the nested Build. Build tracks in gesetzt which of the
 * four required setters are still outstanding, and build() refuses while any remain. vdvServer is
 * supplied together with the amount. Instances have no setters, and equals and hashCode cover all
 * five fields, because the numbers alone are not unique across servers.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.enums.FahrtArt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ein einzelner Tarifpreis für eine Preisstufe und Fahrkarte
 */
public class TarifPreis {

    /**
     * Not final, but never reassigned after construction, since the class exposes only getters.
     */
    private FahrtArt zweig;
    /**
     * PS einer Fahrkarte
     */
    private int fahrkartePs;
    /**
     * PS der Preisstufe
     */
    private int preisstufePs;
    /**
     * Preis dieser Fahrkarte/Preisstufe-Kombination
     */
    private BigDecimal tarifPreis;
    /**
     * da gleiche ESM-PS auf verschiedenen Servern nicht eindeutig ist, wird der vdvServer mit gespeichert
     */
    private final String vdvServer;

    /**
     * Privater Konstruktor (verlangt Build)
     * @param build
     */
    private TarifPreis(Build build) {
        this.zweig = build.zweig;
        this.fahrkartePs = build.fahrkartePs;
        this.preisstufePs = build.preisstufePs;
        this.tarifPreis = build.tarifPreis;
        this.vdvServer = build.vdvServer;
    }

    public FahrtArt getZweig() {
        return zweig;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    public int getFahrkartePs() {
        return fahrkartePs;
    }

    public int getPreisstufePs() {
        return preisstufePs;
    }

    public BigDecimal getTarifPreis() {
        return tarifPreis;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; the BigDecimal hash depends on scale, which matches
        // BigDecimal.equals.
        int result = vdvServer != null ? vdvServer.hashCode() : 0;
        result = 31 * result + (zweig != null ? zweig.hashCode() : 0);
        result = 31 * result + fahrkartePs;
        result = 31 * result + preisstufePs;
        result = 31 * result + (tarifPreis != null ? tarifPreis.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TarifPreis that = (TarifPreis) o;

        if (fahrkartePs != that.fahrkartePs) return false;
        if (preisstufePs != that.preisstufePs) return false;
        if (vdvServer != null ? !vdvServer.equals(that.vdvServer) : that.vdvServer != null) return false;
        // Compared by reference with !=, not with equals().
        if (zweig != that.zweig) return false;
        // BigDecimal.equals also compares scale, so prices of 1.0 and 1.00 make two TarifPreis
        // objects unequal.
        return tarifPreis != null ? tarifPreis.equals(that.tarifPreis) : that.tarifPreis == null;

    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": zweig=" + zweig +
                ", fahrkartePs=" + fahrkartePs +
                ", preisstufePs=" + preisstufePs +
                ", tarifPreis=" + tarifPreis;
    }

    /**
     * Build Konstrukt um einen Preis aufzubauen
     */
    public static class Build implements Builder<TarifPreis> {

        private int fahrkartePs;
        private int preisstufePs;
        private BigDecimal tarifPreis;
        public String vdvServer;
        private FahrtArt zweig;

        /**
         * Names of the required fields still missing. Each setter removes its entry, a repeated
         * call finds nothing to remove, and build() lists whatever remains in its error message.
         */
        private List<String> gesetzt = new ArrayList<>(Arrays.asList("zweig","fahrkartePs","preisstufePs","tarifPreis"));

        /**
         * @param zweig
         * @return
         */
        public Build zweig(FahrtArt zweig) {
            this.zweig = zweig;
            gesetzt.remove("zweig");
            return this;
        }

        /**
         * @param ps
         * @return
         */
        public Build fahrkartePs(int ps) {
            this.fahrkartePs = ps;
            gesetzt.remove("fahrkartePs");
            return this;
        }

        /**
         * @param ps
         * @return
         */
        public Build preisstufePs(int ps) {
            this.preisstufePs = ps;
            gesetzt.remove("preisstufePs");
            return this;
        }

        /**
         * @param preis    in €
         * @param vdvServer
         * @return
         */
        public Build tarifPreis(BigDecimal preis, String vdvServer) {
            this.tarifPreis = preis;
            // vdvServer is stored only here in the builder. It is not checked, so null is kept as
            // given.
            this.vdvServer = vdvServer;
            gesetzt.remove("tarifPreis");
            return this;
        }

        /**
         * Erzeugt ein TarifPreis Objekt
         *
         * @return TarifPreis
         */
        public TarifPreis build() {
            // Example: setting only zweig and fahrkartePs leaves [preisstufePs, tarifPreis] in
            // gesetzt, and that list appears in the exception. The builder stays usable
            // afterwards, and each successful call creates a new instance.
            if (gesetzt.size() > 0) {
                throw new IllegalStateException("Fehler: folgende Werte wurden nicht gesetzt: " + gesetzt);
            }

            return new TarifPreis(this);
        }
    }
}
