/*
 * Plays acoustic signals for orders, driven by a java.util.Timer that startTimer supplies. A
 * repeating once-a-minute task either checks the stored orders for plus orders starting within the
 * next hour, or plays unconditionally in the Oedibus mode. A counter, minutesWithPlusItems, lets
 * the first matching minute pass silently. Order events go to SpieleTon, which resets the counter,
 * rings at once, or schedules a CountDownSignalTask one hour before the order begins.
 * setFehlerActive starts a chain of self-rescheduling error-tone tasks. Timer tasks and event
 * callbacks share alarmStatus, fehlerIsActive, fehlerTask and the counter, so startTimer must run
 * before the error tone or the countdown scheduling can work.
 */
package de.syteria.utils.signal;

import de.syteria.utils.datetime.DateAdd;
import de.syteria.utils.datetime.DateInterval;
import de.syteria.utils.datetime.ESMFormat;
import de.syteria.utils.db.AuftragPersister;
import de.syteria.utils.db.PersisterFactory;
import de.syteria.utils.enums.AuftragStatus;
import de.syteria.utils.enums.AuftragUeberStatus;
import de.syteria.utils.enums.InitKey;
import de.syteria.utils.enums.SoundType;
import de.syteria.utils.esmobjects.Auftrag;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.init.GlobalDefinition;
import de.syteria.utils.init.SignalManager;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.log.ESMProtokollEntry;
import de.syteria.utils.vbhelper.ByRefBoolean;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Spielt jede Minute ein Signal, solange Plusauftraege anstehen, und einen Fehlerton, solange ein Fehler aktiv ist.
 */
public class FrequentPlusItemNotifier extends AbstractDienstListener {

    /**
     * SingleTon
     */
    protected static FrequentPlusItemNotifier instance;
    /**
     * Zeitabstand der Timer-Ausfuehrung in Millisekunden
     */
    private static final long period = 60 * 1000L;
    /**
     * A start delay of zero means the first check runs as soon as the task is scheduled, and the
     * error tone also starts at once.
     */
    private static final long delay = 0L;

    /**
     * -1 after a reset, so the first minute that finds plus orders only raises it to 0, which
     * stays silent, and the next minute raises it to 1 and plays. Increments and resets both hold
     * the monitor of this object.
     */
    private volatile int minutesWithPlusItems = 0;
    private AlarmStatus alarmStatus = AlarmStatus.RUNNING;
    private AuftragPersister persister;
    private SignalManager signalManager;
    private Timer timer;
    private ESMProtokoll protokoll;
    private final Lock fehlerAlarmLock;
    private boolean fehlerIsActive;
    /**
     * Identifies the one live link of the error-tone chain. An older task that finds itself no
     * longer stored here stops.
     */
    private volatile FehlerNotifyTask fehlerTask;

    /**
     * 
     * @param aPersister Persistierungseinheit fuer die Auftraege
     */
    FrequentPlusItemNotifier(AuftragPersister aPersister) {
        persister = aPersister;
        SyteriaFactory factory = SyteriaFactory.getInstance();
        this.signalManager = factory.getSignalManager();
        this.protokoll = factory.getProtokoll();
        this.fehlerAlarmLock = new ReentrantLock();
    }

    private FrequentPlusItemNotifier() {
        // Uses the order persister provided by PersisterFactory.
        this(PersisterFactory.getInstance().getAuftragPersister());
    }

    public static FrequentPlusItemNotifier getInstance() {
        // Creates the object on the first call. After shutdown clears instance, the next call
        // builds a new object with fresh dependencies.
        if (instance == null)
            instance = new FrequentPlusItemNotifier();
        return instance;
    }

    public AlarmStatus getAlarmStatus() {
        return alarmStatus;
    }

    public void setPause(boolean flag) {
        if (flag) {
            this.alarmStatus = AlarmStatus.PAUSED;
        } else {
            this.alarmStatus = AlarmStatus.RUNNING;
            // Same effect as resetSignal on the counter: with -1, the next minute that has plus
            // orders stays silent.
            this.minutesWithPlusItems = -1;//in der ersten Runde danach noch kein Signal
        }
    }

    public boolean isPaused() {
        return alarmStatus == AlarmStatus.PAUSED;
    }

    public boolean isStarted() {
        // True only between startTimer and shutdown. setFehlerActive checks this before it
        // schedules anything.
        return timer != null;
    }
    
