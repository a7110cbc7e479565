/*
 * Produces, without running them, the SQL statements that migrate a SQLite schema from the version
 * the database has now (oldVersion) to a requested newVersion. getSql tests version thresholds
 * from lowest to highest and appends each matching step's statements to one list. Most steps
 * rebuild a table the same way: create a temporary table with the new layout, copy the rows over,
 * then drop the old table and rename the copy. The caller must run the list in its order, because
 * later statements use tables and columns that earlier ones create or rename. vdvServer, fixed at
 * construction, scopes the rows that some steps touch.
 */
package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Migration step table for one upgrade run; both inputs are final, so a new instance is needed for
 * each pair of start version and target server.
 */
public class DatabaseVersions extends AbstractDatabaseVersions {

    /**
     * Public version number for callers; getSql does not read it and takes its upper bound only
     * from its newVersion argument.
     */
    public static final int LatestUpdateVersion = 265;

    /**
     * Schema version the database has before the upgrade. Every threshold in getSql compares
     * against it: with oldVersion 110 and newVersion 200, the V196 step runs (110 <= 199 and 200
     * >= 196), but the V110 step does not, because 110 < 110 is false.
     */
    private final int oldVersion;
    /**
     * Server id handed to the V105 step and written as a quoted literal into the V106
     * LetzteSendung update, which therefore resets counters only for this server's rows.
     */
    private final String vdvServer;

    public DatabaseVersions(int oldVersion, String vdvServer) {
        this.oldVersion = oldVersion;
        this.vdvServer = vdvServer;
    }

    /**
     * Puts sSep between elements but not before the first or after the last, so {"a","b","c"} with
     * "," gives "a,b,c". A one-element array returns that element, and an empty array returns "".
     * A null array fails at aArr.length. A null element is appended as the text "null" by
     * StringBuilder.
     */
    public static String strJoin(String[] aArr, String sSep) {
        StringBuilder sbStr = new StringBuilder();
        for (int i = 0, il = aArr.length; i < il; i++) {
            if (i > 0)
                sbStr.append(sSep);
            sbStr.append(aArr[i]);
        }
        return sbStr.toString();
    }

    /**
     * Collects the statements for every step whose range covers the move from oldVersion to
     * newVersion, in ascending step order. The list is empty when newVersion is below 20 or when
     * no range matches.
     */
    @Override
    public Collection<String> getSql(int newVersion) {
        List<String> list = new ArrayList<>();


        // Every step sits inside this guard, so a target below 20 yields no statements at all.
        if (newVersion >= 20) {
            // The steps for versions below 24 and 26 test only oldVersion, so for any target of 20
            // or more they run whenever the database is that old. For example, oldVersion 10 with
            // newVersion 25 runs both the FG and the Init rebuilds.
            if (oldVersion < 24) {
                list.addAll(Arrays.asList(sql_V20()));
                list.addAll(Arrays.asList(new SqlUpdateToV20a().sql_V20a()));
                list.addAll(Arrays.asList(sql_V20b()));
                // The order matters here: sql_V20 drops any leftover FGneu, sql_V20b creates it
                // empty, and only then does this copy FG into it, drop FG and rename FGneu to FG.
                String[] updFG = moveTableToNewNameWithContent("FG", "FGneu");
                list.addAll(Arrays.asList(updFG));
            }
            if (oldVersion < 26) {
                list.addAll(Arrays.asList(sql_V26()));
                // sql_V26 must come first, because it creates Initneu, which this copy of Init's
                // rows needs to exist.
                String[] updInit = moveTableToNewNameWithContent("Init", "Initneu");
                list.addAll(Arrays.asList(updInit));
            }
            if (oldVersion <= 65) {
                // View muss geändert werden
                list.addAll(Arrays.asList(sql_V65()));
            }
            // This step applies only to databases at versions 67 through 71. Anything older or
            // newer skips it.
            if ((oldVersion >= 67) && (oldVersion < 72)) {
                list.addAll(Arrays.asList(sql_V67));
            }
            // moveTableToNewNameWithContent returns a fresh array, so its first statement can be
            // swapped out. The explicit column list leaves out AusfAPs, so SQLite fills Ausfneu's
            // INTEGER PRIMARY KEY by itself. The drop and rename at indices 1 and 2 are kept
            // unchanged.
            if ((oldVersion < 97) && (newVersion >= 97)) {
                list.addAll(Arrays.asList(sql_V97()));
                String[] updFG = moveTableToNewNameWithContent("Ausf", "Ausfneu");
                updFG[0] = "INSERT INTO Ausfneu(TagPs,AusfZeit,AusfAnz,AusfUArt,AusfErhalten,AusfAbfahrt,AusfAnkunft,AusfAbfahrtLaenge,AusfAbfahrtBreite,AusfAnkunftLaenge,AusfAnkunftBreite,AusfGesendet,HpktPs,AusfLaenge,AusfBreite) SELECT TagPs,AusfZeit,AusfAnz,AusfUArt,AusfErhalten,AusfAbfahrt,AusfAnkunft,AusfAbfahrtLaenge,AusfAbfahrtBreite,AusfAnkunftLaenge,AusfAnkunftBreite,AusfGesendet,HpktPs,AusfLaenge,AusfBreite FROM Ausf";
                list.addAll(Arrays.asList(updFG));
            }
            if ((oldVersion < 105) && (newVersion >= 105))
                list.addAll(new SqlUpdateToV105(vdvServer).sql_V105());
            if ((oldVersion < 106) && (newVersion >= 106)) {
                // Protokoll: Autoincrement ankreuzen
                // GpsTrack: Autoincrement ankreuzen
                list.addAll(sql_V106());
            }
            if ((oldVersion < 110) && (newVersion >= 110))
                list.addAll(sql_V110());
            // Applies only to an exact 110-to-111 upgrade. Databases coming from below 110 already
            // get createTag inside sql_V110.
            if (oldVersion == 110 && newVersion == 111) {
                list.add(new DatabaseVersion110().createTag());
            }
            // Unlike the older steps, this range is inclusive on oldVersion. A database at any
            // version up to 199 moving to 196 or later gets it; for example, 198 to 200 runs it,
            // and 200 to 210 does not.
            if (oldVersion <= 199 && newVersion >= 196)
                list.addAll(sql_V196());
            // Inclusive bounds mean a database at 226 going to 227 runs this step. In getSql it
            // comes before the v266 step, whose FKDruck copy reads the PreisWeg columns that this
            // step adds.
            if (oldVersion <= 226 && newVersion >= 227)
                list.addAll(sql_V227());
            // When a database at 226 or below goes to 266 or later, both this step and the V227
            // step run, in that order. That order matters, because this step's INSERT selects
            // PreisWegNr, PreisWegZonen and PreisWegText from FKDruck.
            if (oldVersion <= 265 && newVersion >= 266) {
                list.addAll(sql_v266());
            }
            if (oldVersion <= 314 && newVersion >= 315) {
                list.addAll(sql_v315());
            }
            // sql_v318 copies from Verkaeufer, which sql_v266 creates. An upgrade that spans both
            // versions therefore relies on v266 being appended first, as it is here.
            if (oldVersion <= 317 && newVersion >= 318) {
                list.addAll(sql_v318());
            }
        }
        return list;
    }

