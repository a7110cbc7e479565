package de.syteria.utils.init;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.ESMDBKlasse;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.koordinaten.Koord;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefString;
import de.syteria.utils.vbhelper.VbConstants;

import java.util.Calendar;

/**
 * Allgemeine Funktionen
 */
public class GlobalDefinition implements VbConstants {
  /**
   * Prüft, ob das letzte Zeichen das Prüfzeichen der übrigen Zeichen ist.
   *
   * @param rechnerID
   * @return true, wenn der Rechnername gültig ist
   */
  @Deprecated
  public static boolean pruefRechnerName(final String rechnerID) {
    return GeraeteId.pruefRechnerName(rechnerID);
  }
  
  /**
   * Sucht in Tabelle Init die Daten zum übergebenen Argument. Wird das Argument gefunden,
   * steht dessen Wert im ByRef-Argument Arg_Wert.
   *
   * @param vdvServerId
   * @param arg
   * @param arg_wert
   * @return bool
   */
  public boolean dbInitBooleanHolen(final String vdvServerId,
      final InitKey arg, final ByRefBoolean arg_wert) {
    // The incoming value acts as the default. If the lookup or parsing fails, brInt keeps 1 or 0,
    // and the caller's value survives.
    boolean bErrorHandling = true;
    var brInt = new ByRefInteger(0);
    if (arg_wert.getValue()) {
      brInt.setValue(1);
    }
    bErrorHandling = dbInitIntHolen(vdvServerId, arg, brInt);
    // Any non-zero number counts as true. A text such as "true" does not parse, so false is
    // returned and the default is kept.
    arg_wert.setValue(brInt.getValue() != 0);
    return bErrorHandling;
  }

  /**
   * Sucht in Tabelle Init die Daten zum übergebenen Argument. Wird das Argument gefunden,
   * steht dessen Wert im ByRef - Argument int arg_wert.
   *
   * @param vdvServerId
   * @param arg
   * @param arg_wert
   * @return bool
   */
  public boolean dbInitIntHolen(final String vdvServerId, final InitKey arg,
      final ByRefInteger arg_wert) {
    return dbInitIntHolen(vdvServerId, arg, arg_wert, 0, 0, false, false);
  }

  /**
   * Sucht in Tabelle Init die Daten zum übergebenen Argument. Wird das Argument gefunden,
   * steht dessen Wert im ByRef - Argument int arg_wert.
   *
   * @param vdvServerId
   * @param arg
   * @param arg_wert
   * @param untersuchaps
   * @param bezirkaps
   * @param useDefault     wird nicht ausgewertet
   * @param protokollieren true: bei Fehler wird ins Protokoll geschrieben
   * @return boolean
   */
  public boolean dbInitIntHolen(final String vdvServerId,
      final InitKey arg, final ByRefInteger arg_wert, final int untersuchaps,
      final int bezirkaps, final boolean useDefault,
      final boolean protokollieren) {
    // The string read from Init is parsed here. On failure arg_wert is left unchanged.
    var brStr = new ByRefString("");
    boolean bErrorHandling = dbInitStringHolen(vdvServerId, arg, brStr, untersuchaps,
        bezirkaps, useDefault, protokollieren);
    if (bErrorHandling) {
      try {
        // parseInt accepts no surrounding blanks, so " 5" counts as a failure.
        int value = Integer.parseInt(brStr.getValue());
        arg_wert.setValue(value);
      } catch (NumberFormatException e) {
        // Failures are not logged here, even when protokollieren is true.
        return false;
      }
    }

    return bErrorHandling;
  }

  /**
   * Sucht in Tabelle Init die Daten zum übergebenen Argument. Wird das Argument
   * gefunden, steht dessen Wert im ByRef Argument string arg_wert.
   *
   * @param vdvServerId
   * @param arg
   * @param arg_wert
   */
  public boolean dbInitStringHolen(final String vdvServerId,
      final InitKey arg, final ByRefString arg_wert) {
    return dbInitStringHolen(vdvServerId, arg, arg_wert, 0, 0, false, false);
  }

