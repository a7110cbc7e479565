/*
 * Adapts an Android SQLiteStatement to the SyteriaStatement interface, so shared database code can
 * bind parameters and run compiled SQL without handling Android types. Every call forwards to the
 * wrapped statement except bindDate. bindDate first turns the Calendar into SQL text with
 * ESMFormat.datum2SQL and then binds that text. equals, hashCode and toString also defer to the
 * wrapped statement, so two wrappers around the same statement compare equal and hash alike.
 */
package de.syteria.androidutils.startup;

import android.database.sqlite.SQLiteStatement;

import de.syteria.utils.datetime.DatumFormat;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.SyteriaStatement;

import java.util.Calendar;

/**
 * Wrapper-Klasse für Android-Datenbank-Statements
 */
public class SyteriaAndroidSqliteStatement implements SyteriaStatement {

    /**
     * The one statement every method delegates to; it is fixed for the wrapper's lifetime, and
     * close() releases it.
     */
    private final SQLiteStatement compileStatement;

    /**
     * Wrapper-Klasse für Android-Datenbank-Statements.
     * @param compileStatement nicht <code>null</code>
     */
    public SyteriaAndroidSqliteStatement(SQLiteStatement compileStatement) {
        this.compileStatement = compileStatement;
    }

    @Override
    public void execute() {
        compileStatement.execute();
    }

    @Override
    public int executeUpdateDelete() {
        return compileStatement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        return compileStatement.executeInsert();
    }

    @Override
    public void bindNull(int index) {
        compileStatement.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        compileStatement.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        compileStatement.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        compileStatement.bindString(index, value);
    }

    @Override
    public void bindDate(int index, Calendar value, DatumFormat format) {
        // Dates are bound as text: the Calendar is formatted with the given DatumFormat and bound
        // at the same index through bindString.
        bindString(index, ESMFormat.datum2SQL(value, format, false));
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        compileStatement.bindBlob(index, value);
    }

    @Override
    public void clearBindings() {
        compileStatement.clearBindings();
    }

    @Override
    public void close() {
        compileStatement.close();
    }

    @Override
    public void bindAllArgsAsStrings(String[] bindArgs) {
        compileStatement.bindAllArgsAsStrings(bindArgs);
    }

    @Override
    public boolean equals(Object obj) {
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a plain wrapper, even when both wrap the same statement.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        return compileStatement.equals(((SyteriaAndroidSqliteStatement) obj).compileStatement);
    }

    @Override
    public int hashCode() {
        return compileStatement.hashCode();
    }

    @Override
    public String toString() {
        return compileStatement.toString();
    }
}