    /**
     * First appends the ten create statements from DatabaseVersion110, ending with createTag. It
     * then rebuilds Ausf around a composite key of AusfAPs and VdvServerId, and adds two
     * person-count columns.
     */
    private Collection<String> sql_V110() {
        List<String> list = new ArrayList<>();

        DatabaseVersion110 v110Helper = new DatabaseVersion110();
        list.add(v110Helper.createEpoche());
        list.add(v110Helper.createHlinie());
        list.add(v110Helper.createLinie());
        list.add(v110Helper.createHpkt());
        list.add(v110Helper.createSFFT());
        list.add(v110Helper.createBitfeld());
        list.add(v110Helper.createKurs());
        list.add(v110Helper.createGueltig());
        list.add(v110Helper.createFahrt());
        list.add(v110Helper.createTag());

        // The temporary table is created before any rows move, so the old Ausf remains readable
        // for the copy that follows.
        list.add("CREATE TABLE AusfTmp\n" +
                "(\n" +
                "   AusfAPs integer NOT NULL,\n" +
                "   TagPs integer,\n" +
                "   VdvServerId TEXT NOT NULL,\n" +
                "   AusfZeit TEXT,\n" +
                "   AusfAnz TEXT,\n" +
                "   AusfUArt TEXT,\n" +
                "   AusfErhalten TEXT,\n" +
                "   AusfAbfahrt TEXT,\n" +
                "   AusfAnkunft TEXT,\n" +
                "   AusfAbfahrtLaenge TEXT,\n" +
                "   AusfAbfahrtBreite TEXT,\n" +
                "   AusfAnkunftLaenge TEXT,\n" +
                "   AusfAnkunftBreite TEXT,\n" +
                "   AusfGesendet integer,\n" +
                "   HpktPs integer,\n" +
                "   AusfLaenge TEXT,\n" +
                "   AusfBreite TEXT,\n" +
                "   AusfPersEin INTEGER DEFAULT 0,\n" +
                "   AusfPersAus INTEGER DEFAULT 0,\n" +
                "   PRIMARY KEY(AusfAPs, VdvServerId)\n" +
                ")");
        // AusfPersEin and AusfPersAus are absent from the column list, so every copied row gets
        // their DEFAULT 0. The SELECT also names VdvServerId, so the old Ausf must already have
        // that column or this statement fails.
        list.add("INSERT INTO AusfTmp (AusfAPs, TagPs, VdvServerId, AusfZeit, AusfAnz, AusfUArt, " +
                "AusfErhalten, AusfAbfahrt, AusfAnkunft, AusfAbfahrtLaenge, AusfAbfahrtBreite, AusfAnkunftLaenge, AusfAnkunftBreite, AusfGesendet," +
                " HpktPs, AusfLaenge, AusfBreite) SELECT AusfAPs, TagPs, VdvServerId, AusfZeit, AusfAnz, AusfUArt, AusfErhalten, AusfAbfahrt, " +
                "AusfAnkunft, AusfAbfahrtLaenge, AusfAbfahrtBreite, AusfAnkunftLaenge, AusfAnkunftBreite, AusfGesendet, HpktPs, AusfLaenge, " +
                "AusfBreite FROM Ausf");
        // Drop and rename come only after the copy. Reversing them would lose the rows, and
        // renaming first would clash with the existing Ausf.
        list.add("DROP TABLE Ausf");
        list.add("ALTER TABLE AusfTmp RENAME TO Ausf");

        return list;
    }

