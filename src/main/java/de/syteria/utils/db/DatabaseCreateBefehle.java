/*
 * Builds the ordered list of SQL statements that sets up the local database schema from scratch. A
 * caller gets the whole list from getSqlBefehle and runs it in order. Most tables are dropped
 * first and then created, so running the list discards the existing rows of those tables and
 * rebuilds them empty. The exception is Bundesland, which is refilled with fixed rows. Some CREATE
 * statements come from DatabaseVersion110 and the two Verkaeufer helpers. The rest are inline
 * literals, followed by indexes and a price view that depend on tables created earlier in the same
 * list.
 */
package de.syteria.utils.db;

/**
 * Holds only static members, so callers use it without an instance.
 */
public final class DatabaseCreateBefehle {
    /**
     * The private constructor blocks instantiation, including by subclasses, since the class is
     * also final.
     */
    private DatabaseCreateBefehle() {}

    public static final int TABLE_COUNT = 36;

    public static String[] getSqlBefehle() {
        // The length matches the number of assignments below exactly: 96 statements fill slots 0
        // to 95. Adding a statement without raising this size throws
        // ArrayIndexOutOfBoundsException. Removing one leaves a trailing null that any caller
        // executing every element would pass to the database.
        String[] befehle = new String[96];

        // Tabellen aus DatabaseVersion110
        int indexVersion = 0;
        // indexVersion is a running cursor: each assignment writes the current slot and then
        // advances it. Array order is therefore execution order, and each DROP always sits
        // directly before the CREATE it clears the way for.
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Epoche";
        // One instance supplies several CREATE statements as strings. Their exact text is decided
        // there, and this method only places them in sequence.
        DatabaseVersion110 databaseVersion110 = new DatabaseVersion110();
        befehle[indexVersion++] = databaseVersion110.createEpoche();
        befehle[indexVersion++] = "DROP TABLE IF EXISTS HLinie";
        befehle[indexVersion++] = databaseVersion110.createHlinie();
        befehle[indexVersion++] = databaseVersion110.createLinie();
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Hpkt";
        befehle[indexVersion++] = databaseVersion110.createHpkt();

        // Bundesland
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Bundesland";
        // In SQLite a column declared exactly INTEGER PRIMARY KEY becomes the rowid alias, so the
        // explicit keys inserted below become the row ids.
        befehle[indexVersion++] = "CREATE TABLE Bundesland ( \n"
                + "	BundeslandPs INTEGER PRIMARY KEY, \n"
                + "	BundeslandKurz TEXT NULL, \n"
                + "	BundeslandBez TEXT NULL\n"
                + ")";
        // The fixed seed assigns keys 1 to 16 in alphabetical order of the full state name. For
        // example, Nordrhein-Westfalen gets key 10 with short form 'NRW'. Because the table was
        // just dropped, rerunning the list never produces duplicate-key failures here.
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (1, 'BW', 'Baden-Württemberg')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (2, 'BY', 'Bayern')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (3, 'BE', 'Berlin')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (4, 'BB', 'Brandenburg')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (5, 'HB', 'Bremen')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (6, 'HH', 'Hamburg')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (7, 'HE', 'Hessen')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (8, 'MV', 'Mecklenburg-Vorpommern')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (9, 'NDS', 'Niedersachsen')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (10, 'NRW', 'Nordrhein-Westfalen')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (11, 'RP', 'Rheinland-Pfalz')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (12, 'SL', 'Saarland')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (13, 'S', 'Sachsen')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (14, 'ST', 'Sachsen-Anhalt')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (15, 'SH', 'Schleswig-Holstein')";
        befehle[indexVersion++] = "INSERT INTO Bundesland VALUES (16, 'TH', 'Thüringen')";

        // SFFT
        befehle[indexVersion++] = databaseVersion110.createSFFT();

        // Gültigkeit
        befehle[indexVersion++] = databaseVersion110.createGueltig();

        // Bitfeld
        befehle[indexVersion++] = databaseVersion110.createBitfeld();

        // Kurs
        befehle[indexVersion++] = databaseVersion110.createKurs();

        // Fahrt
        befehle[indexVersion++] = databaseVersion110.createFahrt();

        // Tag
        befehle[indexVersion++] = databaseVersion110.createTag();

        // Auftrag
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Auftrag";
        // The primary key pairs AuftragPs with VdvServerId, so the same AuftragPs may exist once
        // per server. AuftragUeberStatus is NOT NULL with default '-', so an insert that omits it
        // stores '-' instead of failing. UnternBez defaults to an empty string.
        befehle[indexVersion++] = "CREATE TABLE Auftrag ( \n"
                + "	AuftragPs INTEGER NOT NULL, \n"
                + "	AuftragBeginn TEXT NULL, \n"
                + "	AuftragEnde TEXT NULL, \n"
                + "	AuftragPers INTEGER NULL, \n"
                + "	FZPs INTEGER NULL, \n"
                + "	AuftragTaxameter REAL NULL, \n"
                + "	AuftragBesetztKm REAL NULL, \n"
                + "	AuftragTaxaEin REAL NULL, \n"
                + "	AuftragRueck TEXT NULL, \n"
                + "	AuftragStatus TEXT NULL, \n"
                + "	FahrtArt TEXT NULL, \n"
                + "	AuftragAbrNr INTEGER NULL, \n"
                + "	AuftragVersand TEXT NULL, \n"
                + "	AuftragZaehler INTEGER NULL, \n"
                + "	BezirkPs INTEGER NULL, \n"
                + "	AuftragSollKm INTEGER NULL, \n"
                + "	UnternAbrPs INTEGER NULL, \n"
                + "	AuftragDispoK REAL NULL, \n"
                + "	AuftragDispo TEXT NULL, \n"
                + "	AuftragUeberStatus TEXT DEFAULT '-' NOT NULL, \n"
                + "	AuftragUeberVersand TEXT NULL,\n"
                + "	VdvServerId TEXT NOT NULL,\n"
                + "	Auftragvon TEXT,\n"
                + "	Auftragnach TEXT,\n"
                + " UnternBez TEXT DEFAULT '',\n"
                + " PRIMARY KEY(AuftragPs, VdvServerId))";

        // FW
        befehle[indexVersion++] = "DROP TABLE IF EXISTS FW";
        // Each row carries a mandatory AuftragPs that points to Auftrag. Like Auftrag, the key is
        // the pair (FWPs, VdvServerId), so equal FWPs values from different servers coexist. Many
        // of the from/to columns here receive single-column indexes at the end of the list.
        befehle[indexVersion++] = "CREATE TABLE FW ( \n"
                + "	FWPs INTEGER NOT NULL, \n"
                + "	FWNr INTEGER NULL, \n"
                + "	LinieNr TEXT NULL, \n"
                + "	HpktBezVon TEXT NULL, \n"
                + "	FWAb TEXT NULL, \n"
                + "	AbHstNr INTEGER NULL, \n"
                + "	AbGemeindePs INTEGER NULL, \n"
                + "	AbKurs INTEGER NULL, \n"
                + "	AnHstNr INTEGER NULL, \n"
                + "	AnGemeindePs INTEGER NULL, \n"
                + "	HpktBezNach TEXT NULL, \n"
                + "	FWAn TEXT NULL, \n"
                + "	AnKurs INTEGER NULL, \n"
                + "	FWDispo TEXT NULL, \n"
                + "	FWGast TEXT NULL, \n"
                + "	FWBem TEXT NULL, \n"
                + "	AuftragPs INTEGER NOT NULL, \n"
                + "	FWStatus TEXT NULL, \n"
                + "	FWRechner TEXT NULL, \n"
                + "	FWTelefon TEXT NULL, \n"
                + "	FWBuchZeit TEXT NULL, \n"
                + "	FahrtArt TEXT NULL, \n"
                + "	BezirkPs INTEGER NULL, \n"
                + "	FWPsUmstieg INTEGER NULL, \n"
                + "	FahrtPs INTEGER NULL,\n"
                + "	FWFlag INTEGER NULL, \n"
                + "	FWZubringerText TEXT NULL, \n"
                + "	FWAbbringerText TEXT NULL,\n"
                + " VdvServerId TEXT NOT NULL,\n"
                + " PRIMARY KEY(FWPs, VdvServerId),\n"
                + "	CONSTRAINT fk_FW_Autrag FOREIGN KEY (AuftragPs) REFERENCES Auftrag(AuftragPs)\n"
                + ")";

        // FG
        befehle[indexVersion++] = "DROP TABLE IF EXISTS FG";
        // Unlike most tables in this list, the primary key is (FWPs, FGlfdNr) without VdvServerId.
        // A second row with the same pair is rejected even when its VdvServerId differs.
        // VdvServerId itself is still required.
        befehle[indexVersion++] = "CREATE TABLE FG (\n"
                + "	FWPs INTEGER NOT NULL,\n"
                + "	FGlfdNr INTEGER NULL,\n"
                + "	FGPersOrig INTEGER NULL,\n"
                + "	FGPersAnz INTEGER NULL,\n"
                + "	FGGruppe TEXT NULL,\n"
                + "	FGGepaeck TEXT NULL,\n"
                + "	FGTarifPreis REAL NULL,\n"
                + "	FGPreisRueck REAL NULL,\n"
                + "	PreisstufePsOrig INTEGER NULL,\n"
                + "	PreisstufePs INTEGER NULL,\n"
                + "	FahrkartePsOrig INTEGER NULL,\n"
                + "	FahrkartePs INTEGER NULL,\n"
                + "	ZuschlagPsOrig INTEGER NULL,\n"
                + "	ZuschlagPs INTEGER NULL,\n"
                + "	ZuschlagPreisOrig REAL NULL,\n"
                + "	ZuschlagPreis REAL NULL,\n"
                + "	FGTarifZoneBezVon TEXT NULL, \n"
                + "	FGTarifZoneBezNach TEXT NULL,\n"
                + " VdvServerId TEXT NOT NULL,\n"
                + "	CONSTRAINT pk_FG PRIMARY KEY (FWPs, FGlfdNr), \n"
                + "	CONSTRAINT FK_FG_FW FOREIGN KEY (FWPs) REFERENCES FW (FWPs)\n"
                + ")";

        // FKDruck
        befehle[indexVersion++] = "DROP TABLE IF EXISTS FKDruck";
        // The PreisWegNr, PreisWegZonen and PreisWegText columns use the same names and defaults
        // as the Preis table further down (1, empty, empty). A row inserted without them gets
        // those values. VerkaeuferNummer defaults to 0 when omitted.
        befehle[indexVersion++] = "CREATE TABLE FKDruck ( \n"
                + "	FKDruckAPs  INTEGER NOT NULL, \n"
                + "	FKDruckGeraet TEXT NOT NULL, \n"
                + "	FKDruckZst TEXT NULL, \n"
                + "	FKDruckLfdNr INTEGER NULL, \n"
                + "	FWPs INTEGER NULL, \n"
                + "	FGLfdNr INTEGER NULL, \n"
                + "	PreisstufePs INTEGER NULL, \n"
                + "	FKDruckPreisstufeBez TEXT NULL, \n"
                + "	FahrkartePs INTEGER NULL, \n"
                + "	FKDruckFahrkarteArt TEXT NULL, \n"
                + "	FKDruckFahrkarteZusatz TEXT NULL, \n"
                + "	FKDruckFahrkarteKurz TEXT NULL, \n"
                + "	FKDruckFahrkarteSonder TEXT NULL, \n"
                + "	FKDruckFahrkarteGueltigtext TEXT NULL, \n"
                + "	FKDruckFahrkartePreis REAL NULL, \n"
                + "	FKDruckFahrkarteIstZuschlag INTEGER NULL, \n"
                + "	TarifzonePsVon INTEGER NULL, \n"
                + "	TarifzonePsNach INTEGER NULL, \n"
                + "	TarifzoneTextVon TEXT NULL, \n"
                + "	TarifzoneTextNach TEXT NULL, \n"
                + "	FKDruckRichtung TEXT NULL, \n"
                + " VdvServerId TEXT NOT NULL,\n"
                + " PreisWegNr INTEGER DEFAULT 1,\n"
                + " PreisWegZonen TEXT DEFAULT '',\n"
                + " PreisWegText TEXT DEFAULT '',\n"
                + " VerkaeuferNummer LONG DEFAULT 0,\n"
                + " PRIMARY KEY(FKDruckAPs, VdvServerId),\n"
                + "	CONSTRAINT fk_FKDruck_FW FOREIGN KEY (FWPs) REFERENCES FW(FWPs),\n"
                + "	CONSTRAINT fk_FKDruck_PreisstufePs FOREIGN KEY (PreisstufePs) REFERENCES PreisStufe(PreisstufePs),\n"
                + "	CONSTRAINT fk_FKDruck_FG FOREIGN KEY (FGLfdNr) REFERENCES FG(FGLfdNr),\n"
                + "	CONSTRAINT fk_FKDruck_Fahrkarte FOREIGN KEY (FahrkartePs) REFERENCES Fahrkarte(FahrkartePs),\n"
                + " CONSTRAINT fk_FKDruck_TarifzonePsVon FOREIGN KEY (TarifzonePsVon) REFERENCES Tarifzone(TarifzonePs),\n"
                + " CONSTRAINT fk_FKDruck_TarifzonePsNach FOREIGN KEY (TarifzonePsNach) REFERENCES Tarifzone(TarifzonePs)\n"
                + ")\n";

        // Comes from the public helper below, which other code can also call on its own to get
        // just this statement. Verkaeufer must exist before VerkaeuferAuth, whose foreign key
        // names it.
        befehle[indexVersion++] = createTableVerkaeuferSQL();

        befehle[indexVersion++] = createTableVerkaeuferAuthSQL();


        befehle[indexVersion++] = "DROP TABLE IF EXISTS Fahrkarte";
        // The key includes TarifEpochePs, so one FahrkartePs can appear once per tariff epoch and
        // server.
        befehle[indexVersion++] = "CREATE TABLE Fahrkarte ( \n"
                + "	FahrkartePs  INTEGER NOT NULL, \n"
                + "	FahrkarteArt TEXT NULL, \n"
                + "	FahrkarteIstZuschlag INTEGER NULL, \n"
                + "	TarifEpochePs INTEGER NULL, \n"
                + "	FahrkarteFWB TEXT NULL, \n"
                + " VdvServerId TEXT NOT NULL,\n"
                + "	FahrkarteKurz TEXT NULL, \n"
                + "	FahrkarteZusatz TEXT NULL, \n"
                + "	FahrkarteSonder TEXT NULL, \n"
                + "	FahrkarteInternet TEXT NULL, \n"
                + "	FahrkarteGueltig INTEGER NULL, \n"
                + "	FahrkarteZst TEXT NULL,\n"
                + " PRIMARY KEY(FahrkartePs, TarifEpochePs, VdvServerId),\n"
                + "	CONSTRAINT fk_Fahrkarte_TarifEpoche FOREIGN KEY (TarifEpochePs) REFERENCES TarifEpoche(TarifEpochePs)	\n"
                + ")";

        befehle[indexVersion++] = "DROP TABLE IF EXISTS TarifEpoche";
        // Epoch boundaries TarifEpocheVon and TarifEpocheBis are stored as TEXT, so any ordering
        // or range test on them compares strings.
        befehle[indexVersion++] = "CREATE TABLE TarifEpoche ( \n"
                + "	TarifEpochePs  INTEGER NOT NULL, \n"
                + "	TarifEpocheVon TEXT NULL, \n"
                + "	TarifEpocheBis TEXT NULL, \n"
                + " VdvServerId TEXT NOT NULL,\n"
                + "	TarifEpocheZst TEXT NULL,\n"
                + " PRIMARY KEY(TarifEpochePs, VdvServerId)\n"
                + ")";

        // Fahrzeug
        befehle[indexVersion++] = "DROP TABLE IF EXISTS FZ";
        // FZNr, FZBez, FZStatus, FZFrei and FZKapaz are NOT NULL without defaults, so every insert
        // must supply them. HstPs falls back to -1 when omitted.
        befehle[indexVersion++] = "CREATE TABLE FZ ( \n"
                + "	FZPs INTEGER NOT NULL, \n"
                + "	FZNr INTEGER NOT NULL, \n"
                + "	FZBez TEXT NOT NULL, \n"
                + "	FZTypPs INTEGER,\n"
                + "	UnternPs INTEGER, \n"
                + "	FZStatus TEXT NOT NULL, \n"
                + "	FZFrei TEXT NOT NULL, \n"
                + "	MitglPs INTEGER NULL, \n"
                + "	FahrtPs INTEGER NULL, \n"
                + "	FZSwStand TEXT NULL, \n"
                + "	FZGeraeteID TEXT NULL, \n"
                + "	FZKapaz INTEGER NOT NULL, \n"
                + " VdvServerId TEXT NOT NULL,\n"
                + "	HstPs INTEGER DEFAULT (-1),\n"
                + " PRIMARY KEY(FZPs, VdvServerId)\n"
                + ")";

        // GpsTrack
        befehle[indexVersion++] = "DROP TABLE IF EXISTS GpsTrack";
        // AUTOINCREMENT makes SQLite hand out ever-increasing keys that are not reused after
        // deletes, as long as the table is not dropped. Running this list drops it, which restarts
        // the sequence.
        befehle[indexVersion++] = "CREATE TABLE GpsTrack ( \n"
                + "	GpsTrackAPs INTEGER PRIMARY KEY AUTOINCREMENT, \n"
                + "	GpsTrackGeraeteID TEXT NOT NULL, \n"
                + "	GpsTrackZeit TEXT NOT NULL, \n"
                + "	GpsTrackLaenge REAL NULL, \n"
                + "	GpsTrackBreite REAL NULL, \n"
                + "	GpsTrackStatus INTEGER NULL\n"
                + ")";

        // Init
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Init";
        // BezirkPs and UnternPs default to 0, so a setting can be stored without either. InitArg,
        // InitWert and VdvServerId must always be given.
        befehle[indexVersion++] = "CREATE TABLE Init ( \n"
                + "	InitAPs INTEGER PRIMARY KEY, \n"
                + "	BezirkPs INTEGER NOT NULL DEFAULT 0, \n"
                + "	UnternPs INTEGER NOT NULL DEFAULT 0, \n"
                + "	InitArg TEXT NOT NULL, \n"
                + "	InitWert TEXT NOT NULL, \n"
                + " VdvServerId TEXT NOT NULL,\n"
                + "	InitZst TEXT NULL\n"
                + ")";

        // PreisStufe
        befehle[indexVersion++] = "DROP TABLE IF EXISTS PreisStufe";
        // The text default '1' is stored as the integer 1 under SQLite's INTEGER affinity for this
        // column. Because the key is composite, PreisStufePs is not a rowid alias and can be null
        // unless supplied.
        befehle[indexVersion++] = "CREATE TABLE PreisStufe ( \n"
                + "	PreisStufePs integer, \n"
                + " VdvServerId TEXT NOT NULL,\n"
                + "	PreisStufeBez TEXT NULL,\n"
                + " PreisStufePrio integer Default '1', \n"
                + " PRIMARY KEY(PreisStufePs, VdvServerId)\n"
                + ")";

        // Protokoll
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Protokoll";
        // Logging table with an AUTOINCREMENT key. Unlike most tables here, VdvServerId is
        // optional and defaults to an empty string. AuftragPs defaults to 0 when an entry belongs
        // to no order.
        befehle[indexVersion++] = "CREATE TABLE Protokoll (\n"
                + "	ProtAPs INTEGER PRIMARY KEY AUTOINCREMENT , \n"
                + "	ProtPlatz TEXT, \n"
                + "	ProtDatum TEXT, \n"
                + "	ProtKenn TEXT, \n"
                + "	AuftragPs INTEGER NOT NULL DEFAULT 0, \n"
                + "	ProtText TEXT, \n"
                + "	ProtProg TEXT, \n"
                + "	ProtStartStop TEXT, \n"
                + "	ProtDevice TEXT, \n"
                + " VdvServerId TEXT DEFAULT '',\n"
                + "	ProtTyp TEXT, \n"
                + "	ProtStufe TEXT, \n"
                + "	ProtKlasse TEXT, \n"
                + "	ProtSub TEXT\n"
                + ")";

        // VDVAbo
        befehle[indexVersion++] = "DROP TABLE IF EXISTS VDVAbo";
        // VDVAboAPs is declared INTEGER PRIMARY KEY, so SQLite assigns the next rowid when an
        // insert leaves it out. All other columns may be null.
        befehle[indexVersion++] = "CREATE TABLE VDVAbo ( \n"
                + "	VDVAboAPs INTEGER PRIMARY KEY, \n"
                + "	VDVDienstKennung TEXT NULL, \n"
                + "	VDVAboID INTEGER NULL, \n"
                + "	VDVAboKonsument TEXT NULL, \n"
                + "	VDVAboServer TEXT NULL, \n"
                + "	VDVAboStartZst TEXT NULL, \n"
                + "	VDVAboVerfallZst TEXT NULL\n"
                + ")";

        // VDVHost
        befehle[indexVersion++] = "DROP TABLE IF EXISTS VDVHost";
        // Declares no primary key or unique constraint, so several rows with the same
        // VDVHostKennung can be stored.
        befehle[indexVersion++] = "CREATE TABLE VDVHost ( \n"
                + "	VDVHostKennung TEXT NOT NULL, \n"
                + "	VDVHostBez TEXT NULL,\n"
                + "	VDVHostGesperrt INTEGER NULL, \n"
                + "	VDVHostKat INTEGER NULL, \n"
                + "	VDVHost TEXT NULL, \n"
                + "	VDVHostPort INTEGER NULL, \n"
                + "	VDVHostZstDS TEXT NULL\n"
                + ")";

        befehle[indexVersion++] = "DROP TABLE IF EXISTS Ausf";
        // Coordinate columns are TEXT rather than REAL, so readers must parse them. The passenger
        // counts AusfPersEin and AusfPersAus start at 0 when omitted.
        befehle[indexVersion++] = "CREATE TABLE Ausf\n"
                + "(\n"
                + "   AusfAPs integer NOT NULL,\n"
                + "   TagPs integer,\n"
                + "   VdvServerId TEXT NOT NULL,\n"
                + "   AusfZeit TEXT,\n"
                + "   AusfAnz TEXT,\n"
                + "   AusfUArt TEXT,\n"
                + "   AusfErhalten TEXT,\n"
                + "   AusfAbfahrt TEXT,\n"
                + "   AusfAnkunft TEXT,\n"
                + "   AusfAbfahrtLaenge TEXT,\n"
                + "   AusfAbfahrtBreite TEXT,\n"
                + "   AusfAnkunftLaenge TEXT,\n"
                + "   AusfAnkunftBreite TEXT,\n"
                + "   AusfGesendet integer,\n"
                + "   HpktPs integer,\n"
                + "   AusfLaenge TEXT,\n"
                + "   AusfBreite TEXT,\n"
                + "   AusfPersEin INTEGER DEFAULT 0,\n"
                + "   AusfPersAus INTEGER DEFAULT 0,\n"
                + "   PRIMARY KEY(AusfAPs, VdvServerId)\n"
                + ")";
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Gemeinde";
        // Keyed by (GemeindePs, VdvServerId); BezirkPs is a plain integer with no declared
        // reference.
        befehle[indexVersion++] = "CREATE TABLE Gemeinde\n"
                + "(\n"
                + "   GemeindePs integer,\n"
                + "   GemeindeBez TEXT,\n"
                + "   GemeindeKurz TEXT,\n"
                + "   GemeindeGKZ integer,\n"
                + "   VdvServerId TEXT NOT NULL,\n"
                + "   BezirkPs integer,\n"
                + "   PRIMARY KEY(GemeindePs, VdvServerId)\n"
                + ")";
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Hst";
        // Stops are keyed per server. HstBreite and HstLaenge hold coordinates as TEXT, and HstNr
        // gets its own index at the end of the list.
        befehle[indexVersion++] = "CREATE TABLE Hst\n"
                + "(\n"
                + "   HstPs integer,\n"
                + "   HstNr integer,\n"
                + "   HstKurz TEXT,\n"
                + "   HstBez TEXT,\n"
                + "   HstRechts TEXT,\n"
                + "   HstHoch TEXT,\n"
                + "   HstGueltig integer,\n"
                + "   KorridorPs integer,\n"
                + "   GemeindePs integer,\n"
                + "   HstUmstieg integer,\n"
                + "   HstFunk integer,\n"
                + "   HstAnzeige TEXT,\n"
                + "   HstBreite TEXT,\n"
                + "   HstLaenge TEXT,\n"
                + "   HstZst TEXT,\n"
                + "   VdvServerId TEXT NOT NULL,\n"
                + "   OrtsteilPs integer,\n"
                + "   PRIMARY KEY(HstPs, VdvServerId)\n"
                + ")";
        befehle[indexVersion++] = "DROP TABLE IF EXISTS ZoneEpoche";
        // Zone epochs are keyed per server, with their validity bounds stored as TEXT like
        // TarifEpoche.
        befehle[indexVersion++] = "CREATE TABLE ZoneEpoche\n"
                + "(\n"
                + "   ZoneEpochePs integer,\n"
                + "   ZoneEpocheVon TEXT,\n"
                + "   ZoneEpocheBis TEXT,\n"
                + "   VdvServerId TEXT NOT NULL,\n"
                + "   ZoneEpocheZst TEXT,\n"
                + "   PRIMARY KEY(ZoneEpochePs, VdvServerId)\n"
                + ")";
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Tarifzone";
        // The key (TarifzonePs, ZoneEpochePs, VdvServerId) lets one zone key recur in several zone
        // epochs. The view at the end joins this table twice, once for the origin zone and once
        // for the destination zone.
        befehle[indexVersion++] = "CREATE TABLE Tarifzone\n"
                + "(\n"
                + "   TarifzonePs integer,\n"
                + "   Tarifzone integer,\n"
                + "   TarifzoneText TEXT,\n"
                + "   ZoneEpochePs integer,\n"
                + "   TarifzoneZst	Text,\n"
                + "   VdvServerId TEXT NOT NULL,\n"
                + "   PRIMARY KEY(TarifzonePs, ZoneEpochePs, VdvServerId)\n"
                + "   FOREIGN KEY(ZoneEpochePs) REFERENCES ZoneEpoche(ZoneEpochePs))";
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Tarif";
        // Links a price level and a ticket to a price under one tariff branch. Both links are
        // plain integer columns with no declared references.
        befehle[indexVersion++] = "CREATE TABLE Tarif\n"
                + "(\n"
                + "   TarifPs integer,\n"
                + "   TarifZweig TEXT,\n"
                + "   PreisStufePs integer,\n"
                + "   FahrkartePs integer,\n"
                + "   TarifPreis	REAL,\n"
                + "   VdvServerId TEXT NOT NULL,\n"
                + "   TarifZst	Text,\n"
                + "   PRIMARY KEY(TarifPs, VdvServerId)\n"
                + ")";
        befehle[indexVersion++] = "DROP TABLE IF EXISTS HstZone";
        // Maps stops to tariff zones per zone epoch and tariff branch. The key includes
        // ZoneEpochePs, so one HstZonePs can exist in several epochs.
        befehle[indexVersion++] = "CREATE TABLE HstZone\n"
                + "(\n"
                + "   HstZonePs integer,\n"
                + "   ZoneEpochePs integer,\n"
                + "   TarifZonePs integer,\n"
                + "   HstPs integer,\n"
                + "   VdvServerId TEXT NOT NULL,\n"
                + "   HstZoneTarifZweig TEXT,\n"
                + "   PRIMARY KEY(HstZonePs, ZoneEpochePs, VdvServerId)\n"
                + ")";
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Ortsteil";
        // Each district row references its municipality through GemeindePs. The key is composite
        // with VdvServerId, like Gemeinde's own key.
        befehle[indexVersion++] = "CREATE TABLE Ortsteil\n"
                + "(\n"
                + "   OrtsteilPs integer,\n"
                + "   GemeindePs integer ,\n"
                + "   OrtsteilKurz TEXT,\n"
                + "   OrtsteilBez TEXT,\n"
                + "   OrtsteilNr integer,\n"
                + "   VdvServerId TEXT NOT NULL,\n"
                + "   PRIMARY KEY(OrtsteilPs, VdvServerId)\n"
                + "   CONSTRAINT fk_Ortsteil_Gemeinde FOREIGN KEY (GemeindePs) REFERENCES Gemeinde(GemeindePs)\n"
                + ")";
        befehle[indexVersion++] = "DROP TABLE IF EXISTS Preis";
        // Prices are keyed per zone epoch and server. Origin zone, destination zone and price
        // level are referenced separately, which is what the view below joins on. The PreisWeg
        // columns default to 1 and empty strings, matching the copies stored in FKDruck.
        befehle[indexVersion++] = "CREATE TABLE Preis\n"
                + "(\n"
                + "   PreisPs integer,\n"
                + "   TarifzonePsVon integer,\n"
                + "   TarifzonePsNach integer,\n"
                + "   ZoneEpochePs integer,\n"
                + "   PreisStufePs integer,\n"
                + "   PreisZst TEXT,\n"
                + "   VdvServerId TEXT NOT NULL,\n"
                + "   PreisWegNr integer DEFAULT 1,\n"
                + "   PreisWegText TEXT DEFAULT '',\n"
                + "   PreisWegZonen TEXT DEFAULT '',\n"
                + "   PRIMARY KEY(PreisPs, ZoneEpochePs, VdvServerId)\n"
                + "   FOREIGN KEY(TarifzonePsVon) REFERENCES Tarifzone(TarifzonePs), "
                + "   FOREIGN KEY(TarifzonePsNach) REFERENCES Tarifzone(TarifzonePs),"
                + "   FOREIGN KEY(ZoneEpochePs) REFERENCES ZoneEpoche(ZoneEpochePs),"
                + "   CONSTRAINT fk_Preis_PreisstufePs FOREIGN KEY (PreisStufePs) REFERENCES PreisStufe(PreisStufePs))";
        
        // Both tracking columns are plain integers with no foreign key to Protokoll or GpsTrack.
        // LetzteSendungAps is the rowid alias and is assigned automatically when omitted.
        befehle[indexVersion++] = "CREATE TABLE LetzteSendung("
                + "	LetzteSendungAps INTEGER PRIMARY KEY,"
                + "	VdvServerId Text,"
                + "	LetzteSendungProtAps integer,"
                + "	LetzteSendungGpsTrackAPs integer)";

        // Indizes
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_Hst_HstNr ON Hst (HstNr)";
        // The indexes use IF NOT EXISTS, so rerunning them cannot fail on an existing name.
        // Dropping a table above also removes its indexes, so they are rebuilt here on the new
        // tables.
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_Auftrag_FzPs ON Auftrag (FZPs)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_FWNr ON FW (FWNr)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_HpktBezVon ON FW (HpktBezVon)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_HpktBezNach ON FW (HpktBezNach)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_FWAb ON FW (FWAb)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_AbHstNr ON FW (AbHstNr)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_AbGemeindePs ON FW (AbGemeindePs)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_AbKurs ON FW (AbKurs)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_AnHstNr ON FW (AnHstNr)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_AnGemeindePs ON FW (AnGemeindePs)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_FWAn ON FW (FWAn)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FW_AnKurs ON FW (AnKurs)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FG_PreisstufePs ON FG (PreisstufePs)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FG_FahrkartePs ON FG (FahrkartePs)";
        befehle[indexVersion++] = "CREATE INDEX IF NOT EXISTS index_FG_ZuschlagPs ON FG (ZuschlagPs)";

        
        //views
        
        befehle[indexVersion++] = "DROP VIEW IF EXISTS viewTarifzone30";
        // The view pairs each Preis row with its origin and destination Tarifzone and its
        // PreisStufe. Every join also matches VdvServerId, so rows from different servers are
        // never combined. The zone numbers are exposed as ZoneVon and ZoneNach, next to all Preis
        // columns. The DROP just before is needed because CREATE VIEW without IF NOT EXISTS fails
        // when the view exists.
        befehle[indexVersion++] = "CREATE VIEW viewTarifzone30 AS \r\n"
            + " SELECT ZoneEpoche.ZoneEpochePs, Tarifzone.Tarifzone AS ZoneVon, \n"
            + " 	Tarifzone1.Tarifzone AS ZoneNach, Tarifzone.TarifzonePs AS ZoneVonPs, \n"
            + " 	Tarifzone1.TarifzonePs AS ZoneNachPs, PreisStufe.PreisStufePs, PreisStufe.PreisStufeBez, PreisStufe.PreisStufePrio, Preis.*\n"
            + " FROM ZoneEpoche\n"
            + " 	INNER JOIN Tarifzone ON ZoneEpoche.ZoneEpochePs = Tarifzone.ZoneEpochePs AND ZoneEpoche.VdvServerId = Tarifzone.VdvServerId\n"
            + " 	INNER JOIN Preis ON Preis.TarifzonePsNach = Tarifzone1.TarifzonePs AND Preis.VdvServerId = Tarifzone1.VdvServerId\n"
            + " 	INNER JOIN Tarifzone AS Tarifzone1 ON Tarifzone.TarifzonePs = Preis.TarifzonePsVon AND Tarifzone.VdvServerId = Preis.VdvServerId\n"
            + " 	INNER JOIN PreisStufe ON Preis.PreisStufePs = PreisStufe.PreisStufePs AND Preis.VdvServerId = PreisStufe.VdvServerId";

        // Each call allocates a new array, so a caller may change its copy without affecting later
        // calls.
        return befehle;
    }
    
