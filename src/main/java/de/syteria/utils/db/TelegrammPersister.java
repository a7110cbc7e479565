/*
 * Writes, updates and removes orders (Auftrag rows), bookings (FW rows) and per-passenger tickets
 * (FG rows), and looks up or creates ticket, price-level and tariff-epoch keys, by building SQL
 * text or prepared statements and running them through the connection and reader from
 * syteriaFactory. Nearly every statement is narrowed by VdvServerId, so one key can exist once per
 * server. Most methods clear the inherited msg buffer and pass it to the connection, which uses it
 * as a scratch and error buffer. Removal runs FG, then FW, then Auftrag, and fahrkarteNeu and
 * preisstufeNeu first ask fkStatusPruefen which tariff epoch applies. New lookup keys are created
 * only when that epoch is the local one.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DateAdd;
import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.Buchart;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.enums.FKStatus;
import de.syteria.utils.esmobjects.ASTAuftrag;
import de.syteria.utils.esmobjects.ASTBuchung;
import de.syteria.utils.esmobjects.AstAusstieg;
import de.syteria.utils.esmobjects.AstEinstieg;
import de.syteria.utils.esmobjects.AstFahrkarte;
import de.syteria.utils.esmobjects.AstHaltestelle;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.esmobjects.FW;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

/**
 * Persister für das Schreiben von Aufträgen, Buchungen und FGs.
 */
public class TelegrammPersister extends AbstractSyteriaPersister {

    /**
     * Log tag made from the factory-wide tag plus this class's suffix.
     */
    private static final String mTAG = SyteriaFactory.getInstance().TAG() + "_TelegrammPersister";

    /**
     * GpsPersister zum Schreiben der GPS-Daten.
     */
    private final GpsPersister gpsPersister = PersisterFactory.getInstance().getGpsPersister();

    /**
     * The flag is ignored. Construction is the same as with the package-private constructor, so
     * all setup comes from field initialisers and the superclass.
     */
    protected TelegrammPersister(boolean initNon){
        this();
    }

    TelegrammPersister() {
    }

    /**
     * Maskiert Hochkommas für die Verwendung in einem SQL-Textliteral.
     */
    private static String sqlText(String pWert) {
        // Doubles each single quote so the value can sit between quotes in a literal, e.g. it's
        // becomes it''s. A null argument returns null, which StringBuilder.append and string
        // concatenation write as the four letters null.
        return pWert == null ? null : pWert.replace("'", "''");
    }


    /**
     * Gibt das Über-Status-Feld für den Auftrag zurück.
     */
    public AuftragUeberStatus getAuftragUeberStatus(int pAuftragPs, String pVdvServerId) {

        // Reads the stored overstatus by order key and server. Only the first row read is used.
        String lStrSQL = "select AuftragUeberStatus from Auftrag where AuftragPs="
                + pAuftragPs + " AND VdvServerId='" + pVdvServerId + "'";
        msg.setLength(0);
        ESMDataReader lEDR = syteriaFactory.open(lStrSQL, msg);
        // Stays empty when the query fails or finds no row. That empty text then goes through the
        // same lookup as a real value, and the catch below turns any exception into MINUS.
        String lStrUeberStatusRes = "";
        if (lEDR.getLetzterFehler() == DbFehlerEnum.noError && lEDR.read() == DbFehlerEnum.noError) {
            lStrUeberStatusRes = lEDR.getString("AuftragUeberStatus");
        }
        // The reader is closed before parsing, so it is released even when getStatusFor throws.
        lEDR.close();

        AuftragUeberStatus lAuftragUeberStatus;

        try {
            lAuftragUeberStatus = AuftragUeberStatus.getStatusFor(lStrUeberStatusRes);
        } catch (Exception e) {
            // Unbekannter oder leerer Status (z.B. kein Auftrag gefunden): MINUS verwenden.
            lAuftragUeberStatus = AuftragUeberStatus.MINUS;
        }
        // The result is never null. Callers get MINUS both for a missing order and for an unknown
        // status text.
        return lAuftragUeberStatus;
    }

