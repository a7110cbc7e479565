package de.syteria.androidutils.service;

import de.syteria.utils.datetime.DateDiff;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AboPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.AnfrageTyp;
import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.enums.DienstKennung;
import de.syteria.utils.enums.HttpXmlErgebnisEnum;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.TimerFlag;
import de.syteria.utils.enums.VDVCommonAnfrageTyp;
import de.syteria.utils.error.ResponseFehlerAnalyser;
import de.syteria.utils.fachdienst.VDVCommon;
import de.syteria.utils.fachdienst.VDVFachdienst;
import de.syteria.utils.http.InputHandler;
import de.syteria.utils.http.ResponseObject;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GeraeteId;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.StatusProperties;
import de.syteria.utils.vbhelper.ByRefInteger;
import de.syteria.utils.vbhelper.ByRefObject;

import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * For each VDV server, this either fetches data on an existing subscription or sets up a new one.
 * call() returns the last response received.
 */
public class HoleDatenRunnable implements Callable<ResponseObject> {

    private VDVFachdienst.VDVRequestEventArgs ev;
    private String[] vdvServer;
    /**
     * Set at the start of call() and cleared only in exit(), which every call() path reaches.
     */
    private boolean running = false;
    private GeraeteId geraeteID;
    /** Wird im Moment nicht verwendet */
    private final boolean stopped = false;
    private boolean overrideAboId = false;
    private final ByRefObject<Long> aboID = new ByRefObject<>(-1L);
    private final AboPersister persister = PersisterFactory.getInstance().getAboPersister();
    private final StringBuilder msg = new StringBuilder();
    private ResponseObject sendRead = null;
    private final DienstKennung dienst;
    private final InputHandler handler;
    private final VDVCommon vdvCommon;
    private final TimerManager timerManager;
    private final ESMProtokoll protokoll;
    private final ResponseFehlerAnalyser fehleranalyzer;
    private final RequestAppender requestAppender;
    /**
     * Static, so the count spans all instances. Only the very first data fetch since class load
     * triggers the VermStatus override.
     */
    private static int holeDatenCounter = 0;

    /**
     * Interface um dem Konstruktor von außen Methoden übergeben zu können, die Daten an einen
     * übergebenen Request anhängen.
     */
    public interface RequestAppender {
        void appendAboInfo(VDVFachdienst.VdvAboRequestBuilder builder);
        boolean cancelAboEinrichtung();
    }

    public HoleDatenRunnable(
            VDVCommon vdvCommon
            , DienstKennung dienst
            , TimerManager timerManager
            , StatusProperties statusProperties
            , RequestAppender requestAppender)
    {
        this.dienst = dienst;
        this.handler = VDVFachdienst.getNewResponseHandler(vdvCommon, dienst, statusProperties);
        this.vdvCommon = vdvCommon;
        this.timerManager = timerManager;
        this.protokoll = SyteriaFactory.getInstance().getProtokoll();
        this.fehleranalyzer = ResponseFehlerAnalyser.getInstance();
        this.requestAppender = requestAppender;
    }

    public boolean isRunning() {
        return this.running;
    }

    @Override
    public ResponseObject call() {
        this.running = true;
        Thread.currentThread().setName(getClass().getSimpleName());
        // Nothing is sent when the stop flag is set, the app is not RUNNING, or vdvCommon is null.
        // exit() still reports holeDaten as not running.
        if (!TimerManager.getTimerFlagEnumset().contains(TimerFlag.STOP_HOLEDATEN_TIMER)
                && ESMInit.getInstance().getStatus() == AppStatus.RUNNING
                && vdvCommon != null)
        {
            // Reset before isAboVorhanden fills in the subscription id. msg is a shared message
            // buffer reused for every server.
            aboID.setObject(-1L);
            msg.setLength(0);

            /* Die Werte für diese Stammdaten werden nicht mehr in den Parametern
             * gehalten, sondern werden immer über die ESMInit-Klasse übermittelt.
             * Somit müssen die Werte bei jeder Änderung dort nicht mehr neu
             * übermittelt werden, es muss nur die Variable in der ESMInit-Klasse
             * überschrieben werden. */
            vdvServer = ESMInit.getInstance().getVDVServerNames();
            geraeteID = ESMInit.getInstance().getGeraeteID();
            prepareSendRead();
        } else {
            exit();
        }
        // sendRead is never reset here. When no request goes out, this returns whatever an earlier
        // call left, or null on first use.
        return sendRead;
    }


