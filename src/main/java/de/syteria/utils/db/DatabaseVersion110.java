/*
 * Builds the SQL CREATE TABLE statements for ten tables as plain strings, one method per table,
 * and runs nothing itself, so a caller must execute them against the database. The statements
 * reference each other through foreign keys: HLinie points to Epoche, Linie to HLinie, Kurs to
 * Linie and Epoche, and Fahrt to Linie and Gueltig. Where foreign keys are enforced, the
 * referenced rows must exist before dependent rows are inserted. Every table but SFFT has a
 * non-null VdvServerId column.
 */
package de.syteria.utils.db;

public class DatabaseVersion110 {
  
  public String createHpkt() {
    return "CREATE TABLE Hpkt"
        +"\n(" 
        +"\n   HpktPs INTEGER PRIMARY KEY,"
        +"\n   HpktBez TEXT,"
        +"\n   HpktKurz TEXT,"
        +"\n   HstPs integer,"
        +"\n   VdvServerId TEXT NOT NULL" 
        +"\n)";
  }

  public String createHlinie() {
    // EpochePs is nullable, and a foreign key only constrains non-null values, so an HLinie row
    // may have no Epoche at all.
    return "CREATE TABLE IF NOT EXISTS HLinie ( " 
        +"\n" + "	HLiniePs INTEGER PRIMARY KEY, " 
        +"\n" + "	HLinieNr TEXT NULL, " 
        +"\n" + "	HLinieBez TEXT NULL," 
        +"\n" + "	EpochePs INTEGER NULL, " 
        +"\n" + "	HLinieSollKM INTEGER NULL, "
        +"\n" + "	HLinieVorhPausch REAL NULL, " 
        +"\n" + "	Dispoluecken INTEGER NULL, " 
        +"\n" + "	HLinieVorhImmer INTEGER NULL," 
        +"\n" + " VdvServerId TEXT NOT NULL," 
        +"\n" + "	CONSTRAINT fk_Fahrkarte_TarifEpoche FOREIGN KEY (EpochePs) REFERENCES Epoche(EpochePs)	" 
        +"\n" + ")";
  }



  /**
   * Epoche is the target of both the HLinie constraint and the Kurs reference, so its key values
   * must exist before those rows can point at them.
   */
  public String createEpoche() {
    return "CREATE TABLE IF NOT EXISTS Epoche (" 
        +"\n" + "EpochePs  INTEGER PRIMARY KEY," 
        +"\n" + "EpocheVon TEXT NULL," 
        +"\n" + "EpocheBis TEXT NULL," 
        +"\n" + "EpocheZst TEXT NULL," 
        +"\n" + "VdvServerId TEXT NOT NULL"
        +"\n" + ")";
  }

  public String createLinie() {
    // HLiniePs is NOT NULL, so every Linie row must name an HLinie row; only the constraint's
    // reference decides which column it must match.
    return "CREATE TABLE IF NOT EXISTS Linie ("
        +"\n" + "  LiniePs INTEGER PRIMARY KEY," 
        +"\n" + "  LinieNr TEXT NOT NULL,"
        +"\n" + "  LinieZst TEXT NULL," 
        +"\n" + "  HLiniePs INTEGER NOT NULL," 
        +"\n" + "  VdvServerId TEXT NOT NULL," 
        +"\n" + "  CONSTRAINT fk_Linie_HLinie FOREIGN KEY (HLiniePs) REFERENCES HLinie(HLiniePs)" 
        +"\n" + ")";
  }

  public String createSFFT() {
    // BundeslandPs references Bundesland without naming a column, so in SQL it matches that
    // table's primary key.
    return "CREATE TABLE IF NOT EXISTS SFFT (" 
        +"\n" + "	SFFTPs INTEGER PRIMARY KEY," 
        +"\n" + "	SFFTVon TEXT NOT NULL," 
        +"\n" + "	SFFTBis TEXT NOT NULL,"
        +"\n" + "	BundeslandPs INTEGER NOT NULL REFERENCES Bundesland,"
        +"\n" + "	SFFTArt TEXT NOT NULL," 
        +"\n" + "	SFFTBez TEXT NOT NULL" 
        +"\n" + ")";
  }

