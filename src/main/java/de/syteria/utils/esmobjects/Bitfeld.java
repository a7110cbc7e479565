package de.syteria.utils.esmobjects;

import java.util.Calendar;

/**
 * {@linkplain Bitfeld} modelliert einen Satz GueltigkeitsBits für einen Zeitabschnitt.
 * <p>
 * Ein Satz GueltigkeitsBits besteht aus einem Startdatum
 * und einem zum Startdatum beginnenden Bitstring. Der Bitstring verwendet
 * den Buchstaben 1 für wahr, alles andere, meist 0, für falsch.
 */
public class Bitfeld {
    private final int                      bitfeldNr;
    private final java.util.Calendar anfang;
    private final java.util.Calendar ende;
    private final String                   bitfeldText;
    /**
     * Server, von dem das Bitfeld stammt
     */
    private final String                   vdvServer;

    /**
     * The Calendars are taken over from the builder without copying.
     */
    private Bitfeld(Build strukt) {
        this.bitfeldNr   = strukt.bitfeldNr;
        this.anfang      = strukt.anfang;
        this.ende        = strukt.ende;
        this.bitfeldText = strukt.bitfeldText;
        this.vdvServer   = strukt.vdvServer;
    }

    /**
     * Liefert die Nummer des {@link Bitfeld}.
     *
     * @return Nummer des {@link Bitfeld}
     */
    public int getBitfeldNr() {
        return bitfeldNr;
    }

    /**
     * Liefert das Anfangsdatum und die Interpretationsbasis des {@link Bitfeld}.
     *
     * @return {@link java.util.Calendar} mit Anfangsdatum des {@link Bitfeld}
     */
    public java.util.Calendar getAnfang() {
        return anfang;
    }

    /**
     * Liefert das Enddatum des {@link Bitfeld}.
     *
     * @return {@link java.util.Calendar} mit Enddatum des {@link Bitfeld}
     */
    public java.util.Calendar getEnde() {
        return ende;
    }

    /**
     * Liefert den Txt Bitstring des {@link Bitfeld}.
     *
     * @return der Bitstring des {@link Bitfeld}
     */
    public String getBitfeldText() {
        return bitfeldText;
    }

    /**
     * vdvServer is ignored. Fields with the same number, range and text from different servers are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bitfeld bitfeld = (Bitfeld) o;

        if (bitfeldNr != bitfeld.bitfeldNr) return false;
        if (!anfang.equals(bitfeld.anfang)) return false;
        if (!ende.equals(bitfeld.ende)) return false;
        return bitfeldText.equals(bitfeld.bitfeldText);

    }

    @Override
    public int hashCode() {
        int result = bitfeldNr;
        result = 31 * result + anfang.hashCode();
        result = 31 * result + ende.hashCode();
        result = 31 * result + bitfeldText.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Bitfeld{" +
                "bitfeldNr=" + bitfeldNr +
                ", anfang=" + anfang.getTime() +
                ", bitfeldText='" + bitfeldText + '\'' +
                '}';
    }

    /**
     * Gets the server of the {@link Bitfeld}.
     *
     * @return name of the server the {@link Bitfeld} came from
     */
    public String getVdvServer() {
        return vdvServer;
    }

    /**
     * Prüft, ob das {@link Bitfeld} am gegebenen Datum gültig ist.
     *
     * @param datum zu prüfendes Datum
     * @return Wahr, wenn das Datum im Zeitabschnitt liegt und das zugehörige Bit 1 ist
     */
    boolean checkGueltig(java.util.Calendar datum) {
        // Both bounds are inclusive: a datum equal to anfang or ende is inside.
        if (anfang.after(datum))
            return false;
        if (ende.before(datum))
            return false;
        // Example: anfang 1st 00:00 and datum 3rd 00:00 give 2, the third character. A datum on
        // the 3rd at 08:00 gives 3, because a partial day counts as a full one. If bitfeldText is
        // shorter than the range, charAt throws StringIndexOutOfBoundsException.
        int bitfeldPosition = getBitfeldPosition(anfang, datum);
        return bitfeldText.charAt(bitfeldPosition) == '1';
    }

    // Zählt die Tage, die von "von" aus addiert werden müssen, bis "bis" nicht mehr davor liegt
    private static int getBitfeldPosition(java.util.Calendar von, java.util.Calendar bis) {
        // Clones keep add() from moving anfang or the caller's datum.
        java.util.Calendar start = (java.util.Calendar) von.clone();
        java.util.Calendar ende  = (java.util.Calendar) bis.clone();
        int                position = 0;
        // One pass per day, so the cost grows with the distance between the two dates.
        while (start.before(ende)) {
            start.add(Calendar.DATE, 1);
            position++;
        }
        return position;
    }

    public static class Build implements Builder<Bitfeld> {
        private int bitfeldNr;
        private java.util.Calendar anfang, ende;
        public String vdvServer;

        private String bitfeldText;

        public Build setVdvServer(String vdvServer){
            this.vdvServer = vdvServer;
            return this;
        }

        public Build setBitfeldNr(int bitfeldNr) {
            this.bitfeldNr = bitfeldNr;
            return this;
        }

        public Build setAnfang(java.util.Calendar anfang) {
            this.anfang = anfang;
            return this;
        }

        public Build setEnde(java.util.Calendar ende) {
            this.ende = ende;
            return this;
        }


        public Build setBitfeldText(String bitfeldText) {
            this.bitfeldText = bitfeldText;
            return this;
        }

        @Override
        public Bitfeld build() {
            // bitfeldNr defaults to 0 and vdvServer may stay null. Only these three fields are
            // required.
            if (anfang == null || ende == null || bitfeldText == null) {
                throw new IllegalStateException("anfang, ende und bitfeldText müssen gesetzt sein!");
            }
            return new Bitfeld(this);
        }
    }
}
