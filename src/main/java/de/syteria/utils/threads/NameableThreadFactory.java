/*
 * Thread factory whose preset name applies only to the next created thread; later threads get
 * default names, and all are non-daemon.
 */
package de.syteria.utils.threads;

import java.util.concurrent.ThreadFactory;

public class NameableThreadFactory implements ThreadFactory
{
	private String nextThreadName = null;

	public void setNextThreadName(String threadName)
	{
		this.nextThreadName = threadName;
	}

	@Override
	public Thread newThread(Runnable r)
	{
		String nextName = null;
		// Reading and clearing under the lock hands each name to one thread only.
		synchronized (this)
		{
			nextName = nextThreadName;
			nextThreadName = null;
		}
		Thread t = null;
		if (nextName != null)
		{
			t = new Thread(r, nextName);
		}
		else
		{
			t = new Thread(r);
		}
		t.setDaemon(false);
		return t;
	}
}
