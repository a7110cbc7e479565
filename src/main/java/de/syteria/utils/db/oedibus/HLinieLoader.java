/*
 * Maps HLinie rows to HLinie objects through the generic AbstractLoader queries; selecting by id
 * filters on HLiniePs.
 */
package de.syteria.utils.db.oedibus;

import de.syteria.utils.db.AbstractLoader;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.esmobjects.HLinie;

/**
 * Erzeugt {@link HLinie}n
 *
 */
public class HLinieLoader extends AbstractLoader<HLinie> {

    public HLinieLoader() {
        type = HLinie.class;
    }

    /**
     * Only the id, number and name are read from the row; the server id is the first vararg and
     * must be present.
     */
    @Override protected HLinie buildFromRdr(ESMDataReader pRdr, String... pVdvServerId) {
        return new HLinie.Build()
                .setHliniePs(pRdr.getInt("HLiniePs"))
                .setHlinieNr(pRdr.getString("HLinieNr"))
                .setBezeichnung(pRdr.getString("HLinieBez"))
                .setVdvServer(pVdvServerId[0])
                .build();
    }

    @Override protected String sqlSelectString() {
        return "SELECT HLiniePs, HLinieNr, HLinieBez, EpochePs, HLinieSollKM, VdvServerId FROM HLinie WHERE 1=1";
    }

    @Override protected StringBuilder getWherePs(int pPs) {
        return new StringBuilder().append(" HLiniePs=").append(pPs);
    }
}
