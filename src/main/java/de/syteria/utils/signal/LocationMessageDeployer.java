/*
 * Hands each location update to every listener in a shared set. Delivery normally runs on a thread
 * from a cached pool, so the caller does not wait for the listeners. Each call first copies the
 * set while holding the set's own lock, so the task works on the listeners present at that moment.
 * After doNotUseRunnables, or when the pool refuses the task, delivery runs on the calling thread
 * instead.
 */
package de.syteria.utils.signal;

import de.syteria.utils.gps.LocationSyteria;
import de.syteria.utils.gps.signal.LocationListenerSyteria;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.log.ESMProtokoll;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Ordnet Nachrichten des {@link LocationListenerSyteria} den Listener zu. Dazu
 * wird das {@link ExecutorService} verwendet.
 *
 */
public class LocationMessageDeployer implements LocationListenerSyteria {

    /**
     * The caller owns this set, and it also serves as the lock for getSnapshot. The copy is
     * shielded only from changes that other code makes while holding this same set.
     */
    private Set<LocationListenerSyteria> locationListener;
    private ESMProtokoll protokoll;
    /**
     * This field is volatile because doNotUseRunnables can clear it from another thread.
     * onLocationChanged reads it once into a local, so the null check and execute use the same
     * reference.
     */
    private volatile ExecutorService executorService;
    private volatile boolean doNotUseRunnables = false;

    /**
     * Konstruktor
     *
     * @param listeners Empfaenger der Meldungen.<br>Elemente dürfen nicht null sein.
     */
    public LocationMessageDeployer(Set<LocationListenerSyteria> listeners) {
        this.locationListener = listeners;
        protokoll = SyteriaFactory.getInstance().getProtokoll();
        executorService = Executors.newCachedThreadPool();
    }

    @Override
    public void onLocationChanged(final LocationSyteria location) {
        // The list is copied before the task exists, so listeners added or removed while the task
        // waits in the pool do not change this delivery.
        final List<LocationListenerSyteria> snapshot = getSnapshot();

        Runnable run = new Runnable() {

            @Override
            public void run() {
                // This also runs when the task executes inline, so the caller's own thread keeps
                // this name afterwards.
                Thread.currentThread().setName(LocationMessageDeployer.this.getClass().getSimpleName() + "_" + "onLocationChanged(LocationSyteria)");
                for (LocationListenerSyteria listener : snapshot) {
                    listener.onLocationChanged(location);
                }
            }
        };

        ExecutorService executor = executorService;
        // The flag and the missing executor both lead to synchronous delivery on the current
        // thread.
        if (doNotUseRunnables || executor == null) {
            run.run();
        } else {
            try {
                executor.execute(run);
            } catch (RejectedExecutionException e) {
                // If the pool was shut down between reading the field and calling execute, the
                // pool rejects the task, and running it here still delivers the update.
                run.run();
            }
        }
    }

    private List<LocationListenerSyteria> getSnapshot() {
        // The lock only guards the copy; the listeners are called later without holding it.
        synchronized (locationListener) {
            return new ArrayList<LocationListenerSyteria>(locationListener);
        }
    }

    /**
     * The flag is set before the field is cleared, so concurrent callers switch to inline
     * delivery. Tasks already queued still finish, because shutdown does not cancel them.
     */
    public void doNotUseRunnables() {
        doNotUseRunnables = true;
        // Executor beenden
        executorService.shutdown();
        executorService = null;
    }

}
