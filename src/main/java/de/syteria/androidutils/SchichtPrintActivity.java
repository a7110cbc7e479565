/*
 * Shows a shift-end receipt preview for the logged-in seller, prints it on a Bluetooth printer and
 * then logs the seller out. onCreate loads the seller and builds a SchichtendebelegCreator, which
 * reads the seller's ticket records for the current shift once and draws them onto a bitmap with a
 * shared Paint, optionally adding a QR code. The print button connects the printer on a background
 * thread and sends the bitmap. ShiftResultPrintListener receives the printer status callbacks and,
 * on status 3, deletes the records already sent to the server and starts the logout. The logout
 * result arrives through LogoutListener, which shows a farewell or error dialog; callbacks from
 * other threads reach the UI through runOnUiThread.
 */
package de.syteria.androidutils;

import static de.syteria.utils.log.ESMProtokoll.Stufe.LEVEL1;
import static de.syteria.utils.log.ESMProtokoll.Stufe.LEVEL2;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import de.syteria.androidutils.activity.ActivityFehlerAndStatusManager;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.androidutils.activity.widgets.ConnectionChangeRunnable;
import de.syteria.androidutils.activity.widgets.ImageLineManager;
import de.syteria.androidutils.activity.widgets.ZeitUpdateRunnable;
import de.syteria.androidutils.printer.PrinterFassade;
import de.syteria.androidutils.printer.PrinterStatusListener;
import de.syteria.androidutils.signal.DefaultActivityDienstListener;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.BluetoothConnectionStatus;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.esmobjects.FKDruck;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll.Kenn;
import de.syteria.utils.log.ESMProtokoll.Stufe;
import de.syteria.utils.log.ESMProtokoll.Typ;
import de.syteria.utils.signal.ActivityListener;
import de.syteria.utils.signal.Status;
import de.syteria.utils.signal.StatusHandler;
import de.syteria.utils.signal.StatusListener;
import de.syteria.utils.vbhelper.ByRefBoolean;
import de.syteria.utils.vbhelper.ByRefInteger;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Implements StatusHandler so the status object can be pushed in through onStatus; the latest one
 * is kept in the status field.
 */
public class SchichtPrintActivity extends SyteriaPausableActivity implements StatusHandler {

    /**
     * Log tag built in onCreate from the factory tag plus a fixed suffix; getTag returns it.
     */
    private String mTag;

    private ActivityFehlerAndStatusManager fehlerManager;
    private ActivityListener fromActivity;
    private LogoutListener logoutListener;
    private ShiftResultPrintListener printListener;
    private StatusListener statusListener;
    /**
     * Most recent status object, set by onStatus; read when the printer icon is tapped and used in
     * onDestroy to unregister listeners.
     */
    private Status status;

    /**
     * Printer facade singleton, taken in initPrinterAndImage; printAndLogout starts no print while
     * it is null.
     */
    private PrinterFassade printer;

    private SyteriaFactory syteriaFactory;
    private ESMInit esmInit;

    private Verkaeufer verkaeufer;

    private Button btnBack;
    private Button btnPrintAndLogout;
    private ProgressBar progressBar;
    private ImageLineManager imageLineManager;
    private ImageView imageViewPrinter;

    private ImageView shiftSummaryPreview;
    /**
     * Built once in loadPreview for display only; the bitmap that is printed is rebuilt in
     * printAndLogout.
     */
    private Bitmap shiftResultBitmapPreview;

    /**
     * A value of 1 makes printAndLogout print the QR-code variant, any other value the plain
     * receipt; filled from the init database in onCreate.
     */
    ByRefInteger schichtendebelegQRCodeSetting = new ByRefInteger(0);