    /**
     * PreisStufe is recreated with a composite key and a PreisStufePrio column, but no rows are
     * copied into it, so the new table starts empty. After that, the tariff view is rebuilt, and
     * ZoneEpocheZst is overwritten in every row.
     */
    private Collection<String> sql_V196() {
        List<String> list = new ArrayList<>();
        // Aktuell wie vor, die Stufen zur View dazu tun
        list.add("CREATE TABLE PreisStufe2 (PreisStufePs integer, VdvServerId TEXT NOT NULL, PreisStufeBez TEXT NULL, PreisStufePrio integer Default '1',  PRIMARY KEY(PreisStufePs, VdvServerId))");
        // IF EXISTS lets this step succeed on a database that never had PreisStufe. PreisStufe2
        // exists by now, so the rename that follows has a source table.
        list.add("DROP TABLE IF EXISTS PreisStufe");
        list.add("ALTER TABLE PreisStufe2 RENAME TO PreisStufe");

        // The view must be dropped first, because SQLite rejects CREATE VIEW for a name that
        // already exists. It must also come after the PreisStufe rebuild, because the new
        // definition reads PreisStufePrio, which only the rebuilt table has.
        list.add("DROP VIEW IF EXISTS viewTarifzone30");
        list.add("CREATE VIEW viewTarifzone30 AS \r\n" +
                " SELECT ZoneEpoche.ZoneEpochePs, Tarifzone.Tarifzone AS ZoneVon, \n" +
                " \tTarifzone1.Tarifzone AS ZoneNach, Tarifzone.TarifzonePs AS ZoneVonPs, \n" +
                " \tTarifzone1.TarifzonePs AS ZoneNachPs, PreisStufe.PreisStufePs, PreisStufe.PreisStufeBez, PreisStufe.PreisStufePrio," +
                "Preis.VdvServerId\n" +
                " FROM ZoneEpoche\n" +
                " \tINNER JOIN Tarifzone ON ZoneEpoche.ZoneEpochePs = Tarifzone.ZoneEpochePs AND ZoneEpoche.VdvServerId = Tarifzone.VdvServerId\n" +
                " \tINNER JOIN Preis ON Preis.TarifzonePsNach = Tarifzone1.TarifzonePs AND Preis.VdvServerId = Tarifzone1.VdvServerId\n" +
                " \tINNER JOIN Tarifzone AS Tarifzone1 ON Tarifzone.TarifzonePs = Preis.TarifzonePsVon AND Tarifzone.VdvServerId = Preis.VdvServerId\n" +
                " \tINNER JOIN PreisStufe ON Preis.PreisStufePs = PreisStufe.PreisStufePs AND Preis.VdvServerId = PreisStufe.VdvServerId"
        );
        // The update has no WHERE clause, so every ZoneEpoche row gets the same value. That value
        // is whatever datum2SQL returns for defaultMinTime, placed directly after the equals sign,
        // so it must already be a complete SQL literal.
        list.add("Update ZoneEpoche SET ZoneEpocheZst = " +
                ESMFormat.datum2SQL(ESMFormat.defaultMinTime(), DatumFormat.DatumZeit));

        return list;
    }

    /**
     * Clears out tables before the version-20 rebuild. Each drop uses IF EXISTS, so a database
     * missing any of them does not stop the batch.
     */
    private String[] sql_V20() {
        // The last entry removes a leftover FGneu so that the CREATE TABLE FGneu in sql_V20b
        // cannot fail.
        return new String[]{"DROP TABLE IF EXISTS HLinie",
                "DROP TABLE IF EXISTS Linie",
                "DROP TABLE IF EXISTS SFFT",
                "DROP TABLE IF EXISTS Bitfeld",
                "DROP TABLE IF EXISTS Gueltig",
                "DROP TABLE IF EXISTS SFFT",
                "DROP TABLE IF EXISTS Epoche",
                "DROP TABLE IF EXISTS Kurs",
                "DROP TABLE IF EXISTS Bundesland",
                "DROP TABLE IF EXISTS Fahrt",
                "DROP TABLE IF EXISTS ProgUpdate",
                "DROP TABLE IF EXISTS Tag",
                // alt Tabllen FG entfernen
                "DROP TABLE IF EXISTS FGneu"};
    }

    /**
     * moveTableToNewNameWithContent copies FG with SELECT *, which matches columns by position.
     * This column list must therefore match FG's column count and order exactly, or the INSERT
     * fails or puts values into the wrong fields.
     */
    String[] sql_V20b() {
        return new String[]{"CREATE TABLE FGneu(\r\n" +
                "\tFWPs INTEGER NOT NULL,\r\n" +
                "\tFGlfdNr INTEGER NULL,\r\n" +
                "\tFGPersOrig INTEGER NULL,\r\n" +
                "\tFGPersAnz INTEGER NULL,\r\n" +
                "\tFGGruppe TEXT NULL,\r\n" +
                "\tFGGepaeck TEXT NULL,\r\n" +
                "\tFGTarifPreis REAL NULL,\r\n" +
                "\tFGPreisRueck REAL NULL,\r\n" +
                "\tPreisstufePsOrig INTEGER NULL,\r\n" +
                "\tPreisstufePs INTEGER NULL,\r\n" +
                "\tFahrkartePsOrig INTEGER NULL,\r\n" +
                "\tFahrkartePs INTEGER NULL,\r\n" +
                "\tZuschlagPsOrig INTEGER NULL,\r\n" +
                "\tZuschlagPs INTEGER NULL,\r\n" +
                "\tZuschlagPreisOrig REAL NULL,\r\n" +
                "\tZuschlagPreis REAL NULL,\r\n" +
                "\tFGTarifZoneBezVon TEXT NULL, \r\n" +
                "\tFGTarifZoneBezNach TEXT NULL,\r\n" +
                "\tCONSTRAINT pk_FG PRIMARY KEY (FWPs, FGlfdNr), \r\n" +
                "\tCONSTRAINT FK_FG_FW FOREIGN KEY (FWPs) REFERENCES FW (FWPs)\r\n" +
                ")"};
    }

    /**
     * Returns three statements in a required order: copy all rows from the source into the
     * destination, drop the source, then rename the destination to the source's name. The
     * destination must already exist with the same column count and order as the source. Both
     * names are concatenated unquoted. Callers get a new array on each call and may replace
     * entries.
     */
    public String[] moveTableToNewNameWithContent(String sSourceTable, String sDestinationTable) {
        return new String[]{"INSERT INTO " + sDestinationTable + " SELECT * FROM " + sSourceTable,
                "DROP TABLE " + sSourceTable,
                "ALTER TABLE " + sDestinationTable + " RENAME TO " + sSourceTable};
    }

