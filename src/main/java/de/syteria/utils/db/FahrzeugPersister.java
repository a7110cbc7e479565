/*
 * Reads and writes vehicle rows (FZ) per VDV server and keeps a cache of vehicles keyed by server
 * and FZPs. The package constructor fills the cache eagerly from every configured server, while
 * the protected one leaves it empty. getFZ by id reads the cache first and stores every database
 * result in it, including the INVALID result for a missing row. Lookups by vehicle number or
 * device id always go to the database. Every read turns a row into a Fahrzeug through one shared
 * builder method that marks a vehicle as own when its device id matches this device.
 */
package de.syteria.utils.db;

import de.syteria.utils.collections.DoubleMap;
import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.log.ESMProtokoll;

import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link Persister} für Daten von Fahrzeugen.
 *
 */
public class FahrzeugPersister extends AbstractSyteriaPersister {

  /**
   * Filled by the package constructor, insertFahrzeug and getFZ(int, String). deleteFahrzeuge does
   * not clear it.
   */
  protected DoubleMap<String, Integer, Fahrzeug> cache = new DoubleMap<String, Integer, Fahrzeug>();

  /**
   * Skips the eager cache load, leaving the cache empty.
   */
  protected FahrzeugPersister(Void dummy) {

  }

  /**
   * Standard-Konstruktor. Lädt alle Fahrzeuge aller VDV-Server in den Cache.
   */
  FahrzeugPersister() {
    for (final String vdvServer : ESMInit.getInstance().getVDVServerNames()) {
      final Collection<? extends Fahrzeug> fahrzeugList = getFahrzeugList(vdvServer);
      for (final Fahrzeug fz : fahrzeugList) {
        cache.put(vdvServer, fz.getFzPs(), fz);
      }
    }
  }

  /**
   * Liefert eine {@link Collection} aller Fahrzeuge eines VDV-Servers aus der Datenbank, sortiert nach
   * Fahrzeugnummer.
   *
   * @return - Liste mit allen Fahrzeugen des VDV-Servers
   */
  public Collection<? extends Fahrzeug> getFahrzeugList(String vdvServer) {
    // Uses a local message buffer instead of the shared msg field.
    final Collection<Fahrzeug> fahrzeugListe = new ArrayList<>();
    final StringBuilder msg = new StringBuilder();
    String sql =
        "select FZPs, FZNr, FZGeraeteID, FZTypPs, FZBez, UnternPs, FZStatus, FZKapaz, FZFrei, VdvServerId FROM FZ WHERE VdvServerId='" + sqlText(vdvServer)
            + "' Order by FZNr";
    final ESMDataReader rdr = syteriaFactory.open(sql, msg);

    // Reads until read reports anything other than noError, so the end of the data and a read
    // error both end the list without a log entry.
    DbFehlerEnum ret = rdr.read();
    final GeraeteId gId = ESMInit.getInstance().getGeraeteID();
    while (ret == DbFehlerEnum.noError) {
      fahrzeugListe.add(buildFahrzeugFromReader(rdr, gId).build());
      ret = rdr.read();
    }
    rdr.close();
    return fahrzeugListe;
  }

  /**
   * Erstellt ein {@link Fahrzeug.Build}-Objekt für ein {@link Fahrzeug} auf Basis der Daten, die eben im
   * {@link ESMDataReader} bereitgestellt werden
   *
   * @param rdr der {@link ESMDataReader}, aus dem die Daten entnommen werden sollen
   * @param gId die {@link GeraeteId}, die für die Ermittlung von {@link Fahrzeug#isOwn()} benötigt
   *        wird
   * @return ein {@link Fahrzeug.Build} mit den Daten des übergebenen {@link ESMDataReader}
   */
  private static String sqlText(String value) {
    // Doubles single quotes for use inside a quoted SQL literal; null becomes the text null when
    // concatenated.
    return value == null ? null : value.replace("'", "''");
  }

  private Fahrzeug.Build buildFahrzeugFromReader(ESMDataReader rdr, GeraeteId gId) {

    final String fzNr = rdr.getString("FZNr");
    final int fzPs = rdr.getInt("FZPs");
    final String fzBez = rdr.getString("FZBez");
    final int fzKapaz = rdr.getInt("FZKapaz");
    // The numeric type code is cast to a char, so the code 66 becomes 'B'.
    final char fzTyp = (char) rdr.getInt("FZTypPs");
    final String fzGId = rdr.getString("FZGeraeteID");
    final String vdvServer = rdr.getString("VdvServerId");

    // Own is true when this device's id equals the row's FZGeraeteID.
    return new Fahrzeug.Build().setFzNr(fzNr).setFzPs(fzPs, vdvServer).setFzBez(fzBez).setFzKapaz(fzKapaz).setFzTyp(fzTyp).setFzGeraeteID(fzGId)
        .setOwn(gId.equals(fzGId));
  }

  public Fahrzeug getFzIdbyFzNr(String sFzNr, String sVdvServer) {
    Fahrzeug fahrzeug = Fahrzeug.INVALID;
    // An empty number or "-" means no vehicle and returns INVALID without a query.
    if (!sFzNr.equals("") && !sFzNr.equals("-")) {
      msg.setLength(0);
      String sql =
          "select FZPs, FZNr, FZGeraeteID, FZTypPs, FZBez, UnternPs, FZStatus, FZKapaz, VdvServerId, FZFrei FROM FZ WHERE FZNr= '" + sqlText(sFzNr)
              + "' AND VdvServerId='" + sqlText(sVdvServer) + "'";
      final ESMDataReader re = syteriaFactory.open(sql, msg);
      final DbFehlerEnum ret = re.getLetzterFehler();
      // read runs only if the open succeeded; only the first matching row is used.
      if (ret == DbFehlerEnum.noError && re.read() == DbFehlerEnum.noError) {
        fahrzeug = buildFahrzeugFromReader(re, ESMInit.getInstance().getGeraeteID()).build();
      } else {
        protokoll.write(ESMProtokoll.Stufe.LEVEL2, getClass(), "getFZ", ESMProtokoll.Kenn.PROG,
            "Fahrzeug mit FZPs=" + sFzNr + " nicht gefunden. Fehler:" + ret + "; Letzer Fehler=" + re.getLetzterFehler() + "; Exception="
                + re.getLetzteException(), ESMProtokoll.Typ.FEHLER, null);
      }
      re.close();
    }
    return fahrzeug;
  }

