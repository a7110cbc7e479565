/*
 * Builds validity records (AusGueltig) from Gueltig rows through the generic AbstractLoader. When
 * the validity text holds a B followed by digits, buildFromRdr uses that number to load the
 * matching bit field (Bitfeld) for the same server. A failed bit field load is logged, and the
 * record is built without one.
 */
package de.syteria.utils.db;

import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.esmobjects.AusGueltig;
import de.syteria.utils.esmobjects.Bitfeld;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;

import java.text.ParseException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GueltigLoader extends AbstractLoader<AusGueltig> {

  /**
   * Greedy matching with find takes the last B followed by digits; for example, "B12 B34" yields
   * 34.
   */
  Pattern bitPattern = Pattern.compile(".*B(\\d+).*");

  public GueltigLoader() {
    this.type = AusGueltig.class;
  }

  @Override
  protected AusGueltig buildFromRdr(ESMDataReader rdr, String... vdvServers) {
    final String gueltigText = rdr.getString("GueltigText");
    final Matcher m = bitPattern.matcher(gueltigText);
    Bitfeld bitfeld = null;
    if (m.find()) {
      try {
        // Only the first server id is used, both for the bit field and for the record.
        bitfeld = getById(Integer.parseInt(m.group(1)), vdvServers[0]);
      } catch (Exception e) {
        final ESMProtokoll protokoll = SyteriaFactory.getInstance().getProtokoll();
        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.IMMER, getClass(), "Fehler beim Laden Bitfeld! gueltigText=" + gueltigText)
            .typInfo(ESMProtokoll.Typ.FEHLER).exception(e).build());
      }
    }

    return new AusGueltig.Build().setGueltigPs(rdr.getInt("GueltigPs")).setGueltigText(gueltigText).setBitfeld(bitfeld).setVdvServer(vdvServers[0])
        .build();
  }

  @Override
  protected String sqlSelectString() {
    return "select GueltigPs, GueltigText, GueltigBem, Gueltig.VdvServerId from Gueltig WHERE 1=1";
  }

  @Override
  protected StringBuilder getWherePs(int iPs) {
    return new StringBuilder(" GueltigPs=").append(iPs);
  }

  /**
   * Returns null when the open fails or no row exists; the finally block closes the reader in both
   * cases, and also when getDate throws.
   */
  private Bitfeld getById(int iBitfeldNr, String vdvServer) throws ParseException {
    Bitfeld ret;
    final StringBuilder sql = new StringBuilder().append("SELECT BitfeldNr, BitfeldText, BitfeldAnfang, BitfeldEnde, VdvServerId FROM Bitfeld WHERE BitfeldNr=")
        .append(iBitfeldNr).append("  AND VdvServerId='").append(vdvServer == null ? null : vdvServer.replace("'", "''")).append('\'');
    final ESMDataReader rdr = syteriaFactory.open(sql, msg);
    try {
    if (rdr.getLetzterFehler() == DbFehlerEnum.noError && rdr.read() == DbFehlerEnum.noError) {
      Calendar ende = rdr.getDate("BitfeldEnde");
      // The end date is stored as the day after BitfeldEnde; for example, an end of the 31st
      // becomes the 1st of the next month.
      ende.add(Calendar.DAY_OF_MONTH, 1);
      ret = new Bitfeld.Build().setBitfeldNr(iBitfeldNr).setBitfeldText(rdr.getString("BitfeldText")).setAnfang(rdr.getDate("BitfeldAnfang"))
          .setEnde(ende).build();
    } else {
      ret = null;
    }
    } finally {
      rdr.close();
    }
    return ret;
  }
}
