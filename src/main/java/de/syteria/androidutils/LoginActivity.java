package de.syteria.androidutils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.activity.ActivityFehlerAndStatusManager;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.androidutils.signal.DefaultActivityDienstListener;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.esmobjects.Verkaeufer;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.ActivityListener;

import java.util.concurrent.CountDownLatch;

/**
 * Stellt den Dialog zum Anmelden der Verkäufer bereit (LogIn).
 */
public class LoginActivity extends SyteriaPausableActivity {

    /**
     * Tag der Activity
     */
    private String mTag;

    /**
     * Zugriff auf Dienst
     */
    private ActivityListener fromActivity;

    /**
     * Referenz auf Listener
     */
    private LoginListener loginListener;

    /**
     * Referenz auf signal Manager
     */
    private SignalManager signalManager;

    /**
     * PIN
     */
    private EditText editTextPin;

    /**
     * Verkaeufer
     */
    private EditText editTextSellerId;

    /**
     * Log In Button
     */
    private Button btnLogin;

    /**
     * Verkaeuferummer
     */
    private int sellerId;

    /**
     * flag, zeigt an, ob Verkaeuferid gesetzt ist
     */
    private boolean isSellerIdSet;

    /**
     * flag, zeigt an, ob pin gesetzt ist
     */
    private boolean isPinSet;

