/*
 * Handles an uncaught exception by logging it, stopping the background services and then ending
 * the process after telling the user. uncaughtException writes the exception and its cause to the
 * protocol, stops the services via ServiceManagerAndroid and sets backgroundHalted once the
 * service status is no longer GREEN. checkSystemHalt then shows MessageDialogActivity, finishes
 * the activity and kills the process. A status listener and a 10-second timer thread also call
 * checkSystemHalt, so the process ends even if the services stop later or never report it. Without
 * a SyteriaFactory instance, or if handling fails, the exception goes to the handler that was the
 * default at construction.
 */
package de.syteria.androidutils.startup;

import android.content.Intent;
import android.util.Log;

import de.syteria.androidutils.R;
import de.syteria.androidutils.activity.SyteriaPausableActivity;
import de.syteria.androidutils.service.ServiceManagerAndroid;
import de.syteria.utils.enums.MsgBoxStyle;
import de.syteria.utils.enums.StatusFlag;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.SyteriaLogger;
import de.syteria.utils.log.ESMProtokoll;
import de.syteria.utils.signal.Status;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Objects;

public class SyteriaUncoughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * With maxCount at 0 the check after incrementing count never returns early, so every
     * exception is handled in full.
     */
    private static final int maxCount = 0;
    private int count=0;
    private String mTag = "AAT_";
    /**
     * Shared by the listener, the timer thread and uncaughtException; checkSystemHalt does nothing
     * while it is false.
     */
    private boolean backgroundHalted = false;
    private final SyteriaPausableActivity activity;
    private final Thread.UncaughtExceptionHandler systemHandler;

    public static final String EXTRA_THROWABLE = "Throwable Extra";

    public SyteriaUncoughtExceptionHandler(SyteriaPausableActivity activity) {
        // Holds whichever handler was the default when this object was created.
        this.systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.activity = activity;
    }
    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        // An InternalError about runtime shutdown means the process is already exiting, so nothing
        // more is done.
        if (ex.getClass() == InternalError.class && Objects.requireNonNull(ex.getMessage()).contains("runtime shutdown")) {
            // InternalError:runtime shutdown
            // already stopped (Aufräumabeiten laufen, System wird verlassen)!
            return;
        }
        try {
            // If building the tag fails, the error goes to System.err and handling continues with
            // the earlier tag.
            mTag = SyteriaFactory.getInstance().TAG() + "_" + this.getClass().getSimpleName();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace(System.err);
        }
        this.count += 1;
        if (count <= maxCount) return;
        SyteriaLogger logger;

        SyteriaFactory inst = SyteriaFactory.getInstance();

        try {
            if (inst != null) {
                inst.getProtokoll().write(ESMProtokoll.Stufe.IMMER,this.getClass(), thread.getName(), ESMProtokoll.Kenn.PROG,
                        this.count +
                                " unerwartete Ausnahmen. Beende App. " +
                                throwableToString(ex), ESMProtokoll.Typ.FEHLER, null);
                if (ex.getCause() != null)
                    inst.getProtokoll().write(ESMProtokoll.Stufe.IMMER, this.getClass(), thread.getName(), ESMProtokoll.Kenn.PROG,
                            "Ursache: " +
                            throwableToString(ex.getCause()), ESMProtokoll.Typ.FEHLER, null);
                logger = SyteriaLogger.getLogger();
                logger.e(mTag, "Unerwartete Ausnahme", ex);
                Status statusObject = inst.getStatusObject();
                PropertyChangeListener changeListener = null;
                if (statusObject != null) {
                    // Reacts only to service status changes: the first change to any value other
                    // than GREEN marks the background halted, triggers the halt and removes the
                    // listener.
                    changeListener = new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            if (!evt.getPropertyName().equals("PROPERTY_serviceStatus"))
                                return;
                            if (!evt.getNewValue().equals(StatusFlag.GREEN)) {
                                SyteriaUncoughtExceptionHandler.this.backgroundHalted = true;
                                checkSystemHalt(ex);
                                statusObject.removePropertyChangeListener(this);
                            }
                        }
                    };

                    logger.i(mTag+"_"+this.getClass().getSimpleName(), "Status: " + statusObject );
                    // The listener is only needed while the services are running; if the status is
                    // not GREEN or the services never started, the background already counts as
                    // halted.
                    if (statusObject.getServiceStatus() == StatusFlag.GREEN &&
                            ServiceManagerAndroid.getInstance().isStarted() ) {
                        backgroundHalted = false;
                        statusObject.addPropertyChangeListener(changeListener);
                    } else {
                        backgroundHalted = true;
                    }
                }

                logger.d("AAT_" + getClass().getSimpleName(), "Stoppe Service!");

                ServiceManagerAndroid.getInstance().stopServices();

                // Checked again after stopServices, so if the status has left GREEN by now the
                // halt happens here. A null status object makes requireNonNull throw, which lands
                // in the catch below and hands the exception to the system handler.
                backgroundHalted = Objects.requireNonNull(statusObject).getServiceStatus() != StatusFlag.GREEN;
                checkSystemHalt(ex);

                //region <Timeouttimer starten>

                Thread thread1 = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // After 10 seconds the halt is forced whatever the service status, in
                            // case stopServices never changes it.
                            Thread.sleep(10000);
                        } catch (InterruptedException e1) {
                            Log.e(mTag, Objects.requireNonNull(e1.getMessage()));
                        }
                        SyteriaLogger.getLogger()
                                .e(mTag+"_"+this.getClass().getSimpleName(), "Timeout für : " +
                                "ServiceManagerAndroid.stopServices(); Status: " +
                                statusObject);
                        SyteriaUncoughtExceptionHandler.this.backgroundHalted = true;
                        checkSystemHalt(ex);
                    }
                };

                thread1.start();
                //endregion <Timeouttimer gestartet>
            } else {
                logger = SyteriaLogger.getLogger();
                // Without a SyteriaFactory the exception goes to the handler captured in the
                // constructor, or is only logged if there was none.
                if (this.systemHandler != null) {
                    this.systemHandler.uncaughtException(thread, ex);
                } else {
                    logger.e("AAT_", "Kann Exception nicht verarbeiten.", ex);
                }
            }
        }
        catch (Exception ue) {
            logger = SyteriaLogger.getLogger();
            if (this.systemHandler!=null) {
                this.systemHandler.uncaughtException(thread, ex);
            }
            else {
                logger.e("AAT_", "Kann Exception nicht verarbeiten.", ex);
            }
        }
    } /* uncaughtException */

    private String throwableToString(Throwable e) {
        // Returns the throwable's toString, a newline and its full stack trace as one string for
        // the protocol.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ps.print(e.toString());
        ps.print("\n");
        e.printStackTrace(ps);
        return baos.toString();
    }

    private void checkSystemHalt(Throwable ex) {
        // Whichever caller first finds backgroundHalted true ends the process here.
        if (backgroundHalted){
            try {
                Intent intent = new Intent(activity.getApplicationContext(),
                        MessageDialogActivity.class);
                String appName = activity.getString(R.string.app_name);
                intent.putExtra("MessageBox Title", appName+" beendet!");
                intent.putExtra("MessageBox Text",
                        "In "+appName+" ist ein Fehler aufgetreten.\n" +
                                "Bitte starten Sie es neu und informieren Sie den Support!");
                intent.putExtra("MessageBox Style", MsgBoxStyle.Exclamation);
                intent.putExtra("MessageBox Tag", SyteriaFactory.getInstance().TAG() +"_"
                        + "MessageDialogActivity");
                intent.putExtra("MessageBox Button string id", R.string.label_quit);
                // A Throwable is Serializable, so it travels in the intent as an extra under
                // EXTRA_THROWABLE.
                intent.putExtra(EXTRA_THROWABLE, ex);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                SyteriaLogger.getLogger().d("AAT_" + this.getClass().getSimpleName(),
                        "MessageDialogActivity gestartet! " +
                                "Beende " + this.activity.getClass().getSimpleName());
                this.activity.finish();
                SyteriaLogger.getLogger().d("AAT_" + getClass().getSimpleName(),
                        "Startactivity isFinishing: " + this.activity.isFinishing() +
                                ",  Kille Prozess!");
                // The activity is finished before the process is killed; System.exit(10) follows
                // as a second way to end.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            } catch (Exception ex1) {
                SyteriaLogger.getLogger().d("AAT_" + this.getClass().getSimpleName(),
                        "Fehler Beim Start MessageActivity! Activity beendet=" +
                                this.activity.isFinishing() ,
                        ex1);
                // Even if the dialog cannot be started, the process is ended.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }
    }

}