    public void shutdown(){
        // Set first, so a plus-order check that is still running logs "Kein Signal" and does not
        // play.
        alarmStatus = AlarmStatus.PAUSED;
        //Jetzt sind wir still und leise im PAUSED
        if (timer != null) {
            // Timer.cancel discards every task still pending on this timer, including the
            // error-tone chain and the countdowns.
            timer.cancel();
            timer.purge();
            String text = String.format("shutdown schon mal ausgef\u00fchrt?");
            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL2, this.getClass(), text).build());
        }
        timer = null;
        // With persister null, any PlusItemsNotifyTask that still runs skips its whole body.
        persister = null;
        instance = null;
        String text = String.format("shutdown ausgef\u00fchrt!");
        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL3, this.getClass(), text).build());
        protokoll = null;
    }

    @Override
    public void neuerAuftrag(int auftragP, String vdvServer) {
        SpieleTon(auftragP, vdvServer);
    }

    private void SpieleTon(int auftragP, String vdvServer) {
        // Loads the current state of the order, so a changed order is judged by its new start time
        // and status.
        Auftrag auftrag = persister.getAuftragById(auftragP, vdvServer);
        String text;
        Calendar aktStd = this.getNextHour();
        ByRefBoolean mitVorschauklingeln = new ByRefBoolean(true);
        // The holder starts at true before the lookup of the LOCAL_Vorschauklingeln setting. Only
        // the Verkaufsauftrag branch below reads the value.
        GlobalDefinition.getInstance().dbInitBooleanHolen("", InitKey.LOCAL_Vorschauklingeln, mitVorschauklingeln);

        // Example: at 10:00 the limit is 11:00, so a plus order beginning at 10:45 resets the
        // counter here. The repeating task then plays from its second matching minute onward.
        if (doesAuftragNeedSignal(auftrag, aktStd)) {
            resetSignal();
            text = String.format("F\u00fcr Auftrag %s klingeln zur\u00fcckgesetzt.", auftrag.toString());
            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL1, this.getClass(), text).build());
        }
        else {
             if (auftrag.isAuftragPlus()) {
                // A plus order beginning later, for example at 13:00, gets a countdown at 12:00.
                // That is the moment it would enter the one-hour window.
                Calendar aktPlusStdZwei = (Calendar) auftrag.getAuftragBeginn().clone(); //Auftragsbeginn minus 1 Std
                aktPlusStdZwei.add(Calendar.HOUR, -1);
                protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "Auftrag " + auftrag.getHpktBezVon() + " nach " + auftrag.getHpktBezNach().toString() + " ben\u00f6tigt noch kein Klingeln, klingeln auf "
                        + aktPlusStdZwei.getTime().toString() + " gesetzt").build());
                protokoll.write(ESMProtokoll.Stufe.LEVEL1, this.getClass(), "neuerAuftrag()", ESMProtokoll.Kenn.PROG,
                        "Auftrag " + auftrag.getAuftragPs() + " ben\u00f6tigt noch kein Klingeln, klingeln auf "
                                + aktPlusStdZwei.getTime().toString() + " gesetzt",
                        ESMProtokoll.Typ.MELDUNG, auftrag.getAuftragPs(), auftrag.getVdvServer(), null);
                // Throws a NullPointerException if startTimer has not been called yet, because
                // timer is still null.
                timer.schedule(new CountDownSignalTask(auftragP, vdvServer), aktPlusStdZwei.getTime());
            }
             else if (auftrag.getAuftragStatus() == AuftragStatus.V && mitVorschauklingeln.getValue()) {//Verkaufsauftrag
                // Plays one tone at once instead of using the minute counter. A Comdis order with
                // Ueberstatus X that begins more than an hour away reaches this branch or the
                // logging branch, and never gets a countdown.
                signalManager.play(SoundType.NEUER_AUFTRAG);
            }
            else {
                protokoll.write(ESMProtokoll.Stufe.LEVEL2, this.getClass(), "neuerAuftrag()", ESMProtokoll.Kenn.PROG,
                        "Auftrag " + auftrag.getAuftragPs() + " klingelt nicht ! Auftragueberstatus " + auftrag.getUeberStatus() + " Auftragstatus" + auftrag.getAuftragStatus() + " FZPS " + auftrag.getFzPs(),
                        ESMProtokoll.Typ.FEHLER, auftrag.getAuftragPs(), auftrag.getVdvServer(), null);
            }
        }
    }

    @Override
    public void auftragGeaendert(int auftragP, String vdvServer, boolean needNotify) {
        // needNotify is ignored: a changed order goes through the same evaluation as a new one.
        SpieleTon(auftragP, vdvServer);
    }

    @Override
    public void neueHaltestellen(int tagPs, String vdvServer){
        // New Haltestellen data only resets the counter. The repeating task decides in its next
        // minute whether a tone is due.
        resetSignal();
    }

    /**
     * Prueft, ob der Auftrag ein Plusauftrag (bzw. bei Comdis ein Auftrag mit Ueberstatus X) ist,
     * der vor dem uebergebenen Zeitpunkt beginnt.
     */
    private boolean doesAuftragNeedSignal(Auftrag auftrag, Calendar aktStd) {
        // The check is strictly "before": an order that begins exactly one hour from now does not
        // count yet.
        return ((auftrag.isAuftragPlus() || (SyteriaFactory.iscomdis() && auftrag.getUeberStatus() == AuftragUeberStatus.X))//Plusauftraege und Comdis-Vorgaenge klingeln
                        && (auftrag.getAuftragBeginn().before(aktStd)));
    }

    /**
     * Liefert den Zeitpunkt jetzt plus eine Stunde
     */
    private Calendar getNextHour() {
        return DateAdd.dateAdd(DateInterval.HOUR, 1, ESMFormat.now());
    }

    private synchronized void resetSignal() {
        // Holds the same monitor as the increment in PlusItemsNotifyTask, so a reset and an
        // increment do not interleave.
        this.minutesWithPlusItems = -1;
        this.alarmStatus = AlarmStatus.RUNNING;
    }

    /** Schaltet den Fehlerton ein bzw. aus */
    public void setFehlerActive(boolean aFehlerActive) {
        if (aFehlerActive)
            this.alarmStatus = AlarmStatus.RUNNING;
        boolean isStarted = isStarted();
        boolean differentValue = this.fehlerIsActive != aFehlerActive;
        // Nothing changes unless the flag really changes and a timer exists. Called before
        // startTimer, the request is only printed, and fehlerIsActive keeps its old value.
        if (differentValue && isStarted) {
            this.fehlerIsActive = aFehlerActive;
            if (this.fehlerIsActive) {
                // Replacing fehlerTask retires any older task in the chain still pending from an
                // off/on switch within the same minute. That task will find this != fehlerTask and
                // stop, so only one chain plays.
                fehlerTask = new FehlerNotifyTask();
                timer.schedule(fehlerTask, delay);
            }
        }
        else {
            System.out.println("Fehler nicht gestartet: ungleich: "+differentValue+"; isStarted="+isStarted+", fehlerIsActive="+aFehlerActive);
        }
    }

    public void startTimer(Timer aTimer, boolean useOedibus){
        // Timer.cancel drops every task scheduled on the old timer, including a running error
        // chain and any countdowns.
        if (timer != null)
            timer.cancel();
        this.timer = aTimer;
        if (!useOedibus){
            // Repeats every 60 000 ms, starting right away.
            timer.schedule(new PlusItemsNotifyTask(), delay, period);
        }
        else {
            // The Oedibus variant plays each minute without looking at any orders, as long as the
            // status is RUNNING and no error is active.
            timer.schedule(new OedibusNotifyTask(), delay, period);
        }
    }
    
    private String getCurrentStatusText(){
        // Example result: "AlarmStatus: RUNNING; Fehler aktiv: false; Minuten mit Plus: 0".
        return AlarmStatus.class.getSimpleName()+": " + alarmStatus+"; Fehler aktiv: "+this.fehlerIsActive+"; Minuten mit Plus: "+minutesWithPlusItems;
        
    }

    class PlusItemsNotifyTask extends TimerTask {

        private final ESMInit esmInit = ESMInit.getInstance();

        @Override
        public void run() {
            if (persister != null) {
                synchronized (persister) {
                    // The text is captured before this run changes the counter, so the log shows
                    // the state the decision started from.
                    String statusText = getCurrentStatusText();
                    if (alarmStatus != AlarmStatus.PAUSED) {
                        Calendar aktStd = getNextHour();
                        // Loads the order list for the zentrale selected in ESMInit. The loop
                        // stops at the first order that needs a signal.
                        List<Auftrag> aFullAuftragList = persister.getAuftragListe(esmInit.isMobileZentraleSelected());
                        boolean isPlusItemAvailable = false, shouldPlay = false;
                        for (Auftrag a : aFullAuftragList) {
                            if (doesAuftragNeedSignal(a, aktStd)) {
                                isPlusItemAvailable = true;
                                break;
                            }
                        }
                        if (isPlusItemAvailable)//wenn wir einen Plusauftrag ausgemacht haben, dann ist diese Minute mit Plus.
                            synchronized (FrequentPlusItemNotifier.this) {
                                minutesWithPlusItems++;
                            }
                        else {//Zaehler zuruecksetzen
                            resetSignal();
                            // Overwrites the RUNNING set by resetSignal. RESTARTABLE is not
                            // PAUSED, so checks go on each minute, but the Oedibus task stays
                            // silent in this state.
                            alarmStatus = AlarmStatus.RESTARTABLE;//hiermit dann neustartbar.
                        }
                        if (minutesWithPlusItems > 0)
                            shouldPlay = true;
                        statusText +="; PlusAuftr\u00e4ge: "+ isPlusItemAvailable +"; shouldPlay: "+shouldPlay;
                        // An active error suppresses the plus tone, but the counter still
                        // advances, so the plus tone comes back right after the error clears.
                        if (!fehlerIsActive && shouldPlay){
                            signalManager.play(SoundType.NEUER_AUFTRAG);
                            protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL2, FrequentPlusItemNotifier.this.getClass(), "Spiele SoundType.NEUER_AUFTRAG - " + statusText).build());
                        }
                    }
                    else {
                        protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL1, FrequentPlusItemNotifier.this.getClass(), "Kein Signal - "+statusText).build());
                    }
                }
            }
        }
    }

    class OedibusNotifyTask extends TimerTask {

        @Override
        public void run() {
            if (!fehlerIsActive && alarmStatus == AlarmStatus.RUNNING) {
                signalManager.play(SoundType.NEUER_AUFTRAG);
            }
        }
    }

    /**
     * Spielt den Fehlerton, solange ein Fehler aktiv ist, und plant sich dazu nach einer Minute erneut ein.
     */
    private class FehlerNotifyTask extends TimerTask {

        @Override
        public void run() {
            // The task runs only if it is the current chain link, the error is still active, and
            // the lock is free. In every other case the chain ends, because nothing is
            // rescheduled.
            if (fehlerIsActive && this == fehlerTask && fehlerAlarmLock.tryLock()) {
                try {
                    // The follow-up run is scheduled before the tone plays, so the tone repeats
                    // every minute while fehlerIsActive is true. The chain ends at the first run
                    // that sees the flag false or finds that a newer chain has been started.
                    fehlerTask = new FehlerNotifyTask();
                    timer.schedule(fehlerTask, period);
                    signalManager.play(SoundType.FEHLERTON);
                    protokoll.write(new ESMProtokollEntry.Build(ESMProtokoll.Stufe.LEVEL2, FrequentPlusItemNotifier.this.getClass(), "Spiele SoundType.FEHLERTON - " + getCurrentStatusText()).build());
                    fehlerAlarmLock.unlock();
                } catch (Exception e) {
                    fehlerAlarmLock.unlock();
                }
            }
            else {
                // When the error is off, an unlock is attempted. IllegalMonitorStateException is
                // thrown if this thread does not hold the lock, and it is ignored.
                if (!fehlerIsActive)
                    try {
                        fehlerAlarmLock.unlock();
                    } catch (IllegalMonitorStateException imse) {
                        //egal
                    }
            }
        }
    }

    class CountDownSignalTask extends TimerTask {
        int auftragp;
        Auftrag auftragById = null;

        public CountDownSignalTask(int auftragP, String vdvServer){
            auftragp = auftragP;
            // The order is loaded when the countdown is scheduled, so run judges the order as it
            // was then, not as it is an hour later.
            auftragById = persister.getAuftragById(auftragP, vdvServer);
        }

        @Override
        public void run() {
            if (auftragById.isAuftragPlus()) {
                // resetSignal also sets RUNNING, and it must come before the counter is
                // overwritten with 1.
                resetSignal();
                protokoll.write(ESMProtokoll.Stufe.LEVEL1, getClass(), "run()", ESMProtokoll.Kenn.PROG, 
                                "Die Vorbereitungszeit f\u00fcr den  Auftrag "
                                                + auftragById.getAuftragPs() + " ist abgelaufen, klingeln zur\u00fcckgesetzt.",
                                ESMProtokoll.Typ.MELDUNG, auftragp, auftragById.getVdvServer(), null);
                // With 1, the next minute that still finds plus orders raises it to 2 and plays
                // right away, skipping the silent first minute.
                minutesWithPlusItems = 1;//damit beim naechsten Durchlauf geklingelt wird
            }
        }
    }
    
    /**
     * Zustand des Signals
     */
    public enum AlarmStatus{
        /**
         * Tones may play.
         */
        RUNNING,
        /**
         * Set by setPause(true) and by shutdown. The plus-order check only logs and plays nothing.
         */
        PAUSED,
        /**
         * Set by the plus-order check when no plus order is found. Checks continue, and new orders
         * or setPause(false) return the status to RUNNING.
         */
        RESTARTABLE
    }
}
