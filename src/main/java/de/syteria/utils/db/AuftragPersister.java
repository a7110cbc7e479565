/*
 * Reads, deletes and updates rows of the Auftrag table through the factory's readers and
 * connection, and turns rows into Auftrag objects. Most reads go through getAuftragListeFromDb,
 * which wraps a where clause, sorts by AuftragBeginn and, for each row, looks up the vehicle via
 * FahrzeugPersister and the trip requests via FahrtwunschPersister before adding the built order.
 * Rows are keyed by AuftragPs together with VdvServerId. Status changes (AB to AR, AT to AR, AB to
 * DU, AR back to AB) are plain UPDATE statements that report errors through the shared msg buffer
 * and the protokoll log. Text values pass through sqlText.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.esmobjects.Fahrzeug;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AuftragPersister extends AbstractSyteriaPersister {
  //Definitionen
  private static final int MAX_ALTER_AUFTRAG = -1;
  /**
   * Evaluated once when the class loads, so SyteriaFactory must already deliver its instance then;
   * used as the tag for SyteriaLogger warnings.
   */
  protected static final String mTAG = SyteriaFactory.getInstance().TAG() + "_AuftragPersister";

  /*Klassenvariablen*/

  FahrtwunschPersister fwPersister;

  /**
   * Fetches the trip-request persister from PersisterFactory; getAuftragListeFromDb calls
   * fwPersister for every row it reads, so list reading depends on this constructor.
   */
  AuftragPersister() {
    fwPersister = PersisterFactory.getInstance().getFahrtwunschPersister();
  }

  /**
   * Leaves fwPersister null, so an instance made this way gets a NullPointerException from
   * getAuftragListeFromDb as soon as a row is returned.
   */
  protected AuftragPersister(Void pUnused) {
  }

  // Liefert false, wenn ein Auftrag mit genau diesen Daten bereits existiert
  public Boolean auftraggeaendert(Integer pAuftragPs, Calendar pBeginn, Calendar pEnde, Integer pAuftragPers,
          String pVDVServerId, boolean pVorschau, String pFahrtArt, Boolean pVorschauAuftrag, Integer pFzPs,
          String pVon, String pNach) {
    // Builds an exact-match query over every passed field. pVorschauAuftrag is unboxed below and
    // must not be null.
    String stmt = "SELECT * From Auftrag WHERE AuftragPs = '" + pAuftragPs + "'";
    stmt += " AND AuftragBeginn = '" + ESMFormat.datum2SQL(pBeginn, DatumFormat.DatumZeit, false) + "'";
    stmt += " AND AuftragEnde = '" + ESMFormat.datum2SQL(pEnde, DatumFormat.DatumZeit, false) + "'";
    stmt += " AND AuftragPers = '" + pAuftragPers + "'";
    stmt += " AND VdvServerId = '" + sqlText(pVDVServerId) + "'";
    stmt += " AND FahrtArt = '" + sqlText(pFahrtArt) + "'";
    stmt += " AND FZPs = '" + pFzPs + "'";
    stmt += " AND Auftragvon = '" + sqlText(pVon) + "'";
    stmt += " AND Auftragnach = '" + sqlText(pNach) + "'";
    // A normal call matches status DU; if either preview flag is true, status V is matched
    // instead.
    if ( !pVorschau && !pVorschauAuftrag.booleanValue() ) {
      stmt += " AND AuftragStatus = '" + AuftragStatus.DU + "'";
    } else {
      stmt += " AND AuftragStatus = '" + AuftragStatus.V + "'";
    }
    ESMDataReader reader = syteriaFactory.open(stmt, msg);
    // Only a row read without error means an identical order exists (false); EOF or any read error
    // counts as changed (true).
    if ( reader.read() == DbFehlerEnum.noError && Integer.valueOf(reader.getInt("AuftragPs")) != null ) {
      reader.close();
      return false;
    }
    reader.close();
    return true;
  }

  /**
   * Counts plus-orders in the same time window that getAuftragListe shows for the current mode.
   */
  public int countPlusItems() {
    return AuftragPersister.countPlusItems(getAuftragListe(ESMInit.getInstance().isMobileZentraleSelected()));
  }

  /**
   * Example: for three orders of which two are plus-orders the result is 2; an empty list gives 0.
   */
  public static int countPlusItems(List<Auftrag> pList) {
    int anzahlPlus = 0;
    for (Auftrag auftrag : pList) {
      if ( auftrag.isAuftragPlus()) {
        anzahlPlus++;
      }
    }
    return anzahlPlus;
  }

  public List<Auftrag> getzuzuweisendeAuftraege() {
    StringBuilder error = new StringBuilder();
    ArrayList<Auftrag> auftraege = new ArrayList<>();
    Calendar ueberVersand = ESMFormat.now();
    // Overwrites year, month, day, hour, minute and second; month 0 is January, so the marker is
    // 1980-01-01 00:00:00. Orders whose AuftragUeberVersand equals this marker are the ones still
    // to be assigned.
    ueberVersand.set(1980, 0, 1, 0, 0, 0);
    DbFehlerEnum result = getAuftragListeFromDb("AuftragUeberVersand= " + ESMFormat.datum2SQL(ueberVersand, DatumFormat.DatumZeit), auftraege, error);
    // EOF is the normal end of a complete read, so only other results are logged.
    if ( result != DbFehlerEnum.EOF ) {
      protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "getAuftragListe(boolean)", ESMProtokoll.Kenn.PROG, result.name() + " " + ESMFehler.returnAnwenderText(error), ESMProtokoll.Typ.FEHLER, null);
    }
    return auftraege;
  }

  public boolean isneuerAuftrag(Integer pAuftragPs, String pVDVServerId) {
    // Besides a missing row, a row that getAuftragListeFromDb skips (no trip requests outside
    // COMDIS) also counts as new.
    return getAuftragById(pAuftragPs, pVDVServerId) == Auftrag.INVALID;
  }

  public String getueberstatus(Integer pAuftragPs, String pVDVServerId) {
    // Stays empty when the order is not found or its overstatus renders as an empty string.
    String ueberstatus = "";
    Auftrag auftrag = getAuftragById(pAuftragPs, pVDVServerId);
    if (auftrag != Auftrag.INVALID && !auftrag.getUeberStatus().toString().equals("")) {
      ueberstatus = auftrag.getUeberStatus().toString();
    }

    return ueberstatus;
  }

  public DbFehlerEnum loescheCOMDISAuftrag(Integer pauftragPS, String pVDVServerId) {
    String stmt = "DELETE FROM Auftrag WHERE AuftragPS = '" + pauftragPS + "' AND VDVServerId = '" + sqlText(pVDVServerId) + "'";
    ESMDataReader reader = syteriaFactory.open(stmt, msg);
    // The error is read from the reader before it is closed and returned to the caller.
    DbFehlerEnum fehler = reader.getLetzterFehler();
    reader.close();
    return fehler;
  }


  public List<Auftrag> getAuftragListe(boolean isMobileZentrale) {
    StringBuilder auftragfehler = new StringBuilder();
    ArrayList<Auftrag> auftraege = new ArrayList<>();
    // Starts at 0, so the one-hour window applies unless the lookup stores a positive value.
    ByRefInteger testAnzeige = new ByRefInteger(0);
    GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_TestAnzeige, testAnzeige);
    StringBuilder where = new StringBuilder();
    Calendar datumObj = ESMFormat.now();
    // With PPC_TestAnzeige positive the window goes back that many days, otherwise one hour.
    // Example: value 3 at noon on the 10th lists orders starting after noon on the 7th.
    if ( testAnzeige.getValue() > 0 ) {
      datumObj.add(Calendar.DAY_OF_MONTH, testAnzeige.getValue() * -1);
    } else {
      datumObj.add(Calendar.HOUR_OF_DAY, -1);
    }
    where.append("AuftragBeginn>").append(ESMFormat.datum2SQL(datumObj, DatumFormat.DatumZeit));
    where.insert(0, "(");
    where.append(")");
    // Deleted orders (status L) are left out unless the setting asks to show them.
    if ( !ESMInit.getInstance().zeigeGeloeschteAuftraege() ) {
      where.append("AND AuftragStatus <> 'L'");
    }

    DbFehlerEnum dbresult = getAuftragListeFromDb(where.toString(), auftraege, auftragfehler);
    if ( dbresult != DbFehlerEnum.EOF ) {
      protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "getAuftragListe(boolean)", ESMProtokoll.Kenn.PROG,
              dbresult.name() + " " + ESMFehler.returnAnwenderText(auftragfehler),
              ESMProtokoll.Typ.FEHLER, null);
    }
    return auftraege;
  }

  /**
   * Lists every preview order (status V) with no time limit.
   */
  public List<Auftrag> getVorschauListe() {
    StringBuilder auftragfehler = new StringBuilder();
    ArrayList<Auftrag> auftraege = new ArrayList<Auftrag>();
    StringBuilder where = new StringBuilder();
    where.append("AuftragStatus = 'V'");


    DbFehlerEnum dbresult = getAuftragListeFromDb(where.toString(), auftraege, auftragfehler);
    if ( dbresult != DbFehlerEnum.EOF ) {
      protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "getAuftragListe(boolean)", ESMProtokoll.Kenn.PROG,
              dbresult.name() + " " + ESMFehler.returnAnwenderText(auftragfehler),
              ESMProtokoll.Typ.FEHLER, null);
    }
    return auftraege;
  }

  /**
   * Example: the where text "AuftragStatus = 'V'" gives "select * from Auftrag where
   * (AuftragStatus = 'V') order by AuftragBeginn". Matching orders are appended to pAuftraege,
   * error text goes into pWresult, and the reader's last result is returned, normally EOF after a
   * full read.
   */
  private DbFehlerEnum getAuftragListeFromDb(String pWhere, List<Auftrag> pAuftraege, StringBuilder pWresult) {

    StringBuilder stmt = new StringBuilder();
    stmt.append("select");
    stmt.append(' ');
    stmt.append('*');
    stmt.append(' ');
    stmt.append("from Auftrag where");
    stmt.append(' ');
    stmt.append('(');
    stmt.append(pWhere);
    stmt.append(')');
    stmt.append(' ');
    stmt.append("order by AuftragBeginn");

    int auftragPs;
    Calendar beginnDate;
    Calendar endeDate;
    int fzPs;
    AuftragStatus Status;
    String vdvServer;
    int auftragPers;
    Calendar versandDate;
    int auftragZaehler;
    int sollKm;
    double besetztKm;
    double taxameter;
    boolean selbstBestaetigt;
    AuftragUeberStatus ueberStatus;
    String unternBez;
    String von;
    String nach;

    ESMDataReader reader = syteriaFactory.open(stmt.toString(), pWresult);

    // Fetched once per call and reused for every row.
    FahrzeugPersister fzPer = PersisterFactory.getInstance().getFahrzeugPersister();




    // Stops at the first result other than noError, which is EOF at the end of the rows.
    while (reader.read() == DbFehlerEnum.noError) {


      auftragPs = reader.getInt("AuftragPs");

      // Defaults ensure that a date that fails to parse still leaves a value, so the row is built
      // anyway and only the log records the failure.
      beginnDate = ESMFormat.defaultMinTime();
      endeDate = ESMFormat.defaultMinTime();

      try {

        beginnDate = reader.getDate("AuftragBeginn");

      } catch (ParseException e) {
        protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "getAuftragListeFromDb", ESMProtokoll.Kenn.PROG, "Fehler in getAuftragListeFromDb!",
                ESMProtokoll.Typ.FEHLER, e);
      }
      try {
        endeDate = reader.getDate("AuftragEnde");
      } catch (ParseException e) {

        protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "getAuftragListeFromDb", ESMProtokoll.Kenn.PROG, "Fehler in getAuftragListeFromDb!",
                ESMProtokoll.Typ.FEHLER, e);
      }
      auftragPers = reader.getInt("AuftragPers");
      // If AuftragVersand cannot be parsed the current time stays in place, except in COMDIS mode,
      // where the minimum time is used.
      versandDate = ESMFormat.now();

      try {
        versandDate = reader.getDate("AuftragVersand");
      } catch (ParseException e) {
        if (SyteriaFactory.iscomdis()) {
          versandDate = ESMFormat.defaultMinTime();
        }

        protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "getAuftragListeFromDb", ESMProtokoll.Kenn.PROG, "Fehler in getAuftragListeFromDb!",
                ESMProtokoll.Typ.FEHLER, e);
      }

      Status = AuftragStatus.getStatusFor(reader.getString("AuftragStatus"));
      vdvServer = reader.getString("VdvServerId");
      ueberStatus = AuftragUeberStatus.getStatusFor(reader.getString("AuftragUeberStatus"));
      fzPs = reader.getInt("FZPs");
      auftragZaehler = reader.getInt("AuftragZaehler");
      // The driver confirmation flag comes only from the overstatus being DU.
      selbstBestaetigt = ueberStatus == AuftragUeberStatus.DU;
      sollKm = reader.getInt("AuftragSollKm");
      besetztKm = reader.getDouble("AuftragBesetztKm");
      taxameter = reader.getDouble("AuftragTaxameter");
      unternBez = reader.getString("UnternBez");

      // Start and destination stay empty outside COMDIS; they are only used for orders that have
      // no trip requests.
      von = "";
      nach = "";


