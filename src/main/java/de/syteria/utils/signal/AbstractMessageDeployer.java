/*
 * Base for deployers that pass a notification on to a set of listeners, usually off the caller's
 * thread. A subclass supplies the set through getListener. Each notify method takes a getSnapshot
 * copy and wraps delivery in a NamedRunnable. execute then runs that inline, hands it to
 * SyteriaFactory, or submits it to the deployer's own cached pool, depending on flags. Once
 * shutdown has run, pool-routed messages are only logged and not delivered.
 */
package de.syteria.utils.signal;

import de.syteria.utils.enums.AppStatus;
import de.syteria.utils.init.SyteriaFactory;
import de.syteria.utils.init.ESMInit;
import de.syteria.utils.log.ESMProtokoll;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public abstract class AbstractMessageDeployer<T> {
	/**
	 * The name is used only in the log entry that execute writes when it refuses a message because
	 * the pool is shut down.
	 */
	protected static abstract class NamedRunnable implements Runnable {
		private final String name;

		public NamedRunnable(String name) {
			this.name = name;
		}
	}
	private volatile boolean doNotUseRunnables = false;
	private volatile ExecutorService threadPool;
	protected ESMProtokoll protokoll;
	
	public AbstractMessageDeployer(){
		String threadName=this.getClass().getSimpleName();
		// Every pool thread starts with the subclass's simple name. Tasks may rename their thread
		// while they run.
		threadPool=Executors.newCachedThreadPool(r->new Thread(r, threadName));
		this.protokoll=SyteriaFactory.getInstance().getProtokoll();
	}
	
	/**
	 * Wenn diese Methode aufgerufen wird, wird bei derAusführung einer Message
	 * nicht mit <code>threadPool.execute(message);</code> gearbeitet,
	 * sondern es wird auf <code>message.run();</code> gesetzt.
	 */
	public void doNotUseRunnables() {
		this.doNotUseRunnables = true;
		if(this.threadPool != null) {
			// shutdownNow following shutdown also interrupts deliveries that are already running.
			this.threadPool.shutdown();
			this.threadPool.shutdownNow();
		}
		this.threadPool = null;
	}
	
	/**
	 * Copying under the lock fixes the recipients at call time. Listeners added or removed
	 * afterwards do not affect a message that is already scheduled.
	 */
	public synchronized List<T> getSnapshot(){
		return new ArrayList<>(getListener());
	}
	
	protected abstract Set<T> getListener();
	
	public void execute(NamedRunnable message) throws RejectedExecutionException{
		// Routing order is: inline when the flag is set, else the factory's executor when it asks
		// for that, else the own pool. After doNotUseRunnables the pool is null, so this check has
		// to come first.
		if(doNotUseRunnables) {
			message.run();
		} else if(SyteriaFactory.getInstance().executeRunnablesinFactory()) {
			SyteriaFactory.getInstance().execute(message);
		} else if(threadPool.isShutdown()){
			AppStatus status = ESMInit.getInstance().getStatus();
			final String meldung ="Threadpool ist shutdown - execution verweigert! AppStatus="+status;
			ESMProtokoll.Stufe stufe = ESMProtokoll.Stufe.LEVEL2;
			ESMProtokoll.Typ typ = ESMProtokoll.Typ.WARNUNG;
			// A refusal while the app is stopping or stopped is expected and logged as a LEVEL2
			// warning. At any other status it is logged as an error at level IMMER.
			if(status != AppStatus.STOPPING && status != AppStatus.STOPPED) {
				stufe = ESMProtokoll.Stufe.IMMER;
				typ = ESMProtokoll.Typ.FEHLER;
			}
			protokoll.write(stufe, this.getClass(), "execute("+message.name+")", ESMProtokoll.Kenn.PROG, meldung, typ, null);
		} else
			threadPool.execute(message);
}
	
	/**
	 * Unlike doNotUseRunnables, this keeps the pool reference. Later execute calls therefore reach
	 * the isShutdown branch and log the refusal.
	 */
	public void shutdown(){
		if(threadPool != null){
			threadPool.shutdown();
			threadPool.shutdownNow();
		}
	}
}
