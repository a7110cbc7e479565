package de.syteria.utils.init;

import de.syteria.utils.enums.DbFehlerEnum;

/**
 * Obtained from SyteriaFactory.startTransaction. SQL passed to execute runs inside it, and
 * setSuccessfull takes the success flag.
 */
public interface ESMDBTransaction {
    public void setSuccessfull(boolean wert);

    public DbFehlerEnum execute(final String execSQL);
}