  public boolean dbInitStringHolen(final String vdvServerId,
      final InitKey arg, final ByRefString arg_wert, final int untern_aps,
      final int bezirk_aps, final boolean useDefault,
      final boolean protokollieren) {
    // arg_wert is written only on a successful read. Otherwise it keeps the caller's value.
    boolean bErrorHandling = false;
    String sFehler = "";
    String DbName = SyteriaFactory.getInstance().getDbName();
    StringBuilder Fehler = new StringBuilder();
    StringBuilder strSQL = new StringBuilder("SELECT InitWert FROM Init WHERE lower(InitArg) = '");
    ESMDataReader adoRecSet;

    // The key is matched case-insensitively: lower() on the column, and the key lowercased with
    // ESMInit.LOCALE.
    strSQL.append(arg.getKey().toLowerCase(ESMInit.LOCALE)).append("' AND BezirkPs=").append(bezirk_aps)
        .append(" AND UnternPs=").append(untern_aps);
    // A null or blank vdvServerId adds no server filter, so rows of any server can match.
    if (vdvServerId != null && !vdvServerId.trim().isEmpty()) {
      strSQL.append(" AND VdvServerId='").append(sqlText(vdvServerId)).append("'");
    }
    // Only the first row is read, which is the newest by initZst. Ties are resolved by
    // VdvServerId.
    strSQL.append(" order by initZst desc, VdvServerId");
    adoRecSet = SyteriaFactory.getInstance().open(strSQL, Fehler);

    if (adoRecSet.getLetzterFehler() == DbFehlerEnum.noError) {
      var eError = adoRecSet.read();
      if (eError == DbFehlerEnum.noError) {
        arg_wert.setValue(adoRecSet.getString("InitWert"));

        bErrorHandling = true;
      } else {
        bErrorHandling = false;
        sFehler = "Fehler in Inittabelle\nDatenbank: " + DbName +
            "\nArgument: " + arg;
      }
    } else {
      bErrorHandling = false;
      sFehler = "Fehler in Datenbank: " + DbName;
    }
    // Errors are written to the log only on request.
    if (protokollieren && !sFehler.isEmpty()) {
      SyteriaFactory.getInstance().getProtokoll()
          .write(ESMProtokoll.Stufe.IMMER, getInstance().getClass(),
              "DbInitWertHolen", ESMProtokoll.Kenn.PROG, sFehler, null);
    }
    adoRecSet.close();
    return bErrorHandling;
  }

  protected static GlobalDefinition instance;

  /**
   * Created lazily on first call. A value already assigned to instance is returned as is.
   */
  public static GlobalDefinition getInstance() {
    if (instance == null) {
      instance = new GlobalDefinition();
    }
    return instance;
  }

  /**
   * Sucht in Tabelle Init die Daten zum übergebenen Argument. Wird das Argument
   * gefunden, steht dessen Wert im ByRef Argument arg_wert.
   *
   * @param vdvServerId Die Serverid aus dem Datensatz des Dienstes
   * @param arg         Schlüssel für den Init-Wert welcher aus der Tabelle gelesen werden soll
   * @param arg_wert    Variable in der der Init-Wert zurückgegeben wird
   * @param untern_aps  Unternehmernummer
   * @param bezirk_aps  Bezirk
   * @param useDefault  wird nicht ausgewertet
   * @return bool
   */
  public boolean dbInitIntHolen(String vdvServerId, InitKey arg,
      ByRefInteger arg_wert, int untern_aps, int bezirk_aps, boolean useDefault) {
    return dbInitIntHolen(vdvServerId, arg, arg_wert, untern_aps, bezirk_aps,
        useDefault, false);
  }

  /**
   * Schreibt einen Wert in die Tabelle Init. Ist der Eintrag bereits vorhanden,
   * wird er aktualisiert, ansonsten wird er eingefügt.
   *
   * @param activeVdv    ID des Datensatzes der als aktiver Dienst erkannt wurde
   * @param arg          Name für die Initeintrag
   * @param val          Wert der in die Datenbank geschrieben werden soll
   * @param untern_aps   Unternehmernummer
   * @param bezirk_aps   Bezirk
   * @param zst          Zeitstempel des Eintrags
   * @param useDefault   wird nicht ausgewertet
   * @param protokollieren true: bei Fehler werden Details in Protokoll geschrieben
   * @return true, wenn der Wert gespeichert wurde
   */
  public boolean dbInitWertSetzen(String activeVdv, InitKey arg, String val, int untern_aps, int bezirk_aps,
      Calendar zst,
      boolean useDefault, boolean protokollieren
      ) {
    return dbInitWertSetzen(activeVdv, arg.getKey(), val, untern_aps, bezirk_aps, zst, useDefault,
        protokollieren);
  }

  public boolean dbInitWertSetzen(String activeVdv, InitKey arg, String wert, int unternPs, int bezirkPs,
      Calendar zst) {
    return dbInitWertSetzen(activeVdv, arg, wert, unternPs, bezirkPs, zst, false, false);
  }

  public boolean dbInitWertSetzen(final String activeVdv, InitKey arg, final String wert,
      Calendar zst) {
    return dbInitWertSetzen(activeVdv, arg, wert, 0, 0, zst, false, false);
  }

