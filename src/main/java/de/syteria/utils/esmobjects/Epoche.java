/*
 * Holds a validity period with its start and end dates, a timestamp, a position number and a VDV
 * server name, built through the nested builder. Construction moves the end date to the last
 * second of its day. Each getter returns a copy, so callers cannot change the stored calendars.
 */
package de.syteria.utils.esmobjects;

import java.util.Calendar;

/**
 * Gültigkeitszeitraum (von/bis) mit Position und VDV-Server.<br>
 * Das Ende des Zeitraums wird auf das Ende des bis-Tages gesetzt.
 */
public class Epoche {

    protected final Calendar von;
    protected final Calendar bis;
    protected final Calendar zst;
    protected final int ps;
    protected final String vdvServer;

    /**
     * Needs von, bis and zst set on the builder; a null value for any of them fails when it is
     * cloned.
     */
    protected Epoche(Build build) {
        this.vdvServer = build.vdvServer;
        this.zst = (Calendar) build.zst.clone();
        // Must run before bis is assigned, because it puts the adjusted clone into the builder;
        // the Calendar the caller passed to setBis is left unchanged.
        setBisAuf23Uhr(build);
        this.von = (Calendar) build.von.clone();
        this.bis = build.bis;
        this.ps = build.ps;
    }

    /**
     * Manipuliert bis, sodass der gesamte Tag gültig wäre
     */
    private void setBisAuf23Uhr(Build build) {
        // Example: an end date at 08:15 on some day becomes 23:59:59.000 on that same day; the
        // date fields are not touched.
        build.bis = (Calendar) build.bis.clone();
        build.bis.set(Calendar.MILLISECOND,0);
        build.bis.set(Calendar.SECOND, 59);
        build.bis.set(Calendar.MINUTE, 59);
        build.bis.set(Calendar.HOUR_OF_DAY, 23);
    }

    public int getPs() {
        return ps;
    }

    public String getVdvServer() {
        return vdvServer;
    }

    /**
     * Returns a clone on each call, so changes made by the caller do not reach this object.
     */
    public Calendar getVon() {
        return (Calendar) von.clone();
    }

    public Calendar getBis() {
        return (Calendar) bis.clone();
    }

    public Calendar getZst() {
        return (Calendar) zst.clone();
    }

    public static class Build implements Builder<Epoche> {
        protected int  ps;
        private String vdvServer;
        private Calendar von;
        private Calendar bis;
        private Calendar zst;

        /**
         * The position and the server are set together, because a position is only meaningful
         * together with its VDV server.
         */
        public Build setPs(int ps, String vdvServer) {
            this.vdvServer = vdvServer;
            this.ps = ps;
            return this;
        }

        public Build setVon(Calendar von) {
            this.von = von;
            return this;
        }

        public Build setBis(Calendar bis) {
            this.bis = bis;
            return this;
        }

        public Build setZst(Calendar zst) {
            this.zst = zst;
            return this;
        }

        /**
         * Each call creates a new Epoche from the current builder values.
         */
        public Epoche build() {
            return new Epoche(this);
        }
    }
}
