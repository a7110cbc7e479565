package de.syteria.utils.db;

import de.syteria.utils.enums.DbFehlerEnum;

import java.text.ParseException;
import java.util.Calendar;

/**
 * interface für einen ESMDataReader -
 * so kann auf die DB zugegriffen werden, egal ob
 * sqlite oder mssql dahinter liegt
 * 
 */
public interface ESMDataReader {

  /**
   * Liest den Wert in der Spalte aus der DB
   * @param sSpalte Spaltenname
   * @return Inhalt der Spalte oder null im Fehlerfall
   */
  public String getString(String sSpalte);

  /**
   * Liefert eine Long
   * @param sSpalte Spalte
   * @return Inhalt als long
   */
  public long getLong(String sSpalte);

  /**
   * Db Feldzugriff
   * 
   * @param sSpalte
   *          Spalte
   * @return Inhalt als Int
   */
  public int getInt(String sSpalte);

  /**
   * Db Feldzugriff
   * 
   * @param sSpalte
   *          Spalte
   * @return Inhalt als double
   */
  public double getDouble(String sSpalte);

  /**
   * Liest ein Zeitfeld aus der DB
   * 
   * @param sSpalte Name der Spalte
   * @return erstellter Kalender
   */
  public Calendar getDate(String sSpalte) throws ParseException;

  /**
   * Experimentelle Funktion! Nicht verwenden!!! Ermöglicht null bei
   * beliebigen Datentypen zu erkennen!
   * 
   * @param sSpalte Name der Spalte
   * @return true wenn null!!!
   */
  public boolean isNull(String sSpalte);

  /**
   * letze eingelesene Satznummer (mit offset)
   * 
   * @return Satznummer
   */
  public int getRowCounter();
  
  /**
   * Löschen des Rowcounters
   */
  public void rowCounterReset();
  
  /**
   * offset setzen für 'indirekte' auslese-Einträge
   * 
   * @param nuR
   *          Intger welcher gesetzt wird
   * @return true wenn der neue integerwert kleiner/gleich der anzahl
   *         datensätze ist , sonst false
   */
  public boolean setRowCounter(int nuR);

  /**
   * Liefert den Letzten in der Db SQL-Abfrage aufgetretenen Fehler.
   * Dies kann nur bei einer Funktion eines Subobjektes entstanden sein.
   * @return Fehler
   */
  public DbFehlerEnum getLetzterFehler();

  /**
   * Liefert Exception en der Letzten abfrage 
   * @return exception oder null
   */
  public Exception getLetzteException();
  
  /**
   * Geht einen Satz in der SQL abfrage weiter
   * @return noError wenn erfolgreich, sonst der aufgetretene Fehler.
   */
  public DbFehlerEnum read();
  
  /**
   * FGLoader does not use this. It walks the result with read() and stops at the first value other
   * than noError.
   */
  public int getCount();
  
  /**
   * FGLoader calls this after reading even when open already reported an error. An implementation
   * must therefore accept close on a reader whose query failed, and every reader that is opened
   * has to be closed.
   */
  public void close();
}
