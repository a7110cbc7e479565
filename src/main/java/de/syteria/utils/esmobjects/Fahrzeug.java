/*
 * Holds one vehicle: number, Ps with its source server, designation, capacity, type character,
 * device ID and an own-vehicle flag. Instances come from the nested Build, whose build() passes
 * the builder to the private constructor; that constructor copies each value and makes a new
 * GeraeteId from the builder's ID string. A Build can also be seeded from an existing Fahrzeug to
 * derive a changed copy. equals and hashCode cover the same eight fields, so two vehicles that
 * differ only in source server are unequal.
 */
package de.syteria.utils.esmobjects;

import de.syteria.utils.init.GeraeteId;

/**
 * Fahrzeug mit Ps und Fzg.-Nr.
 * Wenig innere Logik, hält Bezeichnung, Typ,
 * Kapazität und Geräte-ID.
 */
public class Fahrzeug {

    /**
     * Placeholder vehicle with Ps 0, capacity 0, a blank type and an empty server name; its device
     * ID is built from an empty string.
     */
    public static final Fahrzeug INVALID = new Build()
        .setFzBez("INVALID")
        .setFzGeraeteID("")
        .setFzKapaz(0)
        .setFzNr("?")
        .setFzPs(0, "")
        .setFzTyp(' ')
        .setOwn(false)
        .build();


    /**
     * gibt an, ob es sich um das eigene Fahrzeug handelt
     *
     * @return Eigenes Fahrzeug JA/NEIN
     */
    public boolean isEigenesFahrzeug() {
        return own;
    }

    /**
     * Fahrzeugnummer
     */
    private String fzNr = "";

    /**
     * ESM-Fahrzeugnummer
     */
    private int fzPs = -1;

    /**
     * Bezeichnung des Fahrzeugs
     */
    private String fzBez = "";

    /**
     * Kapazität
     */
    private int fzKapaz = -1;

    /**
     * Geräte-ID
     */
    private GeraeteId fzGeraeteID = GeraeteId.INVALID;

    /**
     * Eigenes Fahrzeug
     */
    private boolean own = false;

    /**
     * Quelle
     */
    private final String vdvServer;

    /**
     * Fahrzeug-Typ
     */
    private char fzTyp;

    /**
     * The field initializers above are always overwritten here, so a builder field left unset ends
     * up as null, 0 or the NUL character rather than "" or -1. The device ID is rebuilt from its
     * string form, so each built vehicle gets its own GeraeteId object.
     */
    private Fahrzeug(Build b) {
        this.fzNr = b.fzNr;
        this.fzPs = b.fzPs;
        this.vdvServer = b.vdvServer;
        this.fzBez = b.fzBez;
        this.fzKapaz = b.fzKapaz;
        this.fzTyp = b.fzTyp;
        this.fzGeraeteID = new GeraeteId(b.fzGeraeteID);
        this.own = b.isOwn;
    }

    public String getFzNr() {
        return fzNr;
    }

    public int getFzPs() {
        return fzPs;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    public String getFzBez() {
        return fzBez;
    }

    public int getFzKapaz() {
        return fzKapaz;
    }

    /**
     * The char type is widened to int, so the blank ' ' used in INVALID comes back as 32.
     */
    public int getFzTyp() {
        return fzTyp;
    }

    public GeraeteId getFzGeraeteID() {
        return fzGeraeteID;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, in a fixed order with factor 31; null
        // strings and a null ID count as 0, and own counts as 1 or 0.
        int result = fzNr != null ? fzNr.hashCode() : 0;
        result = 31 * result + fzPs;
        result = 31 * result + (fzBez != null ? fzBez.hashCode() : 0);
        result = 31 * result + fzKapaz;
        result = 31 * result + (int) fzTyp;
        result = 31 * result + (fzGeraeteID != null ? fzGeraeteID.hashCode() : 0);
        result = 31 * result + (own ? 1 : 0);
        result = 31 * result + (vdvServer != null ? vdvServer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain Fahrzeug.
        if (o == null || getClass() != o.getClass()) return false;

        Fahrzeug fahrzeug = (Fahrzeug) o;

        if (fzPs != fahrzeug.fzPs) return false;
        if (fzKapaz != fahrzeug.fzKapaz) return false;
        if (fzTyp != fahrzeug.fzTyp) return false;
        if (own != fahrzeug.own) return false;
        if (fzNr != null ? !fzNr.equals(fahrzeug.fzNr) : fahrzeug.fzNr != null) return false;
        if (fzBez != null ? !fzBez.equals(fahrzeug.fzBez) : fahrzeug.fzBez != null) return false;
        if (fzGeraeteID != null ? !fzGeraeteID.equals(fahrzeug.fzGeraeteID) : fahrzeug.fzGeraeteID != null)
            return false;
        return vdvServer != null ? vdvServer.equals(fahrzeug.vdvServer) : fahrzeug.vdvServer == null;
    }

    @Override
    public String toString() {
        // Capacity, type, own flag and server are left out, so two unequal vehicles can print the
        // same text.
        return this.getClass().getSimpleName() + ": Ps=" + fzPs + ", Nr=" + fzNr + ", GeraeteID=" + fzGeraeteID + ", Bez=" + fzBez;
    }

    /**
     * Mutable collector for Fahrzeug values; every setter returns the same builder for chaining,
     * and build() can be called again to create further vehicles from the current values.
     */
    public static class Build implements Builder<Fahrzeug> {

        private String fzNr;
        private int fzPs;
        private String fzBez;
        private int fzKapaz;
        private char fzTyp;
        private String fzGeraeteID;
        private boolean isOwn = false;

        /**
         * Public, so it can be set directly as well as through setFzPs.
         */
        public String vdvServer;

        public Build() {
        }

        public Build(Fahrzeug toCopy) {
            fzNr = toCopy.fzNr;
            fzPs = toCopy.fzPs;
            vdvServer = toCopy.vdvServer;
            fzBez = toCopy.fzBez;
            fzKapaz = toCopy.fzKapaz;
            fzTyp = toCopy.fzTyp;
            // Stores the device ID as text; build() turns it back into a GeraeteId.
            fzGeraeteID = toCopy.fzGeraeteID.toString();
            isOwn = toCopy.own;
        }

        public Build setFzNr(String fzNr) {
            this.fzNr = fzNr;
            return this;
        }

        /**
         * Ps and source server are always set together here; apart from the public field there is
         * no separate server setter.
         */
        public Build setFzPs(int fzPs, String vdvServer) {
            this.fzPs = fzPs;
            this.vdvServer = vdvServer;
            return this;
        }

        public Build setFzBez(String fzBez) {
            this.fzBez = fzBez;
            return this;
        }

        public Build setFzKapaz(int fzKapaz) {
            this.fzKapaz = fzKapaz;
            return this;
        }

        public Build setFzTyp(char fzTyp) {
            this.fzTyp = fzTyp;
            return this;
        }

        public Build setOwn(boolean isOwn) {
            this.isOwn = isOwn;
            return this;
        }

        public Build setFzGeraeteID(GeraeteId gid) {
            // Delegates through toString, so a null gid throws a NullPointerException.
            return setFzGeraeteID(gid.toString());
        }

        public Build setFzGeraeteID(String fzGeraeteID) {
            this.fzGeraeteID = fzGeraeteID;
            return this;
        }

        @Override
        public Fahrzeug build() {
            return new Fahrzeug(this);
        }
    }
}