    /**
     * Drops any leftover Initneu before creating it, so the Init move in getSql finds an empty
     * table. Its six columns must line up positionally with Init for the SELECT * copy.
     */
    String[] sql_V26() {
        return (new String[]{"DROP TABLE IF EXISTS Initneu",
                "CREATE TABLE Initneu ( \tInitAPs INTEGER PRIMARY KEY,\tBezirkPs INTEGER NOT NULL DEFAULT 0,\tUnternPs INTEGER NOT NULL DEFAULT 0,\tInitArg TEXT NOT NULL,\tInitWert TEXT NOT NULL,\tInitZst TEXT NULL)"});
    }

    /**
     * Builds the view without VdvServerId join conditions. The V196 and V227 steps each drop the
     * view and recreate it with those conditions.
     */
    String[] sql_V65() {
        return new String[]{"DROP VIEW IF EXISTS viewTarifzone30",
                "CREATE VIEW viewTarifzone30 AS \r\n" +
                        "SELECT ZoneEpoche.ZoneEpochePs, Tarifzone.Tarifzone AS ZoneVon, Tarifzone1.Tarifzone AS ZoneNach, Tarifzone.TarifzonePs AS ZoneVonPs, " +
                        "Tarifzone1.TarifzonePs AS ZoneNachPs, PreisStufe.PreisStufePs, PreisStufe.PreisStufeBez\r\n" +
                        "FROM ZoneEpoche \r\n" +
                        "\tINNER JOIN Tarifzone ON ZoneEpoche.ZoneEpochePs = Tarifzone.ZoneEpochePs \r\n" +
                        "\tINNER JOIN Preis ON Preis.TarifzonePsNach = Tarifzone1.TarifzonePs\r\n" +
                        "\tINNER JOIN Tarifzone AS Tarifzone1 ON Tarifzone.TarifzonePs = Preis.TarifzonePsVon \r\n" +
                        "\tINNER JOIN PreisStufe ON Preis.PreisStufePs = PreisStufe.PreisStufePs"};
    }

    /**
     * Numbers the old Ausf rows from their ROWID before creating Ausfneu. In Ausfneu, AusfAPs is
     * an INTEGER PRIMARY KEY, which SQLite treats as the rowid alias.
     */
    String[] sql_V97() {
        return new String[]{
                "update Ausf set AusfAPs=ROWID",
                "CREATE TABLE Ausfneu (AusfAPs INTEGER PRIMARY KEY, TagPs integer,AusfZeit TEXT, AusfAnz TEXT,AusfUArt TEXT,AusfErhalten TEXT," +
                        "AusfAbfahrt TEXT,AusfAnkunft TEXT,AusfAbfahrtLaenge TEXT,AusfAbfahrtBreite TEXT,AusfAnkunftLaenge TEXT,AusfAnkunftBreite TEXT," +
                        "AusfGesendet integer,HpktPs integer,AusfLaenge TEXT,AusfBreite TEXT)"
        };
    }

    /**
     * Protokoll: Autoincrement ankreuzen
     * GpsTrack: Autoincrement ankreuzen
     *
     * @return SQL
     */
    private List<? extends String> sql_V106() {
        List<String> list = new ArrayList<>();
        // In the new table, the id column uses AUTOINCREMENT. The copy that follows omits
        // GpsTrackAPs, so the copied rows receive new ids assigned by SQLite instead of their old
        // values.
        list.add("CREATE TABLE GpsTrack2 ( \n" +
                "\tGpsTrackAPs INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                "\tGpsTrackGeraeteID TEXT NOT NULL, \n" +
                "\tGpsTrackZeit TEXT NOT NULL, \n" +
                "\tGpsTrackLaenge REAL NULL, \n" +
                "\tGpsTrackBreite REAL NULL, \n" +
                "\tGpsTrackStatus INTEGER NULL\n" +
                ")");
        list.add("INSERT INTO GpsTrack2 (GpsTrackGeraeteID, GpsTrackZeit, GpsTrackLaenge, GpsTrackBreite, GpsTrackStatus)\n" +
                "\tSELECT GpsTrackGeraeteID, GpsTrackZeit, GpsTrackLaenge, GpsTrackBreite, GpsTrackStatus FROM GpsTrack");
        list.add("CREATE TABLE Protokoll2 (\n" +
                "\tProtAPs INTEGER PRIMARY KEY AUTOINCREMENT , \n" +
                "\tProtPlatz TEXT, \n" +
                "\tProtDatum TEXT, \n" +
                "\tProtKenn TEXT, \n" +
                "\tAuftragPs INTEGER NOT NULL DEFAULT 0, \n" +
                "\tProtText TEXT, \n" +
                "\tProtProg TEXT, \n" +
                "\tProtStartStop TEXT, \n" +
                "\tProtDevice TEXT, \n" +
                " VdvServerId TEXT DEFAULT '',\n" +
                "\tProtTyp TEXT, \n" +
                "\tProtStufe TEXT, \n" +
                "\tProtKlasse TEXT, \n" +
                "\tProtSub TEXT\n" +
                ")");
        // As with GpsTrack, ProtAPs is left out of the copy, so the Protokoll rows are renumbered.
        // The next statement sets this server's stored LetzteSendungProtAps and
        // LetzteSendungGpsTrackAPs values to 0.
        list.add("INSERT INTO Protokoll2 (ProtPlatz, ProtDatum, ProtKenn, AuftragPs, ProtText, ProtProg, ProtStartStop, ProtDevice, VdvServerId, ProtTyp, " +
                "ProtStufe, ProtKlasse, ProtSub)\n" +
                "\t SELECT ProtPlatz, ProtDatum, ProtKenn, AuftragPs, ProtText, ProtProg, ProtStartStop, ProtDevice, VdvServerId, ProtTyp, ProtStufe, " +
                "ProtKlasse, ProtSub FROM Protokoll");
        // Hochkommas im Servernamen verdoppeln, damit das Literal geschlossen bleibt
        list.add("update LetzteSendung SET LetzteSendungProtAps=0, LetzteSendungGpsTrackAPs=0 WHERE VdvServerId='" + String.valueOf(vdvServer).replace("'", "''") + "'");
        // These replacements run only after both copies and the LetzteSendung update, so the old
        // Protokoll and GpsTrack tables are still present when their rows are read.
        list.addAll(dropOldAndRenameTmpTable("Protokoll", "Protokoll2"));
        list.addAll(dropOldAndRenameTmpTable("GpsTrack", "GpsTrack2"));
        return list;
    }