    private void exit() {
        running = false;
        // Tells the signal manager that holeDaten is no longer running.
        SyteriaFactory.getInstance().getSignalManager().fromDienst().holeDatenRunning(running);
        System.gc();
    }

    /**
     * Bereitet für jeden VDV-Server den HoleDaten- bzw. Abo-Request vor und schickt ihn ab.
     * Ggf. entfällt der Request, wenn das Abo gerade erst verfallen ist.
     */
    private void prepareSendRead() {
        //Aboserver abfragen
        for (String aServer : vdvServer) {
            Calendar verfallZst = ESMFormat.defaultMinTime();
            ev = VDVFachdienst.createAboRequestHoleDaten(dienst, aServer, geraeteID,  msg);
            // While SETUP_TERMINAL_ON_START is set, every server gets a subscription request, even
            // with a valid subscription. The flag is removed with the first such request.
            boolean signalStat = TimerManager.getTimerFlagEnumset().contains(TimerFlag.SETUP_TERMINAL_ON_START);
            boolean aboExiste = vdvCommon.isAboVorhanden(dienst, aServer, geraeteID, aboID, verfallZst);
            // Only an existing subscription can count as expired; see checkAboVerfall for the
            // 105-minute limit.
            boolean aboVerfall = aboExiste && checkAboVerfall(verfallZst);
            AnfrageTyp anfrageTyp = AnfrageTyp.DatenAbrufenAnfrage;
            // overrideAboId erzwingt die Abo-Einrichtung.
            if (!signalStat && aboExiste && !aboVerfall && !overrideAboId) {
                protokoll.write(
                        ESMProtokoll.Stufe.LEVEL2
                        , this.getClass()
                        , "HoleDatenThread.run()"
                        , ESMProtokoll.Kenn.PROG
                        , "Abo ist eingerichtet, hole Daten..."
                        , null
                );
                holeDatenCounter++;
                // Beim ersten Datenabruf das Überschreiben des VermStatus anstoßen.
                if (holeDatenCounter == 1) {
                    timerManager.setOverrideVermStatusNessessary(true);
                }
                // Ansonsten, wenn das Abo verfallen oder nicht vorhanden ist, ein neues Abo setzen.
            } else {
                // Gibt es ein Abo, darf es maximal 70 Sekunden verfallen sein. Ansonsten wird
                // ein neues Abo eingerichtet. Ausnahme ist overrideAboId = true.
                Calendar now = ESMFormat.now();
                // If the expiry lies no more than 70 seconds before now and no override is set,
                // this round sends nothing for this server. Example: 60 s past expiry gives no
                // request, 71 s gives a new subscription.
                if (((int) DateDiff.dateDiff(DateInterval.SECOND, verfallZst, now) <= 70 && !overrideAboId)) {
                    this.ev = null;
                } else {
                    anfrageTyp = AnfrageTyp.AboAnfrage;
                    //Nachdem das erste gelesen wurde, muss das Signal ausgeschaltet werden.
                    TimerManager.removeTimerFlag(TimerFlag.SETUP_TERMINAL_ON_START);

                    //aktuelle Parameter laden
                    verfallZst = persister.getVerfallZst(dienst, aServer, geraeteID, msg);
                    // Stays at 1 hour unless dbInitIntHolen finds a configured value.
                    ByRefInteger vorschauStunden = new ByRefInteger(1);
                    GlobalDefinition.getInstance().dbInitIntHolen("", InitKey.PPC_VorschauStunden, vorschauStunden);
                    String unternehmerGeraeteId;
                    unternehmerGeraeteId = ESMInit.getInstance().getMobileZentraleUnternehmerGeraeteId();

                    VDVFachdienst.VdvAboRequestBuilder builder = VDVFachdienst.VdvAboRequestBuilder()
                            .setClientGeraeteId(geraeteID)
                            .setVdvServer(aServer)
                            .setDienstKennung(dienst)
                            .setAnfrageTyp(VDVCommonAnfrageTyp.AboAnfrage)
                            .setVerfallZst(verfallZst)
                            .setAboId(aboID.getObject())
                            .setVorschauStunden(vorschauStunden.getValue())
                            .setUnternehmerGeraeteId(unternehmerGeraeteId)
                            .setOverrideAboId(overrideAboId)
                            .setAboKursVorVerfall(aboVerfall)
                            ;
                    // Wird vor der AboEinrichtung abgefragt ob diese abgebrochen werden soll.
                    // Wenn ja, wird ev auf null gesetzt.
                    if (!requestAppender.cancelAboEinrichtung()) {
                        requestAppender.appendAboInfo(builder);
                        this.ev = builder.build();
                    } else {
                        this.ev = null;
                    }

                }
            }
            // Nun wird das Request geschickt.
            if (ev != null) {
                // The follow-up fetch is tried only when the request was actually sent, because it
                // reads the fresh sendRead.
                if (doSendRead(anfrageTyp))   neustartNachAboEinrichtung(aServer);
            }
        }
        // Runs once after all servers, also when the server list is empty.
        exit();
    }

