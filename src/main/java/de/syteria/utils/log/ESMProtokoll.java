/*
 * Defines the protocol-writing contract used across the log package. Stufe, Kenn, Typ and Zustand
 * classify each entry, and three of these enums map to numeric ids. Their getById lookups fall
 * back to a default instead of returning null. Six write overloads accept the same data in shorter
 * or longer forms, or bundled as one ESMProtokollEntry. getStacktrace renders a throwable as text.
 */
package de.syteria.utils.log;

/**
 * Interface for ESMProtokoll implementations
 */
public interface ESMProtokoll {
    enum Stufe {
        IMMER(0), LEVEL1(1), LEVEL2(2), LEVEL3(3);

        private final int id;

        private Stufe(int id) {
            this.id = id;
        }

        /**
         * Scans the constants in order; an id with no match, such as 7 or -1, yields IMMER, so
         * callers never receive null.
         */
        public static Stufe getById(int id) {

            for (int i = 0; i < values().length; i++) {
                if(id==values()[i].getId()){
                    return values()[i];
                }
            }

            return Stufe.IMMER;
        }

        public int getId() {
            return this.id;
        }
    }

    enum Kenn { DAUER, DISPO, ISDN, ZEIT, FAHRB, GPS, GPRS, NETZ, PROG, OPTIM }
    enum Typ  { MELDUNG(1), WARNUNG(2), FEHLER(3);


        private final int id;

        private Typ(int id) {
            this.id = id;
        }

        /**
         * Unknown ids, including 0, fall back to MELDUNG.
         */
        public static Typ getById(int id) {

            for (int i = 0; i < values().length; i++) {
                if(id==values()[i].getId()){
                    return values()[i];
                }
            }

            return Typ.MELDUNG;
        }

        public int getId() {
            return this.id;
        }
    }

    enum Zustand { NICHTDEF(0), START(1), ENDE(2);

        private final int id;

        private Zustand(int id) {
            this.id = id;
        }

        /**
         * Unknown ids such as 3 fall back to NICHTDEF, which is also the constant for id 0.
         */
        public static Zustand getById(int id) {

            for (int i = 0; i < values().length; i++) {
                if(id==values()[i].getId()){
                    return values()[i];
                }
            }

            return Zustand.NICHTDEF;
        }

        public int getId() {
            return this.id;
        }
    }

    void write(Stufe stufe, Class<?> klasse, String func, Kenn kenn, CharSequence text, Typ typInfo, Throwable exception);
    void write(Stufe stufe, Class<?> klasse, String func, Kenn kenn, CharSequence text, Throwable exception);
    void write(ESMProtokollEntry entry);
    void write(Stufe stufe, Class<?> klasse, String func, Kenn kenn, CharSequence text, Typ typInfo, int auftragPs, String vdvServer, Throwable exception);
    void write(Stufe stufe, Class<?> klasse, Kenn kenn, CharSequence text, Typ typInfo, Throwable exception);
    /**
     * The widest overload, carrying every value an ESMProtokollEntry holds.
     */
    void write(Stufe stufe, Class<?> klasse, String func, Kenn kenn, CharSequence text, Typ typInfo, int auftragPs, String vdvServer, Zustand zustand, Throwable exception);
    String getStacktrace(Throwable doc);
}