    /**
     * VerkaeuferPs is declared LONG, not INTEGER, so it is not a rowid alias and must be supplied.
     * The key names VerkaeuferPS, which matches the column because SQLite identifiers ignore case.
     */
    public static String createTableVerkaeuferSQL() {
        return "CREATE TABLE Verkaeufer ("
                + "\n    VerkaeuferPs LONG NOT NULL,"
                + "\n    VerkaeuferNummer LONG NOT NULL,"
                + "\n    VerkaeuferVorname TEXT NOT NULL,"
                + "\n    VerkaeuferName TEXT NOT NULL,"
                + "\n    VerkaeuferMusterLogin INTEGER NOT NULL,"
                + "\n    VdvServerID TEXT NOT NULL,"
                + "\nPRIMARY KEY(VerkaeuferPS))\n";
    }
    
    /**
     * Each sign-in record points to a seller through VerkaeuferPs, so Verkaeufer has to be created
     * first, as getSqlBefehle does. Both timestamp columns default to the same fixed text, so a
     * row inserted without them gets identical values for both.
     */
    public static String createTableVerkaeuferAuthSQL() {
        return "CREATE TABLE VerkaeuferAuth ("
                + "\n    VerkaeuferAuthAPs LONG NOT NULL,"
                + "\n    VerkaeuferPs LONG NOT NULL,"
                + "\n    VerkaeuferAuthAnm TEXT DEFAULT '1980-01-01 00:00:00',"
                + "\n    VerkaeuferAuthAbm TEXT DEFAULT '1980-01-01 00:00:00',"
                + "\n    VdvServerID TEXT NOT NULL,"
                + "\nPRIMARY KEY(VerkaeuferAuthAPs),"
                + "\nFOREIGN KEY(VerkaeuferPs) REFERENCES Verkaeufer(VerkaeuferPs))\n";
    }
}