    /**
     * Speichert eine Fahrkarte in der FG-Tabelle ab.
     */
    public DbFehlerEnum insertFG(int pFWPs, AstFahrkarte pAstFahrkarte, String pZoneVon, int pMandNr, String pVdvServerId) {

        // Connection obtained only so that its last exception can be added to the error log below.
        ESMDBKlasse lSqlConn = syteriaFactory.getConn();
        msg.setLength(0);

        StringBuilder lSB = new StringBuilder();
        // Each Orig and current column pair gets the same value, so a new passenger row starts
        // with no difference between the original and the current data. For example, three persons
        // give FGPersOrig = FGPersAnz = 3, and the ticket price fills both FGTarifPreis and
        // FGPreisRueck.
        lSB.append("INSERT INTO FG (FWPs, VdvServerId, FGLfdNr, FGPersOrig, FGPersAnz, FGGepaeck, PreisstufePsOrig, PreisstufePs, FahrkartePsOrig, FahrkartePs, FGTarifPreis, FGPreisRueck, ZuschlagPsOrig, ZuschlagPs, ZuschlagPreisOrig, ZuschlagPreis, FGTarifZoneBezVon, FGTarifZoneBezNach) VALUES (");
        lSB.append(pFWPs);
        lSB.append(",'");
        lSB.append(pVdvServerId);
        lSB.append("',");
        // FGLfdNr comes from the ticket's passenger id, so one booking (FWPs) can hold several FG
        // rows told apart by this number. updateFGoedi matches rows on the same pair.
        lSB.append(pAstFahrkarte.getFahrgastId());  //FGLfdNr
        lSB.append(",");
        lSB.append(pAstFahrkarte.getAnzahlPersonen());  //FGPersOrig
        lSB.append(",");
        lSB.append(pAstFahrkarte.getAnzahlPersonen());  //FGPersAnz
        lSB.append(",'");
        // The service text is stored in the luggage column and escaped because it comes from the
        // telegram.
        lSB.append(sqlText(pAstFahrkarte.getService()));  //FGGepaeck
        lSB.append("',");
        lSB.append(pAstFahrkarte.getPreisstufeps());  //PreisstufePsOrig
        lSB.append(",");
        lSB.append(pAstFahrkarte.getPreisstufeps());  //PreisstufePs
        lSB.append(",");
        lSB.append(pAstFahrkarte.getFahrkarteps());  //FahrkartePsOrig
        lSB.append(",");
        lSB.append(pAstFahrkarte.getFahrkarteps());  //FahrkartePs
        lSB.append(",");
        lSB.append(pAstFahrkarte.getFahrkartePreis());  //FGTarifPreis
        lSB.append(",");
        lSB.append(pAstFahrkarte.getFahrkartePreis());  //FGPreisRueck
        lSB.append(",");
        lSB.append(pAstFahrkarte.getZuschlagps());  //ZuschlagPsOrig
        lSB.append(",");
        lSB.append(pAstFahrkarte.getZuschlagps());  //ZuschlagPs
        lSB.append(",");
        lSB.append(pAstFahrkarte.getZuschlagPreis());  //ZuschlagPreisOrig
        lSB.append(",");
        lSB.append(pAstFahrkarte.getZuschlagPreis());  //ZuschlagPreis
        lSB.append(",'");
        lSB.append(sqlText(pZoneVon));  //ZoneVon
        // The destination zone starts as '-'. updateZielTarifzone writes FGTarifZoneBezNach from
        // the tariff zone of the exit stop.
        lSB.append("','-');");  //ZoneNach

        //Insert in das DB-LOG
        protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "insertFahrkarte", ESMProtokoll.Kenn.PROG, "sql: " + lSB, ESMProtokoll.Typ.MELDUNG, null);
        // On failure the error is logged at IMMER with the mandant number, the server and the
        // driver exception, and the code is still returned to the caller.
        DbFehlerEnum lDBErr = lSqlConn.Befehl(lSB, msg);
        if (lDBErr != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "NeuerAuftrag, insertFahrkarte()", ESMProtokoll.Kenn.PROG, "Fehler in Daten InsertFG:" + msg.toString(), ESMProtokoll.Typ.FEHLER, pMandNr, pVdvServerId, lSqlConn.getLastException());
        }

        return lDBErr;
    }

    /**
     * Aktualisiert Fahrgast, Bemerkung und Telefon einer OEDI-Buchung.
     */
    public DbFehlerEnum updateFWoedi(ASTBuchung pBuchung, String pVdvServerId, Integer pMandantenNummer) {
        /** Datenbankzugang */
        ESMDBKlasse lSqlConn = syteriaFactory.getConn();

        // Only passenger name, remark and phone are changed. Stops, times and status of the
        // booking stay as they were written.
        String lSql = "UPDATE FW "
                + "SET FWGast = '" + sqlText(pBuchung.getFahrgast()) + "'";
        // The message is trimmed before escaping, so getNachricht must not return null here. A
        // null name or phone is written as the text null.
        lSql += ", FWBem = '" + sqlText(pBuchung.getNachricht().trim()) + "'";
        lSql += ", FWTelefon = '" + sqlText(pBuchung.getTelefon()) + "'";
        lSql += "WHERE FWPs = '" + pBuchung.getBuchungsID() + "' "
                + "AND VdvServerId = '" + pVdvServerId + "'";

        // The error code from the update is what the caller receives. A failure is also logged
        // with the booking id.
        DbFehlerEnum lDBErr = syteriaFactory.getConn().Befehl(lSql, msg);
        if (lDBErr != DbFehlerEnum.noError) {
            protokoll.write(
                    ESMProtokoll.Stufe.IMMER,
                    getClass(),
                    "UPDATE FG",
                    ESMProtokoll.Kenn.PROG,
                    "Fehler in UPDATE FG:" + pBuchung.getBuchungsID(),
                    ESMProtokoll.Typ.FEHLER,
                    0,
                    pVdvServerId,
                    lSqlConn.getLastException());
        }
        return lDBErr;
    }

    /**
     * Speichert eine OEDI-Buchung.
     */
    public DbFehlerEnum insertOEDIBuchung(ASTBuchung pBuchung, String pVdvServerId, Integer pEinstiegsFahrtId) {
        msg.setLength(0);

        ESMDBKlasse lSqlConn = syteriaFactory.getConn();

        AstAusstieg lAusstieg = pBuchung.getAusstieg();
        AstEinstieg lEinstieg = pBuchung.getEinstieg();

        // Boarding, exit and both of their stops are dereferenced without checks, so all of them
        // must be set on the booking.
        AstHaltestelle lAstHaltestelleEinstieg = lEinstieg.getHalt().getAstHaltestelle();
        AstHaltestelle lAstHaltestelleAusstieg = lAusstieg.getHalt().getAstHaltestelle();

        StringBuilder lSB = new StringBuilder();
        // Unlike insertBuchung, this insert also fills FahrtPS and FahrtArt, and it has no order
        // to link to.
        lSB.append("INSERT INTO FW (FWPs, VdvServerId, LinieNr, HpktBezVon, FWAb, AbHstNr, AbKurs, HpktBezNach, FWAn, AnHstNr, AnKurs, FWGast, FWBem, AuftragPs, FWTelefon, FWRechner, FahrtPS, FWZubringerText, FWAbbringerText, FahrtArt, FWStatus) VALUES (");
        lSB.append(pBuchung.getBuchungsID());
        lSB.append(",'");
        lSB.append(pVdvServerId);
        lSB.append("','");
        // OEDI bookings have no line, so LinieNr gets the placeholder '-'.
        lSB.append("-"); // linie
        lSB.append("','");
        lSB.append(sqlText(lAstHaltestelleEinstieg.getHaltBez()));
        lSB.append("',");
        // The two-argument datum2SQL result is appended without surrounding quotes. The
        // three-argument calls with false elsewhere are quoted by the caller or bound as
        // parameters.
        lSB.append(ESMFormat.datum2SQL(lEinstieg.getZeit(), DatumFormat.DatumZeit));
        lSB.append(",");
        lSB.append(lAstHaltestelleEinstieg.getHaltID());
        lSB.append(",");
        lSB.append(lEinstieg.getAbKurs());
        lSB.append(",'");
        lSB.append(sqlText(lAstHaltestelleAusstieg.getHaltBez()));
        lSB.append("',");
        lSB.append(ESMFormat.datum2SQL(lAusstieg.getZeit(), DatumFormat.DatumZeit));
        lSB.append(",");
        lSB.append(lAstHaltestelleAusstieg.getHaltID());
        lSB.append(",");
        lSB.append(lAusstieg.getAnKurs());
        lSB.append(",'");
        lSB.append(sqlText(pBuchung.getFahrgast()));
        lSB.append("','");
        lSB.append(sqlText(pBuchung.getNachricht().trim()));
        // AuftragPs starts at 0. updateFahrtwunschKurs is the method here that sets AuftragPs,
        // status and stop sequence on an existing FW row.
        lSB.append("',0,'");  //Auftrag-PS
        lSB.append(sqlText(pBuchung.getTelefon()));
        lSB.append("','");
        lSB.append(Buchart.toSqlString(pBuchung.getBuchArt()));
        lSB.append("','");
        // The boarding trip id is written inside quotes. A null Integer is written as the text
        // null.
        lSB.append(pEinstiegsFahrtId);
        lSB.append("','");
        // Boarding and exit texts are trimmed, so getText must not return null on either side.
        lSB.append(sqlText(lEinstieg.getText().trim()));
        lSB.append("','");
        lSB.append(sqlText(lAusstieg.getText().trim()));
        // FahrtArt becomes OE and FWStatus becomes DI, the same status the other booking inserts
        // write.
        lSB.append("','OE");
        lSB.append("','DI');");

        //Insert in das DB-LOG
        protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "insertBuchung", ESMProtokoll.Kenn.PROG, "sql: " + lSB, ESMProtokoll.Typ.MELDUNG, null);

        // Failures are not logged here. The caller receives the code, and msg holds whatever the
        // connection wrote into it.
        DbFehlerEnum lDbErr = lSqlConn.Befehl(lSB, msg);

        return lDbErr;
    }

    /**
     * Schreibt eine neue Astbuchung in die FW-Tabelle.
     *
     * @param pVdvServerId OID des Servers.
     */
    public DbFehlerEnum insertBuchung(ASTBuchung pAstBuchung, ASTAuftrag pAuftrag, String pVdvServerId) {

        msg.setLength(0);

        ESMDBKlasse lSqlConn = syteriaFactory.getConn();

        AstAusstieg lAusstieg = pAstBuchung.getAusstieg();
        AstEinstieg lEinstieg = pAstBuchung.getEinstieg();

        AstHaltestelle lAstHaltestelleEinstieg = lEinstieg.getHalt().getAstHaltestelle();
        AstHaltestelle lAstHaltestelleAusstieg = lAusstieg.getHalt().getAstHaltestelle();

        StringBuilder lSB = new StringBuilder();
        // Same columns as the OEDI insert, minus FahrtPS and FahrtArt. LinieNr takes the order's
        // line text and AuftragPs takes the order id, so the booking is linked to its order at
        // insert time.
        lSB.append("INSERT INTO FW (FWPs, VdvServerId, LinieNr, HpktBezVon, FWAb, AbHstNr, AbKurs, HpktBezNach, FWAn, AnHstNr, AnKurs, FWGast, FWBem, AuftragPs, FWTelefon, FWRechner, FWZubringerText, FWAbbringerText, FWStatus) VALUES (");
        lSB.append(pAstBuchung.getBuchungsID());
        lSB.append(",'");
        lSB.append(pVdvServerId);
        lSB.append("','");
        // The line text comes from the order, so every booking of one order carries the same
        // LinieNr value.
        lSB.append(sqlText(pAuftrag.getLinienText()));
        lSB.append("','");
        lSB.append(sqlText(lAstHaltestelleEinstieg.getHaltBez()));
        lSB.append("',");
        lSB.append(ESMFormat.datum2SQL(lEinstieg.getZeit(), DatumFormat.DatumZeit));
        lSB.append(",");
        lSB.append(lAstHaltestelleEinstieg.getHaltID());
        lSB.append(",");
        lSB.append(lEinstieg.getAbKurs());
        lSB.append(",'");
        lSB.append(sqlText(lAstHaltestelleAusstieg.getHaltBez()));
        lSB.append("',");
        lSB.append(ESMFormat.datum2SQL(lAusstieg.getZeit(), DatumFormat.DatumZeit));
        lSB.append(",");
        lSB.append(lAstHaltestelleAusstieg.getHaltID());
        lSB.append(",");
        lSB.append(lAusstieg.getAnKurs());
        lSB.append(",'");
        lSB.append(sqlText(pAstBuchung.getFahrgast()));
        lSB.append("','");
        lSB.append(sqlText(pAstBuchung.getNachricht().trim()));
        lSB.append("',");
        // The order id is appended unquoted as a number, which links this FW row to the Auftrag
        // row with the same key.
        lSB.append(pAuftrag.getAuftragID());  //Auftrag-PS
        lSB.append(",'");
        lSB.append(sqlText(pAstBuchung.getTelefon()));
        lSB.append("','");
        lSB.append(Buchart.toSqlString(pAstBuchung.getBuchArt()));
        lSB.append("','");
        lSB.append(sqlText(lEinstieg.getText().trim()));
        lSB.append("','");
        lSB.append(sqlText(lAusstieg.getText().trim()));
        // FWStatus DI marks the booking as active. Queries here that filter on FWStatus <> 'L'
        // count it.
        lSB.append("','DI');");

        //Insert in das DB-LOG
        protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "insertBuchung", ESMProtokoll.Kenn.PROG, "sql: " + lSB, ESMProtokoll.Typ.MELDUNG, null);

        DbFehlerEnum lDbErr = lSqlConn.Befehl(lSB, msg);

        return lDbErr;
    }

    /**
     * Schreibt eine neue Astbuchung in die FW-Tabelle.
     *
     * @param pVdvServerId        OID des Servers.
     * @param pLokBuchungsFahrtId Wert für die Spalte LinieNr.
     */
    public DbFehlerEnum insertBuchung(ASTBuchung pAstBuchung, de.syteria.utils.esmobjects.Auftrag pAuftrag, String pVdvServerId, String pLokBuchungsFahrtId) {

        msg.setLength(0);

        ESMDBKlasse lSqlConn = syteriaFactory.getConn();

        AstAusstieg lAusstieg = pAstBuchung.getAusstieg();
        AstEinstieg lEinstieg = pAstBuchung.getEinstieg();

        AstHaltestelle lAstHaltestelleEinstieg = lEinstieg.getHalt().getAstHaltestelle();
        AstHaltestelle lAstHaltestelleAusstieg = lAusstieg.getHalt().getAstHaltestelle();

        StringBuilder lSB = new StringBuilder();
        // Differs from the other insertBuchung only in where two values come from. LinieNr is the
        // caller's local trip id, and AuftragPs comes from getAuftragPs of the loaded order
        // instead of the telegram order id.
        lSB.append("INSERT INTO FW (FWPs, VdvServerId, LinieNr, HpktBezVon, FWAb, AbHstNr, AbKurs, HpktBezNach, FWAn, AnHstNr, AnKurs, FWGast, FWBem, AuftragPs, FWTelefon, FWRechner, FWZubringerText, FWAbbringerText, FWStatus) VALUES (");
        lSB.append(pAstBuchung.getBuchungsID());
        lSB.append(",'");
        lSB.append(pVdvServerId);
        lSB.append("','");
        // The local trip id is escaped and stored as text, although the column is named like a
        // line number.
        lSB.append(sqlText(pLokBuchungsFahrtId));
        lSB.append("','");
        lSB.append(sqlText(lAstHaltestelleEinstieg.getHaltBez()));
        lSB.append("',");
        lSB.append(ESMFormat.datum2SQL(lEinstieg.getZeit(), DatumFormat.DatumZeit));
        lSB.append(",");
        lSB.append(lAstHaltestelleEinstieg.getHaltID());
        lSB.append(",");
        lSB.append(lEinstieg.getAbKurs());
        lSB.append(",'");
        lSB.append(sqlText(lAstHaltestelleAusstieg.getHaltBez()));
        lSB.append("',");
        lSB.append(ESMFormat.datum2SQL(lAusstieg.getZeit(), DatumFormat.DatumZeit));
        lSB.append(",");
        lSB.append(lAstHaltestelleAusstieg.getHaltID());
        lSB.append(",");
        lSB.append(lAusstieg.getAnKurs());
        lSB.append(",'");
        lSB.append(sqlText(pAstBuchung.getFahrgast()));
        lSB.append("','");
        lSB.append(sqlText(pAstBuchung.getNachricht().trim()));
        lSB.append("',");
        // getAuftragPs is the key of an order already loaded from the database, so this booking
        // joins an existing Auftrag row.
        lSB.append(pAuftrag.getAuftragPs());  //Auftrag-PS
        lSB.append(",'");
        lSB.append(sqlText(pAstBuchung.getTelefon()));
        lSB.append("','");
        lSB.append(Buchart.toSqlString(pAstBuchung.getBuchArt()));
        lSB.append("','");
        lSB.append(sqlText(lEinstieg.getText().trim()));
        lSB.append("','");
        lSB.append(sqlText(lAusstieg.getText().trim()));
        lSB.append("','DI');");

        //Insert in das DB-LOG
        protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "insertBuchung", ESMProtokoll.Kenn.PROG, "sql: " + lSB, ESMProtokoll.Typ.MELDUNG, null);

        DbFehlerEnum lDbErr = lSqlConn.Befehl(lSB, msg);

        return lDbErr;
    }

    /**
     * Tarifzone des Ziels der Buchung in der Fahrgast-Tabelle setzen
     */
    public DbFehlerEnum updateZielTarifzone(ASTBuchung pAstBuchung, String pVdvServerId) {
        msg.setLength(0);

        ESMDBKlasse lSqlConn = syteriaFactory.getConn();

        StringBuilder lSB = new StringBuilder();

        // Sets the destination zone on all FG rows of the booking at once, since the match uses
        // only FWPs and server, not FGLfdNr.
        lSB.append("UPDATE FG SET FGTarifZoneBezNach = '");
        // The zone comes from the exit stop's halt object, so the exit and its halt must be set.
        String lHaltTarifzone = pAstBuchung.getAusstieg().getHalt().getHaltTarifzone();
        lSB.append(sqlText(lHaltTarifzone));

        lSB.append("' WHERE FWPs=");
        lSB.append(pAstBuchung.getBuchungsID());
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');

        DbFehlerEnum dbFehler = lSqlConn.Befehl(lSB, msg);
        if (dbFehler != DbFehlerEnum.noError) {
            // The full statement goes into the log text. Because no driver exception is fetched
            // here, an IllegalStateException named after the error code is passed to the log
            // instead.
            String lFehler = "DB-Fehler für Buchung: " + pAstBuchung.getBuchungsID() + "SQL: " + lSB;
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "updateZielTarifzone", ESMProtokoll.Kenn.PROG, lFehler, ESMProtokoll.Typ.FEHLER, 0, pVdvServerId, new IllegalStateException(dbFehler.name()));
        }

        return dbFehler;
    }

    /**
     * Löscht eine Buchung aus der FW-Tabelle.
     */
    public DbFehlerEnum deletebuchung(ASTBuchung pBuchung, String pVdvServerId) {
        // Convenience overload that takes the key from the booking object and delegates.
        return deleteBuchung(pBuchung.getBuchungsID(), pVdvServerId);
    }

    /**
     * Löscht eine Buchung aus der FW-Tabelle.
     */
    public DbFehlerEnum deleteBuchung(int pFVBuchungsId, String pVdvServerId) {

        msg.setLength(0);

        ESMDBKlasse lSqlConn = syteriaFactory.getConn();
        StringBuilder lSB = new StringBuilder();

        //Zuerst die FG-Einträge, danach den FW-Eintrag löschen.
        lSB.append("DELETE FROM FG WHERE FWPs=");
        lSB.append(pFVBuchungsId);
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');
        // Passenger rows go first so that no FG row is left pointing at a removed FW key. The FW
        // delete below runs even if this one failed.
        DbFehlerEnum lRet = lSqlConn.Befehl(lSB, msg);

        lSB.setLength(0);
        lSB.append("DELETE FROM FW WHERE FWPs=");
        lSB.append(pFVBuchungsId);
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');
        // msg is shared by both statements, so after the second call it holds only what that call
        // left.
        DbFehlerEnum lRet2 = lSqlConn.Befehl(lSB, msg);

        // The FG result takes precedence. If both deletes fail, the FG code is returned, and the
        // FW code is returned only when the FG delete succeeded.
        if (lRet != DbFehlerEnum.noError) {
            return lRet;
        } else {
            return lRet2;
        }
    }

    /**
     * Setzt Betroffene Buchungen auf L.
     */
    public DbFehlerEnum setzteAlteBuchungenaufFwStatusL(int pFWPs, String pVdvServerId) {
        msg.setLength(0);
        StringBuilder lSB = new StringBuilder();
        ESMDBKlasse lSqlConn = syteriaFactory.getConn();

        // Soft delete. The row stays but gets status L, which the active-booking queries here
        // (FWStatus != 'L', <> 'L') then exclude.
        lSB.append("UPDATE FW SET FWStatus = 'L' WHERE FWPs=");
        lSB.append(pFWPs);
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');
        return lSqlConn.Befehl(lSB, msg);
    }

    /**
     * Bestimmt, ob es in der Fahrkarten-Tabelle zum FWB-Text eine passende Fahrkarte gibt.
     * Dazu wird die Epoche herausgesucht, die zum Zeitpunkt pDatum gültig ist.
     * <p>
     * Wenn sie existiert, wird die PS zurückgegeben.
     * Wenn nicht und die Epoche lokal ist, wird sie angelegt und eine neue PS zurückgegeben.
     *
     * @param pFahrkarteFWB   FWB-Text
     * @return FahrkartePs. 0 bei Fehler.
     */
    public int fahrkarteNeu(Calendar pDatum, String pFahrkarteFWB, boolean pIstZuschlag, String pVdvServerId) throws ParseException {
        int lFKPs = 0;
        boolean lInsert = false;

        // Works on a copy so the caller's calendar is not changed. Time fields are zeroed so only
        // the day is compared with epoch boundaries, e.g. 14:35 on a day becomes 00:00 of that
        // day.
        Calendar lDatum = (Calendar) pDatum.clone();
        lDatum.set(Calendar.MILLISECOND, 0);
        lDatum.set(Calendar.SECOND, 0);
        lDatum.set(Calendar.MINUTE, 0);
        lDatum.set(Calendar.HOUR_OF_DAY, 0);

        msg.setLength(0);
        ByRefInteger lTarifEpochePs = new ByRefInteger(0);
        // Fills lTarifEpochePs with the epoch whose range covers the day. Status Fehlerhaft skips
        // all queries below and returns 0.
        FKStatus lFKStatus = fkStatusPruefen(lDatum, lTarifEpochePs, pVdvServerId);

        if (lFKStatus != FKStatus.Fehlerhaft) {
            //Ersatzdaten für die Anlage einer neuen Karte, wenn diese unerwartet in
            //der Datenbank noch nicht existiert.
            StringBuilder lSB = new StringBuilder();
            // The ticket must match text, surcharge flag, epoch and server. A row with the same
            // text in another epoch does not count.
            lSB.append("SELECT FahrkartePs FROM Fahrkarte WHERE FahrkarteFWB='");
            lSB.append(sqlText(pFahrkarteFWB));
            lSB.append("' AND FahrkarteIstZuschlag=");
            lSB.append(booleanToDbInt(pIstZuschlag));
            lSB.append(" AND TarifEpochePs=");
            lSB.append(lTarifEpochePs.getValue());
            lSB.append(" AND VdvServerId='");
            lSB.append(pVdvServerId);
            lSB.append("' ORDER BY TarifEpochePs DESC");

            ESMDataReader lEDR = syteriaFactory.open(lSB, msg);
            // Either an open error or no row leads to lInsert, so a failed query is treated like a
            // missing ticket.
            if (lEDR.getLetzterFehler() == DbFehlerEnum.noError && lEDR.read() == DbFehlerEnum.noError) {
                lFKPs = lEDR.getInt("FahrkartePs");
            } else {
                lInsert = true;
            }
            lEDR.close();

            // A new ticket is created only when none was found and the epoch is local (key 0). For
            // a server-side epoch the result stays 0, which callers must read as not found.
            if (lInsert & lFKStatus == FKStatus.Lokal) {
                lSB.setLength(0);
                // The new key is the maximum over the whole table plus one, across all servers,
                // e.g. a highest key of 41 gives 42. When no row can be read, the key becomes 1.
                lSB.append("SELECT MAX(FahrkartePs) AS Ps FROM Fahrkarte");
                ESMDataReader lEDRFKPs = syteriaFactory.open(lSB, msg);

                if (lEDRFKPs.getLetzterFehler() == DbFehlerEnum.noError) {
                    if (lEDRFKPs.read() == DbFehlerEnum.noError) {
                        lFKPs = lEDRFKPs.getInt("Ps") + 1;
                    } else {
                        lFKPs = 1;
                    }
                    lEDRFKPs.close();
                    lSB.setLength(0);

                    lSB.append("INSERT INTO Fahrkarte (FahrkartePs, VdvServerId, FahrkarteFWB, FahrkarteIstZuschlag, TarifEpochePs) VALUES (");
                    lSB.append(lFKPs);
                    lSB.append(",'");
                    lSB.append(pVdvServerId);
                    lSB.append("','");
                    lSB.append(sqlText(pFahrkarteFWB));
                    lSB.append("',");
                    lSB.append(booleanToDbInt(pIstZuschlag));
                    // TarifEpochePs 0 ties the new ticket to the local epoch, which is the only
                    // case that reaches this insert.
                    lSB.append(", 0)"); //Beim Insert werden nur die FWB-Description und ein Lokaler Status gespeichert.

                    //Insert in das DB-LOG
                    protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "fahrkarteNeu", ESMProtokoll.Kenn.PROG, "sql: " + lSB, ESMProtokoll.Typ.MELDUNG, null);
                    syteriaFactory.getConn().Befehl(lSB, msg);
                }
                lEDRFKPs.close();
            }
        }
        return lFKPs;
    }

    /**
     * Prüft, ob der Status der Fahrkarte OK ist.
     *
     * @param pDatum       Zeitpunkt, für den der Preis gelten soll
     */
    public FKStatus fkStatusPruefen(Calendar pDatum, ByRefInteger pTarifEpochePs, String pVdvServerId) throws ParseException {
        // defaultMinTime serves as the unset date. A date equal to it leaves the status Fehlerhaft
        // and the epoch key unchanged without any query.
        Calendar lMinDatum = ESMFormat.defaultMinTime();

        msg.setLength(0);
        //Beim Minimaldatum bleibt der Status Fehlerhaft.
        FKStatus lFKStatus = FKStatus.Fehlerhaft; //Default-Wert!
        if (lMinDatum.compareTo(pDatum) != 0) {

            StringBuilder lSB = new StringBuilder();
            // Epochs are read newest key first, so when ranges overlap, the one with the highest
            // key that covers the date wins.
            lSB.append("SELECT TarifEpochePs, TarifEpocheVon, TarifEpocheBis FROM TarifEpoche WHERE VdvServerId='");
            lSB.append(pVdvServerId);
            lSB.append("' ORDER BY TarifEpochePs DESC");
            ESMDataReader lEDR = syteriaFactory.open(lSB, msg);
            // The first read decides the branch. noError checks the ranges, EOF means the server
            // has no epoch yet, and any other error leaves the status Fehlerhaft.
            DbFehlerEnum lDBErr = lEDR.read();
            if (lDBErr == DbFehlerEnum.noError) {
                while (true) {
                    pTarifEpochePs.setValue(lEDR.getInt("TarifEpochePs"));

                    // The status is set before the range check. Key 0 is always the local epoch,
                    // and any other key counts as server-side.
                    lFKStatus = pTarifEpochePs.getValue() == 0 ? FKStatus.Lokal : FKStatus.Serverseitig;

                    //Prüfe, ob der gesuchte Zeitpunkt in den Gültigkeitszeitraum der
                    //Tarifepoche fällt. Wenn nicht, wird die nächste Epoche geprüft.
                    Calendar lV = lEDR.getDate("TarifEpocheVon");
                    Calendar lB = lEDR.getDate("TarifEpocheBis");
                    // Both bounds are inclusive. The date is rejected only if it lies before Von
                    // or after Bis, so a date equal to Bis still matches.
                    if (!(lV.compareTo(pDatum) > 0 || lB.compareTo(pDatum) < 0)) {
                        break;
                    }

                    // Running out of rows without a match gives Fehlerhaft, although
                    // pTarifEpochePs keeps the key of the last epoch checked.
                    lDBErr = lEDR.read();
                    if (lDBErr != DbFehlerEnum.noError) {
                        lFKStatus = FKStatus.Fehlerhaft;
                        break;
                    }
                }
                lEDR.close();
            } else if (lDBErr == DbFehlerEnum.EOF) {
                // First use on a server. A local epoch with key 0 spanning defaultMinTime to
                // defaultMaxTime is created, so it covers any date and later calls find it.
                pTarifEpochePs.setValue(0); //Ein 0 Wert ist immer eine lokale Epoche!

                StringBuilder lSB2 = new StringBuilder();
                lSB2.append("INSERT INTO TarifEpoche(TarifEpochePs, TarifEpocheVon, TarifEpocheBis, TarifEpocheZst, VdvServerId) VALUES (");
                lSB2.append(pTarifEpochePs.getValue());
                lSB2.append(",");
                // Only the date part is written for the epoch bounds and its timestamp, matching
                // the midnight-truncated dates the callers pass in.
                lSB2.append(ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.Datum));
                lSB2.append(",");
                lSB2.append(ESMFormat.datum2SQL(ESMFormat.defaultMaxTime(), DatumFormat.Datum));
                lSB2.append(",");
                lSB2.append(ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.Datum));
                lSB2.append(", '");
                lSB2.append(pVdvServerId);
                lSB2.append("'");
                lSB2.append(")");

                //Das Ergebnis des Inserts wird nicht weiter geprüft.
                syteriaFactory.getConn().Befehl(lSB2, msg);

                // Lokal is returned even if the insert above failed.
                lFKStatus = FKStatus.Lokal;

                protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "fkStatusPruefen", ESMProtokoll.Kenn.PROG, "sql: " + lSB2, ESMProtokoll.Typ.MELDUNG, null);
            }
            lEDR.close();
        }

        return lFKStatus;
    }

    /**
     * Bestimmt, ob es in der PreisStufe-Tabelle einen zu PreisStufeBez passenden Eintrag gibt.
     * Wenn sie existiert, wird die PS zurückgegeben.
     * Wenn nicht und die Epoche lokal ist, wird sie angelegt und eine neue PS zurückgegeben.
     * Wenn zum Zeitpunkt pDatum keine gültige Epoche besteht, wird 0 zurückgegeben.
     *
     * @param pPreisStufeBez Preisstufenbezeichnung für die Preisstufe
     * @return Preisstufenpersonalschlüssel. Bei Fehler 0.
     */
    public int preisstufeNeu(Calendar pDatum, String pPreisStufeBez, String pVdvServerId) throws ParseException {
        int lPreisstufePS = 0;
        boolean lInsert = false;

        this.msg.setLength(0);

        //Uhrzeit abschneiden, damit nur das Datum mit der Epoche verglichen wird.
        Calendar lDatum = (Calendar) pDatum.clone();
        lDatum.set(Calendar.MILLISECOND, 0);
        lDatum.set(Calendar.SECOND, 0);
        lDatum.set(Calendar.MINUTE, 0);
        lDatum.set(Calendar.HOUR_OF_DAY, 0);

        // Only the status is used here. The epoch key goes into a throwaway holder, and the
        // price-level lookup below is not narrowed by epoch.
        FKStatus lFKStatus = fkStatusPruefen(lDatum, new ByRefInteger(0), pVdvServerId);

        if (lFKStatus != FKStatus.Fehlerhaft) {
            StringBuilder lSB = new StringBuilder();
            // The price level is matched by its label and server only.
            lSB.append("SELECT PreisStufePs FROM PreisStufe WHERE PreisStufeBez='");
            lSB.append(sqlText(pPreisStufeBez));
            lSB.append("' AND VdvServerId='");
            lSB.append(pVdvServerId);
            lSB.append('\'');

            ESMDataReader lEDR = syteriaFactory.open(lSB, this.msg);
            // As in fahrkarteNeu, an open error and a missing row both lead to an insert attempt.
            if (lEDR.getLetzterFehler() == DbFehlerEnum.noError && lEDR.read() == DbFehlerEnum.noError) {
                lPreisstufePS = lEDR.getInt("PreisStufePs");
            } else {
                lInsert = true;
            }
            lEDR.close();

            // A new price level is created only for a local epoch. A server-side epoch without a
            // match returns 0.
            if (lInsert && lFKStatus == FKStatus.Lokal) {
                lSB.setLength(0); //Den lSB als SQL-Speicherorte nutzen.
                // The new key is the table-wide maximum plus one, or 1 when no row can be read,
                // e.g. a highest key of 9 gives 10.
                lSB.append("SELECT MAX(PreisStufePs) AS Ps FROM PreisStufe");
                ESMDataReader lEDRPSPs = syteriaFactory.open(lSB, this.msg);

                if (lEDRPSPs.getLetzterFehler() == DbFehlerEnum.noError && lEDRPSPs.read() == DbFehlerEnum.noError) {
                    lPreisstufePS = lEDRPSPs.getInt("Ps") + 1;
                } else {
                    lPreisstufePS = 1;
                }
                lEDRPSPs.close();

                //lSB nutzen, um den zu hoehen PS ermittelten Key in die DB zu schreiben.
                lSB.setLength(0);
                // Price levels carry no epoch column, so one created here is found again for any
                // date.
                lSB.append("INSERT INTO PreisStufe (PreisStufePs, PreisStufeBez, VdvServerId) VALUES (");
                lSB.append(lPreisstufePS);
                lSB.append(",'");
                lSB.append(sqlText(pPreisStufeBez));
                lSB.append("', '");
                lSB.append(pVdvServerId);
                lSB.append("')");

                //Insert in das DB-LOG
                protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "preisstufeNeu", ESMProtokoll.Kenn.PROG, "sql: " + lSB, ESMProtokoll.Typ.MELDUNG, null);

                syteriaFactory.getConn().Befehl(lSB, this.msg);
            }

        }

        return lPreisstufePS;
    }

    /**
     * Setzt Kurs und Auftrag eines Fahrtwunschs und den Status DI.
     */
    public DbFehlerEnum updateFahrtwunschKurs(ASTBuchung pBuchung, int pAuftragPs, String pVdvServerId) {

        msg.setLength(0);
        ESMDBKlasse lESA = syteriaFactory.getConn();

        StringBuilder lSB = new StringBuilder();
        // Status becomes DI and AbKurs/AnKurs take the running sequence numbers of the boarding
        // and exit stops (getLfdFolge), not the course values the insert methods wrote.
        lSB.append("UPDATE FW SET FWStatus='DI', AbKurs=");
        lSB.append(pBuchung.getEinstieg().getLfdFolge());
        lSB.append(", AnKurs=");
        lSB.append(pBuchung.getAusstieg().getLfdFolge());
        lSB.append(", AuftragPs=");
        // Links the booking to the given order. OEDI bookings are inserted with AuftragPs 0 and
        // get their order only here.
        lSB.append(pAuftragPs);
        lSB.append(" WHERE FWPs=");
        lSB.append(pBuchung.getBuchungsID());
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');

        DbFehlerEnum lDbError = lESA.Befehl(lSB, msg);

        return lDbError;
    }

    /**
     * Setzt alle Buchungen eines Auftrags, welche nicht mehr im Auftragsobjekt vorhanden sind, auf L.
     *
     * @param pAuftrag     Auftrag mit dem die Buchungen abgeglichen werden sollen.
     * @param pBuchungGeloescht Gibt an, ob eine Buchung gelöscht wurde.
     * @param pVdvServerId OID des Servers.
     * @return Enum mit DB Fehler.
     */
    public DbFehlerEnum setzteAlteBuchungenaufFwStatusL(ASTAuftrag pAuftrag, ByRefBoolean pBuchungGeloescht, String pVdvServerId) {
        msg.setLength(0);

        StringBuilder lSB = new StringBuilder();
        // Only active bookings of the order are checked. Rows already on L are not reported again.
        lSB.append("SELECT FWPs FROM FW WHERE FWStatus != 'L' AND AuftragPs=");
        lSB.append(pAuftrag.getAuftragID());
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');

        DbFehlerEnum lDbError;
        ESMDataReader lEDR = syteriaFactory.open(lSB, msg);
        int lBuchungPs;
        lDbError = lEDR.getLetzterFehler();
        if (lDbError == DbFehlerEnum.noError) {
            lDbError = lEDR.read();
            while (lDbError == DbFehlerEnum.noError) {
                lBuchungPs = lEDR.getInt("FWPs");
                // Any stored booking that the telegram order no longer lists is set to L through
                // the single-row overload.
                if (!pAuftrag.hasBuchungId(lBuchungPs)) {
                    // Buchung muss dem Auftrag entfernt werden.
                    setzteAlteBuchungenaufFwStatusL(lBuchungPs, pVdvServerId);
                    // The flag is only ever set to true here and never reset, so the caller must
                    // start it at false.
                    pBuchungGeloescht.setValue(true);
                }
                // The loop ends on EOF or on any read error.
                lDbError = lEDR.read();
            }
        }
        lEDR.close();
        // EOF is the normal end of the rows and maps to noError. Any other open or read error is
        // returned as is.
        if (lDbError == DbFehlerEnum.EOF) {
            lDbError = DbFehlerEnum.noError;
        }
        return lDbError;
    }

    /**
     * Auftrag mit allen Buchungen löschen.
     * @param pAuftragPs Auftrag für den alles gelöscht werden muss.
     * @param pVdvServerId OID des Servers.
     * @return Enum mit DB Fehler.
     */
    public DbFehlerEnum deleteAuftrag(int pAuftragPs, String pVdvServerId) {
        msg.setLength(0);

        ESMDBKlasse lSqlConn = syteriaFactory.getConn();

        // The booking list comes from the wish persister, so it covers every FW row of the order
        // and server, including those on L.
        List<FW> lFw = PersisterFactory.getInstance().getFahrtwunschPersister()
                .getFahrtwuenscheForAuftrag(pAuftragPs, pVdvServerId);

        DbFehlerEnum lBuchungDeleteError = DbFehlerEnum.noError;
        // Each booking is removed with its passenger rows through deleteBuchung. The loop stops at
        // the first failure and leaves the remaining bookings in place.
        for (FW lBuchung : lFw) {
            lBuchungDeleteError = deleteBuchung(lBuchung.getFwPs(), pVdvServerId);
            if (lBuchungDeleteError != DbFehlerEnum.noError) {
                break;
            }
        }

        // The order row is deleted even when a booking delete failed. Only this result is
        // returned, and the booking error appears only in the log text.
        StringBuilder lSB = new StringBuilder();
        lSB.append("DELETE from Auftrag WHERE AuftragPs=");
        lSB.append(pAuftragPs);
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');

        DbFehlerEnum lAuftragDelete = lSqlConn.Befehl(lSB, msg);

        if (lAuftragDelete != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "deleteAuftrag", ESMProtokoll.Kenn.PROG,
                    "Fehler in LöscheAuftrag: DeleteBuchung:" + lBuchungDeleteError.toString()
                            + "; Auftrag: " + lAuftragDelete.toString(),
                    ESMProtokoll.Typ.FEHLER, null);
        }
        return lAuftragDelete;
    }

    /**
     * Löscht die Aufträge aus pAufraegeLoeschen, die keine aktiven Buchungen mehr haben.
     * Danach wird der Auftrag aktualisiert, wenn er schon vorhanden ist, sonst neu angelegt.
     *
     * @param pAufraegeLoeschen     Ids der Aufträge, die ggf. gelöscht werden.
     * @param pBuchungGeloescht     Wird gesetzt, wenn etwas gelöscht oder neu angelegt wurde.
     * @param pInsertFehlgeschlagen Wird gesetzt, wenn Insert oder Update fehlschlägt.
     * @return Enum mit DB Fehler.
     */
    public DbFehlerEnum insertOrUpdateAuftrag(ASTAuftrag pAuftrag, List<Integer> pAufraegeLoeschen,
                                              ByRefBoolean pBuchungGeloescht, ByRefBoolean pInsertFehlgeschlagen, String pVdvServerId, StringBuilder mMsg) {

        // notOK is the start value. Every path below replaces it.
        DbFehlerEnum lDBError = DbFehlerEnum.notOK;

        // Candidates left over from a rescheduling. Each one is dropped only if it has no booking
        // outside status L left.
        for (Integer lAuftragsId : pAufraegeLoeschen) {
            StringBuilder lSqlBuilder = new StringBuilder();
            lSqlBuilder.setLength(0);
            lSqlBuilder.append("SELECT FWPs FROM FW Where AuftragPs=");
            lSqlBuilder.append(lAuftragsId);
            lSqlBuilder.append(" AND FWStatus <> 'L'");
            lSqlBuilder.append(" AND VdvServerId='");
            lSqlBuilder.append(pVdvServerId);
            lSqlBuilder.append('\'');
            // Uses the caller's mMsg buffer instead of msg, for this query and for the order
            // lookup below.
            ESMDataReader lEDR = syteriaFactory.open(lSqlBuilder, mMsg);

            //Keine aktiven Buchungen mehr: Auftrag löschen.
            if (lEDR.getLetzterFehler() == DbFehlerEnum.noError && lEDR.getCount() == 0) {
                protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "insertOrUpdateAuftrag", ESMProtokoll.Kenn.PROG, "Setze Auftrag auf gelöscht. (AuftragID =" + lAuftragsId + ")", ESMProtokoll.Typ.MELDUNG, null);
                loescheUmdisponiertenAuftrag(lAuftragsId, pVdvServerId);
                // Signals the caller that the set of orders changed.
                pBuchungGeloescht.setValue(true);
            }
            lEDR.close();
        }


        int lAuftragsId = pAuftrag.getAuftragID();
        StringBuilder lSqlBuilderAuftrag = new StringBuilder(256);

        // Existence check by key and server. Only AuftragStatus is used from the row.
        lSqlBuilderAuftrag.append("SELECT AuftragPs, AuftragStatus, AuftragUeberStatus, AuftragPers, AuftragBeginn FROM Auftrag WHERE AuftragPs=");
        lSqlBuilderAuftrag.append(lAuftragsId);
        lSqlBuilderAuftrag.append(" AND VdvServerId='");
        lSqlBuilderAuftrag.append(pVdvServerId);
        lSqlBuilderAuftrag.append('\'');
        ESMDataReader lAuftragReader = syteriaFactory.open(lSqlBuilderAuftrag, mMsg);

        // An open error is returned unchanged, and neither flag is touched in that case.
        DbFehlerEnum lFehler = lAuftragReader.getLetzterFehler();
        if (lFehler == DbFehlerEnum.noError) {
            // A row leads to an update with the stored status. EOF or any other read error leads
            // to an insert.
            if ((lFehler = lAuftragReader.read()) == DbFehlerEnum.noError) {
                AuftragStatus lAuftragStatus;

                //Der Auftrag ist schon vorhanden: aktualisieren.
                lAuftragStatus = AuftragStatus.getStatusFor(lAuftragReader.getString("AuftragStatus"));
                // The reader is closed before updateAuftrag runs its own statements.
                lAuftragReader.close();

                lDBError = updateAuftrag(pAuftrag, pBuchungGeloescht, lAuftragStatus, pVdvServerId);
                if (lDBError != DbFehlerEnum.noError) {
                    pInsertFehlgeschlagen.setValue(true);
                }
            } else { // Auftrag neu anlegen.
                lAuftragReader.close();
                lDBError = insertAuftrag(pAuftrag, pVdvServerId);
                if (lDBError != DbFehlerEnum.noError) {
                    pInsertFehlgeschlagen.setValue(true);
                } else {
                    // A successful insert also sets pBuchungGeloescht, so the flag reports any
                    // structural change, not only deletions.
                    pBuchungGeloescht.setValue(true);
                }
            }
        } else {
            lAuftragReader.close();
            lDBError = lFehler;
        }
        return lDBError;
    }

    /**
     * Führt das Update auf einen bestehenden Auftrag durch.
     */
    private DbFehlerEnum updateAuftrag(ASTAuftrag pAuftrag, ByRefBoolean pBuchungGeloescht, AuftragStatus pLokalerAuftragsStatus, String pVdvServerId) {
        ESMDBKlasse lSqlConn = syteriaFactory.getConn();
        msg.setLength(0);
        int lAuftragPs = pAuftrag.getAuftragID();

        StringBuilder lUpdateSB = new StringBuilder();

        // Begin, dispatch time (taken from the telegram timestamp) and maximum occupancy are
        // written for every order, previews included.
        lUpdateSB.append("UPDATE Auftrag SET AuftragBeginn=");
        lUpdateSB.append(ESMFormat.datum2SQL(pAuftrag.getAuftragBeginn(), DatumFormat.DatumZeit));

        lUpdateSB.append(", AuftragVersand=");
        lUpdateSB.append(ESMFormat.datum2SQL(pAuftrag.getZst(), DatumFormat.DatumZeit));

        lUpdateSB.append(", AuftragPers=");
        lUpdateSB.append(pAuftrag.getMaxBesetzung());

        // Preview orders get only the three columns above. End time and status are left as stored.
        if (!pAuftrag.isVorschau()) {
            // A null end keeps the stored end time.
            if (pAuftrag.getAuftragEnde() != null) {
                lUpdateSB.append(", AuftragEnde=");
                lUpdateSB.append(ESMFormat.datum2SQL(pAuftrag.getAuftragEnde(), DatumFormat.DatumZeit));
            }
            // An order stored as preview (V) or deleted (L), or a booking change the caller
            // already saw, is reset to DI with overstatus MINUS, e.g. V followed by a non-preview
            // telegram becomes DI. The flag is set so the caller also learns of the reactivation.
            if (pLokalerAuftragsStatus == AuftragStatus.V || pLokalerAuftragsStatus == AuftragStatus.L || pBuchungGeloescht.isTrue()) {
                pBuchungGeloescht.setValue(true);
                lUpdateSB.append(", AuftragStatus='");
                lUpdateSB.append(AuftragStatus.DI);
                lUpdateSB.append("', AuftragUeberStatus='");
                lUpdateSB.append(AuftragUeberStatus.MINUS);
                lUpdateSB.append("'");
            }
        }
        lUpdateSB.append(" WHERE AuftragPs=");
        lUpdateSB.append(lAuftragPs);
        lUpdateSB.append(" AND VdvServerId='");
        lUpdateSB.append(pVdvServerId);
        lUpdateSB.append("'");
        protokoll.write(ESMProtokoll.Stufe.LEVEL3, getClass(), "updateAuftrag()", ESMProtokoll.Kenn.PROG, "Sql=" + lUpdateSB, ESMProtokoll.Typ.MELDUNG, lAuftragPs, pVdvServerId, null);

        DbFehlerEnum lDBErr = lSqlConn.Befehl(lUpdateSB, msg);
        if (lDBErr != DbFehlerEnum.noError) {
            // The log text holds msg as the connection left it, together with the driver
            // exception.
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "NeuerAuftrag", ESMProtokoll.Kenn.PROG, "Fehler in Daten UpdateAuftrag:" + msg.toString(), ESMProtokoll.Typ.FEHLER, lAuftragPs, pVdvServerId, lSqlConn.getLastException());
        }
        return lDBErr;
    }

    /**
     * Lege einen Auftrag bei uns im System an.
     */
    protected DbFehlerEnum insertAuftrag(ASTAuftrag pAuftrag, String pVdvServerId) {
        ESMDBKlasse lSqlConn = syteriaFactory.getConn();
        StringBuilder lInsertLSB;
        // Two forms of the same insert are built. The text form is only written to the log, and
        // the prepared statement with parameters 1 to 15 is what actually runs.
        lInsertLSB = new StringBuilder("INSERT INTO Auftrag (AuftragPs, AuftragBeginn, AuftragEnde , AuftragVersand, AuftragPers, VdvServerId, AuftragStatus, FahrtArt, AuftragSollKM, AuftragUeberStatus, FZPs, AuftragTaxameter, AuftragBesetztKM, AuftragRueck, AuftragZaehler) VALUES (");

        SyteriaStatement lCompiledAuftragInsert = syteriaFactory.getCompiledStatement("INSERT INTO Auftrag (AuftragPs, AuftragBeginn, AuftragEnde , AuftragVersand, AuftragPers, VdvServerId, AuftragStatus, FahrtArt, AuftragSollKM, AuftragUeberStatus, FZPs, AuftragTaxameter, AuftragBesetztKM, AuftragRueck, AuftragZaehler) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        //AuftragPs:
        lCompiledAuftragInsert.bindLong(1, pAuftrag.getAuftragID());
        lInsertLSB.append(pAuftrag.getAuftragID());

        //AuftragBeginn:
        lCompiledAuftragInsert.bindString(2, ESMFormat.datum2SQL(pAuftrag.getAuftragBeginn(), DatumFormat.DatumZeit, false));
        lInsertLSB.append(",");
        lInsertLSB.append(ESMFormat.datum2SQL(pAuftrag.getAuftragBeginn(), DatumFormat.DatumZeit, true));

        //Auftragsenden
        lCompiledAuftragInsert.bindString(3, ESMFormat.datum2SQL(pAuftrag.getAuftragEnde(), DatumFormat.DatumZeit, false));
        lInsertLSB.append(",");
        lInsertLSB.append(ESMFormat.datum2SQL(pAuftrag.getAuftragEnde(), DatumFormat.DatumZeit, true));

        //Zst:
        lCompiledAuftragInsert.bindString(4, ESMFormat.datum2SQL(pAuftrag.getZst(), DatumFormat.DatumZeit, false));
        lInsertLSB.append(",");
        lInsertLSB.append(ESMFormat.datum2SQL(pAuftrag.getZst(), DatumFormat.DatumZeit, true));

        //Max Besetzung
        lCompiledAuftragInsert.bindLong(5, pAuftrag.getMaxBesetzung());
        lInsertLSB.append(",");
        lInsertLSB.append(pAuftrag.getMaxBesetzung());

        //VdvServerId:
        lCompiledAuftragInsert.bindString(6, pVdvServerId);
        lInsertLSB.append(",'");
        lInsertLSB.append(pVdvServerId);
        lInsertLSB.append("',");

        // A preview order starts as V, any other as DI. updateAuftrag later turns V into DI once a
        // non-preview telegram for the order arrives.
        if (pAuftrag.isVorschau()) {
            lCompiledAuftragInsert.bindString(7, AuftragStatus.V.toString());
            lInsertLSB.append("'");
            lInsertLSB.append(AuftragStatus.V.toString());
            lInsertLSB.append("',");
        } else {
            lCompiledAuftragInsert.bindString(7, AuftragStatus.DI.toString());
            lInsertLSB.append("'");
            lInsertLSB.append(AuftragStatus.DI.toString());
            lInsertLSB.append("',");
        }
        lCompiledAuftragInsert.bindString(8, pAuftrag.getAuftragArt());
        lInsertLSB.append("'");
        lInsertLSB.append(pAuftrag.getAuftragArt());
        lInsertLSB.append("',");
        // AuftragSollKM stores the billing flag as a database integer through booleanToDbInt.
        lCompiledAuftragInsert.bindLong(9, booleanToDbInt(pAuftrag.isSollAbrechnung()));
        lInsertLSB.append(booleanToDbInt(pAuftrag.isSollAbrechnung()));
        // Constant tail for the logged text. It matches parameters 10 to 15 bound below:
        // overstatus '-', no vehicle, taxameter and occupied km -1, return '-', counter 0.
        lInsertLSB.append(",'-',0,-1,-1,'-',0)");

        //AuftragUeberStatus, FZPs, AuftragTaxameter, AuftragBesetztKM, AuftragRueck, AuftragZaehler:
        lCompiledAuftragInsert.bindString(10, "-");
        lCompiledAuftragInsert.bindLong(11, 0);
        lCompiledAuftragInsert.bindLong(12, -1);
        lCompiledAuftragInsert.bindLong(13, -1);
        lCompiledAuftragInsert.bindString(14, "-");
        lCompiledAuftragInsert.bindLong(15, 0);

        //Führe das InsertStatement aus, vorbereitet.
        long lAnzahl = lCompiledAuftragInsert.executeInsert();
        DbFehlerEnum lDBErr;
        if (lAnzahl > 0) {
            lDBErr = DbFehlerEnum.noError;
        } else {
            lDBErr = DbFehlerEnum.notOK;
        }


        //Insert in das DB-LOG
        protokoll.write(ESMProtokoll.Stufe.LEVEL2, getClass(), "insertAuftrag", ESMProtokoll.Kenn.PROG, "sql: " + lInsertLSB, ESMProtokoll.Typ.MELDUNG, pAuftrag.getAuftragID(), pVdvServerId, null);

        if (lDBErr != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "NeuerAuftrag", ESMProtokoll.Kenn.PROG, "Fehler in Daten InsertAuftrag:" + pAuftrag.getAuftragID(), ESMProtokoll.Typ.FEHLER, pAuftrag.getAuftragID(), pVdvServerId, lSqlConn.getLastException());
        }
        return lDBErr;
    }

    /**
     * Aktualisiert das Versand-Datum des Auftrags.
     */
    public DbFehlerEnum UpdateAuftragVersand(Auftrag pAuftrag, Calendar pZst) {
        ESMDBKlasse lSqlConn = syteriaFactory.getConn();
        int lAuftragPsInt = pAuftrag.getAuftragPs();
        // Boxed copy used only in text. The int form is passed to the log call.
        Integer lAuftragPs = lAuftragPsInt;
        String lVdvServerId = pAuftrag.getVdvServer();

        // Here the datum2SQL call with false is wrapped in quotes by hand.
        String lSql = "UPDATE Auftrag SET AuftragVersand = '"
                + ESMFormat.datum2SQL(pZst, DatumFormat.DatumZeit, false) + "'";

        // Only an order with overstatus DA has its overstatus changed. It becomes X when it has an
        // own vehicle with a positive key and an earlier dispatch time after defaultMinTime, and
        // MINUS otherwise, e.g. vehicle key 7, own vehicle, already sent gives X, while vehicle
        // key 0 gives MINUS.
        if (pAuftrag.getUeberStatus() == AuftragUeberStatus.DA) {
            // Eigenes Fahrzeug und bereits versendet: X, sonst MINUS.
            if (pAuftrag.getFzPs() > 0
                    && pAuftrag.isEigenesFahrzeug()
                    && DateDiff.dateDiff(DateInterval.SECOND, ESMFormat.defaultMinTime(), pAuftrag.getAuftragVersand()) > 0) {
                lSql += " ,AuftragUeberStatus = '" + AuftragUeberStatus.X.toString() + "'";
            } else {
                lSql += " ,AuftragUeberStatus = '" + AuftragUeberStatus.MINUS.toString() + "'";
            }
        }
        lSql += " WHERE AuftragPs = '" + lAuftragPs + "' AND VdvServerId = '" + lVdvServerId + "'";

        DbFehlerEnum lDbFehlerEnum = DbFehlerEnum.noError;
        // The update runs through open, and success is judged only from the reader's last error.
        ESMDataReader lDataReader = syteriaFactory.open(lSql, msg);
        if (lDataReader.getLetzterFehler() != DbFehlerEnum.noError) {
            lDbFehlerEnum = lDataReader.getLetzterFehler();
            protokoll.write(
                    ESMProtokoll.Stufe.IMMER,
                    getClass(),
                    "UpdateAuftragVersand",
                    ESMProtokoll.Kenn.PROG,
                    "Fehler in Daten Update Auftrag:" + lAuftragPs,
                    ESMProtokoll.Typ.FEHLER,
                    lAuftragPsInt,
                    lVdvServerId,
                    lSqlConn.getLastException());
        }
        lDataReader.close();
        return lDbFehlerEnum;
    }

    /**
     * Aktualisiert das Gepäck-Feld eines OEDI-Fahrgasts, wenn ein Service angegeben ist.
     */
    public DbFehlerEnum updateFGoedi(Integer pFVBuchungsID, AstFahrkarte pFahrkarte, String pVdvServerId) {
        DbFehlerEnum lF = DbFehlerEnum.noError;

        /** Datenbankzugang */
        ESMDBKlasse lSqlConn = syteriaFactory.getConn();
        // An empty service text leaves the row untouched. getService must not return null, because
        // isEmpty is called on it.
        if (!pFahrkarte.getService().isEmpty()) {
            String lSql = "UPDATE FG "
                    + "SET FGGepaeck = '" + sqlText(pFahrkarte.getService()) + "'";
            int lFGLfdNr = pFahrkarte.getFahrgastId();
            // Matches one passenger row by booking key, passenger number and server, the same pair
            // insertFG wrote.
            lSql += " WHERE FWPs = '" + pFVBuchungsID + "' "
                    + "AND FGLfdNr = '" + lFGLfdNr + "' "
                    + "AND VdvServerId = '" + pVdvServerId + "'";
            ESMDataReader lDr = syteriaFactory.open(lSql, msg);
            if (lDr.getLetzterFehler() != DbFehlerEnum.noError) {
                protokoll.write(
                        ESMProtokoll.Stufe.IMMER,
                        getClass(),
                        "UPDATE FG",
                        ESMProtokoll.Kenn.PROG,
                        "Fehler in UPDATE FG:" + pFVBuchungsID,
                        ESMProtokoll.Typ.FEHLER,
                        0,
                        pVdvServerId,
                        lSqlConn.getLastException());
            }
            lDr.close();
        }
        return lF;
    }

    /**
     * Aktualisiert einen ComDis-Auftrag.
     *
     * @param pVdvServerId         OID des Servers.
     * @param pVorschau            Vorschau-Status, mit dem der Auftrag verglichen wird.
     * @param pUnternBez           Unternehmensbezeichnung.
     * @param pUpdateAuftrag       Bestehender Auftrag.
     * @param pSpeichereÜberstatus Überstatus DA setzen.
     */
    public DbFehlerEnum updateComDisAuftrag(Integer pAuftragPs, Calendar pAuftragBeginn, Calendar pAuftragEnde, Integer pMaxBesetzung, String pVdvServerId, boolean pVorschau,
                                            String pAuftragArt, Boolean pSollAbrechnung, String pUnternInfo, Integer pFZPs, String pAuftragVon, String pAuftragNach,
                                            String pUnternBez, Auftrag pUpdateAuftrag, boolean pSpeichereÜberstatus) {
        ESMDBKlasse lESA = syteriaFactory.getConn();

        //Erstelle das Update-Statement für den ComDis-Auftrag
        StringBuilder lSB = new StringBuilder("UPDATE Auftrag SET AuftragBeginn  = '");

        // Begin and end are written in quotes with datum2SQL false, as in UpdateAuftragVersand.
        lSB.append(ESMFormat.datum2SQL(pAuftragBeginn, DatumFormat.DatumZeit, false));

        lSB.append("', AuftragEnde = '");

        lSB.append(ESMFormat.datum2SQL(pAuftragEnde, DatumFormat.DatumZeit, false));

        lSB.append("', AuftragPers = ");

        lSB.append(pMaxBesetzung);

        lSB.append(", FahrtArt = '");

        lSB.append(sqlText(pAuftragArt));

        lSB.append("', FZPs = ");

        // pFZPs is appended unquoted as a number. A null value would be written as null.
        lSB.append(pFZPs);

        // Resets the same counters an insert sets: taxameter and occupied km -1, return '-',
        // counter 0.
        lSB.append(", AuftragTaxameter = -1, AuftragBesetztKM = -1, AuftragRueck = '-', AuftragZaehler = 0, Auftragvon = '");

        lSB.append(sqlText(pAuftragVon));

        lSB.append("', Auftragnach = '");

        lSB.append(sqlText(pAuftragNach));

        lSB.append("', UnternBez = '");

        lSB.append(sqlText(pUnternBez));

        lSB.append('\'');
        // A foreign vehicle with a non-zero key gives DU. Otherwise the flag decides on DA, and if
        // it is false the overstatus stays as stored. pFZPs is unboxed here, so it must not be
        // null.
        if (!pUpdateAuftrag.isEigenesFahrzeug() && pFZPs != 0) {
            lSB.append(" ,AuftragUeberStatus = '");

            lSB.append(AuftragUeberStatus.DU);

            lSB.append('\'');
        } else if (pSpeichereÜberstatus) {
            lSB.append(" ,AuftragUeberStatus = '");

            lSB.append(AuftragUeberStatus.DA);

            lSB.append('\'');
        }

        //Weicht der Vorschau-Status ab, wird der Status auf DI gesetzt.
        if (pUpdateAuftrag.isVorschau() != pVorschau) {
            lSB.append(" ,AuftragStatus = '");
            lSB.append(AuftragStatus.DI);
            lSB.append('\'');
        }

        lSB.append(" WHERE AuftragPs = ");
        lSB.append(pAuftragPs);
        lSB.append(" AND VdvServerId = '");
        lSB.append(pVdvServerId);
        lSB.append('\'');

        DbFehlerEnum lDbFehlerEnum = DbFehlerEnum.noError;
        // Runs through open like UpdateAuftragVersand. A failure is logged with the connection's
        // last exception.
        ESMDataReader lDataReader = syteriaFactory.open(lSB.toString(), msg);
        if (lDataReader.getLetzterFehler() != DbFehlerEnum.noError) {
            protokoll.write(
                    ESMProtokoll.Stufe.IMMER,
                    getClass(),
                    "updateComDisAuftrag",
                    ESMProtokoll.Kenn.PROG,
                    "Fehler in Daten für Update. Auftrag:" + pAuftragPs,
                    ESMProtokoll.Typ.FEHLER,
                    pAuftragPs,
                    pVdvServerId,
                    lESA.getLastException());
        }
        lDataReader.close();
        return lDbFehlerEnum;
    }

    /**
     * Wenn der Auftrag noch nicht in der Datenbank hinterlegt ist wird er hier neu angelegt.
     */
    public DbFehlerEnum insertNeuerComDisAuftrag(Integer pAuftragPs, Calendar pAuftragBeginn, Calendar pAuftragEnde, Integer pMaxBesetzung, String pVdvServerId, boolean pVorschau,
                                                 String pAuftragArt, Boolean pSollAbrechnung, String pUnternInfo, Integer pFZPs, String pAuftragVon, String pAuftragNach,
                                                 String pUnternBez, Calendar pAuftragZst) {
        ESMDBKlasse lESA = syteriaFactory.getConn();

        // Prepared insert with 17 parameters, unlike the text inserts used for bookings.
        SyteriaStatement lCompiledInsert = syteriaFactory.getCompiledStatement("INSERT INTO Auftrag (AuftragPs, AuftragBeginn, AuftragEnde, AuftragPers, VdvServerId, AuftragStatus, FahrtArt, AuftragUeberStatus, FZPs, AuftragTaxameter, AuftragBesetztKM, AuftragRueck,  AuftragZaehler, Auftragvon, Auftragnach, UnternBez, AuftragVersand) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        lCompiledInsert.bindLong(1, pAuftragPs);
        lCompiledInsert.bindString(2, ESMFormat.datum2SQL(pAuftragBeginn, DatumFormat.DatumZeit, false));
        lCompiledInsert.bindString(3, ESMFormat.datum2SQL(pAuftragEnde, DatumFormat.DatumZeit, false));
        lCompiledInsert.bindLong(4, pMaxBesetzung);
        lCompiledInsert.bindString(5, pVdvServerId); //VdvServerId
        // Preview orders start as V, others as DI, as in insertAuftrag.
        if (pVorschau) {
            lCompiledInsert.bindString(6, AuftragStatus.V.toString());
        } else {
            lCompiledInsert.bindString(6, AuftragStatus.DI.toString());
        }
        lCompiledInsert.bindString(7, pAuftragArt);
        // With a vehicle key the order starts as DU, without one as DA. UpdateAuftragVersand later
        // changes only DA orders.
        if (pFZPs != 0) {
            //Neuer Auftrag, Fahrzeug vorhanden
            lCompiledInsert.bindString(8, AuftragUeberStatus.DU.toString());
        } else {
            //Neuer Auftrag, kein Fahrzeug
            lCompiledInsert.bindString(8, AuftragUeberStatus.DA.toString());
        }
        lCompiledInsert.bindLong(9, pFZPs);
        lCompiledInsert.bindLong(10, -1);
        lCompiledInsert.bindLong(11, -1);
        lCompiledInsert.bindString(12, "-");
        lCompiledInsert.bindLong(13, 0);
        // From, to and company label are bound as given, so no quote escaping is needed here.
        lCompiledInsert.bindString(14, pAuftragVon);
        lCompiledInsert.bindString(15, pAuftragNach);
        lCompiledInsert.bindString(16, pUnternBez);
        // Dispatch time starts at defaultMinTime, the marker UpdateAuftragVersand compares against
        // to see whether the order was already sent.
        lCompiledInsert.bindString(17, ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.DatumZeit, false));

        DbFehlerEnum lDbFehlerEnum;
        // A positive result from executeInsert counts as success, the same rule as in
        // insertAuftrag.
        if (lCompiledInsert.executeInsert() > 0) {
            lDbFehlerEnum = DbFehlerEnum.noError;
        } else  {
            lDbFehlerEnum = DbFehlerEnum.notOK;
        }
        if (lDbFehlerEnum != DbFehlerEnum.noError) {
            protokoll.write(
                    ESMProtokoll.Stufe.IMMER,
                    getClass(),
                    "insertNeuerComDisAuftrag",
                    ESMProtokoll.Kenn.PROG,
                    "Fehler in Daten für Insert. Auftrag:" + pAuftragPs,
                    ESMProtokoll.Typ.FEHLER,
                    pAuftragPs,
                    pVdvServerId,
                    lESA.getLastException());
        } else{
            protokoll.write(
                    ESMProtokoll.Stufe.LEVEL2,
                    getClass(),
                    "insertNeuerComDisAuftrag",
                    ESMProtokoll.Kenn.PROG,
                    "Insert Auftrag erfolgreich." ,
                    ESMProtokoll.Typ.MELDUNG,
                    pAuftragPs,
                    pVdvServerId,
                    null);
        }
        return lDbFehlerEnum;
    }

    /**
     * Prüft, ob der Auftrag mit dem Fahrer-OK-Status hinterlegt ist.
     */
    public boolean pruefeFahrerOK(int pAuftragPs, String pVdvServerId) {
        msg.setLength(0);

        StringBuilder lSB = new StringBuilder();

        lSB.append("SELECT AuftragUeberStatus FROM Auftrag WHERE AuftragPs=");
        lSB.append(pAuftragPs);
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');

        ESMDataReader lEDR = syteriaFactory.open(lSB, msg);

        boolean lMaxAuftrag = false;
        if (lEDR.getLetzterFehler() == DbFehlerEnum.noError && lEDR.read() == DbFehlerEnum.noError) {
            // The stored overstatus is trimmed and upper-cased with the application locale before
            // comparing with DU, e.g. " du " gives true. A missing row or a failed query gives
            // false.
            lMaxAuftrag = lEDR.getString("AuftragUeberStatus").trim().toUpperCase(ESMInit.LOCALE).equals(AuftragUeberStatus.DU.name());
        }
        lEDR.close();

        return lMaxAuftrag;
    }

    public void deleteBuchungOlderThan(Calendar pMaxAge) {
        Calendar lToday = ESMFormat.now();
        // A second bound sixty days back from now.
        Calendar lMaxAgeGiven = DateAdd.dateAdd(DateInterval.DAY, -60, lToday);

        // A booking is selected if its departure is before either bound, so the later of the two
        // acts as the cutoff, e.g. pMaxAge ninety days back still removes bookings older than
        // sixty days. The query covers all servers.
        String lSql = "SELECT FWPs, VdvServerId FROM FW WHERE FWAb<" + ESMFormat.datum2SQL(pMaxAge, DatumFormat.DatumZeit)
                + " OR FWAb<" + ESMFormat.datum2SQL(lMaxAgeGiven, DatumFormat.DatumZeit);

        msg.setLength(0);
        ESMDataReader lDR = syteriaFactory.open(lSql, msg);
        // The loop ends at EOF or on any read error. Each row is removed through deleteBuchung, FG
        // rows first, and its result is not checked.
        while (lDR.read() == DbFehlerEnum.noError) {
            deleteBuchung(lDR.getInt("FWPs"), lDR.getString("VdvServerId"));
        }
        lDR.close();
    }

    /**
     * Löscht alte Aufträge (außer AR und AB) aus der Datenbank.
     */
    public void deleteAuftragOlderThan(Calendar pMaxAge) {

        Calendar lToday = ESMFormat.now();
        // Same sixty-day bound as deleteBuchungOlderThan.
        Calendar lMaxAgeGiven = DateAdd.dateAdd(DateInterval.DAY, -60, lToday);

        msg.setLength(0);

        // Orders with status AR or AB are never selected. Rows are processed oldest first, and the
        // same two-bound cutoff as for bookings applies.
        String lSql = "SELECT AuftragPs, VdvServerId FROM Auftrag WHERE AuftragStatus <>'AR' AND AuftragStatus<>'AB' AND (AuftragBeginn<" + ESMFormat.datum2SQL(pMaxAge, DatumFormat.DatumZeit)
                + " OR AuftragBeginn<" + ESMFormat.datum2SQL(lMaxAgeGiven, DatumFormat.DatumZeit) + ") ORDER BY AuftragBeginn";

        ESMDataReader lDR = syteriaFactory.open(lSql, msg);
        while (lDR.read() == DbFehlerEnum.noError) {
            // Each order goes with its bookings, passenger rows and Ausf rows through
            // auftragLoeschen.
            auftragLoeschen(lDR.getInt("AuftragPs"), lDR.getString("VdvServerId"));
        }
        lDR.close();
    }

    public Auftrag auftragLoeschen(int pAuftragId, String pVdvServerId) {
        // The order is loaded before any delete, so the returned object reflects the stored state
        // from before removal.
        Auftrag lAuftrag = PersisterFactory.getInstance().getAuftragPersister().getAuftragById(pAuftragId, pVdvServerId);

        ESMDBKlasse lSQLConn = syteriaFactory.getConn();

        StringBuilder lSQL;
        lSQL = new StringBuilder();
        lSQL.append("SELECT FWPs FROM FW WHERE AuftragPs=");
        lSQL.append(pAuftragId);
        lSQL.append(" AND VdvServerId='");
        lSQL.append(pVdvServerId);
        lSQL.append('\'');

        // Separate buffer, so these statements leave msg untouched.
        StringBuilder lDelbufA = new StringBuilder();

        ESMDataReader lDR = syteriaFactory.open(lSQL, lDelbufA);
        if (lDR.getLetzterFehler() == DbFehlerEnum.noError) {
            while (lDR.read() == DbFehlerEnum.noError) {
                // Passenger rows are removed per booking of the order, before the bookings
                // themselves.
                String lDelteFGSql = "DELETE FROM FG WHERE FWPs=" + lDR.getInt("FWPs") + " AND VdvServerId='" + pVdvServerId + "'";
                lSQLConn.Befehl(lDelteFGSql, lDelbufA);
            }
        }
        lDR.close();
        String lDeleteFWSql = "DELETE FROM FW WHERE AuftragPs=" + pAuftragId + " AND VdvServerId='" + pVdvServerId + "'";
        // All bookings of the order go at once, whatever their status.
        lSQLConn.Befehl(lDeleteFWSql, lDelbufA);
        // Ausf rows are matched by TagPs equal to the order key.
        lDeleteFWSql = "DELETE FROM Ausf WHERE TagPs=" + pAuftragId + " AND VdvServerId='" + pVdvServerId + "'";
        lSQLConn.Befehl(lDeleteFWSql, lDelbufA);
        // The order row is removed last. None of these delete results are checked.
        lDeleteFWSql = "DELETE FROM Auftrag WHERE AuftragPs=" + pAuftragId + " AND VdvServerId='" + pVdvServerId + "'";
        lSQLConn.Befehl(lDeleteFWSql, lDelbufA);
        return lAuftrag;
    }

    public DbFehlerEnum loescheUmdisponiertenAuftrag(int pAuftragPs, String pVdvServerId) {
        ESMDBKlasse lSqlConn = syteriaFactory.getConn();

        StringBuilder lSB = new StringBuilder();
        // Removes only the Auftrag row. FW and FG rows stay, and insertOrUpdateAuftrag calls this
        // only when no booking outside status L is left.
        lSB.append("DELETE FROM Auftrag WHERE AuftragPs=");
        lSB.append(pAuftragPs);
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');
        DbFehlerEnum lErr = lSqlConn.Befehl(lSB, msg);

        if (lErr != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "loescheUmdisponiertenAuftrag", ESMProtokoll.Kenn.PROG, "Fehler Delete: " + lErr + "für Auftrag " + pAuftragPs, null);
        }
        return lErr;
    }

    /**
     * Setzt den Auftrag und seine Buchungen auf gelöscht (L).
     */
    public DbFehlerEnum setzeAuftragAufGeloescht(int pAuftragPs, Calendar pZsc, String pVdvServerId) {

        ESMDBKlasse lSqlConn = syteriaFactory.getConn();

        StringBuilder lSB = new StringBuilder();
        // Bookings are set to L first. A failure returns before the order is touched, so the order
        // is not marked L while its bookings are still active.
        lSB.append("UPDATE FW SET FWStatus = 'L' WHERE AuftragPs=");
        lSB.append(pAuftragPs);
        lSB.append(" AND VdvServerId='");
        lSB.append(pVdvServerId);
        lSB.append('\'');
        DbFehlerEnum lErr = lSqlConn.Befehl(lSB, msg);

        if (lErr != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "setzeAuftragAufGeloescht", ESMProtokoll.Kenn.PROG, "Fehler Update FW: " + lErr + "für Auftrag " + pAuftragPs, null);
            return lErr;
        }

        // The order gets status L, overstatus '-', and pZsc as its dispatch time.
        lErr = lSqlConn.Befehl(new StringBuilder().append("UPDATE Auftrag SET AuftragStatus = 'L', AuftragUeberStatus = '-', AuftragVersand = ").append(ESMFormat.datum2SQL(pZsc, DatumFormat.DatumZeit)).append(" WHERE AuftragPs=").append(pAuftragPs).append(" AND VdvServerId='").append(pVdvServerId).append('\''), msg);

        if (lErr != DbFehlerEnum.noError) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "setzeAuftragAufGeloescht", ESMProtokoll.Kenn.PROG, "Fehler Update Auftrag: " + lErr + "für Auftrag" + pAuftragPs, null);
        }
        return lErr;
    }

    /**
     * Speichert die GPS-Daten in der Ausf-Tabelle über den GpsPersister.
     */
    public void inAusfTabelleSpeichern(int pMandantenNummer, String pTourID, int pFahrzeugNummer, Calendar pZeitpunkt, double pAltitude, double pLongitude) {

        // Passes all values unchanged to the GPS persister. Nothing in this class reads or changes
        // that data.
        gpsPersister.inAusfTabelleSpeichern(pMandantenNummer, pTourID, pFahrzeugNummer, pZeitpunkt, pAltitude, pLongitude);
    }
}
