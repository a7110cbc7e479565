/*
 * Immutable value object for one price level: a number, a label, a priority and the vdvServer it
 * belongs to, all fixed at construction. equals and hashCode both cover all four fields, so two
 * instances with identical values from the same server are interchangeable as map keys.
 */
package de.syteria.utils.esmobjects;

/**
 * Ein Datenobjekt für die Historie der Preisstufe in ESM
 *
 */
public class Preisstufe extends DefaultNullEquality<Preisstufe> {

    /**
     * Placeholder with -1 for number and priority. Because equality is by value, an instance built
     * elsewhere with the same four values also equals INVALID.
     */
    public static final Preisstufe INVALID = new Preisstufe(-1, "INVALID", -1, "");
    private final int ps;
    private final String bezeichnung;
    /**
     * Priorität dieser Preisstufe
     */
    private final int prio;
    private final String vdvServer;

    public Preisstufe(int ps, String bezeichnung, int prio, String vdvServer) {
        this.ps = ps;
        this.bezeichnung = bezeichnung;
        this.prio = prio;
        this.vdvServer = vdvServer;
    }

    public int getPreisstufePs() {
        return ps;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    public int getPrio() {
        return prio;
    }

    @Override
    public int hashCode() {
        // Starts from vdvServer, so the same number on different servers hashes differently; null
        // strings contribute 0.
        int result = vdvServer != null ? vdvServer.hashCode() : 0;
        result = 31 * result + ps;
        result = 31 * result + (bezeichnung != null ? bezeichnung.hashCode() : 0);
        result = 31 * result + prio;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Preisstufe that = (Preisstufe) o;

        if (ps != that.ps) return false;
        if (!vdvServer.equals(that.vdvServer)) return false;
        if (prio != that.prio) return false;
        if (!bezeichnung.equals(that.bezeichnung)) return false;

        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": " + ps + "=" + bezeichnung + " | Prio = " + prio;
    }
}
