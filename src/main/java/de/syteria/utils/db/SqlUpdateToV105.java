/*
 * Produces the ordered list of SQL statements that moves a database to a schema where most data
 * tables carry a VdvServerId column. sql_V105 joins together the output of one helper per table,
 * and most helpers follow the same pattern. Each creates a copy table with VdvServerId in its
 * primary key, fills it with INSERT ... SELECT, then appends the statements from
 * dropOldAndRenameTmpTable. Most copies stamp every row with the constructor's id through vdvLine,
 * while FW, FG and FKDruck take the id from the parent row they join. Because of that, those
 * helpers must run in the order sql_V105 calls them. None of these methods touches a database;
 * they only return statement text for the caller to run in list order.
 */
package de.syteria.utils.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gets dropOldAndRenameTmpTable from its superclass, since this class does not declare it. Each
 * instance is bound to one server id and yields the same statements on every call.
 */
public class SqlUpdateToV105 extends AbstractDatabaseVersions {

	/**
	 * Server id written into VdvServerId for every row copied through vdvLine and for the Init
	 * rows. It is only read through escapedVdvServer, so any quote in it is doubled before it
	 * reaches SQL text.
	 */
	final String vdvServer;

	/**
	 * The argument is not checked. A null id reaches escapedVdvServer, where String.valueOf turns
	 * it into the text null rather than failing.
	 */
	public SqlUpdateToV105(String vdvServer) {
		this.vdvServer = vdvServer;
	}

	/**
	 * Builds the statements that add the VdvServerId column to the tables.
	 * 
	 * @return the SQL statements in execution order
	 */
	public List<String> sql_V105() {
		List<String> sqlUpdates = new ArrayList<String>();
		// These four DROP TABLE IF EXISTS statements do nothing when the table is absent, so this
		// step succeeds whether or not the tables are still there.
		sqlUpdates.add("DROP TABLE IF EXISTS Epoche");
		sqlUpdates.add("DROP TABLE IF EXISTS HLinie");
		sqlUpdates.add("DROP TABLE IF EXISTS Hpkt");
		sqlUpdates.add("DROP TABLE IF EXISTS TarifVerbund");

		// Auftrag must be rebuilt before FW, FW before FG, and FG before FKDruck. Each of those
		// copies reads VdvServerId from the table rebuilt just before it, and that column exists
		// only once the earlier rebuild has run.
		sqlUpdates.addAll(generateAuftragWithVDV());
		sqlUpdates.addAll(generateFwWithVDV());
		sqlUpdates.addAll(generateFgWithVDV());
		sqlUpdates.addAll(generateFkDruckWithVDV());
		// From here on, each copy statement reads only its own old table and fills VdvServerId
		// with the constructor's id, so none depends on another copy having run.
		sqlUpdates.addAll(gernerateFahrkarteWithVDV());
		sqlUpdates.addAll(generateTarifEpocheWithVDV());
		sqlUpdates.addAll(generateFzWithVdv());
		sqlUpdates.addAll(changeInitForVdv());
		sqlUpdates.addAll(generatePreisstufeWithVdv());
		sqlUpdates.addAll(generateProtoWithVdv());
		sqlUpdates.addAll(generateAusFWithVdv());
		sqlUpdates.addAll(generateGemeindeWithVdv());
		sqlUpdates.addAll(generateHstWithVdv());
		sqlUpdates.addAll(generateZoneEpocheWithVdv());
		sqlUpdates.addAll(generateTarifZoneWithVdv());
		sqlUpdates.addAll(generateTarifWithVdv());
		sqlUpdates.addAll(generateHstZoneWithVdv());
		sqlUpdates.addAll(generateOrtsteilWithVdv());
		sqlUpdates.addAll(generatePreisWithVdv());

		// Created without IF NOT EXISTS, so this statement expects that no LetzteSendung table
		// exists yet.
		sqlUpdates.add("CREATE TABLE LetzteSendung(	LetzteSendungAps INTEGER PRIMARY KEY,	VdvServerId Text,"
				+ "	LetzteSendungProtAps integer,"
				+ "	LetzteSendungGpsTrackAPs integer)");

		// The view is rebuilt last because its joins compare VdvServerId across ZoneEpoche,
		// Tarifzone, Preis and PreisStufe. Those tables only have that column after their rebuilds
		// above. The plain DROP VIEW expects the view to exist, and it must precede CREATE VIEW
		// because a view name cannot be created twice.
		sqlUpdates.add("DROP VIEW viewTarifzone30");
		sqlUpdates
				.add("CREATE VIEW viewTarifzone30 AS \r\n"
						+ " SELECT ZoneEpoche.ZoneEpochePs, Tarifzone.Tarifzone AS ZoneVon, \n \t"
						+ "Tarifzone1.Tarifzone AS ZoneNach, Tarifzone.TarifzonePs AS ZoneVonPs, \n \t"
						+ "Tarifzone1.TarifzonePs AS ZoneNachPs, PreisStufe.PreisStufePs, PreisStufe.PreisStufeBez, Preis.VdvServerId\n"
						+ " FROM ZoneEpoche\n"
						+ " \tINNER JOIN Tarifzone ON ZoneEpoche.ZoneEpochePs = Tarifzone.ZoneEpochePs AND ZoneEpoche.VdvServerId = Tarifzone.VdvServerId\n"
						+ " \tINNER JOIN Preis ON Preis.TarifzonePsNach = Tarifzone1.TarifzonePs AND Preis.VdvServerId = Tarifzone1.VdvServerId\n"
						+ " \tINNER JOIN Tarifzone AS Tarifzone1 ON Tarifzone.TarifzonePs = Preis.TarifzonePsVon AND Tarifzone.VdvServerId = Preis.VdvServerId\n"
						+ " \tINNER JOIN PreisStufe ON Preis.PreisStufePs = PreisStufe.PreisStufePs AND Preis.VdvServerId = PreisStufe.VdvServerId");

		// The list holds every statement in the order it must run, starting with the four DROP
		// TABLE statements and ending with the new view.
		return sqlUpdates;
	}