    /**
     * Rebuilds Preis, FKDruck and OrtsTeil with extra columns, then recreates the tariff view on
     * top of the new Preis. Each table goes through create, copy, fill-in update and replace
     * before the next one starts.
     */
    private Collection<? extends String> sql_V227() {
        List<String> list = new ArrayList<>();
        list.add("CREATE TABLE Preis2\n" +
                "(\n" +
                "   PreisPs integer,\n" +
                "   TarifzonePsVon integer,\n" +
                "   TarifzonePsNach integer,\n" +
                "   ZoneEpochePs integer,\n" +
                "   PreisStufePs integer,\n" +
                "   PreisZst TEXT,\n" +
                "   VdvServerId TEXT NOT NULL,\n" +
                "   PreisWegNr integer DEFAULT 1,\n" +
                "   PreisWegText TEXT DEFAULT '',\n" +
                "   PreisWegZonen TEXT DEFAULT '',\n" +
                "   PRIMARY KEY(PreisPs, ZoneEpochePs, VdvServerId)\n" +
                "   FOREIGN KEY(TarifzonePsVon) REFERENCES Tarifzone(TarifzonePs)," +
                "    FOREIGN KEY(TarifzonePsNach) REFERENCES Tarifzone(TarifzonePs)," +
                "   FOREIGN KEY(ZoneEpochePs) REFERENCES ZoneEpoche(ZoneEpochePs)," +
                "   CONSTRAINT fk_Preis_PreisstufePs FOREIGN KEY (PreisStufePs) REFERENCES PreisStufe(PreisStufePs))");
        // The three PreisWeg columns are not copied. The update on the next line then sets them to
        // 1, '' and '' in every row, the same values as their column defaults.
        list.add("INSERT INTO Preis2 (TarifzonePsVon, TarifzonePsNach, ZoneEpochePs, PreisPs, PreisStufePs, PreisZst, VdvServerId)\n" +
                "  SELECT TarifzonePsVon, TarifzonePsNach, ZoneEpochePs, PreisPs, PreisStufePs, PreisZst, VdvServerId FROM Preis");
        list.add("UPDATE Preis2 SET PreisWegNr = 1, PreisWegText = '', PreisWegZonen = ''");
        list.addAll(dropOldAndRenameTmpTable("Preis", "Preis2"));

        list.add("CREATE TABLE FKDruck2 ( \n" +
                "\tFKDruckAPs  INTEGER NOT NULL, \n" +
                "\tFKDruckGeraet TEXT NOT NULL, \n" +
                "\tFKDruckZst TEXT NULL, \n" +
                "\tFKDruckLfdNr INTEGER NULL, \n" +
                "\tFWPs INTEGER NULL, \n" +
                "\tFGLfdNr INTEGER NULL, \n" +
                "\tPreisstufePs INTEGER NULL, \n" +
                "\tFKDruckPreisstufeBez TEXT NULL, \n" +
                "\tFahrkartePs INTEGER NULL, \n" +
                "\tFKDruckFahrkarteArt TEXT NULL, \n" +
                "\tFKDruckFahrkarteZusatz TEXT NULL, \n" +
                "\tFKDruckFahrkarteKurz TEXT NULL, \n" +
                "\tFKDruckFahrkarteSonder TEXT NULL, \n" +
                "\tFKDruckFahrkarteGueltigtext TEXT NULL, \n" +
                "\tFKDruckFahrkartePreis REAL NULL, \n" +
                "\tFKDruckFahrkarteIstZuschlag INTEGER NULL, \n" +
                "\tTarifzonePsVon INTEGER NULL, \n" +
                "\tTarifzonePsNach INTEGER NULL, \n" +
                "\tTarifzoneTextVon TEXT NULL, \n" +
                "\tTarifzoneTextNach TEXT NULL, \n" +
                "\tFKDruckRichtung TEXT NULL, \n" +
                " VdvServerId TEXT NOT NULL,\n" +
                " PreisWegNr INTEGER DEFAULT 1,\n" +
                " PreisWegZonen TEXT DEFAULT '',\n" +
                " PreisWegText TEXT DEFAULT '',\n" +
                " PRIMARY KEY(FKDruckAPs, VdvServerId),\n" +
                "\tCONSTRAINT fk_FKDruck_FW FOREIGN KEY (FWPs) REFERENCES FW(FWPs),\n" +
                "\tCONSTRAINT fk_FKDruck_PreisstufePs FOREIGN KEY (PreisstufePs) REFERENCES PreisStufe(PreisstufePs),\n" +
                "\tCONSTRAINT fk_FKDruck_FG FOREIGN KEY (FGLfdNr) REFERENCES FG(FGLfdNr),\n" +
                "\tCONSTRAINT fk_FKDruck_Fahrkarte FOREIGN KEY (FahrkartePs) REFERENCES Fahrkarte(FahrkartePs),\n" +
                " CONSTRAINT fk_FKDruck_TarifzonePsVon FOREIGN KEY (TarifzonePsVon) REFERENCES Tarifzone(TarifzonePs),\n" +
                " CONSTRAINT fk_FKDruck_TarifzonePsNach FOREIGN KEY (TarifzonePsNach) REFERENCES Tarifzone(TarifzonePs)\n" +
                ")\n");
        // The PreisWeg columns are again left out of the column list. They are filled by their
        // defaults and then set explicitly by the update that follows.
        list.add("INSERT INTO FKDruck2 (FKDruckAPs, FKDruckGeraet, FKDruckZst, FKDruckLfdNr, FWPs, FGLfdNr, PreisstufePs, FKDruckPreisstufeBez, " +
                "FahrkartePs, FKDruckFahrkarteArt, FKDruckFahrkarteZusatz, FKDruckFahrkarteKurz, FKDruckFahrkarteSonder, FKDruckFahrkarteGueltigtext, " +
                "FKDruckFahrkartePreis, FKDruckFahrkarteIstZuschlag, TarifzonePsVon, TarifzonePsNach, TarifzoneTextVon, TarifzoneTextNach," +
                " FKDruckRichtung, VdvServerId)\n" +
                "SELECT FKDruckAPs, FKDruckGeraet, FKDruckZst, FKDruckLfdNr, FWPs, FGLfdNr, PreisstufePs, FKDruckPreisstufeBez, FahrkartePs, " +
                "FKDruckFahrkarteArt, FKDruckFahrkarteZusatz, FKDruckFahrkarteKurz, FKDruckFahrkarteSonder, FKDruckFahrkarteGueltigtext, " +
                "FKDruckFahrkartePreis, FKDruckFahrkarteIstZuschlag, TarifzonePsVon, TarifzonePsNach, TarifzoneTextVon, TarifzoneTextNach, " +
                "FKDruckRichtung, VdvServerId FROM FKDruck");
        list.add("UPDATE FKDruck2 SET PreisWegNr = 1, PreisWegText = '', PreisWegZonen = ''");
        list.addAll(dropOldAndRenameTmpTable("FKDruck", "FKDruck2"));

        list.add("CREATE TABLE Ortsteil2 ( \n" +
                "   OrtsteilPs integer,\n" +
                "   GemeindePs integer ,\n" +
                "   OrtsteilKurz TEXT,\n" +
                "   OrtsteilBez TEXT,\n" +
                "   OrtsteilNr integer,\n" +
                "   VdvServerId TEXT NOT NULL,\n" +
                "   PRIMARY KEY(OrtsteilPs, VdvServerId)\n" +
                "   CONSTRAINT fk_Ortsteil_Gemeinde FOREIGN KEY (GemeindePs) REFERENCES Gemeinde(GemeindePs)\n" +
                ")");
        // OrtsteilNr has no default and is not copied, so it would be NULL in every row. The
        // update on the next line sets it to 0 instead.
        list.add("INSERT INTO Ortsteil2 (OrtsteilPs, GemeindePs, OrtsteilKurz, OrtsteilBez, VdvServerId)\n" +
                "SELECT OrtsteilPs, GemeindePs, OrtsteilKurz, OrtsteilBez, VdvServerId FROM OrtsTeil");
        list.add("UPDATE Ortsteil2 SET OrtsteilNr=0");
        list.addAll(dropOldAndRenameTmpTable("OrtsTeil", "Ortsteil2"));

        list.add("DROP VIEW IF EXISTS viewTarifzone30");
        // Preis.* makes the view expose every column of the rebuilt Preis, including the new
        // PreisWeg columns. This is why the view is recreated only after the Preis replacement
        // above.
        list.add("CREATE VIEW viewTarifzone30 AS \r\n" +
                " SELECT ZoneEpoche.ZoneEpochePs, Tarifzone.Tarifzone AS ZoneVon, \n" +
                " \tTarifzone1.Tarifzone AS ZoneNach, Tarifzone.TarifzonePs AS ZoneVonPs, \n" +
                " \tTarifzone1.TarifzonePs AS ZoneNachPs, PreisStufe.PreisStufePs, PreisStufe.PreisStufeBez, PreisStufe.PreisStufePrio, Preis.*\n" +
                " FROM ZoneEpoche\n" +
                " \tINNER JOIN Tarifzone ON ZoneEpoche.ZoneEpochePs = Tarifzone.ZoneEpochePs AND ZoneEpoche.VdvServerId = Tarifzone.VdvServerId\n" +
                " \tINNER JOIN Preis ON Preis.TarifzonePsNach = Tarifzone1.TarifzonePs AND Preis.VdvServerId = Tarifzone1.VdvServerId\n" +
                " \tINNER JOIN Tarifzone AS Tarifzone1 ON Tarifzone.TarifzonePs = Preis.TarifzonePsVon AND Tarifzone.VdvServerId = Preis.VdvServerId\n" +
                " \tINNER JOIN PreisStufe ON Preis.PreisStufePs = PreisStufe.PreisStufePs AND Preis.VdvServerId = PreisStufe.VdvServerId");

        return list;
    }