    /**
     * Initialisiert Komponenten und setzt Ansicht dieser Activity.
     * @param savedInstanceState Zustand der Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory is checked before any layout or listener setup, so a missing factory
        // finishes the activity with nothing registered.
        super.onCreate(savedInstanceState);
        if(SyteriaFactory.getInstance() == null){
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        enableEdgeToEdgeSupport(R.id.login_container);

        SyteriaFactory syteriaFactory = SyteriaFactory.getInstance();

        this.signalManager = syteriaFactory.getSignalManager();
        this.fromActivity = signalManager.fromActivity();
        mTag = syteriaFactory.TAG() + "_LoginActivity";
        this.protokoll = syteriaFactory.getProtokoll();

        // The listener is registered here and removed again in onDestroy; it receives the login
        // result for this activity.
        this.loginListener = new LoginListener(this);
        signalManager.add(loginListener);

        initComponents();

    }

    /**
     * initialisiert die Elemente und Listener der Activity
     */
    private void initComponents(){
        this.btnLogin = findViewById(R.id.btnLogin);
        Button btnBack = findViewById(R.id.btnBack);
        this.editTextSellerId = findViewById(R.id.text_input_sellerId);
        this.editTextPin = findViewById(R.id.text_input_pin);

        // Login starts disabled by the layout as far as this code goes; the text watchers below
        // are the only place that enables it.
        btnLogin.setOnClickListener(view -> login());
        btnBack.setOnClickListener(view -> toMainActivity());

        this.editTextSellerId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Login is enabled only while both seller number and PIN hold at least one
                // character.
                isSellerIdSet = (editTextSellerId.length() > 0);
                btnLogin.setEnabled(isSellerIdSet && isPinSet);
            }
        });

        this.editTextPin.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The PIN is trimmed before its length is checked, so a 7-character paste counts
                // as set with 6 characters left.
                limitInput(s, 6, R.string.msg_ZeichenBegrenzungPIN);
                isPinSet = (editTextPin.length() > 0);
                btnLogin.setEnabled(isSellerIdSet && isPinSet);
            }

        });
    }

    /**
     * kürzt die Eingabe auf die erlaubte Länge und zeigt einen Hinweis an
     */
    private void limitInput(Editable s, int limit, int errorMessageResId) {
        // Deleting inside afterTextChanged fires the watcher again. The second pass sees at most
        // the limit, so the toast shows once and there is no loop.
        if (s.length() > limit) {
            // With limit 6 and "1234567", index 6 onward is removed, leaving "123456".
            s.delete(limit, s.length());
            Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * wechselt zur MainActivity
     */
    private void toMainActivity(){
        regularPause.setValue(true);
        finish();
    }

    /**
     * Gibt Ressourcen die nach beenden der Activity nicht mehr benötigt werden frei.
     */
    @Override
    protected void onDestroy() {
        SignalManager signalManager = SyteriaFactory.getInstance() != null ? SyteriaFactory.getInstance().getSignalManager() : null;
        if (signalManager != null && loginListener != null) {
            signalManager.remove(loginListener);
        }
        super.onDestroy();
    }

    /**
     * führt Login aus.
     * Wird beim klick auf Button 'Log In' ausgeführt
     */
    private void login(){
        // The button is disabled first so a second click can't send another login while the first
        // is pending. It is enabled again only on a failed result.
        btnLogin.setEnabled(false);
        // Both fields are parsed as decimal integers; the stored seller number is reused by relog.
        this.sellerId = Integer.parseInt(editTextSellerId.getText().toString());
        int pin = Integer.parseInt(editTextPin.getText().toString());
        // The coming pause is marked as regular before the login request is sent to the service.
        regularPause.setValue(true);

        fromActivity.activityLogin(sellerId, pin);
    }

    /**
     * führt Relog aus
     * @param popup    Auswahlpopup
     */
    private void relog(DialogInterface popup) {
        // The popup is closed before the logout below.
        popup.dismiss();
        // The logout uses the seller number from the last login attempt and the current time as
        // the logout time.
        Verkaeufer verkaeufer = new Verkaeufer();
        verkaeufer.setVerkaeuferNummer(sellerId);
        verkaeufer.setVerkaeuferAuthAbm(ESMFormat.now());
        String hinweis = "Verkäufernummer: " + verkaeufer.getVerkaeuferNummer();
        protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "relog",
                ESMProtokoll.Kenn.PROG, hinweis, ESMProtokoll.Typ.MELDUNG, null);
        // Count 1: the logout side counts it down once when it is done, and login must not start
        // before that.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        fromActivity.activityLogout(verkaeufer, countDownLatch);

        new Thread(() -> {
            try {
                // This runs from the dialog button, so a background thread waits until the logout
                // counts down the latch.
                countDownLatch.await();
            } catch (InterruptedException ex) {
                String fehler = "Fehler in Relog!";
                protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "relog",
                        ESMProtokoll.Kenn.PROG, fehler, ESMProtokoll.Typ.FEHLER, ex);
            }

            // Login runs again even after an interrupt; it re-reads both text fields rather than
            // reusing the earlier values.
            runOnUiThread(this::login);
        }).start();
    }

    /**
     * Wechselt beim Klick auf Zurück Button zur MainActivity
     */
    @Override
    public void onBackPressed(){
        regularPause.setValue(true);
        super.onBackPressed();
    }

    @Override
    protected String getTag() {
        return mTag;
    }

    @Override
    protected void cleanupForMemoryRelease() {
        //Es befinden sich keine Referenzen in dem LoginDialog, welche zum speicher bereinigen geändert werden müssen
    }

    @Override
    public ActivityFehlerAndStatusManager getFehlerManager() {
        return null;
    }

    @Override
    public void refreshDatenAnzeige(int flags) {
        //Es werden keine Verkaufsrelevanten Daten angezeigt!
    }

    public static class LoginListener extends DefaultActivityDienstListener<LoginActivity> {

        public LoginListener(LoginActivity context) {
            super(context);
        }

        /**
         * wird nach der Anmeldung ausgeführt. Diese Methode empfängt die von der ESM Bibliothek
         * gesendeten Verkäuferdaten und zeigt das Ergebnis der Anmeldung an.
         *
         * @param verkaeufer vom Verkaufsstand angemeldete Verkäufer
         * @param status     Status
         * @param info       Meldungstext bei fehlgeschlagener Anmeldung
         */
        @Override
        public void verkaeuferangemeldet(Verkaeufer verkaeufer, int status, String info) {
            // Without a live activity there is nowhere to show the result, so it is dropped.
            LoginActivity loginActivity = getActivity();
            if(loginActivity == null){
                return;
            }
            AlertDialog.Builder dialogBuilder;
            // Status 0 or a sample login counts as success. When status is not 0, verkaeufer must
            // not be null because it is read here.
            if (status == 0 || verkaeufer.getVerkaeuferMusterLogin() == 1) {
                dialogBuilder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Info, loginActivity);
                dialogBuilder.setTitle(R.string.title_login_welcome);
                dialogBuilder.setMessage(String.format(getActivity().getString(R.string.msg_login_welcome), verkaeufer.getVerkaeuferVorname() + " " + verkaeufer.getVerkaeuferName()));
                // On success, both OK and cancelling the dialog close the activity.
                dialogBuilder.setOnCancelListener(dialogInterface -> loginActivity.finish());
                dialogBuilder.setNeutralButton(R.string.label_ok, (dialog, which) -> loginActivity.finish());
            } else {
                dialogBuilder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Fehler, loginActivity);
                dialogBuilder.setTitle(R.string.title_login_failed);
                dialogBuilder.setMessage(info);

                // Only status 315 offers a yes/no choice, where yes logs the seller out and logs
                // in again.
                if (status == 315) {
                    dialogBuilder.setPositiveButton(R.string.label_yes, (dialogInterface, idx) -> {
                        loginActivity.relog(dialogInterface);
                    });
                    dialogBuilder.setNegativeButton(R.string.label_no, (dialogInterface, idx) -> {
                        dialogInterface.dismiss();
                    });
                } else
                    dialogBuilder.setNeutralButton(R.string.label_ok, (dialogInterface, idx) -> dialogInterface.dismiss());


                // The callback is not assumed to run on the UI thread, so both view changes are
                // posted there. The button enable is queued before the dialog is shown.
                loginActivity.runOnUiThread(() -> loginActivity.btnLogin.setEnabled(true));
            }

            loginActivity.runOnUiThread(dialogBuilder::show);
        }
    }
}
