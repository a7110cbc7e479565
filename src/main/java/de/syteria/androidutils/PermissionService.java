package de.syteria.androidutils;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Build.VERSION.SDK_INT;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.service.TimerManager;
import de.syteria.androidutils.service.gps.GpsManagerAndroid;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;

import java.util.concurrent.CountDownLatch;

/**
 * Abfrage der Zugriffsrechte der App (z.B. GPS, Bluetooth, Benachrichtigungen)
 */

public class PermissionService {

    /**
     * zeigt, ob der Dialog beendet wurde; bis der Dialog beendet ist, wartet die Abfrage mit dem Prüfen der Zugriffsrechte
     */
    private CountDownLatch waitforDialogtoFinishLatch;

    /**
     * signalisiert wenn die Abfrage nach dem Recht für notification abgeschlossen ist und kann auf die Ergebnisse der Abfrage warten.
     * Dadurch wird die Abfrage synchronisiert, damit im Anschluss unmittelbar auf die Abfrageergebnisse zugegriffen und entsprechend reagiert werden kann.
     */
    private CountDownLatch benachrichtigungsLatch;

    /**
     * signalisiert wenn die Abfrage nach dem Recht für GPS abgeschlossen ist und kann auf die Ergebnisse der Abfrage warten.
     * Dadurch wird die Abfrage synchronisiert, damit im Anschluss unmittelbar auf die Abfrageergebnisse zugegriffen und entsprechend reagiert werden kann.
     */
    private CountDownLatch gpsLatch;

    /**
     * signalisiert wenn die Abfrage zum Bluetooth Recht abgeschlossen ist und kann auf die Ergebnisse der Abfrage warten.
     * Dadurch wird die rechteabfrage synchronisiert, damit im Anschluss unmittelbar auf die Abfrageergebnisse zugegriffen und entsprechend reagiert werden kann.
     */
    private CountDownLatch bluetoothLatch;

    /**
     * wird von von der Activity die die Rechteabfrage startet aufgerufen, um signalisieren zu können das eine Antwort auf die Anfrage nach einem bestimmten Zugriffsrecht angekommen ist
     *
     * @param appPermission abgefragtes Zugriffsrecht
     * @param grantResult   Ergebnis der Abfrage
     * @param activity      Activity, die die Abfrage gestartet hat
     */
    public void onRequestPermissionsResult(String appPermission, int grantResult, SyteriaPausableActivity activity) {

        // Fine and background location both release gpsLatch. Each request creates a new latch, so
        // every result releases only the check that is waiting for it.
        if (appPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {

            if (grantResult == PERMISSION_GRANTED) {
                GpsManagerAndroid gpsManagerAndroid = GpsManagerAndroid.getInstance();
                // GPS is started only if it is requested and not already active, which avoids a
                // second init when both location permissions are granted.
                if (ESMInit.getInstance().isGpsRequested() && !gpsManagerAndroid.isAktiviert()) {
                    gpsManagerAndroid.init(activity.getApplicationContext(), SyteriaFactory.getInstance().getStatusObject(), DienstKennung.keine);
                }
            } else {
                activity.getProtokoll().write(ESMProtokoll.Stufe.IMMER, this.getClass(), "checkAppPermissions",
                        ESMProtokoll.Kenn.PROG, activity.getString(R.string.error_ACCESS_FINE_LOCATION), ESMProtokoll.Typ.FEHLER, null);
            }

            gpsLatch.countDown();

        } else if (appPermission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

            if (grantResult == PERMISSION_GRANTED) {
                GpsManagerAndroid gpsManagerAndroid = GpsManagerAndroid.getInstance();
                if (ESMInit.getInstance().isGpsRequested() && !gpsManagerAndroid.isAktiviert()) {
                    gpsManagerAndroid.init(activity.getApplicationContext(), SyteriaFactory.getInstance().getStatusObject(), DienstKennung.keine);
                }
            } else {
                activity.getProtokoll().write(ESMProtokoll.Stufe.IMMER, this.getClass(), "checkAppPermissions",
                        ESMProtokoll.Kenn.PROG, activity.getString(R.string.error_ACCESS_BACKGROUND_LOCATION), ESMProtokoll.Typ.FEHLER, null);
            }

            gpsLatch.countDown();

        } else if (appPermission.equals(Manifest.permission.BLUETOOTH_CONNECT) || appPermission.equals(Manifest.permission.BLUETOOTH_SCAN)) {

            if (grantResult == PERMISSION_DENIED) {
                activity.getProtokoll().write(ESMProtokoll.Stufe.IMMER, this.getClass(), "checkAppPermissions",
                        ESMProtokoll.Kenn.PROG, activity.getString(R.string.error_BLUETOOTH_RIGHT), ESMProtokoll.Typ.FEHLER, null);

            }

            // One request asks for both SCAN and CONNECT, but the latch has count 1. The first
            // result releases the waiting thread, and the second countDown on a zero latch does
            // nothing.
            bluetoothLatch.countDown();

        } else if (appPermission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
            if (grantResult == PERMISSION_DENIED) {
                activity.getProtokoll().write(ESMProtokoll.Stufe.IMMER, this.getClass(), "checkAppPermissions",
                        ESMProtokoll.Kenn.PROG, activity.getString(R.string.error_Post_Notifications), ESMProtokoll.Typ.FEHLER, null);
            }

            benachrichtigungsLatch.countDown();
        }

    }

    /**
     * fragt die Berechtigungen für GPS und Bluetooth nacheinander ab
     */
    public void checkAppPermissions(SyteriaPausableActivity activity) {
        // Every check blocks the calling thread on latches that are released from UI-thread
        // callbacks. This must not be called on the main thread, or the OK click could never be
        // handled.
        if (!activity.isFinishing()) {

            // GPS is asked first and Bluetooth second, each waiting for its own result before the
            // next dialog appears.
            CheckGPSPermission(activity);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                CheckBluetoothPermission(activity);
            }

            // The timer flag is cleared only after every requested permission has been answered.
            TimerManager.removeTimerFlag(TimerFlag.BERECHTIGUNGEN_ABGEFRAGT);
        }
    }