  /**
   * Schreibt einen Wert in die Tabelle Init. Ist der Eintrag bereits vorhanden,
   * wird er aktualisiert, ansonsten wird er eingefügt.
   *
   * @param activeVdv    ID des Datensatzes der als aktiver Dienst erkannt wurde
   * @param arg          Name für die Initeintrag
   * @param wert         Wert der in die Datenbank geschrieben werden soll
   * @param untern_aps   Unternehmernummer
   * @param bezirk_aps   Bezirk
   * @param zst          Zeitstempel des Eintrags
   * @param useDefault   wird nicht ausgewertet
   * @param protokollieren true: bei Fehler werden Details in Protokoll geschrieben
   * @return true, wenn der Wert gespeichert wurde
   */
  public boolean dbInitWertSetzen(final String activeVdv, final String arg,
      final String wert, final int untern_aps, final int bezirk_aps,
      Calendar zst,
      final boolean useDefault, final boolean protokollieren) {
    boolean sErg;
    String sFehler = "";
    StringBuilder Fehler = new StringBuilder();
    DbFehlerEnum eError;
    String strSQL;
    // Used only for log text. A Untern or Bezirk of 0 is left out of it.
    String arg_sql = "Argument: " + arg;

    sErg = true;
    eError = DbFehlerEnum.noError;

    if (untern_aps > 0) {
      arg_sql = arg_sql + ", Untern=" + untern_aps;
    }
    if (bezirk_aps > 0) {
      arg_sql = arg_sql + ", Bezirk=" + bezirk_aps;
    }
    // Unlike the read path, InitArg is compared without lower(), and VdvServerId must match
    // exactly.
    strSQL = "SELECT InitAPs FROM Init WHERE InitArg='" +
        sqlText(arg) + "' AND UnternPs=" + untern_aps + " AND BezirkPs=" +
        bezirk_aps + " AND VdvServerId='" + sqlText(activeVdv) + "'";

    ESMDBKlasse rcon = SyteriaFactory.getInstance().getConn();

    ESMDataReader adoRecSet;
    adoRecSet = SyteriaFactory.getInstance().open(strSQL, Fehler);

    if (adoRecSet.getLetzterFehler() == DbFehlerEnum.noError) {
      eError = adoRecSet.read();
      // A found row is updated by its InitAPs key. EOF inserts a new row. Any other read result
      // skips the write.
      switch (eError) {
        case noError:
          sErg = true;

          // Only the value and timestamp change. If several rows match, only the first one read is
          // updated.
          strSQL = "UPDATE Init SET InitWert ='" + sqlText(wert) + "', InitZst="
              + ESMFormat.datum2SQL(zst, DatumFormat.DatumZeit) + " WHERE InitAps=" + adoRecSet.getInt("InitAPs");
          break;
        case EOF:
          sErg = true;
          strSQL =
              "INSERT INTO Init (BezirkPs, UnternPs, InitArg, InitWert, VdvServerId, InitZst) "
                  + "VALUES ("
                  + bezirk_aps + "," + untern_aps + "" +
                  ",'" + sqlText(arg) + "','" + sqlText(wert) + "','" + sqlText(activeVdv) + "'," +
                  ESMFormat.datum2SQL(zst,
                  DatumFormat.DatumZeit)
                  + ")";
          break;
        default:
          sFehler = "DB-Fehler Read: " + ESMFehler.returnAdminText(Fehler);
          sErg = false;
          break;
      }
      if (sErg) {
        // The write runs on the connection from getConn(), not through the reader.
        var eResult = rcon.Befehl(strSQL, Fehler);
        if (eResult == DbFehlerEnum.noError) {
          sErg = true;
        } else {
          sErg = false;
          sFehler = "DB-Fehler: " + ESMFehler.returnAdminText(Fehler);
        }
      }
    } else {
      sErg = false;
      sFehler = "DB-Fehler Open: " + ESMFehler.returnAdminText(Fehler);
    }

    // The reader is closed on every path, before any logging.
    adoRecSet.close();
    if (protokollieren && !sFehler.isEmpty()) {
      SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.IMMER,
          this.getClass(), "DbInitWertSetzen", ESMProtokoll.Kenn.PROG,
          "" + arg_sql + " " + sFehler, ESMProtokoll.Typ.FEHLER, null);
    }

    // Failures are always logged at LEVEL1 with the raw error buffer, independent of
    // protokollieren.
    if (!sErg) {
      SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1,
          this.getClass(), ESMProtokoll.Kenn.PROG,
          "Konnte InitWert nicht in DB speichern.\n" + sFehler + "\n\n" +
              Fehler, ESMProtokoll.Typ.FEHLER, null);
    }

    return sErg;
  }

  /**
   * Verdoppelt Hochkommas, damit der Text in einer SQL-Zeichenkette stehen kann.
   */
  private static String sqlText(String text) {
    // Example: "O'Neil" becomes "O''Neil". Null stays null.
    return text == null ? null : text.replace("'", "''");
  }

  /**
   * Formatiert einen Wert in Micro-Secunden nach Grad Dezimaler Schreibweise
   */
  @Deprecated
  public double GPS_Msec2GradDez(long msec) {
    return Koord.GPS_Msec2GradDez(msec);
  }

  /**
   * Formatiert einen Wert in Grad Dezimaler Schreibweise nach Micro-Secunden
   */
  @Deprecated
  public long GPS_GradDez2Msec(double grad) {
    return Koord.GPS_GradDez2Msec(grad);
  }

}
