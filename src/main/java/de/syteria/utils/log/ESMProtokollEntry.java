/*
 * Holds one immutable protocol entry, created only through the nested Build class. Build fixes
 * stufe, klasse and text at construction and lets the remaining fields be set in any order before
 * build() copies them. getAuftragPs exposes the stored auftragId, matching the name used by
 * ESMProtokoll.write callers. equals and hashCode compare the same ten fields, so entries with
 * equal values act as equal keys in hash-based collections.
 */
package de.syteria.utils.log;

import de.syteria.utils.error.ESMFehler;

/**
 * Class that represents an entry of the ESM protocol.
 * It is constructed using a builder.
 */
public class ESMProtokollEntry {
    private final ESMProtokoll.Stufe stufe;
    private final Class<?> klasse;
    private final String func;              // optional
    private final ESMProtokoll.Kenn kenn;
    private final CharSequence text;
    private final ESMProtokoll.Typ typInfo;
    /**
     * Stays 0 unless Build.auftragId was called, since the builder's int field starts at 0.
     */
    private final int auftragId;            // defaultValue ist 0
    private final String vdvServer;         // defaultValue ist leerer String
    private final ESMProtokoll.Zustand zustand;
    private final Throwable exception;      // optional

    private ESMProtokollEntry(Build builder) {
        this.stufe = builder.stufe;
        this.klasse = builder.klasse;
        this.func = builder.func;
        this.kenn = builder.kenn;
        this.text = builder.text;
        this.typInfo = builder.typInfo;
        this.auftragId = builder.auftragId;
        // Replacing null with an empty string lets hashCode and equals call vdvServer methods
        // without a null check.
        this.vdvServer = (builder.vdvServer != null ? builder.vdvServer : "");
        this.zustand = builder.zustand;
        this.exception = builder.exception;
    }

    public ESMProtokoll.Stufe getStufe() { return stufe; }
    public Class<?> getKlasse() { return klasse; }
    public String getFunc() { return this.func; }
    public ESMProtokoll.Kenn getKenn() { return kenn; }
    public CharSequence getText() { return text; }
    public ESMProtokoll.Typ getTypInfo() { return typInfo; }
    public int getAuftragPs() { return auftragId; }
    public String getVdvServer() { return vdvServer; }
    public ESMProtokoll.Zustand getZustand() { return zustand; }
    public Throwable getException() { return exception; }

    @Override
    public int hashCode() {
        // Combines all ten fields with the factor 31; null fields contribute 0, matching the null
        // handling in equals.
        int result = stufe != null ? stufe.hashCode() : 0;
        result = 31 * result + (klasse != null ? klasse.hashCode() : 0);
        result = 31 * result + (func != null ? func.hashCode() : 0);
        result = 31 * result + (kenn != null ? kenn.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (typInfo != null ? typInfo.hashCode() : 0);
        result = 31 * result + auftragId;
        result = 31 * result + vdvServer.hashCode();
        result = 31 * result + (zustand != null ? zustand.hashCode() : 0);
        result = 31 * result + (exception != null ? exception.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ESMProtokollEntry entry = (ESMProtokollEntry) o;

        if (auftragId != entry.auftragId) return false;
        // Enum fields are compared by identity, which is equivalent to equals for enum constants.
        if (stufe != entry.stufe) return false;
        if (klasse != null ? !klasse.equals(entry.klasse) : entry.klasse != null) return false;
        if (func != null ? !func.equals(entry.func) : entry.func != null) return false;
        if (kenn != entry.kenn) return false;
        // CharSequence equality depends on the runtime type: a String never equals a StringBuilder
        // with the same characters, so such entries differ.
        if (text != null ? !text.equals(entry.text) : entry.text != null) return false;
        if (typInfo != entry.typInfo) return false;
        if (!vdvServer.equals(entry.vdvServer)) return false;
        if (zustand != entry.zustand) return false;
        return exception != null ? exception.equals(entry.exception) : entry.exception == null;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        // klasse must be non-null here, or getSimpleName throws. Example output: "LEVEL1
        // (Foo.run): text".
        buffer.append(stufe)
                .append(" (")
                .append(klasse.getSimpleName());
        if(func != null)
            buffer.append("." + func);
        buffer.append("): ").append(text);
        if(exception != null){
            buffer.append(" " + exception.toString());
            // Appended on its own line only when an exception is present.
            buffer.append("\n" + ESMFehler.getRelevantStacktrace(exception, klasse));
        }

        return buffer.toString();
    }

    /**
     * Defaults: kenn PROG, typInfo MELDUNG, zustand NICHTDEF, auftragId 0 and vdvServer null,
     * which the entry stores as "". Each setter returns this for chaining.
     */
    public static class Build {
        private final ESMProtokoll.Stufe stufe;
        private final Class<?> klasse;
        private final CharSequence text;

        private ESMProtokoll.Kenn kenn;
        private ESMProtokoll.Typ typInfo = ESMProtokoll.Typ.MELDUNG;
        private String func;
        private int auftragId;
        private String vdvServer;
        private ESMProtokoll.Zustand zustand = ESMProtokoll.Zustand.NICHTDEF;
        private Throwable exception;

        public Build(ESMProtokoll.Stufe stufe, Class<?> klasse, CharSequence text) {
            this.stufe = stufe;
            this.klasse = klasse;
            this.kenn = ESMProtokoll.Kenn.PROG;
            this.text = text;
        }

        public Build kenn(ESMProtokoll.Kenn kenn){ this.kenn = kenn; return this; }
        public Build typInfo(ESMProtokoll.Typ typInfo){ this.typInfo = typInfo; return this; }
        public Build func(String func){ this.func = func; return this; }
        /**
         * Sets order id and server together, so neither can be given alone through the builder.
         */
        public Build auftragId(int auftragId, String vdvServer){ this.auftragId = auftragId; this.vdvServer = vdvServer; return this; }
        public Build zustand(ESMProtokoll.Zustand zustand){ this.zustand = zustand; return this; }
        public Build exception(Throwable exception){ this.exception = exception; return this; }
        /**
         * Does no validation; repeated calls yield separate entries holding the current builder
         * values.
         */
        public ESMProtokollEntry build(){
            return new ESMProtokollEntry(this);
        }
    }

}