    /**
     * Rebuilds FKDruck to add VerkaeuferNummer and then creates the Verkaeufer tables. The copy
     * selects the PreisWeg columns, so FKDruck must already have the layout introduced by the V227
     * step.
     */
    private List<String> sql_v266() {
        List<String> list = new ArrayList<>();

        list.add("CREATE TABLE FKDruck2 (\n" +
                "    FKDruckAPs  INTEGER NOT NULL,\n" +
                "    FKDruckGeraet TEXT NOT NULL,\n" +
                "    FKDruckZst TEXT NULL,\n" +
                "\tFKDruckLfdNr INTEGER NULL,\n" +
                "\tFWPs INTEGER NULL,\n" +
                "\tFGLfdNr INTEGER NULL,\n" +
                "\tPreisstufePs INTEGER NULL,\n" +
                "\tFKDruckPreisstufeBez TEXT NULL,\n" +
                "\tFahrkartePs INTEGER NULL,\n" +
                "\tFKDruckFahrkarteArt TEXT NULL,\n" +
                "\tFKDruckFahrkarteZusatz TEXT NULL,\n" +
                "\tFKDruckFahrkarteKurz TEXT NULL,\n" +
                "\tFKDruckFahrkarteSonder TEXT NULL,\n" +
                "\tFKDruckFahrkarteGueltigtext TEXT NULL,\n" +
                "\tFKDruckFahrkartePreis REAL NULL,\n" +
                "\tFKDruckFahrkarteIstZuschlag INTEGER NULL,\n" +
                "\tTarifzonePsVon INTEGER NULL,\n" +
                "\tTarifzonePsNach INTEGER NULL,\n" +
                "\tTarifzoneTextVon TEXT NULL,\n" +
                "\tTarifzoneTextNach TEXT NULL,\n" +
                "\tFKDruckRichtung TEXT NULL,\n" +
                "    VdvServerId TEXT NOT NULL,\n" +
                "    PreisWegNr INTEGER DEFAULT 1,\n" +
                "    PreisWegZonen TEXT DEFAULT '',\n" +
                "    PreisWegText TEXT DEFAULT '',\n" +
                "    VerkaeuferNummer LONG DEFAULT 0,\n" +
                " PRIMARY KEY(FKDruckAPs, VdvServerId),\n" +
                " CONSTRAINT fk_FKDruck_FW FOREIGN KEY (FWPs)\n" +
                "    REFERENCES FW(FWPs),\n" +
                " CONSTRAINT fk_FKDruck_PreisstufePs FOREIGN KEY (PreisstufePs)\n" +
                "    REFERENCES PreisStufe(PreisstufePs),\n" +
                " CONSTRAINT fk_FKDruck_FG FOREIGN KEY (FGLfdNr)\n" +
                "    REFERENCES FG(FGLfdNr),\n" +
                " CONSTRAINT fk_FKDruck_Fahrkarte FOREIGN KEY (FahrkartePs)\n" +
                "    REFERENCES Fahrkarte(FahrkartePs),\n" +
                " CONSTRAINT fk_FKDruck_TarifzonePsVon FOREIGN KEY (TarifzonePsVon)\n" +
                "    REFERENCES Tarifzone(TarifzonePs),\n" +
                " CONSTRAINT fk_FKDruck_TarifzonePsNach FOREIGN KEY (TarifzonePsNach)\n" +
                "    REFERENCES Tarifzone(TarifzonePs)\n" +
                ")\n");
        list.add("INSERT INTO FKDruck2 (\n" +
                "    FKDruckAPs,\n" +
                "    FKDruckGeraet,\n" +
                "    FKDruckZst,\n" +
                "    FKDruckLfdNr,\n" +
                "    FWPs,\n" +
                "    FGLfdNr,\n" +
                "    PreisstufePs,\n" +
                "    FKDruckPreisstufeBez,\n" +
                "    FahrkartePs,\n" +
                "    FKDruckFahrkarteArt,\n" +
                "    FKDruckFahrkarteZusatz,\n" +
                "    FKDruckFahrkarteKurz,\n" +
                "    FKDruckFahrkarteSonder,\n" +
                "    FKDruckFahrkarteGueltigtext,\n" +
                "    FKDruckFahrkartePreis,\n" +
                "    FKDruckFahrkarteIstZuschlag,\n" +
                "    TarifzonePsVon,\n" +
                "    TarifzonePsNach,\n" +
                "    TarifzoneTextVon,\n" +
                "    TarifzoneTextNach,\n" +
                "    FKDruckRichtung,\n" +
                "    VdvServerId,\n" +
                "    PreisWegNr,\n" +
                "    PreisWegZonen,\n" +
                "    PreisWegText\n" +
                ")\n" +
                "SELECT\n" +
                "    FKDruckAPs,\n" +
                "    FKDruckGeraet,\n" +
                "    FKDruckZst,\n" +
                "    FKDruckLfdNr,\n" +
                "    FWPs,\n" +
                "    FGLfdNr,\n" +
                "    PreisstufePs,\n" +
                "    FKDruckPreisstufeBez,\n" +
                "    FahrkartePs,\n" +
                "    FKDruckFahrkarteArt,\n" +
                "    FKDruckFahrkarteZusatz,\n" +
                "    FKDruckFahrkarteKurz,\n" +
                "    FKDruckFahrkarteSonder,\n" +
                "    FKDruckFahrkarteGueltigtext,\n" +
                "    FKDruckFahrkartePreis,\n" +
                "    FKDruckFahrkarteIstZuschlag,\n" +
                "    TarifzonePsVon,\n" +
                "    TarifzonePsNach,\n" +
                "    TarifzoneTextVon,\n" +
                "    TarifzoneTextNach,\n" +
                "    FKDruckRichtung,\n" +
                "    VdvServerId,\n" +
                "    PreisWegNr,\n" +
                "    PreisWegZonen,\n" +
                "    PreisWegText\n" +
                "FROM FKDruck\n");
        // The copy leaves VerkaeuferNummer out, so it already holds its DEFAULT 0. This update
        // sets the same 0 explicitly for every row.
        list.add("UPDATE FKDruck2 SET VerkaeuferNummer = 0");
        list.addAll(dropOldAndRenameTmpTable("FKDruck", "FKDruck2"));

        // The Verkaeufer tables are created only after the FKDruck swap, using the statements from
        // DatabaseCreateBefehle. The v318 step later copies rows out of the Verkaeufer table.
        list.add(DatabaseCreateBefehle.createTableVerkaeuferSQL());
        list.add(DatabaseCreateBefehle.createTableVerkaeuferAuthSQL());
        return list;
    }