//      COMDIS-spezifisch: Start/Ziel direkt aus dem Auftrag lesen
      if (SyteriaFactory.iscomdis()) {
        von = reader.getString("Auftragvon");
        nach = reader.getString("Auftragnach");
      }


      Auftrag.Build auftragBuild = new Auftrag.Build(auftragPs).auftragBeginn(beginnDate).
              auftragEnde(endeDate).auftragVersand(versandDate).auftragStatus(Status).auftragZaehler(auftragZaehler)
              .auftragSollKm(sollKm).auftragBesetztKm(besetztKm).auftragTaxameter(taxameter).
                      fahrerBestaetigung(selbstBestaetigt).ueberStatus(ueberStatus).vdvServer(vdvServer).
                      auftragPers(auftragPers).unternBez(unternBez);
      auftragBuild.fzPs(fzPs);

      // The lookup also runs for fzPs of 0 or less; the check below then ignores its result.
      Fahrzeug fz = fzPer.getFZ(fzPs, vdvServer);
      // Without a valid vehicle the order counts as own only when neither the mobile control
      // centre nor COMDIS is active. Otherwise it is own when the vehicle's device ID equals this
      // device's ID.
      if (fzPs <= 0 || fz == null || Fahrzeug.INVALID.equals(fz)) {
        auftragBuild.eigenesFahrzeug(!ESMInit.getInstance().isMobileZentraleSelected() && !SyteriaFactory.iscomdis());
      } else {
        auftragBuild.eigenesFahrzeug(ESMInit.getInstance().getGeraeteID().equals(fz.getFzGeraeteID()));
      }

      List<FW> fwlist = fwPersister.getFahrtwuenscheForAuftrag(auftragPs, vdvServer);
      // Orders with trip requests take their first and last request through filterfirstAndLast.
      // Orders without any are kept only in COMDIS mode, with start and destination from the row,
      // and are skipped otherwise.
      if (!fwlist.isEmpty()) {
        auftragBuild.filterfirstAndLast(fwlist);
        pAuftraege.add(auftragBuild.build());
      } else if (SyteriaFactory.iscomdis()) {
        auftragBuild.von(von);
        auftragBuild.nach(nach);
        pAuftraege.add(auftragBuild.build());
      }
    }
    reader.close();

    // The result is taken from the reader after it is closed.
    return reader.getLetzterFehler();
  }

  /**
   * Returns the first match in AuftragBeginn order, or Auftrag.INVALID if none survives the list
   * filters; the error text is discarded.
   */
  public Auftrag getAuftragById(int pAuftragPs, String pVDVServerId) {
    StringBuilder error = new StringBuilder();
    List<Auftrag> auftragliste = new ArrayList<Auftrag>();
    getAuftragListeFromDb("AuftragPs=" + pAuftragPs + " AND VdvServerId='" + sqlText(pVDVServerId) + "'", auftragliste, error);
    return !auftragliste.isEmpty() ? auftragliste.get(0) : Auftrag.INVALID;
  }


  public boolean setAuftragUnternBez(Auftrag pAuftrag, String pUnternBez) {
    if ( pAuftrag == null ) {
      return false;
    }
    // True when the company name differs from the one in the passed order; getUnternBez must not
    // return null. The UPDATE runs in either case.
    boolean neuAuftrag = !pAuftrag.getUnternBez().equals(pUnternBez);

    StringBuilder auftragBefehl = new StringBuilder();
    auftragBefehl.append("UPDATE Auftrag SET ");
    auftragBefehl.append("UnternBez='");
    auftragBefehl.append(sqlText(pUnternBez));
    auftragBefehl.append('\'');
    auftragBefehl.append(' ');
    auftragBefehl.append("WHERE AuftragPs=");
    auftragBefehl.append(pAuftrag.getAuftragPs());
    auftragBefehl.append(" AND VdvServerId='");
    auftragBefehl.append(sqlText(pAuftrag.getVdvServer())).append('\'');
    ESMDBKlasse datenbank = syteriaFactory.getConn();
    datenbank.Befehl(auftragBefehl, msg);
    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "setAuftragUnternBez()", ESMProtokoll.Kenn.PROG,
            "Auftrag wird gesetzt", ESMProtokoll.Typ.MELDUNG, pAuftrag.getAuftragPs(), pAuftrag.getVdvServer(), null);
    return neuAuftrag;
  }

  /**
   * The status is always written; overstatus, vehicle and overdispatch time only when they are not
   * null. Returns true if status, overstatus or FzPs differ from the passed order. Example: same
   * status, vehicle 12 instead of 7 gives true. The overdispatch time does not affect the result.
   */
  public boolean setAuftragFahrzeug(Auftrag pAuftrag, Fahrzeug auszuwaehlendesFzObj, AuftragStatus auftragStatus, AuftragUeberStatus auftragUeberStatus, Calendar auftragUeberVersand) {
    if ( pAuftrag == null ) {
      return false;
    }
    String meldungFZ = "Auftrag " + pAuftrag.getAuftragPs() + " wird gesetzt AuftragStatus=" + auftragStatus + ", UeberStatus=" + auftragUeberStatus;
    // An INVALID vehicle is left out of the log message, but its FzPs is still written below.
    if ( auszuwaehlendesFzObj != null && !Fahrzeug.INVALID.equals(auszuwaehlendesFzObj) ) {
      meldungFZ += ", FzPs=" + auszuwaehlendesFzObj.getFzPs();
    }
    protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "setAuftragFahrzeug()", ESMProtokoll.Kenn.PROG, meldungFZ, ESMProtokoll.Typ.MELDUNG, pAuftrag.getAuftragPs(), pAuftrag.getVdvServer(), null);
    ESMDBKlasse datenbank = syteriaFactory.getConn();
    StringBuilder auftragBefehl = new StringBuilder();
    auftragBefehl.append("UPDATE Auftrag SET ");
    auftragBefehl.append("AuftragStatus='").append(auftragStatus).append('\'');

    boolean neuAuftrag = pAuftrag.getAuftragStatus() != auftragStatus;

    if ( auftragUeberStatus != null ) {
      auftragBefehl.append(", AuftragUeberStatus='");
      auftragBefehl.append(auftragUeberStatus);
      auftragBefehl.append('\'');
      neuAuftrag |= pAuftrag.getUeberStatus() != auftragUeberStatus;
    }
    if ( auszuwaehlendesFzObj != null ) {
      auftragBefehl.append(", FZPs=");
      auftragBefehl.append(auszuwaehlendesFzObj.getFzPs());
      neuAuftrag |= pAuftrag.getFzPs() != auszuwaehlendesFzObj.getFzPs();
    }
    if ( auftragUeberVersand != null ) {
      auftragBefehl.append(", AuftragUeberVersand=");
      auftragBefehl.append(ESMFormat.datum2SQL(auftragUeberVersand, DatumFormat.DatumZeit));
    }
    auftragBefehl.append("  WHERE AuftragPs=");
    auftragBefehl.append(pAuftrag.getAuftragPs());
    auftragBefehl.append(" AND VdvServerId='");
    auftragBefehl.append(sqlText(pAuftrag.getVdvServer())).append('\'');

    datenbank.Befehl(auftragBefehl, msg);
    return neuAuftrag;
  }

  public boolean isVermUpdateNesessary(String VdVServerId) {

    StringBuilder stmt = new StringBuilder();
    String nowStr = ESMFormat.datum2SQL(ESMFormat.now(), DatumFormat.DatumZeit);
    stmt.append("Select count(*) anzahl from Auftrag");
    stmt.append(" where VdvServerId='").append(sqlText(VdVServerId)).append('\'');
    // Counts orders of this server that have a vehicle, overstatus G or MINUS, and end after the
    // current time.
    stmt.append(" AND FZPs > 0 AND (AuftragUeberStatus=='").append(AuftragUeberStatus.G).append("' OR AuftragUeberStatus=='").append(AuftragUeberStatus.MINUS).append("')");
    stmt.append(" AND AuftragEnde > ").append(nowStr);

    ESMDataReader reader = syteriaFactory.open(stmt.toString(), msg);

    int vermStellung = 0;

    // An error opening or reading the count leaves 0, so the method then returns false.
    if ( reader.getLetzterFehler() == DbFehlerEnum.noError ) {
      if ( reader.read() == DbFehlerEnum.noError ) {
        vermStellung = reader.getInt("anzahl");
      }
    }

    reader.close();

    return vermStellung != 0;
  }

  /**
   * Writes the new status to the database and returns an Auftrag built from the passed one with
   * that status.
   */
  public Auftrag setAuftragStatus(Auftrag pAuftrag, AuftragStatus pneuStatus) {
    setAuftragStatus(pAuftrag.getAuftragPs(), pAuftrag.getVdvServer(), pneuStatus);

    return new Auftrag.Build(pAuftrag).auftragStatus(pneuStatus).build();
  }

  protected void setAuftragStatus(int pAuftragPs, String pVdvServer, AuftragStatus pneuStatus) {

    // Clears the shared buffer so it holds only this statement's error text.
    msg.setLength(0);

    ESMDBKlasse dbverbindung = syteriaFactory.getConn();
    StringBuilder stmt = new StringBuilder();
    stmt.append("UPDATE Auftrag SET ");
    stmt.append("AuftragStatus='").append(pneuStatus).append("'");
    stmt.append(" WHERE ");
    stmt.append("AuftragPs=").append(pAuftragPs);
    stmt.append(" AND VdvServerId='").append(sqlText(pVdvServer)).append('\'');
    dbverbindung.Befehl(stmt.toString(), msg);
  }

  /**
   * Every order of the given server in status AB moves to AR.
   */
  public void changeAuftragStatusAbToAr(String VdVServerId) {
    changeAuftragStatus(AuftragStatus.AB, AuftragStatus.AR, VdVServerId);
  }


  private void changeAuftragStatus(AuftragStatus pCurrentStatus, AuftragStatus pFutureStatus, String pVdVServerId) {
    msg.setLength(0);
    StringBuilder auftragBefehl = new StringBuilder();
    auftragBefehl.append("UPDATE Auftrag SET ");
    auftragBefehl.append("AuftragStatus='").append(pFutureStatus).append("'");
    auftragBefehl.append(" WHERE AuftragStatus=");
    auftragBefehl.append("'").append(pCurrentStatus).append("'");
    // A null or empty server ID drops the server condition, so the update then covers all servers.
    if ( pVdVServerId != null && !pVdVServerId.isEmpty() ) {
      auftragBefehl.append(" AND VdvServerId='" + sqlText(pVdVServerId) + "'");
    }

    ESMDBKlasse datenbank = syteriaFactory.getConn();
    DbFehlerEnum result = datenbank.Befehl(auftragBefehl.toString(), msg);
    if ( result != DbFehlerEnum.noError ) {
      protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "changeAuftragStatusAbToAr", ESMProtokoll.Kenn.PROG, "Fehler bei Vorbereitung des Verschickens: " + msg, null);
    }

  }

  /**
   * Selects orders in status AT whose print time is older than now minus PPC_StornoMinuten (5
   * unless the setting supplies a value), or that have no print. Each one outside FKDruck's
   * cancellation window is set to AR. Example: 5 minutes at 10:00 selects prints before 9:55 or
   * none.
   */
  public void changeAuftragStatusAtToArAfterStorno(String pVDVServerId) {
    SyteriaFactory factory = syteriaFactory;
    GlobalDefinition glob = GlobalDefinition.getInstance();
    ByRefInteger stornoMinuten = new ByRefInteger(5);
    glob.dbInitIntHolen(pVDVServerId, InitKey.PPC_StornoMinuten, stornoMinuten);

    Calendar now = ESMFormat.now();
    now.add(Calendar.MINUTE, stornoMinuten.getValue() * -1);

    StringBuilder select = new StringBuilder();
    select.append("Select Auftrag.AuftragPs AS AuftragPs, Auftrag.VdvServerId AS VdvServerId, FKDruckZst");
    select.append(" from Auftrag");
    select.append(" inner join FW on FW.AuftragPs=Auftrag.AuftragPs");
    select.append(" left join FKDruck on FKDruck.FWPs=FW.FWPs");
    select.append(" where AuftragStatus='AT'");
    select.append(" AND Auftrag.VdvServerId='").append(sqlText(pVDVServerId)).append('\'');
    select.append(" AND (FKDruckZst<").append(ESMFormat.datum2SQL(now, DatumFormat.DatumZeit));
    select.append(" OR FKDruckZst is null)");

    ESMDataReader reader = factory.open(select.toString(), msg);
    if ( reader.getLetzterFehler() == DbFehlerEnum.noError ) {
      Calendar druckZeit;


      int auftragPs = 0;
      String vdvServerId = "";


      try {

        ESMDBKlasse dbverbindung = factory.getConn();
        while (reader.read() == DbFehlerEnum.noError) {
          // A missing print time is passed on as the minimum time.
          druckZeit = !reader.isNull("FKDruckZst") ? reader.getDate("FKDruckZst") : ESMFormat.defaultMinTime();
          int auftragPsTmp = reader.getInt("AuftragPs");
          String vdvServerTmp = reader.getString("VdvServerId");
          if ( !FKDruck.isInStornoZeitraum(vdvServerTmp, druckZeit) ) {
            StringBuilder update = new StringBuilder();
            update.append("UPDATE Auftrag SET ");
            update.append("AuftragStatus='").append(AuftragStatus.AR.name()).append('\'');
            update.append(" WHERE AuftragPs=").append(auftragPsTmp);
            update.append(" AND VdvServerId='").append(sqlText(vdvServerTmp)).append('\'');
            if ( dbverbindung.Befehl(update.toString(), msg) != DbFehlerEnum.noError ) {
              protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "changeAuftragStatusAtToArAfterStorno", ESMProtokoll.Kenn.PROG, ESMFehler.returnAdminText(msg), null);
              // Cleared after logging so the next failure's text is not appended to this one.
              msg.setLength(0);
            }
          }
        }
      } catch (ParseException e) {
        try {
          auftragPs = reader.getInt("AuftragPs");
          vdvServerId = reader.getString("VdvServerId");
        } catch (Exception exza) {
          SyteriaLogger.getLogger().w(mTAG, "Konnte auftragps oder vdvServerId nicht feststellen - Default.", exza);
          vdvServerId = "";
        }
        protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "changeAuftragStatusAtToArAfterStorno",
                ESMProtokoll.Kenn.PROG, "Fehler beim Vorbereiten FKDruckInfo", ESMProtokoll.Typ.FEHLER, auftragPs, vdvServerId, e);
      }
    }
    reader.close();
  }

  /**
   * Moves every order in AB to DU, across all servers.
   */
  public void postAuftraegeAfterAR() {
    ESMDBKlasse dbverbindung = syteriaFactory.getConn();
    DbFehlerEnum result;
    StringBuilder stmt = new StringBuilder();
    stmt.append("UPDATE Auftrag SET ");
    stmt.append("AuftragStatus='").append(AuftragStatus.DU).append('\'');
    stmt.append(" WHERE AuftragStatus=");
    stmt.append("'").append(AuftragStatus.AB).append('\'');

    result = dbverbindung.Befehl(stmt.toString(), msg);

    if ( result != DbFehlerEnum.noError ) {
      protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "postAuftraegeAfterAR", ESMProtokoll.Kenn.PROG, "Fehler bei Nachbereitung des Verschickens: " + msg, null);
    }
  }

  /**
   * Reads AR orders of the server whose counter is below 10, through the shared list builder, so
   * its per-row filters apply. Error text goes into pError, and the read result itself is not
   * passed back.
   */
  public List<Auftrag> getAuftraegeMitStatusAR(StringBuilder pError, String pVdVServerId) {
    ArrayList<Auftrag> details = new ArrayList<Auftrag>();

    StringBuilder where = new StringBuilder();
    where.append(" AuftragStatus='AR' AND AuftragZaehler<10 AND VdvServerId='").append(sqlText(pVdVServerId)).append('\'');

    getAuftragListeFromDb(where.toString(), details, pError);
    return details;
  }

  /**
   * Sets orders back from AR to AB when their AuftragPs appears in pAuftragPsListe. The list is
   * inserted as-is and must be comma-separated numbers, for example "4,7,9". Rows not in status AR
   * stay unchanged.
   */
  public DbFehlerEnum verhindereDoppelteBereitstellung(String pAuftragPsListe, String pVDVServerId, StringBuilder pResult) {
    DbFehlerEnum result;

    ESMDBKlasse dbverbindung = syteriaFactory.getConn();
    StringBuilder stmt = new StringBuilder();
    stmt.append("UPDATE Auftrag SET ");
    stmt.append("AuftragStatus='AB'");
    stmt.append(" WHERE AuftragPs IN (").append(pAuftragPsListe)
            .append(')');
    stmt.append(" AND AuftragStatus='AR'");
    stmt.append(" AND VdvServerId='").append(sqlText(pVDVServerId)).append('\'');
    result = dbverbindung.Befehl(stmt.toString(), pResult);
    return result;
  }

  /**
   * Doubles single quotes, so O'Brien becomes O''Brien; String.valueOf turns null into the text
   * "null".
   */
  private static String sqlText(String pWert) {
    return String.valueOf(pWert).replace("'", "''");
  }


}
