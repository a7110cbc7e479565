/*
 * Loads FG records by joining the FG table with FW, PreisStufe and Fahrkarte, matching each join
 * on VdvServerId as well as on the key. getAll and the three-argument getById only build a where
 * clause and pass it to getByWhereClause, which runs the query and turns each row into an FG via
 * FG.Build. For each row, the ticket and the surcharge are resolved through a Fahrkarte loader
 * that is fetched once and reused. When either one is not printable, a second query reads FKDruck
 * timestamps into the builder. The fields syteriaFactory, protokoll and msg are inherited and
 * shared by every call.
 */
package de.syteria.utils.db;

import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.log.ESMProtokoll;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class FGLoader extends AbstractSyteriaPersister implements DatabaseLoader<FG> {

  /**
   * Null until the first getFahrkarte call, which fetches it from PersisterFactory and keeps it
   * for all later lookups.
   */
  private DatabaseLoader<Fahrkarte> fahrkarteLoader = null;

  @Override
  public List<FG> getAll(String... ids) {

    // Exactly one id is accepted, the VDV server; zero ids or more than one throw.
    if (ids.length != 1) {
      throw new IllegalArgumentException("VDV Server wird benötigt!");
    }

    return this.getByWhereClause(" where FG.VdvServerId='" + escapeSqlLiteral(ids[0]) + "'");
  }

  /**
   * whereClause is inserted verbatim between the joins and ORDER BY, so it must start with "where"
   * (or be empty) and qualify ambiguous columns with their table.
   */
  @Override
  public List<FG> getByWhereClause(String whereClause, String... values) {

    StringBuilder meldung = new StringBuilder();

    List<FG> retList = new ArrayList<FG>();
    // The INNER JOIN drops FG rows without a matching FW on the same server; the LEFT JOINs keep
    // rows, leaving PreisStufeBez or FahrkarteBez null.
    String sbSQL = "select FGlfdNr, FGGepaeck, FGPersOrig, FGPersAnz, FGTarifPreis, FGPreisRueck, FG.PreisstufePs, FG.FGTarifzoneBezVon AS FGTarifzoneBezVon, \n"
        + "	FG.FGTarifzoneBezNach AS FGTarifzoneBezNach,  PreisStufe.PreisStufeBez AS PreisStufeBez, Fahrkarte.FahrkarteFWB AS FahrkarteBez, FG.FWPs, \n"
        + "	FG.PreisstufePsOrig as PreisstufePsOrig, FG.FahrkartePs As FahrkartePs, FG.FahrkartePsOrig AS FahrkartePsOrig, FG.ZuschlagPs AS ZuschlagPs, \n"
        + "	FG.ZuschlagPsOrig AS ZuschlagPsOrig, FG.ZuschlagPreis, FG.ZuschlagPreisOrig, FW.FWRechner AS FWRechner, FG.VdvServerId AS VdvServerId \n"
        + "from FG  \n" + "	INNER JOIN FW ON FG.FWPs=FW.FWPs AND FG.VdvServerId=FW.VdvServerId\n"
        + "	LEFT JOIN PreisStufe on FG.PreisstufePs=PreisStufe.PreisStufePs AND FG.VdvServerId=PreisStufe.VdvServerId\n"
        + "	LEFT JOIN Fahrkarte on FG.FahrkartePs=Fahrkarte.FahrkartePs AND FG.VdvServerId=Fahrkarte.VdvServerId\n"
        + whereClause + " ORDER BY FG.FWPs, FGlfdNr";


    ESMDataReader reader = syteriaFactory.open(sbSQL, meldung);

    // If opening failed, no row is read and an empty list is returned.
    if (reader.getLetzterFehler() == DbFehlerEnum.noError) {

      while (reader.read() == DbFehlerEnum.noError) {

        String gepaeck = reader.getString("FGGepaeck");
        int persOrig = reader.getInt("FGPersOrig");
        int persAnz = reader.getInt("FGPersAnz");
        double preis = reader.getDouble("FGTarifPreis");
        double preisRueck = reader.getDouble("FGPreisRueck");
        int preisstufePs = reader.getInt("PreisstufePs");
        String preisstufeBez = reader.getString("PreisStufeBez");
        int lfdNr = reader.getInt("FGlfdNr");
        String tarifzoneVon = reader.getString("FGTarifzoneBezVon");
        String tarifzoneNach = reader.getString("FGTarifzoneBezNach");
        int fwPs = reader.getInt("FWPs");
        int preisstufePsOrig = reader.getInt("PreisstufePsOrig");
        double zuschlagPreis = reader.getDouble("ZuschlagPreis");
        double zuschlagPreisOrig = reader.getDouble("ZuschlagPreisOrig");
        int fahrkartePs = reader.getInt("FahrkartePs");
        String fwRechner = reader.getString("FWRechner");
        String vdvServerId = reader.getString("VdvServerId");
        Fahrkarte fahrkarte = getFahrkarte(fahrkartePs, vdvServerId);

        if (fahrkarte == null || fahrkarte == Fahrkarte.INVALID) {
          String fgFahrkarteBez = reader.getString("FahrkarteBez");

          // kein Lookup in der Fahrkarte
          if (fgFahrkarteBez != null) {
            fahrkarte = new Fahrkarte.Build().fahrkartePs(-1, vdvServerId).bezeichnung(fgFahrkarteBez).fwb(fgFahrkarteBez)
                .gueltig(Fahrkarte.FahrkarteGueltigkeit.UNDEFINIERT).kurz(fgFahrkarteBez).minPreis(0d).sonder("").zst(new GregorianCalendar()).zusatz("")
                .zuschlag(false).build();

          } else {
            fahrkarte = Fahrkarte.INVALID;
          }

        }

        int fahrkartePsOrig = reader.getInt("FahrkartePsOrig");
        // The surcharge gets no fallback, so it may stay null or INVALID.
        Fahrkarte zuschlag = getFahrkarte(reader.getInt("ZuschlagPs"), vdvServerId);

        int zuschlagPsOrig = reader.getInt("ZuschlagPsOrig");
        // An original surcharge key is reset when the current surcharge cannot be resolved:
        // ZuschlagPsOrig 5 with an INVALID lookup becomes -1.
        if (zuschlagPsOrig >= 0 && (zuschlag == null || zuschlag == Fahrkarte.INVALID)) {
          zuschlagPsOrig = -1;
        }

        FG.Build fgBuilder = new FG.Build().setFwPs(fwPs, vdvServerId).setLfdNr(lfdNr).setFgGepaeck(gepaeck).setPersonenAnzahlOrig(persOrig)
            .setPersonenAnzahl(persAnz).setFGTarifPreis(preis).setFGPreisRueck(preisRueck).setPreisstufePs(preisstufePs)
            .setPreisstufeBez(preisstufeBez).setTarifzoneVon(tarifzoneVon).setBuchungsArt(fwRechner).setTarifzoneNach(tarifzoneNach)
            .setPreisstufePsOrig(preisstufePsOrig).setFahrkarte(fahrkarte).setFahrkartePsOrig(fahrkartePsOrig).setZuschlag(zuschlag)
            .setZuschlagPsOrig(zuschlagPsOrig).setZuschlagPreis(zuschlagPreis).setZuschlagPreisOrig(zuschlagPreisOrig);

        // The builder is built just to test printability; a ParseException is only logged, and the
        // FG is still added without the print timestamps.
        if (!fgBuilder.build().isFahrkartePrintable() || !fgBuilder.build().isZuschlagPrintable()) {

          try {
            fillFkDruckDaten(fgBuilder, fwPs, lfdNr, vdvServerId);
          } catch (ParseException e) {
            protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "fillFkDruckDaten", ESMProtokoll.Kenn.PROG, "Fehler in fillFkDruckDaten!",
                ESMProtokoll.Typ.FEHLER, e);
          }

        }


        retList.add(fgBuilder.build());
      }

    }

    reader.close();
    return retList;
  }

  /**
   * FGs haben keine einteiligen Primärschlüssel! Verwenden Sie stattdessen
   * getById(int fwPs, int fgLfdNr, String vdvServerId).
   */
  @Override
  @Deprecated
  public FG getById(int id, String... ids) {
    // Always throws, because an FG is identified by the pair FWPs and FGlfdNr plus the server.
    throw new UnsupportedOperationException("FG haben keine einteiligen Primärschlüssel - benutzten Sie stattdessen getById(int fgPs, int lfdNr)");
  }

  private Fahrkarte getFahrkarte(int fahrkartePs, String vdvServerId) {

    if (this.fahrkarteLoader == null) {
      PersisterFactory persisterFactory = PersisterFactory.getInstance();
      this.fahrkarteLoader = persisterFactory.getDatabaseLoader(Fahrkarte.class);
    }

    // Negative keys are looked up by their absolute value, so -7 and 7 both load Fahrkarte 7.
    int absPs = fahrkartePs < 0 ? fahrkartePs * -1 : fahrkartePs;

    return fahrkarteLoader.getById(absPs, vdvServerId);
  }

  private void fillFkDruckDaten(FG.Build fgBuilder, int fwPs, int lfdNr, String vdvServerId) throws ParseException {

    // msg is a shared inherited buffer and is cleared so that messages from earlier calls do not
    // mix in.
    msg.setLength(0);

    String sbSQL = "select FKDruckZst,FKDruckFahrkarteIstZuschlag from FKDruck where FKDruck.FWPs=" + fwPs + " AND FKDruck.FGLfdNr=" + lfdNr
        + " AND VdvServerId='" + escapeSqlLiteral(vdvServerId) + "'";

    ESMDataReader reader = syteriaFactory.open(sbSQL, msg);
    try {
      // The flag column picks which timestamp a row sets; a later row of the same kind calls the
      // same setter again.
      while (reader.read() == DbFehlerEnum.noError) {

        Calendar zst = reader.getDate("FKDruckZst");

        if (intDbToBoolean(reader.getInt("FKDruckFahrkarteIstZuschlag"))) {
          fgBuilder.setFkDruckZstZuschlag(zst);
        } else {
          fgBuilder.setFkDruckZstFahrkarte(zst);
        }

      }
    } finally {
      // Closing happens even when getDate throws; the ParseException still reaches the caller.
      reader.close();
    }

  }

  /**
   * Liefert einen FG anhand seiner DB-Primärschlüssel
   * 
   * @param fwPs Primärschlüssel der FW
   * @param lfdNr Diesse bildet mit fwPs den Primärschlüssel
   * @param vdvServerId VDV Server
   * @return gefundene FGs
   */
  public List<FG> getById(int fwPs, int lfdNr, String vdvServerId) {
    // Returns the list from getByWhereClause, which is empty when nothing matches.
    return this.getByWhereClause(" where FG.FWPs=" + fwPs + " AND FG.VdvServerId='" + escapeSqlLiteral(vdvServerId) + "' AND FGlfdNr=" + lfdNr);
  }

  private static String escapeSqlLiteral(String value) {
    // Doubling quotes keeps the value inside one SQL literal: a'b becomes a''b. A null value
    // becomes the text "null".
    return String.valueOf(value).replace("'", "''");
  }

}
