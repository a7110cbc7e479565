/*
 * Holds a stop point with a Ps and a designation, built through the nested Build, which requires
 * the designation to be set. equals and hashCode both rely on that non-null designation together
 * with the Ps.
 */
package de.syteria.utils.esmobjects;

public class Haltepunkt extends DefaultNullEquality<Haltepunkt> {

    /**
     * The empty designation passes the null check in build().
     */
    public static final Haltepunkt INVALID = new Haltepunkt.Build()
            .setBezeichnung("")
            .setHpktPs(-1)
            .build();

    private final int hpktPs;
    private final String bez;

    private Haltepunkt(Build b) {
        this.hpktPs = b.hpktPs;
        this. bez = b.bez;
    }

    public int getHpktPs() {
        return hpktPs;
    }

    public String getBez() {
        return bez;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Haltepunkt that = (Haltepunkt) o;

        if (hpktPs != that.hpktPs) return false;
        return bez.equals(that.bez);

    }

    @Override
    public int hashCode() {
        int result = hpktPs;
        result = 31 * result + bez.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Haltepunkt{" +
                "hpktPs=" + hpktPs +
                ", bez='" + bez + '\'' +
                '}';
    }

    @Override
    public boolean isEqual(Haltepunkt o) {
        return false;
    }

    public static class Build implements Builder<Haltepunkt> {
        private String bez;
        private int hpktPs;

        public Build setHpktPs(int hpktPs) {
            this.hpktPs = hpktPs;
            return this;
        }

        public Build setBezeichnung(String bez) {
            this.bez = bez;
            return this;
        }

        @Override
        public Haltepunkt build() {
            // Only null is rejected; an empty designation is accepted, and an unset Ps stays 0.
            if (bez == null) {
                throw new IllegalStateException("Bezeichnung muss gesetzt sein!");
            }
            return new Haltepunkt(this);
        }
    }
}