    /**
     * Created in onCreate after the seller is loaded, because its constructor queries that
     * seller's ticket records for the shift.
     */
    SchichtendebelegCreator schichtendebelegCreator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the factory nothing can be set up; onDestroy checks the same field to skip all
        // unregistering.
        if ((syteriaFactory = SyteriaFactory.getInstance()) == null) {
            finish();
            return;
        }
        // Writes the stored setting into the ByRefInteger holder instead of returning it.
        GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_SchichtendebelegQRCode, schichtendebelegQRCodeSetting);
        // The same flag object is handed to the status manager in initFehlerManager, so every exit
        // path changes it through setValue rather than replacing it.
        regularPause = new ByRefBoolean(true);
        protokoll = syteriaFactory.getProtokoll();

        try {
            // requireNonNull turns a missing logged-in seller into a NullPointerException that is
            // logged below; verkaeufer then stays null.
            this.verkaeufer = Objects.requireNonNull(PersisterFactory.getInstance().getVerkaeuferPersister().getLoggedInSeller());
        } catch (NullPointerException e) {
            protokoll.write(Stufe.IMMER, this.getClass(), "onCreate", Kenn.PROG, "DB-Fehler? Verkäufer darf nicht null sein.", e);
        }

        schichtendebelegCreator = new SchichtendebelegCreator(verkaeufer);

        // Must be set before loadPreview, because rendering reads the device ID from esmInit.
        this.esmInit = ESMInit.getInstance();

        mTag = syteriaFactory.TAG() + "_SchichtPrintActivity";

        // Order matters: initComponents creates imageLineManager and txtDataStatus, which
        // initListener and initFehlerManager use, and loadPreview needs the creator and esmInit.
        initComponents();
        initListener();
        initFehlerManager();
        loadPreview();
    }

    @Override
    public void onBackPressed() {
        regularPause.setValue(true);
        super.onBackPressed();
    }

    private void initListener() {
        SignalManager signalManager = SyteriaFactory.getInstance().getSignalManager();
        this.fromActivity = signalManager.fromActivity();

        this.logoutListener = new LogoutListener(this);
        this.printListener = new ShiftResultPrintListener();

        // Registers for the logout result that logout() requests; removed again in onDestroy.
        signalManager.add(this.logoutListener);

        Status statusObject = syteriaFactory.getStatusObject();
        statusObject.addPropertyChangeListener(
                statusListener = new StatusListener(this, statusObject)
        );
        statusObject.addPropertyChangeListener(imageLineManager);

        // Shows the working printer icon when the printout status is YELLOW and ticket printing is
        // enabled with flag value 1.
        if (statusObject.getPrintoutStatus() == StatusFlag.YELLOW
                && esmInit.isMitFahrkartenDruck() == 1) {

            imageLineManager.setImageResourcePrinter(R.drawable.printer_green_working);
        }
        // Stores the status object in the status field right away, since the printer icon click
        // listener and onDestroy read it.
        onStatus(statusObject, null);

        initPrinterIfNecessary(statusObject);
    }

    private void initPrinterIfNecessary(Status status) {
        // Only a RED printer status triggers a connection attempt; any other status leaves the
        // printer as it is.
        if (status.getPrinterStatus() == StatusFlag.RED) {
            reconnectPrinter();
        }
    }

    private void reconnectPrinter() {
        // Connecting runs off the UI thread; the returned connection status is only logged, and
        // only an IllegalStateException is caught.
        runOnBackgroundThread(() -> {
            try {
                BluetoothConnectionStatus btStatus = PrinterFassade.getInstance().connectPrinter();
                protokoll.write(LEVEL1, this.getClass(), "initPrinterIfNecessary", Kenn.PROG, "Versuch Drucker zu verbinden: " + btStatus, Typ.MELDUNG, null);
            } catch (IllegalStateException e) {
                protokoll.write(Stufe.IMMER, this.getClass(), "initPrinterIfNecessary", Kenn.PROG, "Versuch Drucker zu verbinden: IllegalStateExcetpion", Typ.FEHLER, e);
            }
        });
    }

    private void initFehlerManager() {
        // Passes the shared regularPause flag and the imageLineManager-based connection runnable,
        // so the manager works on the same objects as this activity.
        this.fehlerManager = ActivityFehlerAndStatusManager.getActivityFehlerAndStatusManager(this,
                this.txtDataStatus,
                new ZeitUpdateRunnable(getResources().getString(R.string.msg_gotNewData), this),
                new ConnectionChangeRunnable(imageLineManager),
                null, regularPause);
    }

    private void initComponents() {
        setContentView(R.layout.activity_schicht_print);
        this.enableEdgeToEdgeSupport(R.id.schicht_print_container);

        btnBack = (Button) findViewById(R.id.btnBack);
        // The back button ends the screen with RESULT_CANCELED through toMainActivity.
        btnBack.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            toMainActivity();
        });

        btnPrintAndLogout = (Button) findViewById(R.id.btnPrintAndLogout);
        btnPrintAndLogout.setOnClickListener(v -> printAndLogout());

        progressBar = (ProgressBar) findViewById(R.id.progressBarSchichtPrint);
        imageViewPrinter = (ImageView) findViewById(R.id.imagePrinter);

        View innerLayout = (View) findViewById(R.id.innerLayout1);
        // imageLineManager wraps innerLayout1 and the printer icon; initListener also registers it
        // as a status listener.
        imageLineManager = new ImageLineManager.Build((ViewGroup) innerLayout)
                .imagePrinter(imageViewPrinter)
                .build();

        txtDataStatus = (TextView) findViewById(R.id.txt_datastatus);

        shiftSummaryPreview = findViewById(R.id.imgShiftSummary);

        // Called last because it uses imageViewPrinter and imageLineManager created above.
        initPrinterAndImage();
    }

    private void toMainActivity() {
        regularPause.setValue(true);
        this.finish();
    }

    private void initPrinterAndImage() {
        imageLineManager.showPrinterImage();
        printer = PrinterFassade.getInstance();

        SyteriaLogger.getLogger().d(mTag, "SchichtPrintActivity.initPrinterAndImage : " + printer.getCurrentDruckStatus());

        // Reconnects only when the stored status is not GREEN; status is read at tap time, as
        // onStatus set it.
        imageViewPrinter.setOnClickListener(v -> {
            if (status.getPrinterStatus() != StatusFlag.GREEN) {
                Toast.makeText(this, "Versuche erneut Verbindung zum Drucker herzustellen.", Toast.LENGTH_LONG).show();
                reconnectPrinter();
            }
        });
    }

    private void loadPreview() {
        // Sets the logout timestamp to now before rendering, so the Druckzeitpunkt line and later
        // the QR payload show this time.
        verkaeufer.setVerkaeuferAuthAbm(ESMFormat.now());
        // The preview always uses the plain layout without QR code, whatever
        // schichtendebelegQRCodeSetting holds.
        shiftResultBitmapPreview = this.schichtendebelegCreator.createBitmap(SchichtendebelegType.SCHICHTENDEBELEG);
        // A seller with MusterLogin value 1 gets the sample stamp drawn over the receipt.
        if (this.verkaeufer.getVerkaeuferMusterLogin() == 1)
            shiftResultBitmapPreview = this.schichtendebelegCreator.druckeMusterStempel(shiftResultBitmapPreview);
        this.shiftSummaryPreview.setImageBitmap(shiftResultBitmapPreview);
    }

    private void printAndLogout() {
        // Disables the button at once to block repeated taps; it is enabled again at the end of
        // the background task or from the error dialog.
        setBtnPrintDisabled();

        if (this.printer != null) {
            runOnBackgroundThread(() -> {
                // Runs on the background thread; the returned connection status selects the branch
                // below.
                BluetoothConnectionStatus status = printer.connectPrinter();

                switch (status) {
                    case woosimConnectionErfolgreich:
                        // Registered before printing so the status callbacks of this job reach it;
                        // onDruckStatus removes it again for statuses other than 1 and 2 (for the
                        // failure statuses only while not paused).
                        printer.add(printListener);

                        String vorname = verkaeufer.getVerkaeuferVorname();
                        String name = verkaeufer.getVerkaeuferName();
                        int personalNummer = verkaeufer.getVerkaeuferNummer();
                        protokoll.write(LEVEL1,
                                SchichtPrintActivity.class,
                                "printAndLogout()",
                                Kenn.PROG,
                                "Druck des Schichtendebelegs gestartet für " +
                                        vorname + " " + name + "(VK-NUmmeer:" + personalNummer + ")",
                                Typ.MELDUNG,
                                null);

                        // The bitmap is rebuilt rather than taken from the preview so the setting
                        // can add the QR code.
                        SchichtendebelegType type = this.schichtendebelegQRCodeSetting.getValue() == 1 ? SchichtendebelegType.SCHICHTENDEBELEG_QRCODE : SchichtendebelegType.SCHICHTENDEBELEG;
                        Bitmap bitMap = this.schichtendebelegCreator.createBitmap(type);
                        if (this.verkaeufer.getVerkaeuferMusterLogin() == 1)
                            bitMap = schichtendebelegCreator.druckeMusterStempel(bitMap);

                        printer.druckBitmap(bitMap);
                        break;

                    case blueToothFehlerkeineRechte:
                        runOnUiThread(() ->
                                Toast.makeText(this, "Verbindungsfehler: Bluetoothrechte erteilen!", Toast.LENGTH_LONG).show()
                        );
                        protokoll.write(Stufe.IMMER,
                                SchichtPrintActivity.class,
                                "printAndLogout()",
                                Kenn.PROG,
                                "Druckfehler: Keine Bluetooth-Rechte. ConnectionStatus: " + status,
                                Typ.FEHLER,
                                null);
                        // Lets the seller choose to log out without a receipt.
                        getPrintErrorDialog();
                        break;
                    default:
                        runOnUiThread(() ->
                                Toast.makeText(this, "Verbindungsfehler: Bluetooth/Drucker prüfen.", Toast.LENGTH_LONG).show()
                        );
                        protokoll.write(Stufe.IMMER,
                                SchichtPrintActivity.class,
                                "printAndLogout()",
                                Kenn.PROG,
                                "Druckfehler: Drucker nicht verbunden. ConnectionStatus: " + status,
                                Typ.FEHLER,
                                null);
                        getPrintErrorDialog();
                        break;
                }
                // Runs after every branch; in the success branch this happens as soon as
                // druckBitmap returns, independent of later status callbacks.
                setBtnPrintEnabled();
            });
        }
    }

    /**
     * Built on the UI thread because printAndLogout calls it from its background task. Yes logs
     * out without a receipt, No or cancel only enable the print button again.
     */
    private void getPrintErrorDialog() {
        runOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( SchichtPrintActivity.this);
            alertDialogBuilder.setTitle(R.string.title_print_error);
            alertDialogBuilder.setMessage(R.string.msg_print_error);
            alertDialogBuilder.setIcon(R.drawable.ausrufezeichen);
            alertDialogBuilder.setNegativeButton(R.string.label_no, (dialog, which) -> {
                setBtnPrintEnabled();
            });
            alertDialogBuilder.setOnCancelListener(dialog -> {
                setBtnPrintEnabled();
            });
            alertDialogBuilder.setPositiveButton(R.string.label_yes, (dialog, which) -> {
                int vkNummer = verkaeufer.getVerkaeuferNummer();
                String vkVorname = verkaeufer.getVerkaeuferVorname();
                String vkNachname = verkaeufer.getVerkaeuferName();
                protokoll.write(Stufe.IMMER,
                        this.getClass(),
                        "printAndLogout()",
                        Kenn.PROG,
                        "Verkäufer(Verkäufernummer= " + vkNummer + "[" + vkVorname + " " + vkNachname + "]) beantragt einen Logout ohne Schichtendebeleg.",
                        Typ.WARNUNG,
                        null);
                // Same cleanup as after a successful print: records already sent to the server are
                // deleted before the logout.
                PersisterFactory.getInstance().getFKDruckPersister().deleteSentToServer();
                logout();
            });

            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        });
    }

    /**
     * Setzt den Button zum ermöglichen der Aktionen
     */
    private void setBtnPrintEnabled(){
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            btnPrintAndLogout.setEnabled(true);
        });
    }

    /**
     * Setzt den Button zum Unterbinden von mehrmaligen Gebrauch
     */
    private void setBtnPrintDisabled(){
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            btnPrintAndLogout.setEnabled(false);
        });
    }

    @Override
    protected void onResume() {
        // Keeps the display on while this screen is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();
        // Cleared here so the printer callbacks in ShiftResultPrintListener update the UI again.
        this.paused = false;
        fehlerManager.setActive(this);
    }

    @Override
    protected void onPause() {
        fehlerManager.setInActive(this);
        super.onPause();
    }

    /**
     * Requests the logout through fromActivity; the result arrives later in
     * LogoutListener.verkaeuferabgemeldet, which enables the button again.
     */
    private void logout() {
        setBtnPrintDisabled();

        regularPause.setValue(true);
        this.fromActivity.activityLogout(this.verkaeufer);
    }

    @Override
    protected void onDestroy() {
        // onCreate returned early without a factory, so nothing was registered.
        if (this.syteriaFactory == null) {
            super.onDestroy();
            return;
        }
        // imageLineManager was registered on status in initListener; it is removed from that
        // object before being shut down and dropped.
        if (this.imageLineManager != null) {
            status.removePropertyChangeListener(this.imageLineManager);
            this.imageLineManager.shutdown();
            this.imageLineManager = null;
        }

        // Unregisters what initListener and initFehlerManager registered, on the same objects.
        status.removePropertyChangeListener(this.statusListener);
        this.syteriaFactory.getSignalManager().remove(this.logoutListener);
        this.fehlerManager.remove(this);

        this.fehlerManager = null;
        this.statusListener = null;
        this.status = null;

        super.onDestroy();
    }

    @Override
    public ActivityFehlerAndStatusManager getFehlerManager() {
        return this.fehlerManager;
    }

    @Override
    protected String getTag() {
        return mTag;
    }

    @Override
    protected void cleanupForMemoryRelease() {

    }

    /**
     * Only stores the latest status object; no display is refreshed here.
     */
    @Override public void onStatus(Status statusObject, String logmessage) {
        this.status = statusObject;
    }

    @Override public void refreshDatenAnzeige(int auftragCount) {

    }

    /**
     * Static nested class that reaches the activity only through getActivity; when that yields
     * null the logout callback does nothing.
     */
    public static class LogoutListener extends DefaultActivityDienstListener<SchichtPrintActivity> {
        public LogoutListener(SchichtPrintActivity activity) {
            super(activity);
        }

        @Override public void verkaeuferabgemeldet(Verkaeufer abgemeldet, int retCode, String logmessage) {
            SchichtPrintActivity activity = this.getActivity();
            if (activity != null) {
                AlertDialog.Builder alertDialogBuilder;

                // retCode 0 is the only success value: result OK and a farewell dialog whose OK
                // button or cancel ends the screen. Any other code shows logmessage in an error
                // dialog and keeps the screen open.
                if (retCode == 0) {
                    // Erfolg
                    activity.setResult(RESULT_OK);

                    alertDialogBuilder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Info, activity);
                    alertDialogBuilder.setTitle(R.string.title_logout_bye);
                    alertDialogBuilder.setMessage(this.getActivity().getString(R.string.msg_logout_bye));
                    alertDialogBuilder.setOnCancelListener(dialog -> activity.finish());
                    alertDialogBuilder.setNeutralButton(R.string.label_ok,(dialog, which) -> {
                        activity.toMainActivity();
                    });
                } else {
                    // Fehlschlag
                    alertDialogBuilder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Fehler,activity);
                    alertDialogBuilder.setTitle(R.string.title_logout_failed);
                    alertDialogBuilder.setMessage(logmessage);
                    alertDialogBuilder.setNeutralButton(R.string.label_ok, (dialog, which) -> {
                        dialog.dismiss();
                    });
                }

                // The print button is enabled again in both cases, and the dialog is shown on the
                // UI thread, since the callback may come from another thread.
                activity.runOnUiThread(() -> {
                    activity.setBtnPrintEnabled();
                });

                activity.runOnUiThread(alertDialogBuilder::show);
            }
        }
    }

    /**
     * Receives the printer callbacks for a print job; only onDruckStatus acts, the two Bluetooth
     * callbacks are empty.
     */
    private class ShiftResultPrintListener implements PrinterStatusListener {

        @Override public void bluetoothConnectionStatus(BluetoothConnectionStatus status) {

        }

        @Override public void bluetoothStatus(int statusCode) {

        }

        @Override public void onDruckStatus(int druckStatus) {
            // Logs through the activity's printer field; from the next line on the local printer
            // shadows it.
            protokoll.write(LEVEL2, SchichtPrintActivity.class, "onDruckStatus(" + PrinterFassade.nameDruckStatus(druckStatus) + ")", Kenn.PROG, "StatusMeldung von " + printer.getClass().getSimpleName() + ": " + druckStatus, Typ.MELDUNG, null);
            PrinterFassade printer = PrinterFassade.getInstance();
            switch (druckStatus) {
                case 1:
                    // Statuses 1 and 2 only change the printer icon, and only while the screen is
                    // not paused.
                    if (!paused) {
                        runOnUiThread(() -> imageLineManager.setImageResourcePrinter(R.drawable.printer_green));
                    }
                    break;
                case 2:
                    if (!paused) {
                        runOnUiThread(() -> imageLineManager.setImageResourcePrinter(R.drawable.printer_green_working));
                    }
                    break;
                case 3:
                    // Drucken fertig
                    printer.remove(this);
                    runOnBackgroundThread(() -> druckAbgeschlossen(true));
                    PersisterFactory.getInstance().getFKDruckPersister().deleteSentToServer();
                    logout();
                    break;
                case 5:
                // 5 and 8 are logged as unsuccessful; the listener is removed on the UI thread
                // only when not paused, and no message box is shown.
                case 8:
                    protokoll.write(Stufe.IMMER, SchichtPrintActivity.class, "onDruckStatus", Kenn.PROG, "Druck nicht erfolgreich (" + PrinterFassade.nameDruckStatus(druckStatus) + ")", Typ.WARNUNG, null);
                    if (!paused) {
                        runOnUiThread(() -> {
                            druckAbgeschlossen(false);
                            printer.remove(this); // make sure this instance is not used any more.
                        });
                    }
                    break;
                default:
                    // Any other status gets a text from getStatusText, a log entry and, while not
                    // paused, a message box after the listener is removed.
                    String statusText = getStatusText(druckStatus);
                    protokoll.write(Stufe.IMMER, SchichtPrintActivity.class, "onDruckStatus", Kenn.PROG, "Druck nicht erfolgreich (" + statusText + ")", Typ.WARNUNG, null);
                    if (!paused) {
                        runOnUiThread(() -> {
                            druckAbgeschlossen(false);
                            printer.remove(this); // make sure this instance is not used any more.
                            SyteriaPopupWindow.showMsgBox("Ausdruck fehlgeschlagen! Status=" + statusText, MsgBoxStyle.Exclamation, SchichtPrintActivity.this);
                        });
                    }
                    break;
            }
        } // onDruckStatus()

        /**
         * Example: 6 gives "kannNichtDrucken: Bluetooth" and 7 gives "kannNichtDrucken:
         * Verbindung"; for any other value the prefix is cleared and only the nameDruckStatus text
         * is returned.
         */
        private static String getStatusText(int druckStatus) {
            StringBuilder st = new StringBuilder();
            st.append("kannNichtDrucken: ");
            if (druckStatus == 6) {
                st.append("Bluetooth");
            } else if (druckStatus == 7) {
                st.append("Verbindung");
            } else {
                st.setLength(0);
                st.append(PrinterFassade.nameDruckStatus(druckStatus));
            }
            return st.toString();
        }

        /**
         * Only success does anything: a log entry and the green printer icon; false leaves
         * everything unchanged.
         */
        private void druckAbgeschlossen(boolean success) {
            if (success) {
                protokoll.write(Stufe.IMMER, SchichtPrintActivity.class, "druckAbgeschlossen", Kenn.PROG, "Schichtendebeleg erfolgreich ausgedruckt.", Typ.MELDUNG, null);
                runOnUiThread(() -> imageLineManager.setImageResourcePrinter(R.drawable.printer_green));
            }
        }
    }

    public enum SchichtendebelegType {
        SCHICHTENDEBELEG,
        SCHICHTENDEBELEG_QRCODE,
    }

    /**
     * Draws the receipt. Ticket records are fetched and split once in the constructor, so every
     * bitmap from one instance shows the same totals, while the seller's logout time is read anew
     * at each render.
     */
    private class SchichtendebelegCreator {
        private final Verkaeufer verkaeufer;
        private static final String TITLE = "Schichtendebeleg";
        /**
         * Uses the device's default locale for currency symbol and separators.
         */
        private static final NumberFormat CURRENCY_FORMAT = NumberFormat.getCurrencyInstance();
        private final Typeface font;
        private final Typeface fontBold;
        private static final float PIXELS_NORMAL_TEXT = 20;
        private static final float PIXELS_BOLD_TEXT = 37;
        /**
         * DIST_X = (int)(20 * 1.4) = 28, the left x of every body line.
         */
        private static final int DIST_X = (int) (PIXELS_NORMAL_TEXT * 1.4d);;
        private static final int DIST_Y = (int) (PIXELS_NORMAL_TEXT * 1.6d);;
        /**
         * One Paint shared by all drawing methods here; each call sets the attributes it needs,
         * and an alignment set earlier stays until a setter changes it.
         */
        private static final Paint paint = new Paint();
        /**
         * Filled by sortFKDruckData: records that are not cancelled here, cancelled ones in
         * fKDruckStornoData.
         */
        private FKDruck[] fKDruckPrintedData;
        private FKDruck[] fKDruckStornoData;

        public SchichtendebelegCreator(Verkaeufer verkaeufer) {
            this.verkaeufer = verkaeufer;
            AssetManager assets = SchichtPrintActivity.this.getBaseContext().getAssets();
            this.font = Typeface.createFromAsset(assets, "fonts/ARIBLK.TTF");
            this.fontBold = Typeface.createFromAsset(assets, "fonts/ARIALBD.TTF");
            // Needs the seller's number, login time and server ID to be set, since the query uses
            // them.
            sortFKDruckData(getFkDruckData());
        }

        /** Erzeugt das Schichtendebeleg-Bild (BitMap).
         * SCHICHTENDEBELEG = komplette Bitmap mit all ihren Informationen.
         * SCHICHTENDEBELEG_QRCODE = zusätzlich mit einem QR-Code in der Größe von 275px.
         */
        public Bitmap createBitmap(@NonNull SchichtendebelegType type) {
            Bitmap result;
            switch (type) {
                case SCHICHTENDEBELEG:
                    // 480 px fits the nine body lines, whose last baseline lies at 402; 830 px
                    // leaves room for the 275 px QR code and a second closing line at 687.
                    result = generateSchichtendebelegBitmap(640, 480, false);
                    break;
                case SCHICHTENDEBELEG_QRCODE:
                    result = generateSchichtendebelegBitmap(640, 830, true);
                    break;
                default:
                    throw new IllegalArgumentException("Unbekannter SchichtendebelegType");
            }
            return result;
        }

        private Bitmap generateSchichtendebelegBitmap(int bitMapWidth, int bitMapHeight, boolean showQRCode) {
            Bitmap bmp = Bitmap.createBitmap(bitMapWidth, bitMapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Fills the background white before initPaint switches the paint to black, so the
            // canvas starts blank.
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, bitMapWidth, bitMapHeight, paint);
            initPaint();
            setPainTitleText();

            // Centred title at x = 640 * 0.5 - 2 * 28 = 264, baseline 69.
            canvas.drawText(TITLE, bitMapWidth * 0.5f - (2 * DIST_X), 69.0f, paint);
            setPaintNormalText();
            // vel is the running y baseline; each printNormalLine adds 37, so lines land at 106,
            // 143, 180 and so on, the ninth (the dashed line) at 402.
            float vel = 69.0f; // "Velocity"
            vel = printNormalLine(canvas, "Verkäufernummer: " + this.verkaeufer.getVerkaeuferNummer(), vel);
            vel = printNormalLine(canvas, "Name: " + this.verkaeufer.getVerkaeuferVorname() +
                    " " + this.verkaeufer.getVerkaeuferName(), vel);
            vel = printNormalLine(canvas, "Geräte-ID: " + SchichtPrintActivity.this.esmInit.getGeraeteID().toString(), vel);
            vel = printNormalLine(canvas, "Anmeldezeitpunkt: " + ESMFormat.esmDatumZeitNoSeconds(this.verkaeufer.getVerkaeuferAuthAnm()), vel);
            vel = printNormalLine(canvas, "Druckzeitpunkt: " + ESMFormat.esmDatumZeitNoSeconds(this.verkaeufer.getVerkaeuferAuthAbm()), vel);
            double sumPrintedData = getSumForFKDruck(fKDruckPrintedData);
            vel = printNormalLine(canvas, this.fKDruckPrintedData.length + " gedruckte Fahrkarten: " + CURRENCY_FORMAT.format(sumPrintedData), vel);
            double sumFKDrucksStorno = getSumForFKDruck(fKDruckStornoData);
            vel = printNormalLine(canvas, this.fKDruckStornoData.length + " stornierte Fahrkarten: " + CURRENCY_FORMAT.format(sumFKDrucksStorno), vel);
            // The sum is the printed total minus the cancelled total, e.g. 12.50 - 2.50 gives
            // 10.00 in the currency format.
            vel = printNormalLine(canvas, "Summe: " + CURRENCY_FORMAT.format(sumPrintedData - sumFKDrucksStorno), vel);
            // From here on text is centred on x = 28 until setPaintNormalText resets the
            // alignment.
            paint.setTextAlign(Paint.Align.CENTER);
            vel = printNormalLine(canvas, getEndString(), vel);
            if (showQRCode) {
                int QR_SIZE = 275;
                int QR_BOTTOM_DIST = 40;

                // The QR code starts at the last baseline, 402 in the example, with an x offset of
                // 40, so its pixels cover x 40 to 314 and y 402 to 676.
                int velocityInt = (int)vel; // Mappe den Float-Wert auf in Int
                BitMatrix qrCodeMap = generateQRCodeBitMatrix(QR_SIZE, QR_SIZE); // Creates a bitmap of the QR Code
                for (int i = 0; i < QR_SIZE; ++i) {
                    for (int j = 0; j < QR_SIZE; ++j) {
                        // qrCodeMap.get returns a boolean (true = black, false = white)
                        int color = qrCodeMap.get(i, j) ? Color.BLACK : Color.WHITE;
                        bmp.setPixel(i + QR_BOTTOM_DIST, velocityInt + j, color); // Leave a small margin on the top
                    }
                }
                paint.setTextAlign(Paint.Align.CENTER);
                // Adding 248 plus the 37 from printNormalLine puts the closing line at 402 + 285 =
                // 687, below the QR bottom at 676.
                vel += 248; // Move the cursor down so it knows it needs to print the final line past the QR Code
                vel = printNormalLine(canvas, getEndString(), vel);
            }
            return bmp;
        }

        /**
         * Draws "M U S T E R" in 75 px bold along a horizontal path at y = 106, the baseline of
         * the first body line, starting 50 px from the left. It uses its own Paint, so the shared
         * paint keeps its settings.
         */
        public Bitmap druckeMusterStempel(Bitmap bitmap) {
            int width = bitmap.getWidth();
            Bitmap mutableBitmap = Bitmap.createBitmap(bitmap);
            Canvas canvas = new Canvas(mutableBitmap);
            Paint paint = new Paint();

            paint.setTextSize(75);
            paint.setColor(Color.BLACK);
            paint.setTypeface(this.fontBold);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAlpha(255);

            Path path = new Path();
            path.moveTo(0, 106);
            path.lineTo(width, 106);

            canvas.drawTextOnPath("M U S T E R", path, 50, 0, paint);

            return mutableBitmap;
        }

        private BitMatrix generateQRCodeBitMatrix(int qrWidth, int qrHeight) {
            // Times are formatted in the CET time zone, and the pattern appends a literal Z.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMAN);
            dateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
            String anmeldeZeitpunkt = dateFormat.format(this.verkaeufer.getVerkaeuferAuthAnm().getTime());
            String druckZeitpunkt = dateFormat.format(this.verkaeufer.getVerkaeuferAuthAbm().getTime());
            double summe = getSumForFKDruck(fKDruckPrintedData) - getSumForFKDruck(fKDruckStornoData);
            // JSON-shaped payload; String.format with Locale.ENGLISH keeps a dot as the decimal
            // separator, e.g. a sum of 10.0 becomes 10.00.
            String header = "{\n" +
                    "\"verkaeuferID\": %d,\n" +
                    "\"transaktionID\": %d,\n" +
                    "\"anmeldeZeitpunkt\": \"%s\",\n" +
                    "\"druckZeitpunkt\": \"%s\",\n" +
                    "\"summe\": %.2f\n" +
                    "}\n";

            String result = String.format(Locale.ENGLISH, header, this.verkaeufer.getVerkaeuferNummer(), this.verkaeufer.getVerkaeuferAuthAPs(), anmeldeZeitpunkt, druckZeitpunkt, summe);

            QRCodeWriter writer = new QRCodeWriter();

            Hashtable qrCodeHintMap = new Hashtable();
            // Requests error correction level H, passed as its name string.
            qrCodeHintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H.toString());

            try {
                return writer.encode(result, BarcodeFormat.QR_CODE, qrWidth, qrHeight, qrCodeHintMap);
            } catch (WriterException e) {
                // On an encoding failure only a debug log entry is written and null is returned.
                SyteriaLogger.getLogger().d("SchichtPrintActivity generateQRCodeBitMatrix()", e.toString());
            }
            return null;
        }

        @NonNull private static String getEndString() {
            StringBuilder sbEnde = new StringBuilder();
            // 100 dashes form the separator line.
            for (int i = 0; i < 100; i++) {
                sbEnde.append('-');
            }
            return sbEnde.toString();
        }

        private void sortFKDruckData(FKDruck[] fkDrucks) {
            List<FKDruck> stornoList = new ArrayList<>();
            List<FKDruck> druckList = new ArrayList<>();
            for (FKDruck singleFKDruck : fkDrucks) {
                // Records with a primary key of 0 go into neither list.
                if (singleFKDruck.getAutoIcrementPK() != 0) {
                    if (singleFKDruck.isStorno()) {
                        stornoList.add(singleFKDruck);
                    } else {
                        druckList.add(singleFKDruck);
                    }
                }
            }
            this.fKDruckStornoData = stornoList.toArray(new FKDruck[0]);
            this.fKDruckPrintedData = druckList.toArray(new FKDruck[0]);
        }

        private FKDruck[] getFkDruckData() {
            return PersisterFactory.getInstance().getFKDruckPersister()
                    .getFkDruckForCurrentShift(this.verkaeufer.getVerkaeuferNummer(), this.verkaeufer.getVerkaeuferAuthAnm(), this.verkaeufer.getVdvServerID());
        }

        /**
         * Adds up getFahrkartePreis of each record; an empty array gives 0.0.
         */
        private double getSumForFKDruck(FKDruck[] fKDruckData) {
            double sum = 0.0;
            for (FKDruck singleFkData : fKDruckData) {
                sum += singleFkData.getFahrkartePreis();
            }
            return sum;
        }

        /**
         * Zeichnet eine Zeile mit normalem Stil
         */
        private float printNormalLine(Canvas text, String line, float velX) {
            // An empty line draws nothing and does not advance the baseline.
            if (line.isEmpty()) {
                return velX;
            }
            // The step is the title size 37, not the normal 20, which leaves space between the 20
            // px lines.
            velX += PIXELS_BOLD_TEXT;
            text.drawText(line, DIST_X, velX, paint);
            return velX;
        }

        private void initPaint() {
            ColorMatrix cm = new ColorMatrix();

            // SRC mode writes the paint colour straight over the pixels instead of blending.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setAlpha(0x00);
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setLinearText(true);
            paint.setSubpixelText(true);

            // Saturation 0 makes every colour drawn with this paint grey.
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);

            paint.setStyle(Paint.Style.FILL);
            // setColor also sets the alpha, so text is drawn in opaque black.
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(0);
        }

        /**
         * Setzt die Parameter für normalen Text
         */
        private void setPaintNormalText() {
            paint.setTextSize(PIXELS_NORMAL_TEXT);
            paint.setTextScaleX(1);
            paint.setTypeface(this.font);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Setzt die Parameter für den Titeltext
         */
        private void setPainTitleText() {
            paint.setTextSize(PIXELS_BOLD_TEXT);
            paint.setTextScaleX(1);
            paint.setTypeface(this.fontBold);
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
