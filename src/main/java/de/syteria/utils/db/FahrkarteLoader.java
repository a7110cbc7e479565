/*
 * Loads ticket types (Fahrkarte) for one VDV server and restricts every query to the tariff epoch
 * currently valid for that server. The current epoch for each server is cached in a map that
 * checkTarifEpoche fills on demand. getAll and getById build a WHERE clause and pass it to
 * getByWhereClause, which appends the epoch condition. For each row, getByWhereClause runs a
 * second query to find the lowest positive tariff price. getByTarifArtAndPreisstufe instead joins
 * the Tarif table and takes the price from each joined row.
 */
package de.syteria.utils.db;

import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Preisstufe;
import de.syteria.utils.esmobjects.TarifEpoche;
import de.syteria.utils.log.ESMProtokoll;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FahrkarteLoader extends AbstractSyteriaPersister implements DatabaseLoader<Fahrkarte> {

  /**
   * Holds the cached tariff epoch for each VdvServerId. checkTarifEpoche writes it, and every
   * query reads its Ps; a server with no valid epoch gets no entry.
   */
  private Map<String, TarifEpoche> currentTarifEpoche = new HashMap<>();

  /**
   * Paketprivater Konstruktor
   */
  FahrkarteLoader() {}

  @Override
  public List<Fahrkarte> getAll(String... vdvServerIds) {
    // Only the first server id goes into the clause. getByWhereClause then rejects any call with
    // more or fewer ids and appends " AND TarifEpochePs=<ps>".
    return getByWhereClause(" WHERE VdvServerId='" + sqlText(vdvServerIds[0]) + "'", vdvServerIds);
  }

  /**
   * Doubles single quotes so the value can sit inside a quoted SQL literal; for example, O'Reilly
   * becomes O''Reilly. A null stays null and is concatenated as the text null.
   */
  private static String sqlText(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  @Override
  public List<Fahrkarte> getByWhereClause(String where, String... vdvServerIds) {
    if (vdvServerIds.length != 1) {
      throw new IllegalArgumentException(getClass().getSimpleName() + " benötigt VdvServerId als Parameter!");
    }
    // The lookup can leave the map without an entry when no valid epoch exists; the null check
    // below then turns that into an IllegalStateException instead of a query without an epoch.
    checkTarifEpoche(vdvServerIds[0]);
    final TarifEpoche tarifEpoche = currentTarifEpoche.get(vdvServerIds[0]);
    if (tarifEpoche == null) {
      throw new IllegalStateException("Keine gültige TarifEpoche gefunden!");
    }
    final List<Fahrkarte> ret = new ArrayList<>();
    // msg is a shared buffer, so it is cleared before each open to keep earlier messages out.
    msg.setLength(0);
    String sql = "select FahrkartePs, FahrkarteFWB, FahrkarteIstZuschlag, TarifEpochePs, FahrkarteArt, "
        + "FahrkarteZusatz, FahrkarteKurz, FahrkarteSonder, FahrkarteGueltig, FahrkarteZst, "
        + "Fahrkarte.VdvServerId from Fahrkarte " + where;
    // A non-empty clause must already start with WHERE, because only AND is appended to it. For
    // example, getAll yields "... WHERE VdvServerId='X' AND TarifEpochePs=7".
    if (where == null || where.isEmpty()) {
      sql += " WHERE ";
    } else {
      sql += " AND ";
    }
    sql += " TarifEpochePs=" + tarifEpoche.getPs();
    final ESMDataReader rdr = syteriaFactory.open(sql, msg);
    final DbFehlerEnum dbFehlerEnum = rdr.getLetzterFehler();

    if (DbFehlerEnum.noError == dbFehlerEnum) {
      while (rdr.read() == DbFehlerEnum.noError) {
        Fahrkarte.Build build = getDefaultBuilder(rdr);
        // Runs one extra query per ticket row, keyed by that row's FahrkartePs and VdvServerId.
        build.minPreis(getMinPreisForFahrkarte(rdr.getInt("FahrkartePs"), rdr.getString("VdvServerId")));
        ret.add(build.build());
      }
    }
    // Reached after both a failed open and the end of the read loop, so the reader is closed
    // either way; on a failed open the list stays empty.
    rdr.close();
    return ret;
  }

  private void checkTarifEpoche(String vdvServerId) {
    // Reloads only when the cached entry compares equal to TarifEpoche.INVALID. Of the list of
    // currently valid epochs, only the first is kept; an empty list is logged as a warning and
    // nothing is cached.
    if (TarifEpoche.INVALID.isEqual(currentTarifEpoche.get(vdvServerId))) {
      final List<TarifEpoche> tarifEpoche4Datum = PersisterFactory.getInstance().getStammdatenPersister().getCurrentlyValidTarifEpoche(vdvServerId);
      if (!tarifEpoche4Datum.isEmpty()) {
        currentTarifEpoche.put(vdvServerId, tarifEpoche4Datum.get(0));
      } else {
        syteriaFactory.getProtokoll().write(ESMProtokoll.Stufe.IMMER, getClass(), "checkTarifEpoche", ESMProtokoll.Kenn.PROG,
            "Es wurde keine gültige TarifEpoche gefunden!", ESMProtokoll.Typ.WARNUNG, null);
      }
    }
  }

  private Fahrkarte.Build getDefaultBuilder(ESMDataReader rdr) {
    final Fahrkarte.Build build = new Fahrkarte.Build();
    build.fahrkartePs(rdr.getInt("FahrkartePs"), rdr.getString("VdvServerId"));
    build.fwb(rdr.getString("FahrkarteFWB"));
    build.zuschlag(intDbToBoolean(rdr.getInt("FahrkarteIstZuschlag")));
    build.bezeichnung(rdr.getString("FahrkarteArt"));
    build.kurz(rdr.getString("FahrkarteKurz"));
    build.sonder(rdr.getString("FahrkarteSonder"));
    build.gueltig(rdr.getInt("FahrkarteGueltig"));
    build.zusatz(rdr.getString("FahrkarteZusatz"));
    // A date that cannot be parsed is logged and the builder is returned without zst, so one bad
    // row does not stop the load.
    try {
      build.zst(rdr.getDate("FahrkarteZst"));
    } catch (ParseException e) {
      protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "getFahrkarte", ESMProtokoll.Kenn.PROG,
          "Fehler in getFahrkarte bei FahrkartePs=" + rdr.getInt("FahrkartePs"), ESMProtokoll.Typ.FEHLER, e);
    }
    return build;
  }

  /**
   * Returns the smallest TarifPreis above 0 for this ticket and server. It returns 0 when the open
   * or read fails, or when min() yields NULL because no positive price exists.
   */
  private double getMinPreisForFahrkarte(int fahrkartePs, String vdvServerId) {
    checkTarifEpoche(vdvServerId);
    msg.setLength(0);
    final String sql = "select min(TarifPreis) as TarifPreis from Tarif where TarifPreis>0 AND VdvServerId='" + sqlText(vdvServerId) + "' and FahrkartePs=" + fahrkartePs;
    final ESMDataReader rdr = syteriaFactory.open(sql, msg);

    double ret = 0;
    if (rdr.getLetzterFehler() == DbFehlerEnum.noError) {
      if (rdr.read() == DbFehlerEnum.noError && !rdr.isNull("TarifPreis")) {
        ret = rdr.getDouble("TarifPreis");
      }
    }
    rdr.close();
    return ret;
  }

  @Override
  public Fahrkarte getById(int id, String... vdvServerIds) {
    if (vdvServerIds.length != 1) {
      throw new IllegalArgumentException(getClass().getSimpleName() + " benötigt VdvServerId als Parameter!");
    }
    checkTarifEpoche(vdvServerIds[0]);
    // The server id appears both in this clause and in the parameter. Several matching rows return
    // the first one; none returns Fahrkarte.INVALID rather than null.
    final List<Fahrkarte> fahrkartes = getByWhereClause(" where FahrkartePs=" + id + " AND VdvServerId='" + sqlText(vdvServerIds[0]) + "'", vdvServerIds[0]);
    if (fahrkartes.isEmpty()) {
      return Fahrkarte.INVALID;
    }
    return fahrkartes.get(0);
  }

  public List<Fahrkarte> getByTarifArtAndPreisstufe(String tarifzweig, Preisstufe preisstufe) {
    final List<Fahrkarte> ret = new ArrayList<>();
    checkTarifEpoche(preisstufe.getVdvServer());
    msg.setLength(0);
    // Unlike getByWhereClause, a missing epoch does not throw here; the method returns an empty
    // list.
    if (currentTarifEpoche.containsKey(preisstufe.getVdvServer())) {
      // DISTINCT also covers Tarifzweig and TarifPreis, so one ticket appears once per distinct
      // joined price for this tariff branch and price level.
      final String sql = "select distinct Fahrkarte.FahrkartePs, Fahrkarte.VdvServerId, FahrkarteFWB, FahrkarteIstZuschlag, "
          + "TarifEpochePs, FahrkarteArt, FahrkarteZusatz, FahrkarteKurz, FahrkarteSonder, FahrkarteGueltig, "
          + "FahrkarteZst, Tarifzweig, TarifPreis  from Fahrkarte\r\n" + "left join Tarif on Tarif.FahrkartePs = Fahrkarte.FahrkartePs\r\n"
          + "where Tarifzweig='" + sqlText(tarifzweig) + "' And Fahrkarte.VdvServerId='" + sqlText(preisstufe.getVdvServer()) + "' And PreisstufePs="
          + preisstufe.getPreisstufePs() + " AND TarifEpochePs=" + currentTarifEpoche.get(preisstufe.getVdvServer()).getPs();
      final ESMDataReader rdr = syteriaFactory.open(sql, msg);
      final DbFehlerEnum dbFehlerEnum = rdr.getLetzterFehler();

      if (DbFehlerEnum.noError == dbFehlerEnum) {
        while (rdr.read() == DbFehlerEnum.noError) {
          Fahrkarte.Build builder = getDefaultBuilder(rdr);
          // The price comes straight from the joined Tarif row, not from the minimum query used in
          // getByWhereClause.
          builder.minPreis(rdr.getDouble("TarifPreis"));
          ret.add(builder.build());
        }
      }
      rdr.close();
    }
    return ret;
  }
}
