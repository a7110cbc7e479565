package de.syteria.utils.db;

import de.syteria.utils.datetime.DatumFormat;

import java.util.Calendar;

/**
 * A compiled SQL statement with ? parameters, independent of the database platform.
 * Parameter indices start at 1.
 */
public interface SyteriaStatement {

    void execute();

    int executeUpdateDelete();

    long executeInsert();

    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindDate(int index, Calendar value, DatumFormat format);

    void bindBlob(int index, byte[] value);

    void clearBindings();

    void close();

    void bindAllArgsAsStrings(String[] bindArgs);
}