    /**
     * Überprüft ob die Berechtigungen BLUETOOTH_SCAN und BLUETOOTH_CONNECT benötigt werden und ob diese noch nicht vergeben sind.
     * @param context der Kontext kann direkt von einer Activity übergeben werden.
     * @return Rückgabe ist true, wenn Berechtigungen benötigt, aber noch nicht vergeben wurden.
     */
    public static boolean checkBluetoothRightsNeededButNotGranted(Context context){
        // 31 is Build.VERSION_CODES.S. Below that this always returns false; from 31 on it is true
        // if either permission is missing.
        return (SDK_INT >= 31 && (
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED));
    }

    private void CheckBluetoothPermission(SyteriaPausableActivity activity) {
        //Prüft ob eine Berechtigung für Bluetooth gegeben ist
        if (ESMInit.getInstance().isMitFahrkartenDruck() == 1) {
            if (checkBluetoothRightsNeededButNotGranted(activity.getApplicationContext())) {
                // The latch is created before the dialog so that the result callback always finds
                // it.
                bluetoothLatch = new CountDownLatch(1);
                customDialogundRechteAbfrage(activity, R.string.title_Recht_Bluetooth, R.string.message_Bluetooth_Berechtigung,
                        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
                // The first wait lasts until OK is pressed; the second lasts until the permission
                // result arrives.
                waitforDialogToFinish(activity);
                try {
                    bluetoothLatch.await();

                } catch (InterruptedException ex) {
                    activity.getProtokoll().write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "checkAppPermissions",
                            ESMProtokoll.Kenn.PROG, "Fehler in run!", ESMProtokoll.Typ.FEHLER, ex);
                }
            }
        }
    }

    /**
     * Überprüft, ob die Berechtigung für Benachrichtigungen schon vergeben ist.
     * Falls diese noch nicht vergeben ist, wird diese abgefragt.
     */
    public void CheckBenachrichtigPermission(SyteriaPausableActivity activity) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                benachrichtigungsLatch = new CountDownLatch(1);
                customDialogundRechteAbfrage(activity, R.string.title_Recht_Benachrichtigung, R.string.message_Notification_Berechtigung, new String[]{Manifest.permission.POST_NOTIFICATIONS});
                waitforDialogToFinish(activity);

