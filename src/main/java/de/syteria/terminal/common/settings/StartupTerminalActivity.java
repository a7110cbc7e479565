/*
 * Adapts the base startup activity for the terminal and, before the UI starts, lets the device
 * become a mobile central, either automatically or by the user's answer. A static block sets
 * class-wide values on other classes, and onCreate sets the data latch and the foreground service
 * class. pruefeKonfiguration hands an order status reset to a background thread.
 * benutzerFragenVorUiStart posts askMobileZentrale to the UI thread and then calls
 * waitforResult(), and askMobileZentrale counts waitforResult down once on each path.
 * startMainActivity launches MainActivity, starts the shutdown when it returns, and starts the
 * notifier timer.
 */
package de.syteria.terminal.common.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.activity.SyteriaPopupWindow;
import de.syteria.androidutils.service.ServiceManagerAndroid;
import de.syteria.androidutils.startup.SyteriaFactoryProductive;
import de.syteria.androidutils.startup.StartupActivity;
import de.syteria.ansatcomdiscomp.MainActivity;
import de.syteria.terminal.service.TerminalForegroundService;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.FrequentPlusItemNotifier;

import java.util.Timer;
import java.util.concurrent.CountDownLatch;

public class StartupTerminalActivity extends StartupActivity
{
    static
    {
        // Runs once when the class is loaded, before any instance exists; the static fields it
        // sets belong to other classes and affect every user of them.
        SyteriaPausableActivity.activityToIgnoreOnShutdown = StartupTerminalActivity.class;
        SyteriaFactoryProductive.activityToStart = MainActivity.class;
        SyteriaFactoryProductive.setTag("AAT");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate returns; with a count of 5, the latch opens only after five
        // countDown calls.
        ladeDatenLatch = new CountDownLatch(5);

        ServiceManagerAndroid.foregroundServiceClass = TerminalForegroundService.class;
    }

    @Override
    protected DienstKennung getDienst()
    {
        return DienstKennung.ast;
    }


    @Override
    protected void checkForUpdates()
    {
        super.checkForUpdates();
    }

    @Override
    public StringBuilder GenerateGeraeteInfo()
    {
        // Appends to the builder the base method returns, so the result ends with " Store=false".
        return super.GenerateGeraeteInfo().append(" Store=").append(false);
    }

    private void askMobileZentrale()
    {
        // Captured here because the click listener below also uses sigman and geraeteInfo later,
        // when a button is pressed.
        SignalManager sigman = syteriaFactory.getSignalManager();

        final String geraeteInfo = GenerateGeraeteInfo().toString();

        if (ESMInit.getInstance().isMobileZentrale())
        {
            int anzahlFahrzeuge = PersisterFactory.getInstance().getFahrzeugPersister().getMaxFahrzeugeProUnternehmer();

            // With one vehicle per operator, or when isumlauf is true, no question is asked and
            // the device becomes the mobile central at once.
            if (anzahlFahrzeuge == 1 || SyteriaFactory.isumlauf())
            {
                ESMInit.getInstance().setMobileZentraleSelect(true);
                sigman.fromActivity().activityIstMobileZentrale(true);

                protokoll.write(ESMProtokoll.Stufe.IMMER, this.getClass(), "askMobileZentrale.AnzahlFahrzeuge=1", ESMProtokoll.Kenn.PROG,
                        "--> SyteRia-Terminal automatisch als mobile Zentrale gestartet. Anzahl der Fahrzeuge = " + anzahlFahrzeuge + geraeteInfo,
                        ESMProtokoll.Typ.MELDUNG, 0, "", ESMProtokoll.Zustand.START, null);

                this.waitforResult.countDown();
            }
            else
            {
                // Handles both buttons: each sets the selection flag and the signal manager to the
                // same value, counts down and logs. Either way the dialog is dismissed and the
                // alertDialog reference is cleared.
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ESMInit.getInstance().setMobileZentraleSelect(true);
                                        sigman.fromActivity().activityIstMobileZentrale(true);
                                        StartupTerminalActivity.this.waitforResult.countDown();

                                        protokoll.write(ESMProtokoll.Stufe.IMMER, StartupTerminalActivity.this.getClass(), "askMobileZentrale.BUTTON_POSITIVE", ESMProtokoll.Kenn.PROG,
                                                "--> SyteRia-Terminal durch Benutzer als mobile Zentrale gestartet." + geraeteInfo, ESMProtokoll.Typ.MELDUNG,
                                                0, "", ESMProtokoll.Zustand.START, null);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        ESMInit.getInstance().setMobileZentraleSelect(false);
                                        sigman.fromActivity().activityIstMobileZentrale(false);
                                        StartupTerminalActivity.this.waitforResult.countDown();

                                        protokoll.write(ESMProtokoll.Stufe.IMMER, StartupTerminalActivity.this.getClass(), "askMobileZentrale.BUTTON_NEGATIVE", ESMProtokoll.Kenn.PROG,
                                                "--> SyteRia-Terminal durch Benutzer als Fahrerterminal gestartet." + geraeteInfo, ESMProtokoll.Typ.MELDUNG,
                                                0, "", ESMProtokoll.Zustand.START, null);

                                        break;
                                }
                                dialog.dismiss();
                                StartupTerminalActivity.this.alertDialog = null;
                            }
                        };