    /**
     * Rebuilds Auftrag with the new UnternBez column. Every old column is copied except that one,
     * so UnternBez takes its DEFAULT '' in every row.
     */
    private List<String> sql_v315() {
        List<String> list = new ArrayList<>();

        list.add("CREATE TABLE Auftrag2 (\n" +
                "       AuftragPs INTEGER NOT NULL,\n" +
                "       AuftragBeginn TEXT NULL,\n" +
                "       AuftragEnde TEXT NULL,\n" +
                "       AuftragPers INTEGER NULL,\n" +
                "       FZPs INTEGER NULL,\n" +
                "       AuftragTaxameter REAL NULL,\n" +
                "       AuftragBesetztKm REAL NULL,\n" +
                "       AuftragTaxaEin REAL NULL,\n" +
                "       AuftragRueck TEXT NULL,\n" +
                "       AuftragStatus TEXT NULL,\n" +
                "       FahrtArt TEXT NULL,\n" +
                "       AuftragAbrNr INTEGER NULL,\n" +
                "       AuftragVersand TEXT NULL,\n" +
                "       AuftragZaehler INTEGER NULL,\n" +
                "       BezirkPs INTEGER NULL,\n" +
                "       AuftragSollKm INTEGER NULL,\n" +
                "       UnternAbrPs INTEGER NULL,\n" +
                "       AuftragDispoK REAL NULL,\n" +
                "       AuftragDispo TEXT NULL,\n" +
                "       AuftragUeberStatus TEXT DEFAULT '-' NOT NULL,\n" +
                "       AuftragUeberVersand TEXT NULL,\n" +
                "       VdvServerId TEXT NOT NULL,\n" +
                "       Auftragvon TEXT,\n" +
                "       Auftragnach TEXT,\n" +
                "       UnternBez TEXT DEFAULT '',\n" +
                "       PRIMARY KEY(AuftragPs, VdvServerId)\n" +
                "       )\n");
        // AuftragUeberStatus is copied as is, and the target column is NOT NULL. A NULL in the old
        // column would make this INSERT fail rather than fall back to '-'.
        list.add("INSERT INTO Auftrag2 (\n" +
                "        AuftragPs,\n" +
                "        AuftragBeginn,\n" +
                "        AuftragEnde,\n" +
                "        AuftragPers,\n" +
                "        FZPs,\n" +
                "        AuftragTaxameter,\n" +
                "        AuftragBesetztKm,\n" +
                "        AuftragTaxaEin,\n" +
                "        AuftragRueck,\n" +
                "        AuftragStatus,\n" +
                "        FahrtArt,\n" +
                "        AuftragAbrNr,\n" +
                "        AuftragVersand,\n" +
                "        AuftragZaehler,\n" +
                "        BezirkPs,\n" +
                "        AuftragSollKm,\n" +
                "        UnternAbrPs,\n" +
                "        AuftragDispoK,\n" +
                "        AuftragDispo,\n" +
                "        AuftragUeberStatus,\n" +
                "        AuftragUeberVersand,\n" +
                "        VdvServerId,\n" +
                "        Auftragvon,\n" +
                "        Auftragnach\n" +
                ")\n" +
                "SELECT\n" +
                "      AuftragPs,\n" +
                "      AuftragBeginn,\n" +
                "      AuftragEnde,\n" +
                "      AuftragPers,\n" +
                "      FZPs,\n" +
                "      AuftragTaxameter,\n" +
                "      AuftragBesetztKm,\n" +
                "      AuftragTaxaEin,\n" +
                "      AuftragRueck,\n" +
                "      AuftragStatus,\n" +
                "      FahrtArt,\n" +
                "      AuftragAbrNr,\n" +
                "      AuftragVersand,\n" +
                "      AuftragZaehler,\n" +
                "      BezirkPs,\n" +
                "      AuftragSollKm,\n" +
                "      UnternAbrPs,\n" +
                "      AuftragDispoK,\n" +
                "      AuftragDispo,\n" +
                "      AuftragUeberStatus,\n" +
                "      AuftragUeberVersand,\n" +
                "      VdvServerId,\n" +
                "      Auftragvon,\n" +
                "      Auftragnach\n" +
                "FROM Auftrag\n");
        list.addAll(dropOldAndRenameTmpTable("Auftrag", "Auftrag2"));

        return list;
    }

