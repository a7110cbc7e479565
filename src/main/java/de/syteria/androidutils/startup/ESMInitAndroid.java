package de.syteria.androidutils.startup;

import android.content.Context;

import de.syteria.utils.enums.AppStatus;

/**
 * Android entry point: init must run before checkDatabase or shutdown, because the implementation
 * builds its factory there.
 */
public interface ESMInitAndroid {

    /**
     * Init von außen aufrufen.
     *
     * @param androidVersion Display Name der aktuellen Android-Version
     * @return true
     */
    boolean init(Context ctx, String androidVersion);

    /**
     * Methode, um die Datenbank abzuprüfen und ggf. das Einspielen der Datenbank zu ermöglichen.
     */
    void checkDatabase();

    /**
     * Overwrites unconditionally; this is the only way out of INSTALLING, which checkDatabase and
     * shutdown keep.
     */
    void setStatus(AppStatus status);

    /**
     * Wird aufgerufen, wenn das Programm beendet werden soll.
     */
    void shutdown();
}
