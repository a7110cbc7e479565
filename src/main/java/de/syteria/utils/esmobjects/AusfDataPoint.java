package de.syteria.utils.esmobjects;

import de.syteria.utils.gps.Erdkoordinate;
import de.syteria.utils.gps.Point;

import java.util.Calendar;

/**
 * Extended Point, der die Daten einer Haltestelle als {@link AusfData} Ersatzobjekt mitführt.
 *
 * @see AusfData
 */
public class AusfDataPoint extends Point {
    /**
     * Extended Point Klasse für die AusfData Klasse.
     *
     * @param hstNr         Haltestellen Nr.
     * @param erdkoordinate {@link Erdkoordinate} vom Haltestellenpoint
     * @param hstBez        HaltestellenBezeichnung
     * @see AusfData vor Parameter
     */
    public AusfDataPoint(int tagPs, String vdvServer, Calendar zeit, int hstNr, String hstBez, int ausfAPs, Erdkoordinate erdkoordinate, Calendar abfahrt,
                         Calendar ankunft, double abfahrtLaenge, double abfahrtBreite, double ankunftLaenge, double ankunftBreite,
                         AusfData.AusfStatus status) {

        // The Point and the wrapped AusfData share one coordinate, which must be non-null. The
        // station coordinates of the AusfData are taken from it.
        super(hstNr, erdkoordinate);
        data = new AusfData(tagPs, vdvServer, zeit, hstNr, ausfAPs, erdkoordinate.getLaenge().getWinkel(), erdkoordinate.getBreite().getWinkel(),
                abfahrt, ankunft, abfahrtLaenge, abfahrtBreite, ankunftLaenge, ankunftBreite, status);

        this.hstBez = hstBez;
    }

    @Override
    public String toString() {
        return "AusfDataPoint{" +
                "hstBez='" + hstBez + '\'' +
                ", data=" + data +
                ", koordinate=" + getKoordinate() +
                '}';
    }

    /**
     * Ersatzobjekt über die man fast alles erreichen kann:
     * <p>
     * {@link AusfData}
     *
     * @return {@link AusfData}
     */
    public AusfData getAusfData() {
        return data;
    }


    /**
     * The Point's stop number and coordinate, as points equal by them are equal here. The wrapped
     * data changes with arrival and departure, so it stays out.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // True when the Point equality holds, or when o wraps equal data.
        if (super.equals(o))
            return true;
        else //noinspection RedundantIfStatement
            if (o instanceof AusfDataPoint && data.equals(((AusfDataPoint) o).data))
                return true;

        return false;
    }

    /**
     * Objekt was fast alles enthält was {@link AusfData} auch enthält.
     *
     * @see #getAusfData() Getter von diesem Objekt
     */
    private AusfData data;
    /**
     * Nur hier, nicht in {@link AusfData}.
     */
    private final String  hstBez;
}