    /**
     * Rebuilds Verkaeufer to add VerkaeuferMusterLogin. The copy omits that column, so every
     * existing seller gets its DEFAULT 0.
     */
    private List<String> sql_v318() {
        List<String> list = new ArrayList<>();

        list.add("CREATE TABLE Verkaeufer2 (\n" +
                "    VerkaeuferPs LONG NOT NULL,\n" +
                "    VerkaeuferNummer LONG NOT NULL,\n" +
                "    VerkaeuferVorname TEXT NOT NULL,\n" +
                "    VerkaeuferName TEXT NOT NULL,\n" +
                "    VerkaeuferMusterLogin INTEGER NOT NULL DEFAULT 0,\n" +
                "    VdvServerID TEXT NOT NULL,\n" +
                "    PRIMARY KEY(VerkaeuferPs))\n");

        list.add("INSERT INTO Verkaeufer2 (\n" +
                "    VerkaeuferPs,\n" +
                "    VerkaeuferNummer,\n" +
                "    VerkaeuferVorname,\n" +
                "    VerkaeuferName,\n" +
                "    VdvServerID\n" +
                ")\n" +
                "SELECT\n" +
                "    VerkaeuferPs,\n" +
                "    VerkaeuferNummer,\n" +
                "    VerkaeuferVorname,\n" +
                "    VerkaeuferName,\n" +
                "    VdvServerID\n" +
                "FROM Verkaeufer\n");

        list.addAll(dropOldAndRenameTmpTable("Verkaeufer", "Verkaeufer2"));
        return list;
    }

    /**
     * Instance field instead of a method; getSql uses it only for databases at versions 67 through
     * 71. IF EXISTS keeps the step from failing when TarifVerbund is absent.
     */
    final String[] sql_V67 = new String[]{
            "DROP TABLE IF EXISTS TarifVerbund"
    };


}
