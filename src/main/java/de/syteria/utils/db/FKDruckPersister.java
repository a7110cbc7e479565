package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.FahrkartenArt;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.esmobjects.FG;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.esmobjects.Fahrkarte;
import de.syteria.utils.esmobjects.Tarifzone;
import de.syteria.utils.esmobjects.ZoneEpoche;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class FKDruckPersister
        extends AbstractSyteriaPersister {

    //----------------------------------------------------------------------------------------------------------------------
    // Interne Daten
    //----------------------------------------------------------------------------------------------------------------------

    // AutoIncrement für einen Auftrag
    private static int autoIncrementPK = 0;
    // Statement für faster insert
    private SyteriaStatement insertStatement;
    // Interner Loader für Fahrkarte
    private final DatabaseLoader<Fahrkarte> fahrkarteLoader;

    //----------------------------------------------------------------------------------------------------------------------
    // Konstruktoren (public, package, private)
    //----------------------------------------------------------------------------------------------------------------------

    FKDruckPersister() {
        // Loader für Fahrkarten
        fahrkarteLoader = PersisterFactory.getInstance().getDatabaseLoader(Fahrkarte.class);
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Öffentliche Methoden
    //----------------------------------------------------------------------------------------------------------------------

    /**
     * Liest alle gedruckten {@link FKDruck}s für den XML-Versand
     *
     * @param idReferenz Referenz ID --> Tourbuch/Dienst
     * @param kennung    Dienstbuch Kennung
     * @return Liste aller FkDrucke
     */
    public List<FKDruck> getFkDruckForXmlSend(String idReferenz, DienstKennung kennung) {
        // letzen Drucksperrzeitpunkt holen
        Calendar sZst = FKDruck.getStornoZeitpunkt(idReferenz);
        // Um eine Minute zurücksetzen
        sZst.add(Calendar.MINUTE, -1);
        // Formattieren
        final String stornoZeitPunkt = ESMFormat.datum2SQL(sZst, DatumFormat.DatumZeit, true);

        String joinSql = "";
        String wheresql = "";
        // Spezifische Einstellung für AST
        if (kennung == DienstKennung.ast) {
            // Nur Dienstbücher mit Status "DU" berücksichtigen
            joinSql = " INNER JOIN Auftrag ON FW.AuftragPs = Auftrag.AuftragPs AND FW.VdvServerId = Auftrag.VdvServerId ";
            // The trailing AND joins this condition to the ones appended by the caller.
            wheresql = " Auftrag.AuftragStatus = 'DU' AND";
        }
        // Rückgabe
        return getFkDruck(joinSql, wheresql + " FKDruck.VdvServerId='" + escapeSqlText(idReferenz) + "' AND FKDruck.FKDruckZst<" + stornoZeitPunkt + " AND FKDruckAPs>0");
    }

    /**
     * Gibt ein Array der FkDrucke für die angegebene Schicht zurück.
     *
     * @param pVerkaeuferNummer Nummer des Verkäufers
     * @param pBeginnSchicht    wann begann die Schicht
     * @param idRefenz          Dienst-Referenz ID / TourID
     * @return Array mit allen FKDrucken der aktuellen Schicht
     */
    public FKDruck[] getFkDruckForCurrentShift(int pVerkaeuferNummer, Calendar pBeginnSchicht, String idRefenz) {
        // msg is a shared buffer. It is cleared before each database call so that messages from
        // earlier calls do not mix in.
        msg.setLength(0);

        // There is no FKDruckAPs filter here, so temporary, printed and sent rows of the shift are
        // all returned.
        return getFkDruck("", "FKDruck.VdvServerId='" + escapeSqlText(idRefenz) + "' AND VerkaeuferNummer=" + pVerkaeuferNummer + " AND FKDruckZst >= " + ESMFormat.datum2SQL(pBeginnSchicht, DatumFormat.DatumZeit)).toArray(new FKDruck[]{});
    }

    /**
     * Lädt FkDrucke, verknüpft mit FG und FW
     *
     * @param pJoinsql  Join Sql
     * @param pWhereSql Where
     * @return FkDruck Liste
     */
    private List<FKDruck> getFkDruck(String pJoinsql, String pWhereSql) {
        // Rückgabe
        final List<FKDruck> l = new ArrayList<>();
        msg.setLength(0);

        // Definieren des Where-Statements --> default: leer
        final String where = (pWhereSql == null) ? "" : pWhereSql;
        // LEFT JOIN keeps tickets that have no matching FG or FW row.
        final String join = ((pJoinsql == null) ? "" : pJoinsql) + " LEFT JOIN FG on FG.FWPs=FKDruck.FWPs AND FG.FGlfdNr=FKDruck.FGlfdNr " +
                " AND FG.VdvServerId=FKDruck.VdvServerId " +
                " LEFT JOIN FW ON FKDruck.FWPs = FW.FWPs AND FKDruck.VdvServerId = FW.VdvServerId ";

        final String sql = "SELECT FKDruck.*, FG.FGPersAnz AS FGPersAnz, FW.AuftragPs as AuftragPs FROM FKDruck " + join + " WHERE " + where
                + " ORDER BY FKDruck.FWPs, FKDruck.FKDruckAPs, FKDruck.FGLfdNr";
        final ESMDataReader rs = syteriaFactory.open(sql, msg);

        // If opening the query fails, an empty list is returned, and the reader is still closed.
        if (rs.getLetzterFehler() == DbFehlerEnum.noError) {
            // Einlesen der Objekte
            final StammdatenPersister sPers = PersisterFactory.getInstance().getStammdatenPersister();

            // Schlaufe über das Result
            while (rs.read() == DbFehlerEnum.noError) {
                // A ParseException drops only this row; the remaining rows are still read.
                try {
                    final String vdvServerId = rs.getString("VdvServerId");

                    // Fahrkarte bestimmen
                    final Fahrkarte f = fahrkarteLoader.getById(rs.getInt("FahrkartePs"), vdvServerId);

                    // Geräte Id auslesen
                    final GeraeteId geraeteId = ESMInit.getInstance().getGeraeteID();

                    final Tarifzone tzV = sPers.getTarifzoneById(rs.getInt("TarifzonePsVon"), vdvServerId);
                    final Tarifzone tzN = sPers.getTarifzoneById(rs.getInt("TarifzonePsNach"), vdvServerId);

                    // FKDruck zusammenbauen
                    int iAuftragPs = rs.getInt("AuftragPs");
                    int iFwPs = rs.getInt("FWPs");

                    // If no FW row gives an Auftrag, a negative FWPs is used as the Auftrag key
                    // itself. getFgLfdNR also looks these rows up as a negated vehicle number.
                    if ((iFwPs < 0) && (iAuftragPs == 0)) {
                        iAuftragPs = iFwPs;
                    }

                    final FKDruck fkd = new FKDruck.FKDruckBuilder()
                            .setAps(rs.getInt("FKDruckAPs"))
                            .setAuftragPs(iAuftragPs, vdvServerId)
                            .setGeraeteId(geraeteId)
                            .setZst(rs.getDate("FKDruckZst"))
                            .setFwPs(iFwPs)
                            .setFgLfdNr(rs.getInt("FGLfdNr"))
                            .setLfdNr(rs.getInt("FKDruckLfdNr"))
                            .setPersAnzahl(rs.getInt("FGPersAnz"))
                            .setPreisstufePs(rs.getInt("PreisstufePs"))
                            .setPreisstufeBez(rs.getString("FKDruckPreisstufeBez"))
                            .setFahrkarte(f)
                            .setGueltigkeit(rs.getString("FKDruckFahrkarteGueltigtext"))
                            .setFahrkartePreis(rs.getDouble("FKDruckFahrkartePreis"))
                            .setRichtung(rs.getString("FKDruckRichtung"))
                            .setTarifzoneVon(tzV)
                            .setTarifzoneNach(tzN)
                            .setHaltepunktBezeichnung(rs.getString("TarifzoneTextVon"))
                            .setPreisWegNr(rs.getInt("PreisWegNr"))
                            .setPreisWegText(rs.getString("PreisWegText"))
                            .setPreisWegZonen(rs.getString("PreisWegZonen"))
                            .setVerkaeuferNummer(rs.getInt("VerkaeuferNummer"))
                            .build();
                    // Test auf Richtigkeit des Geraetes, nicht schön, aber geht
                    if (!geraeteId.toString().matches("[A-Z0-9\\-]{8}" + rs.getString("FKDruckGeraet") + "[A-Z]")) {
                        protokoll.write(Stufe.IMMER, getClass(), "getFkDruck", Kenn.PROG, "Lade FkDruck, das nicht zu diesem Fahrzeug passt: " + rs.getString("FKDruckGeraet"), Typ.FEHLER, iAuftragPs, vdvServerId, null);
                    }
                    l.add(fkd);
                } catch (ParseException e) {
                    protokoll.write(Stufe.LEVEL1, getClass(), "getFkDruck", Kenn.PROG, "Fehler in getFkDruck! Konnte ", Typ.FEHLER, e);
                }
            }
        }
        rs.close();
        return l;
    }

    /**
     * Löscht alle übergebenen FKDruckeinträge
     */
    public void deleteAll(List<FKDruck> pListe) {
        msg.setLength(0);

        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM FKDruck WHERE FKDruckAPs IN (");

        boolean first = true;

        String vdvServerIdString = "";
        for (FKDruck f : pListe) {
            if (!first) {
                sb.append(",");
            } else {
                // The server id is taken from the first entry only. All entries are expected to
                // belong to that server; rows of other servers are not deleted.
                vdvServerIdString = f.getVdvServer();
            }
            sb.append(f.getAutoIcrementPK());

            first = false;
        }
        sb.append(") AND VdvServerId='")
                .append(escapeSqlText(vdvServerIdString))
                .append("'");

        if (syteriaFactory.getConn().Befehl(sb, msg) != DbFehlerEnum.noError) {
            protokoll.write(Stufe.LEVEL1, getClass(), "deleteAll", Kenn.PROG, "Fehler - konnte nicht ausgeführt werden: " + sb + "; " + msg, null);
        } else {
            protokoll.write(Stufe.LEVEL2, getClass(), "deleteAll", Kenn.PROG, "sql=" + sb, null);
        }
    }

    /**
     * Löscht alle temprären {@link FKDruck}s
     */
    public void deleteTemporal() {
        // FKDruckAPs 0 marks entries that are not yet printed.
        final String o = "DELETE FROM FKDruck WHERE FKDruckAPs=0";

        msg.setLength(0);
        if (syteriaFactory.getConn().Befehl(o, msg) != DbFehlerEnum.noError) {
            protokoll.write(Stufe.LEVEL2, getClass(), "deleteTemporal()", Kenn.PROG, "Sql Fehler? sql=[" + o + "]; msg=" + msg, Typ.WARNUNG, null);
        }
    }

    /**
     * Ändert das APs für bereits verschickte Einträge (Vorzeichenwechsel auf negativ).
     *
     * @param fl Liste mit auf Versendet zu setzende Einträge
     */
    public void setToSent(List<FKDruck> fl) {
        for (FKDruck fkDruck : fl) {
            msg.setLength(0);
            // A row's key is only ever positive (printed) or negative (sent); 0 marks temporary
            // rows. Negating the key takes the row out of the XML send query and makes it a target
            // for deleteSentToServer. Calling this again for the same entry matches no row.
            final String sql = "UPDATE FKDruck SET FKDruckAPs = " + -fkDruck.getAutoIcrementPK() + " WHERE FKDruckAPs = " + fkDruck.getAutoIcrementPK() + " AND VdvServerId = '" + escapeSqlText(fkDruck.getVdvServer()) + "'";
            if (syteriaFactory.getConn().Befehl(sql, msg) != DbFehlerEnum.noError) {
                protokoll.write(Stufe.IMMER, getClass(), "setToSent", Kenn.PROG, "Sql Fehler? sql=[" + sql + "]; msg=" + msg, Typ.FEHLER, null);
            }
        }
    }

    /**
     * Löscht alle an den Server versendeten Einträge
     */
    public void deleteSentToServer() {
        msg.setLength(0);
        // Negative keys are the rows already marked as sent by setToSent.
        final String o = "DELETE FROM FKDruck\nWHERE FKDruckAPs<0\n";
        if (syteriaFactory.getConn().Befehl(o, msg) != DbFehlerEnum.noError) {
            protokoll.write(Stufe.LEVEL3, getClass(), "deleteSentToServer()", Kenn.PROG, "Sql Fehler? sql=[" + o + "]; msg=" + msg, Typ.FEHLER, null);
        }
    }

    /**
     * Einfügen eines {@link FKDruck}.
     * Nutzt die Fähigkeiten des SyteriaStatement für einen schnelleren Insert
     *
     * @param fkDruck Aufzunehmendes Objekt FKDruck
     */
    public void insert(FKDruck fkDruck) {
        // Statement nur wenn es am Anfang nicht instantiiert ist
        if (insertStatement == null) {
            // Compiled once per instance and then reused for every later insert.
            insertStatement = syteriaFactory.getCompiledStatement("INSERT INTO FKDruck (FKDruckAPs, FKDruckGeraet, FKDruckZst, FKDruckLfdNr, FWPs, FGlfdNr, PreisstufePs, FKDruckPreisstufeBez, FahrkartePs, FKDruckRichtung, FKDruckFahrkarteArt, FKDruckFahrkarteZusatz, FKDruckFahrkarteKurz, FKDruckFahrkarteSonder, FKDruckFahrkarteGueltigtext, FKDruckFahrkartePreis, FKDruckFahrkarteIstZuschlag, TarifzonePsVon, TarifzonePsNach, TarifzoneTextVon, TarifzoneTextNach, VdvServerId, PreisWegNr, PreisWegZonen, PreisWegText, VerkaeuferNummer) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        }
        // Binden der Parameter
        insertStatement.bindLong(1, fkDruck.getAutoIcrementPK());
        insertStatement.bindString(2, fkDruck.getFahrzeugKennung());
        insertStatement.bindString(3, ESMFormat.datum2SQL(fkDruck.getZst(), DatumFormat.DatumZeit, false));
        insertStatement.bindLong(4, fkDruck.getLfdNr());
        insertStatement.bindLong(5, fkDruck.getFwPs());
        insertStatement.bindLong(6, fkDruck.getFgLfdNr());
        insertStatement.bindLong(7, fkDruck.getPreisstufePs());
        insertStatement.bindString(8, fkDruck.getPreisstufeBez());
        insertStatement.bindLong(9, fkDruck.getFahrkartePs());
        insertStatement.bindString(10, fkDruck.getLinie());
        insertStatement.bindString(11, fkDruck.getFahrkarteArt());
        insertStatement.bindString(12, fkDruck.getFahrkarteZusatz());
        insertStatement.bindString(13, fkDruck.getFahrkarteKurz());
        insertStatement.bindString(14, fkDruck.getFahrkarteSonder());
        insertStatement.bindString(15, fkDruck.getGueltigkeit());
        insertStatement.bindDouble(16, fkDruck.getFahrkartePreis());
        insertStatement.bindLong(17, booleanToDbInt(fkDruck.isZuschlag()));
        insertStatement.bindLong(18, fkDruck.getTarifzonePsVon());
        insertStatement.bindLong(19, fkDruck.getTarifzonePsNach());
        insertStatement.bindString(20, fkDruck.getHaltepunktBezeichnungVon());
        insertStatement.bindString(21, fkDruck.getTarifzoneTextNach());
        // Für Multi-Dienst
        insertStatement.bindString(22, fkDruck.getVdvServer());
        // Preisfortschreibung
        insertStatement.bindLong(23, fkDruck.getPreisWegNr());
        insertStatement.bindString(24, fkDruck.getPreisWegZonen());
        insertStatement.bindString(25, fkDruck.getPreisWegText());
        // VErkäuferNummer
        insertStatement.bindLong(26, fkDruck.getVerkaeuferNummer());
        // Ausführung
        insertStatement.executeInsert();
        // Updaten des PersAnzahl
        updatePersAnzahl(fkDruck);
    }


    /**
     * Aktualisiert die Personenanzahl der Fahrgastgruppe und meldet die Auftragsänderung.
     *
     * @param fkDruck Zu verarbeitender FkDruck
     */
    private void updatePersAnzahl(FKDruck fkDruck) {
        msg.setLength(0);
        final String sql = "UPDATE FG SET FGPersAnz=" + fkDruck.getPersAnzahl() + " WHERE FWPs=" + fkDruck.getFwPs() + " AND FG.FGlfdNr=" + fkDruck.getFgLfdNr() + " AND VdvServerId='" + escapeSqlText(fkDruck.getVdvServer()) + "'";
        if (syteriaFactory.getConn().Befehl(sql, msg) != DbFehlerEnum.noError) {
            protokoll.write(Stufe.LEVEL2, getClass(), "updatePersAnzahl(...)", Kenn.PROG, "Sql Fehler? sql=[" + sql + "]; msg=" + msg, Typ.WARNUNG, null);
        }
        // The change is signalled whether or not the update succeeded.
        syteriaFactory.getSignalManager().fromDienst().auftragGeaendert(fkDruck.getAuftragPs(), fkDruck.getVdvServer());
    }


    /**
     * Aktualisiert das {@link FKDruck} Objekt beim realen Druck der Fahrkarte
     *
     * @param fkDruck Zu update enes FKDruck
     * @return Aktualisiertes fkDruck
     */
    public FKDruck updateAsPrinted(FKDruck fkDruck) {
        final FKDruck returnFkDruck;

        final ESMDBKlasse conn = syteriaFactory.getConn();

        msg.setLength(0);
        // für gedruckte -> Update PK und bei Fehler Protokoll
        if (fkDruck.isFahrkartemitPreis()) {
            DbFehlerEnum dfe;
            String sql;

            // Wenn noch 0 -> init
            if (autoIncrementPK == 0) {
                initFkDruckAPs();
            }

            // Update SQL erstellen
            sql = "UPDATE FKDruck SET FKDruckAPs=" + autoIncrementPK +
                    " WHERE FKDruckAPs=0 AND VdvServerId='" + escapeSqlText(fkDruck.getVdvServer()) + "'";

            // Befehl aufsetzen und dabei den Fehlercode auffangen
            dfe = conn.Befehl(sql, msg);

            // Auswertung Erfolg
            if (dfe == DbFehlerEnum.noError) {
                // Die Persitente Instanz auf die neuen Daten aktualisieren
                returnFkDruck = new FKDruck.FKDruckBuilder(fkDruck)
                        .setAps(autoIncrementPK)
                        .build();


                this.protokoll.write(Stufe.LEVEL3, getClass(), "updateAsPrinted", Kenn.PROG,
                        "Update FkDruck: FWPS=" + returnFkDruck.getFwPs() + "; FgLfdNr=" + returnFkDruck.getFgLfdNr() + "; FkDruckLfdNr=" + returnFkDruck.getLfdNr() +
                                " - Ergebnis: " + dfe,
                        Typ.MELDUNG, null);
            } else {
                returnFkDruck = fkDruck;
                this.protokoll.write(Stufe.LEVEL1, getClass(), "updateAsPrinted", Kenn.PROG,
                        "Update FkDruck: SQL=" + sql + ", AdminText=" + ESMFehler.returnAdminText(msg), Typ.MELDUNG, null);
            }
            // The counter advances even when the update failed, so a failed key is skipped and
            // never handed out again. The counter is static, so all instances share it.
            autoIncrementPK++;
        } else {
            // A ticket without a price has no key to assign. The temporary rows are removed, and
            // the FG row is still updated below with the unchanged object.
            deleteTemporal();
            returnFkDruck = fkDruck;
        }

        // Abspeichern im FG --> entweder lfdNr oder lfdNr*-1
        // Im FG wird nun das deutlich durch einen Vorzeichenwechsel gezeigt.

        int fgLfdNr = returnFkDruck.getFgLfdNr();
        // für Storno negativ machen
        if (returnFkDruck.isStorno()) {
            // A storno addresses the FG row by its negated running number, for example 3 becomes
            // -3.
            fgLfdNr *= -1;
        }

        final PersisterFactory pf = PersisterFactory.getInstance();
        final List<ZoneEpoche> veL = pf.getStammdatenPersister().getCurrentlyValidZoneEpochen(returnFkDruck.getVdvServer());
        if (veL.size() != 1) {
            // Dasd ist keine schöne Lösung, aber erstmal mit möglichen Hinweiß weiterhin
            protokoll.write(Stufe.IMMER, FKDruckPersister.class, "updateAsPrinted", Kenn.PROG, this.getClass().getSimpleName() + ": Anzahl der gültigen ZoneEpochen=" + veL.size(), null);
            // If no epoch is valid, get(0) below yields INVALID. If several are valid, the first
            // one is used and the appended INVALID is never read.
            veL.add(ZoneEpoche.INVALID);
        }
        final ZoneEpoche zoneEpoche = veL.get(0);
        final String sql;
        if (returnFkDruck.isZuschlag()) {
            String basic = "UPDATE FG SET ";
            if (returnFkDruck.isFahrkartemitPreis()) {
                // ZuschlagPsOrig negieren
                basic = "UPDATE FG SET ZuschlagPsOrig=ZuschlagPsOrig * (-1),";
            }
            sql = basic +
                    "PreisstufePs=" + returnFkDruck.getPreisstufePs() +
                    " , ZuschlagPs=" + returnFkDruck.getFahrkartePs() +
                    " , ZuschlagPreis=" + returnFkDruck.getFahrkartePreis();
        } else {
            String basic = "UPDATE FG SET ";
            if (returnFkDruck.isFahrkartemitPreis()) {
                // FahrkartePsOrig negieren
                basic = "UPDATE FG SET FahrkartePsOrig=FahrkartePsOrig * (-1),";
            }
            // The destination zone is resolved against the epoch chosen above, which may be
            // INVALID.
            final int tarifzoneTzNach = pf.getPreisPersister().getTarifzoneByPs(returnFkDruck.getTarifzonePsNach(), zoneEpoche).getTarifzone();
            // Für Normalfahrkarten zusätzlich die Tarifzone Nach
            sql = basic + " PreisstufePs=" + returnFkDruck.getPreisstufePs() +
                    " , FahrkartePs=" + returnFkDruck.getFahrkartePs() +
                    " , FGPreisRueck=" + returnFkDruck.getFahrkartePreis() +
                    " , FGTarifZoneBezNach=" + tarifzoneTzNach;
        }

        final String completeSql = sql +
                " WHERE FWPs=" + returnFkDruck.getFwPs() +
                " AND FGlfdNr=" + fgLfdNr + " AND VdvServerId='" + escapeSqlText(returnFkDruck.getVdvServer()) + "'";
        // Ausführung
        if (conn.Befehl(completeSql, msg) == DbFehlerEnum.noError) {
            this.protokoll.write(Stufe.LEVEL3, getClass(), "updateAsPrinted", Kenn.PROG, "Update FkDruck erfolgreich: SQL=" + completeSql, Typ.MELDUNG, returnFkDruck.getAuftragPs(), returnFkDruck.getVdvServer(), null);
        } else {
            this.protokoll.write(Stufe.IMMER, getClass(), "updateAsPrinted", Kenn.PROG, "Update FkDruck Fehler: SQL=" + completeSql +
                    ", AdminText=" + ESMFehler.returnAdminText(msg) + ", AnwenderText=" + ESMFehler.returnAnwenderText(msg),
                    Typ.MELDUNG, returnFkDruck.getAuftragPs(), returnFkDruck.getVdvServer(), null);
        }
        // The change is signalled even when the FG update failed.
        syteriaFactory.getSignalManager().fromDienst().auftragGeaendert(returnFkDruck.getAuftragPs(), returnFkDruck.getVdvServer());
        return (returnFkDruck);
    }

    /**
     * Initialisiert die Sequenznummer für die Fkdrucke in der Datenbank
     */
    private void initFkDruckAPs() {
        final ESMDataReader tmpRes = syteriaFactory.open("SELECT MAX(FKDruckAPs) AS max_nr, MIN(FKDruckAPs) AS min_nr FROM FKDruck", msg);
        tmpRes.read();

        // Picks a key above both the highest printed key and the highest sent key, because sent
        // rows keep their key negated. For example, max_nr 5 and min_nr -12 give 13, so a new key
        // never matches a row that is already sent.
        autoIncrementPK = Math.max(tmpRes.getInt("max_nr") + 1, Math.abs(tmpRes.getInt("min_nr")) + 1);
        tmpRes.close();
    }

    /**
     * Maskiert einen Text für die Verwendung innerhalb eines SQL-Stringliterals
     *
     * @param value Text
     * @return Text mit verdoppelten Hochkommata
     */
    private static String escapeSqlText(String value) {
        // Doubles single quotes, so a'b becomes a''b. A null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Liefert das zu stornierende Fahrschein-Objekt.
     * <p>
     * Gesucht wird nach Dienst, Fahrkartenart (Zuschlag oder nicht), FWPs und FG-Laufnummer (positiv oder negativ).
     * Wird genau ein Eintrag gefunden, wird dieser zurückgegeben, sonst entscheidet {@link #findLastValid(List)}.
     *
     * @param pFahrkartenArt    Art der Fahrkarte
     * @param pDienstIdReferenz Dienst-Referenz ID
     * @param pFwPs             FW Primärschlüssel
     * @param pFgLfdNr          Laufnummer der Fahrgastgruppe
     * @return Objekt des ausgewählten Fahrscheins oder {@link FKDruck#INVALID}
     */
    public FKDruck getFkDruckToStorno(FahrkartenArt pFahrkartenArt, String pDienstIdReferenz, int pFwPs, int pFgLfdNr) {
        final FKDruck rfk = FKDruck.INVALID;

        msg.setLength(0);
        // The running number is matched with both signs, so printed rows and storno rows of the
        // same group are found together.
        final String where = " FKDruck.VdvServerId='" + escapeSqlText(pDienstIdReferenz) + "' AND FKDruckFahrkarteIstZuschlag=" + booleanToDbInt(pFahrkartenArt == FahrkartenArt.ZUSCHLAG) + " AND FKDruck.FWPs=" + pFwPs + " AND (FKDruck.FGLfdNr=" + pFgLfdNr + " OR FKDruck.FGLfdNr=" + pFgLfdNr * -1 + ")";

        final List<FKDruck> fl = getFkDruck("", where);

        // A single hit is returned without checking whether it is a storno. Only several hits go
        // through the parity check.
        if (fl.size() == 1) {
            return fl.get(0);
        } else {
            return findLastValid(fl);
        }
    }

    /**
     * Liefert das letzte Objekt der Liste, wenn die abschließende Folge nicht stornierter Einträge
     * eine ungerade Länge hat
     *
     * @param fl Liste aller FkDrucke
     * @return das letzte Objekt aus der Liste oder {@link FKDruck#INVALID}
     */
    protected FKDruck findLastValid(List<FKDruck> fl) {
        boolean hit = false;

        FKDruck fd = FKDruck.INVALID;

        // Reads the list in the order getFkDruck returns it. A storno clears the flag and a
        // non-storno toggles it. For example, [sale, storno, sale] ends true and returns the last
        // sale, while [sale, sale] ends false and returns INVALID. A storno at the end always
        // gives INVALID.
        for (FKDruck fDruck : fl) {
            // Storno oder zweiter nicht stornierter Eintrag in Folge setzt zurück
            if (fDruck.isStorno() || hit) {
                hit = false;
            } else {
                hit = true;
            }
        }
        if (hit) {
            fd = fl.get(fl.size() - 1);
        }
        return fd;
    }

    /**
     * Liefert die höchste in der DB stehende FGLfdNr zurück.
     * <br>Dies ist die Grundlage, um über Storno die richtige Nummer ansprechen zu können
     *
     * @param dienstID Dienstidentifier
     * @param fahrzeug Fahrzeug ID
     * @param day      Tag des Fahrscheins
     * @return Höchste gefundene Fgreignummer an diesem Tag
     */
    public Integer getFgLfdNR(String dienstID, Integer fahrzeug, Calendar day) {
        Integer maxFgLfdNr = 0;

        // The cast requires the caller to pass a GregorianCalendar. Cloning leaves the caller's
        // calendar unchanged.
        GregorianCalendar fromTime = (GregorianCalendar) day.clone();
        fromTime.set(GregorianCalendar.HOUR_OF_DAY, 0);
        fromTime.set(GregorianCalendar.MINUTE, 0);
        fromTime.set(GregorianCalendar.SECOND, 0);
        fromTime.set(GregorianCalendar.MILLISECOND, 0);

        GregorianCalendar toTime = (GregorianCalendar) day.clone();
        toTime.set(GregorianCalendar.HOUR_OF_DAY, 23);
        toTime.set(GregorianCalendar.MINUTE, 59);
        toTime.set(GregorianCalendar.SECOND, 59);
        toTime.set(GregorianCalendar.MILLISECOND, 59);

        final String whereSql = "Select FGLfdNr FROM FkDruck WHERE VdvServerId = '" + escapeSqlText(dienstID) + "' AND FWPS = " + fahrzeug * -1 +
                // Abfangen der Einträge aus der Zwischenspeicherung
                // Da die Daten nur bei erfolgreich gedruckten Fahrkarten gesetzt werden,
                // können auch nur fertig eingetragene FkDrucke beachtet werden
                " AND FKDruckAPs > 0" +
                " AND FKDruckZst >= " + ESMFormat.datum2SQL(fromTime, DatumFormat.DatumZeit, true) +
                " AND FKDruckZst <= " + ESMFormat.datum2SQL(toTime, DatumFormat.DatumZeit, true) +
                " ORDER BY FGLfdNr DESC LIMIT 1";

        final ESMDataReader rs = syteriaFactory.open(whereSql, msg);

        if (rs.read() == DbFehlerEnum.noError) {
            maxFgLfdNr = rs.getInt("FGLfdNr");
        }
        rs.close();

        // Returns 0 when no printed row exists for that day.
        return maxFgLfdNr;
    }

    /**
     * Liefert die FkDrucke zu einem Fahrgast
     *
     * @param fg Zu betrachtende Fahrgastgruppe
     * @return Liste mit allen FKDrucken für eine FG
     */
    public List<FKDruck> getForFG(FG fg) {
        return getFkDruck("", " FKDruck.FKDruckAPs>0 AND FKDruck.FWPs=" + fg.getFwPs() + " AND FKDruck.FGLfdNr=" + fg.getLfdNr() + " AND FKDruck.VdvServerId='" + escapeSqlText(fg.getVdvServer()) + "'");
    }
}
