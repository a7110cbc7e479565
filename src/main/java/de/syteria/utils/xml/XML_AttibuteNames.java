/*
 * Collects XML attribute names as public string constants.
 */
package de.syteria.utils.xml;

/**
 * Zurverfügungstellung von XML AttributNamen
 */
public final class XML_AttibuteNames {
	

	/**
	 * Each value is the exact, case-sensitive attribute name in the XML, so changing one changes
	 * what is written or matched.
	 */
	public static final String Xml_Attr_ID = "ID";
	public static final String Xml_Attr_Zeit = "Zeit";
	
	public static final String Xml_Attr_Name = "Name";
	public static final String Xml_Attr_AuftragID = "AuftragID";
	public static final String Xml_Attr_FahrgastID = "FahrgastID";
	
	/**
	 * EsmTelegrammZeitReplacor, VdvXmlHelper and the builders write Zst as their own literal or
	 * constant, so changing it here does not affect them.
	 */
	public static final String Xml_Attr_Zst = "Zst";
	public static final String Xml_Attr_HaltID = "HaltID";
	public static final String Xml_Attr_Hst = "Hst";
	public static final String Xml_Attr_AbfahrtZeit = "Abfahrtszeit";
	
	public static final String Xml_Attr_Vorschau = "Vorschau";
	public static final String Xml_Attr_Reservierung = "Reservierung";
	/**
	 * Holds the same value as Xml_Attr_Reservierung, so the two names are interchangeable.
	 */
	public static final String Xml_Attr_Reserv = "Reservierung";
	public static final String Xml_Attr_Bez = "Bez";
	
	
	public static final String Xml_Attr_Alarm = "Alarm";
	public static final String Xml_Attr_FahrtArt = "FahrtArt";
	public static final String Xml_Attr_Kapaz = "Kapaz";
	/**
	 * AuftragID and BuchungsID are also the attributes that EsmTelegrammZeitReplacor rewrites,
	 * using literal strings.
	 */
	public static final String Xml_Attr_BuchungsID = "BuchungsID";
	public static final String Xml_Attr_AdresseID = "AdresseID";
	public static final String Xml_Attr_Lon = "Lon";
	public static final String Xml_Attr_Lat = "Lat";
	
	public static final String Xml_Attr_ZeitAlarm = "ZeitAlarm";
	
	public static final String Xml_Attr_GeraeteID = "GeraeteID";
	public static final String Xml_Attr_Betriebstag = "Betriebstag";
	public static final String Xml_Attr_LetzteDispo = "LetzteDispo";
	public static final String Xml_Attr_FahrerAlarm = "FahrerAlarm";
	public static final String Xml_Attr_FahrtRef = "FahrtRef";
	public static final String Xml_Attr_UeberStatus = "UeberStatus";
	public static final String Xml_Attr_Sender = "Sender";
	
	public static final String Xml_Attr_ViewOnly = "ViewOnly";
	
	public static final String Xml_Attr_MaxPers = "MaxPers";
	public static final String Xml_Attr_Frei = "Frei";
	
	/**
	 * These are separate attribute names from Lon and Lat, not alternative spellings of them.
	 */
	public static final String Xml_Attr_Longitude = "Longitude";
	public static final String Xml_Attr_Latitude = "Latitude";
	
	public static final String Xml_Attr_Nr = "Nr";
	
	public static final String Xml_Attr_Typ = "Typ";
	
	public static final String Xml_Attr_DetailZst = "DetailZst";
	
	public static final String Xml_Attr_FZID = "FZID";
	public static final String Xml_Attr_FZPS = "FZPs";
	
	public static final String Xml_Attr_AuftragArt = "AuftragArt";
	
	/**
	 * VdvXmlHelper reads the Ergebnis and Fehlernummer attributes of Bestaetigung, with its own
	 * literals.
	 */
	public static final String Xml_Attr_Ergebnis = "Ergebnis";
	public static final String Xml_Attr_Fehlernummer = "Fehlernummer";
	
	public static final String Xml_Attr_LinienId = "LinienID";
	public static final String Xml_Attr_LinienText = "LinienText";
	public static final String Xml_Attr_FzNr = "FzNr";
	
	public static final String Xml_Attr_Status = "Status";
	/**
	 * The value Viewonly has a lowercase o, unlike Xml_Attr_ViewOnly. Since attribute names are
	 * case-sensitive, the two never match each other.
	 */
	public static final String Xml_Attr_ListAuswahl = "Viewonly";
	
}
