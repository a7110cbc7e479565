/*
 * Hands each new Ortung to the registered OrtungListener set by passing a NamedRunnable to the
 * inherited execute. getListener exposes the set to the base class. getSnapshot, also inherited,
 * supplies the listener list that the task walks.
 */
package de.syteria.utils.signal;

import de.syteria.utils.gps.signal.Ortung;
import de.syteria.utils.gps.signal.OrtungListener;

import java.util.List;
import java.util.Set;

/**
 * Verteilt neue Ortungen an die registrierten {@link OrtungListener}.
 *
 */
public class OrtungMessageDeployer extends AbstractMessageDeployer<OrtungListener> implements OrtungListener {

    private Set<OrtungListener> ortungListener;

    /**
     * Konstruktor
     *
     * @param listeners Elemente dürfen nicht null sein
     */
    public OrtungMessageDeployer(Set<OrtungListener> listeners) {
        this.ortungListener = listeners;
    }

    @Override
    protected Set<OrtungListener> getListener() {
        return ortungListener;
    }

    /** {@inheritDoc} */
    @Override
    public void newOrtung(final Ortung ortung) {
        // The snapshot is taken on the caller's thread before execute is called, so the task sees
        // the listeners as of this call.
        final List<OrtungListener> snapshot = getSnapshot();

        // The name is built once from the Ortung's toString. It serves both as the runnable's name
        // and as the suffix of the thread name.
        final String name = "newOrtung(Ortung=" + ortung + ")";

        execute(new NamedRunnable(name) {

            @Override
            public void run() {
                Thread.currentThread().setName(OrtungMessageDeployer.this.getClass().getSimpleName() + "_" + name);
                for (OrtungListener l : snapshot) {
                    l.newOrtung(ortung);
                }
            }

        });
    }

}