	/**
	 * Rebuilds Auftrag with the composite key AuftragPs plus VdvServerId. Unlike the other copies,
	 * the id does not come from the constructor but from each old row's AuftragServerID column.
	 */
	Collection<String> generateAuftragWithVDV() {
		List<String> sqlUpdates = new ArrayList<String>();
		// Target column list for the INSERT. It lists the same 22 columns as the CREATE TABLE
		// below, in the same order.
		String[] colsT = new String[] {
				/* 00 */"AuftragPs",
				/* 01 */"AuftragBeginn",
				/* 02 */"AuftragEnde",
				/* 03 */"AuftragPers",
				/* 04 */"FZPs",
				/* 05 */"AuftragTaxameter",
				/* 06 */"AuftragBesetztKm",
				/* 07 */"AuftragTaxaEin",
				/* 08 */"AuftragRueck",
				/* 09 */"AuftragStatus",
				/* 10 */"FahrtArt",
				/* 11 */"AuftragAbrNr",
				/* 12 */"AuftragVersand",
				/* 13 */"AuftragZaehler",
				/* 14 */"BezirkPs",
				/* 15 */"AuftragSollKm",
				/* 16 */"UnternAbrPs",
				/* 17 */"AuftragDispoK",
				/* 18 */"AuftragDispo",
				/* 19 */"AuftragUeberStatus",
				/* 20 */"AuftragUeberVersand",
				/* 21 */"VdvServerId" };
		// Source column list read from the old Auftrag. INSERT ... SELECT pairs columns by
		// position, so entry 21 here, AuftragServerID, fills entry 21 of colsT, VdvServerId.
		// Entries 00 to 20 copy into the column of the same name, so the two arrays must stay the
		// same length and in step.
		String[] cols = new String[] {
				/* 00 */"AuftragPs",
				/* 01 */"AuftragBeginn",
				/* 02 */"AuftragEnde",
				/* 03 */"AuftragPers",
				/* 04 */"FZPs",
				/* 05 */"AuftragTaxameter",
				/* 06 */"AuftragBesetztKm",
				/* 07 */"AuftragTaxaEin",
				/* 08 */"AuftragRueck",
				/* 09 */"AuftragStatus",
				/* 10 */"FahrtArt",
				/* 11 */"AuftragAbrNr",
				/* 12 */"AuftragVersand",
				/* 13 */"AuftragZaehler",
				/* 14 */"BezirkPs",
				/* 15 */"AuftragSollKm",
				/* 16 */"UnternAbrPs",
				/* 17 */"AuftragDispoK",
				/* 18 */"AuftragDispo",
				/* 19 */"AuftragUeberStatus",
				/* 20 */"AuftragUeberVersand",
				/* 21 */"AuftragServerID" };

		// VdvServerId is NOT NULL, so an old row whose AuftragServerID is null makes the INSERT
		// fail. AuftragUeberStatus defaults to '-', but the INSERT names that column, so the
		// default applies only to later inserts that leave it out.
		sqlUpdates
				.add("CREATE TABLE Auftrag2 ( \n"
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
						+ " PRIMARY KEY(AuftragPs, VdvServerId))");

		// Both arrays are joined with ", " into plain column lists, e.g. INSERT INTO Auftrag2
		// (AuftragPs, ..., VdvServerId) SELECT AuftragPs, ..., AuftragServerID FROM Auftrag.
		sqlUpdates.add("INSERT INTO Auftrag2 (" + DatabaseVersions.strJoin(colsT, ", ")
				+ ") SELECT " + DatabaseVersions.strJoin(cols, ", ") + " FROM Auftrag");

		// Appended after the INSERT, so none of these statements has run while the old Auftrag
		// rows are being read.
		sqlUpdates.addAll(dropOldAndRenameTmpTable("Auftrag", "Auftrag2"));
		return sqlUpdates;

	}