    /**
     * Überprüft, ob der Verfallszeitpunkt des Abos mehr als 105 Minuten zurückliegt.
     * @param verfallZst Verfallszeitpunkt des Abos
     * @return true, wenn der Verfall mehr als 105 Minuten zurückliegt
     */
    private boolean checkAboVerfall(Calendar verfallZst) {
        long diff = DateDiff.dateDiff(DateInterval.MINUTE, verfallZst, ESMFormat.now());
        // 120 - 15 = 105 minutes. A diff of 106 counts as expired; exactly 105 does not.
        return diff > (120 - 15);
    }

    /**
     * Tatsächliches Absetzen des Requests.
     * @param anfrageTyp Typ der Anfrage
     * @return true, wenn der Request geschickt wurde
     */
    private boolean doSendRead(AnfrageTyp anfrageTyp) {
        // If the app left RUNNING meanwhile, nothing is sent and sendRead keeps its previous
        // value.
        if (ESMInit.getInstance().getStatus() == AppStatus.RUNNING) {
            sendRead = SyteriaFactory.getInstance().getESMService().sendRead(
                    anfrageTyp
                    , ESMInit.getInstance().getCommServerHost()
                    , ESMInit.getInstance().getCommServerPort()
                    , ev.getCompleteRequest()
                    ,-1
                    ,-1
                    ,60
                    ,false
                    , null
                    , msg
            );
            // Dienstfehler werden über den fehleranalyzer behandelt
            fehleranalyzer.handleFehler(dienst, sendRead);
            // The input handler receives every response, including those the error analyser has
            // already handled.
            handler.newInput(sendRead);
            return true;
        }
        return false;
    }


    /**
     * Hier wird nochmals ein HoleDaten-Request geschickt, aber nur dann,
     * wenn als sendRead eine formal korrekte Antwort geliefert wurde, deren erster
     * Tagname "AboAntwort" ist. Vor dem Abruf wird eine Sekunde gewartet.
     * @param aServer VDV-Server
     */
    private void neustartNachAboEinrichtung(String aServer) {
        boolean doAbo;
        doAbo = sendRead.getFormalePruefungErgebnis() == HttpXmlErgebnisEnum.ok
                && sendRead.getFirstTagName().equals("AboAntwort");
        if (doAbo) {
            ev = VDVFachdienst.createAboRequestHoleDaten(dienst, aServer, geraeteID, msg);
            try {
                // The fetch is sent after the pause even if the sleep is interrupted; the
                // interruption is only logged.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                protokoll.write(
                        ESMProtokoll.Stufe.LEVEL3
                        , this.getClass()
                        , "HoleDaten"
                        , ESMProtokoll.Kenn.PROG
                        , "Fehler beim warten nach AboEinrichtung für Datenabruf"
                        , e
                );

            }
            // The return value is ignored, so a non-RUNNING app silently drops this fetch.
            doSendRead(AnfrageTyp.DatenAbrufenAnfrage);
        }
    }


    /**
     * The override stays in effect for every later call() until it is reset.
     */
    public void setOverrideAboId(boolean overrideAboId) {
        this.overrideAboId = overrideAboId;
    }
}