                try {
                    benachrichtigungsLatch.await();
                } catch (InterruptedException ex) {
                    activity.getProtokoll().write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "checkAppPermissions",
                            ESMProtokoll.Kenn.PROG, "Fehler in run!", ESMProtokoll.Typ.FEHLER, ex);
                }
            }
    }

    /**
     * Überprüft die Zugriffsschluessel für GPS
     */
    private void CheckGPSPermission(SyteriaPausableActivity activity) {

        if (ESMInit.getInstance().isGpsRequested()) {

            //Standortsberechtigung für Apps überprüfen, die nur verwendet werden wenn die App aktiv/sichtbar auf dem Display ist.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                gpsLatch = new CountDownLatch(1);
                customDialogundRechteAbfrage(activity, R.string.title_Recht_Ortung, R.string.message_GPS_Berechtigung,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                waitforDialogToFinish(activity);

                try {
                    gpsLatch.await();
                } catch (InterruptedException ex) {
                    activity.getProtokoll().write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "checkAppPermissions",
                            ESMProtokoll.Kenn.PROG, "Fehler in run!", ESMProtokoll.Typ.FEHLER, ex);
                }
            }

            //Standortsberechtigung für Apps die im Hintergrund laufen, einschließlich Apps, die bereits ausgeführt werden, wenn die Berechtigung erteilt wird, muss separat geprüft werden. (Erst ab Android 10 Relevant)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Background location gets its own dialog and request after fine location has been
                // handled, and only from API 29 (Q) on.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    // A new latch is created because the one from the fine-location request is
                    // already at zero.
                    gpsLatch = new CountDownLatch(1);
                    customDialogundRechteAbfrage(activity, R.string.title_Recht_Hintergrundortung, R.string.message_Hintergrund_GPS_Berechtigung,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
                    waitforDialogToFinish(activity);

                    try {
                        gpsLatch.await();
                    } catch (InterruptedException ex) {
                        activity.getProtokoll().write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "checkAppPermissions",
                                ESMProtokoll.Kenn.PROG, "Fehler in run!", ESMProtokoll.Typ.FEHLER, ex);
                    }
                }
            }
        }
    }

    /**
     * Wartet, bis der Dialog mit OK bestätigt wurde
     */
    private void waitforDialogToFinish(SyteriaPausableActivity activity) {
        // A new latch is created for every dialog, because a latch that has reached zero can't be
        // reused.
        waitforDialogtoFinishLatch = new CountDownLatch(1);

        try {
            waitforDialogtoFinishLatch.await();
        } catch (InterruptedException ex) {
            activity.getProtokoll().write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "checkAppPermissions",
                    ESMProtokoll.Kenn.PROG, "Fehler in run!", ESMProtokoll.Typ.FEHLER, ex);
        }
    }

    /**
     * Besondere Dialogbox wird aufgerufen für Zugriffsrechte: Rückfrage, Erklärung
     */
    public void customDialogundRechteAbfrage(SyteriaPausableActivity activity, int title, int message, String[] recht) {
        activity.runOnUiThread(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(activity.getString(title));
            dialog.setMessage(activity.getString(message));
            // OK is the only way to close the dialog, so it must release the waiting thread every
            // time.
            dialog.setPositiveButton("OK", (dialogInterface, which) -> {
                // The dialog wait is released first; the waiting thread then moves on to await the
                // permission latch, which the result callback counts down.
                waitforDialogtoFinishLatch.countDown();
                activity.requestPermissions(recht, 1207);
                //Das Rückgabeergebnis der Rechteabfrage wird in einer Callback Methode der Activity bereitgestellt
            });
            // If the dialog could be cancelled, it could close without counting down the latch,
            // and the checking thread would wait forever.
            dialog.setCancelable(false);
            dialog.create().show();
        });

    }

}