	/**
	 * Rebuilds FW, taking each row's VdvServerId from the Auftrag row with the same AuftragPs.
	 * This only works once Auftrag has already been rebuilt with that column.
	 */
	Collection<? extends String> generateFwWithVDV() {
		List<String> sqlUpdates = new ArrayList<String>();
		// The key pairs FWPs with VdvServerId, so the same FWPs may appear once for each server
		// id.
		sqlUpdates
				.add("CREATE TABLE FW2 ( \n"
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
						+ "	CONSTRAINT fk_FW_Autrag_vdv FOREIGN KEY (VdvServerId) REFERENCES Auftrag(VdvServerId)\n"
						+ ")");

		// The comma join with a WHERE clause acts as an inner join. FW rows whose AuftragPs has no
		// Auftrag row are not copied. An FW row matching several Auftrag rows (the same AuftragPs
		// under different server ids) is copied once per match. AuftragPs, FahrtArt and BezirkPs
		// exist in both tables, so they are qualified with FW to take the FW values.
		sqlUpdates
				.add("INSERT INTO FW2 ( \n"
						+ "	FWPs, \n"
						+ "	FWNr, \n"
						+ "	LinieNr, \n"
						+ "	HpktBezVon, \n"
						+ "	FWAb, \n"
						+ "	AbHstNr, \n"
						+ "	AbGemeindePs, \n"
						+ "	AbKurs, \n"
						+ "	AnHstNr , \n"
						+ "	AnGemeindePs, \n"
						+ "	HpktBezNach, \n"
						+ "	FWAn, \n"
						+ "	AnKurs, \n"
						+ "	FWDispo, \n"
						+ "	FWGast, \n"
						+ "	FWBem, \n"
						+ "	AuftragPs, \n"
						+ "	FWStatus, \n"
						+ "	FWRechner, \n"
						+ "	FWTelefon, \n"
						+ "	FWBuchZeit, \n"
						+ "	FahrtArt, \n"
						+ "	BezirkPs, \n"
						+ "	FWPsUmstieg, \n"
						+ "	FahrtPs,\n"
						+ "	FWFlag, \n"
						+ "	FWZubringerText, \n"
						+ "	FWAbbringerText,\n"
						+ " VdvServerId)"
						+ "   SELECT  "
						+ "	FWPs, \n"
						+ "	FWNr, \n"
						+ "	LinieNr, \n"
						+ "	HpktBezVon, \n"
						+ "	FWAb, \n"
						+ "	AbHstNr, \n"
						+ "	AbGemeindePs, \n"
						+ "	AbKurs, \n"
						+ "	AnHstNr , \n"
						+ "	AnGemeindePs, \n"
						+ "	HpktBezNach, \n"
						+ "	FWAn, \n"
						+ "	AnKurs, \n"
						+ "	FWDispo, \n"
						+ "	FWGast, \n"
						+ "	FWBem, \n"
						+ "	FW.AuftragPs, \n"
						+ "	FWStatus, \n"
						+ "	FWRechner, \n"
						+ "	FWTelefon, \n"
						+ "	FWBuchZeit, \n"
						+ "	FW.FahrtArt, \n"
						+ "	FW.BezirkPs, \n"
						+ "	FWPsUmstieg, \n"
						+ "	FahrtPs,\n"
						+ "	FWFlag, \n"
						+ "	FWZubringerText, \n"
						+ "	FWAbbringerText,\n"
						+ " Auftrag.VdvServerId"
						+ " FROM FW, Auftrag"
						+ " where FW.AuftragPs=Auftrag.AuftragPs");
		// Runs after the INSERT, which still reads the old FW through the join.
		sqlUpdates.addAll(dropOldAndRenameTmpTable("FW", "FW2"));
		return sqlUpdates;
	}

	/**
	 * Same pattern one level down: FG rows get the VdvServerId of the FW row sharing their FWPs,
	 * which needs FW to have been rebuilt first.
	 */
	Collection<? extends String> generateFgWithVDV() {
		List<String> sqlUpdates = new ArrayList<String>();

		// The key adds VdvServerId to the old pair FWPs, FGlfdNr, so the same pair may occur once
		// per server id.
		sqlUpdates
				.add("CREATE TABLE FG2 (\n"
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
						+ "	CONSTRAINT pk_FG PRIMARY KEY (FWPs, FGlfdNr, VdvServerId), \n"
						+ "	CONSTRAINT FK_FG_FW FOREIGN KEY (FWPs) REFERENCES FW (FWPs)\n"
						+ "	CONSTRAINT FK_FG_FW_vdv FOREIGN KEY (VdvServerId) REFERENCES FW (VdvServerId)\n"
						+ ")");

		// Inner join on FWPs alone, so FG rows without an FW parent are not copied. FWPs is
		// qualified because both tables have it, and VdvServerId is taken from FW.
		sqlUpdates
				.add("INSERT INTO FG2 (\n"
						+ "	FWPs,\n"
						+ "	FGlfdNr,\n"
						+ "	FGPersOrig,\n"
						+ "	FGPersAnz,\n"
						+ "	FGGruppe,\n"
						+ "	FGGepaeck,\n"
						+ "	FGTarifPreis,\n"
						+ "	FGPreisRueck,\n"
						+ "	PreisstufePsOrig,\n"
						+ "	PreisstufePs,\n"
						+ "	FahrkartePsOrig,\n"
						+ "	FahrkartePs,\n"
						+ "	ZuschlagPsOrig,\n"
						+ "	ZuschlagPs,\n"
						+ "	ZuschlagPreisOrig,\n"
						+ "	ZuschlagPreis,\n"
						+ "	FGTarifZoneBezVon, \n"
						+ "	FGTarifZoneBezNach,\n"
						+ " VdvServerId)"
						+ " SELECT 	"
						+ "FG.FWPs,\n"
						+ "	FGlfdNr,\n"
						+ "	FGPersOrig,\n"
						+ "	FGPersAnz,\n"
						+ "	FGGruppe,\n"
						+ "	FGGepaeck,\n"
						+ "	FGTarifPreis,\n"
						+ "	FGPreisRueck,\n"
						+ "	PreisstufePsOrig,\n"
						+ "	PreisstufePs,\n"
						+ "	FahrkartePsOrig,\n"
						+ "	FahrkartePs,\n"
						+ "	ZuschlagPsOrig,\n"
						+ "	ZuschlagPs,\n"
						+ "	ZuschlagPreisOrig,\n"
						+ "	ZuschlagPreis,\n"
						+ "	FGTarifZoneBezVon, \n"
						+ "	FGTarifZoneBezNach,\n"
						+ " FW.VdvServerId"
						+ " FROM FG, FW"
						+ " WHERE FG.FWPs=FW.FWPs");

		// Appended after the copy, so the old FG is still intact while the join reads it.
		sqlUpdates.addAll(dropOldAndRenameTmpTable("FG", "FG2"));

		return sqlUpdates;
	}