  public String createBitfeld() {
    // The key column is BitfeldNr rather than a name ending in Ps, and every other column is NOT
    // NULL, so inserts must supply all four texts.
    return "CREATE TABLE IF NOT EXISTS Bitfeld (" 
        +"\n" + "	BitfeldNr INTEGER PRIMARY KEY,"
        +"\n" + "	BitfeldText TEXT NOT NULL," 
        +"\n" + "	BitfeldAnfang TEXT NOT NULL," 
        +"\n" + "	BitfeldEnde TEXT NOT NULL," 
        +"\n" + "	VdvServerId TEXT NOT NULL" 
        +"\n" + ")";
  }

  public String createGueltig() {
    return "CREATE TABLE IF NOT EXISTS Gueltig (" 
        +"\n" + "	GueltigPs INTEGER PRIMARY KEY," 
        +"\n" + "	GueltigText TEXT NULL," 
        +"\n" + "	GueltigBem TEXT NULL," 
        +"\n" + "	VdvServerId TEXT NOT NULL" 
        +"\n" + ")";
  }

  
  
  public String createKurs() {
    // LiniePs and EpochePs are required references, while KorridorPs and HpktPs are nullable
    // integers with no constraint and are not checked against any table.
    return "CREATE TABLE IF NOT EXISTS Kurs ("
        +"\n" + "	KursSps INTEGER PRIMARY KEY," 
        +"\n" + "	LiniePs INTEGER NOT NULL REFERENCES Linie,"
        +"\n" + "	EpochePs INTEGER NOT NULL REFERENCES Epoche,"
        +"\n" + "	KorridorPs INTEGER NULL," 
        +"\n" + "	KursEA TEXT NULL," 
        +"\n" + "	KursZeit TEXT NULL," 
        +"\n" + "	KursLaenge INTEGER NULL," 
        +"\n" + "	KursBedarf INTEGER NULL,"
        +"\n" + "	HpktPs INTEGER NULL," 
        + "	VdvServerId TEXT NOT NULL" 
        +"\n" + ")";
  }

  public String createFahrt() {
    // A Fahrt row needs both a Linie and a Gueltig entry; the other columns may stay empty.
    return "CREATE TABLE IF NOT EXISTS Fahrt(" 
        +"\n" + "	FahrtPs INTEGER PRIMARY KEY,"
        +"\n" + "	FahrtAbZeit TEXT NULL," 
        +"\n" + "	LiniePs INTEGER NOT NULL REFERENCES Linie,"
        +"\n" + "	FahrtArt TEXT NULL," 
        +"\n" + "	GueltigPs INTEGER NOT NULL REFERENCES Gueltig,"
        +"\n" + "	FahrtAnm INTEGER NULL," 
        +"\n" + "	FahrtAnmAbs INTEGER NULL," 
        +"\n" + "	FahrtBez TEXT NULL," 
        +"\n" + "	FahrtZst TEXT NULL," 
        +"\n" + "	VdvServerId TEXT NOT NULL" 
        +"\n" + ")";
  }

  public String createTag() {
    // FahrtPs and AuftragPs are plain nullable integers with no foreign key, so a Tag row can
    // exist without a matching Fahrt.
    return "CREATE TABLE IF NOT EXISTS Tag (" 
        +"\n" + "TagPs  INTEGER PRIMARY KEY," 
        +"\n" + "FahrtPs INTEGER NULL," 
        +"\n" + "TagDatum TEXT NULL," 
        +"\n" + "AuftragPs INTEGER NULL," 
        +"\n" + "VdvServerId TEXT NOT NULL" 
        +"\n" + ")";
  }

}
