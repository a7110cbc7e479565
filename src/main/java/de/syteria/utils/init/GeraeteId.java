package de.syteria.utils.init;

import java.util.Locale;

/**
 * Geräte-Id eines Terminals mit Prüfzeichen an der letzten Stelle
 */
public class GeraeteId {
  /**
   * Holds the id in upper case. The last of its 15 characters is the check character.
   */
  private String geraeteId;

  /**
   * Uppercases with the default locale. A null argument fails at toUpperCase with a
   * NullPointerException.
   */
  public GeraeteId(String geraeteId) throws IllegalArgumentException{
    this.geraeteId = geraeteId.toUpperCase(Locale.getDefault());
  }

  private GeraeteId() {
    this.geraeteId = "Ungültige GeräteId";
  }

  public boolean isValid(){
    return pruefRechnerName(geraeteId);
  }

  /**
   * Only a 15-character string whose last character equals fnPruefChr of the first 14 passes. Null
   * returns false.
   */
  public static boolean pruefRechnerName(String rechnerID) {
    boolean bRueckgabe = false;
    if (rechnerID != null) {
      int length = rechnerID.length();
      if (length == 15)
        bRueckgabe = rechnerID.substring(length - 1, length).equals(fnPruefChr(rechnerID.substring(0, length - 1)));
    }
    return bRueckgabe;
  }

  /**
   * Characters at odd positions (1-based) are subtracted weighted by position, and those at even
   * positions are added. Example: "AB" gives -65*1 + 66*2 = 67, then 67 % 90 - 25 = 42, then +25 =
   * 67, which is 'C'.
   */
  public static String fnPruefChr(String rechnerID) {
    int n = 0;
    int i = 0;
    char c;
    for (char ch : rechnerID.toCharArray()) {
      c = ch;
      if (((++i % 2) == 0))
        n = n + (c * i);
      else
        n = n - (c * i);
    }

    // Java's % keeps the sign, so n is in -114..64 here.
    n = (n % 90) - 25;

    // Runs at least once and stops in 65..89, so the result is always 'A' to 'Y'.
    do {
      n += 25;
    } while (!(n >= 65));

    return String.valueOf((char) n);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((geraeteId == null) ? 0 : geraeteId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass()
        != obj.getClass())
      return false;
    GeraeteId other = (GeraeteId) obj;
    // geraeteId is never null in this class, since every assignment comes from a constructor or
    // substring.
    return geraeteId.equals(other.geraeteId);
  }

  /**
   * Its text is 18 characters long, so isValid() is false for it.
   */
  public static final GeraeteId INVALID = new GeraeteId();

  public boolean equals(GeraeteId Id) {
    return equals(Id.geraeteId);
  }

  /**
   * Compares case-sensitively against the stored upper-case id. Null or empty returns false.
   */
  public boolean equals(String geraeteIdVgl) {
    if (null == geraeteIdVgl || geraeteIdVgl.isEmpty()) return false;
    return geraeteId.equals(geraeteIdVgl);
  }

  @Override
  public String toString() {
    return geraeteId;
  }

  /**
   * Liefert das Verkehrsunternehmen aus den Stellen 4 bis 8 ohne Bindestriche
   */
  public String getVerkehrsunternehmen() {
    // Returns the characters at indices 3..7 with hyphens removed. Ids shorter than 10 characters
    // give "---".
    return geraeteId.length() < 10 ? "---" : geraeteId.substring(3, 8).replace("-", "");
  }

  /**
   * Liefert die Fahrzeugbezeichnung aus den Stellen 9 bis 14
   */
  public String getFahrzeugBezeichnung() {

    return geraeteId.length() < 12 ? "---" : geraeteId.substring(8, 14);
  }

  /**
   * Liefert die Unternehmer-Geräte-Id, wenn die mobile Zentrale gewählt ist, sonst "-"
   */
  public String generateMobileZentraleGeraeteId() {
    return ESMInit.getInstance().isMobileZentraleSelected() ? generateUnternehmergeraeteId() : "-";
  }

  /**
   * liefert Geräteid bei MZ
   */
  public String generateUnternehmergeraeteId() {
    String generateUnternehmergeraeteId;
    // Both branches build 14 characters before the check character is appended, giving 15.
    if (SyteriaFactory.isumlauf()) {
      if (geraeteId != null && geraeteId.length() > 12) {
        // Trailing zeros are stripped from the first 12 characters, and the loop then pads to 14.
        // Example: "ABCDEFGH1200" becomes "ABCDEFGH12", then "ABCDEFGH120000".
        generateUnternehmergeraeteId = geraeteId.substring(0, 12)
            .replaceAll("0+$", "");
        for (int i = generateUnternehmergeraeteId.length(); i <= 13; i++)
          generateUnternehmergeraeteId = generateUnternehmergeraeteId + "0";
      } else
        generateUnternehmergeraeteId = null;
    } else
      generateUnternehmergeraeteId = geraeteId != null && geraeteId.length() > 11
          ? geraeteId.substring(0, 11) + "000"
          : null;
    return generateUnternehmergeraeteId + fnPruefChr(generateUnternehmergeraeteId);
  }

  /**
   * Erzeugt die Web-Server-Geräte-Id, indem "VDV" durch "WEB" ersetzt und das Prüfzeichen neu berechnet wird.
   */
  public String generateWebServer(String geraeteId) {
    // Works on the argument, not on this object. The argument needs at least 14 characters.
    geraeteId = geraeteId.replace("VDV", "WEB").substring(0, 14);
    return geraeteId + fnPruefChr(geraeteId);
  }

  /**
   * Setzt die Geräte-Id aus den ersten 8 Stellen, der Dienstnummer, einem Suffix und dem Prüfzeichen zusammen.
   *
   * @param dienstnummer
   * @param art bei 3 wird "001" angehängt, sonst "01"
   */
  public void generateGeraeteID4Dienstnummer(String dienstnummer, Integer art) {

    // Replaces this object's id. With a four-character Dienstnummer and art other than 3, the
    // result has 15 characters. A null art throws on unboxing.
    geraeteId = geraeteId.substring(0, 8);
    if (art == 3)
      geraeteId = geraeteId + dienstnummer + "001";
    else
      geraeteId = geraeteId + dienstnummer + "01";

    geraeteId = geraeteId + fnPruefChr(geraeteId);
  }

  public String getDienstnummer() {
    // Characters 9 to 12; the stored id stays as it is.
    return geraeteId.substring(8, 12);
  }
}
