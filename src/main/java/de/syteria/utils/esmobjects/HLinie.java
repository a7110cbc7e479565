/*
 * Holds a line with Ps, line number, designation and source server, created through the nested
 * Build. build() rejects a missing line number or server, so equals and hashCode can use hlinieNr
 * without null checks. Identity is Ps plus line number; designation and server are not compared.
 */
package de.syteria.utils.esmobjects;

public class HLinie  extends DefaultNullEquality<HLinie>{

    /**
     * Sets both required values, so the check in build() passes for this placeholder.
     */
    public static final HLinie INVALID = new HLinie.Build()
            .setHliniePs(-1)
            .setHlinieNr("UNGÜLTIG")
            .setBezeichnung("UNGÜLTIG")
            .setVdvServer("")
            .build();

    private final int hliniePs;
    private final String hlinieNr;
    private final String bezeichnung;
    private final String vdvServer;

    private HLinie(Build b) {
        this.hliniePs = b.hliniePs;
        this.hlinieNr = b.hlinieNr;
        this.bezeichnung = b.bezeichnung;
        this.vdvServer = b.vdvServer;
    }

    public int getHliniePs() {
        return hliniePs;
    }


    public String getHlinieNr() {
        return hlinieNr;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HLinie hlinie = (HLinie) o;

        // Two lines with the same Ps and number but different servers or designations count as
        // equal.
        if (hliniePs != hlinie.hliniePs) return false;
        return hlinieNr.equals(hlinie.hlinieNr);

    }

    @Override
    public int hashCode() {
        int result = hliniePs;
        result = 31 * result + hlinieNr.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "HLinie{" +
                "bezeichnung='" + bezeichnung + '\'' +
                ", hlinieNr='" + hlinieNr + '\'' +
                '}';
    }

    public String getVdvServer() {
        return vdvServer;
    }

    public static class Build implements Builder<HLinie> {

        /**
         * Starts as null so build() can tell whether a server was set; an empty string counts as
         * set.
         */
        private String vdvServer = null;
        private int hliniePs;
        private String hlinieNr;
        private String bezeichnung;


        public Build() {}

        public Build(HLinie toCopy) {
            this.hliniePs = toCopy.hliniePs;
            this.hlinieNr = toCopy.hlinieNr;
            this.bezeichnung = toCopy.bezeichnung;
            this.vdvServer =  toCopy.vdvServer;
        }

        public Build setVdvServer(String vdvServer) {
            this.vdvServer = vdvServer;
            return this;
        }

        public Build setHliniePs(int hliniePs) {
            this.hliniePs = hliniePs;
            return this;
        }

        public Build setHlinieNr(String hlinieNr) {
            this.hlinieNr = hlinieNr;
            return this;
        }

        public Build setBezeichnung(String bezeichnung) {
            this.bezeichnung = bezeichnung;
            return this;
        }

        @Override
        public HLinie build() {
            // hliniePs and bezeichnung are not checked; an unset Ps stays 0.
            if (hlinieNr == null || vdvServer == null) {
                throw new IllegalStateException("hlinieNr und vdvServer muss gesetzt sein!");
            }
            return new HLinie(this);
        }
    }
}
