/*
 * Holds the course entries of a line as a read-only list. Each Kurs is made through KursBuild,
 * which rejects a missing korridorPs, ea or time. It is then handed to Build.add, and build()
 * wraps the collected list. Neither LinieKurs nor Kurs defines equals or hashCode, so instances
 * compare by identity.
 */
package de.syteria.utils.esmobjects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Objektrepräsentation aller Kurse einer Linie.
 */
public class LinieKurs {
    private final List<Kurs> kurse;

    private LinieKurs(Build build) {
        // A view of the builder's list, not a copy, so add calls made after build() also appear in
        // this LinieKurs.
        kurse = Collections.unmodifiableList(build.kurse);
    }

    public List<Kurs> getKurse() {
        return kurse;
    }

    public static class Build implements Builder<LinieKurs> {
        private List<Kurs> kurse;

        public Build() {
            kurse = new ArrayList<Kurs>();
        }

        /**
         * Returns nothing, so unlike the other builders it cannot be chained. Null entries are not
         * rejected.
         */
        public void add(Kurs kurs) {
            kurse.add(kurs);
        }

        @Override
        public LinieKurs build() {
            return new LinieKurs(this);
        }
    }

    public static class Kurs {
        private final int korridorPs;
        private final String ea;
        /**
         * The Calendar is kept by reference. setZeit and getZeit pass the same object, so changing
         * it afterwards also changes this Kurs.
         */
        private final Calendar zeit;
        private final double laenge;
        private final boolean bedarf;
        private final int hpktPs;

        private Kurs(KursBuild build) {
            this.korridorPs = build.korridorPs;
            this.ea = build.ea;
            this.zeit = build.zeit;
            this.laenge = build.laenge;
            this.bedarf = build.bedarf;
            this.hpktPs = build.hpktPs;
        }

        public int getKorridorPs() {
            return korridorPs;
        }

        public String getEa() {
            return ea;
        }

        public Calendar getZeit() {
            return zeit;
        }

        public double getLaenge() {
            return laenge;
        }

        public boolean isBedarf() {
            return bedarf;
        }

        public int getHpktPs() {
            return hpktPs;
        }

    }

    public static class KursBuild implements Builder<Kurs> {
        private int korridorPs;
        private String ea;
        private Calendar zeit;
        private double laenge;
        private boolean bedarf;
        private int hpktPs;

        public KursBuild setKorridorPs(int korridorPs) {
            this.korridorPs = korridorPs;
            return this;
        }

        public KursBuild setEa(String ea) {
            this.ea = ea;
            return this;
        }

        public KursBuild setZeit(Calendar zeit) {
            this.zeit = zeit;
            return this;
        }

        public KursBuild setLaenge(double laenge) {
            this.laenge = laenge;
            return this;
        }

        public KursBuild setBedarf(boolean bedarf) {
            this.bedarf = bedarf;
            return this;
        }

        public KursBuild setHpktPs(int hpktPs) {
            this.hpktPs = hpktPs;
            return this;
        }

        @Override
        public Kurs build() {
            // 0 is the int default, so korridorPs 0 counts as unset and cannot be used as a real
            // value. laenge, bedarf and hpktPs are optional and default to 0.0, false and 0.
            if (korridorPs == 0 || ea == null || zeit == null)
                throw new IllegalStateException("korridorPs, EA und Zeit müssen gesetzt sein!");
            return new Kurs(this);
        }

    }
}
