/*
 * Relays ausfDataChanged to every registered AusfuehrungsListener. The listener set is snapshotted
 * on the caller's thread, and delivery happens in one NamedRunnable that is passed to the base
 * execute.
 */
package de.syteria.utils.signal;

import de.syteria.utils.esmobjects.AusfData;
import de.syteria.utils.gps.signal.Ortung;

import java.util.List;
import java.util.Set;

public class AusfMessageDeployer extends AbstractMessageDeployer<AusfuehrungsListener> implements AusfuehrungsListener {
	private Set<AusfuehrungsListener> ausfListener;

	public AusfMessageDeployer(Set<AusfuehrungsListener> ausfListener) {
		this.ausfListener = ausfListener;
	}

	@Override
	protected Set<AusfuehrungsListener> getListener() {
		return ausfListener;
	}

	@Override
	public void ausfDataChanged(Ortung ortung, AusfData data) {
		List<AusfuehrungsListener> listeners = getSnapshot();
		// The task name embeds both arguments' toString. It is built on the caller's thread even
		// when the pool later refuses the task and only logs that name.
		NamedRunnable runnable = new NamedRunnable("ausfDataChanged - Ortung=" + ortung + "; AusfData=" + data) {
			 @Override
			public void run() {
			      Thread.currentThread().setName(AusfMessageDeployer.this.getClass().getSimpleName() + "_ausfDataChanged");
					for (AusfuehrungsListener listener : listeners) {
						listener.ausfDataChanged(ortung, data);
					}
			}
		};
		execute(runnable);
	}
	
}
