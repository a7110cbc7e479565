package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Tarifdefinition - zusammengesetzt aus einer anderen Epoche, die die gültigkeit im ESM darstellt.
 */
public class TarifEpoche extends Epoche implements NullEquality<TarifEpoche> {

    /**
     * Placeholder with ps -1, an empty server, and all three times at ESMFormat.defaultMinTime().
     * isEqual treats null as equal to it.
     */
    public static final TarifEpoche INVALID =
            new TarifEpoche.Build()
                    .ps(-1, "")
                    .bis(ESMFormat.defaultMinTime())
                    .von(ESMFormat.defaultMinTime())
                    .zst(ESMFormat.defaultMinTime())
                    .build();
    private final List<Fahrkarte> karteZuschlag;
    private final List<TarifPreis> tarifPreise;

    /**
     * Konstruktor, der direkt mit dem Build Objekt arbeitet
     * als Privat deklariert, dass nur im Build ein Objekt erstellt wird.
     *
     * @param build
     */
    private TarifEpoche(Build build) {
        super(build.epochebuild);
        // The lists are taken over as they are. build() drops its own references right after, so
        // no builder can change them later.
        this.karteZuschlag = build.karteZuschlag;
        this.tarifPreise = build.tarifPreise;
    }

    /**
     * @return Liste der Fahrkarten in dieser Epoche-Definition
     */
    public List<Fahrkarte> getFahrkarten() {
        // Returns a copy, so callers cannot change this epoche's list.
        return new ArrayList<>(karteZuschlag);
    }

    public List<TarifPreis> getTarifPreise() {
        return new ArrayList<>(tarifPreise);
    }

    @Override
    public int hashCode() {
        // The hash covers the same fields as equals (ps, von, bis, zst, both lists, vdvServer), so
        // equal epochen share a hash.
        int result = 31 * ps + (von != null ? von.hashCode() : 0);
        result = 31 * result + (bis != null ? bis.hashCode() : 0);
        result = 31 * result + (zst != null ? zst.hashCode() : 0);
        result = 31 * result + (karteZuschlag != null ? karteZuschlag.hashCode() : 0);
        result = 31 * result + (tarifPreise != null ? tarifPreise.hashCode() : 0);
        result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isEqual(TarifEpoche o) {
        // null counts as equal only when this is INVALID; any other epoche is never equal to null.
        if (o == null && this == INVALID) {
            return true;
        }
        return this.equals(o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TarifEpoche epoche = (TarifEpoche) o;
        if (ps != epoche.ps) return false;
        if (von != null ? !von.equals(epoche.von) : epoche.von != null) return false;
        if (bis != null ? !bis.equals(epoche.bis) : epoche.bis != null) return false;
        if (zst != null ? !zst.equals(epoche.zst) : epoche.zst != null) return false;
        // List equality compares elements in order, so the same Fahrkarten added in another order
        // make a different epoche.
        if (karteZuschlag != null ? !karteZuschlag.equals(epoche.karteZuschlag) : epoche.karteZuschlag != null)
            return false;
        if (tarifPreise != null ? !tarifPreise.equals(epoche.tarifPreise) : epoche.tarifPreise != null) return false;
        return vdvServer != null ? vdvServer.equals(epoche.vdvServer) : epoche.vdvServer == null;

    }

    @Override
    public String toString() {
        return ps + ": von=" + ESMFormat.esmZeitDe(von) + "; bis=" + ESMFormat.esmZeitDe(bis) + "; zst=" + ESMFormat.esmZeitDe(zst);
    }

    /**
     * Build erzeugt das Tarif Objekt
     */
    public static class Build implements Builder<TarifEpoche> {

        private final Epoche.Build epochebuild;
        private List<Fahrkarte> karteZuschlag;
        private List<TarifPreis> tarifPreise;
        private final List<String> gesetzt;

        /**
         * Standard Konstruktor
         */
        public Build() {
            // Only this constructor marks ps, von, bis and zst as required; build() refuses while
            // any of them is missing.
            this(new Epoche.Build());
            gesetzt.addAll(Arrays.asList("ps", "von", "bis", "zst"));
        }

        /**
         * Komfort Konstruktor
         *
         * Der eingebende <code>epochebuild<code> ist optional mit Werten gefüllt.
         * Am Ende kommt mit <code>build()</code> immer eine eigenständige <code>TarifEpoche</code>
         * heraus. Dadurch ist gewährleistet, dass unteranderem die Liste <code>karteZuschlag</code>
         * nicht irgendwo geteilt ist.
         *
         * Wird eine vorgefertigte  <code>epochebuild<code> übergeben, werden keine "gesetzt"-Angaben geprüft.
         * Also entweder vorgeladen oder oder hier selber setzen!
         *
         * @param epochebuild
         */
        public Build(Epoche.Build epochebuild) {
            // A builder passed in is used directly, not copied, and the setters here write into
            // it. Fresh lists per builder keep each epoche's lists unshared.
            this.epochebuild = epochebuild;
            this.karteZuschlag = new ArrayList<>();
            this.tarifPreise = new ArrayList<>();
            this.gesetzt = new ArrayList<>();
        }

        /**
         * Setzt die PS dieser Epoche
         *
         * @param ps
         * @param vdvserver des Servers, auf dem diese ps exisitert
         * @return Tarif.Build
         */
        public TarifEpoche.Build ps(int ps, String vdvserver) {
            this.epochebuild.setPs(ps, vdvserver);
            // Removing a name that is no longer pending changes nothing, so setting a value twice
            // is allowed.
            gesetzt.remove("ps");
            return this;
        }

        /**
         * Setzt den anfang der Gültigkeit
         *
         * @param von
         * @return Tarif.Build
         */
        public TarifEpoche.Build von(Calendar von) {
            this.epochebuild.setVon(von);
            gesetzt.remove("von");
            return this;
        }

        /**
         * Setzt das Ende der Gültigkeit
         *
         * @param bis
         * @return Tarif.Build
         */
        public TarifEpoche.Build bis(Calendar bis) {
            this.epochebuild.setBis(bis);
            gesetzt.remove("bis");
            return this;
        }

        /**
         * Setzt den Zeitstempel dieses Zeitbereichs.
         *
         * @param zst
         * @return Tarif.Build
         */
        public TarifEpoche.Build zst(Calendar zst) {
            this.epochebuild.setZst(zst);
            gesetzt.remove("zst");
            return this;
        }

        /**
         * Ergänzt die Fahrkarten-Liste dieser "TarifZeit"
         *
         * @param karte
         * @return
         */
        public boolean add(Fahrkarte karte) {
            return this.karteZuschlag.add(karte);
        }

        /**
         * ergänzt die Tarifpreise
         *
         * @param tarifpreis
         * @return
         */
        public boolean add(TarifPreis tarifpreis) {
            return this.tarifPreise.add(tarifpreis);
        }

        /**
         * @return Tarif-Objekt
         */
        public TarifEpoche build() {
            // build runs once. After it both lists are null, so a second call fails with
            // IllegalStateException and add() throws NullPointerException.
            if (gesetzt.size() > 0) {
                throw new IllegalStateException("Fehler: folgende Werte wurden nicht gesetzt: " + gesetzt);
            }
            if (this.karteZuschlag == null || this.tarifPreise == null) {
                throw new IllegalStateException("Fehler: Objekt wurde schon gebaut, ein zweiter Aufruf ist nicht erlaubt.");
            }
            TarifEpoche tarifEpoche = new TarifEpoche(this);
            karteZuschlag = null;
            tarifPreise = null;
            return tarifEpoche;
        }
    }

}
