package de.syteria.utils.log;

import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;

/**
 * Default implementation of ESMProtokoll - instead of writing to the database
 * it only logs via SyteriaLogger.
 */
public class DefaultFallbackESMProtokoll implements ESMProtokoll {
    /**
     * The final overloads all funnel into the ten-argument write. A missing auftragPs becomes 0, a
     * missing vdvServer becomes "" and a missing zustand becomes NICHTDEF.
     */
    @Override
    public final void write(Stufe stufe, Class<?> klasse, String func, Kenn kenn, CharSequence text, Typ typInfo, Throwable exception) {
        write(stufe, klasse, func, kenn, text, typInfo, 0, "", Zustand.NICHTDEF, exception);
    }

    @Override
    public final void write(Stufe stufe, Class<?> klasse, String func, Kenn kenn, CharSequence text, Throwable exception) {
        write(stufe, klasse, func, kenn, text, Typ.MELDUNG, 0, "", Zustand.NICHTDEF, exception);
    }

    @Override
    public final void write(ESMProtokollEntry entry) {
        write(entry.getStufe(), entry.getKlasse(), entry.getFunc(), entry.getKenn(), entry.getText(), entry.getTypInfo(), entry.getAuftragPs(), entry.getVdvServer(),
                entry.getZustand(), entry.getException());
    }

    @Override
    public final void write(Stufe stufe, Class<?> klasse, String func, Kenn kenn, CharSequence text, Typ typInfo, int auftragPs, String vdvServer, Throwable exception) {
        write(stufe, klasse, func, kenn, text, typInfo, auftragPs, vdvServer, Zustand.NICHTDEF, exception);
    }

    /**
     * func is passed on as null.
     */
    @Override
    public final void write(Stufe stufe, Class<?> klasse, Kenn kenn, CharSequence text, Typ typInfo, Throwable exception) {
        write(stufe, klasse, null, kenn, text, typInfo, 0, "", Zustand.NICHTDEF, exception);
    }

    /**
     * Not final, so a subclass can replace the output. This default only logs the attempt as a
     * warning.
     */
    @Override
    public void write(Stufe stufe, Class<?> klasse, String func, Kenn kenn, CharSequence text, Typ typInfo, int auftragPs, String vdvServer, Zustand zustand, Throwable exception) {
        // Logge alles bis auf die DB
        logFailedWriteAccess(stufe, klasse, func, kenn, text, typInfo, auftragPs, vdvServer, zustand, exception);
    }

    /**
     * The tag is the factory TAG plus the class name, or "AAT_" plus the class name when there is
     * no factory instance, e.g. AAT_DefaultFallbackESMProtokoll. Only the app status, stufe,
     * klasse, func and text reach the log. Requires a registered SyteriaLogger, otherwise getLogger
     * throws IllegalStateException.
     */
    protected void logFailedWriteAccess(Stufe stufe, Class<?> klasse, String func, Kenn kenn, CharSequence text, Typ typInfo, int auftragPs, String vdvServer, Zustand zustand, Throwable exception) {
        String ourClassName = getClass().getSimpleName();
        if (ourClassName==null || ourClassName.isEmpty()) {
            ourClassName = getClass().getName();
        }
        SyteriaFactory factory = SyteriaFactory.getInstance();
        String logTag = factory != null ? factory.TAG() + "_" + ourClassName : "AAT_" + ourClassName;
        AppStatus status = ESMInit.getInstance().getStatus();
        SyteriaLogger.getLogger().w(logTag, "Ausgabe in DB fehlgeschlagen: AppStatus=" + status + ";Stufe=" + stufe + "; Class=" + klasse + "; func=" + func + "; Text=" + text);
    }

    /**
     * One line per frame, each ending in a newline. An exception without frames yields an empty
     * string.
     */
    @Override
    public String getStacktrace(Throwable exception) {
        StackTraceElement[] stackTraceElements = exception.getStackTrace();
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < stackTraceElements.length; i++) {
            stringBuilder.append( stackTraceElements[i].toString() + "\n");
        }

        return stringBuilder.toString();
    }
}