  public void deleteFahrzeuge(String vdvServer) {
    // Rows with FZPs of 0 or below are kept; the cache keeps any deleted vehicles.
    syteriaFactory.getConn().Befehl("DELETE FROM FZ WHERE FZPs>0 AND VdvServerId='" + sqlText(vdvServer) + "'", msg);
  }

  public void insertFahrzeug(Fahrzeug fz, String vdvServer) {
    msg.setLength(0);
    // Inserts UnternPs 0, status 'F' and today's date as FZFrei.
    syteriaFactory.getConn().Befehl(
        "INSERT INTO FZ (FZPs, FZNr, FZGeraeteID, FZTypPs, FZBez, UnternPs, FZStatus, FZKapaz, FZFrei, VdvServerId) VALUES ("
            + fz.getFzPs() + ",'" + sqlText(fz.getFzNr()) + "','" + sqlText(fz.getFzGeraeteID().toString()) + "'," + fz.getFzTyp() + ",'"
            + sqlText(fz.getFzBez()) + "',0,'F'," + fz.getFzKapaz() + "," + ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.Datum) + ", '" + sqlText(vdvServer)
            + "');", msg);

    // The cache is updated without checking whether the insert succeeded.
    this.cache.put(vdvServer, fz.getFzPs(), fz);
  }

  public Fahrzeug getFZ(String fzgeraeteId, String vdvServer) {
    final StringBuilder msg = new StringBuilder();
    final String sql =
        "select FZPs, FZNr, FZGeraeteID, FZTypPs, FZBez, UnternPs, FZStatus, FZKapaz, VdvServerId, FZFrei FROM FZ WHERE VdvServerId='" + sqlText(vdvServer)
            + "' AND FZGeraeteID = '" + sqlText(fzgeraeteId) + "'";
    final Fahrzeug fahrzeug = Fahrzeug.INVALID;
    final ESMDataReader rdr = syteriaFactory.open(sql, msg);
    // Not cached; a missing row or a failed open yields INVALID.
    final Fahrzeug fz =
        rdr.read() == DbFehlerEnum.noError ? buildFahrzeugFromReader(rdr, ESMInit.getInstance().getGeraeteID()).build() : fahrzeug;
    rdr.close();
    return fz;
  }

  /**
   * Liefert das Fahrzeug zum übergebenen FZPs. Ist es im {@link #cache} enthalten, wird es von dort
   * geliefert, sonst aus der ESM Datenbank gelesen und im {@link #cache} abgelegt.
   *
   * @param fzId - FZPs des gesuchten Fahrzeugs
   * @return Fahrzeugobjekt das mit den gefundenen Daten erstellt wurde.
   */
  public Fahrzeug getFZ(int fzId, String vdvServer) {
    Fahrzeug fahrzeug = Fahrzeug.INVALID;
    // An id of 0 returns INVALID without touching the cache or the database.
    if (fzId == 0) {
      return fahrzeug;
    }
    msg.setLength(0);
    // A cached INVALID from an earlier miss is also returned here, so a missing vehicle is queried
    // only once.
    if (cache.contains(vdvServer, fzId)) {
      return cache.get(vdvServer, fzId);
    }
    final String sql =
        "select FZPs, FZNr, FZGeraeteID, FZTypPs, FZBez, UnternPs, FZStatus, FZKapaz, VdvServerId, FZFrei FROM FZ WHERE FZPs=" + fzId + " AND VdvServerId='"
            + sqlText(vdvServer) + "'";
    final ESMDataReader rdr = syteriaFactory.open(sql, msg);
    final DbFehlerEnum ret = rdr.getLetzterFehler();
    if (ret == DbFehlerEnum.noError && rdr.read() == DbFehlerEnum.noError) {
      fahrzeug = buildFahrzeugFromReader(rdr, ESMInit.getInstance().getGeraeteID()).build();
    } else {
      protokoll.write(ESMProtokoll.Stufe.LEVEL2, getClass(), "getFZ", ESMProtokoll.Kenn.PROG,
          "Fahrzeug mit FZPs=" + fzId + " nicht gefunden. Fehler:" + ret + "; Letzer Fehler=" + rdr.getLetzterFehler() + "; Exception="
              + rdr.getLetzteException(), ESMProtokoll.Typ.FEHLER, null);
    }
    // Caches the failure result too, under the requested id.
    cache.put(vdvServer, fzId, fahrzeug);
    rdr.close();
    return fahrzeug;
  }

  public int getMaxFahrzeugeProUnternehmer() {

    msg.setLength(0);

    // Counts vehicles per UnternPs across all servers and returns the largest count; no rows or a
    // failed read give 0.
    final ESMDataReader rdr =
        syteriaFactory.open("Select max(Anzahl) AS MaxAnzahl from (select count(*) AS Anzahl from Fz group by UnternPs)", msg);
    final int ret = rdr.read() == DbFehlerEnum.noError && !rdr.isNull("MaxAnzahl") ? rdr.getInt("MaxAnzahl") : 0;
    rdr.close();
    return ret;
  }
}
