/*
 * Holds one trip's data in final fields: its keys, departure and arrival times, trip kind,
 * validity key, stop and operating day. Values are collected in the nested Build, which can also
 * start from an existing trip, and build() hands it to the private constructor. Before
 * construction Build settles two things: the arrival time is made absolute by adding the departure
 * time already set, and a missing stop is replaced by a placeholder. equals and hashCode use the
 * same fields and leave out betriebstag and hLiniePs.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.EsmZeit;
import de.syteria.utils.enums.FahrtArt;

import java.util.Calendar;

public class AusFahrt extends DefaultNullEquality<AusFahrt> {

    /**
     * Sentinel for an unusable trip, with its keys at -1 and both text fields set to UNGÜLTIG. No
     * stop is set, so build() gives it a placeholder stop with key -1, also named UNGÜLTIG.
     */
    public static final AusFahrt INVALID = new Build()
            .setFahrtPs(-1)
            .setAbZeit("00:00")
            .setLiniePs(-1)
            .setVdvServer("UNGÜLTIG")
            .setBezeichnung("UNGÜLTIG")
            .build();

    private final int fahrtPs;

    private final EsmZeit abZeit;
    private final FahrtArt fahrtArt;
    private final int gueltigPs;
    private final int liniePs;
    private final int anm;
    private final int anmAbs;
    private final String bezeichnung;

    private final String vdvServer;

    private final Haltepunkt hpkt;

    /**
     * Absolute arrival time. Build.setAnZeit stores the given value already added to abZeit, and
     * the copy constructor carries it over unchanged; it stays null when never set.
     */
    private final EsmZeit anZeit;

    /**
     * Betriebstag zu dem diese Fahrt gehört.
     */
    private final Calendar betriebstag;

    private final int hLiniePs;

    private AusFahrt(Build build) {
        fahrtPs = build.fahrtPs;
        abZeit = build.abZeit;
        fahrtArt = build.fahrtArt;
        gueltigPs = build.gueltigPs;
        liniePs = build.liniePs;
        anm = build.anm;
        anmAbs = build.anmAbs;
        bezeichnung = build.bezeichnung;
        vdvServer = build.vdvServer;
        hpkt = build.hpkt;
        anZeit = build.anZeit;
        betriebstag = build.betriebstag;
        hLiniePs = build.hLiniePs;
    }

    public int getLiniePs() {
        return liniePs;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    public int getFahrtPs() {
        return fahrtPs;
    }

    public EsmZeit getAbZeit() {
        return abZeit;
    }

    public EsmZeit getAnZeit() {
        return anZeit;
    }

    public FahrtArt getFahrtArt() {
        return fahrtArt;
    }

    public int getGueltigPs() {
        return gueltigPs;
    }

    public int getAnm() {
        return anm;
    }

    public int getAnmAbs() {
        return anmAbs;
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public Calendar getBetriebstag() {
        return betriebstag;
    }

    public int getHLiniePs() {
        return hLiniePs;
    }

    /**
     * Compares the keys, text fields, stop and arrival, but not betriebstag or hLiniePs, so two
     * trips that differ only there are equal. hpkt is used without a null check because build()
     * never leaves it null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AusFahrt fahrt = (AusFahrt) o;

        if (fahrtPs != fahrt.fahrtPs) return false;
        if (gueltigPs != fahrt.gueltigPs) return false;
        if (liniePs != fahrt.liniePs) return false;
        if (anm != fahrt.anm) return false;
        if (anmAbs != fahrt.anmAbs) return false;
        if (abZeit != null ? !abZeit.equals(fahrt.abZeit) : fahrt.abZeit != null) return false;
        if (fahrtArt != fahrt.fahrtArt) return false;
        if (bezeichnung != null ? !bezeichnung.equals(fahrt.bezeichnung) : fahrt.bezeichnung != null) return false;
        if (vdvServer != null ? !vdvServer.equals(fahrt.vdvServer) : fahrt.vdvServer != null) return false;
        if (!hpkt.equals(fahrt.hpkt)) return false;
        return anZeit != null ? anZeit.equals(fahrt.anZeit) : fahrt.anZeit == null;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields compared in equals with factor 31, so equal trips hash alike;
        // each null field adds 0.
        int result = fahrtPs;
        result = 31 * result + (abZeit != null ? abZeit.hashCode() : 0);
        result = 31 * result + (fahrtArt != null ? fahrtArt.hashCode() : 0);
        result = 31 * result + gueltigPs;
        result = 31 * result + liniePs;
        result = 31 * result + anm;
        result = 31 * result + anmAbs;
        result = 31 * result + (bezeichnung != null ? bezeichnung.hashCode() : 0);
        result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
        result = 31 * result + hpkt.hashCode();
        result = 31 * result + (anZeit != null ? anZeit.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only the key, departure, stop name and line, and relies on hpkt being non-null.
        return "AusFahrt{" +
               "fahrtPs=" + fahrtPs +
               ", abZeit=" + abZeit +
               ", haltepunkt='" + hpkt.getBez() + '\'' +
               ", liniePs=" + liniePs +
               '}';
    }

    public Haltepunkt getHpkt() {
        return hpkt;
    }

    public static class Build implements Builder<AusFahrt> {

        private EsmZeit anZeit = null;

        private int fahrtPs;
        private EsmZeit abZeit;
        private FahrtArt fahrtArt;
        private int gueltigPs;
        private int anm;
        private int anmAbs;
        private String bezeichnung;
        private Haltepunkt hpkt;
        private String vdvServer;
        private int liniePs;

        private Calendar betriebstag;
        private int hLiniePs;

        public Build() {
        }

        /**
         * Starts a builder from an existing trip so a few values can be changed. References are
         * copied as they are, so the Calendar betriebstag is shared with the original. anZeit is
         * assigned directly rather than through setAnZeit, so the departure time is not added a
         * second time.
         */
        public Build(AusFahrt original) {
            fahrtPs = original.fahrtPs;
            abZeit = original.abZeit;
            fahrtArt = original.fahrtArt;
            gueltigPs = original.gueltigPs;
            anm = original.anm;
            anmAbs = original.anmAbs;
            bezeichnung = original.bezeichnung;
            hpkt = original.hpkt;
            vdvServer = original.vdvServer;
            liniePs = original.liniePs;
            anZeit = original.anZeit;
            betriebstag = original.betriebstag;
            hLiniePs = original.hLiniePs;
        }

        public int getLiniePs() {
            return liniePs;
        }

        public Build setLiniePs(int liniePs) {
            this.liniePs = liniePs;
            return this;
        }

        public Build setVdvServer(String vdvServer) {
            this.vdvServer = vdvServer;
            return this;
        }

        public Build setFahrtPs(int fahrtPs) {
            this.fahrtPs = fahrtPs;
            return this;
        }

        public Build setAbZeit(EsmZeit abZeit) {
            this.abZeit = abZeit;
            return this;
        }

        /**
         * Parses the text with EsmZeit.instanceOf, as INVALID does with its departure time.
         */
        public Build setAbZeit(String abZeit) {
            return setAbZeit(EsmZeit.instanceOf(abZeit));
        }

        public Build setFahrtArt(FahrtArt fahrtArt) {
            this.fahrtArt = fahrtArt;
            return this;
        }

        public Build setGueltigPs(int gueltigPs) {
            this.gueltigPs = gueltigPs;
            return this;
        }

        public Build setAnm(int anm) {
            this.anm = anm;
            return this;
        }

        public Build setAnmAbs(int anmAbs) {
            this.anmAbs = anmAbs;
            return this;
        }

        public Build setBezeichnung(String bezeichnung) {
            this.bezeichnung = bezeichnung;
            return this;
        }

        public Build setHpkt(Haltepunkt hpkt) {
            this.hpkt = hpkt;
            return this;
        }

        public Build setBetriebstag(Calendar betriebstag) {
            this.betriebstag = betriebstag;
            return this;
        }

        public Build setAnZeit(String anZeit) {
            return setAnZeit(EsmZeit.instanceOf(anZeit));
        }

        // die Ankunftszeit wird relativ zur Abfahrtszeit angegeben
        public Build setAnZeit(EsmZeit anZeit) {
            // Uses abZeit as it is at the moment of the call, so setAbZeit must come first.
            // Changing abZeit afterwards leaves the stored arrival as it was.
            this.anZeit = anZeit.add(abZeit);
            return this;
        }

        public Build setHLiniePs(int hLiniePs) {
            this.hLiniePs = hLiniePs;
            return this;
        }

        @Override
        public AusFahrt build() {

            // A trip without a stop gets a placeholder with key -1, named after the trip's
            // bezeichnung. This keeps hpkt non-null for equals, hashCode and toString.
            if (hpkt == null) {
                hpkt = new Haltepunkt.Build().setHpktPs(-1).setBezeichnung(bezeichnung).build();
            }
            
            return new AusFahrt(this);
        }
    }
}
