/*
 * Collects, as string constants, the element names used in the XML messages, each field named
 * after the element it stands for. Being compile-time constants, the values are copied into every
 * class that uses them, so changing one means recompiling those classes as well.
 */
package de.syteria.utils.xml;

/**
 * Holds only constants; XML element names are case-sensitive, so each value must match the
 * spelling in the messages exactly.
 */
public final class XML_TagNames {

	/**
	 * Values are the field name without the XML_TAG_ prefix, except for the few noted below.
	 */
	public static final String XML_TAG_AboAntwort = "AboAntwort";
	public static final String XML_TAG_ZuschlagPreis = "ZuschlagPreis";
	public static final String XML_TAG_ZuschlagArt = "ZuschlagArt";
	public static final String XML_TAG_TarifZone = "TarifZone";
	public static final String XML_TAG_Wegstrecke = "Wegstrecke";
	public static final String XML_TAG_Ausstieg = "Ausstieg";
	public static final String XML_TAG_EntfernungErmittelt = "EntfernungErmittelt";
	/**
	 * The value lacks the VermOK part of the field name; the element actually written and matched
	 * is "AuftragUnternBez".
	 */
	public static final String XML_TAG_VermOKAuftragUnternBez = "AuftragUnternBez";
	public static final String XML_TAG_ListeAnfrage = "ListeAnfrage";
	public static final String XML_TAG_ESMFehler = "ESMFehler";
	public static final String XML_TAG_ListAuftrag = "ListAuftrag";
	public static final String XML_TAG_ASTAbrechnungErhalten = "ASTAbrechnungErhalten";

	/** ASTAuftragBestaetigen */
	public static final String XML_TAG_ASTAuftragBestaetigen = "ASTAuftragBestaetigen";

	/** ASTAuftrag */
	public static final String XML_TAG_ASTAuftrag = "ASTAuftrag";

	/** ASTAbrechnung */
	public static final String XML_TAG_ASTAbrechnung = "ASTAbrechnung";
	public static final String XML_TAG_ASTAuftragLoeschen = "ASTAuftragLoeschen";

	/** StatusAuftrag */
	public static final String XML_TAG_StatusAuftrag = "StatusAuftrag";
	public static final String XML_TAG_ASTHalt = "ASTHalt";

	/** AuftragAnfrage */
	public static final String XML_TAG_AuftragAnfrage = "AuftragAnfrage";
	public static final String XML_TAG_Ort = "Ort";
	public static final String XML_TAG_PLZ = "PLZ";
	public static final String XML_TAG_Strasse = "Strasse";
	public static final String XML_TAG_Hausnummer = "Hausnummer";
	public static final String XML_TAG_Bezirk = "Bezirk";
	public static final String XML_TAG_Longitude = "Longitude";
	public static final String XML_TAG_Latitude = "Latitude";

	/** DetailAuftrag */
	public static final String XML_TAG_DetailAuftrag = "DetailAuftrag";
	public static final String XML_TAG_AuftragBestaetigt = "AuftragBestaetigt";
	public static final String XML_TAG_AuftragArt = "AuftragArt";
	public static final String XML_TAG_LinienText = "LinienText";
	public static final String XML_TAG_BestaetigenBis = "BestaetigenBis";
	public static final String XML_TAG_AnzahlPersonen = "AnzahlPersonen";
	public static final String XML_TAG_AuftragZst = "AuftragZst";
	public static final String XML_TAG_ZubringerText = "ZubringerText";
	public static final String XML_TAG_Abrechnungsentfernung = "Abrechnungsentfernung";

	/** Fahrgast */
	public static final String XML_TAG_Fahrgast = "Fahrgast";
	public static final String XML_TAG_FahrgastTelefon = "FahrgastTelefon";

	/** Start */
	public static final String XML_TAG_Start = "Start";

	/** Ziel */
	public static final String XML_TAG_Ziel = "Ziel";

	/** Fahrkarte */
	public static final String XML_TAG_Fahrkarte = "Fahrkarte";
	public static final String XML_TAG_FahrkartePreis = "FahrkartePreis";
	public static final String XML_TAG_Buchart = "Buchart";

	/** SyteriaAlert */
	public static final String XML_TAG_SyteriaAlert = "SyteriaAlert";
	public static final String XML_TAG_AbbringerText = "AbbringerText";

	/** ListUntern */
	public static final String XML_TAG_ListUntern = "ListUntern";
	public static final String XML_TAG_HaltBez = "HaltBez";

	/** Bestaetigung */
	public static final String XML_TAG_Bestaetigung = "Bestaetigung";

	/** Timeout */
	public static final String XML_TAG_Timeout = "Timeout";

	/**
	 * The field name and the value differ here: the element is "DatenAbrufenAntwort".
	 */
	public static final String XML_TAG_DATENHOLEN_ANTWORT = "DatenAbrufenAntwort";

	/** Vorschau */
	public static final String XML_TAG_Vorschau = "Vorschau";
	public static final String XML_TAG_MaxBesetzung = "MaxBesetzung";
	public static final String XML_TAG_FahrkarteArt = "FahrkarteArt";
	public static final String XML_TAG_PreisStufe = "PreisStufe";
	public static final String XML_TAG_Servicemerkmal = "Servicemerkmal";
	public static final String XML_TAG_FZStandort = "FZStandort";
	public static final String XML_TAG_Haltestelle = "Haltestelle";

	/** Vermittlung */
	public static final String XML_TAG_FZVerm = "FZVerm";

	/** Taxameterdaten */
	public static final String XML_TAG_Taxameter = "Taxameter";
	public static final String XML_TAG_Einstiegszeit = "Einstiegszeit";
	public static final String XML_TAG_Ausstiegszeit = "Ausstiegszeit";

	public static final String XML_TAG_GPSAuftrag = "GPSAuftrag";
	public static final String XML_TAG_GPSFahrt = "GPSFahrt";
	public static final String XML_TAG_GPSHalt = "GPSHalt";

	/** ASTFahrzeugID */
	public static final String XML_TAG_ASTFahrzeugID = "ASTFahrzeugID";

	/** UnternehmerID */
	public static final String XML_TAG_UnternehmerID = "UnternehmerID";

	public static final String XML_TAG_FZListe = "FZListe";
	/**
	 * "FZ" is also the start of "FZListe", "FZStandort" and "FZVerm", so tags must be compared by
	 * whole name, not by prefix.
	 */
	public static final String XML_TAG_FZ = "FZ";
	public static final String XML_TAG_NachrichtRueck = "NachrichtRueck";
	public static final String XML_TAG_Nachricht = "Nachricht";
	public static final String XML_TAG_BuchungRueck = "BuchungRueck";
	public static final String XML_TAG_Quittung = "Quittung";
	public static final String XML_TAG_AboLoeschenAlle = "AboLoeschenAlle";
	public static final String XML_TAG_Einstieg = "Einstieg";
	public static final String XML_TAG_Adresse = "Adresse";
	public static final String XML_TAG_GPSAbfahrt = "GPSAbfahrt";
	public static final String XML_TAG_GPSAnkunft = "GPSAnkunft";
	public static final String XML_TAG_Track = "Track";
	/**
	 * Likewise "GPSTrack" ends with "Track" and shares its start with the other GPS names, so only
	 * a full-name comparison tells them apart.
	 */
	public static final String XML_TAG_GPSTrack = "GPSTrack";

	/**
	 * This field uses the Xml_ prefix instead of XML_, so code must refer to it by this exact
	 * spelling.
	 */
	public static final String Xml_TAG_Fehlertext = "Fehlertext";

}
