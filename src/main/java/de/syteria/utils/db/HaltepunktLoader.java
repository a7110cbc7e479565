/*
 * Maps Hpkt rows to stop points (Haltepunkt) that carry only the id and the name, through the
 * generic AbstractLoader.
 */
package de.syteria.utils.db;

import de.syteria.utils.esmobjects.Haltepunkt;

public class HaltepunktLoader extends AbstractLoader<Haltepunkt> {


  /**
   * Standardkonstruktor
   */
  public HaltepunktLoader() {
    super();
    this.type = Haltepunkt.class;
  }


  @Override
  protected Haltepunkt buildFromRdr(ESMDataReader rdr, String... vdvServers) {
    // HstPs and VdvServerId are selected but not read, and the server arguments are ignored.
    return new Haltepunkt.Build().setHpktPs(rdr.getInt("HpktPs")).setBezeichnung(rdr.getString("HpktBez")).build();
  }

  @Override
  protected String sqlSelectString() {
    return "select HpktPs, HpktBez, HstPs, VdvServerId from Hpkt WHERE 1=1";
  }

  @Override
  protected StringBuilder getWherePs(int iPs) {
    return new StringBuilder(" HpktPs=").append(iPs);
  }
}
