/*
 * Loads trips (AusFahrt) from the Fahrt table and looks up a line's first stop and latest course
 * time. getFor collects the HLinie ids of a display into an IN list and fetches the trips of those
 * lines on the display's VDV server; buildFromRdr maps each row. fillHpktUndMaxKursZeit works on a
 * builder whose line id is already set. It runs two queries in sequence, the second only after the
 * first returned a row.
 */
package de.syteria.utils.db.oedibus;

import de.syteria.oedibus.HLinieAnzeige;
import de.syteria.utils.datetime.EsmZeit;
import de.syteria.utils.db.AbstractLoader;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.FahrtArt;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.HLinie;
import de.syteria.utils.esmobjects.Haltepunkt;

import java.util.List;

/**
 * Erzeugt {@link AusFahrt}en
 *
 */
public class FahrtLoader extends AbstractLoader<AusFahrt> {

    public FahrtLoader() {
        // Tells the base class which type this loader builds.
        type = AusFahrt.class;
    }

    public List<AusFahrt> getFor(final HLinieAnzeige pAnzeige) {
        StringBuilder lLiniePsListe = new StringBuilder();
        List<HLinie> lLinien = pAnzeige.getHlinien();
        for(int i = 0; i < lLinien.size(); i++) {
            lLiniePsListe.append(lLinien.get(i).getHliniePs());
            if (i != lLinien.size()-1) {
                lLiniePsListe.append(",");
            }
        }

        // Only trips of kind 'B' or 'Ö' are returned, ordered by departure time; the display's
        // server id is passed on so that each built trip carries it.
        return getBySelectString(
                "SELECT FahrtPs, FahrtAbZeit, Fahrt.LiniePs, FahrtArt, GueltigPs, FahrtAnm, FahrtAnmAbs, FahrtBez, FahrtZst, Linie.HLiniePs \n" +
                "FROM Linie\n" + 
                "\tINNER JOIN Fahrt on Linie.LiniePs = Fahrt.LiniePs\n" +
                "WHERE Linie.HLiniePs IN (" + lLiniePsListe + ")" +
                " AND Fahrt.VdvServerId='" + pAnzeige.getVdvServerId() + "'" +
                " AND (FahrtArt='B' OR FahrtArt='Ö')" +
                " ORDER BY FahrtAbZeit",
                pAnzeige.getVdvServerId());
    }

    /**
     * The server id comes from the first vararg, which must be present.
     */
    @Override protected AusFahrt buildFromRdr(ESMDataReader pRdr, String... pVdvServerId) {
        return new AusFahrt.Build()
                .setFahrtPs(pRdr.getInt("FahrtPs"))
                .setAbZeit(pRdr.getString("FahrtAbZeit"))
                .setFahrtArt(FahrtArt.getZweigFor(pRdr.getString("FahrtArt")))
                .setGueltigPs(pRdr.getInt("GueltigPs"))
                .setAnm(pRdr.getInt("FahrtAnm"))
                .setAnmAbs(pRdr.getInt("FahrtAnmAbs"))
                .setLiniePs(pRdr.getInt("LiniePs"))
                .setBezeichnung(pRdr.getString("FahrtBez"))
                .setVdvServer(pVdvServerId[0])
                .build();
    }

    @Override protected String sqlSelectString() {
        return "SELECT Fahrt.FahrtPs, Fahrt.FahrtAbZeit, Fahrt.LiniePs, Fahrt.FahrtArt, Fahrt.GueltigPs, Fahrt.FahrtAnm, Fahrt.FahrtAnmAbs, Fahrt.FahrtBez, Fahrt.FahrtZst, Fahrt.VdvServerId FROM Fahrt WHERE 1=1";
    }

    @Override protected StringBuilder getWherePs(int pPs) {
        return new StringBuilder().append(" FahrtPs=").append(pPs);
    }

    /**
     * Ermittelt für ein bereits gefülltes {@link de.syteria.utils.esmobjects.AusFahrt.Build}
     * Objekt den ersten {@link Haltepunkt} (aus der Kursliste) und die maximale Kurszeit
     * der Linie. Das übergebene Build-Objekt wird um den Haltepunkt ergänzt.
     *
     * @param pListe Build-Objekt, dessen LiniePs bereits gesetzt ist. Wird verändert!
     * @return max {@link EsmZeit}, "00:00" falls keine ermittelt werden konnte.
     */
    public EsmZeit fillHpktUndMaxKursZeit(final AusFahrt.Build pListe) {
        StringBuilder src = new StringBuilder();
        src.append("SELECT Hpkt.HpktBez, Kurs.KursSps, Kurs.HpktPs FROM Kurs");
        src.append(" INNER JOIN Hpkt ON Kurs.HpktPs = Hpkt.HpktPs");
        src.append(" WHERE Kurs.LiniePs=");
        src.append(pListe.getLiniePs());
        src.append(" ORDER BY KursSps");

        // msg is the inherited shared error buffer; clearing it keeps the errors of earlier
        // queries out of this call.
        msg.setLength(0);
        EsmZeit lMaxZeit = EsmZeit.instanceOf("00:00");
        ESMDataReader lRdr = syteriaFactory.open(src, msg);
        // The first row by KursSps is taken as the line's first stop. If the query fails or
        // returns nothing, the builder stays unchanged and "00:00" is returned without running the
        // second query.
        if ((lRdr.getLetzterFehler() == DbFehlerEnum.noError) && (lRdr.read() == DbFehlerEnum.noError)) {
            pListe.setHpkt(new Haltepunkt.Build().setHpktPs(lRdr.getInt("HpktPs")).setBezeichnung(lRdr.getString("HpktBez")).build());
            src.setLength(0);
            src.append("SELECT MAX(KursZeit) AS Zeit FROM Kurs");
            src.append(" WHERE Kurs.LiniePs=");
            src.append(pListe.getLiniePs());
            // The first reader is closed before lRdr is reassigned, so the final close only has to
            // release the current one.
            lRdr.close();
            lRdr = syteriaFactory.open(src, msg);
            if ((lRdr.getLetzterFehler() == DbFehlerEnum.noError) && (lRdr.read() == DbFehlerEnum.noError)) {
                lMaxZeit = EsmZeit.instanceOf(lRdr.getString("Zeit"));
            }
        }
        // Closes whichever reader is current, on every path.
        lRdr.close();
        return lMaxZeit;
    }
}
