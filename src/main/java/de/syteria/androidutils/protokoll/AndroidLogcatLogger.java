/*
 * Logger for Android that registers itself as the shared static logger instance when constructed.
 * Every debug, error, warning, info and verbose method has an empty body, so messages and
 * throwables passed to them are discarded and nothing reaches Logcat. Only stack trace formatting
 * does real work, by delegating to android.util.Log.
 */
package de.syteria.androidutils.protokoll;

import android.util.Log;

import de.syteria.utils.log.SyteriaLogger;

/**
 * Implementierung des statischen Logger für Android.
 * Die Ausgabe der Logmeldungen ins Logcat ist abgeschaltet, die Methoden sind leer.
 */
public class AndroidLogcatLogger extends SyteriaLogger {

    /**
     * Im Constructor wird die statische Variable instance mit this belegt.
     */
    public AndroidLogcatLogger(){
        // Only the first constructed logger is registered; any later instance leaves the existing
        // registration unchanged.
        if (instance == null){
            instance = this;
        }
    }

    /**
     * Each logging overload below returns at once without output, whatever message or throwable it
     * receives.
     */
    @Override
    public synchronized void d(final String currentClass, final String msg) {
    }

    @Override
    public synchronized void d(final String currentClass, final String msg, final Throwable tr) {
    }

    @Override
    public synchronized void e(final String currentClass, final String msg) {
    }

    @Override
    public synchronized void e(final String currentClass, final String msg, final Throwable tr) {

    }

    @Override
    public synchronized void w(final String currentClass, final String msg) {
    }

    @Override
    public synchronized void w(final String currentClass, final String msg, final Throwable tr) {
    }

    @Override
    public synchronized void i(final String currentClass, final String msg) {
    }

    @Override
    public synchronized void i(final String currentClass, final String msg, final Throwable tr) {
    }

    @Override
    public synchronized void v(final String currentClass, final String msg) {
    }

    @Override
    public synchronized void v(final String currentClass, final String msg, final Throwable tr) {
    }

    @Override
    public synchronized void w(final String currentClass, final Throwable tr) {
    }

    @Override
    public String getStackTraceString(final Throwable tr) {
        // Formats the throwable and its causes the same way Android's Log class prints them.
        return Log.getStackTraceString(tr);
    }
}
