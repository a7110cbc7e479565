/*
 * Reads query results row by row through the ESMDataReader interface and also offers a bulk
 * insert. open runs the query, keeps the cursor and its row count, and records the outcome in
 * letzterFehler. read then advances one row per call and returns EOF past the end, while the typed
 * getters read columns by name from the current row. rowCounter tracks the position and is -1
 * before the first read; close releases the cursor.
 */
package de.syteria.androidutils.startup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.ESMDataReader;
import de.syteria.utils.enums.DbFehlerEnum;
import de.syteria.utils.error.ESMFehler;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Hilfsklasse für Daten lesen
 * Zugriff über Interface ESMDataReader
 */
public class ESMDataReaderImpl implements ESMDataReader {

    protected static final String mTAG = SyteriaFactory.getInstance().TAG() + "_ESMDataReaderImpl";
    private String sql;
    private Cursor curs;
    private DbFehlerEnum letzterFehler;
    private Exception letzteException;
    private int maxRows;
    private int rowCounter;

    /**
     * Fügt alle Datensätze in einer Transaktion in die Tabelle ein
     *
     * @param db Datenbank
     * @param pfad Tabellenname
     * @param befehl Datensätze, je Datensatz Spaltenname auf Wert
     */
    public void insertfast(SQLiteDatabase db, String pfad, Map<String, Map<String, String>> befehl) {
        ContentValues values = new ContentValues();
        // Each row is copied into its own ContentValues because values is cleared and reused for
        // every row; the outer keys only group the rows.
        Map<String, ContentValues> valMap = new HashMap<>();
        for (String zeile : befehl.keySet()) {
            values.clear();
            Map<String, String> records = befehl.get(zeile);
            if (records != null) {
                for (String col : records.keySet()) {
                    values.put(col, records.get(col));
                }
            }
            valMap.put(zeile, new ContentValues(values));
        }
        db.beginTransaction();
        for (String zeile : valMap.keySet()) {
            // Rows go in HashMap order, not the order of befehl. SQLiteDatabase.insert reports a
            // failed row by returning -1 rather than throwing, so the other rows are still
            // inserted and committed.
            db.insert(pfad, null, valMap.get(zeile));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public String toString() {
        return "Status=" + letzterFehler + ", Datensätze=" + this.getCount() + ", sql=" + sql;
    }

    @Override
    public int getCount() {
        return (curs != null) ? curs.getCount() : 0;
    }

    @Override
    public int getRowCounter() {
        // -1 without a cursor, otherwise the cursor position, which read keeps in step with
        // rowCounter.
        return curs != null ? curs.getPosition() : -1;
    }

    @Override
    public boolean setRowCounter(int position) {
        // Moves only the cursor and leaves rowCounter as it is, so the next read still decides EOF
        // from the old counter.
        return curs.moveToPosition(position);
    }

    public DbFehlerEnum open(SQLiteDatabase db, CharSequence sql, StringBuilder rueckgabe) {
        letzteException = null;

        this.sql = sql.toString();
        // Releases any cursor from an earlier open before the new query runs.
        close();
        curs = null;
        db.beginTransaction();
        try {
            curs = db.rawQuery(this.sql, null);
            rowCounter = -1;
            // The row count is taken once here; read decides EOF from maxRows, not from the
            // cursor.
            maxRows = curs.getCount();
            letzterFehler = DbFehlerEnum.noError;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            close();
            curs = null;
            letzteException = e;
            rueckgabe.append(ESMFehler.write("ESMDataReader", "open", e, e.getMessage(), 0));
            SyteriaFactory.getInstance().getProtokoll().write(ESMProtokoll.Stufe.LEVEL1, ESMDataReaderImpl.class, "open()",
                    ESMProtokoll.Kenn.PROG, e.toString(), ESMProtokoll.Typ.FEHLER, e);
            letzterFehler = DbFehlerEnum.notOK;
        } finally {
            // The transaction ends whether the query succeeded or not, as long as the database is
            // still open.
            if (db != null && db.isOpen()) db.endTransaction();
        }
        return letzterFehler;
    }

    /*** Lese nächsten Datensatz
     *
     * @return DbFehlerEnum
     */
    @Override
    public DbFehlerEnum read() {
        letzterFehler = DbFehlerEnum.noError;
        // Example with maxRows 2: the first read moves to row 0, the second to row 1, and the
        // third returns EOF with the cursor left on row 1; with no rows the first read already
        // returns EOF.
        if (rowCounter < 0) {
            if (maxRows > 0) {
                // Erster Satz
                rowCounter = 0;
                curs.moveToFirst();
            } else {
                letzterFehler = DbFehlerEnum.EOF;
            }
        } else {
            // 0 based
            if (rowCounter + 1 >= maxRows) {
                letzterFehler = DbFehlerEnum.EOF;
            } else {
                rowCounter++;
                curs.moveToNext();
            }
        }
        return letzterFehler;
    }

    @Override
    public int getInt(String spalte) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name, and
        // the same holds for every getter here.
        return curs.getInt(curs.getColumnIndexOrThrow(spalte));
    }

    @Override
    public long getLong(String spalte) {
        return curs.getLong(curs.getColumnIndexOrThrow(spalte));
    }

    @Override
    public double getDouble(String spalte) {
        return curs.getDouble(curs.getColumnIndexOrThrow(spalte));
    }

    @Override
    public Calendar getDate(String spalte) throws ParseException {
        letzteException = null;
        try {
            return ESMFormat.parse(this.getString(spalte));
        } catch (NullPointerException e) {
            letzteException = e;
            letzterFehler = DbFehlerEnum.notOK;
            return null;
        } catch (ParseException e) {
            letzteException = e;
            letzterFehler = DbFehlerEnum.notOK;
            throw e;
        }
    }

    @Override
    public void close() {
        if (curs != null && !curs.isClosed()) curs.close();
    }

    @Override
    public String getString(String spalte) {
        return curs.getString(curs.getColumnIndexOrThrow(spalte));
    }

    @Override
    public DbFehlerEnum getLetzterFehler() {
        return letzterFehler;
    }

    @Override
    public Exception getLetzteException() {
        return letzteException;
    }

    @Override
    public boolean isNull(String spalte) {
        return curs.isNull(curs.getColumnIndexOrThrow(spalte));
    }

    @Override
    public void rowCounterReset() {
        // Moves the cursor and sets rowCounter back to before the first row, so the next read()
        // returns the first row again.
        if (curs != null) curs.moveToFirst();
        rowCounter = -1;
    }

}
