package de.syteria.utils.esmobjects;

import de.syteria.utils.datetime.ESMFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Enthält ein FW, um dazu Meta-Informationen zur weiteren
 * Prozessierung, nach getrennt-Ermittlung der Informationen,
 * zu speichern
 */
public class FwWrapper implements Comparable<FwWrapper> {

    /**
     * ab selects the side of the FW: true is an Einstieg (Von/Ab fields), false is an Ausstieg
     * (Nach/An fields).
     */
    private FW fw;
    private boolean ab;
    private boolean printables;
    private boolean hasStornierbare = false;
    private boolean hasFahrgaeste;
    private Calendar nextUpdateTime;

    /**
     * Printables starts equal to ab. An Ausstieg therefore starts non-printable, and
     * refreshPrintableState never turns it on.
     */
    public FwWrapper(FW fw, boolean ab) {
        this.fw = fw;
        this.ab = ab;
        this.printables = ab;
    }

    /**
     * Compares this stop and time with the matching side of the previous wrapper. An Einstieg uses
     * Von/Ab and an Ausstieg uses Nach/An. A null previous gives false. The getters on this FW
     * must not return null.
     */
    public boolean isSameHstAsPrevious(FwWrapper previous) {
        if (previous != null) {
            FW thisFw = getFw();
            FW previousFw = previous.getFw();
            // vergleicht Haltestelle und Zeit dieses Ein-/Ausstiegs mit dem vorherigen
            if (isEinstieg()) {
                // letztes Element ist Einstieg
                if (previous.isEinstieg()) {
                    return thisFw.getHpktBezVon().equals(previousFw.getHpktBezVon()) &&
                            thisFw.getFwAb().equals(previousFw.getFwAb());
                } else {
                    // letztes Element ist Ausstieg
                    return thisFw.getHpktBezVon().equals(previousFw.getHpktBezNach()) &&
                            thisFw.getFwAb().equals(previousFw.getFwAn());
                }
            }
            // Reached only for an Ausstieg.
            if (previous.isAusstieg()) {
                return (thisFw.getHpktBezNach().equals(previousFw.getHpktBezNach()) &&
                        thisFw.getFwAn().equals(previousFw.getFwAn()));
            } else {
                // letztes Element ist Einstieg
                return (thisFw.getHpktBezNach().equals(previousFw.getHpktBezVon()) &&
                        thisFw.getFwAn().equals(previousFw.getFwAb()));
            }
        } else {
            return false;
        }
    }

    public boolean isEinstieg() {
        return ab;
    }

    public FW getFw() {
        return fw;
    }

    public boolean isAusstieg() {
        return !ab;
    }

    @Override
    public String toString() {
        String line = (isAusstieg())
                ? "Ausstieg: AnKurs=" + getFw().getAnKurs() + " - HstId=" + getFw().getAnHstNr()
                : "Einstieg: AbKurs=" + getFw().getAbKurs() + " - HstId=" + getFw().getAbHstNr();
        return line + " (" + getFw().toString() + ")";
    }

    /**
     * Ist Druckbar?
     *
     * @return JA_NEIN
     */
    public boolean hasPrintables() {
        return printables;
    }

    /**
     * Hat auch Stornierbare?
     *
     * @return JA_NEIN
     */
    public boolean hasStornierbare() {
        return hasStornierbare;
    }

    /**
     * schaltet Druckbar auf {@code false}, wenn es keine druckbare FG mehr gibt
     *
     * @param fgList Liste von FG, deren Druck- und Stornostatus geprüft werden soll
     */
    public void refreshPrintableState(List<FG> fgList) {
        // All derived state is reset first, so nothing from an earlier call survives. An empty
        // list leaves printables and hasStornierbare false and the update time at the maximum.
        boolean hasFahrgaeste = false;
        hasStornierbare = false;
        nextUpdateTime = ESMFormat.defaultMaxTime();
        boolean hasPrintable = false;
        // Iterates over a snapshot, so changes to fgList made during the loop do not affect it.
        for (FG fg : new ArrayList<>(fgList)) { // Kopie der Liste durchlaufen
            // nur für Einstiege
            if (isEinstieg()) {
                if (fg.isFahrkartePrintable() || fg.isZuschlagPrintable()) {
                    hasPrintable = true;
                }
                if (fg.isFahrkarteStornierbar() || fg.isZuschlagStornierbar()) {
                    hasStornierbare = true;
                    Calendar dockToFire = null;
                    Calendar f = (fg.isFahrkarteStornierbar()) ? fg.getFkDruckZstFahrkarte() : null;
                    Calendar z = (fg.isZuschlagStornierbar()) ? fg.getFkDruckZstZuschlag() : null;
                    if (f != null) dockToFire = f;
                    // Picks the earlier of the two times. For example, Fahrkarte at 10:00 and
                    // Zuschlag at 09:30 give 09:30. If only one is stornierbar, that one is used.
                    if (dockToFire == null || (z != null && z.before(dockToFire))) {
                        dockToFire = z;
                    }
                    // weiterschicken in die Utils
                    dockToFire = FKDruck.inStornoZeitraumUntil(fg.getVdvServer(), dockToFire);
                    // Relies on the result being non-null. nextUpdateTime only ever moves earlier.
                    if (dockToFire.before(nextUpdateTime)) {
                        nextUpdateTime = dockToFire;
                    }
                }
            }
            // Counted for Ein- and Ausstiege alike. FW status L counts as having passengers even
            // with 0 persons, but only if fgList has at least one entry.
            if (fg.getPersAnz() > 0 || fw.getFwStatus() == FW.FwStatus.L) {
                hasFahrgaeste = true;
            }
        }
        setHasFahrgaeste(hasFahrgaeste);
        setPrintables(hasPrintable);
    }

    public void setHasFahrgaeste(boolean b) {
        this.hasFahrgaeste = b;
    }

    /**
     * setzt den Druckbar-Status
     *
     * @param hasPrintable JA_NEIN
     */
    public void setPrintables(boolean hasPrintable) {
        this.printables = hasPrintable;
    }

    /**
     * gibt die nächste ZST zurück, zu der sich der Druck- bzw. Stornostatus
     * einer Fahrkarte ändern kann, unter Berücksichtigung des Stornozeitraums
     *
     * @return Kalenderobjekt
     */
    public Calendar getNextUpdateTime() {
        // Stays null until refreshPrintableState has run once.
        return this.nextUpdateTime;
    }


    public boolean hasFahrgaeste() {
        return this.hasFahrgaeste;
    }

    /**
     * Einstiege sort before Ausstiege. Within one kind, wrappers sort by AbKurs or AnKurs, and
     * equal Kurs values give 0.
     */
    @Override
    public int compareTo(FwWrapper o) {

        if (ab == o.ab) {
            if (ab) {
                return ((Integer) fw.getAbKurs()).compareTo(o.fw.getAbKurs());
            } else {
                return ((Integer) fw.getAnKurs()).compareTo(o.fw.getAnKurs());
            }
        } else {
            if (ab) {
                return -1;
            } else {
                return 1;
            }
        }
    }

}