	/**
	 * FKDruck rows inherit VdvServerId from the FG row with the same FWPs and FGLfdNr, so this
	 * must follow the FG rebuild.
	 */
	Collection<? extends String> generateFkDruckWithVDV() {
		List<String> sqlUpdates = new ArrayList<String>();

		// The primary key pairs FKDruckAPs with VdvServerId. The foreign keys are declared on
		// single columns only, without VdvServerId.
		sqlUpdates
				.add("CREATE TABLE FKDruck2 ( \n"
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
						+ " PRIMARY KEY(FKDruckAPs, VdvServerId),\n"
						+ "	CONSTRAINT fk_FKDruck_FW FOREIGN KEY (FWPs) REFERENCES FW(FWPs),\n"
						+ "	CONSTRAINT fk_FKDruck_PreisstufePs FOREIGN KEY (PreisstufePs) REFERENCES PreisStufe(PreisstufePs),\n"
						+ "	CONSTRAINT fk_FKDruck_FG FOREIGN KEY (FGLfdNr) REFERENCES FG(FGLfdNr),\n"
						+ "	CONSTRAINT fk_FKDruck_Fahrkarte FOREIGN KEY (FahrkartePs) REFERENCES Fahrkarte(FahrkartePs),\n"
						+ " CONSTRAINT fk_FKDruck_TarifzonePsVon FOREIGN KEY (TarifzonePsVon) REFERENCES Tarifzone(TarifzonePs),\n"
						+ " CONSTRAINT fk_FKDruck_TarifzonePsNach FOREIGN KEY (TarifzonePsNach) REFERENCES Tarifzone(TarifzonePs)\n"
						+ ")\n");

		// Inner join on both FWPs and FGLfdNr. A print row with a null in either column, or
		// without a matching FG row, is not copied, because a comparison with null is never true.
		// FWPs, FGLfdNr, PreisstufePs and FahrkartePs are qualified with FKDruck because FG has
		// columns of the same names.
		sqlUpdates
				.add("INSERT INTO FKDruck2 ( \n"
						+ "	FKDruckAPs, \n"
						+ "	FKDruckGeraet, \n"
						+ "	FKDruckZst, \n"
						+ "	FKDruckLfdNr, \n"
						+ "	FWPs, \n"
						+ "	FGLfdNr, \n"
						+ "	PreisstufePs, \n"
						+ "	FKDruckPreisstufeBez, \n"
						+ "	FahrkartePs, \n"
						+ "	FKDruckFahrkarteArt, \n"
						+ "	FKDruckFahrkarteZusatz, \n"
						+ "	FKDruckFahrkarteKurz, \n"
						+ "	FKDruckFahrkarteSonder, \n"
						+ "	FKDruckFahrkarteGueltigtext, \n"
						+ "	FKDruckFahrkartePreis, \n"
						+ "	FKDruckFahrkarteIstZuschlag, \n"
						+ "	TarifzonePsVon, \n"
						+ "	TarifzonePsNach, \n"
						+ "	TarifzoneTextVon, \n"
						+ "	TarifzoneTextNach, \n"
						+ "	FKDruckRichtung, \n"
						+ " VdvServerId)\n"
						+ " SELECT 	FKDruckAPs, \n"
						+ "	FKDruckGeraet, \n"
						+ "	FKDruckZst, \n"
						+ "	FKDruckLfdNr, \n"
						+ "	FKDruck.FWPs, \n"
						+ "	FKDruck.FGLfdNr, \n"
						+ "	FKDruck.PreisstufePs, \n"
						+ "	FKDruckPreisstufeBez, \n"
						+ "	FKDruck.FahrkartePs, \n"
						+ "	FKDruckFahrkarteArt, \n"
						+ "	FKDruckFahrkarteZusatz, \n"
						+ "	FKDruckFahrkarteKurz, \n"
						+ "	FKDruckFahrkarteSonder, \n"
						+ "	FKDruckFahrkarteGueltigtext, \n"
						+ "	FKDruckFahrkartePreis, \n"
						+ "	FKDruckFahrkarteIstZuschlag, \n"
						+ "	TarifzonePsVon, \n"
						+ "	TarifzonePsNach, \n"
						+ "	TarifzoneTextVon, \n"
						+ "	TarifzoneTextNach, \n"
						+ "	FKDruckRichtung, \n"
						+ " FG.VdvServerId"
						+ " FROM FKDruck, FG"
						+ " WHERE FKDruck.FWPs=FG.FWPs AND FKDruck.FGLfdNr=FG.FGLfdNr");

		// Follows the INSERT, so the old FKDruck is read before any of these statements runs.
		sqlUpdates.addAll(dropOldAndRenameTmpTable("FKDruck", "FKDruck2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds Fahrkarte with VdvServerId stamped from the constructor. The key grows to
	 * FahrkartePs, TarifEpochePs and VdvServerId.
	 */
	Collection<? extends String> gernerateFahrkarteWithVDV() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("CREATE TABLE Fahrkarte2 ( \n"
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
						+ ")");

		// VdvServerId is sixth in both the target list and the select list, where vdvLine supplies
		// the same quoted literal for every row. The two lists must keep that position in step, or
		// values shift into the wrong columns.
		sqlUpdates
				.add("INSERT INTO Fahrkarte2 ( \n"
						+ "	FahrkartePs, \n"
						+ "	FahrkarteArt, \n"
						+ "	FahrkarteIstZuschlag, \n"
						+ "	TarifEpochePs, \n"
						+ "	FahrkarteFWB, \n"
						+ " VdvServerId,\n"
						+ "	FahrkarteKurz, \n"
						+ "	FahrkarteZusatz, \n"
						+ "	FahrkarteSonder, \n"
						+ "	FahrkarteInternet, \n"
						+ "	FahrkarteGueltig, \n"
						+ "	FahrkarteZst) "
						+ "SELECT "
						+ "	FahrkartePs, \n"
						+ "	FahrkarteArt, \n"
						+ "	FahrkarteIstZuschlag, \n"
						+ "	TarifEpochePs, \n"
						+ "	FahrkarteFWB, \n"
						+ vdvLine()
						+ ",\n"
						+ "	FahrkarteKurz, \n"
						+ "	FahrkarteZusatz, \n"
						+ "	FahrkarteSonder, \n"
						+ "	FahrkarteInternet, \n"
						+ "	FahrkarteGueltig, \n"
						+ "	FahrkarteZst"
						+ " FROM Fahrkarte");

		// The copy statement reads Fahrkarte before these statements are reached in the list.
		sqlUpdates.addAll(dropOldAndRenameTmpTable("Fahrkarte", "Fahrkarte2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds TarifEpoche with VdvServerId stamped from the constructor. No join filters the
	 * rows, so every old row is copied.
	 */
	Collection<? extends String> generateTarifEpocheWithVDV() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates.add("CREATE TABLE TarifEpoche2 ( \n"
				+ "	TarifEpochePs  INTEGER NOT NULL, \n"
				+ "	TarifEpocheVon TEXT NULL, \n"
				+ "	TarifEpocheBis TEXT NULL, \n"
				+ " VdvServerId TEXT NOT NULL,\n"
				+ "	TarifEpocheZst TEXT NULL,\n"
				+ " PRIMARY KEY(TarifEpochePs, VdvServerId)\n" + ")");

		// vdvLine is followed by ",\n" because TarifEpocheZst still comes after it in the select
		// list.
		sqlUpdates
				.add("INSERT INTO TarifEpoche2 ( \n"
						+ "	TarifEpochePs, \n"
						+ "	TarifEpocheVon, \n"
						+ "	TarifEpocheBis, \n"
						+ " VdvServerId,\n"
						+ "	TarifEpocheZst)"
						+ " SELECT 	TarifEpochePs, \n"
						+ "	TarifEpocheVon, \n"
						+ "	TarifEpocheBis, \n"
						+ vdvLine()
						+ ",\n"
						+ "	TarifEpocheZst FROM TarifEpoche");

		sqlUpdates
				.addAll(dropOldAndRenameTmpTable("TarifEpoche", "TarifEpoche2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds FZ with VdvServerId stamped from the constructor, keyed by FZPs plus the id.
	 */
	Collection<? extends String> generateFzWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		// FZNr, FZBez, FZStatus, FZFrei and FZKapaz are NOT NULL, so an old row with a null in any
		// of them makes the copy fail. HstPs defaults to -1.
		sqlUpdates.add("CREATE TABLE FZ2 ( \n"
				+ "	FZPs INTEGER NOT NULL, \n" + "	FZNr INTEGER NOT NULL, \n"
				+ "	FZBez TEXT NOT NULL, \n" + "	FZTypPs INTEGER,\n"
				+ "	UnternPs INTEGER, \n"
				+ "	FZStatus TEXT NOT NULL, \n"
				+ "	FZFrei TEXT NOT NULL, \n" + "	MitglPs INTEGER NULL, \n"
				+ "	FahrtPs INTEGER NULL, \n" + "	FZSwStand TEXT NULL, \n"
				+ "	FZGeraeteID TEXT NULL, \n"
				+ "	FZKapaz INTEGER NOT NULL, \n"
				+ " VdvServerId TEXT NOT NULL,\n"
				+ "	HstPs INTEGER DEFAULT (-1),\n"
				+ " PRIMARY KEY(FZPs, VdvServerId)\n" + ")");

		// HstPs is named in the copy, so old values, null included, are carried over as they are;
		// the -1 default only applies to later inserts that omit HstPs.
		sqlUpdates.add("INSERT INTO FZ2 ( \n" + "	FZPs, \n" + "	FZNr, \n"
				+ "	FZBez, \n" + "	FZTypPs,\n" + "	UnternPs, \n"
				+ "	FZStatus, \n" + "	FZFrei, \n" + "	MitglPs, \n"
				+ "	FahrtPs, \n" + "	FZSwStand, \n" + "	FZGeraeteID, \n"
				+ "	FZKapaz, \n" + " VdvServerId,\n" + "	HstPs) "
				+ "SELECT " + "	FZPs, \n" + "	FZNr, \n" + "	FZBez, \n"
				+ "	FZTypPs,\n" + "	UnternPs, \n" + "	FZStatus, \n"
				+ "	FZFrei, \n" + "	MitglPs, \n" + "	FahrtPs, \n"
				+ "	FZSwStand, \n" + "	FZGeraeteID, \n" + "	FZKapaz, \n"
				+ vdvLine() + ",\n" + "	HstPs  FROM FZ");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("FZ", "FZ2"));

		return sqlUpdates;
	}

	/**
	 * Init is altered in place rather than copied, so its rows and key stay as they were; only the
	 * new column is filled.
	 */
	Collection<? extends String> changeInitForVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		// Added as nullable, so existing rows can take the column before any value is set.
		sqlUpdates.add("ALTER TABLE Init ADD COLUMN VdvServerId TEXT NULL");

		// Sets every Init row to the escaped id, e.g. an id a'b is written as 'a''b'. This must
		// run before the next UPDATE, which then resets the device id row and the local.* rows; in
		// the reverse order they would end up with the server id.
		sqlUpdates.add("UPDATE Init SET VdvServerId='" + escapedVdvServer() + "'");

		// the device id and the local.* entries get an empty VdvServerId
		sqlUpdates
				.add("UPDATE Init SET VdvServerId='' WHERE InitArg='PPC.GeraeteId' OR InitArg like 'local.%'");

		return sqlUpdates;
	}

	/**
	 * Rebuilds PreisStufe keyed by PreisStufePs plus VdvServerId, stamping the constructor's id.
	 * The view created at the end of sql_V105 joins PreisStufe to Preis on this column.
	 */
	Collection<? extends String> generatePreisstufeWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		// VdvServerId is the middle column, so the select list below also has vdvLine between
		// PreisStufePs and PreisStufeBez.
		sqlUpdates.add("CREATE TABLE PreisStufe2 ( \n"
				+ "	PreisStufePs integer, \n"
				+ " VdvServerId TEXT NOT NULL,\n"
				+ "	PreisStufeBez TEXT NULL,\n" + " PRIMARY KEY(PreisStufePs, VdvServerId)\n" + ")");

		sqlUpdates.add("INSERT INTO PreisStufe2 ( \n"
				+ "	PreisStufePs, \n" + " VdvServerId,\n"
				+ "	PreisStufeBez) "
				+ "SELECT	PreisStufePs, \n" + vdvLine() + ",\n"
				+ "	PreisStufeBez FROM PreisStufe");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("PreisStufe", "PreisStufe2"));

		return sqlUpdates;
	}

	/**
	 * Protokoll, like Init, is altered in place. Unlike Init, no UPDATE follows, so every existing
	 * row keeps the empty string default instead of the constructor's id.
	 */
	Collection<? extends String> generateProtoWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("ALTER TABLE Protokoll ADD COLUMN VdvServerId TEXT DEFAULT ''\n");

		return sqlUpdates;
	}

	/**
	 * Rebuilds Ausf with VdvServerId stamped from the constructor, keyed by AusfAPs plus the id.
	 */
	Collection<? extends String> generateAusFWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("CREATE TABLE Ausf2\n"
						+ "(\n"
						+ "   AusfAPs integer,\n"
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
						+ "   PRIMARY KEY(AusfAPs, VdvServerId)\n" + ")");

		// VdvServerId is third in both lists, right after TagPs, and vdvLine fills it with the
		// same value for all rows.
		sqlUpdates
				.add("INSERT INTO Ausf2\n"
						+ "(\n"
						+ "   AusfAPs,\n"
						+ "   TagPs,\n"
						+ "   VdvServerId,\n"
						+ "   AusfZeit,\n"
						+ "   AusfAnz,\n"
						+ "   AusfUArt,\n"
						+ "   AusfErhalten,\n"
						+ "   AusfAbfahrt,\n"
						+ "   AusfAnkunft,\n"
						+ "   AusfAbfahrtLaenge,\n"
						+ "   AusfAbfahrtBreite,\n"
						+ "   AusfAnkunftLaenge,\n"
						+ "   AusfAnkunftBreite,\n"
						+ "   AusfGesendet,\n"
						+ "   HpktPs,\n"
						+ "   AusfLaenge,\n"
						+ "   AusfBreite"
						+ ") SELECT    AusfAPs,\n"
						+ "   TagPs,\n"
						+ vdvLine()
						+ ",\n"
						+ "   AusfZeit,\n"
						+ "   AusfAnz,\n"
						+ "   AusfUArt,\n"
						+ "   AusfErhalten,\n"
						+ "   AusfAbfahrt,\n"
						+ "   AusfAnkunft,\n"
						+ "   AusfAbfahrtLaenge,\n"
						+ "   AusfAbfahrtBreite,\n"
						+ "   AusfAnkunftLaenge,\n"
						+ "   AusfAnkunftBreite,\n"
						+ "   AusfGesendet,\n"
						+ "   HpktPs,\n"
						+ "   AusfLaenge,\n"
						+ "   AusfBreite  FROM Ausf");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("Ausf", "Ausf2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds Gemeinde keyed by GemeindePs plus VdvServerId, with the id stamped from the
	 * constructor.
	 */
	Collection<? extends String> generateGemeindeWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("CREATE TABLE Gemeinde2\n"
						+ "(\n"
						+ "   GemeindePs integer,\n"
						+ "   GemeindeBez TEXT,\n"
						+ "   GemeindeKurz TEXT,\n"
						+ "   GemeindeGKZ integer,\n"
						+ "   VdvServerId TEXT NOT NULL,\n"
						+ "   BezirkPs integer,\n"
						+ "   PRIMARY KEY(GemeindePs, VdvServerId)\n" + ")");

		// vdvLine sits fifth, matching VdvServerId's place in the target list, before BezirkPs.
		sqlUpdates
				.add("INSERT INTO Gemeinde2\n"
						+ "(\n"
						+ "   GemeindePs,\n"
						+ "   GemeindeBez,\n"
						+ "   GemeindeKurz,\n"
						+ "   GemeindeGKZ,\n"
						+ "   VdvServerId,\n"
						+ "   BezirkPs"
						+ ") SELECT    GemeindePs,\n"
						+ "   GemeindeBez,\n"
						+ "   GemeindeKurz,\n"
						+ "   GemeindeGKZ,\n"
						+ vdvLine()
						+ ",\n"
						+ "   BezirkPs FROM Gemeinde");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("Gemeinde", "Gemeinde2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds Hst keyed by HstPs plus VdvServerId, with the id stamped from the constructor.
	 */
	Collection<? extends String> generateHstWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates.add("CREATE TABLE Hst2\n" + "(\n"
				+ "   HstPs integer,\n" + "   HstNr integer,\n"
				+ "   HstKurz TEXT,\n" + "   HstBez TEXT,\n"
				+ "   HstRechts TEXT,\n" + "   HstHoch TEXT,\n"
				+ "   HstGueltig integer,\n" + "   KorridorPs integer,\n"
				+ "   GemeindePs integer,\n" + "   HstUmstieg integer,\n"
				+ "   HstFunk integer,\n" + "   HstAnzeige TEXT,\n"
				+ "   HstBreite TEXT,\n" + "   HstLaenge TEXT,\n"
				+ "   HstZst TEXT,\n" + "   VdvServerId TEXT NOT NULL,\n"
				+ "   OrtsteilPs integer,\n"
				+ "   PRIMARY KEY(HstPs, VdvServerId)\n" + ")");

		// VdvServerId is second to last, before OrtsteilPs, and the select list places vdvLine at
		// that same position.
		sqlUpdates
				.add("INSERT INTO Hst2\n"
						+ "(\n"
						+ "   HstPs,\n"
						+ "   HstNr,\n"
						+ "   HstKurz,\n"
						+ "   HstBez,\n"
						+ "   HstRechts,\n"
						+ "   HstHoch,\n"
						+ "   HstGueltig,\n"
						+ "   KorridorPs,\n"
						+ "   GemeindePs,\n"
						+ "   HstUmstieg,\n"
						+ "   HstFunk,\n"
						+ "   HstAnzeige,\n"
						+ "   HstBreite,\n"
						+ "   HstLaenge,\n"
						+ "   HstZst,\n"
						+ "   VdvServerId,\n"
						+ "   OrtsteilPs\n"
						+ ") SELECT    HstPs,\n"
						+ "   HstNr,\n"
						+ "   HstKurz,\n"
						+ "   HstBez,\n"
						+ "   HstRechts,\n"
						+ "   HstHoch,\n"
						+ "   HstGueltig,\n"
						+ "   KorridorPs,\n"
						+ "   GemeindePs,\n"
						+ "   HstUmstieg,\n"
						+ "   HstFunk,\n"
						+ "   HstAnzeige,\n"
						+ "   HstBreite,\n"
						+ "   HstLaenge,\n"
						+ "   HstZst,\n"
						+ vdvLine()
						+ ",\n"
						+ "   OrtsteilPs\n" + " FROM Hst");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("Hst", "Hst2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds ZoneEpoche keyed by ZoneEpochePs plus VdvServerId. The view at the end of sql_V105
	 * joins ZoneEpoche to Tarifzone on this column.
	 */
	Collection<? extends String> generateZoneEpocheWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("CREATE TABLE ZoneEpoche2\n"
						+ "(\n"
						+ "   ZoneEpochePs integer,\n"
						+ "   ZoneEpocheVon TEXT,\n"
						+ "   ZoneEpocheBis TEXT,\n"
						+ "   VdvServerId TEXT NOT NULL,\n"
						+ "   ZoneEpocheZst TEXT,\n"
						+ "   PRIMARY KEY(ZoneEpochePs, VdvServerId)\n" + ")");

		// vdvLine fills the fourth column, between ZoneEpocheBis and ZoneEpocheZst.
		sqlUpdates
				.add("INSERT INTO ZoneEpoche2\n"
						+ "(\n"
						+ "   ZoneEpochePs,\n"
						+ "   ZoneEpocheVon,\n"
						+ "   ZoneEpocheBis,\n"
						+ "   VdvServerId,\n"
						+ "   ZoneEpocheZst\n"
						+ ") SELECT    ZoneEpochePs,\n"
						+ "   ZoneEpocheVon,\n"
						+ "   ZoneEpocheBis,\n"
						+ vdvLine()
						+ ",\n" + "   ZoneEpocheZst\n" + " FROM ZoneEpoche");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("ZoneEpoche", "ZoneEpoche2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds Tarifzone. The key grows to TarifzonePs, ZoneEpochePs and VdvServerId, so one zone
	 * number may repeat across epochs and servers.
	 */
	Collection<? extends String> generateTarifZoneWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("CREATE TABLE Tarifzone2\n"
						+ "(\n"
						+ "   TarifzonePs integer,\n"
						+ "   Tarifzone integer,\n"
						+ "   TarifzoneText TEXT,\n"
						+ "   ZoneEpochePs integer,\n"
						+ "   TarifzoneZst	Text,\n"
						+ "   VdvServerId TEXT NOT NULL,\n"
						+ "   PRIMARY KEY(TarifzonePs, ZoneEpochePs, VdvServerId)\n"
						+ "   FOREIGN KEY(ZoneEpochePs) REFERENCES ZoneEpoche(ZoneEpochePs)" + ")");

		// VdvServerId is the last column here, so vdvLine is followed by a newline rather than a
		// comma; a column added after it would need the comma back.
		sqlUpdates
				.add("INSERT INTO Tarifzone2\n"
						+ "(\n"
						+ "   TarifzonePs,\n"
						+ "   Tarifzone,\n"
						+ "   TarifzoneText,\n"
						+ "   ZoneEpochePs,\n"
						+ "   TarifzoneZst,\n"
						+ "   VdvServerId\n"
						+ ") SELECT    TarifzonePs,\n"
						+ "   Tarifzone,\n"
						+ "   TarifzoneText,\n"
						+ "   ZoneEpochePs,\n"
						+ "   TarifzoneZst,\n"
						+ vdvLine() + "\n" + " FROM Tarifzone");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("Tarifzone", "Tarifzone2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds Tarif keyed by TarifPs plus VdvServerId, with the id stamped from the constructor.
	 */
	Collection<? extends String> generateTarifWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("CREATE TABLE Tarif2\n"
						+ "(\n"
						+ "   TarifPs integer,\n"
						+ "   TarifZweig TEXT,\n"
						+ "   PreisStufePs integer,\n"
						+ "   FahrkartePs integer,\n"
						+ "   TarifPreis	REAL,\n"
						+ "   VdvServerId TEXT NOT NULL,\n"
						+ "   TarifZst	Text,\n"
						+ "   PRIMARY KEY(TarifPs, VdvServerId)\n" + ")");

		// vdvLine comes sixth, between TarifPreis and TarifZst, matching the target list.
		sqlUpdates
				.add("INSERT INTO Tarif2\n"
						+ "(\n"
						+ "   TarifPs,\n"
						+ "   TarifZweig,\n"
						+ "   PreisStufePs,\n"
						+ "   FahrkartePs,\n"
						+ "   TarifPreis,\n"
						+ "   VdvServerId,\n"
						+ "   TarifZst\n"
						+ ") SELECT    TarifPs,\n"
						+ "   TarifZweig,\n"
						+ "   PreisStufePs,\n"
						+ "   FahrkartePs,\n"
						+ "   TarifPreis,\n"
						+ vdvLine()
						+ ",\n"
						+ "   TarifZst\n" + " FROM Tarif");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("Tarif", "Tarif2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds HstZone. The key grows to HstZonePs, ZoneEpochePs and VdvServerId.
	 */
	Collection<? extends String> generateHstZoneWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("CREATE TABLE HstZone2\n"
						+ "(\n"
						+ "   HstZonePs integer,\n"
						+ "   ZoneEpochePs integer,\n"
						+ "   TarifZonePs integer,\n"
						+ "   HstPs integer,\n"
						+ "   VdvServerId TEXT NOT NULL,\n"
						+ "   HstZoneTarifZweig TEXT,\n"
						+ "   PRIMARY KEY(HstZonePs, ZoneEpochePs, VdvServerId)\n" + ")");

		// vdvLine is placed between HstPs and HstZoneTarifZweig, the same spot VdvServerId holds
		// in the target list.
		sqlUpdates
				.add("INSERT INTO HstZone2\n"
						+ "(\n"
						+ "   HstZonePs,\n"
						+ "   ZoneEpochePs,\n"
						+ "   TarifZonePs,\n"
						+ "   HstPs,\n"
						+ "   VdvServerId,\n"
						+ "   HstZoneTarifZweig\n"
						+ ") SELECT    HstZonePs,\n"
						+ "   ZoneEpochePs,\n"
						+ "   TarifZonePs,\n"
						+ "   HstPs,\n"
						+ vdvLine()
						+ ",\n"
						+ "   HstZoneTarifZweig\n" + " FROM HstZone");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("HstZone", "HstZone2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds Ortsteil keyed by OrtsteilPs plus VdvServerId. The foreign key to Gemeinde stays on
	 * GemeindePs alone.
	 */
	Collection<? extends String> generateOrtsteilWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("CREATE TABLE Ortsteil2\n"
						+ "(\n"
						+ "   OrtsteilPs integer,\n"
						+ "   GemeindePs integer ,\n"
						+ "   OrtsteilKurz TEXT,\n"
						+ "   OrtsteilBez TEXT,\n"
						+ "   VdvServerId TEXT NOT NULL,\n"
						+ "   PRIMARY KEY(OrtsteilPs, VdvServerId)\n"
						+ "   CONSTRAINT fk_Ortsteil_Gemeinde FOREIGN KEY (GemeindePs) REFERENCES Gemeinde(GemeindePs)" + "\n)");

		// VdvServerId is the last column, so vdvLine ends the select list with a newline and no
		// comma.
		sqlUpdates
				.add("INSERT INTO Ortsteil2\n"
						+ "(\n"
						+ "   OrtsteilPs,\n"
						+ "   GemeindePs ,\n"
						+ "   OrtsteilKurz,\n"
						+ "   OrtsteilBez,\n"
						+ "   VdvServerId\n"
						+ ") SELECT    OrtsteilPs,\n"
						+ "   GemeindePs ,\n"
						+ "   OrtsteilKurz,\n"
						+ "   OrtsteilBez,\n"
						+ vdvLine() + "\n" + " FROM Ortsteil");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("Ortsteil", "Ortsteil2"));

		return sqlUpdates;
	}

	/**
	 * Rebuilds Preis. The key grows to PreisPs, ZoneEpochePs and VdvServerId, and the foreign keys
	 * stay on single columns.
	 */
	Collection<? extends String> generatePreisWithVdv() {
		List<String> sqlUpdates = new ArrayList<String>();

		sqlUpdates
				.add("CREATE TABLE Preis2\n"
						+ "(\n"
						+ "   PreisPs integer,\n"
						+ "   TarifzonePsVon integer,\n"
						+ "   TarifzonePsNach integer,\n"
						+ "   ZoneEpochePs integer,\n"
						+ "   PreisStufePs integer,\n"
						+ "   PreisZst TEXT,\n"
						+ "   VdvServerId TEXT NOT NULL,\n"
						+ "   PRIMARY KEY(PreisPs, ZoneEpochePs, VdvServerId)\n"
						+ "   FOREIGN KEY(TarifzonePsVon) REFERENCES Tarifzone(TarifzonePs),    "
						+ "FOREIGN KEY(TarifzonePsNach) REFERENCES Tarifzone(TarifzonePs),  "
						+ " FOREIGN KEY(ZoneEpochePs) REFERENCES ZoneEpoche(ZoneEpochePs),   "
						+ "CONSTRAINT fk_Preis_PreisstufePs FOREIGN KEY (PreisStufePs) REFERENCES PreisStufe(PreisStufePs)" + ")");

		// VdvServerId comes before PreisZst in both lists although PreisZst comes first in the
		// CREATE TABLE. The INSERT fills columns by the named target list, so only the two lists
		// need to agree with each other.
		sqlUpdates
				.add("INSERT INTO Preis2\n"
						+ "(\n"
						+ "   PreisPs,\n"
						+ "   TarifzonePsVon,\n"
						+ "   TarifzonePsNach,\n"
						+ "   ZoneEpochePs,\n"
						+ "   PreisStufePs,\n"
						+ "   VdvServerId,\n"
						+ "   PreisZst\n"
						+ ") SELECT    PreisPs,\n"
						+ "   TarifzonePsVon,\n"
						+ "   TarifzonePsNach,\n"
						+ "   ZoneEpochePs,\n"
						+ "   PreisStufePs,\n"
						+ vdvLine()
						+ ",\n"
						+ "   PreisZst\n" + "  FROM Preis");

		sqlUpdates.addAll(dropOldAndRenameTmpTable("Preis", "Preis2"));

		return sqlUpdates;
	}

	/**
	 * Builds a select-list item that yields the same constant id for every copied row, e.g. the id
	 * a'b gives 'a''b' AS VdvServerId. Callers add the comma or newline after it.
	 */
	private String vdvLine() {
		return "'" + escapedVdvServer() + "' AS VdvServerId";
	}

	// doubles single quotes so the server id can be used inside an SQL string literal
	private String escapedVdvServer() {
		// String.valueOf turns a null id into the text null instead of throwing. replace doubles
		// every quote, so an id with two quotes produces four.
		return String.valueOf(vdvServer).replace("'", "''");
	}

}
