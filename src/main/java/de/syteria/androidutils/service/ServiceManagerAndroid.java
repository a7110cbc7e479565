/*
 * Lazily created singleton that starts the app's service and tracks whether it runs. The started
 * flag follows change events of the status object's service status, where GREEN means started, and
 * it can also be set directly. startServices sends an Intent for foregroundServiceClass that
 * carries the timer flag names, then blocks and polls the flag until it turns true.
 * foregroundServiceClass must be assigned before startServices, because both the Intent and the
 * log messages use it. Stopping goes through the signal manager's activity shutdown signal rather
 * than this class.
 */
package de.syteria.androidutils.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.Status;
import de.syteria.utils.signal.StatusProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceManagerAndroid {

    private static ServiceManagerAndroid instance;
    /**
     * Shared by the status listener, setStarted and the polling loop in startServices; atomic
     * access keeps writes visible across threads.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    public static  Class<? extends Service> foregroundServiceClass;
    private final ESMProtokoll protokoll;
    private final Status statusObject;

    private ServiceManagerAndroid() {
        protokoll = SyteriaFactory.getInstance().getProtokoll();
        statusObject = SyteriaFactory.getInstance().getStatusObject();
        // On each change of this property the listener reads the current service status again and
        // ignores the event's own values.
        statusObject.addPropertyChangeListener("PROPERTY_serviceStatus", event -> currentStatus(statusObject));
    }

    private void currentStatus(StatusProperties source) {
        // Any status other than GREEN sets started back to false.
        started.set(source.getServiceStatus() == StatusFlag.GREEN);
    }

    public static ServiceManagerAndroid getInstance() {
        if (instance == null)
            instance = new ServiceManagerAndroid();
        return instance;
    }

    /**
     *
     * @return true, dann sind die Dienste gestartet.
     */
    public boolean isStarted() {
        return started.get();
    }

    /**
     * Startet die Hintergrunddienste der App.
     * @param androidContext Android-Context, aus dem der Service gestartet wird
     * @param flags TimerFlags, die dem Service übergeben werden
     */
    public void startServices(Context androidContext, List<TimerFlag> flags) {
        // If the service already runs, nothing is started and only a message is logged.
        if (!started.get()){
            try {
                startTerminalBackgroundService(androidContext, flags);
            } catch (Exception e) {
                // A failed start, including the IllegalStateException for a null ComponentName, is
                // logged, followed by a shutdown signal, and the method returns without waiting.
                protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),
                        ESMProtokoll.Kenn.PROG,
                        foregroundServiceClass.getSimpleName() + " konnte nicht gestartet werden!",
                        ESMProtokoll.Typ.MELDUNG,
                        e);
                stopServices();
                return;
            }
            // Hier warte ich auf das Signal für Service started.
            while (!started.get()) {
                // Polls every 50 ms with no time limit, so the caller stays blocked until a GREEN
                // status or setStarted(true) arrives.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(),
                            "startServices",
                            ESMProtokoll.Kenn.PROG,
                            "Fehler in startServices!",
                            ESMProtokoll.Typ.FEHLER,
                            e);
                    // Restores the interrupt flag so the caller can still see the interruption,
                    // and returns although started is still false.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } else {
            protokoll.write(ESMProtokoll.Stufe.LEVEL2, getClass(),
                    ESMProtokoll.Kenn.PROG,
                    foregroundServiceClass.getSimpleName() + " ist schon gestartet!",
                    ESMProtokoll.Typ.MELDUNG,
                    null);
        }
    }

    /**
     * Erstellt den Service für dieses Android-Gerät aus foregroundServiceClass.
     * @param androidContext Android-Context, aus dem der Service gestartet wird
     * @param timerFlags TimerFlags, die dem Service als Extra übergeben werden
     */
    private void startTerminalBackgroundService(Context androidContext, List<TimerFlag> timerFlags) {
        // The array is sized to the list, so toArray fills it in place; for example,
        // [SETUP_TERMINAL_ON_START] becomes {"SETUP_TERMINAL_ON_START"}.
        String[] flagNamen = new String[timerFlags.size()];
        flagListToStringList(timerFlags).toArray(flagNamen);
        Intent serviceIntent = new Intent(androidContext, foregroundServiceClass);
        // The service has to read the flags under this same extra key.
        serviceIntent.putExtra("TimerFlag", flagNamen);
        ComponentName serviceName;
        // Wenn Android kleiner 8 ist, dann muss der Service als Background-Serivce gestartet werden.
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        // From API 26, the foreground variant is used, and the started service must then call
        // startForeground within Android's time limit.
        if (sdkInt >= Build.VERSION_CODES.O) {
            // Ab Android 8 (Oreo) benötige ich einen Foregroundservice
            serviceName = androidContext.startForegroundService(serviceIntent);
        } else {
            serviceName = androidContext.startService(serviceIntent);
        }
        SyteriaLogger log = SyteriaLogger.getLogger();
        log.d("AA","");
        // A null ComponentName means no matching service was found.
        if (serviceName == null) {
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(),
                    ESMProtokoll.Kenn.PROG,
                    foregroundServiceClass.getSimpleName() + " konnte nicht gestartet werden! Leider keine Exception.",
                    ESMProtokoll.Typ.MELDUNG,
                    null);
            throw new IllegalStateException(foregroundServiceClass.getSimpleName() + " nicht gefunden");
        }
    }

    public void stopServices() {
        // Does not clear started itself; the flag changes only when the status listener receives a
        // new service status.
        SyteriaFactory.getInstance().getSignalManager().fromActivity().activityShutdown();
    }

    private List<String> flagListToStringList(List<TimerFlag> timerFlags) {
        List<String> ret = new ArrayList<>();
        for (TimerFlag flag : timerFlags) {
            ret.add(flag.name());
        }
        return ret;
    }

    /**
     * Hiermit kann der Zustand gesetzt werden.
     * @param put neuer Zustand
     */
    public void setStarted(boolean put) {
        // Overrides the listener-derived state; setting true also ends a waiting startServices
        // loop.
        started.set(put);
    }
}
