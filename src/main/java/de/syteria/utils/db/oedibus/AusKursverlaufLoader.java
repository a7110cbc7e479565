/*
 * Loads the course entries (Kurs rows) of a line and assembles them into an AusKursverlauf.
 * buildFromRdr turns each row into a KursElement through the generic AbstractLoader queries.
 * getFor selects all rows of a trip's line on its VDV server and adds each element's stop name via
 * the HaltepunktLoader. It then builds the course from that list. Protocol output goes through an
 * OedibusProtoWrapper around the inherited protocol.
 */
package de.syteria.utils.db.oedibus;

import de.syteria.oedibus.OedibusProtoWrapper;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AbstractLoader;
import de.syteria.utils.db.DatabaseLoader;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.db.HaltepunktLoader;
import de.syteria.utils.esmobjects.AusFahrt;
import de.syteria.utils.esmobjects.AusKursverlauf;
import de.syteria.utils.esmobjects.Haltepunkt;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Erzeugt {@link AusKursverlauf.KursElement}e und {@link AusKursverlauf}e
 *
 */
public class AusKursverlaufLoader extends AbstractLoader<AusKursverlauf.KursElement> {
    /**
     * Used only by getFor, to resolve the stop name of each element.
     */
    private final DatabaseLoader<Haltepunkt> hpktLoader;

    public AusKursverlaufLoader(HaltepunktLoader hpktLoader) {
        // Tells the base class which element type this loader builds.
        type = AusKursverlauf.KursElement.class;

        this.hpktLoader = hpktLoader;
        protokoll = new OedibusProtoWrapper(protokoll);
    }

    /**
     * The server id is the first vararg, so a call without one fails with an index error. KursEA
     * must equal an EA constant name, otherwise valueOf throws.
     */
    @Override protected AusKursverlauf.KursElement buildFromRdr(ESMDataReader pRdr, String... pVdvServerId) {
        try {
            return new AusKursverlauf.KursElementBuild()
                    .setZeit(ESMFormat.parse(pRdr.getString("KursZeit")))
                    .setLaengeInM(pRdr.getInt("KursLaenge"))
                    .setBedarfshalt(intDbToBoolean(pRdr.getInt("KursBedarf")))
                    .setKorridorPs(pRdr.getInt("KorridorPs"))
                    .setHaltepunktPs(pRdr.getInt("HpktPs"))
                    .setEa(AusKursverlauf.EA.valueOf(pRdr.getString("KursEA")))
                    .setVdvServer(pVdvServerId[0])
                    .build();
        } catch(ParseException pex) {
            // An unparseable KursZeit aborts the load as an unchecked exception.
            throw new RuntimeException(pex);
        }
    }

    @Override protected String sqlSelectString() {
        return "select Kurs.KursSps, Kurs.LiniePs, Kurs.EpochePs, Kurs.KorridorPs, Kurs.KursEA, Kurs.KursZeit, Kurs.KursLaenge, Kurs.KursBedarf, Kurs.HpktPs, Kurs.VdvServerId from Kurs WHERE 1=1";
    }

    /**
     * Selecting by id filters Kurs rows by line, so one id can return several rows.
     */
    @Override protected StringBuilder getWherePs(int pPs) {
        return new StringBuilder().append(" LiniePs=").append(pPs);
    }

    public AusKursverlauf getFor(final AusFahrt pFahrt) {
        String s = " Kurs.LiniePs=" + pFahrt.getLiniePs() + " AND Kurs.VdvServerId='" + pFahrt.getVdvServer() + "'";

        List<AusKursverlauf.KursElement> lElements = new ArrayList<>();
        for(AusKursverlauf.KursElement e : getByWhereClause(s, pFahrt.getVdvServer())) {
            try {
                // Any failure here, including a stop that can't be loaded, is logged with the
                // trip's id, and the plain element is kept, so one bad stop doesn't drop the whole
                // course.
                final Haltepunkt lHpkt = hpktLoader.getById(e.getHaltepunktPs(), e.getVdvServer());
                lElements.add(new AusKursverlauf.KursElementMitHpkt(e)
                                                                    .setHpktBez(lHpkt.getBez())
                                                                    .build());
            } catch(Exception pex) {
                protokoll.write(new ESMProtokollEntry
                                    .Build(ESMProtokoll.Stufe.IMMER, getClass(), "Konnte Haltepunkt für " + e + " nicht laden!")
                                    .auftragId(pFahrt.getFahrtPs(), pFahrt.getVdvServer()).build());
                lElements.add(e); // wenigstens der ohne Hpkt-Bezeichnung
            }
        }

        return AusKursverlauf.build(lElements);
    }
}