                // A finishing activity gets no dialog; counting down here still releases the wait,
                // and the selection flag is left unchanged.
                if (!isFinishing())
                {
                    AlertDialog.Builder builder = SyteriaPopupWindow.getMsgBoxBuilder(MsgBoxStyle.Question, this);
                    // Not cancelable, so only Ja or Nein can close the dialog, and each of them
                    // counts down.
                    builder.setMessage("Soll dieses Terminal als mobile Zentrale dienen?")
                            .setCancelable(false)
                            .setNegativeButton("Nein", dialogClickListener)
                            .setPositiveButton("Ja", dialogClickListener);

                    alertDialog = builder.create();
                    alertDialog.show();
                }
                else
                {
                    this.waitforResult.countDown();
                }
            }
        }
        else
        {
            // Devices not configured as mobile central only log and count down; the selection flag
            // is not touched.
            protokoll.write(ESMProtokoll.Stufe.IMMER, getClass(), "onResume()", ESMProtokoll.Kenn.PROG,
                    "--> SyteRia-Terminal als Fahrerterminal gestartet. Weil FZ nicht als MZ konfiguriert ist. Geräte ID MZ = " + ESMInit.getInstance().getMobileZentraleUnternehmerGeraeteId()
                            + geraeteInfo + " Mobile zentrale = " + ESMInit.getInstance().isMobileZentrale(), ESMProtokoll.Typ.MELDUNG,
                    0, "", ESMProtokoll.Zustand.START, null);

            this.waitforResult.countDown();
        }
    }

    @Override
    public void startActivity(Intent intent)
    {
        // Set for every Intent started through this activity, before the base call.
        regularPause.setValue(true);
        super.startActivity(intent);
    }

    @Override
    protected void pruefeKonfiguration()
    {
        // The reset is handed to runOnBackgroundThread and not awaited, so the base configuration
        // check starts right away.
        runOnBackgroundThread(this::setAuftraegeAtToAR);
        super.pruefeKonfiguration();
    }

    @Override
    protected void startMainActivity()
    {
        Intent mainActIntend = new Intent(this, MainActivity.class);

        // When MainActivity returns a result, this activity starts its shutdown runner.
        betterActivitylauncher.launch(mainActIntend, result ->
        {
            this.startShutdownRunner(true);
        });

        FrequentPlusItemNotifier freqItemNotifier = FrequentPlusItemNotifier.getInstance();
        // Each call starts the singleton notifier with a new named Timer and registers the
        // notifier with the signal manager.
        freqItemNotifier.startTimer(new Timer("Timer FrequentPlusItemNotifier"), false);
        signalManager.add(freqItemNotifier);
    }

    private void setAuftraegeAtToAR()
    {
        AuftragPersister auftragPers = PersisterFactory.getInstance()
                .getAuftragPersister();
        // One status change is made per configured VDV server name; with no names, nothing
        // changes.
        for (String vdvServerId : ESMInit.getInstance()
                .getVDVServerNames())
        {
            auftragPers.changeAuftragStatusAtToArAfterStorno(vdvServerId);
        }
    }

    @Override
    protected void benutzerFragenVorUiStart()
    {
        // Skipped when the activity is finishing or an update was chosen, so in those cases no
        // dialog is shown and there is no wait.
        if (this.isFinishing() == false && userWantsToUpdate==false) // muss die mobile Zentrale konfiguriert werden?
        {
            this.progressHandler.onProgress(95, "Mobile Zentrale?");
            // askMobileZentrale runs on the UI thread so it can show the dialog, while this thread
            // goes on to call waitforResult().
            this.runOnUiThread(this::askMobileZentrale);
            this.waitforResult();
        }
    }

}
