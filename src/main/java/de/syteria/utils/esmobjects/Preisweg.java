/*
 * Immutable value object for a price route: a number, a descriptive text, a zone string and the
 * vdvServer it came from. equals and hashCode cover all four fields with null-tolerant
 * comparisons, so instances can serve as set or map keys. toString gives the display text.
 */
package de.syteria.utils.esmobjects;

import java.util.Objects;

public class Preisweg extends DefaultNullEquality<Preisweg> {

    /**
     * Placeholder with number 1 and empty strings. Because equality is by value, any Preisweg
     * built with the same four values equals it.
     */
    public static final Preisweg INVALID = new Preisweg(1, "", "", "");
    private final int PreisWegNr;
    private final String PreisWegText;
    private final String PreisWegZonen;
    private final String vdvServer;

    public Preisweg(int preisWegNr, String preisWegText, String preisWegZonen, String vdvServer) {
        PreisWegNr = preisWegNr;
        PreisWegText = preisWegText;
        PreisWegZonen = preisWegZonen;
        this.vdvServer = vdvServer;
    }

    public int getPreisWegNr() {
        return PreisWegNr;
    }

    public String getPreisWegZonen() {
        return PreisWegZonen;
    }

    public String getPreisWegText() {
        return PreisWegText;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    @Override
    public String toString() {
        // An empty route text is displayed with the fixed label Direktweg instead of as an empty
        // string.
        if (PreisWegText.equals("")) {
            return "Direktweg";
        } else {
            return PreisWegText;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Preisweg preisweg = (Preisweg) o;

        if (PreisWegNr != preisweg.PreisWegNr) return false;
        if (!Objects.equals(PreisWegText, preisweg.PreisWegText)) return false;
        if (!Objects.equals(PreisWegZonen, preisweg.PreisWegZonen))
            return false;
        return Objects.equals(vdvServer, preisweg.vdvServer);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so routes that are equal always get equal hash codes.
        int result = PreisWegNr;
        result = 31 * result + (PreisWegText != null ? PreisWegText.hashCode() : 0);
        result = 31 * result + (PreisWegZonen != null ? PreisWegZonen.hashCode() : 0);
        result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
        return result;
    }
}
