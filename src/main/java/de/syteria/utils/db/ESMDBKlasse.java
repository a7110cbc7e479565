package de.syteria.utils.db;

import de.syteria.utils.enums.DbFehlerEnum;

/**
 * Basisklasse für die unterschiedlichen DB-Implementierungen
 * des SYTERIA Com IMs
 * 
 */
public abstract class ESMDBKlasse {


  /**
   * The outcome is reported through the returned enum, not an exception. sbMeldung is the caller's
   * buffer for message text.
   */
  public abstract DbFehlerEnum Befehl(CharSequence sbSQL, StringBuilder sbMeldung);




  /**
   * letzte auftretende DB exeption
   */
  protected Exception lastException;

  /**
   * Getter für die letzte DB exeption
   * @return letzte DB exeption oder null falls keine
   * DB Exeption aufgetreten ist
   */
  public final Exception getLastException() {
    // Returns whatever a subclass last stored. Nothing here resets it.
    return lastException;
  }

  /**
   * Löscht die Datenbank bei einem Fehler - z.B. 'böse' Version erkannt.
   * DIE FUNKTION SOLLTE MOEGLICHST NUR BEI SUPER ERNSTEN FEHLERN AUFGERUFEN 
   * WERDEN
   */
  public abstract void deleteDbOnError();
  
  
}
